/*
 * Builds an Android agent command on top of the AndroidPayload JSON. The constructor generates a
 * random UUID, stores it in both the field and CommandUUID, and adds an empty Command object that
 * the request setters fill.
 */
package com.adventnet.sym.server.mdm.android.payload;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A command for the Android agent: the JSON holds CommandUUID and the Command object with
 * RequestType and RequestData.
 */
public class AndroidCommandPayload extends AndroidPayload {

    private String commandUUID = null;

    public AndroidCommandPayload() throws JSONException {
        super();
        this.commandUUID = UUID.randomUUID().toString();
        this.getPayloadJSON().put("CommandUUID", this.commandUUID);
        this.getPayloadJSON().put("Command", new JSONObject());
    }

    /**
     * This only works after the constructor has added Command; if that key is missing,
     * getJSONObject throws JSONException.
     */
    protected JSONObject getCommandJSON() throws JSONException {
        return this.getPayloadJSON().getJSONObject("Command");
    }

    public void setRequestType(String type) throws JSONException {
        this.getCommandJSON().put("RequestType", type);
    }

    public void setRequestData(Object requestData) throws JSONException {
        // With org.json, putting a null value removes the RequestData key.
        this.getCommandJSON().put("RequestData", requestData);
    }

    public String getCommandUUID() {
        return this.commandUUID;
    }

    /**
     * The field and the JSON are updated together so that getCommandUUID always matches the UUID
     * that is sent.
     */
    public void setCommandUUID(String uuid) throws JSONException {
        this.commandUUID = uuid;
        this.getPayloadJSON().put("CommandUUID", uuid);
    }
}
