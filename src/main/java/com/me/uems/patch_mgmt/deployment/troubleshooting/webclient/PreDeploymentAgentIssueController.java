/*
 * Builds the device list for one patch collection, showing devices that failed a pre-deployment
 * agent check, together with agent, branch, OS, network and live-status details. getSelectQuery
 * first validates the view, then builds a filtered base query and wraps it as the derived table
 * "baseQuery". An outer meta query joins the detail tables onto that table. It then passes the
 * meta query, a flat reference query over the same tables, and the view context to the inherited
 * rearrangeJoins, and a non-null result replaces the meta query. setCriteria later adds search,
 * access, view and sort criteria to the query that was built; any failure there is logged and
 * rethrown unchecked.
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
import com.me.uems.patch_mgmt.deployment.troubleshooting.constants.DeploymentTSConstants;
import com.me.uems.patch_mgmt.deployment.troubleshooting.webclient.Util.DeploymentViewControllerUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Serves as the query-building action for the agent-issue troubleshooting views, overriding
 * setCriteria of DCMetaQueryVRAction and supplying the query builders it calls.
 */
public class PreDeploymentAgentIssueController extends DCMetaQueryVRAction {

	/**
	 * Named logger shared with other automatic patch deployment code; in this class only
	 * setCriteria writes to it.
	 */
	private Logger apdlogger = Logger.getLogger("AutomaticPatchDeploymentLogger");

	/**
	 * Validation runs before getBaseQuery parses the request parameters. customViewId is accepted,
	 * but the query depends only on viewCtx.
	 */
	public SelectQuery getSelectQuery(Object customViewId,ViewContext viewCtx)throws Exception{

		DeploymentViewControllerUtil deploymentViewControllerUtil = new DeploymentViewControllerUtil();
		deploymentViewControllerUtil.validateTSViewParamsAndUserAccess(viewCtx);

		SelectQuery metaQuery = null;

		SelectQuery baseQuery = getBaseQuery(viewCtx);
		// The alias "baseQuery" is also written as a literal table name in getMetaQuery's select
		// columns. Changing it here without changing those columns would leave them pointing at a
		// table that does not exist.
		DerivedTable baseQueryTable = new DerivedTable("baseQuery", baseQuery);

		metaQuery = getMetaQuery(baseQueryTable);

		SelectQuery referenceQuery = getReferenceQuery();

		// The reference query carries the same tables, aliases and column aliases as the meta
		// query, but as plain joins with no filters.
		SelectQuery interChangedQuery=rearrangeJoins(metaQuery, referenceQuery, viewCtx);
		
		// When rearrangeJoins returns null, the nested meta query from getMetaQuery is returned
		// unchanged.
		if(interChangedQuery != null){
			metaQuery = interChangedQuery;
		}

		return metaQuery;
	}

	protected SelectQuery getBaseQuery(ViewContext viewCtx) {
		HttpServletRequest request = viewCtx.getRequest();
		// Both parameters are parsed on every call, including the two views that replace the error
		// group below. A missing or non-numeric value throws NumberFormatException even for those
		// views.
		Long collectionId= Long.valueOf(request.getParameter("collectionID"));
		Integer errorGroupId = Integer.parseInt(request.getParameter("errorGroupID"));
		String viewName = viewCtx.getUniqueId();
		
		SelectQuery baseQuery = null;

		baseQuery = new SelectQueryImpl(Table.getTable("CollnToResources"));

		// All four conditions form one inner-join condition. The collection and error-group
		// filters therefore limit the rows just as a WHERE clause would, and no separate WHERE is
		// added.
		Criteria criteria1 = new Criteria(Column.getColumn("CollnToResources","COLLECTION_ID"), Column.getColumn("PatchDeployedTimeForColln","COLLECTION_ID"), QueryConstants.EQUAL);
		Criteria criteria2 = new Criteria(Column.getColumn("CollnToResources", "RESOURCE_ID"), Column.getColumn("PatchDeployedTimeForColln", "RESOURCE_ID"), QueryConstants.EQUAL);
		Criteria criteria3 = new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL);
		//errorgroup id
		if(viewName.equalsIgnoreCase("agentUpgradeFailureView")){
			errorGroupId = DeploymentTSConstants.AGENT_UPGRADE_FAILURE_ID;
		}else if(viewName.equalsIgnoreCase("agentNotInContactView")){
			errorGroupId = DeploymentTSConstants.AGENT_NOT_CONTACTED_ID;
		}
		Criteria criteria4 = new Criteria(Column.getColumn("PatchDeployedTimeForColln", "PRE_ERROR_GROUP_ID"), errorGroupId, QueryConstants.EQUAL);

