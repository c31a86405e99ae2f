/*
 * Works out which managed resources need their patch summaries rebuilt, then drives the rebuild
 * for them. The entry points pick resources in different ways: by collection, by custom group, by
 * patch list, as a single resource, or through the incremental or full scan in initiateSummaryGen.
 * All of them pass the result to initiateResourceAndDeploymentSummaryGen as a list of long pairs,
 * {resourceId, customerId}. That method sends per-customer batches to PatchSummaryUtil, hands the
 * whole list to ResourceDeploymentSummaryGenHandler, and for non-scan runs calls
 * PatchReportHandler once per customer. The stored LastSummaryGenTime links one run to the next:
 * fetchValidResourceId reads it, and setResourceSummaryGenInterval overwrites it afterwards. Each
 * initiate method logs and swallows its exceptions instead of throwing them.
 */
package com.adventnet.sym.server.patch.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.patch.report.PatchReportHandler;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.patch.util.PatchUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class initiate three important functionality as follows:
 * 
 * <p>
 * 
 * * Resource Summary Generation </p>
 * 
 * <p>
 * 
 * * Compliance Summary Generation </p>
 * 
 * <p>
 * 
 * * Deployment Summary Generation </p>
 * 
 * @see ResourceDeploymentSummaryGenHandler
 * @see PatchSummaryUtil
 */
public class PatchSummaryGenHandler {
    
    /**
     * The logger is looked up by the name "PatchSummaryLogger" rather than by class, so these
     * messages share a log with any other code that uses that name.
     */
    private static final Logger LOGGER = Logger.getLogger("PatchSummaryLogger");
    private static final String sourceClass = "PatchSummaryGenHandler";
    
    /**
     * Runs one scheduled pass: first collect the changed resources, then record the new interval
     * and time mark, and only then summarise. The stored time is advanced only if the collection
     * step succeeds.
     */
    public void initiateSummaryGen(Boolean isOnlySummaryGen, Properties props) {
        String methodName = "initiateSummaryGen";
        try {
            // The start time is taken before any query runs. Every change query compares with >=,
            // so a change written while the queries run is at or after this mark and is picked up
            // again on the next pass.
            Long runStartTime = System.currentTimeMillis();
            // If a query fails after the stored time was read, fetchValidResourceId throws.
            // Control then jumps to the catch below, so the stored time is not moved past
            // resources that were never collected.
            List<long[]> resourceList = fetchValidResourceId();
            // This must come after fetchValidResourceId, because it overwrites the
            // LastSummaryGenTime value that the fetch uses as its lower bound.
            setResourceSummaryGenInterval(props, runStartTime);
            // With an empty list no summary work is done, but the interval and time mark have
            // still been updated above.
            if(resourceList.size() > 0)
                initiateResourceAndDeploymentSummaryGen(resourceList, isOnlySummaryGen, props);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception in: PatchSummaryGenHandler : initiateSummaryGen : ", ex);
        }
    }
    
