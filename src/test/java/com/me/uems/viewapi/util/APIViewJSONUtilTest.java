/*
 * Checks that APIViewJSONUtil.getfilterJSON resolves each filter's display name and category to
 * the right report column of a view. Two CRColumns rows share a display name and differ only in
 * category, and both are linked to one test view. The columns are added once before the tests and
 * removed after them.
 */
package com.me.uems.viewapi.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.server.start.ServerStart;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class APIViewJSONUtilTest {

    private static final Long VIEW_ID = 990401L;

    @BeforeAll
    static void columns() throws Exception {
        ServerStart.applySchema(new File("home"));
        // Clears rows left by a run that ended before remove ran, so the add below does not meet
        // existing ids.
        remove();
        DataObject dataObject = DataAccess.constructDataObject();
        // The same display name under two categories, as a computer's and a patch's severity.
        addColumn(dataObject, 990411L, "dc.common.SEVERITY", "dc.common.COMPUTER");
        addColumn(dataObject, 990412L, "dc.common.SEVERITY", "desktopcentral.common.patch");
        // One add writes both column rows and both link rows collected in the DataObject.
        DataAccess.add(dataObject);
    }

    /** The view is no shipped one: later tests that read every view's report columns must not find it. */
    @AfterAll
    static void remove() throws Exception {
        // Link rows go before the columns they point at.
        DataAccess.delete(new Criteria(Column.getColumn("ViewToCRColumnsRel", "VIEW_ID"), VIEW_ID, QueryConstants.EQUAL));
        DataAccess.delete(new Criteria(Column.getColumn("CRColumns", "COLUMN_ID"), new Long[]{990411L, 990412L}, QueryConstants.IN));
    }

    /**
     * Queues one column and its link to VIEW_ID in the DataObject; nothing is written until
     * DataAccess.add.
     */
    private static void addColumn(DataObject dataObject, Long columnId, String displayName, String category) throws Exception {
        Row column = new Row("CRColumns");
        column.set("COLUMN_ID", columnId);
        column.set("DISPLAY_NAME", displayName);
        column.set("COLUMN_CATEGORY", category);
        dataObject.addRow(column);
        Row rel = new Row("ViewToCRColumnsRel");
        rel.set("VIEW_ID", VIEW_ID);
        rel.set("COLUMN_ID", columnId);
        dataObject.addRow(rel);
    }

    @Test
    void reportFiltersPickTheColumnOfTheirCategory() throws Exception {
        // PatchReportsViewAPIController turns query parameters into these filters.
        ArrayList<ViewAPIFilter> filters = new ArrayList<ViewAPIFilter>();
        filters.add(new ViewAPIFilter("dc.common.SEVERITY", "desktopcentral.common.patch", "3,4"));
        filters.add(new ViewAPIFilter("dc.common.SEVERITY", "dc.common.COMPUTER", "Critical", "like"));

        // The criteria keep the order of the filters, so index 0 is the patch filter and index 1
        // the computer filter.
        JSONArray criteria = new JSONObject(APIViewJSONUtil.getfilterJSON(VIEW_ID, filters)).getJSONArray("criteria");

        assertEquals(2, criteria.length());
        JSONObject patchSeverity = criteria.getJSONObject(0);
        // columnID comes back as the id in string form.
        assertEquals("990412", patchSeverity.getString("columnID"));
        // The three-argument filter gets the comparator equal, and its value 3,4 is split at the
        // comma into two strings.
        assertEquals("equal", patchSeverity.getString("comparator"));
        assertEquals("[\"3\",\"4\"]", patchSeverity.getJSONArray("searchValue").toString());
        JSONObject computerSeverity = criteria.getJSONObject(1);
        assertEquals("990411", computerSeverity.getString("columnID"));
        assertEquals("like", computerSeverity.getString("comparator"));
    }
}
