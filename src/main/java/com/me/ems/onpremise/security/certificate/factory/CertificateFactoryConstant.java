/*
 * Holds the fully qualified class names of the standalone, probe-server and summary-server
 * CertificateService implementations.
 */
package com.me.ems.onpremise.security.certificate.factory;

/**
 * These are plain strings, so the compiler never checks that the named classes exist or move with
 * a rename.
 */
public interface CertificateFactoryConstant {
    String STANDALONE_CERTIFICATE_SERVICE   = "com.me.ems.onpremise.security.certificate.api.v1.service.CertificateServiceImpl";
    String PS_CERTIFICATE_SERVICE   =   "com.me.ems.onpremise.security.certificate.summeryserver.probe.api.v1.service.PSCertificateServiceImpl";
    String SS_CERTIFICATE_SERVICE   =   "com.me.ems.onpremise.security.certificate.summeryserver.summary.api.v1.service.SSCertificateServiceImpl";
}
