package com.adventnet.sym.webclient.mdm;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
import org.junit.jupiter.api.Test;

/** An Authenticate check-in stores the device's UDID on its enrollment request; a check-in of no enrollment request is refused. */
class IOSCheckInServletTest {

    private static final String PLIST = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict>"
            + "<key>MessageType</key><string>Authenticate</string><key>UDID</key><string>%s</string></dict></plist>";

    @Test
    void authenticateStoresTheUdidOnTheEnrollmentRequest() throws Exception {
        ServerStart.applySchema(new File("home"));
        long customerId = System.nanoTime();
        String udid = "checkin-" + customerId;
        File baseDir = Files.createTempDirectory("checkin").toFile();
        Tomcat tomcat = new Tomcat();
        Long resourceId = null, erid = null;
        try {
            DataObject dataObject = DataAccess.constructDataObject();
            Row user = new Row("Resource");
            user.set("NAME", udid);
            user.set("RESOURCE_TYPE", 2);
            user.set("CUSTOMER_ID", customerId);
            Row request = new Row("DeviceEnrollmentRequest");
            request.set("MANAGED_USER_ID", user.get("RESOURCE_ID"));
            dataObject.addRow(user);
            dataObject.addRow(request);
            DataAccess.add(dataObject);
            resourceId = (Long) user.get("RESOURCE_ID");
            erid = (Long) request.get("ENROLLMENT_REQUEST_ID");

            tomcat.setBaseDir(baseDir.getAbsolutePath());
            tomcat.setPort(0);
            tomcat.getConnector();
            Context context = tomcat.addContext("", baseDir.getAbsolutePath());
            Tomcat.addServlet(context, "checkin", new IOSCheckInServlet());
            context.addServletMappingDecoded("/checkin", "checkin");
            tomcat.start();
            String base = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/checkin?erid=";

            assertEquals(200, put(base + erid, String.format(PLIST, udid)));
            DataObject stored = DataAccess.get("DeviceEnrollmentRequest", new Criteria(Column.getColumn("DeviceEnrollmentRequest", "ENROLLMENT_REQUEST_ID"), erid, QueryConstants.EQUAL));
            assertEquals(udid, stored.getFirstValue("DeviceEnrollmentRequest", "UDID"));
            assertEquals(403, put(base + (erid + 1000000), String.format(PLIST, udid)));
        } finally {
            tomcat.stop();
            tomcat.destroy();
            if (erid != null) {
                DataAccess.delete(new Criteria(Column.getColumn("DeviceEnrollmentRequest", "ENROLLMENT_REQUEST_ID"), erid, QueryConstants.EQUAL));
            }
            if (resourceId != null) {
                DataAccess.delete(new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
            }
        }
    }

    private static int put(String url, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("PUT");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return connection.getResponseCode();
    }
}
