package com.me.mdm.server.backup.moduleimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Backs up one customer's old history rows: the rows older than the retention period (90 days; the
 * tree holds no setting for it) are written, one JSON object a line, to
 * server.home/mdm/history-backup/CUSTOMER_ID/TABLE_TIME.json and then removed from the table.
 * A subclass finds the rows; with no old rows nothing is written or removed.
 */
public abstract class HistoryDataBackup {

    protected static final Logger LOGGER = Logger.getLogger("MDMDeviceComplianceLogger");

    public static final long RETENTION_MILLIS = 90L * 24 * 60 * 60 * 1000;

    public Long customerId;

    public void initBackup() throws Exception {
        long cutoffTime = System.currentTimeMillis() - RETENTION_MILLIS;
        backupOldRows(cutoffTime);
    }

    protected abstract void backupOldRows(long cutoffTime) throws Exception;

    /** Writes the rows to the table's backup file and deletes them by the key column. */
    protected void backupAndDelete(String tableName, String keyColumn, List<Row> rows) throws Exception {
        if (rows.isEmpty()) {
            LOGGER.log(Level.INFO, "No old {0} rows to back up for customer {1}", new Object[]{tableName, customerId});
            return;
        }
        File dir = new File(System.getProperty("server.home", "."), "mdm" + File.separator + "history-backup" + File.separator + customerId);
        dir.mkdirs();
        File file = new File(dir, tableName + "_" + System.currentTimeMillis() + ".json");
        List<Object> keys = new ArrayList<Object>();
        try (Writer writer = new FileWriter(file)) {
            for (Row row : rows) {
                writer.write(row.getAsJSON().toString());
                writer.write("\n");
                keys.add(row.get(keyColumn));
            }
        }
        DataAccess.delete(new Criteria(Column.getColumn(tableName, keyColumn), keys.toArray(), QueryConstants.IN));
        LOGGER.log(Level.INFO, "Backed up and removed {0} {1} rows of customer {2} to {3}", new Object[]{rows.size(), tableName, customerId, file});
    }
}
