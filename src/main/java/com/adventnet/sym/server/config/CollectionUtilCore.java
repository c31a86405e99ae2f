/*
 * Reads and writes a collection's state across its tables through the framework persistence:
 * platform and configuration, targets and their per-status counts, overall status and its
 * computable flag, suspension, trash state and retry rows. Status is stored in two steps:
 * computeAndUpdateCollectionStatusSummary counts the CollnToResources rows by STATUS, then
 * updateStatusSummary writes the counts. updateStatusSummary and
 * getTargetResourcesCountWithStatusFromSummaryTable both map count keys to CollectionStatusSummary
 * columns through SUMMARY_COLUMNS, so writer and reader agree. Row-based writes read the row
 * first, adding it when absent and updating it otherwise; trash state changes use UpdateQuery.
 * Methods declared throws Exception pass failures on; the others log them and return a default.
 */
package com.adventnet.sym.server.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The product's base of CollectionUtil: the framework's collection helpers with the look-ups and
 * updates of a collection (a configuration deployed to targets) that the product's jobs use:
 * Collection, CfgDataToCollection, CollnToResources, CollectionStatus, CollectionStatusSummary,
 * CollnActivePeriod and SuspendedCollection.
 */
public class CollectionUtilCore extends com.me.devicemanagement.framework.server.config.CollectionUtil {

    /**
     * Protected so that subclasses log under the same names; every method here logs to logger.
     */
    protected static Logger logger = Logger.getLogger("ConfigLogger");
    protected static Logger cfglogger = Logger.getLogger("ConfigActionLogger");

    /** Keys of the target status counts of a collection (statusCntHash of updateCollectionStatus). */
    public static final String TOTAL_TARGETS_COUNT = "TOTAL_TARGETS_COUNT";
    /**
     * SUMMARY_COLUMNS pairs each of these keys with its CollectionStatusSummary column.
     * computeAndUpdateCollectionStatusSummary fills all of them except
     * INPROGRESS_FAILED_TARGETS_COUNT.
     */
    public static final String YET_TO_APPLY_TARGETS_COUNT = "YET_TO_APPLY_TARGETS_COUNT";
    public static final String SUCCEEDED_TARGETS_COUNT = "SUCCEEDED_TARGETS_COUNT";
    public static final String FAILED_TARGETS_COUNT = "FAILED_TARGETS_COUNT";
    public static final String INPROGRESS_TARGETS_COUNT = "INPROGRESS_TARGETS_COUNT";
    public static final String INPROGRESS_FAILED_TARGETS_COUNT = "INPROGRESS_FAILED_TARGETS_COUNT";
    public static final String RETRY_INPROGRESS_TARGETS_COUNT = "RETRY_INPROGRESS_TARGETS_COUNT";
    public static final String NOT_APPLICABLE_TARGETS_COUNT = "NOT_APPLICABLE_TARGETS_COUNT";

