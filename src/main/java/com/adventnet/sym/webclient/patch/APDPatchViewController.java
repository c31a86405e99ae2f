/*
 * Builds the SELECT query for a list view of the patches in one patch task, named by the "taskId"
 * request parameter, with a count of systems per patch for three status values. getSelectQuery
 * checks the task id and the user's role, then nests three queries: getSystemCountQuery groups the
 * patch-status rows of the task's managed computers into per-patch counts, getBaseQuery joins
 * those counts to the task's patches and filters them, and getMetaQuery selects from that result
 * as the derived table "baseQuery" and adds severity columns. A flat query from getReferenceQuery
 * goes with the meta query into rearrangeJoins, whose result replaces the meta query when it is
 * non-null. setCriteria then adds the request's severity, type, date and search filters.
 * getBaseQuery, getSystemCountQuery and getMetaQuery catch and log their own exceptions and return
 * whatever they built up to that point.
 */
package com.adventnet.sym.webclient.patch;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.util.TaskUtil;
import com.adventnet.sym.webclient.common.metaqueryfw.DCMetaQueryVRAction;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.authentication.UserMgmtUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.DateTimeUtil;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.devicemanagement.framework.webclient.audit.EventViewerTRAction;

import java.util.Collections;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * View controller that plugs the nested patch queries into the DCMetaQueryVRAction hooks
 * getSelectQuery, getReferenceQuery and setCriteria.
 */
public class APDPatchViewController extends DCMetaQueryVRAction{
	 Logger logger = Logger.getLogger(APDPatchViewController.class.toString());

	/**
	 * Returns null when "taskId" is absent or the role check fails, because both throw inside the
	 * try and the catch only logs.
	 */
	@Override
	public SelectQuery getSelectQuery(Object customViewId, ViewContext viewCtx) {
		SelectQuery metaQuery = null;
        try {
        	HttpServletRequest request = viewCtx.getRequest();        	
        	String taskId =	request.getParameter("taskId");
        	// Only absence is checked here; a non-numeric id passes and later fails in
        	// Long.valueOf inside the builders.
        	if(taskId==null)
        	{
        		throw new RuntimeException("Invalid task id");
        	}        	
        	String isTaskSharingEnabled = UserMgmtUtil.getUserMgmtParameter("ENABLE_TASK_SHARING");
    		boolean isAdmin = DCCoreUserHandler.isUserInAdminRole(ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID());
    		// Throws for a non-admin only when ENABLE_TASK_SHARING is set to something other than
    		// "true" (case ignored). If the parameter is null, non-admins pass.
    		if(!isAdmin && isTaskSharingEnabled!=null && !isTaskSharingEnabled.equalsIgnoreCase("true")){
    			throw new RuntimeException();
    		}
        	SelectQuery subQuery = getBaseQuery(viewCtx);
        	// The name "baseQuery" must match the table name that getMetaQuery puts on every outer
        	// column, or those columns resolve to nothing.
        	DerivedTable subQueryTable = new DerivedTable("baseQuery", subQuery); 
        	metaQuery = getMetaQuery(subQueryTable);               
            SelectQuery referenceQuery = getReferenceQuery(viewCtx);
            // Runs after the meta query exists. If getReferenceQuery throws, for example on a
            // non-numeric task id, the catch keeps the meta query built at the line above and
            // returns it without rearranged joins.
            SelectQuery interChangedQuery = rearrangeJoins(metaQuery, referenceQuery, viewCtx);
            if(interChangedQuery != null)
            {metaQuery = interChangedQuery;}        	
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while constructing Select Query for APD Patch View Controller: ",e);
        }           
        return metaQuery;   
	}
	
