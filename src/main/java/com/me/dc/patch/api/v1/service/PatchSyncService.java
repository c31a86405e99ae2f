/*
 * Reports and starts patch vulnerability database syncs by reading crawler parameters, SyM
 * parameters and PatchReportDetails rows into HashMaps for API responses. The dbupdate_inprogress
 * crawler flag is the shared state: updateDB sets it when a task starts, getUpdateDBStatus and
 * updateDBDetails report it, and getUpdateDBProgress clears it when a sync looks stalled. updateDB
 * also resets the progress remarks and records recent_db_sync_start_time, which
 * getUpdateDBProgress later reads to list remarks and time the stall check. getUpdateDBProgress
 * calls getUpdateDBStatus and nests its map, so a failure in either ends in the same
 * internal-error DCAPIException.
 */
package com.me.dc.patch.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.crawler.DBCrawlerSyncUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.util.SchedulerUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.server.util.TaskUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.patch.util.PatchUtils;
import com.me.devicemanagement.framework.server.downloadmgr.DownloadManager;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import com.me.devicemanagement.framework.server.util.I18NUtil;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.uems.patch_mgmt.common.factory.PatchAPIFactoryProvider;
import com.me.uems.patch_mgmt.task.PatchGeneralTaskExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PatchSyncService {
    private static Logger logger = Logger.getLogger("PatchManagementLogger");
    private static Logger crsLogger = Logger.getLogger("CRSLogger");
    /**
     * Being static, this lock is shared by every instance in this JVM, so the in-progress check
     * and the flag update in updateDB run as one step for concurrent callers here; it does not
     * order calls made from other processes.
     */
    private static final Object UPDATE_DB_LOCK = new Object();

    /**
     * Builds the sync status map, mostly Boolean flags plus localized status text, the last update
     * time and the static and customer sync results. Any exception, including a failed number
     * parse, is logged and rethrown as an internal-error DCAPIException.
     */
    public HashMap getUpdateDBStatus() throws DCAPIException {
        logger.log(Level.INFO, "getUpdateDBStatus");
        HashMap dbSyncStatus = new HashMap();
        try {
            String isDBUpdateInProgress = DBCrawlerSyncUtil.getStaticCrawlerParam("dbupdate_inprogress");
            // Comparing with the literal first means a missing parameter yields false rather than
            // an exception.
            dbSyncStatus.put("dbUpdateInProgress", "true".equals(isDBUpdateInProgress));
            String isSQLUpdateInProgress = DBCrawlerSyncUtil.getStaticCrawlerParam("sql_sync_inprogress");
            dbSyncStatus.put("sqlUpdateInProgress", "true".equals(isSQLUpdateInProgress));
            String stopUpdate = PatchAPIFactoryProvider.getPatchDBSyncApi().getForceSyncParams("dbsyncstop", "false");
            dbSyncStatus.put("stopSync", "true".equals(stopUpdate));
            String state = null;
            // On SAS the console state is never read, so it falls back to "4" below and
            // consoleState is reported as false.
            if (!CustomerInfoUtil.isSAS()) {
                state = PatchAPIFactoryProvider.getPatchDBSyncApi().getForceSyncDetailsParam("console_state");
            }
            if (state == null || state.isEmpty()) {
                state = "4";
            }
            // consoleState is true whenever the stored state is anything other than "4", ignoring
            // case.
            dbSyncStatus.put("consoleState", !state.equalsIgnoreCase("4"));
            HashMap compatibilityCheck = PatchUtils.getInstance().getBuildScanCompatibility();
            boolean isAutoUpdateDBSchedulerDisable = ApiFactoryProvider.getSchedulerAPI().isSchedulerDisabled("AutoUpdateDBScheduler");
            dbSyncStatus.put("isAutoUpdateDBSchedulerDisable", isAutoUpdateDBSchedulerDisable);
            // Unlike the other flags, isDemoMode is put in as the String "true" or "false", not a
            // Boolean.
            String isDemoMode = String.valueOf(ApiFactoryProvider.getDemoUtilAPI().isDemoMode());
            dbSyncStatus.put("isDemoMode", isDemoMode);
            String isProxyEnabled = SyMUtil.getSyMParameter("proxy_defined");
            // Boolean.valueOf gives false for null or any text other than "true" ignoring case.
            dbSyncStatus.put("proxyDefined", Boolean.valueOf(isProxyEnabled));
            String updateStatus = DBCrawlerSyncUtil.getStaticCrawlerParam("db_update");
            Criteria reportcri = new Criteria(Column.getColumn("PatchReportDetails", "PARAM_NAME"), "LAST_UPDATE_STATUS", QueryConstants.EQUAL);
            DataObject reportDetailsDO = SyMUtil.getPersistence().get("PatchReportDetails", reportcri);
            Iterator iterator = reportDetailsDO.getRows("PatchReportDetails");
            String val = null;
            // When several rows match, val ends up holding the value of the last row iterated;
            // with no rows it stays null.
            while (iterator.hasNext()) {
                Row reportRow = (Row) iterator.next();
                String param_name = (String) reportRow.get("PARAM_NAME");
                String param_value = (String) reportRow.get("PARAM_VALUE");
                val = param_value;
            }
            // A missing proxy_defined value still passes this test, since only the text "false"
            // blocks it, even though proxyDefined was reported false above.
            if (val != null && !"false".equalsIgnoreCase(isProxyEnabled)) {
                // && binds tighter than ||, so success means (the build is compatible and
                // db_update is not "inprogress") or the last status is the success key; for
                // example compatible, "inprogress" and a failure key gives Failure.
                if (((Boolean) compatibilityCheck.get("isCompatible")) && !"inprogress".equals(updateStatus) || val.equalsIgnoreCase("dc.common.SUCCESS")) {
                    dbSyncStatus.put("status", I18N.getMsg("dc.common.SUCCESS", new Object[0]));
                    dbSyncStatus.put("dbSyncStatus", "true");
                } else {
                    dbSyncStatus.put("status", I18N.getMsg("dc.common.FAILURE", new Object[0]));
                    dbSyncStatus.put("dbSyncStatus", "false");
                }
            } else {
                // On this path only the not-up-to-date title is set and the dbSyncStatus key is
                // left out of the map.
                dbSyncStatus.put("status", I18N.getMsg("dc.pm.msg.vul_db_not_uptodate.title", new Object[0]));
            }
            // Prefers the latest DB update time, then staticSyncCompletedTime, then "--"; both
            // stored times are parsed as epoch values before formatting.
            String lastDBUpdatedTime = PatchUtil.getInstance().getPatchReportParameter("LATEST_DB_UPDATED_TIME");
            if (lastDBUpdatedTime == null || lastDBUpdatedTime.isEmpty()) {
                String staticSyncCompletedTime = SyMUtil.getSyMParameter("staticSyncCompletedTime");
                if (staticSyncCompletedTime == null || staticSyncCompletedTime.isEmpty()) {
                    dbSyncStatus.put("lastDbupdateTime", "--");
                } else {
                    dbSyncStatus.put("lastDbupdateTime", Utils.getEventTime(Long.valueOf(staticSyncCompletedTime)));
                }
            } else {
                dbSyncStatus.put("lastDbupdateTime", Utils.getEventTime(Long.valueOf(lastDBUpdatedTime)));
            }
            // The customer status is looked up only after the static sync reports completed, and
            // overAllSyncStatus becomes true only when both the static and customer keys report
            // completed.
            String staticDBsyncStatus = "--";
            String customerDBsyncStatus = "";
            String staticDBSyncResultKey = DBCrawlerSyncUtil.getStaticCrawlerParam("staticSyncStatus");
            boolean overAllSyncStatus = false;
            if (staticDBSyncResultKey != null) {
                staticDBsyncStatus = I18N.getMsg(staticDBSyncResultKey, new Object[0]);
                if (staticDBSyncResultKey.equals("dc.patch.static_sync_completed")) {
                    String customerSyncStatusKey = SyMUtil.getSyMParameter("customerDbsyncStatus");
                    if (customerSyncStatusKey != null && !customerSyncStatusKey.isEmpty()) {
                        customerDBsyncStatus = I18N.getMsg(customerSyncStatusKey, new Object[0]);
                        if (customerSyncStatusKey.equals("dc.patch.customer_sync_completed")) {
                            overAllSyncStatus = true;
                        }
                    }
                }
            }
            dbSyncStatus.put("staticSyncStatus", staticDBsyncStatus);
            dbSyncStatus.put("customerDBsyncStatus", customerDBsyncStatus);
            dbSyncStatus.put("overAllSyncStatus", overAllSyncStatus);
        } catch (Exception exp) {
            logger.log(Level.WARNING, "Error in getUpdateDBStatus", exp);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[0]);
        }
        return dbSyncStatus;
    }

    /**
     * Returns who started the latest sync, when and of what type, the remark list without the sync
     * status entry, and the nested result of getUpdateDBStatus; it may also clear a stalled
     * in-progress flag.
     */
    public HashMap getUpdateDBProgress() throws DCAPIException {
        logger.log(Level.INFO, "getUpdateDBProgress");
        HashMap statusHash = new HashMap();
        HashSet<String> updateRemarks = new HashSet();
        try {
            String updateType = SyMUtil.getSyMParameter("recent_db_sync_type");
            String startTime = SyMUtil.getSyMParameter("recent_db_sync_start_time");
            String username = SyMUtil.getSyMParameter("recent_db_sync_done_by");
            statusHash.put("type", I18N.getMsg(updateType, new Object[0]));
            // A sync that never recorded a start time yields a null startTime rather than a parse
            // failure.
            statusHash.put("startTime", startTime != null ? Utils.getEventTime(Long.parseLong(startTime)) : null);
            statusHash.put("userName", username);
            PatchUtil patchutil = PatchUtil.getInstance();
            LinkedHashMap updateHash = patchutil.getVulDBRemarksHash();
            Iterator iter = updateHash.entrySet().iterator();
            List vulDBRemarks = new ArrayList();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                String key = (String) entry.getKey();
                String value = (String) entry.getValue();
                // Keys are translated before comparison, so the "Sync Status" test and the later
                // contains check both work on localized text.
                key = patchutil.getI18NedKey(key);
                updateRemarks.add(key);
                Hashtable updateData = new Hashtable();
                // The "Sync Status" entry is lifted to the top-level status field; every other
                // entry becomes a process/status pair in the list, kept in the LinkedHashMap's
                // order.
                if (!key.equalsIgnoreCase("Sync Status")) {
                    updateData.put("process", key);
                    updateData.put("status", value);
                    vulDBRemarks.add(updateData);
                } else {
                    statusHash.put("status", value);
                }
            }
            if (startTime != null) {
                long startTimestamp = Long.parseLong(startTime);
                long currentTimestamp = System.currentTimeMillis();
                // Integer division floors to whole minutes: 150000 ms gives 2, which is not above
                // 2, so the reset needs at least three full minutes.
                long timeDifferenceInMinutes = (currentTimestamp - startTimestamp) / 60000;
                // A flag still true after more than two minutes with no downloading remark is
                // treated as a stalled start; clearing it lets a later updateDB call pass its
                // in-progress check. The downloading key goes through the same translation as the
                // collected keys so the lookup matches.
                if (DBCrawlerSyncUtil.getStaticCrawlerParam("dbupdate_inprogress").equalsIgnoreCase("true") && timeDifferenceInMinutes > 2 && !updateRemarks.contains(patchutil.getI18NedKey("DOWNLOADING_ALL_REQUIRED_FILES"))) {
                    crsLogger.log(Level.WARNING, "Sync took more than two minutes to initiate Download.Updating the dbupdate_inprogress to false : StartTime : {0} EndTime {1} - Diff Time {2}", new Object[]{startTimestamp, currentTimestamp, timeDifferenceInMinutes});
                    DBCrawlerSyncUtil.updateStaticCrawlerParam("dbupdate_inprogress", "false");
                }
            }
            statusHash.put("progressRemarks", vulDBRemarks);
            // Any failure inside getUpdateDBStatus surfaces here as the same DCAPIException, which
            // is caught and rethrown unchanged in kind.
            statusHash.put("updateDBStatus", getUpdateDBStatus());
        } catch (Exception exp) {
            logger.log(Level.WARNING, "Error in getUpdateDBProgress", exp);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[0]);
        }
        return statusHash;
    }

    /**
     * status is true only when the download manager's proxyType field equals 3.
     */
    public HashMap isClosedNetwork() throws DCAPIException {
        HashMap<String, Boolean> response = new HashMap<>();
        try {
            response.put("status", DownloadManager.getInstance().proxyType == 3);
        } catch (Exception exp) {
            logger.log(Level.WARNING, "Error in getUpdateDBProgress", exp);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[0]);
        }
        return response;
    }

    /**
     * Collects details for the last vulnerability DB update: the in-progress flag, the normalized
     * last status, the update and next run times, error remarks, download and KB links and offline
     * metadata status.
     */
    public HashMap updateDBDetails() throws DCAPIException {
        logger.log(Level.INFO, "getVulDBUpdateDetails");
        HashMap dbSyncDetails = new HashMap();
        try {
            String isUpdateDBInProgress = DBCrawlerSyncUtil.getStaticCrawlerParam("dbupdate_inprogress");
            dbSyncDetails.put("dbUpdateInProgress", "true".equals(isUpdateDBInProgress));
            PatchUtil patchutil = PatchUtil.getInstance();
            Properties reportProp = patchutil.getPatchReportDetails();
            Properties nextRunProp = null;
            SchedulerUtil schedulerUtil = new SchedulerUtil();
            // An interval other than "0" reads the next run of UpdateDBTask; the default "0" reads
            // AutoUpdateDBScheduler instead.
            String timeInterval = PatchUtil.getPatchDBParameter("PatchDBSync_Time_Interval", "0");
            if (!(timeInterval.equalsIgnoreCase("0"))) {
                nextRunProp = schedulerUtil.executionTime("UpdateDBTask");
            } else {
                nextRunProp = schedulerUtil.executionTime("AutoUpdateDBScheduler");
            }
            String dbUpdateStatus = DBCrawlerSyncUtil.getCrawlerParam("patchDBUpdateStat");
            String dbUpdateRemarks = DBCrawlerSyncUtil.getCrawlerParam("patchDBStatMsg");
            String dbUpdateKey = DBCrawlerSyncUtil.getCrawlerParam("patchDBMsgConstant");
            // The build-incompatible link is marked only when all three crawler values exist, the
            // status is "failed" and the constant is "2000"; otherwise the key is present with a
            // null value.
            if (dbUpdateStatus != null && dbUpdateKey != null && dbUpdateRemarks != null && dbUpdateStatus.equals("failed") && dbUpdateKey.equals("2000")) {
                dbSyncDetails.put("showBuildIncompatableLink", "UnHide");
            } else {
                dbSyncDetails.put("showBuildIncompatableLink", null);
            }
            Criteria updateStatusCri = new Criteria(new Column("PatchReportDetails", "PARAM_NAME"), "LAST_UPDATE_STATUS", QueryConstants.EQUAL);
            DataObject updateStatusDO = DataAccess.get("PatchReportDetails", updateStatusCri);
            String updateStatus = null;
            // getRow takes the first matching row; with no rows updateStatus stays null.
            if (!(updateStatusDO == null || updateStatusDO.isEmpty())) {
                Row updateStatusRow = updateStatusDO.getRow("PatchReportDetails");
                updateStatus = (String) updateStatusRow.get("PARAM_VALUE");
            }
            dbSyncDetails.put("updateStatus", updateStatus);
            // The value is normalized: the success key becomes "Success", any other stored value
            // becomes "Failure", and null stays null.
            if (updateStatus != null) {
                if (updateStatus.equalsIgnoreCase("dc.common.SUCCESS")) {
                    dbSyncDetails.put("updateStatus", "Success");
                } else {
                    dbSyncDetails.put("updateStatus", "Failure");
                }
            }
            dbSyncDetails.put("latestDBUpdatedTime", reportProp.get("LATEST_DB_UPDATED_TIME"));
            // On SAS the next run comes from the DB sync API; elsewhere it comes from the
            // scheduler properties read above.
            if (CustomerInfoUtil.isSAS()) {
                String patchNextScheduledTime = PatchAPIFactoryProvider.getPatchDBSyncApi().getPatchDBSyncNextScheduledTime("patch", true);
                dbSyncDetails.put("nextScheduledTime", patchNextScheduledTime);
            } else {
                dbSyncDetails.put("nextScheduledTime", nextRunProp.get("nextScheduledTime"));
            }
            String downloadFailedUrl = reportProp.getProperty("LAST_DB_UPDATE_DOWNLOAD_FAILED_URL");
            String errorMsgKey = reportProp.getProperty("LAST_DB_UPDATE_ERROR_MSG_KEY");
            String errorMsgArgs = reportProp.getProperty("LAST_DB_UPDATE_ERROR_MSG_ARGS");
            String kbUrl = reportProp.getProperty("ERROR_KB_URL");
            // These optional keys are added only when non-empty, so callers see them absent rather
            // than empty.
            if (downloadFailedUrl != null && !downloadFailedUrl.isEmpty()) {
                dbSyncDetails.put("downloadFailedUrl", downloadFailedUrl);
            }
            if (errorMsgKey != null && !errorMsgKey.isEmpty()) {
                dbSyncDetails.put("remarks", I18NUtil.transformRemarks(errorMsgKey, errorMsgArgs));
            }
            if (kbUrl != null && !kbUrl.isEmpty()) {
                dbSyncDetails.put("kbUrl", kbUrl);
            }
            dbSyncDetails.put("offlineMetaStatus", PatchAPIFactoryProvider.getPatchDBSyncApi().getOfflineMetaUpdateDetails());

        } catch (DataAccessException ex) {
            Logger.getLogger(PatchSyncService.class.getName()).log(Level.SEVERE, null, ex);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[0]);
        }
        return dbSyncDetails;
    }

    /**
     * Starts an asynchronous DB sync task for the given user unless one is already marked in
     * progress, and always replies with the flag's value after the attempt and the text "Database
     * is Updating".
     */
    public HashMap updateDB(String userName) throws DCAPIException {
        synchronized (UPDATE_DB_LOCK) {
        HashMap<String, String> logData = new HashMap<>();
        Long taskID = null;
        Long taskstatus = null;
        String dbupdate_inprogress = DBCrawlerSyncUtil.getStaticCrawlerParam("dbupdate_inprogress");
        // Any flag value other than null or "false", such as "true", skips the whole start and
        // only returns the current value.
        if (dbupdate_inprogress == null || dbupdate_inprogress.equalsIgnoreCase("false")) {
            try {
                //initiating vul db update remarks
                PatchUtil patchutil = PatchUtil.getInstance();
                // Remarks are reset before the task runs so getUpdateDBProgress does not list
                // entries from the previous sync.
                patchutil.initiateVulDBRemarks();
                Long currentTimeStamp = System.currentTimeMillis();
                // The start time is stored before the task is created; getUpdateDBProgress
                // measures its stall window from this value.
                SyMUtil.updateSyMParameter("recent_db_sync_start_time", String.valueOf(currentTimeStamp));
                Properties properties = new Properties();
                properties.put("operationType", 5);
                properties.put("userName", userName);
                DataObject taskDetailsDO = TaskUtil.getInstance().createTaskDetailsDO(properties);
                Row taskRow = taskDetailsDO.getRow("TaskDetails");
                taskID = (Long) taskRow.get("TASK_ID");
                // The task ID is known only after the TaskDetails row is created, so it is added
                // to the same properties the executor receives.
                properties.put("taskId", taskID);
                PatchGeneralTaskExecutor taskScheduler = new PatchGeneralTaskExecutor();
                taskstatus = taskScheduler.executeAsync(properties);
                // A result of -1 leaves the flag unset to true; when the flag was missing it is
                // then written as "false", and an existing "false" is left untouched.
                if (taskstatus != -1) {
                    DBCrawlerSyncUtil.updateStaticCrawlerParam("dbupdate_inprogress", "true");
                    dbupdate_inprogress = "true";
                } else if (dbupdate_inprogress == null) {
                    DBCrawlerSyncUtil.updateStaticCrawlerParam("dbupdate_inprogress", "false");
                    dbupdate_inprogress = "false";
                }
                logData.put("remarks", "db sync inititaed successfully");
            } catch (DataAccessException ex) {
                logData.put("remarks", "An internal error occurred");
                Logger.getLogger(PatchSyncService.class.getName()).log(Level.SEVERE, null, ex);
                throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[0]);
            } catch (Exception ex) {
                logData.put("remarks", "An internal error occurred");
                Logger.getLogger(PatchSyncService.class.getName()).log(Level.SEVERE, null, ex);
                throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[0]);
            } finally {
                // Runs on success and on both failure paths, so every attempt that passes the
                // in-progress check leaves one audit line with its remarks.
                SecurityOneLineLogger.log("Patch Management", "DB Sync", logData.toString(), Level.INFO);
            }
        }
        HashMap map = new HashMap();
        // The value returned is the flag as updated in this call, or the unchanged value when the
        // start was skipped.
        map.put("dbupdate_inprogress", dbupdate_inprogress);
        map.put("status", "Database is Updating");

        return map;
        }
    }

}
