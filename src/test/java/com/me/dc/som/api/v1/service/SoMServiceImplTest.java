/*
 * Checks three parts of SoMServiceImpl against the live schema: which action groups the caller's
 * roles allow, how summary card positions are stored and reset, and how the enrollment summary
 * counts a customer's computers by the state of their mapped device. The enrollment test builds a
 * throwaway customer with one computer per case and deletes its Resource rows in a finally block.
 * The card test ends by restoring the default order, so later runs see the defaults again.
 */
package com.me.dc.som.api.v1.service;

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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SoMServiceImplTest {

    @BeforeAll
    static void schema() throws Exception {
        // Runs once so the tables queried by every test exist.
        ServerStart.applySchema(new File("home"));
    }

    @Test
    void resourceActionsKeepOnlyTheGroupsAndActionsTheRolesMayRun() throws Exception {
        // The null third argument is passed as is; with SOM_Write the result should be the single
        // agentActions group holding three actions.
        List<Map<String, Object>> groups = new SoMServiceImpl().getResourceActions(1L, Arrays.asList("SOM_Write"), null);
        assertEquals(1, groups.size());
        assertEquals("agentActions", groups.get(0).get("actionName"));
        assertEquals(3, ((List) groups.get(0).get("actionList")).size());
        // A role with no SoM rights gives an empty list, not a group with an empty action list.
        assertEquals(0, new SoMServiceImpl().getResourceActions(1L, Arrays.asList("Report_Read"), null).size());
    }

    @Test
    void summaryCardPositionsAreStoredAndAnEmptyBodyRestoresTheDefaults() {
        SoMServiceImpl service = new SoMServiceImpl();
        // Keys are card ids and values are positions, both as strings: card 3 to position 1, card
        // 1 to position 3, and an id 99 that matches no card.
        Map<String, String> positions = new HashMap<>();
        positions.put("3", "1");
        positions.put("1", "3");
        positions.put("99", "2");
        service.updateSummaryCardPositions(positions);
        // Card 2 keeps position 2 and no card 99 appears, so the keys come out as 3, 2, 1.
        assertEquals(Arrays.asList(3L, 2L, 1L), new ArrayList<>(service.getSoMSummaryCards().keySet()));
        // A null body resets the cards to their default order 1, 2, 3.
        service.updateSummaryCardPositions(null);
        assertEquals(Arrays.asList(1L, 2L, 3L), new ArrayList<>(service.getSoMSummaryCards().keySet()));
    }

    @Test
    void enrollmentSummaryCountsTheComputersByTheStateOfTheirDevice() throws Exception {
        // A customer id between 9,000,000 and 9,999,999 that is unlikely to clash with an earlier
        // run; for example 9,123,456 gives resources 91234560 to 91234564 and devices 91234565 to
        // 91234569.
        long customerID = 9_000_000L + System.nanoTime() % 1_000_000L;
        SoMServiceImpl service = new SoMServiceImpl();
        // Before any computer exists for the customer, the summary is null rather than a map of
        // zeros.
        assertNull(service.getMDMEnrollmentSummary(customerID));

        // device states: managed, failed, awaiting user, removed, and one computer with no device
        Integer[] deviceStates = {2, 7, 1, 10, null};
        DataObject dataObject = DataAccess.constructDataObject();
        for (int i = 0; i < deviceStates.length; i++) {
            long resourceID = customerID * 10 + i;
            long deviceID = customerID * 10 + 5 + i;
            Row resource = new Row("Resource");
            resource.set("RESOURCE_ID", resourceID);
            resource.set("NAME", "som-pc-" + resourceID);
            resource.set("RESOURCE_TYPE", 121);
            resource.set("CUSTOMER_ID", customerID);
            dataObject.addRow(resource);
            Row managed = new Row("ManagedComputer");
            managed.set("RESOURCE_ID", resourceID);
            managed.set("MANAGED_STATUS", 61);
            dataObject.addRow(managed);
            Row computer = new Row("Computer");
            computer.set("RESOURCE_ID", resourceID);
            // Alternates the OS platform between 1 and 2, so the counts below cannot depend on one
            // platform.
            computer.set("OS_PLATFORM", 1 + i % 2);
            dataObject.addRow(computer);
            // The null state adds neither a mapping nor a device row, leaving that computer as the
            // one yet to enroll.
            if (deviceStates[i] != null) {
                Row mapping = new Row("ComputerToDeviceMapping");
                mapping.set("RESOURCE_ID", resourceID);
                mapping.set("DEVICE_ID", deviceID);
                dataObject.addRow(mapping);
                Row device = new Row("ManagedDevice");
                device.set("RESOURCE_ID", deviceID);
                device.set("UDID", "som-udid-" + deviceID);
                device.set("PLATFORM_TYPE", 2);
                device.set("MANAGED_STATUS", deviceStates[i]);
                dataObject.addRow(device);
            }
        }
        DataAccess.add(dataObject);
        try {
            Map summary = service.getMDMEnrollmentSummary(customerID);
            // Five computers in total, one in each of the five cases.
            assertEquals(5, summary.get("totalEndpoints"));
            assertEquals(1, summary.get("enrollmentSuccessCount"));
            assertEquals(1, summary.get("enrollmentFailureCount"));
            assertEquals(1, summary.get("awaitingUserAssignmentCount"));
            assertEquals(1, summary.get("enrollmentRemovedCount"));
            assertEquals(1, summary.get("yetToEnrollCount"));
        } finally {
            // Cleanup keys on the customer id made for this run.
            DataAccess.delete(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
        }
    }
}
