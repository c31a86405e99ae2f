/*
 * Contract for each maintenance task: checks before, the work itself, checks after, and interrupt
 * handling.
 */
package com.me.dcop.maintenance.task;

public interface MaintenanceAPI {
    Boolean preChecks();

    void processTask();

    void postChecks();

    void interruptHandling();
}
