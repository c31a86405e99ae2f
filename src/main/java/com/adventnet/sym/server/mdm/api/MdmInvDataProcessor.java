package com.adventnet.sym.server.mdm.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.mdm.util.MDMUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Mobile device inventory data as the computer inventory pages show it.
 */
public class MdmInvDataProcessor {

    private static final Logger LOGGER = Logger.getLogger("MDMLogger");

    /**
     * The device's battery status: its last reported battery level (MdDeviceInfo.BATTERY_LEVEL) as
     * text; null when the device has reported none or it cannot be read.
     */
    public static String getBatteryStatus(Long deviceId) {
        try {
            DataObject dataObject = MDMUtil.getPersistence().get("MdDeviceInfo", new Criteria(Column.getColumn("MdDeviceInfo", "RESOURCE_ID"), deviceId, QueryConstants.EQUAL));
            Object level = dataObject.isEmpty() ? null : dataObject.getFirstValue("MdDeviceInfo", "BATTERY_LEVEL");
            return level == null ? null : String.valueOf(level);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot read the battery level of device " + deviceId, ex);
            return null;
        }
    }
}
