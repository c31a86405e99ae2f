/*
 * Hands the task properties to a new PatchReportHandler, created on each call, which updates the
 * patch reports.
 */
package com.me.uems.patch_mgmt.summaryserver.probe.task;

import com.adventnet.sym.server.patch.factory.PatchReportGenerationTask;
import com.adventnet.sym.server.patch.report.PatchReportHandler;

import java.util.Properties;
import java.util.logging.Logger;

public class PatchReportGenerationImpl implements PatchReportGenerationTask {

    private Logger logger = Logger.getLogger("PatchReportsLogger");

    @Override
    public void generatePatchReports(Properties taskProps) {
        new PatchReportHandler().updatePatchReports(taskProps);
    }
}
