/*
 * Builds the lists of custom groups and customers that a user may choose from, each returned as an
 * ArrayList of HashMaps with at least "id" (as a string) and "name". getCustomGroupsList builds
 * one Criteria from group type, customer, category exclusions and an optional category filter.
 * Where that Criteria ends up depends on the caller's role, and the query is then run distinct and
 * sorted by name. getCustomersList sets the thread-local skip-customer-filter flag to "true" so
 * its query is not limited by customer, and sets it back in finally. Both methods log any failure
 * and rethrow it as a DCAPIException with INTERNAL_ERROR.
 */
package com.me.dc.patch.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoThreadLocal;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupCoreUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PatchScopeService {
	
	private Logger logger = Logger.getLogger("PatchManagementLogger");

	/**
	 * Each map also carries "image" and the integer "category"; an empty list means no group
	 * matched. dcUser must be non-null, since isUserInRole is called on it before any check.
	 */
	public ArrayList getCustomGroupsList(Long customerId, DCUser dcUser, Boolean patchBiosSettings) throws DCAPIException{

		HashMap cgData = null;
		ArrayList cgList = new ArrayList();
		
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
			query.addJoin(new Join("Resource", "CustomGroup", new String[] {
					"RESOURCE_ID" }, new String[] { "RESOURCE_ID" },
					Join.INNER_JOIN));
			
			Criteria criteria = new Criteria(Column.getColumn(
					"CustomGroup", "GROUP_TYPE"), 1, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn(
					"Resource", "CUSTOMER_ID"), customerId,
					QueryConstants.EQUAL));
			boolean allManagedComputerUser = dcUser.isUserInRole(
					"All_Managed_Computer"); //$NON-NLS-1$

			// Both branches drop categories 13 and 11; only users without the All_Managed_Computer
			// role also lose category 2.
			if (!allManagedComputerUser) {
				criteria = criteria.and(new Criteria(Column.getColumn(
						"CustomGroup", "GROUP_CATEGORY"),
						new Integer[] { 13, 11, 2 }, QueryConstants.NOT_IN));
			} else {
				criteria = criteria.and(new Criteria(Column.getColumn(
						"CustomGroup", "GROUP_CATEGORY"),
						new Integer[] { 13, 11 }, QueryConstants.NOT_IN));
			}

			// A null or false flag skips this filter. When it is true, the IN is combined with the
			// NOT_IN above, so a user without the role ends up with only categories 1 and 5.
			if (patchBiosSettings != null && patchBiosSettings) {
				criteria = criteria
						.and(new Criteria(new Column("CustomGroup",
								"GROUP_CATEGORY"), new int[] { 1, 2, 5 },
								QueryConstants.IN));
			}

			query.addSelectColumn(Column.getColumn("Resource", "NAME"));
			query.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
			query.addSelectColumn(Column.getColumn("CustomGroup", "RESOURCE_ID"));
			query.addSelectColumn(Column.getColumn("CustomGroup", "GROUP_CATEGORY"));

			Long loginId = DMUserHandler.getLoginId();
			// Admin and CA_Write users get the base criteria alone, with no ownership or sharing
			// restriction.
			if (DMUserHandler.isUserInAdminRole(loginId)
					|| DMUserHandler.isUserInRole(loginId, "CA_Write")) {
				query.setCriteria(criteria);
			} else if (allManagedComputerUser) {
				// The share criteria must be appended first, because both branches below read
				// query.getCriteria() back and combine it with criteria.
				CustomGroupCoreUtil.appendCGShareCriteria(query, customerId,
						Arrays.asList(new Integer[] { 1 }), Arrays.asList(
								new Integer[] { 1, 5, 2, 10 }), true);
				boolean isCGShareSettingsEnabled = Boolean.parseBoolean(SyMUtil
						.getSyMParameter("isCompCGShareSettingsEnabled")); // $NON-NLS-1$
				// With sharing settings off, a row matches if it meets the appended share
				// criteria, or if DC-SYSTEM-USER created the group and it also meets criteria.
				if (!isCGShareSettingsEnabled) {
					Criteria cri = query.getCriteria();
					Long systemUserID = DMUserHandler.getUserID("DC-SYSTEM-USER");
					Criteria systemUserCri = new Criteria(Column.getColumn(
							"CustomGroupExtn", "CREATED_BY"), systemUserID,
							QueryConstants.EQUAL);
					query.setCriteria(cri.or(systemUserCri.and(criteria)));
				} else {
					// With sharing settings on, the share criteria and criteria must both hold.
					query.setCriteria(query.getCriteria().and(criteria));
				}
			} else {
				query.setCriteria(criteria);
				Criteria userIdCriCGEx = new Criteria(Column.getColumn(
						"CustomGroupExtn", "OWNED_BY"),
						DMUserHandler.getUserID(loginId),
						QueryConstants.EQUAL);
				Criteria userIdCriURM = new Criteria(Column.getColumn(
						"UserCustomGroupMapping", "LOGIN_ID"), loginId,
						QueryConstants.EQUAL);
				Criteria cgIdCri = new Criteria(Column.getColumn("CustomGroup",
						"RESOURCE_ID"), Column.getColumn("CustomGroupExtn",
						"RESOURCE_ID"), QueryConstants.EQUAL);
				// Left joins keep groups that lack an extension row or a user mapping. A group
				// then qualifies if OWNED_BY equals the user ID derived from loginId, or if a
				// mapping row has LOGIN_ID equal to loginId itself. This replaces the setCriteria
				// call above.
				query.addJoin(new Join("CustomGroup", "CustomGroupExtn", cgIdCri,
						Join.LEFT_JOIN));
				query.addJoin(new Join("CustomGroup", "UserCustomGroupMapping",
						new String[] { "RESOURCE_ID" },
						new String[] { "GROUP_RESOURCE_ID" },
						Join.LEFT_JOIN));
				query.setCriteria(criteria
						.and(userIdCriCGEx.or(userIdCriURM)));
			}
			SortColumn sortColumn = new SortColumn(Column.getColumn(
					"Resource", "NAME"), true);
			query.addSortColumn(sortColumn);
			// Distinct removes the duplicate group rows that a join can yield when a group has
			// several user mappings.
			query.setDistinct(true);
			DataObject cgDO = SyMUtil.getPersistence().get(query);
			if (cgDO != null && !cgDO.isEmpty()) {
				java.util.Iterator iter = cgDO.getRows("Resource");
				while (iter.hasNext()) {
					Row resRow = (Row) iter.next();
					Long cgId = (Long) resRow.get("RESOURCE_ID");
					String cgName = (String) resRow.get("NAME");
					// The inner join on CustomGroup guarantees a matching row for each Resource
					// row, so the category is read from that row without a null check.
					Row cgRow = cgDO
							.getRow("CustomGroup",
									new Criteria(Column.getColumn("CustomGroup",
											"RESOURCE_ID"), cgId,
											QueryConstants.EQUAL));
					int cgCategory = (Integer) cgRow.get("GROUP_CATEGORY");
					cgData = new HashMap();
					cgData.put("id", String.valueOf(cgId));
					cgData.put("name", cgName);
					// Categories other than 1, 5, 2 and 10 keep the empty image string.
					String image = "";
					if (cgCategory == 1) {
						image = "/images/admin/customgroup/computer-static.png";
					} else if (cgCategory == 5) {
						image = "/images/admin/customgroup/computer-unique.png";
					} else if (cgCategory == 2) {
						image = "/images/admin/customgroup/computer-dynamic.png";
					} else if (cgCategory == 10) {
						image = "/images/allcomputers.png";
					}
					cgData.put("image", image);
					cgData.put("category", cgCategory);
					cgList.add(cgData);
				}
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception while fetching Custom Groups list ", ex);
			// The caller gets only the generic error key; the cause is kept in the log.
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[0]);
		}

		return cgList;
	}
	
	/**
	 * Returns customers mapped to userId whose SCOPE is 1, sorted by name, each as a string "id"
	 * and a "name".
	 */
	public ArrayList getCustomersList(Long userId, Boolean manualApproval) throws DCAPIException{
		ArrayList customersList = new ArrayList();
		HashMap customerMap = null;
		String skipCustomerFilter = CustomerInfoThreadLocal.getSkipCustomerFilter();
		boolean flagSet = false;
		try {
			// The flag is changed only when it is exactly "false", and flagSet records that.
			// Finally then restores "false" only in that case, so a null or "true" value is left
			// as it was.
			if (skipCustomerFilter != null && skipCustomerFilter.equals("false")) {
				CustomerInfoThreadLocal.setSkipCustomerFilter("true");
				flagSet = true;
			} 
			SelectQuery query = new SelectQueryImpl(Table.getTable("LoginUserCustomerMapping"));
			Criteria criteria=new Criteria(Column.getColumn("LoginUserCustomerMapping", "DC_USER_ID"),(Object)userId,QueryConstants.EQUAL);
			query.addJoin(new Join("LoginUserCustomerMapping","CustomerInfo",new String[]{"CUSTOMER_ID"},new String[]{"CUSTOMER_ID"},Join.INNER_JOIN));
			// When manualApproval is true, only customers whose GeneralPatchSettings has
			// PATCH_APPROVAL true are kept. The inner join also drops customers that have no
			// settings row.
			if (manualApproval != null && manualApproval) {
				query.addJoin(new Join("CustomerInfo","GeneralPatchSettings",new String[]{"CUSTOMER_ID"},new String[]{"CUSTOMER_ID"},Join.INNER_JOIN));
				criteria = criteria.and(new Criteria(Column.getColumn("GeneralPatchSettings", "PATCH_APPROVAL"), true, QueryConstants.EQUAL));
			}
			criteria = criteria.and(new Criteria(new Column("CustomerInfo", "SCOPE"), 1, QueryConstants.EQUAL));
			query.setCriteria(criteria);
			query.addSelectColumn(Column.getColumn("CustomerInfo","CUSTOMER_ID"));
			query.addSelectColumn(Column.getColumn("CustomerInfo","CUSTOMER_NAME"));
			query.addSortColumn(new SortColumn("CustomerInfo", "CUSTOMER_NAME", true));
			DataObject customersDO = SyMUtil.getPersistence().get(query);
			if(customersDO != null && !customersDO.isEmpty()) {
				java.util.Iterator iter = customersDO.getRows("CustomerInfo");
				while(iter.hasNext()){
					Row customerRow = (Row) iter.next();
					customerMap = new HashMap();
					customerMap.put("id", String.valueOf(customerRow.get("CUSTOMER_ID")));
					customerMap.put("name", customerRow.get("CUSTOMER_NAME"));
					customersList.add(customerMap);
				}
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception while fetching Customers List", ex);
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[0]);
		} finally {
			// This runs after both a normal return and the rethrow, so the thread never keeps the
			// "true" this method set.
			if (flagSet) {
				CustomerInfoThreadLocal.setSkipCustomerFilter("false");
			} 
		}
		return customersList; 
	}
}
