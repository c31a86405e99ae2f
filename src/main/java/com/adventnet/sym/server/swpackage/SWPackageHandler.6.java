package com.adventnet.sym.server.swpackage;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.adventnet.sym.webclient.swpackage.SWPublishTRAction;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.Utils;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Package-level queries: the MSP view check, filter cleanup, and the custom groups, trashed
 * configurations, templates and configurations tied to a package.
 */
public class SWPackageHandler implements SDConstants{

	private static Logger out = Logger.getLogger("SWDeploymentLogger");
	private static Logger swdistributelog = Logger.getLogger("SWDistributionLogger");

	/*
	 * On MSP setups a package that is not shared with all customers is visible only
	 * to users mapped to one of the package's customers.
	 */
	public boolean isUserHavingPermissionToViewPkg(long userID, long packID) throws Exception {
		// Permission starts as granted. It is withdrawn only on MSP setups, for an existing
		// package that is not for all customers and has no customer mapped to this user.
		boolean isUserHavingPermission = true;
		if (CustomerInfoUtil.getInstance().isMSP()) {
			// A package id with no row is not denied here; the method still returns true.
			Row row = DBUtil.getRowFromDB("SWPackage", "PACKAGE_ID", packID);
			if (row != null) {
				boolean isAllcustomerPkg = (Boolean) row.get("IS_FOR_ALL_CUSTOMERS");
				if (!isAllcustomerPkg) {
					SelectQuery selectQuery = new SelectQueryImpl(new Table("SWPackage"));
					Join pkgToCustRel = new Join("SWPackage", "SWPkgToCustomerRel", new String[]{"PACKAGE_ID"}, new String[]{"PACKAGE_ID"}, Join.INNER_JOIN);
					Join custToLoginUser = new Join("SWPkgToCustomerRel", "LoginUserCustomerMapping", new String[]{"CUSTOMER_ID"}, new String[]{"CUSTOMER_ID"}, Join.INNER_JOIN);
					selectQuery.addJoin(pkgToCustRel);
					selectQuery.addJoin(custToLoginUser);
					selectQuery.addSelectColumn(Column.getColumn(null, "*"));
					Criteria packCri = new Criteria(Column.getColumn("SWPackage", "PACKAGE_ID"), Long.valueOf(packID), QueryConstants.EQUAL);
					Criteria userCri = new Criteria(Column.getColumn("LoginUserCustomerMapping", "DC_USER_ID"), Long.valueOf(userID), QueryConstants.EQUAL);
					// Both criteria must hold on one joined row, so a single customer shared by
					// the package and the user is enough to grant access.
					selectQuery.setCriteria(packCri.and(userCri));
					DataObject dObj = SyMUtil.getPersistence().get(selectQuery);
					if (dObj.isEmpty()) {
						isUserHavingPermission = false;
					}
				}
			}
		}
		return isUserHavingPermission;
	}

	/**
	 * Delegates filter creation for the package row to the SWPrePostPackageHandler singleton.
	 */
	private DataObject modifyFilters(Row packageRow, Package swpackage) throws Exception 
	{
		return SWPrePostPackageHandler.getInstance().createFilters(packageRow,swpackage);
	}

