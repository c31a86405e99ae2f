/*
 * Implements PatchReportGenerationTask by passing the task properties unchanged to
 * updatePatchReports on a newly created PatchReportHandler for each call.
 */
package com.me.uems.patch_mgmt.task;

import com.adventnet.sym.server.patch.factory.PatchReportGenerationTask;
import com.adventnet.sym.server.patch.report.PatchReportHandler;

import java.util.Properties;
import java.util.logging.Logger;

public class PatchReportGenerationImpl implements PatchReportGenerationTask{

	private Logger logger = Logger.getLogger("PatchReportsLogger");

	@Override
	public void generatePatchReports(Properties taskProps)
	{
		new PatchReportHandler().updatePatchReports(taskProps);
	}

}
