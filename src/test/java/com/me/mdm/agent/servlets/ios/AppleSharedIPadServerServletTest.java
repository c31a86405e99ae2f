/*
 * Drives the Shared iPad server servlet over real HTTP. Each test seeds one managed device with
 * two commands assigned in order and starts an embedded Tomcat on a loopback port, with the
 * servlet mapped at /server. The put helper sends a plist keyed by the device UDID, and pending
 * checks whether the DeviceInformation assignment row still exists. The assertions fix the
 * exchange: a user channel gets an empty reply, an idle device channel gets the first command, and
 * its acknowledgement removes that assignment and returns the certificate-list command. Teardown
 * stops Tomcat, then deletes rows from dependent tables before the rows they point to.
 */
package com.me.mdm.agent.servlets.ios;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.command.DeviceCommandRepository;
import com.me.server.start.ServerStart;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * A Shared iPad's server requests: its pending commands are sent in turn (a bare one, then one its query creator builds),
 * the acknowledgement ends each, a user channel gets none.
 */
class AppleSharedIPadServerServletTest {

    /**
     * A per-instance value from System.nanoTime makes the UDID and both command UUIDs unique, so
     * rows left by another run or another test method cannot match this test's queries.
     */
    private final long customerId = System.nanoTime();
    private final String udid = "ipad-server-" + customerId;
    /**
     * The part before the semicolon is the request type that the idle reply is expected to carry
     * as its own string.
     */
    private final String commandUUID = "DeviceInformation;" + customerId;
    private Long deviceId;
    private Long commandId;
    /**
     * The acknowledgement reply must carry this UUID, together with a CertificateList request that
     * has a ManagedOnly key.
     */
    private final String certListUUID = "ScepPreCertList;Collection=" + customerId;
    private Long certListId;
    private Tomcat tomcat;
    private int port;

    @BeforeEach
    void setUp() throws Exception {
        // The schema under "home" must exist before any row is added.
        ServerStart.applySchema(new File("home"));
        DataObject dataObject = DataAccess.constructDataObject();
        Row resource = new Row("Resource");
        resource.set("NAME", udid);
        resource.set("RESOURCE_TYPE", 120);
        resource.set("CUSTOMER_ID", customerId);
        Row device = new Row("ManagedDevice");
        // The device row takes the resource row's RESOURCE_ID, so both rows, added in one
        // DataObject, share a key.
        device.set("RESOURCE_ID", resource.get("RESOURCE_ID"));
        device.set("UDID", udid);
        device.set("PLATFORM_TYPE", 1);
        device.set("MANAGED_STATUS", 2);
        dataObject.addRow(resource);
        dataObject.addRow(device);
        DataAccess.add(dataObject);
        // The id is read back after the add, and it keys the assignment rows and every teardown
        // delete.
        deviceId = (Long) resource.get("RESOURCE_ID");
        commandId = DeviceCommandRepository.getInstance().addCommand(commandUUID);
        DeviceCommandRepository.getInstance().assignCommandToDevices(commandId, Collections.singletonList(deviceId), 1);
        // The pause keeps the two assignments apart in time, and the test expects
        // DeviceInformation first and the certificate list only after its acknowledgement.
        Thread.sleep(5);
        certListId = DeviceCommandRepository.getInstance().addCommand(certListUUID);
        DeviceCommandRepository.getInstance().assignCommandToDevices(certListId, Collections.singletonList(deviceId), 1);

        tomcat = new Tomcat();
        tomcat.setBaseDir(Files.createTempDirectory("ipadserver").toString());
        // Port 0 makes the connector take any free port, and the port is read back only after
        // start.
        tomcat.setPort(0);
        tomcat.getConnector().setProperty("address", "127.0.0.1");
        Context context = tomcat.addContext("", null);
        Tomcat.addServlet(context, "server", new AppleSharedIPadServerServlet());
        context.addServletMappingDecoded("/server", "server");
        tomcat.start();
        port = tomcat.getConnector().getLocalPort();
    }

