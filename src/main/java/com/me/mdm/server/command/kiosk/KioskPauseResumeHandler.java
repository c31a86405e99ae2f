package com.me.mdm.server.command.kiosk;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.util.MDMUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Keeps the kiosk state of each device (DeviceKioskStateInfo: RESOURCE_ID, CURRENT_KIOSK_STATE,
 * REMARKS, LAST_CHANGED_TIME) as the devices report their kiosk profile applied or removed.
 */
public class KioskPauseResumeHandler {

    private static final Logger LOGGER = Logger.getLogger("MDMConfigLogger");

    private static final String[] STATE_COLUMNS = {"CURRENT_KIOSK_STATE", "REMARKS", "LAST_CHANGED_TIME"};

    /** Stores the device's kiosk state (RESOURCE_ID and the state columns), adding its row when it has none. */
    public void addOrUpdateKioskStateForDevice(JSONObject deviceState) throws Exception {
        Long resourceId = deviceState.getLong("RESOURCE_ID");
        DataObject dataObject = getStateDO(resourceId);
        if (dataObject.isEmpty()) {
            Row row = new Row("DeviceKioskStateInfo");
            row.set("RESOURCE_ID", resourceId);
            setState(row, deviceState);
            dataObject.addRow(row);
            MDMUtil.getPersistence().add(dataObject);
        } else {
            Row row = dataObject.getFirstRow("DeviceKioskStateInfo");
            setState(row, deviceState);
            dataObject.updateRow(row);
            MDMUtil.getPersistence().update(dataObject);
        }
        LOGGER.log(Level.INFO, "Kiosk state of resource {0} set to {1}", new Object[]{resourceId, deviceState.opt("CURRENT_KIOSK_STATE")});
    }

    /**
     * Records the removal of the kiosk profile on a device that has a kiosk state; a device without
     * one is already out of kiosk and keeps no row.
     */
    public void updateKioskProfileRemovedForDevice(JSONObject deviceState) throws Exception {
        Long resourceId = deviceState.getLong("RESOURCE_ID");
        DataObject dataObject = getStateDO(resourceId);
        if (dataObject.isEmpty()) {
            LOGGER.log(Level.INFO, "Kiosk profile removed from resource {0}, which had no kiosk state", resourceId);
            return;
        }
        Row row = dataObject.getFirstRow("DeviceKioskStateInfo");
        setState(row, deviceState);
        dataObject.updateRow(row);
        MDMUtil.getPersistence().update(dataObject);
        LOGGER.log(Level.INFO, "Kiosk profile removed from resource {0}", resourceId);
    }

    private static DataObject getStateDO(Long resourceId) throws Exception {
        return MDMUtil.getPersistence().get("DeviceKioskStateInfo",
                new Criteria(Column.getColumn("DeviceKioskStateInfo", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
    }

    private static void setState(Row row, JSONObject deviceState) {
        for (String column : STATE_COLUMNS) {
            if (deviceState.has(column)) {
                row.set(column, deviceState.get(column));
            }
        }
    }
}
