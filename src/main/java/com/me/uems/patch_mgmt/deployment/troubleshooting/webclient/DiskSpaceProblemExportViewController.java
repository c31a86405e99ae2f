/*
 * Builds the query behind an export view for one patch collection, named by the "collectionID"
 * request parameter: each resource and patch whose install failed with an error code in group
 * DeploymentTSConstants.DISK_SPACE_PROBLEM_ID, plus patch size, description, available disk space
 * and device details. getSelectQuery checks the request, wraps getBaseQuery's result as the
 * derived table "baseQuery", and getMetaQuery joins device, OS, agent, branch and live status
 * tables onto it. getReferenceQuery builds a flat query with matching joins for rearrangeJoins,
 * and a non-null result from that call replaces the meta query. setCriteria later adds search and
 * view criteria and sorting.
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
import com.me.uems.patch_mgmt.deployment.troubleshooting.constants.DeploymentTSConstants;
import com.me.uems.patch_mgmt.deployment.troubleshooting.webclient.Util.DeploymentViewControllerUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Holds no instance fields, so each call works only from the ViewContext passed in, and one
 * controller can build queries for different collections in turn.
 */
public class DiskSpaceProblemExportViewController extends DCMetaQueryVRAction {

	/**
	 * Every logged failure, and the final SQL from setCriteria, goes to this one named logger
	 * rather than to a logger keyed by this class.
	 */
	private static final Logger apdlogger = Logger.getLogger("AutomaticPatchDeploymentLogger");
	/**
	 * Runs validateTSViewParamsAndUserAccess before any query is built, so the checks happen ahead
	 * of parsing collectionID. customViewId is not read here. The result depends only on the
	 * request parameters and the PATCH_APPROVAL customer setting read while building.
	 */
	@Override
	public SelectQuery getSelectQuery(Object customViewId, ViewContext viewCtx) throws Exception {
		DeploymentViewControllerUtil deploymentViewControllerUtil = new DeploymentViewControllerUtil();
		deploymentViewControllerUtil.validateTSViewParamsAndUserAccess(viewCtx);
		SelectQuery metaQuery = null;
		SelectQuery baseQuery = getBaseQuery(viewCtx);
		// The alias "baseQuery" must stay equal to the table name that getMetaQuery uses for every
		// inner column it selects, or those column references no longer resolve.
		DerivedTable baseQueryTable = new DerivedTable("baseQuery", baseQuery);
		metaQuery = getMetaQuery(baseQueryTable);
		// Built separately from the base query: the same tables joined flat. It is handed to the
		// inherited rearrangeJoins with the meta query, and a null from that call leaves the meta
		// query from getMetaQuery in place.
		SelectQuery referenceQuery = getReferenceQuery(viewCtx);
		SelectQuery interChangedQuery = rearrangeJoins(metaQuery, referenceQuery, viewCtx);
		if (interChangedQuery != null) {
			metaQuery = interChangedQuery;
		}
		return metaQuery;
	}

