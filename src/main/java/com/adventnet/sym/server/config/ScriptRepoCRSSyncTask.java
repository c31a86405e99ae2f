/*
 * Runs a scheduled synchronization of script-repository data. It re-uploads failed shared scripts,
 * resets repository data once when the crawler parameter isSRCleanupReq is "true", and then
 * downloads the required files unless the proxy type is 3. It then fetches a metadata XML into a
 * temp folder and synchronizes the module from that folder. The outcome is recorded in crawler
 * parameters and the event log. The static isUpdating flag marks a run in progress for
 * isUpdateRunning; it is set before the download and cleared in the finally block, in the outer
 * catch, or by stopTask.
 */
package com.adventnet.sym.server.config;

import com.adventnet.sym.server.crawler.DBCrawlerSyncUtil;
import com.adventnet.sym.server.crawler.DBSyncDownloadUtil;
import com.adventnet.sym.server.crawler.DBSyncHandler;
import com.adventnet.sym.server.crawler.util.SyncModule;
import com.adventnet.sym.server.util.DCEventLogUtil;
import com.me.devicemanagement.framework.server.downloadmgr.DownloadManager;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.uems.patch_mgmt.common.factory.PatchAPIFactoryProvider;

import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ScriptRepoCRSSyncTask implements SchedulerExecutionInterface {

	public static final String TASK_NAME = "ScriptRepoCRSSyncTemplate";
	Logger out = Logger.getLogger("CRSLogger");
	/**
	 * Static and volatile, so every instance shares one flag and other threads calling
	 * isUpdateRunning see the latest write.
	 */
	private static volatile boolean isUpdating = false;

	public static boolean isUpdateRunning() {
		return isUpdating;
	}

	@Override
	public void executeTask(Properties taskProps) {
		DBSyncDownloadUtil dbSyncDownloadUtil = new DBSyncDownloadUtil();
		DownloadManager.getInstance();
		// Starts non-zero, so if the download is skipped or throws, the sync below goes ahead only
		// when proxyType is 3.
		int downloadStat = 10008;
		String updateType = "ScriptRepoDBUpdate";
		// Read once here; the cleanup check further down reads DownloadManager.proxyType again.
		int proxyType = DownloadManager.proxyType;
		try {
			ScriptRepoUtil.uploadShareFailedScripts();
			final String isSRCleanupReq = DBCrawlerSyncUtil.getCrawlerParam("isSRCleanupReq");
			// The flag is compared as the string "true" and written back as "false" after the
			// reset, so one request triggers exactly one reset.
			if (isSRCleanupReq != null && isSRCleanupReq.equals(Boolean.TRUE.toString())) {
				DBSyncHandler.getInstance().resetScriptRepoData();
				DBCrawlerSyncUtil.updateCrawlerParam("isSRCleanupReq",Boolean.FALSE.toString());
			}
			// The folders must be set before any download or sync, because later steps read them
			// back through getTempFolder and getDownloadsFolder.
			SyncModule.getInstance().setDownloadsFolder(updateType);
			SyncModule.getInstance().setTempFolder("scriptRepo");
			isUpdating = true;
			if (proxyType != 3) {
				try {
					downloadStat = dbSyncDownloadUtil.downloadAllRequiredFiles(updateType, null);
				} catch (IOException e) {
					out.log(Level.SEVERE, "Exception while downloading files", e.getMessage());
				}
			}
			Long startTime = System.currentTimeMillis();
			out.log(Level.INFO, "ScriptRepoCRSSyncTask Task is invoked at {0}", startTime);
			DBSyncHandler syncHandler = DBSyncHandler.getInstance();
			syncHandler.initSynchHnd("ScriptRepoDBUpdate");
			// Clears the temp folder before the meta XML is fetched, so leftover files from an
			// earlier run are not synchronized.
			PatchAPIFactoryProvider.getPatchDBSyncApi().deleteTempFolder(SyncModule.getInstance().getTempFolder());
			try {
				int executionStatus;
				if (downloadStat == 0 || proxyType == 3) {
					int downloadStatus = dbSyncDownloadUtil.getCRSMetaXML(SyncModule.getInstance().getTempFolder());
					if (downloadStatus == 0) {
						executionStatus = syncHandler.synchorinizeModule("script-repository", SyncModule.getInstance().getTempFolder());
						// Statuses 0 and 1 are both handled as success and record the update time;
						// the downloads folder is removed only when files were downloaded, meaning
						// the proxy type is not 3.
						if (executionStatus == 0 || executionStatus == 1) {
							if (executionStatus == 0) {
								// dbupdate success
								out.log(Level.INFO, "DB update success...");
								updateTaskTime();
							} else {
								// db already uptodate
								out.log(Level.INFO, "DB already uptodate...");
								updateTaskTime();
							}
							if (DownloadManager.proxyType != 3) {
								PatchAPIFactoryProvider.getPatchDBSyncApi().deleteTempFolder(SyncModule.getInstance().getDownloadsFolder());
							}
						} else {
							// db update failed
							out.log(Level.WARNING, "Failed to update software details...");
						}
						// The "success" value and event 146 follow whenever the meta XML fetch
						// returned 0, whatever executionStatus was.
						DBCrawlerSyncUtil.updateCrawlerParam("SCRIPT_REPO_LAST_SYNC", "success");
						DCEventLogUtil.getInstance().addEvent(146, (String) taskProps.get("LOGIN_NAME"), null, "dc.admin.ScriptRep.sync_success", "", true);
					} else {
						DBCrawlerSyncUtil.updateCrawlerParam("SCRIPT_REPO_LAST_SYNC", "failure");
						DCEventLogUtil.getInstance().addEvent(147, (String) taskProps.get("LOGIN_NAME"), null, "dc.admin.ScriptRep.sync_failure", "", true);
						out.log(Level.WARNING, "Failed to download crs-meta-data.xml");
					}
				} else {
					out.info("download failed, Hence stop DB SYNC task");
				}
			} catch (Exception ex) {
				out.log(Level.WARNING, "Caught exception while executing ScriptRepoCRSSyncTask task.", ex);
			} finally {
				// Runs on success or failure: it clears the flag, empties the temp folder and, off
				// the cloud platform, clears SyncModule thread locals.
				isUpdating = false;
				PatchAPIFactoryProvider.getPatchDBSyncApi().deleteTempFolder(SyncModule.getInstance().getTempFolder());
				if (!PatchAPIFactoryProvider.getPatchDBSyncApi().isCloudPlatform()) {
					SyncModule.getInstance().clearThreadLocals();
				}
			}
			Long endTime = System.currentTimeMillis();
			out.log(Level.INFO, "ScriptRepoCRSSyncTask Task is completed at " + endTime);
			PatchAPIFactoryProvider.getPatchDBSyncApi().deleteTempFolder(SyncModule.getInstance().getTempFolder());
		} catch (Exception e) {
			// Catches failures that happen before or outside the inner try, such as in the cleanup
			// or folder setup, and repeats the flag and thread-local reset.
			out.log(Level.WARNING, "Exception while initiating software sync ", e);
			isUpdating = false;
			if (!PatchAPIFactoryProvider.getPatchDBSyncApi().isCloudPlatform()) {
				SyncModule.getInstance().clearThreadLocals();
			}
		}
	}

	/**
	 * Stores the current epoch milliseconds as a decimal string under SCRIPT_REPO_UPDATE_TIME.
	 */
	private void updateTaskTime() {
		final long updateTime = System.currentTimeMillis();
		String strTime = Long.toString(updateTime);
		DBCrawlerSyncUtil.updateCrawlerParam("SCRIPT_REPO_UPDATE_TIME", strTime);
	}

	/**
	 * Only clears the flag; it does not interrupt an executeTask call that is already running.
	 */
	public void stopTask() {
		isUpdating = false;
	}

	@Override
	public String toString() {
		return "ScriptRepoCRSSyncTask";
	}

}
