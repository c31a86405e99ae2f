/*
 * Builds the option lists for four lite filters (domain, branch office, custom group and alert
 * type), scoped to what the requesting user may see. fetchValuesForFilter dispatches on the filter
 * name to one fetch method and wraps the returned list in a DCLiteFilter with a localized label.
 * The domain, branch office and custom group methods each build a select query, narrow it by the
 * user's roles or login scope, run it, and map each result row to a key/display-name pair.
 * Failures inside a fetch method are logged and leave an empty or partial list, while the
 * dispatcher returns null on an unknown name or an exception.
 */
package com.me.dc.common.api.v1.service;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.alerts.AlertConstants;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.authentication.DCUserConstants;
import com.me.dc.common.api.v1.model.DCLiteFilter;
import com.me.dc.common.api.v1.model.DCLiteFilterValue;
import com.me.dc.customgroup.core.CustomGroupCoreUtil;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.common.api.v1.service.LiteFilterValueFetchImpl;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.MultivaluedMap;

public class DCGeneralLiteFilterValueFetchImpl implements DCLiteFilterFetchValue {

	private static Logger logger = Logger.getLogger(DCGeneralLiteFilterValueFetchImpl.class.getName());

	@Override
	public DCLiteFilter fetchValuesForFilter(String filterName, DCUser dcUser, MultivaluedMap paramMap) {

		try {
			DCLiteFilter filter;
			switch(filterName) {
				case "domain":
					List<DCLiteFilterValue> domainFilter = fetchUserMappedDomainValues(dcUser);
					filter = new DCLiteFilter("domain", filterName,
									I18N.getMsg("dc.inv.common._DomainName"), domainFilter);
					break;
				case "branchOffice":
					List<DCLiteFilterValue> branchOfficeFilter = fetchUserMappedBranchOfficeValue(dcUser);
					filter = new DCLiteFilter("branchOffice", filterName,
									I18N.getMsg("dc.common.REMOTE_OFFICE"), branchOfficeFilter);
					break;
				case "customGroup":
					List<DCLiteFilterValue> customGroups = fetchUserMappedCustomGroups(dcUser);
					filter = new DCLiteFilter(filterName, filterName, I18N.getMsg("dc.admin.cg.CG"), 
															customGroups);
					break;
				case "alertType":
					// The module ID list stays empty unless the product is PMP or VMP, in which
					// case the remote office and SOM module IDs are added; how that list shapes
					// the alert types is decided by LiteFilterValueFetchImpl.
					List<Integer> moduleIDList = new ArrayList<>();
					if(CustomerInfoUtil.isPMP() || CustomerInfoUtil.isVMPProduct()) {
						moduleIDList.add(AlertConstants.REMOTE_OFFICE_MODULE_ID);
						moduleIDList.add(AlertConstants.SOM_MODULE_ID);
					}
					List<DCLiteFilterValue> alertType = fetchAlertTypes(moduleIDList);
					filter = new DCLiteFilter(filterName, filterName, 
														I18N.getMsg("dc.inv.views.common.Alert_Type"), alertType);
					break;
				default:
					return null;
			}
			return filter;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error in getting filter Details", e);
			return null;
		}
	}

