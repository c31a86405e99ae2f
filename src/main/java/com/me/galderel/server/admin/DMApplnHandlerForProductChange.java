package com.me.galderel.server.admin;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The server's part of a change of product: the mobile device management schedules are turned on or off with the
 * product, the way the vulnerability management schedules are (VulUtil) and the licence handler turns off the
 * schedules of modules the licence drops (DCELicenseHandler). The tree holds one mobile device management schedule,
 * the start's MDMDistributedMonthlySchedulerTask (home/conf/startup.conf), so that is the list.
 */
public class DMApplnHandlerForProductChange {

    private static final Logger LOGGER = Logger.getLogger(DMApplnHandlerForProductChange.class.getName());

    /** The schedules of mobile device management, by schedule name. */
    static final String[] MDM_SCHEDULERS = {"MDMDistributedMonthlySchedulerTask"};

    private DMApplnHandlerForProductChange() {
    }

    /** Turns the mobile device management schedules on (true) or off (false, and when no state is given). */
    public static void changeSchedulerStatusForMDM(Boolean scheduleJob) {
        boolean state = Boolean.TRUE.equals(scheduleJob);
        for (String schedulerName : MDM_SCHEDULERS) {
            ApiFactoryProvider.getSchedulerAPI().setSchedulerState(state, schedulerName);
        }
        LOGGER.log(Level.INFO, "Mobile device management schedulers {0} set to enabled = {1}", new Object[]{Arrays.toString(MDM_SCHEDULERS), state});
    }
}
