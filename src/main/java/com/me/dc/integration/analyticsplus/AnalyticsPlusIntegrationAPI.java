/*
 * Declares the calls the AnalyticsPlus code makes toward the MDM side: listing integrated modules,
 * fetching table and streaming data, clearing deleted-data entries and file details, and sending
 * raw requests. Callers obtain an implementation through
 * DCApiFactoryProvider.getAnalyticsPlusIntegrationAPI(), and several of them check it for null
 * first, skipping the MDM step when none is present.
 */
package com.me.dc.integration.analyticsplus;

import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public interface AnalyticsPlusIntegrationAPI {
	public void getIntegratedMDMModules(JSONArray modulelist, Long lastSyncTime, Properties ssInfo);
	public JSONObject getMDMTableDetails(String moduleName, String tableName, Integer lastAnalyticsId, Long startDate, Long endDate, Long lastEpoch, Long startEpoch);
	public void updateAnalyticsPlusIntegrationStatusInMDM(String isApInstalled);
	public String getCurrentUserAccessToken();
	public void removeReportBIDeletedDataTableEntriesForMDM(JSONObject jObjPayload, String accessToken);
	public void removeFileDetailsInMDM(Properties ssInfo);
	public JSONObject getStreamingData(Long tableID, Long startTime, Long endTime, Long updatedTime, Long ssTableId, String moduleName, String accessToken, String syncMode);
	public void getEnhancedUemDetails(JSONObject jsonObj, String accessToken);
	public JSONObject sendRequestToMDM(String UrlToSend, String method, String accessToken, JSONObject queryParamJSON);
}
