/*
 * Listens for license changes and clears the cached role-management service, so the next request
 * builds a fresh implementation instead of reusing one created under the earlier license.
 */
package com.me.dc.uac.listener;

import com.me.dc.uac.factory.RoleManagementFactoryProvider;
import com.me.devicemanagement.framework.server.license.LicenseEvent;
import com.me.devicemanagement.framework.server.license.LicenseListener;

import java.util.logging.Level;
import java.util.logging.Logger;

public class RoleMgmtLicenseListenerImpl implements LicenseListener {
    private static final Logger LOGGER = Logger.getLogger("UserManagementLogger");

    @Override
    public void licenseChanged(final LicenseEvent licenseEvent) {

        /**
         * Resetting All objects in RoleManagementFactoryProvider.
         */
        RoleManagementFactoryProvider.resetObject();
        LOGGER.log(Level.INFO, "All Objects of Role Management Factory Provider is reset.");
    }
}
