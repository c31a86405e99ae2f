package com.me.mdm.server.adep;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerProviderInterface;
import com.me.mdm.server.device.api.model.ABMSyncScheduleResponseModel;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Apple Business Manager (DEP) enrollment bookkeeping: the customer's daily ABM sync schedule,
 * which runs ABMSyncTask.
 */
public class DEPEnrollmentUtil {

    private static final Logger LOGGER = Logger.getLogger("MDMEnrollment");

    /** Name of the customer's daily ABM sync schedule. */
    public static String getABMSyncScheduleName(Long customerId) {
        return "ABMSyncSchedule_" + customerId;
    }

    /**
     * Creates, or moves to the new time, the customer's daily ABM sync schedule. dailyTime is the
     * time of day, HH:mm or HH:mm:ss.
     */
    public void updateABMSyncScheduler(Long customerId, String userName, String dailyTime) {
        String scheduleName = getABMSyncScheduleName(customerId);
        HashMap schedulerProps = new HashMap();
        schedulerProps.put("schedulerName", scheduleName);
        schedulerProps.put("taskName", "ABMSyncTask");
        schedulerProps.put("className", "com.me.mdm.server.adep.ABMSyncTask");
        schedulerProps.put("description", "Daily sync of the Apple Business Manager devices of the customer");
        schedulerProps.put("customerID", String.valueOf(customerId));
        schedulerProps.put("owner", userName);
        schedulerProps.put("schType", "Daily");
        schedulerProps.put("time", dailyTime);
        SchedulerProviderInterface scheduler = ApiFactoryProvider.getSchedulerAPI();
        if (scheduler.isScheduleCreated(scheduleName)) {
            scheduler.updatePeriodicSchedule(schedulerProps);
        } else {
            scheduler.createScheduler(schedulerProps);
        }
        LOGGER.log(Level.INFO, "ABM sync of customer {0} scheduled daily at {1} by {2}", new Object[]{customerId, dailyTime, userName});
    }

    /** The customer's daily sync time and the next run; empty when no schedule is set. */
    public ABMSyncScheduleResponseModel fetchABMSyncScheduler(Long customerId) {
        ABMSyncScheduleResponseModel response = new ABMSyncScheduleResponseModel();
        HashMap values = ApiFactoryProvider.getSchedulerAPI().getScheduledValues(getABMSyncScheduleName(customerId));
        if (values != null) {
            response.setDailyTime((String) values.get("time"));
            Object next = values.get("nextScheduledTime");
            if (next != null) {
                response.setNextScanTime((Long) next);
            }
        }
        return response;
    }
}