	/**
	 * Inner query: the task's patches with their names, type, details and update name, plus the
	 * three system counts taken from getSystemCountQuery. The select aliases set here are the
	 * exact names getMetaQuery reads from "baseQuery", so a rename has to be made in both places.
	 */
	protected SelectQuery getBaseQuery(ViewContext viewCtx)
	{			
	final SelectQuery subQuery = new SelectQueryImpl(Table.getTable("TaskToCollection"));		
		try 
		{		
			HttpServletRequest request = viewCtx.getRequest();	
			Long taskId = Long.valueOf(request.getParameter("taskId"));
			// The task filter sits in the join condition of an inner join, so only that task's
			// collection rows survive. A missing or non-numeric id makes Long.valueOf throw
			// NumberFormatException, and the method returns a query holding only the root table.
			Criteria collnToPatchCriteria = new Criteria(Column.getColumn("TaskToCollection", "COLLECTION_ID"),Column.getColumn("CollectionToPatch", "COLLECTION_ID"),QueryConstants.EQUAL).and(new Criteria(Column.getColumn("TaskToCollection", "TASK_ID"),taskId,QueryConstants.EQUAL));					
			subQuery.addJoin(new Join("TaskToCollection", "CollectionToPatch", collnToPatchCriteria, Join.INNER_JOIN));						
			subQuery.addJoin(new Join("CollectionToPatch","Patch",new String[]{"PATCHID"},new String[]{"PATCHID"},Join.INNER_JOIN));			
			subQuery.addJoin(new Join("Patch","PMPatchType",new String[]{"PATCHID"},new String[]{"PATCHID"},Join.INNER_JOIN));
			subQuery.addJoin(new Join("PMPatchType","UpdateDefinition",new String[]{"TYPE"},new String[]{"UPDATEID"},Join.INNER_JOIN));
			subQuery.addJoin(new Join("Patch","PatchDetails",new String[]{"PATCHID"},new String[]{"PATCHID"},Join.INNER_JOIN));			
			Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
			if(customerID == null){
					customerID = TaskUtil.getInstance().getCustomerIDFromTaskID(taskId);
		}
			// With the PATCH_APPROVAL setting on, the inner join below keeps only patches that
			// have a CustomerPatchStatus row with STATUS_ID 211 for this customer. With it off, no
			// approval filter is added.
			boolean isManualApprovedEnabled = PatchUtil.getInstance().isgeneralPatchSettingsEnabled(customerID,"PATCH_APPROVAL");
			if(isManualApprovedEnabled){
				Criteria CustPatchIdCrit = new Criteria(Column.getColumn("CustomerPatchStatus", "PATCH_ID"),Column.getColumn("CollectionToPatch", "PATCHID"),QueryConstants.EQUAL);
				Criteria CustPatchStatusCrit = new Criteria(Column.getColumn("CustomerPatchStatus", "STATUS_ID"),211,QueryConstants.EQUAL);
				// The customer filter uses the same customerID, so the task-based fallback from
				// above applies to it too.
				Criteria CustomerIdCrit = new Criteria(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"),customerID,QueryConstants.EQUAL);
				subQuery.addJoin(new Join("CollectionToPatch", "CustomerPatchStatus", CustPatchIdCrit.and(CustPatchStatusCrit).and(CustomerIdCrit), Join.INNER_JOIN));	
			}
				DerivedTable subTable = getSystemCountQuery(viewCtx);				
				// The derived table's columns are addressed by their full alias strings, dots
				// included, through getTableAlias(), which returns "systemCountQuery".
				Criteria crit = new Criteria(new Column("Patch", "PATCHID"), new Column(subTable.getTableAlias(), "AffectedPatchStatus.PATCH_ID"), QueryConstants.EQUAL);
				// Inner join, so a patch with no grouped row in the count query does not appear.
				subQuery.addJoin(new Join(Table.getTable("Patch"), subTable, crit, Join.INNER_JOIN));
				Criteria supercededCrit = new Criteria(new Column("Patch", "ISSUPERCEDED"), 0, QueryConstants.EQUAL);
				Criteria patchStatusCrit =new Criteria(new Column("PMPatchType", "STATUS"), new Integer[]{0,6}, QueryConstants.IN);
				Criteria missingCountCrit = new Criteria(new Column(subTable.getTableAlias(),"AffectedPatchStatus.MISSING_SYSTEM"), 0, QueryConstants.NOT_EQUAL);
				Criteria failedCountCrit = new Criteria(new Column(subTable.getTableAlias(),"AffectedPatchStatus.INSTALLED_SYSTEM"), 0, QueryConstants.NOT_EQUAL);
				Criteria installedCountCrit = new Criteria(new Column(subTable.getTableAlias(),"InstallPatchStatus.FAILED_SYSTEM"), 0, QueryConstants.NOT_EQUAL);
				// A patch is kept when at least one of the three counts is non-zero. For example,
				// counts 0, 0, 2 keep the row, and 0, 0, 0 drop it.
				Criteria countCrit = missingCountCrit.or(failedCountCrit).or(installedCountCrit);
				// setCriteria replaces rather than adds, so the superseded flag, the STATUS set
				// {0,6} and the count test are all combined here with AND.
				subQuery.setCriteria(supercededCrit.and(patchStatusCrit).and(countCrit));
				subQuery.addSelectColumn(Column.getColumn("Patch", "PATCHID", "Patch.PATCHID"));				
				subQuery.addSelectColumn(Column.getColumn("Patch", "PATCHNAME", "Patch.PATCHNAME"));
				subQuery.addSelectColumn(Column.getColumn("Patch", "BULLETINID", "Patch.BULLETINID"));
				subQuery.addSelectColumn(Column.getColumn("Patch", "SUPERCEDEDBY", "Patch.SUPERCEDEDBY"));
				subQuery.addSelectColumn(Column.getColumn("Patch", "ISSUPERCEDED", "Patch.ISSUPERCEDED"));
				subQuery.addSelectColumn(Column.getColumn("Patch", "NOREBOOT", "p.NOREBOOT"));				
				subQuery.addSelectColumn(Column.getColumn("Patch", "SEVERITYID", "Patch.SEVERITYID"));	
				subQuery.addSelectColumn(Column.getColumn("PMPatchType", "TYPE","PMPatchType.TYPE"));
				subQuery.addSelectColumn(Column.getColumn("TaskToCollection", "COLLECTION_ID","TaskToCollection.COLLECTION_ID"));
				subQuery.addSelectColumn(Column.getColumn("PatchDetails", "DESCRIPTION", "PatchDetails.DESCRIPTION"));	
				subQuery.addSelectColumn(Column.getColumn("PatchDetails", "RELEASEDTIME", "pd.RELEASEDTIME"));	
				subQuery.addSelectColumn(Column.getColumn("UpdateDefinition", "UPDATENAME", "ud.UPDATENAME"));
				
				// Each CASE turns a NULL count into 0 and otherwise passes the value through, so
				// NULL becomes 0 and 3 stays 3. The plain aliases MISSING_SYSTEM, INSTALLED_SYSTEM
				// and FAILED_SYSTEM are what getMetaQuery selects.
				CaseExpression missing = new CaseExpression("MISSING_SYSTEM");
				missing.setDataType("INTEGER");
				Column missingSystem =  new Column(subTable.getTableAlias(), "AffectedPatchStatus.MISSING_SYSTEM");
				Criteria condition = new Criteria(missingSystem,null,QueryConstants.EQUAL);
				missing.addWhen(condition, Integer.valueOf(0));
				missing.elseVal(missingSystem);
				subQuery.addSelectColumn(missing);
				
				CaseExpression install = new CaseExpression("INSTALLED_SYSTEM");
				install.setDataType("INTEGER");
				Column installSystem =  new Column(subTable.getTableAlias(), "AffectedPatchStatus.INSTALLED_SYSTEM");
				condition = new Criteria(installSystem,null,QueryConstants.EQUAL);
				install.addWhen(condition, Integer.valueOf(0));
				install.elseVal(installSystem);
				subQuery.addSelectColumn(install);
				
				CaseExpression failed = new CaseExpression("FAILED_SYSTEM");
				failed.setDataType("INTEGER");
				Column failedSystem =  new Column(subTable.getTableAlias(), "InstallPatchStatus.FAILED_SYSTEM");
				condition = new Criteria(failedSystem,null,QueryConstants.EQUAL);
				failed.addWhen(condition, Integer.valueOf(0));
				failed.elseVal(failedSystem);
				subQuery.addSelectColumn(failed);				  
		} 
		catch (Exception ex) 
		{
			logger.log(Level.SEVERE,"Error while getting the base query",ex);
		}			
		return subQuery;			
	    
	}
	/**
	 * Per-patch counts over the computers in the task's collections, grouped by PATCH_ID and
	 * wrapped as the derived table "systemCountQuery". Its column aliases contain dots and are
	 * quoted verbatim by getBaseQuery.
	 */
	private DerivedTable getSystemCountQuery(ViewContext viewCtx)
	{	
		final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("TaskToCollection"));
		try
		{		
				HttpServletRequest request = viewCtx.getRequest();	
				Long taskId = Long.valueOf(request.getParameter("taskId"));
				// As in getBaseQuery, the task id is applied in the join condition. A bad id
				// throws, the catch logs it, and a partly built query is still wrapped and
				// returned.
				Criteria collnToResCriteria = new Criteria(Column.getColumn("TaskToCollection", "COLLECTION_ID"),Column.getColumn("CollnToResources", "COLLECTION_ID"),QueryConstants.EQUAL).and(new Criteria(Column.getColumn("TaskToCollection", "TASK_ID"),taskId,QueryConstants.EQUAL));
				selectQuery.addJoin(new Join("TaskToCollection", "CollnToResources", collnToResCriteria, Join.INNER_JOIN));
				selectQuery.addJoin(new Join("CollnToResources","ManagedComputer",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN));
				selectQuery.addJoin(new Join("ManagedComputer","AffectedPatchStatus",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN));							
				Criteria instPatchResCrit = new Criteria(Column.getColumn("InstallPatchStatus", "RESOURCE_ID"),Column.getColumn("AffectedPatchStatus", "RESOURCE_ID"),QueryConstants.EQUAL);
				Criteria instPatcIdCrit = new Criteria(Column.getColumn("InstallPatchStatus", "PATCH_ID"),Column.getColumn("AffectedPatchStatus", "PATCH_ID"),QueryConstants.EQUAL);
				// Left join, so patch rows with no install record stay and add nothing to the
				// failed count. Its ON clause reads AffectedPatchStatus, so it must be added after
				// the join to that table.
				selectQuery.addJoin(new Join("CollnToResources", "InstallPatchStatus", instPatchResCrit.and(instPatcIdCrit), Join.LEFT_JOIN));	
				// Only computers with MANAGED_STATUS 61 are counted. This criterion becomes the
				// WHERE clause of this query.
				Criteria managedResIdCrit = new Criteria(Column.getColumn("ManagedComputer","MANAGED_STATUS"),61,QueryConstants.EQUAL);				
				Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();				
				// Users without the "All_Managed_Computer" role get an extra inner join and a
				// filter limiting the rows to computers mapped to their own login id.
				boolean allManagedComputers = DMUserHandler.isUserInRole(loginId, "All_Managed_Computer");
				if(!allManagedComputers)
				{
					selectQuery.addJoin(new Join("ManagedComputer","UserResourceMapping",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN));
					managedResIdCrit = managedResIdCrit.and(new Criteria(new Column("UserResourceMapping", "LOGIN_ID"), loginId, QueryConstants.EQUAL));	
				}
				GroupByClause groupByClause = new GroupByClause(Collections.singletonList(Column.getColumn("AffectedPatchStatus", "PATCH_ID")));
				selectQuery.setGroupByClause(groupByClause);				
				
				// COUNT over a CASE that yields RESOURCE_ID for STATUS_ID 202 and NULL otherwise.
				// COUNT skips NULLs, so rows with statuses 202, 202 and 201 give a missing count
				// of 2.
				CaseExpression missing = new CaseExpression("MISSING_SYSTEM");
				missing.setDataType("INTEGER");
				Column apsStatus = new Column("AffectedPatchStatus","STATUS_ID");	
				Column apsVal = new Column("AffectedPatchStatus","RESOURCE_ID");	
				Criteria condition = new Criteria(apsStatus,Integer.valueOf(202),QueryConstants.EQUAL);
				missing.addWhen(condition, apsVal);
				missing.elseVal(null);
				Column missingCount = missing.count();
				missingCount.setColumnAlias("AffectedPatchStatus.MISSING_SYSTEM");
				selectQuery.addSelectColumn(missingCount);
				
				// Same method with STATUS_ID 201. In the example above this gives an installed
				// count of 1.
				CaseExpression install = new CaseExpression("INSTALLED_SYSTEM");
				install.setDataType("INTEGER");
				Column apsStatus1 = new Column("AffectedPatchStatus","STATUS_ID");	
				Column apsVal1 = new Column("AffectedPatchStatus","RESOURCE_ID");
				Criteria condition1 = new Criteria(apsStatus1,Integer.valueOf(201),QueryConstants.EQUAL);
				install.addWhen(condition1, apsVal1);
				install.elseVal(null);
				Column installCount = install.count();
				installCount.setColumnAlias("AffectedPatchStatus.INSTALLED_SYSTEM");
				selectQuery.addSelectColumn(installCount);
				
				// The failed count comes from InstallPatchStatus.DEPLOY_STATUS_ID equal to 206.
				// Rows whose left join found no install record yield NULL and are not counted.
				CaseExpression failed = new CaseExpression("FAILED_SYSTEM");
				failed.setDataType("INTEGER");
				Column ipsStatus = new Column("InstallPatchStatus","DEPLOY_STATUS_ID");	
				Column ipsVal = new Column("InstallPatchStatus","RESOURCE_ID");
				Criteria condition2 = new Criteria(ipsStatus,Integer.valueOf(206),QueryConstants.EQUAL);
				failed.addWhen(condition2, ipsVal);
				failed.elseVal(null);
				Column failedCount = failed.count();
				failedCount.setColumnAlias("InstallPatchStatus.FAILED_SYSTEM");
				selectQuery.addSelectColumn(failedCount);
				
				// The grouping key is selected under the alias that the join condition in
				// getBaseQuery names.
				selectQuery.addSelectColumn(new Column("AffectedPatchStatus", "PATCH_ID", "AffectedPatchStatus.PATCH_ID"));	
				selectQuery.setCriteria(managedResIdCrit);							
		}catch(Exception ex)
		{
			logger.log(Level.SEVERE,"Error while getting the System Count Query",ex);
		}
		return new DerivedTable("systemCountQuery", selectQuery);
	}
	
	
	/**
	 * Outer query over the derived base query. Most columns are copied from "baseQuery" under
	 * their inner aliases, and only the PMSeverity columns come from a joined table.
	 */
	protected SelectQuery getMetaQuery(DerivedTable subQueryDTable)
	{
		SelectQuery metaQuery = new SelectQueryImpl(subQueryDTable);
		try
		{
			// These inner joins match on derived columns by alias string, so a patch without a
			// matching severity, update definition or details row is dropped.
			metaQuery.addJoin(new Join(subQueryDTable,Table.getTable("PMSeverity"),new String[]{"Patch.SEVERITYID"},new String[]{"SEVERITYID"},Join.INNER_JOIN));
			metaQuery.addJoin(new Join(subQueryDTable,Table.getTable("UpdateDefinition"),new String[]{"PMPatchType.TYPE"},new String[]{"UPDATEID"},Join.INNER_JOIN));
			metaQuery.addJoin(new Join(subQueryDTable,Table.getTable("PatchDetails"),new String[]{"Patch.PATCHID"},new String[]{"PATCHID"},Join.INNER_JOIN));			
			metaQuery.addSelectColumn(new Column("baseQuery","Patch.PATCHID","Patch.PATCHID"));	
			// Unlike the other columns, the collection id is re-exposed under the plain alias
			// "COLLECTION_ID".
			metaQuery.addSelectColumn(new Column("baseQuery","TaskToCollection.COLLECTION_ID","COLLECTION_ID"));	
			metaQuery.addSelectColumn(new Column("baseQuery","Patch.PATCHNAME","Patch.PATCHNAME"));				
			metaQuery.addSelectColumn(new Column("baseQuery","Patch.BULLETINID","Patch.BULLETINID"));
			metaQuery.addSelectColumn(new Column("baseQuery","Patch.SUPERCEDEDBY","Patch.SUPERCEDEDBY"));
			metaQuery.addSelectColumn(new Column("baseQuery","Patch.ISSUPERCEDED","Patch.ISSUPERCEDED"));	
			metaQuery.addSelectColumn(new Column("baseQuery","PMPatchType.TYPE","PMPatchType.TYPE"));	
			metaQuery.addSelectColumn(new Column("baseQuery","p.NOREBOOT","p.NOREBOOT"));
			metaQuery.addSelectColumn(new Column("baseQuery","MISSING_SYSTEM","MISSING_SYSTEM"));
			metaQuery.addSelectColumn(new Column("baseQuery","INSTALLED_SYSTEM","INSTALLED_SYSTEM"));
			metaQuery.addSelectColumn(new Column("baseQuery","FAILED_SYSTEM","FAILED_SYSTEM"));
			metaQuery.addSelectColumn(new Column("baseQuery","PatchDetails.DESCRIPTION","PatchDetails.DESCRIPTION"));
			metaQuery.addSelectColumn(new Column("baseQuery","pd.RELEASEDTIME","pd.RELEASEDTIME"));
			metaQuery.addSelectColumn(new Column("baseQuery","Patch.SEVERITYID","Patch.SEVERITYID"));
			metaQuery.addSelectColumn(new Column("baseQuery","ud.UPDATENAME","ud.UPDATENAME"));
			metaQuery.addSelectColumn(Column.getColumn("PMSeverity", "I18N", "PMSeverity.I18N"));			
			metaQuery.addSelectColumn(Column.getColumn("PMSeverity", "NAME", "PMSeverity.NAME"));			
			
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Error while getting the meta query",e);
		}
		return metaQuery;
	}
	

