/*
 * Applies Android runtime permission grants and delegated scopes for apps to device policies.
 * processRequest turns the queued JSON into AppQueueData, runs initializePolicyForResources and
 * hands off to processManagedPermission. That method converts each collection's
 * permission-to-state map into PermissionGrant objects, and each collection's delegated
 * permissions into API scope names. Both results go to AppMgmtRequestHandler under the keys
 * managedPermission and delegatedScope. PolicyHandler.updatePolicy then gets the policy map with
 * the builder's update mask and the success and failure lists, and the app details are posted
 * afterwards whether or not any resource succeeded.
 */
package com.me.mdm.googlemgmt.handlers.androidmgmt;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.api.services.androidmanagement.v1.model.PermissionGrant;
import com.google.api.services.androidmanagement.v1.model.Policy;
import com.me.mdm.googlemgmt.queue.model.AppQueueData;
import com.me.mdm.server.apps.permission.config.PermissionConfigDataHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.stream.Collectors;

public class AppPermissionRequestHandler extends ProcessRequestHandler {



    @Override
    public void processRequest(String queueDataStr) {
        // Every command name takes the same path; exceptions are logged and not rethrown.
        try {
            AppQueueData queueData = (AppQueueData) getQueueDataFromStr(queueDataStr);
            queueData.getCommandName();
            initializePolicyForResources(queueData);
            processManagedPermission(queueData);

        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred in AppPermissionRequestHandler - {0}", ex);
        }
    }

