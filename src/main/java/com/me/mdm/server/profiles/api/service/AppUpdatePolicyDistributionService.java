package com.me.mdm.server.profiles.api.service;

import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.server.apps.appupdatepolicy.AppUpdatePolicyNetworkHandler;
import com.me.mdm.server.apps.appupdatepolicy.queue.AppUpdatePolicyQueueProducer;
import com.me.mdm.server.profiles.api.model.ProfileAssociationToGroupModel;
import com.me.mdm.server.profiles.api.model.ProfileAssociationtoDeviceModel;

import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

/**
 * Distribution of the app update policies (profiles of type 12). An association to all devices
 * (network) goes to the customer's devices outside device groups and flags the policy as an
 * all-device policy. Unless turned off, each association then queues the policy association work
 * (the apps' version statuses and anytime distribution) for the resources.
 */
public class AppUpdatePolicyDistributionService extends ProfileService {

    private boolean needToDistributeAppUpdate = true;

    /**
     * Whether an association queues the policy association work (true unless set otherwise).
     */
    public void setNeedToDistributeAppUpdate(boolean needToDistributeAppUpdate) {
        this.needToDistributeAppUpdate = needToDistributeAppUpdate;
    }

    @Override
    protected Integer getProfileType() {
        return 12;
    }

    @Override
    protected Properties getProfileTypeSpecificProperties() {
        Properties properties = new Properties();
        properties.put("isAppUpdatePolicyConfig", true);
        return properties;
    }

    @Override
    public void associateProfilesToDevices(ProfileAssociationtoDeviceModel model) throws APIHTTPException {
        try {
            if (Boolean.TRUE.equals(model.getNetwork())) {
                AppUpdatePolicyNetworkHandler.associatePoliciesAtNetworkLevel(model);
                for (Long profileId : model.getProfileIds()) {
                    AppUpdatePolicyNetworkHandler.updateAsAllDevicePolicy(profileId, true);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while preparing the all-device association of " + model.getProfileIds(), ex);
            throw new APIHTTPException("COM0004");
        }
        if (model.getDeviceIds() == null || model.getDeviceIds().isEmpty()) {
            return;
        }
        super.associateProfilesToDevices(model);
        queueAssociation(model.getProfileIds(), model.getDeviceIds(), model.getCustomerId(), 120);
    }

    @Override
    public void associateProfilesToGroups(ProfileAssociationToGroupModel model) throws APIHTTPException {
        super.associateProfilesToGroups(model);
        queueAssociation(model.getProfileIds() != null ? model.getProfileIds() : singleton(model.getProfileId()),
                model.getGroupIds() != null ? model.getGroupIds() : singleton(model.getGroupId()), model.getCustomerId(), 101);
    }

    private void queueAssociation(List<Long> profileIds, List<Long> resourceIds, Long customerId, int resourceType) throws APIHTTPException {
        if (!needToDistributeAppUpdate || profileIds == null || resourceIds == null) {
            return;
        }
        try {
            AppUpdatePolicyQueueProducer.producePolicyAssociationQueueData(profileIds, resourceIds, customerId, resourceType);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while queueing the association of policies " + profileIds, ex);
            throw new APIHTTPException("COM0004");
        }
    }
}
