/*
 * Runs a daily-style global maintenance pass through executeTask, which calls a fixed sequence of
 * cleanup and sync operations on patch, report, duplicate-computer, approval, SoM, deployment and
 * language data, then always invokes the global task listeners. The early steps each sit in their
 * own try, so a failure is logged and the next step still runs. handleAESEncryption and
 * migrateSoMCredentials read SoM parameters and may queue an asynchronous credential task. The
 * process helpers getPostgresVersion, executeCommand and setEnvProps build and start external
 * commands, and updateLanguagesInNetworkTable reconciles stored languages with those of managed
 * computers.
 */
package com.adventnet.sym.server.admin.task;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.activedir.ADDataUpdator;
import com.adventnet.sym.server.admin.CustomGroupUtil;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.admin.DuplicateCompHandler;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.config.ConfigHandler;
import com.adventnet.sym.server.inventory.InvPostPopulationHandler;
import com.adventnet.sym.server.patch.util.PatchSummaryUtil;
import com.adventnet.sym.server.sdp.SDPDCIntegrationutil;
import com.adventnet.sym.server.util.SoMApprovalUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.reports.CustomReportUtil;
import com.me.dc.patch.util.DeploymentUtils;
import com.me.dc.patch.util.PatchUtils;
import com.me.dc.som.core.SoMOnboardUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.devicemanagement.framework.server.task.GlobalTaskHandler;
import com.me.ecp.deployment_policy.util.DeploymentTemplateHandler;
import com.me.uems.patch_mgmt.cleanup_settings.util.PatchStoreCleanupUtil;
import com.me.uems.patch_mgmt.deployment.apd.util.APDUtil;
import com.me.uems.patch_mgmt.deployment.modern_mgmt.util.MacMDMPatchUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implements SchedulerExecutionInterface; the taskProps passed to executeTask are not read, and
 * the only instance state is the logger.
 */
public class DCGlobalTask implements SchedulerExecutionInterface
{

	/**
	 * Returned by toString, so logs and the scheduler show the task under this name.
	 */
	public static final String TASK_NAME = "DCGlobalTask";
	private Logger logger = Logger.getLogger(DCGlobalTask.class.getName());

	public DCGlobalTask(){
		logger.log(Level.INFO,"DCGlobalTask() instance created.");
	}


