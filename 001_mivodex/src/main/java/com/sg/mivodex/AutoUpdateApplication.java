/*
 * Runs a background updater. main loads the merged configuration and takes a loopback-port lock so
 * only one process runs, then picks a mode from the arguments. "--run" enters a loop that asks the
 * installer for a program and runs it through the command-line executor. The loop ends when the
 * program says to stop, the thread is interrupted, or five attempts fail in a row. "--uninstall"
 * hands macOS removal to LaunchAgentUtils, and no flag installs instead, or runs the loop directly
 * on Windows. Failures can be shown in a Swing dialog, with a dedicated text when an SSL handshake
 * failure is in the cause chain.
 */
package com.sg.mivodex;

import com.sg.mivodex.macos.LaunchAgentUtils;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.SSLHandshakeException;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("java:S6244")
public class AutoUpdateApplication {
    private static final Logger logger = LoggerFactory.getLogger(AutoUpdateApplication.class);

    /**
     * Set once by the constructor; main wires in the real executor and installer.
     */
    private final CommandLineExecutor executor;
    private final ProgramInstaller installer;
    private final Configuration configuration;

    // Keep a strong reference so the lock socket is never GC'd
    private static ServerSocket singleInstanceLockSocket;


    public static void main(String[] args) {
        // Set before any AWT class is used, so on macOS the process runs without a Dock icon,
        // including when the error dialog opens.
        System.setProperty("apple.awt.UIElement", "true");

        Configuration config = loadConfiguration();
        // The lock is taken before the mode is chosen, so install and uninstall also exit with
        // code 2 while another instance is running.
        acquireSingleInstanceLock(config.lockPort);
        List<String> argList = Arrays.asList(args);
        // Flags are matched exactly. When both --run and --uninstall are given, --run wins, and
        // with no recognised flag the process installs.
        boolean run = argList.contains("--run");
        boolean uninstall = argList.contains("--uninstall");
        AutoUpdateApplication lib = new AutoUpdateApplication(new CommandLineExecutorImpl(), new ProgramInstallerImpl(), config);
        try {
            if (run) {
                boolean withGui = !argList.contains("--no-gui");
                lib.run(withGui);
            } else if (uninstall) {
                lib.uninstallService();
            } else {
                lib.installService();
            }
        } catch (Exception e) {
            // Any exception from the chosen mode ends the process with code 1. A normal return
            // exits with 0, which also runs the shutdown hook that closes the lock socket.
            logger.error("Fatal error: {}", e.getMessage(), e);
            System.exit(1);
        }
        System.exit(0);
    }

    private static Configuration loadConfiguration() {
        // Optional per-user overrides sit in the same folder that Configuration.installFolder
        // derives under the user's home.
        File customFile = new File(System.getProperty("user.home"), ".dg-cache/ddm-bg-upload/application.properties");
        logger.info("Checking if {} exists", customFile.getAbsolutePath());
        // A null customStream is legal in try-with-resources and is simply not closed. A missing
        // bundled resource gives a null defaultStream, which Properties.load rejects with
        // NullPointerException. That error, like any other, is rethrown unchecked and escapes main
        // before the lock is taken.
        try (InputStream defaultStream = AutoUpdateApplication.class.getResourceAsStream("/application.properties");
             InputStream customStream = customFile.exists() ? new FileInputStream(customFile) : null) {

            if (customStream != null) {
                logger.info("Custom application.properties found – overrides will be applied on top of defaults.");
            } else {
                logger.info("No custom application.properties found – using defaults.");
            }
            return Configuration.load(defaultStream, customStream);
        } catch (Exception e) {
            logger.error("Failed to load configuration (custom file: {}): {}", customFile.getAbsolutePath(), e.getMessage(), e);
            throw new RuntimeException("Cannot load config from resource", e);
        }
    }

