package com.me.galderel.server.util;

/**
 * The server's SSL certificate as the product's settings read it; its files and checks are those
 * of the framework's SSLCertificateUtil (conf/websettings.conf).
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
