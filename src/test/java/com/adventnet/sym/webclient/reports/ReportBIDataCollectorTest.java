/*
 * Checks the query that ReportBIDataCollector.getDelDataForSelectQueryModuleTable builds over
 * ReportBIDeletedData for one analytics table. Five deletion records are stored under a table ID
 * made unique per run, with update times 100, 200, 300, 350 and 900; only the third carries a join
 * column. The query is then run for the window 150 to 400, once with the last two arguments null
 * and once with them set to 1 and 0. The records are removed afterwards by table ID.
 */
package com.adventnet.sym.webclient.reports;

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
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;

class ReportBIDataCollectorTest {

    /** The deletions a BI sync sends for a table: those of the window, without a join column, in record order, paged. */
    @Test
    void deletedDataOfTheWindowWithoutJoinColumnInRecordOrder() throws Exception {
        ServerStart.applySchema(new File("home"));
        // Table IDs start at 7000000000, beyond the int range, plus up to 999999 taken from the
        // clock.
        long tableID = 7_000_000_000L + System.nanoTime() % 1_000_000L;
        long[] times = {100L, 200L, 300L, 350L, 900L};
        DataObject dataObject = DataAccess.constructDataObject();
        for (int i = 0; i < times.length; i++) {
            Row row = new Row("ReportBIDeletedData");
            row.set("ANALYTICS_TABLE_ID", tableID);
            row.set("TABLE_NAME", "Resource");
            row.set("DELETED_PRIMARY_KEY_COLUMN", "RESOURCE_ID");
            // DELETED_PK_ID is the record index as text, so the expected lists name records by
            // their position in times.
            row.set("DELETED_PK_ID", String.valueOf(i));
            row.set("TABLE_JOIN_COLUMN", i == 2 ? "Resource.RESOURCE_ID" : null);
            row.set("DB_UPDATED_TIME", times[i]);
            dataObject.addRow(row);
        }
        DataAccess.add(dataObject);
        try {
            // The window 150 to 400 keeps records 1, 2 and 3 (times 200, 300 and 350). Record 2
            // has a join column and is dropped, leaving "1" then "3".
            assertEquals(List.of("1", "3"), deletedIDs(ReportBIDataCollector.getDelDataForSelectQueryModuleTable(String.valueOf(tableID), 150L, 400L, null, null)));
            // With 1 and 0 as the last two arguments, only the first of those, "1", comes back.
            assertEquals(List.of("1"), deletedIDs(ReportBIDataCollector.getDelDataForSelectQueryModuleTable(String.valueOf(tableID), 150L, 400L, 1, 0)));
        } finally {
            DataAccess.delete(new Criteria(Column.getColumn("ReportBIDeletedData", "ANALYTICS_TABLE_ID"), tableID, QueryConstants.EQUAL));
        }
    }

    /**
     * Runs the query and collects DELETED_PK_ID from each ReportBIDeletedData row, in the order
     * the data object yields them.
     */
    private static List<String> deletedIDs(com.adventnet.ds.query.SelectQuery query) throws Exception {
        List<String> ids = new ArrayList<>();
        Iterator rows = DataAccess.get(query).getRows("ReportBIDeletedData");
        while (rows.hasNext()) {
            ids.add((String) ((Row) rows.next()).get("DELETED_PK_ID"));
        }
        return ids;
    }
}