	/**
	 * The no-argument variant returns null. getSelectQuery uses the ViewContext variant below.
	 */
	@Override
	protected SelectQuery getReferenceQuery() {
		return null;
	}
	@Override
	protected SelectQuery getReferenceQuery(ViewContext viewCtx) {
		HttpServletRequest request = viewCtx.getRequest();        	
		String taskId =	request.getParameter("taskId");		
		SelectQuery referenceQuery = new SelectQueryImpl(Table.getTable("TaskToCollection"));		
		Criteria collnToResCriteria = new Criteria(Column.getColumn("TaskToCollection", "COLLECTION_ID"),Column.getColumn("CollectionToPatch", "COLLECTION_ID"),QueryConstants.EQUAL).and(new Criteria(Column.getColumn("TaskToCollection", "TASK_ID"),Long.valueOf(taskId),QueryConstants.EQUAL));					
		referenceQuery.addJoin(new Join("TaskToCollection", "CollectionToPatch", collnToResCriteria, Join.INNER_JOIN));	
		referenceQuery.addJoin(new Join("CollectionToPatch","Patch",new String[]{"PATCHID"},new String[]{"PATCHID"},Join.INNER_JOIN));			
		referenceQuery.addJoin(new Join("Patch","PMPatchType",new String[]{"PATCHID"},new String[]{"PATCHID"},Join.INNER_JOIN));
		referenceQuery.addJoin(new Join("TaskToCollection", "CollnToResources", new String[] { "COLLECTION_ID" }, new String[] { "COLLECTION_ID" }, Join.INNER_JOIN));
		referenceQuery.addJoin(new Join("CollnToResources","ManagedComputer",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN));
		// AffectedPatchStatus is matched on both resource and patch, so a row must belong to a
		// computer and a patch that are both in the task's collection.
		Criteria collnToResCrit = new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"),Column.getColumn("AffectedPatchStatus", "RESOURCE_ID"),QueryConstants.EQUAL);
		Criteria collnToPatchCrit = new Criteria(Column.getColumn("CollectionToPatch", "PATCHID"),Column.getColumn("AffectedPatchStatus", "PATCH_ID"),QueryConstants.EQUAL);
		referenceQuery.addJoin(new Join("ManagedComputer","AffectedPatchStatus",collnToResCrit.and(collnToPatchCrit),Join.INNER_JOIN));
						
		// Here the CustomerPatchStatus join is always added, with STATUS_ID 221 and the customer
		// id from CustomerInfoUtil. Unlike getBaseQuery, there is no settings check and no
		// fallback to the task's customer.
		Criteria CustPatchIdCrit = new Criteria(Column.getColumn("CustomerPatchStatus", "PATCH_ID"),Column.getColumn("CollectionToPatch", "PATCHID"),QueryConstants.EQUAL);
		Criteria CustPatchStatusCrit = new Criteria(Column.getColumn("CustomerPatchStatus", "STATUS_ID"),Integer.valueOf(221),QueryConstants.EQUAL);
		Criteria CustomerIdCrit = new Criteria(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"),CustomerInfoUtil.getInstance().getCustomerId(),QueryConstants.EQUAL);
		referenceQuery.addJoin(new Join("CollectionToPatch", "CustomerPatchStatus", CustPatchIdCrit.and(CustPatchStatusCrit).and(CustomerIdCrit), Join.INNER_JOIN));
						
		Criteria instPatchResCrit = new Criteria(Column.getColumn("InstallPatchStatus", "RESOURCE_ID"),Column.getColumn("AffectedPatchStatus", "RESOURCE_ID"),QueryConstants.EQUAL);
		Criteria instPatcIdCrit = new Criteria(Column.getColumn("InstallPatchStatus", "PATCH_ID"),Column.getColumn("AffectedPatchStatus", "PATCH_ID"),QueryConstants.EQUAL);
		// Left join on resource and patch, as in getSystemCountQuery, so patch rows without
		// install records are kept.
		referenceQuery.addJoin(new Join("AffectedPatchStatus", "InstallPatchStatus", instPatchResCrit.and(instPatcIdCrit), Join.LEFT_JOIN));
						
		referenceQuery.addJoin(new Join("Patch","PMSeverity",new String[]{"SEVERITYID"},new String[]{"SEVERITYID"},Join.INNER_JOIN));
		referenceQuery.addJoin(new Join("PMPatchType","UpdateDefinition",new String[]{"TYPE"},new String[]{"UPDATEID"},Join.INNER_JOIN));
		referenceQuery.addJoin(new Join("Patch","PatchDetails",new String[]{"PATCHID"},new String[]{"PATCHID"},Join.INNER_JOIN));
		referenceQuery.addSelectColumn(Column.getColumn("Patch", "PATCHID", "Patch.PATCHID"));				
		referenceQuery.addSelectColumn(Column.getColumn("Patch", "PATCHNAME", "Patch.PATCHNAME"));
		referenceQuery.addSelectColumn(Column.getColumn("Patch", "BULLETINID", "Patch.BULLETINID"));
		referenceQuery.addSelectColumn(Column.getColumn("Patch", "SUPERCEDEDBY", "Patch.SUPERCEDEDBY"));
		referenceQuery.addSelectColumn(Column.getColumn("Patch", "ISSUPERCEDED", "Patch.ISSUPERCEDED"));
		referenceQuery.addSelectColumn(Column.getColumn("Patch", "NOREBOOT", "p.NOREBOOT"));
		referenceQuery.addSelectColumn(Column.getColumn("PMSeverity", "I18N", "PMSeverity.I18N"));			
		referenceQuery.addSelectColumn(Column.getColumn("PMSeverity", "NAME", "PMSeverity.NAME"));			
		referenceQuery.addSelectColumn(Column.getColumn("PMPatchType", "TYPE","PMPatchType.TYPE"));
		referenceQuery.addSelectColumn(Column.getColumn("UpdateDefinition", "UPDATENAME", "ud.UPDATENAME"));
		referenceQuery.addSelectColumn(Column.getColumn("PatchDetails", "DESCRIPTION", "PatchDetails.DESCRIPTION"));	
		referenceQuery.addSelectColumn(Column.getColumn("PatchDetails", "RELEASEDTIME", "pd.RELEASEDTIME"));
		
		
		// The three counts use the same CASE-inside-COUNT method and status values as
		// getSystemCountQuery, under the same dotted aliases.
		CaseExpression missing = new CaseExpression("MISSING_SYSTEM");
		missing.setDataType("INTEGER");
		Column apsStatus = new Column("AffectedPatchStatus","STATUS_ID");	
		Column apsVal = new Column("AffectedPatchStatus","RESOURCE_ID");	
		Criteria condition = new Criteria(apsStatus,Integer.valueOf(202),QueryConstants.EQUAL);
		missing.addWhen(condition, apsVal);
		missing.elseVal(null);
		Column missingCount = missing.count();
		missingCount.setColumnAlias("AffectedPatchStatus.MISSING_SYSTEM");
		referenceQuery.addSelectColumn(missingCount);
		
		CaseExpression install = new CaseExpression("INSTALLED_SYSTEM");
		install.setDataType("INTEGER");
		Column apsStatus1 = new Column("AffectedPatchStatus","STATUS_ID");	
		Column apsVal1 = new Column("AffectedPatchStatus","RESOURCE_ID");
		Criteria condition1 = new Criteria(apsStatus1,Integer.valueOf(201),QueryConstants.EQUAL);
		install.addWhen(condition1, apsVal1);
		install.elseVal(null);
		Column installCount = install.count();
		installCount.setColumnAlias("AffectedPatchStatus.INSTALLED_SYSTEM");
		referenceQuery.addSelectColumn(installCount);
		
		CaseExpression failed = new CaseExpression("FAILED_SYSTEM");
		failed.setDataType("INTEGER");
		Column ipsStatus = new Column("InstallPatchStatus","DEPLOY_STATUS_ID");	
		Column ipsVal = new Column("InstallPatchStatus","RESOURCE_ID");
		Criteria condition2 = new Criteria(ipsStatus,Integer.valueOf(206),QueryConstants.EQUAL);
		failed.addWhen(condition2, ipsVal);
		failed.elseVal(null);
		Column failedCount = failed.count();
		failedCount.setColumnAlias("InstallPatchStatus.FAILED_SYSTEM");
		referenceQuery.addSelectColumn(failedCount);
						
		return referenceQuery;
	}
	
	/**
	 * Reads the value at index 2 of the first ACTableViewConfig row and passes it to
	 * getSelectQuery. The query is built anew on every call and may be null.
	 */
	protected SelectQuery fetchAndCacheSelectQuery(ViewContext viewContext) throws Exception {
        DataObject tableViewDO = viewContext.getModel().getViewConfiguration();
        Object customViewId = tableViewDO.getFirstValue("ACTableViewConfig",2);
        SelectQuery query = this.getSelectQuery(customViewId, viewContext);     
        return query;
    }
	
	/**
	 * The severity, type and date filters go onto the query that getBaseQueryFromMetaQuery
	 * returns. They name Patch, PMPatchType and PatchDetails columns, which that inner level
	 * joins. Search criteria and sorting are applied to the outer query.
	 */
	@Override
	public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx)
	{
		try{
			SelectQuery subQuery = getBaseQueryFromMetaQuery(selectQuery);
			HttpServletRequest request = viewCtx.getRequest();	
			Criteria finalCrit = null;
			String severity = request.getParameter("severity");
			// An absent value or "-1" adds no filter. A non-numeric value throws
			// NumberFormatException, and the catch at the end then skips every later step,
			// including super.setCriteria and the sort.
			if(severity != null && !"-1".equals(severity)){
				int severityId = Integer.parseInt(severity);
				Criteria severityCrit = new Criteria(new Column("Patch", "SEVERITYID"), Integer.valueOf(severityId), QueryConstants.EQUAL);
				finalCrit = severityCrit;
			}
			
			String patchType = request.getParameter("patchType");
			if(patchType != null && !patchType.equals("-1")){
				int type = Integer.parseInt(patchType);
				Criteria patchTypeCrit = new Criteria(new Column("PMPatchType", "TYPE"), Integer.valueOf(type), QueryConstants.EQUAL);
				// Each filter is ANDed onto finalCrit, which starts as null until the first filter
				// is set.
				if(finalCrit == null) {finalCrit = patchTypeCrit;}
				else {finalCrit = finalCrit.and(patchTypeCrit);}
			}
			
			String period =request.getParameter("PERIOD");
			String startDateStr = request.getParameter("startDate");
			String endDateStr = request.getParameter("endDate");
			Hashtable startEndDates = null;
			boolean isCustomTime = false;
			// A named period gives start and end dates from Utils. For "custom" with a startDate
			// parameter, those dates are discarded so that the request strings are parsed below
			// instead.
			if (period != null && !period.equals("-1")) {
				startEndDates = Utils.getStartAndEndDates(period, Boolean.valueOf(true));
				isCustomTime = "custom".equals(period);
				if(isCustomTime && startDateStr != null) startEndDates = null;
			}
			Long startDate, endDate;
			if(startEndDates != null){
				startDate = (Long) startEndDates.get("startDate");
				endDate = (Long) startEndDates.get("endDate");
			} else {
				// Reached when PERIOD is absent, is "-1", or is "custom" with a startDate
				// parameter.
				startDate = DateTimeUtil.dateInLonginUserTimeZone(startDateStr, EventViewerTRAction.dateFormat);
				endDate = DateTimeUtil.dateInLonginUserTimeZone(endDateStr, EventViewerTRAction.dateFormat);
			}

			
			// A start of -1 adds no lower bound. The same applies to the end date below.
			if (startDate != -1) {
				Criteria startCriteria = new Criteria(Column.getColumn("PatchDetails", "RELEASEDTIME"), startDate, QueryConstants.GREATER_EQUAL);
				if(finalCrit == null) {
						finalCrit = startCriteria;
				} else {
					finalCrit = finalCrit.and(startCriteria);
				}
			}	 
			
			if(endDate != -1) { 				
				// For a custom range whose start equals its end, one day (86,400,000 ms) is added
				// to the end. For example, start = end = X gives RELEASEDTIME between X and X +
				// 86,400,000.
				if(isCustomTime && startDate.equals(endDate)) {
					endDate += (24 * 60 * 60 * 1000L);
				}
				Criteria endCriteria = new Criteria(Column.getColumn("PatchDetails", "RELEASEDTIME"), endDate, QueryConstants.LESS_EQUAL);
				if(finalCrit == null) {
					finalCrit = endCriteria;
				} else {
					finalCrit = finalCrit.and(endCriteria);
				}
			}
			
			if (finalCrit != null) {
				// DBUtil.andCriteria keeps the base query's own superseded, status and count
				// criteria and adds these filters to them.
				subQuery.setCriteria(DBUtil.andCriteria(subQuery.getCriteria(), finalCrit));
			}
			// Search runs only when both SEARCH_COLUMN and SEARCH_VALUE are present and non-empty.
			if (request.getParameter("SEARCH_COLUMN") != null && request.getParameter("SEARCH_COLUMN").length() > 0
					&& request.getParameter("SEARCH_VALUE") != null && request.getParameter("SEARCH_VALUE").length() > 0) {
		
				setSearchCriteria(selectQuery, viewCtx);
			} 
						
            // Every select column of the inner query is given type 12.
            for (Column column : subQuery.getSelectColumns()) {
                column.setType(12);
            }
            // The parent's criteria run after the filters above, and sorting comes last. The SQL
            // is then rendered only for the FINEST log.
            super.setCriteria(selectQuery, viewCtx); 
			setColumnSort(selectQuery, viewCtx);
			String query = RelationalAPI.getInstance().getSelectSQL(selectQuery);
			String viewName = viewCtx.getUniqueId();
			logger.log(Level.FINEST, viewName + " Meta Sql String: ", query);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error while setting the Criteria", e);
		}		
	}
	
	
	
}
