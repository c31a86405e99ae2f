package com.me.devicemanagement.framework.server.scheduler;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

/**
 * Helpers over the scheduler for the schedules of tasks.
 */
public class SchedulerInfo {

    private static SchedulerInfo schedulerInfo = null;

    public static synchronized SchedulerInfo getInstance() {
        if (schedulerInfo == null) {
            schedulerInfo = new SchedulerInfo();
        }
        return schedulerInfo;
    }

    /**
     * Removes the schedule the task belongs to, so the task runs no more; false when the task has no schedule.
     */
    public boolean removeScheduleForTask(Long taskID) {
        SchedulerProviderInterface scheduler = ApiFactoryProvider.getSchedulerAPI();
        String scheduleName = scheduler.getScheduleNameForTask(taskID);
        if (scheduleName == null) {
            return false;
        }
        scheduler.removeScheduler(scheduleName);
        return true;
    }

    /**
     * As removeScheduleForTask: a schedule runs its one task only.
     */
    public boolean removeScheduleOnlyForTask(Long taskID) {
        return removeScheduleForTask(taskID);
    }

    /**
     * A day of the month as an ordinal: 1st, 2nd, 3rd, 4th ... 11th, 12th, 13th ... 21st, 22nd.
     */
    public String getDateString(String dayOfMonth) {
        int day = Integer.parseInt(dayOfMonth.trim());
        String suffix;
        if (day % 100 >= 11 && day % 100 <= 13) {
            suffix = "th";
        } else if (day % 10 == 1) {
            suffix = "st";
        } else if (day % 10 == 2) {
            suffix = "nd";
        } else if (day % 10 == 3) {
            suffix = "rd";
        } else {
            suffix = "th";
        }
        return day + suffix;
    }
}
