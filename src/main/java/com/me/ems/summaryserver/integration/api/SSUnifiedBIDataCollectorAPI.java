package com.me.ems.summaryserver.integration.api;

import com.adventnet.ds.query.SelectQuery;

import java.util.Map;

import org.json.JSONObject;

/**
 * What the summary server asks of a product when it collects the product's data for unified BI: the rows
 * of a query written to a file a page at a time, the rows deleted in a period, and the data of modules
 * that a child service holds.
 */
public interface SSUnifiedBIDataCollectorAPI {

    Map<String, Object> getDataForSelectQuery(SelectQuery selectQuery, String fileName, String filePath, int pageLimit, Long tableID) throws Exception;

    Map<String, Object> getDelDataForSelectQuery(SelectQuery selectQuery, String fileName, String filepath, int pageLimit) throws Exception;

    SelectQuery getDeleteDataQuery(Long tableID, Long startTime, Long endTime);

    boolean isChildServiceRequest(String moduleName);

    JSONObject getDataFromChildService(Long tableID, Long startTime, Long endTime, Long probeID, Long ssTableID, String tableName, String authToken, String syncType);
}
