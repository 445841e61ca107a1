package com.sg.mivodex;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Configuration
{
  private final static Logger logger =LoggerFactory.getLogger(Configuration.class);
  final static private String DEFAULT_JAR_NAME="ddm-bg-upload-lib.jar";
  final URL url;
  final String fileName;
  final Boolean skipAutoUpdate;
  final String vmargs;
  final String args;
  final int lockPort;
  final int bguHttpPort;

  /**
   * Loads configuration by reading defaults from {@code defaultContent} and
   * applying any overrides found in {@code customContent} on top of them.
   *
   * <p>A property that is present in {@code defaultContent} but absent from
   * {@code customContent} keeps its default value.  Only the properties you
   * explicitly write in the custom file are changed.
   *
   * @param defaultContent  stream with the factory-default properties;
   *                        must not be {@code null}
   * @param customContent   stream with user overrides, or {@code null} to use
   *                        the defaults as-is; properties present here win
   * @return the fully-resolved {@link Configuration}; never {@code null}
   * @throws CannotReadConfiguration if a required property is absent from
   *         <em>both</em> {@code defaultContent} and {@code customContent}
   */
  static Configuration load(InputStream defaultContent, InputStream customContent)
  {
    Configuration configuration;
    try
    {
      var appProperties=new Properties();
      // A null stream throws NullPointerException, not IOException, so it is not wrapped below.
      appProperties.load(defaultContent);

      // Apply overrides on top of defaults: properties present in customContent
      // win; everything else falls back to the defaults loaded above.
      if (customContent != null) {
        // Keys in the custom stream replace the same keys from the defaults. Other keys are kept.
        appProperties.load(customContent);
        logger.info("[auto-update] Custom properties applied (overrides defaults).");
      }

      logger.info("[auto-update] Properties found in file: {}", appProperties.keySet());

      // The third argument appears only in the error message and is never used as a fallback. Each
      // key must exist in the defaults or in the override file.
      String updateUrl     = requireProperty(appProperties, "updateUrl",
                               "https://cdn.updates.example/libs/ddm-bg-upload-lib/latest/ddm-bg-upload-lib.jar");
      String skipAutoUpdate = requireProperty(appProperties, "skipAutoUpdate", "false");
      String appName       = requireProperty(appProperties, "appName", DEFAULT_JAR_NAME);
      String vmargs        = requireProperty(appProperties, "vmargs", "-Dapple.awt.UIElement=true");
      // An empty value ("args=") is accepted. Only a missing key fails.
      String args          = requireProperty(appProperties, "args", "");
      String lockPort      = requireProperty(appProperties, "lockPort", "51234");
      String bguHttpPort   = requireProperty(appProperties, "bguHttpPort", "5050");

      // A malformed URL throws MalformedURLException, an IOException, and is reported as
      // CannotReadConfiguration. A non-numeric port throws NumberFormatException, which is not
      // wrapped. Any skipAutoUpdate value other than "true" (ignoring case) becomes false.
      configuration = new Configuration(
          new URL(updateUrl),
          appName,
          Boolean.parseBoolean(skipAutoUpdate),
          vmargs,
          args,
          Integer.parseInt(lockPort),
          Integer.parseInt(bguHttpPort));
    }
    catch (IOException e)
    {
      throw new CannotReadConfiguration("Cannot read configuration", e);
    }
    logger.info("[auto-update] Loaded Configuration: {}",configuration);
    return configuration;
  }

  private static String requireProperty(Properties properties, String key, String example)
  {
    String value = properties.getProperty(key);
    if (value == null)
      throw new CannotReadConfiguration(
          String.format("Missing required property '%s' in application.properties (example: %s=%s)", key, key, example), null);
    return value;
  }


  Configuration(URL url,String fileName,Boolean skipAutoUpdate,String vmargs,String args,int lockPort,int bguHttpPort)
  {
    this.url=url;
    this.fileName=fileName;
    this.skipAutoUpdate=skipAutoUpdate;
    this.vmargs=vmargs;
    this.args=args;
    this.lockPort=lockPort;
    this.bguHttpPort=bguHttpPort;
  }

  /**
   * Fixed location, independent of the configuration. For example, /Users/a gives
   * /Users/a/.dg-cache/ddm-bg-upload, the same folder that holds the override file.
   */
  File installFolder(File userHome)
  {
    File dgCache=new File(userHome,".dg-cache");
    return new File(dgCache,"ddm-bg-upload");
  }

  File jarPath(File installFolder)
  {
    return new File(installFolder, fileName);
  }


  @Override
  public String toString()
  {
    return "Configuration{" +
        "url=" + url +
        ", fileName='" + fileName + '\'' +
        ", skipAutoUpdate='" + skipAutoUpdate + '\'' +
        ", vmargs='" + vmargs + '\'' +
        ", args='" + args + '\'' +
        ", lockPort='" + lockPort + '\'' +
        ", bguHttpPort='" + bguHttpPort + '\'' +
        '}';
  }

  /**
   * Private, so callers can catch it only as RuntimeException.
   */
  private static class CannotReadConfiguration extends RuntimeException
  {
    CannotReadConfiguration(String message,Throwable e)
    {
     super(message,e);
    }
  }
}
