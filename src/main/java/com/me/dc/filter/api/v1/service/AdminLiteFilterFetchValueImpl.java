/*
 * Builds the value lists behind admin filter drop-downs. fetchValuesForFilter picks one case by
 * filter name and queries one of several sources: credential types, credential domains, AD domains
 * with branch offices, custom data types, or the users who created custom groups. Each result is
 * wrapped as a key/display-name value and placed under a localized group heading. The private
 * helpers each build and run their own query, and they log and swallow errors, so on failure they
 * return an empty or partly filled list. The only state shared between calls is the static logger.
 */
package com.me.dc.filter.api.v1.service;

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
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.authentication.DCUserConstants;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.api.v1.model.DCLiteFilter;
import com.me.dc.common.api.v1.model.DCLiteFilterGroup;
import com.me.dc.common.api.v1.model.DCLiteFilterValue;
import com.me.dc.common.api.v1.service.DCGeneralLiteFilterValueFetchImpl;
import com.me.dc.common.api.v1.service.DCLiteFilterFetchValue;
import com.me.dc.credential.core.CredentialDAOUtil;
import com.me.dc.customgroup.core.CustomGroupDaoUtil;
import com.me.dc.server.factory.DCLiteFilterValueApi;
import com.me.dc.uac.api.v1.model.DCUser;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.MultivaluedMap;

/**
 * Stateless apart from the logger, so one instance can serve any number of calls.
 */
public class AdminLiteFilterFetchValueImpl implements DCLiteFilterFetchValue {
	private static Logger logger = Logger.getLogger("AdminLogger");

