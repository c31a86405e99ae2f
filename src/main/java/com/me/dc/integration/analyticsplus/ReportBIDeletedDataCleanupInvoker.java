/*
 * Scheduled task that cleans deleted-data records using the earliest last successful sync time. It
 * reads the data array from the task properties, splits each entry's lastsuccessfulsynctime by
 * whether modulename starts with MDM, and takes the earliest time in each group. The non-MDM
 * minimum drives the local ReportBIUtil cleanup, and the MDM minimum is sent to the MDM side with
 * the ticket property as access token. Any exception is logged and not rethrown.
 */
package com.me.dc.integration.analyticsplus;

import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.devicemanagement.framework.server.summaryserver.integration.aplus.constants.SSBISyncConstants;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.reports.ReportBIUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportBIDeletedDataCleanupInvoker implements SchedulerExecutionInterface {
	
	public static Logger logger = Logger.getLogger(ReportBIDeletedDataCleanupInvoker.class.getName());

	@Override
	public void executeTask(Properties props) {
		try {
			// The data property must hold a JSONArray; if it is missing, the loop fails on the
			// null array and the catch below logs it.
			JSONArray jsonArray = (JSONArray)props.get("data");
			ArrayList<Long> dcSynctime = new ArrayList<Long>();
			ArrayList<Long> mdmSynctime = new ArrayList<Long>();
			for (int j=0; j < jsonArray.length(); j++) {
				JSONObject elementObj = jsonArray.getJSONObject(j);
				// The cast requires each value to be stored as a Long; an Integer or String here
				// throws ClassCastException and ends the whole task.
				Long lastSuccessfulSyncTime = (Long)elementObj.get("lastsuccessfulsynctime");
				String moduleName = (String) elementObj.get("modulename");
				// A null modulename, or one not starting with MDM, puts the time in the local
				// group.
				if (moduleName != null && moduleName.startsWith("MDM")) {
					mdmSynctime.add(lastSuccessfulSyncTime);
				} else {
					dcSynctime.add(lastSuccessfulSyncTime);
				}
			}
			if (dcSynctime.size() > 0) {
				// After an ascending sort index 0 is the earliest time; for example, times 500,
				// 200 and 900 give 200.
				Collections.sort(dcSynctime);
				long leastSyncTime = dcSynctime.get(0).longValue();
				ReportBIUtil.cleanupReportBIDeletedDataTable(leastSyncTime);
				// The APLUS data directory is removed only when an integration API is present and
				// SyMUtil.isProbeAppAccount() holds.
				if(DCApiFactoryProvider.getAnalyticsPlusIntegrationAPI() != null && SyMUtil.isProbeAppAccount()) {
					ApiFactoryProvider.getFileAccessAPI().deleteDirectory(SSBISyncConstants.APLUS_DATA_PATH);
				}
			}
			// MDM times are dropped when no integration API exists.
			if (mdmSynctime.size() > 0 && DCApiFactoryProvider.getAnalyticsPlusIntegrationAPI() != null) {
				Collections.sort(mdmSynctime);
				JSONObject jObjPayload = new JSONObject();
				jObjPayload.put("minLastSuccessfulSyncTime", mdmSynctime.get(0));
				DCApiFactoryProvider.getAnalyticsPlusIntegrationAPI().removeReportBIDeletedDataTableEntriesForMDM(jObjPayload, (String) props.get("ticket"));
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "[ReportBIDeletedDataCleanupInvoker executeTask] Exception occurred in ReportBIDeletedDataCleanupInvoker scheduler",e);
		}
	}
}
