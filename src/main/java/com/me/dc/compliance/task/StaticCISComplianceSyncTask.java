/*
 * Runs a sync of the CIS compliance content database in two calls on one instance.
 * updateTaskDetailsPreDownload turns task properties into a PatchDBSyncBean, records who started
 * the sync and whether it is scheduled or manual, and marks a scheduled task row RUNNING.
 * performStaticSync takes that bean and guards the run with the "cis" running flag. It may first
 * wipe the CISCrawler tables, and it downloads the required files unless proxyType is 3. It then
 * calls downloadSQLData, which fetches the meta XML, syncs cis-details followed by chains of
 * Windows and Linux modules, writes the outcome to report parameters and clears temp folders.
 */
package com.me.dc.compliance.task;

import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.crawler.DBCrawlerSyncUtil;
import com.adventnet.sym.server.crawler.DBSyncDownloadUtil;
import com.adventnet.sym.server.crawler.DBSyncHandler;
import com.adventnet.sym.server.crawler.util.SyncModule;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.message.MessageBoard;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.swpackage.PackageCRSStatusListenerImp;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.message.MessageProvider;
import com.me.dc.compliance.core.utils.ComplianceSummaryUtil;
import com.me.dc.compliance.core.utils.ComplianceUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.downloadmgr.DownloadManager;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.uems.patch_mgmt.common.factory.PatchAPIFactoryProvider;
import com.me.uems.patch_mgmt.task.PatchDBSyncBean;
import com.me.uems.patch_mgmt.task.UpdateDBTaskUtil;

import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The fields carry state between calls: performStaticSync assigns syncHandler and taskId, and
 * downloadSQLData uses syncHandler without setting it, so downloadSQLData only works when reached
 * through performStaticSync.
 */
public class StaticCISComplianceSyncTask {
	private static Logger logger = Logger.getLogger("ComplianceLogger");
	private static Logger crsLogger = Logger.getLogger("CRSLogger");
	/**
	 * Holds an I18N key for a skip or failure remark; the catch in downloadSQLData replaces it
	 * with a resolved message plus the exception text.
	 */
	private String remarks = "";
	/**
	 * Null on a fresh instance, so the Long "taskId" property is honoured on the first call; once
	 * performStaticSync has assigned it, that property is ignored on a reused instance.
	 */
	private Long taskId = null;
	private DBSyncHandler syncHandler = null;
	/**
	 * Taken from the bean in downloadSQLData, which adds the cis-details status under the key
	 * "cis-details", and written back to the bean at the end of that method.
	 */
	private HashMap<String,Integer> moduleSyncStatusCollector;
	public static boolean isSyncRunning = false;
	
	/**
	 * Serves both the bulk file download in performStaticSync and the meta XML fetch in
	 * downloadSQLData.
	 */
	DBSyncDownloadUtil dbSyncDownloadUtil = new DBSyncDownloadUtil();
	
