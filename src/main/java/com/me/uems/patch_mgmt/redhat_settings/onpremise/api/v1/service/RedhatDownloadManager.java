/*
 * Downloads files and checks whether a URL can be reached over HTTPS, using a caller-supplied SSL
 * socket factory and the server's proxy settings. instantiate builds the manager and loads the
 * proxy properties. downloadFile and isDomainReachable both open their connection through
 * getConnection, which resolves a proxy (a fixed host and port, or a PAC script), installs
 * HTTPClient authorization handlers with the proxy credentials, and applies fixed timeouts and
 * headers. downloadFile streams the response body to disk and turns every outcome, failures
 * included, into a DownloadStatus rather than throwing. Socket failures during connection setup
 * are retried with growing pauses.
 */
package com.me.uems.patch_mgmt.redhat_settings.onpremise.api.v1.service;

import HTTPClient.AuthorizationHandler;
import HTTPClient.AuthorizationInfo;
import HTTPClient.DefaultAuthHandler;
import HTTPClient.NTLMAuthorizationHandler;
import HTTPClient.ProtocolNotSuppException;

import com.adventnet.i18n.I18N;
import com.adventnet.sym.server.SyMLogger;
import com.github.markusbernhardt.proxy.selector.pac.PacProxySelector;
import com.github.markusbernhardt.proxy.selector.pac.UrlPacScriptSource;
import com.me.devicemanagement.framework.compliance.fips.EMSFIPSUtils;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.downloadmgr.DCAuthorizationPrompter;
import com.me.devicemanagement.framework.server.downloadmgr.DownloadStatus;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.uems.patch_mgmt.redhat_settings.onpremise.api.v1.model.CDNReachabilityStatus;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class RedhatDownloadManager {

    private static final Logger REDHAT_LOGGER = Logger.getLogger("RedhatPatchManagementLogger");
    private static final String SOURCE_CLASS = RedhatDownloadManager.class.getName();
    /**
     * Number of retries after the first attempt when a socket failure occurs, so a download makes
     * at most four connection attempts in all.
     */
    private static final int CON_TIMEOUT_MAX_RETRY = 3;

    /**
     * Passed to every connection that getConnection opens, so its key and trust material decide
     * which servers and client certificates are accepted.
     */
    private SSLSocketFactory sslSocketFactory;
    /**
     * getConnection reads these properties on every request. While they are null, connections are
     * opened without a proxy.
     */
    private Properties proxyDetails;

    /**
     * Instantiates a RedhatDownloadManager object.
     *
     * @param sslSocketFactory the SSL socket factory used for secure connections
     * @return a RedhatDownloadManager instance
     */

    public static RedhatDownloadManager instantiate(SSLSocketFactory sslSocketFactory) {
        String sourceMethod = "instantiate";
        RedhatDownloadManager redhatDownloadManager = new RedhatDownloadManager(sslSocketFactory);

        try {
            // A failure here is only logged. The manager is still returned with proxyDetails left
            // null, so requests go direct unless setProxyConfiguration is called later.
            redhatDownloadManager.initiateProxy();
        } catch (Exception e) {
            SyMLogger.error(REDHAT_LOGGER, SOURCE_CLASS, sourceMethod, "Error occurred while creating instance of RedhatDownloadManager class", e);
        }

        return redhatDownloadManager;
    }

    private RedhatDownloadManager() {

    }

    private RedhatDownloadManager(SSLSocketFactory sslSocketFactory) {
        this.sslSocketFactory = sslSocketFactory;
    }

    /**
     * Sets the proxy configuration for the download manager.
     *
     * @param proxyProp Properties object containing proxy settings
     */

    public void setProxyConfiguration(Properties proxyProp) {
        // Replaces whatever instantiate loaded. Only connections opened after this call are
        // affected, because getConnection reads the field each time.
        proxyDetails = proxyProp;
    }

    private void initiateProxy() throws Exception {
        proxyDetails = ApiFactoryProvider.getServerSettingsAPI().getProxyConfiguration();
    }

    /**
     * Downloads a file from the specified URL to the given destination location.
     *
     * @param sourceFile         URL of the source file to be downloaded
     * @param destinationFilePath full path where the file will be saved
     * @param headers             custom headers to be added in the request
     * @return DownloadStatus object indicating the result of the download
     */

    public DownloadStatus downloadFile(String sourceFile, String destinationFilePath, Properties headers) {
        // The public entry point always starts with the full retry budget of
        // CON_TIMEOUT_MAX_RETRY.
        return downloadFile(sourceFile, destinationFilePath, headers, CON_TIMEOUT_MAX_RETRY);
    }

    private DownloadStatus downloadFile(String sourceFile, String destinationFilePath, Properties headers, int retry) {
        String sourceMethod = "downloadFile";
        DownloadStatus status;
        HttpsURLConnection connection = null;

        try {
            String userAgent = null;
            // When CustomerInfoUtil.isSAS() is true, no User-Agent is taken from the patch util
            // API, and any agent comes only from the caller's headers.
            if (!CustomerInfoUtil.isSAS() && ApiFactoryProvider.getEPMPatchUtilAPI().getUserAgent()
                    != null) {
                userAgent = ApiFactoryProvider.getEPMPatchUtilAPI().getUserAgent();
            }
            if (headers == null) {
                headers = new Properties();
            }

            // Properties rejects null values, so only set the agent when one is known
            if (userAgent != null && !headers.containsKey("User-Agent")) {
                // This entry is written into the caller's own Properties object. A User-Agent that
                // the caller already set is kept. Retries reuse the same object, so the entry is
                // only added once.
                headers.put("User-Agent", userAgent);
            }

            // A socket failure inside getConnection, connect() or getResponseCode() reaches the
            // retry branch further down.
            connection = getConnection(sourceFile, proxyDetails, headers, sslSocketFactory);
            connection.connect();

            int responseCode = connection.getResponseCode();

            // 304 (Not Modified): the file is unchanged, so the download is skipped
            if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                SyMLogger.info(REDHAT_LOGGER, SOURCE_CLASS, sourceMethod, "The requested file : {0} was not modified, so skipping the download.", trimURLForLog(destinationFilePath));
                // The destination file is left untouched, and no Last-Modified value is recorded.
                return new DownloadStatus(10010, null);
            } // Any status outside 200-299 is treated as a failure; 403 (Forbidden) gets its own message
            else if (responseCode < HttpURLConnection.HTTP_OK || responseCode >= HttpURLConnection.HTTP_MULT_CHOICE) {
                if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                    String errMessage = I18N.getMsg("dc.server.dloadmanager.The_request_is_forbiddenHttp_Status");
                    String errMessageKey = "dc.server.dloadmanager.The_request_is_forbiddenHttp_Status";
                    return new DownloadStatus(HttpURLConnection.HTTP_FORBIDDEN, errMessage, errMessageKey, null);
                }
                SyMLogger.info(REDHAT_LOGGER, SOURCE_CLASS, sourceMethod, "The http status code returned from web server : {0}", responseCode);
                String errMessage = I18N.getMsg("dc.server.dloadmanager.The_http_status_code_returned", new Object[]{responseCode});
                String errMessageKey = "dc.server.dloadmanager.The_http_status_code_returned";
                // The response code is passed as the last argument here, while the 403 branch
                // above passes null.
                return new DownloadStatus(responseCode, errMessage, errMessageKey, responseCode);
            }

            SyMLogger.info(REDHAT_LOGGER, SOURCE_CLASS, sourceMethod, "Reading the data stream from the URL :: {0}", trimURLForLog(sourceFile));
            File destinationFile = new File(destinationFilePath);
            // destinationFilePath must have a parent directory; otherwise getParentFile() returns
            // null and the generic catch returns 10008. The result of mkdirs is not checked. If it
            // fails, FileOutputStream throws FileNotFoundException, which is handled below.
            if (!destinationFile.getParentFile().exists()) {
                destinationFile.getParentFile().mkdirs();
            }

            // Exceptions raised while opening the input stream or while copying are caught by this
            // inner try, including socket timeouts during the read. Those cases return 10008 at
            // once and are never retried.
            try (InputStream in = new BufferedInputStream(connection.getInputStream());
                    FileOutputStream out = new FileOutputStream(destinationFile)) {
                byte[] buffer = new byte[1024];
                int bytesRead;
                while ((bytesRead = in.read(buffer)) != -1) {
                    out.write(buffer, 0, bytesRead);
                }
                status = new DownloadStatus(0, null);
                // Status 0 marks success. The Last-Modified header is stored on the status, or
                // null when the server does not send one.
                status.setLastModifiedTime(connection.getHeaderField("Last-Modified"));
            }
            catch (FileNotFoundException e) {
                SyMLogger.error(REDHAT_LOGGER, SOURCE_CLASS, sourceMethod, "Error occurred while writing to the file : " + trimURLForLog(destinationFilePath), e);
                return new DownloadStatus(10008, e.getMessage(), e.getMessage(), "NO_I18N");
            }
            catch (IOException e) {
                SyMLogger.error(REDHAT_LOGGER, SOURCE_CLASS, sourceMethod, "Error occurred while reading & writing : " + trimURLForLog(destinationFilePath), e);
                return new DownloadStatus(10008, e.getMessage(), e.getMessage(), "NO_I18N");
            }}
        catch (SocketException | SocketTimeoutException e) {
            // Socket failures are retried with a growing delay until the retry count runs out
            SyMLogger.error(REDHAT_LOGGER, SOURCE_CLASS, sourceMethod, "Socket error occurred while reading & writing : "
                    + trimURLForLog(sourceFile) + ", retry count : " + retry, e);

            if (retry != 0) {
                try {
                    // The pause grows as retries run out. For example, retry 3 waits
                    // (3-3+1)*3*1000 = 3000 ms, retry 2 waits 6000 ms and retry 1 waits 9000 ms,
                    // and retry 0 returns the failure.
                    Thread.sleep((3 - retry + 1) * 3 * 1000L);
                }
                catch (InterruptedException ex) {
                    SyMLogger.warning(REDHAT_LOGGER, SOURCE_CLASS, sourceMethod, "RedhatDownloadManger.downloadFile() :: Exception occurred during Thread sleep", ex);
                    // Restores the interrupt flag so the calling thread can still see it, and
                    // gives up without further retries.
                    Thread.currentThread().interrupt();
                    return new DownloadStatus(10008, e.getMessage(), e.getMessage(), "NO_I18N");
                }
                // The new attempt opens its own connection. This attempt's connection is
                // disconnected in the finally block, but only after the retry returns.
                return downloadFile(sourceFile, destinationFilePath, headers, retry - 1);
            }
            else {
                return new DownloadStatus(10008, e.getMessage(), e.getMessage(), "NO_I18N");

            }
        }
        catch (ProtocolNotSuppException | EOFException | UnknownHostException | ProtocolException e) {
            // These network and protocol errors fail at once without a retry.
            SyMLogger.error(REDHAT_LOGGER, SOURCE_CLASS, sourceMethod, "Error occurred while reading & writing : " + trimURLForLog(sourceFile), e);
            return new DownloadStatus(10008, e.getMessage(), e.getMessage(), "NO_I18N");
        }
        catch (Exception e) {
            // Also catches unchecked errors, such as a ClassCastException from a header value that
            // is not a String, or from a URL that is not https.
            SyMLogger.error(REDHAT_LOGGER, SOURCE_CLASS, sourceMethod, "Runtime Exception has been occurred while downloading : " + trimURLForLog(destinationFilePath), e);
            return new DownloadStatus(10008, e.getMessage(), e.getMessage(), "NO_I18N");
        }
        finally {
            // Runs on every return path, including the early 304 and error-status returns.
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Reached only after a complete copy, which is the only path that assigns status.
        return status;
    }

    /**
     * Checks whether the Redhat CDN domain is reachable.
     *
     * @param url URL of the RedHat CDN to be checked
     * @return CDNReachabilityStatus object indicating the reachability status
     */

    public CDNReachabilityStatus isDomainReachable(String url) {
        String sourceMethod = "isDomainReachable";
        HttpsURLConnection connection = null;
        try {
            // Passing null headers means only the default Cache-Control and Accept headers are
            // sent.
            connection = getConnection(url, proxyDetails, null, sslSocketFactory);
            connection.connect();

            int responseCode = connection.getResponseCode();
            // Only an exact 200 counts as reachable here, while downloadFile accepts any status
            // from 200 to 299. No custom headers are sent, so no User-Agent is added.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                return new CDNReachabilityStatus(true, "Success");
            } else {
                SyMLogger.warning(REDHAT_LOGGER, SOURCE_CLASS, sourceMethod, "Failed to establish connection with status code :: {0}", responseCode);
                return new CDNReachabilityStatus(false, "request failed with the status code: " + responseCode);
            }
        } catch (SocketException | SocketTimeoutException e) {
            SyMLogger.error(REDHAT_LOGGER, SOURCE_CLASS, sourceMethod, "Socket Exception occurred in RedhatDownloadManager.isDomainReachable()", e);
            // The exception message becomes the reason text and may be null.
            return new CDNReachabilityStatus(false, e.getMessage());
        }
        catch (Exception e) {
            SyMLogger.error(REDHAT_LOGGER, SOURCE_CLASS, sourceMethod, "Exception occurred in RedhatDownloadManager.isDomainReachable()", e);
            return new CDNReachabilityStatus(false, e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

    }

    /**
     * Builds but does not connect an HTTPS connection to url, routed through the configured proxy
     * if one is set. Also throws URISyntaxException when a PAC script is used and url cannot be
     * parsed as a URI.
     */
    private HttpsURLConnection getConnection(String url, Properties proxyConf, Properties headers, SSLSocketFactory sslSocketFactory)
            throws IOException, URISyntaxException {
        String proxyHost = null;
        String proxyPort = null;
        String userName = null;
        String password = null;
        String proxyScript = null;

        if (proxyConf != null) {
            // Script mode applies only when the proxyScriptEna value prints as "1". In that mode
            // the proxyHost and proxyPort entries are ignored.
            if (proxyConf.containsKey("proxyScriptEna") && proxyConf.get("proxyScriptEna").toString().equals("1")) {
                proxyScript = (String) proxyConf.get("proxyScript");
            } else {
                proxyHost = (String) proxyConf.get("proxyHost");
                proxyPort = (String) proxyConf.get("proxyPort");
            }
            // Credentials are read in both modes and may be null. They reach the authorization
            // prompters below.
            userName = (String) proxyConf.get("proxyUser");
            password = (String) proxyConf.get("proxyPass");

            if (proxyScript != null) {
                PacProxySelector pacProxySelector = new PacProxySelector(new UrlPacScriptSource(proxyScript));
                List<Proxy> proxyList = pacProxySelector.select(new URI(url));
                if (proxyList != null && !proxyList.isEmpty()) {
                    // Each proxy that has an address overwrites host and port, so the last such
                    // entry in the PAC result wins. A DIRECT entry has a null address and is
                    // skipped. If no entry has an address, the connection goes direct.
                    for (Proxy proxy : proxyList) {
                        SocketAddress address = proxy.address();
                        if (address != null) {
                            proxyHost = ((InetSocketAddress) address).getHostName();
                            proxyPort = Integer.toString(((InetSocketAddress) address).getPort());
                        }
                    }
                }
            }
        }

        // These are static setters on the HTTPClient classes, so the handler and prompter are set
        // at class level on every call, not per connection. FIPS mode installs the default
        // handler. Otherwise the NTLM handler is installed, and a prompter is set on both handler
        // classes.
        if (EMSFIPSUtils.isFIPSModeEnabled()) {
            AuthorizationHandler defAuth = new DefaultAuthHandler();
            AuthorizationInfo.setAuthHandler(defAuth);
            DefaultAuthHandler.setAuthorizationPrompter(new DCAuthorizationPrompter(userName, password));
        } else {
            AuthorizationHandler ntlm = new NTLMAuthorizationHandler();
            NTLMAuthorizationHandler.setAuthorizationPrompter(new DCAuthorizationPrompter(userName, password));
            AuthorizationInfo.setAuthHandler(ntlm);
            DefaultAuthHandler.setAuthorizationPrompter(new DCAuthorizationPrompter(userName, password));
        }

        HttpsURLConnection connection;
        // A proxy is used only when both host and port are known. A port value that is not numeric
        // throws NumberFormatException from parseInt.
        if (proxyHost != null && proxyPort != null) {
            java.net.Proxy proxy = new java.net.Proxy(java.net.Proxy.Type.HTTP, new InetSocketAddress(proxyHost, Integer.parseInt(proxyPort)));
            // The cast requires an https URL. A plain http URL yields a connection that is not an
            // HttpsURLConnection.
            connection = (HttpsURLConnection) new URL(url).openConnection(proxy);
        } else {
            connection = (HttpsURLConnection) new URL(url).openConnection();
        }

        // 180000 ms is 3 minutes, applied both to establishing the connection and to each blocking
        // read.
        connection.setConnectTimeout(180000);
        connection.setReadTimeout(180000);
        connection.setSSLSocketFactory(sslSocketFactory);
        connection.setRequestProperty("Cache-Control", "no-cache");
        connection.setRequestProperty("Accept", "*/*");

        if (headers == null) {
            return connection;
        }
        // Caller headers are applied after the defaults, so a caller value for Cache-Control or
        // Accept replaces them. Every key and value must be a String, or the cast throws.
        headers.forEach((key, value) -> connection.setRequestProperty((String) key, (String) value));
        return connection;
    }

    private String trimURLForLog(String url) {
        if (url != null && url.contains("?")) {
            url = url.substring(0, url.indexOf("?"));
        }
        return url;
    }

}
