/*
 * Builds the query behind a table view of replicated deployment files whose branch-office download
 * status is 223, for the one collection named by the request's collectionID parameter.
 * getSelectQuery validates the request, wraps getBaseQuery's join chain in a derived table aliased
 * "baseQuery", and lets getMetaQuery add file details and an optional KB_URL on top. The
 * ViewContext overload of getReferenceQuery builds the same chain as one flat query with the same
 * eleven column aliases, and is handed to rearrangeJoins, whose non-null result replaces the meta
 * query. setCriteria then scopes the inner query to the current customer, applies search, view and
 * getRBCAQuery filters and sorting, and retypes id columns to BIGINT. Each builder reads
 * collectionID, customer id and collection type afresh from the request and shared utilities.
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
 * Holds no instance fields, so every hook recomputes what it needs from the ViewContext;
 * getBaseQuery and getReferenceQuery(ViewContext) repeat the same join chain and must be changed
 * together, differing only in failure handling and in where the file-detail and error-code joins
 * are attached.
 */
public class FileReplicationExportDetailsViewController extends DCMetaQueryVRAction {

    /**
     * Static logger shared by all instances; every caught failure in this class is logged here at
     * SEVERE, and setCriteria also logs the final SQL at INFO.
     */
    private static Logger logger = Logger.getLogger("PatchManagementLogger"); //No I18N

    /**
     * Validation runs before any query is built, so a rejected request never reaches the database;
     * customViewId is accepted for the override but not read here.
     */
    @Override
    public SelectQuery getSelectQuery(Object customViewId, ViewContext viewCtx) throws Exception {
        // Starts as null but is always assigned by getMetaQuery before the return, so the method
        // never returns null unless rearrangeJoins' result is used.
        SelectQuery metaQuery = null;
        DeploymentViewControllerUtil deploymentViewControllerUtil = new DeploymentViewControllerUtil();
        //Validating the parameters
        deploymentViewControllerUtil.validateTSViewParamsAndUserAccess(viewCtx);
        SelectQuery subQuery = getBaseQuery(viewCtx);//get the base query
        // The alias "baseQuery" must stay equal to the table name getMetaQuery uses for its
        // columns, since the outer query refers to the inner columns through that name.
        DerivedTable subQueryTable = new DerivedTable("baseQuery", subQuery);//derived table for the base query, which is used in the MetaQuery
        metaQuery = getMetaQuery(subQueryTable);// Get the formated MetaQuery
        // Calls the ViewContext overload, not the no-argument override, which returns null.
        SelectQuery referenceQuery = this.getReferenceQuery(viewCtx);
        SelectQuery interChangedQuery = this.rearrangeJoins(metaQuery, referenceQuery, viewCtx);
        // A null from rearrangeJoins keeps the derived-table meta query; any other result is used
        // as returned.
        if (interChangedQuery != null) {
            metaQuery = interChangedQuery;
        }
        //Get the Meta query
        return metaQuery;
    }