	@Override
	public void executeTask(Properties taskProps) {

		// Captured once at the start of the run and reused as the base of the one-day window for
		// MDM auto-approval at the end.
		Long currTime = new Long(System.currentTimeMillis());
		logger.log(Level.INFO,"DCGlobalTask Task is invoked at "+SyMUtil.getDate(currTime.longValue()));
		try{
			try {
				logger.log(Level.INFO, "DeletedPatchStatusCleanup Task Initiated");
				PatchSummaryUtil.getInstance().DeletedPatchStatusCleanup();	        	
	        }catch (Exception ex) {
	            logger.log(Level.WARNING, "Caught exception while Cleaning the Patch Store ",ex);
	        }

			try {
	            CustomReportUtil cru = new CustomReportUtil();
	            cru.deleteTempCustomReport();
	        }
	        catch (Exception ee) {
	            logger.log(Level.WARNING, "Caught exception while cleaning up for Temporary CustomReportView  DCGlobalTask", ee);
	        }


			try {
	       		// Duplicate-computer removal runs only when this SoM parameter resolves to true;
	       		// Boolean.TRUE is passed as the fallback value.
	       		boolean duplicateRemovalEnabled = (boolean) SoMUtil.getOrDefaultSoMParamValue("DUPLICATE_REMOVAL_ENABLED",Boolean.TRUE,Boolean.class);
	       		if(duplicateRemovalEnabled)
				{
					DuplicateCompHandler.getInstance().removeDuplicateComputer();
	       		}
	       	} catch (Exception e) {
	            logger.log(Level.WARNING, "Caught exception while cleaning up duplicate computer  DCGlobalTask",e);
	       	}

			try{
				DeploymentUtils.getInstance().updateTestGroupTargets();
			}catch(Exception e){
				logger.log(Level.WARNING, "Caught exception while cleaning up Out of Scope computer  DCGlobalTask",e);
			}

			try{
				// Approved/declined cleanup is skipped on a summary instance.
				if (!SyMUtil.isSummaryInstance()){
					SoMApprovalUtil.getInstance().cleanApprovedDeclinedEntries();
					logger.log(Level.INFO,"Clean Approved declined entries task completed");
				}
			}catch(Exception e){
				logger.log(Level.WARNING, "Caught exception while cleaning Approved/declined entries in DCGlobalTask",e);
			}

			try{
				// Approval alerts go out only on a non-summary instance whose mail server is
				// configured.
				if (!SyMUtil.isSummaryInstance() && ApiFactoryProvider.getMailSettingAPI().isMailServerConfigured()) {
					SoMApprovalUtil.getInstance().sendNotificationAlertForSoMApproval();
					logger.log(Level.INFO,"Send approval alert task completed");
				}
				else{
					logger.log(Level.WARNING,"Quiting sendNotificationAlertForSoMApproval task as mail Server Not enabled.");
				}
			}catch(Exception e){
				logger.log(Level.WARNING, "Caught exception while Sending notification alert for approval",e);
			}

			try {
				// Failures here are logged at INFO to the SoM logger rather than the class logger.
				handleAESEncryption();
			} catch (Exception exception){
				SyMLogger.getSoMLogger().log(Level.INFO,"Exception in handleAESEncryption ",exception);
			}

			try{
				// These four calls share one try, so if one throws, the calls after it in this
				// block are skipped for this run.
				SoMUtil.getInstance().scheduledCleanUpForDeletedComputer();
				SoMOnboardUtil.getInstance().cleanupOldActionReqFeedbacks();
				SoMOnboardUtil.getInstance().showSoMMessagesByMonthly();
				SoMApprovalUtil.cleanupExpiredMDMDeviceTokens();
			}catch(Exception ex){
				logger.log(Level.WARNING, "Caught exception while cleaning up DeletedComputer table entries and the xml files in DCGlobalTask : ",ex);
			}

			try{
				// The smart adviser task is queued only on a DC, non-SAS setup with smart-adviser
				// redirection enabled.
				if(CustomerInfoUtil.isDC() && !CustomerInfoUtil.isSAS() && SoMUtil.getInstance().isSmartAdvRediretionEnabled()){
					updateSmartAdviserStatus();
				}
			}catch(Exception ex){
				logger.log(Level.WARNING, "Caught exception while triggering smart adviser task in DCGlobalTask",ex);
			}


			try {
				logger.log(Level.INFO, "Started Deleting BranchToDomainREl...");
				SoMUtil.getInstance().deleteBranchDomainRelForAllCustomers();
				logger.log(Level.INFO, "Completed Deleting BranchToDomainREl...");
			} catch (Exception e) {
				logger.log(Level.INFO, "Exception occurred while  Deleting BranchToDomainREl...");
			}
			
			// From this step on, calls are not guarded one by one: the first exception skips every
			// remaining step, including the MDM auto-approval, and lands in the outer catch.
			new ConfigHandler();
			APDUtil.processForExpiredApdCollections();
			 
			logger.log(Level.INFO,"deleteNotAliveDeploymentPolicies() is going to execute from DCGlobalTask...");//No I18N
	    	DeploymentTemplateHandler.getInstance().deleteNotAliveDeploymentPolicies();
			
	    	logger.log(Level.INFO,"regenerateJsonAndMetaDataForCGs() is going to execute from DCGlobalTask ");
			CustomGroupUtil.regenerateJsonAndMetaDataForCGs();

			PatchStoreCleanupUtil.getInstance().cleanupUploadedPatches();
			
			logger.log(Level.INFO, "End of executeTask() from instance of DCGlobalTask");
			SDPDCIntegrationutil.updateComputerSummary();
			ADDataUpdator.getInstance().updateViewCountSummary();
			InvPostPopulationHandler.firstTimeTechSW();
			SyMUtil.updatePayloadValidation();
			
			MacMDMPatchUtil.getInstance().cleanupMDMPatchResTableByExpTime();
			updateLanguagesInNetworkTable();
			PatchUtils.deleteUnmapppedCollectionPatch();
			// Passes currTime minus 24*60*60*1000 = 86,400,000 ms, one day before this run began;
			// a run starting at 1,000,000,000,000 passes 999,913,600,000. The int product fits
			// without overflow.
			SoMApprovalUtil.getInstance().autoApproveMDMEnrolledComputersForAllCustomers(currTime - (24*60*60*1000));
		}
		catch(Exception e){
			logger.log(Level.SEVERE, "Exception while Executing DCGlobalTask",e);
		}finally {
			GlobalTaskHandler.getInstance().invokeGlobalTaskListeners();
			logger.log(Level.INFO, "End of executeTask() from instance of DCGlobalTask");
		}
	}

