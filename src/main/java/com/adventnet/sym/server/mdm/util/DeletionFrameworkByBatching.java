package com.adventnet.sym.server.mdm.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Deletes data no longer wanted, a batch at a time so that no delete holds many rows at once.
 */
public class DeletionFrameworkByBatching {

    private static final Logger LOGGER = Logger.getLogger("MDMLogger");

    /** Rows deleted by one batch. */
    static final int BATCH_SIZE = 500;

    /** The batches run and the rows they deleted in all. */
    public static class BatchAndTotalDeletecount {
        private int batchCount = 0;
        private long totalDeleteCount = 0L;

        public int getBatchCount() {
            return batchCount;
        }

        public long getTotalDeleteCount() {
            return totalDeleteCount;
        }

        void addBatch(int deleted) {
            batchCount++;
            totalDeleteCount += deleted;
        }
    }

    /**
     * Deletes the ResourceToProfileHistory entries that no longer belong to a resource's profile: those whose
     * resource and collection are not a RecentProfileForResource entry (a device that is gone, or a collection
     * that a newer version of the profile replaced on the device). The counts are added to the holder.
     */
    public void deleteUnwandedDataOnResourceToProfileHistroy(BatchAndTotalDeletecount batchAndTotalDeletecount) {
        try {
            while (true) {
                SelectQuery query = new SelectQueryImpl(Table.getTable("ResourceToProfileHistory"));
                query.addJoin(new Join("ResourceToProfileHistory", "RecentProfileForResource", new String[]{"RESOURCE_ID", "COLLECTION_ID"},
                        new String[]{"RESOURCE_ID", "COLLECTION_ID"}, Join.LEFT_JOIN));
                query.addSelectColumn(Column.getColumn("ResourceToProfileHistory", "RESOURCE_ID"));
                query.addSelectColumn(Column.getColumn("ResourceToProfileHistory", "COLLECTION_ID"));
                query.setCriteria(new Criteria(Column.getColumn("RecentProfileForResource", "RESOURCE_ID"), null, QueryConstants.EQUAL));
                query.setRange(new Range(0, BATCH_SIZE));
                DataObject dataObject = DataAccess.get(query);
                Criteria batch = null;
                int rows = 0;
                Iterator iterator = dataObject.getRows("ResourceToProfileHistory");
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    Criteria entry = new Criteria(Column.getColumn("ResourceToProfileHistory", "RESOURCE_ID"), row.get("RESOURCE_ID"), QueryConstants.EQUAL)
                            .and(new Criteria(Column.getColumn("ResourceToProfileHistory", "COLLECTION_ID"), row.get("COLLECTION_ID"), QueryConstants.EQUAL));
                    batch = batch == null ? entry : batch.or(entry);
                    rows++;
                }
                if (batch == null) {
                    break;
                }
                int deleted = DataAccess.delete(batch);
                batchAndTotalDeletecount.addBatch(deleted);
                LOGGER.log(Level.INFO, "Resource to profile history batch {0}: {1} entries deleted", new Object[]{batchAndTotalDeletecount.getBatchCount(), deleted});
                if (rows < BATCH_SIZE) {
                    break;
                }
            }
            LOGGER.log(Level.INFO, "Unwanted resource to profile history deleted: {0} entries in {1} batches",
                    new Object[]{batchAndTotalDeletecount.getTotalDeleteCount(), batchAndTotalDeletecount.getBatchCount()});
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while deleting the unwanted resource to profile history", ex);
        }
    }
}
