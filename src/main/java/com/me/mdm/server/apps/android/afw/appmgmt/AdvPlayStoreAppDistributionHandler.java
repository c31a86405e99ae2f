package com.me.mdm.server.apps.android.afw.appmgmt;

import com.google.api.services.androidmanagement.v1.model.Policy;
import com.me.mdm.googlemgmt.AndroidMgmtRequestProcessor;
import com.me.mdm.googlemgmt.Model.androidmgmt.PolicyRequest;
import com.me.mdm.googlemgmt.Model.androidmgmt.PolicyResponse;
import com.me.mdm.googlemgmt.Utils.DBUtil;
import com.me.mdm.server.apps.businessstore.model.android.DevicePolicySettingsModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The managed Google Play store of a customer's devices, as the devices' own Android Management
 * API policies (AndroidMgmtDevicePolicy) hold it: a device that may take every app of the store
 * has the policy's Play Store mode BLACKLIST (all apps but the blocked ones), any other device
 * WHITELIST (only the apps its policy makes available).
 */
public class AdvPlayStoreAppDistributionHandler {

    private static final Logger LOGGER = Logger.getLogger("MDMBStoreLogger");

    private final Long customerId;

    private final Long businessStoreId;

    public AdvPlayStoreAppDistributionHandler(Long customerId, Long businessStoreId) {
        this.customerId = customerId;
        this.businessStoreId = businessStoreId;
    }

    /**
     * Sets the Play Store mode of each device's policy from its settings; answers the devices
     * whose policy took it under SUCCESS_LIST (a device without a policy is not among them).
     */
    public JSONObject updateDevicePolicySettings(Map<Long, DevicePolicySettingsModel> resourceToPolicySettings) throws Exception {
        Map<Long, String> resourceToPolicy = new DBUtil().fetchPolicyIdsForDeviceList(new ArrayList<>(resourceToPolicySettings.keySet()), customerId);
        List<String> policyIds = new ArrayList<>();
        Map<String, Policy> policyIdToPolicy = new HashMap<>();
        for (Map.Entry<Long, String> entry : resourceToPolicy.entrySet()) {
            boolean allowAllApps = resourceToPolicySettings.get(entry.getKey()).getAllowAllAppsAccess();
            policyIds.add(entry.getValue());
            policyIdToPolicy.put(entry.getValue(), new Policy().setPlayStoreMode(allowAllApps ? "BLACKLIST" : "WHITELIST"));
        }
        JSONArray successList = new JSONArray();
        if (!policyIds.isEmpty()) {
            PolicyRequest request = new PolicyRequest();
            request.setCustomerID(customerId);
            request.setPolicyIDs(policyIds);
            request.setPolicyIDToPolicy(policyIdToPolicy);
            request.setUpdateMask("playStoreMode");
            PolicyResponse response = new AndroidMgmtRequestProcessor(customerId).updatePolicies(request);
            for (Map.Entry<Long, String> entry : resourceToPolicy.entrySet()) {
                if (response.getPolicyIDToPolicy().containsKey(entry.getValue())) {
                    successList.put(entry.getKey());
                }
            }
            LOGGER.log(Level.INFO, "Play Store mode of business store {0}: updated for {1}, failed {2}", new Object[]{businessStoreId, successList, response.getFailedPolicyIDToErrorReason()});
        }
        return new JSONObject().put(PlaystoreAppDistributionConstants.SUCCESS_LIST, successList);
    }
}
