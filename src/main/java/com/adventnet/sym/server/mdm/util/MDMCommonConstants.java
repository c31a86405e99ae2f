package com.adventnet.sym.server.mdm.util;

/**
 * Values shared by the MDM handlers.
 */
public class MDMCommonConstants {

    /**
     * Who found a device's last OS upgrade time (MdDeviceLastOSUpgrade.UPDATED_BY): the declarative
     * management status report. The tree holds no other source's value; 2 leaves 1 to the device
     * information query.
     */
    public static final int LAST_OS_UPGRADE_TIME_UPDATED_BY_DDM = 2;
}
