/*
 * REST service layer for the scheduled database backup settings: it reads the current schedule,
 * validates and saves new settings, checks a candidate backup folder, and reports MSSQL .bak
 * backup permissions. Reads and saves go through ScheduleDBBackupUtil, which fills or consumes a
 * JSONObject of settings, and this class maps those keys to the names the API exposes. Path checks
 * return status words such as "validPath" or a name ending in ".loc"; getStatusMsg and
 * getStatusCode turn those words into localized text and SDBBCK codes. Saving validates first,
 * then stores email alert settings, scheduler state and the task, and finally updates system
 * parameters and folder monitoring.
 */
package com.me.ems.onpremise.database.api.v1.service;

import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.scheduler.SchedulerConstants;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.message.MessageProvider;
import com.me.devicemanagement.onpremise.server.admin.AdminSettingsAPI;
import com.me.devicemanagement.onpremise.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.onpremise.server.folderpermission.ACEConstants;
import com.me.devicemanagement.onpremise.server.folderpermission.FolderPermissionUtil;
import com.me.devicemanagement.onpremise.server.folderpermission.PermissionMonitor;
import com.me.devicemanagement.onpremise.tools.backuprestore.action.DMDBBackupRestore;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.ems.onpremise.database.api.v1.factory.ScheduleDBBackupService;
import com.me.ems.onpremise.database.core.ScheduleDBBackupUtil;

import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import org.json.JSONObject;

public class ScheduleDBBackupServiceImpl implements ScheduleDBBackupService {

    
	/**
	 * Builds the settings map for the backup page and toggles the page's "mail server not
	 * configured" banner as a side effect.
	 */
	@Override
	public Map<String, Object> getDBBackupInfo() throws APIException {
        Map<String, Object> DBBackupFinalInfoMap = new ConcurrentHashMap();
        JSONObject DBBackupInfoMap = new JSONObject();
        try {
            // The three util calls each take the JSONObject and return it with more keys, in
            // order: schedule details, backup settings, then email alert settings. Later keys are
            // read from the result of the last call.
            DBBackupInfoMap = ScheduleDBBackupUtil.getScheduleDBBackupDetails(DBBackupInfoMap, DB_BACKUP_SCHEDULER);
            DBBackupInfoMap = ScheduleDBBackupUtil.getDBBackupInfo(DBBackupInfoMap);
            DBBackupInfoMap = ScheduleDBBackupUtil.getEmailAlertConfigInfo(DBBackupInfoMap);
            String backupDir = (String) DBBackupInfoMap.opt("backupDir");
            // ConcurrentHashMap rejects null values, so any of these keys missing from the JSON
            // makes put throw, and the call ends in the SDBBCK001 error.
            DBBackupFinalInfoMap.put("dailyTime", DBBackupInfoMap.opt("dailyTime"));
            DBBackupFinalInfoMap.put("enableEmailAlert", DBBackupInfoMap.opt("ENABLE_EMAIL_ALERT"));
            DBBackupFinalInfoMap.put("emailID", DBBackupInfoMap.opt("EMAIL_ID"));
            DBBackupFinalInfoMap.put("noOfBackup", DBBackupInfoMap.opt("noOfBackup"));
            DBBackupFinalInfoMap.put("backupDir", backupDir);
            DBBackupFinalInfoMap.put("enablePasswordProtection", DBBackupInfoMap.opt("ENABLE_PASSWORD_PROTECTION"));
            DBBackupFinalInfoMap.put("timezone", DBBackupInfoMap.opt("taskTimeZone"));
            DBBackupFinalInfoMap.put("isRemoteBackupPath", ScheduleDBBackupUtil.isRemoteBackupPath(backupDir));
            DBBackupFinalInfoMap.put("isMailServerMandatory", ScheduleDBBackupUtil.isRecoveryCodeNeededForBackup());
            // The push notification users are merged after the fixed keys, so a key with the same
            // name from that map replaces the earlier value.
            DBBackupFinalInfoMap.putAll(ApiFactoryProvider.getAdminSettingsAPI().getPushNotifyUsers());
            // The banner is shown only when backups need a recovery code and no mail server is set
            // up; in every other case it is hidden.
            if(ScheduleDBBackupUtil.isRecoveryCodeNeededForBackup() && !ApiFactoryProvider.getMailSettingAPI().isMailServerConfigured()) {
                MessageProvider.getInstance().unhideMessage("DB_BACKUP_PAGE_MAIL_SERVER_NOT_CONFIGURED");
            } else {
                MessageProvider.getInstance().hideMessage("DB_BACKUP_PAGE_MAIL_SERVER_NOT_CONFIGURED");
            }
            return DBBackupFinalInfoMap;

        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while getting the backup information.", ex);
            throw new APIException("SDBBCK001", "ems.admin.scheduleDBBackup_info_failed");
        }
    }

