/*
 * Writes a patch summary report on the summary server only when the task properties ask for a full
 * or DB-sync summary, filling in the new and total patch counts and a generation time.
 */
package com.me.uems.patch_mgmt.summaryserver.summary.task;

import com.adventnet.sym.server.patch.epm.EPMPatchUtil;
import com.adventnet.sym.server.patch.factory.PatchReportGenerationTask;
import com.adventnet.sym.server.patch.report.PatchReportHandler;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is to create the patch summary for SS.
 */
public class PatchReportGenerationImpl implements PatchReportGenerationTask{
	
	private Logger logger = Logger.getLogger("PatchReportsLogger"); // NO I18N

	@Override
	public void generatePatchReports(Properties taskProps) {

		Properties reportProperty = new Properties();
		Object isFullSummary, isDBSyncSummary;
		try {
			isFullSummary   = taskProps.get("IS_FULL_SUMMARY");
			isDBSyncSummary = taskProps.get("IS_DB_SYNC_SUMMARY");

			// Both flags go through equals("true"), so only the exact lowercase string matches; a
			// Boolean value or "TRUE" skips the report.
			if((isFullSummary != null && isFullSummary.equals("true")) || (isDBSyncSummary !=null && isDBSyncSummary.equals("true"))){

				reportProperty.setProperty("NEW_PATCHES_COUNT",EPMPatchUtil.getInstance().getNewPatchesCount()); // NO I18N
				reportProperty.setProperty("ALL_PATCHES_COUNT",EPMPatchUtil.getInstance().getAllPatchesCount()); // NO I18N
				// Partial patches are always reported as "0" here.
				reportProperty.setProperty("PARTIAL_PATCHES","0"); // NO I18N
				// The generation time is stored as epoch milliseconds in string form.
				reportProperty.setProperty("REPORT_GENERATED_ON",String.valueOf(System.currentTimeMillis())); // NO I18N
				new PatchReportHandler().updatePatchReports(reportProperty);

				logger.log(Level.INFO,"Type of Patch Summary: isFullSummary: "+isFullSummary+", isDBSyncSummary: "+isDBSyncSummary); // NO I18N
				logger.log(Level.INFO,"Patch Summary Details: "+reportProperty); // NO I18N
			}else {
				logger.log(Level.INFO, "Patch Summary Generation Not Required in Summary Server"); // NO I18N
			}
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "Exception when generating patch reports for summary server", e); // NO I18N
			// The properties that were filled before the failure are logged to help trace where it
			// stopped.
			logger.log(Level.INFO,"Patch Summary Details: "+reportProperty); // NO I18N
		}
	}
	
}
