package com.me.dmj.core.error;

import com.adventnet.i18n.I18N;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONObject;

/**
 * Failure of an API request with a {@link DmjApiError}; thrown from a JAX-RS resource it answers with the
 * error's status and a JSON body of its code and message.
 */
public class DmjAPIException extends WebApplicationException {

    private final DmjApiError dmjApiError;

    public DmjAPIException(DmjApiError dmjApiError) {
        super(dmjApiError.getErrorCode(), Response.status(dmjApiError.getHttpStatus()).entity(body(dmjApiError).toString())
                .type(MediaType.APPLICATION_JSON).build());
        this.dmjApiError = dmjApiError;
    }

    public DmjApiError getDmjApiError() {
        return dmjApiError;
    }

    private static JSONObject body(DmjApiError error) {
        JSONObject body = new JSONObject();
        body.put("status", error.getHttpStatus());
        body.put("error_code", error.getErrorCode());
        if (error.getErrorI18nKey() != null) {
            body.put("error_description", I18N.getMsg(error.getErrorI18nKey()));
        }
        return body;
    }
}
