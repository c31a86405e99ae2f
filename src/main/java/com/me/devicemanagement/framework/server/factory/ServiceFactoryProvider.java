package com.me.devicemanagement.framework.server.factory;

import com.me.ems.framework.securitysettings.api.core.SecuritySettingsService;

/**
 * Hands out the product's REST services by area; each is the class set for its settings key (see
 * ApiFactoryProvider), made once.
 */
public class ServiceFactoryProvider {

    public static class SecuritySettings {

        public static SecuritySettingsService getSecuritySettingsService() {
            return (SecuritySettingsService) ApiFactoryProvider.getImplClassInstance(FactoryConstants.DM_SECURITY_SETTINGS_SERVICE_CLASS);
        }
    }
}
