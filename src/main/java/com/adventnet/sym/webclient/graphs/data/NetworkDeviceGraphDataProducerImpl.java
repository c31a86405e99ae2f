/*
 * Produces graph data for network device charts. getChartProps checks the user through
 * GraphAuthorizationUtil before delegating to the parent. getGraphColumnsWithValues post-processes
 * the parent's entries, giving each one a client-side action link chosen by entry name.
 * getGraphValues supplies counts for two graph names: a role-gated scan summary and a deployment
 * status summary for one collection. Any other graph name yields an empty map.
 */
package com.adventnet.sym.webclient.graphs.data;

import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.patch.core.graphs.GraphAuthorizationUtil;
import com.me.dc.vulnerability.core.utils.VulUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.webclient.graphs.GraphEntry;
import com.me.devicemanagement.framework.webclient.graphs.data.GraphDataProducer;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.logging.Level;

public class NetworkDeviceGraphDataProducerImpl extends GraphDataProducer {

	@Override
	public HashMap<String, String> getChartProps(String name, HashMap parameterMap) throws Exception {
		GraphAuthorizationUtil graphCommonUtil = new GraphAuthorizationUtil();
		boolean validUser = graphCommonUtil.checkIfValidUser(name);
		if (!validUser) {
			// Throwing here stops the parent from reading chart properties for an unauthorized
			// user.
			throw new DCAPIException(DCAPIErrorCodes.UAC_UNAUTHORIZED, "Access denied", new String[0]);
		}
		HashMap<String, String> chartProps = null;
		chartProps = super.getChartProps(name, parameterMap);
		return chartProps;
	}

	@Override
	public LinkedList<GraphEntry> getGraphColumnsWithValues(String graphName, HashMap parameterMap) throws Exception {
		LinkedList<GraphEntry> graphEntries = new LinkedList<GraphEntry>();
		// The list created above is replaced by the parent's result.
		graphEntries = super.getGraphColumnsWithValues(graphName, parameterMap);
		GraphEntry gEntry;
		for (int i = 0; i < graphEntries.size(); i++) {
			gEntry = graphEntries.get(i);
			// Names are matched ignoring case, and each one maps to a status token inside the
			// showDevices link; for example "success" gets status "deploySuccess". Any name not
			// listed, such as the "TOTAL" key built below if it appears as an entry, falls to
			// status "all".
			if (gEntry.getName().equalsIgnoreCase("scan_success")) {
				gEntry.setActionLink("function::showDevices::{\"status\":\"scanSuccess\"}");
			} else if (gEntry.getName().equalsIgnoreCase("scan_failed")) {
				gEntry.setActionLink("function::showDevices::{\"status\":\"scanFailed\"}");
			} else if (gEntry.getName().equalsIgnoreCase("scan_inprogress")) {
				gEntry.setActionLink("function::showDevices::{\"status\":\"scanInProgress\"}");
			} else if (gEntry.getName().equalsIgnoreCase("not_scanned")) {
				gEntry.setActionLink("function::showDevices::{\"status\":\"notScanned\"}");
			} else if (gEntry.getName().equalsIgnoreCase("yetToApply")) {
				gEntry.setActionLink("function::showDevices::{\"status\":\"deployYetToApply\"}");
			} else if (gEntry.getName().equalsIgnoreCase("success")) {
				gEntry.setActionLink("function::showDevices::{\"status\":\"deploySuccess\"}");
			} else if (gEntry.getName().equalsIgnoreCase("inProgress")) {
				gEntry.setActionLink("function::showDevices::{\"status\":\"deployInProgress\"}");
			} else if (gEntry.getName().equalsIgnoreCase("failure")) {
				gEntry.setActionLink("function::showDevices::{\"status\":\"deployFailure\"}");
			} else if (gEntry.getName().equalsIgnoreCase("notApplicable")) {
				gEntry.setActionLink("function::showDevices::{\"status\":\"deployNotApplicable\"}");
			} else {
				gEntry.setActionLink("function::showDevices::{\"status\":\"all\"}");
			}
			graphEntries.set(i, gEntry);
		}
		return graphEntries;
	}

	@Override
	public HashMap<String, Long> getGraphValues(String graphName, HashMap parameterMap) {
		HashMap<String, Long> data = new HashMap<String, Long>();
		try {
			if (graphName.equalsIgnoreCase("network_device_scan_summary")) {
				// The scan summary needs the NetworkDeviceMgmt_Read role; without it, null is
				// returned instead of a map.
				Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
				boolean isNetworkDeviceRoleUser = DCCoreUserHandler.isUserInRole(loginID,
						"NetworkDeviceMgmt_Read");
				if (!isNetworkDeviceRoleUser) {
					data = null;
				} else {
					data = VulUtil.updateScanDeviceGraphByFilters();
				}
			} else if (graphName.equalsIgnoreCase("nwdevice_execution_status_summary")) {
				data = new HashMap<>();
				// A missing collectionID throws inside the try, so the empty map created above is
				// returned.
				Long collectionID = Long.parseLong(parameterMap.get("collectionID").toString());
				HashMap statusCountHash = VulUtil.getInstance().getNWDeviceDeploymentStatus(collectionID);
				// Every status count is read before any put, so a missing key (a null unboxed to
				// int) leaves data empty after the catch.
				int failure = (Integer) statusCountHash.get("Failure");
				int inProgress = (Integer) statusCountHash.get("InProgress");
				int success = (Integer) statusCountHash.get("Success");
				int yetToApply = (Integer) statusCountHash.get("Yet to Apply");
				int notApplicable = (Integer) statusCountHash.get("Not Applicable");
				// TOTAL is the sum of the five counts, for example 2 + 1 + 5 + 0 + 3 = 11.
				int total = failure + inProgress + success + yetToApply + notApplicable;
				data.put("failure", (long) failure);
				data.put("inProgress", (long) inProgress);
				data.put("success", (long) success);
				data.put("yetToApply", (long) yetToApply);
				data.put("notApplicable", (long) notApplicable);
				data.put("TOTAL", (long) total);

			}
		} catch (Exception e) {
			// Uses the logger inherited from the parent; the map is returned as it stands at the
			// point of failure.
			logger.log(Level.WARNING, "Exception in generating data for patch graph " + graphName, e);
		}

		return data;
	}

}
