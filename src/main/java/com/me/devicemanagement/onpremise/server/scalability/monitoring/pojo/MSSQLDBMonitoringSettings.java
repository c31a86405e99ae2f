/*
 * Public-field holder for the MSSQL database monitoring section of MonitoringSettings.
 */
package com.me.devicemanagement.onpremise.server.scalability.monitoring.pojo;

public class MSSQLDBMonitoringSettings {
    public boolean enabled;
    public int intervalInMin;
}
