package com.me.dc.tools.util;

import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.me.devicemanagement.framework.server.license.LicenseProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The roles every user of a Remote Access Plus server holds besides the role given to them: the
 * tools' enterprise feature roles (calls, screen recording of remote control), and the modern
 * management roles that each default role gets under Remote Access Plus (enrollment and
 * deprovision).
 */
public interface RAPUserHandler {

    /** The tools' enterprise feature roles. */
    List<String> REMOTE_ACCESS_ROLES = Arrays.asList("ToolsCall_Epr", "RDSScrRec_Epr");

    /** The modern management roles that every default role has under Remote Access Plus. */
    List<String> MODERN_MGMT_ROLES = Arrays.asList("ModernMgmt_Enrollment_Read", "ModernMgmt_Enrollment_Write", "ModernMgmt_Enrollment_Admin",
            "ModernMgmt_Deprovision_Read", "ModernMgmt_Deprovision_Write", "ModernMgmt_Deprovision_Admin");

    /** Adds the remote access roles of the licensed product type to the roles, once each. */
    static void getRemoteAccessRolesBasedOnLicense(String productType, List<String> roles) {
        for (String role : REMOTE_ACCESS_ROLES) {
            if (!roles.contains(role)) {
                roles.add(role);
            }
        }
        Logger.getLogger("ToolsLogger").log(Level.INFO, "Remote access roles for product type {0} : {1}", new Object[]{productType, REMOTE_ACCESS_ROLES});
    }

    /** Grants the remote access roles to every existing user. */
    static void mapRemoteAccessRolesForExistingUsers() {
        List<String> roles = new ArrayList<String>();
        getRemoteAccessRolesBasedOnLicense(LicenseProvider.getInstance().getProductType(), roles);
        for (String role : roles) {
            DCCoreUserHandler.mapRoleForUsers(role);
        }
    }

    /** Takes the remote access roles from every existing user. */
    static void deleteRemoteAccessRolesFromExistingUsers() {
        for (String role : REMOTE_ACCESS_ROLES) {
            DCCoreUserHandler.deleteRoleForUsers(role);
        }
    }

    /** Grants the modern management roles to every existing user. */
    static void addMDMModernMgmtRolesForRAPExistingUsers() {
        for (String role : MODERN_MGMT_ROLES) {
            DCCoreUserHandler.mapRoleForUsers(role);
        }
    }
}
