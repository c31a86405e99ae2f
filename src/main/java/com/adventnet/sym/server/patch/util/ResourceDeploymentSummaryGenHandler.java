/*
 * Computes, for each resource and each of its collections, the counts of missing, installed and
 * failed patches, and stores them in PatchDeployedTimeForColln rows.
 * resourceDeploymentSummaryInitiator is the entry point. Depending on flags in the Properties, it
 * either hands the work to APDUtil, or first registers resources that received a collection since
 * the last run and then refreshes existing rows in batches of 100 through updatePatchCountBatch.
 * That batch method and batchProcessingCheckAndUpdateAPDData both get their numbers from
 * fetchAllPatchCountData, which maps each resource to its collections and calls
 * patchesCountGenByBatch once per customer for the aggregate query. The Properties object is
 * shared state across these calls: the batch methods read a COLLECTION_ID set from it and write
 * that set back, and the initiator later logs it.
 */
package com.adventnet.sym.server.patch.util;

import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.uems.patch_mgmt.deployment.apd.util.APDUtil;
import com.me.uems.patch_mgmt.deployment.troubleshooting.util.DeploymentTroubleshootingUtil;
import com.me.uems.patch_mgmt.patch_database_settings.util.PatchDBHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Every list-taking method except patchesCountGenByBatch expects long[] pairs with the resource ID
 * at index 0 and the customer ID at index 1; grouping by customer happens inside the methods.
 */
public class ResourceDeploymentSummaryGenHandler {

    private static final Logger logger = Logger.getLogger("PatchSummaryLogger");
    private static final String sourceClass = "ResourceDeploymentSummaryGenHandler";
    /**
     * These three strings serve both as SQL aliases for the COUNT columns in
     * patchesCountGenByBatch and as keys of the inner count maps it returns, so renaming one
     * changes both the alias read back from the dataset and every lookup in the other methods.
     */
    public static final String MISSING_PATCH_COUNT = "MISSING_PATCH";
    public static final String INSTALLED_PATCH_COUNT = "INSTALLED_PATCH";
    public static final String FAILED_PATCH_COUNT = "FAILED_PATCH";
    
    
    /**
     * Dispatches on two flags from props. checkAndUpdateApdCountData takes precedence over
     * isCreateAPDFunction, and when neither is set the method runs the full refresh of existing
     * rows. Every exception is caught and logged here, so callers never see a failure.
     * updatePatchCountBatch also catches its own exceptions, so one failing batch does not stop
     * the batches after it.
     */
    public void resourceDeploymentSummaryInitiator(List<long[]> resourceList, Properties props) {

        String methodName = "resourceDeploymentSummaryInitiator";
        try {
            // The value may be stored as a Boolean or a String. Converting through String.valueOf
            // means only a case-insensitive "true" enables the flag, and an absent key falls back
            // to false.
            Boolean isOnlyAddData = Boolean.valueOf(String.valueOf(props.getOrDefault("isCreateAPDFunction", Boolean.valueOf(false))));
            Boolean checkAndUpdateAPDCountData = Boolean.valueOf(String.valueOf(props.getOrDefault("checkAndUpdateApdCountData", Boolean.valueOf(false))));
            logger.log(Level.INFO,"Initiating Deployment Summary isOnlyAddData: {0}, checkAndUpdateAPDCountData: {1}",new Object[]{isOnlyAddData, checkAndUpdateAPDCountData});
            
            if(checkAndUpdateAPDCountData){
                APDUtil.addEntryForExistingAPDResData(resourceList, props);
                // After APDUtil has processed the existing APD resource data, the persisted
                // checkAndUpdateApdCountData report setting is reset to false.
                PatchResourceSummaryUtil.addOrUpdatePatchReportDetails("checkAndUpdateApdCountData", Boolean.FALSE);
                return;
            }
            
            if(isOnlyAddData) {
                APDUtil.addPatchCountBatchProcessorForAPDCreation(resourceList, props);
                // collectionID and CUST_ID must be present on this path. A missing key makes
                // toString throw a NullPointerException, which the outer catch logs after the
                // APDUtil call has already run.
                Long collectionId = Long.parseLong(props.get("collectionID").toString());
                if(DeploymentTroubleshootingUtil.getInstance().isTroubleshootingApplicableForCollection(collectionId)) {
                    Properties properties = new Properties();
                    properties.put("collectionID", collectionId.toString());
                    properties.put("customerID", props.get("CUST_ID").toString());
                    // The scheduler receives the current time in the task map and the collection
                    // and customer as string properties. The task runs asynchronously in
                    // patchPool, so this method returns without waiting for it.
                    HashMap taskMapInfo =  new HashMap<>();
                    taskMapInfo.put("schedulerTime", System.currentTimeMillis());
                     ApiFactoryProvider.getSchedulerAPI().executeAsynchronously("com.me.uems.patch_mgmt.deployment.troubleshooting.task.PreDeploymentTSCalculationTask", taskMapInfo, properties, "patchPool");
                }
                return;
            }
            
            // Runs first and independently: its own failures are logged inside it and do not
            // prevent the batch updates below.
            populateNewlyAddedResource(props);
            // splitSize is the number of full 100-element chunks. For 250 resources it is 2: the
            // loop sends 0-100 and 100-200, leaving splitStart at 200, and the tail call below
            // sends 200-250. For exactly 200 the tail is the empty range 200-200, which
            // updatePatchCountBatch ignores. For fewer than 100 the loop is skipped and the tail
            // carries the whole list.
            int size = resourceList.size(),splitLimit = 100,splitStart = 0, splitEnd = splitLimit,splitSize = (size / splitLimit);
            for(int i = 0; i < splitSize; i++) {
                // Each chunk is copied into a new ArrayList instead of being passed as a subList
                // view, so the batch method works on a list independent of resourceList.
                List<long[]> subResourceList = new ArrayList<>(resourceList.subList(splitStart, splitEnd));
                updatePatchCountBatch(subResourceList, props);
                splitStart = splitEnd;
                // splitEnd advances only between full chunks; after the last full chunk it is
                // overwritten with size below, so the tail starts exactly where the loop stopped.
                if(i < (splitSize - 1)) {
                    splitEnd+=splitLimit;
                }
            }
            splitEnd = size;
            List<long[]> subResourceList = new ArrayList<>(resourceList.subList(splitStart, splitEnd));
            updatePatchCountBatch(subResourceList, props);
            if(props.containsKey("SCHEDULER_START_TIME")){
                // COLLECTION_ID is the set that updatePatchCountBatch fills with each collection
                // whose row it updated while SCHEDULER_START_TIME is present, and puts back into
                // props after each batch.
                Set<Long> collectionIds = (HashSet) props.getOrDefault("COLLECTION_ID", new HashSet<>());
                logger.log(Level.INFO, "The collection IDs considered for summary are: {0}", new Object[]{collectionIds});
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "resourceDeploymentSummaryInitiator Exception while initiating resource deployment summary: ", e);            
        }
    }
    
