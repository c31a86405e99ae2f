/*
 * Handles an iOS native app command idle request. It marks the agent as installed with its last
 * contact time and, when the payload has a Jailbroken flag, updates the device's jailbroken state.
 * Both steps require ResourceId.
 */
package com.adventnet.sym.server.mdm.queue.asyncaction.processor.implementations;

import com.adventnet.sym.server.mdm.inv.MDMInvDataPopulator;
import com.adventnet.sym.server.mdm.iosnativeapp.IosNativeAppHandler;
import com.adventnet.sym.server.mdm.queue.asyncaction.processor.AsyncActionQueueProcessor;

import org.json.JSONObject;

class IOSNativeAppCommandIdleRequestActionQueueProcessor implements AsyncActionQueueProcessor {

    @Override
    public void processMessage(JSONObject inputJSON) {
        Long resourceId = inputJSON.has("ResourceId") ? inputJSON.optLong("ResourceId") : null;
        if (resourceId != null) {
            Long lastContactTime = inputJSON.optLong("LAST_CONTACTED_TIME", -1L);
            // -1 is the default that optLong returns when LAST_CONTACTED_TIME is absent, and in
            // that case the current time is used.
            lastContactTime = (lastContactTime == null || lastContactTime == -1) ? System.currentTimeMillis() : lastContactTime;
            IosNativeAppHandler.addorUpdateIOSAgentInstallationStatus(resourceId, 1, true, lastContactTime);
        }
        String jailBrokenStr = inputJSON.has("Jailbroken") ? inputJSON.getString("Jailbroken") : null;
        if (jailBrokenStr != null && resourceId != null) {
            // Only the exact string "1" counts as jailbroken; "0", "true" or any other value
            // records the device as not jailbroken.
            boolean isJailBroken = jailBrokenStr.equals("1") ? true : false;
            MDMInvDataPopulator.updateJailBrokenInfo(resourceId, isJailBroken);
        }

    }
}
