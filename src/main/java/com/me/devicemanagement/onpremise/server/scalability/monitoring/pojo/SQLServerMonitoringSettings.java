/*
 * SQL Server monitor options: an on/off switch and the run interval in days.
 */
package com.me.devicemanagement.onpremise.server.scalability.monitoring.pojo;

public class SQLServerMonitoringSettings {

    public boolean enabled;
    public int intervalInDays;
}