    /**
     * Central worker for every entry point. Each element of resourceList is a long[2] holding the
     * resource id at index 0 and the customer id at index 1. Flags read from properties choose
     * which of three stages run: per-resource summary, deployment summary and patch report update.
     */
    public void initiateResourceAndDeploymentSummaryGen(List<long[]> resourceList, Boolean isOnlySummaryGen, Properties properties) {
        String methodName = "initiateResourceAndDeploymentSummaryGen";
        try {
            // A null properties object throws here, and the failure is logged by the catch at the
            // end of the method.
            LOGGER.log(Level.INFO, "{0}, Properties: {1}", new Object[]{methodName, properties.toString()});
            // Both flags are cast straight to Boolean, so they must be stored as Boolean objects.
            // A String value throws ClassCastException, which is logged, and none of the stages
            // run.
            Boolean isScan = (Boolean) properties.getOrDefault("isScan",Boolean.TRUE);
            Boolean isDeploymentSummary = (Boolean) properties.getOrDefault("triggerDeploymentSummary",Boolean.TRUE);
            // This flag is parsed through String.valueOf, so it accepts either a Boolean or the
            // text "true" or "false". Any other text counts as false.
            Boolean isOnlyDeploymentSummary = Boolean.valueOf(String.valueOf(properties.getOrDefault("isOnlyDeploymentSummary",Boolean.FALSE)));
            Long startTime = System.currentTimeMillis();
            
            // Forcing isScan to true here skips the scan block (which also needs the
            // only-deployment flag to be false) and the non-scan report block. What remains is the
            // deployment summary, if isOnlySummaryGen is false.
            if(isOnlyDeploymentSummary) {
                isScan = Boolean.TRUE;
            }
            if(isScan && !isOnlyDeploymentSummary) {
            	//Customer+Resource_ID based Iteration
                Map<Long,List<List<Long>>> custToResBatchListMap= splitResourceCXWiseIntoBatches(resourceList,500);
                
                for(Map.Entry<Long,List<List<Long>>> cusToResBatchList : custToResBatchListMap.entrySet())	{	
                	for(List<Long> resList : cusToResBatchList.getValue())	{
                		// This cast holds because splitResourceCXWiseIntoBatches creates every
                		// batch as an ArrayList.
                		new PatchSummaryUtil().summaryGenerationForResource((ArrayList) resList, cusToResBatchList.getKey());
                	}
                }
            }
            // isOnlySummaryGen is unboxed here, so a null value throws and is logged. The
            // deployment and report stages then do not run.
            if (!isOnlySummaryGen) {
                if (isDeploymentSummary) {
                // The deployment summary receives the full list in one call, not batched or split
                // by customer.
                new ResourceDeploymentSummaryGenHandler().resourceDeploymentSummaryInitiator(resourceList, properties);
                }
                if(!isScan) {
                	// Non-scan runs regroup the pairs into customer id → list of resource ids.
                	// PatchReportHandler is then called once per customer.
                	HashMap<Long, ArrayList<Long>> cusToRes = new HashMap<>();	
                	for(long[] res: resourceList)	{
                		ArrayList<Long> resList = cusToRes.getOrDefault(res[1], new ArrayList<>());
                		resList.add(res[0]);
                		cusToRes.put(res[1], resList);
                	}
                	// This value is cast to String, so it must be stored as text. Only "true"
                	// (case-insensitive) stops the report update; a missing key means false.
                	Boolean noUpdatePatchReport = Boolean.valueOf((String) properties.getOrDefault("noUpdatePatchReport","false"));
                	if (!noUpdatePatchReport) {
                		for(Map.Entry<Long, ArrayList<Long>> map: cusToRes.entrySet()) {
                			// These two keys are overwritten on each loop and stay in the caller's
                			// Properties after the method returns, still holding the last customer
                			// handled.
                			properties.put("customerId", map.getKey());
                			properties.put("RESOURCE_LIST", map.getValue());
                			LOGGER.log(Level.INFO, "Generating patch summary after again as only approved patches considered for health ");
                			new PatchReportHandler().updatePatchStatus(properties);
                		}
                	}
                }
            }
            // The timing covers only the stages; the flag reads and the work done by the calling
            // entry point are not included.
            Long endTime = System.currentTimeMillis();
            LOGGER.log(Level.INFO, "Time taken (ms): "+ (endTime-startTime)+ ", total res: "+ resourceList.size());
        } catch(Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception in: PatchSummaryGenHandler : initiateResourceAndDeploymentSummaryGen : ", ex);
        }
    }

    /**
     * Wraps one resource as a single {resourceId, customerId} pair and runs every stage that the
     * flags allow, because isOnlySummaryGen is passed as FALSE.
     */
    public void initiateResourceAndDeploymentSummaryForResourceID (Long resourceID, Long customerID, Properties pros) {
        String methodName = "initiateResourceAndDeploymentSummaryForResourceID"; 
        try {    
            // A missing id returns quietly without logging, so nothing is summarised.
            if ((resourceID == null) || (customerID == null)) {
                return;
            }
            LOGGER.log(Level.INFO, "Initiating RDS for ResourceID: {0}", new Object[]{resourceID});
            ArrayList resList = new ArrayList();
            // The raw ArrayList holds one long[] in the same index layout that
            // initiateResourceAndDeploymentSummaryGen expects.
            resList.add(new long[]{resourceID,customerID});
            initiateResourceAndDeploymentSummaryGen(resList,Boolean.FALSE,pros);
        }
        catch(Exception ex){
            LOGGER.log(Level.SEVERE, "Exception in: PatchSummaryGenHandler : initiateResourceAndDeploymentSummaryForResourceID : ", ex);
        }
    }
    
