/*
 * Starts the server with an HTTP port set to 0, adds a Technician user, and calls two secure
 * gateway endpoints with basic authentication. The first reads the server details given to the
 * installer; the second reads the certificate sync status before any sync has been run. Both tests
 * take the port from the running server and need a 200 reply.
 */
package com.me.dcop.securegatewayserver;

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
import java.util.Base64;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The details the secure gateway server's installer reads (/dcapi/secure-gateway-server/server-detail): the server's
 * HTTPS port, and whether the gateway is licensed; without a licence or trial for it the installer is told so.
 */
class SecureGatewayServerStatusApiTest {

    private static ServerStart server;
    private static String userName;

    @BeforeAll
    static void start() throws Exception {
        // Set before the server is built; the tests read the port back through server.getPort().
        System.setProperty("http.port", "0");
        server = new ServerStart(new File("home"));
        server.start();
        // The nanoTime suffix keeps the user name unique across runs on the same database.
        userName = "sgs-" + System.nanoTime();
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            TestUsers.add(c, userName, "s3cret", "Technician");
        }
    }

    @AfterAll
    static void stop() throws Exception {
        // Only the server is stopped; the user added in start() stays in the database.
        server.stop();
    }

    @Test
    void serverDetailsTellTheInstallerTheGatewayIsNotLicensed() throws Exception {
        // Basic credentials built from the user made in start() and the password given to
        // TestUsers.add.
        String basic = "Basic " + Base64.getEncoder().encodeToString((userName + ":s3cret").getBytes(StandardCharsets.UTF_8));
        HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create("http://127.0.0.1:" + server.getPort() + "/dcapi/secure-gateway-server/server-detail"))
                .header("Authorization", basic).header("Accept", "application/serverDetails.v1+json").build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode(), response.body());
        JSONObject details = new JSONObject(response.body());
        // String.valueOf makes the check pass whether httpsPort arrives as a JSON number or a
        // string.
        assertEquals("8383", String.valueOf(details.get("httpsPort")));
        // Without a gateway licence or trial the flag is false and an error message is included
        // for the installer.
        assertFalse(details.getBoolean("isLicenseValid"), details.toString());
        assertTrue(details.has("licenseErrorMsg"), details.toString());
    }

    @Test
    void certificateSyncReadsFailedBeforeTheFirstSync() throws Exception {
        String basic = "Basic " + Base64.getEncoder().encodeToString((userName + ":s3cret").getBytes(StandardCharsets.UTF_8));
        // This endpoint lives under /emsapi rather than /dcapi and is asked for plain
        // application/json.
        HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create("http://127.0.0.1:" + server.getPort() + "/emsapi/secure-gateway-server/certificate-sync"))
                .header("Authorization", basic).header("Accept", "application/json").build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode(), response.body());
        // Code 2 is what the status gives before any certificate sync has run.
        assertEquals(2, new JSONObject(response.body()).getInt("certificateSyncStatusCode"), response.body());
    }
}
