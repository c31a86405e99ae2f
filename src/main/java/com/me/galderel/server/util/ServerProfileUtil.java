/*
 * Command-line tool and helper set that sizes server settings to the host's hardware. main reads
 * one mode argument and starts the server through the parent class. It then applies a server
 * profile, either recalculated or given by number, and aligns the event-based summary inventory
 * parameter with it. Finally it stops the database, exits with status 1 on failure, and otherwise
 * checks websettings.conf once more. The probe methods read the local machine through wmic
 * commands and the database host through numbered queries, and return -1, -2 or null rather than
 * throwing. Every websettings.conf write goes through updateTomcatPropFile, which must delete
 * ws.modtime before it stores.
 */
package com.me.galderel.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.StandAlonePersistence;
import com.adventnet.persistence.StandAlonePersistenceDCExtn;
import com.adventnet.sym.server.inventory.InvDBUtil;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.api.CommonUpdatesAPI;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.sql.SQLProvider;
import com.me.devicemanagement.onpremise.server.dbtuning.DBPostgresOptimizationUtil;
import com.me.devicemanagement.onpremise.server.rocksdb.RocksDBStartupUtil;
import com.me.devicemanagement.onpremise.start.StartupUtil;
import com.me.devicemanagement.onpremise.winaccess.WmiAccessProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static utility that extends the onpremise ServerProfileUtil so main can call the inherited
 * profile methods and startServer; the private constructor means instances are only created inside
 * main.
 */
@SuppressWarnings({ "rawtypes", "unchecked", "deprecation" })
public class ServerProfileUtil extends com.me.devicemanagement.onpremise.server.util.ServerProfileUtil {
	
	public static final String TOMCATMAXTHREADS = "maxThread";
	public static final String TOMCATMAXCONNECTIONS = "maxConnections";
	public static final String TOMCATACCEPTCOUNT = "acceptCount";
	static final String CHATBOTJREMAX = "chatBoxJreMax";
	
	private ServerProfileUtil serProfile = null;	
	private static final Logger logger = Logger.getLogger("ScalabilityLogger");
	
	private static final String websettingsPath = File.separator + "conf" + File.separator + "websettings.conf";
	private static final String databaseParamsPath = File.separator + "conf" +File.separator + "database_params.conf";

	// Query ids handed to SQLProvider to fetch SQL text; each database getter below runs exactly
	// one of them, and the column names it reads must match what that query returns.
	public static final int SQL_SERVER_IS_VIRTUAL_MACHINE = 20002;
	public static final int SQL_SERVER_IS_VIRTUAL_MACHINE_OLDER_VERSION = 20003;
	public static final int SQL_SERVER_CORE_COUNT = 20004;
	public static final int SQL_SERVER_THREAD_COUNT = 20006;
	public static final int SQL_SERVER_RAM = 20007;
	public static final int SQL_SERVER_HARD_DISK = 20008;
	
	private ServerProfileUtil(){
	}
	
