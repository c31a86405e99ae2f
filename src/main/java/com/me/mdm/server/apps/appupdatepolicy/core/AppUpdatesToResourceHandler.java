package com.me.mdm.server.apps.appupdatepolicy.core;

public class AppUpdatesToResourceHandler {

    /**
     * Gets the instance of handler
     * Check each time whether the parsed resource type exists or not.
     * If not, then implement the interface and call in the respective block of code.
     */
    public static AppUpdatesToResourceInterface getInstance(int resourceType) {
        // Unknown resource types fall to the default branch and get null, so callers must check
        // the result.
        switch (resourceType) {
            case 101:
                return new AppUpdateToCGHandler();
            case 2:
                return new AppUpdatesToUserHandler();
            case 120:
                return new AppUpdatesToDeviceHandler();
            default:
                return null;
        }
    }

    public static AppUpdatesToResourceInterface getInstance(Integer resourceType, Integer platformType, Boolean isPurchasedFromPortal) {

        // Only platform 2 with isPurchasedFromPortal true gets an AFW handler. A null platformType
        // or flag falls through to the plain handler. resourceType must be non-null, since equals
        // is called on it.
        if (resourceType.equals(101) && platformType != null && platformType.equals(2) && isPurchasedFromPortal != null && isPurchasedFromPortal.equals(true)) {
            return new AFWAppUpdatesToCGHandler();
        }

        if (resourceType.equals(2) && platformType != null && platformType.equals(2) && isPurchasedFromPortal != null && isPurchasedFromPortal.equals(true)) {
            return new AFWAppUpdatesToUserHandler();
        }

        if (resourceType.equals(120) && platformType != null && platformType.equals(2) && isPurchasedFromPortal != null && isPurchasedFromPortal.equals(true)) {
            return new AFWAppUpdateToDeviceHandler();
        }
        return getInstance(resourceType);
    }
}
