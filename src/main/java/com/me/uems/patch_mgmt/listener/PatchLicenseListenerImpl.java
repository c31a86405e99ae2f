/*
 * Receives license change events and only writes an INFO log line. It reads nothing from the event
 * and changes no state.
 */
package com.me.uems.patch_mgmt.listener;

import com.me.devicemanagement.framework.server.license.LicenseEvent;
import com.me.devicemanagement.framework.server.license.LicenseListener;

import java.util.logging.Level;
import java.util.logging.Logger;

public class PatchLicenseListenerImpl implements LicenseListener {
    private static final Logger LOGGER = Logger.getLogger(PatchLicenseListenerImpl.class.getName());

    @Override
    public void licenseChanged(LicenseEvent licenseEvent) {
        LOGGER.log(Level.INFO, "PatchLicenseListenerImpl licenceChanges method called");
    }
}
