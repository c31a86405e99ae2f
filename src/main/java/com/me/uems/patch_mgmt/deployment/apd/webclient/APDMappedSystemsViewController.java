/*
 * Builds the query behind a grid view that lists, for each task in APDTasks, the systems in its
 * collections together with task, owner, customer, branch office, template, OS, scan, live-status
 * and deployment-status details. getSelectQuery drives the flow: getBaseQuery joins tasks to their
 * collections and resources, that query is wrapped as a derived table named baseQuery, and
 * getMetaQuery joins per-system tables onto the derived table's aliased columns. getReferenceQuery
 * builds the same joins as one flat query. Both queries pass through the inherited
 * addComputerCustomColumn and rearrangeJoins, and a non-null result from rearrangeJoins replaces
 * the meta query. setCriteria then filters the inner base query by customer and, for some
 * non-admin users, by task owner, while search and sort go on the outer query. The column aliases
 * chosen in getBaseQuery are the column names getMetaQuery reads, so the query builders must
 * change together.
 */
package com.me.uems.patch_mgmt.deployment.apd.webclient;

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
import com.adventnet.sym.webclient.common.metaqueryfw.DCMetaQueryVRAction;
import com.me.dc.core.featureflags.PatchFeatureFlags;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.authentication.UserMgmtUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Grid view controller that overrides the DCMetaQueryVRAction hooks: getSelectQuery supplies the
 * query and setCriteria supplies its filters.
 */
public class APDMappedSystemsViewController extends DCMetaQueryVRAction{

	/**
	 * Class-wide logger; the builders log caught exceptions here at SEVERE, and setCriteria also
	 * logs the final SQL at INFO.
	 */
	private static final Logger out = Logger.getLogger(APDMappedSystemsViewController.class.getName());

	/**
	 * Framework entry for the view's query. The steps run in this order because the meta query
	 * needs the derived table made from the base query, and rearrangeJoins needs both queries
	 * after their custom columns are added.
	 */
	@Override
	public SelectQuery getSelectQuery(final Object customViewId, final ViewContext viewCtx) throws Exception{

		// Rejects the view for the edition the flag reports before any query object is built; the
		// unchecked exception propagates to the caller.
		if(PatchFeatureFlags.getInstance().isVMPProfessional()){
			throw new RuntimeException("You are not authorized to access the specified View.");
		}
		SelectQuery metaQuery = null; 

		SelectQuery subQuery = getBaseQuery(viewCtx);

		// The name baseQuery is the table name getMetaQuery uses in every Column it reads from the
		// inner query, so the two strings must match.
		DerivedTable subQueryTable = new DerivedTable("baseQuery", subQuery);

		metaQuery = getMetaQuery(subQueryTable);

		// Flat query over the same tables, built only so rearrangeJoins can receive it alongside
		// the meta query.
		SelectQuery referenceQuery=getReferenceQuery();

		// Both queries get the inherited custom computer columns before rearrangeJoins is called,
		// so that call receives the two queries already extended.
		addComputerCustomColumn(referenceQuery, viewCtx);

		addComputerCustomColumn(metaQuery, viewCtx);

		SelectQuery interChangedQuery = rearrangeJoins(metaQuery, referenceQuery, viewCtx);

		// A null from rearrangeJoins keeps the meta query as built; otherwise the returned query
		// is the one the view runs.
		if(interChangedQuery != null){
			metaQuery = interChangedQuery; 
		}

		return metaQuery;
	}

