package com.me.devicemanagement.framework.server.deletionfw;

/**
 * A deletion could not be queued.
 */
public class DeletionQueueFailedException extends Exception {

    public DeletionQueueFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
