package com.me.devicemanagement.framework.server.scheduler;

import java.util.Properties;

/**
 * A task the scheduler runs: the scheduler creates the named class and hands it the task's properties.
 */
public interface SchedulerExecutionInterface {

    void executeTask(Properties taskProps);
}
