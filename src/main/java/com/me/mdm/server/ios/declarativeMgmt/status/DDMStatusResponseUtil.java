package com.me.mdm.server.ios.declarativeMgmt.status;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the parts of a device's declarative management status report that the response processors
 * store.
 */
public class DDMStatusResponseUtil {

    /**
     * The payloads a device's client-capabilities report names as supported, by declaration
     * category: "activations", "configurations", "assets" and "management" from
     * supported-payloads.declarations, and "status-items" from supported-payloads.status-items.
     * The report is the "message" of the queued params: the client-capabilities item, or the
     * management status items that hold it; categories it lacks are left out.
     */
    public static JSONObject supportedClientCapabilitiesPayloads(JSONObject params) {
        JSONObject result = new JSONObject();
        JSONObject message = params.optJSONObject("message");
        if (message == null) {
            return result;
        }
        if (message.has("client-capabilities")) {
            message = message.optJSONObject("client-capabilities");
        }
        JSONObject supportedPayloads = message == null ? null : message.optJSONObject("supported-payloads");
        if (supportedPayloads == null) {
            return result;
        }
        JSONObject declarations = supportedPayloads.optJSONObject("declarations");
        if (declarations != null) {
            for (String category : declarations.keySet()) {
                JSONArray names = declarations.optJSONArray(category);
                if (names != null) {
                    result.put(category, names);
                }
            }
        }
        JSONArray statusItems = supportedPayloads.optJSONArray("status-items");
        if (statusItems != null) {
            result.put("status-items", statusItems);
        }
        return result;
    }
}
