/*
 * Root of the monitoring configuration: a global switch and task interval plus one section per
 * monitor; NginxMonitor and SQLServerMonitor read their sections through
 * MonitoringTask.MONITORING_SETTINGS when their single instances are built.
 */
package com.me.devicemanagement.onpremise.server.scalability.monitoring.pojo;

public class MonitoringSettings {
    public boolean enabled;
    public int monitoringTaskIntervalInMin;
    public DBConnectionMonitoringSettings dbConnectionMonitoring;
    public JVMThreadBlockMonitoringSettings threadBlockMonitoring;
    public NginxMonitoringSettings nginxMonitoring;
    public SQLServerMonitoringSettings sqlServerMonitoring;
    public MSSQLDBMonitoringSettings mssqlDBMonitoring;
}
