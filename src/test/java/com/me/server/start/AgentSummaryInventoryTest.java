/*
 * Fills the database with a small inventory, asks the server for a complete inventory summary
 * through its REST path, and polls the summary tables for the expected counts. inventory() builds
 * a fresh domain, remote office, two software titles, one hardware item and two managed computers,
 * and returns their ids in a fixed order that the assertions index into. generateCompleteSummary()
 * then sends the request as a user made by TestUsers. The summary rows may be written after the
 * response arrives, so every first check goes through awaited.
 */
package com.me.server.start;

import static com.me.server.start.AgentQueueAgent.awaited;
import static com.me.server.start.AgentQueueAgent.id;
import static com.me.server.start.AgentQueueAgent.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;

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

/**
 * The inventory summary the agents' scans feed (the SQL templates of InvSummaryGenerator): the software and hardware
 * counts over the network, a domain and a remote office, for the administrator and for a technician's computers.
 */
class AgentSummaryInventoryTest {

    /**
     * One server for the class, started before the first test and stopped after the last.
     */
    private static ServerStart server;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("http.port", "0");
        server = new ServerStart(new File("home"));
        server.start();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /** Two managed computers of a new domain and remote office: the first has software 1 and 2, the second software 1 twice; both the hardware. */
    private static long[] inventory(String name) throws Exception {
        // The domain is a Resource row whose name and NetBIOS name are both the test's name; a
        // ManagedDomain row follows under its id.
        long domain = id("INSERT INTO Resource (NAME, RESOURCE_TYPE, CUSTOMER_ID, DOMAIN_NETBIOS_NAME) VALUES (?, 5, 1, ?) RETURNING RESOURCE_ID", name, name);
        sql("INSERT INTO ManagedDomain (RESOURCE_ID, IS_AD_DOMAIN) VALUES (?, TRUE)", domain);
        long office = id("INSERT INTO BranchOfficeDetails (BRANCH_OFFICE_NAME, CUSTOMER_ID) VALUES (?, 1) RETURNING BRANCH_OFFICE_ID", name);
        long software1 = id("INSERT INTO InvSW (SOFTWARE_NAME, CUSTOMER_ID) VALUES (?, 1) RETURNING SOFTWARE_ID", name + "-editor");
        long software2 = id("INSERT INTO InvSW (SOFTWARE_NAME, CUSTOMER_ID) VALUES (?, 1) RETURNING SOFTWARE_ID", name + "-viewer");
        // Each software is its own managed software, with SOFTWARE_ID and MANAGED_SW_ID the same.
        // The later InvComputerToManagedSWRel rows rely on this by passing the software ids as
        // MANAGED_SW_ID.
        sql("INSERT INTO InvManagedSW (SOFTWARE_ID, MANAGED_SW_ID) VALUES (?, ?), (?, ?)", software1, software1, software2, software2);
        long hardware = id("INSERT INTO InvHW (HW_NAME, COMPONENT_TYPE, CUSTOMER_ID) VALUES (?, 1, 1) RETURNING HW_ID", name + "-nic");
        long[] computers = new long[2];
        for (int i = 0; i < 2; i++) {
            // The computers' NetBIOS domain is the name upper-cased, while the domain row keeps it
            // as given; even so, the domain summaries are expected under the domain's id.
            computers[i] = id("INSERT INTO Resource (NAME, RESOURCE_TYPE, CUSTOMER_ID, DOMAIN_NETBIOS_NAME, UNIQUE_VALUE) VALUES (?, 1, 1, ?, ?) RETURNING RESOURCE_ID",
                    name + "-pc" + i, name.toUpperCase(), name + "-pc" + i);
            // Both computers start with the same managed and installation status; the
            // administrator test later changes the second one's MANAGED_STATUS.
            sql("INSERT INTO ManagedComputer (RESOURCE_ID, MANAGED_STATUS, INSTALLATION_STATUS) VALUES (?, 61, 22)", computers[i]);
            sql("INSERT INTO BranchMemberResourceRel (RESOURCE_ID, BRANCH_OFFICE_ID) VALUES (?, ?)", computers[i], office);
            // Each computer gets its own InvComponent, which is linked to the one hardware item,
            // so the hardware counts 2 computers.
            long component = id("INSERT INTO InvComponent (COMPUTER_ID) VALUES (?) RETURNING COMPONENT_ID", computers[i]);
            sql("INSERT INTO InvHWComponent (COMPONENT_ID, COMPUTER_ID, HW_ID) VALUES (?, ?, ?)", component, computers[i], hardware);
        }
        // Computer 0 has software 1 once and software 2 once, and computer 1 has software 1 twice.
        // Software 1 therefore totals 1 + 2 = 3 and software 2 totals 1.
        sql("INSERT INTO InvComputerToManagedSWRel (COMPUTER_ID, MANAGED_SW_ID, INSTALLATION_COUNT) VALUES (?, ?, 1), (?, ?, 2), (?, ?, 1)",
                computers[0], software1, computers[1], software1, computers[0], software2);
        // The order is: 0 domain, 1 office, 2 software 1, 3 software 2, 4 hardware, and 5 and 6
        // the computers.
        return new long[]{domain, office, software1, software2, hardware, computers[0], computers[1]};
    }

