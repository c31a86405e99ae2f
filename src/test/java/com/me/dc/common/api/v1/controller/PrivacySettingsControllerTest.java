/*
 * Starts the full server once for the class, adds a technician user, and calls the data protection
 * endpoint over HTTP with basic authentication. The test seeds two consent groups, one named
 * ServiceDeskPlus, each with one consent, and gives only the first consent a status row for the
 * default customer. The first consent is expected under securitySettings as on, and the
 * ServiceDeskPlus consent only under integrationSettings as off.
 */
package com.me.dc.common.api.v1.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.server.start.ServerStart;
import com.me.server.start.TestUsers;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The data protection tab of the privacy settings (/dcapi/privacy/dataProtection) through the started server. */
class PrivacySettingsControllerTest {

    private static ServerStart server;
    private static TestUsers.User user;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the server take a free port; getPort supplies it for the request URL.
        System.setProperty("http.port", "0");
        server = new ServerStart(new File("home"));
        server.start();
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // The nanoTime suffix keeps the user name apart from users made by earlier runs on the
            // same database.
            user = TestUsers.add(c, "privacy-" + System.nanoTime(), "s3cret", "Technician");
        }
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /**
     * Linear search by id; returns null when the array has no such consent.
     */
    private static JSONObject find(JSONArray consents, long id) {
        for (int i = 0; i < consents.length(); i++) {
            if (consents.getJSONObject(i).getLong("id") == id) {
                return consents.getJSONObject(i);
            }
        }
        return null;
    }

    @Test
    void dataProtectionShowsTheCustomersConsentsApartFromTheIntegrations() throws Exception {
        long n = System.nanoTime();
        // A base above 8 trillion, stepped by 10 from a nanoTime remainder, so that base to base+3
        // are unlikely to meet earlier rows. Example: n % 1_000_000_000 = 123 gives a base of
        // 8,000,000,001,230.
        long base = 8_000_000_000_000L + n % 1_000_000_000L * 10;
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            TestUsers.id(c, "INSERT INTO ConsentGroupTable (CONSENT_GROUP_ID, CONSENT_GROUP_NAME) VALUES (?, ?) RETURNING CONSENT_GROUP_ID", base, "privacytest-" + n);
            TestUsers.id(c, "INSERT INTO ConsentGroupTable (CONSENT_GROUP_ID, CONSENT_GROUP_NAME) VALUES (?, 'ServiceDeskPlus') RETURNING CONSENT_GROUP_ID", base + 1);
            TestUsers.id(c, "INSERT INTO Consent (CONSENT_ID, CONSENT_NAME, CONSENT_GROUP_ID) VALUES (?, ?, ?) RETURNING CONSENT_ID", base + 2, "privacytest-given-" + n, base);
            TestUsers.id(c, "INSERT INTO Consent (CONSENT_ID, CONSENT_NAME, CONSENT_GROUP_ID) VALUES (?, ?, ?) RETURNING CONSENT_ID", base + 3, "privacytest-sdp-" + n, base + 1);
            // Only the first consent gets a status row, and it is tied to the default customer.
            TestUsers.id(c, "INSERT INTO ConsentStatus (CONSENT_ID, CUSTOMER_ID, STATUS) VALUES (?, ?, 3) RETURNING CONSENT_ID", base + 2, CustomerInfoUtil.getInstance().getDefaultCustomer());
        }
        // The Accept media type selects the v1 data protection representation.
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + "/dcapi/privacy/dataProtection"))
                .header("Authorization", user.basic("s3cret")).header("Accept", "application/dataProtectionDetails.v1+json").build();
        HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode(), response.body());
        JSONObject body = new JSONObject(response.body());

        JSONObject given = find(body.getJSONArray("securitySettings"), base + 2);
        assertTrue(given != null && given.getBoolean("status"), response.body());
        // The ServiceDeskPlus consent must be kept out of securitySettings even though it exists
        // as a consent.
        assertEquals(null, find(body.getJSONArray("securitySettings"), base + 3));
        JSONObject integration = find(body.getJSONArray("integrationSettings"), base + 3);
        assertTrue(integration != null, response.body());
        // With no status row of its own, the integration consent reads as false.
        assertFalse(integration.getBoolean("status"));
    }
}
