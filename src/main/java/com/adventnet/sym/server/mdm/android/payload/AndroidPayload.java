package com.adventnet.sym.server.mdm.android.payload;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A payload of an Android profile, as one JSON object that starts with the keys every payload
 * carries (PayloadVersion, PayloadType, PayloadIdentifier, PayloadDisplayName); the subclasses add
 * their own keys. toString() gives the JSON text.
 */
public class AndroidPayload {

    private JSONObject payloadJSON = new JSONObject();

    public AndroidPayload() {
    }

    public AndroidPayload(String payloadVersion, String payloadType, String payloadIdentifier, String payloadDisplayName) throws JSONException {
        this.payloadJSON.put("PayloadVersion", payloadVersion);
        this.payloadJSON.put("PayloadType", payloadType);
        this.payloadJSON.put("PayloadIdentifier", payloadIdentifier);
        this.payloadJSON.put("PayloadDisplayName", payloadDisplayName);
    }

    public JSONObject getPayloadJSON() {
        return this.payloadJSON;
    }

    public void setPayloadUUID(Object payloadUUID) throws JSONException {
        this.payloadJSON.put("PayloadUUID", payloadUUID);
    }

    @Override
    public String toString() {
        return this.payloadJSON.toString();
    }
}
