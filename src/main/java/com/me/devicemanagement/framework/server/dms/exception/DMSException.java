package com.me.devicemanagement.framework.server.dms.exception;

/**
 * A download from the content server could not be done; the error code tells why (for example
 * that no location is set for the file, or that the server refused it).
 */
public class DMSException extends Exception {

    private final String errorCode;

    public DMSException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public DMSException(String errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
