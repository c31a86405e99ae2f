/*
 * Builds the list query for the systems of one collection, chosen by the collId request value, as
 * two levels. The inner query holds the collection's resources for the current customer and is
 * wrapped as the derived table baseQuery. The outer query joins OS, agent, network, branch,
 * live-status and deployment-log details to it, plus per-resource patch counts from the affPatch
 * subquery. A flat reference query with the same select aliases is built too and handed, with the
 * outer query, to the inherited rearrangeJoins, whose result is used when it is not null.
 * fetchAndCacheSelectQuery has to run first, because it stores the ViewContext that every
 * collection-id lookup reads. setCriteria then pushes the domain, branch office and live status
 * request filters into the inner query and sets the sort, with a separate path for the three patch
 * count columns.
 */
package com.me.uems.patch_mgmt.deployment.test_group.webclient;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.webclient.common.metaqueryfw.DCMetaQueryVRAction;
import com.me.uems.patch_mgmt.deployment.troubleshooting.util.SupersedeUtil;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Builds on DCMetaQueryVRAction and calls its inherited helpers getBaseQueryFromMetaQuery,
 * rearrangeJoins, setSearchCriteria and setColumnSort. Every query builder here gets the
 * collection id through the shared viewContext field.
 */
public class TestGroupSystemsViewTRAction extends DCMetaQueryVRAction {

    private static final Logger LOGGER = Logger.getLogger(TestGroupSystemsViewTRAction.class.getName());
	/**
	 * ViewContext of the request being built. In the shown code it is set only in
	 * fetchAndCacheSelectQuery and read only by fetchCollectionIDFromViewContext, so every query
	 * builder relies on that method having run first on this instance.
	 */
	private ViewContext viewContext;

	/**
	 * Builds the inner query and wraps it as a derived table aliased baseQuery, which is the alias
	 * the outer query's column references use. It then builds the outer query around that table
	 * and lets rearrangeJoins rework it against the flat reference query. A null result from
	 * rearrangeJoins falls back to the outer query as built.
	 */
	public SelectQuery getSelectQuery(Object customViewId, ViewContext viewCtx) throws Exception {
		SelectQuery baseQuery = getBaseQuery(viewCtx); // get base query
		DerivedTable baseQueryDTTable = new DerivedTable("baseQuery", baseQuery);
		SelectQuery metaQuery = getMetaQuery(baseQueryDTTable); //should add Select Columns to this query from base query dt table
		// getReferenceQuery builds its own copy of the affPatch subquery, so the collection id and
		// the supersede settings, including a PatchDBDetails lookup, are read a second time during
		// one build.
		SelectQuery rearrangedJoinsQuery = rearrangeJoins(metaQuery, getReferenceQuery(), viewCtx);
		return (rearrangedJoinsQuery != null) ? rearrangedJoinsQuery : metaQuery;
	}

