/*
 * Handles user accounts in two layers: the sign-in login, which CoreUserUtil or DCUserHandler
 * creates or changes, and the edition's own record of the user, which the UserManagementAPI from
 * ApiFactoryProvider keeps. addUser and modifyUser both build their request through getUserJSON
 * and must touch the login first, because the edition record is keyed by the login id. Every REST
 * path converts any unexpected exception into the same generic internal error through
 * internalError, which logs the cause. bulkDeleteUsers reuses the REST deleteUser once per
 * distinct login id. The queue-driven deleteUser instead records a "true" or "false" result for
 * every login id it is given, even when it throws.
 */
package com.me.ems.onpremise.uac.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.me.devicemanagement.framework.server.api.BulkUserDeletionQueueAPI;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.authentication.UserMgmtUtil;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.onpremise.server.util.BulkUserDeletionUtil;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.ems.onpremise.uac.api.v1.model.UserDetails;
import com.me.ems.onpremise.uac.api.v1.service.factory.UserAccountService;
import com.me.ems.onpremise.uac.core.CoreUserUtil;
import com.me.ems.onpremise.uac.core.UserManagementAPI;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import org.json.JSONObject;

/**
 * The on-premise server's user accounts: a user of a bulk user deletion is deleted, when the user queue
 * reaches it, through the product's user management (UserManagementAPI), and the outcome ("true" or "false"
 * under the login id) is kept where BulkUserDeletionUtil reports the deletion's progress from.
 * As the UserAccountService it adds, modifies and deletes users: the sign-in login, role and computer
 * scope through DCUserHandler (CoreUserUtil), and the edition's own records of the user (its mobile
 * device groups) through the product's user management.
 */
public class UserAccountServiceImpl implements BulkUserDeletionQueueAPI, UserAccountService {

    /**
     * The logger is looked up by the name "UserManagementLogger", not by class, so these records
     * go wherever that named logger is configured to write.
     */
    private static final Logger LOGGER = Logger.getLogger("UserManagementLogger");

