package com.me.mdm.server.audit;

import com.adventnet.sym.server.mdm.config.ProfileAssociateHandler;
import com.adventnet.sym.server.mdm.util.JSONUtil;
import com.me.devicemanagement.framework.server.queue.DCQueueData;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns a queued profile association (queueDataType 200) into event log entries, one per profile:
 * the profile's name, the names of the devices or groups it was associated with or removed from,
 * and the resource type. The payload, as AppUpdatePolicyEventLogHandler reads it:
 * ProfileToCollectionMap (profile id to collection id), ResourceList, isGroup, Association,
 * AssociatedUserName, CustomerID and EventID, with EventTimeStamp and CollectionApplicableResource
 * (collection id to the resources it applies to) optional. Subclasses give the remarks keys and
 * which resources each collection's entry names.
 */
public class ProfilesAuditLogHandler implements AuditLogHandlerInterface {

    private static final Logger LOGGER = Logger.getLogger("MDMConfigLogger");

    @Override
    public void addEventLogEntry(DCQueueData data) throws Exception {
        JSONObject jsonObject = new JSONObject(String.valueOf(data.queueData));
        JSONObject profileToCollnMap = jsonObject.getJSONObject("ProfileToCollectionMap");
        List resourceList = JSONUtil.convertJSONArrayToList((JSONArray) jsonObject.get("ResourceList"));
        Boolean isGroup = (Boolean) jsonObject.get("isGroup");
        Boolean association = (Boolean) jsonObject.get("Association");
        String userName = (String) jsonObject.get("AssociatedUserName");
        Long customerId = jsonObject.getLong("CustomerID");
        int eventId = jsonObject.getInt("EventID");
        Long eventTime = jsonObject.optLong("EventTimeStamp", System.currentTimeMillis());
        JSONObject collectionApplicableResource = jsonObject.optJSONObject("CollectionApplicableResource");
        String remarks = association ? getEvenLogRemarksKey(isGroup) : getEvenLogDissociationRemarksKey(isGroup);
        Iterator keys = profileToCollnMap.keys();
        while (keys.hasNext()) {
            String profileKey = (String) keys.next();
            Long profileId = Long.parseLong(profileKey);
            Long collectionId = Long.parseLong(String.valueOf(profileToCollnMap.get(profileKey)));
            List resources = getCollectionApplicableResourceList(collectionId, collectionApplicableResource, resourceList);
            if (resources == null || resources.isEmpty()) {
                LOGGER.log(Level.INFO, "No applicable resources to log for collection {0}", collectionId);
                continue;
            }
            ProfileAssociateHandler.addProfileActionEventLogEntry(customerId, resources, profileId, remarks, eventId, userName, isGroup ? "Group" : "Device", eventTime);
        }
    }

    protected String getEvenLogRemarksKey(Boolean isGroup) {
        return isGroup ? "mdm.profile.group_association" : "mdm.profile.device_association";
    }

    protected String getEvenLogDissociationRemarksKey(Boolean isGroup) {
        return isGroup ? "mdm.profile.group_dissociation" : "mdm.profile.device_dissociation";
    }

    /**
     * The resources the collection applies to, when the payload lists them for it; else all the
     * associated resources.
     */
    protected List getCollectionApplicableResourceList(Long collectionId, JSONObject collectionApplicableResource, List resourceList) {
        if (collectionApplicableResource != null && collectionApplicableResource.has(String.valueOf(collectionId))) {
            return JSONUtil.convertJSONArrayToList(collectionApplicableResource.getJSONArray(String.valueOf(collectionId)));
        }
        return resourceList;
    }
}
