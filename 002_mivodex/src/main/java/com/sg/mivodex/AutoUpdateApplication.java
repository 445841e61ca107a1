/*
 * Entry point that takes a loopback port lock so only one copy runs, then installs, uninstalls or
 * runs the background program depending on the command-line flags. main loads the configuration
 * first because the lock port and the HTTP port of the running instance both come from it. The run
 * loop asks ProgramInstaller for an InstalledProgram, launches it through CommandLineExecutor and
 * uses its exit outcome to decide whether to loop again. The JVM exits with 0 on normal
 * completion, 1 on a fatal error and 2 when another instance already holds the lock.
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

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutoUpdateApplication
{
  private static final Logger logger = LoggerFactory.getLogger(AutoUpdateApplication.class);

  private final CommandLineExecutor executor;
  private final ProgramInstaller installer;
  private final Configuration configuration;
  private final long cooldownMs;
  /**
   * Static so the shutdown hook registered in acquireSingleInstanceLock can reach it; it stays
   * bound for the JVM's lifetime, and that binding is what blocks a second instance.
   */
  private static ServerSocket singleInstanceLockSocket;

  public static void main(String[] args)
  {
    // Set before any AWT class is touched, so it also applies to the error dialogs shown later.
    System.setProperty("apple.awt.UIElement", "true");
    Configuration config=loadConfiguration();
    acquireSingleInstanceLock(config.lockPort,config.bguHttpPort);
    List<String>argList=Arrays.asList(args);
    // --run is checked before --uninstall, so passing both runs the loop; with neither flag the
    // service is installed.
    boolean run=argList.contains("--run");
    boolean uninstall=argList.contains("--uninstall");
    var autoUpdateApplication = new AutoUpdateApplication(new CommandLineExecutorImpl(),new ProgramInstallerImpl(),config);
    try {
      if (run)
      {
        boolean withGui=!argList.contains("--no-gui");
        autoUpdateApplication.run(withGui);
      }
       else if (uninstall)
      {
        autoUpdateApplication.uninstallService();
      }
      else
      {
        autoUpdateApplication.installService();
      }

    }
    catch (Exception e){
       // Any exception escaping the chosen action ends the process with status 1.
       logger.error("Fatal error: {}", e.getMessage(), e);
       System.exit(1);
    }

  // An explicit exit also ends non-daemon threads, such as the AWT thread left behind by an error
  // dialog.
  System.exit(0);
  }


  /**
 * Loads the application configuration from the JAR's default properties and,
 * when present, a user-editable override file at
 * {@code ~/.dg-cache/ddm-bg-upload/application.properties}.
 *
 * <p>The override file is never auto-created.  To customise a property, copy
 * only the lines you want to change into that file.  Example override that
 * disables auto-update:
 *
 * <pre>
 *   skipAutoUpdate = true
 * </pre>
 *
 * <p>Save the file and restart the application – no reinstall is needed.
 *
 * @return the fully-resolved {@link Configuration}; never {@code null}
 * @throws RuntimeException if the properties cannot be read
 */
