package com.me.mdm.http;

import com.me.mdm.api.error.APIHTTPException;

/**
 * An MDM API failure given as an HTTP status and a message (which may be null), answered like
 * any APIHTTPException. A status outside the HTTP range answers 500.
 */
public class HttpException extends APIHTTPException {

    public HttpException(int httpStatus, String message) {
        super(httpStatus >= 100 && httpStatus <= 599 ? httpStatus : 500, message);
    }
}
