/*
 * Starts the server on a free port, adds an administrator test user, and calls two licence
 * endpoints over HTTP with Basic authorization and versioned Accept media types. The shared get
 * helper fails on any status but 200, printing the path and body, and parses the body as JSON. The
 * test expects no licence limit to be reported and the endpoints answer to hold exactly one
 * managed count that is not negative.
 */
package com.me.dcop.license.api.v1.service;

import com.adventnet.db.api.RelationalAPI;
import com.me.server.start.ServerStart;
import com.me.server.start.TestUsers;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The licence page of the DC API answers the licence's limits (licenseMeta) and endpoint counts (license/endpoints). */
class LicenseOpServiceImplTest {

    private static ServerStart server;
    private static TestUsers.User user;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 makes the server take any free port, which each request reads back through
        // getPort.
        System.setProperty("http.port", "0");
        server = new ServerStart(new File("home"));
        server.start();
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // The nanoTime suffix keeps the login name unique across runs, since stop does not
            // remove the user.
            user = TestUsers.add(c, "licop-" + System.nanoTime(), "s3cret", "Administrator", "Common_Write", "Common_Read");
        }
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    private static JSONObject get(String path, String mediaType) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + "/dcapi/" + path))
                .header("Authorization", user.basic("s3cret")).header("Accept", mediaType).GET().build();
        HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode(), path + ": " + response.body());
        return new JSONObject(response.body());
    }

    @Test
    void licenceLimitsAndEndpointsAreAnswered() throws Exception {
        JSONObject meta = get("licenseMeta", "application/licenseMeta.v1+json");
        // the licence server refuses, so the licence is an evaluation one: no purchased count, so no limit reached
        assertEquals(0, meta.getJSONObject("isLicenseLimitReached").length(), meta.toString());
        JSONObject endpoints = get("license/endpoints", "application/licenseEndpointsDetails.v1+json");
        // Comparing the whole keySet pins the answer to exactly these keys, so an extra field also
        // fails the test, at both levels.
        assertEquals(java.util.Set.of("endpoints"), endpoints.keySet(), endpoints.toString());
        assertEquals(java.util.Set.of("managed"), endpoints.getJSONObject("endpoints").keySet(), endpoints.toString());
        assertTrue(endpoints.getJSONObject("endpoints").getInt("managed") >= 0, endpoints.toString());
    }
}
