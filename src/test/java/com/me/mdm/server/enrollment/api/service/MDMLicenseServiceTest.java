/*
 * Stores two managed devices for a fixed customer, asks MDMLicenseService to resolve the licence
 * shortfall for one of them, and expects an APIHTTPException. It then checks that the other
 * device's managed status is unchanged and that LicenseMessageHandler reports false for the
 * customer. The rows are written and removed with plain JDBC, both before and after the tests.
 */
package com.me.mdm.server.enrollment.api.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.sym.server.mdm.message.LicenseMessageHandler;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.server.enrollment.api.model.LicenseResolveModel;
import com.me.server.start.ServerStart;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The mobile licence stays in force: without a licence no shortfall is resolved and enrolling is reported as full. */
class MDMLicenseServiceTest {

    /**
     * Fixed ids, so setUp runs clean first to drop rows from an earlier run before inserting.
     */
    private static final long CUSTOMER = 987201L;
    private static final long[] DEVICES = {987211L, 987212L};

    @BeforeAll
    static void setUp() throws Exception {
        System.setProperty("server.home", new File("home").getAbsolutePath());
        ServerStart.applySchema(new File("home"));
        clean();
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement resource = connection.prepareStatement("INSERT INTO Resource (RESOURCE_ID, NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, ?, 120, ?)");
             PreparedStatement device = connection.prepareStatement("INSERT INTO ManagedDevice (RESOURCE_ID, UDID, PLATFORM_TYPE, MANAGED_STATUS) VALUES (?, ?, 2, 2)")) {
            // Each id gets a Resource row for the customer and a ManagedDevice row with the same
            // id. The type, platform and status are fixed in the SQL.
            for (long id : DEVICES) {
                resource.setLong(1, id);
                resource.setString(2, "device-" + id);
                resource.setLong(3, CUSTOMER);
                resource.executeUpdate();
                device.setLong(1, id);
                device.setString(2, "udid-" + id);
                device.executeUpdate();
            }
        }
    }

    @AfterAll
    static void clean() throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement device = connection.prepareStatement("DELETE FROM ManagedDevice WHERE RESOURCE_ID IN (?, ?)");
             PreparedStatement resource = connection.prepareStatement("DELETE FROM Resource WHERE RESOURCE_ID IN (?, ?)")) {
            // The ManagedDevice rows are deleted before the Resource rows, and each statement is
            // bound to both ids.
            for (PreparedStatement delete : new PreparedStatement[]{device, resource}) {
                delete.setLong(1, DEVICES[0]);
                delete.setLong(2, DEVICES[1]);
                delete.executeUpdate();
            }
        }
    }

    @Test
    void shortfallIsNotResolvedWithoutALicence() throws Exception {
        LicenseResolveModel model = new LicenseResolveModel();
        model.setCustomerId(CUSTOMER);
        // Only the first device is named in the request.
        model.setDeviceIds(Collections.singletonList(DEVICES[0]));
        assertThrows(APIHTTPException.class, () -> new MDMLicenseService().resolveMDMLicenseCount(model));
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement status = connection.prepareStatement("SELECT MANAGED_STATUS FROM ManagedDevice WHERE RESOURCE_ID = ?")) {
            // The second device, which the request did not name, must still have the
            // MANAGED_STATUS 2 it was inserted with after the refused call.
            status.setLong(1, DEVICES[1]);
            try (ResultSet row = status.executeQuery()) {
                row.next();
                assertEquals(2, row.getInt(1));
            }
        }
        assertFalse(new LicenseMessageHandler().getMessageStatus(CUSTOMER));
    }
}
