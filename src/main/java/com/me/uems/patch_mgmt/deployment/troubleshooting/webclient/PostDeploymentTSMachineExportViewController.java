/*
 * Builds the query behind an export of machines whose patch deployment in one collection ended in
 * a given error group, taken from the request parameters collectionID and errorGroupID.
 * getSelectQuery checks view parameters and access, builds a base query of resource-patch rows,
 * narrows it with the inherited getRBCAQuery and wraps it as the derived table "baseQuery", which
 * getMetaQuery joins to branch, live status, fix and view-specific tables. getReferenceQuery
 * builds the same joins flat, and the inherited rearrangeJoins may replace the wrapped query using
 * it. getSelectQuery stores the view context in a field read later, so it must run first.
 */
package com.me.uems.patch_mgmt.deployment.troubleshooting.webclient;

import com.adventnet.client.components.table.web.DMViewRetriver;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.webclient.common.metaqueryfw.DCMetaQueryVRAction;
import com.me.dc.configuration.api.v1.util.ConfigurationUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.uems.patch_mgmt.deployment.troubleshooting.webclient.Util.DeploymentViewControllerUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * View controller for the machine export views; the view's unique id, such as
 * RebootPendingMachineExportView, PatchDownloadFailedInAgentExportView or installFailuresView,
 * picks which extra tables are joined and which columns are selected.
 */
public class PostDeploymentTSMachineExportViewController extends DCMetaQueryVRAction
{	
	/**
	 * Set by getSelectQuery on each call and read by getMetaQuery and getReferenceQuery to pick
	 * view-specific joins; it is null until getSelectQuery has run, so those methods depend on
	 * that call order, and as an instance field it holds whatever context the latest
	 * getSelectQuery call stored.
	 */
	protected ViewContext viewCtxFromrequest = null;
	Logger logger = Logger.getLogger(PostDeploymentTSMachineExportViewController.class.toString());
	
	/**
	 * Order matters here: validation comes first, then the field is set so getMetaQuery can read
	 * it, then the base query is narrowed before being wrapped. Parse errors from the request
	 * parameters in getBaseQuery and getReferenceQuery are thrown outside their try blocks, so
	 * they reach the caller of this method.
	 */
	public SelectQuery getSelectQuery(Object customViewId, ViewContext viewCtx) throws Exception 
	{
		
		DeploymentViewControllerUtil deploymentViewControllerUtil = new DeploymentViewControllerUtil();
		// Runs before anything reads errorGroupID or collectionID from the request.
		deploymentViewControllerUtil.validateTSViewParamsAndUserAccess(viewCtx);
		SelectQuery metaquery = null;
		// Must be assigned before getMetaQuery is called two steps below, because getMetaQuery
		// reads the view's unique id only from this field.
		viewCtxFromrequest = viewCtx;
		SelectQuery subQuery = getBaseQuery(viewCtx);
		// Applied to the base query rather than the wrapped one, so whatever it adds sits inside
		// the derived table and is built on the base query's own tables.
		subQuery = getRBCAQuery(subQuery, viewCtx);
		// The alias "baseQuery" must match the literal table name getMetaQuery uses in its
		// string-based joins and column lookups, such as Column.getColumn("baseQuery",
		// "Resource.NAME").
		DerivedTable subQueryTable = new DerivedTable("baseQuery", subQuery);
		metaquery = getMetaQuery(subQueryTable);
		// Repeats the base and meta joins against the real tables without nesting; it is only
		// handed to rearrangeJoins.
		SelectQuery referenceQuery = getReferenceQuery(viewCtx);
		SelectQuery rearrangedQuery = rearrangeJoins(metaquery, referenceQuery, viewCtx);
		// A null result from rearrangeJoins leaves the nested metaquery in place; any other result
		// is returned instead.
		if (rearrangedQuery != null)
		{
			metaquery=rearrangedQuery;
		}
		// Logged at INFO after the choice between the nested and the rearranged query, so the log
		// shows the SQL actually returned.
		logger.log(Level.INFO,"PostDeploymentTSMachineExportViewController After Rearrange: {0}", RelationalAPI.getInstance().getSelectSQL(metaquery));
		return metaquery;
	}

	/**
	 * Adds column sort and, when asked for, search criteria to the view's query, then logs the
	 * resulting SQL. Any exception, including a bad errorGroupID or collectionID parsed in
	 * getBaseQuery, is logged and swallowed, so the view keeps whatever criteria were already
	 * applied to metaQuery.
	 */
	@Override
	public void setCriteria(SelectQuery metaQuery, ViewContext viewCtx) 
	{
		setColumnSort(metaQuery, viewCtx);
		try
		{
			SelectQuery subQuery = getBaseQuery(viewCtx);
			// Search criteria are added only when SEARCH_COLUMN and SEARCH_VALUE are both present
			// and non-empty; for example SEARCH_COLUMN=Resource.NAME with an empty SEARCH_VALUE
			// adds no search.
			if(viewCtx.getRequest().getParameter("SEARCH_COLUMN") != null && viewCtx.getRequest().getParameter("SEARCH_COLUMN").length() > 0 && viewCtx.getRequest().getParameter("SEARCH_VALUE") != null && viewCtx.getRequest().getParameter("SEARCH_VALUE").length() > 0)
			{
				setSearchCriteria(metaQuery, viewCtx);
			}
			// Sort is set again after the search criteria may have changed metaQuery.
			setColumnSort(metaQuery, viewCtx);
			subQuery = DMViewRetriver.criteria(subQuery, viewCtx);
			// Logs the SQL of metaQuery after sort and search, not the SQL of the base query built
			// above.
			String query = RelationalAPI.getInstance().getSelectSQL(metaQuery);
			logger.log(Level.INFO,"PostDeploymentTSMachineExportViewController SetCriteria() : {0}", query);
		}
		catch (Exception e)
		{
			logger.log(Level.INFO,"Exception in PostDeploymentTSMachineExportViewController SetCriteria() : ",e);
		}
	}
	
