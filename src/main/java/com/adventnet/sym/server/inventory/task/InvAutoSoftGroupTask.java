/*
 * Scheduled job that runs automatic software grouping when the feature is enabled and records the
 * outcome in two inventory parameters. executeTask stamps startTime, refuses to group until a
 * vendor discovery has succeeded, and otherwise runs the grouping service and updates the vendor
 * time; markAsSuccess or markAsFailure then writes AUTO_GROUP_START and AUTO_GROUP_STATUS using
 * that shared startTime.
 */
package com.adventnet.sym.server.inventory.task;

import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.inventory.InvDBUtil;
import com.me.dc.inventory.api.v1.service.InvAutoSoftGroupService;
import com.me.dc.inventory.core.InvAutoSoftGroupUtil;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InvAutoSoftGroupTask implements SchedulerExecutionInterface {

    private static Logger logger = Logger.getLogger("SoftwareGroupLogger");
    private static String sourceClass = "InvAutoSoftGroupTask";
    /**
     * Set at the start of each enabled run and read by both mark methods, which assume executeTask
     * has set it: a null value is written as the text null and makes the subtraction in
     * markAsSuccess throw.
     */
    private Long startTime;

    @Override
    public void executeTask(Properties props) {
        // With the feature off nothing runs and neither status parameter is written.
        if (InvAutoSoftGroupUtil.isFeatureEnabled()) {
            startTime = System.currentTimeMillis();
            String sourceMethod = "executeTask";
            InvAutoSoftGroupService autoSoftGroupService = new InvAutoSoftGroupService();
            try {
                if (!InvAutoSoftGroupUtil.isVendorDiscovered()) {
                    SyMLogger.warning(logger, sourceClass, sourceMethod, "No Successful Vendor Discovery found, aborting InvAutoSoftGroupTask...");
                    markAsFailure();
                } else {
                    SyMLogger.info(logger, sourceClass, sourceMethod, "***********InvAutoSoftGroupTask started.***********");
                    autoSoftGroupService.executeAutoSoftGroup(0L);
                    SyMLogger.info(logger, sourceClass, sourceMethod, "***********InvAutoSoftGroupTask ended.***********");
                    // If updating the vendor time or recording success throws, the catch below
                    // records FAILURE instead.
                    InvAutoSoftGroupUtil.updateVendorUpdatedTime();
                    markAsSuccess();
                }
            } catch (Exception ex) {
                SyMLogger.error(logger, sourceClass, sourceMethod, "InvAutoSoftGroupTask failed.", ex);
                markAsFailure();
            }
        }
    }

    public void markAsFailure() {
        InvDBUtil.updateInvParameter("AUTO_GROUP_START", String.valueOf(startTime));
        InvDBUtil.updateInvParameter("AUTO_GROUP_STATUS", "FAILURE");
    }

    public void markAsSuccess() {
        logger.log(Level.INFO, "InvAutoSoftGroupTask -success -millis:{0}", System.currentTimeMillis() - startTime);
        InvDBUtil.updateInvParameter("AUTO_GROUP_START", String.valueOf(startTime));
        InvDBUtil.updateInvParameter("AUTO_GROUP_STATUS", "SUCCESS");
    }
}
