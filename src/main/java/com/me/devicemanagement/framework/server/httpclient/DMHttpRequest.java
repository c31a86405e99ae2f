package com.me.devicemanagement.framework.server.httpclient;

import org.json.JSONObject;

/**
 * An HTTP request for DMHttpClient: the URL, the method (GET when null), the headers (name to
 * value), the body (none when null), and whether to go through the system proxy. internalTrueUrl
 * marks a URL the server itself built from trusted settings (for example an integration's
 * configured address); only such URLs may use plain http, any other must be https.
 */
public class DMHttpRequest {

    public String url;
    public String method;
    public JSONObject headers;
    public byte[] data;
    public boolean useProxy = true;
    public boolean internalTrueUrl = false;
    /** Connect and read time limit in milliseconds. */
    public int timeoutMillis = 60000;
}