	public static void main(String[] args) {
		ServerProfileUtil serverProfileUtil = new ServerProfileUtil();
		boolean failed = false;
		try {
			// With no argument the process exits with status 1 right here, before the logger is
			// set up and before any database work.
			if(args.length < 1){
				showSyntaxAndExit(true);
			}
			initLogger();
			invoke();
			
			// Updating the summary values based on event based summary value in the server profile
			
			String profileNo = args[0];
			// "calc" recalculates only when the Rocks settings changed or the hardware changed,
			// "calcOverWriteValues" always recalculates with overwriting, and any other argument
			// is taken as a profile number.
			if(profileNo.equalsIgnoreCase("calc")) {
				boolean calculate = isRocksRecalculationRequired();
				logger.log(Level.INFO, "Recalculation required for RocksDB status : {0}", calculate);
				if(calculate || isHardwareChanged()) {
					serverProfileUtil.startServer();
					createOrUpdateServerHardwareConf();
					setProfileAutomatic(false);
					// profileParametersCache is inherited, so it has to be filled by the preceding
					// profile call before its eventEnabled entry is read here.
					updateEventBasedSummary(profileParametersCache.get("eventEnabled"));
				}
				else {
					logger.info("hardware has not been changed");
				}
			} else if(profileNo.equalsIgnoreCase("calcOverWriteValues")) {
				serverProfileUtil.startServer();
				setProfileAutomatic(true);
				updateEventBasedSummary(profileParametersCache.get("eventEnabled"));
			} else {
				serverProfileUtil.startServer();
				// A non-numeric argument throws here and ends in exit status 1 once the database
				// is stopped.
				setServerProfile(Integer.parseInt(profileNo), true);
				updateEventBasedSummary(profileParametersCache.get("eventEnabled"));
			}
			// Cold-start population runs after profile handling and before the database is stopped
			// in the finally block.
			if (PersistenceInitializer.isColdStart()){
				new StandAlonePersistenceDCExtn().initDbPopulation();
			}
			
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error in main method ", e);
			failed = true;
		}
		finally{
			try {
				new StandAlonePersistence().stopDB();
				}
			catch (Exception e) {
				logger.log(Level.SEVERE, "Error in finally  main ", e);
				}
			}
		// Exits with status 1 if anything above failed, so the websettings check below runs only
		// after a successful run and with the database already stopped.
		showSyntaxAndExit(failed);
		File startApacheLockFile = new File(System.getProperty("server.home")+File.separator+"bin"+File.separator+"startApache.lock");
		// The whole check is skipped while bin/startApache.lock exists under server.home.
		if(!startApacheLockFile.exists()) {			
			try {
				logger.info("checking if tomcat values need to be reset");
				Properties tomcatProps = null;
				tomcatProps = getWebsettingsProps();
				// Only for the nginx and nginxCustom webserver names, the dedicated-UI value is
				// brought back in line with maxConnections; for example 300 against 250 rewrites
				// tomcat.dedicatedui.maxthreadconn to 300. A missing webserver.name throws, and
				// the catch below only logs it.
				if(tomcatProps.getProperty("webserver.name").equals("nginx") || tomcatProps.getProperty("webserver.name").equals("nginxCustom")) {
					int currentmaxConn = Integer.parseInt(tomcatProps.getProperty("tomcat.maxConnections"));
					int dedicatedui = Integer.parseInt(tomcatProps.getProperty("tomcat.dedicatedui.maxthreadconn"));
					if(currentmaxConn != dedicatedui) {
						logger.log(Level.INFO,"Values for comparison are ( currentmaxConn: {0} !=  dedicatedui:{1} ",new Object[] {currentmaxConn , dedicatedui});
						logger.info("Resetting tomcat values for dedicated UI and setting currentmaxConn value to dedicatedui value");
						tomcatProps.setProperty("tomcat.dedicatedui.maxthreadconn", String.valueOf(currentmaxConn));
						updateTomcatPropFile(tomcatProps);
					}					
				}
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Error in finally  main ", e);
			}
		}
		// Status 0 is reached only on success, since the failure path already exited through
		// showSyntaxAndExit.
		System.exit(0);
	}	

	// True only when Rocks is enabled and its settings changed; any exception while asking counts
	// as no recalculation needed.
	private static boolean isRocksRecalculationRequired() {
		boolean calculate = false;
		try {
			boolean rocksStatus = RocksDBStartupUtil.getInstance().isRocksEnabled();
			logger.log(Level.INFO, "is RocksDB enabled : {0}", rocksStatus);
			calculate = (rocksStatus && RocksDBStartupUtil.getInstance().isRocksSettingsChanged());
		}
		catch(Exception e) {
			logger.log(Level.WARNING, "Exception in isRocksRecalculationRequired..:", e);
		}
		return calculate;
	}

