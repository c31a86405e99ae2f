/*
 * Nginx monitor options: run interval in minutes, peak-window length compared in whole days, and
 * three thresholds each breached only when exceeded.
 */
package com.me.devicemanagement.onpremise.server.scalability.monitoring.pojo;

public class NginxMonitoringSettings {
    public boolean enabled;
    public int intervalInMin;
    public long dataRefreshDays;
    public long activeConnectionsThresholdCount;
    public long connectionPerSecondThreshold;
    public long requestPerSecondThreshold;
}
