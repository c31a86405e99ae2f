/*
 * Applies the customer's network-wide app update policies to each newly added custom group. It
 * reads the collections associated at network level and, if there are any and the group's type is
 * one of the distribution group types, associates each of them with the new group through
 * ProfileAssociateHandler, recording the user who assigned each one. Deletion, modification and
 * pre-delete events do nothing.
 */
package com.me.mdm.server.apps.appupdatepolicy.listeners;

import com.adventnet.sym.server.mdm.config.ProfileAssociateHandler;
import com.adventnet.sym.server.mdm.group.GroupEvent;
import com.adventnet.sym.server.mdm.group.MDMCustomGroupListner;
import com.adventnet.sym.server.mdm.group.MDMGroupHandler;
import com.me.mdm.server.apps.appupdatepolicy.model.AppUpdatePolicyNetworkListenerModel;
import com.me.mdm.server.apps.appupdatepolicy.util.AppUpdatePolicyDBHandler;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AppUpdatePolicyCGListener implements MDMCustomGroupListner {
    private static Logger logger = Logger.getLogger("MDMAppUpdateMgmtLogger");

    @Override
    public void customGroupAdded(GroupEvent groupEvent) {
        try {
            Long customerId = groupEvent.customerID;
            List<AppUpdatePolicyNetworkListenerModel> nwAssociatedColln = AppUpdatePolicyDBHandler.getNetworkAssociatedCollections(customerId);
            Integer groupType = MDMGroupHandler.getInstance().getGroupType(groupEvent.groupID);
            // An empty policy list and a group type outside the distribution types both end here
            // with the same log line.
            if (nwAssociatedColln.isEmpty() || !MDMGroupHandler.getDistributionGroupType().contains(groupType)) {
                logger.log(Level.INFO, "No app update policy associated to All-Devices customerId{0}",new Object[]{customerId});
                return;
            }
            HashMap profileCollnMap = new HashMap();
            HashMap<Long, HashMap> profilePropsForProfile = new HashMap<>();

            // Both maps are keyed by profile id, so when two entries share a profile, the later
            // collection and assigning user replace the earlier ones; for example, entries
            // (profile 5, collection 9) then (profile 5, collection 11) leave 5 mapped to 11.
            for (int ind = 0; ind < nwAssociatedColln.size(); ind++) {
                AppUpdatePolicyNetworkListenerModel nwListenerModel = nwAssociatedColln.get(ind);

                Long profileId = nwListenerModel.getProfileId();
                Long collectionId = nwListenerModel.getCollectionId();
                Long userId = nwListenerModel.getAssignedUser();
                HashMap profileProperty = new HashMap();
                profileProperty.put("associatedByUser", userId);
                profileCollnMap.put(profileId, collectionId);
                profilePropsForProfile.put(profileId, profileProperty);
            }
            // Only the new group is targeted; existing groups are not touched by this call.
            List<Long> resourceListSet = Collections.singletonList(groupEvent.groupID);
            Properties properties = new Properties();
            properties.put("resourceList", resourceListSet);
            properties.put("isAppConfig", Boolean.FALSE);
            properties.put("isAppUpdatePolicyConfig", Boolean.TRUE);
            properties.put("customerId", customerId);
            properties.put("profileProperties", profilePropsForProfile);
            properties.put("profileCollectionMap", profileCollnMap);
            properties.put("associateToDevice", Boolean.FALSE);
            ProfileAssociateHandler.associateCollectionForGroup(properties);
            logger.log(Level.INFO,"Associate app update policy to newly created group successfully completed groupId-> {0}, profileColln -> {1}",new Object[]{resourceListSet,profileCollnMap});
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in associating App update policy for new group", ex);
        }
    }

    @Override
    public void customGroupDeleted(GroupEvent groupEvent) {

    }

    @Override
    public void customGroupModified(GroupEvent groupEvent) {

    }

    @Override
    public void customGroupPreDelete(GroupEvent groupEvent) {

    }

}
