/*
 * Creates, before each test, one managed device with a serial number and one managed user with an
 * email, both under a customer id that is new for each test instance. An assign-user CSV is fed to
 * UserAssignmentStatusHandler. The test polls the import status until it leaves IN_PROGRESS and
 * then checks the success and failure counts and the stored device-to-user row. After each test,
 * the import status, the assignment and every added row are removed.
 */
package com.me.mdm.server.enrollment.adminenroll;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.csv.CSVImportStatusHandler;
import com.me.server.start.ServerStart;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** An assign-user CSV import of QR enrollment gives each listed managed device its user and counts the rows it cannot assign. */
class AssignUserCSVImportTest {

    /**
     * One operation key is used for processing, for reading status and for clearing it, so all
     * three must match.
     */
    private static final String OPERATION = "AndroidQR_AssignUser";
    /**
     * JUnit makes a new instance for each test method by default, so each test gets its own
     * customer, serial and email. CSV rows then match only this test's rows.
     */
    private final long customerId = System.nanoTime();
    private final String serial = "SN" + customerId;
    private final String email = "user" + customerId + "@example.test";
    private Long deviceId;
    private Long userId;

    @BeforeEach
    void addDeviceAndUser() throws Exception {
        ServerStart.applySchema(new File("home"));
        DataObject dataObject = DataAccess.constructDataObject();
        Row deviceResource = new Row("Resource");
        deviceResource.set("NAME", serial);
        deviceResource.set("RESOURCE_TYPE", 120);
        deviceResource.set("CUSTOMER_ID", customerId);
        Row device = new Row("ManagedDevice");
        // The device rows take their RESOURCE_ID from deviceResource before the add. After the
        // add, the same get calls yield the ids kept in deviceId and userId.
        device.set("RESOURCE_ID", deviceResource.get("RESOURCE_ID"));
        device.set("UDID", "udid-" + customerId);
        device.set("PLATFORM_TYPE", 2);
        device.set("MANAGED_STATUS", 2);
        Row info = new Row("MdDeviceInfo");
        info.set("RESOURCE_ID", deviceResource.get("RESOURCE_ID"));
        info.set("SERIAL_NUMBER", serial);
        Row userResource = new Row("Resource");
        userResource.set("NAME", "user" + customerId);
        userResource.set("RESOURCE_TYPE", 2);
        userResource.set("CUSTOMER_ID", customerId);
        Row user = new Row("ManagedUser");
        user.set("MANAGED_USER_ID", userResource.get("RESOURCE_ID"));
        user.set("EMAIL_ADDRESS", email);
        // Rows are added in this order: each Resource row ahead of the rows that carry its id.
        for (Row row : new Row[]{deviceResource, device, info, userResource, user}) {
            dataObject.addRow(row);
        }
        DataAccess.add(dataObject);
        deviceId = (Long) deviceResource.get("RESOURCE_ID");
        userId = (Long) userResource.get("RESOURCE_ID");
    }

    @AfterEach
    void removeAll() throws Exception {
        // The import status is cleared first, so a later run with the same operation starts
        // without a leftover status.
        new UserAssignmentStatusHandler().clearImportStatus(customerId, OPERATION);
        // The assignment row goes first, then device info, the device and its resource, then the
        // user and its resource, so each row is removed before the row its id comes from.
        DataAccess.delete(new Criteria(Column.getColumn("ManagedUserToDevice", "MANAGED_DEVICE_ID"), deviceId, QueryConstants.EQUAL));
        for (String table : new String[]{"MdDeviceInfo", "ManagedDevice", "Resource"}) {
            DataAccess.delete(new Criteria(Column.getColumn(table, "RESOURCE_ID"), deviceId, QueryConstants.EQUAL));
        }
        DataAccess.delete(new Criteria(Column.getColumn("ManagedUser", "MANAGED_USER_ID"), userId, QueryConstants.EQUAL));
        DataAccess.delete(new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), userId, QueryConstants.EQUAL));
    }

    @Test
    void theListedDeviceGetsItsUserAndAnUnknownDeviceFails() throws Exception {
        CSVImportStatusHandler handler = new UserAssignmentStatusHandler();
        // The header plus two rows: the first pairs this device's serial with the user's email,
        // and the second uses a serial that matches no device. That gives one success and one
        // failure.
        String csv = "SERIAL_NUMBER,EMAIL_ADDRESS\n" + serial + "," + email + "\nNO-SUCH-" + customerId + "," + email + "\n";
        JSONObject input = new JSONObject();
        input.put("EnrollmentTemplate", 25);
        JSONObject result = handler.processCSVFile(new ByteArrayInputStream(csv.getBytes(StandardCharsets.UTF_8)), input, customerId, OPERATION);
        // SUCCESS only means the file was taken. The assignment then runs in the background, and
        // the loop below waits for it.
        assertEquals("SUCCESS", result.get("STATUS"));
        JSONObject status = handler.getImportStatus(customerId, OPERATION);
        // Polls at most 100 times, 100 ms apart, which is about 10 seconds, and stops as soon as
        // the status is no longer IN_PROGRESS.
        for (int i = 0; i < 100 && "IN_PROGRESS".equals(status.get("STATUS")); i++) {
            Thread.sleep(100);
            status = handler.getImportStatus(customerId, OPERATION);
        }
        assertEquals("COMPLETED", status.get("STATUS"));
        // The counts are compared as 1L because the json-simple status holds them as Long, and
        // assertEquals(Object, Object) would not treat an Integer 1 as equal.
        assertEquals(1L, ((JSONObject) status.get("DETAILS")).get("SUCCESS"));
        assertEquals(1L, ((JSONObject) status.get("DETAILS")).get("FAILURE"));
        Row assignment = DataAccess.get("ManagedUserToDevice", new Criteria(Column.getColumn("ManagedUserToDevice", "MANAGED_DEVICE_ID"), deviceId, QueryConstants.EQUAL)).getRow("ManagedUserToDevice");
        assertEquals(userId, assignment.get("MANAGED_USER_ID"));
    }
}
