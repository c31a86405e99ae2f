package com.me.mdm.core.management;

/**
 * Constants of the management models a profile can belong to (ManagementModel, joined to a
 * profile through ProfileToManagement).
 */
public class ManagementConstants {

    /** The ManagementModel.MANAGEMENT_IDENTIFIER of each management model. */
    public static class Types {
        /** Mobile device management. */
        public static final int MOBILE_MGMT = 1;
    }
}
