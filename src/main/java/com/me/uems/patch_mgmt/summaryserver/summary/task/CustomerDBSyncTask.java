/*
 * Finishes a patch database sync run once the download stage has produced an execution status,
 * where 0 means changes were applied, 1 means already in sync and any other value means failure.
 * The method first regenerates per-customer summary reports when the vulnerability data changed.
 * It then records the outcome, messages and report parameters in one of three status branches. A
 * second stage always follows, even if the first threw: it clears in-progress flags, refreshes
 * Patch Tuesday data, sends notifications and mail alerts, and stores the newest supported times.
 * The same bean is updated along the way and returned.
 */
package com.me.uems.patch_mgmt.summaryserver.summary.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.sym.server.crawler.DBCrawlerSyncUtil;
import com.adventnet.sym.server.patch.epm.EPMPatchUtil;
import com.adventnet.sym.server.patch.util.PatchDBUtil;
import com.adventnet.sym.server.patch.util.PatchSummaryUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.me.dc.patch.core.utils.DBSyncUtil;
import com.me.dc.patch.util.PatchTuesdayUtil;
import com.me.devicemanagement.framework.server.alerts.DCEMailAlertsHandler;
import com.me.devicemanagement.framework.server.cache.CacheAccess;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.downloadmgr.DownloadManager;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.mailmanager.EMailAddressHandler;
import com.me.devicemanagement.framework.server.task.DeviceMgmtTaskUtil;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.message.MessageProvider;
import com.me.uems.patch_mgmt.common.factory.PatchAPIFactoryProvider;
import com.me.uems.patch_mgmt.patch_database_settings.util.PatchDBHandler;
import com.me.uems.patch_mgmt.task.PatchDBSyncBean;
import com.me.uems.patch_mgmt.task.PatchGeneralTaskExecutor;
import com.me.uems.patch_mgmt.task.UpdateDBTaskUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Overrides the parent task's customer-specific hook; the caller gets back the same
 * PatchDBSyncBean it passed in, with the changed-flag, remarks, supported times and running state
 * written into it.
 */
public class CustomerDBSyncTask extends com.me.uems.patch_mgmt.task.CustomerDBSyncTask
{
    /**
     * Shared static logger, so output from every instance goes to the same patch management log.
     */
    private static Logger logger = Logger.getLogger("PatchManagementLogger");
    /**
     * Instance state set on each call and read by every later step that updates task details or
     * reads mail properties, so one instance should not serve two overlapping syncs.
     */
    private Long taskId = null;
    
