/*
 * Builds the query behind a troubleshooting grid that lists, one row per machine, the machines
 * whose patch deployment for one collection failed in one error group, both taken from the
 * errorGroupID and collectionID request parameters. getSelectQuery checks the view request, builds
 * a grouped base query, passes it through getRBCAQuery and wraps it as the derived table
 * "baseQuery". getMetaQuery then joins display tables such as branch office, live status and fix
 * action around that derived table. A flat grouped reference query with the same filters goes with
 * the meta query to rearrangeJoins, whose result replaces the meta query when it is not null. The
 * extra tables and columns depend on the view's unique id, and getMetaQuery reads that id from the
 * viewCtxFromrequest field, which getSelectQuery must set first.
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
import com.me.uems.patch_mgmt.deployment.troubleshooting.util.SupersedeUtil;
import com.me.uems.patch_mgmt.deployment.troubleshooting.webclient.Util.DeploymentViewControllerUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.UnaryOperator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Extends the meta-query view action. fetchAndCacheSelectQuery and the framework reach this class
 * through getSelectQuery, and setCriteria adds search and sort to the query that getSelectQuery
 * returned.
 */
public class PostDeploymentTSMachineViewController extends DCMetaQueryVRAction {

    /**
     * Holds the view context of the query being built. getSelectQuery stores it before calling
     * getMetaQuery and getReferenceQuery, which read its unique id to choose view-specific joins.
     * It sits on the instance, so it always holds the context passed to the most recent
     * getSelectQuery call.
     */
    protected ViewContext viewCtxFromrequest = null;
    protected String Failed_Patch_Count_Table = "Failed_Patch_Count";
    protected String Failed_Patch_Count_Column = "FailedPatchCount";
    /**
     * Resolves to "Failed_Patch_Count.FailedPatchCount". getBaseQuery and getReferenceQuery alias
     * their patch counts with it, and getMetaQuery reads that alias back out of the derived table,
     * so every use has to keep the same string.
     */
    protected String Failed_Patch_Count_Column_Alias = Failed_Patch_Count_Table + "." + Failed_Patch_Count_Column;

    /**
     * Logs the built SQL and any exception caught while building, at INFO level.
     */
    Logger logger = Logger.getLogger(PostDeploymentTSMachineViewController.class.toString());

    /**
     * Runs the steps in a fixed order: validate, build the base query, apply getRBCAQuery, wrap
     * it, build the outer query, then build the reference query and rearrange. getMetaQuery
     * depends on the field set just before it, so that assignment must stay ahead of the call.
     */
    public SelectQuery getSelectQuery(Object customViewId, ViewContext viewCtx) throws Exception {
        // Runs outside any try block, so a validation failure propagates to the caller and no
        // query is built.
        new DeploymentViewControllerUtil().validateTSViewParamsAndUserAccess(viewCtx);

        SelectQuery metaquery = null;
        viewCtxFromrequest = viewCtx;
        SelectQuery subQuery = getBaseQuery(viewCtx);
        // The base query goes through getRBCAQuery before it is wrapped, so whatever that call
        // adds applies inside the derived table, before the per-machine grouping and counting.
        subQuery = getRBCAQuery(subQuery, viewCtx);
        // The alias "baseQuery" is repeated as a literal string in getMetaQuery's joins and column
        // lookups, so renaming it here means changing those strings too.
        DerivedTable subQueryTable = new DerivedTable("baseQuery", subQuery);
        metaquery = getMetaQuery(subQueryTable);
        // Rebuilds the same filters from the request parameters as a single flat query.
        // rearrangeJoins is given both queries, and a null result leaves the derived-table query
        // in place.
        SelectQuery referenceQuery = getReferenceQuery(viewCtx);
        SelectQuery rearrangedQuery = rearrangeJoins(metaquery, referenceQuery, viewCtx);
        if (rearrangedQuery != null) {
            metaquery = rearrangedQuery;
        }
        // getSelectSQL can throw here. Nothing catches it, so the exception reaches the caller
        // even though the query itself was already built.
        logger.log(Level.INFO, "PostDeploymentTSMachineViewController After Rearrange: {0}", RelationalAPI.getInstance().getSelectSQL(metaquery));

        return metaquery;
    }

    @Override
    public void setCriteria(SelectQuery metaQuery, ViewContext viewCtx) {
        setColumnSort(metaQuery, viewCtx);

        try {
            SelectQuery subQuery = getBaseQuery(viewCtx);

            // Search is added only when SEARCH_COLUMN and SEARCH_VALUE are both present and
            // non-empty. For example, a column name with an empty value adds no search criteria.
            if ((viewCtx.getRequest().getParameter("SEARCH_COLUMN")) != null
                    && (viewCtx.getRequest().getParameter("SEARCH_COLUMN").length() > 0)
                    && (viewCtx.getRequest().getParameter("SEARCH_VALUE")) != null
                    && (viewCtx.getRequest().getParameter("SEARCH_VALUE").length() > 0)) {
                setSearchCriteria(metaQuery,viewCtx);
            }

            setColumnSort(metaQuery, viewCtx);
            subQuery = DMViewRetriver.criteria(subQuery, viewCtx);
            String query = RelationalAPI.getInstance().getSelectSQL(metaQuery);
            logger.log(Level.INFO, "PostDeploymentTSMachineViewController SetCriteria() : {0}", query);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in PostDeploymentTSMachineViewController SetCriteria() : ", e);
        }
    }

