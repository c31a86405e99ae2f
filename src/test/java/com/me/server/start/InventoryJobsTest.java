/*
 * Starts one embedded server for the whole class and drives inventory paths through it end to end.
 * Tests post agent scans and metering data over HTTP, then poll the database until the
 * asynchronous processing writes its rows. They check the stored values and the REST routes that
 * read them, using throwaway computers, rules and users made with direct SQL. The helpers one and
 * sql open a fresh connection per call. start must run before any test, because postFullScan reads
 * the port from the shared server.
 */
package com.me.server.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** An agent's inventory scan posted to the inventory servlet, stored by its queue's processor and answered by the routes. */
class InventoryJobsTest {

    /**
     * Shared by every test, which builds its URLs from this server's port; set in start and
     * stopped in stop.
     */
    private static ServerStart server;
    /**
     * True only when start inserted the memory column row itself, so stop deletes just that row
     * and leaves a row that was already there.
     */
    private static boolean memoryPropertyAdded;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the server bind a free port, so tests never hard-code one and read it back
        // through getPort.
        System.setProperty("http.port", "0");
        server = new ServerStart(new File("home"));
        server.start();
        // the computer class's physical memory property (2012, InvWMIDataHandler) as the scan's column map names it
        memoryPropertyAdded = one("SELECT COUNT(*) FROM InvTableColumn WHERE CLASS_ID = 20 AND PROPERTY_ID = 2012").equals(0L);
        // The scans below send class 20 with property 2012, so this column row must exist before
        // any of them is processed.
        if (memoryPropertyAdded) {
            sql("INSERT INTO InvTableColumn (CLASS_ID, PROPERTY_ID, COLUMN_NAME, DATATYPE) VALUES (20, 2012, 'TOTAL_RAM_MEMORY', 2)");
        }
    }

    @AfterAll
    static void stop() throws Exception {
        if (memoryPropertyAdded) {
            sql("DELETE FROM InvTableColumn WHERE CLASS_ID = 20 AND PROPERTY_ID = 2012");
        }
        server.stop();
    }

    /**
     * Returns the first column of the first row, or null when the query yields no rows. Because it
     * goes through executeQuery, it also serves INSERT ... RETURNING statements that hand back a
     * generated id.
     */
    static Object one(String query) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection(); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(query)) {
            return rs.next() ? rs.getObject(1) : null;
        }
    }

    static void sql(String statement) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection(); Statement st = c.createStatement()) {
            st.execute(statement);
        }
    }

    /** A computer the server manages, new to inventory: its resource id. */
    static long newManagedComputer() throws Exception {
        // The id is derived from the clock to keep computers from separate runs apart. For
        // example, a nanoTime remainder of 12345678 gives 9812345678.
        long id = 9_800_000_000L + System.nanoTime() % 100_000_000L;
        // The name, domain and unique value written here are the same ones postFullScan sends, so
        // the posted scan can be matched to this row.
        sql("INSERT INTO Resource (RESOURCE_ID, NAME, RESOURCE_TYPE, CUSTOMER_ID, DOMAIN_NETBIOS_NAME, UNIQUE_VALUE) VALUES (" + id + ", 'invpc" + id + "', 1, "
                + CustomerInfoUtil.getInstance().getDefaultCustomer() + ", 'invdom', 'invpc" + id + "-uv')");
        // The ManagedComputer row reuses the Resource id just inserted, so the Resource insert
        // must come first.
        sql("INSERT INTO ManagedComputer (RESOURCE_ID, MANAGED_STATUS, INSTALLATION_STATUS, FULL_NAME) VALUES (" + id + ", 61, 22, 'invpc" + id + "')");
        return id;
    }

    /** Posts the agent's full JSON scan of the computer with the classes given, and waits until its processor has stored it. */
    static int postFullScan(long id, String classes) throws Exception {
        Long customer = CustomerInfoUtil.getInstance().getDefaultCustomer();
        // classes is a JSON fragment of class-id keys, spliced in after AgentParams. For example,
        // "20":[{"2012":"8589934592"}] gives the computer class a single memory value.
        String body = "{\"AgentParams\":{\"COMPUTER_NAME\":\"invpc" + id + "\",\"DOMAIN_NETBIOS_NAME\":\"invdom\",\"RESOURCE_ID\":\"" + id
                + "\",\"CUSTOMER_ID\":\"" + customer + "\",\"OS_PLATFORM\":\"1\",\"UNIQUE_VALUE\":\"invpc" + id + "-uv\"}," + classes + "}";
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + "/InventoryServlet?actionToCall=1&computer=invpc"
                + id + "&domain=invdom&resourceid=" + id + "&customerId=" + customer + "&scanType=1&jsonFormat=1&auditid=0"))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body)).build();
        // A 200 only means the servlet took the scan; storing happens later on its queue, hence
        // the polling below.
        assertEquals(200, HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).statusCode());
        Object status = null;
        // Polls every 100 ms for up to 300 rounds, about 30 seconds. It keeps waiting while the
        // status row is missing or still holds 5, and returns the first other value it sees.
        for (int i = 0; i < 300 && (status == null || ((Number) status).intValue() == 5); i++) {
            Thread.sleep(100);
            status = one("SELECT SCAN_STATUS FROM InvClientScanStatus WHERE RESOURCE_ID = " + id);
        }
        return ((Number) status).intValue();
    }

    @Test
    void fullScanOfANewComputerIsStoredAndAnsweredByItsOsRoute() throws Exception {
        long id = newManagedComputer();
        // Class 18 is sent as an empty object alongside the memory value. The assertions then
        // check that the scan still completes and counts no empty-data scan.
        assertEquals(2, postFullScan(id, "\"20\":[{\"2012\":\"8589934592\"}],\"18\":{}"));
        assertEquals("dc.common.SCANNING_COMPLETED", one("SELECT REMARKS FROM InvClientScanStatus WHERE RESOURCE_ID = " + id));
        // 8589934592 bytes / 1024 / 1024 = 8192, so the stored figure is in megabytes.
        assertEquals(8192.0, ((Number) one("SELECT TOTAL_RAM_MEMORY_MB FROM InvComputer WHERE COMPUTER_ID = " + id)).doubleValue());
        assertEquals(0, ((Number) one("SELECT EMPTY_SCAN_DATA_COUNT FROM InvComputerScan WHERE COMPUTER_ID = " + id)).intValue());

        TestUsers.User user;
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // A fresh login per run, with the read roles this route needs; the nanoTime suffix
            // keeps its name unique.
            user = TestUsers.add(c, "inv-" + System.nanoTime(), "s3cret", "Administrator", "All_Managed_Computer", "Inventory_Read", "Common_Read", "SOM_Read");
        }
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + "/dcapi/inventory/computers/" + id + "/osInformation"))
                .header("Authorization", user.basic("s3cret")).build();
        HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode(), response.body());
        // The scan carried no OS details, so the route is expected to answer "--" for the version.
        assertEquals("--", new JSONObject(response.body()).getString("osVersion"));
    }

    @Test
    void macFirewallReportedWithoutItsStealthAndDownloadStatesIsStoredWithThemUnknown() throws Exception {
        long id = newManagedComputer();
        // The firewall entry of class 46 carries only keys 4601 and 4602, with no stealth or
        // download-state keys.
        assertEquals(2, postFullScan(id, "\"20\":[{\"2012\":\"8589934592\"}],\"46\":[{\"4601\":\"pf\",\"4602\":\"1\"}]"));
        // The missing stealth state is expected to be stored as -1. The row is picked by
        // GLOBAL_STATE = 1, the value sent under 4602.
        assertEquals(-1, ((Number) one("SELECT STEALTH_ENABLED FROM InvMacFirewallStatus WHERE COMPUTER_ID = " + id + " AND GLOBAL_STATE = 1")).intValue());
    }

    @Test
    void scanFromAComputerNameThatClimbsOutOfItsFolderIsRefused() throws Exception {
        // The computer parameter decodes to ../../invpc, a name that leads outside its folder. A
        // 403 is expected without any computer row having been set up.
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort()
                + "/InventoryServlet?actionToCall=1&computer=..%2F..%2Finvpc&domain=invdom&scanType=1&jsonFormat=1&auditid=0"))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString("{}")).build();
        assertEquals(403, HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).statusCode());
    }

    @Test
    void scanThatCannotBeTakenIsAnsweredWithAnError() throws Exception {
        // customerId is "one", which is not a number, so taking the scan fails and a 500 is
        // expected rather than a 200.
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort()
                + "/InventoryServlet?actionToCall=1&computer=invpc&domain=invdom&customerId=one&scanType=1&jsonFormat=1&auditid=0"))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString("{}")).build();
        assertEquals(500, HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).statusCode());
    }

    @Test
    void softwareInstalledOnAScannedComputerIsMappedToItsPlatformByTheMapperTask() throws Exception {
        long id = newManagedComputer();
        assertEquals(2, postFullScan(id, "\"20\":[{\"2012\":\"8589934592\"}],\"18\":{}"));
        // The computer's platform is changed after its scan is stored and before the mapper runs.
        // The mapper's result can then only come from this value.
        sql("UPDATE Computer SET OS_PLATFORM = 2 WHERE RESOURCE_ID = " + id);
        long now = System.currentTimeMillis();
        long softwareID = ((Number) one("INSERT INTO InvSW (SOFTWARE_NAME, SOFTWARE_VERSION, CUSTOMER_ID, DETECTED_TIME) VALUES ('invapp" + id + "', '1.0', "
                + CustomerInfoUtil.getInstance().getDefaultCustomer() + ", " + now + ") RETURNING SOFTWARE_ID")).longValue();
        // The component id generated here links the installed-software row to both the computer
        // and the software inserted just above.
        long componentID = ((Number) one("INSERT INTO InvComponent (COMPUTER_ID, COMPONENT_CATEGORY) VALUES (" + id + ", 18) RETURNING COMPONENT_ID")).longValue();
        sql("INSERT INTO InvSWInstalled (COMPONENT_ID, COMPUTER_ID, SOFTWARE_ID, DETECTED_TIME) VALUES (" + componentID + ", " + id + ", " + softwareID + ", " + now + ")");
        // Runs the mapper task a single time, synchronously, through the scheduled-jobs test
        // helper instead of waiting for its schedule.
        ScheduledJobsTest.runOnce(com.adventnet.sym.server.inventory.task.InvSWOSPlatformMapper.class);
        // The software gets platform 2, the value just set on its computer.
        assertEquals(2, ((Number) one("SELECT OS_PLATFORM FROM InvSWToOSRel WHERE SOFTWARE_ID = " + softwareID)).intValue());
    }

    @Test
    void softwareMeteringPostOfAComputerIsSummarisedAndAnsweredByTheRuleUsageRoute() throws Exception {
        long id = newManagedComputer();
        Long customer = CustomerInfoUtil.getInstance().getDefaultCustomer();
        long rule = ((Number) one("INSERT INTO AppDefinitionDetails (DEFINITION_NAME, PRODUCT_NAME, FILE_NAME, ORIGINAL_FILE_NAME, FILE_VERSION, COMMENTS, MODIFIED_BY)"
                + " VALUES ('editor" + id + "', 'Editor', 'editor.exe', 'editor.exe', '--', '--', 'admin') RETURNING APP_DEFINITION_ID")).longValue();
        // The rule must be enabled for the default customer so that usage posted for a computer of
        // that customer counts against it.
        sql("INSERT INTO AppDefDetailsToCustomerRel (APP_DEFINITION_ID, CUSTOMER_ID, APP_DEFINITION_STATUS) VALUES (" + rule + ", " + customer + ", TRUE)");
        long lastUsed = System.currentTimeMillis() / 1000;
        // The attribute string ends in "/>", so each element built from it below is self-closing.
        // LAST_USED is in seconds here.
        String use = " APP_DEFINITION_ID=\"" + rule + "\" USER_SID=\"S-1-5-21-" + id + "\" LAST_USED=\"" + lastUsed
                + "\" TOTAL_RUN_COUNT=\"3\" TOTAL_RUN_TIME=\"7320\" FILE_VERSION=\"1.0\" PRODUCT_NAME=\"Editor\" PRODUCT_VERSION=\"1.0\"/>";
        // Extra elements are spliced in before the closing DATA tag. WMIData ties the user SID to
        // the name bob, and the same usage attributes feed both the summary and the per-use
        // element.
        String body = AgentServletsTest.agentParams("RESOURCE_ID", String.valueOf(id), "COMPUTER_NAME", "invpc" + id, "DOMAIN_NETBIOS_NAME", "invdom",
                "CUSTOMER_ID", String.valueOf(customer)).replace("</DATA>", "<WMIData USER_SID=\"S-1-5-21-" + id + "\" USER_NAME=\"bob\" DOMAIN_NAME=\"invdom\"/>"
                + "<InvAppDefinitionUsageSummary" + use + "<InvAppDefinitionUsage" + use + "</DATA>");
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + "/InventorySWMeteringServlet?computer=invpc" + id
                + "&domain=invdom&customerId=" + customer)).header("Content-Type", "application/xml").POST(HttpRequest.BodyPublishers.ofString(body)).build();
        assertEquals(200, HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).statusCode());
        Object runs = null;
        // Waits, as in postFullScan, up to about 30 seconds for the summary row to appear.
        for (int i = 0; i < 300 && runs == null; i++) {
            Thread.sleep(100);
            runs = one("SELECT TOTAL_RUN_COUNT FROM InvSWMeteringRulesSummary WHERE APP_DEFINITION_ID = " + rule);
        }
        assertEquals(3L, ((Number) runs).longValue());
        // The stored LAST_USED is the posted seconds times 1000. The join checks that the user
        // name from WMIData was attached to the usage row.
        assertEquals("bob", one("SELECT u.USER_NAME FROM InvSoftwareMeteringUsage s JOIN InvSoftwareMeteringUsers u ON u.COMPONENT_ID = s.USER_COMPONENT_ID"
                + " WHERE s.RESOURCE_ID = " + id + " AND s.LAST_USED = " + lastUsed * 1000));

        TestUsers.User user;
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            user = TestUsers.add(c, "inv-" + System.nanoTime(), "s3cret", "Administrator", "All_Managed_Computer", "Inventory_Read", "Common_Read");
        }
        HttpRequest usage = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + "/dcapi/inventory/software/metering/" + rule + "/usage"))
                .header("Authorization", user.basic("s3cret")).build();
        HttpResponse<String> response = HttpClient.newHttpClient().send(usage, HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode(), response.body());
        // 7320 seconds is 2 hours and 2 minutes, since 7200 + 120 = 7320. The route formats it as
        // shown.
        assertEquals("00 days, 02 hours, 02minutes", new JSONObject(response.body()).getString("usageTimeHrs"));
    }

    @Test
    void removingAMeteringRuleForOneCustomerKeepsItsMappingOfAnotherCustomer() throws Exception {
        Long customer = CustomerInfoUtil.getInstance().getDefaultCustomer();
        // A customer id made up for this test, so the rule is mapped to two customers.
        long other = 9_700_000_000L + System.nanoTime() % 100_000_000L;
        long rule = ((Number) one("INSERT INTO AppDefinitionDetails (DEFINITION_NAME, PRODUCT_NAME, FILE_NAME, ORIGINAL_FILE_NAME, FILE_VERSION, COMMENTS, MODIFIED_BY)"
                + " VALUES ('shared" + other + "', 'Shared', 'shared.exe', 'shared.exe', '--', '--', 'admin') RETURNING APP_DEFINITION_ID")).longValue();
        sql("INSERT INTO AppDefDetailsToCustomerRel (APP_DEFINITION_ID, CUSTOMER_ID, APP_DEFINITION_STATUS) VALUES (" + rule + ", " + customer + ", TRUE), (" + rule + ", " + other + ", TRUE)");
        TestUsers.User user;
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            user = TestUsers.add(c, "inv-" + System.nanoTime(), "s3cret", "Administrator", "All_Managed_Computer", "Inventory_Write");
        }
        // The API action is called directly in-process with a built request, not over HTTP.
        // rulename, customerid and loginid are its inputs.
        com.me.devicemanagement.framework.webclient.api.util.APIRequest request = new com.me.devicemanagement.framework.webclient.api.util.APIRequest();
        request.getParameterList().put("rulename", "shared" + other);
        request.getParameterList().put("customerid", String.valueOf(customer));
        request.getParameterList().put("loginid", String.valueOf(user.loginId()));
        JSONObject response = new com.adventnet.sym.server.inventory.InventoryActionsForAPI().removeSoftwareMeteringRule(request);
        assertTrue(response.has("status"), response.toString());
        // Only the mapping for the customer named in the request is removed, while the other
        // customer's mapping must survive.
        assertEquals(0L, one("SELECT COUNT(*) FROM AppDefDetailsToCustomerRel WHERE APP_DEFINITION_ID = " + rule + " AND CUSTOMER_ID = " + customer));
        assertEquals(1L, one("SELECT COUNT(*) FROM AppDefDetailsToCustomerRel WHERE APP_DEFINITION_ID = " + rule + " AND CUSTOMER_ID = " + other));
    }

    @Test
    void onDemandScanOfAComputerIsStartedThroughTheScanTask() throws Exception {
        long id = newManagedComputer();
        TestUsers.User user;
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            user = TestUsers.add(c, "inv-" + System.nanoTime(), "s3cret", "Administrator", "All_Managed_Computer", "Inventory_Read", "Inventory_Write", "Common_Read");
        }
        HttpRequest scan = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + "/dcapi/inventory/computers/" + id + "/scanComputer"))
                .header("Authorization", user.basic("s3cret")).build();
        HttpResponse<String> response = HttpClient.newHttpClient().send(scan, HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode(), response.body());
        assertEquals("success", new JSONObject(response.body()).getString("status"));
        Object started = null;
        // Waits up to about 30 seconds for a row showing that the scan task recorded a start time
        // with status 0.
        for (int i = 0; i < 300 && started == null; i++) {
            Thread.sleep(100);
            started = one("SELECT PROCESS_START_TIME FROM InvClientScanStatus WHERE RESOURCE_ID = " + id + " AND PROCESS_START_TIME > 0 AND SCAN_STATUS = 0");
        }
        // the scan task asked the agent to scan; with no way to reach it here the scan stands failed with that remark
        assertNotNull(started);
        assertTrue(one("SELECT REMARKS FROM InvClientScanStatus WHERE RESOURCE_ID = " + id).toString().startsWith("Credentials not available"));
    }
}
