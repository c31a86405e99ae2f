package com.me.dc.common.api.response;

import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.common.api.utils.I18N;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Builds the answers of the DC REST API. An error answers the JSON body
 * {"errorCode": code, "errorMsg": message}, the message read from the I18N key with its arguments;
 * a failure with a reference URI adds {"referenceURI": uri}; a success with a code answers
 * {"successCode": code, "message": message}.
 */
public class DCAPIResponse {

    /** The HTTP statuses the DC API answers that Response.Status does not name. */
    public enum Status implements Response.StatusType {
        MULTI_STATUS(207, "Multi-Status");

        private final int code;
        private final String reason;

        Status(int code, String reason) {
            this.code = code;
            this.reason = reason;
        }

        @Override
        public int getStatusCode() {
            return code;
        }

        @Override
        public Response.Status.Family getFamily() {
            return Response.Status.Family.familyOf(code);
        }

        @Override
        public String getReasonPhrase() {
            return reason;
        }
    }

    private static final Logger LOGGER = Logger.getLogger(DCAPIResponse.class.getName());

    private DCAPIResponse() {
    }

    /** The error body alone, for callers that write the answer themselves. */
    public static Map<String, Object> dcErrorResponse(Long errorCode, String message, String... args) {
        return errorBody(errorCode, I18N.getMsg(message, (Object[]) args));
    }

    public static Response dcErrorResponse(Response.Status status, Long errorCode, String message, String... args) {
        return Response.status(status).entity(dcErrorResponse(errorCode, message, args)).type(MediaType.APPLICATION_JSON).build();
    }

    /** As above; the failure that led to the answer is logged. */
    public static Response dcErrorResponse(Response.Status status, Throwable cause, Long errorCode, String message, String... args) {
        if (cause != null) {
            LOGGER.log(Level.WARNING, "DC API error " + errorCode, cause);
        }
        return dcErrorResponse(status, errorCode, message, args);
    }

    /** The answer for a DCAPIException: its status, code and message, already read. */
    public static Response dcErrorResponse(DCAPIException ex) {
        Map<String, Object> body = errorBody(ex.getErrorCode(), ex.getErrorMsg());
        if (ex.getReferenceURI() != null) {
            body.put("referenceURI", ex.getReferenceURI());
        }
        return Response.status(ex.getHttpStatus()).entity(body).type(MediaType.APPLICATION_JSON).build();
    }

    public static Response missingParamErrorResponse(String paramName) {
        return dcErrorResponse(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INSUFFICIENT_DATA, "dc.rest.api_param_missing", paramName);
    }

    public static Response missingHeaderErrorResponse(String headerName) {
        return dcErrorResponse(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INSUFFICIENT_DATA, "dc.rest.api_header_missing", headerName);
    }

    public static Response dcSuccessResponse(Long successCode, String message, String... args) {
        Map<String, Object> body = new HashMap<>();
        body.put("successCode", successCode);
        body.put("message", I18N.getMsg(message, (Object[]) args));
        return Response.ok(body, MediaType.APPLICATION_JSON).build();
    }

    private static Map<String, Object> errorBody(Long errorCode, String errorMsg) {
        Map<String, Object> body = new HashMap<>();
        body.put("errorCode", errorCode);
        body.put("errorMsg", errorMsg);
        return body;
    }
}
