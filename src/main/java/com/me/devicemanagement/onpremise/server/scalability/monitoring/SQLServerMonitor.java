/*
 * Runs a SQL Server settings fetch at most once per configured number of days. monitor() checks
 * the enabled flag, the inherited in-progress flag, the next execution time and whether the
 * database is MSSQL, in that order. Only then does monitorSQLServerStatus delegate to a new
 * SQLServerInfoFetcher.
 */
package com.me.devicemanagement.onpremise.server.scalability.monitoring;

import com.me.devicemanagement.framework.utility.var.SInstance;
import com.me.devicemanagement.onpremise.server.dbtuning.mssql.SQLServerInfoFetcher;
import com.me.devicemanagement.onpremise.server.scalability.monitoring.pojo.SQLServerMonitoringSettings;
import com.me.devicemanagement.onpremise.server.util.DBUtil;

import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

public class SQLServerMonitor extends Monitor {

    private static final SInstance<SQLServerMonitor> instance = new SInstance<>();
    private final SQLServerMonitoringSettings settings;

    private SQLServerMonitor() {
        settings = MonitoringTask.MONITORING_SETTINGS.sqlServerMonitoring;
    }

    public static SQLServerMonitor getInstance() {
        return instance.getOrSet(SQLServerMonitor::new);
    }

    @Override
    public void monitor() {
        long startTime = System.currentTimeMillis();
        if (!settings.enabled) {
            return;
        }

        if (monitoringInProgress) {
            return;
        }

        if (System.currentTimeMillis() < nextExecutionTimeMills) {
            return;
        }

        // Returns without advancing the schedule, so on a non-MSSQL database this message is
        // logged on every call that passes the time check.
        if (!DBUtil.isMSSQL()) {
            scalabilityLogger.log(Level.INFO, "SQL Server monitoring is enabled but the database is not MSSQL. Skipping monitoring.");
            return;
        }

        monitoringInProgress = true;
        try {
            monitorSQLServerStatus();
            // Scheduled from the run's start. With intervalInDays 1, the next run is due
            // 86,400,000 ms after startTime. It is set only if the fetch returns normally.
            nextExecutionTimeMills = startTime + TimeUnit.DAYS.toMillis(settings.intervalInDays);
        } finally {
            monitoringInProgress = false;
        }
    }

    private void monitorSQLServerStatus() {
        scalabilityLogger.log(Level.INFO, "Monitoring SQL Server status in SQLServerMonitor");
        // A new fetcher is created for each run, so no fetcher state carries over between runs.
        SQLServerInfoFetcher sqlServerInfoFetcher = new SQLServerInfoFetcher();
        sqlServerInfoFetcher.fetchSQLServerSettings();
    }
}
