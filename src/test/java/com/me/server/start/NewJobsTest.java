/*
 * Exercises server jobs and integration routes against one server started for the whole class and
 * stopped after the last test. Each test seeds its own rows through RelationalAPI connections and
 * then sets off the work in one of three ways: it calls a handler directly, creates a one-time
 * schedule, or sends HTTP requests to the server's port. It then checks the database through
 * number, or checks the response body. Ids and user names take System.nanoTime so repeated runs do
 * not collide. Two tests poll in bounded loops of 100 ms sleeps instead of assuming the work is
 * done when the triggering call returns.
 */
package com.me.server.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.sym.webclient.reports.ReportBIDataCollector;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerProviderInterface;
import com.me.devicemanagement.framework.server.task.GlobalTaskHandler;
import com.me.ems.onpremise.security.certificate.task.CertificateDistributionTask;
import com.me.galderel.server.mesolutions.util.SolutionUtilImpl;
import com.me.galderel.webclient.pam.constants.PAMDCIntegrationConstants;
import com.me.galderel.webclient.pam.util.PAMDCRequestHandlerUtil;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs that entered the build late: the product's daily global task, the PAM tracking task and the integration routes. */
class NewJobsTest {

    private static ServerStart server;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the server bind any free port; the HTTP tests read the chosen one back
        // through server.getPort.
        System.setProperty("http.port", "0");
        // The server is built over the "home" directory, resolved against the working directory
        // the tests run in.
        server = new ServerStart(new File("home"));
        server.start();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /**
     * Returns the first column of the first row, or -1 when the query yields no rows; the COUNT(*)
     * queries here always yield one row, so -1 does not arise from them.
     */
    static long number(String query) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection(); Statement st = c.createStatement();
             ResultSet rs = st.executeQuery(query)) {
            return rs.next() ? rs.getLong(1) : -1;
        }
    }

    @Test
    void dailyGlobalTaskRemovesAgentTrackingDataOlderThan31Days() throws Exception {
        // Adds nanoTime modulo 100,000,000 to a base so each run picks a different resource id;
        // the test uses both id and id + 1.
        long id = 500_000_000L + System.nanoTime() % 100_000_000L;
        // Milliseconds in one day: 24 × 60 × 60 × 1000 = 86,400,000.
        long day = 86_400_000L;
        long now = System.currentTimeMillis();
        try (Connection c = RelationalAPI.getInstance().getConnection(); Statement st = c.createStatement()) {
            // Dated 40 days back, past the 31-day limit that the test name states, so this row
            // must be removed.
            st.execute("INSERT INTO AgentMETrackingDetails (RESOURCE_ID, AGENT_VERSION, ADDED_TIME) VALUES (" + id + ", '1', " + (now - 40 * day) + ")");
            // Dated 2 days back, inside the limit, so this row must survive the same run.
            st.execute("INSERT INTO AgentMETrackingDetails (RESOURCE_ID, AGENT_VERSION, ADDED_TIME) VALUES (" + (id + 1) + ", '1', " + (now - 2 * day) + ")");
        }
        try {
            // the daily DCGlobalTask ends with this hand-over to the product's global task (PROBE_GLOBAL_TASK_CLASS)
            GlobalTaskHandler.getInstance().invokeGlobalTaskListeners();
            // The old row is gone and the recent one is still there, which shows that the cutoff
            // is applied by age and not by clearing the table.
            assertEquals(0, number("SELECT COUNT(*) FROM AgentMETrackingDetails WHERE RESOURCE_ID = " + id));
            assertEquals(1, number("SELECT COUNT(*) FROM AgentMETrackingDetails WHERE RESOURCE_ID = " + (id + 1)));
        } finally {
            // Runs whether or not the assertions pass, so the recent row does not linger and later
            // runs start from the same state.
            ScheduledJobsTest.sql("DELETE FROM AgentMETrackingDetails WHERE RESOURCE_ID IN (" + id + ", " + (id + 1) + ")");
        }
    }

    @Test
    void pamIframeAccessIsCountedByTheTrackingTask() throws Exception {
        String before = SolutionUtilImpl.getInstance().getIntegrationParamsValue(PAMDCIntegrationConstants.PAM_DC_IFRAME_COUNT);
        long expected = (before == null ? 0 : Long.parseLong(before)) + 1;
        PAMDCRequestHandlerUtil.getInstance().addMETrackData(PAMDCIntegrationConstants.STATUS_IFRAME_ACCESSED);
        String after = null;
        // Polls up to 100 times, 100 ms apart, which is about ten seconds, because the count is
        // written after addMETrackData returns.
        for (int i = 0; i < 100; i++) {
            after = SolutionUtilImpl.getInstance().getIntegrationParamsValue(PAMDCIntegrationConstants.PAM_DC_IFRAME_COUNT);
            if (after != null && Long.parseLong(after) >= expected) {
                break;
            }
            Thread.sleep(100);
        }
        // after holds the last value read, so a failure reports what the counter actually reached.
        assertEquals(String.valueOf(expected), after);
    }

    @Test
    void certificateDistributionScheduleTurnsItselfOffAfterItsRun() throws Exception {
        SchedulerProviderInterface scheduler = ApiFactoryProvider.getSchedulerAPI();
        String name = "CertificateDistributionScheduler";
        // The one-time schedule runs the task class under the same name for both the schedule and
        // the task, which is the name the loop below checks.
        HashMap<String, Object> props = new HashMap<>();
        props.put("schedulerName", name);
        props.put("taskName", name);
        props.put("className", CertificateDistributionTask.class.getName());
        props.put("schType", "Once");
        scheduler.createScheduler(props);
        try {
            // Waits up to 300 × 100 ms, about thirty seconds, for the task's run to disable its
            // own schedule.
            for (int i = 0; i < 300 && !scheduler.isSchedulerDisabled(name); i++) {
                Thread.sleep(100);
            }
            assertTrue(scheduler.isSchedulerDisabled(name), "the distribution schedule is still on after its run");
        } finally {
            // Removes the schedule even on failure, so the next run can create it again under the
            // same name.
            scheduler.removeScheduler(name);
        }
    }

    @Test
    void integrationStatusRouteListsEachIntegration() throws Exception {
        TestUsers.User u;
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // Read permissions are enough for the GET status route; the user name is unique for
            // each call.
            u = TestUsers.add(c, "newjobs-" + System.nanoTime(), "s3cret", "Administrator", "Common_Read", "Settings_Read");
        }
        // The versioned Accept media type selects the status representation the route serves.
        HttpRequest get = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + "/dcapi/integrations/status"))
                .header("Authorization", u.basic("s3cret")).header("Accept", "application/integrationStatus.v1+json").GET().build();
        HttpResponse<String> r = HttpClient.newHttpClient().send(get, HttpResponse.BodyHandlers.ofString());
        assertEquals(200, r.statusCode(), r.body());
        assertTrue(r.body().contains("\"isAnalyticPlusEnabled\":false"), r.body());
        assertTrue(r.body().contains("\"isServiceDeskPlusEnabled\""), r.body());
    }

    @Test
    void reportBiConsentGivenThroughTheCollectorShowsInTheIntegrationStatus() throws Exception {
        // Picks a consent group id from nanoTime; the consent id is the next number, so the two
        // never clash within a run.
        long group = 1_900_000_000L + System.nanoTime() % 100_000_000L;
        long consent = group + 1;
        TestUsers.User u;
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            u = TestUsers.add(c, "newjobs-" + System.nanoTime(), "s3cret", "Administrator", "Common_Read", "Settings_Read");
        }
        // Seeds the consent group and consent names that the collector looks up when it records
        // consent.
        ScheduledJobsTest.sql("INSERT INTO ConsentGroupTable (CONSENT_GROUP_ID, CONSENT_GROUP_NAME) VALUES (" + group + ", 'BusinessIntel')");
        ScheduledJobsTest.sql("INSERT INTO Consent (CONSENT_ID, CONSENT_NAME, CONSENT_GROUP_ID) VALUES (" + consent + ", 'BIIntegerationRequire', " + group + ")");
        try {
            HttpRequest get = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + "/dcapi/integrations/status"))
                    .header("Authorization", u.basic("s3cret")).header("Accept", "application/integrationStatus.v1+json").GET().build();
            assertTrue(HttpClient.newHttpClient().send(get, HttpResponse.BodyHandlers.ofString()).body().contains("\"isAnalyticPlusEnabled\":false"));
            // Grants consent for the new user and must report success before the route is asked
            // again.
            assertTrue(ReportBIDataCollector.getInstance().updateReportAPIConsent(true, u.userId(), null, "newjobs"));
            String body = HttpClient.newHttpClient().send(get, HttpResponse.BodyHandlers.ofString()).body();
            assertTrue(body.contains("\"isAnalyticPlusEnabled\":true"), body);
            // Withdrawing consent must turn the flag back to false, which shows the route reads
            // the current consent on each request.
            ReportBIDataCollector.getInstance().updateReportAPIConsent(false, u.userId(), null, "newjobs");
            body = HttpClient.newHttpClient().send(get, HttpResponse.BodyHandlers.ofString()).body();
            assertTrue(body.contains("\"isAnalyticPlusEnabled\":false"), body);
        } finally {
            // Deletes in reverse order of the references: status rows point at the consent, and
            // the consent points at its group.
            ScheduledJobsTest.sql("DELETE FROM ConsentStatus WHERE CONSENT_ID = " + consent);
            ScheduledJobsTest.sql("DELETE FROM Consent WHERE CONSENT_ID = " + consent);
            ScheduledJobsTest.sql("DELETE FROM ConsentGroupTable WHERE CONSENT_GROUP_ID = " + group);
        }
    }

    @Test
    void logCollectorConfigurationIsStoredOncePerName() throws Exception {
        TestUsers.User u;
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // Write permissions are added because this test POSTs a configuration.
            u = TestUsers.add(c, "newjobs-" + System.nanoTime(), "s3cret", "Administrator", "Common_Write", "Settings_Write", "Common_Read", "Settings_Read");
        }
        String config = "newjobs-siem-" + System.nanoTime();
        HttpRequest post = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + "/dcapi/integrations/splunk/configuration"))
                .header("Authorization", u.basic("s3cret")).header("Accept", "application/json").header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("{\"productCode\":\"x\",\"config_name\":\"" + config + "\"}")).build();
        HttpResponse<String> first = HttpClient.newHttpClient().send(post, HttpResponse.BodyHandlers.ofString());
        assertTrue(first.body().contains("Configuration Data inserted Successfully"), first.body());
        // The first POST stores exactly one row under the unique configuration name.
        assertEquals(1, number("SELECT COUNT(*) FROM SplunkConfigDetails WHERE CONFIG_NAME = '" + config + "'"));
        // Sends the identical request again; the route must refuse it and keep the count at one.
        HttpResponse<String> again = HttpClient.newHttpClient().send(post, HttpResponse.BodyHandlers.ofString());
        assertTrue(again.body().contains("Server already configured"), again.body());
        assertEquals(1, number("SELECT COUNT(*) FROM SplunkConfigDetails WHERE CONFIG_NAME = '" + config + "'"));
    }
}
