/*
 * Checks UEMDeviceHandler's lookups between computer resource ids and the device ids mapped to
 * them in ComputerToDeviceMapping, in both directions. It also checks the per-technician,
 * per-customer device map built from Resource, ComputerToDeviceMapping and UserResourceMapping
 * rows. Each test first deletes rows that carry its fixed ids, so a rerun against the same
 * database starts from a known state.
 */
package com.me.dc.server.uem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.server.start.ServerStart;

import java.io.File;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class UEMDeviceHandlerTest {

    @BeforeAll
    static void mapping() throws Exception {
        // The schema must exist before the deletes and inserts below can touch
        // ComputerToDeviceMapping.
        ServerStart.applySchema(new File("home"));
        // Clears leftovers by both resource id and device id, since a stale row could match on
        // either side and break the exact-list assertions.
        DataAccess.delete(new Criteria(Column.getColumn("ComputerToDeviceMapping", "RESOURCE_ID"), new Long[]{8101L, 8102L}, QueryConstants.IN));
        DataAccess.delete(new Criteria(Column.getColumn("ComputerToDeviceMapping", "DEVICE_ID"), new Long[]{9101L, 9102L}, QueryConstants.IN));
        // Only 8101 gets mapped, to 9101; 8102 and 9102 stay unmapped so each lookup also has a
        // miss to check.
        DataObject dataObject = DataAccess.constructDataObject();
        Row row = new Row("ComputerToDeviceMapping");
        row.set("RESOURCE_ID", 8101L);
        row.set("DEVICE_ID", 9101L);
        row.set("SERVICETAG", "SN-8101");
        dataObject.addRow(row);
        DataAccess.add(dataObject);
    }

    @Test
    void removedGroupMembersGiveOnlyTheDevicesOfMappedComputers() {
        // UEMCGListernerImpl passes every removed member; only computers managed as devices have one.
        assertEquals(Arrays.asList(9101L), UEMDeviceHandler.getDeviceIdFromResouceId(new Long[]{8101L, 8102L}));
        // The reverse lookup gives the single mapped computer, and a device with no row gives null
        // instead of throwing.
        assertEquals(8101L, UEMDeviceHandler.getResourceIdFromDeviceId(9101L));
        assertNull(UEMDeviceHandler.getResourceIdFromDeviceId(9102L));
    }

    @Test
    void technicianScopeGivesAllOrOnlyMappedDevicesByCustomer() throws Exception {
        // UEMUserListernerImpl hands this map to modern management as the technician's device scope.
        Long[] computers = {8201L, 8202L};
        // Leftovers from an earlier run are removed from all three tables before the fresh rows
        // are added.
        DataAccess.delete(new Criteria(Column.getColumn("ComputerToDeviceMapping", "RESOURCE_ID"), computers, QueryConstants.IN));
        DataAccess.delete(new Criteria(Column.getColumn("ComputerToDeviceMapping", "DEVICE_ID"), new Long[]{9201L, 9202L}, QueryConstants.IN));
        DataAccess.delete(new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), 7201L, QueryConstants.EQUAL));
        DataAccess.delete(new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), computers, QueryConstants.IN));
        DataObject dataObject = DataAccess.constructDataObject();
        // The loop gives computer 8201 to customer 71 with device 9201, and computer 8202 to
        // customer 72 with device 9202.
        for (int i = 0; i < computers.length; i++) {
            Row resource = new Row("Resource");
            resource.set("RESOURCE_ID", computers[i]);
            resource.set("NAME", "uem-pc-" + i);
            resource.set("RESOURCE_TYPE", 121);
            resource.set("CUSTOMER_ID", 71L + i);
            dataObject.addRow(resource);
            Row mapping = new Row("ComputerToDeviceMapping");
            mapping.set("RESOURCE_ID", computers[i]);
            mapping.set("DEVICE_ID", 9201L + i);
            dataObject.addRow(mapping);
        }
        // Login 7201 is linked only to 8201, so 8202 and its device belong to the technician only
        // when the map is not restricted to linked computers.
        Row userMapping = new Row("UserResourceMapping");
        userMapping.set("LOGIN_ID", 7201L);
        userMapping.set("RESOURCE_ID", 8201L);
        dataObject.addRow(userMapping);
        DataAccess.add(dataObject);

        // With 1 as the first argument the map under login 7201 holds only the linked computer's
        // device, keyed by its customer; customer 72 has no entry.
        assertEquals(Arrays.asList(9201L), UEMDeviceHandler.getTechnicaianCustomerDeviceMap(1, 7201L).get(7201L).get(71L));
        assertNull(UEMDeviceHandler.getTechnicaianCustomerDeviceMap(1, 7201L).get(7201L).get(72L));
        // With 0 the unlinked computer's device 9202 appears too, under its own customer 72.
        assertEquals(Arrays.asList(9202L), UEMDeviceHandler.getTechnicaianCustomerDeviceMap(0, 7201L).get(7201L).get(72L));
    }
}
