/*
 * Starts the server with an HTTP port set to 0, adds a Technician user, and drives the maintenance
 * API over HTTP with basic authentication. Each test creates a schedule by POST and then reads
 * back either the maintenance details and replication conflict answers or the scheduler's stored
 * reminder values. MaintenanceWindow.xml is read before the server starts and written back after
 * it stops, and the schedule is deleted on the way out. The helpers uri, send and get build the
 * URL from the running server's port, attach the credentials and require a 200 reply.
 */
package com.me.dcop.maintenance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.server.start.ServerStart;
import com.me.server.start.TestUsers;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.Base64;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The maintenance window of the on-premise DC API (/dcapi/maintenance): scheduling it on PostgreSQL switches the
 * database task on in MaintenanceWindow.xml, and a replication window on the maintenance day overlaps its three hours.
 */
class MaintenanceWindowApiTest {

    /**
     * Relative to the working directory, like the "home" directory the server starts from.
     */
    private static final Path TASKS = Path.of("home", "conf", "MaintenanceWindow.xml");

    private static ServerStart server;
    private static String userName;
    /**
     * The file's bytes from before the run, written back in stop().
     */
    private static byte[] savedTasks;

    @BeforeAll
    static void start() throws Exception {
        // Read before the server starts, so the saved copy is the one from before any schedule
        // changed it.
        savedTasks = Files.readAllBytes(TASKS);
        // Set before the server is built; requests take the port from server.getPort() rather than
        // a fixed number.
        System.setProperty("http.port", "0");
        server = new ServerStart(new File("home"));
        server.start();
        // A name unique to this run, so the insert does not clash with a user left by an earlier
        // run.
        userName = "mw-" + System.nanoTime();
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            TestUsers.add(c, userName, "s3cret", "Technician");
        }
    }

    @AfterAll
    static void stop() throws Exception {
        // The DELETE's reply is not checked; the finally block stops the server and restores the
        // task file even if the request throws.
        try {
            send(HttpRequest.newBuilder(uri("/dcapi/maintenance/scheduler")).header("Content-Type", "application/removeMaintenanceSchedule.v1+json").DELETE());
        } finally {
            server.stop();
            Files.write(TASKS, savedTasks);
        }
    }

    private static URI uri(String path) {
        return URI.create("http://127.0.0.1:" + server.getPort() + path);
    }

    private static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        // Basic credentials: Base64 of "user:s3cret" in UTF-8, the same password given to
        // TestUsers.add.
        String basic = "Basic " + Base64.getEncoder().encodeToString((userName + ":s3cret").getBytes(StandardCharsets.UTF_8));
        return HttpClient.newHttpClient().send(request.header("Authorization", basic).build(), HttpResponse.BodyHandlers.ofString());
    }

    private static JSONObject get(String path, String mediaType) throws Exception {
        HttpResponse<String> response = send(HttpRequest.newBuilder(uri(path)).header("Accept", mediaType));
        // A non-200 fails with the path and the body in the message, which shows the server's
        // error text.
        assertEquals(200, response.statusCode(), path + ": " + response.body());
        return new JSONObject(response.body());
    }

    @Test
    void schedulingTurnsTheDatabaseTaskOnAndReplicationOnItsDayConflicts() throws Exception {
        // Maintenance at 02:00 UTC on day 4 in weeks 1 and 3, with the database task asked off.
        String schedule = "{\"time\":\"02:00:00\",\"day\":\"4\",\"weeksOfMaintenance\":[\"1\",\"3\"],\"timezone\":\"UTC\","
                + "\"databaseMaintenanceTask\":false,\"emailPreference\":false}";
        HttpResponse<String> created = send(HttpRequest.newBuilder(uri("/dcapi/maintenance/scheduler"))
                .header("Content-Type", "application/createMaintenanceSchedule.v1+json")
                .header("Accept", "application/maintenanceScheduleCreated.v1+json")
                .POST(HttpRequest.BodyPublishers.ofString(schedule)));
        assertEquals(201, created.statusCode(), created.body());

        JSONObject details = get("/dcapi/maintenance", "application/maintenanceDetails.v1+json");
        // The details report the database task as on although the request asked for false.
        assertTrue(details.getBoolean("databaseMaintenanceTask"), "on PostgreSQL the database task runs whatever was asked: " + details);

        // A replication window from 02:30 to 03:00 falls inside maintenance running three hours
        // from 02:00, so 02:00 to 05:00.
        String conflict = "/dcapi/maintenanceWindowSettings/replicationConflict?windowStartTime=02:30:00&windowEndTime=03:00:00&daysOfWeek=";
        JSONObject sameDay = get(conflict + "4", "application/replicationConflict.v1+json");
        assertTrue(sameDay.getBoolean("isConflict"), sameDay.toString());
        assertEquals("02:00:00", sameDay.getString("maintenanceStartTime"));
        assertEquals("05:00:00", sameDay.getString("maintenanceEndTime"));
        // The same window on day 5 does not meet the day-4 maintenance, so no conflict is
        // reported.
        assertFalse(get(conflict + "5", "application/replicationConflict.v1+json").getBoolean("isConflict"));
    }

    @Test
    void reminderOfAMaintenanceJustAfterMidnightIsMailedTheDayBefore() throws Exception {
        // Maintenance at 00:30 on day 1 in week 2, with email reminders on and no users to push
        // to.
        String schedule = "{\"time\":\"00:30:00\",\"day\":\"1\",\"weeksOfMaintenance\":[\"2\"],\"timezone\":\"UTC\","
                + "\"databaseMaintenanceTask\":false,\"emailPreference\":true,\"pushNotifyUsers\":[],\"techCheckBoxStatus\":false}";
        HttpResponse<String> created = send(HttpRequest.newBuilder(uri("/dcapi/maintenance/scheduler"))
                .header("Content-Type", "application/createMaintenanceSchedule.v1+json")
                .header("Accept", "application/maintenanceScheduleCreated.v1+json")
                .POST(HttpRequest.BodyPublishers.ofString(schedule)));
        assertEquals(201, created.statusCode(), created.body());

        HashMap reminder = ApiFactoryProvider.getSchedulerAPI().getScheduledValues("MaintenanceEmailWorkSchedule");
        // The reminder runs at hour 22, which is on the previous day for a 00:30 start.
        assertEquals(22, reminder.get("exeHours"), reminder.toString());
        // Stepping back a day from day 1 wraps to day 7, not to 0.
        assertEquals(7, reminder.get("monthlyWeekDay"), "the Saturday before the Sunday: " + reminder);
    }
}
