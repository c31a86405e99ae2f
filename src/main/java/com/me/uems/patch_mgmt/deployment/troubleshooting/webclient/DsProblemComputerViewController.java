/*
 * Builds the table-view query that lists the resources in one patch deployment collection whose
 * PatchDeployedTimeForColln row has the pre-error group
 * DeploymentTSConstants.DISTRIBUTION_SERVER_FAILURE_ID, along with each resource's agent, branch
 * office, distribution server, OS, IP and live status details. getSelectQuery validates the
 * request, builds an inner base query that does the filtering, wraps it as the derived table
 * baseQuery, and getMetaQuery joins the detail tables onto that derived table. A flat reference
 * query with the same joins and output aliases is built alongside it and passed with the meta
 * query to rearrangeJoins, whose non-null result replaces the meta query. The viewCtxFromrequest
 * field is set in getSelectQuery and read by both query builders, so it must be set before either
 * of them runs. setCriteria later adds customer, search, getRBCAQuery and view criteria, plus
 * sorting, to the built query.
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

public class DsProblemComputerViewController extends DCMetaQueryVRAction {
	
	/**
	 * Shared deployment logger; setCriteria writes the final SQL here at INFO and failures at
	 * SEVERE.
	 */
	private Logger apdlogger = Logger.getLogger("AutomaticPatchDeploymentLogger");
	/**
	 * View context of the most recent getSelectQuery call. getMetaQuery and getReferenceQuery read
	 * its unique id to decide whether to add DisServerDetails.REMARKS, so it stays null until
	 * getSelectQuery runs, and calling either builder earlier throws NullPointerException.
	 */
	protected ViewContext viewCtxFromrequest =null;
	
	public SelectQuery getSelectQuery(Object customViewId, ViewContext viewCtx) throws Exception {
		// This must be set before getMetaQuery and getReferenceQuery are called, because both read
		// this field.
		viewCtxFromrequest = viewCtx;
		DeploymentViewControllerUtil deploymentViewControllerUtil = new DeploymentViewControllerUtil();
		// Validation runs before any query is built, so any exception it raises stops the request
		// with no query produced.
		deploymentViewControllerUtil.validateTSViewParamsAndUserAccess(viewCtx);
		
		SelectQuery metaQuery = null;
		SelectQuery baseQuery = getBaseQuery(viewCtx);
		// The alias baseQuery must match the table name used in every derived-table select column
		// in getMetaQuery; renaming one without the other breaks the outer query's column
		// references.
		DerivedTable baseQueryTable = new DerivedTable("baseQuery", baseQuery);
		metaQuery = getMetaQuery(baseQueryTable);
		SelectQuery referenceQuery = getReferenceQuery();
		// rearrangeJoins is inherited and receives the flat reference query next to the nested
		// meta query. When it returns null, the meta query over the derived table is used
		// unchanged.
		SelectQuery interChangedQuery = rearrangeJoins(metaQuery, referenceQuery, viewCtx);
		
		if (interChangedQuery != null) {
			metaQuery = interChangedQuery;
		}
		
		return metaQuery;
	}

	/**
	 * getBaseQuery
	 * 
	 * This method collects all resources and gets the details for the resources in the collection
	 * with collection ID from view params that has an entry in PatchDeployedTimeForColln where
	 * preErrorGroupID is DISTRIBUTION_SERVER_FAILURE_ID.
	 * 
	 * select <Select columns> from CollnToResources join PatchDeployedTimeForColln on criteria 
	 * CollnToResources.COLLECTION_ID=PatchDeployedTimeForColln.COLLECTION_ID AND  
	 * CollnToResources.RESOURCE_ID=PatchDeployedTimeForColln.RESOURCE_ID AND 
	 * CollnToResources.COLLECTION_ID= <value of collection ID from view params> AND  
	 * PatchDeployedTimeForColln.PRE_ERROR_GROUP_ID= <value of DISTRIBUTION_SERVER_FAILURE_ID> join 
	 * ManagedComputer on RESOURCE_ID join Resource on RESOURCE_ID join BranchMemberResourceRel on 
	 * RESOURCE_ID (and BRANCH_OFFICE_ID when given) join BranchOfficeDetails on BRANCH_OFFICE_ID.
	 * 
	 */
	protected SelectQuery getBaseQuery(ViewContext viewCtx) {
		HttpServletRequest request = viewCtx.getRequest();
		// Long.valueOf throws NumberFormatException when collectionID is missing or not a whole
		// number, for example "12a", so the request fails here instead of running without a
		// collection filter.
		Long collectionId = Long.valueOf(request.getParameter("collectionID"));
		// Select from CollnToResources
		SelectQuery baseQuery = null;

		baseQuery = new SelectQueryImpl(Table.getTable("CollnToResources"));
		// join PatchDeployedTimeForColln on
		Criteria criteria1 = new Criteria(Column.getColumn("CollnToResources",
				"COLLECTION_ID"), Column.getColumn(
				"PatchDeployedTimeForColln", "COLLECTION_ID"), QueryConstants.EQUAL);
		Criteria criteria2 = new Criteria(Column.getColumn("CollnToResources",
				"RESOURCE_ID"), Column.getColumn("PatchDeployedTimeForColln",
				"RESOURCE_ID"), QueryConstants.EQUAL);
		Criteria criteria3 = new Criteria(Column.getColumn("CollnToResources",
				"COLLECTION_ID"), collectionId, QueryConstants.EQUAL);
		Criteria criteria4 = new Criteria(Column.getColumn(
				"PatchDeployedTimeForColln", "PRE_ERROR_GROUP_ID"),
				DeploymentTSConstants.DISTRIBUTION_SERVER_FAILURE_ID,
				QueryConstants.EQUAL);
		// All four conditions sit in the ON clause of an inner join, which drops non-matching rows
		// just as a WHERE clause would. For example, collectionID=7 keeps only CollnToResources
		// rows with COLLECTION_ID 7 whose matching PatchDeployedTimeForColln row carries the
		// distribution server failure group.
		baseQuery.addJoin(new Join("CollnToResources",
				"PatchDeployedTimeForColln", criteria1.and(criteria2.and(
						criteria3.and(criteria4))), Join.INNER_JOIN));

		// Join ManagedComputer on RESOURCE_ID join Resource on RESOURCE_ID
		baseQuery.addJoin(new Join("CollnToResources", "ManagedComputer",
				new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" },
				Join.INNER_JOIN));
		baseQuery.addJoin(new Join("CollnToResources", "Resource",
				new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" },
				Join.INNER_JOIN));

		// join BranchMemberResourceRel on RESOURCE_ID (and branch office if given)
		// join BranchOfficeDetails on BRANCH_OFFICE_ID
		Criteria branchOfficeIdCrit = new Criteria(Column.getColumn("CollnToResources", "RESOURCE_ID"), 
				Column.getColumn("BranchMemberResourceRel", "RESOURCE_ID"), QueryConstants.EQUAL); 
				
				// branchOfficeId is optional. When it is absent, every branch office the resource
				// belongs to is kept. When it is present, the raw request string is used as the
				// compared value.
				if(viewCtx.getRequest().getParameter("branchOfficeId")!=null){
					Object officeID = viewCtx.getRequest().getParameter("branchOfficeId"); 
					branchOfficeIdCrit = branchOfficeIdCrit.and( new Criteria(Column.getColumn("BranchMemberResourceRel",
				"BRANCH_OFFICE_ID"), officeID,QueryConstants.EQUAL));
				}
		// This is an inner join, so resources in no branch office drop out, and a resource listed
		// in two branch offices without a branchOfficeId filter yields two rows.
		baseQuery.addJoin(new Join("CollnToResources",
				"BranchMemberResourceRel",branchOfficeIdCrit,
				Join.INNER_JOIN));
		baseQuery.addJoin(new Join("BranchMemberResourceRel",
				"BranchOfficeDetails", new String[] { "BRANCH_OFFICE_ID" },
				new String[] { "BRANCH_OFFICE_ID" }, Join.INNER_JOIN));

		// Each alias is the table-qualified name, such as Resource.NAME. getMetaQuery reads these
		// exact aliases as column names of the derived table, so any alias change here must be
		// mirrored there.
		List<Column> columns = new ArrayList<>();
		columns.add(new Column("CollnToResources", "RESOURCE_ID",
				"CollnToResources.RESOURCE_ID"));
		columns.add(new Column("Resource", "NAME", "Resource.NAME"));
		columns.add(new Column("Resource", "RESOURCE_ID",
				"Resource.RESOURCE_ID"));
		columns.add(new Column("Resource", "CUSTOMER_ID",
				"Resource.CUSTOMER_ID"));
		columns.add(new Column("ManagedComputer", "AGENT_VERSION",
				"ManagedComputer.AGENT_VERSION"));
		columns.add(new Column("Resource", "DOMAIN_NETBIOS_NAME",
				"Resource.DOMAIN_NETBIOS_NAME"));
		columns.add(new Column("ManagedComputer", "AGENT_INSTALLED_ON",
				"ManagedComputer.AGENT_INSTALLED_ON"));
		columns.add(new Column("ManagedComputer", "AGENT_UPGRADED_ON",
				"ManagedComputer.AGENT_UPGRADED_ON"));
		columns.add(new Column("ManagedComputer", "AGENT_STATUS",
				"ManagedComputer.AGENT_STATUS"));
		columns.add(new Column("ManagedComputer", "REMARKS",
				"ManagedComputer.REMARKS"));
		columns.add(new Column("BranchOfficeDetails", "BRANCH_OFFICE_ID",
				"BranchOfficeDetails.BRANCH_OFFICE_ID"));
		columns.add(new Column("BranchOfficeDetails", "BRANCH_OFFICE_NAME",
				"BranchOfficeDetails.BRANCH_OFFICE_NAME"));
		columns.add(new Column("BranchOfficeDetails", "HAS_MASTERAGENT",
				"BranchOfficeDetails.HAS_MASTERAGENT"));
		baseQuery.addSelectColumns(columns);
		return baseQuery;
	}

	/**
	 * Joins from the derived table refer to its columns by their base-query aliases, such as
	 * BranchOfficeDetails.BRANCH_OFFICE_ID, rather than by plain column names.
	 */
	protected SelectQuery getMetaQuery(DerivedTable baseQueryDtab) {
		// select base query
		SelectQuery metaQuery = new SelectQueryImpl(baseQueryDtab);

		// join to get the distribution server of the branch office
		metaQuery.addJoin(new Join(baseQueryDtab,
				Table.getTable("DisServerDetails"),new String[] { "BranchOfficeDetails.BRANCH_OFFICE_ID" },
				new String[] { "BRANCH_OFFICE_ID" }, Join.INNER_JOIN));
		
		Criteria dsResJoinCrit = new Criteria(Column.getColumn(
				"DisServerDetails", "RESOURCE_ID"),
				Column.getColumn("DsResource", "RESOURCE_ID"),
				QueryConstants.EQUAL);
		// Resource is joined again under the alias DsResource and matched on the distribution
		// server's RESOURCE_ID. This makes DsResource.NAME the branch office's distribution server
		// name rather than the computer's own name.
		metaQuery.addJoin(new Join("DisServerDetails",
				"DisServerDetails", "Resource", "DsResource", dsResJoinCrit,
				Join.INNER_JOIN));
		
		//Get RESOURCEFORSAS details
		Criteria criteria = new Criteria(Column.getColumn(baseQueryDtab.getTableAlias(), "Resource.RESOURCE_ID"),Column.getColumn("RESOURCEFORSAS", "RESOURCE_ID"), QueryConstants.EQUAL);
		// A further Resource join, aliased RESOURCEFORSAS and matched to the computer's
		// Resource.RESOURCE_ID. It adds no select column, but as an inner join it still requires a
		// matching row.
		metaQuery.addJoin(new Join(baseQueryDtab,Table.getTable("Resource","RESOURCEFORSAS"),criteria,Join.INNER_JOIN));
			
		//select join criteria
		//select AgentContact on RESOURCE_ID join PatchMgmtOSInfo on RESOURCE_ID join COMPUTER on RESOURCE_ID join ResourceMACIP on RESOURCE_ID join platform on OS_PLATFORM
		metaQuery.addJoin(new Join(baseQueryDtab,
				Table.getTable("AgentContact"),
				new String[] {"CollnToResources.RESOURCE_ID" },
				new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
				// These are inner joins, so a computer with no AgentContact, PatchMgmtOSInfo,
				// Computer or ResourceMACIP row is left out of the view entirely.
				metaQuery.addJoin(new Join(baseQueryDtab,
				Table.getTable("PatchMgmtOSInfo"),
				new String[] { "CollnToResources.RESOURCE_ID" },
				new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
				metaQuery.addJoin(new Join(baseQueryDtab,
				Table.getTable("Computer"),
				new String[] { "CollnToResources.RESOURCE_ID" },
				new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
				// A computer with several ResourceMACIP rows appears once per row, each with a
				// different IP_ADDRESS.
				metaQuery.addJoin(new Join(baseQueryDtab,
				Table.getTable("ResourceMACIP"),
				new String[] { "CollnToResources.RESOURCE_ID" },
				new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
				
				// This join is keyed by the table name Computer rather than the derived table, so
				// it relies on the Computer join above being added first.
				metaQuery.addJoin(new Join("Computer",
				"Platform",
				new String[] { "OS_PLATFORM" },
				new String[] { "PLATFORM_ID" }, Join.INNER_JOIN));
		
				//select join LiveStatusSettings and ResourceLiveStatus
				metaQuery.addJoin(new Join(baseQueryDtab,
						Table.getTable("LiveStatusSettings"),
						new String[] { "Resource.CUSTOMER_ID"},
						new String[] { "CUSTOMER_ID" }, Join.LEFT_JOIN));
						// The live status tables use left joins, so a computer with no status row
						// still appears, with null STATUS, STATUS_UPDATE_TIME or LAST_SYNC_TIME.
						// LiveStatusSettings matches per customer, not per computer.
						metaQuery.addJoin(new Join(baseQueryDtab,
						Table.getTable("ResourceLiveStatus"),
						new String[] { "CollnToResources.RESOURCE_ID" },
						new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN));
				
		// Select Columns
			List<Column> columns = new ArrayList<>();
			// Derived-table columns are addressed by table alias baseQuery and the dotted alias
			// set in getBaseQuery. The output aliases are kept identical to those in
			// getReferenceQuery, so both queries expose the same column names.
			columns.add(new Column("baseQuery", "CollnToResources.RESOURCE_ID",
			"CollnToResources.RESOURCE_ID"));
			columns.add(new Column("baseQuery", "Resource.NAME", "Resource.NAME"));
			columns.add(new Column("baseQuery", "Resource.RESOURCE_ID",
			"Resource.RESOURCE_ID"));
			columns.add(new Column("baseQuery", "Resource.CUSTOMER_ID",
			"Resource.CUSTOMER_ID"));
			columns.add(new Column("baseQuery", "ManagedComputer.AGENT_VERSION",
			"ManagedComputer.AGENT_VERSION"));
			columns.add(new Column("baseQuery", "Resource.DOMAIN_NETBIOS_NAME",
			"Resource.DOMAIN_NETBIOS_NAME"));
			columns.add(new Column("baseQuery", "ManagedComputer.AGENT_INSTALLED_ON",
			"ManagedComputer.AGENT_INSTALLED_ON"));
			columns.add(new Column("baseQuery", "ManagedComputer.AGENT_UPGRADED_ON",
			"ManagedComputer.AGENT_UPGRADED_ON"));
			columns.add(new Column("baseQuery", "ManagedComputer.AGENT_STATUS",
			"ManagedComputer.AGENT_STATUS"));
			columns.add(new Column("baseQuery", "ManagedComputer.REMARKS",
			"ManagedComputer.REMARKS"));
			columns.add(new Column("baseQuery", "BranchOfficeDetails.BRANCH_OFFICE_ID",
			"BranchOfficeDetails.BRANCH_OFFICE_ID"));
			columns.add(new Column("baseQuery", "BranchOfficeDetails.BRANCH_OFFICE_NAME",
			"BranchOfficeDetails.BRANCH_OFFICE_NAME"));
			columns.add(new Column("baseQuery", "BranchOfficeDetails.HAS_MASTERAGENT",
			"BranchOfficeDetails.HAS_MASTERAGENT"));
			columns.add(new Column("AgentContact", "LAST_CONTACT_TIME", "AgentContact.LAST_CONTACT_TIME"));
			columns.add(new Column("AgentContact", "LAST_DS_CONTACT_TIME", "AgentContact.LAST_DS_CONTACT_TIME"));
			columns.add(new Column("Platform", "PLATFORM_NAME", "Platform.PLATFORM_NAME"));
			columns.add(new Column("Platform", "PLATFORM_ID", "Platform.PLATFORM_ID"));
			columns.add(new Column("Computer", "OS_VERSION", "Computer.OS_VERSION"));
			columns.add(new Column("Computer", "OS_PLATFORM", "Computer.OS_PLATFORM"));
			columns.add(new Column("PatchMgmtOSInfo", "SERVICE_PACK", "PatchMgmtOSInfo.SERVICE_PACK"));
			columns.add(new Column("PatchMgmtOSInfo", "OS_NAME", "PatchMgmtOSInfo.OS_NAME"));
			columns.add(new Column("ResourceMACIP", "IP_ADDRESS", "ResourceMACIP.IP_ADDRESS"));
			columns.add(new Column("LiveStatusSettings", "LAST_SYNC_TIME", "LiveStatusSettings.LAST_SYNC_TIME"));
			columns.add(new Column("ResourceLiveStatus", "STATUS", "ResourceLiveStatus.STATUS"));
			columns.add(new Column("ResourceLiveStatus", "STATUS_UPDATE_TIME", "ResourceLiveStatus.STATUS_UPDATE_TIME"));
			columns.add(new Column("DsResource", "NAME","DsResource.NAME"));
			
			// Only the view whose unique id is dsProblemCompExportView, compared ignoring case,
			// gets the distribution server remarks column. getReferenceQuery applies the same
			// test, so the two column lists stay aligned.
			if (viewCtxFromrequest.getUniqueId().equalsIgnoreCase(
			"dsProblemCompExportView")) {
			columns.add(new Column("DisServerDetails", "REMARKS", "DisServerDetails.REMARKS"));
			}
			
		metaQuery.addSelectColumns(columns);
		return metaQuery;
	}

	/**
	 * Builds a single-level query with the same tables, aliases, joins and output aliases as the
	 * meta query, but without the derived table and without the collection, error group and branch
	 * office filters. In this class it is used only as the reference argument to rearrangeJoins.
	 */
	protected SelectQuery getReferenceQuery() {
		SelectQuery refQuery = null;
		// Select CollnToResources
		refQuery = new SelectQueryImpl(Table.getTable("CollnToResources"));
		
		// join PatchDeployedTimeForColln on
		Criteria criteria1 = new Criteria(Column.getColumn(
				"PatchDeployedTimeForColln", "COLLECTION_ID"), Column.getColumn(
				"CollnToResources", "COLLECTION_ID"), QueryConstants.EQUAL);
		
		Criteria criteria2 = new Criteria(Column.getColumn(
				"PatchDeployedTimeForColln", "RESOURCE_ID"), Column.getColumn(
				"CollnToResources", "RESOURCE_ID"), QueryConstants.EQUAL);
		// Unlike getBaseQuery, this join has no collection or error group condition, so the
		// reference query carries no row filter of its own.
		refQuery.addJoin(new Join("CollnToResources",
				"PatchDeployedTimeForColln", criteria1.and(criteria2),
				Join.INNER_JOIN));

		// Join ManagedComputer on RESOURCE_ID join Resource on RESOURCE_ID
		refQuery.addJoin(new Join("CollnToResources", "ManagedComputer",
				new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" },
				Join.INNER_JOIN));
		refQuery.addJoin(new Join("CollnToResources", "Resource",
				new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" },
				Join.INNER_JOIN));

		// join BranchMemberResourceRel on RESOURCE_ID
		// join BranchOfficeDetails on BRANCH_OFFICE_ID
		refQuery.addJoin(new Join("CollnToResources",
				"BranchMemberResourceRel", new String[] { "RESOURCE_ID" },
				new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
		refQuery.addJoin(new Join("BranchMemberResourceRel",
				"BranchOfficeDetails", new String[] { "BRANCH_OFFICE_ID" },
				new String[] { "BRANCH_OFFICE_ID" }, Join.INNER_JOIN));

		// join BranchOfficeDetails on BRANCH_OFFICE_ID join DisServerDetails on
		// BRANCH_OFFICE_ID
		refQuery.addJoin(new Join("BranchOfficeDetails", "DisServerDetails",
				new String[] { "BRANCH_OFFICE_ID" }, new String[] { "BRANCH_OFFICE_ID" },
				Join.INNER_JOIN));

		// Join DisServerDetails on RESOURCE_ID join DsResource on Resource
		// RESOURCE_ID
		Criteria dsResJoinCrit = new Criteria(Column.getColumn(
				"DisServerDetails", "RESOURCE_ID"),
				Column.getColumn("DsResource", "RESOURCE_ID"),
				QueryConstants.EQUAL);
		// This uses the same DsResource alias as getMetaQuery, so DsResource.NAME means the
		// distribution server name in both queries.
		refQuery.addJoin(new Join("DisServerDetails",
				"DisServerDetails", "Resource", "DsResource", dsResJoinCrit,
				Join.INNER_JOIN));
		
		//Get RESOURCEFORSAS details
		refQuery.addJoin(new Join("Resource", "Resource",
				new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" },"Resource","RESOURCEFORSAS",
				Join.INNER_JOIN));
		
		//select join criteria
				//select AgentContact on RESOURCE_ID join PatchMgmtOSInfo on RESOURCE_ID join COMPUTER on RESOURCE_ID join ResourceMACIP on RESOURCE_ID join platform on OS_PLATFORM
		refQuery.addJoin(new Join("CollnToResources",
				"AgentContact",
				new String[] { "RESOURCE_ID" },
				new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
		refQuery.addJoin(new Join("CollnToResources",
				"PatchMgmtOSInfo",
				new String[] { "RESOURCE_ID" },
				new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
		refQuery.addJoin(new Join("CollnToResources",
				"Computer",
				new String[] { "RESOURCE_ID" },
				new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
		refQuery.addJoin(new Join("CollnToResources",
				"ResourceMACIP",
				new String[] { "RESOURCE_ID" },
				new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
		
				refQuery.addJoin(new Join("Computer",
				"Platform",
				new String[] { "OS_PLATFORM" },
				new String[] { "PLATFORM_ID" }, Join.INNER_JOIN));
				
		 //select join LiveStatusSettings and ResourceLiveStatus
		refQuery.addJoin(new Join("Resource",
				"LiveStatusSettings",
				new String[] { "CUSTOMER_ID" },
				new String[] { "CUSTOMER_ID" }, Join.LEFT_JOIN));
		// The left joins match getMetaQuery, so the join types are the same in both queries.
		refQuery.addJoin(new Join("CollnToResources",
				"ResourceLiveStatus",
				new String[] { "RESOURCE_ID" },
				new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN));
		
		//Select Columns
		List<Column> columns = new ArrayList<>();
		// These are the same output aliases as getMetaQuery, although HAS_MASTERAGENT comes after
		// the AgentContact columns here instead of after BRANCH_OFFICE_NAME.
		columns.add(new Column("CollnToResources", "RESOURCE_ID",
		"CollnToResources.RESOURCE_ID"));
		columns.add(new Column("Resource", "NAME", "Resource.NAME"));
		columns.add(new Column("Resource", "RESOURCE_ID",
		"Resource.RESOURCE_ID"));
		columns.add(new Column("Resource", "CUSTOMER_ID",
		"Resource.CUSTOMER_ID"));
		columns.add(new Column("ManagedComputer", "AGENT_VERSION",
		"ManagedComputer.AGENT_VERSION"));
		columns.add(new Column("Resource", "DOMAIN_NETBIOS_NAME",
		"Resource.DOMAIN_NETBIOS_NAME"));
		columns.add(new Column("ManagedComputer", "AGENT_INSTALLED_ON",
		"ManagedComputer.AGENT_INSTALLED_ON"));
		columns.add(new Column("ManagedComputer", "AGENT_UPGRADED_ON",
		"ManagedComputer.AGENT_UPGRADED_ON"));
		columns.add(new Column("ManagedComputer", "AGENT_STATUS",
		"ManagedComputer.AGENT_STATUS"));
		columns.add(new Column("ManagedComputer", "REMARKS",
		"ManagedComputer.REMARKS"));
		columns.add(new Column("BranchOfficeDetails", "BRANCH_OFFICE_ID",
		"BranchOfficeDetails.BRANCH_OFFICE_ID"));
		columns.add(new Column("BranchOfficeDetails", "BRANCH_OFFICE_NAME",
		"BranchOfficeDetails.BRANCH_OFFICE_NAME"));
		columns.add(new Column("AgentContact", "LAST_CONTACT_TIME", "AgentContact.LAST_CONTACT_TIME"));
		columns.add(new Column("AgentContact", "LAST_DS_CONTACT_TIME", "AgentContact.LAST_DS_CONTACT_TIME"));
		columns.add(new Column("BranchOfficeDetails", "HAS_MASTERAGENT",
		"BranchOfficeDetails.HAS_MASTERAGENT"));
		columns.add(new Column("Platform", "PLATFORM_NAME", "Platform.PLATFORM_NAME"));
		columns.add(new Column("Platform", "PLATFORM_ID", "Platform.PLATFORM_ID"));
		columns.add(new Column("Computer", "OS_VERSION", "Computer.OS_VERSION"));
		columns.add(new Column("Computer", "OS_PLATFORM", "Computer.OS_PLATFORM"));
		columns.add(new Column("PatchMgmtOSInfo", "SERVICE_PACK","PatchMgmtOSInfo.SERVICE_PACK"));
		columns.add(new Column("PatchMgmtOSInfo","OS_NAME","PatchMgmtOSInfo.OS_NAME"));	
		columns.add(new Column("ResourceMACIP", "IP_ADDRESS", "ResourceMACIP.IP_ADDRESS"));
		columns.add(new Column("LiveStatusSettings", "LAST_SYNC_TIME", "LiveStatusSettings.LAST_SYNC_TIME"));
		columns.add(new Column("ResourceLiveStatus", "STATUS", "ResourceLiveStatus.STATUS"));
		columns.add(new Column("ResourceLiveStatus", "STATUS_UPDATE_TIME", "ResourceLiveStatus.STATUS_UPDATE_TIME"));
		columns.add(new Column("DsResource", "NAME","DsResource.NAME"));
		// This reads viewCtxFromrequest, so getSelectQuery must have set it, exactly as for
		// getMetaQuery.
		if (viewCtxFromrequest.getUniqueId().equalsIgnoreCase(
		"dsProblemCompExportView")) {
		columns.add(new Column("DisServerDetails", "REMARKS", "DisServerDetails.REMARKS"));
		}
	refQuery.addSelectColumns(columns);	

		return refQuery;
	}

	
	/**
	 * Takes the custom view id from column index 2 of the first ACTableViewConfig row in the
	 * view's configuration DataObject, then returns whatever getSelectQuery builds for this view
	 * context.
	 */
	protected SelectQuery fetchAndCacheSelectQuery(ViewContext viewContext)
			throws Exception {
		DataObject tableViewDO = viewContext.getModel()
				.getViewConfiguration();
		Object customViewId = tableViewDO.getFirstValue("ACTableViewConfig",
				2);
		
		SelectQuery query = getSelectQuery(customViewId, viewContext);

		return query;
	}
	
	/**
	 * Splits the per-request work between the two levels. Customer, getRBCAQuery and
	 * DMViewRetriver criteria go to the inner base query taken out of the meta query, while search
	 * and sorting go to the outer query.
	 */
	@Override
	public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx){
		viewCtx.getUniqueId();
		try{
			// To get the parameter
			HttpServletRequest request = viewCtx.getRequest();
			
			// getBaseQueryFromMetaQuery is inherited. The customer criterion needs the inner query
			// because the plain Resource alias exists only there; the outer query sees Resource
			// only as DsResource and RESOURCEFORSAS.
			SelectQuery baseQuery = getBaseQueryFromMetaQuery(selectQuery);
			if(CustomerInfoUtil.getInstance().isMSP() || CustomerInfoUtil.getInstance().isSASAndMSP()){
				// If MSP or SAS MSP, skip the default customer id criteria
				CustomerInfoThreadLocal.setSkipCustomerFilter("true");
				// And add customer id criterion
				Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
				// For example, a current customer id of 3 gives the condition Resource.CUSTOMER_ID
				// = 3 on the base query. This is set before getRBCAQuery and
				// DMViewRetriver.criteria run on the same query.
				Criteria customerIdCrit = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"),customerId, QueryConstants.EQUAL);
				baseQuery.setCriteria(customerIdCrit);
			}
			// Search runs only when both SEARCH_COLUMN and SEARCH_VALUE are present and non-empty;
			// for example, SEARCH_VALUE="" skips it. The search is set on the outer query, which
			// exposes the dotted aliases such as Resource.NAME.
			if(request.getParameter("SEARCH_COLUMN")!=null&& request.getParameter("SEARCH_COLUMN").length()>0 
					&& request.getParameter("SEARCH_VALUE")!=null&& request.getParameter("SEARCH_VALUE").length()>0){
				this.setSearchCriteria(selectQuery, viewCtx);
			}
			// Both calls take and return the base query, in a fixed order: first the getRBCAQuery
			// filter, then the view's own criteria from DMViewRetriver.
			baseQuery = getRBCAQuery(baseQuery,viewCtx);
			baseQuery = DMViewRetriver.criteria(baseQuery,viewCtx);	
			// Sorting is applied to the outer query, whose column aliases match the view's column
			// names.
			this.setColumnSort(selectQuery, viewCtx);
			
			// Logs the full SQL of the outer query for every view load, keyed by the view's unique
			// id.
			apdlogger.log(Level.INFO, "View Name : {0} SelectQuery: {1}", new Object[]{viewCtx.getUniqueId(), RelationalAPI.getInstance().getSelectSQL(selectQuery)});
	
		}catch(Exception e){
			// Any failure is logged and rethrown, so the view never runs without the criteria,
			// for example with the customer filter but without the RBCA filter.
			apdlogger.log(Level.INFO, "View Name : {0} ", viewCtx.getUniqueId());
			apdlogger.log(Level.SEVERE, "Exeception Occured in ", e);
			// The exception is wrapped as unchecked because this override declares no checked
			// exceptions.
			throw new RuntimeException(e);
		}
	}
}
