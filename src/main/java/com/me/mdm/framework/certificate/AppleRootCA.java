package com.me.mdm.framework.certificate;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Apple's published CA certificates that complete the APNs signing chain (APNSCMSPayloadSigning):
 * the Apple Application Integration 2 intermediate and the Apple root CA. They are public
 * third-party certificates the tree does not carry; each is read (PEM or DER) from server home
 * conf/MDM/certs/AppleApplicationIntegration2.cer and conf/MDM/certs/AppleRootCANew.cer, and a
 * missing file fails the signing that needs it.
 */
public class AppleRootCA {

    public static X509Certificate getAppleApplicationIntegration2() throws Exception {
        return readCertificate("AppleApplicationIntegration2.cer");
    }

    public static X509Certificate getAppleRootCANew() throws Exception {
        return readCertificate("AppleRootCANew.cer");
    }

    private static X509Certificate readCertificate(String fileName) throws Exception {
        File file = new File(System.getProperty("server.home", "."), "conf" + File.separator + "MDM" + File.separator + "certs" + File.separator + fileName);
        try (InputStream in = new FileInputStream(file)) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }
}
