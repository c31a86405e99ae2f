/*
 * Scheduled task entry point that only logs a start message and a completion message when the
 * scheduler calls executeTask; taskInfo is not read.
 */
package com.adventnet.sym.server.inventory;

import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InvModifiedROSummaryGenerator implements SchedulerExecutionInterface {

	private static Logger logger = Logger.getLogger( "InvOverallSummaryGenerationLogger" );
	
	@Override
	public void executeTask(Properties taskInfo) {
		logger.log( Level.INFO, "Inventory Modified RO Summary task has been started" );
		logger.log( Level.INFO, "Successfully executed the inventory modified RO summary generation scheduled task" );
	}

}
