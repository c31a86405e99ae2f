/*
 * Supplies the candidate values that a patch view's column filter offers to the user. The
 * dispatcher resolves the column ID to a column alias and hands the request to a helper for that
 * alias. Most helpers build a SelectQuery scoped by customer, user role and the request's search
 * inputs, then turn the matching rows into maps with "searchValue" and "displayValue" keys. The
 * language and download-status helpers build their list in memory and page it themselves, treating
 * offset as 1-based. The approve-status helper builds its list in memory and uses offset only as a
 * cutoff. Paging and filter inputs all come from the filterMap given to the dispatcher.
 */
package com.adventnet.sym.webclient.patch;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.patch.epm.EPMCriteriaProvider;
import com.adventnet.sym.server.patch.epm.EPMDataProvider;
import com.adventnet.sym.server.patch.filter.PatchFilterUtil;
import com.adventnet.sym.server.patch.util.PatchConstants;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.webclient.inventory.InventoryViewFilterColValueFetchImpl;
import com.me.dc.customgroup.core.CustomGroupCoreUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.authentication.UserMgmtUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.reportcriteria.CriteriaColumnValue;
import com.me.uems.patch_mgmt.common.factory.PatchAPIFactoryProvider;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONObject;
import com.me.devicemanagement.framework.server.util.DBUtil;

/**
 * Implements CriteriaColumnValue for patch views. Each returned element is a map whose searchValue
 * is what the filter matches on and whose displayValue is the label shown, and for most
 * query-backed columns the two are the same string.
 */
public class PatchViewFilterColValueFetchImpl implements CriteriaColumnValue {
	
	private Logger logger = Logger.getLogger(this.getClass().getName());

