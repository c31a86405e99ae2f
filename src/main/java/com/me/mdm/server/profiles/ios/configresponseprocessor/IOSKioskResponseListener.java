/*
 * Records that a device has entered kiosk mode once a kiosk profile reports success.
 * successHandler builds a state record from the resourceId param and passes it to
 * KioskPauseResumeHandler, while a failure needs no action here.
 */
package com.me.mdm.server.profiles.ios.configresponseprocessor;

import com.me.mdm.server.command.kiosk.KioskPauseResumeHandler;
import com.me.mdm.server.command.kiosk.KioskPauseResumeManager;
import com.me.mdm.server.profiles.MDMProfileResponseListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class IOSKioskResponseListener implements MDMProfileResponseListener {

    private static final Logger LOGGER = Logger.getLogger("MDMConfigLogger");
    boolean isNotify = false;

    @Override
    public JSONObject successHandler(JSONObject params) {
    	try {
	    	// The record carries IN_KIOSK, the remark profile_applied and the current time in
	    	// milliseconds. A missing resourceId makes params.get throw, which is logged, and no
	    	// state is stored.
	    	JSONObject deviceState = new JSONObject();
	    	deviceState.put("RESOURCE_ID", params.get("resourceId"));
	    	deviceState.put("CURRENT_KIOSK_STATE", KioskPauseResumeManager.IN_KIOSK);
	    	deviceState.put("REMARKS", "profile_applied");
	    	deviceState.put("LAST_CHANGED_TIME", System.currentTimeMillis());
	    	new KioskPauseResumeHandler().addOrUpdateKioskStateForDevice(deviceState);
    	} catch (Exception ex) {
            LOGGER.log(Level.SEVERE,"Exception while IOSKioskResponseListener- successHandler - {0}", ex);
        }
        // Always null, whether or not storing succeeded.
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
