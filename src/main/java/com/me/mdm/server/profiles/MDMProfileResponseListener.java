package com.me.mdm.server.profiles;

import org.json.JSONObject;

/**
 * Acts on a device's answer to a profile of its kind: on success, on failure, and tells whether the answer
 * is to be notified.
 */
public interface MDMProfileResponseListener {

    JSONObject successHandler(JSONObject params);

    JSONObject failureHandler(JSONObject params);

    boolean isNotify(JSONObject params);
}
