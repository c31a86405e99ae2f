package com.me.uems.patch_mgmt.suse_settings.onpremise.util;

import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The SuseAuthtokenTask schedule: fetches the SUSE repository auth tokens of every customer's
 * registration codes.
 */
public class SuseAuthTokenTask implements SchedulerExecutionInterface {

    private static final Logger LOGGER = Logger.getLogger("PatchManagementLogger");

    @Override
    public void executeTask(Properties taskProps) {
        int stored = SuseSettingsUtil.refreshAuthTokens();
        LOGGER.log(Level.INFO, "SUSE auth tokens stored: {0}", stored);
    }
}
