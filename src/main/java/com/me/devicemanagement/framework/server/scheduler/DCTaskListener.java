package com.me.devicemanagement.framework.server.scheduler;

/**
 * Told by the work a task hands out (for example one job per device) as each piece finishes, so
 * the task can tell when all of it is done; also carries whether the task has been stopped, so
 * pieces not yet started can be skipped.
 */
public interface DCTaskListener {

    /** One piece of the task's work has finished. */
    void taskCompleted();

    /** Whether the task was stopped. */
    boolean getTaskStopped();

    void setTaskStopped(boolean stopped);
}
