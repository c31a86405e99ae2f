package com.me.devicemanagement.framework.server.certificate.verifier;

import java.security.cert.CertPathBuilder;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Checks that a certificate chains up to one of the given certificates: the self-signed ones are
 * the trust anchors, the others the intermediates the path may pass through. Revocation is not
 * checked (the server holds no revocation lists).
 */
public class CertificateVerifier {

    /**
     * The certification path from the certificate to a trusted one; throws when the certificate is
     * self-signed or no valid path is found.
     */
    public static PKIXCertPathBuilderResult verifyCertificate(X509Certificate certificate, Set<Certificate> additionalCerts) throws Exception {
        if (isSelfSigned(certificate)) {
            throw new CertificateVerificationException("The certificate is self-signed: " + certificate.getSubjectX500Principal());
        }
        Set<TrustAnchor> trustAnchors = new HashSet<>();
        List<Certificate> intermediates = new ArrayList<>();
        for (Certificate cert : additionalCerts) {
            if (cert instanceof X509Certificate && isSelfSigned((X509Certificate) cert)) {
                trustAnchors.add(new TrustAnchor((X509Certificate) cert, null));
            } else {
                intermediates.add(cert);
            }
        }
        if (trustAnchors.isEmpty()) {
            throw new CertificateVerificationException("No trusted root certificate among the given ones");
        }
        X509CertSelector selector = new X509CertSelector();
        selector.setCertificate(certificate);
        PKIXBuilderParameters params = new PKIXBuilderParameters(trustAnchors, selector);
        params.setRevocationEnabled(false);
        intermediates.add(certificate);
        params.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(intermediates)));
        try {
            return (PKIXCertPathBuilderResult) CertPathBuilder.getInstance("PKIX").build(params);
        } catch (Exception e) {
            throw new CertificateVerificationException("No valid certification path for " + certificate.getSubjectX500Principal(), e);
        }
    }

    /** Whether the certificate is signed with its own key. */
    public static boolean isSelfSigned(X509Certificate certificate) {
        try {
            certificate.verify(certificate.getPublicKey());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The certificate does not chain up to a trusted one. */
    public static class CertificateVerificationException extends Exception {
        public CertificateVerificationException(String message) {
            super(message);
        }

        public CertificateVerificationException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