	/**
	 * Inner query rooted at APDTasks. Every join up to BranchOfficeDetails is an inner join, so a
	 * row exists only when a task reaches a collection, a resource in it, that resource's
	 * ManagedComputer entry, its customer and a branch office membership; a resource missing any
	 * of these is left out. A task linked to two TaskToUserRel rows yields two rows per resource.
	 */
	protected SelectQuery getBaseQuery(final ViewContext viewCtx) {
		SelectQuery subquery = new SelectQueryImpl(Table.getTable("APDTasks"));
		try{
			subquery.addJoin(
					new Join("APDTasks", "TaskDetails", new String[] { "TASK_ID" }, new String[] { "TASK_ID" }, Join.INNER_JOIN));
			subquery.addJoin(
					new Join("TaskDetails", "TaskToUserRel", new String[] { "TASK_ID" }, new String[] { "TASK_ID" }, Join.INNER_JOIN));
			subquery.addJoin(
					new Join("TaskToUserRel", "AaaUser", new String[] { "USER_ID" }, new String[] { "USER_ID" }, Join.INNER_JOIN));
			subquery.addJoin(new Join("TaskDetails", "TaskToCollection", new String[] { "TASK_ID" }, new String[] { "TASK_ID" },
					Join.INNER_JOIN));
			subquery.addJoin(new Join("TaskToCollection", "CollnToResources", new String[] { "COLLECTION_ID" }, new String[] { "COLLECTION_ID" },
					Join.INNER_JOIN));
			subquery.addJoin(new Join("CollnToResources", "Resource", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 
					Join.INNER_JOIN));
			subquery.addJoin(new Join("Resource", "ManagedComputer", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" },
					Join.INNER_JOIN));
			subquery.addJoin(
					new Join("Resource", "CustomerInfo", new String[] { "CUSTOMER_ID" }, new String[] { "CUSTOMER_ID" }, Join.INNER_JOIN));
			subquery.addJoin(new Join("ManagedComputer", "BranchMemberResourceRel", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" },
					Join.INNER_JOIN));
			subquery.addJoin(new Join("BranchMemberResourceRel", "BranchOfficeDetails", new String[] { "BRANCH_OFFICE_ID" },
					new String[] { "BRANCH_OFFICE_ID" }, Join.INNER_JOIN));
			// The template joins are the only left joins here, so a collection with no template
			// still produces rows, with null template name and id.
			subquery.addJoin(new Join("CollnToResources", "CollnToDeployTemplate", new String[] { "COLLECTION_ID" }, new String[] { "COLLECTION_ID" },  Join.LEFT_JOIN));
			subquery.addJoin(new Join("CollnToDeployTemplate", "DeploymentTemplates", new String[] { "TEMPLATE_ID" }, new String[] { "TEMPLATE_ID" },   Join.LEFT_JOIN));

			// Each alias is the qualified name Table.COLUMN; the outer query addresses these as
			// column names of baseQuery, as in Column("baseQuery", "Resource.NAME", ...), so
			// renaming an alias here breaks the matching column or join in getMetaQuery.
			List<Column> columns = new ArrayList<Column>();
			columns.add(new Column("APDTasks","TASK_ID","APDTasks.TASK_ID"));
			columns.add(new Column("Resource","RESOURCE_ID","Resource.RESOURCE_ID"));
			columns.add(new Column("Resource","NAME","Resource.NAME"));
			columns.add(new Column("Resource","CUSTOMER_ID","Resource.CUSTOMER_ID"));
			columns.add(new Column("Resource","DOMAIN_NETBIOS_NAME","Resource.DOMAIN_NETBIOS_NAME"));
			columns.add(new Column("CustomerInfo","CUSTOMER_NAME","CustomerInfo.CUSTOMER_NAME"));
			columns.add(new Column("BranchOfficeDetails","BRANCH_OFFICE_NAME","BranchOfficeDetails.BRANCH_OFFICE_NAME"));
			// ManagedComputer.RESOURCE_ID is the key getMetaQuery joins Computer, PatchMgmtOSInfo
			// and the other per-system tables on; the two CollnToResources columns below feed its
			// two-column PatchDeployedTimeForColln join.
			columns.add(new Column("ManagedComputer","RESOURCE_ID","ManagedComputer.RESOURCE_ID"));
			columns.add(new Column("TaskDetails","TASKNAME","TaskDetails.TASKNAME"));
			columns.add(new Column("TaskDetails","CREATIONTIME","TaskDetails.CREATIONTIME"));
			columns.add(new Column("TaskDetails","MODIFIEDTIME","TaskDetails.MODIFIEDTIME"));
			columns.add(new Column("TaskDetails","TYPE","TaskDetails.TYPE"));
			columns.add(new Column("AaaUser","FIRST_NAME","AaaUser.FIRST_NAME"));
			columns.add(new Column("AaaUser","USER_ID","AaaUser.USER_ID"));
			columns.add(new Column("TaskToUserRel","LAST_MODIFIED_BY","TaskToUserRel.LAST_MODIFIED_BY"));
			columns.add(new Column("TaskToCollection","COLLECTION_ID","TaskToCollection.COLLECTION_ID"));
			columns.add(new Column("DeploymentTemplates","TEMPLATE_NAME","DeploymentTemplates.TEMPLATE_NAME"));
			columns.add(new Column("DeploymentTemplates","TEMPLATE_ID","DeploymentTemplates.TEMPLATE_ID"));
			columns.add(new Column("CollnToResources", "STATUS", "CollnToResources.STATUS"));
			columns.add(new Column("CollnToResources", "COLLECTION_ID", "CollnToResources.COLLECTION_ID"));
			columns.add(new Column("CollnToResources", "RESOURCE_ID", "CollnToResources.RESOURCE_ID"));

			// setCriteria later filters this query on Resource.CUSTOMER_ID and
			// TaskToUserRel.USER_ID, real table columns that are usable because those tables are
			// joined here.
			subquery.addSelectColumns(columns);
		}
		catch(Exception e){
			// Failures are logged, not rethrown, so the caller gets whatever joins and columns
			// were added before the error.
			out.log(Level.SEVERE,"Exeception Occured in APDMappedSystemViews:"+e);
		}
		return subquery;
	}

