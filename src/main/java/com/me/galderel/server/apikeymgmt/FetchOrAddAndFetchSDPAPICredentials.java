/*
 * Looks up the API credential that a login holds for an SDP scope group, and returns it or
 * generates one. For SDP_AUTOMATIC, a credential that already exists is returned as stored. For
 * SDP_MANUAL, and for SDP_AUTOMATIC with no row yet, the model is filled and sent to
 * APIKeyMgmtHandler.addOrUpdateAPICredentials, and the new key is returned. Once a manual key is
 * saved, manual keys owned by any other login are removed. Any other scope group, a blocked manual
 * request or a data-access failure gives null.
 */
package com.me.galderel.server.apikeymgmt;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.akm.onpremise.AKMConstants;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.onpremise.server.authentication.DMOnPremiseUserUtil;
import com.me.ems.framework.common.core.FetchOrAddAndFetchAPICredentialsInterface;
import com.me.ems.onpremise.apikeymgmt.api.v1.model.APIKeyModel;
import com.me.ems.onpremise.apikeymgmt.core.APIKeyMgmtHandler;
import com.me.ems.onpremise.apikeymgmt.core.ApiKeyMgmtConstants;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FetchOrAddAndFetchSDPAPICredentials implements FetchOrAddAndFetchAPICredentialsInterface {

  private static final Logger LOGGER = Logger.getLogger("APIKeyMgmtLogger");

  @Override
  public String fetchOrAddAndFetchAPICredentials(Long loginId, Integer scopeType) {
    // Converts the numeric scope type to its ScopeGroup enum and hands off to the overload below.
    return fetchOrAddAndFetchAPICredentials(loginId,
        ApiKeyMgmtConstants.ScopeGroup.getScopeGroup(scopeType));
  }

  public String fetchOrAddAndFetchAPICredentials(Long loginId,
      ApiKeyMgmtConstants.ScopeGroup scopeGroup) {
    APIKeyModel apiKeyModel;
    try {
      // comparator 0: equal
      Criteria scopeGroupTypeCriteria = new Criteria(Column.getColumn(
          "APIScopeGroup", "SCOPEGROUP_TYPE"),
          scopeGroup.getValue(),
          0);
      // Holds the credential rows that match both this scope group type and this login, so at most
      // this login's own credential is seen here.
      DataObject apiCredentialDO = APIKeyMgmtHandler.getAPICredentialsDO(
          scopeGroupTypeCriteria, loginId);
      apiKeyModel = new APIKeyModel();
      // An empty DataObject or a missing APICredentials row means the login has no credential in
      // this group yet, and the model keeps no id.
      if ((!apiCredentialDO.isEmpty()) && (apiCredentialDO.getRow("APICredentials") != null)) {
        // An automatic key that already exists is returned unchanged, so it is never regenerated;
        // a manual key is always regenerated.
        if (ApiKeyMgmtConstants.ScopeGroup.SDP_AUTOMATIC.equals(scopeGroup)) {
          return (String) apiCredentialDO.getRow("APICredentials").get("API_CREDENTIAL");
        }
        // Puts the existing credential id into the model passed to addOrUpdateAPICredentials
        // below, together with the same DataObject.
        apiKeyModel.setApiKeyId(apiCredentialDO.getRow("APICredentials").getLong("API_CREDENTIAL_ID"));
      }
      // This check runs after the lookup and applies only to manual keys; an automatic key for the
      // same login is still returned or generated.
      if (DMOnPremiseUserUtil.isDefaultAdminDisabled(loginId) && ApiKeyMgmtConstants.ScopeGroup.SDP_MANUAL.equals(scopeGroup)) {
        LOGGER.log(Level.WARNING, "FetchOrAddAndFetchSDPAPICredentials :: fetchOrAddAndFetchAPICredentials :: Disabled user tried to create a SDP Manual Key", new Object[]{loginId});
        return null;
      }
      else if((ApiKeyMgmtConstants.ScopeGroup.SDP_MANUAL.equals(scopeGroup) || ApiKeyMgmtConstants.ScopeGroup.SDP_AUTOMATIC.equals(scopeGroup))) {
        apiKeyModel.setGenerate(true);
        apiKeyModel.setStatus(AKMConstants.Status.ACTIVE);
        apiKeyModel.setExpiresOn(-1L);
        // The handler returns the model that is used from here on, and the key string is read from
        // it.
        apiKeyModel = APIKeyMgmtHandler.addOrUpdateAPICredentials(apiCredentialDO,
            loginId, apiKeyModel);
        // Deletion runs after the caller's key has been saved. Its exceptions are caught inside
        // the helper, so the new key is still returned.
        if (ApiKeyMgmtConstants.ScopeGroup.SDP_MANUAL.equals(scopeGroup)) {
          deleteExistingManualKeyOfOtherAdmins(loginId);
        }
        return apiKeyModel.getApiKey();
      }
      else {
        return null;
      }
    } catch (DataAccessException | SyMException e) {
      LOGGER.log(Level.SEVERE,
          "FetchOrAddAndFetchSDPAPICredentials :: fetchOrAddAndFetchAPICredentials :: Exception in fetchOrAddAndFetchAPICredentials method for loinId - {0} - {1}",
          new Object[]{loginId, e});
    }
    return null;
  }

  /**
   * Removes every SDP_MANUAL credential whose login relation names a login other than loginId, one
   * key at a time.
   */
  private void deleteExistingManualKeyOfOtherAdmins(Long loginId) {
    try {
      // comparator 0: equal
      Criteria scopeGroupTypeCriteria = new Criteria(
          Column.getColumn("APIScopeGroup", "SCOPEGROUP_TYPE"),
          ApiKeyMgmtConstants.ScopeGroup.SDP_MANUAL.getValue(),
          0);
      // Passing null in place of a login fetches the manual-group credentials without restricting
      // them to the caller.
      DataObject dataObject = APIKeyMgmtHandler.getAPICredentialsDO(scopeGroupTypeCriteria,
          null);
      // comparator 1: not equal, i.e. keys owned by other logins
      Criteria criteria = new Criteria(
          Column.getColumn("APICredentialLoginRel", "LOGIN_ID"),
          loginId, 1);
      Join join = new Join("APICredentials", "APICredentialLoginRel",
          new String[]{"API_CREDENTIAL_ID"}, new String[]{"API_CREDENTIAL_ID"},
          2);
      // Filters that DataObject to the credentials whose APICredentialLoginRel LOGIN_ID differs
      // from loginId. The caller's own key is therefore kept.
      Iterator apiKeysItr = dataObject.getRows("APICredentials", criteria, join);
      while ((apiKeysItr != null) && (apiKeysItr.hasNext())) {
        Row apiKeyRow = (Row) apiKeysItr.next();
        Long apiKeyId = (Long) apiKeyRow.get("API_CREDENTIAL_ID");
        Criteria keyOwnerCriteria = new Criteria(
            Column.getColumn("APICredentialLoginRel", "API_CREDENTIAL_ID"),
            apiKeyId, 0);
        Join keyOwnerJoin = new Join("APICredentialLoginRel",
            "AaaLogin",
            new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"},
            2);
        // Finds the owner's AaaLogin row in the same DataObject, through the relation row for this
        // credential id.
        Row apiKeyOwnerRow = dataObject.getRow("AaaLogin", keyOwnerCriteria,
            keyOwnerJoin);
        // When no owner row is found, an empty name is passed to the removal call.
        String ownerName = "";
        if (apiKeyOwnerRow != null) {
          ownerName = (String) apiKeyOwnerRow.get("NAME");
        }
        // The acting login id and name come from the current authentication context, not from the
        // loginId parameter.
        new APIKeyMgmtHandler().removeIntegrationDetailsAndAPIKey(dataObject, apiKeyId,
            ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID(),
            ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName(), ownerName);
      }
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE,
          "FetchOrAddAndFetchSDPAPICredentials :: deleteExistingManualKeyOfOtherAdmins :: Exception while deleting the existing manual SDP keys of other login Ids except the loinId - {0} - {1}",
          new Object[]{loginId, e});
    }
  }
}
