/*
 * Recomputes collection status from config history and stores it. Per-resource codes in
 * CollnToResources are derived from AppliedConfigHistory rows joined with UpdatedConfigHistory.
 * Counts of those codes give a collection code, which is written through
 * CollectionUtil.updateCollectionStatus, and each registered ConfigStatusListener then receives a
 * ConfigStatusEvent. computeCollectionStatusFromStatusHistory picks collections with
 * CollnToResources rows applied since a given time and only re-aggregates their stored resource
 * codes. refreshCollectionStatusFromStatusHistory first corrects retry codes, then rewrites every
 * target resource's row, then aggregates. Most failures are logged and swallowed so that one
 * collection or resource does not stop the rest.
 */
package com.adventnet.sym.server.status;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.config.CollectionUtil;
import com.adventnet.sym.server.config.ConfigStatusUpdator;
import com.adventnet.sym.server.config.ConfigUtil;
import com.adventnet.sym.server.filter.TargetHandler;
import com.adventnet.sym.server.resource.ResourceDataProvider;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.util.I18NUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

/**
 * Class to calculate the collection status for collections in the server
 * based on the rows in AppliedConfigHistory and UpdatedConfigHistory tables.
 */
public class CollectionStatusCalculator {

    /**
     * Receives the step-by-step logs of every method here.
     */
    private static Logger logger = Logger.getLogger("CollectionStatusLogger");
    /**
     * Receives only the one-line count summary written by computeCollectionStatusByTargetStatus
     * for each aggregation.
     */
    private static Logger statusLogger = Logger.getLogger("ConfigStatusOneLineLogger");
    /**
     * Public and shared by all callers. invokeConfigStatusListeners walks it in insertion order,
     * and the add, remove and invoke methods all lock on the class. The capacity of 5 is only an
     * initial sizing hint.
     */
    public static List configStatusListenerList = new ArrayList(5);
    /**
     * Created lazily by getInstance and held for the life of the class.
     */
    private static CollectionStatusCalculator cfgStatusCal = null;
    private static String className = "CollectionStatusCalculator";
    private static final boolean COMPUTE_CONFIGDATA_STATUS_ALSO = false;

    /**
     * Private, so instances come only from getInstance. Each construction is logged, which makes a
     * second creation visible in the log.
     */
    private CollectionStatusCalculator() {
        String methodName = "CollectionStatusCalculator";
        SyMLogger.info(logger, className, methodName, "Creating an instance of CollectionStatusCalculator");
    }

    /**
     * Synchronized on the class so that two threads making the first call concurrently still
     * create just one instance.
     */
    static synchronized CollectionStatusCalculator getInstance() {
        if (cfgStatusCal == null) {
            cfgStatusCal = new CollectionStatusCalculator();
        }
        return cfgStatusCal;
    }

    /**
     * Recomputes the status of the collections whose resources received
     * status updates after the given time.
     * Collections whose targets are being populated are skipped.
     */
    void computeCollectionStatusFromStatusHistory(long lastUpdateTime) throws SyMException {
        String methodName = "computeCollectionStatusFromStatusHistory";
        long startTime = System.currentTimeMillis();
        SyMLogger.info(logger, className, methodName, "Starting collection status summary update computation at: "
                + startTime + " with last updated time: " + lastUpdateTime);
        try {
            // The helper returns an empty list, not null, when its query fails, so a database
            // error reaches the early return below rather than the catch block.
            ArrayList<Long> collectionIDs = getCollectionDataFromStatusHistory(lastUpdateTime);
            if (collectionIDs == null || collectionIDs.size() == 0) {
                SyMLogger.debug(logger, className, methodName, "No new "
                        + "status data found for collection status computation. Going to return.");
                return;
            }
            Hashtable targetsUpdatorHash = TargetHandler.getTargetsUpdatorHash();
            SyMLogger.info(logger, className, methodName, "Going to compute collection status for collections : {0}",
                    collectionIDs);
            for (Long collectionID : collectionIDs) {
                // The keys of the TargetHandler hash are collection IDs. A match skips only that
                // collection, and the loop goes on with the next ID.
                if (targetsUpdatorHash.containsKey(collectionID)) {
                    SyMLogger.info(logger, className, methodName, "Skipping the status computation for collection id : "
                            + "{0} as the target population is in progress...", new Object[]{collectionID});
                    continue;
                }
                // The one-argument constructor and the one-argument overload only re-aggregate
                // resource codes. No retry correction and no per-resource recomputation happen on
                // this path.
                CollectionStatusData collnStData = new CollectionStatusData(collectionID);
                computeAndUpdateCollectionStatus(collnStData);
            }
        } catch (Exception ex) {
            SyMLogger.error(logger, className, methodName, "Caught exception while computing latest collection "
                    + "status.", ex);
        } finally {
            long endTime = System.currentTimeMillis();
            SyMLogger.info(logger, className, methodName, "Completing collection status summary update "
                    + "computation at: " + endTime);
        }
    }

