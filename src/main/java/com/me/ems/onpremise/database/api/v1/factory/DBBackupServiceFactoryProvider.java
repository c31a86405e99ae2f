/*
 * Gives callers the database backup service to use by passing three fully qualified implementation
 * class names to ImplementationFactory and casting its result to ScheduleDBBackupService.
 */
package com.me.ems.onpremise.database.api.v1.factory;

import com.me.ems.framework.server.factory.ImplementationFactory;

public class DBBackupServiceFactoryProvider {
	
	private static final String DB_BACKUP_SERVICE_STANDALONE="com.me.ems.onpremise.database.api.v1.service.ScheduleDBBackupServiceImpl";
	private static final String DB_BACKUP_SERVICE_SUMMARY="com.me.ems.onpremise.database.summaryserver.summary.SSScheduleDBBackupServiceImpl";
	private static final String DB_BACKUP_SERVICE_PROBE ="com.me.ems.onpremise.database.summaryserver.probe.PSScheduleDBBackupServiceImpl";
	
	DBBackupServiceFactoryProvider(){
		
	}

	public static ScheduleDBBackupService getDBBackupServiceObject() {
		// The arguments go in the order standalone, probe, summary, which differs from the order
		// the constants are declared in.
		return (ScheduleDBBackupService) ImplementationFactory.getImplementationClass(DB_BACKUP_SERVICE_STANDALONE,DB_BACKUP_SERVICE_PROBE,DB_BACKUP_SERVICE_SUMMARY);
	}
}
