/*
 * Builds the list of managed computers whose patch download failed for one collection, as a query
 * over a query. getSelectQuery first checks the view parameters and user access. getBaseQuery then
 * selects distinct matching resource ids, with service pack and last sync time, from the request
 * parameters. getMetaQuery wraps that result as the derived table "baseQuery" and joins
 * per-machine details onto it, while getReferenceQuery builds a flat equivalent that goes with it
 * to the inherited rearrangeJoins. setCriteria later adds search and sort to the returned query
 * and logs its SQL; the builder methods catch and log their own exceptions.
 */
package com.me.uems.patch_mgmt.deployment.troubleshooting.webclient;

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
import com.me.dc.configuration.api.v1.util.ConfigurationUtil;
import com.me.uems.patch_mgmt.deployment.troubleshooting.constants.DeploymentTSConstants;
import com.me.uems.patch_mgmt.deployment.troubleshooting.util.DeploymentTroubleShootingOPQueriesUtil;
import com.me.uems.patch_mgmt.deployment.troubleshooting.webclient.Util.DeploymentViewControllerUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * View controller for the download-failed machine list; it supplies the query pieces that the
 * inherited meta-query framework assembles and runs.
 */
public class DownloadFailedResourceViewTSOnPremiseViewController extends DCMetaQueryVRAction{
	private static Logger out = Logger.getLogger(DownloadFailedResourceViewTSOnPremiseViewController.class.getName());
	
	/**
	 * Validation runs before any query is built, so a rejected request throws from here instead of
	 * returning a query. The result is the query from rearrangeJoins when it returns one,
	 * otherwise the meta query over the derived table.
	 */
	public SelectQuery getSelectQuery(Object customViewId,ViewContext viewCtx) throws Exception {
		new DeploymentViewControllerUtil().validateTSViewParamsAndUserAccess(viewCtx);
		SelectQuery metaQuery = null;
		SelectQuery subQuery = getBaseQuery(viewCtx);
		// The alias "baseQuery" is the table name that getMetaQuery uses to read SERVICE_PACK and
		// LAST_SYNC_TIME back out of this derived table, so both places must change together.
		DerivedTable subQueryTable = new DerivedTable("baseQuery", subQuery);
		metaQuery = getMetaQuery(subQueryTable);
		// The reference query reads the same request parameters as the base query, so both filter
		// the same collection, patch or file, and language.
		SelectQuery referenceQuery = getReferenceQuery(viewCtx);
		SelectQuery interChangedQuery = rearrangeJoins(metaQuery, referenceQuery, viewCtx);
		if(interChangedQuery != null){
			metaQuery = interChangedQuery;
		}	
		return metaQuery;
	}

