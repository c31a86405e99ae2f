package com.me.devicemanagement.framework.server.license;

import java.util.ArrayList;
import java.util.List;

/**
 * Which add-on modules the current licence carries.
 */
public final class LicenseDiffChecker {

    /** The licence modules of the add-ons, in the order they are reported. */
    public static final String[] ADDON_MODULES = {
        "Security", "vulnerability", "BrowserSecurity", "ApplicationControl", "DeviceControl", "BitLocker", "EndpointDLP"
    };

    private LicenseDiffChecker() {
    }

    /** The add-on modules (ADDON_MODULES) the current licence carries; empty without a licence. */
    public static List<String> getEnabledModulesForCurrentLicense() {
        List<String> enabled = new ArrayList<>();
        LicenseProvider provider = LicenseProvider.getInstance();
        for (String module : ADDON_MODULES) {
            if (provider.getModuleProperties(module) != null) {
                enabled.add(module);
            }
        }
        return enabled;
    }
}
