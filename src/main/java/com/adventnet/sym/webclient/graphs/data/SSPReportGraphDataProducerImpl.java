/*
 * Builds chart labels and row data for the SSP usage dashboard graphs, choosing by graph name.
 * getChartProps maps each known name to a localized title and axis labels, and passes any other
 * name to the parent class. getGraphData first reads the customer, remote office, duration, sort
 * order and package filters from the parameter map. It then checks the remote offices against the
 * logged-in user, calls the usage report service for the named graph, and turns each returned
 * entry into a small JSON array row.
 */
package com.adventnet.sym.webclient.graphs.data;

import com.me.dc.common.api.utils.I18N;
import com.me.dc.softwaredeployment.api.v1.service.SSPUsageReportService;
import com.me.dc.softwaredeployment.core.SSPUsageReportUtils;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.webclient.graphs.data.GraphDataProducer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONArray;

public class SSPReportGraphDataProducerImpl extends GraphDataProducer {
	private static Logger logger = Logger.getLogger("SSPUsageReportLogger");
	/**
	 * Holds one service instance per producer; every query goes through it. The static utils
	 * object is shared by all producers and supplies the remote office check and the graph size
	 * limits.
	 */
	private SSPUsageReportService sspUsageReportService = new SSPUsageReportService();
	private static SSPUsageReportUtils sspUsageReportUtils = new SSPUsageReportUtils();

	@Override
	public HashMap<String, String> getChartProps(String graphName, HashMap parameterMap) throws Exception {
		logger.log(Level.FINE, "Start of getting chart props for SSP Dashboard graph - " + graphName);
		HashMap<String, String> chartProps = new HashMap<String, String>();
		// Names are compared ignoring case. Both user trend graphs share one branch because they
		// use the same labels.
		if (graphName.equalsIgnoreCase("monthly_trend_package")) {
			chartProps.put("title", I18N.getMsg("dc.sd.ssp.dashboard.installation_of_pack", new Object[0]));
			chartProps.put("xaxislabel", "Month");
			chartProps.put("yaxislabel", "No. of Packages");
		} else if (graphName.equalsIgnoreCase("monthly_trend_user") || graphName.equalsIgnoreCase("monthly_trend_user_packagewise")) {
			chartProps.put("title", I18N.getMsg("dc.sd.ssp.dashboard.installation_of_user", new Object[0]));
			chartProps.put("xaxislabel", "Month");
			chartProps.put("yaxislabel", "No. of Users");
		} else if (graphName.equalsIgnoreCase("user_installation_count")) {
			chartProps.put("title", I18N.getMsg("dc.sd.ssp.dashboard.total_installed_user", new Object[0]));
			chartProps.put("xaxislabel", "Remote Office");
			chartProps.put("yaxislabel", "Distribution");
		} else if (graphName.equalsIgnoreCase("package_installation_count")) {
			chartProps.put("title", I18N.getMsg("dc.sd.ssp.dashboard.total_installed_user", new Object[0]));
			chartProps.put("xaxislabel", "Remote Office");
			chartProps.put("yaxislabel", "Distribution");
		} else if (graphName.equalsIgnoreCase("most_installed_users")) {
			chartProps.put("title", I18N.getMsg("dc.sd.ssp.dashboard.most_installed_user", new Object[0]));
			chartProps.put("xaxislabel", "User");
			chartProps.put("yaxislabel", "Installation Count");
		} else if (graphName.equalsIgnoreCase("most_installed_packages")) {
			chartProps.put("title", I18N.getMsg("dc.sd.ssp.dashboard.most_installed_pack", new Object[0]));
			chartProps.put("xaxislabel", "Package");
			chartProps.put("yaxislabel", "Installation Count");
		} else {
			// Any unrecognised name replaces the map with whatever the parent class returns for
			// it.
			chartProps = super.getChartProps(graphName, parameterMap);
		}
		logger.log(Level.FINE, "End of getting chart props for SSP Dashboard graph - " + graphName);
		return chartProps;
	}

	@Override
	public HashMap<String, Long> getGraphValues(String graphName, HashMap parameterMap) throws Exception {
		return null;
	}

