package com.me.tools.zcutil;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.devicemanagement.onpremise.server.metrack.METrackerUtil;

import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The usage-tracking client. ZCScheduler sets up the daily run that gathers the tracking data. The
 * service that would receive it cannot be reached from this server, so nothing is sent: each run
 * records its time in METrackParams (METrackLastCollectedTime).
 */
public class METrack implements SchedulerExecutionInterface {

    private static final Logger LOGGER = Logger.getLogger("METrackLog");
    static final String SCHEDULER_NAME = "METrackDataCollectorScheduler";
    static final String LAST_COLLECTED_PARAM = "METrackLastCollectedTime";

    /**
     * Creates the daily schedule once; a schedule already there is kept as it is.
     */
    public static void ZCScheduler() {
        if (ApiFactoryProvider.getSchedulerAPI().getTaskIDForSchedule(SCHEDULER_NAME) != null) {
            return;
        }
        HashMap<String, String> schedulerProps = new HashMap<String, String>();
        schedulerProps.put("workflowName", SCHEDULER_NAME);
        schedulerProps.put("schedulerName", SCHEDULER_NAME);
        schedulerProps.put("taskName", SCHEDULER_NAME);
        schedulerProps.put("className", METrack.class.getName());
        schedulerProps.put("description", "Gathers the usage-tracking data once a day");
        schedulerProps.put("schType", "Daily");
        schedulerProps.put("time", "02:00:00");
        schedulerProps.put("skip_missed_schedule", "true");
        ApiFactoryProvider.getSchedulerAPI().createScheduler(schedulerProps);
        LOGGER.log(Level.INFO, "METrack data collector scheduled daily");
    }

    @Override
    public void executeTask(Properties taskProps) {
        METrackerUtil.addOrUpdateMETrackParams(LAST_COLLECTED_PARAM, String.valueOf(System.currentTimeMillis()));
        LOGGER.log(Level.INFO, "METrack data collected; no tracking service is reachable, nothing was sent");
    }
}
