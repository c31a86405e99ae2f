/*
 * Keeps one DeviceLimitToCustomerMapping row per customer holding the number of devices it may
 * manage, set either for one customer or reset to 0 for all. Both methods log failures as warnings
 * and return normally, so a caller cannot tell whether the value was stored.
 */
package com.me.mdm.server.customer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * How many mobile devices each customer may manage (DeviceLimitToCustomerMapping.NO_OF_DEVICES).
 */
public class MDMCustomerLicenseUtil {

    private static final Logger LOGGER = Logger.getLogger("MDMLogger");

    /** Sets the customer's device allocation, adding its row when it has none. */
    public static void addorUpdateDeviceAllocation(Long customerID, int numDevices) {
        try {
            DataObject dataObject = SyMUtil.getPersistence().get("DeviceLimitToCustomerMapping", new Criteria(Column.getColumn("DeviceLimitToCustomerMapping", "CUSTOMER_ID"), customerID, 0));
            // getRow gives null when the customer has no row yet, which picks the insert branch;
            // otherwise the existing row is updated, so repeated calls with the same customer keep
            // updating one row.
            Row row = dataObject.getRow("DeviceLimitToCustomerMapping");
            if (row == null) {
                row = new Row("DeviceLimitToCustomerMapping");
                row.set("CUSTOMER_ID", customerID);
                row.set("NO_OF_DEVICES", numDevices);
                dataObject.addRow(row);
                SyMUtil.getPersistence().add(dataObject);
            } else {
                row.set("NO_OF_DEVICES", numDevices);
                dataObject.updateRow(row);
                SyMUtil.getPersistence().update(dataObject);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception while storing the device allocation of customer " + customerID, ex);
        }
    }

    /** Sets every customer's device allocation back to none. */
    public static void resetDeviceAllocationForCustomers() {
        try {
            // A null criteria reads every row; each is set to 0 in memory, and all are written in
            // the single update after the loop.
            DataObject dataObject = SyMUtil.getPersistence().get("DeviceLimitToCustomerMapping", (Criteria) null);
            Iterator rows = dataObject.getRows("DeviceLimitToCustomerMapping");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                row.set("NO_OF_DEVICES", 0);
                dataObject.updateRow(row);
            }
            SyMUtil.getPersistence().update(dataObject);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception while resetting the customers' device allocations", ex);
        }
    }
}
