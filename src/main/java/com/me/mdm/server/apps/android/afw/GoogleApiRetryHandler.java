package com.me.mdm.server.apps.android.afw;

import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.mdm.server.util.MDMFeatureParamsHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The settings of the retries of Google API work that the Google side refused for a while (too
 * many requests, a device policy being changed): whether device policies are updated through the
 * common path, and how long to wait before retrying an app removal.
 */
public class GoogleApiRetryHandler {

    private static final Logger LOGGER = Logger.getLogger("MDMGoogleMgmtLogger");

    /**
     * The app removal retry delay when the server parameter AFWAppRemovalRetryDelay (seconds) is
     * not set; the tree names no value, so a plain quarter of an hour.
     */
    private static final int DEFAULT_APP_REMOVAL_RETRY_DELAY = 900;

    /**
     * Whether the managed Google Play device policies are updated through the common update path
     * (feature UpdateDevicePolicyCommon).
     */
    public Boolean isUpdateDevicePolicyCommonEnabled() {
        return MDMFeatureParamsHandler.getInstance().isFeatureEnabled("UpdateDevicePolicyCommon");
    }

    /**
     * Seconds to wait before retrying an app removal: the server parameter
     * AFWAppRemovalRetryDelay, else the default.
     */
    public int getAppRemovalRetryDelay() {
        String delay = SyMUtil.getSyMParameter("AFWAppRemovalRetryDelay");
        if (delay != null && !delay.trim().isEmpty()) {
            try {
                return Integer.parseInt(delay.trim());
            } catch (NumberFormatException ex) {
                LOGGER.log(Level.WARNING, "Invalid AFWAppRemovalRetryDelay {0}", delay);
            }
        }
        return DEFAULT_APP_REMOVAL_RETRY_DELAY;
    }
}
