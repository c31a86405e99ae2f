package com.me.dc.server.license;

import com.me.devicemanagement.framework.server.authentication.UserMgmtUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The trial of the unified endpoint management features on an edition without them, recorded in
 * the user management parameter UEMTrailEnable ("Enabled" while it runs).
 */
public class UEMTrailHandler {

    private static final Logger LOGGER = Logger.getLogger("LicenseLogger");

    public static final String UEM_TRAIL_PARAM = "UEMTrailEnable";

    /** Ends the trial: the UEM features count as enabled by the trial no more. */
    public static void disableUemTrail() {
        if ("Enabled".equals(UserMgmtUtil.getUserMgmtParameter(UEM_TRAIL_PARAM))) {
            UserMgmtUtil.deleteUserMgmtParameter(new String[]{UEM_TRAIL_PARAM});
            LOGGER.log(Level.INFO, "UEM trial disabled");
        }
    }
}