    private static void acquireSingleInstanceLock(int port) {
        try {
            singleInstanceLockSocket = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
            singleInstanceLockSocket.setReuseAddress(false); // ensure no SO_REUSEADDR
            // Closing on JVM exit frees the port for the next launch.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try {
                    if (singleInstanceLockSocket != null && !singleInstanceLockSocket.isClosed()) {
                        singleInstanceLockSocket.close();
                    }
                } catch (IOException ignored) {
                }
            }, "single-instance-lock-shutdown"));
            logger.info("[lock] acquired single instance lock on 127.0.0.1:{}", port);
        } catch (BindException be) {
            // Already running
            logger.error("[lock] app is already running (port {} in use). Exiting.", port);
            // Exit code 2 tells "already running" apart from the fatal-error code 1 used by main.
            System.exit(2);
        } catch (IOException ioe) {
            // Other I/O failures are only logged, and startup continues without holding the port.
            logger.error("[lock] Cannot acquire single instance lock on port {}: {}", port, ioe.getMessage(), ioe);
        }
    }


    AutoUpdateApplication(CommandLineExecutor commandLineExec, ProgramInstaller installer, Configuration configuration) {
        this.executor = commandLineExec;
        this.installer = installer;
        this.configuration = configuration;
    }

    void installService() {
        Environment environment = Environment.load();
        // If the platform does not report the executable path, orElseThrow raises
        // NoSuchElementException and main exits with code 1.
        File appPath = new File(ProcessHandle.current().info().command().orElseThrow());
        logger.info("application path={}", appPath);
        File userHome = environment.userHome();
        if (environment.isMacOS()) {
            LaunchAgentUtils.installLaunchAgent(userHome, appPath, executor);
        } else if (environment.isWindows()) {
            // On Windows nothing is registered; installing means entering the update loop at once,
            // with GUI error dialogs enabled.
            run(true);
        } else {
            logger.warn("Install Unix service not implemented");
        }
    }

    void uninstallService() {
        Environment environment = Environment.load();
        File userHome = environment.userHome();
        if (environment.isMacOS()) {
            LaunchAgentUtils.uninstallLaunchAgent(userHome, executor);
        } else if (!environment.isWindows()) {
            logger.warn("Uninstall Unix service not implemented");
        }
    }

    /**
     * The outer finally logs the stop lines even when an Error escapes, since every Exception is
     * handled inside the loop.
     */
    void run(boolean withGui) {
        int failedCount = 0;
        try { // try block => stop and cleanup
            logger.info("[auto-update] noGui: {}", withGui);
            Environment environment = Environment.load();

            logger.info("");
            logger.info("");
            logger.info("");
            logger.info("[auto-update] Starting auto-update application");
            logger.info("[auto-update] ================================");
            logger.info("[auto-update]      DDM-BG-UPLOAD-APP          ");
            logger.info("[auto-update] ================================");
            logger.info("[auto-update] Installer version: {}", resolveVersion());
            logger.info("[auto-update] Java: {} ({})", System.getProperty("java.version"), System.getProperty("java.vendor"));
            boolean mustContinue = true;
            while (mustContinue) {
                try {
                    logger.info("[auto-update] ");
                    InstalledProgram program = installer.installIfNeeded(configuration, environment);
                    logger.info("[auto-update] ");
                    // The boolean returned by executeWith decides whether another
                    // install-and-execute round follows.
                    mustContinue = program.executeWith(executor);
                    // The counter is reset after every successful round, so only consecutive
                    // failures count. Fail, fail, success, then five fails in a row stops on the
                    // fifth.
                    failedCount = 0;
                } catch (InterruptedException e) {
                    logger.error("[auto-update] Interrupted!", e);
                    // Restores the interrupt flag that catching the exception cleared, so code
                    // after run can still see the interruption.
                    Thread.currentThread().interrupt();
                    mustContinue = false;
                } catch (Exception e) {
                    failedCount++;
                    int maxRetryCount = 5;
                    logger.error("[auto-update] Failure: {}", e.getMessage(), e);
                    if (withGui) {
                        // The dialog is modal, so with a display the loop waits here until the
                        // user closes it. Without one, or with --no-gui, the next attempt starts
                        // immediately.
                        showUiErrorIfPossible(e);
                    }
                    // Equality is enough because the counter grows by one per failure and the loop
                    // ends as soon as it reaches 5.
                    if (failedCount == maxRetryCount) {
                        logger.error("[auto-update] Stop retrying!!!! retries={}", maxRetryCount);
                        mustContinue = false;
                    }
                }
                logger.info("[auto-update] ================================");
            }
        } finally {
            logger.info("[auto-update] Application stop!");

            logger.info("");
            logger.info("");
            logger.info("");
        }
    }

    private static String resolveVersion() {
        // Manifest lines have the form "Key: Value", which Properties parses because ':' is a key
        // separator. A missing resource, a missing key or a read error all yield "Not Available".
        try (InputStream resourceAsStream = AutoUpdateApplication.class.getResourceAsStream("/META-INF/MANIFEST.MF")) {
            if (resourceAsStream == null) {
                return "Not Available";
            }
            Properties prop = new Properties();
            prop.load(new InputStreamReader(resourceAsStream));
            String version = prop.getProperty("Implementation-Version");
            return version != null ? version : "Not Available";
        } catch (IOException e) {
            logger.warn("Cannot read 'Implementation-Version' from MANIFEST.MF", e);
            return "Not Available";
        }
    }

    private static void showUiErrorIfPossible(Exception e) {
        // Without a display nothing is shown and the failure is only logged by run. The owner
        // frame is disposed after the modal dialog returns, so no native window is left behind per
        // error.
        if (!GraphicsEnvironment.isHeadless()) {
            // Create a minimal frame just to own the dialog
            JFrame jf = new JFrame();
            // High-ish always-on-top
            jf.setAlwaysOnTop(true);

            // show popup
            String message = containsSslHandshakeException(e) ? buildSslErrorMessage(e) : e.getMessage();
            // The exception message may be null, and is then passed to the dialog as is.
            JOptionPane.showMessageDialog(jf, message, "DDM Background Application", JOptionPane.ERROR_MESSAGE);
            jf.dispose();
        }
    }

    private static String buildSslErrorMessage(Exception e) {
        // Falls back to "~" only when user.home is unset, so the path in the message stays
        // readable.
        String userHome = System.getProperty("user.home", "~");
        return "Cannot connect securely to the update server.\n\n"
            + "This is usually caused by a corporate proxy or firewall\n"
            + "that intercepts secure connections.\n\n"
            + "Please contact your IT department and ask them to provide\n"
            + "the proxy CA certificate file, then configure it as\n"
            + "'proxy.cert-file' in:\n  " + userHome + "/.dg-cache/ddm-bg-upload/application.yaml\n\n"
            + "See the application log for details.\n\n"
            + "Original error: " + e.getMessage();
    }

    /**
     * Walks from the exception itself down to its root cause. For example, a RuntimeException
     * wrapping an IOException wrapping an SSLHandshakeException returns true.
     */
    private static boolean containsSslHandshakeException(Throwable t) {
        while (t != null) {
            if (t instanceof SSLHandshakeException) {
                return true;
            }
            t = t.getCause();
        }
        return false;
    }

}