	/**
	 * Validates the input, stores the schedule, and returns 201 with a localized success message.
	 * Any exception in the body, including a rejected password, is logged and surfaced as
	 * SDBBCK002.
	 */
	@Override
	public Response saveDBBackup(Map<String, Object> scheduleBackupDetailsInput, User user, HttpServletRequest req) throws APIException {
		Map<String, Object> DBBackupSaveMap = new ConcurrentHashMap();
		Long taskId;
		Boolean isDBBackupEnabled = true;
		Boolean isPWDChanged=false;
		String DBBackupSaveStatus = "statusMsg";
		String workflowName = "ScheduledDBBackupTasks";
		String workEngineId = "DesktopCentral";
		String schedulerName = DB_BACKUP_SCHEDULER;
		JSONObject scheduleBackupDetails = new JSONObject();
		try {

                // The time must be in hh:mm:ss form, for example "23:30:00"; otherwise the save
                // stops before anything is stored.
                if (!SyMUtil.getInstance().checkTimeFormat((String) scheduleBackupDetailsInput.get("dailyTime"), "hh:mm:ss",
		                true)) {
		            throw new Exception("Incorrect time or time format");
		        }
		        scheduleBackupDetails.put("dailyTime", scheduleBackupDetailsInput.get("dailyTime"));
		        
		        // The daily date is not taken from the request; it is read back from the current
		        // schedule so the stored date stays unchanged.
		        scheduleBackupDetails.put("dailyDate", ScheduleDBBackupUtil.getScheduleDBBackupDetails(new JSONObject(), DB_BACKUP_SCHEDULER).get("dailyDate"));
		        scheduleBackupDetails.put("noOfBackup", scheduleBackupDetailsInput.get("noOfBackup"));
		        scheduleBackupDetails.put("backupDir", scheduleBackupDetailsInput.get("backupDir"));
		        scheduleBackupDetails.put("ENABLE_EMAIL_ALERT", scheduleBackupDetailsInput.get("enableEmailAlert"));
		        // Password protection is always turned on here, whatever the request contains.
		        scheduleBackupDetails.put("ENABLE_PASSWORD_PROTECTION", true);
		        scheduleBackupDetails.put("isPWDChanged", scheduleBackupDetailsInput.get("isPWDChanged"));
		        // Concatenating with "" stores the flag as text; a null value becomes the text
		        // "null".
		        scheduleBackupDetails.put("disablePwd", scheduleBackupDetailsInput.get("disablePwd") + "");
		        scheduleBackupDetails.put("timezone", scheduleBackupDetailsInput.get("timezone"));
		        scheduleBackupDetails.put("loginName", user.getName());

                        // isPWDChanged stays false when the key is absent, so the password fields
                        // below are then neither read nor stored.
                        if(scheduleBackupDetailsInput.get("isPWDChanged")!=null){
                            isPWDChanged=(Boolean)scheduleBackupDetailsInput.get("isPWDChanged");
                        }
		        if(isPWDChanged){                            
                            // The new password arrives encoded and is decoded as UTF-16LE before
                            // it is validated.
                            String newpassword= SyMUtil.decodeAsUTF16LE(scheduleBackupDetailsInput.get("newBackupPassword").toString());
                            String backupPasswordHint="";
                            if(scheduleBackupDetailsInput.get("backupPasswordHint")!=null){
								backupPasswordHint=scheduleBackupDetailsInput.get("backupPasswordHint").toString();
                            }
                            // The pattern requires 8 to 25 characters with at least one digit, one
                            // lowercase letter, one uppercase letter and one character from the
                            // listed symbol set. For example "Backup#2024" passes, while
                            // "backup2024" fails because it has no uppercase letter and no symbol.
                            Boolean isValidPassword= Pattern.matches("^(?=.{8,25}$)(?=.*\\d)(?=.*[a-z])(?=.*[A-Z])(?=.*[~`!@#$%^&*()_\\-+=\\{\\[\\}\\]\\|\\'\\\\:;?\\\\/>.<,]).*$",newpassword);
                            // A password that passes the pattern is still rejected if it contains
                            // characters the backup tool refuses, or if it equals the trimmed
                            // hint.
                            if(!isValidPassword || com.me.devicemanagement.onpremise.server.util.ScheduleDBBackupUtil.isBackupPasswordContainsInvalidCharacters(newpassword) || newpassword.equals(backupPasswordHint.trim())){
                              throw new APIException("SDBBCK002", "ems.admin.scheduleDBBackup_save_failed");
                            }
                            scheduleBackupDetails.put("NewBackupPassword", newpassword);         
                            scheduleBackupDetails.put("BackupPasswordHint",  backupPasswordHint);
                        }
		        // The schedule is always stored as daily, every day; only the time of day comes
		        // from the request.
		        scheduleBackupDetails.put("scheduleType", "Daily");
		        scheduleBackupDetails.put("dailyIntervalType", "everyDay");

                        // Backup stays enabled unless the request sends isDBBackupEnabled
                        // explicitly.
                        if(scheduleBackupDetailsInput.get("isDBBackupEnabled")!=null){
                            isDBBackupEnabled=(Boolean)scheduleBackupDetailsInput.get("isDBBackupEnabled");
                        }
                       // This runs whether the backup is enabled or disabled, before the email
                       // settings, the scheduler state and the task are saved, so a rejected path
                       // leaves them unchanged.
                       String pathValidationMsg = ScheduleDBBackupUtil.updateScheduledInfo(scheduleBackupDetails);
		       
		        // Any result other than "validPath" is mapped to its SDBBCK code and localized
		        // message for a BAD_REQUEST error.
		        if (!pathValidationMsg.equalsIgnoreCase("validPath")) {
		            String responseCode = getStatusCode(pathValidationMsg);		            
		            logger.log(Level.WARNING, "Scheduled DB Backup settings updated failed");
		            throw new APIException(Response.Status.BAD_REQUEST, responseCode, getStatusMsg(pathValidationMsg));
		        }
		        // Email alert settings are touched only when the request carries enableEmailAlert.
		        // The address is saved only when alerts are on and an address is given, while the
		        // push notification users are saved in both cases with the enable flag.
		        if (scheduleBackupDetailsInput.get("enableEmailAlert") != null) {

		            boolean enable = (Boolean) scheduleBackupDetailsInput.get("enableEmailAlert");
		            if (enable && scheduleBackupDetailsInput.get("emailID") != null) {
		                scheduleBackupDetails.put("EMAIL_ID", scheduleBackupDetailsInput.get("emailID"));
		                ScheduleDBBackupUtil.updateEmailAlertInfo(scheduleBackupDetails);
		            }
		            AdminSettingsAPI adminSettingsAPI=ApiFactoryProvider.getAdminSettingsAPI(); 
		            adminSettingsAPI.savePushNotifyUsers(scheduleBackupDetailsInput, user, scheduleBackupDetails, enable);
		        }

                        // When enabled, the scheduler is switched on and the task is saved with
                        // the customer id; when disabled, only the scheduler is switched off and
                        // no task is saved.
                        if(isDBBackupEnabled){

		            String operationType = String.valueOf(5000);
		            ApiFactoryProvider.getSchedulerAPI().setSchedulerState(SchedulerConstants.ENABLE, schedulerName);
		            // If no customer id is set in the current context, the logged-in user's
		            // customer id is used instead.
		            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
		            if (customerId == null) {
		                customerId = CustomerInfoUtil.getInstance().getCustomerIDForLoginUser();
		            }
		            scheduleBackupDetails.put("customerId", customerId);

		            taskId = ScheduleDBBackupUtil.saveScheduledValues(workEngineId, operationType, workflowName, null,
		                    scheduleBackupDetails);
		            logger.log(Level.FINE, "Task_Id for DBBackup : " + taskId);
		        } else{
                        ApiFactoryProvider.getSchedulerAPI().setSchedulerState(SchedulerConstants.DISABLE, schedulerName);
		        }

		        DBBackupSaveMap.put(DBBackupSaveStatus, I18N.getMsg("ems.admin.scheduleDBBackup_save_success"));
		        logger.log(Level.INFO, "Scheduled DB Backup settings updated successfully");
			    
			    // After a successful save, the recoveryKey parameter is set to the current time
			    // and the stored mailNotificationRemainingDays count is removed.
			    SyMUtil.updateSyMParameter("recoveryKey", String.valueOf(SyMUtil.getCurrentTime()));
                            SyMUtil.deleteSyMParameter("mailNotificationRemainingDays");
                            // Permission monitoring is registered only for backup folders outside
                            // the server home; a path that starts with the server home's canonical
                            // path is skipped.
                            String folderPath=scheduleBackupDetailsInput.get("backupDir").toString();
                            if(!folderPath.startsWith(FolderPermissionUtil.getServerHomeCanonicalPath())){
                                PermissionMonitor.registerFolderPathToMonitorACL(folderPath, ACEConstants.UniqueIdentifier.DB_BACKUP_LOCATION,true);
                             
                            }
                            else{
                                logger.log(Level.INFO,"Backup is configured within server home. so skipped monitoring db backup location...");
                            }
                            // The password policy banner is hidden only when this save set a new
                            // password.
                            if(isPWDChanged){
                                MessageProvider.getInstance().hideMessage("DB_BACKUP_PASSWORD_POLICY_CHANGED");
                            }
		        
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Exception while saving database backup scheduler details.", ex);
			throw new APIException("SDBBCK002", "ems.admin.scheduleDBBackup_save_failed");
		}
		return	Response.status(Response.Status.CREATED).entity(DBBackupSaveMap).build();
	}

