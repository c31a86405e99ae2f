package com.me.ems.framework.common.api.response;

import com.adventnet.i18n.I18N;
import com.me.ems.framework.common.api.utils.APIException;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONObject;

/**
 * Builds the HTTP answer for a failed REST job: the exception's status, and a JSON body holding the
 * error code and the message (a message key is resolved with its arguments).
 */
public class APIResponse {

    private static final Logger LOGGER = Logger.getLogger(APIResponse.class.getName());

    private APIResponse() {
    }

    public static Response errorResponse(String errorCode) {
        return errorResponse(new APIException(errorCode));
    }

    public static Response errorResponse(APIException exception) {
        JSONObject body = new JSONObject();
        if (exception.getErrorCode() != null) {
            body.put("errorCode", exception.getErrorCode());
        }
        String message = exception.getErrorMsg();
        if (message != null) {
            try {
                message = I18N.getMsg(message, (Object[]) exception.getMsgArgs());
            } catch (Exception ex) {
                LOGGER.log(Level.WARNING, "Cannot resolve the error message " + message, ex);
            }
            body.put("errorMsg", message);
        }
        if (exception.isReferenceURIAvailable()) {
            body.put("referenceURI", exception.getReferenceURI());
        }
        return Response.status(exception.getHttpStatus()).type(MediaType.APPLICATION_JSON_TYPE).entity(body.toString()).build();
    }
}
