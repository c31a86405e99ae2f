/*
 * Runs a recurring job that asks CollectionStatusHandler to recompute the latest collection
 * status, with a debug banner logged before and after each run. The public schedule() reads the
 * start delay and interval in seconds from the same handler and passes them to the private
 * overload. That overload converts them to milliseconds and starts a new Timer that calls run at a
 * fixed rate through a wrapper task. Calling schedule again cancels the previous Timer first, and
 * suspend cancels the current one.
 */
package com.me.galderel.server.status;

import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.status.CollectionStatusHandler;

import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StatusUpdateTask extends TimerTask
{
    private Logger logger = null;
    /**
     * Becomes true after the first schedule call, and suspend leaves it set, so a later schedule
     * takes the cancel branch; a second cancel on a Timer has no effect.
     */
    private boolean alreadyScheduled = false;
    private Timer scheduler = null;
    private static final String CLASSNAME = "StatusUpdateTask";

    public StatusUpdateTask()
    {
    	logger = Logger.getLogger("CollectionStatusLogger");
    }

	public void run()
    {
    	String methodName = "run";
    	String logmsg = "\n============================================";
    	logmsg += "\nStarting Collection Status Update Task.....";
    	logmsg += "\n============================================\n";
    	
    	SyMLogger.debug(logger,CLASSNAME,methodName , logmsg);
	    
        // Catching here lets the closing banner still be logged, and it keeps an exception from
        // escaping into the Timer thread, which would stop every later run.
        try { 
        	CollectionStatusHandler.getInstance().computeLatestCollectionStatus();
        }catch(Exception ex) { 
        	logger.log(Level.WARNING, "Caught exception while invoking Status Update Task.", ex); 
        }
        
    	logmsg = "\n============================================";
    	logmsg += "\nEnd of Collection Status Update Task.....";
    	logmsg += "\n============================================";
    	
    	SyMLogger.debug(logger,CLASSNAME,methodName , logmsg);
    }
    
    
    private void schedule(int startDelay, int interval)
    {
        String methodName = "schedule";
        if (this.alreadyScheduled)
        {

            SyMLogger.info(logger,CLASSNAME,methodName,"Task is already scheduled. This will terminate the old schedule and initiate a new one");
            
            // Stops the old Timer's future runs so two timers never compute the status at the same
            // time.
            this.scheduler.cancel();
        }
        
        // Convert to milliseconds
        startDelay *= 1000;
        // For example, a start delay of 30 and an interval of 300 become 30000 ms and 300000 ms.
        interval *= 1000;
        this.scheduler = new Timer();
       SyMLogger.info(logger,CLASSNAME,methodName,"Scheduling the collections status update task with the start delay: "+startDelay+" ms and interval: "+interval+" ms.");
        // A new wrapper task is made on each call because a single TimerTask instance can be
        // scheduled only once, and this lets the task be rescheduled after a cancel.
        this.scheduler.scheduleAtFixedRate(new TimerTask()
        {
            public void run()
            {
                StatusUpdateTask.this.run();
            }
        }, startDelay, interval);
        this.alreadyScheduled = true;
    }
    

    public void schedule()
    {
    	int startDelay = CollectionStatusHandler.getInstance().getCollnStatusUpdateStartDelay();
    	int interval = CollectionStatusHandler.getInstance().getCollnStatusUpdateInterval();
    	this.schedule(startDelay , interval);
    }

    public void suspend()
    {
    	String methodName = "suspend";
    	SyMLogger.info(logger,CLASSNAME,methodName,"Terminating the Status Update Task...");
        // The Timer is null until schedule has run once.
        if(this.scheduler != null)
        {
        	this.scheduler.cancel();
        }
    }
}
