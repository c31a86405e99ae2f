package com.me.devicemanagement.framework.server.license;

/**
 * The product's counts of licensed and deployed OS images, set under DM_OSD_LICENSE_API_CLASS; machine type 1 is
 * servers, 2 workstations.
 */
public interface OSDLicenseAPI {

    /** The machines deployed with an image, of all types. */
    int getDeployedMachinesCount();

    int getDeployedMachinesCount(int machineType);

    String getLicensedMachineCount(int machineType);
}
