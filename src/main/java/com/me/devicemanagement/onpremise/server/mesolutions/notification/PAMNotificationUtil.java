/*
 * Opens HTTPS connections to the PAM application server by appending a path to the base URL that
 * SDPNotificationUtil provides. Client TLS uses a socket factory built from the PAM keystore under
 * the server's conf/sslcerts directory. If that factory cannot be built, product-specific classes
 * registered under "DM_PAM_CLASS" rebuild the keystore file and the connection is opened again.
 * The caller gets back a configured connection, which may already be connected when a status probe
 * ran.
 */
package com.me.devicemanagement.onpremise.server.mesolutions.notification;

import com.me.devicemanagement.framework.server.util.ProductClassLoader;
import com.me.devicemanagement.onpremise.server.admin.DMSDPIntegration;
import com.me.devicemanagement.onpremise.server.sdp.SDPSSLSocketFactoryUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

public class PAMNotificationUtil {

    private static Logger logger = Logger
            .getLogger("SDPIntegrationLog");

    /**
     * Read once at class load; if the property is unset, string concatenation makes the keystore
     * paths start with "null".
     */
    public static final String DC_SERVER_HOME = System.getProperty("server.home");

    public static final String PAM_KEYSTORE_DIR = DC_SERVER_HOME+ File.separator + "conf" + File.separator + "sslcerts";
    public static final String PAM_KEYSTORE_PATH = PAMNotificationUtil.PAM_KEYSTORE_DIR + File.separator+ "privilegedaccessmanagement.keystore";
    public static final char[] PAM_KEYSTORE_PASSPHRASE = "pampassphrase".toCharArray();
    public static final String PAM_Certificate_ALIAS = "pamCertificate";

    /**
     * Each call returns a new instance; the class holds no instance state.
     */
    public static PAMNotificationUtil getInstance() {
        return new PAMNotificationUtil();
    }

    /*
     * Opens an HTTPS connection to the PAM server using the PAM keystore.
     * Returns null when the path or server URL is missing or the URL is not HTTPS.
     */
    public URLConnection createPAMURLConnection(String postPath, String contentType, boolean doInput, boolean doOutput, boolean isItForDataPost) throws IOException {
        URLConnection uc = null;
        HttpsURLConnection urlc = null;

        String applicationServerUrl = null;
        try {

            applicationServerUrl = SDPNotificationUtil.getApplicationServerURL("PrivilegedAccessManagement");
            if (postPath == null || applicationServerUrl == null) {
                return null;
            }
            // Joined with no separator added, so postPath must bring its own leading slash if the
            // base URL lacks a trailing one.
            postPath = applicationServerUrl + postPath;

            URL url = new URL(postPath);
            String protocol = "";
            protocol = url.getProtocol();

            if (!protocol.equalsIgnoreCase("https")) {
                return null;
            } else {
                // Proxy.NO_PROXY makes the connection go direct and ignore any system proxy
                // settings.
                uc = url.openConnection(Proxy.NO_PROXY);
                urlc = (HttpsURLConnection) uc;
                String keystorePath = PAM_KEYSTORE_PATH;
                char[] keystorePassphrase = PAMNotificationUtil.PAM_KEYSTORE_PASSPHRASE;
                SSLSocketFactory pamSSLSocketFactory = SDPSSLSocketFactoryUtil.getInstance().getSSLSocketFactory(keystorePath, keystorePassphrase);

                if (pamSSLSocketFactory != null) {
                    ((HttpsURLConnection) uc).setSSLSocketFactory(pamSSLSocketFactory);
                } else {
                    try {
                        // Fallback when no socket factory could be built: each configured class
                        // rebuilds the keystore, then a fresh connection is opened and the factory
                        // retried; with several classes, the connection from the last one is used.
                        // Errors are logged and swallowed, so the connection may keep the default
                        // socket factory.
                        String[] classNames = ProductClassLoader.getMultiImplProductClass("DM_PAM_CLASS");
                        if (classNames != null) {
                            for (String className : classNames) {
                                DMSDPIntegration dmpamIntegration = (DMSDPIntegration) (Class.forName(className).newInstance());
                                dmpamIntegration.handleKeyStoreFile();
                                pamSSLSocketFactory = SDPSSLSocketFactoryUtil.getInstance().getSSLSocketFactory(keystorePath, keystorePassphrase);
                                uc = url.openConnection(Proxy.NO_PROXY);
                                urlc = (HttpsURLConnection) uc;
                                if (pamSSLSocketFactory != null) {
                                    ((HttpsURLConnection) uc).setSSLSocketFactory(pamSSLSocketFactory);
                                }
                            }
                        }
                    } catch (final Exception e) {
                        logger.log(Level.SEVERE, "Exception while creating connection with PAM :", e);
                    }
                }

                // urlc always refers to the most recently opened connection, so this makes uc
                // point at the same object that received the socket factory.
                uc = urlc;

                ((HttpsURLConnection) uc).setHostnameVerifier(new HostnameVerifier() {
                    public boolean verify(String hostname, SSLSession session) {
                        // Defers to the JVM's default hostname verifier.
                        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                    }
                });
            }
            if (contentType != null) {
                uc.setRequestProperty("Content-Type", contentType);
            }
            uc.setDoOutput(doOutput);
            uc.setDoInput(doInput);
            uc.setConnectTimeout(30000);
            uc.setReadTimeout(30000);
            uc.addRequestProperty("User-Agent", "UEM");
            // For non-post calls, getResponseCode sends the request, so the returned connection is
            // already connected and its request properties can no longer be changed; a 404 becomes
            // FileNotFoundException.
            if ((!isItForDataPost) && ((HttpsURLConnection) uc).getResponseCode() == HttpsURLConnection.HTTP_NOT_FOUND) {
                throw new FileNotFoundException();
            }

            return uc;
        } catch (Exception e) {
            // Every failure, including the FileNotFoundException above, reaches the caller wrapped
            // in a RuntimeException rather than as the declared IOException.
            throw new RuntimeException(e);
        }
    }

}
