/*
 * Installs or refreshes a program jar under a configured folder and returns what is needed to
 * launch it. installIfNeeded checks the target path and may extend the process-wide HTTPS trust
 * with a proxy certificate named in a YAML file. It then compares the local file's MD5 with a
 * remote ".md5" resource and downloads the jar when they differ. A remote MD5 fetch that fails on
 * a TLS handshake logs the server's certificate chain and retries once with the OS certificate
 * store. Both trust changes replace HttpsURLConnection's default socket factory, so they affect
 * every later HTTPS connection in the JVM. Finally the jar manifest supplies the main class and
 * version, which are packaged with VM args and program args into an InstalledProgram.
 */
package com.sg.mivodex;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HexFormat;
import java.util.Objects;
import java.util.Properties;
import java.util.jar.JarFile;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ProgramInstallerImpl implements ProgramInstaller {

	private static final Logger logger = LoggerFactory.getLogger(ProgramInstallerImpl.class);

	@Override
	public InstalledProgram installIfNeeded(Configuration configuration, Environment environment) {
		logger.info("[auto-update] Install or update application if needed");

		var installFolder = configuration.installFolder(environment.userHome());
		logger.info("[auto-update] Install folder: {}", installFolder);

		var jarFile = configuration.jarPath(installFolder);

		createDirsIfNeeded(jarFile);

		checkExistingJar(jarFile);

		// Runs before remoteMd5 so that a configured proxy CA is already in the default socket
		// factory when the MD5 is fetched.
		loadProxyCertIfConfigured(environment.userHome());

		// This is an empty string when no jar exists yet, so it differs from any non-empty remote
		// hash and a first run downloads the jar.
		var localMd5 = computeMd5(jarFile);
		var md5URL = configuration.url.toString() + ".md5";

		var skipAutoUpdate = configuration.skipAutoUpdate;

		if (!skipAutoUpdate) {
			// Stays false when the remote hash cannot be fetched, so an existing jar is kept and
			// used as it is.
			var mustInstall = false;
			try {
				var remoteMd5 = remoteMd5(md5URL);
				logger.info("[auto-update] Comparing md5: local={}, remote={}", localMd5, remoteMd5);
				mustInstall = !localMd5.equalsIgnoreCase(remoteMd5);
			} catch (InvalidInstallationException e) {
				// Without a local jar there is nothing to fall back on, so the fetch failure is
				// fatal; otherwise it is only logged.
				if (!jarFile.exists()) {
					throw e;
				}
				logger.warn("[auto-update] Cannot get latest remote md5", e);
			}

			if (mustInstall) {
				logger.info("[auto-update] Downloading... {}", configuration.url);
				// The download goes to a sibling temp file, so a failed copy leaves the installed
				// jar untouched; for example, app.jar is downloaded to app.jar.tmp and only then
				// moved over app.jar.
				var tmpPath = jarFile.toPath().resolveSibling(jarFile.getName() + ".tmp");
				try (var in = openWithTimeouts(configuration.url)) {
					Files.copy(in, tmpPath, StandardCopyOption.REPLACE_EXISTING);
					// A body cut short can end without an error: a truncated jar fails here and the installed one stays
					new JarFile(tmpPath.toFile()).close();
					// The hash is taken from the downloaded file, so the MD5 passed to the program
					// describes the jar that is actually installed rather than the remote text.
					localMd5 = computeMd5(tmpPath.toFile());
					Files.move(tmpPath, jarFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
					logger.info("[auto-update] Downloaded. {} bytes", jarFile.length());
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			} else {
				logger.info("[auto-update] Already up-to-date");
			}
		}

		// This is also reached when updates are skipped; a missing jar then fails to open here and
		// surfaces as InvalidInstallationException.
		try (var jar = new JarFile(jarFile)) {
			String mainClass;
			String version;
			var manifest = jar.getJarEntry("META-INF/MANIFEST.MF");
			try (var manifestContent = jar.getInputStream(manifest);) {
				var manifestMf = new Properties();
				// The manifest is read as a Properties file, which handles single-line "Key:
				// value" entries because Properties accepts ':' as a separator.
				manifestMf.load(new InputStreamReader(manifestContent));
				mainClass = manifestMf.getProperty("Main-Class");
				version = manifestMf.getProperty("Implementation-Version");
			}
			Objects.requireNonNull(mainClass, "Main-Class missing from jar:META-INF/MANIFEST.MF");
			Objects.requireNonNull(version, "Implementation-Version from jar:META-INF/MANIFEST.MF");

			// Passes the update URL, the installed jar's MD5 and the skip flag as system
			// properties so the launched program can see them. For example, vmargs "-Xmx1g "
			// becomes "-Xmx1g -Dsg.mivodex.update.url=... -Dsg.mivodex.update.current.md5=...
			// -Dsg.mivodex.update.skip=false".
			var vmArgsString = configuration.vmargs.trim()
					+ " -Dsg.mivodex.update.url=" + md5URL
					+ " -Dsg.mivodex.update.current.md5=" + localMd5
					+ " -Dsg.mivodex.update.skip=" + skipAutoUpdate;
			String[] vmArgs = vmArgsString.trim().split(" ");
			// Blank args give an empty array, because "".split(" ") would return one empty string.
			String[] args = "".equals(configuration.args.trim()) ? new String[0] : configuration.args.trim().split(" ");

			return new InstalledProgram(jarFile, mainClass, vmArgs, args, environment);
		} catch (IOException e) {
			throw new InvalidInstallationException("Cannot read jar content: " + jarFile.getAbsolutePath(), e);
		} finally {
			// Logged in every case, including when reading the jar throws.
			logger.info("[auto-update] Program installed at path: {}", jarFile);
		}
	}

	/**
	 * Rejects a directory sitting at the jar path, or, when the jar is absent, a regular file
	 * where its parent directory should be.
	 */
	private static void checkExistingJar(File jarFile) {
		if (jarFile.exists()) {
			if (jarFile.isDirectory()) {
				throw new InvalidInstallationException(jarFile.getAbsolutePath() + " must be a file");
			}
		} else if (jarFile.getParentFile().isFile()) {
			throw new InvalidInstallationException(jarFile.getParentFile().getAbsolutePath() + " must be dir");
		}
	}

	/**
	 * Only failures whose cause chain holds an SSLHandshakeException take the diagnostic and retry
	 * path. The retry runs only if an OS store was applied, and if the retry also fails, the
	 * original exception is rethrown.
	 */
	private String remoteMd5(String md5Url) {
		try {
			return fetchMd5(md5Url);
		} catch (InvalidInstallationException e) {
			if (!containsSslHandshakeException(e)) {
				throw e;
			}
			logSslDiagnostics(md5Url);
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
	 * Returns the first line of the .md5 resource with no trimming, so any trailing text on that
	 * line makes it differ from the local hash.
	 */
	private String fetchMd5(String md5Url) {
		try (var in = openWithTimeouts(new URL(md5Url));
			 var reader = new BufferedReader(new InputStreamReader(in))) {
			return reader.readLine();
		} catch (IOException e) {
			throw new InvalidInstallationException("Cannot read remote MD5 value from: " + md5Url, e);
		}
	}

	/**
	 * Uses a 10-second connect timeout and a 60-second read timeout, so a stalled server fails the
	 * request instead of blocking the install.
	 */
	private static InputStream openWithTimeouts(URL url) throws IOException {
		var conn = url.openConnection();
		conn.setConnectTimeout(10_000);
		conn.setReadTimeout(60_000);
		return conn.getInputStream();
	}

	/**
	 * Streams the file through MD5 in 8 KiB chunks and returns lowercase hex; the caller compares
	 * it with equalsIgnoreCase, so an uppercase remote hash still matches.
	 */
	private String computeMd5(File jarFile) {
		if (!jarFile.exists()) {
			return "";
		}
		try (var in = jarFile.toURI().toURL().openStream()) {
			var md5 = MessageDigest.getInstance("MD5");
			var buffer = new byte[8192];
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
	 * The result of mkdirs is only logged; if it fails, the error surfaces later when the path is
	 * checked, read or written.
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
	 * Opens a separate connection that accepts any certificate and hostname only to read and log
	 * the chain the server presents. No content is read from it, and every error is logged rather
	 * than thrown.
	 */
	private void logSslDiagnostics(String url) {
		logger.warn("[auto-update] SSL handshake failed — fetching server certificate for diagnostics...");
		try {
			// Use a trust-all context so we can retrieve and inspect the server certificate
			var trustAllCtx = SSLContext.getInstance("TLS");
			trustAllCtx.init(null, new javax.net.ssl.TrustManager[]{
					new javax.net.ssl.X509TrustManager() {
						public java.security.cert.X509Certificate[] getAcceptedIssuers() { return new java.security.cert.X509Certificate[0]; }
						public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType) { }
						public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType) { }
					}
			}, new java.security.SecureRandom());
			var conn = (javax.net.ssl.HttpsURLConnection) new URL(url).openConnection();
			conn.setSSLSocketFactory(trustAllCtx.getSocketFactory());
			conn.setHostnameVerifier((hostname, session) -> true);
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			conn.connect();
			var certs = conn.getServerCertificates();
			// Certificates are logged in the order the server sends them, with index 0 being the
			// server's own certificate.
			for (int i = 0; i < certs.length; i++) {
				if (certs[i] instanceof java.security.cert.X509Certificate x509) {
					logger.warn("[auto-update]   Certificate[{}]: subject=\"{}\" issuer=\"{}\"",
							i, x509.getSubjectX500Principal(), x509.getIssuerX500Principal());
				}
			}
			// Hint if this looks like a corporate SSL-inspection certificate
			if (certs.length > 0 && certs[0] instanceof java.security.cert.X509Certificate leaf) {
				// Uses a substring match on the issuer name against a short list of public CA
				// names; any other issuer is reported as a likely SSL-inspection certificate.
				var issuer = leaf.getIssuerX500Principal().getName();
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
	 * Picks the OS trust store from os.name: Windows-ROOT on Windows, KeychainStore on macOS, and
	 * none elsewhere. This store replaces the trust used by later HTTPS connections rather than
	 * adding to it, and that includes any proxy CA loaded earlier.
	 */
	private boolean applyOsTrustStore() {
		var osName = System.getProperty("os.name", "").toLowerCase();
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
			var osStore = KeyStore.getInstance(storeType);
			// These store types read their contents from the OS, so no stream or password is
			// passed.
			osStore.load(null, null);

			var tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(osStore);

			var ctx = javax.net.ssl.SSLContext.getInstance("TLS");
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
	 * Returns quietly when the YAML file or its proxy cert-file entry is absent; only a cert-file
	 * that is configured but missing on disk is logged.
	 */
	private void loadProxyCertIfConfigured(File userHome) {
		var yamlFile = new File(userHome, ".dg-cache/ddm-bg-upload/application.yaml");
		if (!yamlFile.exists()) {
			return;
		}

		var certFilePath = readCertFileFromYaml(yamlFile);
		if (certFilePath == null) {
			return;
		}

		var certFile = new File(certFilePath);
		if (!certFile.exists()) {
			logger.warn("[auto-update] proxy.cert-file configured but file not found: {}", certFilePath);
			return;
		}

		loadCustomCertificate(certFile);
	}

	/**
	 * Minimal YAML reader that looks for:
	 *
	 * <pre>
	 * proxy:
	 *   cert-file: /path/to/proxy-cert.cer
	 * </pre>
	 * <p>
	 * No third-party YAML library required.
	 */
	static String readCertFileFromYaml(File yamlFile) {
		// Tracks whether the most recent root-level key was exactly "proxy:", so cert-file is only
		// taken from that section and the first match wins. For example, the lines "proxy:" and "
		// cert-file: '/tmp/p.cer'" yield /tmp/p.cer.
		boolean inProxySection = false;
		try (var reader = new BufferedReader(new InputStreamReader(new FileInputStream(yamlFile)))) {
			String line;
			while ((line = reader.readLine()) != null) {
				var trimmed = line.trim();
				if (trimmed.isEmpty() || trimmed.startsWith("#")) {
					continue;
				}
				// Root-level key detection (no leading whitespace)
				if (!line.startsWith(" ") && !line.startsWith("\t")) {
					inProxySection = trimmed.equals("proxy:");
					continue;
				}
				if (inProxySection && trimmed.startsWith("cert-file:")) {
					var value = trimmed.substring("cert-file:".length()).trim();
					// Strip optional surrounding quotes
					if (value.length() >= 2
							&& ((value.startsWith("\"") && value.endsWith("\""))
								|| (value.startsWith("'") && value.endsWith("'")))) {
						value = value.substring(1, value.length() - 1);
					}
					// An empty value is treated as not configured.
					return value.isEmpty() ? null : value;
				}
			}
		} catch (IOException e) {
			logger.warn("[auto-update] Could not read application.yaml for proxy.cert-file: {}", e.getMessage());
		}
		return null;
	}

	/**
	 * Copies each issuer accepted by the JVM default trust manager into a fresh in-memory store
	 * under the aliases default-0, default-1 and so on, then adds the proxy certificate. The
	 * combined store is installed as the default HTTPS socket factory, so the default CAs keep
	 * working. Any failure is logged and leaves the previous default in place.
	 */
	private void loadCustomCertificate(File certFile) {
		try {
			// Load the JVM default trust store
			var defaultTmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			defaultTmf.init((KeyStore) null);

			// Parse the custom .cer certificate
			X509Certificate customCert;
			try (var in = new FileInputStream(certFile)) {
				customCert = (X509Certificate) CertificateFactory.getInstance("X509").generateCertificate(in);
			}

			// Build a combined key store: JVM defaults + custom certificate
			var combinedStore = KeyStore.getInstance(KeyStore.getDefaultType());
			combinedStore.load(null, null);
			for (var tm : defaultTmf.getTrustManagers()) {
				if (tm instanceof X509TrustManager x509Tm) {
					int i = 0;
					for (var cert : x509Tm.getAcceptedIssuers()) {
						combinedStore.setCertificateEntry("default-" + i++, cert);
					}
				}
			}
			combinedStore.setCertificateEntry("custom-proxy-ca", customCert);

			var combinedTmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			combinedTmf.init(combinedStore);

			var ctx = javax.net.ssl.SSLContext.getInstance("TLS");
			ctx.init(null, combinedTmf.getTrustManagers(), null);
			HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());

			logger.info("[auto-update] Loaded custom proxy CA certificate from: {}", certFile);
		} catch (Exception e) {
			logger.warn("[auto-update] Failed to load custom certificate from {}: {}", certFile, e.getMessage());
		}
	}

	/**
	 * Walks the whole cause chain, because the handshake exception arrives wrapped inside
	 * InvalidInstallationException.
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
