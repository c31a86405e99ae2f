package com.me.akm.onpremise.akmexception;

/**
 * Failure of an API key operation, with one of the {@link AKMErrorCodes}.
 */
public class AKMException extends Exception {

    private final String errorCode;

    public AKMException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
