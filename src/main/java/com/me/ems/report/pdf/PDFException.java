package com.me.ems.report.pdf;

/**
 * Failure while building or rendering a PDF report.
 */
public class PDFException extends RuntimeException {

    public PDFException(String message) {
        super(message);
    }

    public PDFException(String message, Throwable cause) {
        super(message, cause);
    }
}
