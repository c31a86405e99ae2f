/*
 * Starts the whole server and adds an administrator test user. It then posts a new role to the
 * roles API with basic authentication and checks the HTTP reply and that exactly one UMRole row
 * has that name. The server is stopped after all tests.
 */
package com.me.dc.uac.api.v1.controller;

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

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RoleManagementApiTest {

    private static ServerStart server;
    private static TestUsers.User admin;

    @BeforeAll
    static void start() throws Exception {
        // http.port is set to 0 before the server starts. The request URL uses whatever port
        // getPort reports.
        System.setProperty("http.port", "0");
        server = new ServerStart(new File("home"));
        server.start();
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            admin = TestUsers.add(c, "roles-" + System.nanoTime(), "s3cret", "Administrator", "Common_Write", "All_Managed_Computer");
        }
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @Test
    void addingARoleStoresIt() throws Exception {
        // nanoTime keeps each run's role name unique, so the count of 1 is not thrown off by
        // earlier runs.
        String roleName = "uem-role-" + System.nanoTime();
        String body = "{\"roleName\":\"" + roleName + "\",\"roleDescription\":\"\",\"roleDetails\":{\"DC\":{\"modules\":"
                + "[{\"displayName\":\"Configurations\",\"value\":\"Configurations\",\"-1\":false,\"0\":true,\"1\":false,\"2\":false}]}}}";
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + "/dcapi/roles"))
                .header("Authorization", admin.basic("s3cret")).header("Content-Type", "application/addRole.v1+json")
                .header("Accept", "application/addRole.v1+json").POST(HttpRequest.BodyPublishers.ofString(body)).build();
        HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        // The response body is passed as the failure message, so a rejected request shows the
        // server's reply.
        assertEquals(200, response.statusCode(), response.body());
        assertEquals("1201", new JSONObject(response.body()).getString("successCode"));
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // TestUsers.id runs the count query with the role name bound as its parameter.
            assertEquals(1, TestUsers.id(c, "SELECT COUNT(*) FROM UMRole WHERE UM_ROLE_NAME = ?", roleName));
        }
    }
}
