/*
 * Collects report data for an APD task from the database and returns it as lists of Hashtables, a
 * single Hashtable or a JSONObject for alert mails and exports. Every public method takes a task
 * id and resolves the task's collection, customer, patches or targets, either through
 * TaskToCollection joins or through PatchConfigUtil. The query shape then depends on the
 * customer's PATCH_APPROVAL setting. Both branch-office download methods first call
 * getBranchIDListForAPD, and their isAlert flag decides whether the branch list is narrowed to the
 * current login's computers and whether rows are cut off at reportedTime. Status ids become
 * display text per row through ConfigStatusDefn labels and I18N.
 */
package com.me.uems.patch_mgmt.deployment.apd.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.SoMCoreUtil;
import com.adventnet.sym.server.admin.WANHandler;
import com.adventnet.sym.server.config.CollectionUtilCore;
import com.adventnet.sym.server.patch.epm.EPMPatchUtil;
import com.adventnet.sym.server.patch.util.PatchConfigUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.util.BranchOfficeUtil;
import com.me.dc.patch.ssp.util.PatchSSPUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.task.DeviceMgmtTaskUtil;
import com.me.devicemanagement.framework.server.util.I18NUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.ecp.deployment_policy.util.DeploymentTemplateHandler;
import com.me.uems.patch_mgmt.deployment.common.DeploymentUtil;
import com.me.uems.patch_mgmt.patch_database_settings.util.PatchDBHandler;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * All members are static and the only field is the logger, so the methods hold no state between
 * calls and can be called in any order.
 */
public class APDReportUtil 
{

	/**
	 * Every exception this class catches is logged here at INFO level rather than rethrown.
	 */
	private static Logger logger = Logger.getLogger("PatchManagementLogger");
	
	/**
	 * Builds the system-count JSON for a task alert and adds an isDeploymentHappen flag. The flag
	 * is true when at least one InstallPatchStatus row, joined to AffectedPatchStatus on resource
	 * and patch, matches the task's patches, resources and collection and was updated strictly
	 * after reportedTime. When alertType is 0 the row must also have DEPLOY_STATUS_ID 206. Any
	 * exception is logged and the object held at that moment is returned, which is an empty
	 * JSONObject if the failure came before the counts were fetched.
	 */
	public static JSONObject getAPDSystemCountJsonForTaskAlert(Long taskId, long reportedTime, int alertType) {
		JSONObject systemCount = new JSONObject();
		
		try {
			boolean isDeploymentHappen = false;
			
			// Three separate PatchConfigUtil lookups resolve the task's targets, patches and
			// collection, and the two lists become IN criteria values below.
			List resources = new PatchConfigUtil().getResourcesForTask(taskId);
			List patches = new PatchConfigUtil().getPatchesForTask(taskId);
			Long collnId = new PatchConfigUtil().getCollectionIdFromTask(taskId);
			
			SelectQuery query = new SelectQueryImpl(Table.getTable("InstallPatchStatus"));
			query.addJoin(new Join("InstallPatchStatus", "AffectedPatchStatus",new String[]{"RESOURCE_ID","PATCH_ID"},new String[]{"RESOURCE_ID","PATCH_ID"},Join.INNER_JOIN));
			query.addSelectColumn(Column.getColumn("InstallPatchStatus", "RESOURCE_ID"));
			query.addSelectColumn(Column.getColumn("InstallPatchStatus", "PATCH_ID"));
			
			Criteria patchCriteria = new Criteria(Column.getColumn("InstallPatchStatus", "PATCH_ID"), patches.toArray(), QueryConstants.IN);
			Criteria resCriteria = new Criteria(Column.getColumn("InstallPatchStatus", "RESOURCE_ID"), resources.toArray(), QueryConstants.IN);
			// The comparison is strict: with reportedTime 1000, a row updated at 1001 matches but
			// one updated at 1000 does not.
			Criteria timeCriteria = new Criteria(Column.getColumn("InstallPatchStatus", "UPDATED_TIME"),reportedTime, QueryConstants.GREATER_THAN);
			Criteria collnCriteria = new Criteria(Column.getColumn("InstallPatchStatus", "COLLECTION_ID"), collnId, QueryConstants.EQUAL);
			
			// The status condition is and-ed onto patchCriteria, so the final criteria stay one
			// conjunction in which patch, optional status, resource, time and collection must all
			// hold.
			if(alertType == 0){
				patchCriteria  = patchCriteria.and(new Criteria(Column.getColumn("InstallPatchStatus", "DEPLOY_STATUS_ID"),206, QueryConstants.EQUAL));
			}
			query.setCriteria(patchCriteria.and(resCriteria.and(timeCriteria.and(collnCriteria))));
			
			// Only whether the result is empty matters; the selected resource and patch columns
			// are never read.
			DataObject dobj = DataAccess.get(query);
			if(!dobj.isEmpty()){
				isDeploymentHappen = true;
			}
			
			// The counts object from PatchConfigUtil replaces the empty object, so the flag is put
			// on the returned counts and not on a fresh object.
			systemCount = new PatchConfigUtil().getSystemCountJsonForTask(taskId);
			systemCount.put("isDeploymentHappen", isDeploymentHappen);
		}catch (Exception e) { 
			logger.log(Level.INFO,"Exception Occured ",e);
		}
		return systemCount;
	}
	
