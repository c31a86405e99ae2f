/*
 * Hooks the download of the dbsync-details file. preFileDownload sends tracking properties and an
 * If-Modified-Since header built from the force-sync parameter DBSyncForce_Modified_Time.
 * postDownloadEvent reacts to the resulting status code. On status 0 it checks that
 * conf/dbsync-details.json exists under the server home and, if so, queues
 * DBSyncForceStopUpdateTask asynchronously in the patch pool. Status 10110 is logged as no change,
 * and any other status as a failed download.
 */
package com.me.uems.patch_mgmt.listener;

import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.dc.server.factory.PatchDBSyncApi;
import com.me.devicemanagement.framework.server.dms.DMSDownloadEvent;
import com.me.devicemanagement.framework.server.dms.DefaultDMSDownloadListener;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.uems.patch_mgmt.common.factory.PatchAPIFactoryProvider;

import java.io.File;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBSyncStopListener extends DefaultDMSDownloadListener {

    static Logger logger = Logger.getLogger("PatchManagementLogger");
    public static final String LAST_DBSYNC_DOWNLOAD_TIME = "DBSyncForce_Modified_Time";

    @Override
    public DMSDownloadEvent preFileDownload(DMSDownloadEvent downloadEvent) {
        Properties formData = DCApiFactoryProvider.getDCUtilAccessAPI().getTrackingProps();
        Properties headers = null;
        PatchDBSyncApi patchDBSyncApi = PatchAPIFactoryProvider.getPatchDBSyncApi();
        // "0" is the default passed for a missing parameter. headers is left null, and the request
        // unconditional, only when this call returns null.
        String lastModifiedTime = patchDBSyncApi.getForceSyncParams(LAST_DBSYNC_DOWNLOAD_TIME, "0");
        if (lastModifiedTime != null) {
            headers = new Properties();
            headers.setProperty("If-Modified-Since", lastModifiedTime);
        }
        downloadEvent.setFormData(formData);
        downloadEvent.setHeaders(headers);
        return downloadEvent;
    }

    @Override
    public DMSDownloadEvent postDownloadEvent(DMSDownloadEvent downloadEvent) {
        int statusCode = downloadEvent.getStatusCode();
        if (statusCode == 0) {
            logger.log(Level.INFO, "File change detected. Going to see whether force stop/sync operation is required.");
            String filePath = ApiFactoryProvider.getUtilAccessAPI().getServerHome() + File.separator + "conf" + File.separator + "dbsync-details.json";
            // The task is queued only after the file is confirmed on disk, so a success status
            // without the file produces a log line and no task.
            if (ApiFactoryProvider.getFileAccessAPI().isFileExists(filePath)) {
                HashMap<String, Object> taskMapInfo = new HashMap<>();
                taskMapInfo.put("taskName", "DBSyncForceStopUpdate");
                taskMapInfo.put("poolName", "patchPool");
                taskMapInfo.put("schedulerTime", System.currentTimeMillis());
                Properties taskProperties = new Properties();
                // The task receives only the string flag "true" under fileDownloadStatus, not the
                // download event itself.
                taskProperties.put("fileDownloadStatus", "true");
                logger.log(Level.INFO, "Task dbsync stop update initiated on successful download of dbsync-details file.");
                ApiFactoryProvider.getSchedulerAPI()
                        .executeAsynchronously("com.me.uems.patch_mgmt.task.DBSyncForceStopUpdateTask", taskMapInfo, taskProperties, "patchPool");
            } else {
                logger.log(Level.INFO, "File not present in server. Please recheck.");
            }
        } else if (statusCode == 10110) {
            logger.log(Level.INFO, "No Version Change Detected. Skipping dbsync-details file download and operations.");
        } else {
            logger.log(Level.INFO, "Download Failed for  File : {0} with ErrorCode: {1}", new Object[]{downloadEvent.getCrsFilePath(), statusCode});
        }
        return downloadEvent;
    }
}