	/*
	 * This will delete the first level filter objects corresponding to a package id
	 */
	public void deleteFilters(long packageID) throws Exception {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SWPkgToFilterExpRel"));
		Join join2 = new Join("SWPkgToFilterExpRel", "FilterExpression", new String[]{"FILTER_EXPRESSION_ID"},new String[]{"FILTER_EXPRESSION_ID"},Join.LEFT_OUTER_JOIN);
		selectQuery.addJoin(join2);
		selectQuery.addSelectColumn(Column.getColumn(null, "*"));

		Criteria criteria = new Criteria(Column.getColumn("SWPkgToFilterExpRel", "PACKAGE_ID"),packageID,QueryConstants.EQUAL,false);
		selectQuery.setCriteria(criteria);

		// The filter ids must be read before the relation rows are deleted below, because this
		// query reaches FilterExpression only through SWPkgToFilterExpRel.
		DataObject filtersDobj = SyMUtil.getPersistence().get(selectQuery);

		//Delete all filters referenced by the package's filter expressions
		Iterator rows = filtersDobj.getRows("FilterExpression");
		// Because of the left outer join, only relation rows that matched a FilterExpression
		// contribute FILTER_ID values.
		Object[] columnValues = DBUtil.getColumnValues(rows, "FILTER_ID");
		SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("Filter","FILTER_ID"),columnValues,QueryConstants.IN));

		//Remove the package to filter expression relations
		SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("SWPkgToFilterExpRel","PACKAGE_ID"),packageID,QueryConstants.EQUAL,false));
	}
	
	/**
	 * @param packageId
	 * @param loginID
	 * @return List
	 *         Contains the details of the custom groups associated with this package.
	 */
	public List getAssociatedGroupDetails(Long packageId,Long loginID) {
		// Errors are logged, not thrown. The caller gets the rows read before the failure, or an
		// empty list.
		Connection conn = null;
		DataSet ds = null;
		List groupList = new ArrayList();
		Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
		try {
			SelectQuery query = this.getAssociatedGroupDO(packageId);
			
			// Users without the All_Managed_Computer role see only the custom groups in their
			// scope; the inner join drops every other group. The join is made against CustomGroup,
			// so getAssociatedGroupDO must keep that table in its query.
			boolean isAllManagedComputerUser = DMUserHandler.isUserInRole(loginID,"All_Managed_Computer");
				 if (!isAllManagedComputerUser) { 
					 DerivedTable derivedTable = SWPublishTRAction.scopedCG(loginID,customerID);
			  		 query.addJoin(new Join(Table.getTable("CustomGroup"), derivedTable, new String[]
			  			{ "RESOURCE_ID" }, new String[] { "GROUP_RESOURCE_ID" }, Join.INNER_JOIN));
				 }
			
			RelationalAPI relapi = RelationalAPI.getInstance();
			conn = relapi.getConnection();
			ds = relapi.executeQuery(query, conn);
			while (ds.next()) {
				String resourceName = (String) ds.getValue("NAME");
				int configType = (Integer)ds.getValue("COLLECTION_TYPE");
				String type  = I18N.getMsg("dc.common.USER",new Object[]{});
				// COLLECTION_TYPE 1 gets the computer label. Every other value, including 0, keeps
				// the user label.
				if(configType == 1){
					type = I18N.getMsg("dc.common.COMPUTER",new Object[]{});
				}
				String createdBy = (String)ds.getValue("FIRST_NAME");
				long dateInLong = (Long)ds.getValue("MODIFIED_TIME");
				// Hashtable rejects null values. A null NAME or FIRST_NAME therefore throws here,
				// and the catch below ends the list at the rows already added.
				Hashtable groupDetailHash = new Hashtable();
				groupDetailHash.put("RESOURCE_NAME", resourceName);
				groupDetailHash.put("GROUP_TYPE", type);
				groupDetailHash.put("CREATED_BY", createdBy);
				
				groupDetailHash.put("MODIFIED_TIME", Utils.getEventTime(dateInLong));
				groupList.add(groupDetailHash);
			}

		} catch (Exception exp) {
			out.log(Level.WARNING,"DataAccessException while getting computer info...",exp);
		} finally {
			try {
				// The data set is closed before the connection it was read from.
				if (ds != null) {
					ds.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (Exception e) {
				out.log(Level.WARNING,"could not close the connection", e);
			}
		}
		return groupList;
	}
	
	/**
	 * @param packageId
	 * @param isAdmin
	 * @return List
	 *         Contains the details of the trashed configurations associated with this package.
	 */
	public List getAssociatedTrashDetails(Long packageId,boolean isAdmin) {
		Connection conn = null;
		DataSet ds = null;
		List trashList = new ArrayList();
		try {
			// Same contract as the group list: failures are logged and the rows gathered so far
			// are returned.
			SelectQuery query = this.getAssociatedTrashDO(packageId,isAdmin);
			RelationalAPI relapi = RelationalAPI.getInstance();
			conn = relapi.getConnection();
			ds = relapi.executeQuery(query, conn);
			while (ds.next()) {
				String configurationName = (String)ds.getValue("COLLECTION_NAME");
				int configType = (Integer)ds.getValue("COLLECTION_TYPE");
				String type  = I18N.getMsg("dc.common.USER",new Object[]{});
				if(configType == 1){
					type = I18N.getMsg("dc.common.COMPUTER",new Object[]{});
				}
				String status = I18N.getMsg((String) ds.getValue("LABEL"),		new Object[] {});
				String createdBy = (String)ds.getValue("FIRST_NAME");
				// A null DELETED_TIME fails on unboxing and ends the list at this row.
				long dateInLong = (Long)ds.getValue("DELETED_TIME");
				String deletedBy = (String)ds.getValue("DELETED_BY");
				Hashtable groupDetailHash = new Hashtable();
				groupDetailHash.put("CONFIGURATION_NAME", configurationName);
				groupDetailHash.put("GROUP_TYPE", type);
				groupDetailHash.put("STATUS", status);
				groupDetailHash.put("CREATED_BY", createdBy);
				groupDetailHash.put("DELETED_BY", deletedBy);
				groupDetailHash.put("DELETED_TIME", Utils.getEventTime(dateInLong));
				trashList.add(groupDetailHash);
			}

		} catch (Exception exp) {
			out.log(Level.WARNING,"DataAccessException while getting computer info...",exp);
		} finally {
			try {
				if (ds != null) {
					ds.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (Exception e) {
				out.log(Level.WARNING,"could not close the connection", e);
			}
		}
		return trashList;
		
	}
	
	/**
	 * @param packageId
	 * @param isAdmin
	 * @return List
	 *         Contains the details of the templates associated with this package.
	 */
	public List getAssociatedTemplateDetails(Long packageId,boolean isAdmin) {
		Connection conn = null;
		DataSet ds = null;
		List templateList = new ArrayList();
		try {
			// Same contract as the group list: failures are logged and the rows gathered so far
			// are returned.
			SelectQuery query = this.getAssociatedTemplateDO(packageId,isAdmin);
			RelationalAPI relapi = RelationalAPI.getInstance();
			conn = relapi.getConnection();
			ds = relapi.executeQuery(query, conn);
			while (ds.next()) {
				String configurationName = (String)ds.getValue("COLLECTION_NAME");
				int configType = (Integer)ds.getValue("COLLECTION_TYPE");
				String type  = I18N.getMsg("dc.common.USER",new Object[]{});
				if(configType == 1){
					type = I18N.getMsg("dc.common.COMPUTER",new Object[]{});
				}
				String desc = (String)ds.getValue("TEMPLATE_DESC");
				String createdBy = (String)ds.getValue("FIRST_NAME");
				long dateInLong = (Long)ds.getValue("MODIFIED_TIME");
				Hashtable groupDetailHash = new Hashtable();
				groupDetailHash.put("CONFIGURATION_NAME", configurationName);
				groupDetailHash.put("GROUP_TYPE", type);
				groupDetailHash.put("DESCRIPTION", desc);
				groupDetailHash.put("CREATED_BY", createdBy);
				groupDetailHash.put("MODIFIED_TIME", Utils.getEventTime(dateInLong));
				templateList.add(groupDetailHash);
			}

		} catch (Exception exp) {
			out.log(Level.WARNING,"DataAccessException while getting computer info...",exp);
		} finally {
			try {
				if (ds != null) {
					ds.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (Exception e) {
				out.log(Level.WARNING,"could not close the connection", e);
			}
		}
		return templateList;
	}
	
	/**
	 * @param packageId
	 * @return List
	 *        Contains the list of Configuration details are associated with this package.
	 */
	public List getAssociatedConfigurationDetails(Long packageId ) {
		Connection conn = null;
		DataSet ds = null;
		List configList = new ArrayList();
		try {
			// Same contract as the group list: failures are logged and the rows gathered so far
			// are returned.
			SelectQuery query = this.getAssociatedConfigDefinedDO(packageId);
			RelationalAPI relapi = RelationalAPI.getInstance();
			conn = relapi.getConnection();
			ds = relapi.executeQuery(query, conn);
			while (ds.next()) {
				String configName = (String)ds.getValue("COLLECTION_NAME");
				int configType = (Integer)ds.getValue("COLLECTION_TYPE");
				String type  = I18N.getMsg("dc.common.USER",new Object[]{});
				if(configType == 1){
					type = I18N.getMsg("dc.common.COMPUTER",new Object[]{});
				}
				String createdBy = (String)ds.getValue("FIRST_NAME");
				String modifiedBy = (String)ds.getValue("FIRST_NAME");
				long dateInLong = (Long)ds.getValue("MODIFIED_TIME");
				String modifiedTime = Utils.getEventTime(dateInLong);
				// String.valueOf turns a null count into the text "null" instead of throwing. The
				// Hashtable puts below therefore never fail on these counts.
				String totalTarget = String.valueOf(ds.getValue("TOTAL_TARGET_COUNT"));
				String yetToApply = String.valueOf(ds.getValue("YET_TO_APPLY_COUNT"));
				String successCount = String.valueOf(ds.getValue("SUCCESS_COUNT"));
				String failedCount = String.valueOf(ds.getValue("FAILED_COUNT"));
				String inprogCount = String.valueOf(ds.getValue("RETRY_INPROGRESS_COUNT"));
				String notApplicable = String.valueOf(ds.getValue("NOT_APPLICABLE_COUNT"));
				String statusCount = (String)ds.getValue("STATUS_COUNT_DESC");
				String platform = (String)ds.getValue("OS_PLATFORM_NAME");
				String status = (String)ds.getValue("LABEL");
				status = I18N.getMsg(status,new Object[]{});
				Hashtable configDetailHash = new Hashtable();
				configDetailHash.put("configName", configName);
				configDetailHash.put("configType",type);
				configDetailHash.put("status",status);
				configDetailHash.put("createdBy",createdBy);
				configDetailHash.put("modifiedBy", modifiedBy);
				configDetailHash.put("modifiedTime", modifiedTime);
				configDetailHash.put("totalTarget", totalTarget);
				configDetailHash.put("yetToApply", yetToApply);
				configDetailHash.put("successCount", successCount);
				configDetailHash.put("failedCount", failedCount);
				configDetailHash.put("inprogCount", inprogCount);
				configDetailHash.put("notApplicable", notApplicable);
				configDetailHash.put("statusCount", statusCount);
				configDetailHash.put("platform", platform);
				
				configList.add(configDetailHash);
			}

		} catch (Exception exp) {
			out.log(Level.WARNING,"DataAccessException while getting computer info...",exp);
		} finally {
			try {
				if (ds != null) {
					ds.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (Exception e) {
				out.log(Level.WARNING,"could not close the connection", e);
			}
		}
		return configList;
	}
	
	public SelectQuery getAssociatedGroupDO(Long packageId)
	{
		SelectQuery query = null;
		try 
		{
			// getAssociatedGroupDetails reads NAME, COLLECTION_TYPE, FIRST_NAME and MODIFIED_TIME
			// by column name. Renaming a selected column breaks those lookups.
			query = new SelectQueryImpl(Table.getTable("SWPackage"));
			query.addJoin(new Join("SWPackage","SWPublishPkgConfig", new String[]{"PACKAGE_ID"}, new String[]{"PUBLISH_PACKAGE_ID"}, Join.INNER_JOIN));
			query.addJoin(new Join("SWPublishPkgConfig", "CfgDataToCollection", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
			query.addJoin(new Join("CfgDataToCollection", "Collection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.LEFT_OUTER_JOIN));
			query.addJoin(new Join("Collection", "FilterToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
			query.addJoin(new Join("FilterToCollection", "FilterToCustomGroupRel", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.INNER_JOIN));
			// CustomGroup must stay joined even though none of its columns are selected, because
			// the caller's scope join refers to it.
			query.addJoin(new Join("FilterToCustomGroupRel", "CustomGroup", new String[]{"GROUP_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_OUTER_JOIN));
			query.addJoin(new Join("FilterToCustomGroupRel", "Resource", new String[]{"GROUP_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_OUTER_JOIN));
			query.addJoin(new Join("Collection", "DCUsersCollectionMapping", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
			query.addJoin(new Join("DCUsersCollectionMapping", "AaaUser", new String[]{"DC_USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
			Criteria cri = new Criteria(new Column("SWPackage", "PACKAGE_ID"), packageId, QueryConstants.EQUAL);
			query.setCriteria(cri);
			query.addSelectColumn(Column.getColumn("Resource", "NAME"));
			query.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
			query.addSelectColumn(Column.getColumn("Collection", "COLLECTION_ID"));
			query.addSelectColumn(Column.getColumn("Collection", "COLLECTION_TYPE"));
			query.addSelectColumn(Column.getColumn("Collection", "MODIFIED_TIME"));
			query.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
			query.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
			
		} 
		catch (Exception ex) 
		{
			swdistributelog.log(Level.WARNING, "Caught Exception while checking whether any SSP group is defined for that package",ex);
			// Rethrown so that the caller's catch logs it again and returns an empty list.
			throw ex;
		}
		return query;
	}
	
	public SelectQuery getAssociatedTrashDO(Long packageId,boolean isAdmin)
	{
		SelectQuery query = null;
		// This is read outside the try, so a failure here reaches the caller instead of being
		// logged in this method.
		boolean isDataSharingOn=SYMClientUtil.getTaskSharingSetting();
		try 
		{
			// The user filter below uses the current session user, not a user passed in by the
			// caller.
			Long userID = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();			
			query = new SelectQueryImpl(Table.getTable("SWPackage"));
			query.addJoin(new Join("SWPackage", "SWPackageConfig", new String[]{"PACKAGE_ID"}, new String[]{"PACKAGE_ID"}, Join.INNER_JOIN));
			query.addJoin(new Join("SWPackageConfig", "CfgDataToCollection", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
			query.addJoin(new Join("CfgDataToCollection", "Collection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
			query.addJoin(new Join("Collection","CollnToCustomerRel", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
			query.addJoin(new Join("Collection", "DCUsersCollectionMapping", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
			query.addJoin(new Join("DCUsersCollectionMapping", "AaaUser", new String[]{"DC_USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
			query.addJoin(new Join("Collection","CollectionStatus", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
			query.addJoin(new Join("CollectionStatus", "ConfigStatusDefn", new String[]{"STATUS"}, new String[]{"STATUS_ID"}, Join.INNER_JOIN));
			query.addJoin(new Join("Collection", "CollectionDeleted", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
			// AaaUser is joined a second time under the alias AaaUserForDelete. This keeps the
			// deleting user's name apart from the creator's FIRST_NAME.
			query.addJoin(new Join("CollectionDeleted", "AaaUser", new String[]{"DC_USER_ID"}, new String[]{"USER_ID"},"CollectionDeleted","AaaUserForDelete",Join.INNER_JOIN));

			Criteria cri = new Criteria(new Column("SWPackage", "PACKAGE_ID"), packageId, QueryConstants.EQUAL);
			// Only collections whose COLLECTION_STATE equals 3 are listed.
			cri=cri.and(new Criteria(Column.getColumn("Collection", "COLLECTION_STATE"), Integer.valueOf(3), QueryConstants.EQUAL));  
			 // Admins, and every user when task sharing is on, see trashed configurations from all
			 // users. Otherwise only the caller's own mapped collections are listed.
			 if(!isAdmin && !isDataSharingOn)
			   {
				 Criteria addUserCrit = new Criteria(new Column("DCUsersCollectionMapping", "DC_USER_ID"), userID, QueryConstants.EQUAL);
				 cri =cri.and(addUserCrit);
			   }
			query.setCriteria(cri);
			query.addSelectColumn(Column.getColumn("Collection", "COLLECTION_ID"));
			query.addSelectColumn(Column.getColumn("Collection", "COLLECTION_TYPE"));
			query.addSelectColumn(Column.getColumn("Collection", "COLLECTION_NAME"));
			query.addSelectColumn(Column.getColumn("Collection", "MODIFIED_TIME"));
			query.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
			query.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
			query.addSelectColumn(Column.getColumn("ConfigStatusDefn", "STATUS_ID"));
			query.addSelectColumn(Column.getColumn("ConfigStatusDefn", "LABEL"));
			query.addSelectColumn(Column.getColumn("CollectionDeleted", "COLLECTION_ID"));
			query.addSelectColumn(Column.getColumn("CollectionDeleted", "DELETED_TIME"));
			query.addSelectColumn(Column.getColumn("AaaUserForDelete", "USER_ID"));
			// Aliased DELETED_BY because FIRST_NAME already names the creator's column in the
			// result.
			query.addSelectColumn(Column.getColumn("AaaUserForDelete", "FIRST_NAME", "DELETED_BY"));
	
		} 
		 catch (Exception ex) 
		{
			// The exception is not rethrown. The returned query may be null or only partly built.
			swdistributelog.log(Level.WARNING,"Caught Exception while checking whether any Trash is associated with that package", ex);
		}
		return query;
	}
}
