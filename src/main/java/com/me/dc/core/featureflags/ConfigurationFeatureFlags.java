package com.me.dc.core.featureflags;

import com.me.devicemanagement.framework.server.license.LicenseProvider;

/**
 * Configuration features that the edition allows. A flag whose rule the licence does not tell
 * stays off.
 */
public class ConfigurationFeatureFlags {

    public static ConfigurationFeatureFlags getInstance() {
        return new ConfigurationFeatureFlags();
    }

    /**
     * The target filters of the Enterprise edition (remote office, custom group and the like).
     */
    public boolean isEnterpriseTargetFilters() {
        return LicenseProvider.getInstance().isEnterpriseEdition();
    }

    /**
     * No licence rule allows the USB reports, so they stay off.
     */
    public boolean isUSBAllowed() {
        return false;
    }
}
