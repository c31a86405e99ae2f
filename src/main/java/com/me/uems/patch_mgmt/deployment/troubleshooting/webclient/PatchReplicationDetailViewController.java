/*
 * Builds the query behind a table view of patches a branch office must download for a
 * patch-deployment collection, with how many endpoints each patch affects. getSelectQuery checks
 * the request, wraps getBaseQuery's grouped rows in a derived table named baseQuery, and adds
 * patch, language, severity and knowledge-base detail through getMetaQuery. getReferenceQuery
 * builds the same joins as one flat, grouped query, and the inherited rearrangeJoins may use it to
 * replace the meta query. setCriteria then adds customer and search filters, sorting and BIGINT
 * typing. Both builders read collectionID and branchOfficeId from the request and need the same
 * derived patch table from DeploymentViewControllerUtil.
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
import com.adventnet.sym.webclient.common.metaqueryfw.DCMetaQueryVRAction;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.uems.patch_mgmt.deployment.troubleshooting.util.DeploymentTroubleshootingUtil;
import com.me.uems.patch_mgmt.deployment.troubleshooting.webclient.Util.DeploymentViewControllerUtil;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * View controller for the replication patch detail view; each query builder here rebuilds
 * everything from the request, and none of them keeps state between calls.
 */
public class PatchReplicationDetailViewController extends DCMetaQueryVRAction {

	/**
	 * Shared static logger; every method in this class logs through it, including the generated
	 * SQL at INFO level.
	 */
	private static Logger logger = Logger.getLogger("PatchManagementLogger");

	/**
	 * Entry point for the view framework; the customViewId argument is not read, since every
	 * filter comes from the request inside viewCtx.
	 */
	public SelectQuery getSelectQuery(Object customViewId, ViewContext viewCtx) throws Exception {

		SelectQuery metaQuery = null;

		DeploymentViewControllerUtil deploymentViewControllerUtil = new DeploymentViewControllerUtil();
		// Runs before any query is built, so a failure it raises stops the view before the request
		// parameters are parsed.
		deploymentViewControllerUtil.validateTSViewParamsAndUserAccess(viewCtx);

		SelectQuery subQuery = getBaseQuery(viewCtx);
		// The alias "baseQuery" must stay equal to the literal table name used in getMetaQuery's
		// select columns, or those columns no longer resolve.
		DerivedTable subQueryTable = new DerivedTable("baseQuery", subQuery);
		metaQuery = getMetaQuery(subQueryTable);
		// Builds a second, flat form of the same query; rearrangeJoins gets both, and a non-null
		// result replaces the meta query.
		SelectQuery referenceQuery = getReferenceQuery(viewCtx);
		SelectQuery interChangedQuery = this.rearrangeJoins(metaQuery, referenceQuery, viewCtx);
		if (interChangedQuery != null) {
			metaQuery = interChangedQuery;
		}
		return metaQuery;
	}

