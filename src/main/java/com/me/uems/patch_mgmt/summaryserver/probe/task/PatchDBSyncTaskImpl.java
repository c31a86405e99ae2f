/*
 * Runs one patch database sync on a probe: it records pre-download task details, fetches browser
 * and patch-management downloads, performs the static sync, and, only if that succeeded, runs the
 * customer-specific sync and the dynamic critical threat and vulnerability population. The
 * PatchDBSyncBean returned by each step is fed into the next, so these calls must keep their
 * order. The sync status is queued for the summary server at the end whatever the outcome.
 */
package com.me.uems.patch_mgmt.summaryserver.probe.task;

import com.me.dc.patch.util.PatchTuesdayUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.uems.patch_mgmt.common.factory.PatchAPIFactoryProvider;
import com.me.uems.patch_mgmt.summaryserver.probe.util.ProbePatchCoreUtil;
import com.me.uems.patch_mgmt.task.CustomerDBSyncTask;
import com.me.uems.patch_mgmt.task.PatchDBSyncBean;
import com.me.uems.patch_mgmt.task.PatchDBSyncTask;
import com.me.uems.patch_mgmt.task.StaticDBSyncTask;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Patch DB sync task for the probe; posts the sync status to the summary server.
 */
public class PatchDBSyncTaskImpl implements PatchDBSyncTask {

    public static Logger logger = Logger.getLogger("PatchManagementLogger");

    @Override
    public void syncPatchDB(Properties taskProps) {
        logger.log(Level.INFO, "*********************Executing Update DB Task***************************");
        StaticDBSyncTask staticDBSyncTask = new StaticDBSyncTask();
        PatchDBSyncBean dbSyncProps = staticDBSyncTask.updateTaskDetailsPreDownload(taskProps);
        // Headless Chrome is fetched and its package update checked only when isSAS() returns
        // false.
        if(!CustomerInfoUtil.isSAS()) {
            PatchAPIFactoryProvider.getPatchDBSyncApi().downloadHeadlessChrome();
            PatchAPIFactoryProvider.getPatchDBSyncApi().checkForNewChromePackageUpdate();
        }
        PatchTuesdayUtil.checkAndDownloadPatchMgmtUpdates(false);
        dbSyncProps = staticDBSyncTask.performStaticSync(dbSyncProps);
        staticDBSyncTask.DownloadWUFile();
        PatchAPIFactoryProvider.getPatchDBSyncApi().downloadPhantomJS();
        // A failed static sync skips all customer-level steps but still falls through to the
        // status post below.
        if (dbSyncProps.isSyncStatus()) {
            CustomerDBSyncTask customerDBSyncTask = new CustomerDBSyncTask();
            // A failure here is logged and ignored, so the next step still runs with the props
            // from before this call.
            try {
                dbSyncProps = customerDBSyncTask.performCustomerSpecificSync(dbSyncProps);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception occurred during customer specific sync in Probe Server", e);
            }
            dbSyncProps = customerDBSyncTask.ValNotRequiredPatchesHandling(dbSyncProps);
            staticDBSyncTask.populateDynamicCriticalThreatsDup();
            staticDBSyncTask.populateDynamicCriticalVulnerabilities();
        }
        // A failure while posting the status is only printed, so the completion log line below is
        // still written.
        try {
            logger.log(Level.INFO, "Posting db sync update status to SS Started");
            ProbePatchCoreUtil.postDBSyncStatusToSS();
            logger.log(Level.INFO, "Posting db sync update status to SS Ended");
        } catch (Exception e) { e.printStackTrace(); }
        logger.log(Level.INFO, "*******************Completed execute of UpdateDBTask*****************************");
    }

    /**
     * Empty: a forced sync does nothing in this implementation.
     */
    @Override
    public void forceSync() {

    }

}
