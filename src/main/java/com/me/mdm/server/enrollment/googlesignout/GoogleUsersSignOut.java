/*
 * Signs users out of their Google sessions for the given managed devices and resets a customer's
 * re-authenticate flag once the needed scope is granted. removeSession first checks three things:
 * the customer has a G Suite domain (getGSuiteDomainDetails), the deprovision sign-out setting is
 * on, and the OAuth scope is present (isUserSignOutScopePresent). It then maps the device ids to
 * their managed users and to each user's directory domain type, and passes that list to
 * removeSessionForUser. That method calls the Google users directory for each qualifying user,
 * either directly or after confirming the user exists there. All members are static and share only
 * the logger.
 */
package com.me.mdm.server.enrollment.googlesignout;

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
import com.me.devicemanagement.framework.server.csv.CustomerParamsHandler;
import com.me.devicemanagement.framework.server.logger.DMSecurityLogger;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.idps.core.oauth.OauthUtil;
import com.me.mdm.server.apps.android.afw.GoogleForWorkSettings;
import com.me.mdm.server.apps.android.afw.usermgmt.GoogleUsersDirectory;
import com.me.mdm.server.enrollment.EnrollmentSettingsHandler;
import com.me.mdm.server.util.MDMFeatureParamsHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class GoogleUsersSignOut
{
    private static final Logger logger = Logger.getLogger("MDMEnrollment");

    /**
     * Private so that the class is used only through its static methods.
     */
    private GoogleUsersSignOut() {

    }

    /**
     * Pairs a user's email with the CLIENT_ID of the directory domain the user is linked to;
     * domainType is null when the user has no DirResRel or DMDomain row.
     */
    private static class UserDomain {
        private final String mailId;
        private final Integer domainType;

        public UserDomain(String email,Integer domainType) {
            this.mailId = email;
            this.domainType = domainType;
        }

        public String getMailId() { return mailId; }
        public Integer getDomainType() { return domainType; }
    }

    /**
     * Any exception is caught and logged here, including one raised for a single user during
     * sign-out, so callers never see a failure, and users later in the list are not processed once
     * one fails.
     */
    public static void removeSession(List<Long> resourceIds, Long customerId) {
        try {
            // An empty JSON result means the customer has no G Suite domain, which makes
            // isRemoveSession false before the scope check runs.
            JSONObject jsonObject = getGSuiteDomainDetails(customerId);
            // 2: sign-out option of the deprovision settings
            boolean isRemoveSession = !resourceIds.isEmpty() &&
                    EnrollmentSettingsHandler.getInstance().deprovisionSettingsStatus(customerId,2) &&
                    jsonObject.length() > 0 && isUserSignOutScopePresent(jsonObject);
            if (!resourceIds.isEmpty() && isRemoveSession) {
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ManagedUser"));
                // The inner join keeps only users that have a device, while the left joins keep
                // users with no directory link, whose DMDomain columns come back null.
                Join mdmUserDeviceJoin = new Join("ManagedUser", "ManagedUserToDevice", new String[]{"MANAGED_USER_ID"}, new String[]{"MANAGED_USER_ID"}, Join.INNER_JOIN);
                Join mdmUserDirResRelJoin = new Join("ManagedUser", "DirResRel", new String[]{"MANAGED_USER_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN);
                Join dirDomainJoin = new Join("DirResRel", "DMDomain", new String[]{"DM_DOMAIN_ID"}, new String[]{"DOMAIN_ID"}, Join.LEFT_JOIN);

                selectQuery.addJoin(mdmUserDeviceJoin);
                selectQuery.addJoin(mdmUserDirResRelJoin);
                selectQuery.addJoin(dirDomainJoin);

                // Example: resourceIds [5, 7], both devices of managed user 12, give one distinct
                // row for user 12, because the device id is not selected and setDistinct merges
                // the two rows.
                Criteria deviceCriteria = new Criteria(Column.getColumn("ManagedUserToDevice", "MANAGED_DEVICE_ID"), resourceIds.toArray(), QueryConstants.IN);
                selectQuery.setCriteria(deviceCriteria);
                selectQuery.addSelectColumn(Column.getColumn("ManagedUser", "MANAGED_USER_ID"));
                selectQuery.addSelectColumn(Column.getColumn("ManagedUser", "EMAIL_ADDRESS"));
                selectQuery.addSelectColumn(Column.getColumn("DirResRel", "OBJ_ID"));
                selectQuery.addSelectColumn(Column.getColumn("DirResRel", "RESOURCE_ID"));
                selectQuery.addSelectColumn(Column.getColumn("DirResRel", "DM_DOMAIN_ID"));
                selectQuery.addSelectColumn(Column.getColumn("DMDomain", "DOMAIN_ID"));
                selectQuery.addSelectColumn(Column.getColumn("DMDomain", "CLIENT_ID"));
                selectQuery.setDistinct(true);

                DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
                if (!dataObject.isEmpty()) {
                    Iterator iterator = dataObject.getRows("ManagedUser");
                    List<UserDomain> userDomainList= new ArrayList<>();
                    while (iterator.hasNext()) {
                        Row userRow = (Row) iterator.next();
                        // Finds the domain row reached through the DirResRel row whose RESOURCE_ID
                        // equals this user's MANAGED_USER_ID, following dirDomainJoin. A null
                        // result leaves domainType null, and removeSessionForUser acts on that
                        // only when the all-users feature is on.
                        Row dmDomainRow = dataObject.getRow("DMDomain", new Criteria(Column.getColumn("DirResRel", "RESOURCE_ID"), userRow.get("MANAGED_USER_ID"), QueryConstants.EQUAL), dirDomainJoin);
                        String emailId = userRow.get("EMAIL_ADDRESS").toString();
                        Integer domainType = null;
                        if(dmDomainRow!=null){
                            domainType = (Integer) dmDomainRow.get("CLIENT_ID");
                        }
                        userDomainList.add(new UserDomain(emailId,domainType));
                    }
                    removeSessionForUser(customerId, userDomainList);
                }
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while removing the user session", e);
        }
    }

    /**
     * optLong returns 0 when DOMAIN_ID is absent, so an empty details object is checked against
     * domain id 0.
     */
    public static boolean isUserSignOutScopePresent(JSONObject jsonObject) {
        Long domainId = jsonObject.optLong("DOMAIN_ID");
        // 101: G Suite domain type
        return OauthUtil.getInstance().areScopesAvailable(domainId, 101, Collections.singletonList("https://www.googleapis.com/auth/admin.directory.user.security"));
    }

    /**
     * Returns the customer's G Suite domain as DOMAIN_ID, NAME and TENANT_ID, or an empty object
     * when there is none; if several rows match, only getFirstValue of each column is kept.
     */
    public static JSONObject getGSuiteDomainDetails(long customerId) throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DMDomain"));
        selectQuery.addSelectColumn(Column.getColumn("DMDomain", "DOMAIN_ID"));
        selectQuery.addSelectColumn(Column.getColumn("DMDomain", "CLIENT_ID"));
        selectQuery.addSelectColumn(Column.getColumn("DMDomain", "NAME"));
        selectQuery.addSelectColumn(Column.getColumn("DMDomain", "TENANT_ID"));

        Criteria customerCriteria = new Criteria(Column.getColumn("DMDomain", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
        Criteria domainCriteria = new Criteria(Column.getColumn("DMDomain", "CLIENT_ID"), 101, QueryConstants.EQUAL);
        selectQuery.setCriteria(customerCriteria.and(domainCriteria));

        DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
        JSONObject jsonObject = new JSONObject();
        if(dataObject != null && !dataObject.isEmpty()) {
            jsonObject.put("DOMAIN_ID",dataObject.getFirstValue("DMDomain", "DOMAIN_ID"));
            jsonObject.put("NAME",dataObject.getFirstValue("DMDomain", "NAME"));
            jsonObject.put("TENANT_ID",dataObject.getFirstValue("DMDomain", "TENANT_ID"));
        }
        return jsonObject;
    }


    /**
     * Sets SIGN_OUT_RE_AUTHENTICATE to "false" only when the sign-out scope is now granted and the
     * parameter currently reads "true"; a missing parameter or any other value leaves it
     * unchanged. Errors are logged at INFO and swallowed.
     */
    public static void updateReAuthenticateStatus(Long customerId) {
        try {
            JSONObject jsonObject = getGSuiteDomainDetails(customerId);
            boolean isUpdateStatus =  isUserSignOutScopePresent(jsonObject) && CustomerParamsHandler.getInstance().getParameterValue("SIGN_OUT_RE_AUTHENTICATE", customerId) != null &&
                    CustomerParamsHandler.getInstance().getParameterValue("SIGN_OUT_RE_AUTHENTICATE", customerId).equals("true");
            if(isUpdateStatus){
                Logger.getLogger("MDMEnrollment").log(Level.INFO,"-----SignOut scope is present and status is updated to true, Going to update the status tp false for customer -{0}",new Object[]{customerId});
                CustomerParamsHandler.getInstance().addOrUpdateParameter("SIGN_OUT_RE_AUTHENTICATE", "false", customerId);
            }
        } catch (Exception e) {
            Logger.getLogger("MDMEnrollment").log(Level.INFO, "Exception occurred at updateReAuthenticateStatus {0}", e);
        }
    }

    /**
     * The directory client is initialised once from the Chrome management settings and reused for
     * every user, and the feature flag is read once before the loop. Example: a user with domain
     * type 101 is signed out directly, while a user with type 301 is looked up in Google first.
     * With SignOutGSuiteForAllOnDeprovision enabled, a user with any other or a null type is also
     * looked up first.
     */
    private static void removeSessionForUser(Long customerId, List<UserDomain> userDomainList) throws Exception {
        JSONObject googleESADetails = GoogleForWorkSettings.getGoogleForWorkSettings(customerId, GoogleForWorkSettings.SERVICE_TYPE_CHROME_MGMT);
        GoogleUsersDirectory usersDirectory = new GoogleUsersDirectory();
        usersDirectory.initialize(googleESADetails);
        boolean isSignOutAllUserEnabled = MDMFeatureParamsHandler.getInstance().isFeatureEnabled("SignOutGSuiteForAllOnDeprovision");
        for (UserDomain userDomain : userDomainList) {
            String email = userDomain.getMailId();
            Integer domainType = userDomain.getDomainType();
            JSONObject userDetails = new JSONObject();
            userDetails.put("EMAIL_ADDRESS", email);
            userDetails.put("CLIENT_ID", domainType);

            // 101: G Suite user, 301: Okta / AD user that may also exist in G Suite
            if(domainType != null && domainType.equals(101)){
                DMSecurityLogger.info(logger, GoogleUsersSignOut.class.getName(), "removeSessionForUser","Session removal begins for GSuite user -{0}", userDetails);
                usersDirectory.signOutUser(email, customerId);
            }
            else if(domainType != null && domainType.equals(301)){
                DMSecurityLogger.info(logger, GoogleUsersSignOut.class.getName(), "removeSessionForUser","Session removal begins for Okta Ad user and verifying user is present in GSuite -{0}", userDetails);
                checkUserPresentInGoogleAndSignOut(email, googleESADetails, usersDirectory, customerId);
            }
            else if(isSignOutAllUserEnabled) {
                checkUserPresentInGoogleAndSignOut(email, googleESADetails, usersDirectory, customerId);
            }
        }
    }

    /**
     * Signs out only when the lookup returns a non-null, non-empty object, so users unknown to
     * Google are skipped without a sign-out call.
     */
    private static void checkUserPresentInGoogleAndSignOut(String email, JSONObject googleESADetails, GoogleUsersDirectory usersDirectory, Long customerId) throws Exception {
        JSONObject jsonObject = usersDirectory.getUser(googleESADetails, email);
        DMSecurityLogger.info(logger, GoogleUsersSignOut.class.getName(), "checkUserPresentInGoogleAndSignOut","User details present in Google -{0}", jsonObject);
        if(jsonObject != null && jsonObject.length() != 0){
            usersDirectory.signOutUser(email, customerId);
        }
    }

}
