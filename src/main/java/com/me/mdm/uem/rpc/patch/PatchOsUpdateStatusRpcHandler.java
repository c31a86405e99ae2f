/*
 * Handles a queued patch request for a device's OS update status by issuing a
 * "PatchMgmtOsUpdateStatus" command to it. The device id and expiry are parsed from the "strData"
 * string before the try block, so malformed data throws to the caller. The steps run in a fixed
 * order: create the command, assign it to the device within a slot, load it as scheduled for that
 * device, then notify the device. The response carries "isSuccessfull", set false if any of those
 * steps throws.
 */
package com.me.mdm.uem.rpc.patch;

import com.adventnet.sym.server.mdm.command.DeviceCommandRepository;
import com.adventnet.sym.server.mdm.command.SlotCommandDetails;
import com.adventnet.sym.server.mdm.core.ManagedDeviceHandler;
import com.me.mdm.server.command.CommandResponseProcessor;
import com.me.mdm.uem.mac.os.MacPatchOsScheduler;

import java.util.Arrays;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class PatchOsUpdateStatusRpcHandler implements CommandResponseProcessor.QueuedResponseProcessor {
    private static final Logger LOGGER = Logger.getLogger("MDMModernMgmtLogger");

    @Override
    public JSONObject processQueuedCommand(JSONObject params) throws Exception {
        JSONObject osUpdateStatusParams = new JSONObject (params.getString("strData"));
        long deviceId = osUpdateStatusParams.getLong("DeviceID");
        long expiryTime = osUpdateStatusParams.getLong("ExpiryTime");
        JSONObject responseJson = new JSONObject();
        try {
            Long commandId = DeviceCommandRepository.getInstance().addCommand("PatchMgmtOsUpdateStatus");
            // Builds a slot for exactly one command and one device, starting now and ending at the
            // requested expiry time.
            SlotCommandDetails slotCommandDetails = new SlotCommandDetails.SlotCommandDetailsBuilder(Collections.singletonList(commandId), Collections.singletonList(deviceId), 1, System.currentTimeMillis(),expiryTime).build();
            DeviceCommandRepository.getInstance().assignCommandToDevicesWithSlot(slotCommandDetails);
            // Loading needs the device's UDID, so the single device id is first mapped through
            // ManagedDeviceHandler.
            DeviceCommandRepository.getInstance().loadScheduledCommandsForDevice(ManagedDeviceHandler.getInstance().getResourceID_UDID(Collections.singletonList(deviceId)), Arrays.asList(commandId), 1);
            MacPatchOsScheduler.sendNotificationToDevice(deviceId);
            responseJson.put("isSuccessfull" , true);
        } catch (Exception e) {
            // The supplier builds the message only when SEVERE logging is enabled, and it names
            // the device that failed.
            LOGGER.log(Level.SEVERE, e, () -> "Exception while handling Os update status for Patch: " + deviceId);
            responseJson.put("isSuccessfull", false);
        }
        return responseJson;
    }
}
