/*
 * Saves two report views for a one-off customer, one with a query and one without, then calls the
 * query report handler with a stubbed servlet request and expects only the view with a query in
 * its list. The customer id differs per run and both tables are cleaned by it after all tests, so
 * views from other runs do not enter the count.
 */
package com.me.mdm.api.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.me.mdm.api.APIRequest;
import com.me.server.start.ServerStart;

import java.io.File;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Collections;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The query report list of a customer: the customer's saved views that hold a query, and no other. */
class QueryReportsAPIRequestHandlerTest {

    /**
     * 800000000000 plus the remainder of nanoTime by 100000000; because Java's % keeps the sign, a
     * negative nanoTime gives values down to 799900000001.
     */
    private static final long CUSTOMER = 800000000000L + System.nanoTime() % 100000000L;

    @BeforeAll
    static void setUp() throws Exception {
        System.setProperty("server.home", new File("home").getAbsolutePath());
        ServerStart.applySchema(new File("home"));
    }

    @AfterAll
    static void clean() throws Exception {
        // Views go before their customer links because the first delete finds them through
        // CRToCustomerRel; in the other order it would match nothing.
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement views = connection.prepareStatement("DELETE FROM CRSaveViewDetails WHERE CRSAVEVIEW_ID IN (SELECT CR_VIEW_ID FROM CRToCustomerRel WHERE CUSTOMER_ID = ?)");
             PreparedStatement rels = connection.prepareStatement("DELETE FROM CRToCustomerRel WHERE CUSTOMER_ID = ?")) {
            views.setLong(1, CUSTOMER);
            views.executeUpdate();
            rels.setLong(1, CUSTOMER);
            rels.executeUpdate();
        }
    }

    /**
     * Inserts a view, takes its generated id from the first column of the first key row, and links
     * it to CUSTOMER; a null query stores a view without one.
     */
    private static long addView(Connection connection, String name, String query) throws Exception {
        long viewId;
        try (PreparedStatement insert = connection.prepareStatement("INSERT INTO CRSaveViewDetails (CRVIEWNAME, QR_QUERY) VALUES (?, ?)", Statement.RETURN_GENERATED_KEYS)) {
            insert.setString(1, name);
            insert.setString(2, query);
            insert.executeUpdate();
            try (ResultSet keys = insert.getGeneratedKeys()) {
                keys.next();
                viewId = keys.getLong(1);
            }
        }
        try (PreparedStatement rel = connection.prepareStatement("INSERT INTO CRToCustomerRel (CR_VIEW_ID, CUSTOMER_ID) VALUES (?, ?)")) {
            rel.setLong(1, viewId);
            rel.setLong(2, CUSTOMER);
            rel.executeUpdate();
        }
        return viewId;
    }

    @Test
    void listsTheCustomersQueryReports() throws Exception {
        long queryView;
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            queryView = addView(connection, "devices by os", "SELECT * FROM ManagedDevice");
            addView(connection, "custom view", null);
        }
        // Only the method, path, X-Customer header and an empty parameter list are answered; every
        // other call, the body reader included, returns null.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{HttpServletRequest.class},
                (proxy, m, args) -> {
                    switch (m.getName()) {
                        case "getMethod":
                            return "GET";
                        case "getPathInfo":
                            return "/reports/queries";
                        case "getHeader":
                            return "X-Customer".equals(args[0]) ? String.valueOf(CUSTOMER) : null;
                        case "getParameterNames":
                            return Collections.emptyEnumeration();
                        default:
                            return null;
                    }
                });

        JSONObject response = (JSONObject) new QueryReportsAPIRequestHandler().doGet(new APIRequest(request));

        // The list sits under RESPONSE; a length of 1 with the query view's id shows the view
        // whose QR_QUERY is null is left out.
        JSONArray reports = response.getJSONObject("RESPONSE").getJSONArray("query_reports");
        assertEquals(1, reports.length());
        assertEquals(queryView, reports.getJSONObject(0).getLong("query_id"));
        assertEquals("devices by os", reports.getJSONObject(0).getString("query_name"));
    }
}
