/*
 * Seeds two native-agent Android devices and one collection, with only the first device having the
 * collection as its own recent profile. It then runs AndroidCollectionCommandTask.blackListApp for
 * both devices. The test expects the direct-blocklist flag only on the first device's collection
 * row, and one BlacklistAppInDevice command row for each device. The finally block deletes the
 * rows by the two device ids and the collection id.
 */
package com.adventnet.sym.server.mdm.config.task.android;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.command.DeviceCommandRepository;
import com.adventnet.sym.server.mdm.config.task.AndroidCollectionCommandTask;
import com.adventnet.sym.server.mdm.config.task.CollectionCommandTaskData;
import com.me.server.start.ServerStart;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/** A blocklist collection sent to native-agent Android devices: marked direct where deployed to the device itself, and queued. */
class NativeAgentCollectionCommandTaskTest {

    @Test
    void blocklistingQueuesTheCommandAndMarksDirectDeployments() throws Exception {
        ServerStart.applySchema(new File("home"));
        // The two device ids are consecutive nanoTime values; the collection id is read from the
        // clock separately.
        Long direct = System.nanoTime();
        Long viaGroup = direct + 1;
        Long collection = System.nanoTime();
        List<Long> devices = Arrays.asList(direct, viaGroup);
        try {
            DataObject rows = DataAccess.constructDataObject();
            Row blocklist = new Row("Collection");
            blocklist.set("COLLECTION_ID", collection);
            blocklist.set("COLLECTION_NAME", "blocklist-" + collection);
            rows.addRow(blocklist);
            // Both devices get identical Resource and ManagedDevice values, so the recent-profile
            // row below is their only difference.
            for (Long device : devices) {
                Row resource = new Row("Resource");
                resource.set("RESOURCE_ID", device);
                resource.set("NAME", "seq-test-" + device);
                resource.set("RESOURCE_TYPE", 121);
                rows.addRow(resource);
                Row managed = new Row("ManagedDevice");
                managed.set("RESOURCE_ID", device);
                managed.set("PLATFORM_TYPE", 2);
                managed.set("AGENT_TYPE", 2);
                rows.addRow(managed);
            }
            // Only direct gets this row, with the collection id as both PROFILE_ID and
            // COLLECTION_ID and not marked for delete; viaGroup has none.
            Row recent = new Row("RecentProfileForResource");
            recent.set("RESOURCE_ID", direct);
            recent.set("PROFILE_ID", collection);
            recent.set("COLLECTION_ID", collection);
            recent.set("MARKED_FOR_DELETE", false);
            rows.addRow(recent);
            DataAccess.add(rows);

            CollectionCommandTaskData taskData = new CollectionCommandTaskData();
            taskData.setCommandName("BlacklistAppInDevice");
            // Fresh ArrayLists are passed, not the fixed-size Arrays.asList views.
            taskData.setResourceList(new ArrayList<>(devices));
            taskData.setCollectionList(new ArrayList<>(Arrays.asList(collection)));
            taskData.setTaskProperties(new Properties());
            new AndroidCollectionCommandTask().blackListApp(taskData);

            assertEquals(Boolean.TRUE, directBlocklist(direct, collection));
            // assertNotEquals passes for false, null or any value other than TRUE, so viaGroup may
            // also have no flag at all.
            assertNotEquals(Boolean.TRUE, directBlocklist(viaGroup, collection));
            // Looks up the command id by name, then counts its queued rows for the two devices:
            // one each, two in all.
            Long commandId = DeviceCommandRepository.getInstance().getCommandID("BlacklistAppInDevice");
            assertEquals(2, DataAccess.get("MdCommandsToDevice", new Criteria(Column.getColumn("MdCommandsToDevice", "COMMAND_ID"), commandId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("MdCommandsToDevice", "RESOURCE_ID"), devices.toArray(), QueryConstants.IN))).size("MdCommandsToDevice"));
        } finally {
            // Each listed table has a RESOURCE_ID column, so one loop clears the command, status,
            // recent-profile, device and resource rows of both devices, in that order.
            for (String table : new String[]{"MdCommandsToDevice", "CollnToResources", "RecentProfileForResource", "ManagedDevice", "Resource"}) {
                DataAccess.delete(new Criteria(Column.getColumn(table, "RESOURCE_ID"), devices.toArray(), QueryConstants.IN));
            }
            DataAccess.delete(new Criteria(Column.getColumn("Collection", "COLLECTION_ID"), collection, QueryConstants.EQUAL));
        }
    }

    /**
     * Returns DIRECT_BLOCKLIST from the first CollnToResources row for the device and collection.
     */
    private static Object directBlocklist(Long device, Long collection) throws Exception {
        return DataAccess.get("CollnToResources", new Criteria(Column.getColumn("CollnToResources", "RESOURCE_ID"), device, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"), collection, QueryConstants.EQUAL))).getFirstValue("CollnToResources", "DIRECT_BLOCKLIST");
    }
}
