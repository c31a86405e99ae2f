/*
 * Runs scheduled remote-control housekeeping, chosen by the integer operationType in the task
 * properties. Code 6201 clears timed-out agent contacts through RDSUtil; any other code only logs
 * that nothing ran.
 */
package com.adventnet.sym.server.tools.task;

import com.adventnet.sym.server.tools.RDSUtil;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AsynRemoteControlTask implements SchedulerExecutionInterface {

	private static Logger logger = Logger.getLogger(AsynRemoteControlTask.class.getName());
	
	public void executeTask(Properties taskProps) {
		
		logger.log(Level.INFO, "**********************Executing AsynRemoteControlTask **************************");
		
		int operationType=0;
		try{
			// A missing or non-Integer operationType throws here; the catch prints the stack trace
			// and the task still logs its finish line.
			operationType = (Integer)taskProps.get("operationType");
			
			switch (operationType) {
				// clear timed-out agent contacts
				case 6201:
					RDSUtil.getInstance().clearTimedOutAgentContact();
					break;
				default:
					logger.log(Level.INFO, "AsynRemoteControlTask execution not done !!");
					
			}
			logger.log(Level.FINEST, "Finished task execution for operationType: {0}"+"customerId: {1}",new Object[]{operationType,taskProps.get("customerId")});
		}catch(Exception e){
			e.printStackTrace();
		}
		
		logger.log(Level.INFO, "**********************Finished Executing AsynRemoteControlTask **************************");
		return;
	}

}
