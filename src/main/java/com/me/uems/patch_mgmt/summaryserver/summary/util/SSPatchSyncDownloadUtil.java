/*
 * Summary-server variant of the DB-sync download. It clears the stored error details, marks the
 * download as in progress, and delegates the actual download to the inherited overload. Sync
 * modules are filtered down to those that apply to the summary server.
 */
package com.me.uems.patch_mgmt.summaryserver.summary.util;

import com.adventnet.sym.server.crawler.DBSyncDownloadUtil;
import com.adventnet.sym.server.crawler.util.SyncModule;
import com.adventnet.sym.server.patch.factory.DBSyncDownloadUtilProvider;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.me.uems.patch_mgmt.task.PatchDBSyncBean;

import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class SSPatchSyncDownloadUtil extends DBSyncDownloadUtil implements DBSyncDownloadUtilProvider	{
		
	private static Logger crsLogger = Logger.getLogger("CRSLogger");
	PatchUtil patchUtil = PatchUtil.getInstance();

	@Override
	public int downloadAllRequiredFiles(String updateType, PatchDBSyncBean dbsyncProps) throws IOException {
		// Starts as 10008, and the catch block sets 10008 again, so any exception yields this code
		// instead of propagating.
		int downloadStatus = 10008;
		try {
			// Errors stored by an earlier run are removed first, so only errors from this run
			// remain afterwards.
			patchUtil.deletePatchReportParam("LAST_UPDATE_ERROR_CODE");
			patchUtil.deletePatchReportParam("LAST_DB_UPDATE_ERROR_MSG_KEY");
			patchUtil.deletePatchReportParam("LAST_DB_UPDATE_ERROR_MSG_ARGS");
			patchUtil.deletePatchReportParam("LAST_DB_UPDATE_DOWNLOAD_FAILED_URL");
			PatchUtil.getInstance().addOrUpdateVulDBRemarksHash("DOWNLOADING_ALL_REQUIRED_FILES", "In progress");
			downloadStatus = downloadAllRequiredFiles(updateType, 2, dbsyncProps);
			// Only 0 counts as success; any other code is returned unchanged and the remark stays
			// "In progress".
			if(downloadStatus == 0) {
				PatchUtil.getInstance().addOrUpdateVulDBRemarksHash("DOWNLOADING_ALL_REQUIRED_FILES", "Completed");
			}else {
				crsLogger.info("Download Failed, Retry count exceeds, stopping the db sync process");
			}
		} catch (Exception e) {
			crsLogger.info("Exception while executing download all required files : " + e);
			downloadStatus = 10008;
		}
		return downloadStatus;
	}
	
	@Override
	public ArrayList<SyncModule> getModulesByUpdatetype(ArrayList<SyncModule> syncModules,String updateType) {
		ArrayList<SyncModule> downloadModule = new ArrayList<SyncModule>();
		// A module is kept only when it applies to the summary server and its update type matches
		// case-insensitively; an empty input gives an empty list.
		downloadModule = (ArrayList<SyncModule>) syncModules.stream()
	        .filter(syncModule -> syncModule.isSummaryServerApplicable() && syncModule.getUpdateType().equalsIgnoreCase(updateType))
	        .collect(Collectors.toList());
		return downloadModule;
	}
}
