package com.me.ems.onpremise.security.certificate.api.model;

import java.util.Map;

/**
 * The answer to a certificate import or to an action on the queued certificate: the message key of what was done,
 * whether the web server must restart to serve the new certificate, and the details of the certificate now
 * installed.
 */
public class ImportCertificateResponse {

    private String message;
    private boolean restartRequired;
    private Map<String, Object> certificateDetails;

    public ImportCertificateResponse() {
    }

    public ImportCertificateResponse(String message, boolean restartRequired, Map<String, Object> certificateDetails) {
        this.message = message;
        this.restartRequired = restartRequired;
        this.certificateDetails = certificateDetails;
    }

    public String getMessage() {
        return this.message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isRestartRequired() {
        return this.restartRequired;
    }

    public void setRestartRequired(boolean restartRequired) {
        this.restartRequired = restartRequired;
    }

    public Map<String, Object> getCertificateDetails() {
        return this.certificateDetails;
    }

    public void setCertificateDetails(Map<String, Object> certificateDetails) {
        this.certificateDetails = certificateDetails;
    }
}
