/*
 * Tests the iOS business-store API against a running server, in a fixed order with shared static
 * state. Start-up adds a Technician user and, under the default customer, a store resource with
 * the fixed id STORE, linked to a volume purchase token. Test 1 reads the store's details, and
 * test 2 deletes the store and checks that its token row is gone. They must run in that order,
 * because after the delete test 1 would get a non-200. cleanUp runs both before seeding and after
 * all tests.
 */
package com.me.mdm.api.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.adventnet.db.api.RelationalAPI;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.server.start.ServerStart;
import com.me.server.start.TestUsers;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The customer's Apple business store (its volume purchase token) through /api/v1/mdm/businessstore/ios: details, removal. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class IOSBusinessStoreApiTest {

    /**
     * The fixed id lets cleanUp find rows left by an aborted earlier run and is inserted
     * explicitly, so the leftovers must be removed before seeding.
     */
    private static final long STORE = 882001L;

    private static ServerStart server;
    private static String userName;
    private static long customer;
    /**
     * The token's generated id, kept so the removal test can check that its row is gone.
     */
    private static long token;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("http.port", "0");
        server = new ServerStart(new File("home"));
        server.start();
        customer = CustomerInfoUtil.getInstance().getDefaultCustomer();
        userName = "vpp-" + System.nanoTime();
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            TestUsers.add(c, userName, "s3cret", "Technician");
            cleanUp(c);
            TestUsers.id(c, "INSERT INTO Resource (RESOURCE_ID, NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, 'store', 1201, ?) RETURNING RESOURCE_ID", STORE, customer);
            TestUsers.id(c, "INSERT INTO ManagedBusinessStore (BUSINESSSTORE_ID, BUSINESSSTORE_SERVICE_TYPE, BUSINESSSTORE_IDENTIFICATION) VALUES (?, 1, 'org-1') RETURNING BUSINESSSTORE_ID", STORE);
            // The token belongs to the customer and reaches the store only through the
            // MdBusinessStoreToVppRel row added next.
            token = TestUsers.id(c, "INSERT INTO MdVPPTokenDetails (CUSTOMER_ID, LOCATION_NAME, ORG_TYPE) VALUES (?, 'Main office', 1) RETURNING TOKEN_ID", customer);
            TestUsers.id(c, "INSERT INTO MdBusinessStoreToVppRel (BUSINESSSTORE_ID, TOKEN_ID) VALUES (?, ?) RETURNING TOKEN_ID", STORE, token);
        }
    }

    @AfterAll
    static void stop() throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            cleanUp(c);
        }
        server.stop();
    }

    private static void cleanUp(Connection c) throws Exception {
        // The token delete goes first because its subquery finds the token through the link row,
        // which the second statement removes. The store and its resource follow. Every statement
        // takes STORE as its one parameter.
        for (String sql : new String[]{"DELETE FROM MdVPPTokenDetails WHERE TOKEN_ID IN (SELECT TOKEN_ID FROM MdBusinessStoreToVppRel WHERE BUSINESSSTORE_ID = ?)",
                "DELETE FROM MdBusinessStoreToVppRel WHERE BUSINESSSTORE_ID = ?", "DELETE FROM ManagedBusinessStore WHERE BUSINESSSTORE_ID = ?",
                "DELETE FROM Resource WHERE RESOURCE_ID = ?"}) {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                ps.setLong(1, STORE);
                ps.executeUpdate();
            }
        }
    }

    private static HttpResponse<String> send(String method, String path) throws Exception {
        // Basic credentials are built from the user name made at start-up and the password given
        // to TestUsers.add.
        String basic = "Basic " + Base64.getEncoder().encodeToString((userName + ":s3cret").getBytes(StandardCharsets.UTF_8));
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + "/api/v1/mdm" + path))
                .header("Authorization", basic).header("Accept", "application/mdm.v1+json")
                .method(method, HttpRequest.BodyPublishers.noBody()).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }

    @Test
    @Order(1)
    void detailsGiveTheStoresTokenAndAnUnknownStoreIsNotFound() throws Exception {
        HttpResponse<String> response = send("GET", "/businessstore/ios/" + STORE);
        assertEquals(200, response.statusCode(), response.body());
        JSONObject details = new JSONObject(response.body());
        assertEquals("Main office", details.getString("LOCATION_NAME"), details.toString());
        assertEquals("org-1", details.getString("BUSINESSSTORE_IDENTIFICATION"));
        // STORE + 998 is taken as an id with no store and must give 404.
        assertEquals(404, send("GET", "/businessstore/ios/" + (STORE + 998)).statusCode());
    }

    @Test
    @Order(2)
    void removingTheStoreDropsItsToken() throws Exception {
        // The delete returns the removed store's details, which is why LOCATION_NAME can be read
        // from its body.
        HttpResponse<String> removed = send("DELETE", "/businessstore/ios/" + STORE);
        assertEquals(200, removed.statusCode(), removed.body());
        assertEquals("Main office", new JSONObject(removed.body()).getString("LOCATION_NAME"));
        try (Connection c = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = c.prepareStatement("SELECT COUNT(*) FROM MdVPPTokenDetails WHERE TOKEN_ID = ?")) {
            ps.setLong(1, token);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                assertEquals(0, rs.getInt(1));
            }
        }
        // After removal any status but 200 passes, so the exact code for a removed store is not
        // fixed here.
        assertFalse(send("GET", "/businessstore/ios/" + STORE).statusCode() == 200);
    }
}
