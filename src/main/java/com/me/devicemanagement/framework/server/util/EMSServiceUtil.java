/*
 * Each public check passes one fixed module name to isLicensed and asks the licence anew on every
 * call, with no state kept between calls.
 */
package com.me.devicemanagement.framework.server.util;

import com.me.devicemanagement.framework.server.license.LicenseProvider;

/**
 * Whether a service (the security add-on or one of its modules) is enabled: the licence carries the
 * service's module.
 */
public class EMSServiceUtil {

    /**
     * Any non-null properties object counts as licensed, even an empty one.
     */
    private static boolean isLicensed(String moduleName) {
        return LicenseProvider.getInstance().getModuleProperties(moduleName) != null;
    }

    public static boolean isSecurityEnabled() {
        return isLicensed("Security");
    }

    public static boolean isVulnerabilityEnabled() {
        // Unlike the other names, this one is all lower-case; each name goes to the licence
        // exactly as written.
        return isLicensed("vulnerability");
    }

    public static boolean isBrowserSecurityEnabled() {
        return isLicensed("BrowserSecurity");
    }

    public static boolean isApplicationControlEnabled() {
        return isLicensed("ApplicationControl");
    }

    public static boolean isDeviceControlEnabled() {
        return isLicensed("DeviceControl");
    }

    public static boolean isBitLockerEnabled() {
        return isLicensed("BitLocker");
    }

    /**
     * This check asks for the module named EndpointDLP.
     */
    public static boolean isDataLossPreventionEnabled() {
        return isLicensed("EndpointDLP");
    }
}