	/**
	 * Checks a backup folder and returns 200 when the path is valid, or 400 with errorMsg and
	 * errorCode otherwise. Exceptions, including one raised for an unrecognized status word,
	 * become SDBBCK003.
	 */
	@Override
	public Response checkBackupPath(String backupdir) throws APIException {
		logger.fine("Scheduled DB Backup Action : Entering checkBackupPath service");

		String statusMsg ="statusMsg";
		String statusCode="statusCode";

		String errorMsg="errorMsg";
		String errorCode="errorCode";
		Map<String, Object> editMap = new ConcurrentHashMap<String, Object>();				
		try {

			editMap = ScheduleDBBackupUtil.checkBackupPath(backupdir);			
			String responseValue=(String)editMap.get(statusMsg);			
			// A valid path gets its status key replaced by the localized message and code, for
			// example "validPath" becomes code SDBBCK005.
			if (responseValue!=null && responseValue.equals("validPath")) {
				editMap.put(statusMsg, getStatusMsg("validPath"));
				editMap.put(statusCode, getStatusCode("validPath"));
				return Response.ok().entity(editMap).build();
			} else {			
				// For an invalid path the raw status word is removed and replaced by errorMsg and
				// errorCode, and the method falls through to the 400 response.
				editMap.put(errorMsg, getStatusMsg(responseValue));
				editMap.put(errorCode, getStatusCode(responseValue));
				editMap.remove(statusMsg);
			}
		} catch (Exception ex) {
			logger.log(Level.WARNING, "ScheduleDBBackupServiceImpl : Exception occurred - checkBackupPath() :  ", ex);
			throw new APIException("SDBBCK003", "ems.admin.scheduleDBBackup_file_access_denied");
		}
		return Response.status(Response.Status.BAD_REQUEST).entity(editMap).build();
	}