	/**
	 * Builds the unwrapped base query: one row per resource of the collection and per
	 * non-superseded, supported patch of that collection whose install status carries an error in
	 * the requested group. Column aliases are dotted names such as "Resource.NAME" because they
	 * become the derived table's column names, which getMetaQuery reads back by those exact
	 * strings.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected SelectQuery getBaseQuery(ViewContext viewCtx)
	{
		HttpServletRequest request=viewCtx.getRequest();
		// Parsed before the try block, so a missing or non-numeric errorGroupID or collectionID
		// throws NumberFormatException to the caller instead of being logged here.
		Integer errorGroupId= Integer.parseInt(request.getParameter("errorGroupID"));
		Long collectionId=Long.parseLong(request.getParameter("collectionID"));
		// If an exception is caught below, whatever has been built by then is returned; it stays
		// null only when the query object itself was never created.
		SelectQuery subQuery=null;
		try
		{
		// CollnToResources is the root; every other table joins onto it directly or through
		// Resource, CfgDataToCollection or the patch derived table.
		subQuery= new SelectQueryImpl(Table.getTable("CollnToResources"));
		
		//Criteria and Join For PatchDeployedTimeForColln
		Criteria criteriaForCollectionId =new Criteria(Column.getColumn("CollnToResources","COLLECTION_ID"), collectionId, QueryConstants.EQUAL);
		Criteria pdtforcollnJoinCriteria =new Criteria(Column.getColumn(("CollnToResources"), "COLLECTION_ID"),Column.getColumn("PatchDeployedTimeForColln", "COLLECTION_ID"), QueryConstants.EQUAL);
		Criteria pdtcollnResJoinCriteria =new Criteria(Column.getColumn(("CollnToResources"), "RESOURCE_ID"),Column.getColumn("PatchDeployedTimeForColln", "RESOURCE_ID"), QueryConstants.EQUAL);
		Criteria pdtcollnPreCriteria =new Criteria(Column.getColumn(("PatchDeployedTimeForColln"), "PRE_ERROR_GROUP_ID"),0, QueryConstants.EQUAL);
		Criteria pdtcollnPostCriteria =new Criteria(Column.getColumn(("PatchDeployedTimeForColln"), "POST_ERROR_GROUP_ID"),errorGroupId,QueryConstants.EQUAL);
		// All five conditions sit in one inner join, so the collection filter and both error-group
		// checks act as row filters: only resources of collectionId whose
		// PatchDeployedTimeForColln row has PRE_ERROR_GROUP_ID 0 and POST_ERROR_GROUP_ID equal to
		// errorGroupId remain. With errorGroupID=5 and collectionID=100, a resource with pre 0 and
		// post 5 stays, while one with pre 3 and post 5 is dropped.
		Join pdtfcollnJoin=new Join("CollnToResources","PatchDeployedTimeForColln",criteriaForCollectionId.and(pdtforcollnJoinCriteria).and(pdtcollnResJoinCriteria).and(pdtcollnPreCriteria).and(pdtcollnPostCriteria),Join.INNER_JOIN);
		subQuery.addJoin(pdtfcollnJoin);
		
		// Base JOIN for Resource
		Join joinForResource=new Join("CollnToResources","Resource",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN);
		subQuery.addJoin(joinForResource);
		
		// ManagedComputer Join
		Join joinForMC = new Join("Resource","ManagedComputer",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN);
		// Inner joins to Resource and then ManagedComputer drop resources that have no
		// ManagedComputer row.
		subQuery.addJoin(joinForMC);
		
		// Assigned in both branches below; the InstallPatchStatus join and the select columns
		// after the branch read its alias, so each branch has to assign it.
		DerivedTable patchTableDerivedTable = null;
		// Chooses where the collection's patch list comes from: CollectionToPatch keyed directly
		// by collection id, or InstallPatchConfig reached through CfgDataToCollection's
		// CONFIG_DATA_ID. Both branches build a grouped subquery named PatchTables exposing
		// Patch.PATCHID, PMPatchLocation.SIZE and PatchDetails.DESCRIPTION.
		if(new ConfigurationUtil().isAPDCollection(collectionId)){
			
			/*
			 * If it's APD collection include CollectionToPatch for patchTableDerivedTable sub query
			 */
			SelectQuery patchTableQuery = new SelectQueryImpl(Table.getTable("CollectionToPatch"));
            
            //Join - Patch
			Criteria patchCrit1 = new Criteria(Column.getColumn("CollectionToPatch","PATCHID"),Column.getColumn("Patch","PATCHID"),QueryConstants.EQUAL);
            // Only patches with ISSUPERCEDED equal to 0 pass this inner join.
            Criteria patchCrit2 = new Criteria(Column.getColumn("Patch","ISSUPERCEDED"),0,QueryConstants.EQUAL);
            patchTableQuery.addJoin(new Join("CollectionToPatch","Patch",patchCrit1.and(patchCrit2),Join.INNER_JOIN));
            
            //Join - PMPatchType
            Criteria pmPatchTypeCrit1 = new Criteria(Column.getColumn("CollectionToPatch","PATCHID"),Column.getColumn("PMPatchType","PATCHID"),QueryConstants.EQUAL);
            // PMPatchType STATUS must be in the list returned by SupportedPatchTypes(); patches
            // with any other type drop out of the subquery.
            Criteria pmPatchTypeCrit2 = new Criteria(Column.getColumn("PMPatchType","STATUS"),PatchUtil.getInstance().SupportedPatchTypes(),QueryConstants.IN);
            patchTableQuery.addJoin(new Join("CollectionToPatch","PMPatchType",pmPatchTypeCrit1.and(pmPatchTypeCrit2),Join.INNER_JOIN));
            
            //Join - PMPatchLocation
			patchTableQuery.addJoin(new Join("CollectionToPatch","PMPatchLocation", new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.INNER_JOIN));
        
            //Join - PatchDetails
			patchTableQuery.addJoin(new Join("CollectionToPatch","PatchDetails", new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.INNER_JOIN));
            
            // Aliases are dotted strings so the outer query can refer to derived-table columns
            // such as "CollectionToPatch.COLLECTION_ID" and "Patch.PATCHID" by exactly those
            // names.
            Column collectionID = new Column("CollectionToPatch","COLLECTION_ID", "CollectionToPatch.COLLECTION_ID");
            Column patchID = new Column("Patch","PATCHID", "Patch.PATCHID");
            
            //Fetching the maximum size for group by query on CollectionToPatch for CollectionToPatch-PMPatchLocation join
            Column size = new Column("PMPatchLocation","SIZE","PMPatchLocation.SIZE").maximum();
            // maximum() returns an aggregate column, and the alias is set on it so the derived
            // table exposes it as "PMPatchLocation.SIZE", the name later read through the derived
            // table's alias.
            size.setColumnAlias("PMPatchLocation.SIZE");
            
            //Fetching the maximum Description for group by query on CollectionToPatch for CollectionToPatch-PatchDetails join 
            Column description = new Column("PatchDetails","DESCRIPTION","PatchDetails.DESCRIPTION").maximum();
            description.setColumnAlias("PatchDetails.DESCRIPTION");
            
            // Grouped on but not selected. Grouping by PMLOCATIONID yields one row per patch
            // location: a patch P in collection C with locations L1 of size 10 and L2 of size 20
            // gives two rows, (P, C, 10) and (P, C, 20), and MAX over description applies within
            // each location's rows.
            Column pmPatchLocationID = new Column("PMPatchLocation", "PMLOCATIONID", "PMPatchLocation.PMLOCATIONID");
            
            patchTableQuery.addSelectColumn(patchID);
            patchTableQuery.addSelectColumn(collectionID);
            patchTableQuery.addSelectColumn(size);
            patchTableQuery.addSelectColumn(description);
            
            ArrayList patchTableGroupByList = new ArrayList();
            patchTableGroupByList.add(patchID);
            patchTableGroupByList.add(collectionID);
            patchTableGroupByList.add(pmPatchLocationID);
            
            GroupByClause groupByClause  = new GroupByClause(patchTableGroupByList);
            patchTableQuery.setGroupByClause(groupByClause);
            
            // Named PatchTables; its getTableAlias() value is what the outer joins and select
            // columns use to reach the aggregated columns.
            patchTableDerivedTable = new DerivedTable("PatchTables", patchTableQuery);
            