	protected SelectQuery getBaseQuery(ViewContext viewCtx) {
		final String methodName="getBaseQuery";
		SelectQuery selectQuery = null;
		try{
			// Defaults to -1 when the request has no collectionID; a non-numeric value makes
			// parseLong throw, which the catch below logs, and the method then returns null.
			Long collectionID = -1L;
			if (viewCtx.getRequest().getParameter("collectionID") != null) {
				collectionID = Long.parseLong(viewCtx.getRequest().getParameter("collectionID"));
			}
			Long customerID = -1L;
			customerID = CustomerInfoUtil.getInstance().getCustomerId();
			boolean isAPD=false;
			// collectionID is either -1 or a parsed value at this point, so the APD check runs on
			// every request, with -1 when the parameter was absent.
			if(collectionID!=null){
				isAPD=new ConfigurationUtil().isAPDCollection(collectionID);
			}
			String redirectViewName = viewCtx.getRequest().getParameter("viewContext");
			// Every join below is rooted at CollnToResources, so each inner join removes resources
			// that have no matching row in the joined table.
			selectQuery = new SelectQueryImpl(Table.getTable("CollnToResources"));
			Criteria collnToCustomerRelCriteria =new Criteria(new Column("CollnToResources", "COLLECTION_ID"),new Column("CollnToCustomerRel", "COLLECTION_ID"),QueryConstants.EQUAL);
			// Pins CollnToCustomerRel to the requested collection id, so only resources of that
			// one collection survive this join.
			collnToCustomerRelCriteria=collnToCustomerRelCriteria.and(new Criteria(new Column("CollnToCustomerRel", "COLLECTION_ID"),collectionID,QueryConstants.EQUAL));
			selectQuery.addJoin(new Join("CollnToResources", "CollnToCustomerRel", collnToCustomerRelCriteria, Join.INNER_JOIN));
			Criteria patchdeployedtimeforCollnCriteria =new Criteria(new Column("CollnToResources", "COLLECTION_ID"),new Column("PatchDeployedTimeForColln","COLLECTION_ID"),QueryConstants.EQUAL);
			patchdeployedtimeforCollnCriteria=patchdeployedtimeforCollnCriteria.and(new Column("CollnToResources", "RESOURCE_ID"),new Column("PatchDeployedTimeForColln","RESOURCE_ID"),0);
			// Matches deployment rows on both collection and resource, and keeps only those whose
			// PRE_ERROR_GROUP_ID equals the download-failure id, which limits the list to download
			// failures.
			patchdeployedtimeforCollnCriteria=patchdeployedtimeforCollnCriteria.and(new Column("PatchDeployedTimeForColln","PRE_ERROR_GROUP_ID"),DeploymentTSConstants.PATCH_DOWNLOAD_FAILURE_ID,0);
			selectQuery.addJoin(new Join("CollnToResources", "PatchDeployedTimeForColln", patchdeployedtimeforCollnCriteria, Join.INNER_JOIN));

			//Table for OS_Name and SP
			selectQuery.addJoin( new Join("CollnToResources", "PatchMgmtOSInfo", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" },
					Join.INNER_JOIN));
				
			Criteria managedComputerCriteria =new Criteria(new Column("CollnToResources", "RESOURCE_ID"),new Column("ManagedComputer","RESOURCE_ID"),QueryConstants.EQUAL);
			// Only computers whose MANAGED_STATUS is 61 are kept.
			managedComputerCriteria=managedComputerCriteria.and(new Criteria(new Column("ManagedComputer", "MANAGED_STATUS"),Integer.valueOf(61) ,QueryConstants.EQUAL));
			selectQuery.addJoin(new Join("CollnToResources", "ManagedComputer", managedComputerCriteria, Join.INNER_JOIN));

			// For Affected patch status
			Criteria affectedPatchStatusCriteria =new Criteria(new Column("CollnToResources", "RESOURCE_ID"),new Column("AffectedPatchStatus","RESOURCE_ID"),QueryConstants.EQUAL);									
			// Only resources with an AffectedPatchStatus row whose STATUS_ID is 202 are kept.
			affectedPatchStatusCriteria=affectedPatchStatusCriteria.and(new Criteria(new Column("AffectedPatchStatus","STATUS_ID"),Integer.valueOf(202),QueryConstants.EQUAL));
			selectQuery.addJoin(new Join("CollnToResources", "AffectedPatchStatus", affectedPatchStatusCriteria, Join.INNER_JOIN));
			// The helper receives the collection, customer and APD flag and returns the query, so
			// the result is reassigned. It runs after the joins above, which it may reference.
			selectQuery=DeploymentTroubleShootingOPQueriesUtil.getSelectQueryForDownloadFailed(selectQuery, collectionID, customerID, isAPD);
			//Table for Last_sync_time
			selectQuery.addJoin( new Join("CollnToCustomerRel", "LiveStatusSettings", new String[] { "CUSTOMER_ID" }, new String[] { "CUSTOMER_ID" },
									Join.INNER_JOIN));
			// The LiveStatusSettings join just above hangs off CollnToCustomerRel.CUSTOMER_ID, so
			// it relies on the CollnToCustomerRel join added earlier; this call then adds the
			// joins that differ between APD and other deployments.
			selectQuery=DeploymentTroubleShootingOPQueriesUtil.joinTablesBasedOnDeploymentTypeForMachineView(selectQuery, isAPD);
			Long patchOrFileId=null;
			// languageId falls back to 0 when the parameter is absent.
			int languageId = viewCtx.getRequest().getParameter("languageId") != null ? Integer.parseInt(viewCtx.getRequest().getParameter("languageId")) : 0;
		 	// patchId takes precedence over fileId; if neither is present, null is passed on as
		 	// the id.
		 	if(viewCtx.getRequest().getParameter("patchId")!=null){
		 		patchOrFileId= Long.parseLong(viewCtx.getRequest().getParameter("patchId"));
		 	}
		 	else if(viewCtx.getRequest().getParameter("fileId")!=null){
		 		patchOrFileId=Long.parseLong(viewCtx.getRequest().getParameter("fileId"));	
		 	}
		 	// The store-location join depends on which view the request came from (viewContext),
		 	// the chosen id and the language.
		 	selectQuery=DeploymentTroubleShootingOPQueriesUtil.patchOrFileStoreLocationTableJoin(selectQuery, redirectViewName, patchOrFileId, languageId);
			//add required columns
			Column resourceIdCol = new Column("CollnToResources", "RESOURCE_ID", "CollnToResources.RESOURCE_ID");
			// The aliases use dotted "Table.COLUMN" names because the outer query refers to these
			// derived-table columns by exactly these strings.
			Column servicePackCol = new Column("PatchMgmtOSInfo", "SERVICE_PACK", "PatchMgmtOSInfo.SERVICE_PACK");
			Column lastSyncTimeCol = new Column("LiveStatusSettings", "LAST_SYNC_TIME", "LiveStatusSettings.LAST_SYNC_TIME");

			// The alias is set again on the column that distinct() returns, so the derived table
			// exposes it as "CollnToResources.RESOURCE_ID", the key every join in getMetaQuery
			// uses.
			resourceIdCol = resourceIdCol.distinct();
			resourceIdCol.setColumnAlias("CollnToResources.RESOURCE_ID");
				//add columns
			selectQuery.addSelectColumn(resourceIdCol);
			selectQuery.addSelectColumn(servicePackCol);
			selectQuery.addSelectColumn(lastSyncTimeCol);
		}
		catch(Exception e){
			// Errors are logged, not rethrown, so the caller may get null or a query with only
			// part of its joins and columns.
			out.log(Level.SEVERE, "Exeception Occured in "+methodName, e);
		}
		return selectQuery;
	}
	
	
	/**
	 * Reads the value at column index 2 of ACTableViewConfig from the view configuration and
	 * passes it on as the custom view id. A new query is built through getSelectQuery on every
	 * call.
	 */
	protected SelectQuery fetchAndCacheSelectQuery(final ViewContext viewContext) throws Exception {
		final DataObject tableViewDO = viewContext.getModel().getViewConfiguration();
		final Object customViewId = tableViewDO.getFirstValue("ACTableViewConfig", 2);
		final SelectQuery query = this.getSelectQuery(customViewId,viewContext);
		return query;
	}
	
