/*
 * Gathers user-account and access-control usage statistics into a Properties map for a tracker.
 * Each call to getTrackerProperties rebuilds the data. updateUACProperties resets two shared
 * accumulators and runs a fixed sequence of collectors, each reading from the persistence layer,
 * configuration parameters or helper utilities. It then serializes the shared JSON into
 * DCUser_Details and adds technician counts per role tier for two modules. Most collectors catch
 * and log their own exceptions, so one failed metric only leaves its keys out; a few steps let
 * exceptions reach the single outer catch, which stops the rest of the sequence.
 */
package com.adventnet.sym.server.medc;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.saml.api.v1.service.SamlIDPService;
import com.me.dc.saml.core.SamlUtil;
import com.me.devicemanagement.framework.server.authentication.UserMgmtUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.onpremise.server.authentication.DMOnPremiseUserUtil;
import com.me.devicemanagement.onpremise.server.metrack.METrackerUACUtil;
import com.me.devicemanagement.onpremise.server.metrack.METrackerUtil;
import com.me.devicemanagement.onpremise.server.twofactor.TwoFactorAction;
import com.me.ems.framework.featureflags.UMFlags;
import com.me.ems.framework.personalization.core.PersonalizationUtil;
import com.me.ems.framework.uac.aduserprovision.ADUserProvisionAPI;
import com.me.ems.framework.uac.aduserprovision.model.ADUserSyncSettings;
import com.me.ems.framework.uac.api.v1.CoreUserAccountPolicyUtil;
import com.me.ems.framework.uac.api.v1.model.NotificationPolicy;
import com.me.ems.framework.uac.api.v1.service.NotificationPolicyServiceImpl;
import com.me.ems.framework.uac.api.v1.service.UserAccountPolicyServiceImpl;
import com.me.ems.onpremise.security.securitysettings.SecuritySettingsUtil;

import java.sql.Connection;
import java.util.ArrayList;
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

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An instance keeps the accumulators below between calls, so each call to getTrackerProperties
 * replaces what the previous call collected.
 */
public class MEDCTrackerUACImpl implements MEDCTracker {

    /**
     * Holds the count returned by METrackerUACUtil.trackuserCreateRoleDetails during the latest
     * run; it is written out as User_Create_Role.
     */
    int userCreateRoleCount = 0;
    /**
     * Shared accumulator that most track methods write into; it is serialized once, into
     * DCUser_Details, near the end of updateUACProperties.
     */
    JSONObject dcUserDetailsJSON = new JSONObject();
    /**
     * The result map that getTrackerProperties hands back; most collectors store JSON text through
     * setProperty, while trackSessionInvalidatorUsage and addAPIKeyMgmtDetails store raw objects
     * through put.
     */
    private Properties uacTrackerProperties = new Properties();// UAC Params
    // Stores Data

    private Logger logger = Logger.getLogger("METrackLog");
    private String sourceClass = "MEDCUACImpl";

    /**
     * Logs the start, then rebuilds and returns the property map, so every query below runs again
     * on each call.
     */
    @Override
    public Properties getTrackerProperties() {
        SyMLogger.info(logger, sourceClass, "getProperties", "UAC params implementation starts...");

        return getUACTrackerProperties();
    }

    /**
     * Runs the full collection and returns the field itself, not a copy.
     */
    private Properties getUACTrackerProperties() {
        updateUACProperties();

        return uacTrackerProperties;
    }

