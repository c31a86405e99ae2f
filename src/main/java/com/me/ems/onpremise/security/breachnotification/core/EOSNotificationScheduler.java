/*
 * Scheduled task that sends the EOS notification mail through the offline breach notification API
 * taken from the factory, with start and end markers in the security log.
 */
package com.me.ems.onpremise.security.breachnotification.core;

import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.devicemanagement.onpremise.server.factory.ApiFactoryProvider;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EOSNotificationScheduler implements SchedulerExecutionInterface 
{
	private static Logger logger = Logger.getLogger("SecurityLogger");	
	
    @Override
    public void executeTask(Properties properties) 
    {
        logger.log(Level.INFO, "-------------------EOSNotificationScheduler-Started---------------");
        // Exceptions are logged and swallowed, so a failed mail never reaches the scheduler; the
        // finally block logs the end marker on both paths.
        try 
        {
        	OfflineBreachNotificationAPI offlineBreachNotificationAPI = ApiFactoryProvider.getOfflineBreachNotificationAPI(); 
        	offlineBreachNotificationAPI.sendEOSNotificationMail();
        } 
        catch(Exception exp) 
        {
        	logger.log(Level.SEVERE, "---EOSNotificationScheduler - Exception---", exp);
        } 
        finally 
        {
        	logger.log(Level.INFO, "-------------------EOSNotificationScheduler-Ended---------------");
        }
    }
}
