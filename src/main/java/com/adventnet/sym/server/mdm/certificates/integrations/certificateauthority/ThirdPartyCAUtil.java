package com.adventnet.sym.server.mdm.certificates.integrations.certificateauthority;

import com.adventnet.sym.server.mdm.MDMProxy;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Connections to certificate authorities outside the server (SCEP servers): the proxy they go
 * through and TLS contexts that trust a given CA chain.
 */
public class ThirdPartyCAUtil {

    /**
     * The proxy for requests to the URL, from the server's proxy settings (proxyHost, proxyPort,
     * proxyUser, proxyPass); null when no proxy is set.
     */
    public static MDMProxy getMdmProxy(String url) throws Exception {
        Properties serverProxy = ApiFactoryProvider.getServerSettingsAPI().getProxyConfiguration();
        Properties proxy = ApiFactoryProvider.getServerSettingsAPI().getProxyConfiguration(url, serverProxy);
        if (proxy == null || proxy.getProperty("proxyHost") == null || proxy.getProperty("proxyHost").trim().isEmpty()) {
            return null;
        }
        String port = proxy.getProperty("proxyPort");
        return new MDMProxy(proxy.getProperty("proxyHost").trim(), port == null || port.trim().isEmpty() ? 80 : Integer.parseInt(port.trim()),
                proxy.getProperty("proxyUser"), proxy.getProperty("proxyPass"));
    }

    /**
     * A TLS context that trusts the given certificates and, when a client key and chain are given,
     * presents them.
     */
    public static SSLContext createCustomSslContext(X509Certificate[] trustedCertificates, PrivateKey clientKey, X509Certificate[] clientCertificateChain) throws Exception {
        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        trustStore.load(null, null);
        for (int i = 0; i < trustedCertificates.length; i++) {
            trustStore.setCertificateEntry("trusted-" + i, trustedCertificates[i]);
        }
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(trustStore);

        KeyManagerFactory keyManagerFactory = null;
        if (clientKey != null && clientCertificateChain != null) {
            char[] password = new char[0];
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, null);
            keyStore.setKeyEntry("client", clientKey, password, clientCertificateChain);
            keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagerFactory.init(keyStore, password);
        }
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagerFactory == null ? null : keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);
        return sslContext;
    }
}
