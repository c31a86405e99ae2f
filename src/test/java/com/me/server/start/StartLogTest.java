package com.me.server.start;

import static com.me.server.start.ScheduledJobsTest.number;
import static com.me.server.start.ScheduledJobsTest.sql;
import static com.me.server.start.AgentQueueAgent.awaited;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** What the start leaves behind once its services, hooks and listeners have run. */
class StartLogTest {

    private static ServerStart server;
    private static long customer;
    private static Object[] approvalSettings;
    private static final long ID = System.nanoTime() % 1_000_000_000L;
    private static final String OWN_DOMAIN = "pl" + ID + ".example.test";
    private static final String OTHER_DOMAIN = "pl" + ID + ".other.test";

    /**
     * A first start (the default customer has no approval settings yet) with a computer of the default
     * customer and one of another customer, each with a network adapter in its own DNS domain.
     */
    @BeforeAll
    static void start() throws Exception {
        File home = new File("home");
        ServerStart.applySchema(home);
        customer = number("SELECT MIN(CUSTOMER_ID) FROM CustomerInfo");
        try (java.sql.Connection c = com.adventnet.db.api.RelationalAPI.getInstance().getConnection();
             java.sql.ResultSet rs = c.createStatement().executeQuery("SELECT APPROVAL_ENABLED, ENTRIES_RETAIN_DAYS FROM SoMApprovalSettings WHERE CUSTOMER_ID = " + customer)) {
            approvalSettings = rs.next() ? new Object[]{rs.getObject(1), rs.getObject(2)} : null;
        }
        adapter(customer, "  PL" + ID + ".Example.TEST ");
        adapter(customer + 1_000_000_000L, OTHER_DOMAIN);
        System.setProperty("http.port", "0");
        sql("DELETE FROM SoMApprovalSettings WHERE CUSTOMER_ID = ?", customer);
        sql("INSERT INTO DomainExceptionList (DOMAIN_NAME) VALUES (?)", OTHER_DOMAIN);
        server = new ServerStart(home);
        server.start();
    }

    private static void adapter(long customerId, String dnsDomain) throws Exception {
        long computer = number("INSERT INTO Resource (NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, 1, ?) RETURNING RESOURCE_ID", "pl-" + ID, customerId);
        long component = number("INSERT INTO InvComponent (COMPUTER_ID) VALUES (?) RETURNING COMPONENT_ID", computer);
        sql("INSERT INTO InvHWComponent (COMPONENT_ID, COMPUTER_ID, HW_ID) VALUES (?, ?, 0)", component, computer);
        sql("INSERT INTO InvNetworkAdapter (COMPONENT_ID, DNS_DOMAIN) VALUES (?, ?)", component, dnsDomain);
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
        sql("DELETE FROM SoMApprovalDNSNames WHERE DNS_NAME IN (?, ?)", OWN_DOMAIN, OTHER_DOMAIN);
        sql("DELETE FROM InvComponent WHERE COMPUTER_ID IN (SELECT RESOURCE_ID FROM Resource WHERE NAME = ?)", "pl-" + ID);
        sql("DELETE FROM InvNetworkAdapter WHERE DNS_DOMAIN IN (?, ?)", "  PL" + ID + ".Example.TEST ", OTHER_DOMAIN);
        sql("DELETE FROM Resource WHERE NAME = ?", "pl-" + ID);
        if (approvalSettings != null) {
            sql("UPDATE SoMApprovalSettings SET APPROVAL_ENABLED = ?, ENTRIES_RETAIN_DAYS = ? WHERE CUSTOMER_ID = ?", approvalSettings[0], approvalSettings[1], customer);
        }
    }

    /** The default customer's DNS criteria list starts with the domains of its own computers' adapters. */
    @Test
    void firstStartFillsTheDefaultCustomersDnsCriteriaFromItsComputersAdapters() throws Exception {
        assertEquals(1, number("SELECT COUNT(*) FROM SoMApprovalDNSNames WHERE CUSTOMER_ID = ? AND DNS_NAME = ?", customer, OWN_DOMAIN));
        assertEquals(0, number("SELECT COUNT(*) FROM SoMApprovalDNSNames WHERE DNS_NAME = ?", OTHER_DOMAIN));
        assertEquals(0, number("SELECT COUNT(*) FROM SoMApprovalSettings WHERE CUSTOMER_ID = ? AND APPROVAL_ENABLED", customer));
    }

    /**
     * The patch service takes the patch store that websettings.conf names, the default store under the server home,
     * which the home page's check reaches, and empties the patch database's tables for the full sync it asks for.
     */
    @Test
    void patchServiceTakesTheStoreUnderTheServerHomeAndEmptiesThePatchDatabase() throws Exception {
        String store = new File("home").getAbsolutePath() + "/webapps/DesktopCentral/store";
        assertEquals(1, awaited(1, "SELECT COUNT(*) FROM SyMParameter WHERE PARAM_NAME = 'storedir' AND PARAM_VALUE = ?", store));
        assertEquals(0, awaited(0, "SELECT COUNT(*) FROM DomainExceptionList WHERE DOMAIN_NAME = ?", OTHER_DOMAIN));
        assertTrue(com.adventnet.sym.webclient.common.SYMClientUtil.isDestinationLocationReachable());
    }
}
