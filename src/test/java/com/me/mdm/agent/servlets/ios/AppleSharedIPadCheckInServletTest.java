/*
 * Stores a user, a device resource with its ManagedDevice row, and an enrollment request tied to
 * the device's UDID. It then serves AppleSharedIPadCheckInServlet at /checkin from an embedded
 * Tomcat on a free loopback port. The test PUTs SetBootstrapToken plists, once with a token and
 * once without, and reads the device's MdDeviceBootstrapToken rows after each. tearDown stops the
 * server and deletes the token, device, request and both resource rows.
 */
package com.me.mdm.agent.servlets.ios;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.server.start.ServerStart;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** A Shared iPad (a Mac check-in) keeps its bootstrap token through SetBootstrapToken, and clears it the same way. */
class AppleSharedIPadCheckInServletTest {

    private final long customerId = System.nanoTime();
    /**
     * The same UDID goes into the plist, the request row and the device rows, so all of them name
     * one device.
     */
    private final String udid = "ipad-checkin-" + customerId;
    private Long userResourceId;
    private Long deviceId;
    private Long erid;
    private Tomcat tomcat;
    private int port;

    @BeforeEach
    void setUp() throws Exception {
        ServerStart.applySchema(new File("home"));
        DataObject dataObject = DataAccess.constructDataObject();
        Row user = new Row("Resource");
        user.set("NAME", "ipad-user-" + customerId);
        user.set("RESOURCE_TYPE", 2);
        user.set("CUSTOMER_ID", customerId);
        // The device is a second Resource row. Its generated id is copied into ManagedDevice's
        // RESOURCE_ID and later kept as deviceId for every lookup.
        Row resource = new Row("Resource");
        resource.set("NAME", udid);
        resource.set("RESOURCE_TYPE", 120);
        resource.set("CUSTOMER_ID", customerId);
        Row device = new Row("ManagedDevice");
        device.set("RESOURCE_ID", resource.get("RESOURCE_ID"));
        device.set("UDID", udid);
        device.set("PLATFORM_TYPE", 1);
        device.set("MANAGED_STATUS", 2);
        // The request carries both the user's id and the device UDID; its generated
        // ENROLLMENT_REQUEST_ID is sent as erid.
        Row request = new Row("DeviceEnrollmentRequest");
        request.set("MANAGED_USER_ID", user.get("RESOURCE_ID"));
        request.set("UDID", udid);
        request.set("REQUEST_STATUS", 3);
        dataObject.addRow(user);
        dataObject.addRow(resource);
        dataObject.addRow(device);
        dataObject.addRow(request);
        // All four rows go in one add, and the three ids are read back from the row objects
        // afterwards.
        DataAccess.add(dataObject);
        userResourceId = (Long) user.get("RESOURCE_ID");
        deviceId = (Long) resource.get("RESOURCE_ID");
        erid = (Long) request.get("ENROLLMENT_REQUEST_ID");

        tomcat = new Tomcat();
        tomcat.setBaseDir(Files.createTempDirectory("ipadcheckin").toString());
        // Port 0 picks a free port, read back by getLocalPort after start; the connector listens
        // only on the loopback address.
        tomcat.setPort(0);
        tomcat.getConnector().setProperty("address", "127.0.0.1");
        Context context = tomcat.addContext("", null);
        Tomcat.addServlet(context, "checkin", new AppleSharedIPadCheckInServlet());
        context.addServletMappingDecoded("/checkin", "checkin");
        tomcat.start();
        port = tomcat.getConnector().getLocalPort();
    }

    @AfterEach
    void tearDown() throws Exception {
        tomcat.stop();
        tomcat.destroy();
        // The token rows go first, then the device row and the request, and last both Resource
        // rows through one IN criteria.
        DataAccess.delete(new Criteria(Column.getColumn("MdDeviceBootstrapToken", "RESOURCE_ID"), deviceId, QueryConstants.EQUAL));
        DataAccess.delete(new Criteria(Column.getColumn("ManagedDevice", "RESOURCE_ID"), deviceId, QueryConstants.EQUAL));
        DataAccess.delete(new Criteria(Column.getColumn("DeviceEnrollmentRequest", "ENROLLMENT_REQUEST_ID"), erid, QueryConstants.EQUAL));
        DataAccess.delete(new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), new Long[]{deviceId, userResourceId}, QueryConstants.IN));
    }

    /**
     * Builds a SetBootstrapToken plist for this UDID, placing extra inside the dict (a
     * BootstrapToken entry or nothing). It PUTs the plist to /checkin with erid and returns the
     * HTTP status.
     */
    private int put(String extra) throws Exception {
        String plist = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict>"
                + "<key>MessageType</key><string>SetBootstrapToken</string>"
                + "<key>UDID</key><string>" + udid + "</string>" + extra + "</dict></plist>";
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/checkin?erid=" + erid).openConnection();
        connection.setRequestMethod("PUT");
        connection.setDoOutput(true);
        // Closing the output stream completes the body; getResponseCode then sends the request and
        // waits for the reply.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(plist.getBytes(StandardCharsets.UTF_8));
        }
        return connection.getResponseCode();
    }

    /**
     * Returns this device's MdDeviceBootstrapToken rows; the DataObject is empty when none is
     * stored.
     */
    private DataObject token() throws Exception {
        return DataAccess.get("MdDeviceBootstrapToken", new Criteria(Column.getColumn("MdDeviceBootstrapToken", "RESOURCE_ID"), deviceId, QueryConstants.EQUAL));
    }

    @Test
    void theBootstrapTokenIsKeptEncryptedAndCleared() throws Exception {
        // A plist with a BootstrapToken data entry must be answered with 200 and must store a row
        // for the device.
        assertEquals(200, put("<key>BootstrapToken</key><data>Ym9vdHN0cmFw</data>"));
        assertFalse(token().isEmpty());
        Object kept = token().getFirstValue("MdDeviceBootstrapToken", "BOOTSTRAP_TOKEN_ENCRYPTED");
        // The stored BOOTSTRAP_TOKEN_ENCRYPTED value must differ from the base64 text that was
        // sent.
        assertNotEquals("Ym9vdHN0cmFw", kept);
        // The same message without a BootstrapToken entry must also get 200 and must remove the
        // stored row.
        assertEquals(200, put(""));
        assertTrue(token().isEmpty());
    }
}
