/*
 * Holds a manifest entry as a JSON object with only Identifier and ServerToken, without the Type
 * and Payload keys that DeclarationBase adds. The setters overwrite the existing key, and
 * toJSONObject hands out the field itself, so callers change this instance.
 */
package com.me.mdm.server.ios.declarativeMgmt;

import org.json.JSONObject;

public class ManifestDeclaration {

    private JSONObject manifestJSON = null;

    public ManifestDeclaration() {
        manifestJSON = new JSONObject();
    }

    public ManifestDeclaration(String identifier, String serverToken) {
        manifestJSON = new JSONObject();
        manifestJSON.put("Identifier", identifier);
        manifestJSON.put("ServerToken", serverToken);
    }

    public void setIdentifier(String identifier) {
        manifestJSON.put("Identifier", identifier);
    }

    public void setServerToken(String serverToken) {
        manifestJSON.put("ServerToken", serverToken);
    }

    public JSONObject toJSONObject() {
        return manifestJSON;
    }

    @Override
    public String toString() {
        return manifestJSON.toString();
    }
}
