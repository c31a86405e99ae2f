package com.me.server.start;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Base64;

/** Console users that the tests sign in with: the rows of the tables the sign-in reads. */
public final class TestUsers {

    private TestUsers() {
    }

    /** A user added by {@link #add}. */
    public record User(String name, long userId, long loginId, long accountId) {

        /** The HTTP Basic authorization of the user with that password. */
        public String basic(String password) {
            return "Basic " + Base64.getEncoder().encodeToString((name + ":" + password).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * An active user with the password, mapped to the console role umRole (none when null) and holding the
     * authorized roles.
     */
    public static User add(Connection c, String name, String password, String umRole, String... roles) throws Exception {
        long userId = id(c, "INSERT INTO AaaUser (FIRST_NAME) VALUES (?) RETURNING USER_ID", name);
        long loginId = id(c, "INSERT INTO AaaLogin (USER_ID, NAME, DOMAINNAME) VALUES (?, ?, '-') RETURNING LOGIN_ID", userId, name);
        long serviceId = id(c, "INSERT INTO AaaService (NAME) VALUES ('System') ON CONFLICT (NAME) DO UPDATE SET NAME = EXCLUDED.NAME RETURNING SERVICE_ID");
        long accountId = id(c, "INSERT INTO AaaAccount (LOGIN_ID, SERVICE_ID) VALUES (?, ?) RETURNING ACCOUNT_ID", loginId, serviceId);
        String hash = com.adventnet.authentication.util.AuthUtil.getEncryptedPassword(password, "salt1", "SHA-512");
        long passwordId = id(c, "INSERT INTO AaaPassword (PASSWORD, SALT, ALGORITHM) VALUES (?, 'salt1', 'SHA-512') RETURNING PASSWORD_ID", hash);
        id(c, "INSERT INTO AaaAccPassword (ACCOUNT_ID, PASSWORD_ID) VALUES (?, ?) RETURNING ACCOUNT_ID", accountId, passwordId);
        id(c, "INSERT INTO AaaUserStatus (USER_ID, STATUS) VALUES (?, 'ACTIVE') RETURNING USER_ID", userId);
        if (umRole != null) {
            long umRoleId = id(c, "INSERT INTO UMRole (UM_ROLE_NAME) VALUES (?) ON CONFLICT (UM_ROLE_NAME) DO UPDATE SET UM_ROLE_NAME = EXCLUDED.UM_ROLE_NAME RETURNING UM_ROLE_ID", umRole);
            id(c, "INSERT INTO UsersRoleMapping (LOGIN_ID, UM_ROLE_ID) VALUES (?, ?) RETURNING LOGIN_ID", loginId, umRoleId);
        }
        for (String role : roles) {
            long roleId = id(c, "INSERT INTO AaaRole (NAME) VALUES (?) ON CONFLICT (NAME) DO UPDATE SET NAME = EXCLUDED.NAME RETURNING ROLE_ID", role);
            id(c, "INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (?, ?) RETURNING ACCOUNT_ID", accountId, roleId);
        }
        return new User(name, userId, loginId, accountId);
    }

    /** The first column of the first row the statement (an INSERT ... RETURNING or a SELECT) answers. */
    public static long id(Connection c, String sql, Object... values) throws Exception {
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


    /** Runs the statement (an INSERT, UPDATE or DELETE) with the values as its parameters. */
    public static void update(Connection c, String sql, Object... values) throws Exception {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.executeUpdate();
        }
    }
    /**
     * A new integration key of the user (POST /emsapi/apiKeys) for the scopes of those modules, read-only unless full: the
     * help desks' APIs (DCOperationsServlet, APIServlet) take it as the Authorization header.
     */
    public static String apiKey(int port, User user, String password, boolean full, String... modules) throws Exception {
        String emsapi = "http://127.0.0.1:" + port + "/emsapi/";
        java.net.http.HttpClient client = java.net.http.HttpClient.newHttpClient();
        org.json.JSONObject offered = new org.json.JSONObject(client.send(java.net.http.HttpRequest.newBuilder(java.net.URI.create(emsapi + "userScopes"))
                .header("Authorization", user.basic(password)).header("Accept", "application/userScopeDetails.v1+json").build(),
                java.net.http.HttpResponse.BodyHandlers.ofString()).body()).getJSONObject("scopeDetails");
        org.json.JSONObject scopes = new org.json.JSONObject();
        for (String module : modules) {
            org.json.JSONObject scope = offered.getJSONObject(module);
            for (Object permission : scope.getJSONArray("permissions")) {
                ((org.json.JSONObject) permission).put("create", full).put("update", full).put("delete", full);
            }
            scopes.put(module, scope);
        }
        org.json.JSONObject request = new org.json.JSONObject().put("serviceName", "helpdesk-" + System.nanoTime()).put("description", "help desk")
                .put("apiKeyDetails", new org.json.JSONObject().put("expiresOn", -1).put("scopeDetails", scopes));
        java.net.http.HttpResponse<String> made = client.send(java.net.http.HttpRequest.newBuilder(java.net.URI.create(emsapi + "apiKeys"))
                .header("Authorization", user.basic(password)).header("Accept", "*/*").header("Content-Type", "application/generateApiKeyRequest.v1+json")
                .POST(java.net.http.HttpRequest.BodyPublishers.ofString(request.toString())).build(), java.net.http.HttpResponse.BodyHandlers.ofString());
        org.junit.jupiter.api.Assertions.assertEquals(200, made.statusCode(), made.body());
        return new org.json.JSONObject(made.body()).getString("apiKey");
    }

    /**
     * Reads the bulk user deletion's status as the user until the deletion is reported (status no longer 1): the read
     * that finds every result in ends the deletion, so that the next one is taken. Answers the last status.
     */
    public static String awaitBulkDeletionReported(int port, User user, String password) throws Exception {
        java.net.http.HttpRequest read = java.net.http.HttpRequest.newBuilder(java.net.URI.create("http://127.0.0.1:" + port + "/emsapi/bulkUsers/deletionStatus"))
                .header("Authorization", user.basic(password)).header("Accept", "application/userDeletionStatus.v1+json").GET().build();
        String status = "\"status\":1";
        for (int i = 0; i < 100 && status.contains("\"status\":1"); i++) {
            status = java.net.http.HttpClient.newHttpClient().send(read, java.net.http.HttpResponse.BodyHandlers.ofString()).body();
            Thread.sleep(100);
        }
        return status;
    }

    /**
     * Waits (up to 30 s) for the patch service's start work, which runs on its own thread (PMServiceHandler.handleOrg)
     * past the server's start and, while the patch database holds few patches, empties its tables for the full sync it
     * asks for: patch database rows a test writes before that would be lost.
     */
    public static void awaitPatchServiceStart() throws InterruptedException {
        for (int i = 0; i < 300 && Thread.getAllStackTraces().values().stream().anyMatch(stack -> java.util.Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().equals("com.me.galderel.server.service.PMServiceHandler$1"))); i++) {
            Thread.sleep(100);
        }
    }
}
