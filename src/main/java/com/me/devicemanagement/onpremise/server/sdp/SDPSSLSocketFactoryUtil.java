package com.me.devicemanagement.onpremise.server.sdp;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * The TLS connections to an integrated help desk or privileged access server: they trust the certificates
 * of the keystore the integration wrote for that server.
 */
public class SDPSSLSocketFactoryUtil {

    private static final Logger LOGGER = Logger.getLogger("SDPIntegrationLog");

    private static SDPSSLSocketFactoryUtil instance = null;

    public static synchronized SDPSSLSocketFactoryUtil getInstance() {
        if (instance == null) {
            instance = new SDPSSLSocketFactoryUtil();
        }
        return instance;
    }

    /**
     * A socket factory that trusts the certificates of the keystore file (its type the JVM's default); null
     * while the file is missing or cannot be read with the passphrase.
     */
    public SSLSocketFactory getSSLSocketFactory(String keystorePath, char[] keystorePassphrase) {
        File keystoreFile = new File(keystorePath);
        if (!keystoreFile.isFile()) {
            LOGGER.log(Level.INFO, "No keystore at {0}", keystorePath);
            return null;
        }
        try (InputStream in = new FileInputStream(keystoreFile)) {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(in, keystorePassphrase);
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
            return sslContext.getSocketFactory();
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to use the keystore " + keystorePath, ex);
            return null;
        }
    }
}