	/**
	 * Does work only when AES_ENC_TIME holds a timestamp more than 90 days old; an absent or empty
	 * value becomes -1 and skips everything, while a non-numeric value makes Long.parseLong throw
	 * to the caller.
	 */
	private void handleAESEncryption() {
		String updateTimeStr = SoMUtil.getSoMParameter("AES_ENC_TIME");
		// For example, AES_ENC_TIME = 1,000,000,000,000 qualifies once the clock passes
		// 1,000,000,000,000 + 7,776,000,000 = 1,007,776,000,000.
		long updatedTime = (updateTimeStr != null && !updateTimeStr.isEmpty()) ? Long.parseLong(updateTimeStr) : -1l ;
		// 3 months = 90 days = 7776000000 ms
		if (updatedTime != -1l && (updatedTime + 7776000000l) < System.currentTimeMillis())
		{
			String isOldAgentBinariesUsedStr = SoMUtil.getSoMParameter("isOldAgentBinariesUsed");
			// A missing, empty or "EncryptionChanged" value yields false; anything else goes
			// through Boolean.parseBoolean, so only "true" in any letter case yields true.
			Boolean isOldAgentBinariesUsed = (isOldAgentBinariesUsedStr != null && !isOldAgentBinariesUsedStr.isEmpty() && !isOldAgentBinariesUsedStr.equalsIgnoreCase("EncryptionChanged")) ? Boolean.parseBoolean(isOldAgentBinariesUsedStr) : Boolean.FALSE.booleanValue() ;
			if(isOldAgentBinariesUsed) {
				// The flag is cleared to false only after every agent reports upgraded; otherwise
				// it stays set and is rechecked next time.
				if(SoMUtil.getInstance().isAllAgentsUpgraded()) {
					SoMUtil.updateSoMParameter("isOldAgentBinariesUsed", String.valueOf(Boolean.FALSE));
				}
			}
			// Runs whenever the 90-day condition holds, whatever the agent flag is.
			migrateSoMCredentials();
		}

	}

	/**
	 * Queues SoMPasswordEncryptionHandlerTask on the somAsynchPool only when CHANGE_AES_ENC equals
	 * "true" ignoring case; each qualifying call queues it again while the flag stays true. Errors
	 * are logged at INFO and not rethrown.
	 */
	private void migrateSoMCredentials(){
		try{
			String changeAesEncFlag=SoMUtil.getSoMParameter("CHANGE_AES_ENC");
			if(changeAesEncFlag !=null && changeAesEncFlag.equalsIgnoreCase("true")) {
				HashMap taskInfoMap = new HashMap();
				taskInfoMap.put("taskName", "SoMPasswordEncryptionHandlerTask");
				Properties taskProp = new Properties();
				ApiFactoryProvider.getSchedulerAPI().executeAsynchronously("com.me.galderel.som.task.SoMPasswordEncryptionHandlerTask", taskInfoMap, taskProp, "somAsynchPool");
			}
		}catch(Exception exception){
			logger.log(Level.INFO,"Exception in migrating SoM credentials ",exception);
		}
	}

	@Override
	public String toString()
	{
		return TASK_NAME;
	}

