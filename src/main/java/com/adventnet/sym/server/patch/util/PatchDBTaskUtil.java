package com.adventnet.sym.server.patch.util;

import com.me.uems.patch_mgmt.task.PatchGeneralTaskExecutor;

import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Patch work that follows a patch database update.
 */
public class PatchDBTaskUtil {

	private static Logger logger = Logger.getLogger("PatchManagementLogger");

	/**
	 * Downloads again, as a patch download task (operation 3) of the user, the patches whose
	 * earlier download failed and that the update changed. Failures are logged.
	 */
	public static void startDloadFailedPatchDownload(ArrayList patchList, String userName) {
		if (patchList == null || patchList.isEmpty()) {
			return;
		}
		try {
			Properties prop = new Properties();
			prop.put("operationType", 3);
			prop.put("downloadAgain", "true");
			prop.put("patches", patchList);
			if (userName != null) {
				prop.put("userName", userName);
			}
			Long taskId = new PatchGeneralTaskExecutor().executeAsync(prop);
			logger.log(Level.INFO, "Download of failed patches {0} started as task {1}", new Object[]{patchList, taskId});
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception while downloading the failed patches " + patchList, ex);
		}
	}

	/**
	 * Starts a patch download task of the given operation type for the patches, in the name of the
	 * user; the patches already downloaded are not downloaded again. Returns the task id, or null
	 * when the task could not be started.
	 */
	public static Long scheduleNow(ArrayList patchList, String opType, String userName) {
		Properties prop = new Properties();
		prop.put("operationType", opType);
		prop.put("downloadAgain", "false");
		prop.put("patches", patchList);
		if (userName != null) {
			prop.put("userName", userName);
		}
		try {
			return new PatchGeneralTaskExecutor().executeAsync(prop);
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception while scheduling the download of patches " + patchList, ex);
			return null;
		}
	}
}
