/*
 * Seeds two CustomerParams rows for each of three customer ids. It then runs
 * BaseQueryBatchProcessor over a query limited to those ids, with CUSTOMER_ID as the batch column,
 * processing type 1 and a batch size of 2. The callback counts the rows of each DataObject it is
 * handed and records the batch count in the params map. The expected counts of 4 and 2 show that
 * batches are cut by distinct column values, two customers and then one, rather than by number of
 * rows.
 */
package com.me.mdm.server.apps.blacklist.batchprocessor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.me.server.start.ServerStart;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A query read in batches of values of one column, as the VPP user sync reads managed users. */
class BaseQueryBatchProcessorTest {

    /**
     * Used for seeding, for the query's IN criteria and for cleanup; clean's DELETE has exactly
     * three placeholders, so this array must keep three entries.
     */
    private static final Long[] CUSTOMERS = {986001L, 986002L, 986003L};

    @BeforeAll
    static void setUp() throws Exception {
        System.setProperty("server.home", new File("home").getAbsolutePath());
        ServerStart.applySchema(new File("home"));
        // Removes rows left by an earlier run first, so the per-batch row counts are exact.
        clean();
        // One prepared statement is reused for all six inserts, one per customer and name ("a",
        // "b"); only the bound values change.
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement insert = connection.prepareStatement("INSERT INTO CustomerParams (CUSTOMER_ID, PARAM_NAME, PARAM_VALUE) VALUES (?, ?, 'v')")) {
            for (Long customer : CUSTOMERS) {
                for (String name : new String[]{"a", "b"}) {
                    insert.setLong(1, customer);
                    insert.setString(2, name);
                    insert.executeUpdate();
                }
            }
        }
    }

    /**
     * Used both as the after-all hook and at the start of setUp.
     */
    @AfterAll
    static void clean() throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement delete = connection.prepareStatement("DELETE FROM CustomerParams WHERE CUSTOMER_ID IN (?, ?, ?)")) {
            for (int i = 0; i < CUSTOMERS.length; i++) {
                // JDBC parameters are 1-based, so array index i binds to placeholder i + 1.
                delete.setLong(i + 1, CUSTOMERS[i]);
            }
            delete.executeUpdate();
        }
    }

    @Test
    void eachBatchHoldsAllRowsOfItsValuesAndKeepsTheQueryCriteria() throws Exception {
        List<Integer> batchRows = new ArrayList<>();
        HashMap params = new HashMap();
        BaseQueryBatchProcessor processor = new BaseQueryBatchProcessor(new BatchProcessorInterface() {
            @Override
            public void processDOData(DataObject dataObject, HashMap batchParams) throws Exception {
                int rows = 0;
                // The loop advances with it.next() in its update clause, so the body only counts
                // the CustomerParams rows.
                for (Iterator it = dataObject.getRows("CustomerParams"); it.hasNext(); it.next()) {
                    rows++;
                }
                batchRows.add(rows);
                // The test expects this value to be visible in params after the run ends.
                batchParams.put("batches", batchRows.size());
            }

            @Override
            public int processDSData(DMDataSetWrapper dataSet, HashMap batchParams) {
                // Fails the test if the processor ever takes the DataSet path for this processing
                // type.
                throw new AssertionError("processing type 1 hands on DataObjects");
            }
        });
        SelectQuery query = new SelectQueryImpl(Table.getTable("CustomerParams"));
        query.addSelectColumn(Column.getColumn("CustomerParams", "*"));
        query.setCriteria(new Criteria(Column.getColumn("CustomerParams", "CUSTOMER_ID"), CUSTOMERS, QueryConstants.IN));
        // The second argument names the column whose distinct values are grouped into batches.
        processor.setSelectQuery(query, Column.getColumn("CustomerParams", "CUSTOMER_ID"));

        processor.performBatchProcessing(1, 2, params);

        // With 3 distinct values and batch size 2, the first batch takes 2 customers × 2 rows = 4,
        // and the second takes the last customer's 2 rows.
        assertEquals(List.of(4, 2), batchRows);
        assertEquals(2, params.get("batches"));
    }
}
