/*
 * Starts the server, adds an Administrator user and a fresh DMDomain row, and drives the AD user
 * sync API over HTTP with basic authentication. The group sync test depends on call order: the
 * first POST creates the domain's DMDomainSyncDetails row, setFetchStatus then rewrites that row,
 * and later POST and GET calls answer from it. The security group test enables the sync settings,
 * saves one group twice, counts the stored rows and cleans up in a finally block. stop() deletes
 * the domain's sync details and domain row before stopping the server.
 */
package com.me.dcop.uac.core.aduserprovision;

import com.adventnet.db.api.RelationalAPI;
import com.me.idps.core.util.DMDomainSyncDetailsDataHandler;
import com.me.server.start.ServerStart;
import com.me.server.start.TestUsers;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The directory group sync of AD user provisioning (/dcapi/adUserSync/groups/sync): a domain not synced yet gets the
 * group object type added to its sync, a sync in progress is not started again, and the status answers from the
 * domain's stored sync details.
 */
class ADUserProvisionApiOPImplTest {

    /**
     * A domain name unique to this run, so the DMDomain insert and the domainName lookups cannot
     * hit a row left by an earlier run.
     */
    private static final String DOMAIN = "adprov" + System.nanoTime() + ".test";
    /**
     * Sent as Accept on every group sync call made through call().
     */
    private static final String MEDIA = "application/groupsSyncStatus.v1+json";
    private static ServerStart server;
    private static TestUsers.User user;
    private static long domainId;

