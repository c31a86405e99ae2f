/*
 * Starts the server once, then each test adds its own administrator and calls /dcapi/dcViewFilters
 * routes with that user's Basic credentials. The save test posts a filter and reads it back from
 * DCViewFilterDetails, DCViewFilterMapping and the criteria tables; the browse tests seed a
 * Resource row with a unique domain and expect the column-values route to return it. post carries
 * the versioned media types the column-values route is called with.
 */
package com.me.server.start;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.db.api.RelationalAPI;

/** The view filters a console user saves for a view (/dcapi/dcViewFilters) on the started server. */
class ViewFiltersTest {

    private static ServerStart server;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system pick the port; every URL below reads it from server.getPort().
        System.setProperty("http.port", "0");
        server = new ServerStart(new File("home"));
        server.start();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @Test
    void savedFilterKeepsItsNameViewAndCriteriaForTheUser() throws Exception {
        // For a non-negative nanoTime this is 0 to 999,999,999; no view row is created, the id is
        // only stored with the filter.
        long viewId = System.nanoTime() % 1000000000L;
        TestUsers.User user;
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            user = TestUsers.add(c, "vf-" + System.nanoTime(), "s3cret", "Administrator", "Common_Write", "All_Managed_Computer");
        }
        // One criterion on column 7 compared equal to the list [pc1]; page 1 and the view id land
        // in the mapping table checked below.
        JSONObject filter = new JSONObject().put("pageID", 1).put("viewID", viewId).put("filterName", "vf-mine")
                .put("criteria", new JSONArray().put(new JSONObject().put("columnID", 7).put("comparator", "equal").put("searchValue", new JSONArray().put("pc1"))));
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + "/dcapi/dcViewFilters"))
                .header("Authorization", user.basic("s3cret")).header("Content-Type", "application/dcViewFilterDetails.v1+json")
                .header("Accept", "application/dcViewFilter.v1+json").POST(HttpRequest.BodyPublishers.ofString(filter.toString())).build();
        HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode(), response.body());
        JSONObject saved = new JSONObject(response.body());
        assertEquals("vf-mine", saved.getString("filterName"));
        // The route answers the generated filter id, which keys the three lookups below.
        long filterId = saved.getLong("filterID");
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // The filter is stored under the posting user's login id, taken from the request's
            // credentials since the body names no user.
            assertEquals(user.loginId(), TestUsers.id(c, "SELECT LOGIN_ID FROM DCViewFilterDetails WHERE FILTER_ID = ? AND FILTER_NAME = 'vf-mine'", filterId));
            assertEquals(viewId, TestUsers.id(c, "SELECT VIEW_ID FROM DCViewFilterMapping WHERE FILTER_ID = ? AND PAGE_ID = 1", filterId));
            // The single-element searchValue list is stored as the plain text pc1, reached through
            // this filter's criteria row.
            assertEquals(7L, TestUsers.id(c, "SELECT COLUMN_ID FROM CriteriaColumnDetails d JOIN DCViewFilterCriteria f ON f.CRITERIA_COLUMN_ID = d.CRITERIA_COLUMN_ID "
                + "WHERE f.FILTER_ID = ? AND d.COMPARATOR = 'equal' AND d.SEARCH_VALUE = 'pc1'", filterId));
        }
    }

    /** An administrator browses a report column's values (a computer's domain) for a view whose definition names no roles; without the view the request is refused as incomplete. */
    @Test
    void administratorBrowsesTheColumnValuesOfAViewThatNamesNoRoles() throws Exception {
        TestUsers.User user;
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            user = TestUsers.add(c, "vfc-" + System.nanoTime(), "s3cret", "Administrator", "Common_Write", "All_Managed_Computer");
        }
        String domain = "VFDOM" + System.nanoTime();
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // INSERT ... SELECT with MIN(CUSTOMER_ID) yields one row tied to the lowest customer
            // id; the returned id is unused, only the domain matters.
            TestUsers.id(c, "INSERT INTO Resource (NAME, RESOURCE_TYPE, CUSTOMER_ID, DOMAIN_NETBIOS_NAME) SELECT ?, 1, MIN(CUSTOMER_ID), ? FROM CustomerInfo RETURNING RESOURCE_ID",
                    "vfpc-" + domain, domain);
        }
        // The body is the list of search values; the answer is a JSON array whose first value must
        // be the seeded domain.
        HttpResponse<String> values = post(user, "/dcapi/dcViewFilters/filterColumnValues/38002?viewID=53", "[\"" + domain + "\"]");
        assertEquals(200, values.statusCode(), values.body());
        assertEquals(domain, new JSONArray(values.body()).getString(0));
        // Without viewID the same request is answered 400.
        assertEquals(400, post(user, "/dcapi/dcViewFilters/filterColumnValues/38002", "[\"" + domain + "\"]").statusCode());
    }

    /** Each view whose report columns filter it (ViewToCRColumnsRel) answers an administrator its columns' values: the patch scan status (10001) a computer's domain. */
    @Test
    void administratorBrowsesTheColumnValuesOfEachViewTheReportColumnsFilter() throws Exception {
        TestUsers.User user;
        String domain = "VFRDOM" + System.nanoTime();
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            user = TestUsers.add(c, "vfr-" + System.nanoTime(), "s3cret", "Administrator", "Common_Write", "All_Managed_Computer");
            TestUsers.id(c, "INSERT INTO Resource (NAME, RESOURCE_TYPE, CUSTOMER_ID, DOMAIN_NETBIOS_NAME) SELECT ?, 1, MIN(CUSTOMER_ID), ? FROM CustomerInfo RETURNING RESOURCE_ID",
                    "vfrpc-" + domain, domain);
            // One row per view in ViewToCRColumnsRel, with its lowest column id as the column to
            // browse.
            try (java.sql.Statement st = c.createStatement(); java.sql.ResultSet views = st.executeQuery("SELECT VIEW_ID, MIN(COLUMN_ID) FROM ViewToCRColumnsRel GROUP BY VIEW_ID")) {
                while (views.next()) {
                    // An empty search list is sent; each view must answer 200, and the failure
                    // message names the view.
                    HttpResponse<String> values = post(user, "/dcapi/dcViewFilters/filterColumnValues/" + views.getLong(2) + "?viewID=" + views.getLong(1), "[]");
                    assertEquals(200, values.statusCode(), "view " + views.getLong(1) + ": " + values.body());
                }
            }
        }
        // After every view has answered, column 38002 in view 10001 is browsed for the seeded
        // domain.
        assertEquals(domain, new JSONArray(post(user, "/dcapi/dcViewFilters/filterColumnValues/38002?viewID=10001", "[\"" + domain + "\"]").body()).getString(0));
    }

    /**
     * Sends body with the customBrowseValuesList request type and columnBrowseValues answer type,
     * authenticated as the given user.
     */
    private static HttpResponse<String> post(TestUsers.User user, String path, String body) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + path))
                .header("Authorization", user.basic("s3cret")).header("Content-Type", "application/customBrowseValuesList.v1+json")
                .header("Accept", "application/columnBrowseValues.v1+json").POST(HttpRequest.BodyPublishers.ofString(body)).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }
}
