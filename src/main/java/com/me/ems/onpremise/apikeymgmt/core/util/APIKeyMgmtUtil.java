/*
 * Provides static helpers for API key management on top of the framework utility class it extends.
 * The scope lookup joins scope rows to role-relation rows for a login's authorized roles; two
 * wrappers turn that result into full-permission models or plain scope-id sets. Other helpers
 * hash, encode and mask keys, and work out which actions a caller may take on a key from its
 * property map. The rest check whether a key was migrated, log add/modify/delete events, and drop
 * scopes that do not apply to the running product code. The methods share no state except the
 * logger.
 */
package com.me.ems.onpremise.apikeymgmt.core.util;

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
import com.me.akm.onpremise.AKMConstants;
import com.me.akm.onpremise.AKMUtil;
import com.me.akm.onpremise.model.AKMPermissionModel;
import com.me.akm.onpremise.model.AuthDOModel;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.common.ProductUrlLoader;
import com.me.devicemanagement.onpremise.server.factory.ApiFactoryProvider;
import com.me.ems.onpremise.apikeymgmt.api.v1.model.ApiKeyActionsModel;
import com.me.ems.onpremise.apikeymgmt.api.v1.model.IntegrationModel;
import com.me.ems.onpremise.apikeymgmt.core.ApiKeyMgmtConstants;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.binary.Base64;

/**
 * The subclass has the same simple name as its superclass, which is why the superclass is written
 * fully qualified here.
 */
public class APIKeyMgmtUtil extends com.me.devicemanagement.framework.server.apikeymgmt.APIKeyMgmtUtil {
	
	private static final Logger LOGGER = Logger.getLogger("APIKeyMgmtLogger");