	/**
	 * The default query lists domains from ManagedDomain joined to Resource, limited to domains
	 * flagged HAS_MANAGED_COMPUTERS; users holding Common_Write or All_Managed_Computer keep this
	 * unrestricted query.
	 */
	public List<DCLiteFilterValue> fetchUserMappedDomainValues(DCUser dcUser) {
		List<DCLiteFilterValue> domainFilterValueList = new ArrayList<DCLiteFilterValue>();
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ManagedDomain"));
		Join resourceJoin = new Join("ManagedDomain", "Resource", new String[]{"RESOURCE_ID"}, 
										new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
		Criteria managedDomainCrit = new Criteria(Column.getColumn("ManagedDomain", "HAS_MANAGED_COMPUTERS"), Boolean.TRUE, QueryConstants.EQUAL);
		selectQuery.addJoin(resourceJoin);

		try {
			Long loginID = dcUser.getLoginID();
			boolean isAdminUser = dcUser.isUserInRole("Common_Write");
			boolean isAllMgdUser = dcUser.isUserInRole("All_Managed_Computer");
			// Restricted users only see domains of the resources mapped to them
			if(!isAdminUser && !isAllMgdUser) {
				// The replacement query starts from Resource and drops both the ManagedDomain join
				// and the HAS_MANAGED_COMPUTERS condition, so a restricted user gets the domain of
				// every resource mapped to their login ID, whether or not that domain is flagged.
				selectQuery = new SelectQueryImpl(Table.getTable("Resource"));
				Join userJoin = new Join("Resource", "UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
				selectQuery.addJoin(userJoin);
				managedDomainCrit = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL);
				
			}

			// Both query shapes contain Resource, so the customer join attaches in either case;
			// the extra condition matches on the user ID, not the login ID used above.
			if(CustomerInfoUtil.getInstance().isMSP()){
				Long userID = dcUser.getUserID();
				Join scopeJoin = new Join("Resource", "LoginUserCustomerMapping", new String[]{"CUSTOMER_ID"}, new String[]{"CUSTOMER_ID"}, Join.INNER_JOIN);
				Criteria userCriteria = new Criteria(Column.getColumn("LoginUserCustomerMapping", "DC_USER_ID"), userID, QueryConstants.EQUAL);
				selectQuery.addJoin(scopeJoin);
				managedDomainCrit = managedDomainCrit.and(userCriteria);
			}

			selectQuery.setCriteria(managedDomainCrit);

			// Grouping, DISTINCT and the ascending sort together give one entry per domain name in
			// alphabetical order, e.g. resources in domains B, A, A yield [A, B].
			Column domainCol = Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME");
			List groupColList = new ArrayList();
			groupColList.add(domainCol);
			GroupByClause groupByClause = new GroupByClause(groupColList);
			selectQuery.addSelectColumn(domainCol);
			selectQuery.setGroupByClause(groupByClause);
			selectQuery.setDistinct(Boolean.TRUE);
			selectQuery.addSortColumn(new SortColumn(domainCol, true));

			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			DataSet dataSet = null;
			// The connection is closed by try-with-resources and the DataSet separately in
			// finally; if reading fails midway, rows already added are kept and returned as a
			// partial list.
			try (Connection conn = relationalAPI.getConnection()) {
				dataSet = relationalAPI.executeQuery(selectQuery, conn);
				while (dataSet.next()) {
					String domainName = (String) dataSet.getValue("DOMAIN_NETBIOS_NAME");
					// The domain name serves as both key and display name, since the query selects
					// no separate ID.
					DCLiteFilterValue<String, String> filterValue=new DCLiteFilterValue<>();
					filterValue.setKey(domainName);
					filterValue.setDisplayName(domainName);
					domainFilterValueList.add(filterValue);
				}
			} catch(Exception ex) {
				logger.log(Level.WARNING,"Error in getting the connection for Domain list fetching", ex);
			} finally {
				try {
					if (dataSet != null) {
						dataSet.close();
					}
				} catch (Exception e) {
					logger.log(Level.WARNING,"Exception while closing data set : ", e);
				}
			}

		} catch (Exception e) {
			logger.log(Level.WARNING,"Error in getting the Domain list for LoginID", e);
		}
		return domainFilterValueList;
	}

	/**
	 * The login scope chooses the query: RO-mapped users see only offices mapped to them in
	 * UserRemoteOfficeMapping, CG-mapped users see offices that contain a resource mapped to them,
	 * and any other scope adds no join or criteria, so every branch office is listed.
	 */
	public List<DCLiteFilterValue> fetchUserMappedBranchOfficeValue(DCUser dcUser) {
		List<DCLiteFilterValue> branchIDList = new ArrayList<>();
		try {
			SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("BranchOfficeDetails"));
			Long loginID = dcUser.getLoginID();
			// If getLoginScope returns null, the equals calls below throw, the exception is
			// caught, and the list comes back empty.
			Long userScope = DCCoreUserHandler.getLoginScope(loginID);

			if (userScope.equals(DCUserConstants.RO_MAPPED_USER)) {
				Join join = new Join("BranchOfficeDetails", "UserRemoteOfficeMapping",
						new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"},
						Join.INNER_JOIN);
				sq.addJoin(join);
				sq.addSelectColumn(Column.getColumn("UserRemoteOfficeMapping", "LOGIN_ID"));
				sq.addSelectColumn(Column.getColumn("UserRemoteOfficeMapping", "BRANCH_OFFICE_ID"));
				Criteria criteria = new Criteria(Column.getColumn("UserRemoteOfficeMapping", "LOGIN_ID"),
						loginID, QueryConstants.EQUAL);
				sq.setCriteria(criteria);

			} else if (userScope.equals(DCUserConstants.CG_MAPPED_USER)) {
				// The CG-mapped path reaches the user through branch member resources; DISTINCT
				// guards against one office appearing once per mapped resource.
				Join join = new Join("BranchOfficeDetails", "BranchMemberResourceRel",
						new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"},
						Join.INNER_JOIN);
				Join branchMemberJoin = new Join("BranchMemberResourceRel", "UserResourceMapping",
						new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"},
						Join.INNER_JOIN);
				sq.addJoin(join);
				sq.addJoin(branchMemberJoin);
				sq.addSelectColumn(Column.getColumn("UserResourceMapping", "LOGIN_ID"));
				sq.addSelectColumn(Column.getColumn("UserResourceMapping", "RESOURCE_ID"));
				sq.addSelectColumn(Column.getColumn("BranchMemberResourceRel", "RESOURCE_ID"));
				sq.addSelectColumn(Column.getColumn("BranchMemberResourceRel", "BRANCH_OFFICE_ID"));
				Criteria criteria = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginID,
						QueryConstants.EQUAL);
				sq.setCriteria(criteria);
				sq.setDistinct(Boolean.TRUE);
			}
			// Only BranchOfficeDetails rows are read below, so its ID and name columns are
			// selected on every path, including the unrestricted one.
			sq.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"));
			sq.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME"));
			DataObject branOffDo = SyMUtil.getPersistenceLite().get(sq);
			// An empty result, or one without BranchOfficeDetails rows, returns the empty list
			// before iterating.
			if (branOffDo.isEmpty() || !branOffDo.containsTable("BranchOfficeDetails")) {
				return branchIDList;
			}
			Iterator iterator = branOffDo.getRows("BranchOfficeDetails");
			while (iterator.hasNext()) {
				Row row = (Row) iterator.next();
				Long branchID = (Long) row.get("BRANCH_OFFICE_ID");
				String branchOfficeName = (String) row.get("BRANCH_OFFICE_NAME");
				DCLiteFilterValue<Long, String> dcLiteFilterValue = new DCLiteFilterValue<Long, String>();
				dcLiteFilterValue.setKey(branchID);
				dcLiteFilterValue.setDisplayName(branchOfficeName);
				branchIDList.add(dcLiteFilterValue);
			}
		}
		catch (Exception e) {
			logger.log(Level.WARNING,"Error in getting the RO list of user IDs", e);
		}
		return branchIDList;
	}

	/**
	 * Custom groups are Resource rows joined to CustomGroup with GROUP_TYPE 1 and GROUP_CATEGORY 1
	 * or 5; the same type and category lists are passed to the share criteria below so both
	 * filters agree.
	 */
	public List<DCLiteFilterValue> fetchUserMappedCustomGroups(DCUser dcUser){
		List<DCLiteFilterValue> customGroupList = new ArrayList<>();
		try {
			SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("Resource"));
			Join join = new Join("Resource", "CustomGroup",
								new String[]{"RESOURCE_ID"},
								new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
			Criteria criteria = new Criteria(Column.getColumn("CustomGroup", "GROUP_TYPE"), Integer.valueOf(1), QueryConstants.EQUAL);
			Criteria grpCtgryCriteria = new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), new Integer[]{Integer.valueOf(1), Integer.valueOf(5)}, QueryConstants.IN);
			criteria = criteria.and(grpCtgryCriteria);

			selectQuery.addJoin(join);
			// When no current customer ID is set, the customer of the logged-in user is used
			// instead for the share criteria.
			Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
			if(customerId == null){
				customerId = CustomerInfoUtil.getInstance().getCustomerIDForLoginUser();
			}
			selectQuery.setCriteria(criteria);
			// The role check uses the login ID from DMUserHandler, not from the dcUser argument,
			// which this method otherwise ignores.
			Long loginId = DMUserHandler.getLoginId();
			// Users that are neither admin nor CA_Write get the query narrowed by
			// appendCGShareCriteria; the trailing true is passed through as that method defines
			// it.
			if(!DMUserHandler.isUserInAdminRole(loginId) && !DMUserHandler.isUserInRole(loginId,"CA_Write")) {
				
				CustomGroupCoreUtil.appendCGShareCriteria(selectQuery, customerId, Arrays.asList(new Integer[]{Integer.valueOf(1)}),Arrays.asList(new Integer[]{Integer.valueOf(1), Integer.valueOf(5)}),true);
			}
			selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("Resource", "NAME"));
			SortColumn nameSortColumn = new SortColumn(Column.getColumn("Resource", "NAME"), true);
			// The name sort is inserted at position 0 so it comes before any sort column the share
			// criteria may have added.
			selectQuery.addSortColumn(nameSortColumn, 0);

			DataObject cgResDo = SyMUtil.getPersistence().get(selectQuery);
			// An empty result, or one without Resource rows, returns the empty list unchanged.
			if(cgResDo.isEmpty() || !cgResDo.containsTable("Resource")){
				return customGroupList;
			}
			Iterator iterator = cgResDo.getRows("Resource");
			while(iterator.hasNext()){
				Row row = (Row) iterator.next();
				// Each group's Resource ID is the key and its Resource name the label.
				Long customGroupId = (Long)row.get("RESOURCE_ID");
				String customGroupName = (String)row.get("NAME");
				DCLiteFilterValue<Long, String> dcLiteFilterValue = new DCLiteFilterValue<>();
				dcLiteFilterValue.setKey(customGroupId);
				dcLiteFilterValue.setDisplayName(customGroupName);
				customGroupList.add(dcLiteFilterValue);
			}
		} catch (Exception e) {
			logger.log(Level.WARNING,"Error in getting the CG list of user IDs", e);
		}
		return customGroupList;
	}

	/**
	 * Delegates to a new LiteFilterValueFetchImpl on each call; the list created on the first line
	 * is discarded and the delegate's list is returned as is.
	 */
	public List<DCLiteFilterValue> fetchAlertTypes(List<Integer> moduleIDs){
		List<DCLiteFilterValue> alertTypes = new ArrayList<>();
		alertTypes = (new LiteFilterValueFetchImpl()).fetchAlertTypes(moduleIDs);
		return alertTypes;
	}
}