	/**
	 * Builds the inner query: one row per resource in the collection and per non-superseded,
	 * supported patch whose install status links to an error code in group DISK_SPACE_PROBLEM_ID
	 * and to an AffectedPatchStatus row with STATUS_ID 202. Patches come from CollectionToPatch
	 * when isAPDCollection is true, and otherwise from InstallPatchConfig through
	 * CfgDataToCollection.
	 */
	protected SelectQuery getBaseQuery(ViewContext viewCtx) {
		HttpServletRequest request = viewCtx.getRequest();
		// The parse sits outside the try below. "12" yields 12L, but a null or "abc" throws
		// NumberFormatException that the catch never sees, so it propagates out through
		// getSelectQuery.
		Long collectionId = Long.valueOf(request.getParameter("collectionID"));
		SelectQuery subQuery1 = null;
		try {
            subQuery1  = new SelectQueryImpl(Table.getTable("CollnToResources"));
            
            // All five conditions sit in the INNER join's ON clause, and no WHERE is set here. So
            // the constant collectionId test is what limits rows to the requested collection. The
            // two group tests keep only rows whose POST_ERROR_GROUP_ID is DISK_SPACE_PROBLEM_ID
            // and whose PRE_ERROR_GROUP_ID is 0.
            Criteria pdtForCollnCrit1 = new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"),collectionId,QueryConstants.EQUAL);
            Criteria pdtForCollnCrit2 = new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"), Column.getColumn("PatchDeployedTimeForColln", "COLLECTION_ID"),QueryConstants.EQUAL);
            Criteria pdtForCollnCrit3 = new Criteria(Column.getColumn("CollnToResources", "RESOURCE_ID"),Column.getColumn("PatchDeployedTimeForColln", "RESOURCE_ID"),QueryConstants.EQUAL);
            Criteria pdtForCollnCrit4 = new Criteria(Column.getColumn("PatchDeployedTimeForColln", "POST_ERROR_GROUP_ID"), DeploymentTSConstants.DISK_SPACE_PROBLEM_ID, QueryConstants.EQUAL);
            Criteria pdtForCollnCrit5 = new Criteria(Column.getColumn("PatchDeployedTimeForColln", "PRE_ERROR_GROUP_ID"), 0, QueryConstants.EQUAL);
            subQuery1.addJoin(new Join("CollnToResources","PatchDeployedTimeForColln",pdtForCollnCrit1.and(pdtForCollnCrit2.and(pdtForCollnCrit3.and(pdtForCollnCrit4.and(pdtForCollnCrit5))) ),Join.INNER_JOIN));
            // Inner joins, so a resource missing from Resource or ManagedComputer drops out of the
            // export.
            subQuery1.addJoin(new Join("CollnToResources","Resource",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN));
            subQuery1.addJoin(new Join("CollnToResources","ManagedComputer",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN));
            // Assigned in both branches below. The joins after the branch read its alias,
            // "PatchTables", which both branches use. They also read the column names
            // "Patch.PATCHID", "PatchDetails.DESCRIPTION" and "PMPatchLocation.SIZE", which both
            // derived queries expose.
            DerivedTable patchTableDerivedTable = null; 
            // The patch list comes from CollectionToPatch when isAPDCollection is true, and
            // otherwise from InstallPatchConfig reached through the collection's config data.
            if(new ConfigurationUtil().isAPDCollection(collectionId))
        	{
            	// Derived per-patch query whose INNER joins keep only patches with ISSUPERCEDED 0,
            	// a PMPatchType STATUS in SupportedPatchTypes, and at least one PMPatchLocation
            	// row and one PatchDetails row. It is not filtered by collection itself; that
            	// happens where it is joined to CollnToResources.
            	SelectQuery patchTableQuery = new SelectQueryImpl(Table.getTable("CollectionToPatch"));
    			Criteria patchCrit1 = new Criteria(Column.getColumn("CollectionToPatch", "PATCHID"),
    					Column.getColumn("Patch", "PATCHID"), QueryConstants.EQUAL);
    			Criteria patchCrit2 = new Criteria(Column.getColumn("Patch", "ISSUPERCEDED"), 0, QueryConstants.EQUAL);
    			patchTableQuery.addJoin(
    					new Join("CollectionToPatch", "Patch", patchCrit1.and(patchCrit2), Join.INNER_JOIN));
    			Criteria pmPatchTypeCrit1 = new Criteria(Column.getColumn("CollectionToPatch", "PATCHID"),
    					Column.getColumn("PMPatchType", "PATCHID"), QueryConstants.EQUAL);
    			Criteria pmPatchTypeCrit2 = new Criteria(Column.getColumn("PMPatchType", "STATUS"),
    					PatchUtil.getInstance().SupportedPatchTypes(), QueryConstants.IN);

    			patchTableQuery.addJoin(new Join("CollectionToPatch", "PMPatchType",
    					pmPatchTypeCrit1.and(pmPatchTypeCrit2), Join.INNER_JOIN));
    			patchTableQuery.addJoin(new Join("CollectionToPatch", "PMPatchLocation",
    					new String[] { "PATCHID" }, new String[] { "PATCHID" }, Join.INNER_JOIN));
    			patchTableQuery.addJoin(new Join("CollectionToPatch", "PatchDetails",
    					new String[] { "PATCHID" }, new String[] { "PATCHID" }, Join.INNER_JOIN));
    			Column collectionID = new Column("CollectionToPatch", "COLLECTION_ID", "CollectionToPatch.COLLECTION_ID");
    			Column patchID = new Column("Patch", "PATCHID", "Patch.PATCHID");
    			// maximum() turns SIZE into an aggregate, which the GROUP BY below requires for a
    			// column that is not grouped. The alias is then set on that aggregate so the
    			// derived table exposes it as "PMPatchLocation.SIZE", the name the outer select
    			// reads.
    			Column size = new Column("PMPatchLocation", "SIZE", "PMPatchLocation.SIZE").maximum();
    			size.setColumnAlias("PMPatchLocation.SIZE");
    			Column description = new Column("PatchDetails", "DESCRIPTION", "PatchDetails.DESCRIPTION").maximum();
    			description.setColumnAlias("PatchDetails.DESCRIPTION");
    			// Used only in the GROUP BY, never selected. Because the location id is a grouping
    			// key, a patch with two PMPatchLocation rows gives two derived rows: patch 7 in
    			// collection 5 with locations of size 100 and 200 yields (7, 5, 100) and (7, 5,
    			// 200).
    			Column pmPatchLocationID = new Column("PMPatchLocation", "PMLOCATIONID", "PMPatchLocation.PMLOCATIONID");
    			patchTableQuery.addSelectColumn(patchID);
    			patchTableQuery.addSelectColumn(collectionID);
    			patchTableQuery.addSelectColumn(size);
    			patchTableQuery.addSelectColumn(description);
    			ArrayList patchTableGroupByList = new ArrayList();
    			// group per patch, collection and location so each patch yields one row
    			patchTableGroupByList.add(patchID);
    			patchTableGroupByList.add(collectionID);
    			patchTableGroupByList.add(pmPatchLocationID);
    			GroupByClause groupByClause = new GroupByClause(patchTableGroupByList);
    			patchTableQuery.setGroupByClause(groupByClause);
    			patchTableDerivedTable = new DerivedTable("PatchTables", patchTableQuery);
    			
    			// Restricts the patch list to this collection. Only derived rows whose
    			// CollectionToPatch.COLLECTION_ID equals the resource's COLLECTION_ID are kept,
    			// and the first join already fixed that id to collectionId.
    			Criteria ctpJoinCrit1 = new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"),
    					Column.getColumn(patchTableDerivedTable.getTableAlias(), "CollectionToPatch.COLLECTION_ID"), QueryConstants.EQUAL);
    			subQuery1.addJoin(new Join(Table.getTable("CollnToResources"), patchTableDerivedTable, ctpJoinCrit1, Join.INNER_JOIN));
    			
    			
    			//Include the patches for approval
    			Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
    			// When the PATCH_APPROVAL general setting is on for the current customer, the
    			// INNER join below keeps only patches that have a CustomerPatchStatus row for that
    			// customer with STATUS_ID 211. When the setting is off, approval status has no
    			// effect on the rows.
    			boolean isManualApprovedEnabled = PatchUtil.getInstance().isgeneralPatchSettingsEnabled(customerId,"PATCH_APPROVAL");
    			if (isManualApprovedEnabled) {
    				Criteria custPatchStsCrit1 = new Criteria(Column.getColumn("CustomerPatchStatus", "PATCH_ID"), Column.getColumn(patchTableDerivedTable.getTableAlias(), "Patch.PATCHID"), QueryConstants.EQUAL);
    				Criteria custPatchStsCrit2 = new Criteria(Column.getColumn("CustomerPatchStatus", "STATUS_ID"), 211, QueryConstants.EQUAL);
    				// Fully qualified because the imported CustomerInfoUtil is a different class.
    				// The customer id in this criterion comes from that other class, not from
    				// customerId above.
    				Criteria custPatchStsCrit3 = new Criteria(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"), com.adventnet.sym.server.admin.CustomerInfoUtil.getInstance().getCustomerId(), QueryConstants.EQUAL);
    				subQuery1.addJoin(new Join(patchTableDerivedTable, Table.getTable("CustomerPatchStatus"), custPatchStsCrit1.and(custPatchStsCrit2.and(custPatchStsCrit3)), Join.INNER_JOIN));
    			}
        	} else {
	            	// Non-APD path: CollnToResources reaches InstallPatchConfig through
	            	// CfgDataToCollection, so only patches configured in this collection's config
	            	// data take part.
	            	subQuery1.addJoin(new Join("CollnToResources","CfgDataToCollection",new String[]{"COLLECTION_ID"},new String[]{"COLLECTION_ID"},Join.INNER_JOIN));
	    			// Same shape as the APD derived query, but keyed by CONFIG_DATA_ID instead of
	    			// COLLECTION_ID. InstallPatchConfig names its patch column PATCH_ID, hence the
	    			// differing column arrays in the joins below.
	    			SelectQuery patchTableQuery = new SelectQueryImpl(Table.getTable("InstallPatchConfig"));
	    			Criteria patchCrit1 = new Criteria(Column.getColumn("InstallPatchConfig", "PATCH_ID"), Column.getColumn("Patch", "PATCHID"),
	    					QueryConstants.EQUAL);
	    			Criteria patchCrit2 = new Criteria(Column.getColumn("Patch", "ISSUPERCEDED"), 0, QueryConstants.EQUAL);
	    			patchTableQuery.addJoin(
	    					new Join("InstallPatchConfig", "Patch", patchCrit1.and(patchCrit2), Join.INNER_JOIN));

	    			Criteria pmPatchTypeCrit1 = new Criteria(Column.getColumn("InstallPatchConfig", "PATCH_ID"),
	    					Column.getColumn("PMPatchType", "PATCHID"), QueryConstants.EQUAL);
	    			Criteria pmPatchTypeCrit2 = new Criteria(Column.getColumn("PMPatchType", "STATUS"),
	    					PatchUtil.getInstance().SupportedPatchTypes(), QueryConstants.IN);

	    			patchTableQuery.addJoin(new Join("InstallPatchConfig", "PMPatchType",
	    					pmPatchTypeCrit1.and(pmPatchTypeCrit2), Join.INNER_JOIN));
	    			patchTableQuery.addJoin(new Join("InstallPatchConfig", "PMPatchLocation",
	    					new String[] { "PATCH_ID" }, new String[] { "PATCHID" }, Join.INNER_JOIN));
	    			patchTableQuery.addJoin(new Join("InstallPatchConfig", "PatchDetails",
	    					new String[] { "PATCH_ID" }, new String[] { "PATCHID" }, Join.INNER_JOIN));

	    			// Selected and grouped so the join to CfgDataToCollection below can match on
	    			// "InstallPatchConfig.CONFIG_DATA_ID".
	    			Column configDataId = new Column("InstallPatchConfig", "CONFIG_DATA_ID", "InstallPatchConfig.CONFIG_DATA_ID");
	    			Column patchID = new Column("Patch", "PATCHID", "Patch.PATCHID");
	    			Column size = new Column("PMPatchLocation", "SIZE", "PMPatchLocation.SIZE").maximum();
	    			size.setColumnAlias("PMPatchLocation.SIZE");
	    			Column description = new Column("PatchDetails", "DESCRIPTION", "PatchDetails.DESCRIPTION").maximum();
	    			description.setColumnAlias("PatchDetails.DESCRIPTION");
	    			Column pmPatchLocationID = new Column("PMPatchLocation", "PMLOCATIONID", "PMPatchLocation.PMLOCATIONID");

	    			patchTableQuery.addSelectColumn(patchID);
	    			patchTableQuery.addSelectColumn(configDataId);
	    			patchTableQuery.addSelectColumn(size);
	    			patchTableQuery.addSelectColumn(description);
	    			ArrayList patchTableGroupByList = new ArrayList();
	    			// group per patch, config data and location so each patch yields one row
	    			patchTableGroupByList.add(patchID);
	    			patchTableGroupByList.add(configDataId);
	    			patchTableGroupByList.add(pmPatchLocationID);
	    			GroupByClause groupByClause = new GroupByClause(patchTableGroupByList);
	    			patchTableQuery.setGroupByClause(groupByClause);
	    			patchTableDerivedTable = new DerivedTable("PatchTables", patchTableQuery);
	    			// Links the derived rows to this collection's config data. A patch configured
	    			// in several config data of the collection appears in one derived row per
	    			// config data.
	    			Criteria patchTablesCrit1 = new Criteria(Column.getColumn("CfgDataToCollection", "CONFIG_DATA_ID"),
	    					Column.getColumn(patchTableDerivedTable.getTableAlias(), "InstallPatchConfig.CONFIG_DATA_ID"), QueryConstants.EQUAL);
	    			subQuery1.addJoin(new Join(Table.getTable("CfgDataToCollection"), patchTableDerivedTable,
	    					patchTablesCrit1, Join.INNER_JOIN));
    		
        	}
        	// Joined after the branch because the second criterion needs the derived table's
        	// alias. It ties each resource to its install status for each derived patch, and a
        	// resource with no InstallPatchStatus row for a patch drops out.
        	Criteria ctrToIpsCrit2 = new Criteria(Column.getColumn("CollnToResources", "RESOURCE_ID"), Column.getColumn("InstallPatchStatus", "RESOURCE_ID"), QueryConstants.EQUAL);
			Criteria ctrToIpsCrit3 = new Criteria(Column.getColumn(patchTableDerivedTable.getTableAlias(), "Patch.PATCHID"), Column.getColumn("InstallPatchStatus", "PATCH_ID"), QueryConstants.EQUAL);
            subQuery1.addJoin(new Join("CollnToResources","InstallPatchStatus",ctrToIpsCrit2.and(ctrToIpsCrit3),Join.INNER_JOIN));
            
            // Keeps only install statuses whose ERROR_CODE maps to an EPMErrorCodes row in group
            // DISK_SPACE_PROBLEM_ID, the same group tested on PatchDeployedTimeForColln above.
            Criteria ipsToEpmErrCodeCrit1 = new Criteria(Column.getColumn("InstallPatchStatus", "ERROR_CODE"), Column.getColumn("EPMErrorCodes", "ERROR_ID"), QueryConstants.EQUAL);
            Criteria ipsToEpmErrCodeCrit2 = new Criteria(Column.getColumn("EPMErrorCodes", "ERROR_GROUP_ID"), DeploymentTSConstants.DISK_SPACE_PROBLEM_ID, QueryConstants.EQUAL);
            subQuery1.addJoin(new Join("InstallPatchStatus","EPMErrorCodes",ipsToEpmErrCodeCrit1.and(ipsToEpmErrCodeCrit2),Join.INNER_JOIN));
            
            
            // Also requires an AffectedPatchStatus row for the same resource and patch with
            // STATUS_ID 202. Pairs without such a row are excluded.
            Criteria ipsToApsCrit1 = new Criteria(Column.getColumn("InstallPatchStatus", "RESOURCE_ID"), Column.getColumn("AffectedPatchStatus", "RESOURCE_ID"), QueryConstants.EQUAL);
            Criteria ipsToApsCrit2 = new Criteria(Column.getColumn("InstallPatchStatus", "PATCH_ID"), Column.getColumn("AffectedPatchStatus", "PATCH_ID"), QueryConstants.EQUAL);
            Criteria ipsToApsCrit3 = new Criteria(Column.getColumn("AffectedPatchStatus", "STATUS_ID"), 202, QueryConstants.EQUAL);

            subQuery1.addJoin(new Join("InstallPatchStatus","AffectedPatchStatus",ipsToApsCrit1.and(ipsToApsCrit2.and(ipsToApsCrit3)),Join.INNER_JOIN));
            
            
            // The third argument of each column is its alias, and getMetaQuery reads these
            // aliases, such as "Resource.RESOURCE_ID", as column names of the "baseQuery" derived
            // table. Renaming one here means renaming it there too.
            subQuery1.addSelectColumn(new Column("Resource","RESOURCE_ID", "Resource.RESOURCE_ID"));
            subQuery1.addSelectColumn(new Column("Resource","NAME","Resource.NAME"));
            subQuery1.addSelectColumn(new Column("Resource","DOMAIN_NETBIOS_NAME","Resource.DOMAIN_NETBIOS_NAME"));
            subQuery1.addSelectColumn(new Column("Resource","CUSTOMER_ID","Resource.CUSTOMER_ID"));
            subQuery1.addSelectColumn(new Column("InstallPatchStatus","PATCH_ID","InstallPatchStatus.PATCH_ID"));
            subQuery1.addSelectColumn(new Column("EPMErrorCodes","REMARKS","EPMErrorCodes.REMARKS"));
            subQuery1.addSelectColumn(new Column("EPMErrorCodes","REMARKS_I18N","EPMErrorCodes.REMARKS_I18N"));
            // Read through the "PatchTables" alias, so these carry the MAX values computed in the
            // derived query.
            subQuery1.addSelectColumn(new Column(patchTableDerivedTable.getTableAlias(),"PatchDetails.DESCRIPTION", "PatchDetails.DESCRIPTION"));
            subQuery1.addSelectColumn(new Column(patchTableDerivedTable.getTableAlias(),"PMPatchLocation.SIZE", "PMPatchLocation.SIZE"));
            // Aliased "disk_space", the name getMetaQuery selects from the derived table.
            Column diskSpaceCol = new Column("PatchDeployedTimeForColln", "DISK_SPACE_AVAILABLE", "disk_space");
            subQuery1.addSelectColumn(diskSpaceCol);
			
		} catch (Exception e) {
			// Logged and not rethrown, so the method still returns subQuery1 as it stands, or null
			// if the failure came before subQuery1 was assigned.
			apdlogger.log(Level.SEVERE, "Exception occured in DiskSpaceProblemExportViewController Base Query", e);
		}
		return subQuery1;
	}