	/**
	 * An unknown filter name matches no case and yields a filter with an empty group list. If
	 * anything throws inside the try, setFilterGroups is never reached, and the caller gets a
	 * filter carrying only its name.
	 */
	@Override
	public DCLiteFilter fetchValuesForFilter(String filterName,DCUser dcUser,MultivaluedMap paramMap){

		DCGeneralLiteFilterValueFetchImpl dcDefaultLiteFilterValueFetchImpl=new DCGeneralLiteFilterValueFetchImpl();
		DCLiteFilter dcLiteFilter=new DCLiteFilter(filterName);

		LinkedList<DCLiteFilterGroup> filterGroupList=new LinkedList<DCLiteFilterGroup>();
		CredentialDAOUtil credentialDAOUtil=new CredentialDAOUtil();
		try{
			// A null filterName makes the string switch throw a NullPointerException, which the
			// catch below logs like any other failure.
			switch(filterName){
			case "credentialType":
				List credentialTypeList;
				List domainNameList;
				LinkedList credentialTypeFilterValueList=new LinkedList();
				DCLiteFilterGroup credentialTypeGroup=new DCLiteFilterGroup("credentialType");
				// The customerID request parameter is cast straight to Long. A missing parameter
				// passes null on, and a value of another type throws ClassCastException into the
				// outer catch.
				Map filterMap=credentialDAOUtil.fetchCredentialTypeFilterValues((Long)paramMap.getFirst("customerID"),dcUser.getLoginID());
				// The map's credentialType entry must hold Integer codes. Each code becomes the
				// key, and getCredentialType supplies its display text.
				credentialTypeList=(List)filterMap.get("credentialType");
				for(Object data:credentialTypeList)		 {
					DCLiteFilterValue dcLiteFilterValueForType=new DCLiteFilterValue();
					dcLiteFilterValueForType.setKey((Integer)data);
					dcLiteFilterValueForType.setDisplayName(credentialDAOUtil.getCredentialType((Integer)data));
					credentialTypeFilterValueList.add(dcLiteFilterValueForType);
				}
				credentialTypeGroup.setDisplayName(I18N.getMsg("dc.common.CRED_TYPE"));
				// Sorting compares keys as strings, not numbers, so codes 2, 10 and 3 come out as
				// 10, 2, 3.
				credentialTypeFilterValueList.sort(Comparator.comparing( key -> ((DCLiteFilterValue)  key).getKey().toString()));
				credentialTypeGroup.setValues(credentialTypeFilterValueList);
				filterGroupList.add(credentialTypeGroup);
				break;
			case "domain":
				LinkedList domainNameFilterValueList=new LinkedList();
				DCLiteFilterGroup domainGroup=new DCLiteFilterGroup("domain");
				Map filterMap2=credentialDAOUtil.fetchCredentialDomainFilterValues((Long)paramMap.getFirst("customerID"),dcUser.getLoginID());
				domainNameList=(List)filterMap2.get("domainName");
				// Each domain name serves as both key and display name, so duplicates in the
				// fetched list stay duplicated.
				for(Object data:domainNameList){
					DCLiteFilterValue dcLiteFilterValueForDomain=new DCLiteFilterValue();
					dcLiteFilterValueForDomain.setKey((String) data);
					dcLiteFilterValueForDomain.setDisplayName((String) data);
					domainNameFilterValueList.add(dcLiteFilterValueForDomain);

				}
				domainGroup.setDisplayName(I18N.getMsg("dc.common.DOMAIN_NAME"));

				domainNameFilterValueList.sort(Comparator.comparing( key -> ((DCLiteFilterValue)  key).getKey().toString()));
				domainGroup.setValues(domainNameFilterValueList);
				filterGroupList.add(domainGroup);
				break;
			case "domainAndBranchOffice":
				DCLiteFilterGroup domainGroup1=new DCLiteFilterGroup("domainName");
				DCLiteFilterGroup branchGroup=new DCLiteFilterGroup("branchOffice");
				// Both groups are always added, even when empty, because each helper returns an
				// empty list instead of throwing.
				List<DCLiteFilterValue> domainFilterValues = fetchUserMappedADDomainValues(dcUser, (Long)paramMap.getFirst("customerID"));
				List<DCLiteFilterValue> branchFilterValues = fetchUserMappedBranchOfficeValue(dcUser);
				domainGroup1.setDisplayName(I18N.getMsg("dc.common.DOMAIN_NAME"));
				domainGroup1.setValues(domainFilterValues);
				branchGroup.setDisplayName(I18N.getMsg("dc.common.REMOTE_OFFICE"));
				branchGroup.setValues(branchFilterValues);
				filterGroupList.add(domainGroup1);
				filterGroupList.add(branchGroup);
				break;
			case "customColumn":
				DCLiteFilterGroup customFormatGroup=new DCLiteFilterGroup("format");
				List<DCLiteFilterValue> customColumnValues = fetchCustomColumnValues();
				customFormatGroup.setDisplayName(I18N.getMsg("dc.customColumn.custom_data_type"));
				customFormatGroup.setValues(customColumnValues);
				filterGroupList.add(customFormatGroup);
				break;
			case "CGCreatedUsers":
				DCLiteFilterGroup cgCreatedUsersLiteFilterGroup = new DCLiteFilterGroup("CGCreatedUsers");
				Long loginId=dcUser.getLoginID();
				// This case takes the customer from CustomerInfoUtil rather than from paramMap. It
				// falls back to the logged-in user's customer when none is set.
				Long customerId=CustomerInfoUtil.getInstance().getCustomerId();
				if(customerId==null) {
					customerId=CustomerInfoUtil.getInstance().getCustomerIDForLoginUser();
				}
				List<DCLiteFilterValueApi> tempCGCreatedUsersList=CustomGroupDaoUtil.getCGCreatedUsers(loginId,customerId);
				List<DCLiteFilterValue> cgCreatedUsersList = new ArrayList<DCLiteFilterValue>();
				for(DCLiteFilterValueApi user : tempCGCreatedUsersList) {
					// The cast requires every returned element to be a DCLiteFilterValue. Any
					// other implementation throws, and the outer catch then drops all groups for
					// this filter.
					cgCreatedUsersList.add((DCLiteFilterValue)user);
				}
				cgCreatedUsersLiteFilterGroup.setDisplayName(I18N.getMsg("dc.rest.api.admin.cg_ui_createdBy"));
				cgCreatedUsersLiteFilterGroup.setValues(cgCreatedUsersList);
				filterGroupList.add(cgCreatedUsersLiteFilterGroup);
				break;
			}
			dcLiteFilter.setFilterGroups(filterGroupList);
		}catch (Exception ex){
			logger.log(Level.WARNING,"Exception in Fetching/Constructing Values for Filter : "+filterName,ex);

		}
		return dcLiteFilter;

	}

