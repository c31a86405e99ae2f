package com.me.mdm.server.apps.businessstore;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.mdm.server.enrollment.api.model.BusinessStoreSyncStatus;

/**
 * The state of each kind of sync (SYNC_TYPE) of a business store (BusinessStoreSyncTypeStatus).
 */
public class MDBusinessStoreUtil {

    private static final String TABLE = "BusinessStoreSyncTypeStatus";

    private static Criteria criteria(Long businessStoreID, Integer syncType) {
        return new Criteria(Column.getColumn(TABLE, "BUSINESS_STORE_ID"), businessStoreID, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn(TABLE, "SYNC_TYPE"), syncType, QueryConstants.EQUAL));
    }

    /** The stored state of the sync; one holding only the store and sync type when it never ran. */
    public BusinessStoreSyncStatus getBSSyncStatus(Long businessStoreID, Integer syncType) throws Exception {
        DataObject dataObject = DataAccess.get(TABLE, criteria(businessStoreID, syncType));
        if (dataObject.isEmpty()) {
            return new BusinessStoreSyncStatus(businessStoreID, syncType, null, null, null);
        }
        Row row = dataObject.getFirstRow(TABLE);
        return new BusinessStoreSyncStatus(businessStoreID, syncType, (String) row.get("REMARKS"), (Integer) row.get("ERROR_CODE"),
                (Integer) row.get("SYNC_STATUS"), (Long) row.get("LAST_SYNC_TIME"));
    }

    /** Whether the sync may run again: it never ran, or its last run is at least the interval (ms) ago. */
    public boolean ifSyncAllowed(Long businessStoreID, Integer syncType, Long interval) throws Exception {
        Long lastSyncTime = getBSSyncStatus(businessStoreID, syncType).getLastSyncTime();
        return lastSyncTime == null || System.currentTimeMillis() - lastSyncTime >= interval;
    }

    /**
     * Stores the state of the sync. A last sync time that is null or 0 keeps the stored one, so a
     * skipped sync does not move the time the next sync is measured from.
     */
    public void addOrUpdateBSSyncStatus(BusinessStoreSyncStatus status) throws Exception {
        DataObject dataObject = DataAccess.get(TABLE, criteria(status.getBusinessStoreID(), status.getSyncType()));
        boolean added = dataObject.isEmpty();
        Row row = added ? new Row(TABLE) : dataObject.getFirstRow(TABLE);
        row.set("BUSINESS_STORE_ID", status.getBusinessStoreID());
        row.set("SYNC_TYPE", status.getSyncType());
        row.set("SYNC_STATUS", status.getSyncStatus());
        row.set("ERROR_CODE", status.getErrorCode());
        row.set("REMARKS", status.getRemarks());
        if (status.getLastSyncTime() != null && status.getLastSyncTime() > 0) {
            row.set("LAST_SYNC_TIME", status.getLastSyncTime());
        }
        if (added) {
            dataObject.addRow(row);
            DataAccess.add(dataObject);
        } else {
            dataObject.updateRow(row);
            DataAccess.update(dataObject);
        }
    }
}
