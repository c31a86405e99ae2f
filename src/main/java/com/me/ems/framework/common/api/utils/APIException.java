package com.me.ems.framework.common.api.utils;

import com.adventnet.i18n.I18N;

import java.util.LinkedHashMap;
import java.util.Map;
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
    /** Several messages (key to its arguments, null for none), when the failure has more than one cause. */
    private final Map<String, Object> messages;
    private final boolean referenceURIAvailable;
    private final String referenceURI;

    public APIException(Response.Status httpStatus, String errorCode, String errorMsg, String... msgArgs) {
        this(null, httpStatus, errorCode, errorMsg, msgArgs, false, null);
    }

    /**
     * A failure with several messages, each a message key with its arguments (an array, or null for
     * none), in the order given.
     */
    public APIException(Response.Status httpStatus, String errorCode, Map<String, ?> messages) {
        this(null, httpStatus, errorCode, messages.isEmpty() ? null : messages.keySet().iterator().next(), null, false, null,
                new LinkedHashMap<>(messages));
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
        this(cause, httpStatus, errorCode, errorMsg, msgArgs, referenceURIAvailable, referenceURI, null);
    }

    private APIException(Throwable cause, Response.Status httpStatus, String errorCode, String errorMsg, String[] msgArgs,
            boolean referenceURIAvailable, String referenceURI, Map<String, Object> messages) {
        super(errorCode == null && errorMsg == null ? (cause == null ? null : cause.toString())
                : errorCode == null ? errorMsg : (errorMsg == null ? errorCode : errorCode + ": " + errorMsg), cause);
        this.httpStatus = httpStatus == null ? Response.Status.INTERNAL_SERVER_ERROR : httpStatus;
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
        this.msgArgs = msgArgs == null ? new String[0] : msgArgs.clone();
        this.referenceURIAvailable = referenceURIAvailable;
        this.referenceURI = referenceURI;
        this.messages = messages;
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
     * arguments; several messages are joined in their order) and, when there is one, the reference URI.
     */
    public JSONObject toJSONObject() {
        JSONObject body = new JSONObject();
        if (this.errorCode != null) {
            body.put("errorCode", this.errorCode);
        }
        if (this.messages != null && !this.messages.isEmpty()) {
            StringBuilder message = new StringBuilder();
            for (Map.Entry<String, Object> entry : this.messages.entrySet()) {
                Object args = entry.getValue();
                Object[] msgArgs = args == null ? new Object[0] : args instanceof Object[] ? (Object[]) args : new Object[] { args };
                message.append(message.length() == 0 ? "" : " ").append(resolve(entry.getKey(), msgArgs));
            }
            body.put("errorMsg", message.toString());
        } else if (this.errorMsg != null) {
            body.put("errorMsg", resolve(this.errorMsg, this.msgArgs));
        }
        if (this.referenceURIAvailable) {
            body.put("referenceURI", this.referenceURI);
        }
        return body;
    }

    private static String resolve(String message, Object[] args) {
        try {
            return I18N.getMsg(message, args);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot resolve the error message " + message, ex);
            return message;
        }
    }
}
