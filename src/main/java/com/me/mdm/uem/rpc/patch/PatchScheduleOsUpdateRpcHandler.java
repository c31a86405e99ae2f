/*
 * Turns a queued patch request into a macOS update schedule and reports whether scheduling worked.
 * Patch id, device, product key and version, expiry and install action are read from the "strData"
 * JSON string into a MacPatchOsSchedule. That schedule is passed to
 * MacPatchOsScheduler.scheduleOsUpdate. Nothing is caught here, so a missing field or a scheduler
 * exception reaches the caller.
 */
package com.me.mdm.uem.rpc.patch;

import com.me.mdm.server.command.CommandResponseProcessor;
import com.me.mdm.uem.mac.os.MacPatchOsSchedule;
import com.me.mdm.uem.mac.os.MacPatchOsScheduler;

import org.json.JSONObject;

public class PatchScheduleOsUpdateRpcHandler implements CommandResponseProcessor.QueuedResponseProcessor {
    @Override
    public JSONObject processQueuedCommand(JSONObject params) throws Exception {
        JSONObject osUpdateParams = new JSONObject (params.getString("strData"));
        // The patch id is read from the "name" key.
        String patchId = osUpdateParams.getString("name");
        long deviceId = osUpdateParams.getLong("DeviceID");
        String productKey = osUpdateParams.getString("ProductKey");
        String productVersion = osUpdateParams.getString("ProductVersion");
        long expiryTime = osUpdateParams.getLong("ExpiryTime");
        int installAction = osUpdateParams.getInt("InstallAction");
        MacPatchOsSchedule macPatchOsSchedule = new MacPatchOsSchedule(patchId, deviceId, expiryTime, productKey, productVersion, installAction);
        boolean isScheduledSuccessfully = MacPatchOsScheduler.scheduleOsUpdate(macPatchOsSchedule);
        JSONObject responseJson = new JSONObject();
        // Uses the same "isSuccessfull" response key as the OS update status handler, holding the
        // scheduler's boolean unchanged.
        responseJson.put("isSuccessfull" , isScheduledSuccessfully);
        return responseJson;
    }
}