    /** Collection.PLATFORM_ID of the collection; null when there is none. */
    public static Integer getCollectionPlatForm(Long collectionID) {
        try {
            // getCollection comes from the framework CollectionUtil superclass.
            DataObject dataObject = getCollection(collectionID);
            if (!dataObject.isEmpty()) {
                return (Integer) dataObject.getFirstValue("Collection", "PLATFORM_ID");
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while reading the platform of collection " + collectionID, ex);
        }
        // Null both when no Collection row exists and when the read fails.
        return null;
    }

    /** ConfigData.CONFIG_ID of the collection's first configuration; -1 when it has none. */
    public static int getConfigIdForCollectionId(Long collectionId) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("CfgDataToCollection"));
            query.addJoin(new Join("CfgDataToCollection", "ConfigData", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
            // A null table with "*" selects the columns of every joined table, so the ConfigData
            // columns come back along with the mapping rows.
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.setCriteria(new Criteria(Column.getColumn("CfgDataToCollection", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL));
            DataObject dataObject = SyMUtil.getPersistence().get(query);
            // The null check guards the Number cast. When the collection has several
            // configurations, the first row returned decides the result.
            if (!dataObject.isEmpty() && dataObject.getFirstValue("ConfigData", "CONFIG_ID") != null) {
                return ((Number) dataObject.getFirstValue("ConfigData", "CONFIG_ID")).intValue();
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while reading the configuration of collection " + collectionId, ex);
        }
        // -1 stands for "no configuration" and for a failed read alike.
        return -1;
    }

    /** The targets (CollnToResources.RESOURCE_ID) of the collection. */
    public static List getTargetResourceIds(Long collectionID) {
        // A raw list of the RESOURCE_ID values as stored; it stays empty on error.
        List resources = new ArrayList();
        try {
            DataObject dataObject = SyMUtil.getPersistence().get("CollnToResources",
                    new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"), collectionID, QueryConstants.EQUAL));
            Iterator rows = dataObject.getRows("CollnToResources");
            while (rows.hasNext()) {
                resources.add(((Row) rows.next()).get("RESOURCE_ID"));
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while reading the targets of collection " + collectionID, ex);
        }
        return resources;
    }

    /** The collection's active period (CollnActivePeriod: START_TIME, END_TIME). */
    public static DataObject getCollnActivePeriod(Long collectionID) throws Exception {
        // Unlike most methods here, this one lets exceptions through; an empty DataObject means
        // the collection has no active period.
        return SyMUtil.getPersistence().get("CollnActivePeriod", new Criteria(Column.getColumn("CollnActivePeriod", "COLLECTION_ID"), collectionID, QueryConstants.EQUAL));
    }

    /**
     * Stamps MODIFIED_TIME with the current time; a collection without a Collection row is left as
     * it is.
     */
    public static void updateCollectionModifiedTime(Long collectionId) {
        try {
            DataObject dataObject = getCollection(collectionId);
            Row row = dataObject.getRow("Collection");
            if (row != null) {
                row.set("MODIFIED_TIME", System.currentTimeMillis());
                dataObject.updateRow(row);
                SyMUtil.getPersistence().update(dataObject);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while updating the modified time of collection " + collectionId, ex);
        }
    }

    /** The label (ConfigStatusDefn.LABEL) of the collection's status; null when it has none. */
    public static String getConfigurationStatusDefn(Long collectionID) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("CollectionStatus"));
            // Joins CollectionStatus.STATUS to ConfigStatusDefn.STATUS_ID; because it is an inner
            // join, a status without a definition row gives null.
            query.addJoin(new Join("CollectionStatus", "ConfigStatusDefn", new String[]{"STATUS"}, new String[]{"STATUS_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.setCriteria(new Criteria(Column.getColumn("CollectionStatus", "COLLECTION_ID"), collectionID, QueryConstants.EQUAL));
            DataObject dataObject = SyMUtil.getPersistence().get(query);
            if (!dataObject.isEmpty()) {
                return (String) dataObject.getFirstValue("ConfigStatusDefn", "LABEL");
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while reading the status of collection " + collectionID, ex);
        }
        return null;
    }

    /** Sets the collection's status (CollectionStatus.STATUS). */
    public static void updateCollectionStatus(Long collectionId, int status) {
        // There is no modified time, no count table and dontUpdateIfSuspended is false. So the
        // status is written even for a suspended collection, and the summary is not touched.
        updateCollectionStatus(collectionId, status, null, Boolean.FALSE, null);
    }

    public static void updateCollectionStatus(Long collectionId, int status, Boolean isStatusComputable) {
        // The status row is written first, so the later UpdateQuery finds the row this call may
        // just have added; a null isStatusComputable leaves the flag as stored.
        updateCollectionStatus(collectionId, status, null, Boolean.FALSE, null);
        if (isStatusComputable != null) {
            try {
                // The UpdateQuery sets the column on every CollectionStatus row matching the
                // criteria, without reading those rows.
                com.adventnet.ds.query.UpdateQuery query = new com.adventnet.ds.query.UpdateQueryImpl("CollectionStatus");
                query.setCriteria(new Criteria(Column.getColumn("CollectionStatus", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL));
                query.setUpdateColumn("IS_STATUS_COMPUTABLE", isStatusComputable);
                SyMUtil.getPersistence().update(query);
            } catch (Exception ex) {
                logger.log(Level.WARNING, "Exception while storing whether the status of collection " + collectionId + " is computable", ex);
            }
        }
    }

    /**
     * Counts the collection's targets by status (CollnToResources.STATUS: 12 yet to apply, 3 in
     * progress, 6 succeeded, 7 failed, 8 not applicable, 16 retry in progress) and stores the
     * counts in CollectionStatusSummary.
     */
    public static void computeAndUpdateCollectionStatusSummary(Long collectionId) {
        try {
            DataObject targetsDO = SyMUtil.getPersistence().get("CollnToResources",
                    new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL));
            // Filled with the *_TARGETS_COUNT keys and Integer values, in the form
            // updateStatusSummary expects.
            Hashtable counts = new Hashtable();
            int total = 0;
            // Each pair is {status, index into keys}: 12 goes to keys[0] YET_TO_APPLY, 3 to
            // keys[1] INPROGRESS, 6 to SUCCEEDED, 7 to FAILED, 8 to NOT_APPLICABLE and 16 to
            // RETRY_INPROGRESS. The indexes and the order of keys must change together.
            int[][] statusKeys = {{12, 0}, {3, 1}, {6, 2}, {7, 3}, {8, 4}, {16, 5}};
            String[] keys = {YET_TO_APPLY_TARGETS_COUNT, INPROGRESS_TARGETS_COUNT, SUCCEEDED_TARGETS_COUNT, FAILED_TARGETS_COUNT,
                NOT_APPLICABLE_TARGETS_COUNT, RETRY_INPROGRESS_TARGETS_COUNT};
            // Starts at zero, so every key in keys gets a count, 0 when no target has that status.
            int[] perKey = new int[keys.length];
            Iterator rows = targetsDO.getRows("CollnToResources");
            while (rows.hasNext()) {
                Object status = ((Row) rows.next()).get("STATUS");
                // total counts every row, including statuses outside the six listed, so it can
                // exceed the sum of the other counts. Statuses 6, 6, 7 and 99 give total 4,
                // SUCCEEDED 2, FAILED 1 and every other key 0.
                total++;
                for (int[] statusKey : statusKeys) {
                    // A null or non-numeric STATUS fails the instanceof test and is counted only
                    // in total.
                    if (status instanceof Number && ((Number) status).intValue() == statusKey[0]) {
                        perKey[statusKey[1]]++;
                    }
                }
            }
            // INPROGRESS_FAILED_TARGETS_COUNT is never put, so updateStatusSummary leaves that
            // column as stored on an existing row and unset on a new one.
            counts.put(TOTAL_TARGETS_COUNT, total);
            for (int i = 0; i < keys.length; i++) {
                counts.put(keys[i], perKey[i]);
            }
            // An exception thrown by the summary write is caught and logged below.
            updateStatusSummary(collectionId, counts);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while computing the status summary of collection " + collectionId, ex);
        }
    }

    /** The alert settings (AlertSettings rows: ALERT_PARAM_ID, EMAIL_ADDR) of the alert with the name, e.g. config-alert. */
    public static DataObject getConfigAlertSettingsDO(String alertName) throws Exception {
        // Exceptions reach the caller; an alert name without settings gives an empty DataObject.
        return SyMUtil.getPersistence().get("AlertSettings", new Criteria(Column.getColumn("AlertSettings", "ALERT_NAME"), alertName, QueryConstants.EQUAL, false));
    }

    /** Whether the collection's status is computed from its targets (CollectionStatus.IS_STATUS_COMPUTABLE); true when not stored. */
    public static boolean isCollectionStatusComputable(Long collectionId) {
        try {
            DataObject dataObject = SyMUtil.getPersistence().get("CollectionStatus", new Criteria(Column.getColumn("CollectionStatus", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL));
            // A missing row and a null flag both count as computable; only a stored value other
            // than Boolean TRUE gives false.
            Object computable = dataObject.isEmpty() ? null : dataObject.getFirstValue("CollectionStatus", "IS_STATUS_COMPUTABLE");
            return computable == null || Boolean.TRUE.equals(computable);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while reading whether the status of collection " + collectionId + " is computable", ex);
        }
        // A failed read also counts as computable.
        return true;
    }

    /** The target type of a collection type: user targets (2) for user collections, computer targets (1) otherwise. */
    public static int getTargetTypeForCollectionType(Integer collectionType) {
        // The null check comes before unboxing. Example: 2 gives 2, while null, 1 or any other
        // value gives 1.
        return collectionType != null && collectionType == 2 ? 2 : 1;
    }

    /** The status of each configuration of the collection (ConfigDataStatus.CONFIG_STATUS by CONFIG_DATA_ID). */
    public static Hashtable getConfigDataIdWithStatus(Long collectionId) throws Exception {
        // The inner join leaves out configurations without a ConfigDataStatus row; exceptions
        // reach the caller.
        Hashtable configDataIdVsStatus = new Hashtable();
        SelectQuery query = new SelectQueryImpl(Table.getTable("CfgDataToCollection"));
        query.addJoin(new Join("CfgDataToCollection", "ConfigDataStatus", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn(null, "*"));
        query.setCriteria(new Criteria(Column.getColumn("CfgDataToCollection", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL));
        DataObject dataObject = SyMUtil.getPersistence().get(query);
        Iterator rows = dataObject.getRows("ConfigDataStatus");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            // Rows with a null CONFIG_STATUS are skipped because Hashtable rejects null values; a
            // later row with the same CONFIG_DATA_ID would replace an earlier one.
            if (row.get("CONFIG_STATUS") != null) {
                configDataIdVsStatus.put(row.get("CONFIG_DATA_ID"), row.get("CONFIG_STATUS"));
            }
        }
        return configDataIdVsStatus;
    }

    /** The collections of the system tools configuration (CONFIG_ID 251). */
    public static List getToolsCollectionIDs() {
        List collectionIds = new ArrayList();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("CfgDataToCollection"));
            query.addJoin(new Join("CfgDataToCollection", "ConfigData", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn(null, "*"));
            // The filter is on ConfigData.CONFIG_ID, which is why the join is needed; a collection
            // with several such configurations comes back once per configuration.
            query.setCriteria(new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"), 251, QueryConstants.EQUAL));
            Iterator rows = SyMUtil.getPersistence().get(query).getRows("CfgDataToCollection");
            while (rows.hasNext()) {
                Object collectionId = ((Row) rows.next()).get("COLLECTION_ID");
                // The linear contains drops those repeats and keeps first-seen order.
                if (!collectionIds.contains(collectionId)) {
                    collectionIds.add(collectionId);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while reading the system tools collections", ex);
        }
        return collectionIds;
    }

    /** Whether the customer's trash holds more collections than the TRASH_WARNING_LIMIT setting allows. */
    public static boolean isTrashLimitExceeded(Long customerId) {
        try {
            // With no setting the result is false; a non-numeric value throws
            // NumberFormatException, which the catch turns into false.
            String trashLimit = SyMUtil.getSyMParameterFromDB("TRASH_WARNING_LIMIT");
            if (trashLimit != null) {
                // A strict comparison: with a limit of 10, ten trashed collections are not over
                // the limit and eleven are.
                return getNoOfTrashCollectionCount(customerId) > Integer.parseInt(trashLimit.trim());
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while checking the trash limit of customer " + customerId, ex);
        }
        return false;
    }

    /** Marks the trashed collections that match the criteria (over Collection, its customer, trash row and configurations) as permanently deleted (COLLECTION_STATE 2). */
    public static void markAsPermanentlyDeleted(Criteria criteria) throws Exception {
        // The joins are LEFT joins, so the caller's criteria can name columns of
        // CollnToCustomerRel, CollectionDeleted, CfgDataToCollection or ConfigData without
        // dropping collections that have no row there.
        SelectQuery query = new SelectQueryImpl(Table.getTable("Collection"));
        query.addJoin(new Join("Collection", "CollnToCustomerRel", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("Collection", "CollectionDeleted", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("Collection", "CfgDataToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("CfgDataToCollection", "ConfigData", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn("Collection", "COLLECTION_ID"));
        // The caller's criteria is combined with COLLECTION_STATE 3, so collections in any other
        // state are never changed.
        query.setCriteria(criteria.and(new Criteria(Column.getColumn("Collection", "COLLECTION_STATE"), 3, QueryConstants.EQUAL)));
        Iterator rows = SyMUtil.getPersistence().get(query).getRows("Collection");
        List collectionIds = new ArrayList();
        while (rows.hasNext()) {
            // A collection with several configurations can appear more than once; the IN update
            // below treats repeats as one.
            collectionIds.add(((Row) rows.next()).get("COLLECTION_ID"));
        }
        // Nothing is written when no collection matched.
        if (!collectionIds.isEmpty()) {
            com.adventnet.ds.query.UpdateQuery update = new com.adventnet.ds.query.UpdateQueryImpl("Collection");
            // A single UpdateQuery covers every matched id, and DB_UPDATED_TIME is stamped on each
            // one.
            update.setCriteria(new Criteria(Column.getColumn("Collection", "COLLECTION_ID"), collectionIds.toArray(), QueryConstants.IN));
            update.setUpdateColumn("COLLECTION_STATE", 2);
            update.setUpdateColumn("DB_UPDATED_TIME", System.currentTimeMillis());
            SyMUtil.getPersistence().update(update);
        }
    }

    /** Takes the collection off the trash: it is alive again (COLLECTION_STATE 0). */
    public static void removeFromMarkedAsTrashColln(Long collectionId) throws Exception {
        // The current state is not checked: whatever row has the id is set to 0, and exceptions
        // reach the caller.
        com.adventnet.ds.query.UpdateQuery update = new com.adventnet.ds.query.UpdateQueryImpl("Collection");
        update.setCriteria(new Criteria(Column.getColumn("Collection", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL));
        update.setUpdateColumn("COLLECTION_STATE", 0);
        update.setUpdateColumn("DB_UPDATED_TIME", System.currentTimeMillis());
        SyMUtil.getPersistence().update(update);
    }

    /** The collection's system tools options (SystemToolCfgOptions: REBOOT_FLAG). */
    public static DataObject getRebootDataObject(Long collectionId) throws Exception {
        // An empty DataObject means the collection has no options row; exceptions reach the
        // caller.
        return SyMUtil.getPersistence().get("SystemToolCfgOptions", new Criteria(Column.getColumn("SystemToolCfgOptions", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL));
    }

    /** The collection's scheduled execution settings (CollSchExecution). */
    public static DataObject getScheduleExecutionData(Long collectionId) throws Exception {
        // An empty DataObject means the collection has no schedule; exceptions reach the caller.
        return SyMUtil.getPersistence().get("CollSchExecution", new Criteria(Column.getColumn("CollSchExecution", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL));
    }

    /**
     * Sets the collection's status, unless dontUpdateIfSuspended and the collection is suspended;
     * with statusCntHash, also stores its target counts (keys *_TARGETS_COUNT) in
     * CollectionStatusSummary.
     */
    public static void updateCollectionStatus(Long collectionId, int status, Long modifiedTime, Boolean dontUpdateIfSuspended, Hashtable statusCntHash) {
        // The steps run in this order: suspension check, status row write, then summary write. An
        // exception at any step skips the steps after it.
        try {
            Persistence persistence = SyMUtil.getPersistence();
            // SuspendedCollection is read only when dontUpdateIfSuspended is TRUE. A suspended
            // collection then returns before any write, including the counts in statusCntHash.
            if (Boolean.TRUE.equals(dontUpdateIfSuspended) && !persistence.get("SuspendedCollection",
                    new Criteria(Column.getColumn("SuspendedCollection", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL)).isEmpty()) {
                return;
            }
            DataObject dataObject = persistence.get("CollectionStatus", new Criteria(Column.getColumn("CollectionStatus", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL));
            Row row = dataObject.getRow("CollectionStatus");
            // The caller may stamp DB_UPDATED_TIME itself; null means the current time.
            long now = modifiedTime != null ? modifiedTime : System.currentTimeMillis();
            // The first status write for a collection creates its CollectionStatus row.
            if (row == null) {
                row = new Row("CollectionStatus");
                row.set("COLLECTION_ID", collectionId);
                row.set("STATUS", status);
                row.set("DB_UPDATED_TIME", now);
                dataObject.addRow(row);
                persistence.add(dataObject);
            } else {
                row.set("STATUS", status);
                row.set("DB_UPDATED_TIME", now);
                dataObject.updateRow(row);
                persistence.update(dataObject);
            }
            // The counts are written only after the status row is stored.
            if (statusCntHash != null) {
                updateStatusSummary(collectionId, statusCntHash);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while updating the status of collection " + collectionId, ex);
        }
    }

    /** The keys of the target status counts and the CollectionStatusSummary columns that store them. */
    private static final String[][] SUMMARY_COLUMNS = {{TOTAL_TARGETS_COUNT, "TOTAL_TARGET_COUNT"}, {YET_TO_APPLY_TARGETS_COUNT, "YET_TO_APPLY_COUNT"},
            {SUCCEEDED_TARGETS_COUNT, "SUCCESS_COUNT"}, {FAILED_TARGETS_COUNT, "FAILED_COUNT"}, {INPROGRESS_TARGETS_COUNT, "INPROGRESS_COUNT"},
            {INPROGRESS_FAILED_TARGETS_COUNT, "INPROGRESS_FAILED_COUNT"}, {RETRY_INPROGRESS_TARGETS_COUNT, "RETRY_INPROGRESS_COUNT"},
            {NOT_APPLICABLE_TARGETS_COUNT, "NOT_APPLICABLE_COUNT"}};

    /**
     * The collection's target status counts as stored in CollectionStatusSummary, under the keys
     * *_TARGETS_COUNT (Integer); a count the summary does not hold is left out.
     */
    public static Hashtable getTargetResourcesCountWithStatusFromSummaryTable(Long collectionId) {
        // Reads the same columns that updateStatusSummary writes, through SUMMARY_COLUMNS.
        Hashtable counts = new Hashtable();
        try {
            DataObject dataObject = SyMUtil.getPersistence().get("CollectionStatusSummary", new Criteria(Column.getColumn("CollectionStatusSummary", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL));
            Row row = dataObject.getRow("CollectionStatusSummary");
            for (String[] column : SUMMARY_COLUMNS) {
                // A key is left out when there is no summary row or its column is null, so an
                // absent key is not the same as 0.
                if (row != null && row.get(column[1]) != null) {
                    counts.put(column[0], ((Number) row.get(column[1])).intValue());
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while reading the status summary of collection " + collectionId, ex);
        }
        return counts;
    }

    /** Whether the collection is a tools collection (has a ToolsCollection row). */
    public static boolean isToolsCollection(Long collectionID) {
        try {
            // Any ToolsCollection row for the id makes it a tools collection; a failed read gives
            // false.
            return !SyMUtil.getPersistence().get("ToolsCollection", new Criteria(Column.getColumn("ToolsCollection", "COLLECTION_ID"), collectionID, QueryConstants.EQUAL)).isEmpty();
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while checking whether collection " + collectionID + " is a tools collection", ex);
        }
        return false;
    }

    /**
     * Sets a column only for a key present with a non-null value, so a partial table leaves the
     * other columns of an existing row unchanged. Exceptions go to the callers, which catch them.
     */
    private static void updateStatusSummary(Long collectionId, Hashtable counts) throws Exception {
        Persistence persistence = SyMUtil.getPersistence();
        DataObject dataObject = persistence.get("CollectionStatusSummary", new Criteria(Column.getColumn("CollectionStatusSummary", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL));
        Row row = dataObject.getRow("CollectionStatusSummary");
        // Remembered here because row is replaced by a new Row when none exists; it decides
        // between add and update below.
        boolean isNew = row == null;
        if (isNew) {
            row = new Row("CollectionStatusSummary");
            row.set("COLLECTION_ID", collectionId);
        }
        for (String[] column : SUMMARY_COLUMNS) {
            if (counts.get(column[0]) != null) {
                // Any Number is accepted and narrowed to int.
                row.set(column[1], ((Number) counts.get(column[0])).intValue());
            }
        }
        if (isNew) {
            dataObject.addRow(row);
            persistence.add(dataObject);
        } else {
            dataObject.updateRow(row);
            persistence.update(dataObject);
        }
    }

    /** Records the collection as suspended with the status it had (SuspendedCollection), replacing an earlier record. */
    public static void addToSuspendedCollnList(Long collectionId, Integer oldStatus) {
        // Keeps at most one row per collection; suspending again only overwrites OLD_STATUS.
        try {
            Persistence persistence = SyMUtil.getPersistence();
            DataObject dataObject = persistence.get("SuspendedCollection", new Criteria(Column.getColumn("SuspendedCollection", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL));
            Row row = dataObject.getRow("SuspendedCollection");
            if (row == null) {
                row = new Row("SuspendedCollection");
                row.set("COLLECTION_ID", collectionId);
                row.set("OLD_STATUS", oldStatus);
                dataObject.addRow(row);
                persistence.add(dataObject);
            } else {
                row.set("OLD_STATUS", oldStatus);
                dataObject.updateRow(row);
                persistence.update(dataObject);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while suspending collection " + collectionId, ex);
        }
    }

    /** Drops the suspension record and returns the status the collection had; 2 when it had none. */
    public static int deleteFromSuspendedCollnList(Long collectionId) {
        // Returned when there is no suspension record, when OLD_STATUS is null, and when the read
        // fails.
        int status = 2;
        try {
            Persistence persistence = SyMUtil.getPersistence();
            Criteria criteria = new Criteria(Column.getColumn("SuspendedCollection", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL);
            DataObject dataObject = persistence.get("SuspendedCollection", criteria);
            Row row = dataObject.getRow("SuspendedCollection");
            if (row != null) {
                if (row.get("OLD_STATUS") != null) {
                    status = ((Number) row.get("OLD_STATUS")).intValue();
                }
                // Deletes with the same criteria, and only when a row was found.
                persistence.delete(criteria);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while resuming collection " + collectionId, ex);
        }
        return status;
    }

    /** The collection's retry settings row (CollectionRetry) with the given properties set; not stored. */
    public static Row constructCollectionRetryRow(Row row, Properties collectionRetryProps) {
        // A given row is changed in place and returned, and nothing is stored. Each property key
        // becomes a column name with its value set unchanged. A null collectionRetryProps throws
        // to the caller.
        Row retryRow = row != null ? row : new Row("CollectionRetry");
        for (Object key : collectionRetryProps.keySet()) {
            retryRow.set(String.valueOf(key), collectionRetryProps.get(key));
        }
        return retryRow;
    }

    /** Collections of the customer in the trash (CollectionDeleted). */
    public static int getNoOfTrashCollectionCount(Long customerId) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("CollectionDeleted"));
            // The inner join counts only trash rows tied to a customer, and the criteria keeps
            // just this customer's.
            query.addJoin(new Join("CollectionDeleted", "CollnToCustomerRel", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("CollectionDeleted", "COLLECTION_ID"));
            query.setCriteria(new Criteria(Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
            // The count is what the framework DBUtil.getRecordCount returns for this query.
            return com.me.devicemanagement.framework.server.util.DBUtil.getRecordCount(query);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while counting the trash of customer " + customerId, ex);
        }
        // A failure gives 0, so isTrashLimitExceeded then reports the limit as not exceeded.
        return 0;
    }
}
