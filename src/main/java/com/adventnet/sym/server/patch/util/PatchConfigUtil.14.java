package com.adventnet.sym.server.patch.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.config.ConfigHandler;
import com.adventnet.sym.server.config.ConfigUtil;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.patch.util.PatchUtils;
import com.me.devicemanagement.framework.server.factory.DBHandlerFactoryProvider;
import com.me.uems.patch_mgmt.deployment.apd.util.APDUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PatchConfigUtil {
    private static Logger logger = Logger.getLogger("PatchManagementLogger");
	private static Logger autopatchlogger = Logger.getLogger("AutomaticPatchDeploymentLogger");  

    /**
     * Returns the first column of the last row read, as a Long. It returns 0 when there are no
     * rows or on any exception, which is logged and not rethrown. The column value must be an
     * Integer.
     */
    public Long getCountFromQuery(SelectQuery query){
    	Long count = 0L;
    	Connection conn = null;
    	DataSet dataSet = null;
		try{
			  conn = RelationalAPI.getInstance().getConnection();
			  dataSet = RelationalAPI.getInstance().executeQuery(query,conn);
			  if(dataSet != null){
				  while(dataSet.next()){
					  count = ((Integer)dataSet.getValue(1)).longValue();
				  }
			  }
		}catch (Exception ex) {
			logger.log(Level.WARNING,"Exception in executing the query for Missing Patches By Release Time Graph or Approved Time. ",ex);
		}finally{
			 try {
				if(conn != null){
					conn.close();
					}
				if(dataSet != null){	
				    dataSet.close();
				}
			 } catch (SQLException e) {
				 logger.log(Level.SEVERE,"Exception while closing Connection or DataSet of query for Missing Patches By Release Time or Approved Time Graph",e.getStackTrace());
			 }    				     		
		}
		return count;
    }
    
   	/**
   	 * True when at least one AffectedPatchStatus row with STATUS_ID 202 pairs a resource from
   	 * resourceList with a patch from patchesList. Any exception yields false, the same as no
   	 * match.
   	 */
   	public boolean  getResourcesForPatches(List patchesList , List resourceList){
    	try{
    		SelectQuery query = new SelectQueryImpl(Table.getTable("AffectedPatchStatus"));
    	    Criteria crit = new Criteria(Column.getColumn("AffectedPatchStatus", "RESOURCE_ID"), resourceList.toArray(),8);
    	    Criteria crit1 = new Criteria(Column.getColumn("AffectedPatchStatus", "PATCH_ID"), patchesList.toArray(),8);    	    
    	    Criteria crit2 = new Criteria(Column.getColumn("AffectedPatchStatus", "STATUS_ID"), (Object)202, 0);
			query.addSelectColumn(Column.getColumn("AffectedPatchStatus","RESOURCE_ID"));
    	    query.addSelectColumn(Column.getColumn("AffectedPatchStatus","PATCH_ID"));
    	    query.setCriteria(crit.and(crit1).and(crit2));
    	    DataObject dataObject = SyMUtil.getPersistence().get(query);
    	    if(dataObject.isEmpty())
    	    return false;	    
    	    else
    	   return true;
    	}catch(Exception e){
    		logger.log(Level.INFO,"Exception Occured ",e);
    		return false;
    	}
    }
    
   /**
    * Upserts the single PatchDeployedTimeForColln row keyed by collectionid and resourceId. The
    * props values are read with get(), not getProperty(), so they must be stored as Long objects
    * or the casts fail.
    */
   public void addorUpdatePatchDeployedTimeForCollnResources(Properties props) throws Exception {
		Long resourceId =(Long) props.get("resourceId");
		Long collectionid =(Long) props.get("collectionid");
		Object errorGroupId = props.get("ERROR_GROUP_ID");
		Object diskSpaceAvailable = props.get("DISK_SPACE_AVAILABLE");
		DataObject dataObject;
		Criteria crit = new Criteria(Column.getColumn("PatchDeployedTimeForColln", "COLLECTION_ID"),collectionid , 0);
        crit = crit.and(new Criteria(Column.getColumn("PatchDeployedTimeForColln", "RESOURCE_ID"), resourceId,0));
        dataObject = DataAccess.get("PatchDeployedTimeForColln", crit);
		if(dataObject.isEmpty()){
			dataObject = SyMUtil.getPersistence().constructDataObject();
			Row r = new Row("PatchDeployedTimeForColln");
			r.set("COLLECTION_ID", collectionid);
			r.set("RESOURCE_ID", resourceId);
			r.set("AGENT_DEPLOYED_TIME", (Long)props.get("installTime"));
			r.set("UPDATED_TIME",System.currentTimeMillis());
			// POST_ERROR_GROUP_ID and DISK_SPACE_AVAILABLE are written only when present, so an
			// update without them keeps the stored values. A missing installTime still overwrites
			// AGENT_DEPLOYED_TIME with null.
			if(errorGroupId != null){
				r.set("POST_ERROR_GROUP_ID",errorGroupId);
			}
			if(diskSpaceAvailable != null){
				r.set("DISK_SPACE_AVAILABLE",diskSpaceAvailable);
			}
			dataObject.addRow(r);
		}
		else{
			// Only the first matching row is rewritten.
			Row r = dataObject.getRow("PatchDeployedTimeForColln");
			r.set("COLLECTION_ID", collectionid);
			r.set("RESOURCE_ID", resourceId);
			r.set("AGENT_DEPLOYED_TIME", (Long)props.get("installTime"));
			r.set("UPDATED_TIME",System.currentTimeMillis());
			if(errorGroupId != null){
				r.set("POST_ERROR_GROUP_ID",errorGroupId);
			}
			if(diskSpaceAvailable != null){
				r.set("DISK_SPACE_AVAILABLE",diskSpaceAvailable);
			}
			dataObject.updateRow(r);
		}
		// A single update call stores either the added row or the changed row.
		DataAccess.update(dataObject);
    }

  /**
   * Returns null for an empty list or when the query fails. A null list throws before the try
   * block.
   */
  public DataObject getPatchDependenciesDo(ArrayList patchids) {
    DataObject dataObject = null;
    Criteria criteria = new Criteria(Column.getColumn("PatchDependencies", "PATCHID"),
                                     patchids.toArray(), 8);
    try {
      if (!patchids.isEmpty()) {
        dataObject = SyMUtil.getPersistence().get("PatchDependencies", criteria);

      }
    } catch (Exception ex) {
      logger.log(Level.WARNING,"Excpetion while getting the depdencies patch DO",ex);
    }
    return dataObject;
  }
  
  /**
   * Looks for APD tasks linked to update ids 4, 9 or 12. A task that also has rows matching
   * singleTaskCri keeps its collection. Any other task is deleted outright.
   */
  public void removeAVDriverBIOSTasks() throws Exception {
	  	ArrayList<Long> collectionIds = new ArrayList<Long>();
	    SelectQuery toSelQuery = new SelectQueryImpl(Table.getTable("APDTasks"));
	    Join toJoin = new Join("APDTasks","APDTaskToUpdates", new String[]{"TASK_ID"}, new String[]{"TASK_ID"},  2);
	    Join collJoin = new Join("APDTasks","TaskToCollection", new String[]{"TASK_ID"}, new String[]{"TASK_ID"},  2);
	    toSelQuery.addJoin(toJoin);
	    toSelQuery.addJoin(collJoin);
	    SelectQuery taskSQ = new SelectQueryImpl(Table.getTable("APDTaskToUpdates"));

		Criteria taskCri = new Criteria(Column.getColumn("APDTaskToUpdates", "UPDATE_ID"), new int[] {4,9,12},8);
		taskSQ.setCriteria(taskCri);
		taskSQ.addSelectColumn(Column.getColumn("APDTaskToUpdates", "TASK_ID"));
		Column taskCol = new DerivedColumn("TASK_ID", taskSQ);
		
		// The subquery limits the join to tasks that have at least one of the listed updates.
		Criteria taskCrit = new Criteria(Column.getColumn("APDTaskToUpdates", "TASK_ID"), taskCol, 8);
		toSelQuery.setCriteria(taskCrit);
	    toSelQuery.addSelectColumn(Column.getColumn("TaskToCollection", "*"));
	    toSelQuery.addSelectColumn(Column.getColumn("APDTaskToUpdates", "TASK_ID"));
	    toSelQuery.addSelectColumn(Column.getColumn("APDTaskToUpdates", "UPDATE_ID"));
	    DataObject dobj = SyMUtil.getPersistence().get(toSelQuery);
	    if(!dobj.isEmpty()){
	    	Iterator iter = dobj.getRows("TaskToCollection");
	    	long taskID,collId;
	    	while(iter.hasNext()){
	    		Row taskColRow = (Row) iter.next();
	    		taskID = (Long) taskColRow.get("TASK_ID");
	    		collId = (Long) taskColRow.get("COLLECTION_ID");
	    		Criteria singleTaskCri = new Criteria(Column.getColumn("APDTaskToUpdates", "TASK_ID"),taskID, 0);
	    		   singleTaskCri = singleTaskCri.and(new Criteria(Column.getColumn("APDTaskToUpdates", "UPDATE_ID"), new int[] {4,9,12},9));
		    	Iterator toUpdateIter = dobj.getRows("APDTaskToUpdates",singleTaskCri);
		    	// The same collection id can be added once per task row, so the list may hold
		    	// duplicates.
		    	if(toUpdateIter.hasNext()){
		    		collectionIds.add(collId);
				}else{
					APDUtil.deleteAutomatePatchTask(taskID);
				}
		    }
	    	if(!collectionIds.isEmpty()){
	    		// Runs on taskCri alone, so it removes the listed update rows for every task, not
	    		// only the ones collected above. It runs only when at least one task survives.
	    		DataAccess.delete(taskCri);
	    		// Both timestamps are bumped before the config files are rewritten from the
	    		// current configurations.
	    		UpdateQueryImpl updateQuery = new UpdateQueryImpl("Collection");
	    		updateQuery.setUpdateColumn("MODIFIED_TIME",System.currentTimeMillis());
	    		updateQuery.setUpdateColumn("DB_UPDATED_TIME",System.currentTimeMillis());
	    		updateQuery.setCriteria(new Criteria(Column.getColumn("Collection", "COLLECTION_ID"), collectionIds.toArray(),8));
	    		DBHandlerFactoryProvider.getDBHandler().update(updateQuery);
	    		for(long collectionId:collectionIds ){
	    			String collnRelPath = ConfigHandler.getInstance().getcollectionPathfromMeta(collectionId);
	    			List configDOList = ConfigUtil.getConfigurations(Long.valueOf(collectionId));
	    			Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
	    			String collnDataDir = DCMetaDataUtil.getInstance().checkAndCreateCollnDir(customerID, Long.valueOf(collectionId));
	    			ConfigHandler.getInstance().createConfigDataFiles(configDOList, collnDataDir);
	    			// Apply-now files are written only when the collection path is known. The
	    			// data-dir files above are always rewritten.
	    			if (collnRelPath != null) {
	    				String collnAbsolutePath = DCMetaDataUtil.getInstance().getClientDataParentDir()
	    				+ File.separator + collnRelPath;
	    				ConfigHandler.getInstance().createApplyNowConfigDataFiles( configDOList,  collnAbsolutePath,  collectionId);
	    			}
	    		}
	    		// Removes collection-to-patch rows for every patch whose type is 4, 9 or 12,
	    		// across all collections.
	    		DeleteQuery deleteQuery = new DeleteQueryImpl("CollectionToPatch");
	    		Join toJoin1 = new Join("CollectionToPatch","PMPatchType", new String[]{"PATCHID"}, new String[]{"PATCHID"},  2);
	    		deleteQuery.addJoin(toJoin1);
	    		deleteQuery.setCriteria(new Criteria(Column.getColumn("PMPatchType", "TYPE"), new int[] {4,9,12},8));
	    		DataAccess.delete(deleteQuery);
	    	}
	    }
  }    
	/**
	 * Sets the push notification id on the first alert settings row of the task. Does nothing when
	 * no row exists. Failures are only logged.
	 */
	public void updatePushNotifyUsers(Long taskId, Long pushNotificationId) {
        try {
        	Criteria criteria = new Criteria(Column.getColumn("AlertSettingsForAPD", "TASK_ID"), taskId, 0);
        	DataObject dataObject = DataAccess.get("AlertSettingsForAPD", criteria);
        	if(dataObject != null && !dataObject.isEmpty()){
    			Row reportRow = dataObject.getRow("AlertSettingsForAPD");
    			reportRow.set("PUSH_NOTIFICATION_ID", pushNotificationId);	
    			dataObject.updateRow(reportRow);
    			DataAccess.update(dataObject);
        	}
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in PatchConfigUtil::updatePushNotifyUsers ", e);
        }
    }
	
	/**
	 * Returns null for a null or empty name and when no resource of type 101 matches. With several
	 * matches, the first row wins.
	 */
	public static Long getCustomGroupResId(final String customGroupName) throws DataAccessException{
		Long cgID = null;
		if(customGroupName != null && !customGroupName.equals("")){
		SelectQuery sq = new SelectQueryImpl(Table.getTable("Resource"));
		sq.addSelectColumn(Column.getColumn("Resource","RESOURCE_ID"));
		Criteria nameCriteria = new Criteria(Column.getColumn("Resource", "NAME"), (Object) customGroupName, 2);
		Criteria typeCriteria = new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), Integer.valueOf(101), 0);
		sq.setCriteria(nameCriteria.and(typeCriteria));
		DataObject dobj = SyMUtil.getPersistence().get(sq);
		if(dobj != null && !dobj.isEmpty()){
			Row r = dobj.getFirstRow("Resource");
			if(r != null){
				cgID = (Long) r.get("RESOURCE_ID");
			}
		}
		}
		return cgID;
	}
	
	/**
	 * Returns the managed computers of the customer, optionally narrowed to the group and its
	 * associated groups and to one OS platform. A platformID of 0 means no platform filter. On any
	 * exception the list is returned empty or partial.
	 */
	public List<Long> getResourcesInCG(Long grpResId,Long customerId,int platformID){
		ArrayList<Long> affectedResources = new ArrayList<Long>();
		try{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ManagedComputer"));
			Join resJoin = new Join("ManagedComputer","Resource",new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"},2);
			selectQuery.addJoin(resJoin);
			if(grpResId != null){
				Set groupIdSet = PatchUtils.getAllAssociatedGroupId(grpResId);
				Criteria cgCriteria = new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), groupIdSet.toArray(), 8);
				Criteria joincriteria = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), Column.getColumn("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"), 0)
					.and(cgCriteria);
				Join cgJoin = new Join("Resource","CustomGroupMemberRel",joincriteria,2);
				selectQuery.addJoin(cgJoin);
				
			}            
            Criteria criteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), 0));//only Managed status
            
            selectQuery.addSelectColumn(Column.getColumn("ManagedComputer", "RESOURCE_ID"));

            if(platformID != 0){
            	Join computerTableMapping = new Join("CustomGroupMemberRel","Computer", new String[]{"MEMBER_RESOURCE_ID"}, new String[]{"RESOURCE_ID"},2); 
        		selectQuery.addJoin(computerTableMapping);
            	criteria = criteria.and(new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), Integer.valueOf(platformID), 0));
            }
            selectQuery.setCriteria(criteria);
            Persistence perAPI = SyMUtil.getPersistence();
            DataObject dobj = perAPI.get(selectQuery);
            if (!dobj.isEmpty()) {
                for (Iterator it = dobj.getRows("ManagedComputer"); it.hasNext();) {
                    Row resRow = (Row) it.next();
                    Long resourceId = (Long) resRow.get("RESOURCE_ID");
                    // The group join can return a computer once per matching group. This check
                    // keeps each id once, in first-seen order.
                    if (!affectedResources.contains(resourceId)) {
                        affectedResources.add(resourceId);
                    }
                }
            }
            
		}catch(Exception ex){
			logger.log(Level.INFO,"Exception Occured ",ex);
		}
		return affectedResources;
	}
	
	/**
	 * Maps each patch id to a DOWNLOAD_TIME from its rows with STATUS_ID 221. Returns an empty map
	 * when DS direct download is enabled. Patches with no such row are left out.
	 */
	public Map<Long, Long> getDownloadedTimeForPatch(List patchList) {
		Map<Long, Long> patchIdWithDownloadedTime = new HashMap<Long, Long>();
		boolean dsMode = PatchUtil.getInstance().isDSDirectDownloadEnabled();
		if(!dsMode) {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PatchStoreLocation"));

			Criteria criteriaForPatchList = new Criteria(Column.getColumn("PatchStoreLocation", "PATCHID"), patchList.toArray(), 8);
			Criteria criteriaForSuccess = new Criteria(Column.getColumn("PatchStoreLocation", "STATUS_ID"), Integer.valueOf(221),0);

			selectQuery.setCriteria(criteriaForPatchList.and(criteriaForSuccess));
			// Rows are ordered on DOWNLOAD_TIME with the sort flag true. getRow below takes the
			// first row matching each patch, so a patch with several language rows yields a single
			// time.
			SortColumn sortColumn=new SortColumn(Column.getColumn("PatchStoreLocation", "DOWNLOAD_TIME"),true);
			selectQuery.addSelectColumn(Column.getColumn("PatchStoreLocation", "PATCHID"));
			selectQuery.addSelectColumn(Column.getColumn("PatchStoreLocation", "LANGUAGEID"));
			selectQuery.addSelectColumn(Column.getColumn("PatchStoreLocation", "DOWNLOAD_TIME"));
			selectQuery.addSortColumn(sortColumn);
			try {
				DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
				if (!dataObject.isEmpty()) {
					for (Object patchId : patchList) {
						Row row = dataObject.getRow("PatchStoreLocation", new Criteria(Column.getColumn("PatchStoreLocation", "PATCHID"), patchId,0));
						if (row != null) {
							patchIdWithDownloadedTime.put(((Long) row.get("PATCHID")).longValue(), ((Long) row.get("DOWNLOAD_TIME")).longValue());
						}
					}
				}
			} catch (Exception e) {
				autopatchlogger.log(Level.INFO, "getDownloadedTimeForPatch : ", e);
			}
		}
		return patchIdWithDownloadedTime;
	}
	
	/**
	 * Does nothing when deadlineSettings is absent. When enableDeadline is missing or false, the
	 * collection's deadline row is deleted. Otherwise the row is added or updated.
	 */
	public static void addorUpdateDeadlineForConfig(Properties collectionProps) throws DCAPIException {
	logger.log(Level.INFO,"enter into addorUpdateDeadLineForTask method....");
	try {
		Long collectionID=(Long)collectionProps.get("collectionId");
		HashMap deadlineSettings = (HashMap) collectionProps.get("deadlineSettings");
		if(deadlineSettings != null) {
			Boolean deadLineEnabled = (Boolean) deadlineSettings.getOrDefault("enableDeadline", false);
			Criteria crit = new Criteria(Column.getColumn("DeadlineForDeployment", "COLLECTION_ID"), collectionID, 0);
			if(deadLineEnabled) {
				String deadlineTimeStr=(String)deadlineSettings.get("deadlineTime");
				// forceRebootOption must be present when the deadline is enabled. A missing value
				// throws a NullPointerException, which is not converted below.
				Integer forceRebootOption = Integer.valueOf(deadlineSettings.get("forceRebootOption").toString());
				DataObject dataObject = com.me.devicemanagement.framework.server.util.SyMUtil.getPersistence().get("DeadlineForDeployment", crit);
				if(dataObject.isEmpty()) {
					Row r = new Row("DeadlineForDeployment");
					r.set("COLLECTION_ID", collectionID);
					r.set("DEADLINE_TIME", deadlineTimeStr);
					r.set("FORCE_REBOOT_OPTION", forceRebootOption);
					dataObject.addRow(r);
					com.me.devicemanagement.framework.server.util.SyMUtil.getPersistence().add(dataObject);
				}
				else {
					Row r = dataObject.getRow("DeadlineForDeployment");
					r.set("COLLECTION_ID", collectionID);
					r.set("DEADLINE_TIME", deadlineTimeStr);
					r.set("FORCE_REBOOT_OPTION", forceRebootOption);
			
					dataObject.updateRow(r);
					com.me.devicemanagement.framework.server.util.SyMUtil.getPersistence().update(dataObject);
				}
				// Runs only after the deadline row has been saved.
				PatchUtil.getInstance().hideMessageForAction("DEADLINE_FOR_DEPLOYMENT");
			}
			else {
				DataAccess.delete("DeadlineForDeployment", crit);
			}
		}
	} catch (final DataAccessException ee) {
		// Only DataAccessException is mapped, carrying its error code into the DCAPIException.
		throw new DCAPIException(Long.valueOf(ee.getErrorCode()), ee.getMessage(), new String[0]);
	}
	
}

}
