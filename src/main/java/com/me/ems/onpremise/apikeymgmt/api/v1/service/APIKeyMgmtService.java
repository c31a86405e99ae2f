/*
 * Handles the API key lifecycle: create, update, remove, fetch, regenerate and inactivate. Each
 * public request method first validates the request and loads a DataObject of integration, scope
 * and credential rows. Custom integrations then have their scopes checked and their integration
 * details written into that DataObject. createApiCredentialAndApiScopeGroupCredentialRel finishes
 * the write: it fills the key model, writes the AKM tables, links the credential to a login,
 * persists the DataObject once and records an audit event. The ApiKeyRequestModel is changed in
 * place as it moves through these steps. regenerateUserAuthAPIKey regenerates every user-automatic
 * key for one login.
 */
package com.me.ems.onpremise.apikeymgmt.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.akm.onpremise.AKMConstants;
import com.me.akm.onpremise.AKMHandler;
import com.me.akm.onpremise.model.AKMModel;
import com.me.akm.onpremise.model.AKMPermissionModel;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.server.authentication.DMOnPremiseUserUtil;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.ems.onpremise.apikeymgmt.api.v1.model.APIKeyModel;
import com.me.ems.onpremise.apikeymgmt.api.v1.model.ApiKeyRequestModel;
import com.me.ems.onpremise.apikeymgmt.api.v1.model.IntegrationModel;
import com.me.ems.onpremise.apikeymgmt.api.v1.model.ModuleScopeRelModel;
import com.me.ems.onpremise.apikeymgmt.api.v1.model.UserModel;
import com.me.ems.onpremise.apikeymgmt.core.APIKeyMgmtHandler;
import com.me.ems.onpremise.apikeymgmt.core.ApiKeyMgmtConstants;
import com.me.ems.onpremise.apikeymgmt.core.IntegrationHandler;
import com.me.ems.onpremise.apikeymgmt.core.util.APIKeyMgmtUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

/**
 * Keeps no per-request state beyond the two handlers. Validation results such as the resolved
 * scope group type, the product id and the filtered permissions are written back onto the request
 * model so that later steps can read them.
 */
public class APIKeyMgmtService {

    private static final Logger LOGGER = Logger.getLogger("APIKeyMgmtLogger");
    private APIKeyMgmtHandler apiKeyMgmtHandler;
    private IntegrationHandler integrationHandler;

    public APIKeyMgmtService() {
        apiKeyMgmtHandler = new APIKeyMgmtHandler();
        integrationHandler = IntegrationHandler.getInstance();
    }

