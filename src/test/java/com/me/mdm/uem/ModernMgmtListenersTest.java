/*
 * Four tests call the endpoint-side classes directly and check what they read from or do to MDM's
 * tables; the rows they need are written with plain SQL under three fixed ids. clean runs before
 * all tests, removing leftovers of an earlier run, and again after all, and also drops the feature
 * parameter from MDMFeatureParamsHandler's cache.
 */
package com.me.mdm.uem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.me.dc.integration.mdm.ModernMgmtHandler;
import com.me.dc.integration.mdm.SoMListenerForModernMgmt;
import com.me.dc.integration.mdm.UEMCGListernerImpl;
import com.me.dc.integration.mdm.windows.WindowsModernMgmtHandler;
import com.me.dc.server.license.DCLicenseImpl;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupEvent;
import com.me.mdm.server.util.MDMFeatureParamsHandler;
import com.me.server.start.ServerStart;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The endpoint management side asks MDM through the modern management API (by the listener class
 * and method names it is set up with) and reads MDM's answers.
 */
class ModernMgmtListenersTest {

    /**
     * Fixed ids, so clean can delete by them without knowing what a failed run left behind.
     */
    private static final long DEVICE = 9720001L;
    private static final long COMPUTER = 9720002L;
    private static final long TECHNICIAN = 9720003L;

    @BeforeAll
    static void setUp() throws Exception {
        ServerStart.applySchema(new File("home"));
        clean();
    }

    @AfterAll
    static void clean() throws Exception {
        // Deletes are keyed on the fixed ids and the feature name only, so no other rows are
        // touched.
        sql("DELETE FROM ManagedDevice WHERE RESOURCE_ID = " + DEVICE);
        sql("DELETE FROM Resource WHERE RESOURCE_ID = " + DEVICE);
        sql("DELETE FROM MDMFeatureParams WHERE FEATURE_NAME = 'stopUEMPopulation'");
        sql("DELETE FROM ComputerToDeviceMapping WHERE RESOURCE_ID = " + COMPUTER);
        sql("DELETE FROM UserDeviceMapping WHERE LOGIN_ID = " + TECHNICIAN);
        // The cache is cleared after its row is deleted, so a later read does not see the
        // stopUEMPopulation value a test set.
        MDMFeatureParamsHandler.getInstance().clearCache();
    }

    private static void sql(String statement) throws Exception {
        RelationalAPI.getInstance().execute(statement);
    }

    @Test
    void endpointSideReadsMdmFeatureParameter() {
        MDMFeatureParamsHandler.updateMDMFeatureParameter("stopUEMPopulation", true);
        assertTrue(SoMListenerForModernMgmt.isStopUEMPopulationEnabled());
    }

    @Test
    void endpointLicenceCountsMdmManagedDevices() throws Exception {
        // Counts before and after one inserted device, so the check holds whatever other managed
        // devices exist.
        int before = new DCLicenseImpl().getManagedMobileDevicesCount();
        sql("INSERT INTO Resource (RESOURCE_ID, NAME, RESOURCE_TYPE) VALUES (" + DEVICE + ", 'uem-test-device', 120)");
        sql("INSERT INTO ManagedDevice (RESOURCE_ID, UDID, PLATFORM_TYPE, MANAGED_STATUS) VALUES (" + DEVICE + ", 'uem-test-udid', 2, 2)");
        assertEquals(before + 1, new DCLicenseImpl().getManagedMobileDevicesCount());
    }

    @Test
    void computerWithoutItsCustomerIsNotPostedToMdm() {
        // as the enrollment servlet hands a managed computer's details over; the customer ID is missing
        JSONObject computer = new JSONObject().put("FULL_NAME", "uem-test-pc").put("DOMAIN_ROLE", 1).put("DOMAIN_NETBIOS_NAME", "WORKGROUP");
        // The computer's JSON is keyed by its resource id as text; without CUSTOMER_ID the handler
        // is expected to send nothing and so return an empty object.
        JSONObject answer = new WindowsModernMgmtHandler(ModernMgmtHandler.RESOURCE_MANAGED)
                .modernMgmtCapableResourceManaged(new JSONObject().put(String.valueOf(COMPUTER), computer));
        assertEquals(0, answer.length(), "no request was made, so there is no answer: " + answer);
    }

    @Test
    void computersLeavingTechnicianGroupLeaveTechnicianDeviceScope() throws Exception {
        sql("INSERT INTO ComputerToDeviceMapping (RESOURCE_ID, DEVICE_ID) VALUES (" + COMPUTER + ", " + DEVICE + ")");
        sql("INSERT INTO UserDeviceMapping (LOGIN_ID, RESOURCE_ID) VALUES (" + TECHNICIAN + ", " + DEVICE + ")");
        // cgProperties carries the deleted group's members and technicians as Long arrays under
        // these keys.
        CustomGroupEvent event = new CustomGroupEvent(1L, 1L);
        event.cgProperties.put("GroupMemberLongList", new Long[]{COMPUTER});
        event.cgProperties.put("TechnicianLongList", new Long[]{TECHNICIAN});
        new UEMCGListernerImpl().customGroupDeleted(event);
        // Any remaining UserDeviceMapping row for the technician fails the test; the device was
        // mapped to him through the computer in the deleted group.
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             ResultSet rows = connection.createStatement().executeQuery("SELECT 1 FROM UserDeviceMapping WHERE LOGIN_ID = " + TECHNICIAN)) {
            assertFalse(rows.next());
        }
    }
}
