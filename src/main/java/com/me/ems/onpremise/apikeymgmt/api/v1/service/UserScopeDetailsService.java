/*
 * Builds the scope details for the logged-in user: the user's id and name, plus a map of module
 * scopes derived from the scopes tied to the login id. Modules listed as not applicable for the
 * current product code are then removed from that map. A failure in the removal step is only
 * logged, so the user still receives the unfiltered map. Any other failure becomes a 500
 * APIException.
 */
package com.me.ems.onpremise.apikeymgmt.api.v1.service;

import com.me.devicemanagement.framework.webclient.common.ProductUrlLoader;
import com.me.devicemanagement.onpremise.server.factory.ApiFactoryProvider;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.ems.onpremise.apikeymgmt.api.v1.model.ModuleScopeRelModel;
import com.me.ems.onpremise.apikeymgmt.api.v1.model.UserModel;
import com.me.ems.onpremise.apikeymgmt.api.v1.model.UserScopeDetails;
import com.me.ems.onpremise.apikeymgmt.core.APIKeyMgmtHandler;
import com.me.ems.onpremise.apikeymgmt.core.util.APIKeyMgmtUtil;

import java.util.HashSet;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

public class UserScopeDetailsService {

    private static final Logger LOGGER = Logger.getLogger("APIKeyMgmtLogger");

    public UserScopeDetails getUserScopeDetailsForLoggedInUser(User user) throws APIException {
        try {
            UserModel userDetails = new UserModel();
            UserScopeDetails userScopeDetails = new UserScopeDetails();
            userDetails.setUserId(user.getUserID());
            userDetails.setName(user.getName());
            userScopeDetails.setUserDetails(userDetails);
            // Scopes are fetched by login id, not by user id, and the handler converts them into a
            // map whose keys are module names.
            Map<String, ModuleScopeRelModel> scopeDetails = new APIKeyMgmtHandler().setScopeDetails(APIKeyMgmtUtil.getUserScopesForLoginId(user.getLoginID()));
            try {
                Map<String, HashSet<String>> notApplicableScopeModules = ApiFactoryProvider.getNotApplicableScopeModule().notApplicableScopeModules();
                // This is false when the provider returns null or has no entry for the current
                // product code, and in that case nothing is removed.
                boolean productCodeCheck = notApplicableScopeModules != null && notApplicableScopeModules.containsKey(ProductUrlLoader.getInstance().getValue("productcode"));
                if (productCodeCheck) {
                    // Each listed module is removed by key. A module that is absent from the map
                    // is simply skipped by Map.remove.
                    for (String module : notApplicableScopeModules.get(ProductUrlLoader.getInstance().getValue("productcode"))) {
                        scopeDetails.remove(module);
                    }
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "UserScopeDetailsService :: getUserScopeDetailsForLoggedInUser :: Exception while removing not " +
                        "applicable scopes based on the product - ", e);
            }
            userScopeDetails.setScopeDetails(scopeDetails);
            return userScopeDetails;
        } catch (Exception e) {
            // The outer catch also covers failures while building the map, and the resulting 500
            // message includes the exception text.
            LOGGER.log(Level.SEVERE, "UserScopeDetailsService :: getUserScopeDetailsForLoggedInUser :: Exception while fetching scopes for userId: {0} - {1}", new Object[]{user.getUserID(), e});
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "API_KEY_MGMT_1000", "Exception while fetching scopes for user " + e);
        }
    }
}
