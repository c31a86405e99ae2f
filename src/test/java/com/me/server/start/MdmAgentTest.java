/*
 * Starts one server and one administrator for all tests. Each device test calls
 * computerManagedAsDevice to build a computer and a device tied by ComputerToDeviceMapping,
 * triggers a scan of the computer over HTTP, and counts the AssetScan commands left for the device
 * with assetScanQueued. The redirection test needs no rows: it checks only the Location the
 * servlet answers for a hex-encoded query.
 */
package com.me.server.start;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.db.api.RelationalAPI;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

/**
 * Through the started server: the command round trip of computers that are managed as devices too (ComputerToDeviceMapping),
 * where a scan of the computer, from the console or announced by its agent, queues the inventory scan (AssetScan) for the
 * device; and the enrollment redirection a device follows.
 */
class MdmAgentTest {

    private static ServerStart server;
    /**
     * Created once in start; its roles cover reading and writing inventory, which the scanComputer
     * call needs.
     */
    private static TestUsers.User user;
    private static long customerId;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("http.port", "0");
        server = new ServerStart(new File("home"));
        server.start();
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            user = TestUsers.add(c, "mdmagent-" + System.nanoTime(), "s3cret", "Administrator", "All_Managed_Computer", "Inventory_Read", "Inventory_Write", "Common_Read");
        }
        customerId = CustomerInfoUtil.getInstance().getDefaultCustomer();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    private static long id(String sql, Object... values) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            return TestUsers.id(c, sql, values);
        }
    }

    /** A computer the server manages that is also the managed (status 2) device of the platform: the computer's resource id and the device's. */
    private static long[] computerManagedAsDevice(int platform) throws Exception {
        // Example: a remainder of 23_456_789 gives computer 9_623_456_789. The device id, by
        // contrast, comes from the database through RETURNING.
        long computer = 9_600_000_000L + System.nanoTime() % 100_000_000L;
        id("INSERT INTO Resource (RESOURCE_ID, NAME, RESOURCE_TYPE, CUSTOMER_ID, DOMAIN_NETBIOS_NAME) VALUES (?, ?, 1, ?, 'agentdom') RETURNING RESOURCE_ID", computer, "agentpc" + computer, customerId);
        // The NAME and the domain 'agentdom' written here are the values the agent test later
        // sends as COMPUTER_NAME and DOMAIN_NETBIOS_NAME.
        id("INSERT INTO ManagedComputer (RESOURCE_ID, MANAGED_STATUS, INSTALLATION_STATUS, FULL_NAME) VALUES (?, 61, 22, ?) RETURNING RESOURCE_ID", computer, "agentpc" + computer);
        long device = id("INSERT INTO Resource (NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, 120, ?) RETURNING RESOURCE_ID", "agentpc" + computer, customerId);
        id("INSERT INTO ManagedDevice (RESOURCE_ID, UDID, PLATFORM_TYPE, MANAGED_STATUS) VALUES (?, ?, ?, 2) RETURNING RESOURCE_ID", device, "udid-" + device, platform);
        // Links computer to device by DEVICE_ID. The returned array is always {computer, device},
        // read as [0] and [1] by the tests.
        id("INSERT INTO ComputerToDeviceMapping (RESOURCE_ID, DEVICE_ID) VALUES (?, ?) RETURNING RESOURCE_ID", computer, device);
        return new long[]{computer, device};
    }

    /** How many inventory scans are pending (12) for the device. */
    private static long assetScanQueued(long device) throws Exception {
        // Joins each device command to its command row so the filter can use the command's UUID;
        // the result is the count of AssetScan entries for the device with status 12.
        return id("SELECT COUNT(*) FROM MdCommandsToDevice d JOIN MdCommands c ON c.COMMAND_ID = d.COMMAND_ID"
                + " WHERE d.RESOURCE_ID = ? AND c.COMMAND_UUID = 'AssetScan' AND d.RESOURCE_COMMAND_STATUS = 12", device);
    }

    private static void scanFromTheConsole(long computer) throws Exception {
        // A builder without a method sends GET with no body.
        HttpRequest scan = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + "/dcapi/inventory/computers/" + computer + "/scanComputer"))
                .header("Authorization", user.basic("s3cret")).build();
        HttpResponse<String> response = HttpClient.newHttpClient().send(scan, HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode(), response.body());
    }

    @Test
    void consoleScanOfAComputerManagedAsAMacQueuesTheInventoryScanForTheMac() throws Exception {
        // Platform 1 here and platform 3 in the last test are the only difference between a scan
        // that queues one AssetScan and one that queues none.
        long[] mac = computerManagedAsDevice(1);
        scanFromTheConsole(mac[0]);
        assertEquals(1, assetScanQueued(mac[1]));
    }

    @Test
    void agentsSoftwareChangeNotificationOfAnInventoriedComputerQueuesTheInventoryScanForItsDevice() throws Exception {
        long[] mac = computerManagedAsDevice(1);
        // The inventory and scan rows give the computer an inventory record with a last scan that
        // did not fail, before the agent's notification arrives.
        id("INSERT INTO InvComputer (COMPUTER_ID) VALUES (?) RETURNING COMPUTER_ID", mac[0]);
        id("INSERT INTO InvComputerScan (COMPUTER_ID, IS_LAST_SCAN_FAILED) VALUES (?, false) RETURNING COMPUTER_ID", mac[0]);
        // The names, ids and customer in AgentParams repeat those in the query string and in the
        // rows built above, so both agree with the stored computer.
        String body = "{\"AgentParams\":{\"COMPUTER_NAME\":\"agentpc" + mac[0] + "\",\"DOMAIN_NETBIOS_NAME\":\"agentdom\",\"RESOURCE_ID\":\"" + mac[0]
                + "\",\"CUSTOMER_ID\":\"" + customerId + "\",\"OS_PLATFORM\":\"1\",\"UNIQUE_VALUE\":\"agentpc" + mac[0] + "-uv\"}}";
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + "/InventoryServlet?actionToCall=1&computer=agentpc" + mac[0]
                + "&domain=agentdom&resourceid=" + mac[0] + "&customerId=" + customerId + "&scanType=0&jsonFormat=1&auditid=0&notify=true"))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body)).build();
        assertEquals(200, HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).statusCode());
        assertEquals(1, assetScanQueued(mac[1]));
    }

    @Test
    void accountDrivenUserEnrollmentIsRedirectedToTheEnrollmentWithTheTemplateOfTheHexEncodedQueryAndTheUsersId() throws Exception {
        // Hex-encodes the query that the servlet is expected to decode and put back into the
        // enrollment URL, e.g. templateToken=t1&encapiKey=k1.
        String hex = org.apache.commons.codec.binary.Hex.encodeHexString("templateToken=t1&encapiKey=k1".getBytes());
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort()
                + "/MDMEnrollmentRedirectionServlet/accountdrivenuserenrollmentredirect/" + hex + "?user-identifier=ann%40example.org")).build();
        HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        // A client from newHttpClient does not follow redirects by default, so the 302 and its
        // Location header stay visible.
        assertEquals(302, response.statusCode());
        // The decoded query comes first, and the user-identifier is appended still
        // percent-encoded, exactly as it was sent.
        assertEquals("/mdm/client/v1/enroll?templateToken=t1&encapiKey=k1&user-identifier=ann%40example.org", response.headers().firstValue("Location").orElse(null));
    }

    @Test
    void windowsDeviceOfAScannedComputerIsLeftOutOfTheDeviceScan() throws Exception {
        long[] windows = computerManagedAsDevice(3);
        scanFromTheConsole(windows[0]);
        assertEquals(0, assetScanQueued(windows[1]));
    }
}
