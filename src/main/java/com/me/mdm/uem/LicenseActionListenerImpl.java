package com.me.mdm.uem;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.sym.server.mdm.core.ManagedDeviceHandler;
import com.me.devicemanagement.framework.server.license.LicenseProvider;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MDM's answers to the licence actions of the endpoint management side
 * (com.me.dc.integration.mdm.mdmactions.LicenseAction names the methods), and the move of the
 * mobile devices beyond the licence to "waiting for license".
 */
public class LicenseActionListenerImpl {

    private static final Logger LOGGER = Logger.getLogger("MDMModernMgmtLogger");

    /** Managed status of a device waiting for a licence. */
    private static final int WAITING_FOR_LICENSE = 6;

    public JSONObject getUsageDetails() {
        return getMDMUsageDetails();
    }

    /**
     * "managedCount" (devices managed now) and "allowedCount" (purchased mobile devices), with
     * "isSuccessfull"; the count is given even when the licence cannot be read.
     */
    public static JSONObject getMDMUsageDetails() {
        JSONObject returnObj = new JSONObject();
        Boolean isSuccessful = false;
        try {
            returnObj.put("managedCount", ManagedDeviceHandler.getInstance().getManagedDeviceCount());
            returnObj.put("allowedCount", LicenseProvider.getInstance().getMDMLicenseAPI().getPurchasedMobileCount());
            isSuccessful = true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while fetching MDM usage details", e);
        } finally {
            try {
                returnObj.put("isSuccessfull", isSuccessful);
            } catch (JSONException ex) {
                LOGGER.log(Level.SEVERE, null, ex);
            }
        }
        return returnObj;
    }

    /**
     * Computers and mobile devices share one allowance: the free licence's count when the
     * endpoint licence is free too, else the purchased computers. What the managed computers leave
     * of it is kept for the devices managed first (by ADDED_TIME); the later ones move to waiting
     * for license.
     */
    public static void moveMDMDevicesForAwaitingForLicense() throws Exception {
        boolean isDCFree = LicenseProvider.getGeneralLicenseAPI().isFreeLicense();
        long sharedCount = Long.parseLong(isDCFree
                ? LicenseProvider.getInstance().getMDMLicenseAPI().getPurchasedMobileCount()
                : LicenseProvider.getInstance().getDCLicenseAPI().getPurchasedComputerCount());
        long allowedMobileCount = Math.max(0L, sharedCount - LicenseProvider.getInstance().getDCLicenseAPI().getManagedComputersCount());
        List<Map> devices = ManagedDeviceHandler.getInstance().getManagedDeviceList(
                new Criteria(Column.getColumn("ManagedDevice", "MANAGED_STATUS"), ManagedDeviceHandler.MANAGED, 0));
        devices.sort(Comparator.comparingLong(device -> device.get("ADDED_TIME") == null ? 0L : ((Number) device.get("ADDED_TIME")).longValue()));
        List<Long> extraDevices = new ArrayList<>();
        for (int index = (int) Math.min(allowedMobileCount, devices.size()); index < devices.size(); index++) {
            extraDevices.add((Long) devices.get(index).get("RESOURCE_ID"));
        }
        LOGGER.log(Level.INFO, "Allowed mobile devices {0}; moving {1} to waiting for license", new Object[]{allowedMobileCount, extraDevices});
        ManagedDeviceHandler.getInstance().updateManagedDeviceStatus(extraDevices, WAITING_FOR_LICENSE);
    }
}
