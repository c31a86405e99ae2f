/*
 * Collects SQL Server configuration and size figures by running numbered native queries through
 * NativeSQLQueryUtil, copying named result columns onto value objects and handing those objects to
 * SQLServerMETrackHandler. fetchSQLServerSettings first probes five SELECT permissions into the
 * shared SQLServerPermission instance, then reads server properties and, where the matching flag
 * allows, sys database and file settings. fetchSQLServerDBDetails reads sizes, recovery model,
 * query-store state and log statistics behind the same flags, but it does not probe them again. It
 * therefore depends on an earlier fetchSQLServerSettings call in the same process.
 */
package com.me.devicemanagement.onpremise.server.dbtuning.mssql;

import com.me.devicemanagement.onpremise.server.dbtuning.mssql.metrack.SQLServerMETrackHandler;
import com.me.devicemanagement.onpremise.server.scalability.ScalabilityOnPremiseUtil;
import com.me.devicemanagement.onpremise.server.util.NativeSQLQueryUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Has no instance state. Each public call builds its own column lists, result maps and METrack
 * handler, so calls do not share data except through the SQLServerPermission instance.
 */
public class SQLServerInfoFetcher {

	/**
	 * Also handed to every NativeSQLQueryUtil call, together with the query id and the column
	 * list.
	 */
	private static final Logger SCALABILITY_LOGGER = ScalabilityOnPremiseUtil.getScalabilityLogger();

	/**
	 * Ids of the permission probes run by fetchALLSQLServerPermissions. Each probe is read for a
	 * permission_name column.
	 */
	private static final int SQL_SERVER_SYS_DATABASE_PERMISSION_QUERY_ID = 21001;
	private static final int SQL_SERVER_SYS_DATABASE_FILES_PERMISSION_QUERY_ID = 21002;
	private static final int SQL_SERVER_SYS_DM_DB_LOG_STATS_PERMISSION_QUERY_ID = 21003;
	private static final int SQL_SERVER_SYS_DM_OS_SYS_PERMISSION_QUERY_ID = 21004;
	private static final int SQL_SERVER_SYS_DM_OS_VOLUME_STATS_PERMISSION_QUERY_ID = 21005;

	/**
	 * Ids of the queries behind fetchSQLServerSettings: the database count, server properties,
	 * data and log file settings, and target recovery time.
	 */
	private static final int SQL_SERVER_SYS_DATABASE_COUNT_QUERY_ID = 20101;
	private static final int SQL_SERVER_SERVER_PROPERTY_QUERY_ID = 20102;
	private static final int SQL_SERVER_SYS_DATABASE_FILES_SETTINGS_QUERY_ID = 20103;
	private static final int SQL_SERVER_SYS_DATABASE_LOG_FILES_SETTINGS_QUERY_ID = 20104;
	private static final int SQL_SERVER_SYS_DATABASE_TARGET_RECOVERY_TIME_QUERY_ID = 20105;

	/**
	 * Ids of the queries behind fetchSQLServerDBDetails: temp database size, file and log sizes,
	 * recovery model and log statistics.
	 */
	private static final int SQL_SERVER_TEMP_SYS_DATABASE_QUERY_ID = 20201;
	private static final int SQL_SERVER_SYS_DATABASE_FILES_SIZE_QUERY_ID = 20202;
	private static final int SQL_SERVER_SYS_DATABASE_LOG_FILES_SIZE_QUERY_ID = 20203;
	private static final int SQL_SERVER_SYS_DATABASE_RECOVERY_MODEL_QUERY_ID = 20204;
	private static final int SQL_SERVER_SYS_DM_DB_LOG_STATS_QUERY_ID = 20205;

	/**
	 * Run in the same step as the recovery-model query, so it is skipped whenever that step is
	 * skipped.
	 */
	private static final int SQL_SERVER_SYS_DATABASE_IS_QUERY_STORE_ON = 20301;

	/**
	 * Every permission probe is looked up by this column, and its value is compared with
	 * SELECT_PERMISSION ignoring case.
	 */
	private static final String PERMISSION_NAME = "permission_name";
	private static final String SELECT_PERMISSION = "SELECT";

