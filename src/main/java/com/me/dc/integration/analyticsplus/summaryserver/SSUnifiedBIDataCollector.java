/*
 * Data source for the summary server's unified BI sync. New or updated rows go to
 * UpdateBIDataStreamer and deleted rows to DeletionBIDataStreamer, both written through fetchData,
 * while the deleted-data query itself comes from ReportBIDataCollector. Modules whose name
 * contains MDM count as child-service requests when an AnalyticsPlus integration API exists, and
 * their data is then fetched as JSON through that API's getStreamingData.
 */
package com.me.dc.integration.analyticsplus.summaryserver;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.sym.webclient.reports.ReportBIDataCollector;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.ems.summaryserver.integration.api.SSUnifiedBIDataCollectorAPI;

import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SSUnifiedBIDataCollector implements SSUnifiedBIDataCollectorAPI {
	private static java.util.logging.Logger out = Logger.getLogger(SSUnifiedBIDataCollector.class.getName());

	@Override
	public Map<String, Object> getDataForSelectQuery(SelectQuery selectQuery, String fileName, String filePath, int pageLimit, Long tableID) throws Exception {
		// Each call builds its own streamer instance.
		UpdateBIDataStreamer updateBIDataStreamer = new UpdateBIDataStreamer();
		// The SQL text is built for this log line on every call, since getSelectSQL runs before
		// the logger checks the level.
		out.log(java.util.logging.Level.INFO,
				"StreamSyncCSVImpl New/Updated data selectQuery : {0}, filename {1}, filepath {2}, pageLimit {3}, tableId {4}",
				new Object[] {RelationalAPI.getInstance().getSelectSQL(selectQuery), fileName, filePath, pageLimit, tableID });
		Map<String, Object> modifiedMap = updateBIDataStreamer.fetchData(selectQuery, fileName, filePath, pageLimit, tableID);
		return modifiedMap;
	}

	@Override
	public Map<String, Object> getDelDataForSelectQuery(SelectQuery selectQuery, String fileName, String filepath, int pageLimit) throws Exception {
		DeletionBIDataStreamer deletionBIDataStreamer = new DeletionBIDataStreamer();
		out.log(java.util.logging.Level.INFO,
				"StreamSyncCSVImpl Deleted data selectQuery : {0}, filename {1}, filepath {2}, pageLimit {3}",
				new Object[] {RelationalAPI.getInstance().getSelectSQL(selectQuery), fileName, filepath, pageLimit });
		// Deleted rows pass null as the table id, unlike the update path.
		Map<String, Object> modifiedMap = deletionBIDataStreamer.fetchData(selectQuery, fileName, filepath, pageLimit, null);
		return modifiedMap;
	}

	@Override
	public SelectQuery getDeleteDataQuery(Long tableID, Long startTime, Long endTime) {
		// tableID is turned into text, so a null id throws here; the last two arguments are left
		// null.
		SelectQuery selectQuery = ReportBIDataCollector.getDelDataForSelectQueryModuleTable(tableID.toString(), startTime, endTime, null, null);
		return selectQuery;
	}

	@Override
	public boolean isChildServiceRequest(String moduleName) {
		// Both conditions must hold; && skips contains when no API exists, so a null moduleName
		// throws only when an API is present.
		return DCApiFactoryProvider.getAnalyticsPlusIntegrationAPI() != null && moduleName.contains("MDM");
	}

	@Override
	public JSONObject getDataFromChildService(Long tableID, Long startTime, Long endTime, Long probeID, Long ssTableID, String tableName, String authToken, String syncType) {
		/*
		 * fetch data from mdm service
		 * return the json object
		 */
		if(DCApiFactoryProvider.getAnalyticsPlusIntegrationAPI() != null) {
			return DCApiFactoryProvider.getAnalyticsPlusIntegrationAPI().getStreamingData(tableID, startTime, endTime, probeID, ssTableID, tableName, authToken, syncType);
		}
		// Null when no integration API exists, so callers must handle a missing result.
		return null;
	}

}