	/** Scheduled Database Backup Messages Mapping Method */
	public static String getStatusMsg(final String value) throws Exception {
		// Maps a status word to localized text. Only the six words listed below and names ending
		// in ".loc" are mapped.
		Map<String, Object> statusMsg = new ConcurrentHashMap<>();

		// A ".loc" value names a reserved location. For "x.loc", the key ending in
		// "scheduleDBBackup_x.loc" is located and its text is inserted into the reserved path
		// message.
		if (value.endsWith(".loc")) {
			final String value2 = "scheduleDBBackup_" + value;
			final String locMsg = I18N.getMsg(getMatchI18NKey(value2));
			return I18N.getMsg("ems.admin.scheduleDBBackup_reserved_path", new Object[] { locMsg });
		} else if (statusMsg.get(value) == null) {
			// The map is new on every call, so this lookup always finds nothing and the table is
			// built each time.
			statusMsg.put("success", I18N.getMsg("ems.admin.scheduleDBBackup_save_success"));
			statusMsg.put("validPath", I18N.getMsg("ems.admin.scheduleDBBackup_valid_path"));
			statusMsg.put("emptyPath", I18N.getMsg("ems.admin.scheduleDBBackup_empty_path"));
			statusMsg.put("BackupPathInServerHhome", I18N.getMsg("ems.admin.scheduleDBBackup_path_under_server_home"));
			statusMsg.put("fileAccessDenied", I18N.getMsg("ems.admin.scheduleDBBackup_file_access_denied"));
			statusMsg.put("invalidPath", I18N.getMsg("ems.admin.scheduleDBBackup_invalid_path"));
		}
		return statusMsg.get(value).toString();
	}

