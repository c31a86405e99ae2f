package com.me.ems.onpremise.uac.core;

import com.me.devicemanagement.onpremise.server.twofactor.TwoFactorAction;

/**
 * Two-factor authentication of the console's users as the on-premise user management code names it; the
 * settings are TwoFactorAction's.
 */
public class TwoFactorAuthenticationUtil {

    private TwoFactorAuthenticationUtil() {
    }

    /** The second factor in use; null when two-factor authentication is off. */
    public static String getTwoFactorAuthType() {
        return TwoFactorAction.getTwoFactorAuthType();
    }
}
