/*
 * Fetches and updates Android Management policies for device resources through
 * AndroidMgmtRequestProcessor, then moves resources whose policy failed in the response from the
 * caller's success list into its failed list and failure-reason map. Both public methods change
 * these caller-owned collections in place instead of returning them. Before an update,
 * placeholders in each policy's text are filled from that device's details and the policy is
 * parsed back. After the update, the modified time is recorded for the resources still counted as
 * successful.
 */
package com.me.mdm.googlemgmt.handlers.androidmgmt;

import com.adventnet.sym.server.mdm.command.DynamicVariableHandler;
import com.adventnet.sym.server.mdm.core.ManagedDeviceHandler;
import com.google.api.services.androidmanagement.v1.model.Policy;
import com.me.mdm.googlemgmt.AndroidMgmtRequestProcessor;
import com.me.mdm.googlemgmt.Model.androidmgmt.PolicyRequest;
import com.me.mdm.googlemgmt.Model.androidmgmt.PolicyResponse;
import com.me.mdm.googlemgmt.Utils.DBUtil;
import com.me.mdm.server.customgroup.MDMCustomGroupUtil;
import com.me.mdm.server.factory.MDMApiFactoryProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class PolicyHandler {
    private static final Logger logger = Logger.getLogger("MDMGoogleMgmtLogger");
    
    
    /**
     * resourceToPolicyName maps each resource to the policy ID requested for it; the lists and
     * reason map are filled in for the caller.
     */
    public PolicyResponse getPolicy(Map<Long, String> resourceToPolicyName, Map<Long, String> failedResourceToErrorReason,
            List<Long> successList, List<Long> failedList, Long customerID) throws Exception {
        // Keeps only successes that have a policy ID, then drops those from failed; e.g. success
        // [1,2,3], keys {1,3} and failed [3,4] become success [1,3] and failed [4].
        successList.retainAll(resourceToPolicyName.keySet());
        failedList.removeAll(successList);

        Map<Long, String> tempResourceToFailure = new HashMap<>();
        
        // Every resource left in failedList gets the same reason; Collectors.toMap throws
        // IllegalStateException if an ID appears twice.
        tempResourceToFailure = failedList.stream().collect(Collectors.toMap(map -> map, map -> "PolicyID not available for resource"));
        failedResourceToErrorReason.putAll(tempResourceToFailure);

        PolicyRequest policyRequest = new PolicyRequest();
        policyRequest.setPolicyIDs(new ArrayList<String>(resourceToPolicyName.values()));
        // One request covers all policy IDs; per-policy failures come back in the response rather
        // than as an exception.
        PolicyResponse policyResponse = new AndroidMgmtRequestProcessor(customerID).getPolicies(policyRequest);

        tempResourceToFailure = constructFailureResourceFromPolicyResponse(policyResponse, resourceToPolicyName);

        failedList.addAll(tempResourceToFailure.keySet());

        // Resources whose policy failed are moved, so each resource ends up in only one of the two
        // lists.
        successList.removeAll(tempResourceToFailure.keySet());

        failedResourceToErrorReason.putAll(tempResourceToFailure);
        return policyResponse;
    }

    public PolicyResponse updatePolicy(Map<Long, String> resourceToPolicyName, Map<Long, String> failedResourceToErrorReason,
            List<Long> successList, List<Long> failedList, Map<String, Policy> policyIDToPolicy, Set<String> updateMask, Long customerId) throws Exception {
        // Only resources in successList get placeholder substitution; any failure in it is logged
        // and the update still sends the unsubstituted policies.
        replaceDynamicVariables(successList, resourceToPolicyName, policyIDToPolicy, customerId);

        PolicyRequest policyRequest = new PolicyRequest();
        policyRequest.setPolicyIDs(new ArrayList<>(policyIDToPolicy.keySet()));
        policyRequest.setPolicyIDToPolicy(policyIDToPolicy);
        policyRequest.setUpdateMask(getUpdateMask(updateMask));

        PolicyResponse policyResponse = new AndroidMgmtRequestProcessor(customerId).updatePolicies(policyRequest);
        
        Map<Long, String> tempResourceToFailure = new HashMap<>();
        
        tempResourceToFailure = constructFailureResourceFromPolicyResponse(policyResponse, resourceToPolicyName);

        failedList.addAll(tempResourceToFailure.keySet());
        successList.removeAll(tempResourceToFailure.keySet());
        
        // Runs after the failed resources are removed, so only resources whose update succeeded
        // get a new modified time.
        new DBUtil().updatePolicyModifiedTime(successList);

        failedResourceToErrorReason.putAll(tempResourceToFailure);
        return policyResponse;
    }

    private Map<Long, String> constructFailureResourceFromPolicyResponse(PolicyResponse policyResponse, Map<Long, String> resourceToPolicyName) {
        Map<Long, String> tempResourceToError = new HashMap<>();
        
        Map<String, String> failedPolicyIDToRemarks = policyResponse.getFailedPolicyIDToErrorReason();
        // With no failures the result is an empty map, so callers add and remove nothing.
        if (!failedPolicyIDToRemarks.isEmpty()) {
            // Inverts resource to policy ID so that failed IDs lead back to their resource; toMap
            // throws if two resources share a policy ID.
            Map<String, Long> policyNameToResourceId = new ArrayList<>(resourceToPolicyName.keySet()).stream()
                    .collect(Collectors.toMap(data -> resourceToPolicyName.get(data), data -> data));

            tempResourceToError = new ArrayList<>(failedPolicyIDToRemarks.keySet()).stream()
                    .collect(Collectors.toMap(data -> policyNameToResourceId.get(data), data -> failedPolicyIDToRemarks.get(data)));       
        }
        return tempResourceToError;
    }

    private void replaceDynamicVariables(List<Long> resourceIds, Map<Long, String> resourceToPolicyName, Map<String, Policy> policyIDToPolicy, Long customerId) {
        try {
            HashMap<Long, HashMap> resToDeviceInfo = ManagedDeviceHandler.getInstance().getManagedDeviceDetails(resourceIds, customerId);
            if (resToDeviceInfo != null) {
                Map<Long, String> resourceToAssociatedGroups = MDMCustomGroupUtil.getGroupNamesWithResourceID(customerId);
                String companyName = MDMApiFactoryProvider.getMDMUtilAPI().getOrgName(customerId);
                for (Long resourceId : resToDeviceInfo.keySet()) {
                    HashMap deviceInfo = resToDeviceInfo.get(resourceId);

                    // Added to each device's details so that organization and group placeholders
                    // can resolve alongside the device fields.
                    deviceInfo.put("ORGANIZATION_NAME", companyName);
                    if (resourceToAssociatedGroups.containsKey(resourceId)) {
                        deviceInfo.put("GROUPNAME", resourceToAssociatedGroups.get(resourceId));
                    }
                    String policyId = resourceToPolicyName.get(resourceId);
                    Policy resourcePolicy = policyIDToPolicy.get(policyId);
                    if (resourcePolicy != null) {
                        // The policy is serialized to JSON text, placeholders are substituted in
                        // that text, and it is parsed back with the same JSON factory; the result
                        // replaces the entry under the same ID.
                        String resourcePolicyStr = DynamicVariableHandler.replaceDynamicVariables(resourcePolicy.toString(), (String) deviceInfo.get("UDID"), deviceInfo);
                        resourcePolicy = resourcePolicy.getFactory().fromString(resourcePolicyStr, Policy.class);
                        policyIDToPolicy.put(policyId, resourcePolicy);
                    }
                }
            }   
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred in replaceDynamicVariables {0}", ex);
        } 
    }

    /**
     * Joins the field names with commas, leaving a trailing comma: {"a","b"} gives "a,b," in the
     * set's iteration order, and an empty set gives "".
     */
    public String getUpdateMask(Set<String> keySet) {
        StringBuilder builder = new StringBuilder();
        for (String s : keySet) {
            builder.append(s + ",");
        }
        return builder.toString();
    }
    
}
