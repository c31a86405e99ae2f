package com.me.ems.framework.common.api.response;

import com.me.ems.framework.common.api.utils.APIException;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Builds the HTTP answer for a failed REST job: the exception's status, and its JSON error body.
 */
public class APIResponse {

    private APIResponse() {
    }

    public static Response errorResponse(String errorCode) {
        return errorResponse(new APIException(errorCode));
    }

    public static Response errorResponse(APIException exception) {
        return Response.status(exception.getHttpStatus()).type(MediaType.APPLICATION_JSON_TYPE).entity(exception.toJSONObject().toString()).build();
    }
}
