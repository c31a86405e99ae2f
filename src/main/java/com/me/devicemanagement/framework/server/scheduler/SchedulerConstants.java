package com.me.devicemanagement.framework.server.scheduler;

/**
 * States a schedule is put in: enabled schedules run at their times, disabled ones are skipped.
 */
public class SchedulerConstants {

    public static final Boolean ENABLE = Boolean.TRUE;

    public static final Boolean DISABLE = Boolean.FALSE;
}