	/**
	 * Result-column names used as map keys. Several constants share the same text, such as
	 * max_size_in_mb, growth, is_percent_growth and size_in_mb. This does not mix values, because
	 * each query is read from its own result map.
	 */
	private static final String DB_COUNT = "db_count";
	private static final String DB_VERSION = "ProductVersion";
	private static final String DB_EDITION = "ProductEdition";
	private static final String DB_COLLATION = "Collation";
	private static final String DB_MAX_SIZE = "max_size_in_mb";
	private static final String DB_AUTO_GROWTH = "growth";
	private static final String DB_IS_PERCENT_GROWTH = "is_percent_growth";
	private static final String TX_LOG_MAX_SIZE = "max_size_in_mb";
	private static final String TX_LOG_AUTO_GROWTH = "growth";
	private static final String TX_LOG_IS_PERCENT_GROWTH = "is_percent_growth";
	private static final String TARGET_RECOVERY_TIME_IN_SECONDS = "target_recovery_time_in_seconds";

	private static final String TEMP_DB_SIZE = "size_in_mb";
	private static final String DB_SIZE = "size_in_mb";
	private static final String TX_LOG_SIZE = "size_in_mb";
	private static final String TOTAL_VLF_COUNT = "total_vlf_count";
	private static final String ACTIVE_VLF_COUNT = "active_vlf_count";
	private static final String TOTAL_LOG_SIZE_MB = "total_log_size_mb";
	private static final String ACTIVE_LOG_SIZE_MB = "active_log_size_mb";
	private static final String RECOVERY_MODEL_DESC = "recovery_model_desc";
	private static final String LOG_REUSE_WAIT_DESC = "log_reuse_wait_desc";

	private static final String IS_QUERY_STORE_ON = "is_query_store_on";
	
	/**
	 * Runs permission probes, then settings queries, then reports both objects. A new
	 * SQLServerSettings is filled on every call, while the permission object is the one shared
	 * instance.
	 */
	public void fetchSQLServerSettings() {
		final SQLServerPermission sqlServerPermission = SQLServerPermission.getSqlServerPermission();
		final SQLServerSettings sqlServerSettings = SQLServerSettings.getSQLServerSettings();

		// Must run before the flag checks below. Those checks read the fields this call writes;
		// without it they see the defaults (false) or the results of an earlier run.
		fetchALLSQLServerPermissions(sqlServerPermission);

		// Runs with no permission check, unlike the two sections that follow.
		fetchSQLServerProperty(sqlServerSettings);

		// Returns the same instance held in sqlServerPermission, so this reads the flag just
		// written by fetchALLSQLServerPermissions.
		if (SQLServerPermission.getSqlServerPermission().hasSysDBSELECTPermission) {
			SCALABILITY_LOGGER.log(Level.INFO, "Permission available for sys database, fetching details from sys database");
			fetchDetailsFromSysDatabase(sqlServerSettings);
		} else {
			SCALABILITY_LOGGER.log(Level.WARNING, "No permission to fetch details from sys database");
		}

		if (SQLServerPermission.getSqlServerPermission().hasSysDBFileSELECTPermission) {
			SCALABILITY_LOGGER.log(Level.INFO, "Permission available for sys database files, fetching details from sys database files");
			fetchDetailsFromSysDatabaseFile(sqlServerSettings);
		} else {
			SCALABILITY_LOGGER.log(Level.WARNING, "No permission to fetch details from sys database files");
		}

		// Runs after every section, including skipped ones. Fields from a skipped section reach
		// the handler at their defaults: null for text, 0 for the count, false for flags.
		SQLServerMETrackHandler sqlServerMETrackHandler = new SQLServerMETrackHandler();
		sqlServerMETrackHandler.updateMETrackData(sqlServerPermission);
		sqlServerMETrackHandler.updateMETrackData(sqlServerSettings);
		
	}

