/*
 * Handles kiosk profile removal as the counterpart of the kiosk success listener. On success it
 * records the device as NOT_IN_KIOSK with the remark profile_removed through
 * updateKioskProfileRemovedForDevice, and it does nothing on failure.
 */
package com.me.mdm.server.profiles.ios.configresponseprocessor;

import com.me.mdm.server.command.kiosk.KioskPauseResumeHandler;
import com.me.mdm.server.command.kiosk.KioskPauseResumeManager;
import com.me.mdm.server.profiles.MDMProfileResponseListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class IOSRemoveKioskResponseProcessor implements MDMProfileResponseListener {

    private static final Logger LOGGER = Logger.getLogger("MDMConfigLogger");
    boolean isNotify = false;

    @Override
    public JSONObject successHandler(JSONObject params) {
        try {
            JSONObject deviceState = new JSONObject();
            deviceState.put("RESOURCE_ID", params.get("resourceId"));
            deviceState.put("CURRENT_KIOSK_STATE", KioskPauseResumeManager.NOT_IN_KIOSK);
            deviceState.put("REMARKS", "profile_removed");
            // The timestamp is taken in milliseconds at processing time, not from the device
            // response.
            deviceState.put("LAST_CHANGED_TIME", System.currentTimeMillis());
            new KioskPauseResumeHandler().updateKioskProfileRemovedForDevice(deviceState);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while IOSKioskResponseListener- successHandler - {0}", ex);
        }
        // Null is returned on both success and error, so callers get no result data from this
        // listener.
        return null;
    }

    @Override
    public JSONObject failureHandler(JSONObject params) {
        return null;
    }

    @Override
    public boolean isNotify(JSONObject params) {
        // False for every new instance, because the field is set only at its declaration in this
        // class.
        return isNotify;
    }
}
