package com.me.ems.onpremise.security.certificate.api.core.listeners;

/**
 * A product's say on whether the server may generate its own certificate again.
 */
public interface ServerCertificateValidator {

    boolean canRegenerateServerCertificate();
}