    private static int generateCompleteSummary(TestUsers.User user) throws Exception {
        // The Basic credentials use the password that every user of this class is made with. The
        // versioned Accept type and X-Customer 1 go with each call, and only the status code is
        // returned.
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + "/dcapi/inventory/generateCompleteSummary?useOptimized=false"))
                .header("Authorization", user.basic("s3cret")).header("Accept", "application/generateCompleteSummaryStatus.v1+json").header("X-Customer", "1").GET().build(),
                HttpResponse.BodyHandlers.ofString()).statusCode();
    }

    @Test
    void administratorsSummaryCountsSoftwareAndHardwareByNetworkDomainAndRemoteOffice() throws Exception {
        String name = "asi" + System.nanoTime();
        long[] ids = inventory(name);
        TestUsers.User admin;
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // The administrator is created with All_Managed_Computer besides the read roles. The
            // technician in the other test lacks that role and is mapped to one computer instead.
            admin = TestUsers.add(c, name, "s3cret", "Administrator", "All_Managed_Computer", "Inventory_Read", "Common_Read");
        }
        assertEquals(200, generateCompleteSummary(admin));
        // MAX over the summary rows for the id, with 0 when there are none, so a missing row reads
        // as 0 rather than null.
        assertEquals(3, awaited(3, "SELECT COALESCE(MAX(SW_COUNT), 0) FROM InvSWSummary WHERE SOFTWARE_ID = ?", ids[2]), "installations of software 1");
        assertEquals(1, awaited(1, "SELECT COALESCE(MAX(SW_COUNT), 0) FROM InvSWSummary WHERE SOFTWARE_ID = ?", ids[3]));
        // The domain and office summaries give the same 3, since both computers belong to this
        // domain and this office.
        assertEquals(3, awaited(3, "SELECT COALESCE(MAX(SW_COUNT), 0) FROM InvSWDomainSummary WHERE SOFTWARE_ID = ? AND DOMAIN_ID = ?", ids[2], ids[0]));
        assertEquals(3, awaited(3, "SELECT COALESCE(MAX(SW_COUNT), 0) FROM InvSWBranchSummary WHERE SOFTWARE_ID = ? AND BRANCH_OFFICE_ID = ?", ids[2], ids[1]));
        assertEquals(2, awaited(2, "SELECT COALESCE(MAX(HW_COUNT), 0) FROM InvHWSummary WHERE HW_ID = ?", ids[4]), "computers with the hardware");
        assertEquals(2, awaited(2, "SELECT COALESCE(MAX(HW_COUNT), 0) FROM InvHWDomainSummary WHERE HW_ID = ? AND DOMAIN_ID = ?", ids[4], ids[0]));
        assertEquals(2, awaited(2, "SELECT COALESCE(MAX(HW_COUNT), 0) FROM InvHWBranchSummary WHERE HW_ID = ? AND BRANCH_OFFICE_ID = ?", ids[4], ids[1]));

        // a computer that leaves management no longer counts at the next summary
        sql("UPDATE ManagedComputer SET MANAGED_STATUS = 62 WHERE RESOURCE_ID = ?", ids[6]);
        // The summary is asked for again. The earlier rows held 2 and 3, so the awaits below pass
        // only once the new pass has rewritten them.
        assertEquals(200, generateCompleteSummary(admin));
        // Only computer 0 is left: the hardware is on 1 computer, and software 1 has 1
        // installation in the domain.
        assertEquals(1, awaited(1, "SELECT COALESCE(MAX(HW_COUNT), 0) FROM InvHWSummary WHERE HW_ID = ?", ids[4]));
        assertEquals(1, awaited(1, "SELECT COALESCE(MAX(SW_COUNT), 0) FROM InvSWDomainSummary WHERE SOFTWARE_ID = ? AND DOMAIN_ID = ?", ids[2], ids[0]));
    }

    @Test
    void techniciansSummaryCountsOnlyTheComputersTheTechnicianManages() throws Exception {
        // A prefix different from the administrator test keeps the two tests' names and domains
        // apart.
        String name = "ast" + System.nanoTime();
        long[] ids = inventory(name);
        TestUsers.User tech;
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            tech = TestUsers.add(c, name, "s3cret", "Technician", "Inventory_Read", "Common_Read");
        }
        // The technician is mapped to computer 1 only (ids[6]).
        sql("INSERT INTO UserResourceMapping (LOGIN_ID, RESOURCE_ID) VALUES (?, ?)", tech.loginId(), ids[6]);
        assertEquals(200, generateCompleteSummary(tech));
        // Computer 1 has software 1 twice, so the technician's count is 2, not the network's 3.
        assertEquals(2, awaited(2, "SELECT COALESCE(MAX(SW_COUNT), 0) FROM InvTechSWSummary WHERE SOFTWARE_ID = ? AND TECH_ID = ?", ids[2], tech.loginId()));
        // A plain read is enough here, since the await just above has already seen this
        // technician's summary.
        assertEquals(0, id("SELECT COUNT(*) FROM InvTechSWSummary WHERE SOFTWARE_ID = ? AND TECH_ID = ?", ids[3], tech.loginId()), "software 2 is on the other computer");
        // Of the two computers with the hardware, only one is the technician's.
        assertEquals(1, awaited(1, "SELECT COALESCE(MAX(HW_COUNT), 0) FROM InvTechHWSummary WHERE HW_ID = ? AND TECH_ID = ?", ids[4], tech.loginId()));
        assertEquals(2, awaited(2, "SELECT COALESCE(MAX(SW_COUNT), 0) FROM InvTechSWDomainSummary WHERE SOFTWARE_ID = ? AND TECH_ID = ? AND DOMAIN_ID = ?",
                ids[2], tech.loginId(), ids[0]));
        assertEquals(1, awaited(1, "SELECT COALESCE(MAX(HW_COUNT), 0) FROM InvTechHWDomainSummary WHERE HW_ID = ? AND TECH_ID = ? AND DOMAIN_ID = ?",
                ids[4], tech.loginId(), ids[0]));
    }
}
