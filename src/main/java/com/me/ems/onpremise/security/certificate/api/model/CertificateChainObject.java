package com.me.ems.onpremise.security.certificate.api.model;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * A server certificate with the chain that vouches for it: the intermediate certificates, in order, and
 * the root CA certificate (null when the chain does not hold it).
 */
public class CertificateChainObject {

    private final X509Certificate serverCertificate;
    private final List<X509Certificate> intermediateCertificates;
    private final X509Certificate rootCACertificate;

    public CertificateChainObject(X509Certificate serverCertificate, List<X509Certificate> intermediateCertificates, X509Certificate rootCACertificate) {
        this.serverCertificate = serverCertificate;
        this.intermediateCertificates = intermediateCertificates == null ? new ArrayList<>() : intermediateCertificates;
        this.rootCACertificate = rootCACertificate;
    }

    public X509Certificate getServerCertificate() {
        return this.serverCertificate;
    }

    public List<X509Certificate> getIntermediateCertificates() {
        return this.intermediateCertificates;
    }

    public X509Certificate getRootCACertificate() {
        return this.rootCACertificate;
    }
}