	/**
	 * Selects SCOPE_ID and SCOPE_NAME from APICredentialScope, inner-joined to
	 * APICredentialScopeRoleRel on SCOPE_ID and limited to the login's role ids. A
	 * DataAccessException is logged and rethrown.
	 */
	public static DataObject getUserScopeDOForLoginId(Long loginId) throws DataAccessException {
		try {
			TreeMap<String, Long> userRoles = DMUserHandler.getAuthorizedRolesForLoginId(loginId);
			// Only the role ids (the map values) are used; the role-name keys are dropped.
			List<Long> aaaRoleList = new ArrayList<>(userRoles.values());
			if(aaaRoleList.isEmpty()){
				LOGGER.log(Level.WARNING,
					"APIKeyMgmtUtil :: getUserScopeDOForLoginId - aaaRoleList is empty when fetched from getAuthorizedRolesForLoginId method for loginId - {0}",
					new Object[] { loginId });
				// Returns null rather than an empty DataObject, so callers must check for both
				// null and empty.
				return null;
			}
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("APICredentialScope"));
			selectQuery.addJoin(new Join(Table.getTable("APICredentialScope"),
					Table.getTable("APICredentialScopeRoleRel"),new String[] { "SCOPE_ID" },
					new String[] { "SCOPE_ID" }, Join.INNER_JOIN));
			// The IN list is never empty here, because the empty case returned above.
			selectQuery.setCriteria(new Criteria(Column.getColumn("APICredentialScopeRoleRel", "AAA_ROLE_ID"),
					aaaRoleList.toArray(), QueryConstants.IN));
			selectQuery.addSelectColumn(Column.getColumn("APICredentialScope", "SCOPE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("APICredentialScope", "SCOPE_NAME"));
			return SyMUtil.getPersistence().get(selectQuery);
		} catch (DataAccessException e) {
			LOGGER.log(Level.SEVERE,
					"APIKeyMgmtUtil :: getUserScopeDOForLoginId - Exception while fetching scopes for AAARole - {0}",
					new Object[] { e });
			throw e;
		}
	}

	/**
	 * Returns an empty set, never null, when the login has no roles or no matching scope rows. Any
	 * DataAccessException from the lookup is logged again here and rethrown.
	 */
	public static Set<AKMPermissionModel> getUserScopesForLoginId(Long loginId) throws DataAccessException {
		try {
			DataObject dataObject = getUserScopeDOForLoginId(loginId);
			//Ensures that multiple roles having same scope are available only once.
			Set<AKMPermissionModel> scopeDetailsSet = new HashSet<AKMPermissionModel>();
			if (dataObject != null && !dataObject.isEmpty()) {
				Iterator scopeItr = dataObject.getRows("APICredentialScope");
				while (scopeItr != null && scopeItr.hasNext()) {
					AKMPermissionModel permissionsModel = new AKMPermissionModel();
					Row scopeRow = (Row) scopeItr.next();
					permissionsModel.setScopeId((Long) scopeRow.get("SCOPE_ID"));
					permissionsModel.setScopeName((String) scopeRow.get("SCOPE_NAME"));
					// Every scope reachable through any of the login's roles gets all four of
					// create, read, update and delete, with no narrowing by role.
					permissionsModel.setCreate(true);
					permissionsModel.setRead(true);
					permissionsModel.setUpdate(true);
					permissionsModel.setDelete(true);
					scopeDetailsSet.add(permissionsModel);
				}
			}
			
			return scopeDetailsSet;
		} catch (DataAccessException e) {
			LOGGER.log(Level.SEVERE,
					"APIKeyMgmtUtil :: getUserScopesForAAARoles - Exception while fetching scopes for AAARole - {0}",
					new Object[] { e });
			throw e;
		}
	}
	
	/**
	 * Uses the same lookup as getUserScopesForLoginId but keeps only the SCOPE_ID values. It
	 * returns an empty set when nothing matches.
	 */
	public static Set<Long> getUserScopesSetForLoginId(Long loginId) throws DataAccessException {
		try {
			DataObject dataObject = getUserScopeDOForLoginId(loginId);
			//Ensures that multiple roles having same scope are available only once.
			Set<Long> userScopeSet = new HashSet<Long>();
			if (dataObject != null && !dataObject.isEmpty()) {
				Iterator scopeItr = dataObject.getRows("APICredentialScope");
				while (scopeItr != null && scopeItr.hasNext()) {
					Row scopeRow = (Row) scopeItr.next();
					userScopeSet.add((Long) scopeRow.get("SCOPE_ID"));
				}
			}
			return userScopeSet;
		} catch (DataAccessException e) {
			LOGGER.log(Level.SEVERE,
					"APIKeyMgmtUtil :: getUserScopesForAAARoles - Exception while fetching scopes for AAARole - {0}",
					new Object[] { e });
			throw e;
		}
	}
	
	/**
	 * Base64-encodes the key's bytes in the platform default charset, so "abc" becomes "YWJj". A
	 * null key is returned unchanged.
	 */
	public static String getEncodedKey( String apiKey){
		
		if (apiKey!=null){
			
			apiKey = Base64.encodeBase64String(apiKey.getBytes());
		}
		
		return apiKey;
		
	}
	
	/**
	 * The hash depends on both the salt and the algorithm. Storing a key (setEncryptedAPIKey) and
	 * looking it up (isMigratedKey) must pass the same salt and algorithm for the equality match
	 * to succeed.
	 */
	public static String getEncryptedkey(String password, String salt, String algorithm) {
		return AuthUtil.getAuthHandler().getHashedPassword(password, salt, algorithm);
	}
	
	public static String maskPartialValue(String value)
	{
		// Replaces each character that has at least three characters before it and three after it.
		// For example, "abcdefgh" becomes "abc**fgh". Strings of six characters or fewer come back
		// unchanged, and a null value throws NullPointerException.
		return value.replaceAll("(?<=.{3}).(?=.{3})", "*");
	}
	
	/**
	 * Filters rows already loaded in the given DataObject; no query is run. A scope is kept when
	 * at least one of its four flags is true. For example, IS_CREATE true with the others false
	 * keeps it, and all four false drops it.
	 */
	public static Set<Long> getAPIKeyScopes(DataObject dataObject, Long apiKeyId) throws DataAccessException {
		try {
			Set<Long> scopeList = new HashSet<Long>();
			if (dataObject != null && !dataObject.isEmpty()) {
				Iterator scopeItr = dataObject.getRows("APICredentialScopeRel",
						new Criteria(Column.getColumn("APICredentialScopeRel", "API_CREDENTIAL_ID"), apiKeyId, QueryConstants.EQUAL));
				while (scopeItr.hasNext()) {
					Row scopeRow = (Row) scopeItr.next();
					if((Boolean) scopeRow.get("IS_READ") || (Boolean) scopeRow.get("IS_CREATE") 
							|| (Boolean) scopeRow.get("IS_UPDATE") || (Boolean) scopeRow.get("IS_DELETE")){
						scopeList.add((Long) scopeRow.get("SCOPE_ID"));
					}
				}
			}
			return scopeList;
		} catch (DataAccessException e) {
			LOGGER.log(Level.SEVERE, "APIKeyMgmtUtil :: getAPIKeyScopes :: Exception while fetching scopes for API key - {0} - {1}",
					new Object[] { apiKeyId, e });
			throw e;
		}
	}
	
	/**
	 * Starts with every action false, then applies rules in order. The owner, or an admin on a
	 * predefined key, gets all four actions. Any admin gets delete and inactivate. The later
	 * checks only clear flags, so they must stay after the grants. Example: an admin viewing
	 * another user's active, unexpired custom key outside the custom-integration group gets delete
	 * and inactivate only.
	 */
	public static ApiKeyActionsModel getAPIKeyActionDetails(Long loginId, Properties props, boolean isAdmin) {
		
		ApiKeyActionsModel apiKeyActionsModel = new ApiKeyActionsModel(false, false, false, false);
		try {
			if (Objects.equals(props.get("LOGIN_ID"), loginId) || (isAdmin && Objects.equals(props.get("TYPE"), ApiKeyMgmtConstants.Type.PREDEFINED.getValue()))) {
				apiKeyActionsModel.setModify(true);
				apiKeyActionsModel.setInActive(true);
				apiKeyActionsModel.setRegenerate(true);
				apiKeyActionsModel.setDelete(true);
			}
			if (isAdmin) {
				apiKeyActionsModel.setDelete(true);
				apiKeyActionsModel.setInActive(true);
			}
			if (Objects.equals(props.get("TYPE"), ApiKeyMgmtConstants.Type.CUSTOM.getValue()) && !Objects.equals(props.get("SCOPEGROUP_TYPE"),
					ApiKeyMgmtConstants.ScopeGroup.CUSTOM_INTEGRATION.getValue())) {
				apiKeyActionsModel.setModify(false);
			}
			if(Objects.equals(props.get("STATUS"), AKMConstants.Status.INACTIVE.getValue())){
				apiKeyActionsModel.setInActive(false);
			}
			if(AKMUtil.isAPIKeyExpired((Long) props.get("VALID_UPTO"))){
				apiKeyActionsModel.setModify(false);
				apiKeyActionsModel.setInActive(false);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "APIKeyMgmtUtil :: getAPIKeyActionDetails :: Exception while fetching API Key action details - {0}",
					new Object[] { e });
		}
		return apiKeyActionsModel;
	}
	
	/**
	 * Hashes the raw key with the fixed salt and SHA-256, then looks for a matching APICredentials
	 * row that is joined to MigratedAPIKeys. It returns true only when such a row exists. A blank
	 * key or a database error both yield false.
	 */
	public static boolean isMigratedKey(String apiKey) {
		boolean isMigrated = false;
		if (apiKey!=null && !apiKey.trim().equals("")) {
			try {
				SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("MigratedAPIKeys"));
				Join apiCredentialJoin = new Join("MigratedAPIKeys", "APICredentials", new String[] { "API_CREDENTIAL_ID" },
						new String[] { "API_CREDENTIAL_ID" }, Join.INNER_JOIN);
				selectQuery.addJoin(apiCredentialJoin);
				Criteria apiKeyCriteria = new Criteria(Column.getColumn("APICredentials", "API_CREDENTIAL"),
						getEncryptedkey(apiKey, "SALT_PLACEHOLDER", "SHA-256"), QueryConstants.EQUAL);
				selectQuery.setCriteria(apiKeyCriteria);
				selectQuery.addSelectColumn(Column.getColumn("APICredentials", "API_CREDENTIAL_ID"));
				DataObject migratedAPIKeysDO = SyMUtil.getPersistence().get(selectQuery);
				if (!migratedAPIKeysDO.isEmpty()) {
					isMigrated = true;
				}
			} catch (DataAccessException e) {
				// The exception is not rethrown, so callers cannot tell a lookup failure from a
				// key that is not migrated.
				LOGGER.log(Level.SEVERE, "APIKeyMgmtUtil :: isMigratedKey :: Exception while whether the api key is migrated.");
			}
		} else {
			LOGGER.log(Level.FINE, "APIKeyMgmtUtil :: isMigratedKey :: Authentication key is null or empty. Unable to authenticate.");
		}
		return isMigrated;
	}

