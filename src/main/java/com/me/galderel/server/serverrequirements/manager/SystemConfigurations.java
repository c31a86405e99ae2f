/*
 * Gathers hardware figures for the application server and for the database server into Properties
 * objects. Each number is stored as its decimal string under a key from
 * SystemRequirementsConstants. The full snapshots merge a processor-only Properties with RAM,
 * disk, VM and, for the database, edition entries. getCurrentProcessor and checkRamChanges pick
 * the server or database helper by server type. checkForHardwareChanges compares a stored snapshot
 * with fresh readings. Only the logger is shared, so the methods can be called in any order.
 */
package com.me.galderel.server.serverrequirements.manager;

import com.me.galderel.server.serverrequirements.constants.SystemRequirementsConstants;
import com.me.galderel.server.util.ServerProfileUtil;
import com.me.devicemanagement.onpremise.server.util.DBUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import static com.me.galderel.server.serverrequirements.constants.SystemRequirementsConstants.*;

/**
 * All members are static and the class keeps no per-call state, so results depend only on what
 * ServerProfileUtil and DBUtil report at call time.
 */
public class SystemConfigurations {

	private static Logger logger = Logger.getLogger("SysStatusLogger");

	public static Properties calculateServerInfo() {
		logger.log(Level.INFO, "finding server resource information");
		Properties properties = new Properties();
		// Processor entries are merged first with putAll, so any key the later setProperty calls
		// share with them would be overwritten by the later value.
		Properties processorProps = calculateServerProcessorInfo();
		long ram = ServerProfileUtil.getAvailableRAM();
		long diskSpace =  ServerProfileUtil.getAvailableHardDisk();
		boolean isVM = ServerProfileUtil.isVirtualMachine();
		logger.log(Level.INFO, "available ram: {0}, available disk space: {1}, is this VM?: {2}", new Object[]{ram, diskSpace, isVM});
		properties.putAll(processorProps);
		// String concatenation gives plain decimal text, so a reading of 8192 is stored as "8192",
		// the same form checkForHardwareChanges builds with String.valueOf when it compares.
		properties.setProperty(SERVER_RAM.getValue(), ""+ram);
		properties.setProperty(SERVER_DISK_SPACE.getValue(), ""+diskSpace);
		properties.setProperty(SERVER_IS_VM.getValue(), ""+isVM);
		return properties;
	}

	private static Properties calculateServerProcessorInfo() {
		Properties properties = new Properties();

		int cores = ServerProfileUtil.cpuPhysicalCoreCount();
		int threads = ServerProfileUtil.cpuLogicalCoreCount();

		properties.setProperty(SERVER_CORE_COUNT.getValue(), ""+cores);
		properties.setProperty(SERVER_THREAD_COUNT.getValue(), ""+threads);

		logger.log(Level.INFO, "Server processor details: {0}", properties);
		return properties;
	}

	public static Properties calculateSQLServerInfo() {
		Properties properties = new Properties();
		Properties processorProps = calculateSQLServerProcessorInfo();
		long sqlRAM = ServerProfileUtil.getSQLServerRAMAvailability();
		long sqlDiskSpace = ServerProfileUtil.getSQLServerHardDiskAvailability();
		// The edition comes from the database server properties map under "db.edition" rather than
		// from ServerProfileUtil, and the cast expects a String there.
		String edition = (String) DBUtil.getDBServerProperties().get("db.edition");
		boolean isSqlServerVM = ServerProfileUtil.isSQLServerVirtualMachine();
		properties.putAll(processorProps);
		properties.setProperty(SQL_SERVER_RAM.getValue(), ""+sqlRAM);
		properties.setProperty(SQL_SERVER_DISK.getValue(), ""+sqlDiskSpace);
		properties.setProperty(SQL_SERVER_EDITION.getValue(), edition);
		properties.setProperty(SQL_SERVER_IS_VM.getValue(), ""+isSqlServerVM);
		logger.log(Level.INFO, "SQL Server Info : {0}", properties);
		return properties;
	}

