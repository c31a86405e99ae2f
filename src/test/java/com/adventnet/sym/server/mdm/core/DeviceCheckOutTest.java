/*
 * Each test starts from one managed Apple device, made of Resource, ManagedDevice and
 * DeviceEnrollmentRequest rows that share a udid built from customerId. Each test ends by deleting
 * the rows the flow may have written. checkOut builds the inputs the Apple check-in queue receives
 * for a CheckOut message and passes them to AppleCheckinQueueUtil.processCheckinQueue, so the
 * tests drive the queue handler itself. The three tests differ only in the device's state before
 * check-out: deprovisioned, holding a recent profile, or set to status 11. Each checks how
 * check-out changes ManagedDevice, command status, profiles or history.
 */
package com.adventnet.sym.server.mdm.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.command.DeviceCommandRepository;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.mdm.agent.util.AppleCheckinQueueUtil;
import com.me.mdm.server.command.CommandStatusHandler;
import com.me.mdm.server.enrollment.deprovision.DeprovisionRequest;
import com.me.server.start.ServerStart;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** A device's CheckOut message, queued by the Apple check-in, retires a deprovisioned device and unmanages any other. */
class DeviceCheckOutTest {

    /**
     * A nanoTime customer id keeps the customer, the udid and the queue file name of one test
     * apart from those of other runs.
     */
    private final long customerId = System.nanoTime();
    private final String udid = "checkout-" + customerId;
    /**
     * Filled by the setup from the stored rows and used by the tests' queries and by cleanup.
     */
    private Long resourceId;
    private Long erid;

    @BeforeEach
    void addManagedDevice() throws Exception {
        ServerStart.applySchema(new File("home"));
        DataObject dataObject = DataAccess.constructDataObject();
        Row resource = new Row("Resource");
        resource.set("NAME", udid);
        resource.set("RESOURCE_TYPE", 120);
        resource.set("CUSTOMER_ID", customerId);
        Row device = new Row("ManagedDevice");
        // The ManagedDevice row takes its RESOURCE_ID from the Resource row before either is
        // stored, so both rows carry one key in the same add.
        device.set("RESOURCE_ID", resource.get("RESOURCE_ID"));
        device.set("UDID", udid);
        device.set("PLATFORM_TYPE", 1);
        device.set("MANAGED_STATUS", 2);
        device.set("OWNED_BY", 1);
        Row request = new Row("DeviceEnrollmentRequest");
        request.set("UDID", udid);
        request.set("REQUEST_STATUS", 3);
        dataObject.addRow(resource);
        dataObject.addRow(device);
        dataObject.addRow(request);
        DataAccess.add(dataObject);
        // The ids are read back after the add, so the fields hold the keys the stored rows ended
        // up with.
        resourceId = (Long) resource.get("RESOURCE_ID");
        erid = (Long) request.get("ENROLLMENT_REQUEST_ID");
    }

