package com.me.devicemanagement.framework.server.scheduler;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.util.Properties;

/**
 * Details of a schedule for the console.
 */
public class SchedulerUtil {

    public Long getSchedulerClassID(String scheduleName) {
        return ApiFactoryProvider.getSchedulerAPI().getSchedulerClassID(scheduleName);
    }

    /**
     * When the schedule runs next: nextScheduledTime (milliseconds, as text) when it is set and switched on,
     * absent otherwise.
     */
    public Properties executionTime(String scheduleName) {
        Properties time = new Properties();
        SchedulerProviderInterface scheduler = ApiFactoryProvider.getSchedulerAPI();
        Long next = scheduler.isSchedulerDisabled(scheduleName) ? null : scheduler.getNextExecutionTimeForSchedule(scheduleName);
        if (next != null) {
            time.setProperty("nextScheduledTime", String.valueOf(next));
        }
        return time;
    }
}
