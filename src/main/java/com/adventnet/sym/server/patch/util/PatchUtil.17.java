package com.adventnet.sym.server.patch.util;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.me.devicemanagement.framework.server.cache.CacheAccess;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.uems.patch_mgmt.patch_database_settings.util.PatchDBHandler;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PatchUtil {

    private static final Logger logger = Logger.getLogger("PatchManagementLogger");
    private static String sourceClass = "PatchUtil";
    
	/**
	 * Reads the crawler parameters whose names start with featurePack and an underscore, and
	 * returns them keyed by the rest of the name. Each value is a comma separated list of patch
	 * ids. For example, name "X_1903" with value "101,102" gives key "1903" mapped to [101, 102].
	 * An empty or non-numeric element makes Long.parseLong throw NumberFormatException, and that
	 * exception propagates to the caller.
	 */
	public HashMap<String,List<Long>> getWinFeaturePacks(String featurePack) throws Exception {
		
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PatchCrawlerParams"));
		selectQuery.addSelectColumn(Column.getColumn("PatchCrawlerParams", "PATCH_PARAM_ID"));
		selectQuery.addSelectColumn(Column.getColumn("PatchCrawlerParams", "PARAM_NAME"));
		selectQuery.addSelectColumn(Column.getColumn("PatchCrawlerParams", "PARAM_VALUE"));
		selectQuery.setCriteria(new Criteria(Column.getColumn("PatchCrawlerParams", "PARAM_NAME"), featurePack+"_*", QueryConstants.LIKE));
		DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
		
		Iterator itr = dataObject.getRows("PatchCrawlerParams");
		HashMap<String, List<Long>> result = new HashMap<>();
		
		while(itr.hasNext()){
			Row row = (Row) itr.next();
			String paramName = (String) row.get("PARAM_NAME");
			String paramValue = (String) row.get("PARAM_VALUE");
			
			// String.replace strips every occurrence of the prefix, not only the leading one. The
			// key is whatever text remains.
			String version = paramName.replace(featurePack+"_", "");		
			String[] patches = paramValue.split(",");
			
			List<Long> patchList = new ArrayList<>();
			for (String patchId : patches) {
				patchList.add(Long.parseLong(patchId));
			}
			// If two rows yield the same key, the later row overwrites the earlier one.
			result.put(version, patchList);
		}
		return result;
	}
	
	// Supported patch types are not checked here
	public List<Long> getMissingPatchesForTech(Long[] patches, Long techId, Long[] targetSystems) throws DataAccessException {
		Set<Long> missingPatches = new HashSet();
		String[] baseTables = new String[]{"AffectedPatchStatus", "DeclinedAffPatchStatus"};
		for(String tableName: baseTables){
			SelectQuery selectQuery = new SelectQueryImpl(new Table(tableName));
			selectQuery.addSelectColumn(new Column(tableName, "PATCH_ID"));
			selectQuery.addSelectColumn(new Column(tableName, "RESOURCE_ID"));
			selectQuery.addJoin(new Join(tableName, "Resource", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, 2));
			selectQuery.addJoin(new Join(tableName, "ManagedComputer", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, 2));
			Criteria criteria = new Criteria(Column.getColumn(tableName, "STATUS_ID"), Integer.valueOf(202), 0);
			criteria = criteria.and(Column.getColumn(tableName, "PATCH_ID"), patches, 8);
			criteria = criteria.and(Column.getColumn("Resource", "CUSTOMER_ID"), CustomerInfoUtil.getInstance().getCustomerId(), 0);
			criteria = criteria.and(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), 0);
			// A null or empty targetSystems array adds no resource filter, so every computer that
			// passes the other criteria counts.
			if (targetSystems != null && targetSystems.length > 0) {
				criteria = criteria.and(Column.getColumn(tableName, "RESOURCE_ID"), targetSystems, QueryConstants.IN);
			}
			// When the technician does not manage all computers, the extra join limits rows to
			// resources mapped to that login.
			boolean allManagedComputerScope = DCCoreUserHandler.isUserManagingAllComputers(techId);
			if (!allManagedComputerScope) {
				selectQuery.addJoin(new Join(tableName, "UserResourceMapping", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, 2));
				criteria = criteria.and(new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), techId, 0));
			}
			selectQuery.setCriteria(criteria);	
			DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
			Iterator itr = dataObject.getRows(tableName);
			while(itr.hasNext()){
				Row row = (Row) itr.next();
				Long patchId = (Long) row.get("PATCH_ID");	
				missingPatches.add(patchId);
			}
		}
		return new ArrayList<Long>(missingPatches);
	}
    
    /**
     * Recomputes the failed patch count of each resource into ResourceFailedPatchesCount. Any
     * exception is logged and not rethrown, so the caller cannot tell whether the table changed.
     */
    public void updateResourceFailedPatchCount(ArrayList resourceList){
        Connection connection = null;
        DataSet dataSet = null;
        
        try{
            logger.log(Level.INFO, "Going to update ResourceFailedPatchesCount");

            // With a null or empty list the criteria is null, and every existing row of the table
            // is loaded.
            Criteria resListCrit = resourceList!=null && resourceList.size()>0 ? new Criteria(Column.getColumn("ResourceFailedPatchesCount", "RESOURCE_ID"), resourceList.toArray(), QueryConstants.IN ):null;
            DataObject resourceFailedPatchesDobj = SyMUtil.getPersistence().get("ResourceFailedPatchesCount", resListCrit);
            // Works on a copy so that removing processed ids leaves the caller's list unchanged.
            // The ids still in the copy afterwards are the ones reset to 0.
            ArrayList resourceYetToProcess = resourceList!=null ? (ArrayList)resourceList.clone() : new ArrayList();
            
            SelectQuery sq = new SelectQueryImpl(Table.getTable("Resource"));
            sq.addJoin(new Join("Resource", "AffectedPatchStatus", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, 2));
            sq.addJoin(new Join("AffectedPatchStatus", "InstallPatchStatus", new String[] {"RESOURCE_ID","PATCH_ID"}, new String[] {"RESOURCE_ID","PATCH_ID"}, 2));
            sq.addJoin(new Join("AffectedPatchStatus", "Patch", new String[] {"PATCH_ID"}, new String[] {"PATCHID"}, 2));
            sq.addJoin(new Join("Patch", "PatchDetails", new String[] {"PATCHID"}, new String[] {"PATCHID"}, 2));
            sq.addJoin(new Join("Patch", "PMPatchLocation", new String[] {"PATCHID"}, new String[] {"PATCHID"}, 2));
            sq.addJoin(new Join("Patch", "PatchApplicableDetails", new String[] {"PATCHID"}, new String[] {"PATCHID"}, 2));
            sq.addJoin(new Join("Resource", "ManagedComputer", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, 2));
            sq.addJoin(new Join("Patch", "PMPatchType", new String[] {"PATCHID"}, new String[] {"PATCHID"}, 2));
            
            // form criteria to fetch failed details
            Criteria crit = new Criteria(Column.getColumn("AffectedPatchStatus", "STATUS_ID"), Integer.valueOf(202), QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("InstallPatchStatus", "DEPLOY_STATUS_ID"), Integer.valueOf(206), QueryConstants.EQUAL));
            crit = crit.and(new Criteria(Column.getColumn("PMPatchLocation", "TYPE"), Integer.valueOf(0),QueryConstants.EQUAL));
            crit = crit.and(new Criteria(Column.getColumn("PatchApplicableDetails", "AFFECTEDSTATUS"), Integer.valueOf(1),QueryConstants.EQUAL));
            
            //Adding supported patches criteria.
            if(PatchDBHandler.isSupersededPatchesExtensionSupported()){
                //checking whether the patch is superceded or not
                Join patchDetailsJoin = new Join("Patch", "PatchDetails", new String[] {"PATCHID"}, new String[] {"PATCHID"}, 2);
                sq.addJoin(patchDetailsJoin);
                Criteria supercededCriteria = PatchDBHandler.getSupersededPatchExtensionSupportCri();	
                crit = crit.and(supercededCriteria);
            }else{
                crit = crit.and(new Criteria(Column.getColumn("Patch", "ISSUPERCEDED"), 0,QueryConstants.EQUAL));
                crit=crit.and(new Criteria(Column.getColumn("PMPatchType", "STATUS"),SupportedPatchTypes(),QueryConstants.IN));
            }                
            
            // add criteria for required resources
            if(!resourceList.isEmpty() || !resourceFailedPatchesDobj.isEmpty()){
                logger.log(Level.INFO, "Adding criteria for resource list: "+resourceList);
                crit = crit.and(new Criteria(Column.getColumn("Resource", "RESOURCE_ID"),resourceList.toArray(),QueryConstants.IN));
            }
            sq.setCriteria(crit);
            
            // create group by clause
            List groupByCols = new ArrayList();
            groupByCols.add(Column.getColumn("Resource", "RESOURCE_ID"));
            GroupByClause groupByClause = new GroupByClause(groupByCols);
            sq.setGroupByClause(groupByClause);

            // create select columns for getting failed patch count for each resource_id
            sq.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
            // Counts distinct patch ids so that a patch matched through several joined rows counts
            // once per resource.
            Column countColumn = Column.getColumn("AffectedPatchStatus", "PATCH_ID").distinct().count();
            countColumn.setColumnAlias("FAILED_PATCHES_COUNT");
            sq.addSelectColumn(countColumn);
            // timestamp in unix format ie milliseconds
            Column updatedTimeCol = Column.createFunction("DUMMY_COL", new Object[] {System.currentTimeMillis()});
            updatedTimeCol.setDataType("BIGINT");
            sq.addSelectColumn(updatedTimeCol);
            
            UpdateQuery uq;
            // mark the failed patch count of all resources 0
            if(resourceList.isEmpty()){
                uq = new UpdateQueryImpl("ResourceFailedPatchesCount");
                uq.setUpdateColumn("FAILED_PATCHES", new Integer(0));
                uq.setUpdateColumn("DB_UPDATED_TIME",System.currentTimeMillis());
                SyMUtil.getPersistence().update(uq);
                logger.log(Level.INFO, "No applicable data. Updated all entries to 0 in ResourceFailedPatchesCount");
            }
            
            // insert data into ResourceFailedPatchesCount
            if(resourceFailedPatchesDobj.isEmpty()){
                connection = RelationalAPI.getInstance().getConnection();
                dataSet = RelationalAPI.getInstance().executeQuery(sq, connection);
                // This moves to the first row. A getRow() result of 0 means the query returned
                // nothing.
                dataSet.next();
                if(dataSet.getRow() != 0){
                    String insertQueryStr = DBUtil.getInsertIntoSelectQuery("ResourceFailedPatchesCount", RelationalAPI.getInstance().getSelectSQL(sq));
                    logger.log(Level.INFO, "Query to update ResourceFailedPatchesCount: "+insertQueryStr);
                    RelationalAPI.getInstance().execute(insertQueryStr);
                    // The single insert covered every returned resource, so nothing is left to
                    // reset.
                    resourceYetToProcess.clear();
                }
            }
            // update dataObject for all data 
            else{
                // Existing rows are present: the returned counts are merged into the loaded data
                // object, which is then saved in one update.
                logger.log(Level.INFO, "Data available in ResourceFailedPatchesCount.");
                logger.log(Level.INFO, "Query to fetch data to be updated: "+RelationalAPI.getInstance().getSelectSQL(sq));
                connection = RelationalAPI.getInstance().getConnection();
                dataSet=RelationalAPI.getInstance().executeQuery(sq, connection);
                dataSet.next();
                // if no applicable data mark all 0
                if(dataSet.getRow() == 0){
                    uq = new UpdateQueryImpl("ResourceFailedPatchesCount");
                    uq.setUpdateColumn("FAILED_PATCHES", new Integer(0));
                    uq.setUpdateColumn("DB_UPDATED_TIME",System.currentTimeMillis());
                    uq.setCriteria(new Criteria(Column.getColumn("ResourceFailedPatchesCount", "RESOURCE_ID"),resourceList.toArray(),QueryConstants.IN));
                    SyMUtil.getPersistence().update(uq);
                    logger.log(Level.INFO, "No applicable data. Updated entries to 0 in ResourceFailedPatchesCount for resources: "+resourceList);
                }
                else{
                    do{
                        Long resourceID = (Long)dataSet.getValue("RESOURCE_ID");
                        Integer failedCount = (Integer)dataSet.getValue("FAILED_PATCHES_COUNT");

                        Criteria resourceCriteria = new Criteria(Column.getColumn("ResourceFailedPatchesCount", "RESOURCE_ID"),resourceID,QueryConstants.EQUAL);
                        Row existingRow = resourceFailedPatchesDobj.getRow("ResourceFailedPatchesCount", resourceCriteria);

                        // This is an upsert against the loaded rows. A resource without a row gets
                        // a new one.
                        if(existingRow != null){
                            existingRow.set("FAILED_PATCHES", failedCount);
                            existingRow.set("DB_UPDATED_TIME", System.currentTimeMillis());
                            resourceFailedPatchesDobj.updateRow(existingRow);
                        }
                        else{
                            Row newRow = new Row("ResourceFailedPatchesCount");
                            newRow.set("RESOURCE_ID", resourceID);
                            newRow.set("FAILED_PATCHES", failedCount);
                            newRow.set("DB_UPDATED_TIME", System.currentTimeMillis());
                            resourceFailedPatchesDobj.addRow(newRow);
                        }
                        // Because resourceID is a Long, this calls remove(Object), which removes
                        // that element rather than an element at an index.
                        resourceYetToProcess.remove(resourceID);
                    }while(dataSet.next());
                    
                    //mark all remaining resources 0
                    if(!resourceYetToProcess.isEmpty()){
                        logger.log(Level.INFO, "Yet to process resource list: "+resourceYetToProcess);
                        for(Object resID : resourceYetToProcess){
                            Long resourceID = (Long)resID;
                            Criteria resourceCriteria = new Criteria(Column.getColumn("ResourceFailedPatchesCount", "RESOURCE_ID"),resourceID,QueryConstants.EQUAL);
                            Row existingRow = resourceFailedPatchesDobj.getRow("ResourceFailedPatchesCount", resourceCriteria);
                            if(existingRow != null){
                                existingRow.set("FAILED_PATCHES", new Integer(0));
                                existingRow.set("DB_UPDATED_TIME", System.currentTimeMillis());
                                resourceFailedPatchesDobj.updateRow(existingRow);
                            }
                        }
                    }
                    SyMUtil.getPersistence().update(resourceFailedPatchesDobj);
                }
            }
            logger.log(Level.INFO, "Updated ResourceFailedPatchesCount");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception when updating ResourceFailedPatchesCount",e);
        }
        finally{
            try{
                // The data set is closed before its connection. A failure while closing is logged
                // only.
                if(dataSet != null){dataSet.close();}
                if(connection != null){connection.close();}
            }
            catch(Exception e){
                logger.log(Level.SEVERE, "Exception when closing dataset and connections",e);
            }
        }
    }
    
    /**
     * Returns SUMMARY_SCOPE_ID from the TechnicianScopeRel row for techId. It returns 0 when there
     * is no row or when an error occurs, and errors are logged rather than thrown.
     */
    public Long getSummaryScopeIdForTechnician(Long techId) {
        String methodName = "getSummaryScopeIdForTechnician";
        Long summaryScopeId = 0L;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("TechnicianScopeRel"));
            selectQuery.addSelectColumn(Column.getColumn("TechnicianScopeRel", "*"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("TechnicianScopeRel", "TECH_ID"), techId, 0));
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            logger.log(Level.INFO, "Query is " + RelationalAPI.getInstance().getSelectSQL(selectQuery));
            if (dataObject != null && !dataObject.isEmpty()) {
                Row techScopeRelRow = dataObject.getRow("TechnicianScopeRel");
                if (techScopeRelRow != null) {
                    summaryScopeId = (Long)techScopeRelRow.get("SUMMARY_SCOPE_ID");
                }
            }
        }
        catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception occurred in Class :: " + sourceClass + ".Method :: " + "getSummaryScopeIdForTechnician" + ".  Exception is " + exp.getMessage());
        }
        return summaryScopeId;
    }
    
    public Long getSummaryScopeIdForCustomer(Long customerId) {
        String methodName = "getSummaryScopeIdForCustomer";
        Long summaryScopeId = 0L;
        try {
            // The cache is checked first, and a hit skips the query. Callers get 0 when neither
            // the cache nor the table has a value.
            if (CacheAccess.getLongImpl().OrgCache.key("SummaryScope::Customer::" + customerId).get() != null) {
                summaryScopeId = CacheAccess.getLongImpl().OrgCache.key("SummaryScope::Customer::" + customerId).get();
            }
            else {
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CustomerScopeRel"));
                selectQuery.addSelectColumn(Column.getColumn("CustomerScopeRel", "*"));
                selectQuery.setCriteria(new Criteria(Column.getColumn("CustomerScopeRel", "CUSTOMER_ID"), customerId, 0));
                DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
                logger.log(Level.INFO, "Query for getSummaryScopeIdForCustomer " + RelationalAPI.getInstance().getSelectSQL(selectQuery));
                if (dataObject != null && !dataObject.isEmpty()) {
                    Row custScopeRelRow = dataObject.getRow("CustomerScopeRel");
                    if (custScopeRelRow != null) {
                        summaryScopeId = (Long)custScopeRelRow.get("SUMMARY_SCOPE_ID");
                        // Both directions are cached: customer to scope, and scope to customer.
                        // When no row is found nothing is cached, so the next call queries again.
                        CacheAccess.getLongImpl().OrgCache.key("SummaryScope::Customer::" + customerId).set(summaryScopeId);
                        CacheAccess.getLongImpl().OrgCache.key("CustomerScope::Summary::" + summaryScopeId).set(customerId);
                    }
                }
            }
        }
        catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception occurred in Class :: " + sourceClass + ".Method :: " + "getSummaryScopeIdForCustomer" + ".  Exception is " + exp.getMessage());
        }
        return summaryScopeId;
    }
    
    /**
     * Adds only the scope ids that are not already in SummaryReqScopes. The caller's list is
     * modified: ids already present are removed from it. Errors are logged and not rethrown.
     */
    public void addToSummaryRequiredScopes(List<Long> scopeList) {
        String methodName = "addToSummaryRequiredScopes";
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SummaryReqScopes"));
            selectQuery.addSelectColumn(Column.getColumn("SummaryReqScopes", "*"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("SummaryReqScopes", "SUMMARY_SCOPE_ID"), scopeList.toArray(new Long[0]), 8));
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            if (dataObject != null && !dataObject.isEmpty()) {
                Iterator<Row> summaryReqScopeRowIterator = dataObject.getRows("SummaryReqScopes");
                List<Long> existingScopeList = DBUtil.getColumnValuesAsList(summaryReqScopeRowIterator, "SUMMARY_SCOPE_ID");
                scopeList.removeAll(existingScopeList);
            }
            DataObject scopeDO = new WritableDataObject();
            Iterator<Long> itr = scopeList.iterator();
            while (itr.hasNext()) {
                Row scopeRow = new Row("SummaryReqScopes");
                scopeRow.set("SUMMARY_SCOPE_ID", itr.next());
                scopeDO.addRow(scopeRow);
            }
            SyMUtil.getPersistence().add(scopeDO);
        }
        catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception occurred in Class :: " + sourceClass + ".Method :: " + "addToSummaryRequiredScopes" + ".  Exception is " + exp.getMessage());
        }
    }
    
    /**
     * Single-id form. A row is added only when none exists for scopeId, and an existing row is
     * written back unchanged.
     */
    public void addToSummaryRequiredScopes(Long scopeId) {
        String methodName = "addToSummaryRequiredScopes";
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SummaryReqScopes"));
            selectQuery.addSelectColumn(Column.getColumn("SummaryReqScopes", "*"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("SummaryReqScopes", "SUMMARY_SCOPE_ID"), scopeId, 0));
            DataObject scopeDO = SyMUtil.getPersistence().get(selectQuery);
            Row scopeRow = scopeDO.getRow("SummaryReqScopes");
            if (scopeRow == null) {
                scopeRow = new Row("SummaryReqScopes");
                scopeRow.set("SUMMARY_SCOPE_ID", scopeId);
                scopeDO.addRow(scopeRow);
            }
            SyMUtil.getPersistenceLite().update(scopeDO);
        }
        catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception occurred in Class :: " + sourceClass + ".Method :: " + "addToSummaryRequiredScopes" + ".  Exception is " + exp.getMessage());
        }
    }

}
