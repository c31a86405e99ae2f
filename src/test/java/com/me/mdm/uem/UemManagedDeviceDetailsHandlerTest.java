/*
 * Checks getUemManagedDeviceDetailsForUdids against one device written across ManagedDevice,
 * MdDeviceInfo and AgentContact, plus an enrollment request linked to a template. The result is
 * keyed by UDID: an unknown UDID gets no key, and the known one carries the device id, serial
 * number, managed status, last contact time and the template type as ENROLLMENT_TYPE. clean runs
 * before and after the class, deleting by the fixed ids.
 */
package com.me.mdm.uem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.adventnet.db.api.RelationalAPI;
import com.me.server.start.ServerStart;

import java.io.File;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** MDM's details of its devices, by UDID, in the form the endpoint management side reads them. */
class UemManagedDeviceDetailsHandlerTest {

    private static final long DEVICE = 9740001L;
    private static final long REQUEST = 9740002L;
    private static final long TEMPLATE = 9740003L;

    @BeforeAll
    static void setUp() throws Exception {
        ServerStart.applySchema(new File("home"));
        // Removes rows an interrupted run may have left under the fixed ids, so the inserts below
        // don't meet them.
        clean();
    }

    @AfterAll
    static void clean() throws Exception {
        sql("DELETE FROM EnrollmentTemplate WHERE TEMPLATE_ID = " + TEMPLATE);
        sql("DELETE FROM EnrollmentTemplateToRequest WHERE ENROLLMENT_REQUEST_ID = " + REQUEST);
        sql("DELETE FROM EnrollmentRequestToDevice WHERE ENROLLMENT_REQUEST_ID = " + REQUEST);
        sql("DELETE FROM AgentContact WHERE RESOURCE_ID = " + DEVICE);
        sql("DELETE FROM MdDeviceInfo WHERE RESOURCE_ID = " + DEVICE);
        sql("DELETE FROM ManagedDevice WHERE RESOURCE_ID = " + DEVICE);
    }

    private static void sql(String statement) throws Exception {
        RelationalAPI.getInstance().execute(statement);
    }

    @Test
    void detailsOfKnownUdidsOnly() throws Exception {
        sql("INSERT INTO ManagedDevice (RESOURCE_ID, UDID, PLATFORM_TYPE, MANAGED_STATUS, REMARKS, ADDED_TIME) VALUES (" + DEVICE + ", 'uem-details-udid', 2, 2, 'ok', 1000)");
        sql("INSERT INTO MdDeviceInfo (RESOURCE_ID, SERIAL_NUMBER) VALUES (" + DEVICE + ", 'SN-9740001')");
        sql("INSERT INTO AgentContact (RESOURCE_ID, LAST_CONTACT_TIME) VALUES (" + DEVICE + ", 2000)");
        // The device reaches its template in two steps: request to device, then request to
        // template.
        sql("INSERT INTO EnrollmentRequestToDevice (ENROLLMENT_REQUEST_ID, MANAGED_DEVICE_ID) VALUES (" + REQUEST + ", " + DEVICE + ")");
        sql("INSERT INTO EnrollmentTemplateToRequest (ENROLLMENT_REQUEST_ID, TEMPLATE_ID) VALUES (" + REQUEST + ", " + TEMPLATE + ")");
        // Template type 31 is expected back under ENROLLMENT_TYPE.
        sql("INSERT INTO EnrollmentTemplate (TEMPLATE_ID, TEMPLATE_TYPE) VALUES (" + TEMPLATE + ", 31)");

        // One known and one unknown UDID are asked for in a single call.
        JSONObject details = UemManagedDeviceDetailsHandler.getUemManagedDeviceDetailsForUdids(Arrays.asList("uem-details-udid", "uem-unknown-udid"));

        assertFalse(details.has("uem-unknown-udid"));
        JSONObject device = details.getJSONObject("uem-details-udid");
        assertEquals(DEVICE, device.getLong("DEVICE_ID"));
        assertEquals("SN-9740001", device.getString("SERIAL_NUMBER"));
        assertEquals(2, device.getInt("MANAGED_STATUS"));
        // The 2000 comes from AgentContact, not from ADDED_TIME 1000 in ManagedDevice.
        assertEquals(2000L, device.getLong("LAST_CONTACT_TIME"));
        assertEquals(31, device.getInt("ENROLLMENT_TYPE"));
    }
}
