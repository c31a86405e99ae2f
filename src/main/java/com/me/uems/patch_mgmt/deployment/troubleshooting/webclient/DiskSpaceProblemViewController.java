/*
 * Builds the database query behind a troubleshooting table view that lists, for the collection
 * named by the collectionID request parameter, the computers whose patch deployment ended in the
 * DISK_SPACE_PROBLEM_ID error group, one row per computer with its failed-patch count and
 * available disk space. getSelectQuery validates the request, builds a base query grouped per
 * resource, wraps it as the derived table "baseQuery", and joins that in an outer meta query to
 * computer, OS, agent contact, branch office, distribution server and live status tables. A
 * flattened reference query with the same joins and matching column aliases is built next, and
 * both are passed to rearrangeJoins. setCriteria then adds search, role-based and view criteria
 * and sorting to the query the view runs. Patches are read through CollectionToPatch for APD
 * collections and through the collection's install-patch configuration otherwise.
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
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.webclient.common.metaqueryfw.DCMetaQueryVRAction;
import com.me.dc.configuration.api.v1.util.ConfigurationUtil;
import com.me.uems.patch_mgmt.deployment.troubleshooting.constants.DeploymentTSConstants;
import com.me.uems.patch_mgmt.deployment.troubleshooting.util.SupersedeUtil;
import com.me.uems.patch_mgmt.deployment.troubleshooting.webclient.Util.DeploymentViewControllerUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * The helpers called here but not defined in this class (rearrangeJoins,
 * getBaseQueryFromMetaQuery, getRBCAQuery, setSearchCriteria, setColumnSort) are inherited from
 * DCMetaQueryVRAction or its ancestors.
 */
public class DiskSpaceProblemViewController extends DCMetaQueryVRAction{

    /**
     * Every message in this class, including the SQL logged by setCriteria and the exceptions
     * swallowed while building queries, goes to this one named logger.
     */
    private Logger apdlogger = Logger.getLogger("AutomaticPatchDeploymentLogger");
    
    /**
     * Runs in a fixed order: validation, base query, its derived-table wrapper, meta query,
     * reference query, then the join rearrangement. The base query must exist before the meta
     * query, because the meta query selects from it.
     */
    public SelectQuery getSelectQuery(Object customViewId, ViewContext viewCtx) throws Exception {
        DeploymentViewControllerUtil deploymentViewControllerUtil = new DeploymentViewControllerUtil();
        // Validation comes before any query is built. Anything it throws propagates unchanged,
        // because this method declares throws Exception.
        deploymentViewControllerUtil.validateTSViewParamsAndUserAccess(viewCtx);
        SelectQuery metaQuery = null;
        SelectQuery baseQuery = this.getBaseQuery(viewCtx);
        // The alias "baseQuery" must match the table name that getMetaQuery uses in its select
        // columns. If either is renamed alone, the outer columns no longer resolve.
        DerivedTable baseQueryTable = new DerivedTable("baseQuery", baseQuery);
		metaQuery = getMetaQuery(baseQueryTable);
        // A null reference query is still passed on. getReferenceQuery returns null only when
        // building it failed and was logged.
        SelectQuery referenceQuery = getReferenceQuery(viewCtx);
        // Prefer the join order derived from the reference query when one is available
        SelectQuery interChangedQuery = null;
        interChangedQuery = rearrangeJoins(metaQuery,referenceQuery,viewCtx);
        // A null result from rearrangeJoins leaves the meta query exactly as getMetaQuery built
        // it.
        if(interChangedQuery != null) {
            metaQuery = interChangedQuery;
        }
        return metaQuery;
    }

