/*
 * Shared codes and key names for system-requirement checks. They cover severity levels for
 * recommendations, kinds of tracked events and tracking statuses. They also name the keys for
 * server and SQL Server hardware facts, database-type flags and the last migration times.
 */
package com.me.galderel.server.util;

/**
 * Systems Requirement related Constants
 *
 */
public class SystemRequirementConstants 
{
    //Recommended Constants
    public static final int INFORMATION = 0;
    /**
     * Severity rises from INFORMATION at 0 to CRITICAL at 3, so a larger value means a more
     * serious finding.
     */
    public static final int SUFFICIENT = 1;
    public static final int NEED_ATTENTION = 2;
    public static final int CRITICAL = 3; 
    
    //License & Tracking Constants
    public static final int LICENSE_UPGRADE = 1;
    /**
     * These event codes reuse the values 1 to 3 of the severity levels, so an int can only be read
     * correctly together with its group.
     */
    public static final int SERVER_MIGRATION = 2;
    public static final int DB_SERVER_CHANGE = 3;
    
    
    //Tracking Constants
	public static final int FAILURE_STATUS = 0;
	/**
	 * Tracking statuses run from 0 to 2, with failure at 0.
	 */
	public static final int SUCCESS_STATUS = 1;
	public static final int INFO_STATUS = 2;
    
	/**
	 * Key names for facts about the product server's own hardware.
	 */
	public static final String COMPUTER_COUNT     = "computerCount";
	public static final String SERVER_CORE_COUNT   = "cores";
	public static final String SERVER_THREAD_COUNT   = "threads";
	public static final String SERVER_RAM = "RAM";
	public static final String SERVER_DISK_SPACE   = "diskSpace";
	public static final String SERVER_IS_VM = "isVM";
	
	/**
	 * Key names for SQL Server hardware and edition, plus flags for remote and MSSQL databases.
	 */
	public static final String SQL_SERVER_CORE_COUNT   = "sqlServerCores";
	public static final String SQL_SERVER_THREAD_COUNT   = "sqlServerThreads";
	public static final String SQL_SERVER_RAM = "sqlServerRAM";
	public static final String SQL_SERVER_DISK   = "sqlServerDiskSpace";
	public static final String SQL_SERVEREDITION = "sqlServerEdition";
	public static final String SQL_SERVER_IS_VM = "issqlServerVM";
	public static final String IS_REMOTE_DB = "isRemoteDB";
	public static final String IS_REMOTE_PG = "isRemotePg";
	public static final String IS_MSSQL = "isMSSQL";

	public static final String LAST_DB_MIGRATION_UPDATED_TIME = "last_db_migration_updated_time";
	public static final String LAST_SERVER_MIGRATION_UPDATED_TIME = "last_server_migration_updated_time";
}
