/*
 * Builds and runs the persistence queries behind custom reports: getCRColumns joins module,
 * sub-module and column tables to list the displayable columns of a module, and deleteMultipleCR
 * deletes saved reports within a user or customer scope. deleteMultipleCR reads the matching
 * save-view rows first and uses their IDs to delete the linked query, view and
 * column-configuration rows. It then records one deletion event through eventLogForCustomReport,
 * which picks a message key from the event code.
 */
package com.me.dc.reports.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.sym.server.util.DCEventLogUtil;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.message.MessageProvider;
import com.me.devicemanagement.framework.webclient.reports.SYMReportUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CustomReportsCoreUtil {
	public static Logger logger = Logger.getLogger("CustomReportLogger");

	//Get Columns in Columns Table to Construct Reports Table and filter
	public static DataObject getCRColumns(String module, String subModule) throws DataAccessException {
		SelectQuery columnQuery = new SelectQueryImpl(Table.getTable("CRModule"));

		Join subModuleJoin = new Join("CRModule", "CRSubModule",
				new String[] { "MODULE_ID" }, new String[] { "MODULE_ID" }, Join.INNER_JOIN);

		Join columnJoin = new Join("CRSubModule", "CRColumns",
				new String[] { "SUB_MODULE_ID" }, new String[] { "SUB_MODULE_ID" }, Join.INNER_JOIN);

		Criteria moduleCrit = new Criteria(Column.getColumn("CRModule", "MODULE_NAME"), module, QueryConstants.EQUAL, false);
		Criteria subModuleCrit = null;
		// A null or blank sub-module adds no sub-module filter, so the columns of every sub-module
		// under the module are returned.
		if(subModule != null && !subModule.trim().isEmpty()) {
			subModuleCrit = new Criteria(Column.getColumn("CRSubModule", "SUB_MODULE_NAME"), subModule, QueryConstants.EQUAL, false);
		}

		Criteria displayCrit = new Criteria(Column.getColumn("CRColumns", "DISPLAY_STATUS"), true, QueryConstants.EQUAL);
		Criteria criteria = (subModuleCrit!=null)?moduleCrit.and(subModuleCrit).and(displayCrit):moduleCrit.and(displayCrit);

		SortColumn subModuleSort = new SortColumn("CRSubModule", "SUB_MODULE_ID", true);
		SortColumn categorySort = new SortColumn("CRColumns", "CATEGORY_ORDER", true);
		SortColumn displaySort = new SortColumn("CRColumns", "DISPLAY_ORDER", true);

		columnQuery.addSelectColumn(Column.getColumn(null, "*"));
		columnQuery.addJoin(subModuleJoin);
		columnQuery.addJoin(columnJoin);
		columnQuery.setCriteria(criteria);
		// Rows come back ordered by sub-module ID, then category order, then display order, so
		// columns are grouped per sub-module and per category in display sequence.
		columnQuery.addSortColumn(subModuleSort);
		columnQuery.addSortColumn(categorySort);
		columnQuery.addSortColumn(displaySort);

		DataObject crColumnsDO = null;
		try {
			crColumnsDO = SyMUtil.getPersistence().get(columnQuery);
		}catch (DataAccessException e) {
			logger.log(Level.WARNING, "Exception in CustomReportsCoreUtil.getCRColumns()," + "module: "+module+ ",subModule: "+subModule, e);
			throw e;
		}
		return crColumnsDO;
	}
	/**
	 * Returns null when no saved report matches or a DataAccessException occurs; otherwise returns
	 * the IDs that actually matched, which can be fewer than those requested. crSaveViewIDs must
	 * not be null because toArray is called on it at once.
	 */
	public static List deleteMultipleCR(List crSaveViewIDs, Long userID, String owner,boolean isAdmin, Long customerID) {
		List<Long> deletedCRSaveViewIDs = null;
		Persistence persistence = SyMUtil.getPersistence();
		Object[] crViewIDArray = crSaveViewIDs.toArray();
		SelectQuery crSaveQuery = new SelectQueryImpl(Table.getTable("CRSaveViewDetails"));
		Join customerJoin = null;
		Criteria viewIDCrit = new Criteria(Column.getColumn("CRSaveViewDetails", "CRSAVEVIEW_ID"), crViewIDArray, QueryConstants.IN);
		Criteria userCrit = new Criteria(Column.getColumn("CRSaveViewDetails", "USER_ID"), userID, QueryConstants.EQUAL);
		Criteria customerCrit = null;
		// The customer join and filter are added only when a customer ID is given.
		if(customerID!=null)
		{
			customerJoin = new Join("CRSaveViewDetails", "CRToCustomerRel",
					new String[] { "CRSAVEVIEW_ID" }, new String[] { "CR_VIEW_ID" }, Join.INNER_JOIN);
			customerCrit = new Criteria(Column.getColumn("CRToCustomerRel", "CUSTOMER_ID"),customerID, QueryConstants.EQUAL);
		}
		// An admin is limited only by the IDs and the customer; a non-admin is also limited to
		// their own USER_ID. For example, a non-admin with user 5, customer 2 and IDs [10, 11]
		// deletes only those of 10 and 11 owned by user 5 and linked to customer 2.
		Criteria criteria = (isAdmin)?viewIDCrit.and(customerCrit) : (customerCrit != null)? viewIDCrit.and(userCrit).and(customerCrit): viewIDCrit.and(userCrit);
		crSaveQuery.addSelectColumn(Column.getColumn(null, "*"));
		crSaveQuery.addJoin(customerJoin);
		crSaveQuery.setCriteria(criteria);

		try {
			DataObject crSaveDO = SyMUtil.getPersistence().get(crSaveQuery);
			if (!crSaveDO.isEmpty()) {
				// Each column read consumes the iterator, so a fresh one is taken per column
				Iterator crSaveItr = crSaveDO.getRows("CRSaveViewDetails");
				List crSaveViewIDList = DBUtil.getColumnValuesAsList(crSaveItr, "CRSAVEVIEW_ID");
				crSaveItr = crSaveDO.getRows("CRSaveViewDetails");
				List queryIDList = DBUtil.getColumnValuesAsList(crSaveItr, "QUERYID");
				crSaveItr = crSaveDO.getRows("CRSaveViewDetails");
				List viewIDList = DBUtil.getColumnValuesAsList(crSaveItr, "VIEWID");
				crSaveItr = crSaveDO.getRows("CRSaveViewDetails");
				List viewNameList = DBUtil.getColumnValuesAsList(crSaveItr, "CRVIEWNAME");
				crSaveItr = crSaveDO.getRows("CRSaveViewDetails");
				List reportDisplayName = DBUtil.getColumnValuesAsList(crSaveItr, "DISPLAY_CRVIEWNAME");
				// The columns are turned into typed arrays because the IN criteria below take an
				// array of values.
				Long[] crSaveIDArray = (Long[]) crSaveViewIDList.toArray(new Long[crSaveViewIDList.size()]);
				Long[] queryIDArray = (Long[]) queryIDList.toArray(new Long[queryIDList.size()]);
				Long[] viewIDArray = (Long[]) viewIDList.toArray(new Long[viewIDList.size()]);
				String[] viewNameArray = (String[]) viewNameList.toArray(new String[viewNameList.size()]);

				// Each delete uses the values read from the matched save-view rows: query IDs,
				// view numbers and view names. The save-view rows themselves are deleted last.
				Criteria queryCrit = new Criteria(Column.getColumn("SelectQuery", "QUERYID"), queryIDArray, QueryConstants.IN);
				persistence.delete(queryCrit);

				Criteria viewCrit = new Criteria(Column.getColumn("ViewConfiguration", "VIEWNAME_NO"), viewIDArray, QueryConstants.IN);
				persistence.delete(viewCrit);

				Criteria viewNameCrit = new Criteria(Column.getColumn("ACColumnConfigurationList", "NAME"), viewNameArray, QueryConstants.IN);
				persistence.delete(viewNameCrit);

				Criteria crViewCrit = new Criteria(Column.getColumn("CRSaveViewDetails", "CRSAVEVIEW_ID"), crSaveIDArray, QueryConstants.IN);
				persistence.delete(crViewCrit);
				Map eventMap = new HashMap();
				eventMap.put("owner", owner);
				// All deleted reports share a single event, and the report name is the list's
				// string form, such as "[Report A, Report B]".
				eventMap.put("reportName", reportDisplayName.toString());
				eventMap.put("customerID", customerID);
				eventLogForCustomReport(791, eventMap);

				deletedCRSaveViewIDs = new ArrayList(crSaveViewIDList);

				// The remaining saved reports are queried with the same user, customer and admin
				// scope. If none are left, the CR_NOT_CREATED message is shown again for that
				// customer.
				SelectQuery customRepQuery = SYMReportUtil.getCRSaveDetailsQuery(userID,customerID,isAdmin,false);
				DataObject crDO = SyMUtil.getPersistence().get(customRepQuery);
				if(crDO.isEmpty())
				{
					MessageProvider.getInstance().unhideMessage("CR_NOT_CREATED", customerID);
				}
			}

		} catch (DataAccessException ex) {
			// The exception is logged but not rethrown, so the caller gets null.
			logger.log(Level.WARNING,
					"Exception in CustomReportsCoreUtil.deleteMultipleCR(),crSaveViewIDs: " + crSaveViewIDs.toString() + ",userID: " + userID
							+ ",customerID: " + customerID, ex);
		}
		return deletedCRSaveViewIDs;
	
	}
	
	/**
	 * Codes 791, 789 and 790 select the deleted, created and modified message keys; any other code
	 * logs nothing. eventMap must hold a String owner and a Long customerID. Any exception,
	 * including a failed cast of those values, is logged and not thrown.
	 */
	public static void eventLogForCustomReport(int eventConstant,Map eventMap){

		String CR_CREATED_LOG = "dc.reports.custom_report_created";
		String CR_MODIFIED_LOG = "dc.reports.custom_report_modified";
		String CR_DELETED_LOG = "dc.reports.custom_report_deleted";
		
		try {
			if (791 == eventConstant) {
				DCEventLogUtil.getInstance().addEvent(791,
						(String)eventMap.get("owner"), null,
						CR_DELETED_LOG,eventMap.get("reportName"), true, (Long)eventMap.get("customerID"));
			}else if (789 == eventConstant) {
				DCEventLogUtil.getInstance().addEvent(789,
						(String)eventMap.get("owner"), null,
						CR_CREATED_LOG,eventMap.get("reportName"), true, (Long)eventMap.get("customerID"));
			}else if (790 == eventConstant) {
				DCEventLogUtil.getInstance().addEvent(790,
						(String)eventMap.get("owner"), null,
						CR_MODIFIED_LOG,eventMap.get("reportName"), true, (Long)eventMap.get("customerID"));
			}

		} catch (Exception ex) {
			logger.log(Level.WARNING, "Exception in CustomReportsCoreUtil.eventLogForCustomReport() ", ex);
		}
	}

}
