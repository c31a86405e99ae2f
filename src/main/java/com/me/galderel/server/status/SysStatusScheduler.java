/*
 * Runs SysStatusHandler.checkSysStatus periodically on a java.util.Timer. The constructor creates
 * the handler and logger that every run reuses. The private schedule converts seconds to
 * milliseconds, cancels any earlier Timer when the task is already scheduled, and registers this
 * instance at a fixed rate.
 */
package com.me.galderel.server.status;

import com.adventnet.sym.server.SyMLogger;
import com.me.devicemanagement.onpremise.server.status.SysStatusHandler;

import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

public class SysStatusScheduler extends TimerTask
{
	private String sourceClass = "SysStatusScheduler";
	private Logger logger = null;
	/**
	 * Created once in the constructor and shared by every timer run of this instance.
	 */
	private SysStatusHandler statusHandler = null;
	private boolean alreadyScheduled = false;
	private Timer scheduler = null;
    public SysStatusScheduler()
	{
		statusHandler = new SysStatusHandler();
		logger = Logger.getLogger(this.getClass().getName());
	}

	/**
	 * Exceptions from checkSysStatus are logged at error level and swallowed, so one failing check
	 * neither ends the Timer thread nor stops later periods.
	 */
	public void run()
	{
		String sourceMethod = "run";
		SyMLogger.debug(logger, sourceClass, sourceMethod, "System Status Update Scheduler has been started.");
		try {
			statusHandler.checkSysStatus();
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Caught exception while invoking System Status Update Scheduler.", ex);
		}
		SyMLogger.debug(logger, sourceClass, sourceMethod, "System Status Update Scheduler has been completed.");
	}

	/**
	 * Converts seconds to milliseconds: startDelay 10 and interval 60 become 10000 and 60000 ms.
	 * Both values are passed to the logger as the {0} and {1} parameters.
	 */
	private void schedule(int startDelay, int interval)
	{
		String sourceMethod = "schedule";
		if (alreadyScheduled) {
			SyMLogger.warning(logger, sourceClass, sourceMethod, "Task is already scheduled. This will terminate the old schedule and initiate a new one");
			scheduler.cancel();
		}
		startDelay *= 1000;
		interval *= 1000;
		scheduler = new Timer();
		SyMLogger.debug(logger, sourceClass, sourceMethod, "Scheduling the task with the start delay: {0}  and interval: {1}", new Object[]{startDelay, interval});
		scheduler.scheduleAtFixedRate(this, startDelay, interval);
		alreadyScheduled = true;
	}
}
