/*
 * Creates, reads and updates policies at the Android Management API for one customer's enterprise.
 * Each bulk method queues one policies call per id in a batch, hands it to flushIfFull after each
 * call and to flush at the end, then returns a result object the batch callbacks filled. Policy
 * ids become full names through the context's URI builder, so "p7" becomes
 * enterprises/{enterprise}/policies/p7. Creation also uses patch, which is why the list form turns
 * each policy's name back into an id first.
 */
package com.me.mdm.googlemgmt.Service;

import com.google.api.client.googleapis.batch.BatchRequest;
import com.google.api.client.googleapis.batch.json.JsonBatchCallback;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.http.HttpHeaders;
import com.google.api.services.androidmanagement.v1.model.Policy;
import com.me.mdm.googlemgmt.BaseContext;
import com.me.mdm.googlemgmt.Model.androidmgmt.PolicyCreationCallbackModel;
import com.me.mdm.googlemgmt.Model.androidmgmt.PolicyRequest;
import com.me.mdm.googlemgmt.Model.androidmgmt.PolicyResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * The customer's policies at the Android Management API: creating (a patch creates a policy that
 * does not exist), reading and updating them, by policy id.
 */
public class GooglePolicyService extends GoogleService {

    public GooglePolicyService(BaseContext context) {
        super(context);
    }

    /**
     * Creates the policies, each by the id its name ends with; an IOException when any of them
     * failed.
     */
    public PolicyCreationCallbackModel createPolicy(List<Policy> policies) throws Exception {
        // Keyed by id, so two policies whose names end in the same id leave only the later one to
        // be sent.
        Map<String, Policy> policyIdToPolicy = new HashMap<>();
        for (Policy policy : policies) {
            // The id is what follows the last '/', so "enterprises/e1/policies/p7" gives "p7"; a
            // name with no '/' is used whole.
            policyIdToPolicy.put(context.uriBuilder.getPolicyId(policy.getName()), policy);
        }
        PolicyCreationCallbackModel result = createPolicy(policyIdToPolicy);
        // The failures are checked only after all batches have run, and the exception message
        // carries the map of id to error text.
        if (!result.getFailedPolicies().isEmpty()) {
            throw new IOException("Policies not created: " + result.getFailedPolicies());
        }
        return result;
    }

    /** Creates or replaces the policies by id; the outcome per policy is in the result. */
    public PolicyCreationCallbackModel createPolicy(Map<String, Policy> policies) throws Exception {
        PolicyCreationCallbackModel result = new PolicyCreationCallbackModel();
        // The inputs are kept in the result beside the created and failed maps, so a caller can
        // see what was asked for.
        result.getPolicies().putAll(policies);
        BatchRequest batch = client().batch();
        for (Map.Entry<String, Policy> entry : policies.entrySet()) {
            final String policyId = entry.getKey();
            client().enterprises().policies().patch(context.uriBuilder.getPolicyName(policyId), entry.getValue())
                    .queue(batch, new JsonBatchCallback<Policy>() {
                        @Override
                        public void onSuccess(Policy policy, HttpHeaders headers) {
                            result.onPolicyCreated(policyId, policy);
                        }

                        @Override
                        public void onFailure(GoogleJsonError error, HttpHeaders headers) {
                            // The error text is logged and recorded per id; it is whatever message
                            // Google's error carries.
                            context.logger.log(Level.WARNING, "Policy {0} not created: {1}", new Object[]{policyId, error.getMessage()});
                            result.onPolicyFailed(policyId, error.getMessage());
                        }
                    });
            batch = flushIfFull(batch);
        }
        flush(batch);
        return result;
    }

    /** Reads the policies of the request's ids. */
    public PolicyResponse getPolicies(PolicyRequest policyRequest) throws Exception {
        PolicyResponse response = new PolicyResponse();
        BatchRequest batch = client().batch();
        // Every id is read with the shared callback, so results and failures land in the one
        // response by the id asked for.
        for (String policyId : policyRequest.getPolicyIDs()) {
            client().enterprises().policies().get(context.uriBuilder.getPolicyName(policyId)).queue(batch, callback(policyId, response));
            batch = flushIfFull(batch);
        }
        flush(batch);
        return response;
    }

    /** Updates the fields of the request's update mask in the policies of the request's ids. */
    public PolicyResponse updatePolicies(PolicyRequest policyRequest) throws Exception {
        PolicyResponse response = new PolicyResponse();
        Map<String, Policy> policyIdToPolicy = policyRequest.getPolicyIDToPolicy();
        String updateMask = policyRequest.getUpdateMask();
        BatchRequest batch = client().batch();
        for (String policyId : policyRequest.getPolicyIDs()) {
            Policy policy = policyIdToPolicy.get(policyId);
            // An id with no policy in the map is recorded as failed and sends no request, while
            // the other ids still go ahead.
            if (policy == null) {
                response.getFailedPolicyIDToErrorReason().put(policyId, "No policy given for the update");
                continue;
            }
            com.google.api.services.androidmanagement.v1.AndroidManagement.Enterprises.Policies.Patch patch =
                    client().enterprises().policies().patch(context.uriBuilder.getPolicyName(policyId), policy);
            // One mask applies to every policy in the request. A trailing comma is dropped, so
            // "applications,passwordPolicies," becomes "applications,passwordPolicies", and an
            // empty or null mask sends the patch with none.
            if (updateMask != null && !updateMask.isEmpty()) {
                patch.setUpdateMask(updateMask.endsWith(",") ? updateMask.substring(0, updateMask.length() - 1) : updateMask);
            }
            patch.queue(batch, callback(policyId, response));
            batch = flushIfFull(batch);
        }
        flush(batch);
        return response;
    }

    /**
     * Shared by the reads and updates. It keys each outcome by the id the caller gave, not by the
     * name Google returns.
     */
    private JsonBatchCallback<Policy> callback(final String policyId, final PolicyResponse response) {
        return new JsonBatchCallback<Policy>() {
            @Override
            public void onSuccess(Policy policy, HttpHeaders headers) {
                response.getPolicyIDToPolicy().put(policyId, policy);
            }

            @Override
            public void onFailure(GoogleJsonError error, HttpHeaders headers) {
                context.logger.log(Level.WARNING, "Policy {0} failed: {1}", new Object[]{policyId, error.getMessage()});
                response.getFailedPolicyIDToErrorReason().put(policyId, error.getMessage());
            }
        };
    }
}