    // Get the UAC Tracker Details
    private void updateUACProperties() {
        // Everything runs under one try, so an exception that escapes a collector skips every
        // later step and leaves the properties partly filled; addSAMLUsage declares throws
        // Exception, and trackUserManagedComputerCount builds its query outside its own try.
        try {
            // Purge old data
            if (!uacTrackerProperties.isEmpty()) {
                uacTrackerProperties = new Properties();
            }
            // Resetting the JSON accumulator keeps keys from an earlier run, such as ones a
            // collector writes only conditionally, from carrying over.
            if (dcUserDetailsJSON.length() != 0) {
                dcUserDetailsJSON = new JSONObject();
            }
            // Each collector writes distinct keys, but every one that writes dcUserDetailsJSON
            // must run before DCUser_Details is serialized below.
            trackUserDetails();
            trackUserAccountPolicy();
            trackNotificationPolicy();
            trackAdUserProvisioningFeatureUsage();
            trackStaticGroupSupportFeatureUsage();
            trackLoginDetails();
            trackSDPUserDetails();
            // Kept in the field and written out after the JSON snapshot rather than inside it.
            userCreateRoleCount = METrackerUACUtil.trackuserCreateRoleDetails();
            trackCGMappedUserDetails();
            trackROMappedUserDetails();
            trackMSPUserDetails();
            trackUserManagedComputerCount();
            trackProfilePictureUsage();
            trackSessionTimeOutDetails();
            trackPasswordProfile();
            trackSessionInvalidatorUsage();
            addSAMLUsage();
            addDomainListingDetails();
            addAPIKeyMgmtDetails();

            // The full localization JSON goes out as its own property; only its nonEnglishUsers
            // value is copied, as a string, into the user details.
            JSONObject localisationJson = METrackerUACUtil.getLocalizationDetails();
            uacTrackerProperties.setProperty("Localization_Details", localisationJson.toString());
            if (localisationJson.get("nonEnglishUsers") != null) {
                dcUserDetailsJSON.put("NonEngUser",
                        String.valueOf(localisationJson.get("nonEnglishUsers")));
            }
            // The role-mapping counts are stored as strings, like the counts trackUserDetails
            // writes.
            dcUserDetailsJSON.put("DefaultRoleMappedUsers",
                    String.valueOf(METrackerUACUtil.getDefaultRoleMapperUserCount()));
            dcUserDetailsJSON.put("CustomRoleMappedUsers",
                    String.valueOf(METrackerUACUtil.getCustomRoleMappedUserCount()));
            // Takes the snapshot of dcUserDetailsJSON, so a put made after this point would not
            // reach the output; any new collector that writes the accumulator must be called
            // above.
            uacTrackerProperties.setProperty("DCUser_Details", dcUserDetailsJSON.toString());
            uacTrackerProperties.setProperty("User_Create_Role",
                    String.valueOf(userCreateRoleCount));
            // getRoleWiseTechCounts returns Integer values under moduleName plus _Admin, _Write
            // and _Read. If its query fails, the table is empty, get returns null, toString
            // throws, and the outer catch ends the run at this step.
            Hashtable patchProps = getRoleWiseTechCounts("PatchMgmt");
            uacTrackerProperties.setProperty("Patch_Admin_Tech_Count",
                    patchProps.get("PatchMgmt_Admin").toString());
            uacTrackerProperties.setProperty("Patch_Write_Tech_Count",
                    patchProps.get("PatchMgmt_Write").toString());
            uacTrackerProperties.setProperty("Patch_Read_Tech_Count",
                    patchProps.get("PatchMgmt_Read").toString());

            // Software-deployment counts go into one JSON property, unlike the three flat Patch_*
            // properties above.
            JSONObject e = new JSONObject();
            Hashtable sdProps = this.getRoleWiseTechCounts("SWDeploy");
            e.put("SD_Admin_Tech_Count",
                    sdProps.get("SWDeploy_Admin").toString());
            e.put("SD_Write_Tech_Count",
                    sdProps.get("SWDeploy_Write").toString());
            e.put("SD_Read_Tech_Count",
                    sdProps.get("SWDeploy_Read").toString());
            uacTrackerProperties.setProperty("SDUACProperties", e.toString());
            // Logs the whole property map, including every JSON payload, at info level.
            SyMLogger.info(logger, sourceClass, "getProperties",
                            "Details Summary : " + uacTrackerProperties);
            SyMLogger.info(logger, sourceClass, "getProperties",
                    "UAC params implementation  ends");
        }
        catch (Exception e) {
            // A failure is only logged; the caller still receives whatever properties were set
            // before it.
            SyMLogger.error(logger, sourceClass, "updateCommonProperties", "Exception : ", e);
        }
    }