    /**
     * Finds distinct (customer, resource) pairs whose CollnToResources APPLIED_TIME is at or after
     * LastSummaryGenTime and whose collection is linked to a task, and passes them to
     * APDUtil.addEntryForExistingAPDResData. Without a LastSummaryGenTime in props nothing is
     * queried.
     */
    private void populateNewlyAddedResource(Properties props) {
        String methodName = "fetchNewlyAddedResource";
        try {
            Long lastSummaryGenTime = props.get("LastSummaryGenTime") == null ? null : Long.valueOf(String.valueOf(props.get("LastSummaryGenTime")));
            if(lastSummaryGenTime == null){
                return;
            }
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CollnToResources"));
            // The inner join with TaskToCollection keeps only collections that have a task; the
            // Resource join supplies the customer ID.
            selectQuery.addJoin(new Join("CollnToResources", "TaskToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("CollnToResources", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            
            Column resourceRes = new Column("Resource", "RESOURCE_ID");
            Column resourceCus = new Column("Resource", "CUSTOMER_ID");
            
            selectQuery.addSelectColumn(resourceCus);
            selectQuery.addSelectColumn(resourceRes);
            
            List<Column> groupByCol = new ArrayList<>();
            groupByCol.add(resourceCus);
            groupByCol.add(resourceRes);
            // Grouping by both selected columns collapses a resource that received several
            // collections in the window into one entry.
            GroupByClause groupByClause = new GroupByClause(groupByCol);
            selectQuery.setGroupByClause(groupByClause);
            
            Column appliedTimeCol = new Column("CollnToResources", "APPLIED_TIME");
            appliedTimeCol.setDataType("BIGINT");
            // GREATER_EQUAL makes the boundary inclusive, so a collection applied exactly at the
            // last generation time is picked up again.
            selectQuery.setCriteria(new Criteria(appliedTimeCol, lastSummaryGenTime, QueryConstants.GREATER_EQUAL));
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            
            List<long[]> resourceList = new ArrayList<>();
            if (dataObject != null && !dataObject.isEmpty()) {
                Iterator iterator = dataObject.getRows("Resource");
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    // Each entry uses the same layout as the initiator's input, resource ID at
                    // index 0 and customer ID at index 1, which is what APDUtil receives on the
                    // other path too.
                    long[] resToCus = new long[2];
                    resToCus[0] = (Long) row.get("RESOURCE_ID");
                    resToCus[1] = (Long) row.get("CUSTOMER_ID");
                    resourceList.add(resToCus);
                }
            }
            if (resourceList.size() > 0) {
                APDUtil.addEntryForExistingAPDResData(resourceList, props);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "fetchNewlyAddedResource Exception while fetching newly added resource: ", e);
         }
    }
    
    /**
     * Refreshes counts only on PatchDeployedTimeForColln rows that already exist for a (resource,
     * collection) pair. Pairs without a row are skipped, unlike in
     * batchProcessingCheckAndUpdateAPDData, which also inserts them. All changes for the batch are
     * written with a single update call.
     */
    private void updatePatchCountBatch(List<long[]> resourceList, Properties props) {
        String methodName = "updatePatchCountBatch";
        try {
            // The initiator's tail call can pass an empty range, for example 200-200 for a
            // 200-element list. Returning here avoids the count queries and an IN criterion with
            // no values.
            if(resourceList.size() == 0){
                return;
            }
            // Each entry in a value list is {taskID, collectionID, missing, installed, failed};
            // only indices 1 to 4 are read here.
            HashMap<Long, List<long[]>> resToCountData = fetchAllPatchCountData(resourceList, props);
            List<Long> resIDList = new ArrayList<>();
            for (long[] res : resourceList) {
                Long resID = res[0];
                resIDList.add(resID);
            }
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PatchDeployedTimeForColln"));
            selectQuery.addSelectColumn(new Column("PatchDeployedTimeForColln", "RESOURCE_ID"));
            selectQuery.addSelectColumn(new Column("PatchDeployedTimeForColln", "COLLECTION_ID"));
            selectQuery.addSelectColumn(new Column("PatchDeployedTimeForColln", "MISSING_PATCHES"));
            selectQuery.addSelectColumn(new Column("PatchDeployedTimeForColln", "INSTALLED_PATCHES"));
            selectQuery.addSelectColumn(new Column("PatchDeployedTimeForColln", "FAILED_PATCHES"));
            Column pdtcResIdCol = new Column("PatchDeployedTimeForColln", "RESOURCE_ID");
            pdtcResIdCol.setDataType("BIGINT");
            // All existing rows for the batch are loaded once, and the per-pair lookups below
            // search this DataObject in memory instead of querying again.
            selectQuery.setCriteria(new Criteria(pdtcResIdCol, resIDList.toArray(), QueryConstants.IN));
            Column pdtcCollIdCol = new Column("PatchDeployedTimeForColln", "COLLECTION_ID"); 
            pdtcCollIdCol.setDataType("BIGINT");            
            DataObject updateDataDO = SyMUtil.getPersistence().get(selectQuery);
            // The set is taken from props so that collections gathered in earlier batches of the
            // same run are kept. If the key is absent, a new set is started and stored back at the
            // end.
            Set<Long> collectionIds = (HashSet) props.getOrDefault("COLLECTION_ID", new HashSet<>());
            for (long[] res : resourceList) {
                Long resID = res[0];
                List<long[]> resData = resToCountData.get(resID);
                if (resData == null) {
                    continue;
                }
                for (long[] data : resData) {
                    Long collectionID = data[1];
                    Long missingPatchCount = data[2];
                    Long installedPatchCount = data[3];
                    Long failedPatchCount = data[4];
                    Criteria criteria = new Criteria(pdtcCollIdCol, collectionID, QueryConstants.EQUAL)
                            .and(new Criteria(pdtcResIdCol, resID, QueryConstants.EQUAL));
                    // getRow returns null when no loaded row matches both the collection and the
                    // resource, and that pair is then left untouched.
                    Row r = updateDataDO.getRow("PatchDeployedTimeForColln", criteria);
                    if (r != null) {
                        r.set("COLLECTION_ID", collectionID);
                        r.set("RESOURCE_ID", resID);
                        r.set("MISSING_PATCHES", missingPatchCount);
                        r.set("INSTALLED_PATCHES", installedPatchCount);
                        r.set("FAILED_PATCHES", failedPatchCount);
                        r.set("UPDATED_TIME", System.currentTimeMillis());
                        // A collection is recorded only when its row actually changed and only
                        // when the caller supplied SCHEDULER_START_TIME.
                        if(props.containsKey("SCHEDULER_START_TIME")) {
                            collectionIds.add(collectionID);
                        }
                        updateDataDO.updateRow(r);
                    }
                }
            }
            // If this write fails, the catch below logs it and the props write-back is skipped, so
            // this batch's collections are not added to the shared set.
            SyMUtil.getPersistence().update(updateDataDO);
            props.put("COLLECTION_ID", collectionIds);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "updatePatchCountBatch : Exception while updating patch count Data: ", e);
        }
    }
    
