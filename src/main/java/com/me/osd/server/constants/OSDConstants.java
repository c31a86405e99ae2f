package com.me.osd.server.constants;

/**
 * Values of the OS deployment add-on's deployed machine records (DeployedMachines).
 * MACHINE_TYPE 1 is a server and 2 a workstation, as OSDLicenseAPI counts them. LIVE_STATUS holds
 * TARGET_DEPLOYED_STATUS once an image was deployed to the machine; the tree names no number for
 * it, so the one here is this build's own and is what the add-on's records must hold.
 */
public class OSDConstants {

    public static final Integer SERVER_OS_STATUS = 1;
    public static final Integer DESKTOP_OS_STATUS = 2;

    public static final Integer TARGET_DEPLOYED_STATUS = 1;
}
