/*
 * Works against a real database with the schema applied. Before each test it deletes the rows tied
 * to fixed IDs and a name prefix, then inserts its own filters, columns or resources with JDBC and
 * calls DCViewFilterController as the login set in its security context. Filters are created by
 * writing a DCViewFilterDetails row and then a DCViewFilterMapping row.
 */
package com.me.dc.common.api.v1.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.me.dc.common.api.security.DCSecurityContext;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.server.start.ServerStart;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The filters users save on views: each login sees its own filters of a view, a filter's criteria
 * are replaced when it is changed and go with it when it is deleted, and the values offered for a
 * column are the distinct ones the column holds.
 */
class DCViewFilterControllerTest {

    /**
     * Fixed IDs that setUp uses to find and delete this test's rows before each run.
     */
    private static final long VIEW = 987001L;
    private static final long PAGE = 987002L;
    private static final long LOGIN = 987003L;
    private static final long OTHER_LOGIN = 987004L;
    private static final long COLUMN = 987005L;

    private DCViewFilterController controller;

    @BeforeAll
    static void schema() throws Exception {
        // Applied once for the class; the rows themselves are cleared before each test.
        ServerStart.applySchema(new File("home"));
    }

    @BeforeEach
    void setUp() throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
            // DCViewFilterMapping is deleted last because each earlier statement finds its filters
            // through that table's VIEW_ID.
            st.execute("DELETE FROM CriteriaColumnDetails WHERE CRITERIA_COLUMN_ID IN (SELECT CRITERIA_COLUMN_ID FROM DCViewFilterCriteria WHERE FILTER_ID IN (SELECT FILTER_ID FROM DCViewFilterMapping WHERE VIEW_ID = " + VIEW + "))");
            st.execute("DELETE FROM DCViewFilterCriteria WHERE FILTER_ID IN (SELECT FILTER_ID FROM DCViewFilterMapping WHERE VIEW_ID = " + VIEW + ")");
            st.execute("DELETE FROM DCViewFilterDetails WHERE FILTER_ID IN (SELECT FILTER_ID FROM DCViewFilterMapping WHERE VIEW_ID = " + VIEW + ")");
            st.execute("DELETE FROM DCViewFilterMapping WHERE VIEW_ID = " + VIEW);
            st.execute("DELETE FROM CRColumns WHERE COLUMN_ID = " + COLUMN);
            // Matched by the name prefix that the column-values test uses for its resources.
            st.execute("DELETE FROM Resource WHERE NAME LIKE 'dcviewfiltertest-%'");
        }
        controller = new DCViewFilterController();
        DCUser user = new DCUser();
        user.setLoginID(LOGIN);
        user.setName("filter-user");
        // The tests expect filters and name checks to be limited to LOGIN through this context.
        controller.securityContext = new DCSecurityContext(user, "http");
    }

    /**
     * Inserts the details row, takes the generated FILTER_ID from RETURNING, then maps that filter
     * to the fixed view and page and returns the ID.
     */
    private static long filter(String name, long loginID) throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            long filterID;
            try (PreparedStatement ps = conn.prepareStatement("INSERT INTO DCViewFilterDetails (FILTER_NAME, LOGIN_ID) VALUES (?, ?) RETURNING FILTER_ID")) {
                ps.setString(1, name);
                ps.setLong(2, loginID);
                try (ResultSet rs = ps.executeQuery()) {
                    rs.next();
                    filterID = rs.getLong(1);
                }
            }
            try (PreparedStatement ps = conn.prepareStatement("INSERT INTO DCViewFilterMapping (FILTER_ID, VIEW_ID, PAGE_ID) VALUES (?, ?, ?)")) {
                ps.setLong(1, filterID);
                ps.setLong(2, VIEW);
                ps.setLong(3, PAGE);
                ps.executeUpdate();
            }
            return filterID;
        }
    }

    @Test
    void aLoginSeesOnlyItsOwnFiltersOfTheView() throws Exception {
        long mine = filter("Windows servers", LOGIN);
        filter("Someone else's", OTHER_LOGIN);

        // Raw List and Map casts, since the result map holds the filter list under the key
        // filters.
        List filters = (List) controller.fetchSavedFilters(PAGE, VIEW).get("filters");

        assertEquals(1, filters.size());
        assertEquals(mine, ((Map) filters.get(0)).get("filterID"));
        // The name check ignores case and counts only the current login's filters, so another
        // login's filter name is reported as free.
        assertEquals(Boolean.TRUE, controller.isFilterNameExists("windows SERVERS", VIEW, PAGE).get("isFilterNameExists"));
        assertEquals(Boolean.FALSE, controller.isFilterNameExists("Someone else's", VIEW, PAGE).get("isFilterNameExists"));
    }

    @Test
    void changingAFilterReplacesItsCriteriaAndDeletingItRemovesThem() throws Exception {
        long filterID = filter("Old", LOGIN);
        // One between criterion with two search values on the fixed column.
        Map criterion = new HashMap();
        criterion.put("columnID", COLUMN);
        criterion.put("comparator", "between");
        criterion.put("searchValue", Arrays.asList("10", "20"));
        List criteria = new ArrayList();
        criteria.add(criterion);
        Map change = new HashMap();
        change.put("filterName", "New");
        change.put("criteria", criteria);

        // The same change is applied twice, so the second update must replace the criteria instead
        // of adding to them.
        controller.updateDCViewFilter(filterID, change);
        controller.updateDCViewFilter(filterID, change);

        List saved = controller.getCriteriaJSONForFilter(filterID).getDcViewFilterCriteriaList();
        assertEquals(1, saved.size(), "the second change replaces the first one's criteria");
        assertEquals(Arrays.asList("10", "20"), ((com.me.devicemanagement.framework.common.api.v1.model.DCViewFilterCriteria) saved.get(0)).getSearchValue());
        assertEquals("New", ((Map) ((List) controller.fetchSavedFilters(PAGE, VIEW).get("filters")).get(0)).get("filterName"));

        // Deleting must remove both the filter's listing under the view and its criteria.
        controller.deleteFilter(filterID);

        assertTrue(((List) controller.fetchSavedFilters(PAGE, VIEW).get("filters")).isEmpty());
        assertTrue(controller.getCriteriaJSONForFilter(filterID).getDcViewFilterCriteriaList().isEmpty());
    }

    @Test
    void aColumnOffersTheDistinctValuesItHoldsThatMatchTheTypedText() throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
            st.execute("INSERT INTO CRColumns (COLUMN_ID, TABLE_NAME, COLUMN_NAME, DATA_TYPE) VALUES (" + COLUMN + ", 'Resource', 'NAME', 'CHAR')");
            // alpha is inserted twice so that the distinct count can tell; beta and gamma appear
            // once each.
            st.execute("INSERT INTO Resource (NAME, RESOURCE_TYPE) VALUES ('dcviewfiltertest-alpha', 1), ('dcviewfiltertest-alpha', 1), ('dcviewfiltertest-beta', 1), ('dcviewfiltertest-gamma', 1)");
        }

        // The typed text is in upper case but must still match, so matching ignores case. The
        // numbers 0 and 0 give all three values, while 2 and 1 below give one.
        List values = controller.fetchColumnBrowseValues(COLUMN, VIEW, 0, 0, "DCVIEWFILTERTEST-");
        assertEquals(3, values.size(), "duplicates once: " + values);

        assertEquals(1, controller.fetchColumnBrowseValues(COLUMN, VIEW, 2, 1, "dcviewfiltertest-").size());
        // Of the values passed in, only those the column actually holds come back.
        assertEquals(Arrays.asList("dcviewfiltertest-beta"), controller.fetchCustomColumnBrowseValues(COLUMN, VIEW, Arrays.asList("dcviewfiltertest-beta", "dcviewfiltertest-none")));
    }
}
