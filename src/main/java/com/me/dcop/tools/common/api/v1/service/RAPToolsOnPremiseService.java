/*
 * Turns a home page action report into a usage-tracking counter increment. The request map's
 * actionToTrack picks the counter: the two failure actions map straight to their own counters,
 * while ActionInvocation uses selectedAction to choose a per-feature click counter. Each increment
 * names the same tracker class. Any exception is logged and rethrown as a DCAPIException with
 * status 500.
 */
package com.me.dcop.tools.common.api.v1.service;

import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.tools.common.api.v1.service.RAPToolsService;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.metracker.METrackParamManager;

import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

public class RAPToolsOnPremiseService {

	/**
	 * Log entries carry RAPToolsService's simple name as the source class.
	 */
	private static String sourceClass = RAPToolsService.class.getSimpleName();
	private Logger logger = Logger.getLogger("ToolsLogger");

	public void trackHomePageActions(Map<String, Object> paramsMap) throws DCAPIException {
		String sourceMethod = "trackHomePageActions";
		try {
			String actionToTrack = (String) paramsMap.get("actionToTrack");
			Properties meTrackProps = new Properties();
			// A null actionToTrack makes the string switch throw NullPointerException, which ends
			// in the 500 reply. An unknown value matches no case, so nothing is counted.
			switch (actionToTrack) {
			case "DomainValidationFailure":
				meTrackProps.put("meTrackParamName", "HomeDomainValidationFailure");
				meTrackProps.put("meTrackClassName", "com.me.galderel.server.metrack.MEDCTrackerRAPImpl");
				METrackParamManager.incrementMETrackParams(meTrackProps);
				break;
			case "AgentInstallFailure":
				meTrackProps.put("meTrackParamName", "HomeAgentInstallFailure");
				meTrackProps.put("meTrackClassName", "com.me.galderel.server.metrack.MEDCTrackerRAPImpl");
				METrackParamManager.incrementMETrackParams(meTrackProps);
				break;
			case "ActionInvocation":
				String selectedAction = (String) paramsMap.get("selectedAction");
				// An unknown selectedAction leaves meTrackParamName unset, yet the increment below
				// still runs with only the class name set.
				switch (selectedAction) {
				case "RDS":
					meTrackProps.put("meTrackParamName", "RDSHomeClickCount");
					break;
				case "Chat":
					meTrackProps.put("meTrackParamName", "ChatHomeClickCount");
					break;
				case "Shutdown":
					meTrackProps.put("meTrackParamName", "ShutdownHomeClickCount");
					break;
				case "SM":
					meTrackProps.put("meTrackParamName", "SMHomeClickCount");
					break;
				case "Wol":
					meTrackProps.put("meTrackParamName", "WolHomeClickCount");
					break;
				}
				meTrackProps.put("meTrackClassName", "com.me.galderel.server.metrack.MEDCTrackerRAPImpl");
				METrackParamManager.incrementMETrackParams(meTrackProps);
				break;
			}
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception Occurred : ", ex);
			// The cause is only logged; the client receives just the generic
			// dc.rest.api_internal_error message key.
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[0]);
		}
	}

}
