package com.me.mdm.core.security;

import java.util.logging.Level;

/**
 * The security utilities of the platforms without an agent of the server's own to tell of a
 * security change (the device management protocol fetches what changed on its next check-in).
 */
public class MDMDefaultSecurityUtil extends MDMBaseSecurityUtil {

    @Override
    public void notifyAgents(Long customerId, String type) {
        logger.log(Level.INFO, "No agents to notify of {0} for customer {1}", new Object[]{type, customerId});
    }

    /** Calculates the checksums that are validated: of the app files when asked, else of the content management files. */
    @Override
    public void toggleCheckSumValidation(Long customerId, boolean isAppOrCmdChecksum) {
        try {
            if (isAppOrCmdChecksum) {
                calculateCheckSumForApps(customerId);
            } else {
                calculateCmFileChecksum(customerId);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Cannot calculate the checksums of customer " + customerId, ex);
        }
    }
}
