package com.me.ems.onpremise.security.certificate.api.core.utils;

/**
 * The server's SSL certificate as the on-premise security code names it: the same class as the
 * framework's SSLCertificateUtil (its getInstance answers the one shared instance).
 */
public class SSLCertificateUtil extends com.me.devicemanagement.framework.server.certificate.SSLCertificateUtil {
}