    /**
     * Builds a map from resource ID to a list of {taskID, collectionID, missing, installed,
     * failed} entries, one per collection the resource belongs to in CollnToResources. Counts come
     * from patchesCountGenByBatch, called once per customer, and collections without counts get
     * zeros. On any exception the result is an empty map, so callers update nothing for the batch.
     */
    private HashMap<Long, List<long[]>> fetchAllPatchCountData(List<long[]> resourceList, Properties props){
        String methodName = "fetchAllPatchCountData";
        try{
            Boolean restrictToCollection = Boolean.FALSE;
            Long propsCollectionID = null;
            // When checkAndUpdateApdCountData is true and a collectionID is given, the lookup is
            // narrowed to that one collection; the flag is parsed from its string form.
            if(props.containsKey("checkAndUpdateApdCountData") && Boolean.parseBoolean(props.get("checkAndUpdateApdCountData").toString()) && props.containsKey("collectionID")) {
                restrictToCollection = Boolean.TRUE;
                propsCollectionID = Long.valueOf(String.valueOf(props.get("collectionID")));
            }
            HashMap<Long, List<long[]>> resToTaskColln = new HashMap<>(); 
            HashMap<Long, List<long[]>> resToCountData = new HashMap<>();
            
            ArrayList<Long> resArrList = new ArrayList<>();
            for (int i = 0; i < resourceList.size(); i++) {
                resArrList.add(resourceList.get(i)[0]);
            }
            long[] resArray = resArrList.stream().mapToLong(i -> i).toArray();
            
            SelectQuery fetchTaskQuery = new SelectQueryImpl(Table.getTable("TaskToCollection"));
            // The IN criterion on CollnToResources.RESOURCE_ID drops TaskToCollection rows that
            // have no matching resource, so only collections of the given resources come back
            // despite the left join.
            fetchTaskQuery.addJoin(new Join("TaskToCollection", "CollnToResources", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.LEFT_JOIN));
            fetchTaskQuery.addSelectColumn(new Column("TaskToCollection", "TASK_ID"));
            fetchTaskQuery.addSelectColumn(new Column("TaskToCollection", "COLLECTION_ID"));
            fetchTaskQuery.addSelectColumn(new Column("CollnToResources", "COLLECTION_ID"));
            fetchTaskQuery.addSelectColumn(new Column("CollnToResources", "RESOURCE_ID"));
            
            Column collnResIdCol = new Column("CollnToResources", "RESOURCE_ID");
            collnResIdCol.setDataType("BIGINT");
            Criteria criteria = new Criteria(collnResIdCol, resArray, QueryConstants.IN);
            
            Column collnIdCol = new Column("CollnToResources", "COLLECTION_ID");
            collnIdCol.setDataType("BIGINT");
            Column taskIdCol = new Column("TaskToCollection", "COLLECTION_ID");
            taskIdCol.setDataType("BIGINT");
                                    
            if(restrictToCollection){
                criteria = criteria.and(new Criteria(collnIdCol, propsCollectionID, QueryConstants.EQUAL));
            }
            
            fetchTaskQuery.setCriteria(criteria);
            
            HashMap<Long, List<Long>> resToColln = new HashMap<>();
            HashMap<Long, Long> collnToTask = new HashMap<>();
            
            DataObject taskIdDO = SyMUtil.getPersistence().get(fetchTaskQuery);
            if(taskIdDO != null && !taskIdDO.isEmpty()){
                Iterator collnToResIterator = taskIdDO.getRows("CollnToResources");
                while (collnToResIterator.hasNext()) {
                    Row collnToResRow = (Row) collnToResIterator.next();
                    Long collectionID = (Long) collnToResRow.get("COLLECTION_ID");
                    Long resID = (Long) collnToResRow.get("RESOURCE_ID");
                    Row taskIDRow = taskIdDO.getRow("TaskToCollection", new Criteria(collnIdCol, taskIdCol, QueryConstants.EQUAL));
                    if (taskIDRow != null) {
                        Long taskID = (Long) taskIDRow.get("TASK_ID");
                        List<long[]> taskIDCollectionIDList = resToTaskColln.getOrDefault(resID, new ArrayList<>());
                        taskIDCollectionIDList.add(new long[]{taskID, collectionID});
                        resToTaskColln.put(resID, taskIDCollectionIDList);
                    }
                }
                // resToColln maps each resource to each collection it belongs to among the rows
                // read; it drives both the count assembly and the zero fill below.
                List<Long> tmpList = new ArrayList();
                collnToResIterator = taskIdDO.getRows("CollnToResources");
                while(collnToResIterator.hasNext()){
                    Row collnToResRow = (Row) collnToResIterator.next();
                    Long resID = (Long) collnToResRow.get("RESOURCE_ID");
                    Long collnID = (Long) collnToResRow.get("COLLECTION_ID");
                    tmpList = resToColln.getOrDefault(resID, new ArrayList());
                    tmpList.add(collnID);
                    resToColln.put(resID, tmpList);
                }
                // A collection linked to several tasks keeps the task ID of the row read last.
                Iterator taskIterator = taskIdDO.getRows("TaskToCollection");
                while(taskIterator.hasNext()){
                    Row taskRow = (Row) taskIterator.next();
                    collnToTask.put((Long) taskRow.get("COLLECTION_ID"),(Long) taskRow.get("TASK_ID"));
                }
            }
            // patchesCountGenByBatch takes one customer at a time because its approval filter
            // depends on that customer's setting, so the resources are grouped by the customer ID
            // at index 1.
            HashMap<Long, List<Long>> cusToRes = new HashMap<>();
            for (long[] res : resourceList) {
                List<Long> tempResList = cusToRes.getOrDefault(res[1], new ArrayList());
                tempResList.add(res[0]);
                cusToRes.put(res[1], tempResList);
            }
            for (Map.Entry<Long, List<Long>> map : cusToRes.entrySet()) {
                HashMap<Long, HashMap<Long, HashMap<String, Integer>>> resCountMap = new HashMap();
                resCountMap = patchesCountGenByBatch(map.getKey(), map.getValue());
                
                // A customer's count map holds only that customer's resources, because the count
                // query filters on them, so resources of other customers fail the containsKey test
                // and are handled in their own iteration.
                for(Map.Entry<Long, List<Long>> resToCollMapEntry : resToColln.entrySet()){
                    Long resID = resToCollMapEntry.getKey();
                    if(resCountMap.containsKey(resID)){
                        for(Long collID : resToCollMapEntry.getValue()){
                            List<long[]> resData = resToCountData.getOrDefault(resID, new ArrayList<>());
                            // Counts missing for a collection default to 0, and the Integer values
                            // widen to long inside the array. Example: resource 5 is in
                            // collections 10 and 11, counts exist only for 10 (missing 3,
                            // installed 1, failed 0), and collection 10 has task 7. The result is
                            // {7,10,3,1,0} and {task of 11 or 0,11,0,0,0}.
                            resData.add(new long[]{collnToTask.getOrDefault(collID,0L), collID, resCountMap.getOrDefault(resID, new HashMap<>()).getOrDefault(collID, new HashMap<>()).getOrDefault(MISSING_PATCH_COUNT, 0),
                                resCountMap.getOrDefault(resID, new HashMap<>()).getOrDefault(collID, new HashMap<>()).getOrDefault(INSTALLED_PATCH_COUNT, 0),
                                resCountMap.getOrDefault(resID, new HashMap<>()).getOrDefault(collID, new HashMap<>()).getOrDefault(FAILED_PATCH_COUNT, 0)});
                            resToCountData.put(resID, resData);
                        }
                    }
                }  
            }
            // A collection of a resource that got no entry above, for example because the resource
            // had no rows in its customer's count map, receives an all-zero entry. This way each
            // (resource, collection) pair from the first query is represented. removeAll edits the
            // lists held in resToColln, which are not read afterwards.
            resToColln.forEach((resId, collnIdList) -> {
                if(resToCountData.containsKey(resId)){
                    collnIdList.removeAll(resToCountData.get(resId).stream().map(l -> l[1]).collect(Collectors.toList()));
                }
                collnIdList.forEach(collnId -> {
                    List<long[]> resCollnCount = resToCountData.getOrDefault(resId, new ArrayList<>());
                    resCollnCount.add(new long[]{collnToTask.getOrDefault(collnId, 0L), collnId, 0L, 0L, 0L});
                    resToCountData.put(resId, resCollnCount);
                });
            });
            
            return resToCountData;
        } catch(Exception e){
            logger.log(Level.SEVERE, "fetchAllPatchCountData Exception while fetching data: ",e);
        }
        return new HashMap<>();
    }
    
