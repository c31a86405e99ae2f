package com.me.mdm.server.enrollment;

import com.me.dc.saml.core.SamlUtil;
import com.me.devicemanagement.framework.server.csv.CustomerParamsHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * A customer's enrollment settings, kept as customer parameters (CustomerParams): the
 * authentication mode of invitation enrollment, whether Android devices enroll with Google's device
 * policy controller, the deprovisioning options, and the user who enabled enrollment from the
 * directory. A setting never saved has its default (mode 0, options off).
 */
public class EnrollmentSettingsHandler {

    private static final Logger LOGGER = Logger.getLogger("MDMEnrollment");

    public static final String INVITATION_AUTH_MODE = "InvitationEnrollmentAuthMode";
    public static final String GOOGLE_DPC_ENABLED = "IsGoogleDPCEnrollmentEnabled";
    public static final String DEPROVISION_OPTION_PREFIX = "DeprovisionSettingsOption_";
    public static final String DIRECTORY_SETTING_ENABLED_USER = "DirectoryEnrollmentEnabledUserId";

    private static EnrollmentSettingsHandler handler = null;

    public static synchronized EnrollmentSettingsHandler getInstance() {
        if (handler == null) {
            handler = new EnrollmentSettingsHandler();
        }
        return handler;
    }

    /** The invitation enrollment settings: AUTH_MODE. */
    public JSONObject getInvitationEnrollmentSettings(Long customerId) {
        String authMode = CustomerParamsHandler.getInstance().getParameterValue(INVITATION_AUTH_MODE, customerId);
        JSONObject settings = new JSONObject();
        settings.put("AUTH_MODE", authMode == null ? 0 : Integer.parseInt(authMode.trim()));
        return settings;
    }

    /** True when the customer's Android devices enroll with Google's device policy controller. */
    public boolean isGoogleDPCTypeEnabled(Long customerId) {
        return Boolean.parseBoolean(CustomerParamsHandler.getInstance().getParameterValue(GOOGLE_DPC_ENABLED, customerId));
    }

    /** True when the deprovisioning option (e.g. 2, signing the users out) is on for the customer. */
    public boolean deprovisionSettingsStatus(Long customerId, int deprovisionOption) {
        return Boolean.parseBoolean(CustomerParamsHandler.getInstance().getParameterValue(DEPROVISION_OPTION_PREFIX + deprovisionOption, customerId));
    }

    /** The user who enabled enrollment from the directory for the customer; null when it is off. */
    public Long getDirectorySettingEnabledUserId(Long customerId) {
        String userId = CustomerParamsHandler.getInstance().getParameterValue(DIRECTORY_SETTING_ENABLED_USER, customerId);
        return userId == null ? null : Long.valueOf(userId.trim());
    }

    /** Users authenticate with SAML only when the console's sign-in is set to SAML. */
    public boolean isSamlAuthenticationAllowed() {
        try {
            return SamlUtil.isSamlEnabled();
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to read the SAML settings", ex);
            return false;
        }
    }

    /** Authentication through the maker's online accounts is not available to this on-premise server. */
    public boolean isZohoAuthenticationAllowed() {
        return false;
    }
}