	/**
	 * Adds search and sort to the query produced by getSelectQuery, then logs its SQL; any
	 * exception is logged, and the query keeps whatever was already applied to it.
	 */
	@Override
	public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
		final String methodName="setCriteria";
		HttpServletRequest request = viewCtx.getRequest();
		try{
		// Search is applied only when both SEARCH_COLUMN and SEARCH_VALUE are present and
		// non-empty; a column without a value, or the reverse, is ignored.
		if ((request.getParameter("SEARCH_COLUMN") != null && request.getParameter("SEARCH_COLUMN").length() > 0) && (request.getParameter("SEARCH_VALUE") != null && request.getParameter("SEARCH_VALUE").length() > 0)) {
			setSearchCriteria(selectQuery, viewCtx);
		}
		// Sorting is applied whether or not a search was set.
		setColumnSort(selectQuery, viewCtx);

		// The SQL string is built only for the INFO log; if rendering fails, search and sort have
		// already been applied to selectQuery.
		String selQuery = RelationalAPI.getInstance().getSelectSQL(selectQuery);
		out.log(Level.INFO, "Query for  Download Failed Resource view : {0}" , selQuery); //NO I18N	
		}
		catch(Exception e){
			out.log(Level.SEVERE, "Exeception Occured in "+methodName, e);
		}
   }

	/**
	 * The outer query takes resource ids from the derived table and inner-joins the detail tables
	 * on them, so a resource missing any of these rows is not listed.
	 */
	protected SelectQuery getMetaQuery(DerivedTable baseQueryDtab){
		final String methodName="getMetaQuery";
		SelectQuery selectQuery = new SelectQueryImpl(baseQueryDtab);
			
			try{
				// The derived-table side of each join is the alias "CollnToResources.RESOURCE_ID"
				// set in getBaseQuery, not a plain RESOURCE_ID column.
				selectQuery.addJoin( new Join(baseQueryDtab,Table.getTable("Resource") , new String[] { "CollnToResources.RESOURCE_ID" }, new String[] { "RESOURCE_ID" },
					Join.INNER_JOIN));
				
				
				
				selectQuery.addJoin( new Join(baseQueryDtab,Table.getTable("AgentContact") , new String[] { "CollnToResources.RESOURCE_ID" }, new String[] { "RESOURCE_ID" },
						Join.INNER_JOIN));
					
				//joins for Computer Table which has OS_NAME info
					
				selectQuery.addJoin( new Join(baseQueryDtab,Table.getTable("Computer") , new String[] { "CollnToResources.RESOURCE_ID" }, new String[] { "RESOURCE_ID" },
							Join.INNER_JOIN));
				
				//joins for Branch OfficeName
				
				selectQuery.addJoin(new Join(baseQueryDtab,Table.getTable("BranchMemberResourceRel"), new String[] {"CollnToResources.RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));
				// BranchOfficeDetails is reached through BranchMemberResourceRel, so this join has
				// to come after the join that adds that table.
				selectQuery.addJoin(new Join("BranchMemberResourceRel", "BranchOfficeDetails", new String[] {"BRANCH_OFFICE_ID"}, new String[] {"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
				selectQuery.addJoin( new Join(baseQueryDtab,Table.getTable("ResourceLiveStatus") , new String[] { "CollnToResources.RESOURCE_ID" }, new String[] { "RESOURCE_ID" },
												Join.INNER_JOIN));
				
				//Select columns
				Column resourceNameCol = new Column("Resource", "NAME", "Resource.NAME");
				Column resourceDomainNetBiosNameCol = new Column("Resource", "DOMAIN_NETBIOS_NAME", "Resource.DOMAIN_NETBIOS_NAME");
	            Column lastContactTimeCol = new Column("AgentContact", "LAST_CONTACT_TIME", "AgentContact.LAST_CONTACT_TIME");
	            Column branchOfficeNameCol = new Column("BranchOfficeDetails", "BRANCH_OFFICE_NAME","BranchOfficeDetails.BRANCH_OFFICE_NAME");

				Column osNameCol = new Column("Computer", "OS_NAME", "Computer.OS_NAME");
				// SERVICE_PACK and LAST_SYNC_TIME are not joined again here; they are read from
				// the derived table by their alias names.
				Column servicePackCol = new Column("baseQuery", "PatchMgmtOSInfo.SERVICE_PACK", "PatchMgmtOSInfo.SERVICE_PACK");
				Column osPlatformCol = new Column("Computer", "OS_PLATFORM", "Computer.OS_PLATFORM");
				Column statusCol = new Column("ResourceLiveStatus", "STATUS", "ResourceLiveStatus.STATUS");
				Column statusUpdateTimeCol =new Column("ResourceLiveStatus", "STATUS_UPDATE_TIME", "ResourceLiveStatus.STATUS_UPDATE_TIME");
				Column lastSyncTimeCol =new Column("baseQuery", "LiveStatusSettings.LAST_SYNC_TIME", "LiveStatusSettings.LAST_SYNC_TIME");
				// The resource id is read from the joined Resource table rather than from the
				// derived table's distinct column.
				Column resourceIDCol=new Column("Resource","RESOURCE_ID","Resource.RESOURCE_ID");

				selectQuery.addSelectColumn(resourceNameCol);
				selectQuery.addSelectColumn(resourceDomainNetBiosNameCol);
				selectQuery.addSelectColumn(lastContactTimeCol);
				selectQuery.addSelectColumn(branchOfficeNameCol);
	
				selectQuery.addSelectColumn(osNameCol);
				selectQuery.addSelectColumn(servicePackCol);
				selectQuery.addSelectColumn(osPlatformCol);
				selectQuery.addSelectColumn(statusCol);
				selectQuery.addSelectColumn(statusUpdateTimeCol);
				selectQuery.addSelectColumn(lastSyncTimeCol);
				selectQuery.addSelectColumn(resourceIDCol);
	
				}
			catch(Exception e){
				// On failure the query is returned with only the joins and columns added before
				// the exception.
				out.log(Level.SEVERE, "Exeception Occured in"+methodName, e);
				}
		return selectQuery;
	}

	 /**
	  * The no-argument overload returns null; getSelectQuery calls the ViewContext overload below.
	  */
	 protected SelectQuery getReferenceQuery() {
			return null;
	}
	 
	 
	 /**
	  * Builds one flat query with the same filters as getBaseQuery, but joins the detail tables
	  * straight to CollnToResources instead of going through a derived table.
	  */
	 protected SelectQuery getReferenceQuery(ViewContext viewCtx){
		 final String methodName="getReferenceQuery";
			SelectQuery selectQuery=null;
			try{
			String redirectViewName = viewCtx.getRequest().getParameter("viewContext");
			Long collectionID = -1L;
			if (viewCtx.getRequest().getParameter("collectionID") != null) {
				collectionID = Long.parseLong(viewCtx.getRequest().getParameter("collectionID"));
			}
			Long customerID = -1L;
			customerID = CustomerInfoUtil.getInstance().getCustomerId();
			boolean isAPD=false;
			if(collectionID!=null){
				isAPD=new ConfigurationUtil().isAPDCollection(collectionID);
			}
			selectQuery = new SelectQueryImpl(Table.getTable("CollnToResources"));
			Criteria collnToCustomerRelCriteria =new Criteria(new Column("CollnToResources", "COLLECTION_ID"),new Column("CollnToCustomerRel", "COLLECTION_ID"),QueryConstants.EQUAL);
			collnToCustomerRelCriteria=collnToCustomerRelCriteria.and(new Criteria(new Column("CollnToCustomerRel", "COLLECTION_ID"),collectionID,QueryConstants.EQUAL));
			selectQuery.addJoin(new Join("CollnToResources", "CollnToCustomerRel", collnToCustomerRelCriteria, Join.INNER_JOIN));
			Criteria patchdeployedtimeforCollnCriteria =new Criteria(new Column("CollnToResources", "COLLECTION_ID"),new Column("PatchDeployedTimeForColln","COLLECTION_ID"),QueryConstants.EQUAL);
			patchdeployedtimeforCollnCriteria=patchdeployedtimeforCollnCriteria.and(new Column("CollnToResources", "RESOURCE_ID"),new Column("PatchDeployedTimeForColln","RESOURCE_ID"),0);
			patchdeployedtimeforCollnCriteria=patchdeployedtimeforCollnCriteria.and(new Column("PatchDeployedTimeForColln","PRE_ERROR_GROUP_ID"),DeploymentTSConstants.PATCH_DOWNLOAD_FAILURE_ID,0);
			selectQuery.addJoin(new Join("CollnToResources", "PatchDeployedTimeForColln", patchdeployedtimeforCollnCriteria, Join.INNER_JOIN));
			// Resource is joined directly here, whereas the meta query joins it to the derived
			// table.
			selectQuery.addJoin(new Join("CollnToResources", "Resource", new String[] { "RESOURCE_ID" },new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));

			Criteria managedComputerCriteria =new Criteria(new Column("CollnToResources", "RESOURCE_ID"),new Column("ManagedComputer","RESOURCE_ID"),QueryConstants.EQUAL);
			managedComputerCriteria=managedComputerCriteria.and(new Criteria(new Column("ManagedComputer", "MANAGED_STATUS"),Integer.valueOf(61) ,QueryConstants.EQUAL));
			selectQuery.addJoin(new Join("CollnToResources", "ManagedComputer", managedComputerCriteria, Join.INNER_JOIN));
			selectQuery.addJoin(new Join("CollnToResources", "AgentContact", new String[] { "RESOURCE_ID" },new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
			selectQuery.addJoin(new Join("CollnToResources", "Computer", new String[] { "RESOURCE_ID" },new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
			selectQuery.addJoin( new Join("CollnToResources", "PatchMgmtOSInfo", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" },
					Join.INNER_JOIN));
			// For Affected patch status
			Criteria affectedPatchStatusCriteria =new Criteria(new Column("CollnToResources", "RESOURCE_ID"),new Column("AffectedPatchStatus","RESOURCE_ID"),QueryConstants.EQUAL);									
			affectedPatchStatusCriteria=affectedPatchStatusCriteria.and(new Criteria(new Column("AffectedPatchStatus","STATUS_ID"),Integer.valueOf(202),QueryConstants.EQUAL));
			selectQuery.addJoin(new Join("CollnToResources", "AffectedPatchStatus", affectedPatchStatusCriteria, Join.INNER_JOIN));
			// The same download-failed helper and arguments as in getBaseQuery keep the two
			// queries filtering the same rows.
			selectQuery=DeploymentTroubleShootingOPQueriesUtil.getSelectQueryForDownloadFailed(selectQuery, collectionID, customerID, isAPD);
			// Adds the same APD-dependent joins as in getBaseQuery.
			DeploymentTroubleShootingOPQueriesUtil.joinTablesBasedOnDeploymentTypeForMachineView(selectQuery, isAPD);
			Long patchOrFileId=null;
			int languageId = viewCtx.getRequest().getParameter("languageId") != null ? Integer.parseInt(viewCtx.getRequest().getParameter("languageId")) : 0;
			if(viewCtx.getRequest().getParameter("patchId")!=null){
				patchOrFileId= Long.parseLong(viewCtx.getRequest().getParameter("patchId"));
			}
			else if(viewCtx.getRequest().getParameter("fileId")!=null){
				patchOrFileId=Long.parseLong(viewCtx.getRequest().getParameter("fileId"));	
			}
			// patchId again takes precedence over fileId, and languageId defaults to 0, matching
			// getBaseQuery.
			selectQuery=DeploymentTroubleShootingOPQueriesUtil.patchOrFileStoreLocationTableJoin(selectQuery, redirectViewName, patchOrFileId, languageId);
			//Join for Branch Office Name
			selectQuery.addJoin( new Join("CollnToResources", "BranchMemberResourceRel", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" },
					Join.INNER_JOIN));
			// As in getMetaQuery, BranchOfficeDetails is joined through BranchMemberResourceRel.
			selectQuery.addJoin( new Join("BranchMemberResourceRel", "BranchOfficeDetails", new String[] { "BRANCH_OFFICE_ID" }, new String[] { "BRANCH_OFFICE_ID" },
					Join.INNER_JOIN));
			
			//Join for Last Status and Status updated time
			selectQuery.addJoin( new Join("CollnToResources", "ResourceLiveStatus", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" },
							Join.INNER_JOIN));			
			
			// Attaching Columns
			Column resourceName =new Column("Resource","NAME","Resource.NAME");
			// This query has no LiveStatusSettings join and no LAST_SYNC_TIME column, and its
			// resource id is not marked distinct, unlike the meta query.
			Column resourceDomainNetBoisName =new Column("Resource","DOMAIN_NETBIOS_NAME","Resource.DOMAIN_NETBIOS_NAME");
			Column lastContactTime =new Column("AgentContact","LAST_CONTACT_TIME","AgentContact.LAST_CONTACT_TIME");
			Column branchOfficeName =new Column("BranchOfficeDetails","BRANCH_OFFICE_NAME","BranchOfficeDetails.BRANCH_OFFICE_NAME");
			Column osName=new Column("Computer","OS_NAME","Computer.OS_NAME");
			Column servicePack=new Column("PatchMgmtOSInfo","SERVICE_PACK","PatchMgmtOSInfo.SERVICE_PACK");
			Column osPlatformCol = new Column("Computer", "OS_PLATFORM", "Computer.OS_PLATFORM");
			Column resourceIdCol = new Column("Resource", "RESOURCE_ID", "Resource.RESOURCE_ID");
			Column statusCol=new Column("ResourceLiveStatus","STATUS","ResourceLiveStatus.STATUS");
			Column statusUpdateTimeCol=new Column("ResourceLiveStatus","STATUS_UPDATE_TIME","ResourceLiveStatus.STATUS_UPDATE_TIME");
			selectQuery.addSelectColumn(resourceName);
	        selectQuery.addSelectColumn(resourceDomainNetBoisName);
	        selectQuery.addSelectColumn(lastContactTime);
	        selectQuery.addSelectColumn(branchOfficeName);
	        selectQuery.addSelectColumn(osName);
	        selectQuery.addSelectColumn(servicePack);
	        selectQuery.addSelectColumn(osPlatformCol);
	        selectQuery.addSelectColumn(resourceIdCol);
	        selectQuery.addSelectColumn(statusCol);
	        selectQuery.addSelectColumn(statusUpdateTimeCol);}
			catch(Exception e){
				// Errors are logged and the query is returned in whatever state it reached: null
				// if building failed before the root table was created.
				out.log(Level.SEVERE, "Exeception Occured in"+methodName, e);
		     }
			return selectQuery;}
	
}
