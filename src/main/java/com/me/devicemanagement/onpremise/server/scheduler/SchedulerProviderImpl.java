package com.me.devicemanagement.onpremise.server.scheduler;

/**
 * The on-premise server's schedules, kept and run by the framework's scheduler provider.
 */
public class SchedulerProviderImpl extends com.me.devicemanagement.framework.server.scheduler.SchedulerProviderImpl {
}
