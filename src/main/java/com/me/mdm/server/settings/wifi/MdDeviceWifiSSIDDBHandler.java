package com.me.mdm.server.settings.wifi;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.server.mdm.util.MDMUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The history of the Wi-Fi networks the devices reported (MdDeviceWifiSSID: one row a report, the device's
 * RESOURCE_ID, the WIFI_SSID and the REPORTED_TIME) and its clean up, which the daily MDM task runs for every
 * customer. How long the history is kept is not given anywhere in the program; it is kept as long as the
 * battery history (HISTORY_DAYS days).
 */
public class MdDeviceWifiSSIDDBHandler {

    private static final Logger LOGGER = Logger.getLogger("InventoryLog");

    /** How many days of Wi-Fi network history are kept. */
    public static final int HISTORY_DAYS = 30;

    private static MdDeviceWifiSSIDDBHandler handler = null;

    public static synchronized MdDeviceWifiSSIDDBHandler getInstance() {
        if (handler == null) {
            handler = new MdDeviceWifiSSIDDBHandler();
        }
        return handler;
    }

    /**
     * Removes the reports older than HISTORY_DAYS days of the customers' devices; a customer whose clean up
     * fails is logged and the others are still cleaned.
     */
    public void wifiSSIDHistoryDeletionTask(Long[] customerIds) {
        long before = System.currentTimeMillis() - HISTORY_DAYS * 24L * 60 * 60 * 1000;
        for (Long customerId : customerIds) {
            try {
                DeleteQuery deleteQuery = new DeleteQueryImpl("MdDeviceWifiSSID");
                deleteQuery.addJoin(new Join("MdDeviceWifiSSID", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
                deleteQuery.setCriteria(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL)
                        .and(new Criteria(Column.getColumn("MdDeviceWifiSSID", "REPORTED_TIME"), before, QueryConstants.LESS_THAN)));
                int deleted = MDMUtil.getPersistence().delete(deleteQuery);
                LOGGER.log(Level.INFO, "{0} Wi-Fi network reports older than {1} days deleted for customer {2}", new Object[]{deleted, HISTORY_DAYS, customerId});
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Cannot delete the old Wi-Fi network history of customer " + customerId, ex);
            }
        }
    }
}
