package com.me.devicemanagement.onpremise.server.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.akm.onpremise.AKMHandler;
import com.me.devicemanagement.framework.server.apikeymgmt.APIKeyMgmtListenerInterface;
import com.me.devicemanagement.framework.server.authentication.AbstractUserListener;
import com.me.devicemanagement.framework.server.authentication.UserEvent;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.onpremise.apikeymgmt.core.APIKeyMgmtHandler;
import com.me.ems.onpremise.apikeymgmt.core.ApiKeyMgmtConstants;
import com.me.ems.onpremise.apikeymgmt.core.IntegrationHandler;
import com.me.ems.onpremise.apikeymgmt.core.util.APIKeyMgmtUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps a user's API keys in line with the user's role: keys are trimmed when the role changes and
 * removed when the user is deleted.
 */
public class APIKeyMgmtUserListener extends AbstractUserListener implements APIKeyMgmtListenerInterface
{
	private static final Logger LOGGER = Logger.getLogger("APIKeyMgmtLogger");

    /**
     * Check for User Role Modification, if yes then update the related API Keys Scope List.
     * @param userEvent
     */
    @Override
    public void userModified(final UserEvent userEvent)
    {
        // Only role changes touch API keys; other user changes leave them as they are.
        if (userEvent.isUserRoleChanged) {
            updateAPIKeyScopes(userEvent.loginID, userEvent.userName);
        }
    }
    
    @Override
	public void updateAPIKeyScopes(Long loginId, String userName) {
        try {
            // get all the existing scope linked with a loginID.
            Set<Long> currentScopeList = APIKeyMgmtUtil.getUserScopesSetForLoginId(loginId);

            // get all the existing api keys for the loginID passed.
            DataObject dataObject = APIKeyMgmtHandler.getAPICredentialsDO(null, loginId);
            // A user with no API keys gets no changes at all, including the automatic-key scope
            // additions below.
            if (dataObject != null && !dataObject.isEmpty()) {
                long deletedKeysCount = 0L;
                long scopeAffectedKeysCount = 0L;

                
                // removing permissions from all the existing api keys if needed.
                Iterator apiKeyItr = dataObject.getRows("APICredentials");
                while (apiKeyItr.hasNext()) {
                	Row apiKeyRow = (Row) apiKeyItr.next();
                    Long apiKeyId = (Long) apiKeyRow.get("API_CREDENTIAL_ID");

                    // get all the scopes that the API key has
                    Set<Long> existingScopeList = APIKeyMgmtUtil.getAPIKeyScopes(dataObject, apiKeyId);

                    // if none of the existing scopeId exist within the current scopes list then delete the API key
                    if (isApplicableScopeListEmpty(currentScopeList, existingScopeList)) {
                        deletedKeysCount++;
                        // The acting login ID and name come from the current session; userName is
                        // the user whose role changed.
                        APIKeyMgmtHandler.getInstance().removeIntegrationDetailsAndAPIKey(dataObject, apiKeyId, ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID(), ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName(), userName);
                        // Skips the scope trimming below, since the key is already gone.
                        continue;
                    }

					/*
					 * if atleast one of the existing scope ID exist within the
					 * currentScopeList but if all the scope is no longer present in the
					 * currentScopeList then remove those scopes that are no longer valid
					 * for the role.
					 */
                    /* Delete current API Key Scope*/
                    Criteria scopeDelcriteria = new Criteria(Column.getColumn("APICredentialScopeRel", "SCOPE_ID"), currentScopeList.toArray(), QueryConstants.NOT_IN);
                    scopeDelcriteria = scopeDelcriteria.and(new Criteria(Column.getColumn("APICredentialScopeRel", "API_CREDENTIAL_ID"), apiKeyId, QueryConstants.EQUAL));
                    // This counts keys, not scopes, and it is checked against the in-memory rows
                    // before the database delete. The delete runs even when nothing matches.
                    if (dataObject.getRow("APICredentialScopeRel", scopeDelcriteria) != null) {
                        scopeAffectedKeysCount++;
                    }
                    SyMUtil.getPersistence().delete(scopeDelcriteria);
                }
				
                LOGGER.log(Level.INFO, "APIKeyMgmtUserListener :: updateAPIKeyScopes :: total api keys deleted {0} for the Login ID {1}.", new Object[] { deletedKeysCount, loginId });
                LOGGER.log(Level.INFO, "APIKeyMgmtUserListener :: updateAPIKeyScopes :: total scopes affected api keys {0} for the Login ID {1}.", new Object[] { scopeAffectedKeysCount, loginId });
                
                
                // The user automatic API key should carry the same scopes as the user,
                // so add any scopes from the current scope list that it is missing.
                handleAutomaticAPIScopes(loginId, dataObject,
						currentScopeList, ApiKeyMgmtConstants.ScopeGroup.USER_AUTOMATIC.getValue());
                
                // Same handling for the mobile apps automatic API key of the user.
                handleAutomaticAPIScopes(loginId, dataObject,
						currentScopeList, ApiKeyMgmtConstants.ScopeGroup.MOBILE_APPS_AUTOMATIC.getValue());
            }
        }
        catch (Exception e) {
            // Errors are logged and not passed on. A failure rethrown from the user automatic step
            // also skips the mobile apps step.
            LOGGER.log(Level.SEVERE, "APIKeyMgmtUserListener :: updateAPIKeyScopes :: Exception while handling role modification case for loginId - {0} - {1} ", new Object[] { loginId, e });
        }
    }

