/*
 * Public-field holder for the database connection monitoring section of MonitoringSettings; unset
 * fields keep Java's defaults of false and 0.
 */
package com.me.devicemanagement.onpremise.server.scalability.monitoring.pojo;

public class DBConnectionMonitoringSettings {

    public boolean enabled;
    public int intervalInMin;
    public int connectionThresholdPercent;
    public int connectionDurationThresholdInMin;
    public int metrackDataResetCounter;
    public int trackTopNConnections;
}