    /**
     * Full recompute of one collection that, unlike the timed path, does not consult the
     * TargetHandler hash. It builds CollectionStatusData with the Boolean.TRUE flag, takes
     * CollectionUtil's target resource IDs and passes them to the three-argument overload. Any
     * failure is logged, and the completion line is logged either way.
     */
    void refreshCollectionStatusFromStatusHistory(Long collectionId) throws SyMException {
        String methodName = "refreshCollectionStatusFromStatusHistory";
        SyMLogger.info(logger, className, methodName, "Starting Refresh for collection: " + collectionId + " at: "
                + SyMUtil.getCurrentTimeWithDate());
        try {
            CollectionStatusData collnStData = new CollectionStatusData(collectionId, Boolean.TRUE);
            List cfgIds = collnStData.getConfigDataIds();
            SyMLogger.debug(logger, className, methodName, "ConfigDataIds present in collection: " + collectionId
                    + " are: {0}", new Object[]{cfgIds});
            // These resource IDs drive the per-resource loop in computeCollectionStatusForTargets.
            // A null list there raises an exception that is caught in the overload, which then
            // falls back to code 2.
            List resIds = CollectionUtil.getTargetResourceIds(collectionId);
            computeAndUpdateCollectionStatus(collnStData, cfgIds, resIds);
        } catch (Exception ex) {
            SyMLogger.error(logger, className, methodName, "Caught exception while refreshing status for collection: "
                    + collectionId, ex);
        }
        SyMLogger.info(logger, className, methodName, "Completing refresh for collection: " + collectionId + " at: "
                + SyMUtil.getCurrentTimeWithDate() + "\n");
    }

    //Function for recomputing the status of every target resource and then the collection status from it
    private void computeAndUpdateCollectionStatus(CollectionStatusData collnStData, List configDataIds,
            List resourceIds) {
        String methodName = "computeAndUpdateCollectionStatus";
        //This hashtable will be passed to ConfigStatusEvent
        Hashtable configDataIdVsStatus = new Hashtable();

        try {
            Long collId = collnStData.collectionId;
            // 2 is the fallback code put in the event when any step of the inner try fails, so
            // listeners are still notified after a failed computation.
            int collnStatus = 2;
            try {
                // Order matters. Retry codes in AppliedConfigHistory are corrected first so that
                // the per-resource pass reads the corrected codes. Each resource's code is then
                // recorded in collnStData before the aggregation counts codes.
                performConfigRetryStatusCheck(collId);
                computeCollectionStatusForTargets(collnStData, resourceIds);
                collnStatus = computeCollectionStatusByTargetStatus(collnStData);
            } catch (Exception ex) {
                SyMLogger.error(logger, className, methodName, "Caught exception while computing "
                        + "status for collection from resource status: " + collId, ex);
            }
            // Kept in a separate try so that a failed aggregation still produces an event,
            // carrying the fallback code 2.
            try {
                ConfigStatusEvent statusEvent = new ConfigStatusEvent(collId, collnStatus,
                        configDataIdVsStatus);
                invokeConfigStatusListeners(statusEvent);
            } catch (Exception ex) {
                SyMLogger.error(logger, className, methodName, "Caught exception while invoking config listeners"
                        + " after computing status for collection: " + collId, ex);
            }
        } catch (Exception ex) {
            SyMLogger.error(logger, className, methodName, "Caught exception while computing status for collection: "
                    + collnStData, ex);
        }

    }

    //Function for computing the collection status only from resource status 
    private void computeAndUpdateCollectionStatus(CollectionStatusData collnStData) {
        // Unlike the three-argument overload, this one skips the retry check and the per-resource
        // rewrite. Its event carries null in place of a per-config map.
        Long collId = collnStData.collectionId;
        // Same fallback as the other overload: if the aggregation throws, listeners still receive
        // an event with code 2.
        int collnStatus = 2;
        try {
            collnStatus = computeCollectionStatusByTargetStatus(collnStData);
        } catch (Exception ex) {
            SyMLogger.error(logger, className, "computeAndUpdateCollectionStatus", "Caught exception while "
                    + "computing status for collection " + collId + " from resource status", ex);
        }
        try {
            ConfigStatusEvent statusEvent = new ConfigStatusEvent(collId, collnStatus, null);
            invokeConfigStatusListeners(statusEvent);
        } catch (Exception ex) {
            SyMLogger.info(logger, className, "computeAndUpdateCollectionStatus", "Caught exception while "
                    + "invoking config listeners after computing status for collection : ", collId);
            SyMLogger.error(logger, className, "computeAndUpdateCollectionStatus", "Exception : ", ex);
        }

    }

