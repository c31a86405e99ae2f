package com.me.ems.onpremise.uac.core;

import com.me.devicemanagement.framework.server.authentication.UserMgmtUtil;
import com.me.devicemanagement.framework.webclient.message.MessageProvider;
import com.me.devicemanagement.onpremise.server.twofactor.TwoFactorAction;
import com.me.ems.onpremise.security.securitysettings.SecuritySettingsUtil;

import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Getting the administrator to turn on two-factor authentication for the console (TwoFactorAction's server-wide
 * setting). The deadline by which it is to be turned on is the user management parameter "TFADisableExpiry" (the
 * time in milliseconds; SecuritySettingsUtil.getExpiryInDaysFromUserMgmtParams gives the days left, as the usage
 * tracker reports them), and the console's home page alert is the message TFA_ENABLING_ALERT.
 * The tree holds no length for that period: the plainest reading is taken, 30 days from the first time a deadline is
 * set, the same window the console counts down for the secure gateway's console access (days left below 31).
 */
public class TFAUtil {

    private static final Logger LOGGER = Logger.getLogger("UserManagementLogger");

    /** The user management parameter holding the deadline, in milliseconds. */
    public static final String TFA_EXPIRY_PARAM = "TFADisableExpiry";

    /** The days given to turn two-factor authentication on. */
    public static final long TFA_EXPIRY_DAYS = 30L;

    private TFAUtil() {
    }

    /**
     * Whether the console should show the banner that asks for two-factor authentication: it is not turned on for
     * the server. It comes first of the security advice (SecuritySettingsUtil's advisory codes put it first), so the
     * callers move on to the secure port's deadline once it is on.
     */
    public static boolean isTFABannerEnabled() {
        return !TwoFactorAction.isTwoFactorEnabledGlobaly();
    }

    /** Whether two-factor authentication is still to be turned on: it is off and a deadline is set for it. */
    public static boolean isTFAToBeEnabled() {
        return !TwoFactorAction.isTwoFactorEnabledGlobaly() && getTFAExpiryInDays() != SecuritySettingsUtil.NO_EXPIRY;
    }

    /** The days left until the deadline (0 or less once it has passed); SecuritySettingsUtil.NO_EXPIRY when none is set. */
    public static long getTFAExpiryInDays() {
        return SecuritySettingsUtil.getInstance().getExpiryInDaysFromUserMgmtParams(TFA_EXPIRY_PARAM);
    }

    /**
     * Sets the deadline, TFA_EXPIRY_DAYS from now, while two-factor authentication is off and no deadline is set; a
     * deadline already given stays, so it is not moved by a later call.
     */
    public static void insertTFAExpiryDate() {
        if (TwoFactorAction.isTwoFactorEnabledGlobaly() || UserMgmtUtil.getUserMgmtParameter(TFA_EXPIRY_PARAM) != null) {
            return;
        }
        long expiry = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(TFA_EXPIRY_DAYS);
        UserMgmtUtil.updateUserMgmtParameter(TFA_EXPIRY_PARAM, String.valueOf(expiry));
        LOGGER.log(Level.INFO, "Two-factor authentication is to be turned on by {0}", new java.util.Date(expiry));
    }

    /** Shows the home page alert TFA_ENABLING_ALERT while two-factor authentication is to be turned on, hides it otherwise. */
    public static void setTFAHomePageAlertMessage() {
        if (isTFAToBeEnabled()) {
            MessageProvider.getInstance().unhideMessage("TFA_ENABLING_ALERT");
        } else {
            MessageProvider.getInstance().hideMessage("TFA_ENABLING_ALERT");
        }
    }
}