    /**
     * One SecureRandom serves every addUser call; the class is documented as usable from several
     * threads at once.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    @Override
    public void deleteUser(Long loginID, HashMap<String, Object> details, HttpServletRequest request, Long currentUserLoginID) throws Exception {
        // Starts false, so a missing user management handler or a thrown exception is recorded as
        // a failed deletion.
        boolean deleted = false;
        try {
            UserManagementAPI userManagement = ApiFactoryProvider.getUserManagementAPIHandler();
            if (userManagement == null) {
                LOGGER.log(Level.WARNING, "No user management is set; the user of login id {0} is not deleted", loginID);
            } else {
                JSONObject deleteUserJObj = new JSONObject();
                deleteUserJObj.put("loginID", loginID);
                deleteUserJObj.put("currentUserLoginID", currentUserLoginID);
                // A null details map is replaced with an empty one, so the handler always receives
                // a map.
                deleted = userManagement.deleteUser(deleteUserJObj, details == null ? new HashMap<>() : details);
            }
        } finally {
            // This sits in finally, so it runs on success, on a false result and on an exception;
            // for example, login id 42 that throws leaves "42" -> "false" before the exception
            // reaches the queue.
            BulkUserDeletionUtil.getBulkUserDeletionStatus().put(String.valueOf(loginID), String.valueOf(deleted));
            LOGGER.log(Level.INFO, "Bulk deletion of the user of login id {0} by login id {1}: {2}", new Object[]{loginID, currentUserLoginID, deleted});
        }
    }

    @Override
    public org.json.simple.JSONObject getAddOrUpdateUserLogData(UserDetails userDetails) {
        org.json.simple.JSONObject logData = new org.json.simple.JSONObject();
        logData.put("loginid", userDetails.getLoginID());
        logData.put("username", userDetails.getUserName());
        logData.put("domainname", userDetails.getDomainName());
        logData.put("roleid", userDetails.getRoleID());
        logData.put("authtype", userDetails.getAuthType());
        logData.put("computer_scope_type", userDetails.getComputerScopeType());
        logData.put("device_scope_type", userDetails.getDeviceScopeType());
        // The time is taken when the log data is built, in milliseconds since the epoch.
        logData.put("requested_time", System.currentTimeMillis());
        return logData;
    }

    /**
     * The user's role and scope as DCUserHandler takes them: role_ID with the roles of that role,
     * the all-computers and all-mobile-devices roles where the scope is all (type 0), the edition's
     * roles and, while task sharing is off, RESTRICT_USER_TASKS; the computer scope with its static
     * groups (cgList) or remote offices (roList), and the mobile device groups (deviceGroupList).
     */
    private JSONObject getUserJSON(UserDetails userDetails, User currentUser) throws Exception {
        JSONObject userJSON = new JSONObject();
        String roleID = userDetails.getRoleID();
        userJSON.put("role_ID", roleID);
        List<String> roleNameList = new ArrayList<>();
        // Scope type 0 means all computers here, so the role grants the whole set; types 1 and 2
        // are narrowed by the group lists added further down.
        if (userDetails.getComputerScopeType() == 0) {
            roleNameList.add("All_Managed_Computer");
        }
        if (userDetails.getDeviceScopeType() == 0) {
            roleNameList.add("All_Managed_Mobile_Devices");
        }
        String enableTaskSharing = UserMgmtUtil.getUserMgmtParameter("ENABLE_TASK_SHARING");
        // An absent parameter adds nothing; any other value except "true" in any letter case adds
        // the restriction, so "FALSE" restricts and "True" does not.
        if (enableTaskSharing != null && !enableTaskSharing.equalsIgnoreCase("true")) {
            roleNameList.add("RESTRICT_USER_TASKS");
        }
        roleNameList.addAll(DCCoreUserHandler.getEditionAndEnterpriseRoles());
        // Role names become ids first; the ids of the chosen role are appended after them.
        List<Long> roleIdsList = new ArrayList<>(DMUserHandler.getRoleIdsFromRoleName(roleNameList));
        roleIdsList.addAll(DMUserHandler.getRoleList(roleID));
        // The LinkedHashSet drops repeated ids while keeping first-seen order, e.g. [3, 5, 3, 7]
        // becomes [3, 5, 7].
        userJSON.put("roleIdsList", new ArrayList<>(new LinkedHashSet<>(roleIdsList)));
        if (userDetails.getMailID() != null && !userDetails.getMailID().isEmpty()) {
            userJSON.put("USER_EMAIL_ID", userDetails.getMailID());
        }
        userJSON.put("scope", userDetails.getComputerScopeType());
        // A list is sent only with its matching scope type, and only when non-null; with scope 0
        // only the scope number goes out.
        if (userDetails.getComputerScopeType() == 1 && userDetails.getStaticComputerGroups() != null) {
            userJSON.put("cgList", userDetails.getStaticComputerGroups().toArray(new String[0]));
        } else if (userDetails.getComputerScopeType() == 2 && userDetails.getRemoteOfficeGroups() != null) {
            userJSON.put("roList", userDetails.getRemoteOfficeGroups().toArray(new String[0]));
        }
        if (userDetails.getDeviceScopeType() == 1 && userDetails.getMobileDeviceGroups() != null) {
            userJSON.put("deviceGroupList", userDetails.getMobileDeviceGroups().toArray(new String[0]));
        }
        // With no current user, or one without a user id, the key is left out.
        if (currentUser != null && currentUser.getUserID() != null) {
            userJSON.put("currentUserID", currentUser.getUserID());
        }
        return userJSON;
    }

    /**
     * Null, an empty string and "-" all mean a local user with no directory domain.
     */
    private static boolean isDomainUser(String domainName) {
        return domainName != null && !domainName.isEmpty() && !domainName.equals("-");
    }

