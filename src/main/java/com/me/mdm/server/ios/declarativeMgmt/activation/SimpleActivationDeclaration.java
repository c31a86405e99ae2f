/*
 * Represents a declaration of type com.apple.activation.simple. Its standard configuration
 * identifiers are collected in a separate JSON array.
 */
package com.me.mdm.server.ios.declarativeMgmt.activation;

import com.me.mdm.server.ios.declarativeMgmt.DeclarationBase;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SimpleActivationDeclaration extends DeclarationBase {

    private JSONArray standardConfigurationsJSONItems = null;

    /**
     * Runs the no-argument base constructor, so Identifier, ServerToken and Type stay unset.
     */
    public SimpleActivationDeclaration() {
        standardConfigurationsJSONItems = new JSONArray();
    }

    public SimpleActivationDeclaration(String identifier, String serverToken) {
        super(identifier, serverToken, "com.apple.activation.simple");
        standardConfigurationsJSONItems = new JSONArray();
    }


    /**
     * Appends each item without clearing earlier ones, so calling this twice repeats the list. The
     * array reaches the output only once a caller puts it into the payload.
     */
    public void setStandardConfigurationsItems(List configurationsItems) {
        for (Object item : configurationsItems) {
            standardConfigurationsJSONItems.put(item);
        }
    }

    public JSONArray getStandardConfigurationsItems() {
        return standardConfigurationsJSONItems;
    }

    public void setPredicate(String predicate) {
        getPayload().put("Predicate", predicate);
    }

    public JSONObject toJSONObject() {
        return baseJSONObject;
    }
}
