/*
 * Drives a running server end to end: one ServerStart is started before the tests and stopped
 * after them. The tests call server-side singletons directly, send HTTP requests to the server's
 * port, or seed and read tables through RelationalAPI connections. Most HTTP tests sign in as a
 * freshly added TestUsers user whose name carries System.nanoTime, so repeated runs do not clash,
 * and send Basic credentials built by User.basic. Database checks go through
 * ScheduledJobsTest.number and ScheduledJobsTest.sql. Work that finishes in the background is
 * awaited by polling with short sleeps. Several tests undo their rows, schedules or files in
 * finally blocks so that a failed assertion does not leave them behind.
 */
package com.me.server.start;

import static com.me.server.start.ScheduledJobsTest.number;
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
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.HashMap;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The product's daily global task, the PAM tracking task and the integration routes: the
 * help desk settings and its customer and office mappings, the browser security add-on and the log collector's input.
 */
class IntegrationJobsTest {

    /**
     * Shared by every test and by call; set once in start, and its port is read back whenever a
     * request URI is built.
     */
    private static ServerStart server;

    @BeforeAll
    static void start() throws Exception {
        // Set before ServerStart is built; requests read the port back from server.getPort()
        // instead of assuming one.
        System.setProperty("http.port", "0");
        // A relative path, so the home folder is looked up from the directory the tests run in.
        server = new ServerStart(new File("home"));
        server.start();
    }

    @AfterAll
    static void stop() {
        // Runs once after the last test of the class, whether the tests passed or not.
        server.stop();
    }

    @Test
    void dailyGlobalTaskRemovesAgentTrackingDataOlderThan31Days() throws Exception {
        // Keeps this test's ids in a band of their own: with nanoTime 1,234,567,890,123 the
        // remainder is 67,890,123 and id is 567,890,123. nanoTime may be negative, so the band
        // reaches down toward 400,000,000.
        long id = 500_000_000L + System.nanoTime() % 100_000_000L;
        long day = 86_400_000L;
        long now = System.currentTimeMillis();
        try (Connection c = RelationalAPI.getInstance().getConnection(); Statement st = c.createStatement()) {
            // One row 40 days old, past the 31 days the test name states, and one 2 days old that
            // must survive; ages are in milliseconds, so 40 * 86,400,000 = 3,456,000,000.
            st.execute("INSERT INTO AgentMETrackingDetails (RESOURCE_ID, AGENT_VERSION, ADDED_TIME) VALUES (" + id + ", '1', " + (now - 40 * day) + ")");
            st.execute("INSERT INTO AgentMETrackingDetails (RESOURCE_ID, AGENT_VERSION, ADDED_TIME) VALUES (" + (id + 1) + ", '1', " + (now - 2 * day) + ")");
        }
        try {
            // the daily DCGlobalTask ends with this hand-over to the product's global task (PROBE_GLOBAL_TASK_CLASS)
            GlobalTaskHandler.getInstance().invokeGlobalTaskListeners();
            // Both counts are taken right after the listener call returns, with no polling, so the
            // removal must be finished by then.
            assertEquals(0, number("SELECT COUNT(*) FROM AgentMETrackingDetails WHERE RESOURCE_ID = " + id));
            assertEquals(1, number("SELECT COUNT(*) FROM AgentMETrackingDetails WHERE RESOURCE_ID = " + (id + 1)));
        } finally {
            // In finally so that the surviving row, and the old one if the task left it, are
            // removed even when an assertion fails.
            ScheduledJobsTest.sql("DELETE FROM AgentMETrackingDetails WHERE RESOURCE_ID IN (" + id + ", " + (id + 1) + ")");
        }
    }

