/*
 * Accepts restriction profile responses without acting on them: both handlers return null, and no
 * state is written.
 */
package com.me.mdm.server.profiles.ios.configresponseprocessor;

import com.me.mdm.server.profiles.MDMProfileResponseListener;

import java.util.logging.Logger;

import org.json.JSONObject;

public class IOSRestrictionResponseListener implements MDMProfileResponseListener {

    private static final Logger LOGGER = Logger.getLogger("MDMConfigLogger");
    /**
     * Starts false and is not changed in this class, so isNotify reports false.
     */
    boolean isNotify = false;

    @Override
    public JSONObject successHandler(JSONObject params) {
        return null;
    }

    @Override
    public JSONObject failureHandler(JSONObject params) {
        return null;
    }

    @Override
    public boolean isNotify(JSONObject params) {
        return isNotify;
    }
}
