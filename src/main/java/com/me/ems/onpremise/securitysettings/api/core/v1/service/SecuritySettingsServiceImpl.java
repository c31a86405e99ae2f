/*
 * Exports security summary reports to PDF through the reports utility and keeps two failure
 * counters as security parameters. The multi-report export fetches localized error texts, rejects
 * a missing customer, and checks for headless Chrome before generating anything. When Chrome is
 * missing it bumps the Chrome counter, schedules an asynchronous download task and fails.
 * Otherwise it generates each report in turn, registers it and collects the generation IDs, and a
 * successful run clears both counters. getMETrackParams reports whichever counters are currently
 * stored.
 */
package com.me.ems.onpremise.securitysettings.api.core.v1.service;

import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.util.SecurityUtil;
import com.me.devicemanagement.onpremise.server.factory.ApiFactoryProvider;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.onpremise.security.breachnotification.core.HeadlessChromeUtil;
import com.me.ems.onpremise.security.breachnotification.core.SecuritySummaryReportInterface;
import com.me.ems.onpremise.securitysettings.SecuritySettingsServiceAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

import org.json.JSONObject;

public class SecuritySettingsServiceImpl implements SecuritySettingsServiceAPI {
	
	protected static Logger logger = Logger.getLogger("SecurityLogger");

	@Override
	public List exportSecuritySettings(List<Long> reportIds, Long customerID) throws APIException {

		// Built-in English defaults are used whenever the I18N lookups below fail, so the error
		// responses always carry a message.
		String headlessChromeUnAvailable = "Failed to generate report. Try again after sometime";
		String exportFailure = "Report couldn't be generated. Please contact support";
		try {
			headlessChromeUnAvailable = I18N.getMsg("dc.common.security.reports.headlesschrome_unavailable", new Object[0]);
			exportFailure = I18N.getMsg("dc.common.security.reports.export_failure", new Object[0]);
		} catch (final Exception ex) {
			logger.log(Level.INFO, "exportSecuritySettings() I18N Keys couldn't fetched... ", ex);
		}

		if(customerID == null) {
			logger.log(Level.SEVERE, "Customer is not available. Going to abort Security summary report generation...");
			throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", headlessChromeUnAvailable);
		}

		// This check comes after the customer check, so a request with no customer never counts as
		// a Chrome failure and never triggers a download.
		if (!HeadlessChromeUtil.isHeadlessChromeAvailable()) {
			logger.log(Level.SEVERE, "HeadlessChrome & ChromePackage not available. Going to abort Security summary report generation...");
			increaseSSExportFailCount("SSExportFail_UnAvailChrome");
			// The download runs asynchronously, so this request still fails even when the
			// scheduling succeeds.
			initDependencyDownloader();
			throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", headlessChromeUnAvailable);
		}

		SecuritySummaryReportInterface securitySummaryReportAPI = ApiFactoryProvider.getSecuritySummaryAPI();
		List<Long> generationIDs = new ArrayList<>();
		try {
			// The user ID is read once and passed with every report in the batch.
			Long userID = com.me.devicemanagement.framework.server.factory.ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
			Iterator<Long> reportIterator = reportIds.iterator();
			// If any report fails, the loop stops at that report; the IDs already collected are
			// dropped and none are returned. A null list fails here and reaches the outer handler,
			// while an empty list returns an empty list and still clears the counters.
			while(reportIterator.hasNext()) {
				Long reportID = reportIterator.next();
				try {
					logger.log(Level.INFO, "reportID :: {0}", reportID);
					HashMap generatedReportDetails = ApiFactoryProvider.getReportsUtilAPI().initiateSSPDFGeneration(reportID, customerID, userID, false, null);
					// The metadata map from the generator is handed to the summary API, which
					// returns the ID that goes into the result list.
					Long generationID = securitySummaryReportAPI.updateGeneratedReport(generatedReportDetails);
					generationIDs.add(generationID);
					logger.log(Level.INFO, "Export PDF operation completed : reportID :: {0}", reportID);
				} catch(Exception e) {
					logger.log(Level.SEVERE, "Exception while generating Security Settings PDF report ", e);
					throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", exportFailure);
				}
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception in generating reports", ex);
			increaseSSExportFailCount("SSExportFail_Unknown");
			throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", exportFailure);
		}

		// Clearing the counters only after a full success means they count the failures since the
		// last successful export.
		deleteSSExportMETrackParams();

		return generationIDs;
	}

	@Override
	public List exportSecuritySettings(Long reportID, Long customerID) throws APIException {
		String exportFailure = "Report couldn't be generated. Please contact support";
		try {
			// Unlike the batch method, a failed message lookup here goes to the catch block and
			// aborts the export with the default text. This path does no Chrome check and updates
			// no counters.
			exportFailure = I18N.getMsg("dc.common.security.reports.export_failure", new Object[0]);

			List generatedReport;
			logger.log(Level.INFO, "reportID :: {0}", reportID);
			generatedReport = ApiFactoryProvider.getReportsUtilAPI().initiateSSPDFGeneration(reportID, customerID, null);
			logger.log(Level.INFO, "Export PDF operation completed : reportID :: {0}", reportID);
			return generatedReport;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while generating Security Settings PDF report ", e);
			throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", exportFailure);
		}
	}
	
	@Override
	public JSONObject getMETrackParams() {
		// Counters that are not stored are left out, so with no recorded failures this returns an
		// empty object.
		JSONObject meTrackParams = new JSONObject();
		addMETrackParamToJSON(meTrackParams, "SSExportFail_UnAvailChrome");
		addMETrackParamToJSON(meTrackParams, "SSExportFail_Unknown");
		return meTrackParams;
	}

	private void increaseSSExportFailCount(String param){
		String failCountStr = SecurityUtil.getSecurityParameter(param);
		// The counter is stored as a decimal string. For example, a missing value becomes "1" and
		// is inserted, while a stored "4" becomes "5" and is updated in place. A value that is not
		// numeric makes parseLong throw.
		long failCount = (failCountStr == null) ? 1L : Long.parseLong(failCountStr) + 1;
		if(failCountStr == null) {
			SecurityUtil.addSecurityParamIfDoesNotExist(param, String.valueOf(failCount));
		} else {
			SecurityUtil.updateSecurityParameter(param, String.valueOf(failCount));
		}
	}

	private void deleteSSExportMETrackParams() {
		SecurityUtil.deleteSecurityParameters(new String[]{"SSExportFail_UnAvailChrome", "SSExportFail_Unknown"});
	}

	private void addMETrackParamToJSON(JSONObject jsonObject, String param) {
		String value = SecurityUtil.getSecurityParameter(param);
		if(value != null) {
			jsonObject.put(param, value);
		}
	}
	
	private void initDependencyDownloader() {
		HashMap taskInfoMap = new HashMap();
		taskInfoMap.put("taskName", "SecuritySummaryNotificationTask");
		taskInfoMap.put("poolName", "downloadPool");
		Properties properties = new Properties();
		// This flag tells the scheduled task to download headless Chrome. The task and pool names
		// identify the work to the scheduler.
		properties.put("DownloadHeadlessChrome", true);
		com.me.devicemanagement.framework.server.factory.ApiFactoryProvider.getSchedulerAPI()
				.executeAsynchronously("com.me.ems.onpremise.security.breachnotification.core.SecuritySummaryNotificationScheduler",
						taskInfoMap, properties);
	}
}
