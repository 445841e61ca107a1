/*
 * Runs AutoUpdateApplication's main in a separate JVM with a temporary user.home, the test
 * classpath and the arguments --run --no-gui, then inspects its exit code and output. runMain
 * first writes the override properties file, adds the given variables to the child's environment,
 * and sends stdout and stderr to one log, which it reads once the process ends. The tests cover
 * the single-instance check with its announce request, and a proxy taken from
 * http_proxy/https_proxy only while proxyCfg.txt sets none.
 */
package com.sg.mivodex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The program's main in a child JVM, as its users start it: jobs J2 and J8 (proxy from the environment). */
class MainProcessTest
{
  @TempDir
  File home;
  String output;

  /**
   * The child gets 60 seconds. If it is still running, assertTrue fails before exitValue, which
   * would throw on a live process.
   */
  int runMain(Map<String, String> environment, String overrides) throws Exception
  {
    File overrideFile = new File(home, ".dg-cache/ddm-bg-upload/application.properties");
    Files.createDirectories(overrideFile.getParentFile().toPath());
    Files.writeString(overrideFile.toPath(), overrides);
    File log = new File(home, "main.log");
    ProcessBuilder builder = new ProcessBuilder(
        new File(System.getProperty("java.home"), "bin/java").getPath(), "-Djava.awt.headless=true",
        "-Duser.home=" + home.getAbsolutePath(), "-cp", System.getProperty("java.class.path"),
        AutoUpdateApplication.class.getName(), "--run", "--no-gui")
        .redirectErrorStream(true).redirectOutput(log);
    builder.environment().putAll(environment);
    Process process = builder.start();
    assertTrue(process.waitFor(60, TimeUnit.SECONDS));
    output = Files.readString(log.toPath());
    return process.exitValue();
  }

  /**
   * The port is free only at the moment the socket closes. Another process could take it before
   * the child binds it.
   */
  static int freePort() throws Exception
  {
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      return socket.getLocalPort();
    }
  }

  @Test
  void secondInstanceAnnouncesItselfAndExitsWithTwo() throws Exception
  {
    AtomicInteger announces = new AtomicInteger();
    HttpServer running = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    running.createContext("/api/rest/admin/announce", exchange -> {
      if ("GET".equals(exchange.getRequestMethod()))
        announces.incrementAndGet();
      exchange.sendResponseHeaders(200, -1);
      exchange.close();
    });
    running.start();
    // Holding the lock port makes the child find another instance. It is expected to send one GET
    // to the announce path on bguHttpPort and exit with 2.
    try (ServerSocket lock = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      int exitCode = runMain(Map.of(), "lockPort=" + lock.getLocalPort()
          + "\nbguHttpPort=" + running.getAddress().getPort());
      assertEquals(2, exitCode, output);
      assertEquals(1, announces.get());
    } finally {
      running.stop(0);
    }
  }

  @Test
  void proxyFromTheEnvironmentIsAppliedUnlessOneIsConfigured() throws Exception
  {
    Map<String, String> proxyEnvironment = Map.of("http_proxy", "http://127.0.0.1:3128",
        "https_proxy", "http://127.0.0.1:3128");
    // skipAutoUpdate keeps the child off the update server, and a fresh free lockPort leaves no
    // other instance holding the lock.
    String offline = "skipAutoUpdate=true\nlockPort=" + freePort();
    runMain(proxyEnvironment, offline);
    assertTrue(output.contains("Auto-detected proxy 127.0.0.1:3128"), output);

    // An explicit https.proxyHost in proxyCfg.txt must win: the child logs that it is already set
    // and does not apply the environment proxy.
    Files.write(new File(home, ".dg-cache/proxyCfg.txt").toPath(),
        List.of("-Dhttps.proxyHost=proxy.corp.example", "-Dhttps.proxyPort=8443"));
    runMain(proxyEnvironment, offline);
    assertTrue(output.contains("https.proxyHost already set by explicit config"), output);
    assertFalse(output.contains("Auto-detected proxy"), output);
  }
}