	/**
	 * The scope group and key owner are joined with "@@@" into one argument string for the event
	 * message. The current customer id tags the event.
	 */
	public static void addEventForAPIKeyMgmt(String loginName, ApiKeyMgmtConstants.ScopeGroup scopeGroup, String keyOwner) {
		DCEventLogUtil.getInstance().addEvent(12001, loginName, null, "dm.event.api_key_mgmt_add",
				scopeGroup + "@@@" + keyOwner, false, CustomerInfoUtil.getInstance().getCustomerId());
	}

	/**
	 * Same as addEventForAPIKeyMgmt except for the event id and message key.
	 */
	public static void modifyEventForAPIKeyMgmt(String loginName, ApiKeyMgmtConstants.ScopeGroup scopeGroup, String keyOwner) {
		DCEventLogUtil.getInstance().addEvent(12002, loginName, null, "dm.event.api_key_mgmt_modify",
				scopeGroup + "@@@" + keyOwner, false, CustomerInfoUtil.getInstance().getCustomerId());
	}

	/**
	 * Same as addEventForAPIKeyMgmt except for the event id and message key.
	 */
	public static void deleteEventForAPIKeyMgmt(String loginName, ApiKeyMgmtConstants.ScopeGroup scopeGroup, String keyOwner) {
		DCEventLogUtil.getInstance().addEvent(12003, loginName, null, "dm.event.api_key_mgmt_delete",
				scopeGroup + "@@@" + keyOwner, false, CustomerInfoUtil.getInstance().getCustomerId());
	}