    @Test
    void pamIframeAccessIsCountedByTheTrackingTask() throws Exception {
        // The stored counter is a string, and it is null before any access has been recorded.
        String before = SolutionUtilImpl.getInstance().getIntegrationParamsValue(PAMDCIntegrationConstants.PAM_DC_IFRAME_COUNT);
        // A missing counter counts as 0, so the first recorded access must read back as "1".
        long expected = (before == null ? 0 : Long.parseLong(before)) + 1;
        PAMDCRequestHandlerUtil.getInstance().addMETrackData(PAMDCIntegrationConstants.STATUS_IFRAME_ACCESSED);
        String after = null;
        // The counter is not checked straight after addMETrackData; this loop polls up to 100
        // times with 100 ms pauses, about ten seconds, and stops once the value reaches the
        // expected count.
        for (int i = 0; i < 100; i++) {
            after = SolutionUtilImpl.getInstance().getIntegrationParamsValue(PAMDCIntegrationConstants.PAM_DC_IFRAME_COUNT);
            if (after != null && Long.parseLong(after) >= expected) {
                break;
            }
            Thread.sleep(100);
        }
        // Equality rather than at-least: if another access were recorded in the meantime, the loop
        // would stop on the larger value and this would fail. On timeout the message shows the
        // last value read.
        assertEquals(String.valueOf(expected), after);
    }

    @Test
    void certificateDistributionScheduleTurnsItselfOffAfterItsRun() throws Exception {
        SchedulerProviderInterface scheduler = ApiFactoryProvider.getSchedulerAPI();
        String name = "CertificateDistributionScheduler";
        // Creates a one-time schedule that runs CertificateDistributionTask; the same name serves
        // as both the scheduler name and the task name.
        HashMap<String, Object> props = new HashMap<>();
        props.put("schedulerName", name);
        props.put("taskName", name);
        props.put("className", CertificateDistributionTask.class.getName());
        props.put("schType", "Once");
        scheduler.createScheduler(props);
        try {
            // Polls for up to 300 rounds of 100 ms, about 30 seconds, and leaves as soon as the
            // scheduler reports itself disabled.
            for (int i = 0; i < 300 && !scheduler.isSchedulerDisabled(name); i++) {
                Thread.sleep(100);
            }
            // Checked again after the loop, so a timeout fails here with the message.
            assertTrue(scheduler.isSchedulerDisabled(name), "the distribution schedule is still on after its run");
        } finally {
            // Removed whether or not the assertion passed, so the schedule does not stay behind
            // for later tests or runs.
            scheduler.removeScheduler(name);
        }
    }

