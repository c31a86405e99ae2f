/*
 * Samples the database connection pool on each scheduled call and records how busy it is. monitor
 * decides whether a sample is due. initiateDBConnectionMonitoring then takes the in-use connection
 * set and checks it against a percentage of the configured pool size. Only if that check passes
 * does it look for connections held past a maximum age. Either breach writes a full dump to a
 * separate logger, and running figures live in the inner MetrackData object, which resets once its
 * sample counter reaches the configured limit.
 */
package com.me.devicemanagement.onpremise.server.scalability.monitoring;

import com.adventnet.ds.DSUtil;
import com.adventnet.persistence.PersistenceInitializer;
import com.me.devicemanagement.framework.utility.code.CodeStyle;
import com.me.devicemanagement.framework.utility.var.SInstance;
import com.me.devicemanagement.onpremise.server.scalability.monitoring.pojo.DBConnectionMonitoringSettings;
import com.zoho.cp.TraceInfo;

import java.util.PriorityQueue;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DBConnectionMonitor extends Monitor {
    /**
     * Separate logger that receives the full connection dumps, each wrapped in START and END
     * marker lines so a single dump can be picked out of the log.
     */
    public static final Logger CONNECTION_DUMP_LOGGER = Logger.getLogger("DMConnectionDump");
    private static final SInstance<DBConnectionMonitor> instance = new SInstance<>();
    /**
     * Taken from the shared MonitoringTask settings in the constructor, so creating the instance
     * forces MonitoringTask's static settings to be parsed first.
     */
    private DBConnectionMonitoringSettings settings = null;
    private final int dbMaximumConnectionLimit;

    private DBConnectionMonitor() {
        this.settings = MonitoringTask.MONITORING_SETTINGS.dbConnectionMonitoring;
        // Pool size comes from the maxsize key of the database params file. A missing key gives
        // 50, and any read or parse failure also falls back to 50, so the limit stays fixed for
        // the life of the instance.
        this.dbMaximumConnectionLimit = CodeStyle.set(() -> {
            try {
                return Integer.parseInt(PersistenceInitializer.getDBProps(PersistenceInitializer.getDBParamsFilePath()).getProperty("maxsize", "50"));
            } catch (final Exception e) {
                scalabilityLogger.log(Level.SEVERE, "Error while reading maximum connection limit from database_params.properties file, setting default value as 50", e);
                return 50;
            }
        });
    }

    public static DBConnectionMonitor getInstance() {
        // Hands the private constructor to the static holder, so callers never build this class
        // directly.
        return instance.getOrSet(DBConnectionMonitor::new);
    }

    @Override
    public void monitor() {
        final long startTime = System.currentTimeMillis();
        // Skips when disabled, when a run is still marked in progress, or before the next due
        // time. nextExecutionTimeMills starts at 0, so the first call after startup runs whenever
        // monitoring is enabled.
        if (!this.settings.enabled || this.monitoringInProgress || startTime < this.nextExecutionTimeMills) {
            return;
        }
        this.monitoringInProgress = true;
        this.initiateDBConnectionMonitoring();
        // The next due time counts from when this run started, not when it ended; e.g. a start at
        // t with a 10 minute interval makes t + 600000 ms due.
        this.nextExecutionTimeMills = startTime + TimeUnit.MINUTES.toMillis(this.settings.intervalInMin);
        this.monitoringInProgress = false;
    }

    private void initiateDBConnectionMonitoring() {
        final long startTime = System.currentTimeMillis();
        TreeSet<TraceInfo> connectionDetails = null;
        try {
            // Called with 0 seconds, and the size of the returned set is used as the current
            // in-use count.
            connectionDetails = DSUtil.getInUseTraceInfo(0L);
            scalabilityLogger.log(Level.INFO, "DBConnectionMonitor : {0}(In Use)/{1}(Maximum) connections are in use", new Object[]{connectionDetails.size(), this.dbMaximumConnectionLimit});
            // Clearing comes before the increment, so with a reset counter of 3 the fourth run
            // wipes the data and then counts itself as 1.
            this.metrack.clearIfRequired();
            this.metrack.counter++;
            this.metrack.topConnectionCounts.add(connectionDetails.size());
            // The queue is a min-heap, so polling drops the smallest value and the N largest
            // counts remain; e.g. with N of 3, {5, 8, 12} plus 7 polls 5 and leaves {7, 8, 12}.
            while (this.metrack.topConnectionCounts.size() > this.settings.trackTopNConnections) {
                this.metrack.topConnectionCounts.poll();
            }
            // Float percentage of the pool; e.g. 40 in use of 50 gives 80.0, which breaches a
            // threshold of 80 because the comparison is inclusive.
            final float connectionPercent = (connectionDetails.size() * 100.0F) / (float) this.dbMaximumConnectionLimit;
            if (connectionPercent >= this.settings.connectionThresholdPercent) {
                this.metrack.percentThresholdBreachCount++;

                this.metrack.percentThresholdMaxConnectionCounts.add(connectionDetails.size());
                if (this.metrack.percentThresholdMaxConnectionCounts.size() > this.settings.trackTopNConnections) {
                    this.metrack.percentThresholdMaxConnectionCounts.poll();
                }

                scalabilityLogger.log(Level.WARNING, "Crossed DBConnection threshold limit {0}%, {1}% in use. {2}(In Use)/{3}(Maximum)",
                        new Object[]{this.settings.connectionThresholdPercent, connectionPercent, connectionDetails.size(), this.dbMaximumConnectionLimit});
                CONNECTION_DUMP_LOGGER.info("**********************START*************************");
                CONNECTION_DUMP_LOGGER.log(Level.WARNING, "Crossed DBConnection threshold limit {0}%, {1}% in use. {2}(In Use)/{3}(Maximum) : Connection Dump {4}",
                        new Object[]{this.settings.connectionThresholdPercent, connectionPercent, connectionDetails.size(), this.dbMaximumConnectionLimit, connectionDetails.toString()});
                CONNECTION_DUMP_LOGGER.info("***********************END************************");
                logDuration("DBConnectionMonitor Duration", startTime);
                // Returning here means a sample that breaches the percentage never reaches the
                // duration check.
                return;
            }

            // The duration threshold is passed in seconds, so 10 minutes becomes 600. The returned
            // set replaces the earlier one, and its size is the count of connections held past
            // that age.
            connectionDetails = DSUtil.getInUseTraceInfo(TimeUnit.MINUTES.toSeconds(this.settings.connectionDurationThresholdInMin));
            if (connectionDetails.size() > 0) {
                this.metrack.durationThresholdBreachCount++;

                this.metrack.durationThresholdMaxConnectionCounts.add(connectionDetails.size());
                while (this.metrack.durationThresholdMaxConnectionCounts.size() > this.settings.trackTopNConnections) {
                    this.metrack.durationThresholdMaxConnectionCounts.poll();
                }

                scalabilityLogger.log(Level.WARNING, "DBConnection is not closed more than {0} min, No of connections : {1}",
                        new Object[]{this.settings.connectionDurationThresholdInMin, connectionDetails.size()});
                CONNECTION_DUMP_LOGGER.info("**********************START*************************");
                CONNECTION_DUMP_LOGGER.log(Level.WARNING, "DBConnection is not closed more than {0} min, No of connections : {1} : Connection Dump {2}",
                        new Object[]{this.settings.connectionDurationThresholdInMin, connectionDetails.size(), connectionDetails.toString()});
                CONNECTION_DUMP_LOGGER.info("***********************END************************");
                // Duration is logged only on the two breach paths; a quiet sample logs nothing
                // more.
                logDuration("DBConnectionMonitor Duration", startTime);
            }
        } catch (final Exception e) {
            // Any failure from the pool query or the bookkeeping is logged and swallowed, so
            // monitor still moves the due time forward and clears the in-progress flag.
            scalabilityLogger.log(Level.SEVERE, "Exception in DBConnection Monitor", e);
        }
    }

    private void logDuration(final String message, final long startTime) {
        final long endTime = System.currentTimeMillis();
        scalabilityLogger.info(() -> (message + " : " + (endTime - startTime) + " ms"));
    }

    /**
     * Non-static inner class, so it reads the outer instance's settings and logger. All counts
     * persist across runs until clearIfRequired resets them.
     */
    public class MetrackData {
        private int counter = 0;
        private int percentThresholdBreachCount = 0;
        private int durationThresholdBreachCount = 0;
        private PriorityQueue<Integer> percentThresholdMaxConnectionCounts = new PriorityQueue<>();
        private PriorityQueue<Integer> durationThresholdMaxConnectionCounts = new PriorityQueue<>();
        private PriorityQueue<Integer> topConnectionCounts = new PriorityQueue<>();

        void clearIfRequired() {
            if (this.counter < settings.metrackDataResetCounter) {
                return;
            }
            // The current figures go to the log before they are wiped, so each reset leaves a
            // record of the period just finished.
            scalabilityLogger.info(() -> ("Clearing DBConnectionMonitor Metrack Data "
                    + "Current data: " + getJson()
            ));
            this.counter = 0;
            this.percentThresholdBreachCount = 0;
            this.durationThresholdBreachCount = 0;
            this.percentThresholdMaxConnectionCounts.clear();
            this.durationThresholdMaxConnectionCounts.clear();
            this.topConnectionCounts.clear();
        }

        public JSONObject getJson() {
            final JSONObject metrackJson = new JSONObject();
            metrackJson.put("percentThresholdBreachCount", this.percentThresholdBreachCount);
            metrackJson.put("durationThresholdBreachCount", this.durationThresholdBreachCount);
            // The queues are stored as they are, so their element order follows the heap layout,
            // not sorted order.
            metrackJson.put("percentThresholdMaxConnectionCounts", this.percentThresholdMaxConnectionCounts);
            metrackJson.put("durationThresholdMaxConnectionCounts", this.durationThresholdMaxConnectionCounts);
            metrackJson.put("topConnectionCounts", this.topConnectionCounts);
            metrackJson.put("counter", this.counter);
            // Every call also logs the built object, so with INFO enabled the reset path logs the
            // same data twice.
            scalabilityLogger.info(() -> "DBConnectionMonitor Metrack Data : " + metrackJson);
            return metrackJson;
        }
    }

    public final MetrackData metrack = new MetrackData();
    public static final String DB_CONNECTION_MONITORING = "DBConnectionMonitoring";
}
