/*
 * Turns the scope ids granted to the signed-in login into a list of single-entry maps, each keyed
 * SCOPE_ID.
 */
package com.me.devicemanagement.onpremise.server.authentication;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.ems.onpremise.apikeymgmt.core.util.APIKeyMgmtUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The API scopes the signed-in user's roles grant (read through APIKeyMgmtUtil).
 */
public class APIKeyScopeUtil {

    /**
     * A new object on each call; the class keeps no state.
     */
    public static APIKeyScopeUtil getNewInstance() {
        return new APIKeyScopeUtil();
    }

    /** Each scope as a map with its SCOPE_ID. */
    public List<Map<String, Object>> getAPIScopesForLoggedInUser() throws Exception {
        List<Map<String, Object>> scopes = new ArrayList<Map<String, Object>>();
        // The login id comes from the framework's auth utility; list order follows the iteration
        // of the returned set.
        for (Long scopeId : APIKeyMgmtUtil.getUserScopesSetForLoginId(ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID())) {
            Map<String, Object> scope = new HashMap<String, Object>();
            scope.put("SCOPE_ID", scopeId);
            scopes.add(scope);
        }
        return scopes;
    }
}
