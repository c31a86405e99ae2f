/*
 * Exercises the Apple TV check-in servlet on an embedded Tomcat. Each test first stores a user
 * resource and an enrollment request for it, in status 1. The put helper sends a check-in plist of
 * a given MessageType, and the enrollment request id goes in the query string as erid. The tests
 * assert status codes and the request row's UDID, its REQUEST_STATUS and its link row. Teardown
 * removes any device the servlet created for the UDID, with its notification row, before the link,
 * the request and the user.
 */
package com.me.mdm.agent.servlets.ios;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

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

/** An Apple TV checks in: its TokenUpdate makes it the device of its enrollment request. */
class AppleTVCheckInServletTest {

    /**
     * nanoTime makes the UDID and the user name unique per test instance, so teardown's lookup by
     * UDID finds only this test's device.
     */
    private final long customerId = System.nanoTime();
    private final String udid = "tv-checkin-" + customerId;
    private Long userResourceId;
    private Long erid;
    private Tomcat tomcat;
    private int port;

    @BeforeEach
    void setUp() throws Exception {
        ServerStart.applySchema(new File("home"));
        DataObject dataObject = DataAccess.constructDataObject();
        Row user = new Row("Resource");
        user.set("NAME", "tv-user-" + customerId);
        user.set("RESOURCE_TYPE", 2);
        user.set("CUSTOMER_ID", customerId);
        dataObject.addRow(user);
        Row request = new Row("DeviceEnrollmentRequest");
        // The request points at the user's RESOURCE_ID, and both rows are added in one DataObject.
        request.set("MANAGED_USER_ID", user.get("RESOURCE_ID"));
        request.set("PLATFORM_TYPE", 1);
        request.set("OWNED_BY", 1);
        // Status starts at 1, and the TokenUpdate test expects 3 afterwards.
        request.set("REQUEST_STATUS", 1);
        dataObject.addRow(request);
        DataAccess.add(dataObject);
        userResourceId = (Long) user.get("RESOURCE_ID");
        erid = (Long) request.get("ENROLLMENT_REQUEST_ID");

        tomcat = new Tomcat();
        tomcat.setBaseDir(Files.createTempDirectory("tvcheckin").toString());
        tomcat.setPort(0);
        tomcat.getConnector().setProperty("address", "127.0.0.1");
        Context context = tomcat.addContext("", null);
        Tomcat.addServlet(context, "checkin", new AppleTVCheckInServlet());
        context.addServletMappingDecoded("/checkin", "checkin");
        tomcat.start();
        port = tomcat.getConnector().getLocalPort();
    }

    @AfterEach
    void tearDown() throws Exception {
        tomcat.stop();
        tomcat.destroy();
        // A device row exists only if a request enrolled one, so the device deletes run only when
        // the lookup by UDID finds it.
        DataObject device = DataAccess.get("ManagedDevice", new Criteria(Column.getColumn("ManagedDevice", "UDID"), udid, QueryConstants.EQUAL));
        if (!device.isEmpty()) {
            Object resourceId = device.getFirstValue("ManagedDevice", "RESOURCE_ID");
            // The notification row goes first because it names the device by MANAGED_DEVICE_ID.
            DataAccess.delete(new Criteria(Column.getColumn("ManagedDeviceNotification", "MANAGED_DEVICE_ID"), resourceId, QueryConstants.EQUAL));
            DataAccess.delete(new Criteria(Column.getColumn("ManagedDevice", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
            DataAccess.delete(new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
        }
        DataAccess.delete(new Criteria(Column.getColumn("EnrollmentRequestToDevice", "ENROLLMENT_REQUEST_ID"), erid, QueryConstants.EQUAL));
        DataAccess.delete(new Criteria(Column.getColumn("DeviceEnrollmentRequest", "ENROLLMENT_REQUEST_ID"), erid, QueryConstants.EQUAL));
        DataAccess.delete(new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), userResourceId, QueryConstants.EQUAL));
    }

    /**
     * The query is appended to the path as given, so "" sends no erid at all. Only the status code
     * is returned, so a refused request raises nothing here.
     */
    private int put(String query, String messageType, String extra) throws Exception {
        String plist = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict>"
                + "<key>MessageType</key><string>" + messageType + "</string>"
                + "<key>UDID</key><string>" + udid + "</string>" + extra + "</dict></plist>";
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/checkin" + query).openConnection();
        connection.setRequestMethod("PUT");
        connection.setDoOutput(true);
        // The Apple MDM check-in content type is set on every request, so a refusal here is not
        // caused by the content type.
        connection.setRequestProperty("Content-Type", "application/x-apple-aspen-mdm-checkin");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(plist.getBytes(StandardCharsets.UTF_8));
        }
        return connection.getResponseCode();
    }

    /**
     * Reads the request row again from the database each time, so assertions see what the servlet
     * wrote.
     */
    private Row request() throws Exception {
        return DataAccess.get("DeviceEnrollmentRequest", new Criteria(Column.getColumn("DeviceEnrollmentRequest", "ENROLLMENT_REQUEST_ID"), erid, QueryConstants.EQUAL)).getRow("DeviceEnrollmentRequest");
    }

    @Test
    void tokenUpdateEnrollsTheDevice() throws Exception {
        // A TokenUpdate carrying base64 token data, PushMagic and Topic must move the request from
        // status 1 to 3 and add an EnrollmentRequestToDevice row for it.
        assertEquals(200, put("?erid=" + erid, "TokenUpdate", "<key>Token</key><data>dG9rZW4=</data><key>PushMagic</key><string>magic</string><key>Topic</key><string>topic</string>"));
        assertEquals(3, ((Number) request().get("REQUEST_STATUS")).intValue());
        Row tie = DataAccess.get("EnrollmentRequestToDevice", new Criteria(Column.getColumn("EnrollmentRequestToDevice", "ENROLLMENT_REQUEST_ID"), erid, QueryConstants.EQUAL)).getRow("EnrollmentRequestToDevice");
        assertNotNull(tie);
    }

    @Test
    void authenticateStoresTheUdidOnItsEnrollmentRequestAndOneOfNoRequestIsForbidden() throws Exception {
        // Authenticate with a valid erid must write the UDID onto the request. Adding 1,000,000
        // gives an id with no request, which must get 403.
        assertEquals(200, put("?erid=" + erid, "Authenticate", ""));
        assertEquals(udid, request().get("UDID"));
        assertEquals(403, put("?erid=" + (erid + 1000000), "Authenticate", ""));
    }

    @Test
    void aCheckInWithoutItsEnrollmentRequestOrOfAnotherTypeIsRefused() throws Exception {
        // A missing erid and an unhandled message type each get 400. Since UDID stays null,
        // neither refused call wrote to the request.
        assertEquals(400, put("", "Authenticate", ""));
        assertEquals(400, put("?erid=" + erid, "UserAuthenticate", ""));
        assertEquals(null, request().get("UDID"));
    }
}
