/*
 * Security one-line logging of role changes: each of the three callbacks hands its operation name
 * and the event to one helper, which writes the line through SecurityOneLineLogger. A null event
 * is dropped without a line.
 */
package com.me.devicemanagement.framework.server.logger.seconelinelogger;

import com.me.devicemanagement.framework.server.authorization.RoleEvent;
import com.me.devicemanagement.framework.server.authorization.RoleListener;
import java.util.Collections;
import java.util.logging.Level;

/**
 * Writes one security log line (module "User_Management") for each role added, updated or
 * deleted, carrying the role id.
 */
public class OnelineLoggerRoleListener implements RoleListener {

    @Override
    public void roleAdded(RoleEvent roleEvent) {
        log("Add_Role", roleEvent);
    }

    @Override
    public void roleDeleted(RoleEvent roleEvent) {
        log("Delete_Role", roleEvent);
    }

    @Override
    public void roleUpdated(RoleEvent roleEvent) {
        log("Modify_Role", roleEvent);
    }

    private static void log(String operation, RoleEvent roleEvent) {
        if (roleEvent != null) {
            // The module name comes from the user listener, so role and user lines share it; the
            // one-entry map prints as text, such as {ROLE_ID=5}.
            SecurityOneLineLogger.log(OnelineLoggerUserListenerImpl.MODULE, operation, Collections.singletonMap("ROLE_ID", roleEvent.roleID), Level.INFO);
        }
    }
}
