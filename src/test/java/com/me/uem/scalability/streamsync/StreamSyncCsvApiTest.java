/*
 * Seeds three SecurityParams rows before the test and deletes them after it, then exports them
 * twice through StreamSyncCsvApi and checks the CSV pages. run builds a query limited to the test
 * names, sorted by name and starting at a given row. It pairs that query with a construct that
 * turns each DataSet row into a name and a value, and a configuration with headers and a page
 * limit. It then applies the run to an in-memory stream. The test checks that a page reports
 * whether another page follows and the last row it reached, and that values with commas or quotes
 * come out quoted.
 */
package com.me.uem.scalability.streamsync;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.me.server.start.ServerStart;
import com.me.uem.scalability.streamsync.model.StreamResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The BI data stream: a query's rows go out as CSV a page at a time, and a run says where the next starts. */
class StreamSyncCsvApiTest {

    /**
     * Sorted ascending, these names put a in row 1, b in row 2 and c in row 3, which the page
     * assertions rely on; execute binds them in this order, so its SQL must have exactly three
     * placeholders.
     */
    private static final String[] NAMES = {"streamsync.test.a", "streamsync.test.b", "streamsync.test.c"};

    @BeforeAll
    static void setUp() throws Exception {
        ServerStart.applySchema(new File("home"));
        // Clearing first removes rows left by a run that stopped before tearDown, so the query
        // finds only the three rows inserted below.
        execute("DELETE FROM SecurityParams WHERE PARAM_NAME IN (?, ?, ?)");
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement insert = connection.prepareStatement("INSERT INTO SecurityParams (PARAM_NAME, PARAM_VALUE) VALUES (?, ?)")) {
            // A plain value, one with a comma and one with double quotes, to exercise CSV quoting;
            // values[i] is stored under NAMES[i].
            String[] values = {"1", "two, with comma", "say \"3\""};
            for (int i = 0; i < NAMES.length; i++) {
                insert.setString(1, NAMES[i]);
                insert.setString(2, values[i]);
                insert.executeUpdate();
            }
        }
    }

    @AfterAll
    static void tearDown() throws Exception {
        execute("DELETE FROM SecurityParams WHERE PARAM_NAME IN (?, ?, ?)");
    }

    private static void execute(String sql) throws SQLException {
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < NAMES.length; i++) {
                statement.setString(i + 1, NAMES[i]);
            }
            statement.executeUpdate();
        }
    }

    private static StreamResult run(int start, int pageLimit) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("SecurityParams"));
        query.addSelectColumn(Column.getColumn("SecurityParams", "PARAM_NAME"));
        query.addSelectColumn(Column.getColumn("SecurityParams", "PARAM_VALUE"));
        query.setCriteria(new Criteria(Column.getColumn("SecurityParams", "PARAM_NAME"), NAMES, QueryConstants.IN));
        // Without a fixed order the rows could come back in any order, and the line-index checks
        // in the test would be unreliable.
        query.addSortColumn(new SortColumn("SecurityParams", "PARAM_NAME", true));
        query.setRange(new Range(start, 0));
        StreamSyncCsvApi api = new StreamSyncCsvApi() {
            @Override
            public List<Object> construct(DataSet dataSet) {
                try {
                    // The list order is the column order of each CSV line: name first, then value;
                    // construct cannot throw the checked SQLException, so it is wrapped.
                    return Arrays.asList(dataSet.getValue("PARAM_NAME"), dataSet.getValue("PARAM_VALUE"));
                } catch (SQLException ex) {
                    throw new IllegalStateException(ex);
                }
            }
        };
        Configuration configuration = new Configuration.ConfigBuilder().SelectQuery(query).FileName("params.csv").PageLimit(pageLimit)
                .csvDataFormat().withHeaders(true).And().build();
        // The CSV goes to an in-memory stream, and the test reads it back through
        // StreamResult.getOutput.
        return api.run(configuration).apply(new ByteArrayOutputStream());
    }

    @Test
    void pagesFollowOnAndValuesAreQuoted() {
        // Starting at row 1 with a page limit of 2 gives rows a and b; with the header that is 3
        // lines, c is still left so isNextSync is true, and lastRow is 2.
        StreamResult first = run(1, 2);
        assertEquals(true, first.isNextSync());
        assertEquals(2, first.lastRow());
        String[] lines = first.getOutput().split("\r\n");
        assertEquals(3, lines.length);
        // The value containing a comma is enclosed in double quotes; lines are split on CRLF, the
        // record separator the output uses.
        assertEquals("streamsync.test.b,\"two, with comma\"", lines[2]);

        // Starting at lastRow + 1 = 3 leaves only c, so no further sync is due and lastRow is 3;
        // index 1 is the first data line after the header.
        StreamResult second = run(3, 2);
        assertEquals(false, second.isNextSync());
        assertEquals(3, second.lastRow());
        // The embedded quotes are doubled and the whole value is quoted: say "3" becomes "say
        // ""3""".
        assertEquals("streamsync.test.c,\"say \"\"3\"\"\"", second.getOutput().split("\r\n")[1]);
    }
}
