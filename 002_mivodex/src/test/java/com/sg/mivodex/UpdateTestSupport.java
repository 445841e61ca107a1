/*
 * Base for the update tests: a temporary user.home, a local server that serves byte arrays by
 * path, and an executor that records command lines. Before each test it clones the system
 * properties and saves the default HTTPS socket factory. After each test it stops the server and
 * puts both back, so anything the code under test sets globally does not reach the next test.
 * Helpers build minimal jars, publish them with their md5 file, install a jar where the installer
 * looks for it, and build a Configuration from the bundled defaults plus override lines.
 */
package com.sg.mivodex;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * A temporary user.home, an update server and a recording executor; restores the system
 * properties and the default SSL socket factory that the code under test sets globally.
 */
abstract class UpdateTestSupport
{
  /**
   * The jar's path on the test server, and the last part of the update URL that serve returns.
   */
  static final String JAR = "/ddm-bg-upload-lib.jar";

  @TempDir
  File home;
  /**
   * A concurrent map, because the server's handler threads read it while the test thread writes to
   * it. requests counts every request, 404s included.
   */
  final Map<String, byte[]> served = new ConcurrentHashMap<>();
  final AtomicInteger requests = new AtomicInteger();
  final List<List<String>> commands = new ArrayList<>();
  HttpServer server;
  private Properties savedProperties;
  private SSLSocketFactory savedFactory;

  @BeforeEach
  void saveGlobals()
  {
    // Cloned so that later setProperty calls do not change the saved copy. user.home is set after
    // the save, so the restore undoes it as well.
    savedProperties = (Properties) System.getProperties().clone();
    savedFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
    System.setProperty("user.home", home.getAbsolutePath());
  }

  @AfterEach
  void restoreGlobals()
  {
    if (server != null)
      server.stop(0);
    // Replacing the whole Properties object also drops keys a test added, not just changed ones.
    System.setProperties(savedProperties);
    HttpsURLConnection.setDefaultSSLSocketFactory(savedFactory);
  }

  /** Serves {@link #served} on 127.0.0.1 and returns the update URL of the jar. */
  String startServer() throws IOException
  {
    return serve(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0), "http");
  }

  /**
   * Keeps the server in the field so restoreGlobals stops it. A path missing from served gets a
   * 404 with no body (length -1). The returned URL always names JAR, whatever has been published.
   */
  String serve(HttpServer httpServer, String scheme)
  {
    server = httpServer;
    server.createContext("/", exchange -> {
      requests.incrementAndGet();
      byte[] body = served.get(exchange.getRequestURI().getPath());
      exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
      if (body != null)
        exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    return scheme + "://127.0.0.1:" + server.getAddress().getPort() + JAR;
  }

  /** Publishes a jar and its md5 file, as the CDN does. */
  void publish(byte[] jar)
  {
    served.put(JAR, jar);
    // The md5 file holds the lowercase hex digest followed by a newline.
    served.put(JAR + ".md5", (md5(jar) + "\n").getBytes(StandardCharsets.UTF_8));
  }

  /**
   * The jar has only a manifest. The version attribute gives each version different bytes and so a
   * different md5, and lib.Main is the main class the launch command is expected to name.
   */
  static byte[] jar(String version) throws IOException
  {
    Manifest manifest = new Manifest();
    manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "lib.Main");
    manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, version);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new JarOutputStream(out, manifest).close();
    return out.toByteArray();
  }

  static String md5(byte[] content)
  {
    try {
      // MD5 is an algorithm every JDK must provide, so the catch only satisfies the checked
      // exception.
      return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(content));
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  File installedJar()
  {
    // The fixed path under .dg-cache/ddm-bg-upload where the tests expect ProgramInstallerImpl to
    // install the jar.
    return new File(home, ".dg-cache/ddm-bg-upload/ddm-bg-upload-lib.jar");
  }

  void install(byte[] jar) throws IOException
  {
    Files.createDirectories(installedJar().getParentFile().toPath());
    Files.write(installedJar().toPath(), jar);
  }

  void writeHomeFile(String relativePath, String content) throws IOException
  {
    Path path = home.toPath().resolve(relativePath);
    Files.createDirectories(path.getParent());
    Files.writeString(path, content);
  }

  /** The bundled defaults with the given override lines on top, as the program loads them. */
  static Configuration config(String... overrides)
  {
    // The override lines are joined with newlines into one properties stream. With no arguments
    // the override is empty and only the defaults apply.
    return Configuration.load(AutoUpdateApplication.class.getResourceAsStream("/application.properties"),
        new ByteArrayInputStream(String.join("\n", overrides).getBytes(StandardCharsets.UTF_8)));
  }

  /** An executor of the test's own: records each command line and answers the given exit codes. */
  CommandLineExecutor answering(Integer... exitCodes)
  {
    // Each call takes the next queued code. Once the queue is empty every launch answers 0, which
    // ends the loop. List.of copies the command array, so the record is not affected by later
    // changes to it.
    ArrayDeque<Integer> answers = new ArrayDeque<>(Arrays.asList(exitCodes));
    return commandLine -> {
      commands.add(List.of(commandLine));
      return answers.isEmpty() ? 0 : answers.poll();
    };
  }

  void runLoop(Configuration configuration, CommandLineExecutor executor, long cooldownMs)
  {
    // Passes the cooldown explicitly, unlike the three-argument constructor that the first test
    // uses.
    new AutoUpdateApplication(executor, new ProgramInstallerImpl(), configuration, cooldownMs).run(false);
  }
}
