/*
 * Looks up modern-management device records for a list of UDIDs and returns a JSON object keyed by
 * each device's UDID, with that device's own JSON as the value. A null or empty list returns an
 * empty object without any lookup. A DataAccessException is logged, and the entries added before
 * it are still returned.
 */
package com.me.mdm.uem;

import com.adventnet.persistence.DataAccessException;
import com.me.mdm.uem.cdm.MdmModernMgmtDeviceDataUtil;
import com.me.mdm.uem.model.MdmModernMgmtDevice;

import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class UemManagedDeviceDetailsHandler {
    private static final Logger LOGGER = Logger.getLogger("MDMModernMgmtLogger");

    private UemManagedDeviceDetailsHandler(){
    }

    public static JSONObject getUemManagedDeviceDetailsForUdids(List<String> udidList) {
        if (udidList == null || udidList.isEmpty()) {
            return new JSONObject();
        }
        JSONObject managedDetailsResponseJson = new JSONObject();
        try {
            Set<MdmModernMgmtDevice> modernMgmtDevices = MdmModernMgmtDeviceDataUtil.getModernMgmtDeviceDataForUdids(udidList);
            JSONObject managedDeviceDetailJson;
            for (MdmModernMgmtDevice modernMgmtDevice : modernMgmtDevices) {
                managedDeviceDetailJson = modernMgmtDevice.asJson();
                // Devices whose JSON is empty get no key, so a missing UDID can mean either no
                // record or an empty record. If two devices share a UDID, the later put overwrites
                // the earlier one.
                if (!managedDeviceDetailJson.isEmpty()) {
                    managedDetailsResponseJson.put(modernMgmtDevice.getUdid(), managedDeviceDetailJson);
                }
            }
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Exception while getting managed device details for the given Udids: ", e);
        }

        return managedDetailsResponseJson;
    }
}
