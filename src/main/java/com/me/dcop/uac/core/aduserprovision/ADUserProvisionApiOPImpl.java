/*
 * Runs directory-driven user provisioning: it turns the membership changes of synced directory
 * security groups into user accounts, roles and scopes, and it maintains the settings and
 * scheduler that drive the sync. A sync pass enters through addOrRemoveUsers, which gets an
 * Operation of ADUser sets from ADSecGroupUserUtil. The sets are used by index: 0 for additions, 1
 * for removals, 2 for modifications, 3 for skipped users and 4 for errors. The static helpers work
 * on these sets and move failed users into set 3 or 4, and the summary mail later counts what is
 * left in each set. The other methods manage group settings, sync settings, license and summary
 * alert mails, and directory group sync status.
 */
package com.me.dcop.uac.core.aduserprovision;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.dc.uac.core.aduserprovision.model.ADUser;
import com.me.dc.uac.core.aduserprovision.util.ADSecGroupUserUtil;
import com.me.dc.uac.core.aduserprovision.util.ADUserSecGroupSettingsUtil;
import com.me.dc.uac.core.aduserprovision.util.ADUserSyncSettingsUtil;
import com.me.dcop.license.factory.LicenseOpFactoryProvider;
import com.me.devicemanagement.framework.server.alerts.AlertConstants;
import com.me.devicemanagement.framework.server.alerts.AlertsUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.authentication.UserMgmtUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.logger.DMSecurityLogger;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import com.me.devicemanagement.framework.server.scheduler.SchedulerConstants;
import com.me.devicemanagement.framework.server.scheduler.SchedulerProviderInterface;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.DCMetaDataUtil;
import com.me.devicemanagement.framework.server.util.DMIAMEncoder;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.devicemanagement.framework.webclient.common.ProductUrlLoader;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.aduserprovision.ADUserProvisionAPI;
import com.me.ems.framework.uac.aduserprovision.ADUserProvisionFWConstant;
import com.me.ems.framework.uac.aduserprovision.Operation;
import com.me.ems.framework.uac.aduserprovision.model.ADUserSecGroupSettings;
import com.me.ems.framework.uac.aduserprovision.model.ADUserSyncSettings;
import com.me.ems.framework.uac.api.v1.model.NotificationEventsModel;
import com.me.ems.framework.uac.api.v1.model.NotificationPolicy;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.dc.uac.api.v1.service.DCCoreUserService;
import com.me.ems.framework.uac.api.v1.service.NotificationPolicyServiceImpl;
import com.me.ems.framework.uac.factory.UserActionFactoryProvider;
import com.me.ems.onpremise.uac.api.v1.model.UserDetails;
import com.me.ems.onpremise.uac.api.v1.service.factory.UserAccountService;
import com.me.ems.onpremise.uac.core.CoreUserUtil;
import com.me.ems.onpremise.uac.factory.UacFactoryProvider;
import com.me.ems.onpremise.uac.factory.UserAccountValidator;
import com.me.emsalerts.notifications.core.AlertDetails;
import com.me.emsalerts.notifications.core.TemplatesUtil;
import com.me.emsalerts.notifications.core.handlers.EmailAlertsHandler;
import com.me.idps.core.crud.DMDomainDataHandler;
import com.me.idps.core.model.DomainModel;
import com.me.idps.core.util.DMDomainSyncDetailsDataHandler;
import com.me.idps.core.util.DirectoryUtil;

import java.io.File;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.json.simple.JSONObject;

/**
 * Implements the provisioning API. The static helpers addUser, modifyUser and removeUser share no
 * state. They communicate only through the Operation passed to them, so the order of calls in
 * addOrRemoveUsers decides which sets are already final when the next helper runs.
 */
public class ADUserProvisionApiOPImpl implements ADUserProvisionAPI {
    /**
     * java.util.logging returns the same Logger instance for the same name, so these messages go
     * to the same handlers as other code that logs under this name.
     */
    public static final Logger LOGGER = Logger.getLogger("UserManagementLogger");
    /**
     * Holds the same text that the log calls in this class pass as a literal. Changing it does not
     * change what those calls print.
     */
    public static final String CLASS_NAME = "AdUserProvisionApiImpl";

    /**
     * Creates an account for every user in set 0, using the group-derived UserDetails from
     * userSettingsGuidMap. A user that fails is moved to set 4, or to set 3 when the failure is a
     * duplicate mail. Exceptions that are not APIException leave the method and end the loop.
     */
    public static void addUser(Operation<ADUser> operation, ADUserSyncSettings adUserSyncSettings, Map<String, Map<String, Object>> userSettingsGuidMap) throws Exception {
        Set<ADUser> addedUsers = operation.getOperationSet(0);
        // Looked up once per call. The sync settings owner is the acting admin for every addition
        // in this pass.
        com.me.ems.framework.uac.api.v1.model.User syncSettingsAdminUser = DCCoreUserService.getInstance().getLoginDataForUser(adUserSyncSettings.getAddedBy());
        boolean isAdminApprovalNeeded = adUserSyncSettings.isAdminApprovalNeeded();
        for (ADUser addedUser : addedUsers) {
            // Starts from the settings map of the user's security group, keyed by group GUID, and
            // then overlays the user's own directory attributes.
            UserDetails userDetails = constructUserDetails(addedUser, userSettingsGuidMap);
            userDetails.setAdminApprovalNeeded(isAdminApprovalNeeded);
            UserAccountService userAccountService = UacFactoryProvider.getUserAccountServiceObject();
            // Built before the add attempt so that the finally block can write a security log
            // entry for every user, including failed ones.
            JSONObject logData = userAccountService.getAddOrUpdateUserLogData(userDetails);
            Response response = null;
            Boolean success = Boolean.valueOf(false);
            try {
                UserAccountValidator userAccountValidator = UacFactoryProvider.getUserAccountValidatorObject();
                // A validation failure throws an APIException, which the catch below handles. In
                // that case addUser is never called for this user.
                userAccountValidator.validateAddition(userDetails);
                response = userAccountService.addUser(userDetails, syncSettingsAdminUser, null);
                // Copies the login id assigned during addition back onto the ADUser.
                // addOrRemoveUsers later reads it from set 0 to write the group-to-user mapping.
                addedUser.setLoginId(userDetails.getLoginID());
                // Only an HTTP 200 status counts as success. Any other status leaves success
                // false, and the check after the try moves the user to set 4.
                success = Boolean.valueOf(response.getStatus() == Response.Status.OK.getStatusCode());
                if (success.booleanValue()) {
                    // The alert argument joins the domain and user name with "@@@". For example,
                    // domain CORP and user alice become "CORP@@@alice".
                    AlertsUtil.getInstance().addAlert(AlertConstants.AUTOMATE_USER_ADDITION, "ems.admin.uac.user_successfully_added", userDetails
                            .getDomainName() + "@@@" + userDetails
                            .getUserName());
                }
            } catch (APIException e) {
                // Error code UAC008 is handled as a duplicate mail address. The user is skipped
                // with a readable description instead of being counted as an error.
                if ("UAC008".equals(e.getErrorCode())) {
                    AlertsUtil.getInstance().addAlert(AlertConstants.AUTOMATE_USER_SKIPPED, "ems.admin.alerts.aduserprovision.users_skipped_dup_mail", userDetails.getUserName());
                    // Raises the alert here, so addOrRemoveUsers does not need to alert again for
                    // this description when it walks set 3.
                    operation.moveToAnotherOperation(0, 3, addedUser).setDescription(I18N.getMsg("ems.admin.alerts.aduserprovision.users_skipped_dup_mail", new Object[] { userDetails
                            .getUserName() }));
                    // The finally block still runs before the loop continues, so the log records
                    // is_successfull false for a skipped user.
                    continue;
                } else {
                    // Any other APIException marks the user as an addition error and goes on to
                    // the next user.
                    operation.moveToAnotherOperation(0, 4, addedUser).setDescription("user addition error.");
                }
            } finally {
                // Runs on success, on a caught APIException, on continue, and on an exception that
                // leaves the method. Each attempt therefore produces exactly one user_addition log
                // line.
                logData.put("is_successfull", success);
                SecurityOneLineLogger.log("User_Management", "user_addition", logData, Level.INFO);
            }
            // Catches responses that came back without an exception but with a status other than
            // 200.
            if (success.booleanValue() == false)
                operation.moveToAnotherOperation(0, 4, addedUser).setDescription("user addition error.");
        }
    }

