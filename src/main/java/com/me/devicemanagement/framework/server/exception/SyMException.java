/*
 * Pairs an int error code with a message and an optional cause. The code-and-message constructors
 * pass through the three-argument one, which hands the message to Exception so getMessage() and
 * getErrorMsg() agree.
 */
package com.me.devicemanagement.framework.server.exception;

/**
 * The framework's checked exception: an error code and a message, with the cause kept.
 */
public class SyMException extends Exception {

    private int errorCode;

    private String errorMsg;

    public SyMException() {
        super();
    }

    public SyMException(int errorCode, String errorMsg) {
        this(errorCode, errorMsg, null);
    }

    public SyMException(int errorCode, Throwable cause) {
        // Borrows the cause's message; a null cause leaves both the message and the cause null.
        this(errorCode, cause == null ? null : cause.getMessage(), cause);
    }

    public SyMException(int errorCode, String errorMsg, Throwable cause) {
        super(errorMsg, cause);
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public int getErrorCode() {
        return this.errorCode;
    }

    public String getErrorMsg() {
        return this.errorMsg;
    }

    @Override
    public String toString() {
        return getClass().getName() + " [" + this.errorCode + "]: " + this.errorMsg;
    }
}
