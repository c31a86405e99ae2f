/*
 * Builds the table-view query that lists, for one branch office and one collection, the
 * downloaded-file rows with status 223, each with the number of distinct resources that need that
 * file. getSelectQuery first runs the request and access checks. It then wraps getBaseQuery as the
 * derived table "baseQuery" and joins file details and KB links around it in getMetaQuery. It also
 * builds the flat, single-level getReferenceQuery and passes both to rearrangeJoins, keeping its
 * result when it returns one. When the view runs, setCriteria puts the customer filters on the
 * inner query and search and sort on the outer one, then retypes the ID columns. Both builders
 * read the collectionID and branchOfficeId request parameters on their own, so the two must stay
 * in step.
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
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.webclient.common.metaqueryfw.DCMetaQueryVRAction;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.uems.patch_mgmt.deployment.troubleshooting.util.DeploymentTroubleshootingUtil;
import com.me.uems.patch_mgmt.deployment.troubleshooting.webclient.Util.DeploymentViewControllerUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Query controller for the File Replication file view. It keeps no per-request state in fields, so
 * each method rebuilds what it needs from the ViewContext.
 */
public class FileReplicationDetailViewController extends DCMetaQueryVRAction {

    private static Logger logger = Logger.getLogger("PatchManagementLogger");

    public FileReplicationDetailViewController() {
    }

    /**
     * customViewId is not read here; the query depends only on the request held in viewCtx. The
     * order of steps matters: the checks run before any parameter is parsed, and the base query
     * must exist before it can be wrapped. If rearrangeJoins returns null, the two-level
     * derived-table form from getMetaQuery is returned as is.
     */
    public SelectQuery getSelectQuery(Object customViewId, ViewContext viewCtx) throws Exception {
        SelectQuery metaQuery = null;
        DeploymentViewControllerUtil deploymentViewControllerUtil = new DeploymentViewControllerUtil();
        // Runs before getBaseQuery, so any checks it makes happen before the collectionID and
        // branchOfficeId parameters are parsed into query values.
        deploymentViewControllerUtil.validateTSViewParamsAndUserAccess(viewCtx);
        SelectQuery subQuery = this.getBaseQuery(viewCtx);
        // The alias "baseQuery" is the table name getMetaQuery uses for every outer column it
        // reads from this derived table, so renaming it here breaks those columns.
        DerivedTable subQueryTable = new DerivedTable("baseQuery", subQuery);
        metaQuery = this.getMetaQuery(subQueryTable);
        SelectQuery referenceQuery = this.getReferenceQuery(viewCtx);
        // The reference query repeats the base query's joins in one flat query with the file and
        // KB joins added. Its result, when not null, replaces the derived-table form.
        SelectQuery interChangedQuery = this.rearrangeJoins(metaQuery, referenceQuery, viewCtx);
        if(interChangedQuery != null) {
            metaQuery = interChangedQuery;
        }
        return metaQuery;
    }

