/*
 * Starts one server for the whole class and sends it what an agent would send: an inventory scan
 * and a native component package description. It then checks the rows those posts leave in the
 * database, and reads the certificate sync view over HTTP as a newly made administrator. Posting,
 * polling and querying go through the statically imported AgentQueueAgent helpers, which take the
 * running server or plain SQL with bound values. Every test adds System.nanoTime to its computer
 * or package name, so rows left by earlier tests or runs cannot match its queries.
 */
package com.me.server.start;

import static com.me.server.start.AgentQueueAgent.awaited;
import static com.me.server.start.AgentQueueAgent.computer;
import static com.me.server.start.AgentQueueAgent.id;
import static com.me.server.start.AgentQueueAgent.post;
import static com.me.server.start.AgentQueueAgent.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Posts of the agents (XML inventory, native components) and the rows they give; the computers yet to get the certificate. */
class AgentQueueScansTest {

    /**
     * Shared by all tests of the class: created and started once in start and stopped once in
     * stop, so no test may stop or restart it.
     */
    private static ServerStart server;

    @BeforeAll
    static void start() throws Exception {
        // Set before the server is constructed; requests below address it through server.getPort
        // rather than a fixed port number.
        System.setProperty("http.port", "0");
        server = new ServerStart(new File("home"));
        server.start();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @Test
    void xmlInventoryScanStoresTheComputersMemoryAndFirewall() throws Exception {
        String name = "aqi-" + System.nanoTime();
        long resourceId = computer(name);
        // Template for one fetched value, filled in as class id, property id and value; each
        // String.format call below adds one such element to the scan.
        String value = "<WMIFetchedValue CLASS_ID=\"%d\" INDEX=\"1\" PROPERTY_ID=\"%d\" PROPERTY_VALUE=\"%s\" USER_ID=\"0\"/>";
        // The resource id goes both into an AgentParams row and into the query string; the value
        // 17179869184 is 16 × 2^30, which is why 16 is the expected TOTAL_RAM_MEMORY_GB.
        String scan = "<DATA><Resource NAME=\"" + name + "\" DOMAIN_NETBIOS_NAME=\"agentq\"/><AgentParams PARAM_NAME=\"RESOURCE_ID\" PARAM_VALUE=\"" + resourceId + "\"/>"
                + String.format(value, 20, 2012, "17179869184") + String.format(value, 20, 2007, "Acme") + String.format(value, 46, 4601, "pf")
                + String.format(value, 46, 4602, "1") + "</DATA>";
        assertEquals(200, post(server, "/InventoryServlet?actionToCall=1&computer=" + name + "&domain=agentq&customerId=1&scanType=1&auditid=0&resourceid=" + resourceId,
                "application/xml", scan, false));
        // awaited is given the expected value as well as the query; COALESCE turns a missing
        // computer row into 0 instead of null, so a failure compares two numbers.
        assertEquals(16, awaited(16, "SELECT COALESCE(MAX(TOTAL_RAM_MEMORY_GB), 0) FROM InvComputer WHERE COMPUTER_ID = ?", resourceId));
        assertEquals(1, awaited(1, "SELECT COUNT(*) FROM InvMacFirewallStatus WHERE COMPUTER_ID = ? AND FIREWALL_NAME = 'pf' AND GLOBAL_STATE = 1", resourceId));
    }

    @Test
    void nativeComponentPackageIsStoredWithTheProductTheAgentNamesAwaitingDownload() throws Exception {
        String packageName = "aqn-" + System.nanoTime();
        assertEquals(200, post(server, "/NativeComponentServlet?actionToCall=agent-dependencies", "application/xml", "<DATA><NativeComponentPackageInfo PACKAGE_NAME=\""
                + packageName + "\" PRODUCT_ID=\"12\" URL=\"http://127.0.0.1/vc.exe\" SIZE=\"1024\" FLAVOR_ID=\"1\" CHECKSUM=\"abc\" CHECKSUM_TYPE=\"sha256\"/></DATA>", false));
        assertEquals(12, id("SELECT COALESCE(MAX(CAST(PRODUCT_ID AS INTEGER)), 0) FROM NativeComponentPackageInfo WHERE PACKAGE_NAME = ?", packageName));
        // The download status is reached by joining on PACKAGE_ID, since the status table is keyed
        // by the package id and the test only knows the name.
        assertEquals(224, id("SELECT COALESCE(MAX(s.STATUS_ID), 0) FROM NativeComponentPackageDownloadStatus s JOIN NativeComponentPackageInfo p"
                + " ON p.PACKAGE_ID = s.PACKAGE_ID WHERE p.PACKAGE_NAME = ?", packageName));
    }

    @Test
    void nativeComponentPackageWithANewChecksumIsRewrittenAndAwaitsDownloadAgain() throws Exception {
        String packageName = "aqc-" + System.nanoTime();
        String info = "<DATA><NativeComponentPackageInfo PACKAGE_NAME=\"" + packageName
                + "\" PRODUCT_ID=\"12\" URL=\"http://127.0.0.1/vc.exe\" SIZE=\"1024\" FLAVOR_ID=\"1\" CHECKSUM=\"%s\" CHECKSUM_TYPE=\"sha256\"/></DATA>";
        assertEquals(200, post(server, "/NativeComponentServlet?actionToCall=agent-dependencies", "application/xml", String.format(info, "abc"), false));
        // The id is read back so the status update and both asserts address this package's rows
        // after the second post rewrites it.
        long packageId = id("SELECT PACKAGE_ID FROM NativeComponentPackageInfo WHERE PACKAGE_NAME = ?", packageName);
        // Moves the status off 224 first; without this the last assert would also pass if the
        // second post left the status untouched.
        sql("UPDATE NativeComponentPackageDownloadStatus SET STATUS_ID = 223 WHERE PACKAGE_ID = ?", packageId);
        assertEquals(200, post(server, "/NativeComponentServlet?actionToCall=agent-dependencies", "application/xml", String.format(info, "def"), false));
        assertEquals(1, id("SELECT COUNT(*) FROM NativeComponentPackageInfo WHERE PACKAGE_ID = ? AND CHECKSUM = 'def'", packageId));
        // 224 again only because the second post, carrying checksum def instead of abc, reset the
        // status that the update had set to 223.
        assertEquals(224, id("SELECT STATUS_ID FROM NativeComponentPackageDownloadStatus WHERE PACKAGE_ID = ?", packageId));
    }

    @Test
    void computerWithoutCertificateStatusIsYetToApply() throws Exception {
        String name = "aqcert-" + System.nanoTime();
        computer(name);
        TestUsers.User admin;
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // The user takes the computer's unique name; the password given here must match the
            // one passed to admin.basic below.
            admin = TestUsers.add(c, name, "s3cret", "Administrator", "Common_Read", "All_Managed_Computer");
        }
        // The Authorization header comes from admin.basic with the same password given to
        // TestUsers.add.
        HttpResponse<String> answer = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort()
                + "/view/CertificateSyncStatusView?syncStatus=yettoapply&_PL=1000000")).header("Authorization", admin.basic("s3cret")).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, answer.statusCode(), answer.body());
        // The name is matched together with its quotes, so a computer whose name only starts with
        // this one cannot satisfy the check; the body is the failure message so a miss shows what
        // the view returned.
        assertTrue(answer.body().contains("\"" + name + "\""), answer.body());
    }
}