	/**
	 * Does not probe permissions. Every flag read below comes from the last
	 * fetchALLSQLServerPermissions run in the process. If none has run, all three flags are false
	 * and only the METrack update happens.
	 */
	public void fetchSQLServerDBDetails() {
		final SQLServerDBDetails sqlServerDBDetails = SQLServerDBDetails.getSQLServerDBDetails();

		if (SQLServerPermission.getSqlServerPermission().hasSysDBSELECTPermission) {
			SCALABILITY_LOGGER.log(Level.INFO, "Permission available for sys database, fetching details from sys database");
			fetchDetailsFromSysDatabase(sqlServerDBDetails);
		} else {
			SCALABILITY_LOGGER.log(Level.WARNING, "No permission to fetch details from sys database");
		}

		if (SQLServerPermission.getSqlServerPermission().hasSysDBFileSELECTPermission) {
			SCALABILITY_LOGGER.log(Level.INFO, "Permission available for sys database files, fetching details from sys database files");
			fetchDetailsFromSysDatabaseFile(sqlServerDBDetails);
		} else {
			SCALABILITY_LOGGER.log(Level.WARNING, "No permission to fetch details from sys database files");
		}

		// The log-stats flag gates a fetch only here; fetchSQLServerSettings does not consult it.
		if (SQLServerPermission.getSqlServerPermission().hasSysDMDBLogStatsSELECTPermission) {
			SCALABILITY_LOGGER.log(Level.INFO, "Permission available for sys database log stats, fetching details from sys database log stats");
			fetchDetailsFromSysDatabaseLogStats(sqlServerDBDetails);
		} else {
			SCALABILITY_LOGGER.log(Level.WARNING, "No permission to fetch details from sys database log stats");
		}

		SQLServerMETrackHandler sqlServerMETrackHandler = new SQLServerMETrackHandler();
		sqlServerMETrackHandler.updateMETrackData(sqlServerDBDetails);
	}

	/**
	 * A single query supplies all three properties. A column missing from the result gives null
	 * from Map.get, and that null is stored as is.
	 */
	private void fetchSQLServerProperty(SQLServerSettings sqlServerSettings) {
		List<String> serverPropsList = new ArrayList<>();
		serverPropsList.add(DB_VERSION);
		serverPropsList.add(DB_EDITION);
		serverPropsList.add(DB_COLLATION);

		Map<String, String> serverPropertyMap = NativeSQLQueryUtil.getQueryResults(SQL_SERVER_SERVER_PROPERTY_QUERY_ID, serverPropsList, SCALABILITY_LOGGER);

		sqlServerSettings.setDBVersion(serverPropertyMap.get(DB_VERSION));
		sqlServerSettings.setDBEdition(serverPropertyMap.get(DB_EDITION));
		sqlServerSettings.setDBCollation(serverPropertyMap.get(DB_COLLATION));
	}

	private void fetchDetailsFromSysDatabaseFile(SQLServerSettings sqlServerSettings) {
		SCALABILITY_LOGGER.log(Level.INFO, "Fetching details from sys database files");

		List<String> sysDatabaseFilesPropsList = new ArrayList<>();
		sysDatabaseFilesPropsList.add(DB_MAX_SIZE);
		sysDatabaseFilesPropsList.add(DB_AUTO_GROWTH);
		sysDatabaseFilesPropsList.add(DB_IS_PERCENT_GROWTH);
		
		Map<String, String> sysDatabaseFilesPropertyMap = NativeSQLQueryUtil.getQueryResults(SQL_SERVER_SYS_DATABASE_FILES_SETTINGS_QUERY_ID, sysDatabaseFilesPropsList, SCALABILITY_LOGGER);

		sqlServerSettings.setDbMaxSizeInMB(sysDatabaseFilesPropertyMap.get(DB_MAX_SIZE));
		sqlServerSettings.setDbAutoGrowthSize(sysDatabaseFilesPropertyMap.get(DB_AUTO_GROWTH));
		// parseBoolean gives true only for the text "true" in any case. Null or any other text
		// stores false, so a missing column and a real false look the same.
		sqlServerSettings.setDbIsPercentGrowth(Boolean.parseBoolean(sysDatabaseFilesPropertyMap.get(DB_IS_PERCENT_GROWTH)));
		
		List<String> sysDatabaseLogFilesPropsList = new ArrayList<>();
		sysDatabaseLogFilesPropsList.add(TX_LOG_MAX_SIZE);
		sysDatabaseLogFilesPropsList.add(TX_LOG_AUTO_GROWTH);
		sysDatabaseLogFilesPropsList.add(TX_LOG_IS_PERCENT_GROWTH);

		Map<String, String> sysDatabaseLogFilesPropertyMap = NativeSQLQueryUtil.getQueryResults(SQL_SERVER_SYS_DATABASE_LOG_FILES_SETTINGS_QUERY_ID, sysDatabaseLogFilesPropsList, SCALABILITY_LOGGER);

		sqlServerSettings.setTxLogMaxSizeInMB(sysDatabaseLogFilesPropertyMap.get(TX_LOG_MAX_SIZE));
		sqlServerSettings.setTxLogAutoGrowthSize(sysDatabaseLogFilesPropertyMap.get(TX_LOG_AUTO_GROWTH));
		sqlServerSettings.setTxLogIsPercentGrowth(Boolean.parseBoolean(sysDatabaseLogFilesPropertyMap.get(TX_LOG_IS_PERCENT_GROWTH)));
	}

