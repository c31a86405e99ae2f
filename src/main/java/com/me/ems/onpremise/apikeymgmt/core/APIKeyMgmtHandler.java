/*
 * Manages API keys tied to user logins, layered over the inherited AKMHandler key store. It builds
 * read queries that join the credential-login relation, the owning login, the creator and modifier
 * users, the credential row and the AKM tables. It then maps the stored AKMModel into the response
 * model, masking the key and deriving an expired status. It also writes the login relation row,
 * records last access time, and deletes keys with their custom-integration details, writing
 * security and event logs. fetchOrAddAndFetchAPICredentials ties these together: it looks up a
 * login's key for a scope group and creates one through APIKeyMgmtService when none exists.
 */
package com.me.ems.onpremise.apikeymgmt.core;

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
import com.me.akm.onpremise.AKMConstants;
import com.me.akm.onpremise.AKMHandler;
import com.me.akm.onpremise.AKMUtil;
import com.me.akm.onpremise.akmexception.AKMException;
import com.me.akm.onpremise.model.AKMModel;
import com.me.akm.onpremise.model.AKMPermissionModel;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import com.me.devicemanagement.onpremise.server.authentication.DMOnPremiseUserUtil;
import com.me.devicemanagement.onpremise.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.onpremise.server.util.SyMUtil;
import com.me.ems.framework.common.core.FetchOrAddAndFetchAPICredentialsInterface;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.ems.onpremise.apikeymgmt.api.v1.model.APIKeyModel;
import com.me.ems.onpremise.apikeymgmt.api.v1.model.ApiKeyRequestModel;
import com.me.ems.onpremise.apikeymgmt.api.v1.model.ModuleScopeRelModel;
import com.me.ems.onpremise.apikeymgmt.api.v1.model.UserModel;
import com.me.ems.onpremise.apikeymgmt.api.v1.service.APIKeyMgmtService;
import com.me.ems.onpremise.apikeymgmt.core.util.APIKeyMgmtUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Serves both as the API key handler and as the FetchOrAddAndFetchAPICredentialsInterface
 * implementation that returns a login's key for a numeric scope type.
 */
public class APIKeyMgmtHandler extends AKMHandler implements FetchOrAddAndFetchAPICredentialsInterface {
    
    /**
     * Created lazily by the first getInstance call and reused by every later call.
     */
    private static APIKeyMgmtHandler instance = null;    
    public static APIKeyMgmtHandler getInstance() {        
        if (instance == null) {            
            instance = new APIKeyMgmtHandler();        
        }        
        return instance;    
        }   
    private static final Logger LOGGER = Logger.getLogger("APIKeyMgmtLogger");
    private static Map<Long, String> scopeIdMap = new HashMap<>();
    
    /* API Credential db related methods : start */
    