	/**
	 * Runs "<pg_Home>/bin/postgres -V" (".exe" added on Windows), e.g. "/opt/pg/bin/postgres -V"
	 * on Linux, and returns the first line of its standard output, or null if there is none. The
	 * exit code is logged but not checked.
	 */
	public String getPostgresVersion(String pg_Home) throws IOException, InterruptedException {
		logger.info("Getting current version using 'postgres' binary.");
		boolean isWindows = isWindows();
		List<String> commandList = new ArrayList<>();
		Path postgresPath = Paths.get(pg_Home, "bin", "postgres" + (isWindows ? ".exe" : ""));
		commandList.add(postgresPath.toString());
		commandList.add("-V");
		Process postgresProcess = null;
		BufferedReader br = null;
		try {
			postgresProcess = executeCommand(commandList, null, null);
			br = new BufferedReader(new InputStreamReader(postgresProcess.getInputStream()));
			// Only the first output line is read before waiting for the process to exit.
			String ipStream = br.readLine();
			int waitFor = postgresProcess.waitFor();
			logger.log(Level.INFO, "postgresProcess waitFor :: {0}", waitFor);
			logger.log(Level.INFO, "Returning version {0}", ipStream);
			return ipStream;
		} finally {
			if(br != null) {
				br.close();
			}
			// The finally block closes the reader and destroys the process whether or not reading
			// succeeded.
			if(postgresProcess != null) {
				postgresProcess.destroy();
			}
		}
	}


	/**
	 * Matches "windows" anywhere in the trimmed, lower-cased os.name, using the ENGLISH locale so
	 * the lower-casing does not vary with the default locale.
	 */
	private static boolean isWindows() {
		String osName = System.getProperty("os.name").trim().toLowerCase(Locale.ENGLISH);
		return osName.indexOf("windows") >= 0;
	}

	/**
	 * Shortcut that never writes ext.sh and always starts the command directly.
	 */
	public Process executeCommand(List<String> commandList, Properties envProps, File directoryPath) throws IOException {
		return executeCommand(commandList, envProps, directoryPath, false, true);
	}
	
	/**
	 * writeToFile applies only off Windows; on Windows the command always runs directly, ignoring
	 * both flags.
	 */
	public Process executeCommand(List<String> commandList, Properties envProps, File directoryPath,
			boolean writeToFile, boolean executeCmd) throws IOException {
		boolean isWindows = isWindows();
		if (writeToFile && !isWindows) {
			// The script is ext.sh directly under the server.home directory.
			File extFile = new File(new File(System.getProperty("server.home")).getAbsolutePath() + File.separator + "ext.sh");
			logger.log(Level.INFO, "Writing comman to ext.sh file ::: {0}", commandList);
			RandomAccessFile f =  new RandomAccessFile(extFile.getAbsolutePath(),"rw");
			// The file is opened without truncation; a non-empty file first gets a line separator
			// so each call's command sits on its own line and the file keeps growing.
			if (extFile.length() != 0) {
				f.seek(extFile.length());
				f.write(System.getProperty("line.separator").getBytes());
			}
			// Each argument is written followed by one space, so ["ls", "-l"] becomes "ls -l ".
			for (String cmd : commandList) {
				f.write(cmd.toString().getBytes());
                f.write(" ".getBytes());
			}
			f.close();
			// When executeCmd is true, "sh ext.sh" runs every line written so far, not only this
			// command; when false the method returns null, which callers must handle.
			if(executeCmd) {
				logger.info("Executing all commands in ext.sh ");
				List<String> extCmdList = new ArrayList<>();
				extCmdList.add("sh");
				extCmdList.add(extFile.getAbsolutePath());
				logger.log(Level.INFO, "Command to be executed ::: {0}", extCmdList);
				ProcessBuilder processBuilder = new ProcessBuilder(extCmdList);
				// Unlike the direct branch, directory is set even when null, which ProcessBuilder
				// treats as the current working directory.
				processBuilder.directory(directoryPath);
				setEnvProps(processBuilder, envProps);
				return processBuilder.start();
			}
			return null;
		} else {
			logger.log(Level.INFO, "Command to be executed ::: {0}", commandList);
			ProcessBuilder processBuilder = new ProcessBuilder(commandList);
			if(directoryPath != null) {
				processBuilder.directory(directoryPath);
			}
			setEnvProps(processBuilder, envProps);
			return processBuilder.start();
		}
	}

	/**
	 * Copies each property into the child's environment, replacing any inherited variable of the
	 * same name; a null Properties leaves the inherited environment as is. Keys are cast to
	 * String, so a non-String key throws ClassCastException.
	 */
	public void setEnvProps(ProcessBuilder processBuilder, Properties envVariables) {
		if(envVariables != null) {
			Map<String, String> environment = processBuilder.environment();
			Enumeration<Object> keys = envVariables.keys();
			while(keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				environment.put(key, envVariables.getProperty(key));
			}
		}
	}
	