    @BeforeAll
    static void start() throws Exception {
        // Set before the server is built; URLs take the port from server.getPort().
        System.setProperty("http.port", "0");
        server = new ServerStart(new File("home"));
        server.start();
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // Administrator with Common_Write and Common_Read; the returned user supplies the
            // basic header for every request.
            user = TestUsers.add(c, "adprov-" + System.nanoTime(), "s3cret", "Administrator", "Common_Write", "Common_Read");
            // Inserts the domain with CLIENT_ID 2 and keeps the generated DOMAIN_ID for the sync
            // details queries and cleanup.
            domainId = TestUsers.id(c, "INSERT INTO DMDomain (NAME, CLIENT_ID) VALUES (?, 2) RETURNING DOMAIN_ID", DOMAIN);
        }
    }

    @AfterAll
    static void stop() throws Exception {
        // Sync details are deleted before the domain row they are keyed by; the server stops in
        // the finally block even if a delete throws.
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            for (String sql : new String[]{"DELETE FROM DMDomainSyncDetails WHERE DOMAIN_ID = ?", "DELETE FROM DMDomain WHERE DOMAIN_ID = ?"}) {
                try (PreparedStatement ps = c.prepareStatement(sql)) {
                    ps.setLong(1, domainId);
                    ps.executeUpdate();
                }
            }
        } finally {
            server.stop();
        }
    }

    /**
     * Adds the path suffix and the domainName query, sends no body, requires a 200 reply and
     * parses the reply as JSON.
     */
    private static JSONObject call(String method, String path) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + "/dcapi/adUserSync/groups/sync" + path + "?domainName=" + DOMAIN))
                .header("Authorization", user.basic("s3cret")).header("Accept", MEDIA)
                .method(method, HttpRequest.BodyPublishers.noBody()).build();
        HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode(), path + ": " + response.body());
        return new JSONObject(response.body());
    }

    /**
     * Rewrites the stored fetch status with the current time as the last successful sync.
     */
    private static void setFetchStatus(int status) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = c.prepareStatement("UPDATE DMDomainSyncDetails SET FETCH_STATUS = ?, LAST_SUCCESSFUL_SYNC = ? WHERE DOMAIN_ID = ?")) {
            ps.setInt(1, status);
            ps.setLong(2, System.currentTimeMillis());
            ps.setLong(3, domainId);
            // Exactly one row must change, so this only works after the first POST has created the
            // domain's sync details.
            assertEquals(1, ps.executeUpdate());
        }
    }

    @Test
    void groupSyncStartsOnlyWhenNoneIsRunningAndReportsTheStoredStatus() throws Exception {
        // A domain not synced before gets an empty JSON reply, and its sync then covers object
        // types 2 and 7.
        assertTrue(call("POST", "").isEmpty());
        assertEquals(Arrays.asList(2, 7), DMDomainSyncDetailsDataHandler.getObjectTypesToBeSynced(domainId).getSyncObjectTypes());

        // With 941 stored, the POST reports a sync in progress instead of starting one.
        setFetchStatus(941);
        assertTrue(call("POST", "").getBoolean("isGroupSyncInProgress"));

        // With 921 stored, the status reads as done, successful and "Sync completed".
        setFetchStatus(921);
        JSONObject status = call("GET", "/status");
        assertFalse(status.getBoolean("isGroupSyncInProgress"));
        assertTrue(status.getBoolean("isUpdateSuccess"));
        assertEquals("Sync completed", status.getString("message"));

        // With 911 stored, the status reads as unsuccessful with "Sync failed".
        setFetchStatus(911);
        status = call("GET", "/status");
        assertFalse(status.getBoolean("isUpdateSuccess"));
        assertEquals("Sync failed", status.getString("message"));
    }

    /**
     * Sends the same media type as Content-Type and Accept with a string body, and returns the
     * reply unchecked so callers choose what to assert.
     */
    private static HttpResponse<String> send(String method, String path, String media, String body) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + "/dcapi/adUserSync" + path))
                .header("Authorization", user.basic("s3cret")).header("Content-Type", media).header("Accept", media)
                .method(method, HttpRequest.BodyPublishers.ofString(body)).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }

    /** A security group saved without a role is stored without one, and saving it again unchanged succeeds too. */
    @Test
    void securityGroupWithoutARoleIsSavedAndSavedAgain() throws Exception {
        // Sync settings are saved first and disabled again in the finally block.
        assertEquals(200, send("POST", "/settings", "application/adUserSyncSettingsAddOrUpdate.v1+json", "{\"timeZone\":\"UTC\",\"syncStartTime\":\"10:00\","
                + "\"syncFrequency\":\"24\",\"userAdditionAction\":1,\"userDeletionAction\":1,\"adminApprovalNeeded\":false}").statusCode());
        String guid = "adprov-g" + System.nanoTime();
        // One group with no role field; the same unique value serves as name, GUID and CN.
        String group = "[{\"name\":\"" + guid + "\",\"domainName\":\"" + DOMAIN + "\",\"objectGUID\":\"" + guid + "\",\"distinguishedName\":\"CN=" + guid + "\",\"computerScopeType\":0}]";
        try {
            // Saving the same group twice must succeed both times.
            for (int i = 0; i < 2; i++) {
                HttpResponse<String> saved = send("POST", "/securityGroupSettings", "application/adSecurityGroupsSettingsAddOrUpdate.v1+json", group);
                assertEquals(200, saved.statusCode(), saved.body());
            }
            try (Connection c = RelationalAPI.getInstance().getConnection();
                 PreparedStatement ps = c.prepareStatement("SELECT COUNT(*) FROM ADSecurityGroup WHERE GUID = ? AND UM_ROLE_ID IS NULL")) {
                ps.setString(1, guid);
                java.sql.ResultSet rs = ps.executeQuery();
                rs.next();
                assertEquals(1, rs.getInt(1));
            }
        } finally {
            // Removes the group rows by GUID whether or not the assertions passed, then disables
            // the settings; that reply is not checked.
            try (Connection c = RelationalAPI.getInstance().getConnection();
                 PreparedStatement ps = c.prepareStatement("DELETE FROM ADSecurityGroup WHERE GUID = ?")) {
                ps.setString(1, guid);
                ps.executeUpdate();
            }
            send("DELETE", "/settings", "application/adUserSyncSettingsDisable.v1+json", "{}");
        }
    }
}
