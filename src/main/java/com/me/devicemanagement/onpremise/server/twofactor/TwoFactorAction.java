package com.me.devicemanagement.onpremise.server.twofactor;

import com.me.devicemanagement.framework.server.authentication.UserMgmtUtil;

/**
 * The server-wide two-factor authentication setting, kept in the user management parameters:
 * "authType" is the second factor in use ("mail" for a code sent by mail, "googleApp" for an
 * authenticator app, ...), absent or empty when two-factor authentication is off; "otp" is the
 * one-time password validity the login page shows; "TFADisabledTime" records when it was last
 * turned off.
 */
public final class TwoFactorAction {

    public static final String AUTH_TYPE_PARAM = "authType";
    public static final String OTP_PARAM = "otp";
    public static final String DISABLED_TIME_PARAM = "TFADisabledTime";

    private TwoFactorAction() {
    }

    /** The second factor in use; null when two-factor authentication is off. */
    public static String getTwoFactorAuthType() {
        String type = UserMgmtUtil.getUserMgmtParameter(AUTH_TYPE_PARAM);
        return type == null || type.trim().isEmpty() ? null : type.trim();
    }

    /** Whether two-factor authentication is on for the whole server. */
    public static boolean isTwoFactorEnabledGlobaly() {
        return getTwoFactorAuthType() != null;
    }

    /** The one-time password validity as stored ("otp"); 0 when it is not set or not a number. */
    public static int getOtpTimeout() {
        String otp = UserMgmtUtil.getUserMgmtParameter(OTP_PARAM);
        try {
            return otp == null ? 0 : Integer.parseInt(otp.trim());
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    /**
     * Records that two-factor authentication has just been turned off (the time, in
     * "TFADisabledTime"). The caller removes the "authType" and "otp" parameters.
     */
    public static void UpdateTwoFactorDiabledDetails() {
        UserMgmtUtil.updateUserMgmtParameter(DISABLED_TIME_PARAM, String.valueOf(System.currentTimeMillis()));
    }

    /** When two-factor authentication was last turned off; null when never recorded. */
    public static Long getTwoFactorDisabledTime() {
        String time = UserMgmtUtil.getUserMgmtParameter(DISABLED_TIME_PARAM);
        try {
            return time == null ? null : Long.valueOf(time.trim());
        } catch (NumberFormatException ex) {
            return null;
        }
    }
}
