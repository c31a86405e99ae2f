/*
 * Keeps the console's sign-in records in step with the DC user records. addUser writes the user,
 * login, status, account, password, role and contact rows in one add, then the DC core tables, the
 * summary mapping and the user-added listeners. modifyUser changes roles, password, email and
 * summary group, then tells the listeners before the DC records are rewritten. deleteUser removes
 * rows that hold a login or account id before that login or account, and tells the listeners last,
 * with details it read before deleting. Each password change is hashed with SHA-512 and a fresh
 * random salt. One shared instance comes from getInstance; the static helpers work directly
 * through SyMUtil.getPersistence() and keep no state of their own.
 */
package com.me.galderel.server.authentication;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.me.devicemanagement.framework.server.authentication.DCUserHandlerAPI;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The on-premise server's user handler: adds console users (sign-in user, login, account of the
 * System service, password and roles) on top of the DC user records of DCCoreUserHandler.
 */
public class DCUserHandler extends DCCoreUserHandler implements DCUserHandlerAPI {

    /**
     * java.util.logging hands back one logger per name, so any code asking for this name writes to
     * the same log.
     */
    private static Logger logger = Logger.getLogger("UserManagementLogger");

    /**
     * Name of the sign-in service that every account created here joins; getServiceID matches it
     * ignoring case and adds the service when it is missing.
     */
    private static final String SERVICE_NAME = "System";
    /**
     * Passed to AuthUtil.getEncryptedPassword and also stored in the ALGORITHM column of the
     * password row, so the stored hash records which digest produced it.
     */
    private static final String PASSWORD_ALGORITHM = "SHA-512";

    /**
     * Created lazily by getInstance and stays null until the first call.
     */
    private static DCUserHandler dcUserHandler = null;

    /**
     * Synchronized so that two threads making the first call at once cannot each create an
     * instance; every later call returns the one held in dcUserHandler.
     */
    public static synchronized DCUserHandler getInstance() {
        if (dcUserHandler == null) {
            dcUserHandler = new DCUserHandler();
        }
        return dcUserHandler;
    }

