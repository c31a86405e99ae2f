/*
 * Regenerates product XML and global metadata after patch downloads when the scheduler runs it and
 * direct download is off. It proceeds only if PATCH_PRODUCTS_ZIP_GENERATED_TIME is set,
 * DOWNLOAD_MISSING_PATCH_TASK_INPROGRESS reads true, and some PMProductVersion VERSION is at or
 * after that time.
 */
package com.me.uems.patch_mgmt.task.onpremise;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.patch.util.PatchHandler;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PatchProductsZipGenerationTask implements SchedulerExecutionInterface {

	private Logger logger = Logger.getLogger("PatchManagementLogger");
	final static String DOWNLOAD_MISSING_PATCH_TASK_INPROGRESS = "DOWNLOAD_MISSING_PATCH_TASK_INPROGRESS";

	@Override
	public void executeTask(final Properties properties) {
		logger.log(Level.INFO, "**********************patchProductsZipGenerationTask Execution Started *************************");
		try {
			// A missing or non-numeric schedulerClassID makes Long.valueOf throw
			// NumberFormatException, which the catch prints, so nothing is generated.
			Long schedulerClassId = Long.valueOf((String) properties.get("schedulerClassID")).longValue();
			if (schedulerClassId != null && !PatchUtil.getInstance().isDSDirectDownloadEnabled()) {
				String zipGeneratedTimeStr = PatchUtil.getInstance().getPatchDBParameter("PATCH_PRODUCTS_ZIP_GENERATED_TIME");
				if(zipGeneratedTimeStr != null) {
					// The parameter defaults to "false" when absent, and parseBoolean accepts only
					// "true" in any letter case.
					String patchDownloadTaskInProgress = PatchUtil.getPatchDBParameter(DOWNLOAD_MISSING_PATCH_TASK_INPROGRESS, Boolean.FALSE.toString());
					if(Boolean.parseBoolean(patchDownloadTaskInProgress)) {
						Long zipGeneratedTime = Long.valueOf(zipGeneratedTimeStr);
						Criteria criteria = new Criteria(Column.getColumn("PMProductVersion", "VERSION"), zipGeneratedTime, QueryConstants.GREATER_EQUAL);
						DataObject dataObject = DataAccess.get("PMProductVersion", criteria);
						if (!dataObject.isEmpty()) {
							// generateProductXML receives the stored time divided by 1000, e.g.
							// 5999 becomes 5, while getDownloadedPatchesPlatformIds receives it
							// undivided.
							PatchHandler.getInstance().generateProductXML(zipGeneratedTime / 1000L);
							DCMetaDataUtil.getInstance().generateGlobalMetaData();
							int[] platformIds = PatchUtil.getDownloadedPatchesPlatformIds(zipGeneratedTime, 4);
							// Customer metadata is updated only when the platform ID lookup
							// returns non-null.
							if(platformIds != null) {
								PatchUtil.addOrUpdateCustomerMetaForGlobalMetaDataChanges(platformIds, true);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		logger.log(Level.INFO, "**********************patchProductsZipGenerationTask Execution Ended *************************");
	}
}