    /**
     * Records whether static-group scoping is supported and, if so, how many users have static,
     * unique, or both kinds of custom-group mappings. The three scope counts at the end are
     * recorded in either case.
     */
    private void trackStaticGroupSupportFeatureUsage() {
        try {
            JSONObject staticGroupSupportDetails = new JSONObject();
            if (UMFlags.isStaticGroupScopeSupported()) {
                staticGroupSupportDetails.put("isFeatureEnabled", true);
                Set<Long> staticCGMappedUserIds = METrackerUACUtil.getStaticCGMappedUsersIds();
                staticGroupSupportDetails.put("staticCGMappedUsersCount", staticCGMappedUserIds.size());
                Set<Long> uniqueCGMappedUserIds = METrackerUACUtil.getUniqueCGMappedUsersIds();
                staticGroupSupportDetails.put("uniqueCGMappedUsersCount", uniqueCGMappedUserIds.size());
                // Copying before retainAll leaves the set returned by getStaticCGMappedUsersIds
                // unmodified. For static {1,2,3} and unique {2,3,4}, the intersection {2,3} gives
                // a count of 2.
                Set<Long> staticAndUniqueCGMappedUserIds = new HashSet<>(staticCGMappedUserIds);
                staticAndUniqueCGMappedUserIds.retainAll(uniqueCGMappedUserIds);
                staticGroupSupportDetails.put("staticAndUniqueCGMappedUsersCount",staticAndUniqueCGMappedUserIds.size());
            } else {
                staticGroupSupportDetails.put("isFeatureEnabled", false);
            }
            // These three counts are added whether or not the feature flag is on.
            staticGroupSupportDetails.put("sameCGScopeUsersCount",METrackerUACUtil.getSameCGScopeUsersCount());
            staticGroupSupportDetails.put("sameROScopeUsersCount",METrackerUACUtil.getSameROScopeUsersCount());
            staticGroupSupportDetails.put("allManagedComputersScopeUsersCount",METrackerUACUtil.getAllManagedComputersScopeUsersCount());

            dcUserDetailsJSON.put("UserStaticGroupSupportDetails", staticGroupSupportDetails);
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "trackStaticGroupSupportFeatureUsage", "Exception : ", e);
        }
    }

    /**
     * Builds SAML_Details from the enabled flag, the configured idpName parameter and the identity
     * provider's name ID. It has no catch of its own, so a failure here also skips
     * addDomainListingDetails, addAPIKeyMgmtDetails and every later property write in
     * updateUACProperties.
     */
    private void addSAMLUsage() throws Exception {
        JSONObject samlAuthUsageJson = new JSONObject();
        samlAuthUsageJson.put("isSamlEnabled", SamlUtil.isSamlEnabled());
        samlAuthUsageJson.put("idpName", UserMgmtUtil.getUserMgmtParameter("idpName"));
        samlAuthUsageJson.put("authType", new SamlIDPService().getIdentityProviderInfo().getNameID());
        uacTrackerProperties.setProperty("SAML_Details", String.valueOf(samlAuthUsageJson));
    }

    /**
     * Copies the user counts from getUserDetailsMap into the accumulator as strings. It then
     * merges the mail details derived from that same map and adds country and industry type when
     * those parameters exist.
     */
    private void trackUserDetails() {
        try {
            Map userDtlsMap = METrackerUACUtil.getUserDetailsMap();
            // The casts require the map values to be Strings; with org.json, putting a null value
            // removes the key, so a missing count simply leaves its key out.
            dcUserDetailsJSON.put("TotUser", (String) userDtlsMap.get("activeUser"));
            dcUserDetailsJSON.put("LocalUser", (String) userDtlsMap.get("localAuthUser"));
            dcUserDetailsJSON.put("ADUser", (String) userDtlsMap.get("adAuthUser"));
            dcUserDetailsJSON.put("InactiveUser", (String) userDtlsMap.get("inactiveUser"));
            dcUserDetailsJSON.put("DisabledUser", (String) userDtlsMap.get("disabledUser"));
            dcUserDetailsJSON.put("expiredInvite", (String) userDtlsMap.get("expiredInvite"));
            dcUserDetailsJSON.put("expiredForgetPassword", (String) userDtlsMap.get("expiredForgetPassword"));
            // Only this count has a fallback: when ADSyncUsersCount is absent it is reported as
            // "0".
            dcUserDetailsJSON.put("UsersCountAddedViaADSync", (String) userDtlsMap.getOrDefault("ADSyncUsersCount", "0"));
            Map<String, String> userAccDtls = METrackerUACUtil.getUserMailDetailsMap(userDtlsMap);
            // Entries from the mail map overwrite any key of the same name written above.
            for (Map.Entry<String, String> userDtlsEntry : userAccDtls.entrySet()) {
                dcUserDetailsJSON.put(userDtlsEntry.getKey(), userDtlsEntry.getValue());
            }
            String country = SyMUtil.getSyMParameter("country");
            String industryType = SyMUtil.getSyMParameter("industry_type");
            if(country != null) dcUserDetailsJSON.put("country",country);
            if(industryType != null) dcUserDetailsJSON.put("industry_type",industryType);
        }
        catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "trackUserDetails", "Exception : ", e);
        }
    }

    /**
     * Nests the account policy as a parsed JSON object rather than as its string form, by passing
     * its toString through the JSONObject constructor.
     */
    private void trackUserAccountPolicy() {
        try {
            dcUserDetailsJSON.put("UserAccountPolicyDetails", new JSONObject(new UserAccountPolicyServiceImpl().getUserAccountPolicyDetails().toString()));
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "trackUserAccountPolicy", "Exception : ", e);
        }
    }
    /**
     * Writes AdUserProvisioningDetails with a feature flag. Sync settings and the three action
     * counts are added only when the feature applies and settings exist; with no settings,
     * isADUserSyncConfigured is false.
     */
    private void trackAdUserProvisioningFeatureUsage() {
        try {
            ADUserProvisionAPI AD_USER_PROVISIONING_API = ApiFactoryProvider.getAdUserProvisioningAPI();
            JSONObject adUserProvisioningDetails = new JSONObject();
            if (AD_USER_PROVISIONING_API.isFeatureApplicable()) {
                adUserProvisioningDetails.put("isFeatureEnabled", true);
                // The Optional separates "feature applicable but never configured" from the
                // configured case, and the two give different key sets.
                Optional<ADUserSyncSettings> adUserSyncSettingsOptional = AD_USER_PROVISIONING_API.getAdUserSyncSettings();
                if (adUserSyncSettingsOptional.isPresent()) {
                    adUserProvisioningDetails.put("isADUserSyncConfigured", true);
                    adUserProvisioningDetails.put("adminApprovalNeeded", adUserSyncSettingsOptional.get().isAdminApprovalNeeded());
                    adUserProvisioningDetails.put("syncFrequency", adUserSyncSettingsOptional.get().getSyncFrequency());
                    adUserProvisioningDetails.put("maxUsersAddedDuringSync", AD_USER_PROVISIONING_API.getADUserSyncActionCount("MAX_USER_ADDED_COUNT"));
                    adUserProvisioningDetails.put("maxUsersDeletedDuringSync", AD_USER_PROVISIONING_API.getADUserSyncActionCount("MAX_USER_DELETED_COUNT"));
                    adUserProvisioningDetails.put("OverallOperationPerformedCount", AD_USER_PROVISIONING_API.getADUserSyncActionCount("OverallOperationPerformedCount"));
                }
                else {
                    adUserProvisioningDetails.put("isADUserSyncConfigured", false);
                }
            } else {
                adUserProvisioningDetails.put("isFeatureEnabled",false);
            }
            dcUserDetailsJSON.put("AdUserProvisioningDetails", adUserProvisioningDetails);
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "trackUserAccountPolicy", "Exception : ", e);
        }
    }

    /**
     * Starts from the policy's notification events and adds a NotificationMedium array of the
     * delivery channels set up. Mail is listed when notification mails exist and mobile when
     * app-notify user IDs exist; if both are empty, the array is empty.
     */
    private void trackNotificationPolicy() {
        try {
            NotificationPolicy notificationPolicy = new NotificationPolicyServiceImpl().getNotificationPolicyDetails();
            JSONObject notificationPolicyDetails = new JSONObject(notificationPolicy.getNotificationEvents().toString());
            JSONArray medium = new JSONArray();
            if(!notificationPolicy.getNotificationMails().isEmpty()) {
                medium.put("NotificationPolicyMail");
            }
            if(!notificationPolicy.getAppNotifyUserIDs().isEmpty()) {
                medium.put("NotificationPolicyMobile");
            }
            notificationPolicyDetails.put("NotificationMedium", medium);
            dcUserDetailsJSON.put("NotificationPolicyDetails", notificationPolicyDetails);
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "trackUserAccountPolicy", "Exception : ", e);
        }
    }

    /**
     * Fetches AaaLogin rows joined to DCAaaLogin into one DataObject. SDPUser counts its AaaLogin
     * rows, and SDPADUser counts the rows selected by a DOMAINNAME criteria against "-".
     */
    private void trackSDPUserDetails() {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(new Table("AaaLogin"));
            selectQuery.addJoin(new Join("AaaLogin", "DCAaaLogin", new String[] { "LOGIN_ID" },
                    new String[] { "LOGIN_ID" }, 2));
            selectQuery.addSelectColumn(new Column("AaaLogin", "*"));
            selectQuery.addSelectColumn(new Column("DCAaaLogin", "*"));
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            dcUserDetailsJSON.put("SDPUser",
                    METrackerUtil.getDOSize(dataObject, "AaaLogin"));
            // Reuses the DataObject fetched above; no second persistence call is made for this
            // count.
            Criteria adUserCriteria = new Criteria(new Column("AaaLogin", "DOMAINNAME"), "-", 1);
            dcUserDetailsJSON.put("SDPADUser",
                    METrackerUtil.getDOSize(dataObject, "AaaLogin", adUserCriteria)); // No
            // I18N
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "trackSDPUserDetails", "Exception : ", e);
        }
    }

    /**
     * Scans the user account policy rows for HIDE_LOGIN_DOMAIN_LIST and stores its value as a
     * string under DomainNameListingDisabled. With no such row, or a null or empty policy
     * DataObject, the key is left out; if several rows matched, the last one read would win.
     */
    private void addDomainListingDetails() {
        try {
            DataObject policyDO = CoreUserAccountPolicyUtil.getUserAccountPolicyDO();
            if (policyDO != null && !policyDO.isEmpty()) {
                Iterator userItr = policyDO.getRows("UserAccountPolicy");
                while (userItr.hasNext()) {
                    Row policy = (Row) userItr.next();
                    String policyID = (String) policy.get("POLICY_KEY");
                    if (policyID.equals("HIDE_LOGIN_DOMAIN_LIST")) {
                        dcUserDetailsJSON.put("DomainNameListingDisabled",
                                String.valueOf(policy.get("POLICY_VALUE")));
                    }
                }
            }
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "addDomainListingDetails", "Exception :", e);
        }
    }

    /**
     * Builds, without running, the query for logins mapped to custom groups. It joins AaaLogin to
     * UserCustomGroupMapping and then to CustomGroup, selects login and user IDs, and filters
     * GROUP_CATEGORY against 5; trackCGMappedUserDetails executes it.
     */
    public SelectQuery cgMappedUserDetails() {

        // Path -> AaaLogin -> UserCustomGroupMapping -.> Group GroupID ->
        // CustomGroup

        SelectQuery selectQuery = new SelectQueryImpl(new Table("AaaLogin"));
        selectQuery.addJoin(
                new Join("AaaLogin", "UserCustomGroupMapping", new String[] { "LOGIN_ID" }, // No
                        // I18N
                        new String[] { "LOGIN_ID" }, 2)); // No I18N
        selectQuery.addJoin(new Join("UserCustomGroupMapping", "CustomGroup", // No
                // I18N
                new String[] { "GROUP_RESOURCE_ID" }, // No I18N
                new String[] { "RESOURCE_ID" }, 2)); // No I18N

        Column loginIDCol = new Column("AaaLogin", "LOGIN_ID"); // No I18N
        Column userIDCol = new Column("AaaLogin", "USER_ID"); // No I18N
        selectQuery.addSelectColumn(loginIDCol);
        selectQuery.addSelectColumn(userIDCol);

        Criteria criteria = new Criteria(
                Column.getColumn("CustomGroup", "GROUP_CATEGORY"), Integer.valueOf(5), // No
                // I18N
                0); // No I18N
        selectQuery.setCriteria(criteria);

        return selectQuery;
    }

    /**
     * Runs the cgMappedUserDetails query and records the number of AaaLogin rows in the result as
     * CGMappedUser.
     */
    private void trackCGMappedUserDetails() {
        try {
            SelectQuery selectQuery = cgMappedUserDetails();

            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            dcUserDetailsJSON.put("CGMappedUser",
                    METrackerUtil.getDOSize(dataObject, "AaaLogin"));
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "trackCGMappedUserDetails",
                    "Exception : ", e);
        }
    }

    /**
     * Builds the query for logins that have a remote-office mapping, joined on LOGIN_ID and
     * selecting login and user IDs; unlike cgMappedUserDetails, it sets no criteria.
     */
    public SelectQuery roMappedUserDetails() {

        // Path -> AaaLogin -> UserRemoteOfficeMapping

        SelectQuery selectQuery = new SelectQueryImpl(new Table("AaaLogin"));
        selectQuery.addJoin(new Join("AaaLogin", "UserRemoteOfficeMapping", // No I18N
                new String[] { "LOGIN_ID" }, // No I18N
                new String[] { "LOGIN_ID" }, 2)); // No I18N
        Column loginIDCol = new Column("AaaLogin", "LOGIN_ID"); // No I18N
        Column userIDCol = new Column("AaaLogin", "USER_ID"); // No I18N
        selectQuery.addSelectColumn(loginIDCol);
        selectQuery.addSelectColumn(userIDCol);
        return selectQuery;
    }
    
    /**
     * Executes the roMappedUserDetails query and stores the AaaLogin row count as ROMappedUser.
     */
    private void trackROMappedUserDetails() {
        try {
            SelectQuery selectQuery = roMappedUserDetails();

            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            dcUserDetailsJSON.put("ROMappedUser", METrackerUtil.getDOSize(dataObject, "AaaLogin"));
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "trackCGMappedUserDetails", "Exception : ", e);
        }
    }
    
    /**
     * Counts active technicians per role for one module with a single grouped query: role name
     * plus distinct login count. It is limited to Common_Admin and to roles whose names start with
     * the module name followed by an underscore. The raw counts are then differenced into tiers.
     */
    private Hashtable getRoleWiseTechCounts(String moduleName) {
        Hashtable roleTechCounts = new Hashtable();
        RelationalAPI relApi = null;
        Connection conn = null;
        DataSet ds = null;

        try {
            // A counter stays zero for any role that has no row in the result.
            int adminCountinDB = 0;
            int moduleAdminCountinDB = 0;
            int moduleWriteCountinDB = 0;
            int moduleReadCountinDB = 0;
            // The join chain runs from login to account, then to the authorized role and the role
            // name, plus login to user status for the ACTIVE filter.
            SelectQuery selectQuery = new SelectQueryImpl(new Table("AaaLogin")); // No
                                                                                 // I18N
            Join accountJoin = new Join("AaaLogin", "AaaAccount", new String[] { "LOGIN_ID" }, // No
                                                                                               // I18N
                    new String[] { "LOGIN_ID" }, 2); // No I18N
            selectQuery.addJoin(accountJoin);
            Join authJoin = new Join("AaaAccount", "AaaAuthorizedRole", // No I18N
                    new String[] { "ACCOUNT_ID" }, // No I18N
                    new String[] { "ACCOUNT_ID" }, 2); // No I18N
            selectQuery.addJoin(authJoin);
            Join roleJoin = new Join("AaaAuthorizedRole", "AaaRole", // No I18N
                    new String[] { "ROLE_ID" }, // No I18N
                    new String[] { "ROLE_ID" }, 2); // No I18N
            selectQuery.addJoin(roleJoin);
            Join userStatusJoin = new Join("AaaLogin", "AaaUserStatus", // No I18N
                    new String[] { "USER_ID" }, // No I18N
                    new String[] { "USER_ID" }, 2); // No I18N
            selectQuery.addJoin(userStatusJoin);
            Criteria settingsCrit = new Criteria(Column.getColumn("AaaRole", "NAME"), // No I18N
                    "Common_Admin", // No I18N
                    0); // No I18N
            Criteria moduleCrit = new Criteria(Column.getColumn("AaaRole", "NAME"), // No I18N
                    moduleName + "_*", // No I18N
                    2); // No I18N
            Criteria userStatusCriteria = new Criteria(
                    Column.getColumn("AaaUserStatus", "STATUS"), // No I18N
                    "ACTIVE", // No I18N
                    0);
            // Rows must belong to ACTIVE users and carry either the Common_Admin role or a name
            // matching moduleName + "_*".
            selectQuery.setCriteria(settingsCrit.or(moduleCrit).and(userStatusCriteria));
            Column roleCol = Column.getColumn("AaaRole", "NAME"); // No I18N
            Column techIdCol = Column.getColumn("AaaLogin", "LOGIN_ID"); // No I18N
            // Counting distinct login IDs means a login reached through several joined rows still
            // counts once per role.
            Column aggCol = techIdCol.distinct().count();
            selectQuery.addSelectColumn(roleCol);
            selectQuery.addSelectColumn(aggCol);
            // Grouping by role name gives one count row per matching role.
            List grpByList = new ArrayList();
            grpByList.add(roleCol);
            GroupByClause grpBY = new GroupByClause(grpByList);
            selectQuery.setGroupByClause(grpBY);
            // The connection is opened here and closed, together with the data set, in the finally
            // block.
            relApi = RelationalAPI.getInstance();
            conn = relApi.getConnection();
            ds = relApi.executeQuery(selectQuery, conn);

            while (ds.next()) {
                // Column 1 is the role name and column 2 the count, following the order of the
                // addSelectColumn calls; the cast expects the count to come back as an Integer.
                String roleName = (String) ds.getValue(1);
                Integer cnt = (Integer) ds.getValue(2);
                // Role names are compared ignoring case. A role that matches the name pattern but
                // none of these four names is ignored.
                if (roleName.equalsIgnoreCase("Common_Admin")) {
                    adminCountinDB = cnt.intValue();
                }
                else if (roleName.equalsIgnoreCase(moduleName + "_Admin")) {
                    moduleAdminCountinDB = cnt.intValue();
                }
                else if (roleName.equalsIgnoreCase(moduleName + "_Write")) {
                    moduleWriteCountinDB = cnt.intValue();
                }
                else if (roleName.equalsIgnoreCase(moduleName + "_Read")) {
                    moduleReadCountinDB = cnt.intValue();
                }
            }

            // Each tier is its raw count minus the next higher tier. With Common_Admin 2,
            // PatchMgmt_Admin 5, PatchMgmt_Write 9 and PatchMgmt_Read 12, the table gets Admin 3,
            // Write 4 and Read 3.
            roleTechCounts.put(moduleName + "_Admin", Integer.valueOf(moduleAdminCountinDB - adminCountinDB)); // No
                                                                                                               // I18N
            roleTechCounts.put(moduleName + "_Write", Integer.valueOf(moduleWriteCountinDB - moduleAdminCountinDB)); // No
                                                                                                                     // I18N
            roleTechCounts.put(moduleName + "_Read", Integer.valueOf(moduleReadCountinDB - moduleWriteCountinDB)); // No
                                                                                                                   // I18N
        }
        catch (Exception ee) {
            // On failure the stack trace is printed, and the returned table may be empty, since
            // the puts come after the loop.
            ee.printStackTrace();
        }
        finally {
            // Closes the data set before its connection; a failure while closing is printed and
            // does not change the returned table.
            try {
                if (ds != null) {
                    ds.close();
                }

                if (conn != null) {
                    conn.close();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }

        }

        return roleTechCounts;
    }

    /**
     * Reads the stored login count and last-login value. It then records the two-factor
     * authentication type, the TFA disable-expiry days and, when present, the permanent-disable
     * reason.
     */
    private void trackLoginDetails() {
        try {
            Properties loginProperties = new Properties();
            // getMETrackParam fills the passed Properties with the named keys; the empty check
            // skips parsing when nothing was stored.
            loginProperties = METrackerUtil.getMETrackParam(loginProperties, "TotUserLoginCount", "LstLoginAt");
            if (!loginProperties.isEmpty()) {
                String loginCount = loginProperties.getProperty("TotUserLoginCount");
                String lastLogin = loginProperties.getProperty("LstLoginAt");
                if(loginCount != null) {
                    // A non-numeric stored value throws here; the catch logs it, and the
                    // two-factor details below are then not recorded.
                    dcUserDetailsJSON.put("TotUserLoginCount", Integer.parseInt(loginCount));
                }
                if(lastLogin != null) {
                    dcUserDetailsJSON.put("LstLoginAt", Long.parseLong(lastLogin));
                }
            }
            String twoFactorAuthType = TwoFactorAction.getTwoFactorAuthType();
            dcUserDetailsJSON.put("TwoFactorAuth",twoFactorAuthType);
            // Calling toString on the returned expiry value means a null return throws and skips
            // the rest of the TFA details.
            String tfaExpiryInDays = SecuritySettingsUtil.getInstance().getExpiryInDaysFromUserMgmtParams("TFADisableExpiry").toString();
            dcUserDetailsJSON.put("tfaExpiryDays", tfaExpiryInDays);

           // getTfaDisableReason is called twice, once for the check and once for the value.
           if (METrackerUACUtil.getTfaDisableReason() != null) {
              dcUserDetailsJSON.put("TfaPermanentDisableReason", METrackerUACUtil.getTfaDisableReason());
           }
        }
        catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "trackSDPUserDetails", "Exception : ", e);
        }
    }
    /**
     * Counts the distinct resource IDs mapped to logins and stores the count as AllMgdCompUser. No
     * key is written when the query yields no row or a null count.
     */
    private void trackUserManagedComputerCount() {
        // Building the query and getting the RelationalAPI instance happen outside the try, so a
        // failure there propagates to updateUACProperties.
        SelectQuery selectQuery = new SelectQueryImpl(new Table("UserResourceMapping"));
        Join loginUserJoin = new Join("UserResourceMapping", "AaaLogin", new String[] {
                "LOGIN_ID" }, new String[] { "LOGIN_ID" }, 2);
        selectQuery.addJoin(loginUserJoin);
        Column selectColumn = new Column("UserResourceMapping", "RESOURCE_ID");
        selectColumn = selectColumn.distinct();
        selectColumn = selectColumn.count();
        selectQuery.addSelectColumn(selectColumn);
        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        DataSet dataSet = null;
        Connection connection = null;
        Integer userManagedCompCount = null;
        try {
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(selectQuery, connection);
            // A count without grouping yields a single row, so only the first row is read.
            if (dataSet.next()) {
                userManagedCompCount = (Integer) dataSet.getValue(1);

                if (userManagedCompCount != null) {
                    dcUserDetailsJSON.put("AllMgdCompUser", userManagedCompCount.intValue());
                }

            }
        } catch (Exception exception) {
            SyMLogger.error(logger, sourceClass, "getUserManagedComputerCount", "Exception :", exception);
        } finally {
            // Closes the data set, then the connection; errors while closing are logged separately
            // from query errors.
            try {
                if (dataSet != null) {
                    dataSet.close();
                }
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception exception) {
                SyMLogger.error(logger, sourceClass, "getUserManagedComputerCount", "Exception While closing:", exception);
            }
        }
    }

    /**
     * Reads every ProfilePictureUsageDetails row, using null criteria. It writes a property of the
     * same name holding the row count, the click count and, when rows exist, a map from USER_ID to
     * PARAM_VALUE.
     */
    private void trackProfilePictureUsage(){
        JSONObject profilePictureJson = new JSONObject();
        try {
            DataObject dataObject= SyMUtil.getPersistence().get("ProfilePictureUsageDetails",(Criteria) null);
            int usedCount = METrackerUtil.getDOSize(dataObject,"ProfilePictureUsageDetails");
            profilePictureJson.put("NoOfTechniciansUsedProfilePicture",usedCount);
            // The click lookup runs before the rows are read, so a failure in it leaves the whole
            // property unset.
            profilePictureJson.put("ProfilePictureClicks", getProfilePictureClicks());
            logger.log(Level.INFO,"No of technicians used profile picture :"+usedCount);
            if(dataObject!= null && !dataObject.isEmpty()){
                JSONObject jsonObject = new JSONObject();
                Iterator iterator = dataObject.getRows("ProfilePictureUsageDetails");
                while(iterator.hasNext()){
                    Row row = (Row) iterator.next();
                    // USER_ID becomes a string key; if a user ID repeats, the last PARAM_VALUE
                    // read is kept.
                    jsonObject.put(row.get("USER_ID").toString(), row.get("PARAM_VALUE"));
                }
                profilePictureJson.put("ProfilePictureUsedCount",jsonObject);
                logger.log(Level.INFO,"Profile picture technicians usage count:"+jsonObject);
            }
            uacTrackerProperties.setProperty("ProfilePictureUsageDetails",profilePictureJson.toString());
        }catch (Exception ex){
            SyMLogger.error(logger, sourceClass, "trackProfilePictureUsage", "Exception : ", ex);
        }
    }

    /**
     * Returns getActiveSessionCalls from a new PersonalizationUtil; the caller reports this value
     * as ProfilePictureClicks.
     */
    private int getProfilePictureClicks(){
        PersonalizationUtil pUtil = new PersonalizationUtil();
        return pUtil.getActiveSessionCalls();
    }
    
    /**
     * Maps each UserSettings row's USER_ACCOUNT_ID to its SESSION_EXPIRY_TIME and writes the map
     * as Session_Expiry_Time. With no rows, the property is an empty JSON object.
     */
    private void trackSessionTimeOutDetails() {
        JSONObject dcSessionDetailsJSON = new JSONObject();
        try {
            SyMLogger.info(logger, sourceClass, "trackSessionTimeOutDetails", "In track session time out details");
            DataObject dataObject = SyMUtil.getPersistence().get("UserSettings",(Criteria) null);
            if(dataObject!= null && !dataObject.isEmpty()){
                Iterator iterator = dataObject.getRows("UserSettings");
                while(iterator.hasNext()){
                    Row row = (Row) iterator.next();
                    // The cast expects USER_ACCOUNT_ID to be a Long; any exception in the loop
                    // leaves Session_Expiry_Time unset.
                    dcSessionDetailsJSON.put(Long.toString((Long)(row.get("USER_ACCOUNT_ID"))), row.get("SESSION_EXPIRY_TIME"));
                }
            }
            uacTrackerProperties.setProperty("Session_Expiry_Time", dcSessionDetailsJSON.toString());
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, "getUserManagedComputerCount", "Exception While closing:", ex);
        }
    } 
    
    /**
     * Adds PasswordProfileDetails, with Configured set to true, only when a non-empty policy JSON
     * is returned; otherwise the key is absent rather than false.
     */
    private void trackPasswordProfile() {
        try {
            JSONObject passwordPolicyDetails = DMOnPremiseUserUtil.getPasswordPolicyDetails();
            if (passwordPolicyDetails != null && passwordPolicyDetails.length() != 0) {
                // This changes the object returned by getPasswordPolicyDetails itself before
                // nesting it.
                passwordPolicyDetails.put("Configured", Boolean.TRUE);
                dcUserDetailsJSON.put("PasswordProfileDetails",passwordPolicyDetails);
            }
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "trackPasswordProfile", "Exception While fetching Password Details for METrack:", e);
        }
    }
    
    /**
     * Records how often the two session-kill actions were used, taken from user-management
     * parameters. A null or "0" count is left out: "3" for Kill All Session gives KillAllSession
     * "3", while "0" gives no key.
     */
    private void trackSessionInvalidatorUsage() {
        JSONObject jsonObject=new JSONObject();
        try {
            String count=UserMgmtUtil.getUserMgmtParameter("Kill All Session");
            if(count!=null&&!"0".equals(count)){
                jsonObject.put("KillAllSession", count);
            }
            
            count=UserMgmtUtil.getUserMgmtParameter("Kill Specified Session");
            if(count!=null&&!"0".equals(count)){
                jsonObject.put("KillSpecifiedSession", count);
            }
            
            // Stored with put, so the value is the JSONObject itself; Properties.getProperty
            // returns null for non-String values, so readers need get.
            uacTrackerProperties.put("Session_Invalidation_Details", jsonObject);
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "trackSessionInvalidatorUsage", "Exception while fetching session invalidator usage detials:", e);
        }
    }
    
    /**
     * Among active users, counts role mappings named Administrator and Customer Administrator. It
     * then counts, in two runs of one grouped query, users mapped to as many customers as exist.
     */
    private void trackMSPUserDetails() {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(new Table("AaaUser"));
            selectQuery.addJoin(
                    new Join("AaaUser", "AaaLogin", new String[] { "USER_ID" }, new String[] { "USER_ID" }, 2));
            Join userRoleJoin = new Join("AaaLogin", "UsersRoleMapping", new String[] { "LOGIN_ID" },
                    new String[] { "LOGIN_ID" }, 2);
            Join umRoleJoin = new Join("UsersRoleMapping", "UMRole", new String[] { "UM_ROLE_ID" },
                    new String[] { "UM_ROLE_ID" }, 2);
            selectQuery.addJoin(userRoleJoin);
            selectQuery.addJoin(umRoleJoin);

            selectQuery.addSelectColumn(new Column("UsersRoleMapping", "*"));
            selectQuery.addSelectColumn(new Column("UMRole", "*"));

            // getActiveUsersCriteria returns the query to use, so the reassignment must happen
            // before execution.
            selectQuery = ApiFactoryProvider.getAuthUtilAccessAPI().getActiveUsersCriteria(selectQuery);
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);

            // Administrator Roles Count
            Criteria adminCountCriteria = new Criteria(new Column("UMRole", "UM_ROLE_NAME"), "Administrator", 0, false);
            // Both role counts read the one DataObject fetched above and are stored as strings.
            dcUserDetailsJSON.put("Administrator", String.valueOf(METrackerUtil.getDOSize(dataObject, "UsersRoleMapping", adminCountCriteria)));

            // Customer Administrator Roles Count
            Criteria customerAdminCountCriteria = new Criteria(new Column("UMRole", "UM_ROLE_NAME"), "Customer Administrator", 0, false);
            dcUserDetailsJSON.put("Customer Administrator", String.valueOf(METrackerUtil.getDOSize(dataObject, "UsersRoleMapping", customerAdminCountCriteria)));

            // The total customer count, over all rows since the criteria is null, becomes the
            // HAVING target below.
            int totalCustomers = DBUtil.getRecordCount("CustomerInfo","CUSTOMER_ID",null);

            // User's Mapped to all Customers
            SelectQuery selectQueryAllMgdCustomer = new SelectQueryImpl(new Table("AaaUser"));

            selectQueryAllMgdCustomer.addJoin(new Join("AaaUser", "AaaLogin", new String[] { "USER_ID" }, new String[] { "USER_ID" }, 2));

            // Joining logins to customer mappings on USER_ID to DC_USER_ID gives one row per
            // mapped customer; the two role joins from the first query are reused.
            Join userCustomerJoin = new Join("AaaLogin", "LoginUserCustomerMapping", new String[] { "USER_ID" },new String[] { "DC_USER_ID" }, 2);
            selectQueryAllMgdCustomer.addJoin(userCustomerJoin);
            selectQueryAllMgdCustomer.addJoin(userRoleJoin);
            selectQueryAllMgdCustomer.addJoin(umRoleJoin);

            selectQueryAllMgdCustomer.addSelectColumn(new Column("UMRole", "UM_ROLE_NAME"));
            selectQueryAllMgdCustomer.addSelectColumn(new Column("UMRole", "UM_ROLE_ID"));
            Column countCustomer = new Column("AaaLogin", "USER_ID").count();
            countCustomer.setColumnAlias("noOfCustomers");
            selectQueryAllMgdCustomer.addSelectColumn(countCustomer);

            List groupColList=new ArrayList();
            groupColList.add(Column.getColumn("AaaLogin", "USER_ID"));
            groupColList.add(Column.getColumn("UMRole", "UM_ROLE_ID"));
            groupColList.add(Column.getColumn("UMRole", "UM_ROLE_NAME"));
            groupColList.add(Column.getColumn("AaaUserStatus", "STATUS"));
            groupColList.add(Column.getColumn("AaaUserStatus", "USER_ID"));

            // Keeps only groups whose mapping count equals the total number of customers: with 4
            // customers, a user mapped to 4 is kept, and a user mapped to 3 is dropped.
            Criteria havingCriteria=new Criteria(countCustomer,Integer.valueOf(totalCustomers),0);
            GroupByClause GroupByClause1=new GroupByClause(groupColList, havingCriteria);
            selectQueryAllMgdCustomer.setGroupByClause(GroupByClause1);

            // Both role criteria take 1 as the third argument and false as the fourth, and the
            // first run combines them with and.
            Criteria adminCriteria = new Criteria(new Column("UMRole", "UM_ROLE_NAME"),"Administrator",1,false);
            Criteria caCountCriteria = new Criteria(new Column("UMRole", "UM_ROLE_NAME"),"Customer Administrator",1,false);
            selectQueryAllMgdCustomer.setCriteria(caCountCriteria.and(adminCriteria));

            selectQueryAllMgdCustomer = ApiFactoryProvider.getAuthUtilAccessAPI().getActiveUsersCriteria(selectQueryAllMgdCustomer);
            // getSize gives the number of grouped rows that passed the HAVING filter, recorded as
            // Non_AdminUserManagedAllCustomer.
            DMDataSetWrapper dataSetWrapper = DMDataSetWrapper.executeQuery(selectQueryAllMgdCustomer);

            //Non-Admin with All Customer Management
            dcUserDetailsJSON.put("Non_AdminUserManagedAllCustomer", dataSetWrapper.getSize());

            //Using CA with All Customer Management
            caCountCriteria = new Criteria(new Column("UMRole", "UM_ROLE_NAME"),"Customer Administrator",0,false);
            // Reruns the same grouped query with the Customer Administrator criteria rebuilt with
            // 0 as its third argument; that count goes to CA_ManagedAllCustomer.
            selectQueryAllMgdCustomer.setCriteria(caCountCriteria.and(adminCriteria));
            DMDataSetWrapper dataSetWrapper1 = DMDataSetWrapper.executeQuery(selectQueryAllMgdCustomer);
            dcUserDetailsJSON.put("CA_ManagedAllCustomer", dataSetWrapper1.getSize());

        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "trackMSPUserDetails", "Exception : ", e);
        }
    }
      /**
       * Copies KEY_USAGE and LAST_ACCESS from getAPIKeyMgmtData as raw objects when present. A
       * missing key adds nothing, and failures are logged through the plain logger.
       */
      private void addAPIKeyMgmtDetails() {
        try {
         JSONObject jsonObject = METrackerUACUtil.getAPIKeyMgmtData();
         if (jsonObject.has("KEY_USAGE")) {
            uacTrackerProperties.put("ApiKeyUsage", jsonObject.get("KEY_USAGE")); //NO I18N
         }
          if (jsonObject.has("LAST_ACCESS")) {
            uacTrackerProperties.put("ApiKeyLastAccessTime", jsonObject.get("LAST_ACCESS")); ///NO I18N
          }
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Exception while adding ME Tracking data for API Key Management",e);//NO18N
        }
      }
}
