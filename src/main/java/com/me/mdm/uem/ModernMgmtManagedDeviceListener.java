package com.me.mdm.uem;

import com.me.mdm.uem.cdm.MdmModernMgmtDeviceDataUtil;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Tells the endpoint management side of a device's change of managed state, so that the computer
 * mapped to it is updated (an unmanaged device is detached from its computer there).
 */
public class ModernMgmtManagedDeviceListener {

    private static final Logger LOGGER = Logger.getLogger("MDMModernMgmtLogger");

    /** Posts the device as it now stands; failures are only logged. */
    public JSONObject postUnmanagedStatusToDc(Long resourceID, long customerId) {
        JSONObject response = null;
        try {
            // An unmanaged device is not registered for approval.
            response = ComputerToDeviceMappingUpdater.postDevicesToDC(
                    MdmModernMgmtDeviceDataUtil.getModernMgmtDeviceDataForResources(Arrays.asList(resourceID)), Boolean.FALSE);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while posting the unmanaged status of device " + resourceID + " of customer " + customerId, ex);
        }
        return response;
    }
}
