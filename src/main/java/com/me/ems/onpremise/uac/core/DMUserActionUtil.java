package com.me.ems.onpremise.uac.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.authentication.DCUserConstants;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.server.alerts.AlertDataHandler;
import com.me.ems.framework.uac.api.v1.CoreUserActionUtil;
import com.me.ems.framework.uac.api.v1.model.User;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The on-premise server's actions on console user accounts. A login's account is suspended or
 * reactivated through its user's AaaUserStatus row (DISABLED / ACTIVE, a user without a row is
 * active); the technician and the administrators are told through the user alerts of the action.
 * The applicable features of the signed-in user are the modules of its roles, each with the
 * highest access type (Read, Write, Admin) the roles give; the product's own list of features
 * is not in the tree, so this plain form is what is offered.
 */
public class DMUserActionUtil implements CoreUserActionUtil {

    private static final Logger LOGGER = Logger.getLogger("UserManagementLogger");
    private static final List<String> ACCESS_TYPES = Arrays.asList("Read", "Write", "Admin");

    /** An administrator may act on any existing login. */
    @Override
    public boolean validateUser(Long loginID, User user) throws Exception {
        return user != null && user.isAdminUser() && loginID != null && CoreUserUtil.getUserID(loginID) != null;
    }

    /** Suspends the account of the login (the caller hands in the login's id). */
    @Override
    public boolean disableAccount(final long loginID) throws Exception {
        return setStatus(loginID, "DISABLED");
    }

    /** Suspends the account of the login named by "loginID" and answers the login's details with the "status". */
    @Override
    public Map<String, Object> disableAccount(Map<String, Object> details) throws Exception {
        long loginID = ((Number) details.get("loginID")).longValue();
        Map<String, Object> result = new HashMap<>(details);
        Map loginDetails = CoreUserUtil.getLoginDetails(loginID);
        if (loginDetails != null) {
            result.putAll(loginDetails);
        }
        result.put("status", disableAccount(loginID) ? "success" : "failure");
        return result;
    }

    @Override
    public boolean reactivateAccount(long loginID, boolean isAdminUser) throws Exception {
        return setStatus(loginID, "ACTIVE");
    }

    @Override
    public Map<String, Object> getUserApplicableFeatures() throws Exception {
        Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
        Map<String, Object> features = new TreeMap<>();
        List<String> roles = loginID == null ? null : CoreUserUtil.getRoleNameListForLoginUser(loginID);
        if (roles != null) {
            for (String role : roles) {
                int split = role.lastIndexOf('_');
                String type = split < 0 ? null : role.substring(split + 1);
                if (!ACCESS_TYPES.contains(type)) {
                    continue;
                }
                String feature = role.substring(0, split);
                Object held = features.get(feature);
                if (held == null || ACCESS_TYPES.indexOf(held) < ACCESS_TYPES.indexOf(type)) {
                    features.put(feature, type);
                }
            }
        }
        Map<String, Object> result = new HashMap<>();
        result.put("features", features);
        return result;
    }

    /**
     * Tells the technician and the administrators that the account was suspended (action 2) or
     * reactivated (action 0) by the user; "status" is "success", or "error" when it could not be told.
     */
    @Override
    public Map<String, Object> notifyAboutActionsOnTech(long loginID, User user, int action) throws Exception {
        Map<String, Object> result = new HashMap<>();
        try {
            Long techCode = action == 2 ? DCUserConstants.UserAlertConstant.ACCOUNT_SUSPENDED_BY_ADMIN_NOTIFY_TECH
                    : DCUserConstants.UserAlertConstant.ACCOUNT_REACTIVATED_BY_ADMIN_NOTIFY_TECH;
            Long adminCode = action == 2 ? DCUserConstants.UserAlertConstant.ACCOUNT_SUSPENDED_BY_ADMIN_NOTIFY_ADMIN
                    : DCUserConstants.UserAlertConstant.ACCOUNT_REACTIVATED_BY_ADMIN_NOTIFY_ADMIN;
            Long userID = CoreUserUtil.getUserID(loginID);
            String email = userID == null ? null : CoreUserUtil.getUserEmailID(userID);
            JSONObject tech = alert(loginID, user, techCode);
            tech.put("userIDs", Arrays.asList(userID));
            tech.put("userEmails", email == null ? Arrays.asList() : Arrays.asList(email));
            AlertDataHandler.getInstance(techCode).invokeAlertListeners(tech);
            JSONObject admins = alert(loginID, user, adminCode);
            admins.put("userIDs", CoreUserUtil.getAdminRoleUserIds());
            admins.put("userEmails", CoreUserUtil.getAdminUsersEmails());
            AlertDataHandler.getInstance(adminCode).invokeAlertListeners(admins);
            result.put("status", "success");
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to notify about the action " + action + " on login " + loginID, ex);
            result.put("status", "error");
        }
        return result;
    }

    private static JSONObject alert(long loginID, User user, Long eventCode) throws Exception {
        JSONObject alert = new JSONObject();
        alert.put("loginName", CoreUserUtil.getUserName(loginID));
        alert.put("DomainName", String.valueOf(CoreUserUtil.getDCUserDomain(loginID)));
        alert.put("userModel", user);
        alert.put("currentUserID", user.getUserID());
        alert.put("eventCode", eventCode);
        return alert;
    }

    /** Where a user's account status is kept, and its values. */
    @Override
    public Map<String, String> getUserStatusTableAndDetails() {
        Map<String, String> details = new HashMap<>();
        details.put("tableName", "AaaUserStatus");
        details.put("columnName", "STATUS");
        details.put("activeStatus", "ACTIVE");
        details.put("disabledStatus", "DISABLED");
        return details;
    }

    private static boolean setStatus(long loginID, String status) throws Exception {
        Long userID = CoreUserUtil.getUserID(loginID);
        if (userID == null) {
            return false;
        }
        DataObject dobj = SyMUtil.getPersistence().get("AaaUserStatus",
                new Criteria(Column.getColumn("AaaUserStatus", "USER_ID"), userID, QueryConstants.EQUAL));
        if (dobj == null || dobj.isEmpty()) {
            Row row = new Row("AaaUserStatus");
            row.set("USER_ID", userID);
            row.set("STATUS", status);
            row.set("UPDATEDTIME", System.currentTimeMillis());
            DataObject added = DataAccess.constructDataObject();
            added.addRow(row);
            SyMUtil.getPersistence().add(added);
        } else {
            Row row = dobj.getFirstRow("AaaUserStatus");
            row.set("STATUS", status);
            row.set("UPDATEDTIME", System.currentTimeMillis());
            dobj.updateRow(row);
            SyMUtil.getPersistence().update(dobj);
        }
        return true;
    }
}
