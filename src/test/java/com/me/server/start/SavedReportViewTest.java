/*
 * Starts one server for the class, adds two users with the same roles and password, and reads
 * saved reports through /view/<name>. Each test inserts its own computers with ids from unique().
 * It saves a report through the query reports API or through CustomReportsService, reads the rows
 * with column, then deletes the report and expects 404. The owner gets rows and the other user
 * gets an empty list. The static fields are set in start and shared by every test.
 */
package com.me.server.start;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.adventnet.db.api.RelationalAPI;
import com.me.dc.reports.api.v1.service.CustomReportsService;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.common.api.v1.model.DCViewFilterCriteria;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The views of saved reports, opened through the view servlet under the name the report was saved with: a query
 * report saved through its REST API, and a custom report saved by CustomReportsService with its columns, joins and
 * filter; a deleted report's view is gone.
 */
class SavedReportViewTest {

    private static ServerStart server;
    /**
     * Both users get identical roles and the password that send uses, so the empty results for
     * other come from ownership, not from permissions.
     */
    private static TestUsers.User owner;
    private static TestUsers.User other;
    /**
     * The default customer: the CUSTOMER_ID of every inserted computer and of the saved custom
     * report.
     */
    private static long customer;

    @BeforeAll
    static void start() throws Exception {
        // Set before the start; requests build their URLs from server.getPort(), not from a fixed
        // port.
        System.setProperty("http.port", "0");
        server = new ServerStart(new File("home"));
        server.start();
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            owner = TestUsers.add(c, "srv-owner-" + System.nanoTime(), "s3cret", "Technician", "Common_Read", "All_Managed_Computer", "Report_Read", "Report_Write", "Inventory_Read");
            other = TestUsers.add(c, "srv-other-" + System.nanoTime(), "s3cret", "Technician", "Common_Read", "All_Managed_Computer", "Report_Read", "Report_Write", "Inventory_Read");
        }
        customer = CustomerInfoUtil.getInstance().getDefaultCustomer();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /**
     * For a non-negative nanoTime the result lies between 800,000,000,000 and 899,999,999,999. For
     * example, 123,456,789,012,345 % 100,000,000,000 = 56,789,012,345, which gives
     * 856,789,012,345. Tests also use the next few ids after it.
     */
    private static long unique() {
        return 800_000_000_000L + System.nanoTime() % 100_000_000_000L;
    }

