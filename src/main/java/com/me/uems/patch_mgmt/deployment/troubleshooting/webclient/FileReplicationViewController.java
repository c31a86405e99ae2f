/*
 * Builds the database query behind a troubleshooting table that counts, for one deployment
 * collection, the distinct patch files in download status 223 for each branch office and its
 * distribution server. getSelectQuery validates the request, wraps the grouped query from
 * getBaseQuery in a derived table, and lets getMetaQuery join that table to branch office and
 * resource details for display names. It also builds a flat reference query with the same joins
 * and aggregates and passes it to the inherited rearrangeJoins, whose non-null result replaces the
 * wrapped form. Both query builders read the collectionID request parameter on their own.
 * setCriteria later adds customer, search, view and role-based filters plus sorting, then logs the
 * final SQL.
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

public class FileReplicationViewController extends DCMetaQueryVRAction
{
    /**
     * Shared static logger; every caught failure in this class is logged here at SEVERE, and the
     * final SQL at INFO.
     */
    private static Logger logger = Logger.getLogger("PatchManagementLogger");

    /**
     * The order matters: validation runs before any query is built, the base query is aliased as a
     * derived table, the meta query is built over it, and the reference query is then used to try
     * a join rearrangement.
     */
    public SelectQuery getSelectQuery(final Object customViewID, final ViewContext viewCtx) throws Exception {
        SelectQuery metaQuery = null;
        final DeploymentViewControllerUtil deploymentViewControllerUtil = new DeploymentViewControllerUtil();
        deploymentViewControllerUtil.validateTSViewParamsAndUserAccess(viewCtx);
        final SelectQuery subQuery = this.getBaseQuery(viewCtx);
        // The alias "baseQuery" is what getMetaQuery reads through getTableAlias, so the outer
        // query can address the grouped columns such as File_Count.
        final DerivedTable subQueryTable = new DerivedTable("baseQuery", subQuery);
        metaQuery = this.getMetaQuery(subQueryTable);
        final SelectQuery referenceQuery = this.getReferenceQuery(viewCtx);
        // rearrangeJoins is inherited; when it returns null, the derived-table form built above is
        // returned unchanged.
        final SelectQuery interChangedQuery = this.rearrangeJoins(metaQuery, referenceQuery, viewCtx);
        if (interChangedQuery != null) {
            metaQuery = interChangedQuery;
        }
        return metaQuery;
    }
    
    protected SelectQuery getBaseQuery(final ViewContext viewContext) {
        // These defaults stay in use if the parameter read below fails, for example when
        // collectionID is missing or not numeric and Long.parseLong throws; the error is logged
        // and query building still goes on.
        int collectionType = -1;
        long customerId = -1L;
        long collectionId = -1L;
        try {
            final HttpServletRequest servletRequest = viewContext.getRequest();
            final String paramValue = servletRequest.getParameter("collectionID");
            collectionId = Long.parseLong(paramValue);
            // The collection type is worked out from the collection id and is passed with it and
            // the customer id to the derived-table builder below.
            collectionType = DeploymentTroubleshootingUtil.getManualOrAPDCollectionType(collectionId);
            customerId = CustomerInfoUtil.getInstance().getCustomerId();
        }
        catch (final Exception e) {
            FileReplicationViewController.logger.log(Level.SEVERE, "Error in getting parameters for File Replication BO View : ", e);
        }
        try {
            // The join chain starts at PatchToDepFiles and ends at the distribution server's
            // replication link; every join is inner, so a row survives only if each linked record
            // exists.
            final SelectQuery subQuery = (SelectQuery)new SelectQueryImpl(Table.getTable("PatchToDepFiles"));
            // The derived table supplies columns aliased "PatchTable.DEPENDENCY_PATCH",
            // "PatchTable.PATCH" and "PMPatchLocation.LANGUAGEID"; files are matched on both the
            // dependency patch id and the language.
            final DerivedTable patchSubTable = DeploymentViewControllerUtil.getDTForREplication(collectionId, customerId, collectionType);
            subQuery.addJoin(new Join(Table.getTable("PatchToDepFiles"), (Table)patchSubTable, new String[] { "PATCHID", "LANGUAGEID" }, new String[] { "PatchTable.DEPENDENCY_PATCH", "PMPatchLocation.LANGUAGEID" }, Join.INNER_JOIN));
            // Only download rows for the same file with STATUS_ID 223 pass this join, so files in
            // any other status are not counted.
            Criteria boFileCriteria = new Criteria(new Column("PatchToDepFiles", "FILE_ID"), (Object)new Column("BOFileDownloadStatus", "FILE_ID"), QueryConstants.EQUAL);
            boFileCriteria = boFileCriteria.and(new Criteria(new Column("BOFileDownloadStatus", "STATUS_ID"), (Object)223, QueryConstants.EQUAL));
            subQuery.addJoin(new Join("PatchToDepFiles", "BOFileDownloadStatus", boFileCriteria, Join.INNER_JOIN));
            // Links the derived table's PATCH column to affected-patch rows in status 202, which
            // brings in the resources those patches apply to.
            Criteria affectedCriteria = new Criteria(new Column(patchSubTable.getTableAlias(), "PatchTable.PATCH"), (Object)new Column("AffectedPatchStatus", "PATCH_ID"), QueryConstants.EQUAL);
            affectedCriteria = affectedCriteria.and(new Criteria(new Column("AffectedPatchStatus", "STATUS_ID"), (Object)202, QueryConstants.EQUAL));
            subQuery.addJoin(new Join((Table)patchSubTable, Table.getTable("AffectedPatchStatus"), affectedCriteria, Join.INNER_JOIN));
            subQuery.addJoin(new Join("AffectedPatchStatus", "CollnToResources", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
            // The resource must be a member of the same branch office as the download row, and the
            // collection must equal the requested id, which narrows every later row to that one
            // collection.
            Criteria branchMemCriteria = new Criteria(new Column("BOFileDownloadStatus", "BRANCH_OFFICE_ID"), (Object)new Column("BranchMemberResourceRel", "BRANCH_OFFICE_ID"), QueryConstants.EQUAL);
            branchMemCriteria = branchMemCriteria.and(new Criteria(new Column("CollnToResources", "RESOURCE_ID"), (Object)new Column("BranchMemberResourceRel", "RESOURCE_ID"), QueryConstants.EQUAL));
            branchMemCriteria = branchMemCriteria.and(new Criteria(new Column("CollnToResources", "COLLECTION_ID"), (Object)collectionId, QueryConstants.EQUAL));
            subQuery.addJoin(new Join("BOFileDownloadStatus", "BranchMemberResourceRel", branchMemCriteria, Join.INNER_JOIN));
            // Keeps only deployment rows for this collection and resource whose PRE_ERROR_GROUP_ID
            // is 5.
            Criteria patchDepTimeForCollnCriteria = new Criteria(new Column("CollnToResources", "COLLECTION_ID"), (Object)new Column("PatchDeployedTimeForColln", "COLLECTION_ID"), QueryConstants.EQUAL);
            patchDepTimeForCollnCriteria = patchDepTimeForCollnCriteria.and(new Criteria(new Column("CollnToResources", "RESOURCE_ID"), (Object)new Column("PatchDeployedTimeForColln", "RESOURCE_ID"), QueryConstants.EQUAL));
            patchDepTimeForCollnCriteria = patchDepTimeForCollnCriteria.and(new Criteria(new Column("PatchDeployedTimeForColln", "PRE_ERROR_GROUP_ID"), (Object)5L, QueryConstants.EQUAL));
            subQuery.addJoin(new Join("CollnToResources", "PatchDeployedTimeForColln", patchDepTimeForCollnCriteria, Join.INNER_JOIN));
            final Criteria managedCompJoinCrit = new Criteria(new Column("CollnToResources", "RESOURCE_ID"), (Object)new Column("ManagedComputer", "RESOURCE_ID"), QueryConstants.EQUAL);
            subQuery.addJoin(new Join("CollnToResources", "ManagedComputer", managedCompJoinCrit, Join.INNER_JOIN));
            final Criteria patchMgmtOsInfoCrit = new Criteria(new Column("ManagedComputer", "RESOURCE_ID"), (Object)new Column("PatchMgmtOSInfo", "RESOURCE_ID"), QueryConstants.EQUAL);
            // The OS-info join needs the same resource and, in addition, either a language match
            // or the second test of the patch location language against 0L; for example, a patch
            // with language 3 matches a machine with OS language 3 through the first test.
            Criteria patchMgmtOsInfoCrit2 = new Criteria(new Column(patchSubTable.getTableAlias(), "PMPatchLocation.LANGUAGEID"), (Object)new Column("PatchMgmtOSInfo", "LANGUAGEID"), QueryConstants.EQUAL);
            patchMgmtOsInfoCrit2 = patchMgmtOsInfoCrit2.or(new Column(patchSubTable.getTableAlias(), "PMPatchLocation.LANGUAGEID"), (Object)0L, 0);
            subQuery.addJoin(new Join("ManagedComputer", "PatchMgmtOSInfo", patchMgmtOsInfoCrit.and(patchMgmtOsInfoCrit2), Join.INNER_JOIN));
            // Joined only so setCriteria can filter on CollnToCustomerRel.CUSTOMER_ID; without it
            // that filter would reference a table absent from the query.
            subQuery.addJoin(new Join("CollnToResources", "CollnToCustomerRel", new String[] { "COLLECTION_ID" }, new String[] { "COLLECTION_ID" }, Join.INNER_JOIN));
            subQuery.addJoin(new Join("BOFileDownloadStatus", "DisServerDetails", new String[] { "BRANCH_OFFICE_ID" }, new String[] { "BRANCH_OFFICE_ID" }, Join.INNER_JOIN));
            // The branch office's distribution server must also have a replication link to this
            // same collection.
            Criteria dsToCollRepCriteria = new Criteria(new Column("CollnToResources", "COLLECTION_ID"), (Object)new Column("DSToCollnReplicationRel", "COLLECTION_ID"), QueryConstants.EQUAL);
            dsToCollRepCriteria = dsToCollRepCriteria.and(new Criteria(new Column("DisServerDetails", "RESOURCE_ID"), (Object)new Column("DSToCollnReplicationRel", "DS_RESOURCE_ID"), QueryConstants.EQUAL));
            subQuery.addJoin(new Join("DisServerDetails", "DSToCollnReplicationRel", dsToCollRepCriteria, Join.INNER_JOIN));
            // Each column is aliased with its "Table.COLUMN" name; getMetaQuery joins on these
            // exact alias strings, so renaming them breaks the outer joins.
            final List<Column> selectColumns = new ArrayList<Column>();
            selectColumns.add(new Column("BOFileDownloadStatus", "BRANCH_OFFICE_ID", "BOFileDownloadStatus.BRANCH_OFFICE_ID"));
            selectColumns.add(new Column("CollnToResources", "COLLECTION_ID", "CollnToResources.COLLECTION_ID"));
            selectColumns.add(new Column("DisServerDetails", "RESOURCE_ID", "DisServerDetails.RESOURCE_ID"));
            // Counting distinct file ids stops the many-row join from inflating the total: one
            // file reached through two patches and three machines yields six joined rows but a
            // count of 1.
            final Column column = new Column("BOFileDownloadStatus", "FILE_ID").distinct().count();
            column.setColumnAlias("File_Count");
            selectColumns.add(column);
            subQuery.addSelectColumns((List)selectColumns);
            // Groups by the same three columns that are selected; since the collection is fixed by
            // the earlier join, this gives one row per branch office and distribution server pair.
            final List<Column> gbcColumns = new ArrayList<Column>();
            gbcColumns.add(new Column("BOFileDownloadStatus", "BRANCH_OFFICE_ID", "BOFileDownloadStatus.BRANCH_OFFICE_ID"));
            gbcColumns.add(new Column("CollnToResources", "COLLECTION_ID", "CollnToResources.COLLECTION_ID"));
            gbcColumns.add(new Column("DisServerDetails", "RESOURCE_ID", "DisServerDetails.RESOURCE_ID"));
            final GroupByClause groupByClause = new GroupByClause((List)gbcColumns);
            subQuery.setGroupByClause(groupByClause);
            return subQuery;
        }
        catch (final Exception e) {
            // Any failure while building yields null, which getSelectQuery then wraps in the
            // derived table.
            FileReplicationViewController.logger.log(Level.SEVERE, "Error in setting base query for File Replication BO View", e);
            return null;
        }
    }
    
    /**
     * Outer query over the grouped derived table: it joins BranchOfficeDetails on the branch
     * office alias and Resource on the distribution server alias to pick up names, and does no
     * grouping of its own because the counts are already final.
     */
    protected SelectQuery getMetaQuery(final DerivedTable derivedTable) {
        final SelectQuery metaQuery = (SelectQuery)new SelectQueryImpl((Table)derivedTable);
        metaQuery.addJoin(new Join((Table)derivedTable, Table.getTable("BranchOfficeDetails"), new String[] { "BOFileDownloadStatus.BRANCH_OFFICE_ID" }, new String[] { "BRANCH_OFFICE_ID" }, Join.INNER_JOIN));
        metaQuery.addJoin(new Join((Table)derivedTable, Table.getTable("Resource"), new String[] { "DisServerDetails.RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
        final List<Column> selectColumns = new ArrayList<Column>();
        selectColumns.add(new Column("BranchOfficeDetails", "BRANCH_OFFICE_ID", "BranchOfficeDetails.BRANCH_OFFICE_ID"));
        selectColumns.add(new Column("BranchOfficeDetails", "BRANCH_OFFICE_NAME", "BranchOfficeDetails.BRANCH_OFFICE_NAME"));
        selectColumns.add(new Column("Resource", "NAME", "Resource.NAME"));
        selectColumns.add(new Column(derivedTable.getTableAlias(), "File_Count", "File_Count"));
        metaQuery.addSelectColumns((List)selectColumns);
        return metaQuery;
    }
    
    /**
     * This no-argument overload returns null; getSelectQuery uses the ViewContext overload below.
     */
    protected SelectQuery getReferenceQuery() {
        return null;
    }
    
    /**
     * Repeats the base query's parameter reading and joins in one flat query, then joins the name
     * tables directly instead of through a derived table, so both shapes expose the same column
     * aliases for rearrangeJoins.
     */
    protected SelectQuery getReferenceQuery(final ViewContext viewContext) {
        int collectionType = -1;
        long customerId = -1L;
        long collectionId = -1L;
        try {
            final HttpServletRequest servletRequest = viewContext.getRequest();
            final String paramValue = servletRequest.getParameter("collectionID");
            collectionId = Long.parseLong(paramValue);
            collectionType = DeploymentTroubleshootingUtil.getManualOrAPDCollectionType(collectionId);
            customerId = CustomerInfoUtil.getInstance().getCustomerId();
        }
        catch (final Exception e) {
            FileReplicationViewController.logger.log(Level.SEVERE, "Error in getting parameters for File Replication BO View : ", e);
        }
        try {
            final SelectQuery referenceQuery = (SelectQuery)new SelectQueryImpl(Table.getTable("PatchToDepFiles"));
            final DerivedTable patchSubTable = DeploymentViewControllerUtil.getDTForREplication(collectionId, customerId, collectionType);
            referenceQuery.addJoin(new Join(Table.getTable("PatchToDepFiles"), (Table)patchSubTable, new String[] { "PATCHID", "LANGUAGEID" }, new String[] { "PatchTable.DEPENDENCY_PATCH", "PMPatchLocation.LANGUAGEID" }, Join.INNER_JOIN));
            Criteria boFileCriteria = new Criteria(new Column("PatchToDepFiles", "FILE_ID"), (Object)new Column("BOFileDownloadStatus", "FILE_ID"), QueryConstants.EQUAL);
            boFileCriteria = boFileCriteria.and(new Criteria(new Column("BOFileDownloadStatus", "STATUS_ID"), (Object)223, QueryConstants.EQUAL));
            referenceQuery.addJoin(new Join("PatchToDepFiles", "BOFileDownloadStatus", boFileCriteria, Join.INNER_JOIN));
            Criteria affectedCriteria = new Criteria(new Column(patchSubTable.getTableAlias(), "PatchTable.PATCH"), (Object)new Column("AffectedPatchStatus", "PATCH_ID"), QueryConstants.EQUAL);
            affectedCriteria = affectedCriteria.and(new Criteria(new Column("AffectedPatchStatus", "STATUS_ID"), (Object)202, QueryConstants.EQUAL));
            referenceQuery.addJoin(new Join((Table)patchSubTable, Table.getTable("AffectedPatchStatus"), affectedCriteria, Join.INNER_JOIN));
            referenceQuery.addJoin(new Join("AffectedPatchStatus", "CollnToResources", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
            Criteria branchMemCriteria = new Criteria(new Column("BOFileDownloadStatus", "BRANCH_OFFICE_ID"), (Object)new Column("BranchMemberResourceRel", "BRANCH_OFFICE_ID"), QueryConstants.EQUAL);
            branchMemCriteria = branchMemCriteria.and(new Criteria(new Column("CollnToResources", "RESOURCE_ID"), (Object)new Column("BranchMemberResourceRel", "RESOURCE_ID"), QueryConstants.EQUAL));
            branchMemCriteria = branchMemCriteria.and(new Criteria(new Column("CollnToResources", "COLLECTION_ID"), (Object)collectionId, QueryConstants.EQUAL));
            referenceQuery.addJoin(new Join("BOFileDownloadStatus", "BranchMemberResourceRel", branchMemCriteria, Join.INNER_JOIN));
            Criteria patchDepTimeForCollnCriteria = new Criteria(new Column("CollnToResources", "COLLECTION_ID"), (Object)new Column("PatchDeployedTimeForColln", "COLLECTION_ID"), QueryConstants.EQUAL);
            patchDepTimeForCollnCriteria = patchDepTimeForCollnCriteria.and(new Criteria(new Column("CollnToResources", "RESOURCE_ID"), (Object)new Column("PatchDeployedTimeForColln", "RESOURCE_ID"), QueryConstants.EQUAL));
            patchDepTimeForCollnCriteria = patchDepTimeForCollnCriteria.and(new Criteria(new Column("PatchDeployedTimeForColln", "PRE_ERROR_GROUP_ID"), (Object)5L, QueryConstants.EQUAL));
            referenceQuery.addJoin(new Join("CollnToResources", "PatchDeployedTimeForColln", patchDepTimeForCollnCriteria, Join.INNER_JOIN));
            final Criteria managedCompJoinCrit = new Criteria(new Column("CollnToResources", "RESOURCE_ID"), (Object)new Column("ManagedComputer", "RESOURCE_ID"), QueryConstants.EQUAL);
            referenceQuery.addJoin(new Join("CollnToResources", "ManagedComputer", managedCompJoinCrit, Join.INNER_JOIN));
            final Criteria patchMgmtOsInfoCrit = new Criteria(new Column("ManagedComputer", "RESOURCE_ID"), (Object)new Column("PatchMgmtOSInfo", "RESOURCE_ID"), QueryConstants.EQUAL);
            Criteria patchMgmtOsInfoCrit2 = new Criteria(new Column(patchSubTable.getTableAlias(), "PMPatchLocation.LANGUAGEID"), (Object)new Column("PatchMgmtOSInfo", "LANGUAGEID"), QueryConstants.EQUAL);
            patchMgmtOsInfoCrit2 = patchMgmtOsInfoCrit2.or(new Column(patchSubTable.getTableAlias(), "PMPatchLocation.LANGUAGEID"), (Object)0L, 0);
            referenceQuery.addJoin(new Join("ManagedComputer", "PatchMgmtOSInfo", patchMgmtOsInfoCrit.and(patchMgmtOsInfoCrit2), Join.INNER_JOIN));
            referenceQuery.addJoin(new Join("CollnToResources", "CollnToCustomerRel", new String[] { "COLLECTION_ID" }, new String[] { "COLLECTION_ID" }, Join.INNER_JOIN));
            referenceQuery.addJoin(new Join("BOFileDownloadStatus", "DisServerDetails", new String[] { "BRANCH_OFFICE_ID" }, new String[] { "BRANCH_OFFICE_ID" }, Join.INNER_JOIN));
            Criteria dsToCollRepCriteria = new Criteria(new Column("CollnToResources", "COLLECTION_ID"), (Object)new Column("DSToCollnReplicationRel", "COLLECTION_ID"), QueryConstants.EQUAL);
            dsToCollRepCriteria = dsToCollRepCriteria.and(new Criteria(new Column("DisServerDetails", "RESOURCE_ID"), (Object)new Column("DSToCollnReplicationRel", "DS_RESOURCE_ID"), QueryConstants.EQUAL));
            referenceQuery.addJoin(new Join("DisServerDetails", "DSToCollnReplicationRel", dsToCollRepCriteria, Join.INNER_JOIN));
            // These two joins replace the outer joins that getMetaQuery makes against the derived
            // table.
            referenceQuery.addJoin(new Join("BOFileDownloadStatus", "BranchOfficeDetails", new String[] { "BRANCH_OFFICE_ID" }, new String[] { "BRANCH_OFFICE_ID" }, Join.INNER_JOIN));
            referenceQuery.addJoin(new Join("DisServerDetails", "Resource", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
            final List<Column> selectColumns = new ArrayList<Column>();
            // The display columns are not grouped, so each is wrapped in MAX; within a group the
            // branch office id and the server resource id are fixed, so MAX returns that branch's
            // id and name and that server's name.
            Column selColumn = new Column("BranchOfficeDetails", "BRANCH_OFFICE_ID", "BranchOfficeDetails.BRANCH_OFFICE_ID").maximum();
            selColumn.setColumnAlias("BranchOfficeDetails.BRANCH_OFFICE_ID");
            selectColumns.add(selColumn);
            selColumn = new Column("BranchOfficeDetails", "BRANCH_OFFICE_NAME", "BranchOfficeDetails.BRANCH_OFFICE_NAME").maximum();
            selColumn.setColumnAlias("BranchOfficeDetails.BRANCH_OFFICE_NAME");
            selectColumns.add(selColumn);
            selColumn = new Column("Resource", "NAME", "Resource.NAME").maximum();
            selColumn.setColumnAlias("Resource.NAME");
            selectColumns.add(selColumn);
            // Same distinct file count and alias as the base query, so both forms report
            // File_Count identically.
            final Column col = new Column("BOFileDownloadStatus", "FILE_ID").distinct().count();
            col.setColumnAlias("File_Count");
            selectColumns.add(col);
            referenceQuery.addSelectColumns((List)selectColumns);
            // Grouping matches getBaseQuery exactly, keeping one row per branch office and
            // distribution server in both forms.
            final List<Column> gbcColumns = new ArrayList<Column>();
            gbcColumns.add(new Column("BOFileDownloadStatus", "BRANCH_OFFICE_ID", "BOFileDownloadStatus.BRANCH_OFFICE_ID"));
            gbcColumns.add(new Column("CollnToResources", "COLLECTION_ID", "CollnToResources.COLLECTION_ID"));
            gbcColumns.add(new Column("DisServerDetails", "RESOURCE_ID", "DisServerDetails.RESOURCE_ID"));
            final GroupByClause patchBOClause = new GroupByClause((List)gbcColumns);
            referenceQuery.setGroupByClause(patchBOClause);
            return referenceQuery;
        }
        catch (final Exception e) {
            FileReplicationViewController.logger.log(Level.SEVERE, "Error in setting reference query for File Replication BO View", e);
            return null;
        }
    }
    
    /**
     * Reads the value at position 2 of the first ACTableViewConfig row in the view configuration
     * and passes it as the custom view id; each call builds a new query through getSelectQuery.
     */
    protected SelectQuery fetchAndCacheSelectQuery(final ViewContext viewContext) throws Exception {
        final DataObject tableViewDO = viewContext.getModel().getViewConfiguration();
        final Object customViewId = tableViewDO.getFirstValue("ACTableViewConfig", 2);
        final SelectQuery query = this.getSelectQuery(customViewId, viewContext);
        return query;
    }
    
    @Override
    public void setCriteria(final SelectQuery selectQuery, final ViewContext viewCtx) {
        final HttpServletRequest request = viewCtx.getRequest();
        try {
            // A null customer id skips both customer filters below.
            final Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            SelectQuery subQuery = this.getBaseQueryFromMetaQuery(selectQuery);
            if (customerID != null) {
                final List<Table> list = subQuery.getTableList();
                Criteria resourceCriteria = new Criteria();
                // The Resource customer filter applies only when Resource is among the query's
                // tables; setCriteria here replaces whatever criteria the query held.
                if (list.contains(Table.getTable("Resource"))) {
                    resourceCriteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), (Object)customerID, QueryConstants.EQUAL);
                    subQuery.setCriteria(resourceCriteria);
                }
                // The collection-customer filter is ANDed onto the criteria read back just now, so
                // a Resource filter set above is kept rather than overwritten.
                final Criteria baseCriteria = subQuery.getCriteria();
                Criteria criteria = new Criteria();
                if (baseCriteria != null) {
                    criteria = baseCriteria.and(new Criteria(Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID"), (Object)customerID, QueryConstants.EQUAL));
                }
                else {
                    criteria = new Criteria(Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID"), (Object)customerID, QueryConstants.EQUAL);
                }
                subQuery.setCriteria(criteria);
            }
            // Search runs only when both SEARCH_COLUMN and SEARCH_VALUE are present and non-empty;
            // a column with no value, or the reverse, adds no search filter.
            if (request.getParameter("SEARCH_COLUMN") != null && request.getParameter("SEARCH_COLUMN").length() > 0 && request.getParameter("SEARCH_VALUE") != null && request.getParameter("SEARCH_VALUE").length() > 0) {
                this.setSearchCriteria(selectQuery, viewCtx);
            }
            // View-level criteria and the role-based query are applied in this order to the inner
            // query, with each result assigned back to the local variable.
            subQuery = DMViewRetriver.criteria(subQuery, viewCtx);
            subQuery = this.getRBCAQuery(subQuery, viewCtx);
            // Sorting is applied to the outer query, and its SQL is then rendered and logged at
            // INFO for troubleshooting.
            this.setColumnSort(selectQuery, viewCtx);
            final String selQuery = RelationalAPI.getInstance().getSelectSQL(selectQuery);
            FileReplicationViewController.logger.log(Level.INFO, "Query for File Replication BO View : {0}", selQuery);
        }
        catch (final Exception e) {
            FileReplicationViewController.logger.log(Level.SEVERE, "Exception while setting criteria for File Replication BO View - DeploymentTS : ", e);
        }
    }
}