    @AfterEach
    void removeDevice() throws Exception {
        // Rows are cleared by resource id in every table the tests or handlers may write; the
        // enrollment request has no resource id and is deleted by its own id.
        for (String table : new String[]{"DeprovisionHistory", "CommandHistory", "MdCommandsToDevice", "RecentProfileForResource", "ManagedDevice", "Resource"}) {
            DataAccess.delete(new Criteria(Column.getColumn(table, "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
        }
        DataAccess.delete(new Criteria(Column.getColumn("DeviceEnrollmentRequest", "ENROLLMENT_REQUEST_ID"), erid, QueryConstants.EQUAL));
    }

    /**
     * Sends a CheckOut message as the queue would pass it: the plist map holds the device's UDID
     * and message type, and the JSON links the enrollment request id as a string.
     */
    private void checkOut() {
        JSONObject deviceJSON = new JSONObject();
        deviceJSON.put("ENROLLMENT_REQUEST_ID", String.valueOf(erid));
        deviceJSON.put("platform", "iOS");
        HashMap hashPlist = new HashMap();
        hashPlist.put("UDID", udid);
        hashPlist.put("MessageType", "CheckOut");
        DCQueueData queueData = new DCQueueData();
        // The file name joins customer id and udid, so customerId 5 gives "5-checkout-5.txt"; the
        // customer id also goes in the extension table data.
        queueData.fileName = customerId + "-" + udid + ".txt";
        queueData.postTime = System.currentTimeMillis();
        queueData.queueExtnTableData = new HashMap();
        queueData.queueExtnTableData.put("CUSTOMER_ID", customerId);
        AppleCheckinQueueUtil.processCheckinQueue("CheckOut", deviceJSON, hashPlist, queueData);
    }

    /**
     * Returns null once the ManagedDevice row is gone, which the trash test asserts directly.
     */
    private Row device() throws Exception {
        return DataAccess.get("ManagedDevice", new Criteria(Column.getColumn("ManagedDevice", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL)).getRow("ManagedDevice");
    }

    @Test
    void aDeprovisionedDeviceIsRetiredWhenItChecksOut() throws Exception {
        // Deprovisioning queues a CorporateWipe, whose recorded status before check-out is
        // expected to be 1.
        ManagedDeviceHandler.getInstance().deprovisionDevice(new DeprovisionRequest(customerId, null, null, 1, 3, "left the company", Collections.singletonList(resourceId)));
        Long wipe = DeviceCommandRepository.getInstance().getCommandID("CorporateWipe");
        assertEquals(1, CommandStatusHandler.getRecentCommandInfo(resourceId, wipe).getInt("COMMAND_STATUS"));

        checkOut();

        // After check-out the device is expected at status 11 with the retire remark key. The wipe
        // command moves from status 1 to 2, the history's WIPE_PENDING clears, and the
        // deprovisioning comment is kept.
        assertEquals(11, ((Number) device().get("MANAGED_STATUS")).intValue());
        assertEquals("mdm.deprovision.retire_remark", device().get("REMARKS"));
        assertEquals(2, CommandStatusHandler.getRecentCommandInfo(resourceId, wipe).getInt("COMMAND_STATUS"));
        Row history = DataAccess.get("DeprovisionHistory", new Criteria(Column.getColumn("DeprovisionHistory", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL)).getRow("DeprovisionHistory");
        assertEquals(Boolean.FALSE, history.get("WIPE_PENDING"));
        assertEquals("left the company", ManagedDeviceHandler.getInstance().getDeprovisionComment(resourceId));
    }

    @Test
    void aDeviceThatLeavesByItselfIsUnmanagedAndLosesItsProfiles() throws Exception {
        DataObject dataObject = DataAccess.constructDataObject();
        Row profile = new Row("RecentProfileForResource");
        profile.set("RESOURCE_ID", resourceId);
        profile.set("PROFILE_ID", customerId);
        profile.set("COLLECTION_ID", customerId);
        // Stored with MARKED_FOR_DELETE false, so the assert after check-out proves that the
        // handler set the flag.
        profile.set("MARKED_FOR_DELETE", false);
        dataObject.addRow(profile);
        DataAccess.add(dataObject);

        checkOut();

        assertEquals(4, ((Number) device().get("MANAGED_STATUS")).intValue());
        assertEquals("dc.mdm.profile.ios.remarks.removed_from_device", device().get("REMARKS"));
        Row recent = DataAccess.get("RecentProfileForResource", new Criteria(Column.getColumn("RecentProfileForResource", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL)).getRow("RecentProfileForResource");
        assertEquals(Boolean.TRUE, recent.get("MARKED_FOR_DELETE"));
    }

    @Test
    void aRetiredDeviceInTheTrashIsDeletedWhenItChecksOut() throws Exception {
        // With the device set to status 11 before check-out, the handler is expected to remove
        // both the ManagedDevice and the Resource row.
        ManagedDeviceHandler.getInstance().updateManagedDeviceStatus(Collections.singletonList(resourceId), 11);

        checkOut();

        assertEquals(null, device());
        assertEquals(null, DataAccess.get("Resource", new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL)).getRow("Resource"));
    }
}
