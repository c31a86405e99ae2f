package com.me.mdm.uem;

import com.me.mdm.server.factory.MDMApiFactoryProvider;
import com.me.mdm.uem.actionconstants.DeviceAction;
import com.me.mdm.uem.cdm.MdmModernMgmtDeviceDataUtil;
import com.me.mdm.uem.model.MdmModernMgmtDevice;

import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hands MDM's devices to the endpoint management side, which keeps them against its computers
 * (ComputerToDeviceMapping) and their modern app details.
 */
public class ComputerToDeviceMappingUpdater {

    private static final Logger LOGGER = Logger.getLogger("MDMModernMgmtLogger");

    private ComputerToDeviceMappingUpdater() {
    }

    /** Sends every device MDM holds, managed or not, in one request. */
    public static void updateEnrolledDevicesToDC() throws Exception {
        postDevicesToDC(MdmModernMgmtDeviceDataUtil.getModernMgmtDeviceData(null), null);
    }

    /**
     * approvalStatus null leaves the endpoint side's default (the devices are registered for
     * approval). Nothing is sent for no devices; the answer is null then.
     */
    static JSONObject postDevicesToDC(Collection<MdmModernMgmtDevice> devices, Boolean approvalStatus) {
        JSONArray deviceDetails = new JSONArray();
        for (MdmModernMgmtDevice device : devices) {
            JSONObject deviceJson = device.asJson();
            if (!deviceJson.isEmpty()) {
                deviceDetails.put(deviceJson);
            }
        }
        if (deviceDetails.isEmpty()) {
            return null;
        }
        JSONObject request = new JSONObject();
        request.put("ModernDeviceDetails", deviceDetails);
        if (approvalStatus != null) {
            request.put("approvalStatus", approvalStatus);
        }
        JSONObject response = MDMApiFactoryProvider.getMDMModernMgmtAPI().deviceListener(DeviceAction.SYNC_CDM_AND_MODERN_APP_DETAILS, request);
        LOGGER.log(Level.INFO, "Posted {0} device(s) to the computer to device mapping, response {1}", new Object[]{deviceDetails.length(), response});
        return response;
    }
}