    public static SelectQuery getApiDetails(SelectQuery selectQuery, Long loginId){
        
        // With no usable query, a fresh query rooted at APICredentialLoginRel is filtered to the
        // given login. A non-empty query that lacks APIScopeGroupCredentialRel is returned exactly
        // as passed, with no columns or joins added.
        if (selectQuery == null || selectQuery.getTableList().isEmpty()) {
            selectQuery = new SelectQueryImpl(Table.getTable("APICredentialLoginRel"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("APICredentialLoginRel", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
        }
        else {
            if (!selectQuery.getTableList().contains(Table.getTable("APIScopeGroupCredentialRel"))) {
                return selectQuery;
            }
            // Links the scope-group relation to the login relation by credential id; when loginId
            // is null, rows for every login are joined.
            Criteria joinCriteria = new Criteria(Column.getColumn("APIScopeGroupCredentialRel", "API_CREDENTIAL_ID"), Column.getColumn("APICredentialLoginRel","API_CREDENTIAL_ID"), QueryConstants.EQUAL);
            if (loginId != null) {
                joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("APICredentialLoginRel", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
            }
            selectQuery.addJoin(new Join("APIScopeGroupCredentialRel", "APICredentialLoginRel", joinCriteria, 1));
        }
        // The login relation must already be in the query before these calls, because the user
        // joins and the APICredentials join below both start from APICredentialLoginRel.
        selectQuery.addSelectColumn(Column.getColumn("APICredentialLoginRel", "API_CREDENTIAL_ID"));
        selectQuery.addSelectColumn(Column.getColumn("APICredentialLoginRel", "LOGIN_ID"));
        selectQuery.addSelectColumn(Column.getColumn("APICredentialLoginRel", "CREATED_BY"));
        selectQuery.addSelectColumn(Column.getColumn("APICredentialLoginRel", "MODIFIED_BY"));
        getUserTableJoins(selectQuery);
        selectQuery.addJoin(new Join("APICredentialLoginRel", "APICredentials", new String[] { "API_CREDENTIAL_ID" }, new String[] { "API_CREDENTIAL_ID" }, 1));
        // Adds the inherited AKM tables last, after APICredentials has been joined.
        getAKMTables(selectQuery);
        return selectQuery;
    }
    
    
    
    /**
     * Joins AaaUser twice under the aliases CREATED_BY_USER and MODIFIED_BY_USER so creator and
     * modifier resolve independently; setApiCredentials reads rows back by these alias names.
     */
    private static void getUserTableJoins(SelectQuery selectQuery) {
        Join userDetailsJoin = new Join("APICredentialLoginRel", "AaaLogin", new String[] { "LOGIN_ID" }, new String[] { "LOGIN_ID" }, 1);
        Join createdByJoin = new Join("APICredentialLoginRel", "AaaUser", new String[] { "CREATED_BY" }, new String[] { "USER_ID" }, "APICredentialLoginRel", "CREATED_BY_USER", 1);
        Join modifiedByJoin = new Join("APICredentialLoginRel", "AaaUser", new String[] { "MODIFIED_BY" }, new String[] { "USER_ID" }, "APICredentialLoginRel", "MODIFIED_BY_USER", 1);
        selectQuery.addJoin(userDetailsJoin);
        selectQuery.addJoin(createdByJoin);
        selectQuery.addJoin(modifiedByJoin);
        selectQuery.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
        selectQuery.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));
        selectQuery.addSelectColumn(Column.getColumn("AaaLogin", "NAME"));
        selectQuery.addSelectColumn(Column.getColumn("AaaLogin", "DOMAINNAME"));
        selectQuery.addSelectColumn(Column.getColumn("CREATED_BY_USER", "USER_ID"));
        selectQuery.addSelectColumn(Column.getColumn("CREATED_BY_USER", "FIRST_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("MODIFIED_BY_USER", "USER_ID"));
        selectQuery.addSelectColumn(Column.getColumn("MODIFIED_BY_USER", "FIRST_NAME"));
    }
    
    /**
     * Reuses the first APICredentialLoginRel row in the DataObject if there is one. A new row
     * takes its key id from akmModel and the owner login from apiKeyParams, and its creator is
     * stored as both CREATED_BY and MODIFIED_BY. An existing row only has MODIFIED_BY changed, so
     * getModifiedBy must be set on the update path. The change is recorded on the passed
     * DataObject; this method makes no persistence call itself.
     */
    public static Row addAPICredentialsLoginRel(DataObject dataObject, APIKeyModel apiKeyParams, AKMModel akmModel) throws DataAccessException {
        Row apiCredentialsLoginRel = dataObject.getRow("APICredentialLoginRel");
        if (apiCredentialsLoginRel == null) {
            apiCredentialsLoginRel = new Row("APICredentialLoginRel");
            apiCredentialsLoginRel.set("API_CREDENTIAL_ID", akmModel.getApiKeyId());
            apiCredentialsLoginRel.set("LOGIN_ID", apiKeyParams.getUser().getLoginId());
            apiCredentialsLoginRel.set("CREATED_BY", apiKeyParams.getCreatedBy().getUserId());
            apiCredentialsLoginRel.set("MODIFIED_BY", apiKeyParams.getCreatedBy().getUserId());
            dataObject.addRow(apiCredentialsLoginRel);
        }
        else {
            apiCredentialsLoginRel.set("MODIFIED_BY", apiKeyParams.getModifiedBy().getUserId());
            dataObject.updateRow(apiCredentialsLoginRel);
        }
        return apiCredentialsLoginRel;
    }
    
    /**
     * Loads the contact rows for this single key and passes them to the inherited
     * addOrUpdateAPICredentialContact. Any failure is logged with its cause and rethrown as
     * AKMException with code AKM001, whose message does not carry the cause.
     */
    public static void addOrUpdateAPICredentialLastAccessTime(Long apiKeyId) throws Exception {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("APICredentialContact"));
            AKMHandler.getAPICredentialContactDetails(selectQuery);
            selectQuery.setCriteria(new Criteria(Column.getColumn("APICredentialContact", "API_CREDENTIAL_ID"), apiKeyId, QueryConstants.EQUAL));
            DataObject apiCredentialContactDo = SyMUtil.getPersistence().get(selectQuery);
            AKMHandler.addOrUpdateAPICredentialContact(apiCredentialContactDo, apiKeyId);
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "APIKeyMgmtHandler :: addOrUpdateAPICredentialLastAccessTime :: Exception while adding api key last access time - ", e);
            throw new AKMException("AKM001", "APIKeyMgmtHandler :: addOrUpdateAPICredentialLastAccessTime :: Exception while adding api key last access time");
        }
    }
    
    public void removeIntegrationDetailsAndAPIKey(DataObject dataObject, Long apiKeyId, Long loginId, String loginName, String keyOwnerName) throws DataAccessException {
        // Expects the DataObject to hold an APICredentials row for apiKeyId and, through it, an
        // APIScopeGroup row.
        Row apiKeyRow = dataObject.getRow("APICredentials", new Criteria(Column.getColumn("APICredentials", "API_CREDENTIAL_ID"), apiKeyId, QueryConstants.EQUAL));
        // The key's sub-DataObject is taken before deleteAKMTables runs; the scope-group lookup
        // and integration removal below read from it.
        DataObject apiKeyDO = dataObject.getDataObject(dataObject.getTableNames(), apiKeyRow);
        deleteAKMTables(apiKeyRow);
        ApiKeyMgmtConstants.ScopeGroup scopeGroup = ApiKeyMgmtConstants.ScopeGroup.getScopeGroup(apiKeyDO.getRow("APIScopeGroup").getInt("SCOPEGROUP_TYPE"));
        // Only keys of the CUSTOM_INTEGRATION scope group have integration details to remove.
        if (ApiKeyMgmtConstants.ScopeGroup.CUSTOM_INTEGRATION.equals(scopeGroup)) {
            IntegrationHandler.getInstance().removeIntegrationDetails(apiKeyDO);
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("API_CREDENTIAL_ID", apiKeyId);
        jsonObject.put("API_KEY_DELETED_BY", loginId);
        SecurityOneLineLogger.log("User_Management", "DC_API_Key_Deletion", jsonObject.toString(), Level.INFO);
        // A failure while recording the deletion event is only logged, so the method still
        // completes normally once the key has been removed.
        try {
            APIKeyMgmtUtil.deleteEventForAPIKeyMgmt(loginName,scopeGroup, keyOwnerName);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "APIKeyMgmtHandler :: removeIntegrationDetailsAndAPIKey :: Exception while adding action view logger entry - ", e);
        }
    }
    
    /* API Credential db related methods : end */
    
    
    /* Other methods */
    
    public APIKeyModel setApiCredentials(DataObject resultDo, APIKeyModel apiKeyParams, AKMModel akmModel) throws DataAccessException {
        LOGGER.log(Level.FINE, "APIKeyMgmtHandler :: setApiCredentials :: setting api key final response");
        // Fills the response model from the stored AKMModel and the joined user rows produced by
        // getApiDetails.
        apiKeyParams.setApiKeyId(akmModel.getApiKeyId());
        // An existing key value in apiKeyParams is kept. Otherwise, the full key is exposed only
        // when generate is set; every other response gets a partially masked value.
        if (apiKeyParams.getApiKey() == null) {
            if (apiKeyParams.getGenerate())
                apiKeyParams.setApiKey(akmModel.getApiKey());
            else
                apiKeyParams.setApiKey(APIKeyMgmtUtil.maskPartialValue(akmModel.getApiKey()));
        }
        AKMConstants.Status status;
        // Example: a key stored as ACTIVE whose expiresOn has passed according to
        // AKMUtil.isAPIKeyExpired is reported as EXPIRED. A key stored with any other status keeps
        // that status, whatever its expiry.
        if (akmModel.getExpiresOn() != null & AKMUtil.isAPIKeyExpired(akmModel.getExpiresOn()) & akmModel.getStatus() == AKMConstants.Status.ACTIVE )
            status = AKMConstants.Status.EXPIRED;
        else
            status = akmModel.getStatus();
        apiKeyParams.setStatus(status);
            
        // Each user row is optional. When a row is missing, the matching field keeps its incoming
        // value, and createdTime or modifiedTime is not copied either.
        Row userDetailsRow = resultDo.getRow("AaaLogin");
        if (userDetailsRow != null) {
            UserModel user = new UserModel(userDetailsRow);
            apiKeyParams.setUser(user);
        }
        Row createdByDetailsRow = resultDo.getRow("CREATED_BY_USER");
        if (createdByDetailsRow != null) {
            apiKeyParams.setCreatedBy(new UserModel(createdByDetailsRow));
            apiKeyParams.setCreatedTime(akmModel.getCreatedTime());
        }
        
        Row modifiedByDetailsRow = resultDo.getRow("MODIFIED_BY_USER");
        if (modifiedByDetailsRow != null) {
            apiKeyParams.setModifiedBy(new UserModel(modifiedByDetailsRow));
            apiKeyParams.setModifiedTime(akmModel.getModifiedTime());
        }
        
        apiKeyParams.setExpiresOn(akmModel.getExpiresOn());
        // A null needScopeDetails flag counts as false, so permissions and scope details stay
        // untouched.
        if (apiKeyParams.getNeedScopeDetails() != null && apiKeyParams.getNeedScopeDetails()) {
            apiKeyParams.setPermissions(akmModel.getPermissions());
            Map<String, ModuleScopeRelModel> scopeDetails = setScopeDetails(akmModel.getPermissions());
            apiKeyParams.setScopeDetails(scopeDetails);
        }
        return apiKeyParams;
    }
    
    /**
     * Groups permissions by the module that checkModuleForScope returns for each scope name. The
     * first permission for a module creates its entry, using the module name as the display name.
     * Example: scopes a and b in module M and scope c in module N give two entries, M with {a, b}
     * and N with {c}. An empty set gives an empty map.
     */
    public Map<String, ModuleScopeRelModel> setScopeDetails(Set<AKMPermissionModel> permissionsModels) {
        LOGGER.log(Level.FINE, "APIKeyMgmtHandler :: setScopeDetails :: setting api key scope permissions in module - scope format");
        Map<String, ModuleScopeRelModel> scopeDetails = new HashMap<>();
        for (AKMPermissionModel permissionsModel : permissionsModels) {
            String moduleName = ApiFactoryProvider.getScopeModuleRelInterface().checkModuleForScope(permissionsModel.getScopeName());
            if (!scopeDetails.containsKey(moduleName)) {
                ModuleScopeRelModel moduleScopeRelModel = new ModuleScopeRelModel();
                moduleScopeRelModel.setDisplayName(moduleName);
                Set<AKMPermissionModel> list = new HashSet<>();
                list.add(permissionsModel);
                moduleScopeRelModel.setPermissions(list);
                scopeDetails.put(moduleName, moduleScopeRelModel);
            }
            else {
                scopeDetails.get(moduleName).getPermissions().add(permissionsModel);
            }
        }
        return scopeDetails;
    }
    
    /* APIKeyMgmtHandler Implementation methods*/
    
    public static DataObject getAPICredentialsDO(Criteria criteria, Long loginId) throws DataAccessException {
        try {
            // The criteria go through IntegrationHandler.getIntegrationDetails first, then
            // getApiDetails adds the credential and user joins. The result is fetched in one get
            // call, and errors are logged and rethrown.
            return SyMUtil.getPersistence().get(getApiDetails(IntegrationHandler.getIntegrationDetails(criteria), loginId));
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "APIKeyMgmtHandler - getAPICredentialsDO - Exception while fetching the API credentials for the user with loginId - {0} - {1}", new Object[] { loginId, e });
            throw e;
        }
    }
    
