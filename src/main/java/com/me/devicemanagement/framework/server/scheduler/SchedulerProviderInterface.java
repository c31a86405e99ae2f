package com.me.devicemanagement.framework.server.scheduler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The framework's scheduler: named schedules that run a SchedulerExecutionInterface class at their times, and
 * tasks run at once on a thread of their own.
 */
public interface SchedulerProviderInterface {

    Long createScheduler(Map schedulerProps);

    void updatePeriodicSchedule(Map schedulerProps);

    void removeScheduler(String scheduleName);

    boolean isScheduleCreated(String scheduleName);

    boolean isSchedulerDisabled(String scheduleName);

    void setSchedulerState(boolean schedulerState, String scheduleName);

    void setSchedulerState(boolean schedulerState, Long schedulerClassID);

    void removeScheduler(Long schedulerClassID);

    boolean getSchedulerState(Long schedulerClassID);

    Long getSchedulerClassID(String scheduleName);

    Long getTaskIDForSchedule(String scheduleName);

    Long getTaskIDForSchedule(Long schedulerClassID);

    Long getSchedulerClassIDForTask(Long taskID);

    String getScheduleNameForTask(Long taskID);

    List<String> getScheduleNamesForWorkflow(String workflowName);

    Long getNextExecutionTimeForSchedule(String scheduleName);

    Long getNextExecutionTimeForTask(Long taskID);

    Long calculateNextScheduleTime(String scheduleName, Long previousExecutionTime);

    Long getPeriodicTimePeriod(Long taskID);

    Long getPeriodicEndTime(Long schedulerClassID);

    HashMap getScheduledValues(String scheduleName);

    Long getCustomerID(String scheduleName);

    Long getOrAddUserIDInTask(Long taskID);

    String getTimezone(String scheduleName);

    void addOrUpdateScheduleSpecificInput(Long schedulerClassID, String paramName, String paramValue);

    String getScheduleSpecificInputValue(Long schedulerClassID, String paramName);

    Long getSchedulerClassIDFromInput(String paramName, String paramValue);

    void executeAsynchronously(String className, HashMap taskInfoMap, Properties taskProps);

    void executeAsynchronously(String className, HashMap taskInfoMap, Properties taskProps, String poolName);

    void executeAsynchronousWithDelay(String className, HashMap taskInfoMap, Properties taskProps);
}
