/*
 * Checks that LaunchAgentUtils writes and removes the launch agent plist under a temporary home,
 * with a fake launchctl executor that records each command line and always returns 0. Install is
 * expected to write the plist with the app path and the home-based folder filled in, then load and
 * start it. A repeated install unloads the agent first, and uninstall calls nothing when no plist
 * exists.
 */
package com.sg.mivodex.macos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sg.mivodex.CommandLineExecutor;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs J5 and J6: the macOS launch agent install and uninstall. */
class LaunchAgentUtilsTest
{
  @TempDir
  File home;
  final List<List<String>> calls = new ArrayList<>();
  final CommandLineExecutor launchctl = commandLine -> {
    calls.add(List.of(commandLine));
    return 0;
  };

  @Test
  void installWritesThePlistAndLoadsIt() throws Exception
  {
    // This path need not exist; the plist only embeds it.
    File app = new File("/Applications/mivodex.app/Contents/MacOS/mivodex");
    File plist = new File(home, "Library/LaunchAgents/com.sg.mivodex.agent.plist");
    String path = plist.getAbsolutePath();

    LaunchAgentUtils.installLaunchAgent(home, app, launchctl);
    String content = Files.readString(plist.toPath());
    assertTrue(content.contains("<string>" + app.getAbsolutePath() + "</string>"));
    assertTrue(content.contains(home.getAbsolutePath() + "/.dg-cache/ddm-bg-upload/"));
    // No "${" may remain, meaning every placeholder in the template was replaced.
    assertFalse(content.contains("${"));
    assertEquals(List.of(List.of("launchctl", "load", "-w", path), List.of("launchctl", "start", "com.sg.mivodex.agent")), calls);

    calls.clear();
    // A reinstall gives unload, load and start, three calls in all, and leaves identical plist
    // content.
    LaunchAgentUtils.installLaunchAgent(home, app, launchctl);
    assertEquals(List.of("launchctl", "unload", path), calls.get(0));
    assertEquals(3, calls.size());
    assertEquals(content, Files.readString(plist.toPath()));

    // Unlike the executable inside the app bundle above, this path is expected to be refused.
    assertThrows(IllegalArgumentException.class,
        () -> LaunchAgentUtils.installLaunchAgent(home, new File("/usr/bin/java"), launchctl));
  }

  @Test
  void uninstallUnloadsAndDeletesThePlistOnlyWhenThere() throws Exception
  {
    // With no plist present, launchctl is not called at all.
    LaunchAgentUtils.uninstallLaunchAgent(home, launchctl);
    assertTrue(calls.isEmpty());

    File plist = new File(home, "Library/LaunchAgents/com.sg.mivodex.agent.plist");
    Files.createDirectories(plist.getParentFile().toPath());
    Files.writeString(plist.toPath(), "<plist/>");
    LaunchAgentUtils.uninstallLaunchAgent(home, launchctl);
    assertEquals(List.of(List.of("launchctl", "unload", plist.getAbsolutePath())), calls);
    assertFalse(plist.exists());
  }
}
