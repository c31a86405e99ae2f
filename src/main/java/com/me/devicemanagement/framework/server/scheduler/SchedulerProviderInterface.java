package com.me.devicemanagement.framework.server.scheduler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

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

    java.util.TimeZone getTimezone(String scheduleName);

    void addOrUpdateScheduleSpecificInput(Long schedulerClassID, String paramName, String paramValue);

    String getScheduleSpecificInputValue(Long schedulerClassID, String paramName);

    Long getSchedulerClassIDFromInput(String paramName, String paramValue);

    void executeAsynchronously(String className, HashMap taskInfoMap, Properties taskProps);

    void executeAsynchronously(String className, HashMap taskInfoMap, Properties taskProps, String poolName);

    void executeAsynchronousWithDelay(String className, HashMap taskInfoMap, Properties taskProps);

    /**
     * Creates (or replaces) the schedule from the console's schedule settings (scheduleType Once, Daily, Weekly
     * or Monthly with its times and days) for the task class; returns the task id.
     */
    Long createScheduleFromJson(JSONObject scheduleJson, String operationType, String taskName, String scheduleName, String workEngineId,
            String workflowName, String className, String description, String email, String owner, Long customerID, Long taskID);

    /** As above; the flag marks the schedule as the caller's own task. */
    Long createScheduleFromJson(JSONObject scheduleJson, String operationType, String taskName, String scheduleName, String workEngineId,
            String workflowName, String className, String description, String email, String owner, Long customerID, Long taskID, Boolean isCallerTask);

    /** As above, for a schedule of no work engine. */
    Long createScheduleFromJson(JSONObject scheduleJson, String operationType, String taskName, String scheduleName, String workflowName,
            String className, String description, String email, String owner, Long customerID, Long taskID, boolean isCallerTask);

    /**
     * The schedule's settings as the console shows them, with its next run time; empty when there is no such
     * schedule.
     */
    JSONObject getScheduleJsonValues(String scheduleName, boolean isModify, boolean deletable, boolean isCallerScheduler, boolean isOnceScheduleReq, Long currentTime);

    /** Puts the schedule's settings (getScheduleJsonValues) into the request attribute schedulerObj. */
    void setScheduledValuesInJson(String scheduleName, HttpServletRequest request, Boolean isModify, Boolean deletable, Boolean isCallerScheduler);

    void setScheduledValuesInJson(String scheduleName, HttpServletRequest request, Boolean isModify, Boolean deletable, Boolean isCallerScheduler, Boolean isOnceScheduleReq);
}
