/*
 * Immutable value object that carries the inputs for issuing a certificate: the public key,
 * subject name, subject alternative names, key usage and extended key usage.
 */
package com.adventnet.sym.server.mdm.certificates.templates;

import java.security.PublicKey;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;

/**
 * It represents Certificate Signing request.
 */
public class CertificateSigningRequest
{
    private final PublicKey publicKey;
    private final GeneralNames generalNames;
    private final KeyUsage keyUsage;
    private final X500Name subjectName;
    private final ExtendedKeyUsage extendedKeyUsage;

    /**
     * Each argument is kept exactly as passed, with no null checks, so a getter can return null.
     */
    public CertificateSigningRequest(PublicKey publicKey, GeneralNames generalNames, KeyUsage keyUsage,
        X500Name subjectName, ExtendedKeyUsage extendedKeyUsage)
    {
        this.publicKey = publicKey;
        this.generalNames = generalNames;
        this.keyUsage = keyUsage;
        this.subjectName = subjectName;
        this.extendedKeyUsage = extendedKeyUsage;
    }

    public PublicKey getPublicKey()
    {
        return publicKey;
    }

    /**
     * Returns the subject alternative names held in generalNames.
     */
    public GeneralNames getSANNames()
    {
        return generalNames;
    }

    public KeyUsage getKeyUsage()
    {
        return keyUsage;
    }

    public X500Name getSubjectName()
    {
        return subjectName;
    }

    public ExtendedKeyUsage getExtendedKeyUsage()
    {
        return extendedKeyUsage;
    }

}
