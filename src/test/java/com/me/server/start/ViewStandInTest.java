/*
 * Starts the server once with a broadly privileged admin and a Guest reader, seeds rows directly
 * with sql under ids from unique, and reads /view/<name> pages as JSON through view. rowWith finds
 * a seeded row by its id column and headers lists the column names, so each test checks how a cell
 * is rendered, whether the Action column appears for a given user, or which collections a view
 * lists. Ids a test derives from one unique value (id, id + 1, id + 10, id + 11) keep its rows
 * apart from each other and from other runs.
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
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

import com.adventnet.db.api.RelationalAPI;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Views through the view servlet where the view stand-in or a definition decides the answer: the cell a transformer
 * renders into VALUE, action columns, the home tab's fixed criteria and the Spiceworks plugin's configurations.
 */
class ViewStandInTest {

    private static ServerStart server;
    private static TestUsers.User admin;
    /**
     * A Guest with read roles only; the Action checks compare its headers with the admin's.
     */
    private static TestUsers.User reader;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("http.port", "0");
        server = new ServerStart(new File("home"));
        server.start();
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            admin = TestUsers.add(c, "vsi-admin-" + System.nanoTime(), "s3cret", "Administrator", "Common_Write", "Common_Read", "All_Managed_Computer",
                "Inventory_Read", "Inventory_Write", "Inventory_Admin", "Report_Read", "Report_Write", "Report_Admin", "Configurations_Read", "SWDeploy_Read");
            reader = TestUsers.add(c, "vsi-reader-" + System.nanoTime(), "s3cret", "Guest", "Common_Read", "All_Managed_Computer", "Inventory_Read", "Report_Read");
        }
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /**
     * For a non-negative nanoTime this is from 900,000,000,000 to 989,999,999,999; callers add
     * small offsets to it for related rows.
     */
    private static long unique() {
        return 900_000_000_000L + System.nanoTime() % 90_000_000_000L;
    }

    private static void sql(String sql, Object... values) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.execute();
        }
    }

    /**
     * No Accept header is sent; any status other than 200 fails here with the body in the message,
     * before the body is parsed.
     */
    private static JSONObject view(String path, TestUsers.User user) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + path))
            .header("Authorization", user.basic("s3cret")).build();
        HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode(), response.body());
        return new JSONObject(response.body());
    }

    /** The row of the view whose column holds the value; null when none does. */
    private static JSONObject rowWith(JSONObject view, String alias, Object value) {
        JSONArray rows = view.getJSONArray("rows");
        for (int i = 0; i < rows.length(); i++) {
            // Both sides go through String.valueOf, so an id such as 900000000123L matches whether
            // the row holds it as a number or text; a missing column gives opt null, which becomes
            // the text null.
            if (String.valueOf(value).equals(String.valueOf(rows.getJSONObject(i).opt(alias)))) {
                return rows.getJSONObject(i);
            }
        }
        return null;
    }

    private static List<String> headers(JSONObject view) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < view.getJSONArray("headers").length(); i++) {
            // Each header object contributes its columnName, in the order of the view's header
            // array.
            names.add(view.getJSONArray("headers").getJSONObject(i).getString("columnName"));
        }
        return names;
    }

    @Test
    void customColumnsDefaultValueIsTheTextItsTransformerPutsInValue() throws Exception {
        long id = unique();
        sql("INSERT INTO TableDetails (TABLE_ID, TABLE_NAME) VALUES (?, ?)", id, "VsiTable" + id);
        // Two dynamic columns of one table: VSI_A with a default of Pune, VSI_B with no default.
        sql("INSERT INTO ColumnDetails (COLUMN_ID, TABLE_ID, COLUMN_NAME, DISPLAY_NAME, DEFAULT_VALUE, IS_DYNAMIC) VALUES (?, ?, 'VSI_A', 'vsi-a', 'Pune', TRUE), (?, ?, 'VSI_B', 'vsi-b', NULL, TRUE)",
            id + 1, id, id + 2, id);
        JSONObject columns = view("/view/CustomColumnView?_PL=1000000", admin);
        assertEquals("Pune", rowWith(columns, "ColumnDetails.COLUMN_ID", id + 1).get("ColumnDetails.DEFAULT_VALUE"));
        // A NULL default is rendered as -- rather than as JSON null.
        assertEquals("--", rowWith(columns, "ColumnDetails.COLUMN_ID", id + 2).get("ColumnDetails.DEFAULT_VALUE"));
    }

    @Test
    void actionColumnsAreRenderedForTheUsersWhoMayActOnly() throws Exception {
        long id = unique();
        sql("INSERT INTO CRModule (MODULE_ID, MODULE_NAME) VALUES (?, ?)", id, "vsi-module-" + id);
        sql("INSERT INTO CRSubModule (SUB_MODULE_ID, MODULE_ID, SUB_MODULE_NAME) VALUES (?, ?, ?)", id + 1, id, "vsi-sub-" + id);
        // The report row is owned by the admin through USER_ID and sits under the seeded
        // sub-module.
        sql("INSERT INTO CRSaveViewDetails (CRSAVEVIEW_ID, CRVIEWNAME, DISPLAY_CRVIEWNAME, SUB_MODULE_ID, USER_ID) VALUES (?, ?, ?, ?, ?)",
            id + 2, "CustomReport_" + (id + 2), "vsi-report-" + id, id + 1, admin.userId());
        JSONObject reports = view("/view/CustomReportListView?_PL=1000000", admin);
        JSONObject report = rowWith(reports, "CRSaveViewDetails.CRSAVEVIEW_ID", id + 2);
        // For its owner the Action cell is an object whose editable flag is true.
        assertTrue(report.getJSONObject("Action").getBoolean("editable"), report.toString());
        // No description was inserted, so the cell is JSON null.
        assertTrue(report.isNull("CRSaveViewDetails.CRVIEW_DESCRIPTION"), report.toString());
        // The reader holds no write or admin role and gets no Action column in any of the three
        // list views, while the admin gets one.
        assertFalse(headers(view("/view/CustomReportListView", reader)).contains("Action"));
        assertTrue(headers(view("/view/QueryReportListView", admin)).contains("Action"));
        assertFalse(headers(view("/view/QueryReportListView", reader)).contains("Action"));
        assertTrue(headers(view("/view/InvSWGroups", admin)).contains("Action"));
        assertFalse(headers(view("/view/InvSWGroups", reader)).contains("Action"));
    }

    /** A configuration collection of the admin with one configuration (DISPLAY, 102). */
    private static void configuration(long collection, String name, boolean shown) throws Exception {
        // COLLECTION_STATE 0, the config-collection flag and MODIFIED_TIME 1 are fixed; only
        // SHOW_IN_VIEW varies between callers.
        sql("INSERT INTO Collection (COLLECTION_ID, COLLECTION_NAME, COLLECTION_STATE, IS_CONFIG_COLLECTION, SHOW_IN_VIEW, MODIFIED_TIME) VALUES (?, ?, 0, TRUE, ?, 1)",
            collection, name, shown);
        // These two mappings tie the collection to the default customer and to the admin.
        sql("INSERT INTO CollnToCustomerRel (COLLECTION_ID, CUSTOMER_ID) VALUES (?, ?)", collection, CustomerInfoUtil.getInstance().getDefaultCustomer());
        sql("INSERT INTO DCUsersCollectionMapping (COLLECTION_ID, DC_USER_ID) VALUES (?, ?)", collection, admin.userId());
        // Uses collection + 1 as the ConfigData id, so callers space collections 10 apart to keep
        // these ids distinct.
        sql("INSERT INTO ConfigData (CONFIG_DATA_ID, CONFIG_ID, CONFIG_TYPE) VALUES (?, 102, 1)", collection + 1);
        sql("INSERT INTO CfgDataToCollection (CONFIG_DATA_ID, COLLECTION_ID) VALUES (?, ?)", collection + 1, collection);
    }

    @Test
    void homeTabListsTheConfigurationsShownInViews() throws Exception {
        long id = unique();
        configuration(id, "vsi-shown-" + id, true);
        configuration(id + 10, "vsi-hidden-" + id, false);
        JSONObject home = view("/view/EmberHometabConfigurationsView?_PL=1000000", admin);
        assertEquals("vsi-shown-" + id, rowWith(home, "Collection.COLLECTION_ID", id).get("Collection.COLLECTION_NAME"));
        // SHOW_IN_VIEW false keeps the second collection out, so rowWith finds no row and returns
        // null.
        assertEquals(null, rowWith(home, "Collection.COLLECTION_ID", id + 10));
    }

    @Test
    void spiceworksPluginListsTheTicketsConfigurationsAndLeavesItsCellsToThePageOutsideExports() throws Exception {
        long id = unique();
        configuration(id, "vsi-ticket-" + id, true);
        configuration(id + 10, "vsi-other-" + id, true);
        // Two mappings under PRODUCT_ID 2: ticket id to collection id, and ticket id + 1 to
        // collection id + 10, so asking for ticket id must list only the first.
        sql("INSERT INTO IntegrationTicketCollnMapping (PRODUCT_ID, TICKET_ID, COLLECTION_ID) VALUES (2, ?, ?), (2, ?, ?)", id, id, id + 1, id + 10);
        JSONArray ticket = view("/view/IntegConfigView?isSpicePlugin=true&ticketID=" + id, admin).getJSONArray("rows");
        assertEquals(1, ticket.length(), ticket.toString());
        assertEquals(id, ticket.getJSONObject(0).getLong("Collection.COLLECTION_ID"));
        // Outside an export the name cell is left as an empty string.
        assertEquals("", ticket.getJSONObject(0).get("Collection.COLLECTION_NAME"));
        JSONArray export = view("/view/IntegConfigView?isSpicePlugin=true&isExport=true&ticketID=" + id, admin).getJSONArray("rows");
        // With isExport=true the same row carries the collection's real name.
        assertEquals("vsi-ticket-" + id, export.getJSONObject(0).get("Collection.COLLECTION_NAME"));
    }
}
