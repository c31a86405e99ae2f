package com.me.devicemanagement.framework.server.license;

/**
 * Told when the installed licence changes.
 */
public interface LicenseListener {

    void licenseChanged(LicenseEvent licenseEvent);
}