    /**
     * @param apiKeyParams
     * @param user
     * @return
     * @throws APIException
     * Description - Creates New API Key for Service, Integrations and Custom services
     */
    public APIKeyModel createApiKey(ApiKeyRequestModel apiKeyParams, User user) throws Exception {
        try {
            // For custom integrations this returns an empty DataObject. For a predefined scope
            // group it returns the loaded integration rows. In both cases it also writes the
            // resolved scope group type back onto the request.
            DataObject createApiKeyDo = validateCreateAPIKey(apiKeyParams, user);
            LOGGER.log(Level.FINE, "APIKeyMgmtService :: createApiKey :: Going to Create API Key");

            // Only custom integration requests have their scopes validated and their integration
            // row created or updated before the credential is written.
            if (ApiKeyMgmtConstants.ScopeGroup.CUSTOM_INTEGRATION.equals(apiKeyParams.getScopeGroup())) {
                customIntegration(apiKeyParams, createApiKeyDo, user);
            }
            // The generate flag is passed to AKMHandler.addOrUpdateAKMTables. It also feeds the
            // test that decides which audit event is recorded afterwards.
            apiKeyParams.getApiKeyDetails().setGenerate(true);
            return createApiCredentialAndApiScopeGroupCredentialRel(apiKeyParams, createApiKeyDo, user);
        } catch (APIException e) {
            // APIException is rethrown unchanged so its status and message key reach the caller.
            // Any other failure becomes a 500 with API_KEY_MGMT_006.
            throw e;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "APIKeyMgmtService :: createApiKey :: Exception while creating an API Key", new Object[]{user.getUserID(), e});
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "API_KEY_MGMT_006", "Exception while creating an API Key");
        }
    }

    private void commonValidations(ApiKeyRequestModel apiKeyParams) throws Exception {
        // A null expiry and the value -1 both pass. Any other value must not be earlier than the
        // current time, so an expiresOn of now minus 1000 ms is rejected with BAD_REQUEST IAM0003.
        Long expiresOn = apiKeyParams.getApiKeyDetails().getExpiresOn();
        if (expiresOn != null && !expiresOn.equals(-1L) && expiresOn < System.currentTimeMillis()) {
            throw new APIException(Response.Status.BAD_REQUEST, "IAM0003", "ems.admin.apikeymgmt.past_expiry_date");
        }
    }

    /**
     * @param apiKeyParams
     * @param user
     * @return
     * @throws Exception
     * Description - Validates the required params for creating new API Key
     */
    private DataObject validateCreateAPIKey(ApiKeyRequestModel apiKeyParams, User user) throws Exception {
        LOGGER.log(Level.FINE, "APIKeyMgmtService :: validateCreateAPIKey :: Validating Api Key Params");
        // The request must name either a scope group type or a non-empty product name. If both are
        // missing it is rejected with PRECONDITION_FAILED.
        if (apiKeyParams.getScopeGroupType() == null &&
                ((apiKeyParams.getProductName() == null) || apiKeyParams.getProductName().isEmpty())) {
            throw new APIException(Response.Status.PRECONDITION_FAILED, "IAM0007", "ems.admin.apikeymgmt.scope_type_product_name_empty");
        }
        // Without a type the key defaults to a custom integration. For example, a null type with
        // product "X" resolves to CUSTOM_INTEGRATION, while a type that getScopeGroup cannot map
        // is rejected with BAD_REQUEST.
        ApiKeyMgmtConstants.ScopeGroup scopeGroup = ApiKeyMgmtConstants.ScopeGroup.CUSTOM_INTEGRATION;
        if (apiKeyParams.getScopeGroupType() != null) {
            scopeGroup = ApiKeyMgmtConstants.ScopeGroup.getScopeGroup(apiKeyParams.getScopeGroupType());
            if (scopeGroup == null) {
                throw new APIException(Response.Status.BAD_REQUEST, "IAM0007","ems.admin.apikeymgmt.scope_type_not_defined", apiKeyParams.getScopeGroupType().toString());
            }
        }
        // The expiry check runs only after the type is resolved, so an undefined type is reported
        // before a past expiry date.
        commonValidations(apiKeyParams);
        // Writes the resolved value back, so a request that omitted the type now carries the
        // custom integration value for the later steps.
        apiKeyParams.setScopeGroupType(scopeGroup.getValue());

        // The request is refused whenever DMOnPremiseUserUtil.isDefaultAdminDisabled reports true
        // for the caller's login, whatever the scope group.
        if (DMOnPremiseUserUtil.isDefaultAdminDisabled(user.getLoginID())) {
            throw new APIException(Response.Status.FORBIDDEN, "API_KEY_MGMT_1001", "ems.admin.apikeymgmt.access_for_apikey_creation");
        }

        // Stays empty for custom integrations. In that case customIntegration later finds no
        // IntegrationDetails row and sets up a new custom integration.
        DataObject dataObject = SyMUtil.getPersistence().constructDataObject();
        // Only a null name is rejected here. An empty name passes when a type was sent explicitly,
        // because the emptiness test above applies only when no type is given.
        if (ApiKeyMgmtConstants.ScopeGroup.CUSTOM_INTEGRATION.equals(scopeGroup) && apiKeyParams.getProductName() == null) {
            throw new APIException(Response.Status.BAD_REQUEST, "IAM0007", "ems.admin.apikeymgmt.custom_integ_productnameempty");
        }
        // Predefined scope groups are admin-only. Their integration rows are loaded by scope group
        // type, and a second key for the same group is refused with API_KEY_MGMT_002.
        if (!ApiKeyMgmtConstants.ScopeGroup.CUSTOM_INTEGRATION.equals(scopeGroup)) {
            if (!user.isAdminUser()) {
                throw new APIException(Response.Status.FORBIDDEN, "API_KEY_MGMT_1001", "ems.admin.apikeymgmt.access_for_apikey_creation");
            }
            Criteria criteria = new Criteria(Column.getColumn("APIScopeGroup", "SCOPEGROUP_TYPE"), scopeGroup.getValue(), QueryConstants.EQUAL);
            dataObject = SyMUtil.getPersistence().get(IntegrationHandler.getIntegrationDetails(criteria));
            if (!isApiKeyAvailableForService(dataObject)) {
                throw new APIException(Response.Status.BAD_REQUEST, "API_KEY_MGMT_002", "ems.admin.apikeymgmt.custom_integ_product_already", scopeGroup.getValue().toString());
            }
        }
        return dataObject;
    }

    /**
     * @param apiKeyParams
     * @param user
     * @throws Exception
     * Description - Validates the required params for creating new API Key for Custom Integration
     */
    private void customIntegrationValidations(ApiKeyRequestModel apiKeyParams, User user) throws Exception {
        // A duplicate service name is rejected before any scope parsing.
        if (integrationHandler.isServiceAlreadyExists(apiKeyParams)) {
            throw new APIException(Response.Status.BAD_REQUEST, "API_KEY_MGMT_004","ems.admin.apikeymgmt.service_name_already",apiKeyParams.getProductName());
        }
        LOGGER.log(Level.FINE, "APIKeyMgmtService :: customIntegrationValidations :: validating custom scopes for the api key");
        // When isModify is explicitly false, the permissions already on the request are checked as
        // sent. When it is null or true, they are rebuilt from the per-module scope details below.
        if (apiKeyParams.isModify()!=null && !apiKeyParams.isModify()) {
            validateUserScopes(apiKeyParams.getApiKeyDetails().getPermissions(), user);
            return;
        }
        // The scope details map must be present, and every module entry in it must carry a
        // non-empty permission list. One empty module fails the whole request even if other
        // modules have permissions.
        if (apiKeyParams.getApiKeyDetails().getScopeDetails() == null) {
            throw new APIException(Response.Status.PRECONDITION_FAILED, "IAM0007", "ems.admin.apikeymgmt.api_key_scopes_not_empty");
        }
        for (ModuleScopeRelModel scopeDetail : apiKeyParams.getApiKeyDetails().getScopeDetails().values()) {
            if (scopeDetail.getPermissions() == null || scopeDetail.getPermissions().isEmpty()) {
                throw new APIException(Response.Status.PRECONDITION_FAILED, "IAM0007", "ems.admin.apikeymgmt.api_key_scopes_not_empty");
            }
        }
        // The order matters. First the permissions are flattened, then entries with no flag set
        // are dropped, and only then are the survivors checked against the caller's own scopes.
        getPermissionsFromScopeDetails(apiKeyParams);
        validateCustomScopesEnabled(apiKeyParams.getApiKeyDetails());
        validateUserScopes(apiKeyParams.getApiKeyDetails().getPermissions(), user);
    }

    private void validateUserScopes(Set<AKMPermissionModel> permissions, User user) throws Exception {
        // A null or empty permission set passes without a lookup.
        if (permissions == null || permissions.isEmpty()) {
            return;
        }
        Set<Long> scopeIds = APIKeyMgmtUtil.getUserScopesSetForLoginId(user.getLoginID());
        for (AKMPermissionModel apiScope : permissions) {
            // If the caller's scope set is empty, the check is skipped and every scope passes.
            // Otherwise each requested scope id must be in it. For example, user scopes {1, 2} and
            // requested {2, 5} fail on 5 with API_KEY_MGMT_005.
            if (!scopeIds.isEmpty() && !scopeIds.contains(apiScope.getScopeId())) {
                LOGGER.log(Level.SEVERE, "APIKeyMgmtService :: customIntegrationValidations :: Scope Id {0} is not found for the User {1}",
                        new Object[]{apiScope.getScopeId(), user.getName()});
                throw new APIException(Response.Status.BAD_REQUEST, "API_KEY_MGMT_005", "ems.admin.apikeymgmt.api_key_scope_not_found");
            }
        }
    }

    /**
     * Expects a non-null scope details map; customIntegrationValidations checks this before
     * calling. Whether duplicate entries from different modules collapse depends on
     * AKMPermissionModel's equality.
     */
    public void getPermissionsFromScopeDetails(ApiKeyRequestModel apiKeyParams) {
        Set<AKMPermissionModel> permissionsModels = new HashSet<>();
        for (ModuleScopeRelModel scopeDetail : apiKeyParams.getApiKeyDetails().getScopeDetails().values()) {
            if (scopeDetail.getPermissions() != null && !scopeDetail.getPermissions().isEmpty()) {
                // Modules with null or empty permission lists are skipped. All remaining lists are
                // merged into one set.
                permissionsModels.addAll(scopeDetail.getPermissions());
            }
        }
        // Replaces whatever permissions the request carried before.
        apiKeyParams.getApiKeyDetails().setPermissions(permissionsModels);
    }

    /**
     * @param apiKeyModel
     * @throws APIException
     * Description - Validates that at least one scope should be selected for custom scope group
     */
    public void validateCustomScopesEnabled(APIKeyModel apiKeyModel) throws APIException {
        LOGGER.log(Level.FINE, "APIKeyMgmtService :: validateCustomScopesEnabled :: validating atleast one scope should be selected for the api key");
        boolean isValid = false;

        Set<AKMPermissionModel> apiKeyPermissionsModels = apiKeyModel.getPermissions();
        Set<AKMPermissionModel> validPermissions = new HashSet<>();
        // Keeps only entries with at least one of read, create, update or delete. For example,
        // {scope 3: all false, scope 4: read} becomes {scope 4}. The permission set must be
        // non-null for this loop.
        for (AKMPermissionModel apiKeyPermissionsModel : apiKeyPermissionsModels) {
            if (apiKeyPermissionsModel.isRead() || apiKeyPermissionsModel.isCreate() || apiKeyPermissionsModel.isUpdate() || apiKeyPermissionsModel.isDelete()) {
                validPermissions.add(apiKeyPermissionsModel);
            }
        }
        if (!validPermissions.isEmpty()) {
            // The filtered set replaces the original, so entries with every flag false are never
            // stored.
            apiKeyModel.setPermissions(validPermissions);
            isValid = true;
        }

        if (!isValid) {
            throw new APIException(Response.Status.PRECONDITION_FAILED, "IAM0007", "ems.admin.apikeymgmt.api_key_scopes_not_empty");
        }
    }

    /**
     * @param apiKeyParams
     * @param user
     * @return
     * @throws APIException
     * Description - Updates the existing API Key
     */
    public APIKeyModel updateApiKey(ApiKeyRequestModel apiKeyParams, User user) throws Exception {
        try {
            // Passing false means only the key's owner, or an admin working on a predefined
            // integration, may update it.
            DataObject updateApiKeyDo = validateUpdateApiKey(apiKeyParams, user, false);
            LOGGER.log(Level.FINE, "APIKeyMgmtService :: updateApiKey :: Going to Update API key");
            // The path is chosen from the stored APIScopeGroup row rather than the request, so an
            // update cannot move a key between custom and predefined handling.
            ApiKeyMgmtConstants.ScopeGroup scopeGroup = ApiKeyMgmtConstants.ScopeGroup.getScopeGroup(updateApiKeyDo.getRow("APIScopeGroup").getInt("SCOPEGROUP_TYPE"));
            if (ApiKeyMgmtConstants.ScopeGroup.CUSTOM_INTEGRATION.equals(scopeGroup)) {
                customIntegration(apiKeyParams, updateApiKeyDo, user);
            }
            // The generate flag is left as the caller sent it, unlike create and regenerate, which
            // force it to true.
            return createApiCredentialAndApiScopeGroupCredentialRel(apiKeyParams, updateApiKeyDo, user);
        } catch (APIException e) {
            throw e;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "APIKeyMgmtService :: updateApiKey :: Exception while updating an API Key", new Object[]{user.getUserID(), e});
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "API_KEY_MGMT_007", "Exception while updating an API Key");
        }
    }

    /**
     * @param apiKeyParams
     * @param user
     * @return
     * @throws Exception
     * Description - Validates the required params for updating the existing API Key
     */
    private DataObject validateUpdateApiKey(ApiKeyRequestModel apiKeyParams, User user, boolean apiKeyAccess) throws Exception {
        LOGGER.log(Level.FINE, "APIKeyMgmtService :: validateUpdateApiKey :: Validating Api Key Params");
        // Every operation on an existing key needs its id.
        if (apiKeyParams.getApiKeyDetails().getApiKeyId() == null) {
            throw new APIException(Response.Status.PRECONDITION_FAILED, "IAM0007", "ems.admin.apikeymgmt.api_key_id_not_empty");
        }
        commonValidations(apiKeyParams);
        // Holds no rows when the id matches nothing, or when every scope relation of the key has
        // all four flags false. Both cases surface as NOT_FOUND.
        DataObject dataObject = getIntegrationApiKeyDo(apiKeyParams);
        if (dataObject.isEmpty()) {
            throw new APIException(Response.Status.NOT_FOUND, "API_KEY_MGMT_003", "ems.admin.apikeymgmt.api_key_id_not_found");
        }
        // Access is checked only after the key is found, so a missing key gives 404 rather than
        // 403.
        if (!validateApiKeyAccess(dataObject, user, apiKeyAccess)) {
            throw new APIException(Response.Status.FORBIDDEN, "API_KEY_MGMT_1001", "ems.admin.apikeymgmt.access_for_apikey_operation");
        }
        // Stores the stored integration id on the request so that later steps work against the
        // existing integration.
        apiKeyParams.setProductId(dataObject.getRow("IntegrationDetails").getLong("INTEGRATION_ID"));
        return dataObject;
    }

    private boolean validateApiKeyAccess(DataObject dataObject, User user, boolean apiKeyAccess) throws Exception {
        LOGGER.log(Level.FINE, "APIKeyMgmtService :: validateApiKeyAccess :: validating user previlege to perform operations on an api key");
        // The owner recorded in APICredentialLoginRel may always act on the key.
        if (user.getLoginID().equals(dataObject.getRow("APICredentialLoginRel").getLong("LOGIN_ID"))) {
            return true;
        }
        if (user.isAdminUser()) {
            // A non-owner admin is allowed on predefined-type integrations, and on any integration
            // when apiKeyAccess is true. For example, a custom key owned by another user can be
            // removed or viewed by an admin (true), but not updated or regenerated (false).
            return ApiKeyMgmtConstants.Type.PREDEFINED.equals(ApiKeyMgmtConstants.Type.getType(dataObject.getRow("IntegrationDetails").getInt("TYPE"))) || apiKeyAccess;
        }
        // Non-admin users who are not the owner are always refused.
        return false;
    }

    /**
     * @param apiKeyParams
     * @param user
     * @throws APIException
     * Description - Removes the existing API key
     */
    public void removeApikey(ApiKeyRequestModel apiKeyParams, User user) throws Exception {
        try {
            // Passes true, so admins can remove other users' custom keys.
            DataObject removeApikeyDo = validateUpdateApiKey(apiKeyParams, user, true);
            LOGGER.log(Level.FINE, "APIKeyMgmtService :: Going to Remove API Key details :: removeApikey");
            // The owner's login name comes from the AaaLogin row in the loaded DataObject and is
            // handed on to the handler.
            String apiKeyOwner=removeApikeyDo.getRow("AaaLogin").getString("NAME");
            apiKeyMgmtHandler.removeIntegrationDetailsAndAPIKey(removeApikeyDo, apiKeyParams.getApiKeyDetails().getApiKeyId(), user.getLoginID(), user.getDisplayName() ,apiKeyOwner);
        } catch (APIException e) {
            throw e;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "APIKeyMgmtService :: removeApikey :: Exception while removing an API Key", new Object[]{user.getUserID(), e});
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "API_KEY_MGMT_008", "Exception while removing an API Key");
        }
    }

    /**
     * @param apiKeyParams
     * @param user
     * @return
     * @throws APIException
     * Description - Gets the details by ID for the specific API key
     */
    public IntegrationModel getApiKeyDetails(ApiKeyRequestModel apiKeyParams, User user) throws Exception {
        try {
            // Passes true, so admins can view any key.
            DataObject apiKeyDetailsDo = validateUpdateApiKey(apiKeyParams, user, true);
            LOGGER.log(Level.FINE, "APIKeyMgmtService :: getApiKeyDetails :: Going to get API key details");
            IntegrationModel integrationModel = new IntegrationModel();
            // The model is filled from the loaded rows first. Only then are inapplicable scopes
            // hidden and the actions worked out for this caller.
            integrationModel = integrationHandler.setIntegrationDetails(apiKeyDetailsDo, integrationModel);
            APIKeyMgmtUtil.hideUnApplicableScopesInUIFromAPIModel(integrationModel);
            setApiKeyActions(integrationModel, user);
            return integrationModel;
        } catch (APIException e) {
            throw e;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "APIKeyMgmtService :: getApiKeyDetails :: Exception while fetching API Key details", new Object[]{user.getUserID(), e});
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "API_KEY_MGMT_011", "Exception while fetching API Key details");
        }
    }

    private void setApiKeyActions(IntegrationModel integrationModel, User user) {
        Long loginId = user.getLoginID();
        boolean isAdmin = user.isAdminUser();
        // Properties is a Hashtable, so every value put here must be non-null. The keys use the
        // column names that getAPIKeyActionDetails reads.
        Properties properties = new Properties();
        properties.put("LOGIN_ID", integrationModel.getApiKeyModel().getUser().getLoginId());
        properties.put("TYPE", integrationModel.getIntegrationType().getValue());
        properties.put("SCOPEGROUP_TYPE", integrationModel.getScopeGroupType().getValue());
        properties.put("STATUS", integrationModel.getApiKeyModel().getStatus().getValue());
        properties.put("VALID_UPTO", integrationModel.getApiKeyModel().getExpiresOn());
        integrationModel.getApiKeyModel().setApiKeyActions(APIKeyMgmtUtil.getAPIKeyActionDetails(loginId, properties, isAdmin));
    }

    /**
     * @param apiKeyParams
     * @param user
     * @return
     * @throws APIException
     * Description - Regenerates the API key by ID
     */
    public APIKeyModel regenerateApiKey(ApiKeyRequestModel apiKeyParams, User user) throws Exception {
        try {
            // Passes false, so regeneration has the same access rule as update.
            DataObject regenerateApiKeyDo = validateUpdateApiKey(apiKeyParams, user, false);
            LOGGER.log(Level.FINE, "APIKeyMgmtService :: regenerateApiKey :: Going to Regenerate API Key");
            // Forcing generate to true makes the AKM write produce a new key. It also makes the
            // audit test record a modify event, because the key id is already set.
            apiKeyParams.getApiKeyDetails().setGenerate(true);
            // No customIntegration step runs here, so the integration details and custom scope
            // validation are not touched.
            return createApiCredentialAndApiScopeGroupCredentialRel(apiKeyParams, regenerateApiKeyDo, user);
        } catch (APIException e) {
            throw e;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "APIKeyMgmtService :: regenerateApiKey :: Exception while regenerating an API Key", new Object[]{user.getUserID(), e});
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "API_KEY_MGMT_009", "Exception while regenerating an API Key");
        }
    }

    /**
     * @param apiKeyParams
     * @param user
     * @throws APIException
     * Description - Inactivates the API key by ID
     */
    public void inActivateApiKey(ApiKeyRequestModel apiKeyParams, User user) throws Exception {
        try {
            DataObject inActivateApiKeyDo = validateUpdateApiKey(apiKeyParams, user, true);
            LOGGER.log(Level.FINE, "APIKeyMgmtService :: inActivateApiKey :: Going to InActivate API Key}");
            // Only the status changes; the write path is the same one used for update. The
            // INACTIVE status also makes the audit step record a modify event.
            apiKeyParams.getApiKeyDetails().setStatus(AKMConstants.Status.INACTIVE);
            // The returned model is discarded because inactivation returns nothing to the caller.
            createApiCredentialAndApiScopeGroupCredentialRel(apiKeyParams, inActivateApiKeyDo, user);
        } catch (APIException e) {
            throw e;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "APIKeyMgmtService :: inActivateApiKey :: Exception while inactivating an API Key", new Object[]{user.getUserID(), e});
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "API_KEY_MGMT_010", "Exception while inactivating an API Key");
        }
    }

    /**
     * @param apiKeyParams
     * @return
     * @throws DataAccessException
     * Description - Gets the object of API key details by API key ID
     */
    private DataObject getIntegrationApiKeyDo(ApiKeyRequestModel apiKeyParams) throws DataAccessException {
        // Matches the key id AND (read OR create OR update OR delete). Each or() call wraps the
        // previous criteria, so the chain ends up holding all four flags.
        Criteria criteria = new Criteria(Column.getColumn("APIScopeGroupCredentialRel", "API_CREDENTIAL_ID"),  apiKeyParams.getApiKeyDetails().getApiKeyId(),QueryConstants.EQUAL);
        Criteria isRead = new Criteria(Column.getColumn("APICredentialScopeRel", "IS_READ") , true , QueryConstants.EQUAL);
        Criteria isCreate = isRead.or(new Criteria(Column.getColumn("APICredentialScopeRel", "IS_CREATE") , true , QueryConstants.EQUAL));
        Criteria isUpdate = isCreate.or(new Criteria(Column.getColumn("APICredentialScopeRel", "IS_UPDATE") , true , QueryConstants.EQUAL));
        Criteria isDelete = isUpdate.or(new Criteria(Column.getColumn("APICredentialScopeRel", "IS_DELETE") , true , QueryConstants.EQUAL));
        SelectQuery selectQuery = IntegrationHandler.getIntegrationDetails(criteria.and(isDelete));
        return SyMUtil.getPersistence().get(APIKeyMgmtHandler.getApiDetails(selectQuery, null));
    }

    /**
     * @param dataObject
     * @return
     * @throws DataAccessException
     * Description - Checks that no API key exists yet for the service
     */
    private Boolean isApiKeyAvailableForService(DataObject dataObject) throws DataAccessException {
        // Returns true when no rows were found, or when rows exist but none belongs to
        // APIScopeGroupCredentialRel, meaning no key is linked to the group yet.
        if (!dataObject.isEmpty()) {
            Row apiScopeGroupCredentialRelRow = dataObject.getRow("APIScopeGroupCredentialRel");
            return apiScopeGroupCredentialRelRow == null;
        }
        return true;
    }

    /**
     * @param apiKeyParams
     * @param dataObject
     * @return
     * @throws DataAccessException
     * Description - Sets the API key params defined by user from the request API Model
     */
    private APIKeyModel setAPIKeyDetailsFromRequest(ApiKeyRequestModel apiKeyParams, DataObject dataObject, User user) throws DataAccessException {
        APIKeyModel apiKeyModel = apiKeyParams.getApiKeyDetails();
        // For an existing key with no modifiedBy, the caller is recorded as modifier. The else
        // branch runs whenever this test fails, so it also covers an existing key whose modifiedBy
        // was already supplied.
        if ((apiKeyParams.getApiKeyDetails().getApiKeyId() != null) &&
                (apiKeyParams.getApiKeyDetails().getModifiedBy() == null)) {
            apiKeyModel.setModifiedBy(new UserModel(user.getUserID(), null, user.getName()));
        }
        else if (apiKeyParams.getApiKeyDetails().getCreatedBy() == null) {
            // For a new key, the caller becomes the owner with their login id, and the creator
            // with no login id.
            apiKeyModel.setUser(new UserModel(user.getUserID(), user.getLoginID(), user.getName()));
            apiKeyModel.setCreatedBy(new UserModel(user.getUserID(), null, user.getName()));
           }
        // Whenever the DataObject holds APIScopeGroupScopeRel rows, permissions are rebuilt from
        // those rows, one per scope with its four flags. This replaces anything the caller sent.
        if (!dataObject.isEmpty() && dataObject.getRow("APIScopeGroupScopeRel") != null) {
            Iterator apiScopeGroupScopeRelRows = dataObject.getRows("APIScopeGroupScopeRel");
            Set<AKMPermissionModel> permissionsModels = new HashSet<>();
            while (apiScopeGroupScopeRelRows.hasNext()) {
                AKMPermissionModel permissions = new AKMPermissionModel();
                Row apiCredentialScopeRelRow = (Row) apiScopeGroupScopeRelRows.next();
                permissions.setScopeId((Long) apiCredentialScopeRelRow.get("SCOPE_ID"));
                permissions.setRead((Boolean) apiCredentialScopeRelRow.get("IS_READ"));
                permissions.setCreate((Boolean) apiCredentialScopeRelRow.get("IS_CREATE"));
                permissions.setUpdate((Boolean) apiCredentialScopeRelRow.get("IS_UPDATE"));
                permissions.setDelete((Boolean) apiCredentialScopeRelRow.get("IS_DELETE"));
                permissionsModels.add(permissions);
            }
            apiKeyModel.setPermissions(permissionsModels);
        }
        return apiKeyModel;
    }

    /**
     * @param apiKeyParams
     * @return
     * Description - Sets the integration details
     */
    private IntegrationModel setIntegrationDetailsFromRequest(ApiKeyRequestModel apiKeyParams) {
        IntegrationModel integrationModel = new IntegrationModel();
        String description = "--";
        // The model's description is set only when the request has one. Otherwise it keeps
        // IntegrationModel's default.
        if (apiKeyParams.getDescription() != null) {
            description = apiKeyParams.getDescription();
            integrationModel.setDescription(description);
        }
        integrationModel.setProductName(apiKeyParams.getProductName());
        return integrationModel;
    }

    /**
     * @param apiKeyParams
     * @param dataObject
     * @throws APIException
     * Description - Add/Update integration details
     */
    private void customIntegration(ApiKeyRequestModel apiKeyParams, DataObject dataObject, User user) throws Exception {
            // Validation runs before anything is written, so a rejected scope leaves the
            // DataObject untouched.
            customIntegrationValidations(apiKeyParams, user);
            IntegrationModel integrationModel = setIntegrationDetailsFromRequest(apiKeyParams);
            // An existing integration keeps its id and is updated. A new one is typed CUSTOM with
            // the custom scope group and the caller as creator.
            if (dataObject.getRow("IntegrationDetails") != null) {
                integrationModel.setProductId(dataObject.getRow("IntegrationDetails").getLong("INTEGRATION_ID"));
            } else {
                integrationModel.setIntegrationType(ApiKeyMgmtConstants.Type.CUSTOM);
                integrationModel.setScopeGroupType(ApiKeyMgmtConstants.ScopeGroup.CUSTOM_INTEGRATION);
                integrationModel.setCreatedBy(new UserModel(user.getUserID(),null,user.getName()));
            }
            LOGGER.log(Level.FINE, "APIKeyMgmtService :: customIntegration :: Going to craete custom integration for the service - {0}",
                    new Object[]{integrationModel.getProductName()});
            // Writes into the same DataObject that
            // createApiCredentialAndApiScopeGroupCredentialRel later passes to the persistence
            // update.
            integrationHandler.createOrUpdateIntegrationDetails(dataObject, integrationModel);
    }

    /**
     * @param apiKeyParams
     * @param dataObject
     * @return
     * @throws DataAccessException
     * Description - Add/Update API Credentials/API Credential Scope Rel by service ID
     */
    public APIKeyModel createApiCredentialAndApiScopeGroupCredentialRel(ApiKeyRequestModel apiKeyParams, DataObject dataObject, User user) throws DataAccessException {
        // The order is: fill the model, build the AKM model, write the AKM tables, add the login
        // relation, add the scope group relation for new keys, and then persist the DataObject
        // once.
        apiKeyParams.setApiKeyDetails(setAPIKeyDetailsFromRequest(apiKeyParams, dataObject, user));
        AKMModel akmModel = APIKeyMgmtHandler.constructAKMModel(apiKeyParams.getApiKeyDetails());
        AKMHandler.addOrUpdateAKMTables(akmModel, apiKeyParams.getApiKeyDetails().getGenerate());
        APIKeyMgmtHandler.addAPICredentialsLoginRel(dataObject, apiKeyParams.getApiKeyDetails(), akmModel);
        // The id is still null only on the create path. Existing keys were loaded through their
        // APIScopeGroupCredentialRel row.
        if (apiKeyParams.getApiKeyDetails().getApiKeyId() == null) {
            integrationHandler.createApiScopeGroupCredentialRel(dataObject, akmModel);
        }
        // The returned DataObject is used both for the owner lookup and for the response.
        DataObject updateDO = SyMUtil.getPersistence().update(dataObject);

        // Written once the persistence update returns, for both first generation and regeneration.
        SecurityOneLineLogger.log("User_Management", "DC_API_Key_Generation",
                "API key generation/regeneration completed for user - {0}", new Object[]{user.getUserID()}, Level.INFO);

        try {
            ApiKeyMgmtConstants.ScopeGroup scopeGroup = ApiKeyMgmtConstants.ScopeGroup.getScopeGroup(dataObject.getRow("APIScopeGroup").getInt("SCOPEGROUP_TYPE"));
            String apiKeyOwner = DMUserHandler.getUserName(updateDO.getRow("APICredentialLoginRel").getLong("LOGIN_ID"));
            // Records an add event only when isModify is null, the key is new or not being
            // regenerated, and the status is not INACTIVE. For example, a create with isModify
            // null records add, while regenerate and inactivate record modify.
            if ((apiKeyParams.isModify()==null)&&((apiKeyParams.getApiKeyDetails()==null || (apiKeyParams.getApiKeyDetails().getApiKeyId()==null||!apiKeyParams.getApiKeyDetails().getGenerate()))&& (apiKeyParams.getApiKeyDetails()==null || !AKMConstants.Status.INACTIVE.equals(apiKeyParams.getApiKeyDetails().getStatus())))) {
                APIKeyMgmtUtil.addEventForAPIKeyMgmt(user.getDisplayName(), scopeGroup, apiKeyOwner);
            } else {
                APIKeyMgmtUtil.modifyEventForAPIKeyMgmt(user.getDisplayName(), scopeGroup, apiKeyOwner);
            }
        } catch (Exception e) {
            // Failures in the audit step are only logged, so the key change already persisted
            // stands.
            LOGGER.log(Level.SEVERE, "APIKeyMgmtService :: createApiCredentialAndApiScopeGroupCredentialRel :: Exception while adding action view logger entry - ", e);
        }
        // The response is built from the persisted DataObject together with the AKM model.
        return apiKeyMgmtHandler.setApiCredentials(updateDO, apiKeyParams.getApiKeyDetails(), akmModel);
    }

    /**
     * @param loginId
     * Description - Regenerates the user automatic API keys for the given login ID
     */
    public void regenerateUserAuthAPIKey(Long loginId) {
        try {
            LOGGER.log(Level.FINE, "APIKeyMgmtService :: regenerateUserAuthAPIKey :: API Key regeneration for user with loginId: {0}", new Object[]{loginId});
            // Selects only this login's keys that belong to the user-automatic scope group.
            Criteria criteria = new Criteria(Column.getColumn("APICredentialLoginRel", "LOGIN_ID"), loginId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("APIScopeGroup", "SCOPEGROUP_TYPE"), ApiKeyMgmtConstants.ScopeGroup.USER_AUTOMATIC.getValue(), QueryConstants.EQUAL));
            SelectQuery selectQuery = IntegrationHandler.getIntegrationDetails(criteria);
            DataObject dataObject = SyMUtil.getPersistence().get(APIKeyMgmtHandler.getApiDetails(selectQuery,null));
            // When the login has no such keys, nothing is written.
            if (!dataObject.isEmpty()) {
                Iterator apiKeyItr = dataObject.getRows("APICredentials");
                while (apiKeyItr.hasNext()) {
                    Row apiKeyRow = (Row)apiKeyItr.next();
                    Long apiKeyId = apiKeyRow.getLong("API_CREDENTIAL_ID");
                    APIKeyModel apiKeyModel = new APIKeyModel();
                    // Each key is regenerated under its existing id. The modifier is the currently
                    // authenticated user, not the key's owner.
                    apiKeyModel.setGenerate(true);
                    apiKeyModel.setApiKeyId(apiKeyId);
                    apiKeyModel.setModifiedBy(new UserModel(ApiFactoryProvider.getAuthUtilAccessAPI().getUserID(), ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID(), ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName()));
                    AKMModel akmModel = APIKeyMgmtHandler.constructAKMModel(apiKeyModel);
                    AKMHandler.addOrUpdateAKMTables(akmModel, apiKeyModel.getGenerate());
                    APIKeyMgmtHandler.addAPICredentialsLoginRel(dataObject, apiKeyModel, akmModel);
                    // Only the APICredentialLoginRel rows for this key are persisted, so each key
                    // is saved separately within the loop.
                    DataObject updateDO = dataObject.getDataObject("APICredentialLoginRel", new Criteria(Column.getColumn("APICredentialLoginRel", "API_CREDENTIAL_ID"), apiKeyId, QueryConstants.EQUAL));
                    SyMUtil.getPersistence().update(updateDO);
                    SecurityOneLineLogger.log("User_Management", "DC_API_Key_Regeneration",
                            "User Automatic API key regeneration completed for user - {0} for api key id - {1}",new Object[]{ApiFactoryProvider.getAuthUtilAccessAPI().getUserID(), apiKeyId}, Level.INFO);
                    // A modify event is recorded per key, naming the current login name as actor
                    // and the key owner's user name.
                    APIKeyMgmtUtil.modifyEventForAPIKeyMgmt(ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName(),ApiKeyMgmtConstants.ScopeGroup.USER_AUTOMATIC,DMUserHandler.getUserName(loginId));
                }
            }
        } catch (Exception ex) {
            // Any failure stops the loop and is only logged. Keys handled earlier in the loop stay
            // regenerated, and the caller receives no error.
            LOGGER.log(Level.SEVERE, "APIKeyMgmtService :: regenerateUserAuthAPIKey :: Exception while regenerating the user auth api key", ex);
        }
    }
}
