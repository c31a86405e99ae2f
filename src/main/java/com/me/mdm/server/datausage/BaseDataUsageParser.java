/*
 * Turns JSON usage messages from a device into DataUsageHistory records appended to a
 * caller-supplied list, leaving the record shape to subclasses through the abstract
 * getHistoryObjs. parseDataUsageHistory reads the array under a caller-given key, converts date
 * strings to epoch times and asks for three batches per entry: full device, managed apps and
 * unmanaged apps. parsePerAppUsageSummary reads raw epoch numbers and asks for one batch per app.
 * getEntity and getDataUsage are builders that subclasses use to fill the records they return.
 */
package com.me.mdm.server.datausage;

import com.me.mdm.server.datausage.data.DataEntity;
import com.me.mdm.server.datausage.data.DataPeriod;
import com.me.mdm.server.datausage.data.DataUsageHistory;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class BaseDataUsageParser implements DataUsageParsingInterface {

    @Override
    public void parseDataUsageHistory(Long resourceID, JSONObject data, List<DataUsageHistory> dataUsageSummaries, String key, Boolean isRoamingEnabled) throws Exception {
        // org.json get throws when MessageType is absent; any other message type adds nothing to
        // the list.
        String msgRequest =String.valueOf(data.get("MessageType"));//No I18N
        if(msgRequest.equals("DataUsageMessage")) {
            // Message is re-parsed from its text form, so it works whether the device sent a
            // nested object or a JSON string; key selects the array inside it.
            JSONArray dataUsages = new JSONArray(new JSONObject(data.get("Message").toString()).get(key).toString());//No I18N
            for(int i=0;i<dataUsages.length(); i++) {
                JSONObject dataUsage = dataUsages.getJSONObject(i);
                String usageFromStr = dataUsage.getString("UsageFrom");//No I18N
                // The start time is converted with flag false and the end time with true, as
                // DataUsageUtil defines; the agent computed time also uses false.
                Long usageFrom = new DataUsageUtil().getEpochTimeFromDate(usageFromStr, false);
                String usageToStr = dataUsage.getString("UsageTo");//No I18N
                Long usageTo = new DataUsageUtil().getEpochTimeFromDate(usageToStr, true);
                String agentComputedTimeStr = dataUsage.getString("AgentComputedTime");//No I18N
                Long computerTime = (Long)new DataUsageUtil().getEpochTimeFromDate(agentComputedTimeStr,false);
                // One DataPeriod instance is shared by the three batches of this entry, so a
                // subclass that mutates it changes all three.
                DataPeriod period = new DataPeriod();
                period.startTime = usageFrom;
                period.endTime = usageTo;

                // optJSONObject yields null when a section is missing, so getHistoryObjs must
                // accept null usageData.
                JSONObject deviceUsage = dataUsage.optJSONObject("DeviceUsage");//No I18N
                dataUsageSummaries.addAll(getHistoryObjs(resourceID, deviceUsage, "data.device.full", period, DataUsageConstants.DataUsages.DataEntities.NO_BIAS, computerTime, isRoamingEnabled));//No I18N

                JSONObject managedUsage = dataUsage.optJSONObject("TotalManagedAppUsage");//No I18N
                dataUsageSummaries.addAll(getHistoryObjs(resourceID, managedUsage, "data.device.managed", period, DataUsageConstants.DataUsages.DataEntities.NO_BIAS, computerTime, isRoamingEnabled));//No I18N

                JSONObject unmanagedUsage = dataUsage.optJSONObject("TotalUnManagedAppUsage");//No I18N
                dataUsageSummaries.addAll(getHistoryObjs(resourceID, unmanagedUsage, "data.device.unmanaged", period, DataUsageConstants.DataUsages.DataEntities.NO_BIAS, computerTime, isRoamingEnabled));//No I18N

            }
        }
    }

    @Override
    public void parsePerAppUsageSummary(Long resourceID, JSONObject data, List<DataUsageHistory> dataUsageHistories, Boolean isRoamingEnabled) throws Exception {
        // Unlike parseDataUsageHistory, this shape uses MsgRequestType and MsgRequest, a fixed
        // DataUsages array key, and epoch numbers instead of date strings.
        String msgRequest =String.valueOf(data.get("MsgRequestType"));//No I18N
        if(msgRequest.equals("DetailedDataUsageMessage")) {
            JSONArray dataUsages = new JSONArray(new JSONObject(data.get("MsgRequest").toString()).get("DataUsages").toString());//No I18N
            for(int i=0;i<dataUsages.length(); i++) {
                JSONObject dataUsage = dataUsages.getJSONObject(i);
                Long usageFrom = dataUsage.getLong("UsageFrom");//No I18N
                Long usageTo = dataUsage.getLong("UsageTo");//No I18N
                Long computerTime = dataUsage.getLong("AgentComputedTime");//No I18N
                DataPeriod period = new DataPeriod();
                period.startTime = usageFrom;
                period.endTime = usageTo;

                JSONArray perAppUsages = dataUsage.optJSONArray("PerAppUsages");//No I18N
                
                for(int j=0;j<perAppUsages.length(); j++) {
                    JSONObject curAppUsage = perAppUsages.getJSONObject(j);
                    // Each app becomes its own batch keyed by its PackageName with entity type
                    // APP_TYPE; a missing PackageName makes get throw.
                    dataUsageHistories.addAll(getHistoryObjs(resourceID, curAppUsage, String.valueOf(curAppUsage.get("PackageName")),//No I18N
                        period, DataUsageConstants.DataUsages.DataEntities.APP_TYPE, computerTime, isRoamingEnabled));
                }

            }
        }        
    }

    /**
     * Both parse methods call addAll on the result, so implementations must return a list,
     * possibly empty, and never null.
     */
    protected abstract List<DataUsageHistory> getHistoryObjs(Long resourceID, JSONObject usageData, String key,
        DataPeriod dataPeriod, int dataEntityType, Long computedTime, Boolean isRoamingEnabled) throws Exception;

    protected DataEntity getEntity(String identifier, Integer type) {
        DataEntity dataEntity = new DataEntity(); 
        dataEntity.identifier=identifier;
        dataEntity.type=type;
        return dataEntity;
    }

    protected DataUsageHistory getDataUsage(Long resourceID, DataPeriod dataPeriod, DataEntity dataEntity, Double usage, Long agentComputedTime) {
        DataUsageHistory dataUsageHistory = new DataUsageHistory();
        dataUsageHistory.dataPeriod = dataPeriod;
        dataUsageHistory.dataEntity = dataEntity;
        dataUsageHistory.usage = usage;
        // reportedTime is the server clock when the record is built, kept apart from the
        // device-supplied agentComputedTime.
        dataUsageHistory.reportedTime = System.currentTimeMillis();
        dataUsageHistory.resourceID = resourceID;
        dataUsageHistory.agentComputedTime = agentComputedTime;
        return dataUsageHistory;
    }
}
