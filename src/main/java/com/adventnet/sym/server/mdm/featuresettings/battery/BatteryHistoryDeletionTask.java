package com.adventnet.sym.server.mdm.featuresettings.battery;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.server.mdm.util.MDMUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The clean up of the battery history that the devices report (MdDeviceBatteryDetails, one row a
 * report: level, state, temperature and the device's times, as in BatteryDetail). Reports older
 * than HISTORY_DAYS days (by their UTC time) are removed; the daily MDM task runs it.
 */
public class BatteryHistoryDeletionTask {

    private static final Logger LOGGER = Logger.getLogger("InventoryLog");

    /** How many days of battery history are kept. */
    public static final int HISTORY_DAYS = 30;

    public static void deleteBatteryDetails() {
        try {
            long before = System.currentTimeMillis() - HISTORY_DAYS * 24L * 60 * 60 * 1000;
            DeleteQuery deleteQuery = new DeleteQueryImpl("MdDeviceBatteryDetails");
            deleteQuery.setCriteria(new Criteria(Column.getColumn("MdDeviceBatteryDetails", "DEVICE_UTC_TIME"), before, QueryConstants.LESS_THAN));
            int deleted = MDMUtil.getPersistence().delete(deleteQuery);
            LOGGER.log(Level.INFO, "{0} battery reports older than {1} days deleted", new Object[]{deleted, HISTORY_DAYS});
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Cannot delete the old battery history", ex);
        }
    }
}
