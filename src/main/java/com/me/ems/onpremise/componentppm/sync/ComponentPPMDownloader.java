/*
 * Downloads the component PPM file by trying each configured sync server in turn until one
 * succeeds, then saves the outcome as component PPM params. syncComponentPPM skips everything on a
 * closed-network proxy setup, marks the status 1001 while servers are tried, and stops at the
 * first server whose download status is 0. Failures are collected into a tracking string that
 * becomes the sync remarks. The finally block writes the final status code together with any
 * remarks and the code of the server that succeeded.
 */
package com.me.ems.onpremise.componentppm.sync;

import com.me.devicemanagement.framework.server.downloadmgr.DownloadManager;
import com.me.devicemanagement.framework.server.downloadmgr.DownloadStatus;
import com.me.devicemanagement.framework.server.downloadmgr.SSLValidationType;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.onpremise.server.eventlog.EventConstant;
import com.me.ems.onpremise.componentppm.ComponentPPMUtil;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ComponentPPMDownloader {

	private static Logger logger = Logger.getLogger("ComponentPPMLogger");

	/**
	 * Any exception while reading the proxy type is logged and treated as an open network, so the
	 * sync goes ahead.
	 */
	private static boolean isClosedNetwork() throws Exception {
		try {
			// Proxy type 3 denotes a closed network setup
			return (DownloadManager.getInstance().proxyType == 3);
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Error while checking isClosedNetwork() for ComponentPPM Download", ex);
		}
		return false;
	}

	/**
	 * Returns null when resolving the destination or the download call throws, which the caller
	 * records as "ex"; otherwise the caller reads the status, where 0 means success.
	 */
	private static DownloadStatus downloadComponentPPM(String downloadUrl) {
		try {
			logger.log(Level.INFO, "Component PPM download initiated with the URL - {0}", new Object[]{downloadUrl});
			String destination = ComponentPPMUtil.getInstance().componentPPMLocalDownloadPath();
			logger.log(Level.INFO, "Component PPM local download path {0}", new Object[]{destination});

			DownloadStatus downloadStatus = DownloadManager.getInstance().downloadFile(downloadUrl, destination, SSLValidationType.DEFAULT_SSL_VALIDATION, SSLValidationType.ENFORCE_HTTPS);
				return downloadStatus;
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception occurred while downloading the Component PPM : ", e);
		}
		return null;
	}

	public static int syncComponentPPM() {
		// 1003 stays the result when the network is closed, the server list is empty, every server
		// fails or an exception occurs; only a successful download changes it to 1002.
		int syncStatus = 1003;
		StringBuilder trackingString = new StringBuilder();
		JSONObject statusUpdateJson = new JSONObject();
		try {
			if (isClosedNetwork()) {
				logger.log(Level.INFO, "Closed network setup identified, Aborting component sync!");
				statusUpdateJson.put("componentppm_sync_remarks", "Closed Network Connection");
				// Returning here still runs the finally block, so status 1003 and the
				// closed-network remark are saved.
				return syncStatus;
			}
			ComponentPPMUtil.getInstance().setComponentPPMParams("componentppmstatus", String.valueOf(1001));
			ArrayList<ComponentPPMSyncServer> componentPPMSyncServers = ComponentPPMUtil.getInstance().getComponentPPMSyncServers();
			if (!componentPPMSyncServers.isEmpty()) {
				for (ComponentPPMSyncServer syncServer : componentPPMSyncServers) {
					DownloadStatus currentDownloadStatus = downloadComponentPPM(syncServer.getComponentPPMDirectURL());
					if (currentDownloadStatus == null) {
						// Each failure adds a segment starting with "-": "ex" for an exception, or
						// code|message for a non-zero status.
						trackingString.append("-").append("ex");
					} else if (currentDownloadStatus.getStatus() != 0) {
						logger.log(Level.INFO, "Component PPM sync failed with error code {0}.", new Object[]{currentDownloadStatus.getStatus()});
						logger.log(Level.INFO, "Download failed with error message : {0}", new Object[]{currentDownloadStatus.getErrorMessage()});
						trackingString.append("-").append(currentDownloadStatus.getStatus()+"|"+ currentDownloadStatus.getErrorMessage());
					} else {
						// Breaking on the first success means later servers are never tried, and
						// the saved server code is that of the server that delivered the file.
						syncStatus = 1002;
						statusUpdateJson.put("componentppm_sync_server_code", String.valueOf(syncServer.serverCode()));
						statusUpdateJson.put("componentppm_sync_remarks", "Sync Completed");
						logger.log(Level.INFO, "Component PPM sync done with the server code ${0}$.", new Object[]{syncServer.serverCode()});
						ComponentPPMUtil.getInstance().setComponentPPMParams("cppmDownloadSuccessTime", String.valueOf(System.currentTimeMillis()));
						DCEventLogUtil.getInstance().addEvent(800001, EventConstant.DC_SYSTEM_USER, null, "ems.general.componentppm.download_completed", "", true);
						break;
					}
				}
				if (syncStatus != 1002) {
					logger.log(Level.INFO, "Component PPM download failed with the all the servers :( ");
				}
				// The leading "-" is dropped: a null result followed by status 5 with message "m"
				// gives "-ex-5|m" and remarks "ex-5|m". Because this runs after the loop, earlier
				// failures replace the "Sync Completed" remark even when a later server succeeds.
				if (trackingString.length() > 1) {
					logger.log(Level.INFO, "Going to update the tracking string to DB. $ {0} $",new Object[]{trackingString});
					statusUpdateJson.put("componentppm_sync_remarks", trackingString.substring(1));
				}
			} else {
				logger.log(Level.WARNING, "Component PPM sync servers list is empty, Aborting sync process.");
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occurred while sync the Component PPM : ", e);
		} finally {
			// Runs on success, failure, the closed-network return and exceptions alike, replacing
			// the 1001 status set before the servers were tried.
			statusUpdateJson.put("componentppmstatus", String.valueOf(syncStatus));
			ComponentPPMUtil.getInstance().setComponentPPMParams(statusUpdateJson);
		}
		return syncStatus;
	}
}
