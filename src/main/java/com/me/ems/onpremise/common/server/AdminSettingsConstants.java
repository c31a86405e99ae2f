/*
 * Holds the string keys used to name admin settings; each constant's value is the exact key text,
 * so code that reads or writes a setting must match it character for character.
 */
package com.me.ems.onpremise.common.server;

public class AdminSettingsConstants
{
	public static final String DEFAULT_DOMAIN_NAME = "defaultDomainName";
	public static final String DELETE_AUTO_ASSIGNED = "deleteAutoAssigned";
	public static final String ENABLE_HTTPS = "enableHttps";
	public static final String ENABLE_TASK_SHARING = "enableTaskSharing";
	public static final String INV_CSW_AUTO_ASSIGN_SETTINGS = "invCswAutoAssignSettings";
	public static final String LAUNCH_DEFAULT_BROWSER = "launchDefaultBrowser";
	public static final String LOG_LEVEL = "logLevel";
	public static final String NS_PORT_NUMBER = "nsPortNumber";
	public static final String SHOW_NOTIFICATION_MESSAGE = "showNotificationMessage";
	public static final String SILENT_UPDATE_SETTINGS = "silentUpdateSettings";
	public static final String IS_EMM_DISABLED = "isEMMDisabled";
	public static final String LOG_LEVEL_DISABLE_RANGE = "logLevelDisableRange";
	public static final String DISABLE_LOG_LEVEL_IN_HOURS = "disableLogLevelInHours";
	/**
	 * The constant name is mixed case, but its value is "emailID", with ID in capitals.
	 */
	public static final String Email_ID = "emailID";
	public static final String HIDE_LOGIN_DOMAIN_LIST = "hideLoginDomainList";
	public static final String DAILY_TIME = "dailyTime";
	public static final String DAILY_DATE = "dailyDate";
	public static final String ENABLE_EMAIL_ALERT = "enableEmailAlert";
	public static final String NO_OF_BACKUP = "noOfBackup";
	public static final String BACKUP_DIR = "backupDir";
	public static final String IS_PWD_CHANGED = "isPWDChanged";
	public static final String DISABLE_PWD = "disablePwd";
	/**
	 * Unlike its neighbours, this key is all lowercase, "timezone", so a lookup written as
	 * "timeZone" will not match it.
	 */
	public static final String TIME_ZONE = "timezone";
}
