package com.me.dc.server.uem;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The computers that are also managed as devices under modern management: a computer's resource
 * id and its device id stand together in ComputerToDeviceMapping.
 */
public class UEMDeviceHandler {

    private static final Logger LOGGER = Logger.getLogger("MDMModernMgmtLogger");

    private static final String MAPPING = "ComputerToDeviceMapping";

    /**
     * The device ids of the computers that have one, in the order the rows come back; empty when
     * the lookup fails.
     */
    public static List<Long> getDeviceIdFromResouceId(Long[] resourceIds) {
        List<Long> deviceIds = new ArrayList<>();
        try {
            DataObject dataObject = DataAccess.get(MAPPING,
                    new Criteria(Column.getColumn(MAPPING, "RESOURCE_ID"), resourceIds, 8));
            Iterator rows = dataObject.getRows(MAPPING);
            while (rows.hasNext()) {
                Long deviceId = (Long) ((Row) rows.next()).get("DEVICE_ID");
                if (deviceId != null) {
                    deviceIds.add(deviceId);
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while fetching the devices of the computers", ex);
        }
        return deviceIds;
    }

    /**
     * The computer the device is mapped to; null when it is mapped to none or the lookup fails.
     */
    public static Long getResourceIdFromDeviceId(Long deviceId) {
        try {
            DataObject dataObject = DataAccess.get(MAPPING,
                    new Criteria(Column.getColumn(MAPPING, "DEVICE_ID"), deviceId, 0));
            Row row = dataObject.getRow(MAPPING);
            return row == null ? null : (Long) row.get("RESOURCE_ID");
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while fetching the computer of the device " + deviceId, ex);
        }
        return null;
    }
}
