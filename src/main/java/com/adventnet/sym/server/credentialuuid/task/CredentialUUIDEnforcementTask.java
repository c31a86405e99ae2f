/*
 * Runs as a scheduled task that sets the SyM parameter CREDENTIAL_ID_ALLOWED to "false", then
 * reports a state for the scheduler named "CredentialUUIDEnforcementTask".
 */
package com.adventnet.sym.server.credentialuuid.task;

import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;

import java.util.Properties;
import java.util.logging.Logger;

public class CredentialUUIDEnforcementTask implements SchedulerExecutionInterface{
	
	private final Logger logger = Logger.getLogger("adminLogger");

	private static final String sourceClass = CredentialUUIDEnforcementTask.class.getName();

	
	@Override
	public void executeTask(Properties p) {
		final String sourceMethod = "executeTask";
		logger.info(sourceClass+" : "+sourceMethod+"::**********CredentialUUID Enforcement Task**************");
		// Stays false when the update succeeds and becomes true only if it throws.
		boolean schedulerStatus=false;
		try {
			SyMUtil.updateSyMParameter("CREDENTIAL_ID_ALLOWED", "false");
		}
		catch (Exception ex) {
			schedulerStatus = true;
			logger.severe(sourceClass+" : "+sourceMethod+"::Unable to perform daily CredentialUUID Enforcement Tasks"+ex);
		}
		// Sits outside the try, so it runs after both success and failure. An exception it throws
		// is not caught here.
		ApiFactoryProvider.getSchedulerAPI().setSchedulerState(schedulerStatus, "CredentialUUIDEnforcementTask");
		logger.info(sourceClass+" : "+sourceMethod+"::**********CredentialUUID Enforcement Task Completed**************");
	}

}
