package com.me.devicemanagement.onpremise.webclient.admin.certificate;

import com.me.devicemanagement.framework.server.certificate.CertificateUtils;
import com.me.devicemanagement.framework.server.certificate.SSLCertificateUtil;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The web server's certificate as the server settings page shows it: the file the web server settings name
 * (server.crt.loc) and the details of a certificate file (subject, issuer, serial number, validity, days left,
 * SHA-1 fingerprint, whether it is self-signed). The detail keys are chosen here.
 */
public class CertificateUtil {

    private static final Logger LOGGER = Logger.getLogger("SecurityLogger");
    private static CertificateUtil instance;

    public static synchronized CertificateUtil getInstance() {
        if (instance == null) {
            instance = new CertificateUtil();
        }
        return instance;
    }

    /** The web server's certificate file; null when it is not there. */
    public String getServerCertificateWebSettingsFilePath() {
        String path = SSLCertificateUtil.getInstance().getServerCertificateFilePath();
        return path != null && new File(path).isFile() ? path : null;
    }

    /** The certificate's details; null when the file cannot be read as a certificate. */
    public Map<String, Object> getCertificateDetails(String certificatePath) {
        try {
            X509Certificate certificate = CertificateUtils.loadX509CertificateFromFile(new File(certificatePath));
            Map<String, Object> details = new HashMap<>();
            details.put("subject", certificate.getSubjectX500Principal().getName());
            details.put("issuer", certificate.getIssuerX500Principal().getName());
            details.put("serialNumber", certificate.getSerialNumber().toString(16));
            details.put("validFrom", certificate.getNotBefore().getTime());
            details.put("validTo", certificate.getNotAfter().getTime());
            details.put("daysToExpiry", TimeUnit.MILLISECONDS.toDays(certificate.getNotAfter().getTime() - System.currentTimeMillis()));
            details.put("fingerprint", CertificateUtils.getCertificateFingerPrint(certificate));
            details.put("isSelfSigned", CertificateUtils.isCertificateSelfSigned(certificate));
            return details;
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to read the certificate " + certificatePath, ex);
            return null;
        }
    }
}
