// Stand-in for the maker's real-time push platform client; the platform itself (a service that commands devices) is not reachable here: builds the payload of a notification (Apple's aps
// dictionary for iOS, and the extra data).
package com.zohocorp.onpremise.rtcplatform.api;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationPayloadBuilder {

    private final JSONObject alert = new JSONObject();
    private final JSONObject aps = new JSONObject().put("alert", alert);
    private final JSONObject additionalInfo = new JSONObject();

    public NotificationPayloadBuilder(String message) {
        alert.put("body", message);
    }

    public void setAdditionalInfo(HashMap info) {
        info.forEach((k, v) -> additionalInfo.put(String.valueOf(k), v));
    }

    /** The payload: aps plus the additional information at the top level. */
    public JSONObject toJSON() {
        JSONObject payload = new JSONObject().put("aps", aps);
        for (String key : additionalInfo.keySet()) {
            payload.put(key, additionalInfo.get(key));
        }
        return payload;
    }

    /** The iOS parts of the payload. */
    public class IOS {

        public void setAlertTitle(String title) {
            alert.put("title", title);
        }

        public void setI18nAlertTitle(String key, List<String> args) {
            alert.put("title-loc-key", key).put("title-loc-args", new JSONArray(args));
        }

        public void setI18nMessage(String key, List<String> args) {
            alert.put("loc-key", key).put("loc-args", new JSONArray(args));
        }

        public void setMutableContent() {
            aps.put("mutable-content", 1);
        }
    }
}
