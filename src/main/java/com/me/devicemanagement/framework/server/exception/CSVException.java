package com.me.devicemanagement.framework.server.exception;

/**
 * A CSV file that cannot be read as records: a malformed line, or a record read before any line.
 */
public class CSVException extends Exception {

    public CSVException(String message) {
        super(message);
    }
}
