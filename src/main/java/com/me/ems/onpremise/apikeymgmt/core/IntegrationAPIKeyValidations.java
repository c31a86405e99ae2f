/*
 * Authenticates integration API keys by handing them to the parent validation and, when a migrated
 * key fails with AKM401 before a key id is resolved, retrying with the key re-encrypted as SHA-256
 * and then MD5. Login checks are overridden so that keys in the SDP_AUTOMATIC scope group accept a
 * user who is active, whose account status is 0, or, when the user activation flow is compatible,
 * whose status is 1 or 2 and who passes a deployment-specific join. Both status checks join
 * AaaLogin through AaaAccount to AaaAccountStatusExtn and read only the first STATUS value.
 * Database failures are logged and count as not valid.
 */
package com.me.ems.onpremise.apikeymgmt.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.me.akm.onpremise.akmexception.AKMException;
import com.me.akm.onpremise.model.AuthDOModel;
import com.me.devicemanagement.framework.server.apikeymgmt.AuthUserDOModel;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.integration.constants.IntegrationUtilConstants;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.server.authentication.DMOnPremiseUserUtil;
import com.me.devicemanagement.onpremise.server.mesolutions.util.SolutionUtil;
import com.me.ems.onpremise.apikeymgmt.core.util.APIKeyMgmtUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class IntegrationAPIKeyValidations extends APIKeyValidations {

    private static final Logger LOGGER = Logger.getLogger("APIKeyMgmtLogger");

    @Override
    public AuthDOModel authenticateAPIKey(AuthDOModel authDOModel) throws Exception {
        // The raw key is captured once so each retry re-encrypts the same input, and reqPath is
        // kept for the log lines and exception messages.
        String apiKey = authDOModel.getApiKey();
        String reqPath = authDOModel.getRequestURI();

        try {
            // On success the returned model replaces the argument; only AKMException leads to the
            // retries, and other exceptions propagate unchanged.
            authDOModel = super.authenticateAPIKey(authDOModel);
        } catch (AKMException e) {

            // Migrated keys may be stored with an older hash; retry with SHA-256, then MD5.
            if (e.getErrorCode().equals("AKM401") && authDOModel.getApiKeyId() == null
                    && APIKeyMgmtUtil.isMigratedKey(apiKey)) {
                // The new hash is written into the same model the failed attempt used, so the next
                // parent call looks up that hash.
                APIKeyMgmtUtil.setEncryptedAPIKey(authDOModel, apiKey, "SHA-256");

                try {
                    authDOModel = super.authenticateAPIKey(authDOModel);
                } catch (AKMException ex) {
                    // The MD5 attempt is the last one; any exception it throws escapes as is,
                    // without the log entry and rewrap used on the other paths.
                    if (ex.getErrorCode().equals("AKM401") && authDOModel.getApiKeyId() == null) {
                        APIKeyMgmtUtil.setEncryptedAPIKey(authDOModel, apiKey, "MD5");

                        authDOModel = super.authenticateAPIKey(authDOModel);
                    } else {
                        LOGGER.log(Level.SEVERE, "IntegrationAPIKeyValidations :: authenticateAPIKey :: Invalid API key. Authentication failed for the URL {0}", new Object[]{reqPath});
                        // This keeps the code the SHA-256 attempt failed with.
                        throw new AKMException(ex.getErrorCode(), "IntegrationAPIKeyValidations :: authenticateAPIKey :: Invalid API key.  Authentication failed for the URL " + reqPath);
                    }
                }
            } else {
                // Reached for codes other than AKM401, for failures after a key id was set, or for
                // keys not judged migrated; the original error code is kept and the URL is added
                // to the message.
                LOGGER.log(Level.SEVERE, "IntegrationAPIKeyValidations :: authenticateAPIKey :: Authentication failed for the URL {0}", new Object[]{reqPath});
                throw new AKMException(e.getErrorCode(), "IntegrationAPIKeyValidations :: authenticateAPIKey :: Authentication failed for the URL " + reqPath);
            }
        }
        // Holds the model from whichever attempt succeeded.
        return authDOModel;
    }

    @Override
    public boolean getValidLoginIDForAPIKey(AuthUserDOModel authUserDOModel) throws Exception {
        // With no scope group, false is returned and the parent check is never consulted.
        if (authUserDOModel.getAuthFWDOModel().getScopeGroup() != null) {
            // Any scope group other than SDP_AUTOMATIC falls through to the parent rule.
            ApiKeyMgmtConstants.ScopeGroup scopeGroup = ApiKeyMgmtConstants.ScopeGroup.getScopeGroup(authUserDOModel.getAuthFWDOModel().getScopeGroup());

            if (ApiKeyMgmtConstants.ScopeGroup.SDP_AUTOMATIC.equals(scopeGroup)) {

                // SDP_AUTOMATIC keys accept active users and active or inactive SDP users. Any other
                // result throws AKM401 instead of returning false.
                if (getValidLoginIDForSDPAutomaticAPIKey(authUserDOModel)) {
                    return true;
                } else {
                    LOGGER.log(Level.SEVERE, "[INTEG_AUTHENTICATION_ERROR] APIKeyValidations :: authenticateAPIKey :: User is INACTIVE");
                    throw new AKMException("AKM401", "[INTEG_AUTHENTICATION_ERROR] APIKeyValidations :: authenticateAPIKey :: User is INACTIVE");
                }

            } else {
                return super.getValidLoginIDForAPIKey(authUserDOModel);
            }
        }
        return false;
    }

    /**
     * Returns true or throws AKM401; false is never returned from here.
     */
    public boolean getValidLoginIDForSDPAutomaticAPIKey(AuthUserDOModel authDOModel) throws Exception {
        boolean isvalidUser;
        Long loginID = authDOModel.getLoginId();
        // The checks short-circuit in order: an active user triggers no query, a user with status
        // 0 runs one query, and a user with status 2 runs both queries before being accepted.
        isvalidUser = DMOnPremiseUserUtil.isUserActive(loginID) || getValidLoginIDForSDPUsers(loginID)||getValidLoginForInActiveSDPUsers(loginID);

        if (!isvalidUser) {
            LOGGER.log(Level.SEVERE, "[INTEG_AUTHENTICATION_ERROR] SDPAPIKeyValidations :: authenticateAPIKey :: User is INACTIVE and Not An SDP User");
            throw new AKMException("AKM401", "[INTEG_AUTHENTICATION_ERROR] APIKeyValidations :: authenticateAPIKey :: User is INACTIVE and Not An SDP User");
        }

        return isvalidUser;

    }

    /**
     * True only when a joined status row exists and its first STATUS is 0; no row, any other
     * status, or any exception gives false.
     */
    public boolean getValidLoginIDForSDPUsers(Long loginID) {
        boolean isvaliduser = false;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AaaLogin"));
            selectQuery.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("AaaAccount", "AaaAccountStatusExtn", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.INNER_JOIN));
            selectQuery.addSelectColumn(Column.getColumn("AaaAccountStatusExtn", "ACCOUNT_ID"));
            selectQuery.addSelectColumn(Column.getColumn("AaaAccountStatusExtn", "STATUS"));
            selectQuery.addSelectColumn(Column.getColumn("AaaAccountStatusExtn", "REMARKS"));
            Criteria crt = new Criteria(new Column("AaaLogin", "LOGIN_ID"), loginID, QueryConstants.EQUAL);
            selectQuery.setCriteria(crt);
            // This check reads through the persistence from SyMUtil, while the inactive check
            // calls DataAccess.get directly.
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            if (dataObject.isEmpty()) {
                return isvaliduser;
            }
            // Only the first row is read, so if a login maps to several accounts only one status
            // is considered.
            Integer accStatus = (Integer) dataObject.getFirstValue("AaaAccountStatusExtn", "STATUS");
            if(!accStatus.equals(0)) {
                return isvaliduser;
            }
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "[SDP_USER_ACTIVATION_ERROR] Exception in getValidLoginIDForSDPUser for loginID:{0}\nException : {1} ", new Object[]{loginID, e});
        }
        return isvaliduser;
    }
    
    public boolean getValidLoginForInActiveSDPUsers(Long loginID) {
        boolean isvaliduser = false ;
        // When the activation flow is not compatible, no query runs and false is returned.
        if(SolutionUtil.getInstance().isUserActivationFlowCompatible()) {
        try {
            SelectQuery selectQuery = getSelectQueryForNonActiveSDPUSers(loginID);
            DataObject dataObject = DataAccess.get(selectQuery);
            if (dataObject == null || dataObject.isEmpty()) {
                return isvaliduser;
            }
            Integer accStatus = (Integer) dataObject.getFirstValue("AaaAccountStatusExtn", "STATUS");
            // Status 0 is handled by the other check; any status other than 1 or 2 falls through
            // to false.
            if (accStatus.equals(1) || accStatus.equals(2)) {
                return true;
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "[SDP_USER_ACTIVATION_ERROR] Exception in getValidLoginForInActiveSDPUsers for loginID:{0}\nException : {1} ", new Object[]{loginID, e});
        }
        }
        return isvaliduser;
    }

    /**
     * Starts from the same join and columns as the status-0 check, then narrows the rows by
     * deployment type.
     */
    public SelectQuery getSelectQueryForNonActiveSDPUSers(Long loginID) {
       
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AaaLogin"));
        selectQuery.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("AaaAccount", "AaaAccountStatusExtn", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.INNER_JOIN));
        selectQuery.addSelectColumn(Column.getColumn("AaaAccountStatusExtn", "ACCOUNT_ID"));
        selectQuery.addSelectColumn(Column.getColumn("AaaAccountStatusExtn", "STATUS"));
        selectQuery.addSelectColumn(Column.getColumn("AaaAccountStatusExtn", "REMARKS"));
        Criteria criteria = new Criteria(new Column("AaaLogin", "LOGIN_ID"), loginID, QueryConstants.EQUAL);
