/*
 * Builds the query behind the post-deployment troubleshooting tables. Each row is a computer and
 * patch in one deployment collection that failed in a given error group, or, for
 * installFailureDetailView, in the other installation failures. getSelectQuery builds a filtered
 * base query, wraps it as the derived table baseQuery, and places a meta query over it that adds
 * patch, severity, OS, branch office and live-status details. A reference query joins the same
 * tables directly and goes with the meta query to the inherited rearrangeJoins, whose non-null
 * result is used instead. setCriteria later adds customer, search and view criteria and sorting,
 * mostly inside the base query.
 */
package com.me.uems.patch_mgmt.deployment.troubleshooting.webclient;

import com.adventnet.client.components.table.web.DMViewRetriver;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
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
import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;
import com.me.uems.patch_mgmt.deployment.troubleshooting.constants.DeploymentTSConstants;
import com.me.uems.patch_mgmt.deployment.troubleshooting.util.DeploymentTroubleshootingUtil;
import com.me.uems.patch_mgmt.deployment.troubleshooting.util.SupersedeUtil;
import com.me.uems.patch_mgmt.deployment.troubleshooting.webclient.Util.DeploymentViewControllerUtil;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Table view controller for the post-deployment troubleshooting views; it inherits query plumbing
 * such as rearrangeJoins, getBaseQueryFromMetaQuery and setSearchCriteria from
 * DCMetaQueryVRAction.
 */
public class PostDeploymentTSViewController extends DCMetaQueryVRAction {

    private static final Logger out = Logger.getLogger(PostDeploymentTSViewController.class.getName());

    /**
     * Assembles the view's query in a fixed order: validation, base query, derived table, meta
     * query, reference query, then rearrangeJoins. customViewId is passed in but not read here;
     * the result depends only on viewCtx and its request.
     */
    public SelectQuery getSelectQuery(Object customViewId, ViewContext viewCtx) throws Exception {
        SelectQuery referenceQuery = null;
        SelectQuery interChangedQuery = null;
        HttpServletRequest request = viewCtx.getRequest();
        // Runs before getBaseQuery and getReferenceQuery parse errorGroupID and collectionID from
        // the request.
        new DeploymentViewControllerUtil().validateTSViewParamsAndUserAccess(viewCtx);
        SelectQuery baseQuery = getBaseQuery(viewCtx);
        // The name "baseQuery" must stay equal to the table name used in getMetaQuery's select
        // columns, which refer to the derived table by that literal name.
        DerivedTable baseQueryTable = new DerivedTable("baseQuery", baseQuery);
        SelectQuery metaQuery = getMetaQuery(baseQueryTable);
        referenceQuery = getReferenceQuery(viewCtx);
        // When rearrangeJoins returns null, the meta query built above is returned unchanged.
        interChangedQuery = rearrangeJoins(metaQuery, referenceQuery, viewCtx);
        if (interChangedQuery != null) {
            metaQuery = interChangedQuery;
        }
        return metaQuery;
    }

    /**
     * Builds the inner query that decides which computer and patch rows appear. Every join is an
     * INNER join except the EPMErrorCodes join in installFailureDetailView, so a row survives only
     * if all joined tables match. The selected columns get aliases such as "Resource.NAME", which
     * become the column names of the derived table.
     */
    protected SelectQuery getBaseQuery(ViewContext viewCtx) {
        String viewName = viewCtx.getUniqueId();
        HttpServletRequest request = viewCtx.getRequest();
        // errorGroupID is parsed in every view, including installFailureDetailView, so it must
        // always be present. Integer.parseInt throws NumberFormatException on a missing (null) or
        // non-numeric value, and Long.parseLong does the same for collectionID.
        Integer errorGroupId = Integer.parseInt(request.getParameter("errorGroupID"));
        Long collectionId = Long.parseLong(request.getParameter("collectionID"));
        // resourceId is optional. When it is null, every resource of the collection is kept;
        // otherwise only that resource.
        Object resourceID = request.getParameter("resourceId");

        SelectQuery baseQuery = new SelectQueryImpl(Table.getTable("CollnToResources"));

        Criteria collCri = new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL);
        // Keeps only PatchDeployedTimeForColln rows whose PRE_ERROR_GROUP_ID is 0.
        Criteria pdforPreCollnCri = new Criteria(Column.getColumn("PatchDeployedTimeForColln", "PRE_ERROR_GROUP_ID"),0,QueryConstants.EQUAL);
        Criteria pdforPostCollnCri = null;
        // installFailureDetailView takes its post-deployment filter from
        // DeploymentTroubleshootingUtil; every other view matches POST_ERROR_GROUP_ID to
        // errorGroupID. Example: errorGroupID=5 and collectionID=1001 keep rows with COLLECTION_ID
        // 1001, PRE_ERROR_GROUP_ID 0 and POST_ERROR_GROUP_ID 5.
        if(viewName.equalsIgnoreCase("installFailureDetailView")) {
            pdforPostCollnCri = DeploymentTroubleshootingUtil.getOtherInstallationFailureCriteria();
        }
        else {
            pdforPostCollnCri = new Criteria(Column.getColumn("PatchDeployedTimeForColln", "POST_ERROR_GROUP_ID"), errorGroupId, QueryConstants.EQUAL);
        }

