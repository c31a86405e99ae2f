/*
 * Tests that seed rows directly into the agent reporting tables through a JDBC statement, then
 * read the tracker's AgentMETrackingData property and check the figures it reports. The section
 * helper uses a regular expression to pull one named flat JSON object out of that property text,
 * so a test can take a figure before and after its inserts and compare the difference. Each test
 * builds its resource ids from its own base plus System.nanoTime() modulo a range, and deletes the
 * rows it inserted in a finally block. setUp applies the schema once, before any test touches the
 * database.
 */
package com.adventnet.sym.server.medc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.server.start.ServerStart;

import java.io.File;
import java.sql.Connection;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The agent usage figures: the agents' process restarts (highest count and how many computers reached it), the
 * managed computers per cloud their agent reported, the add-on crashes per agent version and the agents that share a
 * physical MAC, read from the tables the agents' reports fill.
 */
class AgentMETrackingDataTest {

    @BeforeAll
    static void setUp() throws Exception {
        // server.home is pointed at the same home directory the schema is applied from on the next
        // line.
        System.setProperty("server.home", new File("home").getAbsolutePath());
        ServerStart.applySchema(new File("home"));
    }

    @Test
    void theHighestProcessMonitorRestartCountAndItsComputersAreReported() throws Exception {
        // The nanoTime remainder keeps the id within one billion of the 971000000000 base, away
        // from the other tests' bases (972…, 975…, 976…, 977…). The test uses this id and the two
        // ids after it.
        long id = 971000000000L + System.nanoTime() % 1000000000L;
        // The count is set above one trillion so it exceeds any restart count already in the
        // table, which lets PM_MAX equal this value.
        long restarts = 1000000000000L + System.nanoTime() % 1000000L;
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
            try {
                // Two computers share the top count and a third has only 3. PM_MAX should
                // therefore be restarts, and PM_COMP should be 2, because only computers at the
                // maximum are counted.
                st.execute("INSERT INTO AgentProcessMonitorDetails (RESOURCE_ID, PROCESSMONITOR_RESTART_COUNT, PROCESSMONITOR_STATUS) VALUES ("
                        + id + ", " + restarts + ", 0), (" + (id + 1) + ", " + restarts + ", 0), (" + (id + 2) + ", 3, 1)");
                JSONObject processMonitor = section("ProcessMonitor");
                assertEquals(restarts, processMonitor.getLong("PM_MAX"));
                assertEquals(2, processMonitor.getInt("PM_COMP"));
            } finally {
                // Cleanup runs even when an assertion fails, and removes all three ids.
                st.execute("DELETE FROM AgentProcessMonitorDetails WHERE RESOURCE_ID IN (" + id + "," + (id + 1) + "," + (id + 2) + ")");
            }
        }
    }

    @Test
    void managedServersAreCountedByTheCloudTheirAgentReported() throws Exception {
        long id = 972000000000L + System.nanoTime() % 1000000000L;
        Long customer = CustomerInfoUtil.getInstance().getCustomerId();
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
            // Other managed computers may already be counted, so the figures are taken before the
            // inserts and only the differences are asserted.
            JSONObject before = section("AgentPrivateCloudCount");
            try {
                // The four inserts share one id and together describe a single managed server
                // whose agent reported AWSCloud.
                st.execute("INSERT INTO Resource (RESOURCE_ID, NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (" + id + ", 'cloud" + id + "', 1, " + customer + ")");
                st.execute("INSERT INTO ManagedComputer (RESOURCE_ID, MANAGED_STATUS, INSTALLATION_STATUS) VALUES (" + id + ", 61, 22)");
                st.execute("INSERT INTO Computer (RESOURCE_ID, OS_PLATFORM, IS_SERVER_OS) VALUES (" + id + ", 1, TRUE)");
                st.execute("INSERT INTO AgentMETrackingDetails (RESOURCE_ID, AGENT_CLOUD_TYPE) VALUES (" + id + ", 'AWSCloud')");
                JSONObject after = section("AgentPrivateCloudCount");
                // The one new computer should raise the AWS count and the server count by one each
                // and leave the workstation count unchanged, because IS_SERVER_OS is TRUE.
                assertEquals(1, after.getLong("TOTAL_WINDOWS_AWS_VM_COUNT") - before.getLong("TOTAL_WINDOWS_AWS_VM_COUNT"));
                assertEquals(1, after.getLong("TOTAL_VM_SERVERS_COUNT") - before.getLong("TOTAL_VM_SERVERS_COUNT"));
                assertEquals(0, after.getLong("TOTAL_VM_WORKSTATIONS_COUNT") - before.getLong("TOTAL_VM_WORKSTATIONS_COUNT"));
            } finally {
                // Rows are deleted in the reverse of insertion order, with Resource last.
                for (String table : new String[]{"AgentMETrackingDetails", "Computer", "ManagedComputer", "Resource"}) {
                    st.execute("DELETE FROM " + table + " WHERE RESOURCE_ID = " + id);
                }
            }
        }
    }

    @Test
    void agentsReportingOnePhysicalMacAreCountedAsADuplicate() throws Exception {
        long id = 975000000000L + System.nanoTime() % 1000000000L;
        long now = System.currentTimeMillis();
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
            // DUP is held as a string in the JSON, so it is parsed before the difference is taken.
            long before = Long.parseLong(section("OnboardMacDetails").getString("DUP"));
            try {
                st.execute("INSERT INTO AgentContact (RESOURCE_ID, LAST_CONTACT_TIME) VALUES (" + id + ", " + now + "), (" + (id + 1) + ", " + now + ")");
                // Both agents report the same physical MAC, "mac" followed by the first id. They
                // also have a contact time of now from the previous insert, so DUP should rise by
                // exactly one.
                st.execute("INSERT INTO DevicePhysicalMACDetails (RESOURCE_ID, PHYSICAL_MAC) VALUES (" + id + ", 'mac" + id + "'), (" + (id + 1) + ", 'mac" + id + "')");
                assertEquals(1, Long.parseLong(section("OnboardMacDetails").getString("DUP")) - before);
            } finally {
                st.execute("DELETE FROM DevicePhysicalMACDetails WHERE RESOURCE_ID IN (" + id + "," + (id + 1) + ")");
                st.execute("DELETE FROM AgentContact WHERE RESOURCE_ID IN (" + id + "," + (id + 1) + ")");
            }
        }
    }

    @Test
    void eachSharedPhysicalMacCountsAsOneDuplicate() throws Exception {
        long id = 977000000000L + System.nanoTime() % 1000000000L;
        long now = System.currentTimeMillis();
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
            long before = Long.parseLong(section("OnboardMacDetails").getString("DUP"));
            try {
                st.execute("INSERT INTO AgentContact (RESOURCE_ID, LAST_CONTACT_TIME) VALUES (" + id + ", " + now + "), (" + (id + 1) + ", " + now + "), ("
                        + (id + 2) + ", " + now + "), (" + (id + 3) + ", " + now + ")");
                // Four agents form two pairs, and each pair shares one MAC. DUP is expected to
                // rise by 2, one per shared MAC, not by the 4 agents involved.
                st.execute("INSERT INTO DevicePhysicalMACDetails (RESOURCE_ID, PHYSICAL_MAC) VALUES (" + id + ", 'mac" + id + "'), (" + (id + 1) + ", 'mac" + id + "'), ("
                        + (id + 2) + ", 'mac" + (id + 2) + "'), (" + (id + 3) + ", 'mac" + (id + 2) + "')");
                assertEquals(2, Long.parseLong(section("OnboardMacDetails").getString("DUP")) - before);
            } finally {
                // BETWEEN covers the four ids from id to id + 3 inclusive.
                st.execute("DELETE FROM DevicePhysicalMACDetails WHERE RESOURCE_ID BETWEEN " + id + " AND " + (id + 3));
                st.execute("DELETE FROM AgentContact WHERE RESOURCE_ID BETWEEN " + id + " AND " + (id + 3));
            }
        }
    }

    @Test
    void addOnCrashesAreReportedPerAgentVersion() throws Exception {
        long id = 976000000000L + System.nanoTime() % 1000000000L;
        // Appending the id makes the version unique, so its entry in BLMCrashData can only come
        // from this row.
        String version = "99.99." + id;
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
            try {
                st.execute("INSERT INTO AgentMETrackingDetails (RESOURCE_ID, AGENT_VERSION, BITLOCKER_CRASH) VALUES (" + id + ", '" + version + "', 7)");
                String data = new MEDCTrackerAgentMEDataImpl().getTrackerProperties().getProperty("AgentMETrackingData");
                // BLMCrashData nests one object per version, so the flat pattern used by section
                // would not match it. The lazy match stops at the first "}}". For
                // {"v1":{…},"v2":{…}} that is the end of the whole object, because the entries are
                // separated by "},".
                Matcher matcher = Pattern.compile("\\bBLMCrashData=(\\{.*?\\}\\})").matcher(data);
                assertEquals(true, matcher.find(), () -> "BLMCrashData missing from " + data);
                // The BITLOCKER_CRASH value of 7 should come back as MaxFailure under this
                // version's key.
                assertEquals(7, new JSONObject(matcher.group(1)).getJSONObject(version).getInt("MaxFailure"));
            } finally {
                st.execute("DELETE FROM AgentMETrackingDetails WHERE RESOURCE_ID = " + id);
            }
        }
    }

    /** One figure (a flat JSON object) of the tracker's AgentMETrackingData. */
    private static JSONObject section(String name) {
        // A new tracker is built on each call, so every call reads the tables as they are at that
        // moment.
        String data = new MEDCTrackerAgentMEDataImpl().getTrackerProperties().getProperty("AgentMETrackingData");
        // \b keeps a longer key that ends in the same name from matching. [^{}]* accepts only a
        // flat object, so a section holding nested objects would fail the assertion below.
        Matcher matcher = Pattern.compile("\\b" + name + "=(\\{[^{}]*\\})").matcher(data);
        assertEquals(true, matcher.find(), () -> name + " missing from " + data);
        return new JSONObject(matcher.group(1));
    }
}