    /**
     * Builds the per-machine aggregate that the outer query wraps. Joins are all inner, so every
     * one of them acts as a filter, and the group by makes one row per resource with its count of
     * failing patches.
     */
    protected SelectQuery getBaseQuery(ViewContext viewCtx) {
        HttpServletRequest request = viewCtx.getRequest();
        // Both parameters are parsed outside the try block. If either one is missing or not
        // numeric, the parse throws NumberFormatException to the caller instead of returning an
        // empty query.
        Integer errorGroupId = Integer.parseInt(request.getParameter("errorGroupID"));
        Long collectionId = Long.parseLong(request.getParameter("collectionID"));
        SelectQuery subQuery = null;
        // Any exception inside this block is logged. The method then returns the query as far as
        // it was built, or null if the query object itself could not be created.
        try {
            subQuery = new SelectQueryImpl(Table.getTable("CollnToResources"));

            // The collection id constant and the error group tests all sit in this inner join's
            // condition, so they work as row filters.
            Criteria criteriaForCollectionId = new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL);
            Criteria pdtforcollnJoinCriteria = new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"), Column.getColumn("PatchDeployedTimeForColln", "COLLECTION_ID"), QueryConstants.EQUAL);
            Criteria pdtcollnResJoinCriteria = new Criteria(Column.getColumn("CollnToResources", "RESOURCE_ID"), Column.getColumn("PatchDeployedTimeForColln", "RESOURCE_ID"), QueryConstants.EQUAL);
            Criteria pdtcollnPreCriteria = new Criteria(Column.getColumn("PatchDeployedTimeForColln", "PRE_ERROR_GROUP_ID"), 0, QueryConstants.EQUAL);
            Criteria pdtcollnPostCriteria = new Criteria(Column.getColumn("PatchDeployedTimeForColln", "POST_ERROR_GROUP_ID"), errorGroupId, QueryConstants.EQUAL);
            // Only resources of the requested collection survive this join, and only where the
            // deployment record has PRE_ERROR_GROUP_ID 0 and POST_ERROR_GROUP_ID equal to the
            // requested group.
            Join pdtfcollnJoin = new Join("CollnToResources", "PatchDeployedTimeForColln", criteriaForCollectionId.and(pdtforcollnJoinCriteria)
                    .and(pdtcollnResJoinCriteria).and(pdtcollnPreCriteria).and(pdtcollnPostCriteria), Join.INNER_JOIN);
            subQuery.addJoin(pdtfcollnJoin);

            // Inner joins to Resource and then ManagedComputer drop any collection resource that
            // lacks a row in either table.
            Join joinForResource = new Join("CollnToResources", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
            subQuery.addJoin(joinForResource);

            Join joinForMC = new Join("Resource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
            subQuery.addJoin(joinForMC);

            // Patches come from CollectionToPatch when isAPDCollection returns true, and otherwise
            // from the collection's configuration data through InstallPatchConfig. Each branch
            // ends with a join to Patch, so the joins after the branch can use Patch.PATCHID
            // either way.
            if (new ConfigurationUtil().isAPDCollection(collectionId)) {
                Criteria ctpCollectionJoin = new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"), Column.getColumn("CollectionToPatch", "COLLECTION_ID"), QueryConstants.EQUAL);
                Join join = new Join("CollnToResources", "CollectionToPatch", ctpCollectionJoin, Join.INNER_JOIN);
                subQuery.addJoin(join);

                Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
                // When the PATCH_APPROVAL setting is on for the current customer, an inner join to
                // CustomerPatchStatus keeps only patches with the approved status for that
                // customer. When it is off, every patch of the collection stays.
                boolean isManualApprovedEnabled = PatchUtil.getInstance().isgeneralPatchSettingsEnabled(customerId, "PATCH_APPROVAL");
                if (isManualApprovedEnabled) {
                    Criteria cpsJoinCri = new Criteria(Column.getColumn("CollectionToPatch", "PATCHID"), Column.getColumn("CustomerPatchStatus", "PATCH_ID"), QueryConstants.EQUAL);
                    Criteria customerIdCri = new Criteria(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"), CustomerInfoUtil.getInstance().getCustomerId(), QueryConstants.EQUAL);
                    Criteria approveCri = new Criteria(Column.getColumn("CustomerPatchStatus", "STATUS_ID"), DeploymentTSConstants.APPROVED_PATCH_STATUS, QueryConstants.EQUAL);
                    Join joinCPS = new Join("CollectionToPatch", "CustomerPatchStatus", cpsJoinCri.and(customerIdCri).and(approveCri), Join.INNER_JOIN);
                    subQuery.addJoin(joinCPS);
                }

                Criteria patchJoinCri = new Criteria(Column.getColumn("CollectionToPatch", "PATCHID"), Column.getColumn("Patch", "PATCHID"), QueryConstants.EQUAL);
                // Putting ISSUPERCEDED = 0 into the Patch join condition drops superseded patches
                // before the install status is matched.
                Criteria superSedCri = new Criteria(Column.getColumn("Patch", "ISSUPERCEDED"), 0, QueryConstants.EQUAL);
                Join patchJoin = new Join("CollectionToPatch", "Patch", patchJoinCri.and(superSedCri), Join.INNER_JOIN);
                subQuery.addJoin(patchJoin);
            } else {
                // In the non-APD branch, collection, configuration data and InstallPatchConfig are
                // linked by inner joins, so a collection without install-patch configuration
                // yields no rows.
                Join joinForCFGDATATOColl = new Join("CollnToResources", "CfgDataToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN);
                subQuery.addJoin(joinForCFGDATATOColl);

                Criteria criteriaForIPC = new Criteria(Column.getColumn("CfgDataToCollection", "CONFIG_DATA_ID"), Column.getColumn("InstallPatchConfig", "CONFIG_DATA_ID"), QueryConstants.EQUAL);
                Join ipcJoin = new Join("CfgDataToCollection", "InstallPatchConfig", criteriaForIPC, Join.INNER_JOIN);
                subQuery.addJoin(ipcJoin);

                Criteria patchJoinCri = new Criteria(Column.getColumn("InstallPatchConfig", "PATCH_ID"), Column.getColumn("Patch", "PATCHID"), QueryConstants.EQUAL);
                Criteria superSedCri = new Criteria(Column.getColumn("Patch", "ISSUPERCEDED"), 0, QueryConstants.EQUAL);
                Join patchJoin = new Join("InstallPatchConfig", "Patch", patchJoinCri.and(superSedCri), Join.INNER_JOIN);
                subQuery.addJoin(patchJoin);
            }
            // The install status is matched on both resource and patch, so each joined row is one
            // patch's status on one machine of the collection.
            Criteria ipsCollIDJoin = new Criteria(Column.getColumn("CollnToResources", "RESOURCE_ID"), Column.getColumn("InstallPatchStatus", "RESOURCE_ID"), QueryConstants.EQUAL);
            Criteria ipsResJoin = new Criteria(Column.getColumn("Patch", "PATCHID"), Column.getColumn("InstallPatchStatus", "PATCH_ID"), QueryConstants.EQUAL);
            Join joinForIps = new Join("CollnToResources", "InstallPatchStatus", ipsCollIDJoin.and(ipsResJoin), Join.INNER_JOIN);
            subQuery.addJoin(joinForIps);

            // The install error code must belong to the requested error group. The group is
            // therefore checked both on the deployment record and on each patch's own error.
            Criteria ipsJoinCri = new Criteria(Column.getColumn("InstallPatchStatus", "ERROR_CODE"), Column.getColumn("EPMErrorCodes", "ERROR_ID"), QueryConstants.EQUAL);
            Criteria errorGroupCri = new Criteria(Column.getColumn("EPMErrorCodes", "ERROR_GROUP_ID"), errorGroupId, QueryConstants.EQUAL);
            Join joinForErrorGroup = new Join("InstallPatchStatus", "EPMErrorCodes", ipsJoinCri.and(errorGroupCri), Join.INNER_JOIN);
            subQuery.addJoin(joinForErrorGroup);

            // Also requires an AffectedPatchStatus row for the same resource and patch with
            // STATUS_ID 202. A failing patch without that status drops out of the count.
            Criteria apsResJoinCri = new Criteria(Column.getColumn("InstallPatchStatus", "RESOURCE_ID"), Column.getColumn("AffectedPatchStatus", "RESOURCE_ID"), QueryConstants.EQUAL);
            Criteria apsPatchJoinCri = new Criteria(Column.getColumn("InstallPatchStatus", "PATCH_ID"), Column.getColumn("AffectedPatchStatus", "PATCH_ID"), QueryConstants.EQUAL);
            Criteria apsMissingPatchCri = new Criteria(Column.getColumn("AffectedPatchStatus", "STATUS_ID"), 202, QueryConstants.EQUAL);
            Join joinForAPS = new Join("InstallPatchStatus", "AffectedPatchStatus", apsResJoinCri.and(apsPatchJoinCri).
                    and(apsMissingPatchCri), Join.INNER_JOIN);
            subQuery.addJoin(joinForAPS);

            // The same isAPDCollection test is repeated because SupersedeUtil must be given the
            // patch column of the table that this branch actually joined. Using the
            // CollectionToPatch column in the other branch would name a table that is not in the
            // query.
            if (new ConfigurationUtil().isAPDCollection(collectionId)) {
                SupersedeUtil.joinSupersedeExtensionWithoutPatchJoin(subQuery, Column.getColumn("CollectionToPatch", "PATCHID"), UnaryOperator.identity());
            } else {
                SupersedeUtil.joinSupersedeExtensionWithoutPatchJoin(subQuery, Column.getColumn("InstallPatchConfig", "PATCH_ID"), UnaryOperator.identity());
            }

            // Grouping by resource id makes one row per machine. For example, a machine with three
            // qualifying patch rows collapses into one row with a count of 3.
            GroupByClause groupByClause = new GroupByClause(Arrays.asList(new Column[]{Column.getColumn("CollnToResources", "RESOURCE_ID")}));
            subQuery.setGroupByClause(groupByClause);

            ArrayList selectColumns = new ArrayList();

            Column columnForCollResesourceID = new Column("CollnToResources", "RESOURCE_ID");
            // These dotted aliases become the column names of the derived table, and getMetaQuery
            // addresses them by name, for example "Resource.RESOURCE_ID" under "baseQuery".
            columnForCollResesourceID.setColumnAlias("CollnToResources.RESOURCE_ID");
            selectColumns.add(columnForCollResesourceID);

            // MAX is there only to satisfy the group by. Each of these Resource columns has a
            // single value per resource, so MAX returns that value.
            Column columnResourceID = new Column("Resource", "RESOURCE_ID", "Resource.RESOURCE_ID").maximum();
            columnResourceID.setColumnAlias("Resource.RESOURCE_ID");
            selectColumns.add(columnResourceID);

            Column customerID = new Column("Resource", "CUSTOMER_ID", "Resource.CUSTOMER_ID").maximum();
            customerID.setColumnAlias("Resource.CUSTOMER_ID");
            selectColumns.add(customerID);

            Column columnResourceName = new Column("Resource", "NAME", "Resource.NAME").maximum();
            columnResourceName.setColumnAlias("Resource.NAME");
            selectColumns.add(columnResourceName);

            Column columnForDomainName = new Column("Resource", "DOMAIN_NETBIOS_NAME", "Resource.DOMAIN_NETBIOS_NAME").maximum();
            columnForDomainName.setColumnAlias("Resource.DOMAIN_NETBIOS_NAME");
            selectColumns.add(columnForDomainName);

            // Every row in a group matched the same requested error group, so MAX yields that
            // group id. The outer query uses it to look up fix actions.
            Column columnForErrorGroupId = new Column("EPMErrorCodes", "ERROR_GROUP_ID", "EPMErrorCodes.ERROR_GROUP_ID").maximum();
            columnForErrorGroupId.setColumnAlias("EPMErrorCodes.ERROR_GROUP_ID");
            selectColumns.add(columnForErrorGroupId);

            // Counts distinct patch ids. If patch A appears in two joined rows and patch B in one,
            // the machine's count is 2, not 3.
            Column failedPatchCount = new Column("InstallPatchStatus", "PATCH_ID").distinct().count();
            failedPatchCount.setColumnAlias(Failed_Patch_Count_Column_Alias);
            selectColumns.add(failedPatchCount);

            subQuery.addSelectColumns(selectColumns);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception PostDeploymentTSMachineViewController getBaseQuery() : ", e);
        }
        return subQuery;
    }

    /**
     * Wraps the derived table and adds display joins and columns, reading the view id from
     * viewCtxFromrequest. If that field is still null, the NullPointerException is caught and
     * logged, and the method returns a query over the derived table without these joins or
     * columns.
     */
    protected SelectQuery getMetaQuery(DerivedTable baseQuery) {

        SelectQuery metaQuery = new SelectQueryImpl(baseQuery);
        try {
            // The reboot-pending view adds inner joins to AgentContact and
            // ResourceDeploymentStatus, so machines without rows in those tables are not listed in
            // that view.
            if (viewCtxFromrequest.getUniqueId().equalsIgnoreCase("RebootPendingMachinesView")) {
                // The left column name "Resource.RESOURCE_ID" is the alias that getBaseQuery gave
                // the derived table's column, matched here against the physical RESOURCE_ID
                // column.
                metaQuery.addJoin(new Join(baseQuery, Table.getTable("AgentContact"), new String[]{"Resource.RESOURCE_ID"}, new String[]{"RESOURCE_ID"},
                        Join.INNER_JOIN));
                metaQuery.addJoin(new Join(baseQuery, Table.getTable("ResourceDeploymentStatus"), new String[]{"Resource.RESOURCE_ID"}, new String[]{"RESOURCE_ID"},
                        Join.INNER_JOIN));
            }
            // The download-failure view adds an inner join to PatchMgmtOSInfo for its OS name and
            // service pack columns.
            if (viewCtxFromrequest.getUniqueId().equalsIgnoreCase("PatchDownloadFailedInAgentView")) {
                metaQuery.addJoin(new Join(baseQuery, Table.getTable("PatchMgmtOSInfo"), new String[]{"Resource.RESOURCE_ID"}, new String[]{"RESOURCE_ID"},
                        Join.INNER_JOIN));
            }
            // Computer and branch membership are inner joins for every view, so a machine with no
            // Computer row or no branch membership row is not listed.
            metaQuery.addJoin(new Join(baseQuery, Table.getTable("Computer"), new String[]{"Resource.RESOURCE_ID"}, new String[]{"RESOURCE_ID"},
                    Join.INNER_JOIN));
            metaQuery.addJoin(new Join(baseQuery, Table.getTable("BranchMemberResourceRel"), new String[]{"Resource.RESOURCE_ID"}, new String[]{"RESOURCE_ID"},
                    Join.INNER_JOIN));
            metaQuery.addJoin(new Join("BranchMemberResourceRel", "BranchOfficeDetails", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"},
                    Join.INNER_JOIN));

            // Only the reboot-pending view joins distribution servers. The joins are left joins,
            // so a machine whose branch has no distribution server keeps its row with a null
            // DsResource.NAME.
            if (viewCtxFromrequest.getUniqueId().equalsIgnoreCase("RebootPendingMachinesView")) {
                metaQuery.addJoin(new Join("BranchOfficeDetails", "DisServerDetails", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"},
                        Join.LEFT_JOIN));
                Criteria dsResJoinCrit = new Criteria(Column.getColumn("DisServerDetails", "RESOURCE_ID"), Column.getColumn("DsResource", "RESOURCE_ID"), QueryConstants.EQUAL);
                // The five-argument join reads Resource under the alias DsResource, so the
                // server's own name can be read without clashing with the machine's Resource
                // columns already inside baseQuery.
                metaQuery.addJoin(new Join("DisServerDetails", "DisServerDetails", "Resource", "DsResource", dsResJoinCrit, Join.LEFT_JOIN));
            }

            // Live status settings are matched by customer and live status by resource, both as
            // left joins. Machines without those rows show null live status columns instead of
            // being dropped.
            metaQuery.addJoin(new Join("baseQuery", "LiveStatusSettings", new String[]{"Resource.CUSTOMER_ID"}, new String[]{"CUSTOMER_ID"},
                    Join.LEFT_JOIN));
            metaQuery.addJoin(new Join("baseQuery", "ResourceLiveStatus", new String[]{"Resource.RESOURCE_ID"}, new String[]{"RESOURCE_ID"},
                    Join.LEFT_JOIN));

            // The ACTION_ID IN (1, 2) test sits inside the left join condition, not in a where
            // clause. An error group with no such action keeps the machine row and returns a null
            // FIX_ID.
            Criteria criForFix = new Criteria(Column.getColumn("EPMErrorActionToFix", "ACTION_ID"), new int[]{1, 2}, QueryConstants.IN);
            Criteria criForJoinWithEPMEC = new Criteria(Column.getColumn("baseQuery", "EPMErrorCodes.ERROR_GROUP_ID"), Column.getColumn("EPMErrorActionToFix", "ERROR_GROUP_ID"), QueryConstants.EQUAL);
            metaQuery.addJoin(new Join(baseQuery, Table.getTable("EPMErrorActionToFix"), criForJoinWithEPMEC.and(criForFix), Join.LEFT_JOIN));

            ArrayList arrayList = new ArrayList();
            // Most aliases here match the ones getReferenceQuery produces, so both queries give
            // the same column names. The exception is the resource id, which the reference query
            // gives as CollnToResources.RESOURCE_ID.
            arrayList.add(Column.getColumn("baseQuery", "Resource.RESOURCE_ID", "Resource.RESOURCE_ID"));

            // These columns read the AgentContact, ResourceDeploymentStatus and DsResource tables,
            // which are joined only for this view. The same view test has to guard both the joins
            // and the columns.
            if (viewCtxFromrequest.getUniqueId().equalsIgnoreCase("RebootPendingMachinesView")) {
                arrayList.add(Column.getColumn("AgentContact", "LAST_CONTACT_TIME", "AgentContact.LAST_CONTACT_TIME"));
                arrayList.add(Column.getColumn("AgentContact", "LAST_DS_CONTACT_TIME", "AgentContact.LAST_DS_CONTACT_TIME"));
                arrayList.add(Column.getColumn("ResourceDeploymentStatus", "LAST_PATCHED_TIME", "ResourceDeploymentStatus.LAST_PATCHED_TIME"));
                arrayList.add(Column.getColumn("AgentContact", "LAST_BOOTUP_TIME", "AgentContact.LAST_BOOTUP_TIME"));
                arrayList.add(new Column("DsResource", "NAME", "DsResource.NAME"));
            }
            if (viewCtxFromrequest.getUniqueId().equalsIgnoreCase("PatchDownloadFailedInAgentView")) {
                arrayList.add(Column.getColumn("PatchMgmtOSInfo", "OS_NAME", "PatchMgmtOSInfo.OS_NAME"));
                arrayList.add(Column.getColumn("PatchMgmtOSInfo", "SERVICE_PACK", "PatchMgmtOSInfo.SERVICE_PACK"));
            }

            arrayList.add(Column.getColumn("baseQuery", "Resource.NAME", "Resource.NAME"));
            arrayList.add(Column.getColumn("baseQuery", "Resource.DOMAIN_NETBIOS_NAME", "Resource.DOMAIN_NETBIOS_NAME"));
            arrayList.add(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME", "BranchOfficeDetails.BRANCH_OFFICE_NAME"));
            // Reads the failed patch count from the derived table under the shared alias field, so
            // it stays in step with getBaseQuery.
            arrayList.add(Column.getColumn("baseQuery", Failed_Patch_Count_Column_Alias, Failed_Patch_Count_Column_Alias));
            arrayList.add(Column.getColumn("baseQuery", "Resource.CUSTOMER_ID", "Resource.CUSTOMER_ID"));
            arrayList.add(Column.getColumn("LiveStatusSettings", "LAST_SYNC_TIME", "LiveStatusSettings.LAST_SYNC_TIME"));
            arrayList.add(Column.getColumn("ResourceLiveStatus", "STATUS", "ResourceLiveStatus.STATUS"));
            arrayList.add(Column.getColumn("ResourceLiveStatus", "STATUS_UPDATE_TIME", "ResourceLiveStatus.STATUS_UPDATE_TIME"));
            arrayList.add(Column.getColumn("baseQuery", "EPMErrorCodes.ERROR_GROUP_ID", "EPMErrorCodes.ERROR_GROUP_ID"));
            // The alias is spelled EPMERRORActionToFix.FIX_ID, the same as in getReferenceQuery.
            // The two must stay identical.
            arrayList.add(Column.getColumn("EPMErrorActionToFix", "FIX_ID", "EPMERRORActionToFix.FIX_ID"));
            arrayList.add(Column.getColumn("Computer", "OS_PLATFORM", "Computer.OS_PLATFORM"));
            metaQuery.addSelectColumns(arrayList);

        } catch (Exception e) {

            // On failure the method logs and returns the query with whatever joins and columns
            // were added before the exception.
            logger.log(Level.INFO, "PostDeploymentTSMachineViewController metaQuery : ", e);
        }
        return metaQuery;
    }

    protected SelectQuery getReferenceQuery() {
        return null;
    }

    /**
     * Applies the base query's filters but joins the display tables directly onto the grouped
     * query instead of a derived table, so every display column has to be wrapped in MAX. Parsing
     * happens outside the try block, and a bad parameter throws as in getBaseQuery.
     */
    protected SelectQuery getReferenceQuery(ViewContext viewCtx) {

        HttpServletRequest request = viewCtx.getRequest();
        Integer errorGroupId = Integer.parseInt(request.getParameter("errorGroupID"));
        Long collectionId = Long.parseLong(request.getParameter("collectionID"));
        SelectQuery referenceQuery = null;
        List<Column> selectColuns = new ArrayList<>();
        try {
            referenceQuery = new SelectQueryImpl(Table.getTable("CollnToResources"));

            Criteria criteriaForCollectionId = new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL);
            Criteria pdtforcollnJoinCriteria = new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"), Column.getColumn("PatchDeployedTimeForColln", "COLLECTION_ID"), QueryConstants.EQUAL);
            Criteria pdtcollnResJoinCriteria = new Criteria(Column.getColumn("CollnToResources", "RESOURCE_ID"), Column.getColumn("PatchDeployedTimeForColln", "RESOURCE_ID"), QueryConstants.EQUAL);
            Criteria pdtcollnPreCriteria = new Criteria(Column.getColumn("PatchDeployedTimeForColln", "PRE_ERROR_GROUP_ID"), 0, QueryConstants.EQUAL);
            Criteria pdtcollnPostCriteria = new Criteria(Column.getColumn("PatchDeployedTimeForColln", "POST_ERROR_GROUP_ID"), errorGroupId, QueryConstants.EQUAL);
            Join pdtfcollnJoin = new Join("CollnToResources", "PatchDeployedTimeForColln", criteriaForCollectionId.and(pdtforcollnJoinCriteria)
                    .and(pdtcollnResJoinCriteria).and(pdtcollnPreCriteria).and(pdtcollnPostCriteria), Join.INNER_JOIN);
            referenceQuery.addJoin(pdtfcollnJoin);

            // Same APD and manual-approval branching as getBaseQuery. Any change to how patches
            // are chosen there has to be made here as well, or the two queries will select
            // different machines.
            if (new ConfigurationUtil().isAPDCollection(collectionId)) {
                Criteria ctpCollectionJoin = new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"), Column.getColumn("CollectionToPatch", "COLLECTION_ID"), QueryConstants.EQUAL);
                Join join = new Join("CollnToResources", "CollectionToPatch", ctpCollectionJoin, Join.INNER_JOIN);
                referenceQuery.addJoin(join);

                Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
                boolean isManualApprovedEnabled = PatchUtil.getInstance().isgeneralPatchSettingsEnabled(customerId, "PATCH_APPROVAL");
                if (isManualApprovedEnabled) {
                    Criteria cpsJoinCri = new Criteria(Column.getColumn("CollectionToPatch", "PATCHID"), Column.getColumn("CustomerPatchStatus", "PATCH_ID"), QueryConstants.EQUAL);
                    Criteria customerIdCri = new Criteria(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"), CustomerInfoUtil.getInstance().getCustomerId(), QueryConstants.EQUAL);
                    Criteria approveCri = new Criteria(Column.getColumn("CustomerPatchStatus", "STATUS_ID"), DeploymentTSConstants.APPROVED_PATCH_STATUS, QueryConstants.EQUAL);
                    Join joinCPS = new Join("CollectionToPatch", "CustomerPatchStatus", cpsJoinCri.and(customerIdCri).and(approveCri), Join.INNER_JOIN);
                    referenceQuery.addJoin(joinCPS);
                }

                Criteria patchJoinCri = new Criteria(Column.getColumn("CollectionToPatch", "PATCHID"), Column.getColumn("Patch", "PATCHID"), QueryConstants.EQUAL);
                Criteria superSedCri = new Criteria(Column.getColumn("Patch", "ISSUPERCEDED"), 0, QueryConstants.EQUAL);
                Join patchJoin = new Join("CollectionToPatch", "Patch", patchJoinCri.and(superSedCri), Join.INNER_JOIN);
                referenceQuery.addJoin(patchJoin);
            } else {
                Join joinForCFGDATATOColl = new Join("CollnToResources", "CfgDataToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN);
                referenceQuery.addJoin(joinForCFGDATATOColl);

                Criteria criteriaForIPC = new Criteria(Column.getColumn("CfgDataToCollection", "CONFIG_DATA_ID"), Column.getColumn("InstallPatchConfig", "CONFIG_DATA_ID"), QueryConstants.EQUAL);
                Join ipcJoin = new Join("CfgDataToCollection", "InstallPatchConfig", criteriaForIPC, Join.INNER_JOIN);
                referenceQuery.addJoin(ipcJoin);

                Criteria patchJoinCri = new Criteria(Column.getColumn("InstallPatchConfig", "PATCH_ID"), Column.getColumn("Patch", "PATCHID"), QueryConstants.EQUAL);
                Criteria superSedCri = new Criteria(Column.getColumn("Patch", "ISSUPERCEDED"), 0, QueryConstants.EQUAL);
                Join patchJoin = new Join("InstallPatchConfig", "Patch", patchJoinCri.and(superSedCri), Join.INNER_JOIN);
                referenceQuery.addJoin(patchJoin);
            }
            Criteria ipsCollIDJoin = new Criteria(Column.getColumn("CollnToResources", "RESOURCE_ID"), Column.getColumn("InstallPatchStatus", "RESOURCE_ID"), QueryConstants.EQUAL);
            Criteria ipsResJoin = new Criteria(Column.getColumn("Patch", "PATCHID"), Column.getColumn("InstallPatchStatus", "PATCH_ID"), QueryConstants.EQUAL);
            Join joinForIps = new Join("CollnToResources", "InstallPatchStatus", ipsCollIDJoin.and(ipsResJoin), Join.INNER_JOIN);
            referenceQuery.addJoin(joinForIps);

            Criteria ipsJoinCri = new Criteria(Column.getColumn("InstallPatchStatus", "ERROR_CODE"), Column.getColumn("EPMErrorCodes", "ERROR_ID"), QueryConstants.EQUAL);
            Criteria errorGroupCri = new Criteria(Column.getColumn("EPMErrorCodes", "ERROR_GROUP_ID"), errorGroupId, QueryConstants.EQUAL);
            Join joinForErrorGroup = new Join("InstallPatchStatus", "EPMErrorCodes", ipsJoinCri.and(errorGroupCri), Join.INNER_JOIN);
            referenceQuery.addJoin(joinForErrorGroup);

            Criteria apsResJoinCri = new Criteria(Column.getColumn("InstallPatchStatus", "RESOURCE_ID"), Column.getColumn("AffectedPatchStatus", "RESOURCE_ID"), QueryConstants.EQUAL);
            Criteria apsPatchJoinCri = new Criteria(Column.getColumn("InstallPatchStatus", "PATCH_ID"), Column.getColumn("AffectedPatchStatus", "PATCH_ID"), QueryConstants.EQUAL);
            Criteria apsMissingPatchCri = new Criteria(Column.getColumn("AffectedPatchStatus", "STATUS_ID"), 202, QueryConstants.EQUAL);
            Join joinForAPS = new Join("InstallPatchStatus", "AffectedPatchStatus", apsResJoinCri.and(apsPatchJoinCri).
                    and(apsMissingPatchCri), Join.INNER_JOIN);
            referenceQuery.addJoin(joinForAPS);

            // As in getBaseQuery, SupersedeUtil is given the patch column of the table joined in
            // this query's branch.
            if (new ConfigurationUtil().isAPDCollection(collectionId)) {
                SupersedeUtil.joinSupersedeExtensionWithoutPatchJoin(referenceQuery, Column.getColumn("CollectionToPatch", "PATCHID"), UnaryOperator.identity());
            } else {
                SupersedeUtil.joinSupersedeExtensionWithoutPatchJoin(referenceQuery, Column.getColumn("InstallPatchConfig", "PATCH_ID"), UnaryOperator.identity());
            }

            GroupByClause groupByClause = new GroupByClause(Arrays.asList(new Column[]{Column.getColumn("CollnToResources", "RESOURCE_ID", "COLLNTORESOURCES.RESOURCE_ID")}));
            referenceQuery.setGroupByClause(groupByClause);

            // Counts PATCH_ID rows per machine, not distinct patch ids as getBaseQuery does.
            Column patchCount = new Column("InstallPatchStatus", "PATCH_ID").count();
            patchCount.setColumnAlias(Failed_Patch_Count_Column_Alias);
            selectColuns.add(patchCount);

            Column resourceID = new Column("CollnToResources", "RESOURCE_ID");
            resourceID.setColumnAlias("CollnToResources.RESOURCE_ID");
            selectColuns.add(resourceID);

            // The display tables are joined onto this grouped query. Computer and the branch
            // tables are inner joins here too, matching getMetaQuery, so both queries drop the
            // same machines for missing rows.
            referenceQuery.addJoin(new Join("CollnToResources", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            referenceQuery.addJoin(new Join("Resource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            referenceQuery.addJoin(new Join("Resource", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            // This line tests viewCtx while nearby lines test viewCtxFromrequest. When called from
            // getSelectQuery both hold the same context, because the field is set from the same
            // argument first.
            if (viewCtx.getUniqueId().equalsIgnoreCase("RebootPendingMachinesView")) {
                referenceQuery.addJoin(new Join("Resource", "AgentContact", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
                referenceQuery.addJoin(new Join("Resource", "ResourceDeploymentStatus", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            }
            // PatchMgmtOSInfo is also joined for installFailuresView, but its columns are selected
            // only for PatchDownloadFailedInAgentView. For installFailuresView the inner join only
            // removes machines without OS info.
            if (viewCtx.getUniqueId().equalsIgnoreCase("PatchDownloadFailedInAgentView") || (viewCtx.getUniqueId().equalsIgnoreCase("installFailuresView"))) {
                referenceQuery.addJoin(new Join("Resource", "PatchMgmtOSInfo", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            }

            referenceQuery.addJoin(new Join("Resource", "BranchMemberResourceRel", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            referenceQuery.addJoin(new Join("BranchMemberResourceRel", "BranchOfficeDetails", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
            if (viewCtxFromrequest.getUniqueId().equalsIgnoreCase("RebootPendingMachinesView")) {
                referenceQuery.addJoin(new Join("BranchOfficeDetails", "DisServerDetails", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.LEFT_JOIN));
                Criteria dsResJoinCrit = new Criteria(Column.getColumn("DisServerDetails", "RESOURCE_ID"), Column.getColumn("DsResource", "RESOURCE_ID"), QueryConstants.EQUAL);
                referenceQuery.addJoin(new Join("DisServerDetails", "DisServerDetails", "Resource", "DsResource", dsResJoinCrit, Join.LEFT_JOIN));
            }
            // This fix-action join has no ACTION_ID filter, unlike the one in getMetaQuery, and
            // matches on the error group alone.
            Criteria criToJoinWithEPMEC = new Criteria(Column.getColumn("EPMErrorCodes", "ERROR_GROUP_ID"), Column.getColumn("EPMErrorActionToFix", "ERROR_GROUP_ID"), QueryConstants.EQUAL);
            referenceQuery.addJoin(new Join("EPMErrorCodes", "EPMErrorActionToFix", criToJoinWithEPMEC, Join.LEFT_JOIN));

            referenceQuery.addJoin(new Join("Resource", "LiveStatusSettings", new String[]{"CUSTOMER_ID"}, new String[]{"CUSTOMER_ID"},
                    Join.LEFT_JOIN));
            referenceQuery.addJoin(new Join("Resource", "ResourceLiveStatus", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"},
                    Join.LEFT_JOIN));

            // MAX makes these per-resource values valid under the group by. Every row for a
            // machine carries the same name and domain, so MAX returns them unchanged.
            Column resourceName = new Column("Resource", "NAME").maximum();
            resourceName.setColumnAlias("Resource.NAME");
            selectColuns.add(resourceName);

            Column domainName = new Column("Resource", "DOMAIN_NETBIOS_NAME").maximum();
            domainName.setColumnAlias("Resource.DOMAIN_NETBIOS_NAME");
            selectColuns.add(domainName);
            Column columnForCustomerID = new Column("Resource", "CUSTOMER_ID", "Resource.CUSTOMER_ID").maximum();
            columnForCustomerID.setColumnAlias("Resource.CUSTOMER_ID");
            selectColuns.add(columnForCustomerID);

            Column branchOfficeName = new Column("BranchOfficeDetails", "BRANCH_OFFICE_NAME").maximum();
            branchOfficeName.setColumnAlias("BranchOfficeDetails.BRANCH_OFFICE_NAME");
            selectColuns.add(branchOfficeName);

            Column columnForErrorGroupId = new Column("EPMErrorCodes", "ERROR_GROUP_ID").maximum();
            columnForErrorGroupId.setColumnAlias("EPMErrorCodes.ERROR_GROUP_ID");
            selectColuns.add(columnForErrorGroupId);

            // Each row of a machine's group shares the same error group, so MAX picks the highest
            // FIX_ID among the fix rows joined for it, or null when none was joined.
            Column columnForFixId = new Column("EPMErrorActionToFix", "FIX_ID").maximum();
            columnForFixId.setColumnAlias("EPMERRORActionToFix.FIX_ID");
            selectColuns.add(columnForFixId);

            Column columnForLastSyncTime = new Column("LiveStatusSettings", "LAST_SYNC_TIME", "LiveStatusSettings.LAST_SYNC_TIME").maximum();
            columnForLastSyncTime.setColumnAlias("LiveStatusSettings.LAST_SYNC_TIME");
            selectColuns.add(columnForLastSyncTime);

            Column columnForResourceStatus = new Column("ResourceLiveStatus", "STATUS", "ResourceLiveStatus.STATUS").maximum();
            columnForResourceStatus.setColumnAlias("ResourceLiveStatus.STATUS");
            selectColuns.add(columnForResourceStatus);

            Column columnForResliveStatus = new Column("ResourceLiveStatus", "STATUS_UPDATE_TIME", "ResourceLiveStatus.STATUS_UPDATE_TIME").maximum();
            columnForResliveStatus.setColumnAlias("ResourceLiveStatus.STATUS_UPDATE_TIME");
            selectColuns.add(columnForResliveStatus);

            referenceQuery.addSelectColumns(selectColuns);

            // View-specific columns go into a second list added after the common ones. Each column
            // guard must match the guard that adds its table's join above, or the column would
            // name a table that is not in the query.
            ArrayList arrayList = new ArrayList();
            if (viewCtxFromrequest.getUniqueId().equalsIgnoreCase("RebootPendingMachinesView")) {

                Column columnForAgentLastContactTime = Column.getColumn("AgentContact", "LAST_CONTACT_TIME", "AgentContact.LAST_CONTACT_TIME").maximum();
                columnForAgentLastContactTime.setColumnAlias("AgentContact.LAST_CONTACT_TIME");
                arrayList.add(columnForAgentLastContactTime);

                Column columnForAgentLastDsContactTime = Column.getColumn("AgentContact", "LAST_DS_CONTACT_TIME", "AgentContact.LAST_DS_CONTACT_TIME").maximum();
                columnForAgentLastDsContactTime.setColumnAlias("AgentContact.LAST_DS_CONTACT_TIME");
                arrayList.add(columnForAgentLastDsContactTime);

                Column columnForResLastPatchedTime = Column.getColumn("ResourceDeploymentStatus", "LAST_PATCHED_TIME", "ResourceDeploymentStatus.LAST_PATCHED_TIME").maximum();
                columnForResLastPatchedTime.setColumnAlias("ResourceDeploymentStatus.LAST_PATCHED_TIME");
                arrayList.add(columnForResLastPatchedTime);

                Column columnForLastBootUpTime = Column.getColumn("AgentContact", "LAST_BOOTUP_TIME", "AgentContact.LAST_BOOTUP_TIME").maximum();
                columnForLastBootUpTime.setColumnAlias("AgentContact.LAST_BOOTUP_TIME");
                arrayList.add(columnForLastBootUpTime);

                Column columnForDsResourceName = Column.getColumn("DsResource", "NAME", "DsResource.NAME").maximum();
                columnForDsResourceName.setColumnAlias("DsResource.NAME");
                arrayList.add(columnForDsResourceName);
            }
            if (viewCtxFromrequest.getUniqueId().equalsIgnoreCase("PatchDownloadFailedInAgentView")) {

                Column columnForOSName = Column.getColumn("PatchMgmtOSInfo", "OS_NAME", "PatchMgmtOSInfo.OS_NAME").maximum();
                columnForOSName.setColumnAlias("PatchMgmtOSInfo.OS_NAME");
                arrayList.add(columnForOSName);

                Column columnForServicePack = Column.getColumn("PatchMgmtOSInfo", "SERVICE_PACK", "PatchMgmtOSInfo.SERVICE_PACK").maximum();
                columnForServicePack.setColumnAlias("PatchMgmtOSInfo.SERVICE_PACK");
                arrayList.add(columnForServicePack);
            }

            // OS platform is selected for every view because Computer is joined for every view.
            Column columnForOsPlatForm = Column.getColumn("Computer", "OS_PLATFORM", "Computer.OS_PLATFORM").maximum();
            columnForOsPlatForm.setColumnAlias("Computer.OS_PLATFORM");
            arrayList.add(columnForOsPlatForm);

            referenceQuery.addSelectColumns(arrayList);

        } catch (Exception e) {
            // On failure the method logs and returns the partly built reference query, which then
            // goes to rearrangeJoins as it is.
            logger.log(Level.INFO, "Exception PostDeploymentTSMachineViewController getReferenceQuery : ", e);
        }
        return referenceQuery;
    }

    /**
     * Reads the ACTableViewConfig value at column index 2 from the first row of the view
     * configuration and passes it as the custom view id to getSelectQuery. Exceptions from either
     * step propagate to the caller.
     */
    protected SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
        DataObject tableViewDO = viewCtx.getModel().getViewConfiguration();
        Object customViewId = tableViewDO.getFirstValue("ACTableViewConfig", 2);
        SelectQuery query = getSelectQuery(customViewId, viewCtx);
        return query;
    }
}
