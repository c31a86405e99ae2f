package com.me.server.start;

import static org.junit.jupiter.api.Assertions.assertEquals;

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

    private static ServerStart server;
    private static boolean memoryPropertyAdded;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("http.port", "0");
        server = new ServerStart(new File("home"));
        server.start();
        // the computer class's physical memory property (2012, InvWMIDataHandler) as the scan's column map names it
        memoryPropertyAdded = one("SELECT COUNT(*) FROM InvTableColumn WHERE CLASS_ID = 20 AND PROPERTY_ID = 2012").equals(0L);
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
        long id = 9_800_000_000L + System.nanoTime() % 100_000_000L;
        sql("INSERT INTO Resource (RESOURCE_ID, NAME, RESOURCE_TYPE, CUSTOMER_ID, DOMAIN_NETBIOS_NAME) VALUES (" + id + ", 'invpc" + id + "', 1, "
                + CustomerInfoUtil.getInstance().getDefaultCustomer() + ", 'invdom')");
        sql("INSERT INTO ManagedComputer (RESOURCE_ID, MANAGED_STATUS, FULL_NAME) VALUES (" + id + ", 61, 'invpc" + id + "')");
        return id;
    }

    /** Posts the agent's full JSON scan of the computer with the classes given, and waits until its processor has stored it. */
    static int postFullScan(long id, String classes) throws Exception {
        Long customer = CustomerInfoUtil.getInstance().getDefaultCustomer();
        String body = "{\"AgentParams\":{\"COMPUTER_NAME\":\"invpc" + id + "\",\"DOMAIN_NETBIOS_NAME\":\"invdom\",\"RESOURCE_ID\":\"" + id
                + "\",\"CUSTOMER_ID\":\"" + customer + "\",\"OS_PLATFORM\":\"1\",\"UNIQUE_VALUE\":\"invpc" + id + "-uv\"}," + classes + "}";
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + "/InventoryServlet?actionToCall=1&computer=invpc"
                + id + "&domain=invdom&resourceid=" + id + "&customerId=" + customer + "&scanType=1&jsonFormat=1&auditid=0"))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body)).build();
        assertEquals(200, HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).statusCode());
        Object status = null;
        for (int i = 0; i < 300 && (status == null || ((Number) status).intValue() == 5); i++) {
            Thread.sleep(100);
            status = one("SELECT SCAN_STATUS FROM InvClientScanStatus WHERE RESOURCE_ID = " + id);
        }
        return ((Number) status).intValue();
    }

    @Test
    void fullScanOfANewComputerIsStoredAndAnsweredByItsOsRoute() throws Exception {
        long id = newManagedComputer();
        assertEquals(2, postFullScan(id, "\"20\":[{\"2012\":\"8589934592\"}],\"18\":{}"));
        assertEquals("dc.common.SCANNING_COMPLETED", one("SELECT REMARKS FROM InvClientScanStatus WHERE RESOURCE_ID = " + id));
        assertEquals(8192.0, ((Number) one("SELECT TOTAL_RAM_MEMORY_MB FROM InvComputer WHERE COMPUTER_ID = " + id)).doubleValue());
        assertEquals(0, ((Number) one("SELECT EMPTY_SCAN_DATA_COUNT FROM InvComputerScan WHERE COMPUTER_ID = " + id)).intValue());

        TestUsers.User user;
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            user = TestUsers.add(c, "inv-" + System.nanoTime(), "s3cret", "Administrator", "All_Managed_Computer", "Inventory_Read", "Common_Read", "SOM_Read");
        }
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + "/dcapi/inventory/computers/" + id + "/osInformation"))
                .header("Authorization", user.basic("s3cret")).build();
        HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode(), response.body());
        assertEquals("--", new JSONObject(response.body()).getString("osVersion"));
    }

    @Test
    void scanFromAComputerNameThatClimbsOutOfItsFolderIsRefused() throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort()
                + "/InventoryServlet?actionToCall=1&computer=..%2F..%2Finvpc&domain=invdom&scanType=1&jsonFormat=1&auditid=0"))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString("{}")).build();
        assertEquals(403, HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).statusCode());
    }
}
