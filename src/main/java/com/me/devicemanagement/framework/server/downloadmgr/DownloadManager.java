/*
 * Fetches HTTP(S) URLs into a file or into an in-memory string, connecting directly or through a
 * proxy according to the server's proxy configuration, and reports every outcome as a
 * DownloadStatus instead of throwing. One lazily built instance reads the proxy settings once and
 * sets the static proxyType, which each later fetch consults. The public entry points lead into
 * the outer fetch, which may call the inner fetch a second time. The inner fetch opens the
 * connection, sends headers and an optional form body, and stores the answer. The checksum methods
 * first run a plain download and then hash the written file.
 */
package com.me.devicemanagement.framework.server.downloadmgr;

import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Downloads files and URL answers over HTTP(S) through the server's proxy settings (conf/proxy.conf through
 * ServerSettingsAPI). proxyType tells how the server reaches the internet: 1 directly, 2 through a proxy host,
 * 3 not at all (closed network, SyM parameter "is-closed-netowrk"), 4 through a proxy script, resolved per URL.
 */
public class DownloadManager {

    private static final Logger LOGGER = Logger.getLogger(DownloadManager.class.getName());

    /**
     * Outcome codes that this class sets itself: 0 on success, 10008 when an exception stops the
     * fetch, 10010 on a 304 answer, and 10009 when downloadAndVerify rejects the file.
     */
    private static final int STATUS_SUCCESS = 0;
    private static final int STATUS_NOT_DOWNLOADED = 10008;
    private static final int STATUS_CHECKSUM_MISMATCH = 10009;
    private static final int STATUS_NOT_MODIFIED = 10010;
    /**
     * Stored as the SSL validation status when the connection throws an SSLException; the outer
     * fetch looks for this value when deciding on a second attempt.
     */
    private static final int SSL_HANDSHAKE_FAILED = 525;

    /**
     * Static and public, so a value assigned here or anywhere else applies to every fetch; 3 is
     * what isClosedNetwork reports, and 4 makes each fetch ask ServerSettingsAPI for a per-URL
     * proxy.
     */
    public static int proxyType = 1;

    /**
     * Built on the first getInstance call, so the proxy settings and proxyType are read only then.
     */
    private static DownloadManager instance;

    /**
     * Replaced as a whole, never merged, by setProxyConfiguration; it is never null.
     */
    private Properties proxyDetails = new Properties();
    private final Set<String> enforceHttpsDomains = new HashSet<>();
    private final Set<String> sslValidationDomains = new HashSet<>();

    /**
     * The proxy is stored first, then proxyType is chosen in priority order: the closed-network
     * parameter, an enabled proxy script (any non-blank value other than "0" or "false"), a proxy
     * host, and otherwise a direct connection. For example, proxyScriptEna "1" together with a
     * proxyHost gives 4, not 2.
     */
    private DownloadManager() {
        Properties proxy = ApiFactoryProvider.getServerSettingsAPI().getProxyConfiguration();
        setProxyConfiguration(proxy);
        if ("true".equals(SyMUtil.getSyMParameter("is-closed-netowrk"))) {
            proxyType = 3;
        } else if (isSet(proxy.getProperty("proxyScriptEna")) && !"0".equals(proxy.getProperty("proxyScriptEna"))
                && !"false".equalsIgnoreCase(proxy.getProperty("proxyScriptEna"))) {
            proxyType = 4;
        } else if (isSet(proxy.getProperty("proxyHost"))) {
            proxyType = 2;
        } else {
            proxyType = 1;
        }
    }

    /**
     * Synchronized so that concurrent first calls build only one instance; later changes reach it
     * only through setProxyConfiguration, or through the per-URL lookup under type 4.
     */
    public static synchronized DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    public boolean isClosedNetwork() {
        // True when the constructor found the closed-network parameter, or when proxyType was
        // later set to 3 directly.
        return proxyType == 3;
    }

    /**
     * The proxy the following downloads go through (proxyHost, proxyPort, proxyUser, proxyPass); empty or null
     * for a direct connection.
     */
    public void setProxyConfiguration(Properties proxyDetails) {
        // A null argument becomes an empty Properties, which open treats as a direct connection.
        this.proxyDetails = proxyDetails == null ? new Properties() : proxyDetails;
    }

    /**
     * Downloads from these domains must pass the certificate check: one asked for with DEFAULT_SSL_VALIDATION is
     * not tried again without it.
     */
    public void addDefaultSSLValidationDomainList(String[] domains) {
        addDomains(sslValidationDomains, domains);
    }

