/*
 * Hooks the download of the CRS metadata file at two points. Before the fetch, it attaches
 * tracking properties and, when a previous download time is stored, an If-Modified-Since header.
 * After the fetch, it branches on the event's status code. The two overrides share state only
 * through the static crawler parameter LAST_CRS_DOWNLOAD_TIME: postDownloadEvent writes it on
 * success, and the next preFileDownload reads it back.
 */
package com.me.uems.patch_mgmt.listener;

import com.adventnet.sym.server.crawler.DBCrawlerSyncUtil;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.dms.DMSDownloadEvent;
import com.me.devicemanagement.framework.server.dms.DefaultDMSDownloadListener;
import com.me.devicemanagement.framework.server.downloadmgr.DownloadStatus;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.uems.patch_mgmt.patch_database_settings.util.PatchDBHandler;

import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CRSMetaDataListener extends DefaultDMSDownloadListener {

    static Logger logger = Logger.getLogger("PatchManagementLogger");

    @Override
    public DMSDownloadEvent preFileDownload(DMSDownloadEvent downloadEvent) {
        Properties formData = DCApiFactoryProvider.getDCUtilAccessAPI().getTrackingProps();
        Properties headers = null;
        // When no time has been stored yet, headers stays null, so the request carries no
        // conditional header and the file is fetched unconditionally.
        String lastModifiedTime = DBCrawlerSyncUtil.getStaticCrawlerParam("LAST_CRS_DOWNLOAD_TIME");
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
        // Status 0 is the success branch. Status 10110 is logged below as no version change, and
        // every other value is logged as a failed download together with the CRS file path.
        if (statusCode == 0) {
            HashMap<String, Object> taskMapInfo = new HashMap<>();
            taskMapInfo.put("taskName", "QuickUpdatesTask");
            taskMapInfo.put("poolName", "patchPool");
            taskMapInfo.put("schedulerTime", System.currentTimeMillis());
            Properties taskProperties = new Properties();
            // The whole download event is handed to the task through its properties, so the task
            // receives the same download details this listener saw.
            taskProperties.put("downloadEvent", downloadEvent);
            logger.log(Level.INFO, "Initiated Quick Updates Task on crs-meta-data.xml download.");

            // The stored time is updated before the setting and edition checks, so it advances
            // even when the task is skipped below; a null DownloadStatus leaves the old time in
            // place.
            DownloadStatus downloadStatus = downloadEvent.getDownloadStatus();
            if (downloadStatus != null) {
                String lastModifiedTimeStr = downloadStatus.getLastModifiedTime();
                DBCrawlerSyncUtil.updateStaticCrawlerParam("LAST_CRS_DOWNLOAD_TIME", lastModifiedTimeStr);
            }

            boolean patchDBSettingsAVSelected = new PatchDBHandler().getSelectedUpdateIds(1).contains(4);
            boolean isProfEdition = LicenseProvider.getInstance().isProfessionalEdition();
            // The task is scheduled only when id 4 is among the ids returned for argument 1 and
            // the edition is not Professional. Professional edition is logged as skipped even when
            // that id is selected.
            if (patchDBSettingsAVSelected && !isProfEdition) {
                ApiFactoryProvider.getSchedulerAPI()
                        .executeAsynchronously("com.me.uems.patch_mgmt.task.QuickUpdatesTask", taskMapInfo, taskProperties, "patchPool");
            } else if (isProfEdition) {
                logger.log(Level.INFO, "Quick Updates Task is skipped for Professional edition");
            } else {
                logger.log(Level.INFO, "Quick Updates Task is skipped due to Patch DB AV Settings disabled.");
            }
        } else if (statusCode == 10110) {
            logger.log(Level.INFO, "No Version Change Detected. Skipping crs-meta-data file download and operations.");
        } else {
            logger.log(Level.INFO, "Download Failed for  File : {0} with ErrorCode: {1}", new Object[]{downloadEvent.getCrsFilePath(), statusCode});
        }
        return downloadEvent;
    }

}
