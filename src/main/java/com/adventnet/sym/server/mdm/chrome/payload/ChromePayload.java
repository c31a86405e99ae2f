package com.adventnet.sym.server.mdm.chrome.payload;

import org.json.JSONObject;

/**
 * A payload sent to the Chrome agent, as one JSON object; toString() gives the JSON text.
 */
public class ChromePayload {

    private JSONObject payloadJSON = new JSONObject();

    public JSONObject getPayloadJSON() {
        return this.payloadJSON;
    }

    @Override
    public String toString() {
        return this.payloadJSON.toString();
    }
}
