/*
 * Report exception raised when a chart export fails, carrying the underlying cause.
 */
package com.me.galderel.server.reports.phantomjs;

import com.me.ems.report.ReportException;

public class PhantomException extends ReportException {

    public PhantomException(String message, Throwable throwable) {
        super(message, throwable);
    }

}