    @Override
    public PatchDBSyncBean performCustomerSpecificSync(PatchDBSyncBean dbSyncProps)
    {
        // Drives every branch below: 0 means changes applied, 1 means already in sync, anything
        // else means failure.
        int executionStatus = dbSyncProps.getExecutionStatus();
        boolean isVulnerabilityDBChanged = dbSyncProps.isVulnerabilityDBChanged();
        String userName = dbSyncProps.getUserName();
        String remarks = null;
        // Stored in the field before any step that can throw, so the second stage still has the
        // task id after an early exception.
        taskId = dbSyncProps.getTaskID();
        PatchUtil patchUtil = PatchUtil.getInstance();
        Properties prop = null;
        try
        {
            // Hide the VulDB Message before DB Syncup
            MessageProvider.getInstance().hideMessage("VUL_DB_UPDATE_PROGRESS");
            // 0: sync succeeded, 1: already in sync, anything else: failed
            if (executionStatus == 0)
            {
                // A status of 0 forces report generation even if the bean's flag was false, and
                // the flag is written back so later steps, such as the notification call, see the
                // same value.
                isVulnerabilityDBChanged = true;
                dbSyncProps.setVulnerabilityDBChanged(Boolean.TRUE);
            }
            if (isVulnerabilityDBChanged)
            {
                logger.log(Level.INFO, "Vul DB Changed. Hence generating reports");
                // A leftover retry flag means an earlier attempt did not finish, so it is cleared
                // and a full summary is requested instead of an incremental one.
                String isRetryInProgress = DBCrawlerSyncUtil.getStaticCrawlerParam("DB_SYNC_RETRY_INPROGRESS");
                if ("true".equals(isRetryInProgress))
                {
                    DBCrawlerSyncUtil.updateStaticCrawlerParam("DB_SYNC_RETRY_INPROGRESS", "false");
                    PatchSummaryUtil.getInstance().updatePatchReportDetails("IS_FULL_SUMMARY_REQUIRED", "true");
                }
                EPMPatchUtil.getInstance().removeValNotRequiredPatches();
                logger.log(Level.INFO, "DB Changes took place,so started generating reports.");
                // Maps each platform to the first flavorId seen for it, and later entries for the
                // same platform are ignored. Example: entries (platform 1, flavor 3), (1, 5), (2,
                // 7) give {1=3, 2=7}. A missing or non-numeric property makes parseInt throw,
                // which the outer catch hands to onException.
                final HashMap<Integer, Integer> platformDetailsMap = new HashMap<Integer, Integer>();
                final List syncList = dbSyncProps.getSyncList();
                if (syncList != null && !syncList.isEmpty())
                {
                    for (int i = 0; i < syncList.size(); i++)
                    {
                        final Properties props = (Properties) syncList.get(i);
                        final int platform = Integer.parseInt(props.getProperty("platform"));
                        final int flavorId = Integer.parseInt(props.getProperty("flavorId"));
                        if (!platformDetailsMap.containsKey(platform))
                        {
                            platformDetailsMap.put(platform, flavorId);
                        }
                    }
                }
                // The latest patch list is computed once from the platform map and reused for
                // every customer, then cleared after the loop.
                newPatchIdList = getLatestPatchList(platformDetailsMap);
                final ArrayList custList = (ArrayList) CustomerInfoUtil.getInstance().getCustomerInfoList();
                for (final Iterator itr = custList.iterator(); itr.hasNext();)
                {
                    // Each customer starts with a fresh map, which is dropped after its reports
                    // are built, so no customer's entries carry over into the next one.
                    latestPatchIdMap = new HashMap<>();
                    final Properties custProp = (Properties) itr.next();
                    final Long customerId = (Long) custProp.get("CUSTOMER_ID");
                    generateSummaryReports(platformDetailsMap , customerId , newPatchIdList);
                    latestPatchIdMap = null;
                }
                newPatchIdList = null;
                final PatchDBUtil patchDBUtil = PatchDBUtil.getInstance();
                // Release times are updated from the raw sync list, not from the de-duplicated
                // platform map.
                patchDBUtil.updateLastReleaseTime(dbSyncProps.getSyncList());
                writeVmwareDetailsFile();
                writeAntivirusConfFile();
            }
            // Failure markers from earlier runs are cleared for both success and already-in-sync,
            // since either means the database is now current.
            if (executionStatus == 0 || executionStatus == 1)
            {
                DBCrawlerSyncUtil.deleteStaticCrawlerParam("DOWNLOAD_FAILED_CRS_URL");
                DBCrawlerSyncUtil.deleteStaticCrawlerParam("CHECKSUM_MISMATCH_CRS_URL");
                SyMUtil.deleteSyMParameter("SYNC_FAILED_BY_DISK_SPACE");
            }
            // The console state and message are only touched outside SAS and only when the sync
            // type flag is false.
            if (!CustomerInfoUtil.isSAS()) {// NO OUTPUT
                if (!dbSyncProps.getSyncType()) {
                    PatchAPIFactoryProvider.getPatchDBSyncApi().addForceSyncParams("console_state", "4");
                    MessageProvider.getInstance().hideMessage("CONSOLE_MSG");
                }
            }

            // The success branch resets the cached counts and recomputes them from the last
            // supported times.
            if (executionStatus == 0)
            {
                if (dbSyncProps.getSyncFileStatus())
                {
                    final DBSyncUtil dbSyncUtil = new DBSyncUtil();
                    dbSyncUtil.generateDeploymentStopFiles(true);
                    logger.log(Level.INFO, "Deployment Stop Files Changed During Sync");
                }
                UpdateDBTaskUtil.getInstance().handleForDirectDownload();
                isVulnerabilityDBChanged = true;
                dbSyncProps.setVulnerabilityDBChanged(Boolean.TRUE);
                remarks = "dc.patch.updatedb.Patch_info_update_success";
                prop = UpdateDBTaskUtil.getInstance().getUpdateDetailsProp(
                        dbSyncProps.isScan(), "COMPLETED", true,
                        I18N.getMsg(remarks, new Object[0]), userName);
                UpdateDBTaskUtil.getInstance().updateTaskDetails(taskId, prop);
                // set Params
                patchUtil.updatePatchReportParameter("LATEST_DB_UPDATED_TIME", new Long(System.currentTimeMillis()).toString());
                patchUtil.updatePatchReportParameter("LAST_UPDATE_STATUS", "dc.common.SUCCESS");
                UpdateDBTaskUtil.getInstance().hideSyncFailedMsg();
                // The message key is stored wrapped in i18n tags, not translated text, so it can
                // be localised when displayed.
                patchUtil.updatePatchReportParameter("LAST_UPDATE_REPORT", "[i18n]" + remarks + "[/i18n]");
                DBCrawlerSyncUtil.updateStaticCrawlerParam("db_update", "true");
                // Deleting these cached counts forces them to be rebuilt rather than shown stale
                // after new patches arrive.
                patchUtil.deletePatchReportParam("PATCH_COUNT");
                patchUtil.deletePatchReportParam("APPLICATIONS_COUNT");
                patchUtil.deleteSeverityCount();
                patchUtil.deleteTypeCount();
                patchUtil.deletePlatformCount();
                String lastpatchsupportedtime = dbSyncProps.getLastPatchSupportedTime();
                String lastappsupportedtime = dbSyncProps.getLastAppSupportedTime();
                // Falls back to the time saved in a system parameter (refreshed near the end of a
                // successful run) and writes it into the bean so callers see the value used.
                if(lastpatchsupportedtime==null){
                    lastpatchsupportedtime = SyMUtil.getSyMParameter("LAST_PATCH_SUPPORT_TIME");
                    dbSyncProps.setLastPatchSupportedTime(lastpatchsupportedtime);
                }
                if(lastappsupportedtime==null){
                    lastappsupportedtime = SyMUtil.getSyMParameter("LAST_APPLICATION_SUPPORT_TIME");
                    dbSyncProps.setLastAppSupportedTime(lastappsupportedtime);
                }
                // update patches and apps count 
                if(lastpatchsupportedtime!=null){
                    PatchUtil.getInstance().generatePatchesCountPostDBSync(lastpatchsupportedtime);
                }
                if(lastappsupportedtime!=null){
                     PatchUtil.getInstance().generateAppsCountPostDBSync(lastappsupportedtime);
                }
                MessageProvider.getInstance().hideMessage("VUL_DB_NOT_UPTODATE");
                PatchUtil.addOrUpdateVulDBRemarksHash("Sync Status", "Success");// No I18N
                MessageProvider.getInstance().hideMessage("MAC_PATCH_INTRO");
                MessageProvider.getInstance().hideMessage("UNINSTALL_PATCH_INTRO");
                PatchAPIFactoryProvider.getPatchDBSyncApi().updateDefaultProxyDetails();
                
                ArrayList notSupportedPatches =  EPMPatchUtil.getInstance().getNotSupportedPatches();
                // Cached only when the list is non-empty and has fewer than 500 entries: 499
                // entries are cached, but with 500 or 0 the key is not set and any earlier cached
                // value is left as it was.
                if(!notSupportedPatches.isEmpty() && notSupportedPatches.size() < 500) {
                       CacheAccess.getListImpl().OrgCache.key("NON_SUPPORTED_PATCHES").set(notSupportedPatches); 
                }
                ArrayList notSupportedProducts =  EPMPatchUtil.getInstance().getNotSupportedProducts();
                if(!notSupportedProducts.isEmpty() && notSupportedProducts.size() < 500) {
                       CacheAccess.getListImpl().OrgCache.key("NON_SUPPORTED_PRODUCTS").set(notSupportedProducts); 
                }
                PatchAPIFactoryProvider.getPatchDBSyncApi().reGenerateProductXmlForLinux();
            }
            else if (executionStatus == 1)
            {
                // Already-in-sync case: it records the same completion, timestamp and report
                // parameters as success, but no counts are reset or rebuilt.
                remarks = "dc.patch.PATCH_DB_IN_SYNC";
                UpdateDBTaskUtil.getInstance().handleForDirectDownload();
                prop = UpdateDBTaskUtil.getInstance().getUpdateDetailsProp(
                        dbSyncProps.isScan(), "COMPLETED", true,
                        I18N.getMsg(remarks, new Object[0]), userName);
                UpdateDBTaskUtil.getInstance().updateTaskDetails(taskId, prop);
                patchUtil.updatePatchReportParameter("LATEST_DB_UPDATED_TIME", new Long(System.currentTimeMillis()).toString());
                patchUtil.updatePatchReportParameter("LAST_UPDATE_STATUS", "dc.common.SUCCESS");
                UpdateDBTaskUtil.getInstance().hideSyncFailedMsg();
                patchUtil.updatePatchReportParameter("LAST_UPDATE_REPORT", "[i18n]" + remarks + "[/i18n]");
                DBCrawlerSyncUtil.updateStaticCrawlerParam("db_update", "true");
                MessageProvider.getInstance().hideMessage("VUL_DB_NOT_UPTODATE");
                PatchUtil.addOrUpdateVulDBRemarksHash("CHECK_FOR_UPDATES", "Completed");// No I18N
                PatchUtil.addOrUpdateVulDBRemarksHash("Sync Status", "Sync");// No I18N
                PatchAPIFactoryProvider.getPatchDBSyncApi().updateDefaultProxyDetails();
            }
            else
            {
                // Failure case: the task is marked FAILED and a failure message is sent; the
                // success timestamp is left unchanged.
                remarks = "dc.patch.common.PATCH_VUL_DB_UPDATE_FAILED";
                patchUtil.updatePatchReportParameter("LAST_UPDATE_STATUS", "dc.common.FAILURE");
                PatchAPIFactoryProvider.getPatchDBSyncApi().sendPatchDbSyncFailMsg(null, I18N.getMsg(remarks, new Object[0]), true);
                patchUtil.updatePatchReportParameter("LAST_UPDATE_REPORT", "[i18n]" + remarks + "[/i18n]");
                prop = UpdateDBTaskUtil.getInstance().getUpdateDetailsProp(
                        dbSyncProps.isScan(), "FAILED", true,
                        I18N.getMsg(remarks, new Object[0]), userName);
                UpdateDBTaskUtil.getInstance().updateTaskDetails(taskId, prop);
                PatchUtil.addOrUpdateVulDBRemarksHash("CHECK_FOR_UPDATES", "Failed");// No I18N
                PatchUtil.addOrUpdateVulDBRemarksHash("Sync Status", "failed");// No I18N
                // Error details are copied only when a sync result exists, defaulting to "-1" for
                // the code and an empty string for the rest.
                final Properties syncResult = dbSyncProps.getSyncResult();
                if(syncResult!=null){
                    patchUtil.updatePatchReportParameter("LAST_UPDATE_ERROR_CODE", syncResult.getProperty("LAST_UPDATE_ERROR_CODE", "-1"));
                    patchUtil.updatePatchReportParameter("LAST_DB_UPDATE_ERROR_MSG_KEY", syncResult.getProperty("LAST_DB_UPDATE_ERROR_MSG_KEY", ""));
                    patchUtil.updatePatchReportParameter("LAST_DB_UPDATE_ERROR_MSG_ARGS", syncResult.getProperty("LAST_DB_UPDATE_ERROR_MSG_ARGS", ""));
                    patchUtil.updatePatchReportParameter("LAST_DB_UPDATE_DOWNLOAD_FAILED_URL", syncResult.getProperty("LAST_DB_UPDATE_DOWNLOAD_FAILED_URL", ""));
                }
            }
            // Set only when the block above completes; if an exception occurs earlier, the bean
            // keeps whatever remarks it already had.
            dbSyncProps.setRemarks(remarks);
            try
            {
                // Wrapped separately so a lookup or logging failure is only printed and does not
                // reach the outer handler, which would mark the update as not running.
                Logger.getLogger("CRSLogger").log(Level.INFO, "Patch DB Sync completed with remarks : {0}", I18N.getMsg(remarks, new Object[0]));
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        catch (Exception excep)
        {
            // The exception is reported through onException and the bean is marked not running;
            // execution then continues into the second stage.
            onException(excep, userName);

            dbSyncProps.setUpdateRunning(Boolean.FALSE);
        }
        // This stage runs whether or not the first stage succeeded, and its failures are only
        // printed.
        try
        {
            // Clears the in-progress flag first, so the later check on the same parameter reads
            // "false" unless the update call failed.
            DBCrawlerSyncUtil.updateStaticCrawlerParam("dbupdate_inprogress", "false");//No OutPut
            patchUtil.checkToShowSyncNowMsg();
            
            // Any non-null value, true or false, triggers re-applying the server's proxy settings
            // to the download manager.
            if (dbSyncProps.getIsLocalDBUpdate()!=null) {
                final DownloadManager dwnManager = DownloadManager.getInstance();
                final Properties proxyDetails = ApiFactoryProvider.getServerSettingsAPI().getProxyConfiguration();
                dwnManager.setProxyConfiguration(proxyDetails);
            }
            final String lastModifiedTimeInServer = PatchUtil.getInstance().getPatchDBParameter("patch_tuesday_last_modified_time");
            final String lastModifiedTimeForPatchMgmtFromDB = PatchTuesdayUtil.getLastModifiedTimeForPatchMgmt();
            // Refreshes Patch Tuesday data when the server has no stored time, or when both exist
            // and differ ignoring case; if only the database value is null, nothing is refreshed.
            if((lastModifiedTimeInServer == null) || (lastModifiedTimeForPatchMgmtFromDB!=null && !lastModifiedTimeInServer.equalsIgnoreCase(lastModifiedTimeForPatchMgmtFromDB)))
            {
                PatchTuesdayUtil patchTuesdayUtil = new PatchTuesdayUtil();
                patchTuesdayUtil.updateTuesdayParamsAndRoadmaps();
            }
            prop = new Properties();
            String taskRemarks = patchUtil.generateTaskRemarks(taskId);
            if(taskRemarks ==null || taskRemarks.equals("")) {
                    taskRemarks = "Task is successfully completed";
            
            prop.put("STATUS", "COMPLETED");
            prop.put("COMPLETIONTIME", new Long(System.currentTimeMillis()));
            prop.put("REMARKS", taskRemarks);
            if(!CustomerInfoUtil.isSAS) // NO OUTPUT
            {
                DeviceMgmtTaskUtil.getInstance().updateTaskDetails(taskId, prop);
            }
            String dbupdate_inprogress = DBCrawlerSyncUtil.getStaticCrawlerParam("dbupdate_inprogress");
            if (dbupdate_inprogress != null && dbupdate_inprogress.equalsIgnoreCase("false")) {
                Long TaskId = ApiFactoryProvider.getSchedulerAPI().getTaskIDForSchedule( "AutoUpdateDBScheduler");
                // Selects UpdateDB task rows of type 5 except the one owned by the
                // AutoUpdateDBScheduler schedule, so only the scheduler's own record survives.
                Criteria  deleteCriteria = new Criteria(Column.getColumn("TaskDetails", "TASK_ID"), TaskId, QueryConstants.NOT_EQUAL);
                deleteCriteria = deleteCriteria.and(new Criteria(Column.getColumn("TaskDetails", "TASKNAME"), "UpdateDB", QueryConstants.EQUAL));
                deleteCriteria = deleteCriteria.and(new Criteria(Column.getColumn("TaskDetails", "TYPE"), new Integer(5), QueryConstants.EQUAL));
                try {
                    DataAccess.delete(deleteCriteria);
                } catch (DataAccessException ex) {
                    // A delete failure is logged under the general task executor's logger and does
                    // not stop the remaining steps.
                    Logger.getLogger(PatchGeneralTaskExecutor.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            }
            Properties mailProps = null;
            if (taskId != null)
            {
                // Mail properties are only looked up when a task id exists; they are used just for
                // the log line at the end.
                mailProps = patchUtil.getMailContentProperties(taskId, 5);
            }
                        
            // Notification status is true only for a fresh successful sync and when
            // canTriggerNotification allows it; the in-sync and failure cases pass false.
            boolean status = (executionStatus == 0) && canTriggerNotification();
            String lastSyncTime = PatchUtil.getInstance().getPatchReportParameter("LATEST_DB_UPDATED_TIME");// NO i18n            
            PatchAPIFactoryProvider.getPatchDBSyncApi().triggerNotification(dbSyncProps,status,lastSyncTime);
            // Reread from the bean and defaulted to an empty string, so it is never null below.
            remarks = Optional.ofNullable(dbSyncProps.getRemarks()).orElse("");

            // Both force-sync flags are reset after every run, whatever the outcome.
            PatchAPIFactoryProvider.getPatchDBSyncApi().addForceSyncParams("ForceSync", "false");
            PatchAPIFactoryProvider.getPatchDBSyncApi().addForceSyncParams("syncInitiated", "false");

            String swTemplateEmail = EMailAddressHandler.getInstance().getEMailAddress("LatestSWTemplateNotifyTask");
            if(swTemplateEmail != null && !swTemplateEmail.isEmpty()){
                // The template alert goes out for every outcome except already-in-sync; old alert
                // data is deleted first.
                if(remarks == null || !remarks.equals("dc.patch.PATCH_DB_IN_SYNC")){
                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put("TaskID",taskId);
                    jsonObj.put("Email",swTemplateEmail);
                    deleteOldSWAlertData();
                    DCEMailAlertsHandler.getInstance().sendEMailAlerts("update-sw-template-alert", "LatestSWTemplateNotifyTask", jsonObj);
                }
            }
            Properties patchReportDetails = patchUtil.getPatchReportDetails();
            String updateStatus = (String) patchReportDetails.get("LAST_UPDATE_STATUS");
	    // Proceeds only when the stored status matches the translated success text; then the
	    // newest SUPPORTEDTIME values are saved and become the fallback times for the next run.
	    if(updateStatus != null && updateStatus.equalsIgnoreCase(I18N.getMsg("dc.common.SUCCESS", new Object[0])))
            { 
                // optimizing the patches/apps count
                Long lastPatchSupportedTime = null;
                Long lastAppSupportedTime = null;
                // Takes the maximum SUPPORTEDTIME over all rows (no criteria); a null result, as
                // from an empty table, leaves the old parameter in place.
                lastPatchSupportedTime = (Long) DBUtil.getMaxOfValue("PatchDetails", "SUPPORTEDTIME", (Criteria)null);//db persistence
                if(lastPatchSupportedTime != null)
                {
                        SyMUtil.updateSyMParameter("LAST_PATCH_SUPPORT_TIME", lastPatchSupportedTime.toString());
                }
                lastAppSupportedTime = (Long) DBUtil.getMaxOfValue("DCSupportedApplications", "SUPPORTEDTIME", (Criteria)null);//db persistence
                if(lastAppSupportedTime != null)
                {
                        SyMUtil.updateSyMParameter("LAST_APPLICATION_SUPPORT_TIME", lastAppSupportedTime.toString());
                }
            }
            // Regenerates the apps XML after every run, in the same try as the steps above, so an
            // earlier exception here skips it.
            PatchUtil.getInstance().generateServerAppsXMLPostDBSync();
            logger.log(Level.INFO, "Successfully sent mail with mail properties : " + mailProps );
        }
        catch (Exception ee)
        {
            ee.printStackTrace();
        }
        // Each of the remaining steps has its own try so that one failing does not prevent the
        // next.
        try {
            new PatchDBHandler().updateStaticVariables(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try{
            // New and total patch counts are recomputed and stored after every run, including
            // failed ones.
            PatchSummaryUtil.getInstance().updatePatchReportDetails("NEW_PATCHES_COUNT",EPMPatchUtil.getInstance().getNewPatchesCount());
            PatchSummaryUtil.getInstance().updatePatchReportDetails("ALL_PATCHES_COUNT",EPMPatchUtil.getInstance().getAllPatchesCount());
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        // The same bean that came in, now carrying the updated flags and remarks.
        return dbSyncProps;
    }
}
