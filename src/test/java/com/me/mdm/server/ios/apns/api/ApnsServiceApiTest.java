/*
 * Starts the whole server on a free HTTP port and adds a Technician user. It deletes every stored
 * APNs certificate row, then calls the connection test endpoint over HTTP with Basic
 * authentication. With no certificate present, the call must answer 412 with error code APNS101.
 */
package com.me.mdm.server.ios.apns.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
import java.sql.Statement;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The APNs connection test of the MDM API (/api/v1/mdm/apns/test_connection). */
class ApnsServiceApiTest {

    private static ServerStart server;
    private static String userName;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 asks for any free port, and the test reads the actual one back through getPort.
        System.setProperty("http.port", "0");
        server = new ServerStart(new File("home"));
        server.start();
        // The nanoTime suffix keeps the user name from clashing with users added by earlier runs.
        userName = "apns-" + System.nanoTime();
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            TestUsers.add(c, userName, "s3cret", "Technician");
            try (Statement st = c.createStatement()) {
                // Removes all APNs certificate rows, not just this test's, so the endpoint finds
                // none.
                st.execute("DELETE FROM APNSCertificateInfo");
            }
        }
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @Test
    void testingTheConnectionWithoutACertificateIsRefused() throws Exception {
        // The header follows the HTTP Basic scheme: Base64 of "name:password" after the word
        // Basic.
        String basic = "Basic " + Base64.getEncoder().encodeToString((userName + ":s3cret").getBytes(StandardCharsets.UTF_8));
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + "/api/v1/mdm/apns/test_connection"))
                .header("Authorization", basic).POST(HttpRequest.BodyPublishers.noBody()).build();
        HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        // The response body is passed as the failure message, so an unexpected status shows what
        // the server sent.
        assertEquals(412, response.statusCode(), response.body());
        assertEquals("APNS101", new JSONObject(response.body()).getString("error_code"));
    }
}