private static Configuration loadConfiguration() {
  File customFile = new File(System.getProperty("user.home"), ".dg-cache/ddm-bg-upload/application.properties");
  logger.info("Checking if {} exists", customFile.getAbsolutePath());
  try (InputStream defaultStream = AutoUpdateApplication.class.getResourceAsStream("/application.properties");
       InputStream customStream  = customFile.exists() ? new FileInputStream(customFile) : null) {

    if (customStream != null) {
      logger.info("Custom application.properties found – overrides will be applied on top of defaults.");
    } else {
      logger.info("No custom application.properties found – using defaults.");
    }

    // A null customStream tells Configuration.load to use only the defaults.
    return Configuration.load(defaultStream, customStream);
  } catch (Exception e) {
    logger.error("Failed to load configuration (custom file: {}): {}", customFile.getAbsolutePath(), e.getMessage(), e);
    throw new RuntimeException("Cannot load config from resource", e);
  }
}

  /**
   * Ensures only one app instance runs.
   * If port is already in use -> ping the running instance and exit.
   */
  private static void acquireSingleInstanceLock(int port,int bguHttpPort) {
    logger.info("[lock] Acquiring single instance lock on port {}", port);
    try {
      // Bind on loopback to avoid network exposure
      singleInstanceLockSocket = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
      singleInstanceLockSocket.setReuseAddress(false);

      // Close lock on JVM exit
      Runtime.getRuntime().addShutdownHook(new Thread(() -> {
        try {
          if (singleInstanceLockSocket != null && !singleInstanceLockSocket.isClosed()) {
            singleInstanceLockSocket.close();
          }
        } catch (IOException ignore) {
        }
      }, "single-instance-lock-shutdown"));
      logger.info("[lock] acquired single instance lock on 127.0.0.1:{}", port);

    } catch (BindException be) {
      logger.error("[lock] app is already running (port {} in use). Exiting.", port);
      // Best-effort: notify the running instance.
      pingRunningInstance(bguHttpPort);
      System.exit(2);
    } catch (IOException ioe) {
      logger.error("[lock] Cannot acquire single instance lock on port {}: {}", port, ioe.getMessage(), ioe);
    }
  }

  AutoUpdateApplication(CommandLineExecutor commandLineExec,ProgramInstaller installer,Configuration configuration)
  {
    // The default cooldown is 60 * 60 * 1000 = 3,600,000 ms, one hour; the four-argument
    // constructor lets a caller pass another value.
    this(commandLineExec,installer,configuration, 60 * 60 * 1000L);
  }

  AutoUpdateApplication(CommandLineExecutor commandLineExec,ProgramInstaller installer,Configuration configuration,long cooldownMs)
  {
    this.executor = commandLineExec;
    this.installer = installer;
    this.configuration = configuration;
    this.cooldownMs = cooldownMs;
  }

  void installService()
  {
    Environment environment=Environment.load();
    // The executable of the current process; if the platform does not report it, orElseThrow
    // throws, and main turns that into exit status 1.
    File appPath = new File(ProcessHandle.current().info().command().orElseThrow());
    logger.info("application path={}",appPath);
    File userHome=environment.userHome();
    // macOS registers a launch agent, Windows has no service and runs the loop directly with GUI,
    // and every other OS only logs a warning.
    if (environment.isMacOS())
      LaunchAgentUtils.installLaunchAgent(userHome,appPath,executor);
    else if (environment.isWindows())
      run(true);
    else
    {
      logger.warn("Install Unix service not implemented");
    }
  }

  void uninstallService()
  {
    Environment environment=Environment.load();
    File userHome=environment.userHome();
    if (environment.isMacOS())
      LaunchAgentUtils.uninstallLaunchAgent(userHome,executor);
    else if (environment.isWindows())
    {
     // no service is installed on Windows
    }
    else
    {
      logger.warn("Uninstall Unix service not implemented");
    }
  }

  void run(boolean withGui)
  {
    // Counts consecutive failures only; every execution that returns normally resets it to 0.
    int failedCount=0;
    try
    {
      logger.info("[auto-update] noGui: {}",withGui);
      Environment environment = Environment.load();
      logger.info("");
      logger.info("");
      logger.info("");
      logger.info("[auto-update] Starting auto-update application");
      logger.info("[auto-update] ================================");
      logger.info("[auto-update]      DDM-BG-UPLOAD-APP          ");
      logger.info("[auto-update] ================================");
      logger.info("[auto-update] Installer version: {}",resolveVersion());
      logger.info("[auto-update] Java: {} ({})",System.getProperty("java.version"), System.getProperty("java.vendor"));
      boolean mustContinue=true;
      // Restart-loop circuit breaker: detect when the application keeps
      // restarting within a minute of each other. After several fast
      // restarts in a row we cool down before trying again.
      long lastRestartMs = 0;
      int consecutiveFastRestarts = 0;
      while (mustContinue)
      {
        try {
          logger.info("[auto-update] ");
          // Installing or updating happens on every pass, so a restart after the child asks to
          // upgrade launches the freshly fetched version.
          InstalledProgram program=installer.installIfNeeded(configuration,environment);
          logger.info("[auto-update] ");
          // true only when the child's exit code asks for a restart; a normal return ends the
          // loop.
          mustContinue= program.executeWith(executor);
          failedCount=0;

          if (mustContinue) {
            long now = System.currentTimeMillis();
            // lastRestartMs 0 means no earlier restart. Example: restarts at 0 s, 30 s and 50 s
            // give counts 1, 2 and 3, which triggers the cooldown; a restart 60 s or more after
            // the previous one resets the count to 1.
            if (lastRestartMs != 0 && (now - lastRestartMs) < 60_000L) {
              consecutiveFastRestarts++;
            } else {
              consecutiveFastRestarts = 1;
            }
            lastRestartMs = now;
            if (consecutiveFastRestarts >= 3) {
              logger.warn("[auto-update] {} consecutive fast restarts detected. "
                      + "Sleeping {} minutes before retrying — likely a CDN desync"
                      + "(see previous 'CDN DESYNC' log). GEN-11131.",
                      consecutiveFastRestarts, cooldownMs / 60_000L);
              // An interrupt during this sleep lands in the InterruptedException handler below and
              // stops the loop.
              Thread.sleep(cooldownMs);
              consecutiveFastRestarts = 0;
            }
          }
        } catch (InterruptedException e)
        {
          logger.error("[auto-update] Interrupted!",e);
          Thread.currentThread().interrupt(); // re-set interrupted status
          mustContinue=false;
        }
        catch (Exception e)
        {
          // Three failures in a row end the loop; with GUI, each failure first shows a modal
          // dialog that blocks the loop until it is dismissed.
          failedCount++;
          final int maxRetryCount = 3;
          logger.error("[auto-update] Failure: {}",e.getMessage(),e);
          if (withGui)
            showUiErrorIfPossible(e);
          // Equality is enough because failedCount rises by exactly one from 0 and never skips a
          // value.
          if ( failedCount == maxRetryCount )
          {
            logger.error("[auto-update] Stop retrying!!!! retries={}",maxRetryCount);
            mustContinue=false;
          }
        }
        logger.info("[auto-update] ================================");
      }
    } 
    finally 
    {
      logger.info("[auto-update] Application stop!");
      logger.info("");
      logger.info("");
      logger.info("");
    }
  }

  private static String resolveVersion() {
    try (InputStream in = AutoUpdateApplication.class.getResourceAsStream("/META-INF/MANIFEST.MF")) {
      if (in == null) return "Not Available";
      Properties props = new Properties();
      // Manifest lines have the form "Name: value", which Properties parses because it accepts ':'
      // as a key separator.
      props.load(new InputStreamReader(in));
      String version = props.getProperty("Implementation-Version");
      return (version != null) ? version : "Not Available";
    }
    catch (IOException e) {
      logger.warn("Cannot read 'Implementation-Version' from MANIFEST.MF", e);
      return "Not Available";
    }
  }


  private static void showUiErrorIfPossible(Exception e)
  {
    // Skipped when no display is available, where creating Swing windows would fail.
    if ( !GraphicsEnvironment.isHeadless())
    {
      // An invisible always-on-top frame serves as the dialog's parent so the message appears
      // above other windows; it is disposed once the dialog closes.
      JFrame jf = new JFrame();
      jf.setAlwaysOnTop(true);
      String message = containsSslHandshakeException(e)
          ? buildSslErrorMessage(e)
          : e.getMessage();
      JOptionPane.showMessageDialog(jf, message,"DDM Background Application", JOptionPane.ERROR_MESSAGE);
      jf.dispose();
    }
  }

  private static String buildSslErrorMessage(Exception e) {
    String userHome = System.getProperty("user.home", "~");
    return "Cannot connect securely to the update server.\n\n"
        + "This is usually caused by a corporate proxy or firewall\n"
        + "that intercepts secure connections.\n\n"
        + "Please contact your IT department and ask them to provide\n"
        + "the proxy CA certificate file, then configure it as\n"
        + "'proxy.cert-file' in:\n"
        + "  " + userHome + "/.dg-cache/ddm-bg-upload/application.yaml\n\n"
        + "See the application log for details.\n\n"
        + "Original error: " + e.getMessage();
  }

  /**
   * Walks the whole cause chain, so an IOException wrapping an SSLHandshakeException is still
   * detected; the loop stops when getCause returns null.
   */
  private static boolean containsSslHandshakeException(Throwable t) {
    while (t != null) {
      if (t instanceof javax.net.ssl.SSLHandshakeException) return true;
      t = t.getCause();
    }
    return false;
  }

  /**
   * Sends a GET to the announce endpoint of the instance already running, with 2 s connect and
   * read timeouts. The response code is only logged, and any failure is logged at debug level and
   * ignored.
   */
  static void pingRunningInstance(int bguHttpPort) {
    java.net.HttpURLConnection conn = null;
    try {
      java.net.URL url = new java.net.URL("http://127.0.0.1:" + bguHttpPort + "/api/rest/admin/announce");
      conn = (java.net.HttpURLConnection) url.openConnection();
      conn.setRequestMethod("GET");
      conn.setConnectTimeout(2000);
      conn.setReadTimeout(2000);
      int responseCode = conn.getResponseCode();
      logger.info("[lock] pinged running instance (HTTP {})", responseCode);
    } catch (Exception e) {
      logger.debug("[lock] could not ping running instance: {}", e.getMessage());
    } finally {
      if (conn != null) conn.disconnect();
    }
  }

}
