/*
 * Reacts to a successful Android restriction profile response by adding a "Restrictions" device
 * command for the reporting resource. successHandler builds a one-element resource list and a
 * DeviceDetails for that id and hands both to AndroidCommandRepository.
 */
package com.me.mdm.server.profiles.android.configresponseprocessor;

import com.adventnet.sym.server.mdm.DeviceDetails;
import com.adventnet.sym.server.mdm.command.AndroidCommandRepository;
import com.me.mdm.server.profiles.MDMProfileResponseListener;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AndroidRestrictionResponseListener implements MDMProfileResponseListener{

    private static final Logger LOGGER = Logger.getLogger("MDMConfigLogger");
    
    boolean isNotify = false;

    @Override
    public JSONObject successHandler(JSONObject response) {
        JSONObject listenerResponse = new JSONObject();
        try {
            // optLong gives 0 when "resourceId" is missing or not numeric, so the command is then
            // built for id 0 rather than skipped.
            Long resourceId = response.optLong("resourceId");
            List<Long> resourceList = new ArrayList<>();
            resourceList.add(resourceId);
            DeviceDetails deviceDetails = new DeviceDetails(resourceId);
            new AndroidCommandRepository(deviceDetails, resourceList).addDeviceCommand("Restrictions");
        }
        catch (Exception ex) {
            // Failures are only logged, and the caller still gets the empty object below.
            LOGGER.log(Level.SEVERE, "Exception while handling android restriction response listener", ex);
        }
        return listenerResponse;
    }

    @Override
    public JSONObject failureHandler(JSONObject response) {
        return null;
    }

    @Override
    public boolean isNotify(JSONObject response) {
        return isNotify;
    }
}
