/*
 * Calls ProgramInstallerImpl's proxy setup directly against files written into the temporary home.
 * It checks which lines of proxyCfg.txt and the application.yaml proxy.config list become system
 * properties, which settings switch proxy auto-detection off, and that a slow proxy selection is
 * abandoned.
 */
package com.sg.mivodex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Jobs J7 and J8: explicit proxy lines and the switches of proxy auto-detection. */
class ProxyConfigTest extends UpdateTestSupport
{
  final ProgramInstallerImpl installer = new ProgramInstallerImpl();

  @Test
  void explicitProxyLinesSetOnlyTheThreeProperties() throws Exception
  {
    // Cleared so the first pass is free to set it. The base class restores all properties after
    // the test.
    System.clearProperty("http.nonProxyHosts");
    // The expected result of both files together: host and port are set, the https.nonProxyHosts
    // line lands in http.nonProxyHosts and not under its own key, and both the unrelated key and
    // the line without a value are ignored.
    writeHomeFile(".dg-cache/proxyCfg.txt", "-Dhttps.proxyHost=proxy.corp.example\n-Dproxy.other=1\n-Dhttps.proxyPort\n");
    writeHomeFile(".dg-cache/ddm-bg-upload/application.yaml",
        "proxy:\n  config:\n    - -Dhttps.proxyPort=8443\n    - -Dhttps.nonProxyHosts=*.corp.example\n");
    installer.applyProxyIfConfigured(home);
    assertEquals("proxy.corp.example", System.getProperty("https.proxyHost"));
    assertEquals("8443", System.getProperty("https.proxyPort"));
    assertEquals("*.corp.example", System.getProperty("http.nonProxyHosts"));
    assertNull(System.getProperty("https.nonProxyHosts"));
    assertNull(System.getProperty("proxy.other"));

    // A second pass must leave an http.nonProxyHosts that is already set untouched.
    System.setProperty("http.nonProxyHosts", "localhost");
    installer.applyProxyIfConfigured(home);
    assertEquals("localhost", System.getProperty("http.nonProxyHosts"));
  }

  @Test
  void autoDetectionSwitches() throws Exception
  {
    // Expected outcomes in order: no files, not skipped; yaml skip-auto-proxy true, skipped; then
    // skip.autoproxy=false in dg-start.properties, not skipped. With skip.autoproxy=true, yaml
    // legacy false gives not skipped and legacy true gives skipped.
    assertFalse(installer.isAutoProxySkipped(home));
    writeHomeFile(".dg-cache/ddm-bg-upload/application.yaml", "proxy:\n  skip-auto-proxy: true\n");
    assertTrue(installer.isAutoProxySkipped(home));
    writeHomeFile(".dg-cache/dg-start.properties", "skip.autoproxy=false\n");
    assertFalse(installer.isAutoProxySkipped(home));

    writeHomeFile(".dg-cache/dg-start.properties", "skip.autoproxy=true\n");
    writeHomeFile(".dg-cache/ddm-bg-upload/application.yaml", "proxy:\n  legacy: false\n");
    assertFalse(installer.isAutoProxySkipped(home));
    writeHomeFile(".dg-cache/ddm-bg-upload/application.yaml", "proxy:\n  legacy: true\n");
    assertTrue(installer.isAutoProxySkipped(home));
  }

  @Test
  void slowDetectionGivesUp()
  {
    long start = System.nanoTime();
    // The selector sleeps 10 s against a 200 ms limit. The result must be an empty list, returned
    // well within 5 s.
    assertEquals(List.of(), ProgramInstallerImpl.selectWithTimeout(() -> {
      Thread.sleep(10_000);
      return List.of(java.net.Proxy.NO_PROXY);
    }, 200));
    assertTrue((System.nanoTime() - start) / 1_000_000 < 5_000);
  }
}