    /**
     * Builds the inner query as a chain of inner joins from the branch office out to the per-file
     * download status, so a row survives only when every link matches. Example: a DisServerDetails
     * row in branch office B replicating collection C, member computer M targeted by C with a
     * status-202 patch P, a dependency file F of P, and a status-223 download record for F at B
     * together give one row for (F, B, M).
     */
    @Override
    protected SelectQuery getBaseQuery(ViewContext viewContext) {
        // The -1 values are placeholders only: any failure while reading the real values throws
        // below, so the joins never see them.
        int collectionType = -1;
        long customerId = -1L;
        long collectionId = -1L;

        HttpServletRequest servletRequest = viewContext.getRequest();
        try {
            // Long.parseLong throws NumberFormatException for a missing (null) or non-numeric
            // collectionID; the catch logs it and rethrows it wrapped in a RuntimeException.
            String paramValue = servletRequest.getParameter("collectionID");
            collectionId = Long.parseLong(paramValue);
            customerId = CustomerInfoUtil.getInstance().getCustomerId();
            // This value picks the patch-restriction join added further down: 2 and 1 each add
            // joins, any other value adds none.
            collectionType = DeploymentTroubleshootingUtil.getManualOrAPDCollectionType(collectionId);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in getting parameters for File Replication File View : ", e); //No I18N
            throw new RuntimeException(e);
        }

        SelectQuery subQuery = new SelectQueryImpl(Table.getTable("BranchOfficeDetails")); //No I18N
        // Ties each branch office to its DisServerDetails rows; offices without one drop out
        // because the join is inner.
        Criteria branchOfficeJoinCriteria = new Criteria(new Column("BranchOfficeDetails", "BRANCH_OFFICE_ID"), new Column("DisServerDetails", "BRANCH_OFFICE_ID"), QueryConstants.EQUAL); //No I18N
        subQuery.addJoin(new Join("BranchOfficeDetails", "DisServerDetails", branchOfficeJoinCriteria, Join.INNER_JOIN)); //No I18N

        Criteria dsCollnJoinCriteria = new Criteria(new Column("DSToCollnReplicationRel", "DS_RESOURCE_ID"), new Column("DisServerDetails", "RESOURCE_ID"), QueryConstants.EQUAL); //No I18N
        // The collection filter sits in the join condition, so only DisServerDetails rows
        // replicating this collection continue down the chain.
        dsCollnJoinCriteria = dsCollnJoinCriteria.and(new Criteria(new Column("DSToCollnReplicationRel", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL)); //No I18N
        subQuery.addJoin(new Join("DisServerDetails", "DSToCollnReplicationRel", dsCollnJoinCriteria, Join.INNER_JOIN)); //No I18N

        // Requires a customer mapping for the collection; setCriteria later filters on this
        // table's CUSTOMER_ID, so removing the join would break that filter.
        subQuery.addJoin(new Join("DSToCollnReplicationRel", "CollnToCustomerRel", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN)); //No I18N

        // Expands each branch office to its member resources, one row per member.
        subQuery.addJoin(new Join("BranchOfficeDetails", "BranchMemberResourceRel", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN)); //No I18N

        Criteria collnToResourcesCriteria = new Criteria(new Column("BranchMemberResourceRel", "RESOURCE_ID"), new Column("CollnToResources", "RESOURCE_ID"), QueryConstants.EQUAL); //No I18N
        // Keeps only members that are also targets of the same collection being replicated, by
        // matching both resource id and collection id.
        collnToResourcesCriteria = collnToResourcesCriteria.and(new Criteria(new Column("DSToCollnReplicationRel", "COLLECTION_ID"), new Column("CollnToResources", "COLLECTION_ID"), QueryConstants.EQUAL)); //No I18N

        subQuery.addJoin(new Join("BranchMemberResourceRel", "CollnToResources", collnToResourcesCriteria, Join.INNER_JOIN)); //No I18N

        Criteria patchDepTimeForCollnCriteria = new Criteria(new Column("CollnToResources", "COLLECTION_ID"), new Column("PatchDeployedTimeForColln", "COLLECTION_ID"), QueryConstants.EQUAL); //No I18N
        patchDepTimeForCollnCriteria = patchDepTimeForCollnCriteria.and(new Criteria(new Column("CollnToResources", "RESOURCE_ID"), new Column("PatchDeployedTimeForColln", "RESOURCE_ID"), QueryConstants.EQUAL)); //No I18N
        // Only resources whose PatchDeployedTimeForColln row for this collection has
        // PRE_ERROR_GROUP_ID 5 go on.
        patchDepTimeForCollnCriteria = patchDepTimeForCollnCriteria.and(new Criteria(new Column("PatchDeployedTimeForColln", "PRE_ERROR_GROUP_ID"), 5L, QueryConstants.EQUAL)); //No I18N
        subQuery.addJoin(new Join("CollnToResources", "PatchDeployedTimeForColln", patchDepTimeForCollnCriteria, Join.INNER_JOIN)); //No I18N

        // ManagedComputer is joined inner only to require a row there; none of its columns are
        // selected.
        subQuery.addJoin(new Join("CollnToResources", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN)); //No I18N
        subQuery.addJoin(new Join("CollnToResources", "PatchMgmtOSInfo", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN)); //No I18N
        // Resource supplies the computer NAME and is the table whose presence makes setCriteria
        // add the Resource.CUSTOMER_ID filter.
        subQuery.addJoin(new Join("PatchMgmtOSInfo", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN)); //No I18N
        Criteria missingPatchesCriteria = new Criteria(new Column("AffectedPatchStatus", "STATUS_ID"), 202, QueryConstants.EQUAL); //No I18N
        Criteria affectedPatchJoinCriteria = new Criteria(new Column("PatchMgmtOSInfo", "RESOURCE_ID"), new Column("AffectedPatchStatus", "RESOURCE_ID"), QueryConstants.EQUAL); //No I18N
        // Each computer now fans out to one row per AffectedPatchStatus entry with STATUS_ID 202,
        // before later joins narrow the patch set.
        subQuery.addJoin(new Join("PatchMgmtOSInfo", "AffectedPatchStatus", affectedPatchJoinCriteria.and(missingPatchesCriteria), Join.INNER_JOIN)); //No I18N

        // For collection type 2 the patches are restricted to those linked to the collection in
        // CollectionToPatch, matched on both collection and patch id.
        if (collectionType == 2) {
            Criteria ctpJoinCriteria1 = new Criteria(new Column("CollnToResources", "COLLECTION_ID"), new Column("CollectionToPatch", "COLLECTION_ID"), QueryConstants.EQUAL); //No I18N
            ctpJoinCriteria1 = ctpJoinCriteria1.and(new Criteria(new Column("AffectedPatchStatus", "PATCH_ID"), new Column("CollectionToPatch", "PATCHID"), QueryConstants.EQUAL)); //No I18N
            subQuery.addJoin(new Join("CollnToResources", "CollectionToPatch", ctpJoinCriteria1, Join.INNER_JOIN)); //No I18N
        } else if (collectionType == 1) {
            Criteria cfgJoinCriteria1 = new Criteria(new Column("CollnToResources", "COLLECTION_ID"), new Column("CfgDataToCollection", "COLLECTION_ID"), QueryConstants.EQUAL); //No I18N
            subQuery.addJoin(new Join("CollnToResources", "CfgDataToCollection", cfgJoinCriteria1, Join.INNER_JOIN)); //No I18N

            Criteria ipcJoinCriteria = new Criteria(new Column("CfgDataToCollection", "CONFIG_DATA_ID"), new Column("InstallPatchConfig", "CONFIG_DATA_ID"), QueryConstants.EQUAL); //No I18N
            ipcJoinCriteria = ipcJoinCriteria.and(new Criteria(new Column("AffectedPatchStatus", "PATCH_ID"), new Column("InstallPatchConfig", "PATCH_ID"), QueryConstants.EQUAL)); //No I18N
            subQuery.addJoin(new Join("CfgDataToCollection", "InstallPatchConfig", ipcJoinCriteria, Join.INNER_JOIN)); //No I18N

        }

        //Deployment Table subQuery
        DerivedTable patchSubTable = DeploymentViewControllerUtil.getDTForREplication(collectionId, customerId, collectionType);
        Criteria derivedTableJoinCriteria = new Criteria(new Column("AffectedPatchStatus", "PATCH_ID"), new Column(patchSubTable.getTableAlias(), "PatchTable.PATCH"), QueryConstants.EQUAL);
        Criteria derivedTableJoinCrit = new Criteria(new Column("PatchMgmtOSInfo", "LANGUAGEID"), new Column(patchSubTable.getTableAlias(), "PMPatchLocation.LANGUAGEID"), QueryConstants.EQUAL);
        // The language test passes when the derived row's LANGUAGEID equals the computer's or is
        // 0. Example: a computer with LANGUAGEID 3 matches derived rows with 3 or 0, but not 5.
        derivedTableJoinCrit = derivedTableJoinCrit.or(new Criteria(new Column(patchSubTable.getTableAlias(), "PMPatchLocation.LANGUAGEID"), 0L, QueryConstants.EQUAL));
        // The patch-id and language conditions are ANDed, so a derived row must match both; this
        // join must come before the PatchToDepFiles join, which names the derived table by alias.
        subQuery.addJoin(new Join(Table.getTable("AffectedPatchStatus"), patchSubTable, derivedTableJoinCriteria.and(derivedTableJoinCrit), Join.INNER_JOIN));

        // Files are looked up under the derived row's DEPENDENCY_PATCH, not its PATCH, and must
        // carry the same LANGUAGEID as that row.
        Criteria patchSubCriteria = new Criteria(new Column(patchSubTable.getTableAlias(), "PatchTable.DEPENDENCY_PATCH"), new Column("PatchToDepFiles", "PATCHID"), QueryConstants.EQUAL);
        patchSubCriteria = patchSubCriteria.and(new Criteria(new Column(patchSubTable.getTableAlias(), "PMPatchLocation.LANGUAGEID"), new Column("PatchToDepFiles", "LANGUAGEID"), QueryConstants.EQUAL)); //No I18N
        subQuery.addJoin(new Join(patchSubTable.getTableAlias(), "PatchToDepFiles", patchSubCriteria, Join.INNER_JOIN));

        Criteria boDownloadStatusCriteria = new Criteria(new Column("PatchToDepFiles", "FILE_ID"), new Column("BOFileDownloadStatus", "FILE_ID"), QueryConstants.EQUAL); //No I18N
        // Matching the branch office as well as the file means a download record counts only for
        // the office that this row's distribution chain started from.
        boDownloadStatusCriteria = boDownloadStatusCriteria.and(new Criteria(new Column("BranchOfficeDetails", "BRANCH_OFFICE_ID"), new Column("BOFileDownloadStatus", "BRANCH_OFFICE_ID"), QueryConstants.EQUAL)); //No I18N
        // Only download records with STATUS_ID 223 are listed; other statuses for the same file
        // and office are excluded.
        boDownloadStatusCriteria = boDownloadStatusCriteria.and(new Criteria(new Column("BOFileDownloadStatus", "STATUS_ID"), 223, QueryConstants.EQUAL)); //No I18N
        subQuery.addJoin(new Join("PatchToDepFiles", "BOFileDownloadStatus", boDownloadStatusCriteria, Join.INNER_JOIN)); //No I18N

        // Aliases are written as "Table.COLUMN" because they become the derived table's column
        // names, which getMetaQuery reads by these exact strings; FILE_ID and ERROR_CODE are
        // selected for the outer joins rather than for display.
        List<Column> columns = new ArrayList<Column>();
        columns.add(new Column("BOFileDownloadStatus", "FILE_ID", "BOFileDownloadStatus.FILE_ID"));
        columns.add(new Column("BOFileDownloadStatus", "REMARKS", "BOFileDownloadStatus.REMARKS"));
        columns.add(new Column("BOFileDownloadStatus", "ERROR_CODE", "BOFileDownloadStatus.ERROR_CODE"));
        columns.add(new Column("BOFileDownloadStatus", "DOWNLOAD_TIME", "BOFileDownloadStatus.DOWNLOAD_TIME"));
        columns.add(new Column("BOFileDownloadStatus", "REMARKS_ARGS", "BOFileDownloadStatus.REMARKS_ARGS"));
        columns.add(new Column("BOFileDownloadStatus", "STATUS_ID", "BOFileDownloadStatus.STATUS_ID"));
        columns.add(new Column("BranchOfficeDetails", "BRANCH_OFFICE_ID", "BranchOfficeDetails.BRANCH_OFFICE_ID"));
        columns.add(new Column("BranchOfficeDetails", "BRANCH_OFFICE_NAME", "BranchOfficeDetails.BRANCH_OFFICE_NAME"));
        columns.add(new Column("Resource", "NAME", "Resource.NAME"));
        subQuery.addSelectColumns(columns);
        return subQuery;
    }

    /**
     * Wraps the inner rows: the inner join on DeploymentFileDetails drops files that have no
     * details row, while the left join on ErrorCodeToKBUrl keeps rows whose error code has no
     * entry, leaving KB_URL null.
     */
    @Override
    protected SelectQuery getMetaQuery(DerivedTable derivedTable) {
        SelectQuery metaQuery = new SelectQueryImpl(derivedTable);
        metaQuery.addJoin(new Join(derivedTable, Table.getTable("DeploymentFileDetails"), new String[]{"BOFileDownloadStatus.FILE_ID"}, new String[]{"FILE_ID"}, Join.INNER_JOIN));
        metaQuery.addJoin(new Join(derivedTable, Table.getTable("ErrorCodeToKBUrl"), new String[]{"BOFileDownloadStatus.ERROR_CODE"}, new String[]{"ERROR_CODE"}, Join.LEFT_JOIN));
        // Eleven columns carrying the same aliases as getReferenceQuery's list, so either query
        // can back the same view; ERROR_CODE is used only for the join and is not selected.
        List<Column> columns = new ArrayList<Column>();
        columns.add(new Column("baseQuery", "BOFileDownloadStatus.REMARKS", "BOFileDownloadStatus.REMARKS"));
        columns.add(new Column("baseQuery", "BOFileDownloadStatus.DOWNLOAD_TIME", "BOFileDownloadStatus.DOWNLOAD_TIME"));
        columns.add(new Column("baseQuery", "Resource.NAME", "Resource.NAME"));
        columns.add(new Column("DeploymentFileDetails", "FILE_ID", "DeploymentFileDetails.FILE_ID"));
        columns.add(new Column("DeploymentFileDetails", "FILE_NAME", "DeploymentFileDetails.FILE_NAME"));
        columns.add(new Column("DeploymentFileDetails", "FILE_SIZE", "DeploymentFileDetails.FILE_SIZE"));
        columns.add(new Column("ErrorCodeToKBUrl", "KB_URL", "ErrorCodeToKBUrl.KB_URL"));
        columns.add(new Column("baseQuery", "BranchOfficeDetails.BRANCH_OFFICE_ID", "BranchOfficeDetails.BRANCH_OFFICE_ID"));
        columns.add(new Column("baseQuery", "BranchOfficeDetails.BRANCH_OFFICE_NAME", "BranchOfficeDetails.BRANCH_OFFICE_NAME"));
        columns.add(new Column("baseQuery", "BOFileDownloadStatus.STATUS_ID", "BOFileDownloadStatus.STATUS_ID"));
        columns.add(new Column("baseQuery", "BOFileDownloadStatus.REMARKS_ARGS", "BOFileDownloadStatus.REMARKS_ARGS"));
        metaQuery.addSelectColumns(columns);
        return metaQuery;
    }

    /**
     * The no-argument hook returns null; getSelectQuery instead uses the ViewContext overload
     * below.
     */
    @Override
    protected SelectQuery getReferenceQuery() {
        return null;
    }

    /**
     * Repeats getBaseQuery's join chain on plain tables and then joins DeploymentFileDetails and
     * ErrorCodeToKBUrl straight from BOFileDownloadStatus, giving one flat query with the meta
     * query's column aliases. Unlike getBaseQuery, a failure reading the parameters is only
     * logged: collectionId and collectionType stay -1, so the joins filter on collection -1 and
     * neither type branch is taken.
     */
    protected SelectQuery getReferenceQuery(ViewContext viewContext) {
        int collectionType = -1;
        long customerId = -1L;
        long collectionId = -1L;

        HttpServletRequest servletRequest = viewContext.getRequest();
        try {
            String paramValue = servletRequest.getParameter("collectionID");
            collectionId = Long.parseLong(paramValue);
            customerId = CustomerInfoUtil.getInstance().getCustomerId();
            collectionType = DeploymentTroubleshootingUtil.getManualOrAPDCollectionType(collectionId);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in getting parameters for File Replication File View : ", e); //No I18N
        }

        SelectQuery referenceQuery = new SelectQueryImpl(Table.getTable("BranchOfficeDetails")); //No I18N
        Criteria branchOfficeJoinCriteria = new Criteria(new Column("BranchOfficeDetails", "BRANCH_OFFICE_ID"), new Column("DisServerDetails", "BRANCH_OFFICE_ID"), QueryConstants.EQUAL); //No I18N
        referenceQuery.addJoin(new Join("BranchOfficeDetails", "DisServerDetails", branchOfficeJoinCriteria, Join.INNER_JOIN)); //No I18N

        Criteria dsCollnJoinCriteria = new Criteria(new Column("DSToCollnReplicationRel", "DS_RESOURCE_ID"), new Column("DisServerDetails", "RESOURCE_ID"), QueryConstants.EQUAL); //No I18N
        dsCollnJoinCriteria = dsCollnJoinCriteria.and(new Criteria(new Column("DSToCollnReplicationRel", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL)); //No I18N
        referenceQuery.addJoin(new Join("DisServerDetails", "DSToCollnReplicationRel", dsCollnJoinCriteria, Join.INNER_JOIN)); //No I18N

        referenceQuery.addJoin(new Join("DSToCollnReplicationRel", "CollnToCustomerRel", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN)); //No I18N

        referenceQuery.addJoin(new Join("BranchOfficeDetails", "BranchMemberResourceRel", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN)); //No I18N

        Criteria collnToResourcesCriteria = new Criteria(new Column("BranchMemberResourceRel", "RESOURCE_ID"), new Column("CollnToResources", "RESOURCE_ID"), QueryConstants.EQUAL); //No I18N
        collnToResourcesCriteria = collnToResourcesCriteria.and(new Criteria(new Column("DSToCollnReplicationRel", "COLLECTION_ID"), new Column("CollnToResources", "COLLECTION_ID"), QueryConstants.EQUAL)); //No I18N
        referenceQuery.addJoin(new Join("BranchMemberResourceRel", "CollnToResources", collnToResourcesCriteria, Join.INNER_JOIN)); //No I18N

        Criteria patchDepTimeForCollnCriteria = new Criteria(new Column("CollnToResources", "COLLECTION_ID"), new Column("PatchDeployedTimeForColln", "COLLECTION_ID"), QueryConstants.EQUAL); //No I18N
        patchDepTimeForCollnCriteria = patchDepTimeForCollnCriteria.and(new Criteria(new Column("CollnToResources", "RESOURCE_ID"), new Column("PatchDeployedTimeForColln", "RESOURCE_ID"), QueryConstants.EQUAL)); //No I18N
        patchDepTimeForCollnCriteria = patchDepTimeForCollnCriteria.and(new Criteria(new Column("PatchDeployedTimeForColln", "PRE_ERROR_GROUP_ID"), 5L, QueryConstants.EQUAL)); //No I18N
        referenceQuery.addJoin(new Join("CollnToResources", "PatchDeployedTimeForColln", patchDepTimeForCollnCriteria, Join.INNER_JOIN)); //No I18N

        referenceQuery.addJoin(new Join("CollnToResources", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN)); //No I18N
        referenceQuery.addJoin(new Join("CollnToResources", "PatchMgmtOSInfo", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN)); //No I18N
        referenceQuery.addJoin(new Join("PatchMgmtOSInfo", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN)); //No I18N
        Criteria missingPatchesCriteria = new Criteria(new Column("AffectedPatchStatus", "STATUS_ID"), 202, QueryConstants.EQUAL); //No I18N
        Criteria affectedPatchJoinCriteria = new Criteria(new Column("PatchMgmtOSInfo", "RESOURCE_ID"), new Column("AffectedPatchStatus", "RESOURCE_ID"), QueryConstants.EQUAL); //No I18N
        referenceQuery.addJoin(new Join("PatchMgmtOSInfo", "AffectedPatchStatus", affectedPatchJoinCriteria.and(missingPatchesCriteria), Join.INNER_JOIN)); //No I18N

        if (collectionType == 2) {
            Criteria ctpJoinCriteria1 = new Criteria(new Column("CollnToResources", "COLLECTION_ID"), new Column("CollectionToPatch", "COLLECTION_ID"), QueryConstants.EQUAL); //No I18N
            ctpJoinCriteria1 = ctpJoinCriteria1.and(new Criteria(new Column("AffectedPatchStatus", "PATCH_ID"), new Column("CollectionToPatch", "PATCHID"), QueryConstants.EQUAL)); //No I18N
            referenceQuery.addJoin(new Join("CollnToResources", "CollectionToPatch", ctpJoinCriteria1, Join.INNER_JOIN)); //No I18N
        } else if (collectionType == 1) {
            Criteria cfgJoinCriteria1 = new Criteria(new Column("CollnToResources", "COLLECTION_ID"), new Column("CfgDataToCollection", "COLLECTION_ID"), QueryConstants.EQUAL); //No I18N
            referenceQuery.addJoin(new Join("CollnToResources", "CfgDataToCollection", cfgJoinCriteria1, Join.INNER_JOIN)); //No I18N

            Criteria ipcJoinCriteria = new Criteria(new Column("CfgDataToCollection", "CONFIG_DATA_ID"), new Column("InstallPatchConfig", "CONFIG_DATA_ID"), QueryConstants.EQUAL); //No I18N
            ipcJoinCriteria = ipcJoinCriteria.and(new Criteria(new Column("AffectedPatchStatus", "PATCH_ID"), new Column("InstallPatchConfig", "PATCH_ID"), QueryConstants.EQUAL)); //No I18N
            referenceQuery.addJoin(new Join("CfgDataToCollection", "InstallPatchConfig", ipcJoinCriteria, Join.INNER_JOIN)); //No I18N

        }

        //Deployment Table subQuery
        DerivedTable patchSubTable = DeploymentViewControllerUtil.getDTForREplication(collectionId, customerId, collectionType);
        Criteria derivedTableJoinCriteria = new Criteria(new Column("AffectedPatchStatus", "PATCH_ID"), new Column(patchSubTable.getTableAlias(), "PatchTable.PATCH"), QueryConstants.EQUAL);
        Criteria derivedTableJoinCrit = new Criteria(new Column("PatchMgmtOSInfo", "LANGUAGEID"), new Column(patchSubTable.getTableAlias(), "PMPatchLocation.LANGUAGEID"), QueryConstants.EQUAL);
        derivedTableJoinCrit = derivedTableJoinCrit.or(new Criteria(new Column(patchSubTable.getTableAlias(), "PMPatchLocation.LANGUAGEID"), 0L, QueryConstants.EQUAL));
        referenceQuery.addJoin(new Join(Table.getTable("AffectedPatchStatus"), patchSubTable, derivedTableJoinCriteria.and(derivedTableJoinCrit), Join.INNER_JOIN));

        Criteria patchSubCriteria = new Criteria(new Column(patchSubTable.getTableAlias(), "PatchTable.DEPENDENCY_PATCH"), new Column("PatchToDepFiles", "PATCHID"), QueryConstants.EQUAL);
        patchSubCriteria = patchSubCriteria.and(new Criteria(new Column(patchSubTable.getTableAlias(), "PMPatchLocation.LANGUAGEID"), new Column("PatchToDepFiles", "LANGUAGEID"), QueryConstants.EQUAL)); //No I18N
        referenceQuery.addJoin(new Join(patchSubTable.getTableAlias(), "PatchToDepFiles", patchSubCriteria, Join.INNER_JOIN));

        Criteria boDownloadStatusCriteria = new Criteria(new Column("PatchToDepFiles", "FILE_ID"), new Column("BOFileDownloadStatus", "FILE_ID"), QueryConstants.EQUAL); //No I18N
        boDownloadStatusCriteria = boDownloadStatusCriteria.and(new Criteria(new Column("BranchOfficeDetails", "BRANCH_OFFICE_ID"), new Column("BOFileDownloadStatus", "BRANCH_OFFICE_ID"), QueryConstants.EQUAL)); //No I18N
        boDownloadStatusCriteria = boDownloadStatusCriteria.and(new Criteria(new Column("BOFileDownloadStatus", "STATUS_ID"), 223, QueryConstants.EQUAL)); //No I18N
        referenceQuery.addJoin(new Join("PatchToDepFiles", "BOFileDownloadStatus", boDownloadStatusCriteria, Join.INNER_JOIN)); //No I18N

        // Inner join, as in getMetaQuery: download records whose file has no DeploymentFileDetails
        // row are dropped.
        referenceQuery.addJoin(new Join("BOFileDownloadStatus", "DeploymentFileDetails", new String[]{"FILE_ID"}, new String[]{"FILE_ID"}, Join.INNER_JOIN)); //No I18N
        // Left join, as in getMetaQuery: rows with no matching error code stay, with KB_URL null.
        referenceQuery.addJoin(new Join("BOFileDownloadStatus", "ErrorCodeToKBUrl", new String[]{"ERROR_CODE"}, new String[]{"ERROR_CODE"}, Join.LEFT_JOIN));

        // Same eleven aliases as getMetaQuery's list in a different order; an alias added to one
        // list needs adding to the other.
        List<Column> columns = new ArrayList<Column>();
        Column column = new Column("DeploymentFileDetails", "FILE_ID", "DeploymentFileDetails.FILE_ID");
        columns.add(column);
        column = new Column("BOFileDownloadStatus", "REMARKS", "BOFileDownloadStatus.REMARKS");
        columns.add(column);
        column = new Column("BOFileDownloadStatus", "DOWNLOAD_TIME", "BOFileDownloadStatus.DOWNLOAD_TIME");
        columns.add(column);
        column = new Column("BranchOfficeDetails", "BRANCH_OFFICE_ID", "BranchOfficeDetails.BRANCH_OFFICE_ID");
        columns.add(column);
        column = new Column("BOFileDownloadStatus", "STATUS_ID", "BOFileDownloadStatus.STATUS_ID");
        columns.add(column);
        column = new Column("BOFileDownloadStatus", "REMARKS_ARGS", "BOFileDownloadStatus.REMARKS_ARGS");
        columns.add(column);
        column = new Column("ErrorCodeToKBUrl", "KB_URL", "ErrorCodeToKBUrl.KB_URL");
        columns.add(column);
        Column col = new Column("Resource", "NAME", "Resource.NAME");
        columns.add(col);
        column = new Column("DeploymentFileDetails", "FILE_NAME", "DeploymentFileDetails.FILE_NAME");
        columns.add(column);
        column = new Column("DeploymentFileDetails", "FILE_SIZE", "DeploymentFileDetails.FILE_SIZE");
        columns.add(column);
        columns.add(new Column("BranchOfficeDetails", "BRANCH_OFFICE_NAME", "BranchOfficeDetails.BRANCH_OFFICE_NAME"));
        referenceQuery.addSelectColumns(columns);
        return referenceQuery;
    }

    /**
     * Takes the value at index 2 of the first ACTableViewConfig row as the custom view id and
     * builds a fresh query through getSelectQuery; the shown body stores nothing between calls.
     */
    protected SelectQuery fetchAndCacheSelectQuery(ViewContext viewContext) throws Exception {
        DataObject tableViewDO = viewContext.getModel().getViewConfiguration();
        Object customViewId = tableViewDO.getFirstValue("ACTableViewConfig", 2); //No I18N
        SelectQuery query = getSelectQuery(customViewId, viewContext);
        return query;
    }

    @Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
        HttpServletRequest request = viewCtx.getRequest();
        try {
            Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            SelectQuery subQuery = this.getBaseQueryFromMetaQuery(selectQuery);
            //Setting Customer Id
            if (customerID != null) {
                List<Table> list = subQuery.getTableList();
                Criteria resourceCriteria = new Criteria();
                if (list.contains(Table.getTable("Resource"))) {
                    resourceCriteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL); //No I18N
                    // setCriteria replaces any criteria already on the inner query; reading it
                    // back on the next step is what chains the two customer conditions.
                    subQuery.setCriteria(resourceCriteria);
                }
                Criteria baseCriteria = subQuery.getCriteria();
                Criteria criteria = new Criteria();
                if (baseCriteria != null) {
                    criteria = baseCriteria.and(new Criteria(Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
                } else {
                    criteria = new Criteria(Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
                }
                subQuery.setCriteria(criteria);
            }
            // Search is applied only when both SEARCH_COLUMN and SEARCH_VALUE are present and
            // non-empty; otherwise no search criteria are added.
            if (((request.getParameter("SEARCH_COLUMN")) != null) && (request.getParameter("SEARCH_COLUMN").length() > 0)
                    && ((request.getParameter("SEARCH_VALUE")) != null) && (request.getParameter("SEARCH_VALUE").length() > 0)) {
                this.setSearchCriteria(selectQuery, viewCtx);
            }
            // View criteria and getRBCAQuery are applied after the customer filter, each call's
            // result replacing subQuery.
            subQuery = DMViewRetriver.criteria(subQuery, viewCtx);
            subQuery = this.getRBCAQuery(subQuery, viewCtx);
            setColumnSort(selectQuery, viewCtx);
            // The SQL is rendered from the outer query, so the log shows the full statement
            // including the derived table.
            String selQuery = RelationalAPI.getInstance().getSelectSQL(selectQuery);
            logger.log(Level.INFO, "Query for File Replication Export File View : {0}", selQuery); //No I18N
            // Drains the select-column list from its front; each column whose alias contains
            // PATCHID or FILE_ID is removed, set to BIGINT and added back, e.g.
            // "DeploymentFileDetails.FILE_ID" is retyped while "Resource.NAME" is left as it is.
            List<Column> selectColumns = selectQuery.getSelectColumns();
            while (!selectColumns.isEmpty()) {
                if (selectColumns.isEmpty() || selectColumns == null) {
                    continue;
                }
                Column col = selectColumns.get(0);
                selectColumns.remove(0);
                if (col.getColumnAlias().contains("PATCHID") || col.getColumnAlias().contains("FILE_ID")) {
                    selectQuery.removeSelectColumn(col);
                    col.setType(Types.BIGINT);
                    col.setDataType("BIGINT"); //No I18N
                    selectQuery.addSelectColumn(col);
                    logger.log(Level.INFO, "Setting type for column {0} for File Replication Export File View", col.getColumnAlias()); //No I18N
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while setting criteria for File Replication Export File View - DeploymentTS : ", e); //No I18N
        }
    }

}
