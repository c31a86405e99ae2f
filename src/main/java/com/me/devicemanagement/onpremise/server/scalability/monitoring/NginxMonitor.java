/*
 * Samples nginx stub status on a minute-based interval and compares it with the previously stored
 * sample. It switches nginx debug mode on when active connections, connections per second or
 * requests per second exceed their configured thresholds. monitor() runs only when enabled, when
 * no run is in progress and when the scheduled time has come. monitorNginxStubStatus then reads
 * the stored baseline, collects a new sample, runs checkForAnomaly and stores the new sample as
 * the next baseline. checkForAnomaly also keeps per-window maxima with timestamps in the tracking
 * data, resets them after a configured number of days and saves them only when something changed.
 */
package com.me.devicemanagement.onpremise.server.scalability.monitoring;

import com.me.devicemanagement.framework.utility.var.SInstance;
import com.me.devicemanagement.onpremise.server.scalability.monitoring.pojo.NginxMonitoringSettings;
import com.me.devicemanagement.onpremise.server.webserver.nginx.NginxDebugEnableMode;
import com.me.devicemanagement.onpremise.server.webserver.nginx.NginxDebugUtil;
import com.me.devicemanagement.onpremise.server.webserver.nginx.NginxMonitorUtil;
import com.me.devicemanagement.onpremise.server.webserver.nginx.NginxStubStatus;
import com.me.devicemanagement.onpremise.server.webserver.nginx.metrack.NginxDebugMETrackData;
import com.me.devicemanagement.onpremise.server.webserver.nginx.metrack.NginxDebugMETrackHandler;
import com.me.devicemanagement.onpremise.server.webserver.nginx.metrack.NginxStubData;
import com.me.devicemanagement.onpremise.start.util.NginxServerUtils;

import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

public class NginxMonitor extends Monitor {

    /**
     * Holds the shared instance; the private constructor is reachable only through getInstance.
     */
    private static final SInstance<NginxMonitor> instance = new SInstance<>();
    /**
     * Captures the nginxMonitoring settings object at construction, and every run reads its
     * thresholds and interval from it.
     */
    private final NginxMonitoringSettings settings;

    private NginxMonitor() {
        settings = MonitoringTask.MONITORING_SETTINGS.nginxMonitoring;
    }

    public static NginxMonitor getInstance() {
        return instance.getOrSet(NginxMonitor::new);
    }

    @Override
    public void monitor() {

        // Taken before the gates and the run, so the next run is scheduled from when this one
        // began: with a 5-minute interval and a 20-second run, the next run is due 300 s after the
        // start.
        long startTime = System.currentTimeMillis();
        if (!settings.enabled) {
            return;
        }

        // Skips a call that arrives while a previous run is still executing.
        if (monitoringInProgress) {
            return;
        }

        if (System.currentTimeMillis() < nextExecutionTimeMills) {
            return;
        }

        monitoringInProgress = true;
        try {
            monitorNginxStubStatus();
            // Reached only when monitorNginxStubStatus returns normally; if it throws, the
            // schedule is not advanced and the next call retries. A null sample still returns
            // normally, so the interval advances anyway.
            nextExecutionTimeMills = startTime + TimeUnit.MINUTES.toMillis(settings.intervalInMin);
        } finally {
            // Cleared in finally even on an exception; otherwise every later call would stop at
            // the in-progress check.
            monitoringInProgress = false;
        }
    }

    public void monitorNginxStubStatus() {

        /* Fetch the last collected nginx status */
        NginxStubStatus lastNginxStubStatus = NginxMonitorUtil.getLastNginxStubStatus();

        /* Collect the current nginx status */
        NginxStubStatus currentNginxStubStatus = NginxMonitorUtil.collectNginxStubStatus();
        // Returns before the sample is stored, so the earlier baseline stays in place for the next
        // comparison.
        if(currentNginxStubStatus == null) {
            return;
        }

        /* Log the current nginx status */
        NginxDebugUtil.getNginxDebugLogger().log(Level.INFO, currentNginxStubStatus.toString());

        // Compares against the baseline read before collection, and the next line makes the
        // current sample the baseline for the following run.
        checkForAnomaly(currentNginxStubStatus, lastNginxStubStatus);
        NginxMonitorUtil.setNginxStubStatus(currentNginxStubStatus);
        NginxDebugUtil.zipAndCleanUpNginxDebugLogsFolder();
    }

