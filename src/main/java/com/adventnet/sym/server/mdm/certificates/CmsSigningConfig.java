/*
 * Holds a private key, its certificate and a certificate list for CMS signing, checked once in the
 * constructor so every instance has a non-null key and certificate, a non-empty list, and a key
 * that CertificateUtil confirms matches the certificate.
 */
package com.adventnet.sym.server.mdm.certificates;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

public class CmsSigningConfig {

    private final PrivateKey signerPrivateKey;
    private final X509Certificate signerCertificate;
    private final List<X509Certificate> certificateStore;

    public CmsSigningConfig(PrivateKey privateKey, X509Certificate certificate,
        List<X509Certificate> certificateStore) throws Exception {
        // Validation runs before any field is set, so a failed check throws and no object is
        // created.
        validate(privateKey, certificate, certificateStore);
        this.signerPrivateKey = privateKey;
        this.signerCertificate = certificate;
        this.certificateStore = certificateStore;
    }

    public PrivateKey getSignerPrivateKey() {
        return signerPrivateKey;
    }

    public X509Certificate getSignerCertificate() {
        return signerCertificate;
    }

    public List<X509Certificate> getCertificateStore() {
        return certificateStore;
    }

    private void validate(PrivateKey privateKey, X509Certificate certificate,
        List<X509Certificate> staticCertificateStore) throws Exception {
        if (privateKey == null) {
            throw new Exception("Signer Private Key is not configured!");
        } else if (certificate == null) {
            throw new Exception("Signer Certificate is not configured");
        } else if (staticCertificateStore == null || staticCertificateStore.isEmpty()) {
            throw new Exception("Certificate Store is not configured");
        } else if (!CertificateUtil.getInstance().isValidCertificateAndPrivateKey(certificate, privateKey)) {
            throw new Exception("Certificate and Private key is not matched");
        }
    }

}
