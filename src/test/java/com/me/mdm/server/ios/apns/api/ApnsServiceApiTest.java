package com.me.mdm.server.ios.apns.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
        System.setProperty("http.port", "0");
        server = new ServerStart(new File("home"));
        server.start();
        userName = "apns-" + System.nanoTime();
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            long userId = id(c, "INSERT INTO AaaUser (FIRST_NAME) VALUES (?) RETURNING USER_ID", userName);
            long login = id(c, "INSERT INTO AaaLogin (USER_ID, NAME, DOMAINNAME) VALUES (?, ?, '-') RETURNING LOGIN_ID", userId, userName);
            long serviceId = id(c, "INSERT INTO AaaService (NAME) VALUES ('System') ON CONFLICT (NAME) DO UPDATE SET NAME = EXCLUDED.NAME RETURNING SERVICE_ID");
            long accountId = id(c, "INSERT INTO AaaAccount (LOGIN_ID, SERVICE_ID) VALUES (?, ?) RETURNING ACCOUNT_ID", login, serviceId);
            String hash = com.adventnet.authentication.util.AuthUtil.getEncryptedPassword("s3cret", "salt1", "SHA-512");
            long passwordId = id(c, "INSERT INTO AaaPassword (PASSWORD, SALT, ALGORITHM) VALUES (?, 'salt1', 'SHA-512') RETURNING PASSWORD_ID", hash);
            id(c, "INSERT INTO AaaAccPassword (ACCOUNT_ID, PASSWORD_ID) VALUES (?, ?) RETURNING ACCOUNT_ID", accountId, passwordId);
            id(c, "INSERT INTO AaaUserStatus (USER_ID, STATUS) VALUES (?, 'ACTIVE') RETURNING USER_ID", userId);
            long roleId = id(c, "INSERT INTO UMRole (UM_ROLE_NAME) VALUES ('Technician') ON CONFLICT (UM_ROLE_NAME) DO UPDATE SET UM_ROLE_NAME = EXCLUDED.UM_ROLE_NAME RETURNING UM_ROLE_ID");
            id(c, "INSERT INTO UsersRoleMapping (LOGIN_ID, UM_ROLE_ID) VALUES (?, ?) RETURNING LOGIN_ID", login, roleId);
            try (Statement st = c.createStatement()) {
                st.execute("DELETE FROM APNSCertificateInfo");
            }
        }
    }

    @AfterAll
    static void stop() {
        server.stop();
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

    @Test
    void testingTheConnectionWithoutACertificateIsRefused() throws Exception {
        String basic = "Basic " + Base64.getEncoder().encodeToString((userName + ":s3cret").getBytes(StandardCharsets.UTF_8));
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + "/api/v1/mdm/apns/test_connection"))
                .header("Authorization", basic).POST(HttpRequest.BodyPublishers.noBody()).build();
        HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        assertEquals(412, response.statusCode(), response.body());
        assertEquals("APNS101", new JSONObject(response.body()).getString("error_code"));
    }
}