    /*
     * Function to correct the AppliedConfigHistory status between FAILED and
     * RETRY_IN_PROGRESS based on the retry settings of the collection
     * and the last retry attempt of each row.
     */
    private void performConfigRetryStatusCheck(Long collectionId) {
        String methodName = "performConfigRetryStatusCheck";
        try {
            // One CollectionRetry row is looked up per collection. Without it, no retry correction
            // happens and AppliedConfigHistory codes stay as they are.
            Row collRetryRow = DBUtil.getRowFromDB("CollectionRetry", "COLLECTION_ID", collectionId);
            if (collRetryRow == null) {
                SyMLogger.info(logger, className, methodName, "No Row found in CollectionRetry table for "
                        + "collectionId: " + collectionId + " Returning from here.");
                return;
            }
            // ENABLE_RETRY is unboxed in the test below. A null value there throws, and the outer
            // catch logs it, so the collection goes on to the per-resource pass without
            // correction.
            Boolean retryEnabled = (Boolean) collRetryRow.get("ENABLE_RETRY");
            Integer retryCount = (Integer) collRetryRow.get("NO_OF_RETRIES");
            // With retry disabled the threshold becomes 0, so the 16-branch of the criteria
            // selects status-16 rows with LAST_RETRY_ATTEMPT of 0 or more. For example,
            // NO_OF_RETRIES 3 with retry off and a row at 16 with attempt 1: 1 >= 0, so the row is
            // selected and set to 7.
            Integer retryCriCount = retryCount;
            if (!retryEnabled) {
                retryCriCount = new Integer(0);
            }
            String baseTableName = "CfgDataToCollection";
            // UpdatedConfigHistory is joined on both CONFIG_DATA_ID and RESOURCE_ID. Only history
            // of this collection's config data on this collection's own resources is examined.
            // Only the AppliedConfigHistory columns are fetched.
            SelectQuery query = new SelectQueryImpl(Table.getTable(baseTableName));
            query.addSelectColumn(Column.getColumn("AppliedConfigHistory", "*"));
            query.addJoin(new Join(baseTableName, "CollnToResources", new String[]{"COLLECTION_ID"},
                    new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
            Criteria joinCrit = new Criteria(Column.getColumn("CfgDataToCollection", "CONFIG_DATA_ID"),
                    Column.getColumn("UpdatedConfigHistory", "CONFIG_DATA_ID"), QueryConstants.EQUAL);
            Criteria joinCritRid = new Criteria(Column.getColumn("CollnToResources", "RESOURCE_ID"),
                    Column.getColumn("UpdatedConfigHistory", "RESOURCE_ID"), QueryConstants.EQUAL);
            joinCrit = joinCrit.and(joinCritRid);
            query.addJoin(new Join(baseTableName, "UpdatedConfigHistory", joinCrit, Join.INNER_JOIN));
            query.addJoin(new Join("UpdatedConfigHistory", "AppliedConfigHistory", new String[]{"HISTORY_ID"},
                    new String[]{"HISTORY_ID"}, Join.INNER_JOIN));
            Column collnIdCol = Column.getColumn(baseTableName, "COLLECTION_ID");
            Criteria criteria = new Criteria(collnIdCol, collectionId, QueryConstants.EQUAL);
            //Now add the condition for the status
            Criteria retryCri1 = new Criteria(Column.getColumn("AppliedConfigHistory", "LAST_RETRY_ATTEMPT"),
                    retryCriCount, QueryConstants.GREATER_EQUAL);
            Criteria statusCri1 = new Criteria(Column.getColumn("AppliedConfigHistory", "STATUS"),
                    new Integer(16), QueryConstants.EQUAL);
            //Retry is in progress
            retryCri1 = retryCri1.and(statusCri1);
            // With retry enabled, two kinds of row are selected: code 16 rows whose attempts have
            // reached the count, and code 7 rows that still have attempts left. With NO_OF_RETRIES
            // 3: 7 at attempt 2 is selected, 16 at attempt 3 is selected, and 7 at attempt 3 is
            // not.
            if (retryEnabled) {
                //if retry is enabled, also pick the failed rows which still have retries left
                Criteria retryCri2 = new Criteria(Column.getColumn("AppliedConfigHistory", "LAST_RETRY_ATTEMPT"),
                        retryCriCount, QueryConstants.LESS_THAN);
                Criteria statusCri2 = new Criteria(Column.getColumn("AppliedConfigHistory", "STATUS"),
                        new Integer(7), QueryConstants.EQUAL);
                //Failed
                retryCri2 = retryCri2.and(statusCri2);
                retryCri1 = retryCri1.or(retryCri2);
            }
            criteria = criteria.and(retryCri1);
            query.setCriteria(criteria);
            DataObject resultDO = SyMUtil.getPersistence().get(query);
            SyMLogger.debug(logger, className, methodName, "ResultDO: {0}", new Object[]{resultDO});
            // Used only in the log line below.
            int resultCount = resultDO.size("AppliedConfigHistory");
            if (!resultDO.isEmpty()) {
                SyMLogger.info(logger, className, methodName, "Number of records which needs to be "
                        + "checked and updated: " + resultCount + " for collectionId: " + collectionId);
                Iterator rows = resultDO.getRows("AppliedConfigHistory");
                while (rows.hasNext()) {
                    Row row = (Row) rows.next();
                    Long historyId = (Long) row.get("HISTORY_ID");
                    int execStatus = ((Integer) row.get("STATUS")).intValue();
                    int lastRetryAtmpt = ((Integer) row.get("LAST_RETRY_ATTEMPT")).intValue();
                    // The branches mirror the query criteria, so each selected row gets a
                    // different code. Continuing the example: 7 at attempt 2 becomes 16, and 16 at
                    // attempt 3 becomes 7.
                    int newStatus = execStatus;
                    if (retryEnabled) {
                        if ((execStatus == 7) && (lastRetryAtmpt < retryCount.intValue())) {
                            newStatus = 16;
                        } else if ((execStatus == 16)
                                && (lastRetryAtmpt >= retryCount.intValue())) {
                            newStatus = 7;
                        }
                    } else if (execStatus == 16) {
                        newStatus = new Integer(7);
                    }
                    String logMsg = "Going to change the status in AppliedConfigHistory from "
                            + StatusUtil.getStatusLabel(execStatus) + " to " + StatusUtil.getStatusLabel(newStatus)
                            + " for collection id: " + collectionId + " and historyId: " + historyId;
                    SyMLogger.info(logger, className, methodName, logMsg);
                    // Each row is updated separately through ConfigStatusUpdator. An exception on
                    // one row ends the loop, and the remaining rows keep their old codes until the
                    // next refresh.
                    ConfigStatusUpdator.getInstance().updateAppliedConfigStatus(historyId, newStatus, null);
                }
            }
        } catch (Exception ex) {
            SyMLogger.error(logger, className, methodName, "Caught exception while checking "
                    + "and updating the config retry status for collection id: " + collectionId, ex);
        }
    }

    /**
     * Returns the distinct IDs of collections that have a CollnToResources row applied at or after
     * lastUpdateTime, joined to a config data whose CONFIG_ID is not 251. On a failure the list
     * holds whatever was read before it, possibly nothing. It is never null.
     */
    private ArrayList getCollectionDataFromStatusHistory(long lastUpdateTime) {
        String methodName = "getCollectionDataFromStatusHistory";
        ArrayList<Long> collectionIDs = new ArrayList<Long>();
        try {
            String baseTableName = "CollnToResources";
            Table baseTable = Table.getTable(baseTableName);
            SelectQuery query = new SelectQueryImpl(baseTable);
            query.addJoin(new Join(baseTableName, "CfgDataToCollection", new String[]{"COLLECTION_ID"},
                    new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("CfgDataToCollection", "ConfigData", new String[]{"CONFIG_DATA_ID"},
                    new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("CollnToResources", "COLLECTION_ID"));
            List restrictedList = new ArrayList();
            // The single excluded CONFIG_ID. It is applied per joined row, so a collection that
            // also holds other config data can still be selected through those rows.
            restrictedList.add(new Integer(251));
            Column col = Column.getColumn(baseTableName, "APPLIED_TIME");
            Criteria criteria = new Criteria(col, new Long(lastUpdateTime), QueryConstants.GREATER_EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"), restrictedList.toArray(), QueryConstants.NOT_IN));
            /*
             * Rows still in status 12 are taken only for the configs 163, 461 and 804
             */
            criteria = criteria.and(new Criteria(Column.getColumn("CollnToResources", "STATUS"), 12, QueryConstants.NOT_EQUAL).or(new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"),
                    new Integer[]{163, 461, 804}, QueryConstants.IN)));
            // Example: a row with STATUS 12 is kept only when joined to CONFIG_ID 163, 461 or 804.
            // A row with STATUS 6 at a recent APPLIED_TIME qualifies with any CONFIG_ID other than
            // 251.
            query.setCriteria(criteria);
            // The joins yield one row per resource and config data. Without DISTINCT, a collection
            // ID would repeat and be recomputed once per repeat.
            query.setDistinct(true);
            DMDataSetWrapper dmDataSetWrapper = DMDataSetWrapper.executeQuery(query);
            while (dmDataSetWrapper.next()) {
                // The one selected column is COLLECTION_ID, read at index 1.
                Long collectionID = (Long) dmDataSetWrapper.getValue(1);
                collectionIDs.add(collectionID);
            }
        } catch (Exception ex2) {
            SyMLogger.error(logger, className, methodName, "Caught exception while retrieving collection "
                    + "ids for status update.", ex2);
        }
        return collectionIDs;
    }

    /*
     * Function to calculate the status of a config data from the target resources
     * and the resources which reported status, and to add the resources which
     * reported status but are not yet targets of the collection.
     */
    private int computeStatusForConfig(ConfigStatusData cfgStData, CollectionStatusData collnStData)
            throws Exception {
        String methodName = "computeStatusForConfig";
        try {
            SyMLogger.info(logger, className, methodName, "Going to compute status for " + cfgStData);
            SyMLogger.info(logger, className, methodName, "----------------------------------------------------------------------");
            Long collectionId = collnStData.collectionId;
            // Targets are the resources the config data is meant for. Status-received resources
            // are those that reported history, which may include resources that are not yet
            // targets.
            List tgtResIds = cfgStData.actualTargetResourceIds;
            List statusResIds = cfgStData.statusReceivedTargetResourceIds;
            SyMLogger.debug(logger, className, methodName, "Target Resources received in computeStatusForConfig: "
                    + tgtResIds);
            SyMLogger.debug(logger, className, methodName, "History Resources received in computeStatusForConfig: "
                    + statusResIds);
            // Starting from oldStatus means that with no status-received resources, nothing is
            // written and oldStatus is returned.
            int cfgStatus = cfgStData.oldStatus;
            if (statusResIds.size() > 0) {
                Long firstHistResId = (Long) statusResIds.get(0);
                // The resource type is read from the first status-received resource only. Type 102
                // sets code 3 no matter how many targets reported.
                int histResType = ResourceDataProvider.getResourceType(firstHistResId);
                if (cfgStData.isStatusComputable) {
                    if (histResType == 102) {
                        cfgStatus = 3;
                    } else if (tgtResIds.size() <= statusResIds.size()) {
                        //number of target resources is less than or equal to number of status received resources
                        boolean exists = true;
                        // Every target must appear among the status-received resources; extra
                        // reporters are allowed. For example, targets [1,2] with status [1,2,5]
                        // gives exists = true. Targets [1,3] with status [1,2] gives exists =
                        // false, and cfgStatus stays at oldStatus rather than becoming 3.
                        int tgtSize = tgtResIds.size();
                        for (int s = 0; s < tgtSize; s++) {
                            Long tRes = (Long) tgtResIds.get(s);
                            if (statusResIds.contains(tRes)) {
                                continue;
                            } else {
                                //Break out of the loop , as it is found that all the
                                //target resources are not there in history table.
                                exists = false;
                                break;
                            }
                        }
                        //Checking if the status received resources contains all the targets. If so set the status
                        if (exists) {
                            //Check for retry_in_progress resources count and set the status appropriately
                            int ripc = cfgStData.retryInprogressResourceIdsCount;
                            // When all targets reported, any resource still retrying makes the
                            // config data 16 instead of 4.
                            if (ripc > 0) {
                                cfgStatus = 16;
                                SyMLogger.info(logger, className, methodName, "All targets exists in history "
                                        + "resosurces. Retry is in progress for " + ripc + " computers. Setting the"
                                        + " status as RETRY_IN_PROGRESS for config data id: " + cfgStData);
                            } else {
                                cfgStatus = 4;
                                SyMLogger.info(logger, className, methodName, "All targets exists in history "
                                        + "resosurces. Setting the status as COMPLETED for config data id: " + cfgStData);
                            }
                        }
                    } else {
                        cfgStatus = 3;
                    }
                } else {
                    cfgStatus = 3;
                }
                // Failures raise 4 to 11 and 3 to 10. Other codes, such as 16 or a kept oldStatus,
                // are not changed. Example: all targets reported, no retries, one failure, so 4
                // becomes 11.
                int failedCnt = cfgStData.failedResourceIdsCount;
                SyMLogger.info(logger, className, methodName, "ComputeStatusConfig(): Failures count for config data: "
                        + cfgStData + " is " + failedCnt);
                if (failedCnt > 0) {
                    if (cfgStatus == 4) {
                        cfgStatus = 11;
                    } else if (cfgStatus == 3) {
                        cfgStatus = 10;
                    }
                }
                SyMLogger.info(logger, className, methodName, "Going to update the status for config data id: "
                        + cfgStData.configDataId + " with status = " + cfgStatus + " = "
                        + StatusUtil.getStatusLabel(cfgStatus));
                // The config status is written before new targets are added, so a failure while
                // adding targets leaves the new status stored.
                ConfigUtil.updateConfigStatus(cfgStData.configDataId, cfgStatus);
                // New targets are status-received resources absent from the targets. They are
                // dropped for this pass when collectionId is null or a target update for the
                // collection is running.
                List newTargetIds = FindNewTargets(statusResIds, tgtResIds);
                if ((newTargetIds != null) && (newTargetIds.size() > 0) && (collectionId != null)) {
                    //Skip adding the new targets while the targets of this collection are being updated
                    if (!TargetHandler.isTargetsUpdateInProgress(collectionId)) {
                        SyMLogger.info(logger, className, methodName, "New targets are going to be added for "
                                + "collection: " + collectionId + " is " + newTargetIds);
                        TargetHandler.getInstance().addTargetIDsForCollection(collectionId, newTargetIds);
                    }
                }
            }
            return cfgStatus;
        } catch (Exception ex) {
            SyMLogger.error(logger, className, methodName, "Caught exception while computing status "
                    + "for config data: " + cfgStData, ex);
            // Rethrown after logging so the caller sees the failure. The finally block logs
            // completion in both cases.
            throw ex;
        } finally {
            SyMLogger.info(logger, className, methodName, "Completing status computation for config data: "
                    + cfgStData);
            SyMLogger.info(logger, className, methodName, "----------------------------------------------------------------------");
        }
    }

    /*
     * Function to calculate the collection status from target status
     */
    private int computeCollectionStatusByTargetStatus(CollectionStatusData collnStData) throws Exception {
        String methodName = "computeCollectionStatusByTargetStatus";
        try {
            // The stored collectionStatus is kept when no target has reported. It is still written
            // back below together with fresh counts, so updateCollectionStatus is called on every
            // successful pass.
            int collStatus = collnStData.collectionStatus;
            // Must run before the count getters below, which read the map it loads.
            collnStData.loadStatusMap();
            int targetCnt = collnStData.getTargetResourceCount();
            int yetToApplyCnt = collnStData.getPendingResourceCount();
            int statusUpdatedTargetCnt = collnStData.getStatusUpdatedResourceCount();
            int failedCnt = collnStData.getResourceCountForStatus(7);
            int inProgCnt = collnStData.getResourceCountForStatus(3);
            int inprogFailedCnt = collnStData.getResourceCountForStatus(10);
            int retryInprogCnt = collnStData.getResourceCountForStatus(16);
            int successCnt = collnStData.getResourceCountForStatus(6);
            int notApplicableCnt = collnStData.getResourceCountForStatus(8);
            // Under SchedulerCalculation, resources at code 3 count as reported, so in-progress
            // resources alone can trigger a computation. The adjusted count is only logged; it is
            // not stored in the counts hash.
            if (collnStData.SchedulerCalculation && (inProgCnt > 0)) {
                statusUpdatedTargetCnt += inProgCnt;
            }

            if (statusUpdatedTargetCnt <= 0) {
                SyMLogger.debug(logger, className, methodName, "No status received targets found in DB. "
                        + "No status change needed for collection: " + collnStData.collectionId);
            } else {
                if (collnStData.isStatusComputable) {
                    // The checks run in order. Example with 5 targets: success 3 and
                    // not-applicable 2 gives 4. Success 3 and failed 2 gives 11. Success 2, failed
                    // 1 and retry 2 gives 16. Success 3 with 2 still pending gives 3, or 10 if any
                    // resource is at code 7 or 10.
                    if ((targetCnt == successCnt)
                            || (targetCnt == notApplicableCnt)
                            || (targetCnt == successCnt + notApplicableCnt)) {
                        collStatus = 4;
                    } else if (targetCnt == (successCnt + failedCnt + notApplicableCnt)) {
                        collStatus = 11;
                    } else if (targetCnt == (successCnt + failedCnt + retryInprogCnt + notApplicableCnt)) {
                        collStatus = 16;
                    } else {// applying case
                        collStatus = 3;
                        if ((inprogFailedCnt > 0) || (failedCnt > 0)) {
                            collStatus = 10;
                        }
                    }
                } else if (failedCnt > 0) {
                    collStatus = 10;
                } else if (statusUpdatedTargetCnt > 0) {
                    collStatus = 3;
                }
            }
            String logmsg = "\ncollection-id: {8}\ttotal-targets: {0}\tstatus-received-targets: {1}"
                    + "\tinprogress: {2}\tinprogress-failed: {3}\tretry-inprogress: {4}\t\tfailed: {5}"
                    + "\tsuccess: {6}\tnot-applicable: {7}\tcollection-status : {9}";
            SyMLogger.info(statusLogger, className, methodName, logmsg, new Object[]{targetCnt, statusUpdatedTargetCnt, inProgCnt, inprogFailedCnt, retryInprogCnt, failedCnt, successCnt, notApplicableCnt, collnStData.collectionId, collStatus});
            Boolean dontupdateIfSuspended = Boolean.TRUE;
            // Keys are CollectionUtil constants. The reported-targets count is not among them, so
            // the scheduler adjustment never reaches the stored counts.
            Hashtable statusCntHash = new Hashtable();
            statusCntHash.put(CollectionUtil.TOTAL_TARGETS_COUNT, new Integer(targetCnt));
            statusCntHash.put(CollectionUtil.YET_TO_APPLY_TARGETS_COUNT, new Integer(yetToApplyCnt));
            statusCntHash.put(CollectionUtil.SUCCEEDED_TARGETS_COUNT, new Integer(successCnt));
            statusCntHash.put(CollectionUtil.FAILED_TARGETS_COUNT, new Integer(failedCnt));
            statusCntHash.put(CollectionUtil.INPROGRESS_TARGETS_COUNT, new Integer(inProgCnt));
            statusCntHash.put(CollectionUtil.INPROGRESS_FAILED_TARGETS_COUNT, new Integer(inprogFailedCnt));
            statusCntHash.put(CollectionUtil.RETRY_INPROGRESS_TARGETS_COUNT, new Integer(retryInprogCnt));
            statusCntHash.put(CollectionUtil.NOT_APPLICABLE_TARGETS_COUNT, new Integer(notApplicableCnt));
            CollectionUtil.updateCollectionStatus(collnStData.collectionId, collStatus, null,
                    dontupdateIfSuspended, statusCntHash);
            // Callers put this value into the ConfigStatusEvent sent to listeners.
            return collStatus;
        } catch (Exception ex) {
            // Logged as a warning without the stack trace and rethrown, so the caller falls back
            // to code 2.
            SyMLogger.warning(logger, className, methodName, "Caught exception while processing "
                    + "status for collection: {0}", collnStData);
            throw ex;
        }
    }

    /**
     * Function to compute the status for resources from the DB rows
     */
    private void computeCollectionStatusForTargets(CollectionStatusData collnStData, List resourceIds)
            throws Exception {
        String methodName = "computeCollectionStatusForTargets";
        try {
            // Resources are processed in list order. computeCollectionStatusForResource catches
            // its own exceptions, so one failing resource does not stop the others. A null list
            // throws here, is logged and is rethrown.
            int resSize = resourceIds.size();
            for (int s = 0; s < resSize; s++) {
                Long resId = (Long) resourceIds.get(s);
                computeCollectionStatusForResource(resId, collnStData);
            }
        } catch (Exception ex) {
            SyMLogger.error(logger, className, methodName, "Caught exception while processing resource "
                    + "status for collection: " + collnStData.collectionId + " with resourceIds: " + resourceIds, ex);
            throw ex;
        }
    }

    /**
     * Function for computing the collection status for the given resource from
     * AppliedConfigHistory & UpdatedConfigHistory tables.
     */
    private void computeCollectionStatusForResource(Long resId, CollectionStatusData collnStData) throws SyMException {
        String methodName = "computeCollectionStatusForResource";
        try {
            Long collnId = collnStData.collectionId;
            // With no config data in the collection, nothing is written, and the resource is
            // recorded in collnStData with the starting code 12.
            List cfgDataIds = collnStData.getConfigDataIds();
            int cfgIdCnt = cfgDataIds.size();
            SyMLogger.info(logger, className, methodName, "computeStatusForResource() invoked with resource id: "
                    + resId + " and collection id: " + collnId);
            int status = 12;
            if (cfgIdCnt != 0) {
                // These -1 defaults are replaced by the times of the last history row iterated
                // before any write happens.
                Long lastAppliedTime = new Long(-1l);
                Long lastAgentAppliedTime = new Long(-1l);
                String remarks = null;
                DataObject histDO = getHistoryRowsForCollectionWithResource(resId, collnId);
                SyMLogger.debug(logger, className, methodName, "History data retrieved for resource id: {0} "
                        + "collection id: {1} is: {2}", new Object[]{resId, collnId, histDO});
                // With no history, the stored CollnToResources code is reused and recorded only
                // when it is not 12. The return skips both the row write and the final recording,
                // so a resource at 12 or without a row is absent from collnStData.
                if (histDO.isEmpty()) {
                    //get the status from CollnToResources
                    if ((resId != null) && (collnId != null)) {
                        SelectQuery query = new SelectQueryImpl(Table.getTable("CollnToResources"));
                        Criteria resCrit = new Criteria(Column.getColumn("CollnToResources", "RESOURCE_ID"), resId, QueryConstants.EQUAL);
                        Criteria collnCrit = new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"), collnId, QueryConstants.EQUAL);
                        query.setCriteria(resCrit.and(collnCrit));
                        query.addSelectColumn(Column.getColumn("CollnToResources", "COLLECTION_ID"));
                        query.addSelectColumn(Column.getColumn("CollnToResources", "RESOURCE_ID"));
                        query.addSelectColumn(Column.getColumn("CollnToResources", "STATUS"));
                        DataObject resStatusDO = SyMUtil.getPersistence().get(query);
                        if ((resStatusDO != null) && (!resStatusDO.isEmpty())) {
                            status = ((Integer) resStatusDO.getFirstValue("CollnToResources", "STATUS")).intValue();
                            if (status != 12) {
                                collnStData.setResourceIdStatus(resId, status);
                            }
                        }
                        return;
                    } else {
                        return;
                    }
                }
                //Iterate the history rows & put configDataId vs status to hashtable
                Hashtable configDataIdVsStatusForResourceHash = new Hashtable();
                String remarks_args = "";
                String remarks_en = "";
                Iterator rows = histDO.getRows("AppliedConfigHistory");
                while (rows.hasNext()) {
                    Row row = (Row) rows.next();
                    Long configDataId = (Long) row.get("CONFIG_DATA_ID");
                    Integer appliedStatus = (Integer) row.get("STATUS");
                    // Hashtable rejects null values, so a null STATUS throws here. The catch at
                    // the end of this method logs it, and the resource is not recorded.
                    configDataIdVsStatusForResourceHash.put(configDataId, appliedStatus);
                    String configLabel = "";
                    // Remarks are copied from history only for single-config collections. With
                    // more config data, a summary remark is built below instead.
                    if (cfgIdCnt == 1) {
                        remarks = configLabel + row.get("REMARKS");
                        remarks_args = (String) row.get("REMARKS_ARGS");
                        remarks_en = (String) row.get("REMARKS_EN");
                    }
                    lastAppliedTime = (Long) row.get("APPLIED_TIME");
                    lastAgentAppliedTime = (Long) row.get("AGENT_APPLIED_TIME");
                }
                int statusHashSize = configDataIdVsStatusForResourceHash.size();
                int failedCnt = getElementCountFromHash(configDataIdVsStatusForResourceHash, new Integer(7));
                int notApplicableCnt = getElementCountFromHash(configDataIdVsStatusForResourceHash, new Integer(8));
                int successCnt = getElementCountFromHash(configDataIdVsStatusForResourceHash, new Integer(6));
                int retryInPrgCnt = getElementCountFromHash(configDataIdVsStatusForResourceHash, new Integer(16));
                int yetToDeploy = getElementCountFromHash(configDataIdVsStatusForResourceHash, new Integer(12));
                //A final status is set only when every config data has a status and none is yet to deploy
                if ((statusHashSize >= cfgIdCnt) && (yetToDeploy <= 0)) {
                    if (cfgIdCnt == notApplicableCnt) {
                        status = 8;
                    } else if (cfgIdCnt == successCnt + notApplicableCnt) {
                        status = 6;
                    } else if (cfgIdCnt == successCnt + failedCnt + notApplicableCnt) {
                        status = 7;
                    } else if (cfgIdCnt == successCnt + failedCnt + retryInPrgCnt + notApplicableCnt) {
                        status = 16;
                    }
                } else {
                    // Reached when some config data has no history or any code is 12. Example: 3
                    // config data with only 2 reported, one of them at 7, gives 10.
                    status = 3;
                    if (failedCnt > 0) {
                        status = 10;
                    }
                }
                Row collnToResRow = new Row("CollnToResources");
                collnToResRow.set("COLLECTION_ID", collnId);
                collnToResRow.set("RESOURCE_ID", resId);
                collnToResRow.set("STATUS", new Integer(status));
                collnToResRow.set("APPLIED_TIME", lastAppliedTime);
                collnToResRow.set("AGENT_APPLIED_TIME", lastAgentAppliedTime);
                if (cfgIdCnt > 1) {
                    remarks = "dc.db.config.status.success_failed_retryinprogress";
                    // remarks_args is still empty here because it is set only for single-config
                    // collections. Example: 2 success and 1 failed gives "2@@@1@@@0@@@0".
                    remarks_args = remarks_args + successCnt + "@@@" + failedCnt + "@@@" + notApplicableCnt + "@@@" + retryInPrgCnt;
                    remarks_en = I18NUtil.transformRemarks(remarks, remarks_args);
                }
                // Blank remarks store "--" in REMARKS and REMARKS_EN, and REMARKS_ARGS is left
                // unset.
                if ((remarks != null) && (remarks.trim().length() > 0)) {
                    collnToResRow.set("REMARKS", remarks);
                    collnToResRow.set("REMARKS_EN", remarks_en);
                    collnToResRow.set("REMARKS_ARGS", remarks_args);
                } else {
                    collnToResRow.set("REMARKS", "--");
                    collnToResRow.set("REMARKS_EN", "--");
                }
                // The lookup by the row's key decides between insert and update, so one row per
                // collection and resource is kept.
                DataObject collnToResDO = SyMUtil.getPersistence().get("CollnToResources", collnToResRow);
                if (collnToResDO.isEmpty()) {
                    collnToResDO.addRow(collnToResRow);
                    SyMLogger.debug(logger, className, methodName, "Going to add row in CollnToResources: {0}", new Object[]{collnToResRow});
                    SyMUtil.getPersistence().add(collnToResDO);
                } else {
                    collnToResDO.updateRow(collnToResRow);
                    SyMLogger.debug(logger, className, methodName, "Going to update row in CollnToResources: {0}", new Object[]{collnToResRow});
                    SyMUtil.getPersistence().update(collnToResDO);
                }
            }//end of cfgIdCnt
            //Store the resource id vs status in collnStData after updating in db,
            //so that the table need not be scanned again for this information
            collnStData.setResourceIdStatus(resId, status);
        } catch (Exception ex2) {
            SyMLogger.error(logger, className, methodName, "Caught exception while computing status for "
                    + "resource id: " + resId + " for collection id: " + collnStData.collectionId, ex2);
        }
    }

    /**
     * Counts values equal to matchElement using equals, which compares Integer values. An empty
     * hash gives 0. Example: {a=6, b=7, c=6} with 6 gives 2.
     */
    private int getElementCountFromHash(Hashtable inputHash, Object matchElement) {
        int resultCnt = 0;
        Enumeration e = inputHash.elements();
        while (e.hasMoreElements()) {
            Object elementVal = e.nextElement();
            if (elementVal.equals(matchElement)) {
                ++resultCnt;
            }
        }
        return resultCnt;
    }

    /**
     * Fetches every history row of this collection's config data on one resource. The inner join
     * to ConfigurationParams excludes config data lacking a row there. Rows are sorted on
     * APPLIED_TIME with the flag true. Every failure is rethrown as SyMException code 1001.
     */
    private DataObject getHistoryRowsForCollectionWithResource(Long resourceId, Long collnId) throws SyMException {
        String methodName = "getHistoryRowsForCollectionWithResource";
        try {
            String baseTableName = "CfgDataToCollection";
            SelectQuery query = new SelectQueryImpl(Table.getTable(baseTableName));
            query.addJoin(new Join(baseTableName, "UpdatedConfigHistory", new String[]{"CONFIG_DATA_ID"},
                    new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("UpdatedConfigHistory", "AppliedConfigHistory", new String[]{"HISTORY_ID"},
                    new String[]{"HISTORY_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join(baseTableName, "ConfigData", new String[]{"CONFIG_DATA_ID"},
                    new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("ConfigData", "ConfigurationParams", new String[]{"CONFIG_ID"},
                    new String[]{"CONFIG_ID"}, Join.INNER_JOIN));
            Column collnIdCol = Column.getColumn(baseTableName, "COLLECTION_ID");
            Criteria criteria = new Criteria(collnIdCol, collnId, QueryConstants.EQUAL);
            Column resCol = Column.getColumn("UpdatedConfigHistory", "RESOURCE_ID");
            Criteria resCriteria = new Criteria(resCol, resourceId, QueryConstants.EQUAL);
            criteria = criteria.and(resCriteria);
            query.setCriteria(criteria);
            // Selects all columns of all joined tables, so the caller can read both
            // AppliedConfigHistory and UpdatedConfigHistory rows from the result.
            query.addSelectColumn(Column.getColumn(null, "*"));
            Column timeCol = Column.getColumn("AppliedConfigHistory", "APPLIED_TIME");
            SortColumn sortCol = new SortColumn(timeCol, true);
            query.addSortColumn(sortCol);
            DataObject resultDO = SyMUtil.getPersistence().get(query);
            return resultDO;
        } catch (DataAccessException ex) {
            SyMLogger.error(logger, className, methodName, "Caught exception while retrieving resource "
                    + "ids for status update.", ex);
            throw new SyMException(1001, ex);
        } catch (Exception ex2) {
            SyMLogger.error(logger, className, methodName, "Caught exception while retrieving resource "
                    + "ids for status update.", ex2);
            throw new SyMException(1001, ex2);
        }
    }

    /*
     * Function to find the resources which exist in history but not in target resources
     * and return those resources
     */
    private List FindNewTargets(List histRes, List tgtRes) {
        // Keeps the order of histRes and repeats duplicates from it. Example: hist [1,2,5] and
        // targets [1,2] give [5]. Each step is a linear contains check on tgtRes.
        List newResources = new ArrayList();
        int histSize = histRes.size();
        for (int s = 0; s < histSize; s++) {
            Long resId = (Long) histRes.get(s);
            if (!tgtRes.contains(resId)) {
                newResources.add(resId);
            }
        }
        return newResources;
    }

    /**
     * Function to invoke all registered listeners with the given status event
     */
    private synchronized static void invokeConfigStatusListeners(ConfigStatusEvent statusEvent) {
        // Runs on the caller's thread while holding the class lock, so add and remove calls wait
        // until every listener has returned. A listener's exception is logged, and the next
        // listener is still called.
        String methodName = "invokeConfigStatusListeners";
        int l = configStatusListenerList.size();
        for (int s = 0; s < l; s++) {
            ConfigStatusListener listener = (ConfigStatusListener) configStatusListenerList.get(s);
            try {
                listener.statusChanged(statusEvent);
            } catch (Exception ex) {
                SyMLogger.error(logger, className, methodName, "Caught exception while invoking "
                        + "the listener: " + listener.getClass().getName(), ex);
            }
        }
    }

    /**
     * Appends without checking for duplicates, so a listener added twice is notified twice per
     * event.
     */
    public synchronized static void addConfigStatusListener(ConfigStatusListener listener) {
        configStatusListenerList.add(listener);
    }

    /**
     * Removes only the first equal entry and does nothing if the listener is absent.
     */
    public synchronized static void removeConfigStatusListener(ConfigStatusListener listener) {
        configStatusListenerList.remove(listener);
    }
}