    @Override
    public Object getQueueDataFromStr(String queueDataStr) throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        return mapper.readValue(queueDataStr, AppQueueData.class);
    }

    private void processManagedPermission(AppQueueData queueData) {
        try {
            // Unlike the configuration handler, the queued collection list is passed to the
            // builder unchanged.
            if (!commandResponse.getSuccessResourceIds().isEmpty()) {
                Map<String, Policy> policyIdToPolicyMap = policyResponse.getPolicyIDToPolicy();
                Map<Long, Map<String, Integer>> managedPermission = queueData.getManagedPermission();
                Map<Long, List<PermissionGrant>> managedConfigurationObj = constructPermissionGrantForApps(managedPermission);

                Map<Long, Map<String, Integer>> delegatedPermission = queueData.getDelegatedPermission();
                Map<Long, List<String>> delegatedScopeObj = constructDelegatedScopeForApps(delegatedPermission);

                Properties properties = new Properties();
                properties.put("managedPermission", managedConfigurationObj);
                properties.put("delegatedScope", delegatedScopeObj);
                AppMgmtRequestHandler appMgmtRequestHandler = new AppMgmtRequestHandler();
                appMgmtRequestHandler.constructApplicationPolicyForGivenPolicyIds(policyIdToPolicyMap, policyNameToResourceId, queueData, properties);

                PolicyHandler policyHandler = new PolicyHandler();
                policyHandler.updatePolicy(resourceToPolicyName, commandResponse.getFailedResourceToErrorReason(), commandResponse.getSuccessResourceIds(), commandResponse.getFailedResourceIds(), policyIdToPolicyMap, appMgmtRequestHandler.getUpdateMask(), queueData.getCustomerID());
            }
            Map additionalData = new HashMap();
            additionalData.put("appDetails", queueData.getAppDetails());
            postDataToCommandProcessor(queueData, additionalData);

        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred in processManagedPermission - {0}", ex);
        }
    }

    /**
     * A null input returns an empty map; otherwise each collection ID maps to one grant per
     * permission name.
     */
    public Map<Long, List<PermissionGrant>> constructPermissionGrantForApps(Map<Long, Map<String, Integer>> permissionDetails) {
        Map<Long, List<PermissionGrant>> managedPermissionObj = new HashMap<>();
        if (permissionDetails != null) {
            for (Long collectionId : permissionDetails.keySet()) {
                Map<String, Integer> permissionToGrantState = permissionDetails.get(collectionId);
                List<PermissionGrant> permissionGrantOfApp = constructPermissionGrantForApp(permissionToGrantState);
                managedPermissionObj.put(collectionId, permissionGrantOfApp);
            }
        }
        return managedPermissionObj;
    }

    private List<PermissionGrant> constructPermissionGrantForApp(Map<String, Integer> permissionToGrantState) {
        List<PermissionGrant> permissionGrantList = new ArrayList<>();
        for(String permissionName : permissionToGrantState.keySet()) {
            Integer grantState = permissionToGrantState.get(permissionName);
            PermissionGrant permissionGrant = new PermissionGrant();
            permissionGrant.setPermission(permissionName);
            permissionGrant.setPolicy(getPermissionPolicyFromGrantState(grantState));
            permissionGrantList.add(permissionGrant);
        }
        return permissionGrantList;
    }

    // 1 = allowed, 3 = denied, anything else prompts the user
    private String getPermissionPolicyFromGrantState(Integer grantState) {
        // The Integer is unboxed for the switch, e.g. state 1 gives GRANT, 3 gives DENY, and 2 or
        // 0 give PROMPT.
        switch (grantState) {
            case 1:
                return "GRANT";
            case 3:
                return "DENY";
            default:
                return "PROMPT";
        }
    }
    /**
     * A null input returns an empty map; otherwise each collection ID maps to the API scope names
     * of its allowed delegations.
     */
    public Map<Long, List<String>> constructDelegatedScopeForApps(Map<Long, Map<String, Integer>> delegatedPermissionDetails) {
        Map<Long, List<String>> delegatedScopeObj = new HashMap<>();
        if (delegatedPermissionDetails != null) {
            for (Long collectionId : delegatedPermissionDetails.keySet()) {
                Map<String, Integer> permissionToGrantState = delegatedPermissionDetails.get(collectionId);
                List<String> delegatedPermissions = constructDelegatedScope(permissionToGrantState);
                delegatedScopeObj.put(collectionId, delegatedPermissions);
            }
        }
        return delegatedScopeObj;
    }

    /**
     * The table is rebuilt on every call. Its keys are lowercased, so incoming permission names
     * must already be lowercase to match, e.g. delegation_app_restrictions maps to
     * MANAGED_CONFIGURATIONS.
     */
    private Map<String, String> loadDelegatedScope() {
        Map<String, String> delegatedScopes = new HashMap<>();
        delegatedScopes.put("DELEGATION_CERT_INSTALL".toLowerCase(), "CERT_INSTALL");
        delegatedScopes.put("DELEGATION_APP_RESTRICTIONS".toLowerCase(), "MANAGED_CONFIGURATIONS");
        delegatedScopes.put("DELEGATION_BLOCK_UNINSTALL".toLowerCase(), "BLOCK_UNINSTALL");
        delegatedScopes.put("DELEGATION_PERMISSION_GRANT".toLowerCase(), "PERMISSION_GRANT");
        delegatedScopes.put("DELEGATION_PACKAGE_ACCESS".toLowerCase(), "PACKAGE_ACCESS");
        delegatedScopes.put("DELEGATION_ENABLE_SYSTEM_APP".toLowerCase(), "ENABLE_SYSTEM_APP");
        return delegatedScopes;
    }

    private List<String> constructDelegatedScope(Map<String, Integer> delegatedPermissions) {
        // Only permissions whose state equals the allowed grant state are kept; denied or prompt
        // states grant no delegated scope.
        List<String> allowedDelegatedPermissions =  delegatedPermissions.keySet().stream().filter(permissionName -> delegatedPermissions.get(permissionName) == PermissionConfigDataHandler.APP_PERMISSION_GRANT_STATE_ALLOWED).collect(Collectors.toList());
        Map<String, String> delegateScopeAPIKey = loadDelegatedScope();
        List<String> delegatedScope = new ArrayList<>();
        for (String temp : allowedDelegatedPermissions) {
            // Lookups are exact, so a name missing from the table adds null to the list.
            delegatedScope.add(delegateScopeAPIKey.get(temp));
        }
        return delegatedScope;
    }
}
