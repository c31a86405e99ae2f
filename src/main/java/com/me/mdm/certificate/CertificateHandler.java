package com.me.mdm.certificate;

import com.me.devicemanagement.framework.server.certificate.SSLCertificateUtil;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The server's SSL certificate as the MDM side sees it.
 */
public class CertificateHandler {

    private static final Logger LOGGER = Logger.getLogger("MDMLogger");

    private static CertificateHandler handler = null;

    public static synchronized CertificateHandler getInstance() {
        if (handler == null) {
            handler = new CertificateHandler();
        }
        return handler;
    }

    /**
     * Whether the server certificate is issued by the CA whose certificate the server keeps (a SAN certificate of
     * the server's own CA, or one of an enterprise CA), so that the CA certificate is the one to trust; false for a
     * self-signed certificate, when either file is missing or unreadable.
     */
    public boolean isSANOrEnterpriseCACertificate() {
        String serverPath = SSLCertificateUtil.getInstance().getServerCertificateFilePath();
        String caPath = SSLCertificateUtil.getInstance().getServerCACertificateFilePath();
        if (serverPath == null || caPath == null || !new File(serverPath).isFile() || !new File(caPath).isFile()) {
            return false;
        }
        try {
            X509Certificate server = SSLCertificateUtil.getCertificate(serverPath);
            X509Certificate ca = SSLCertificateUtil.getCertificate(caPath);
            return !server.getIssuerX500Principal().equals(server.getSubjectX500Principal())
                    && server.getIssuerX500Principal().equals(ca.getSubjectX500Principal());
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Cannot read the server certificate or its CA certificate", e);
            return false;
        }
    }
}
