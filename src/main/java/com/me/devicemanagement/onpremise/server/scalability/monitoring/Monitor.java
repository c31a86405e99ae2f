/*
 * Base for the periodic monitors: each subclass keeps its own in-progress flag and next due time,
 * which its monitor method uses to decide whether work is due.
 */
package com.me.devicemanagement.onpremise.server.scalability.monitoring;

import com.me.devicemanagement.framework.server.scalability.ScalabilityUtil;

import java.util.logging.Logger;

public abstract class Monitor {
    protected static final Logger scalabilityLogger = ScalabilityUtil.getScalabilityLogger();

    protected boolean monitoringInProgress = false;
    protected long nextExecutionTimeMills = 0L;

    public abstract void monitor();
}