    /**
     * Check whether none of the existing scopes is present in the current scope list.
     * Return false if at least one existing scope is still present, else return true.
     * @param currentScopeList :  Set<long>
     * @param existingScopeList : Set<long>
     * @return : boolean
     */
    private boolean isApplicableScopeListEmpty (Set<Long> currentScopeList, Set<Long> existingScopeList)
    {
        for (Long val : existingScopeList) {
            if (currentScopeList.contains(val)) {
                return false;
            }
        }
        // An empty existingScopeList gives true.
        return true;
    }
    
    /* Collects the scopes that are present in the current scope list but not yet in the existing scope list,
    so that only those need to be added to the API key.*/
    private Set<Long> fetchNewScopesList(Set<Long> currentScopeList, Set<Long> existingScopeList) {
    	// Scopes in currentScopeList but not in existingScopeList. Example: current {1,2,3} and
    	// existing {2} give {1,3}.
    	Set<Long> result = new HashSet<Long>();
    	 for (Long val : currentScopeList) {
             if (!existingScopeList.contains(val)) {
            	result.add(val);
             }
         }
    	 return result;
    }
    
    /**
     * Below method is for automatic API keys.
     * Below method will fetch the automatic API key of the given scope group type and adds the scopes of currentScopeList it is missing.
     * Hence the automatic API key will not be left un-updated when user's scopes are modified.
     * @param loginID : Long - handling scope for user automatic for a particular loginId. 
     * @param dataObject : DataObject
     * @param currentScopeList : Set<Long>
	 * @param type : int - scope group type of the automatic API key
     * @return void
     */
    private void handleAutomaticAPIScopes(final Long loginID, final DataObject dataObject, Set<Long> currentScopeList, final int type) throws DataAccessException{
        try {
        	// Only the first APIScopeGroup row of this type is used to pick the key's rows.
        	DataObject userAutomaticDO = dataObject.getDataObject(dataObject.getTableNames(), dataObject.getRow("APIScopeGroup",
                    new Criteria(Column.getColumn("APIScopeGroup", "SCOPEGROUP_TYPE"), type, QueryConstants.EQUAL)));

            if(userAutomaticDO != null && !userAutomaticDO.isEmpty()){
                // Only the first APICredentials row in that set is updated.
                Row userApiKeyRow = userAutomaticDO.getRow("APICredentials");
                if(userApiKeyRow != null){
                	Long userAutomaticApiKeyId = (Long) userApiKeyRow.get("API_CREDENTIAL_ID");

					// get all the scopes that the API key has
					Set<Long> existingScopeList = APIKeyMgmtUtil.getAPIKeyScopes(userAutomaticDO, userAutomaticApiKeyId);
					Set<Long> newScopeList = fetchNewScopesList(currentScopeList, existingScopeList);
                    if(!newScopeList.isEmpty()){
                    	for(Long scopeId : newScopeList) {
                    		Row newScopeRow = new Row("APICredentialScopeRel");
                    		newScopeRow.set("API_CREDENTIAL_ID",userAutomaticApiKeyId);
                    		newScopeRow.set("SCOPE_ID",scopeId);
                    		// Each added scope is granted read, create, update and delete.
                    		newScopeRow.set("IS_READ", true);
                    		newScopeRow.set("IS_CREATE", true);
                    		newScopeRow.set("IS_UPDATE", true);
                    		newScopeRow.set("IS_DELETE", true);
                    		userAutomaticDO.addRow(newScopeRow);
                    	}
                    	// All new scope rows are saved in one update, which only runs when
                    	// something was added.
                    	SyMUtil.getPersistence().update(userAutomaticDO);
                    }
                }
            }
        }
        catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "APIKeyMgmtUserListener :: handleUserAutomaticAPIScopes :: Exception while updating scopes for User Automatic API key for LoginId - {0} - {1}", new Object[]{loginID,e});
            // Rethrown after logging, so the caller's catch also handles it.
            throw e;
        }
    }

    @Override
    public void userDeleted(final UserEvent userEvent) {
        // A null event or an event with no key IDs does nothing.
        if (userEvent != null && userEvent.apiKeyIds != null && !userEvent.apiKeyIds.isEmpty()) {
            try {
            	Criteria criteria = new Criteria(Column.getColumn("APICredentials", "API_CREDENTIAL_ID"), userEvent.apiKeyIds.toArray(), QueryConstants.IN);
            	SelectQuery selectQuery = IntegrationHandler.getIntegrationDetails(criteria);
				// This pulls the scope group relation rows into the same DataObject that is passed
				// to removeIntegrationDetailsAndAPIKey.
				selectQuery.addJoin(new Join("APIScopeGroupCredentialRel", "APICredentials",
						new String[] { "API_CREDENTIAL_ID" }, new String[] { "API_CREDENTIAL_ID" }, Join.INNER_JOIN));
				selectQuery = AKMHandler.getAKMTables(selectQuery);
            	// The criteria is set again after getAKMTables, so the final query stays limited
            	// to the event's keys.
            	selectQuery.setCriteria(criteria);
            	DataObject dataObject =  SyMUtil.getPersistence().get(selectQuery);
                if (dataObject != null && !dataObject.isEmpty()) {
                    Iterator apiKeyItr = dataObject.getRows("APICredentials");
                    while (apiKeyItr.hasNext()) {
                    	Row apiKeyRow = (Row) apiKeyItr.next();
                        Long apiKeyId = (Long) apiKeyRow.get("API_CREDENTIAL_ID");
                        // The acting login comes from the current session; userEvent.userName is
                        // the deleted user.
                        APIKeyMgmtHandler.getInstance().removeIntegrationDetailsAndAPIKey(dataObject, apiKeyId, ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID(), ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName(), userEvent.userName);
                    }
                }
            }
            catch (Exception e) {
                // Errors are logged and not passed on to the caller.
                LOGGER.log(Level.SEVERE, "APIKeyMgmtUserListener :: userDeleted :: Exception while deleting api keys of loginId - {0} - {1} ", new Object[] { userEvent.loginID, e });
            }
        }
    }
}
