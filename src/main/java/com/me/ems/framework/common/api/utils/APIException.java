package com.me.ems.framework.common.api.utils;

import com.adventnet.i18n.I18N;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

import org.json.JSONObject;

/**
 * Failure of a REST job, carried to the client as an error response (see
 * {@link com.me.ems.framework.common.api.response.APIResponse#errorResponse(APIException)}): the HTTP
 * status, the error code, and the message, which is a message key resolved with its arguments or a plain
 * text. Without a status the failure answers 500, as any other exception of a JAX-RS resource.
 */
public class APIException extends Exception {

    private static final Logger LOGGER = Logger.getLogger(APIException.class.getName());

    private final Response.Status httpStatus;
    private final String errorCode;
    private final String errorMsg;
    private final String[] msgArgs;
    private final boolean referenceURIAvailable;
    private final String referenceURI;

    public APIException(Response.Status httpStatus, String errorCode, String errorMsg, String... msgArgs) {
        this(null, httpStatus, errorCode, errorMsg, msgArgs, false, null);
    }

    public APIException(String errorCode, String errorMsg, String... msgArgs) {
        this(null, null, errorCode, errorMsg, msgArgs, false, null);
    }

    public APIException(String errorCode) {
        this(null, null, errorCode, null, null, false, null);
    }

    public APIException(String errorCode, boolean isReferenceURIAvailable, String referenceURI) {
        this(null, null, errorCode, null, null, isReferenceURIAvailable, referenceURI);
    }

    /** A failure of the cause; the client is told only that the request failed. */
    public APIException(Throwable cause) {
        this(cause, null, null, null, null, false, null);
    }

    public APIException(Throwable cause, String errorCode, String errorMsg, String... msgArgs) {
        this(cause, null, errorCode, errorMsg, msgArgs, false, null);
    }

    private APIException(Throwable cause, Response.Status httpStatus, String errorCode, String errorMsg, String[] msgArgs,
            boolean referenceURIAvailable, String referenceURI) {
        super(errorCode == null && errorMsg == null ? (cause == null ? null : cause.toString())
                : errorCode == null ? errorMsg : (errorMsg == null ? errorCode : errorCode + ": " + errorMsg), cause);
        this.httpStatus = httpStatus == null ? Response.Status.INTERNAL_SERVER_ERROR : httpStatus;
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
        this.msgArgs = msgArgs == null ? new String[0] : msgArgs.clone();
        this.referenceURIAvailable = referenceURIAvailable;
        this.referenceURI = referenceURI;
    }

    public Response.Status getHttpStatus() {
        return this.httpStatus;
    }

    public String getErrorCode() {
        return this.errorCode;
    }

    public String getErrorMsg() {
        return this.errorMsg;
    }




    /**
     * The error body sent to the client: the error code, the message (a message key resolved with its
     * arguments) and, when there is one, the reference URI.
     */
    public JSONObject toJSONObject() {
        JSONObject body = new JSONObject();
        if (this.errorCode != null) {
            body.put("errorCode", this.errorCode);
        }
        String message = this.errorMsg;
        if (message != null) {
            try {
                message = I18N.getMsg(message, (Object[]) this.msgArgs);
            } catch (Exception ex) {
                LOGGER.log(Level.WARNING, "Cannot resolve the error message " + message, ex);
            }
            body.put("errorMsg", message);
        }
        if (this.referenceURIAvailable) {
            body.put("referenceURI", this.referenceURI);
        }
        return body;
    }
}