    /**
     * Follows the same flow as updatePatchCountBatch, but pairs without an existing
     * PatchDeployedTimeForColln row are inserted as new rows. Collections are recorded in the
     * COLLECTION_ID set whether their row is updated or inserted. New rows are added before
     * existing ones are updated, and each write happens only when its DataObject holds rows.
     */
    public void batchProcessingCheckAndUpdateAPDData(List<long[]> resourceList,Properties props){
        String method = "batchProcessingForExistingAPDData";
        try {
            HashMap<Long, List<long[]>> resToCountData = fetchAllPatchCountData(resourceList, props);
            DataObject insertDataDO = SyMUtil.getPersistence().constructDataObject();
            List<Long> resIDList = new ArrayList<>();
            for (long[] res : resourceList) {
                Long resID = res[0];
                resIDList.add(resID);
            }
            Set<Long> collectionIds = (HashSet) props.getOrDefault("COLLECTION_ID", new HashSet<>());
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PatchDeployedTimeForColln"));
     
            selectQuery.addSelectColumn(new Column("PatchDeployedTimeForColln", "RESOURCE_ID"));
            selectQuery.addSelectColumn(new Column("PatchDeployedTimeForColln", "COLLECTION_ID"));
            selectQuery.addSelectColumn(new Column("PatchDeployedTimeForColln", "MISSING_PATCHES"));
            selectQuery.addSelectColumn(new Column("PatchDeployedTimeForColln", "INSTALLED_PATCHES"));
            selectQuery.addSelectColumn(new Column("PatchDeployedTimeForColln", "FAILED_PATCHES"));
            Column pdtcResIdCol = new Column("PatchDeployedTimeForColln", "RESOURCE_ID");
            pdtcResIdCol.setDataType("BIGINT");
            selectQuery.setCriteria(new Criteria(pdtcResIdCol, resIDList.toArray(), QueryConstants.IN));
            DataObject updateDataDO = SyMUtil.getPersistence().get(selectQuery);
            Column pdtcCollIdCol = new Column("PatchDeployedTimeForColln", "COLLECTION_ID"); 
            pdtcCollIdCol.setDataType("BIGINT");

            for (long[] res : resourceList) {
                Long resID = res[0];
                List<long[]> resData = resToCountData.get(resID);
                if (resData == null) {
                    continue;
                }
                for (long[] data : resData) {
                    Long collectionID = data[1];
                    Long missingPatchCount = data[2];
                    Long installedPatchCount = data[3];
                    Long failedPatchCount = data[4];
                    Criteria criteria = new Criteria(pdtcCollIdCol, collectionID, QueryConstants.EQUAL)
                            .and(new Criteria(pdtcResIdCol, resID, QueryConstants.EQUAL));
                    Row r = updateDataDO.getRow("PatchDeployedTimeForColln", criteria);
                    // Looking in insertDataDO as well keeps at most one new row per (resource,
                    // collection) pair within this batch.
                    Row insertRow = insertDataDO.getRow("PatchDeployedTimeForColln", criteria);
                    // Unlike in updatePatchCountBatch, the collection is recorded before it is
                    // known whether a row exists for it.
                    if(props.containsKey("SCHEDULER_START_TIME")){
                        collectionIds.add(collectionID);
                    }
                    if (r != null) {
                        r.set("COLLECTION_ID", collectionID);
                        r.set("RESOURCE_ID", resID);
                        r.set("MISSING_PATCHES", missingPatchCount);
                        r.set("INSTALLED_PATCHES", installedPatchCount);
                        r.set("FAILED_PATCHES", failedPatchCount);
                        r.set("UPDATED_TIME", System.currentTimeMillis());
                        updateDataDO.updateRow(r);
                    } else {
                        if(insertRow == null){
                            r = new Row("PatchDeployedTimeForColln");
                            r.set("COLLECTION_ID", collectionID);
                            r.set("RESOURCE_ID", resID);
                            r.set("MISSING_PATCHES", missingPatchCount);
                            r.set("INSTALLED_PATCHES", installedPatchCount);
                            r.set("FAILED_PATCHES", failedPatchCount);
                            r.set("UPDATED_TIME", System.currentTimeMillis());
                            insertDataDO.addRow(r);
                        }
                    }
                }
            }
            // Inserts go first, so if the add fails, the catch also skips the update and the props
            // write-back.
            if(!insertDataDO.isEmpty()){
              SyMUtil.getPersistence().add(insertDataDO);  
            }
            if(!updateDataDO.isEmpty()){
                SyMUtil.getPersistence().update(updateDataDO);
            }
            props.put("COLLECTION_ID", collectionIds);

        } catch (Exception e) {
            logger.log(Level.SEVERE,"batchProcessingForExistingAPDData: Exception while batch processing: ",e);
        }
    }
    
