package com.me.mdm.server.apps.multiversion;

import com.adventnet.sym.server.mdm.apps.AppsUtil;

/**
 * The versions of the apps of one platform in the customers' app repositories.
 */
public class AppVersionHandler {

    private final int platformType;

    private AppVersionHandler(int platformType) {
        this.platformType = platformType;
    }

    public static AppVersionHandler getInstance(int platformType) {
        return new AppVersionHandler(platformType);
    }

    /**
     * Whether the customer's app repository holds no package of the app with this identifier on
     * the platform yet, so a package of it would be the app's first.
     */
    public Boolean isCurrentPackageNewToAppRepo(String identifier, Long customerId) {
        return !AppsUtil.getInstance().isAppExistsInPackage(identifier, platformType, customerId);
    }
}
