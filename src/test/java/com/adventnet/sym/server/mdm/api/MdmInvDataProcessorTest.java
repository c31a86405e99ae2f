/*
 * Checks the modern management lookups against a computer inventory. It writes two iOS devices for
 * a customer id made from the clock: the first has a battery level and an installed MDM app row,
 * and the second has neither. It then reads battery status per device and the app flag per
 * customer, deletes the app row and reads the flag again. The finally block removes every row by
 * the two resource ids.
 */
package com.adventnet.sym.server.mdm.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.dc.integration.mdm.ModernManagementUtilAPI;
import com.me.dc.server.factory.DCApiFactoryProviderCore;
import com.me.server.start.ServerStart;

import java.io.File;

import org.junit.jupiter.api.Test;

/** The computer inventory's modern management details show a device's battery level and whether its customer uses the iOS MDM app. */
class MdmInvDataProcessorTest {

    @Test
    void batteryStatusAndIOSAgentOfTheCustomer() throws Exception {
        ServerStart.applySchema(new File("home"));
        // The nanosecond clock gives a customer id that no other data uses, so
        // isIOSNativeAgentEnable sees only these two devices.
        long customerId = System.nanoTime();
        Long[] ids = new Long[2];
        try {
            // an iOS device with the MDM app and a battery report, and a second one without either
            for (int i = 0; i < ids.length; i++) {
                DataObject dataObject = DataAccess.constructDataObject();
                Row resource = new Row("Resource");
                resource.set("NAME", "inv-" + customerId + "-" + i);
                resource.set("RESOURCE_TYPE", 120);
                resource.set("CUSTOMER_ID", customerId);
                Row device = new Row("ManagedDevice");
                // The child rows take the RESOURCE_ID of their Resource row so they join to it;
                // the value read after DataAccess.add at the end of the loop is the one the
                // assertions use.
                device.set("RESOURCE_ID", resource.get("RESOURCE_ID"));
                device.set("UDID", "inv-" + customerId + "-" + i);
                device.set("PLATFORM_TYPE", 1);
                device.set("MANAGED_STATUS", 2);
                dataObject.addRow(resource);
                dataObject.addRow(device);
                // Only the first device gets MdDeviceInfo and IOSNativeAppStatus, so the second
                // device stays as the case with no battery report and no app.
                if (i == 0) {
                    Row info = new Row("MdDeviceInfo");
                    info.set("RESOURCE_ID", resource.get("RESOURCE_ID"));
                    info.set("BATTERY_LEVEL", 42.0);
                    Row agent = new Row("IOSNativeAppStatus");
                    agent.set("RESOURCE_ID", resource.get("RESOURCE_ID"));
                    agent.set("INSTALLATION_STATUS", 1);
                    dataObject.addRow(info);
                    dataObject.addRow(agent);
                }
                DataAccess.add(dataObject);
                ids[i] = (Long) resource.get("RESOURCE_ID");
            }
            ModernManagementUtilAPI api = DCApiFactoryProviderCore.getModernManagementUtilAPI();
            // The stored double 42.0 comes back as the string "42.0", while the device without an
            // MdDeviceInfo row yields null.
            assertEquals("42.0", api.getBatteryStatus(ids[0]));
            assertNull(api.getBatteryStatus(ids[1]));
            assertTrue(api.isIOSNativeAgentEnable(customerId));
            // With the app rows gone the customer has no device with the app, so the flag turns
            // false.
            DataAccess.delete(new Criteria(Column.getColumn("IOSNativeAppStatus", "RESOURCE_ID"), ids, QueryConstants.IN));
            assertFalse(api.isIOSNativeAgentEnable(customerId));
        } finally {
            // Child tables come before Resource so no row is left pointing at a deleted resource.
            for (String table : new String[]{"IOSNativeAppStatus", "MdDeviceInfo", "ManagedDevice", "Resource"}) {
                DataAccess.delete(new Criteria(Column.getColumn(table, "RESOURCE_ID"), ids, QueryConstants.IN));
            }
        }
    }
}
