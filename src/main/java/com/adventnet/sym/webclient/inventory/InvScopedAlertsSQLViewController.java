/*
 * Supplies the text for the placeholders in the Scoped Alerts SQL view. getVariableValue changes
 * values only for the view whose unique id is ScopedAlerts; other views, and other variables of
 * that view, get the parent's value unchanged. TARGET_COLUMN and TARGET_JOIN pick the scope-name
 * column and the joins from the targetType request parameter. SCRITERIA combines the checks on the
 * target, the scopes the user manages, the parent's search criteria rewritten by setSearchCriteria
 * and, for MSP, a customer criterion. TARGET_COLUMN and TARGET_JOIN must be given the same
 * targetType, because the column refers only to tables that the join supplies.
 */
package com.adventnet.sym.webclient.inventory;

import com.adventnet.client.components.table.TableViewState;
import com.adventnet.client.components.table.web.DMSqlViewRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.server.inventory.alerts.InvScopedAlertsUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class InvScopedAlertsSQLViewController extends DMSqlViewRetrieverAction {
	static Logger logger = Logger.getLogger("InvScopedAlertsLog");

	/**
	 * SCOPE_NAME is both the column alias that TARGET_COLUMN writes and the token
	 * setSearchCriteria looks for in the search criteria.
	 */
	final static String SCOPE_NAME = "SCOPE_NAME";
	/**
	 * Pasted as a quoted literal into the RESOURCE join condition for scope type 2.
	 */
	final static int CG_RESOURCE_TYPE = 101;

	@Override
	public String getSQLString(ViewContext viewCtx) throws Exception {
		String sQuery = super.getSQLString(viewCtx);
		logger.log(Level.INFO, "Inventory Management : Scoped Alerts View sql string : {0}", sQuery);
		return super.getSQLString(viewCtx);
	}

	@Override
	public String getVariableValue(ViewContext viewCtx, String variableName) {
		String viewName = viewCtx.getUniqueId();
		// These values are computed on every call, before the view-name check, even for variables
		// that never use them.
		String customerCrit = CustomerInfoUtil.getInstance().getCustomerCritForACSQLString("Target.CUSTOMER_ID");
		Boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
		String criteria = super.getVariableValue(viewCtx, variableName);
		InvScopedAlertsUtil invScopedAlertsUtil = new InvScopedAlertsUtil();
		try {
			if (!"ScopedAlerts".equals(viewName)) {
				return criteria;
			}

			HttpServletRequest request = viewCtx.getRequest();
			long loginID = SYMClientUtil.getLoginId(request);
			long userID = SYMClientUtil.getCurrentlyLoggedInUserID(request);
			// targetType stays 0 when the parameter is absent; in every branch, 0 means both scope
			// types are kept.
			int targetType = 0;

			if (viewCtx.getRequest().getParameter("targetType") != null) {
				// A non-numeric targetType throws; the catch then makes SCRITERIA match no rows.
				targetType = Integer.parseInt(viewCtx.getRequest().getParameter("targetType"));
			}

			if (variableName.equals("TARGET_COLUMN")) {
				// By default the CASE takes RESOURCE.NAME for scope type 2 and the branch office
				// name otherwise. With targetType 1 or 2, only one table is joined, so only its
				// name column is selected.
				String targetColumn = "CASE WHEN TARGET.SCOPE_TYPE = 2 THEN RESOURCE.NAME ELSE BRANCHOFFICEDETAILS.BRANCH_OFFICE_NAME END AS \"SCOPE_NAME\"";
				if (targetType == 1L) {
					targetColumn = "BRANCHOFFICEDETAILS.BRANCH_OFFICE_NAME AS \"SCOPE_NAME\"";
				} else if (targetType == 2L) {
					targetColumn = "RESOURCE.NAME AS \"SCOPE_NAME\"";
				}
				return targetColumn;
			} else if (variableName.equals("TARGET_JOIN")) {
				String roJoin = "LEFT JOIN BRANCHOFFICEDETAILS ON ((TARGET.SCOPE_TYPE = '1') AND (TARGET.SCOPE_ID = BRANCHOFFICEDETAILS.BRANCH_OFFICE_ID))";
				// Each join keeps its scope-type test inside ON, so when both joins are used a
				// target row fills only the side for its own SCOPE_TYPE and leaves the other side
				// null.
				String cgJoin = "LEFT JOIN RESOURCE ON (((TARGET.SCOPE_TYPE = '2') AND (RESOURCE.RESOURCE_TYPE = '" + InvScopedAlertsSQLViewController.CG_RESOURCE_TYPE + "')) AND (TARGET.SCOPE_ID = RESOURCE.RESOURCE_ID))";
				String targetJoin = cgJoin + " " + roJoin;
				if (targetType == 1L) {
					targetJoin = roJoin;
				} else if (targetType == 2L) {
					targetJoin = cgJoin;
				}
				return targetJoin;
			} else if (variableName.equals("SCRITERIA")) {
				String viewCriteria = "";
				// Rows whose SCOPE_ID or SCOPE_TYPE is -1 are always excluded. A targetType other
				// than 0 also requires SCOPE_TYPE to equal it.
				Criteria targetCriteria = new Criteria(Column.getColumn("Target", "SCOPE_ID"), -1, QueryConstants.NOT_EQUAL);
				targetCriteria = targetCriteria.and(new Criteria(Column.getColumn("Target", "SCOPE_TYPE"), -1, QueryConstants.NOT_EQUAL));
				if (targetType != 0L) {
					targetCriteria = targetCriteria.and(new Criteria(Column.getColumn("Target", "SCOPE_TYPE"),
							targetType, QueryConstants.EQUAL));
				}
				// Users without the All_Managed_Computer role see only the scopes returned by the
				// two subqueries, which are inlined here as SQL text. For example, with targetType
				// 0 the result is ((roCriteria) OR (cgCriteria)).
				if (!DMUserHandler.isUserInRole(loginID, "All_Managed_Computer")) {
					SelectQuery managedCG = invScopedAlertsUtil.getQueryForManagedCG(loginID, userID);
					SelectQuery managedRO = invScopedAlertsUtil.getQueryForManagedRO(loginID);
					String cgCriteria = "Target.SCOPE_ID IN (" + RelationalAPI.getInstance().getSelectSQL(managedCG) + ")";
					cgCriteria += " AND " + new Criteria(Column.getColumn("Target", "SCOPE_TYPE"), 2L, QueryConstants.EQUAL);
					String roCriteria = "Target.SCOPE_ID IN (" + RelationalAPI.getInstance().getSelectSQL(managedRO) + ")";
					roCriteria += " AND " + new Criteria(Column.getColumn("Target", "SCOPE_TYPE"), 1L, QueryConstants.EQUAL);
					if (targetType == 1L) {
						viewCriteria = roCriteria;
					} else if (targetType == 2L) {
						viewCriteria = cgCriteria;
					} else {
						viewCriteria = String.format("((%s) OR (%s))", roCriteria, cgCriteria);
					}
				}

				if (!viewCriteria.equals("")) {
					viewCriteria = targetCriteria + " AND " + viewCriteria;
				} else {
					viewCriteria = targetCriteria.toString();
				}
				// A parent value of "(1 = 1)" counts as no search. Any other parent value is
				// passed through setSearchCriteria first, and the scope criteria are ANDed after
				// it.
				if (criteria != null && !criteria.equals("(1 = 1)")) {
					criteria = setSearchCriteria(criteria, viewCtx, targetType);
					criteria = criteria + " AND " + viewCriteria;
				} else {
					criteria = viewCriteria;
				}
				// The customer criterion is appended last, so it applies whether or not a search
				// was given.
				if (isMSP) {
					criteria += " AND " + customerCrit;
				}

				logger.log(Level.INFO, "Inventory Management : Scoped Alerts view Criteria is: {0}", criteria);
			}
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Inventory Management : Exception occurred while setting variable value for Scoped Alerts View", ex);
			// The search criteria match no rows when they could not be built in full.
			if ("SCRITERIA".equals(variableName)) {
				return "(1 = 0)";
			}
			return criteria;
		}
		return criteria;
	}

	/**
	 * Replaces each occurrence of SCOPE_NAME in the search criteria with real column names, since
	 * a select-list alias cannot be used in a SQL WHERE clause. It does this only when the table
	 * view state lists SCOPE_NAME among its search columns. On any exception the criteria are
	 * returned unchanged.
	 */
	private String setSearchCriteria(String criteria, ViewContext viewCtx, int targetType) {
		try {
			if (criteria.contains(InvScopedAlertsSQLViewController.SCOPE_NAME)) {
				TableViewState tableViewState = (TableViewState) viewCtx.getViewState();
				int idx = Arrays.asList(tableViewState.getSearchColumns()).indexOf(InvScopedAlertsSQLViewController.SCOPE_NAME);
				if (idx != -1) {
					String[] searchValues = tableViewState.getSearchValues();
					if (targetType == 1L) {
						criteria = criteria.replace(InvScopedAlertsSQLViewController.SCOPE_NAME, "BRANCHOFFICEDETAILS.BRANCH_OFFICE_NAME");
					} else if (targetType == 2L) {
						criteria = criteria.replace(InvScopedAlertsSQLViewController.SCOPE_NAME, "RESOURCE.NAME");
					} else {
						// quotes are doubled so the search text stays inside the SQL literal
						String searchValue = searchValues[idx] == null ? null : searchValues[idx].replace("'", "''");
						// Both names must be searched here. For example, if the criteria read
						// SCOPE_NAME LIKE '%abc%', the result is RESOURCE.NAME LIKE '%abc%' OR
						// BRANCHOFFICEDETAILS.BRANCH_OFFICE_NAME LIKE '%abc%'.
						criteria = criteria.replace(InvScopedAlertsSQLViewController.SCOPE_NAME, "RESOURCE.NAME LIKE '%" + searchValue + "%' OR BRANCHOFFICEDETAILS.BRANCH_OFFICE_NAME");
					}
				}
			}
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Inventory Management : Exception occurred while setting search filter for Scoped Alerts View", ex);
		}

		return criteria;
	}
}