    /**
     * Produces one row per computer in the collection. Each row holds the computer's name, domain,
     * customer, count of failed disk-space patches and available disk space, aggregated with GROUP
     * BY Resource.RESOURCE_ID.
     */
    protected SelectQuery getBaseQuery(ViewContext viewCtx) {
        HttpServletRequest request = viewCtx.getRequest();
        // This parse sits outside the try block. A missing or non-numeric collectionID therefore
        // throws NumberFormatException to getSelectQuery instead of being logged and turned into a
        // null query.
        Long collectionId = Long.valueOf(request.getParameter("collectionID"));
        SelectQuery subQuery1 = null;
        try{
            String patchCollnTable = "CollectionToPatch";
            String patchTable = "Patch";
            String resourceTabale = "Resource";
            String installPatchStatusTable = "InstallPatchStatus";
            
            // CollnToResources is the root table, so each joined row starts from one resource that
            // belongs to some collection.
            subQuery1 = new SelectQueryImpl(Table.getTable("CollnToResources"));
            Criteria pdtForCollnCrit1 = new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL);
            Criteria pdtForCollnCrit2 = new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"),
                    Column.getColumn("PatchDeployedTimeForColln", "COLLECTION_ID"), QueryConstants.EQUAL);
            Criteria pdtForCollnCrit3 = new Criteria(Column.getColumn("CollnToResources", "RESOURCE_ID"),
                    Column.getColumn("PatchDeployedTimeForColln", "RESOURCE_ID"), QueryConstants.EQUAL);
            Criteria pdtForCollnCrit4 = new Criteria(Column.getColumn("PatchDeployedTimeForColln", "POST_ERROR_GROUP_ID"), DeploymentTSConstants.DISK_SPACE_PROBLEM_ID, QueryConstants.EQUAL);
            Criteria pdtForCollnCrit5 = new Criteria(Column.getColumn("PatchDeployedTimeForColln", "PRE_ERROR_GROUP_ID"), Integer.valueOf(0), QueryConstants.EQUAL);
            // All five conditions sit in this inner join's ON clause. Only resources of the
            // requested collection survive, and only if their deployment record has
            // POST_ERROR_GROUP_ID equal to DISK_SPACE_PROBLEM_ID and PRE_ERROR_GROUP_ID equal to
            // 0. This join is the only place the collection id is applied.
            subQuery1.addJoin(new Join("CollnToResources", "PatchDeployedTimeForColln", pdtForCollnCrit1.and(pdtForCollnCrit2.and(pdtForCollnCrit3.and(pdtForCollnCrit4.and(pdtForCollnCrit5)))) , Join.INNER_JOIN));
            
