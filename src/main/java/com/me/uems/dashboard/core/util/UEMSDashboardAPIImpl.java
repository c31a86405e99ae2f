/*
 * Reads and writes the persistence tables behind a security and patch dashboard: dashboards, their
 * cards, graph settings, per-user card order and layout, per-user card filter choices, and
 * favourite dashboards. getDashBoardDO picks a dashboard's cards by the caller's role ids and
 * license type, sorting by the user's saved order when one exists and by the default order
 * otherwise; getDashBoardContent turns each of those card rows into a map according to its card
 * type. Several methods take the customer and login id from the current request context instead of
 * from parameters. Name-to-id lookups return -1 or an empty string when nothing matches. Update
 * methods load the matching rows, change or add rows in that DataObject, and save them with one
 * persistence update.
 */
package com.me.uems.dashboard.core.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.dc.server.addons.utils.SecurityAddonHandlerUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.util.EMSServiceUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.graphs.data.GraphDataProducer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no instance state; every method builds and runs its own queries, so one shared instance
 * serves all callers.
 */
public class UEMSDashboardAPIImpl implements UEMSDashboardAPI {
	
	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	private static UEMSDashboardAPIImpl uemsGraphAPI = null;
	private static String sourceClass = UEMSDashboardAPIImpl.class.getName();
	private static Logger logger = Logger.getLogger(sourceClass);

	public static UEMSDashboardAPIImpl getInstance() {
		if (uemsGraphAPI == null) {
			uemsGraphAPI = new UEMSDashboardAPIImpl();
		}
		return uemsGraphAPI;
	}

	/**
	 * Any query failure is logged and rethrown, so callers can tell "no row" from "lookup
	 * failed".
	 */
	public DataObject getCardFilterUserDO(Long custId, Long techId, Long dashboardId, Long cardId) throws Exception {
		String sourceMethod = "getCardFilterUserDO";
		// Starts as an empty DataObject and is replaced by the query result, so a match-free query
		// also yields an empty object.
		DataObject dataObject = SyMUtil.getPersistence().constructDataObject();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("SecurityPatchCardFilterUser"));

