/*
 * Builds and filters the query for a troubleshooting view that lists, per branch office, how many
 * distinct machines in one collection hit the distribution-server failure group, together with
 * that office's distribution server details and any KB link for its error code. getSelectQuery
 * validates the request, builds an aggregating base query, wraps it as the derived table
 * "baseQuery" and joins it into an outer meta query, then passes the meta query and a flat
 * reference query to rearrangeJoins. The alias strings "baseQuery", "no_of_machine_pblm_count" and
 * "BranchMemberResourceRel.BRANCH_OFFICE_ID" are shared between methods and must stay identical.
 * setCriteria later adds search, role-based and view criteria plus sorting to the built query.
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
import com.me.uems.patch_mgmt.deployment.troubleshooting.constants.DeploymentTSConstants;
import com.me.uems.patch_mgmt.deployment.troubleshooting.webclient.Util.DeploymentViewControllerUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class DsProblemViewController extends DCMetaQueryVRAction {

    /**
     * Used by setCriteria to log the generated SQL at INFO on every call and any failure at
     * SEVERE.
     */
    private static final Logger apdlogger = Logger.getLogger("AutomaticPatchDeploymentLogger");

    /**
     * Builds the view's select query: the base query is wrapped as a derived
     * table, joined into the meta query and then rearranged against the
     * reference query.
     */
    public SelectQuery getSelectQuery(Object customViewId, ViewContext viewCtx) throws Exception {
        // Validation runs before getBaseQuery reads collectionID from the request.
        DeploymentViewControllerUtil deploymentViewControllerUtil = new DeploymentViewControllerUtil();
        //To validate the the URI params in the View as well as Role access on the View
        deploymentViewControllerUtil.validateTSViewParamsAndUserAccess(viewCtx);

        SelectQuery metaQuery = null;
        SelectQuery baseQuery = this.getBaseQuery(viewCtx);
        // The name "baseQuery" is what getMetaQuery uses as the table name of the base query's
        // columns, so renaming it here without changing those columns breaks the outer query.
        DerivedTable baseQueryTable = new DerivedTable("baseQuery", baseQuery);
        metaQuery = getMetaQuery(baseQueryTable);
        SelectQuery referenceQuery = getReferenceQuery();
        // rearrangeJoins is inherited; when it returns null the meta query is kept as built.
        SelectQuery interChangedQuery = rearrangeJoins(metaQuery, referenceQuery, viewCtx);
        if (interChangedQuery != null) {
            metaQuery = interChangedQuery;
        }
        return metaQuery;
    }

    /**
     * Produces one row per branch office with the distinct count of the collection's resources
     * that pass every join filter below.
     */
    protected SelectQuery getBaseQuery(ViewContext viewCtx) {
        HttpServletRequest request = viewCtx.getRequest();
        // A missing or non-numeric collectionID makes Long.valueOf throw NumberFormatException
        // before any query is built.
        Long collectionId = Long.valueOf(request.getParameter("collectionID"));
        SelectQuery baseQuery = null;
        baseQuery = new SelectQueryImpl(Table.getTable("CollnToResources"));

        Criteria pdtForCollnCrit1 = new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL);
        Criteria pdtForCollnCrit2 = new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"), Column.getColumn("PatchDeployedTimeForColln", "COLLECTION_ID"), QueryConstants.EQUAL);
        Criteria pdtForCollnCrit3 = new Criteria(Column.getColumn("CollnToResources", "RESOURCE_ID"), Column.getColumn("PatchDeployedTimeForColln", "RESOURCE_ID"), QueryConstants.EQUAL);
        Criteria pdtForCollnCrit4 = new Criteria(Column.getColumn("PatchDeployedTimeForColln", "PRE_ERROR_GROUP_ID"), DeploymentTSConstants.DISTRIBUTION_SERVER_FAILURE_ID, QueryConstants.EQUAL);
        // All four conditions sit in the inner join's ON clause, so only resources of this
        // collection whose deployment record has the distribution-server failure error group
        // survive, the same effect as a WHERE filter.
        baseQuery.addJoin(new Join("CollnToResources", "PatchDeployedTimeForColln", pdtForCollnCrit1.and(pdtForCollnCrit2.and(pdtForCollnCrit3.and(pdtForCollnCrit4))), Join.INNER_JOIN));

        // The inner join drops resources that belong to no branch office.
        baseQuery.addJoin(new Join("CollnToResources", "BranchMemberResourceRel", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));

        Criteria apsCrit1 = new Criteria(Column.getColumn("CollnToResources", "RESOURCE_ID"), Column.getColumn("AffectedPatchStatus", "RESOURCE_ID"), QueryConstants.EQUAL);
        Criteria apsCrit2 = new Criteria(Column.getColumn("AffectedPatchStatus", "STATUS_ID"), Integer.valueOf(202), QueryConstants.EQUAL);
        // The status filter lives in the join, so a resource needs at least one affected-patch row
        // with status 202 to be counted.
        baseQuery.addJoin(new Join("CollnToResources", "AffectedPatchStatus", apsCrit1.and(apsCrit2), Join.INNER_JOIN));

        List<Column> columns = new ArrayList<>();
        // This dotted alias is the column name the outer query joins on and selects from the
        // derived table.
        columns.add(new Column("BranchMemberResourceRel", "BRANCH_OFFICE_ID", "BranchMemberResourceRel.BRANCH_OFFICE_ID"));
        String machineCountAlias = "no_of_machine_pblm_count";
        // The count is distinct because the joins repeat a resource once per matching row; for
        // example resource 5 with three status-202 rows in office 7 still adds 1 to office 7.
        Column machineCountCol = new Column("CollnToResources", "RESOURCE_ID", "CollnToResources.RESOURCE_ID").distinct().count();
        machineCountCol.setColumnAlias(machineCountAlias);
        columns.add(machineCountCol);
        List groupByList = new ArrayList();
        Column groupByCol = Column.getColumn("BranchMemberResourceRel", "BRANCH_OFFICE_ID", "BranchMemberResourceRel.BRANCH_OFFICE_ID");
        groupByList.add(groupByCol);
        GroupByClause groupBy = new GroupByClause(groupByList);
        // Grouping by office id matches the only non-aggregated select column, so each office
        // yields one row.
        baseQuery.setGroupByClause(groupBy);
        baseQuery.addSelectColumns(columns);

        return baseQuery;
    }

    /**
     * Wraps the derived table and adds display data for each office; an office with several
     * DisServerDetails rows gives one output row per server.
     */
    protected SelectQuery getMetaQuery(DerivedTable baseQueryDtab) {
        SelectQuery metaQuery = new SelectQueryImpl(baseQueryDtab);
        // Joins on the derived table's dotted alias column rather than a plain column name.
        metaQuery.addJoin(new Join(baseQueryDtab, Table.getTable("BranchOfficeDetails"), new String[]{"BranchMemberResourceRel.BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
        metaQuery.addJoin(new Join("BranchOfficeDetails", "DisServerDetails", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
        // Resource is reached through the distribution server's resource id, so Resource.NAME is
        // the server machine's name, not a deployed machine's.
        metaQuery.addJoin(new Join("DisServerDetails", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        // The left join keeps offices whose error code has no KB entry; both ErrorCodeToKBUrl
        // columns are then null.
        metaQuery.addJoin(new Join("DisServerDetails", "ErrorCodeToKBUrl", new String[]{"ERROR_CODE"}, new String[]{"ERROR_CODE"}, Join.LEFT_JOIN));

        List<Column> columns = new ArrayList<>();
        columns.add(new Column("BranchOfficeDetails", "BRANCH_OFFICE_NAME", "BranchOfficeDetails.BRANCH_OFFICE_NAME"));
        columns.add(new Column("Resource", "NAME", "Resource.NAME"));
        columns.add(new Column("baseQuery", "BranchMemberResourceRel.BRANCH_OFFICE_ID", "BranchMemberResourceRel.BRANCH_OFFICE_ID"));
        columns.add(new Column("DisServerDetails", "REMARKS", "DisServerDetails.REMARKS"));
        columns.add(new Column("DisServerDetails", "DS_STATUS", "DisServerDetails.DS_STATUS"));
        columns.add(new Column("DisServerDetails", "ERROR_CODE", "DisServerDetails.ERROR_CODE"));
        // Reads the per-office count by the alias set in getBaseQuery.
        columns.add(new Column("baseQuery", "no_of_machine_pblm_count", "no_of_machine_pblm_count"));
        columns.add(new Column("DisServerDetails", "LAST_SUCCESS_SYNC", "DisServerDetails.LAST_SUCCESS_SYNC"));
        columns.add(new Column("ErrorCodeToKBUrl", "ERROR_CODE", "ErrorCodeToKBUrl.ERROR_CODE"));
        columns.add(new Column("ErrorCodeToKBUrl", "KB_URL", "ErrorCodeToKBUrl.KB_URL"));
        metaQuery.addSelectColumns(columns);
        return metaQuery;
    }

    /**
     * Describes the same tables as one flat grouped query, without the collection, error group or
     * status filters, and is passed to rearrangeJoins alongside the meta query.
     */
    protected SelectQuery getReferenceQuery() {
        SelectQuery refQuery = null;
        refQuery = new SelectQueryImpl(Table.getTable("CollnToResources"));

        Criteria pdtForCollnCrit1 = new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"), Column.getColumn("PatchDeployedTimeForColln", "COLLECTION_ID"), QueryConstants.EQUAL);
        Criteria pdtForCollnCrit2 = new Criteria(Column.getColumn("CollnToResources", "RESOURCE_ID"), Column.getColumn("PatchDeployedTimeForColln", "RESOURCE_ID"), QueryConstants.EQUAL);
        refQuery.addJoin(new Join("CollnToResources", "PatchDeployedTimeForColln", pdtForCollnCrit1.and(pdtForCollnCrit2), Join.INNER_JOIN));
        refQuery.addJoin(new Join("CollnToResources", "BranchMemberResourceRel", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        refQuery.addJoin(new Join("CollnToResources", "AffectedPatchStatus", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        refQuery.addJoin(new Join("BranchMemberResourceRel", "BranchOfficeDetails", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
        refQuery.addJoin(new Join("BranchOfficeDetails", "DisServerDetails", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
        refQuery.addJoin(new Join("DisServerDetails", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        refQuery.addJoin(new Join("DisServerDetails", "ErrorCodeToKBUrl", new String[]{"ERROR_CODE"}, new String[]{"ERROR_CODE"}, Join.LEFT_JOIN));

        List<Column> columns = new ArrayList<>();
        String machineCountAlias = "no_of_machine_pblm_count";
        Column machineCountCol = new Column("CollnToResources", "RESOURCE_ID", "CollnToResources.RESOURCE_ID").distinct().count();
        machineCountCol.setColumnAlias(machineCountAlias);

        List groupByList = new ArrayList();
        Column groupByCol = Column.getColumn("BranchMemberResourceRel", "BRANCH_OFFICE_ID", "BranchMemberResourceRel.BRANCH_OFFICE_ID");
        groupByList.add(groupByCol);
        GroupByClause groupBy = new GroupByClause(groupByList);
        refQuery.setGroupByClause(groupBy);

        // Each non-grouped column is wrapped in MAX so the grouped query is valid, and is aliased
        // with the exact name the meta query selects it under.
        Column maxCol1 = new Column("BranchOfficeDetails", "BRANCH_OFFICE_NAME", "BranchOfficeDetails.BRANCH_OFFICE_NAME").maximum();
        maxCol1.setColumnAlias("BranchOfficeDetails.BRANCH_OFFICE_NAME");
        Column maxCol2 = new Column("Resource", "NAME", "Resource.NAME").maximum();
        maxCol2.setColumnAlias("Resource.NAME");
        Column maxCol3 = new Column("DisServerDetails", "REMARKS", "DisServerDetails.REMARKS").maximum();
        maxCol3.setColumnAlias("DisServerDetails.REMARKS");
        Column maxCol4 = new Column("DisServerDetails", "LAST_SUCCESS_SYNC", "DisServerDetails.LAST_SUCCESS_SYNC").maximum();
        maxCol4.setColumnAlias("DisServerDetails.LAST_SUCCESS_SYNC");
        Column maxCol5 = new Column("DisServerDetails", "DS_STATUS", "DisServerDetails.DS_STATUS").maximum();
        maxCol5.setColumnAlias("DisServerDetails.DS_STATUS");
        // Left unaggregated because it is the group-by column.
        Column officeIdCol = new Column("BranchMemberResourceRel", "BRANCH_OFFICE_ID", "BranchMemberResourceRel.BRANCH_OFFICE_ID");
        Column maxCol8 = new Column("DisServerDetails", "ERROR_CODE", "DisServerDetails.ERROR_CODE").maximum();
        maxCol8.setColumnAlias("DisServerDetails.ERROR_CODE");
        Column maxCol9 = new Column("ErrorCodeToKBUrl", "ERROR_CODE", "ErrorCodeToKBUrl.ERROR_CODE").maximum();
        maxCol9.setColumnAlias("ErrorCodeToKBUrl.ERROR_CODE");
        Column maxCol10 = new Column("ErrorCodeToKBUrl", "KB_URL", "ErrorCodeToKBUrl.KB_URL").maximum();
        maxCol10.setColumnAlias("ErrorCodeToKBUrl.KB_URL");

        columns.add(machineCountCol);
        columns.add(maxCol1);
        columns.add(maxCol2);
        columns.add(maxCol3);
        columns.add(maxCol4);
        columns.add(maxCol5);
        columns.add(maxCol8);
        columns.add(maxCol9);
        columns.add(maxCol10);
        columns.add(officeIdCol);

        refQuery.addSelectColumns(columns);
        return refQuery;
    }

    /**
     * Builds a new query on each call by reading a value from the view configuration and
     * delegating to getSelectQuery.
     */
    protected SelectQuery fetchAndCacheSelectQuery(ViewContext viewContext) throws Exception {
        DataObject tableViewDO = viewContext.getModel().getViewConfiguration();
        Object customViewId = tableViewDO.getFirstValue("ACTableViewConfig", 2);
        SelectQuery query = this.getSelectQuery(customViewId, viewContext);
        return query;
    }

    @Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
        viewCtx.getUniqueId();
        try {
            HttpServletRequest request = viewCtx.getRequest();
            SelectQuery baseQuery = this.getBaseQueryFromMetaQuery(selectQuery);

            // Search is applied only when both SEARCH_COLUMN and SEARCH_VALUE are present and
            // non-empty.
            if ((request.getParameter("SEARCH_COLUMN") != null) && (request.getParameter("SEARCH_COLUMN").length() > 0) && (request.getParameter("SEARCH_VALUE") != null) && (request.getParameter("SEARCH_VALUE").length() > 0)) {
                //if any filters applied from GUI, here setSearchCriteria() will be added directly to the selectQuery irrespective of whether query is derived
                //or non-derived.
                setSearchCriteria(selectQuery, viewCtx);
            }
            // Role-based and view criteria are applied to the inner base query rather than to the
            // outer query.
            baseQuery = getRBCAQuery(baseQuery, viewCtx);
            baseQuery = DMViewRetriver.criteria(baseQuery, viewCtx);
            setColumnSort(selectQuery, viewCtx);
            // Logs the full SQL of the outer query at INFO on every call.
            apdlogger.log(Level.INFO, "View Name : {0} SelectQuery: {1}", new Object[]{viewCtx.getUniqueId(), RelationalAPI.getInstance().getSelectSQL(selectQuery)});
        } catch (Exception e) {
            apdlogger.log(Level.INFO, "View Name : {0} ", viewCtx.getUniqueId());
            apdlogger.log(Level.SEVERE, "Exeception Occured in ", e);
            // Wrapping in RuntimeException lets the failure propagate despite the method
            // signature.
            throw new RuntimeException(e);
        }
    }
}
