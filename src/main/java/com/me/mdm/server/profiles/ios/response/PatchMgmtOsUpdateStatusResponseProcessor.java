/*
 * Relays a device's reply to an OS-update-status command to the patch module. It reads the command
 * UUID, status, raw data and resource ID from the queued params and looks up the schedule slot end
 * time. It then posts these under the status-response action and logs the success flag that comes
 * back.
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

public class PatchMgmtOsUpdateStatusResponseProcessor implements CommandResponseProcessor.QueuedResponseProcessor{
    private static final Logger LOGGER = Logger.getLogger("MDMModernMgmtLogger");

    @Override
    public JSONObject processQueuedCommand(JSONObject params) throws Exception {
        String strCommandUuid = params.optString("strCommandUuid");
        String strStatus = params.optString("strStatus");
        // optString yields an empty string when strData is absent, so ResponseBody is then empty
        // too.
        String strData = params.optString("strData");
        // optLong yields 0 when resourceId is missing, so 0 is sent as deviceId and logged.
        Long resourceID = params.optLong("resourceId");

        // The lookup keys on both the command UUID and the resource, and its result is sent as
        // expiryTime.
        Long slotEndTime= MacPatchOsScheduler.getSlotEndTime(strCommandUuid,resourceID);

        JSONObject responseJsonToPatchServer = new JSONObject();
        responseJsonToPatchServer.put("Status", strStatus);
        responseJsonToPatchServer.put("expiryTime", slotEndTime);

        // The raw device response is forwarded Base64-encoded
        responseJsonToPatchServer.put("ResponseBody", new String(Base64.getEncoder().encode(strData.getBytes())));
        responseJsonToPatchServer.put("deviceId", resourceID);
        JSONObject responseFromPatch=MDMApiFactoryProvider.getMDMModernMgmtAPI().patchOsUpdateListener(PatchOsAction.POST_OS_UPDATE_STATUS_RESPONSE,responseJsonToPatchServer);
        // Only the isSuccessfull field of the reply is logged; optString makes it empty if the
        // reply lacks it.
        LOGGER.log(Level.INFO, "Response for OsUpdateStatus from Patch for resource : {0} is {1} ", new Object[]{resourceID, responseFromPatch.optString("isSuccessfull")});

        // Always returns null; the patch module's answer reaches only the log.
        return null;
    }


}