	/**
	 * Returns one row per BODownloadStatus entry (patch, language, branch office, remarks, error
	 * code, time, arguments, status) with Resource_Count, the number of distinct endpoints behind
	 * it; the joins narrow these rows to one branch office, one collection and its missing
	 * patches.
	 */
	protected SelectQuery getBaseQuery(ViewContext viewContext) {

		long collectionId = -1;
		long customerId = -1;
		int collectionType = -1;
		long branchOfficeId = -1;

		HttpServletRequest servletRequest = viewContext.getRequest();

		// Both IDs are required: Long.parseLong throws on a null or non-numeric value, and the
		// catch turns that into a RuntimeException, so no partial query is returned.
		try {
			String paramValue = null;
			paramValue = servletRequest.getParameter("collectionID");
			collectionId = Long.parseLong(paramValue);
			// The customer ID is passed on only to the derived patch table below; the customer
			// filter on this query is added later in setCriteria.
			customerId = CustomerInfoUtil.getInstance().getCustomerId();
			// The collection type picks which patch-scope join is added further down: 2 and 1 each
			// get their own join chain, and any other value adds neither.
			collectionType = DeploymentTroubleshootingUtil.getManualOrAPDCollectionType(collectionId);
			paramValue = servletRequest.getParameter("branchOfficeId");
			branchOfficeId = Long.parseLong(paramValue);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error in getting parameters for Patch Replication Patch View : ", e);
			throw new RuntimeException(e);
		}

		// Replication server <-> Branch office mapping;
		SelectQuery subQuery = new SelectQueryImpl(Table.getTable("BranchOfficeDetails"));
		// Inner join to the replication servers of this branch office only; if branchOfficeId
		// matches no server row, the whole query returns no rows.
		Criteria branchOfficeJoinCriteria = new Criteria(
				new Column("BranchOfficeDetails", "BRANCH_OFFICE_ID"), 
				new Column("DisServerDetails", "BRANCH_OFFICE_ID"), QueryConstants.EQUAL);
		branchOfficeJoinCriteria = branchOfficeJoinCriteria.and(new Criteria(
				new Column("BranchOfficeDetails", "BRANCH_OFFICE_ID"), 
				branchOfficeId, QueryConstants.EQUAL));
		subQuery.addJoin(new Join("BranchOfficeDetails", "DisServerDetails", branchOfficeJoinCriteria, Join.INNER_JOIN));

		// ReplicationServer <-> Collection mapping filter
		Criteria dsCollnJoinCriteria = new Criteria(
				new Column("DSToCollnReplicationRel", "DS_RESOURCE_ID"), 
				new Column("DisServerDetails", "RESOURCE_ID"), QueryConstants.EQUAL);
		// Keeps only replication servers linked to the requested collection.
		dsCollnJoinCriteria = dsCollnJoinCriteria.and(new Criteria(
				new Column("DSToCollnReplicationRel", "COLLECTION_ID"), collectionId,
				QueryConstants.EQUAL));
		subQuery.addJoin(new Join("DisServerDetails", "DSToCollnReplicationRel", dsCollnJoinCriteria, Join.INNER_JOIN));

		// Customer filter for collection
		subQuery.addJoin(new Join("DSToCollnReplicationRel", "CollnToCustomerRel", 
				new String[] { "COLLECTION_ID" },
				new String[] { "COLLECTION_ID" }, Join.INNER_JOIN));

		// Branch office <-> Managed computer mapping filter.
		subQuery.addJoin(new Join("BranchOfficeDetails", "BranchMemberResourceRel", 
				new String[] { "BRANCH_OFFICE_ID" },
				new String[] { "BRANCH_OFFICE_ID" }, Join.INNER_JOIN));

		// Narrows endpoints to those that are both members of this branch office and targets of
		// the same collection reached through the replication server.
		Criteria collnToResourcesCriteria = new Criteria(
				new Column("BranchMemberResourceRel", "RESOURCE_ID"), 
				new Column("CollnToResources", "RESOURCE_ID"), QueryConstants.EQUAL);
		collnToResourcesCriteria = collnToResourcesCriteria.and(new Criteria(
				new Column("DSToCollnReplicationRel", "COLLECTION_ID"), 
				new Column("CollnToResources", "COLLECTION_ID"),
				QueryConstants.EQUAL));
		subQuery.addJoin(new Join("BranchMemberResourceRel", "CollnToResources", collnToResourcesCriteria, Join.INNER_JOIN));

		// Deployment time entries of the collection's resources in pre-error group 5.
		Criteria patchDepTimeForCollnCriteria = new Criteria(
				new Column("CollnToResources", "COLLECTION_ID"),
				new Column("PatchDeployedTimeForColln", "COLLECTION_ID"), QueryConstants.EQUAL);
		// Matches the deployment time row on both collection and resource, so one endpoint in two
		// collections does not pair with the wrong collection's entry.
		patchDepTimeForCollnCriteria = patchDepTimeForCollnCriteria.and(new Criteria(
				new Column("CollnToResources", "RESOURCE_ID"),
				new Column("PatchDeployedTimeForColln", "RESOURCE_ID"),
				QueryConstants.EQUAL));
		// Only rows whose PRE_ERROR_GROUP_ID is 5 pass; an endpoint with no such row drops out
		// entirely because this is an inner join.
		patchDepTimeForCollnCriteria = patchDepTimeForCollnCriteria.and(new Criteria(
				new Column("PatchDeployedTimeForColln", "PRE_ERROR_GROUP_ID"), 5l,
				QueryConstants.EQUAL));
		subQuery.addJoin(new Join("CollnToResources", "PatchDeployedTimeForColln", patchDepTimeForCollnCriteria, Join.INNER_JOIN));
		
		// Managed computer, OS info and resource joins
		subQuery.addJoin(new Join("CollnToResources", "ManagedComputer", 
				new String[] { "RESOURCE_ID" },
				new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
		subQuery.addJoin(new Join("CollnToResources", "PatchMgmtOSInfo", 
				new String[] { "RESOURCE_ID" },
				new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
		subQuery.addJoin(new Join("PatchMgmtOSInfo", "Resource", 
				new String[] { "RESOURCE_ID" },
				new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));

		// Managed computer <-> Affected patch status mapping filter.
		Criteria missingPatchesCriteria = new Criteria(new Column("AffectedPatchStatus", "STATUS_ID"), Integer.valueOf(202), QueryConstants.EQUAL);
		// Pairs each endpoint with its AffectedPatchStatus rows, limited to STATUS_ID 202 through
		// the condition and-ed into the join.
		Criteria affectedPatchJoinCriteria = new Criteria(
				new Column("PatchMgmtOSInfo", "RESOURCE_ID"),
				new Column("AffectedPatchStatus", "RESOURCE_ID"), QueryConstants.EQUAL);
		subQuery.addJoin(new Join("PatchMgmtOSInfo", "AffectedPatchStatus", affectedPatchJoinCriteria.and(missingPatchesCriteria), Join.INNER_JOIN));

		// For type 2 the patch must be listed for the collection in CollectionToPatch; for type 1
		// it must appear in the InstallPatchConfig of the collection's configuration data.
		if (collectionType == 2) {
			// Collection to machines <-> Collection to patches mapping

			Criteria ctpJoinCriteria1 = new Criteria(
					new Column("CollnToResources", "COLLECTION_ID"),
					new Column("CollectionToPatch", "COLLECTION_ID"), QueryConstants.EQUAL);
			ctpJoinCriteria1 = ctpJoinCriteria1.and(new Criteria(
					new Column("AffectedPatchStatus", "PATCH_ID"),
					new Column("CollectionToPatch", "PATCHID"), QueryConstants.EQUAL));
			subQuery.addJoin(new Join("CollnToResources", "CollectionToPatch", ctpJoinCriteria1, Join.INNER_JOIN));
		} 
		else 
			if (collectionType == 1) {

			// Automatic patch deployment scenario
			Criteria cfgJoinCriteria1 = new Criteria(
					new Column("CollnToResources", "COLLECTION_ID"),
					new Column("CfgDataToCollection", "COLLECTION_ID"), QueryConstants.EQUAL);
			// Links the collection to its configuration data, which the next join needs to reach
			// InstallPatchConfig.
			subQuery.addJoin(new Join("CollnToResources", "CfgDataToCollection", cfgJoinCriteria1, Join.INNER_JOIN));

			Criteria ipcJoinCriteria = new Criteria(
					new Column("CfgDataToCollection", "CONFIG_DATA_ID"),
					new Column("InstallPatchConfig", "CONFIG_DATA_ID"), QueryConstants.EQUAL);
			// The patch match on InstallPatchConfig limits AffectedPatchStatus rows to patches
			// that configuration installs.
			ipcJoinCriteria = ipcJoinCriteria.and(new Criteria(
					new Column("AffectedPatchStatus", "PATCH_ID"),
					new Column("InstallPatchConfig", "PATCH_ID"),
					QueryConstants.EQUAL));
			subQuery.addJoin(new Join("CfgDataToCollection", "InstallPatchConfig", ipcJoinCriteria, Join.INNER_JOIN));
		}

		/*
		 * Affected patch status <-> patches required in endpoints by the collection,
		 * matched on the endpoint language or language 0.
		 */
		DerivedTable patchSubTable = DeploymentViewControllerUtil.getDTForREplication(collectionId, customerId, collectionType);
		// Derived-table columns are addressed by their alias strings such as "PatchTable.PATCH";
		// these must match the column aliases inside the table built by getDTForREplication.
		Criteria derivedTableJoinCriteria = new Criteria(
				new Column("AffectedPatchStatus", "PATCH_ID"),
				new Column(patchSubTable.getTableAlias(), "PatchTable.PATCH"), QueryConstants.EQUAL);
		Criteria derivedTableJoinCrit = new Criteria(
				new Column("PatchMgmtOSInfo", "LANGUAGEID"),
				new Column(patchSubTable.getTableAlias(), "PMPatchLocation.LANGUAGEID"), QueryConstants.EQUAL);
		// The language match passes either the endpoint's own language or language 0; for example
		// an endpoint with LANGUAGEID 3 matches derived rows with language 3 or 0, but not 4.
		derivedTableJoinCrit = derivedTableJoinCrit.or(new Criteria(
				new Column(patchSubTable.getTableAlias(), "PMPatchLocation.LANGUAGEID"), 0l, QueryConstants.EQUAL));
		// The derived-table condition is patch match AND (language match OR language 0), so the OR
		// never widens the patch match.
		subQuery.addJoin(new Join(Table.getTable("AffectedPatchStatus"), patchSubTable, 
				derivedTableJoinCriteria.and(derivedTableJoinCrit), Join.INNER_JOIN));

		/*
		 * Download status for dependent patches from branch offices where the client receives the patches.
		 */
		Criteria boDownloadStatusCriteria = new Criteria(
				new Column(patchSubTable.getTableAlias(), "PatchTable.DEPENDENCY_PATCH"), 
				new Column("BODownloadStatus", "PATCHID"), QueryConstants.EQUAL);
		boDownloadStatusCriteria = boDownloadStatusCriteria.and(new Criteria(
				new Column(patchSubTable.getTableAlias(), "PMPatchLocation.LANGUAGEID"), 
				new Column("BODownloadStatus", "LANGUAGEID"), QueryConstants.EQUAL));
		// Restricts download entries to the same branch office selected at the start, tying each
		// download row to the office being viewed.
		boDownloadStatusCriteria = boDownloadStatusCriteria.and(new Criteria(
				new Column("BranchOfficeDetails", "BRANCH_OFFICE_ID"), 
				new Column("BODownloadStatus", "BRANCH_OFFICE_ID"), QueryConstants.EQUAL));
		// Only download entries with STATUS_ID 223 are reported.
		boDownloadStatusCriteria = boDownloadStatusCriteria.and(new Criteria(
				new Column("BODownloadStatus", "STATUS_ID"), 223, QueryConstants.EQUAL));
		subQuery.addJoin(new Join(patchSubTable, Table.getTable("BODownloadStatus"), boDownloadStatusCriteria, Join.INNER_JOIN));

		// The first eight columns are the grouping keys; the meta query reads them back through
		// these exact aliases, so renaming an alias here breaks getMetaQuery.
		List<Column> columns = new ArrayList();
		
		columns.add(new Column("BODownloadStatus", "PATCHID", "BODownloadStatus.PATCHID"));
		columns.add(new Column("BODownloadStatus", "LANGUAGEID", "BODownloadStatus.LANGUAGEID"));
		columns.add(new Column("BranchOfficeDetails", "BRANCH_OFFICE_ID", "BranchOfficeDetails.BRANCH_OFFICE_ID"));
		columns.add(new Column("BODownloadStatus", "REMARKS", "BODownloadStatus.REMARKS"));
		columns.add(new Column("BODownloadStatus", "ERROR_CODE", "BODownloadStatus.ERROR_CODE"));
		columns.add(new Column("BODownloadStatus", "DOWNLOAD_TIME", "BODownloadStatus.DOWNLOAD_TIME"));
		columns.add(new Column("BODownloadStatus", "REMARKS_ARGS", "BODownloadStatus.REMARKS_ARGS"));
		columns.add(new Column("BODownloadStatus", "STATUS_ID", "BODownloadStatus.STATUS_ID"));
		// The GroupByClause is made before the count column is appended to the same list.
		GroupByClause groupByClause = new GroupByClause(columns);
		// Counting distinct resource IDs keeps an endpoint from being counted twice when the joins
		// produce several rows for it; for example three endpoints, one of which matches two
		// derived-table rows, still give Resource_Count 3.
		Column col = new Column("AffectedPatchStatus", "RESOURCE_ID").distinct().count();
		col.setColumnAlias("Resource_Count");
		columns.add(col);
		subQuery.addSelectColumns(columns);
		subQuery.setGroupByClause(groupByClause);
		return subQuery;
	}

	/**
	 * Wraps the grouped rows and looks up display data for each downloaded patch and language; row
	 * count follows the derived table except where an inner join finds no match.
	 */
	protected SelectQuery getMetaQuery(DerivedTable derivedTable) {

		SelectQuery metaQuery = new SelectQueryImpl(derivedTable);

		// Joins on the derived table's aliased columns "BODownloadStatus.PATCHID" and
		// "BODownloadStatus.LANGUAGEID", so the location row is the one for that exact patch and
		// language.
		Criteria joinCriteria = new Criteria(
				new Column(derivedTable.getTableAlias(), "BODownloadStatus.PATCHID"),
				new Column("PMPatchLocation", "PATCHID"), QueryConstants.EQUAL);
		joinCriteria = joinCriteria.and(new Criteria(
				new Column(derivedTable.getTableAlias(), "BODownloadStatus.LANGUAGEID"),
				new Column("PMPatchLocation", "LANGUAGEID"), QueryConstants.EQUAL));
		metaQuery.addJoin(new Join(derivedTable, Table.getTable("PMPatchLocation"), joinCriteria, Join.INNER_JOIN));
		// Inner joins to Patch, PatchDetails, PMSeverity and OSLanguage drop any download row
		// whose patch or language lacks a matching record.
		metaQuery.addJoin(new Join("PMPatchLocation", "Patch", new String[] { "PATCHID" }, new String[] { "PATCHID" }, Join.INNER_JOIN));
		metaQuery.addJoin(new Join("Patch", "PatchDetails", new String[] { "PATCHID" }, new String[] { "PATCHID" }, Join.INNER_JOIN));
		metaQuery.addJoin(new Join("Patch", "PMSeverity", new String[] { "SEVERITYID" }, new String[] { "SEVERITYID" }, Join.INNER_JOIN));
		metaQuery.addJoin(new Join("PMPatchLocation", "OSLanguage", new String[] { "LANGUAGEID" }, new String[] { "LANGUAGEID" }, Join.INNER_JOIN));
		// Left join so rows without a knowledge-base entry for their error code still appear, with
		// KB_URL empty.
		metaQuery.addJoin(new Join(derivedTable, Table.getTable("ErrorCodeToKBUrl"), new String[] { "BODownloadStatus.ERROR_CODE" }, new String[] { "ERROR_CODE" }, Join.LEFT_JOIN));

		// Columns from the derived table use the literal "baseQuery" table name and the aliases
		// set in getBaseQuery; Resource_Count is passed through unchanged.
		List<Column> selectColumns = new ArrayList<Column>();

		selectColumns.add(new Column("Patch", "PATCHID", "Patch.PATCHID"));
		selectColumns.add(new Column("Patch", "BULLETINID", "Patch.BULLETINID"));
		selectColumns.add(new Column("OSLanguage", "I18N", "OSLanguage.I18N"));
		selectColumns.add(new Column("PatchDetails", "DESCRIPTION", "PatchDetails.DESCRIPTION"));
		selectColumns.add(new Column("baseQuery", "BODownloadStatus.DOWNLOAD_TIME", "BODownloadStatus.DOWNLOAD_TIME"));
		selectColumns.add(new Column("PMPatchLocation", "SIZE", "PMPatchLocation.SIZE"));
		selectColumns.add(new Column("baseQuery", "BODownloadStatus.REMARKS", "BODownloadStatus.REMARKS"));
		selectColumns.add(new Column("baseQuery", "Resource_Count", "Resource_Count"));
		selectColumns.add(new Column("baseQuery", "BranchOfficeDetails.BRANCH_OFFICE_ID", "BranchOfficeDetails.BRANCH_OFFICE_ID"));
		selectColumns.add(new Column("baseQuery", "BODownloadStatus.ERROR_CODE", "BODownloadStatus.ERROR_CODE"));
		selectColumns.add(new Column("ErrorCodeToKBUrl", "KB_URL", "ErrorCodeToKBUrl.KB_URL"));
		selectColumns.add(new Column("PMPatchLocation", "LANGUAGEID", "PMPatchLocation.LANGUAGEID"));
		selectColumns.add(new Column("PMSeverity", "SEVERITYID", "PMSeverity.SEVERITYID"));
		selectColumns.add(new Column("PMSeverity", "I18N", "PMSeverity.I18N"));
		selectColumns.add(new Column("baseQuery", "BODownloadStatus.STATUS_ID", "BODownloadStatus.STATUS_ID"));
		selectColumns.add(new Column("baseQuery", "BODownloadStatus.REMARKS_ARGS", "BODownloadStatus.REMARKS_ARGS"));
		metaQuery.addSelectColumns(selectColumns);

		return metaQuery;
	}

	/**
	 * The no-argument overload returns null; getSelectQuery calls the ViewContext overload
	 * instead.
	 */
	protected SelectQuery getReferenceQuery() {

		return null;
	}

	/**
	 * Builds the same joins as getBaseQuery plus getMetaQuery's lookups in one query, grouped by
	 * the same eight keys, so display columns not in the grouping are wrapped in MAX.
	 */
	protected SelectQuery getReferenceQuery(ViewContext viewContext) {

		long collectionId = -1;
		long customerId = -1;
		int collectionType = -1;
		long branchOfficeId = -1;

		HttpServletRequest servletRequest = viewContext.getRequest();

		// Unlike getBaseQuery, a failure here is only logged, and the joins below use whatever
		// values were parsed before it, starting from -1.
		try {
			String paramValue = null;
			paramValue = servletRequest.getParameter("collectionID");
			collectionId = Long.parseLong(paramValue);
			customerId = CustomerInfoUtil.getInstance().getCustomerId();
			collectionType = DeploymentTroubleshootingUtil.getManualOrAPDCollectionType(collectionId);
			paramValue = servletRequest.getParameter("branchOfficeId");
			branchOfficeId = Long.parseLong(paramValue);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error in getting parameters for Patch Replication Patch View : ", e);
		}

		// Replication server <-> Branch office mapping;
		SelectQuery referenceQuery = new SelectQueryImpl(Table.getTable("BranchOfficeDetails"));
		// From here to the BODownloadStatus join the joins and conditions repeat getBaseQuery's
		// step for step; a change to either filter chain has to be made in both.
		Criteria branchOfficeJoinCriteria = new Criteria(
				new Column("BranchOfficeDetails", "BRANCH_OFFICE_ID"), 
				new Column("DisServerDetails", "BRANCH_OFFICE_ID"), QueryConstants.EQUAL);
		branchOfficeJoinCriteria = branchOfficeJoinCriteria.and(new Criteria(
				new Column("BranchOfficeDetails", "BRANCH_OFFICE_ID"), 
				branchOfficeId, QueryConstants.EQUAL));
		referenceQuery.addJoin(new Join("BranchOfficeDetails", "DisServerDetails", branchOfficeJoinCriteria, Join.INNER_JOIN));

		// ReplicationServer <-> Collection mapping filter
		Criteria dsCollnJoinCriteria = new Criteria(
				new Column("DSToCollnReplicationRel", "DS_RESOURCE_ID"), 
				new Column("DisServerDetails", "RESOURCE_ID"), QueryConstants.EQUAL);
		dsCollnJoinCriteria = dsCollnJoinCriteria.and(new Criteria(
				new Column("DSToCollnReplicationRel", "COLLECTION_ID"), collectionId,
				QueryConstants.EQUAL));
		referenceQuery.addJoin(new Join("DisServerDetails", "DSToCollnReplicationRel", dsCollnJoinCriteria, Join.INNER_JOIN));

		// Customer filter for this collection
		referenceQuery.addJoin(new Join("DSToCollnReplicationRel", "CollnToCustomerRel", 
				new String[] { "COLLECTION_ID" },
				new String[] { "COLLECTION_ID" }, Join.INNER_JOIN));

		// Branch office <-> Managed computer mapping filter.
		referenceQuery.addJoin(new Join("BranchOfficeDetails", "BranchMemberResourceRel", 
				new String[] { "BRANCH_OFFICE_ID" },
				new String[] { "BRANCH_OFFICE_ID" }, Join.INNER_JOIN));

		Criteria collnToResourcesCriteria = new Criteria(
				new Column("BranchMemberResourceRel", "RESOURCE_ID"), 
				new Column("CollnToResources", "RESOURCE_ID"), QueryConstants.EQUAL);
		collnToResourcesCriteria = collnToResourcesCriteria.and(new Criteria(
				new Column("DSToCollnReplicationRel", "COLLECTION_ID"), 
				new Column("CollnToResources", "COLLECTION_ID"),
				QueryConstants.EQUAL));
		referenceQuery.addJoin(new Join("BranchMemberResourceRel", "CollnToResources", collnToResourcesCriteria, Join.INNER_JOIN));

		Criteria patchDepTimeForCollnCriteria = new Criteria(
				new Column("CollnToResources", "COLLECTION_ID"),
				new Column("PatchDeployedTimeForColln", "COLLECTION_ID"), QueryConstants.EQUAL);
		patchDepTimeForCollnCriteria = patchDepTimeForCollnCriteria.and(new Criteria(
				new Column("CollnToResources", "RESOURCE_ID"),
				new Column("PatchDeployedTimeForColln", "RESOURCE_ID"),
				QueryConstants.EQUAL));
		patchDepTimeForCollnCriteria = patchDepTimeForCollnCriteria.and(new Criteria(
				new Column("PatchDeployedTimeForColln", "PRE_ERROR_GROUP_ID"), 5l,
				QueryConstants.EQUAL));
		referenceQuery.addJoin(new Join("CollnToResources", "PatchDeployedTimeForColln", patchDepTimeForCollnCriteria, Join.INNER_JOIN));
		
		referenceQuery.addJoin(new Join("CollnToResources", "ManagedComputer", 
				new String[] { "RESOURCE_ID" }, 
				new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
		referenceQuery.addJoin(new Join("CollnToResources", "PatchMgmtOSInfo", 
				new String[] { "RESOURCE_ID" },
				new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
		referenceQuery.addJoin(new Join("PatchMgmtOSInfo", "Resource", 
				new String[] { "RESOURCE_ID" }, 
				new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));

		// Managed computer <-> Affected patch status mapping filter.
		Criteria missingPatchesCriteria = new Criteria(new Column("AffectedPatchStatus", "STATUS_ID"), Integer.valueOf(202), QueryConstants.EQUAL);
		Criteria affectedPatchJoinCriteria = new Criteria(
				new Column("PatchMgmtOSInfo", "RESOURCE_ID"),
				new Column("AffectedPatchStatus", "RESOURCE_ID"), QueryConstants.EQUAL);
		referenceQuery.addJoin(new Join("PatchMgmtOSInfo", "AffectedPatchStatus", affectedPatchJoinCriteria.and(missingPatchesCriteria), Join.INNER_JOIN));

		// Same collection-type choice as in getBaseQuery: 2 joins CollectionToPatch, 1 joins
		// through CfgDataToCollection to InstallPatchConfig.
		if (collectionType == 2) {

			// Collection to machines <-> Collection to patches mapping
			Criteria ctpJoinCriteria1 = new Criteria(
					new Column("CollnToResources", "COLLECTION_ID"),
					new Column("CollectionToPatch", "COLLECTION_ID"), QueryConstants.EQUAL);
			ctpJoinCriteria1 = ctpJoinCriteria1.and(new Criteria(
					new Column("AffectedPatchStatus", "PATCH_ID"),
					new Column("CollectionToPatch", "PATCHID"), QueryConstants.EQUAL));
			referenceQuery.addJoin(new Join("CollnToResources", "CollectionToPatch", ctpJoinCriteria1, Join.INNER_JOIN));

		} else if (collectionType == 1) {

			// Automatic patch deployment scenario
			Criteria cfgJoinCriteria1 = new Criteria(
					new Column("CollnToResources", "COLLECTION_ID"),
					new Column("CfgDataToCollection", "COLLECTION_ID"), QueryConstants.EQUAL);
			referenceQuery.addJoin(new Join("CollnToResources", "CfgDataToCollection", cfgJoinCriteria1, Join.INNER_JOIN));

			Criteria ipcJoinCriteria = new Criteria(
					new Column("CfgDataToCollection", "CONFIG_DATA_ID"),
					new Column("InstallPatchConfig", "CONFIG_DATA_ID"), QueryConstants.EQUAL);
			ipcJoinCriteria = ipcJoinCriteria.and(new Criteria(
					new Column("AffectedPatchStatus", "PATCH_ID"),
					new Column("InstallPatchConfig", "PATCH_ID"),
					QueryConstants.EQUAL));
			referenceQuery.addJoin(new Join("CfgDataToCollection", "InstallPatchConfig", ipcJoinCriteria, Join.INNER_JOIN));
		}

		/*
		 * Affected patch status <-> patches required in endpoints by the collection,
		 * matched on the endpoint language or language 0.
		 */
		DerivedTable patchSubTable = DeploymentViewControllerUtil.getDTForREplication(collectionId, customerId, collectionType);

		// Calls getDTForREplication with the same three arguments as getBaseQuery, so both queries
		// see the same derived patch table.
		Criteria derivedTableJoinCriteria = new Criteria(
				new Column("AffectedPatchStatus", "PATCH_ID"),
				new Column(patchSubTable.getTableAlias(), "PatchTable.PATCH"), QueryConstants.EQUAL);
		Criteria derivedTableJoinCrit = new Criteria(
				new Column("PatchMgmtOSInfo", "LANGUAGEID"),
				new Column(patchSubTable.getTableAlias(), "PMPatchLocation.LANGUAGEID"), QueryConstants.EQUAL);
		derivedTableJoinCrit = derivedTableJoinCrit.or(new Criteria(
				new Column(patchSubTable.getTableAlias(), "PMPatchLocation.LANGUAGEID"), 0l, QueryConstants.EQUAL));
		// Patch match AND (endpoint language or language 0), as in getBaseQuery.
		referenceQuery.addJoin(new Join(
				Table.getTable("AffectedPatchStatus"), patchSubTable, 
				derivedTableJoinCriteria.and(derivedTableJoinCrit), Join.INNER_JOIN));

		/*
		 * Download status for dependent patches from branch offices where the client receives the patches.
		 */
		Criteria boDownloadStatusCriteria = new Criteria( 
				new Column(patchSubTable.getTableAlias(), "PatchTable.DEPENDENCY_PATCH"), 
				new Column("BODownloadStatus", "PATCHID"), QueryConstants.EQUAL);
		boDownloadStatusCriteria = boDownloadStatusCriteria.and(new Criteria(
				new Column(patchSubTable.getTableAlias(), "PMPatchLocation.LANGUAGEID"), 
				new Column("BODownloadStatus", "LANGUAGEID"), QueryConstants.EQUAL));
		boDownloadStatusCriteria = boDownloadStatusCriteria.and(new Criteria(
				new Column("BranchOfficeDetails", "BRANCH_OFFICE_ID"), 
				new Column("BODownloadStatus", "BRANCH_OFFICE_ID"), QueryConstants.EQUAL));
		boDownloadStatusCriteria = boDownloadStatusCriteria.and(new Criteria(
				new Column("BODownloadStatus", "STATUS_ID"), 223, QueryConstants.EQUAL));
		// Download entries for the dependency patch, at this branch office, with STATUS_ID 223.
		referenceQuery.addJoin(new Join(patchSubTable, Table.getTable("BODownloadStatus"), boDownloadStatusCriteria,Join.INNER_JOIN));

		// Here PMPatchLocation is joined straight to BODownloadStatus instead of through a derived
		// table, which keeps every lookup in one flat query.
		Criteria joinCriteria = new Criteria(
				new Column("BODownloadStatus", "PATCHID"),
				new Column("PMPatchLocation", "PATCHID"), QueryConstants.EQUAL);
		joinCriteria = joinCriteria.and(new Criteria(
				new Column("BODownloadStatus", "LANGUAGEID"),
				new Column("PMPatchLocation", "LANGUAGEID"), QueryConstants.EQUAL));
		referenceQuery.addJoin(new Join("BODownloadStatus", "PMPatchLocation", joinCriteria, Join.INNER_JOIN));
		referenceQuery.addJoin(new Join("PMPatchLocation", "Patch", new String[] { "PATCHID" }, new String[] { "PATCHID" }, Join.INNER_JOIN));
		referenceQuery.addJoin(new Join("Patch", "PatchDetails", new String[] { "PATCHID" }, new String[] { "PATCHID" }, Join.INNER_JOIN));
		referenceQuery.addJoin(new Join("Patch", "PMSeverity", new String[] { "SEVERITYID" }, new String[] { "SEVERITYID" }, Join.INNER_JOIN));
		referenceQuery.addJoin(new Join("PMPatchLocation", "OSLanguage", new String[] { "LANGUAGEID" }, new String[] { "LANGUAGEID" }, Join.INNER_JOIN));
		// Left join so rows without a knowledge-base URL stay in the result.
		referenceQuery.addJoin(new Join( "BODownloadStatus", "ErrorCodeToKBUrl", new String[] { "ERROR_CODE" }, new String[] { "ERROR_CODE" }, Join.LEFT_JOIN));
		
		// Columns not in the grouping keys are wrapped in MAX with their plain alias restored, so
		// the aliases match getMetaQuery's select list one for one.
		List<Column> selectColumns = new ArrayList<Column>();
		// Patch.PATCHID is not itself a grouping key, but it is joined from the grouped
		// BODownloadStatus.PATCHID, so MAX returns that single value per group.
		Column column = new Column("Patch", "PATCHID", "Patch.PATCHID").maximum();
		column.setColumnAlias("Patch.PATCHID");
		selectColumns.add(column);
		column = new Column("Patch", "BULLETINID", "Patch.BULLETINID").maximum();
		column.setColumnAlias("Patch.BULLETINID");
		selectColumns.add(column);
		column = new Column("OSLanguage", "I18N", "OSLanguage.I18N").maximum();
		column.setColumnAlias("OSLanguage.I18N");
		selectColumns.add(column);
		column = new Column("PatchDetails", "DESCRIPTION", "PatchDetails.DESCRIPTION").maximum();
		column.setColumnAlias("PatchDetails.DESCRIPTION");
		selectColumns.add(column);
		// DOWNLOAD_TIME, REMARKS, branch office ID, ERROR_CODE, STATUS_ID and REMARKS_ARGS are
		// grouping keys and are selected without an aggregate.
		selectColumns.add(new Column("BODownloadStatus", "DOWNLOAD_TIME", "BODownloadStatus.DOWNLOAD_TIME"));
		column = new Column("PMPatchLocation", "SIZE", "PMPatchLocation.SIZE").maximum();
		column.setColumnAlias("PMPatchLocation.SIZE");
		selectColumns.add(column);
		selectColumns.add(new Column("BODownloadStatus", "REMARKS", "BODownloadStatus.REMARKS"));
		selectColumns.add(new Column("BranchOfficeDetails", "BRANCH_OFFICE_ID", "BranchOfficeDetails.BRANCH_OFFICE_ID"));
		selectColumns.add(new Column("BODownloadStatus", "ERROR_CODE", "BODownloadStatus.ERROR_CODE"));
		column = new Column("ErrorCodeToKBUrl", "KB_URL", "ErrorCodeToKBUrl.KB_URL").maximum();
		column.setColumnAlias("ErrorCodeToKBUrl.KB_URL");
		selectColumns.add(column);
		column = new Column("PMPatchLocation", "LANGUAGEID", "PMPatchLocation.LANGUAGEID").maximum();
		column.setColumnAlias("PMPatchLocation.LANGUAGEID");
		selectColumns.add(column);
		column = new Column("PMSeverity", "SEVERITYID", "PMSeverity.SEVERITYID").maximum();
		column.setColumnAlias("PMSeverity.SEVERITYID");
		selectColumns.add(column);
		column = new Column("PMSeverity", "I18N", "PMSeverity.I18N").maximum();
		column.setColumnAlias("PMSeverity.I18N");
		selectColumns.add(column);
		selectColumns.add(new Column("BODownloadStatus", "STATUS_ID", "BODownloadStatus.STATUS_ID"));
		selectColumns.add(new Column("BODownloadStatus", "REMARKS_ARGS", "BODownloadStatus.REMARKS_ARGS"));
		
		// Same distinct endpoint count as getBaseQuery's Resource_Count, computed over this
		// query's groups.
		Column col2 = new Column("AffectedPatchStatus", "RESOURCE_ID").distinct().count();
		col2.setColumnAlias("Resource_Count");
		selectColumns.add(col2);
		
		// The grouping keys match getBaseQuery's list exactly, so both queries form the same
		// groups.
		List<Column> columns = new ArrayList();
		columns.add(new Column("BODownloadStatus", "PATCHID", "BODownloadStatus.PATCHID"));
		columns.add(new Column("BODownloadStatus", "LANGUAGEID", "BODownloadStatus.LANGUAGEID"));
		columns.add(new Column("BranchOfficeDetails", "BRANCH_OFFICE_ID", "BranchOfficeDetails.BRANCH_OFFICE_ID"));
		columns.add(new Column("BODownloadStatus", "REMARKS", "BODownloadStatus.REMARKS"));
		columns.add(new Column("BODownloadStatus", "ERROR_CODE", "BODownloadStatus.ERROR_CODE"));
		columns.add(new Column("BODownloadStatus", "DOWNLOAD_TIME", "BODownloadStatus.DOWNLOAD_TIME"));
		columns.add(new Column("BODownloadStatus", "REMARKS_ARGS", "BODownloadStatus.REMARKS_ARGS"));
		columns.add(new Column("BODownloadStatus", "STATUS_ID", "BODownloadStatus.STATUS_ID"));
		GroupByClause groupByClause = new GroupByClause(columns);
		
		referenceQuery.setGroupByClause(groupByClause);
		referenceQuery.addSelectColumns(selectColumns);
		return referenceQuery;
	}

	/**
	 * Reads the custom view ID from the view configuration's ACTableViewConfig row and passes it
	 * to getSelectQuery, which builds a fresh query on each call.
	 */
	protected SelectQuery fetchAndCacheSelectQuery(ViewContext viewContext) throws Exception {

		DataObject tableViewDO = viewContext.getModel().getViewConfiguration();
		Object customViewId = tableViewDO.getFirstValue("ACTableViewConfig", 2);
		SelectQuery query = getSelectQuery(customViewId, viewContext);
		return query;
	}

	/**
	 * Adds customer and search filters, applies framework criteria and sorting, logs the SQL and
	 * retypes ID columns; any exception is logged, and selectQuery keeps whatever changes were
	 * made before it.
	 */
	@Override
	public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {

		HttpServletRequest request = viewCtx.getRequest();
		try {
			Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
			// Customer filters are set on the inner query taken from the meta query, not on
			// selectQuery itself.
			SelectQuery subQuery = getBaseQueryFromMetaQuery(selectQuery);
			if (customerID != null) {
				List<Table> list = subQuery.getTableList();
				Criteria resourceCriteria = new Criteria();
				// If the inner query contains the Resource table, its criteria are replaced by a
				// Resource.CUSTOMER_ID filter, and the collection's customer filter is then and-ed
				// onto that.
				if (list.contains(Table.getTable("Resource"))) {
					resourceCriteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
					subQuery.setCriteria(resourceCriteria);
				}
				// When no criteria exist yet, the customer filter on CollnToCustomerRel becomes
				// the only one; otherwise it is and-ed to what is there.
				Criteria baseCriteria = subQuery.getCriteria();
				Criteria criteria = new Criteria();
				if (baseCriteria != null) {
					criteria = baseCriteria.and(new Criteria(Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
				} else {
					criteria = new Criteria(Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
				}
				subQuery.setCriteria(criteria);
			}
			// Search criteria are applied only when both SEARCH_COLUMN and SEARCH_VALUE are
			// present and non-empty.
			if (request.getParameter("SEARCH_COLUMN") != null && request.getParameter("SEARCH_COLUMN").length() > 0 && 
					request.getParameter("SEARCH_VALUE") != null && request.getParameter("SEARCH_VALUE").length() > 0) {
				setSearchCriteria(selectQuery, viewCtx);
			}
			// The framework criteria and the role-based query are applied in turn to the inner
			// query, each call's result feeding the next.
			subQuery = DMViewRetriver.criteria(subQuery, viewCtx);
			subQuery = getRBCAQuery(subQuery, viewCtx);
			setColumnSort(selectQuery, viewCtx);
			// The SQL logged here is generated after sorting is set, so it shows the final
			// ordering.
			String selQuery = RelationalAPI.getInstance().getSelectSQL(selectQuery);
			logger.log(Level.INFO, "Query for Patch Replication BO View : {0}", selQuery);
			// Columns are taken one at a time from the head of the list until the list is empty.
			List<Column> selectColumns = selectQuery.getSelectColumns();
			Column col;
			// Re-add PATCHID and FILE_ID columns typed as BIGINT
			while (!selectColumns.isEmpty()) {
				if (selectColumns.isEmpty() && selectColumns == null) {
					continue;
				}
				col = selectColumns.get(0);
				selectColumns.remove(0);
				// A column whose alias contains PATCHID or FILE_ID is removed and re-added with
				// type BIGINT; for example "Patch.PATCHID" matches, while "PMSeverity.SEVERITYID"
				// does not.
				if (col.getColumnAlias().contains("PATCHID") || col.getColumnAlias().contains("FILE_ID")) {
					selectQuery.removeSelectColumn(col);
					col.setType(Types.BIGINT);
					col.setDataType("BIGINT");
					selectQuery.addSelectColumn(col);
					logger.log(Level.INFO, "Setting type for column {0} for Patch Replication Patch View", col.getColumnAlias());
				}
			}
		} catch (Exception e) {
			// Exceptions are logged and not rethrown, so the view runs with whatever criteria were
			// applied before the failure.
			logger.log(Level.SEVERE, "Exception while setting criteria for Patch Replication Patch View - DeploymentTS : ", e);
		}
	}
}
