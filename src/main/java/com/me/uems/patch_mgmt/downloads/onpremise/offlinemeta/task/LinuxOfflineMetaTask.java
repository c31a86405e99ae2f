/*
 * Scheduler entry point that runs one offline metadata download when conditions allow. It reads
 * two crawler flags, a database sync flag and an offline task flag, and asks LinuxOfflineMetaUtil
 * whether the download applies. The task properties are handed on only when no sync is running,
 * the offline task flag is absent or false, and the download applies.
 */
package com.me.uems.patch_mgmt.downloads.onpremise.offlinemeta.task;

import com.adventnet.sym.server.crawler.DBCrawlerSyncUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.uems.patch_mgmt.downloads.onpremise.offlinemeta.utils.LinuxOfflineMetaUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LinuxOfflineMetaTask implements SchedulerExecutionInterface {
    private static final Logger logger = Logger.getLogger("OfflineMetaDownloadLogger");
    LinuxOfflineMetaUtil linuxOfflineMetaUtil = new LinuxOfflineMetaUtil();

    @Override
    public void executeTask(Properties taskProps) {
        try{
            logger.log(Level.INFO, "LinuxOfflineMetaTask Invoked");
            String syncInProgress = DBCrawlerSyncUtil.getStaticCrawlerParam("sql_sync_inprogress");
            String offlineTaskInProgress= PatchUtil.getCrawlerParam("offline_task_inprogress");
            boolean isApplicable = linuxOfflineMetaUtil.isOfflineMetaDownloadApplicable();

            // A flag value other than null, false or true, such as an empty string, skips the
            // download but logs neither message below.
            if (!"true".equals(syncInProgress) && (offlineTaskInProgress == null || offlineTaskInProgress.equals("false")) && isApplicable) {
                linuxOfflineMetaUtil.downloadOfflineMeta(taskProps);
            } else {
                if ("true".equals(syncInProgress)) {
                    logger.log(Level.INFO, "DBSync in progress");
                }
                if ("true".equals(offlineTaskInProgress)) {
                    logger.log(Level.INFO, "Offline meta download is in-progress");
                }
            }
            logger.log(Level.INFO, "LinuxOfflineMetaTask Completed");
        }catch (Exception e){
            // Any exception clears the offline task flag, so the next scheduled run is not blocked
            // by a leftover true value.
            PatchUtil.updateCrawlerParam("offline_task_inprogress", "false");
            logger.log(Level.SEVERE, "Exception in LinuxOfflineMetaTask.executeTask",e);
        }
    }
}