    @AfterEach
    void tearDown() throws Exception {
        // Stopping and destroying Tomcat before the deletes means no request can still be writing
        // rows for this device.
        tomcat.stop();
        tomcat.destroy();
        // Deletes run from dependent tables to owning ones: assignments, both commands, the
        // AgentContact rows written during the requests, the device, then the resource.
        DataAccess.delete(new Criteria(Column.getColumn("MdCommandsToDevice", "RESOURCE_ID"), deviceId, QueryConstants.EQUAL));
        DataAccess.delete(new Criteria(Column.getColumn("MdCommands", "COMMAND_ID"), new Long[]{commandId, certListId}, QueryConstants.IN));
        DataAccess.delete(new Criteria(Column.getColumn("AgentContact", "RESOURCE_ID"), deviceId, QueryConstants.EQUAL));
        DataAccess.delete(new Criteria(Column.getColumn("ManagedDevice", "RESOURCE_ID"), deviceId, QueryConstants.EQUAL));
        DataAccess.delete(new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), deviceId, QueryConstants.EQUAL));
    }

    /**
     * Returns the status code as a string and the body, with the body empty for any non-200 code,
     * because HttpURLConnection's getInputStream throws on error codes.
     */
    private String[] put(String deviceUdid, String entries) throws Exception {
        // The UDID and the extra entries are spliced into the dict without escaping, so callers
        // pass plain text or ready-made plist keys.
        String plist = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict>"
                + "<key>UDID</key><string>" + deviceUdid + "</string>" + entries + "</dict></plist>";
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/server").openConnection();
        connection.setRequestMethod("PUT");
        // setDoOutput must be true before getOutputStream, or the PUT body cannot be written.
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(plist.getBytes(StandardCharsets.UTF_8));
        }
        int code = connection.getResponseCode();
        if (code != 200) {
            return new String[]{String.valueOf(code), ""};
        }
        try (InputStream in = connection.getInputStream()) {
            return new String[]{"200", new String(in.readAllBytes(), StandardCharsets.UTF_8)};
        }
    }

    /**
     * True while the DeviceInformation assignment exists. The certificate-list assignment is not
     * checked here.
     */
    private boolean pending() throws Exception {
        return !DataAccess.get("MdCommandsToDevice", new Criteria(Column.getColumn("MdCommandsToDevice", "RESOURCE_ID"), deviceId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("MdCommandsToDevice", "COMMAND_ID"), commandId, QueryConstants.EQUAL))).isEmpty();
    }

    @Test
    void thePendingCommandIsSentAndEndedByItsAcknowledgement() throws Exception {
        // A UserID key marks the request as a user channel, which must get a 200 with an empty
        // body, leaving DeviceInformation unsent.
        String[] userChannel = put(udid, "<key>Status</key><string>Idle</string><key>UserID</key><string>u1</string>");
        assertEquals("200", userChannel[0]);
        assertEquals("", userChannel[1]);

        // On the device channel an Idle status must return the earlier-assigned command, with its
        // UUID and its request type.
        String[] idle = put(udid, "<key>Status</key><string>Idle</string>");
        assertEquals("200", idle[0]);
        assertTrue(idle[1].contains("<string>" + commandUUID + "</string>"), idle[1]);
        assertTrue(idle[1].contains("<string>DeviceInformation</string>"), idle[1]);

        // Acknowledging DeviceInformation must drop its assignment, and the same reply must
        // already hold the next command, the certificate list.
        String[] ack = put(udid, "<key>Status</key><string>Acknowledged</string><key>CommandUUID</key><string>" + commandUUID + "</string>");
        assertEquals("200", ack[0]);
        assertFalse(pending());
        assertTrue(ack[1].contains("<string>" + certListUUID + "</string>"), ack[1]);
        assertTrue(ack[1].contains("<string>CertificateList</string>") && ack[1].contains("<key>ManagedOnly</key>"), ack[1]);
    }

    @Test
    void aRequestWithoutStatusIsRefused() throws Exception {
        // A plist with only a UDID and no Status gets 400 and leaves the assignment untouched.
        assertEquals("400", put(udid, "")[0]);
        assertTrue(pending());
    }
}