	/**
	 * Routes on the column alias, matched case-insensitively against the full Table.COLUMN form
	 * and the short aliases some views use (such as "psl." or "cr1."), so one helper serves every
	 * view that shows the same column. An alias with no branch, or a null alias, falls through and
	 * returns the empty list.
	 */
	@Override
	public List getColumnBrowseValues(Long columnID, Long viewID, Map filterMap, Long loginID) {
		// Only used for the branch-office column, whose values come from the inventory
		// implementation's user-mapped office list.
		InventoryViewFilterColValueFetchImpl dc = new InventoryViewFilterColValueFetchImpl();
		List searchValues = new ArrayList();
		try {
			// customSearchValues carries exact values to look up. Helpers turn it into an IN
			// criterion, and in several of them a non-empty list makes them ignore the free-text
			// filter.
			List customSearchValuesList = (List)filterMap.get("customSearchValues");
			Integer offset = (Integer) filterMap.get("offset");
			Integer limit = (Integer) filterMap.get("limit");
			String filter =(String)filterMap.get("filter");
			// The Range is used by the query-backed helpers. The language and download-status
			// helpers get the raw offset and limit instead and page their in-memory lists.
			Range range = new Range(offset,limit);
			JSONObject columnDetails = new JSONObject();
			// With a null columnID, columnDetails stays an empty JSONObject, so displayName is
			// null and the alias is whatever getColumnAliasName yields for an empty object.
			if(columnID != null) {
				columnDetails = PatchFilterUtil.getInstance().getColumnDetails(String.valueOf(columnID));
			}
			String columnAlias =PatchFilterUtil.getInstance().getColumnAliasName(columnDetails);	
			// displayName is read only by the Product/application branch, to tell the hardware
			// column apart from the application column.
			String displayName = columnDetails.has("displayName") ? columnDetails.get("displayName").toString() : null;
			if (columnAlias != null && (columnAlias.equalsIgnoreCase("BranchOfficeDetails.BRANCH_OFFICE_NAME") || columnAlias.equalsIgnoreCase("bod.BRANCH_OFFICE_NAME"))) {
				return dc.getUserMappedROList(loginID, range, filter, customSearchValuesList);
			} else if (columnAlias != null && (columnAlias.equalsIgnoreCase("PatchStoreLocation.STATUS_ID") || columnAlias.equalsIgnoreCase("psl.STATUS_ID"))) {
				return getDownloadStatusDetails(limit,offset,filter,customSearchValuesList);
			} else if (columnAlias != null && (columnAlias.equalsIgnoreCase("CustomResource.NAME") || columnAlias.equalsIgnoreCase("cr.NAME") || columnAlias.equalsIgnoreCase("Resource.CUSTOMGROUPNAME") || columnAlias.equalsIgnoreCase("cr1.NAME") || columnAlias.equalsIgnoreCase("CustomResource_Alias.NAME"))) {
				return getUserMappedCGList(loginID,range,filter,customSearchValuesList);
			} else if (columnAlias != null && (columnAlias.equalsIgnoreCase("PMPatchLocation.LANGUAGEID") || columnAlias.equalsIgnoreCase("ppl.LANGUAGEID"))) {
				// Both language aliases (patch location and OS language) use the same list of
				// languages present in the network.
				return langInNetworkList(offset,limit,filter,customSearchValuesList);
			} else if (columnAlias != null && (columnAlias.equalsIgnoreCase("OSLanguage.LANGUAGEID") || columnAlias.equalsIgnoreCase("osl.LANGUAGEID"))) {
				return langInNetworkList(offset,limit,filter,customSearchValuesList);
			} else if (columnAlias != null && (columnAlias.equalsIgnoreCase("Product.NAME") || columnAlias.equalsIgnoreCase("pr.NAME") || columnAlias.equalsIgnoreCase("Patch.APPNAME"))) {
				// For the column whose display key is "dc.common.HARDWARES", false is passed to
				// getDriverBiosCriteria; every other application column passes true.
				if(displayName != null && displayName.equalsIgnoreCase("dc.common.HARDWARES")) {
					return applicationDetails(loginID,range,filter,customSearchValuesList,Boolean.FALSE);
				}else{
					return applicationDetails(loginID,range,filter,customSearchValuesList,Boolean.TRUE);
				} 
			} else if (columnAlias != null && columnAlias.equalsIgnoreCase("Collection.COLLECTION_NAME")) { //deployment policy in deployment status filter, here Alias of collectionName and deployName is COLLECTION_NAME alone
				return deployNameDetails(range,filter,customSearchValuesList);
			} else if (columnAlias != null && columnAlias.equalsIgnoreCase("TaskDetails.TASKNAME")) { //created task filter
				return taskDetail(loginID,range,filter,"TaskDetails.TASKNAME",customSearchValuesList);
			} else if (columnAlias != null && columnAlias.equalsIgnoreCase("AaaUser.FIRST_NAME")) { //created by filter
				return taskDetail(loginID,range,filter,"AaaUser.FIRST_NAME",customSearchValuesList);
			} else if (columnAlias != null && columnAlias.equalsIgnoreCase("ResourceMACIP.IP_ADDRESS")) { //IP address filter
				return getResourceIPAddrOrMACAddr(range,filter,"ResourceMACIP.IP_ADDRESS",customSearchValuesList);
			} else if (columnAlias != null && columnAlias.equalsIgnoreCase("ResourceMACIP.MAC_ADDRESS")) { //MAC address filter
				return getResourceIPAddrOrMACAddr(range,filter,"ResourceMACIP.MAC_ADDRESS",customSearchValuesList);
			} else if (columnAlias != null && columnAlias.equalsIgnoreCase("DeploymentTemplates.TEMPLATE_NAME")) { //Deployment template filter
				return getDeployemtPolicy(range,filter,customSearchValuesList);
			}else if (columnAlias != null && columnAlias.equalsIgnoreCase("PatchMgmtOSInfo.OS_NAME")){ //OSName filter
				return getDetailsFromPatchMgmtOSInfo(loginID,range,filter,columnAlias);
			}else if (columnAlias != null && columnAlias.equalsIgnoreCase("PatchMgmtOSInfo.SERVICE_PACK")){ //OSServicepack filter
				return getDetailsFromPatchMgmtOSInfo(loginID,range,filter,columnAlias);
			}
			// Kept outside the else-if chain, but every earlier branch returns, so this is reached
			// only when no other alias matched. It is the only branch that uses viewID.
			if((columnAlias != null && columnAlias.equalsIgnoreCase("cps.STATUS_ID")) || (columnAlias != null && columnAlias.equalsIgnoreCase("CustomerPatchStatus.STATUS_ID"))) { // Approve status filter
				return getApproveStatusColumns(offset,viewID,customSearchValuesList);
			}

		}catch (Exception ex) {
			// Helpers declared with throws Exception (deployment template, IP/MAC, task and
			// OS-info lookups) fail into this handler, and the caller then gets the empty list.
			ex.printStackTrace();
		}
		
		// Empty when the alias matched nothing or a helper threw.
		return searchValues;
	}
	/**
	 * Lists deployment template names. The inner joins through CollnToDeployTemplate and
	 * CollnToResources to Resource keep only templates tied to a collection that has resources,
	 * and they bring in Resource.CUSTOMER_ID for customer scoping.
	 */
	private List getDeployemtPolicy(Range range,String filter,List customSearchValuesList) throws Exception {
		List data = new ArrayList();
		String tableName = "DeploymentTemplates";		
		Criteria criteria = null;

		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DeploymentTemplates"));
		Join deploymentTemplatesInnerJoin = new Join("DeploymentTemplates","CollnToDeployTemplate", new String[]{"TEMPLATE_ID"},new String[]{"TEMPLATE_ID"}, Join.INNER_JOIN);
		selectQuery.addJoin(deploymentTemplatesInnerJoin);
		Join CollnToDeployTemplateInnerJoin = new Join("CollnToDeployTemplate", "CollnToResources", new String[] {"COLLECTION_ID" },new String[] { "COLLECTION_ID" }, Join.INNER_JOIN);
		selectQuery.addJoin(CollnToDeployTemplateInnerJoin);
		Join CollnToResourcesInnerJoin = new Join("CollnToResources", "Resource", new String[] { "RESOURCE_ID" },new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
		selectQuery.addJoin(CollnToResourcesInnerJoin);
		selectQuery.addSelectColumn(Column.getColumn("DeploymentTemplates", "TEMPLATE_NAME"));
		selectQuery.addSelectColumn(Column.getColumn("DeploymentTemplates", "TEMPLATE_ID"));
		// Distinct is needed because one template joins to one row per collection resource.
		selectQuery.setDistinct(true);
		selectQuery.setRange(range);
		// The false flag gives a descending sort on template name.
		selectQuery.addSortColumn(new SortColumn(new Column("DeploymentTemplates","TEMPLATE_NAME"), false));
		
		// The customer criterion is added only when a customer ID is set on the current context;
		// otherwise templates of every customer linked to resources are eligible.
		Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
		if (customerID != null) {
			criteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
		}
		// Exact values and the free-text filter are both ANDed when both are present, unlike the
		// custom-group and application helpers where exact values win.
		if (customSearchValuesList != null && !customSearchValuesList.isEmpty()) {
			if(criteria != null) {
				criteria = criteria.and(new Criteria(Column.getColumn(tableName,"TEMPLATE_NAME"),customSearchValuesList.toArray(), QueryConstants.IN, false));
			}else {
				criteria = new Criteria(Column.getColumn(tableName,"TEMPLATE_NAME"),customSearchValuesList, QueryConstants.IN, false);
			}	
		}
		if (filter != null && !filter.isEmpty()) {
			// CONTAINS is a substring match on the template name, with the case flag off. For
			// example, filter "week" matches a name such as "Weekly Rollout".
			Criteria filterCriteria = new Criteria(Column.getColumn(tableName, "TEMPLATE_NAME"), filter, QueryConstants.CONTAINS, false);
			criteria = (criteria != null) ? criteria.and(filterCriteria) : filterCriteria;
		}
		selectQuery.setCriteria(criteria);
		DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
		// Rows are read from the DeploymentTemplates table of the result, so an empty result or
		// one without that table yields an empty list.
		if (!dataObject.isEmpty() && dataObject.containsTable(tableName)) {
			Iterator iterator = dataObject.getRows(tableName);
			while (iterator.hasNext()) {
				Row row = (Row) iterator.next();
				String name = (String) row.get("TEMPLATE_NAME");
				HashMap searchData = new HashMap();
				searchData.put("searchValue", name);
				searchData.put("displayValue", name);
				data.add(searchData);
			}
		}
		return data;
	}
	
	/**
	 * Lists IP or MAC addresses of computers. The alias picks the column, and only the two
	 * ResourceMACIP aliases reach this helper from the dispatcher.
	 */
	private List getResourceIPAddrOrMACAddr(Range range,String filter,String columnAlias,List customSearchValuesList) throws Exception {
		List data = new ArrayList();
		String tableName = "ResourceMACIP";
		String columnName = null;
		Criteria criteria = null;
		
		if(columnAlias.equalsIgnoreCase("ResourceMACIP.IP_ADDRESS")) {
			columnName = "IP_ADDRESS";
		}else if(columnAlias.equalsIgnoreCase("ResourceMACIP.MAC_ADDRESS")) {
			columnName = "MAC_ADDRESS";
		}
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Resource"));
		// The Computer and OSFamily inner joins keep only resources that are computers with an OS
		// family row, which the Linux criterion added below can then refer to.
		Join cpsInnerJoin = new Join("Resource", "ResourceMACIP", new String[] {"RESOURCE_ID" },new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
		selectQuery.addJoin(cpsInnerJoin);
		Join resrouceInnerJoin = new Join("Resource", "Computer", new String[] { "RESOURCE_ID" },new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
		selectQuery.addJoin(resrouceInnerJoin);
		Join computerInnerJoin = new Join("Computer", "OSFamily", new String[] { "OSFAMILY_ID" },new String[] { "OSFAMILY_ID" }, Join.INNER_JOIN);
		selectQuery.addJoin(computerInnerJoin);
		// RESOURCE_ID is selected with the address so rows come back keyed to the resource they
		// belong to.
		selectQuery.addSelectColumn(Column.getColumn("ResourceMACIP", "RESOURCE_ID"));
		selectQuery.addSelectColumn(Column.getColumn("ResourceMACIP", columnName));
		selectQuery.setRange(range);
		// The sort is descending on the chosen address column.
		selectQuery.addSortColumn(new SortColumn(new Column(tableName,columnName), false));		
		Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
		if (customerID != null) {
			criteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
		}
		// The customer scope, the exact-value IN list and the substring filter are ANDed in that
		// order, each only when its input is present.
		if (customSearchValuesList != null && !customSearchValuesList.isEmpty()) {
			if(criteria != null) {
				criteria = criteria.and(new Criteria(Column.getColumn(tableName,columnName),customSearchValuesList.toArray(), QueryConstants.IN, false));
			}else {
				criteria = new Criteria(Column.getColumn(tableName,columnName),customSearchValuesList, QueryConstants.IN, false);
			}	
		}
		if (filter != null && !filter.isEmpty()) {
			Criteria filterCriteria = new Criteria(Column.getColumn(tableName, columnName), filter, QueryConstants.CONTAINS, false);
			criteria = (criteria != null) ? criteria.and(filterCriteria) : filterCriteria;
		}		
		selectQuery.setCriteria(criteria);
		// The query runs with the combined criteria as returned by PatchUtil.setLinuxCriteria, not
		// with the bare criteria built above.
		selectQuery.setCriteria(PatchUtil.getInstance().setLinuxCriteria(criteria));
		DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
		if (!dataObject.isEmpty() && dataObject.containsTable(tableName)) {
			Iterator iterator = dataObject.getRows(tableName);
			while (iterator.hasNext()) {
				Row row = (Row) iterator.next();
				// Holds the IP or the MAC address, depending on which column was chosen.
				String ipAddress = (String) row.get(columnName);			
				HashMap searchData = new HashMap();
				searchData.put("searchValue", ipAddress);
				searchData.put("displayValue", ipAddress);
				data.add(searchData);
			}
		}
		return data;
	}

	/**
	 * Serves both the task-name and the created-by columns. The alias picks the sort, filter and
	 * output column, while the joins from APDTasks to TaskDetails, the owning AaaUser and the
	 * task's collection resources stay the same for both.
	 */
	private List taskDetail(Long loginID,Range range,String filter,String columnAlias,List customSearchValuesList) throws Exception	{
		
		List taskDetails = new ArrayList();
		// Users without the All_Managed_Computer role are limited to tasks owned by their own user
		// ID, further down.
		boolean isAllManagedComputerRole = DCCoreUserHandler.isUserInRole(loginID, "All_Managed_Computer");
		Criteria criteria = null;
		
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("APDTasks"));
		Join apdTasksInnerJoin = new Join("APDTasks", "TaskDetails", new String[] {"TASK_ID" },new String[] { "TASK_ID" }, Join.INNER_JOIN);
		selectQuery.addJoin(apdTasksInnerJoin);
		Join taskInnerJoin = new Join("TaskDetails", "TaskToUserRel", new String[] {"TASK_ID" },new String[] { "TASK_ID" }, Join.INNER_JOIN);
		selectQuery.addJoin(taskInnerJoin);
		Join taskToUserInnerJoin = new Join("TaskToUserRel", "AaaUser", new String[] {"USER_ID" },new String[] { "USER_ID" }, Join.INNER_JOIN);
		selectQuery.addJoin(taskToUserInnerJoin);
		Join taskDetailsInnerJoin = new Join("TaskDetails", "TaskToCollection", new String[] {"TASK_ID" },new String[] { "TASK_ID" }, Join.INNER_JOIN);
		selectQuery.addJoin(taskDetailsInnerJoin);
		Join taskTocollectionInnerJoin = new Join("TaskToCollection", "CollnToResources", new String[] {"COLLECTION_ID" },new String[] { "COLLECTION_ID" }, Join.INNER_JOIN);
		selectQuery.addJoin(taskTocollectionInnerJoin);
		Join collntoRessourceInnerJoin = new Join("CollnToResources", "Resource", new String[] {"RESOURCE_ID" },new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
		selectQuery.addJoin(collntoRessourceInnerJoin);
		selectQuery.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
		selectQuery.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		selectQuery.addSelectColumn(Column.getColumn("TaskDetails", "TASKNAME"));
		selectQuery.addSelectColumn(Column.getColumn("TaskDetails", "TASK_ID"));
		// Distinct, because each task repeats once per collection resource in the join.
		selectQuery.setDistinct(true);
		// The same Range pages both columns. The sort is ascending on whichever column is being
		// browsed.
		selectQuery.setRange(range);
		if (columnAlias.equalsIgnoreCase("TaskDetails.TASKNAME")) {
			selectQuery.addSortColumn(new SortColumn(new Column("TaskDetails","TASKNAME"), true));
		} else if (columnAlias.equalsIgnoreCase("AaaUser.FIRST_NAME")) {
			selectQuery.addSortColumn(new SortColumn(new Column("AaaUser","FIRST_NAME"), true));
		} 
		// The filter criterion starts the chain, so later restrictions are ANDed onto it through
		// DBUtil.andCriteria.
		if (filter != null && !filter.isEmpty()) {	
			if (columnAlias.equalsIgnoreCase("TaskDetails.TASKNAME")) {
				criteria = new Criteria(Column.getColumn("TaskDetails", "TASKNAME"), filter, QueryConstants.CONTAINS, false);
			} else if (columnAlias.equalsIgnoreCase("AaaUser.FIRST_NAME")) {
				criteria = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), filter, QueryConstants.CONTAINS, false);
			}
			selectQuery.setCriteria(criteria);
		}
		if (!isAllManagedComputerRole) {
			// The login ID is converted to a user ID before it is compared with AaaUser.USER_ID.
			Criteria userCriteria = new Criteria(Column.getColumn("AaaUser", "USER_ID"), DCCoreUserHandler.getUserID(loginID), QueryConstants.EQUAL);
			criteria = DBUtil.andCriteria(criteria, userCriteria);
			selectQuery.setCriteria(criteria);
		}
		// When the user is not an admin and ENABLE_TASK_SHARING is set to anything other than
		// "true", only tasks linked through TaskToUserRel to the current authenticated user
		// remain. A missing parameter adds no restriction.
		String isTaskSharingEnabled = UserMgmtUtil.getUserMgmtParameter("ENABLE_TASK_SHARING");
		if (!DCCoreUserHandler.isUserInAdminRole(loginID) && isTaskSharingEnabled != null && !isTaskSharingEnabled.equalsIgnoreCase("true")) 
		{
			Long userID = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
			Criteria shareCriteria = new Criteria(Column.getColumn("TaskToUserRel", "USER_ID"), userID, QueryConstants.EQUAL);
			criteria = DBUtil.andCriteria(criteria, shareCriteria);
			selectQuery.setCriteria(criteria);
		}
		// The customer criterion is only folded into the local criteria here. It takes effect
		// through the final setCriteria call after the exact-value list is added.
		Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
		if (customerID != null) {
			Criteria customerCriteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
			criteria = DBUtil.andCriteria(criteria, customerCriteria);
		}
		if(customSearchValuesList != null && !customSearchValuesList.isEmpty()) {	
			if(columnAlias.equalsIgnoreCase("TaskDetails.TASKNAME")) {
				if(criteria != null) {
					criteria = criteria.and(new Criteria(Column.getColumn("TaskDetails","TASKNAME"), customSearchValuesList.toArray(),QueryConstants.IN, false));
				}else {
					criteria = new Criteria(Column.getColumn("TaskDetails","TASKNAME"), customSearchValuesList,QueryConstants.IN, false);
				}

			}else if(columnAlias.equalsIgnoreCase("AaaUser.FIRST_NAME")) {
				if(criteria != null) {
					criteria = criteria.and(new Criteria(Column.getColumn("AaaUser","FIRST_NAME"), customSearchValuesList.toArray(),QueryConstants.IN, false));
				}else {
					criteria = new Criteria(Column.getColumn("AaaUser","FIRST_NAME"), customSearchValuesList,QueryConstants.IN, false);
				}
			}
		}
		// This final call sets the complete criteria and overrides the intermediate setCriteria
		// calls above.
		selectQuery.setCriteria(criteria);
		DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);		
		if(dataObject.isEmpty()) {
			return taskDetails;
		}
		// Output is read from the table matching the alias, so a created-by request lists
		// FIRST_NAME values and a task request lists TASKNAME values.
		if(columnAlias.equalsIgnoreCase("TaskDetails.TASKNAME") && dataObject.containsTable("TaskDetails")) {
			Iterator iterator = dataObject.getRows("TaskDetails");
			while (iterator.hasNext()) {
				Row row = (Row) iterator.next();
				String taskName = (String) row.get("TASKNAME");
				HashMap searchData = new HashMap();
				searchData.put("searchValue", taskName);
				searchData.put("displayValue", taskName);
				taskDetails.add(searchData);
			}
		}else if (columnAlias.equalsIgnoreCase("AaaUser.FIRST_NAME") && dataObject.containsTable("AaaUser")) {
			Iterator iterator = dataObject.getRows("AaaUser");
			while (iterator.hasNext()) {
				Row row = (Row) iterator.next();
				String createdUser = (String) row.get("FIRST_NAME");
				HashMap searchData = new HashMap();
				searchData.put("searchValue", createdUser);
				searchData.put("displayValue", createdUser);
				taskDetails.add(searchData);	
			}
		}return taskDetails;
	}
	
/**
 * Lists custom group names. The Resource-to-CustomGroup join with GROUP_TYPE 1 and GROUP_CATEGORY
 * 1 or 5 defines which groups qualify, and the same type and category lists are passed to the
 * share criteria for restricted users.
 */
private List getUserMappedCGList(Long loginId,Range range,String filter,List customSearchValuesList) {
		String tableName = "Resource";
		List cgSearchValue = new ArrayList();
		try {
			SelectQueryImpl sq = new SelectQueryImpl(Table.getTable(tableName));
			Join join = new Join(tableName, "CustomGroup", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
			Criteria criteria = new Criteria(Column.getColumn("CustomGroup", "GROUP_TYPE"), 1, QueryConstants.EQUAL);
			Criteria cri = new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), new Integer[]{1,5}, QueryConstants.IN);
			criteria = criteria.and(cri);
			sq.addJoin(join);
			// A non-empty exact-value list takes precedence, so the free-text filter is ignored
			// whenever exact values are supplied.
			if(customSearchValuesList != null && !customSearchValuesList.isEmpty()) {
				Criteria customSearchCriteria = new Criteria(Column.getColumn(tableName, "NAME"),customSearchValuesList.toArray(), QueryConstants.IN, false);
				criteria = criteria.and(customSearchCriteria);
			} else if(filter != null && !filter.isEmpty()) {
				Criteria filterCriteria = new Criteria(Column.getColumn(tableName,"NAME"), filter, QueryConstants.CONTAINS, false);
				criteria = criteria.and(filterCriteria);
			}
			sq.setCriteria(criteria);
			// Only users who are neither admin nor in the CA_Write role get the share criteria
			// appended. The customer ID falls back from the current context to the logged-in
			// user's customer.
			if (!DMUserHandler.isUserInAdminRole(loginId) && !DMUserHandler.isUserInRole(loginId, "CA_Write")) {
				Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
				if(customerId == null) {
					customerId = CustomerInfoUtil.getInstance().getCustomerIDForLoginUser();
				}
				CustomGroupCoreUtil.appendCGShareCriteria(sq,customerId,Arrays.asList(1),Arrays.asList(1,5),false);
			}
			sq.addSelectColumn(Column.getColumn(tableName, "RESOURCE_ID"));
			sq.addSelectColumn(Column.getColumn(tableName, "NAME"));
			SortColumn sortCol = new SortColumn(Column.getColumn(tableName, "NAME"), true);
			// The name sort is placed at index 0, so it comes before any sort the share criteria
			// may have added.
			sq.addSortColumn(sortCol, 0);
			sq.setRange(range);
			DataObject cgResDo = SyMUtil.getPersistence().get(sq);
			if (!cgResDo.isEmpty() && cgResDo.containsTable(tableName)) {
				Iterator iterator = cgResDo.getRows(tableName);
				while(iterator.hasNext()) {
					Row row = (Row) iterator.next();
					String customGroupName = (String) row.get("NAME");
					HashMap cgSearchData = new HashMap();
					cgSearchData.put("searchValue", customGroupName);
					cgSearchData.put("displayValue", customGroupName);
					cgSearchValue.add(cgSearchData);				
				}
			}
		} catch(Exception e) {

			// The error is logged and whatever was collected so far, usually nothing, is returned.
			logger.log(Level.WARNING, "Error in getting the CG list of user IDs", e);

		}
		return cgSearchValue;
	}


	/**
	 * Lists names of products installed on at least one resource. A derived table of distinct
	 * (PRODUCTID, RESOURCE_ID) pairs from ResourceToMSSoftware is inner-joined to Product,
	 * ProductDetails and DCSupportedApplications. A left join to PMWinOS is paired with a
	 * PMWinOS.PRODUCTID-is-null criterion, so products that have a PMWinOS row are left out.
	 */
	public List applicationDetails(Long loginID, Range range, String filter,
			List customSearchValuesList, boolean excludeHardware) {
		List appDetails = new ArrayList();
		try {
			boolean isAdmin = DCCoreUserHandler.isUserInRole(loginID,
					"All_Managed_Computer");
			SelectQuery selectQuery = new SelectQueryImpl(
					Table.getTable("Product"));
			Criteria criteria = null;
			selectQuery.addSelectColumn(Column.getColumn("Product", "PRODUCTID"));
			selectQuery.addSelectColumn(Column.getColumn("Product", "NAME"));
			SortColumn sortColumn = new SortColumn(new Column("Product", "NAME"), true);
			selectQuery.addSortColumn(sortColumn);	

			SelectQuery dtabSelectQuery = new SelectQueryImpl(Table.getTable("ResourceToMSSoftware"));
			Column column = new Column("ResourceToMSSoftware","PRODUCTID");
			
			// In MSP mode the customer filter sits inside the derived table's join to Resource, so
			// only installations on the current customer's resources count.
			if(com.me.devicemanagement.framework.server.customer.CustomerInfoUtil.getInstance().isMSP()){
				Criteria joinCriteria = new Criteria(Column.getColumn("ResourceToMSSoftware", "RESOURCE_ID"), Column.getColumn("Resource","RESOURCE_ID"), QueryConstants.EQUAL);
				Long custId=com.me.devicemanagement.framework.server.customer.CustomerInfoUtil.getInstance().getCustomerId();
				joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("Resource","CUSTOMER_ID"), custId, QueryConstants.EQUAL));   
				dtabSelectQuery.addJoin(new Join("ResourceToMSSoftware","Resource", joinCriteria,
						Join.INNER_JOIN));			
			}  
			dtabSelectQuery.setDistinct(true);  
			dtabSelectQuery.addSelectColumn(column); 
			dtabSelectQuery.addSelectColumn(new Column("ResourceToMSSoftware", "RESOURCE_ID"));		
			// The derived table is referred to by the alias ResourceToMSSoftware_dtab, and the
			// later joins to PMWinOS and UserResourceMapping use its columns.
			DerivedTable derivedTable = new DerivedTable("ResourceToMSSoftware_dtab", dtabSelectQuery);	  
			Join resourceToMSJoin = new Join(Table.getTable("Product"), derivedTable, new String[] { "PRODUCTID" },new String[] { "PRODUCTID" },	Join.INNER_JOIN);
			
			Join pmWinOSJoin = new Join(derivedTable,
					Table.getTable("PMWinOS"), new String[] { "PRODUCTID" }, new String[] { "PRODUCTID" }, Join.LEFT_JOIN);


			Join dcSupportedAppJoin = new Join("Product",
					"DCSupportedApplications", new String[] { "PRODUCTID" },
					new String[] { "PRODUCTID" }, Join.INNER_JOIN);

			selectQuery.addJoin(resourceToMSJoin);
			selectQuery.addJoin(pmWinOSJoin);

			Join patchDetailsJoin = new Join("Product", "ProductDetails",
					new String[] { "PRODUCTID" }, new String[] { "PRODUCTID" },
					Join.INNER_JOIN);

			selectQuery.addJoin(patchDetailsJoin);
			selectQuery.addJoin(dcSupportedAppJoin);

			// Without the All_Managed_Computer role, the installations are narrowed to resources
			// mapped to this login in UserResourceMapping.
			if (!isAdmin) {
				Join techJoin = new Join(derivedTable,
						Table.getTable("UserResourceMapping"), new String[] {"RESOURCE_ID"}, 
						new String[] {"RESOURCE_ID"}, Join.INNER_JOIN);
				selectQuery.addJoin(techJoin);
				criteria = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"),
						loginID, QueryConstants.EQUAL);
			}

			// The PMWinOS null check is combined with the login criterion when one exists, or
			// starts the chain otherwise.
			if (criteria != null) {
				criteria = criteria.and(new Criteria(
						Column.getColumn("PMWinOS", "PRODUCTID"), null,
						QueryConstants.EQUAL));
			} else {
				criteria = new Criteria(Column.getColumn("PMWinOS", "PRODUCTID"),
						null, QueryConstants.EQUAL);
			}

			criteria = criteria
					.and(new Criteria(Column.getColumn(
							"DCSupportedApplications", "PRODUCTAPPLICABILITY"),
							PatchConstants.PRODUCT_FOR_VMP,
							QueryConstants.NOT_EQUAL));

			// The hidden, driver/BIOS and patch-DB criteria come from the EPM providers. The
			// excludeHardware flag decides which driver/BIOS criterion is used.
			criteria = criteria.and(EPMDataProvider.getInstance().getHiddenCriteria());
			criteria = criteria.and(EPMCriteriaProvider.getInstance().getDriverBiosCriteria(excludeHardware));


			criteria = EPMCriteriaProvider.getInstance().setPatchDBCriteriaForProduct(criteria);

			// Exact product names take precedence over the substring filter, as in the
			// custom-group helper.
			if (customSearchValuesList != null && !customSearchValuesList.isEmpty()) {
				Criteria customSearchCriteria = new Criteria(
						Column.getColumn("Product", "NAME"),
						customSearchValuesList.toArray(), QueryConstants.IN,
						false);
				criteria = criteria.and(customSearchCriteria);

			} else if (filter != null && !filter.isEmpty()) {

				Criteria filterCriteria = new Criteria(
						Column.getColumn("Product", "NAME"), filter,
						QueryConstants.CONTAINS, false);
				criteria = criteria.and(filterCriteria);

			}

			selectQuery.setCriteria(criteria);
			selectQuery.setRange(range);
			// The thread-local customer filter is switched off only for this query and switched
			// back in finally, so later queries on the same thread are filtered again even if this
			// one throws.
			CustomerInfoThreadLocal.setSkipCustomerFilter("true");
			DataObject dataObject;
			try {
				dataObject = SyMUtil.getPersistence().get(selectQuery);
			} finally {
				CustomerInfoThreadLocal.setSkipCustomerFilter("false");
			}
			// Rows are read from the Product table of the result. Each name is both the search and
			// display value.
			if (!dataObject.isEmpty()) {
				Iterator iterator = dataObject.getRows("Product");
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					HashMap appList = new HashMap();
					String appName = (String) row
							.get("NAME");
					appList.put("displayValue", appName);
					appList.put("searchValue", appName);
					appDetails.add(appList);
				}

			}

		} catch (Exception e) {

			e.printStackTrace();
		}
		return appDetails;

	}
	/**
	 * Lists languages present in the network. The search value is the numeric LANGUAGEID and the
	 * display value is its localized name. Because the name comes from I18N, the text filter and
	 * paging are applied in memory, and no Range is used.
	 */
	public List langInNetworkList(Integer offset, Integer limit,String filter,List customSearchValuesList){
		List networkLang = new ArrayList();
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("OSLanguage"));
			selectQuery.addSelectColumn(Column.getColumn("OSLanguage", "*"));
			Join langInNetworkJoin = new Join("OSLanguage","LanguagesInNetwork",new String[]{"LANGUAGEID"},  new String[]{"LANGUAGEID"}, Join.INNER_JOIN);
			selectQuery.addJoin(langInNetworkJoin);
			// LANGUAGEID 0 is always excluded. Exact IDs are then ANDed as an IN list, and the
			// text filter is still applied afterwards.
			Criteria criteria = new Criteria(Column.getColumn("OSLanguage","LANGUAGEID") ,0,QueryConstants.NOT_EQUAL);
			if(customSearchValuesList != null && !customSearchValuesList.isEmpty()) {
				Criteria customSearchCriteria = new Criteria(Column.getColumn("OSLanguage","LANGUAGEID"),customSearchValuesList.toArray(), QueryConstants.IN, false);
				criteria = criteria.and(customSearchCriteria);
			}	
			selectQuery.setCriteria(criteria);
			DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
			if (!dataObject.isEmpty()) {
				Iterator iterator = dataObject.getRows("OSLanguage");
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					HashMap networkLangs = new HashMap();
					String langNameI18N = (String) row.get("I18N");
					String displayValue = I18N.getMsg( langNameI18N );
					networkLangs.put("displayValue", displayValue); 
					Integer langNameInt = (Integer) row.get("LANGUAGEID");
					networkLangs.put("searchValue", langNameInt);
					// The filter is matched case-insensitively against the localized name. For
					// example, "eng" keeps a language whose name contains "English" and drops the
					// rest.
					if(filter != null && !filter.isEmpty() && !displayValue.toLowerCase().contains(filter.toLowerCase())) {
						continue;
					}
					networkLang.add(networkLangs);
				}
			}
			// A limit of 0 means no limit. Offset is 1-based: 0 and 1 both skip nothing, and
			// offset 11 with limit 10 skips 10 entries and returns entries 11 to 20.
			limit = limit == 0 ? networkLang.size() : limit ;
			offset = offset == 0 ? 0 : offset - 1;
			networkLang = (ArrayList) networkLang.stream().skip(offset).limit(limit).collect(Collectors.toList());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return networkLang;
	}

	/**
	 * Lists names of collections that have at least one InstallPatchStatus row. Distinct is needed
	 * because each collection repeats once per status row.
	 */
	public List deployNameDetails(Range range,String filter,List customSearchValuesList) {
		List deployname = new ArrayList();
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Collection"));
			selectQuery.addSelectColumn(Column.getColumn("Collection", "COLLECTION_ID"));
			selectQuery.addSelectColumn(Column.getColumn("Collection", "COLLECTION_NAME"));
			SortColumn sortColumn = new SortColumn(new Column("Collection", "COLLECTION_NAME"), true);
			selectQuery.addSortColumn(sortColumn);
			Join collnameJoin = new Join("Collection", "InstallPatchStatus", new String[] { "COLLECTION_ID" }, new String[] {"COLLECTION_ID" }, Join.INNER_JOIN);
			selectQuery.addJoin(collnameJoin);
			selectQuery.setDistinct(true);
			// Exact names replace the free-text filter rather than combining with it. With neither
			// input, no criteria is set.
			if (customSearchValuesList != null && !customSearchValuesList.isEmpty()) {
				Criteria customSearchCriteria = new Criteria(Column.getColumn("Collection", "COLLECTION_NAME"), customSearchValuesList.toArray(), QueryConstants.IN,false);
				selectQuery.setCriteria(customSearchCriteria);
			} else if (filter != null && !filter.isEmpty()) {
				Criteria filterCriteria = new Criteria(Column.getColumn("Collection", "COLLECTION_NAME"), filter, QueryConstants.CONTAINS,false);
				selectQuery.setCriteria(filterCriteria);
			}
			selectQuery.setRange(range);
			DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
			if (!dataObject.isEmpty()) {
				Iterator iterator = dataObject.getRows("Collection");
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					String collectionName = (String) row.get("COLLECTION_NAME");
					HashMap cgSearchData = new HashMap();
					cgSearchData.put("searchValue", collectionName);
					cgSearchData.put("displayValue", collectionName);
					deployname.add(cgSearchData);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return deployname;
	}


	/**
	 * Builds a fixed list of download statuses without a query. Exact values are echoed back with
	 * their labels, and otherwise statuses 221, 223, 246 (only when a download window is
	 * configured), 220 and a "null" entry are listed in that order. The filter argument is not
	 * used.
	 */
	public List getDownloadStatusDetails(Integer limit, Integer offset,String filter,List customSearchValuesList) {
		List statusList=new ArrayList();
		try {
			Boolean isWindowConfigured=PatchAPIFactoryProvider.getDownloadSettingsAPI().isWindowConfigured();
			if(customSearchValuesList != null && !customSearchValuesList.isEmpty()){
				for(Object value : customSearchValuesList) {
					HashMap data = new HashMap();
					String valueStr = String.valueOf(value);
					// Values are stored as strings whatever type arrived, and the label comes from
					// getDownloadStatusStrValueFromStatus.
					data.put("searchValue", valueStr );
					data.put("displayValue", getDownloadStatusStrValueFromStatus(valueStr));
					if(valueStr.equals("246") && !isWindowConfigured){
						data.remove("246");
					}
					statusList.add(data);
				}
			}else{
				HashMap data=new HashMap();
				data.put("searchValue", "221");
				data.put("displayValue",getDownloadStatusStrValueFromStatus("221"));
				statusList.add(data);
				data=new HashMap();
				data.put("searchValue", "223");
				data.put("displayValue",getDownloadStatusStrValueFromStatus("223"));
				statusList.add(data);
				data=new HashMap();
				if(isWindowConfigured){
					data.put("searchValue", "246");
					data.put("displayValue",getDownloadStatusStrValueFromStatus("246"));
					statusList.add(data);
				}
				data=new HashMap();
				data.put("searchValue", "220");
				data.put("displayValue",getDownloadStatusStrValueFromStatus("220"));
				statusList.add(data);
				data=new HashMap();
				// The "null" entry uses the string "null" as its search value, while its label is
				// looked up with a real null, which maps to the not-yet-downloaded message.
				data.put("searchValue", "null");
				data.put("displayValue",getDownloadStatusStrValueFromStatus(null));
				statusList.add(data);
			}
			// Paging matches langInNetworkList. For example, with no window configured the list
			// has 4 entries, and offset 2 with limit 2 skips 1 entry and returns 223 and 220.
			limit = limit == 0 ? statusList.size() : limit ;
			offset = offset == 0 ? 0 : offset - 1;
			statusList = (ArrayList) statusList.stream().skip(offset).limit(limit).collect(Collectors.toList());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return statusList;
	}
	/**
	 * Maps a download status string to its localized label. Null maps to the not-yet-downloaded
	 * message, and any string other than 220, 221, 223 or 246 returns null, as does an exception
	 * from I18N.
	 */
	public String getDownloadStatusStrValueFromStatus(String statusId){
		String valueStr = null;
		try{

			if(statusId==null)
				valueStr=I18N.getMsg("dc.patch.patchviews.Not_yetdownloaded");  
			else if(statusId.equals("220"))
				valueStr=I18N.getMsg("dc.common.status.in_progress");
			else if(statusId.equals("246"))
				valueStr=I18N.getMsg("dc.patch.dloadwindow.Window_Not_Reached");
			else if(statusId.equals("223"))
				valueStr=I18N.getMsg("dc.db.config.status.failed");
			else if(statusId.equals("221"))
				valueStr=I18N.getMsg("dc.patch.patchviews.Downloaded");

		}catch(Exception e){
			e.printStackTrace();
		}
		return valueStr;
	}

	/**
	 * Lists distinct OS names or service packs of computers whose Computer.OS_PLATFORM is 2. The
	 * alias picks the column, and only the two PatchMgmtOSInfo aliases reach this helper from the
	 * dispatcher.
	 */
	private List getDetailsFromPatchMgmtOSInfo(Long loginID,Range range, String filter, String columnAlias) throws Exception {
		boolean isAdmin = DCCoreUserHandler.isUserInRole(loginID,"All_Managed_Computer");
		List data = new ArrayList();
	
        String columnName = null;
        if (columnAlias.equalsIgnoreCase("PatchMgmtOSInfo.OS_NAME")) {
                columnName = "OS_NAME";
        } else if (columnAlias.equalsIgnoreCase("PatchMgmtOSInfo.SERVICE_PACK")) {
                columnName = "SERVICE_PACK";
        }
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Resource"));
        selectQuery.addJoin(new Join("Resource","PatchMgmtOSInfo", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("Resource","Computer", new String[] { "RESOURCE_ID" },new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));    
        Criteria criteria = new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), 2, QueryConstants.EQUAL);	       
        // Without the All_Managed_Computer role, only resources mapped to this login through
        // UserResourceMapping are included.
        if (!isAdmin) {
                selectQuery.addJoin(new Join("Resource","UserResourceMapping", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
                criteria = criteria.and(new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL));          
        }
        Column selectColumn = Column.getColumn("PatchMgmtOSInfo", columnName);
        List groupColList = new ArrayList();
        groupColList.add(selectColumn);      
        // Grouping on the single selected column, together with distinct, yields one row per
        // value. The sort is descending on that value.
        GroupByClause groupByClause = new GroupByClause(groupColList);  
        selectQuery.addSelectColumn(selectColumn);        
        selectQuery.setGroupByClause(groupByClause);
        selectQuery.setDistinct(Boolean.TRUE);
        selectQuery.setRange(range);
        selectQuery.addSortColumn(new SortColumn(new Column("PatchMgmtOSInfo",columnName), false));		
        // The customer ID comes from the framework CustomerInfoUtil, a different class from the
        // one imported at the top.
        Long customerID = com.me.devicemanagement.framework.server.customer.CustomerInfoUtil.getInstance().getCustomerId();
        if (customerID!=null) { 
                criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
        }
        selectQuery.setCriteria(criteria);
        // The substring filter is ANDed last and the criteria set again, so the query carries
        // platform, login, customer and filter restrictions together.
        if (filter != null && !filter.isEmpty()) {
                criteria = criteria.and(new Criteria(Column.getColumn("PatchMgmtOSInfo", columnName), filter, QueryConstants.CONTAINS, false));
                selectQuery.setCriteria(criteria);
        }
        selectQuery.setDistinct(true);
        RelationalAPI relationalAPI = RelationalAPI.getInstance(); 
        Connection conn = null;
        DataSet dataSet = null;
        try{
                // The query runs through RelationalAPI on its own connection, and values are read
                // from the DataSet by column name. The connection is closed in finally, and a
                // query error is only logged, so a partly filled list may be returned.
                conn = relationalAPI.getConnection();
                dataSet = relationalAPI.executeQuery(selectQuery, conn);
                while (dataSet.next()) {  
                        String columnValue= (String) dataSet.getValue(columnName);
                        HashMap searchdata = new HashMap();
                        searchdata.put("searchValue", columnValue );
                        searchdata.put("displayValue", columnValue );
                        data.add(searchdata);
                }
                dataSet.close();
        }catch(Exception ex){
        	logger.log(Level.WARNING, "Error in getting the connection for patchmgmtosinfo column retrive",ex);
        } finally {
                if(conn != null) {
                        conn.close();
                }
        }
        return data;
	}
	
	/**
	 * Lists approval states. Exact values are echoed with labels: 211 is approved, "null" is not
	 * approved, 212 is declined, and anything else is shown as is. Values must be strings for the
	 * cast to hold.
	 */
	private List getApproveStatusColumns(Integer offset,Long viewID,List customSearchValuesList) {
		ArrayList approveStatusColumns = new ArrayList();
		if(customSearchValuesList == null || customSearchValuesList.isEmpty()) {
			// Without exact values, an offset above 4 returns an empty page; any other offset
			// returns the whole short list, and limit is not consulted.
			if(offset > 4) {
				return approveStatusColumns;
			}
		}else {
			for (Object searchValue : customSearchValuesList) {
					LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
					String value = (String)searchValue;
					map.put("searchValue", value);
					map.put("displayValue", value.equals("211") ? I18N.getMsg("dc.common.approved") : value.equals("null") ? I18N.getMsg("desktopcentral.patch.not_approved") : value.equals("212") ? I18N.getMsg("dc.common.DECLINED") : value);
					approveStatusColumns.add(map);
				}
			return approveStatusColumns;
		}
		LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
		Long customerId = com.me.devicemanagement.framework.server.customer.CustomerInfoUtil.getInstance().getCustomerId();
		boolean isManualApprovalEnabled = PatchUtil.getInstance().isgeneralPatchSettingsEnabled(customerId, "PATCH_APPROVAL");
		map.put("searchValue", "211");
		map.put("displayValue", I18N.getMsg("dc.common.approved"));
		approveStatusColumns.add(map);
		// The declined entry is added only for view IDs 17055 and 17054. Every other view offers
		// approved and, where it applies, not approved.
		if(viewID == 17055L || viewID == 17054L) {
			map = new LinkedHashMap<String, String>();
			map.put("searchValue", "212");
			map.put("displayValue", I18N.getMsg("dc.common.DECLINED"));
			approveStatusColumns.add(map);
		}
		// The not-approved entry appears when the PATCH_APPROVAL general setting is enabled for
		// the customer, or when there is no customer ID on the current context.
		if(isManualApprovalEnabled || customerId == null){
			map = new LinkedHashMap<String, String>();
			map.put("searchValue", "null");
			map.put("displayValue", I18N.getMsg("desktopcentral.patch.not_approved"));
			approveStatusColumns.add(map);
		}

		return approveStatusColumns;
	
	}
}