    /** Downloads from these domains go over https even when asked for with http://. */
    public void addEnforceHttpsDomainList(String[] domains) {
        addDomains(enforceHttpsDomains, domains);
    }

    public DownloadStatus downloadFile(String url, String destination) {
        // These overloads all end in the five-argument downloadFile; an empty SSL option array
        // means no forced https and no second attempt after a certificate failure.
        return downloadFile(url, destination, null, null, new SSLValidationType[0]);
    }

    public DownloadStatus downloadFile(String url, String destination, Properties formData) {
        return downloadFile(url, destination, formData, null, new SSLValidationType[0]);
    }

    public DownloadStatus downloadFile(String url, String destination, Properties formData, Properties headers) {
        return downloadFile(url, destination, formData, headers, new SSLValidationType[0]);
    }

    public DownloadStatus downloadFile(String url, String destination, SSLValidationType... sslValidationTypes) {
        return downloadFile(url, destination, null, null, sslValidationTypes);
    }

    /**
     * The flag's meaning is not known from its callers; the download is the same as without it.
     */
    public DownloadStatus downloadFile(String url, String destination, Properties formData, boolean flag,
            SSLValidationType... sslValidationTypes) {
        return downloadFile(url, destination, formData, null, sslValidationTypes);
    }

    /**
     * Fetches the URL (POST of the form data when there is any, else GET) with the given request headers into
     * the destination file. A 304 answer to an If-Modified-Since header leaves the file as it is.
     */
    public DownloadStatus downloadFile(String url, String destination, Properties formData, Properties headers,
            SSLValidationType... sslValidationTypes) {
        return fetch(url, new File(destination), formData, headers, sslValidationTypes);
    }

    /** Downloads the file and checks its MD5 checksum; a file that does not match is deleted (10009). */
    public DownloadStatus downloadBinaryFile(String url, String destination, String md5) {
        return downloadAndVerify(url, destination, md5, "MD5");
    }

    /** Downloads the file and checks its SHA-256 checksum; a file that does not match is deleted (10009). */
    public DownloadStatus downloadSHA256BinaryFile(String url, String destination, String sha256) {
        return downloadAndVerify(url, destination, sha256, "SHA-256");
    }

    /** Reads the URL's answer into the status (getUrlDataBuffer); no cookies are kept or sent. */
    public DownloadStatus getURLResponseWithoutCookie(String url, Properties headers,
            SSLValidationType... sslValidationTypes) {
        return fetch(url, null, null, headers, sslValidationTypes);
    }