    public static APIKeyModel addOrUpdateAPICredentials(DataObject apiCredentialDO, Long loginId, APIKeyModel apiKeyModel) throws DataAccessException, SyMException {
        try {
            // The same user model serves as owner, creator and modifier, so the key is attributed
            // to the login itself.
            Long userId = DMUserHandler.getUserID(loginId);
            UserModel userModel = new UserModel();
            userModel.setLoginId(loginId);
            userModel.setUserId(userId);
            // A null model is replaced with an empty one. Any model passed in is filled in place
            // and then handed to the service.
            apiKeyModel = apiKeyModel == null ? new APIKeyModel() : apiKeyModel;
            apiKeyModel.setUser(userModel);
            apiKeyModel.setCreatedBy(userModel);
            apiKeyModel.setModifiedBy(userModel);
            // The key's permissions are set to all scopes returned for this login, not taken from
            // the caller.
            Set<AKMPermissionModel> apiKeyPermissionsModelSet = APIKeyMgmtUtil.getUserScopesForLoginId(loginId);
            apiKeyModel.setPermissions(apiKeyPermissionsModelSet);
            ApiKeyRequestModel apiKeyRequestModel = new ApiKeyRequestModel();
            apiKeyRequestModel.setApiKeyDetails(apiKeyModel);
            User user = new User();
            user.setUserID(userId);
            user.setLoginID(loginId);
            APIKeyMgmtService apiKeyMgmtService = new APIKeyMgmtService();
            // The existing DataObject, which may be null or empty, is passed through so the
            // service can create or update the credential and its scope-group relation.
            return apiKeyMgmtService.createApiCredentialAndApiScopeGroupCredentialRel(apiKeyRequestModel, apiCredentialDO, user);
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "APIKeyMgmtHandler - addOrUpdateAPICredentials - Exception while populating API credentials - ", e);
            throw e;
        }
    }
    
    @Override
    public String fetchOrAddAndFetchAPICredentials(Long loginId, Integer scopeType) {
        // Converts the numeric scope type to a ScopeGroup through getScopeGroup and delegates to
        // the enum overload.
        return fetchOrAddAndFetchAPICredentials(loginId, ApiKeyMgmtConstants.ScopeGroup.getScopeGroup(scopeType));
    }
    
    public String fetchOrAddAndFetchAPICredentials(Long loginId, ApiKeyMgmtConstants.ScopeGroup scopeGroup) {
        // When isDefaultAdminDisabled returns true for this login, nothing is fetched or created
        // and null is returned.
        if (!DMOnPremiseUserUtil.isDefaultAdminDisabled(loginId)) {
            DataObject apiCredentialDO = null;
            try {
                Criteria scopeGroupTypeCriteria = new Criteria(Column.getColumn("APIScopeGroup", "SCOPEGROUP_TYPE"), scopeGroup.getValue(), QueryConstants.EQUAL);
                apiCredentialDO = getAPICredentialsDO(scopeGroupTypeCriteria, loginId);
                APIKeyModel apiKeyModel = null;
                // A key is created only when the lookup returned nothing or no APICredentials row.
                // Generate is set so the service response carries the full key rather than a
                // masked one.
                if (apiCredentialDO == null || apiCredentialDO.isEmpty() || apiCredentialDO.getRow("APICredentials") == null) {
                    apiKeyModel = new APIKeyModel();
                    apiKeyModel.setGenerate(true);
                    apiKeyModel = addOrUpdateAPICredentials(apiCredentialDO, loginId, apiKeyModel);
                }
                // Reached with a key only right after creation; the access is written to the
                // security log before the key is returned.
                if (apiKeyModel != null && apiKeyModel.getApiKey() != null) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("LOGIN_ID", loginId);
                    SecurityOneLineLogger.log("User_Management", "DC_API_Key_Access", jsonObject.toString(), Level.INFO);
                    return apiKeyModel.getApiKey();
                }
                else {
                    // Covers both an existing key and a creation that yielded no key value. Only
                    // when no APICredentials row exists is null returned; otherwise the stored
                    // API_CREDENTIAL value is returned after the access log.
                    if (apiCredentialDO == null || apiCredentialDO.getRow("APICredentials") == null) {
                        return null;
                    }
                    else {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("LOGIN_ID", loginId);
                        SecurityOneLineLogger.log("User_Management", "DC_API_Key_Access", jsonObject.toString(), Level.INFO);
                        return apiCredentialDO.getRow("APICredentials").getString("API_CREDENTIAL");
                    }
                }
            }
            catch (DataAccessException | SyMException e) {
                // Lookup and creation errors are logged and turned into null, so callers see the
                // same result as for a login with no key.
                LOGGER.log(Level.SEVERE, "APIKeyMgmtHandler :: fetchOrAddAndFetchAPICredentials :: Exception in fetchOrAddAndFetchAPICredentials method for loinId - {0} - {1}", new Object[] { loginId, e });
                return null;
            }
        } else {
            LOGGER.log(Level.SEVERE,"APIKeyMgmtHandler :: fetchOrAddAndFetchAPICredentials :: User not in active status for loinId - {0}",new Object[] { loginId });
            return null;
        }
    }
    
    /**
     * Copies the key fields into a new AKMModel for the inherited handler. A null input yields an
     * AKMModel with no fields set rather than null.
     */
    public static AKMModel constructAKMModel(APIKeyModel apiKeyModel) {
        AKMModel akmModel = new AKMModel();
        if (apiKeyModel != null) {
            akmModel.setApiKeyId(apiKeyModel.getApiKeyId());
            akmModel.setApiKey(apiKeyModel.getApiKey());
            akmModel.setStatus(apiKeyModel.getStatus());
            akmModel.setCreatedTime(apiKeyModel.getCreatedTime());
            akmModel.setModifiedTime(apiKeyModel.getModifiedTime());
            akmModel.setExpiresOn(apiKeyModel.getExpiresOn());
            akmModel.setInActiveAfter(apiKeyModel.getInActiveAfter());
            akmModel.setPermissions(apiKeyModel.getPermissions());
            akmModel.setMobileAppParams(apiKeyModel.getMobileAppParams());
        }
        return akmModel;
    }


    

}
