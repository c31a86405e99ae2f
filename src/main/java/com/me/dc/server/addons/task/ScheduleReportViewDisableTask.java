/*
 * Scheduled task that disables existing report schedules for a set of view IDs of one customer,
 * using values passed in its properties.
 */
package com.me.dc.server.addons.task;

import com.me.dc.reports.api.v1.service.ScheduleReportsService;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;

import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ScheduleReportViewDisableTask implements SchedulerExecutionInterface {

    private static Logger logger = Logger.getLogger("SecurityAddonLogger");
    private static String sourceClass =  ScheduleReportViewDisableTask.class.getName();

    @Override
    public void executeTask(Properties props) {
        try {
            // Missing values fall back to the system user name and customer -1; a customer of -1
            // or no viewIds skips the call entirely.
            String loginName = props.get("loginName")!=null ? props.get("loginName").toString() : "DC-SYSTEM-USER";
            Long customerId = Long.parseLong(props.get("customerId")!=null ? props.get("customerId").toString() : "-1");
            if (customerId > -1 && props.get("viewIds")!=null) {
                // viewIds must be a Set; any other type fails the cast and, like a non-numeric
                // customerId, is only logged below.
                Set<Long> viewids = (Set<Long>) props.get("viewIds");
                ScheduleReportsService scheduleReportsService = new ScheduleReportsService();
                scheduleReportsService.disableExistingSchedulesForViews(loginName, customerId, viewids);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, sourceClass + " Exception while disabling the schedule reports",ex);
        }
    }
}
