package com.adventnet.sym.server.scheduler;

/**
 * Scheduler constants of the product; the framework's SchedulerConstants under this package.
 */
public class SchedulerConstants extends com.me.devicemanagement.framework.server.scheduler.SchedulerConstants {
}