    /**
     * Updates the account of each user in set 2 from its group settings. When the directory
     * reports new details for the user, the new mail address and the group's role are applied. A
     * failed update moves the user to set 4, and exceptions leave the method after logging.
     */
    public static void modifyUser(Operation<ADUser> operation, com.me.ems.framework.uac.api.v1.model.User adUserSyncOwner, Map<String, Map<String, Object>> userSettingsGuidMap) throws JsonProcessingException, DataAccessException, APIException {
        Set<ADUser> modifiedUsers = operation.getOperationSet(2);
        for (ADUser modifiedUser : modifiedUsers) {
            UserDetails userDetails = constructUserDetails(modifiedUser, userSettingsGuidMap);
            // With no new details, the update uses the values built from the stored ADUser and the
            // group settings alone.
            if (modifiedUser.getNewADUserDetails() != null) {
                ADUser newModifiedUser = modifiedUser.getNewADUserDetails();
                userDetails.setMailID(newModifiedUser.getEmailId());
                // The role is read from the settings map of the user's group GUID. This relies on
                // that GUID having an entry in userSettingsGuidMap.
                userDetails.setRoleID((String) userSettingsGuidMap.get(modifiedUser.getGroupGUID()).get("roleID"));
            }
            UserAccountService userAccountService = UacFactoryProvider.getUserAccountServiceObject();
            JSONObject logData = userAccountService.getAddOrUpdateUserLogData(userDetails);
            Response response = null;
            Boolean success = Boolean.valueOf(false);
            try {
                UserAccountValidator userAccountValidator = UacFactoryProvider.getUserAccountValidatorObject();
                // There is no catch block. A validation or service exception ends the whole loop
                // once the finally block has logged this user.
                userAccountValidator.validateUpdate(userDetails);
                response = UacFactoryProvider.getUserAccountServiceObject()
                        .modifyUser(userDetails, adUserSyncOwner, null);
                // As in addUser, only an HTTP 200 status counts as success.
                success = Boolean.valueOf(response.getStatus() == Response.Status.OK.getStatusCode());
            } finally {
                logData.put("is_successfull", success);
                SecurityOneLineLogger.log("User_Management", "user_modification", logData, Level.INFO);
            }
            // A failed update moves the user from set 2 to set 4, so the summary mail and the
            // mapping update in addOrRemoveUsers skip the user.
            if (success.booleanValue() == false)
                operation.moveToAnotherOperation(2, 4, modifiedUser).setDescription("user modify error.");
        }
    }

    /**
     * Deletes the account of each user in set 1 and logs every attempt. A user whose deletion
     * returns a status other than 200 is moved to set 4. Exceptions from validation or deletion
     * end the loop after the finally block logs them.
     */
    public static void removeUser(Operation<ADUser> operation, com.me.ems.framework.uac.api.v1.model.User adUserSyncOwner) throws APIException, DataAccessException {
        Set<ADUser> removedUsers = operation.getOperationSet(1);
        for (ADUser removedUser : removedUsers) {
            Long loginID = removedUser.getLoginId();
            // The domain and user name are read before deletion, because the log entry and the
            // alert need them after the login no longer exists.
            String domainName = DMUserHandler.getDCUserDomain(loginID);
            String userName = DMUserHandler.getDCUser(loginID);
            JSONObject logData = new JSONObject();
            logData.put("userid_tobe_deleted", loginID);
            logData.put("username_tobe_deleted", userName);
            logData.put("domainname_tobe_deleted", domainName);
            logData.put("requested_time", Long.valueOf(System.currentTimeMillis()));
            Response response = null;
            Boolean success = Boolean.valueOf(false);
            try {
                // Deletion is validated against a new, empty User and not against the sync owner.
                // The owner is passed only to the delete call.
                UacFactoryProvider.getUserAccountValidatorObject().validateDelete(loginID, new com.me.ems.framework.uac.api.v1.model.User());
                response = UacFactoryProvider.getUserAccountServiceObject().deleteUser(loginID, adUserSyncOwner, new HashMap<>(), null);
                success = Boolean.valueOf(response.getStatus() == Response.Status.OK.getStatusCode());
                if (success.booleanValue()) {
                    // Both names are HTML-encoded before they are joined with "@@@" into the alert
                    // text.
                    AlertsUtil.getInstance().addAlert(AlertConstants.AUTOMATE_USER_DELETION, "dc.admin.uac.USER_SUCCESSFULLY_DEL", DMIAMEncoder.encodeHTML(domainName) + "@@@" + DMIAMEncoder.encodeHTML(userName));
                }
            } finally {
                logData.put("is_successfull", success);
                SecurityOneLineLogger.log("User_Management", "user_deleted", logData, Level.INFO);
            }
            // Only users whose deletion failed leave set 1, so set 1 holds the successful removals
            // when userSyncSummaryMail counts them.
            if (success.booleanValue() == false)
                operation.moveToAnotherOperation(1, 4, removedUser).setDescription("user deletion error.");
        }
    }

    /**
     * Builds UserDetails for a directory user. The group's settings map is serialized to JSON and
     * read back with Jackson, so every key must match a UserDetails property; getUserSettings
     * removes any key that does not. The user's identity fields and the fixed values below are
     * then set over the result, so group settings can never change them.
     */
    public static UserDetails constructUserDetails(ADUser adUser, Map<String, Map<String, Object>> secGroupSettingsGuidMap) throws JsonProcessingException {
        ObjectMapper objectMapper = new ObjectMapper();
        // The group GUID selects the settings map. Jackson fills the properties present in the map
        // and leaves the others at their defaults.
        UserDetails userDetails = objectMapper.readValue((new org.json.JSONObject(secGroupSettingsGuidMap.get(adUser.getGroupGUID()))).toString(), UserDetails.class);
        userDetails.setAuthType("adAuthentication");
        // Every user built here is marked with added type 1. removeAdUserSecGroupSettings sets
        // ADDED_TYPE back to 0 for the requesting user when that user's group is removed.
        userDetails.setAddedType(1);
        userDetails.setUserName(adUser.getName());
        userDetails.setDomainName(adUser.getDomain());
        userDetails.setMailID(adUser.getEmailId());
        // For a user who is not yet provisioned, this login id can be unset. addUser reads the
        // assigned value back after the account is created.
        userDetails.setLoginID(adUser.getLoginId());
        // The language is always en_US, whatever the group settings hold.
        userDetails.setLanguage("en_US");
        return userDetails;
    }

    /**
     * Builds UserDetails from a free-form map by removing every key that is not a declared
     * UserDetails field. The caller's map is changed in place. For example, a map holding loginID
     * and a key named extra loses extra before deserialization.
     */
    public static UserDetails constructUserDetails(Map<String, Object> userDetailsMap) throws JsonProcessingException {
        ObjectMapper objectMapper = new ObjectMapper();
        Set<String> applicableUserDetailsKeys = getApplicableUserDetailsKeys();
        // Iterates over a copy of the keys, because removing from the map while iterating its own
        // keySet would throw ConcurrentModificationException.
        Set<String> userDetailsMapKeys = new HashSet<>(userDetailsMap.keySet());
        for (String userDetailsMapKey : userDetailsMapKeys) {
            if (!applicableUserDetailsKeys.contains(userDetailsMapKey))
                userDetailsMap.remove(userDetailsMapKey);
        }
        UserDetails userDetails = objectMapper.readValue((new org.json.JSONObject(userDetailsMap)).toString(), UserDetails.class);
        return userDetails;
    }

    /**
     * Reads the field names through reflection on every call. getDeclaredFields returns only
     * fields declared on UserDetails itself, so fields inherited from a superclass are treated as
     * not applicable.
     */
    private static Set<String> getApplicableUserDetailsKeys() {
        Field[] userDetailsFields = UserDetails.class.getDeclaredFields();
        Set<String> userDetailsFieldsSet = new HashSet<>();
        for (Field f1 : userDetailsFields)
            userDetailsFieldsSet.add(f1.getName());
        return userDetailsFieldsSet;
    }

    /**
     * Converts each group's settings into a map limited to UserDetails field names, keyed by the
     * group's object GUID, for use by constructUserDetails. If two settings share a GUID, the
     * later one in the list overwrites the earlier.
     */
    private static Map<String, Map<String, Object>> getUserSettings(List<ADUserSecGroupSettings> adUserSecGroupSettingsList) throws DataAccessException {
        Map<String, Map<String, Object>> userSettingsGuidMap = new HashMap<>();
        Set<String> applicableUserDetailsKeys = getApplicableUserDetailsKeys();
        for (ADUserSecGroupSettings adSecGroupSettings : adUserSecGroupSettingsList) {
            // The same conversion is used in updateExistingUserRolesAndScopes, so both paths see
            // the same keys.
            Map<String, Object> adSecGroupSettingsMap = adSecGroupSettings.toMap(5);
            Set<String> needToRemoveKeys = new HashSet<>();
            adSecGroupSettingsMap.keySet().forEach(key -> {
                        if (!applicableUserDetailsKeys.contains(key))
                            needToRemoveKeys.add(key);
                    });
            // Keys are collected first and removed afterwards, so the key set is not changed while
            // forEach walks it.
            needToRemoveKeys.forEach(adSecGroupSettingsMap::remove);
            userSettingsGuidMap.put(adSecGroupSettings.getObjectGUID(), adSecGroupSettingsMap);
        }
        return userSettingsGuidMap;
    }

    /**
     * Writes a start entry with the fixed class label and the given function name. Each public
     * flow calls it paired with completedLog.
     */
    public static void startedLog(String functionName) {
        LOGGER.log(Level.INFO, "{0}.{1} starting.", new Object[] { "AdUserProvisionApiImpl", functionName });
    }

    /**
     * The matching end entry. It is not reached when the calling flow throws, so a start entry
     * with no end entry in the log points to a failure.
     */
    public static void completedLog(String functionName) {
        LOGGER.log(Level.INFO, "{0}.{1} Done.", new Object[] { "AdUserProvisionApiImpl", functionName });
    }