    /**
     * Inserts one new row per resource for the given collection, without looking for existing
     * rows. Counts come from patchesCountGenByBatch per customer. A resource with no counts, or no
     * counts for this collection, gets zeros.
     */
    public void patchDeployedTimeForCollnUpdate(List<long[]> resourceList, Long collectionID, Long taskID) {

        String methodName = "patchDeployedTimeForCollnUpdate";
        try {
            // Groups resource IDs by the customer ID at index 1, since the count query runs per
            // customer.
            HashMap<Long, List<Long>> cusToRes = new HashMap<>();
            for(long[] res : resourceList){
                List<Long> resList = cusToRes.getOrDefault(res[1], new ArrayList<Long>());
                resList.add(res[0]);
                cusToRes.put(res[1], resList);
            }
            DataObject insertDO = SyMUtil.getPersistence().constructDataObject();
            for(Map.Entry<Long, List<Long>> map : cusToRes.entrySet()){
                HashMap<Long, HashMap<Long, HashMap<String, Integer>>> resCountMap = new HashMap();
                resCountMap = patchesCountGenByBatch(map.getKey(), map.getValue());
                
                for(Long resID :map.getValue()){
                    Row r = new Row("PatchDeployedTimeForColln");
                    // When the resource is in the map but not under this collection, the
                    // getOrDefault chain still yields 0 for each count, so the row gets the same
                    // zeros as the else branch.
                    if(resCountMap.containsKey(resID)){
                    r.set("COLLECTION_ID", collectionID);
                    r.set("RESOURCE_ID", resID);
                    r.set("MISSING_PATCHES", resCountMap.getOrDefault(resID, new HashMap<>()).getOrDefault(collectionID, new HashMap<>()).getOrDefault(MISSING_PATCH_COUNT, 0));
                    r.set("INSTALLED_PATCHES", resCountMap.getOrDefault(resID, new HashMap<>()).getOrDefault(collectionID, new HashMap<>()).getOrDefault(INSTALLED_PATCH_COUNT, 0));
                    r.set("FAILED_PATCHES", resCountMap.getOrDefault(resID, new HashMap<>()).getOrDefault(collectionID, new HashMap<>()).getOrDefault(FAILED_PATCH_COUNT, 0));
                    r.set("UPDATED_TIME", System.currentTimeMillis());
                    }
                    else{
                        r.set("COLLECTION_ID", collectionID);
                        r.set("RESOURCE_ID", resID);
                        r.set("MISSING_PATCHES", 0L);
                        r.set("INSTALLED_PATCHES", 0L);
                        r.set("FAILED_PATCHES", 0L);
                        r.set("UPDATED_TIME", System.currentTimeMillis());
                    }
                    insertDO.addRow(r);
                }
            }
            // Nothing is written when the resource list was empty.
            if(!insertDO.isEmpty()){
                SyMUtil.getPersistence().add(insertDO);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, methodName + " Exception while initiating batch processing: ", e);
        }
    }

    
    /**
     * Runs one aggregate query over the given resources and returns a map from resource ID to
     * collection ID to the three counts, keyed by MISSING_PATCH, INSTALLED_PATCH and FAILED_PATCH.
     * customerID decides whether the patch approval setting applies and, when it does, which
     * CustomerPatchStatus rows qualify. On failure an empty map is returned, which the callers
     * treat as no counts.
     */
    public HashMap<Long, HashMap<Long, HashMap<String, Integer>>> patchesCountGenByBatch(Long customerID, List<Long> resourceList) {

        String methodName = "patchesCountGenByPatch";
        try {
            // When the customer's PATCH_APPROVAL setting is on, an extra inner join below limits
            // counting to patches that have a CustomerPatchStatus row for this customer with
            // STATUS_ID 211.
            boolean isManualApprovedEnabled = PatchUtil.getInstance().isgeneralPatchSettingsEnabled(customerID, "PATCH_APPROVAL");
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("TaskToCollection"));
            selectQuery.addJoin(new Join("TaskToCollection", "Collection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("TaskToCollection", "CollnToResources", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
            // The ManagedComputer join carries the scope criteria from SoMUtil, so resources
            // outside the current scope drop out of every count.
            Criteria managedCompCriteria = new Criteria(Column.getColumn("CollnToResources", "RESOURCE_ID"), Column.getColumn("ManagedComputer", "RESOURCE_ID"), QueryConstants.EQUAL)
                    .and(SoMUtil.getInstance().getScopeCriteria());
            selectQuery.addJoin(new Join("CollnToResources", "ManagedComputer", managedCompCriteria, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("CollnToResources", "AffectedPatchStatus", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            // CollectionToPatch is joined on both the collection and the affected patch, so a row
            // exists only for a patch that is in the collection and is also recorded against the
            // resource in AffectedPatchStatus.
            Criteria collnToPatchCriteria = new Criteria(Column.getColumn("TaskToCollection", "COLLECTION_ID"), Column.getColumn("CollectionToPatch", "COLLECTION_ID"), QueryConstants.EQUAL);
            collnToPatchCriteria = collnToPatchCriteria.and(new Criteria(Column.getColumn("AffectedPatchStatus", "PATCH_ID"), Column.getColumn("CollectionToPatch", "PATCHID"), QueryConstants.EQUAL));
            selectQuery.addJoin(new Join("TaskToCollection", "CollectionToPatch", collnToPatchCriteria, Join.INNER_JOIN));
            if (isManualApprovedEnabled) {
                Criteria customerPatchStatusCriteria = new Criteria(new Column("CollectionToPatch", "PATCHID"), new Column("CustomerPatchStatus", "PATCH_ID"), QueryConstants.EQUAL)
                        .and(new Criteria(new Column("CustomerPatchStatus", "STATUS_ID"), Integer.valueOf(211), QueryConstants.EQUAL))
                        .and(new Criteria(new Column("CustomerPatchStatus", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
                selectQuery.addJoin(new Join("CollectionToPatch", "CustomerPatchStatus", customerPatchStatusCriteria, Join.INNER_JOIN));
            }
            Criteria supportedPatchesCrit = new Criteria(Column.getColumn("CollectionToPatch", "PATCHID"), Column.getColumn("PMPatchType", "PATCHID"), QueryConstants.EQUAL);
            supportedPatchesCrit = supportedPatchesCrit.and(new Criteria(new Column("PMPatchType", "STATUS"), PatchUtil.getInstance().SupportedPatchTypes(), QueryConstants.IN));
            selectQuery.addJoin(new Join("CollectionToPatch", "PMPatchType", supportedPatchesCrit, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("CollectionToPatch", "Patch", new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.INNER_JOIN));
            Criteria installPatchStatusCrit = new Criteria(Column.getColumn("CollnToResources", "RESOURCE_ID"), Column.getColumn("InstallPatchStatus", "RESOURCE_ID"), QueryConstants.EQUAL);
            installPatchStatusCrit = installPatchStatusCrit.and(new Criteria(Column.getColumn("CollectionToPatch", "PATCHID"), Column.getColumn("InstallPatchStatus", "PATCH_ID"), QueryConstants.EQUAL));
            // This is a left join, so patches with no InstallPatchStatus row for the resource
            // still produce a row; its null install columns fail the installed and failed
            // conditions.
            selectQuery.addJoin(new Join("CollnToResources", "InstallPatchStatus", installPatchStatusCrit, Join.LEFT_JOIN));
            Criteria supercededCriteria;
            // Superseded patches are excluded in one of two ways: through the criteria supplied by
            // PatchDBHandler, which needs the PatchDetails join added here, or through
            // ISSUPERCEDED = 0 on Patch.
            if (PatchDBHandler.isSupersededPatchesExtensionSupported()) {
                Join patchDetailsJoin = new Join("Patch", "PatchDetails", new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.INNER_JOIN);
                selectQuery.addJoin(patchDetailsJoin);
                supercededCriteria = PatchDBHandler.getSupersededPatchExtensionSupportCri();
            } else {
                supercededCriteria = new Criteria(new Column("Patch", "ISSUPERCEDED"), Integer.valueOf(0), QueryConstants.EQUAL).and(new Criteria(new Column("PMPatchType", "STATUS"), PatchUtil.getInstance().SupportedPatchTypes(), QueryConstants.IN));
            }
            selectQuery.setCriteria(new Criteria(new Column("AffectedPatchStatus", "RESOURCE_ID"), resourceList.toArray(), QueryConstants.IN).and(supercededCriteria));
            Column taskIDCol = new Column("TaskToCollection", "TASK_ID");
            Column collnIDCol = new Column("CollnToResources", "COLLECTION_ID");
            Column resColumn = new Column("CollnToResources", "RESOURCE_ID");
            // Each count wraps a CASE with a single WHEN and no else. Rows that fail the condition
            // give null, and SQL COUNT skips nulls, so each column counts only the rows of its
            // group that match its condition.
            CaseExpression missingCount = new CaseExpression("");
            missingCount.addWhen(new Criteria(Column.getColumn("AffectedPatchStatus", "STATUS_ID"), Integer.valueOf(202), QueryConstants.EQUAL), Column.getColumn("CollectionToPatch", "PATCHID"));
            Column missingCountCol = missingCount.count();
            missingCountCol.setColumnAlias(MISSING_PATCH_COUNT);
            CaseExpression installedCount = new CaseExpression("");
            // A patch counts as installed only when an InstallPatchStatus row exists, its
            // AffectedPatchStatus STATUS_ID is 201, and the install was updated after the
            // collection's CREATION_TIME, so installs older than the collection are not counted.
            Criteria installedCountCriteria = new Criteria(Column.getColumn("InstallPatchStatus", "RESOURCE_ID"), null, QueryConstants.NOT_EQUAL);
            installedCountCriteria = installedCountCriteria.and(new Criteria(Column.getColumn("AffectedPatchStatus", "STATUS_ID"), Integer.valueOf(201), QueryConstants.EQUAL));
            installedCountCriteria = installedCountCriteria.and(new Criteria(Column.getColumn("InstallPatchStatus", "UPDATED_TIME"), Column.getColumn("Collection", "CREATION_TIME"), QueryConstants.GREATER_THAN));
            installedCount.addWhen(installedCountCriteria, Column.getColumn("CollectionToPatch", "PATCHID"));
            Column installedCountCol = installedCount.count();
            installedCountCol.setColumnAlias(INSTALLED_PATCH_COUNT);
            CaseExpression failedCount = new CaseExpression("");
            failedCount.addWhen(new Criteria(Column.getColumn("InstallPatchStatus", "DEPLOY_STATUS_ID"), Integer.valueOf(206), QueryConstants.EQUAL), Column.getColumn("CollectionToPatch", "PATCHID"));
            Column failedCountCol = failedCount.count();
            failedCountCol.setColumnAlias(FAILED_PATCH_COUNT);
            selectQuery.addSelectColumn(taskIDCol);
            selectQuery.addSelectColumn(collnIDCol);
            selectQuery.addSelectColumn(resColumn);
            selectQuery.addSelectColumn(missingCountCol);
            selectQuery.addSelectColumn(installedCountCol);
            selectQuery.addSelectColumn(failedCountCol);
            // Grouping by task, collection and resource gives one result row per triple; the task
            // ID is used for grouping but not kept in the returned map.
            List<Column> grpByColList = new ArrayList<>();
            grpByColList.add(taskIDCol);
            grpByColList.add(collnIDCol);
            grpByColList.add(resColumn);
            GroupByClause groupByClause = new GroupByClause(grpByColList);
            selectQuery.setGroupByClause(groupByClause);
            DMDataSetWrapper patchCountDS = DMDataSetWrapper.executeQuery(selectQuery);
            HashMap<Long, HashMap<Long, HashMap<String, Integer>>> resCount = new HashMap<>();
            if (patchCountDS != null) {
                while (patchCountDS.next()) {
                    Long resID = (Long) patchCountDS.getValue("RESOURCE_ID");
                    Long collID = (Long) patchCountDS.getValue("COLLECTION_ID");
                    // The casts expect RESOURCE_ID and COLLECTION_ID as Long and the counts as
                    // Integer. Any other type raises a ClassCastException, which the catch below
                    // turns into an empty result.
                    Integer missingCounts = (Integer) patchCountDS.getValue(MISSING_PATCH_COUNT);
                    Integer installedCounts = (Integer) patchCountDS.getValue(INSTALLED_PATCH_COUNT);
                    Integer failedCounts = (Integer) patchCountDS.getValue(FAILED_PATCH_COUNT);
                    HashMap<Long, HashMap<String, Integer>> tmpMap;
                    // When a (resource, collection) pair appears under more than one task, the row
                    // read last replaces the earlier counts for that pair.
                    if (resCount.containsKey(resID)) {
                        tmpMap = resCount.get(resID);
                    } else {
                        tmpMap = new HashMap<>();
                    }
                    HashMap<String, Integer> countMap = new HashMap<>();
                    countMap.put(MISSING_PATCH_COUNT, missingCounts);
                    countMap.put(INSTALLED_PATCH_COUNT, installedCounts);
                    countMap.put(FAILED_PATCH_COUNT, failedCounts);
                    tmpMap.put(collID, countMap);
                    resCount.put(resID, tmpMap);
                }
            }
            return resCount;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "patchesCountGenByPatch Exception while generating missing / installed / failed count for deployment summary: ", e);
        }
        return new HashMap<>();
    }
}
