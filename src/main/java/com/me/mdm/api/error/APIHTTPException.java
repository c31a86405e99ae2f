package com.me.mdm.api.error;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONObject;

/**
 * Failure of an MDM API request, answered to the client as an HTTP error. The error code names an entry of
 * api_errors.properties beside this class: its HTTP status and its message, a MessageFormat pattern filled
 * with the arguments. An unknown code answers 500. Thrown from a JAX-RS resource, it answers with
 * {@link #getResponse()}; the request handlers write {@link #toJSONObject()}.
 */
public class APIHTTPException extends WebApplicationException {

    private static final Logger LOGGER = Logger.getLogger("MDMApiLogger");

    private static final Properties ERRORS = loadErrors();

    private final int httpStatus;
    private final String errorCode;
    private final String errorMessage;

    public APIHTTPException(String errorCode) {
        this(0, errorCode, null, (Object[]) null);
    }

    public APIHTTPException(String errorCode, Throwable cause) {
        this(0, errorCode, cause, (Object[]) null);
    }

    public APIHTTPException(String errorCode, Object... args) {
        this(0, errorCode, null, args);
    }

    public APIHTTPException(int httpStatus, String errorCode, Object... args) {
        this(httpStatus, errorCode, null, args);
    }

    private APIHTTPException(int httpStatus, String errorCode, Throwable cause, Object[] args) {
        this(resolveStatus(httpStatus, errorCode), errorCode, resolveMessage(errorCode, args), cause);
    }

    private APIHTTPException(int status, String errorCode, String errorMessage, Throwable cause) {
        super(errorMessage, cause, Response.status(status).entity(errorBody(status, errorCode, errorMessage).toString())
                .type(MediaType.APPLICATION_JSON).build());
        this.httpStatus = status;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getHttpStatus() {
        return this.httpStatus;
    }

    public String getErrorCode() {
        return this.errorCode;
    }

    public String getErrorMessage() {
        return this.errorMessage;
    }

    /**
     * The error as the API answers it: status, error_code and error_description.
     */
    public JSONObject toJSONObject() {
        return errorBody(this.httpStatus, this.errorCode, this.errorMessage);
    }

    private static JSONObject errorBody(int status, String errorCode, String errorMessage) {
        JSONObject body = new JSONObject();
        body.put("status", status);
        body.put("error_code", errorCode);
        body.put("error_description", errorMessage);
        return body;
    }

    private static int resolveStatus(int httpStatus, String errorCode) {
        if (httpStatus > 0) {
            return httpStatus;
        }
        String status = errorCode == null ? null : ERRORS.getProperty(errorCode + ".status");
        if (status == null) {
            return 500;
        }
        try {
            return Integer.parseInt(status.trim());
        } catch (NumberFormatException ex) {
            LOGGER.log(Level.WARNING, "Invalid HTTP status for API error {0}: {1}", new Object[]{errorCode, status});
            return 500;
        }
    }

    private static String resolveMessage(String errorCode, Object[] args) {
        String pattern = errorCode == null ? null : ERRORS.getProperty(errorCode + ".message");
        if (pattern == null) {
            // A code without an entry (or a plain text passed as code) is its own description.
            return errorCode;
        }
        if (args == null || args.length == 0) {
            return pattern;
        }
        return new MessageFormat(pattern).format(args);
    }

    private static Properties loadErrors() {
        Properties errors = new Properties();
        try (InputStream in = APIHTTPException.class.getResourceAsStream("api_errors.properties")) {
            if (in != null) {
                errors.load(in);
            }
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, "Cannot read the MDM API error codes", ex);
        }
        return errors;
    }
}
