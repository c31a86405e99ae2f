package com.adventnet.sym.server.patch.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.filter.TargetHandler;
import com.adventnet.sym.server.patch.epm.EPMPatchUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.uems.patch_mgmt.deployment.test_group.core.TestGroupHandler;
import com.me.uems.patch_mgmt.patch_database_settings.util.PatchDBHandler;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PatchConfigUtil {

    private static Logger logger = Logger.getLogger("PatchManagementLogger");

    /**
     * Returns 0 when manual patch approval is off for the collection's customer, when no row comes
     * back, or on any exception, so callers cannot tell these cases apart.
     */
    public int getUnApprovedPatchCountForColln(Long collId) {
        int unapprovedPatchCount = 0;
        Connection conn = null;
        DataSet ds = null;
        try{
            Long customerId = TargetHandler.getInstance().getCustomerIDForCollnID(collId);
            boolean isManualApprovedEnabled = PatchUtil.getInstance().isgeneralPatchSettingsEnabled(customerId, "PATCH_APPROVAL");
            if(!isManualApprovedEnabled){
                return unapprovedPatchCount;
            }
            SelectQuery query = new SelectQueryImpl(Table.getTable("CollectionToPatch"));
            Criteria capsJoinCrit1 = new Criteria(Column.getColumn("CollectionToPatch", "PATCHID"), Column.getColumn("ScopeAffPatchStatus", "PATCH_ID"), QueryConstants.EQUAL);
            // Restricts the affected-status join to the customer's summary scope, so the same
            // patch is not counted once per scope.
            Criteria capsJoinCrit2 = new Criteria(Column.getColumn("ScopeAffPatchStatus", "SUMMARY_SCOPE_ID"), PatchUtil.getInstance().getSummaryScopeIdForCustomer(customerId), QueryConstants.EQUAL);
            Join join = new Join("CollectionToPatch", "ScopeAffPatchStatus", capsJoinCrit1.and(capsJoinCrit2), Join.INNER_JOIN);
            query.addJoin(join);
            Criteria cpsJoinCrit1 = new Criteria(Column.getColumn("CollectionToPatch", "PATCHID"), Column.getColumn("CustomerPatchStatus", "PATCH_ID"), QueryConstants.EQUAL);
            Criteria cpsJoinCrit2 = new Criteria(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);            
            // This is a left join so that patches with no status row for this customer are kept.
            // The STATUS_ID null criterion below then counts only those, plus rows whose status is
            // null.
            Join join1 = new Join("CollectionToPatch", "CustomerPatchStatus", cpsJoinCrit1.and(cpsJoinCrit2), Join.LEFT_JOIN);
            query.addJoin(join1);
            query.addJoin(new Join("CollectionToPatch", "Patch", new String[] {"PATCHID"}, new String[] {"PATCHID"}, Join.INNER_JOIN));
            query.addJoin(new Join("CollectionToPatch", "PMPatchType", new String[] {"PATCHID"}, new String[] {"PATCHID"}, Join.INNER_JOIN));
            query.addJoin(new Join("CollectionToPatch", "CollnToResources", new String[] {"COLLECTION_ID"}, new String[] {"COLLECTION_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("CollnToResources", "Resource", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));            
            query.addJoin(new Join("Resource", "ManagedComputer", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));
            Criteria joinCrit1 = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), Column.getColumn("AffectedPatchStatus", "RESOURCE_ID"), QueryConstants.EQUAL);
            Criteria joinCrit2 = new Criteria(Column.getColumn("Patch", "PATCHID"), Column.getColumn("AffectedPatchStatus", "PATCH_ID"), QueryConstants.EQUAL);
            join1 = new Join("Resource", "AffectedPatchStatus", joinCrit1.and(joinCrit2), Join.INNER_JOIN);
            query.addJoin(join1);
            Criteria pmpatchJoinCrit = new Criteria(Column.getColumn("Patch", "PATCHID"),Column.getColumn("PMPatchLocation", "PATCHID"),QueryConstants.EQUAL);
            // Only locations with LANGUAGEID 0 or 1 are joined. A patch with no such location is
            // not counted at all.
            pmpatchJoinCrit = pmpatchJoinCrit.and(new Criteria(Column.getColumn("PMPatchLocation", "LANGUAGEID"),new Integer[]{0,1} , QueryConstants.IN));
            Join pmpatchlocationJoin = new Join("Patch","PMPatchLocation",pmpatchJoinCrit, Join.INNER_JOIN);
            query.addJoin(pmpatchlocationJoin);
            Criteria cpsStatuCrit = new Criteria(Column.getColumn("CustomerPatchStatus", "STATUS_ID"), null, QueryConstants.EQUAL);
            Criteria collIdCrit = new Criteria(Column.getColumn("CollectionToPatch", "COLLECTION_ID"), collId, QueryConstants.EQUAL);
            Criteria custCriteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
	    Criteria managedStatusCriteria = new Criteria(Column.getColumn("ManagedComputer","MANAGED_STATUS"), 61, QueryConstants.EQUAL);
            Criteria pmpatchLocationCrit = new Criteria(Column.getColumn("PMPatchLocation", "TYPE"),0,QueryConstants.EQUAL); 
			Criteria supersedeCrit;
           // Which superseded-patch filter applies depends on the patch database settings. Only
           // the extension path needs the PatchDetails join.
           if(PatchDBHandler.isSupersededPatchesExtensionSupported()){
            Join patchDetailsJoin = new Join("Patch", "PatchDetails", new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.INNER_JOIN);
            query.addJoin(patchDetailsJoin);
            supersedeCrit = PatchDBHandler.getSupersededPatchExtensionSupportCri();
            }else{
			 supersedeCrit = new Criteria(Column.getColumn("Patch","ISSUPERCEDED"),0,QueryConstants.EQUAL);
			 supersedeCrit = supersedeCrit.and(new Criteria(Column.getColumn("PMPatchType","STATUS"),PatchUtil.getInstance().SupportedPatchTypes(),QueryConstants.IN));
            }
			query.setCriteria(cpsStatuCrit.and(collIdCrit).and(supersedeCrit).and(custCriteria).and(managedStatusCriteria).and(pmpatchLocationCrit));
            Column selCol=new Column("CollectionToPatch","PATCHID");
            // Applies distinct before count, so a patch that affects several resources in the
            // collection is counted once.
            selCol=selCol.distinct();
            selCol=selCol.count();
            query.addSelectColumn(selCol);
			RelationalAPI.getInstance().getSelectSQL(query);			
            conn = RelationalAPI.getInstance().getConnection();
            ds = RelationalAPI.getInstance().executeQuery(query,conn);
            if(ds.next()) {
                // Reads the single aggregate column by position, since it is the only select
                // column.
                Integer count = (Integer)ds.getValue(1);
                unapprovedPatchCount = count;
            }
        }     
        catch(Exception e){
            logger.log(Level.INFO, "Exception Occured ", e);
        }
        finally {
            // Closes the data set before its connection. Errors while closing are logged and do
            // not change the returned count.
            try{
                  if(ds!=null){
                       ds.close();
                  }
                  if(conn!=null){
                      conn.close();
                  }
            }catch(Exception e){
                logger.log(Level.INFO, "Exception Occured ", e);
            }                    
        }   
        return unapprovedPatchCount;
    }
    
    /**
     * Returns 0 when no row comes back or on any exception. The count is read from the column the
     * shared query names COUNT.
     */
    public int getApprovedPatchCountForTGColln(Long collId) {
        int approvedPatchCount = 0;
        DMDataSetWrapper ds = null;
        try{
            Long customerId = TargetHandler.getInstance().getCustomerIDForCollnID(collId);
            SelectQuery selectQuery = PatchDBUtil.getInstance().getCollectionToPatchSQLForTG(customerId, collId, true);
            ds = DMDataSetWrapper.executeQuery(selectQuery);
            if(ds.next()) {
                Integer count = (Integer) ds.getValue("COUNT");
                approvedPatchCount = count;
            }
        } catch(Exception e) {
            logger.log(Level.INFO, "Exception Occured ", e);
        } 
        return approvedPatchCount;
    }
    
   /**
    * The task tables are left-joined so that a collection with no task or filter rows still yields
    * a result. Returns null on any exception, so callers must check for null.
    */
   public DataObject getPatchCriteriaForColln(Long collId){
         try{
            SelectQuery query = new SelectQueryImpl(Table.getTable("Collection"));
            query.addJoin(new Join("Collection","CfgDataToCollection", new String[]{"COLLECTION_ID"},new String[]{"COLLECTION_ID"},Join.INNER_JOIN));            
            query.addJoin(new Join("CfgDataToCollection", "ConfigDataToTask", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.LEFT_JOIN));                
            query.addJoin(new Join("ConfigDataToTask", "APDTaskToUpdates", new String[]{"TASK_ID"}, new String[]{"TASK_ID"}, Join.LEFT_JOIN));                
            query.addJoin(new Join("ConfigDataToTask", "APDTaskToSeverity", new String[]{"TASK_ID"}, new String[]{"TASK_ID"}, Join.LEFT_JOIN));   
            query.addJoin(new Join("ConfigDataToTask", "APDTaskToAppTypeFilter", new String[]{"TASK_ID"}, new String[]{"TASK_ID"}, Join.LEFT_JOIN)); 
            query.addJoin(new Join("APDTaskToAppTypeFilter", "APDTaskToApplications", new String[]{"TASK_APP_ID"}, new String[]{"TASK_APP_ID"}, Join.LEFT_JOIN));
            query.setCriteria(new Criteria(Column.getColumn("Collection", "COLLECTION_ID"),collId,QueryConstants.EQUAL));
            query.addSelectColumn(Column.getColumn("APDTaskToUpdates", "TASK_ID"));
            query.addSelectColumn(Column.getColumn("APDTaskToUpdates", "UPDATE_ID"));
            query.addSelectColumn(Column.getColumn("APDTaskToSeverity", "TASK_ID"));
            query.addSelectColumn(Column.getColumn("APDTaskToSeverity", "UPDATE_ID"));
            query.addSelectColumn(Column.getColumn("APDTaskToSeverity", "SEVERITY_ID"));
            query.addSelectColumn(Column.getColumn("APDTaskToSeverity", "STATUS"));
            query.addSelectColumn(Column.getColumn("APDTaskToAppTypeFilter", "TASK_ID"));
            query.addSelectColumn(Column.getColumn("APDTaskToAppTypeFilter", "TASK_APP_ID"));
            query.addSelectColumn(Column.getColumn("APDTaskToAppTypeFilter", "APP_TYPE"));
            query.addSelectColumn(Column.getColumn("APDTaskToAppTypeFilter", "FILTER_TYPE"));
            query.addSelectColumn(Column.getColumn("APDTaskToApplications", "TASK_APP_ID"));
            query.addSelectColumn(Column.getColumn("APDTaskToApplications", "PRODUCT_ID"));
            logger.log(Level.INFO, RelationalAPI.getInstance().getSelectSQL(query));
            DataObject configDO = SyMUtil.getPersistence().get(query); 
            return configDO;
         }
         catch(Exception e){
             logger.log(Level.INFO, "Exception Occured ", e);
             return null;
         }
     }
     
    /**
     * Only the first TaskToCollection row is read, so the list holds at most one ID however many
     * task IDs are passed. It is empty when nothing matches or on error.
     */
    public ArrayList<Long> getCollnListFromTaskList(List<Long> taskIDs) {
        ArrayList<Long> CollnIDs = new ArrayList<Long>();
        Long collectionId = null;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("TaskToCollection"));
            Column criteriaColumn = Column.getColumn("TaskToCollection", "TASK_ID");
            selectQuery.addSelectColumn(Column.getColumn("TaskToCollection", "*"));
            Criteria criteria = new Criteria(criteriaColumn, taskIDs.toArray(), QueryConstants.IN);
            selectQuery.setCriteria(criteria);
            DataObject taskCollDO = SyMUtil.getPersistence().get(selectQuery);
            if(!taskCollDO.isEmpty()) {
                Row taskRow =  taskCollDO.getRow("TaskToCollection");
                collectionId = (Long)taskRow.get("COLLECTION_ID");
                CollnIDs.add(collectionId);
            }
        }
        catch(Exception e) {
            logger.log(Level.INFO, "Exception Occured ", e);
        }
        return CollnIDs;
    }
    
    /**
     * When updateType is 1, patches whose TYPE is in critValue are removed. For any other value,
     * patches whose TYPE is not in critValue are removed. Both cases are limited to the given
     * platform and collection config type.
     */
    public void removePatchesForColln(int collType,int updateType, int platform, Object[] critValue) {
        try{
            TestGroupHandler testGroupHandler = new TestGroupHandler();
            SelectQuery sq = new SelectQueryImpl(Table.getTable("Collection"));
            Join cfgDataToCollJoin = new Join("Collection", "CfgDataToCollection", new String[] {"COLLECTION_ID"}, new String[] {"COLLECTION_ID"}, Join.INNER_JOIN);
            sq.addJoin(cfgDataToCollJoin);
            Join configDataJoin = new Join("CfgDataToCollection", "ConfigData", new String[] {"CONFIG_DATA_ID"}, new String[] {"CONFIG_DATA_ID"}, Join.INNER_JOIN);
            sq.addJoin(configDataJoin);
            Join collToPatchJoin = new Join("Collection", "CollectionToPatch", new String[] {"COLLECTION_ID"}, new String[] {"COLLECTION_ID"}, Join.INNER_JOIN);
            sq.addJoin(collToPatchJoin);
            Join updateTypeJoin = new Join("CollectionToPatch", "PMPatchType", new String[] {"PATCHID"}, new String[] {"PATCHID"}, Join.INNER_JOIN);
            sq.addJoin(updateTypeJoin);
            Criteria collCrit = new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"), collType, QueryConstants.EQUAL);            
            int queryConstant = QueryConstants.NOT_IN;
            if(updateType == 1) {
                queryConstant = QueryConstants.IN;
            }
            Criteria patchTypeCrit = new Criteria(Column.getColumn("PMPatchType", "TYPE"), critValue, queryConstant);
            Criteria pfPatchCrit = new Criteria(Column.getColumn("PMPatchType", "PLATFORM_ID"), platform, QueryConstants.EQUAL);
            sq.setCriteria(collCrit.and(patchTypeCrit).and(pfPatchCrit));
            sq.addSelectColumn(Column.getColumn("CollectionToPatch", "*"));
            DataObject collDO = SyMUtil.getPersistence().get(sq);
            // If no rows match, nothing is persisted and no collection is redeployed.
            if(!collDO.isEmpty()){       
                ArrayList collList = EPMPatchUtil.getInstance().getColumnValuesAsList(collDO, "CollectionToPatch", "COLLECTION_ID");
                for(int i=0;i<collList.size();i++) {
                    Long collId = (Long)collList.get(i);
                    Criteria crit = new Criteria(Column.getColumn("CollectionToPatch", "COLLECTION_ID"), collId, QueryConstants.EQUAL);
                    collDO.deleteRows("CollectionToPatch", crit);                
                }
                // The deletions are persisted first so that the XML generated next, and the
                // versions deployed after it, no longer include the removed patches.
                SyMUtil.getPersistence().update(collDO);
                PatchUtil patchUtil = PatchUtil.getInstance();
                logger.log(Level.INFO, "Modifying test group collection version after DB settings change for collections: "+collList);
                patchUtil.generateCollToPatchXML(collList, Boolean.FALSE);
				// Each collection is redeployed only after the XML has been generated for the
				// whole list.
				for(int i=0;i<collList.size();i++) {
                    Long collId = (Long)collList.get(i);
                    testGroupHandler.persistAndDeployVersionModifiedCollection(collId); 
                }
            }            
     
        }catch(Exception e){
            // Any failure is only logged. Rows persisted before the failure stay deleted.
            logger.log(Level.INFO, "Exception Occured ", e);
            logger.log(Level.INFO, "Unable to remove patches for collection");
        }
    }

           public void deleteCollnVersionDataIfReq(Long custId) {
           //Deletes the collection patch version XML of the customer (or of every customer when custId is null) when no collection version data is left for it
        try{
            SelectQuery sq = new SelectQueryImpl(Table.getTable("CollnPatchVersion"));
            sq.addJoin(new  Join("CollnPatchVersion", "Collection", new String[] {"COLLECTION_ID"}, new String[] {"COLLECTION_ID"}, Join.INNER_JOIN));
            sq.addJoin(new  Join("Collection", "CollnToCustomerRel", new String[] {"COLLECTION_ID"} , new String[] {"COLLECTION_ID"}, Join.INNER_JOIN));
            Criteria crit = new Criteria(Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID"), custId , QueryConstants.EQUAL);
            sq.setCriteria(crit);
            sq.addSelectColumn(Column.getColumn("Collection", "COLLECTION_ID"));
            DataObject collDO = SyMUtil.getPersistence().get(sq);
            if(collDO.isEmpty()){
                // A null custId means the query matched no customer filter, so the XML of every
                // CustomerInfo customer is deleted.
                if(custId==null){
                    DataObject dobj = SyMUtil.getPersistence().get("CustomerInfo", ((Criteria)null));
                    if(!dobj.isEmpty()){
                        List custList = EPMPatchUtil.getInstance().getColumnValuesAsList(dobj, "CustomerInfo", "CUSTOMER_ID");
                        for(int i=0;i<custList.size();i++) {
                            custId = (Long)custList.get(i);
                             PatchUtil.getInstance().deleteCollnPatchVersionXML(custId);
                        }
                    }
                }
                else{
                    PatchUtil.getInstance().deleteCollnPatchVersionXML(custId);
                }
            }        
        }catch(Exception e){
            logger.log(Level.INFO, "Exception Occured ", e);
        }
    }
       //Removes the given patches, in batches of 1000, from the customer's task collections and returns the affected collection IDs
       public HashSet<Long> removeDeclinedPatchesFromAPDCollections(Object[] patchList, Long custId)
       {
        logger.log(Level.INFO, "Going to remove Declined Patches From APD Collections..");
        // Holds the IDs of every collection that lost a patch, for callers to update versions and
        // collection-to-patch data.
        HashSet<Long> apdCollnVersionsandCollectionToPatchUpdateRequired = new HashSet<Long>();
        try {
            List patches = Arrays.asList(patchList);
            boolean endReached = false;
            // Batching keeps each IN list at 1000 patch IDs or fewer. For example, 2500 patches
            // run as [0,1000), [1000,2000) and [2000,2500).
            int batchSize = 1000;
            int start = 0;
            while(!endReached) {
                int end = start + batchSize;
                // When the size is an exact multiple of 1000, the loop makes one more pass with an
                // empty sublist. For example, 2000 patches give a third pass of [2000,2000), which
                // the empty check below skips. An empty patchList ends after a single empty pass.
                if (end > patches.size()) {
                    end = patches.size();
                    endReached = true;
                }
                List<String> splitPatchList = patches.subList(start, end);
                if(!splitPatchList.isEmpty()){
                    SelectQuery sq = new SelectQueryImpl(Table.getTable("TaskToCollection"));
                    // The customer condition is in the join, so only collections belonging to
                    // custId are touched.
                    Criteria collnCustomerRelCrit = new Criteria(Column.getColumn("TaskToCollection", "COLLECTION_ID"), Column.getColumn("CollnToCustomerRel", "COLLECTION_ID"), QueryConstants.EQUAL);
                    collnCustomerRelCrit = collnCustomerRelCrit.and(new Criteria(Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID"), custId, QueryConstants.EQUAL));
                    sq.addJoin(new Join("TaskToCollection", "CollnToCustomerRel", collnCustomerRelCrit, Join.INNER_JOIN));
                    sq.addJoin(new Join("TaskToCollection", "CollectionToPatch", new String[]{"COLLECTION_ID"},new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
                    Criteria collCrit = new Criteria(Column.getColumn("CollectionToPatch", "PATCHID"), splitPatchList.toArray(), QueryConstants.IN);
                    sq.setCriteria(collCrit);
                    sq.addSelectColumn(Column.getColumn("CollectionToPatch", "*"));
                    DataObject dobj = SyMUtil.getPersistence().get(sq);    
                    if(!dobj.isEmpty()){   
                        Object[] collList = EPMPatchUtil.getInstance().getColumnValues(dobj, "CollectionToPatch", "COLLECTION_ID");                        
                        Criteria delCrit = new Criteria(Column.getColumn("CollectionToPatch", "COLLECTION_ID"), collList, QueryConstants.IN);
                        // The delete is limited to both the found collections and this batch's
                        // patches, so other patches in those collections stay.
                        delCrit = delCrit.and(new Criteria(Column.getColumn("CollectionToPatch", "PATCHID"), splitPatchList.toArray(), QueryConstants.IN));                    
                        SyMUtil.getPersistence().delete(delCrit);
                        apdCollnVersionsandCollectionToPatchUpdateRequired.addAll(new ArrayList<Long>((List) Arrays.asList(collList)));
                    }
                }
                start = end;
            }
        }
        catch(Exception e){
            logger.log(Level.INFO, "Exception Occured in removeDeclinedPatchesFromAPDCollections method..", e);
        }
        return apdCollnVersionsandCollectionToPatchUpdateRequired;
    }
       
      /*************************************************************************************
     * Deleting the Patches from DeletedPatchesFromStore which are older than 6 months
     *************************************************************************************/ 
     public void cleanupDeletedPatches() {
         Long startTime = new Long(System.currentTimeMillis());
         logger.log(Level.INFO,"cleanupDeletedPatches Task is invoked at "+startTime);
         try {
             Long deletedTime = null;
             Calendar now = Calendar.getInstance();
             // The cutoff is six calendar months before now, in the server's default time zone.
             now.add(Calendar.MONTH, -6);
             deletedTime = now.getTimeInMillis();
             logger.log(Level.INFO,"Time to compare with deleted time is "+deletedTime);
             // DELETED_TIME is compared in seconds, so the millisecond cutoff is divided by 1000.
             // For example, 1,700,000,000,000 ms becomes 1,700,000,000 s.
             deletedTime = deletedTime/1000;
             // Uses a strict less-than, so a row stamped exactly at the cutoff second is kept.
             Criteria delCrit = new Criteria(Column.getColumn("DeletedPatchesFromStore", "DELETED_TIME"),deletedTime,QueryConstants.LESS_THAN);
             SyMUtil.getPersistence().delete(delCrit);
         } catch(Exception ex) {
             // A failed delete is logged, and the completion time is still logged afterwards.
             logger.log(Level.WARNING, "Error in deleting 6 month older deleted patches",ex);
         }
         Long endTime = new Long(System.currentTimeMillis());
         logger.log(Level.INFO,"cleanupDeletedPatches Task is completed at "+endTime);
     }
    
}
