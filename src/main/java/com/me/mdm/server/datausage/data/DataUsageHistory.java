package com.me.mdm.server.datausage.data;

/**
 * One data usage figure a device reported: how much of the entity it used over the period, when
 * the agent computed it and when the server received it.
 */
public class DataUsageHistory {

    public Long resourceID;

    public DataPeriod dataPeriod;

    public DataEntity dataEntity;

    public Double usage;

    public Long agentComputedTime;

    public Long reportedTime;
}
