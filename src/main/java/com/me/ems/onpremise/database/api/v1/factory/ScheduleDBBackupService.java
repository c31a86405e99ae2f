/*
 * Declares the contract the controller calls through for backup settings, path checks and MSSQL
 * permission info. It also holds a shared logger and the scheduler name that implementations use
 * to find and toggle the backup schedule.
 */
package com.me.ems.onpremise.database.api.v1.factory;

import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.User;

import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

public interface ScheduleDBBackupService {

	public static final Logger logger = Logger.getLogger("ScheduleDBBackup");
	/**
	 * The scheduler name used both to read the current schedule and to enable or disable it on
	 * save.
	 */
	public static final String DB_BACKUP_SCHEDULER = "ScheduledDBBackupTaskSchedulers";

	public Map<String, Object> getDBBackupInfo() throws APIException;
	public Response saveDBBackup(Map<String, Object> backupDetails, User user, HttpServletRequest req) throws APIException;
	public Response checkBackupPath(String Path) throws APIException;
	public Map<String, Object> getMssqlBackupPermissionsInfo(Boolean isHardRefresh) throws APIException;

}
