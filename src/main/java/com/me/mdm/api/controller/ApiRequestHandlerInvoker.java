package com.me.mdm.api.controller;

import com.me.mdm.api.APIRequest;
import com.me.mdm.api.APIEndpointStratergy;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.json.JSONObject;

/**
 * Serves a JAX-RS resource method through one of the MDM API request handlers: the servlet request becomes
 * the handler's APIRequest (its path gives the resource ids, from urlStartKey on when one is given), and the
 * handler's answer the response. A handler answer with "status" gives that HTTP status, and its "RESPONSE"
 * (when there is one) the body; any other answer is the body of a 200. An APIHTTPException thrown by the
 * handler reaches the client as its own error.
 */
public final class ApiRequestHandlerInvoker {

    private ApiRequestHandlerInvoker() {
    }

    public static Response get(APIEndpointStratergy handler, HttpServletRequest request, String urlStartKey) {
        return toResponse(handler.doGet(apiRequest(request, urlStartKey)));
    }

    /**
     * As get, the resource ids given by the resource method's path parameters under their names
     * (/oauth/{dirclien_id} gives dirclien_id), for a handler that reads an id no segment name gives.
     */
    public static Response get(APIEndpointStratergy handler, HttpServletRequest request, UriInfo uriInfo) {
        APIRequest apiRequest = apiRequest(request, null);
        apiRequest.pathParameters = new java.util.HashMap<>();
        uriInfo.getPathParameters().forEach((name, values) -> apiRequest.pathParameters.put(name, values.get(0)));
        return toResponse(handler.doGet(apiRequest));
    }

    public static Response post(APIEndpointStratergy handler, HttpServletRequest request, String urlStartKey) {
        return toResponse(handler.doPost(apiRequest(request, urlStartKey)));
    }

    public static Response put(APIEndpointStratergy handler, HttpServletRequest request, String urlStartKey) {
        return toResponse(handler.doPut(apiRequest(request, urlStartKey)));
    }

    public static Response delete(APIEndpointStratergy handler, HttpServletRequest request, String urlStartKey) {
        return toResponse(handler.doDelete(apiRequest(request, urlStartKey)));
    }

    private static APIRequest apiRequest(HttpServletRequest request, String urlStartKey) {
        APIRequest apiRequest = new APIRequest(request);
        apiRequest.urlStartKey = urlStartKey;
        return apiRequest;
    }

    static Response toResponse(Object answer) {
        if (answer == null) {
            return Response.noContent().build();
        }
        if (answer instanceof JSONObject && ((JSONObject) answer).has("status")) {
            JSONObject json = (JSONObject) answer;
            Response.ResponseBuilder builder = Response.status(json.optInt("status", 200));
            if (json.has("RESPONSE")) {
                builder.entity(String.valueOf(json.get("RESPONSE"))).type(MediaType.APPLICATION_JSON);
            }
            return builder.build();
        }
        return Response.ok(String.valueOf(answer), MediaType.APPLICATION_JSON).build();
    }
}
