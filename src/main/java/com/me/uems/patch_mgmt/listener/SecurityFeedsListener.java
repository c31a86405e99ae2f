/*
 * Prepares and follows up the download of the security feed file. Before the download it attaches
 * tracking properties as form data and, when a last-modified time has been stored, an
 * If-Modified-Since header. After it, status 0 starts SecurityFeedDownloadTask asynchronously in
 * patchPool with the download event in its properties, while any other status is only logged.
 */
package com.me.uems.patch_mgmt.listener;

import com.adventnet.sym.server.crawler.DBCrawlerSyncUtil;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.dms.DMSDownloadEvent;
import com.me.devicemanagement.framework.server.dms.DefaultDMSDownloadListener;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/*
 * Class for processing download event for Security Feed Json file.
 * 
 */
public class SecurityFeedsListener extends DefaultDMSDownloadListener {

	static Logger logger = Logger.getLogger("PatchManagementLogger");

	@Override
	public DMSDownloadEvent preFileDownload(DMSDownloadEvent event) {
		// Tracking properties are sent as form data.
		Properties formData = DCApiFactoryProvider.getDCUtilAccessAPI()
				.getTrackingProps();
		// Stays null when no time is stored, so the request is sent without the conditional
		// header.
		Properties headers = null;

		// If-Modified-Since lets the server skip the download when the feed is unchanged.
		String lastModifiedTime = DBCrawlerSyncUtil
				.getStaticCrawlerParam("feed_last_modified_time");

		// If lastmodifiedtime is not null, sets last modified time in header
		if (lastModifiedTime != null) {
			headers = new Properties();
			headers.setProperty("If-Modified-Since", lastModifiedTime);
		}

		event.setFormData(formData);
		event.setHeaders(headers);

		return event;
	}

	@Override
	public DMSDownloadEvent postDownloadEvent(DMSDownloadEvent dmsDownloadEvent) {
		int eventCode = dmsDownloadEvent.getStatusCode();
		if (0 == eventCode) {
			logger.log(Level.INFO,"File security-feeds.json downloaded successfully");

			// schedulerTime is the current time, and the same pool name is also passed to
			// executeAsynchronously below.
			HashMap taskMapInfo = new HashMap();
			taskMapInfo.put("taskName",
					"SecurityFeedDownloadTask");
			taskMapInfo.put("poolName", "patchPool");
			taskMapInfo.put("schedulerTime",
					System.currentTimeMillis());

			Properties taskProperties = new Properties();
			// The download event is handed to the task unchanged, inside the task properties.
			taskProperties.put("downloadEvent", dmsDownloadEvent);
			logger.log(Level.INFO,"Initiated SecurityFeedDownloadTask on successful download of Security Feeds file.");
			// Executing SecurityFeedDownload task
			ApiFactoryProvider.getSchedulerAPI().executeAsynchronously(
					"com.me.uems.patch_mgmt.task.SecurityFeedDownloadTask",
					taskMapInfo, taskProperties, "patchPool");
		} else {
			logger.log(Level.WARNING, "Downloading security feeds JSON file failed with status:{0} ", eventCode);
		}
		// The same event object is returned in both branches.
		return dmsDownloadEvent;
	}
}
