/*
 * Public-field holder for the thread block monitoring section of MonitoringSettings, with no logic
 * of its own.
 */
package com.me.devicemanagement.onpremise.server.scalability.monitoring.pojo;

public class JVMThreadBlockMonitoringSettings {

    public boolean enabled;
    public int intervalInMin;
    public int reducedIntervalInMin;
    public int detectionThresholdInMin;
}
