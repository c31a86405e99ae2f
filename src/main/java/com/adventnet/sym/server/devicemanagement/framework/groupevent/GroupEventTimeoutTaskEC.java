package com.adventnet.sym.server.devicemanagement.framework.groupevent;

import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This is the implementation class of the SchedulerExecutionInterface interface which will be called when the timeout scheduler is triggered.
 * Triggers GroupEventNotifier.onEventTimeoutTask() method
 *
 */
public class GroupEventTimeoutTaskEC implements SchedulerExecutionInterface {

    private static final Logger LOGGER = Logger.getLogger("GroupEventTimeoutTask");

    @Override
    public void executeTask(Properties taskProps) {
        // Both "eventId" and "action" must be set when the task is scheduled. A missing or
        // non-numeric value makes parseLong or parseInt throw NumberFormatException, so
        // onEventTimeoutTask is never reached.
        final long eventId = Long.parseLong(taskProps.getProperty("eventId"));
        final int action = Integer.parseInt(taskProps.getProperty("action"));

        LOGGER.log(Level.INFO, "Executing timeout task with eventId:" + eventId + ",action:" + action + ",currentmillis:" + System.currentTimeMillis());

        final GroupEventNotifier notifier = GroupEventNotifier.getInstance();
        notifier.onEventTimeoutTask(eventId, action);
    }
}
