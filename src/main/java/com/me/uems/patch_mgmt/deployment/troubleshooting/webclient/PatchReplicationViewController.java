/*
 * Builds the database query behind a table view that, for one patch collection, lists each branch
 * office and distribution server resource with a count of dependency patches that are already
 * available in that branch office. getSelectQuery reads collectionID from the request through
 * getBaseQuery, which nests two grouped queries. getMetaQuery wraps that result to add branch
 * office and resource names. getReferenceQuery builds the same result as one flat grouped query,
 * which rearrangeJoins may substitute for the nested form. setCriteria later adds customer, search
 * and sort conditions to the query getSelectQuery returned, so it must run after the query is
 * built.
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
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.webclient.common.metaqueryfw.DCMetaQueryVRAction;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.uems.patch_mgmt.deployment.troubleshooting.util.DeploymentTroubleshootingUtil;
import com.me.uems.patch_mgmt.deployment.troubleshooting.webclient.Util.DeploymentViewControllerUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class PatchReplicationViewController extends DCMetaQueryVRAction {
    private static Logger logger = Logger.getLogger("PatchManagementLogger");

    /**
     * Builds the view query in a fixed order: access check, nested base query, named outer query,
     * then a flat reference query used for the optional join rearrangement.
     */
    public SelectQuery getSelectQuery(Object o, ViewContext viewCtx) throws Exception {
        SelectQuery metaQuery = null;
        DeploymentViewControllerUtil deploymentViewControllerUtil = new DeploymentViewControllerUtil();
        // Runs before any query is built, so whatever checks it applies come ahead of the parsing
        // of collectionID in getBaseQuery and getReferenceQuery.
        deploymentViewControllerUtil.validateTSViewParamsAndUserAccess(viewCtx);
        SelectQuery subQuery = getBaseQuery(viewCtx);
        // getMetaQuery reads this table through getTableAlias() and by the column aliases
        // getBaseQuery sets, such as "BODownloadStatus.BRANCH_OFFICE_ID", so those aliases must
        // stay unchanged.
        DerivedTable subQueryTable = new DerivedTable("baseQuery", subQuery);
        metaQuery = getMetaQuery(subQueryTable);
        // Each of the two query builders reads the request on its own, so the collectionID
        // parameter is parsed twice and both results use the same collection filter.
        SelectQuery referenceQuery = getReferenceQuery(viewCtx);
        // A null result from rearrangeJoins keeps the nested meta query, so the view still gets a
        // query when no rearranged form is produced.
        SelectQuery interChangedQuery = rearrangeJoins(metaQuery, referenceQuery, viewCtx);
        if (interChangedQuery != null) {
            metaQuery = interChangedQuery;
        }
        return metaQuery;
    }

    /**
     * Returns an outer grouped query with one row per branch office, collection and distribution
     * server resource, plus the summed patch count in Patch_Count, or null if building it throws.
     */
    protected SelectQuery getBaseQuery(ViewContext viewContext) {
        int collectionType = -1;
        long customerId = -1l;
        long collectionId = -1l;
        // If collectionID is missing or not a number, parsing throws, the error is logged, and the
        // query is still built with collection -1, collection type -1 and customer -1.
        try {
            HttpServletRequest servletRequest = viewContext.getRequest();
            String paramValue = servletRequest.getParameter("collectionID");
            collectionId = Long.parseLong(paramValue);
            collectionType = DeploymentTroubleshootingUtil.getManualOrAPDCollectionType(collectionId);
            customerId = CustomerInfoUtil.getInstance().getCustomerId();
        } catch(Exception e) {
            logger.log(Level.SEVERE, "Error in getting parameters for Patch Replication BO View : ", e);
        }

        try {
            // Used at the end of the join chain: computers are limited to those mapped to this
            // login unless the login has the admin role.
            Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            boolean isAdmin = DCCoreUserHandler.isUserInAdminRole(loginID);

            /**
             * Fetching all managed computers in given Collection with patchdeploymenttime for such collection
             */
            SelectQuery subQuery = new SelectQueryImpl(Table.getTable("CollnToResources"));
            // The collection filter lives inside this inner join's condition, so every row of the
            // inner query belongs to the requested collection and has a PatchDeployedTimeForColln
            // row with PRE_ERROR_GROUP_ID 5.
            Criteria patchDepTimeForCollnCriteria = new Criteria(new Column("CollnToResources", "COLLECTION_ID"), new Column("PatchDeployedTimeForColln", "COLLECTION_ID"), QueryConstants.EQUAL);
            patchDepTimeForCollnCriteria = patchDepTimeForCollnCriteria.and(new Criteria(new Column("CollnToResources", "RESOURCE_ID"), new Column("PatchDeployedTimeForColln", "RESOURCE_ID"), QueryConstants.EQUAL));
            patchDepTimeForCollnCriteria = patchDepTimeForCollnCriteria.and(new Criteria(new Column("PatchDeployedTimeForColln", "PRE_ERROR_GROUP_ID"), Long.valueOf(5L), QueryConstants.EQUAL));
            patchDepTimeForCollnCriteria = patchDepTimeForCollnCriteria.and(new Criteria(new Column("CollnToResources", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL));
            subQuery.addJoin(new Join("CollnToResources", "PatchDeployedTimeForColln", patchDepTimeForCollnCriteria, Join.INNER_JOIN));

            /**
             * Fetching managed comuters from branch offices
             */
            Criteria branchResourceRel = new Criteria(new Column("CollnToResources", "RESOURCE_ID"), new Column("BranchMemberResourceRel", "RESOURCE_ID"), QueryConstants.EQUAL);
            // As an inner join this drops computers that belong to no branch office; the branch
            // office ID it brings in is matched against BODownloadStatus further down.
            subQuery.addJoin(new Join("CollnToResources", "BranchMemberResourceRel", branchResourceRel, Join.INNER_JOIN));

            Criteria managedCompJoinCrit = new Criteria(new Column("CollnToResources", "RESOURCE_ID"), new Column("ManagedComputer", "RESOURCE_ID"), QueryConstants.EQUAL);
            // Only ManagedComputer rows with MANAGED_STATUS 61 take part.
            managedCompJoinCrit = managedCompJoinCrit.and(new Criteria(new Column("ManagedComputer", "MANAGED_STATUS"), 61, QueryConstants.EQUAL));
            subQuery.addJoin(new Join("CollnToResources", "ManagedComputer", managedCompJoinCrit, Join.INNER_JOIN));


            Criteria patchMgmtOsInfoCrit = new Criteria(new Column("ManagedComputer", "RESOURCE_ID"), new Column("PatchMgmtOSInfo", "RESOURCE_ID"), QueryConstants.EQUAL);
            subQuery.addJoin(new Join("ManagedComputer", "PatchMgmtOSInfo", patchMgmtOsInfoCrit, Join.INNER_JOIN));

            Criteria criteria = new Criteria(new Column("CollnToResources", "RESOURCE_ID"), new Column("AffectedPatchStatus", "RESOURCE_ID"), QueryConstants.EQUAL);
            // Keeps only AffectedPatchStatus rows with STATUS_ID 202; their PATCH_ID is what the
            // derived table below is matched against.
            criteria = criteria.and(new Criteria(new Column("AffectedPatchStatus", "STATUS_ID"), new Integer(202), QueryConstants.EQUAL));
            subQuery.addJoin(new Join("CollnToResources", "AffectedPatchStatus", criteria, Join.INNER_JOIN));

            /**
             * Fetching missing non dependent patches for the fetched managed comuters
             */
            DerivedTable subTable = DeploymentViewControllerUtil.getDTForREplication(collectionId, customerId, collectionType);
            Criteria subJoinCriteria = new Criteria(new Column("AffectedPatchStatus", "PATCH_ID"), new Column(subTable.getTableAlias(), "PatchTable.PATCH"), QueryConstants.EQUAL);
            Criteria subTableJoinCriteria = new Criteria(new Column("PatchMgmtOSInfo", "LANGUAGEID"), new Column(subTable.getTableAlias(), "PMPatchLocation.LANGUAGEID"), QueryConstants.EQUAL);
            // A patch location row with LANGUAGEID 0 matches every computer, whatever its OS
            // language; any other value must equal the computer's PatchMgmtOSInfo LANGUAGEID.
            subTableJoinCriteria = subTableJoinCriteria.or(new Criteria(new Column(subTable.getTableAlias(), "PMPatchLocation.LANGUAGEID"), 0L, QueryConstants.EQUAL));
            // The condition is patch match AND (language match OR LANGUAGEID 0); building it with
            // and() on the combined object keeps the OR grouped instead of letting it widen the
            // whole join.
            subQuery.addJoin(new Join(Table.getTable("PatchMgmtOSInfo"), subTable, subJoinCriteria.and(subTableJoinCriteria), Join.INNER_JOIN));

            /**
             * Fetching available dependent patch in Branch Offices of the managed computers and the corresponding language id
             * Make sure any of the computer of this branch is in the selected collection
             */
            Criteria boDownloadStatusCriteria = new Criteria(new Column(subTable.getTableAlias(), "PatchTable.DEPENDENCY_PATCH"), new Column("BODownloadStatus", "PATCHID"), QueryConstants.EQUAL);
            boDownloadStatusCriteria = boDownloadStatusCriteria.and(new Criteria(new Column(subTable.getTableAlias(), "PMPatchLocation.LANGUAGEID"), new Column("BODownloadStatus", "LANGUAGEID"), QueryConstants.EQUAL));
            boDownloadStatusCriteria = boDownloadStatusCriteria.and(new Criteria(new Column("BranchMemberResourceRel", "BRANCH_OFFICE_ID"), new Column("BODownloadStatus", "BRANCH_OFFICE_ID"), QueryConstants.EQUAL));
            boDownloadStatusCriteria = boDownloadStatusCriteria.and(new Criteria(new Column("BODownloadStatus", "STATUS_ID"), new Integer(223), QueryConstants.EQUAL));
            // This join must come after the BranchMemberResourceRel join, because its condition
            // refers to that table's BRANCH_OFFICE_ID.
            subQuery.addJoin(new Join(subTable,Table.getTable("BODownloadStatus"), boDownloadStatusCriteria, Join.INNER_JOIN));

            if (!isAdmin) {
                // The inner join removes every computer not mapped to this login, so the counts
                // for a non-admin user cover only their computers.
                Criteria userResourceJoin = new Criteria(new Column("ManagedComputer", "RESOURCE_ID"), new Column("UserResourceMapping", "RESOURCE_ID"), QueryConstants.EQUAL);
                userResourceJoin = userResourceJoin.and(new Criteria(new Column("UserResourceMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL));
                subQuery.addJoin(new Join("ManagedComputer", "UserResourceMapping", userResourceJoin, Join.INNER_JOIN));
            }

            List<Column> selectColumns = new ArrayList<Column>();
            selectColumns.add(new Column("CollnToResources", "COLLECTION_ID", "CollnToResources.COLLECTION_ID"));
            selectColumns.add(new Column("BODownloadStatus", "BRANCH_OFFICE_ID", "BODownloadStatus.BRANCH_OFFICE_ID"));
            // DISTINCT means that when several computers in one branch office lack the same
            // dependency patch, it still counts once for that branch office and language.
            Column countColumn = new Column("BODownloadStatus","PATCHID").distinct().count();
            countColumn.setColumnAlias("Patch_Id_Count");
            selectColumns.add(countColumn);


            // LANGUAGEID is grouped on but not selected, so the inner query gives one row per
            // collection, branch office and language; the outer query adds these rows together.
            List<Column> groupByColumns = new ArrayList<Column>();
            groupByColumns.add(new Column("CollnToResources", "COLLECTION_ID", "CollnToResources.COLLECTION_ID"));
            groupByColumns.add(new Column("BODownloadStatus", "BRANCH_OFFICE_ID", "BODownloadStatus.BRANCH_OFFICE_ID"));
            groupByColumns.add(new Column("BODownloadStatus", "LANGUAGEID", "BODownloadStatus.LANGUAGEID"));
            GroupByClause groupByClause = new GroupByClause(groupByColumns);
            subQuery.setGroupByClause(groupByClause);

            subQuery.addSelectColumns(selectColumns);

            // The dotted select aliases become this derived table's column names, which is why the
            // outer query refers to columns such as "CollnToResources.COLLECTION_ID" under the
            // PatchCountTable alias.
            DerivedTable patchCountTable = new DerivedTable("PatchCountTable", subQuery);

            SelectQuery baseSubQuery = new SelectQueryImpl(patchCountTable);

            // This join exists so setCriteria can filter on CollnToCustomerRel.CUSTOMER_ID;
            // collections without a customer relation drop out.
            baseSubQuery.addJoin(new Join(patchCountTable, Table.getTable("CollnToCustomerRel"), new String[]{"CollnToResources.COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
            // A branch office with several DisServerDetails rows yields one row per server
            // resource here, each carrying the branch office's counts.
            baseSubQuery.addJoin(new Join(patchCountTable, Table.getTable("DisServerDetails"), new String[]{"BODownloadStatus.BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
            Criteria joinCriteria = new Criteria(new Column(patchCountTable.getTableAlias(), "CollnToResources.COLLECTION_ID"), new Column("DSToCollnReplicationRel", "COLLECTION_ID"), QueryConstants.EQUAL);
            joinCriteria = joinCriteria.and(new Criteria(new Column("DisServerDetails", "RESOURCE_ID"), new Column("DSToCollnReplicationRel", "DS_RESOURCE_ID"), QueryConstants.EQUAL));
            // This join must follow the DisServerDetails join because its condition uses
            // DisServerDetails.RESOURCE_ID; it keeps only servers with a replication relation to
            // this collection.
            baseSubQuery.addJoin(new Join("DisServerDetails", "DSToCollnReplicationRel", joinCriteria, Join.INNER_JOIN));


            selectColumns = new ArrayList<Column>();
            selectColumns.add(new Column(patchCountTable.getTableAlias(), "BODownloadStatus.BRANCH_OFFICE_ID", "BODownloadStatus.BRANCH_OFFICE_ID"));
            selectColumns.add(new Column(patchCountTable.getTableAlias(), "CollnToResources.COLLECTION_ID", "CollnToResources.COLLECTION_ID"));
            selectColumns.add(new Column("DisServerDetails", "RESOURCE_ID", "DisServerDetails.RESOURCE_ID"));
            // Adds up the per-language distinct counts: a branch office with 3 patches in language
            // 1 and 2 in language 0 gets Patch_Count 5, so one patch ID present in two languages
            // is counted twice.
            Column column = (new Column(patchCountTable.getTableAlias(), "Patch_Id_Count").summation());
            column.setColumnAlias("Patch_Count");

            selectColumns.add(column);
            baseSubQuery.addSelectColumns(selectColumns);

            List<Column> gbcColumns = new ArrayList<Column>();
            gbcColumns.add(new Column(patchCountTable.getTableAlias(), "BODownloadStatus.BRANCH_OFFICE_ID", "BODownloadStatus.BRANCH_OFFICE_ID"));
            gbcColumns.add(new Column(patchCountTable.getTableAlias(), "CollnToResources.COLLECTION_ID", "CollnToResources.COLLECTION_ID"));
            gbcColumns.add(new Column("DisServerDetails", "RESOURCE_ID", "DisServerDetails.RESOURCE_ID"));
            groupByClause = new GroupByClause(gbcColumns);
            baseSubQuery.setGroupByClause(groupByClause);
            return baseSubQuery;

        } catch (Exception e ) {
            logger.log(Level.SEVERE, "Error in setting base query for Patch Replication BO View", e);
            return null;
        }
     }
    /**
     * Names the rows of the nested base query by joining the branch office details and the
     * server's Resource row, and selects the four columns the view shows.
     */
    protected SelectQuery getMetaQuery(DerivedTable derivedTable)
    {
        SelectQuery metaQuery = new SelectQueryImpl(derivedTable);
        // The join keys on the derived side are the column aliases getBaseQuery selected,
        // "BODownloadStatus.BRANCH_OFFICE_ID" and "DisServerDetails.RESOURCE_ID".
        metaQuery.addJoin(new Join(derivedTable, Table.getTable("BranchOfficeDetails"), new String[]{"BODownloadStatus.BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
        metaQuery.addJoin(new Join(derivedTable, Table.getTable("Resource"), new String[]{"DisServerDetails.RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));

        List<Column> selectColumns = new ArrayList<Column>();
        selectColumns.add(new Column("BranchOfficeDetails", "BRANCH_OFFICE_ID", "BranchOfficeDetails.BRANCH_OFFICE_ID"));
        selectColumns.add(new Column("BranchOfficeDetails", "BRANCH_OFFICE_NAME", "BranchOfficeDetails.BRANCH_OFFICE_NAME"));
        selectColumns.add(new Column("Resource", "NAME", "Resource.NAME"));
        // Patch_Count is taken as already summed by the base query; no grouping is needed at this
        // level.
        selectColumns.add(new Column(derivedTable.getTableAlias(), "Patch_Count", "Patch_Count"));
        metaQuery.addSelectColumns(selectColumns);
        return metaQuery;
    }


    protected SelectQuery getReferenceQuery() {
       return null;
    }

    /**
     * Produces the same rows and column aliases as getMetaQuery over getBaseQuery, but as a single
     * grouped level, and returns null if building it throws.
     */
    protected SelectQuery getReferenceQuery(ViewContext viewContext) {
        int collectionType = -1;
        long customerId = -1l;
        long collectionId = -1l;
        try {
            HttpServletRequest servletRequest = viewContext.getRequest();
            String paramValue = servletRequest.getParameter("collectionID");
            collectionId = Long.parseLong(paramValue);
            collectionType = DeploymentTroubleshootingUtil.getManualOrAPDCollectionType(collectionId);
            customerId = CustomerInfoUtil.getInstance().getCustomerId();
        } catch(Exception e) {
            // As in getBaseQuery, a missing or unparsable collectionID leaves -1 in all three
            // values and building goes on.
            logger.log(Level.SEVERE, "Error in getting parameters for File Replication BO View : ", e);
        }

        try {
            Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            boolean isAdmin = DCCoreUserHandler.isUserInAdminRole(loginID);

            /**
             * Fetching all managed computers in given Collection with patchdeploymenttime for such collection
             */
            SelectQuery subQuery = new SelectQueryImpl(Table.getTable("CollnToResources"));
            Criteria patchDepTimeForCollnCriteria = new Criteria(new Column("CollnToResources", "COLLECTION_ID"), new Column("PatchDeployedTimeForColln", "COLLECTION_ID"), QueryConstants.EQUAL);
            patchDepTimeForCollnCriteria = patchDepTimeForCollnCriteria.and(new Criteria(new Column("CollnToResources", "RESOURCE_ID"), new Column("PatchDeployedTimeForColln", "RESOURCE_ID"), QueryConstants.EQUAL));
            patchDepTimeForCollnCriteria = patchDepTimeForCollnCriteria.and(new Criteria(new Column("PatchDeployedTimeForColln", "PRE_ERROR_GROUP_ID"), Long.valueOf(5L), QueryConstants.EQUAL));
            patchDepTimeForCollnCriteria = patchDepTimeForCollnCriteria.and(new Criteria(new Column("CollnToResources", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL));
            subQuery.addJoin(new Join("CollnToResources", "PatchDeployedTimeForColln", patchDepTimeForCollnCriteria, Join.INNER_JOIN));

            /**
             * Fetching managed comuters from branch offices
             */
            Criteria branchResourceRel = new Criteria(new Column("CollnToResources", "RESOURCE_ID"), new Column("BranchMemberResourceRel", "RESOURCE_ID"), QueryConstants.EQUAL);
            subQuery.addJoin(new Join("CollnToResources", "BranchMemberResourceRel", branchResourceRel, Join.INNER_JOIN));

            Criteria managedCompJoinCrit = new Criteria(new Column("CollnToResources", "RESOURCE_ID"), new Column("ManagedComputer", "RESOURCE_ID"), QueryConstants.EQUAL);
            managedCompJoinCrit = managedCompJoinCrit.and(new Criteria(new Column("ManagedComputer", "MANAGED_STATUS"), 61, QueryConstants.EQUAL));
            subQuery.addJoin(new Join("CollnToResources", "ManagedComputer", managedCompJoinCrit, Join.INNER_JOIN));


            Criteria patchMgmtOsInfoCrit = new Criteria(new Column("ManagedComputer", "RESOURCE_ID"), new Column("PatchMgmtOSInfo", "RESOURCE_ID"), QueryConstants.EQUAL);
            subQuery.addJoin(new Join("ManagedComputer", "PatchMgmtOSInfo", patchMgmtOsInfoCrit, Join.INNER_JOIN));

            Criteria criteria = new Criteria(new Column("CollnToResources", "RESOURCE_ID"), new Column("AffectedPatchStatus", "RESOURCE_ID"), QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(new Column("AffectedPatchStatus", "STATUS_ID"), new Integer(202), QueryConstants.EQUAL));
            subQuery.addJoin(new Join("CollnToResources", "AffectedPatchStatus", criteria, Join.INNER_JOIN));

            /**
             * Fetching missing non dependent patches for the fetched managed comuters
             */
            DerivedTable subTable = DeploymentViewControllerUtil.getDTForREplication(collectionId, customerId, collectionType);
            Criteria subJoinCriteria = new Criteria(new Column("AffectedPatchStatus", "PATCH_ID"), new Column(subTable.getTableAlias(), "PatchTable.PATCH"), QueryConstants.EQUAL);
            Criteria subTableJoinCriteria = new Criteria(new Column("PatchMgmtOSInfo", "LANGUAGEID"), new Column(subTable.getTableAlias(), "PMPatchLocation.LANGUAGEID"), QueryConstants.EQUAL);
            subTableJoinCriteria = subTableJoinCriteria.or(new Criteria(new Column(subTable.getTableAlias(), "PMPatchLocation.LANGUAGEID"), 0L, QueryConstants.EQUAL));
            subQuery.addJoin(new Join(Table.getTable("PatchMgmtOSInfo"), subTable, subJoinCriteria.and(subTableJoinCriteria), Join.INNER_JOIN));

            /**
             * Fetching available dependent patch in Branch Offices of the managed computers and the corresponding language id
             * Make sure any of the computer of this branch is in the selected collection
             */
            Criteria boDownloadStatusCriteria = new Criteria(new Column(subTable.getTableAlias(), "PatchTable.DEPENDENCY_PATCH"), new Column("BODownloadStatus", "PATCHID"), QueryConstants.EQUAL);
            boDownloadStatusCriteria = boDownloadStatusCriteria.and(new Criteria(new Column(subTable.getTableAlias(), "PMPatchLocation.LANGUAGEID"), new Column("BODownloadStatus", "LANGUAGEID"), QueryConstants.EQUAL));
            boDownloadStatusCriteria = boDownloadStatusCriteria.and(new Criteria(new Column("BranchMemberResourceRel", "BRANCH_OFFICE_ID"), new Column("BODownloadStatus", "BRANCH_OFFICE_ID"), QueryConstants.EQUAL));
            boDownloadStatusCriteria = boDownloadStatusCriteria.and(new Criteria(new Column("BODownloadStatus", "STATUS_ID"), new Integer(223), QueryConstants.EQUAL));
            subQuery.addJoin(new Join(subTable,Table.getTable("BODownloadStatus"), boDownloadStatusCriteria, Join.INNER_JOIN));

            if (!isAdmin) {
                Criteria userResourceJoin = new Criteria(new Column("ManagedComputer", "RESOURCE_ID"), new Column("UserResourceMapping", "RESOURCE_ID"), QueryConstants.EQUAL);
                userResourceJoin = userResourceJoin.and(new Criteria(new Column("UserResourceMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL));
                subQuery.addJoin(new Join("ManagedComputer", "UserResourceMapping", userResourceJoin, Join.INNER_JOIN));
            }

            List<Column> selectColumns = new ArrayList<Column>();
            selectColumns.add(new Column("CollnToResources", "COLLECTION_ID", "CollnToResources.COLLECTION_ID"));
            selectColumns.add(new Column("BODownloadStatus", "BRANCH_OFFICE_ID", "BODownloadStatus.BRANCH_OFFICE_ID"));
            Column countColumn = new Column("BODownloadStatus","PATCHID").distinct().count();
            countColumn.setColumnAlias("Patch_Id_Count");
            selectColumns.add(countColumn);

            List<Column> groupByColumns = new ArrayList<Column>();
            groupByColumns.add(new Column("CollnToResources", "COLLECTION_ID", "CollnToResources.COLLECTION_ID"));
            groupByColumns.add(new Column("BODownloadStatus", "BRANCH_OFFICE_ID", "BODownloadStatus.BRANCH_OFFICE_ID"));
            groupByColumns.add(new Column("BODownloadStatus", "LANGUAGEID", "BODownloadStatus.LANGUAGEID"));
            GroupByClause groupByClause = new GroupByClause(groupByColumns);
            subQuery.setGroupByClause(groupByClause);

            subQuery.addSelectColumns(selectColumns);

            DerivedTable patchCountTable = new DerivedTable("PatchCountTable", subQuery);

            SelectQuery baseSubQuery = new SelectQueryImpl(patchCountTable);

            baseSubQuery.addJoin(new Join(patchCountTable, Table.getTable("CollnToCustomerRel"), new String[]{"CollnToResources.COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
            baseSubQuery.addJoin(new Join(patchCountTable, Table.getTable("DisServerDetails"), new String[]{"BODownloadStatus.BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
            Criteria joinCriteria = new Criteria(new Column(patchCountTable.getTableAlias(), "CollnToResources.COLLECTION_ID"), new Column("DSToCollnReplicationRel", "COLLECTION_ID"), QueryConstants.EQUAL);
            joinCriteria = joinCriteria.and(new Criteria(new Column("DisServerDetails", "RESOURCE_ID"), new Column("DSToCollnReplicationRel", "DS_RESOURCE_ID"), QueryConstants.EQUAL));
            baseSubQuery.addJoin(new Join("DisServerDetails", "DSToCollnReplicationRel", joinCriteria, Join.INNER_JOIN));
            // Joins BranchOfficeDetails and Resource here instead of in an outer query, which is
            // what makes this the flat form of getMetaQuery's two levels.
            baseSubQuery.addJoin(new Join(patchCountTable, Table.getTable("BranchOfficeDetails"), new String[]{"BODownloadStatus.BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
            baseSubQuery.addJoin(new Join("DisServerDetails", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));

            List<Column> selColumns = new ArrayList<Column>();
            // Within each group these columns come from rows joined on the grouped branch office
            // and server resource IDs; MAXIMUM lets them be selected without adding them to the
            // GROUP BY.
            Column selColumn = new Column("BranchOfficeDetails", "BRANCH_OFFICE_ID", "BranchOfficeDetails.BRANCH_OFFICE_ID").maximum();
            // The alias is set to the same name getMetaQuery uses, so both queries expose
            // identical column names.
            selColumn.setColumnAlias("BranchOfficeDetails.BRANCH_OFFICE_ID");
            selColumns.add(selColumn);

            selColumn = new Column("BranchOfficeDetails", "BRANCH_OFFICE_NAME", "BranchOfficeDetails.BRANCH_OFFICE_NAME").maximum();
            selColumn.setColumnAlias("BranchOfficeDetails.BRANCH_OFFICE_NAME");
            selColumns.add(selColumn);

            selColumn = new Column("Resource", "NAME", "Resource.NAME").maximum();
            selColumn.setColumnAlias("Resource.NAME");
            selColumns.add(selColumn);

            // Same summation as in getBaseQuery: per-language distinct counts are added per branch
            // office, collection and server.
            Column col = (new Column(patchCountTable.getTableAlias(), "Patch_Id_Count").summation());
            col.setColumnAlias("Patch_Count");
            selColumns.add(col);

            List<Column> gbcColumns = new ArrayList<Column>();
            gbcColumns.add(new Column(patchCountTable.getTableAlias(), "BODownloadStatus.BRANCH_OFFICE_ID", "BODownloadStatus.BRANCH_OFFICE_ID"));
            gbcColumns.add(new Column(patchCountTable.getTableAlias(), "CollnToResources.COLLECTION_ID", "CollnToResources.COLLECTION_ID"));
            gbcColumns.add(new Column("DisServerDetails", "RESOURCE_ID", "DisServerDetails.RESOURCE_ID"));
            // Groups on the same three keys as getBaseQuery's outer level, so each result row
            // stands for one branch office and server for the collection.
            GroupByClause patchBOClause = new GroupByClause(gbcColumns);
            baseSubQuery.addSelectColumns(selColumns);
            baseSubQuery.setGroupByClause(patchBOClause);

            return baseSubQuery;

        } catch (Exception e ) {
            logger.log(Level.SEVERE, "Error in setting reference query for Patch Replication BO View", e);
            return null;
        }
    }

    /**
     * Builds the query fresh on each call, passing a value from the view configuration as the
     * first argument to getSelectQuery.
     */
    protected SelectQuery fetchAndCacheSelectQuery(ViewContext viewContext) throws Exception {
        DataObject tableViewDO = viewContext.getModel().getViewConfiguration();
        // Reads the first value of column index 2 of the ACTableViewConfig table in the view's
        // configuration.
        Object customViewId = tableViewDO.getFirstValue("ACTableViewConfig", 2);
        SelectQuery query = getSelectQuery(customViewId, viewContext);
        return query;
    }

    @Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
        HttpServletRequest request = viewCtx.getRequest();
        try {
            Long customerID;
            customerID = CustomerInfoUtil.getInstance().getCustomerId();
            // The customer filters go on this inner query, not on the outer query the view runs,
            // because CollnToCustomerRel is joined only inside it.
            SelectQuery subQuery = getBaseQueryFromMetaQuery(selectQuery);
            if (customerID != null) {
                List<Table> list = subQuery.getTableList();
                Criteria resourceCriteria = new Criteria();
                // The Resource filter is added only when that table is in the inner query's table
                // list; setCriteria here replaces any criteria the inner query already had.
                if (list.contains(Table.getTable("Resource"))) {
                    resourceCriteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
                    subQuery.setCriteria(resourceCriteria);
                }
                // Reading the criteria back means a Resource filter set just above is kept and
                // joined with the CollnToCustomerRel filter by AND.
                Criteria baseCriteria = subQuery.getCriteria();
                Criteria criteria = new Criteria();
                if(baseCriteria != null) {
                    criteria = baseCriteria.and(new Criteria(Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
                } else {
                    criteria = new Criteria(Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
                }
                subQuery.setCriteria(criteria);
            }

            // Search applies only when both SEARCH_COLUMN and SEARCH_VALUE are present and
            // non-empty; either one empty or absent leaves the rows unfiltered.
            if (request.getParameter("SEARCH_COLUMN") != null && request.getParameter("SEARCH_COLUMN").length() > 0 && request.getParameter("SEARCH_VALUE") != null && request.getParameter("SEARCH_VALUE").length() > 0) {
                setSearchCriteria(selectQuery, viewCtx);
            }
            subQuery = DMViewRetriver.criteria(subQuery, viewCtx);
            // Sorting is set on the outer query, whose columns are the branch office, resource
            // name and Patch_Count the view shows.
            setColumnSort(selectQuery, viewCtx);
           // The SQL is generated from the outer query after all criteria and sorting are set, so
           // the log line shows the statement as it will run.
           String selQuery = RelationalAPI.getInstance().getSelectSQL(selectQuery);
            logger.log(Level.INFO, "Query for Patch Replication BO View : {0}", selQuery);
        } catch (Exception e) {
            // Errors are logged and not rethrown, so the view runs with whatever criteria were
            // applied before the failure.
            logger.log(Level.SEVERE, "Exception while setting criteria for Patch Replication BO View - DeploymentTS : ", e);
        }
    }
}
