/*
 * Checks that an inventory scan schedule added through the REST API can still be read after the
 * server is stopped and a new one is started on the same home directory. The technician row and
 * the task path both outlive the first server, so the second server is asked with the same user
 * and the task ID the first one returned.
 */
package com.me.server.start;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.db.api.RelationalAPI;

/** A schedule made through the API is still there after the server stops and starts again. */
class StartRestartTest {

    /**
     * Reads the port from the given server at each call, so the same helper serves both the first
     * server and the restarted one.
     */
    private static HttpResponse<String> send(ServerStart server, TestUsers.User user, String method, String path, String mediaType, String body) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + path))
                .header("Authorization", user.basic("s3cret")).header("Content-Type", mediaType).header("Accept", "*/*")
                .method(method, HttpRequest.BodyPublishers.ofString(body)).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void inventoryScanScheduleSurvivesARestart() throws Exception {
        System.setProperty("http.port", "0");
        ServerStart server = new ServerStart(new File("home"));
        server.start();
        TestUsers.User technician;
        String path = "/dcapi/inventory/scheduleScan/";
        try {
            try (Connection c = RelationalAPI.getInstance().getConnection()) {
                technician = TestUsers.add(c, "startrestart-" + System.nanoTime(), "s3cret", "Technician", "Common_Write", "Inventory_Write", "Inventory_Read");
            }
            HttpResponse<String> added = send(server, technician, "POST", "/dcapi/inventory/scheduleScan?scanType=inventoryscan", "application/addScheduleValues.v1+json",
                    "{\"schedulerDisabled\":false,\"scheduleType\":\"Weekly\",\"weeklyTime\":\"09:30\",\"daysOfWeek\":\"2,4\"}");
            assertEquals("success", new JSONObject(added.body()).getString("status"), added.body());
            // Worked example: a taskID of 42 turns the path into
            // /dcapi/inventory/scheduleScan/42?scanType=inventoryscan, which the read and the
            // delete after the restart both use.
            path += new JSONObject(added.body()).getLong("taskID") + "?scanType=inventoryscan";
        } finally {
            server.stop();
        }

        // A new ServerStart object, not the old one started again, so only what the first server
        // wrote to the database can come back.
        server = new ServerStart(new File("home"));
        server.start();
        try {
            HttpResponse<String> read = send(server, technician, "GET", path, "application/getScheduleScanInfo.v1+json", "");
            assertEquals(200, read.statusCode(), read.body());
            JSONObject schedule = new JSONObject(read.body());
            assertEquals("Weekly", schedule.getString("scheduleType"), read.body());
            assertEquals("09:30", schedule.getString("weeklyTime"), read.body());
        } finally {
            // Removes the schedule before stopping, so later runs on the same database don't find
            // it; the DELETE's result is not checked.
            send(server, technician, "DELETE", path, "application/deleteSchedule.v1+json", "");
            server.stop();
        }
    }
}