    /**
     * Hashes the file in 8 KB chunks rather than loading it whole. A download that did not succeed
     * is returned unchanged, with no hashing.
     */
    private DownloadStatus downloadAndVerify(String url, String destination, String checksum, String algorithm) {
        DownloadStatus status = downloadFile(url, destination);
        if (status.getStatus() == STATUS_SUCCESS) {
            File file = new File(destination);
            try {
                MessageDigest digest = MessageDigest.getInstance(algorithm);
                StringBuilder hex = new StringBuilder();
                try (InputStream in = Files.newInputStream(file.toPath())) {
                    byte[] buffer = new byte[8192];
                    for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
                        digest.update(buffer, 0, read);
                    }
                }
                for (byte b : digest.digest()) {
                    // Two lower-case hex digits per byte, so MD5 gives 32 characters and SHA-256
                    // gives 64.
                    hex.append(String.format("%02x", b));
                }
                // The comparison ignores case and surrounding whitespace, so an expected value
                // given in upper case with a trailing newline still matches. A null expected value
                // always counts as a mismatch, and the file is deleted.
                if (checksum == null || !hex.toString().equalsIgnoreCase(checksum.trim())) {
                    Files.deleteIfExists(file.toPath());
                    status.setStatus(STATUS_CHECKSUM_MISMATCH);
                    status.setErrorMessage(algorithm + " checksum mismatch for " + url + ": expected " + checksum
                            + ", got " + hex);
                }
            } catch (Exception ex) {
                // When the hash cannot be computed (unknown algorithm, unreadable file), the
                // status is set to 10009 but the file is left on disk.
                status.setStatus(STATUS_CHECKSUM_MISMATCH);
                status.setErrorMessage(algorithm + " checksum could not be computed: " + ex);
            }
        }
        return status;
    }

    /**
     * A download asked for with DEFAULT_SSL_VALIDATION whose certificate check fails (525) is tried again without
     * it, unless its domain is one that must pass; the status keeps 525 and the check's error, so the caller can
     * tell that it passed only so.
     */
    private DownloadStatus fetch(String url, File destination, Properties formData, Properties headers,
            SSLValidationType... sslValidationTypes) {
        // The first attempt always runs with the normal certificate and hostname checks.
        DownloadStatus status = fetch(url, destination, formData, headers, false, sslValidationTypes);
        // A second attempt needs all three: the handshake failed, the caller passed
        // DEFAULT_SSL_VALIDATION, and the host is not in sslValidationDomains.
        if (status.getSslValidationStatus() == SSL_HANDSHAKE_FAILED && sslValidationTypes != null
                && Arrays.asList(sslValidationTypes).contains(SSLValidationType.DEFAULT_SSL_VALIDATION)
                && !sslValidationDomains.contains(host(url))) {
            LOGGER.log(Level.INFO, "The certificate of {0} is not valid; downloading it without the check", url);
            DownloadStatus unchecked = fetch(url, destination, formData, headers, true, sslValidationTypes);
            // The second attempt's own validation status is overwritten, so 525 and the first
            // attempt's message remain even when the second attempt succeeds.
            unchecked.setSslValidationStatus(SSL_HANDSHAKE_FAILED);
            unchecked.setSslValidationException(status.getSslValidationException());
            return unchecked;
        }
        return status;
    }

    /** The host of the address, lower case, as the fetch parses it; a 525 comes only from an address it has parsed. */
    private static String host(String url) {
        try {
            // Lower-cased the same way as in the inner fetch, so the set lookup in the outer fetch
            // matches. A malformed URL gives null, which the HashSet lookup reports as absent.
            return new URL(url).getHost().toLowerCase(Locale.ENGLISH);
        } catch (MalformedURLException e) {
            return null;
        }
    }

    private DownloadStatus fetch(String url, File destination, Properties formData, Properties headers,
            boolean withoutCertificateCheck, SSLValidationType... sslValidationTypes) {
        DownloadStatus status = new DownloadStatus();
        HttpURLConnection connection = null;
        try {
            URL target = new URL(url);
            // Null varargs are treated as no options.
            Set<SSLValidationType> types = new HashSet<>(Arrays.asList(sslValidationTypes == null
                    ? new SSLValidationType[0] : sslValidationTypes));
            String host = target.getHost().toLowerCase(Locale.ENGLISH);
            if ("http".equalsIgnoreCase(target.getProtocol())
                    && (types.contains(SSLValidationType.ENFORCE_HTTPS) || enforceHttpsDomains.contains(host))) {
                target = new URL("https", target.getHost(), target.getPort(), target.getFile());
            }
            // Under type 4 the proxy is resolved for the possibly upgraded URL, with the stored
            // details passed along.
            Properties proxy = proxyType == 4
                    ? ApiFactoryProvider.getServerSettingsAPI().getProxyConfiguration(target.toString(), proxyDetails)
                    : proxyDetails;
            connection = open(target, proxy);
            if (withoutCertificateCheck && connection instanceof HttpsURLConnection) {
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, new TrustManager[]{new X509TrustManager() {
                    public void checkClientTrusted(X509Certificate[] chain, String authType) {
                    }

                    public void checkServerTrusted(X509Certificate[] chain, String authType) {
                    }

                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }
                }}, null);
                ((HttpsURLConnection) connection).setSSLSocketFactory(context.getSocketFactory());
                ((HttpsURLConnection) connection).setHostnameVerifier((hostName, session) -> true);
            }
            // Applied after open, so a Proxy-Authorization entry here replaces the one that open
            // built.
            if (headers != null) {
                for (String name : headers.stringPropertyNames()) {
                    connection.setRequestProperty(name, headers.getProperty(name));
                }
            }
            // The pairs follow the order that stringPropertyNames returns, which is not fixed.
            // Values are form-encoded: {a="1 2", b="x&y"} gives a=1+2&b=x%26y. Empty or null form
            // data leaves the request a GET.
            if (formData != null && !formData.isEmpty()) {
                StringBuilder body = new StringBuilder();
                for (String name : formData.stringPropertyNames()) {
                    body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(name, "UTF-8")).append('=')
                            .append(URLEncoder.encode(formData.getProperty(name), "UTF-8"));
                }
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            // Sends the request. Last-Modified is stored before any branch, so 304 answers and
            // error answers carry it too.
            int code = connection.getResponseCode();
            status.setLastModifiedTime(connection.getHeaderField("Last-Modified"));
            // Returns before the body is read, so an existing destination file is left untouched.
            if (code == HttpURLConnection.HTTP_NOT_MODIFIED) {
                status.setStatus(STATUS_NOT_MODIFIED);
                return status;
            }
            // Any non-2xx code becomes a new status built with that code. A 403 uses its own
            // message key with no args, and other codes pass the code as the arg.
            if (code < 200 || code >= 300) {
                LOGGER.log(Level.INFO, "The http status code returned from web server for {0} : {1}",
                        new Object[]{target, code});
                String key = code == HttpURLConnection.HTTP_FORBIDDEN
                        ? "dc.server.dloadmanager.The_request_is_forbiddenHttp_Status"
                        : "dc.server.dloadmanager.The_http_status_code_returned";
                Object args = code == HttpURLConnection.HTTP_FORBIDDEN ? null : code;
                DownloadStatus failed = new DownloadStatus(code, I18N.getMsg(key, code), key, args);
                failed.setLastModifiedTime(status.getLastModifiedTime());
                return failed;
            }
            try (InputStream in = connection.getInputStream()) {
                // A null destination is the in-memory mode used by getURLResponseWithoutCookie;
                // the body is decoded as UTF-8 whatever charset the server declares.
                if (destination == null) {
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    in.transferTo(buffer);
                    status.setUrlDataBuffer(buffer.toString(StandardCharsets.UTF_8));
                } else {
                    // Missing parent directories are created; the result of mkdirs is ignored, so
                    // a failure shows up only when the file is opened. An existing file is
                    // truncated and rewritten.
                    File parent = destination.getAbsoluteFile().getParentFile();
                    if (parent != null) {
                        parent.mkdirs();
                    }
                    try (OutputStream out = new FileOutputStream(destination)) {
                        in.transferTo(out);
                    }
                }
            }
            status.setStatus(STATUS_SUCCESS);
        } catch (SSLException ex) {
            status.setSslValidationStatus(SSL_HANDSHAKE_FAILED);
            status.setSslValidationException(ex.getMessage());
            fail(status, url, ex);
        } catch (Exception ex) {
            fail(status, url, ex);
        } finally {
            // Runs on every path, including the early returns for 304 and HTTP errors.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return status;
    }

    /**
     * Marks the status as 10008 and uses the raw exception text both as the message and as the
     * key, with "NO_I18N" set as the key's args.
     */
    private static void fail(DownloadStatus status, String url, Exception ex) {
        LOGGER.log(Level.WARNING, "Download of " + url + " failed", ex);
        status.setStatus(STATUS_NOT_DOWNLOADED);
        status.setErrorMessage(ex.getClass().getSimpleName() + ": " + ex.getMessage());
        status.setErrMsgKey(status.getErrorMessage());
        status.setErrMsgArgs("NO_I18N");
    }

    /**
     * The proxy port defaults to 80; a non-numeric port throws NumberFormatException, which the
     * inner fetch reports as 10008. Credentials are sent as Basic auth: user "u" with password "p"
     * encodes "u:p" as "dTpw", and a missing password leaves "u:".
     */
    private static HttpURLConnection open(URL target, Properties proxy) throws IOException {
        String proxyHost = proxy == null ? null : proxy.getProperty("proxyHost");
        HttpURLConnection connection;
        if (isSet(proxyHost)) {
            int port = Integer.parseInt(proxy.getProperty("proxyPort", "80").trim());
            connection = (HttpURLConnection) target.openConnection(
                    new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost.trim(), port)));
            String user = proxy.getProperty("proxyUser");
            if (isSet(user)) {
                String credentials = user + ":" + proxy.getProperty("proxyPass", "");
                connection.setRequestProperty("Proxy-Authorization",
                        "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
            }
        } else {
            // Proxy.NO_PROXY makes the connection ignore any JVM-wide proxy settings.
            connection = (HttpURLConnection) target.openConnection(Proxy.NO_PROXY);
        }
        // Response caching is turned off for each connection.
        connection.setUseCaches(false);
        return connection;
    }

    private static boolean isSet(String value) {
        // Whitespace-only values count as unset.
        return value != null && !value.trim().isEmpty();
    }

    private static void addDomains(Set<String> list, String[] domains) {
        // A null array, blank entries and duplicates add nothing.
        if (domains != null) {
            for (String domain : domains) {
                if (isSet(domain)) {
                    list.add(domain.trim().toLowerCase(Locale.ENGLISH));
                }
            }
        }
    }
}