    /**
     * Binds the values in order to the ? placeholders (JDBC counts from 1) on a fresh connection
     * and discards any result.
     */
    private static void sql(String sql, Object... values) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.execute();
        }
    }

    private static HttpResponse<String> send(String method, String path, TestUsers.User user, String type, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + path))
            .header("Authorization", user.basic("s3cret"));
        // Content-Type and Accept are sent only with a body; without a body the method goes out
        // with an empty body.
        if (body != null) {
            request.header("Content-Type", type).header("Accept", "application/savedQueryReport.v1+json");
        }
        request.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** The values of the column in the rows that the view answers the user. */
    private static List<Object> column(String view, String parameters, TestUsers.User user, String alias) throws Exception {
        // URLEncoder turns spaces into +, which a path would keep literally. Replacing + with %20
        // turns "srv report 5" into "srv%20report%205", and a real + in the name is already %2B.
        // parameters is appended raw, so it is either empty or starts with ?.
        HttpResponse<String> response = send("GET", "/view/" + URLEncoder.encode(view, StandardCharsets.UTF_8).replace("+", "%20") + parameters, user, null, null);
        assertEquals(200, response.statusCode(), response.body());
        JSONArray rows = new JSONObject(response.body()).getJSONArray("rows");
        List<Object> values = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            // opt yields null for a missing alias and JSONObject.NULL for a JSON null value.
            values.add(rows.getJSONObject(i).opt(alias));
        }
        return values;
    }

    private static void computer(long id, String name) throws Exception {
        // The name carries the test's id, so queries and filters pick only this run's computers.
        sql("INSERT INTO Resource (RESOURCE_ID, NAME, DOMAIN_NETBIOS_NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, ?, 'srv', 1, ?)", id, name, customer);
    }

    @Test
    void queryReportSavedThroughItsApiOpensAsTheViewOfItsNameForItsOwner() throws Exception {
        long id = unique();
        // The b computer gets the lower id, so the expected a-then-b order comes from sorting by
        // NAME, not by id.
        computer(id, "srv-b-" + id);
        computer(id + 1, "srv-a-" + id);
        String name = "srv report " + id;
        String report = new JSONObject().put("reportName", name).put("description", "computers")
            .put("query", "SELECT NAME, RESOURCE_ID FROM Resource WHERE NAME LIKE 'srv-%-" + id + "' ORDER BY NAME").toString();
        HttpResponse<String> saved = send("POST", "/dcapi/reports/queryReports", owner, "application/queryReport.v1+json", report);
        assertEquals(200, saved.statusCode(), saved.body());
        // Rows are keyed by the lower-case name, although the query selects NAME.
        assertEquals(List.of("srv-a-" + id, "srv-b-" + id), column(name, "", owner, "name"));
        // With _PL=1 only the first row in NAME order comes back.
        assertEquals(List.of("srv-a-" + id), column(name, "?_PL=1", owner, "name"));
        // The other user gets 200 with no rows, not a refusal.
        assertEquals(List.of(), column(name, "", other, "name"));
        long reportId = new JSONObject(saved.body()).getLong("reportID");
        assertEquals(204, send("DELETE", "/dcapi/reports/queryReports/" + reportId, owner, null, null).statusCode());
        // This name only needs its spaces escaped, so a plain replace builds the same path that
        // column builds.
        assertEquals(404, send("GET", "/view/" + name.replace(" ", "%20"), owner, null, null).statusCode());
    }

    @Test
    void customReportOpensWithItsColumnsJoinedAsItsSubModuleSaysItsFilterAndItsValuesWorded() throws Exception {
        long id = unique();
        // These are consecutive ids from one unique() call. The computers reuse id and id + 1 in
        // Resource, apart from these report tables.
        long module = id, subModule = id + 1, nameColumn = id + 2, scanColumn = id + 3, relation = id + 4;
        sql("INSERT INTO CRModule (MODULE_ID, MODULE_NAME) VALUES (?, ?)", module, "srv-module-" + id);
        sql("INSERT INTO CRSubModule (SUB_MODULE_ID, MODULE_ID, SUB_MODULE_NAME) VALUES (?, ?, ?)", subModule, module, "srv-computers-" + id);
        sql("INSERT INTO CRColumns (COLUMN_ID, SUB_MODULE_ID, TABLE_NAME, COLUMN_NAME, TABLE_NAME_ALIAS, COLUMN_NAME_ALIAS, DATA_TYPE, DISPLAY_NAME, DISPLAY_STATUS) "
            + "VALUES (?, ?, 'Resource', 'NAME', 'Resource', 'NAME', 'CHAR', 'dc.common.NAME', TRUE), (?, ?, 'InvClientScanStatus', 'SCAN_STATUS', 'InvClientScanStatus', 'SCAN_STATUS', 'INTEGER', 'dc.common.STATUS', TRUE)",
            nameColumn, subModule, scanColumn, subModule);
        // The test expects the computer without a scan row to still appear through this join, with
        // a null status.
        sql("INSERT INTO CRJoinRelation (RELATION_ID, SUB_MODULE_ID, PARENT_TABLE, CHILD_TABLE, JOIN_TYPE) VALUES (?, ?, 'Resource', 'InvClientScanStatus', 1)", relation, subModule);
        sql("INSERT INTO CRJoinCriteria (RELATION_ID, COLUMN_ORDER, PARENT_COLUMN, CHILD_COLUMN) VALUES (?, 0, 'RESOURCE_ID', 'RESOURCE_ID')", relation);
        computer(id, "srv-scanned-" + id);
        computer(id + 1, "srv-unscanned-" + id);
        // Only the scanned computer gets a status row; its 2 is expected back worded as Success.
        sql("INSERT INTO InvClientScanStatus (RESOURCE_ID, SCAN_STATUS) VALUES (?, 2)", id);

        DCViewFilterCriteria filter = new DCViewFilterCriteria();
        filter.setColumnID(nameColumn);
        // "-<id>" ends both names, so the saved filter keeps exactly this run's two computers.
        filter.setComparator("endswith");
        filter.setSearchValue(new ArrayList<>(List.of("-" + id)));
        filter.setLogicalOperator("and");
        Map report = new HashMap();
        report.put("reportName", "srv-custom-" + id);
        report.put("subModule", "srv-computers-" + id);
        report.put("selectedColumns", List.of(String.valueOf(nameColumn), String.valueOf(scanColumn)));
        report.put("criteria", List.of(filter));
        DCUser user = new DCUser();
        user.setUserID(owner.userId());
        user.setName(owner.name());
        // Saved through the service, not over HTTP. The returned map holds the view name as
        // viewName and the report id as crSaveViewID.
        Map saved = new CustomReportsService().saveCustomReport(report, user, customer, false);
        String view = (String) saved.get("viewName");

        String byName = "?SORT_COLUMN=Resource.NAME&SORT_ORDER=ASC";
        assertEquals(List.of("srv-scanned-" + id, "srv-unscanned-" + id), column(view, byName, owner, "Resource.NAME"));
        assertEquals(List.of("Success", JSONObject.NULL), column(view, byName, owner, "InvClientScanStatus.SCAN_STATUS"));
        assertEquals(List.of(), column(view, "", other, "Resource.NAME"));
        // a filter's criteria chain left to right: (ends with the id or is "none") and contains "-scanned-"
        JSONArray chained = new JSONArray();
        for (String[] criterion : new String[][] {{"endswith", "-" + id, "and"}, {"equal", "none", "or"}, {"contains", "-scanned-", "and"}}) {
            chained.put(new JSONObject().put("columnID", nameColumn).put("comparator", criterion[0]).put("searchValue", new JSONArray().put(criterion[1])).put("logicalOperator", criterion[2]));
        }
        // The whole chain goes URL-encoded as one {"criteria": [...]} object in
        // criteriaJSONString.
        String filtered = "?criteriaJSONString=" + URLEncoder.encode(new JSONObject().put("criteria", chained).toString(), StandardCharsets.UTF_8);
        assertEquals(List.of("srv-scanned-" + id), column(view, filtered, owner, "Resource.NAME"));
        // Custom reports are deleted by reportIDs in the query and answer 200, where the query
        // report answered 204.
        HttpResponse<String> deleted = send("DELETE", "/dcapi/reports/customReports?reportIDs=" + saved.get("crSaveViewID"), owner, null, null);
        assertEquals(200, deleted.statusCode(), deleted.body());
        assertEquals(404, send("GET", "/view/" + view, owner, null, null).statusCode());
    }
}
