package com.me.mdm.chrome.agent.enrollment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.adventnet.db.api.RelationalAPI;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.mdm.server.apps.android.afw.GoogleForWorkSettings;
import com.me.server.start.ServerStart;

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

/** The customer's Chrome integration through the enrollment API (/api/v1/mdm/enroll/admin/chrome): its details and its removal. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ChromeEnrollmentApiTest {

    private static final long STORE = 881001L;

    private static ServerStart server;
    private static String userName;
    private static long customer;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("http.port", "0");
        server = new ServerStart(new File("home"));
        server.start();
        customer = CustomerInfoUtil.getInstance().getDefaultCustomer();
        userName = "chrome-" + System.nanoTime();
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            long userId = id(c, "INSERT INTO AaaUser (FIRST_NAME) VALUES (?) RETURNING USER_ID", userName);
            long login = id(c, "INSERT INTO AaaLogin (USER_ID, NAME, DOMAINNAME) VALUES (?, ?, '-') RETURNING LOGIN_ID", userId, userName);
            long serviceId = id(c, "INSERT INTO AaaService (NAME) VALUES ('System') ON CONFLICT (NAME) DO UPDATE SET NAME = EXCLUDED.NAME RETURNING SERVICE_ID");
            long accountId = id(c, "INSERT INTO AaaAccount (LOGIN_ID, SERVICE_ID) VALUES (?, ?) RETURNING ACCOUNT_ID", login, serviceId);
            String hash = com.adventnet.authentication.util.AuthUtil.getEncryptedPassword("s3cret", "salt1", "SHA-512");
            long passwordId = id(c, "INSERT INTO AaaPassword (PASSWORD, SALT, ALGORITHM) VALUES (?, 'salt1', 'SHA-512') RETURNING PASSWORD_ID", hash);
            id(c, "INSERT INTO AaaAccPassword (ACCOUNT_ID, PASSWORD_ID) VALUES (?, ?) RETURNING ACCOUNT_ID", accountId, passwordId);
            id(c, "INSERT INTO AaaUserStatus (USER_ID, STATUS) VALUES (?, 'ACTIVE') RETURNING USER_ID", userId);
            long roleId = id(c, "INSERT INTO UMRole (UM_ROLE_NAME) VALUES ('Technician') ON CONFLICT (UM_ROLE_NAME) DO UPDATE SET UM_ROLE_NAME = EXCLUDED.UM_ROLE_NAME RETURNING UM_ROLE_ID");
            id(c, "INSERT INTO UsersRoleMapping (LOGIN_ID, UM_ROLE_ID) VALUES (?, ?) RETURNING LOGIN_ID", login, roleId);
            cleanUp(c);
            id(c, "INSERT INTO GoogleForWorkSettings (CUSTOMER_ID, SERVICE_TYPE, BUSINESSSTORE_ID, DOMAIN_ADMIN_EMAIL_ID) VALUES (?, ?, ?, "
                    + "'admin@school.example') RETURNING CUSTOMER_ID", customer, GoogleForWorkSettings.SERVICE_TYPE_CHROME_MGMT, STORE);
        }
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

    private static long id(Connection c, String sql, Object... values) throws Exception {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getLong(1);
            }
        }
    }

    private static HttpResponse<String> send(String method, String path) throws Exception {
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
        HttpResponse<String> removed = send("DELETE", "/enroll/admin/chrome/devices/unmanage");
        assertEquals(204, removed.statusCode(), removed.body());
        assertFalse(GoogleForWorkSettings.isGoogleForWorkSettingsConfigured(customer, GoogleForWorkSettings.SERVICE_TYPE_CHROME_MGMT));
        HttpResponse<String> again = send("DELETE", "/enroll/admin/chrome/devices/unmanage");
        assertEquals(412, again.statusCode(), again.body());
        assertEquals("COM0027", new JSONObject(again.body()).getString("error_code"));
    }
}