	private void fetchDetailsFromSysDatabase(SQLServerSettings sqlServerSettings) {
		SCALABILITY_LOGGER.log(Level.INFO, "Fetching details from sys database");

		List<String> sysDatabaseCountPropsList = new ArrayList<>();
		sysDatabaseCountPropsList.add(DB_COUNT);

		Map<String, String> sysDatabaseCountPropertyMap = NativeSQLQueryUtil.getQueryResults(SQL_SERVER_SYS_DATABASE_COUNT_QUERY_ID, sysDatabaseCountPropsList, SCALABILITY_LOGGER);

		// parseInt throws NumberFormatException when the column is missing (null) or is not a
		// plain integer; for example "12" gives 12. The exception stops fetchSQLServerSettings
		// before target recovery time, the file settings and the METrack update.
		sqlServerSettings.setDbCount(Integer.parseInt(sysDatabaseCountPropertyMap.get(DB_COUNT)));
	
		List<String> sysDatabasePropsList = new ArrayList<>();
		sysDatabasePropsList.add(TARGET_RECOVERY_TIME_IN_SECONDS);

		Map<String, String> sysDatabasePropertyMap = NativeSQLQueryUtil.getQueryResults(SQL_SERVER_SYS_DATABASE_TARGET_RECOVERY_TIME_QUERY_ID, sysDatabasePropsList, SCALABILITY_LOGGER);

		// Kept as the text the query returned, with no parsing.
		sqlServerSettings.setTargetRecoveryTime(sysDatabasePropertyMap.get(TARGET_RECOVERY_TIME_IN_SECONDS));
	}

	/**
	 * Overload for SQLServerDBDetails, chosen by the argument's static type. It reads only the
	 * current sizes, where the SQLServerSettings version reads limits and growth.
	 */
	private void fetchDetailsFromSysDatabaseFile(SQLServerDBDetails sqlServerDBDetails) {
		SCALABILITY_LOGGER.log(Level.INFO, "Fetching details from sys database files");

		List<String> sysDatabaseFilesPropsList = new ArrayList<>();
		sysDatabaseFilesPropsList.add(DB_SIZE);

		Map<String, String> sysDatabaseFilesPropertyMap = NativeSQLQueryUtil.getQueryResults(SQL_SERVER_SYS_DATABASE_FILES_SIZE_QUERY_ID, sysDatabaseFilesPropsList, SCALABILITY_LOGGER);

		// The two sizes come from separate queries that both use the column name size_in_mb.
		sqlServerDBDetails.setDbSizeInMB(sysDatabaseFilesPropertyMap.get(DB_SIZE));

		List<String> sysDatabaseLogFilesPropsList = new ArrayList<>();
		sysDatabaseLogFilesPropsList.add(TX_LOG_SIZE);

		Map<String, String> sysDatabaseLogFilesPropertyMap = NativeSQLQueryUtil.getQueryResults(SQL_SERVER_SYS_DATABASE_LOG_FILES_SIZE_QUERY_ID, sysDatabaseLogFilesPropsList, SCALABILITY_LOGGER);

		sqlServerDBDetails.setTxLogSizeInMB(sysDatabaseLogFilesPropertyMap.get(TX_LOG_SIZE));
	}

