package com.me.devicemanagement.framework.server.httpclient;

import org.json.JSONObject;

/**
 * What an HTTP request got back: the status code, the body (as bytes and as UTF-8 text) and the
 * headers (name to value; several values of one header joined with ", ").
 */
public class DMHttpResponse {

    public int status;
    public byte[] responseBody;
    public String responseBodyAsString;
    public JSONObject responseHeaders;
}