    /**
     * Selects every member of the collection whose MANAGED_STATUS is 61, turns each member into a
     * {resourceId, customerId} pair and summarises the set.
     */
    public void initiateResourceAndDeploymentSummaryForCollectionID (Long collectionID, Boolean isOnlySummaryGen, Properties props) {
        String methodName = "initiateResourceAndDeploymentSummaryForCollectionID";
        try {
            LOGGER.log(Level.INFO, "Initiating RDS for collectionID: {0}, isOnlySummaryGen: {1} ", new Object[]{collectionID, isOnlySummaryGen});
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CollnToResources")); 

            selectQuery.addSelectColumn(new Column("CollnToResources", "COLLECTION_ID"));
            selectQuery.addSelectColumn(new Column("Resource", "RESOURCE_ID"));
            selectQuery.addSelectColumn(new Column("Resource", "CUSTOMER_ID"));
            // Both joins are inner joins, so a member without a ManagedComputer row or a Resource
            // row is dropped.
            selectQuery.addJoin(new Join("CollnToResources","ManagedComputer",new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN)); 
            selectQuery.addJoin(new Join("CollnToResources","Resource",new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
           
            
            // The MANAGED_STATUS = 61 filter appears in every resource-selecting query in this
            // class, so all entry points work on the same kind of resource.
            Criteria criteria = (new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"), collectionID, QueryConstants.EQUAL)).and(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, QueryConstants.EQUAL));
            selectQuery.setCriteria(criteria);
            
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            List<long[]> resList = new ArrayList();
            if (dataObject != null && !dataObject.isEmpty()) {
                // Pairs are read from the Resource rows of the result; the CollnToResources column
                // is selected but never read back.
                Iterator iterator = dataObject.getRows("Resource");
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    long[] resToCus = new long[2];
                    resToCus[0] = (long) row.get("RESOURCE_ID");
                    resToCus[1] = (long) row.get("CUSTOMER_ID");  
                    resList.add(resToCus);
                }
            }
            // An empty result is still passed on, unlike initiateSummaryGen, so the flag-driven
            // stages run with an empty list.
            initiateResourceAndDeploymentSummaryGen(resList, isOnlySummaryGen, props);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception in: PatchSummaryGenHandler : initiateResourceAndDeploymentSummaryForCollectionID : ", ex);
        }
    }
    
    /**
     * Same shape as the collection path, but membership comes from custom group relations and
     * covers all group ids linked to the given group.
     */
    public void initiateResourceAndDeploymentSummaryGenForCustomGroup (Long customGroup, Boolean isOnlySummaryGen, Properties props) {
        String methodName = "initiateResourceAndDeploymentSummaryGenForCustomGroup";
        try {
            LOGGER.log(Level.INFO, "Initiating RDS for customGroup: {0}, isOnlySummaryGen: {1} ", new Object[]{customGroup, isOnlySummaryGen});
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CustomGroupMemberRel")); 

            selectQuery.addSelectColumn(new Column("CustomGroupMemberRel", "GROUP_RESOURCE_ID"));
            selectQuery.addSelectColumn(new Column("Resource", "RESOURCE_ID"));
            selectQuery.addSelectColumn(new Column("Resource", "CUSTOMER_ID"));
            // The member resource id is joined to ManagedComputer, and Resource is reached through
            // ManagedComputer rather than directly from the relation table.
            selectQuery.addJoin(new Join("CustomGroupMemberRel","ManagedComputer",new String[]{"MEMBER_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN)); 
            selectQuery.addJoin(new Join("ManagedComputer","Resource",new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
           
            // The group id set from PatchUtils feeds an IN criterion, so members of every returned
            // group are included in a single query.
            Set groupIdSet = PatchUtils.getAllAssociatedGroupId(customGroup); 
            Criteria criteria = (new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), groupIdSet.toArray(), QueryConstants.IN)).and(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, QueryConstants.EQUAL));
            selectQuery.setCriteria(criteria);
            
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            List<long[]> resList = new ArrayList();
            if (dataObject != null && !dataObject.isEmpty()) {
                Iterator iterator = dataObject.getRows("Resource");
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    long[] resToCus = new long[2];
                    resToCus[0] = (long) row.get("RESOURCE_ID");
                    resToCus[1] = (long) row.get("CUSTOMER_ID");  
                    resList.add(resToCus);
                }
            }
            initiateResourceAndDeploymentSummaryGen(resList, isOnlySummaryGen, props);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception in: PatchSummaryGenHandler : initiateResourceAndDeploymentSummaryGenForCustomGroup : ", ex);
        }
    }
    
    /**
     * Sets the stored LastSummaryGenTime to 0 before running a normal pass. This makes
     * fetchValidResourceId take its full-scan path instead of the change-based path.
     */
    public void initiateResourceAndDeploymentSummaryGenForAllResources (Boolean isOnlySummaryGen, Properties props) {
        String methodName = "initiateResourceAndDeploymentSummaryGenForAllResources";
        try {
            LOGGER.log(Level.INFO, "Initiating RDS for All Resources, isOnlySummaryGen: {0}", new Object[]{isOnlySummaryGen});
            new PatchResourceSummaryUtil();
            PatchResourceSummaryUtil.addOrUpdatePatchReportDetails("LastSummaryGenTime",0L);
            // initiateSummaryGen writes a new LastSummaryGenTime, so the zero lasts only for this
            // run. The exception is when setResourceSummaryGenInterval fails, in which case the
            // zero stays stored.
            initiateSummaryGen(isOnlySummaryGen, props);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception in: PatchSummaryGenHandler : initiateResourceAndDeploymentSummaryGenForAllResources : ", ex);
        }
    }
    
    /**
     * Finds the managed resources that have AffectedPatchStatus rows for any of the given patches,
     * then summarises them as {resourceId, customerId} pairs.
     */
    public void initiateResourceAndDeploymentSummaryByPatch(List<Long> patchIDList, Boolean isOnlySummaryGen, Properties props) {
        String methodName = "initiateResourceAndDeploymentSummaryByPatch";
        try {
            LOGGER.log(Level.INFO, "Initiating RDS for PatchID's: {0}, isOnlySummaryGen: {1} ", new Object[]{String.valueOf(patchIDList), isOnlySummaryGen});
            // A null or empty list returns early, after the log line has already been written.
            if(patchIDList == null || patchIDList.size() == 0) {
                return;
            }
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AffectedPatchStatus"));
            selectQuery.addJoin(new Join("AffectedPatchStatus","ManagedComputer",new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            Column resourceColumn = new Column("Resource", "RESOURCE_ID");
            selectQuery.addSelectColumn(resourceColumn);
            selectQuery.addSelectColumn(new Column("Resource", "CUSTOMER_ID"));
            // PATCH_ID is compared against the whole patch array using comparator constant 8,
            // combined with the MANAGED_STATUS filter.
            Criteria criteria = (new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, QueryConstants.EQUAL)).and(Column.getColumn("AffectedPatchStatus", "PATCH_ID"), patchIDList.toArray(), 8);
            selectQuery.setCriteria(criteria);
            List<long[]> resList = new ArrayList();
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            if (dataObject != null && !dataObject.isEmpty()) {
                Iterator iterator = dataObject.getRows("Resource");
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    long[] resToCus = new long[2];
                    resToCus[0] = (long) row.get("RESOURCE_ID");
                    resToCus[1] = (long) row.get("CUSTOMER_ID");  
                    resList.add(resToCus);
                }
            }
            initiateResourceAndDeploymentSummaryGen(resList, isOnlySummaryGen, props);
        } catch(Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception in: PatchSummaryGenHandler : initiateResourceAndDeploymentSummaryByPatch : ", ex);
        }
    }
    
    /**
     * Builds the {resourceId, customerId} pairs to summarise on this run. With a stored time of 0
     * it lists every qualifying resource. Otherwise it merges five change queries, each limited to
     * records at or after the stored time, and keeps only the first occurrence of each resource
     * id.
     */
    private List<long[]> fetchValidResourceId() {
        String methodName = "fetchValidResourceId";
        ArrayList<long[]> validRecords = new ArrayList<>();
        Long lastSummaryGenTime = null;
        try {
            // If reading the stored value fails, lastSummaryGenTime stays null. The catch then
            // returns the empty list without rethrowing, and the caller still advances the stored
            // time.
            lastSummaryGenTime = Long.valueOf(PatchResourceSummaryUtil.getPatchReportDetails("LastSummaryGenTime"));
            HashSet<Long> resourceIDSet = new HashSet();
            // A stored value of 0 selects the full path. Any other value is treated as a lower
            // bound in milliseconds for the change queries.
            if(lastSummaryGenTime == 0) {
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Resource"));  

                // Both joins are left joins, but the criteria below test columns of the joined
                // tables. Only resources with a matching ManagedComputer row and a
                // LAST_SUCCESSFUL_SCAN of at least 0 qualify.
                selectQuery.addJoin(new Join("Resource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
                selectQuery.addJoin(new Join("Resource", "PatchClientScanStatus", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));

                selectQuery.addSelectColumn(new Column("Resource", "RESOURCE_ID"));
                selectQuery.addSelectColumn(new Column("Resource", "CUSTOMER_ID"));

                Criteria criteria = new Criteria(new Column("ManagedComputer", "MANAGED_STATUS"), 61, QueryConstants.EQUAL);
                criteria = criteria.and(new Criteria(new Column("PatchClientScanStatus", "LAST_SUCCESSFUL_SCAN"), lastSummaryGenTime, QueryConstants.GREATER_EQUAL));
                selectQuery.setCriteria(criteria);

                DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
                if (dataObject != null && !dataObject.isEmpty()) {
                    Iterator resTableIterator = dataObject.getRows("Resource");
                    while (resTableIterator.hasNext()) {
                        Row row = (Row) resTableIterator.next(); 
                        long[] resToCus = new long[2];
                        long resID = (long) row.get("RESOURCE_ID");
                        resToCus[0] = resID;
                        resToCus[1] = (long) row.get("CUSTOMER_ID"); 
                        validRecords.add(resToCus);
                    }
                }
                // The full path returns here, before resourceIDSet is ever used, so these pairs
                // are not deduplicated by this method.
                return validRecords;
            }
            // The first change source: resources whose affected-patch records were updated since
            // the stored time.
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AffectedPatchStatus"));
            selectQuery.addJoin(new Join("AffectedPatchStatus","Resource",new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));    
            selectQuery.addJoin(new Join("Resource","ManagedComputer",new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));   

            selectQuery.addSelectColumn(new Column("Resource","RESOURCE_ID"));
            selectQuery.addSelectColumn(new Column("Resource","CUSTOMER_ID"));

            Criteria criteria = new Criteria(new Column("ManagedComputer", "MANAGED_STATUS"), 61, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(new Column("AffectedPatchStatus", "UPDATED_TIME"), lastSummaryGenTime, QueryConstants.GREATER_EQUAL));
            selectQuery.setCriteria(criteria);

            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);

            if (dataObject != null && !dataObject.isEmpty()) {
                Iterator resTableIterator = dataObject.getRows("Resource");
                while (resTableIterator.hasNext()) {
                    Row row = (Row) resTableIterator.next(); 
                    long[] resToCus = new long[2];
                    long resID = (long) row.get("RESOURCE_ID");
                    // resourceIDSet is shared by all five sources. A resource reported by several
                    // of them is added once, with the customer id from the first source that
                    // returned it.
                    if(resourceIDSet.contains(resID)){
                        continue;
                    }
                    resToCus[0] = resID;
                    resToCus[1] = (long) row.get("CUSTOMER_ID");
                    resourceIDSet.add(resID);
                    validRecords.add(resToCus);
                }
            }
            // Second source: resources whose install status records changed since the stored time.
            selectQuery = new SelectQueryImpl(Table.getTable("InstallPatchStatus"));
            selectQuery.addJoin(new Join("InstallPatchStatus", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("Resource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));

            selectQuery.addSelectColumn(new Column("Resource", "RESOURCE_ID"));
            selectQuery.addSelectColumn(new Column("Resource", "CUSTOMER_ID"));

            criteria = new Criteria(new Column("ManagedComputer", "MANAGED_STATUS"), 61, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(new Column("InstallPatchStatus", "UPDATED_TIME"), lastSummaryGenTime, QueryConstants.GREATER_EQUAL));
            selectQuery.setCriteria(criteria);

            dataObject = SyMUtil.getPersistence().get(selectQuery);
            if(dataObject != null && !dataObject.isEmpty()) {
                Iterator resTableIterator = dataObject.getRows("Resource");
                while (resTableIterator.hasNext()) {
                    Row row = (Row) resTableIterator.next(); 
                    long[] resToCus = new long[2];
                    long resID = (long) row.get("RESOURCE_ID");
                    if(resourceIDSet.contains(resID)){
                        continue;
                    }
                    
                    resToCus[0] = resID;
                    resToCus[1] = (long) row.get("CUSTOMER_ID");
                    
                    resourceIDSet.add(resID);
                    validRecords.add(resToCus);
                }
            }

            // Third source: resources with affected-patch records deleted since the stored time.
            selectQuery = new SelectQueryImpl(Table.getTable("DeletedAffPatchStatus"));
            selectQuery.addJoin(new Join("DeletedAffPatchStatus", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("Resource", "ManagedComputer", new String[]{"RESOURCE_ID"},
                    new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));

            selectQuery.addSelectColumn(new Column("Resource", "RESOURCE_ID"));
            selectQuery.addSelectColumn(new Column("Resource", "CUSTOMER_ID"));

            criteria = new Criteria(new Column("ManagedComputer", "MANAGED_STATUS"), 61, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(new Column("DeletedAffPatchStatus", "UPDATED_TIME"), lastSummaryGenTime, QueryConstants.GREATER_EQUAL));
            selectQuery.setCriteria(criteria);

            dataObject = SyMUtil.getPersistence().get(selectQuery);
            if(dataObject != null && !dataObject.isEmpty()) {
                Iterator resTableIterator = dataObject.getRows("Resource");
                while (resTableIterator.hasNext()) {
                    Row row = (Row) resTableIterator.next(); 
                    long[] resToCus = new long[2];
                    long resID = (long) row.get("RESOURCE_ID");
                    if(resourceIDSet.contains(resID)){
                        continue;
                    }
                    resToCus[0] = resID;
                    resToCus[1] = (long) row.get("CUSTOMER_ID");
                    
                    resourceIDSet.add(resID);
                    validRecords.add(resToCus);
                }
            }
            
            // Fourth source: resources with declined affected-patch records updated since the
            // stored time.
            selectQuery = new SelectQueryImpl(Table.getTable("DeclinedAffPatchStatus"));
            selectQuery.addJoin(new Join("DeclinedAffPatchStatus", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("Resource", "ManagedComputer", new String[]{"RESOURCE_ID"},
                    new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));

            selectQuery.addSelectColumn(new Column("Resource", "RESOURCE_ID"));
            selectQuery.addSelectColumn(new Column("Resource", "CUSTOMER_ID"));

            criteria = new Criteria(new Column("ManagedComputer", "MANAGED_STATUS"), 61, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(new Column("DeclinedAffPatchStatus", "UPDATED_TIME"), lastSummaryGenTime, QueryConstants.GREATER_EQUAL));
            selectQuery.setCriteria(criteria);

            dataObject = SyMUtil.getPersistence().get(selectQuery);
            if(dataObject != null && !dataObject.isEmpty()) {
                Iterator resTableIterator = dataObject.getRows("Resource");
                while (resTableIterator.hasNext()) {
                    Row row = (Row) resTableIterator.next(); 
                    long[] resToCus = new long[2];
                    long resID = (long) row.get("RESOURCE_ID");
                    if(resourceIDSet.contains(resID)){
                        continue;
                    }
                    resToCus[0] = resID;
                    resToCus[1] = (long) row.get("CUSTOMER_ID");
                    
                    resourceIDSet.add(resID);
                    validRecords.add(resToCus);
                }
            }

            // Fifth source: resources that sit in a task's collection and are affected by a patch
            // that was added to that same collection since the stored time.
            selectQuery = new SelectQueryImpl(Table.getTable("TaskToCollection"));

            selectQuery.addJoin( new Join("TaskToCollection", "CollnToResources", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin( new Join("CollnToResources", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("ManagedComputer", "AffectedPatchStatus", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));

            // This join condition matches CollectionToPatch on both the collection id and the
            // patch id. A patch added to one collection therefore does not pull in resources that
            // reached the task only through a different collection.
            Criteria joinCrit = new Criteria(Column.getColumn("TaskToCollection", "COLLECTION_ID"), Column.getColumn("CollectionToPatch", "COLLECTION_ID"), QueryConstants.EQUAL);
            joinCrit = joinCrit.and(new Criteria(Column.getColumn("AffectedPatchStatus", "PATCH_ID"), Column.getColumn("CollectionToPatch", "PATCHID"), QueryConstants.EQUAL));
            selectQuery.addJoin(new Join("AffectedPatchStatus", "CollectionToPatch", joinCrit, Join.INNER_JOIN));

            selectQuery.addSelectColumn(new Column("Resource", "RESOURCE_ID"));
            selectQuery.addSelectColumn(new Column("Resource", "CUSTOMER_ID"));

            // ADDED_TIME is compared in seconds
            criteria = new Criteria(new Column("ManagedComputer", "MANAGED_STATUS"), 61, QueryConstants.EQUAL);
            // The millisecond mark is divided down to seconds with integer division. Example:
            // 12345678 ms is compared as 12345, so anything from 12345 seconds onward matches,
            // even a little before the exact mark.
            criteria = criteria.and(new Criteria(new Column("CollectionToPatch", "ADDED_TIME"), lastSummaryGenTime/1000, QueryConstants.GREATER_EQUAL));
            selectQuery.setCriteria(criteria);

            dataObject = SyMUtil.getPersistence().get(selectQuery);
            if(dataObject != null && !dataObject.isEmpty()) {
                Iterator resTableIterator = dataObject.getRows("Resource");
                while (resTableIterator.hasNext()) {
                    Row row = (Row) resTableIterator.next(); 
                    long[] resToCus = new long[2];
                    long resID = (long) row.get("RESOURCE_ID");
                    if(resourceIDSet.contains(resID)){
                        continue;
                    }
                    resToCus[0] = resID;
                    resToCus[1] = (long) row.get("CUSTOMER_ID");
                    
                    resourceIDSet.add(resID);
                    validRecords.add(resToCus);
                }
            }
        } catch (Exception ex) {
            // If a query fails partway through, the exception is passed on so that the caller
            // does not advance LastSummaryGenTime past resources that were not collected.
            LOGGER.log(Level.SEVERE, "Exception in: PatchSummaryGenHandler : fetchValidResourceId : ", ex);
            // Any failure after the stored time was read is rethrown, including failures on the
            // full-scan path, so initiateSummaryGen skips updating the time mark.
            if (lastSummaryGenTime != null) {
                throw new RuntimeException(ex);
            }
        }
        // The count logged covers only pairs kept after deduplication on the change path.
        LOGGER.log(Level.INFO, "fetchValidResourceId || Initiating Summary Generation for: "+ validRecords.size() + " Agents");
        return validRecords;
    } 

    /**
     * Counts the agents selected by the scope and installation-status criteria, derives the
     * summary interval from that count, and writes the interval and the new LastSummaryGenTime in
     * one update. It may also clear the noResourceSummarySchedulerExec flag.
     */
    private void setResourceSummaryGenInterval(Properties props, Long runStartTime) {
        String methodName = "setResourceSummaryGenInterval";
        try { 
            SelectQuery query = new SelectQueryImpl( Table.getTable("ManagedComputer"));
            // The count uses SoMUtil's scope criteria combined with installation status 22, not
            // the MANAGED_STATUS filter used by the resource queries.
            query.setCriteria(SoMUtil.getInstance().getScopeCriteria().and(SoMUtil.getInstance().getInstallationStatusCriteria(22)));
            int agentCount = DBUtil.getRecordCount(query, "ManagedComputer", "RESOURCE_ID");
            
            // Both stored values are read as text. A missing fallBackResSummary counts as false,
            // and a missing noResourceSummarySchedulerExec defaults to "false".
            Properties patchReportProps = PatchResourceSummaryUtil.getPatchReportDetailsProps("fallBackResSummary","noResourceSummarySchedulerExec");
            String fallBackObj = (String) patchReportProps.getOrDefault("fallBackResSummary", null);
            Boolean noResSummary = Boolean.valueOf((String) patchReportProps.getOrDefault("noResourceSummarySchedulerExec", Boolean.FALSE.toString()));
            Boolean fallBack = fallBackObj == null ? Boolean.FALSE.booleanValue() : Boolean.parseBoolean(fallBackObj);
            Properties updatePatchReportProps = new Properties();
            // The flag is set back to false only when there are more than 100 agents, fallback is
            // off and the flag is currently true. In every other case the key is left out, so the
            // stored value is not touched.
            if (agentCount > 100 && !fallBack && noResSummary) {
                updatePatchReportProps.put("noResourceSummarySchedulerExec", Boolean.FALSE);
            }
            // For example, 7000 agents gives an interval of 9, because 7000 exceeds 5000 but not
            // 10000.
            int summaryGenIntervalTime = getTimeInterval(agentCount);
            updatePatchReportProps.put("PatchSummaryInterval",summaryGenIntervalTime);
            // A SCHEDULER_START_TIME supplied by the caller takes precedence over the start time
            // this pass captured.
            updatePatchReportProps.put("LastSummaryGenTime",props.getOrDefault("SCHEDULER_START_TIME",runStartTime));
            // On failure the catch only logs, so neither the interval nor LastSummaryGenTime is
            // written. The next pass then reuses the old lower bound.
            PatchResourceSummaryUtil.addOrUpdatePatchReportDetails(updatePatchReportProps);
        } catch (Exception exp) {
            LOGGER.log(Level.SEVERE, "Exception in: PatchSummaryGenHandler : setResourceSummaryGenInterval : ",exp);
        }
    }
    /**
     * Maps an agent count to an interval with strictly-greater thresholds: above 15000 gives 15,
     * above 10000 gives 12, above 5000 gives 9, above 2000 gives 6, and anything else gives 3. So
     * exactly 2000 gives 3, and 2001 gives 6.
     */
    private Integer getTimeInterval(Integer agentCount){
        int summaryGenIntervalTime = 3;
        if (agentCount > 15000) {
            summaryGenIntervalTime = 15;
        } else if (agentCount > 10000) {
            summaryGenIntervalTime = 12;
        } else if (agentCount > 5000) {
            summaryGenIntervalTime = 9;
        } else if (agentCount > 2000) {
            summaryGenIntervalTime = 6;
        }
        return summaryGenIntervalTime;
    }

    /**
     * Groups pairs by customer id, then cuts each customer's resource ids into batches of at most
     * batchSize, keeping input order within a customer. Duplicate resource ids are kept, and the
     * customer keys come back in HashMap order.
     */
    public Map<Long, List<List<Long>>> splitResourceCXWiseIntoBatches(List<long[]> resourceList, int batchSize)	{
    	Map<Long, List<List<Long>>> custToResMap = new HashMap<>();
    	for (long[] resource : resourceList) {
    	    List<List<Long>> resBatchList = custToResMap.getOrDefault( resource[1], new ArrayList<List<Long>>());
    		// A resource is appended to the customer's last batch only while that batch has room.
    		// Example with batchSize 2: a, b and c for one customer give [[a, b], [c]].
    		if((resBatchList.size() > 0 && resBatchList.get(resBatchList.size() - 1).size() < batchSize))	{
    			resBatchList.get(resBatchList.size() - 1).add(resource[0]);
    		}	
    		else	{
    			// A new batch starts with just this resource. With batchSize 0 or 1, every
    			// resource therefore ends up in a batch of its own.
    			resBatchList.add(new ArrayList<Long>(Collections.singletonList(resource[0])));
    			// The map entry is written only when a new batch is created. Later appends change
    			// the list that is already stored in the map.
    			custToResMap.put(resource[1],resBatchList);
    		}
    	}
    	return custToResMap;
    }
}
