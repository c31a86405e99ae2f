/*
 * Starts the full server and drives the migration API over real HTTP as a newly added
 * administrator: it posts migration data for its own service, asks for a device fetch on the
 * resulting config and reads the summary. The customer id comes from System.nanoTime, so the
 * cleanup, which deletes by customer, touches only this run's rows. Cleanup sits in a finally
 * block and runs even when an assertion fails, and the server is stopped after it.
 */
package com.me.mdm.api.mdmmigration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.me.mdm.mdmmigration.APIServiceDataHandler;
import com.me.server.start.ServerStart;
import com.me.server.start.TestUsers;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.PreparedStatement;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Migration data posted to the migration API is kept for a new config; a fetch from the other MDM is refused in its status; the summary counts what is kept. */
class MigrationAPIRequestHandlersTest {

    @Test
    void updateFetchAndSummary() throws Exception {
        // Port 0 is requested, so requests go to the port the server reports through getPort
        // rather than a fixed one.
        System.setProperty("http.port", "0");
        ServerStart server = new ServerStart(new File("home"));
        server.start();
        long customer = System.nanoTime();
        long service = 0;
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            TestUsers.User user = TestUsers.add(conn, "mig-" + customer, "s3cret", "Administrator", "All_Managed_Mobile_Devices");
            // A service row of its own, named after the run's customer id; its generated
            // SERVICE_ID is what the posted data refers to.
            service = TestUsers.id(conn, "INSERT INTO MDMMigrationAPIServices (SERVICE_NAME) VALUES (?) RETURNING SERVICE_ID", "svc" + customer);
            try {
                JSONObject update = expect(server, user, customer, "POST", "migration/data",
                        "{\"service_id\":" + service + ",\"devices\":[{\"device_id\":\"d1\",\"device_name\":\"Phone 1\"}],\"groups\":[{\"group_id\":\"g1\",\"group_name\":\"Sales\"}]}");
                long config = update.getLong("config_id");
                assertEquals(1, update.getInt("devices"));

                JSONObject action = expect(server, user, customer, "GET", "migration/fetchdevices/" + config, null).getJSONArray("actions").getJSONObject(0);
                assertEquals("FETCH_DEVICES", action.getString("action"));
                // The fetch is answered with HTTP 200, and its failure shows only in the action's
                // status field.
                assertEquals(APIServiceDataHandler.STATUS_FAILED, action.getInt("status"));

                JSONObject summary = expect(server, user, customer, "GET", "migration/summary", null).getJSONArray("configs").getJSONObject(0);
                assertEquals(1, summary.getInt("devices_count"));
                assertEquals(1, summary.getInt("groups_count"));
            } finally {
                // Tables keyed by CONFIG_ID are emptied first, since their subquery finds the
                // configs through MDMMigrationConfig, which is deleted after them.
                for (String table : new String[]{"MDMMigrationDevices", "MDMMigrationGroups", "MDMMigrationOrganizations", "MDMMigrationStatus"}) {
                    TestUsers.update(conn, "DELETE FROM " + table + " WHERE CONFIG_ID IN (SELECT CONFIG_ID FROM MDMMigrationConfig WHERE CUSTOMER_ID = ?)", customer);
                }
                TestUsers.update(conn, "DELETE FROM MDMMigrationConfig WHERE CUSTOMER_ID = ?", customer);
                TestUsers.update(conn, "DELETE FROM MDMMigrationAPIServices WHERE SERVICE_ID = ?", service);
            }
        } finally {
            server.stop();
        }
    }


    /**
     * Sends one authenticated JSON request and returns the parsed body, failing with the method,
     * path and body unless the status is 200; a null json sends no body.
     */
    private static JSONObject expect(ServerStart server, TestUsers.User user, long customer, String method, String path, String json) throws Exception {
        // The Basic credentials must repeat the password given to TestUsers.add, and X-Customer
        // selects whose data is read and written.
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + "/api/v1/mdm/" + path))
                .header("Authorization", user.basic("s3cret")).header("Accept", "application/mdm.v1+json, application/json")
                .header("X-Customer", String.valueOf(customer)).header("Content-Type", "application/json")
                .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json)).build();
        HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode(), method + " " + path + ": " + response.body());
        return new JSONObject(response.body());
    }
}