	/**
	 * Builds the bean from loosely typed properties. "taskID" must be a String and is parsed,
	 * while "taskId" must already be a Long. When both are present and taskId is null, the Long
	 * wins because it is applied second; for example, {"taskID":"42","taskId":7L} gives a task id
	 * of 7.
	 */
	public PatchDBSyncBean updateTaskDetailsPreDownload(Properties taskProps){
		
		PatchDBSyncBean dbSyncProps = new PatchDBSyncBean();
				
		dbSyncProps.setTime(System.currentTimeMillis());
		
        if(taskProps.get("taskID")!=null){
        	dbSyncProps.setTaskID(Long.valueOf((String)taskProps.get("taskID")));
        }

        if(taskProps.get("taskId")!=null && taskId==null){
        	dbSyncProps.setTaskID((Long)taskProps.get("taskId"));
        }
        
        // Must be a Boolean when present, or the cast fails. Only true sets the flag; otherwise it
        // stays unset and the manual branch below is taken.
        if(taskProps.get("isScheduledMode")!=null && (Boolean)taskProps.get("isScheduledMode")){
        	dbSyncProps.setIsSchModeStr("true");
        }
        
        if(taskProps.get("userName")!=null){
        	dbSyncProps.setUserName((String)taskProps.get("userName"));
        }else{
        	// A fallback name when none is given; it is also what gets stored as the recent sync
        	// user below.
        	dbSyncProps.setUserName("DC-SYSTEM-USER");//No I18N
        }
        
        // Presence alone counts, so even a value of false or "false" marks this as a local update.
        if(taskProps.get("isLocalDBUpdate") != null){
        	dbSyncProps.setIsLocalDBUpdate("true");
        }
        
        if(taskProps.get("msgListner") != null){
        	dbSyncProps.setMsgListner((PackageCRSStatusListenerImp)taskProps.get("msgListner"));
        }
        
        // Written before the scheduled/manual split, so the user is recorded even if updating the
        // task row fails.
        SyMUtil.updateSyMParameter("recent_cis_db_sync_done_by", dbSyncProps.getUserName()); //No I18N
        
        String isSchModeStr = dbSyncProps.getIsSchModeStr();
		
        if(isSchModeStr!=null && isSchModeStr.equalsIgnoreCase("true")){
        	
        	// Loads the TaskDetails row by task id and sets it to RUNNING. Any exception,
        	// including a null task id, is logged and swallowed, which also skips the sync type
        	// and start time parameters for this run.
        	try {
				Persistence persistenceAPI = SyMUtil.getPersistence();
				Row theRow = new Row("TaskDetails"); //No I18N
				theRow.set("TASK_ID", dbSyncProps.getTaskID()); //No I18N
				
				DataObject pmTaskDetailsDO = persistenceAPI.get("TaskDetails", theRow); //No I18N
				Row pmTaskDetailsRow = pmTaskDetailsDO.getFirstRow("TaskDetails"); //No I18N
				String status = "RUNNING"; //No I18N
				// A fresh clock reading for the task row, separate from the bean time set earlier,
				// which is what the start-time parameter stores.
				Long startTime = new Long(System.currentTimeMillis());
				
				pmTaskDetailsRow.set("STATUS", status); //No I18N
				pmTaskDetailsRow.set("STARTTIME", startTime); //No I18N
				pmTaskDetailsRow.set("REMARKS", ""); //No I18N
				
				pmTaskDetailsDO.updateRow(pmTaskDetailsRow);
				persistenceAPI.update(pmTaskDetailsDO);
				
				SyMUtil.updateSyMParameter("recent_cis_db_sync_type", "dc.common.SCHEDULE"); //No I18N;
		        SyMUtil.updateSyMParameter("recent_cis_db_sync_start_time", dbSyncProps.getTime().toString()); //No I18N;
		        
		        logger.log(Level.INFO,"This is Scheduled CIS DB Update with taskid ::"+ dbSyncProps.getTaskID()); //No I18N
			} catch (Exception ex) {
				logger.log(Level.INFO,"Exception : ", ex); //No I18N
			}
		}
		else{
			
			//For Manual download
			SyMUtil.updateSyMParameter("recent_cis_db_sync_type", "dc.common.MANUAL"); //No I18N;
	        SyMUtil.updateSyMParameter("recent_cis_db_sync_start_time", dbSyncProps.getTime().toString()); //No I18N;
	        logger.log(Level.INFO,"This is Manual CIS DB Update."); //No I18N
			
		}
		
		String isScanStr = null;
		// Must be a String when present. Boolean.valueOf gives true only for "true" in any case,
		// and false for null or any other text.
		if(taskProps.get("isScan") != null){
			isScanStr = (String)taskProps.get("isScan");
		}
		dbSyncProps.setScan(Boolean.valueOf(isScanStr));
		
		return dbSyncProps;
    }
	
