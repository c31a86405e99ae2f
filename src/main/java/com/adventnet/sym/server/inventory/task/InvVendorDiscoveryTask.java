/*
 * Scheduled job that runs vendor discovery when the auto software-group feature is enabled and
 * records the outcome as inventory parameters. A successful software catalog sync is required;
 * without one, the run is recorded as a failure without calling the discovery service. executeTask
 * sets the startTime field before calling markAsSuccess or markAsFailure. Both methods write that
 * start time and then a status.
 */
package com.adventnet.sym.server.inventory.task;

import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.inventory.InvDBUtil;
import com.me.dc.inventory.api.v1.service.InvVendorDiscoveryService;
import com.me.dc.inventory.core.InvAutoSoftGroupUtil;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InvVendorDiscoveryTask implements SchedulerExecutionInterface {

    private static Logger logger = Logger.getLogger("SoftwareGroupLogger");

    private static String sourceClass = "InvVendorDiscoveryTask";

    /**
     * Shared between executeTask and both mark methods. If a mark method is called before any run,
     * it writes 0 as the start time.
     */
    private Long startTime = 0L;

    @Override
    public void executeTask(Properties props) {
        // When the feature is disabled, nothing is logged or written.
        if (InvAutoSoftGroupUtil.isFeatureEnabled()) {
            startTime = System.currentTimeMillis();
            String sourceMethod = "executeTask";
            if (!InvAutoSoftGroupUtil.isSoftwareCatalogSynced()) {
                SyMLogger.warning(logger, sourceClass, sourceMethod, "No Successful Software Catalog sync, aborting InvVendorDiscoveryTask...");
                markAsFailure();
            } else {
                InvVendorDiscoveryService vendorDiscoveryService = new InvVendorDiscoveryService();
                try {
                    SyMLogger.info(logger, sourceClass, sourceMethod, "***********InvVendorDiscoveryTask started.***********");
                    // Any exception from discovery is caught below, so markAsSuccess runs only
                    // when this call returns normally.
                    vendorDiscoveryService.executeVendorDiscoveryWithAutoTime();
                    markAsSuccess();
                    SyMLogger.info(logger, sourceClass, sourceMethod, "***********InvVendorDiscoveryTask ended.***********");
                } catch (Exception ex) {
                    SyMLogger.error(logger, sourceClass, sourceMethod, "InvVendorDiscoveryTask failed. ", ex);
                    markAsFailure();
                }
            }
        }
    }

    public void markAsFailure() {
        InvDBUtil.updateInvParameter("VENDOR_DISCOVERY_START", String.valueOf(startTime));
        InvDBUtil.updateInvParameter("VENDOR_DISCOVERY_STATUS", "FAILURE");
    }

    public void markAsSuccess() {
        // The elapsed milliseconds are measured from this run's startTime, and the start time is
        // written before the status.
        logger.log(Level.INFO, "InvVendorDiscoveryTask -success -millis:{0}", System.currentTimeMillis()-startTime);
        InvDBUtil.updateInvParameter("VENDOR_DISCOVERY_START", String.valueOf(startTime));
        InvDBUtil.updateInvParameter("VENDOR_DISCOVERY_STATUS", "SUCCESS");
    }
}
