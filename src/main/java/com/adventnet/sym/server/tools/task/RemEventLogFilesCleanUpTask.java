/*
 * Scheduled task that clears remote event logs for all customers. It walks the customer IDs read
 * from the database and deletes each customer's event log directory when it exists, logging when
 * it does not. After the loop it empties the RemoteEventLogs table with one delete query. An
 * exception for any customer stops the remaining customers and the table delete; it is logged, and
 * the completion message is still written.
 */
package com.adventnet.sym.server.tools.task;

import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.sym.server.tools.eventmanager.RemoteEventLogFileHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RemEventLogFilesCleanUpTask implements SchedulerExecutionInterface
{
	public static final String TASK_NAME = "RemoteEventLogFilesCleanUp";
	private Logger logger = Logger.getLogger("RemoteEventViewerLogger");
	
	@Override
	public void executeTask(Properties taskProps) {
    	Long startTime = System.currentTimeMillis();
    	logger.log(Level.INFO,"######################## Remote Event Logs Cleanup Task is invoked at {0} ########################",startTime);
    	try {
    		Long customerIds[] = CustomerInfoUtil.getInstance().getCustomerIdsFromDB();
			for(int count=0; count<customerIds.length; count++) {
				String rootPath1 = RemoteEventLogFileHandler.getInstance().getEventLogsDirectory(customerIds[count]);
		        // Only existing directories are deleted; a missing directory is logged and the
		        // loop moves on to the next customer.
		        if (ApiFactoryProvider.getFileAccessAPI().isDirectory(rootPath1))
		        {
		  		   ApiFactoryProvider.getFileAccessAPI().deleteDirectory(rootPath1);
		  		   logger.log(Level.SEVERE,"Directory Found as - {0} and Deleted",rootPath1);
		        }
		        else {
		  		   logger.log(Level.SEVERE,"No Directory Found as - {0}", rootPath1);
		        }
			}
			// No criteria is set on this query, so the delete covers every row of RemoteEventLogs,
			// for all customers at once.
			DeleteQuery dquery = new DeleteQueryImpl("RemoteEventLogs");
			SyMUtil.getPersistence().delete(dquery);
    		
    	} catch (Exception ex) {
    		logger.log(Level.WARNING,"Caught exception while executing Remote Event Logs Cleanup Task.",ex);
    	}
    	Long endTime = new Long(System.currentTimeMillis());
    	logger.log(Level.INFO,"######################## Remote Event Logs Cleanup Task is completed at {0} ########################",endTime);
    }
	@Override
	public String toString() {
		return "RemEventLogFilesCleanUpTask";
	}

}
