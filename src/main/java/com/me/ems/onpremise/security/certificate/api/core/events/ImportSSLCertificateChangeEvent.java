package com.me.ems.onpremise.security.certificate.api.core.events;

import com.me.ems.onpremise.security.certificate.api.model.CertificateChainObject;

/**
 * An SSL certificate about to be imported as the server's certificate: its chain.
 */
public class ImportSSLCertificateChangeEvent {

    public CertificateChainObject certificateChainObject;

    public ImportSSLCertificateChangeEvent(CertificateChainObject certificateChainObject) {
        this.certificateChainObject = certificateChainObject;
    }
}