//        MSP criteria applies only to MSP without bundling.
        if(CustomerInfoUtil.getInstance().isMSP() && !SolutionUtil.getInstance().isMSPBundleApplicable()) {
            // The inner join keeps only logins that have a DCAaaLogin row; no integrated-user
            // status filter is applied on this path.
            Join dcAaaloginCriteria = new Join("AaaLogin", "DCAaaLogin", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN);
            selectQuery.addJoin(dcAaaloginCriteria);
        }
        else {
//              Check whether the user is an integrated application user.
            Join integUserJoin = new Join("AaaLogin", "IntegratedApplicationUsers", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN);
            // The inner join drops logins with no IntegratedApplicationUsers row, before any
            // status filter is applied.
            selectQuery.addJoin(integUserJoin);
            Criteria integUserInActiveCriteria = new Criteria(Column.getColumn("IntegratedApplicationUsers", "STATUS"), IntegrationUtilConstants.INTEGRATED_APP_USER, QueryConstants.EQUAL);
            Criteria integUserActiveCriteria = new Criteria(Column.getColumn("IntegratedApplicationUsers", "STATUS"), IntegrationUtilConstants.INTEGRATED_PLUGIN_USER, QueryConstants.EQUAL);
            // Either status value is accepted, and the result is then ANDed with the login id
            // filter so both alternatives stay limited to this login.
            Criteria integUserCriteria = integUserActiveCriteria.or(integUserInActiveCriteria);
            criteria = criteria.and(integUserCriteria);
        }
        // Only the non-MSP or bundled path adds to the criteria; on the MSP path the criteria is
        // just the login id equality.
        selectQuery.setCriteria(criteria);
        return selectQuery;
        
    }
    
}
