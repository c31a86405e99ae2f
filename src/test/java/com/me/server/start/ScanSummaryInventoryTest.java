/*
 * Builds a managed domain, a remote office and one member computer under unique names on a server
 * started for the class. It posts one JSON inventory scan for the computer to InventoryServlet and
 * then checks the four summary tables. Rows are made with AgentQueueAgent's id and sql helpers.
 * The scan body reuses AgentCatalogueInventoryTest's computer, hardware and OS fragments. Each
 * summary check passes its query and expected value to awaited, rather than reading the table
 * once.
 */
package com.me.server.start;

import static com.me.server.start.AgentQueueAgent.awaited;
import static com.me.server.start.AgentQueueAgent.id;
import static com.me.server.start.AgentQueueAgent.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * An agent's inventory scan of a computer in a managed domain and a remote office counts the computer's software and
 * hardware in that domain's and that office's summaries (InvSWDomainSummary, InvSWBranchSummary, InvHWDomainSummary,
 * InvHWBranchSummary), which the domain's details (its resource's id and name) key.
 */
class ScanSummaryInventoryTest {

    private static ServerStart server;

    @BeforeAll
    static void start() throws Exception {
        // Set before the start; the post builds its URL from server.getPort().
        System.setProperty("http.port", "0");
        server = new ServerStart(new File("home"));
        server.start();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @Test
    void scanCountsTheComputersSoftwareAndHardwareInItsDomainAndRemoteOffice() throws Exception {
        long customer = CustomerInfoUtil.getInstance().getDefaultCustomer();
        // n is below 1,000,000,000 and suffixes every name (ssd, sso, ssc, ssedit), which keeps
        // this run's rows apart from earlier runs.
        long n = System.nanoTime() % 1_000_000_000L;
        String domain = "ssd" + n;
        // RETURNING RESOURCE_ID lets id read back the generated key of the domain's resource row.
        long domainId = id("INSERT INTO Resource (NAME, DOMAIN_NETBIOS_NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, ?, 5, ?) RETURNING RESOURCE_ID", domain, domain, customer);
        sql("INSERT INTO ManagedDomain (RESOURCE_ID, IS_AD_DOMAIN, HAS_MANAGED_COMPUTERS) VALUES (?, FALSE, TRUE)", domainId);
        long office = id("INSERT INTO BranchOfficeDetails (BRANCH_OFFICE_NAME, CUSTOMER_ID) VALUES (?, ?) RETURNING BRANCH_OFFICE_ID", "sso" + n, customer);
        String name = "ssc" + n;
        // The computer names the domain in DOMAIN_NETBIOS_NAME. Its UNIQUE_VALUE, name and ids are
        // repeated in the scan's AgentParams and in the query string.
        long computer = id("INSERT INTO Resource (NAME, RESOURCE_TYPE, CUSTOMER_ID, DOMAIN_NETBIOS_NAME, UNIQUE_VALUE) VALUES (?, 1, ?, ?, ?) RETURNING RESOURCE_ID", name, customer, domain, name + "-uv");
        sql("INSERT INTO ManagedComputer (RESOURCE_ID, MANAGED_STATUS) VALUES (?, 61)", computer);
        // Makes the computer a member of the office whose summaries are checked below.
        sql("INSERT INTO BranchMemberResourceRel (BRANCH_OFFICE_ID, RESOURCE_ID) VALUES (?, ?)", office, computer);

        String software = "ssedit" + n;
        // The "18" group carries one software entry named ssedit<n>, the only name the software
        // sums below filter on.
        String body = "{\"AgentParams\":{\"COMPUTER_NAME\":\"" + name + "\",\"DOMAIN_NETBIOS_NAME\":\"" + domain + "\",\"RESOURCE_ID\":\"" + computer
                + "\",\"CUSTOMER_ID\":\"" + customer + "\",\"UNIQUE_VALUE\":\"" + name + "-uv\",\"OS_PLATFORM\":\"1\",\"prevScanTime\":\"1699999400\",\"currScanTime\":\"1700000000\"},"
                + AgentCatalogueInventoryTest.COMPUTER + AgentCatalogueInventoryTest.hardware(computer, "ss CPU " + n)
                + "\"18\":{\"0\":[{\"1801\":\"" + software + "\",\"1802\":\"1.0\",\"1803\":\"Editors\",\"1804\":\"1690000000000\"}]," + AgentCatalogueInventoryTest.OS + "}}";
        HttpResponse<String> posted = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort()
                + "/InventoryServlet?actionToCall=1&computer=" + name + "&domain=" + domain + "&resourceid=" + computer + "&customerId=" + customer
                + "&scanType=1&jsonFormat=1&auditid=0")).header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(200, posted.statusCode(), posted.body());

        // COALESCE turns the SUM over no matching rows from NULL into 0, so the query always
        // yields a number.
        String swDomain = "SELECT COALESCE(SUM(d.SW_COUNT), 0) FROM InvSWDomainSummary d JOIN InvSW s ON s.SOFTWARE_ID = d.SOFTWARE_ID WHERE s.SOFTWARE_NAME = ? AND d.DOMAIN_ID = ?";
        assertEquals(1, awaited(1, swDomain, software, domainId));
        assertEquals(1, awaited(1, "SELECT COALESCE(SUM(b.SW_COUNT), 0) FROM InvSWBranchSummary b JOIN InvSW s ON s.SOFTWARE_ID = b.SOFTWARE_ID"
                + " WHERE s.SOFTWARE_NAME = ? AND b.BRANCH_OFFICE_ID = ?", software, office));
        // id only reads the first column of the first row, so it also serves for this plain count
        // of the distinct hardware items stored for the computer.
        long hardware = id("SELECT COUNT(DISTINCT HW_ID) FROM InvHWComponent WHERE COMPUTER_ID = ?", computer);
        assertTrue(hardware > 0);
        // Each of those items is expected once in the domain's summary and once in the office's
        // summary, each time with HW_COUNT 1.
        assertEquals(hardware, awaited(hardware, "SELECT COUNT(*) FROM InvHWDomainSummary WHERE DOMAIN_ID = ? AND HW_COUNT = 1", domainId));
        assertEquals(hardware, awaited(hardware, "SELECT COUNT(*) FROM InvHWBranchSummary WHERE BRANCH_OFFICE_ID = ? AND HW_COUNT = 1", office));
    }
}
