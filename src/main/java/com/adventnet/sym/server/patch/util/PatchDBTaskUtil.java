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
}
