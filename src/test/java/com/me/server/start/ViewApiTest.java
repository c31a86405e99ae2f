/*
 * Starts the server once with an administrator holding report, patch and managed-computer roles,
 * then drives view and report code two ways: in process through APIViewJSONUtil.fetchJSON and the
 * inventory util, and over HTTP through send with versioned Accept and Content-Type media types.
 * Each test seeds its own rows with execute or TestUsers under ids or names drawn from
 * System.nanoTime, so runs against a database that keeps earlier rows do not collide. Some
 * refusals come back as an Error key in a 200 JSON body and others as a 400 status, so each test
 * checks the form its route uses.
 */
package com.me.server.start;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.HashMap;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.sym.server.integration.servicenow.util.ServiceNowInvUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerProviderInterface;
import com.me.uems.viewapi.util.APIViewJSONUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The view API (APIViewJSONUtil) answering the rows of the shipped views in pages, the report routes of the started server, and the legacy REST API's views its in-process callers read. */
class ViewApiTest {

    private static ServerStart server;
    /**
     * Created once in start; send authenticates every request as this user with the password given
     * to TestUsers.add.
     */
    private static TestUsers.User admin;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 is the usual request for a port the system picks, which is why every URL is built
        // from server.getPort() rather than a fixed number; it is set before the server is built.
        System.setProperty("http.port", "0");
        server = new ServerStart(new File("home"));
        server.start();
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // The nanoTime suffix keeps the login name unique across runs; the roles after
            // Administrator are granted to this user.
            admin = TestUsers.add(c, "viewapi-" + System.nanoTime(), "s3cret", "Administrator",
                "Common_Write", "Common_Read", "All_Managed_Computer", "Report_Read", "Report_Write", "PatchMgmt_Read");
        }
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /**
     * Runs one statement on a fresh connection, binding values in order to the ? placeholders
     * (JDBC indexes start at 1, hence i + 1); connection and statement close even if execute
     * throws.
     */
    private static void execute(String sql, Object... values) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.execute();
        }
    }

    /** The status and body of a request by the administrator. */
    private static HttpResponse<String> send(String method, String path, String accept, String contentType, String body) throws Exception {
        // The path is appended to the local base URL, so callers pass it with its leading slash
        // and any query string.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + path))
                .header("Authorization", admin.basic("s3cret")).header("Accept", accept)
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        // Only requests that carry a body send a Content-Type.
        if (contentType != null) {
            request.header("Content-Type", contentType);
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void viewApiAnswersThePageOfTheViewsRowsWithItsCounts() throws Exception {
        // For a non-negative nanoTime this lands between 800,000,000 and 899,999,999; no Resource
        // row is created, since the view is read from ToolsRemoteSoftware alone.
        long computer = 800_000_000L + System.nanoTime() % 100_000_000L;
        execute("INSERT INTO ToolsRemoteSoftware (RESOURCE_ID, SW_NAME, SW_VERSION) VALUES (?, 'Zip', '1'), (?, 'Editor', '2'), (?, 'Viewer', '3')",
            computer, computer, computer);
        HashMap<String, Object> params = new HashMap<>();
        // The id goes in as a string and narrows the view to this computer's rows, so other rows
        // in the table do not change the counts.
        params.put("resourceID", String.valueOf(computer));
        // Both int arguments are 2 and the computer has 3 rows, so totalPages is ceil(3 / 2) = 2
        // and the second page keeps 3 - 2 = 1 row; the search column and value are null, so
        // nothing is searched.
        JSONObject page = new JSONObject(APIViewJSONUtil.fetchJSON("RemoteSoftwareView", null, null, 1L, 2, 2, null, params, null));
        assertEquals("success", page.getString("status"), page.toString());
        assertEquals(3, page.getInt("totalRecords"));
        assertEquals(2, page.getInt("totalPages"));
        JSONArray rows = page.getJSONArray("messageResponse");
        assertEquals(1, rows.length(), rows.toString());
        // Zip is last of Editor, Viewer, Zip by name, so it is the row left for the final page
        // when rows are ordered by name.
        assertEquals("Zip", rows.getJSONObject(0).getString("Toolsremotesoftware.sw_name"));
    }

    @Test
    void reportRoutesRefuseTooLargePagesAndASearchValueWithoutItsColumn() throws Exception {
        // A pageLimit of 1001 is expected to exceed the allowed page size; the route still answers
        // 200 and reports the refusal as an Error key in the body.
        HttpResponse<String> tooLarge = send("GET", "/dcapi/patch/reports/systemCompliance?pageLimit=1001", "application/systemCompliance.v1+json", null, null);
        assertEquals(200, tooLarge.statusCode(), tooLarge.body());
        assertEquals(true, new JSONObject(tooLarge.body()).has("Error"), tooLarge.body());
        HashMap<String, Object> params = new HashMap<>();
        // A search value of Zip with a null search column is refused: the answer carries Error
        // instead of rows.
        JSONObject halfSearch = new JSONObject(APIViewJSONUtil.fetchJSON("RemoteSoftwareView", null, "Zip", 1L, 0, 0, null, params, null));
        assertEquals(true, halfSearch.has("Error"), halfSearch.toString());
    }

    @Test
    void queryReportIsRunSavedListedAndDeleted() throws Exception {
        String name = "viewapi-" + System.nanoTime();
        // The report name and the queried login name are unique to this run, so the listing lookup
        // and name check below refer to this report only.
        String query = "{\"reportName\":\"" + name + "\",\"query\":\"select NAME from AaaLogin where NAME = '" + admin.name() + "'\"}";
        // Posting to /data runs the query without saving it; the row's key comes back as
        // lower-case name though the column is NAME.
        HttpResponse<String> run = send("POST", "/dcapi/reports/queryReports/data", "application/queryResult.v1+json", "application/queryReport.v1+json", query);
        assertEquals(200, run.statusCode(), run.body());
        assertEquals(admin.name(), new JSONObject(run.body()).getJSONArray("rows").getJSONObject(0).getString("name"));
        // The same body posted to the collection route saves the report under its reportName.
        assertEquals(200, send("POST", "/dcapi/reports/queryReports", "application/savedQueryReport.v1+json", "application/queryReport.v1+json", query).statusCode());
        JSONArray reports = new JSONObject(send("GET", "/dcapi/reports/queryReports", "application/allQueryReports.v1+json", null, null).body())
            .getJSONObject("properties").getJSONArray("reports");
        // -1 marks not found; the loop keeps the last match, and with a unique name there is at
        // most one.
        long reportId = -1;
        for (int i = 0; i < reports.length(); i++) {
            if (name.equals(reports.getJSONObject(i).getString("reportName"))) {
                reportId = reports.getJSONObject(i).getLong("reportID");
            }
        }
        assertEquals(true, reportId > 0, reports.toString());
        // Delete answers 204; the nameExists check afterwards confirms the name is free again.
        assertEquals(204, send("DELETE", "/dcapi/reports/queryReports/" + reportId, "*/*", null, null).statusCode());
        assertEquals(false, new JSONObject(send("GET", "/dcapi/reports/queryReports/nameExists?reportName=" + name, "application/nameExistStatus.v1+json", null, null).body())
            .getBoolean("nameExistStatus"));
    }

    @Test
    void disablingTheSchedulesOfAViewStopsOnlyItsEnabledReportSchedules() throws Exception {
        SchedulerProviderInterface scheduler = ApiFactoryProvider.getSchedulerAPI();
        String name = "viewapi-" + System.nanoTime();
        // 900,000,000 plus at most 99,999,999 stays below Integer.MAX_VALUE (2,147,483,647), so
        // the int cast keeps the value.
        int viewId = (int) (900_000_000L + System.nanoTime() % 100_000_000L);
        HashMap<String, Object> props = new HashMap<>();
        props.put("schedulerName", name);
        props.put("taskName", name);
        // A real scheduler entry is created because the assertions below read its disabled state
        // by the same name; the task class, Daily type and time only need to be accepted by
        // createScheduler.
        props.put("className", "com.me.ems.report.scheduler.DeleteTemplateReportScheduler");
        props.put("schType", "Daily");
        props.put("time", "23:59:00");
        scheduler.createScheduler(props);
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // SCHEDULE_NAME equals the scheduler's name, which ties this schedule row to the
            // scheduler entry; it belongs to the default customer.
            long scheduleId = TestUsers.id(c, "INSERT INTO ScheduledReportTask (SCHEDULE_NAME, CUSTOMER_ID) VALUES (?, ?) RETURNING SCHEDULED_REPORT_ID",
                name, CustomerInfoUtil.getInstance().getDefaultCustomer());
            // Links the schedule to viewId as its REPORT_ID, so disabling the schedules of that
            // view reaches this one.
            TestUsers.id(c, "INSERT INTO ScheduledReportToReportRel (SCHEDULED_REPORT_ID, REPORT_ID) VALUES (?, ?) RETURNING REPORT_ID", scheduleId, viewId);
        }
        String body = "{\"viewIDs\":[" + viewId + "]}";
        try {
            HttpResponse<String> first = send("PUT", "/dcapi/reports/scheduleReports/disable", "application/disabledScheduleReports.v1+json", "application/scheduleReportViews.v1+json", body);
            assertEquals(200, first.statusCode(), first.body());
            assertEquals(name, new JSONObject(first.body()).getJSONArray("disabledSchedules").getString(0));
            assertEquals(true, scheduler.isSchedulerDisabled(name));
            // A repeated call finds the schedule already disabled and answers an empty list: only
            // schedules still enabled are reported.
            HttpResponse<String> again = send("PUT", "/dcapi/reports/scheduleReports/disable", "application/disabledScheduleReports.v1+json", "application/scheduleReportViews.v1+json", body);
            assertEquals(0, new JSONObject(again.body()).getJSONArray("disabledSchedules").length(), again.body());
            assertEquals(400, send("PUT", "/dcapi/reports/scheduleReports/disable", "*/*", "application/scheduleReportViews.v1+json", "{\"viewIDs\":[]}").statusCode());
        } finally {
            // Removes the scheduler even when an assertion fails; the schedule and relation rows
            // stay in the database.
            scheduler.removeScheduler(name);
        }
    }
    @Test
    void legacyApiAnswersTheComputerAndItsInstalledSoftwareForTheServiceNowSync() throws Exception {
        long n = System.nanoTime() % 1_000_000_000L;
        long computer;
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // Each TestUsers.id call runs an INSERT ... RETURNING and hands back the generated
            // key, which later rows reference.
            computer = TestUsers.id(c, "INSERT INTO Resource (NAME, DOMAIN_NETBIOS_NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, 'WG', 1, ?) RETURNING RESOURCE_ID",
                "snow-" + n, CustomerInfoUtil.getInstance().getDefaultCustomer());
            long maker = TestUsers.id(c, "INSERT INTO InvManufacturer (MANUFACTURER_NAME) VALUES (?) RETURNING MANUFACTURER_ID", "maker-" + n);
            long software = TestUsers.id(c, "INSERT INTO InvSW (SOFTWARE_NAME, SOFTWARE_VERSION, MANUFACTURER_ID, SW_FAMILY) VALUES (?, '2.1', ?, 1) RETURNING SOFTWARE_ID",
                "editor-" + n, maker);
            long component = TestUsers.id(c, "INSERT INTO InvComponent (COMPUTER_ID) VALUES (?) RETURNING COMPONENT_ID", computer);
            // The IP, MAC, location, processor count and boot time inserted in these rows are the
            // values asserted below.
            execute("INSERT INTO ManagedComputer (RESOURCE_ID, MANAGED_STATUS) VALUES (?, 61)", computer);
            execute("INSERT INTO Computer (RESOURCE_ID, OS_PLATFORM) VALUES (?, 1)", computer);
            execute("INSERT INTO InvComputer (COMPUTER_ID, MODEL, SERVICETAG, MANUFACTURER_ID, NO_OF_PROCESSORS) VALUES (?, 'T14', ?, ?, 2)", computer, "tag-" + n, maker);
            execute("INSERT INTO ResourceMACIP (RESOURCE_ID, IP_ADDRESS, MAC_ADDRESS) VALUES (?, '127.0.0.5', '00:11:22:33:44:55')", computer);
            execute("INSERT INTO ManagedComputerExtn (RESOURCE_ID, LOCATION) VALUES (?, 'Floor 2')", computer);
            execute("INSERT INTO AgentContact (RESOURCE_ID, LAST_BOOTUP_TIME) VALUES (?, 1700000000000)", computer);
            execute("INSERT INTO InvSWToOSRel (SOFTWARE_ID, OS_PLATFORM) VALUES (?, 1)", software);
            // Ties the software to the computer through the component row, with the uninstall
            // string the software details echo.
            execute("INSERT INTO InvSWInstalled (COMPONENT_ID, COMPUTER_ID, SOFTWARE_ID, UNINSTALL_STRING) VALUES (?, ?, ?, 'remove.exe')", component, computer, software);
        }
        JSONArray computers = ServiceNowInvUtil.getInstance().getComputerDetails(computer);
        assertEquals(1, computers.length(), computers.toString());
        assertEquals("snow-" + n, computers.getJSONObject(0).getString("resource_name"));
        assertEquals("tag-" + n, computers.getJSONObject(0).getString("servicetag"));
        JSONObject payload = computers.getJSONObject(0);
        assertEquals("maker-" + n + " 127.0.0.5 00:11:22:33:44:55 Floor 2 2 1700000000000", String.join(" ", payload.get("manufacturer_name").toString(), payload.get("ip_address").toString(),
            payload.get("mac_address").toString(), payload.get("location").toString(), payload.get("no_of_processors").toString(), payload.get("agent_last_bootup_time").toString()), payload.toString());
        JSONArray installed = ServiceNowInvUtil.getInstance().getSoftwareDetails(computer);
        assertEquals(1, installed.length(), installed.toString());
        JSONObject editor = installed.getJSONObject(0);
        // No sys id is stored for this software, so servicenow_sw_sys_id comes back as --, the
        // last word of the expected text.
        assertEquals("editor-" + n + " 2.1 maker-" + n + " remove.exe --", String.join(" ", editor.getString("software_name"), editor.getString("software_version"),
            editor.getString("manufacturer_name"), editor.getString("uninstall_string"), editor.getString("servicenow_sw_sys_id")));
    }
}