	/**
	 * Queues SmartAdviserTask asynchronously with the task name and the current time as its
	 * schedule time.
	 */
	private void updateSmartAdviserStatus(){
		HashMap taskInfoMap = new HashMap();
		taskInfoMap.put("taskName", "UpdateSmartAdviser");
		taskInfoMap.put("schedulerTime", System.currentTimeMillis());
		ApiFactoryProvider.getSchedulerAPI().executeAsynchronously("com.adventnet.sym.server.admin.task.SmartAdviserTask", taskInfoMap, new Properties());
	}
	
	/**
	 * Collects the distinct languages of managed computers, removes LanguagesInNetwork rows whose
	 * language is not among them, and deletes PatchStoreLocation rows chosen by status and the
	 * managed-language list.
	 */
	public void updateLanguagesInNetworkTable() throws Exception {
	        DataSet resultDS = null;
	        Connection con = null;
	        try	{
	            logger.log(Level.INFO, "Going to update languages in network with the languages of the managed computers");
	            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PatchMgmtOSInfo"));
	            // Joins each OS-info row to its ManagedComputer by RESOURCE_ID, restricted to
	            // MANAGED_STATUS 61.
	            Criteria joinCriteria = new Criteria(Column.getColumn("PatchMgmtOSInfo", "RESOURCE_ID"), Column.getColumn("ManagedComputer", "RESOURCE_ID"), 0).and(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), (Object)61, 0));
	            Join join = new Join("PatchMgmtOSInfo", "ManagedComputer", joinCriteria, 2);
	            selectQuery.addJoin(join);
	            selectQuery.addSelectColumn(Column.getColumn("PatchMgmtOSInfo", "LANGUAGEID").distinct());
	            con = RelationalAPI.getInstance().getConnection();
	            resultDS = RelationalAPI.getInstance().executeQuery(selectQuery, con);
	            final List<Integer> managedLanguages = new ArrayList<>();
	            while (resultDS.next()) {
	                // Values are cast to Integer, matching the Integer compared with contains
	                // below.
	                managedLanguages.add((Integer)resultDS.getValue(1));
	            }
	            // Loads LanguagesInNetwork rows filtered by a LANGUAGEID criterion against 0.
	            DataObject languageInNetworkDO = SyMUtil.getPersistence().get("LanguagesInNetwork", new Criteria(Column.getColumn("LanguagesInNetwork", "LANGUAGEID"), (Object)0, 1));
	            Iterator<Row> languageInNetworkRows = languageInNetworkDO.getRows("LanguagesInNetwork");
	            while (languageInNetworkRows.hasNext()) {
	                Row row = languageInNetworkRows.next();
	                Integer langId = (Integer)row.get("LANGUAGEID");
	                if (!managedLanguages.contains(langId)) {
	                    languageInNetworkRows.remove();
	                    languageInNetworkDO.updateRow(row);
	                }
	            }
	            // Writes the removals from the DataObject back to the database in one update.
	            DataAccess.update(languageInNetworkDO);
	            // The delete combines STATUS_ID 223 with a LANGUAGEID criterion over the
	            // managed-language array.
	            DeleteQuery dQuery = (DeleteQuery)new DeleteQueryImpl("PatchStoreLocation");
	            Criteria statusCriteria = new Criteria(Column.getColumn("PatchStoreLocation", "STATUS_ID"), (Object)223, 0);
	            Criteria langCriteria = new Criteria(Column.getColumn("PatchStoreLocation", "LANGUAGEID"), (Object)managedLanguages.toArray(), 9);
	            Criteria delcriteria = statusCriteria.and(langCriteria);
	            dQuery.setCriteria(delcriteria);
	            DataAccess.delete(dQuery);
	        }
	        catch (Exception e) {
	            // Any failure is wrapped and rethrown; in executeTask it skips the two remaining
	            // steps and reaches the outer catch.
	            throw new Exception("Error occurred when updating languages in network", e);
	        }
	        finally {
	            // The finally block closes the dataset and connection opened for the select even
	            // when the query or update fails.
	            if (resultDS != null) {
	                resultDS.close();
	            }
	            if (con != null) {
	                con.close();
	            }
	        }
	    }
}
