/*
 * Creates three devices for a fresh customer. It then runs InventorySettingCommandDistributionTask
 * asynchronously on mdmPool, with feature_type 1 and all three ids as the devices to notify. The
 * task runs on another thread, so the test polls MdCommandsToDevice until a row appears and then
 * waits a little longer. It expects exactly one queued command, BATTERY_CONFIGURATION, for the
 * managed Android device. Rows for the three ids are deleted in finally.
 */
package com.adventnet.sym.server.mdm.featuresettings;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.command.DeviceCommandRepository;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.server.start.ServerStart;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/** The inventory settings task, for changed device feature settings, queues the battery configuration for the managed Android devices only. */
class MDMFeatureSettingsHandlerTest {

    @Test
    void theSettingsTaskQueuesTheBatteryConfigurationForManagedAndroidDevices() throws Exception {
        ServerStart.applySchema(new File("home"));
        long customerId = System.nanoTime();
        // Holds the ids in creation order, so ids[0] is the managed Android device that the
        // assertions expect to receive the command.
        Long[] ids = new Long[3];
        try {
            // a managed Android device, an unmanaged Android device and a managed iOS device
            int[][] devices = {{2, 2}, {2, 4}, {1, 2}};
            for (int i = 0; i < devices.length; i++) {
                DataObject dataObject = DataAccess.constructDataObject();
                Row resource = new Row("Resource");
                resource.set("NAME", "feature-" + customerId + "-" + i);
                resource.set("RESOURCE_TYPE", 120);
                resource.set("CUSTOMER_ID", customerId);
                Row device = new Row("ManagedDevice");
                device.set("RESOURCE_ID", resource.get("RESOURCE_ID"));
                device.set("UDID", "feature-" + customerId + "-" + i);
                device.set("PLATFORM_TYPE", devices[i][0]);
                device.set("MANAGED_STATUS", devices[i][1]);
                dataObject.addRow(resource);
                dataObject.addRow(device);
                DataAccess.add(dataObject);
                // Read back after the add, so the array holds the stored keys.
                ids[i] = (Long) resource.get("RESOURCE_ID");
            }
            Properties props = new Properties();
            props.put("feature_type", 1);
            // All three ids are handed over, so the task itself has to filter out the unmanaged
            // device and the iOS device.
            props.put("devices_to_be_notified", new HashSet<Long>(Arrays.asList(ids)));
            HashMap taskInfoMap = new HashMap();
            taskInfoMap.put("taskName", "InventorySettingCommandDistributionTask");
            taskInfoMap.put("schedulerTime", System.currentTimeMillis());
            // executeAsynchronously returns before the task has run, hence the polling below.
            ApiFactoryProvider.getSchedulerAPI().executeAsynchronously("com.me.mdm.server.inv.InventorySettingCommandDistributionTask", taskInfoMap, props, "mdmPool");
            Criteria queued = new Criteria(Column.getColumn("MdCommandsToDevice", "RESOURCE_ID"), ids, QueryConstants.IN);
            // Polls up to 100 times at 100 ms, about ten seconds at most, and stops as soon as any
            // row exists for the three ids.
            for (int i = 0; i < 100 && DataAccess.get("MdCommandsToDevice", queued).isEmpty(); i++) {
                Thread.sleep(100);
            }
            // The extra 300 ms lets any further rows arrive before the count, so a command queued
            // for a second device makes the size check fail.
            Thread.sleep(300);
            DataObject commands = DataAccess.get("MdCommandsToDevice", queued);
            assertEquals(1, commands.size("MdCommandsToDevice"));
            Row command = commands.getRow("MdCommandsToDevice");
            assertEquals(ids[0], command.get("RESOURCE_ID"));
            assertEquals(DeviceCommandRepository.getInstance().getCommandID("BATTERY_CONFIGURATION"), command.get("COMMAND_ID"));
        } finally {
            for (String table : new String[]{"MdCommandsToDevice", "ManagedDevice", "Resource"}) {
                DataAccess.delete(new Criteria(Column.getColumn(table, "RESOURCE_ID"), ids, QueryConstants.IN));
            }
        }
    }
}
