/*
 * Scheduled job that runs two independent account-maintenance checks in turn: disabling users who
 * have been inactive, then updating users whose passwords have expired. Each check goes through a
 * utility obtained from ApiFactoryProvider and reports success as a Boolean. A false result is
 * logged as a warning and an exception as severe; neither stops the job.
 */
package com.me.ems.framework.uac.task;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UserManagementTask implements SchedulerExecutionInterface {
	Logger logger = Logger.getLogger("UserManagementLogger");

	@Override
	public void executeTask(final Properties props) {

		// Each check has its own try block, so an exception in the inactivity check still lets the
		// password-expiry check run.
		try {
			final Boolean usersDisabledOnInactivity = ApiFactoryProvider.getUserAccountPolicyUtil()
					.checkIfInactiveAndDisableUsers();
			// Unboxing a null Boolean here would throw NullPointerException, which the catch below
			// logs as severe.
			if (!usersDisabledOnInactivity) {
				logger.log(Level.WARNING, "Users not disabled on being inactive through UserManagementTask");
			}
		} catch (final Exception e) {
			logger.log(Level.SEVERE, "Exception occurred in UserManagementTask : "
					+ "Check for inactive and disable user ", e);
		}
		try {
			final Boolean usersUpdatedBasedOnPasswordExpiry = ApiFactoryProvider.getPasswordPolicyUtil()
					.checkIfPasswordExpiredAndUpdate();
			if (!usersUpdatedBasedOnPasswordExpiry) {
				logger.log(Level.WARNING, "Users not updated on password being expired through UserManagementTask");
			}
		} catch (final Exception e) {
			logger.log(Level.SEVERE, "Exception occurred in UserManagementTask : Check for password expiry ", e);
		}
	}

}
