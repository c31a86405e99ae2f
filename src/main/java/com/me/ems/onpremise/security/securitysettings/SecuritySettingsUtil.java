package com.me.ems.onpremise.security.securitysettings;

import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.authentication.UserMgmtUtil;
import com.me.devicemanagement.framework.server.certificate.SSLCertificateUtil;
import com.me.devicemanagement.framework.server.util.SecurityUtil;
import com.me.devicemanagement.onpremise.server.twofactor.TwoFactorAction;
import com.me.ems.framework.securitysettings.api.core.SecuritySettingsConstants;
import com.me.ems.onpremise.security.securegatewayserver.core.SecureGatewayServerUtils;
import com.me.ems.onpremise.server.core.EnforceSecurePortUtil;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

/**
 * The on-premise server's security settings: whether agents and server talk only trusted
 * connections, and the days left until a security change that was given a deadline (a parameter
 * holding the deadline in milliseconds) takes effect.
 */
public class SecuritySettingsUtil {

    /** The days left when a deadline parameter is not set: no deadline. */
    public static final long NO_EXPIRY = Integer.MAX_VALUE;

    private static SecuritySettingsUtil securitySettingsUtil = null;

    public static synchronized SecuritySettingsUtil getInstance() {
        if (securitySettingsUtil == null) {
            securitySettingsUtil = new SecuritySettingsUtil();
        }
        return securitySettingsUtil;
    }

    /**
     * Whole days from now to the deadline (rounded up, 0 or less once it has passed); NO_EXPIRY
     * when there is no deadline.
     */
    static Long getDaysLeft(String deadline) {
        if (deadline == null || deadline.trim().isEmpty()) {
            return NO_EXPIRY;
        }
        long left = Long.parseLong(deadline.trim()) - System.currentTimeMillis();
        long day = TimeUnit.DAYS.toMillis(1);
        return left <= 0 ? left / day : (left + day - 1) / day;
    }

    /** The days left until the deadline kept in the security parameter. */
    public Long getExpiryInDaysFromSecurityParams(String paramName) {
        return getDaysLeft(SecurityUtil.getSecurityParameter(paramName));
    }

    /** The days left until the deadline kept in the user management parameter. */
    public Long getExpiryInDaysFromUserMgmtParams(String paramName) {
        return getDaysLeft(UserMgmtUtil.getUserMgmtParameter(paramName));
    }

    /**
     * isStrictHttpsCommEnabled (trusted communication between agents and server),
     * isInsecureCommDisabled (plain HTTP turned off) and isSGSConfigured (a secure gateway server
     * is installed), as "true" or "false".
     */
    public Properties getSecuritySettingsDetails() {
        Properties details = new Properties();
        details.put("isStrictHttpsCommEnabled", String.valueOf(SecurityUtil.getTrustedCommunicationStatus()));
        details.put("isInsecureCommDisabled", String.valueOf(EnforceSecurePortUtil.isInsecureCommDisabled()));
        details.put("isSGSConfigured", String.valueOf(SecureGatewayServerUtils.isSecureGatewayServerConfigured()));
        return details;
    }

    /** Turns trusted communication on or off as "isStrictHttpsCommEnabled" of the settings says; settings without it change nothing. */
    public static void updateEnableStrictHttpsComm(Map securitySettingsDetails) throws Exception {
        Object enabled = securitySettingsDetails.get("isStrictHttpsCommEnabled");
        if (enabled != null) {
            SecurityUtil.updateTrustedCommunicationStatus(Boolean.parseBoolean(enabled.toString()));
        }
    }

    /**
     * The advice shown once the NAT settings are saved, that is once the server is reached from outside:
     * the code of the first of these that is not in place yet, in the order of the codes, two-factor
     * authentication (SAC001), the default administrator "admin" removed (SAC002), plain HTTP turned off
     * (SAC003) and a third-party SSL certificate (SAC004); SAC000 when all are.
     */
    public String getSecurityAdvisoryCodeAfterSavedNatSetting() {
        if (!TwoFactorAction.isTwoFactorEnabledGlobaly()) {
            return SecuritySettingsConstants.TWF_CODE;
        }
        if (DMUserHandler.getLoginIdForUser("admin") != null) {
            return SecuritySettingsConstants.REMOVE_DEFAULT_ADMIN_CODE;
        }
        if (!EnforceSecurePortUtil.isInsecureCommDisabled()) {
            return SecuritySettingsConstants.SECURE_LOGIN_CODE;
        }
        if (!SSLCertificateUtil.getInstance().isThirdPartySSLInstalled()) {
            return SecuritySettingsConstants.THIRD_PARTY_CERT_CODE;
        }
        return SecuritySettingsConstants.ALL_SECURITY_CONFIGURED_CODE;
    }
}