    /**
     * Applies a group's updated settings to every login already mapped to that group. For each
     * login it fetches the current details, reduces the scope lists to plain id strings, overlays
     * the group settings, and submits the result as a modification. An exception for one login
     * stops the logins after it.
     */
    public void updateExistingUserRolesAndScopes(ADUserSecGroupSettings updatedAdUserSecGroupSettings, com.me.ems.framework.uac.api.v1.model.User adUserSyncOwner) throws DataAccessException, APIException, JsonProcessingException {
        String functionName = "updateExistingUserRolesAndScopes";
        startedLog(functionName);
        // The logins come from the group-to-user mapping written by addOrRemoveUsers for added
        // users.
        Set<Long> loginIds = ADSecGroupUserUtil.getADGroupUserMappingLoginIds(updatedAdUserSecGroupSettings.getGroupId());
        // Converted once, outside the loop, and overlaid on each user's map.
        Map<String, Object> updatedAdUserSecGroupSettingsMap = updatedAdUserSecGroupSettings.toMap(5);
        LOGGER.log(Level.INFO, "{0}.{1} Modifying scopes for LoginIds : {2} .", new Object[] { "AdUserProvisionApiImpl", functionName, loginIds });
        for (Long loginId : loginIds) {
            Map<String, Object> userDetailsMap = UacFactoryProvider.getUserAccountServiceObject().getUserDetails(loginId);
            // The fetched scopes are lists of Hashtables, while the modification takes id strings.
            // For example, [{group_id=5}, {group_id=9}] becomes ["5", "9"]. The same reduction is
            // applied to static computer groups by groupId and to remote offices by
            // remoteOfficeID.
            if (userDetailsMap.containsKey("mobileDeviceGroups")) {
                List<Hashtable> mobileGroups = (List)userDetailsMap.get("mobileDeviceGroups");
                ArrayList<String> mobileDeviceGroups = new ArrayList<>();
                for (Hashtable entry : mobileGroups)
                    mobileDeviceGroups.add(String.valueOf(entry.get("group_id")));
                userDetailsMap.put("mobileDeviceGroups", mobileDeviceGroups);
            }
            if (userDetailsMap.containsKey("staticComputerGroups")) {
                List<Hashtable> customGroups = (List)userDetailsMap.get("staticComputerGroups");
                ArrayList<String> staticComputerGroups = new ArrayList<>();
                for (Hashtable entry : customGroups)
                    staticComputerGroups.add(String.valueOf(entry.get("groupId")));
                userDetailsMap.put("staticComputerGroups", staticComputerGroups);
            }
            if (userDetailsMap.containsKey("remoteOfficeGroups")) {
                List<Hashtable> remoteOffice = (List)userDetailsMap.get("remoteOfficeGroups");
                ArrayList<String> remoteOfficeGroups = new ArrayList<>();
                for (Hashtable entry : remoteOffice)
                    remoteOfficeGroups.add(String.valueOf(entry.get("remoteOfficeID")));
                userDetailsMap.put("remoteOfficeGroups", remoteOfficeGroups);
            }
            // Group settings overwrite any key of the same name in the user's current details.
            // Keys absent from the group settings keep the user's values.
            updatedAdUserSecGroupSettingsMap.keySet().forEach(key -> userDetailsMap.put(key, updatedAdUserSecGroupSettingsMap.get(key)));
            // Set after the overlay, so a loginID key in the group settings cannot redirect the
            // update to another login.
            userDetailsMap.put("loginID", loginId);
            LOGGER.log(Level.INFO, "{0}.{1} Modifying scopes for LoginId:{2} Started.", new Object[] { "AdUserProvisionApiImpl", functionName, loginId });
            // constructUserDetails removes the keys that are not UserDetails fields from
            // userDetailsMap before the modification is sent with the sync owner as the acting
            // user.
            UacFactoryProvider.getUserAccountServiceObject().modifyUser(constructUserDetails(userDetailsMap), adUserSyncOwner, null);
            LOGGER.log(Level.INFO, "{0}.{1} Modifying scopes for LoginId:{2} Done.", new Object[] { "AdUserProvisionApiImpl", functionName, loginId });
        }
        completedLog(functionName);
    }

    @Override
    public DataObject getAllAdSecurityGroup() throws DataAccessException {
        // Returns the stored security group rows. Callers read the ADSecurityGroup table from the
        // result, as addOrRemoveUsers does for GUID.
        return ADUserSecGroupSettingsUtil.getAllAdSecurityGroup();
    }

    @Override
    public Optional<ADUserSyncSettings> getAdUserSyncSettings() throws Exception {
        // A DataAccessException is logged at SEVERE and rethrown unchanged. Other exceptions pass
        // through without being logged here.
        try {
            return ADUserSyncSettingsUtil.getAdUserSyncSettings();
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Error while getting ad user group settings", e);
            throw e;
        }
    }

    @Override
    public ADUserSyncSettings addOrUpdateAdUserSyncSettings(ADUserSyncSettings adUserSyncSettings) throws Exception {
        // The scheduler is created before the settings are saved because it writes the next
        // execution time onto adUserSyncSettings. That value is then stored with the settings. If
        // scheduling throws, nothing is saved.
        addOrUpdateAdUserSyncScheduler(adUserSyncSettings);
        return ADUserSyncSettingsUtil.addOrUpdateAdUserSyncSettings(adUserSyncSettings);
    }

    @Override
    public boolean deleteAdUserSyncSettings() throws Exception {
        SchedulerProviderInterface schedulerAPI = ApiFactoryProvider.getSchedulerAPI();
        LOGGER.log(Level.INFO, "{0}.deleteAdUserGroupSyncSettings Started", "AdUserProvisionApiImpl");
        // The delete query has no criteria, so it removes every row of the table.
        DeleteQuery dq = new DeleteQueryImpl("ADUserSyncSettings");
        SyMUtil.getPersistenceLite().delete(dq);
        // Runs after the settings delete. If that delete throws, the scheduler stays in place.
        schedulerAPI.removeScheduler("ADUserSyncScheduler");
        LOGGER.log(Level.INFO, "{0}.deleteAdUserGroupSyncSettings Completed", "AdUserProvisionApiImpl");
        return true;
    }

