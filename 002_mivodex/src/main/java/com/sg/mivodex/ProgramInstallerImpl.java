/*
 * Installs or refreshes a program jar under the user's install folder and describes how to launch
 * it. installIfNeeded first sets up process-wide networking state: proxy system properties from
 * two files under the user home, an optional auto-detected proxy, and an optional extra CA file
 * merged into HttpsURLConnection's default socket factory. Every later CDN request relies on that
 * state, so the setup must run before the first fetch. It then compares the local jar's MD5 with
 * the value published beside the download URL and replaces the jar when they differ. Last, it
 * reads the manifest and builds the launch arguments, which pass the update URL, the current MD5
 * and the skip and desync flags on to the program.
 */
package com.sg.mivodex;

import com.github.markusbernhardt.proxy.ProxySearch;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.Yaml;

/**
 * Holds no instance state. Each helper works through files under the user home, JVM system
 * properties, or HttpsURLConnection's static default socket factory.
 */
class ProgramInstallerImpl implements ProgramInstaller {

    private static final Logger logger = LoggerFactory.getLogger(ProgramInstallerImpl.class);

    /**
     * Default timeouts in milliseconds. The property names next to them let a -D option on this
     * JVM override each default, and the override is read again on every request or detection.
     */
    static final int CDN_CONNECT_TIMEOUT_MS = 10_000;
    static final String CDN_CONNECT_TIMEOUT_PROP = "sg.mivodex.update.connectTimeoutMs";
    static final int CDN_READ_TIMEOUT_MS = 60_000;
    static final String CDN_READ_TIMEOUT_PROP = "sg.mivodex.update.readTimeoutMs";
    static final long PROXY_DETECT_TIMEOUT_MS = 10_000L;
    static final String PROXY_DETECT_TIMEOUT_PROP = "sg.mivodex.update.proxyDetectTimeoutMs";

