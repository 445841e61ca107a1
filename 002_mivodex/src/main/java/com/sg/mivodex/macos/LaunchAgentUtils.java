/*
 * Installs and removes a per-user macOS launch agent for the application by writing a property
 * list under the user's Library/LaunchAgents folder and driving launchctl through the given
 * executor. Installing fills a bundled template with the application and home paths, then loads
 * and starts the agent. Uninstalling unloads the agent and deletes the file. Checked I/O and
 * interruption failures are rethrown as unchecked exceptions.
 */
package com.sg.mivodex.macos;

import com.sg.mivodex.CommandLineExecutor;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LaunchAgentUtils {

    public static final Logger logger = LoggerFactory.getLogger(LaunchAgentUtils.class);

    private LaunchAgentUtils() {
    }

    private static final String LAUNCHCTL = "launchctl";

    /**
     * The lowercase comparison also rejects paths ending in "Java" or "JAVA"; that
     * IllegalArgumentException is not caught below and reaches the caller unchanged.
     */
    public static void installLaunchAgent(File userHome, File appPath, CommandLineExecutor executor) {

        try {
            // The agent must point to the application itself, not to a java executable
            if (appPath.getAbsolutePath().toLowerCase().endsWith("java")) {
                throw new IllegalArgumentException("Wrong application path: " + appPath.getAbsolutePath());
            }

            File launchAgentsFolder = new File(userHome, "Library/LaunchAgents");
            if (!launchAgentsFolder.exists()) {
                boolean created = launchAgentsFolder.mkdirs();
                logger.debug("[LaunchAgent] agents folder ({}) created ? {}", launchAgentsFolder, created);
            }

            File plist = new File(launchAgentsFolder, "com.sg.mivodex.agent.plist");

            // The file must be removed, not reused, because the template is written below with
            // APPEND, so leftover content would stay in front of the new lines; it is unloaded
            // first so launchctl drops the old job.
            if (plist.exists()) {
                executor.execute(LAUNCHCTL, "unload", plist.getAbsolutePath());
                Files.deleteIfExists(plist.toPath());
            }

            boolean created = plist.createNewFile();
            logger.debug("Plist created ? {}", created);

            // A template missing from the classpath fails here with NullPointerException, after
            // the empty plist file already exists.
            URL template = LaunchAgentUtils.class.getResource("/services/com.sg.mivodex.agent.plist");
            Objects.requireNonNull(template, "Missing plist template from ressources");

            // Copy the template line by line, filling in the placeholders
            try (InputStream in = template.openStream();
                 BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // For example, "<string>${APP_PATH}</string>" with appPath
                    // /Applications/Tool.app becomes "<string>/Applications/Tool.app</string>".
                    String finalLine = line
                            .replace("${APP_PATH}", appPath.getAbsolutePath())
                            .replace("${USER_HOME}", userHome.getAbsolutePath());
                    // readLine strips line endings, so each one is re-added; each call opens,
                    // appends to and closes the file.
                    Files.writeString(plist.toPath(), finalLine + "\n", StandardOpenOption.APPEND);
                }
            }

            executor.execute(LAUNCHCTL, "load", "-w", plist.getAbsolutePath());
            // Start takes the job label rather than the plist path.
            executor.execute(LAUNCHCTL, "start", "com.sg.mivodex.agent");

        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            // The interrupt flag is restored before wrapping so callers can still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }
    }

    /**
     * Calling this when the folder or the plist is absent does nothing.
     */
    public static void uninstallLaunchAgent(File userHome, CommandLineExecutor executor) {
        try {
            File launchAgentsFolder = new File(userHome, "Library/LaunchAgents");
            if (launchAgentsFolder.exists()) {
                File plist = new File(launchAgentsFolder, "com.sg.mivodex.agent.plist");
                if (plist.exists()) {
                    executor.execute(LAUNCHCTL, "unload", plist.getAbsolutePath());
                    Files.deleteIfExists(plist.toPath());
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
