/*
 * Checks an incoming request's API key in two stages. Authentication looks the key up in the
 * APICredentials tables and requires it to be ACTIVE and within its VALID_UPTO time. Authorization
 * then requires exactly one requested OAuth scope that the key holds, plus a true permission flag
 * for the requested operation. authenticateAPIKey runs both stages, while
 * authenticateAndGetAuthDoModel stops after authentication. Each failure is logged and thrown as
 * an AKMException, with AKM401 for authentication and AKM406 for authorization, and on success the
 * caller's AuthDOModel comes back with its API key id filled in.
 */
package com.me.akm.onpremise.validations;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.akm.onpremise.AKMConstants;
import com.me.akm.onpremise.AKMHandler;
import com.me.akm.onpremise.AKMProperties;
import com.me.akm.onpremise.akmexception.AKMErrorCodes;
import com.me.akm.onpremise.akmexception.AKMException;
import com.me.akm.onpremise.model.AuthDOModel;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AKMValidationsImpl implements AKMValidations {

    /**
     * Logger shared by every check, taken from the AKMProperties singleton when the class loads.
     */
    private static final Logger LOGGER = AKMProperties.getInstance().getLogger();
    
    @Override
    public AuthDOModel authenticateAPIKey(AuthDOModel authDOModel) throws Exception {
        
        // authenticate throws for a blank, unknown, inactive or expired key, and on success it has
        // already stored the key id in authDOModel.
        DataObject apiKeyDo = authenticate(authDOModel);
        
        // Authorization runs only once authentication has produced the APICredentials row, because
        // the scope checks read the scope tables from this same DataObject.
        if (apiKeyDo != null && !apiKeyDo.isEmpty() && apiKeyDo.getRow("APICredentials") != null) {
            
            //do authorization for the API Key
            authorizeAPIKey(apiKeyDo, authDOModel);
            
            //API Key is valid and the request can be allowed
            return authDOModel;
        } 
        else {
            
            LOGGER.log(Level.SEVERE, "AKMValidationsImpl :: authenticateAPIkey :: Invalid API key. Authentication failed, for the URL {0}", new Object[]{authDOModel.getRequestURI()});
            throw new AKMException(AKMErrorCodes.AKM_UNAUTHENTICATED,
                    "AKMValidationsImpl :: authenticateAPIkey :: Invalid API key. Authentication failed for the URL " + authDOModel.getRequestURI());
        }
    }
    
    /**
     * Reads the integer STATUS column of the APICredentials row and maps it through
     * AKMConstants.Status. It returns true for ACTIVE and throws AKM401 for any status that does
     * not map to ACTIVE, so it never returns false.
     */
    private boolean checkAPIKeyStatus(DataObject apiKeyDo) throws Exception {
        
        Row apiCredentialRow = apiKeyDo.getRow("APICredentials");
        int status = apiCredentialRow.getInt("STATUS");
        
        AKMConstants.Status oStatus = AKMConstants.Status.getStatus(status);
        
        if (AKMConstants.Status.ACTIVE.equals(oStatus)) {
            return Boolean.TRUE;
        } 
        else {
            
            //throw an exception with status unauthenticated
            LOGGER.log(Level.SEVERE, "AKMValidationsImpl :: checkAPIKeyStatus :: API Key is INACTIVE");
            throw new AKMException(AKMErrorCodes.AKM_UNAUTHENTICATED,
                    "AKMValidationsImpl :: checkAPIKeyStatus :: API Key is INACTIVE");
        }
    }
    
    /**
     * Returns true while the key is still usable and throws AKM401 otherwise. VALID_UPTO is read
     * as text and parsed as epoch milliseconds, and -1 means no expiry. For example, with
     * VALID_UPTO 5000, a current time of 4000 passes but 5000 throws, since the comparison is
     * strict.
     */
    private boolean isExpired(DataObject apiKeyDo) throws Exception {
        
        long expiresOn = Long.parseLong(apiKeyDo.getRow("APICredentialProperties").get("VALID_UPTO").toString());
        
        long currentTime = System.currentTimeMillis();
        
        if (expiresOn > currentTime || expiresOn == -1) {
            
            return Boolean.TRUE;
        } 
        else {
            
            //throw an exception with status unauthenticated
            LOGGER.log(Level.SEVERE, "AKMValidationsImpl :: isExpired :: API Key is EXPIRED");
            throw new AKMException(AKMErrorCodes.AKM_UNAUTHENTICATED,
                    "AKMValidationsImpl :: isExpired :: API Key is EXPIRED");
        }
    }
    
    /**
     * Runs only the authentication stage, skipping the scope and operation checks, and returns the
     * same model with its key id set. A result without an APICredentials row is logged and
     * rejected with AKM401.
     */
    public AuthDOModel authenticateAndGetAuthDoModel(AuthDOModel authDOModel) throws Exception {
        
        DataObject apiKeyDo = authenticate(authDOModel);
        
        if (apiKeyDo != null && !apiKeyDo.isEmpty() && apiKeyDo.getRow("APICredentials") != null) {
            return authDOModel;
        }
        
        LOGGER.log(Level.SEVERE, "AKMValidationsImpl :: authenticateAndGetAuthDoModel :: Invalid API key. Authentication failed, for the URL {0}", new Object[]{authDOModel.getRequestURI()});
        throw new AKMException(AKMErrorCodes.AKM_UNAUTHENTICATED,
                "AKMValidationsImpl :: authenticateAndGetAuthDoModel :: Invalid API key. Authentication failed for the URL "
                + authDOModel.getRequestURI());
    }
    
    /**
     * Shared first stage of both public entry points. It rejects a blank key, loads the key's rows
     * by matching API_CREDENTIAL exactly, then checks status before expiry. Every rejection throws
     * AKM401, and on success the API_CREDENTIAL_ID is copied into authDOModel as a side effect
     * before the DataObject is returned.
     */
    private DataObject authenticate(AuthDOModel authDOModel) throws Exception {
        
        String apiKey = authDOModel.getApiKey();
        
        // Whitespace-only keys count as empty, so a key of "  " is rejected here without running a
        // query.
        if (apiKey != null && !apiKey.trim().isEmpty()) {
            
            //check api key is already exists
            LOGGER.log(Level.FINE, "AKMValidationsImpl :: authenticate :: going to check whether the API key is already exists");
            
            // Starts from the query AKMHandler builds over the AKM tables, then narrows it to the
            // row whose API_CREDENTIAL equals the supplied key.
            SelectQuery selectQuery = AKMHandler.getAKMTables(null);
            selectQuery.setCriteria(new Criteria(Column.getColumn("APICredentials", "API_CREDENTIAL"),
                    apiKey, QueryConstants.EQUAL));
            
            DataObject apiKeyDo = AKMProperties.getInstance().getPersistence().get(selectQuery);
            
            // No APICredentials row means no stored key matches the supplied one.
            if (apiKeyDo != null && !apiKeyDo.isEmpty() && apiKeyDo.getRow("APICredentials") != null) {
                
                //check the status is true or false
                boolean isApiKeyActive = checkAPIKeyStatus(apiKeyDo);
                boolean isExpired = false;
                
                //check expiry only for active connection
                if (isApiKeyActive) {
                    // Expiry is checked only after status, so a key that is both inactive and
                    // expired is reported as inactive.
                    isExpired = isExpired(apiKeyDo);
                }
                
                if (isApiKeyActive && isExpired) {
                    // The id is written into the caller's model here, so later steps and the
                    // caller can read it from authDOModel.
                    authDOModel.setApiKeyId(apiKeyDo.getRow("APICredentials").getLong("API_CREDENTIAL_ID"));
                    return apiKeyDo;
                } 
                else {
                    //invalid api key
                    return null;
                }
            } 
            else {
                //api key is not exist
                LOGGER.log(Level.SEVERE, "AKMValidationsImpl :: authenticate :: Invalid API key. Authentication failed for the URL {0}", new Object[]{authDOModel.getRequestURI()});
                throw new AKMException(AKMErrorCodes.AKM_UNAUTHENTICATED,
                        "AKMValidationsImpl :: authenticate :: Invalid API key. Authentication failed for the URL "
                        + authDOModel.getRequestURI());
            }
        } 
        else {
            //empty api key
            LOGGER.log(Level.SEVERE, "AKMValidationsImpl :: authenticate :: API key is null or empty. Authentication failed for the URL {0}", new Object[]{authDOModel.getRequestURI()});
            throw new AKMException(AKMErrorCodes.AKM_UNAUTHENTICATED,
                    "AKMValidationsImpl :: authenticate :: API key is null or empty. Authentication failed for the URL "
                    + authDOModel.getRequestURI());
        }
    }
    
    /**
     * Requires the key's DataObject to hold an API_SCOPE_DETAILS row whose SCOPE_NAME is among the
     * requested scopes, a list that authorizeAPIKey has already limited to exactly one name. A
     * missing row means the key lacks the scope, and the request is rejected with AKM406.
     */
    private void oAuthScopeValidations(AuthDOModel authDOModel, DataObject apiKeyDo)
            throws Exception {
        
        ArrayList<String> tableNames = new ArrayList<>(3);
        tableNames.add("APICredentials");
        tableNames.add("APICredentialScopeRel");
        tableNames.add("APICredentialScope");
        
        Row apiCredentialScopeRow = apiKeyDo.getRow("API_SCOPE_DETAILS", new Criteria(
                Column.getColumn("API_SCOPE_DETAILS", "SCOPE_NAME"),
                authDOModel.getoAuthScopes().toArray(),
                QueryConstants.IN, false));
        
        //API Key is not having permission to access this scope
        if (apiCredentialScopeRow == null) {
            LOGGER.log(Level.SEVERE, "AKMValidationsImpl :: oAuthScopesValidations :: API Key does not have permission(scope) to access this URL {0}", new Object[]{authDOModel.getRequestURI()});
            throw new AKMException(AKMErrorCodes.AKM_UNAUTHORISED,
                    "AKMValidationsImpl :: oAuthScopesValidations :: API Key does not have permission(scope) to access this URL "
                    + authDOModel.getRequestURI());
        }
        
        //to get full DataObject for specific scope and table names
        apiKeyDo.getDataObject(tableNames, apiCredentialScopeRow);
    }
    
    /**
     * Picks the permission flag for the requested operation from the APICredentialScopeRel row
     * tied to the matched scope. It throws AKM406 when the flag is false, the operation is
     * unknown, or no relation rows were loaded. It repeats the scope lookup without a null check,
     * so it relies on oAuthScopeValidations having run first and found that row.
     */
    private void operationTypeValidations(AuthDOModel authDOModel, DataObject apiKeyDo) throws Exception {
        
        if (apiKeyDo != null && !apiKeyDo.isEmpty() && apiKeyDo.getRow("APICredentialScopeRel") != null) {
            
            Row apiCredentialScopeRow = apiKeyDo.getRow("API_SCOPE_DETAILS", new Criteria(Column.getColumn("API_SCOPE_DETAILS", "SCOPE_NAME"), authDOModel.getoAuthScopes().toArray(), QueryConstants.IN, false));
            
            // Scope is linked to permission through SCOPE_ID: the relation row with the same
            // SCOPE_ID as the matched scope row carries the IS_READ, IS_UPDATE, IS_DELETE and
            // IS_CREATE flags.
            Row apiCredentialScopeRelRow = apiKeyDo.getRow("APICredentialScopeRel", new Criteria(Column.getColumn("APICredentialScopeRel", "SCOPE_ID"), apiCredentialScopeRow.getLong("SCOPE_ID"), QueryConstants.EQUAL));
            
            boolean isValid = false;
            // Matching is case-insensitive, so "READ" and "Read" both select IS_READ, and "write"
            // and "create" share the IS_CREATE flag. Any other value, such as "patch", is refused
            // as an invalid configured operation type.
            switch (authDOModel.getOperationType().toLowerCase()) {
                case "read":
                    isValid = apiCredentialScopeRelRow.getBoolean("IS_READ");
                    break;
                case "update":
                    isValid = apiCredentialScopeRelRow.getBoolean("IS_UPDATE");
                    break;
                case "delete":
                    isValid = apiCredentialScopeRelRow.getBoolean("IS_DELETE");
                    break;
                case "write":
                case "create":
                    isValid = apiCredentialScopeRelRow.getBoolean("IS_CREATE");
                    break;
                default:
                    LOGGER.log(Level.SEVERE, "AKMValidationsImpl :: operationTypeValidations :: Invalid Operation Type Configured for the URL {0}", new Object[]{authDOModel.getRequestURI()});
                    throw new AKMException(AKMErrorCodes.AKM_UNAUTHORISED, "AKMValidationsImpl :: operationTypeValidations :: Invalid Operation Type Configured for the URL " + authDOModel.getRequestURI());
            }
            
            if (!isValid) {
                LOGGER.log(Level.SEVERE, "AKMValidationsImpl :: operationTypeValidations :: API Key does not have permission(operation type) to access this URL {0}", new Object[]{authDOModel.getRequestURI()});
                throw new AKMException(AKMErrorCodes.AKM_UNAUTHORISED,
                        "AKMValidationsImpl :: operationTypeValidations :: API Key does not have permission(operation type) "
                        + "to access this URL " + authDOModel.getRequestURI());
            }
        } 
        else {
            LOGGER.log(Level.SEVERE, "AKMValidationsImpl :: operationTypeValidations :: API Key does not have proper OAuthScope or operation type");
            throw new AKMException(AKMErrorCodes.AKM_UNAUTHORISED,
                    "AKMValidationsImpl :: operationTypeValidations :: API Key does not have proper OAuthScope or operation type");
        }
    }
    
    /**
     * Enforces the order of checks: exactly one scope, a non-blank operation type, then the scope
     * lookup, then the operation flag. Every failure throws AKM406, which keeps authorization
     * errors apart from AKM401 authentication errors.
     */
    @Override
    public void authorizeAPIKey(DataObject apiKeyDo, AuthDOModel authDOModel) throws Exception {
        
        List<String> oAuthScopes = authDOModel.getoAuthScopes();
        
        if (oAuthScopes != null && !oAuthScopes.isEmpty()) {
            
            // A request naming two scopes is refused outright rather than checked scope by scope,
            // since the lookups below match a single row.
            if (oAuthScopes.size() != 1) {
                
                LOGGER.log(Level.SEVERE, "AKMValidationsImpl :: authorizeAPIKey :: More than one OAuthScope provided. Authorization failed for the URL {0}", new Object[]{authDOModel.getRequestURI()});
                throw new AKMException(AKMErrorCodes.AKM_UNAUTHORISED,
                        "AKMValidationsImpl :: authorizeAPIKey :: More than one OAuthScope provided. Authorization failed for the URL "
                        + authDOModel.getRequestURI());
            }
            
            String operationType = authDOModel.getOperationType();
            
            //operationType should not be empty
            if (operationType != null && !operationType.trim().isEmpty()) {
                
                //do OAuthScope validation here
                oAuthScopeValidations(authDOModel, apiKeyDo);
                
                //do operation type validations here
                operationTypeValidations(authDOModel, apiKeyDo);
            } 
            else {
                LOGGER.log(Level.SEVERE, "AKMValidationsImpl :: authorizeAPIKey :: operationType is null or empty. Authorization failed for the URL {0}", new Object[]{authDOModel.getRequestURI()});
                throw new AKMException(AKMErrorCodes.AKM_UNAUTHORISED,
                        "AKMValidationsImpl :: authorizeAPIKey :: operationType is null or empty. Authorization failed for the URL "
                        + authDOModel.getRequestURI());
            }
        } 
        else {
            //empty OAuth scope
            LOGGER.log(Level.SEVERE, "AKMValidationsImpl :: authorizeAPIKey :: OAuthScope is null or empty. Authorization failed for the URL {0}", new Object[]{authDOModel.getRequestURI()});
            throw new AKMException(AKMErrorCodes.AKM_UNAUTHORISED,
                    "AKMValidationsImpl :: authorizeAPIKey :: OAuthScope is null or empty. Authorization failed for the URL "
                    + authDOModel.getRequestURI());
        }
    }
}