            // Both joins are inner, so a resource without a Resource row or a ManagedComputer row
            // drops out of the view.
            subQuery1.addJoin(new Join("CollnToResources", "Resource", new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            subQuery1.addJoin(new Join("CollnToResources", "ManagedComputer", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
            
            // The two branches differ only in how the collection's patches are found. Both end
            // with Patch joined on ISSUPERCEDED = 0, so superseded patches are excluded either
            // way.
            if(new ConfigurationUtil().isAPDCollection(collectionId)){
                Criteria ctpJoinCrit1 = new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"),
                        Column.getColumn(patchCollnTable, "COLLECTION_ID"), QueryConstants.EQUAL);
                // The join is on COLLECTION_ID alone, so each resource row multiplies by the
                // number of patches the collection holds. The later InstallPatchStatus join
                // narrows this to patches with a status on that resource.
                subQuery1.addJoin(new Join("CollnToResources", patchCollnTable, ctpJoinCrit1, Join.INNER_JOIN));
                
				Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
                boolean isManualApprovedEnabled = PatchUtil.getInstance().isgeneralPatchSettingsEnabled(customerId,
						"PATCH_APPROVAL");
                // When the PATCH_APPROVAL setting is off for the current customer, every patch of
                // the collection is kept. When it is on, only patches whose CustomerPatchStatus
                // row for that customer has STATUS_ID 211 pass this inner join.
                if (isManualApprovedEnabled) {
                    Criteria custPatchStsCrit1 = new Criteria(
                            Column.getColumn("CustomerPatchStatus", "PATCH_ID"),
                            new Column(patchCollnTable, "PATCHID"), QueryConstants.EQUAL);
                    Criteria custPatchStsCrit2 = new Criteria(
                            Column.getColumn("CustomerPatchStatus", "STATUS_ID"),
							Integer.valueOf(211), QueryConstants.EQUAL);
                    Criteria custPatchStsCrit3 = new Criteria(
                            Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"),
                            CustomerInfoUtil.getInstance().getCustomerId(), QueryConstants.EQUAL);
                    subQuery1.addJoin(new Join(patchCollnTable, "CustomerPatchStatus",
                            custPatchStsCrit1.and(custPatchStsCrit2.and(custPatchStsCrit3)), Join.INNER_JOIN));
                }
                
                Criteria patchCrit1 = new Criteria(Column.getColumn(patchCollnTable, "PATCHID"),
                        Column.getColumn(patchTable, "PATCHID"), QueryConstants.EQUAL);
                Criteria patchCrit2 = new Criteria(Column
                        .getColumn(patchTable, "ISSUPERCEDED"), Integer.valueOf(0), QueryConstants.EQUAL);
                subQuery1.addJoin(new Join(patchCollnTable, patchTable, patchCrit1.and(patchCrit2), Join.INNER_JOIN));
            } else {
                // For collections that are not APD, patches come from the collection's
                // configuration data: CfgDataToCollection, then InstallPatchConfig, then Patch.
                subQuery1.addJoin(new Join("CollnToResources", "CfgDataToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
                Criteria installPatchCfgCrit1 = new Criteria(
                        Column.getColumn("CfgDataToCollection", "CONFIG_DATA_ID"),
                        Column.getColumn("InstallPatchConfig", "CONFIG_DATA_ID"), QueryConstants.EQUAL);
                subQuery1.addJoin(new Join("CfgDataToCollection", "InstallPatchConfig",
                        installPatchCfgCrit1, Join.INNER_JOIN));
                Criteria patchCrit1 = new Criteria(
                        Column.getColumn("InstallPatchConfig", "PATCH_ID"),
                        Column.getColumn("Patch", "PATCHID"), QueryConstants.EQUAL);
                Criteria patchCrit2 = new Criteria(Column
                        .getColumn(patchTable, "ISSUPERCEDED"), Integer.valueOf(0), QueryConstants.EQUAL);
                subQuery1.addJoin(new Join("InstallPatchConfig", patchTable, patchCrit1.and(patchCrit2),
                        Join.INNER_JOIN));
            }
            
            // Matching on both resource and patch makes each row one patch's install status on one
            // computer. A patch with no status row for that computer is dropped.
            Criteria ctrToIpsCrit2 = new Criteria(Column.getColumn("CollnToResources", "RESOURCE_ID"), Column.getColumn(installPatchStatusTable, "RESOURCE_ID"), QueryConstants.EQUAL);
            Criteria ctrToIpsCrit3 = new Criteria(Column.getColumn(patchTable, "PATCHID"), Column.getColumn(installPatchStatusTable, "PATCH_ID"), QueryConstants.EQUAL);
            subQuery1.addJoin(new Join("CollnToResources", installPatchStatusTable, ctrToIpsCrit2.and(ctrToIpsCrit3), Join.INNER_JOIN));
            
            Criteria ipsToEpmErrCodeCrit1 = new Criteria(Column.getColumn("InstallPatchStatus", "ERROR_CODE"), Column.getColumn("EPMErrorCodes", "ERROR_ID"), QueryConstants.EQUAL);
            Criteria ipsToEpmErrCodeCrit2 = new Criteria(Column.getColumn("EPMErrorCodes", "ERROR_GROUP_ID"), DeploymentTSConstants.DISK_SPACE_PROBLEM_ID, QueryConstants.EQUAL);
            // The error code must belong to the DISK_SPACE_PROBLEM_ID group. Patches that failed
            // for other reasons are not counted, even on a computer that is in the view.
            subQuery1.addJoin(new Join("InstallPatchStatus", "EPMErrorCodes", ipsToEpmErrCodeCrit1.and(ipsToEpmErrCodeCrit2), Join.INNER_JOIN));
            
            Criteria ipsToApsCrit1 = new Criteria(Column.getColumn("InstallPatchStatus", "RESOURCE_ID"), Column.getColumn("AffectedPatchStatus", "RESOURCE_ID"), QueryConstants.EQUAL);
            Criteria ipsToApsCrit2 = new Criteria(Column.getColumn("InstallPatchStatus", "PATCH_ID"), Column.getColumn("AffectedPatchStatus", "PATCH_ID"), QueryConstants.EQUAL);
            Criteria ipsToApsCrit3 = new Criteria(Column.getColumn("AffectedPatchStatus", "STATUS_ID"), Integer.valueOf(202), QueryConstants.EQUAL);
            // AffectedPatchStatus must have STATUS_ID 202 for the same resource and patch.
            // Otherwise the row is dropped before counting.
            subQuery1.addJoin(new Join("InstallPatchStatus", "AffectedPatchStatus", ipsToApsCrit1.and(ipsToApsCrit2.and(ipsToApsCrit3)), Join.INNER_JOIN));
            
            // The patch column passed here must come from a table joined in the matching branch
            // above. CollectionToPatch exists only in the APD path and InstallPatchConfig only in
            // the other path.
            if(new ConfigurationUtil().isAPDCollection(collectionId)) {
                SupersedeUtil.joinSupersedeExtensionWithoutPatchJoin(subQuery1, Column.getColumn(patchCollnTable, "PATCHID"), UnaryOperator.identity());
            }
            else {
                SupersedeUtil.joinSupersedeExtensionWithoutPatchJoin(subQuery1, Column.getColumn("InstallPatchConfig", "PATCH_ID"), UnaryOperator.identity());
            }
            
            // Non-grouped columns must be aggregated because the query groups by RESOURCE_ID. Each
            // resource carries one name, domain and customer, so MAX simply returns that value.
            // The dotted aliases set afterwards are the names the meta query reads from the
            // derived table.
            Column maxCol1 = new Column(resourceTabale, "NAME", resourceTabale + '.' + "NAME").maximum();
            maxCol1.setColumnAlias(resourceTabale + '.' + "NAME");
            Column maxCol2 = new Column(resourceTabale, "DOMAIN_NETBIOS_NAME", resourceTabale + '.' + "DOMAIN_NETBIOS_NAME").maximum();
            maxCol2.setColumnAlias(resourceTabale + '.' + "DOMAIN_NETBIOS_NAME");
            Column maxCol3 = new Column(resourceTabale, "CUSTOMER_ID", resourceTabale + '.' + "CUSTOMER_ID").maximum();
            maxCol3.setColumnAlias("Resource.CUSTOMER_ID");
            subQuery1.addSelectColumn(maxCol1);
            subQuery1.addSelectColumn(maxCol2);
            subQuery1.addSelectColumn(maxCol3);
            
            
            String failedPatch = "Failed_Patches";
            // Counts the remaining patch rows per computer. For example, three patches that failed
            // with a disk-space error on one computer give Failed_Patches = 3.
            Column failedPatchCol = new Column(installPatchStatusTable, "PATCH_ID", installPatchStatusTable + '.' + "PATCH_ID").count();
            failedPatchCol.setColumnAlias(failedPatch);
            subQuery1.addSelectColumn(failedPatchCol);
            
            // MAX collapses the deployment record's DISK_SPACE_AVAILABLE into one value per
            // computer, exposed as disk_space.
            Column diskSpaceCol = new Column("PatchDeployedTimeForColln", "DISK_SPACE_AVAILABLE", "PatchDeployedTimeForColln" + '.' + "DISK_SPACE_AVAILABLE").maximum();
            diskSpaceCol.setColumnAlias("disk_space");
            subQuery1.addSelectColumn(diskSpaceCol);
            
            List groupByList = new ArrayList();
            // The grouping column is also selected, under the alias "Resource.RESOURCE_ID".
            // getMetaQuery joins on exactly that name.
            Column groupByCol = Column.getColumn(resourceTabale, "RESOURCE_ID", resourceTabale + '.' + "RESOURCE_ID");
            subQuery1.addSelectColumn(groupByCol);
            groupByList.add(groupByCol);
            GroupByClause groupBy = new GroupByClause(groupByList);
            subQuery1.setGroupByClause(groupBy);
            
        } catch (Exception e) {
            // Exceptions are logged rather than thrown. The caller receives subQuery1 as far as it
            // was built, or null if construction failed before it was assigned.
            apdlogger.log(Level.SEVERE, "Exception occured in DiskSpaceProblemViewController Base Query", e);
        }
        return subQuery1;
    }

    /**
     * Wraps the grouped base query and adds per-computer details. Because the base query already
     * has one row per computer, these joins add columns without changing the counts.
     */
    protected SelectQuery getMetaQuery(final DerivedTable basedTab) {
        SelectQuery metaQuery = null;
        metaQuery = new SelectQueryImpl(basedTab);
        // "Resource.RESOURCE_ID" here names the derived table's column alias, not the Resource
        // table. These four joins are inner, so a computer missing any of these rows is dropped
        // from the view.
        metaQuery.addJoin(new Join(basedTab, Table.getTable("Computer"), new String[] { "Resource.RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
        metaQuery.addJoin(new Join(basedTab, Table.getTable("PatchMgmtOSInfo"), new String[] { "Resource.RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
        metaQuery.addJoin(new Join(basedTab, Table.getTable("AgentContact"), new String[] { "Resource.RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
        metaQuery.addJoin(new Join(basedTab, Table.getTable("BranchMemberResourceRel"), new String[] { "Resource.RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
        metaQuery.addJoin(new Join("BranchMemberResourceRel", "BranchOfficeDetails", new String[] { "BRANCH_OFFICE_ID" }, new String[] { "BRANCH_OFFICE_ID" }, Join.INNER_JOIN));
        // DisServerDetails and the DsResource alias are left-joined. A branch office without a
        // distribution server keeps its row, with DsResource.NAME set to null.
        metaQuery.addJoin(new Join("BranchOfficeDetails", "DisServerDetails", new String[] { "BRANCH_OFFICE_ID" }, new String[] { "BRANCH_OFFICE_ID" }, Join.LEFT_JOIN));
        // Resource is joined again under the alias DsResource to get the distribution server's name
        Criteria dsResJoinCrit = new Criteria(Column.getColumn("DisServerDetails", "RESOURCE_ID"), Column.getColumn("DsResource", "RESOURCE_ID"), QueryConstants.EQUAL);
        metaQuery.addJoin(new Join("DisServerDetails", "DisServerDetails", "Resource", "DsResource", dsResJoinCrit , Join.LEFT_JOIN));
        // LiveStatusSettings is matched on the customer id carried through the base query.
        // ResourceLiveStatus is matched per computer, and both are left joins so absent live
        // status yields nulls.
        metaQuery.addJoin(new Join(basedTab, Table.getTable("LiveStatusSettings"), new String[] { "Resource.CUSTOMER_ID" }, new String[] { "CUSTOMER_ID" }, Join.LEFT_JOIN));
        metaQuery.addJoin(new Join(basedTab, Table.getTable("ResourceLiveStatus"), new String[] { "Resource.RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN));
        // Columns taken from "baseQuery" refer to the aliases the base query set, such as
        // Failed_Patches and disk_space. The others come straight from the joined tables. Each
        // alias is the name the view reads.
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
        columns.add(new Column("baseQuery", "Failed_Patches", "Failed_Patches"));
        columns.add(new Column("baseQuery", "disk_space", "disk_space"));
        columns.add(new Column("DsResource", "NAME", "DsResource.NAME"));
        columns.add(new Column("LiveStatusSettings", "LAST_SYNC_TIME", "LiveStatusSettings.LAST_SYNC_TIME"));
        columns.add(new Column("ResourceLiveStatus", "STATUS", "ResourceLiveStatus.STATUS"));
        columns.add(new Column("ResourceLiveStatus", "STATUS_UPDATE_TIME", "ResourceLiveStatus.STATUS_UPDATE_TIME"));
        metaQuery.addSelectColumns(columns);
        return metaQuery;
    }

    /**
     * This no-argument form returns null. getSelectQuery calls the ViewContext overload below
     * instead.
     */
    protected SelectQuery getReferenceQuery() {
        return null;
    }

    /**
     * Builds a single-level query with the same tables and the same result aliases as the meta
     * query, but without the derived table. It also leaves out the filters: collection id, error
     * groups, STATUS_ID 211, ISSUPERCEDED, error group on EPMErrorCodes and STATUS_ID 202. It adds
     * a PMPatchType join.
     */
    protected SelectQuery getReferenceQuery(final ViewContext viewContext) {
        SelectQuery refQuery = null;
        try{
            String patchCollnTable = "CollectionToPatch";
            String patchTable = "Patch";
            String resourceTabale = "Resource";
            String installPatchStatusTable = "InstallPatchStatus";
            // Unlike getBaseQuery, the parse is inside the try block, so a bad collectionID is
            // logged and null is returned. When called from getSelectQuery, getBaseQuery has
            // already parsed the same parameter successfully.
            Long collectionId = Long.parseLong(viewContext.getRequest().getParameter("collectionID"));
            refQuery = new SelectQueryImpl(Table.getTable("CollnToResources"));
            Criteria pdtForCollnCrit2 = new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"),
                    Column.getColumn("PatchDeployedTimeForColln", "COLLECTION_ID"), QueryConstants.EQUAL);
            Criteria pdtForCollnCrit3 = new Criteria(Column.getColumn("CollnToResources", "RESOURCE_ID"),
                    Column.getColumn("PatchDeployedTimeForColln", "RESOURCE_ID"), QueryConstants.EQUAL);
            // Only the resource and collection keys are matched. The collection id and error-group
            // conditions of the base query's join are absent.
            refQuery.addJoin(new Join("CollnToResources", "PatchDeployedTimeForColln", pdtForCollnCrit2.and(pdtForCollnCrit3), Join.INNER_JOIN));
            
            refQuery.addJoin(new Join("CollnToResources", "Resource", new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            refQuery.addJoin(new Join("CollnToResources", "ManagedComputer", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
            
            if(new ConfigurationUtil().isAPDCollection(collectionId)) {
                Criteria ctpJoinCrit1 = new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"),
                        Column.getColumn(patchCollnTable, "COLLECTION_ID"), QueryConstants.EQUAL);
                refQuery.addJoin(new Join("CollnToResources", patchCollnTable, ctpJoinCrit1, Join.INNER_JOIN));
                
				Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
                boolean isManualApprovedEnabled = PatchUtil.getInstance().isgeneralPatchSettingsEnabled(customerId,
						"PATCH_APPROVAL");
                if (isManualApprovedEnabled) {
                    Criteria custPatchStsCrit1 = new Criteria(
                            Column.getColumn("CustomerPatchStatus", "PATCH_ID"),
                            new Column(patchCollnTable, "PATCHID"), QueryConstants.EQUAL);
                    Criteria custPatchStsCrit3 = new Criteria(
                            Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"),
                            CustomerInfoUtil.getInstance().getCustomerId(), QueryConstants.EQUAL);
                    // The approval join keeps only the patch and customer match, with no STATUS_ID
                    // condition.
                    refQuery.addJoin(new Join(patchCollnTable, "CustomerPatchStatus",
                            custPatchStsCrit1.and(custPatchStsCrit3), Join.INNER_JOIN));
                }
                
                Criteria patchCrit1 = new Criteria(Column.getColumn(patchCollnTable, "PATCHID"),
                        Column.getColumn(patchTable, "PATCHID"), QueryConstants.EQUAL);
                refQuery.addJoin(new Join(patchCollnTable, patchTable, patchCrit1, Join.INNER_JOIN));
                
                Criteria pmPatchTypeCrit1 = new Criteria(
                        Column.getColumn(patchCollnTable, "PATCHID"),
                        Column.getColumn("PMPatchType", "PATCHID"), QueryConstants.EQUAL);
                // PMPatchType is joined only in the reference query, in both branches. The base
                // and meta queries never reference it.
                refQuery.addJoin(new Join(patchCollnTable, "PMPatchType", pmPatchTypeCrit1, Join.INNER_JOIN));
            }else {
                refQuery.addJoin(new Join("CollnToResources", "CfgDataToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
                Criteria installPatchCfgCrit1 = new Criteria(
                        Column.getColumn("CfgDataToCollection", "CONFIG_DATA_ID"),
                        Column.getColumn("InstallPatchConfig", "CONFIG_DATA_ID"), QueryConstants.EQUAL);
                refQuery.addJoin(new Join("CfgDataToCollection", "InstallPatchConfig",
                        installPatchCfgCrit1, Join.INNER_JOIN));
                Criteria patchCrit1 = new Criteria(
                        Column.getColumn("InstallPatchConfig", "PATCH_ID"),
                        Column.getColumn(patchTable, "PATCHID"), QueryConstants.EQUAL);
                refQuery.addJoin(new Join("InstallPatchConfig", patchTable, patchCrit1, Join.INNER_JOIN));
                Criteria pmPatchTypeCrit1 = new Criteria(
                        Column.getColumn("InstallPatchConfig", "PATCH_ID"),
                        Column.getColumn("PMPatchType", "PATCHID"), QueryConstants.EQUAL);
                refQuery.addJoin(new Join("InstallPatchConfig", "PMPatchType", pmPatchTypeCrit1, Join.INNER_JOIN));
            }
            
            Criteria ctrToIpsCrit2 = new Criteria(Column.getColumn("CollnToResources", "RESOURCE_ID"), Column.getColumn(installPatchStatusTable, "RESOURCE_ID"), QueryConstants.EQUAL);
            Criteria ctrToIpsCrit3 = new Criteria(Column.getColumn(patchTable, "PATCHID"), Column.getColumn(installPatchStatusTable, "PATCH_ID"), QueryConstants.EQUAL);
            refQuery.addJoin(new Join("CollnToResources", installPatchStatusTable, ctrToIpsCrit2.and(ctrToIpsCrit3), Join.INNER_JOIN));
            
            Criteria ipsToEpmErrCodeCrit1 = new Criteria(Column.getColumn("InstallPatchStatus", "ERROR_CODE"), Column.getColumn("EPMErrorCodes", "ERROR_ID"), QueryConstants.EQUAL);
            refQuery.addJoin(new Join("InstallPatchStatus", "EPMErrorCodes", ipsToEpmErrCodeCrit1, Join.INNER_JOIN));
            
            Criteria ipsToApsCrit1 = new Criteria(Column.getColumn("InstallPatchStatus", "RESOURCE_ID"), Column.getColumn("AffectedPatchStatus", "RESOURCE_ID"), QueryConstants.EQUAL);
            Criteria ipsToApsCrit2 = new Criteria(Column.getColumn("InstallPatchStatus", "PATCH_ID"), Column.getColumn("AffectedPatchStatus", "PATCH_ID"), QueryConstants.EQUAL);
            refQuery.addJoin(new Join("InstallPatchStatus", "AffectedPatchStatus", ipsToApsCrit1.and(ipsToApsCrit2), Join.INNER_JOIN));
            
            
            String failedPatch = "Failed_Patches";
            Column failedPatchCol = new Column(installPatchStatusTable, "PATCH_ID", installPatchStatusTable + '.' + "PATCH_ID").count();
            failedPatchCol.setColumnAlias(failedPatch);
            // Same aggregates and aliases as in getBaseQuery, so Failed_Patches and disk_space
            // carry the names the meta query also exposes.
            Column diskSpaceCol = new Column("PatchDeployedTimeForColln", "DISK_SPACE_AVAILABLE", "PatchDeployedTimeForColln" + '.' + "DISK_SPACE_AVAILABLE").maximum();
            diskSpaceCol.setColumnAlias("disk_space");
            
            List groupByList = new ArrayList();
            // Groups on the raw Resource.RESOURCE_ID with no alias, since there is no derived
            // table here to expose it through.
            Column groupByCol = Column.getColumn(resourceTabale, "RESOURCE_ID");
            groupByList.add(groupByCol);
            GroupByClause groupBy = new GroupByClause(groupByList);
            refQuery.setGroupByClause(groupBy);
            
            // These joins mirror the ones getMetaQuery makes, but start from the Resource table
            // instead of the derived table's "Resource.RESOURCE_ID" column.
            refQuery.addJoin(new Join("Resource", "Computer", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
            refQuery.addJoin(new Join("Resource", "PatchMgmtOSInfo", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
            refQuery.addJoin(new Join("Resource", "AgentContact", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
            refQuery.addJoin(new Join("Resource", "BranchMemberResourceRel", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
            refQuery.addJoin(new Join("BranchMemberResourceRel", "BranchOfficeDetails", new String[] { "BRANCH_OFFICE_ID" }, new String[] { "BRANCH_OFFICE_ID" }, Join.INNER_JOIN));
            refQuery.addJoin(new Join("BranchOfficeDetails", "DisServerDetails", new String[] { "BRANCH_OFFICE_ID" }, new String[] { "BRANCH_OFFICE_ID" }, Join.LEFT_JOIN));
            Criteria dsResJoinCrit = new Criteria(Column.getColumn("DisServerDetails", "RESOURCE_ID"), Column.getColumn("DsResource", "RESOURCE_ID"), QueryConstants.EQUAL);
            refQuery.addJoin(new Join("DisServerDetails", "DisServerDetails", "Resource", "DsResource", dsResJoinCrit , Join.LEFT_JOIN));
            refQuery.addJoin(new Join("Resource", "LiveStatusSettings", new String[] { "CUSTOMER_ID" }, new String[] { "CUSTOMER_ID" }, Join.LEFT_JOIN));
            refQuery.addJoin(new Join("Resource", "ResourceLiveStatus", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN));
            List<Column> columns = new ArrayList<Column>();
            columns.add(failedPatchCol);
            // RESOURCE_ID is the grouping column, so it is the only column selected without an
            // aggregate.
            columns.add(new Column(resourceTabale, "RESOURCE_ID", resourceTabale + '.' + "RESOURCE_ID"));
            columns.add(diskSpaceCol);
            
            // Every other detail column is wrapped in MAX because of the grouping. The aliases
            // equal those of the meta query's columns, such as
            // "BranchOfficeDetails.BRANCH_OFFICE_NAME" and "DsResource.NAME".
            Column maxCol1 = new Column(resourceTabale, "NAME", resourceTabale + '.' + "NAME").maximum();
            maxCol1.setColumnAlias(resourceTabale + '.' + "NAME");
            Column maxCol2 = new Column(resourceTabale, "DOMAIN_NETBIOS_NAME", resourceTabale + '.' + "DOMAIN_NETBIOS_NAME").maximum();
            maxCol2.setColumnAlias(resourceTabale + '.' + "DOMAIN_NETBIOS_NAME");
            Column maxCol3 = new Column("BranchOfficeDetails", "BRANCH_OFFICE_NAME", "BranchOfficeDetails.BRANCH_OFFICE_NAME").maximum();
            maxCol3.setColumnAlias("BranchOfficeDetails.BRANCH_OFFICE_NAME");
            Column maxCol4 = new Column("AgentContact", "LAST_CONTACT_TIME", "AgentContact.LAST_CONTACT_TIME").maximum();
            maxCol4.setColumnAlias("AgentContact.LAST_CONTACT_TIME");
            Column maxCol5 = new Column("DsResource", "NAME", "DsResource.NAME").maximum();
            maxCol5.setColumnAlias("DsResource.NAME");
            Column maxCol6 = new Column("AgentContact", "LAST_DS_CONTACT_TIME", "AgentContact.LAST_DS_CONTACT_TIME").maximum();
            maxCol6.setColumnAlias("AgentContact.LAST_DS_CONTACT_TIME");
            Column maxCol7 = new Column("LiveStatusSettings", "LAST_SYNC_TIME", "LiveStatusSettings.LAST_SYNC_TIME").maximum();
            maxCol7.setColumnAlias("LiveStatusSettings.LAST_SYNC_TIME");
            Column maxCol8 = new Column("ResourceLiveStatus", "STATUS", "ResourceLiveStatus.STATUS").maximum();
            maxCol8.setColumnAlias("ResourceLiveStatus.STATUS");
            Column maxCol9 = new Column("ResourceLiveStatus", "STATUS_UPDATE_TIME", "ResourceLiveStatus.STATUS_UPDATE_TIME").maximum();
            maxCol9.setColumnAlias("ResourceLiveStatus.STATUS_UPDATE_TIME");
            Column maxCol10 = new Column("Computer", "OS_PLATFORM", "Computer.OS_PLATFORM").maximum();
            maxCol10.setColumnAlias("Computer.OS_PLATFORM");
            Column maxCol11 = new Column(resourceTabale, "CUSTOMER_ID", resourceTabale + '.' + "CUSTOMER_ID").maximum();
            maxCol11.setColumnAlias("Resource.CUSTOMER_ID");
            Column maxCol12 = new Column("PatchMgmtOSInfo", "OS_NAME", "PatchMgmtOSInfo.OS_NAME").maximum();
            maxCol12.setColumnAlias("PatchMgmtOSInfo.OS_NAME");
            Column maxCol13 = new Column("PatchMgmtOSInfo", "SERVICE_PACK", "PatchMgmtOSInfo.SERVICE_PACK").maximum();
            maxCol13.setColumnAlias("PatchMgmtOSInfo.SERVICE_PACK");
            
            columns.add(maxCol1);
            columns.add(maxCol2);
            columns.add(maxCol3);
            columns.add(maxCol4);
            columns.add(maxCol5);
            columns.add(maxCol6);
            columns.add(maxCol7);
            columns.add(maxCol8);
            columns.add(maxCol9);
            columns.add(maxCol10);
            columns.add(maxCol11);
            columns.add(maxCol12);
            columns.add(maxCol13);
            refQuery.addSelectColumns(columns);
        } catch (Exception e) {
            // Logged, not thrown. getSelectQuery receives null or the partly built query.
            apdlogger.log(Level.SEVERE, "Exception occured in DiskSpaceProblemViewController while constructing reference query ", e);
        }
        return refQuery;
    }
    
    /**
     * Reads the custom view id from the view configuration and builds a new query through
     * getSelectQuery on every call. Nothing is stored by the code shown here.
     */
    protected SelectQuery fetchAndCacheSelectQuery(final ViewContext viewContext) throws Exception {
        final DataObject tableViewDO = viewContext.getModel().getViewConfiguration();
        // Takes the value at column index 2 of the first ACTableViewConfig row in the view's
        // configuration object.
        final Object customViewId = tableViewDO.getFirstValue("ACTableViewConfig", 2);
        final SelectQuery query = this.getSelectQuery(customViewId, viewContext);
        return query;
    }
    
    /**
     * Runs against the query getSelectQuery produced. Search criteria and sorting apply to the
     * outer query, while role-based and view criteria go to the base query extracted from it.
     */
    @Override
    public void setCriteria(final SelectQuery selectQuery, final ViewContext viewCtx) {
        viewCtx.getUniqueId();
        try {
            final HttpServletRequest request = viewCtx.getRequest();
            SelectQuery baseQuery = this.getBaseQueryFromMetaQuery(selectQuery);
            // Search criteria are added only when both SEARCH_COLUMN and SEARCH_VALUE are present
            // and non-empty. If either is missing or blank, the view is unfiltered by search.
            if (request.getParameter("SEARCH_COLUMN") != null && request.getParameter("SEARCH_COLUMN").length() > 0 && request.getParameter("SEARCH_VALUE") != null && request.getParameter("SEARCH_VALUE").length() > 0) {
                this.setSearchCriteria(selectQuery, viewCtx);
            }
            // Role-based access criteria come first, then DMViewRetriver's view criteria, each
            // applied to the result of the previous step.
            baseQuery = this.getRBCAQuery(baseQuery, viewCtx);
            baseQuery = DMViewRetriver.criteria(baseQuery, viewCtx);
            this.setColumnSort(selectQuery, viewCtx);
            // The full SQL is logged at INFO after all criteria and sorting are set, tagged with
            // the view's unique id.
            apdlogger.log(Level.INFO, "View Name : {0} SelectQuery: {1}", new Object[] { viewCtx.getUniqueId() , RelationalAPI.getInstance().getSelectSQL(selectQuery) });
        }
        catch (Exception e) {
            apdlogger.log(Level.INFO, "View Name : {0} ", viewCtx.getUniqueId());
            apdlogger.log(Level.SEVERE, "Exeception Occured in ", e);
            // Any failure is logged with the view id and rethrown as RuntimeException, since this
            // override declares no checked exceptions. The view request fails instead of running
            // an incomplete query.
            throw new RuntimeException(e);
        }
    }    
    
}
