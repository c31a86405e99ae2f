package com.me.mdm.server.datausage;

import com.me.mdm.server.datausage.data.DataUsageHistory;

import java.util.List;

import org.json.JSONObject;

/**
 * Both methods append to the list passed in instead of returning results, so callers must pass a
 * mutable list.
 */
public interface DataUsageParsingInterface {

    /**
     * @param data the device usages
     * @param dataUsageHistories the parsed summaries
     */
    public void parseDataUsageHistory(Long resourceID, JSONObject data, List<DataUsageHistory> dataUsageHistories, String key, Boolean isRoamingEnabled) throws Exception;

    /**
     * @param data the device usages
     */
    public void parsePerAppUsageSummary(Long resourceID, JSONObject data, List<DataUsageHistory> dataUsageHistories, Boolean isRoamingEnabled) throws Exception;
}
