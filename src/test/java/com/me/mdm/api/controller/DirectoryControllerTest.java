/*
 * Runs the whole server once on a free HTTP port, with one Administrator test user, and posts a
 * directory sync for a freshly made customer id. The customer has one domain inserted directly.
 * The request must return 204 and leave no DMDomainSyncDetails row for it, and the domain is
 * deleted in a finally block whatever the outcome.
 */
package com.me.mdm.api.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.me.server.start.ServerStart;
import com.me.server.start.TestUsers;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A console user asks for a sync of all the customer's directory domains through the MDM API. */
class DirectoryControllerTest {

    private static ServerStart server;
    private static TestUsers.User user;

    @BeforeAll
    static void start() throws Exception {
        // The property must be set before the server is built so that it binds a free port, and
        // getPort later gives the real one.
        System.setProperty("http.port", "0");
        server = new ServerStart(new File("home"));
        server.start();
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            user = TestUsers.add(c, "dirsync-" + System.nanoTime(), "s3cret", "Administrator", "All_Managed_Mobile_Devices");
        }
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @Test
    void theSyncOfACustomersUnreachableDomainIsAcceptedAndStartsNoSync() throws Exception {
        // Derives a per-run customer id: a nanoTime ending in 123456789 leaves 23,456,789 after %
        // 100,000,000, giving 623,456,789.
        long customer = 600_000_000L + System.nanoTime() % 100_000_000L;
        long domain;
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // TestUsers.id runs the statement and returns the single long it yields, here the
            // generated DOMAIN_ID.
            domain = TestUsers.id(c, "INSERT INTO DMDomain (NAME, CLIENT_ID, CUSTOMER_ID) VALUES (?, 2, ?) RETURNING DOMAIN_ID", "dirsync-" + customer + ".test", customer);
        }
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + "/api/v1/mdm/directory/sync"))
                .header("Authorization", user.basic("s3cret")).header("Accept", "application/mdm.v1+json, application/json")
                .header("X-Customer", String.valueOf(customer)).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("{}")).build();
        // The connection is opened before the request is sent, so the count runs as soon as the
        // response is back.
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
            assertEquals(204, response.statusCode(), response.body());
            assertEquals(0, TestUsers.id(c, "SELECT COUNT(*) FROM DMDomainSyncDetails WHERE DOMAIN_ID = ?", domain), "a directory the server cannot reach is not synced");
        } finally {
            try (Connection c = RelationalAPI.getInstance().getConnection()) {
                // The DELETE sits in a CTE with RETURNING, and the outer SELECT COUNT returns one
                // row, which TestUsers.id needs to read a value.
                TestUsers.id(c, "WITH d AS (DELETE FROM DMDomain WHERE DOMAIN_ID = ? RETURNING 1) SELECT COUNT(*) FROM d", domain);
            }
        }
    }
}
