/*
 * Turns an Android device's data summary JSON into DataUsageHistory records for one SIM and one
 * period. "Total" is read with getDouble, so a summary without it throws. "Roaming", "WiFi" and
 * "Mobile" use optDouble, which gives NaN when a key is absent; the NaN checks then skip that
 * record. Each entity type is combined bitwise with entityBias before the entity lookup.
 */
package com.me.mdm.server.datausage.android;

import com.me.mdm.server.datausage.BaseDataUsageParser;
import com.me.mdm.server.datausage.DataUsageConstants;
import com.me.mdm.server.datausage.data.DataPeriod;
import com.me.mdm.server.datausage.data.DataUsageHistory;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AndroidDataUsageParser extends BaseDataUsageParser {
	
	@Override
	protected List<DataUsageHistory> getHistoryObjs(Long resourceID, JSONObject dataSummary, String simNumber, DataPeriod dataPeriod, int entityBias, Long agentComputedTime, Boolean isRoamingEnabled) throws Exception {
		List<DataUsageHistory> dataUsageSummaries = new ArrayList<DataUsageHistory>();
		// A null summary yields an empty list rather than an error.
		if (dataSummary != null) {
			Double totalUsage = dataSummary.getDouble("Total");
			Double roamingUsage = dataSummary.optDouble("Roaming");
			Double wifi = dataSummary.optDouble("WiFi");
			Double mobiledata = dataSummary.optDouble("Mobile"); 
			
			dataUsageSummaries.add(getDataUsage(resourceID, dataPeriod, getEntity(simNumber, DataUsageConstants.DataUsages.DataEntities.TOTAL_TYPE | entityBias), totalUsage, agentComputedTime));	
			// Roaming usage is recorded only when the profile allows roaming, even if the device
			// reported it.
			if(roamingUsage != null && !roamingUsage.isNaN() && isRoamingEnabled) {
				dataUsageSummaries.add(getDataUsage(resourceID, dataPeriod, getEntity(simNumber, DataUsageConstants.DataUsages.DataEntities.ROAMING_TYPE | entityBias), roamingUsage, agentComputedTime));
			}
			if(wifi != null && !wifi.isNaN()) {
				dataUsageSummaries.add(getDataUsage(resourceID, dataPeriod, getEntity(simNumber, DataUsageConstants.DataUsages.DataEntities.WIFI_TYPE | entityBias), wifi, agentComputedTime));
			}
			if(mobiledata != null && !mobiledata.isNaN() && isRoamingEnabled) {
				dataUsageSummaries.add(getDataUsage(resourceID, dataPeriod, getEntity(simNumber, DataUsageConstants.DataUsages.DataEntities.MOBILE_TYPE | entityBias), mobiledata, agentComputedTime));
			}
		}
		return dataUsageSummaries;
	}
}
