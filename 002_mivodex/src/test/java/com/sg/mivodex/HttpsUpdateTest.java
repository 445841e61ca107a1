/*
 * Creates a self-signed certificate with the running JDK's keytool and serves the published jar
 * over HTTPS with it. It then checks that the installer first fails the TLS handshake, and
 * succeeds once application.yaml names the exported certificate as proxy.cert-file. The HTTPS
 * server reuses the routes of UpdateTestSupport.serve, and the base class restores the default SSL
 * socket factory afterwards, because the installer can change it for the whole JVM.
 */
package com.sg.mivodex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;

import org.junit.jupiter.api.Test;

/** Jobs J9 and J10: an HTTPS update server whose certificate only the proxy CA file makes trusted. */
class HttpsUpdateTest extends UpdateTestSupport
{
  /**
   * keytool comes from the same java.home as the test JVM. waitFor returns false on timeout, and
   * the && then skips exitValue, which would throw while the process is still running.
   */
  static void keytool(String... args) throws Exception
  {
    String[] command = new String[args.length + 1];
    command[0] = new File(System.getProperty("java.home"), "bin/keytool").getPath();
    System.arraycopy(args, 0, command, 1, args.length);
    Process process = new ProcessBuilder(command).inheritIO().start();
    assertTrue(process.waitFor(60, TimeUnit.SECONDS) && process.exitValue() == 0);
  }

  /**
   * The store password must match the one given to keytool at generation. A null trust manager and
   * random source make SSLContext use the defaults.
   */
  String startHttpsServer(File keyStore) throws Exception
  {
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream(keyStore)) {
      store.load(in, "changeit".toCharArray());
    }
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(store, "changeit".toCharArray());
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(keys.getKeyManagers(), null, null);
    HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    https.setHttpsConfigurator(new HttpsConfigurator(context));
    return serve(https, "https");
  }

  @Test
  void proxyCaFileMakesTheServerTrusted() throws Exception
  {
    File keyStore = new File(home, "server.p12");
    File certificate = new File(home, "proxy-ca.pem");
    keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1",
        "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12", "-keystore", keyStore.getPath(),
        "-storepass", "changeit", "-keypass", "changeit");
    keytool("-exportcert", "-rfc", "-alias", "server", "-keystore", keyStore.getPath(), "-storepass", "changeit",
        "-file", certificate.getPath());
    byte[] lib = jar("1.0");
    publish(lib);
    Configuration configuration = config("updateUrl=" + startHttpsServer(keyStore));
    Environment environment = Environment.load();

    RuntimeException failure = assertThrows(RuntimeException.class,
        () -> new ProgramInstallerImpl().installIfNeeded(configuration, environment));
    // The cause chain is walked because the handshake failure arrives wrapped inside a
    // RuntimeException at an unknown depth.
    Throwable cause = failure;
    while (cause != null && !(cause instanceof SSLHandshakeException))
      cause = cause.getCause();
    assertTrue(cause instanceof SSLHandshakeException, failure.toString());

    // The configuration and environment are reused unchanged, so the second run's success comes
    // only from this cert-file entry.
    writeHomeFile(".dg-cache/ddm-bg-upload/application.yaml", "proxy:\n  cert-file: " + certificate.getAbsolutePath() + "\n");
    new ProgramInstallerImpl().installIfNeeded(configuration, environment);
    assertArrayEquals(lib, Files.readAllBytes(installedJar().toPath()));
  }
}