        Criteria criForCollId = new Criteria(Column.getColumn("CollnToResources","COLLECTION_ID"), Column.getColumn("PatchDeployedTimeForColln","COLLECTION_ID"), QueryConstants.EQUAL);
        Criteria criForResId = new Criteria(Column.getColumn("CollnToResources","RESOURCE_ID"), Column.getColumn("PatchDeployedTimeForColln","RESOURCE_ID"), QueryConstants.EQUAL);
        
        // The resource filter is ANDed into the resource-match criterion, so it becomes part of
        // the join condition below.
        if (resourceID != null) {
            Criteria criForResIDFilter = new Criteria(Column.getColumn("CollnToResources","RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
            criForResId = criForResId.and(criForResIDFilter);
        }
        
        // The collection id, pre and post filters all sit in the ON clause. With an INNER join
        // this drops non-matching rows just as a WHERE clause would, which leaves the query's own
        // criteria free for setCriteria.
        Join joinForCTRtoPDTFORCOLLN = new Join("CollnToResources", "PatchDeployedTimeForColln", 
            collCri.and(criForCollId.and(criForResId).and(pdforPreCollnCri)).and(pdforPostCollnCri), Join.INNER_JOIN);
        baseQuery.addJoin(joinForCTRtoPDTFORCOLLN);
        
        Criteria resIdCrit = new Criteria(Column.getColumn("CollnToResources","RESOURCE_ID"),Column.getColumn("Resource","RESOURCE_ID"),QueryConstants.EQUAL);
        baseQuery.addJoin(new Join("CollnToResources","Resource",resIdCrit,Join.INNER_JOIN));
        // No ManagedComputer column is selected. This inner join only removes resources that have
        // no ManagedComputer row.
        baseQuery.addJoin(new Join("CollnToResources","ManagedComputer",new String[] {"RESOURCE_ID"},new String[] {"RESOURCE_ID"},Join.INNER_JOIN));

        boolean isAPD = false;
        // If the APD check throws, the error is logged and isAPD stays false. The non-APD path
        // through CfgDataToCollection and InstallPatchConfig is then used.
        try {
            isAPD = new ConfigurationUtil().isAPDCollection(collectionId);
        } catch (Exception ex) {
            out.log(Level.SEVERE, "Exception occured while check if manual or APD in ", ex);
        }

        if(isAPD) {
            // APD collections reach their patches through CollectionToPatch, keyed by collection
            // id.
            baseQuery.addJoin(new Join("CollnToResources", "CollectionToPatch", new String[] {"COLLECTION_ID"}, new String[] {"COLLECTION_ID"}, Join.INNER_JOIN));
            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            // Only when the customer's PATCH_APPROVAL setting is on does this join restrict
            // patches to those with a CustomerPatchStatus row for the current customer at
            // DeploymentTSConstants.APPROVED_PATCH_STATUS. With the setting off, every patch of
            // the collection is kept.
            boolean isManualApprovedEnabled = PatchUtil.getInstance().isgeneralPatchSettingsEnabled(customerId, "PATCH_APPROVAL");
            if (isManualApprovedEnabled) {
                Criteria cpsJoinCri = new Criteria(Column.getColumn("CollectionToPatch", "PATCHID"), Column.getColumn("CustomerPatchStatus", "PATCH_ID"), QueryConstants.EQUAL);
                Criteria customerIdCri = new Criteria(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"), CustomerInfoUtil.getInstance().getCustomerId(), QueryConstants.EQUAL);
                Criteria approveCri = new Criteria(Column.getColumn("CustomerPatchStatus", "STATUS_ID"), DeploymentTSConstants.APPROVED_PATCH_STATUS, QueryConstants.EQUAL);
                Join joinCPS = new Join("CollectionToPatch","CustomerPatchStatus", cpsJoinCri.and(customerIdCri).and(approveCri), Join.INNER_JOIN);
                baseQuery.addJoin(joinCPS);
            }

            Criteria patchJoinCri = new Criteria(Column.getColumn("CollectionToPatch", "PATCHID"),Column.getColumn("Patch", "PATCHID"),QueryConstants.EQUAL);
            // Both paths keep only patches whose ISSUPERCEDED flag is 0.
            Criteria criteriaForSuprSeeded = new Criteria(Column.getColumn("Patch", "ISSUPERCEDED"),0,QueryConstants.EQUAL);
            Join patchJoin = new Join("CollectionToPatch", "Patch", patchJoinCri.and(criteriaForSuprSeeded), Join.INNER_JOIN);
            baseQuery.addJoin(patchJoin);
        } 
        else {
            // Non-APD collections reach their patches through the collection's config data and its
            // InstallPatchConfig rows.
            baseQuery.addJoin(new Join("CollnToResources", "CfgDataToCollection", new String[] {"COLLECTION_ID"}, new String[] {"COLLECTION_ID"}, Join.INNER_JOIN));
            Criteria criCollJoin = new Criteria(Column.getColumn("CfgDataToCollection", "CONFIG_DATA_ID"),Column.getColumn("InstallPatchConfig", "CONFIG_DATA_ID"),QueryConstants.EQUAL);
            baseQuery.addJoin(new Join("CfgDataToCollection","InstallPatchConfig",criCollJoin,Join.INNER_JOIN));
            Criteria patchJoinCri = new Criteria(Column.getColumn("InstallPatchConfig", "PATCH_ID"),Column.getColumn("Patch", "PATCHID"),QueryConstants.EQUAL);
            Criteria criteriaForSuprSeeded = new Criteria(Column.getColumn("Patch", "ISSUPERCEDED"),0,QueryConstants.EQUAL);
            Join patchJoin = new Join("InstallPatchConfig", "Patch", patchJoinCri.and(criteriaForSuprSeeded), Join.INNER_JOIN);
            baseQuery.addJoin(patchJoin);
        }
		
		// InstallPatchStatus must match both the patch and the resource of the CollnToResources
		// row, giving one status row per computer and patch.
		Criteria ipsCriteria1 = new Criteria(Column.getColumn("Patch","PATCHID"),Column.getColumn("InstallPatchStatus","PATCH_ID"),QueryConstants.EQUAL);
        Criteria ipsCriteria2 = new Criteria(Column.getColumn("CollnToResources","RESOURCE_ID"),Column.getColumn("InstallPatchStatus","RESOURCE_ID"),QueryConstants.EQUAL);
        // In installFailureDetailView an optional errorCode request parameter narrows the status
        // rows to that ERROR_CODE. In other views the parameter is ignored.
        if(viewName.equalsIgnoreCase("installFailureDetailView")) {
            Object errorCode = request.getParameter("errorCode");
            if(errorCode != null) {
                Criteria ipsFilterCrit = new Criteria(Column.getColumn("InstallPatchStatus","ERROR_CODE"),errorCode,QueryConstants.EQUAL);
                ipsCriteria2 = ipsCriteria2.and(ipsFilterCrit);
            }		
        }
		baseQuery.addJoin(new Join("CollnToResources", "InstallPatchStatus", ipsCriteria1.and(ipsCriteria2), Join.INNER_JOIN));

        Criteria epmErrCodeCrit1= new Criteria(Column.getColumn("InstallPatchStatus", "ERROR_CODE"),Column.getColumn("EPMErrorCodes", "ERROR_ID"),QueryConstants.EQUAL);
        Criteria epmErrCodeCrit2 = null;
        // installFailureDetailView LEFT joins EPMErrorCodes under the other-failure criteria, so
        // status rows without a matching code stay, with null EPMErrorCodes columns. Other views
        // INNER join on ERROR_GROUP_ID = errorGroupID, so only codes in the requested group
        // remain.
        if(viewName.equalsIgnoreCase("installFailureDetailView")) {
            epmErrCodeCrit2 = DeploymentTroubleshootingUtil.getOtherInstallationFailureCriteria();
            baseQuery.addJoin(new Join("InstallPatchStatus", "EPMErrorCodes", epmErrCodeCrit1.and(epmErrCodeCrit2), Join.LEFT_JOIN));
        }
        else {
            epmErrCodeCrit2 = new Criteria(Column.getColumn("EPMErrorCodes", "ERROR_GROUP_ID"),errorGroupId,QueryConstants.EQUAL);
            baseQuery.addJoin(new Join("InstallPatchStatus", "EPMErrorCodes", epmErrCodeCrit1.and(epmErrCodeCrit2), Join.INNER_JOIN));
        }

        // Only rows whose AffectedPatchStatus, matched on the same resource and patch, has
        // STATUS_ID 202 are kept.
        Criteria criteriaMissing = new Criteria(Column.getColumn("AffectedPatchStatus","STATUS_ID"), 202, QueryConstants.EQUAL);

        Criteria resIDJoinCri = new Criteria(Column.getColumn("InstallPatchStatus", "RESOURCE_ID"),Column.getColumn("AffectedPatchStatus", "RESOURCE_ID"),QueryConstants.EQUAL);
        Criteria collIDCri = new Criteria(Column.getColumn("InstallPatchStatus", "PATCH_ID"),Column.getColumn("AffectedPatchStatus", "PATCH_ID"),QueryConstants.EQUAL);
        Join joinForAPS = new Join("InstallPatchStatus", "AffectedPatchStatus", resIDJoinCri.and(collIDCri).and(criteriaMissing), Join.INNER_JOIN);
        baseQuery.addJoin(joinForAPS);

        // The supersede join is keyed on the patch id column of whichever path was joined above.
        // The other path's table is absent from this query, so the two columns cannot be swapped.
        if(isAPD) {
            SupersedeUtil.joinSupersedeExtensionWithoutPatchJoin(baseQuery, Column.getColumn("CollectionToPatch","PATCHID"),u -> u);
        }
        else {
            SupersedeUtil.joinSupersedeExtensionWithoutPatchJoin(baseQuery, Column.getColumn("InstallPatchConfig","PATCH_ID"),u -> u);
        }
        // Filters the LEFT join result. A row stays if its ERROR_CODE is -1 or if it found an
        // EPMErrorCodes match. Example: a row with ERROR_CODE -1 and no matching code stays; a row
        // with any other code and no match is dropped. This is the query's only WHERE criterion,
        // which setCriteria later extends.
        if(viewName.equalsIgnoreCase("installFailureDetailView")) {
            Criteria otherInstallFailCrit1 = new Criteria(Column.getColumn("InstallPatchStatus","ERROR_CODE"),-1,QueryConstants.EQUAL);
            Criteria otherInstallFailCrit2 = new Criteria(Column.getColumn("EPMErrorCodes","ERROR_ID"),null,QueryConstants.NOT_EQUAL);
            baseQuery.setCriteria(otherInstallFailCrit1.or(otherInstallFailCrit2));
        }
        
        // Each alias is "Table.COLUMN". getMetaQuery reads these columns from baseQuery by exactly
        // these names, so renaming an alias here breaks the outer joins and selects.
        ArrayList selectColumns = new ArrayList();
        selectColumns.add(Column.getColumn("Resource", "NAME", "Resource.NAME"));
        selectColumns.add(Column.getColumn("Resource", "RESOURCE_ID", "Resource.RESOURCE_ID"));
        selectColumns.add(Column.getColumn("Resource", "CUSTOMER_ID", "Resource.CUSTOMER_ID"));
        selectColumns.add(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME", "Resource.DOMAIN_NETBIOS_NAME"));
        selectColumns.add(Column.getColumn("InstallPatchStatus", "PATCH_ID", "InstallPatchStatus.PATCH_ID"));
        selectColumns.add(Column.getColumn("InstallPatchStatus", "INSTALLED_TIME", "InstallPatchStatus.INSTALLED_TIME"));
        selectColumns.add(Column.getColumn("InstallPatchStatus", "REMARKS", "InstallPatchStatus.REMARKS"));
        selectColumns.add(Column.getColumn("InstallPatchStatus", "REMARKS_ARGS", "InstallPatchStatus.REMARKS_ARGS"));
        selectColumns.add(Column.getColumn("InstallPatchStatus", "ERROR_CODE", "InstallPatchStatus.ERROR_CODE"));
        selectColumns.add(Column.getColumn("Patch", "PATCHID", "Patch.PATCHID"));
        selectColumns.add(Column.getColumn("Patch", "SEVERITYID", "Patch.SEVERITYID"));
        selectColumns.add(Column.getColumn("PMPatchType", "TYPE", "PMPatchType.TYPE"));
        selectColumns.add(Column.getColumn("EPMErrorCodes", "REMARKS", "EPMErrorCodes.REMARKS"));
        selectColumns.add(Column.getColumn("EPMErrorCodes", "REMARKS_I18N", "EPMErrorCodes.REMARKS_I18N"));
        selectColumns.add(Column.getColumn("EPMErrorCodes", "KB_URL", "EPMErrorCodes.KB_URL"));

        baseQuery.addSelectColumns(selectColumns);

        return baseQuery;
    }

    /**
     * Wraps the derived table in an outer query that adds descriptive tables keyed on the derived
     * table's aliased columns. The INNER joins drop a base row when any of these tables lacks a
     * match; only the live-status joins are LEFT.
     */
    protected SelectQuery getMetaQuery(DerivedTable baseQueryDtab) {
        SelectQuery metaQuery = new SelectQueryImpl(baseQueryDtab);
        // Join columns on the derived-table side are the aliases from getBaseQuery, such as
        // "InstallPatchStatus.PATCH_ID", not real column names.
        metaQuery.addJoin(new Join(baseQueryDtab, Table.getTable("PatchDetails"), new String[] {"InstallPatchStatus.PATCH_ID"}, new String[] {"PATCHID"}, Join.INNER_JOIN));
        metaQuery.addJoin(new Join(baseQueryDtab, Table.getTable("PMSeverity"), new String[] {"Patch.SEVERITYID"}, new String[] {"SEVERITYID"}, Join.INNER_JOIN));
        metaQuery.addJoin(new Join(baseQueryDtab, Table.getTable("UpdateDefinition"), new String[] {"PMPatchType.TYPE"}, new String[] {"UPDATEID"}, Join.INNER_JOIN));
        // Requires a BranchMemberResourceRel row, so computers without one do not appear in the
        // view.
        metaQuery.addJoin(new Join(baseQueryDtab, Table.getTable("BranchMemberResourceRel"), new String[] {"Resource.RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));
        // This join names real tables on both sides, because BranchMemberResourceRel has already
        // been joined to the derived table.
        metaQuery.addJoin(new Join("BranchMemberResourceRel", "BranchOfficeDetails", new String[] {"BRANCH_OFFICE_ID"}, new String[] {"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
        metaQuery.addJoin(new Join(baseQueryDtab, Table.getTable("Computer"), new String[] {"Resource.RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));
        metaQuery.addJoin(new Join(baseQueryDtab, Table.getTable("PatchMgmtOSInfo"), new String[] {"Resource.RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));
        // A second Resource table under the alias RESOURCEFORSAS is joined on resource id. Its
        // column comes from the derived table's alias, so this join needs an explicit criterion
        // instead of column-name arrays.
        Criteria criteria = new Criteria(Column.getColumn(baseQueryDtab.getTableAlias(), "Resource.RESOURCE_ID"),Column.getColumn("RESOURCEFORSAS", "RESOURCE_ID"),QueryConstants.EQUAL);
        metaQuery.addJoin(new Join(baseQueryDtab,Table.getTable("Resource", "RESOURCEFORSAS"),criteria,Join.INNER_JOIN));
        // LEFT joins keep rows whose customer has no LiveStatusSettings row or whose resource has
        // no ResourceLiveStatus row; those columns are then null.
        metaQuery.addJoin(new Join(baseQueryDtab, Table.getTable("LiveStatusSettings"), new String[] {"Resource.CUSTOMER_ID"}, new String[] {"CUSTOMER_ID"}, Join.LEFT_JOIN));
        metaQuery.addJoin(new Join(baseQueryDtab, Table.getTable("ResourceLiveStatus"), new String[] {"Resource.RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.LEFT_JOIN));

        // Columns from the derived table are read through its name "baseQuery", while the
        // remaining columns come from tables joined at this level. The output aliases match the
        // reference query's aliases.
        ArrayList selectColumns = new ArrayList();
        selectColumns.add(Column.getColumn("baseQuery", "Resource.NAME", "Resource.NAME"));
        selectColumns.add(Column.getColumn("baseQuery", "Resource.RESOURCE_ID", "Resource.RESOURCE_ID"));
        selectColumns.add(Column.getColumn("baseQuery", "Resource.CUSTOMER_ID", "Resource.CUSTOMER_ID"));
        selectColumns.add(Column.getColumn("baseQuery", "Resource.DOMAIN_NETBIOS_NAME", "Resource.DOMAIN_NETBIOS_NAME"));
        selectColumns.add(Column.getColumn("baseQuery", "InstallPatchStatus.PATCH_ID", "InstallPatchStatus.PATCH_ID"));
        selectColumns.add(Column.getColumn("baseQuery", "InstallPatchStatus.ERROR_CODE", "InstallPatchStatus.ERROR_CODE"));
        selectColumns.add(Column.getColumn("baseQuery", "Patch.PATCHID", "Patch.PATCHID"));
        selectColumns.add(Column.getColumn("PatchDetails", "DESCRIPTION", "PatchDetails.DESCRIPTION"));
        selectColumns.add(Column.getColumn("baseQuery", "InstallPatchStatus.INSTALLED_TIME", "InstallPatchStatus.INSTALLED_TIME"));
        selectColumns.add(Column.getColumn("baseQuery", "InstallPatchStatus.REMARKS", "InstallPatchStatus.REMARKS"));
        selectColumns.add(Column.getColumn("baseQuery", "InstallPatchStatus.REMARKS_ARGS", "InstallPatchStatus.REMARKS_ARGS"));
        selectColumns.add(Column.getColumn("Computer", "OS_PLATFORM", "Computer.OS_PLATFORM"));
        selectColumns.add(Column.getColumn("PatchMgmtOSInfo", "OS_NAME", "PatchMgmtOSInfo.OS_NAME"));
        selectColumns.add(Column.getColumn("PatchMgmtOSInfo", "SERVICE_PACK", "PatchMgmtOSInfo.SERVICE_PACK"));
        selectColumns.add(Column.getColumn("baseQuery", "PMPatchType.TYPE", "PMPatchType.TYPE"));
        selectColumns.add(Column.getColumn("UpdateDefinition", "UPDATENAME", "UpdateDefinition.UPDATENAME"));
        selectColumns.add(Column.getColumn("PMSeverity", "NAME", "PMSeverity.NAME"));
        selectColumns.add(Column.getColumn("baseQuery", "Patch.SEVERITYID", "Patch.SEVERITYID"));
        selectColumns.add(Column.getColumn("LiveStatusSettings", "LAST_SYNC_TIME", "LiveStatusSettings.LAST_SYNC_TIME"));
        selectColumns.add(Column.getColumn("ResourceLiveStatus", "STATUS", "ResourceLiveStatus.STATUS"));
        selectColumns.add(Column.getColumn("ResourceLiveStatus", "STATUS_UPDATE_TIME", "ResourceLiveStatus.STATUS_UPDATE_TIME"));
        selectColumns.add(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME", "BranchOfficeDetails.BRANCH_OFFICE_NAME"));
        selectColumns.add(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID", "BranchOfficeDetails.BRANCH_OFFICE_ID"));
        selectColumns.add(Column.getColumn("baseQuery", "EPMErrorCodes.REMARKS", "EPMErrorCodes.REMARKS"));
        selectColumns.add(Column.getColumn("baseQuery", "EPMErrorCodes.REMARKS_I18N", "EPMErrorCodes.REMARKS_I18N"));
        selectColumns.add(Column.getColumn("baseQuery", "EPMErrorCodes.KB_URL", "EPMErrorCodes.KB_URL"));
        selectColumns.add(Column.getColumn("PMSeverity", "I18N", "PMSeverity.I18N"));

        metaQuery.addSelectColumns(selectColumns);
        return metaQuery;
    }

    /**
     * This no-argument overload always returns null. getSelectQuery calls the ViewContext overload
     * below.
     */
    protected SelectQuery getReferenceQuery() {
        return null;
    }

    /**
     * Builds a flat query that joins the tables of the base and meta queries directly, each once,
     * and selects the same aliases. It applies none of the base query's value filters such as
     * collection id, error group, resource id, approval or superseded. getSelectQuery hands it to
     * rearrangeJoins.
     */
    protected SelectQuery getReferenceQuery(ViewContext viewCtx) {
        String viewName = viewCtx.getUniqueId();
        HttpServletRequest request = viewCtx.getRequest();
        // Both parameters are parsed again here; a missing or non-numeric value throws
        // NumberFormatException before any join is built.
        Integer errorGroupId = Integer.parseInt(request.getParameter("errorGroupID"));
        Long collectionId = Long.parseLong(request.getParameter("collectionID"));

        SelectQuery refQuery = new SelectQueryImpl(Table.getTable("CollnToResources"));

        // PatchDeployedTimeForColln is matched on collection and resource id only, with no
        // error-group condition.
        refQuery.addJoin(new Join("CollnToResources", "PatchDeployedTimeForColln", new String[] {"COLLECTION_ID", "RESOURCE_ID"}, new String[] {"COLLECTION_ID", "RESOURCE_ID"}, Join.INNER_JOIN));
        refQuery.addJoin(new Join("CollnToResources", "Resource", 
                new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));
        refQuery.addJoin(new Join("CollnToResources", "ManagedComputer", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));

        // The same APD check as getBaseQuery; on an exception it also falls back to the non-APD
        // patch path, so both queries reach patches through the same tables.
        boolean isAPD = false;
        try {
            isAPD = new ConfigurationUtil().isAPDCollection(collectionId);
        }
        catch (Exception ex) {
            out.log(Level.SEVERE, "Exception occured while check if manual or APD in ", ex);
        }

        if(isAPD) {
            refQuery.addJoin(new Join("CollnToResources", "CollectionToPatch", new String[] {"COLLECTION_ID"}, new String[] {"COLLECTION_ID"}, Join.INNER_JOIN));
            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            boolean isManualApprovedEnabled = PatchUtil.getInstance().isgeneralPatchSettingsEnabled(customerId, "PATCH_APPROVAL");

            // Under patch approval only the CustomerPatchStatus link is added; the customer and
            // approved-status conditions used in the base query are not repeated here.
            if (isManualApprovedEnabled) {
                Criteria cpsJoinCri = new Criteria(Column.getColumn("CollectionToPatch", "PATCHID"), Column.getColumn("CustomerPatchStatus", "PATCH_ID"), QueryConstants.EQUAL);
                Join joinCPS = new Join("CollectionToPatch", "CustomerPatchStatus", cpsJoinCri, Join.INNER_JOIN);
                refQuery.addJoin(joinCPS);
            }

            refQuery.addJoin(new Join("CollectionToPatch", "Patch", new String[] {"PATCHID"}, new String[] {"PATCHID"}, Join.INNER_JOIN));
        } 
        else {
            // Non-APD path: the InstallPatchConfig join condition also matches
            // InstallPatchStatus.PATCH_ID, linking the config row to the status row's patch.
            refQuery.addJoin(new Join("CollnToResources", "CfgDataToCollection", new String[] {"COLLECTION_ID"}, new String[] {"COLLECTION_ID"}, Join.INNER_JOIN));
            Criteria criCollJoin = new Criteria(Column.getColumn("CfgDataToCollection", "CONFIG_DATA_ID"),Column.getColumn("InstallPatchConfig", "CONFIG_DATA_ID"),QueryConstants.EQUAL);
            Criteria criPatchJoin = new Criteria(Column.getColumn("InstallPatchStatus", "PATCH_ID"),Column.getColumn("InstallPatchConfig", "PATCH_ID"),QueryConstants.EQUAL);
            refQuery.addJoin(new Join("CfgDataToCollection","InstallPatchConfig",criCollJoin.and(criPatchJoin),Join.INNER_JOIN));
            refQuery.addJoin(new Join("InstallPatchConfig", "Patch", new String[] {"PATCH_ID"}, new String[] {"PATCHID"}, Join.INNER_JOIN));
        }
        // PMPatchType is joined from Patch here, supplying the PMPatchType.TYPE column that the
        // select list and the UpdateDefinition join rely on.
        refQuery.addJoin(new Join("Patch", "PMPatchType", new String[] {"PATCHID"}, new String[] {"PATCHID"}, Join.INNER_JOIN));
        Criteria criteriaIPSJoin = new Criteria(Column.getColumn("CollnToResources", "RESOURCE_ID"),Column.getColumn("InstallPatchStatus", "RESOURCE_ID"),QueryConstants.EQUAL);
        criteriaIPSJoin = criteriaIPSJoin.and(new Criteria(Column.getColumn("Patch","PATCHID"),Column.getColumn("InstallPatchStatus","PATCH_ID"),QueryConstants.EQUAL));
        refQuery.addJoin(new Join("CollnToResources", "InstallPatchStatus", criteriaIPSJoin, Join.INNER_JOIN));
        Criteria epmErrCodeCrit1= new Criteria(Column.getColumn("InstallPatchStatus", "ERROR_CODE"),Column.getColumn("EPMErrorCodes", "ERROR_ID"),QueryConstants.EQUAL);
        // The EPMErrorCodes join type follows the base query: LEFT for installFailureDetailView,
        // INNER for the other views, but without the group or other-failure conditions.
        if(viewName.equalsIgnoreCase("installFailureDetailView")) {
            refQuery.addJoin(new Join("InstallPatchStatus", "EPMErrorCodes",  epmErrCodeCrit1, Join.LEFT_JOIN));
        }
        else {
            refQuery.addJoin(new Join("InstallPatchStatus", "EPMErrorCodes",  epmErrCodeCrit1, Join.INNER_JOIN));
        }
        refQuery.addJoin(new Join("InstallPatchStatus", "AffectedPatchStatus", new String[] {"RESOURCE_ID", "PATCH_ID"}, new String[] {"RESOURCE_ID","PATCH_ID"}, Join.INNER_JOIN));
        refQuery.addJoin(new Join("InstallPatchStatus", "PatchDetails", new String[] {"PATCH_ID"}, new String[] {"PATCHID"}, Join.INNER_JOIN));
        refQuery.addJoin(new Join("Patch", "PMSeverity", new String[] {"SEVERITYID"}, new String[] {"SEVERITYID"}, Join.INNER_JOIN));
        refQuery.addJoin(new Join("PMPatchType", "UpdateDefinition", new String[] {"TYPE"}, new String[] {"UPDATEID"}, Join.INNER_JOIN));
        refQuery.addJoin(new Join("Resource", "BranchMemberResourceRel", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));
        refQuery.addJoin(new Join("BranchMemberResourceRel", "BranchOfficeDetails", new String[] {"BRANCH_OFFICE_ID"}, new String[] {"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
        refQuery.addJoin(new Join("Resource", "Computer", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));
        refQuery.addJoin(new Join("Resource", "PatchMgmtOSInfo", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));
        
        // Self-join of Resource under the alias RESOURCEFORSAS, matching the aliased table the
        // meta query joins to the derived table.
        refQuery.addJoin(new Join("Resource", "Resource", new String[] {"RESOURCE_ID"}, 
                new String[] {"RESOURCE_ID"}, "Resource", "RESOURCEFORSAS", Join.INNER_JOIN));
        // LEFT joins, as in the meta query, so missing live-status data leaves nulls instead of
        // removing the computer.
        refQuery.addJoin(new Join("Resource", "LiveStatusSettings", new String[] {"CUSTOMER_ID"}, new String[] {"CUSTOMER_ID"}, Join.LEFT_JOIN));
        refQuery.addJoin(new Join("Resource", "ResourceLiveStatus", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.LEFT_JOIN));

        // The same aliases as the meta query's select list, but read from the real tables instead
        // of from baseQuery.
        ArrayList selectColumns = new ArrayList();
        selectColumns.add(Column.getColumn("Resource", "NAME", "Resource.NAME"));
        selectColumns.add(Column.getColumn("Resource", "RESOURCE_ID", "Resource.RESOURCE_ID"));
        selectColumns.add(Column.getColumn("Resource", "CUSTOMER_ID", "Resource.CUSTOMER_ID"));
        selectColumns.add(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME", "Resource.DOMAIN_NETBIOS_NAME"));
        selectColumns.add(Column.getColumn("InstallPatchStatus", "PATCH_ID", "InstallPatchStatus.PATCH_ID"));
        selectColumns.add(Column.getColumn("PatchDetails", "DESCRIPTION", "PatchDetails.DESCRIPTION"));
        selectColumns.add(Column.getColumn("InstallPatchStatus", "INSTALLED_TIME", "InstallPatchStatus.INSTALLED_TIME"));
        selectColumns.add(Column.getColumn("InstallPatchStatus", "REMARKS", "InstallPatchStatus.REMARKS"));
        selectColumns.add(Column.getColumn("InstallPatchStatus", "REMARKS_ARGS", "InstallPatchStatus.REMARKS_ARGS"));
        selectColumns.add(Column.getColumn("InstallPatchStatus", "ERROR_CODE", "InstallPatchStatus.ERROR_CODE"));
        selectColumns.add(Column.getColumn("Computer", "OS_PLATFORM", "Computer.OS_PLATFORM"));
        selectColumns.add(Column.getColumn("PatchMgmtOSInfo", "OS_NAME", "PatchMgmtOSInfo.OS_NAME"));
        selectColumns.add(Column.getColumn("PatchMgmtOSInfo", "SERVICE_PACK", "PatchMgmtOSInfo.SERVICE_PACK"));
        selectColumns.add(Column.getColumn("PMPatchType", "TYPE", "PMPatchType.TYPE"));
        selectColumns.add(Column.getColumn("UpdateDefinition", "UPDATENAME", "UpdateDefinition.UPDATENAME"));
        selectColumns.add(Column.getColumn("PMSeverity", "NAME", "PMSeverity.NAME"));
        selectColumns.add(Column.getColumn("PMSeverity", "I18N", "PMSeverity.I18N"));
        selectColumns.add(Column.getColumn("Patch", "PATCHID", "Patch.PATCHID"));
        selectColumns.add(Column.getColumn("Patch", "SEVERITYID", "Patch.SEVERITYID"));
        selectColumns.add(Column.getColumn("EPMErrorCodes", "REMARKS", "EPMErrorCodes.REMARKS"));
        selectColumns.add(Column.getColumn("EPMErrorCodes", "REMARKS_I18N", "EPMErrorCodes.REMARKS_I18N"));
        selectColumns.add(Column.getColumn("EPMErrorCodes", "KB_URL", "EPMErrorCodes.KB_URL"));
        selectColumns.add(Column.getColumn("LiveStatusSettings", "LAST_SYNC_TIME", "LiveStatusSettings.LAST_SYNC_TIME"));
        selectColumns.add(Column.getColumn("ResourceLiveStatus", "STATUS", "ResourceLiveStatus.STATUS"));
        selectColumns.add(Column.getColumn("ResourceLiveStatus", "STATUS_UPDATE_TIME", "ResourceLiveStatus.STATUS_UPDATE_TIME"));
        selectColumns.add(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME", "BranchOfficeDetails.BRANCH_OFFICE_NAME"));
        selectColumns.add(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID", "BranchOfficeDetails.BRANCH_OFFICE_ID"));

        refQuery.addSelectColumns(selectColumns);

        return refQuery;
    }

    /**
     * Builds a new query on every call by handing the view configuration's value to
     * getSelectQuery; nothing is stored by this method.
     */
    protected SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
        DataObject tableViewDO = viewCtx.getModel().getViewConfiguration();
        // getFirstValue with the column index 2 reads the first ACTableViewConfig row's value,
        // which is passed on as customViewId.
        Object customViewId = tableViewDO.getFirstValue("ACTableViewConfig", 2);
        SelectQuery query = getSelectQuery(customViewId, viewCtx);
        return query;
    }

    /**
     * Adds per-request criteria and sorting to the query built by getSelectQuery. Customer, RBCA
     * and view criteria go to the base query extracted from it, while search and sort go to the
     * outer query. Any exception is logged with the view name and rethrown as a RuntimeException,
     * so the view fails instead of showing unfiltered rows.
     */
    @Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
        HttpServletRequest request = viewCtx.getRequest();
        SelectQuery baseQuery = null;

        try{
            // Criteria on real tables such as Resource must be added inside the derived table,
            // because the outer query only sees Resource through the aliased baseQuery columns and
            // the RESOURCEFORSAS alias.
            baseQuery = getBaseQueryFromMetaQuery(selectQuery);
            // In MSP and SAS-with-MSP setups the customer filter is added explicitly on
            // Resource.CUSTOMER_ID. The thread-local flag is set to "true" before the criterion is
            // added.
            if ((CustomerInfoUtil.getInstance().isMSP()) || (CustomerInfoUtil.getInstance().isSASAndMSP())) {
                CustomerInfoThreadLocal.setSkipCustomerFilter("true");
                Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
                Criteria customerIdCrit = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
                Criteria existingCrit = baseQuery.getCriteria();
                // The customer criterion is ANDed with any existing one, so the
                // installFailureDetailView criterion from getBaseQuery is kept. When there is
                // none, it becomes the whole criterion.
                baseQuery.setCriteria(existingCrit == null ? customerIdCrit : existingCrit.and(customerIdCrit));
            }
            
            // Search applies only when both SEARCH_COLUMN and SEARCH_VALUE are present and
            // non-empty; one without the other is ignored.
            if(request.getParameter("SEARCH_COLUMN") != null && request.getParameter("SEARCH_COLUMN").length() > 0 && request.getParameter("SEARCH_VALUE") != null && request.getParameter("SEARCH_VALUE").length() > 0) {
                setSearchCriteria(selectQuery, viewCtx);
            }
            // getRBCAQuery and then DMViewRetriver.criteria each receive the base query, and their
            // results are stored back into the local variable in that order.
            baseQuery = getRBCAQuery(baseQuery, viewCtx);
            baseQuery = DMViewRetriver.criteria(baseQuery, viewCtx);
            
            // Sorting is set on the outer query after all criteria have been added.
            setColumnSort(selectQuery, viewCtx);
            // Logs the view name and the full generated SQL at INFO on every request, after all
            // criteria and the sort have been applied.
            out.log(Level.INFO, "View Name : {0} SelectQuery: {1}", new Object[]{viewCtx.getUniqueId(), RelationalAPI.getInstance().getSelectSQL(selectQuery)});
        }
        catch(Exception e){
            out.log(Level.INFO, "View Name : {0} ", viewCtx.getUniqueId());
            out.log(Level.SEVERE, "Exeception Occured in ", e);
            throw new RuntimeException(e);
        }
    }
}
