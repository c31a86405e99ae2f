/*
 * Implements the license change callback for the database backup module and does nothing when a
 * license event arrives.
 */
package com.me.ems.onpremise.database.api.v1.factory;

import com.me.devicemanagement.framework.server.license.LicenseEvent;
import com.me.devicemanagement.framework.server.license.LicenseListener;

import java.util.logging.Logger;

public class DBBackupLicenseListener implements LicenseListener {
	private static final Logger LOGGER = Logger.getLogger("ScheduleDBBackup");

	@Override
	public void licenseChanged(LicenseEvent licenseevent) {
	}

}