    @Override
    public InstalledProgram installIfNeeded(Configuration configuration, Environment environment) {
        logger.info("[auto-update] Install or update application if needed");

        File installFolder = configuration.installFolder(environment.userHome());
        logger.info("[auto-update] Install folder: {}", installFolder);
        File jarFile = configuration.jarPath(installFolder);

        // Creates the parent folder before checkExistingJar runs, so that check only fails when a
        // file sits where the folder or the jar must be.
        createDirsIfNeeded(jarFile);
        checkExistingJar(jarFile);
        // The order matters: the explicit proxy config sets https.proxyHost, and auto-detection
        // skips itself when that property is already set.
        applyProxyIfConfigured(environment.userHome());
        applyAutoDetectedProxyIfEnabled(environment.userHome(), configuration.url);
        loadProxyCertIfConfigured(environment.userHome());

        // computeMd5 gives an empty string when the jar is missing, so a fresh install always
        // differs from a non-empty remote value and gets downloaded.
        String localMd5 = computeMd5(jarFile);
        // The checksum sits next to the jar: a URL ending in app.jar is checked against the one
        // ending in app.jar.md5.
        String md5URL = configuration.url.toString() + ".md5";
        boolean skipAutoUpdate = configuration.skipAutoUpdate;
        boolean desyncDetected = false;
        if (!skipAutoUpdate) {
            String remoteMd5Value = null;
            boolean mustInstall;
            try {
                remoteMd5Value = remoteMd5(md5URL);
                logger.info("[auto-update] Comparing md5: local={}, remote={}", localMd5, remoteMd5Value);
                // Comparing ignores case because the local digest is lowercase hex and the
                // published file may be uppercase. If the remote file is empty, readLine gives
                // null, equalsIgnoreCase(null) is false, and the jar is downloaded again.
                mustInstall = !localMd5.equalsIgnoreCase(remoteMd5Value);
            } catch (InvalidInstallationException e) {
                // A failed fetch is tolerated only when an installed jar can still be launched.
                // With no jar, the failure propagates, because there is nothing to run.
                if (jarFile.exists()) {
                    logger.warn("[auto-update] Cannot get latest remote md5", e);
                    mustInstall = false;
                } else {
                    throw e;
                }
            }
            if (mustInstall) {
                logger.info("[auto-update] Downloading... {}", configuration.url);
                // The download goes to a sibling such as app.jar.tmp in the same folder, so the
                // final move stays on one file system and can be atomic.
                Path tmpPath = jarFile.toPath().resolveSibling(jarFile.getName() + ".tmp");
                try (InputStream in = openCdnStream(configuration.url)) {
                    // REPLACE_EXISTING overwrites a .tmp file left by an earlier interrupted run.
                    Files.copy(in, tmpPath, StandardCopyOption.REPLACE_EXISTING);
                    // A body cut short can end without an error: a truncated jar fails here and the installed one stays
                    new JarFile(tmpPath.toFile()).close();
                    // The MD5 is taken from the bytes actually downloaded, not from the announced
                    // value, so the launched program is told the digest of the jar it really runs.
                    localMd5 = computeMd5(tmpPath.toFile());
                    try {
                        // An atomic replace means the running jar path never points at a
                        // half-moved file. File systems that refuse atomic moves get a plain
                        // replacing move instead.
                        Files.move(tmpPath, jarFile.toPath(),
                                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                    } catch (AtomicMoveNotSupportedException e) {
                        Files.move(tmpPath, jarFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                    logger.info("[auto-update] Downloaded. {} bytes", jarFile.length());
                } catch (IOException e) {
                    try {
                        Files.deleteIfExists(tmpPath);
                    } catch (IOException ignored) {
                    }
                    throw new RuntimeException(e);
                }
                // The two values can still differ after a successful download when the .md5 and
                // .jar on the CDN disagree. The run continues and only sets the desync flag passed
                // to the program.
                if (!localMd5.equalsIgnoreCase(remoteMd5Value)) {
                    desyncDetected = true;
                    logger.warn("[auto-update] CDN DESYNC detected: downloaded JAR md5={} does not match remote .md5 file announcing={}. The CDN .md5 and .jar files are out of sync. The lib will be launched with the actual JAR md5; please re-upload both CDN files together (see GEN-11131).", localMd5, remoteMd5Value);
                }
            } else {
                logger.info("[auto-update] Already up-to-date");
            }
        }

        // Opens either the fresh jar or the existing one. With auto-update skipped and no jar on
        // disk, opening fails and is reported as InvalidInstallationException.
        try (JarFile jar = new JarFile(jarFile)) {
            JarEntry manifest = jar.getJarEntry("META-INF/MANIFEST.MF");

            String mainClass;
            String version;
            try (InputStream manifestContent = jar.getInputStream(manifest)) {
                Properties manifestMf = new Properties();
                // Properties accepts "Key: Value" lines, so manifest main attributes such as
                // Main-Class can be read as plain properties.
                manifestMf.load(new InputStreamReader(manifestContent));
                mainClass = manifestMf.getProperty("Main-Class");
                version = manifestMf.getProperty("Implementation-Version");
            }
            // These checks throw NullPointerException, which the IOException handler below does
            // not catch, so a manifest without these entries fails unwrapped.
            Objects.requireNonNull(mainClass, "Main-Class missing from jar:META-INF/MANIFEST.MF");
            Objects.requireNonNull(version, "Implementation-Version from jar:META-INF/MANIFEST.MF");

            // The update settings are appended after the configured vmargs, so the launched
            // program learns where to check for updates and which MD5 it was started from.
            String vmArgsString = configuration.vmargs.trim()
                    + " -Dsg.mivodex.update.url=" + md5URL
                    + " -Dsg.mivodex.update.current.md5=" + localMd5
                    + " -Dsg.mivodex.update.skip=" + skipAutoUpdate
                    + " -Dsg.mivodex.update.desync=" + desyncDetected;
            // The outer trim matters when vmargs is empty: the string then starts with a space
            // that would otherwise become an empty first argument.
            String[] vmArgs = vmArgsString.trim().split(" ");
            String trimmedArgs = configuration.args.trim();
            // Splitting an empty string yields one empty element, so no args is mapped to a
            // zero-length array instead.
            String[] args = trimmedArgs.isEmpty() ? new String[0] : trimmedArgs.split(" ");

            return new InstalledProgram(jarFile, mainClass, vmArgs, args, environment);

        } catch (IOException e) {
            throw new InvalidInstallationException("Cannot read jar content: " + jarFile.getAbsolutePath(), e);
        } finally {
            // Runs on the failure paths as well, so the jar path is logged even when reading the
            // jar throws.
            logger.info("[auto-update] Program installed at path: {}", jarFile);
        }
    }

    /**
     * Rejects a parent path that is a regular file when the jar is absent, and a directory
     * standing where the jar should be. A missing jar under a proper folder passes.
     */
    private static void checkExistingJar(File jarFile) {
        if (!jarFile.exists()) {
            if (jarFile.getParentFile().isFile()) {
                throw new InvalidInstallationException(
                        jarFile.getParentFile().getAbsolutePath() + " must be dir");
            }
        } else if (jarFile.isDirectory()) {
            throw new InvalidInstallationException(
                    jarFile.getAbsolutePath() + " must be a file");
        }
    }

    /**
     * Only TLS handshake failures get the extra handling: first certificate diagnostics, then one
     * retry using the operating system's trust store. Other failures, or a failed retry, rethrow
     * the first exception.
     */
    private String remoteMd5(String md5Url) {
        try {
            return fetchMd5(md5Url);
        } catch (InvalidInstallationException e) {
            if (!containsSslHandshakeException(e)) {
                throw e;
            }
            logSslDiagnostics(md5Url);
            // applyOsTrustStore replaces the process-wide default socket factory before the retry.
            // The change stays in effect even if the retry fails.
            if (applyOsTrustStore()) {
                try {
                    logger.info("[auto-update] Retrying with OS certificate store...");
                    return fetchMd5(md5Url);
                } catch (InvalidInstallationException retryEx) {
                    logger.warn("[auto-update] Retry with OS certificate store also failed.");
                }
            }
            throw e;
        }
    }

    /**
     * Returns the first line of the .md5 resource, or null when the body is empty. Any IOException
     * becomes InvalidInstallationException, and a 407 from a proxy is logged with extra guidance
     * first.
     */
    private String fetchMd5(String md5Url) {
        logger.info("[auto-update] Fetching MD5 from {} (https.proxyHost={})", md5Url, System.getProperty("https.proxyHost", "none"));
        try (InputStream in = openCdnStream(new URL(md5Url));
             BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
            return reader.readLine();
        } catch (IOException e) {
            if (isProxyAuthRequired(e)) {
                logProxyAuthRequired(md5Url);
            }
            throw new InvalidInstallationException("Cannot read remote MD5 value from: " + md5Url, e);
        }
    }

    /**
     * Walks the whole cause chain, because the 407 text may appear on a wrapped exception. It
     * matches the two message forms checked here: a "HTTP/1.1 407" status line or "HTTP response
     * code: 407".
     */
    static boolean isProxyAuthRequired(IOException e) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            String msg = t.getMessage();
            if (msg != null && (msg.contains("HTTP/1.1 407") || msg.contains("HTTP response code: 407"))) {
                return true;
            }
        }
        return false;
    }

    private static void logProxyAuthRequired(String url) {
        logger.warn("[auto-update] [proxy] CDN call to {} was rejected with HTTP 407 Proxy Authentication Required. "
                + "The launcher does not currently support authenticated proxies (proxyUser/proxyPassword are "
                + "not propagated to the auto-update process). To unblock auto-update, either whitelist "
                + "cdn.acme.example on your corporate proxy/firewall so the CDN call bypasses authentication, "
                + "or contact Acme support to request authenticated-proxy support in the launcher.", url);
    }

    /**
     * Opens through the JVM's proxy and TLS defaults set earlier. Integer.getInteger falls back to
     * the constant when the property is unset or not a number, so
     * -Dsg.mivodex.update.readTimeoutMs=120000 gives a two-minute read timeout.
     */
    private static InputStream openCdnStream(URL url) throws IOException {
        URLConnection conn = url.openConnection();
        conn.setConnectTimeout(Integer.getInteger(
                CDN_CONNECT_TIMEOUT_PROP, CDN_CONNECT_TIMEOUT_MS));
        conn.setReadTimeout(Integer.getInteger(
                CDN_READ_TIMEOUT_PROP, CDN_READ_TIMEOUT_MS));
        return conn.getInputStream();
    }

    /**
     * Hashes the file in 8 KiB chunks and returns lowercase hex, 32 characters for MD5. A missing
     * file gives an empty string instead of an exception.
     */
    private String computeMd5(File jarFile) {
        if (!jarFile.exists()) {
            return "";
        }
        try (InputStream in = jarFile.toURI().toURL().openStream()) {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) > 0) {
                md5.update(buffer, 0, len);
            }
            return HexFormat.of().formatHex(md5.digest());
        } catch (IOException | NoSuchAlgorithmException e) {
            throw new InvalidInstallationException("Cannot compute local file MD5: " + jarFile.getAbsolutePath(), e);
        }
    }

    /**
     * A false result from mkdirs is not an error here. A folder that could not be created shows up
     * in the later existence checks and file writes.
     */
    private static void createDirsIfNeeded(File jarFile) {
        File dir = jarFile.getParentFile();
        if (!dir.exists()) {
            boolean created = dir.mkdirs();
            if (created) {
                logger.info("[auto-update] Created directory: {}", dir);
            }
        }
    }

    /**
     * The only proxy properties a config line may set. https.nonProxyHosts is in the set but is
     * intercepted before the membership test, so it is never set directly.
     */
    private static final Set<String> APPLIED_PROXY_PROPS = Set.of(
            "https.proxyHost", "https.proxyPort",
            "http.nonProxyHosts", "https.nonProxyHosts");

    /**
     * Reads -D lines from proxyCfg.txt, then from the YAML proxy.config list, and applies them as
     * system properties in that order. A later line for the same property overwrites an earlier
     * one, so the YAML wins over proxyCfg.txt. An unreadable proxyCfg.txt is only logged.
     */
    void applyProxyIfConfigured(File userHome) {
        List<String> configLines = new ArrayList<>();

        File proxyCfg = new File(userHome, ".dg-cache/proxyCfg.txt");
        if (proxyCfg.exists()) {
            try {
                configLines.addAll(Files.readAllLines(proxyCfg.toPath()));
            } catch (IOException e) {
                logger.warn("[auto-update] Could not read proxyCfg.txt: {}", e.getMessage());
            }
        }

        File yamlFile = new File(userHome, ".dg-cache/ddm-bg-upload/application.yaml");
        if (yamlFile.exists()) {
            configLines.addAll(readProxyConfigLinesFromYaml(yamlFile));
        }

        // Java ignores https.nonProxyHosts — only http.nonProxyHosts is read for both schemes
        String pendingHttpsNonProxyHosts = null;
        for (String line : configLines) {
            String trimmed = line.trim();
            if (!trimmed.startsWith("-D")) continue;
            // A limit of 2 keeps any '=' inside the value. "-Dhttps.proxyPort=8080" gives the
            // property https.proxyPort and the value 8080.
            String[] parts = trimmed.split("=", 2);
            // A line with no '=' or an empty value, such as "-Dhttps.proxyPort=", counts as
            // malformed and is skipped with a warning.
            if (parts.length == 2 && !parts[1].isEmpty()) {
                String prop = parts[0].substring(2);
                String value = parts[1];
                if ("https.nonProxyHosts".equals(prop)) {
                    pendingHttpsNonProxyHosts = value;
                } else if (APPLIED_PROXY_PROPS.contains(prop)) {
                    System.setProperty(prop, value);
                    logger.info("[auto-update] Proxy configured: {}={}", prop, value);
                } else {
                    logger.info("[auto-update] Ignoring proxy property '{}' (installer only applies {})", prop, APPLIED_PROXY_PROPS);
                }
            } else {
                // Strips the "-D" prefix for the log when there is anything after it. A bare "-D"
                // is logged as it stands.
                String propHint = parts[0].length() > 2 ? parts[0].substring(2) : parts[0];
                logger.warn("[auto-update] Ignoring malformed proxy config entry for '{}' (expected '-Dkey=value')", propHint);
            }
        }

        // The redirect only fills http.nonProxyHosts when it is still unset, whether from a config
        // line above or from the JVM's own startup options. Otherwise the pending value is
        // dropped.
        if (pendingHttpsNonProxyHosts != null) {
            if (System.getProperty("http.nonProxyHosts") != null) {
                logger.warn("[auto-update] [proxy] https.nonProxyHosts is silently ignored by the JVM "
                        + "(Java only reads http.nonProxyHosts, which applies to HTTPS too). "
                        + "http.nonProxyHosts is already set, so the https.nonProxyHosts value is dropped. "
                        + "Please remove https.nonProxyHosts from your proxy config.");
            } else {
                logger.warn("[auto-update] [proxy] https.nonProxyHosts is silently ignored by the JVM "
                        + "(Java only reads http.nonProxyHosts, which applies to HTTPS too). "
                        + "Redirecting the value to http.nonProxyHosts. "
                        + "Please use http.nonProxyHosts in your proxy config instead.");
                System.setProperty("http.nonProxyHosts", pendingHttpsNonProxyHosts);
            }
        }
    }

    /**
     * Asks the platform's proxy settings, through proxy-vole, which proxy serves the CDN URL. The
     * first non-direct proxy with a socket address is applied as https.proxyHost and
     * https.proxyPort. It does nothing when a proxy is already set, when detection is switched
     * off, when the URL has no valid URI form, or when detection finds nothing within the timeout.
     */
    void applyAutoDetectedProxyIfEnabled(File userHome, URL targetUrl) {
        // Explicit proxy config wins over auto-detection.
        if (System.getProperty("https.proxyHost") != null) {
            logger.info("[auto-update] [proxy] https.proxyHost already set by explicit config — skipping auto-detection.");
            return;
        }
        if (isAutoProxySkipped(userHome)) {
            logger.info("[auto-update] [proxy] Auto-detection disabled by configuration (skip-auto-proxy).");
            return;
        }

        URI targetUri;
        try {
            targetUri = targetUrl.toURI();
        } catch (URISyntaxException e) {
            logger.warn("[auto-update] [proxy] Cannot convert target URL to URI for proxy detection: {}", e.getMessage());
            return;
        }

        long timeoutMs = Long.getLong(PROXY_DETECT_TIMEOUT_PROP, PROXY_DETECT_TIMEOUT_MS);
        List<Proxy> proxies = selectWithTimeout(
                () -> {
                    ProxySearch search = ProxySearch.getDefaultProxySearch();
                    ProxySelector selector = search.getProxySelector();
                    // A null selector means no platform proxy configuration was found, which is
                    // treated like an empty answer.
                    return selector == null ? List.of() : selector.select(targetUri);
                },
                timeoutMs);
        for (Proxy p : proxies) {
            if (p.type() == Proxy.Type.DIRECT) {
                logger.info("[auto-update] [proxy] Auto-detected: DIRECT for {}", targetUrl);
                continue;
            }
            // Proxies whose address is not an InetSocketAddress are passed over, and the loop
            // moves to the next candidate.
            if (p.address() instanceof InetSocketAddress addr) {
                System.setProperty("https.proxyHost", addr.getHostString());
                System.setProperty("https.proxyPort", String.valueOf(addr.getPort()));
                logger.info("[auto-update] [proxy] Auto-detected proxy {}:{} for {}",
                        addr.getHostString(), addr.getPort(), targetUrl);
                return;
            }
        }
        logger.info("[auto-update] [proxy] Auto-detection returned no usable proxy for {}", targetUrl);
    }

    /**
     * Runs the detection on one daemon thread, so a hung lookup cannot keep the JVM alive. A
     * timeout, a failure or an interrupt all return an empty list, which means a direct
     * connection. The interrupt flag is restored, and shutdownNow in finally interrupts the worker
     * so it is not left running.
     */
    static List<Proxy> selectWithTimeout(Callable<List<Proxy>> task, long timeoutMs) {
        ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "proxy-vole-autodetect");
            t.setDaemon(true);
            return t;
        });
        Future<List<Proxy>> future = executor.submit(task);
        try {
            return future.get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            logger.warn("[auto-update] [proxy] Auto-detection exceeded {} ms — falling back to direct connection.", timeoutMs);
            future.cancel(true);
            return List.of();
        } catch (ExecutionException e) {
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            logger.warn("[auto-update] [proxy] Auto-detection failed: {}", cause.getMessage(), cause);
            return List.of();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return List.of();
        } finally {
            executor.shutdownNow();
        }
    }

    /**
     * Decides whether auto-detection is disabled. The YAML proxy.legacy defaults to true, and
     * while it is true, skip.autoproxy in dg-start.properties takes precedence over the YAML
     * skip-auto-proxy. For example, with legacy absent, skip.autoproxy=false and skip-auto-proxy:
     * true, the result is false. With legacy: false the properties file is ignored.
     */
    boolean isAutoProxySkipped(File userHome) {
        boolean legacy = true;
        boolean yamlSkip = false;

        File yamlFile = new File(userHome, ".dg-cache/ddm-bg-upload/application.yaml");
        if (yamlFile.exists()) {
            Map<String, Object> proxy = getProxySection(yamlFile);
            if (proxy != null) {
                Object legacyVal = proxy.get("legacy");
                // Only real YAML booleans count. A quoted "true" is a string and leaves the
                // default in place.
                if (legacyVal instanceof Boolean b) legacy = b;
                Object skipVal = proxy.get("skip-auto-proxy");
                if (skipVal instanceof Boolean b) yamlSkip = b;
            }
        }

        if (legacy) {
            File dgStart = new File(userHome, ".dg-cache/dg-start.properties");
            if (dgStart.exists()) {
                try (FileReader reader = new FileReader(dgStart)) {
                    Properties props = new Properties();
                    props.load(reader);
                    String legacySkip = props.getProperty("skip.autoproxy");
                    // Boolean.parseBoolean treats anything except a case-insensitive "true" as
                    // false. If the properties file cannot be read, the result falls back to
                    // yamlSkip.
                    return legacySkip != null ? Boolean.parseBoolean(legacySkip) : yamlSkip;
                } catch (IOException e) {
                    logger.warn("[auto-update] [proxy] Could not read dg-start.properties: {}", e.getMessage());
                }
            }
        }

        return yamlSkip;
    }

    /**
     * Returns the entries of proxy.config, trimmed and as strings, with null and blank items
     * dropped. A missing section, or a config that is not a list, gives an empty list.
     */
    static List<String> readProxyConfigLinesFromYaml(File yamlFile) {
        Map<String, Object> proxySection = getProxySection(yamlFile);
        if (proxySection == null) return List.of();
        Object config = proxySection.get("config");
        if (!(config instanceof List<?> configList)) return List.of();

        List<String> result = new ArrayList<>(configList.size());
        for (Object item : configList) {
            if (item == null) continue;
            String value = item.toString().trim();
            if (!value.isEmpty()) result.add(value);
        }
        return result;
    }

    /**
     * Returns the top-level proxy mapping, or null when the file is unreadable, is not a mapping,
     * or has no such section. The cast assumes string keys.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> getProxySection(File yamlFile) {
        Map<String, Object> root = loadYamlRoot(yamlFile);
        if (root == null) return null;
        Object proxy = root.get("proxy");
        return proxy instanceof Map<?, ?> ? (Map<String, Object>) proxy : null;
    }

    /**
     * SnakeYAML reports syntax errors as runtime exceptions, so both read and parse failures are
     * logged and turned into null. An empty document also loads as null.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> loadYamlRoot(File yamlFile) {
        try (InputStream in = new FileInputStream(yamlFile)) {
            Object loaded = new Yaml().load(in);
            return loaded instanceof Map<?, ?> ? (Map<String, Object>) loaded : null;
        } catch (IOException e) {
            logger.warn("[auto-update] Could not read {}: {}", yamlFile, e.getMessage(), e);
            return null;
        } catch (RuntimeException e) {
            logger.warn("[auto-update] Could not parse YAML {}: {}", yamlFile, e.getMessage(), e);
            return null;
        }
    }

    /**
     * Opens a separate connection that accepts any certificate chain and hostname, only so the
     * handshake completes and the presented chain can be logged. Timeouts are 5 seconds. Any
     * failure is only logged, and the caller still rethrows its original error.
     */
    private void logSslDiagnostics(String url) {
        logger.warn("[auto-update] SSL handshake failed — fetching server certificate for diagnostics...");
        try {
            SSLContext trustAllCtx = SSLContext.getInstance("TLS");
            trustAllCtx.init(null, new TrustManager[]{new X509TrustManager() {
                public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
                public void checkClientTrusted(X509Certificate[] chain, String authType) {}
                public void checkServerTrusted(X509Certificate[] chain, String authType) {}
            }}, new SecureRandom());

            HttpsURLConnection conn = (HttpsURLConnection) new URL(url).openConnection();
            conn.setSSLSocketFactory(trustAllCtx.getSocketFactory());
            conn.setHostnameVerifier((h, s) -> true);
            conn.setConnectTimeout(5_000);
            conn.setReadTimeout(5_000);
            conn.connect();

            Certificate[] certs = conn.getServerCertificates();
            for (int i = 0; i < certs.length; i++) {
                if (certs[i] instanceof X509Certificate x509) {
                    logger.warn("[auto-update]   Certificate[{}]: subject=\"{}\" issuer=\"{}\"",
                            i, x509.getSubjectX500Principal(), x509.getIssuerX500Principal());
                }
            }
            // The heuristic looks only at the leaf certificate's issuer name. If it contains none
            // of a fixed list of issuer names, an intercepting proxy is suggested in the log.
            if (certs.length > 0 && certs[0] instanceof X509Certificate leaf) {
                String issuer = leaf.getIssuerX500Principal().getName();
                if (!issuer.contains("Google") && !issuer.contains("Let's Encrypt")
                        && !issuer.contains("DigiCert") && !issuer.contains("GlobalSign")) {
                    logger.warn("[auto-update]   Issuer '{}' is not a known CDN certificate issuer.", issuer);
                    logger.warn("[auto-update]   This is typical of a corporate proxy performing SSL inspection.");
                }
            }
            conn.disconnect();
        } catch (Exception e) {
            logger.warn("[auto-update]   Could not retrieve server certificate for diagnostics: {}", e.getMessage());
        }
    }

    /**
     * Returns true after installing, as the process-wide default, a TLS context that trusts only
     * the operating system's root store. Windows and macOS are detected from os.name, and other
     * platforms return false. The new default replaces any custom-CA context set earlier by
     * loadCustomCertificate.
     */
    private boolean applyOsTrustStore() {
        String osName = System.getProperty("os.name", "").toLowerCase();
        String storeType;
        if (osName.contains("win")) {
            storeType = "Windows-ROOT";
        } else if (osName.contains("mac")) {
            storeType = "KeychainStore";
        } else {
            logger.info("[auto-update] No OS certificate store fallback available on this platform.");
            return false;
        }

        try {
            KeyStore osStore = KeyStore.getInstance(storeType);
            // These OS-backed store types take no stream or password and read their certificates
            // from the system when loaded with nulls.
            osStore.load(null, null);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(osStore);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, tmf.getTrustManagers(), null);
            HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
            logger.info("[auto-update] Applied OS certificate store ({}) as fallback.", storeType);
            return true;
        } catch (Exception e) {
            logger.warn("[auto-update] Failed to load OS certificate store ({}): {}", storeType, e.getMessage());
            return false;
        }
    }

    /**
     * Applies proxy.cert-file from the YAML when it names an existing file. A relative path is
     * resolved against the process's working directory.
     */
    private void loadProxyCertIfConfigured(File userHome) {
        File yamlFile = new File(userHome, ".dg-cache/ddm-bg-upload/application.yaml");
        if (!yamlFile.exists()) return;
        String certFilePath = readCertFileFromYaml(yamlFile);
        if (certFilePath == null) return;
        File certFile = new File(certFilePath);
        if (!certFile.exists()) {
            logger.warn("[auto-update] proxy.cert-file configured but file not found: {}", certFilePath);
            return;
        }
        loadCustomCertificate(certFile);
    }

    /**
     * Returns the trimmed cert-file value, or null when the section, the key or the value is
     * missing or blank. Non-string YAML values are converted with toString.
     */
    static String readCertFileFromYaml(File yamlFile) {
        Map<String, Object> proxySection = getProxySection(yamlFile);
        if (proxySection == null) return null;
        Object certFile = proxySection.get("cert-file");
        if (certFile != null) {
            String value = certFile.toString().trim();
            if (!value.isEmpty()) return value;
        }
        return null;
    }

    /**
     * Makes HTTPS connections trust the default CAs plus the file's certificates by replacing the
     * default socket factory. On any failure, or when the file holds no certificates, the previous
     * default stays and the failure is only logged.
     */
    void loadCustomCertificate(File certFile) {
        try {
            KeyStore combinedStore = buildCombinedTrustStore(certFile);
            if (combinedStore == null) return;
            TrustManagerFactory combinedTmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            combinedTmf.init(combinedStore);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, combinedTmf.getTrustManagers(), null);
            HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
        } catch (GeneralSecurityException | IOException e) {
            logger.warn("[auto-update] Failed to load custom certificate from '{}': {}",
                    certFile.getAbsolutePath(), e.getMessage(), e);
        }
    }

    /**
     * Loads every certificate in the file, which may hold several, and adds them to a copy of the
     * default trust store under aliases custom-proxy-ca-0, custom-proxy-ca-1, and so on. It
     * returns null when the file contains none.
     */
    static KeyStore buildCombinedTrustStore(File certFile) throws GeneralSecurityException, IOException {
        List<X509Certificate> customCerts;
        try (InputStream in = new FileInputStream(certFile)) {
            customCerts = CertificateFactory.getInstance("X.509")
                    .generateCertificates(in).stream()
                    .map(X509Certificate.class::cast)
                    .toList();
        }

        if (customCerts.isEmpty()) {
            logger.warn("[auto-update] No certificate found in file '{}'", certFile.getAbsolutePath());
            return null;
        }

        KeyStore combinedStore = loadDefaultTrustStore();
        int i = 0;
        for (X509Certificate cert : customCerts) {
            logger.info("[auto-update] Custom certificate [{}]: subject='{}', issuer='{}', valid {} to {}",
                    i, cert.getSubjectX500Principal(), cert.getIssuerX500Principal(),
                    cert.getNotBefore(), cert.getNotAfter());
            combinedStore.setCertificateEntry("custom-proxy-ca-" + i, cert);
            i++;
        }
        logger.info("[auto-update] Loaded {} custom proxy CA certificate(s) from: {}", customCerts.size(), certFile);
        return combinedStore;
    }

    /**
     * Looks for trust anchors in this order: the file named by javax.net.ssl.trustStore if it
     * exists, then cacerts under java.home, then the issuers accepted by the default
     * TrustManagerFactory copied into an empty store. Type and password honour the usual
     * javax.net.ssl properties, with the password falling back to the JDK's customary default.
     */
    static KeyStore loadDefaultTrustStore() throws GeneralSecurityException, IOException {
        String storeType = System.getProperty("javax.net.ssl.trustStoreType", KeyStore.getDefaultType());
        String storePassword = System.getProperty("javax.net.ssl.trustStorePassword", "changeit");

        String customStorePath = System.getProperty("javax.net.ssl.trustStore");
        if (customStorePath != null) {
            File customStoreFile = new File(customStorePath);
            if (customStoreFile.exists()) {
                logger.info("[auto-update] Loading truststore from javax.net.ssl.trustStore={}", customStorePath);
                KeyStore trustStore = KeyStore.getInstance(storeType);
                try (InputStream is = new FileInputStream(customStoreFile)) {
                    trustStore.load(is, storePassword.toCharArray());
                    return trustStore;
                }
            }
            logger.warn("[auto-update] javax.net.ssl.trustStore={} configured but file not found, trying JDK default", customStorePath);
        }

        Path cacertsPath = Path.of(System.getProperty("java.home"), "lib", "security", "cacerts");
        File cacertsFile = cacertsPath.toFile();
        if (cacertsFile.exists()) {
            logger.info("[auto-update] Loading truststore from {}", cacertsPath);
            KeyStore trustStore = KeyStore.getInstance(storeType);
            try (InputStream is = new FileInputStream(cacertsFile)) {
                trustStore.load(is, storePassword.toCharArray());
                return trustStore;
            }
        }

        logger.warn("[auto-update] cacerts file not found at {}, falling back to TrustManagerFactory default", cacertsPath);
        TrustManagerFactory defaultFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        defaultFactory.init((KeyStore) null);
        KeyStore fallbackStore = KeyStore.getInstance(storeType);
        fallbackStore.load(null, null);
        // Each accepted issuer becomes a trusted entry with the alias default-0, default-1, and so
        // on, giving the same trust as the JVM default.
        for (TrustManager tm : defaultFactory.getTrustManagers()) {
            if (tm instanceof X509TrustManager x509tm) {
                int i = 0;
                for (X509Certificate cert : x509tm.getAcceptedIssuers()) {
                    fallbackStore.setCertificateEntry("default-" + i++, cert);
                }
            }
        }

        return fallbackStore;
    }

    /**
     * Walks the cause chain, because the handshake failure usually arrives wrapped in an
     * IOException inside InvalidInstallationException.
     */
    private static boolean containsSslHandshakeException(Throwable t) {
        while (t != null) {
            if (t instanceof SSLHandshakeException) return true;
            t = t.getCause();
        }
        return false;
    }
}
