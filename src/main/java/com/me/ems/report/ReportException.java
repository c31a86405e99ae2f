package com.me.ems.report;

/**
 * Failure while generating, storing or scheduling a report.
 */
public class ReportException extends Exception {

    public ReportException(String message) {
        super(message);
    }

    public ReportException(String message, Throwable cause) {
        super(message, cause);
    }
}