    @Test
    void integrationStatusRouteListsEachIntegration() throws Exception {
        TestUsers.User u;
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // A fresh user with read roles only; its password is reused in the Basic header below.
            u = TestUsers.add(c, "newjobs-" + System.nanoTime(), "s3cret", "Administrator", "Common_Read", "Settings_Read");
        }
        // The Accept header carries the versioned media type the route answers for.
        HttpRequest get = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + "/dcapi/integrations/status"))
                .header("Authorization", u.basic("s3cret")).header("Accept", "application/integrationStatus.v1+json").GET().build();
        HttpResponse<String> r = HttpClient.newHttpClient().send(get, HttpResponse.BodyHandlers.ofString());
        assertEquals(200, r.statusCode(), r.body());
        // Matched on the raw body text, so this depends on compact JSON with no space after the
        // colon; the second key only has to be present, with any value.
        assertTrue(r.body().contains("\"isAnalyticPlusEnabled\":false"), r.body());
        assertTrue(r.body().contains("\"isServiceDeskPlusEnabled\""), r.body());
    }

    @Test
    void logAnalyzerStatusIsForbiddenOnAnMspSetup() throws Exception {
        // product.conf under the directory named by the server.home system property; its shipped
        // text is kept so it can be written back.
        Path product = Path.of(System.getProperty("server.home"), "conf", "product.conf");
        String shipped = Files.readString(product);
        HttpResponse<String> status;
        try {
            // Flips the flag only where the text holds msp=false; if that text is absent, the file
            // is written back unchanged.
            Files.writeString(product, shipped.replace("msp=false", "msp=true"));
            status = call("GET", "/dcapi/integrations/application/ELA/status", "application/integratedServerStatus.v1+json", "");
        } finally {
            // Restored before the assertion and even when the call throws, so later tests read the
            // shipped configuration.
            Files.writeString(product, shipped);
        }
        // The response was captured while the flag was on; a 403 shows that the route refused it.
        assertEquals(403, status.statusCode(), status.body());
    }

    @Test
    void reportBiConsentGivenThroughTheCollectorShowsInTheIntegrationStatus() throws Exception {
        // The same band scheme as the other ids but starting at 1,900,000,000; the consent id is
        // group + 1.
        long group = 1_900_000_000L + System.nanoTime() % 100_000_000L;
        long consent = group + 1;
        TestUsers.User u;
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            u = TestUsers.add(c, "newjobs-" + System.nanoTime(), "s3cret", "Administrator", "Common_Read", "Settings_Read");
        }
        // The consent group and a consent that refers to it through CONSENT_GROUP_ID, both removed
        // in the finally block below.
        ScheduledJobsTest.sql("INSERT INTO ConsentGroupTable (CONSENT_GROUP_ID, CONSENT_GROUP_NAME) VALUES (" + group + ", 'BusinessIntel')");
        ScheduledJobsTest.sql("INSERT INTO Consent (CONSENT_ID, CONSENT_NAME, CONSENT_GROUP_ID) VALUES (" + consent + ", 'BIIntegerationRequire', " + group + ")");
        try {
            HttpRequest get = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + "/dcapi/integrations/status"))
                    .header("Authorization", u.basic("s3cret")).header("Accept", "application/integrationStatus.v1+json").GET().build();
            // Baseline: before any consent is recorded the status reads false, so the later true
            // can only come from the update.
            assertTrue(HttpClient.newHttpClient().send(get, HttpResponse.BodyHandlers.ofString()).body().contains("\"isAnalyticPlusEnabled\":false"));
            // The update reports success as a boolean, which must be true; the null argument and
            // the "newjobs" label are passed as they are.
            assertTrue(ReportBIDataCollector.getInstance().updateReportAPIConsent(true, u.userId(), null, "newjobs"));
            String body = HttpClient.newHttpClient().send(get, HttpResponse.BodyHandlers.ofString()).body();
            assertTrue(body.contains("\"isAnalyticPlusEnabled\":true"), body);
            // Turns the consent back off; its return value is not checked, but the next status
            // read must show false again.
            ReportBIDataCollector.getInstance().updateReportAPIConsent(false, u.userId(), null, "newjobs");
            body = HttpClient.newHttpClient().send(get, HttpResponse.BodyHandlers.ofString()).body();
            assertTrue(body.contains("\"isAnalyticPlusEnabled\":false"), body);
        } finally {
            // Deleted in the reverse of the references: ConsentStatus rows point at the consent,
            // and the consent points at the group.
            ScheduledJobsTest.sql("DELETE FROM ConsentStatus WHERE CONSENT_ID = " + consent);
            ScheduledJobsTest.sql("DELETE FROM Consent WHERE CONSENT_ID = " + consent);
            ScheduledJobsTest.sql("DELETE FROM ConsentGroupTable WHERE CONSENT_GROUP_ID = " + group);
        }
    }

    @Test
    void logCollectorConfigurationIsStoredOncePerName() throws Exception {
        TestUsers.User u;
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            u = TestUsers.add(c, "newjobs-" + System.nanoTime(), "s3cret", "Administrator", "Common_Write", "Settings_Write", "Common_Read", "Settings_Read");
        }
        // A configuration name unique to this run, so the first post inserts and the count below
        // starts from zero.
        String config = "newjobs-siem-" + System.nanoTime();
        // Built once and sent twice, so the second post carries exactly the same name.
        HttpRequest post = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + "/dcapi/integrations/splunk/configuration"))
                .header("Authorization", u.basic("s3cret")).header("Accept", "application/json").header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("{\"productCode\":\"x\",\"config_name\":\"" + config + "\"}")).build();
        HttpResponse<String> first = HttpClient.newHttpClient().send(post, HttpResponse.BodyHandlers.ofString());
        // Success is judged from the message in the body, not from the status code.
        assertTrue(first.body().contains("Configuration Data inserted Successfully"), first.body());
        assertEquals(1, number("SELECT COUNT(*) FROM SplunkConfigDetails WHERE CONFIG_NAME = '" + config + "'"));
        HttpResponse<String> again = HttpClient.newHttpClient().send(post, HttpResponse.BodyHandlers.ofString());
        // The repeated name is answered with a message instead of a second row, so the count stays
        // 1.
        assertTrue(again.body().contains("Server already configured"), again.body());
        assertEquals(1, number("SELECT COUNT(*) FROM SplunkConfigDetails WHERE CONFIG_NAME = '" + config + "'"));
    }

    /** The answer to the request of an administrator of the integrations, with the JSON body. */
    private static HttpResponse<String> call(String method, String path, String mediaType, String body) throws Exception {
        TestUsers.User u;
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // Each call adds its own user with write and read roles plus All_Managed_Computer, so
            // two calls in one test come from different users.
            u = TestUsers.add(c, "newjobs-" + System.nanoTime(), "s3cret", "Administrator", "Common_Write", "Settings_Write", "Common_Read", "Settings_Read",
                    "All_Managed_Computer");
        }
        // The media type goes in both Accept and Content-Type, and a body is always attached; GET
        // calls pass an empty one.
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + path)).header("Authorization", u.basic("s3cret"))
                .header("Accept", mediaType).header("Content-Type", mediaType).method(method, HttpRequest.BodyPublishers.ofString(body)).build();
        // A new HttpClient per call; the response is returned whatever its status, and the callers
        // check it.
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }

    /** The help desk turned on in the agent tray keeps its mail settings for the customer and shows the agent's request menu. */
    @Test
    void helpDeskSettingsAreKeptAndTurnTheAgentsRequestMenuOn() throws Exception {
        // A prefix unique to this run identifies the saved settings row below.
        String prefix = "HD" + System.nanoTime();
        // consentDetails is put as a string holding JSON, not as a nested array, so it reaches the
        // route as text.
        HttpResponse<String> saved = call("PUT", "/dcapi/helpDesk/settings", "application/helpDeskSettings.v1+json", new JSONObject()
                .put("consentDetails", "[{\"id\":16,\"status\":true,\"desc\":\"\",\"isDelete\":false}]").put("showHelpDeskInAgentTray", true)
                .put("subjectPrefix", prefix).put("emailSuffix", "").put("imageType", "png").put("videoType", "1").put("videoMaxAge", "30")
                .put("attachLimit", "5").put("enableFromAddr", "true").put("disclaimerinfo", "x").put("toAddress", "help@example.com").toString());
        assertEquals(200, saved.statusCode(), saved.body());
        // The settings row linked to the customer with the lowest CUSTOMER_ID.
        long settings = number("SELECT SETTINGS_ID FROM AgentSettingsToCustRel WHERE CUSTOMER_ID = (SELECT MIN(CUSTOMER_ID) FROM CustomerInfo)");
        // The prefix must be stored exactly once, and under that customer's settings id.
        assertEquals(1, number("SELECT COUNT(*) FROM HelpDeskSettings WHERE SUBJECT_PREFIX = ? AND SETTINGS_ID = ?", prefix, settings));
        // The agent settings with the same id must have SHOW_SEND_REQ_MENU set, which the test
        // expects from showHelpDeskInAgentTray being true.
        assertEquals(1, number("SELECT COUNT(*) FROM AgentSettings WHERE SHOW_SEND_REQ_MENU AND SETTINGS_ID = ?", settings));
    }

    /** Help desk settings sent without a disclaimer are still saved. */
    @Test
    void helpDeskSettingsWithoutDisclaimerAreSaved() throws Exception {
        String prefix = "HDN" + System.nanoTime();
        // The same body as the previous test, but without disclaimerinfo.
        HttpResponse<String> saved = call("PUT", "/dcapi/helpDesk/settings", "application/helpDeskSettings.v1+json", new JSONObject()
                .put("consentDetails", "[{\"id\":16,\"status\":true,\"desc\":\"\",\"isDelete\":false}]").put("showHelpDeskInAgentTray", true)
                .put("subjectPrefix", prefix).put("emailSuffix", "").put("imageType", "png").put("videoType", "1").put("videoMaxAge", "30")
                .put("attachLimit", "5").put("enableFromAddr", "true").put("toAddress", "help@example.com").toString());
        assertEquals(200, saved.statusCode(), saved.body());
        // Only the prefix is checked, so this holds whichever settings row received it.
        assertEquals(1, number("SELECT COUNT(*) FROM HelpDeskSettings WHERE SUBJECT_PREFIX = ?", prefix));
    }

    /** The browser security add-on is switched on and reads back on; an add-on that is not there changes nothing. */
    @Test
    void browserSecurityAddOnIsSwitchedOnAndOff() throws Exception {
        String path = "/dcapi/integrations/application/bsp/addon";
        try {
            // Status 1 switches the add-on on, and the answer's updated_addon_status must be true.
            HttpResponse<String> on = call("PUT", path, "application/bspAddonSettings.v1+json", "{\"add_on_name\":\"BrowserSecurity\",\"status\":1}");
            assertTrue(new JSONObject(on.body()).getBoolean("updated_addon_status"), on.body());
            // Read back through the separate status route.
            assertTrue(new JSONObject(call("GET", "/dcapi/integrations/application/bsp/addonStatus", "application/bspAddonStatus.v1+json", "").body()).getBoolean("addonStatus"));
            // An unknown add-on name is still answered with a JSON body, but with
            // updated_addon_status false.
            HttpResponse<String> unknown = call("PUT", path, "application/bspAddonSettings.v1+json", "{\"add_on_name\":\"NoSuchAddOn\",\"status\":1}");
            assertEquals(false, new JSONObject(unknown.body()).getBoolean("updated_addon_status"), unknown.body());
        } finally {
            // Switched off with status 0 in finally, so the add-on does not stay on after a
            // failure.
            call("PUT", path, "application/bspAddonSettings.v1+json", "{\"add_on_name\":\"BrowserSecurity\",\"status\":0}");
        }
        // After the finally block, the stored status must be 0 again.
        assertEquals(0, number("SELECT ADDON_STATUS FROM AddOns WHERE ADD_ON_NAME = 'BrowserSecurity'"));
    }

    /**
     * The help desk's customer is mapped to the default customer and its office to the Local Office; another product's mapping is refused;
     * deleting the integrated customer removes the mapping.
     */
    @Test
    void helpDeskCustomerAndOfficeAreMappedToTheDefaultCustomersOwn() throws Exception {
        // The customer with the lowest id and the branch office named Local Office are the targets
        // of both mappings.
        long customer = number("SELECT MIN(CUSTOMER_ID) FROM CustomerInfo");
        long office = number("SELECT BRANCH_OFFICE_ID FROM BranchOfficeDetails WHERE BRANCH_OFFICE_NAME = 'Local Office'");
        long integrated = 800_000_000L + System.nanoTime() % 100_000_000L;
        // Earlier mappings of this customer and this office are cleared first, so the counts below
        // see only what this test maps.
        ScheduledJobsTest.sql("DELETE FROM IntegratedProductCustomerMapping WHERE CUSTOMER_ID = ?", customer);
        ScheduledJobsTest.sql("DELETE FROM IntegratedProductRemoteOfficeMapping WHERE BRANCH_OFFICE_ID = ?", office);
        // A template with %s for the product name, formatted once for the accepted product and
        // once for a refused one; the ids travel as strings.
        String customers = "{\"productName\":\"%s\",\"integratedCustomerDetail\":[{\"action\":\"mapCustomer\",\"integratedCustomerName\":\"Acme\","
                + "\"integratedCustomerId\":\"" + integrated + "\",\"customerId\":\"" + customer + "\"}]}";
        HttpResponse<String> mapped = call("POST", "/dcapi/integrations/mspCustomer/mapCustomer", "application/mapCustomerDetails.v1+json", String.format(customers, "SDP"));
        assertEquals(200, mapped.statusCode(), mapped.body());
        // The mapping row is found by joining IntegrationDetails on the product name, so it must
        // be stored under that product's INTEGRATION_ID.
        assertEquals(1, number("SELECT COUNT(*) FROM IntegratedProductCustomerMapping m JOIN IntegrationDetails i ON i.INTEGRATION_ID = m.INTEGRATED_PRODUCT_ID"
                + " WHERE i.NAME = 'SDP' AND m.CUSTOMER_ID = ? AND m.INTEGRATED_CUSTOMER_ID = ?", customer, integrated));

        // Maps the office under the same integrated customer; the integrated office id is
        // integrated + 1.
        HttpResponse<String> offices = call("POST", "/dcapi/integrations/mspCustomer/mapRemoteOffice", "application/mapRemoteOfficeDetails.v1+json",
                "{\"productName\":\"SDP\",\"integratedRemoteOfficeDetail\":[{\"action\":\"mapRO\",\"integratedROName\":\"HQ\",\"integratedROId\":\"" + (integrated + 1)
                        + "\",\"integratedCustomerId\":\"" + integrated + "\",\"customerId\":\"" + customer + "\",\"remoteOfficeId\":\"" + office + "\"}]}");
        // The answer keys each result by the integrated office name, here HQ, and reports the
        // local office id it was mapped to.
        assertEquals(office, new JSONObject(offices.body()).getJSONObject("result").getJSONObject("HQ").getLong("remoteOfficeId"), offices.body());
        assertEquals(1, number("SELECT COUNT(*) FROM IntegratedProductRemoteOfficeMapping WHERE BRANCH_OFFICE_ID = ? AND INTEGRATED_BRANCH_OFFICE_ID = ?", office, integrated + 1));

        // The same customer body under another product name must come back with an errorCode.
        JSONObject other = new JSONObject(call("POST", "/dcapi/integrations/mspCustomer/mapCustomer", "application/mapCustomerDetails.v1+json", String.format(customers, "Jira")).body());
        assertTrue(other.has("errorCode"), other.toString());

        // A DELETE that carries a JSON body naming the customer ids.
        HttpResponse<String> deleted = call("DELETE", "/dcapi/integrations/mspCustomer/deleteIntegratedCustomer", "application/deleteIntegratedCustomerInDC.v1+json",
                "{\"productName\":\"SDP\",\"customerIds\":[" + customer + "]}");
        assertEquals("success", new JSONObject(deleted.body()).optString("status"), deleted.body());
        // Only the customer mapping is checked to be gone; the office mapping is not examined
        // here.
        assertEquals(0, number("SELECT COUNT(*) FROM IntegratedProductCustomerMapping WHERE CUSTOMER_ID = ?", customer));
    }

    /** A batch whose customer does not exist in the product is reported as a failure. */
    @Test
    void helpDeskCustomerBatchWithAnUnknownCustomerFails() throws Exception {
        // Used both as the integrated id and as the local customer id; no CustomerInfo row is
        // written for it.
        long unknown = 900_000_000L + System.nanoTime() % 100_000_000L;
        HttpResponse<String> mapped = call("POST", "/dcapi/integrations/mspCustomer/mapCustomer", "application/mapCustomerDetails.v1+json",
                "{\"productName\":\"SDP\",\"integratedCustomerDetail\":[{\"action\":\"mapCustomer\",\"integratedCustomerName\":\"Nobody\","
                        + "\"integratedCustomerId\":\"" + unknown + "\",\"customerId\":\"" + unknown + "\"}]}");
        // A failed batch is still answered with a body whose status is failure; the HTTP code is
        // not checked.
        assertEquals("failure", new JSONObject(mapped.body()).optString("status"), mapped.body());
    }

    /** An asset state update from the help desk without the ownership status is answered, not failed. */
    @Test
    void assetStateUpdateWithoutOwnershipStatusIsAnswered() throws Exception {
        // The body has asset_state, asset_state_id and an empty list_info but no ownership status
        // key, and only a 200 is required.
        HttpResponse<String> updated = call("PUT", "/dcapi/integrations/updateAssetState", "application/assetStateJSON.v1+json",
                "{\"asset_state\":\"In Use\",\"asset_state_id\":\"1\",\"list_info\":[]}");
        assertEquals(200, updated.statusCode(), updated.body());
    }

    /** The log collector's input for the vulnerabilities module reads back under the module's name. */
    @Test
    void logCollectorInputReadsBackItsModule() throws Exception {
        // A fixed name, so on a repeated run the configuration already exists; this call's answer
        // is not checked, which lets the test go on either way.
        String config = "newjobs-siem-input";
        call("POST", "/dcapi/integrations/splunk/configuration", "application/json", "{\"productCode\":\"x\",\"config_name\":\"" + config + "\"}");
        // Adds an input under that configuration; module_id, interval and config_name are all sent
        // as strings.
        HttpResponse<String> input = call("POST", "/dcapi/integrations/splunk/integration", "application/json",
                "{\"input_name\":\"newjobs-vuln\",\"module_id\":\"1\",\"interval\":\"60\",\"config_name\":\"" + config + "\"}");
        assertEquals(200, input.statusCode(), input.body());
        // The settings route reads the input back: module id "1" must be named vulnerabilities,
        // and the interval must return as the number 60.
        JSONObject settings = new JSONObject(call("GET", "/dcapi/integrations/splunk/settings", "application/splunkSettings.v1+json", "").body());
        assertEquals("vulnerabilities", settings.getString("module"), settings.toString());
        assertEquals(60, settings.getInt("interval"), settings.toString());
    }
}
