/*
 * Checks that SharedDeviceUserAuthCompleteListener queues a command only for a device that has the
 * shared device app installed. The test stores one app row whose identifier comes from
 * SharedDeviceAppHandler.getBundleIdentifier(), and two managed devices under a fresh customer id.
 * Only the first device is linked to that app. It then calls userAssigned for both devices and
 * expects exactly one MdCommandsToDevice row: for the first device, with the
 * CompleteSharedDeviceUserAuth command id. The finally block deletes every row the test wrote, so
 * reruns against the same schema start clean.
 */
package com.adventnet.sym.server.mdm.shareddevice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.command.DeviceCommandRepository;
import com.adventnet.sym.server.mdm.core.DeviceEvent;
import com.me.mdm.agent.handlers.android.SharedDeviceAppHandler;
import com.me.server.start.ServerStart;

import java.io.File;

import org.junit.jupiter.api.Test;

/** A user assigned to an Android device queues the shared-device sign-in completion only where the shared device app is installed. */
class SharedDeviceUserAuthCompleteListenerTest {

    @Test
    void onlyTheSharedDeviceGetsTheUserAuthCompletion() throws Exception {
        ServerStart.applySchema(new File("home"));
        // nanoTime serves as the customer id and as part of every app name and UDID, so rows from
        // separate runs do not share names or customers.
        long customerId = System.nanoTime();
        Long[] ids = new Long[2];
        Long appId = null;
        try {
            DataObject appDO = DataAccess.constructDataObject();
            Row app = new Row("MdAppDetails");
            app.set("APP_NAME", "shared-" + customerId);
            app.set("IDENTIFIER", SharedDeviceAppHandler.getBundleIdentifier());
            app.set("PLATFORM_TYPE", 2);
            appDO.addRow(app);
            DataAccess.add(appDO);
            // The app's APP_ID is read from the row after DataAccess.add, and the installed-app
            // link below uses that value.
            appId = (Long) app.get("APP_ID");
            for (int i = 0; i < ids.length; i++) {
                DataObject dataObject = DataAccess.constructDataObject();
                Row resource = new Row("Resource");
                resource.set("NAME", "shared-" + customerId + "-" + i);
                resource.set("RESOURCE_TYPE", 120);
                resource.set("CUSTOMER_ID", customerId);
                Row device = new Row("ManagedDevice");
                // The device row takes its RESOURCE_ID from the resource row built just above, so
                // both rows are added in one DataObject and refer to the same resource.
                device.set("RESOURCE_ID", resource.get("RESOURCE_ID"));
                device.set("UDID", "shared-" + customerId + "-" + i);
                device.set("PLATFORM_TYPE", 2);
                device.set("MANAGED_STATUS", 2);
                dataObject.addRow(resource);
                dataObject.addRow(device);
                // Only index 0 gets the installed-app link, which makes it the expected target;
                // index 1 is the device that must get nothing.
                if (i == 0) {
                    Row installed = new Row("MdInstalledAppResourceRel");
                    installed.set("APP_ID", appId);
                    installed.set("RESOURCE_ID", resource.get("RESOURCE_ID"));
                    dataObject.addRow(installed);
                }
                DataAccess.add(dataObject);
                // The id is read after the add, so the later criteria use the value the row holds
                // once it is stored.
                ids[i] = (Long) resource.get("RESOURCE_ID");
            }
            for (Long id : ids) {
                DeviceEvent event = new DeviceEvent(id, customerId);
                event.platformType = 2;
                new SharedDeviceUserAuthCompleteListener().userAssigned(event);
            }
            // The IN criteria covers both ids, so a command wrongly queued for the second device
            // would raise the count above 1.
            DataObject commands = DataAccess.get("MdCommandsToDevice", new Criteria(Column.getColumn("MdCommandsToDevice", "RESOURCE_ID"), ids, QueryConstants.IN));
            assertEquals(1, commands.size("MdCommandsToDevice"));
            Row command = commands.getRow("MdCommandsToDevice");
            assertEquals(ids[0], command.get("RESOURCE_ID"));
            assertEquals(DeviceCommandRepository.getInstance().getCommandID("CompleteSharedDeviceUserAuth"), command.get("COMMAND_ID"));
        } finally {
            // Rows keyed by the test's resource ids are removed table by table, with Resource
            // last; the command rows queued by the listener are cleaned up here as well.
            for (String table : new String[]{"MdCommandsToDevice", "MdInstalledAppResourceRel", "ManagedDevice", "Resource"}) {
                DataAccess.delete(new Criteria(Column.getColumn(table, "RESOURCE_ID"), ids, QueryConstants.IN));
            }
            // appId stays null when the app insert failed, and then there is no app row to delete.
            if (appId != null) {
                DataAccess.delete(new Criteria(Column.getColumn("MdAppDetails", "APP_ID"), appId, QueryConstants.EQUAL));
            }
        }
    }
}
