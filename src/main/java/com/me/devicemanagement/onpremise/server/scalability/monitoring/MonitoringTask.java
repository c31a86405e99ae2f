/*
 * Loads the monitoring settings once when the class initializes and serves as the scheduled job
 * that drives every monitor. Each executeTask call asks the monitors, in a fixed order, to run.
 * Each monitor checks its own interval, so the scheduler period is only the polling tick.
 * addOrUpdateMonitoringScheduler creates, re-times, enables or disables the single named schedule
 * to match the settings.
 */
package com.me.devicemanagement.onpremise.server.scalability.monitoring;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scalability.ScalabilityUtil;
import com.me.devicemanagement.framework.server.scheduler.SchedulerConstants;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.devicemanagement.framework.server.scheduler.SchedulerProviderInterface;
import com.me.devicemanagement.framework.utils.FrameworkConfigurations;
import com.me.devicemanagement.onpremise.server.logger.core.LogSizeCalculator;
import com.me.devicemanagement.onpremise.server.scalability.monitoring.pojo.MonitoringSettings;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MonitoringTask implements SchedulerExecutionInterface {
    public static final Logger LOGGER = ScalabilityUtil.getScalabilityLogger();
    public static final MonitoringSettings MONITORING_SETTINGS;
    private static final String MONITORING_SCHEDULER = "MonitoringScheduler";

    static {
        final ObjectMapper objectMapper = new ObjectMapper();
        // The monitoring section of the framework configuration is bound to MonitoringSettings
        // with Jackson, by way of its JSON text.
        final JSONObject jsonObject = FrameworkConfigurations.getFrameworkConfigurations().getJSONObject("monitoring");
        try {
            LOGGER.info(() -> "Monitoring settings : " + jsonObject.toString());
            MONITORING_SETTINGS = objectMapper.readValue(jsonObject.toString(), MonitoringSettings.class);
            LOGGER.info(() -> "Monitoring settings mapped successfully, Pojo created!");
        } catch (final Exception e) {
            LOGGER.severe("Error while mapping monitoring settings, " + e.getMessage());
            // Rethrowing makes class initialization fail, so MonitoringTask and every monitor that
            // reads MONITORING_SETTINGS become unusable when the settings cannot be mapped.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void executeTask(final Properties props) {
        // The monitors run in sequence on the scheduler's thread, and props is unused. E.g. a 5
        // minute tick with a 12 minute monitor interval runs that monitor at minutes 0 and 15,
        // since minute 10 is still before 12.
        JVMThreadBlockDetection.getInstance().monitor();
        DBConnectionMonitor.getInstance().monitor();
        NginxMonitor.getInstance().monitor();
        SQLServerMonitor.getInstance().monitor();
        MSSQLDBMonitor.getInstance().monitor();
        LogSizeCalculator.instance().monitor();
    }

    public static void addOrUpdateMonitoringScheduler() {
        final SchedulerProviderInterface schedulerAPI = ApiFactoryProvider.getSchedulerAPI();
        // The same interval is used both for a new schedule and for re-timing an existing one.
        final int monitoringIntervalInMin = MonitoringTask.MONITORING_SETTINGS.monitoringTaskIntervalInMin;

        if (!schedulerAPI.isScheduleCreated(MONITORING_SCHEDULER)) {
            // With no schedule yet and monitoring disabled, nothing is created or changed.
            if (!MONITORING_SETTINGS.enabled) {
                return;
            }
            final HashMap<String, String> schedulerProps = new HashMap<>();
            schedulerProps.put("workEngineId", MONITORING_SCHEDULER);
            schedulerProps.put("workflowName", MONITORING_SCHEDULER);
            schedulerProps.put("schedulerName", MONITORING_SCHEDULER);
            schedulerProps.put("taskName", MONITORING_SCHEDULER);
            schedulerProps.put("className", MonitoringTask.class.getCanonicalName());
            schedulerProps.put("description", "Monitoring scheduler every " + monitoringIntervalInMin + " minutes");
            // The period comes from timePeriod and unitOfTime in minutes. Both are passed as
            // strings here, unlike the Long and Timestamp values on the update path.
            schedulerProps.put("schType", "Hourly");
            schedulerProps.put("timePeriod", String.valueOf(monitoringIntervalInMin));
            schedulerProps.put("unitOfTime", "minutes");
            schedulerAPI.createScheduler(schedulerProps);
            schedulerAPI.setSchedulerState(SchedulerConstants.ENABLE, MONITORING_SCHEDULER);
            LOGGER.info(() -> "Monitoring scheduler created with frequency as : " + monitoringIntervalInMin + " minutes");
        } else {
            if (!MONITORING_SETTINGS.enabled) {
                // An existing schedule is disabled rather than removed, so turning monitoring back
                // on goes through the update path.
                schedulerAPI.setSchedulerState(SchedulerConstants.DISABLE, MONITORING_SCHEDULER);
                LOGGER.info(() -> "Monitoring scheduler disabled");
                return;
            }
            final HashMap<String, Object> schedulerProps = new HashMap<>(6);
            schedulerProps.put("SCHEDULE_NAME", MONITORING_SCHEDULER);
            schedulerProps.put("TIME_PERIOD", (long) monitoringIntervalInMin);
            schedulerProps.put("UNIT_OF_TIME", "minutes");
            // The start date is reset to now, so the new period counts from this call.
            schedulerProps.put("START_DATE", new Timestamp(System.currentTimeMillis()));
            schedulerAPI.updatePeriodicSchedule(schedulerProps);
            // Enabled again in case an earlier call disabled it.
            schedulerAPI.setSchedulerState(SchedulerConstants.ENABLE, MONITORING_SCHEDULER);
            LOGGER.info(() -> "Monitoring scheduler updated with frequency as : " + monitoringIntervalInMin + " minutes");
        }
    }
}
