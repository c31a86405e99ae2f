/*
 * Seeds two SecurityParams rows, one holding 42 and one holding NULL. It then runs a module
 * tracker whose one group has three queries: one for each row and one on a table the schema lacks.
 * The anonymous provider supplies the module through getModuleVsQuery. getTrackerProperties
 * returns a map keyed by column alias, which the test checks for the value, DEFAULT_VALUE and
 * DEFAULT_COUNT.
 */
package com.me.devicemanagement.framework.server.metrack;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.me.server.start.ServerStart;

import java.io.File;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A module's usage tracking runs its groups' queries and gathers, under each column's alias, the first row's
 * value; a query that fails leaves DEFAULT_COUNT, an empty value DEFAULT_VALUE.
 */
class MEModuleQueryTrackerProviderTest {

    @BeforeAll
    static void prepare() throws Exception {
        ServerStart.applySchema(new File("home"));
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
            // Deleting first lets the insert succeed even when an earlier run left the rows
            // behind.
            st.execute("DELETE FROM SecurityParams WHERE PARAM_NAME IN ('METrackTestSet', 'METrackTestEmpty')");
            // The NULL row is the case expected to come back as DEFAULT_VALUE.
            st.execute("INSERT INTO SecurityParams (PARAM_NAME, PARAM_VALUE) VALUES ('METrackTestSet', '42'), ('METrackTestEmpty', NULL)");
        }
    }

    /**
     * Builds SELECT PARAM_VALUE FROM tableName WHERE PARAM_NAME = paramName, with the column
     * aliased; the alias becomes the key in the result map. For a table the schema lacks, the
     * query still builds and only fails when it runs.
     */
    private static SelectQuery paramQuery(String tableName, String paramName, String alias) {
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
        Column column = Column.getColumn(tableName, "PARAM_VALUE");
        column.setColumnAlias(alias);
        query.addSelectColumn(column);
        query.setCriteria(new Criteria(Column.getColumn(tableName, "PARAM_NAME"), paramName, QueryConstants.EQUAL));
        return query;
    }

    @Test
    void gathersTheFirstRowOfEachQueryUnderItsAlias() {
        // The table list names only SecurityParams, while the third query reads NoSuchMETrackTable
        // so that it fails when run.
        METrackGroupToQueryGenerator group = METrackGroupToQueryGenerator.newBuilder()
                .setGroupName("security")
                .setTableList(Collections.singletonList("SecurityParams"))
                .setSelectQueryList(Arrays.asList(
                        paramQuery("SecurityParams", "METrackTestSet", "setValue"),
                        paramQuery("SecurityParams", "METrackTestEmpty", "emptyValue"),
                        paramQuery("NoSuchMETrackTable", "METrackTestSet", "failedValue")))
                .build();
        MEModuleQueryTrackerProvider<DMModuleTrackerResultSet> provider = new MEModuleQueryTrackerProvider<DMModuleTrackerResultSet>() {
            @Override
            public METrackModuleToGroupGenerator getModuleVsQuery() {
                return METrackModuleToGroupGenerator.newBuilder().setModuleName("METrackTest")
                        .setModuleQueryModel(Collections.singletonList(group)).build();
            }
        };

        // getData is cast to a raw Map, and its values are compared with the constants as stored.
        Map result = (Map) provider.getTrackerProperties().getData();

        assertEquals("42", result.get("setValue"));
        assertEquals(MEQueryTrackerConstants.DEFAULT_VALUE, result.get("emptyValue"));
        // The failing query's alias is still present, holding DEFAULT_COUNT rather than being left
        // out.
        assertEquals(MEQueryTrackerConstants.DEFAULT_COUNT, result.get("failedValue"));
    }
}
