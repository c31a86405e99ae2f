package com.me.uems.patch_mgmt.deployment.troubleshooting.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.me.dc.configuration.api.v1.util.ConfigurationUtil;
import com.me.uems.patch_mgmt.deployment.troubleshooting.constants.DeploymentTSConstants;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class DeploymentTroubleshootingUtil {

    private static final Logger logger = Logger.getLogger("PatchManagementLogger");


    //For Error Group should be placed below Agent Not Contacted Query
    public SelectQuery getNotLiveDuringDeployment(long collectionID, int priority, long lastContactedTime) {
        //Get Error Group ID with lower Priority to current error group id.
        Object errorGroupIds = getPriorityWithErrorGroupId(priority, DeploymentTSConstants.EPM_POST_DEPLOYMENT_TYPE, 7).toArray();

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CollnToResources"));
        Criteria collectionJoin = new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"), Column.getColumn("PatchDeployedTimeForColln", "COLLECTION_ID"), 0);
        Criteria resourceJoin = new Criteria(Column.getColumn("CollnToResources", "RESOURCE_ID"), Column.getColumn("PatchDeployedTimeForColln", "RESOURCE_ID"), 0);
        Criteria collectionIdCriteria = new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"), collectionID, 0);
        Criteria errorGroupCriteria = new Criteria(Column.getColumn("PatchDeployedTimeForColln", "POST_ERROR_GROUP_ID"), errorGroupIds, 9);
        Criteria defaultErrorIdCri = new Criteria(Column.getColumn("PatchDeployedTimeForColln", "PRE_ERROR_GROUP_ID"), 0, 0);//If not live during deployment is the final calculated error on the basis of Priority having zero value does not matter
        Criteria notLiveMachine = new Criteria(Column.getColumn("PatchDeployedTimeForColln", "PRE_ERROR_GROUP_ID"), DeploymentTSConstants.NOT_LIVE_DURING_DEPLOYMENT_WINDOW_ID, 0);//In case when error which has higher priority than NOT LIVE DURING DEPLOYMENT has finalised to NOT LIVE DURING DEPLOYMENT then its ignored.
        // A resource is kept only when its post-deployment group is not one of the fetched ids and
        // its pre-deployment group is 0 or already not live during deployment.
        errorGroupCriteria = errorGroupCriteria.and(defaultErrorIdCri.or(notLiveMachine));
        collectionIdCriteria = collectionIdCriteria.and(errorGroupCriteria).and(collectionJoin).and(resourceJoin);
        Join pdtforcollJoin = new Join("CollnToResources", "PatchDeployedTimeForColln", collectionIdCriteria, 2);

        selectQuery.addJoin(pdtforcollJoin);

        Criteria joinCriteria = new Criteria(Column.getColumn("CollnToResources", "RESOURCE_ID"), Column.getColumn("ManagedComputer", "RESOURCE_ID"), 0);
        Criteria criteriaManagedComputer = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, 0);
        Join mangedComputerJoin = new Join("CollnToResources", "ManagedComputer", joinCriteria.and(criteriaManagedComputer), 2);
        selectQuery.addJoin(mangedComputerJoin);

        Criteria forLastAgentContact = new Criteria(new Column("AgentContact", "LAST_CONTACT_TIME"), lastContactedTime, 4);
        // Keeps agents whose last contact lies between the given lower bound and two days before
        // now. With the caller's bound of last contact minus 7 days, the window is [lastContact -
        // 7 days, now - 2 days].
        forLastAgentContact = forLastAgentContact.and(new Criteria(new Column("AgentContact", "LAST_CONTACT_TIME"), (System.currentTimeMillis() - TimeUnit.DAYS.toMillis(2)), 6));
        Criteria criteriaForACJoin = new Criteria(Column.getColumn("CollnToResources", "RESOURCE_ID"), Column.getColumn("AgentContact", "RESOURCE_ID"), 0);
        Join agentContactJoin = new Join("CollnToResources", "AgentContact", criteriaForACJoin.and(forLastAgentContact), 2);

        selectQuery.addJoin(agentContactJoin);

        Column column = new Column("PatchDeployedTimeForColln", "RESOURCE_ID");
        selectQuery.addSelectColumn(column);

        try {
            // Building the SQL text is only for logging, so a failure there is logged and the
            // query is still returned.
            logger.log(Level.FINEST, "getNotLiveDuringDeployment : {0}", new Object[]{RelationalAPI.getInstance().getSelectSQL(selectQuery)});
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in getCountForErrorGroup ", e);
        }
        return selectQuery;
    }

    public ArrayList<Integer> getPriorityBasedErrorGroup(int deploymentTpe) {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("EPMErrorGroupType"));
        Criteria deploymentType = new Criteria(Column.getColumn("EPMErrorGroupType", "DEPLOYMENT_TYPE"), deploymentTpe, 0);
        selectQuery.setCriteria(deploymentType);
        // Ascending PRIORITY defines the precedence used by the caller: an earlier id claims a
        // resource before any later one.
        SortColumn sortColumn = new SortColumn("EPMErrorGroupType", "PRIORITY", true);
        selectQuery.addSortColumn(sortColumn);
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        ArrayList<Integer> arrayList = new ArrayList<>();
        try {
            DataObject dataObject = DataAccess.get(selectQuery);
            logger.log(Level.FINEST, "getPriorityBasedErrorGroup SelectQuery : {0} and DataObject : {1}", new Object[]{dataObject});
            if (!dataObject.isEmpty()) {
                Iterator iterator = dataObject.getRows("EPMErrorGroupType");
                while (iterator.hasNext()) {
                    // On an exception the ids read so far are returned, or an empty list if the
                    // query itself failed.
                    arrayList.add((int) (Integer) (((Row) iterator.next()).get("ERROR_GROUP_ID")));
                }
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in getPriorityBasedErrorGroup : ", e);
        }
        return arrayList;
    }

    public void calculateAndUpdatePreDeployment(Long collectionID, long customerID){
        // The in-progress flag is cleared at the end with the finish time, also when a step below
        // throws an Exception, because the body catches it.
        addOrUpdateCalculationInProgress(collectionID,Boolean.TRUE,0L);
        try{
            Long startTime = System.currentTimeMillis();
            boolean isApd = new ConfigurationUtil().isAPDCollection(collectionID);
            HashMap<Integer ,HashSet<Long>> hashMap = new HashMap<>();
            //Taking last contacted time and subtracting 7 days from it; used as the lower bound for the agent contact queries.
            Long lastContactedTime= lastContactedTime(collectionID,isApd)-TimeUnit.DAYS.toMillis(7);
            hashMap.put(DeploymentTSConstants.AGENT_UPGRADE_FAILURE_ID, getResourcesForQuery(getSelectQueryForAgentUpgrade(collectionID,isApd, customerID)));
            hashMap.put(DeploymentTSConstants.DISTRIBUTION_SERVER_FAILURE_ID, getResourcesForQuery(getSelectQueryForDSFailure(collectionID,isApd, customerID)));
            hashMap.put(DeploymentTSConstants.AGENT_NOT_CONTACTED_ID, getResourcesForQuery(getSelectQueryForAC(collectionID, isApd, customerID, lastContactedTime)));
            hashMap.put(DeploymentTSConstants.PATCH_REPLICATION_FAILURE_ID, getResourcesForQuery(getSelectQueryForDsReplicationFailure(collectionID,isApd, customerID)));
            if(!PatchUtil.getInstance().isDSDirectDownloadEnabled()) {
                hashMap.put(DeploymentTSConstants.PATCH_DOWNLOAD_FAILURE_ID, getResourcesForQuery(getSelectQueryForPatchDownloadFailure(collectionID, isApd, customerID)));
            } else {
                // Stored as an empty set rather than left out, so the precedence loop finds a set
                // for this id.
                hashMap.put(DeploymentTSConstants.PATCH_DOWNLOAD_FAILURE_ID, new HashSet<>());
            }
            ArrayList<Integer> errorGroupIdsBaseOnPriority = getPriorityBasedErrorGroup(DeploymentTSConstants.EPM_PRE_DEPLOYMENT_TYPE);
            int priority = getPriorityToDelayDeployment(DeploymentTSConstants.EPM_POST_DEPLOYMENT_TYPE,DeploymentTSConstants.NOT_LIVE_DURING_DEPLOYMENT_WINDOW_ID.intValue());
            if(priority > 0) {
                hashMap.put(DeploymentTSConstants.NOT_LIVE_DURING_DEPLOYMENT_WINDOW_ID, getResourcesForQuery(getNotLiveDuringDeployment(collectionID, priority,lastContactedTime)));
                // Not live during deployment is appended last, so every pre-deployment group takes
                // precedence over it.
                errorGroupIdsBaseOnPriority.add(DeploymentTSConstants.NOT_LIVE_DURING_DEPLOYMENT_WINDOW_ID);
            }
            /**
             * By implementing the below logic we can ensure Higher priority Error Group resource do not belong to Low priority error group
             *
             * e.g:  Agent Upgrade Failure -> {100,200}
             *       Agent Not Contacted -> {200,300}
             *    Now for Agent Not Contacted error group  -> {200,300} Resource list will be {300} as Resources with id 200 belong to Agent Upgrade Failure because of its Higher Priority
             */
            HashMap<Integer,HashSet<Long>>  finalResultSet = new HashMap<>();
            // Precedence: for the group at position i, the resources of every group before it are
            // removed, so a resource stays only in the earliest group that matched it. After this
            // loop no resource is in more than one set.
            for(int i = 0 ; i < errorGroupIdsBaseOnPriority.size(); i++){
                for(int j = -1; j < i; j++){
                    int errorGroupId = errorGroupIdsBaseOnPriority.get(i);
                    if(j == -1){
                        // The set put here is the same object held in hashMap, so the removals
                        // below also shrink hashMap's entry and the log after the loop shows the
                        // reduced sets. Every id in the priority list needs a set in hashMap, or a
                        // NullPointerException ends the calculation in the outer catch.
                        finalResultSet.put(errorGroupId,hashMap.get(errorGroupId));
                    }else{
                        HashSet<Long> finalSet = finalResultSet.get(errorGroupId);
                        finalSet.removeAll(hashMap.get(errorGroupIdsBaseOnPriority.get(j)));
                        finalResultSet.put(errorGroupId,finalSet);
                    }
                }
            }
            HashSet<Long> allPreErrorResources = getResourcesForQuery(getResourcesInPreDeploymentErrorGroup(collectionID));

            // Resources that still carry a nonzero pre-deployment group but matched no group this
            // time are collected under key 0, which resets them to no error group. Key 0 is added
            // after the precedence loop, so it is never subtracted from other groups.
            for(Integer errorGroups : finalResultSet.keySet()){
                allPreErrorResources.removeAll(finalResultSet.get(errorGroups));
            }
            finalResultSet.put(0,allPreErrorResources);
            HashMap<Long,Integer> resourcesWithErrorGroupS = new HashMap<>();
            for(Integer errorGroupID : finalResultSet.keySet()){
                for(Long resourceID : finalResultSet.get(errorGroupID)){
                    resourcesWithErrorGroupS.put(resourceID,errorGroupID);
                }
            }
            logger.log(Level.INFO, "CollectionID : {0},ResourceId With Error Group : {1} and Final Result Set : {2} ",new Object[]{collectionID,hashMap,finalResultSet});
            if (!resourcesWithErrorGroupS.isEmpty())
                    addOrUpdatePreErrorGroup(collectionID,resourcesWithErrorGroupS);
            // Post-sync work has its own catch so its failure still lets the timing log run.
            try{
                if(checkIfPostSyncApplicableForCollection(collectionID)){
                    logger.log(Level.INFO," Post sync recalculation Update initiated for collection Id : "+collectionID + " at time "+ System.currentTimeMillis() );
                    int type = getManualOrAPDCollectionType(collectionID);
                    List<Long> collections = new ArrayList<>();
                    collections.add(collectionID);
                    updatePatchDeployedForColln(type,collections);
                    logger.log(Level.INFO," Post sync recalculation Update completed for collection Id : "+collectionID + " at time "+ System.currentTimeMillis() );
                }else if(isErrorGroupReSyncForCollection(collectionID)){
                    logger.log(Level.INFO," Post sync recalculation for Resource ReSync  Update initiated for collection Id : "+collectionID + " at time "+ System.currentTimeMillis() );
                    int type = getManualOrAPDCollectionType(collectionID);
                    updatePatchDeployedForCollnRes(type,collectionID);
                    logger.log(Level.INFO," Post sync recalculation for Resource ReSync Update completed for collection Id : "+collectionID + " at time "+ System.currentTimeMillis() );
                }
            }catch(Exception e){
                logger.log(Level.WARNING,e,()->"Exception in Updating for Resource ReSync Post Sync Data for collectionId : "+collectionID );
            }

            long endTime = System.currentTimeMillis();
            logger.log(Level.INFO,"Calculation Overall Time in MS : {0}",(endTime-startTime));
        }catch(Exception e){
            logger.log(Level.WARNING,"Exception in calculateAndUpdatePreDeployment ",e);
        }
        addOrUpdateCalculationInProgress(collectionID,Boolean.FALSE,System.currentTimeMillis());
    }

    /**
     * Adds or updates PRE_ERROR_GROUP_ID in PatchDeployedTimeForColln for the given resources,
     * processing them in sorted batches of 1000.
     */
    public void addOrUpdatePreErrorGroup(long collectionId,HashMap<Long,Integer> hashMap){

        // The list is sorted so each batch is one contiguous RESOURCE_ID range, letting a single
        // range query fetch all existing rows for the batch. The map must not be empty: with no
        // resources, resources.get(-1) throws and only a warning is logged, so the caller checks
        // isEmpty first.
        List<Long> resources = hashMap.keySet().stream().sorted().collect(Collectors.toList());
        int i = 0;
        int size = resources.size();
        int limit = 0;
        boolean iterator = true;
        if(size < 1000){
            limit=size;
        }else{
            limit = 1000;
            size = size-limit;
        }
        // size counts the resources left after the current batch, and a pass with size 0 still
        // runs once as the last batch. With 2500 resources the batches are [0,1000), [1000,2000)
        // and [2000,2500); with exactly 1000 there is one batch, and with under 1000 one batch of
        // all of them.
        while(iterator){
            if(size == 0)
                iterator = false;
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PatchDeployedTimeForColln"));
            selectQuery.addSelectColumn(Column.getColumn( null, "*"));
            SortColumn sortColumn = new SortColumn(Column.getColumn("PatchDeployedTimeForColln", "RESOURCE_ID"), true);
            selectQuery.addSortColumn(sortColumn);
            Criteria criteriaForColl = new Criteria(Column.getColumn("PatchDeployedTimeForColln", "COLLECTION_ID"), collectionId, 0);
            // Bounds are inclusive (>= first, <= last id of the batch). Other resources of the
            // collection inside that range may be fetched too; they are left untouched because
            // rows are looked up by id below.
            criteriaForColl = criteriaForColl.and(new Criteria(Column.getColumn("PatchDeployedTimeForColln", "RESOURCE_ID"),resources.get(limit-1),6));
            criteriaForColl = criteriaForColl.and(new Criteria(Column.getColumn("PatchDeployedTimeForColln", "RESOURCE_ID"),resources.get(i),4));
            selectQuery.setCriteria(criteriaForColl);
            DataObject dataObject ;
            try {
                dataObject = DataAccess.get(selectQuery);
                logger.log(Level.FINEST, "addOrUpdatePreErrorGroup InitialValue : {0} , Size : {1} ,Limit : {2} and DataObject : {3}", new Object[]{i,size,limit, dataObject});
                for(;i<limit;i++){
                    Row row;
                    long resourceID=resources.get(i);
                    Criteria criteraForRes = new Criteria(Column.getColumn("PatchDeployedTimeForColln", "RESOURCE_ID"), resourceID, 0);
                    row = dataObject.getRow("PatchDeployedTimeForColln",criteraForRes);
                    // A resource with no row for this collection gets a new one, with
                    // AGENT_DEPLOYED_TIME -1 and the computed pre-deployment group.
                    if(row == null){
                        row = new Row("PatchDeployedTimeForColln");
                        row.set("COLLECTION_ID", collectionId);
                        row.set("RESOURCE_ID", resourceID);
                        row.set("AGENT_DEPLOYED_TIME", -1);
                        row.set("UPDATED_TIME", System.currentTimeMillis());
                        row.set("PRE_ERROR_GROUP_ID",hashMap.get(resourceID));
                        dataObject.addRow(row);
                    }else{
                        int errorGroupId = hashMap.get(resourceID);
                        // Only rows whose group actually changed are marked for update.
                        if (Integer.parseInt(row.get("PRE_ERROR_GROUP_ID").toString()) != errorGroupId) {
                            row.set("PRE_ERROR_GROUP_ID", errorGroupId);
                            dataObject.updateRow(row);
                        }
                    }
                }
                // Each batch is written on its own, so an exception keeps the batches already
                // written and skips every later one.
                DataAccess.update(dataObject);
                if(size > 1000){
                    size = size-1000;
                    limit = limit+1000;
                }else if(limit < 1000){
                    iterator = false;
                }else{
                    i = limit;
                    limit = limit + size;
                    size = size-size;
                }
            } catch (Exception e) {
                logger.log(Level.WARNING, "Exception in addOrUpdatePreErrorGroup : ", e);
                iterator = false;
            }

        }
    }

    /**
     * To set the resource for NO Error group
     */
    public SelectQuery getResourcesInPreDeploymentErrorGroup(long collectionID) {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PatchDeployedTimeForColln"));
        selectQuery.addSelectColumn(Column.getColumn("PatchDeployedTimeForColln","RESOURCE_ID"));
        Criteria  criteria = new Criteria(Column.getColumn("PatchDeployedTimeForColln","COLLECTION_ID"),collectionID,0);
        // Only resources currently assigned a nonzero pre-deployment group; the caller resets the
        // ones no longer matched.
        criteria = criteria.and(new Criteria(Column.getColumn("PatchDeployedTimeForColln","PRE_ERROR_GROUP_ID"),0,1));
        selectQuery.setCriteria(criteria);
        try {
            logger.log(Level.FINEST,"getResourcesInPreDeploymentErrorGroup SelectQuery : {0}",new Object[]{RelationalAPI.getInstance().getSelectSQL(selectQuery)});
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in getResourcesInPreDeploymentErrorGroup : ",e);
        }
        return selectQuery;
    }

    public HashSet<Long> getResourcesForQuery(SelectQuery selectQuery){
        HashSet<Long> hashSet = new HashSet<>();
        try {
            DMDataSetWrapper dmDataSetWrapper = DMDataSetWrapper.executeQuery(selectQuery);
            while(dmDataSetWrapper != null && dmDataSetWrapper.next()){
                // Any failure yields the ids read so far, often an empty set, which the caller
                // cannot tell apart from a query with no matching resources.
                hashSet.add((long) (Long)dmDataSetWrapper.getValue("RESOURCE_ID"));
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in getResourcesForQuery : ",e);
        }
        return hashSet;
    }
}
