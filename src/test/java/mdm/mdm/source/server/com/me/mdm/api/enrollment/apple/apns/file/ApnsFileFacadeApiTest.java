package mdm.mdm.source.server.com.me.mdm.api.enrollment.apple.apns.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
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
import org.junit.jupiter.api.Test;

/** GET /api/v1/mdm/apns: whether the signed-in user may upload the APNs certificate with its own key (PEM files). */
class ApnsFileFacadeApiTest {

    private static ServerStart server;
    private static String admin;
    private static String technician;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("http.port", "0");
        server = new ServerStart(new File("home"));
        server.start();
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            admin = user(c, "Administrator");
            technician = user(c, "Technician");
            feature(c, true);
        }
    }

    @AfterAll
    static void stop() throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            feature(c, false);
        }
        server.stop();
    }

    private static void feature(Connection c, boolean enabled) throws Exception {
        try (PreparedStatement ps = c.prepareStatement("INSERT INTO MDMFeatureParams (FEATURE_NAME, IS_ENABLED) VALUES ('AllowToImportAPNsCert', ?)"
                + " ON CONFLICT (FEATURE_NAME) DO UPDATE SET IS_ENABLED = EXCLUDED.IS_ENABLED")) {
            ps.setBoolean(1, enabled);
            ps.executeUpdate();
        }
    }

    private static String user(Connection c, String role) throws Exception {
        String name = "apns-" + System.nanoTime();
        long userId = id(c, "INSERT INTO AaaUser (FIRST_NAME) VALUES (?) RETURNING USER_ID", name);
        long login = id(c, "INSERT INTO AaaLogin (USER_ID, NAME, DOMAINNAME) VALUES (?, ?, '-') RETURNING LOGIN_ID", userId, name);
        long serviceId = id(c, "INSERT INTO AaaService (NAME) VALUES ('System') ON CONFLICT (NAME) DO UPDATE SET NAME = EXCLUDED.NAME RETURNING SERVICE_ID");
        long accountId = id(c, "INSERT INTO AaaAccount (LOGIN_ID, SERVICE_ID) VALUES (?, ?) RETURNING ACCOUNT_ID", login, serviceId);
        String hash = com.adventnet.authentication.util.AuthUtil.getEncryptedPassword("s3cret", "salt1", "SHA-512");
        long passwordId = id(c, "INSERT INTO AaaPassword (PASSWORD, SALT, ALGORITHM) VALUES (?, 'salt1', 'SHA-512') RETURNING PASSWORD_ID", hash);
        id(c, "INSERT INTO AaaAccPassword (ACCOUNT_ID, PASSWORD_ID) VALUES (?, ?) RETURNING ACCOUNT_ID", accountId, passwordId);
        id(c, "INSERT INTO AaaUserStatus (USER_ID, STATUS) VALUES (?, 'ACTIVE') RETURNING USER_ID", userId);
        long roleId = id(c, "INSERT INTO UMRole (UM_ROLE_NAME) VALUES (?) ON CONFLICT (UM_ROLE_NAME) DO UPDATE SET UM_ROLE_NAME = EXCLUDED.UM_ROLE_NAME RETURNING UM_ROLE_ID", role);
        id(c, "INSERT INTO UsersRoleMapping (LOGIN_ID, UM_ROLE_ID) VALUES (?, ?) RETURNING LOGIN_ID", login, roleId);
        return name;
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

    private static JSONObject apns(String userName) throws Exception {
        String basic = "Basic " + Base64.getEncoder().encodeToString((userName + ":s3cret").getBytes(StandardCharsets.UTF_8));
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + "/api/v1/mdm/apns"))
                .header("Authorization", basic).header("Accept", "application/json").GET().build();
        HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode(), response.body());
        return new JSONObject(response.body());
    }

    @Test
    void onlyAnAdministratorMayUploadThePemFilesWhileTheImportFeatureIsOn() throws Exception {
        assertTrue(apns(admin).getBoolean("allowed_to_upload_apns_pem_file"));
        assertFalse(apns(technician).getBoolean("allowed_to_upload_apns_pem_file"));
    }
}
