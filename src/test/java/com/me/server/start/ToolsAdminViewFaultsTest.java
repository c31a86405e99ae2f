/*
 * Starts one server on a free port for the whole class and adds an administrator with tool and
 * inventory roles. Each test writes its own rows straight into the database under ids from
 * unique(), then reads them back through the /view/ JSON endpoints by column alias. Most requests
 * search on a name made from that id, so rows from other tests do not count. Only the wake-up test
 * keeps one cookie-holding client across requests, because its view follows what the edit request
 * did in that session.
 */
package com.me.server.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Views' rules: date presets and ranges, remarks, SQL-template search, a refused query, certificate remarks, the wake-up task's computers. */
class ToolsAdminViewFaultsTest {

    private static ServerStart server;
    private static TestUsers.User admin;
    private static long customer;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the server pick a free port; every request URL reads it back through
        // server.getPort() after start.
        System.setProperty("http.port", "0");
        server = new ServerStart(new File("home"));
        server.start();
        customer = CustomerInfoUtil.getInstance().getDefaultCustomer();
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // The nanoTime suffix gives a new login name on each run, since TestUsers.add inserts
            // the login rows rather than reusing them.
            admin = TestUsers.add(c, "tavf-" + System.nanoTime(), "s3cret", "Administrator", "Common_Write", "Common_Read",
                    "All_Managed_Computer", "Tools_Read", "Tools_Write", "MDM_Inventory_Read");
        }
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    private static long unique() {
        // For a non-negative nanoTime the result lies in [800_000_000_000, 900_000_000_000); for
        // example 123_456_789_012_345 gives 856_789_012_345. Tests also use id + 1 and id + 2.
        // Being above the int range, these ids come back from the JSON parser as Long, so they
        // equal the boxed long in List.of(id).
        return 800_000_000_000L + System.nanoTime() % 100_000_000_000L;
    }

    /**
     * Opens and closes a connection for each statement and binds the values to the ? markers in
     * order.
     */
    private static void sql(String sql, Object... values) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.execute();
        }
    }

    /**
     * The client is a parameter so a cookie-holding session can be reused. Any status other than
     * 200 fails the test with the body as its message.
     */
    private static JSONObject view(HttpClient client, String path) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + path)).header("Authorization", admin.basic("s3cret")).build();
        HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode(), response.body());
        return new JSONObject(response.body());
    }

    /**
     * opt puts null in the list for a row without the alias, so a wrong alias fails as a value
     * mismatch rather than an exception.
     */
    private static List<Object> column(String path, String alias) throws Exception {
        JSONArray rows = view(HttpClient.newHttpClient(), path).getJSONArray("rows");
        List<Object> values = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            values.add(rows.getJSONObject(i).opt(alias));
        }
        return values;
    }

    /**
     * Writes the Resource, ManagedComputer and Computer rows of a managed computer of the default
     * customer; tests vary only installationStatus.
     */
    private static void computer(long id, String name, int installationStatus) throws Exception {
        sql("INSERT INTO Resource (RESOURCE_ID, NAME, DOMAIN_NETBIOS_NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, ?, 'tavf', 1, ?)", id, name, customer);
        sql("INSERT INTO ManagedComputer (RESOURCE_ID, MANAGED_STATUS, INSTALLATION_STATUS) VALUES (?, 61, ?)", id, installationStatus);
        sql("INSERT INTO Computer (RESOURCE_ID, OS_PLATFORM) VALUES (?, 1)", id);
    }

    @Test
    void datePresetsAndDateRangesNarrowTheRemoteControlHistory() throws Exception {
        long id = unique();
        String name = "tavf-pc-" + id;
        computer(id, name, 22);
        // Local midnight of a fixed mid-month day. Connection id gets it as its viewer start, and
        // id + 1 gets the current time, so each filter below should keep exactly one of them.
        long november = LocalDate.of(2023, 11, 15).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        sql("INSERT INTO RCHistoryConnection (CONNECTION_ID, RESOURCE_ID) VALUES (?, ?), (?, ?)", id, id, id + 1, id);
        sql("INSERT INTO RCHistoryResource (HISTORY_ID, CONNECTION_ID, RESOURCE_ID, CUSTOMER_ID, COMPUTER_NAME) VALUES (?, ?, ?, ?, ?), (?, ?, ?, ?, ?)",
                id, id, id, customer, name, id + 1, id + 1, id, customer, name);
        sql("INSERT INTO RCHistoryViewer (HISTORY_ID, VIEWER_ID, START_TIME) VALUES (?, 1, ?), (?, 1, ?)", id, november, id + 1, System.currentTimeMillis());
        String search = "&SEARCH_COLUMN=RCHistoryResource.COMPUTER_NAME&SEARCH_VALUE=" + name;
        // filterMonth=10 keeps the connection of the `november` instant, so the month parameter
        // counts from zero. The next request names the same month as from/to dates.
        assertEquals(List.of(id), column("/view/RDSHistoryView?filterYear=2023&filterMonth=10" + search, "RCHistoryConnection.CONNECTION_ID"));
        assertEquals(List.of(id), column("/view/RDSHistoryView?fromDate=2023-11-01&toDate=2023-11-30" + search, "RCHistoryConnection.CONNECTION_ID"));
        // The This Year preset keeps only the connection that started now.
        assertEquals(List.of(id + 1), column("/view/RDSHistoryView?preDefined=This%20Year" + search, "RCHistoryConnection.CONNECTION_ID"));
    }

    @Test
    void liveToolsRemarksKeepTheirTextAndSqlTemplateViewsAreSearched() throws Exception {
        long id = unique();
        String name = "tavf-live-" + id;
        computer(id, name, 22);
        sql("INSERT INTO WindowsLiveTools (RESOURCE_ID, STATUS, REMARKS) VALUES (?, 0, 'Could not reach the agent')", id);
        assertEquals(List.of("Could not reach the agent"), column("/view/showLiveToolsList?SEARCH_COLUMN=Resource.NAME&SEARCH_VALUE=" + name, "WindowsLiveTools.REMARKS"));

        String user = "tavf-user-" + id;
        sql("INSERT INTO Resource (RESOURCE_ID, NAME, DOMAIN_NETBIOS_NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, ?, 'tavf', 2, ?), (?, ?, 'tavf', 2, ?)",
                id + 1, user + "-a", customer, id + 2, user + "-b", customer);
        sql("INSERT INTO UserComputerMappingRel (USER_RESOURCE_ID, COMPUTER_RESOURCE_ID) VALUES (?, ?), (?, ?)", id + 1, id, id + 2, id);
        // The upper-cased search value still matches the -b user only, so the search ignores case;
        // the -a user shares the prefix and must be left out.
        assertEquals(List.of(id + 2), column("/view/ChatView?SEARCH_COLUMN=userresource.NAME&SEARCH_VALUE=" + user.toUpperCase() + "-B", "userresource.RESOURCE_ID"));
        // %25 arrives as a literal percent sign. No row matches, so the search does not treat it
        // as a wildcard over both users.
        assertEquals(List.of(), column("/view/ChatView?SEARCH_COLUMN=userresource.NAME&SEARCH_VALUE=" + user + "%25", "userresource.RESOURCE_ID"));
    }

    @Test
    void aControllerThatRefusesTheRequestAnswersAnEmptyView() throws Exception {
        long id = unique();
        // No computer is named in the request, so the view must be empty even though a matching
        // row exists.
        sql("INSERT INTO RemoteStartupPrograms (RESOURCE_ID, PROCESS_NAME) VALUES (?, 'run.exe')", id);
        assertEquals(List.of(), column("/view/showStartupPrograms", "RemoteStartupPrograms.RESOURCE_ID"));
    }

    @Test
    void processAndEventLogListsOpenedWithoutAComputerAnswerEmpty() throws Exception {
        long id = unique();
        sql("INSERT INTO CurrentProcessesList (RESOURCE_ID, PROCESS_NAME) VALUES (?, 'run.exe')", id);
        sql("INSERT INTO RemoteEventLogs (RESOURCE_ID, LOG_TYPE) VALUES (?, 'system')", id);
        // Both views are also opened without a computer parameter. The rows inserted above show
        // that the empty result comes from the view, not from missing data.
        assertEquals(List.of(), column("/view/showProcess", "CurrentProcessesList.RESOURCE_ID"));
        assertEquals(List.of(), column("/view/showRemoteEventLogs", "RemoteEventLogs.RESOURCE_ID"));
    }

    @Test
    void certificateRemarksOfAComputerWhoseAgentIsYetToBeInstalledSaySo() throws Exception {
        long id = unique();
        String name = "tavf-cert-" + id;
        computer(id, name + "-a", 21);
        computer(id + 1, name + "-b", 22);
        // Both computers carry the same stored remark key and differ only in installation status.
        // The asserts expect 21 to read as yet to install and 22 to keep the translated key.
        sql("INSERT INTO CertificateSyncDetails (RESOURCE_ID, SYNC_STATUS, REMARKS) VALUES (?, 1, 'dc.common.FAILED'), (?, 1, 'dc.common.FAILED')", id, id + 1);
        // _PL raises the page length so both rows land on one page, among any rows already in the
        // table.
        JSONArray rows = view(HttpClient.newHttpClient(), "/view/CertificateSyncStatusView?syncStatus=failed&_PL=1000000").getJSONArray("rows");
        Map<Object, Object> remarks = new HashMap<>();
        for (int i = 0; i < rows.length(); i++) {
            remarks.put(rows.getJSONObject(i).get("Resource.RESOURCE_ID"), rows.getJSONObject(i).get("CertificateSyncDetails.REMARKS"));
        }
        assertEquals(I18N.getMsg("dc.db.som.status.yet_to_install"), remarks.get(id));
        assertEquals(I18N.getMsg("dc.common.FAILED"), remarks.get(id + 1));
    }

    @Test
    void editingAWakeUpTaskWithoutTargetFiltersListsItsComputersForAdding() throws Exception {
        long id = unique();
        computer(id, "tavf-wol-a", 22);
        computer(id + 1, "tavf-wol-b", 22);
        sql("INSERT INTO TaskDetails (TASK_ID, TASKNAME, TYPE, OWNER, STATUS) VALUES (?, ?, 101, ?, 'scheduled')", id, "wake_" + id, admin.name());
        sql("INSERT INTO WakeOnConfiguration (TASK_ID) VALUES (?)", id);
        sql("INSERT INTO WakeOnResource (RESOURCE_ID) VALUES (?), (?)", id, id + 1);
        sql("INSERT INTO WakeOnTaskResourceRel (TASK_ID, RESOURCE_ID) VALUES (?, ?)", id, id);
        // The CookieManager keeps one server session across the three requests, so the edit and
        // the later view run in the same session.
        HttpClient session = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        // Before any task is opened for editing, the list is empty even though both computers are
        // wake-on resources.
        assertEquals(List.of(), columnOf(view(session, "/view/WOLAddComputers"), "WakeOnResource.RESOURCE_ID"));
        HttpRequest edit = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + "/dcapi/tools/wol/tasks/" + id))
                .header("Authorization", admin.basic("s3cret")).header("Accept", "application/editWolTask.v1+json").build();
        HttpResponse<String> task = session.send(edit, HttpResponse.BodyHandlers.ofString());
        assertEquals(200, task.statusCode(), task.body());
        assertTrue(task.body().contains("\"resourceIDs\":\"" + id + "\""), task.body());
        // After the edit, only the task's own computer is listed, and id + 1 is not.
        assertEquals(List.of(id), columnOf(view(session, "/view/WOLAddComputers"), "WakeOnResource.RESOURCE_ID"));
    }

    /**
     * Same extraction as column(), but on a view already fetched with the caller's session client.
     */
    private static List<Object> columnOf(JSONObject view, String alias) {
        JSONArray rows = view.getJSONArray("rows");
        List<Object> values = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            values.add(rows.getJSONObject(i).opt(alias));
        }
        return values;
    }
}
