/*
 * Starts one server over the home directory for the whole class and checks its endpoints over HTTP
 * on 127.0.0.1. Several tests first seed tables through RelationalAPI connections and then compare
 * what the server answers, or read the database to see what the start itself wrote. Every test
 * shares the one running server and database, so each seeds rows under fixed ids of its own and
 * deletes them first. URLs take the port from the started server, so start must run before any
 * request.
 */
package com.me.server.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The start brought up on a free loopback port, answering over HTTP. */
class ServerStartTest {

    private static ServerStart server;

    @BeforeAll
    static void start() throws Exception {
        // Set before the server is built so the value is in place when it is read; port 0
        // conventionally asks the system for any free port, which is why every URL asks getPort
        // instead of assuming one.
        System.setProperty("http.port", "0");
        // The relative path resolves against the working directory, so the tests must run where
        // home/ (and home/conf/startup.conf) exists.
        server = new ServerStart(new File("home"));
        server.start();
    }

    @AfterAll
    static void stop() {
        // JUnit needs the @BeforeAll and @AfterAll methods to be static under its default
        // per-method lifecycle, which is why the server is a static field.
        server.stop();
    }

    /**
     * Builds a new HttpClient for each GET and returns the response whatever its status, leaving
     * callers to assert the code.
     */
    static HttpResponse<String> get(String path) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + path)).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void remoteViewerOpensThePageOfTheAgentsPlatform() throws Exception {
        // "%20" decodes to a space, so the servlet sees "Windows 10"; the body is passed as the
        // assertion message so a failure shows the page that came back.
        HttpResponse<String> windows = get("/RDSActionServlet?osName=Windows%2010");
        assertEquals(200, windows.statusCode());
        assertTrue(windows.body().contains("data-viewer=\"html5_viewer\""), windows.body());
        assertTrue(get("/RDSActionServlet?osName=Ubuntu").body().contains("data-viewer=\"html5_viewer_new\""));
    }

    @Test
    void remoteUsersViewListsTheAccountsOfTheChosenComputer() throws Exception {
        try (java.sql.Connection c = com.adventnet.db.api.RelationalAPI.getInstance().getConnection();
             java.sql.Statement st = c.createStatement()) {
            // Deleting the ids first lets a rerun succeed even when an earlier run left its rows
            // behind.
            st.execute("DELETE FROM ToolsRemoteUsers WHERE RESOURCE_ID IN (901, 902)");
            // Two rows belong to 901 and one to 902, so the count of 2 below proves the view
            // filters on resourceID rather than listing the whole table.
            st.execute("INSERT INTO ToolsRemoteUsers (RESOURCE_ID, NAME, ACCOUNT_TYPE, STATUS) VALUES (901, 'alice', 'Local', 'OK'), (901, 'bob', 'Local', 'OK'), (902, 'carol', 'Domain', 'OK')");
        }
        HttpResponse<String> response = get("/view/RemoteUsersView?resourceID=901");
        assertEquals(200, response.statusCode(), response.body());
        org.json.JSONArray rows = new org.json.JSONObject(response.body()).getJSONArray("rows");
        assertEquals(2, rows.length(), response.body());
        // These checks rely on the view returning alice before bob.
        assertEquals("alice", rows.getJSONObject(0).getString("ToolsRemoteUsers.NAME"));
        assertEquals("bob", rows.getJSONObject(1).getString("ToolsRemoteUsers.NAME"));
    }

    @Test
    void consentHistoryViewListsTheEventsOfOneConsent() throws Exception {
        try (java.sql.Connection c = com.adventnet.db.api.RelationalAPI.getInstance().getConnection();
             java.sql.Statement st = c.createStatement()) {
            // The link rows are removed before the event rows they name.
            st.execute("DELETE FROM EventLogAndConsentsRel WHERE CONSENT_ID IN (9901, 9902)");
            st.execute("DELETE FROM EventLog WHERE EVENT_LOG_ID IN (9901, 9902, 9903)");
            // Timestamps 1, 2 and 3 let the ordering be checked: consent 9901 links events 9901
            // and 9902 (timestamps 1 and 2), so a newest-first view puts timestamp 2 in row 0.
            st.execute("INSERT INTO EventLog (EVENT_LOG_ID, EVENT_ID, LOGON_USER_NAME, EVENT_TIMESTAMP) VALUES (9901, 1, 'admin', 1), (9902, 1, 'admin', 2), (9903, 1, 'tech', 3)");
            st.execute("INSERT INTO EventLogAndConsentsRel (EVENT_LOG_ID, CONSENT_ID) VALUES (9901, 9901), (9902, 9901), (9903, 9902)");
        }
        HttpResponse<String> response = get("/view/ConsentHistoryView?consentId=9901");
        assertEquals(200, response.statusCode(), response.body());
        org.json.JSONArray rows = new org.json.JSONObject(response.body()).getJSONArray("rows");
        assertEquals(2, rows.length(), response.body());
        assertEquals(2, rows.getJSONObject(0).getLong("EventLog.EVENT_TIMESTAMP"), "newest first");
    }

    @Test
    void functionalityRestrictionServletEnablesTheListedFunctionalities() throws Exception {
        try (java.sql.Connection c = com.adventnet.db.api.RelationalAPI.getInstance().getConnection();
             java.sql.Statement st = c.createStatement()) {
            st.execute("DELETE FROM UEMFunctionality WHERE MODULE_NAME = 'TestModule'");
            // Both functionalities start disabled, so only the one named in paramsList should
            // change.
            st.execute("INSERT INTO UEMFunctionality (MODULE_NAME, FUNCTIONALITY_NAME, FUNCTIONALITY_STATUS) VALUES ('TestModule', 'Apps', FALSE), ('TestModule', 'Docs', FALSE)");
        }
        HttpRequest post = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort()
                + "/FunctionalityRestrictionServlet?module=TestModule&paramsList=Apps&isEnabled=true"))
                .POST(HttpRequest.BodyPublishers.noBody()).build();
        assertEquals(200, HttpClient.newHttpClient().send(post, HttpResponse.BodyHandlers.ofString()).statusCode());
        // The lookup key is the module and functionality names joined by an underscore in lower
        // case, as "TestModule" and "Apps" give "testmodule_apps".
        assertTrue(com.me.ems.framework.common.api.utils.UEMFunctionalityUtil.isFunctionalityAllowed("testmodule_apps"));
        assertFalse(com.me.ems.framework.common.api.utils.UEMFunctionalityUtil.isFunctionalityAllowed("testmodule_docs"));
        // Without a module parameter the change cannot be applied, and the servlet must report 500
        // rather than 200.
        HttpRequest noModule = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort()
                + "/FunctionalityRestrictionServlet?paramsList=Apps&isEnabled=true"))
                .POST(HttpRequest.BodyPublishers.noBody()).build();
        assertEquals(500, HttpClient.newHttpClient().send(noModule, HttpResponse.BodyHandlers.ofString()).statusCode(), "a change that failed is not answered as done");
    }
    @Test
    void dcApiAnswersSignedInUsersOnly() throws Exception {
        // The nanoTime suffix gives each run a new user name, so adding the user cannot collide
        // with one left by an earlier run.
        String name = "rest-" + System.nanoTime();
        try (java.sql.Connection c = com.adventnet.db.api.RelationalAPI.getInstance().getConnection()) {
            TestUsers.add(c, name, "s3cret", "Technician");
        }
        assertEquals(401, get("/dcapi/i18N").statusCode());
        // A Basic credential is the Base64 of "name:password" in UTF-8.
        String basic = "Basic " + java.util.Base64.getEncoder().encodeToString((name + ":s3cret").getBytes(java.nio.charset.StandardCharsets.UTF_8));
        String wrong = "Basic " + java.util.Base64.getEncoder().encodeToString((name + ":wrong").getBytes(java.nio.charset.StandardCharsets.UTF_8));
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + "/dcapi/i18N"));
        assertEquals(401, HttpClient.newHttpClient().send(request.header("Authorization", wrong).build(), HttpResponse.BodyHandlers.ofString()).statusCode());
        // A fresh builder is used because HttpRequest.Builder.header adds headers rather than
        // replacing them, so reusing the one above would send two Authorization headers.
        HttpResponse<String> response = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + "/dcapi/i18N")).header("Authorization", basic).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode(), response.body());
    }

    @Test
    void emsApiOpensTheLoginPageToAllAndTheRestToSignedInUsers() throws Exception {
        String name = "ems-" + System.nanoTime();
        try (java.sql.Connection c = com.adventnet.db.api.RelationalAPI.getInstance().getConnection()) {
            TestUsers.add(c, name, "s3cret", "Technician");
        }
        // The login metadata answers without credentials while other emsapi paths answer 401 until
        // a valid user signs in.
        assertEquals(200, get("/emsapi/login/loginMeta").statusCode());
        assertEquals(401, get("/emsapi/timezones").statusCode());
        String basic = "Basic " + java.util.Base64.getEncoder().encodeToString((name + ":s3cret").getBytes(java.nio.charset.StandardCharsets.UTF_8));
        HttpResponse<String> response = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + "/emsapi/timezones")).header("Authorization", basic).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode(), response.body());
    }

    @Test
    void mobileAppGetsItsTokenWithoutAnOsType() throws Exception {
        String name = "mobile-" + System.nanoTime();
        try (java.sql.Connection c = com.adventnet.db.api.RelationalAPI.getInstance().getConnection()) {
            TestUsers.add(c, name, "s3cret", "Technician");
        }
        String basic = "Basic " + java.util.Base64.getEncoder().encodeToString((name + ":s3cret").getBytes(java.nio.charset.StandardCharsets.UTF_8));
        // The body carries only a deviceID and no OS type, with the versioned media types the
        // endpoint expects for its request and reply.
        HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + "/emsapi/mobileApp/authenticate"))
                .header("Authorization", basic).header("Content-Type", "application/mobileAppDetails.v1+json").header("Accept", "application/mobileAppAuthToken.v1+json")
                .POST(HttpRequest.BodyPublishers.ofString("{\"deviceID\":\"" + name + "\"}")).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode(), response.body());
        assertFalse(new org.json.JSONObject(response.body()).getString("authToken").isEmpty());
    }

    @Test
    void addOnServicesRegisterTheAddOnsLicencePlugins() {
        boolean securityAddOn = false;
        // OR-ing over every plugin's details passes when any one of them carries the "secAddon"
        // key.
        for (java.util.Map<String, Object> details : com.me.dcop.license.api.core.LicensePluginsHandler.getInstance().getAllLicenseDetails()) {
            securityAddOn |= details.containsKey("secAddon");
        }
        assertTrue(securityAddOn);
    }

    @Test
    void mainServiceMakesTheAgentsKeysAtStart() throws Exception {
        // Counts the two key rows that have a value; exactly 2 means both were written at start
        // and neither appears twice.
        try (java.sql.Connection c = com.adventnet.db.api.RelationalAPI.getInstance().getConnection();
             java.sql.Statement st = c.createStatement();
             java.sql.ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM SecurityParams WHERE PARAM_NAME IN ('auth_token', 'dynamic_key') AND PARAM_VALUE IS NOT NULL")) {
            rs.next();
            assertEquals(2, rs.getInt(1));
        }
    }

    @Test
    void theProductsSchedulesAreHandedToTheScheduler() throws Exception {
        com.me.devicemanagement.framework.server.scheduler.SchedulerProviderInterface scheduler =
                com.me.devicemanagement.framework.server.factory.ApiFactoryProvider.getSchedulerAPI();
        int schedules = 0;
        // A line such as "schedule Name com.x.Task schedulerDisabled=true" is split on whitespace:
        // token 1 is the schedule name, token 2 the class expected in the scheduler's records, and
        // the flag text decides whether the schedule should be disabled.
        for (String line : java.nio.file.Files.readAllLines(new File("home/conf/startup.conf").toPath())) {
            if (line.startsWith("schedule ")) {
                String name = line.split("\\s+")[1];
                assertTrue(scheduler.isScheduleCreated(name), name);
                assertEquals(line.contains("schedulerDisabled=true"), scheduler.isSchedulerDisabled(name), name);
                // the scheduler's records, which the product looks schedules up in
                try (java.sql.Connection c = com.adventnet.db.api.RelationalAPI.getInstance().getConnection();
                     java.sql.PreparedStatement st = c.prepareStatement("SELECT CLASS_NAME FROM SchedulerClasses JOIN ScheduledTaskDetails"
                             + " USING (SCHEDULER_CLASS_ID) WHERE SCHEDULER_NAME = ?")) {
                    st.setString(1, name);
                    java.sql.ResultSet rs = st.executeQuery();
                    // The first matching record must exist and name the class from token 2 of the
                    // line.
                    assertTrue(rs.next() && line.split("\\s+")[2].equals(rs.getString(1)), name);
                }
                schedules++;
            }
        }
        // Requiring more than 30 stops an empty or unread startup.conf from passing with no
        // schedule checked.
        assertTrue(schedules > 30, "schedules in startup.conf: " + schedules);
    }
}