	/*
	 * isAlert if isAlert true(mail Alert) else(export case)
	 */
	public static List getAPDBOPatchDownloadDetails(Long taskId,Boolean isAlert, Long reportedTime) throws Exception {
		
		// Lists branch download rows for the task's patches, one Hashtable per result row with
		// branchName, patchId, bulletinId, description, dloadStatus, dloadTime, size and remarks.
		// Branch ids come from getBranchIDListForAPD with the same isAlert flag. Query errors
		// reach the caller; only failures while closing the connection or data set are logged.
		List downloadDetailList = new ArrayList();		
		Connection con=null;
		DataSet DS=null;		
		
		// Get the BO based on DS Direct Download
		List branchList=getBranchIDListForAPD(taskId,isAlert);
		
		try{
			// The task's customer decides which CustomerPatchStatus rows are joined and whether
			// the manual approval rules apply.
			Long custId = DeviceMgmtTaskUtil.getInstance().getCustomerIDFromTaskID(taskId);
			SelectQuery query = new SelectQueryImpl(Table.getTable("TaskToCollection"));
			// TASK_ID sits in the join condition rather than in the WHERE clause; for an inner
			// join the effect is the same, limiting CollectionToPatch to the task's collection.
			Criteria joinCriteria0 = new Criteria(Column.getColumn("TaskToCollection", "COLLECTION_ID"),Column.getColumn("CollectionToPatch", "COLLECTION_ID"),QueryConstants.EQUAL);
			joinCriteria0=joinCriteria0.and(new Criteria(Column.getColumn("TaskToCollection", "TASK_ID"),taskId,QueryConstants.EQUAL));
			query.addJoin(new Join("TaskToCollection", "CollectionToPatch",joinCriteria0,Join.INNER_JOIN));
			query.addJoin(new Join("CollectionToPatch", "Patch",new String[] {"PATCHID"}, new String[] { "PATCHID" },Join.INNER_JOIN));
			boolean isManualApprovalEnabled = PatchUtil.getInstance().isgeneralPatchSettingsEnabled(custId, "PATCH_APPROVAL");
			// With PATCH_APPROVAL on, the inner join on STATUS_ID 211 drops every patch that lacks
			// that status for this customer.
			if(isManualApprovalEnabled){
				
				Criteria joinCriteria = new Criteria(Column.getColumn("CollectionToPatch", "PATCHID"), Column.getColumn("CustomerPatchStatus", "PATCH_ID"), QueryConstants.EQUAL);
				joinCriteria=joinCriteria.and(new Criteria(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"),custId,QueryConstants.EQUAL));
				joinCriteria=joinCriteria.and(new Criteria(Column.getColumn("CustomerPatchStatus", "STATUS_ID"),211, QueryConstants.EQUAL));
				query.addJoin(new Join("CollectionToPatch", "CustomerPatchStatus",joinCriteria,Join.INNER_JOIN));
				
			} else{
				
				// With approval off this is a left join, and the outer criteria later keep only
				// rows whose CustomerPatchStatus STATUS_ID is null, which includes patches that
				// have no status row for this customer at all.
				Criteria joinCriteria = new Criteria(Column.getColumn("CollectionToPatch", "PATCHID"), Column.getColumn("CustomerPatchStatus", "PATCH_ID"),QueryConstants.EQUAL);
				joinCriteria=joinCriteria.and(new Criteria(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"),custId,QueryConstants.EQUAL));
				query.addJoin(new Join("CollectionToPatch", "CustomerPatchStatus", joinCriteria, Join.LEFT_JOIN));
				
			}
			query.addJoin(new Join("CollectionToPatch", "PatchDetails",new String[] {"PATCHID"}, new String[] { "PATCHID" },Join.INNER_JOIN));
						
			// The subquery reads BODownloadStatus for the chosen branches and groups by all seven
			// selected columns, so rows that are identical in every one of those columns collapse
			// into one.
			SelectQuery subQuery=new SelectQueryImpl(Table.getTable("BODownloadStatus"));
			subQuery.addSelectColumn(new Column("BODownloadStatus","PATCHID"));
			subQuery.addSelectColumn(new Column("BODownloadStatus","BRANCH_OFFICE_ID"));
			subQuery.addSelectColumn(new Column("BODownloadStatus","DOWNLOAD_TIME"));
			subQuery.addSelectColumn(new Column("BODownloadStatus","STATUS_ID"));
			subQuery.addSelectColumn(new Column("BODownloadStatus","PATCH_SIZE"));
			subQuery.addSelectColumn(new Column("BODownloadStatus", "REMARKS"));
			subQuery.addSelectColumn(new Column("BODownloadStatus","REMARKS_ARGS"));
			
			Criteria subCriteria = new Criteria(Column.getColumn("BODownloadStatus", "BRANCH_OFFICE_ID"), branchList.toArray(), QueryConstants.IN);
			// For mail alerts only rows with status 223 and a DOWNLOAD_TIME strictly after
			// reportedTime are kept; for export, rows of every status at the chosen branches are
			// listed.
			if(isAlert){
				subCriteria = subCriteria.and(Column.getColumn("BODownloadStatus", "STATUS_ID"), 223, QueryConstants.EQUAL);
				subCriteria = subCriteria.and(Column.getColumn("BODownloadStatus", "DOWNLOAD_TIME"), reportedTime, QueryConstants.GREATER_THAN);
			}  
			subQuery.setCriteria(subCriteria);
			List groupColList = new ArrayList();
			groupColList.add(new Column("BODownloadStatus","PATCHID"));
			groupColList.add(new Column("BODownloadStatus","BRANCH_OFFICE_ID"));
			groupColList.add(new Column("BODownloadStatus","REMARKS_ARGS"));
			groupColList.add(new Column("BODownloadStatus","DOWNLOAD_TIME"));
			groupColList.add(new Column("BODownloadStatus","STATUS_ID"));
			groupColList.add(new Column("BODownloadStatus","PATCH_SIZE"));
			groupColList.add(new Column("BODownloadStatus","REMARKS"));
			GroupByClause groupByClause = new GroupByClause(groupColList);
			subQuery.setGroupByClause(groupByClause);
			// The derived table reuses the alias BODownloadStatus, so the outer select columns and
			// the later getValue calls reach the grouped rows under the real table's name.
			DerivedTable derivedTable = new DerivedTable("BODownloadStatus", subQuery);
			// The PATCHID join ties each grouped download row to a task patch, and the next join
			// adds the branch name, so a patch appears once for each distinct grouped row at each
			// branch.
			query.addJoin(new Join(new Table("CollectionToPatch"), derivedTable,new String[]{"PATCHID"},new String[]{"PATCHID"},Join.INNER_JOIN));
			query.addJoin(new Join(derivedTable, new Table("BranchOfficeDetails"),new String[]{"BRANCH_OFFICE_ID"},new String[]{"BRANCH_OFFICE_ID"},Join.INNER_JOIN));
			
			query.addSelectColumn(Column.getColumn("BranchOfficeDetails","BRANCH_OFFICE_ID"));
			query.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME"));
			query.addSelectColumn(Column.getColumn("BODownloadStatus","*"));
			query.addSelectColumn(Column.getColumn("Patch","PATCHID"));
			query.addSelectColumn(Column.getColumn("Patch","BULLETINID"));
			query.addSelectColumn(Column.getColumn("PatchDetails","PATCHID"));
			query.addSelectColumn(Column.getColumn("PatchDetails", "DESCRIPTION"));	
			

			// The branch IN filter is applied a second time here, on the outer query's
			// BranchOfficeDetails.
			Criteria criteria = new Criteria(Column.getColumn("BranchOfficeDetails","BRANCH_OFFICE_ID"),branchList.toArray(), QueryConstants.IN);
			if(!isManualApprovalEnabled){
				criteria = criteria.and(new Criteria(Column.getColumn("CustomerPatchStatus", "STATUS_ID"), null, QueryConstants.EQUAL));
			}
			query.setCriteria(criteria);
			
			String dloadTime="--";
			String patchId="--";
			String bulletinId="--";
			String size = "--";
			String remarks = "--";
			String description="--";
			String dloadStatus = "--";
			RelationalAPI relapi = RelationalAPI.getInstance();
			// The generated SQL is logged at INFO on every call, before it runs.
			logger.log(Level.INFO, "Query for APD patch download failure alert(mail / export)"+"" + relapi.getSelectSQL(query));
			// The connection and data set are closed in the finally block, so they are released
			// whether the loop ends normally or throws.
			con = relapi.getConnection();
			DS = relapi.executeQuery(query, con);
			if(DS!=null){
					while(DS.next()){
							 // Each data set row is one grouped download of one patch at one
							 // branch and becomes its own Hashtable; rows are not merged.
							 long patch = (Long)DS.getValue("PATCHID");
							 patchId = patch +"";
							 description = (String)DS.getValue("DESCRIPTION");
							 bulletinId = (String)DS.getValue("BULLETINID");
							 Hashtable downloadDetailHash = new Hashtable();
							 
							// The numeric status becomes display text by reading its LABEL from
							// ConfigStatusDefn and resolving that key through I18N. A status with
							// no definition shows as --. This costs one extra query per result
							// row.
							int dStatus = (Integer)DS.getValue("STATUS_ID"); 
						    
							Column resCol = Column.getColumn("ConfigStatusDefn", "STATUS_ID");
							Criteria cri = new Criteria(resCol, dStatus, QueryConstants.EQUAL);
							DataObject resDO = SyMUtil.getPersistence().get("ConfigStatusDefn", cri);
							String currState = "--";
							if(!resDO.isEmpty())
							 {
									
									currState=(String)resDO.getFirstValue("ConfigStatusDefn", "LABEL");
									currState = I18N.getMsg(currState);

							 }
							 dloadStatus = currState;
							 // Timestamp(dTime).getTime() returns dTime unchanged, so
							 // Utils.getTime receives the stored millisecond value.
							 Long dTime = (Long)DS.getValue("DOWNLOAD_TIME");
								Timestamp downloadTime = new Timestamp(dTime);
								dloadTime = Utils.getTime(downloadTime.getTime());
						   
							 // PATCH_SIZE is turned into a readable size string by
							 // PatchUtil.byteCountToDisplaySize.
							 Long dsize = (Long)DS.getValue("PATCH_SIZE");
								size = PatchUtil.getInstance().byteCountToDisplaySize(dsize);
						   
						     remarks=(String)DS.getValue("REMARKS");
						     String remarks_args = (String)DS.getValue("REMARKS_ARGS");
						     // The remarks key is resolved with the whole REMARKS_ARGS string
						     // passed as one single message argument.
						     remarks=I18N.getMsg(remarks,new Object[]{remarks_args});
						     // Hashtable accepts no null values, so every field put here must be
						     // non-null for the row to be added.
						     downloadDetailHash.put("branchName", (String)DS.getValue("BRANCH_OFFICE_NAME"));
						     downloadDetailHash.put("patchId", patchId);
							 downloadDetailHash.put("bulletinId", bulletinId);
							 downloadDetailHash.put("description", description);
							 downloadDetailHash.put("dloadStatus", dloadStatus);
							 downloadDetailHash.put("dloadTime", dloadTime);
							 downloadDetailHash.put("size", size);
							 downloadDetailHash.put("remarks", remarks);
							 downloadDetailList.add(downloadDetailHash);
					  }
			  }

		} finally{
		   // Close failures are logged rather than thrown, so they cannot replace an exception
		   // that is already leaving the try block.
		   try {
			   if(con != null) {
				   con.close();
			   }
			   if(DS != null) {
				   DS.close();
			   }
		   } catch(Exception e) {
			 logger.log(Level.INFO,"Exception Occured ",e);
		   }
		}


		return downloadDetailList;
	}
	/*
	 * isAlert if isAlert true(mail Alert) else(export case)
	 */
	@SuppressWarnings({ "unchecked", "unused" })
	public static List getAPDBOFileDownloadDetails(Long taskId, Boolean isAlert, Long reportedTime) throws Exception {
		// Lists branch download rows for the deployment files behind the task's patches, one
		// Hashtable per row with branchName, fileId, fileName, dloadStatus, dloadTime, size and
		// remarks. Unlike the patch variant, status 223 is required in both alert and export mode,
		// and only the DOWNLOAD_TIME cut-off depends on isAlert. Query errors reach the caller;
		// close errors are logged.
		List downloadDetailList = new ArrayList();		
		Connection con = null;
		DataSet DS = null;		
		
		// Get the BO based on DS Direct Download
		List branchList = getBranchIDListForAPD(taskId,isAlert);
		
		try {
			Long custId = DeviceMgmtTaskUtil.getInstance().getCustomerIDFromTaskID(taskId);	
			// The approval setting is read before the query is built, so one flag shapes both the
			// join type and the final criteria.
			boolean isManualApprovedEnabled = PatchUtil.getInstance().isgeneralPatchSettingsEnabled(custId, "PATCH_APPROVAL");
						
			SelectQuery query = new SelectQueryImpl(Table.getTable("TaskToCollection"));
			Criteria joinCriteria0 = new Criteria(Column.getColumn("TaskToCollection", "COLLECTION_ID"), Column.getColumn("CollectionToPatch", "COLLECTION_ID"),QueryConstants.EQUAL);
			joinCriteria0=joinCriteria0.and(new Criteria(Column.getColumn("TaskToCollection", "TASK_ID"), taskId, QueryConstants.EQUAL));
			query.addJoin(new Join("TaskToCollection", "CollectionToPatch", joinCriteria0, Join.INNER_JOIN));
			query.addJoin(new Join("CollectionToPatch", "Patch", new String[] {"PATCHID"},	new String[] { "PATCHID" }, Join.INNER_JOIN));
			
			// The approval rules match the patch variant: on means an inner join requiring
			// STATUS_ID 211, off means a left join that the WHERE criteria later restrict to a
			// null STATUS_ID.
			if(isManualApprovedEnabled) {
				Criteria joinCriteria  = new Criteria(new Column("CollectionToPatch", "PATCHID"), new Column("CustomerPatchStatus", "PATCH_ID"), QueryConstants.EQUAL);
				joinCriteria = joinCriteria.and(new Criteria(new Column("CustomerPatchStatus", "CUSTOMER_ID"), custId, QueryConstants.EQUAL));
				joinCriteria = joinCriteria.and( new Criteria(Column.getColumn("CustomerPatchStatus", "STATUS_ID"), 211,	QueryConstants.EQUAL));
				query.addJoin(new Join("CollectionToPatch", "CustomerPatchStatus", joinCriteria,Join.INNER_JOIN));						
			} else {
				Criteria joinCriteria  = new Criteria(new Column("CollectionToPatch", "PATCHID"), new Column("CustomerPatchStatus", "PATCH_ID"), QueryConstants.EQUAL);
				joinCriteria = joinCriteria.and(new Criteria(new Column("CustomerPatchStatus", "CUSTOMER_ID"), custId,QueryConstants.EQUAL));
				query.addJoin(new Join("CollectionToPatch", "CustomerPatchStatus", joinCriteria, Join.LEFT_JOIN));
			}
			
			query.addJoin(new Join("CollectionToPatch", "PatchDetails", new String[] {"PATCHID"}, new String[] { "PATCHID" }, Join.INNER_JOIN));	
			// Each patch fans out to its files through PatchToDepFiles and DeploymentFileDetails,
			// so a patch with three files can yield three rows per branch.
			query.addJoin(new Join("CollectionToPatch", "PatchToDepFiles", new String[] {"PATCHID"}, new String[] { "PATCHID" }, Join.INNER_JOIN));	
			query.addJoin(new Join("PatchToDepFiles", "DeploymentFileDetails", new String[] {"FILE_ID"}, new String[] { "FILE_ID" }, Join.INNER_JOIN));	
			
			// The branch IN condition is placed in the join to BOFileDownloadStatus and repeated
			// in the WHERE criteria on BranchOfficeDetails.
			Criteria joinCriteria1 = new Criteria(new Column("DeploymentFileDetails", "FILE_ID"), new Column("BOFileDownloadStatus", "FILE_ID"), QueryConstants.EQUAL);
			joinCriteria1 = joinCriteria1.and(new Criteria(new Column("BOFileDownloadStatus", "BRANCH_OFFICE_ID"), branchList.toArray(), QueryConstants.IN));
			query.addJoin(new Join("DeploymentFileDetails", "BOFileDownloadStatus", joinCriteria1, Join.INNER_JOIN));	
			query.addJoin(new Join("BOFileDownloadStatus", "BranchOfficeDetails", new String[] {"BRANCH_OFFICE_ID"}, new String[] { "BRANCH_OFFICE_ID" }, Join.INNER_JOIN));
			
			query.addSelectColumn(Column.getColumn("BranchOfficeDetails","BRANCH_OFFICE_ID"));
			query.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME"));
			// Selecting every BOFileDownloadStatus column supplies the STATUS_ID, DOWNLOAD_TIME,
			// FILE_SIZE, REMARKS and REMARKS_ARGS values read in the loop.
			query.addSelectColumn(Column.getColumn("BOFileDownloadStatus","*"));
			query.addSelectColumn(Column.getColumn("DeploymentFileDetails","FILE_ID"));
			query.addSelectColumn(Column.getColumn("DeploymentFileDetails", "FILE_NAME"));
								
			Criteria criteria = new Criteria(Column.getColumn("BranchOfficeDetails","BRANCH_OFFICE_ID"), branchList.toArray(), QueryConstants.IN);
			criteria = criteria.and(Column.getColumn("BOFileDownloadStatus", "STATUS_ID"), 223, QueryConstants.EQUAL);

			// For alerts only rows downloaded strictly after reportedTime remain: with
			// reportedTime 5000, a row at 5000 is excluded and a row at 5001 is kept.
			if(isAlert){
				criteria = criteria.and(Column.getColumn("BOFileDownloadStatus", "DOWNLOAD_TIME"), reportedTime, QueryConstants.GREATER_THAN);
			}
			if(!isManualApprovedEnabled){
				criteria  = criteria.and(new Criteria(new Column("CustomerPatchStatus",  "STATUS_ID"), null, QueryConstants.EQUAL));
			}
			query.setCriteria(criteria);
			
			String dloadTime = "--";
			String fileId = "--";
			String size = "--";
			String remarks = "--";
			String fileName = "--";
			String dloadStatus = "--";
	
			RelationalAPI relapi = RelationalAPI.getInstance();
			// Here the connection is opened before the SQL is logged; both the connection and the
			// data set are released in finally.
			con = relapi.getConnection();
			logger.log(Level.INFO, "Query for APD file download failure alert(mail / export)"+"" + relapi.getSelectSQL(query));
			DS = relapi.executeQuery(query, con);
			
			if(DS!=null) {
		    	while(DS.next()) {
		    		 // Each row maps to one file at one branch, and fileId is the numeric FILE_ID
		    		 // as text.
		    		 long file = (Long)DS.getValue("FILE_ID");
		    		 fileId = file +"";
		    		 fileName = (String)DS.getValue("FILE_NAME");
		    		 Hashtable downloadDetailHash = new Hashtable();
					 
					 // Status text is resolved per row from ConfigStatusDefn and I18N and defaults
					 // to -- when the id has no definition.
					 int dStatus = (Integer)DS.getValue("STATUS_ID"); 
				    
					 Column resCol = Column.getColumn("ConfigStatusDefn", "STATUS_ID");
					 Criteria cri = new Criteria(resCol, dStatus, QueryConstants.EQUAL);
					 DataObject resDO = SyMUtil.getPersistence().get("ConfigStatusDefn", cri);
					 String currState = "--";
					 if(!resDO.isEmpty())
					 {
							
							currState=(String)resDO.getFirstValue("ConfigStatusDefn", "LABEL");
							currState = I18N.getMsg(currState);

					 }
				     dloadStatus = currState;
				     
					 Long dTime = (Long)DS.getValue("DOWNLOAD_TIME");
					 Timestamp downloadTime = new Timestamp(dTime);
					 dloadTime = Utils.getTime(downloadTime.getTime());
				   
					 // Size comes from FILE_SIZE rather than the PATCH_SIZE used by the patch
					 // variant.
					 Long dsize = (Long)DS.getValue("FILE_SIZE");
					 size = PatchUtil.getInstance().byteCountToDisplaySize(dsize);
				   
				     remarks=(String)DS.getValue("REMARKS");
				     String remarks_args = (String)DS.getValue("REMARKS_ARGS");
				     remarks=I18N.getMsg(remarks,new Object[]{remarks_args});
				     // The keys differ from the patch variant (fileId and fileName instead of
				     // patchId, bulletinId and description), so a consumer must read the keys of
				     // the method it called.
				     downloadDetailHash.put("branchName", (String)DS.getValue("BRANCH_OFFICE_NAME"));
				     downloadDetailHash.put("fileId", fileId);
				     downloadDetailHash.put("fileName", fileName);
					 downloadDetailHash.put("dloadStatus", dloadStatus);
					 downloadDetailHash.put("dloadTime", dloadTime);
					 downloadDetailHash.put("size", size);
					 downloadDetailHash.put("remarks", remarks);
					 downloadDetailList.add(downloadDetailHash);
		    	  }
			  }

		} finally{
		   try {
			   if(con != null) {
				   con.close();
			   }
			   if(DS != null) {
				   DS.close();
			   }
		   } catch(Exception e) {
			 logger.log(Level.INFO,"Exception Occured ",e);
		   }
		}


		return downloadDetailList;
	}
	/**
	 * Lists each patch of the task with its bulletin, description, severity name and the counts of
	 * missing, installed and failed systems in the task's collection. The patch set follows the
	 * approval setting and the superseded-patch rules. Exceptions are not caught here and reach
	 * the caller. Each patch costs three more count queries through PatchConfigUtil.
	 */
	@SuppressWarnings({ "unchecked", "unused" })
	public static List getAPDPatchDeployDetails(Long taskId) throws Exception {
		List patchDeployDetailList = new ArrayList();		

		Long customerId = DeviceMgmtTaskUtil.getInstance().getCustomerIDFromTaskID(taskId);
		boolean isManualApprovedEnabled = PatchUtil.getInstance().isgeneralPatchSettingsEnabled(customerId, "PATCH_APPROVAL");
		SelectQuery query = new SelectQueryImpl(Table.getTable("TaskToCollection"));
		// Unlike the download methods, the task filter is in the WHERE criteria and these joins
		// are plain key joins.
		query.addJoin(new Join("TaskToCollection", "CollectionToPatch", new String[] {"COLLECTION_ID"}, new String[] { "COLLECTION_ID" }, Join.INNER_JOIN));	
		query.addJoin(new Join("CollectionToPatch", "Patch", new String[] {"PATCHID"}, new String[] { "PATCHID" }, Join.INNER_JOIN));	
		query.addJoin(new Join("Patch", "PMPatchType", new String[] {"PATCHID"}, new String[] { "PATCHID" }, Join.INNER_JOIN));	
		query.addJoin(new Join("CollectionToPatch", "PatchDetails", new String[] {"PATCHID"}, new String[] { "PATCHID" }, Join.INNER_JOIN));	
		Criteria criteria = new Criteria(Column.getColumn("TaskToCollection", "TASK_ID"), taskId, QueryConstants.EQUAL);
		
		// Without approval, a patch is kept only when its left-joined CustomerPatchStatus
		// STATUS_ID is null. With approval, the inner join requires STATUS_ID 211 for this
		// customer.
		if(!isManualApprovedEnabled) {
			Criteria crit = new Criteria(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("CollectionToPatch", "PATCHID"), Column.getColumn("CustomerPatchStatus", "PATCH_ID"), QueryConstants.EQUAL));
			query.addJoin(new Join("CollectionToPatch", "CustomerPatchStatus", crit, Join.LEFT_JOIN));
			criteria = criteria.and(new Criteria(Column.getColumn("CustomerPatchStatus", "STATUS_ID"), null, QueryConstants.EQUAL));
		} else {
			Criteria crit = new Criteria(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("CollectionToPatch", "PATCHID"), Column.getColumn("CustomerPatchStatus", "PATCH_ID"), QueryConstants.EQUAL));
			crit = crit.and(new Criteria(Column.getColumn("CustomerPatchStatus", "STATUS_ID"), 211, QueryConstants.EQUAL));
			query.addJoin(new Join("CollectionToPatch", "CustomerPatchStatus", crit, Join.INNER_JOIN));
		}	
		// When PatchDBHandler supports the superseded-patches extension, its criteria take the
		// place of both the ISSUPERCEDED 0 check and the supported patch type filter.
		if(PatchDBHandler.isSupersededPatchesExtensionSupported())
		{
			criteria  = criteria.and(PatchDBHandler.getSupersededPatchExtensionSupportCri());
		}
		else
		{
		criteria= criteria.and(new Criteria(Column.getColumn("Patch", "ISSUPERCEDED"), 0, QueryConstants.EQUAL));
		// PMPatchType STATUS must be one of the types that PatchUtil reports as supported.
		criteria = criteria.and(new Criteria(Column.getColumn("PMPatchType", "STATUS"), PatchUtil.getInstance().SupportedPatchTypes(), QueryConstants.IN));
		}
		query.setCriteria(criteria);
		query.addSelectColumn(Column.getColumn("CollectionToPatch","COLLECTION_ID"));
		query.addSelectColumn(Column.getColumn("CollectionToPatch", "PATCHID"));
		query.addSelectColumn(Column.getColumn("Patch", "PATCHID"));
		query.addSelectColumn(Column.getColumn("Patch", "BULLETINID"));
		query.addSelectColumn(Column.getColumn("Patch", "SEVERITYID"));
		query.addSelectColumn(Column.getColumn("PatchDetails", "PATCHID"));
		query.addSelectColumn(Column.getColumn("PatchDetails", "DESCRIPTION"));
		// The DataObject groups result rows by table, so the loop reads CollectionToPatch,
		// PatchDetails and Patch through separate iterators.
		DataObject dobj = SyMUtil.getPersistence().get(query);
		
		String patchId = "--";
		String bulletinId = "--";
		String severity = "--";
		String description = "--";
		int missingSys = 0;
		int failedSys = 0;
		int installedSys = 0;
		
		// The collection id is fetched once and reused for every per-patch count query.
		long collectionId = new PatchConfigUtil().getCollectionIdFromTask(taskId);
		if(!dobj.isEmpty()){
			
			// The three iterators advance together, so the nth CollectionToPatch row is paired
			// with the nth PatchDetails and Patch rows, and the loop is driven by
			// CollectionToPatch alone.
			Iterator itr = dobj.getRows("CollectionToPatch");
			Iterator itr1 = dobj.getRows("PatchDetails");
			Iterator itr2 = dobj.getRows("Patch");
			
			while(itr.hasNext()){
				Row r = (Row)itr.next();
				Row r1 = (Row)itr1.next();
				Row r2 = (Row)itr2.next();
				
				long patch = (Long)r.get("PATCHID");
				patchId = patch + "";
				description = (String)r1.get("DESCRIPTION");
				bulletinId = (String)r2.get("BULLETINID");
				// SEVERITYID is turned into a display name by EPMPatchUtil.
				int severityId = (Integer)r2.get("SEVERITYID");
				
				severity = EPMPatchUtil.getInstance().getSeverityName(severityId);
				
				// Counts use status id 202 for missing, 201 for installed and 206 for failed.
				// Installed and failed share one counting method and differ only in the id.
				missingSys = new PatchConfigUtil().getMissingSystemCountForPatch(collectionId, patch,202);
				installedSys = new PatchConfigUtil().getInstalledSystemCountForPatch(collectionId, patch,201);
				failedSys = new PatchConfigUtil().getInstalledSystemCountForPatch(collectionId, patch,206);
				// The counts are stored as Integer values, while patchId is stored as text.
				Hashtable patchDeployDetailHash = new Hashtable();
				
				patchDeployDetailHash.put("patchId", patchId);
				patchDeployDetailHash.put("bulletinId", bulletinId);
				patchDeployDetailHash.put("description", description);
				patchDeployDetailHash.put("severity", severity);
				patchDeployDetailHash.put("missingSys", missingSys);
				patchDeployDetailHash.put("failedSys", failedSys);
				patchDeployDetailHash.put("installedSys", installedSys);
				patchDeployDetailList.add(patchDeployDetailHash);
			}
		} 
		return patchDeployDetailList;  
	}
	/**
	 * To fetch the Deploy Details of Selected Task Id
	 * @param taskId
	 * @return
	 * @throws Exception
	 */
	public static List getAPDDeployDetails (Long taskId) throws Exception {
		// Lists every target computer of the task with its name, domain, branch office,
		// per-collection patch counts, deployment status, remarks and last applied, contact, scan
		// and deploy times. Targets are limited by the SoMCoreUtil scope criteria and, for a login
		// without the All_Managed_Computer role, by UserResourceMapping. Any exception is logged
		// and the rows collected so far are returned.
		List deployDetailList = new ArrayList();		
		 try { 
		// When the redact value is non-empty, it replaces the computer and domain names. It is
		// read into two variables and both are applied below.
		String redactStr = new PatchConfigUtil().getRedactValue();				//Redact Variable
		String piiValue = new PatchConfigUtil().getRedactValue();
		
		SelectQuery query = new SelectQueryImpl(Table.getTable("TaskToCollection"));
		// The join from the collection to its resources requires a ManagedComputer row.
		// AgentContact, PatchClientScanStatus and PatchDeployedTimeForColln are left joins, so
		// their rows may be absent and are null-checked later.
		query.addJoin(new Join("TaskToCollection", "CollnToResources", new String []{"COLLECTION_ID"},
				new String []{"COLLECTION_ID"}, Join.INNER_JOIN));
		query.addJoin(new Join("CollnToResources","Resource",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN));
		query.addJoin(new Join("Resource", "ManagedComputer", new String[] {"RESOURCE_ID"},
					new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
		query.addJoin(new Join("Resource", "AgentContact", new String[] {"RESOURCE_ID"},
					new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN));
		query.addJoin(new Join("ManagedComputer", "PatchClientScanStatus", new String[] {"RESOURCE_ID"},new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN));
		// PatchDeployedTimeForColln is joined on RESOURCE_ID and the task's collection, so pdtcRow
		// belongs to this collection. The patch counts below are queried again with the
		// collection id.
		Criteria pdtcJoinCriteria = new Criteria(Column.getColumn("PatchClientScanStatus", "RESOURCE_ID"), Column.getColumn("PatchDeployedTimeForColln", "RESOURCE_ID"), QueryConstants.EQUAL);
		pdtcJoinCriteria = pdtcJoinCriteria.and(new Criteria(Column.getColumn("PatchDeployedTimeForColln", "COLLECTION_ID"), Column.getColumn("CollnToResources", "COLLECTION_ID"), QueryConstants.EQUAL));
		query.addJoin(new Join("PatchClientScanStatus", "PatchDeployedTimeForColln", pdtcJoinCriteria, Join.LEFT_JOIN));
		
		
		
		query.addSelectColumn(Column.getColumn("CollnToResources","COLLECTION_ID"));
		query.addSelectColumn(Column.getColumn("CollnToResources", "RESOURCE_ID"));
		query.addSelectColumn(Column.getColumn("CollnToResources", "STATUS"));
		query.addSelectColumn(Column.getColumn("CollnToResources", "AGENT_APPLIED_TIME"));
		query.addSelectColumn(Column.getColumn("CollnToResources", "REMARKS"));
		query.addSelectColumn(Column.getColumn("CollnToResources", "REMARKS_ARGS"));
		query.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
		query.addSelectColumn(Column.getColumn("Resource", "NAME"));
		query.addSelectColumn(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"));	
		query.addSelectColumn(Column.getColumn("AgentContact", "RESOURCE_ID"));
		query.addSelectColumn(Column.getColumn("AgentContact", "LAST_CONTACT_TIME"));	
		query.addSelectColumn(Column.getColumn("PatchClientScanStatus", "RESOURCE_ID"));
		query.addSelectColumn(Column.getColumn("PatchClientScanStatus", "LAST_SUCCESSFUL_SCAN"));	
		query.addSelectColumn(Column.getColumn("PatchDeployedTimeForColln", "RESOURCE_ID"));
		query.addSelectColumn(Column.getColumn("PatchDeployedTimeForColln", "COLLECTION_ID"));
		query.addSelectColumn(Column.getColumn("PatchDeployedTimeForColln", "AGENT_DEPLOYED_TIME"));
		// The login id and its role decide scoping: a login in the All_Managed_Computer role sees
		// every target, while any other login is restricted by an inner join to
		// UserResourceMapping on its LOGIN_ID.
		long loginID = DMUserHandler.getLoginId("PatchMgmt");
		boolean isAdmin = DMUserHandler.isUserInRole(loginID, "All_Managed_Computer");
		Criteria urmCriteria=null;
		if(!isAdmin)
		{
			Join join1= new Join("CollnToResources" , "UserResourceMapping",new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"},Join.INNER_JOIN);
			query.addJoin(join1);
		 	urmCriteria=new Criteria(Column.getColumn("UserResourceMapping","LOGIN_ID"),loginID,QueryConstants.EQUAL);
		}
		Criteria criteria = new Criteria(Column.getColumn("TaskToCollection", "TASK_ID"), taskId, QueryConstants.EQUAL);
		// The task id, the SoMCoreUtil scope criteria and, for restricted logins, the LOGIN_ID
		// match are combined with AND.
		query.setCriteria(criteria.and(SoMCoreUtil.getInstance().getScopeCriteria()).and(urmCriteria));
		DataObject dobj = SyMUtil.getPersistence().get(query);
		
		
		CustomerInfoUtil.getInstance().getCustomerId();
		long collectionId = new PatchConfigUtil().getCollectionIdFromTask(taskId);
		if(!dobj.isEmpty()){
			// Each Resource row becomes one output entry. The rows of the other tables are looked
			// up in the same DataObject by RESOURCE_ID.
			Iterator itr = dobj.getRows("Resource");

			while(itr.hasNext()){
				Hashtable deployDetailHash = new Hashtable();
				
				Row resourceRow = (Row)itr.next();
				long resourceId = Long.parseLong(resourceRow.get("RESOURCE_ID").toString());
				Row ctrRow = dobj.getRow("CollnToResources",new Criteria(Column.getColumn("CollnToResources", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
				Row acRow = dobj.getRow("AgentContact", new Criteria(Column.getColumn("AgentContact", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
				Row pcssRow = dobj.getRow("PatchClientScanStatus", new Criteria(Column.getColumn("PatchClientScanStatus", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
				Row pdtcRow = dobj.getRow("PatchDeployedTimeForColln", new Criteria(Column.getColumn("PatchDeployedTimeForColln", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
				
				String compName = "--";
				String domainName = "--";
				String branchOffice = "--";
				String deployStatus = "--";
				// With a non-empty redact value, the real NAME and DOMAIN_NETBIOS_NAME are never
				// read.
				if(redactStr != null && !redactStr.isEmpty()){
					domainName=redactStr;
					compName=redactStr;
				}else{
					compName = (String)resourceRow.get("NAME");
					domainName = (String)resourceRow.get("DOMAIN_NETBIOS_NAME");
				}
				String UPDATED_AT ="--";
				// A missing row, a null value or a time of 0 or less all display as --; only
				// positive times are formatted by Utils.getEventTime.
				if(ctrRow != null  && ctrRow.get("AGENT_APPLIED_TIME") != null){
					Long appliedTime = (Long) ctrRow.get("AGENT_APPLIED_TIME");
					if(appliedTime > 0) {
						UPDATED_AT = Utils.getEventTime(appliedTime);
					}
				}
				// Only these fixed message keys, or any key starting with dc.patch.configremarks,
				// may be shown as remarks.
				ArrayList<String> allowedRemarksKeys = new ArrayList<String>();
				allowedRemarksKeys.add("dc.db.agent.patch.rh_cache_system_not_subscribed");
				allowedRemarksKeys.add("dc.db.agent.config.common.user_skip_colln");
				allowedRemarksKeys.add("dc.db.agent.patchinstall.wnd_expired");
				allowedRemarksKeys.add("dc.db.agent.config.patchscan.apt_corrupted");
				allowedRemarksKeys.add("dc.db.agent.config.patchscan.yum_already_running");
				allowedRemarksKeys.add("dc.db.agent.patch.rh_cache_system_not_nominated");
				allowedRemarksKeys.add("dc.db.agent.patch.rh_not_subscribed");
				String remarksKey = (String) ctrRow.get("REMARKS");
				Integer statusId = (Integer) ctrRow.get("STATUS");
				int installStatus = statusId;
				
				String remarks = "--";
				// Remarks appear only when STATUS is 12, 16 or 10 and the key qualifies. For
				// example, status 16 with an allowed key is shown, while status 6 with the same
				// key stays --.
				if(((installStatus == 12) || (installStatus == 16) || (installStatus == 10)) 
						&& remarksKey != null 
						&& ( allowedRemarksKeys.contains(remarksKey) 
								|| remarksKey.startsWith("dc.patch.configremarks") )){
					String remarksArgs = (String) ctrRow.get("REMARKS_ARGS");
					// The key and REMARKS_ARGS are passed to I18NUtil.transformRemarks, and its
					// result is cast to String.
					remarks = (String) I18NUtil.transformRemarks(remarksKey, remarksArgs);
				}
				
				String LAST_CONTACT_TIME ="--";
				if(acRow != null && acRow.get("LAST_CONTACT_TIME") != null){
					Long lastContact = (Long) acRow.get("LAST_CONTACT_TIME");
					if(lastContact > 0) {
						LAST_CONTACT_TIME = Utils.getEventTime(lastContact);
					}
				}
				String LAST_SUCCESSFUL_SCAN ="--";
				if(pcssRow != null && pcssRow.get("LAST_SUCCESSFUL_SCAN") != null ){
					Long lastScan =  (Long) pcssRow.get("LAST_SUCCESSFUL_SCAN");
					if(lastScan > 0){
						LAST_SUCCESSFUL_SCAN = Utils.getEventTime(lastScan);
					}
				}
				String AGENT_DEPLOYED_TIME ="--";
				if(pdtcRow != null && pdtcRow.get("AGENT_DEPLOYED_TIME") != null){
					Long lastDeploy = (Long)pdtcRow.get("AGENT_DEPLOYED_TIME");
					if(lastDeploy > 0) {
						AGENT_DEPLOYED_TIME = Utils.getEventTime(lastDeploy);
					}
				}
				
				// The branch name takes two lookups per target, one through WANHandler and one
				// through BranchOfficeUtil.
				long branchOfficeId  = WANHandler.getInstance().getBranchID(Long.valueOf(resourceId));
				branchOffice  = BranchOfficeUtil.getBranchNameFromBranchId(branchOfficeId);
				
				// Only the first matching row is read. A null count column leaves that count at 0,
				// and no row at all gives 0 for all three counts.
				SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PatchDeployedTimeForColln"));
				selectQuery.addSelectColumn(new Column("PatchDeployedTimeForColln","COLLECTION_ID"));
				selectQuery.addSelectColumn(new Column("PatchDeployedTimeForColln","RESOURCE_ID"));
				selectQuery.addSelectColumn(new Column("PatchDeployedTimeForColln","MISSING_PATCHES"));
				selectQuery.addSelectColumn(new Column("PatchDeployedTimeForColln","INSTALLED_PATCHES"));
				selectQuery.addSelectColumn(new Column("PatchDeployedTimeForColln","FAILED_PATCHES"));
				Criteria pdtcCriteria = new Criteria(Column.getColumn("PatchDeployedTimeForColln","RESOURCE_ID"), resourceId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("PatchDeployedTimeForColln","COLLECTION_ID"), collectionId, QueryConstants.EQUAL));
				selectQuery.setCriteria(pdtcCriteria);
				DataObject countDO = SyMUtil.getPersistence().get(selectQuery);
				
				long missingCount=0;long installedCount=0;long failedCount=0;

				if(countDO!=null && !countDO.isEmpty()){
				    Iterator countIterator = countDO.getRows("PatchDeployedTimeForColln");
				    if(countIterator.hasNext()){
				    	Row countRow = (Row)countIterator.next();
						if(countRow.get("MISSING_PATCHES")!=null){
				    	missingCount = (Long)countRow.get("MISSING_PATCHES");
						}
				    	if(countRow.get("INSTALLED_PATCHES")!=null){
				    	installedCount = (Long)countRow.get("INSTALLED_PATCHES");
						}
				    	if(countRow.get("FAILED_PATCHES")!=null){
				    	failedCount = (Long)countRow.get("FAILED_PATCHES");
						}
				    }
				}
				
				// STATUS values 6, 16, 3 and 12 each map to a status message; any other value
				// leaves deployStatus as --.
				int dstatus = (Integer) ctrRow.get("STATUS");
				
				if(dstatus==6)
				{
					deployStatus = I18N.getMsg("dc.admin.patch.apd.fully_patched_machine");
				}
				else if(dstatus==16)
				{
					deployStatus = I18N.getMsg("dc.admin.patch.apd.not_fully_patched_machine_fail");
				}
				
				else if(dstatus==3)
				{
					deployStatus = I18N.getMsg("dc.admin.patch.apd.not_patching_process_machine");
				}
				
				else if(dstatus==12)
				{
					deployStatus = I18N.getMsg("dc.admin.patch.apd.not_fully_patched_machine");
				}
				
				
				if(!piiValue.isEmpty()){
					domainName=piiValue;
					compName=piiValue;
				}
				
				
				deployDetailHash.put("compName", compName);
				deployDetailHash.put("domainName", domainName);
				deployDetailHash.put("branchOffice", branchOffice);
				// Counts are stored as strings, so a missing count of 4 becomes "4".
				deployDetailHash.put("missingCount", missingCount+"");
				deployDetailHash.put("installedCount", installedCount+"");
				deployDetailHash.put("failedCount", failedCount+"");
				deployDetailHash.put("deployStatus", deployStatus);
				deployDetailHash.put("UPDATED_AT", UPDATED_AT);
				deployDetailHash.put("remarks", remarks);
				deployDetailHash.put("LAST_SUCCESSFUL_SCAN", LAST_SUCCESSFUL_SCAN);
				deployDetailHash.put("LAST_CONTACT_TIME", LAST_CONTACT_TIME);
				deployDetailHash.put("AGENT_DEPLOYED_TIME", AGENT_DEPLOYED_TIME);
				
				deployDetailList.add(deployDetailHash);
			}
		}
	 }catch(Exception exp)
		{
		 	logger.log(Level.INFO,"Exception Occured ",exp);
		}
				
		return deployDetailList;
	}
	
	/**
	 * Builds one Hashtable that describes a task: template details and window, collection status,
	 * deadline, name, type, deployment type, target counts, creation and modification info,
	 * selected update types and applications, the approval-days filter, expiry settings and alert
	 * schedules. All steps run in order inside one try, so an exception skips every later key and
	 * the keys put so far are returned.
	 */
	@SuppressWarnings({ "unchecked", "unused" })
	public static Hashtable getAPDTaskDetails (Long taskID)  {
		
		Hashtable taskDetails = new Hashtable();
		 try { 
		SelectQuery sq=null;
		DataObject dobj=null;
		String msUpdatesandSeverities = "";
		String tpSeverities = "";
		Long templateId = -1L;
		DeploymentTemplateHandler tempHandler = new DeploymentTemplateHandler();
		// If the collection has a template, its details Hashtable replaces the empty one, so
		// template keys come first and later puts can overwrite them. With no template, templateId
		// stays -1 and is still passed to getTemplateWindowDetails.
		long collectionId = new PatchConfigUtil().getCollectionIdFromTask(taskID);
		DataObject collectionToTemplateDO = DeploymentTemplateHandler.getCollectionToTemplateDO(collectionId);
		if(!collectionToTemplateDO.isEmpty()) {
			Row r = collectionToTemplateDO.getRow("CollnToDeployTemplate");
			templateId = (Long)r.get("TEMPLATE_ID");
			taskDetails = tempHandler.getTemplateDetailsHash(templateId);
		}
		
		taskDetails.put("TEMPLATE_ID", templateId);
		taskDetails.put("WINDOW_DETAILS", tempHandler.getTemplateWindowDetails(templateId));
		// Only collection statuses 75 and 5 are shown by their ConfigStatusDefn label; any other
		// status is shown with the dc.common.Active message. The raw status is also stored under
		// Status.
		int collectionStatus = CollectionUtilCore.getCollectionStatus(collectionId);
		String currState = "--";
				taskDetails.put("Status",collectionStatus);
		taskDetails.put("deadlineSettings", APDUtil.getAPDDeadlineDetails(collectionId));
		if( (collectionStatus == 75 )|| (collectionStatus == 5 )){
			
			Column resCol = Column.getColumn("ConfigStatusDefn", "STATUS_ID");
			Criteria cri = new Criteria(resCol, collectionStatus, QueryConstants.EQUAL);
			DataObject resDO = SyMUtil.getPersistence().get("ConfigStatusDefn", cri);
			
			if(!resDO.isEmpty()){				
				currState=(String)resDO.getFirstValue("ConfigStatusDefn", "LABEL");
				currState=I18N.getMsg(currState);
			}
		}
		else{
			currState=I18N.getMsg("dc.common.Active");
		}
		taskDetails.put("TaskStatus",currState);
		
		// The TaskDetails row supplies the name, description, TYPE and the creation and
		// modification times used further down.
		DataObject taskDO = DeviceMgmtTaskUtil.getInstance().getTaskDetailsDO(taskID);
		Row taskRow = taskDO.getRow("TaskDetails");
		String tname = (String)taskRow.get("TASKNAME");
		String description = (String)taskRow.get("DESCRIPTION");
		int operationType = (Integer)taskRow.get("TYPE");
		taskDetails.put("taskName", tname);
		taskDetails.put("Description", description);
		taskDetails.put("operationType", operationType);
		
		Integer opType = (Integer)taskRow.get("TYPE");
		boolean needupdatesData=true;
		
		String depType = I18N.getMsg("dc.common.deployment.deploy_only");
		
		// Deployment type 1 gives the publish-only message, 2 gives the deploy-and-publish
		// message, and any other value keeps deploy-only. The type is fetched again for the second
		// test.
		if( PatchSSPUtil.getInstance().getDeploymentTypeForTaskId(taskID) == 1)
		{
			depType = I18N.getMsg("desktopcentral.common.publish_only");
			
		}
		else if( PatchSSPUtil.getInstance().getDeploymentTypeForTaskId(taskID) == 2)
		{
			depType = I18N.getMsg("desktopcentral.common.deploy_and_publish");
			
		}
	
		// These fields start as the not_applicable message, and later code compares against that
		// same message to tell whether anything has been added yet.
		msUpdatesandSeverities = I18N.getMsg("desktopcentral.common.not_applicable");
		tpSeverities = I18N.getMsg("desktopcentral.common.not_applicable");
		String msApplications = I18N.getMsg("desktopcentral.common.not_applicable");
		String tpApplications = I18N.getMsg("desktopcentral.common.not_applicable");
		String avApplications=null;
		String driverApplication=null;
		String biosApplication=null;
		int msAppType=0;
		int tpAppType=0;
		
		// Target counts come from the collection's summary table. Each count is unboxed, so all
		// five keys must be present in the hash.
		Hashtable statusCountHash = CollectionUtilCore.getTargetResourcesCountWithStatusFromSummaryTable(collectionId);
		LinkedHashMap targetCount = new LinkedHashMap();
		int success = (Integer)statusCountHash.get(CollectionUtilCore.SUCCEEDED_TARGETS_COUNT);
		int failed = (Integer)statusCountHash.get(CollectionUtilCore.RETRY_INPROGRESS_TARGETS_COUNT);
		int total = (Integer)statusCountHash.get(CollectionUtilCore.TOTAL_TARGETS_COUNT);
		
		int inprogress =(Integer) statusCountHash.get(CollectionUtilCore.INPROGRESS_TARGETS_COUNT);
		int yetToApply = (Integer)statusCountHash.get(CollectionUtilCore.YET_TO_APPLY_TARGETS_COUNT);
		// Yet-to-apply excludes in-progress targets: 10 yet to apply with 3 in progress is shown
		// as 7.
		yetToApply = yetToApply - inprogress;
		String currentStatus1 ="";
		// With targets present, the four labelled counts are stored as the LinkedHashMap's
		// toString text in insertion order, such as {A=5, B=1, C=3, D=7}. With no targets, the
		// no-targets message is stored instead.
		if(total != 0 ) {
			targetCount.put(I18N.getMsg("dc.admin.patch.apd.fully_patched_machine"), success); 
			targetCount.put(I18N.getMsg("dc.admin.patch.apd.not_fully_patched_machine_fail"), failed); 
			targetCount.put(I18N.getMsg("dc.admin.patch.apd.not_patching_process_machine"), inprogress);
			targetCount.put(I18N.getMsg("dc.admin.patch.apd.not_fully_patched_machine"), yetToApply);
			currentStatus1=targetCount.toString();
		} else {
			currentStatus1= I18N.getMsg("dc.systools.execStat.notargetsavail");
		}
		// The platform id must be read before the patch type loop, which uses it for type 1.
		int platFormID = new PatchConfigUtil().getTaskPlatForm(taskID);
		taskDetails.put("platFormID", platFormID);
		taskDetails.put("opType", opType);
		taskDetails.put("DeploymentStatus", currentStatus1);
		taskDetails.put("depType", depType);
		
		Long creationTime = (Long)taskRow.get("CREATIONTIME");
		taskDetails.put("creationTime",Utils.getEventTime(creationTime));
		Long modifiedTime = (Long)taskRow.get("MODIFIEDTIME");
		// A modification time of 0 means none was recorded, so the creation time is shown in its
		// place.
		if(modifiedTime != 0 ) {
			taskDetails.put("modifiedTime",Utils.getEventTime(modifiedTime));
		} else{
			taskDetails.put("modifiedTime",Utils.getEventTime(creationTime));
		}
		
		// Looks up the FIRST_NAME of the LAST_MODIFIED_BY user. An empty or null first name leaves
		// modifiedBy unset, while no matching row sets it to --.
		sq= new SelectQueryImpl(Table.getTable("TaskToUserRel"));
		Join j= new Join("TaskToUserRel", "AaaUser", new String[]{"LAST_MODIFIED_BY"}, new String[]{"USER_ID"}, Join.INNER_JOIN);
		sq.addJoin(j);
		sq.setCriteria(new Criteria(Column.getColumn("TaskToUserRel", "TASK_ID"), taskID,QueryConstants.EQUAL));
		sq.addSelectColumn(Column.getColumn("TaskToUserRel", "TASK_ID"));
		sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
		dobj = SyMUtil.getPersistence().get(sq);
		if(!dobj.isEmpty()){
			Row r = dobj.getFirstRow("AaaUser");
			
			String lastModifiedBy = (String)r.get("FIRST_NAME");
			if(lastModifiedBy != null && !lastModifiedBy.equals("")) {
				taskDetails.put("modifiedBy",lastModifiedBy);
			}
				
		} else{
			taskDetails.put("modifiedBy","--");
		}
		
		 // Each patch type id of the task adds text to msUpdatesandSeverities, except id 2, which
		 // goes to tpSeverities. Ids 4, 9 and 12 only set their own keys, and ids not listed add
		 // nothing because updateStr stays empty.
		 Integer[] patchType = PatchUtil.getInstance().getPatchTypeList(taskID);
		if(patchType !=null) {
			for( int i=0;i<patchType.length;i++) {
				int updateId = patchType[i];
				String updateStr = "";
				Boolean isMsUpdate=Boolean.TRUE;
                                 // Type 0 text carries the severities chosen for type 0, with a
                                 // trailing space after the closing parenthesis.
                                 if(updateId == 0 ) {
					updateStr = I18N.getMsg("dc.common.SECURITY");
			 		Integer[] severity = PatchUtil.getInstance().getSeverityList(taskID, 0);
					String severityStr = new PatchConfigUtil().getSeverityString(severity);
					updateStr = updateStr + " ("+severityStr+")"+" ";
				 } else if(updateId == 1 ) {
					 // For type 1 the severity list is appended only when platFormID is 1; other
					 // platforms show the plain label.
					 if(platFormID == 1){
								updateStr = I18N.getMsg("dc.patch.configutil.Non_Security");
								Integer[] severity = PatchUtil.getInstance().getSeverityList(taskID, 1);
								String severityStr = new PatchConfigUtil().getSeverityString(severity);
								updateStr = updateStr + " ("+severityStr+")"+" ";
						 			 					 
					 }else{
					 	 updateStr = I18N.getMsg("dc.patch.configutil.Non_Security");
					 	 	 					 
					 }
                                  } else if(updateId == 2) {
                         			// Type 2 text is only the severity list, and setting
                         			// isMsUpdate to false routes it to tpSeverities.
                         			Integer[] severity = PatchUtil.getInstance().getSeverityList(taskID, 2);
                                        updateStr = new PatchConfigUtil().getSeverityString(severity);
                                        isMsUpdate = Boolean.FALSE;
                                    } else if(updateId == 4 ) {
					avApplications = I18N.getMsg("dc.admin.patch.Definition_Updates");
					taskDetails.put("avApplications",avApplications);
				 }else if(updateId == 5) {
					 updateStr = I18N.getMsg("dc.common.SERVICE_PACK");
				 }
                                 else if(updateId == 6) {
         						 updateStr = I18N.getMsg("dc.admin.patch.Feature_Packs");
				 }
                                else if(updateId == 7) {
         						 updateStr = I18N.getMsg("dc.admin.patch.Rollups");
				 }
				 
				else if(updateId == 9 ) {
					driverApplication = I18N.getMsg("dc.admin.vuldbconfig.driver_updates");
					taskDetails.put("driverApplications",driverApplication);
				 }
				else if(updateId == 10 ) {
					updateStr = I18N.getMsg("dc.admin.patch.Optional_Updates");
								 }
				else if(updateId == 11 ) {
					updateStr = I18N.getMsg("dc.admin.patch.Preview_Rollups");
								 }
				else if(updateId == 12 ) {
					biosApplication = I18N.getMsg("dc.admin.vuldbconfig.bios_updates");
					taskDetails.put("biosApplications",biosApplication);
								 }
				// The first text replaces the not_applicable marker and later texts are joined
				// with ", ". For example, types 5 then 6 give the service pack text, a comma and
				// space, then the feature packs text.
				if( !updateStr.equals(""))
				{
					if(isMsUpdate){
                                      if( msUpdatesandSeverities.equals(I18N.getMsg("desktopcentral.common.not_applicable")) ) {
						msUpdatesandSeverities = updateStr;
                                      } else {
						msUpdatesandSeverities = msUpdatesandSeverities+", "+updateStr;
					}
				}
					else
				{
						if( tpSeverities.equals(I18N.getMsg("desktopcentral.common.not_applicable")) ) {
							tpSeverities = updateStr;
						} else {
							tpSeverities = tpSeverities+", "+updateStr;
						}					
					}
				}
			}
		}
		
		// Application filters are looked up only when the ms summary received update text, using
		// kind 0.
		if(!msUpdatesandSeverities.equals(I18N.getMsg("desktopcentral.common.not_applicable")) ){
			DataObject applicationDO = DeploymentUtil.getAPDApplicationDO(taskID, 0);
			// An empty application DataObject means no filter and shows the dc.common.ALL message.
			// FILTER_TYPE 0 keeps the not_applicable text. Any other filter type lists the product
			// names joined with ", ", skipping null or empty names.
			if(!applicationDO.isEmpty()){
				Row appTypeRow = applicationDO.getFirstRow("APDTaskToAppTypeFilter");
				msAppType = (Integer)appTypeRow.get("FILTER_TYPE");
				if(msAppType != 0)
				{
					String selectedMSAppNames = "";
					Iterator it = applicationDO.getRows("APDTaskToApplications");
					while(it.hasNext()){
						Row r = (Row)it.next();
						Integer proID = (Integer)r.get("PRODUCT_ID");
						String proName = EPMPatchUtil.getInstance().getProductName(proID);
						if(proName != null && !proName.equalsIgnoreCase("") ){
							if(selectedMSAppNames.equalsIgnoreCase("")){
								selectedMSAppNames = proName; 
							}else{
								selectedMSAppNames = selectedMSAppNames + ", " + proName;
							}					
						}
					}
					msApplications = selectedMSAppNames;
				}
			} else {
				msApplications = I18N.getMsg("dc.common.ALL");
			}
		}
		
		// The tp summary follows the same rules, using kind 1.
		if(!tpSeverities.equals(I18N.getMsg("desktopcentral.common.not_applicable")) ){
			DataObject applicationDO = DeploymentUtil.getAPDApplicationDO(taskID, 1);
			if(!applicationDO.isEmpty()){
				Row appTypeRow = applicationDO.getFirstRow("APDTaskToAppTypeFilter");
				tpAppType = (Integer)appTypeRow.get("FILTER_TYPE");
				if(tpAppType != 0)
				{
					String selectedTPAppNames = "";
					Iterator it = applicationDO.getRows("APDTaskToApplications");
					while(it.hasNext()){
						Row r = (Row)it.next();
						Integer proID = (Integer)r.get("PRODUCT_ID");
						String proName = EPMPatchUtil.getInstance().getProductName(proID);
						if(proName != null && !proName.equalsIgnoreCase("") ){
							if(selectedTPAppNames.equalsIgnoreCase("")){
								selectedTPAppNames = proName; 
							}else{
								selectedTPAppNames = selectedTPAppNames + ", " + proName;
							}					
						}
					}
					tpApplications = selectedTPAppNames;
				}
			} else {
				tpApplications = I18N.getMsg("dc.common.ALL");
			}
		}
		taskDetails.put("msUpdatesandSeverities",msUpdatesandSeverities);
		taskDetails.put("tpSeverities",tpSeverities);
		String msApplicationsShown = msApplications;
		// Long application lists are shortened for display. Over 140 characters, the first 120 go
		// to msApplicationsShown and the full text is stored under msApplications. A 150-character
		// list therefore shows 120 characters, while a list of exactly 140 is shown whole and gets
		// no full-text key.
		if(msApplications.length() > 140){
			taskDetails.put("msApplications",msApplications);
			msApplicationsShown = msApplications.substring(0,120);
		} 
		taskDetails.put("msApplicationsShown",msApplicationsShown);
		String tpApplicationsShown = tpApplications;
		// The same 140/120 rule applies to the tp list and its keys.
		if(tpApplications.length() > 140){
			taskDetails.put("tpApplications",tpApplications);
			tpApplicationsShown = tpApplications.substring(0,120);
		} 
		taskDetails.put("tpApplicationsShown",tpApplicationsShown);
		
		taskDetails.put("msAppType",msAppType);
		taskDetails.put("tpAppType",tpAppType);
		
		//Get the Patches approved before details of selected task..
		Criteria crit = new Criteria(Column.getColumn("APDTaskToDays", "TASK_ID"), taskID, QueryConstants.EQUAL);
		// Only the first APDTaskToDays row is read. When no row exists, PATCHES_APPROVED_BEFORE is
		// -1 and DATE_TYPE is not set.
		DataObject dataObject = SyMUtil.getPersistence().get("APDTaskToDays", crit);
		if(!dataObject.isEmpty()) {
			Row r = (Row)dataObject.getRows("APDTaskToDays").next();
			Integer days = (Integer)r.get("DAYS");
			Integer dateType = (Integer)r.get("DATE_TYPE");
			taskDetails.put("PATCHES_APPROVED_BEFORE", days);
			taskDetails.put("DATE_TYPE", dateType);
		} else {
			taskDetails.put("PATCHES_APPROVED_BEFORE", -1);
		}
		//Patch expiry Details are fetched.
		Hashtable expiryHash = APDUtil.getAPDExpirySettings(taskID);
		taskDetails.put("EXPIRY_ENABLE", expiryHash.get("EXPIRY_ENABLE"));
		taskDetails.put("EXPIRY_PERIOD", expiryHash.get("EXPIRY_PERIOD"));
			
			//Alert notification Details
			DataObject alertsDo = APDAlertsUtil.getTaskNotifyDo(taskID);
			// The defaults of 3 for both intervals and "0" for both next mail times remain when a
			// notification is off or its task id is missing.
			Long failureNotifyTaskId = null;
			Long reportNotifyTaskId = null;
			String email = "";
			int reportTime = 3;
			int emailDuration = 3;
					boolean emailEnabled = false;
					boolean failedNotifyEnable = false;
					boolean reportNotify = false;
						// Notification task ids are read only for the notification types that are
						// enabled. The email address is stored only when at least one type is
						// enabled.
						if(!alertsDo.isEmpty()){
				Row alertRow = alertsDo.getRow("AlertSettingsForAPD");
				email = (String)alertRow.get("EMAIL_ADDR");
				failedNotifyEnable = (Boolean)alertRow.get("FAILED_NOTIFY_ENABLE");
							if(failedNotifyEnable){
					failureNotifyTaskId = (Long)alertRow.get("FAILURE_NOTIFY_TASK_ID");
							}
				reportNotify = (Boolean)alertRow.get("REPORT_NOTIFY_ENABLE");
							if(reportNotify){
					reportNotifyTaskId = (Long)alertRow.get("REPORT_NOTIFY_TASK_ID"); 
							}
						}
			String nextMailNotifyForFailure = "0";
			String nextMailNotifyForDailyReport = "0";
			if(failedNotifyEnable){
				if(failureNotifyTaskId != null){
					 // The scheduler period divided by 3600 gives emailduration, so 10800 gives 3;
					 // a null period keeps the default of 3.
					 Long periodicTimePeriod = ApiFactoryProvider.getSchedulerAPI().getPeriodicTimePeriod(failureNotifyTaskId);
						  if(periodicTimePeriod != null){
							  emailDuration = periodicTimePeriod.intValue()/3600;
						  }
						   // The next run time is found through the notify task's scheduler class
						   // and formatted by Utils.getTime. With no scheduler class, the next
						   // mail time is "-1".
						   Long schedulerClassId = ApiFactoryProvider.getSchedulerAPI().getSchedulerClassIDForTask(failureNotifyTaskId);
						   if(schedulerClassId != null){
						   	  nextMailNotifyForFailure = "-1";
							  Long notifyTaskId = ApiFactoryProvider.getSchedulerAPI().getTaskIDForSchedule(schedulerClassId);
							  long nextExecutionTime = ApiFactoryProvider.getSchedulerAPI().getNextExecutionTimeForTask(notifyTaskId);
							  nextMailNotifyForFailure = Utils.getTime(Long.valueOf(nextExecutionTime));
						   } else{
						   	   nextMailNotifyForFailure = "-1";
						   }
					} 
				// failedNotify is only ever put as true, so when failure notification is off the
				// key is absent.
				taskDetails.put("email", email);
				taskDetails.put("failedNotify", true);
				taskDetails.put("emailduration", emailDuration);
				taskDetails.put("nextMailNotifyForFailure", nextMailNotifyForFailure);
			} 
			if(reportNotify){
				if(reportNotifyTaskId != null){
					 // The report schedule follows the same rules: the period divided by 3600
					 // gives reportTime, and the next run time is formatted, or "-1" when there is
					 // no scheduler class.
					 Long periodicTimePeriod = ApiFactoryProvider.getSchedulerAPI().getPeriodicTimePeriod(reportNotifyTaskId);
					 if(periodicTimePeriod != null){
						 reportTime = periodicTimePeriod.intValue()/3600;
					 }
					   Long schedulerClassId = ApiFactoryProvider.getSchedulerAPI().getSchedulerClassIDForTask(reportNotifyTaskId);
					   if(schedulerClassId != null){
					   	  nextMailNotifyForDailyReport = "-1";
						  Long notifyTaskId = ApiFactoryProvider.getSchedulerAPI().getTaskIDForSchedule(schedulerClassId);
						  long nextExecutionTime = ApiFactoryProvider.getSchedulerAPI().getNextExecutionTimeForTask(notifyTaskId);
						  nextMailNotifyForDailyReport = Utils.getTime(Long.valueOf(nextExecutionTime));
					   } else{
					   	nextMailNotifyForDailyReport = "-1";
					   }
				}
					taskDetails.put("email", email);
				// reportNotify is only ever put as true, so the key is absent when report
				// notification is off.
				taskDetails.put("reportNotify", true);
				taskDetails.put("reportTime", reportTime);
				taskDetails.put("nextMailNotifyForDailyReport", nextMailNotifyForDailyReport);
			}
	 }    
		catch(Exception ee)
	{
			logger.log(Level.INFO,"Exception Occured ",ee);
	}
		return taskDetails;
	}
	
	/*
	 * Branch offices with a master agent that hold targets of the task; empty unless DS direct download is enabled.
	 */
	public static List getBranchIDListForAPD(Long taskID,Boolean isAlert){
		// Returns the BRANCH_OFFICE_ID values of branches linked through BranchMemberResourceRel
		// to the task's resources. For export (isAlert false), a login that does not manage all
		// computers sees only branches of resources mapped to it in UserResourceMapping; alerts
		// skip this user filter. Exceptions are logged and the list built so far is returned.
		List branchIdList=new ArrayList();
		try{
			if(PatchUtil.getInstance().isDSDirectDownloadEnabled()){
						SelectQuery sq= new SelectQueryImpl(Table.getTable("TaskToCollection"));
						Criteria joinCriteria = new Criteria(Column.getColumn("TaskToCollection", "COLLECTION_ID"), Column.getColumn("CollnToResources","COLLECTION_ID"), QueryConstants.EQUAL);
						joinCriteria=joinCriteria.and(new Criteria(Column.getColumn("TaskToCollection", "TASK_ID"), taskID, QueryConstants.EQUAL));
						sq.addJoin(new Join("TaskToCollection", "CollnToResources",joinCriteria,Join.INNER_JOIN));
						sq.addJoin(new Join("CollnToResources", "BranchMemberResourceRel", new String[] {"RESOURCE_ID"}, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
						sq.addJoin(new Join("BranchMemberResourceRel", "BranchOfficeDetails", new String[] {"BRANCH_OFFICE_ID"}, new String[] { "BRANCH_OFFICE_ID" }, Join.INNER_JOIN));		
						sq.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"));
						sq.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME"));	
						// Only branches with HAS_MASTERAGENT true are returned.
						Criteria crit = new Criteria(Column.getColumn("BranchOfficeDetails", "HAS_MASTERAGENT"), Boolean.TRUE, QueryConstants.EQUAL);
						if(!isAlert){
							// The export path takes its login id from ApiFactoryProvider's auth
							// API, while the alert path needs no login at all.
							Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
							Boolean isAllManagedUser = DMUserHandler.isUserManagingAllComputers(loginID);
							if(!isAllManagedUser){
							Criteria joinCriteria1 = new Criteria(Column.getColumn("CollnToResources","RESOURCE_ID"), Column.getColumn("UserResourceMapping","RESOURCE_ID"), QueryConstants.EQUAL);
							    joinCriteria1=joinCriteria1.and(new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL));
							sq.addJoin(new Join("CollnToResources", "UserResourceMapping", joinCriteria1, Join.INNER_JOIN));
						}
						}
						sq.setCriteria(crit);
						DataObject dobj = SyMUtil.getPersistence().get(sq);	
						if(!dobj.isEmpty()){
							Iterator iterator =	dobj.getRows("BranchOfficeDetails");
							while(iterator.hasNext()){
							Row row = (Row)iterator.next();
							// Ids are added exactly as read from the row, and the download methods
							// use them as IN criteria values.
							branchIdList.add(row.get("BRANCH_OFFICE_ID"));
							}
						}
			} 
		}catch(Exception e){
			logger.log(Level.INFO,"Exception Occured ",e);
		}
		
		return branchIdList;
	}
	
}