	public JSONArray getGraphData(String graphName, HashMap parameterMap) throws Exception {
		logger.log(Level.FINE, "Start of getting graph data for SSP Dashboard graph - " + graphName);
		JSONArray resultArray = new JSONArray();
		// Every service query below is scoped by this login ID together with the customer ID.
		Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
		// The customer ID must be present as a numeric string. Because this is outside the try
		// block, a missing or non-numeric value throws to the caller.
		Long customerID = Long.parseLong((String) parameterMap.get("customerID"));
		List<String> roFilterList = new ArrayList<>();
		// Check Remote Office
		if (parameterMap.containsKey("roFilter")) {
			Object roFilter = parameterMap.get("roFilter");
			// The regex strips leading and trailing commas and whitespace before splitting. For
			// example, " ,a,b, " becomes "a,b" and then [a, b]. Inner empty entries such as "a,,b"
			// survive as "". A key present with a null value yields a null list, while an absent
			// key leaves the list empty.
			roFilterList = roFilter == null ? null : new ArrayList<String>(Arrays.asList(((String) roFilter).replaceAll("(^(\\s*?\\,+)+\\s?)|(^\\s+)|(\\s+$)|((\\s*?\\,+)+\\s?$)", "").split(",")));
			// If the offices fail the user check, an empty array is returned before any data query
			// runs.
			if (!sspUsageReportUtils.isRemoteOfficeUnderUser(roFilterList, customerID, loginID))
				return resultArray;
		}
		
		List<String> durationFilterList = new ArrayList<String>();
		if (parameterMap.containsKey("durationFilter")) {
			Object durationFromFilter = parameterMap.get("durationFilter");
			// Uses the same cleaning and the same split between null and absent values as the
			// remote office filter.
			durationFilterList = durationFromFilter == null ? null : new ArrayList<String>(Arrays.asList(((String) durationFromFilter).replaceAll("(^(\\s*?\\,+)+\\s?)|(^\\s+)|(\\s+$)|((\\s*?\\,+)+\\s?$)", "").split(",")));
		}
		Object isAscending = parameterMap.get("isAscending");
		// Absent means false. Any text other than "true", ignoring case, also parses to false.
		isAscending = isAscending == null ? false : Boolean.parseBoolean(isAscending.toString());
		Object packageId = parameterMap.get("packageID");
		// An absent package ID becomes -1L. A non-numeric one throws here, outside the try block.
		packageId = packageId == null ? -1L : Long.parseLong(packageId.toString());
		// Only the service calls and row building are guarded. On an exception the failure is
		// logged, and the rows added so far are still returned.
		try {
			if (graphName.equalsIgnoreCase("monthly_trend_package")) {
				LinkedHashMap<String, Long> graphData = sspUsageReportService.packageMonthlyInstallationTrend(customerID, loginID, roFilterList, durationFilterList);
				// Rows follow the key order of the returned LinkedHashMap. Each row is [monthYear,
				// count].
				ArrayList<String> keyList = new ArrayList<String>(graphData.keySet());
				for (String monthYearKey : keyList) {
					JSONArray jsonArray = new JSONArray();
					jsonArray.add(0, monthYearKey);
					jsonArray.add(1, graphData.get(monthYearKey));
					resultArray.add(jsonArray);
				}
			} else if (graphName.equalsIgnoreCase("monthly_trend_user")) {
				// Passing null instead of a package ID gives the trend across all packages.
				LinkedHashMap<String, Long> graphData = sspUsageReportService.usersMonthlyInstallationTrend(customerID, loginID, roFilterList, durationFilterList, null);
				ArrayList<String> keyList = new ArrayList<String>(graphData.keySet());
				for (String monthYearKey : keyList) {
					JSONArray jsonArray = new JSONArray();
					jsonArray.add(0, monthYearKey);
					jsonArray.add(1, graphData.get(monthYearKey));
					resultArray.add(jsonArray);
				}
			} else if (graphName.equalsIgnoreCase("monthly_trend_user_packagewise")) {
				// Unlike the branch above, this passes the parsed package ID, which is -1 when the
				// parameter was absent.
				LinkedHashMap<String, Long> graphData = sspUsageReportService.usersMonthlyInstallationTrend(customerID, loginID, roFilterList, durationFilterList, (Long)packageId);
				ArrayList<String> keyList = new ArrayList<String>(graphData.keySet());
				for (String monthYearKey : keyList) {
					JSONArray jsonArray = new JSONArray();
					jsonArray.add(0, monthYearKey);
					jsonArray.add(1, graphData.get(monthYearKey));
					resultArray.add(jsonArray);
				}
			} else if (graphName.equalsIgnoreCase("user_installation_count")) {
				// Requests the first page, capped at the default remote office limit. Each row is
				// [officeName, count, 100, usageInPercentage].
				List<Hashtable> graphData = sspUsageReportService.userCountInRemoteOffice(customerID, loginID, 1, sspUsageReportUtils.defaultRemoteOfficeGraphLimit, roFilterList, durationFilterList, (Boolean) isAscending);
				for (Hashtable remoteOffice : graphData) {
					JSONArray jsonArray = new JSONArray();
					jsonArray.add(0, remoteOffice.get("branchOfficeName"));
					jsonArray.add(1, remoteOffice.get("count"));
					jsonArray.add(2, 100);
					jsonArray.add(3, remoteOffice.get("usageInPercentage"));
					resultArray.add(jsonArray);
				}
			} else if (graphName.equalsIgnoreCase("package_installation_count")) {
				List<Hashtable> graphData = sspUsageReportService.packageCountInRemoteOffice(customerID, loginID, 1, sspUsageReportUtils.defaultRemoteOfficeGraphLimit, roFilterList, durationFilterList, (Boolean) isAscending);
				for (Hashtable remoteOffice : graphData) {
					JSONArray jsonArray = new JSONArray();
					jsonArray.add(0, remoteOffice.get("branchOfficeName"));
					jsonArray.add(1, remoteOffice.get("count"));
					jsonArray.add(2, 100);
					jsonArray.add(3, remoteOffice.get("usageInPercentage"));
					resultArray.add(jsonArray);
				}
			} else if (graphName.equalsIgnoreCase("most_installed_users")) {
				List<Hashtable> graphData = sspUsageReportService.mostInstalledUsers(customerID, loginID, roFilterList, durationFilterList, 1, sspUsageReportUtils.defaultMostInstallationGraphLimit);
				for (Hashtable data : graphData) {
					JSONArray jsonArray = new JSONArray();
					// User name and domain are joined into one label with "###" between them. For
					// example, "alice" and "CORP" give "alice###CORP".
					jsonArray.add(0, data.get("userName") + "###" + data.get("domainNetbiosName"));
					// Here the count comes back as a String and is parsed into a Long. A null or
					// non-numeric count throws and is caught below.
					jsonArray.add(1, Long.parseLong((String) data.get("count")));
					resultArray.add(jsonArray);
				}
			} else if (graphName.equalsIgnoreCase("most_installed_packages")) {
				// Package rows use the same four-slot layout as the remote office rows, with the
				// package name in the first slot.
				List<Hashtable> graphData = sspUsageReportService.mostInstalledPackages(customerID, loginID, roFilterList, durationFilterList, 1, sspUsageReportUtils.defaultMostInstallationGraphLimit);
				for (Hashtable remoteOffice : graphData) {
					JSONArray jsonArray = new JSONArray();
					jsonArray.add(0, remoteOffice.get("packageName"));
					jsonArray.add(1, remoteOffice.get("count"));
					jsonArray.add(2, 100);
					jsonArray.add(3, remoteOffice.get("usageInPercentage"));
					resultArray.add(jsonArray);
				}
			}
		} catch(Exception e) {
			logger.log(Level.WARNING, "Exception in generating data for ssp usage report graph " + graphName, e);
		}
		logger.log(Level.FINE, "End of getting graph data for SSP Dashboard graph - " + graphName);
		// A graph name that matches no branch returns an empty array.
		return resultArray;
	}

}