    private void checkForAnomaly(NginxStubStatus currentNginxStubStatus, NginxStubStatus lastNginxStubStatus) {
        try {
            long activeConnectionsThreshold = settings.activeConnectionsThresholdCount;
            long connectionsThreshold = settings.connectionPerSecondThreshold;
            long requestsThreshold = settings.requestPerSecondThreshold;
            // Collects one digit per threshold crossed: "1" for active connections, "2" for
            // connections per second and "3" for requests per second. For example, "13" means the
            // active-connection and request limits were exceeded.
            String enableReason = "";

            /* Active Connections - Threshold check */
            long activeConnections = currentNginxStubStatus.getActiveConnections();
            // Strictly greater, so a count equal to the threshold does not trigger debug mode.
            boolean activeConnLimitReached = activeConnections > activeConnectionsThreshold;
            if(activeConnLimitReached) {
                enableReason += "1";
                NginxDebugUtil.getNginxDebugLogger().log(Level.INFO, "Active connection threshold reached! Active : {0}, Threshold : {1}", new Object[] { currentNginxStubStatus.getActiveConnections(), activeConnectionsThreshold });
            }

            // Nginx uptime in whole seconds, used as the divisor when no baseline exists or when
            // nginx restarted within the last interval.
            long nginxStartTime = NginxServerUtils.getNginxStartTime();
            long nginxStartIntervalMillis = System.currentTimeMillis() - nginxStartTime;
            long nginxStartIntervalSecs = TimeUnit.MILLISECONDS.toSeconds(nginxStartIntervalMillis);
            long monitorIntervalSecs = TimeUnit.MINUTES.toSeconds(settings.intervalInMin);

            long connectionsPerDuration;
            long requestsPerDuration;
            long durationInSecs;
            // With no baseline, the cumulative counters since nginx start are averaged over
            // uptime: 36000 accepted connections over 3600 s gives 10 per second. Otherwise the
            // counter deltas are used over the shorter of uptime and the monitor interval.
            if(lastNginxStubStatus == null) {
                connectionsPerDuration = currentNginxStubStatus.getAcceptConnections();
                requestsPerDuration = currentNginxStubStatus.getTotalRequests();
                durationInSecs = nginxStartIntervalSecs;
            }
            else {
                /* Incoming Connections per duration - Threshold check */
                connectionsPerDuration = currentNginxStubStatus.getAcceptConnections() - lastNginxStubStatus.getAcceptConnections();

                /* Incoming Requests per duration - Threshold check */
                requestsPerDuration = currentNginxStubStatus.getTotalRequests() - lastNginxStubStatus.getTotalRequests();

                /* Duration */
                durationInSecs = Math.min(nginxStartIntervalSecs, monitorIntervalSecs);
            }

            // Integer division truncates. With a 5-minute interval and 2400 new connections, the
            // rate is 2400/300 = 8 per second. If nginx came up only 120 s ago, the duration is
            // 120 and the rate is 20.
            long connectionsPerSecond = connectionsPerDuration / durationInSecs;
            long requestsPerSecond = requestsPerDuration / durationInSecs;

            NginxDebugUtil.getNginxDebugLogger().log(Level.INFO, "Duration in seconds : {0}", new Object[] { durationInSecs });
            NginxDebugUtil.getNginxDebugLogger().log(Level.INFO, "Connections per second : {0}, Requests per second : {1}", new Object[] { connectionsPerSecond, requestsPerSecond });

            boolean connectionLimitReached = connectionsPerSecond > connectionsThreshold;
            if(connectionLimitReached) {
                enableReason += "2";
                NginxDebugUtil.getNginxDebugLogger().log(Level.INFO, "Connections threshold reached! Connections :{0}, Threshold :{1}", new Object[] { connectionsPerDuration, connectionsThreshold });
            }

            boolean requestLimitReached = requestsPerSecond > requestsThreshold;
            if(requestLimitReached) {
                enableReason += "3";
                NginxDebugUtil.getNginxDebugLogger().log(Level.INFO, "Requests threshold reached! Requests :{0}, Threshold :{1}", new Object[]{requestsPerDuration, requestsThreshold});
            }

            /* Any anamoly detected! Enable nginx debug mode */
            boolean isChanged = false;
            // Fetched on every run, so the maxima below are updated even when no threshold is
            // crossed.
            NginxDebugMETrackData meTrackData = NginxDebugMETrackHandler.getNginxDebugMETrackData();
            // Any single exceeded threshold enables debug mode in MONITOR mode and records the
            // reason digits in the tracking data.
            if(activeConnLimitReached || connectionLimitReached || requestLimitReached) {
                NginxDebugUtil.getNginxDebugLogger().log(Level.INFO, "Enabling nginx debug mode on Nginx monitoring! Reason : {0}", enableReason);
                NginxDebugUtil.enableNginxDebugMode(NginxDebugEnableMode.MONITOR);
                meTrackData.setEnableReason(enableReason);
                isChanged = true;
            }

            long currentTime = System.currentTimeMillis();
            NginxStubData nginxStubData = meTrackData.getNginxStubData();
            if(nginxStubData != null) {
                long startTime = nginxStubData.getStartTime();
                // A non-positive start time is treated as having no window and is replaced with a
                // fresh one.
                if(startTime > 0) {
                    long diff = currentTime - startTime;
                    long diffDays = TimeUnit.MILLISECONDS.toDays(diff);

                    // Whole days, truncated and compared strictly. With dataRefreshDays 7, a
                    // window 7 days 23 hours old is kept, and one 8 days old is reset.
                    if(diffDays > settings.dataRefreshDays) {
                        /* Nginx stub data last collected some days before. reset it and refresh */
                        nginxStubData = createNewNginxStubData(currentTime, activeConnections, connectionsPerSecond, requestsPerSecond);
                        meTrackData.setNginxStubData(nginxStubData);
                        isChanged = true;
                    }
                    else {
                        // Each maximum is updated independently, and each gets the current time as
                        // its own timestamp.
                        long maxActiveConn = nginxStubData.getMaxActiveConn();
                        long maxCPS = nginxStubData.getMaxCPS();
                        long maxRPS = nginxStubData.getMaxRPS();

                        if(activeConnections > maxActiveConn) {
                            nginxStubData.setMaxActiveConn(currentNginxStubStatus.getActiveConnections());
                            nginxStubData.setMaxActiveConnTime(currentTime);
                            isChanged = true;
                        }

                        if(connectionsPerSecond > maxCPS) {
                            nginxStubData.setMaxCPS(connectionsPerSecond);
                            nginxStubData.setMaxCPSTime(currentTime);
                            isChanged = true;
                        }

                        if(requestsPerSecond > maxRPS) {
                            nginxStubData.setMaxRPS(requestsPerSecond);
                            nginxStubData.setMaxRPSTime(currentTime);
                            isChanged = true;
                        }
                    }
                }
                else {
                    nginxStubData = createNewNginxStubData(currentTime, activeConnections, connectionsPerSecond, requestsPerSecond);
                    meTrackData.setNginxStubData(nginxStubData);
                    isChanged = true;
                }
            }
            else {
                nginxStubData = createNewNginxStubData(currentTime, activeConnections, connectionsPerSecond, requestsPerSecond);
                meTrackData.setNginxStubData(nginxStubData);
                isChanged = true;
            }

            // Tracking data is rebuilt only when the debug reason or the stub data changed in this
            // run.
            if(isChanged) {
                NginxDebugMETrackHandler.buildMETrackData(meTrackData);
            }
        }
        catch (Exception e) {
            // Any exception is logged and swallowed. The caller still stores the new sample and
            // zips the debug logs.
            NginxDebugUtil.getNginxDebugLogger().log(Level.SEVERE, "Exception while checking for anamoly from nginx status", e);
        }
    }

    /**
     * Starts a new window at currentTime and uses the current values as the initial maxima, all
     * stamped with the same time.
     */
    private NginxStubData createNewNginxStubData(long currentTime, long activeConnections, long connectionsPerSecond, long requestsPerSecond) {
        NginxStubData nginxStubData = new NginxStubData();
        nginxStubData.setStartTime(currentTime);
        nginxStubData.setMaxActiveConn(activeConnections);
        nginxStubData.setMaxActiveConnTime(currentTime);
        nginxStubData.setMaxCPS(connectionsPerSecond);
        nginxStubData.setMaxCPSTime(currentTime);
        nginxStubData.setMaxRPS(requestsPerSecond);
        nginxStubData.setMaxRPSTime(currentTime);
        return nginxStubData;
    }
}