	/** Scheduled Database Backup Status Codes Mapping Method */
	public static String getStatusCode(final String value) {
		// Works like getStatusMsg but returns the SDBBCK code; the map is rebuilt on every call.
		Map<String, Object> statusCode = new ConcurrentHashMap<>();

		// Every reserved location name shares the single code SDBBCK009.
		if (value.endsWith(".loc")) {
			return "SDBBCK009".toString();
		} else if (statusCode.get(value) == null) {
			statusCode.put("success", "SDBBCK004");
			statusCode.put("validPath", "SDBBCK005");
			statusCode.put("emptyPath", "SDBBCK006");
			statusCode.put("BackupPathInServerHhome", "SDBBCK007");
			statusCode.put("fileAccessDenied", "SDBBCK003");
			statusCode.put("invalidPath", "SDBBCK008");
		}
		return statusCode.get(value).toString();
	}

	/**
	 * Finds the full resource key whose end matches the given suffix, using the cached
	 * ApplicationResources bundle for the current locale.
	 */
	public static String getMatchI18NKey(String value) {
		try {
			final ResourceBundle appResource = I18N.getResourceBundleFromCache("ApplicationResources", I18N.getLocale());
			Set<String> keys = appResource.keySet();
			for (String key : keys) {
				// The first key found is returned. A Set has no defined order, so if several keys
				// share the suffix, which one wins is not fixed.
				if (key.endsWith(value)) {
					return key;
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error while Retrieving I18N message", e);
		}
		// If no key matches or the lookup throws, a fixed fallback text is returned, and the
		// caller passes it to I18N as if it were a key.
		return "Product Some other features";
	}
	/**
	 * Reports whether MSSQL .bak backups apply. The permission check and error code are added only
	 * when the active database is MSSQL and the .bak format flag is set.
	 */
	@Override
	public Map<String, Object> getMssqlBackupPermissionsInfo(Boolean isHardRefresh) throws APIException{
		Map<String, Object> mssqlPermissionsInfoMap = new ConcurrentHashMap<String, Object>();
		String dbName = DBUtil.getActiveDBName();
		if(dbName.equalsIgnoreCase("mssql") && DMDBBackupRestore.isBakFormatEnabled) {
			mssqlPermissionsInfoMap.put("isMssqlBakBackupApplicable",true);
			try {
				mssqlPermissionsInfoMap.put("isMssqlBackupDBPermissionsAvailable",com.me.devicemanagement.onpremise.server.util.ScheduleDBBackupUtil.isMssqlDBPermissionsAvailableToTakeBakBackup(isHardRefresh));
				// The error code comes from a system property and is an empty string when the
				// property is not set.
				mssqlPermissionsInfoMap.put("mssqlUserPermissionErrorCode",System.getProperty("mssql_user_permission_error_code",""));
			} catch (Exception ex) {
				// Failures of the permission check are wrapped as they are, without the SDBBCK
				// codes used elsewhere in this class.
				throw new APIException(ex);
			}
		} else {
			mssqlPermissionsInfoMap.put("isMssqlBakBackupApplicable",false);
		}
		return mssqlPermissionsInfoMap;
	}

}
