/*
 * Starts the server, adds one Administrator and one Technician user with a shared password, and
 * turns the AllowToImportAPNsCert feature on. The test then calls GET /api/v1/mdm/apns with Basic
 * authentication as each user. It checks that allowed_to_upload_apns_pem_file is true for the
 * administrator and false for the technician. The static fields carry the server and the user
 * names from start to the test and to stop. stop turns the feature off before shutting the server
 * down.
 */
package mdm.mdm.source.server.com.me.mdm.api.enrollment.apple.apns.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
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
import org.junit.jupiter.api.Test;

/** GET /api/v1/mdm/apns: whether the signed-in user may upload the APNs certificate with its own key (PEM files). */
class ApnsFileFacadeApiTest {

    private static ServerStart server;
    private static String admin;
    private static String technician;

    @BeforeAll
    static void start() throws Exception {
        // Set before the server is built; requests read the port actually in use from
        // server.getPort().
        System.setProperty("http.port", "0");
        server = new ServerStart(new File("home"));
        server.start();
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            admin = user(c, "Administrator");
            technician = user(c, "Technician");
            // The feature must be on before the test runs; stop sets it back to false.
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
        // Inserts the feature row, or updates IS_ENABLED if a row for FEATURE_NAME already exists;
        // PostgreSQL's ON CONFLICT needs a unique constraint on FEATURE_NAME.
        try (PreparedStatement ps = c.prepareStatement("INSERT INTO MDMFeatureParams (FEATURE_NAME, IS_ENABLED) VALUES ('AllowToImportAPNsCert', ?)"
                + " ON CONFLICT (FEATURE_NAME) DO UPDATE SET IS_ENABLED = EXCLUDED.IS_ENABLED")) {
            ps.setBoolean(1, enabled);
            ps.executeUpdate();
        }
    }

    private static String user(Connection c, String role) throws Exception {
        // The nanoTime suffix gives each call a new login name, so the two users differ and reruns
        // do not reuse names.
        String name = "apns-" + System.nanoTime();
        // This password must match the one apns encodes in its Authorization header.
        TestUsers.add(c, name, "s3cret", role);
        return name;
    }

    private static JSONObject apns(String userName) throws Exception {
        // Basic credentials are "name:s3cret" in UTF-8, Base64-encoded.
        String basic = "Basic " + Base64.getEncoder().encodeToString((userName + ":s3cret").getBytes(StandardCharsets.UTF_8));
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + "/api/v1/mdm/apns"))
                .header("Authorization", basic).header("Accept", "application/json").GET().build();
        HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        // The response body is the failure message, so an unexpected status shows what the server
        // answered.
        assertEquals(200, response.statusCode(), response.body());
        return new JSONObject(response.body());
    }

    @Test
    void onlyAnAdministratorMayUploadThePemFilesWhileTheImportFeatureIsOn() throws Exception {
        assertTrue(apns(admin).getBoolean("allowed_to_upload_apns_pem_file"));
        assertFalse(apns(technician).getBoolean("allowed_to_upload_apns_pem_file"));
    }
}
