/*
 * Holds the updater's settings. load builds them from bundled defaults, with an optional per-user
 * properties stream layered on top key by key. All six keys must be present after merging, or load
 * throws with an example line, and their values are then parsed into a URL, a boolean and a port
 * number. The install folder and program jar path are derived from the user's home and the
 * configured file name.
 */
package com.sg.mivodex;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Configuration {
    private static final Logger logger = LoggerFactory.getLogger(Configuration.class);
    final URL url;
    /**
     * Taken from the appName property and combined with the install folder by jarPath.
     */
    final String fileName;
    final Boolean skipAutoUpdate;
    final String vmargs;
    final String args;
    /**
     * Loopback port used by AutoUpdateApplication's single-instance lock.
     */
    final int lockPort;

    static Configuration load(InputStream defaultContent, InputStream customContent) {
        final Configuration configuration;
        try {
            Properties appProperties = new Properties();
            appProperties.load(defaultContent);          // defaults first

            if (customContent != null) {
                // Loading into the same Properties replaces only the keys the custom stream
                // defines. For example, a custom file with just lockPort=60000 keeps every other
                // default.
                appProperties.load(customContent);       // custom overrides defaults
                logger.info("[auto-update] Custom properties applied (overrides defaults).");
            }

            logger.info("[auto-update] Properties found in file: {}", appProperties.keySet());
            String updateUrl = requireProperty(appProperties, "updateUrl", "https://cdn.vendor.example/libs/ddm-bg-upload-lib/latest/ddm-bg-upload-lib.jar");
            String skipAutoUpdate = requireProperty(appProperties, "skipAutoUpdate", "false");
            String appName = requireProperty(appProperties, "appName", "ddm-bg-upload-lib.jar");
            String vmargs = requireProperty(appProperties, "vmargs", "-Dapple.awt.UIElement=true");
            String args = requireProperty(appProperties, "args", "");
            String lockPort = requireProperty(appProperties, "lockPort", "51234");
            // A malformed URL raises MalformedURLException, an IOException, which is wrapped
            // below. A non-numeric lockPort throws NumberFormatException, which is not caught
            // here. Any skipAutoUpdate other than "true", ignoring case, becomes false.
            configuration = new Configuration(new URL(updateUrl), appName, Boolean.parseBoolean(skipAutoUpdate), vmargs, args, Integer.parseInt(lockPort));
        } catch (IOException e) {
            throw new CannotReadConfiguration("Cannot read configuration", e);
        }
        logger.info("[auto-update] Loaded Configuration: {}", configuration);
        return configuration;
    }

    /**
     * Returns the value for the given key, or throws a friendly error
     * telling the operator exactly which property is missing and how to fix it.
     *
     * @param properties the loaded properties
     * @param key        the property key
     * @param example    example value shown to the operator
     * @return the property value (guaranteed non-null)
     */
    private static String requireProperty(Properties properties, String key, String example) {
        String value = properties.getProperty(key);
        if (value == null) {
            // The example is only quoted in the message and is never used as a fallback. An empty
            // value such as "args=" counts as present.
            throw new CannotReadConfiguration(
                String.format(
                    "Missing required property '%s' in application.properties (example: %s=%s)",
                    key, key, example
                ), null
            );
        }
        return value;
    }

    Configuration(URL url, String fileName, Boolean skipAutoUpdate, String vmargs, String args, int lockPort) {
        this.url = url;
        this.fileName = fileName;
        this.skipAutoUpdate = skipAutoUpdate;
        this.vmargs = vmargs;
        this.args = args;
        this.lockPort = lockPort;
    }

    File installFolder(File userHome) {
        // Resolves to .dg-cache/ddm-bg-upload under the given home, the same folder
        // AutoUpdateApplication reads the custom properties file from.
        File dgCache = new File(userHome, ".dg-cache");
        return new File(dgCache, "ddm-bg-upload");
    }

    File jarPath(File installFolder) {
        return new File(installFolder, fileName);
    }

    @Override
    public String toString() {
        return "Configuration{" +
            "url=" + url +
            ", fileName='" + fileName + '\'' +
            ", skipAutoUpdate='" + skipAutoUpdate + '\'' +
            ", vmargs='" + vmargs + '\'' +
            ", args='" + args + '\'' +
            ", lockPort='" + lockPort + '\'' +
            '}';
    }

    /**
     * Unchecked, so load can throw it without declaring it; the catch-all in loadConfiguration
     * turns it into a RuntimeException.
     */
    private static class CannotReadConfiguration extends RuntimeException {
        CannotReadConfiguration(String message, Throwable e) {
            super(message, e);
        }
    }

}
