/*
 * Holds the path segments used to build the trouble shoot resource URIs, one string constant per
 * action, such as log level, config backup and restore, agent uninstall, patch scan and DB mode.
 * The class has only static final fields and no behaviour. Every value is part of the URI that
 * clients call, so changing one changes the route.
 */
package com.me.galderel.support.troubleshoot.core;

/**
 * Constants to generate path for resource URI.
 */
public class TroubleShootConstants
{
	public final static String TROUBLE_SHOOT_PATH = "troubleShoot";
	public final static String SET_LOG_LEVEL_PATH = "setLogLevel";
	public final static String COPY_LOG_FROM_BIN_PATH = "copyLogFromBin";
	public final static String BACKUP_CONFIG_PATH = "backupConfig";
	public final static String RESTORE_CONFIG_PATH = "restoreConfig";
	public final static String DEPLOY_CONFIG_PATH = "deployConfig";
	public final static String DELETE_GPO_PATH = "deleteGPO";
	public final static String UNINSTALL_AGENT_PATH = "uninstallAgents";
	public final static String CLEAR_AD_UPDATE_TASKS_PATH = "clearAdUpdateTasks";
	public final static String SET_TEST_MODE_PATH = "setTestMode";
	public final static String GENERATE_PATCH_REPORTS_PATH = "generatePatchReports";
	public final static String SYNC_DB_WITH_LOCAL_DATA_PATH = "syncDBWithLocalData";
	public final static String GENERATE_INVENTORY_REPORT_PATH = "generateInventoryReports";
	public final static String SET_DB_MODE_PATH = "setDBMode";
	public final static String CREATE_DEMO_USER_PATH = "createDemoUser";
	public final static String GENERATE_TEMPLATE_PATH = "generateTemplate";
	public final static String GET_TEMPLATE_TAGS_PATH = "getTemplateTags";
	public final static String GET_BACKUP_FILE_NAME_PATH = "getBackupName";
	public final static String INITIATE_PATCH_SCAN_PATH = "initiatePatchScan";
	public final static String ENABLE_DS_PATH = "enableDS";
	/**
	 * The value is enableDSBranchDetails, and clients must use that exact segment.
	 */
	public final static String ENABLE_DB_BRANCH_DETAILS_PATH = "enableDSBranchDetails";
}
