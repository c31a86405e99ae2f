/*
 * Authenticates API keys on top of APIKeyValidations, with extra attempts for migrated keys, and
 * chooses how login IDs are checked by scope group. A key that the base check rejects with AKM401
 * is tried again after re-encoding with SHA-256, and then with MD5.
 */
package com.me.galderel.server.apikeymgmt.validations;

import com.me.akm.onpremise.akmexception.AKMException;
import com.me.akm.onpremise.model.AuthDOModel;
import com.me.devicemanagement.framework.server.apikeymgmt.AuthUserDOModel;
import com.me.ems.onpremise.apikeymgmt.core.APIKeyValidations;
import com.me.ems.onpremise.apikeymgmt.core.ApiKeyMgmtConstants;
import com.me.ems.onpremise.apikeymgmt.core.IntegrationAPIKeyValidations;
import com.me.ems.onpremise.apikeymgmt.core.util.APIKeyMgmtUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SDPAPIKeyValidations extends APIKeyValidations{
	
	private static final Logger LOGGER = Logger.getLogger("APIKeyMgmtLogger");

	@Override
	public AuthDOModel authenticateAPIKey(AuthDOModel authDOModel) throws Exception {
		// The raw key is held so each retry can re-encode it from the value as received, and the
		// URI is held for the failure messages.
		String apiKey = authDOModel.getApiKey();
		String requestURI = authDOModel.getRequestURI();
		try {
		authDOModel = super.authenticateAPIKey(authDOModel);
		} catch (AKMException e) {
			// Only an AKM401 for a key that matched no stored ID, and that APIKeyMgmtUtil marks as
			// migrated, gets the hash attempts; any other failure is logged and rethrown as an
			// AKMException with the same error code.
			if (e.getErrorCode().equals("AKM401") && authDOModel.getApiKeyId() == null && APIKeyMgmtUtil.isMigratedKey(apiKey)) {
				APIKeyMgmtUtil.setEncryptedAPIKey(authDOModel, apiKey, "SHA-256");
				try {
					authDOModel = super.authenticateAPIKey(authDOModel);
				} catch (AKMException ex) {
					if (ex.getErrorCode().equals("AKM401") && authDOModel.getApiKeyId() == null) {
						// This is the last attempt, with an MD5-encoded key; an AKMException from
						// this call propagates as it is, without the wrapping used above.
						APIKeyMgmtUtil.setEncryptedAPIKey(authDOModel, apiKey, "MD5");
						authDOModel = super.authenticateAPIKey(authDOModel);
					} else {
						LOGGER.log(Level.SEVERE, "SDPAPIKeyValidations :: authenticateAPIKey :: Invalid API key. Authentication failed for the URL {0}", new Object[] {requestURI});
						throw new AKMException(ex.getErrorCode(), "SDPAPIKeyValidations :: authenticateAPIKey :: Invalid API key.  Authentication failed for the URL "+requestURI);
					}
				}
			} else {
				LOGGER.log(Level.SEVERE, "SDPAPIKeyValidations :: authenticateAPIKey :: Authentication failed for the URL {0}", new Object[] {requestURI});
				throw new AKMException(e.getErrorCode(), "SDPAPIKeyValidations :: authenticateAPIKey :: Invalid API key.  Authentication failed for the URL "+requestURI);//No I18N
			}
		}
		return authDOModel;
	}

	@Override
	public boolean getValidLoginIDForAPIKey(AuthUserDOModel authUserDOModel) throws Exception {
		// With no scope group, or one other than SDP_AUTOMATIC or SDP_MANUAL, no login ID is
		// accepted and false is returned.
		if (authUserDOModel.getAuthFWDOModel().getScopeGroup() != null) {
			ApiKeyMgmtConstants.ScopeGroup scopeGroup = ApiKeyMgmtConstants.ScopeGroup.getScopeGroup(authUserDOModel.getAuthFWDOModel().getScopeGroup());
			if (ApiKeyMgmtConstants.ScopeGroup.SDP_AUTOMATIC.equals(scopeGroup)) {
				return new IntegrationAPIKeyValidations().getValidLoginIDForSDPAutomaticAPIKey(authUserDOModel);
			}
			else if(ApiKeyMgmtConstants.ScopeGroup.SDP_MANUAL.equals(scopeGroup)) {
				return super.getValidLoginIDForAPIKey(authUserDOModel);
			}
		}
		return false;
	}

}