	/**
	 * Narrows branch offices by the user's login scope. RO-mapped users see offices linked to them
	 * in UserRemoteOfficeMapping. CG-mapped users see offices that contain resources mapped to
	 * them. Any other scope leaves the query without criteria, so every branch office is returned.
	 */
	private List<DCLiteFilterValue> fetchUserMappedBranchOfficeValue(
			DCUser dcUser) {
		List<DCLiteFilterValue> branchIDList = new ArrayList();
		try {
			SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("BranchOfficeDetails"));
			Long loginID = dcUser.getLoginID();
			// A null scope makes equals throw. The catch then logs it and returns the empty list.
			Long userScope = DCCoreUserHandler.getLoginScope(loginID);
			if (userScope.equals(DCUserConstants.RO_MAPPED_USER)) {
				Join join = new Join("BranchOfficeDetails", "UserRemoteOfficeMapping", new String[] { "BRANCH_OFFICE_ID" }, new String[] { "BRANCH_OFFICE_ID" }, Join.INNER_JOIN);
				sq.addJoin(join);
				sq.addSelectColumn(Column.getColumn("UserRemoteOfficeMapping", "LOGIN_ID"));
				sq.addSelectColumn(Column.getColumn("UserRemoteOfficeMapping", "BRANCH_OFFICE_ID"));
				Criteria criteria = new Criteria(Column.getColumn("UserRemoteOfficeMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL);
				sq.setCriteria(criteria);
			}
			else if (userScope.equals(DCUserConstants.CG_MAPPED_USER)) {
				Join join = new Join("BranchOfficeDetails", "BranchMemberResourceRel", new String[] { "BRANCH_OFFICE_ID" }, new String[] { "BRANCH_OFFICE_ID" }, Join.INNER_JOIN);
				// This second join chains from branch membership to the user's resource mapping,
				// so an office qualifies only if at least one of its member resources is mapped to
				// this login.
				Join branchMemberJoin = new Join("BranchMemberResourceRel","UserResourceMapping", new String[] { "RESOURCE_ID"}, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
				sq.addJoin(join);
				sq.addJoin(branchMemberJoin);
				sq.addSelectColumn(Column.getColumn("UserResourceMapping", "LOGIN_ID"));
				sq.addSelectColumn(Column.getColumn("UserResourceMapping", "RESOURCE_ID"));
				sq.addSelectColumn(Column.getColumn("BranchMemberResourceRel","RESOURCE_ID"));
				sq.addSelectColumn(Column.getColumn("BranchMemberResourceRel","BRANCH_OFFICE_ID"));
				Criteria criteria = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL);
				sq.setCriteria(criteria);
				// Distinct is needed here because an office with several resources mapped to the
				// user would otherwise appear once per resource.
				sq.setDistinct(Boolean.TRUE);
			} 
	
			// These two columns are added on every path, because only BranchOfficeDetails rows are
			// read below.
			sq.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"));
			sq.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME"));

			DataObject branOffDo = SyMUtil.getPersistenceLite().get(sq);
			if (!branOffDo.isEmpty()) {
				if(branOffDo.containsTable("BranchOfficeDetails")) {
					Iterator iterator = branOffDo.getRows("BranchOfficeDetails");
					while(iterator.hasNext()) {
						Row row = (Row) iterator.next();
						Long branchID = (Long)row.get("BRANCH_OFFICE_ID");
						String branchOfficeName = (String)row.get("BRANCH_OFFICE_NAME");
						DCLiteFilterValue<String,String> dcLiteFilterValue = new DCLiteFilterValue<String, String>();
						// The office name is used as the key as well as the display text, so
						// downstream filtering matches on name.
						dcLiteFilterValue.setKey(branchOfficeName);
						dcLiteFilterValue.setDisplayName(branchOfficeName);
						branchIDList.add(dcLiteFilterValue);
					}
				}
			}
		}
		catch (Exception e) {
			logger.log(Level.WARNING,"Error in getting the RO list of user IDs",e);
		}
		return branchIDList;
	}

	/**
	 * Builds one of three scoped domain queries. Users holding neither Common_Write nor
	 * All_Managed_Computer outside MSP see domains of resources mapped to their login. The same
	 * users under MSP are limited to their customers through LoginUserCustomerMapping. Users with
	 * either role keep the ManagedDomain query with no user criteria.
	 */
	private List<DCLiteFilterValue> fetchUserMappedADDomainValues(DCUser dcUser, Long customerID) {
		List<DCLiteFilterValue> domainFilterValueList = new ArrayList<>();
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ManagedDomain"));
		Join resourceJoin = new Join("ManagedDomain", "Resource", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
		selectQuery.addJoin(resourceJoin);
		try {
			Long loginID = dcUser.getLoginID();
			boolean isAdminUser = dcUser.isUserInRole("Common_Write");
			boolean isAllMgdUser = dcUser.isUserInRole("All_Managed_Computer");
			if (!isAdminUser && !CustomerInfoUtil.getInstance().isMSP() && !isAllMgdUser) {
				// Replacing the query discards the ManagedDomain join. Domains then come only from
				// Resource rows mapped to this login, not from the managed-domain list.
				selectQuery = new SelectQueryImpl(Table.getTable("Resource"));
				Join userJoin = new Join("Resource", "UserResourceMapping", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
				selectQuery.addJoin(userJoin);
				selectQuery.setCriteria(new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL));
			}
			else if (!isAdminUser && !isAllMgdUser) {
				Long userID = dcUser.getUserID();
				Join scopeJoin = new Join("Resource", "LoginUserCustomerMapping", new String[]{"CUSTOMER_ID"},new String[]{"CUSTOMER_ID"},Join.INNER_JOIN);
				Criteria userCriteria = new Criteria(Column.getColumn("LoginUserCustomerMapping","DC_USER_ID"),userID, QueryConstants.EQUAL);
				selectQuery.addJoin(scopeJoin);
				// Any criteria already set is combined with the user criteria rather than
				// overwritten.
				Criteria existingCriteria = selectQuery.getCriteria();
				selectQuery.setCriteria(existingCriteria != null ? existingCriteria.and(userCriteria) : userCriteria);
			}
			// For MSP or SAS setups a non-null customerID adds a Resource.CUSTOMER_ID restriction.
			// A null customerID leaves domains from all reachable customers.
			if (CustomerInfoUtil.getInstance().isMSPorSAS() && customerID!=null) {
				if(selectQuery.getCriteria()!=null)
				{
					selectQuery.setCriteria(selectQuery.getCriteria().and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL)));
				}else{
					selectQuery.setCriteria(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
				}

			}
			Column domainCol = Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME");
			List groupColList = new ArrayList();
			groupColList.add(domainCol);
			// Grouping and distinct on the single domain column give one row per NetBIOS name. The
			// sort column then orders those rows ascending.
			GroupByClause groupByClause = new GroupByClause(groupColList);
			selectQuery.addSelectColumn(domainCol);
			selectQuery.setGroupByClause(groupByClause);
			selectQuery.setDistinct(Boolean.TRUE);
			selectQuery.addSortColumn(new SortColumn(domainCol, true));
	      RelationalAPI relationalAPI = RelationalAPI.getInstance();
			DataSet dataSet = null;
			// The connection is closed by try-with-resources, while the data set is closed
			// separately in the finally block.
			try (Connection conn = relationalAPI.getConnection()) {
				dataSet = relationalAPI.executeQuery(selectQuery, conn);
				while (dataSet.next()) {
					String domainName = (String) dataSet.getValue("DOMAIN_NETBIOS_NAME");
					DCLiteFilterValue<String,String> filterValue= new DCLiteFilterValue<String, String>();
					filterValue.setKey(domainName);
					filterValue.setDisplayName(domainName);
					domainFilterValueList.add(filterValue);
				}
			} 
			catch (Exception ex) {
				// A failure midway is only logged, so the method returns the domains already read
				// before the error.
				logger.log(Level.WARNING, "Error in getting the connection for AD Domain list fetching", ex);
			}
			finally {
				try {
					if (dataSet != null) {
						dataSet.close();
					}
				} catch (Exception ex) {
					logger.log(Level.WARNING, "Exception while closing data set(AD Domains) : ", ex);
				}
			}

		} catch (Exception ex) {
			logger.log(Level.WARNING, "Error in getting the AD Domain list for LoginID", ex);
		}
		return domainFilterValueList;
	}
	
	/**
	 * Lists every row of CustomDataType as a filter value. SAS setups read the COLUMN_NAME column,
	 * and all others read DATATYPE. The chosen value is both key and display name.
	 */
	private List<DCLiteFilterValue> fetchCustomColumnValues() {
		List<DCLiteFilterValue> customFormatList = new LinkedList<>();
		try {
			SelectQuery selectQuery = new SelectQueryImpl(new Table("CustomDataType"));
			// A column with no table and the name "*" selects all columns of CustomDataType.
			selectQuery.addSelectColumn(new Column(null, "*"));
			DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
			if (!dataObject.isEmpty()) {
				Iterator iterator = dataObject.getRows("CustomDataType");
				while (iterator.hasNext()) {
					DCLiteFilterValue<String,String> filterValue = new DCLiteFilterValue<String, String>();
					Row row = (Row) iterator.next();
					String dataType ;
					if(CustomerInfoUtil.isSAS()){
						 dataType = (String) row.get("COLUMN_NAME");
					}else{
						dataType = (String) row.get("DATATYPE");
					}
					filterValue.setKey(dataType);
					filterValue.setDisplayName(dataType);
					customFormatList.add(filterValue);	
				}
			}
		} catch (Exception e) {
			// Errors are logged at SEVERE, and the method still returns whatever values were
			// collected before the failure.
			logger.log(Level.SEVERE, "Error occurred in "+" fetchCustomColumnValues "+" method", e);
		}
		return customFormatList;
	}
}
