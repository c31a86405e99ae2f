package com.me.ems.onpremise.security.certificate.api.core.utils;

import java.security.cert.X509Certificate;
import java.util.Base64;

/**
 * Certificates of the server's trusted communication.
 */
public class CertificateUtils {

    /** The certificate's DER encoding in Base64. */
    public static String getBase64EncodedValueFromCert(X509Certificate certificate) throws Exception {
        return Base64.getEncoder().encodeToString(certificate.getEncoded());
    }
}
