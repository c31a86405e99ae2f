/*
 * Runs a periodic SQL Server health check through one shared monitor that, when enabled in the
 * monitoring settings and the database is MSSQL, fetches SQL Server details and then analyzes
 * them. An in-progress flag and a next-execution time from Monitor gate each call, so monitor()
 * does work only after the interval has passed.
 */
package com.me.devicemanagement.onpremise.server.scalability.monitoring;

import com.me.devicemanagement.framework.utility.var.SInstance;
import com.me.devicemanagement.onpremise.server.dbtuning.mssql.SQLServerAnalysisUtil;
import com.me.devicemanagement.onpremise.server.dbtuning.mssql.SQLServerInfoFetcher;
import com.me.devicemanagement.onpremise.server.scalability.monitoring.pojo.MSSQLDBMonitoringSettings;
import com.me.devicemanagement.onpremise.server.util.DBUtil;

import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

public class MSSQLDBMonitor extends Monitor {
    private static final SInstance<MSSQLDBMonitor> instance = new SInstance<>();
    /**
     * Bound once when the single instance is built, so a later replacement of
     * MONITORING_SETTINGS.mssqlDBMonitoring is not seen here.
     */
    private final MSSQLDBMonitoringSettings settings = MonitoringTask.MONITORING_SETTINGS.mssqlDBMonitoring;

    private MSSQLDBMonitor() {

    }

    public static MSSQLDBMonitor getInstance() {
        return instance.getOrSet(MSSQLDBMonitor::new);
    }

    @Override
    public void monitor() {
        final long startTime = System.currentTimeMillis();
        if (!this.settings.enabled || this.monitoringInProgress || System.currentTimeMillis() < this.nextExecutionTimeMills) {
            return;
        }
        if (!DBUtil.isMSSQL()) {
            scalabilityLogger.log(Level.INFO, "MSSQL DB monitoring is enabled but the database is not MSSQL. Skipping monitoring.");
            return;
        }
        this.monitoringInProgress = true;
        try {
            this.monitorSQLServerStatus();
            // Timed from this run's start, so a start at 1,000,000 ms with intervalInMin 15
            // schedules 1,900,000 ms; if the check throws, this is skipped and the next call
            // retries.
            this.nextExecutionTimeMills = startTime + TimeUnit.MINUTES.toMillis(this.settings.intervalInMin);
        } finally {
            // Cleared even on failure so later calls are not blocked.
            this.monitoringInProgress = false;
        }
    }

    private void monitorSQLServerStatus() {
        scalabilityLogger.log(Level.INFO, "Monitoring SQL Server status in MSSQLDBMonitor");
        final SQLServerInfoFetcher sqlServerInfoFetcher = new SQLServerInfoFetcher();
        sqlServerInfoFetcher.fetchSQLServerDBDetails();
        final SQLServerAnalysisUtil sqlServerAnalysisUtil = new SQLServerAnalysisUtil();
        sqlServerAnalysisUtil.analyzeSQLServerData();
    }
}
