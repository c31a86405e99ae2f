/*
 * Runs as a scheduled task that deletes rows from the DCAlert table whose ALERT_TIMESTAMP is older
 * than a retention window, given in days by a SyM parameter. executeTask logs its start time,
 * calls deleteAlerts and logs success only when a delete call was made.
 */
package com.me.devicemanagement.framework.server.alerts;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.util.Utils;

import java.util.Calendar;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This task will delete all the alerts after certain number of days.
 * User configurables are declared in "NO_OF_DAYS_TO_MAINTAIN_ALERTS" sym parameter.
 */

public class AlertsCleanupTask implements SchedulerExecutionInterface {
    private Logger logger = Logger.getLogger(AlertsCleanupTask.class.getName());
    @Override
    public void executeTask(Properties taskProps) {
        Long startTime = System.currentTimeMillis();
        String startTimeStr = Utils.getTime(startTime);
        logger.log(Level.INFO, "Alerts Cleanup Task Executed At : " + startTimeStr);
        // This is false both when cleanup is turned off by the parameter and when an exception was
        // caught and logged.
        boolean deleted = this.deleteAlerts();
        if(deleted) {
            logger.log(Level.INFO, "Successfully deleted alerts");
        }
    }

    // delete alerts which has time stamp lower than deletion time (deletion time = current time - No of days user configurable)
    private boolean deleteAlerts() {
        boolean deleted = false;
        try {
            String days = SyMUtil.getSyMParameter("NO_OF_DAYS_TO_MAINTAIN_ALERTS");
            // A null, empty or "-1" value turns cleanup off, so no rows are deleted and false is
            // returned.
            if(days != null && !"".equals(days) && !"-1".equals(days)) {
                // A non-numeric value throws NumberFormatException, which the generic catch below
                // logs.
                int noOfDays = Integer.parseInt(days);
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(System.currentTimeMillis());
                // With 30, the cutoff is 30 calendar days before now, at the same time of day;
                // with 0 it is the current instant.
                cal.add(Calendar.DATE, -1 * noOfDays);
                long deletionTime = cal.getTime().getTime();
                // The strict comparison keeps an alert stamped exactly at the cutoff.
                Criteria criteria = new Criteria(Column.getColumn("DCAlert", "ALERT_TIMESTAMP"), new Long(deletionTime), QueryConstants.LESS_THAN); // less than
                DataAccess.delete("DCAlert", criteria);
                // True only means the delete call returned without error, not that any row
                // matched.
                deleted = true;
            }
        } catch(DataAccessException ex) {
            logger.log(Level.SEVERE, "Exception occured while deleting alerts", ex);
        } catch(Exception ex) {
            logger.log(Level.SEVERE, "Exception occured while deleting alerts", ex);
        }
        return deleted;
    }
}