            //Join - CollectionToPatch and CollnToResources
            Criteria ctpJoinCrit1 = new Criteria(Column.getColumn("CollnToResources","COLLECTION_ID"),Column.getColumn(patchTableDerivedTable.getTableAlias(),"CollectionToPatch.COLLECTION_ID"),QueryConstants.EQUAL);
            // Each patch row of the collection pairs with each resource row of the same
            // collection, giving resource-patch pairs before InstallPatchStatus narrows them.
            subQuery.addJoin(new Join(Table.getTable("CollnToResources") ,patchTableDerivedTable,ctpJoinCrit1,Join.INNER_JOIN));
            
            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            // When the PATCH_APPROVAL setting is on for the current customer, an inner join to
            // CustomerPatchStatus keeps only patches that have a row with STATUS_ID 211 for that
            // customer; when it is off, no such filter applies.
            boolean isManualApprovedEnabled =  PatchUtil.getInstance().isgeneralPatchSettingsEnabled(customerId,"PATCH_APPROVAL");
            if(isManualApprovedEnabled)
            {
            	
                //Join - CustomerPatchStatus
            	Criteria custPatchStsCrit1 = new Criteria(Column.getColumn("CustomerPatchStatus","PATCH_ID"),Column.getColumn(patchTableDerivedTable.getTableAlias(),"Patch.PATCHID"),QueryConstants.EQUAL);
                Criteria custPatchStsCrit2 = new Criteria(Column.getColumn("CustomerPatchStatus","STATUS_ID"),211,QueryConstants.EQUAL);
                // The customer id here is fetched through a different CustomerInfoUtil class than
                // the one used for the setting check above.
                Criteria custPatchStsCrit3 = new Criteria(Column.getColumn("CustomerPatchStatus","CUSTOMER_ID"),com.adventnet.sym.server.admin.CustomerInfoUtil.getInstance().getCustomerId(),QueryConstants.EQUAL);
                
                // The nested and() gives PATCH_ID match AND (STATUS_ID AND CUSTOMER_ID), the same
                // three conditions as a flat chain.
                subQuery.addJoin(new Join(patchTableDerivedTable,Table.getTable("CustomerPatchStatus"),custPatchStsCrit1.and(custPatchStsCrit2.and(custPatchStsCrit3)),Join.INNER_JOIN));
            }
			
		}else{
			
			// Join CfgDataToCollection
			Join joinForCFGDATATOColl=new Join("CollnToResources","CfgDataToCollection",new String[]{"COLLECTION_ID"},new String[]{"COLLECTION_ID"},Join.INNER_JOIN);
			// Links the collection to its configuration rows so the InstallPatchConfig subquery
			// can be matched by CONFIG_DATA_ID.
			subQuery.addJoin(joinForCFGDATATOColl);

			//Join - CfgDataToColl and InstallPatchConfig
			new Criteria(Column.getColumn("CfgDataToCollection","CONFIG_DATA_ID"),Column.getColumn("InstallPatchConfig","CONFIG_DATA_ID"),QueryConstants.EQUAL);
			// Same shape as the CollectionToPatch subquery, but InstallPatchConfig names its patch
			// column PATCH_ID while Patch, PMPatchType, PMPatchLocation and PatchDetails use
			// PATCHID, so these joins map PATCH_ID to PATCHID.
			SelectQuery patchTableQuery = new SelectQueryImpl(Table.getTable("InstallPatchConfig"));
			
            //Join - Patch
			Criteria patchCrit1 = new Criteria(Column.getColumn("InstallPatchConfig","PATCH_ID"),Column.getColumn("Patch","PATCHID"),QueryConstants.EQUAL);
            Criteria patchCrit2 = new Criteria(Column.getColumn("Patch","ISSUPERCEDED"),0,QueryConstants.EQUAL);
            patchTableQuery.addJoin(new Join("InstallPatchConfig","Patch",patchCrit1.and(patchCrit2),Join.INNER_JOIN));
            
            //Join - PMPatchType
            Criteria pmPatchTypeCrit1 = new Criteria(Column.getColumn("InstallPatchConfig","PATCH_ID"),Column.getColumn("PMPatchType","PATCHID"),QueryConstants.EQUAL);
            Criteria pmPatchTypeCrit2 = new Criteria(Column.getColumn("PMPatchType","STATUS"),PatchUtil.getInstance().SupportedPatchTypes(),QueryConstants.IN);
            patchTableQuery.addJoin(new Join("InstallPatchConfig","PMPatchType",pmPatchTypeCrit1.and(pmPatchTypeCrit2),Join.INNER_JOIN));
            
            //Join - PMPatchLocation
			patchTableQuery.addJoin(new Join("InstallPatchConfig","PMPatchLocation", new String[]{"PATCH_ID"}, new String[]{"PATCHID"}, Join.INNER_JOIN));
            //Join - PatchDetails    
			patchTableQuery.addJoin(new Join("InstallPatchConfig","PatchDetails", new String[]{"PATCH_ID"}, new String[]{"PATCHID"}, Join.INNER_JOIN));
            
			// Selected and grouped in place of a collection id, because this branch links patches
			// to the collection through CONFIG_DATA_ID.
			Column configDataId = new Column("InstallPatchConfig", "CONFIG_DATA_ID", "InstallPatchConfig.CONFIG_DATA_ID");
			
			Column patchID = new Column("Patch","PATCHID", "Patch.PATCHID");

            //Fetching the maximum size for group by query on InstallPatchConfig for InstallPatchConfig-PMPatchLocation join
            Column size = new Column("PMPatchLocation","SIZE","PMPatchLocation.SIZE").maximum();
            size.setColumnAlias("PMPatchLocation.SIZE");
            
            //Fetching the maximum Description for group by query on InstallPatchConfig for InstallPatchConfig-PatchDetails join 
            Column description = new Column("PatchDetails","DESCRIPTION","PatchDetails.DESCRIPTION").maximum();
            description.setColumnAlias("PatchDetails.DESCRIPTION");
            
            // Same per-location grouping as the other branch: a patch with two locations yields
            // two PatchTables rows for one config data id.
            Column pmPatchLocationID = new Column("PMPatchLocation", "PMLOCATIONID", "PMPatchLocation.PMLOCATIONID");
            
            patchTableQuery.addSelectColumn(patchID);
            patchTableQuery.addSelectColumn(configDataId);
            patchTableQuery.addSelectColumn(size);
            patchTableQuery.addSelectColumn(description);
            
            ArrayList patchTableGroupByList = new ArrayList();
            patchTableGroupByList.add(patchID);
            patchTableGroupByList.add(configDataId);
            patchTableGroupByList.add(pmPatchLocationID);
            
            GroupByClause groupByClause  = new GroupByClause(patchTableGroupByList);
            patchTableQuery.setGroupByClause(groupByClause);
            
            patchTableDerivedTable = new DerivedTable("PatchTables", patchTableQuery);
            
            //Join - CfgDataToCollection and PatchTables
            Criteria patchTablesCrit1 = new Criteria(Column.getColumn("CfgDataToCollection","CONFIG_DATA_ID"),Column.getColumn(patchTableDerivedTable.getTableAlias(),"InstallPatchConfig.CONFIG_DATA_ID"),QueryConstants.EQUAL);
            // Matches the collection's configuration rows to the patch rows built for the same
            // CONFIG_DATA_ID.
            subQuery.addJoin(new Join(Table.getTable("CfgDataToCollection") ,patchTableDerivedTable, patchTablesCrit1,Join.INNER_JOIN));
		}
		// Join - InstallPatchStatus
		Criteria ctrToIpsCrit2=new Criteria(Column.getColumn("CollnToResources","RESOURCE_ID"),Column.getColumn("InstallPatchStatus","RESOURCE_ID"),QueryConstants.EQUAL);
		Criteria ctrToIpsCrit3=new Criteria(Column.getColumn(patchTableDerivedTable.getTableAlias(),"Patch.PATCHID"),Column.getColumn("InstallPatchStatus","PATCH_ID"),QueryConstants.EQUAL);		
		// Joining on both resource and patch keeps only resource-patch pairs that have an
		// InstallPatchStatus row; the patch id comes from the derived table, so this works after
		// either branch.
		subQuery.addJoin(new Join("CollnToResources","InstallPatchStatus", ctrToIpsCrit2 .and(ctrToIpsCrit3), Join.INNER_JOIN));
						
		Criteria ipsToEpmErrCodeCrit1 = new Criteria(Column.getColumn("InstallPatchStatus","ERROR_CODE"),Column.getColumn("EPMErrorCodes","ERROR_ID"),QueryConstants.EQUAL);
		// ERROR_CODE maps to EPMErrorCodes.ERROR_ID, and the group filter inside the join keeps
		// only statuses whose error belongs to errorGroupId.
		Criteria ipsToEpmErrCodeCrit2 = new Criteria(Column.getColumn("EPMErrorCodes","ERROR_GROUP_ID"),errorGroupId,QueryConstants.EQUAL);
		subQuery.addJoin(new Join("InstallPatchStatus","EPMErrorCodes", ipsToEpmErrCodeCrit1 .and(ipsToEpmErrCodeCrit2), Join.INNER_JOIN));
		
		Criteria ipsToApsCrit1 = new Criteria(Column.getColumn("InstallPatchStatus","RESOURCE_ID"),Column.getColumn("AffectedPatchStatus","RESOURCE_ID"),QueryConstants.EQUAL);
		Criteria ipsToApsCrit2 = new Criteria(Column.getColumn("InstallPatchStatus","PATCH_ID"),Column.getColumn("AffectedPatchStatus","PATCH_ID"),QueryConstants.EQUAL);
		Criteria ipsToApsCrit3 = new Criteria(Column.getColumn("AffectedPatchStatus","STATUS_ID"),202,QueryConstants.EQUAL);
		// Inner join to AffectedPatchStatus for the same resource and patch with STATUS_ID 202;
		// pairs without such a row are dropped.
		subQuery.addJoin(new Join("InstallPatchStatus","AffectedPatchStatus", ipsToApsCrit1 .and(ipsToApsCrit2.and(ipsToApsCrit3)), Join.INNER_JOIN));		
		
		ArrayList selectColumns = new ArrayList();
		// fetching All Collns RESOURCE_ID 
		Column columnForCollResesourceID=new Column("CollnToResources","RESOURCE_ID");
		// Aliased so the derived table exposes it as "CollnToResources.RESOURCE_ID".
		columnForCollResesourceID.setColumnAlias("CollnToResources.RESOURCE_ID");
		selectColumns.add(columnForCollResesourceID);
		// Fetching resource table attributes that required to be displayed
		selectColumns.add(new Column("Resource","RESOURCE_ID", "Resource.RESOURCE_ID"));
		selectColumns.add(new Column("Resource","CUSTOMER_ID", "Resource.CUSTOMER_ID"));
		selectColumns.add(new Column("Resource","NAME", "Resource.NAME"));
		selectColumns.add(new Column("Resource","DOMAIN_NETBIOS_NAME", "Resource.DOMAIN_NETBIOS_NAME"));
		// Fetching Error Code Table attributes that required to be displayed
		selectColumns.add(new Column("EPMErrorCodes","ERROR_GROUP_ID", "EPMErrorCodes.ERROR_GROUP_ID"));
		selectColumns.add(new Column("InstallPatchStatus","PATCH_ID", "InstallPatchStatus.PATCH_ID"));
		selectColumns.add(new Column("EPMErrorCodes","REMARKS", "EPMErrorCodes.REMARKS"));
		selectColumns.add(new Column("EPMErrorCodes","REMARKS_I18N", "EPMErrorCodes.REMARKS_I18N"));
		// Fetching patch description and size
		selectColumns.add(new Column(patchTableDerivedTable.getTableAlias(),"PatchDetails.DESCRIPTION", "PatchDetails.DESCRIPTION"));
		// The aggregated columns are read through the PatchTables alias under the names set on the
		// subquery's columns.
		selectColumns.add(new Column(patchTableDerivedTable.getTableAlias(),"PMPatchLocation.SIZE", "PMPatchLocation.SIZE"));
		
		subQuery.addSelectColumns(selectColumns);
		}
			catch (Exception e)
		{
				// Logged at INFO; the partly built query is returned and used by the caller as it
				// stands.
				logger.log(Level.INFO,"Exception PostDeploymentTSMachineExportViewController getBaseQuery() : ",e);
		}
			return subQuery;
	}
	
	/**
	 * Wraps the base derived table and joins the tables whose columns the export shows. Joins
	 * built with the DerivedTable object and those built with the string "baseQuery" refer to the
	 * same table, so the alias given in getSelectQuery must stay "baseQuery". Reads
	 * viewCtxFromrequest, so it must be called after getSelectQuery has stored the context.
	 */
	@SuppressWarnings({ "unused", "rawtypes", "unchecked" })
	protected SelectQuery getMetaQuery(DerivedTable baseQuery) 
	{		
		SelectQuery metaQuery =new SelectQueryImpl(baseQuery);
		try{
		// For RebootPendingMachineExportView, inner joins to AgentContact and
		// ResourceDeploymentStatus keep only machines with rows in both tables; their contact,
		// boot and patched times are selected below.
		if(viewCtxFromrequest.getUniqueId().equalsIgnoreCase("RebootPendingMachineExportView")){
			metaQuery.addJoin(new Join(baseQuery, Table.getTable("AgentContact"),new String[]{"Resource.RESOURCE_ID"},new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
			metaQuery.addJoin(new Join(baseQuery, Table.getTable("ResourceDeploymentStatus"),new String[]{"Resource.RESOURCE_ID"},new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
		}
		// For PatchDownloadFailedInAgentExportView, machines need a PatchMgmtOSInfo row; its OS
		// name and service pack are selected below.
		if(viewCtxFromrequest.getUniqueId().equalsIgnoreCase("PatchDownloadFailedInAgentExportView")){
			metaQuery.addJoin(new Join(baseQuery,Table.getTable("PatchMgmtOSInfo"),new String[]{"Resource.RESOURCE_ID"},new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
		}
		// Inner join, so machines missing from Computer are dropped; OS_PLATFORM is selected from
		// it for every view.
		metaQuery.addJoin(new Join(baseQuery,Table.getTable("Computer"),new String[]{"Resource.RESOURCE_ID"},new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
		
		metaQuery.addJoin(new Join(baseQuery,Table.getTable("BranchMemberResourceRel"), new String[]{"Resource.RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
		// Both branch joins are inner: a machine without a BranchMemberResourceRel row or a
		// matching BranchOfficeDetails row is left out of the export.
		metaQuery.addJoin(new Join("BranchMemberResourceRel","BranchOfficeDetails",new String[]{"BRANCH_OFFICE_ID"},new String[]{"BRANCH_OFFICE_ID"},Join.INNER_JOIN));
		
		if(viewCtxFromrequest.getUniqueId().equalsIgnoreCase("RebootPendingMachineExportView")){
			// join with DSServerDetails table
			metaQuery.addJoin(new Join("BranchOfficeDetails","DisServerDetails",new String[]{"BRANCH_OFFICE_ID"},new String[]{"BRANCH_OFFICE_ID"},Join.LEFT_JOIN));
			Criteria dsResJoinCrit = new Criteria(Column.getColumn("DisServerDetails", "RESOURCE_ID"),Column.getColumn("DsResource", "RESOURCE_ID"), QueryConstants.EQUAL);
			// Left joins reach the branch's distribution server and join Resource a second time
			// under the alias DsResource to read that server's name; a branch with no server keeps
			// its machines, with DsResource.NAME null.
			metaQuery.addJoin(new Join("DisServerDetails","DisServerDetails","Resource","DsResource",dsResJoinCrit,Join.LEFT_JOIN));
		}
		//Join with LiveStatusSettings
		metaQuery.addJoin(new Join("baseQuery", "LiveStatusSettings", new String[] {"Resource.CUSTOMER_ID"}, new String[] {"CUSTOMER_ID"},Join.LEFT_JOIN));
		
		//Join with ResourceLiveStatus
		metaQuery.addJoin(new Join("baseQuery", "ResourceLiveStatus", new String[] {"Resource.RESOURCE_ID"}, new String[] {"RESOURCE_ID"},Join.LEFT_JOIN));
		
		//join with EPMErrorActionToFix
		Criteria criForFix = new Criteria(Column.getColumn("EPMErrorActionToFix","ACTION_ID"), new int[]{1,2}, QueryConstants.IN);
		// The error group from baseQuery is matched to fixes with ACTION_ID 1 or 2. As a left join
		// it keeps rows with no fix; if a group has two such fix rows, each machine-patch row
		// appears twice, once per FIX_ID.
		Criteria criForJoinWithEPMEC = new Criteria(Column.getColumn("baseQuery", "EPMErrorCodes.ERROR_GROUP_ID"),Column.getColumn("EPMErrorActionToFix","ERROR_GROUP_ID"), QueryConstants.EQUAL);
		metaQuery.addJoin(new Join(baseQuery, Table.getTable("EPMErrorActionToFix"), criForJoinWithEPMEC.and(criForFix), Join.LEFT_JOIN));
		
		// Column order in the export: resource id, then the view-specific columns, then the
		// columns common to every view.
		ArrayList arrayList =new ArrayList();
		// The three-argument getColumn takes table, column and alias; for baseQuery the column
		// name is the dotted alias given in getBaseQuery.
		arrayList.add(Column.getColumn("baseQuery","Resource.RESOURCE_ID", "Resource.RESOURCE_ID"));
		if(viewCtxFromrequest.getUniqueId().equalsIgnoreCase("RebootPendingMachineExportView")){
			arrayList.add(Column.getColumn("AgentContact","LAST_CONTACT_TIME", "AgentContact.LAST_CONTACT_TIME"));
			arrayList.add(Column.getColumn("AgentContact","LAST_DS_CONTACT_TIME", "AgentContact.LAST_DS_CONTACT_TIME"));
			arrayList.add(Column.getColumn("ResourceDeploymentStatus","LAST_PATCHED_TIME", "ResourceDeploymentStatus.LAST_PATCHED_TIME"));
			arrayList.add(Column.getColumn("AgentContact","LAST_BOOTUP_TIME", "AgentContact.LAST_BOOTUP_TIME"));
			arrayList.add(new Column("DsResource", "NAME", "DsResource.NAME"));
		}
		if(viewCtxFromrequest.getUniqueId().equalsIgnoreCase("PatchDownloadFailedInAgentExportView")){
			arrayList.add(Column.getColumn("PatchMgmtOSInfo","OS_NAME", "PatchMgmtOSInfo.OS_NAME"));
			arrayList.add(Column.getColumn("PatchMgmtOSInfo","SERVICE_PACK", "PatchMgmtOSInfo.SERVICE_PACK"));
		}
		arrayList.add(Column.getColumn("baseQuery","Resource.NAME", "Resource.NAME"));
		arrayList.add(Column.getColumn("baseQuery","Resource.DOMAIN_NETBIOS_NAME", "Resource.DOMAIN_NETBIOS_NAME"));
		arrayList.add(Column.getColumn("BranchOfficeDetails","BRANCH_OFFICE_NAME", "BranchOfficeDetails.BRANCH_OFFICE_NAME"));
		arrayList.add(Column.getColumn("baseQuery","EPMErrorCodes.REMARKS", "EPMErrorCodes.REMARKS"));
		arrayList.add(Column.getColumn("baseQuery","EPMErrorCodes.REMARKS_I18N", "EPMErrorCodes.REMARKS_I18N"));
		arrayList.add(Column.getColumn("baseQuery","InstallPatchStatus.PATCH_ID", "InstallPatchStatus.PATCH_ID"));
		arrayList.add(Column.getColumn("baseQuery","PatchDetails.DESCRIPTION", "PatchDetails.DESCRIPTION"));
		arrayList.add(Column.getColumn("baseQuery","PMPatchLocation.SIZE", "PMPatchLocation.SIZE"));
		arrayList.add(Column.getColumn("baseQuery", "Resource.CUSTOMER_ID", "Resource.CUSTOMER_ID"));
		arrayList.add(Column.getColumn("LiveStatusSettings", "LAST_SYNC_TIME", "LiveStatusSettings.LAST_SYNC_TIME"));
		arrayList.add(Column.getColumn("ResourceLiveStatus", "STATUS", "ResourceLiveStatus.STATUS"));
		arrayList.add(Column.getColumn("ResourceLiveStatus", "STATUS_UPDATE_TIME", "ResourceLiveStatus.STATUS_UPDATE_TIME"));
		arrayList.add(Column.getColumn("baseQuery", "EPMErrorCodes.ERROR_GROUP_ID", "EPMErrorCodes.ERROR_GROUP_ID"));
		// Alias spelled EPMERRORActionToFix.FIX_ID; getReferenceQuery uses the same spelling, so
		// the two queries expose matching names.
		arrayList.add(Column.getColumn("EPMErrorActionToFix", "FIX_ID", "EPMERRORActionToFix.FIX_ID"));
		arrayList.add(Column.getColumn("Computer","OS_PLATFORM", "Computer.OS_PLATFORM"));
		metaQuery.addSelectColumns(arrayList);
	}
		catch (Exception e)
		{
			// Any exception is logged and the query is returned with only the joins and columns
			// added before it.
			logger.log(Level.INFO,"PostDeploymentTSMachineExportViewController metaQuery : ",e);
		}
		
	    return metaQuery;
	}

	/**
	 * Takes no context and returns null; getSelectQuery calls the overload that takes a
	 * ViewContext.
	 */
	protected SelectQuery getReferenceQuery() {
		return null;
	}
	
	/**
	 * Flat counterpart of the metaquery: joins the tables used by getBaseQuery and getMetaQuery
	 * directly, without the baseQuery derived table, and is handed only to rearrangeJoins. Some
	 * view-id checks use viewCtx and others viewCtxFromrequest, so both must describe the same
	 * view, which holds when getSelectQuery sets the field before calling this.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected SelectQuery getReferenceQuery(ViewContext viewCtx) 
	{
	HttpServletRequest request=viewCtx.getRequest();
	Integer errorGroupId= Integer.parseInt(request.getParameter("errorGroupID"));
	// As in getBaseQuery, parsing happens outside the try, so a bad parameter throws to the
	// caller.
	Long collectionId=Long.parseLong(request.getParameter("collectionID"));
	SelectQuery referenceQuery=null;
	List<Column> selectColumns = new ArrayList<Column>(); 
	
	try{
	referenceQuery= new SelectQueryImpl(Table.getTable("CollnToResources"));
	
	// Criteria and Join For PatchDeployedTimeForColln
	
	Criteria criteriaForCollectionId =new Criteria(Column.getColumn("CollnToResources","COLLECTION_ID"), collectionId, QueryConstants.EQUAL);
	Criteria pdtforcollnJoinCriteria = new Criteria(Column.getColumn(("CollnToResources"), "COLLECTION_ID"),Column.getColumn("PatchDeployedTimeForColln", "COLLECTION_ID"), QueryConstants.EQUAL);
	Criteria pdtcollnResJoinCriteria =new Criteria(Column.getColumn(("CollnToResources"), "RESOURCE_ID"),Column.getColumn("PatchDeployedTimeForColln", "RESOURCE_ID"), QueryConstants.EQUAL);
	Criteria pdtcollnPreCriteria =new Criteria(Column.getColumn(("PatchDeployedTimeForColln"), "PRE_ERROR_GROUP_ID"),0, QueryConstants.EQUAL);
	Criteria pdtcollnPostCriteria =new Criteria(Column.getColumn(("PatchDeployedTimeForColln"), "POST_ERROR_GROUP_ID"),errorGroupId,QueryConstants.EQUAL);
	// Same filtering join as the base query: collection id, PRE_ERROR_GROUP_ID 0 and
	// POST_ERROR_GROUP_ID equal to the requested group.
	Join pdtfcollnJoin=new Join("CollnToResources","PatchDeployedTimeForColln",criteriaForCollectionId.and(pdtforcollnJoinCriteria).and(pdtcollnResJoinCriteria).and(pdtcollnPreCriteria).and(pdtcollnPostCriteria),Join.INNER_JOIN);
	
	referenceQuery.addJoin(pdtfcollnJoin);

	DerivedTable patchTableDerivedTable = null;
	// Builds the same PatchTables subquery as getBaseQuery for each branch, so both queries draw
	// the collection's patches the same way.
	if(new ConfigurationUtil().isAPDCollection(collectionId)){
		
		/*
		 * If it's APD collection include CollectionToPatch for patchTableDerivedTable sub query
		 */
		SelectQuery patchTableQuery = new SelectQueryImpl(Table.getTable("CollectionToPatch"));
        
        //Join - Patch
		Criteria patchCrit1 = new Criteria(Column.getColumn("CollectionToPatch","PATCHID"),Column.getColumn("Patch","PATCHID"),QueryConstants.EQUAL);
        Criteria patchCrit2 = new Criteria(Column.getColumn("Patch","ISSUPERCEDED"),0,QueryConstants.EQUAL);
        patchTableQuery.addJoin(new Join("CollectionToPatch","Patch",patchCrit1.and(patchCrit2),Join.INNER_JOIN));
        
        //Join - PMPatchType
        Criteria pmPatchTypeCrit1 = new Criteria(Column.getColumn("CollectionToPatch","PATCHID"),Column.getColumn("PMPatchType","PATCHID"),QueryConstants.EQUAL);
        Criteria pmPatchTypeCrit2 = new Criteria(Column.getColumn("PMPatchType","STATUS"),PatchUtil.getInstance().SupportedPatchTypes(),QueryConstants.IN);
        patchTableQuery.addJoin(new Join("CollectionToPatch","PMPatchType",pmPatchTypeCrit1.and(pmPatchTypeCrit2),Join.INNER_JOIN));
        
        //Join - PMPatchLocation
		patchTableQuery.addJoin(new Join("CollectionToPatch","PMPatchLocation", new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.INNER_JOIN));
    
        //Join - PatchDetails
		patchTableQuery.addJoin(new Join("CollectionToPatch","PatchDetails", new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.INNER_JOIN));
        
        Column collectionID = new Column("CollectionToPatch","COLLECTION_ID", "CollectionToPatch.COLLECTION_ID");
        Column patchID = new Column("Patch","PATCHID", "Patch.PATCHID");
        
        //Fetching the maximum size for group by query on CollectionToPatch for CollectionToPatch-PMPatchLocation join
        Column size = new Column("PMPatchLocation","SIZE","PMPatchLocation.SIZE").maximum();
        size.setColumnAlias("PMPatchLocation.SIZE");
        
        //Fetching the maximum Description for group by query on CollectionToPatch for CollectionToPatch-PatchDetails join 
        Column description = new Column("PatchDetails","DESCRIPTION","PatchDetails.DESCRIPTION").maximum();
        description.setColumnAlias("PatchDetails.DESCRIPTION");
        
        Column pmPatchLocationID = new Column("PMPatchLocation", "PMLOCATIONID", "PMPatchLocation.PMLOCATIONID");
        
        patchTableQuery.addSelectColumn(patchID);
        patchTableQuery.addSelectColumn(collectionID);
        patchTableQuery.addSelectColumn(size);
        patchTableQuery.addSelectColumn(description);
        
        ArrayList patchTableGroupByList = new ArrayList();
        patchTableGroupByList.add(patchID);
        patchTableGroupByList.add(collectionID);
        patchTableGroupByList.add(pmPatchLocationID);
        
        GroupByClause groupByClause  = new GroupByClause(patchTableGroupByList);
        patchTableQuery.setGroupByClause(groupByClause);
        
        patchTableDerivedTable = new DerivedTable("PatchTables", patchTableQuery);
        
        //Join - CollectionToPatch and CollnToResources
        Criteria ctpJoinCrit1 = new Criteria(Column.getColumn("CollnToResources","COLLECTION_ID"),Column.getColumn(patchTableDerivedTable.getTableAlias(),"CollectionToPatch.COLLECTION_ID"),QueryConstants.EQUAL);
        referenceQuery.addJoin(new Join(Table.getTable("CollnToResources") ,patchTableDerivedTable,ctpJoinCrit1,Join.INNER_JOIN));
        
        Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
        // Same PATCH_APPROVAL check as getBaseQuery; when it is on, only patches with a
        // CustomerPatchStatus row of STATUS_ID 211 for the current customer remain.
        boolean isManualApprovedEnabled =  PatchUtil.getInstance().isgeneralPatchSettingsEnabled(customerId,"PATCH_APPROVAL");
        if(isManualApprovedEnabled)
        {
        	
            //Join - CustomerPatchStatus
        	Criteria custPatchStsCrit1 = new Criteria(Column.getColumn("CustomerPatchStatus","PATCH_ID"),Column.getColumn(patchTableDerivedTable.getTableAlias(),"Patch.PATCHID"),QueryConstants.EQUAL);
            Criteria custPatchStsCrit3 = new Criteria(Column.getColumn("CustomerPatchStatus","CUSTOMER_ID"),com.adventnet.sym.server.admin.CustomerInfoUtil.getInstance().getCustomerId(),QueryConstants.EQUAL);
            
            Criteria custPatchStsCrit2 = new Criteria(Column.getColumn("CustomerPatchStatus","STATUS_ID"),211,QueryConstants.EQUAL);
            // Same three conditions as in getBaseQuery; only the order in which the criteria are
            // declared differs.
            referenceQuery.addJoin(new Join(patchTableDerivedTable,Table.getTable("CustomerPatchStatus"),custPatchStsCrit1.and(custPatchStsCrit2.and(custPatchStsCrit3)),Join.INNER_JOIN));
        }
		
	}else{
		// Join CfgDataToCollection
	referenceQuery.addJoin(new Join("CollnToResources","CfgDataToCollection",new String[]{"COLLECTION_ID"},new String[]{"COLLECTION_ID"},Join.INNER_JOIN));
		
	//Sub query on InstallPatchConfig
	
	SelectQuery patchTableQuery = new SelectQueryImpl(Table.getTable("InstallPatchConfig"));
	
    //Join - Patch
	Criteria patchCrit1 = new Criteria(Column.getColumn("InstallPatchConfig","PATCH_ID"),Column.getColumn("Patch","PATCHID"),QueryConstants.EQUAL);
    Criteria patchCrit2 = new Criteria(Column.getColumn("Patch","ISSUPERCEDED"),0,QueryConstants.EQUAL);
    patchTableQuery.addJoin(new Join("InstallPatchConfig","Patch",patchCrit1.and(patchCrit2),Join.INNER_JOIN));
    
    //Join - PMPatchType
    Criteria pmPatchTypeCrit1 = new Criteria(Column.getColumn("InstallPatchConfig","PATCH_ID"),Column.getColumn("PMPatchType","PATCHID"),QueryConstants.EQUAL);
    Criteria pmPatchTypeCrit2 = new Criteria(Column.getColumn("PMPatchType","STATUS"),PatchUtil.getInstance().SupportedPatchTypes(),QueryConstants.IN);
    patchTableQuery.addJoin(new Join("InstallPatchConfig","PMPatchType",pmPatchTypeCrit1.and(pmPatchTypeCrit2),Join.INNER_JOIN));
    
    //Join - PMPatchLocation
	patchTableQuery.addJoin(new Join("InstallPatchConfig","PMPatchLocation", new String[]{"PATCH_ID"}, new String[]{"PATCHID"}, Join.INNER_JOIN));
    //Join - PatchDetails    
	patchTableQuery.addJoin(new Join("InstallPatchConfig","PatchDetails", new String[]{"PATCH_ID"}, new String[]{"PATCHID"}, Join.INNER_JOIN));
    
	Column configDataId = new Column("InstallPatchConfig", "CONFIG_DATA_ID", "InstallPatchConfig.CONFIG_DATA_ID");
	
	Column patchID = new Column("Patch","PATCHID", "Patch.PATCHID");

    //Fetching the maximum size for group by query on InstallPatchConfig for InstallPatchConfig-PMPatchLocation join
    Column size = new Column("PMPatchLocation","SIZE","PMPatchLocation.SIZE").maximum();
    size.setColumnAlias("PMPatchLocation.SIZE");
    
    //Fetching the maximum Description for group by query on InstallPatchConfig for InstallPatchConfig-PatchDetails join 
    Column description = new Column("PatchDetails","DESCRIPTION","PatchDetails.DESCRIPTION").maximum();
    description.setColumnAlias("PatchDetails.DESCRIPTION");
    
    Column pmPatchLocationID = new Column("PMPatchLocation", "PMLOCATIONID", "PMPatchLocation.PMLOCATIONID");
    
    patchTableQuery.addSelectColumn(patchID);
    patchTableQuery.addSelectColumn(configDataId);
    patchTableQuery.addSelectColumn(size);
    patchTableQuery.addSelectColumn(description);
    
    ArrayList patchTableGroupByList = new ArrayList();
    patchTableGroupByList.add(patchID);
    patchTableGroupByList.add(configDataId);
    patchTableGroupByList.add(pmPatchLocationID);
    
    GroupByClause groupByClause  = new GroupByClause(patchTableGroupByList);
    patchTableQuery.setGroupByClause(groupByClause);
    
    patchTableDerivedTable = new DerivedTable("PatchTables", patchTableQuery);
    
    //Join - CfgDataToCollection and PatchTables
    Criteria installPatchCfgCrit1 = new Criteria(Column.getColumn("CfgDataToCollection","CONFIG_DATA_ID"),Column.getColumn(patchTableDerivedTable.getTableAlias(),"InstallPatchConfig.CONFIG_DATA_ID"),QueryConstants.EQUAL);
    // Matches the collection's configuration rows to the PatchTables rows with the same
    // CONFIG_DATA_ID, as in the base query.
    referenceQuery.addJoin(new Join(Table.getTable("CfgDataToCollection") ,patchTableDerivedTable,installPatchCfgCrit1,Join.INNER_JOIN));
	}
	// Join InstallPatchStatus
	Criteria ctrToIpsCrit2=new Criteria(Column.getColumn("CollnToResources","RESOURCE_ID"),Column.getColumn("InstallPatchStatus","RESOURCE_ID"),QueryConstants.EQUAL);
	Criteria ctrToIpsCrit3=new Criteria(Column.getColumn(patchTableDerivedTable.getTableAlias(),"Patch.PATCHID"),Column.getColumn("InstallPatchStatus","PATCH_ID"),QueryConstants.EQUAL);		
	// Keeps only resource-patch pairs with an InstallPatchStatus row, with the patch id taken from
	// PatchTables.
	referenceQuery.addJoin(new Join("CollnToResources","InstallPatchStatus", ctrToIpsCrit2 .and(ctrToIpsCrit3), Join.INNER_JOIN));
	
	//Join EPMErrorCode
	Criteria ipsToEpmErrCodeCrit1 = new Criteria(Column.getColumn("InstallPatchStatus","ERROR_CODE"),Column.getColumn("EPMErrorCodes","ERROR_ID"),QueryConstants.EQUAL);
	Criteria ipsToEpmErrCodeCrit2 = new Criteria(Column.getColumn("EPMErrorCodes","ERROR_GROUP_ID"),errorGroupId,QueryConstants.EQUAL);
	referenceQuery.addJoin(new Join("InstallPatchStatus","EPMErrorCodes", ipsToEpmErrCodeCrit1 .and(ipsToEpmErrCodeCrit2), Join.INNER_JOIN));
	
	// Join AffectedPatchStatus
	Criteria ipsToApsCrit1 = new Criteria(Column.getColumn("InstallPatchStatus","RESOURCE_ID"),Column.getColumn("AffectedPatchStatus","RESOURCE_ID"),QueryConstants.EQUAL);
	Criteria ipsToApsCrit2 = new Criteria(Column.getColumn("InstallPatchStatus","PATCH_ID"),Column.getColumn("AffectedPatchStatus","PATCH_ID"),QueryConstants.EQUAL);
	Criteria ipsToApsCrit3 = new Criteria(Column.getColumn("AffectedPatchStatus","STATUS_ID"),202,QueryConstants.EQUAL);
	referenceQuery.addJoin(new Join("InstallPatchStatus","AffectedPatchStatus", ipsToApsCrit1 .and(ipsToApsCrit2.and(ipsToApsCrit3)), Join.INNER_JOIN));

	// fetching patch id and All Collns RESOURCE_ID
	selectColumns.add(new Column("InstallPatchStatus","PATCH_ID", "InstallPatchStatus.PATCH_ID"));
	
	// Added without an alias, unlike the base query's CollnToResources.RESOURCE_ID column.
	Column resourceIDCol = new Column("CollnToResources","RESOURCE_ID");
	
	selectColumns.add(resourceIDCol);
	
	//Join Resource
	referenceQuery.addJoin(new Join("CollnToResources","Resource",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN));
	
	//Join Managed computer
	referenceQuery.addJoin(new Join("Resource","ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
	
	//Join Computer
	referenceQuery.addJoin(new Join("Resource","Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
	
	// Uses the viewCtx argument; the checks further down read viewCtxFromrequest, which
	// getSelectQuery sets to the same context before calling this method.
	if(viewCtx.getUniqueId().equalsIgnoreCase("RebootPendingMachineExportView"))
	{
		referenceQuery.addJoin(new Join("Resource", "AgentContact", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));
		referenceQuery.addJoin(new Join("Resource", "ResourceDeploymentStatus", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));
	}
	
	// PatchMgmtOSInfo is also joined for installFailuresView, but its columns are selected only
	// for PatchDownloadFailedInAgentExportView further down.
	if(viewCtx.getUniqueId().equalsIgnoreCase("PatchDownloadFailedInAgentExportView") || viewCtx.getUniqueId().equalsIgnoreCase("installFailuresView")){
		referenceQuery.addJoin(new Join("Resource", "PatchMgmtOSInfo", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));
	}
	
	referenceQuery.addJoin(new Join("Resource", "BranchMemberResourceRel", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));
	// Inner joins, so machines outside a branch office drop out, as they do in getMetaQuery.
	referenceQuery.addJoin(new Join("BranchMemberResourceRel", "BranchOfficeDetails", new String[] {"BRANCH_OFFICE_ID"}, new String[] {"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
	
	if(viewCtxFromrequest.getUniqueId().equalsIgnoreCase("RebootPendingMachineExportView")){
		// join with DSServerDetails table
		referenceQuery.addJoin(new Join("BranchOfficeDetails","DisServerDetails",new String[]{"BRANCH_OFFICE_ID"},new String[]{"BRANCH_OFFICE_ID"},Join.LEFT_JOIN));
		Criteria dsResJoinCrit = new Criteria(Column.getColumn("DisServerDetails", "RESOURCE_ID"),Column.getColumn("DsResource", "RESOURCE_ID"), QueryConstants.EQUAL);
		// Same distribution server left joins as getMetaQuery, with Resource joined again as
		// DsResource.
		referenceQuery.addJoin(new Join("DisServerDetails","DisServerDetails","Resource","DsResource",dsResJoinCrit,Join.LEFT_JOIN));
	}
	//join with EPMErrorActionToFix
	Criteria criForFix = new Criteria(Column.getColumn("EPMErrorActionToFix","ACTION_ID"), new int[]{1,2}, QueryConstants.IN);
	Criteria criToJoinWithEPMEC = new Criteria(Column.getColumn("EPMErrorCodes","ERROR_GROUP_ID"), Column.getColumn("EPMErrorActionToFix","ERROR_GROUP_ID"), QueryConstants.EQUAL);
	// Here the fix table joins straight onto EPMErrorCodes, where getMetaQuery joins it through
	// baseQuery; the ACTION_ID 1 or 2 filter is the same.
	referenceQuery.addJoin(new Join("EPMErrorCodes","EPMErrorActionToFix", criToJoinWithEPMEC.and(criForFix), Join.LEFT_JOIN));
	
	
	//Join with LiveStatusSettings
	referenceQuery.addJoin(new Join("Resource", "LiveStatusSettings", new String[] {"CUSTOMER_ID"}, new String[] {"CUSTOMER_ID"},Join.LEFT_JOIN));
			
	//Join with ResourceLiveStatus
	referenceQuery.addJoin(new Join("Resource", "ResourceLiveStatus", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"},Join.LEFT_JOIN));
	// Alias set after construction, giving the same dotted name the metaquery uses.
	Column resourceName = new Column("Resource","NAME");
	resourceName.setColumnAlias("Resource.NAME");
	selectColumns.add(resourceName);
	
	Column domainName = new Column("Resource","DOMAIN_NETBIOS_NAME");
	domainName.setColumnAlias("Resource.DOMAIN_NETBIOS_NAME");
	selectColumns.add(domainName);
		
	Column columnForCustomerID = new Column("Resource", "CUSTOMER_ID" ,"Resource.CUSTOMER_ID");
	selectColumns.add(columnForCustomerID);
	
	Column branchOfficeName = new Column("BranchOfficeDetails","BRANCH_OFFICE_NAME");
	branchOfficeName.setColumnAlias("BranchOfficeDetails.BRANCH_OFFICE_NAME");
	selectColumns.add(branchOfficeName);
	
	Column columnForErrorGroupId = new Column("EPMErrorCodes","ERROR_GROUP_ID");
	columnForErrorGroupId.setColumnAlias("EPMErrorCodes.ERROR_GROUP_ID");
	selectColumns.add(columnForErrorGroupId);
	
	Column columnForFixId = new Column("EPMErrorActionToFix","FIX_ID");
	// Same alias spelling as in getMetaQuery.
	columnForFixId.setColumnAlias("EPMERRORActionToFix.FIX_ID");
	selectColumns.add(columnForFixId);
	
	Column columnForLastSyncTime = new Column("LiveStatusSettings","LAST_SYNC_TIME", "LiveStatusSettings.LAST_SYNC_TIME");
	selectColumns.add(columnForLastSyncTime);
	
	Column columnForResourceStatus = new Column("ResourceLiveStatus","STATUS", "ResourceLiveStatus.STATUS");
	selectColumns.add(columnForResourceStatus);
	
	Column columnForResourceStatusTime = new Column("ResourceLiveStatus","STATUS_UPDATE_TIME", "ResourceLiveStatus.STATUS_UPDATE_TIME");
	selectColumns.add(columnForResourceStatusTime);
	
	// First batch of columns; the view-specific and patch columns collected in arrayList are
	// appended after it.
	referenceQuery.addSelectColumns(selectColumns);
	
	ArrayList arrayList = new ArrayList();
	// For RebootPendingMachineExportView, adds the AgentContact, ResourceDeploymentStatus and
	// DsResource columns joined above.
	if(viewCtxFromrequest.getUniqueId().equalsIgnoreCase("RebootPendingMachineExportView")){
	Column columnForAgentLastContactTime = Column.getColumn("AgentContact", "LAST_CONTACT_TIME", "AgentContact.LAST_CONTACT_TIME");
	arrayList.add(columnForAgentLastContactTime);

	Column columnForAgentLastDsContactTime = Column.getColumn("AgentContact", "LAST_DS_CONTACT_TIME", "AgentContact.LAST_DS_CONTACT_TIME");
	arrayList.add(columnForAgentLastDsContactTime);

	Column columnForResLastPatchedTime = Column.getColumn("ResourceDeploymentStatus", "LAST_PATCHED_TIME", "ResourceDeploymentStatus.LAST_PATCHED_TIME");
	arrayList.add(columnForResLastPatchedTime);

	Column columnForLastBootUpTime = Column.getColumn("AgentContact", "LAST_BOOTUP_TIME", "AgentContact.LAST_BOOTUP_TIME");
	arrayList.add(columnForLastBootUpTime);

	Column columnForDsResourceName = Column.getColumn("DsResource", "NAME", "DsResource.NAME");
	arrayList.add(columnForDsResourceName);
	}
	
	if(viewCtxFromrequest.getUniqueId().equalsIgnoreCase("PatchDownloadFailedInAgentExportView")){
		Column columnForOSName = Column.getColumn("PatchMgmtOSInfo", "OS_NAME" ,"PatchMgmtOSInfo.OS_NAME");
		arrayList.add(columnForOSName);
		Column columnForServicePack=Column.getColumn("PatchMgmtOSInfo", "SERVICE_PACK", "PatchMgmtOSInfo.SERVICE_PACK");
		arrayList.add(columnForServicePack);
	}
	
	// OS_PLATFORM from Computer is added for every view.
	Column columnForOsPlatForm = Column.getColumn("Computer", "OS_PLATFORM", "Computer.OS_PLATFORM");
	arrayList.add(columnForOsPlatForm);
	
	arrayList.add(new Column("InstallPatchStatus","InstallPatchStatus.PATCH_ID", "InstallPatchStatus.PATCH_ID"));
	
	arrayList.add(new Column("EPMErrorCodes","EPMErrorCodes.REMARKS", "EPMErrorCodes.REMARKS"));
	arrayList.add(new Column("EPMErrorCodes","EPMErrorCodes.REMARKS_I18N", "EPMErrorCodes.REMARKS_I18N"));
	
	// The aggregated description and size are read through the PatchTables alias, as in the base
	// query.
	arrayList.add(new Column(patchTableDerivedTable.getTableAlias(),"PatchDetails.DESCRIPTION", "PatchDetails.DESCRIPTION"));
	arrayList.add(new Column(patchTableDerivedTable.getTableAlias(),"PMPatchLocation.SIZE", "PMPatchLocation.SIZE"));
	
	referenceQuery.addSelectColumns(arrayList);
		}
	catch(Exception e)
	{
		// Logged at INFO; the partly built reference query is returned, or null if the failure
		// came before it was created.
		logger.log(Level.INFO,"Exception PostDeploymentTSMachineExportViewController getReferenceQuery : ",e);
	}
    return referenceQuery ;
}
	
	/**
	 * Reads the view configuration, takes the first ACTableViewConfig value for identifier 2 and
	 * passes it to getSelectQuery; a new query is built on every call.
	 */
	protected SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
		DataObject tableViewDO = viewCtx.getModel().getViewConfiguration();
		Object customViewId = tableViewDO.getFirstValue("ACTableViewConfig",
				2);
		SelectQuery query = getSelectQuery(customViewId, viewCtx);
		
		return query;
	}

}
