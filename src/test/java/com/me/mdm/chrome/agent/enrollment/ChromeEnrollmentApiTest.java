/*
 * Starts the full server, gives the default customer a Chrome management entry in
 * GoogleForWorkSettings plus one template sync status, and calls the Chrome enrollment endpoints
 * over HTTP as a technician. The tests run by @Order, because the details test needs the entry the
 * unmanage test deletes. The default customer is not unique to this test, so cleanUp removes its
 * Chrome settings and the store's sync rows both before seeding and after all tests.
 */
package com.me.mdm.chrome.agent.enrollment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.adventnet.db.api.RelationalAPI;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.mdm.server.apps.android.afw.GoogleForWorkSettings;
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
import java.util.Base64;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The customer's Chrome integration through the enrollment API (/api/v1/mdm/enroll/admin/chrome): its details and its removal. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ChromeEnrollmentApiTest {

    /**
     * Business store id that ties the settings row to its sync status rows and scopes their
     * cleanup.
     */
    private static final long STORE = 881001L;

    private static ServerStart server;
    private static String userName;
    private static long customer;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 is requested, and send addresses whatever getPort returns.
        System.setProperty("http.port", "0");
        server = new ServerStart(new File("home"));
        server.start();
        customer = CustomerInfoUtil.getInstance().getDefaultCustomer();
        userName = "chrome-" + System.nanoTime();
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // The user name carries nanoTime, so each run adds a new technician.
            TestUsers.add(c, userName, "s3cret", "Technician");
            // Clears rows an earlier run may have left, so the insert below meets no existing
            // Chrome entry for this customer.
            cleanUp(c);
            // The domain of the admin email, school.example, is what the details test expects as
            // the managed domain.
            TestUsers.id(c, "INSERT INTO GoogleForWorkSettings (CUSTOMER_ID, SERVICE_TYPE, BUSINESSSTORE_ID, DOMAIN_ADMIN_EMAIL_ID) VALUES (?, ?, ?, "
                    + "'admin@school.example') RETURNING CUSTOMER_ID", customer, GoogleForWorkSettings.SERVICE_TYPE_CHROME_MGMT, STORE);
        }
        // Two updates of the same sync type; the details test expects a single entry holding the
        // later state, Completed, and the time given here.
        ChromeEnrollmentUtil.getInstance().addOrUpdateChromeIntegrationSyncStatus(STORE, customer, "ChromeTemplateSync", "InProgress", null, null, null);
        ChromeEnrollmentUtil.getInstance().addOrUpdateChromeIntegrationSyncStatus(STORE, customer, "ChromeTemplateSync", "Completed", null, null, 1700000000000L);
    }

    @AfterAll
    static void stop() throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            cleanUp(c);
        }
        server.stop();
    }

    /**
     * Deletes by customer and Chrome service type, then the store's sync rows; used both before
     * the insert and at the end.
     */
    private static void cleanUp(Connection c) throws Exception {
        try (PreparedStatement ps = c.prepareStatement("DELETE FROM GoogleForWorkSettings WHERE CUSTOMER_ID = ? AND SERVICE_TYPE = ?");
             PreparedStatement sync = c.prepareStatement("DELETE FROM ChromeIntegrationSyncStatus WHERE BUSINESSSTORE_ID = ?")) {
            ps.setLong(1, customer);
            ps.setInt(2, GoogleForWorkSettings.SERVICE_TYPE_CHROME_MGMT);
            ps.executeUpdate();
            sync.setLong(1, STORE);
            sync.executeUpdate();
        }
    }

    private static HttpResponse<String> send(String method, String path) throws Exception {
        // Basic credentials built by hand from the user name and the password the user was added
        // with.
        String basic = "Basic " + Base64.getEncoder().encodeToString((userName + ":s3cret").getBytes(StandardCharsets.UTF_8));
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + "/api/v1/mdm" + path))
                .header("Authorization", basic).header("Accept", "application/mdm.v1+json")
                .method(method, HttpRequest.BodyPublishers.noBody()).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }

    @Test
    @Order(1)
    void detailsGiveTheManagedDomainAndTheLastStateOfEachSync() throws Exception {
        HttpResponse<String> response = send("GET", "/enroll/admin/chrome/sync_details");
        assertEquals(200, response.statusCode(), response.body());
        JSONObject details = new JSONObject(response.body());
        assertEquals("school.example", details.getJSONObject("additional_context").getJSONArray("managed_domains")
                .getJSONObject(0).getString("managed_domain_name"), details.toString());
        assertEquals(1, details.getJSONArray("sync_status_details").length(), details.toString());
        JSONObject sync = details.getJSONArray("sync_status_details").getJSONObject(0);
        assertEquals("Completed", sync.getString("sync_status"));
        assertEquals(1700000000000L, sync.getLong("last_sync_time"));
    }

    @Test
    @Order(2)
    void unmanagingRemovesTheIntegrationOnce() throws Exception {
        // The first removal answers 204 and the Chrome configuration is then reported absent.
        HttpResponse<String> removed = send("DELETE", "/enroll/admin/chrome/devices/unmanage");
        assertEquals(204, removed.statusCode(), removed.body());
        assertFalse(GoogleForWorkSettings.isGoogleForWorkSettingsConfigured(customer, GoogleForWorkSettings.SERVICE_TYPE_CHROME_MGMT));
        HttpResponse<String> again = send("DELETE", "/enroll/admin/chrome/devices/unmanage");
        // A second removal finds nothing configured and answers 412 with error code COM0027.
        assertEquals(412, again.statusCode(), again.body());
        assertEquals("COM0027", new JSONObject(again.body()).getString("error_code"));
    }
}
