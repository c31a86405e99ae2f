/*
 * Authenticates API keys on incoming requests. Request details are copied from the framework's
 * AuthFWDOModel into an AKM AuthDOModel, and key checking is handed to the inherited
 * AKMValidationsImpl methods. The resolved key id is then written back into the framework model,
 * and a joined database query reads the key's login and scope group. The two full paths,
 * authenticateAPIkey and convertToAuthDOModel, reject a disabled default admin login, update the
 * credential's last access time and write a security log line. Failures are raised as AKMException
 * with code AKM401.
 */
package com.me.ems.onpremise.apikeymgmt.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.me.akm.onpremise.akmexception.AKMException;
import com.me.akm.onpremise.model.AuthDOModel;
import com.me.akm.onpremise.validations.AKMValidationsImpl;
import com.me.devicemanagement.framework.server.apikeymgmt.APIKeyValidationInterface;
import com.me.devicemanagement.framework.server.apikeymgmt.AuthFWDOModel;
import com.me.devicemanagement.framework.server.apikeymgmt.AuthUserDOModel;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.server.authentication.DMOnPremiseUserUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class APIKeyValidations extends AKMValidationsImpl implements APIKeyValidationInterface {

    /**
     * Named logger shared by name, so these messages go to the same logger as any other code that
     * looks up this name.
     */
    private static final Logger LOGGER = Logger.getLogger("APIKeyMgmtLogger");

    /**
     * Authenticates the API key of the given AuthDOModel and fails when no API key id is resolved.
     *
     * @param model the model holding the API key and request details
     * @return AuthDOModel
     * @throws Exception ex
     */
    @Override
    public AuthDOModel authenticateAPIKey(AuthDOModel model) throws Exception {
        // The URI is read before the super call because that call replaces model, which may come
        // back null, and the URI is still needed for the error message.
        String requestURI = model.getRequestURI();
        model = super.authenticateAPIKey(model);
        // Both a null result and a null key id count as failure and lead to the AKM401 exception
        // below.
        if (model != null && model.getApiKeyId() != null) {
            return model;
        }
        LOGGER.log(Level.SEVERE, "APIKeyValidations :: authenticateAPIKey :: Exception  when Authenticating the API key for the URL {0}", new Object[] {requestURI});
        throw new AKMException("AKM401", "APIKeyValidations :: authenticateAPIKey :: Exception when Authenticating the API key for the URL " + requestURI);
    }

    /**
     * Authenticates the API Key With AuthFWDOModel & Returns Login Id
     *
     * @param model the user model holding the AuthFWDOModel
     * @return Long Login Id
     * @throws Exception ex
     */
    @Override
    public Long authenticateAPIKeyAndReturnLoginId(AuthUserDOModel model) throws Exception {
        // Sets the AuthDOModel and calls the authenticateAPIKey method
        AuthDOModel authDOModel = constructAuthDOModel(model.getAuthFWDOModel());
        // The return value is not used; the key id is read from the local authDOModel, and a
        // failed check throws AKM401 before this line finishes.
        authenticateAPIKey(authDOModel);
        model.getAuthFWDOModel().setApiKeyId(authDOModel.getApiKeyId());
        // No login lookup happens here, so this returns only a login id the caller already put on
        // the model, or null if there is none.
        if (model != null && model.getLoginId() != null) {
            return model.getLoginId();
        }
        return null;
    }

    // Fails when the mapped login is a disabled default admin
    public boolean getValidLoginIDForAPIKey(AuthUserDOModel authDOModel) throws Exception {
        // This method never returns false: an active login gives true, and a disabled default
        // admin throws AKM401.
        Long loginID = authDOModel.getLoginId();
        if (!DMOnPremiseUserUtil.isDefaultAdminDisabled(loginID)) {
            return true;
        }
        LOGGER.log(Level.SEVERE, "APIKeyValidations :: authenticateAPIKey :: User is INACTIVE");
        throw new AKMException("AKM401", "APIKeyValidations :: authenticateAPIKey :: User is INACTIVE");
    }


    /**
     * Resolves the login and scope group for the key id stored on the framework model, so that id
     * must be set before this is called. All joins are inner joins, so a key with no scope group
     * or no login gives an empty result and AKM401.
     */
    private void getScopeAndLoginValidationDO(AuthUserDOModel authDOModel) throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("APICredentialLoginRel"));
        Criteria apiKeyIdCrit = new Criteria(Column.getColumn("APICredentialLoginRel", "API_CREDENTIAL_ID"), authDOModel.getAuthFWDOModel().getApiKeyId(), QueryConstants.EQUAL);
        selectQuery.setCriteria(apiKeyIdCrit);

        selectQuery.addSelectColumn(Column.getColumn("APICredentialLoginRel", "API_CREDENTIAL_ID"));
        selectQuery.addSelectColumn(Column.getColumn("APICredentialLoginRel", "LOGIN_ID"));

        Join apiscopeGroupCredentialRelJoin = new Join("APICredentialLoginRel", "APIScopeGroupCredentialRel",
                        new String[]{"API_CREDENTIAL_ID"}, new String[]{"API_CREDENTIAL_ID"}, Join.INNER_JOIN);
        selectQuery.addJoin(apiscopeGroupCredentialRelJoin);
        selectQuery.addSelectColumn(Column.getColumn("APIScopeGroupCredentialRel", "API_CREDENTIAL_ID"));
        selectQuery.addSelectColumn(Column.getColumn("APIScopeGroupCredentialRel", "SCOPEGROUP_ID"));

        Join apiscopeGroupJoin = new Join("APIScopeGroupCredentialRel", "APIScopeGroup",
                new String[]{"SCOPEGROUP_ID"}, new String[]{"SCOPEGROUP_ID"}, Join.INNER_JOIN);
        selectQuery.addJoin(apiscopeGroupJoin);
        selectQuery.addSelectColumn(Column.getColumn("APIScopeGroup", "SCOPEGROUP_ID"));
        selectQuery.addSelectColumn(Column.getColumn("APIScopeGroup", "SCOPEGROUP_TYPE"));

        Join aaaloginJoin = new Join("APICredentialLoginRel", "AaaLogin",
                new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN);
        selectQuery.addJoin(aaaloginJoin);
        selectQuery.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
        selectQuery.addSelectColumn(Column.getColumn("AaaLogin", "NAME"));
        selectQuery.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));
        selectQuery.addSelectColumn(Column.getColumn("AaaLogin", "DOMAINNAME"));

        // The result is checked for the AaaLogin row specifically, because the later reads depend
        // on it.
        DataObject newDO = SyMUtil.getPersistence().get(selectQuery);
        if ((newDO == null) || newDO.isEmpty() || (newDO.getRow("AaaLogin") == null)) {
            LOGGER.log(Level.SEVERE, "APIKeyValidations :: getScopeAndLoginValidationDO :: No User is mapped with the API Key");
            throw new AKMException("AKM401", "APIKeyValidations :: getScopeAndLoginValidationDO :: No User is mapped with the API Key");
        }
        // getRow returns one row per table, so if a key maps to several logins or scope groups,
        // only one of each is used.
        Row loginDo = newDO.getRow("AaaLogin");
        authDOModel.setUserDetails(loginDo);  //AaaLoginRow set to AuthUserDOModel
        // The scope group type is stored as an int on the framework model for use by later
        // callers.
        authDOModel.getAuthFWDOModel().setScopeGroup(newDO.getRow("APIScopeGroup").getInt("SCOPEGROUP_TYPE"));//SCOPE GROUP

    }

    /**
     * Authenticates the API key of the given user model and fills in the mapped login and scope group.
     *
     * @param authUserDOModel
     * @return the user model, or null when no login is mapped
     * @throws Exception ex
     */
    public AuthUserDOModel authenticateAPIkey(AuthUserDOModel authUserDOModel) throws Exception {
        //Sets the AuthDOModel and calls the authenticateAndGetAuthDoModel method
        long startTime = System.currentTimeMillis();
        // A null framework model gives an AuthDOModel with no fields set; this method then reaches
        // the AKM401 exception at the end, because no key id is copied back.
        AuthDOModel authDOModel = constructAuthDOModel(authUserDOModel.getAuthFWDOModel());
        // The returned model is ignored; the key id is read from authDOModel on the next lines.
        super.authenticateAndGetAuthDoModel(authDOModel);
        if (authUserDOModel.getAuthFWDOModel() != null) {
            authUserDOModel.getAuthFWDOModel().setApiKeyId(authDOModel.getApiKeyId());
        }

        // Without a key id, control falls through to the AKM401 exception at the end.
        if (authUserDOModel.getAuthFWDOModel() != null && authUserDOModel.getAuthFWDOModel().getApiKeyId() != null) {
            getScopeAndLoginValidationDO(authUserDOModel);
            if (authUserDOModel.getLoginId() != null) {
                // This call throws for a disabled default admin, so the last-access update and the
                // security log run only for a usable login.
                getValidLoginIDForAPIKey(authUserDOModel);

                APIKeyMgmtHandler.addOrUpdateAPICredentialLastAccessTime(authUserDOModel.getAuthFWDOModel().getApiKeyId());
                SecurityOneLineLogger.log("API_KEY_MGMT", "DC_API_Key_Access", "API Key with ID {0} is accessed from the remote IP {1} for the URL {2}", new Object[]{authDOModel.getApiKeyId(),authDOModel.getRemoteAddr(),authDOModel.getRequestURI()}, Level.INFO);
                return authUserDOModel;

            }
            // Timing is logged only on the no-login path; the success path returns before reaching
            // it.
            long endTime = System.currentTimeMillis();
            LOGGER.log(Level.INFO, "APIKeyValidations :: authenticateAPIKey :: total time takes {0} milliseconds", new Object[]{endTime - startTime});
            // A null result means the lookup produced no login id, even though the key itself was
            // accepted.
            return null;
        }
        LOGGER.log(Level.SEVERE, "APIKeyValidations :: authenticateAPIkey :: Authentication failed");
        throw new AKMException("AKM401", "APIKeyValidations :: authenticateAPIkey :: Authentication failed");
    }

    @Override
    public AuthUserDOModel convertToAuthDOModel(String authUserDOString) throws Exception {
        ObjectMapper objectMapper = new ObjectMapper();
        // Jackson throws on malformed JSON or JSON that does not fit AuthFWDOModel, before any
        // authentication is tried.
        AuthFWDOModel authFWDOModel = objectMapper.readValue(authUserDOString, AuthFWDOModel.class);
        AuthDOModel authDOModel = constructAuthDOModel(authFWDOModel);
        long startTime = System.currentTimeMillis();
        // A failed key check throws AKM401 here, so no user model is built for a bad key.
        authenticateAPIKey(authDOModel);
        AuthUserDOModel authUserDOModel = new AuthUserDOModel();
        authUserDOModel.setAuthFWDOModel(authFWDOModel);
        // The key id must be copied onto the framework model before the lookup on the next line,
        // because that query filters on it.
        authUserDOModel.getAuthFWDOModel().setApiKeyId(authDOModel.getApiKeyId());
        getScopeAndLoginValidationDO(authUserDOModel);
        long endTime = System.currentTimeMillis();
        LOGGER.log(Level.INFO, "APIKeyValidations :: authenticateAPIKey :: Total time taken to validate API - {0} - {1} milliseconds", new Object[] {authFWDOModel.getRequestURI(), endTime - startTime});

        // The condition is always true whenever control gets past the call, because the call
        // throws instead of returning false.
        if (getValidLoginIDForAPIKey(authUserDOModel)) {
            APIKeyMgmtHandler.addOrUpdateAPICredentialLastAccessTime(authDOModel.getApiKeyId());
            SecurityOneLineLogger.log("API_KEY_MGMT", "DC_API_Key_Access", "API Key with ID {0} is accessed from the remote IP {1} for the URL {2}", new Object[]{authDOModel.getApiKeyId(),authDOModel.getRemoteAddr(),authDOModel.getRequestURI()}, Level.INFO);
        }
        return authUserDOModel;
    }

    /**
     * Copies only the key, remote address, URI, OAuth scopes and operation type; a null input
     * gives an empty AuthDOModel.
     */
    private AuthDOModel constructAuthDOModel(AuthFWDOModel authFWDOModel) {
        AuthDOModel authDOModel = new AuthDOModel();
        if (authFWDOModel != null) {
            authDOModel.setApiKey(authFWDOModel.getApiKey());
            authDOModel.setRemoteAddr(authFWDOModel.getRemoteAddr());
            authDOModel.setRequestURI(authFWDOModel.getRequestURI());
            authDOModel.setoAuthScopes(authFWDOModel.getoAuthScopes());
            authDOModel.setOperationType(authFWDOModel.getOperationType());
        }
        return authDOModel;

    }

}
