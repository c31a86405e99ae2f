/*
 * Regenerates patch summary data for summary scopes on a schedule. On SAS, once a previous run
 * time exists, executeTask first checks a stored in-progress flag and releases it when it is three
 * or more hours old. It then skips runs that come too soon for the managed agent count, and
 * finally takes a lock and records when it was taken. Next it regenerates every scope queued in
 * SummaryReqScopes, in batches of 100 per scope type, and clears that queue. Patch and resource
 * IDs changed since the last run, gathered by fetchPatchAndResourcelist, pick the customer (MSP
 * only), technician and remote-office scopes that get a diff summary, each excluding scopes
 * already done.
 */
package com.me.uems.patch_mgmt.task;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.patch.report.ScopePatchReportHandler;
import com.adventnet.sym.server.patch.util.BOSummaryUtil;
import com.adventnet.sym.server.patch.util.PatchSummaryUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.summaryscope.utils.SummaryScopeConstants;
import com.me.uems.patch_mgmt.office_ctr_settings.util.OfficeCTRUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SummaryGenerationTask implements SchedulerExecutionInterface {
    
    private Logger logger = Logger.getLogger("PatchReportsLogger"); 

    /**
     * Used only in the message logged when closing the data set or connection fails.
     */
    private static String sourceClass = "SummaryGenerationTask";
    
    /**
     * Groups the IDs of scopes listed in SummaryReqScopes by scope type. Never returns null: on a
     * query failure the error is logged and rethrown as an unchecked exception.
     */
    public Map<Integer, ArrayList<Long>> getScopeIDsForScopetype() {
        Connection conn = null;
        
        DataSet dataSet = null;
        
        Map<Integer, ArrayList<Long>> scopemap = new HashMap <Integer,ArrayList<Long>>();
        try {
             SelectQuery query =null;

            // The inner join limits the result to scopes that have a pending SummaryReqScopes row;
            // a scope with several such rows is added once per row.
            query =  new SelectQueryImpl(Table.getTable("SummaryScopeDefn"));
            query.addSelectColumn(Column.getColumn("SummaryScopeDefn", "*"));
            Join join = new Join("SummaryScopeDefn", "SummaryReqScopes", new String[] { "SUMMARY_SCOPE_ID" }, new String[] { "SUMMARY_SCOPE_ID" }, Join.INNER_JOIN);
            query.addJoin(join);
                   
            conn = RelationalAPI.getInstance().getConnection();
            dataSet = RelationalAPI.getInstance().executeQuery(query, conn);
            
            if(dataSet != null){
                while(dataSet.next()){
                    // Values are read by position from a "*" select, so this depends on
                    // SummaryScopeDefn's column order: column 1 must be the scope ID and column 2
                    // the scope type, or the casts fail.
                    Integer SCOPETYPE =  (Integer) dataSet.getValue(2);
                    Long SUMMARY_SCOPE_ID = (Long) dataSet.getValue(1);
                    if(!scopemap.containsKey(SCOPETYPE)){
                        scopemap.put(SCOPETYPE,new ArrayList<Long>());
                    }
                    scopemap.get(SCOPETYPE).add(SUMMARY_SCOPE_ID);
                    
                }
            }
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "Caught exception while Fetching scope Ids mapped To specific ScopeType ", ex);
            // executeTask catches this, so a failure here also skips clearing the queue and
            // advancing the last-run time.
            throw new RuntimeException(ex);
        } finally{
            // Close failures are only logged, so the map built so far is still returned.
            try{
                if (dataSet != null) {
                    dataSet.close();
                }
                if (conn != null) {
                    conn.close();
                }
            }catch(Exception ex){
                logger.log(Level.SEVERE, "Exception occurred in Class ::"+sourceClass+" for scopeid the Exception is "+ex.getMessage());
            }
        }
        return scopemap;
    }
    
    @Override
    public void executeTask(Properties taskProps) {
        CustomerInfoUtil.getInstance().getCustomerId();
        Long currentSummaryTime = System.currentTimeMillis();
        Long lastSummaryGeneratedTime = PatchSummaryUtil.getInstance().getLastTechSummaryTaskTime();
        // Throttling and locking apply only on SAS and only after a first recorded run; otherwise
        // generation starts straight away.
        if (CustomerInfoUtil.isSAS() && lastSummaryGeneratedTime > 0) {
            boolean isLockAcquired = Boolean.parseBoolean(PatchUtil.getInstance().getPatchReportParamValue("IS_PATCH_SUMMARY_GENERATION_IN_PROGRESS"));
            Long lastSchedulerLockedTime = PatchUtil.getInstance().getLastPatchSummarySchedulerLockedTime();
            // Whole hours, truncated: a lock taken 2h59m ago gives 2, so it still counts as held.
            Long timeDiffInHrs = (currentSummaryTime - lastSchedulerLockedTime)/(60 * 60 * 1000);
            // A flag set three or more hours ago is treated as stale and released, and this run
            // continues; a fresher flag makes this run return.
            if(isLockAcquired && timeDiffInHrs >= 3) {
                PatchUtil.getInstance().releasePatchScopeSummaryLock();
            } else if(isLockAcquired){
                logger.log(Level.INFO, "Another task is running, hence skipping");
                return;
            }
            //Logic to take longer interval for summary generation based on agent count.
            long timeDiff = (currentSummaryTime - lastSummaryGeneratedTime) / (60*1000);
            try {
                SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedComputer"));
                // Counts ManagedComputer rows that are in scope and have installation status 22.
                query.setCriteria(
                        SoMUtil.getInstance().getScopeCriteria().and(SoMUtil.getInstance().getInstallationStatusCriteria(22)));
                int agentCount = DBUtil.getRecordCount(query, "ManagedComputer", "RESOURCE_ID");
                // Thresholds are tested from largest to smallest, so each agent count gets only
                // its own minimum interval; below 100 agents there is no wait.
                if (agentCount >= 10000 && timeDiff < 60) {
                    return;
                } else if (agentCount >= 1000 && timeDiff < 30) {
                    return;
                } else if (agentCount >= 200 && timeDiff < 15) {
                    return;
                } else if (agentCount >= 100 && timeDiff < 10) {
                    return;
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception in Skipping Summary Generation For Large Customers"+e);
            }
            boolean acquireLock = PatchUtil.getInstance().acquirePatchScopeSummaryLock();
            if(!acquireLock){
                logger.log(Level.INFO, "Another task is running, hence skipping the schedule now.");
                return;
            }
            // Later runs read this value at the staleness check above.
            PatchUtil.getInstance().addorUpdatePatchReportParamValue("LAST_PATCH_SCHEDULER_LOCKED_TIME", currentSummaryTime.toString());
        }
        try {
            List techScopeList = new ArrayList();
            List summaryReqScopeList = new ArrayList();
            ScopePatchReportHandler reportHandler = new ScopePatchReportHandler();
            BOSummaryUtil boSummaryUtil = new BOSummaryUtil();
            boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
            Map<Integer, ArrayList<Long>> ScopeList = getScopeIDsForScopetype();
            Set<Integer> scopetype = ScopeList.keySet();
            for(Integer type : scopetype){
                if(!ScopeList.get(type).isEmpty()){
                    List<Long> scopeList = ScopeList.get(type);
                    Long[] splitPatchList = scopeList.toArray(new Long[0]);
                    Long[] scopelistall = splitPatchList;
                    // Every queued scope ID is kept here so the customer, technician and
                    // remote-office passes below do not regenerate it a second time.
                    summaryReqScopeList.addAll(scopeList);
                    int sizeall = scopelistall.length;
                    // Ceiling division into batches of 100. For 250 scopes this gives 3 turns
                    // covering [0,100), [100,200) and [200,250); the min() clamps the last batch.
                    int splitTurnsall = (sizeall + 99)/100;
                    int startall = 0;
                    int endall = 100;
                    for(int i=0;i< splitTurnsall;i++){
                        splitPatchList = Arrays.copyOfRange(scopelistall, startall, Math.min(endall, sizeall));
                        logger.log(Level.INFO, "type :"+type+"splitPatchList::"+Arrays.toString(splitPatchList));
                        reportHandler.generateScopeSummary(splitPatchList, type, null);
                        startall= endall;
                        endall+= 100;
                    }
                    if(splitTurnsall ==0){
                        logger.log(Level.INFO, "type :"+type+"scopeListComplete"+Arrays.toString(scopelistall));
                        reportHandler.generateScopeSummary(scopelistall, type, null);
                    }
                    
                }
            }
            // Reached only when every batch succeeds; any exception skips this, so the scopes stay
            // queued for the next run.
            PatchUtil.getInstance().clearSummaryRequiredScopes();
            
            // Sets merge IDs across the three status tables, so a patch or resource changed in
            // several of them is counted once.
            Set patchSet = new HashSet();
            Set resourceSet = new HashSet();
            // Rows whose UPDATED_TIME is at or after the last successful run are included.
            fetchPatchAndResourcelist("AffectedPatchStatus", patchSet, resourceSet, lastSummaryGeneratedTime);
            
            fetchPatchAndResourcelist("InstallPatchStatus", patchSet, resourceSet, lastSummaryGeneratedTime);
            
            fetchPatchAndResourcelist("DeletedAffPatchStatus", patchSet, resourceSet, lastSummaryGeneratedTime);
            
            List patchList = new ArrayList(patchSet);
            List resourceList = new ArrayList(resourceSet);
            List boSummaryList = new ArrayList();
            // With no changed patches, the customer and technician passes are skipped and
            // boSummaryList stays empty, but remote-office generation below still runs.
            if (!patchList.isEmpty()) {
                logger.log(Level.INFO,
                           "SummaryGenerationTask : Going to initiate diff summary generation for patches: " +
                           patchList + "resources: " + resourceList);

                // Technicians holding these roles over the changed resources have their scopes
                // refreshed.
                List<String> roleList = new ArrayList<>();
                roleList.add("PatchMgmt_Read");
                roleList.add("VulnerabilityMgmt_Read");
                roleList.add("Report_Read");
                // For MSP, the scopes of customers owning the changed resources are regenerated
                // for the changed patches only, minus the queued scopes.
                if (isMSP){
                    List customerList = PatchUtil.getInstance().getCustomerIDListForResources((Long[]) resourceList.toArray(new Long[0]));
                    logger.log(Level.INFO,
                                            "SummaryGenerationTask : Going to initiate diff summary generation for customers: " +
                                            customerList);
                    List customerScopeList = PatchUtil.getInstance().getSummaryScopeIdForCustomer((Long[]) customerList.toArray((Long[]) customerList.toArray(new Long[0])));
                    customerScopeList.removeAll(summaryReqScopeList);
                    if(customerScopeList.size()> 0){
                        reportHandler.generateScopeSummary((Long[]) customerScopeList.toArray(new Long[0]),
                                                           (Long[]) patchList.toArray(new Long[0]));
                    } 
                    

                }
                List techList = PatchSummaryUtil.getInstance().getLoginIDsForResourceIDs((Long[]) resourceList.toArray(new Long[0]), roleList);
                techScopeList = PatchUtil.getInstance().getSummaryScopeIdForTechnicians((Long[]) techList.toArray(new Long[0]));
                // The filtered technician scopes are also removed from the remote-office list
                // further down.
                techScopeList.removeAll(summaryReqScopeList);
                if(techScopeList.size()>0){
                    logger.log(Level.INFO,
                               "SummaryGenerationTask : Going to initiate diff summary generation for techs: {0}", techList);
                    reportHandler.generateScopeSummary((Long[]) techScopeList.toArray(new Long[0]),
                                                       (Long[]) patchList.toArray(new Long[0]));
                }
                if (!resourceList.isEmpty()) {
                    boSummaryList.addAll(boSummaryUtil.getRemoteOfficeArrayForResources((Long[]) resourceList.toArray(new Long[0]),
                                                                                        Boolean.FALSE));
                }
            }
            List<Long> boScopeList = PatchUtil.getInstance().getSummaryScopeIdForRemoteOffice(boSummaryList);
            logger.log(Level.INFO,
                       "SummaryGenerationTask : Going to initiate RO summary generation for Branchoffice:{0} ",
                       boScopeList);
            /*Methods to Remove Bo which are already selected after tech*/
            boScopeList.removeAll(summaryReqScopeList);
            boScopeList.removeAll(techScopeList);
            OfficeCTRUtil.getInstance().addOrUpdateOfficeLanguages();
            // Called even when boScopeList is empty after filtering.
            reportHandler.generateScopeSummary(boScopeList.toArray(new Long[0]),
                                               SummaryScopeConstants.REMOTE_OFFICE.intValue());
            // The run's start time is stored rather than its end time, so rows updated while the
            // run was in progress fall at or after it and are picked up next time.
            PatchSummaryUtil.getInstance().setLastTechSummaryTaskTime(String.valueOf(currentSummaryTime));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "SummaryGenerationTask : Exception while generating summary", e);
        }
        // Sits outside the try, so it runs after success or a logged failure, and also on the
        // non-SAS path; the early returns above skip it.
        PatchUtil.getInstance().releasePatchScopeSummaryLock();
    }

    /**
     * This api is used to fetch all the patches and their resources 
     * from the tables specified.
     * @param tablename - The table name from which the data is to be fetched. This must match the table name in db
     * @param patchSet - Set object which will contain the patches
     * @param resourceSet - Set object which will contain the resources
     * @param lastSummaryGeneratedTime - Last Tech Summary Task time
    */
    public void fetchPatchAndResourcelist(String tablename, Set patchSet, Set resourceSet, 
                                          Long lastSummaryGeneratedTime) {
        try {
            DataObject patchDO = new WritableDataObject();
            // 1-based start index of the current page.
            int i = 1;
            // Pages of 5000 rows are read until a page comes back empty. With 12000 matching rows,
            // queries start at 1, 5001, 10001 and 15001, and the fourth, empty result ends the
            // loop.
            do {
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tablename));
                selectQuery.addSelectColumn(new Column(tablename, "RESOURCE_ID"));
                selectQuery.addSelectColumn(new Column(tablename, "PATCH_ID"));
                Criteria criteria =
                    new Criteria(Column.getColumn(tablename, "UPDATED_TIME"), lastSummaryGeneratedTime,
                                 QueryConstants.GREATER_EQUAL);
                selectQuery.setCriteria(criteria);
                // Only on MSSQL is an order on RESOURCE_ID added, which gives that database's
                // ranged query a fixed row order.
                if (DBUtil.getActiveDBName().equalsIgnoreCase("mssql")) {
                    SortColumn sc = new SortColumn(new Column(tablename, "RESOURCE_ID"), false);
                    selectQuery.addSortColumn(sc);
                }
                int startIndex = i;
                int size = 5000;
                selectQuery.setRange(new Range(startIndex, size));
                patchDO = SyMUtil.getPersistence().get(selectQuery);
                if (patchDO != null && !patchDO.isEmpty()) {
                    Iterator itr = patchDO.getRows(tablename);
                    while (itr.hasNext()) {
                        Row row = (Row) itr.next();
                        // Null rows are skipped; the sets drop duplicate IDs.
                        if (row != null) {
                            Long patchID = (Long) row.get("PATCH_ID");
                            Long resourceID = (Long) row.get("RESOURCE_ID");
                            patchSet.add(patchID);
                            resourceSet.add(resourceID);
                        }
                    }
                }
                i+= size;
            } while (patchDO != null && !patchDO.isEmpty());
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "SummaryTask : Exception while fetching patch and resource list", ex);
            // Rethrown unchecked, so executeTask's catch aborts the whole generation rather than
            // working from partial ID sets.
            throw new RuntimeException(ex);
        }
    }
}
