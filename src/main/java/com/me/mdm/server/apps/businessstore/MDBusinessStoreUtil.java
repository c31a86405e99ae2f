package com.me.mdm.server.apps.businessstore;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.mdm.server.enrollment.api.model.BusinessStoreSyncStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The state of each kind of sync (SYNC_TYPE) of a business store (BusinessStoreSyncTypeStatus),
 * a customer's business stores of a service (ManagedBusinessStore), their parameters
 * (MdBusinessStoreParams) and their events (MdBusinessStoreEvents: BS_EVENT_ID, the store's
 * EVENT_UUID, STATUS, NEXT_SCHEDULE_TIME when it is checked).
 */
public class MDBusinessStoreUtil {

    private static final Logger LOGGER = Logger.getLogger("MDMBStoreLogger");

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

    /**
     * The customer's business stores of the service type (ManagedBusinessStore, each a resource
     * of the customer), oldest first; empty when there is none.
     */
    public static List<Long> getBusinessStoreIDs(Long customerID, Integer serviceType) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedBusinessStore"));
        query.addJoin(new Join("ManagedBusinessStore", "Resource", new String[]{"BUSINESSSTORE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("ManagedBusinessStore", "*"));
        query.setCriteria(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ManagedBusinessStore", "BUSINESSSTORE_SERVICE_TYPE"), serviceType, QueryConstants.EQUAL)));
        List<Long> businessStoreIDs = new ArrayList<>();
        Iterator<Row> rows = DataAccess.get(query).getRows("ManagedBusinessStore");
        while (rows.hasNext()) {
            businessStoreIDs.add((Long) rows.next().get("BUSINESSSTORE_ID"));
        }
        Collections.sort(businessStoreIDs);
        return businessStoreIDs;
    }

    /** The customer's first business store of the service type; null when there is none. */
    public static Long getBusinessStoreID(Long customerID, Integer serviceType) throws DataAccessException {
        List<Long> businessStoreIDs = getBusinessStoreIDs(customerID, serviceType);
        return businessStoreIDs.isEmpty() ? null : businessStoreIDs.get(0);
    }

    /** The value of the business store's parameter (MdBusinessStoreParams); null when unset. */
    public static String getBusinessStoreParamValue(String paramName, Long businessStoreID) {
        try {
            DataObject dataObject = DataAccess.get("MdBusinessStoreParams", paramCriteria(paramName, businessStoreID));
            return dataObject.isEmpty() ? null : (String) dataObject.getFirstValue("MdBusinessStoreParams", "PARAM_VALUE");
        } catch (DataAccessException ex) {
            LOGGER.log(Level.SEVERE, "Exception while reading business store param " + paramName, ex);
            return null;
        }
    }

    /** Sets the business store's parameter, adding it when it is not there. */
    public static void addOrUpdateBusinessStoreParam(String paramName, String paramValue, Long businessStoreID) throws DataAccessException {
        DataObject dataObject = DataAccess.get("MdBusinessStoreParams", paramCriteria(paramName, businessStoreID));
        if (dataObject.isEmpty()) {
            Row row = new Row("MdBusinessStoreParams");
            row.set("BUSINESSSTORE_ID", businessStoreID);
            row.set("PARAM_NAME", paramName);
            row.set("PARAM_VALUE", paramValue);
            dataObject.addRow(row);
            DataAccess.add(dataObject);
        } else {
            Row row = dataObject.getFirstRow("MdBusinessStoreParams");
            row.set("PARAM_VALUE", paramValue);
            dataObject.updateRow(row);
            DataAccess.update(dataObject);
        }
    }

    private static Criteria paramCriteria(String paramName, Long businessStoreID) {
        return new Criteria(Column.getColumn("MdBusinessStoreParams", "BUSINESSSTORE_ID"), businessStoreID, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("MdBusinessStoreParams", "PARAM_NAME"), paramName, QueryConstants.EQUAL));
    }

    /** The business store's events due at the schedule time: BS_EVENT_ID to the store's EVENT_UUID. */
    public static HashMap<Long, String> getEventsScheduledAtGivenTimeForBusinessStore(Long businessStoreID, Long scheduleTime) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("MdBusinessStoreEvents", "BUSINESSSTORE_ID"), businessStoreID, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("MdBusinessStoreEvents", "NEXT_SCHEDULE_TIME"), scheduleTime, QueryConstants.EQUAL));
        DataObject dataObject = DataAccess.get("MdBusinessStoreEvents", criteria);
        HashMap<Long, String> events = new HashMap<Long, String>();
        for (Iterator iterator = dataObject.getRows("MdBusinessStoreEvents"); iterator.hasNext(); ) {
            Row row = (Row) iterator.next();
            events.put((Long) row.get("BS_EVENT_ID"), (String) row.get("EVENT_UUID"));
        }
        return events;
    }

    /** The STATUS of each of the events that has one. */
    public static HashMap<Long, Integer> getEventStatusMap(List<Long> eventIDs) throws DataAccessException {
        HashMap<Long, Integer> statuses = new HashMap<Long, Integer>();
        if (eventIDs == null || eventIDs.isEmpty()) {
            return statuses;
        }
        DataObject dataObject = DataAccess.get("MdBusinessStoreEvents", new Criteria(Column.getColumn("MdBusinessStoreEvents", "BS_EVENT_ID"), eventIDs.toArray(), QueryConstants.IN));
        for (Iterator iterator = dataObject.getRows("MdBusinessStoreEvents"); iterator.hasNext(); ) {
            Row row = (Row) iterator.next();
            if (row.get("STATUS") != null) {
                statuses.put((Long) row.get("BS_EVENT_ID"), ((Number) row.get("STATUS")).intValue());
            }
        }
        return statuses;
    }
}
