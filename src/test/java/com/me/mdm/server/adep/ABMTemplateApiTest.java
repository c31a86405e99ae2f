/*
 * Starts the server on a free port and adds a technician user, a token and a type 10 template
 * group for the default customer. It then calls the enrollment template REST API over HTTP with
 * basic authentication. One test saves a profile for that group and reads it back; the other
 * creates a template for a separate customer and checks its hidden group in the database.
 * @AfterAll deletes rows by group and token ID, then the separate customer's rows, and stops the
 * server last.
 */
package com.me.mdm.server.adep;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.server.start.ServerStart;
import com.me.server.start.TestUsers;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** An Apple Business Manager template (type 10) through the enrollment template API: its ABM profile is kept and read back. */
class ABMTemplateApiTest {

    /** The customer the new template is made for, so no template of another test is taken for it. */
    private static final long NEW_TEMPLATE_CUSTOMER = 883001L;

    /**
     * These fields are set once in start and shared by both tests and by stop.
     */
    private static ServerStart server;
    private static String userName;
    private static long customer;
    private static long tokenId;
    private static long groupId;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets a free port be chosen; send reads the actual port from server.getPort().
        System.setProperty("http.port", "0");
        server = new ServerStart(new File("home"));
        server.start();
        // The template group made below belongs to the default customer, which the short send
        // overload uses.
        customer = CustomerInfoUtil.getInstance().getDefaultCustomer();
        // The name is unique per run and also serves as the template name.
        userName = "abm-" + System.nanoTime();
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            TestUsers.add(c, userName, "s3cret", "Technician");
            // TestUsers.id runs an INSERT with RETURNING and gives back the generated key.
            tokenId = TestUsers.id(c, "INSERT INTO DEPTokenDetails (CUSTOMER_ID, SERVER_NAME, NOTIFY_EMAIL) VALUES (?, 'abm-test', 'it@example.com') RETURNING DEP_TOKEN_ID", customer);
            groupId = TestUsers.id(c, "INSERT INTO EnrollmentTemplateGroup (TEMPLATE_NAME, TEMPLATE_TYPE, CUSTOMER_ID, STATUS, DEP_TOKEN_ID) VALUES (?, 10, ?, 1, ?) RETURNING TEMPLATE_GROUP_ID",
                    userName, customer, tokenId);
        }
    }

    @AfterAll
    static void stop() throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // Templates are deleted before their group, and profiles before their token.
            for (String sql : new String[]{"DELETE FROM EnrollmentTemplate WHERE TEMPLATE_GROUP_ID = ?", "DELETE FROM EnrollmentTemplateGroup WHERE TEMPLATE_GROUP_ID = ?"}) {
                try (PreparedStatement ps = c.prepareStatement(sql)) {
                    ps.setLong(1, groupId);
                    ps.executeUpdate();
                }
            }
            for (String sql : new String[]{"DELETE FROM DEPEnrollmentProfile WHERE DEP_TOKEN_ID = ?", "DELETE FROM DEPTokenDetails WHERE DEP_TOKEN_ID = ?"}) {
                try (PreparedStatement ps = c.prepareStatement(sql)) {
                    ps.setLong(1, tokenId);
                    ps.executeUpdate();
                }
            }
            // Then the separate customer's templates, hidden groups and tokens are removed.
            removeNewTemplates(c);
        }
        // The server is stopped only after the database cleanup.
        server.stop();
    }

    /**
     * The first three deletes find hidden group IDs through EnrollmentTemplateGroup, so they must
     * run before the group rows are deleted. CustomGroupExtn and CustomGroup are removed before
     * Resource.
     */
    private static void removeNewTemplates(Connection c) throws Exception {
        String[] statements = {
            "DELETE FROM CustomGroupExtn WHERE RESOURCE_ID IN (SELECT INVISIBLE_GROUP_ID FROM EnrollmentTemplateGroup WHERE CUSTOMER_ID = ?)",
            "DELETE FROM CustomGroup WHERE RESOURCE_ID IN (SELECT INVISIBLE_GROUP_ID FROM EnrollmentTemplateGroup WHERE CUSTOMER_ID = ?)",
            "DELETE FROM Resource WHERE RESOURCE_ID IN (SELECT INVISIBLE_GROUP_ID FROM EnrollmentTemplateGroup WHERE CUSTOMER_ID = ?)",
            "DELETE FROM EnrollmentTemplate WHERE CUSTOMER_ID = ?",
            "DELETE FROM EnrollmentTemplateGroup WHERE CUSTOMER_ID = ?",
            "DELETE FROM DEPTokenDetails WHERE CUSTOMER_ID = ?"};
        for (String sql : statements) {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                ps.setLong(1, NEW_TEMPLATE_CUSTOMER);
                ps.executeUpdate();
            }
        }
    }

    private static HttpResponse<String> send(String method, String path, String body) throws Exception {
        return send(method, path, body, customer);
    }

    private static HttpResponse<String> send(String method, String path, String body, long forCustomer) throws Exception {
        // The password matches the one given to TestUsers.add in start.
        String basic = "Basic " + Base64.getEncoder().encodeToString((userName + ":s3cret").getBytes(StandardCharsets.UTF_8));
        // X-Customer picks the customer the call acts for; a null body sends none, as for GET.
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + "/api/v1/mdm" + path))
                .header("Authorization", basic).header("Accept", "application/mdm.v1+json").header("Content-Type", "application/json")
                .header("X-Customer", String.valueOf(forCustomer))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body)).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void theSavedProfileComesBackWithTheTemplatesDetails() throws Exception {
        // Saves a skip list and self-enroll flag; the response's token_id must equal the group's
        // token.
        HttpResponse<String> saved = send("PUT", "/enroll/templates/" + groupId,
                "{\"abm_profile\": {\"profile\": {\"skip\": [\"Location\", \"Siri\"], \"enable_self_enroll\": true}, \"is_multiuser\": false}}");
        assertEquals(200, saved.statusCode(), saved.body());
        assertEquals(tokenId, new JSONObject(saved.body()).getJSONObject("abm_profile").getLong("token_id"), saved.body());

        HttpResponse<String> read = send("GET", "/enroll/templates/" + groupId, null);
        assertEquals(200, read.statusCode(), read.body());
        JSONObject template = new JSONObject(read.body());
        assertEquals(groupId, template.getLong("template_id"));
        JSONObject details = template.getJSONObject("template_details");
        // The template details report the token as server_id.
        assertEquals(tokenId, details.getLong("server_id"), details.toString());
        JSONObject profile = details.getJSONObject("abm_profile_details");
        // The skip list comes back in saved order as a compact JSON array.
        assertEquals("[\"Location\",\"Siri\"]", profile.getJSONObject("profile").getJSONArray("skip").toString());
        assertEquals(true, profile.getJSONObject("profile").getBoolean("enable_self_enroll"));
    }

    @Test
    void aNewTemplateGetsATokenAndAHiddenDeviceGroupOfItsOwn() throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // Clears rows a previous run left for this customer, so the rows found below can only
            // come from this test.
            removeNewTemplates(c);
        }
        // Only the template type is sent, and no token was set up for this customer, yet a token
        // is expected on the new group.
        HttpResponse<String> created = send("POST", "/enroll/templates", "{\"template_type\": 10}", NEW_TEMPLATE_CUSTOMER);
        assertEquals(200, created.statusCode(), created.body());
        long newGroupId = new JSONObject(created.body()).getLong("template_id");
        // The hidden group is reached through INVISIBLE_GROUP_ID in both CustomGroup and Resource.
        try (Connection c = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = c.prepareStatement("SELECT g.DEP_TOKEN_ID, cg.GROUP_TYPE, cg.IS_EDITABLE, r.CUSTOMER_ID FROM EnrollmentTemplateGroup g "
                     + "JOIN CustomGroup cg ON cg.RESOURCE_ID = g.INVISIBLE_GROUP_ID JOIN Resource r ON r.RESOURCE_ID = g.INVISIBLE_GROUP_ID WHERE g.TEMPLATE_GROUP_ID = ?")) {
            ps.setLong(1, newGroupId);
            try (ResultSet rs = ps.executeQuery()) {
                assertEquals(true, rs.next(), "the template's hidden group");
                assertEquals(true, rs.getObject(1) != null, "the template's token");
                assertEquals(6, rs.getInt(2));
                assertEquals(false, rs.getBoolean(3));
                // The hidden group's resource belongs to the customer the template was made for.
                assertEquals(NEW_TEMPLATE_CUSTOMER, rs.getLong(4));
            }
        }
    }
}
