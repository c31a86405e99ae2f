/*
 * Starts the server on a free port and checks storing, reading and deleting the configuration of
 * an app in a release label through the HTTP API with basic authentication. The setup seeds a
 * technician user and a chain of rows for the default customer: a package, its app group, a
 * collection in a 'Production' label, app version 3.1 in that collection, and a configuration form
 * for that version. The static fields set in setup are read by send, which always targets the same
 * package and label and varies only the method and body. The test posts a value, reads it back
 * together with the form, deletes it, and reads again.
 */
package com.me.mdm.server.apps.api.service;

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
import java.util.Base64;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The configuration of an app version in a release label through /api/v1/mdm/apps/{app_id}/labels/{label_id}/configuration. */
class AppConfigurationApiTest {

    /**
     * Set once in start and shared by send and the test.
     */
    private static ServerStart server;
    private static String userName;
    private static long packageId;
    private static long labelId;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("http.port", "0");
        server = new ServerStart(new File("home"));
        server.start();
        // Every seeded row belongs to the default customer.
        long customer = CustomerInfoUtil.getInstance().getDefaultCustomer();
        // A nanoTime suffix keeps the user name new on each run against the same database.
        userName = "appcfg-" + System.nanoTime();
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // The password must match the one send encodes.
            TestUsers.add(c, userName, "s3cret", "Technician");

            packageId = TestUsers.id(c, "INSERT INTO MdPackage (CUSTOMER_ID, PLATFORM_TYPE) VALUES (?, 1) RETURNING PACKAGE_ID", customer);
            long groupId = TestUsers.id(c, "INSERT INTO MdAppGroupDetails (CUSTOMER_ID, GROUP_DISPLAY_NAME, IDENTIFIER, PLATFORM_TYPE) VALUES (?, 'Mail', 'org.example.mail', 1) RETURNING APP_GROUP_ID", customer);
            // Links the package to its app group; the group is what the label and collection rows
            // below attach to.
            TestUsers.id(c, "INSERT INTO MdPackageToAppGroup (PACKAGE_ID, APP_GROUP_ID, PACKAGE_TYPE) VALUES (?, ?, 2) RETURNING PACKAGE_ID", packageId, groupId);
            labelId = TestUsers.id(c, "INSERT INTO AppReleaseLabel (CUSTOMER_ID, RELEASE_LABEL_DISPLAY_NAME) VALUES (?, 'Production') RETURNING RELEASE_LABEL_ID", customer);
            long collectionId = TestUsers.id(c, "INSERT INTO Collection (COLLECTION_NAME) VALUES ('Mail') RETURNING COLLECTION_ID");
            // Puts the collection in the label, which is how the label id in the URL reaches this
            // app version.
            TestUsers.id(c, "INSERT INTO AppGroupToCollection (APP_GROUP_ID, COLLECTION_ID, RELEASE_LABEL_ID) VALUES (?, ?, ?) RETURNING APP_GROUP_ID", groupId, collectionId, labelId);
            long appId = TestUsers.id(c, "INSERT INTO MdAppDetails (APP_NAME, APP_VERSION, IDENTIFIER, PLATFORM_TYPE) VALUES ('Mail', '3.1', 'org.example.mail', 1) RETURNING APP_ID");
            TestUsers.id(c, "INSERT INTO MdAppToCollection (APP_ID, COLLECTION_ID) VALUES (?, ?) RETURNING APP_ID", appId, collectionId);
            // The form holds one restriction with key "server", the key the posted configuration
            // uses and the test reads back.
            TestUsers.id(c, "INSERT INTO ManagedAppConfiguration (APP_ID, APP_CONFIG_FORM) VALUES (?, '{\"restrictions\": [{\"key\": \"server\"}]}') RETURNING APP_CONFIG_TEMPLATE_ID", appId);
        }
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    private static HttpResponse<String> send(String method, String body) throws Exception {
        // Basic credentials are the Base64 of "user:s3cret" in UTF-8.
        String basic = "Basic " + Base64.getEncoder().encodeToString((userName + ":s3cret").getBytes(StandardCharsets.UTF_8));
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + "/api/v1/mdm/apps/" + packageId + "/labels/" + labelId + "/configuration"))
                .header("Authorization", basic).header("Accept", "application/mdm.v1+json").header("Content-Type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body)).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void configurationIsStoredReadWithTheAppsFormAndRemoved() throws Exception {
        HttpResponse<String> added = send("POST", "{\"app_configuration\": [{\"key\": \"server\", \"type\": \"string\", \"value\": \"mail.example.org\"}]}");
        // The response body is the failure message, so a rejection shows its error text.
        assertEquals(200, added.statusCode(), added.body());

        JSONObject read = new JSONObject(send("GET", null).body());
        assertEquals("mail.example.org", read.getJSONArray("app_config_data").getJSONObject(0).getString("value"), read.toString());
        // The form comes from the ManagedAppConfiguration row seeded in start, returned beside the
        // stored data.
        assertEquals("server", read.getJSONObject("app_config_form").getJSONArray("restrictions").getJSONObject(0).getString("key"));

        // DELETE answers 202, and the next GET still has app_config_data, now as an empty array.
        assertEquals(202, send("DELETE", null).statusCode());
        assertEquals(0, new JSONObject(send("GET", null).body()).getJSONArray("app_config_data").length());
    }
}
