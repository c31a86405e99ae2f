/*
 * Wraps an empty JSON object that callers fill directly, since getPayload returns the same
 * instance each time.
 */
package com.me.mdm.server.ios.declarativeMgmt;

import org.json.JSONObject;

public class Payload {

    private JSONObject payload = null;

    public Payload() {
        payload = new JSONObject();
    }

    public JSONObject getPayload() {
        return payload;
    }

    @Override
    public String toString() {
        return payload.toString();
    }
}