	/**
	 * Four columns come from one query. The two counts are parsed and the two sizes are kept as
	 * text.
	 */
	private void fetchDetailsFromSysDatabaseLogStats(SQLServerDBDetails sqlServerDBDetails) {
		SCALABILITY_LOGGER.log(Level.INFO, "Fetching details from sys database log stats");

		List<String> sysDatabaseLogStatsPropsList = new ArrayList<>();
		sysDatabaseLogStatsPropsList.add(TOTAL_VLF_COUNT);
		sysDatabaseLogStatsPropsList.add(ACTIVE_VLF_COUNT);
		sysDatabaseLogStatsPropsList.add(TOTAL_LOG_SIZE_MB);
		sysDatabaseLogStatsPropsList.add(ACTIVE_LOG_SIZE_MB);

		Map<String, String> sysDatabaseLogStatsPropertyMap = NativeSQLQueryUtil.getQueryResults(SQL_SERVER_SYS_DM_DB_LOG_STATS_QUERY_ID, sysDatabaseLogStatsPropsList, SCALABILITY_LOGGER);

		// parseInt on a missing count throws before any field in this method is set. For example,
		// "4" and "1" store 4 total and 1 active VLFs.
		sqlServerDBDetails.setTotalVLFCount(Integer.parseInt(sysDatabaseLogStatsPropertyMap.get(TOTAL_VLF_COUNT)));
		sqlServerDBDetails.setActiveVLFCount(Integer.parseInt(sysDatabaseLogStatsPropertyMap.get(ACTIVE_VLF_COUNT)));
		sqlServerDBDetails.setTotalVLFSizeInMB(sysDatabaseLogStatsPropertyMap.get(TOTAL_LOG_SIZE_MB));
		sqlServerDBDetails.setActiveVLFSizeInMB(sysDatabaseLogStatsPropertyMap.get(ACTIVE_LOG_SIZE_MB));
	}

	/**
	 * Overload for SQLServerDBDetails. It runs three queries in order: temp database size,
	 * recovery model with log reuse wait, and query store state.
	 */
	private void fetchDetailsFromSysDatabase(SQLServerDBDetails sqlServerDBDetails) {

		List<String> sysTempDBPropsList = new ArrayList<>();
		sysTempDBPropsList.add(TEMP_DB_SIZE);

		Map<String, String> sysTempDBPropertyMap = NativeSQLQueryUtil.getQueryResults(SQL_SERVER_TEMP_SYS_DATABASE_QUERY_ID, sysTempDBPropsList, SCALABILITY_LOGGER);

		sqlServerDBDetails.setTempDBSizeInMB(sysTempDBPropertyMap.get(TEMP_DB_SIZE));

		List<String> sysDatabasePropsList = new ArrayList<>();
		sysDatabasePropsList.add(RECOVERY_MODEL_DESC);
		sysDatabasePropsList.add(LOG_REUSE_WAIT_DESC);

		Map<String, String> sysDatabasePropertyMap = NativeSQLQueryUtil.getQueryResults(SQL_SERVER_SYS_DATABASE_RECOVERY_MODEL_QUERY_ID, sysDatabasePropsList, SCALABILITY_LOGGER);

		sqlServerDBDetails.setDBRecoveryModel(sysDatabasePropertyMap.get(RECOVERY_MODEL_DESC));
		sqlServerDBDetails.setLogReuseWaitDesc(sysDatabasePropertyMap.get(LOG_REUSE_WAIT_DESC));

		// fetch query store details
		sysDatabasePropsList = new ArrayList<>();
		sysDatabasePropsList.add(IS_QUERY_STORE_ON);

		sysDatabasePropertyMap = NativeSQLQueryUtil.getQueryResults(SQL_SERVER_SYS_DATABASE_IS_QUERY_STORE_ON, sysDatabasePropsList, SCALABILITY_LOGGER);

		// As with the growth flags, anything other than "true" (ignoring case), including a
		// missing column, is stored as false.
		sqlServerDBDetails.setQueryStoreEnabled(Boolean.parseBoolean(sysDatabasePropertyMap.get(IS_QUERY_STORE_ON)));
	}

