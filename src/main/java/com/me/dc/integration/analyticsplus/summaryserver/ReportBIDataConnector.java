/*
 * Summary-server entry points for report BI data: listing available modules and tables, checking
 * and updating report API consent, enriching file details, starting the deleted-data cleanup and
 * removing exported file folders. Most calls go to ReportBIDataCollector, while MDM parts go
 * through the AnalyticsPlus integration API from DCApiFactoryProvider. Cleanup is not run inline:
 * invokeDeletionCleanup schedules ReportBIDeletedDataCleanupInvoker by class name and hands ssInfo
 * to the scheduler.
 */
package com.me.dc.integration.analyticsplus.summaryserver;

import com.adventnet.sym.webclient.reports.ReportBIDataCollector;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.api.util.APIRequest;
import com.me.ems.summaryserver.integration.api.ReportBIDataConnectorAPI;

import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportBIDataConnector implements ReportBIDataConnectorAPI {
	private static java.util.logging.Logger out = Logger.getLogger(ReportBIDataConnector.class.getName());

	public void getAvailableModulesAndTables(JSONArray jsonArray, Properties ssInfo) {
		// Local modules and tables for version 1.3 go into the array first; on probe app accounts
		// the same array is then passed on, with null as the last sync time.
		ReportBIDataCollector.getInstance().getAvailableModulesAndTables(jsonArray, "1.3", null);
		/*
		 * invoke mdm api to get integrated products
		 */
		if (SyMUtil.isProbeAppAccount()) {
			DCApiFactoryProvider.getAnalyticsPlusIntegrationAPI().getIntegratedMDMModules(jsonArray, null, ssInfo);
		}
	}

	public JSONObject invokeSummaryProbeConsent(APIRequest request) {
		ReportBIDataCollector reportBIDataCollector = ReportBIDataCollector.getInstance();
		return reportBIDataCollector.checkReportBIConsent(request);
	}
	
	/**
	 * Returns the collector's error object with code 15004 when consent is off, otherwise an
	 * object holding only consentStatus true.
	 */
	public JSONObject getReportBiConsent() {
		boolean consentStatus = ReportBIDataCollector.getInstance().getReportBIConsent();
	    if (!consentStatus) {
	      out.log(Level.INFO, "Report API Consent not enabled");
	      return ReportBIDataCollector.getInstance().setErrorDetails("15004", "Report API Consent not enabled. Please enable and continue");
	    }
	    JSONObject result = new JSONObject();
	    result.put("consentStatus", Boolean.valueOf(true));
	    return result;
	}
	
	/**
	 * Consent is always set to true here; userLoginId is used only in the success log.
	 */
	public JSONObject updateConsentStatus(Long useId, Long userLoginId, String userName) {
		try {
		    JSONObject consentJSON = new JSONObject();
		    out.log(Level.INFO, "Invoking consent status for probe");
		    boolean isReportApiConsentEnabled = ReportBIDataCollector.getInstance().updateReportAPIConsent(true, useId, null, userName);
		    // Callers get a MESSAGE object on success, the 15004 error object when the update
		    // reports false, and null if anything throws.
		    if (!isReportApiConsentEnabled) {
		        out.log(Level.INFO, "Not able to update consentstatus for probe");
		        return ReportBIDataCollector.getInstance().setErrorDetails("15004", "Report API Consent not enabled. Please enable and continue");
		    } 
	      	out.log(Level.SEVERE, "Report BI Consent Status has been Successfully Updated by loginID - {0}", new Object[] { userLoginId });
	      	consentJSON.put("MESSAGE", "Report BI Consent Status has been Successfully Updated");
	      	return consentJSON;
	    } catch (Exception ex) {
	      out.log(Level.WARNING, " Exception while invokeConsentApi", ex);
	      return null;
	    }
	}
	
	public void getEnhancedFileDetails(JSONObject fileDetails, String moduleName) {
		if (DCApiFactoryProvider.getAnalyticsPlusIntegrationAPI() != null) {
			DCApiFactoryProvider.getAnalyticsPlusIntegrationAPI().getEnhancedUemDetails(fileDetails, moduleName);
		}
	}

	public JSONObject invokeDeletionCleanup(Properties ssInfo) {
		JSONObject responseJSON = new JSONObject();
		try {
			HashMap map = new HashMap();
			// The scheduler receives only the class name, so this string must match the invoker's
			// fully qualified name or the task cannot be found after a rename.
			map.put("taskName", "ReportBIDeletedDataTableCleanup");
			map.put("schedulerTime", System.currentTimeMillis());
			String className = "com.me.dc.integration.analyticsplus.ReportBIDeletedDataCleanupInvoker";
			ApiFactoryProvider.getSchedulerAPI().executeAsynchronously(className, map, ssInfo);
			responseJSON.put("MESSAGE", "REPORTBIDELETEDDATA table cleanup process initiated successfully.");
		} catch (Exception ex) {
			out.log(Level.WARNING, "Exception in invokeDeletionCleanup method. Error : {0}", ex.getMessage());
			responseJSON.put("ERROR", "REPORTBIDELETEDDATA table cleanup process failed to invoke");
		}
		return responseJSON;
	}

	public void removeAPlusFileDetails(String filePath, Properties ssInfo) {
		try {
			// The local folder is deleted before the MDM file details; if this deletion throws,
			// the MDM step is skipped and only a log entry results.
			ApiFactoryProvider.getFileAccessAPI().deleteDirectory(filePath);
			/*
			 * remove the file details in mdm as well
			 */
			if (DCApiFactoryProvider.getAnalyticsPlusIntegrationAPI() != null) {
				DCApiFactoryProvider.getAnalyticsPlusIntegrationAPI().removeFileDetailsInMDM(ssInfo);
			}
		} catch (Exception e) {
			out.log(Level.SEVERE, "Exception in deleting the Analytics Plus Data folder", e);
		}

	}

}
