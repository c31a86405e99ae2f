package com.me.devicemanagement.framework.server.logger.seconelinelogger;

import com.me.devicemanagement.framework.server.authentication.ScopeEvent;
import com.me.devicemanagement.framework.server.authentication.UserEvent;
import com.me.devicemanagement.framework.server.authentication.UserListener;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;

/**
 * Writes one security log line (module "User_Management") for each user added, modified or
 * deleted. The line carries the login id, user id and name, and for a modification whether the
 * role or the scope changed. Contact details are never logged.
 */
public class OnelineLoggerUserListenerImpl implements UserListener {

    static final String MODULE = "User_Management";

    @Override
    public void userAdded(UserEvent userEvent) {
        log("Add_User", userEvent, false);
    }

    @Override
    public void userModified(UserEvent userEvent) {
        log("Modify_User", userEvent, true);
    }

    @Override
    public void userDeleted(UserEvent userEvent) {
        log("Delete_User", userEvent, false);
    }

    @Override
    public void adminUserDeleted(UserEvent userEvent) {
        log("Delete_Admin_User", userEvent, false);
    }

    @Override
    public void userManagedComputerChanged(ScopeEvent scopeEvent) {
    }

    private static void log(String operation, UserEvent userEvent, boolean withChanges) {
        if (userEvent == null) {
            return;
        }
        Map<String, Object> details = new LinkedHashMap<>();
        details.put("LOGIN_ID", userEvent.loginID);
        details.put("USER_ID", userEvent.userID);
        details.put("USER_NAME", userEvent.userName);
        if (withChanges) {
            details.put("ROLE_CHANGED", userEvent.isUserRoleChanged);
            details.put("SCOPE_CHANGED", userEvent.isUserScopeChanged);
        }
        SecurityOneLineLogger.log(MODULE, operation, details, Level.INFO);
    }
}
