/*
 * Resolves the calling API user's id, login id and name into a map, taking them first from the
 * session that the auth-util API exposes and otherwise from the supplied API key. When the session
 * yields all three values, it returns them, but only after confirming that a given customer id
 * belongs to that user. Otherwise the key is checked by one key handler and then by another, and
 * getUserParams copies the matched AaaLogin row into the map and registers those credentials with
 * the auth-util API.
 */
package com.me.mdm.plugin.util;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.admin.AbstractAuthenticationKeyHandler;
import com.me.devicemanagement.framework.server.admin.AuthenticationKeyUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.server.customer.MDMCustomerInfoUtil;
import com.me.mdm.server.factory.APIUserDetailsUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class APIUserDetailsUtilImpl implements APIUserDetailsUtil
{
    /**
     * The customer check runs before the three-value check, so a customer id that fails it throws
     * even when key authentication would have followed; any other exception during the session
     * lookup returns null and skips key authentication.
     */
    @Override
    public HashMap getAPIUserDetails(String authString, Long customerID) throws Exception
    {
        String   userName = null;
        Long userID = null;
        Long loginID = null;
        
        try
        {
            userName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
            loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            userID = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
            if(customerID !=null) {
                boolean isValid = MDMCustomerInfoUtil.getInstance().isCustomerIDValidForUser(ApiFactoryProvider.getAuthUtilAccessAPI().getUserID(), customerID);
                if(!isValid) {
                    throw new APIHTTPException("COM0013");
                }
            }
            // If any of the three values is missing, control falls through to key authentication
            // below.
            if (userID != null && loginID != null && userName != null)
            {
                HashMap paramList = new HashMap();
                paramList.put("user_id", userID);
                paramList.put("login_id", loginID);
                paramList.put("user_name", userName);
                return paramList;
            }
        }
        catch (APIHTTPException ex)
        {
            // Rethrown here so that the generic catch below cannot turn the customer-mismatch
            // error into a null result.
            throw ex;
        }
        catch (final Exception e)
        {
            Logger.getLogger("APIUserDetailsUtilImpl").log(Level.SEVERE, "exception while fetching details from thread", e);
            return null;
        }

        // The second handler is used only when this one returns null; a non-null but empty result
        // skips it, fails the isEmpty check below and yields null.
        DataObject mdmapiAuthDO = AuthenticationKeyUtil.getInstance().authenticateAPIKey(authString, "301");
        DataObject apiAuthDO = null;
        if (mdmapiAuthDO != null)
        {
            apiAuthDO = mdmapiAuthDO;
        }
        else
        {
            apiAuthDO = AbstractAuthenticationKeyHandler.getInstance().authenticateAPIKey(authString, Integer.valueOf("101"));
        }
        if (apiAuthDO != null && !apiAuthDO.isEmpty())
        {
            return getUserParams(apiAuthDO);
        }
        return null;
    }

    /**
     * Returns an empty map for a null or empty DataObject; otherwise it reads the AaaLogin row and
     * passes its name, "system", domain name and user id to setUserCredential before returning the
     * same three keys as the session path.
     */
    private HashMap getUserParams(final DataObject apiAuthDO) throws DataAccessException
    {
        final HashMap parametersList = new HashMap();
        if (apiAuthDO != null && !apiAuthDO.isEmpty())
        {
            final Row aaaLoginRow = apiAuthDO.getRow("AaaLogin");
            parametersList.put("user_id", aaaLoginRow.get("USER_ID"));
            parametersList.put("user_name", aaaLoginRow.get("NAME"));
            parametersList.put("login_id", aaaLoginRow.get("LOGIN_ID"));
            final String loginDetails[] = {
                (String) aaaLoginRow.get("NAME"), (String) aaaLoginRow.get("DOMAINNAME")
            };
            ApiFactoryProvider.getAuthUtilAccessAPI().setUserCredential(loginDetails[0], "system", loginDetails[1],
                    (Long) aaaLoginRow.get("USER_ID"));
        }
        return parametersList;

    }
}
