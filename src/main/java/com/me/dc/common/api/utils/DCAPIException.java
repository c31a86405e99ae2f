package com.me.dc.common.api.utils;

import com.me.dc.common.api.response.DCAPIErrorCodes;

import javax.ws.rs.core.Response;

/**
 * A failure of a DC REST call, carried up to the resource and answered by DCRestExceptionMapper as
 * an error body (see DCAPIResponse). It holds the HTTP status, the error code and the message: the
 * message is an I18N key, filled with the arguments, or plain text, which the lookup answers as it
 * is. Without a status the call answers 500 Internal Server Error.
 */
public class DCAPIException extends Exception {

    private final Response.Status httpStatus;
    private final Long errorCode;
    private final String errorMsg;

    public DCAPIException(Response.Status httpStatus, Long errorCode, String message, String... args) {
        this(null, httpStatus, errorCode, message, args);
    }

    public DCAPIException(Long errorCode, String message, String... args) {
        this(null, null, errorCode, message, args);
    }

    public DCAPIException(Throwable cause, Long errorCode, String message, String... args) {
        this(cause, null, errorCode, message, args);
    }

    /**
     * Wraps a failure. A DCAPIException keeps its status, code and message; anything else is an
     * internal error that carries the failure's own message.
     */
    public DCAPIException(Throwable cause) {
        this(cause, cause instanceof DCAPIException ? ((DCAPIException) cause).httpStatus : null,
                cause instanceof DCAPIException ? ((DCAPIException) cause).errorCode : DCAPIErrorCodes.INTERNAL_ERROR,
                cause instanceof DCAPIException ? ((DCAPIException) cause).errorMsg : cause == null ? null : cause.getMessage());
    }

    private DCAPIException(Throwable cause, Response.Status httpStatus, Long errorCode, String message, String... args) {
        this(cause, httpStatus, errorCode, I18N.getMsg(message, (Object[]) args));
    }

    private DCAPIException(Throwable cause, Response.Status httpStatus, Long errorCode, String errorMsg) {
        super(errorMsg, cause);
        this.httpStatus = httpStatus != null ? httpStatus : Response.Status.INTERNAL_SERVER_ERROR;
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public Response.Status getHttpStatus() {
        return httpStatus;
    }

    public Long getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
