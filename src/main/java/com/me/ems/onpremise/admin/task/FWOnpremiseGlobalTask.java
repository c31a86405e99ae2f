/*
 * Runs a periodic maintenance pass for the on-premise server. The scheduler calls executeTask,
 * which enforces HTTPS settings, may disable the default admin, and trims log, pid, heap-dump and
 * DB-lock files. It also records metrics such as database size and long-held connections, and
 * triggers several status checks. The pid and hprof cleanups keep their state between runs in
 * METrackParamManager parameters: a running count and the newest modification time already seen.
 * Hprof files are also recorded in the ServerDebugInfo and ServerDebuggingFileSummary tables, and
 * DB-lock files are tracked in DbLockInfo. Every private helper except checkFwServerUp catches its
 * own exceptions, and the license expiry check runs in a finally block after everything else.
 */
package com.me.ems.onpremise.admin.task;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.DSUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.admin.CredentialManager;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.fileaccess.FileOperationsUtil;
import com.me.devicemanagement.framework.server.metracker.METrackParamManager;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.onpremise.server.common.FlashMessage;
import com.me.devicemanagement.onpremise.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.onpremise.server.license.LicenseUtil;
import com.me.devicemanagement.onpremise.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.start.util.WebServerUtil;
import com.me.devicemanagement.onpremise.tools.backuprestore.util.FileUtil;
import com.me.devicemanagement.onpremise.webclient.common.SYMClientUtil;
import com.me.ems.onpremise.server.core.EnforceSecurePortUtil;
import com.me.ems.onpremise.server.util.FailoverServerUtil;
import com.me.ems.onpremise.uac.core.UserManagementUtil;
import com.zoho.framework.utils.FileUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.sql.Connection;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds no per-run state of its own, so every value a run compares against from an earlier run
 * comes from stored parameters or database tables.
 */
public class FWOnpremiseGlobalTask implements SchedulerExecutionInterface {
    /**
     * Instance logger used by every step except checkFwServerUp.
     */
    private final Logger logger = Logger.getLogger(FWOnpremiseGlobalTask.class.getName());
    /**
     * Separate named logger, used only by checkFwServerUp.
     */
    private static java.util.logging.Logger securityLogger = java.util.logging.Logger.getLogger("SecurityLogger");

    @Override
    public void executeTask(Properties taskProps) {
        try {
            logger.log(Level.INFO, "FWOnpremiseGlobalTask Started...");
            EnforceSecurePortUtil.doHttpsEnforcementTasks();
            // The check and the disable each use a new UserManagementUtil, and the admin is
            // disabled only when the check reports it inactive.
            if(new UserManagementUtil().isDefaultAdminInactive()) {
                logger.log(Level.INFO, "going to disable default admin through FWOPGlobalTaskScheduler");
                new UserManagementUtil().disableDefaultAdmin();
            }
            // The private cleanup and metric helpers called below catch their own exceptions, so
            // their failures only log. The calls into other utilities, such as LicenseUtil,
            // FlashMessage and FailoverServerUtil, are not wrapped here.
            cleanupHprofFiles();
            cleanupApacheLogs();
            cleanupPidFiles();
            cleanupDbLockFiles();
            sendDataFolderSize();
            cleanupTomcatLogs();
            cleanupMySqlLogs();
            LicenseUtil.addOrUpdateLicenseExpiryMsgDetails();
            FlashMessage.decrementShowAfterCounter();
            FailoverServerUtil.checkFailOverServerUp();
            trackingLiveConnectionDetails();
            SyMUtil.writeInstallPropsInFile();
            // Domain credential status is refreshed only for non-MSP setups.
            if(!CustomerInfoUtil.getInstance().isMSP()) {
                new CredentialManager().updateDomainCredentialStatus();
            }
            SYMClientUtil.getFirewallAndDCOMStatus();
            // checkFwServerUp has no try block of its own, so its failure is logged by the catch
            // below rather than inside the method.
            checkFwServerUp();
            logger.log(Level.INFO, "FWOnpremiseGlobalTask Ended...");
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in FWOnpremiseGlobalTask : ", ex);
        } finally {
            try {
                // Placed in finally so the expiry check runs even after an earlier step threw. Its
                // own try means a failure here only logs a warning.
                LicenseUtil.checkLicenseExpireDate();
            } catch (Exception ex) {
                logger.log(Level.WARNING, "Caught exception while checking License Expiry during GaldeRelGlobalTask", ex);
            }
        }
    }

