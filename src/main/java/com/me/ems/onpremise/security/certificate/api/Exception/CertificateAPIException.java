/*
 * Gives certificate APIs their own subtype of the framework's APIException, so callers can catch
 * certificate failures separately. Every constructor only forwards to a superclass constructor.
 * The overloads accept various mixes of error code, message, cause, message arguments, HTTP status
 * and reference URI.
 */
package com.me.ems.onpremise.security.certificate.api.Exception;

import com.me.ems.framework.common.api.utils.APIException;

import javax.ws.rs.core.Response;

public class CertificateAPIException extends APIException {
	/**
	 * Wraps an existing failure with no error code of its own.
	 */
	public CertificateAPIException(Throwable cause) {
        super(cause);
    }

    public CertificateAPIException(Throwable cause, String errorCode, String errorMsg, String... msgArgs) {
        super(cause, errorCode, errorMsg, msgArgs);
    }

    public CertificateAPIException(String errorCode, String errorMsg, String... msgArgs) {
        super(errorCode, null, msgArgs);
    }

    public CertificateAPIException(String errorCode, String errorMsg, Throwable cause, String... msgArgs) {
        super(errorCode, null, msgArgs);
    }

    /**
     * Used when the caller needs to choose the HTTP status returned along with the error code.
     */
    public CertificateAPIException(Response.Status status, String errorCode, String errorMsg, String... msgArgs) {
        super(status, errorCode, errorMsg, msgArgs);
    }

    public CertificateAPIException(String errorCode) {
        super(errorCode);
    }

    public CertificateAPIException(String errorCode, Throwable cause) {
        super(errorCode);
    }

    public CertificateAPIException(String errorCode, String errorMessage) {
        super(errorCode);
    }

    public CertificateAPIException(String errorCode, String errorMessage, Throwable cause) {
        super(errorCode);
    }

    /**
     * Passes a flag and a URI to the superclass so the error can carry a reference link.
     */
    public CertificateAPIException(String errorCode, boolean isReferenceURIAvailable, String referenceURI) {
        super(errorCode, isReferenceURIAvailable, referenceURI);
    }
}
