/*
 * Base for declarations built as one JSON object holding Identifier, ServerToken, Type and a
 * nested Payload object. The setters write straight into that object. getPayload returns the
 * nested object itself, so keys put on it show up in toString.
 */
package com.me.mdm.server.ios.declarativeMgmt;

import org.json.JSONObject;

public abstract class DeclarationBase {

    protected JSONObject baseJSONObject = null;
    Payload payload = null;

    public DeclarationBase() {
        baseJSONObject = new JSONObject();
        payload = new Payload();
        baseJSONObject.put("Payload", payload.getPayload());
    }

    public DeclarationBase(String identifier, String serverToken, String type) {
        // this() already stored one empty Payload; the lines below replace both the field and the
        // Payload key with a fresh empty one.
        this();
        JSONObject base = baseJSONObject;
        base.put("Identifier", identifier);
        base.put("ServerToken", serverToken);
        base.put("Type", type);
        payload = new Payload();
        base.put("Payload", payload.getPayload());
    }

    public void setIdentifier(String identifier) {
        baseJSONObject.put("Identifier", identifier);
    }

    public void setServerToken(String serverToken) {
        baseJSONObject.put("ServerToken", serverToken);
    }

    public void setType(String type) {
        baseJSONObject.put("Type", type);
    }

    public JSONObject getPayload() {
        return baseJSONObject.optJSONObject("Payload");
    }

    @Override
    public String toString() {
        return baseJSONObject.toString();
    }
}
