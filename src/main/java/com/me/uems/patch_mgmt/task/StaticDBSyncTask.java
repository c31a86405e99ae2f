/*
 * Runs the static half of a patch database sync and the rebuild of the dynamic critical-threat
 * tables. updateTaskDetailsPreDownload records the start of a manual or scheduled run and returns
 * a PatchDBSyncBean. performStaticSync takes that bean, holds the "patch" sync-running flag while
 * it downloads the required files, and then calls downloadSQLData, downloadOSDetectionDetails and
 * downloadUploadPatchesJSON in that order, each handing the same bean back with more status filled
 * in. downloadSQLData drives DBSyncHandler through a fixed chain of modules and folds their
 * integer results into one execution status, where 0 and 1 both count as success. The instance
 * fields taskId, remarks and syncHandler are set by earlier calls and read by later ones, so
 * downloadSQLData relies on performStaticSync having assigned syncHandler first.
 */
package com.me.uems.patch_mgmt.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.crawler.DBCrawlerSyncUtil;
import com.adventnet.sym.server.crawler.DBSyncDownloadUtil;
import com.adventnet.sym.server.crawler.DBSyncHandler;
import com.adventnet.sym.server.crawler.util.DBSyncDMSDownloadUtil;
import com.adventnet.sym.server.crawler.util.SyncModule;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.message.MessageBoard;
import com.adventnet.sym.server.patch.epm.EPMDataProvider;
import com.adventnet.sym.server.patch.epm.EPMPatchUtil;
import com.adventnet.sym.server.patch.factory.DBSyncDownloadUtilProvider;
import com.adventnet.sym.server.patch.util.PatchDownloadRequestHandlerUtil;
import com.adventnet.sym.server.patch.util.PatchSummaryUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.patch.util.QuickUpdatesUtil;
import com.adventnet.sym.server.swpackage.PackageCRSStatusListenerImp;
import com.adventnet.sym.server.swpackage.util.SWPackageUtil;
import com.me.dc.patch.core.utils.DBSyncUtil;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.dc.vulnerability.core.NetworkDevicesUtil;
import com.me.devicemanagement.framework.server.cache.CacheAccess;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.dms.DMSDownloadEvent;
import com.me.devicemanagement.framework.server.downloadmgr.DownloadManager;
import com.me.devicemanagement.framework.server.downloadmgr.DownloadStatus;
import com.me.devicemanagement.framework.server.downloadmgr.SSLValidationType;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.task.DeviceMgmtTaskUtil;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.uems.patch_mgmt.common.factory.PatchAPIFactoryProvider;
import com.me.uems.patch_mgmt.deployment.troubleshooting.util.DeploymentTroubleshootingUtil;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class StaticDBSyncTask {
    private static Logger logger = Logger.getLogger("PatchManagementLogger");
    /**
     * Receives the overall outcome lines of downloadSQLData and the errors from
     * isFullSyncRequired, apart from the patch-management logger.
     */
    private static Logger crsLogger = Logger.getLogger("CRSLogger");
    private final String BASE_DIR = ApiFactoryProvider.getUtilAccessAPI().getServerHome() + File.separator + "conf" + File.separator + "CRSData" + File.separator;
    private final String UPDATE_DB_DIR = ApiFactoryProvider.getUtilAccessAPI().getServerHome() + File.separator + "updatedb";
    /**
     * Holds an i18n key or message text that is written into the task details on a skipped or
     * failed run; each failure path overwrites it.
     */
    private String remarks = "";
    private Long taskId = null;
    /**
     * Assigned only in performStaticSync; downloadSQLData dereferences it without a check.
     */
    private DBSyncHandler syncHandler = null;
    public static boolean isSyncRunning = false;
    /**
     * Used only to fetch the meta XML into the temp folder before any module is synchronized.
     */
    DBSyncDownloadUtil dbSyncDownloadUtil = new DBSyncDownloadUtil();
    DCEventLogUtil dcEventLogUtil = DCEventLogUtil.getInstance();

    /**
     * Turns the loose taskProps into a PatchDBSyncBean, stamps the start time and the last patch
     * and application support times, and records the run as scheduled or manual in the SyM
     * parameters and the event log. Each key is cast to a fixed type, so a value of another type
     * throws ClassCastException out of this method. Before returning, it clears the three failure
     * markers of the previous run.
     */
    public PatchDBSyncBean updateTaskDetailsPreDownload(final Properties taskProps) {
        PatchDBSyncBean dbSyncProps = new PatchDBSyncBean();
        dbSyncProps.setTime(System.currentTimeMillis());
        dbSyncProps.setLastPatchSupportedTime(SyMUtil.getSyMParameter("LAST_PATCH_SUPPORT_TIME"));
        dbSyncProps.setLastAppSupportedTime(SyMUtil.getSyMParameter("LAST_APPLICATION_SUPPORT_TIME"));
        // "taskID" is read as a String and parsed; a non-numeric value throws
        // NumberFormatException.
        if(taskProps.get("taskID") != null) {
            dbSyncProps.setTaskID(Long.valueOf((String)taskProps.get("taskID")));
        }
        // The Long key "taskId" is read after "taskID", so when both are present and this
        // instance's taskId field is still null, the Long value wins.
        if(taskProps.get("taskId") != null && taskId == null) {
            dbSyncProps.setTaskID((Long)taskProps.get("taskId"));
        }
        if(taskProps.get("isScheduledMode") != null && (Boolean)taskProps.get("isScheduledMode")) {
            dbSyncProps.setIsSchModeStr("true");
        }
        if(taskProps.get("userName") != null) {
            dbSyncProps.setUserName((String)taskProps.get("userName"));
        } else {
            dbSyncProps.setUserName("DC-SYSTEM-USER");
        }
        // The schedule name is matched ignoring case, so "patchtuesdayscheduler" also sets the
        // flag.
        if(taskProps.get("scheduleName") != null && ((String)taskProps.get("scheduleName")).equalsIgnoreCase("PatchTuesdayScheduler")) {
            dbSyncProps.setIsTuesdayScheduler("true");
            logger.log(Level.INFO,"This is PatchTuesdayScheduled Update DB");
        }
        // Any non-null value, even Boolean.FALSE, sets the local-update flag to "true".
        if(taskProps.get("isLocalDBUpdate") != null) {
            dbSyncProps.setIsLocalDBUpdate("true");
        }
        if(taskProps.get("msgListner") != null) {
            dbSyncProps.setMsgListner((PackageCRSStatusListenerImp) taskProps.get("msgListner"));
        }
        SyMUtil.updateSyMParameter("recent_db_sync_done_by", dbSyncProps.getUserName());
        String isSchModeStr = dbSyncProps.getIsSchModeStr();
        if(isSchModeStr != null && isSchModeStr.equalsIgnoreCase("true")) {
            // Scheduled branch: loads the TaskDetails row by task id and marks it RUNNING with the
            // current start time. Any exception, such as a missing row, is logged at INFO and
            // skips the rest of this block, including the sync type, the start time and the event.
            try {
                Persistence persistenceAPI = (Persistence) SyMUtil.getPersistence();
                Row theRow = new Row("TaskDetails");
                theRow.set("TASK_ID", (Object) dbSyncProps.getTaskID());
                DataObject pmTaskDetailsDO = persistenceAPI.get("TaskDetails", theRow);
                Row pmTaskDetailsRow = pmTaskDetailsDO.getFirstRow("TaskDetails");
                Long taskIDTemp = (Long) pmTaskDetailsRow.get("TASK_ID");
                String status = "RUNNING";
                Long startTime = new Long(System.currentTimeMillis());
                pmTaskDetailsRow.set("STATUS", (Object) status);
                pmTaskDetailsRow.set("STARTTIME", (Object) startTime);
                // REMARKS is emptied at the start of the run; the failure paths later write new
                // text through updateTaskDetails.
                pmTaskDetailsRow.set("REMARKS", (Object) "");
                pmTaskDetailsDO.updateRow(pmTaskDetailsRow);
                persistenceAPI.update(pmTaskDetailsDO);
                // The sync type is stored as an i18n key, not as display text.
                SyMUtil.updateSyMParameter("recent_db_sync_type", "dc.common.SCHEDULE");
                SyMUtil.updateSyMParameter("recent_db_sync_start_time", dbSyncProps.getTime().toString());
                logger.log(Level.INFO, "This is Scheduled DB Update with taskid ::" + dbSyncProps.getTaskID());
                addEventForUpdateDB(dbSyncProps);
            } catch (Exception ex) {
                logger.log(Level.INFO, "Exception : ", (Throwable) ex);
            }
        } else {
            SyMUtil.updateSyMParameter("recent_db_sync_type", "dc.common.MANUAL");
            SyMUtil.updateSyMParameter("recent_db_sync_start_time", dbSyncProps.getTime().toString());
            logger.log(Level.INFO, "This is Manual DB Update. "+dbSyncProps.getUserName());
            logger.log(Level.INFO,"This is Manual DB Update.");
            addEventForUpdateDB(dbSyncProps);
        }
        // "isScan" must be a String. Boolean.valueOf yields true only for "true" in any case, so a
        // missing key or "yes" both give false.
        String isScanStr = null;
        if(taskProps.get("isScan") != null) {
            isScanStr = (String)taskProps.get("isScan");
        }
        dbSyncProps.setScan(Boolean.valueOf(isScanStr));
        // Runs on both branches, so each new run starts with no download or SQL failure markers
        // left from an earlier one.
        deleteSyncFailedDBParams();
        return dbSyncProps;
    }

    private void addEventForUpdateDB(PatchDBSyncBean dbSyncProps) {
        String username = dbSyncProps.getUserName();
        taskId = dbSyncProps.getTaskID();
        String i18n = null;
        Long customerID = DeviceMgmtTaskUtil.getInstance().getCustomerIDFromTaskID(taskId);
        String isSchModeStr = dbSyncProps.getIsSchModeStr();
        if(isSchModeStr != null && isSchModeStr.equalsIgnoreCase("true")) {
            i18n = "desktopcentral.server.taskengine.scheduled_dbupdate";
        } else {
            i18n = "desktopcentral.server.taskengine.manual_dbupate";
        }
        dcEventLogUtil.addEvent(3122, username, null, i18n, "--", false,customerID);
    }

    /**
     * Removes the static crawler parameters that mark a failed zip download, a failed SQL download
     * and a failed SQL dump.
     */
    private void deleteSyncFailedDBParams() {
        DBCrawlerSyncUtil.deleteStaticCrawlerParam("ZIP_DOWNLOAD_FAILED_FILE");
        DBCrawlerSyncUtil.deleteStaticCrawlerParam("SQL_DOWNLOAD_FAILED_FILE");
        DBCrawlerSyncUtil.deleteStaticCrawlerParam("SQL_DUMB_FAILED");
    }

    /**
     * Answers false in SAS mode, when proxyType is 0, and when any exception occurs (the exception
     * is logged). Otherwise it answers true if the patch count is below 100, or if none of the
     * four definition modules has a DefinitionMetaData row, or if any of them has version -1.
     * Example: a count of "57" gives true at once; "NA" skips the count test and goes to the
     * definition rows.
     */
    public static boolean isFullSyncRequired() {
        boolean isFullSyncInprogress = false;
        if(!CustomerInfoUtil.isSAS()) {
            try {
                DownloadManager.getInstance();
                if(DownloadManager.proxyType!=0) {
                    String countStr = EPMPatchUtil.getInstance().getAllPatchesCount();
                    // A non-numeric count other than "NA" makes Integer.valueOf throw, and the
                    // catch then leaves the result false.
                    if(!countStr.equalsIgnoreCase("NA") && (Integer.valueOf(countStr).intValue() < 100)) {
                        isFullSyncInprogress = true;
                    } else {
                        String[] defNames = {"windows-details","mac-details","linux-details","softwaremgmt-details"};
                        // One query fetches the rows for all four modules; the version filter
                        // below is applied to the rows already fetched.
                        Criteria defNameCriteria = new Criteria(new Column("DefinitionMetaData", "DEFINITION_NAME"), defNames, QueryConstants.IN);
                        DataObject dataObject = DataAccess.get("DefinitionMetaData", defNameCriteria);
                        if(dataObject != null && !dataObject.isEmpty()) {
                            // A DEFINITION_VERSION of -1 on any of the fetched rows is enough to
                            // require a full sync.
                            Criteria versionCriteria = new Criteria(new Column("DefinitionMetaData", "DEFINITION_VERSION"), (Object)(-1), QueryConstants.EQUAL);
                            Iterator iter = dataObject.getRows("DefinitionMetaData", versionCriteria);
                            if(iter.hasNext()) {                           
                              isFullSyncInprogress = true;
                            }
                        } else {
                            // No definition rows at all, such as on a fresh database, also counts
                            // as requiring a full sync.
                            isFullSyncInprogress = true;
                        }
                    }
                }
            } catch(Exception e) {
            	crsLogger.log(Level.SEVERE, "Error while updating version for full sync", e);
            }
        }
        return isFullSyncInprogress;
    }

    /**
     * Fetches a file from the URL and path stored as patch DB parameters, but only when the enable
     * parameter equals "true". It sends a conditional request based on the last stored
     * modification time and, when status 0 comes back, registers the file in the global metadata.
     */
    public void DownloadWUFile() {
        try {
            logger.log(Level.INFO, "DownloadWUFile");
            PatchUtil patchutil = PatchUtil.getInstance();
            DownloadManager downloadMgr = DownloadManager.getInstance();
            ApiFactoryProvider.getServerSettingsAPI().getProxyConfiguration();
            String IsWUEnabled = patchutil.getPatchDBParameter("windows-udpate-enable");
            if(IsWUEnabled != null && IsWUEnabled.equals("true")) {
                String downloadURL = patchutil.getPatchDBParameter("windows-update-url");
                String updatePath = patchutil.getPatchDBParameter("windows-update-path");
                String cabLocation = DCMetaDataUtil.getInstance().getClientDataDir() + File.separator + updatePath;
                Properties headers = new Properties();
                // On the first run there is no stored time, so no If-Modified-Since header is sent
                // and the file is fetched unconditionally.
                String time = SyMUtil.getSyMParameter("update-scan-cab");
                if(time != null) {
                    headers.put("If-Modified-Since", time);
                }
                DownloadStatus downloadStatus = downloadMgr.downloadFile(downloadURL, cabLocation, null, headers, new SSLValidationType[0]);
                // Only status 0 leads to the time update and the metadata refresh
                // below.
                if(downloadStatus.getStatus() == 0) {
                    // The stored time is replaced only when the server returned one; otherwise the
                    // previous value stays in place for the next request.
                    String ifModifiedSince = downloadStatus.getLastModifiedTime();
                    if(ifModifiedSince != null) {
                        SyMUtil.updateSyMParameter("update-scan-cab", ifModifiedSince);
                    }
                    Properties metaDataProps = new Properties();
                    metaDataProps.put("DATA_KEY", "windowsupdate");
                    metaDataProps.put("DATA_FILE_NAME", "wsusscn2.cab");
                    metaDataProps.put("ORDER_OF_REPLICATION", new Integer(4));
                    metaDataProps.put("DATA_STATUS", new Integer(0));
                    metaDataProps.put("DATA_FILE_PATH", "client-data/patch-resources");
                    DCMetaDataUtil dcmetautil = DCMetaDataUtil.getInstance();
                    // The entry is added or updated before generateGlobalMetaData, so the
                    // regenerated metadata includes it.
                    dcmetautil.addOrUpdateGlobalMetaData(metaDataProps);
                    dcmetautil.generateGlobalMetaData();
                }
            }
        } catch (Exception e) {
            // Failures are only printed, and the method returns normally.
            e.printStackTrace();
        }
    }

    /**
     * Drives one static sync. It marks the sync running, resets state, optionally wipes the patch
     * tables, then, under the "patch" sync-running flag, downloads the required files and runs the
     * three download steps. The finally block marks the sync completed with a millisecond
     * timestamp even after an exception, and the same bean is returned.
     */
    public PatchDBSyncBean performStaticSync(PatchDBSyncBean dbSyncProps) {
        DBCrawlerSyncUtil.updateStaticCrawlerParam("staticSyncStatus", "dc.patch.static_sync_running");
        syncHandler = DBSyncHandler.getInstance();
        syncHandler.moduleSyncStatusCollector=dbSyncProps.getModulesExecutionStatus();
        String userName = dbSyncProps.getUserName();
        taskId = dbSyncProps.getTaskID();
        int downloadStatus = 10008;
        String updateType = "PatchDBUpdate";
        DownloadManager.getInstance();
        try {
            // Clears the modification-check and last-download-time parameters before anything is
            // downloaded in this run.
            DBCrawlerSyncUtil.deleteStaticCrawlerParam("CHECK_IS_MODIFIED");
            DBCrawlerSyncUtil.deleteStaticCrawlerParam("SAVE_LAST_CRS_DOWNLOAD_TIME");
            String oldCrawlerRostatus = PatchUtil.getPatchCrawlerParameter("RoSummaryEnabled");
            // A missing RoSummaryEnabled crawler parameter is recorded as "true".
            oldCrawlerRostatus = Objects.isNull(oldCrawlerRostatus) ? "true" : oldCrawlerRostatus;
            dbSyncProps.setCrawlerRoStatus(oldCrawlerRostatus);
            PatchUtil.getInstance();
            // Resets the vulnerability DB remarks, then marks the update check as completed.
            PatchUtil.initiateVulDBRemarks();
            PatchUtil.getInstance();
            PatchUtil.addOrUpdateVulDBRemarksHash("CHECK_FOR_UPDATES", "Completed");
            Long lastSyncTime = PatchSummaryUtil.getInstance().getPrevSyncTime();
            dbSyncProps.setLastSyncTime(lastSyncTime);
            // When this setting is enabled, every run deletes the updatedb directory, resets the
            // static and scan module versions and drops all tables of the patch module, without
            // taking the sync-running flag.
            if(PatchAPIFactoryProvider.getRedhatSettingsAPI().isSettingEnabled()) {
                logger.log(Level.INFO, "CN_SUPPORT_SERVER param enabled, going to delete updateDB folder");
                ApiFactoryProvider.getFileAccessAPI().deleteDirectory(UPDATE_DB_DIR);
                syncHandler.updateDBVersionForModules();
                syncHandler.updateDBVersionForScanModules(); // also reset versions of scan-based modules
                PatchAPIFactoryProvider.getPatchDBSyncApi().deleteAllTablesInModule("EnterprisePatchManager");
            } else if((lastSyncTime.longValue() == -1L || isFullSyncRequired()) && !PatchAPIFactoryProvider.getPatchDBSyncApi().isSyncRunning("patch")) {
                PatchAPIFactoryProvider.getPatchDBSyncApi().setSyncRunning("patch", true);
                syncHandler.updateDBVersionForModules();
                logger.log(Level.SEVERE,"Last sync time is -1. Hence going to delete all table");
                PatchAPIFactoryProvider.getPatchDBSyncApi().deleteAllTablesInModule("EnterprisePatchManager");
                PatchAPIFactoryProvider.getPatchDBSyncApi().setSyncRunning("patch", false);
            }
            try {
                if(!PatchAPIFactoryProvider.getPatchDBSyncApi().isSyncRunning("patch")) {
                    PatchAPIFactoryProvider.getPatchDBSyncApi().setSyncRunning("patch", true);
                    dbSyncProps.setUpdateRunning(Boolean.TRUE);
                    SyncModule.getInstance().setDownloadsFolder(updateType);
                    DBSyncDownloadUtilProvider dbSyncDownloadUtilProvider = PatchAPIFactoryProvider.getDownloadUtilProvider();
                    // The three steps run only when downloadAllRequiredFiles returns 0. The SQL
                    // data comes first, and each step receives the bean returned by the previous
                    // one.
                    downloadStatus = dbSyncDownloadUtilProvider.downloadAllRequiredFiles(updateType,dbSyncProps);
                    if(downloadStatus == 0){
                        dbSyncProps = this.downloadSQLData(dbSyncProps);
                        dbSyncProps = this.downloadOSDetectionDetails(dbSyncProps);
                        dbSyncProps = this.downloadUploadPatchesJSON(dbSyncProps);
                    } else {
                        // On a failed download, the run is marked skipped and the
                        // dbupdate_inprogress parameter is set back to "false".
                        dbSyncProps.setStaticSyncSkipped(Boolean.TRUE);
                        logger.info("Download Failed, Hence Stop DB Sync task");
                        DBCrawlerSyncUtil.updateStaticCrawlerParam("dbupdate_inprogress","false");
                    }
                    PatchAPIFactoryProvider.getPatchDBSyncApi().setSyncRunning("patch", false);
                } else {
                    // Another process holds the flag: the task is closed as COMPLETED with this
                    // remark, and the run is marked skipped.
                    remarks = "dc.patch.updatedb.Currently_some_other_process_is";
                    Properties prop = UpdateDBTaskUtil.getInstance().getUpdateDetailsProp(dbSyncProps.isScan(), "COMPLETED", true, I18N.getMsg(this.remarks, new Object[0]), userName);
                    UpdateDBTaskUtil.getInstance().updateTaskDetails(this.taskId, prop);
                    dbSyncProps.setStaticSyncSkipped(Boolean.TRUE);
                }
            } catch (Exception excep) {
                onException(excep, userName);
            }
            DBCrawlerSyncUtil.updateStaticCrawlerParam("sql_sync_inprogress","false");
            Boolean isScan = dbSyncProps.isScan();
            // For a scan-triggered run, the scan status is pushed to the message board. Otherwise
            // the message-board listener for this task is removed, which needs a non-null taskId.
            if(isScan != null && isScan.booleanValue()) {
                UpdateDBTaskUtil.getInstance().sendToMessageBoard(this.taskId, "showScanStatus()");
            } else {
                logger.log(Level.INFO, "Removing the MessageBoard Listener ");
                if(this.taskId != null) {
                    MessageBoard.getInstance().removeListener(this.taskId);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Caught exception from UpdateDBTask:", ex);
            onException(ex, userName);
        } finally {
            dbSyncProps.setUpdateRunning(Boolean.FALSE);
            if(!PatchAPIFactoryProvider.getPatchDBSyncApi().isCloudPlatform()) {
                SyncModule.getInstance().clearThreadLocals();
            }
            DBCrawlerSyncUtil.updateStaticCrawlerParam("staticSyncStatus", "dc.patch.static_sync_completed");
            DBCrawlerSyncUtil.updateStaticCrawlerParam("staticSyncCompletedTime", String.valueOf(System.currentTimeMillis()));
        }
        return dbSyncProps;
    }

    /**
     * Brings the OS detection file into the client data directory. With proxyType 3 it is copied
     * from the local CRSData updatedb tree. Otherwise it is downloaded conditionally when the sync
     * metadata reports a version change, then loaded into the database and copied to the updatedb
     * folder. The bean's OS version sync status is set to true only when downloadSuccess is still
     * true at the end; exceptions are logged and the bean is returned unchanged.
     */
    public PatchDBSyncBean downloadOSDetectionDetails(PatchDBSyncBean dbSyncProps) throws Exception {
        try {
            String clientDirPath = DCMetaDataUtil.getInstance().getClientDataDir();
            String destFile = clientDirPath+File.separator+"OSDetection.json.gz";
            String paramName = "OSDetection_json_time";
            DownloadManager.getInstance();
            int proxyType = DownloadManager.proxyType;
            boolean downloadSuccess = true;
            if(proxyType == 3)
            {
            	logger.log(Level.INFO, "Inside OSDETECTION Copy Process");            
                // This source path is built from the server.home system property, not from the
                // util API used for BASE_DIR.
                String baseDir = System.getProperty("server.home") + File.separator + "conf" + File.separator + "CRSData" + File.separator + "updatedb"+ File.separator + "dc-crs" + File.separator + "OSDetection.json.gz";
	            if(!ApiFactoryProvider.getFileAccessAPI().copyFile(baseDir, destFile)) {
	            	logger.log(Level.INFO, "OsDetection Copy FAILED");   
	            	downloadSuccess = false;
	                logger.log(Level.INFO, "Error in updateXMLToDB : Cannot move defenition file : " + destFile);
	            } else {
	            	logger.log(Level.INFO, "OsDetection Copy Success");
	            }
            } else {
            	downloadSuccess = true;
            	if(PatchDownloadRequestHandlerUtil.checkIfFileDownloadRequired("os-detection-gz")) {
            		String lastModifiedTime = DBCrawlerSyncUtil.getStaticCrawlerParam(paramName);
            		Properties header = new Properties();
            		// An empty stored time is treated like a missing one, so no If-Modified-Since
            		// header is sent.
            		if(lastModifiedTime != null && !lastModifiedTime.equals("")) {
            			header.put("If-Modified-Since", lastModifiedTime);
            		}
            		
            		DMSDownloadEvent dmsDownloadEvent = DBSyncDMSDownloadUtil.getInstance().downloadFile("os-detection-gz", destFile, true,null, header);
                	DownloadStatus downloadStatus = null;
                	// A null event leaves downloadStatus null, which is then handled as a failed
                	// download.
                	if(dmsDownloadEvent!=null) {
                		downloadStatus = dmsDownloadEvent.getDownloadStatus();
                	}
                	if(downloadStatus!=null && downloadStatus.getStatus() == 0) {
                		// With status 0 but no Last-Modified value, the file is neither stored in
                		// the DB nor versioned, yet downloadSuccess stays true.
                		String lastModified = downloadStatus.getLastModifiedTime();
            			if(lastModified!=null){
            				
            				DBCrawlerSyncUtil.updateStaticCrawlerParam(paramName, lastModified);
            				// The downloaded file is loaded into the database under the
            				// OSVersionBlockID block before the server-side version is updated.
            				PatchAPIFactoryProvider.getPatchDBSyncApi().addStaticFileToDB(destFile, "OSVersionBlockID");
                			
                			// Updating version in the server end.
            				PatchDownloadRequestHandlerUtil.updateVersionInServer("os-detection-gz");
            			}
                	} else {
                		downloadSuccess = false;
                	}
                	// The copy to updatedb also runs on status 10010 even though downloadSuccess
                	// is false there. Example: status 10010 copies the file but leaves the sync
                	// status unset; status 0 copies it and sets the status.
                	if(downloadSuccess || (downloadStatus != null && downloadStatus.getStatus()==10010)) {
                		String outFilePath = UPDATE_DB_DIR+File.separator+"dc-crs" + File.separator + "OSDetection.json.gz";
                		if(PatchAPIFactoryProvider.getRedhatSettingsAPI().copyToInternetServerUpdateDBFolder(destFile, outFilePath, true)) {
                			logger.log(Level.INFO, "CN_SUPPORT_SERVER - Copied OSDetection.json.gz from client-data to updateDB folder");
                		}
            		}
            		
            	} else {
            		// With no version change nothing is downloaded, but the file already in
            		// client-data is still copied to updatedb.
            		logger.log(Level.INFO, "OS Detection json file was not downloaded due to no version change in dbsync-meta.");
            		downloadSuccess = false;
            		String outFilePath = UPDATE_DB_DIR+File.separator+"dc-crs" + File.separator + "OSDetection.json.gz";
            		if(PatchAPIFactoryProvider.getRedhatSettingsAPI().copyToInternetServerUpdateDBFolder(destFile, outFilePath, true)) {
            			logger.log(Level.INFO, "CN_SUPPORT_SERVER - Copied OSDetection.json.gz from client-data to updateDB folder");
            		}
            	}
            	
            }
            if(downloadSuccess) {
            	dbSyncProps.setOsVersionSyncStatus(Boolean.TRUE);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "error occurred when downloading OSDetection.json", ex);
        }
        
        return dbSyncProps;
    }
    
    /**
     * Same flow as downloadOSDetectionDetails for upload-patches.json, using block
     * UploadPatchesBlockID and its own last-modified parameter. Unlike that method, the copy to
     * the updatedb folder runs after both branches, whatever the copy or download result was.
     */
    public PatchDBSyncBean downloadUploadPatchesJSON(PatchDBSyncBean dbSyncProps) throws Exception {
        try {
            String clientDirPath = DCMetaDataUtil.getInstance().getClientDataDir();
            String destFile = clientDirPath+File.separator+"upload-patches.json";
            String baseDir = System.getProperty("server.home") + File.separator + "conf" + File.separator + "CRSData" + File.separator + "updatedb"+ File.separator + "dc-crs" + File.separator + "upload-patches.json";
            String paramName = "UploadedPatches_json_time";
            DownloadManager.getInstance();
            boolean downloadSuccess = true;
            int proxyType = DownloadManager.proxyType;
            if(proxyType == 3)
            {
            	logger.log(Level.INFO, "Inside uploadPatches JSON Copy Process");
	            if(!ApiFactoryProvider.getFileAccessAPI().copyFile(baseDir, destFile)) {
	            	logger.log(Level.INFO, "UploadPatches JSON Copy FAILED");  
	            	downloadSuccess = false;
	                logger.log(Level.INFO, "Error in updateXMLToDB : Cannot move defenition file : " + destFile);
	            } else {
	            	logger.log(Level.INFO, "UploadPatches JSON Copy Success");
	            }
            } else {
            	downloadSuccess = true;
            	if(PatchDownloadRequestHandlerUtil.checkIfFileDownloadRequired("upload-patches")) {
            		String lastModifiedTime = DBCrawlerSyncUtil.getStaticCrawlerParam(paramName);
            		Properties header = new Properties();
            		// An empty stored time counts as absent, so the request is unconditional.
            		if(lastModifiedTime != null && !lastModifiedTime.equals("")) {
            			header.put("If-Modified-Since", lastModifiedTime);
            		}
            		
            		DMSDownloadEvent dmsDownloadEvent = DBSyncDMSDownloadUtil.getInstance().downloadFile("upload-patches", destFile, true,null, header);
                	DownloadStatus downloadStatus = null;
                	if(dmsDownloadEvent!=null) {
                		downloadStatus = dmsDownloadEvent.getDownloadStatus();
                	}
                	// A null event or any status other than 0 counts as a failure here, including
                	// the not-modified case.
                	if(downloadStatus!=null && downloadStatus.getStatus() == 0) {
                		String lastModified = downloadStatus.getLastModifiedTime();
            			if(lastModified!=null){
            				
            				DBCrawlerSyncUtil.updateStaticCrawlerParam(paramName, lastModified);
            				// The file goes into the database before the version is updated on the
            				// server, and only when the server sent a Last-Modified time.
            				PatchAPIFactoryProvider.getPatchDBSyncApi().addStaticFileToDB(destFile, "UploadPatchesBlockID");
            				
            				// Updating version in the server end.
            				PatchDownloadRequestHandlerUtil.updateVersionInServer("upload-patches");
            			}
            		}  else {
            			downloadSuccess = false;
            		}
            	} else {
            		downloadSuccess = false;
            		logger.log(Level.INFO, "Upload patches file download skipped due to no version change in dbsync-meta json");
            	}
            			
            }
            if(downloadSuccess) {
            	dbSyncProps.setUploadPatchesJSONSyncStatus(Boolean.TRUE);
            }
            
            // This copy is reached on the proxyType 3 path, on failed downloads and on skipped
            // downloads as well, copying whatever file is currently in client-data.
            String outFilePath = UPDATE_DB_DIR+File.separator+"dc-crs" + File.separator + "upload-patches.json";
    		if(PatchAPIFactoryProvider.getRedhatSettingsAPI().copyToInternetServerUpdateDBFolder(destFile, outFilePath, true)) {
    			logger.log(Level.INFO, "CN_SUPPORT_SERVER - Copied upload-patches.json from client-data to updateDB folder");
    		}
        } catch (Exception ex) {
            logger.log(Level.WARNING, "error occurred when downloading OSDetection.json", ex);
        }
        
    	return dbSyncProps;
    }

    /**
     * Synchronizes the patch database modules. It first fills in any missing last release and
     * support times, rotates the report timestamps and clears the previous run's error and count
     * parameters. It then prepares the temp folder, fetches the meta XML and runs the module
     * chain, folding the results into one execution status. A failed meta download or an exception
     * is recorded on the task and in the report, and the finally block writes error details,
     * closes the listener, deletes temp data and runs the post-sync checks when the status is 0.
     */
    private PatchDBSyncBean downloadSQLData(PatchDBSyncBean dbSyncProps) {
        // Maps the WINDOWS, MAC and LINUX last-release-time keys to time strings. A key is present
        // only when a stored parameter or a computed maximum exists for that platform.
        HashMap lastReleaseTimeMap = new HashMap();
        Properties prop = new Properties();
        PatchUtil patchUtil = PatchUtil.getInstance();
        DataInputStream in = null;
        PackageCRSStatusListenerImp msgListner = dbSyncProps.getMsgListner();
        int completeExecutionStatus = -1;
        // Each module that returns 0 adds a Properties entry with a "platform" id and "flavorId"
        // "0". The software-management module also adds platform "1", so a full success lists
        // platform 1 twice.
        List syncList = new ArrayList();
        DBCrawlerSyncUtil.getInstance();
        String windowslastReleaseTime = DBCrawlerSyncUtil.getStaticCrawlerParam("WINDOWS_LAST_RELEASE_TIME");
        DBCrawlerSyncUtil.getInstance();
        String maclastReleaseTime = DBCrawlerSyncUtil.getStaticCrawlerParam("MAC_LAST_RELEASE_TIME");
        DBCrawlerSyncUtil.getInstance();
        String linuxlastReleaseTime = DBCrawlerSyncUtil.getStaticCrawlerParam("LINUX_LAST_RELEASE_TIME");
        Properties syncResult = new Properties();

        boolean isNetworkDevicesEnabled=false;
        try {
            // A missing parameter is computed as the maximum UPDATED value of PatchDetails for
            // platform 1 and saved. Example: a maximum of 1700 stores "1700" in the parameter and
            // in the map.
            if (windowslastReleaseTime == null) {
                Long windowslastReleasedTime = null;
                Criteria cri1 = new Criteria(new Column("PMPatchType", "PLATFORM_ID"), 1, QueryConstants.EQUAL);
                PatchUtil.getInstance();
                windowslastReleasedTime = (Long) PatchUtil.getMaxOfValue(EPMDataProvider.getInstance().getPatchDetailsMaxQuery(), "PatchDetails", "UPDATED", cri1);
                if (windowslastReleasedTime != null) {
                    DBCrawlerSyncUtil.getInstance();
                    DBCrawlerSyncUtil.updateStaticCrawlerParam("WINDOWS_LAST_RELEASE_TIME", windowslastReleasedTime.toString());
                    lastReleaseTimeMap.put("WINDOWS_LAST_RELEASE_TIME", windowslastReleasedTime.toString());
                }
            } else {
                lastReleaseTimeMap.put("WINDOWS_LAST_RELEASE_TIME", windowslastReleaseTime);
            }
            if (maclastReleaseTime == null) {
                Long maclastReleasedTime = null;
                Criteria cri1 = new Criteria(new Column("PMPatchType", "PLATFORM_ID"), 2, QueryConstants.EQUAL);
                PatchUtil.getInstance();
                maclastReleasedTime = (Long) PatchUtil.getMaxOfValue(EPMDataProvider.getInstance().getPatchDetailsMaxQuery(), "PatchDetails", "UPDATED", cri1);
                if (maclastReleasedTime != null) {
                    DBCrawlerSyncUtil.getInstance();
                    DBCrawlerSyncUtil.updateStaticCrawlerParam("MAC_LAST_RELEASE_TIME", maclastReleasedTime.toString());
                    lastReleaseTimeMap.put("MAC_LAST_RELEASE_TIME", maclastReleasedTime.toString());
                }
            } else {
                lastReleaseTimeMap.put("MAC_LAST_RELEASE_TIME", maclastReleaseTime);
            }
            if (linuxlastReleaseTime == null) {
                Long linuxlastReleasedTime = null;
                Criteria cri1 = new Criteria(new Column("PMPatchType", "PLATFORM_ID"), 3, QueryConstants.EQUAL);
                PatchUtil.getInstance();
                linuxlastReleasedTime = (Long) PatchUtil.getMaxOfValue(EPMDataProvider.getInstance().getPatchDetailsMaxQuery(), "PatchDetails", "UPDATED", cri1);
                if (linuxlastReleasedTime != null) {
                    DBCrawlerSyncUtil.getInstance();
                    DBCrawlerSyncUtil.updateStaticCrawlerParam("LINUX_LAST_RELEASE_TIME", linuxlastReleasedTime.toString());
                    lastReleaseTimeMap.put("LINUX_LAST_RELEASE_TIME", linuxlastReleasedTime.toString());
                }
            } else {
                lastReleaseTimeMap.put("LINUX_LAST_RELEASE_TIME", linuxlastReleaseTime);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The map is set on the bean even when it is empty.
        dbSyncProps.setLastReleaseTimeMap(lastReleaseTimeMap);
        String lastPatchSupportTime = SyMUtil.getSyMParameter("LAST_PATCH_SUPPORT_TIME");
        // These two support times are computed only when missing and are never overwritten here.
        if (lastPatchSupportTime == null) {
            Long lastPatchSupportedTime = null;
            try {
                lastPatchSupportedTime = (Long) DBUtil.getMaxOfValue("PatchDetails", "SUPPORTEDTIME", (Criteria) null);
                if (lastPatchSupportedTime != null) {
                    SyMUtil.updateSyMParameter("LAST_PATCH_SUPPORT_TIME", lastPatchSupportedTime.toString());
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        String lastApplicationSupportTime = SyMUtil.getSyMParameter("LAST_APPLICATION_SUPPORT_TIME");
        if (lastApplicationSupportTime == null) {
            Long lastApplicationSupportedTime = null;
            try {
                lastApplicationSupportedTime = (Long) DBUtil.getMaxOfValue("DCSupportedApplications", "SUPPORTEDTIME", (Criteria) null);
                if (lastApplicationSupportedTime != null) {
                    SyMUtil.updateSyMParameter("LAST_APPLICATION_SUPPORT_TIME", lastApplicationSupportedTime.toString());
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // The latest update time moves to the previous slot, or "--" is stored when there is no
        // latest time.
        String lastSyncTime = patchUtil.getPatchReportParameter("LATEST_DB_UPDATED_TIME");
        if (lastSyncTime != null && !lastSyncTime.equals("")) {
            patchUtil.updatePatchReportParameter("PREVIOUS_DB_UPDATED_TIME", lastSyncTime);
        } else {
            patchUtil.updatePatchReportParameter("PREVIOUS_DB_UPDATED_TIME", "--");
        }
        try {
            // These report parameters are cleared before the sync; the finally block writes the
            // error details again only when the sync status is false.
            patchUtil.deletePatchReportParam("LAST_UPDATE_ERROR_CODE");
            patchUtil.deletePatchReportParam("LAST_DB_UPDATE_ERROR_MSG_KEY");
            patchUtil.deletePatchReportParam("LAST_DB_UPDATE_ERROR_MSG_ARGS");
            patchUtil.deletePatchReportParam("LAST_DB_UPDATE_DOWNLOAD_FAILED_URL");
            patchUtil.deletePatchReportParam("PATCH_COUNT");
            patchUtil.deletePatchReportParam("APPLICATIONS_COUNT");
            patchUtil.deleteSeverityCount();
            patchUtil.deleteTypeCount();
            patchUtil.deletePlatformCount();

           // initSynchHnd is called again with a different name before each later module, so each
           // module starts with its own handler context.
           this.syncHandler.initSynchHnd("PatchDBUpdate");
            DownloadManager.getInstance();
            int proxyType = DownloadManager.proxyType;
            SyncModule syncModule = SyncModule.getInstance();
            syncModule.setTempFolder("patch-temp-data");
            // For proxyType other than 3 the temp folder is emptied. For proxyType 3 every run
            // instead resets module versions and drops all tables of the patch module before
            // syncing.
            if(proxyType!=3) {
                PatchAPIFactoryProvider.getPatchDBSyncApi().deleteTempFolder(syncModule.getTempFolder());
            } else {
                syncHandler.updateDBVersionForModules();
                PatchAPIFactoryProvider.getPatchDBSyncApi().deleteAllTablesInModule("EnterprisePatchManager");
            }
            this.syncHandler.deletePatchDataFolder();
            // A listener is created when the bean carries none. It is registered for module
            // "patchdetails" and, in the finally block, marked completed and removed.
            if (msgListner == null) {
                msgListner = new PackageCRSStatusListenerImp();
            }
            this.syncHandler.addListner(msgListner);
            msgListner.setModuleName("patchdetails");
            int downloadStatus = this.dbSyncDownloadUtil.getCRSMetaXML(syncModule.getTempFolder());
            if(downloadStatus == 0) {
                int executionStatus = 0;
                // All the enable_ flags are set to true here, so every condition on them passes.
                // The checks that vary at run time are executionStatus, SAS mode, the
                // network-devices setting and the DS direct download setting.
                Boolean enable_win_os_updates = true;
                Boolean enable_win_tp_updates = true;
                Boolean enable_mac_os_updates = true;
                Boolean enable_mac_tp_updates = true;
                Boolean enable_linux_os_updates = true;
                Boolean enable_linux_tp_updates = true;
                Boolean enable_networkdevice_updates = true;

                isNetworkDevicesEnabled = NetworkDevicesUtil.getInstance().isNetworkDevicesEnabled();
            
                //Downloading only if windows OS or TP updates feature is enabled.
                if (enable_win_os_updates || enable_win_tp_updates) {
                    // Synchorinizing the windows-details onto the database.
                    String module = "windows-details";
                    // windows-details sets executionStatus unconditionally and so seeds the chain.
                    // After this, a module result replaces executionStatus only while it is still
                    // 0 or 1, and a result of 1 never replaces it. Example: windows 0, mac 1,
                    // linux 7 ends at 7 with linux's syncResult.
                    executionStatus = this.syncHandler.synchorinizeModule(module, syncModule.getTempFolder());
                    syncResult = this.syncHandler.getModuleSyncResult(module);
                    if(executionStatus == 0){
                        Properties props = new Properties();
                        props.setProperty("platform", String.valueOf(1));
                        props.setProperty("flavorId", "0");
                        syncList.add(props);
                    }
                }

                //Downloading only if macOS OS or TP updates feature is enabled.
                if ((executionStatus == 0 || executionStatus == 1) && (enable_mac_os_updates || enable_mac_tp_updates)) {
                    //Synchorinizing the mac-details onto the database.
                    syncHandler.initSynchHnd("MacPatchDBUpdate");
                    String module = "mac-details";
                    // A result of 0 adds platform 2 to the sync list. A result of 1 leaves
                    // executionStatus and the windows syncResult as they were.
                    int macExecutionstatus = this.syncHandler.synchorinizeModule(module, syncModule.getTempFolder());
                    if(macExecutionstatus == 0){
                        Properties props = new Properties();
                        props.setProperty("platform", String.valueOf(2));
                        props.setProperty("flavorId", "0");
                        syncList.add(props);
                    }
                    if (macExecutionstatus != 1) {
                        executionStatus = macExecutionstatus;
                        syncResult = this.syncHandler.getModuleSyncResult(module);
                    }
                }

                //Downloading only if Linux OS or TP updates feature is enabled.
                if ((executionStatus == 0 || executionStatus == 1) && (enable_linux_os_updates || enable_linux_tp_updates)) {
                    //Synchorinizing the linux-details onto the database.
                    syncHandler.initSynchHnd("LinuxPatchDBUpdate");
                    String module = "linux-details";
                    // On success outside SAS mode, the whitelisted domains for linux dependencies
                    // are also synchronized.
                    int linuxExecutionStatus = this.syncHandler.synchorinizeModule(module, syncModule.getTempFolder());
                    if(linuxExecutionStatus == 0){
                        Properties props = new Properties();
                        props.setProperty("platform", String.valueOf(3));
                        props.setProperty("flavorId", "0");
                        syncList.add(props);
                        if(!CustomerInfoUtil.isSAS()){
                            EPMPatchUtil.syncWhiteListedDomainForLinuxDependency();
                        }
                    }
                    if (linuxExecutionStatus != 1) {
                        executionStatus = linuxExecutionStatus;
                        syncResult = this.syncHandler.getModuleSyncResult(module);
                    }
                }

                if ((executionStatus == 0 || executionStatus == 1)) {
                    //Synchorinizing the softwaremgmt-details onto the database.
                    syncHandler.initSynchHnd("SoftwareMgmtDBUpdate");
                    String module = "softwaremgmt-details";
                    int softmgmtExecutionstatus = this.syncHandler.synchorinizeModule(module, syncModule.getTempFolder());
                    // The software-management status goes onto the bean whatever its value.
                    dbSyncProps.setSoftmgmtExecutionstatus(softmgmtExecutionstatus);
                    if(softmgmtExecutionstatus == 0){
                        Properties props = new Properties();
                        props.setProperty("platform", String.valueOf(1));
                        props.setProperty("flavorId", "0");
                        syncList.add(props);
                        // Both population steps run at most once: the first flips its parameter
                        // from "false" to "true", and the second deletes its parameter after
                        // running. A null parameter skips either step.
                        String isPopulated = SyMUtil.getSyMParameter("is_swupdates_for_pkgs");
                        if(isPopulated!=null && isPopulated.equalsIgnoreCase("false")){
                            SWPackageUtil.getInstance().populatePackagetoSoftwarerel();
                            SyMUtil.updateSyMParameter("is_swupdates_for_pkgs", String.valueOf(true));
                        }

                        String isSWNamePopulated = SyMUtil.getSyMParameter("poulate_swname_for_packages");
                        if(isSWNamePopulated!=null && isSWNamePopulated.equalsIgnoreCase("true")){
                            SWPackageUtil.getInstance().populateSoftwareToPackageName();
                            SyMUtil.deleteSyMParameter("poulate_swname_for_packages");
                        }
                    }
                    if (softmgmtExecutionstatus != 1) {
                        executionStatus = softmgmtExecutionstatus;
                        syncResult = this.syncHandler.getModuleSyncResult(module);
                    }
                }
                int networkdevExecutionstatus = -1;
                // Runs only outside SAS mode with network devices enabled. Its result is stored in
                // the handler's status collector but, unlike the earlier modules, does not update
                // syncResult.
                if(!CustomerInfoUtil.getInstance().isSAS && isNetworkDevicesEnabled && (executionStatus == 0 || (executionStatus == 1)) && enable_networkdevice_updates){
                    syncHandler.initSynchHnd("NetworkDeviceDBUpdate");
                    networkdevExecutionstatus = this.syncHandler.synchorinizeModule("ncm-details", syncModule.getTempFolder());
                    syncHandler.moduleSyncStatusCollector.put("ncm-details", networkdevExecutionstatus);
                    if(networkdevExecutionstatus == 0){
                        Properties props = new Properties();
                        props.setProperty("platform", String.valueOf(4));
                        props.setProperty("flavorId", "0");
                        syncList.add(props);
                    }
                    if (networkdevExecutionstatus != 1) {
                        executionStatus = networkdevExecutionstatus;
                    }
                }
                // The sync list is set on the bean before syncForProductionServer, which receives
                // the bean.
                dbSyncProps.setSyncList(syncList);
                if ((executionStatus == 0 || executionStatus == 1)) {
                    //Performing sync activity for the production server
                    executionStatus = this.syncHandler.syncForProductionServer(syncModule.getTempFolder(), dbSyncProps);  
                    //Synchorinizing the patch-scan-details onto the database.
                    int windowsexecutionStatus = -1;
                    if (enable_win_os_updates || enable_win_tp_updates) {
                        this.syncHandler.initSynchHnd("PatchScan");
                        String module = "patch-scan-details-gunzip";
                        // The patch-scan status is stored on the bean, and it replaces the
                        // combined status only if it is not 1 and the combined status is still 0
                        // or 1.
                        windowsexecutionStatus = this.syncHandler.synchorinizeModule(module, syncModule.getTempFolder());
                        dbSyncProps.setWindowsexecutionStatus(windowsexecutionStatus);
                        if (windowsexecutionStatus != 1) {
                            if((executionStatus == 0 || executionStatus == 1)) {
                                executionStatus = windowsexecutionStatus;
                                syncResult = this.syncHandler.getModuleSyncResult(module);                             
                            }
                        }
                    }
                    if (enable_win_os_updates || enable_win_tp_updates) {
                        //Synchronizing the vulnerable-scan-data onto the database.
                        this.syncHandler.initSynchHnd("VulScan");
                        int vulWindowsExeStatus = this.syncHandler.synchorinizeModule("vulnerable-scan-data-gunzip", syncModule.getTempFolder());
                        if (vulWindowsExeStatus != 1) {
                            dbSyncProps.setWindowsexecutionStatus(vulWindowsExeStatus);
                        }
                    }
                    if (enable_win_os_updates || enable_win_tp_updates) {
                        //Synchronizing ServerDetectionChecks
                        this.syncHandler.initSynchHnd("ServerDetectionChecks");
                        int vulWindowsExeStatus = this.syncHandler.synchorinizeModule("ServerDetectionChecks", syncModule.getTempFolder());
                        if (vulWindowsExeStatus != 1) {
                            dbSyncProps.setWindowsexecutionStatus(vulWindowsExeStatus);
                        }
                    }
                    if (enable_win_os_updates || enable_win_tp_updates) {
                        //Synchronizing MisconfigEngine
                        this.syncHandler.initSynchHnd("MisconfigEngine");
                        int vulWindowsExeStatus = this.syncHandler.synchorinizeModule("MisconfigEngine", syncModule.getTempFolder());
                        if (vulWindowsExeStatus != 1) {
                            dbSyncProps.setWindowsexecutionStatus(vulWindowsExeStatus);
                        }
                    }
                    int networkdevicescandataExecutionStatus = -1;
                    if(!CustomerInfoUtil.getInstance().isSAS && isNetworkDevicesEnabled && enable_networkdevice_updates) {
                		// Records the ncm-details result on the bean, which is -1 when that module
                		// did not run.
                		dbSyncProps.setNetworkDeviceexecutionStatus(networkdevExecutionstatus);
                		syncHandler.initSynchHnd("NetworkDeviceScan");
                    	networkdevicescandataExecutionStatus = syncHandler.synchorinizeModule("networkdevice-scan-data-gunzip",syncModule.getTempFolder());
                    	syncHandler.moduleSyncStatusCollector.put("networkdevice-scan-data-gunzip", networkdevicescandataExecutionStatus);

                    	// outFileName receives the downloaded or copied scan data. The other two
                    	// files are written by splitting it.
                    	String outFileName = DCMetaDataUtil.getInstance().getClientDataParentDir()+ File.separator + "client-data" + File.separator + "nwdevice-resources"+ File.separator + "NetworkDeviceScanData.json";
                    	String sysOidFileName = DCMetaDataUtil.getInstance().getClientDataParentDir()+ File.separator + "client-data" + File.separator + "nwdevice-resources"+ File.separator + "NetworkDeviceSysOid.json";
                    	String scanCommandFileName = DCMetaDataUtil.getInstance().getClientDataParentDir()+ File.separator + "client-data" + File.separator + "nwdevice-resources"+ File.separator + "NetworkDeviceScanCommand.json";
                    	FileWriter sysOidFile = null;
                    	FileWriter scanCommandFile = null;
                    	boolean success = false;
                    	// Starts as 10008. The proxyType 3 copy sets 0 or 10008, while the
                    	// download path takes the event's status, and a null event leaves 10008.
                    	int statusCode = 10008;

                    	try {
                    		Properties formData = DCApiFactoryProvider.getDCUtilAccessAPI().getTrackingProps();
                            Properties headers = new Properties();
                            // The no-cache headers go on every request; If-Modified-Since is added
                            // only when a previous time is stored.
                            headers.put("Pragma","no-cache");
                            headers.put("Cache-Control", "no-cache");
                    		String oldLastModifiedTime = DBCrawlerSyncUtil.getStaticCrawlerParam("networkdevice_scandata_last_modified_time");
                            if(oldLastModifiedTime!=null && !oldLastModifiedTime.equals("")){
                            	headers.put("If-Modified-Since",oldLastModifiedTime);
                            }
                            DMSDownloadEvent downloadEvent = null;
                            //Download the scandata json file from CRS server
                            if(proxyType == 3)
                            {   
                            	String baseDir = System.getProperty("server.home") + File.separator + "conf" + File.separator + "CRSData" + File.separator + "updatedb"+ File.separator + "dc-crs" + File.separator + "NetworkDeviceScanData.json";
                            	if(!ApiFactoryProvider.getFileAccessAPI().copyFile(baseDir, outFileName)) {
                            		statusCode = 10008;
                            		logger.log(Level.SEVERE,"NetworkDeviceScanData.json copy failed.");
                            	} else {
                            		statusCode = 0;
                            		logger.log(Level.SEVERE,"NetworkDeviceScanData.json copy success.");
                            	}
                            } else {
                            	downloadEvent = DBSyncDMSDownloadUtil.getInstance().downloadFile("network-device-scandata", outFileName, true, formData, headers);
                            } 
                        	DownloadStatus scandatadownloadStatus = null;
                        	if(downloadEvent!=null) {
                        		scandatadownloadStatus = downloadEvent.getDownloadStatus();
                        		statusCode = scandatadownloadStatus.getStatus();
                        	}
                        	if((statusCode == 0)){
                            	// Opening the writers empties any existing split files before
                            	// parsing, so a parse error leaves them empty.
                            	sysOidFile = new FileWriter(sysOidFileName);
                            	scanCommandFile = new FileWriter(scanCommandFileName);
                        		JSONParser jsonParser = new JSONParser();
                        		byte[] jsonFileAsByte = null;
                        		logger.log(Level.INFO, "parsing the scan data json");
								jsonFileAsByte = ApiFactoryProvider.getFileAccessAPI().readFileContentAsArray((com.me.devicemanagement.framework.server.util.DCMetaDataUtil.getInstance().getClientDataParentDir()+ File.separator + "client-data" + File.separator
                    					+ "nwdevice-resources" + File.separator + "NetworkDeviceScanData.json"));
								String filecontent = null;
                        		// An unreadable file yields an empty object, so both split files
                        		// are written with their keys holding null values.
                        		if (jsonFileAsByte != null) {
                        			filecontent = new String(jsonFileAsByte);
                        		}
                        		JSONObject scanDataJObj = null;
                        		if(filecontent != null){
                        			// A parse error is caught below with success still false, so
                        			// the finally block only closes the writers.
                        			scanDataJObj = (JSONObject)jsonParser.parse(filecontent);
                        		} else {
                        			scanDataJObj = new JSONObject();
                        		}
                        		// The first split file holds the NWDeviceSysOID, NWVendor and
                        		// NWVendorDevice arrays.
                        		JSONArray nwDeviceSysOidObj = (JSONArray)scanDataJObj.get("NWDeviceSysOID");
                        		HashMap sysOidJson = new HashMap();
                        		sysOidJson.put("NWDeviceSysOID", nwDeviceSysOidObj);
                        		JSONArray nwVendorObj = (JSONArray)scanDataJObj.get("NWVendor");
                        		sysOidJson.put("NWVendor", nwVendorObj);
                        		JSONArray nwVendorDeviceObj = (JSONArray)scanDataJObj.get("NWVendorDevice");
                        		sysOidJson.put("NWVendorDevice", nwVendorDeviceObj);
                        		String sysOidJsonString = new JSONObject(sysOidJson).toJSONString();
                        		sysOidFile.write(sysOidJsonString);
                        		JSONArray nwDevicePersonalityObj = (JSONArray)scanDataJObj.get("NWDevicePersonality");
                        		// The second split file holds the nine personality, protocol,
                        		// record and CLI arrays, each under its original key.
                        		HashMap nwDeviceCommandObjJson = new HashMap();
                        		nwDeviceCommandObjJson.put("NWDevicePersonality", nwDevicePersonalityObj);
                        		JSONArray nwDeviceCliLoginObj = (JSONArray)scanDataJObj.get("NWCLILoginParams");
                        		nwDeviceCommandObjJson.put("NWCLILoginParams", nwDeviceCliLoginObj);
                        		JSONArray nwPersonalityObj = (JSONArray)scanDataJObj.get("NWPersonality");
                        		nwDeviceCommandObjJson.put("NWPersonality", nwPersonalityObj);
                        		JSONArray nwProtocolCombObj = (JSONArray)scanDataJObj.get("NWProtocolCombination");
                        		nwDeviceCommandObjJson.put("NWProtocolCombination", nwProtocolCombObj);
                        		JSONArray nwProtocolObj = (JSONArray)scanDataJObj.get("NWProtocol");
                        		nwDeviceCommandObjJson.put("NWProtocol", nwProtocolObj);
                        		JSONArray nwProtocolInfoObj = (JSONArray)scanDataJObj.get("ProtocolInformation");
                        		nwDeviceCommandObjJson.put("ProtocolInformation", nwProtocolInfoObj);
                        		JSONArray nwRecordInfoObj = (JSONArray)scanDataJObj.get("RecordInformation");
                        		nwDeviceCommandObjJson.put("RecordInformation", nwRecordInfoObj);
                        		JSONArray nwCliCommandObj = (JSONArray)scanDataJObj.get("CLICommand");
                        		nwDeviceCommandObjJson.put("CLICommand", nwCliCommandObj);
                        		JSONArray nwCliInputRecordObj = (JSONArray)scanDataJObj.get("CLIInputRecord");
                        		nwDeviceCommandObjJson.put("CLIInputRecord", nwCliInputRecordObj);
                        		scanCommandFile.write(new JSONObject(nwDeviceCommandObjJson).toJSONString());
                        		success = true;
                                // Stamps the change time in epoch seconds for all customers, then
                                // regenerates their master metadata.
                                DCMetaDataUtil.getInstance().addOrUpdateMasterMetaDataParamForAllCustomers("NetworkDeviceScanDataChanged", String.valueOf(System.currentTimeMillis()/1000L));
                            	DCMetaDataUtil.getInstance().generateMasterMetaDataForAllCustomers();
                            	
                            	// no download status exists when the file was copied locally
                            	String lastModifiedTime = scandatadownloadStatus != null ? scandatadownloadStatus.getLastModifiedTime() : null;
                        		if(lastModifiedTime!=null && !lastModifiedTime.equals("")){
                        			DBCrawlerSyncUtil.updateStaticCrawlerParam("networkdevice_scandata_last_modified_time",lastModifiedTime);
                        		}
                        		logger.log(Level.INFO, "Successfully Downloaded the  File : crs/network-device/NetworkDeviceScanData.json");
                        	} else if(statusCode == 10010){
                        		logger.log(Level.INFO, "Downloaded File is not modified : crs/network-device/NetworkDeviceScanData.json");
                        	} else {
                        		logger.log(Level.INFO, " Download Failed for  File : crs/network-device/NetworkDeviceScanData.json");
                        	}

                    	} catch (Exception ee) {
                    		ee.printStackTrace();
                    	} finally {
                            // The writers are flushed and closed after a successful split, and only closed otherwise.
                            if (success) {
                                try {
                                    File uFile = new File(outFileName);
                                    sysOidFile.flush();
                                    sysOidFile.close();
                                    
                                    scanCommandFile.flush();
                                    scanCommandFile.close();
                                    // This checks that the downloaded file exists, not the split
                                    // files, and logs at WARNING in both cases.
                                    if (!uFile.exists()) {                                           
                                        logger.log(Level.WARNING, "Copying crs/network-device/NetworkDeviceScanData.json to local file system is failed.");
                                    }else{
                                            logger.log(Level.WARNING, "Copying crs/network-device/NetworkDeviceScanData.json to local file system is success.");
                                    }
                                } catch (Exception ee) {
                                    ee.printStackTrace();
                                }
                            } else {
                                try {
                                    if (sysOidFile != null) {
                                        sysOidFile.close();
                                    }
                                } catch (Exception ee) {
                                    ee.printStackTrace();
                                }
                                try {
                                    if (scanCommandFile != null) {
                                        scanCommandFile.close();
                                    }
                                } catch (Exception ee) {
                                    ee.printStackTrace();
                                }
                            }
                        }

                        // The scan-data status joins the combined status only when it is not 1 and
                        // the combined status is still 0 or 1.
                        if ((executionStatus == 0 || executionStatus == 1) && (networkdevicescandataExecutionStatus != 1)) {
                            executionStatus = networkdevicescandataExecutionStatus;
                        }
                        dbSyncProps.setNetworkdeviceScandataExecutionStatus(networkdevicescandataExecutionStatus);
                    }
                    int networkdevicedllExecutionStatus = -1;
                    if(!CustomerInfoUtil.getInstance().isSAS && isNetworkDevicesEnabled && enable_networkdevice_updates){
                    	try {
                        dbSyncProps.setNetworkDeviceexecutionStatus(networkdevExecutionstatus);
                        this.syncHandler.initSynchHnd("NetworkDeviceDLLs");
                        networkdevicedllExecutionStatus = this.syncHandler.synchorinizeModule("networkdevice-dll", syncModule.getTempFolder());
                        logger.log(Level.INFO, "networkdevicedllExecutionStatus is {0}", networkdevicedllExecutionStatus);
                        dbSyncProps.setNetworkdevicedllExecutionStatus(networkdevicedllExecutionStatus);
                    	} catch(Exception e){
                    		logger.log(Level.SEVERE, "Exception in NetworkDeviceDLL sync", e);
                    	}
                        if ((executionStatus == 0 || executionStatus == 1) && (networkdevicedllExecutionStatus != 1)) {
                            executionStatus = networkdevicedllExecutionStatus;
                        }    	
                	}
                    if (enable_mac_os_updates || enable_mac_tp_updates) {
                        this.syncHandler.initSynchHnd("MacPatchScan");
                        String module = "mac-patch-scan-details";
                        int macExecutionStatus = this.syncHandler.synchorinizeModule(module, syncModule.getTempFolder());
                        dbSyncProps.setMacexecutionStatus(macExecutionStatus);
                        // The mac scan replaces the combined status and syncResult only when its
                        // result is not 1 and the combined status is still 0 or 1.
                        if (macExecutionStatus != 1 && (executionStatus == 0 || executionStatus == 1)) {
                            executionStatus = macExecutionStatus;
                            syncResult = this.syncHandler.getModuleSyncResult(module);
                        }
                    }
                    if (enable_linux_os_updates || enable_linux_tp_updates) {
                        this.syncHandler.initSynchHnd("LinuxPatchScan");
                        String module = "linux-patch-scan-details-gunzip";
                        int linuxexecutionStatus = this.syncHandler.synchorinizeModule(module, syncModule.getTempFolder());
                        dbSyncProps.setLinuxexecutionStatus(linuxexecutionStatus);
                        Boolean isOfflineMetaGenReq = Boolean.FALSE;
                        // Any result other than 1, including a failure, marks offline meta
                        // generation as required.
                        if (linuxexecutionStatus != 1) {
                            isOfflineMetaGenReq = Boolean.TRUE;
                            if (executionStatus == 0 || executionStatus == 1) {
                                executionStatus = linuxexecutionStatus;
                                syncResult = this.syncHandler.getModuleSyncResult(module);
                            }
                        }
                        dbSyncProps.setOfflineMetaGenReq(isOfflineMetaGenReq);
                    }
                    if (enable_linux_os_updates || enable_linux_tp_updates) {
                        this.syncHandler.initSynchHnd("LinuxVulScan");
                        int linuxExecutionStatus = this.syncHandler.synchorinizeModule("linux-vulnerable-patch-scan-details", syncModule.getTempFolder());

                        // These two modules overwrite the bean's linux status unconditionally, so
                        // the bean ends up holding the LinuxTaskEngine result.
                        dbSyncProps.setLinuxexecutionStatus(linuxExecutionStatus);
                    }

                    if (enable_linux_os_updates || enable_linux_tp_updates) {
                        // Synchronizing tasks
                        this.syncHandler.initSynchHnd("LinuxTaskEngine");
                        int linuxExecutionStatus = this.syncHandler.synchorinizeModule("LinuxTaskEngine", syncModule.getTempFolder());
                        dbSyncProps.setLinuxexecutionStatus(linuxExecutionStatus);
                    }
                    boolean enableExternalURL = true;

                    // enableExternalURL is true, so these three download-detail modules run on
                    // every pass through this block, in the listed order, each folding into the
                    // combined status.
                    if(enableExternalURL || PatchUtil.getInstance().isDSDirectDownloadEnabled()) {
                        logger.log(Level.INFO, "Going to sync downloads zip");
                        String patchModuleToSync = "patch-download-details";
                        String mactModuleToSync = "mac-patch-download-details";
                        String dsdirModuleToSync = "DS-crawler-details";
                        String[] modulesToSync = {patchModuleToSync,mactModuleToSync, dsdirModuleToSync};
                        for(String module:modulesToSync) {
                            this.syncHandler.initSynchHnd(module);
                            int syncStatus = this.syncHandler.synchorinizeModule(module, syncModule.getTempFolder());

                            if ((executionStatus == 0 || executionStatus == 1)) {
                                if (syncStatus != 1) {
                                    executionStatus = syncStatus;
                                    syncResult = this.syncHandler.getModuleSyncResult(module);
                                }
                            }
                        }
                    }


                    if(!PatchUtil.getInstance().isDSDirectDownloadEnabled()){
                        int external_downloader_status;
                        // The external downloader is counted as 1 when the ChromeDriver tool is
                        // present. Only 0 or 1 reports success, and the result never enters the
                        // combined status.
                        if(PatchAPIFactoryProvider.getPatchDBSyncApi().isChromeDriverTool()){
                            external_downloader_status = 1;
                        }else{
                            this.syncHandler.initSynchHnd("ExternalDownloader");
                            external_downloader_status = this.syncHandler.synchorinizeModule("external-downloader",syncModule.getTempFolder());	
                         }

                        if(external_downloader_status != 0 && external_downloader_status !=1){
                            patchUtil.updatePatchReportParameter("EXTERNAL_TOOL_STATUS", "failure");
                        }else{
                            patchUtil.updatePatchReportParameter("EXTERNAL_TOOL_STATUS", "success");
                        }
                    }

                    this.syncHandler.initSynchHnd("DCRepoListManager");                                                           
                    // The repo-list result is not folded into executionStatus.
                    int dcRepoListExe = this.syncHandler.synchorinizeModule("DCRepoListManager",syncModule.getTempFolder());  
                    try {
                        // The AV sync runs only when the last windows status stored on the bean is
                        // 0; exceptions here are printed and do not stop the chain.
                        if(dbSyncProps.getWindowsexecutionStatus() == 0) {
                            QuickUpdatesUtil quickUpdatesUtil = new QuickUpdatesUtil();
                            dbSyncProps.setAvUpdateExecutionStatus(quickUpdatesUtil.staticAVSync(false));
                        }
                        if(CustomerInfoUtil.isSAS() && (dbSyncProps.getAvUpdateExecutionStatus() == 0)) {
                            // In SAS mode, a successful AV sync stores the current time in
                            // milliseconds in the static cache.
                            CacheAccess.getMapImpl().StaticCache.key("LAST_DBSYNC_TIME").put("quickUpdate", String.valueOf(System.currentTimeMillis()));
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                    }

                    this.syncHandler.initSynchHnd("DriverDLL");
                    String module = "dcdriverupdates";
                    // The driver DLL and force-update results both fold into the combined status
                    // and are also stored on the bean.
                    int driverDll_status = this.syncHandler.synchorinizeModule(module,syncModule.getTempFolder());
                    if((executionStatus == 0 || executionStatus == 1)) {
                        if (driverDll_status != 1) {
                            executionStatus = driverDll_status;
                            syncResult=this.syncHandler.getModuleSyncResult(module);
                        }
                    }
                    dbSyncProps.setDriverDll_status(driverDll_status);                        

                    this.syncHandler.initSynchHnd("drvForceUpdateExe");                                                           
                    module = "drvforceupdate";
                    int drvforceupdate_status = this.syncHandler.synchorinizeModule(module,syncModule.getTempFolder());
                    if((executionStatus == 0 || executionStatus == 1)) {
                        if (drvforceupdate_status != 1) {
                            executionStatus = drvforceupdate_status;
                            syncResult=this.syncHandler.getModuleSyncResult(module);
                        }
                    }
                    dbSyncProps.setDrvforceupdate_status(drvforceupdate_status);

                    this.syncHandler.initSynchHnd("dcPatchUtilsDll");                                                           
                    // Neither the patch utils nor the trust agent result affects executionStatus.
                    int dcrutilsRepoListExe = this.syncHandler.synchorinizeModule("dcpatchutils",syncModule.getTempFolder());  

                    this.syncHandler.initSynchHnd("TrustAgent");
                    int trustagentExe = this.syncHandler.synchorinizeModule("TrustAgent",syncModule.getTempFolder());

                    // Outside SAS mode, domain validation is scheduled to run asynchronously with
                    // the DBUpdateValidation flag set.
                    if(!CustomerInfoUtil.getInstance().isSAS) {
                        HashMap taskInfoMap = new HashMap();
                        taskInfoMap.put("taskName", "DomainValidationTask");
                        taskInfoMap.put("schedulerTime", System.currentTimeMillis());
                        Properties userProps = new Properties();
                        userProps.put("DBUpdateValidation", "true");
                        ApiFactoryProvider.getSchedulerAPI().executeAsynchronously("com.me.devicemanagement.onpremise.server.util.DomainValidator", taskInfoMap, userProps);
                    }	
                }
                completeExecutionStatus = executionStatus;
                dbSyncProps.setExecutionStatus(completeExecutionStatus);
                // Only 0 or 1 counts as success; any other value logs the failure together with
                // the last module's syncResult.
                if ((completeExecutionStatus != 0) && (completeExecutionStatus != 1)) {
                    crsLogger.log(Level.INFO, "Static Patch DB Sync is failed");
                    crsLogger.log(Level.INFO, "Result Props: {0}", syncResult);
                }
                else {
                    // For a test environment sync, it creates the previous-version files and
                    // records the time in epoch seconds.
                    if(TestEnvSync.isTestEnvSync()){
                        crsLogger.log(Level.INFO, "Going to create xml files for DefinitionMetaData, LocalCRSModuleData, GlobalMetaData");
                        TestEnvSync testEnvSync = new TestEnvSync();
                        testEnvSync.createFileforPreviousVersion();
                        DBCrawlerSyncUtil.updateStaticCrawlerParam("testsyncexecuted",Long.toString(System.currentTimeMillis()/1000L));
                    }

                    // When proxyType is not 3, the downloads folder and dbsync-details.json are
                    // copied to the updatedb tree before the downloads folder is deleted;
                    // reversing the order would copy nothing.
                    if(DownloadManager.proxyType != 3) {
                        String sourcePath = System.getProperty("server.home") + File.separator + "conf" + File.separator+ "dbsync-details.json";
                        String internetServerDestPath = ApiFactoryProvider.getUtilAccessAPI().getServerHome() + File.separator + "updatedb" + File.separator + "dc-crs"+ File.separator + "dbsync-details.json";
                        if (PatchAPIFactoryProvider.getRedhatSettingsAPI().copyToInternetServerUpdateDBFolder(this.BASE_DIR + syncModule.getDownloadsFolder(),this.UPDATE_DB_DIR, false)){
                            logger.log(Level.INFO, "CN_SUPPORT_SERVER - Copied patch downloads folder to updateDB folder");
                        }    

                        if(PatchAPIFactoryProvider.getRedhatSettingsAPI().copyToInternetServerUpdateDBFolder(sourcePath, internetServerDestPath, true)) {
                            logger.log(Level.INFO, "CN_SUPPORT_SERVER - Copied dbsync-details.json to updateDB folder");
                        }

                        PatchAPIFactoryProvider.getPatchDBSyncApi().deleteTempFolder(syncModule.getDownloadsFolder());
                    }

                    ApiFactoryProvider.getCacheAccessAPI().removeCache("HIDDEN_PRODUCT_ID_LIST", 2);
                    crsLogger.log(Level.INFO,"Static Patch DB Sync completed successfully!!");
                }
            } else {
                // Meta XML download failed: the task is marked FAILED and the report and the
                // vulnerability remarks record the failure. syncResult comes from the
                // crs-meta-data module so that the finally block can publish its error fields.
                dbSyncProps.setSyncStatus(Boolean.FALSE);
                this.remarks = "dc.patch.updatedb.Failed_to_Connect_to_central";
                //notify that failed to connect to central server.
                this.remarks = "dc.patch.updatedb.Failed_to_Connect_to_central";
                String userName = dbSyncProps.getUserName();
                patchUtil.updatePatchReportParameter("LAST_UPDATE_STATUS", "dc.common.FAILURE");
                UpdateDBTaskUtil.getInstance().showSyncFailedMsg();
                patchUtil.updatePatchReportParameter("LAST_UPDATE_REPORT", "[i18n]" + this.remarks + "[/i18n]");
                prop = UpdateDBTaskUtil.getInstance().getUpdateDetailsProp(dbSyncProps.isScan(), "FAILED", true, I18N.getMsg(this.remarks, new Object[0]), userName);
                UpdateDBTaskUtil.getInstance().updateTaskDetails(this.taskId, prop);
                PatchUtil.addOrUpdateVulDBRemarksHash("CONNECT_TO_SERVER", "Failed");
                PatchUtil.addOrUpdateVulDBRemarksHash("Sync Status", "failed");
                syncResult = this.syncHandler.getModuleSyncResult("crs-meta-data");
                syncResult.setProperty("LAST_UPDATE_STATUS", "dc.common.FAILURE");
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            logger.log(Level.INFO,"Error occured ",ex);
            String msg = "";
            if (ex.getMessage() != null) {
                msg = ex.getMessage();
                msg = msg.replaceAll("\"", "\\\\\"");
            }
            // The exception path closes the task as COMPLETED with the message appended to the
            // remark, and records the failure in the report and the fail message.
            dbSyncProps.setUpdateRunning(Boolean.FALSE);
            try {
               this.remarks = I18N.getMsg("dc.patch.updatedb.The_update_of_latest_patch", new Object[0]) + ex.getMessage();
               String userName = dbSyncProps.getUserName();
               prop = UpdateDBTaskUtil.getInstance().getUpdateDetailsProp(dbSyncProps.isScan(), "COMPLETED", true, this.remarks, userName);
               UpdateDBTaskUtil.getInstance().updateTaskDetails(this.taskId, prop);
               patchUtil.updatePatchReportParameter("LAST_UPDATE_STATUS", "dc.common.FAILURE");
               PatchAPIFactoryProvider.getPatchDBSyncApi().sendPatchDbSyncFailMsg(null, PatchUtil.getExceptionTrace(ex).toString(),true);
               patchUtil.updatePatchReportParameter("LAST_UPDATE_REPORT", "[i18n]dc.patch.updatedb.Failed_to_Update_the_Vulnerability_1[/i18n]"+ ex.getMessage());
               syncResult.setProperty("LAST_UPDATE_STATUS", "dc.common.FAILURE");
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }
        finally {
            // When the bean's sync status is false, the error fields are copied from syncResult,
            // with defaults for missing ones. Example: without LAST_UPDATE_ERROR_CODE, the report
            // stores "-1".
            dbSyncProps.setSyncResult(syncResult);
            if (syncResult != null && !dbSyncProps.isSyncStatus()) {
                patchUtil.updatePatchReportParameter("LAST_UPDATE_STATUS", syncResult.getProperty("LAST_UPDATE_STATUS"));
                patchUtil.updatePatchReportParameter("LAST_UPDATE_ERROR_CODE", syncResult.getProperty("LAST_UPDATE_ERROR_CODE", "-1"));
                patchUtil.updatePatchReportParameter("LAST_DB_UPDATE_ERROR_MSG_KEY", syncResult.getProperty("LAST_DB_UPDATE_ERROR_MSG_KEY", ""));
                patchUtil.updatePatchReportParameter("LAST_DB_UPDATE_ERROR_MSG_ARGS", syncResult.getProperty("LAST_DB_UPDATE_ERROR_MSG_ARGS", ""));
                patchUtil.updatePatchReportParameter("LAST_DB_UPDATE_DOWNLOAD_FAILED_URL", syncResult.getProperty("LAST_DB_UPDATE_DOWNLOAD_FAILED_URL", ""));
            }
            // Runs on every exit, so the in-progress marker is cleared even after an exception.
            DBCrawlerSyncUtil.updateStaticCrawlerParam("dbupdate_inprogress","false");
            if(TestEnvSync.isTestEnvSync()){
                DBCrawlerSyncUtil.updateStaticCrawlerParam("testsync","false");
            }
            patchUtil.checkToShowSyncNowMsg();
            if (msgListner != null) {
                msgListner.completed();
                this.syncHandler.removeListner(msgListner);
            }
            
            // The temp folder is kept only when proxyType is 3.
            if(DownloadManager.proxyType != 3) {
                PatchAPIFactoryProvider.getPatchDBSyncApi().deleteTempFolder(SyncModule.getInstance().getTempFolder());
            }
            
            try {
                // The deployment stop-file check runs only when the bean's execution status is
                // exactly 0, not 1; checkForPatches results 1 and 2 mean changes are pending.
                if(dbSyncProps.getExecutionStatus() == 0) {
                    logger.log(Level.INFO, "Updated Deployment File Status");
                    DBSyncUtil dbSyncUtil = new DBSyncUtil();
                    int status = dbSyncUtil.checkForPatches();
                    if(status == 1 || status == 2) {
                        dbSyncProps.setSyncFileStatus(true);
                        logger.log(Level.INFO, "Deployment Stop file changes are to be performed.");
                    } else {
                        dbSyncProps.setSyncFileStatus(false);
                        logger.log(Level.INFO, "No changes to be done in deployment stop files.");
                    }
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception occurred while proccessing files for deployment stop.", e);
            }
            
            // The error-group priority check also needs an exact 0 and requests a recalculation
            // after the sync when the priority changed.
            if(dbSyncProps.getExecutionStatus() == 0) {
                logger.log(Level.INFO, "Checking EPM Error group priority change for server.");
                if(DeploymentTroubleshootingUtil.getInstance().checkIfPriorityChangedForTS()) {
                    logger.log(Level.INFO, "Priority based recalculation is required for all collections.");
                    dbSyncProps.setPostSyncCalculationRequired(true);
                } else {
                    logger.log(Level.INFO, "No priority change for EPM Error Group detected.");
                }
            }
            
            try {
                if (in != null) {
                    in.close();
                }
            }catch(Exception e) {
               e.printStackTrace(); 
            }
        }
        // Runs after the finally block on every path, since the catch above swallows exceptions.
        try {
        PatchAPIFactoryProvider.getPatchDBSyncApi().resetDailyLogonCount();
        } catch(Exception ex) {
        	ex.printStackTrace();
        }
      // Writes the handler's status collector back to the bean, including the network-device
      // entries added during the chain.
      dbSyncProps.setModulesExecutionStatus(syncHandler.moduleSyncStatusCollector);
        return dbSyncProps;
    }

    /**
     * Shared failure handler: it releases the "patch" sync-running flag, marks the report as
     * failed, sends the fail message with the stack trace and appends the exception message to the
     * report text.
     */
    private void onException(Exception ex, String userName) {
        PatchAPIFactoryProvider.getPatchDBSyncApi().setSyncRunning("patch", false);
        PatchUtil.getInstance().updatePatchReportParameter("LAST_UPDATE_STATUS", "dc.common.FAILURE");
        PatchAPIFactoryProvider.getPatchDBSyncApi().sendPatchDbSyncFailMsg(null, PatchUtil.getExceptionTrace(ex).toString(),true);
        PatchUtil.getInstance().updatePatchReportParameter("LAST_UPDATE_REPORT", "[i18n]dc.patch.updatedb.Failed_to_Update_the_Vulnerability_1[/i18n]" + ex.getMessage());
        ex.printStackTrace();
    }

    /**
     * Rebuilds the DynamicCriticalThreatsDup table from the PatchCrawlerParams rows whose names
     * start with "DYNAMIC_". The table is emptied first, then each parameter is written in its own
     * update, so an exception partway through leaves only the rows written so far; it is logged
     * without the exception.
     */
    public void populateDynamicCriticalThreatsDup()
    {
        try
        {
            DataAccess.delete("DynamicCriticalThreatsDup",(Criteria) null);
            SelectQuery query = new SelectQueryImpl(new Table("PatchCrawlerParams"));
            Criteria threatCriteria = new Criteria(Column.getColumn("PatchCrawlerParams", "PARAM_NAME"), "DYNAMIC_",QueryConstants.STARTS_WITH);
            query.setCriteria(threatCriteria);
            query.addSelectColumn(Column.getColumn("PatchCrawlerParams", "*"));
            DataObject dataObj = SyMUtil.getPersistence().get(query);
            if(!dataObj.isEmpty()) {
                Iterator iterator=dataObj.getRows("PatchCrawlerParams");
                while(iterator.hasNext()) {
                    Row threatRow = (Row) iterator.next();
                    String paramName = (String) threatRow.get("PARAM_NAME");
                    // String.replace removes every occurrence of "DYNAMIC_", not just the prefix;
                    // the same holds for the "VUL_", "PATCH_" and "MC_" removals below.
                    paramName =paramName.replace("DYNAMIC_", "");
                    if(paramName.startsWith("VUL_")) 
                    {
                        String vulnIds = (String) threatRow.get("PARAM_VALUE");
                        paramName =paramName.replace("VUL_", "");
                        Criteria criteria = new Criteria(Column.getColumn("DynamicCriticalThreatsDup", "THREATNAME"), paramName, QueryConstants.EQUAL, false);
                        DataObject criticalThreatsDO = DataAccess.get("DynamicCriticalThreatsDup",criteria);
                        // Parameters that map to the same threat name share one row. Example:
                        // "DYNAMIC_VUL_X" creates row X with VULNERABILITYID, and a later
                        // "DYNAMIC_PATCH_X" sets PATCHID on that row.
                        Row newThreatRow = getThreatRowIfAlreadyPresent(paramName);
                        if(newThreatRow==null)
                        {
                            newThreatRow = new Row("DynamicCriticalThreatsDup");
                            // A new row takes its THREATID from PATCH_PARAM_ID of the first
                            // parameter seen for that name.
                            newThreatRow.set("THREATID", (Long) threatRow.get("PATCH_PARAM_ID"));
                            newThreatRow.set("THREATNAME", paramName);
                            newThreatRow.set("VULNERABILITYID", vulnIds);
                            criticalThreatsDO.addRow(newThreatRow);
                        }
                        else
                        {
                            newThreatRow.set("VULNERABILITYID", vulnIds);
                            criticalThreatsDO.updateRow(newThreatRow);
                        }
                        SyMUtil.getPersistence().update(criticalThreatsDO);
                    }
                    else if(paramName.startsWith("PATCH_"))
                    {
                        String patchIds = (String) threatRow.get("PARAM_VALUE");
                        paramName =paramName.replace("PATCH_", "");
                        Criteria criteria = new Criteria(Column.getColumn("DynamicCriticalThreatsDup", "THREATNAME"), paramName, QueryConstants.EQUAL, false);
                        DataObject criticalThreatsDO = DataAccess.get("DynamicCriticalThreatsDup",criteria);
                        Row newThreatRow = getThreatRowIfAlreadyPresent(paramName);
                        if(newThreatRow==null)
                        {
                            newThreatRow = new Row("DynamicCriticalThreatsDup");
                            newThreatRow.set("THREATID", (Long) threatRow.get("PATCH_PARAM_ID"));
                            newThreatRow.set("THREATNAME", paramName);
                            newThreatRow.set("PATCHID", patchIds);
                            criticalThreatsDO.addRow(newThreatRow);
                        }
                        else {
                            newThreatRow.set("PATCHID", patchIds);
                            criticalThreatsDO.updateRow(newThreatRow);
                        }
                        SyMUtil.getPersistence().update(criticalThreatsDO);
                    }
                    else {
                        // Any name without a VUL_ or PATCH_ prefix lands here; "MC_" is removed if
                        // present, and the value goes into MISCONFIGID.
                        String misconfigIds = (String) threatRow.get("PARAM_VALUE");
                        paramName =paramName.replace("MC_", "");
                        Criteria criteria = new Criteria(Column.getColumn("DynamicCriticalThreatsDup", "THREATNAME"), paramName, QueryConstants.EQUAL, false);
                        DataObject criticalThreatsDO = DataAccess.get("DynamicCriticalThreatsDup",criteria);
                        Row newThreatRow = getThreatRowIfAlreadyPresent(paramName);
                        if(newThreatRow==null) {
                            newThreatRow = new Row("DynamicCriticalThreatsDup");
                            newThreatRow.set("THREATID", (Long) threatRow.get("PATCH_PARAM_ID"));
                            newThreatRow.set("THREATNAME", paramName);
                            newThreatRow.set("MISCONFIGID", misconfigIds);
                            criticalThreatsDO.addRow(newThreatRow);
                        } else {
                            newThreatRow.set("MISCONFIGID", misconfigIds);
                            criticalThreatsDO.updateRow(newThreatRow);
                        }
                        SyMUtil.getPersistence().update(criticalThreatsDO);
                    }
                }
            }
        }catch(Exception e)
        {
            logger.log(Level.SEVERE,"Exception when populating dynamic critical threats table");
        }    
    }

    /**
     * Looks up the threat row by exact name in its own query. A lookup error is logged and returns
     * null, so the caller then adds a new row.
     */
    private Row getThreatRowIfAlreadyPresent(String paramKey) 
    {
        String sourceMethod= "getThreatRowIfAlreadyPresent";
        try {
            Criteria criteria=new Criteria(Column.getColumn("DynamicCriticalThreatsDup", "THREATNAME"), paramKey, QueryConstants.EQUAL);
            DataObject criticalThreatsDO= DataAccess.get("DynamicCriticalThreatsDup", criteria);
            Row criticalThreatRow = criticalThreatsDO.getRow("DynamicCriticalThreatsDup");
            return criticalThreatRow;
        } catch(Exception ex) {
            logger.log(Level.SEVERE, "Caught exception while checking if critical threat name exists in DB.",ex);
        }
        return null;
    }

    /**
     * Rebuilds DynamicCriticalVulnerabilities from the "DYNAMIC_VUL_" parameters, one row per
     * comma-separated id, all added in a single call at the end. Example: "12,15" under
     * PATCH_PARAM_ID 3 gives rows (3,12) and (3,15).
     */
    public void populateDynamicCriticalVulnerabilities() {
        try {
            DataAccess.delete("DynamicCriticalVulnerabilities",(Criteria) null);
            SelectQuery query = new SelectQueryImpl(new Table("PatchCrawlerParams"));
            Criteria threatCriteria = new Criteria(Column.getColumn("PatchCrawlerParams", "PARAM_NAME"), "DYNAMIC_VUL_",QueryConstants.STARTS_WITH);
            query.setCriteria(threatCriteria);
            query.addSelectColumn(Column.getColumn("PatchCrawlerParams", "PATCH_PARAM_ID"));
            query.addSelectColumn(Column.getColumn("PatchCrawlerParams", "PARAM_NAME"));
            query.addSelectColumn(Column.getColumn("PatchCrawlerParams", "PARAM_VALUE"));
            DataObject dataObj = SyMUtil.getPersistence().get(query);
            DataObject vulnDO = SyMUtil.getPersistence().constructDataObject();
            if(!dataObj.isEmpty()) {
                Iterator iterator=dataObj.getRows("PatchCrawlerParams");
                while(iterator.hasNext()) {
                    Row threatRow = (Row) iterator.next();
                    Long threatID = (Long) threatRow.get("PATCH_PARAM_ID");
                    String vulnIds = (String) threatRow.get("PARAM_VALUE");
                    List<Long> vulnIdList = Arrays.stream(vulnIds.split(",")).map(Long::parseLong).collect(Collectors.toList());
                    for(Long vulID : vulnIdList) {
                        Row resVulnRow = new Row("DynamicCriticalVulnerabilities");
                        resVulnRow.set("THREATID",threatID);
                        resVulnRow.set("VULNERABILITYID",vulID);
                        vulnDO.addRow(resVulnRow);
                    }
                }
            }
            // The add is skipped when no ids were found, which leaves the table empty.
            if(!vulnDO.isEmpty()) {
                SyMUtil.getPersistence().add(vulnDO);
            }
        } catch(Exception e) {
            logger.log(Level.SEVERE,"Exception when populating DynamicCriticalVulnerabilities table");
        }
    }
}
