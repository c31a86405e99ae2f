/*
 * Builds the ordered set of home page summary widgets for one login and customer.
 * getHomePageGraphDetails takes one of two paths. If the user has saved rows in
 * HomePageSummaryDisplayOrder, it uses those. Otherwise it uses a default list joined through
 * summary groups and modules, filtered by product type and license. Both paths pass iterators of
 * HomePageSummary rows to populateHomePageGraphDetails, which resolves each summary's data through
 * getModuleGraphData (backed by getGraphDetails) or getModuleHTMLData. It adds the result under
 * SUMMARY_NAME, so the map's insertion order becomes the display order.
 */
package com.me.dc.common.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.inventory.InvDBUtil;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.authorization.RoleHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HomePageUtil {

	private Logger logger = Logger.getLogger(HomePageUtil.class.getName());

	/**
	 * Returns a map from SUMMARY_NAME to a per-summary map holding Type, data, display_key, Id and
	 * sometimes actionlinkName. Any exception is logged and rethrown, so callers never get a
	 * partly filled map.
	 */
	public LinkedHashMap getHomePageGraphDetails(Long loginID, Long customerID) throws Exception {

		LinkedHashMap lkHashMap = new LinkedHashMap();

		try {
			String productType = LicenseProvider.getInstance().getProductType();
			Criteria criteria = new Criteria(new Column("HomePageSummaryDisplayOrder", "LOGIN_ID"), loginID, 0);
			Criteria customerCriteria = new Criteria(new Column("HomePageSummaryDisplayOrder", "CUSTOMER_ID"), customerID, 0);
			criteria = criteria.and(customerCriteria);
			// This lookup only decides which path to take; customerCriteria is reused below so
			// that the saved-order query is scoped to the same customer.
			DataObject userEntry = SyMUtil.getPersistence().get("HomePageSummaryDisplayOrder", criteria);
			// A single saved row for this login and customer is enough to skip the default list
			// entirely.
			if (!userEntry.isEmpty()) {
				SelectQuery query = new SelectQueryImpl(Table.getTable("HomePageSummaryDisplayOrder"));
				query.addSelectColumn(new Column("HomePageSummaryDisplayOrder", "LOGIN_ID"));
				query.addSelectColumn(new Column("HomePageSummaryDisplayOrder", "SUMMARY_ID"));
				query.addSelectColumn(new Column("HomePageSummaryDisplayOrder", "DISPLAY_ORDER"));
				query.addSelectColumn(new Column("HomePageSummaryDisplayOrder", "CUSTOMER_ID"));
				query.addSelectColumn(new Column("HomePageSummary", "SUMMARY_ID"));
				query.addSelectColumn(new Column("HomePageSummary", "SUMMARY_TYPE"));
				query.addSelectColumn(new Column("HomePageSummary", "VIEW_NAME"));
				query.addSelectColumn(new Column("HomePageSummary", "DISPLAY_KEY"));
				query.addSelectColumn(new Column("HomePageSummary", "SUMMARY_NAME"));
				query.addJoin(new Join("HomePageSummaryDisplayOrder", "HomePageSummary", new String[] {"SUMMARY_ID"},
						new String[] {"SUMMARY_ID"}, 2));
				Criteria userCriteria = new Criteria(Column.getColumn("HomePageSummaryDisplayOrder", "LOGIN_ID"), loginID, 0);
				userCriteria = userCriteria.and(customerCriteria);
				// Rows are fetched sorted on DISPLAY_ORDER so that the loop below visits summaries
				// in the user's saved order.
				SortColumn sortColumn = new SortColumn(new Column("HomePageSummaryDisplayOrder", "DISPLAY_ORDER"), true);
				query.setCriteria(userCriteria);
				query.addSortColumn(sortColumn);
				DataObject userDisplayOrderDataObj = SyMUtil.getPersistence().get(query);
				Iterator userDisplayOrderIter = userDisplayOrderDataObj.getRows("HomePageSummaryDisplayOrder");
				Row userDisplayOrderRow;
				// Each display-order row selects its own HomePageSummary rows from the same
				// DataObject by SUMMARY_ID. Output order therefore follows the display-order rows,
				// not the HomePageSummary rows.
				while (userDisplayOrderIter.hasNext()) {
					userDisplayOrderRow = (Row) userDisplayOrderIter.next();
					Long summaryID = (Long) userDisplayOrderRow.get("SUMMARY_ID");
					Criteria summaryCri = new Criteria(Column.getColumn("HomePageSummary", "SUMMARY_ID"), summaryID, 0);
					Iterator moduleIter = userDisplayOrderDataObj.getRows("HomePageSummary", summaryCri);
					populateHomePageGraphDetails(moduleIter, lkHashMap);
				}
			} else {

				// Default path: joins from the user's summary mapping through SummaryGroup,
				// HomePageSummary, HomeTabModuleOrder and DCUserModuleExtn to UMModule, so module
				// and license columns can filter and sort the summaries.
				SelectQuery query = new SelectQueryImpl(Table.getTable("UserSummaryMapping"));
				query.addSelectColumn(new Column(null, "*"));
				query.addJoin(new Join("UserSummaryMapping", "SummaryGroup", new String[] {"SUMMARYGROUP_ID"},
						new String[] {"SUMMARYGROUP_ID"}, 2));
				query.addJoin(new Join("SummaryGroup", "HomePageSummary", new String[] {"SUMMARY_ID"},
						new String[] {"SUMMARY_ID"}, 2));
				query.addJoin(new Join("HomePageSummary", "HomeTabModuleOrder", new String[] {"MODULE_ID"},
						new String[] {"MODULE_ID"}, 2));
				query.addJoin(new Join("HomeTabModuleOrder", "DCUserModuleExtn", new String[] {"MODULE_ID"},
						new String[] {"MODULE_ID"}, 2));
				query.addJoin(new Join("DCUserModuleExtn", "UMModule", new String[] {"MODULE_ID"},
						new String[] {"DC_MODULE_ID"}, 2));
				Criteria c1 = new Criteria(Column.getColumn("UserSummaryMapping", "LOGIN_ID"), loginID, 0);

				// Only the Standard and TOOLSADDON product types add a LICENSE_TYPE condition;
				// every other product type leaves this filter off.
				if (productType.equalsIgnoreCase("Standard")) {
					c1 = c1.and(new Criteria(Column.getColumn("UMModule", "LICENSE_TYPE"), "S", 12));
				} else if (productType.equalsIgnoreCase("TOOLSADDON")) {
					c1 = c1.and(new Criteria(Column.getColumn("UMModule", "LICENSE_TYPE"), "T", 12));
				}

				// Two sort keys: module order first, then summary order within each module.
				SortColumn sortColumn = new SortColumn(new Column("HomeTabModuleOrder", "DISPLAY_ORDER"), true);
				SortColumn sortColumn1 = new SortColumn(new Column("HomePageSummary", "DISPLAY_ORDER"), true);
				// The license criteria is null unless the PMP check in getLicenseCriteriaForGraph
				// finds a module id; null means no extra filter.
				Criteria licenseCriteria = getLicenseCriteriaForGraph();
				if (licenseCriteria != null) {
					c1 = c1.and(licenseCriteria);
				}
				query.setCriteria(c1);
				query.addSortColumn(sortColumn);
				query.addSortColumn(sortColumn1);
				DataObject dObj = SyMUtil.getPersistence().get(query);
				if (dObj != null) {
					// Walks modules in query order and pulls each module's summaries by MODULE_ID.
					// The id is turned into a String by concatenation before it is used in the
					// criteria. If the same summary comes back more than once,
					// populateHomePageGraphDetails keeps only the first.
					Iterator itr = dObj.getRows("DCUserModuleExtn");
					Row r;
					while (itr.hasNext()) {
						r = (Row) itr.next();
						String moduleID = r.get("MODULE_ID") + "";

						Criteria c = new Criteria(Column.getColumn("HomePageSummary", "MODULE_ID"), moduleID, 0);
						Iterator moduleIter = dObj.getRows("HomePageSummary", c);
						populateHomePageGraphDetails(moduleIter, lkHashMap);
					}
				}
			}

		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception in homepageAction: getHomePageGraphDetails", e);
			throw e;
		}
		return lkHashMap;
	}

	/**
	 * Adds one entry per summary row to lkHashMap. A row is skipped when its name is already
	 * present or when no data can be resolved for its type.
	 */
	private void populateHomePageGraphDetails(Iterator moduleIter, LinkedHashMap lkHashMap) throws Exception {
		while (moduleIter.hasNext()) {
			LinkedHashMap moduleDataMap = new LinkedHashMap();
			Row moduleRow = (Row) moduleIter.next();
			String summaryType = moduleRow.get("SUMMARY_TYPE") + "";
			Long summaryId = (Long) moduleRow.get("SUMMARY_ID");
			Object data = null;

			// The first row with a given SUMMARY_NAME wins and keeps its position. For example, if
			// two rows are both named severity_counts, the second is ignored.
			if (lkHashMap.get(moduleRow.get("SUMMARY_NAME")) == null) {
				// GRAPH gives a descriptor map, CC gives the VIEW_NAME plus ".cc" (view "abc"
				// becomes "abc.cc"), and HTML gives the data property. Any other SUMMARY_TYPE
				// leaves data null.
				if (summaryType.equalsIgnoreCase("GRAPH")) {
					data = getModuleGraphData((String) moduleRow.get("VIEW_NAME"));
				} else if (summaryType.equalsIgnoreCase("CC")) {
					data = moduleRow.get("VIEW_NAME") + ".cc";
				} else if (summaryType.equalsIgnoreCase("HTML")) {
					Properties htmlDataProps = getModuleHTMLData((String) moduleRow.get("SUMMARY_NAME"));
					// actionlinkName goes into moduleDataMap before the null check, but a skipped
					// row drops that map, so it never reaches the result.
					moduleDataMap.put("actionlinkName", htmlDataProps.get("actionlinkName"));
					data = htmlDataProps.get("data");
				}
				// A skipped row adds no key, so a later row with the same SUMMARY_NAME can still
				// be added.
				if (data == null) {
					continue;
				}
				moduleDataMap.put("Type", summaryType);
				moduleDataMap.put("data", data);
				moduleDataMap.put("display_key", moduleRow.get("DISPLAY_KEY"));
				moduleDataMap.put("Id", summaryId);
				lkHashMap.put(moduleRow.get("SUMMARY_NAME"), moduleDataMap);
			}
		}
	}

	/**
	 * Only the exact name "Software Summary" fills the Properties. Any other name returns an empty
	 * set, so its data is null and the summary is skipped. Login and customer come from the
	 * current auth and customer context, not from the caller's arguments.
	 */
	private Properties getModuleHTMLData(final String summaryName) throws Exception {
		Properties htmlDataProps = new Properties();
		try {
			Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
			Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
			if (summaryName.equals("Software Summary")) {
				htmlDataProps.put("actionlinkName", "Software Summary");
				htmlDataProps.put("data", InvDBUtil.getHomepageSWSummaryCount(loginID, customerID));
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception in DCCoreHomePageAction : getModuleHTMLData()", e);
			throw e;
		}
		return htmlDataProps;
	}

	/**
	 * Returns null unless the named graph has both generatorClass and xmlLocation. chartGenerator
	 * is optional and may go into CHART_IMPL as null, as it does for configuration_summary and
	 * computer_by_os.
	 */
	private HashMap getModuleGraphData(String graphName) {
		HashMap graphData = new HashMap();
		String generatorClass = null;
		String xmlLocation = null;
		String chartGenerator = null;
		HashMap graphs = getGraphDetails();
		Properties graphProperties = (Properties) graphs.get(graphName);

		if (graphProperties != null && !graphProperties.isEmpty()) {
			generatorClass = (String) graphProperties.get("generatorClass");
			xmlLocation = (String) graphProperties.get("xmlLocation");
			chartGenerator = (String) graphProperties.get("chartGenerator");
		}

		if (generatorClass != null && xmlLocation != null) {
			graphData.put("GRAPH_NAME", graphName);
			graphData.put("GEN_CLASS", generatorClass);
			graphData.put("XML_FILE", xmlLocation);
			graphData.put("CHART_IMPL", chartGenerator);
		} else {
			return null;
		}
		return graphData;
	}

	/**
	 * Restricts the default list to the PatchMgmt_Read module's DC_MODULE_ID, and only for PMP. A
	 * module id of 0 is treated as not found and gives no restriction.
	 */
	private Criteria getLicenseCriteriaForGraph() {
		Criteria licenseCriteria = null;
		if (CustomerInfoUtil.isPMP()) {
			RoleHandler roleHandler = new RoleHandler();
			long mouleId = roleHandler.getDCModuleId("PatchMgmt_Read");
			if (mouleId != 0) {
				licenseCriteria = new Criteria(Column.getColumn("UMModule", "DC_MODULE_ID"), Long.valueOf(mouleId), 0);
			}
		}
		return licenseCriteria;
	}

	/**
	 * Called on every graph lookup. The five fixed entries are put into the map the home page API
	 * returns, replacing any entries with the same keys. Paths use backslash separators as
	 * written.
	 */
	private HashMap getGraphDetails() {
		HashMap graphDetails = DCApiFactoryProvider.getHomePageAPI().getGraphDetails();
		Properties configurationSummary = new Properties();
		configurationSummary.put("generatorClass",
				"com.adventnet.sym.webclient.graphs.data.ConfigGraphDataProducerImpl");
		configurationSummary.put("xmlLocation", "conf\\DesktopCentral\\graphs\\configurations\\configuration_summary.xml");
		graphDetails.put("configuration_summary", configurationSummary);
		Properties computerByOSSummary = new Properties();
		computerByOSSummary.put("generatorClass", "com.adventnet.sym.webclient.graphs.data.InvGraphDataProducerImpl");
		computerByOSSummary.put("xmlLocation", "conf\\InventoryManagement\\graphs\\computer_by_os.xml");
		graphDetails.put("computer_by_os", computerByOSSummary);
		Properties sysHelalthSummary = new Properties();
		sysHelalthSummary.put("generatorClass", "com.adventnet.sym.webclient.graphs.data.PatchGraphDataProducerImpl");
		sysHelalthSummary.put("xmlLocation", "conf\\PatchManagement\\graphs\\system_health_summary.xml");
		sysHelalthSummary.put("chartGenerator", "com.adventnet.sym.webclient.graphs.data.PatchChartJSONGeneratorImpl");
		graphDetails.put("system_health_summary", sysHelalthSummary);
		Properties patchSummary = new Properties();
		patchSummary.put("generatorClass", "com.adventnet.sym.webclient.graphs.data.PatchGraphDataProducerImpl");
		patchSummary.put("xmlLocation", "conf\\PatchManagement\\graphs\\patch_status_summary.xml");
		patchSummary.put("chartGenerator", "com.adventnet.sym.webclient.graphs.data.PatchChartJSONGeneratorImpl");
		graphDetails.put("patch_status_summary", patchSummary);
		Properties severitySummary = new Properties();
		severitySummary.put("generatorClass", "com.adventnet.sym.webclient.graphs.data.PatchGraphDataProducerImpl");
		severitySummary.put("xmlLocation", "conf\\PatchManagement\\graphs\\severity_counts.xml");
		severitySummary.put("chartGenerator", "com.adventnet.sym.webclient.graphs.data.PatchChartJSONGeneratorImpl");
		graphDetails.put("severity_counts", severitySummary);
		return graphDetails;
	}
}