    /**
     * Puts the patch edition's evaluation group ("All Features Group",
     * CustomGroupingHandler.createDummyStaticUniqueCGForPatchEdition) in the scope
     * (UserCustomGroupMapping) of every login that holds the patch edition role
     * ("Patch_Edition_Role"); logins that have it keep their mapping. Failures are logged.
     */
    public static void mapDummyStaticUniqueCGForPatchEditionToDummyRole() {
        try {
            // Without the evaluation group there is nothing to map, so the method stops after a
            // warning instead of writing rows with a null group.
            Long groupID = com.adventnet.sym.server.admin.CustomGroupingHandler.getCustomGroupID("All Features Group");
            if (groupID == null) {
                logger.log(Level.WARNING, "No evaluation group to map to the patch edition role");
                return;
            }
            // Joins each role to the accounts holding it and each account to its login, so
            // filtering on the role name yields the login ids of every holder.
            SelectQuery query = new SelectQueryImpl(Table.getTable("AaaRole"));
            query.addJoin(new Join("AaaRole", "AaaAuthorizedRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("AaaAuthorizedRole", "AaaAccount", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("AaaAccount", "ACCOUNT_ID"));
            query.addSelectColumn(Column.getColumn("AaaAccount", "LOGIN_ID"));
            query.setCriteria(new Criteria(Column.getColumn("AaaRole", "NAME"), "Patch_Edition_Role", QueryConstants.EQUAL));
            // A login shows up once per account row that holds the role, so the same id can appear
            // more than once in this list.
            List loginIDs = DBUtil.getColumnValuesAsList(SyMUtil.getPersistence().get(query).getRows("AaaAccount"), "LOGIN_ID");
            // Only mappings to this group are read, so a login that is mapped to other groups
            // still gets a row for this one.
            List mappedLoginIDs = DBUtil.getColumnValuesAsList(SyMUtil.getPersistence().get("UserCustomGroupMapping",
                    new Criteria(Column.getColumn("UserCustomGroupMapping", "GROUP_RESOURCE_ID"), groupID, QueryConstants.EQUAL)).getRows("UserCustomGroupMapping"), "LOGIN_ID");
            DataObject mappingDO = new WritableDataObject();
            // The LinkedHashSet drops repeated login ids, so each login gets at most one new row;
            // for holders 4, 4 and 9 with 9 already mapped, only a row for 4 is added.
            for (Object loginID : new LinkedHashSet(loginIDs)) {
                if (!mappedLoginIDs.contains(loginID)) {
                    Row mapping = new Row("UserCustomGroupMapping");
                    mapping.set("LOGIN_ID", loginID);
                    mapping.set("GROUP_RESOURCE_ID", groupID);
                    mappingDO.addRow(mapping);
                }
            }
            // Skips the write when every holder is already mapped or no login holds the role.
            if (!mappingDO.isEmpty()) {
                SyMUtil.getPersistence().add(mappingDO);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while mapping the evaluation group to the patch edition role", ex);
        }
    }

    /** The user of the login of that name. */
    public static Long getDCUserID(String loginName) {
        // Delegates the lookup by name to getUserID.
        return getUserID(loginName);
    }

    /**
     * Adds the user described by addUserJObj: loginName (userName when absent), password, role_ID,
     * roleIdsList (the sign-in roles), optional domainName (a local login when absent), USER_EMAIL_ID
     * and summaryGroupID, and the DC keys addUserInDCCoreTables reads. A login name already in use
     * in the domain, or any failure while writing, gives a SyMException. Returns the new login id.
     */
    public Long addUser(JSONObject addUserJObj) throws SyMException {
        // loginName falls back to userName, so a JSON object with only userName still names the
        // login; with neither key, the next check throws.
        String userName = addUserJObj.optString("userName", null);
        String loginName = addUserJObj.optString("loginName", userName);
        // A name of only spaces counts as missing: "  " gives the SyMException with code 1001.
        if (loginName == null || loginName.trim().isEmpty()) {
            throw new SyMException(1001, "The login name of the user is missing");
        }
        String domainName = addUserJObj.optString("domainName", null);
        // The duplicate check runs before anything is written. It uses "-" for a local login, the
        // domain getAccountDO also matches when none is given.
        if (getLoginIdForUser(loginName, domainName == null ? "-" : domainName) != null) {
            throw new SyMException(1001, "The login name " + loginName + " is already in use");
        }
        // All sign-in rows below are collected in one DataObject and stored by the single add call
        // further down, before any DC record is written.
        try {
            long now = System.currentTimeMillis();
            // Rows point at each other through the id values the new rows carry
            // (userRow.get("USER_ID") and so on), which is why each row is created before the rows
            // that refer to it.
            DataObject addDO = new WritableDataObject();
            Row userRow = new Row("AaaUser");
            userRow.set("FIRST_NAME", userName == null ? loginName : userName);
            userRow.set("CREATEDTIME", now);
            addDO.addRow(userRow);

            Row loginRow = new Row("AaaLogin");
            loginRow.set("USER_ID", userRow.get("USER_ID"));
            loginRow.set("NAME", loginName);
            if (domainName != null) {
                loginRow.set("DOMAINNAME", domainName);
            }
            addDO.addRow(loginRow);

            Row statusRow = new Row("AaaUserStatus");
            statusRow.set("USER_ID", userRow.get("USER_ID"));
            statusRow.set("STATUS", "ACTIVE");
            statusRow.set("UPDATEDTIME", now);
            addDO.addRow(statusRow);

            Row accountRow = new Row("AaaAccount");
            accountRow.set("LOGIN_ID", loginRow.get("LOGIN_ID"));
            // Every account created here belongs to the service named by SERVICE_NAME, which
            // getServiceID adds on first use.
            accountRow.set("SERVICE_ID", getServiceID());
            accountRow.set("CREATEDTIME", now);
            addDO.addRow(accountRow);

            Row accountStatusRow = new Row("AaaAccountStatusExtn");
            accountStatusRow.set("ACCOUNT_ID", accountRow.get("ACCOUNT_ID"));
            accountStatusRow.set("STATUS", 0);
            addDO.addRow(accountStatusRow);

            // A fresh salt for each user, so two users with the same password get different stored
            // hashes.
            String salt = newSalt();
            Row passwordRow = new Row("AaaPassword");
            // getString throws when password is absent; the catch below turns that into a
            // SyMException with code 1001.
            passwordRow.set("PASSWORD", AuthUtil.getEncryptedPassword(addUserJObj.getString("password"), salt, PASSWORD_ALGORITHM));
            passwordRow.set("SALT", salt);
            passwordRow.set("ALGORITHM", PASSWORD_ALGORITHM);
            passwordRow.set("CREATEDTIME", now);
            addDO.addRow(passwordRow);

            Row accPasswordRow = new Row("AaaAccPassword");
            accPasswordRow.set("ACCOUNT_ID", accountRow.get("ACCOUNT_ID"));
            accPasswordRow.set("PASSWORD_ID", passwordRow.get("PASSWORD_ID"));
            addDO.addRow(accPasswordRow);

            // roleIdsList may be a JSONArray or a List of numbers or numeric text. Repeated ids
            // give a single role row each, and a missing list leaves the account with no sign-in
            // roles.
            for (Long roleID : new LinkedHashSet<Long>(toLongList(addUserJObj.opt("roleIdsList")))) {
                Row roleRow = new Row("AaaAuthorizedRole");
                roleRow.set("ACCOUNT_ID", accountRow.get("ACCOUNT_ID"));
                roleRow.set("ROLE_ID", roleID);
                addDO.addRow(roleRow);
            }

            // Every user has its contact rows (DCCoreUserHandler.getUserInfo joins them), with an empty
            // e-mail address when none is given (the mail alerts skip empty addresses).
            String emailID = addUserJObj.optString("USER_EMAIL_ID", "");
            Row contactRow = new Row("AaaContactInfo");
            contactRow.set("EMAILID", emailID);
            addDO.addRow(contactRow);
            Row userContactRow = new Row("AaaUserContactInfo");
            userContactRow.set("USER_ID", userRow.get("USER_ID"));
            userContactRow.set("CONTACTINFO_ID", contactRow.get("CONTACTINFO_ID"));
            addDO.addRow(userContactRow);
            SyMUtil.getPersistence().add(addDO);

            // The DC core records, the summary mapping and the listeners all take the new login
            // id, so they run only after the add has stored the sign-in rows.
            Long loginID = (Long) loginRow.get("LOGIN_ID");
            addUserInDCCoreTables(loginID, addUserJObj);
            // summaryGroupID is optional; when present it may be a number or numeric text, since
            // addOrUpdateUserInUserSummaryMapping parses its text form.
            Object summaryGroupID = addUserJObj.opt("summaryGroupID");
            if (summaryGroupID != null) {
                addOrUpdateUserInUserSummaryMapping(loginID, summaryGroupID);
            }
            handleUserAddedListeners(loginID, addUserJObj);
            logger.log(Level.INFO, "User {0} added with login id {1}", new Object[]{loginName, loginID});
            return loginID;
        } catch (SyMException ex) {
            throw ex;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while adding the user " + loginName, ex);
            throw new SyMException(1001, ex);
        }
    }

    /** Maps the login to the home page summary group, replacing the group it had. */
    public void addOrUpdateUserInUserSummaryMapping(Long loginID, Object summaryGroupID) throws Exception {
        // The first mapping row found for the login is updated in place; when there is none, a row
        // is added.
        Criteria criteria = new Criteria(Column.getColumn("UserSummaryMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL);
        DataObject dataObject = SyMUtil.getPersistence().get("UserSummaryMapping", criteria);
        // The group id is parsed from its text form, so 12, 12L and "12" all give 12; non-numeric
        // text throws NumberFormatException to the caller.
        Long groupID = Long.valueOf(String.valueOf(summaryGroupID));
        if (dataObject.isEmpty()) {
            Row row = new Row("UserSummaryMapping");
            row.set("LOGIN_ID", loginID);
            row.set("SUMMARYGROUP_ID", groupID);
            dataObject.addRow(row);
            SyMUtil.getPersistence().add(dataObject);
        } else {
            Row row = dataObject.getRow("UserSummaryMapping");
            row.set("SUMMARYGROUP_ID", groupID);
            dataObject.updateRow(row);
            SyMUtil.getPersistence().update(dataObject);
        }
    }

    /**
     * Modifies the user of loginID (named userName, the login's name when not given): its sign-in
     * roles (roleIdsList, or roleNameList with the roles of role_ID), password, email (USER_EMAIL_ID)
     * and summary group when given, then tells the listeners and rewrites the DC records. A role_ID
     * other than the stored one marks the role as changed. A new password of the default
     * administrator ("admin") other than its first one ("admin") ends the default password (SyM
     * parameter IS_PASSWORD_CHANGED).
     */
    public void modifyUser(JSONObject modifyUserJObj) throws Exception {
        // loginID must already be a Long in the JSON object; the cast fails for any other type.
        Long loginID = (Long) modifyUserJObj.get("loginID");
        // Fills userName from the name getDCUser gives for the login, so the listeners and the DC
        // update always receive one.
        if (!modifyUserJObj.has("userName")) {
            modifyUserJObj.put("userName", getDCUser(loginID));
        }
        // role_ID is kept as text and used twice: to add its roles when roles come by name, and to
        // decide roleChanged further down.
        String roleID = modifyUserJObj.optString("role_ID", null);
        Object roleIds = modifyUserJObj.opt("roleIdsList");
        Object roleNames = modifyUserJObj.opt("roleNameList");
        List<Long> roleIdList = null;
        // roleIdsList takes precedence over roleNameList; when both are absent the sign-in roles
        // stay as they are.
        if (roleIds != null) {
            roleIdList = toLongList(roleIds);
        } else if (roleNames != null) {
            List<String> roleNameList = new ArrayList<>();
            // Names may come as a JSONArray or a List; each element is turned into text before the
            // lookup.
            for (Object roleName : roleNames instanceof JSONArray ? ((JSONArray) roleNames).toList() : (List<?>) roleNames) {
                roleNameList.add(String.valueOf(roleName));
            }
            roleIdList = new ArrayList<>(getRoleIdsFromRoleName(roleNameList));
            // Only on the name path are the roles of role_ID added to the named ones; a caller
            // passing roleIdsList must include those roles itself.
            if (roleID != null) {
                roleIdList.addAll(getRoleList(roleID));
            }
        }
        // updateAAAAuthorizedRole replaces the whole set, so this list must hold every sign-in
        // role the account should keep.
        if (roleIdList != null) {
            updateAAAAuthorizedRole(loginID, roleIdList);
        }
        String password = modifyUserJObj.optString("password", null);
        // An empty password means no change, the same as leaving the key out.
        if (password != null && !password.isEmpty()) {
            String salt = newSalt();
            // The creation time is passed as text because updateLoginPswd parses it back into a
            // long.
            updateLoginPswd(loginID, AuthUtil.getEncryptedPassword(password, salt, PASSWORD_ALGORITHM), salt,
                    String.valueOf(System.currentTimeMillis()), PASSWORD_ALGORITHM);
            // The login name is compared ignoring case but the password exactly, so setting
            // "Admin" for the admin login counts as a change while "admin" does not.
            if ("admin".equalsIgnoreCase(getDCUser(loginID)) && !"admin".equals(password)) {
                SyMUtil.updateSyMParameter("IS_PASSWORD_CHANGED", "true");
            }
        }
        String emailID = modifyUserJObj.optString("USER_EMAIL_ID", null);
        if (emailID != null && !emailID.isEmpty()) {
            updateEmailID(getDCUserID(loginID), emailID);
        }
        Object summaryGroupID = modifyUserJObj.opt("summaryGroupID");
        if (summaryGroupID != null) {
            addOrUpdateUserInUserSummaryMapping(loginID, summaryGroupID);
        }
        // The stored role is read here, while the DC records still hold the old one, because
        // updateUserInDCCoreTables only runs at the end.
        Long oldRoleID = getRoleIdForUser(loginID);
        // A caller may set roleChanged itself; otherwise it becomes the text "true" or "false". A
        // stored 3 with role_ID "3" gives "false"; role_ID "5", or no stored role, gives "true". A
        // role_ID that is not a number throws NumberFormatException.
        if (roleID != null && !modifyUserJObj.has("roleChanged")) {
            modifyUserJObj.put("roleChanged", String.valueOf(oldRoleID == null || oldRoleID.longValue() != Long.parseLong(roleID)));
        }
        // The listeners read the stored role as the old one, and the stored groups or offices as the old scope
        // (oldMappedList), so they run before these are replaced.
        if (!modifyUserJObj.has("oldMappedList")) {
            // Filled only when the caller did not pass its own old scope; the array holds the text
            // form of each mapped entry.
            modifyUserJObj.put("oldMappedList", getMappingDetailsInString(loginID).toArray(new String[0]));
        }
        handleUserModifiedListeners(modifyUserJObj);
        updateUserInDCCoreTables(modifyUserJObj);
        logger.log(Level.INFO, "User of login id {0} modified", loginID);
    }

    /**
     * How many users the integrated applications keep hidden (IntegratedApplicationUsers rows of
     * STATUS 1), each user counted once; 0 when they can't be read.
     */
    public static int getHiddenPluginUsersCount() {
        try {
            DataObject hiddenDO = SyMUtil.getPersistence().get("IntegratedApplicationUsers", new Criteria(Column.getColumn("IntegratedApplicationUsers", "STATUS"), 1, QueryConstants.EQUAL));
            // The set removes repeats, so rows for logins 7, 7 and 9 count as 2.
            return new LinkedHashSet<Object>(DBUtil.getColumnValuesAsList(hiddenDO.getRows("IntegratedApplicationUsers"), "LOGIN_ID")).size();
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Unable to count the hidden users of the integrated applications", ex);
            return 0;
        }
    }

    /** Tells the user-modified listeners of the change to a user of the help desk plug-in. */
    public void sdpUserModifiedListener(JSONObject modifyUserJObj) throws Exception {
        // Only the listeners run here; no record is written.
        handleUserModifiedListeners(modifyUserJObj);
    }

    /** Deletes the user of loginID; false when it could not be deleted. */
    public boolean deleteUser(JSONObject deleteUserJObj) throws Exception {
        // The contact details gathered for the listeners land in a fresh map that the caller never
        // sees.
        return deleteUser(deleteUserJObj, new HashMap());
    }

    /**
     * Deletes the user of loginID (its DC records, sign-in roles, account, password, login and
     * user) and tells the user-deleted listeners, with userDelPII, to which the user's e-mail
     * address (EMAILID) is added, as the deleted user's contact details. False when the login is
     * unknown or a step fails.
     */
    public boolean deleteUser(JSONObject deleteUserJObj, HashMap userDelPII) {
        // loginID must be a Long in the JSON object. A missing key or another type throws here,
        // before the try, so this is the one failure that is not turned into false.
        Long loginID = (Long) deleteUserJObj.get("loginID");
        try {
            // A login with no user ends the method with false before anything is deleted.
            Long userID = getDCUserID(loginID);
            if (userID == null) {
                logger.log(Level.WARNING, "No user for login id {0}; nothing deleted", loginID);
                return false;
            }
            // The role, customer scope and API keys are read before any deletion, because the
            // listeners need them and their source rows are about to go.
            Long roleID = getRoleIdForUser(loginID);
            List customersForUser = CustomerInfoUtil.getInstance().getCusIdsForUserIdScope(userID, 0);
            List<Long> apiKeyIds = getAPIKeyIds(loginID);

            // Rows that hold the login id go before the login itself, and rows that hold the
            // account id go before the account, reversing the order in which addUser links them.
            deleteUserCGAndResourceMapping(loginID);
            CustomerInfoUtil.getInstance().removeUserFromCustomerMapping(userID);
            for (String table : new String[]{"UsersRoleMapping", "DCLoginExtn", "UserSummaryMapping", "DCAaaLogin"}) {
                SyMUtil.getPersistence().delete(new Criteria(Column.getColumn(table, "LOGIN_ID"), loginID, QueryConstants.EQUAL));
            }
            // A login without an account skips the account rows, but its login and user rows are
            // still deleted.
            Long accountID = getAccountIdForLoginId(loginID);
            if (accountID != null) {
                SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("AaaAuthorizedRole", "ACCOUNT_ID"), accountID, QueryConstants.EQUAL));
                SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("AaaAccountStatusExtn", "ACCOUNT_ID"), accountID, QueryConstants.EQUAL));
                // The password id is read from the link row before that row is deleted, since
                // afterwards nothing would lead to the password row.
                Object passwordID = SyMUtil.getPersistence().get("AaaAccPassword", new Criteria(Column.getColumn("AaaAccPassword", "ACCOUNT_ID"), accountID, QueryConstants.EQUAL)).getFirstValue("AaaAccPassword", "PASSWORD_ID");
                SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("AaaAccPassword", "ACCOUNT_ID"), accountID, QueryConstants.EQUAL));
                if (passwordID != null) {
                    SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("AaaPassword", "PASSWORD_ID"), passwordID, QueryConstants.EQUAL));
                }
                SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("AaaAccount", "ACCOUNT_ID"), accountID, QueryConstants.EQUAL));
            }
            SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginID, QueryConstants.EQUAL));
            // Runs before the contact rows are deleted, because it reads the user's contact
            // details into userDelPII.
            getUserContactProps(userID, userDelPII);
            // The contact ids are collected while the link rows still exist; the contact rows
            // themselves are deleted after the links.
            List contactInfoIDs = DBUtil.getColumnValuesAsList(SyMUtil.getPersistence().get("AaaUserContactInfo",
                    new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), userID, QueryConstants.EQUAL)).getRows("AaaUserContactInfo"), "CONTACTINFO_ID");
            for (String table : new String[]{"AaaUserStatus", "AaaUserProfile", "AaaUserContactInfo", "AaaUser"}) {
                SyMUtil.getPersistence().delete(new Criteria(Column.getColumn(table, "USER_ID"), userID, QueryConstants.EQUAL));
            }
            // Skipped when the user had no contact rows, so no IN criteria is built from an empty
            // array.
            if (!contactInfoIDs.isEmpty()) {
                SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"), contactInfoIDs.toArray(), QueryConstants.IN));
            }
            // Listeners run only after every delete has succeeded; any exception above skips them
            // and returns false.
            handleUserDeletedListeners(loginID, userID, roleID, userDelPII, customersForUser, apiKeyIds);
            logger.log(Level.INFO, "User of login id {0} deleted", loginID);
            return true;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while deleting the user of login id " + loginID, ex);
            return false;
        }
    }

    /** Tells the admin-user-deleted listeners that the default administrator of loginID is gone. */
    public void handleAdminUserDelete(Long loginID, HashMap userContactInfo) {
        // Listener failures are logged and not passed on to the caller.
        try {
            handleAdminUserDeletedListeners(loginID, userContactInfo);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while handling the deletion of the admin user of login id " + loginID, ex);
        }
    }

    /** Gives the login's account exactly the sign-in roles of the list. */
    public void updateAAAAuthorizedRole(Long loginID, List<Long> roleIdsList) throws Exception {
        // Fails with SyMException 1001 when the login has no account, before any role row is
        // touched.
        Long accountID = getAccountIdForLoginId(loginID);
        if (accountID == null) {
            throw new SyMException(1001, "No account for login id " + loginID);
        }
        // All existing sign-in roles are removed first, so the list becomes the full set; an empty
        // list leaves the account with none.
        SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("AaaAuthorizedRole", "ACCOUNT_ID"), accountID, QueryConstants.EQUAL));
        DataObject roleDO = new WritableDataObject();
        // The LinkedHashSet keeps the first of repeated ids, so [2, 5, 2] writes rows for 2 and 5
        // only.
        for (Long roleID : new LinkedHashSet<Long>(toLongList(roleIdsList))) {
            Row roleRow = new Row("AaaAuthorizedRole");
            roleRow.set("ACCOUNT_ID", accountID);
            roleRow.set("ROLE_ID", roleID);
            roleDO.addRow(roleRow);
        }
        SyMUtil.getPersistence().add(roleDO);
    }

    /** Stores the hashed password, with its salt, creation time and algorithm, as the password of the login's account. */
    public static void updateLoginPswd(Long loginID, String password, String salt, String createdTime, String algorithm) throws Exception {
        // A login without an account gets SyMException 1001, and no password is written.
        Long accountID = getAccountIdForLoginId(loginID);
        if (accountID == null) {
            throw new SyMException(1001, "No account for login id " + loginID);
        }
        DataObject accPasswordDO = SyMUtil.getPersistence().get("AaaAccPassword", new Criteria(Column.getColumn("AaaAccPassword", "ACCOUNT_ID"), accountID, QueryConstants.EQUAL));
        // The password row is reached through the account's link row. When no password row is
        // found this way, a new one is added together with a new link row below.
        Object passwordID = accPasswordDO.isEmpty() ? null : accPasswordDO.getFirstValue("AaaAccPassword", "PASSWORD_ID");
        DataObject passwordDO = passwordID == null ? new WritableDataObject()
                : SyMUtil.getPersistence().get("AaaPassword", new Criteria(Column.getColumn("AaaPassword", "PASSWORD_ID"), passwordID, QueryConstants.EQUAL));
        Row passwordRow = passwordDO.getRow("AaaPassword");
        boolean isNew = passwordRow == null;
        if (isNew) {
            passwordRow = new Row("AaaPassword");
        }
        passwordRow.set("PASSWORD", password);
        passwordRow.set("SALT", salt);
        passwordRow.set("ALGORITHM", algorithm);
        // A null createdTime means now; otherwise it must be text that Long.parseLong accepts, or
        // a NumberFormatException is thrown.
        passwordRow.set("CREATEDTIME", createdTime == null ? System.currentTimeMillis() : Long.parseLong(createdTime));
        if (isNew) {
            passwordDO.addRow(passwordRow);
            Row accPasswordRow = new Row("AaaAccPassword");
            accPasswordRow.set("ACCOUNT_ID", accountID);
            accPasswordRow.set("PASSWORD_ID", passwordRow.get("PASSWORD_ID"));
            passwordDO.addRow(accPasswordRow);
            SyMUtil.getPersistence().add(passwordDO);
        } else {
            passwordDO.updateRow(passwordRow);
            SyMUtil.getPersistence().update(passwordDO);
        }
    }

    /** Marks the login as one that the application of the name (such as HelpDesk) manages. */
    public static void addOrUpdateDCAaaLogin(Long loginID, String appName) throws Exception {
        // One row per login: an existing row has its APPNAME replaced, otherwise a row is added.
        DataObject dataObject = SyMUtil.getPersistence().get("DCAaaLogin", new Criteria(Column.getColumn("DCAaaLogin", "LOGIN_ID"), loginID, QueryConstants.EQUAL));
        Row row = dataObject.getRow("DCAaaLogin");
        if (row == null) {
            row = new Row("DCAaaLogin");
            row.set("LOGIN_ID", loginID);
            row.set("APPNAME", appName);
            dataObject.addRow(row);
            SyMUtil.getPersistence().add(dataObject);
        } else {
            row.set("APPNAME", appName);
            dataObject.updateRow(row);
            SyMUtil.getPersistence().update(dataObject);
        }
    }

    /**
     * Records whether two-factor authentication applies to the login of a user an integrated
     * application (such as HelpDesk) manages (DCUserTFA): only a user with a mail address can get
     * the mailed second factor, so the login is enabled exactly when it has one.
     */
    public static void updateTfaForPluginUser(Long loginID, boolean hasMailAddress) throws Exception {
        // Same add-or-update pattern as addOrUpdateDCAaaLogin, keyed on the login id.
        DataObject dataObject = SyMUtil.getPersistence().get("DCUserTFA", new Criteria(Column.getColumn("DCUserTFA", "LOGIN_ID"), loginID, QueryConstants.EQUAL));
        Row row = dataObject.getRow("DCUserTFA");
        if (row == null) {
            row = new Row("DCUserTFA");
            row.set("LOGIN_ID", loginID);
            row.set("TFA_ENABLED", hasMailAddress);
            dataObject.addRow(row);
            SyMUtil.getPersistence().add(dataObject);
        } else {
            row.set("TFA_ENABLED", hasMailAddress);
            dataObject.updateRow(row);
            SyMUtil.getPersistence().update(dataObject);
        }
    }

    /** Records the login as the server's super administrator (DCSuperAdmin); a null login id changes nothing. */
    public void updateDCSuperAdminLoginId(Long loginID) {
        if (loginID == null) {
            return;
        }
        try {
            // Reads the whole table with no criteria and looks only at its first row.
            DataObject dataObject = SyMUtil.getPersistence().get("DCSuperAdmin", (Criteria) null);
            Row row = dataObject.getFirstRow("DCSuperAdmin");
            if (row == null) {
                row = new Row("DCSuperAdmin");
                row.set("LOGIN_ID", loginID);
                dataObject.addRow(row);
                SyMUtil.getPersistence().add(dataObject);
            } else if (!loginID.equals(row.get("LOGIN_ID"))) {
                SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("DCSuperAdmin", "LOGIN_ID"), row.get("LOGIN_ID"), QueryConstants.EQUAL));
                DataObject addDO = new WritableDataObject();
                Row newRow = new Row("DCSuperAdmin");
                newRow.set("LOGIN_ID", loginID);
                addDO.addRow(newRow);
                SyMUtil.getPersistence().add(addDO);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while updating the super admin login id", ex);
        }
    }

    /**
     * The login, account, account status, password and sign-in service rows of the login name's
     * account of the service in the domain ("-" for a local login).
     */
    public static DataObject getAccountDO(String loginName, String serviceName, String domainName) throws DataAccessException {
        // Inner joins require the account, its service and its status row, so a login missing any
        // of them gives an empty result; the left joins keep accounts that have no password.
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
        query.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("AaaAccount", "AaaService", new String[]{"SERVICE_ID"}, new String[]{"SERVICE_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("AaaAccount", "AaaAccountStatusExtn", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("AaaAccount", "AaaAccPassword", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("AaaAccPassword", "AaaPassword", new String[]{"PASSWORD_ID"}, new String[]{"PASSWORD_ID"}, Join.LEFT_JOIN));
        for (String table : new String[]{"AaaLogin", "AaaAccount", "AaaService", "AaaAccountStatusExtn", "AaaAccPassword", "AaaPassword"}) {
            query.addSelectColumn(Column.getColumn(table, "*"));
        }
        // The false in each criteria makes the match ignore case, so "Admin" finds the login
        // "admin"; a null domain is matched as "-".
        query.setCriteria(new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL, false)
                .and(new Criteria(Column.getColumn("AaaService", "NAME"), serviceName, QueryConstants.EQUAL, false))
                .and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName == null ? "-" : domainName, QueryConstants.EQUAL, false)));
        return SyMUtil.getPersistence().get(query);
    }

    /** The login, account, user and contact rows of the logins of the service whose user has the email address (any case). */
    public static DataObject getAccountDOEmail(String emailID, String serviceName) throws DataAccessException {
        // Starts from getAllUsersQuery, so users without a status row are left out, and the email
        // is matched through the contact rows its left joins bring in.
        SelectQuery query = getAllUsersQuery();
        query.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("AaaAccount", "AaaService", new String[]{"SERVICE_ID"}, new String[]{"SERVICE_ID"}, Join.INNER_JOIN));
        // Only the account columns are added here; the service rows serve as a filter and bring no
        // columns of their own.
        query.addSelectColumn(Column.getColumn("AaaAccount", "*"));
        query.setCriteria(new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), emailID, QueryConstants.EQUAL, false)
                .and(new Criteria(Column.getColumn("AaaService", "NAME"), serviceName, QueryConstants.EQUAL, false)));
        return SyMUtil.getPersistence().get(query);
    }

    /** A query of every console user: login, user and status rows, with the contact rows where there are some. */
    public static SelectQuery getAllUsersQuery() {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
        // Inner joins to the user and status rows drop logins missing either; the left joins keep
        // users who have no contact rows, with null contact columns.
        query.addJoin(new Join("AaaLogin", "AaaUser", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("AaaUser", "AaaUserStatus", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("AaaUser", "AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn("AaaLogin", "*"));
        query.addSelectColumn(Column.getColumn("AaaUser", "*"));
        query.addSelectColumn(Column.getColumn("AaaUserStatus", "*"));
        query.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));
        query.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
        return query;
    }

    /**
     * Sets the address on the contact row linked to the user, the first link when there are
     * several. When no link or no contact row is found, a new contact row and link are added, as
     * addUser would have written them.
     */
    private static void updateEmailID(Long userID, String emailID) throws Exception {
        DataObject contactDO = SyMUtil.getPersistence().get("AaaUserContactInfo", new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), userID, QueryConstants.EQUAL));
        Object contactInfoID = contactDO.isEmpty() ? null : contactDO.getFirstValue("AaaUserContactInfo", "CONTACTINFO_ID");
        DataObject dataObject = contactInfoID == null ? new WritableDataObject()
                : SyMUtil.getPersistence().get("AaaContactInfo", new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"), contactInfoID, QueryConstants.EQUAL));
        Row contactRow = dataObject.getRow("AaaContactInfo");
        if (contactRow == null) {
            contactRow = new Row("AaaContactInfo");
            contactRow.set("EMAILID", emailID);
            dataObject.addRow(contactRow);
            Row userContactRow = new Row("AaaUserContactInfo");
            userContactRow.set("USER_ID", userID);
            userContactRow.set("CONTACTINFO_ID", contactRow.get("CONTACTINFO_ID"));
            dataObject.addRow(userContactRow);
            SyMUtil.getPersistence().add(dataObject);
        } else {
            contactRow.set("EMAILID", emailID);
            dataObject.updateRow(contactRow);
            SyMUtil.getPersistence().update(dataObject);
        }
    }

    /** The API keys (APICredentialLoginRel) of the login; none when they can't be read. */
    private static List<Long> getAPIKeyIds(Long loginID) {
        try {
            DataObject keyDO = SyMUtil.getPersistence().get("APICredentialLoginRel", new Criteria(Column.getColumn("APICredentialLoginRel", "LOGIN_ID"), loginID, QueryConstants.EQUAL));
            return toLongList(DBUtil.getColumnValuesAsList(keyDO.getRows("APICredentialLoginRel"), "API_CREDENTIAL_ID"));
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Unable to read the API keys of login id " + loginID, ex);
            return new ArrayList<>();
        }
    }

    /**
     * Turns a JSONArray or a List into Long values through their text form, so 5, 5L and "5" all
     * give 5. Null gives an empty list, another container type a ClassCastException, and
     * non-numeric text a NumberFormatException.
     */
    private static List<Long> toLongList(Object values) {
        List<Long> longs = new ArrayList<>();
        if (values != null) {
            for (Object value : values instanceof JSONArray ? ((JSONArray) values).toList() : (List<?>) values) {
                longs.add(Long.valueOf(String.valueOf(value)));
            }
        }
        return longs;
    }

    /** The id of the sign-in service the console accounts belong to; the service is added when missing. */
    private static Long getServiceID() throws Exception {
        // Matched ignoring case, so a service stored as "system" is reused rather than added
        // again.
        Criteria criteria = new Criteria(Column.getColumn("AaaService", "NAME"), SERVICE_NAME, QueryConstants.EQUAL, false);
        DataObject serviceDO = SyMUtil.getPersistence().get("AaaService", criteria);
        if (serviceDO.isEmpty()) {
            Row serviceRow = new Row("AaaService");
            serviceRow.set("NAME", SERVICE_NAME);
            serviceDO.addRow(serviceRow);
            SyMUtil.getPersistence().add(serviceDO);
            // The new service's id is read from the row after the add has stored it.
            return (Long) serviceRow.get("SERVICE_ID");
        }
        return (Long) serviceDO.getFirstValue("AaaService", "SERVICE_ID");
    }

    /**
     * Sixteen random bytes, each written as two lowercase hex digits, give 32 characters; a byte
     * 0x0A becomes "0a" and a byte of -1 becomes "ff".
     */
    private static String newSalt() {
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        StringBuilder salt = new StringBuilder();
        for (byte b : bytes) {
            salt.append(String.format("%02x", b));
        }
        return salt.toString();
    }

    /**
     * Each console user's last sign-in: the user's name (AaaUser.FIRST_NAME) and the opening time of the latest session
     * of the user's accounts (AaaAccSession.OPENTIME), as text; users who never signed in are left out.
     */
    @Override
    public Hashtable<String, String> userLastLogonDetails() throws Exception {
        // Starts from the sessions, so only accounts with at least one session appear.
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaAccSession"));
        query.addJoin(new Join("AaaAccSession", "AaaAccount", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("AaaAccount", "AaaLogin", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("AaaLogin", "AaaUser", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
        Column userName = Column.getColumn("AaaUser", "FIRST_NAME");
        query.addSelectColumn(userName);
        // MAX of the opening times gives the latest session in each group; the alias is the key
        // read back below.
        Column lastOpened = Column.getColumn("AaaAccSession", "OPENTIME").maximum();
        lastOpened.setColumnAlias("LAST_OPENTIME");
        query.addSelectColumn(lastOpened);
        // Grouping is by the name alone, so two users with the same first name share one entry
        // holding the later of their times.
        query.setGroupByClause(new com.adventnet.ds.query.GroupByClause(java.util.Collections.singletonList(userName)));
        Hashtable<String, String> lastLogons = new Hashtable<>();
        com.adventnet.ds.query.DMDataSetWrapper rows = com.adventnet.ds.query.DMDataSetWrapper.executeQuery(query);
        while (rows.next()) {
            Object name = rows.getValue("FIRST_NAME");
            Object time = rows.getValue("LAST_OPENTIME");
            // Rows without a name or time are skipped instead of storing null, which a Hashtable
            // rejects.
            if (name != null && time != null) {
                // The time is stored as the text form of the value read; a long, for example,
                // becomes its digits.
                lastLogons.put(String.valueOf(name), String.valueOf(time));
            }
        }
        return lastLogons;
    }

    /**
     * Delegates to the static check in DCCoreUserHandler with the same arguments.
     */
    @Override
    public boolean isUserManagingComputerImpl(Long loginID, Long resourceID) {
        return DCCoreUserHandler.isUserManagingComputer(loginID, resourceID);
    }
}
