package com.me.ems.onpremise.security.certificate.api.core.listeners;

import com.me.ems.onpremise.security.certificate.api.core.events.ImportSSLCertificateChangeEvent;

import org.json.JSONObject;

/**
 * A product's say on the server's SSL certificate: whether a certificate may be imported
 * ({"status": true}, or false with errorCode, errorMsg and errorKey), and what it does once the
 * certificate changed.
 */
public interface ImportSSLCertificateListener {

    void certificateChanged();

    JSONObject canUploadCertificate(ImportSSLCertificateChangeEvent importSSLCertificateChangeEvent);
}