	/**
	 * Collects API_CREDENTIAL_ID from every APICredentials row, in iteration order. A null or
	 * empty DataObject gives an empty list.
	 */
	public static List<Long> getAPIKeyIds(DataObject apikeyDo) throws DataAccessException {
		try {
			List<Long> apiKeyIds = new ArrayList<Long>();
			if (apikeyDo != null && !apikeyDo.isEmpty()) {
				Iterator apiKeyItr = apikeyDo.getRows("APICredentials");
				while (apiKeyItr.hasNext()) {
					Row apiCredentialRow = (Row) apiKeyItr.next();
					apiKeyIds.add((Long) apiCredentialRow.get("API_CREDENTIAL_ID"));
				}
			}
			return apiKeyIds;
		} catch (DataAccessException e) {
			LOGGER.log(Level.SEVERE, "APIKeyMgmtUtil :: getAPIKeyIds :: Exception while fetching apiKey Ids",
					new Object[] { e });
			throw e;
		}
	}
	
	/**
	 * Looks up the set of modules that do not apply to the current product code and removes each
	 * one from the key model's scope details, changing the model in place. Nothing is removed when
	 * there is no map or no entry for the product code. Errors are logged and swallowed, which can
	 * leave the model partly trimmed.
	 */
	public static void hideUnApplicableScopesInUIFromAPIModel(IntegrationModel integrationModel) {
		try {
			Map<String, HashSet<String>> notApplicableScopeModules = ApiFactoryProvider.getNotApplicableScopeModule()
					.notApplicableScopeModules();
			boolean productCodeCheck = notApplicableScopeModules != null && notApplicableScopeModules
					.containsKey(ProductUrlLoader.getInstance().getValue("productcode"));
			if (productCodeCheck) {
				for (String module : notApplicableScopeModules.get(ProductUrlLoader.getInstance().getValue("productcode"))) {
					integrationModel.getApiKeyModel().getScopeDetails().remove(module);
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,
					"APIKeyMgmtService :: getApiKeyDetails :: Exception while removing not applicable scopes - ", e);
		}
	}
	
	/**
	 * Same logic as hideUnApplicableScopesInUIFromAPIModel, but removes from the scope details
	 * held directly on the integration model.
	 */
	public static void hideUnApplicableScopesInUIFromIntegModel(IntegrationModel integrationModel) {
		try {
			Map<String, HashSet<String>> notApplicableScopeModules = ApiFactoryProvider.getNotApplicableScopeModule()
					.notApplicableScopeModules();
			boolean productCodeCheck = notApplicableScopeModules != null && notApplicableScopeModules
					.containsKey(ProductUrlLoader.getInstance().getValue("productcode"));
			if (productCodeCheck) {
				for (String module : notApplicableScopeModules.get(ProductUrlLoader.getInstance().getValue("productcode"))) {
					integrationModel.getScopeDetails().remove(module);
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,
					"APIKeyMgmtService :: getApiKeyDetails :: Exception while removing not applicable scopes - ", e);
		}
	}
	
	/**
	 * Stores only the hash, not the raw key, in the auth model. It uses the same fixed salt as
	 * isMigratedKey, so a key stored this way with SHA-256 can later be matched by that lookup.
	 */
	public static void setEncryptedAPIKey(AuthDOModel authDOModel, String apiKey, String hashingAlgorithm) {
		String encryptedkey = APIKeyMgmtUtil.getEncryptedkey(apiKey, "SALT_PLACEHOLDER", hashingAlgorithm);
		authDOModel.setApiKey(encryptedkey);
	}
}