	private static Properties calculateSQLServerProcessorInfo() {
		Properties properties = new Properties();

		int sqlCores = ServerProfileUtil.getSQLServerCoresCount();
		int sqlThreads = ServerProfileUtil.getSQLServerThreadsCount();

		properties.setProperty(SQL_SERVER_CORE_COUNT.getValue(), ""+sqlCores);
		properties.setProperty(SQL_SERVER_THREAD_COUNT.getValue(), ""+sqlThreads);
		return properties;
	}

	public static Properties getCurrentProcessor(SystemRequirementsConstants serverType) {
		Properties currProcessorProps = null;
		// Only DESKTOP_CENTRAL_SERVER selects the application server keys; every other constant
		// falls through to the database server keys.
		if (serverType == DESKTOP_CENTRAL_SERVER) {
			currProcessorProps = calculateServerProcessorInfo();
		} else {
			currProcessorProps = calculateSQLServerProcessorInfo();
		}

		return currProcessorProps;
	}

	// A missing stored value counts as a change
	public static boolean checkForHardwareChanges(Properties availableProps) {
		// Core count, RAM and disk are checked in that order, and the method returns at the first
		// mismatch, so at most one change is logged. The comparison is on text: a stored "4"
		// matches a current count of 4, but a stored "04" counts as a change. Thread count, the VM
		// flag and database server values are never compared.
		if (availableProps.getProperty(SERVER_CORE_COUNT.getValue()) == null || availableProps.getProperty(SERVER_CORE_COUNT.getValue()).equalsIgnoreCase(String.valueOf(ServerProfileUtil.cpuPhysicalCoreCount())) == false){
			logger.log(Level.INFO, "Server core changed - going to check for Minimum System Requirements");
			return true;
		}
		else if (availableProps.getProperty(SERVER_RAM.getValue()) == null || availableProps.getProperty(SERVER_RAM.getValue()).equalsIgnoreCase(String.valueOf(ServerProfileUtil.getAvailableRAM())) == false){
			logger.log(Level.INFO, "Server RAM changed - going to check for Minimum System Requirements");
			return true;
		}
		else if (availableProps.getProperty(SERVER_DISK_SPACE.getValue()) == null || availableProps.getProperty(SERVER_DISK_SPACE.getValue()).equalsIgnoreCase(String.valueOf(ServerProfileUtil.getAvailableHardDisk())) == false){
			logger.log(Level.INFO, "Server Disk changed - going to check for Minimum System Requirements");
			return true;
		}
		// Reached only when all three stored values are present and equal the current readings.
		logger.log(Level.INFO, "No hardware changes found");
		return false;
	}

	public static Properties checkRamChanges(SystemRequirementsConstants serverType){
		Properties currProcessorProps = null;
		// Uses the same dispatch as getCurrentProcessor, but it returns only the current RAM
		// reading under one key and compares nothing itself.
		if (serverType == DESKTOP_CENTRAL_SERVER) {
			currProcessorProps = calculateServerRamInfo();
		} else {
			currProcessorProps = calculateSqlServerRamInfo();
		}

		return currProcessorProps;
	}

	private static Properties calculateSqlServerRamInfo(){
		Properties properties = new Properties();
		long ram = ServerProfileUtil.getSQLServerRAMAvailability();
		properties.setProperty(SQL_SERVER_RAM.getValue(), ""+ram);
		logger.log(Level.INFO, "Server processor details: {0}", properties);
		return properties;
	}

	private static Properties calculateServerRamInfo() {
		Properties properties = new Properties();
		long ram = ServerProfileUtil.getAvailableRAM();
		properties.setProperty(SERVER_RAM.getValue(), ""+ram);
		logger.log(Level.INFO, "Server processor details: {0}", properties);
		return properties;
	}
}