	/**
	 * Returns the same bean enriched with download and sync results. Every exit path, including
	 * the outer catch, passes through the finally, which leaves updateRunning FALSE.
	 */
	public PatchDBSyncBean performStaticSync(PatchDBSyncBean dbSyncProps) {
		syncHandler = DBSyncHandler.getInstance();
		// Points the handler's public status map at the bean's map, so statuses the handler
		// records land in the bean.
		syncHandler.moduleSyncStatusCollector = dbSyncProps.getModulesExecutionStatus();
		Long lastSyncTime=null;
    	String userName = dbSyncProps.getUserName();
    	String updateType = "CISDBUpdate"; //No I18N
    	taskId = dbSyncProps.getTaskID();
    	int proxyType = DownloadManager.getInstance().proxyType;
    	// Starts non-zero. With proxyType 3 the download is skipped and the value stays as is, but
    	// the check below also tests proxyType, so that case still proceeds to downloadSQLData.
    	int downloadStat = 10008;
        try{
             lastSyncTime = ComplianceSummaryUtil.getInstance().getPrevSyncTime();
            dbSyncProps.setLastSyncTime(lastSyncTime);
            // A previous sync time of -1 triggers a full wipe of the CISCrawler tables after the
            // DB version is updated, but only when no other "cis" sync holds the flag. The finally
            // clears the flag even if the wipe throws.
            if(lastSyncTime == -1 && !PatchAPIFactoryProvider.getCISDBSyncApi().isSyncRunning("cis")){
                PatchAPIFactoryProvider.getCISDBSyncApi().setSyncRunning("cis",true);
                try {
                syncHandler.updateDBVersionForCISModules();
                    logger.log(Level.SEVERE,"Last sync time is -1. Hence going to delete all table"); //No I18N
                    PatchAPIFactoryProvider.getCISDBSyncApi().deleteAllTablesInModule("CISCrawler");
                } finally {
                PatchAPIFactoryProvider.getCISDBSyncApi().setSyncRunning("cis",false);
                }
            }
            try {
                // If another run holds the flag, nothing is downloaded; the run is reported as
                // COMPLETED with the "some other process" remark and marked skipped.
                if (!PatchAPIFactoryProvider.getCISDBSyncApi().isSyncRunning("cis")) {
                    PatchAPIFactoryProvider.getCISDBSyncApi().setSyncRunning("cis",true);
                    dbSyncProps.setUpdateRunning(Boolean.TRUE);
                    SyncModule.getInstance().setDownloadsFolder(updateType);
                    if(proxyType != 3) {
                    	downloadStat = dbSyncDownloadUtil.downloadAllRequiredFiles(updateType, dbSyncProps);
                    }
                    // On a failed download, downloadSQLData is not called. The run is marked
                    // skipped and the failure message is surfaced, through the patch sync API on
                    // SAS and by unhiding the message otherwise.
                    if(downloadStat != 0 && proxyType != 3) { // Fail. Report to UI
                        dbSyncProps.setStaticSyncSkipped(Boolean.TRUE);
                        logger.info("Download failed , Hence stop DB Sync task");
                        if(CustomerInfoUtil.isSAS()) {
                        	PatchAPIFactoryProvider.getPatchDBSyncApi().sendPatchDbSyncFailMsg(null,"CIS_DB_SYNC_FAILED",true);
                        }else {
                            MessageProvider.getInstance().unhideMessage("CIS_DB_SYNC_FAILED");
                        }
                    }else {
                        dbSyncProps = downloadSQLData(dbSyncProps);
                    }
                    // Clears the flag on the normal path; if anything above throws, onException
                    // clears it instead.
                    PatchAPIFactoryProvider.getCISDBSyncApi().setSyncRunning("cis",false);
                } else {
                    remarks = "dc.patch.updatedb.Currently_some_other_process_is";//No I18N
                    // The properties returned here are not kept; the call is made for its effect
                    // only.
                    UpdateDBTaskUtil.getInstance().getUpdateDetailsProp(dbSyncProps.isScan(), "COMPLETED", true,I18N.getMsg(remarks, new Object[0]), userName); //No I18N
                    dbSyncProps.setStaticSyncSkipped(Boolean.TRUE);
                }
            } catch (Exception excep) {
                onException(excep, userName);
                dbSyncProps.setUpdateRunning(Boolean.FALSE);
            }
            // Reset after both success and a failure caught by the inner catch. An exception
            // thrown before the inner try, for example from getPrevSyncTime, skips this and goes
            // to the outer catch.
            DBCrawlerSyncUtil.updateStaticCrawlerParam("cis_sql_sync_inprogress", "false"); //No I18N
            Boolean isScan = dbSyncProps.isScan();
            // For scans the MessageBoard listener is left in place; otherwise the listener
            // registered under taskId is removed.
            if (isScan != null && isScan) {
                logger.log(Level.INFO,"Send to Message Board"); //No I18N
            } else {
                logger.log(Level.INFO,"Removing the MessageBoard Listener "); //No I18N
                if(taskId!=null ) {
                    MessageBoard.getInstance().removeListener(taskId);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Caught exception from UpdateDBTask:", ex); //No I18N
            return dbSyncProps;
        } finally {
            // Forces updateRunning to FALSE even after a successful run set it TRUE, so callers
            // always see FALSE on return.
            dbSyncProps.setUpdateRunning(Boolean.FALSE);
            // Thread locals are cleared only on non-cloud platforms.
            if(!PatchAPIFactoryProvider.getPatchDBSyncApi().isCloudPlatform()){//No I18N
                SyncModule.getInstance().clearThreadLocals();
            }
        }
        
		return dbSyncProps;

	}
	
	/**
	 * Works on the temp folder set to "cisCompliance". Only the combined cis-details and
	 * production-server status decides overall success; Windows and Linux statuses go into
	 * separate bean fields.
	 */
	private PatchDBSyncBean downloadSQLData(PatchDBSyncBean dbSyncProps) {
		HashMap lastReleaseTimeMap = new HashMap();
        Properties prop = new Properties();
        PatchUtil patchUtil = PatchUtil.getInstance();
        ComplianceSummaryUtil ppmUtil = ComplianceSummaryUtil.getInstance();
        DataInputStream in = null;
        PackageCRSStatusListenerImp msgListner = dbSyncProps.getMsgListner();
        // Only a case-insensitive "true" counts; updateTaskDetailsPreDownload always stores
        // exactly that value.
        boolean isLocalDBUpdate=dbSyncProps.getIsLocalDBUpdate()!=null && dbSyncProps.getIsLocalDBUpdate().equalsIgnoreCase("true");
        // Stays -1 unless the meta XML download succeeds.
        int completeExecutionStatus = -1;
        List syncList = new ArrayList();
        
        String cislastReleaseTime = DBCrawlerSyncUtil.getInstance().getStaticCrawlerParam("CIS_LAST_RELEASE_TIME");
        Properties syncResult = new Properties();
        // Captured before any change, so the finally can restore the base URL after a local
        // update.
        String externalCrsBaseUrl = ApiFactoryProvider.getUtilAccessAPI().getCrsBaseUrl();
        String localCrsBaseUrl = DBCrawlerSyncUtil.getCrawlerParam("localCrsBaseUrl");
        moduleSyncStatusCollector = dbSyncProps.getModulesExecutionStatus();
		try {
            // When the crawler parameter is absent, the release time is taken as the maximum
            // TIMESTAMP in CISPolicyDetails and persisted, so later runs read the stored
            // parameter. If that maximum is null the map stays empty, and exceptions are printed
            // and ignored.
            if(cislastReleaseTime==null){
               Long cislastReleasedTime  = null;
                patchUtil = PatchUtil.getInstance();
                cislastReleasedTime = (Long) patchUtil.getMaxOfValue(new SelectQueryImpl(Table.getTable("CISPolicyDetails")), "CISPolicyDetails", "TIMESTAMP", null);
                if (cislastReleasedTime != null) {
                    DBCrawlerSyncUtil.getInstance().updateStaticCrawlerParam("CIS_LAST_RELEASE_TIME",cislastReleasedTime.toString());
                    lastReleaseTimeMap.put("CIS_LAST_RELEASE_TIME", cislastReleasedTime.toString());
                }
                
            }else{
                 lastReleaseTimeMap.put("CIS_LAST_RELEASE_TIME", cislastReleaseTime);
            }
         }catch(Exception ex){
                ex.printStackTrace();
         }
         dbSyncProps.setLastReleaseTimeMap(lastReleaseTimeMap);
         
         try{
             // A local update clears the proxy settings with empty properties and points
             // STATIC_FILE_SERVER_BASE_URL at the local CRS URL when one is configured.
             if(isLocalDBUpdate){
                 DownloadManager dwnManager = DownloadManager.getInstance();
                 Properties emptyprops = new Properties();
                 dwnManager.setProxyConfiguration(emptyprops);
                 if(localCrsBaseUrl != null){
                     SyMUtil.updateSyMParameter( "STATIC_FILE_SERVER_BASE_URL", localCrsBaseUrl); //No I18N
                 }
             }

             syncHandler.initSynchHnd("CISDBUpdate");
             int proxyType = DownloadManager.getInstance().proxyType;
         	 SyncModule.getInstance().setTempFolder("cisCompliance");

             // Outside proxyType 3 the temp folder is cleared before reuse. With proxyType 3 the
             // CISCrawler tables are wiped instead, after the DB version is updated.
             if(proxyType != 3) {
            	 PatchAPIFactoryProvider.getPatchDBSyncApi().deleteTempFolder(SyncModule.getInstance().getTempFolder());
             }else {
                 syncHandler.updateDBVersionForCISModules();
                 PatchAPIFactoryProvider.getCISDBSyncApi().deleteAllTablesInModule("CISCrawler");
             }
			
            // A listener is created when the caller supplied none; the finally completes and
            // removes it either way.
            if (msgListner == null) {
                msgListner = new PackageCRSStatusListenerImp();
            }
            syncHandler.addListner(msgListner);
            msgListner.setModuleName("cisdetails");
            int downloadStatus = this.dbSyncDownloadUtil.getCRSMetaXML(SyncModule.getInstance().getTempFolder());
			// A non-zero status means the meta XML could not be fetched and the failure branch at
			// the end is taken.
			if(downloadStatus==0){
                int executionStatus = 0;
                String module = "cis-details";
                // Statuses 0 and 1 both count as acceptable. Only 0 adds a syncList entry with
                // platform "1" and flavorId "0".
                executionStatus = syncHandler.synchorinizeModule(module, SyncModule.getInstance().getTempFolder());
                syncResult = syncHandler.getModuleSyncResult(module);
                moduleSyncStatusCollector.put(module, executionStatus);
                if(executionStatus==0){
                    Properties props = new Properties();
                    props.setProperty("platform", String.valueOf(1));
                    props.setProperty("flavorId", "0");  //No I18N
                    syncList.add(props);
                }
                dbSyncProps.setSyncList(syncList);
                if(executionStatus==0 || executionStatus == 1){
                    // The production-server status replaces executionStatus unless it is 1. For
                    // example, cis-details 0 with production 1 stays 0, while production 5 makes
                    // it 5, which skips the Linux chain and ends as a failure.
                    int productionServerExecutionStatus = syncHandler.syncForProductionServer(SyncModule.getInstance().getTempFolder(), dbSyncProps);
					if(productionServerExecutionStatus != 1) {
						executionStatus = productionServerExecutionStatus;
					}
					// Each module needs initSynchHnd with its handler name before
					// synchorinizeModule. The scan status is always stored, and later modules
					// overwrite it only when they return something other than 1. For example, scan
					// 0, IndependentChecks 1, SCAPProcessor 2 and WinSCAPChecks 1 leave 2.
					syncHandler.initSynchHnd("ComplianceScan");
					int complianceScanStatus = syncHandler.synchorinizeModule("cis-scan-details-gunzip", SyncModule.getInstance().getTempFolder());
					dbSyncProps.setWindowsexecutionStatus(complianceScanStatus);

                    syncHandler.initSynchHnd("IndependentChecks");
                    int independentChecksStatus = syncHandler.synchorinizeModule("IndependentChecks", SyncModule.getInstance().getTempFolder());
                    if(independentChecksStatus!=1) {
                        dbSyncProps.setWindowsexecutionStatus(independentChecksStatus);
                    }

                    syncHandler.initSynchHnd("SCAPProcessor");
                    int scapProcessorStatus = syncHandler.synchorinizeModule("SCAPProcessor", SyncModule.getInstance().getTempFolder());
                    if(scapProcessorStatus!=1) {
                        dbSyncProps.setWindowsexecutionStatus(scapProcessorStatus);
                    }

                    syncHandler.initSynchHnd("WinSCAPChecks");
                    int winSCAPChecksStatus = syncHandler.synchorinizeModule("WinSCAPChecks", SyncModule.getInstance().getTempFolder());
                    if(winSCAPChecksStatus!=1) {
                        dbSyncProps.setWindowsexecutionStatus(winSCAPChecksStatus);
                    }
				}
				// Runs only when executionStatus is still 0 or 1 after the production-server step.
				// The same overwrite-unless-1 rule applies to the Linux status.
				if(executionStatus == 0 || executionStatus == 1) {
	            	syncHandler.initSynchHnd("LinuxComplianceScan");
	            	int linuxComplianceScanStatus = syncHandler.synchorinizeModule("linux-compliance-scan-details-gunzip", SyncModule.getInstance().getTempFolder());
	            	dbSyncProps.setLinuxexecutionStatus(linuxComplianceScanStatus);

                    syncHandler.initSynchHnd("LinuxComplianceSO");
                    int linuxComplianceSOStatus = syncHandler.synchorinizeModule("linux-compliance-so", SyncModule.getInstance().getTempFolder());
                    if(linuxComplianceSOStatus!=1) {
                        dbSyncProps.setLinuxexecutionStatus(linuxComplianceSOStatus);
                    }
	            }
                completeExecutionStatus = executionStatus;
				dbSyncProps.setExecutionStatus(completeExecutionStatus);
                if (completeExecutionStatus == 0 || completeExecutionStatus == 1) {
                    // Successful, Delete temp directory.
                    if(DownloadManager.getInstance().proxyType != 3) {
                        PatchAPIFactoryProvider.getPatchDBSyncApi().deleteTempFolder(SyncModule.getInstance().getDownloadsFolder());
                    }
                    ApiFactory.getCacheAccessAPI().removeCache("HIDDEN_PRODUCT_ID_LIST", 2);
        			
        			crsLogger.log(Level.INFO, "Static CIS Compliance DB Sync completed successfully!!");
                } else {
                    crsLogger.log(Level.INFO, "Static CIS Compliance DB Sync is failed");
        			crsLogger.log(Level.INFO, "Result Props: {0}", syncResult);
                }
            } else {
            	// Setting the sync status to false makes the finally copy the failure fields from
            	// syncResult into the report parameters.
            	dbSyncProps.setSyncStatus(Boolean.FALSE);
                remarks = "dc.patch.updatedb.Failed_to_Connect_to_central"; //No I18N
                String userName = dbSyncProps.getUserName();
                ppmUtil.updateCISReportParameter("CIS_LAST_UPDATE_STATUS", "dc.common.FAILURE");
                // unhide the hidden CIS DB update failed message
                if(CustomerInfoUtil.isSAS()) {
                	PatchAPIFactoryProvider.getCISDBSyncApi().sendCISDbSyncFailMsg("CIS_DB_SYNC_FAILED", true);
                }else {
                    MessageProvider.getInstance().unhideMessage("CIS_DB_SYNC_FAILED");
                }
                ppmUtil.updateCISReportParameter("CIS_LAST_UPDATE_REPORT", "[i18n]" + remarks + "[/i18n]");
                prop = UpdateDBTaskUtil.getInstance().getUpdateDetailsProp(dbSyncProps.isScan(), "FAILED", true, I18N.getMsg(remarks, new Object[0]), userName);
                // Replaces any earlier result with the crs-meta-data result, then forces its
                // status to failure.
                syncResult = syncHandler.getModuleSyncResult("crs-meta-data");
                syncResult.setProperty("CIS_LAST_UPDATE_STATUS", "dc.common.FAILURE");
            }
        } catch (Exception ex) {
        	ex.printStackTrace();
            logger.log(Level.INFO, "Error occured ", ex);
            String msg = "";
            if(ex.getMessage() != null) {
            	msg = ex.getMessage();
            	msg = msg.replaceAll("\"", "\\\\\""); //No i18n
            }
            dbSyncProps.setUpdateRunning(Boolean.FALSE);
        	try {
		        // Combines the resolved message with the raw exception message, which may be null.
		        remarks = I18N.getMsg("dc.patch.updatedb.The_update_of_latest_patch", new Object[0]) + ex.getMessage();
		        String userName = dbSyncProps.getUserName();
		        prop = UpdateDBTaskUtil.getInstance().getUpdateDetailsProp(dbSyncProps.isScan(), "COMPLETED", true, remarks,userName);
		        ppmUtil.updateCISReportParameter("CIS_LAST_UPDATE_STATUS", "dc.common.FAILURE");
                
				PatchAPIFactoryProvider.getCISDBSyncApi().sendCISDbSyncFailMsg(SyMUtil.getExceptionTrace(ex).toString(), true);
		        String errorMsg = I18N.getMsg("dc.patch.updatedb.Failed_to_Update_the_CIS_1", new Object[]{ex.getMessage()});
		        ppmUtil.updateCISReportParameter("CIS_LAST_UPDATE_REPORT", errorMsg);
        	syncResult.setProperty("CIS_LAST_UPDATE_STATUS", "dc.common.FAILURE");
			}catch(Exception ee) {
				ee.printStackTrace();
			}
        } finally {
            dbSyncProps.setSyncResult(syncResult);
            // Report fields are copied only when the bean's sync status is false. Missing keys
            // fall back to "-1" for the error code and empty strings for the rest.
            if(syncResult != null && !dbSyncProps.isSyncStatus())
            {
                ppmUtil.updateCISReportParameter("CIS_LAST_UPDATE_STATUS",syncResult.getProperty("CIS_LAST_UPDATE_STATUS"));
                ppmUtil.updateCISReportParameter("CIS_LAST_UPDATE_ERROR_CODE", syncResult.getProperty("CIS_LAST_UPDATE_ERROR_CODE","-1"));
                ppmUtil.updateCISReportParameter("CIS_LAST_DB_UPDATE_ERROR_MSG_KEY", syncResult.getProperty("CIS_LAST_DB_UPDATE_ERROR_MSG_KEY", ""));
                ppmUtil.updateCISReportParameter("CIS_LAST_DB_UPDATE_ERROR_MSG_ARGS", syncResult.getProperty("CIS_LAST_DB_UPDATE_ERROR_MSG_ARGS", ""));
                ppmUtil.updateCISReportParameter("CIS_LAST_DB_UPDATE_DOWNLOAD_FAILED_URL", syncResult.getProperty("CIS_LAST_DB_UPDATE_DOWNLOAD_FAILED_URL", ""));
            }
        	
            DBCrawlerSyncUtil.updateStaticCrawlerParam("cis_dbupdate_inprogress", "false");
           
            ComplianceUtil.getInstance().checkToShowSyncNowMsg();
            if (msgListner != null) {
                msgListner.completed();
                syncHandler.removeListner(msgListner);
            }
            // Reads the same static field as the earlier instance access, so the temp folder is
            // removed on every path unless proxyType is 3.
            if(DownloadManager.proxyType != 3) {
                PatchAPIFactoryProvider.getPatchDBSyncApi().deleteTempFolder(SyncModule.getInstance().getTempFolder());
            }
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Restores the external CRS base URL captured at the start, undoing the local
            // override.
            if(isLocalDBUpdate){
                SyMUtil.updateSyMParameter( "STATIC_FILE_SERVER_BASE_URL", externalCrsBaseUrl); //No I18N
            }
           
        }
        try{
            // Runs after the finally whatever the outcome; failures are printed and ignored.
            PatchAPIFactoryProvider.getCISDBSyncApi().resetDailyLogonCount();
        }catch(Exception e){
            e.printStackTrace();
        }
        dbSyncProps.setModulesExecutionStatus(moduleSyncStatusCollector);
		return dbSyncProps;
	}
	 /**
	  * Clears the "cis" running flag first so later syncs are not blocked, then records the
	  * failure status, message and report. Any exception inside is printed and swallowed, so the
	  * caller continues.
	  */
	 private void onException(Exception excep, String userName) {
	        try {
	            PatchAPIFactoryProvider.getCISDBSyncApi().setSyncRunning("cis",false);
	            ComplianceSummaryUtil.getInstance().updateCISReportParameter("CIS_LAST_UPDATE_STATUS", "dc.common.FAILURE");
	            PatchAPIFactoryProvider.getCISDBSyncApi().sendCISDbSyncFailMsg(SyMUtil.getExceptionTrace(excep).toString(), true);
	            String errorMsg = I18N.getMsg("dc.patch.updatedb.Failed_to_Update_the_CIS_1", new Object[]{excep.getMessage()});
	            ComplianceSummaryUtil.getInstance().updateCISReportParameter("CIS_LAST_UPDATE_REPORT", errorMsg);
	            excep.printStackTrace();
	        } catch(Exception ex) {
	            ex.printStackTrace();
	        }
	    }
}
