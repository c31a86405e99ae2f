/*
 * Handles an iOS idle request by recording the device's last contact time and then refreshing its
 * inactive-device policy remarks. A message without RESOURCE_ID does nothing.
 */
package com.adventnet.sym.server.mdm.queue.asyncaction.processor.implementations;

import com.adventnet.sym.server.mdm.queue.asyncaction.processor.AsyncActionQueueProcessor;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.mdm.server.enrollment.task.InactiveDevicePolicyTask;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

class IOSIdleRequestActionQueueProcesor implements AsyncActionQueueProcessor {

    private static Logger mdmEnrollmentLogger = Logger.getLogger("MDMEnrollment");


    @Override
    public void processMessage(JSONObject inputJSON) {
        // If the key is present but not numeric, optLong returns 0, so processing continues with
        // resource id 0.
        Long resourceID = (inputJSON.has("RESOURCE_ID"))? inputJSON.optLong("RESOURCE_ID"): null;
        // If LAST_CONTACT_TIME is absent, the current time is used instead.
        Long lastContactTime = inputJSON.optLong("LAST_CONTACT_TIME", System.currentTimeMillis());
        if(resourceID != null) {
            mdmEnrollmentLogger.log(Level.INFO, "Going to Update AgentLast Contact and InactiveDevicePolicy remarks for resourceID :{0}", new Object[]{resourceID});
            // The contact time is written first, before the remarks for the same resource are
            // refreshed.
            MDMUtil.addOrupdateAgentLastContact(resourceID, lastContactTime,null,null,0l,"");
            new InactiveDevicePolicyTask().updateInactiveDeviceRemarksAfterContact(resourceID);
        }
    }
}
