/*
 * Holds string and integer constants shared within this package: module names, role names matched
 * against AaaRole.NAME, and built-in role ids written to UMRoleModuleRelation.UM_ROLE_ID. The
 * outer class and all its fields are package-private, so only same-package code such as
 * RAPRoleHandler can read them.
 */
package com.adventnet.sym.server.tools.util;

class RAPRoleConstants {
    /**
     * Used as the key into RoleManagementConstants.modulesRoleDetailsMap, whose entry supplies the
     * SOM role names.
     */
    static final String SOM_MODULE = "SOM";
    static final String SETTING_MODULE = "Settings";
    static final String TOOLS_MODULE = "Tools";
    static final String RDS_MODULE="RDS";
    static final String INTEGRATION_MODULE = "Integration";
    static final String MODERNMGMT_ENROLLMENT_MODULE = "ModernMgmt Enrollment";
    static final String MODERNMGMT_REMOTE_CONTROL_MODULE = "ModernMgmt Remote Control";
    static final String MODERNMGMT_DEPROVISION_MODULE = "ModernMgmt Deprovision";
    
    public static class DefaultRoles {

        /**
         * These ids are stored directly as UM_ROLE_ID values, and they can serve as switch case
         * labels in RAPRoleHandler because they are compile-time constants.
         */
        static final int TECHNICIAN = 2;
        static final int GUEST = 3;
        static final int RD_VIEWER = 5;
    }
    
    public static class ToolsAAARoles {
        /**
         * The values are compared against AaaRole.NAME to find the matching UMModule id.
         */
        static final String TOOLS_RDS_WRITE = "Tool_RDS_Write";
        static final String TOOLS_RDS_ADMIN = "Tool_RDS_Admin";
    }
    
    public static class MDMAAARoles {
        static final String MODERNMGMT_ENROLLMENT_READ = "ModernMgmt_Enrollment_Read";
        static final String MODERNMGMT_ENROLLMENT_WRITE = "ModernMgmt_Enrollment_Write";
        static final String MODERNMGMT_ENROLLMENT_ADMIN = "ModernMgmt_Enrollment_Admin";
        static final String MODERNMGMT_REMOTECONTROL_READ = "ModernMgmt_RemoteControl_Read";
        static final String MODERNMGMT_REMOTECONTROL_WRITE = "ModernMgmt_RemoteControl_Write";
        static final String MODERNMGMT_REMOTECONTROL_ADMIN = "ModernMgmt_RemoteControl_Admin";
        static final String MODERNMGMT_DEPROVISION_READ = "ModernMgmt_Deprovision_Read";
        static final String MODERNMGMT_DEPROVISION_WRITE = "ModernMgmt_Deprovision_Write";
        static final String MODERNMGMT_DEPROVISION_ADMIN = "ModernMgmt_Deprovision_Admin";       
    }
}
