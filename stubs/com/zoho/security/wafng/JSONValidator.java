// Stand-in for the maker's platform security library: validates a JSON payload; here, that it is a
// well-formed JSON object or array.
package com.zoho.security.wafng;

import com.adventnet.iam.security.IAMSecurityException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONValidator {

    private final String payload;

    public JSONValidator(String servletContextPath, String templateName, String payload) {
        this.payload = payload;
    }

    public JSONObject validateObject() {
        try {
            return new JSONObject(payload);
        } catch (JSONException | NullPointerException e) {
            throw new IAMSecurityException("JSON_PARSE_ERROR");
        }
    }

    public JSONArray validateArray() {
        try {
            return new JSONArray(payload);
        } catch (JSONException | NullPointerException e) {
            throw new IAMSecurityException("JSON_PARSE_ERROR");
        }
    }
}