    @Override
    public List<Map<String, Object>> getAllAvailableAdSecurityGroups(String domainName, String guid) throws Exception {
        Connection connection = null;
        DataSet dataSet = null;
        try {
            LOGGER.log(Level.INFO, "{0}.getAllAdSecurityGroups Started", "AdUserProvisionApiImpl");
            String dirresrelAlias = "dirresrelAlias";
            String dirobjregstrvalDnAlias1 = "dirobjregstrvalDnAlias1";
            String dirobjregstrvalNameAlias2 = "dirobjregstrvalNameAlias2";
            String dirobjarrAlias = "DirObjArrLngValAlias";
            String dmDomainAlias = "dmDomainAlias";
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DirResRel", dirresrelAlias));
            // The domain is matched by name on the joined domain table.
            Criteria criteria = new Criteria(Column.getColumn(dmDomainAlias, "NAME"), domainName, 0, false);
            // Only directory objects of resource type 7 are kept.
            criteria = criteria.and(new Criteria(Column.getColumn(dirobjregstrvalDnAlias1, "DIR_RESOURCE_TYPE"), Integer.valueOf(7), 0));
            // The row of the first alias filtered by attribute id 117 supplies the value selected
            // as DN.
            criteria = criteria.and(new Criteria(Column.getColumn(dirobjregstrvalDnAlias1, "ATTR_ID"), Long.valueOf(117L), 0));
            // The row of the second alias filtered by attribute id 104 supplies the value selected
            // as CN.
            criteria = criteria.and(new Criteria(Column.getColumn(dirobjregstrvalNameAlias2, "ATTR_ID"), Long.valueOf(104L), 0));
            // With a null guid, every matching group in the domain is returned.
            if (guid != null)
                criteria = criteria.and(new Criteria(Column.getColumn(dirresrelAlias, "GUID"), guid, 0, false));
            Join join = new Join("DirResRel", "DMDomain", new String[] { "DM_DOMAIN_ID" }, new String[] { "DOMAIN_ID" }, dirresrelAlias, dmDomainAlias, 2);
            // The same value table is joined twice under different aliases. Each object's DN value
            // and CN value therefore come back in one result row.
            Join join1 = new Join("DirResRel", "DirObjRegStrVal", new String[] { "OBJ_ID" }, new String[] { "OBJ_ID" }, dirresrelAlias, dirobjregstrvalDnAlias1, 2);
            Join join2 = new Join("DirResRel", "DirObjRegStrVal", new String[] { "OBJ_ID" }, new String[] { "OBJ_ID" }, dirresrelAlias, dirobjregstrvalNameAlias2, 2);
            selectQuery.addJoin(join);
            selectQuery.addJoin(join1);
            selectQuery.addJoin(join2);
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(new Column(dmDomainAlias, "NAME"));
            selectQuery.addSelectColumn(new Column(dmDomainAlias, "DOMAIN_ID"));
            selectQuery.addSelectColumn(new Column(dirresrelAlias, "OBJ_ID"));
            selectQuery.addSelectColumn(new Column(dirresrelAlias, "RESOURCE_ID"));
            selectQuery.addSelectColumn(new Column(dirresrelAlias, "GUID"));
            selectQuery.addSelectColumn(new Column(dirobjregstrvalDnAlias1, "VALUE", "DN"));
            selectQuery.addSelectColumn(new Column(dirobjregstrvalNameAlias2, "VALUE", "CN"));
            connection = RelationalAPI.getInstance().getConnection();
            dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
            // A HashSet of maps drops rows whose four values are all equal, because HashMap
            // equality compares contents.
            Set<Map<String, Object>> adSecGroupDetailsSet = new HashSet<>();
            while (dataSet.next()) {
                Map<String, Object> attributes = new HashMap<>();
                attributes.put("name", dataSet.getValue("CN"));
                attributes.put("distinguishedName", dataSet.getValue("DN"));
                attributes.put("domainName", dataSet.getValue("NAME"));
                attributes.put("objectGUID", dataSet.getValue("GUID"));
                adSecGroupDetailsSet.add(attributes);
            }
            // The result order follows the HashSet and not the query.
            return new ArrayList<>(adSecGroupDetailsSet);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "ADUserSyncSettingsUtil : Exception in getADSecurityGroups ", ex);
            throw ex;
        } finally {
            // The dataset is closed before the connection. Each close has its own try, so a
            // failure on the first close does not stop the second.
            try {
                if (dataSet != null)
                    dataSet.close();
            } catch (Exception exc) {
                LOGGER.log(Level.INFO, "getAllAvailableAdSecurityGroups : Exception in closing dataset", exc);
            }
            try {
                if (connection != null)
                    connection.close();
            } catch (Exception ex) {
                LOGGER.log(Level.INFO, "getAllAvailableAdSecurityGroups : Exception in closing connection", ex);
            }
        }
    }

    @Override
    public Optional<List<ADUserSecGroupSettings>> getAdUserSecGroupsSettings() throws Exception {
        List<ADUserSecGroupSettings> ADUserSecGroupSettingsUtilList = ADUserSecGroupSettingsUtil.getAllAdUserSecGroupSettings();
        if (ADUserSecGroupSettingsUtilList.isEmpty())
            return Optional.empty();
        return Optional.of(ADUserSecGroupSettingsUtilList);
    }

    @Override
    public List<ADUserSecGroupSettings> addOrUpdateAdUserSecGroupSettings(List<ADUserSecGroupSettings> adUserSecGroupSettingsList, SecurityContext securityContext, HttpServletRequest httpServletRequest) throws Exception {
        LOGGER.log(Level.INFO, "{0}.addOrUpdateAdUserSecGroupSettings Started", "AdUserProvisionApiImpl");
        // The map is keyed by change kind: entries under key 3 are removed, under 1 updated, and
        // under 2 added. A missing key means there is nothing of that kind.
        Map<Integer, List<ADUserSecGroupSettings>> changesMap = ADUserSecGroupSettingsUtil.getChanges(adUserSecGroupSettingsList);
        if (changesMap.containsKey(Integer.valueOf(3))) {
            List<Long> removedGroupIds = new ArrayList<>();
            for (ADUserSecGroupSettings adUserSecGroupSettings : changesMap.get(Integer.valueOf(3)))
                removedGroupIds.add(adUserSecGroupSettings.getGroupId());
            // Passes the request's security context and request, so the requesting user is treated
            // as in removeAdUserSecGroupSettings.
            removeAdUserSecGroupSettings(removedGroupIds, securityContext, httpServletRequest);
        }
        if (changesMap.containsKey(Integer.valueOf(1)))
            updateAdUserSecGroupSettings(changesMap.get(Integer.valueOf(1)));
        if (changesMap.containsKey(Integer.valueOf(2)))
            addAdUserSecGroupSettings(changesMap.get(Integer.valueOf(2)));
        LOGGER.log(Level.INFO, "{0}.addOrUpdateAdUserSecGroupSettings Completed", "AdUserProvisionApiImpl");
        return adUserSecGroupSettingsList;
    }

    @Override
    public List<ADUserSecGroupSettings> addAdUserSecGroupSettings(List<ADUserSecGroupSettings> ADUserSecGroupSettingsList) throws DataAccessException {
        DataObject bulkAddDao = new WritableDataObject();
        LOGGER.log(Level.INFO, "{0}.addAdSecurityGroupsToSync Started", "AdUserProvisionApiImpl");
        for (ADUserSecGroupSettings adUserSecGroupSettings : ADUserSecGroupSettingsList) {
            // Logs each group's values before staging, so the log shows the input even when a
            // later step fails.
            adUserSecGroupSettings.logValues();
            ADUserSecGroupSettingsUtil.addAdUserSecGroupSettings(adUserSecGroupSettings, bulkAddDao);
        }
        DataAccess.update(bulkAddDao);
        LOGGER.log(Level.INFO, "{0}.addAdSecurityGroupsToSync Completed", "AdUserProvisionApiImpl");
        return ADUserSecGroupSettingsList;
    }

    @Override
    public List<ADUserSecGroupSettings> updateAdUserSecGroupSettings(List<ADUserSecGroupSettings> ADUserSecGroupSettingsList) throws Exception {
        DataObject bulkDao = new WritableDataObject();
        LOGGER.log(Level.INFO, "{0}.updateAdUserSecGroupSettings Started", "AdUserProvisionApiImpl");
        // The acting admin is the owner of the sync settings. When no sync settings exist, it
        // stays null and is passed as null to the user modifications.
        Optional<ADUserSyncSettings> adUserSyncSettingsOptional = getAdUserSyncSettings();
        com.me.ems.framework.uac.api.v1.model.User syncSettingsAdminUser = null;
        if (adUserSyncSettingsOptional.isPresent())
            syncSettingsAdminUser = DCCoreUserService.getInstance().getLoginDataForUser(adUserSyncSettingsOptional.get().getAddedBy());
        for (ADUserSecGroupSettings adUserSecGroupSettings : ADUserSecGroupSettingsList) {
            ADUserSecGroupSettingsUtil.updateAdUserSecGroupSettings(adUserSecGroupSettings, bulkDao);
            // Runs per group, before the group's own row is written by the update below.
            updateExistingUserRolesAndScopes(adUserSecGroupSettings, syncSettingsAdminUser);
        }
        DataAccess.update(bulkDao);
        LOGGER.log(Level.INFO, "{0}.updateAdUserSecGroupSettings Completed", "AdUserProvisionApiImpl");
        return ADUserSecGroupSettingsList;
    }

    @Override
    public void removeAdUserSecGroupSettings(List<Long> groupIds, SecurityContext securityContext, HttpServletRequest httpServletRequest) throws DCAPIException {
        try {
            // The principal must be a DCUser. Any other type fails the cast, and the catch turns
            // that into the internal error.
            DCUser dcUser = (DCUser)securityContext.getUserPrincipal();
            LOGGER.log(Level.INFO, "{0}.removeAdUserSecGroupSettings starts for group ID : {1}", new Object[] { "AdUserProvisionApiImpl", groupIds });
            List<Map<String, Object>> userDetailsList = new ArrayList<>();
            SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("ADGroupUserMapping"));
            selectQuery.addSelectColumn(new Column("ADGroupUserMapping", "LOGIN_ID"));
            selectQuery.addSelectColumn(new Column("ADGroupUserMapping", "GROUP_ID"));
            // Selects the mapping rows whose group id is one of the given ids.
            Criteria criteria = new Criteria(new Column("ADGroupUserMapping", "GROUP_ID"), groupIds.toArray(), 8);
            selectQuery.setCriteria(criteria);
            DataObject adGroupUserDo = SyMUtil.getPersistenceLite().get(selectQuery);
            // With no mapping rows, the list stays empty, but bulkDeleteUsers is still called and
            // the group rows are still deleted.
            if (adGroupUserDo != null && !adGroupUserDo.isEmpty()) {
                Iterator<Row> iterator = adGroupUserDo.getRows("ADGroupUserMapping");
                while (iterator.hasNext()) {
                    Map<String, Object> loginIDMap;
                    Row loginIDRow = iterator.next();
                    Long loginID = (Long)loginIDRow.get("LOGIN_ID");
                    // The requesting user is kept and only marked as a manually added user
                    if (loginID.equals(dcUser.getLoginID())) {
                        UpdateQuery updateQuery = new UpdateQueryImpl("AaaUserDetails");
                        // The login id is translated to the user id, because AaaUserDetails is
                        // keyed by USER_ID.
                        updateQuery.setCriteria(new Criteria(new Column("AaaUserDetails", "USER_ID"), DMUserHandler.getUserIdForLoginId(loginID), 0));
                        updateQuery.setUpdateColumn("ADDED_TYPE", Integer.valueOf(0));
                        SyMUtil.getPersistence().update(updateQuery);
                        continue;
                    }
                    // Each entry passed to bulk deletion carries only loginID. A login mapped to
                    // several of the removed groups is listed once per mapping row.
                    loginIDMap = new HashMap<>();
                    loginIDMap.put("loginID", loginID);
                    userDetailsList.add(loginIDMap);
                }
            }
            LOGGER.log(Level.INFO, "{0}.removeAdUserSecGroupSettings : going to invoke bulkDeleteUsers() .. ", "AdUserProvisionApiImpl");
            // The sync settings owner performs the deletion. When no sync settings exist, null is
            // passed as the acting user.
            Optional<ADUserSyncSettings> adUserSyncSettingsOptional = getAdUserSyncSettings();
            com.me.ems.framework.uac.api.v1.model.User syncSettingsAdminUser = null;
            if (adUserSyncSettingsOptional.isPresent())
                syncSettingsAdminUser = DCCoreUserService.getInstance().getLoginDataForUser(adUserSyncSettingsOptional.get().getAddedBy());
            UacFactoryProvider.getUserAccountServiceObject().bulkDeleteUsers(userDetailsList, syncSettingsAdminUser, httpServletRequest);
            LOGGER.log(Level.INFO, "{0}.removeAdUserSecGroupSettings : bulkDeleteUsers() completed.. ", "AdUserProvisionApiImpl");
            // The group rows are deleted only after the user deletion returns, so a failed bulk
            // delete leaves the groups in place.
            criteria = new Criteria(new Column("ADSecurityGroup", "GROUP_ID"), groupIds.toArray(), 8);
            SyMUtil.getPersistence().delete(criteria);
            LOGGER.log(Level.INFO, "{0}.removeAdUserSecGroupSettings ends for group ID : {1}", new Object[] { "AdUserProvisionApiImpl", groupIds });
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in deleteADSecurityGroup ", e);
            // The original exception is only logged. Callers receive a generic internal error with
            // no cause.
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[0]);
        }
    }

    @Override
    public void addOrRemoveUsers(ADUserSyncSettings adUserSyncSettings, List<ADUserSecGroupSettings> adUserSecGroupSettingsList, Long dmDomainID) throws Exception {
        String functionName = "addOrRemoveUsers";
        startedLog(functionName);
        DataObject dataObject = ADUserSecGroupSettingsUtil.getAllAdSecurityGroup();
        Iterator it = dataObject.getRows("ADSecurityGroup");
        // The change set is computed against the GUIDs of all stored security groups, and not only
        // those in adUserSecGroupSettingsList.
        Set<String> guids = new HashSet<>(DBUtil.getColumnValuesAsList(it, "GUID"));
        Operation<ADUser> operation = ADSecGroupUserUtil.getUserChanges(adUserSyncSettings, guids, dmDomainID);
        // Action 1 deletes the removed users and action 2 disables them. Any other value leaves
        // set 1 untouched, so its users are still counted as removed in the summary mail.
        int userDeletionAction = adUserSyncSettings.getUserDeletionAction();
        com.me.ems.framework.uac.api.v1.model.User adUserSyncOwner = DCCoreUserService.getInstance().getLoginDataForUser(adUserSyncSettings.getAddedBy());
        if (userDeletionAction == 1) {
            removeUser(operation, adUserSyncOwner);
        } else if (userDeletionAction == 2) {
            disableUser(operation, adUserSyncOwner);
        }
        // The settings map is keyed by group GUID and is shared by the modification and addition
        // steps.
        Map<String, Map<String, Object>> userSettingsGuidMap = getUserSettings(adUserSecGroupSettingsList);
        modifyUser(operation, adUserSyncOwner, userSettingsGuidMap);
        // Additions run last. Users that fail are moved out of set 0 to sets 3 or 4 before the
        // mapping step below reads set 0.
        addUser(operation, adUserSyncSettings, userSettingsGuidMap);
        Set<ADUser> skippedUsers = operation.getOperationSet(3);
        for (ADUser adUser : skippedUsers) {
            // Only the empty-mail and user-conflict descriptions raise an alert here.
            // Duplicate-mail skips already raised theirs in addUser, and other descriptions raise
            // none.
            if (adUser.getDescription().equalsIgnoreCase("ems.admin.alerts.aduserprovision.users_skipped_empty_mail")) {
                AlertsUtil.getInstance().addAlert(AlertConstants.AUTOMATE_USER_SKIPPED, "ems.admin.alerts.aduserprovision.users_skipped_empty_mail", adUser
                        .getName());
            } else if (adUser.getDescription().equalsIgnoreCase("user_conflict")) {
                AlertsUtil.getInstance().addAlert(AlertConstants.AUTOMATE_USER_SKIPPED, "ems.admin.alerts.aduserprovision.users_skipped_duplicate_user", adUser
                        .getName());
            }
        }
        if (!operation.getOperationSet(0).isEmpty()) {
            Map<String, Long> guidAndAdSecGroupIdMapping = new HashMap<>();
            // Maps each group's object GUID to its group id, so an added user's group GUID can be
            // translated to the group id the mapping row needs.
            adUserSecGroupSettingsList.forEach(d -> {
                        Long l1 = guidAndAdSecGroupIdMapping.put(d.getObjectGUID(), d.getGroupId());
                    });
            dataObject = new WritableDataObject();
            // Uses the login id that addUser copied back onto each added user.
            for (ADUser adUser : operation.getOperationSet(0))
                ADSecGroupUserUtil.addADGroupUserMapping(dataObject, guidAndAdSecGroupIdMapping.get(adUser.getGroupGUID()), adUser
                        .getLoginId(), adUser.getObjGUID());
            // All mapping rows for the added users are written in one call.
            SyMUtil.getPersistenceLite().add(dataObject);
        }
        // Modified users have their existing mapping updated one by one through
        // ADSecGroupUserUtil, with the group id resolved the same way as for additions.
        if (!operation.getOperationSet(2).isEmpty()) {
            Map<String, Long> guidAndAdSecGroupIdMapping = new HashMap<>();
            adUserSecGroupSettingsList.forEach(d -> {
                        Long l1 = guidAndAdSecGroupIdMapping.put(d.getObjectGUID(), d.getGroupId());
                    });
            dataObject = new WritableDataObject();
            for (ADUser adUser : operation.getOperationSet(2))
                ADSecGroupUserUtil.updateADGroupUserMapping(guidAndAdSecGroupIdMapping
                        .get(adUser.getGroupGUID()), adUser.getLoginId());
        }
        // The license check runs after the additions, so the managed user count it reads includes
        // this pass.
        userLicenseAlertMail(adUserSyncOwner);
        userSyncSummaryMail(operation, adUserSyncOwner);
        updateSecGroupChanges(adUserSecGroupSettingsList);
        completedLog(functionName);
    }

    /**
     * Disables every user in set 1 whose account status is 0. Set 1 is then rebuilt to hold only
     * the users whose disable call returned status 2. A user whose status is not 0, or whose
     * disable fails or throws, is dropped from set 1 and is not counted as removed.
     */
    public void disableUser(Operation<ADUser> operation, com.me.ems.framework.uac.api.v1.model.User adUserSyncOwner) throws Exception {
        Set<ADUser> removedUsers = operation.getOperationSet(1);
        Set<ADUser> removedData = new HashSet<>();
        for (ADUser removedUser : removedUsers) {
            try {
                // Users whose account status is not 0 are neither disabled nor kept in set 1.
                int accountStatus = DMUserHandler.getAAAAccountStatusForLoginID(removedUser.getLoginId());
                if (accountStatus == 0) {
                    Map<String, Object> result = UserActionFactoryProvider.getUserActionServiceObject().disableUserAccount(removedUser.getLoginId(), adUserSyncOwner, null);
                    // The status is compared with Integer 2 through equals. A missing status key
                    // would throw here, which the catch below logs.
                    if (result.get("status").equals(2)) {
                        removedData.add(removedUser);
                        AlertsUtil.getInstance().addAlert(AlertConstants.AUTOMATE_USER_DELETION, "ems.user.security.account_suspend_by_admin", removedUser.getName());
                    }
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while disabling user", e);
            }
        }
        // Only the users that were actually disabled remain in the removal set
        operation.reset(1);
        for (ADUser adUser : removedData)
            operation.addOperation(1, adUser).setOperation(1);
    }

    @Override
    public Map<String, Object> syncNow() throws Exception {
        Map<String, Object> syncResult = new HashMap<>();
        Optional<ADUserSyncSettings> adUserSyncSettingsOptional = getAdUserSyncSettings();
        // Both settings are read before the start log, so an exception while reading them leaves
        // no start entry.
        Optional<List<ADUserSecGroupSettings>> adUserSecGroupSettingsOptional = getAdUserSecGroupsSettings();
        String functionName = "syncNow";
        startedLog(functionName);
        if (!adUserSyncSettingsOptional.isPresent()) {
            LOGGER.log(Level.INFO, "{0}.{1} adUserSyncSettings is not configured, Done.", new Object[] { "AdUserProvisionApiImpl", functionName });
            syncResult.put("isADUserSyncConfigured", Boolean.valueOf(false));
            syncResult.put("error", Boolean.valueOf(true));
            return syncResult;
        }
        // An in-progress status ends the call without queuing a second task.
        if (adUserSyncSettingsOptional.get().getCurrentSyncStatus() == ADUserProvisionFWConstant.SyncSettings.SyncStatus.IN_PROGRESS) {
            LOGGER.log(Level.INFO, "{0}.{1} Sync already in progress, Done.", new Object[] { "AdUserProvisionApiImpl", functionName });
            syncResult.put("currentSyncStatus", ADUserProvisionFWConstant.SyncSettings.SyncStatus.IN_PROGRESS.toString());
            syncResult.put("error", Boolean.valueOf(true));
            return syncResult;
        }
        // Missing or empty group settings are only logged. The task is still queued.
        if (!adUserSecGroupSettingsOptional.isPresent()) {
            LOGGER.log(Level.INFO, "{0}.{1} adUserSecGroupSettings is not configured.", new Object[] { "AdUserProvisionApiImpl", functionName });
        } else if (adUserSecGroupSettingsOptional.get().isEmpty()) {
            LOGGER.log(Level.INFO, "{0}.{1} adUserSecGroupSettings is empty.", new Object[] { "AdUserProvisionApiImpl", functionName });
        }
        HashMap taskInfoMap = new HashMap<>();
        taskInfoMap.put("taskName", "ADUserSyncTask");
        taskInfoMap.put("schedulerTime", Long.valueOf(System.currentTimeMillis()));
        Properties properties = new Properties();
        // When the user management parameter is set, its value becomes the single property key set
        // to true. Otherwise the property initiateIdpsSync is set.
        String adUserProvisionSyncOptions = UserMgmtUtil.getUserMgmtParameter("AdUserProvisionSyncTaskOptions");
        if (adUserProvisionSyncOptions != null) {
            properties.put(adUserProvisionSyncOptions, Boolean.valueOf(true));
        } else {
            properties.put("initiateIdpsSync", Boolean.valueOf(true));
        }
        // Runs the task class on the adminPool thread pool. This method does not wait for it to
        // finish.
        ApiFactoryProvider.getSchedulerAPI().executeAsynchronously("com.adventnet.sym.server.admin.task.ADUserSyncTask", taskInfoMap, properties, "adminPool");
        completedLog(functionName);
        return syncResult;
    }

    @Override
    public void userSyncSummaryMail(Operation operation, User adUserSyncOwner) throws Exception {
        Set<ADUser> addedUsers = operation.getOperationSet(0);
        int maxUserCount = getADUserSyncActionCount("MAX_USER_ADDED_COUNT");
        Set<ADUser> removedUsers = operation.getOperationSet(1);
        Set<ADUser> modifiedUsers = operation.getOperationSet(2);
        // The same map is reused for all three maxima. A later save also carries any maximum put
        // into it earlier in this call.
        Map data = new HashMap();
        // A new maximum is stored only when this pass exceeds the stored one. For example, with 4
        // stored and 7 added, 7 is saved; with 4 stored and 3 added, nothing changes for that key.
        if (maxUserCount < addedUsers.size()) {
            data.put("MAX_USER_ADDED_COUNT", addedUsers.size());
            UserMgmtUtil.addOrUpdateUserMgmtParameters(data);
        }
        maxUserCount = getADUserSyncActionCount("MAX_USER_DELETED_COUNT");
        if (maxUserCount < removedUsers.size()) {
            data.put("MAX_USER_DELETED_COUNT", removedUsers.size());
            UserMgmtUtil.addOrUpdateUserMgmtParameters(data);
        }
        maxUserCount = getADUserSyncActionCount("OverallOperationPerformedCount");
        // The overall count adds sets 0, 1 and 2. For example, 2 added, 1 removed and 3 modified
        // give 6.
        if (maxUserCount < addedUsers.size() + modifiedUsers.size() + removedUsers.size()) {
            data.put("OverallOperationPerformedCount", Integer.valueOf(removedUsers.size() + addedUsers.size() + modifiedUsers.size()));
            UserMgmtUtil.addOrUpdateUserMgmtParameters(data);
        }
        String functionName = "userSyncSummaryMail";
        LOGGER.entering("AdUserProvisionApiImpl", functionName);
        startedLog(functionName);
        // The maxima above are saved even when no mail server is configured.
        if (!ApiFactoryProvider.getMailSettingAPI().isMailServerConfigured()) {
            LOGGER.log(Level.WARNING, "{0}.{1} mail server not configured.", new Object[] { "AdUserProvisionApiImpl", functionName });
            return;
        }
        NotificationPolicy notificationPolicy = (new NotificationPolicyServiceImpl()).getNotificationPolicyDetails();
        NotificationEventsModel notificationEventsModel = notificationPolicy.getNotificationEvents();
        if (!notificationEventsModel.isAdUserSyncPerformed()) {
            LOGGER.log(Level.INFO, "Notification policy not configured for AD User Sync summary alert");
            return;
        }
        List<String> notifyAdminMails = notificationPolicy.getNotificationMails();
        for (String adminMail : notifyAdminMails) {
            Properties alertProps = new Properties();
            addedUsers = operation.getOperationSet(0);
            Set<ADUser> skippedUsers = operation.getOperationSet(3);
            Set<ADUser> error = operation.getOperationSet(4);
            Long eventCode = ADUserProvisionFWConstant.UserAlert.AD_USER_PROVISION_SYNC_SUMMARY;
            // When every set is empty, the up-to-date event is used and the sync time is added to
            // the template.
            if (addedUsers.size() == 0 && removedUsers.size() == 0 && modifiedUsers.size() == 0 && skippedUsers.size() == 0 && error.size() == 0) {
                eventCode = ADUserProvisionFWConstant.UserAlert.AD_USER_PROVISION_SYNC_SUMMARY_UPTO_DATE;
                alertProps.put("$sync_date_and_time$", Utils.getTime(Long.valueOf(System.currentTimeMillis())));
            }
            // Modified users and errors affect only the choice of event. The template receives the
            // added, deleted and skipped counts.
            alertProps.put("$add_count$", Integer.valueOf(addedUsers.size()));
            alertProps.put("$deleted_count$", Integer.valueOf(removedUsers.size()));
            alertProps.put("$skipped_count$", Integer.valueOf(skippedUsers.size()));
            alertProps.put("$successful_sync_time$", Utils.getTime(Long.valueOf(System.currentTimeMillis())));
            alertProps.put("$product_name$", ProductUrlLoader.getInstance().getValue("displayname"));
            alertProps.put("$syncAlertsURL$", com.me.devicemanagement.onpremise.server.util.SyMUtil.getServerBaseUrlForMail().concat("/webclient#/uems/admin/alerts"));
            alertProps.put("$SyncSummaryI18NSubject$", I18N.getMsg("ems.admin.alerts.aduserprovision.sync_summary_subject", new Object[] { ProductUrlLoader.getInstance().getValue("displayname") }));
            alertProps.put("$device.domainname$", I18N.getMsg("dc.admin.common.ADMIN", new Object[0]));
            alertProps.put("$product_name_admin$", I18N.getMsg("ems.admin.alerts.product_name_admin", new Object[] { ProductUrlLoader.getInstance().getValue("displayname") }));
            TemplatesUtil templatesUtil = new TemplatesUtil();
            try {
                // The alert is raised for the current customer and the sync owner's user id.
                // adUserSyncOwner must not be null here.
                AlertDetails alertDetails = new AlertDetails(eventCode, CustomerInfoUtil.getInstance().getCustomerId(), adUserSyncOwner
                        .getUserID(), false);
                alertDetails.alertProps = alertProps;
                alertDetails.mediumID = templatesUtil.getMediumIdByName("EMAIL");
                EmailAlertsHandler emailAlertsHandler = new EmailAlertsHandler();
                HashMap<String, Object> alertData = emailAlertsHandler.constructAlertData(alertDetails);
                HashMap<String, String> mailImages = new HashMap<>();
                mailImages.put("OrgLogo", CustomerInfoUtil.getInstance().getLogoPath(CustomerInfoUtil.getInstance().getCustomerId()));
                // The tick image is attached inline only to the up-to-date mail. The organization
                // logo is attached to both kinds.
                if (eventCode == ADUserProvisionFWConstant.UserAlert.AD_USER_PROVISION_SYNC_SUMMARY_UPTO_DATE)
                    mailImages.put("aduser", DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator + "images" + File.separator + "adUserProvisioning" +
                            File.separator + "tick.jpg");
                org.json.JSONObject inlineObj = new org.json.JSONObject();
                inlineObj.put("InlineImages", mailImages);
                alertData.put("additionalParams", inlineObj);
                alertData.put("quickSend", Boolean.valueOf(true));
                DMSecurityLogger.info(LOGGER, CoreUserUtil.class.getName(), "sendAlertMail", "sending mail alert with data: {0}", alertData);
                // Each address gets its own mail, built from fresh properties in each loop
                // iteration.
                HashMap result = emailAlertsHandler.sendAlert(adminMail, alertData);
                LOGGER.log(Level.INFO, "Alert sent for AlertType {0}", eventCode);
                LOGGER.log(Level.INFO, "{0}.{1} Alert mail response {2}", new Object[] { "AdUserProvisionApiImpl", functionName, result });
            } catch (Exception ex) {
                // The failure is logged per address, and the loop goes on to the next one.
                LOGGER.log(Level.WARNING, "Exception while sending mail for Alert type = " + eventCode, ex);
            }
        }
        completedLog(functionName);
    }

    @Override
    public void userLicenseAlertMail(com.me.ems.framework.uac.api.v1.model.User adUserSyncOwner) throws Exception {
        String functionName = "userLicenseAlertMail";
        LOGGER.entering("AdUserProvisionApiImpl", functionName);
        startedLog(functionName);
        if (!ApiFactoryProvider.getMailSettingAPI().isMailServerConfigured()) {
            LOGGER.log(Level.WARNING, "{0}.{1} mail server not configured.", new Object[] { "AdUserProvisionApiImpl", functionName });
            return;
        }
        Map licenseDetails = LicenseOpFactoryProvider.getLicenseOpServiceObject().getLicenseDetails();
        if (!licenseDetails.containsKey("users")) {
            LOGGER.log(Level.WARNING, "{0}.{1} license Users details not found.", new Object[] { "AdUserProvisionApiImpl", functionName });
            return;
        }
        licenseDetails = (Map)licenseDetails.get("users");
        if (!licenseDetails.containsKey("purchased")) {
            LOGGER.log(Level.WARNING, "{0}.{1} license purchased Users details not found.", new Object[] { "AdUserProvisionApiImpl", functionName });
            return;
        }
        Object purchasedObj = licenseDetails.get("purchased");
        // When the managed count is absent, 1 is used in the calculation.
        int activeUsersCount = licenseDetails.containsKey("managed") ? ((Integer)licenseDetails.get("managed")).intValue() : 1;
        // A non-numeric purchased value is treated as unlimited
        int purchasedCount = (purchasedObj instanceof String) ? Integer.MAX_VALUE : ((Integer)purchasedObj).intValue();
        // Integer division truncates. With 95 managed and 100 purchased, the result is 95, so the
        // limit alert is sent. With 90 of 100, the result is exactly 90, so no mail is sent. A
        // String purchased value divides by Integer.MAX_VALUE and gives 0.
        int usedPercent = activeUsersCount * 100 / purchasedCount;
        if (usedPercent <= 90) {
            LOGGER.log(Level.INFO, "No need to trigger license alert mail.");
            return;
        }
        NotificationPolicy notificationPolicy = (new NotificationPolicyServiceImpl()).getNotificationPolicyDetails();
        NotificationEventsModel notificationEventsModel = notificationPolicy.getNotificationEvents();
        // Usage above 90 percent sends nothing unless the policy enables the license limit event.
        if (!notificationEventsModel.isUserLicenseLimitReached()) {
            LOGGER.log(Level.INFO, "Notification policy not configured for user license limit alert");
            return;
        }
        List<String> notifyAdminMails = notificationPolicy.getNotificationMails();
        for (String adminEmail : notifyAdminMails) {
            Properties alertProps = new Properties();
            // By default, the mail states the 90 percent threshold.
            alertProps.put("$user_up_n_percent_license_users_content$", I18N.getMsg("ems.admin.alerts.used_up_n_percent_user_license_limit", new Object[] { Integer.valueOf(90) }));
            Long eventCode = ADUserProvisionFWConstant.UserAlert.LICENSE_LIMIT_ALERT;
            // Only a result of exactly 100 selects the limit-reached event, its content and its
            // image. For example, 95 or 120 keep the 90 percent variant.
            if (usedPercent == 100) {
                eventCode = ADUserProvisionFWConstant.UserAlert.LICENSE_LIMIT_REACHED_ALERT;
                alertProps.put("$user_up_n_percent_license_users_content$", I18N.getMsg("ems.admin.alerts.used_up_n_percent_user_license_limit", new Object[] { Integer.valueOf(100) }));
            }
            alertProps.put("$registered_users_count$", Integer.valueOf(activeUsersCount));
            alertProps.put("$purchased_user_license_count$", Integer.valueOf(purchasedCount));
            alertProps.put("$license_buy_url$", I18N.getMsg(ProductUrlLoader.getInstance().getValue("store_url"), new Object[0]));
            alertProps.put("$product_name_admin$", I18N.getMsg("ems.admin.alerts.product_name_admin", new Object[] { ProductUrlLoader.getInstance().getValue("displayname") }));
            alertProps.put("$product_name$", ProductUrlLoader.getInstance().getValue("displayname"));
            alertProps.put("$device.domainname$", I18N.getMsg("dc.admin.common.ADMIN", new Object[0]));
            TemplatesUtil templatesUtil = new TemplatesUtil();
            try {
                AlertDetails alertDetails = new AlertDetails(eventCode, CustomerInfoUtil.getInstance().getCustomerId(), adUserSyncOwner
                        .getUserID(), false);
                alertDetails.alertProps = alertProps;
                alertDetails.mediumID = templatesUtil.getMediumIdByName("EMAIL");
                EmailAlertsHandler emailAlertsHandler = new EmailAlertsHandler();
                HashMap<String, Object> alertData = emailAlertsHandler.constructAlertData(alertDetails);
                HashMap<String, String> mailImages = new HashMap<>();
                mailImages.put("OrgLogo", CustomerInfoUtil.getInstance().getLogoPath(CustomerInfoUtil.getInstance().getCustomerId()));
                // The inline image depends on the same exact-100 test: aduserpic.jpg at 100 and
                // aduserpic1.jpg otherwise.
                mailImages.put("aduser", (usedPercent == 100) ? (DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator + "images" + File.separator + "adUserProvisioning" +
                        File.separator + "aduserpic.jpg") : (DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator + "images" + File.separator + "adUserProvisioning" +
                        File.separator + "aduserpic1.jpg"));
                org.json.JSONObject inlineObj = new org.json.JSONObject();
                inlineObj.put("InlineImages", mailImages);
                alertData.put("additionalParams", inlineObj);
                alertData.put("quickSend", Boolean.valueOf(true));
                // The subject is set for 90 and replaced for 100, using the product name, whereas
                // the body uses the display name.
                alertData.put("subject", I18N.getMsg("ems.admin.alerts.aduserprovision.license_alert_subject", new Object[] { ProductUrlLoader.getInstance().getValue("productname"), Integer.valueOf(90) }));
                if (usedPercent == 100)
                    alertData.put("subject", I18N.getMsg("ems.admin.alerts.aduserprovision.license_alert_subject", new Object[] { ProductUrlLoader.getInstance().getValue("productname"), Integer.valueOf(100) }));
                DMSecurityLogger.info(LOGGER, CoreUserUtil.class.getName(), "sendAlertMail", "sending mail alert with data: {0}", alertData);
                HashMap result = emailAlertsHandler.sendAlert(adminEmail, alertData);
                LOGGER.log(Level.INFO, "Alert sent for AlertType {0}", eventCode);
                LOGGER.log(Level.INFO, "{0}.{1} Alert mail response {2}", new Object[] { "AdUserProvisionApiImpl", functionName, result });
            } catch (Exception ex) {
                LOGGER.log(Level.WARNING, "Exception while sending mail for Alert type = " + eventCode, ex);
            }
        }
        completedLog(functionName);
    }

    @Override
    public Map addOrUpdateADUserSyncSettingsPreCheck(ADUserSyncSettings adUserSyncSettings, List<String> selectedGroupsGUID) throws Exception {
        Map<String, Object> response = new HashMap<>();
        // When both the addition action and the deletion action are 0, nothing would be
        // provisioned, so the check passes at once with a message saying so.
        if (adUserSyncSettings.getUserAdditionAction() == 0 && adUserSyncSettings.getUserDeletionAction() == 0) {
            response.put("isLicenseAvailable", Boolean.valueOf(true));
            response.put("preCheckSucceeded", Boolean.valueOf(true));
            response.put("message", I18N.getMsg("ems.user.uac.aduserprovision.precheck_no_options_selected", new Object[0]));
            return response;
        }
        DataObject dataObject = ADUserSecGroupSettingsUtil.getAllAdSecurityGroup();
        Iterator it = dataObject.getRows("ADSecurityGroup");
        // Removes the GUIDs of groups that are already stored. For example, a selection of [A, B]
        // with stored [A] leaves [B] as the new groups.
        List<String> selectedGroup = new ArrayList<>(selectedGroupsGUID);
        if (it.hasNext()) {
            List<String> guids = new ArrayList<>(DBUtil.getColumnValuesAsList(it, "GUID"));
            selectedGroup.removeAll(guids);
        }
        // When no new group is selected, the check passes with no message and no user diff is
        // computed.
        if (selectedGroup.isEmpty()) {
            response.put("isLicenseAvailable", Boolean.valueOf(true));
            response.put("preCheckSucceeded", Boolean.valueOf(true));
            return response;
        }
        try {
            // The diff is computed against all selected GUIDs, including groups already stored,
            // with no domain id.
            Operation<ADUser> diff = ADSecGroupUserUtil.getUserChanges(adUserSyncSettings, new HashSet<>(selectedGroupsGUID), null);
            Set<ADUser> skippedUser = diff.getOperationSet(3);
            int skippedDueToInSuffLicense = 0;
            for (ADUser adUser : skippedUser) {
                if (adUser.getDescription().equalsIgnoreCase("desktopcentral.admin.license_limit_exceed"))
                    skippedDueToInSuffLicense++;
            }
            // Only skips described as exceeding the license limit make the check fail. Other skip
            // reasons are ignored here.
            if (skippedDueToInSuffLicense > 0) {
                String techniciansCount = LicenseProvider.getGeneralLicenseAPI().getNoOfTechnicians();
                int noOfTechnicians = Integer.parseInt(techniciansCount);
                int loginUserCount = DMUserHandler.getUsersCountWithLogin();
                response.put("isLicenseAvailable", Boolean.valueOf(false));
                response.put("preCheckSucceeded", Boolean.valueOf(false));
                // The free license count in the message is technicians minus users with a login.
                // For example, 10 technicians and 7 login users give 3.
                response.put("message", I18N.getMsg("ems.user.uac.aduserprovision.license_precheck_failed", new Object[] { Integer.valueOf(skippedDueToInSuffLicense), ProductUrlLoader.getInstance().getValue("displayname"), Integer.valueOf(noOfTechnicians - loginUserCount), I18N.getMsg(ProductUrlLoader.getInstance().getValue("store_url"), new Object[0]) }));
                return response;
            }
            response.put("isLicenseAvailable", Boolean.valueOf(true));
            response.put("preCheckSucceeded", Boolean.valueOf(true));
            // The success message lists the sizes of sets 0, 1 and 2, in that order.
            response.put("message", I18N.getMsg("ems.user.uac.aduserprovision.precheck_success", new Object[] { diff.getOperationSet(0).size(), Integer.valueOf(diff.getOperationSet(1).size()), Integer.valueOf(diff.getOperationSet(2).size()), ProductUrlLoader.getInstance().getValue("displayname") }));
            return response;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "addOrUpdateADUserSyncSettingsPreCheck : pre check failed due to exception", e);
            throw e;
        }
    }

    @Override
    public Map<String, Object> initiateADGroupSync(String domainName) throws Exception {
        Map<String, Object> response = new HashMap<>();
        Long domainID = ADUserSecGroupSettingsUtil.getDMDomainID(domainName);
        DomainModel domainModel = DMDomainDataHandler.getDmDomainById(domainID);
        List<Integer> syncObjects = DMDomainSyncDetailsDataHandler.getObjectTypesToBeSynced(domainID).getSyncObjectTypes();
        // The sync object types are replaced with the set {2, 7}, and the handler is called with a
        // true flag.
        if (!syncObjects.contains(Integer.valueOf(7)))
            DMDomainSyncDetailsDataHandler.addOrUpdateDirectorySyncSettings(domainModel, new HashSet(Arrays.asList(new Integer[] { Integer.valueOf(2), Integer.valueOf(7) })), Boolean.valueOf(true), false);
        // The fetch status is turned into text and parsed back to an integer only when that text
        // is not empty.
        String syncStatusStr = String.valueOf((Object) DMDomainSyncDetailsDataHandler.getDMdomainSyncDetail(domainID, "FETCH_STATUS"));
        Integer syncStatus = null;
        if (!SyMUtil.isStringEmpty(syncStatusStr))
            syncStatus = Integer.valueOf(syncStatusStr);
        LOGGER.log(Level.INFO, "{0} current sync status : {1}", new Object[] { domainName, DirectoryUtil.getSyncStatusInString(syncStatus) });
        boolean status = false;
        // Statuses 941 and 951 are reported as in progress without starting another sync.
        if (syncStatus != null)
            if (syncStatus.intValue() == 941 || syncStatus.intValue() == 951) {
                response.put("isGroupSyncInProgress", Boolean.valueOf(true));
            } else {
                // The reported flag is the boolean returned by syncDomain. "Sync Initiated" is
                // added whatever that value is.
                status = DirectoryUtil.syncDomain(domainModel, true);
                response.put("isGroupSyncInProgress", Boolean.valueOf(status));
                response.put("message", "Sync Initiated");
            }
        return response;
    }

    @Override
    public Map<String, Object> fetchADGroupSyncStatus(String domainName) throws Exception {
        Map<String, Object> response = new HashMap<>();
        Long domainId = ADUserSecGroupSettingsUtil.getDMDomainID(domainName);
        DMDomainDataHandler.getDmDomainById(domainId);
        String syncStatusStr = String.valueOf((Object) DMDomainSyncDetailsDataHandler.getDMdomainSyncDetail(domainId, "FETCH_STATUS"));
        Integer syncStatus = null;
        if (!SyMUtil.isStringEmpty(syncStatusStr))
            syncStatus = Integer.valueOf(syncStatusStr);
        LOGGER.log(Level.INFO, "{0} current sync status : {1}", new Object[] { domainName, DirectoryUtil.getSyncStatusInString(syncStatus) });
        if (syncStatus != null)
            if (syncStatus.intValue() == 941 || syncStatus.intValue() == 951 || syncStatus.intValue() == 931) {
                response.put("isGroupSyncInProgress", Boolean.valueOf(true));
                response.put("message", I18N.getMsg("dc.admin.som.ad_synch_requested", new Object[0]));
            } else if (syncStatus.intValue() == 921) {
                response.put("isGroupSyncInProgress", Boolean.valueOf(false));
                response.put("isUpdateSuccess", Boolean.valueOf(true));
                response.put("lastSyncTime", Utils.getTime((Long)DMDomainSyncDetailsDataHandler.getDMdomainSyncDetail(domainId, "LAST_SUCCESSFUL_SYNC")));
                response.put("message", DirectoryUtil.getSyncStatusInString(syncStatus));
            } else if (syncStatus.intValue() == 901 || syncStatus.intValue() == 911) {
                response.put("isGroupSyncInProgress", Boolean.valueOf(false));
                response.put("isUpdateSuccess", Boolean.valueOf(false));
                response.put("lastSyncTime", Utils.getTime((Long)DMDomainSyncDetailsDataHandler.getDMdomainSyncDetail(domainId, "LAST_SUCCESSFUL_SYNC")));
                response.put("message", DirectoryUtil.getSyncStatusInString(syncStatus));
            }
        return response;
    }

    @Override
    public int getActiveUsersCount() {
        return DMUserHandler.getUsersCountWithLogin();
    }

    @Override
    public void addAlert(String userName, String domainName, String mailID, int operation, int reason) {
        if (operation == 3 && reason == 0)
            AlertsUtil.getInstance().addAlert(AlertConstants.AUTOMATE_USER_SKIPPED, "ems.admin.alerts.aduserprovision.users_skipped_insufficient_license", userName);
    }

    /**
     * Creates the sync scheduler from the sync settings, enables it, and writes its next execution
     * time onto the settings object so the caller can save it.
     */
    private void addOrUpdateAdUserSyncScheduler(ADUserSyncSettings adUserSyncSettings) throws Exception {
        HashMap<String, Object> schedulerProps = new HashMap<>();
        String functionName = "addOrUpdateAdUserSyncScheduler";
        startedLog(functionName);
        // The first run is the next occurrence of the configured start time in the configured
        // zone.
        Timestamp startDateTime = calculateNextScheduleTime(adUserSyncSettings.getSyncStartTime(), adUserSyncSettings.getTimeZone());
        LOGGER.log(Level.INFO, "{0}.{1} startDateTime:{2}.", new Object[] { "AdUserProvisionApiImpl", functionName, startDateTime });
        schedulerProps.put("workEngineId", "DesktopCentral");
        schedulerProps.put("operationType", String.valueOf(95009));
        schedulerProps.put("workflowName", "ADUserSyncWorkflow");
        schedulerProps.put("schedulerName", "ADUserSyncScheduler");
        schedulerProps.put("taskName", "ADUserSyncTask");
        schedulerProps.put("className", "com.adventnet.sym.server.admin.task.ADUserSyncTask");
        schedulerProps.put("description", "AD User Sync scheduler");
        schedulerProps.put("owner", ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName());
        // The schedule is hourly, repeating every sync-frequency hours from the start date. For
        // example, a frequency of 6 with a start of 02:00 runs at 02:00, 08:00, 14:00 and 20:00.
        schedulerProps.put("schType", "Hourly");
        schedulerProps.put("timePeriod", adUserSyncSettings.getSyncFrequency());
        schedulerProps.put("startDate", startDateTime);
        schedulerProps.put("unitOfTime", "hours");
        schedulerProps.put("timeZone", adUserSyncSettings.getTimeZone());
        LOGGER.log(Level.INFO, "{0}.{1} : Setting sync start time as {2}", new Object[] { "AdUserProvisionApiImpl", functionName, adUserSyncSettings.getSyncStartTime() });
        SchedulerProviderInterface schedulerAPI = ApiFactoryProvider.getSchedulerAPI();
        // The scheduler is created with the same name that deleteAdUserSyncSettings removes and
        // that the next-time lookup below queries.
        schedulerAPI.createScheduler(schedulerProps);
        schedulerAPI.setSchedulerState(SchedulerConstants.ENABLE.booleanValue(), "ADUserSyncScheduler");
        // Set after enabling, so the time read back is the enabled scheduler's next run.
        adUserSyncSettings.setNextSyncTime(schedulerAPI.getNextExecutionTimeForSchedule("ADUserSyncScheduler"));
        completedLog(functionName);
    }

    // Returns the next occurrence of the start time in the user's zone, converted to the system zone
    private Timestamp calculateNextScheduleTime(String startTime, String userDefinedZoneId) {
        // The hour, minute and second of the start time are read separately and rebuilt into a
        // LocalTime in the user's zone.
        int hours = Utils.getHourOfTime(startTime);
        int minutes = Utils.getMinuteOfTime(startTime);
        int seconds = Utils.getSecondOfTime(startTime);
        ZoneId userDefinedZone = ZoneId.of(userDefinedZoneId);
        // Today's date is taken in the user's zone, not in the server's zone.
        ZonedDateTime userStartTime = ZonedDateTime.of(LocalDate.now(userDefinedZone), LocalTime.of(hours, minutes, seconds), userDefinedZone);
        ZonedDateTime startDateTime = userStartTime;
        // A start time already passed today moves to tomorrow. For example, a start of 02:00 when
        // it is 10:00 in that zone becomes 02:00 tomorrow. An exactly equal time stays today.
        int isStartTimeBehind = userStartTime.compareTo(ZonedDateTime.now(userDefinedZone));
        if (isStartTimeBehind < 0)
            startDateTime = userStartTime.plusDays(1L);
        // The instant is converted to the system default zone before the zone is dropped, so the
        // Timestamp holds server-local wall time.
        startDateTime = startDateTime.withZoneSameInstant(ZoneId.systemDefault());
        return Timestamp.valueOf(startDateTime.toLocalDateTime());
    }
}