    /**
     * Builds the inner, grouped query. It joins from branch office to distribution server, then to
     * the collection's replication row, the branch members targeted by the collection, their
     * missing patches, the patch files and finally the branch office's download status for each
     * file. It yields one row per file status row, with a distinct resource count. A parameter
     * that is missing or fails to parse is logged and rethrown as a RuntimeException, so no query
     * is built from default values.
     */
    protected SelectQuery getBaseQuery(ViewContext viewContext) {
        int collectionType = -1;
        long customerId = -1;
        long collectionId = -1;
        long branchOfficeId = -1;
        HttpServletRequest servletRequest = viewContext.getRequest();
        try {
            String paramValue = servletRequest.getParameter("collectionID");
            // Long.parseLong throws NumberFormatException for a null or non-numeric value, so a
            // missing collectionID ends in the RuntimeException below.
            collectionId = Long.parseLong(paramValue);
            customerId = CustomerInfoUtil.getInstance().getCustomerId();
            // The collection type chosen here decides which patch-source join is added further
            // down, and is also passed to getDTForREplication.
            collectionType = DeploymentTroubleshootingUtil.getManualOrAPDCollectionType(collectionId);

            paramValue = servletRequest.getParameter("branchOfficeId");
            branchOfficeId = Long.parseLong(paramValue);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in getting parameters for File Replication File View : ", e);
            throw new RuntimeException(e);
        }
        /****************For FileReplication Tab (bottom) *****************/
        SelectQuery subQuery = new SelectQueryImpl(Table.getTable("BranchOfficeDetails"));

        //Select Column Is Added As And when it is Required.
        Criteria branchOfficeJoinCriteria = new Criteria(new Column("BranchOfficeDetails", "BRANCH_OFFICE_ID"),
                                                         new Column("DisServerDetails", "BRANCH_OFFICE_ID"), QueryConstants.EQUAL);
        // The branch office filter sits in the inner join's condition rather than in the WHERE
        // criteria. For an inner join this filters the same rows, and it is kept when setCriteria
        // later sets the sub query's criteria.
        branchOfficeJoinCriteria = branchOfficeJoinCriteria.and(new Criteria(new Column("BranchOfficeDetails", "BRANCH_OFFICE_ID"),
                                                                             branchOfficeId, QueryConstants.EQUAL));
        subQuery.addJoin(new Join("BranchOfficeDetails", "DisServerDetails", branchOfficeJoinCriteria, Join.INNER_JOIN));

        Criteria dsCollnJoinCriteria = new Criteria(new Column("DSToCollnReplicationRel", "DS_RESOURCE_ID"),
                                                    new Column("DisServerDetails", "RESOURCE_ID"), QueryConstants.EQUAL);
        // The collection filter is also placed in the join condition, so only replication rows for
        // this collection on this branch's distribution servers take part.
        dsCollnJoinCriteria = dsCollnJoinCriteria.and(new Criteria(new Column("DSToCollnReplicationRel", "COLLECTION_ID"),
                                                                   collectionId, QueryConstants.EQUAL));
        subQuery.addJoin(new Join("DisServerDetails", "DSToCollnReplicationRel", dsCollnJoinCriteria, Join.INNER_JOIN));

        // CollnToCustomerRel is joined only so setCriteria can filter on its CUSTOMER_ID; none of
        // its columns are selected.
        subQuery.addJoin(new Join("DSToCollnReplicationRel", "CollnToCustomerRel",
                                  new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
        subQuery.addJoin(new Join("BranchOfficeDetails", "BranchMemberResourceRel",
                                  new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));

        // Keeps only resources that are both members of the branch office and targets of this same
        // collection, by matching on resource and collection.
        Criteria collnToResourcesCriteria = new Criteria(new Column("BranchMemberResourceRel", "RESOURCE_ID"),
                                                         new Column("CollnToResources", "RESOURCE_ID"), QueryConstants.EQUAL);
        collnToResourcesCriteria = collnToResourcesCriteria.and(new Criteria(new Column("DSToCollnReplicationRel", "COLLECTION_ID"),
                                                                             new Column("CollnToResources", "COLLECTION_ID"), QueryConstants.EQUAL));
        subQuery.addJoin(new Join("BranchMemberResourceRel", "CollnToResources", collnToResourcesCriteria, Join.INNER_JOIN));

        Criteria patchDepTimeForCollnCriteria = new Criteria(new Column("CollnToResources", "COLLECTION_ID"),
                                                             new Column("PatchDeployedTimeForColln", "COLLECTION_ID"), QueryConstants.EQUAL);
        patchDepTimeForCollnCriteria = patchDepTimeForCollnCriteria.and(new Criteria(new Column("CollnToResources", "RESOURCE_ID"),
                                                                                     new Column("PatchDeployedTimeForColln", "RESOURCE_ID"), QueryConstants.EQUAL));
        // Only deployment-time rows with PRE_ERROR_GROUP_ID 5 are kept, and the inner join drops
        // resources that have none.
        patchDepTimeForCollnCriteria = patchDepTimeForCollnCriteria.and(new Criteria(new Column("PatchDeployedTimeForColln", "PRE_ERROR_GROUP_ID"),
                                                                                     5L, QueryConstants.EQUAL));
        subQuery.addJoin(new Join("CollnToResources", "PatchDeployedTimeForColln", patchDepTimeForCollnCriteria, Join.INNER_JOIN));

        subQuery.addJoin(new Join("CollnToResources", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        subQuery.addJoin(new Join("CollnToResources", "PatchMgmtOSInfo", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        // Resource is joined so setCriteria finds it in the table list and adds its CUSTOMER_ID
        // filter.
        subQuery.addJoin(new Join("PatchMgmtOSInfo", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));

        Criteria missingPatchesCriteria = new Criteria(new Column("AffectedPatchStatus", "STATUS_ID"), 202, QueryConstants.EQUAL);
        Criteria affectedPatchJoinCriteria = new Criteria(new Column("PatchMgmtOSInfo", "RESOURCE_ID"),
                                                          new Column("AffectedPatchStatus", "RESOURCE_ID"), QueryConstants.EQUAL);
        // Limits each resource's patches to AffectedPatchStatus rows with status 202, with the
        // status test held in the join condition.
        subQuery.addJoin(new Join("PatchMgmtOSInfo", "AffectedPatchStatus", affectedPatchJoinCriteria.and(missingPatchesCriteria), Join.INNER_JOIN));

        /*
         * The patch source join depends on the collection type
         */
        if(collectionType == 2) {
            // Collection type 2 restricts patches to those listed for the collection in
            // CollectionToPatch, and type 1 restricts them through CfgDataToCollection and
            // InstallPatchConfig. Any other type adds neither join, so the patches are then
            // bounded only by the derived table joined below.
            Criteria ctpJoinCriteria1 = new Criteria(new Column("CollnToResources", "COLLECTION_ID"),
                                                     new Column("CollectionToPatch", "COLLECTION_ID"), QueryConstants.EQUAL);
            ctpJoinCriteria1 = ctpJoinCriteria1.and(new Criteria(new Column("AffectedPatchStatus", "PATCH_ID"),
                                                                 new Column("CollectionToPatch", "PATCHID"), QueryConstants.EQUAL));
            subQuery.addJoin(new Join("CollnToResources", "CollectionToPatch", ctpJoinCriteria1, Join.INNER_JOIN));

        } else if(collectionType == 1) {
            Criteria cfgJoinCriteria1 = new Criteria(new Column("CollnToResources", "COLLECTION_ID"),
                                                     new Column("CfgDataToCollection", "COLLECTION_ID"), QueryConstants.EQUAL);

            subQuery.addJoin(new Join("CollnToResources", "CfgDataToCollection", cfgJoinCriteria1, Join.INNER_JOIN));

            Criteria ipcJoinCriteria = new Criteria(new Column("CfgDataToCollection", "CONFIG_DATA_ID"),
                                                    new Column("InstallPatchConfig", "CONFIG_DATA_ID"), QueryConstants.EQUAL);
            ipcJoinCriteria = ipcJoinCriteria.and(new Criteria(new Column("AffectedPatchStatus", "PATCH_ID"),
                                                               new Column("InstallPatchConfig", "PATCH_ID"), QueryConstants.EQUAL));
            subQuery.addJoin(new Join("CfgDataToCollection", "InstallPatchConfig", ipcJoinCriteria, Join.INNER_JOIN));
        }

        // The derived table must expose the columns PatchTable.PATCH, PatchTable.DEPENDENCY_PATCH
        // and PMPatchLocation.LANGUAGEID, because the criteria below refer to them by these names
        // under its alias.
        DerivedTable patchSubTable = DeploymentViewControllerUtil.getDTForREplication(collectionId, customerId, collectionType);

        Criteria derivedTableJoinCriteria = new Criteria(new Column("AffectedPatchStatus", "PATCH_ID"),
                                                         new Column(patchSubTable.getTableAlias(), "PatchTable.PATCH"), QueryConstants.EQUAL);

        Criteria derivedTableJoinCrit = new Criteria(new Column("PatchMgmtOSInfo", "LANGUAGEID"),
                                                     new Column(patchSubTable.getTableAlias(), "PMPatchLocation.LANGUAGEID"), QueryConstants.EQUAL);
        // A patch location matches a machine when its language equals the machine's LANGUAGEID or
        // when the location's language is 0. For example, a machine with LANGUAGEID 3 joins
        // location rows with language 3 and 0, but not rows with 5.
        derivedTableJoinCrit = derivedTableJoinCrit.or(new Criteria(new Column(patchSubTable.getTableAlias(), "PMPatchLocation.LANGUAGEID"), 0L, QueryConstants.EQUAL));
        // The language OR is combined with AND onto the patch-ID match, so a row joins only when
        // the patch matches and one of the two language tests holds.
        subQuery.addJoin(new Join(Table.getTable("AffectedPatchStatus"), patchSubTable, derivedTableJoinCriteria.and(derivedTableJoinCrit), Join.INNER_JOIN));

        Criteria patchSubCriteria = new Criteria(new Column(patchSubTable.getTableAlias(), "PatchTable.DEPENDENCY_PATCH"),
                                                 new Column("PatchToDepFiles", "PATCHID"), QueryConstants.EQUAL);
        patchSubCriteria = patchSubCriteria.and(new Criteria(new Column(patchSubTable.getTableAlias(), "PMPatchLocation.LANGUAGEID"),
                                                             new Column("PatchToDepFiles", "LANGUAGEID"), QueryConstants.EQUAL));
        // Files come from the dependency patch column, not the patch itself, and must match the
        // location's language. A patch with several dependency files adds one row per file.
        subQuery.addJoin(new Join(patchSubTable.getTableAlias(), "PatchToDepFiles", patchSubCriteria, Join.INNER_JOIN));

        Criteria boDownloadStatusCriteria = new Criteria(new Column("PatchToDepFiles", "FILE_ID"),
                                                         new Column("BOFileDownloadStatus", "FILE_ID"), QueryConstants.EQUAL);
        boDownloadStatusCriteria = boDownloadStatusCriteria.and(new Criteria(new Column("BranchOfficeDetails", "BRANCH_OFFICE_ID"),
                                                                             new Column("BOFileDownloadStatus", "BRANCH_OFFICE_ID"), QueryConstants.EQUAL));
        boDownloadStatusCriteria = boDownloadStatusCriteria.and(new Criteria(new Column("BOFileDownloadStatus", "STATUS_ID"),
                                                                             223, QueryConstants.EQUAL));
        // The download status must belong to this same branch office and have status 223. Files
        // without such a status row drop out of the view.
        subQuery.addJoin(new Join("PatchToDepFiles", "BOFileDownloadStatus", boDownloadStatusCriteria, Join.INNER_JOIN));

        List<Column> columns = new ArrayList<>();
        columns.add(new Column("BOFileDownloadStatus", "FILE_ID", "BOFileDownloadStatus.FILE_ID"));
        columns.add(new Column("BOFileDownloadStatus", "REMARKS", "BOFileDownloadStatus.REMARKS"));
        columns.add(new Column("BOFileDownloadStatus", "ERROR_CODE", "BOFileDownloadStatus.ERROR_CODE"));
        columns.add(new Column("BOFileDownloadStatus", "DOWNLOAD_TIME", "BOFileDownloadStatus.DOWNLOAD_TIME"));
        columns.add(new Column("BOFileDownloadStatus", "REMARKS_ARGS", "BOFileDownloadStatus.REMARKS_ARGS"));
        columns.add(new Column("BOFileDownloadStatus", "STATUS_ID", "BOFileDownloadStatus.STATUS_ID"));
        //added for unique 
        columns.add(new Column("BranchOfficeDetails", "BRANCH_OFFICE_ID", "BranchOfficeDetails.BRANCH_OFFICE_ID"));
        // Grouping on these seven columns collapses the many join rows per file into one row. For
        // example, if resources R1 and R2 each miss a patch that depends on file F, the join
        // yields at least two rows for F, and they collapse to one row with Resource_Count 2.
        GroupByClause gbc = new GroupByClause(columns);
        // The count uses distinct resources, so one resource that reaches the same file through
        // several patches or languages is counted once.
        Column col = new Column("CollnToResources", "RESOURCE_ID").distinct().count();
        col.setColumnAlias("Resource_Count");
        columns.add(col);
        subQuery.addSelectColumns(columns);
        subQuery.setGroupByClause(gbc);

        return subQuery;
    }

    /**
     * Wraps the grouped derived table in an outer query that adds file name, size and KB link.
     * Derived-table columns are addressed by the aliases given in getBaseQuery, such as
     * "BOFileDownloadStatus.FILE_ID", under the table name "baseQuery".
     */
    protected SelectQuery getMetaQuery(DerivedTable derivedTable) {
        SelectQuery metaQuery = new SelectQueryImpl(derivedTable);

        // An inner join, so a file status row with no DeploymentFileDetails entry is left out of
        // the view.
        metaQuery.addJoin(new Join(derivedTable, Table.getTable("DeploymentFileDetails"),
                                   new String[]{"BOFileDownloadStatus.FILE_ID"}, new String[]{"FILE_ID"}, Join.INNER_JOIN));
        // A left join, so rows whose error code has no KB entry still appear, with a null KB_URL.
        metaQuery.addJoin(new Join(derivedTable, Table.getTable("ErrorCodeToKBUrl"),
                                   new String[]{"BOFileDownloadStatus.ERROR_CODE"}, new String[]{"ERROR_CODE"}, Join.LEFT_JOIN));
        List<Column> columns = new ArrayList<>();

        columns.add(new Column("baseQuery", "BOFileDownloadStatus.REMARKS", "BOFileDownloadStatus.REMARKS"));
        columns.add(new Column("baseQuery", "BOFileDownloadStatus.DOWNLOAD_TIME", "BOFileDownloadStatus.DOWNLOAD_TIME"));
        // Resource_Count is passed through unchanged from the grouped inner query.
        columns.add(new Column("baseQuery", "Resource_Count", "Resource_Count"));
        columns.add(new Column("DeploymentFileDetails", "FILE_ID", "DeploymentFileDetails.FILE_ID"));
        columns.add(new Column("DeploymentFileDetails", "FILE_NAME", "DeploymentFileDetails.FILE_NAME"));
        columns.add(new Column("DeploymentFileDetails", "FILE_SIZE", "DeploymentFileDetails.FILE_SIZE"));
        columns.add(new Column("ErrorCodeToKBUrl", "KB_URL", "ErrorCodeToKBUrl.KB_URL"));
        columns.add(new Column("baseQuery", "BranchOfficeDetails.BRANCH_OFFICE_ID", "BranchOfficeDetails.BRANCH_OFFICE_ID"));
        columns.add(new Column("baseQuery", "BOFileDownloadStatus.STATUS_ID", "BOFileDownloadStatus.STATUS_ID"));
        columns.add(new Column("baseQuery", "BOFileDownloadStatus.REMARKS_ARGS", "BOFileDownloadStatus.REMARKS_ARGS"));
        metaQuery.addSelectColumns(columns);

        return metaQuery;
    }

    /**
     * getSelectQuery calls the ViewContext overload below, not this one.
     */
    protected SelectQuery getReferenceQuery() {
        return null;
    }

    /**
     * Builds the same result as getBaseQuery plus getMetaQuery in one flat grouped query, with the
     * file details and KB link joined directly. Its join chain copies getBaseQuery step by step,
     * so a change to one needs the same change in the other. Parse failures here are only logged.
     * When it is reached through getSelectQuery, getBaseQuery has already parsed the same
     * parameters and thrown on failure.
     */
    protected SelectQuery getReferenceQuery(ViewContext viewContext) {
        int collectionType = -1;
        long customerId = -1;
        long collectionId = -1;
        long branchOfficeId = -1;
        HttpServletRequest servletRequest = viewContext.getRequest();
        try {
            String paramValue = servletRequest.getParameter("collectionID");
            collectionId = Long.parseLong(paramValue);
            customerId = CustomerInfoUtil.getInstance().getCustomerId();
            collectionType = DeploymentTroubleshootingUtil.getManualOrAPDCollectionType(collectionId);

            paramValue = servletRequest.getParameter("branchOfficeId");
            branchOfficeId = Long.parseLong(paramValue);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in getting parameters for File Replication File View : ", e);
        }

        SelectQuery referenceQuery = new SelectQueryImpl(Table.getTable("BranchOfficeDetails"));

        //Select Column Is Added As And when it is Required.
        Criteria branchOfficeJoinCriteria = new Criteria(new Column("BranchOfficeDetails", "BRANCH_OFFICE_ID"),
                                                         new Column("DisServerDetails", "BRANCH_OFFICE_ID"), QueryConstants.EQUAL);
        branchOfficeJoinCriteria = branchOfficeJoinCriteria.and(new Criteria(new Column("BranchOfficeDetails", "BRANCH_OFFICE_ID"),
                                                                             branchOfficeId, QueryConstants.EQUAL));
        referenceQuery.addJoin(new Join("BranchOfficeDetails", "DisServerDetails", branchOfficeJoinCriteria, Join.INNER_JOIN));

        Criteria dsCollnJoinCriteria = new Criteria(new Column("DSToCollnReplicationRel", "DS_RESOURCE_ID"),
                                                    new Column("DisServerDetails", "RESOURCE_ID"), QueryConstants.EQUAL);
        dsCollnJoinCriteria = dsCollnJoinCriteria.and(new Criteria(new Column("DSToCollnReplicationRel", "COLLECTION_ID"),
                                                                   collectionId, QueryConstants.EQUAL));
        referenceQuery.addJoin(new Join("DisServerDetails", "DSToCollnReplicationRel", dsCollnJoinCriteria, Join.INNER_JOIN));

        referenceQuery.addJoin(new Join("DSToCollnReplicationRel", "CollnToCustomerRel",
                                        new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
        referenceQuery.addJoin(new Join("BranchOfficeDetails", "BranchMemberResourceRel",
                                        new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));

        Criteria collnToResourcesCriteria = new Criteria(new Column("BranchMemberResourceRel", "RESOURCE_ID"),
                                                         new Column("CollnToResources", "RESOURCE_ID"), QueryConstants.EQUAL);
        collnToResourcesCriteria = collnToResourcesCriteria.and(new Criteria(new Column("DSToCollnReplicationRel", "COLLECTION_ID"),
                                                                             new Column("CollnToResources", "COLLECTION_ID"), QueryConstants.EQUAL));
        referenceQuery.addJoin(new Join("BranchMemberResourceRel", "CollnToResources", collnToResourcesCriteria, Join.INNER_JOIN));
        Criteria patchDepTimeForCollnCriteria = new Criteria(new Column("CollnToResources", "COLLECTION_ID"),
                                                             new Column("PatchDeployedTimeForColln", "COLLECTION_ID"), QueryConstants.EQUAL);
        patchDepTimeForCollnCriteria = patchDepTimeForCollnCriteria.and(new Criteria(new Column("CollnToResources", "RESOURCE_ID"),
                                                                                     new Column("PatchDeployedTimeForColln", "RESOURCE_ID"), QueryConstants.EQUAL));
        patchDepTimeForCollnCriteria = patchDepTimeForCollnCriteria.and(new Criteria(new Column("PatchDeployedTimeForColln", "PRE_ERROR_GROUP_ID"), 5L, QueryConstants.EQUAL));
        referenceQuery.addJoin(new Join("CollnToResources", "PatchDeployedTimeForColln", patchDepTimeForCollnCriteria, Join.INNER_JOIN));

        referenceQuery.addJoin(new Join("CollnToResources", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        referenceQuery.addJoin(new Join("CollnToResources", "PatchMgmtOSInfo", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        referenceQuery.addJoin(new Join("PatchMgmtOSInfo", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        Criteria missingPatchesCriteria = new Criteria(new Column("AffectedPatchStatus", "STATUS_ID"), 202, QueryConstants.EQUAL);
        Criteria affectedPatchJoinCriteria = new Criteria(new Column("PatchMgmtOSInfo", "RESOURCE_ID"),
                                                          new Column("AffectedPatchStatus", "RESOURCE_ID"), QueryConstants.EQUAL);
        referenceQuery.addJoin(new Join("PatchMgmtOSInfo", "AffectedPatchStatus", affectedPatchJoinCriteria.and(missingPatchesCriteria), Join.INNER_JOIN));

        /*
         * The patch source join depends on the collection type
         */
        if(collectionType == 2) {
            Criteria ctpJoinCriteria1 = new Criteria(new Column("CollnToResources", "COLLECTION_ID"),
                                                     new Column("CollectionToPatch", "COLLECTION_ID"), QueryConstants.EQUAL);
            ctpJoinCriteria1 = ctpJoinCriteria1.and(new Criteria(new Column("AffectedPatchStatus", "PATCH_ID"),
                                                                 new Column("CollectionToPatch", "PATCHID"), QueryConstants.EQUAL));
            referenceQuery.addJoin(new Join("CollnToResources", "CollectionToPatch", ctpJoinCriteria1, Join.INNER_JOIN));

        } else if(collectionType == 1) {
            Criteria cfgJoinCriteria1 = new Criteria(new Column("CollnToResources", "COLLECTION_ID"),
                                                     new Column("CfgDataToCollection", "COLLECTION_ID"), QueryConstants.EQUAL);
            referenceQuery.addJoin(new Join("CollnToResources", "CfgDataToCollection", cfgJoinCriteria1, Join.INNER_JOIN));
            Criteria ipcJoinCriteria = new Criteria(new Column("CfgDataToCollection", "CONFIG_DATA_ID"),
                                                    new Column("InstallPatchConfig", "CONFIG_DATA_ID"), QueryConstants.EQUAL);
            ipcJoinCriteria = ipcJoinCriteria.and(new Criteria(new Column("AffectedPatchStatus", "PATCH_ID"),
                                                               new Column("InstallPatchConfig", "PATCH_ID"), QueryConstants.EQUAL));
            referenceQuery.addJoin(new Join("CfgDataToCollection", "InstallPatchConfig", ipcJoinCriteria, Join.INNER_JOIN));
        }

        // Same derived table and the same join columns as in getBaseQuery, so the language and
        // dependency rules match in both forms.
        DerivedTable patchSubTable = DeploymentViewControllerUtil.getDTForREplication(collectionId, customerId, collectionType);

        Criteria derivedTableJoinCriteria = new Criteria(new Column("AffectedPatchStatus", "PATCH_ID"),
                                                         new Column(patchSubTable.getTableAlias(), "PatchTable.PATCH"), QueryConstants.EQUAL);
        Criteria derivedTableJoinCrit = new Criteria(new Column("PatchMgmtOSInfo", "LANGUAGEID"),
                                                     new Column(patchSubTable.getTableAlias(), "PMPatchLocation.LANGUAGEID"), QueryConstants.EQUAL);
        derivedTableJoinCrit = derivedTableJoinCrit.or(new Criteria(new Column(patchSubTable.getTableAlias(), "PMPatchLocation.LANGUAGEID"), 0L, QueryConstants.EQUAL));
        referenceQuery.addJoin(new Join(Table.getTable("AffectedPatchStatus"), patchSubTable, derivedTableJoinCriteria.and(derivedTableJoinCrit), Join.INNER_JOIN));
        Criteria patchSubCriteria = new Criteria(new Column(patchSubTable.getTableAlias(), "PatchTable.DEPENDENCY_PATCH"),
                                                 new Column("PatchToDepFiles", "PATCHID"), QueryConstants.EQUAL);
        patchSubCriteria = patchSubCriteria.and(new Criteria(new Column(patchSubTable.getTableAlias(), "PMPatchLocation.LANGUAGEID"),
                                                             new Column("PatchToDepFiles", "LANGUAGEID"), QueryConstants.EQUAL));
        referenceQuery.addJoin(new Join(patchSubTable.getTableAlias(), "PatchToDepFiles", patchSubCriteria, Join.INNER_JOIN));
        Criteria boDownloadStatusCriteria = new Criteria(new Column("PatchToDepFiles", "FILE_ID"),
                                                         new Column("BOFileDownloadStatus", "FILE_ID"), QueryConstants.EQUAL);
        boDownloadStatusCriteria = boDownloadStatusCriteria.and(new Criteria(new Column("BranchOfficeDetails", "BRANCH_OFFICE_ID"),
                                                                             new Column("BOFileDownloadStatus", "BRANCH_OFFICE_ID"), QueryConstants.EQUAL));
        boDownloadStatusCriteria = boDownloadStatusCriteria.and(new Criteria(new Column("BOFileDownloadStatus", "STATUS_ID"),
                                                                             223, QueryConstants.EQUAL));
        referenceQuery.addJoin(new Join("PatchToDepFiles", "BOFileDownloadStatus", boDownloadStatusCriteria, Join.INNER_JOIN));
        // Here DeploymentFileDetails and ErrorCodeToKBUrl join straight onto BOFileDownloadStatus,
        // with the same inner and left join kinds that getMetaQuery uses on the derived table.
        referenceQuery.addJoin(new Join("BOFileDownloadStatus", "DeploymentFileDetails",
                                        new String[]{"FILE_ID"}, new String[]{"FILE_ID"}, Join.INNER_JOIN));
        referenceQuery.addJoin(new Join("BOFileDownloadStatus", "ErrorCodeToKBUrl",
                                        new String[]{"ERROR_CODE"}, new String[]{"ERROR_CODE"}, Join.LEFT_JOIN));

        ArrayList columns = new ArrayList();

        // FILE_ID, KB_URL, FILE_NAME and FILE_SIZE are not in the group-by, so each is wrapped in
        // MAX. Each alias is reset to the name getMetaQuery uses, so both forms expose the same
        // output column names.
        Column column = new Column("DeploymentFileDetails", "FILE_ID", "DeploymentFileDetails.FILE_ID").maximum();
        column.setColumnAlias("DeploymentFileDetails.FILE_ID");
        columns.add(column);
        columns.add(new Column("BOFileDownloadStatus", "REMARKS", "BOFileDownloadStatus.REMARKS"));
        columns.add(new Column("BOFileDownloadStatus", "DOWNLOAD_TIME", "BOFileDownloadStatus.DOWNLOAD_TIME"));
        columns.add(new Column("BranchOfficeDetails", "BRANCH_OFFICE_ID", "BranchOfficeDetails.BRANCH_OFFICE_ID"));
        columns.add(new Column("BOFileDownloadStatus", "STATUS_ID", "BOFileDownloadStatus.STATUS_ID"));
        columns.add(new Column("BOFileDownloadStatus", "REMARKS_ARGS", "BOFileDownloadStatus.REMARKS_ARGS"));
        // With the left join, MAX of KB_URL is null when the error code has no KB row. If a code
        // has several KB rows, the greatest value is kept.
        column = new Column("ErrorCodeToKBUrl", "KB_URL", "ErrorCodeToKBUrl.KB_URL").maximum();
        column.setColumnAlias("ErrorCodeToKBUrl.KB_URL");
        columns.add(column);
        // Uses the same distinct count and Resource_Count alias as the base query, so the view
        // reads the count under one name whichever form runs.
        Column col = new Column("CollnToResources", "RESOURCE_ID").distinct().count();
        col.setColumnAlias("Resource_Count");
        columns.add(col);
        column = new Column("DeploymentFileDetails", "FILE_NAME", "DeploymentFileDetails.FILE_NAME").maximum();
        column.setColumnAlias("DeploymentFileDetails.FILE_NAME");
        columns.add(column);
        column = new Column("DeploymentFileDetails", "FILE_SIZE", "DeploymentFileDetails.FILE_SIZE").maximum();
        column.setColumnAlias("DeploymentFileDetails.FILE_SIZE");
        columns.add(column);
        referenceQuery.addSelectColumns(columns);

        // If the group-by columns in getBaseQuery change, change them here too, or Resource_Count
        // and the row splits will differ between the two forms.
        columns = new ArrayList();
        //Group by columns, same as in the base query
        columns.add(new Column("BOFileDownloadStatus", "FILE_ID", "BOFileDownloadStatus.FILE_ID"));
        columns.add(new Column("BOFileDownloadStatus", "REMARKS", "BOFileDownloadStatus.REMARKS"));
        columns.add(new Column("BOFileDownloadStatus", "ERROR_CODE", "BOFileDownloadStatus.ERROR_CODE"));
        columns.add(new Column("BOFileDownloadStatus", "DOWNLOAD_TIME", "BOFileDownloadStatus.DOWNLOAD_TIME"));
        columns.add(new Column("BOFileDownloadStatus", "REMARKS_ARGS", "BOFileDownloadStatus.REMARKS_ARGS"));
        columns.add(new Column("BOFileDownloadStatus", "STATUS_ID", "BOFileDownloadStatus.STATUS_ID"));
        columns.add(new Column("BranchOfficeDetails", "BRANCH_OFFICE_ID", "BranchOfficeDetails.BRANCH_OFFICE_ID"));
        GroupByClause gbc = new GroupByClause(columns);
        referenceQuery.setGroupByClause(gbc);

        return referenceQuery;

    }

    /**
     * Takes the value at column index 2 of the first ACTableViewConfig row from the view
     * configuration and passes it to getSelectQuery as customViewId. Each call builds a new query,
     * and this body stores nothing.
     */
    protected SelectQuery fetchAndCacheSelectQuery(ViewContext viewContext)
    throws Exception {
        DataObject tableViewDO = (DataObject) viewContext.getModel()
        .getViewConfiguration();
        Object customViewId = tableViewDO.getFirstValue(
        "ACTableViewConfig", 2);
        SelectQuery query = this.getSelectQuery(customViewId, viewContext);
        return query;

    }

    /**
     * Customer filters go on the inner baseQuery, where Resource and CollnToCustomerRel are
     * visible. Search and sort go on the outer query. Any exception is logged and rethrown, so the
     * view fails instead of running with partially applied criteria.
     */
    @Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
        HttpServletRequest request = viewCtx.getRequest();
        try {
            Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            // The customer filters below are set on this inner query, not on selectQuery, because
            // Resource and CollnToCustomerRel are joined only inside it.
            SelectQuery subQuery = getBaseQueryFromMetaQuery(selectQuery);
            if(customerID != null) {
                List<Table> list = subQuery.getTableList();
                Criteria resourceCriteria = new Criteria();
                // getBaseQuery always joins Resource, so for this view the branch is taken, and
                // any earlier WHERE criteria on the inner query are replaced by the Resource
                // filter.
                if(list.contains(Table.getTable("Resource"))) {
                    resourceCriteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
                    subQuery.setCriteria(resourceCriteria);
                }
                // Reads back the criteria just set so the collection-customer test is ANDed onto
                // it. For customer 7 the inner WHERE becomes Resource.CUSTOMER_ID = 7 AND
                // CollnToCustomerRel.CUSTOMER_ID = 7; without Resource in the list it is the
                // second test alone.
                Criteria baseCriteria = subQuery.getCriteria();
                Criteria criteria = new Criteria();
                if(baseCriteria != null) {
                    criteria = baseCriteria.and(new Criteria(Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
                } else {
                    criteria = new Criteria(Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
                }
                subQuery.setCriteria(criteria);
            }
            //Search Criteria has to be added for this Query 
            if(request.getParameter("SEARCH_COLUMN") != null && request.getParameter("SEARCH_COLUMN").length() > 0 && request.getParameter("SEARCH_VALUE") != null && request.getParameter("SEARCH_VALUE").length() > 0) {
                // Search applies only when both SEARCH_COLUMN and SEARCH_VALUE are present and
                // non-empty. It goes on the outer query, where the displayed column aliases are
                // defined.
                this.setSearchCriteria(selectQuery, viewCtx);
            }

            subQuery = DMViewRetriver.criteria(subQuery, viewCtx);
            subQuery = this.getRBCAQuery(subQuery, viewCtx);
            // Sorting is set on the outer query after the inner filters and search, so the logged
            // SQL below already shows every clause.
            this.setColumnSort(selectQuery, viewCtx);
            // The generated SQL is used only for the INFO log line and is not run here.
            String selQuery = RelationalAPI.getInstance().getSelectSQL(selectQuery);
            logger.log(Level.INFO, "Query for File Replication File View : {0}", selQuery);

            List<Column> selectColumns = selectQuery.getSelectColumns();

            while(!selectColumns.isEmpty()) {
                if((selectColumns.isEmpty()) && (selectColumns == null)) {
                    continue;
                }
                Column col = selectColumns.get(0);
                selectColumns.remove(0);
                // Matches by substring of the alias, so "DeploymentFileDetails.FILE_ID" and any
                // alias containing PATCHID qualify. Other columns keep the type they already had.
                if(col.getColumnAlias().contains("PATCHID") || col.getColumnAlias().contains("FILE_ID")) {
                    selectQuery.removeSelectColumn(col);
                    // -5 is the JDBC type code for BIGINT in java.sql.Types, set with the matching
                    // data type name. The column is removed first and then added back, so it
                    // appears once with the new type.
                    col.setType(-5);
                    col.setDataType("BIGINT");

                    selectQuery.addSelectColumn(col);
                    logger.log(Level.INFO, "Setting type for column {0} for File Replication File View", col.getColumnAlias());
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while setting criteria for File Replication File View - DeploymentTS : ", e);
            throw new RuntimeException(e);
        }
    }
}
