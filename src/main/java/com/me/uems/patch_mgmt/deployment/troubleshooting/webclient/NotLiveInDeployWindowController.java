/*
 * Builds the table view of the machines in one patch collection whose PatchDeployedTimeForColln
 * row carries the error group DeploymentTSConstants.NOT_LIVE_DURING_DEPLOYMENT_WINDOW_ID.
 * getSelectQuery checks the request, builds a per-collection base query, wraps it as the derived
 * table "baseQuery" and joins branch office, computer, DisServerDetails and live status tables
 * around it. It also builds a flat reference query over the same tables and output aliases and
 * passes both queries to the inherited rearrangeJoins; a non-null result replaces the meta query.
 * setCriteria then adds customer, search, getRBCAQuery and view criteria, sets sorting and logs
 * the final SQL.
 */
package com.me.uems.patch_mgmt.deployment.troubleshooting.webclient;

import com.adventnet.client.components.table.web.DMViewRetriver;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.webclient.common.metaqueryfw.DCMetaQueryVRAction;
import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;
import com.me.uems.patch_mgmt.deployment.troubleshooting.constants.DeploymentTSConstants;
import com.me.uems.patch_mgmt.deployment.troubleshooting.webclient.Util.DeploymentViewControllerUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class NotLiveInDeployWindowController extends DCMetaQueryVRAction {
    private static final Logger apdlogger = Logger.getLogger("AutomaticPatchDeploymentLogger");
    /**
     * Validation runs before any query is built, so a rejected request stops here. The
     * customViewId argument is not read in this method.
     */
    public SelectQuery getSelectQuery(Object customViewId, ViewContext viewCtx) throws Exception {
        DeploymentViewControllerUtil deploymentViewControllerUtil = new DeploymentViewControllerUtil();
        deploymentViewControllerUtil.validateTSViewParamsAndUserAccess(viewCtx);
        SelectQuery metaQuery = null;
        SelectQuery baseQuery = getBaseQuery(viewCtx);
        // The alias "baseQuery" must match the table name used for the derived columns in
        // getMetaQuery, which selects from "baseQuery" by the aliases set in getBaseQuery.
        DerivedTable baseQueryTable = new DerivedTable("baseQuery", baseQuery);
        metaQuery = getMetaQuery(baseQueryTable);
        SelectQuery referenceQuery = getReferenceQuery();
        // When rearrangeJoins returns null, the meta query built above is returned unchanged.
        SelectQuery interChangedQuery = rearrangeJoins(metaQuery, referenceQuery, viewCtx);
        if (interChangedQuery != null) {
            metaQuery = interChangedQuery;
        }
        return metaQuery;
    }
    
    /**
     * The result is one row per resource of the requested collection that passes the error-group
     * filter, with its name, customer, domain, agent version and agent contact times.
     */
    protected SelectQuery getBaseQuery(ViewContext viewCtx) {
    	HttpServletRequest request = viewCtx.getRequest();
    	// Long.valueOf throws NumberFormatException when collectionID is absent or not numeric.
    	Long collectionId = Long.valueOf(request.getParameter("collectionID"));
        SelectQuery baseQuery = null;
        baseQuery = new SelectQueryImpl(Table.getTable("CollnToResources"));
        
        Criteria pdtForCollnCrit1 = new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL);
        // Criteria 2 and 3 tie PatchDeployedTimeForColln to the same collection and resource as
        // the CollnToResources row.
        Criteria pdtForCollnCrit2 = new Criteria(Column.getColumn("CollnToResources","COLLECTION_ID"), Column.getColumn("PatchDeployedTimeForColln","COLLECTION_ID"), QueryConstants.EQUAL);
        Criteria pdtForCollnCrit3 = new Criteria(Column.getColumn("CollnToResources","RESOURCE_ID"), Column.getColumn("PatchDeployedTimeForColln","RESOURCE_ID"), QueryConstants.EQUAL);
        // Criterion 4 takes rows whose PRE_ERROR_GROUP_ID is the not-live group.
        Criteria pdtForCollnCrit4 = new Criteria(Column.getColumn("PatchDeployedTimeForColln","PRE_ERROR_GROUP_ID"), DeploymentTSConstants.NOT_LIVE_DURING_DEPLOYMENT_WINDOW_ID, QueryConstants.EQUAL);
        Criteria pdtForCollnCrit5 = new Criteria(Column.getColumn("PatchDeployedTimeForColln","PRE_ERROR_GROUP_ID"), Integer.valueOf(0), QueryConstants.EQUAL);
		// Criterion 5 takes rows with PRE_ERROR_GROUP_ID 0 whose POST_ERROR_GROUP_ID is the
		// not-live group.
		pdtForCollnCrit5 = pdtForCollnCrit5.and(new Criteria(Column.getColumn("PatchDeployedTimeForColln","POST_ERROR_GROUP_ID"), DeploymentTSConstants.NOT_LIVE_DURING_DEPLOYMENT_WINDOW_ID, QueryConstants.EQUAL));
		// The two cases are ORed. For example, PRE = not-live with any POST qualifies, PRE = 0
		// with POST = not-live qualifies, and PRE = 0 with a different POST is dropped.
		pdtForCollnCrit4 = pdtForCollnCrit4.or(pdtForCollnCrit5);
            // The collection filter and the error-group filter sit in the ON clause of an inner
            // join, so collection resources with no matching PatchDeployedTimeForColln row are
            // dropped just as they would be by a WHERE clause.
            baseQuery.addJoin(new Join("CollnToResources","PatchDeployedTimeForColln",pdtForCollnCrit1.and(pdtForCollnCrit2.and(pdtForCollnCrit3.and(pdtForCollnCrit4))),Join.INNER_JOIN));
            // The ManagedComputer, Resource and AgentContact joins are also inner joins, so a
            // resource missing from any of these tables is left out of the view.
            baseQuery.addJoin(new Join("CollnToResources", "ManagedComputer",new String[]{
                    "RESOURCE_ID"}, new String[]{
                    "RESOURCE_ID"}, Join.INNER_JOIN));
            baseQuery.addJoin(new Join("ManagedComputer", "Resource",new String[]{
                    "RESOURCE_ID"}, new String[]{
                    "RESOURCE_ID"}, Join.INNER_JOIN));
            baseQuery.addJoin(new Join("CollnToResources", "AgentContact",new String[]{
                    "RESOURCE_ID"}, new String[]{
                    "RESOURCE_ID"}, Join.INNER_JOIN));
        // Each alias is "Table.COLUMN". getMetaQuery uses these strings as the column names of the
        // derived table, so renaming an alias here breaks the joins and selects there.
        List<Column> columns = new ArrayList<Column>();
        columns.add(new Column("CollnToResources", "RESOURCE_ID", "CollnToResources.RESOURCE_ID"));
        columns.add(new Column("Resource", "NAME", "Resource.NAME"));
        columns.add(new Column("Resource", "RESOURCE_ID", "Resource.RESOURCE_ID"));
        columns.add(new Column("Resource", "CUSTOMER_ID", "Resource.CUSTOMER_ID"));
        columns.add(new Column("Resource", "DOMAIN_NETBIOS_NAME", "Resource.DOMAIN_NETBIOS_NAME"));
        columns.add(new Column("ManagedComputer", "AGENT_VERSION", "ManagedComputer.AGENT_VERSION"));
        columns.add(new Column("AgentContact", "LAST_CONTACT_TIME", "AgentContact.LAST_CONTACT_TIME"));
        columns.add(new Column("AgentContact", "LAST_DS_CONTACT_TIME", "AgentContact.LAST_DS_CONTACT_TIME"));
        baseQuery.addSelectColumns(columns);
        return baseQuery;
    }

    /**
     * Every join on the derived table addresses its columns by the aliases set in getBaseQuery,
     * for example "CollnToResources.RESOURCE_ID" and "Resource.CUSTOMER_ID".
     */
    protected SelectQuery getMetaQuery(DerivedTable baseQueryDtab) {
        SelectQuery metaQuery = new SelectQueryImpl(baseQueryDtab);
            // BranchMemberResourceRel, BranchOfficeDetails and Computer are inner joins, so a
            // resource with no branch membership or no Computer row does not appear.
            metaQuery.addJoin(new Join(baseQueryDtab, Table.getTable("BranchMemberResourceRel"), new String[] {
                    "CollnToResources.RESOURCE_ID" }, new String[] {
                    "RESOURCE_ID" }, Join.INNER_JOIN));
            metaQuery.addJoin(new Join("BranchMemberResourceRel", "BranchOfficeDetails", new String[] {
                    "BRANCH_OFFICE_ID" }, new String[] {
                    "BRANCH_OFFICE_ID" }, Join.INNER_JOIN));
            metaQuery.addJoin(new Join(baseQueryDtab, Table.getTable("Computer"), new String[] {
                    "CollnToResources.RESOURCE_ID" }, new String[] {
                    "RESOURCE_ID" }, Join.INNER_JOIN));
            // DisServerDetails is left-joined on the branch office, so rows whose branch office
            // has no DisServerDetails row stay in the view with null server columns.
            metaQuery.addJoin(new Join("BranchOfficeDetails", "DisServerDetails", new String[] {
                    "BRANCH_OFFICE_ID" }, new String[] {
                    "BRANCH_OFFICE_ID" }, Join.LEFT_JOIN));
            // The DsResource join condition refers to DisServerDetails, so it is added only after
            // the join that brings DisServerDetails in.
            Criteria dsResJoinCrit = new Criteria(Column.getColumn("DisServerDetails", "RESOURCE_ID"), Column.getColumn("DsResource", "RESOURCE_ID"), QueryConstants.EQUAL);
            // Resource is joined again under the alias RESOURCEFORSAS on the derived table's
            // Resource.RESOURCE_ID, as an inner join.
            Criteria criteria = new Criteria(Column.getColumn(baseQueryDtab.getTableAlias(), "Resource.RESOURCE_ID"), Column.getColumn("RESOURCEFORSAS", "RESOURCE_ID"), QueryConstants.EQUAL);
            metaQuery.addJoin(new Join(baseQueryDtab, Table.getTable("Resource","RESOURCEFORSAS"), criteria, Join.INNER_JOIN));
            // Resource is joined a second time under the alias DsResource, through
            // DisServerDetails.RESOURCE_ID, to supply DsResource.NAME. As a left join, it yields
            // null where no DisServerDetails row matched.
            metaQuery.addJoin(new Join("DisServerDetails", "DisServerDetails", "Resource", "DsResource", dsResJoinCrit, Join.LEFT_JOIN));
            // LiveStatusSettings is matched per customer and ResourceLiveStatus per resource, both
            // as left joins, so missing live status data gives nulls instead of dropping the
            // machine.
            metaQuery.addJoin(new Join(baseQueryDtab, Table.getTable("LiveStatusSettings"), new String[] {
                    "Resource.CUSTOMER_ID" }, new String[] {
                    "CUSTOMER_ID" }, Join.LEFT_JOIN));
            metaQuery.addJoin(new Join(baseQueryDtab, Table.getTable("ResourceLiveStatus"), new String[] {
                    "Resource.RESOURCE_ID" }, new String[] {
                    "RESOURCE_ID" }, Join.LEFT_JOIN));
            List<Column> columns = new ArrayList<Column>();
            // The first eight columns pass through from the derived table under their original
            // aliases. The other seven come from the tables joined here.
            columns.add(new Column("baseQuery", "CollnToResources.RESOURCE_ID", "CollnToResources.RESOURCE_ID"));
            columns.add(new Column("baseQuery", "Resource.NAME", "Resource.NAME"));
            columns.add(new Column("baseQuery", "Resource.RESOURCE_ID", "Resource.RESOURCE_ID"));
            columns.add(new Column("baseQuery", "Resource.CUSTOMER_ID", "Resource.CUSTOMER_ID"));
            columns.add(new Column("baseQuery", "Resource.DOMAIN_NETBIOS_NAME", "Resource.DOMAIN_NETBIOS_NAME"));
            columns.add(new Column("baseQuery", "ManagedComputer.AGENT_VERSION", "ManagedComputer.AGENT_VERSION"));
            columns.add(new Column("baseQuery", "AgentContact.LAST_CONTACT_TIME", "AgentContact.LAST_CONTACT_TIME"));
            columns.add(new Column("baseQuery", "AgentContact.LAST_DS_CONTACT_TIME", "AgentContact.LAST_DS_CONTACT_TIME"));
            columns.add(new Column("BranchOfficeDetails", "HAS_MASTERAGENT", "BranchOfficeDetails.HAS_MASTERAGENT"));
            columns.add(new Column("BranchOfficeDetails", "BRANCH_OFFICE_NAME", "BranchOfficeDetails.BRANCH_OFFICE_NAME"));
            columns.add(new Column("Computer","OS_PLATFORM", "Computer.OS_PLATFORM"));
            columns.add(new Column("LiveStatusSettings","LAST_SYNC_TIME", "LiveStatusSettings.LAST_SYNC_TIME"));
            columns.add(new Column("ResourceLiveStatus","STATUS", "ResourceLiveStatus.STATUS"));
            columns.add(new Column("ResourceLiveStatus","STATUS_UPDATE_TIME", "ResourceLiveStatus.STATUS_UPDATE_TIME"));
            columns.add(new Column("DsResource","NAME", "DsResource.NAME"));
            metaQuery.addSelectColumns(columns);
        return metaQuery;
    }


    /**
     * Lists the same tables as the base and meta queries combined, joined flat on
     * CollnToResources, and selects the same 15 output aliases as getMetaQuery. It has no
     * collection or error-group filter and serves only as the second argument to rearrangeJoins.
     */
    protected SelectQuery getReferenceQuery() {
        SelectQuery refQuery = null;
        refQuery = new SelectQueryImpl(Table.getTable("CollnToResources"));
		Criteria pdtForCollnCrit2 = new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"), Column.getColumn("PatchDeployedTimeForColln", "COLLECTION_ID"), QueryConstants.EQUAL);
        Criteria pdtForCollnCrit3 = new Criteria(Column.getColumn("CollnToResources", "RESOURCE_ID"), Column.getColumn("PatchDeployedTimeForColln", "RESOURCE_ID"), QueryConstants.EQUAL);
        // Only the key equalities are kept in this join. The collection ID and error-group
        // conditions from getBaseQuery do not appear in this query.
        refQuery.addJoin(new Join("CollnToResources", "PatchDeployedTimeForColln", pdtForCollnCrit2.and(pdtForCollnCrit3), Join.INNER_JOIN));
        refQuery.addJoin(new Join("CollnToResources", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        refQuery.addJoin(new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        refQuery.addJoin(new Join("CollnToResources", "AgentContact", new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        refQuery.addJoin(new Join("CollnToResources", "BranchMemberResourceRel", new String[] {"RESOURCE_ID" }, new String[] {"RESOURCE_ID" }, Join.INNER_JOIN));
        refQuery.addJoin(new Join("BranchMemberResourceRel", "BranchOfficeDetails", new String[] {"BRANCH_OFFICE_ID" }, new String[] {"BRANCH_OFFICE_ID" }, Join.INNER_JOIN));
        refQuery.addJoin(new Join("CollnToResources", "Computer", new String[] {"RESOURCE_ID" }, new String[] {"RESOURCE_ID" }, Join.INNER_JOIN));
        refQuery.addJoin(new Join("BranchOfficeDetails", "DisServerDetails", new String[] {"BRANCH_OFFICE_ID" }, new String[] {"BRANCH_OFFICE_ID" }, Join.LEFT_JOIN));
        Criteria dsResJoinCrit = new Criteria(Column.getColumn("DisServerDetails", "RESOURCE_ID"),
                                              Column.getColumn("DsResource", "RESOURCE_ID"), QueryConstants.EQUAL);
        refQuery.addJoin(new Join("DisServerDetails", "DisServerDetails", "Resource", "DsResource", dsResJoinCrit, Join.LEFT_JOIN));
        // This aliases Resource as RESOURCEFORSAS through a self-join on RESOURCE_ID, matching the
        // inner join in getMetaQuery.
        refQuery.addJoin(new Join("Resource", "Resource", new String[] {
                "RESOURCE_ID" }, new String[] {
                "RESOURCE_ID" }, "Resource", "RESOURCEFORSAS", Join.INNER_JOIN));
        refQuery.addJoin(new Join("Resource", "LiveStatusSettings", new String[] {
                "CUSTOMER_ID" }, new String[] {
                "CUSTOMER_ID" }, Join.LEFT_JOIN));
        refQuery.addJoin(new Join("Resource", "ResourceLiveStatus", new String[] {
                "RESOURCE_ID" }, new String[] {
                "RESOURCE_ID" }, Join.LEFT_JOIN));
        // The column order differs from getMetaQuery, but the set of aliases is identical.
        List<Column> columns = new ArrayList<Column>();
        columns.add(new Column("CollnToResources", "RESOURCE_ID", "CollnToResources.RESOURCE_ID"));
        columns.add(new Column("Resource", "NAME", "Resource.NAME"));
        columns.add(new Column("Resource", "DOMAIN_NETBIOS_NAME", "Resource.DOMAIN_NETBIOS_NAME"));
        columns.add(new Column("Resource", "CUSTOMER_ID", "Resource.CUSTOMER_ID"));
        columns.add(new Column("ManagedComputer", "AGENT_VERSION", "ManagedComputer.AGENT_VERSION"));
        columns.add(new Column("AgentContact", "LAST_CONTACT_TIME", "AgentContact.LAST_CONTACT_TIME"));
        columns.add(new Column("AgentContact", "LAST_DS_CONTACT_TIME", "AgentContact.LAST_DS_CONTACT_TIME"));
        columns.add(new Column("DsResource", "NAME", "DsResource.NAME"));
        columns.add(new Column("BranchOfficeDetails", "HAS_MASTERAGENT", "BranchOfficeDetails.HAS_MASTERAGENT"));
        columns.add(new Column("BranchOfficeDetails", "BRANCH_OFFICE_NAME", "BranchOfficeDetails.BRANCH_OFFICE_NAME"));
        columns.add(new Column("Resource", "RESOURCE_ID", "Resource.RESOURCE_ID"));
        columns.add(new Column("Computer", "OS_PLATFORM", "Computer.OS_PLATFORM"));
        columns.add(new Column("LiveStatusSettings", "LAST_SYNC_TIME", "LiveStatusSettings.LAST_SYNC_TIME"));
        columns.add(new Column("ResourceLiveStatus", "STATUS", "ResourceLiveStatus.STATUS"));
        columns.add(new Column("ResourceLiveStatus", "STATUS_UPDATE_TIME", "ResourceLiveStatus.STATUS_UPDATE_TIME"));
        refQuery.addSelectColumns(columns);
        return refQuery;
    }

    /**
     * Reads the value at column index 2 of the first ACTableViewConfig row of the view
     * configuration and passes it as customViewId. The query is rebuilt through getSelectQuery on
     * every call.
     */
    protected SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
        DataObject tableViewDO = viewCtx.getModel().getViewConfiguration();
        Object customViewId = tableViewDO.getFirstValue("ACTableViewConfig", 2);
        SelectQuery query = this.getSelectQuery(customViewId, viewCtx);
        return query;
    }
    
    /**
     * The customer filter, getRBCAQuery and DMViewRetriver.criteria work on the query returned by
     * getBaseQueryFromMetaQuery. Search criteria and sorting go on the outer query.
     */
    @Override
    public void setCriteria(SelectQuery selectQuery,ViewContext viewCtx) 
	{
		String viewName = viewCtx.getUniqueId();
        try {
            HttpServletRequest request = viewCtx.getRequest(); 
            SelectQuery baseQuery = getBaseQueryFromMetaQuery(selectQuery);
            // In MSP or SAS-and-MSP mode, the thread-local flag turns off the framework's customer
            // filter, and an explicit Resource.CUSTOMER_ID condition for the current customer is
            // set on the base query instead.
            if (CustomerInfoUtil.getInstance().isMSP() || CustomerInfoUtil.getInstance().isSASAndMSP()) {
                CustomerInfoThreadLocal.setSkipCustomerFilter("true");
                Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
                Criteria customerIdCrit = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
                baseQuery.setCriteria(customerIdCrit);
            }
		        	 // Search criteria are added only when both SEARCH_COLUMN and SEARCH_VALUE are
		        	 // present and non-empty. If either is missing or "", no search is applied.
		        	 if(request.getParameter("SEARCH_COLUMN")!=null && request.getParameter("SEARCH_COLUMN").length() > 0
				        	 && request.getParameter("SEARCH_VALUE")!=null && request.getParameter("SEARCH_VALUE").length() > 0 ){
			        	this.setSearchCriteria(selectQuery, viewCtx);
		        	 }			 
			// The local baseQuery is reassigned by each call, but only the outer selectQuery is
			// used afterwards for logging.
			baseQuery = getRBCAQuery(baseQuery, viewCtx);
	        baseQuery = DMViewRetriver.criteria(baseQuery, viewCtx);
			setColumnSort(selectQuery, viewCtx);
			// Logs the SQL generated for the whole outer query after all criteria and sorting are
			// set.
			apdlogger.log(Level.INFO, "View Name : {0} SelectQuery: {1}", new Object[]{viewCtx.getUniqueId(), RelationalAPI.getInstance().getSelectSQL(selectQuery)});
		} 
		catch (Exception e) {
			apdlogger.log(Level.INFO,"View Name : {0} ",viewCtx.getUniqueId() );
			apdlogger.log(Level.SEVERE,"Exeception Occured in ", e);
			throw new RuntimeException(e);
		}
	}
}
