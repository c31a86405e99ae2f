/*
 * Sends the certificate distribution reminder mail when scheduled and logs any failure. The
 * finally block then disables the notification task whether or not the mail went out.
 */
package com.me.ems.onpremise.security.certificate.task;

import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.ems.onpremise.security.certificate.api.core.utils.CertificateUtils;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DistributeNotificationTask implements SchedulerExecutionInterface {
	private static Logger logger = Logger.getLogger("ImportCertificateLogger");
	public DistributeNotificationTask(){
	}
	@Override
	public void executeTask(Properties props) {
		logger.log(Level.INFO, "Inside the method executeTask() from DistributeNotificationTask Class");
        try {
			CertificateUtils.sendDistributionReminderMail();
        }catch(Exception ex){
            logger.log(Level.SEVERE,"Exception while updating scheduled Certificate : ",ex);
        }finally{
            // Reached after both a successful and a failed send.
            CertificateUtils.disableDistribuiteNotificationTask();
        }
		
	}
}