    private void cleanupApacheLogs() {
        // Trims Apache access and error logs in the installation's logs folder. Each file-name
        // prefix goes to the shared cleanupFiles helper with the same retain count, so both kinds
        // of log keep that many files.
        try {
            logger.log(Level.INFO, "cleanupApacheLogs() is going to execute from FWOnpremiseGlobalTask...");
            String logsFolder = SyMUtil.getInstallationDir() + File.separator + "logs";
            int numOfFilesToMaintain = WebServerUtil.getApacheLogFilesCountToMaintain();
            String accessLogPrefix = WebServerUtil.getApacheAccessLogFileNamePrefix();
            FileOperationsUtil.getInstance().cleanupFiles(logsFolder, accessLogPrefix, numOfFilesToMaintain);
            String errorLogPrefix = WebServerUtil.getApacheErrorLogFileNamePrefix();
            FileOperationsUtil.getInstance().cleanupFiles(logsFolder, errorLogPrefix, numOfFilesToMaintain);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Caught error while cleaning up the apache log files", ex);
        }
    }

    /**
     * Cleanup of Pid files based on count.
     */
    private void cleanupPidFiles() {
        try {
            logger.log(Level.INFO, "cleanupPidFiles() is going to execute from FWOnpremiseGlobalTask...");
            int pidRetainCount;
            // Defaults to 5 when the parameter is absent. A non-numeric value makes parseInt
            // throw, and the catch at the end skips the whole pid cleanup.
            String pidRetainCountString = SyMUtil.getSyMParameter("Pid_Retain_Count");
            if (pidRetainCountString != null) {
                pidRetainCount = Integer.parseInt(pidRetainCountString);
            } else {
                pidRetainCount = 5;
            }
            logger.log(Level.INFO, "Number of pid files to be retained is :{0}", pidRetainCount);
            File dir = new File(SyMUtil.getInstallationDir() + File.separator + "bin");
            // Matches JVM crash logs named hs_err_pid*.log in the bin folder.
            FilenameFilter filter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.startsWith("hs_err_pid") && name.endsWith(".log"); 
                }
            };
            Properties pidProps = METrackParamManager.getMETrackParams("PID_Count");
            logger.log(Level.INFO, "Pid count properties" + pidProps);
            // listFiles returns null when the folder is missing or unreadable, and that is handled
            // the same as an empty folder. The tracking parameters are set to zero only if they
            // were never set; an existing count is left as is.
            if (dir.listFiles(filter) == null || Arrays.asList(dir.listFiles(filter)).isEmpty()) {
                if (pidProps.isEmpty()) {
                    logger.log(Level.INFO, "Pid cleanup : No pid files are present");
                    METrackParamManager.addOrUpdateMETrackParams("PID_Count", String.valueOf(0));
                    METrackParamManager.addOrUpdateMETrackParams("PID_Last_Modified_Time", String.valueOf(0));
                } else {
                    logger.log(Level.INFO, "Pid cleanup : Existing count is being maintained");
                }
            } else {
                List<File> pidFilesList = Arrays.asList(dir.listFiles(filter));               
                int size = pidFilesList.size();
                File[] pidFiles = new File[size];
                pidFiles = pidFilesList.toArray(pidFiles);
                // The rest of this branch treats the sorted array as oldest first. Index length-1
                // is read as the newest file, and deletions start at index 0.
                pidFiles = FileOperationsUtil.getInstance().sortFilesWithLastModifiedTime(pidFiles);
                int length = pidFiles.length;
                int deletedCount = 0;
                Properties pidLastModifiedTimeProps = METrackParamManager.getMETrackParams("PID_Last_Modified_Time");
                // The first run with files present has no stored count, so the count is simply the
                // number of files now in the folder.
                if (pidProps.isEmpty()) {
                    logger.log(Level.INFO, "Pid cleanup : Obtaining number of pid files from directory");
                    logger.log(Level.INFO, "Pid Count {0}", length);
                    METrackParamManager.addOrUpdateMETrackParams("PID_Count", String.valueOf(length));

                } else {
                    // Requires PID_Last_Modified_Time to be stored whenever PID_Count is. If it is
                    // missing, parseLong throws and the catch ends the cleanup before any file is
                    // deleted.
                    long pidLastModifiedTimeFromDB = Long.parseLong(pidLastModifiedTimeProps.getProperty("PID_Last_Modified_Time"));
                    logger.log(Level.INFO, "Last Modified Time from DB : {0}", pidLastModifiedTimeFromDB);
                    int newPidFileCount = 0;
                    boolean flag = false;
                    // Walks from newest to oldest and stops at the first file not newer than the
                    // stored time. Example: stored time T and files modified at T-4, T+2, T+7 give
                    // newPidFileCount 2.
                    for (int i = length - 1; i >= 0 && flag == false; i--) {
                        logger.log(Level.INFO, "Last Modified Time of the file : {0}", pidFiles[i].lastModified());
                        if (pidFiles[i].lastModified() > pidLastModifiedTimeFromDB) {
                            newPidFileCount++;
                        } else {
                            flag = true;
                        }
                    }
                    logger.log(Level.INFO, "Pid cleanup : Updating the pid count with respect to the directory");
                    Integer.parseInt(pidProps.getProperty("PID_Count"));                    
                    logger.log(Level.INFO, "New pid count " + newPidFileCount);
                    // Adds only the newly seen files to the running total, so the tracked count
                    // keeps growing across runs even as old files are deleted.
                    METrackParamManager.incrementMETrackParams("PID_Count", newPidFileCount);
                }              
                // Stored after the counting step, so the next run counts only files newer than the
                // newest file seen now.
                long pidLastModifiedDate = pidFiles[length - 1].lastModified();
                METrackParamManager.addOrUpdateMETrackParams("PID_Last_Modified_Time", Long.toString(pidLastModifiedDate));
                // Example: retain count 5 and 8 files delete indices 0 to 2, the three oldest.
                // When length is not above the retain count, the loop body never runs.
                // deletedCount counts every attempt, whether or not the delete worked.
                for (int i = 0; i < length - pidRetainCount; i++) {
                    FileOperationsUtil.getInstance().deleteFileOrFolder(pidFiles[i]);
                    deletedCount++;
                }
                logger.log(Level.INFO, "Deleted pid count : {0}", deletedCount);
            }            
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Caught error while cleaning up the pid files", ex);
        }
    }
        
    /**
     * Cleanup of Hprof files based on count for a particular number of days. Whichever cleans up previously is taken.
     * If files not in DB, then it will insert the data and information to DB and do the cleanup.
     */
    public void cleanupHprofFiles() {
        // Heap dumps are removed either when more than the retain count exist or when they are
        // older than the retain days, whichever applies first to a given file.
        try {
            logger.log(Level.INFO, "cleanupHprofFiles() is going to execute ");
            int hprofRetainCount;
            int hprofRetainDays;
            String hprofRetainCountString = SyMUtil.getSyMParameter("Hprof_Retain_Count");
            String hprofRetainDaysString = SyMUtil.getSyMParameter("Hprof_Retain_Days");
            // The count defaults to 3 when the parameter is null or empty. The days value defaults
            // to 60, and that default is also written back as a parameter.
            hprofRetainCount = hprofRetainCountString != null && !hprofRetainCountString.isEmpty() ? Integer.parseInt(hprofRetainCountString) : 3;
            if (hprofRetainDaysString != null && !hprofRetainDaysString.isEmpty()) {
                hprofRetainDays = Integer.parseInt(hprofRetainDaysString);
            } else {
                SyMUtil.updateSyMParameter("Hprof_Retain_Days", "60");
                hprofRetainDays = 60;
            }
            logger.log(Level.CONFIG, "hprofRetainCount : {0}, hprofRetainDays : {1}", new Object[]{hprofRetainCount, hprofRetainDays});
            logger.log(Level.INFO, "Number of hprof files to be retained is {0}", hprofRetainCount);
            // Heap dumps are looked for as *.hprof files in the debug_logs folder under the
            // installation directory.
            File dir = new File(SyMUtil.getInstallationDir() + File.separator + "debug_logs");
            FilenameFilter filter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.endsWith(".hprof");
                }
            };
            Properties hprofProps = METrackParamManager.getMETrackParams("Hprof_Count");
            logger.log(Level.INFO, "Hprof count properties" + hprofProps);
            
            // Null and empty listings are handled alike. The count and timestamp are initialised
            // to zero only when no count was ever stored.
            if (dir.listFiles(filter) == null || Arrays.asList(dir.listFiles(filter)).isEmpty()) {
                if (hprofProps.isEmpty()) {
                    logger.log(Level.INFO, "Hprof cleanup : No hprof files are available");
                    METrackParamManager.addOrUpdateMETrackParams("Hprof_Count", String.valueOf(0));
                    METrackParamManager.addOrUpdateMETrackParams("Hprof_Last_Modified_Time", String.valueOf(0));
                } else {
                    logger.log(Level.INFO, "Hprof cleanup : Existing count is being maintained");
                }
            } else {
                List<File> hprofFilesList = Arrays.asList(dir.listFiles(filter));
                int size = hprofFilesList.size();
                File[] hprofFiles = new File[size];
                hprofFiles = hprofFilesList.toArray(hprofFiles);
                // As in the pid cleanup, the sorted array is read as oldest first: the last
                // element supplies the newest modification time.
                hprofFiles = FileOperationsUtil.getInstance().sortFilesWithLastModifiedTime(hprofFiles);
                int length = hprofFiles.length;
                int deletedCount = 0;
                Properties hprofLastModifiedTimeProps = METrackParamManager.getMETrackParams("Hprof_Last_Modified_Time");
                // Every file newer than the stored timestamp gets a ServerDebugInfo row with
                // FILE_TYPE 1, its name, its modification time as CREATION_TIME and the build it
                // falls in. On the first run the stored time is 0, so every present file is
                // recorded. An empty timestamp property counts as 0 here.
                for(int i=0;i< length;i++){
                    long hprofLastModifiedTimeFromDB = 0;                    
                    if (!hprofLastModifiedTimeProps.isEmpty()) {
                        hprofLastModifiedTimeFromDB = Long.parseLong(hprofLastModifiedTimeProps.getProperty("Hprof_Last_Modified_Time"));
                    }
                    if(hprofFiles[i].lastModified() > hprofLastModifiedTimeFromDB ){
                        Row serverDebugInfoRow = new Row("ServerDebugInfo");
                        serverDebugInfoRow.set("BUILD_NUMBER", getBuildNumber(hprofFiles[i].lastModified()));
                        serverDebugInfoRow.set("FILE_NAME", hprofFiles[i].getName());
                        serverDebugInfoRow.set("FILE_TYPE", 1);
                        serverDebugInfoRow.set("CREATION_TIME", hprofFiles[i].lastModified());
                        DataObject serverDebugInfoDO = new WritableDataObject();
                        serverDebugInfoDO.addRow(serverDebugInfoRow);
                        SyMUtil.getPersistence().add(serverDebugInfoDO);
                    }
                }
                if (hprofProps.isEmpty()) {
                    logger.log(Level.INFO, "Hprof cleanup : Obtaining number of hprof files from directory");
                    logger.log(Level.INFO, "Hprof Count {0}", length);
                    METrackParamManager.addOrUpdateMETrackParams("Hprof_Count", String.valueOf(length));
                } else {
                    // Unlike the insert loop above, this parse needs Hprof_Last_Modified_Time to
                    // be present. Without it the exception skips the timestamp update and all
                    // deletions.
                    long hprofLastModifiedTimeFromDB = Long.parseLong(hprofLastModifiedTimeProps.getProperty("Hprof_Last_Modified_Time"));
                    logger.log(Level.INFO, "Last Modified Time from DB : " + hprofLastModifiedTimeFromDB);
                    int newHprofFileCount = 0;
                    boolean flag = false;
                    // Same newest-first walk as the pid count: it stops at the first file not
                    // newer than the stored time and adds the number found to the running count.
                    for (int i = length - 1; i >= 0 && flag == false; i--) {
                        logger.log(Level.INFO, "Last Modified Time of the file : {0}", hprofFiles[i].lastModified());
                        if (hprofFiles[i].lastModified() > hprofLastModifiedTimeFromDB) {
                            newHprofFileCount++;
                        } else {
                            flag = true;
                        }
                    }
                    logger.log(Level.INFO, "Hprof cleanup : Updating the hprof count with respect to the directory");
                    Integer.parseInt(hprofProps.getProperty("Hprof_Count"));
                    logger.log(Level.INFO, "New hprof count " + newHprofFileCount);
                    METrackParamManager.incrementMETrackParams("Hprof_Count", newHprofFileCount);
                }
                // Updated only after the insert and count loops, because both must compare against
                // the previous run's value. Moving this line earlier would make every file look
                // already seen.
                long hprofLastModifiedDate = hprofFiles[length - 1].lastModified();
                METrackParamManager.addOrUpdateMETrackParams("Hprof_Last_Modified_Time", Long.toString(hprofLastModifiedDate));
                // Cutoff time for the age rule. Example: 60 days is 60*24*60*60*1000 =
                // 5,184,000,000 ms before now.
                long deleteFilesMoreThanDays = System.currentTimeMillis() - (hprofRetainDays * 24 * 60 * 60 * 1000L);
                for (int i = 0; i < length; i++) {
                    // Example: retain 3 and 5 files, all recent. i=0 gives 5>3 and deletes, i=1
                    // gives 4>3 and deletes, and from i=2 on 3>3 is false, so only files older
                    // than the cutoff go. A failed delete does not raise deletedCount, so a newer
                    // file may be removed by count instead.
                    boolean deleteFile = (hprofFiles.length - deletedCount) > hprofRetainCount || (deleteFilesMoreThanDays > hprofFiles[i].lastModified());
                    if (deleteFile) {
                        boolean isDeleted = FileOperationsUtil.getInstance().deleteFileOrFolder(hprofFiles[i]);
                        if (isDeleted == Boolean.TRUE) {
                            deletedCount++;
                            // After a successful delete, the ServerDebugInfo row with that file
                            // name and IS_DELETED false is marked deleted. getRow takes the first
                            // match, so at most one row is updated per file.
                            Column isDeletedCol = Column.getColumn("ServerDebugInfo", "IS_DELETED");
                            Column fileName = Column.getColumn("ServerDebugInfo", "FILE_NAME");
                            Criteria criteria = new Criteria(isDeletedCol, "false", QueryConstants.EQUAL);
                            criteria = criteria.and(fileName, hprofFiles[i].getName(), QueryConstants.EQUAL);
                            DataObject serverDebugInfoDO = SyMUtil.getPersistence().get("ServerDebugInfo", criteria);
                            if (!serverDebugInfoDO.isEmpty()) {
                                Row row = serverDebugInfoDO.getRow("ServerDebugInfo");
                                row.set("IS_DELETED", Boolean.TRUE);
                                serverDebugInfoDO.updateRow(row);
                                SyMUtil.getPersistence().update(serverDebugInfoDO);
                            }
                        }
                    }
                }
                logger.log(Level.INFO, "Deleted hprof count : {0}", deletedCount);
            }
            // Runs after either branch, so the build-wise summary is refreshed even when no heap
            // dumps are present.
            updateBuildwiseHprofCount();
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Caught error while cleaning up the hprof files", ex);
        }
    }

    /**
     * Function that gets the build number in which the given creation time of file falls.
     * @param creationTime - Creation time of files in millis
     * @return Build number
     */
    private int getBuildNumber(Long creationTime){
        // Scans every build in ascending BUILD_NUMBER order and keeps the last build whose
        // BUILD_DETECTED_AT is before creationTime. Example: build 100 detected at T1 and 101 at
        // T2, with a file created between them, gives 100. A file created after T2 gives 101.
        int buildNumber = 0;
        int defaultBuildNumber = 0;
        SelectQuery query = new SelectQueryImpl(Table.getTable("DCServerBuildHistory"));
        query.addSelectColumn(new Column("DCServerBuildHistory", "*"));
        query.addSortColumn(new SortColumn("DCServerBuildHistory", "BUILD_NUMBER", true));
        RelationalAPI relapi = RelationalAPI.getInstance();
        Connection conn = null;
        try {
            conn = relapi.getConnection();
            DataSet ds = relapi.executeQuery(query, conn);
            while (ds.next()) {
                // Ends the loop holding the highest build number, which serves as the fallback
                // below.
                defaultBuildNumber = ds.getInt("BUILD_NUMBER");
                Long buildDetectionTime = ds.getAsLong("BUILD_DETECTED_AT");
                if (creationTime > buildDetectionTime) {
                    buildNumber = ds.getInt("BUILD_NUMBER");
                }
            }
            // A file older than every detection time leaves buildNumber at 0, so it is charged to
            // the highest build. An empty table returns 0, and an exception returns whatever was
            // found before it.
            if(buildNumber == 0){
                buildNumber = defaultBuildNumber;
            }
            ds.close();
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while getting Build detected time", ex);
        }finally{
            try {
                if(conn != null)
                    conn.close();
                
            } catch (Exception ex) {
                logger.log(Level.WARNING, "Exception while closing connection", ex);
            }
        }
        return buildNumber;
    }
    
    /**
     * Function that updates the number of hprof occurrences for each build in the DB.
     */
    private void updateBuildwiseHprofCount(){
        
        // For each build in the history, counts ServerDebugInfo rows with FILE_TYPE 1 and writes
        // that count to ServerDebuggingFileSummary. The summary row is inserted if missing and
        // updated otherwise.
        SelectQuery query = new SelectQueryImpl(Table.getTable("DCServerBuildHistory"));
        query.addSelectColumn(new Column("DCServerBuildHistory", "*"));
        query.addSortColumn(new SortColumn("DCServerBuildHistory", "BUILD_NUMBER", true));
        RelationalAPI relapi = RelationalAPI.getInstance();
        Connection conn = null;
        logger.log(Level.FINE, "buildwise hprof");
        try {
            conn = relapi.getConnection();
            DataSet ds = relapi.executeQuery(query, conn);            
            while (ds.next()) {
                int buildNumberDetected = ds.getInt("BUILD_NUMBER");
                Column buildNumber = Column.getColumn("ServerDebugInfo", "BUILD_NUMBER");
                Column fileType= Column.getColumn("ServerDebugInfo", "FILE_TYPE");
                Criteria criteria = new Criteria(buildNumber,buildNumberDetected,QueryConstants.EQUAL);
                // The criteria do not filter on IS_DELETED, so the count includes heap dumps
                // already removed from disk. It is a total of dumps ever recorded for the build.
                criteria = criteria.and(fileType,1,QueryConstants.EQUAL);
                int count = DBUtil.getRecordCount("ServerDebugInfo", "SERVER_DEBUG_INFO_ID", criteria);  
                // Builds with no recorded dumps are skipped, so a summary row they already have is
                // never reset.
                if(count>0){
                    Criteria hprofCriteria = new Criteria((Column.getColumn("ServerDebuggingFileSummary", "BUILD_NUMBER")), buildNumberDetected, QueryConstants.EQUAL);
                    hprofCriteria = hprofCriteria.and((Column.getColumn("ServerDebuggingFileSummary", "FILE_TYPE")), 1, QueryConstants.EQUAL);
                    DataObject hprofCountDO = SyMUtil.getPersistence().get("ServerDebuggingFileSummary", hprofCriteria);
                    if(hprofCountDO.isEmpty()){
                        Row row = new Row("ServerDebuggingFileSummary");
                        row.set("BUILD_NUMBER", buildNumberDetected);
                        row.set("FILE_TYPE", 1);
                        row.set("COUNT",count);
                        hprofCountDO.addRow(row);
                        SyMUtil.getPersistence().add(hprofCountDO);   
                        logger.log(Level.FINE, "buildwise hprof added{0}", row.toString()); 
                    }else{
                        // Only the first matching summary row is updated with the fresh count.
                        Row row = hprofCountDO.getFirstRow("ServerDebuggingFileSummary");
                        row.set("COUNT",count);
                        hprofCountDO.updateRow(row);
                        SyMUtil.getPersistence().update(hprofCountDO);  
                        logger.log(Level.FINE, "buildwise hprof updated{0}", row.toString()); 
                    }
                }                
            }  
            ds.close();
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while updating build-wise hprof occurences", ex);
        }finally{
            try {
                if(conn != null)
                    conn.close();
                
            } catch (Exception ex) {
                logger.log(Level.WARNING, "Exception while closing connection", ex);
            }
        }
    }
    
    private void cleanupDbLockFiles() {
        // Deletes old DB-lock files, but only once the lock folder holds more files than the
        // configured retain count. Which files go is then chosen by age from DbLockInfo rows, not
        // by the count.
        try {
            logger.log(Level.INFO, "cleanupDbLockFiles() is going to execute from FWOnpremiseGlobalTask..");
            FileUtil fileutil = new FileUtil();
            DataObject dblocksettingsdo = SyMUtil.getPersistence().get("DbLockSettings", (Criteria) null);

            // Settings come from the first DbLockSettings row. A null retain count makes the
            // unboxing comparison below throw, and the catch logs it.
            Integer DbLockFilesRetainCount = (Integer) dblocksettingsdo.getFirstValue("DbLockSettings", "DBLOCKS_RETAIN_COUNT");
            long numberOfFilesindir =0;
            String path = SyMUtil.getDbLocksFilePath();
            File dir = new File(path);
            // When the path is not a directory, the file count stays 0, so nothing is deleted for
            // any non-negative retain count.
            if(dir.isDirectory())
            numberOfFilesindir = fileutil.getFileCount(dir);

            logger.log(Level.INFO, "Number of files is {0}", numberOfFilesindir);
            if (numberOfFilesindir > DbLockFilesRetainCount) {
                Integer cleanup_limit = (Integer) dblocksettingsdo.getFirstValue("DbLockSettings", "CLEANUP_LIMIT");
                // Without a CLEANUP_LIMIT, no files are deleted even when the count is exceeded.
                if (cleanup_limit != null) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(System.currentTimeMillis());
                    // Moves the calendar back CLEANUP_LIMIT days. Example: a limit of 7 removes
                    // files whose DbLockInfo CREATED_TIME is more than 7 days before now and that
                    // are not yet marked deleted.
                    cal.add(Calendar.DATE, -1 * cleanup_limit);
                    long deletionTime = cal.getTime().getTime();
                    logger.log(Level.INFO, "deletion time is {0}", deletionTime);
                    Column lockinfocol = Column.getColumn("DbLockInfo", "IS_DELETED");
                    Criteria criteria1 = new Criteria(lockinfocol, "false", QueryConstants.EQUAL);
                    Criteria criteria2 = new Criteria(Column.getColumn("DbLockInfo", "CREATED_TIME"), new Long(deletionTime), QueryConstants.LESS_THAN);
                    Criteria criteria = criteria1.and(criteria2);
                    DataObject tobedeleteddo = SyMUtil.getPersistence().get("DbLockInfo", criteria);
                    Iterator rowtodelete = tobedeleteddo.getRows("DbLockInfo");
                    while (rowtodelete.hasNext()) {
                        Row deleterow = (Row) rowtodelete.next();
                        File fileToBeDeleted = new File(path + File.separator + deleterow.get("FILE_NAME").toString());
                        // IS_DELETED is set only when the delete succeeds. Rows whose files could
                        // not be removed stay false and are tried again next run.
                        if (FileUtils.deleteDir(fileToBeDeleted)) {
                            deleterow.set("IS_DELETED", true);
                        }
                        tobedeleteddo.updateRow(deleterow);
                    }
                    // A single update call saves all the row changes made in the loop.
                    SyMUtil.getPersistence().update(tobedeleteddo);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while executing dblockfiles cleanup..", ex);
        }

    }
    
    /**
     * Sending the DB Folder Size to manage engine
     */
    private void sendDataFolderSize() {
        // Stores the database data folder size in whole megabytes as the DBSizeInMB tracking
        // parameter. MySQL and Postgres are measured on disk, MSSQL is stored as -1, and any other
        // database leaves the parameter unchanged.
        try {
            logger.log(Level.INFO, "sendDataFolderSize() is going to execute from FWOnpremiseGlobalTask...");
            String activedb = DBUtil.getActiveDBName();
            if (activedb.equalsIgnoreCase("mysql") || activedb.equalsIgnoreCase("postgres")) {
                String dataDir = "data";
                String dbHome = null;
                if (activedb.equalsIgnoreCase("mysql")) {
                    // The data folder is read from the mysql.home or pgsql.home system property.
                    // If the property is absent, the path starts with "null", getFolderSize finds
                    // no listing and the stored size is 0.
                    dbHome = System.getProperty("mysql.home");
                } else if (activedb.equalsIgnoreCase("postgres")) {
                    dbHome = System.getProperty("pgsql.home");
                }
                File dataFolder = new File(dbHome + File.separator + dataDir);
                long dataFolderSize = getFolderSize(dataFolder);
                logger.log(Level.INFO, "Data Folder Size : " + dataFolderSize);
                // Converting to MB
                dataFolderSize = dataFolderSize / (1024 * 1024);
                logger.log(Level.INFO, "Data Folder Size in MB: " + dataFolderSize);
                METrackParamManager.addOrUpdateMETrackParams("DBSizeInMB", String.valueOf(dataFolderSize));
            } else if (activedb.equalsIgnoreCase("mssql")) {
                METrackParamManager.addOrUpdateMETrackParams("DBSizeInMB", String.valueOf(-1));
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception occurred while sending data folder size to ME tracking ", ex);
        }
    }

    /**
     * Recursively sums file lengths under dir. When a listing is null, the loop throws and the
     * catch returns the size gathered so far at that level, so a failing subfolder adds 0 while
     * its parent keeps counting.
     */
    public long getFolderSize(File dir) {
        long size = 0;
        try {
            for (File file : dir.listFiles()) {
                if (file.isFile()) {
                    logger.log(Level.FINE, "{0} {1}", new Object[]{file.getName(), file.length()});
                    size += file.length();
                } else {
                    size += getFolderSize(file);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Caught exception finding folder size ", ex);
        }
        return size;
    }
    
    /**
     * Cleanup of Tomcat log files if count is greater than 10. 
     */
    private void cleanupTomcatLogs() {
        try {
            logger.log(Level.INFO, "cleanupTomcatLogs() is going to execute from FWOnpremiseGlobalTask...");
            String logsFolder = SyMUtil.getInstallationDir() + File.separator + "logs";
            // Unlike the Apache logs, the Tomcat log retain count is fixed at 10 files with the
            // prefix localhost_log.
            int numOfFilesToMaintain = 10;
            String tomcatLogPrefix = "localhost_log.";
            FileOperationsUtil.getInstance().cleanupFiles(logsFolder, tomcatLogPrefix, numOfFilesToMaintain);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Caught error while cleaning up the tomcat log files", ex);
        }
    }
    
    /**
     * Cleanup of Mysql logs
     */
    private void cleanupMySqlLogs() {
        try {
            logger.log(Level.INFO, "cleanupMySqlLogs() is going to execute from FWOnpremiseGlobalTask...");
            // The folder comes from the server.home system property rather than the installation
            // directory. Four files are kept for each of the two MySQL log prefixes.
            String mysqllogs = System.getProperty("server.home") + File.separator + "logs";
            FileOperationsUtil.getInstance().cleanupFiles(mysqllogs, "MySqlError", 4);
            FileOperationsUtil.getInstance().cleanupFiles(mysqllogs, "MySQL-slow", 4);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * Tracking opened connection count before three hours
     */
    private void trackingLiveConnectionDetails() {
        try {
            int numberOfLiveConnections = 0;
            // Only the count for the 10800 argument is stored as a tracking parameter. The other
            // calls feed log lines only, and each makes a fresh query, so the logged figures can
            // differ from one another.
            numberOfLiveConnections = DSUtil.getInUseConnectionCount(10800);//10800s = 3hrs
            logger.log(Level.INFO, "Number of opened connections : {0}", DSUtil.getInUseConnectionCount(0));
            logger.log(Level.INFO, "Number of connections which is opened before three hours : {0}", numberOfLiveConnections);
            logger.log(Level.INFO, "Number of over all opened connections  {0}", DSUtil.getInUseConnectionCount(0));
            logger.log(Level.INFO, "Number of connections which is opened before three hours : {0}", numberOfLiveConnections);
            logger.log(Level.INFO, "Number of opened connections : before three hours : {0}", DSUtil.getInUseTraceInfo(10800).toString());
            METrackParamManager.addOrUpdateMETrackParams("NumberOfLiveConnections", String.valueOf(numberOfLiveConnections));
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception occurred while getting number of opened Connections ", ex);
        }
    }

    private void checkFwServerUp() {
        // Logs to the security logger. The Secure Gateway status mail is sent only when
        // forwarding_server_config is "true", ignoring case; a missing parameter skips the mail.
        securityLogger.log(Level.INFO, "checkFwServerUp() is going to execute from DCGlobalTask");
        String configuredStatus = SyMUtil.getSyMParameter("forwarding_server_config");
        if (configuredStatus != null && configuredStatus.equalsIgnoreCase("true")) {
            securityLogger.log(Level.INFO, "is Secure Gateway Server configured : {0}", configuredStatus);
            ApiFactoryProvider.getGlobalTaskAPI().sendSgsServerStatusMail();
        }
        securityLogger.log(Level.INFO, "checkFwServerUp() is finished");
    }
}
