/*
 * Packs a RestAPI's stored status code and parsed response into JSON under statusCode and
 * responseObject, like RestAPI.getResponseMap.
 */
package com.me.dc.integration.core.rest;

import org.json.JSONObject;

public class RestAPIUtil {
    public static JSONObject constructResponseMap(final RestAPI restAPI) {
        JSONObject responseMap = new JSONObject();
        responseMap.put("statusCode", restAPI.getHttpStatusCode());
        responseMap.put("responseObject", restAPI.getResponseObject());
        return responseMap;
    }
}
