/*
 * Runs a full PostgreSQL vacuum on the product database and keeps a rolling JSON report of how
 * much it shrank and how long it took. processTask reads JDBC settings from
 * conf/database_params.conf under server.home and decrypts the password before opening its own
 * connection. It then measures the database size in MB, runs VACUUM FULL and then VACUUM ANALYZE,
 * and measures again. Sizes and timestamps from before and after are appended to
 * logs/vacuum_report.json, which is trimmed to the latest 30 entries. Every run closes the
 * connection and records a failure reason ("-" when none) for this class in the shared maintenance
 * tracking data; preChecks always allows the run.
 */
package com.me.dcop.maintenance.task;

import com.me.dcop.maintenance.metrack.MaintenanceMETrackData;
import com.me.dcop.maintenance.metrack.MaintenanceMETrackDataHandler;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.onpremise.webclient.common.SYMClientUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;
import com.zoho.framework.utils.crypto.EnDecryptAES128Impl;
import com.zoho.toolkit.commons.crypto.EnDecrypt;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class PostgresVacuumFullTask implements MaintenanceAPI{

	 public static Logger logger = Logger.getLogger(PostgresVacuumFullTask.class.getName());

	 private static String dbSizeDiffJsonFileName = "vacuum_report.json";
	 /**
	  * Resolved once at class load; if server.home is unset the concatenation yields a path
	  * starting with "null".
	  */
	 public static String dbSizeDiffJsonFilePath = System.getProperty("server.home") + File.separator + "logs" + File.separator + dbSizeDiffJsonFileName;
	 
	 /**
	  * Keys of each report entry that processTask appends to the JSON array.
	  */
	 public static final String BEFORE_VACUUM_DB_SIZE = "before_vacuum_db_size";
	 public static final String AFTER_VACUUM_DB_SIZE = "after_vacuum_db_size";
	 
	 public static final String BEFORE_VACUUM_TIME = "before_vacuum_time";
	 public static final String AFTER_VACUUM_TIME = "after_vacuum_time";
	 
	 public static final String DIFF_DB_SIZE = "diff_db_size";
	 public static final String DIFF_VACUUM_TIME = "diff_vacuum_time";
	 
	@Override
	public Boolean preChecks() {
		// No precondition, so the task always proceeds.
		return true;
	}

	@Override
	public void processTask() {
		Connection conn = null;
		Statement stmt = null;
	    ResultSet rs = null;
	    MaintenanceMETrackData maintenanceMETrackData = MaintenanceMETrackDataHandler.getMaintenanceMETrackData();
	    // Stays "-" unless an exception reaches the outer catch, which replaces it with the
	    // exception message before the finally block records it.
	    String taskFailureReason = "-";
		try{
			  String dbConfFile = System.getProperty("server.home") + File.separator + "conf" + File.separator + "database_params.conf";
			    Properties props = new Properties();
			    FileInputStream fis = null;
			    // A missing or unreadable file only logs a warning, leaving props empty;
			    // getProperty then returns null, and Class.forName(null) throws, which the outer
			    // catch records as the failure.
			    try {
			        if ((new File(dbConfFile)).exists()) {
			            fis = new FileInputStream(dbConfFile);
			            props.load(fis);
			            fis.close();
			        }
			    }
			    catch (Exception ex) {
			        logger.log(Level.WARNING, "Caught exception while loading properties from: " + dbConfFile + " Exception: " + ex);
			    }
			    finally {
			        try {
			            if (fis != null) {
			                fis.close();
			            }
			        }
			        catch (Exception ex2) {
			            logger.log(Level.WARNING, "Caught exception while loading properties from: " + dbConfFile + " Exception: " + ex2);
			        }
			    }
			    final String dbUrl = props.getProperty("url");
			    final String driver = props.getProperty("drivername");
			    Class.forName(driver);
			    EnDecrypt cryptInstance = new EnDecryptAES128Impl();
			    // The AES-128 implementation is installed globally first, so the decrypt call
			    // below uses it.
			    CryptoUtil.setEnDecryptInstance(cryptInstance);
			    String password = props.getProperty("password");
			    password = CryptoUtil.decrypt(password, 2);
			    String username = props.getProperty("username");
			    conn = DriverManager.getConnection(dbUrl,username,password);
			    logger.info("in conn");
			    String databaseName;
			    // When no active DB name is reported, the literal fallback name is queried instead
			    // of the one from SYMClientUtil.
			    String currentDB = DBUtil.getActiveDBName();
			    if (currentDB != null) {
			        databaseName = SYMClientUtil.getDataBaseName();
			    }
			    else {
			        databaseName = "desktopcentral";
			    }
			    stmt = conn.createStatement();
			    rs = stmt.executeQuery("SELECT pg_database_size('"+databaseName+"')");
			    Long dbSize = 0L;
			    while (rs.next()) {
			        // Converts bytes to MB rounded to the nearest whole number, e.g. 1,572,864
			        // bytes / 1048576.0 = 1.5 → 2; if no row came back the size stays 0.
			        dbSize = Math.round(rs.getLong("pg_database_size") / 1048576.0);
			    }
			    logger.info("Starting postgres vacuum full main task, Size of DB = " + dbSize);
			    
			    LocalDateTime beforeVacuumTime = LocalDateTime.now();
			    Long beforeVacuum = dbSize;
			    // PostgreSQL rejects VACUUM inside a transaction block, so this relies on the
			    // connection's default auto-commit mode; ANALYZE runs after FULL so statistics
			    // reflect the rewritten tables.
			    stmt.execute("vacuum full");
			    stmt.execute("vacuum analyze");
			    // Only the first warning's message is logged, even if more are chained.
			    SQLWarning warn = stmt.getWarnings();
			    if (warn != null) {
			        logger.info("vaccum warnings:" + warn.getMessage());
			    }
			    // Re-executing on the same Statement closes the previous ResultSet before this one
			    // replaces it.
			    rs = stmt.executeQuery("SELECT pg_database_size('"+databaseName+"')");
			    while (rs.next()) {
			        dbSize = Math.round(rs.getLong("pg_database_size") / 1048576.0);
			    }
			    logger.info("Completed query execution, DB Size = " + dbSize);
			    Long afterVacuum = dbSize;
			    LocalDateTime afterVacuumTime = LocalDateTime.now();
			    
			    // Report failures are caught here, so they are only logged and never change
			    // taskFailureReason.
			    try {
			    	File file = new File(dbSizeDiffJsonFilePath);
			    	JSONArray pgVacuumJsonArray = new JSONArray();
			    	
			    	if(file.exists()) {
			    		try {
			    			// If the existing report cannot be parsed, the task continues with an
			    			// empty array holding only this run's entry.
			    			pgVacuumJsonArray = FileAccessUtil.secureReadJSONArrayFile(file);
			    		} catch(Exception ex) {
			    			logger.log(Level.WARNING, "Caught exception while converting string to Json Array File path: " + dbSizeDiffJsonFilePath, ex);
			    		}
			    	}
			    	
			    	DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
					Map dbSizeMap = new HashMap();
					dbSizeMap.put(BEFORE_VACUUM_DB_SIZE, beforeVacuum);
					dbSizeMap.put(BEFORE_VACUUM_TIME, dtf.format(beforeVacuumTime));
					dbSizeMap.put(AFTER_VACUUM_DB_SIZE, afterVacuum);
					dbSizeMap.put(AFTER_VACUUM_TIME, dtf.format(afterVacuumTime));
					// Positive when the vacuum shrank the database, e.g. 2048 − 1536 = 512 MB.
					dbSizeMap.put(DIFF_DB_SIZE, beforeVacuum - afterVacuum);
					// Elapsed milliseconds, computed by placing both local times in the system
					// default zone.
					dbSizeMap.put(DIFF_VACUUM_TIME, afterVacuumTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
							- beforeVacuumTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
					pgVacuumJsonArray.put(dbSizeMap);
					List jsonArray = pgVacuumJsonArray.toList();
					// keep only the latest 30 reports
					jsonArray = jsonArray.subList(Math.max(jsonArray.size() - 30, 0), jsonArray.size());
					pgVacuumJsonArray = new JSONArray(jsonArray);
					boolean writeDataInFile = FileAccessUtil.writeDataInFileInServer(dbSizeDiffJsonFilePath,
							pgVacuumJsonArray.toString());
					if (writeDataInFile) {
						logger.log(Level.INFO, "Successfully stored vacuum performance in file: {0}",
								dbSizeDiffJsonFilePath);
					} else {
						logger.log(Level.WARNING, "Failed to store vacuum performance in file: {0}",
								dbSizeDiffJsonFilePath);
						// On a failed write, the whole array is logged so the measurements still
						// appear somewhere.
						logger.log(Level.INFO, "Vacuum performance data: {0}", pgVacuumJsonArray);
					}
			    }catch (Exception e) {
			    	logger.log(Level.SEVERE,"Exception while process Vacuum Performance Analysis",e);
				}
		  }catch (Exception e) {
			logger.log(Level.SEVERE,"Exception while processTask ",e);
			taskFailureReason = e.getMessage();
		  }finally{
			  try{
				  if (conn != null) {
				    	conn.close();
				    }
				    if (stmt != null) {
				    	stmt.close();
				    }
				    if (rs != null) {
				    	rs.close();
				    }
			  }catch(SQLException e1){
				 logger.log(Level.SEVERE,"Exception while closing conn ",e1);
			  }
			  try {
	        	   // Runs after success and failure alike, so each run leaves a reason entry under
	        	   // this class's simple name.
	        	   maintenanceMETrackData.addTaskFailureReason(PostgresVacuumFullTask.class.getSimpleName(), taskFailureReason);
	           }catch(Exception e){
	        	   logger.log(Level.WARNING,"Exception in adding maintenanceMETrackData",e);
	           }
		 }
	}

	@Override
	public void postChecks() {
		
	}

	@Override
	public void interruptHandling() {
		
	}

}
