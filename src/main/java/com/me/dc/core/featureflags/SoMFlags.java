package com.me.dc.core.featureflags;

import com.me.devicemanagement.framework.server.license.LicenseProvider;

/**
 * Scope-of-management features that the licence allows.
 */
public class SoMFlags {

    /**
     * Distribution servers serve remote offices, which only the Enterprise, UEM and Security
     * editions hold (as SoMMsgHandler and PatchFeatureFlags.isDSDirectDownloadAllowed decide).
     */
    public boolean isDSLicenseValid() {
        LicenseProvider provider = LicenseProvider.getInstance();
        return provider.isEnterpriseEdition() || provider.isUEMEdition() || provider.isSecurityEdition();
    }
}
