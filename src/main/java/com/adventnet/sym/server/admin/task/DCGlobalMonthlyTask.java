/*
 * Runs the monthly global maintenance in three independent try blocks. First it regenerates the DS
 * leaf certificate if it is expiring. Next come cleanups of deleted custom-group metadata and
 * deleted patches, product-specific monthly tasks, and deployment troubleshooting exports. Last it
 * removes junk vulnerability trend data. An exception in one block is logged and does not stop the
 * later blocks.
 */
package com.adventnet.sym.server.admin.task;

import com.adventnet.sym.server.admin.CustomGroupingHandler;
import com.adventnet.sym.server.patch.util.PatchConfigUtil;
import com.adventnet.sym.server.util.SecurityUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.vulnerability.core.summary.VulSummaryUtil;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.devicemanagement.framework.server.util.ProductClassLoader;
import com.me.uems.patch_mgmt.deployment.troubleshooting.util.DeploymentTroubleshootingUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DCGlobalMonthlyTask implements SchedulerExecutionInterface{
    private Logger logger = Logger.getLogger(DCGlobalMonthlyTask.class.getName());
    public DCGlobalMonthlyTask() {
        logger.log(Level.INFO, "DCGlobalMonthlyTask() instance created.");
    }

    @Override
    public void executeTask(Properties properties) {
        Long currTime= new Long(System.currentTimeMillis());
        logger.log(Level.INFO, "DCGlobalMonthlyTask is invoked at "+ SyMUtil.getDate(currTime));
        logger.log(Level.INFO, "regenerateDsLeafCertificateIfExpiring() is going to execute from DCGlobalTask ");
        // In its own try block, so an exception here does not stop the cleanups below.
        try {
            SecurityUtil.regenerateDsLeafCertificateIfExpiring();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while regenerating DS leaf certificate in DCGlobalMonthlyTask", e);
        }
        // Inside this block the calls run in order, and an exception skips the calls after it.
        // executeOtherGlobalMonthlyTasks catches its own exceptions, so a failing plug-in task
        // does not prevent the export cleanup.
        try{
            PatchConfigUtil pcgUtil = new PatchConfigUtil();
            new CustomGroupingHandler().deletedCgMetaDataCleanup();
            pcgUtil.cleanupDeletedPatches();
            executeOtherGlobalMonthlyTasks();
            DeploymentTroubleshootingUtil.monthlyCleanUpForDeploymentTSExport();
        }
        catch(Exception e){
            e.printStackTrace();
            logger.log(Level.WARNING, "Error while cleaning test group data");
        }

        // If the scope trend cleanup throws, the tech trend cleanup in the same block is skipped.
        try{
            logger.log(Level.INFO, "Going to remove Scope Vul Trend Junk Data in DCGlobalMonthlyTask");
            VulSummaryUtil.getInstance().removeScopeVulTrendJunkData();
            logger.log(Level.INFO, "Going to remove Tech Vul Trend Junk Data in DCGlobalMonthlyTask");
            VulSummaryUtil.getInstance().removeTechVulTrendJunkData();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Unable to remove the junk data from the ScopeVulTrend table",e);
        }
    }

    /**
     * Reads the class names registered under DC_GLOBALMONTHLYTASK_CLASS and creates each with its
     * no-argument constructor, cast to GlobalMonthlyTask. Each is run in order. The first
     * exception ends the loop, so the classes after it are not run that month.
     */
    private void executeOtherGlobalMonthlyTasks() {
        logger.log(Level.INFO, "Calling other GlobalMonthlyTask classes");
        GlobalMonthlyTask monthlyTaskInstance = null;
        try {
            String[] monthlyTaskClasses = ProductClassLoader.getMultiImplProductClass("DC_GLOBALMONTHLYTASK_CLASS");
            for (String monthlyTaskClass : monthlyTaskClasses) {
                monthlyTaskInstance = (GlobalMonthlyTask) Class.forName(monthlyTaskClass).newInstance();
                monthlyTaskInstance.executeTask();
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Caught exception while calling GlobalMonthlyTask classes", ex);
        }
        logger.log(Level.INFO, "finished calling other GlobalMonthlyTask classes");
    }

    @Override
    public String toString() {
        return "DCGlobalMonthlyTask";
    }
}
