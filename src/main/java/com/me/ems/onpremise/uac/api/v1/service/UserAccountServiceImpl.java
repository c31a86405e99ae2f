package com.me.ems.onpremise.uac.api.v1.service;

import com.me.devicemanagement.framework.server.api.BulkUserDeletionQueueAPI;
import com.me.devicemanagement.onpremise.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.onpremise.server.util.BulkUserDeletionUtil;
import com.me.ems.onpremise.uac.core.UserManagementAPI;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * The on-premise server's user accounts: a user of a bulk user deletion is deleted, when the user queue
 * reaches it, through the product's user management (UserManagementAPI), and the outcome ("true" or "false"
 * under the login id) is kept where BulkUserDeletionUtil reports the deletion's progress from.
 */
public class UserAccountServiceImpl implements BulkUserDeletionQueueAPI {

    private static final Logger LOGGER = Logger.getLogger("UserManagementLogger");

    @Override
    public void deleteUser(Long loginID, HashMap<String, Object> details, HttpServletRequest request, Long currentUserLoginID) throws Exception {
        boolean deleted = false;
        try {
            UserManagementAPI userManagement = ApiFactoryProvider.getUserManagementAPIHandler();
            if (userManagement == null) {
                LOGGER.log(Level.WARNING, "No user management is set; the user of login id {0} is not deleted", loginID);
            } else {
                JSONObject deleteUserJObj = new JSONObject();
                deleteUserJObj.put("loginID", loginID);
                deleteUserJObj.put("currentUserLoginID", currentUserLoginID);
                deleted = userManagement.deleteUser(deleteUserJObj, details == null ? new HashMap<>() : details);
            }
        } finally {
            BulkUserDeletionUtil.getBulkUserDeletionStatus().put(String.valueOf(loginID), String.valueOf(deleted));
            LOGGER.log(Level.INFO, "Bulk deletion of the user of login id {0} by login id {1}: {2}", new Object[]{loginID, currentUserLoginID, deleted});
        }
    }
}
