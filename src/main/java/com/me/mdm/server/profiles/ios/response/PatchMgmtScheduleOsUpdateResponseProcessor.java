/*
 * Relays a device's reply to a schedule-OS-update command to the patch module. The command UUID is
 * mapped to a patch ID and, together with the resource ID, to its schedule slot end time. These,
 * the status and the Base64-encoded raw reply are posted under the schedule-response action, and
 * the module's success flag is logged.
 */
package com.me.mdm.server.profiles.ios.response;

import com.me.mdm.server.command.CommandResponseProcessor;
import com.me.mdm.server.factory.MDMApiFactoryProvider;
import com.me.mdm.uem.actionconstants.PatchOsAction;
import com.me.mdm.uem.mac.os.MacPatchOsScheduler;

import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class PatchMgmtScheduleOsUpdateResponseProcessor implements CommandResponseProcessor.QueuedResponseProcessor {
    private static final Logger LOGGER = Logger.getLogger("MDMModernMgmtLogger");

    @Override
    public JSONObject processQueuedCommand(JSONObject params) throws Exception {
        String strCommandUuid = params.optString("strCommandUuid");
        String strStatus = params.optString("strStatus");
        // Missing data becomes an empty string, and getBytes encodes it with the platform default
        // charset before Base64.
        String strData = params.optString("strData");
        // optLong gives 0 when resourceId is absent, and that 0 is used both in the slot lookup
        // and as deviceId.
        final Long resourceID = params.optLong("resourceId");

        // The patch ID is derived from the command UUID alone, with no use of the resource.
        String patchId = MacPatchOsScheduler.getDcPatchIdFromPatchMgmtCommandUuid(strCommandUuid);

        Long slotEndTime= MacPatchOsScheduler.getSlotEndTime(strCommandUuid,resourceID);

        JSONObject responseJsonToPatchServer = new JSONObject();
        responseJsonToPatchServer.put("PatchId", patchId);
        responseJsonToPatchServer.put("deviceId", resourceID);
        responseJsonToPatchServer.put("Status", strStatus);

        // The raw device response is forwarded Base64-encoded
        responseJsonToPatchServer.put("ResponseBody", new String(Base64.getEncoder().encode(strData.getBytes())));

        // The slot end time found above is sent as expiryTime, in the same way as in the
        // status-response processor.
        responseJsonToPatchServer.put("expiryTime",slotEndTime);

        JSONObject responseFromPatch= MDMApiFactoryProvider.getMDMModernMgmtAPI().patchOsUpdateListener(PatchOsAction.POST_SCHEDULE_OS_UPDATE_RESPONSE,responseJsonToPatchServer);
        LOGGER.log(Level.INFO, "Response for ScheduleOsUpdate status update from Patch for resource : {0} is {1} ", new Object[]{resourceID, responseFromPatch.optString("isSuccessfull")});

        // Returns null in every case; the reply from the patch module is only logged.
        return null;
    }
}
