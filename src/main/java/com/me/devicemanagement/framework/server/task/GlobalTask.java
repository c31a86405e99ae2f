package com.me.devicemanagement.framework.server.task;

/**
 * The product's part of the global housekeeping run, set under PROBE_GLOBAL_TASK_CLASS; each call repeats the run.
 */
public interface GlobalTask {

    void executeTask();
}
