package com.me.devicemanagement.framework.server.deletionfw;

/**
 * The rows and the data that depends on them cannot be deleted as asked.
 */
public class DependentDeletionFailedException extends Exception {

    public DependentDeletionFailedException(String message) {
        super(message);
    }
}