	/**
	 * Outer query selecting from the derived table. Joins that start from baseQueryDtab name an
	 * inner alias such as ManagedComputer.RESOURCE_ID on the left and a real column on the right;
	 * joins given as two table names link tables already joined in this query.
	 */
	protected SelectQuery getMetaQuery(final DerivedTable baseQueryDtab) {
		SelectQuery metaQuery = new SelectQueryImpl(baseQueryDtab);
		try{
			// Computer, OSPlatformType and PatchMgmtOSInfo are inner joins, so a system lacking a
			// Computer row, a matching OS platform or patch OS info drops out of the view; the
			// remaining joins are left joins whose columns come back null when nothing matches.
			metaQuery.addJoin(new Join(baseQueryDtab, Table.getTable("Computer"), new String[] { "ManagedComputer.RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
			metaQuery.addJoin(new Join("Computer", "OSPlatformType", new String[] { "OS_PLATFORM" }, new String[] { "OS_PLATFORM_ID" }, Join.INNER_JOIN));
			metaQuery.addJoin(new Join(baseQueryDtab, Table.getTable("PatchMgmtOSInfo"), new String[] { "ManagedComputer.RESOURCE_ID" }, new String[] { "RESOURCE_ID" } ,Join.INNER_JOIN));
			metaQuery.addJoin(new Join(baseQueryDtab, Table.getTable("PatchClientScanStatus"), new String[] { "ManagedComputer.RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN));
			metaQuery.addJoin(new Join(baseQueryDtab, Table.getTable("ResourceLiveStatus"), new String[] { "ManagedComputer.RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN));
			// Matched by the row's customer id rather than by system, so all systems of one
			// customer join the same LiveStatusSettings rows.
			metaQuery.addJoin(new Join(baseQueryDtab, Table.getTable("LiveStatusSettings"), new String[] { "Resource.CUSTOMER_ID" }, new String[] { "CUSTOMER_ID" }, Join.LEFT_JOIN));
			// Template ownership hangs off the inner template id; when several
			// UserToDeployTemplateRel rows match one template, the system row repeats once per
			// matching row, and UserToDefaultDeployTemplateRel then chains from each by
			// DC_USER_ID.
			metaQuery.addJoin(new Join(baseQueryDtab, Table.getTable("UserToDeployTemplateRel"), new String[] { "DeploymentTemplates.TEMPLATE_ID" }, new String[] { "TEMPLATE_ID" }, Join.LEFT_JOIN));
			metaQuery.addJoin(new Join("UserToDeployTemplateRel" ,"UserToDefaultDeployTemplateRel", new String[] { "DC_USER_ID" }, new String[] { "DC_USER_ID" }, Join.LEFT_JOIN));
			metaQuery.addJoin(new Join("Computer", "OSFamily", new String[] { "OSFAMILY_ID" }, new String[] { "OSFAMILY_ID" }, Join.LEFT_JOIN));
			// Two-column match: deployment time is looked up per collection and resource pair, so
			// collection 10 with resource 42 picks only a row holding both of those values.
			metaQuery.addJoin(new Join(baseQueryDtab, Table.getTable("PatchDeployedTimeForColln"),new String[] { "CollnToResources.COLLECTION_ID","CollnToResources.RESOURCE_ID" }, new String[] { "COLLECTION_ID","RESOURCE_ID"}, Join.LEFT_JOIN));
			metaQuery.addJoin(new Join(baseQueryDtab, Table.getTable("ResourceMACIP"), new String[] { "ManagedComputer.RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN));
			// Collection status is keyed by the task's collection, then turned into a name through
			// ConfigStatusDefn by status id.
			metaQuery.addJoin(new Join(baseQueryDtab, Table.getTable("CollectionStatus"),new String[] { "TaskToCollection.COLLECTION_ID" }, new String[] { "COLLECTION_ID"}, Join.LEFT_JOIN));
			metaQuery.addJoin(new Join("CollectionStatus", "ConfigStatusDefn",new String[] { "STATUS" }, new String[] { "STATUS_ID" }, Join.LEFT_JOIN));
			
			// Columns read from the derived table use baseQuery as the table and the inner alias
			// as the column name, and keep that alias, so the view sees the same names the inner
			// query produced.
			List<Column> columns = new ArrayList<Column>();
			columns.add(new Column("baseQuery", "TaskDetails.TASKNAME", "TaskDetails.TASKNAME"));
			columns.add(new Column("baseQuery", "Resource.NAME", "Resource.NAME"));
			columns.add(new Column("baseQuery", "AaaUser.FIRST_NAME", "AaaUser.FIRST_NAME"));
			columns.add(new Column("baseQuery", "TaskDetails.CREATIONTIME", "TaskDetails.CREATIONTIME"));
			columns.add(new Column("baseQuery", "TaskDetails.MODIFIEDTIME", "TaskDetails.MODIFIEDTIME"));
			columns.add(new Column("baseQuery", "Resource.DOMAIN_NETBIOS_NAME", "Resource.DOMAIN_NETBIOS_NAME"));
			columns.add(new Column("baseQuery", "BranchOfficeDetails.BRANCH_OFFICE_NAME", "BranchOfficeDetails.BRANCH_OFFICE_NAME"));
			columns.add(new Column("baseQuery", "CustomerInfo.CUSTOMER_NAME", "CustomerInfo.CUSTOMER_NAME"));
			columns.add(new Column("baseQuery", "DeploymentTemplates.TEMPLATE_NAME", "DeploymentTemplates.TEMPLATE_NAME"));
			columns.add(new Column("OSPlatformType", "OS_PLATFORM_NAME", "OSPlatformType.OS_PLATFORM_NAME"));
			columns.add(new Column("PatchMgmtOSInfo", "OS_NAME", "PatchMgmtOSInfo.OS_NAME"));
			columns.add(new Column("PatchMgmtOSInfo", "SERVICE_PACK", "PatchMgmtOSInfo.SERVICE_PACK"));
			columns.add(new Column("Computer", "OS_PLATFORM", "Computer.OS_PLATFORM"));
			columns.add(new Column("PatchClientScanStatus","LAST_SCAN_TIME" , "PatchClientScanStatus.LAST_SCAN_TIME"));
			columns.add(new Column("PatchClientScanStatus","REMARKS" , "PatchClientScanStatus.REMARKS"));
			columns.add(new Column("PatchDeployedTimeForColln","AGENT_DEPLOYED_TIME" , "PatchDeployedTimeForColln.AGENT_DEPLOYED_TIME"));
			columns.add(new Column("Computer","OSFAMILY_ID", "Computer.OSFAMILY_ID"));
			columns.add(new Column("ResourceMACIP","IP_ADDRESS", "ResourceMACIP.IP_ADDRESS"));
			columns.add(new Column("ResourceMACIP","MAC_ADDRESS", "ResourceMACIP.MAC_ADDRESS"));
			columns.add(new Column("ConfigStatusDefn","STATUS_NAME","ConfigStatusDefn.STATUS_NAME"));
			
			columns.add(new Column("baseQuery", "Resource.CUSTOMER_ID","Resource.CUSTOMER_ID"));
			columns.add(new Column("OSPlatformType", "OS_PLATFORM_ID","OSPLATFORMTYPE.OS_PLATFORM_ID"));
			columns.add(new Column("baseQuery", "TaskDetails.TYPE", "TaskDetails.TYPE"));
			columns.add(new Column("baseQuery", "APDTasks.TASK_ID", "ApdTasks.TASK_ID"));
			columns.add(new Column("baseQuery", "Resource.RESOURCE_ID", "Resource.RESOURCE_ID"));
			columns.add(new Column("baseQuery", "DeploymentTemplates.TEMPLATE_ID", "DeploymentTemplates.TEMPLATE_ID"));
			columns.add(new Column("ResourceLiveStatus", "STATUS", "ResourceLiveStatus.STATUS"));
			columns.add(new Column("LiveStatusSettings", "LAST_SYNC_TIME", "LiveStatusSettings.LAST_SYNC_TIME"));
			columns.add(new Column("ResourceLiveStatus", "STATUS_UPDATE_TIME", "ResourceLiveStatus.STATUS_UPDATE_TIME"));
			columns.add(new Column("UserToDeployTemplateRel", "DC_USER_ID", "UserToDeployTemplateRel.DC_USER_ID"));
			columns.add(new Column("UserToDeployTemplateRel", "IS_TEMPLATE_ALIVE", "UserToDeployTemplateRel.IS_TEMPLATE_ALIVE"));
			columns.add(new Column("UserToDefaultDeployTemplateRel", "DC_USER_ID", "UserToDefaultDeployTemplateRel.DC_USER_ID"));
			columns.add(new Column("OSFamily", "OSFLAVOR_ID", "OSFamily.OSFLAVOR_ID"));
			// Per-resource status from the inner CollnToResources row, separate from the
			// collection-level STATUS_NAME joined through CollectionStatus.
			columns.add(new Column("baseQuery","CollnToResources.STATUS" ,"CollnToResources.STATUS"));
			

			metaQuery.addSelectColumns(columns);
		}
		catch(Exception e){
			out.log(Level.SEVERE,"Exeception Occured in APDMappedSystemViews:"+e);
		}

		return metaQuery;
	}

	/**
	 * Reads the view configuration from the view model, takes the first value at the given column
	 * of ACTableViewConfig as the custom view id and passes it to getSelectQuery, so each call
	 * builds the whole query again, edition check included; exceptions propagate to the caller.
	 */
	protected SelectQuery fetchAndCacheSelectQuery(final ViewContext viewContext) throws Exception {
		DataObject tableViewDO = viewContext.getModel().getViewConfiguration();
		Object customViewId = tableViewDO.getFirstValue("ACTableViewConfig",2);
		SelectQuery query = this.getSelectQuery(customViewId, viewContext);
		return query;
	}

	/**
	 * Filters go on the inner base query pulled out of the meta query, while search and sort go on
	 * the outer query. Every failure, including the customer, user and role lookups, is logged and
	 * swallowed, leaving only the criteria set before the error; if the customer lookup throws, no
	 * filter is applied at all.
	 */
	@Override
	public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
		HttpServletRequest request = viewCtx.getRequest();
		try{				
			// A null customer id skips the customer filter entirely.
			Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
			Long userID = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
			Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
			String isTaskSharingEnabled =UserMgmtUtil.getUserMgmtParameter("ENABLE_TASK_SHARING");
			boolean isAdmin = DMUserHandler.isUserInAdminRole(loginID);
			// Inner query of selectQuery; criteria set on it narrow rows before the outer joins
			// run and use real table columns, unlike the aliased ones outside.
			SelectQuery subQuery = getBaseQueryFromMetaQuery(selectQuery);

			if(customerID != null){
				// setCriteria on the inner query replaces any criteria already there rather than
				// adding to them.
				Criteria criteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
				subQuery.setCriteria(criteria);
			}
			// Search runs only when both SEARCH_COLUMN and SEARCH_VALUE are present and non-empty;
			// a blank value for either leaves search out.
			if(request.getParameter("SEARCH_COLUMN")!=null && request.getParameter("SEARCH_COLUMN").length()>0 && request.getParameter("SEARCH_VALUE")!=null 
					&& request.getParameter("SEARCH_VALUE").length()>0){   
				setSearchCriteria(selectQuery, viewCtx);
			}
			// The owner filter applies only to a non-admin user when ENABLE_TASK_SHARING is set to
			// something other than true in any letter case; a null parameter or true leaves tasks
			// of every owner visible. Example: customer 5, user 7, non-admin, parameter false
			// gives Resource.CUSTOMER_ID = 5 AND TaskToUserRel.USER_ID = 7 on the inner query.
			if(!isAdmin && isTaskSharingEnabled != null && !isTaskSharingEnabled.equalsIgnoreCase("true")){
				Criteria userCriteria = new Criteria(Column.getColumn("TaskToUserRel","USER_ID"),userID,QueryConstants.EQUAL);
				Criteria existingCriteria = subQuery.getCriteria();
				// ANDed onto the customer criterion when one exists, so neither filter overwrites
				// the other.
				subQuery.setCriteria(existingCriteria == null ? userCriteria : existingCriteria.and(userCriteria));
			}
			// The superclass criteria step receives the inner query rather than selectQuery, after
			// the customer and owner filters are in place.
			super.setCriteria(subQuery, viewCtx);
			// Sorting is set on the outer query, whose aliases are the column names the view
			// shows.
			setColumnSort(selectQuery, viewCtx);
			// Logs the full SQL of the outer query, including the nested inner query and its
			// criteria, at INFO on every call.
			out.log(Level.INFO, "APD Mapped Systems view Query:"+RelationalAPI.getInstance().getSelectSQL(selectQuery));
		}
		catch(Exception e){
			out.log(Level.SEVERE,"Exeception Occured in APDMappedSystemViews:"+e);
		}
	}
	/**
	 * Flat form of the view: the same tables as the base and meta queries, joined directly, so
	 * per-system tables hang off ManagedComputer, Resource or Computer instead of the derived
	 * table, and columns use their real table names. The inner and left join choices match the
	 * two-level query. It also selects CollectionStatus.STATUS, which the meta query does not, and
	 * it is only handed to rearrangeJoins.
	 */
	protected SelectQuery getReferenceQuery() {
		SelectQuery query = new SelectQueryImpl(Table.getTable("APDTasks"));
		try{
			query.addJoin(
					new Join("APDTasks", "TaskDetails", new String[] { "TASK_ID" }, new String[] { "TASK_ID" }, Join.INNER_JOIN));
			query.addJoin(
					new Join("TaskDetails", "TaskToUserRel", new String[] { "TASK_ID" }, new String[] { "TASK_ID" }, Join.INNER_JOIN));
			query.addJoin(
					new Join("TaskToUserRel", "AaaUser", new String[] { "USER_ID" }, new String[] { "USER_ID" }, Join.INNER_JOIN));
			query.addJoin(new Join("TaskDetails", "TaskToCollection", new String[] { "TASK_ID" }, new String[] { "TASK_ID" },
					Join.INNER_JOIN));
			query.addJoin(new Join("TaskToCollection", "CollnToResources", new String[] { "COLLECTION_ID" }, new String[] { "COLLECTION_ID" },
					Join.INNER_JOIN));
			query.addJoin(new Join("CollnToResources", "Resource", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 
					Join.INNER_JOIN));
			query.addJoin(new Join("Resource", "ManagedComputer", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" },
					Join.INNER_JOIN));
			query.addJoin(
					new Join("Resource", "CustomerInfo", new String[] { "CUSTOMER_ID" }, new String[] { "CUSTOMER_ID" }, Join.INNER_JOIN));
			query.addJoin(new Join("ManagedComputer", "BranchMemberResourceRel", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" },
					Join.INNER_JOIN));
			query.addJoin(new Join("BranchMemberResourceRel", "BranchOfficeDetails", new String[] { "BRANCH_OFFICE_ID" },
					new String[] { "BRANCH_OFFICE_ID" }, Join.INNER_JOIN));
			query.addJoin(new Join("CollnToResources", "CollnToDeployTemplate", new String[] { "COLLECTION_ID" }, new String[] { "COLLECTION_ID" },  Join.LEFT_JOIN));
			query.addJoin(new Join("CollnToDeployTemplate", "DeploymentTemplates", new String[] { "TEMPLATE_ID" }, new String[] { "TEMPLATE_ID" }, Join.LEFT_JOIN));
			// Computer, OSPlatformType and PatchMgmtOSInfo stay inner joins here as in
			// getMetaQuery, so the same systems drop out.
			query.addJoin(new Join("ManagedComputer", "Computer", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
			query.addJoin(new Join("Computer", "OSPlatformType", new String[] { "OS_PLATFORM" }, new String[] { "OS_PLATFORM_ID" }, Join.INNER_JOIN));
			query.addJoin(new Join("ManagedComputer", "PatchMgmtOSInfo", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" } ,Join.INNER_JOIN));
			query.addJoin(new Join("ManagedComputer", "PatchClientScanStatus", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN));
			query.addJoin(new Join("ManagedComputer", "ResourceLiveStatus", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN));
			query.addJoin(new Join("Resource", "LiveStatusSettings", new String[] { "CUSTOMER_ID" }, new String[] { "CUSTOMER_ID" }, Join.LEFT_JOIN));
			query.addJoin(new Join("DeploymentTemplates", "UserToDeployTemplateRel", new String[] { "TEMPLATE_ID" }, new String[] { "TEMPLATE_ID" }, Join.LEFT_JOIN));
			query.addJoin(new Join("UserToDeployTemplateRel" ,"UserToDefaultDeployTemplateRel", new String[] { "DC_USER_ID" }, new String[] { "DC_USER_ID" }, Join.LEFT_JOIN));
			query.addJoin(new Join("Computer", "OSFamily", new String[] { "OSFAMILY_ID" }, new String[] { "OSFAMILY_ID" }, Join.LEFT_JOIN));
			// The same collection and resource pair match as in the meta query, taken straight
			// from CollnToResources.
			query.addJoin(new Join("CollnToResources", "PatchDeployedTimeForColln",new String[] { "COLLECTION_ID","RESOURCE_ID" }, new String[] { "COLLECTION_ID","RESOURCE_ID"}, Join.LEFT_JOIN));
			query.addJoin(new Join("ManagedComputer", "ResourceMACIP", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN));
			query.addJoin(new Join("TaskToCollection", "CollectionStatus",new String[] { "COLLECTION_ID" }, new String[] { "COLLECTION_ID"}, Join.LEFT_JOIN));
			query.addJoin(new Join("CollectionStatus", "ConfigStatusDefn",new String[] { "STATUS" }, new String[] { "STATUS_ID" }, Join.LEFT_JOIN));

			List<Column> columns = new ArrayList<Column>();

			columns.add(new Column("Resource", "NAME", "Resource.NAME"));
			columns.add(new Column("Resource", "DOMAIN_NETBIOS_NAME", "Resource.DOMAIN_NETBIOS_NAME"));
			columns.add(new Column("Resource", "CUSTOMER_ID", "Resource.CUSTOMER_ID"));
			columns.add(new Column("Resource", "RESOURCE_ID", "Resource.RESOURCE_ID"));
			columns.add(new Column("CustomerInfo", "CUSTOMER_NAME", "CustomerInfo.CUSTOMER_NAME"));
			columns.add(new Column("APDTasks", "TASK_ID", "APDTasks.TASK_ID"));
			columns.add(new Column("BranchOfficeDetails", "BRANCH_OFFICE_NAME", "BranchOfficeDetails.BRANCH_OFFICE_NAME"));
			columns.add(new Column("Computer", "OS_PLATFORM", "Computer.OS_PLATFORM"));
			columns.add(new Column("Computer", "OSFAMILY_ID", "Computer.OSFAMILY_ID"));
			columns.add(new Column("ManagedComputer", "RESOURCE_ID", "ManagedComputer.RESOURCE_ID"));
			columns.add(new Column("TaskDetails", "TASKNAME", "TaskDetails.TASKNAME"));
			columns.add(new Column("TaskDetails", "CREATIONTIME", "TaskDetails.CREATIONTIME"));
			columns.add(new Column("TaskDetails", "MODIFIEDTIME", "TaskDetails.MODIFIEDTIME"));
			columns.add(new Column("TaskDetails", "TYPE", "TaskDetails.TYPE"));
			columns.add(new Column("AaaUser", "FIRST_NAME", "AaaUser.FIRST_NAME"));
			columns.add(new Column("AaaUser", "USER_ID", "AaaUser.USER_ID"));
			columns.add(new Column("TaskToUserRel", "LAST_MODIFIED_BY", "TaskToUserRel.LAST_MODIFIED_BY"));
			columns.add(new Column("TaskToCollection", "COLLECTION_ID","TaskToCollection.COLLECTION_ID"));
			columns.add(new Column("PatchMgmtOSInfo", "OS_NAME", "PatchMgmtOSInfo.OS_NAME"));
			columns.add(new Column("PatchMgmtOSInfo", "SERVICE_PACK", "PatchMgmtOSInfo.SERVICE_PACK"));
			columns.add(new Column("ResourceMACIP","IP_ADDRESS", "ResourceMACIP.IP_ADDRESS"));
			columns.add(new Column("ResourceMACIP","MAC_ADDRESS", "ResourceMACIP.MAC_ADDRESS"));
			columns.add(new Column("PatchClientScanStatus","LAST_SCAN_TIME" , "PatchClientScanStatus.LAST_SCAN_TIME"));
			columns.add(new Column("PatchClientScanStatus","REMARKS" , "PatchClientScanStatus.REMARKS"));
			columns.add(new Column("OSPlatformType", "OS_PLATFORM_NAME","OSPlatformType.OS_PLATFORM_NAME"));
			columns.add(new Column("OSPlatformType", "OS_PLATFORM_ID","OSPLATFORMTYPE.OS_PLATFORM_ID"));
			columns.add(new Column("CollectionStatus", "STATUS", "CollectionStatus.STATUS"));
			columns.add(new Column("DeploymentTemplates", "TEMPLATE_NAME", "DeploymentTemplates.TEMPLATE_NAME"));
			columns.add(new Column("DeploymentTemplates", "TEMPLATE_ID", "DeploymentTemplates.TEMPLATE_ID"));
			columns.add(new Column("ResourceMACIP","IP_ADDRESS", "ResourceMACIP.IP_ADDRESS"));
			columns.add(new Column("ResourceMACIP","IP_ADDRESS", "ResourceMACIP.MAC_ADDRESS"));
			columns.add(new Column("ConfigStatusDefn","STATUS_NAME","ConfigStatusDefn.STATUS_NAME"));
			columns.add(new Column("CollnToResources", "STATUS","CollnToResources.STATUS"));
			columns.add(new Column("CollnToResources", "COLLECTION_ID","CollnToResources.COLLECTION_ID"));
			columns.add(new Column("PatchDeployedTimeForColln","AGENT_DEPLOYED_TIME" , "PatchDeployedTimeForColln.AGENT_DEPLOYED_TIME"));
			columns.add(new Column("ResourceLiveStatus", "STATUS", "ResourceLiveStatus.STATUS"));
			columns.add(new Column("LiveStatusSettings", "LAST_SYNC_TIME", "LiveStatusSettings.LAST_SYNC_TIME"));
			columns.add(new Column("ResourceLiveStatus", "STATUS_UPDATE_TIME", "ResourceLiveStatus.STATUS_UPDATE_TIME"));
			columns.add(new Column("UserToDeployTemplateRel", "DC_USER_ID", "UserToDeployTemplateRel.DC_USER_ID"));
			columns.add(new Column("UserToDeployTemplateRel", "IS_TEMPLATE_ALIVE", "UserToDeployTemplateRel.IS_TEMPLATE_ALIVE"));
			columns.add(new Column("UserToDefaultDeployTemplateRel", "DC_USER_ID", "UserToDefaultDeployTemplateRel.DC_USER_ID"));
			columns.add(new Column("OSFamily", "OSFLAVOR_ID", "OSFamily.OSFLAVOR_ID"));
			query.addSelectColumns(columns);
		}
		catch(Exception e){
			// Unlike the other builders, this log call passes the exception itself, so its stack
			// trace is recorded; the query is still returned after a failure.
			out.log(Level.SEVERE,"Exeception Occured in APDMappedSystemViews:",e);
		}
		return query;
	}
}
