package com.me.devicemanagement.onpremise.server.certificate;

/**
 * The on-premise server's SSL certificate; its files and checks are those of the framework's
 * SSLCertificateUtil (conf/websettings.conf).
 */
public class SSLCertificateUtil extends com.me.devicemanagement.framework.server.certificate.SSLCertificateUtil {

    private static SSLCertificateUtil instance;

    public static synchronized SSLCertificateUtil getInstance() {
        if (instance == null) {
            instance = new SSLCertificateUtil();
        }
        return instance;
    }
}