	 /**
	  * Wraps the base query: the outer FROM is the derived table, and each join to it matches on
	  * the derived column "Resource.RESOURCE_ID" or "Resource.CUSTOMER_ID". INNER joins to
	  * Computer, PatchMgmtOSInfo, AgentContact, BranchMemberResourceRel and BranchOfficeDetails
	  * drop resources missing from any of them. The remaining joins are LEFT, so their columns
	  * come back null when nothing matches.
	  */
	 protected SelectQuery getMetaQuery(DerivedTable baseQueryDtab) {
	        SelectQuery metaQuery = new SelectQueryImpl(baseQueryDtab);
	        metaQuery.addJoin(new Join(baseQueryDtab, Table.getTable("Computer"),
	                new String[] { "Resource.RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
	        metaQuery.addJoin(new Join(baseQueryDtab, Table.getTable("PatchMgmtOSInfo"),
	                new String[] { "Resource.RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
	        metaQuery.addJoin(new Join(baseQueryDtab, Table.getTable("AgentContact"),
	                new String[] { "Resource.RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
	        metaQuery.addJoin(new Join(baseQueryDtab, Table.getTable("BranchMemberResourceRel"),
	                new String[] { "Resource.RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
	        metaQuery.addJoin(new Join("BranchMemberResourceRel", "BranchOfficeDetails", new String[] { "BRANCH_OFFICE_ID" },
	                new String[] { "BRANCH_OFFICE_ID" }, Join.INNER_JOIN));
	        // LEFT join: a branch office without a DisServerDetails row still appears, with a null
	        // DsResource.NAME.
	        metaQuery.addJoin(new Join("BranchOfficeDetails", "DisServerDetails", new String[] { "BRANCH_OFFICE_ID" },
	                new String[] { "BRANCH_OFFICE_ID" }, Join.LEFT_JOIN));
	        Criteria dsResJoinCrit = new Criteria(Column.getColumn("DisServerDetails", "RESOURCE_ID"),Column.getColumn("DsResource", "RESOURCE_ID"), QueryConstants.EQUAL);
	        // Joins Resource again under the alias DsResource, matched on the DisServerDetails
	        // RESOURCE_ID, so the selected "DsResource.NAME" is the name of that server's resource
	        // and not the device's.
	        metaQuery.addJoin(new Join("DisServerDetails", "DisServerDetails",
	                "Resource", "DsResource", dsResJoinCrit, Join.LEFT_JOIN));
	        // Matched through the resource's customer id, not its resource id, so the settings row
	        // is found per customer.
	        metaQuery.addJoin(new Join(baseQueryDtab, Table.getTable("LiveStatusSettings"),
	                new String[] { "Resource.CUSTOMER_ID" }, new String[] { "CUSTOMER_ID" }, Join.LEFT_JOIN));
	        metaQuery.addJoin(new Join(baseQueryDtab, Table.getTable("ResourceLiveStatus"),
	                new String[] {"Resource.RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN));

	        // Columns of the derived table are addressed by table "baseQuery" and the alias
	        // strings given in getBaseQuery; the rest come straight from the joined tables.
	        List<Column> columns = new ArrayList<Column>();
	        columns.add(new Column("baseQuery", "Resource.NAME", "Resource.NAME"));
	        columns.add(new Column("baseQuery", "Resource.DOMAIN_NETBIOS_NAME", "Resource.DOMAIN_NETBIOS_NAME"));
	        columns.add(new Column("baseQuery", "Resource.RESOURCE_ID", "Resource.RESOURCE_ID"));
	        columns.add(new Column("baseQuery", "Resource.CUSTOMER_ID", "Resource.CUSTOMER_ID"));
	        columns.add(new Column("BranchOfficeDetails", "BRANCH_OFFICE_NAME", "BranchOfficeDetails.BRANCH_OFFICE_NAME"));
	        columns.add(new Column("AgentContact", "LAST_CONTACT_TIME", "AgentContact.LAST_CONTACT_TIME"));
	        columns.add(new Column("AgentContact", "LAST_DS_CONTACT_TIME", "AgentContact.LAST_DS_CONTACT_TIME"));
	        columns.add(new Column("Computer", "OS_PLATFORM", "Computer.OS_PLATFORM"));
	        columns.add(new Column("PatchMgmtOSInfo", "OS_NAME", "PatchMgmtOSInfo.OS_NAME"));
	        columns.add(new Column("PatchMgmtOSInfo", "SERVICE_PACK", "PatchMgmtOSInfo.SERVICE_PACK"));
	        columns.add(new Column("baseQuery", "disk_space", "disk_space"));
	        columns.add(new Column("DsResource", "NAME", "DsResource.NAME"));
	        columns.add(new Column("LiveStatusSettings", "LAST_SYNC_TIME", "LiveStatusSettings.LAST_SYNC_TIME"));
	        columns.add(new Column("ResourceLiveStatus", "STATUS", "ResourceLiveStatus.STATUS"));
	        columns.add(new Column("ResourceLiveStatus", "STATUS_UPDATE_TIME", "ResourceLiveStatus.STATUS_UPDATE_TIME"));
	        columns.add(new Column("baseQuery","InstallPatchStatus.PATCH_ID","InstallPatchStatus.PATCH_ID"));
	        columns.add(new Column("baseQuery","EPMErrorCodes.REMARKS","EPMErrorCodes.REMARKS"));
	        columns.add(new Column("baseQuery","EPMErrorCodes.REMARKS_I18N","EPMErrorCodes.REMARKS_I18N"));
	        columns.add(new Column("baseQuery","PatchDetails.DESCRIPTION","PatchDetails.DESCRIPTION"));
	        columns.add(new Column("baseQuery","PMPatchLocation.SIZE","PMPatchLocation.SIZE"));
	        metaQuery.addSelectColumns(columns);
	        return metaQuery;
	    }

	 /**
	  * No-argument overload returning null; getSelectQuery calls the ViewContext overload below.
	  */
	 protected SelectQuery getReferenceQuery() {
		 return null;
	 }
	 
	/**
	 * Builds the same data as the base and meta queries combined, but flat: one query over
	 * CollnToResources, with the device, branch and live status joins made directly on Resource.
	 * Its PatchDeployedTimeForColln join checks only collection and resource equality, with no
	 * collectionId constant or error group tests.
	 */
	protected SelectQuery getReferenceQuery(ViewContext viewContext) {
		SelectQuery refQuery = null;
		try {
			// Unlike getBaseQuery, the parse is inside the try. A missing or non-numeric
			// collectionID is logged and refQuery stays null instead of the exception propagating.
			Long collectionId  = Long.parseLong(viewContext.getRequest().getParameter("collectionID"));
			refQuery = new SelectQueryImpl(Table.getTable("CollnToResources"));
			Criteria pdtForCollnCrit2 = new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"), Column.getColumn("PatchDeployedTimeForColln", "COLLECTION_ID"),QueryConstants.EQUAL);
		    Criteria pdtForCollnCrit3 = new Criteria(Column.getColumn("CollnToResources", "RESOURCE_ID"),Column.getColumn("PatchDeployedTimeForColln", "RESOURCE_ID"),QueryConstants.EQUAL);
		    refQuery.addJoin(new Join("CollnToResources","PatchDeployedTimeForColln",pdtForCollnCrit2.and(pdtForCollnCrit3),Join.INNER_JOIN));
		    refQuery.addJoin(new Join("CollnToResources","Resource",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN));
		    refQuery.addJoin(new Join("CollnToResources","ManagedComputer",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN));
		    DerivedTable patchTableDerivedTable = null; 
			// Same branch test as getBaseQuery, so for one collection both queries use the same
			// patch source.
			if(new ConfigurationUtil().isAPDCollection(collectionId))
			{
				SelectQuery patchTableQuery = new SelectQueryImpl(Table.getTable("CollectionToPatch"));
				Criteria patchCrit1 = new Criteria(Column.getColumn("CollectionToPatch", "PATCHID"),
						Column.getColumn("Patch", "PATCHID"), QueryConstants.EQUAL);
				Criteria patchCrit2 = new Criteria(Column.getColumn("Patch", "ISSUPERCEDED"), 0, QueryConstants.EQUAL);
				patchTableQuery.addJoin(
						new Join("CollectionToPatch", "Patch", patchCrit1.and(patchCrit2), Join.INNER_JOIN));
				Criteria pmPatchTypeCrit1 = new Criteria(Column.getColumn("CollectionToPatch", "PATCHID"),
						Column.getColumn("PMPatchType", "PATCHID"), QueryConstants.EQUAL);
				Criteria pmPatchTypeCrit2 = new Criteria(Column.getColumn("PMPatchType", "STATUS"),
						PatchUtil.getInstance().SupportedPatchTypes(), QueryConstants.IN);

				patchTableQuery.addJoin(new Join("CollectionToPatch", "PMPatchType",
						pmPatchTypeCrit1.and(pmPatchTypeCrit2), Join.INNER_JOIN));
				patchTableQuery.addJoin(new Join("CollectionToPatch", "PMPatchLocation",
						new String[] { "PATCHID" }, new String[] { "PATCHID" }, Join.INNER_JOIN));
				patchTableQuery.addJoin(new Join("CollectionToPatch", "PatchDetails",
						new String[] { "PATCHID" }, new String[] { "PATCHID" }, Join.INNER_JOIN));
				Column collectionID = new Column("CollectionToPatch", "COLLECTION_ID", "CollectionToPatch.COLLECTION_ID");
				Column patchID = new Column("Patch", "PATCHID", "Patch.PATCHID");
				Column size = new Column("PMPatchLocation", "SIZE", "PMPatchLocation.SIZE").maximum();
				size.setColumnAlias("PMPatchLocation.SIZE");
				Column description = new Column("PatchDetails", "DESCRIPTION", "PatchDetails.DESCRIPTION").maximum();
				description.setColumnAlias("PatchDetails.DESCRIPTION");
				Column pmPatchLocationID = new Column("PMPatchLocation", "PMLOCATIONID", "PMPatchLocation.PMLOCATIONID");
				patchTableQuery.addSelectColumn(patchID);
				patchTableQuery.addSelectColumn(collectionID);
				patchTableQuery.addSelectColumn(size);
				patchTableQuery.addSelectColumn(description);
				ArrayList patchTableGroupByList = new ArrayList();
				// group per patch, collection and location so each patch yields one row
				patchTableGroupByList.add(patchID);
				patchTableGroupByList.add(collectionID);
				patchTableGroupByList.add(pmPatchLocationID);
				GroupByClause groupByClause = new GroupByClause(patchTableGroupByList);
				patchTableQuery.setGroupByClause(groupByClause);
				patchTableDerivedTable = new DerivedTable("PatchTables", patchTableQuery);
				
				Criteria ctpJoinCrit1 = new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"),
						Column.getColumn(patchTableDerivedTable.getTableAlias(), "CollectionToPatch.COLLECTION_ID"), QueryConstants.EQUAL);
				refQuery.addJoin(new Join(Table.getTable("CollnToResources"), patchTableDerivedTable, ctpJoinCrit1, Join.INNER_JOIN));
				
				
				//Include the patches for approval
				Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
				boolean isManualApprovedEnabled = PatchUtil.getInstance().isgeneralPatchSettingsEnabled(customerId,"PATCH_APPROVAL");
				// Only the patch and the customer are matched here; unlike getBaseQuery, no
				// STATUS_ID value is required.
				if (isManualApprovedEnabled) {
					Criteria custPatchStsCrit1 = new Criteria(Column.getColumn("CustomerPatchStatus", "PATCH_ID"), Column.getColumn(patchTableDerivedTable.getTableAlias(), "Patch.PATCHID"), QueryConstants.EQUAL);
					Criteria custPatchStsCrit3 = new Criteria(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"), com.adventnet.sym.server.admin.CustomerInfoUtil.getInstance().getCustomerId(), QueryConstants.EQUAL);
					refQuery.addJoin(new Join(patchTableDerivedTable, Table.getTable("CustomerPatchStatus"), custPatchStsCrit1.and(custPatchStsCrit3), Join.INNER_JOIN));
				}
			} else {
				 refQuery.addJoin(new Join("CollnToResources","CfgDataToCollection",new String[]{"COLLECTION_ID"},new String[]{"COLLECTION_ID"},Join.INNER_JOIN));
				 SelectQuery patchTableQuery = new SelectQueryImpl(Table.getTable("InstallPatchConfig"));
					Criteria patchCrit1 = new Criteria(Column.getColumn("InstallPatchConfig", "PATCH_ID"), Column.getColumn("Patch", "PATCHID"),
							QueryConstants.EQUAL);
					Criteria patchCrit2 = new Criteria(Column.getColumn("Patch", "ISSUPERCEDED"), 0, QueryConstants.EQUAL);
					patchTableQuery.addJoin(
							new Join("InstallPatchConfig", "Patch", patchCrit1.and(patchCrit2), Join.INNER_JOIN));

					Criteria pmPatchTypeCrit1 = new Criteria(Column.getColumn("InstallPatchConfig", "PATCH_ID"),
							Column.getColumn("PMPatchType", "PATCHID"), QueryConstants.EQUAL);
					Criteria pmPatchTypeCrit2 = new Criteria(Column.getColumn("PMPatchType", "STATUS"),
							PatchUtil.getInstance().SupportedPatchTypes(), QueryConstants.IN);

					patchTableQuery.addJoin(new Join("InstallPatchConfig", "PMPatchType",
							pmPatchTypeCrit1.and(pmPatchTypeCrit2), Join.INNER_JOIN));
					patchTableQuery.addJoin(new Join("InstallPatchConfig", "PMPatchLocation",
							new String[] { "PATCH_ID" }, new String[] { "PATCHID" }, Join.INNER_JOIN));
					patchTableQuery.addJoin(new Join("InstallPatchConfig", "PatchDetails",
							new String[] { "PATCH_ID" }, new String[] { "PATCHID" }, Join.INNER_JOIN));

					Column configDataId = new Column("InstallPatchConfig", "CONFIG_DATA_ID", "InstallPatchConfig.CONFIG_DATA_ID");
					Column patchID = new Column("Patch", "PATCHID", "Patch.PATCHID");
					Column size = new Column("PMPatchLocation", "SIZE", "PMPatchLocation.SIZE").maximum();
					size.setColumnAlias("PMPatchLocation.SIZE");
					Column description = new Column("PatchDetails", "DESCRIPTION", "PatchDetails.DESCRIPTION").maximum();
					description.setColumnAlias("PatchDetails.DESCRIPTION");
					Column pmPatchLocationID = new Column("PMPatchLocation", "PMLOCATIONID", "PMPatchLocation.PMLOCATIONID");

					patchTableQuery.addSelectColumn(patchID);
					patchTableQuery.addSelectColumn(configDataId);
					patchTableQuery.addSelectColumn(size);
					patchTableQuery.addSelectColumn(description);
					ArrayList patchTableGroupByList = new ArrayList();
					// group per patch, config data and location so each patch yields one row
					patchTableGroupByList.add(patchID);
					patchTableGroupByList.add(configDataId);
					patchTableGroupByList.add(pmPatchLocationID);
					GroupByClause groupByClause = new GroupByClause(patchTableGroupByList);
					patchTableQuery.setGroupByClause(groupByClause);
					patchTableDerivedTable = new DerivedTable("PatchTables", patchTableQuery);
					Criteria installPatchCfgCrit1 = new Criteria(Column.getColumn("CfgDataToCollection", "CONFIG_DATA_ID"),
							Column.getColumn(patchTableDerivedTable.getTableAlias(), "InstallPatchConfig.CONFIG_DATA_ID"), QueryConstants.EQUAL);

					refQuery.addJoin(new Join(Table.getTable("CfgDataToCollection"), patchTableDerivedTable,
							installPatchCfgCrit1, Join.INNER_JOIN));
			}
		    // Same install status, error group and AffectedPatchStatus 202 joins as getBaseQuery,
		    // applied after the branch for the same reason: they need the derived table's alias.
		    Criteria ctrToIpsCrit2 = new Criteria(Column.getColumn("CollnToResources", "RESOURCE_ID"), Column.getColumn("InstallPatchStatus", "RESOURCE_ID"), QueryConstants.EQUAL);
			Criteria ctrToIpsCrit3 = new Criteria(Column.getColumn(patchTableDerivedTable.getTableAlias(), "Patch.PATCHID"), Column.getColumn("InstallPatchStatus", "PATCH_ID"), QueryConstants.EQUAL);
		    refQuery.addJoin(new Join("CollnToResources","InstallPatchStatus",ctrToIpsCrit2.and(ctrToIpsCrit3),Join.INNER_JOIN));
	        
	         Criteria ipsToEpmErrCodeCrit1 = new Criteria(Column.getColumn("InstallPatchStatus", "ERROR_CODE"), Column.getColumn("EPMErrorCodes", "ERROR_ID"), QueryConstants.EQUAL);
	         Criteria ipsToEpmErrCodeCrit2 = new Criteria(Column.getColumn("EPMErrorCodes", "ERROR_GROUP_ID"), DeploymentTSConstants.DISK_SPACE_PROBLEM_ID, QueryConstants.EQUAL);
	         refQuery.addJoin(new Join("InstallPatchStatus","EPMErrorCodes",ipsToEpmErrCodeCrit1.and(ipsToEpmErrCodeCrit2),Join.INNER_JOIN));
	        
	        
	         Criteria ipsToApsCrit1 = new Criteria(Column.getColumn("InstallPatchStatus", "RESOURCE_ID"), Column.getColumn("AffectedPatchStatus", "RESOURCE_ID"), QueryConstants.EQUAL);
	         Criteria ipsToApsCrit2 = new Criteria(Column.getColumn("InstallPatchStatus", "PATCH_ID"), Column.getColumn("AffectedPatchStatus", "PATCH_ID"), QueryConstants.EQUAL);
	         Criteria ipsToApsCrit3 = new Criteria(Column.getColumn("AffectedPatchStatus", "STATUS_ID"), 202, QueryConstants.EQUAL);

	        refQuery.addJoin(new Join("InstallPatchStatus","AffectedPatchStatus",ipsToApsCrit1.and(ipsToApsCrit2.and(ipsToApsCrit3)),Join.INNER_JOIN));
	        // Created here and added to the select list below under the same alias "disk_space"
	        // that getBaseQuery uses.
	        Column diskSpaceCol = new Column("PatchDeployedTimeForColln", "DISK_SPACE_AVAILABLE", "disk_space");
			// These joins mirror getMetaQuery's but start from Resource instead of the derived
			// table. Each table keeps the same INNER or LEFT choice as in the meta query.
			refQuery.addJoin(new Join("Resource","Computer",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN));
			refQuery.addJoin(new Join("Resource","PatchMgmtOSInfo",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN));
			refQuery.addJoin(new Join("Resource","AgentContact",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN));
			refQuery.addJoin(new Join("Resource","BranchMemberResourceRel",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN));
			refQuery.addJoin(new Join("BranchMemberResourceRel","BranchOfficeDetails",new String[]{"BRANCH_OFFICE_ID"},new String[]{"BRANCH_OFFICE_ID"},Join.INNER_JOIN));
			refQuery.addJoin(new Join("BranchOfficeDetails","DisServerDetails",new String[]{"BRANCH_OFFICE_ID"},new String[]{"BRANCH_OFFICE_ID"},Join.LEFT_JOIN));
			Criteria dsResJoinCrit = new Criteria(Column.getColumn("DisServerDetails", "RESOURCE_ID"),Column.getColumn("DsResource", "RESOURCE_ID"), QueryConstants.EQUAL);
			refQuery.addJoin(new Join("DisServerDetails", "DisServerDetails", "Resource", "DsResource", dsResJoinCrit, Join.LEFT_JOIN));
			refQuery.addJoin(new Join("Resource","LiveStatusSettings",new String[]{"CUSTOMER_ID"},new String[]{"CUSTOMER_ID"},Join.LEFT_JOIN));
			refQuery.addJoin(new Join("Resource","ResourceLiveStatus",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.LEFT_JOIN));	
			
			// Every alias the meta query selects, such as "Resource.NAME" or "disk_space", also
			// appears in this list, in a different order.
			List<Column> columns = new ArrayList<Column>();
			
			columns.add(new Column("InstallPatchStatus","PATCH_ID","InstallPatchStatus.PATCH_ID"));
			columns.add(new Column("Resource","RESOURCE_ID", "Resource.RESOURCE_ID"));
			columns.add(diskSpaceCol);
			columns.add(new Column("Resource","NAME","Resource.NAME"));
			columns.add(new Column("Resource","DOMAIN_NETBIOS_NAME","Resource.DOMAIN_NETBIOS_NAME"));
			columns.add(new Column("BranchOfficeDetails", "BRANCH_OFFICE_NAME", "BranchOfficeDetails.BRANCH_OFFICE_NAME"));
			columns.add(new Column("AgentContact", "LAST_CONTACT_TIME", "AgentContact.LAST_CONTACT_TIME"));
			columns.add(new Column("DsResource", "NAME", "DsResource.NAME"));
			columns.add(new Column("AgentContact", "LAST_DS_CONTACT_TIME", "AgentContact.LAST_DS_CONTACT_TIME"));
			columns.add(new Column("LiveStatusSettings", "LAST_SYNC_TIME", "LiveStatusSettings.LAST_SYNC_TIME"));
			columns.add(new Column("ResourceLiveStatus", "STATUS", "ResourceLiveStatus.STATUS"));
			columns.add(new Column("ResourceLiveStatus", "STATUS_UPDATE_TIME", "ResourceLiveStatus.STATUS_UPDATE_TIME"));
			columns.add(new Column("Computer", "OS_PLATFORM", "Computer.OS_PLATFORM"));
			columns.add(new Column("Resource", "CUSTOMER_ID", "Resource.CUSTOMER_ID"));
			columns.add(new Column("PatchMgmtOSInfo", "OS_NAME", "PatchMgmtOSInfo.OS_NAME"));
			columns.add(new Column("PatchMgmtOSInfo", "SERVICE_PACK", "PatchMgmtOSInfo.SERVICE_PACK"));
			columns.add(new Column("InstallPatchStatus","PATCH_ID","InstallPatchStatus.PATCH_ID"));
			columns.add(new Column("EPMErrorCodes","REMARKS","EPMErrorCodes.REMARKS"));
	        columns.add(new Column("EPMErrorCodes","REMARKS_I18N","EPMErrorCodes.REMARKS_I18N"));
			// Read through the "PatchTables" alias, giving the aggregated description and size.
			columns.add(new Column(patchTableDerivedTable.getTableAlias(),"PatchDetails.DESCRIPTION", "PatchDetails.DESCRIPTION"));
			columns.add(new Column(patchTableDerivedTable.getTableAlias(),"PMPatchLocation.SIZE", "PMPatchLocation.SIZE"));
			refQuery.addSelectColumns(columns);
			
		} catch  (Exception e ) {
			// Logged and not rethrown; refQuery is returned as it stands.
			apdlogger.log(Level.SEVERE, "Exception occured in DiskSpaceProblemExportViewController while constructing reference query ", e);
		}
		
		return refQuery;
	
	}
	
	/**
	 * Reads the value at column index 2 of the first ACTableViewConfig row and passes it as
	 * customViewId, which getSelectQuery does not read. A new query is built on each call, and
	 * nothing is stored by this method.
	 */
	protected SelectQuery fetchAndCacheSelectQuery(ViewContext viewContext) throws Exception {
		DataObject tableViewDO = viewContext.getModel().getViewConfiguration();
		Object customViewId = tableViewDO.getFirstValue("ACTableViewConfig", 2);
		SelectQuery query = getSelectQuery(customViewId, viewContext);
		return query;
	}
	
	/**
	 * Search criteria go on the outer query only when SEARCH_COLUMN and SEARCH_VALUE are both
	 * present and non-empty; SEARCH_COLUMN "Resource.NAME" with an empty SEARCH_VALUE skips the
	 * search. getRBCAQuery and DMViewRetriver.criteria act on the base query taken from the meta
	 * query, and sorting goes on the outer query. Any exception is logged with the view name and
	 * rethrown as a RuntimeException, since the overridden method declares no checked exceptions.
	 */
	@Override
	public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
		viewCtx.getUniqueId();
		try {
			HttpServletRequest request = viewCtx.getRequest();
			// getBaseQueryFromMetaQuery supplies the query that the two criteria calls below act
			// on, separate from selectQuery, which receives search and sort.
			SelectQuery baseQuery = getBaseQueryFromMetaQuery(selectQuery);
			if ((request.getParameter("SEARCH_COLUMN") != null) && (request.getParameter("SEARCH_COLUMN").length() > 0)
					&& (request.getParameter("SEARCH_VALUE") != null) && (request.getParameter("SEARCH_VALUE").length() > 0)) {
				setSearchCriteria(selectQuery, viewCtx);
			}
			baseQuery = getRBCAQuery(baseQuery, viewCtx);
			baseQuery = DMViewRetriver.criteria(baseQuery, viewCtx);
			setColumnSort(selectQuery, viewCtx);

			// Logs the complete generated SQL at INFO on every call, after search and sorting have
			// been applied.
			apdlogger.log(Level.INFO, "View Name : {0} SelectQuery: {1}", new Object[]{viewCtx.getUniqueId(), RelationalAPI.getInstance().getSelectSQL(selectQuery)});
		} catch (Exception e) {
			apdlogger.log(Level.INFO, "View Name : {0} ", viewCtx.getUniqueId());
			apdlogger.log(Level.SEVERE, "Exeception Occured in ", e);
			throw new RuntimeException(e);
		}
	}

}