	// Sums NumberOfLogicalProcessors across all CPU entries of the wmic list output, and returns
	// -1 if the command or the parsing fails.
	public static int cpuLogicalCoreCount() {
		BufferedReader in  = null;
		int numberOfThreads = 0 ;
		try {
			String[] command = {"wmic","cpu","get","NumberOfCores,NumberOfLogicalProcessors/Format:List"};
			ProcessBuilder builder = new ProcessBuilder(command);
			Process child = builder.start();
			child.getOutputStream().close();
			String line;
			in = new BufferedReader(new InputStreamReader(child.getInputStream()));
			while ((line = in.readLine()) != null) {
				if(line.contains("NumberOfLogicalProcessors")) {
					// substring(26) skips the 25-letter key plus "=", so
					// "NumberOfLogicalProcessors=8" adds 8, and two sockets of 8 give 16. The
					// NumberOfCores lines do not contain this key and are ignored.
					numberOfThreads = numberOfThreads +
							Integer.parseInt(line.substring(26));
				}
			}
			logger.log(Level.INFO, "Server thread count : {0}", numberOfThreads);
		}
		catch (Exception e){
			numberOfThreads = -1;
			logger.log(Level.SEVERE, "Exception getting CPU Thread count ", e);
		}
		finally{
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e1) {
				logger.log(Level.SEVERE, "Exception finally block ", e1);
			}
		}
		return numberOfThreads;
	}
	
	// Prefers the value from WmiAccessProvider and falls back to summing wmic memorychip
	// capacities. The result is in bytes and is -1 when nothing could be read.
	public static Long getAvailableRAM() {
		BufferedReader in  = null;
		long ramCapacityInBytes = -1;
		try {
			String ramDetails = WmiAccessProvider.getRAMDetails();
			if (ramDetails !=null) {
				ramCapacityInBytes = Long.valueOf(ramDetails);
				logger.log(Level.INFO, "Server ramCapacity(WmiAccessProvider) : " + ramCapacityInBytes);
			}
			else {
				String line;
				String[] command = {"wmic","memorychip","get","Capacity/Format:List"};
				ProcessBuilder builder = new ProcessBuilder(command);
				Process child = builder.start();
				child.getOutputStream().close();
				in = new BufferedReader(new InputStreamReader(child.getInputStream()));
				while ((line = in.readLine()) != null) {
					if(line.contains("Capacity")){
						// Math.max turns the starting -1 into 0 on the first chip, so two
						// 8589934592-byte chips give 17179869184. substring(9) drops "Capacity=".
						ramCapacityInBytes = Math.max(ramCapacityInBytes, 0) +	Long.parseLong(line.substring(9));
						logger.log(Level.INFO, "Server ramCapacity(wmic) : " + ramCapacityInBytes);
					}
				}
			}
		}
		catch(Exception e){
			// If an exception hits midway through the chip list, the partial sum read so far is
			// returned.
			logger.log(Level.SEVERE, "Exception getting RAM ", e);
		}
		finally{
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e1) {
				logger.log(Level.SEVERE, "Exception finally block ", e1);
			}
		}
		return ramCapacityInBytes;
	}
	
	// Total size of the partition holding server.home. java.io.File reports 0 when the path names
	// no partition.
	public static Long getAvailableHardDisk() {
		String serverHome = System.getProperty("server.home");
		File serverFile = new File(serverHome);
		return serverFile.getTotalSpace();
	}
	
	// Returns TRUE when a line of the machine Model output contains an inclusion entry and no
	// exclusion entry, FALSE when none does, and null when the command or list lookup throws.
	public static Boolean isVirtualMachine() {
	    BufferedReader in  = null;
		try {
			String[] command = {"wmic","path","Win32_ComputerSystem","get","Model"};
			ProcessBuilder builder = new ProcessBuilder(command);
			Process child = builder.start();
			child.getOutputStream().close();
			in = new BufferedReader(new InputStreamReader(child.getInputStream()));
			String line;
			JSONArray vmInclusionList = getVmInclusionList();
			JSONArray vmExclusionList = getVmExclusionList();
			boolean virtualMachineFound = false;
			String vmWmicResult = "";
			while ((line = in.readLine()) != null) {
                String lineLowercase = line.toLowerCase();
                vmWmicResult = vmWmicResult + ", " + lineLowercase;
                // The flag is overwritten on every line and the loop breaks on the first accepted
                // match, so a match followed by non-matching lines is never lost.
                virtualMachineFound = isValueContainsInList(lineLowercase, vmInclusionList);
                // The exclusion list overrides the inclusion list on the same line; for example a
                // model containing "vmware" is rejected if "vmware" is also listed under excludes.
                if (virtualMachineFound && isValueContainsInList(lineLowercase, vmExclusionList)) {
                    logger.log(Level.INFO, "Excluding virtual machine due to vmExclusionList match ExcludedVmName:{0}", new Object[] { lineLowercase });
                    virtualMachineFound = false;
                }					
				if(virtualMachineFound) {
					logger.log(Level.INFO, "Virtual machine found  machine name : {0}", new Object[] { lineLowercase });
					break;
				}
			}
			logger.log(Level.INFO, "IsVM WMI result : {0}", new Object[] { vmWmicResult });
			return virtualMachineFound;
		}
		catch (Exception e){
			logger.log(Level.SEVERE, "Exception getting VM information", e);
		}
		finally{
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e1) {
				logger.log(Level.SEVERE, "Exception finally block ", e1);
			}
		}
		return null;
	}
	
	// Aligns the EVENT_BASED_SUMMARY inventory parameter with the profile's eventEnabled value: 0
	// forces "0" when the stored value is "1" or "0", and 1 writes "1" only when nothing is stored
	// or it is already "1".
	private static void updateEventBasedSummary(int eventEnabled) {
		try {
			String isEventSummary = InvDBUtil.getInvParameter("EVENT_BASED_SUMMARY");
			logger.log(Level.INFO,"Event Summary value "+isEventSummary);
			// A stored value other than "1" or "0", such as one set by hand, is left untouched
			// when the profile disables the feature.
			if(eventEnabled == 0 && isEventSummary != null) {
				if(isEventSummary.equalsIgnoreCase("1") || isEventSummary.equalsIgnoreCase("0")) {
					InvDBUtil.updateInvParameter("EVENT_BASED_SUMMARY", "0");
					logger.log(Level.SEVERE, "Disabled event based summary as the server profile doesn't match ");
					// The value cached here is the one read before the update, not the newly
					// written one.
					ApiFactoryProvider.getCacheAccessAPI().putCache("eventBasedSummary",
							isEventSummary, 2);
				}
			} else if (eventEnabled == 1 && (isEventSummary == null || isEventSummary.equalsIgnoreCase("1"))) {
				InvDBUtil.updateInvParameter("EVENT_BASED_SUMMARY", "1");
				InvDBUtil.changeOverallSummaryTaskFrequency();
				logger.log(Level.INFO, "Enabled event based summary ");
				ApiFactoryProvider.getCacheAccessAPI().putCache("eventBasedSummary",
						isEventSummary, 2);
			}
		} catch (Exception e) {
			// On any failure, profile recalculation is flagged through the inherited
			// recalculateProfiles before the error is logged.
			recalculateProfiles(true);
			logger.log(Level.SEVERE, "Error while updateEventBasedSummary ", e);
		}
	}
	
	// Raises the maxThread, maxConnections and acceptCount keys in websettings.conf only when the
	// requested value is higher, unless overwriteValues forces all three. The file is written only
	// if at least one key changed.
	public static void updateTomcatParameters(int maxThreads, int maxConn, int acceptCount,
			boolean overwriteValues)	throws Exception {
		FileOutputStream fos = null;
		try {
			Properties tomcatProps = getWebsettingsProps();
			// A missing or non-numeric key throws NumberFormatException here, which is logged and
			// rethrown to the caller.
			int currentMaxThreads  = Integer.parseInt(tomcatProps.getProperty("tomcat.maxThread"));
			int currentmaxConn = Integer.parseInt(tomcatProps.getProperty("tomcat.maxConnections"));
			int currentacceptCount = Integer.parseInt(tomcatProps.getProperty("tomcat.acceptCount"));
			
			boolean isChanged = false;
			
			// Example without overwrite: current maxThread 200 and requested 150 keeps 200, while
			// a request of 300 writes 300.
			if((currentMaxThreads < maxThreads) || overwriteValues) {
				isChanged = true;
				tomcatProps.setProperty("tomcat.maxThread", ""+maxThreads);
				}
			if((currentmaxConn < maxConn) || overwriteValues) {
				isChanged = true;
				tomcatProps.setProperty("tomcat.maxConnections", ""+maxConn);
				// The dedicated-UI connection count always follows maxConnections when that key is
				// written, which matches the equality main checks afterwards.
				tomcatProps.setProperty("tomcat.dedicatedui.maxthreadconn", ""+maxConn);
				}
			if((currentacceptCount < acceptCount) || overwriteValues) {
				tomcatProps.setProperty("tomcat.acceptCount", ""+acceptCount);
				isChanged = true;
				}			
			if(isChanged) {
				updateTomcatPropFile(tomcatProps);
			}
			
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error while updateTomcatParameters ", e);
			throw e;
		}
		finally{
			try {
				if(fos != null) {
					fos.close();
				}
			} catch (IOException e) {
				logger.log(Level.SEVERE, "Error while updateTomcatParameters finally block ", e);
			}
		}
	}
	
	// Uses the stored serverProfileSet value when it is numeric, otherwise the profile the
	// hardware qualifies for, and returns that profile's parameter map.
	public static HashMap<String, Integer> getProfileParameters() throws Exception {
		String profileNumberString = SyMUtil.getServerParameter("serverProfileSet");
		int profileNumber = 0;
		if (NumberUtils.isNumber(profileNumberString)) {
			profileNumber = Integer.parseInt(profileNumberString);
		} else {
			profileNumber = eligibleProfileBasedOnHardware();
		}
		return getProfileParameters(profileNumber);
	}
	
	// Builds a pipe-separated summary of current settings, for example "EligibleProfile=
	// 3|JreMax=...|apacheThreadCount=...|DbConnCount=70|psqlMemory=...". Any exception leaves it
	// empty, or without the database part if the failure comes after the main string is built.
	public static String serverValuesSet() {
		Properties allProps = new Properties();
    	String serverinfoString="";
    	int currentConn = 0;
    	String dbName = DBUtil.getActiveDBName();
    	try {
    	File dbParamFile = new File(System.getProperty("server.home")+databaseParamsPath);
      	List<String> fileContent = new ArrayList<String>(Files.readAllLines(dbParamFile.toPath(),
            StandardCharsets.UTF_8));
      	// If several lines contain "maxsize=", the last one wins, and everything after the first
      	// "=" must parse as an int.
      	for (String aFileContent : fileContent) {
        	if(aFileContent.contains("maxsize=")) {
        		currentConn = Integer.parseInt(aFileContent.substring(aFileContent.indexOf("=")+1, aFileContent.length()));
              	}
        }      	
        allProps.putAll(getWebsettingsProps());
        allProps.putAll(getJreProps());        
        // The apache thread key is chosen by architecture, for example
        // apache.threadsperchild.64bit on a 64-bit install.
        serverinfoString="EligibleProfile= "+eligibleProfileBasedOnHardware()+"|JreMax="+allProps.getProperty("wrapper.java.maxmemory")+"|apacheThreadCount="+allProps.getProperty("apache.threadsperchild."+serverDcProductArch())+"|DbConnCount="+currentConn;
        // Postgres reports the computed memory value; every other database name reports the
        // read-committed snapshot server parameter.
        if((dbName != null) && (dbName.equalsIgnoreCase("postgres"))) {
        	serverinfoString=serverinfoString+"|psqlMemory="+DBPostgresOptimizationUtil.getInstance().getComputedRAMDetails().get("currtMaxMemoryFile2DeciPt");
        } else {
        	serverinfoString=serverinfoString+"|MssqlSnapShot="+SyMUtil.getServerParameter("is_read_committed_snapshot_on");
        }
      	}
      	catch(Exception e) {
      		logger.log(Level.SEVERE, "Exception while serverProfilesSet ", e);
      	}
    	return serverinfoString;	
	}
	
	// Maps the product architecture string to "64bit" if it contains "64" and to "32bit"
	// otherwise, including when it is null.
	private static String serverDcProductArch() throws Exception{
		String dcProductArch = StartupUtil.dcProductArch();
		if (dcProductArch != null && dcProductArch.contains("64")) {
			dcProductArch = "64bit";
		}
		else {
			dcProductArch = "32bit";
		}
		return dcProductArch;
	}
	// Exits with status 1 when asked to and otherwise returns, so the same call serves both the
	// failure and the success path in main.
	private static void showSyntaxAndExit(boolean exit) {
		if(exit) {
			System.exit(1);
		}
	}

	// Returns TRUE or FALSE for whether the database host is virtual, or null on a SQLException.
	// Any other exception inside the try yields FALSE.
	public static Boolean isSQLServerVirtualMachine() {
		boolean isVM = false;
		DataSet ds = null;
		Connection conn = null;
		// The version is read and parsed outside the try, so a null or non-numeric version throws
		// straight to the caller.
		String productVersion = (String) com.me.devicemanagement.onpremise.server.util.DBUtil.getDBServerProperties().get("db.version");
		int majorVersion = Integer.parseInt(productVersion.split("\\.")[0]);
		try {
			conn = getConnection();
			if (majorVersion >= 10) { // major version 10 and higher
				ds = getQueryResult(conn, SQL_SERVER_IS_VIRTUAL_MACHINE);
				if (ds != null && ds.next()) {
					String type = String.valueOf(ds.getValue("virtual_machine_type"));
					// Major version 10 and up reads virtual_machine_type, where "1" means virtual.
					// Older versions search the version banner for hypervisor names instead.
					if(type.equalsIgnoreCase("1")) {
						isVM = true;
					}
					logger.log(Level.INFO, "SQL Server isVM (Major Version >= 10): " + isVM);
				} 
			} else { // older versions: inspect the version string
				ds = getQueryResult(conn, SQL_SERVER_IS_VIRTUAL_MACHINE_OLDER_VERSION);
				if (ds != null && ds.next()) {
					String line = String.valueOf(ds.getValue("version"));
					if (line.contains("Hypervisor") || line.contains("VMware") || line.contains("HVM") || line.contains("VirtualBox") || line.contains("KVM") || line.contains("Virtual")) {
						isVM = true;
					}
					logger.log(Level.INFO, "SQL Server isVM (Major Version < 10): " + isVM);
				}
			}
		}
		catch(SQLException e) {
			logger.log(Level.SEVERE, "Exception in getting SQL Server Virtual machine type", e);
			return null;
		}
		catch (Exception e){
			logger.log(Level.SEVERE, "Exception in getting SQL Server Virtual machine type", e);
		}
		finally{
			try {
				if (ds != null) {
					ds.close();
				}
			} catch (SQLException e) {
				logger.log(Level.SEVERE, "Exception in closing ds in finally block", e);
			}
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				logger.log(Level.SEVERE, "Exception in closing connection in finally block", e);
			}
		}
		return isVM;
	}
	
	// Returns sockets times cores per socket for the database host. It returns -1 when the version
	// is known but older than 13.0.5026, or when the query or parsing fails. It returns -2 in the
	// case described at the final adjustment.
	public static int getSQLServerCoresCount() {
		int coresCount = -1;
		int socketCount = 0;
		int coresPerSocket = 0;
		DataSet ds = null;
		boolean isOlderVersion = true;
		Connection conn = null;
		String productVersion = (String) com.me.devicemanagement.onpremise.server.util.DBUtil.getDBServerProperties().get("db.version");
		try {
			conn = getConnection();
			if (productVersion != null) {
				String[] versions = productVersion.split("\\.");
				int majorVersion = Integer.parseInt(versions[0]);
				int subVersion1 = Integer.parseInt(versions[1]);
				int subVersion2 = Integer.parseInt(versions[2]);
				// Needs at least three dot-separated numbers; "13.0.5026.0" qualifies, "13.0.4001"
				// falls to the older path, and a two-part version throws and yields -1.
				if ((majorVersion == 13 && subVersion1 >= 0 && subVersion2 >= 5026) || (majorVersion > 13)) { 
					// version 13.0.5026 and higher
					ds = getQueryResult(conn, SQL_SERVER_CORE_COUNT);
					isOlderVersion = false;
					if (ds != null && ds.next()) {
						socketCount = Integer.parseInt(String.valueOf(ds.getValue("socket_count")));
						coresPerSocket = Integer.parseInt(String.valueOf(ds.getValue("cores_per_socket")));
						// A socket count of 0 falls back to the per-socket figure; 2 sockets of 4
						// cores give 8.
						coresCount = socketCount == 0 ? coresPerSocket : socketCount * coresPerSocket;
						logger.log(Level.INFO, "SQL Server core Count : {0}", coresCount);
					}
				}
			} else { // version unknown
				ds = getQueryResult(conn, SQL_SERVER_CORE_COUNT);
				if (ds != null && ds.next()) {
					socketCount = Integer.parseInt(String.valueOf(ds.getValue("socket_count")));
					coresPerSocket = Integer.parseInt(String.valueOf(ds.getValue("cores_per_socket")));
					coresCount = socketCount == 0 ? coresPerSocket : socketCount * coresPerSocket;
					logger.log(Level.INFO, "SQL Server core Count : {0}", coresCount);
				}
			}
			
		}

		catch (Exception e){
			logger.log(Level.SEVERE, "Exception in getting SQL Server core count", e);
		}
		finally{
			try {
				if (ds != null) {
					ds.close();
				}
			} catch (SQLException e) {
				logger.log(Level.SEVERE, "Exception in closing ds in finally block", e);
			}
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				logger.log(Level.SEVERE, "Exception in closing connection in finally block", e);
			}
		}
		// isOlderVersion stays true only on the unknown-version path, and a count was read there,
		// so -2 reports that the count came from a host of unknown version.
		if (isOlderVersion && coresCount != -1) {
			coresCount = -2;
		}
		return coresCount;
	}

	// Reads cpu_count from the thread-count query, or returns -1 when there is no row or anything
	// fails.
	public static int getSQLServerThreadsCount() {
		int threadsCount = -1;
		Connection conn = null;
		DataSet ds = null;
		try {
			conn = getConnection();
			ds = getQueryResult(conn, SQL_SERVER_THREAD_COUNT);
			if (ds != null && ds.next()) {
				threadsCount = Integer.parseInt(String.valueOf(ds.getValue("cpu_count")));
				logger.log(Level.INFO, "SQL Server Thread Count : " + threadsCount);
			} 
		}
		catch(SQLException e) {
			logger.log(Level.SEVERE, "Exception in getting SQL Server threads count", e);
		}
		catch(Exception e) {
			logger.log(Level.SEVERE, "Exception in getting SQL Server threads count", e);
		}
		finally {
			try {
				if (ds != null) {
					ds.close();
				}
			} catch (SQLException e) {
				logger.log(Level.SEVERE, "Exception in closing ds in finally block", e);
			}
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				logger.log(Level.SEVERE, "Exception in closing connection in finally block", e);
			}
		}
		return threadsCount;
	}
	
	// Database host RAM in bytes from RAM_IN_BYTES, or -1 when there is no row or on failure.
	public static Long getSQLServerRAMAvailability() {
		Long availRAM = -1L;
		Connection conn = null;
		DataSet ds = null;
		try {
			conn = getConnection();
			ds = getQueryResult(conn, SQL_SERVER_RAM);
			if (ds != null && ds.next()) {
				availRAM = Long.parseLong(String.valueOf(ds.getValue("RAM_IN_BYTES")));
				logger.log(Level.INFO, "SQL Server RAM : " + availRAM);
			} 
		}
		catch(SQLException e) {
			logger.log(Level.SEVERE, "Exception in getting SQL Server RAM", e);
		}
		catch (Exception e){
			logger.log(Level.SEVERE, "Exception in getting SQL Server RAM", e);
		}
		finally {
			try {
				if (ds != null) {
					ds.close();
				}
			} catch (SQLException e) {
				logger.log(Level.SEVERE, "Exception in closing ds in finally block", e);
			}
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				logger.log(Level.SEVERE, "Exception in closing connection in finally block", e);
			}
		}
		return availRAM;
	}
	
	// Database host disk size in bytes from total_bytes, or -1 when there is no row or on failure.
	public static Long getSQLServerHardDiskAvailability() {
		Long diskSpace = -1L;
		Connection conn = null;
		DataSet ds = null;
		try {
			conn = getConnection();
			ds = getQueryResult(conn, SQL_SERVER_HARD_DISK);
			if (ds != null && ds.next()) {
				diskSpace = Long.parseLong(String.valueOf(ds.getValue("total_bytes")));
				logger.log(Level.INFO, "SQL Server Disk Space : " + diskSpace);
			} 
		}
		catch(SQLException e) {
			logger.log(Level.SEVERE, "Exception in getting SQL Server hard disk", e);
		}
		catch (Exception e){
			logger.log(Level.SEVERE, "Exception in getting SQL Server hard disk", e);
		}
		finally {
			try {
				if (ds != null) {
					ds.close();
				}
			} catch (SQLException e) {
				logger.log(Level.SEVERE, "Exception in closing ds in finally block", e);
			}
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				logger.log(Level.SEVERE, "Exception in closing connection in finally block", e);
			}
		}
			return diskSpace;
	}
	
	// Looks up the SQL text by id and runs it on the caller's connection; the caller closes both
	// the DataSet and the connection.
	private static DataSet getQueryResult(Connection connection, int queryID) throws Exception {
		DataSet ds = null;
		String stringSQL = SQLProvider.getInstance().getSQLString(
				queryID, null);
		ds = RelationalAPI.getInstance().executeQuery(stringSQL, connection);
		return ds;
	}
	
	// Returns null when no connection can be obtained, after logging the cause.
	private static Connection getConnection() {
		Connection conn = null;
		try {
			 RelationalAPI relapi = RelationalAPI.getInstance();
			 conn = relapi.getConnection();
			}
			catch (Exception e) {
				logger.log(Level.SEVERE, "Exception in getConnection :", e);	
			}
		return conn;
	} 
	
	@Override
	public void startServer() throws Exception {
		try {
			super.startServer();
		}
		catch(Exception e) {
			logger.log(Level.SEVERE, "unable to start server", e);
		}
	}
	
	// Reads the includes array from the "virtualMachines" JSON value, and falls back to the
	// built-in list when the value is missing or empty, lacks the key, or fails to parse.
	private static JSONArray getVmInclusionList() {
        try {
            CommonUpdatesAPI commonUpdatesAPI = ApiFactoryProvider.getCommonUpdatesAPI();
            String virtualMachinesJsonStr = commonUpdatesAPI.getValue("virtualMachines");

            if (virtualMachinesJsonStr != null && !virtualMachinesJsonStr.isEmpty()) {
                JSONObject virtualMachinesJsonObj = new JSONObject(virtualMachinesJsonStr);
                if (virtualMachinesJsonObj.has("includes")) {
                    return virtualMachinesJsonObj.getJSONArray("includes");
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, e, () -> "Problem while getting vm inclusion list");
        }

        logger.log(Level.INFO, () -> "returning default vm inclusion list");
        // Matching is by substring, so short entries such as "virt" or "ham" also accept longer
        // model names that contain them.
        return new JSONArray(
            new String[] {
                "aws",
                "bhyve",
                "docker",
                "ham",
                "hyperv",
                "ibm_power-kvm",
                "ibm_power-lpar_shared",
                "ibm_power-lpar_dedicated",
                "ibm_systemz",
                "ldoms",
                "linux_vserver",
                "lxc",
                "kvm",
                "lkvm",
                "openstack",
                "openvz",
                "ovirt",
                "parallels",
                "powervm_lx86",
                "qemu",
                "rhev",
                "uml",
                "virt",
                "virtage",
                "virtual",
                "virtualbox",
                "virtualpc",
                "vmm",
                "vmware",
                "xen",
                "xen-dom0",
                "xen-domU",
                "xen-hvm"
        });        
    }

    // Same lookup for the excludes array, with an empty default so that nothing is excluded unless
    // it is configured.
    private static JSONArray getVmExclusionList() {
        try {
            CommonUpdatesAPI commonUpdatesAPI = ApiFactoryProvider.getCommonUpdatesAPI();
            String virtualMachinesJsonStr = commonUpdatesAPI.getValue("virtualMachines");
            if (virtualMachinesJsonStr != null && !virtualMachinesJsonStr.isEmpty()) {
                JSONObject virtualMachinesJsonObj = new JSONObject(virtualMachinesJsonStr);
                if (virtualMachinesJsonObj.has("excludes")) {
                    return virtualMachinesJsonObj.getJSONArray("excludes");
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, e, () -> "Problem while getting vm exclusion list");
        }
        logger.log(Level.INFO, () -> "returning default vm exclusion list");
        return new JSONArray();
    }

    // Case-insensitive substring test that stops at the first matching entry; an empty array
    // always gives false.
    private static boolean isValueContainsInList(String value, JSONArray jsonArray) {
        for (int i = 0; i < jsonArray.length(); i++) {
            if (value.toLowerCase().contains(jsonArray.getString(i).toLowerCase())) {
                logger.log(Level.INFO, "String matches in list {0} contains {1}", new Object[] { value, jsonArray.getString(i) });
                return true;
            }
        }
        return false;
    }
    
    // Deletes conf/ws.modtime before storing websettings.conf, and if that delete fails it skips
    // the write and returns false. Callers in this class ignore the result.
    private static boolean updateTomcatPropFile(Properties tomcatProps) {
    	 
		String wsModifiedTime = System.getProperty("server.home")	+ File.separator	+ "conf"	+ File.separator	+ "ws.modtime";
		File wsModTimeFile = new File(wsModifiedTime);
		boolean storeProperties = true;
		if (wsModTimeFile.exists()){
			if (!wsModTimeFile.delete()){
				logger.log(Level.SEVERE, "Unable to delete ws.modtime, skipped modifying tomcat.dedicatedui.maxthreadconn in websettings.conf, Need to update manually.");
				storeProperties = false;
			}
		}
		if (storeProperties){
			StartupUtil.storeProperties(tomcatProps, System.getProperty("server.home")+websettingsPath);
		}
		return storeProperties;
	}
}
