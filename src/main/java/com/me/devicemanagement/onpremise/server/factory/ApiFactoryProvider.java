/*
 * Hands out the on-premise server's service implementations. Each getter passes a FactoryConstants
 * key to the inherited getImplClassInstance and casts the result to the interface its caller
 * needs, so a class set for a key that does not implement that interface fails at the call with a
 * ClassCastException. The failover settings service is the exception: it picks a class name by the
 * server's role and builds a new instance by reflection on each call, without the inherited
 * lookup. The user management handler is the only one here with a reset, and it pairs with its
 * getter through one shared key.
 */
package com.me.devicemanagement.onpremise.server.factory;

import com.me.ems.onpremise.apikeymgmt.api.v1.model.NotApplicableScopeModuleConstants;
import com.me.ems.onpremise.apikeymgmt.core.ScopeModuleRelInteface;
import com.me.ems.onpremise.admin.task.api.GlobalTaskAPI;
import com.me.ems.onpremise.security.breachnotification.core.OfflineBreachNotificationAPI;
import com.me.ems.onpremise.security.breachnotification.core.SecuritySummaryReportInterface;
import com.me.ems.onpremise.securitysettings.SecuritySettingsServiceAPI;
import com.me.ems.onpremise.server.HeaderBanner.factory.HeaderBannerServiceAPI;
import com.me.ems.onpremise.securitysettings.ReportsUtilAPI;
import com.me.ems.onpremise.server.api.NATSettingsAPI;
import com.me.devicemanagement.onpremise.server.admin.AdminSettingsAPI;
import com.me.ems.onpremise.security.securegatewayserver.api.v1.core.SecureGatewayServerAPI;
import com.me.devicemanagement.onpremise.server.customersupport.upgrade.UpgradeTypeIdentifier;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.onpremise.server.api.v1.service.FosServerSettingsService;

/**
 * The framework's factory with the implementations only the on-premise server has; they are set, like the
 * framework's, in product-implementations.properties.
 */
public class ApiFactoryProvider extends com.me.devicemanagement.framework.server.factory.ApiFactoryProvider {

    /**
     * Every getter from here down to the user management one follows the same pattern: a
     * FactoryConstants key goes to the inherited lookup, and the result is cast at runtime to the
     * declared return type.
     */
    public static OfflineBreachNotificationAPI getOfflineBreachNotificationAPI() {
        return (OfflineBreachNotificationAPI) getImplClassInstance(FactoryConstants.DM_OFFLINE_BREACH_NOTIFICATION_API_CLASS);
    }

    public static AdminSettingsAPI getAdminSettingsAPI() {
        return (AdminSettingsAPI) getImplClassInstance(FactoryConstants.DM_ADMIN_SETTINGS_API_CLASS);
    }

    public static NATSettingsAPI getNATSettingsAPIHandler() {
        return (NATSettingsAPI) getImplClassInstance(FactoryConstants.DM_NAT_SETTINGS_API_CLASS);
    }

    public static ReportsUtilAPI getReportsUtilAPI() {
        return (ReportsUtilAPI) getImplClassInstance(FactoryConstants.DM_REPORTS_UTIL_API_CLASS);
    }

    public static ScopeModuleRelInteface getScopeModuleRelInterface() {
        return (ScopeModuleRelInteface) getImplClassInstance(FactoryConstants.DM_SCOPE_MODULE_REL_CLASS);
    }

    public static GlobalTaskAPI getGlobalTaskAPI() {
        return (GlobalTaskAPI) getImplClassInstance(FactoryConstants.DM_GLOBAL_TASK_API_CLASS);
    }

    public static SecuritySummaryReportInterface getSecuritySummaryAPI() {
        return (SecuritySummaryReportInterface) getImplClassInstance(FactoryConstants.DM_SECURITY_SUMMARY_API_CLASS);
    }

    public static SecuritySettingsServiceAPI getSecuritySettingsServiceAPI() {
        return (SecuritySettingsServiceAPI) getImplClassInstance(FactoryConstants.DM_SECURITY_SETTINGS_SERVICE_API_CLASS);
    }

    public static HeaderBannerServiceAPI getProductHeaderBannerServiceAPI() {
        return (HeaderBannerServiceAPI) getImplClassInstance(FactoryConstants.DM_HEADER_BANNER_SERVICE_API_CLASS);
    }

    public static NotApplicableScopeModuleConstants getNotApplicableScopeModule() {
        return (NotApplicableScopeModuleConstants) getImplClassInstance(FactoryConstants.DM_NOT_APPLICABLE_SCOPE_MODULE_CLASS);
    }

    public static UpgradeTypeIdentifier getUpgradeTypeIdentifier() {
        return (UpgradeTypeIdentifier) getImplClassInstance(FactoryConstants.DM_UPGRADE_TYPE_IDENTIFIER_CLASS);
    }

    /** The product's part of managing the console's users. */
    public static com.me.ems.onpremise.uac.core.UserManagementAPI getUserManagementAPIHandler() {
        // Uses the same key as resetUserManagementAPIHandler below, so the reset clears exactly
        // this entry; changing one key without the other would break that pairing.
        return (com.me.ems.onpremise.uac.core.UserManagementAPI) getImplClassInstance(FactoryConstants.DM_USER_MANAGEMENT_API_CLASS);
    }

    /** Drops the user management handler made so far, so the next use makes it anew (after a licence change). */
    public static void resetUserManagementAPIHandler() {
        resetImplClassInstance(FactoryConstants.DM_USER_MANAGEMENT_API_CLASS);
    }

    public static SecureGatewayServerAPI getProductSGSSettingsApi() {
        return (SecureGatewayServerAPI) getImplClassInstance(FactoryConstants.PRODUCT_SGS_SETTINGS_API);
    }

    /** The failover settings service of this server's role: summary server, probe server, or a plain server. */
    public static FosServerSettingsService getFosServiceClass() {
        // The summary-server check comes first, so a server that reports both roles gets the
        // summary service. Only when neither role holds does it fall back to the plain server's
        // class.
        String className = SyMUtil.isSummaryServer() ? FactoryConstants.SS_FOS_SERVER_SETTINGS_SERVICE
                : SyMUtil.isProbeServer() ? FactoryConstants.PS_FOS_SERVER_SETTINGS_SERVICE : FactoryConstants.DC_FOS_SERVER_SETTINGS_SERVICE;
        try {
            // Needs a no-argument constructor it can reach, and makes a new object each time, so
            // nothing is shared between calls. A class that does not implement
            // FosServerSettingsService gets past the catch below as a ClassCastException.
            return (FosServerSettingsService) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            // A missing class, an unreachable constructor or a constructor that throws all end up
            // here as one unchecked exception naming the class, so callers need no checked
            // exception.
            throw new IllegalStateException("Unable to create " + className, ex);
        }
    }
}
