package com.me.dc.core.featureflags;

import com.me.devicemanagement.framework.server.license.LicenseProvider;

/**
 * Configuration features that the edition allows.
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
     * The USB reports and alerts, which the Professional licence leaves out (as the USB settings
     * controller logs when it refuses them there).
     */
    public boolean isUSBAllowed() {
        return !LicenseProvider.getInstance().isProfessionalEdition();
    }
}
