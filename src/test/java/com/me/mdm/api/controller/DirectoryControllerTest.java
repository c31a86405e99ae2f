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
    void theSyncOfACustomerWithoutDomainsIsAccepted() throws Exception {
        long customer = 600_000_000L + System.nanoTime() % 100_000_000L;
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + "/api/v1/mdm/directory/sync"))
                .header("Authorization", user.basic("s3cret")).header("Accept", "application/mdm.v1+json, application/json")
                .header("X-Customer", String.valueOf(customer)).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("{}")).build();
        HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        assertEquals(204, response.statusCode(), response.body());
    }
}