    /**
     * The cause stays in the log; the caller only sees the generic code and message key, and must
     * throw the returned exception itself.
     */
    private static APIException internalError(String action, Exception ex) {
        LOGGER.log(Level.SEVERE, "Exception while " + action, ex);
        return new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "ems.rest.api.internal_error");
    }

    /**
     * Refused while the users who can sign in fill the technicians the licence allows. The details
     * carry no password: a directory user signs in against its directory, so its login gets an
     * unguessable local password that no one knows.
     */
    @Override
    public Response addUser(UserDetails userDetails, User currentUser, HttpServletRequest request) throws APIException {
        // Checked before validation and before any record exists, so a refused request changes
        // nothing.
        if (LicenseProvider.getInstance().isUserLimitReached()) {
            throw new APIException(Response.Status.BAD_REQUEST, "1125", "desktopcentral.admin.license_limit_exceed");
        }
        UserManagementAPI userManagement = ApiFactoryProvider.getUserManagementAPIHandler();
        // This call is outside the try, so whatever it throws reaches the caller unchanged instead
        // of as the generic internal error.
        userManagement.validateUser(userDetails);
        try {
            JSONObject addUserObj = getUserJSON(userDetails, currentUser);
            addUserObj.put("userName", userDetails.getUserName());
            // The user name serves as both the display name and the login name.
            addUserObj.put("loginName", userDetails.getUserName());
            if (isDomainUser(userDetails.getDomainName())) {
                addUserObj.put("domainName", userDetails.getDomainName());
            }
            byte[] secret = new byte[24];
            RANDOM.nextBytes(secret);
            // 24 random bytes give a 48-character hex password that is never returned or logged.
            addUserObj.put("password", java.util.HexFormat.of().formatHex(secret));
            // The login must exist first: its new id is set on the details and keys the edition
            // record built next.
            Long loginID = new CoreUserUtil().addUser(addUserObj);
            userDetails.setLoginID(loginID);
            JSONObject editionObj = new JSONObject();
            editionObj.put("loginID", loginID);
            editionObj.put("scope", userDetails.getComputerScopeType());
            // optLong yields 0 when getUserJSON left currentUserID out.
            editionObj.put("currentUserID", addUserObj.optLong("currentUserID"));
            // putOpt skips a null, so deviceGroupList is passed on only when device scope is 1 and
            // groups were given.
            editionObj.putOpt("deviceGroupList", addUserObj.opt("deviceGroupList"));
            userManagement.addUser(editionObj);
            LOGGER.log(Level.INFO, "User {0} added with login id {1}", new Object[]{userDetails.getUserName(), loginID});
            return Response.ok().build();
        } catch (Exception ex) {
            throw internalError("adding the user " + userDetails.getUserName(), ex);
        }
    }

    @Override
    public Response modifyUser(UserDetails userDetails, User currentUser, HttpServletRequest request) throws APIException {
        UserManagementAPI userManagement = ApiFactoryProvider.getUserManagementAPIHandler();
        userManagement.validateUser(userDetails);
        try {
            JSONObject modifyUserObj = getUserJSON(userDetails, currentUser);
            modifyUserObj.put("loginID", userDetails.getLoginID());
            // When the request has no user name, the current name is looked up from the login id.
            modifyUserObj.put("userName", userDetails.getUserName() != null ? userDetails.getUserName() : DMUserHandler.getDCUser(userDetails.getLoginID()));
            // The same JSON goes first to the login layer and then to the edition record.
            com.me.galderel.server.authentication.DCUserHandler.getInstance().modifyUser(modifyUserObj);
            userManagement.updateUser(modifyUserObj);
            LOGGER.log(Level.INFO, "User of login id {0} modified", userDetails.getLoginID());
            return Response.ok().build();
        } catch (Exception ex) {
            throw internalError("modifying the user of login id " + userDetails.getLoginID(), ex);
        }
    }

    @Override
    public Response deleteUser(Long loginID, User currentUser, HashMap<String, Object> userContactInfo, HttpServletRequest request) throws APIException {
        try {
            JSONObject deleteUserJObj = new JSONObject();
            deleteUserJObj.put("loginID", loginID);
            // Without a current login id the key is left out.
            if (currentUser != null && currentUser.getLoginID() != null) {
                deleteUserJObj.put("currentUserLoginID", currentUser.getLoginID());
            }
            boolean deleted = ApiFactoryProvider.getUserManagementAPIHandler().deleteUser(deleteUserJObj, userContactInfo == null ? new HashMap<>() : userContactInfo);
            LOGGER.log(Level.INFO, "User of login id {0} deleted: {1}", new Object[]{loginID, deleted});
            // A false result becomes 400 with no body, while an exception becomes the 500 generic
            // error.
            return deleted ? Response.ok().build() : Response.status(Response.Status.BAD_REQUEST).build();
        } catch (Exception ex) {
            throw internalError("deleting the user of login id " + loginID, ex);
        }
    }

    /**
     * loginID, userName, domainName, mailID, roleID, authType (adAuthentication for a directory
     * user), computerScopeType (the stored scope), deviceScopeType (1 when the user has mobile device
     * groups) and the staticComputerGroups, remoteOfficeGroups (left out when there are none) and
     * mobileDeviceGroups the product's user management lists.
     */
    @Override
    public Map<String, Object> getUserDetails(Long loginID) throws APIException {
        try {
            UserManagementAPI userManagement = ApiFactoryProvider.getUserManagementAPIHandler();
            Map<String, Object> userDetails = new HashMap<>();
            userDetails.put("loginID", loginID);
            userDetails.put("userName", DMUserHandler.getDCUser(loginID));
            String domainName = DMUserHandler.getDCUserDomain(loginID);
            userDetails.put("domainName", domainName);
            // Only a user with a real domain gets authType; a local user has no such key.
            if (isDomainUser(domainName)) {
                userDetails.put("authType", "adAuthentication");
            }
            String mailID = DMUserHandler.getUserEmailID(DMUserHandler.getDCUserID(loginID));
            if (mailID != null) {
                userDetails.put("mailID", mailID);
            }
            Long roleID = DMUserHandler.getRoleIdForUser(loginID);
            if (roleID != null) {
                userDetails.put("roleID", String.valueOf(roleID));
            }
            // Reads SCOPE from the login's DCLoginExtn row; a missing value counts as 0, all
            // computers.
            Object scope = SyMUtil.getPersistence().get("DCLoginExtn", new Criteria(Column.getColumn("DCLoginExtn", "LOGIN_ID"), loginID, QueryConstants.EQUAL)).getFirstValue("DCLoginExtn", "SCOPE");
            userDetails.put("computerScopeType", scope == null ? 0 : ((Number) scope).intValue());
            List mobileDeviceGroups = userManagement.getMobileUserMappingCustomGroup(loginID);
            // The device scope is derived, not stored: an empty group list gives 0, any group
            // gives 1.
            userDetails.put("deviceScopeType", mobileDeviceGroups.isEmpty() ? 0 : 1);
            userDetails.put("staticComputerGroups", userManagement.getComputerUserMappingCustomGroup(loginID));
            List remoteOfficeGroups = userManagement.getComputerUserMappingRemoteOffice(loginID);
            // A null remote office list leaves the key out, while the other two group lists are
            // always put.
            if (remoteOfficeGroups != null) {
                userDetails.put("remoteOfficeGroups", remoteOfficeGroups);
            }
            userDetails.put("mobileDeviceGroups", mobileDeviceGroups);
            return userDetails;
        } catch (Exception ex) {
            throw internalError("reading the user of login id " + loginID, ex);
        }
    }

    @Override
    public void bulkDeleteUsers(List<Map<String, Object>> users, User currentUser, HttpServletRequest request) throws APIException {
        boolean allDeleted = true;
        // A user listed more than once, e.g. once for each of its groups, is deleted once.
        LinkedHashSet<Long> loginIDs = new LinkedHashSet<>();
        for (Map<String, Object> user : users) {
            // The id goes through String.valueOf, so both a Long 12 and the text "12" work; a
            // missing key gives "null", whose NumberFormatException leaves this method before any
            // user is deleted.
            loginIDs.add(Long.valueOf(String.valueOf(user.get("loginID"))));
        }
        for (Long loginID : loginIDs) {
            // An APIException from deleteUser is not caught here, so it stops the loop and later
            // users are not tried; a 400 result only marks the batch as failed.
            Response response = deleteUser(loginID, currentUser, new HashMap<>(), request);
            if (response.getStatus() != Response.Status.OK.getStatusCode()) {
                allDeleted = false;
            }
        }
        // The single error comes after every user has been tried and does not say which deletions
        // failed.
        if (!allDeleted) {
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "ems.rest.api.internal_error");
        }
    }
}
