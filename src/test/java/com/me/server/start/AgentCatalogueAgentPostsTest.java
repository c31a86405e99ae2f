/*
 * Starts one server on a free port for the whole class and posts agent-style requests to its USB,
 * certificate-status and compliance-scan servlets. It then checks the database rows those posts
 * leave behind. Stored rows can appear after the reply, so each test polls with await for one
 * column and then reads related columns directly. Each test derives its own resource id from
 * nanoTime so that its rows don't meet those of other tests or earlier runs. AgentServletsTest
 * supplies the agent XML body and the SQL helpers.
 */
package com.me.server.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Agents' posts that read the catalogue rows or write the tables their processors keep: USB events by device type and the USB
 * policy report, the certificate errors that become a computer's remark, and a compliance scan's status.
 */
class AgentCatalogueAgentPostsTest {

    /**
     * Shared by every test; it is started once before the first test and stopped after the last.
     */
    private static ServerStart server;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system pick a free port, and getPort then gives the port that post
        // connects to.
        System.setProperty("http.port", "0");
        server = new ServerStart(new File("home"));
        server.start();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /**
     * Sends the body with the given content type and returns only the HTTP status. Each call
     * builds a new client.
     */
    static int post(String pathAndQuery, String contentType, String body) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + pathAndQuery))
                .header("Content-Type", contentType).POST(HttpRequest.BodyPublishers.ofString(body)).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).statusCode();
    }

    /**
     * Polls up to 300 times, 100 ms apart, about 30 seconds in all, and returns the first non-null
     * value. If the value is still null it fails, using the SQL as the message, so a matching row
     * whose column is null also times out.
     */
    static Object await(String sql) throws Exception {
        Object value = null;
        for (int i = 0; i < 300 && value == null; i++) {
            Thread.sleep(100);
            value = AgentServletsTest.one(sql);
        }
        assertNotNull(value, sql);
        return value;
    }

    @Test
    void usbEventOfAReportedDeviceTypeIsStoredWithItsDeviceAndAnUnknownTypeIsDropped() throws Exception {
        // Yields an id from 9_600_000_000 to 9_699_999_999; for example a nanoTime of
        // 123_456_789_012 gives 56_789_012 and so an id of 9_656_789_012.
        long id = 9_600_000_000L + System.nanoTime() % 100_000_000L;
        // The ampersand is escaped as &amp; for the XML attribute; it is stored as a plain &,
        // which is why the query below uses a plain &.
        String device = "USBSTOR\\DISK&amp;VEN_AGC\\" + id;
        String event = " DEVICE_EVENT_TYPE=\"1\" CONNECTED_USER=\"agcdom\\bob\" DEVICE_INSERTED_TIME=\"1700000000\" DEVICE_REMOVED_TIME=\"1700000600\""
                + " TIME_DURATION=\"600\" DEVICE_EVENT_TIME=\"1700000000\" STATUS=\"1\"/>";
        // agentParams builds a DATA document, and replacing its closing tag adds two device events
        // just before it: one of a catalogued type and one of an unknown type.
        String body = AgentServletsTest.agentParams("COMPUTER_NAME", "agc" + id, "DOMAIN_NETBIOS_NAME", "agcdom", "CUSTOMER_ID", "1", "REPORT_TYPE", "1",
                "EVENT_TIME", "1700000000", "RESOURCE_ID", String.valueOf(id), "REMOTE_OFFICE_ID", "0").replace("</DATA>",
                "<InvAgentUSBDeviceEvents DEVICE_TYPE=\"DiskDrive\" DEVICE_INSTANCE_ID=\"" + device + "\" PARENT_INSTANCE_ID=\"USB\\VID_0781\" DEVICE_NAME=\"Cruzer\""
                        + " DEVICE_MANUFACTURER=\"SanDisk\"" + event
                        + "<InvAgentUSBDeviceEvents DEVICE_TYPE=\"Toaster\" DEVICE_INSTANCE_ID=\"TOASTER\\" + id + "\" PARENT_INSTANCE_ID=\"ROOT\" DEVICE_NAME=\"Toaster\""
                        + event + "</DATA>");
        // actionToCall=1 is the device-event report.
        assertEquals(200, post("/USBReportServlet?actionToCall=1", "application/xml", body));
        // The removed time is sent in seconds (1700000600) and read back in milliseconds
        // (1700000600000). The join shows that the event row is linked to a device row.
        assertEquals(1700000600000L, await("SELECT e.DEVICE_REMOVED_TIME FROM InvUSBDeviceEvents e JOIN InvUSBDeviceDetails d ON d.USB_DEVICE_ID = e.USB_DEVICE_ID"
                + " WHERE e.RESOURCE_ID = " + id));
        assertEquals("SanDisk", AgentServletsTest.one("SELECT d.DEVICE_MANUFACTURER FROM InvUSBDeviceDetails d JOIN USBDeviceType t"
                + " ON t.RESOURCE_TYPE_ID = d.USB_DEVICE_TYPE_ID WHERE t.DEVICENAME = 'DiskDrive' AND d.DEVICE_INSTANCE_ID = 'USBSTOR\\DISK&VEN_AGC\\" + id + "'"));
        // Not polled, because the await above has already waited for this post. An unknown type
        // such as Toaster leaves no device row.
        assertNull(AgentServletsTest.one("SELECT USB_DEVICE_ID FROM InvUSBDeviceDetails WHERE DEVICE_INSTANCE_ID = 'TOASTER\\" + id + "'"));
    }

    @Test
    void usbEventOfANewDeviceThatNamesNoParentIsStored() throws Exception {
        long id = 9_600_000_000L + System.nanoTime() % 100_000_000L;
        // The event carries no PARENT_INSTANCE_ID attribute, so the device row must accept a null
        // parent.
        String body = AgentServletsTest.agentParams("COMPUTER_NAME", "agc" + id, "DOMAIN_NETBIOS_NAME", "agcdom", "CUSTOMER_ID", "1", "REPORT_TYPE", "1",
                "EVENT_TIME", "1700000000", "RESOURCE_ID", String.valueOf(id), "REMOTE_OFFICE_ID", "0").replace("</DATA>",
                "<InvAgentUSBDeviceEvents DEVICE_TYPE=\"DiskDrive\" DEVICE_INSTANCE_ID=\"USBSTOR\\DISK&amp;VEN_NOP\\" + id + "\" DEVICE_NAME=\"Cruzer\""
                        + " DEVICE_EVENT_TYPE=\"1\" CONNECTED_USER=\"agcdom\\bob\" DEVICE_INSERTED_TIME=\"1700000000\" DEVICE_REMOVED_TIME=\"1700000600\""
                        + " TIME_DURATION=\"600\" DEVICE_EVENT_TIME=\"1700000000\" STATUS=\"1\"/></DATA>");
        assertEquals(200, post("/USBReportServlet?actionToCall=1", "application/xml", body));
        assertEquals(1700000600000L, await("SELECT e.DEVICE_REMOVED_TIME FROM InvUSBDeviceEvents e JOIN InvUSBDeviceDetails d ON d.USB_DEVICE_ID = e.USB_DEVICE_ID"
                + " WHERE d.PARENT_INSTANCE_ID IS NULL AND e.RESOURCE_ID = " + id));
    }

    @Test
    void usbPolicyReportOfAComputerRecordsItsBlockedAndUnblockedTypes() throws Exception {
        long id = 9_600_000_000L + System.nanoTime() % 100_000_000L;
        // actionToCall=2 takes a JSON list of per-computer policies, where blocked_list and
        // unblocked_list hold device-type ids.
        assertEquals(200, post("/USBReportServlet?actionToCall=2&customerId=1&computer=agc" + id + "&domain=agcdom&resourceid=" + id + "&remoffId=0",
                "application/json", "[{\"resourceId\":" + id + ",\"configType\":1,\"blocked_list\":\"2,4\",\"unblocked_list\":\"1\"}]"));
        // Type ids 2 and 4 are stored by name, joined with a comma and a space, in the order they
        // were sent.
        assertEquals("DiskDrive, CDROM", await("SELECT BLOCKED_LIST FROM ResourceUSBDeviceDetails WHERE RESOURCE_ID = " + id));
        // The unblocked type id 1 is stored as a message key, not as a display name.
        assertEquals("dc.conf.usconfig.mouse", AgentServletsTest.one("SELECT UNBLOCKED_LIST_I18N FROM ResourceUSBDeviceDetails WHERE RESOURCE_ID = " + id));
        // 0 blocked, 1 unblocked, 2 unchanged
        assertEquals(0, ((Number) await("SELECT DISK_DRIVE FROM USBGroupedSummaryForResource WHERE RESOURCE_ID = " + id)).intValue());
        assertEquals(1, ((Number) AgentServletsTest.one("SELECT MOUSE FROM USBGroupedSummaryForResource WHERE RESOURCE_ID = " + id)).intValue());
        // Printer is in neither list, so its column keeps the unchanged code, 2.
        assertEquals(2, ((Number) AgentServletsTest.one("SELECT PRINTER FROM USBGroupedSummaryForResource WHERE RESOURCE_ID = " + id)).intValue());
    }

    @Test
    void certificateErrorsReportedByAnAgentBecomeItsRemarkAndAnUnknownCodeIsRefused() throws Exception {
        long id = 9_600_000_000L + System.nanoTime() % 100_000_000L;
        // Seeds a managed computer with a placeholder remark, so a change of the remark can be
        // seen.
        AgentServletsTest.run("INSERT INTO ManagedComputer (RESOURCE_ID, MANAGED_STATUS, REMARKS) VALUES (" + id + ", 61, '--')");
        // Code 8003 is turned into the remark text checked below.
        assertEquals(200, post("/CertStatusServlet?actionToCall=sslerrorstatus&statusCode=8003&ResourceID=" + id + "&computerName=agcpc", "text/plain", ""));
        assertEquals("The server certificate could not be put in place on the computer, error 8003.",
                AgentServletsTest.one("SELECT REMARKS FROM ManagedComputer WHERE RESOURCE_ID = " + id));
        // Code 93002 is recorded in the per-computer error-code table.
        assertEquals(200, post("/CertStatusServlet?actionToCall=sslerrorstatus&statusCode=93002&ResourceID=" + id + "&computerName=agcpc", "text/plain", ""));
        assertEquals(93002, ((Number) AgentServletsTest.one("SELECT ERROR_CODE FROM ManagedComputerToErrCode WHERE RESOURCE_ID = " + id)).intValue());
        // A code the servlet does not know is refused with status 500.
        assertEquals(500, post("/CertStatusServlet?actionToCall=sslerrorstatus&statusCode=12345&ResourceID=" + id + "&computerName=agcpc", "text/plain", ""));
    }

    @Test
    void complianceDiffScanFollowingTheStoredScanRecordsItsStatusAndClearsTheScanError() throws Exception {
        long id = 9_600_000_000L + System.nanoTime() % 100_000_000L;
        // Seeds a prior scan at 1700000000 with status id 304, plus a pending scan error with code
        // 7.
        AgentServletsTest.run("INSERT INTO ManagedComputer (RESOURCE_ID, MANAGED_STATUS, INSTALLATION_STATUS) VALUES (" + id + ", 61, 22)",
                "INSERT INTO ComplianceClientScanStatus (RESOURCE_ID, COLLECTION_ID, SCAN_STATUS, SCAN_STATUS_ID, LAST_SCAN_TIME_AGENT) VALUES (" + id
                        + ", 5, 2, 304, 1700000000)", "INSERT INTO ComplianceClientScanError (RESOURCE_ID, ERROR_CODE) VALUES (" + id + ", 7)");
        // prevScanTime equals the stored LAST_SCAN_TIME_AGENT, so the server treats this diff scan
        // as following the stored scan, and currScanTime becomes the new scan time.
        assertEquals(200, post("/ComplianceScanServlet?actionToCall=compliance-scan&computerName=agc" + id + "&domainName=agcdom&isDiffScan=1&customerId=1",
                "application/json", "{\"AgentParams\":{\"RESOURCE_ID\":\"" + id + "\",\"COLLECTION_ID\":\"5\",\"prevScanTime\":\"1700000000\","
                        + "\"currScanTime\":\"1700000600\"},\"update\":{\"overall-percentage\":\"80\"}}"));
        // Filtering on the new time makes await wait for the update rather than return the seeded
        // row at once.
        assertEquals(1700000600L, await("SELECT LAST_SCAN_TIME_AGENT FROM ComplianceClientScanStatus WHERE LAST_SCAN_TIME_AGENT = 1700000600 AND RESOURCE_ID = " + id));
        // The status id stays 304 after the update.
        assertEquals(304, ((Number) AgentServletsTest.one("SELECT SCAN_STATUS_ID FROM ComplianceClientScanStatus WHERE RESOURCE_ID = " + id)).intValue());
        // the error is cleared right after the status is written
        Object error = 7;
        // await waits for a non-null value, so a separate loop waits here for the error row to
        // vanish: up to 50 tries, 100 ms apart, about 5 seconds.
        for (int i = 0; i < 50 && error != null; i++) {
            Thread.sleep(100);
            error = AgentServletsTest.one("SELECT ERROR_CODE FROM ComplianceClientScanError WHERE RESOURCE_ID = " + id);
        }
        assertNull(error);
    }
}
