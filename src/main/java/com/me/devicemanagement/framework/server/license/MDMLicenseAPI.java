package com.me.devicemanagement.framework.server.license;

/**
 * The product's counts of licensed and managed mobile devices, set under DM_MDM_LICENSE_API_CLASS. Licensed counts
 * are strings: a number, or "unlimited".
 */
public interface MDMLicenseAPI {

    String getNoOfMobileDevicesManaged();

    String getPurchasedMobileCount();

    String getMDMLiceseEditionType();

    int getManagedDeviceCount();

    boolean isMDMLicenseLimitReached();
}