	/**
	 * Selects one row per resource of the collection that belongs to the current customer and has
	 * a ManagedComputer row, because those three joins are inner joins. The branch and live status
	 * joins are left joins, so resources without those rows still appear, with nulls. The
	 * collection id comes from the viewContext field, not from this parameter.
	 */
	protected SelectQuery getBaseQuery(ViewContext viewContext) {
		Long collectionId = fetchCollectionIDFromViewContext();
        SelectQuery baseQuery = new SelectQueryImpl(Table.getTable("Collection"));
        Long customerId = CustomerInfoUtil.getInstance().getCustomerId();

        Criteria collnToResourceJoinCriteria = new Criteria(Column.getColumn("Collection", "COLLECTION_ID"), Column.getColumn("CollnToResources", "COLLECTION_ID"), QueryConstants.EQUAL);
        // Putting the collection id test into the condition of an inner join limits the whole
        // query to that one collection. No WHERE clause is set on this query.
        collnToResourceJoinCriteria = collnToResourceJoinCriteria.and(new Criteria(Column.getColumn("Collection", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL));
        Criteria resourceJoinCriteria = new Criteria(Column.getColumn("CollnToResources", "RESOURCE_ID"), Column.getColumn("Resource", "RESOURCE_ID"), QueryConstants.EQUAL);
        // The customer test in the same inner join drops resources that belong to other customers.
        resourceJoinCriteria = resourceJoinCriteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
        Criteria managedCompJoinCriteria = new Criteria(Column.getColumn("CollnToResources", "RESOURCE_ID"), Column.getColumn("ManagedComputer", "RESOURCE_ID"), QueryConstants.EQUAL);

        Join collnToResourceJoin = new Join(Table.getTable("Collection"), Table.getTable("CollnToResources"), collnToResourceJoinCriteria, Join.INNER_JOIN);
        Join resourceJoin = new Join(Table.getTable("CollnToResources"), Table.getTable("Resource"), resourceJoinCriteria, Join.INNER_JOIN);
        Join managedComputerJoin = new Join(Table.getTable("CollnToResources"), Table.getTable("ManagedComputer"), managedCompJoinCriteria, Join.INNER_JOIN);

		Join branchMemberJoin = new Join(Table.getTable("Resource"), Table.getTable("BranchMemberResourceRel"), new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN);

        Join resLiveJoin = new Join(Table.getTable("Resource"), Table.getTable("ResourceLiveStatus"), new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN);

        // Starts from BranchMemberResourceRel, so it must be added after branchMemberJoin. A
        // resource with no branch membership gets nulls from both left joins, and its
        // BRANCH_OFFICE_NAME is null.
        Join branchOfficeJoin = new Join(Table.getTable("BranchMemberResourceRel"), Table.getTable("BranchOfficeDetails"), new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.LEFT_JOIN);

        // Joins are added so that each join's left table is already in the query: Collection
        // first, then the CollnToResources-based joins, then those that hang off Resource and
        // BranchMemberResourceRel.
        baseQuery.addJoin(collnToResourceJoin);
        baseQuery.addJoin(resourceJoin);
        baseQuery.addJoin(managedComputerJoin);
        baseQuery.addJoin(branchMemberJoin);
        baseQuery.addJoin(branchOfficeJoin);
        baseQuery.addJoin(resLiveJoin);

        // Each alias, such as Resource.RESOURCE_ID, becomes a column name of the derived table.
        // getMetaQuery and its affPatch join refer to these strings verbatim, so renaming one here
        // breaks them.
        baseQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID", "Resource.RESOURCE_ID"));
        baseQuery.addSelectColumn(Column.getColumn("Resource", "NAME", "Resource.NAME"));
        baseQuery.addSelectColumn(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME", "Resource.DOMAIN_NETBIOS_NAME"));
        baseQuery.addSelectColumn(Column.getColumn("Resource", "CUSTOMER_ID", "Resource.CUSTOMER_ID"));
        baseQuery.addSelectColumn(Column.getColumn("ManagedComputer", "FRIENDLY_NAME", "ManagedComputer.FRIENDLY_NAME"));
        baseQuery.addSelectColumn(Column.getColumn("ManagedComputer", "RESOURCE_ID", "ManagedComputer.RESOURCE_ID"));
        baseQuery.addSelectColumn(Column.getColumn("CollnToResources", "STATUS", "CollnToResources.STATUS"));
        baseQuery.addSelectColumn(Column.getColumn("CollnToResources", "REMARKS", "CollnToResources.REMARKS"));
        baseQuery.addSelectColumn(Column.getColumn("CollnToResources", "REMARKS_ARGS", "CollnToResources.REMARKS_ARGS"));
        baseQuery.addSelectColumn(Column.getColumn("Collection", "COLLECTION_ID", "Collection.COLLECTION_ID"));
        baseQuery.addSelectColumn(Column.getColumn("Collection", "MODIFIED_TIME", "Collection.MODIFIED_TIME"));
        baseQuery.addSelectColumn(Column.getColumn("ResourceLiveStatus", "STATUS", "ResourceLiveStatus.STATUS"));
        baseQuery.addSelectColumn(Column.getColumn("ResourceLiveStatus", "STATUS_UPDATE_TIME", "ResourceLiveStatus.STATUS_UPDATE_TIME"));
        baseQuery.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME", "BranchOfficeDetails.BRANCH_OFFICE_NAME"));

        return baseQuery;
	}

	/**
	 * Selects from the derived table and adds detail joins keyed on its Resource.RESOURCE_ID
	 * column. PatchMgmtOSInfo is an inner join, so resources without an OS info row are dropped
	 * from the list. All other joins here are left joins and give nulls when no row exists. The
	 * select list uses the same aliases, in the same order, as the list in getReferenceQuery.
	 */
	protected SelectQuery getMetaQuery(DerivedTable baseQueryDTTable) {
		SelectQuery metaQuery = new SelectQueryImpl(baseQueryDTTable);


        // DeploymentLogs is matched on both the collection and the resource, both taken from the
        // derived table's aliased columns, so each system row gets only the log entry for this
        // collection.
        Criteria deploymentLogsCriteria = new Criteria(new Column("baseQuery", "Collection.COLLECTION_ID"), Column.getColumn("DeploymentLogs", "COLLECTION_ID"), QueryConstants.EQUAL);
        deploymentLogsCriteria = deploymentLogsCriteria.and(new Criteria(new Column("baseQuery", "Resource.RESOURCE_ID"), Column.getColumn("DeploymentLogs", "RESOURCE_ID"), QueryConstants.EQUAL));

        Join osInfoJoin = new Join(baseQueryDTTable, Table.getTable("PatchMgmtOSInfo"), new String[]{"Resource.RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
        Join agentContactJoin = new Join(baseQueryDTTable, Table.getTable("AgentContact"), new String[]{"Resource.RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN);
        Join resMacIPJoin = new Join(baseQueryDTTable, Table.getTable("ResourceMACIP"), new String[]{"Resource.RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN);
        Join coomputerJoin = new Join(baseQueryDTTable, Table.getTable("Computer"), new String[]{"Resource.RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN);
        // LiveStatusSettings is keyed by customer, so every row of one customer gets the same
        // LAST_SYNC_TIME. This join is why getBaseQuery selects Resource.CUSTOMER_ID.
        Join liveSettingJoin = new Join(baseQueryDTTable, Table.getTable("LiveStatusSettings"), new String[]{"Resource.CUSTOMER_ID"}, new String[]{"CUSTOMER_ID"}, Join.LEFT_JOIN);
        Join deployLogJoin = new Join(baseQueryDTTable, Table.getTable("DeploymentLogs"), deploymentLogsCriteria, Join.LEFT_JOIN);

        // These joins start from Computer and PatchMgmtOSInfo rather than from the derived table,
        // so they must be added after coomputerJoin and osInfoJoin, as the addJoin order below
        // does.
        Join osFamilyJoin = new Join(Table.getTable("Computer"), Table.getTable("OSFamily"), new String[]{"OSFAMILY_ID"}, new String[]{"OSFAMILY_ID"}, Join.LEFT_JOIN);
        Join osPlatformJoin = new Join(Table.getTable("Computer"), Table.getTable("OSPlatformType"), new String[]{"OS_PLATFORM"}, new String[]{"OS_PLATFORM_ID"}, Join.LEFT_JOIN);
		Join oslanguageJoin = new Join(Table.getTable("PatchMgmtOSInfo"), Table.getTable("OSLanguage"), new String[]{"LANGUAGEID"}, new String[]{"LANGUAGEID"}, Join.LEFT_JOIN);

        // Builds a fresh affPatch subquery. Its Resource.RESOURCE_ID alias is the join key on the
        // right side of the join below.
        DerivedTable affectedPatchesDTable = new DerivedTable("affPatch", getAffectedPatchesSubQuery());
        // Left join: a resource with no row in affPatch gets null MISSING, INSTALLED and FAILED
        // values rather than 0.
        Join affectedPatchesJoin = new Join(baseQueryDTTable, affectedPatchesDTable, new String[]{"Resource.RESOURCE_ID"}, new String[]{"Resource.RESOURCE_ID"}, Join.LEFT_JOIN);

        metaQuery.addJoin(osInfoJoin);
        metaQuery.addJoin(agentContactJoin);
        metaQuery.addJoin(resMacIPJoin);
        metaQuery.addJoin(coomputerJoin);
        metaQuery.addJoin(osFamilyJoin);
        metaQuery.addJoin(osPlatformJoin);
        metaQuery.addJoin(oslanguageJoin);
        metaQuery.addJoin(liveSettingJoin);
        metaQuery.addJoin(deployLogJoin);
        metaQuery.addJoin(affectedPatchesJoin);

    // The aliases affPatch.MISSING, affPatch.INSTALLED and affPatch.FAILED are the exact strings
    // that setCriteria compares with the sort column name.
    Column missingPatchesCountCol = new Column(affectedPatchesDTable.getTableAlias(), "MISSING", "affPatch.MISSING");
    Column installedPatchesCountCol = new Column(affectedPatchesDTable.getTableAlias(), "INSTALLED", "affPatch.INSTALLED");
    Column failedPatchesCountCol = new Column(affectedPatchesDTable.getTableAlias(), "FAILED", "affPatch.FAILED");

    metaQuery.addSelectColumn(Column.getColumn("OSFamily", "OSFLAVOR_ID", "OSFamily.OSFLAVOR_ID"));
    metaQuery.addSelectColumn(Column.getColumn("baseQuery", "Resource.RESOURCE_ID", "Resource.RESOURCE_ID"));
    metaQuery.addSelectColumn(Column.getColumn("baseQuery", "Resource.NAME", "Resource.NAME"));
    metaQuery.addSelectColumn(Column.getColumn("AgentContact", "LOGGED_ON_USERS", "AgentContact.LOGGED_ON_USERS"));
    metaQuery.addSelectColumn(Column.getColumn("baseQuery", "Resource.DOMAIN_NETBIOS_NAME", "Resource.DOMAIN_NETBIOS_NAME"));
    metaQuery.addSelectColumn(Column.getColumn("PatchMgmtOSInfo", "OS_NAME", "PatchMgmtOSInfo.OS_NAME"));
    metaQuery.addSelectColumn(Column.getColumn("PatchMgmtOSInfo", "SERVICE_PACK", "PatchMgmtOSInfo.SERVICE_PACK"));
    metaQuery.addSelectColumn(Column.getColumn("baseQuery", "BranchOfficeDetails.BRANCH_OFFICE_NAME", "BranchOfficeDetails.BRANCH_OFFICE_NAME"));
    metaQuery.addSelectColumn(Column.getColumn("AgentContact", "LAST_BOOTUP_TIME", "AgentContact.LAST_BOOTUP_TIME"));
    metaQuery.addSelectColumn(Column.getColumn("AgentContact", "LAST_DS_CONTACT_TIME", "AgentContact.LAST_DS_CONTACT_TIME"));
    metaQuery.addSelectColumn(Column.getColumn("ResourceMACIP", "IP_ADDRESS", "ResourceMACIP.IP_ADDRESS"));
    metaQuery.addSelectColumn(Column.getColumn("OSPlatformType", "OS_PLATFORM_NAME", "OSPlatformType.OS_PLATFORM_NAME"));
    metaQuery.addSelectColumn(Column.getColumn("OSLanguage", "I18N", "OSLanguage.I18N"));
    metaQuery.addSelectColumn(Column.getColumn("baseQuery", "CollnToResources.STATUS", "CollnToResources.STATUS"));
    metaQuery.addSelectColumn(Column.getColumn("baseQuery", "CollnToResources.REMARKS", "CollnToResources.REMARKS"));
    metaQuery.addSelectColumn(Column.getColumn("baseQuery", "CollnToResources.REMARKS_ARGS", "CollnToResources.REMARKS_ARGS"));
    metaQuery.addSelectColumn(Column.getColumn("baseQuery", "ResourceLiveStatus.STATUS", "ResourceLiveStatus.STATUS"));
    metaQuery.addSelectColumn(Column.getColumn("baseQuery", "ResourceLiveStatus.STATUS_UPDATE_TIME", "ResourceLiveStatus.STATUS_UPDATE_TIME"));
    metaQuery.addSelectColumn(Column.getColumn("LiveStatusSettings", "LAST_SYNC_TIME", "LiveStatusSettings.LAST_SYNC_TIME"));
    metaQuery.addSelectColumn(missingPatchesCountCol);
    metaQuery.addSelectColumn(installedPatchesCountCol);
    metaQuery.addSelectColumn(failedPatchesCountCol);
    metaQuery.addSelectColumn(Column.getColumn("Computer", "OS_PLATFORM", "Computer.OS_PLATFORM"));
    metaQuery.addSelectColumn(Column.getColumn("baseQuery", "ManagedComputer.FRIENDLY_NAME", "ManagedComputer.FRIENDLY_NAME"));

    metaQuery.addSelectColumn(Column.getColumn("baseQuery", "Collection.COLLECTION_ID", "Collection.COLLECTION_ID"));
    metaQuery.addSelectColumn(Column.getColumn("baseQuery", "Collection.MODIFIED_TIME", "Collection.MODIFIED_TIME"));
    metaQuery.addSelectColumn(Column.getColumn("DeploymentLogs", "STATUS_VERSION", "DeploymentLogs.STATUS_VERSION"));
    metaQuery.addSelectColumn(Column.getColumn("DeploymentLogs", "CHECKSUM", "DeploymentLogs.CHECKSUM"));
    metaQuery.addSelectColumn(Column.getColumn("DeploymentLogs", "CHECKSUM_TYPE", "DeploymentLogs.CHECKSUM_TYPE"));
    metaQuery.addSelectColumn(Column.getColumn("DeploymentLogs", "DEPLOYMENT_LOG_PATH", "DeploymentLogs.DEPLOYMENT_LOG_PATH"));


    return metaQuery;
	}

    /**
     * Produces one row per resource of the collection, carrying three counts. Each patch of the
     * collection in CollectionToPatch is paired with the resource's AffectedPatchStatus row for
     * that patch. Only pairs with STATUS_ID 202 or 201 whose patch passes the supersede-based
     * PMPatchType join are kept, and these are grouped by resource. Example: a resource with P1
     * and P2 at 202 and P3 at 201, where only P1 has an InstallPatchStatus row with
     * DEPLOY_STATUS_ID 206, yields MISSING 2, INSTALLED 1, FAILED 1.
     */
    private SelectQuery getAffectedPatchesSubQuery() {
        Long collectionId = fetchCollectionIDFromViewContext();
        SelectQuery affectedPatchesQuery = new SelectQueryImpl(Table.getTable("CollnToResources"));

        // The InstallPatchStatus condition and the supersede helper share this column, so both
        // refer to the same Patch.PATCHID.
        Column patchIDCol = Column.getColumn("Patch", "PATCHID");

        Criteria patchJoinCriteria = new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"), Column.getColumn("CollectionToPatch", "COLLECTION_ID"), QueryConstants.EQUAL);
        Criteria installPatchStatusCriteria = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), Column.getColumn("InstallPatchStatus", "RESOURCE_ID"), QueryConstants.EQUAL);
        installPatchStatusCriteria = installPatchStatusCriteria.and(new Criteria(patchIDCol, Column.getColumn("InstallPatchStatus", "PATCH_ID"), QueryConstants.EQUAL));
        // The 206 test sits in the left join condition, not in WHERE. Patches without such a
        // status row therefore stay in the result with nulls; they are simply not counted in
        // FAILED.
        installPatchStatusCriteria = installPatchStatusCriteria.and(new Criteria(Column.getColumn("InstallPatchStatus", "DEPLOY_STATUS_ID"), 206, QueryConstants.EQUAL));

        Criteria affPatchJoinCriteria = new Criteria(Column.getColumn("CollectionToPatch", "PATCHID"), Column.getColumn("AffectedPatchStatus", "PATCH_ID"), QueryConstants.EQUAL);
        affPatchJoinCriteria = affPatchJoinCriteria.and(new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), Column.getColumn("AffectedPatchStatus", "RESOURCE_ID"), QueryConstants.EQUAL));
        Criteria resourceJoinCriteria = new Criteria(Column.getColumn("CollnToResources", "RESOURCE_ID"), Column.getColumn("Resource", "RESOURCE_ID"), QueryConstants.EQUAL);
        // This join condition is what limits the subquery to the requested collection.
        resourceJoinCriteria = resourceJoinCriteria.and(new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL));

        Join collnPatchJoin = new Join(Table.getTable("CollnToResources"), Table.getTable("CollectionToPatch"), patchJoinCriteria, Join.INNER_JOIN);
        Join patchJoin = new Join(Table.getTable("CollectionToPatch"), Table.getTable("Patch"), new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.INNER_JOIN);
        Join affPatchJoin = new Join(Table.getTable("CollectionToPatch"), Table.getTable("AffectedPatchStatus"), affPatchJoinCriteria, Join.INNER_JOIN);
        Join resourceJoin = new Join(Table.getTable("CollnToResources"), Table.getTable("Resource"), resourceJoinCriteria, Join.INNER_JOIN);

        // Built here but added last, after Resource and Patch, which its condition refers to.
        Join installPatchJoin = new Join(Table.getTable("Patch"), Table.getTable("InstallPatchStatus"), installPatchStatusCriteria, Join.LEFT_JOIN);

        // Resource is joined before CollectionToPatch and AffectedPatchStatus because
        // affPatchJoinCriteria refers to Resource.RESOURCE_ID.
        affectedPatchesQuery.addJoin(resourceJoin);
        affectedPatchesQuery.addJoin(collnPatchJoin);
        affectedPatchesQuery.addJoin(affPatchJoin);
        affectedPatchesQuery.addJoin(patchJoin);

        /*
         * Get the patchTypes for which Supersedence needs to be performed
         */
        int[] supportedTypes = SupportedPatchTypes();
        // The helper receives the query, the Patch.PATCHID column and the types from
        // SupportedPatchTypes. The criteria it returns becomes the inner join condition to
        // PMPatchType, so a patch that fails it is left out of all three counts.
        Criteria supersedCriteria = SupersedeUtil.joinSupersedeExtension(affectedPatchesQuery,patchIDCol,supportedTypes);

        Join patchTypeJoin = new Join(Table.getTable("Patch"), Table.getTable("PMPatchType"), supersedCriteria, Join.INNER_JOIN);
        affectedPatchesQuery.addJoin(patchTypeJoin);

        affectedPatchesQuery.addJoin(installPatchJoin);

        // Only AffectedPatchStatus rows at STATUS_ID 202 or 201 reach the grouping. Every
        // surviving row therefore falls into exactly one of the two case expressions below.
        Criteria affectedStatusCriteria = new Criteria(Column.getColumn("AffectedPatchStatus", "STATUS_ID"), new int[]{202,201}, QueryConstants.IN);
        affectedPatchesQuery.setCriteria(affectedStatusCriteria);

        // Aliased Resource.RESOURCE_ID so the outer queries can join on it by that name. It is
        // both the group key and the first select column.
        Column resourceIDCol = Column.getColumn("Resource", "RESOURCE_ID", "Resource.RESOURCE_ID");

        //Group by resource_id
        ArrayList<Column> groupByColumns = new ArrayList<>();
        groupByColumns.add(resourceIDCol);
        affectedPatchesQuery.setGroupByClause(new GroupByClause(groupByColumns));

        //Missing,Installed
        Criteria missingPatchesCriteria = new Criteria(Column.getColumn("AffectedPatchStatus","STATUS_ID"), 202, QueryConstants.EQUAL);
        Criteria installedPatchesCriteria = new Criteria(Column.getColumn("AffectedPatchStatus","STATUS_ID"), 201, QueryConstants.EQUAL);

        // Each CASE yields 1 for a match and null otherwise. COUNT skips nulls, so counting the
        // CASE gives the number of matching rows per resource.
        CaseExpression missingPatchesColumn =  new CaseExpression("MISSING");
        missingPatchesColumn.addWhen(missingPatchesCriteria, 1);
        missingPatchesColumn.elseVal(null);

        CaseExpression installedPatchesColumn =  new CaseExpression("INSTALLED");
        installedPatchesColumn.addWhen(installedPatchesCriteria, 1);
        installedPatchesColumn.elseVal(null);

        //Failed
        Column deployFailedColumn = new Column("InstallPatchStatus", "DEPLOY_STATUS_ID", "FAILED").count();
        deployFailedColumn.setColumnAlias("FAILED");
        deployFailedColumn.setDataType("INTEGER");

        // The alias and INTEGER type on each count give the derived table typed columns named
        // MISSING, INSTALLED and FAILED, which the affPatch columns in the outer queries read.
        Column missingPatchesCount = missingPatchesColumn.count();
        missingPatchesCount.setColumnAlias("MISSING");
        missingPatchesCount.setDataType("INTEGER");

        Column installedPatchesCount = installedPatchesColumn.count();
        installedPatchesCount.setColumnAlias("INSTALLED");
        installedPatchesCount.setDataType("INTEGER");


        affectedPatchesQuery.addSelectColumn(resourceIDCol);
        affectedPatchesQuery.addSelectColumn(missingPatchesCount);
        affectedPatchesQuery.addSelectColumn(installedPatchesCount);
        affectedPatchesQuery.addSelectColumn(deployFailedColumn);
        return affectedPatchesQuery;
    }

    /**
     * Builds a single-level counterpart of the inner and outer queries. The same tables are joined
     * directly to Resource instead of to the derived table, and the select list has the same
     * aliases in the same order. In the shown code its result is passed only to rearrangeJoins in
     * getSelectQuery.
     */
    protected SelectQuery getReferenceQuery(){

        Long collectionId = fetchCollectionIDFromViewContext();

        SelectQuery referenceQuery = new SelectQueryImpl(Table.getTable("Collection"));
        Long customerId = CustomerInfoUtil.getInstance().getCustomerId();

        Criteria collnToResourceJoinCriteria = new Criteria(Column.getColumn("Collection", "COLLECTION_ID"), Column.getColumn("CollnToResources", "COLLECTION_ID"), QueryConstants.EQUAL);
        collnToResourceJoinCriteria = collnToResourceJoinCriteria.and(new Criteria(Column.getColumn("Collection", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL));

        Criteria resourceJoinCriteria = new Criteria(Column.getColumn("CollnToResources", "RESOURCE_ID"), Column.getColumn("Resource", "RESOURCE_ID"), QueryConstants.EQUAL);
        resourceJoinCriteria = resourceJoinCriteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));

        Criteria managedCompJoinCriteria = new Criteria(Column.getColumn("CollnToResources", "RESOURCE_ID"), Column.getColumn("ManagedComputer", "RESOURCE_ID"), QueryConstants.EQUAL);
        // This MANAGED_STATUS condition appears only here, not in getBaseQuery.
        managedCompJoinCriteria = managedCompJoinCriteria.and(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, QueryConstants.EQUAL));

        Join collnToResourceJoin = new Join(Table.getTable("Collection"), Table.getTable("CollnToResources"), collnToResourceJoinCriteria, Join.INNER_JOIN);
        Join resourceJoin = new Join(Table.getTable("CollnToResources"), Table.getTable("Resource"), resourceJoinCriteria, Join.INNER_JOIN);
        Join managedComputerJoin = new Join(Table.getTable("CollnToResources"), Table.getTable("ManagedComputer"), managedCompJoinCriteria, Join.INNER_JOIN);

        Criteria deploymentLogsCriteria = new Criteria(new Column("Collection", "COLLECTION_ID"), Column.getColumn("DeploymentLogs", "COLLECTION_ID"), QueryConstants.EQUAL);
        deploymentLogsCriteria = deploymentLogsCriteria.and(new Criteria(new Column("Resource", "RESOURCE_ID"), Column.getColumn("DeploymentLogs", "RESOURCE_ID"), QueryConstants.EQUAL));

        Join osInfoJoin = new Join(Table.getTable("Resource"), Table.getTable("PatchMgmtOSInfo"), new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
        Join branchMemberJoin = new Join(Table.getTable("Resource"), Table.getTable("BranchMemberResourceRel"), new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN);
        Join agentContactJoin = new Join(Table.getTable("Resource"), Table.getTable("AgentContact"), new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN);
        Join resMacIPJoin = new Join(Table.getTable("Resource"), Table.getTable("ResourceMACIP"), new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN);
        Join coomputerJoin = new Join(Table.getTable("Resource"), Table.getTable("Computer"), new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN);
        Join resLiveJoin = new Join(Table.getTable("Resource"), Table.getTable("ResourceLiveStatus"), new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN);
        Join liveSettingJoin = new Join(Table.getTable("Resource"), Table.getTable("LiveStatusSettings"), new String[]{"CUSTOMER_ID"}, new String[]{"CUSTOMER_ID"}, Join.LEFT_JOIN);
        // Left join from Collection that also matches the resource through deploymentLogsCriteria,
        // the same pairing that deployLogJoin uses in getMetaQuery.
        Join deployLogJoin = new Join(Table.getTable("Collection"), Table.getTable("DeploymentLogs"), deploymentLogsCriteria, Join.LEFT_JOIN);

        Join branchOfficeJoin = new Join(Table.getTable("BranchMemberResourceRel"), Table.getTable("BranchOfficeDetails"), new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.LEFT_JOIN);

        Join osFamilyJoin = new Join(Table.getTable("Computer"), Table.getTable("OSFamily"), new String[]{"OSFAMILY_ID"}, new String[]{"OSFAMILY_ID"}, Join.LEFT_JOIN);
        Join osPlatformJoin = new Join(Table.getTable("Computer"), Table.getTable("OSPlatformType"), new String[]{"OS_PLATFORM"}, new String[]{"OS_PLATFORM_ID"}, Join.LEFT_JOIN);
        Join oslanguageJoin = new Join(Table.getTable("PatchMgmtOSInfo"), Table.getTable("OSLanguage"), new String[]{"LANGUAGEID"}, new String[]{"LANGUAGEID"}, Join.LEFT_JOIN);

        DerivedTable affectedPatchesDTable = new DerivedTable("affPatch", getAffectedPatchesSubQuery());
        // The right-side key is the subquery's Resource.RESOURCE_ID alias; the left side here is
        // the plain Resource table.
        Join affectedPatchesJoin = new Join(Table.getTable("Resource"), affectedPatchesDTable, new String[]{"RESOURCE_ID"}, new String[]{"Resource.RESOURCE_ID"}, Join.LEFT_JOIN);

        // As in getBaseQuery, each join's left table, such as BranchMemberResourceRel, Computer or
        // PatchMgmtOSInfo, is added before the joins that hang off it.
        referenceQuery.addJoin(collnToResourceJoin);
        referenceQuery.addJoin(resourceJoin);
        referenceQuery.addJoin(managedComputerJoin);
        referenceQuery.addJoin(osInfoJoin);
        referenceQuery.addJoin(branchMemberJoin);
        referenceQuery.addJoin(branchOfficeJoin);
        referenceQuery.addJoin(agentContactJoin);
        referenceQuery.addJoin(resMacIPJoin);
        referenceQuery.addJoin(coomputerJoin);
        referenceQuery.addJoin(osFamilyJoin);
        referenceQuery.addJoin(osPlatformJoin);
        referenceQuery.addJoin(oslanguageJoin);
        referenceQuery.addJoin(resLiveJoin);
        referenceQuery.addJoin(liveSettingJoin);
        referenceQuery.addJoin(deployLogJoin);
        referenceQuery.addJoin(affectedPatchesJoin);

        Column missingPatchesCountCol = new Column(affectedPatchesDTable.getTableAlias(), "MISSING", "affPatch.MISSING");
        Column installedPatchesCountCol = new Column(affectedPatchesDTable.getTableAlias(), "INSTALLED", "affPatch.INSTALLED");
        Column failedPatchesCountCol = new Column(affectedPatchesDTable.getTableAlias(), "FAILED", "affPatch.FAILED");

        referenceQuery.addSelectColumn(Column.getColumn("OSFamily", "OSFLAVOR_ID", "OSFamily.OSFLAVOR_ID"));
        referenceQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID", "Resource.RESOURCE_ID"));
        referenceQuery.addSelectColumn(Column.getColumn("Resource", "NAME", "Resource.NAME"));
        referenceQuery.addSelectColumn(Column.getColumn("AgentContact", "LOGGED_ON_USERS", "AgentContact.LOGGED_ON_USERS"));
        referenceQuery.addSelectColumn(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME", "Resource.DOMAIN_NETBIOS_NAME"));
        referenceQuery.addSelectColumn(Column.getColumn("PatchMgmtOSInfo", "OS_NAME", "PatchMgmtOSInfo.OS_NAME"));
        referenceQuery.addSelectColumn(Column.getColumn("PatchMgmtOSInfo", "SERVICE_PACK", "PatchMgmtOSInfo.SERVICE_PACK"));
        referenceQuery.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME", "BranchOfficeDetails.BRANCH_OFFICE_NAME"));
        referenceQuery.addSelectColumn(Column.getColumn("AgentContact", "LAST_BOOTUP_TIME", "AgentContact.LAST_BOOTUP_TIME"));
        referenceQuery.addSelectColumn(Column.getColumn("AgentContact", "LAST_DS_CONTACT_TIME", "AgentContact.LAST_DS_CONTACT_TIME"));
        referenceQuery.addSelectColumn(Column.getColumn("ResourceMACIP", "IP_ADDRESS", "ResourceMACIP.IP_ADDRESS"));
        referenceQuery.addSelectColumn(Column.getColumn("OSPlatformType", "OS_PLATFORM_NAME", "OSPlatformType.OS_PLATFORM_NAME"));
        referenceQuery.addSelectColumn(Column.getColumn("OSLanguage", "I18N", "OSLanguage.I18N"));
        referenceQuery.addSelectColumn(Column.getColumn("CollnToResources", "STATUS", "CollnToResources.STATUS"));
        referenceQuery.addSelectColumn(Column.getColumn("CollnToResources", "REMARKS", "CollnToResources.REMARKS"));
        referenceQuery.addSelectColumn(Column.getColumn("CollnToResources", "REMARKS_ARGS", "CollnToResources.REMARKS_ARGS"));
        referenceQuery.addSelectColumn(Column.getColumn("ResourceLiveStatus", "STATUS", "ResourceLiveStatus.STATUS"));
        referenceQuery.addSelectColumn(Column.getColumn("ResourceLiveStatus", "STATUS_UPDATE_TIME", "ResourceLiveStatus.STATUS_UPDATE_TIME"));
        referenceQuery.addSelectColumn(Column.getColumn("LiveStatusSettings", "LAST_SYNC_TIME", "LiveStatusSettings.LAST_SYNC_TIME"));
        referenceQuery.addSelectColumn(missingPatchesCountCol);
        referenceQuery.addSelectColumn(installedPatchesCountCol);
        referenceQuery.addSelectColumn(failedPatchesCountCol);
        referenceQuery.addSelectColumn(Column.getColumn("Computer", "OS_PLATFORM", "Computer.OS_PLATFORM"));
        referenceQuery.addSelectColumn(Column.getColumn("ManagedComputer", "FRIENDLY_NAME", "ManagedComputer.FRIENDLY_NAME"));

        referenceQuery.addSelectColumn(Column.getColumn("Collection", "COLLECTION_ID", "Collection.COLLECTION_ID"));
        referenceQuery.addSelectColumn(Column.getColumn("Collection", "MODIFIED_TIME", "Collection.MODIFIED_TIME"));
        referenceQuery.addSelectColumn(Column.getColumn("DeploymentLogs", "STATUS_VERSION", "DeploymentLogs.STATUS_VERSION"));
        referenceQuery.addSelectColumn(Column.getColumn("DeploymentLogs", "CHECKSUM", "DeploymentLogs.CHECKSUM"));
        referenceQuery.addSelectColumn(Column.getColumn("DeploymentLogs", "CHECKSUM_TYPE", "DeploymentLogs.CHECKSUM_TYPE"));
        referenceQuery.addSelectColumn(Column.getColumn("DeploymentLogs", "DEPLOYMENT_LOG_PATH", "DeploymentLogs.DEPLOYMENT_LOG_PATH"));

        return referenceQuery;
    }

    /**
     * Applies the request filters, the search criteria and the sort order to the query.
     *
     * @param metaQuery The Generated SelectQuery according to filters applied
     * @param viewCtx   The ViewContext for a particular View
     */
    @Override
	public void setCriteria(SelectQuery metaQuery, ViewContext viewCtx) {
		HttpServletRequest request = viewCtx.getRequest();

        // Each filter is optional: an absent parameter adds nothing, and the filters that are
        // present are ANDed together. Example: domain=SALES with liveStatus=-1 gives only the
        // domain test, because -1 is skipped below.
        String domain = request.getParameter("domain");
        String branchOffice = request.getParameter("branchOffice");
        String liveStatus = request.getParameter("liveStatus");

		try {
			// The filters name Resource, BranchOfficeDetails and ResourceLiveStatus, which are
			// joined only in the inner query. They therefore go into the query that
			// getBaseQueryFromMetaQuery returns, not into metaQuery.
			SelectQuery baseQuery = getBaseQueryFromMetaQuery(metaQuery);
			Criteria baseQueryCriteria = baseQuery.getCriteria();

            Criteria filterCriteria = null;

            if (domain != null) {
                filterCriteria = new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domain, QueryConstants.EQUAL);
            }
            if (branchOffice != null) {
                // Long.parseLong throws on a non-numeric value. The outer catch then logs it, and
                // the search, sort and super.setCriteria steps are all skipped.
                Criteria branchOfficeCriteria = new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"), Long.parseLong(branchOffice), QueryConstants.EQUAL);
                filterCriteria = filterCriteria == null ? branchOfficeCriteria : filterCriteria.and(branchOfficeCriteria);
            }
            // A liveStatus of -1 is treated the same as an absent parameter.
            if (liveStatus != null && !("-1".equals(liveStatus))) {
                Criteria liveStatusCriteria = new Criteria(Column.getColumn("ResourceLiveStatus", "STATUS"), Long.parseLong(liveStatus), QueryConstants.EQUAL);
                filterCriteria = filterCriteria == null ? liveStatusCriteria : filterCriteria.and(liveStatusCriteria);
            }

			if (filterCriteria != null) {
			    LOGGER.log(Level.INFO, "Filter criteria of testGroupViewForSystems view : {0}", filterCriteria);
                // The filters are ANDed onto any criteria the base query already has, or become
                // its criteria when it has none.
                baseQueryCriteria = (baseQueryCriteria == null) ? filterCriteria : baseQueryCriteria.and(filterCriteria);
				baseQuery.setCriteria(baseQueryCriteria);
			}

			/* Add search criteria */
			setSearchCriteria(metaQuery, viewCtx);

			/* Add sort columns */
			String sortColumnName = request.getParameter("_SB");
			String sortOrder = request.getParameter("_SO");
			// Without _SB, the default sort configured in the first ACTableViewConfig row is used.
			// That default replaces _SO as well, even when _SO was sent.
			if (sortColumnName == null) {
				Row tableRow = viewCtx.getModel().getViewConfiguration().getFirstRow("ACTableViewConfig");
				sortColumnName = (String) tableRow.get(13);
				sortOrder = (String) tableRow.get(14);
			}

            // The three affPatch count columns get their own sort handling. Every other column
            // goes to the inherited setColumnSort.
            if("affPatch.MISSING".equals(sortColumnName) || "affPatch.INSTALLED".equals(sortColumnName) || "affPatch.FAILED".equals(sortColumnName))
            {
                boolean isAscOrder = false;
                // Only A or ASC mean ascending; null or any other value sorts descending.
                if (sortOrder != null && (sortOrder.equals("A") || sortOrder.equals("ASC"))) {
                    isAscOrder = true;
                }

                Column missingPatchesCountColumn = new Column("affPatch", "MISSING", "affPatch.MISSING");
                Column installedPatchesCountColumn = new Column("affPatch", "INSTALLED", "affPatch.INSTALLED");
                Column failedPatchesCountColumn = new Column("affPatch", "FAILED", "affPatch.FAILED");

                //Remove the affPatch columns in baseQuery
                baseQuery.removeSelectColumn(missingPatchesCountColumn);
                baseQuery.removeSelectColumn(installedPatchesCountColumn);
                baseQuery.removeSelectColumn(failedPatchesCountColumn);

                // Unqualified columns named after the count aliases set in
                // getAffectedPatchesSubQuery, each then wrapped in the SURROUND_WITH_QUOTES
                // function.
                Column missingPatchesCountCol = new Column(null, "MISSING", "MISSING");
                Column installedPatchesCountCol = new Column(null, "INSTALLED", "INSTALLED");
                Column failedPatchesCountCol = new Column(null, "FAILED", "FAILED");

                Column missingPatchesAliasCol = Column.createFunction("SURROUND_WITH_QUOTES", new Object[]{missingPatchesCountCol});
                missingPatchesAliasCol.setDataType("INTEGER");
                Column installedPatchesAliasCol = Column.createFunction("SURROUND_WITH_QUOTES", new Object[]{installedPatchesCountCol});
                installedPatchesAliasCol.setDataType("INTEGER");
                Column failedPatchesAliasCol = Column.createFunction("SURROUND_WITH_QUOTES", new Object[]{failedPatchesCountCol});
                failedPatchesAliasCol.setDataType("INTEGER");

                // The CASE turns a null count into 0 and otherwise returns the count, so resources
                // with no affPatch row sort as zero instead of following the database's null
                // ordering. Example: counts 3, null and 1 sort ascending as 0, 1, 3.
                Criteria missingPatchesEmptyCriteria = new Criteria(missingPatchesAliasCol, null, QueryConstants.EQUAL);
                CaseExpression missingPatchesCECol = new CaseExpression("affPatch.MISSING");
                missingPatchesCECol.addWhen(missingPatchesEmptyCriteria, 0);
                missingPatchesCECol.elseVal(missingPatchesAliasCol);
                missingPatchesCECol.setDataType("INTEGER");

                Criteria installedPatchesEmptyCriteria = new Criteria(installedPatchesAliasCol, null, QueryConstants.EQUAL);
                CaseExpression installedPatchesCECol = new CaseExpression("affPatch.INSTALLED");
                installedPatchesCECol.addWhen(installedPatchesEmptyCriteria, 0);
                installedPatchesCECol.elseVal(installedPatchesAliasCol);
                installedPatchesCECol.setDataType("INTEGER");

                Criteria failedPatchesEmptyCriteria = new Criteria(failedPatchesAliasCol, null, QueryConstants.EQUAL);
                CaseExpression failedPatchesCECol = new CaseExpression("affPatch.FAILED");
                failedPatchesCECol.addWhen(failedPatchesEmptyCriteria, 0);
                failedPatchesCECol.elseVal(failedPatchesAliasCol);
                failedPatchesCECol.setDataType("INTEGER");

                baseQuery.addSelectColumn(missingPatchesCECol);
                baseQuery.addSelectColumn(installedPatchesCECol);
                baseQuery.addSelectColumn(failedPatchesCECol);

                // The enclosing if ensures that one of the three cases matches. The base query
                // sorts on the case expression and metaQuery sorts on the derived column
                // baseQuery.affPatch.X, so the order is set at both levels.
                switch (sortColumnName) {
                    case "affPatch.MISSING":
                        baseQuery.addSortColumn(new SortColumn(missingPatchesCECol, isAscOrder));
                        metaQuery.addSortColumn(new SortColumn(new Column("baseQuery","affPatch.MISSING"), isAscOrder));
                        break;
                    case "affPatch.INSTALLED":
                        baseQuery.addSortColumn(new SortColumn(installedPatchesCECol, isAscOrder));
                        metaQuery.addSortColumn(new SortColumn(new Column("baseQuery","affPatch.INSTALLED"), isAscOrder));
                        break;
                    case "affPatch.FAILED":
                        baseQuery.addSortColumn(new SortColumn(failedPatchesCECol, isAscOrder));
                        metaQuery.addSortColumn(new SortColumn(new Column("baseQuery","affPatch.FAILED"), isAscOrder));
                        break;
                    default:
                        break;
                }
            }
            else{
                setColumnSort(metaQuery, viewCtx);
            }

			// The inherited criteria handling is given the base query rather than metaQuery, so it
			// applies at the inner level, like the filters above.
			super.setCriteria(baseQuery, viewCtx);

			// Logs the full SQL of metaQuery after all changes. An exception anywhere in the try
			// is logged and not rethrown, so the query keeps whatever was applied before the
			// failure.
			LOGGER.log(Level.INFO, "Criteria added to testGroupSystemsView query : {0}", RelationalAPI.getInstance().getSelectSQL(metaQuery));
		} catch (final Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while setting criteria to TestGroupViewForSystems query : {0}", e);
		}

	}

	/**
	 * Reads the collection id from the collId request parameter, falling back to the collId
	 * request attribute. A missing attribute becomes the string null through String.valueOf and
	 * fails Long.parseLong like any non-numeric value. That NumberFormatException is logged and
	 * rethrown as a RuntimeException, which stops the query build. Example: collId=42 gives 42L.
	 * The method also throws when viewContext is still null.
	 */
	private Long fetchCollectionIDFromViewContext() {
	    try {
		    if (viewContext == null) {
			    throw new RuntimeException("View Context is empty for TestGroupSystemsView");
		    }
		    HttpServletRequest request = viewContext.getRequest();
		    Long collId = Long.parseLong(request.getParameter("collId") != null ? request.getParameter("collId") : String.valueOf(request.getAttribute("collId")));
		    return collId;
        } catch (NumberFormatException ex) {
	        LOGGER.log(Level.SEVERE, "Invalid Collection Id provided in request : {0}", ex.getMessage());
	        throw new RuntimeException("Exception occurred while fetching Collection Id from request : {0}", ex);
        }
	}

    /**
     * Stores viewCtx in the viewContext field before anything reads the collection id, then takes
     * the custom view id from the first ACTableViewConfig row. It builds the query through
     * getSelectQuery and logs its SQL. The other builders depend on this method running first.
     */
    protected SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
	    viewContext = viewCtx;
        DataObject tableViewDO = viewCtx.getModel().getViewConfiguration();
        final Object customViewId = tableViewDO.getFirstValue("ACTableViewConfig", 2);
        SelectQuery query = this.getSelectQuery(customViewId, viewCtx);
        LOGGER.log(Level.INFO, "View query for testGroupViewForSystem view : {0}", RelationalAPI.getInstance().getSelectSQL(query));

        return query;

    }

    /*
     * Get the patch Types for which supersedence should be performed
     */
    public int[] SupportedPatchTypes() {
        // Defaults to types 0 and 6. When the PatchDBDetails parameter
        // DISABLE_PARTIALLY_SUPERCEDED is exactly true, only 0 is kept. A lookup failure is logged
        // at INFO and the default pair is returned. getAffectedPatchesSubQuery calls this on every
        // build.
        int[] supported = {0, 6};
        try {
            String fullySupercededAlone = getPatchDBParameter("DISABLE_PARTIALLY_SUPERCEDED");
            // The comparison is case-sensitive, so values such as True or TRUE keep the default
            // pair.
            if (fullySupercededAlone != null && fullySupercededAlone.equals("true")) {
                supported = new int[]{0};
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception occurred while getting supportedpatchtypes", e);
        }
        return supported;
    }

    /**
     * Looks up PatchDBDetails rows by PARAM_NAME and returns the PARAM_VALUE of the first row. It
     * returns null when no row matches, and also when the lookup throws, after logging at WARNING,
     * so a caller sees null in both cases.
     */
    public String getPatchDBParameter(String paramKey) {
        try {
            Column col = Column.getColumn("PatchDBDetails", "PARAM_NAME");
            Criteria criteria = new Criteria(col, paramKey, QueryConstants.EQUAL, false);
            DataObject sharefolderDO = DataAccess.get("PatchDBDetails", criteria);
            if (sharefolderDO.isEmpty()) {
                return null;
            }
            Row sfrow = sharefolderDO.getFirstRow("PatchDBDetails");
            String paramValue = (String) sfrow.get("PARAM_VALUE");
            return paramValue;
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Caught exception while retrieving Patch DB Parameter:" + paramKey + " from DB.", ex);
        }
        return null;
    }
}
