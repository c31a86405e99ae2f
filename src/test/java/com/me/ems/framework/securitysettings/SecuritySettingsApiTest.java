/*
 * Starts the whole server from the "home" folder on a free port and adds an administrator with a
 * known password. It then sends an authenticated HTTP GET to the security settings endpoint. The
 * test expects status 200 and a securePercentage between 0 and 100 inclusive. The server is
 * stopped once after all tests.
 */
package com.me.ems.framework.securitysettings;

import static org.junit.jupiter.api.Assertions.assertEquals;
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

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The customer's security settings as the console reads them (/emsapi/securitySettings): worked out for the signed-in
 * user, with the share of secure settings as a percentage.
 */
class SecuritySettingsApiTest {

    private static ServerStart server;
    private static TestUsers.User admin;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the operating system pick a free port; the request reads the actual one back
        // through getPort.
        System.setProperty("http.port", "0");
        server = new ServerStart(new File("home"));
        server.start();
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // The nanoTime suffix gives each run a new user name, so repeated runs against the
            // same database do not clash.
            admin = TestUsers.add(c, "secset-" + System.nanoTime(), "s3cret", "Administrator", "Common_Write");
        }
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @Test
    void settingsOfTheCustomerAreReadForTheSignedInUser() throws Exception {
        // The Accept header names the v1 media type of the endpoint, and X-Customer selects the
        // default customer whose settings are read.
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + "/emsapi/securitySettings"))
                .header("Authorization", admin.basic("s3cret")).header("Accept", "application/securitySettings.v1+json")
                .header("X-Customer", String.valueOf(CustomerInfoUtil.getInstance().getDefaultCustomer())).build();
        HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        // The body is the failure message, so a non-200 answer shows what the server returned.
        assertEquals(200, response.statusCode(), response.body());
        JSONObject details = new JSONObject(response.body());
        long secure = details.getLong("securePercentage");
        assertTrue(secure >= 0 && secure <= 100, details.toString());
    }
}
