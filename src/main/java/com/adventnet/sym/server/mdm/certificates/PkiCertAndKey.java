/*
 * Holds a certificate and its private key as one fixed pair, the form in which the PKCS#12 reader
 * returns them.
 */
package com.adventnet.sym.server.mdm.certificates;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * A certificate together with its private key.
 */
public class PkiCertAndKey {
    private final X509Certificate certificate;
    private final PrivateKey privateKey;

    /**
     * Neither value is checked for null or for matching the other.
     */
    public PkiCertAndKey(X509Certificate certificate, PrivateKey privateKey) {
        this.certificate = certificate;
        this.privateKey = privateKey;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }
}