	/**
	 * Five probes follow the same pattern and share one column list. Each writes straight to a
	 * package-private field of the shared permission object.
	 */
	private void fetchALLSQLServerPermissions(SQLServerPermission sqlServerPermission) {
		List<String> permissionsList = new ArrayList<>();
		permissionsList.add(PERMISSION_NAME);
		
		boolean sysDbPermission = false;
		// sys database permission
		Map<String, String> permissionList = NativeSQLQueryUtil.getQueryResults(SQL_SERVER_SYS_DATABASE_PERMISSION_QUERY_ID, permissionsList, SCALABILITY_LOGGER);
		// If the column is absent, the field is not written and keeps its previous value: false on
		// a new instance, or the result of an earlier run. If the column is present, "SELECT" or
		// "select" gives true and any other text, such as "INSERT", gives false.
		if (permissionList.containsKey(PERMISSION_NAME)) {
			sysDbPermission = permissionList.get(PERMISSION_NAME).equalsIgnoreCase(SELECT_PERMISSION);
			sqlServerPermission.hasSysDBSELECTPermission = sysDbPermission;
		}
		
		boolean sysDbFilePermission = false;
		// sys database files permission
		permissionList = NativeSQLQueryUtil.getQueryResults(SQL_SERVER_SYS_DATABASE_FILES_PERMISSION_QUERY_ID, permissionsList, SCALABILITY_LOGGER);
		if (permissionList.containsKey(PERMISSION_NAME)) {
			sysDbFilePermission = permissionList.get(PERMISSION_NAME).equalsIgnoreCase(SELECT_PERMISSION);
			sqlServerPermission.hasSysDBFileSELECTPermission = sysDbFilePermission;
		}

		boolean sysDbLogStatsPermission = false;
		// sys dm db log stats permission
		permissionList = NativeSQLQueryUtil.getQueryResults(SQL_SERVER_SYS_DM_DB_LOG_STATS_PERMISSION_QUERY_ID, permissionsList, SCALABILITY_LOGGER);
		if (permissionList.containsKey(PERMISSION_NAME)) {
			sysDbLogStatsPermission = permissionList.get(PERMISSION_NAME).equalsIgnoreCase(SELECT_PERMISSION);
			sqlServerPermission.hasSysDMDBLogStatsSELECTPermission = sysDbLogStatsPermission;
		}

		boolean sysDMOSSysInfoPermission = false;
		// sys dm os sys info permission
		permissionList = NativeSQLQueryUtil.getQueryResults(SQL_SERVER_SYS_DM_OS_SYS_PERMISSION_QUERY_ID, permissionsList, SCALABILITY_LOGGER);
		if (permissionList.containsKey(PERMISSION_NAME)) {
			sysDMOSSysInfoPermission = permissionList.get(PERMISSION_NAME).equalsIgnoreCase(SELECT_PERMISSION);
			sqlServerPermission.hasSysDMOSSysInfoSELECTPermission = sysDMOSSysInfoPermission;
		}

		// This probe follows the same rule. The sys-info and volume-stats flags are only stored
		// and passed to the METrack handler; no fetch here is gated on them.
		boolean sysDMOSVolumeStatsPermission = false;
		permissionList = NativeSQLQueryUtil.getQueryResults(SQL_SERVER_SYS_DM_OS_VOLUME_STATS_PERMISSION_QUERY_ID, permissionsList, SCALABILITY_LOGGER);
		if (permissionList.containsKey(PERMISSION_NAME)) {
			sysDMOSVolumeStatsPermission = permissionList.get(PERMISSION_NAME).equalsIgnoreCase(SELECT_PERMISSION);
			sqlServerPermission.hasSysDMOSVolumeStatsSELECTPermission = sysDMOSVolumeStatsPermission;
		}
	}
}