			// The four equality criteria single out one user's filter choice for one card on one
			// dashboard; updateCardFilterUser uses an empty result here to choose insert over
			// update.
			Criteria criteria = new Criteria(Column.getColumn("SecurityPatchCardFilterUser", "CUSTOMER_ID"), custId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("SecurityPatchCardFilterUser", "LOGIN_ID"), techId, QueryConstants.EQUAL));
			criteria = criteria.and(new Criteria(Column.getColumn("SecurityPatchCardFilterUser", "DASHBOARD_ID"), dashboardId, QueryConstants.EQUAL));
			criteria = criteria.and(new Criteria(Column.getColumn("SecurityPatchCardFilterUser", "CARD_ID"), cardId, QueryConstants.EQUAL));
			query.setCriteria(criteria);
			query.addSelectColumn(Column.getColumn("SecurityPatchCardFilterUser", "*"));
			dataObject = SyMUtil.getPersistence().get(query);
		}

		catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while fetching the card filter DO for dashboardId: " + dashboardId + " and cardId:" + cardId, ex);
			throw ex;
		}

		return dataObject;
	}

	/**
	 * Resolves the dashboard and view names in cardProps to ids, then updates the stored filter
	 * and value for that user and card or inserts a new row. An unknown name resolves to -1 and
	 * that -1 is stored as the id.
	 */
	public void updateCardFilterUser(Long custId, Long techId, Properties cardProps) throws Exception {
		String sourceMethod = "updateCardFilterUser";
		String dashBoardName = "";
		String viewName = "";
		try {
			if(cardProps.containsKey("viewName")) {
				viewName = (String) cardProps.get("viewName");
			}
			if(cardProps.containsKey("dashboardName")) {
				dashBoardName = (String) cardProps.get("dashboardName");
			}
			Long dashboardId = getDashBoardId(dashBoardName);
			Long cardId = getCardId(viewName);

			// Direct casts: a value of another type throws ClassCastException, which the catch
			// logs and rethrows; an absent key gives null, which is written as is.
			Long filterId = (Long) cardProps.get("filterId");
			Long valueId = (Long) cardProps.get("filterValueId");

			DataObject dataObject = getCardFilterUserDO(custId, techId, dashboardId, cardId);

			// An empty result leads to a new row being inserted.
			if (!dataObject.isEmpty()) {
				// Only the first matching row is changed; the four-column match on custId, techId,
				// dashboardId and cardId expects at most one.
				Row filterRow = dataObject.getFirstRow("SecurityPatchCardFilterUser");
				filterRow.set("FILTER_ID", filterId);
				filterRow.set("VALUE_ID", valueId);
				dataObject.updateRow(filterRow);
			}

			else {
				Row filterRow = new Row("SecurityPatchCardFilterUser");
				filterRow.set("CUSTOMER_ID", custId);
				filterRow.set("LOGIN_ID", techId);
				filterRow.set("DASHBOARD_ID", dashboardId);
				filterRow.set("CARD_ID", cardId);
				filterRow.set("FILTER_ID", filterId);
				filterRow.set("VALUE_ID", valueId);
				dataObject.addRow(filterRow);
			}
			// One call saves either the changed row or the new row, depending on the branch taken.
			SyMUtil.getPersistence().update(dataObject);
		}

		catch (Exception ex) {
			// The message carries the dashboard and view names taken from cardProps, not the
			// resolved ids.
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while updating the card filter user DO for dashboardId: " + dashBoardName + " and cardId:" + viewName, ex);
			throw ex;
		}
	}

	/**
	 * Returns -1 when no dashboard has this name; if several match, the first row's id is used.
	 */
	public Long getDashBoardId(String dashBoardName) throws Exception {
		Long dashBoardId = -1L;
		Criteria dashCriteria = new Criteria(Column.getColumn("SecurityPatchDashboards", "DASHBOARD_NAME"), dashBoardName, QueryConstants.EQUAL);
		DataObject dataObject = SyMUtil.getPersistence().get("SecurityPatchDashboards", dashCriteria);

		if (!dataObject.isEmpty()) {
			Row dashRow = dataObject.getFirstRow("SecurityPatchDashboards");
			dashBoardId = (Long) dashRow.get("DASHBOARD_ID");
		}
		return dashBoardId;
	}

	/**
	 * Returns an empty string when no card has this id.
	 */
	public String getCardName(Long cardId) throws Exception {
		String cardName = "";
		Criteria criteria = new Criteria(Column.getColumn("SecurityPatchDashboardCards", "CARD_ID"), cardId, QueryConstants.EQUAL);
		DataObject dataObject = SyMUtil.getPersistence().get("SecurityPatchDashboardCards", criteria);

		if (!dataObject.isEmpty()) {
			Row cardRow = dataObject.getFirstRow("SecurityPatchDashboardCards");
			cardName = (String) cardRow.get("CARD_NAME");
		}

		return cardName;
	}

	/**
	 * Returns -1 when no card has this view name; callers such as updateCardFilterUser go on with
	 * that -1.
	 */
	public Long getCardId(String viewName) throws Exception {
		Long cardId = -1L;
		Criteria criteria = new Criteria(Column.getColumn("SecurityPatchDashboardCards", "VIEW_NAME"), viewName, QueryConstants.EQUAL);
		DataObject dataObject = SyMUtil.getPersistence().get("SecurityPatchDashboardCards", criteria);

		if (!dataObject.isEmpty()) {
			Row cardRow = dataObject.getFirstRow("SecurityPatchDashboardCards");
			cardId = (Long) cardRow.get("CARD_ID");
		}

		return cardId;
	}

	/**
	 * Without a dashboard (null or -1, as getDashBoardId returns on a miss) only the card row is
	 * fetched. With one, the inner join keeps the card only if the dashboard relation lists it,
	 * and the user's saved order is joined in when it exists.
	 */
	public DataObject getCardDO(Long dashboardId, Long cardId) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("SecurityPatchDashboardCards"));
		Criteria criteria = new Criteria(Column.getColumn("SecurityPatchDashboardCards", "CARD_ID"), cardId, QueryConstants.EQUAL);

		if (dashboardId != null && !dashboardId.equals(-1L)) {
			Join dashJoin = new Join("SecurityPatchDashboardCards", "SecurityPatchDashboardRel", new String[] { "CARD_ID" }, new String[] { "CARD_ID" }, Join.INNER_JOIN);
			Criteria dashCrit = new Criteria(Column.getColumn("SecurityPatchDashboardRel", "DASHBOARD_ID"), dashboardId, QueryConstants.EQUAL);
			query.addJoin(dashJoin);
			criteria = criteria.and(dashCrit);

			Long custId = CustomerInfoUtil.getInstance().getCustomerId();
			Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();

			// The order query runs once to test whether the user has a saved order; its criteria
			// are then reused so the joined order rows are this user's own.
			SelectQuery custOrderQuery = getDashBoardCustomOrder(dashboardId, custId, loginId);
			DataObject custQueryDataObject = SyMUtil.getPersistence().get(custOrderQuery);

			if (!custQueryDataObject.isEmpty()) {
				// Inner join: once added, a card with no row in the user's saved order for this
				// dashboard drops out of the result.
				query.addJoin(new Join("SecurityPatchDashboardRel", "SecurityPatchCardDispOrder", new String[] { "DASHBOARD_ID", "CARD_ID" },
						new String[] { "DASHBOARD_ID", "CARD_ID" }, Join.INNER_JOIN));
				query.addSelectColumn(Column.getColumn("SecurityPatchCardDispOrder", "*"));
				query.addSortColumn(new SortColumn(new Column("SecurityPatchCardDispOrder", "DISPLAY_ORDER"), true));
				criteria = criteria.and(custOrderQuery.getCriteria());
			}
			query.addSelectColumn(Column.getColumn("SecurityPatchDashboardRel", "*"));
		}
		query.setCriteria(criteria);
		query.addSelectColumn(Column.getColumn("SecurityPatchDashboardCards", "*"));
		DataObject dataObject = SyMUtil.getPersistence().get(query);

		return dataObject;
	}

	/**
	 * Builds but does not run the query; getCardDO and getDashBoardDO run it and also reuse its
	 * criteria.
	 */
	private SelectQuery getDashBoardCustomOrder(Long dashBoardID, Long custID, Long loginID) {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SecurityPatchCardDispOrder"));
		Criteria customOrderCrit = new Criteria(Column.getColumn("SecurityPatchCardDispOrder", "DASHBOARD_ID"), dashBoardID, QueryConstants.EQUAL);
		customOrderCrit = customOrderCrit.and(new Criteria(Column.getColumn("SecurityPatchCardDispOrder", "CUSTOMER_ID"), custID, QueryConstants.EQUAL));
		customOrderCrit = customOrderCrit.and(new Criteria(Column.getColumn("SecurityPatchCardDispOrder", "LOGIN_ID"), loginID, QueryConstants.EQUAL));
		selectQuery.setCriteria(customOrderCrit);
		selectQuery.addSelectColumn(Column.getColumn("SecurityPatchCardDispOrder", "*"));
		return selectQuery;
	}

	/**
	 * Fetches the dashboard with its relation and card rows, ordered by the user's saved order if
	 * present or else by the relation's DISPLAY_ORDER. Cards are then limited to the role ids
	 * worked out below and to the current license type.
	 */
	public DataObject getDashBoardDO(Long dashboardID) throws Exception {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SecurityPatchDashboards"));
		Criteria dashCrit = new Criteria(Column.getColumn("SecurityPatchDashboards", "DASHBOARD_ID"), dashboardID, QueryConstants.EQUAL);
		selectQuery.addJoin(new Join("SecurityPatchDashboards", "SecurityPatchDashboardRel", new String[] { "DASHBOARD_ID" }, new String[] { "DASHBOARD_ID" }, Join.INNER_JOIN));
		selectQuery.addJoin(new Join("SecurityPatchDashboardRel", "SecurityPatchDashboardCards", new String[] { "CARD_ID" }, new String[] { "CARD_ID" }, Join.INNER_JOIN));
		selectQuery.addSelectColumn(Column.getColumn("SecurityPatchDashboards", "*"));
		selectQuery.addSelectColumn(Column.getColumn("SecurityPatchDashboardRel", "*"));
		selectQuery.addSelectColumn(Column.getColumn("SecurityPatchDashboardCards", "*"));

		// Customer and login come from the current context, so the saved order used is the
		// caller's.
		Long custId = CustomerInfoUtil.getInstance().getCustomerId();
		Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
		SelectQuery custOrderQuery = getDashBoardCustomOrder(dashboardID, custId, loginId);
		DataObject custQueryDataObject = SyMUtil.getPersistence().get(custOrderQuery);

		// With a saved order, its inner join and criteria apply; a card missing from that order is
		// left out.
		if (!custQueryDataObject.isEmpty()) {
			selectQuery.addJoin(new Join("SecurityPatchDashboardRel", "SecurityPatchCardDispOrder", new String[] { "DASHBOARD_ID", "CARD_ID" }, new String[] { "DASHBOARD_ID", "CARD_ID" },
					Join.INNER_JOIN));
			selectQuery.addSelectColumn(Column.getColumn("SecurityPatchCardDispOrder", "*"));
			selectQuery.addSortColumn(new SortColumn(new Column("SecurityPatchCardDispOrder", "DISPLAY_ORDER"), true));
			dashCrit = dashCrit.and(custOrderQuery.getCriteria());
		} else {
			selectQuery.addSortColumn(new SortColumn(new Column("SecurityPatchDashboardRel", "DISPLAY_ORDER"), true));
		}

		// When the user holds both Report_Read and PatchMgmt_Read, Report_Read is dropped before
		// the names are mapped to ids, so only the patch read role id stands for that user here.
		List<String> roles = ApiFactoryProvider.getAuthUtilAccessAPI().getRoles();
		if (roles != null && roles.contains("Report_Read") && roles.contains("PatchMgmt_Read")) {
			roles.remove("Report_Read");
		}
		List<Long> roleIdsList = DMUserHandler.getRoleIdsFromRoleName(roles);	

		// Users with report access also get the cards of the product's management modules
		List<String> userRoles = ApiFactoryProvider.getAuthUtilAccessAPI().getRoles();
		List<Long> vulnerabilityMgmtPatchMgmtReadRoleIdList = DMUserHandler.getRoleIdsFromRoleName(new ArrayList<>(Arrays.asList("PatchMgmt_Read","VulnerabilityMgmt_Read","NetworkDeviceMgmt_Read")));
		// The indexes assume the ids come back in the order of the names passed: 0 patch, 1
		// vulnerability, 2 network device read role.
		Long patchManagementRoleId = vulnerabilityMgmtPatchMgmtReadRoleIdList.get(0);
		Long vulnerabilityManagementRoleId = vulnerabilityMgmtPatchMgmtReadRoleIdList.get(1);
		Long networkManagementRoleId = vulnerabilityMgmtPatchMgmtReadRoleIdList.get(2);
		SecurityAddonHandlerUtil securityAddonHandlerUtil = new SecurityAddonHandlerUtil();
		// The vulnerability add-on counts as on when the vulnerability service is enabled or the
		// add-on is not marked disabled.
		Boolean isVMPAddOnEnabled = (EMSServiceUtil.isVulnerabilityEnabled() || !securityAddonHandlerUtil.isAddonDisabled("Vulnerability"));
		Boolean isPMP = CustomerInfoUtil.isPMPOrPatchEdition();
		Boolean isVMP = CustomerInfoUtil.isVMPProduct();
		Boolean isProfessionalEdition = LicenseProvider.getInstance().isProfessionalEdition();
		// With the add-on on and report access, the list ends up holding both the vulnerability
		// and patch role ids. Example: the list holds only the patch id, so the first test fails,
		// the second fails, and the else-if adds the vulnerability id. With neither id present,
		// the first block adds both and the later tests add nothing.
		if (isVMPAddOnEnabled && userRoles.contains("Report_Read")) {
			if(!roleIdsList.contains(vulnerabilityManagementRoleId) && !roleIdsList.contains(patchManagementRoleId)) {
				roleIdsList.add(vulnerabilityManagementRoleId);
				roleIdsList.add(patchManagementRoleId);
			}
			if(roleIdsList.contains(vulnerabilityManagementRoleId)) {
				if(!roleIdsList.contains(patchManagementRoleId)) {
					roleIdsList.add(patchManagementRoleId);
				}
			}
			else if(roleIdsList.contains(patchManagementRoleId) && !roleIdsList.contains(vulnerabilityManagementRoleId)) {
				roleIdsList.add(vulnerabilityManagementRoleId);
			}
		}
		// Patch editions add only the patch role id for report users.
		if(isPMP && !roleIdsList.contains(patchManagementRoleId) && userRoles.contains("Report_Read")) {
			roleIdsList.add(patchManagementRoleId);
		}
		// For the VMP product with report access, the list ends up holding all three role ids,
		// except that on Professional edition the patch id is not added here. Example:
		// Professional, list holds only the network id; the first block is skipped, the third
		// branch adds the vulnerability id but not the patch id.
		if(isVMP && userRoles.contains("Report_Read")) {
			if(!roleIdsList.contains(vulnerabilityManagementRoleId) && !roleIdsList.contains(patchManagementRoleId) && !roleIdsList.contains(networkManagementRoleId)) {
				roleIdsList.add(vulnerabilityManagementRoleId);
				// Applies only to the single next line; the network id below is added whatever the
				// edition.
				if(!isProfessionalEdition)
					roleIdsList.add(patchManagementRoleId);
				roleIdsList.add(networkManagementRoleId);
			}
			if(roleIdsList.contains(vulnerabilityManagementRoleId)) {
				if(!roleIdsList.contains(patchManagementRoleId) && !isProfessionalEdition) {
					roleIdsList.add(patchManagementRoleId);
				}
				if(!roleIdsList.contains(networkManagementRoleId)) {
					roleIdsList.add(networkManagementRoleId);
				}
			}
			else if(roleIdsList.contains(patchManagementRoleId)) {
				if(!roleIdsList.contains(vulnerabilityManagementRoleId)) {
					roleIdsList.add(vulnerabilityManagementRoleId);
				}
				if(!roleIdsList.contains(networkManagementRoleId)) {
					roleIdsList.add(networkManagementRoleId);
				}
			}
			else if(roleIdsList.contains(networkManagementRoleId)) {
				if(!roleIdsList.contains(patchManagementRoleId) && !isProfessionalEdition) {
					roleIdsList.add(patchManagementRoleId);
				}
				if(!roleIdsList.contains(vulnerabilityManagementRoleId)) {
					roleIdsList.add(vulnerabilityManagementRoleId);
				}
			}
		}
		// With an empty id list no role filter is applied, so cards of every role pass.
		if (roleIdsList.size() > 0) {
			dashCrit = dashCrit.and(new Criteria(Column.getColumn("SecurityPatchDashboardCards", "ROLE_ID"), roleIdsList.toArray(), QueryConstants.IN));
			
		}
		// "Enterprise" maps to "E" and any other product type to "P".
		String productType = LicenseProvider.getInstance().getProductType();
		String productTypeStr = productType.equals("Enterprise") ? "E" : "P";
		dashCrit = dashCrit.and(new Criteria(Column.getColumn("SecurityPatchDashboardCards", "LICENSE_TYPE"), productTypeStr, 12));
		
		selectQuery.setCriteria(dashCrit);
		return SyMUtil.getPersistence().get(selectQuery);
	}

	/**
	 * Maps each card name to its card data, in the order the DataObject returns card rows. A
	 * repeated card name overwrites the earlier value but keeps the first position. Cards whose
	 * type gives no data still get an entry with an empty or partial map.
	 */
	public LinkedHashMap getDashBoardContent(Long dashboardID) throws Exception {
		LinkedHashMap dashBoardContents = new LinkedHashMap();
		DataObject dataObject = getDashBoardDO(dashboardID);
		if (!dataObject.isEmpty()) {
			Iterator itr = dataObject.getRows("SecurityPatchDashboardCards");

			while (itr.hasNext()) {
				Row cardRow = (Row) itr.next();
				LinkedHashMap cardData = getDashBoardCardData(cardRow);
				dashBoardContents.put(cardRow.get("CARD_NAME"), cardData);
			}
		}

		return dashBoardContents;
	}

	/**
	 * GRAPH cards get the graph settings map, CC cards the view name plus ".cc" (view
	 * "patch_summary" gives "patch_summary.cc"), HTML cards the data from getModuleHTMLData, and
	 * other types nothing. Type, data, display_key and Id are added only when data is not null.
	 * getGraphDetails never returns null, so a GRAPH card always gets them, even when its map is
	 * empty.
	 */
	private LinkedHashMap getDashBoardCardData(Row cardRow) throws Exception {
		LinkedHashMap cardData = new LinkedHashMap();
		Long cardId = (Long) cardRow.get("CARD_ID");
		String cardType = cardRow.get("CARD_TYPE").toString();
		String viewName = cardRow.get("VIEW_NAME").toString();
		String cardName = cardRow.get("CARD_NAME").toString();
		String displayKey = cardRow.get("DISPLAY_KEY").toString();
		Object data = null;

		switch (cardType) {
		case "GRAPH":
			data = getGraphDetails(cardId, viewName);
			break;
		case "CC":
			data = viewName.concat(".cc");
			break;
		case "HTML":
			Properties htmlDataProps = getModuleHTMLData(cardName);
			cardData.put("actionlinkName",htmlDataProps.get("actionlinkName"));
			data = htmlDataProps.get("data");
			break;
		default:
			break;
		}
		if (data != null) {
			cardData.put("Type", cardType);
			cardData.put("data", data);
			cardData.put("display_key", displayKey);
			cardData.put("Id", cardId);
		}

		return cardData;

	}

	/**
	 * Returns an empty map when the card has no graph row. GRAPH_NAME is the view name passed in,
	 * not a stored column, and DEFAULT_CHART_TYPE is exposed under the key GRAPH_TYPE.
	 */
	public HashMap getGraphDetails(Long cardId, String viewName) throws Exception {
		HashMap graphData = new HashMap();
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SecurityPatchGraphDetails"));
		selectQuery.setCriteria(new Criteria(Column.getColumn("SecurityPatchGraphDetails", "CARD_ID"), cardId, QueryConstants.EQUAL));
		selectQuery.addSelectColumn(Column.getColumn("SecurityPatchGraphDetails", "*"));
		DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);

		if (!dataObject.isEmpty()) {
			Row graphRow = dataObject.getFirstRow("SecurityPatchGraphDetails");
			graphData.put("GRAPH_NAME", viewName);
			graphData.put("GEN_CLASS", graphRow.get("GENERATOR_CLASS"));
			graphData.put("XML_FILE", graphRow.get("XML_FILE"));
			graphData.put("CHART_IMPL", graphRow.get("CHART_IMPL"));
			graphData.put("HIDE_TOGGLE", graphRow.get("HIDE_TOGGLE"));
			graphData.put("GRAPH_TYPE", graphRow.get("DEFAULT_CHART_TYPE"));
		}

		return graphData;
	}

	private Properties getModuleHTMLData(String summaryName) throws Exception {
		Properties htmlDataProps = new Properties();
		ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
		CustomerInfoUtil.getInstance().getCustomerId();
		return htmlDataProps;
	}

	/**
	 * Swaps the display orders of two cards in the user's saved order for one dashboard, first
	 * seeding that order from summaryList when the user has none. New and swapped rows are saved
	 * together by one update at the end.
	 */
	public void updateCardDisplayOrder(Long dragID, Long dropID, String summaryList, Long loginID, Long customerID, Long dashboardID) throws Exception {
		Criteria userEntryExist = new Criteria(new Column("SecurityPatchCardDispOrder", "LOGIN_ID"), loginID, 0);
		userEntryExist = userEntryExist.and(new Criteria(new Column("SecurityPatchCardDispOrder", "CUSTOMER_ID"), customerID, 0));
		userEntryExist = userEntryExist.and(new Criteria(new Column("SecurityPatchCardDispOrder", "DASHBOARD_ID"), dashboardID, 0));
		DataObject userEntryExistDO = SyMUtil.getPersistence().get("SecurityPatchCardDispOrder", userEntryExist);
		if (userEntryExistDO.isEmpty()) {
			// Parsing starts at index 1, so the token at index i gets DISPLAY_ORDER i and the
			// first token is not stored. For "x,11,12", card 11 gets order 1 and card 12 gets
			// order 2. A token that is not a number throws NumberFormatException.
			String[] defaultOrder = summaryList.split(",");

			for (int orderValue = 1; orderValue < defaultOrder.length; orderValue++) {
				Row securityPatchCardDispOrderRow = new Row("SecurityPatchCardDispOrder");
				securityPatchCardDispOrderRow.set("DASHBOARD_ID", dashboardID);
				securityPatchCardDispOrderRow.set("LOGIN_ID", loginID);
				securityPatchCardDispOrderRow.set("CUSTOMER_ID", customerID);
				securityPatchCardDispOrderRow.set("CARD_ID", Long.valueOf(Long.parseLong(defaultOrder[orderValue])));
				securityPatchCardDispOrderRow.set("DISPLAY_ORDER", Long.valueOf(orderValue));
				userEntryExistDO.addRow(securityPatchCardDispOrderRow);
			}
		}
		// Swap the display orders of the dragged and dropped cards
		Iterator dragIter = userEntryExistDO.getRows("SecurityPatchCardDispOrder", new Criteria(new Column("SecurityPatchCardDispOrder", "CARD_ID"), dragID, 0));
		// Both dragID and dropID must have rows, seeded or loaded; otherwise next() throws
		// NoSuchElementException and nothing is saved.
		Row dragRow = (Row) dragIter.next();
		Long dragOrder = (Long) dragRow.get("DISPLAY_ORDER");
		dragIter = userEntryExistDO.getRows("SecurityPatchCardDispOrder", new Criteria(new Column("SecurityPatchCardDispOrder", "CARD_ID"), dropID, 0));
		Row dropRow = (Row) dragIter.next();
		Long dropOrder = (Long) dropRow.get("DISPLAY_ORDER");
		// Example: drag order 2 and drop order 5 become 5 and 2. With equal ids, both rows are the
		// same row, so its order stays as it was.
		dragRow.set("DISPLAY_ORDER", dropOrder);
		dropRow.set("DISPLAY_ORDER", dragOrder);
		userEntryExistDO.updateRow(dragRow);
		userEntryExistDO.updateRow(dropRow);
		SyMUtil.getPersistence().update(userEntryExistDO);
	}

	/**
	 * Saves the current user's layout for a dashboard from a JSON array, one entry per card. The
	 * array index becomes DISPLAY_ORDER, starting at 0, and the entry's position and size are
	 * stored with it. Filter rows are rebuilt only for entries with showFilter set.
	 */
	public void updateDashboardDO(Long dashboardId, JSONArray dashCardJSONArr) throws Exception {
		Long custId = CustomerInfoUtil.getInstance().getCustomerId();
		Long techId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();

		// This criteria has no dashboard column, so cardDispDO holds the user's order rows for
		// every dashboard; rows of cards not in the array stay as they are.
		Criteria criteria = new Criteria(Column.getColumn("SecurityPatchCardDispOrder", "CUSTOMER_ID"), custId, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("SecurityPatchCardDispOrder", "LOGIN_ID"), techId, QueryConstants.EQUAL));

		Criteria filterCriteria = new Criteria(Column.getColumn("SecurityPatchCardFilterUser", "CUSTOMER_ID"), custId, QueryConstants.EQUAL);
		filterCriteria = filterCriteria.and(new Criteria(Column.getColumn("SecurityPatchCardFilterUser", "LOGIN_ID"), techId, QueryConstants.EQUAL));
		filterCriteria = filterCriteria.and(new Criteria(Column.getColumn("SecurityPatchCardFilterUser", "DASHBOARD_ID"), dashboardId, QueryConstants.EQUAL));

		DataObject cardDispDO = DataAccess.get("SecurityPatchCardDispOrder", criteria);
		DataObject filterUserDO = SyMUtil.getPersistence().constructDataObject();

		// The delete runs at once, before the loop, and its criteria is limited to this dashboard.
		// Every saved filter of this user on this dashboard is removed, and only cards sent with
		// showFilter true get one back.
		DataAccess.delete("SecurityPatchCardFilterUser", filterCriteria);

		for (int i = 0; i < dashCardJSONArr.length(); i++) {

			JSONObject resultObj = dashCardJSONArr.getJSONObject(i);
			Long cardId = (Long) resultObj.get("cardId");
			Integer xPos = (Integer) resultObj.get("xPos");
			Integer yPos = (Integer) resultObj.get("yPos");
			Integer height = (Integer) resultObj.get("height");
			Integer width = (Integer) resultObj.get("width");
			// A missing or null showFilter counts as false; otherwise its text goes through
			// Boolean.valueOf, so only "true" in any letter case gives true.
			Boolean showFilter = (resultObj.get("showFilter") != null) ? Boolean.valueOf(resultObj.get("showFilter").toString()) : false;

			if (showFilter) {
				Long filterId = (Long) resultObj.get("filterId");
				Long valueId = (Long) resultObj.get("valueId");

				Row filterRow = new Row("SecurityPatchCardFilterUser");
				filterRow.set("CUSTOMER_ID", custId);
				filterRow.set("LOGIN_ID", techId);
				filterRow.set("DASHBOARD_ID", dashboardId);
				filterRow.set("CARD_ID", cardId);
				filterRow.set("FILTER_ID", filterId);
				filterRow.set("VALUE_ID", valueId);
				filterUserDO.addRow(filterRow);
			}
			Row row = new Row("SecurityPatchCardDispOrder");
			row.set("CUSTOMER_ID", custId);
			row.set("LOGIN_ID", techId);
			row.set("DASHBOARD_ID", dashboardId);
			row.set("CARD_ID", cardId);

			Boolean isUpdateRow = false;
			// A row already held in cardDispDO is updated; otherwise it is added as a new row.
			if (cardDispDO.findRow(row) != null) {
				isUpdateRow = true;
			}

			row.set("DISPLAY_ORDER", i);
			row.set("XPOS", xPos);
			row.set("YPOS", yPos);
			row.set("HEIGHT", height);
			row.set("WIDTH", width);

			if (isUpdateRow) {
				cardDispDO.updateRow(row);
			} else {
				cardDispDO.addRow(row);
			}
		}
		// Order rows are saved before the new filter rows; the old filter rows were already
		// deleted above.
		SyMUtil.getPersistence().update(cardDispDO);
		SyMUtil.getPersistence().update(filterUserDO);
	}

	/**
	 * Returns the card's filter relation rows joined to each filter and its values. Because of the
	 * inner joins, a filter with no values is left out. Rows are sorted by FILTER_ID in descending
	 * order.
	 */
	public DataObject getCardFilterDO(Long cardID) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("SecurityPatchCardFilterRel"));

		Criteria criteria = new Criteria(Column.getColumn("SecurityPatchCardFilterRel", "CARD_ID"), cardID, QueryConstants.EQUAL);

		Join cardFilterJoin = new Join("SecurityPatchCardFilterRel", "SecurityPatchCardFilters", new String[] { "FILTER_ID" }, new String[] { "FILTER_ID" }, Join.INNER_JOIN);

		Join filterValuesJoin = new Join("SecurityPatchCardFilters", "SecurityPatchCardFilterValues", new String[] { "FILTER_ID" }, new String[] { "FILTER_ID" }, Join.INNER_JOIN);

		SortColumn filterCol = new SortColumn(Column.getColumn("SecurityPatchCardFilterValues", "FILTER_ID"), false);
		query.addSortColumn(filterCol);
		query.addSelectColumn(Column.getColumn("SecurityPatchCardFilterRel", "*"));
		query.addSelectColumn(Column.getColumn("SecurityPatchCardFilters", "*"));
		query.addSelectColumn(Column.getColumn("SecurityPatchCardFilterValues", "*"));
		query.addJoin(cardFilterJoin);
		query.addJoin(filterValuesJoin);
		query.setCriteria(criteria);

		return SyMUtil.getPersistence().get(query);
	}

	/**
	 * Returns an empty map when the current user has no saved filter for the card; otherwise the
	 * keys are "filterId" and "valueId".
	 */
	public HashMap<String, Long> getUserFilterValues(Long dashboardId, Long cardId) throws Exception {
		Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
		Long custId = CustomerInfoUtil.getInstance().getCustomerId();

		Criteria criteria = new Criteria(Column.getColumn("SecurityPatchCardFilterUser", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("SecurityPatchCardFilterUser", "CUSTOMER_ID"), custId, QueryConstants.EQUAL));
		criteria = criteria.and(new Criteria(Column.getColumn("SecurityPatchCardFilterUser", "DASHBOARD_ID"), dashboardId, QueryConstants.EQUAL));
		criteria = criteria.and(new Criteria(Column.getColumn("SecurityPatchCardFilterUser", "CARD_ID"), cardId, QueryConstants.EQUAL));

		DataObject dataObject = DataAccess.get("SecurityPatchCardFilterUser", criteria);
		HashMap<String, Long> filterMap = new HashMap<>();

		if (!dataObject.isEmpty()) {
			Row row = dataObject.getFirstRow("SecurityPatchCardFilterUser");
			Long filterId = (Long) row.get("FILTER_ID");
			Long valueId = (Long) row.get("VALUE_ID");
			filterMap.put("filterId", filterId);
			filterMap.put("valueId", valueId);
		}

		return filterMap;
	}

	public String getFilterName(Long filterID) throws Exception {
		Criteria filterCrit = new Criteria(Column.getColumn("SecurityPatchCardFilters", "FILTER_ID"), filterID, QueryConstants.EQUAL);
		// Takes FILTER_NAME from the first row that matches the id.
		String filterName = (String) DataAccess.get("SecurityPatchCardFilters", filterCrit).getFirstRow("SecurityPatchCardFilters").get("FILTER_NAME");
		return filterName;
	}

	public String getValueName(Long filterID, Long valueID) throws Exception {
		Criteria filterCrit = new Criteria(Column.getColumn("SecurityPatchCardFilterValues", "FILTER_ID"), filterID, QueryConstants.EQUAL);
		Criteria valueCrit = new Criteria(Column.getColumn("SecurityPatchCardFilterValues", "VALUE_ID"), valueID, QueryConstants.EQUAL);
		// Both the filter id and the value id must match; VALUE_NAME comes from the first matching
		// row.
		String valueName = (String) DataAccess.get("SecurityPatchCardFilterValues", filterCrit.and(valueCrit)).getFirstRow("SecurityPatchCardFilterValues").get("VALUE_NAME");
		return valueName;
	}

	/**
	 * Returns an empty string when the user has no favourite or the favourite's dashboard row is
	 * absent, since the inner join then yields no dashboard row.
	 */
	public String getFavouriteDashboard(Long loginID, Long customerID) throws Exception {
		String dashBoardName = "";
		SelectQuery query = new SelectQueryImpl(Table.getTable("SecurityPatchFavDashboard"));
		Criteria criteria = new Criteria(Column.getColumn("SecurityPatchFavDashboard", "LOGIN_ID"), loginID, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("SecurityPatchFavDashboard", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
		Join dashJoin = new Join("SecurityPatchFavDashboard", "SecurityPatchDashboards", new String[] { "DASHBOARD_ID" }, new String[] { "DASHBOARD_ID" }, Join.INNER_JOIN);
		query.setCriteria(criteria);
		query.addJoin(dashJoin);
		query.addSelectColumn(Column.getColumn("SecurityPatchFavDashboard", "*"));
		query.addSelectColumn(Column.getColumn("SecurityPatchDashboards", "*"));
		DataObject dataObject = SyMUtil.getPersistence().get(query);

		if (!dataObject.isEmpty()) {
			Row row = dataObject.getFirstRow("SecurityPatchDashboards");
			dashBoardName = (String) row.get("DASHBOARD_NAME");
		}
		return dashBoardName;
	}

	/**
	 * Keeps one favourite per login and customer: it changes the existing row's dashboard or
	 * inserts a new row, then saves with one update.
	 */
	public void updateFavouriteDashboard(Long loginId, Long customerId, Long dashboardId) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("SecurityPatchFavDashboard"));
		Criteria criteria = new Criteria(Column.getColumn("SecurityPatchFavDashboard", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("SecurityPatchFavDashboard", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
		query.setCriteria(criteria);
		query.addSelectColumn(Column.getColumn("SecurityPatchFavDashboard", "*"));
		DataObject dataObject = SyMUtil.getPersistence().get(query);

		if (!dataObject.isEmpty()) {
			Row row = dataObject.getRow("SecurityPatchFavDashboard");
			row.set("DASHBOARD_ID", dashboardId);
			dataObject.updateRow(row);
		}

		else {
			Row row = new Row("SecurityPatchFavDashboard");
			row.set("CUSTOMER_ID", customerId);
			row.set("LOGIN_ID", loginId);
			row.set("DASHBOARD_ID", dashboardId);
			dataObject.addRow(row);
		}

		SyMUtil.getPersistence().update(dataObject);

	}

	/**
	 * Has no criteria, so it lists the dashboard names favoured by any user of any customer, one
	 * entry per dashboard row the DataObject returns.
	 */
	public JSONArray getFavouriteDashboardMETrack() throws Exception {
		JSONArray dashBoardNames = new JSONArray();
		SelectQuery query = new SelectQueryImpl(Table.getTable("SecurityPatchFavDashboard"));
		Join dashJoin = new Join("SecurityPatchFavDashboard", "SecurityPatchDashboards", new String[] { "DASHBOARD_ID" }, new String[] { "DASHBOARD_ID" }, Join.INNER_JOIN);
		query.addJoin(dashJoin);
		query.addSelectColumn(Column.getColumn("SecurityPatchFavDashboard", "*"));
		query.addSelectColumn(Column.getColumn("SecurityPatchDashboards", "*"));
		DataObject dataObject = SyMUtil.getPersistence().get(query);

		if (!dataObject.isEmpty()) {
			Iterator itr = dataObject.getRows("SecurityPatchDashboards");

			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				String dashBoardName = (String) row.get("DASHBOARD_NAME");
				dashBoardNames.put(dashBoardName);
			}
		}
		return dashBoardNames;
	}

	/**
	 * Returns the name given by the generator class in GEN_CLASS when that name is not null, and
	 * the view name otherwise. The class is created by reflection, so it must have a no-argument
	 * constructor and implement GraphDataProducer; any failure here propagates to the caller.
	 */
	public String getCardNameFromFilter(Properties graphProperties) throws Exception {
		String sourceMethod = "getCardNameFromFilter";
		String viewName = (String) graphProperties.get("viewName");
		Long filterId = (Long) graphProperties.get("filterId");
		String valueName = (String) graphProperties.get("filterValue");
		getFilterName(filterId);
		if (graphProperties.containsKey("GEN_CLASS")) {
			String chartGenerator = graphProperties.getProperty("GEN_CLASS");
			GraphDataProducer graphDataProducer = (GraphDataProducer) Class.forName(chartGenerator).newInstance();
			String graphName = graphDataProducer.getCardNameFromFilter(graphProperties);
			viewName = (graphName == null) ? viewName : graphName;
		}
		return viewName;
	}

	/**
	 * Builds fixed no-data and link metadata for a chart. Only the no-data subtext changes, and
	 * only for one view name. A missing viewName fails inside the try, where it is logged and
	 * rethrown.
	 */
	public JSONObject getChartMetaData(Properties cardProps) throws Exception {
		String sourceMethod = "getDCMChartMetaData";
		JSONObject metaJSON = new JSONObject();
		String viewName = (String) cardProps.get("viewName");
		Boolean showFilter = (Boolean) cardProps.get("showFilter");
		Integer linkIndex = 2;
		String viewMoreLink = "";
		String noDataImg = "/images/demo_graph.png";
		String noDataHeading = I18N.getMsg("vmp.dashboard.no_data_available");
		String noDataSubText = I18N.getMsg("smp.dcm.summary.no_data_available");
		try {
			if (viewName.equalsIgnoreCase("policy_whitelist_summary_dcm")) {
				noDataSubText = I18N.getMsg("smp.dcm.summary.no_policy_data_available");
			}

			metaJSON.put("showFilter",showFilter);
			metaJSON.put("redirectToIndex", linkIndex);
			metaJSON.put("viewMore", viewMoreLink);
			metaJSON.put("noDataImg", noDataImg);
			metaJSON.put("noDataHeading", noDataHeading);
			metaJSON.put("noDataSubText", noDataSubText);

		}

		catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while fetching the meta data for the chart: " + viewName, ex);
			throw ex;
		}

		return metaJSON;
	}
	/**
	 * Covers every dashboard and card of this user. Failures are logged and return an empty
	 * DataObject.
	 */
	public DataObject getCardFilterUserDO(Long custId, Long techId) throws Exception {
		String sourceMethod = "getCardFilterUserDO";
		DataObject dataObject = SyMUtil.getPersistence().constructDataObject();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("SecurityPatchCardFilterUser"));

			// Only customer and login are matched, unlike the four-argument overload.
			Criteria criteria = new Criteria(Column.getColumn("SecurityPatchCardFilterUser", "CUSTOMER_ID"), custId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("SecurityPatchCardFilterUser", "LOGIN_ID"), techId, QueryConstants.EQUAL));
			query.setCriteria(criteria);
			query.addSelectColumn(Column.getColumn("SecurityPatchCardFilterUser", "*"));
			dataObject = SyMUtil.getPersistence().get(query);
		}

		catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while fetching the card filter DO for custId: " + custId + " and techId:" + techId, ex);
		}

		return dataObject;
	}
}
