/*
 * Generates a root CA certificate and key into a temporary folder, then loads both back. It checks
 * that they form a pair and that the certificate is self-signed, marked as a CA and carries the
 * requested names.
 */
package com.me.devicemanagement.framework.start.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.devicemanagement.framework.server.certificate.CertificateUtils;

import java.io.File;
import java.nio.file.Path;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A customer's root CA is a self-signed CA certificate under the authority names, with its own key beside it. */
class CertificateGeneratorTest {

    @Test
    void theRootIsASelfSignedCAWithItsKey(@TempDir Path dir) throws Exception {
        File cert = dir.resolve("DMRootCA.crt").toFile();
        File key = dir.resolve("DMRootCA.key").toFile();

        // The first name becomes the CN and the second the O, as the subject check below shows.
        CertificateGenerator.getInstance().generateCARootCertificate(cert.getPath(), key.getPath(), new String[]{"Customer-DS-CA", "Customer-DS"});

        X509Certificate root = CertificateUtils.loadX509CertificateFromFile(cert);
        assertTrue(CertificateUtils.isValidCertificateAndPrivateKey(root, CertificateUtils.loadPrivateKeyFromFile(key)));
        assertTrue(CertificateUtils.isCertificateSelfSigned(root));
        // getBasicConstraints returns -1 for a certificate that is not a CA.
        assertTrue(root.getBasicConstraints() >= 0, "the root signs certificates");
        // getName gives the RFC 2253 form, which lists O before CN.
        assertEquals("O=Customer-DS,CN=Customer-DS-CA", root.getSubjectX500Principal().getName());
    }
}
