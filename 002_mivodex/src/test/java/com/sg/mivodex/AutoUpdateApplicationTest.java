/*
 * Drives the update-and-launch loop of AutoUpdateApplication against the local HTTP server and the
 * recording executor from UpdateTestSupport, then checks the installed jar, the recorded command
 * lines and the request count. Each test queues exit codes for the executor, and once the queue is
 * empty every launch answers 0, which ends the loop. The tests expect 42 to relaunch, 5 to stop
 * after that launch, any other nonzero code to be retried for at most three launches, and only a
 * third fast restart to wait out the cooldown.
 */
package com.sg.mivodex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Jobs J3 and J4: update, launch and the exit-code rules of the loop. */
class AutoUpdateApplicationTest extends UpdateTestSupport
{
  @Test
  void firstRunDownloadsLaunchesAndRelaunchesOnUpgradeRequest() throws Exception
  {
    byte[] lib = jar("1.0");
    publish(lib);
    String url = startServer();

    // The first launch answers 42, so the loop relaunches, and the second answers 0, which gives
    // the two commands checked below. This constructor takes no cooldown, unlike the one runLoop
    // uses.
    new AutoUpdateApplication(answering(42, 0), new ProgramInstallerImpl(), config("updateUrl=" + url, "args=--x 1"))
        .run(false);

    assertArrayEquals(lib, Files.readAllBytes(installedJar().toPath()));
    assertEquals(2, commands.size());
    List<String> command = commands.get(1);
    assertTrue(command.get(0).endsWith("java"));
    int jarAt = command.indexOf("-jar");
    // Expected order: java, the UIElement flag, the four update properties, -jar, the jar path,
    // the manifest's main class, then the configured args split on spaces ("--x 1" becomes "--x",
    // "1"). The url property is the jar URL with ".md5" appended.
    assertEquals(1, command.indexOf("-Dapple.awt.UIElement=true"));
    assertEquals(List.of("-Dsg.mivodex.update.url=" + url + ".md5", "-Dsg.mivodex.update.current.md5=" + md5(lib),
        "-Dsg.mivodex.update.skip=false", "-Dsg.mivodex.update.desync=false"), command.subList(2, jarAt));
    assertEquals(List.of(installedJar().getAbsolutePath(), "lib.Main", "--x", "1"), command.subList(jarAt + 1, command.size()));
  }

  @Test
  void unreachableMd5RunsTheInstalledJarOrFailsThreeTimesWithoutOne() throws Exception
  {
    String url = startServer();
    // Nothing is published, so every request gets a 404. Three requests means the md5 fetch is
    // tried three times, and with no jar installed nothing is launched.
    runLoop(config("updateUrl=" + url), answering(0), 0);
    assertEquals(3, requests.get());
    assertTrue(commands.isEmpty());

    // The same failed fetch, but now with an installed jar, still leads to exactly one launch.
    install(jar("1.0"));
    runLoop(config("updateUrl=" + url), answering(0), 0);
    assertEquals(1, commands.size());
  }

  @Test
  void skipAutoUpdateMakesNoRequest() throws Exception
  {
    install(jar("1.0"));
    String url = startServer();
    runLoop(config("updateUrl=" + url, "skipAutoUpdate=true"), answering(0), 0);
    assertEquals(0, requests.get());
    assertTrue(commands.get(0).contains("-Dsg.mivodex.update.skip=true"));
  }

  @Test
  void alreadyRunningStopsAndOtherCodesFailThreeTimes() throws Exception
  {
    install(jar("1.0"));
    Configuration offline = config("skipAutoUpdate=true");
    runLoop(offline, answering(5, 0), 0);
    assertEquals(1, commands.size());

    commands.clear();
    runLoop(offline, answering(3, 3, 3, 0), 0);
    assertEquals(3, commands.size());
  }

  @Test
  void newJarOnTheServerReplacesTheInstalledOneUnlessCutShort() throws Exception
  {
    install(jar("1.0"));
    byte[] newer = jar("2.0");
    publish(newer);
    String url = startServer();
    runLoop(config("updateUrl=" + url), answering(0), 0);
    assertArrayEquals(newer, Files.readAllBytes(installedJar().toPath()));

    publish(jar("3.0"));
    // The md5 file still describes the whole 3.0 jar, but only its first 100 bytes are served. The
    // download therefore no longer matches, and the 2.0 jar must remain installed.
    served.put(JAR, Arrays.copyOf(served.get(JAR), 100));
    runLoop(config("updateUrl=" + url), answering(0), 0);
    assertArrayEquals(newer, Files.readAllBytes(installedJar().toPath()));
  }

  @Test
  void cdnDesyncIsHandedToTheChild() throws Exception
  {
    byte[] lib = jar("1.0");
    served.put(JAR, lib);
    // This md5 differs from the served jar's own. The child is still launched, told desync=true,
    // and given the md5 of the jar actually received.
    served.put(JAR + ".md5", "00112233445566778899aabbccddeeff".getBytes());
    runLoop(config("updateUrl=" + startServer()), answering(0), 0);
    assertTrue(commands.get(0).contains("-Dsg.mivodex.update.desync=true"));
    assertTrue(commands.get(0).contains("-Dsg.mivodex.update.current.md5=" + md5(lib)));
  }

  @Test
  void thirdFastRestartSleepsTheCooldown() throws Exception
  {
    install(jar("1.0"));
    long start = System.nanoTime();
    runLoop(config("skipAutoUpdate=true"), answering(42, 42, 42, 0), 2_000);
    assertEquals(4, commands.size());
    assertTrue((System.nanoTime() - start) / 1_000_000 >= 2_000);
    commands.clear();
    start = System.nanoTime();
    runLoop(config("skipAutoUpdate=true"), answering(42, 42, 0), 5_000);
    assertFalse((System.nanoTime() - start) / 1_000_000 >= 5_000);
  }
}
