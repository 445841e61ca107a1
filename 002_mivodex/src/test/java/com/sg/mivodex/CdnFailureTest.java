/*
 * Checks how ProgramInstallerImpl recognises a proxy that demands authentication, and that it
 * gives up on a CDN that never answers. A local server acting as an HTTP proxy replies with a
 * chosen status, so the JDK's own URL connection raises the same IOException a real rejection
 * would. The timeout test lowers the read timeout through a system property and points the update
 * URL at a socket that accepts connections at the OS level but never replies.
 */
package com.sg.mivodex;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.time.Duration;

import org.junit.jupiter.api.Test;

/** Job J11: a proxy asking for authentication, and the CDN timeouts. */
class CdnFailureTest extends UpdateTestSupport
{
  /**
   * Every request sent through this proxy gets the given status with no body, so updates.invalid
   * is never contacted directly. The result assigns the shared server field, which restoreGlobals
   * stops.
   */
  IOException failureThroughProxyAnswering(int status) throws IOException
  {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      exchange.sendResponseHeaders(status, -1);
      exchange.close();
    });
    server.start();
    Proxy proxy = new Proxy(Proxy.Type.HTTP, server.getAddress());
    return assertThrows(IOException.class,
        () -> new URL("http://updates.invalid/lib.jar.md5").openConnection(proxy).getInputStream());
  }

  @Test
  void proxyAuthenticationRequiredIsRecognised() throws Exception
  {
    IOException rejected = failureThroughProxyAnswering(407);
    assertTrue(ProgramInstallerImpl.isProxyAuthRequired(rejected));
    // Detection must also work when the 407 text sits only in a nested cause's message.
    assertTrue(ProgramInstallerImpl.isProxyAuthRequired(new IOException("wrapped",
        new IOException("Unable to tunnel through proxy. Proxy returns \"HTTP/1.1 407 Proxy Authentication Required\""))));
    // Stopped here because the next call replaces the server field, and restoreGlobals stops only
    // the last one.
    server.stop(0);
    assertFalse(ProgramInstallerImpl.isProxyAuthRequired(failureThroughProxyAnswering(502)));
  }

  @Test
  void serverThatNeverAnswersIsGivenUpOn() throws Exception
  {
    // The base class restores all system properties after the test, so this 300 ms value does not
    // leak.
    System.setProperty(ProgramInstallerImpl.CDN_READ_TIMEOUT_PROP, "300");
    // With backlog 1 and no accept, the connection opens but no bytes ever come back, so only the
    // read timeout can end the call. The 20 s preemptive limit fails the test rather than letting
    // it hang.
    try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      Configuration configuration = config("updateUrl=http://127.0.0.1:" + silent.getLocalPort() + "/lib.jar");
      Environment environment = Environment.load();
      RuntimeException failure = assertTimeoutPreemptively(Duration.ofSeconds(20), () -> assertThrows(
          RuntimeException.class, () -> new ProgramInstallerImpl().installIfNeeded(configuration, environment)));
      assertInstanceOf(SocketTimeoutException.class, failure.getCause());
    }
  }
}
