package com.me.dc.common.api.utils;

import com.me.dc.common.api.response.DCAPIErrorCodes;

import javax.ws.rs.core.Response;

/**
 * A failure of a DC REST call, carried up to the resource and answered by DCRestExceptionMapper as
 * an error body (see DCAPIResponse). It holds the HTTP status, the error code and the message: the
 * message is an I18N key, filled with the arguments, or plain text, which the lookup answers as it
 * is. Without a status the call answers 500 Internal Server Error. A failure the user can mend
 * elsewhere may carry the reference URI of the page where it is mended.
 */
public class DCAPIException extends Exception {

    private final Response.Status httpStatus;
    private final Long errorCode;
    private final String errorMsg;
    private String referenceURI;

    public DCAPIException(Response.Status httpStatus, Long errorCode, String message, String... args) {
        this((Throwable) null, httpStatus, errorCode, message, args);
    }

    public DCAPIException(Response.Status httpStatus, String referenceURI, Long errorCode, String message, String... args) {
        this((Throwable) null, httpStatus, errorCode, message, args);
        this.referenceURI = referenceURI;
    }

    public DCAPIException(Long errorCode, String message, String... args) {
        this((Throwable) null, (Response.Status) null, errorCode, message, args);
    }

    public DCAPIException(Throwable cause, Long errorCode, String message, String... args) {
        this(cause, (Response.Status) null, errorCode, message, args);
    }

    /**
     * Wraps a failure. A DCAPIException keeps its status, code, message and reference URI; anything else is an
     * internal error that carries the failure's own message.
     */
    public DCAPIException(Throwable cause) {
        this(cause, cause instanceof DCAPIException ? ((DCAPIException) cause).httpStatus : null,
                cause instanceof DCAPIException ? ((DCAPIException) cause).errorCode : DCAPIErrorCodes.INTERNAL_ERROR,
                cause instanceof DCAPIException ? ((DCAPIException) cause).errorMsg : cause == null ? null : cause.getMessage());
        if (cause instanceof DCAPIException) {
            this.referenceURI = ((DCAPIException) cause).referenceURI;
        }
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

    /** The failure of a request for data that is not there: 204 No Content. */
    public static DCAPIException noDataAvailable() {
        return new DCAPIException(Response.Status.NO_CONTENT, DCAPIErrorCodes.NO_CONTENT, "dc.rest.api_no_data_available");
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

    public String getReferenceURI() {
        return referenceURI;
    }
}