		baseQuery.addJoin(new Join("CollnToResources", "PatchDeployedTimeForColln", criteria1.and(criteria2.and(criteria3.and(criteria4))), Join.INNER_JOIN));
		// These are inner joins, so a collection member with no ManagedComputer or Resource row is
		// left out of the view.
		baseQuery.addJoin(new Join("CollnToResources", "ManagedComputer",new String[]{ "RESOURCE_ID"},new String[]{ "RESOURCE_ID"},Join.INNER_JOIN));
		baseQuery.addJoin(new Join("CollnToResources", "Resource",new String[]{ "RESOURCE_ID"},new String[]{ "RESOURCE_ID"},Join.INNER_JOIN));
		// Each alias has the form "Table.COLUMN", and these aliases become the column names of the
		// derived table. getMetaQuery reads them under the same strings, and its joins on
		// "CollnToResources.RESOURCE_ID", "Resource.RESOURCE_ID" and "Resource.CUSTOMER_ID" rely
		// on those three being selected here.
		List<Column> columns = new ArrayList<Column>();
		columns.add(new Column("CollnToResources", "RESOURCE_ID", "CollnToResources.RESOURCE_ID"));
		columns.add(new Column("Resource", "NAME", "Resource.NAME"));
		columns.add(new Column("Resource","RESOURCE_ID", "Resource.RESOURCE_ID"));
		columns.add(new Column("Resource","CUSTOMER_ID", "Resource.CUSTOMER_ID"));
		columns.add(new Column("ManagedComputer", "AGENT_VERSION", "ManagedComputer.AGENT_VERSION"));
		columns.add(new Column("Resource", "DOMAIN_NETBIOS_NAME", "Resource.DOMAIN_NETBIOS_NAME"));
		columns.add(new Column("ManagedComputer", "AGENT_INSTALLED_ON", "ManagedComputer.AGENT_INSTALLED_ON"));
		columns.add(new Column("ManagedComputer", "AGENT_UPGRADED_ON", "ManagedComputer.AGENT_UPGRADED_ON"));
		columns.add(new Column("ManagedComputer", "AGENT_STATUS", "ManagedComputer.AGENT_STATUS"));
		columns.add(new Column("ManagedComputer", "REMARKS", "ManagedComputer.REMARKS"));
		columns.add(new Column("ManagedComputer", "REMARKS_ARGS", "ManagedComputer.REMARKS_ARGS"));
		baseQuery.addSelectColumns(columns);
		return baseQuery;
	}

	/**
	 * Selects over the derived base table. Joins that start from baseQueryDtab name its columns by
	 * their inner aliases, while joins between real tables use the plain column names.
	 */
	protected SelectQuery getMetaQuery(DerivedTable baseQueryDtab) {
		SelectQuery metaQuery  = new SelectQueryImpl(baseQueryDtab);

		// Branch membership and branch details are inner-joined, so a device with no branch
		// membership row drops out. AgentContact is left-joined, so a device with no contact row
		// stays and has null contact times.
		metaQuery.addJoin(new Join(baseQueryDtab, Table.getTable("BranchMemberResourceRel"),new String[]{ "CollnToResources.RESOURCE_ID"},new String[]{ "RESOURCE_ID"},Join.INNER_JOIN));
		metaQuery.addJoin(new Join("BranchMemberResourceRel", "BranchOfficeDetails",new String[]{ "BRANCH_OFFICE_ID"},new String[]{ "BRANCH_OFFICE_ID"},Join.INNER_JOIN));
		metaQuery.addJoin(new Join(baseQueryDtab,Table.getTable("AgentContact"),new String[]{ "CollnToResources.RESOURCE_ID"},new String[]{ "RESOURCE_ID"},Join.LEFT_JOIN));
		metaQuery.addJoin(new Join(baseQueryDtab,Table.getTable("PatchMgmtOSInfo"),new String[]{ "CollnToResources.RESOURCE_ID"},new String[]{ "RESOURCE_ID"},Join.INNER_JOIN));
		metaQuery.addJoin(new Join(baseQueryDtab,Table.getTable("Computer"),new String[]{ "CollnToResources.RESOURCE_ID"},new String[]{ "RESOURCE_ID"},Join.INNER_JOIN));
		metaQuery.addJoin(new Join(baseQueryDtab,Table.getTable("ResourceMACIP"),new String[]{ "CollnToResources.RESOURCE_ID"},new String[]{ "RESOURCE_ID"},Join.INNER_JOIN));
		// Platform hangs off Computer rather than off the derived table, so this join must come
		// after the Computer join.
		metaQuery.addJoin(new Join("Computer","Platform",new String[]{ "OS_PLATFORM"},new String[]{ "PLATFORM_ID"},Join.INNER_JOIN));

		// The distribution server is optional per branch. Resource is joined a second time under
		// the alias DsResource, left-joined, to fetch that server's name, so that copy stays
		// separate from the Resource columns inside the base query.
		metaQuery.addJoin(new Join("BranchOfficeDetails","DisServerDetails",new String[]{ "BRANCH_OFFICE_ID"},new String[]{ "BRANCH_OFFICE_ID"},Join.LEFT_JOIN));
		Criteria dsResJoinCrit = new Criteria(Column.getColumn("DisServerDetails", "RESOURCE_ID"),Column.getColumn("DsResource", "RESOURCE_ID"),QueryConstants.EQUAL);
		metaQuery.addJoin(new Join("DisServerDetails", "DisServerDetails","Resource", "DsResource",dsResJoinCrit, Join.LEFT_JOIN));

		// Computer is joined again under the alias TABLEFORSAS, this time keyed on the base
		// table's "Resource.RESOURCE_ID" column rather than "CollnToResources.RESOURCE_ID". Being
		// an inner join, it also requires a Computer row for every listed device.
		Criteria criteria=new Criteria(Column.getColumn(baseQueryDtab.getTableAlias(), "Resource.RESOURCE_ID"),Column.getColumn("TABLEFORSAS", "RESOURCE_ID"),QueryConstants.EQUAL);

		metaQuery.addJoin(new Join(baseQueryDtab, Table.getTable("Computer","TABLEFORSAS"), criteria, Join.INNER_JOIN));
		// Live-status settings are matched per customer through the base column
		// "Resource.CUSTOMER_ID", while per-device live status is matched on resource id. Both are
		// left joins, so a missing row gives null status fields.
		metaQuery.addJoin(new Join(baseQueryDtab,Table.getTable("LiveStatusSettings"),new String[]{ "Resource.CUSTOMER_ID"},new String[]{ "CUSTOMER_ID"},Join.LEFT_JOIN));
		metaQuery.addJoin(new Join(baseQueryDtab, Table.getTable("ResourceLiveStatus"),new String[]{ "CollnToResources.RESOURCE_ID"},new String[]{ "RESOURCE_ID"},Join.LEFT_JOIN));

		// The first eleven columns re-select the base query's output using table "baseQuery", with
		// each column name equal to its inner alias. The aliases of the full list match
		// getReferenceQuery's list one for one.
		List<Column> columns = new ArrayList<Column>();
		columns.add(new Column("baseQuery", "CollnToResources.RESOURCE_ID", "CollnToResources.RESOURCE_ID"));
		columns.add(new Column("baseQuery", "Resource.NAME", "Resource.NAME"));
		columns.add(new Column("baseQuery", "Resource.RESOURCE_ID", "Resource.RESOURCE_ID"));
		columns.add(new Column("baseQuery", "Resource.CUSTOMER_ID", "Resource.CUSTOMER_ID"));
		columns.add(new Column("baseQuery", "ManagedComputer.AGENT_VERSION", "ManagedComputer.AGENT_VERSION"));
		columns.add(new Column("baseQuery", "Resource.DOMAIN_NETBIOS_NAME", "Resource.DOMAIN_NETBIOS_NAME"));
		columns.add(new Column("baseQuery", "ManagedComputer.AGENT_INSTALLED_ON", "ManagedComputer.AGENT_INSTALLED_ON"));
		columns.add(new Column("baseQuery", "ManagedComputer.AGENT_UPGRADED_ON", "ManagedComputer.AGENT_UPGRADED_ON"));
		columns.add(new Column("baseQuery", "ManagedComputer.AGENT_STATUS", "ManagedComputer.AGENT_STATUS"));
		columns.add(new Column("baseQuery", "ManagedComputer.REMARKS", "ManagedComputer.REMARKS"));
		columns.add(new Column("baseQuery", "ManagedComputer.REMARKS_ARGS", "ManagedComputer.REMARKS_ARGS"));
		columns.add(new Column("BranchOfficeDetails", "BRANCH_OFFICE_ID", "BranchOfficeDetails.BRANCH_OFFICE_ID"));
		columns.add(new Column("BranchOfficeDetails", "BRANCH_OFFICE_NAME", "BranchOfficeDetails.BRANCH_OFFICE_NAME"));
		columns.add(new Column("AgentContact", "LAST_CONTACT_TIME", "AgentContact.LAST_CONTACT_TIME"));
		columns.add(new Column("AgentContact", "LAST_DS_CONTACT_TIME", "AgentContact.LAST_DS_CONTACT_TIME"));
		columns.add(new Column("BranchOfficeDetails","HAS_MASTERAGENT", "BranchOfficeDetails.HAS_MASTERAGENT"));
		columns.add(new Column("Platform", "PLATFORM_NAME", "Platform.PLATFORM_NAME"));
		columns.add(new Column("Platform", "PLATFORM_ID", "Platform.PLATFORM_ID"));
		columns.add(new Column("Computer", "OS_VERSION", "Computer.OS_VERSION"));
		columns.add(new Column("Computer", "OS_PLATFORM", "Computer.OS_PLATFORM"));
		columns.add(new Column("PatchMgmtOSInfo","SERVICE_PACK", "PatchMgmtOSInfo.SERVICE_PACK"));
		columns.add(new Column("PatchMgmtOSInfo","OS_NAME", "PatchMgmtOSInfo.OS_NAME"));
		columns.add(new Column("ResourceMACIP","IP_ADDRESS", "ResourceMACIP.IP_ADDRESS"));
		columns.add(new Column("LiveStatusSettings", "LAST_SYNC_TIME", "LiveStatusSettings.LAST_SYNC_TIME"));
		columns.add(new Column("ResourceLiveStatus", "STATUS", "ResourceLiveStatus.STATUS"));
		columns.add(new Column("ResourceLiveStatus", "STATUS_UPDATE_TIME", "ResourceLiveStatus.STATUS_UPDATE_TIME"));
		columns.add(new Column("DsResource", "NAME", "DsResource.NAME"));
		metaQuery.addSelectColumns(columns);

		return metaQuery;
	}

	/**
	 * Describes the same row shape as getMetaQuery, but joins everything directly from
	 * CollnToResources with no derived table and no collection or error-group filter. Its only use
	 * is as the reference passed to rearrangeJoins, so its tables, aliases, join types and column
	 * aliases mirror the meta query's.
	 */
	protected SelectQuery getReferenceQuery() {
		SelectQuery refQuery = null;

		refQuery = new SelectQueryImpl(Table.getTable("CollnToResources"));

		Criteria criteria1 = new Criteria(Column.getColumn("PatchDeployedTimeForColln","COLLECTION_ID"), Column.getColumn("CollnToResources","COLLECTION_ID"), QueryConstants.EQUAL);
		Criteria criteria2 = new Criteria(Column.getColumn("PatchDeployedTimeForColln", "RESOURCE_ID"), Column.getColumn("CollnToResources", "RESOURCE_ID"), QueryConstants.EQUAL);

		// Joined on collection and resource only; the collection id and error-group filters
		// applied in getBaseQuery are absent here.
		refQuery.addJoin(new Join("CollnToResources", "PatchDeployedTimeForColln", criteria1.and(criteria2), Join.INNER_JOIN));
		refQuery.addJoin(new Join("CollnToResources", "ManagedComputer",new String[]{ "RESOURCE_ID"},new String[]{ "RESOURCE_ID"},Join.INNER_JOIN));
		refQuery.addJoin(new Join("CollnToResources", "Resource",new String[]{ "RESOURCE_ID"},new String[]{ "RESOURCE_ID"},Join.INNER_JOIN));
		refQuery.addJoin(new Join("CollnToResources", "BranchMemberResourceRel",new String[]{ "RESOURCE_ID"},new String[]{ "RESOURCE_ID"},Join.INNER_JOIN));
		refQuery.addJoin(new Join("BranchMemberResourceRel", "BranchOfficeDetails",new String[]{ "BRANCH_OFFICE_ID"},new String[]{ "BRANCH_OFFICE_ID"},Join.INNER_JOIN));
		refQuery.addJoin(new Join("CollnToResources", "AgentContact",new String[]{ "RESOURCE_ID"},new String[]{ "RESOURCE_ID"},Join.LEFT_JOIN));
		refQuery.addJoin(new Join("CollnToResources", "PatchMgmtOSInfo",new String[]{ "RESOURCE_ID"},new String[]{ "RESOURCE_ID"},Join.INNER_JOIN));
		refQuery.addJoin(new Join("CollnToResources", "Computer",new String[]{ "RESOURCE_ID"},new String[]{ "RESOURCE_ID"},Join.INNER_JOIN));
		refQuery.addJoin(new Join("CollnToResources", "ResourceMACIP",new String[]{ "RESOURCE_ID"},new String[]{ "RESOURCE_ID"},Join.INNER_JOIN));

		refQuery.addJoin(new Join("Computer", "Platform",new String[]{ "OS_PLATFORM"},new String[]{ "PLATFORM_ID"},Join.INNER_JOIN));
		refQuery.addJoin(new Join("BranchOfficeDetails","DisServerDetails",new String[]{ "BRANCH_OFFICE_ID"},new String[]{ "BRANCH_OFFICE_ID"},Join.LEFT_JOIN));
		Criteria dsResJoinCrit = new Criteria(Column.getColumn("DisServerDetails", "RESOURCE_ID"),Column.getColumn("DsResource", "RESOURCE_ID"),QueryConstants.EQUAL);
		// Uses the same DsResource alias of Resource and the same join condition as getMetaQuery.
		refQuery.addJoin(new Join("DisServerDetails", "DisServerDetails","Resource", "DsResource",dsResJoinCrit, Join.LEFT_JOIN));
		// This constructor joins Resource to Computer under the aliases "Resource" and
		// "TABLEFORSAS", matching the aliased Computer join in getMetaQuery.
		refQuery.addJoin(new Join("Resource","Computer",new String[]{ "RESOURCE_ID"},new String[]{ "RESOURCE_ID"},"Resource","TABLEFORSAS",Join.INNER_JOIN));
		refQuery.addJoin(new Join("Resource", "LiveStatusSettings",new String[]{ "CUSTOMER_ID"},new String[]{ "CUSTOMER_ID"},Join.LEFT_JOIN));
		refQuery.addJoin(new Join("CollnToResources","ResourceLiveStatus",new String[]{ "RESOURCE_ID"},new String[]{ "RESOURCE_ID"},Join.LEFT_JOIN));

		// The aliases must match getMetaQuery's select list, since the two queries are meant to
		// yield the same column set.
		List<Column> columns = new ArrayList<Column>();
		columns.add(new Column("CollnToResources", "RESOURCE_ID", "CollnToResources.RESOURCE_ID"));
		columns.add(new Column("Resource", "NAME", "Resource.NAME"));
		columns.add(new Column("Resource","RESOURCE_ID", "Resource.RESOURCE_ID"));
		columns.add(new Column("Resource","CUSTOMER_ID", "Resource.CUSTOMER_ID"));
		columns.add(new Column("ManagedComputer", "AGENT_VERSION", "ManagedComputer.AGENT_VERSION"));
		columns.add(new Column("Resource", "DOMAIN_NETBIOS_NAME", "Resource.DOMAIN_NETBIOS_NAME"));
		columns.add(new Column("ManagedComputer", "AGENT_INSTALLED_ON", "ManagedComputer.AGENT_INSTALLED_ON"));
		columns.add(new Column("ManagedComputer", "AGENT_UPGRADED_ON", "ManagedComputer.AGENT_UPGRADED_ON"));
		columns.add(new Column("ManagedComputer", "AGENT_STATUS", "ManagedComputer.AGENT_STATUS"));
		columns.add(new Column("ManagedComputer", "REMARKS", "ManagedComputer.REMARKS"));
		columns.add(new Column("ManagedComputer", "REMARKS_ARGS", "ManagedComputer.REMARKS_ARGS"));
		columns.add(new Column("BranchOfficeDetails", "BRANCH_OFFICE_ID", "BranchOfficeDetails.BRANCH_OFFICE_ID"));
		columns.add(new Column("BranchOfficeDetails", "BRANCH_OFFICE_NAME", "BranchOfficeDetails.BRANCH_OFFICE_NAME"));
		columns.add(new Column("AgentContact", "LAST_CONTACT_TIME", "AgentContact.LAST_CONTACT_TIME"));
		columns.add(new Column("AgentContact", "LAST_DS_CONTACT_TIME", "AgentContact.LAST_DS_CONTACT_TIME"));
		columns.add(new Column("BranchOfficeDetails","HAS_MASTERAGENT", "BranchOfficeDetails.HAS_MASTERAGENT"));
		columns.add(new Column("Platform", "PLATFORM_NAME", "Platform.PLATFORM_NAME"));
		columns.add(new Column("Platform", "PLATFORM_ID", "Platform.PLATFORM_ID"));
		columns.add(new Column("Computer", "OS_VERSION", "Computer.OS_VERSION"));
		columns.add(new Column("Computer", "OS_PLATFORM", "Computer.OS_PLATFORM"));
		columns.add(new Column("PatchMgmtOSInfo","SERVICE_PACK", "PatchMgmtOSInfo.SERVICE_PACK"));
		columns.add(new Column("PatchMgmtOSInfo","OS_NAME", "PatchMgmtOSInfo.OS_NAME"));
		columns.add(new Column("ResourceMACIP","IP_ADDRESS", "ResourceMACIP.IP_ADDRESS"));
		columns.add(new Column("LiveStatusSettings", "LAST_SYNC_TIME", "LiveStatusSettings.LAST_SYNC_TIME"));
		columns.add(new Column("ResourceLiveStatus", "STATUS", "ResourceLiveStatus.STATUS"));
		columns.add(new Column("ResourceLiveStatus", "STATUS_UPDATE_TIME", "ResourceLiveStatus.STATUS_UPDATE_TIME"));
		columns.add(new Column("DsResource", "NAME", "DsResource.NAME"));
		refQuery.addSelectColumns(columns);


		return refQuery;
	}

	/**
	 * Reads the value at index 2 of the first ACTableViewConfig row and passes it on as
	 * customViewId. Each call builds a fresh query through getSelectQuery; this method stores
	 * nothing itself.
	 */
	protected SelectQuery fetchAndCacheSelectQuery(ViewContext viewContext) throws Exception {
		DataObject tableViewDO = viewContext.getModel().getViewConfiguration();

		Object customViewId = tableViewDO.getFirstValue("ACTableViewConfig", 2);
		SelectQuery query = this.getSelectQuery(customViewId, viewContext);

		return query;
	}

	/**
	 * Search criteria and column sort go on the outer selectQuery, while access-control and view
	 * criteria go to the query that getBaseQueryFromMetaQuery extracts from it.
	 */
	@Override
	public void setCriteria(SelectQuery selectQuery,ViewContext viewCtx) {
		try{

			HttpServletRequest request=viewCtx.getRequest();

			// Extracted before any criteria are added, so the calls below work on the query built
			// by getSelectQuery.
			SelectQuery baseQuery = this.getBaseQueryFromMetaQuery(selectQuery);

			//adding search criteria
			if(request.getParameter("SEARCH_COLUMN")!=null && request.getParameter("SEARCH_COLUMN").length()>0 && request.getParameter("SEARCH_VALUE")!=null && request.getParameter("SEARCH_VALUE").length()>0)
			{
				this.setSearchCriteria(selectQuery,viewCtx);
			}

			//adding RBCA query
			baseQuery=this.getRBCAQuery(baseQuery, viewCtx);
			baseQuery=DMViewRetriver.criteria(baseQuery,viewCtx);

			// Sorting is applied after all filtering steps and only to the outer query.
			this.setColumnSort(selectQuery,viewCtx);

			// Logs the final SQL of the outer query at INFO on every call. Building that SQL can
			// itself throw, and such an exception is handled by the catch below.
			apdlogger.log(Level.INFO, "View Name : {0} SelectQuery: {1}", new Object[]{ viewCtx.getUniqueId() , RelationalAPI.getInstance().getSelectSQL(selectQuery) });

		}catch(Exception e){
			// The view name is logged separately, before the stack trace, so that the failing view
			// can be identified. The exception is then wrapped in RuntimeException because this
			// override declares no checked exceptions.
			apdlogger.log(Level.INFO, "View Name : {0} ", viewCtx.getUniqueId() );
			apdlogger.log(Level.SEVERE, "Exeception Occured in ",e);
			throw new RuntimeException(e);
		}
	}				
}
