package com.me.mdm.server.profiles.api.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.config.ProfileAssociateHandler;
import com.adventnet.sym.server.mdm.config.ProfileHandler;
import com.adventnet.sym.server.mdm.config.ProfileUtil;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.api.model.ProfileDetailsModel;
import com.me.mdm.server.profiles.ProfileFacade;
import com.me.mdm.server.profiles.api.model.ProfileAssociationToGroupModel;
import com.me.mdm.server.profiles.api.model.ProfileAssociationtoDeviceModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

/**
 * The profile API: a customer's profiles and their association to groups. Subclasses serve one
 * kind of profile (getProfileType) and add the properties its distribution needs
 * (getProfileTypeSpecificProperties); this class serves the configuration profiles (type 1).
 */
public class ProfileService {

    protected static Logger logger = Logger.getLogger("MDMConfigLogger");

    /**
     * The PROFILE_TYPE of the profiles this service handles.
     */
    protected Integer getProfileType() {
        return 1;
    }

    /**
     * Properties added to every association of this kind of profile.
     */
    protected Properties getProfileTypeSpecificProperties() {
        return new Properties();
    }

    public void validateIfProfileExists(Long profileId, Long customerId) throws APIHTTPException {
        new ProfileFacade().validateIfProfileExists(profileId, customerId);
    }

    /**
     * Adds the payload's items to the profile's collection; see ProfileFacade.addPayloadItems.
     */
    public HashMap<String, Object> addPayloadItems(Long profileId, Long collectionId, Long customerId, Long userId, String payloadName, JSONArray payloads, boolean isAPI) throws APIHTTPException {
        return new ProfileFacade().addPayloadItems(profileId, collectionId, customerId, userId, payloadName, payloads, isAPI);
    }

    /**
     * Adds or keeps the payload's items in the profile's collection; see
     * ProfileFacade.modifyPayloadItems.
     */
    public HashMap<String, Object> modifyPayloadItems(Long profileId, Long collectionId, Long customerId, Long userId, String payloadName, JSONArray payloads, boolean isAPI) throws APIHTTPException {
        return new ProfileFacade().modifyPayloadItems(profileId, collectionId, customerId, userId, payloadName, payloads, isAPI);
    }

    /**
     * The profile of the model's profile id, for the model's customer: its details, current
     * collection and version (the number of collections it has had), and how many groups and
     * devices hold it (devices holding an older collection count as to be updated).
     */
    public ProfileDetailsModel getProfile(ProfileDetailsModel model) throws APIHTTPException {
        Long profileId = model.getProfileId();
        validateIfProfileExists(profileId, model.getCustomerId());
        try {
            Criteria profileCriteria = new Criteria(Column.getColumn("Profile", "PROFILE_ID"), profileId, QueryConstants.EQUAL);
            Row profileRow = DataAccess.get("Profile", profileCriteria).getFirstRow("Profile");
            model.setProfileName((String) profileRow.get("PROFILE_NAME"));
            model.setProfileType((Integer) profileRow.get("PROFILE_TYPE"));
            model.setPlatformType((Integer) profileRow.get("PLATFORM_TYPE"));
            if (profileRow.get("SCOPE") != null) {
                model.setScope((Integer) profileRow.get("SCOPE"));
            }
            model.setProfilePayloadIdentifier((String) profileRow.get("PROFILE_PAYLOAD_IDENTIFIER"));
            model.setMovedToTrash(Boolean.TRUE.equals(profileRow.get("IS_MOVED_TO_TRASH")));

            Long collectionId = ProfileHandler.getRecentProfileCollectionID(profileId);
            model.setCollectionId(collectionId);
            model.setProfileVersion(count(DataAccess.get("ProfileToCollection", new Criteria(Column.getColumn("ProfileToCollection", "PROFILE_ID"), profileId, QueryConstants.EQUAL)), "ProfileToCollection"));

            DataObject groupDO = DataAccess.get("RecentProfileForGroup", new Criteria(Column.getColumn("RecentProfileForGroup", "PROFILE_ID"), profileId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("RecentProfileForGroup", "MARKED_FOR_DELETE"), Boolean.FALSE, QueryConstants.EQUAL)));
            model.setProfileAssociatedGroupCount(count(groupDO, "RecentProfileForGroup"));

            DataObject deviceDO = DataAccess.get("RecentProfileForResource", new Criteria(Column.getColumn("RecentProfileForResource", "PROFILE_ID"), profileId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("RecentProfileForResource", "MARKED_FOR_DELETE"), Boolean.FALSE, QueryConstants.EQUAL)));
            int devices = 0;
            int toUpdate = 0;
            Iterator<Row> deviceRows = deviceDO.getRows("RecentProfileForResource");
            while (deviceRows.hasNext()) {
                Object deviceCollection = deviceRows.next().get("COLLECTION_ID");
                devices++;
                if (collectionId != null && !collectionId.equals(deviceCollection)) {
                    toUpdate++;
                }
            }
            model.setProfileAssociatedDeviceCount(devices);
            model.setProfileUpdateDeviceCount(toUpdate);
            model.setUserInRole();
            return model;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while getting profile " + profileId, ex);
            throw new APIHTTPException("COM0004");
        }
    }

    /**
     * Distributes the current collection of each of the model's profiles to each of its groups.
     */
    public void associateProfilesToGroups(ProfileAssociationToGroupModel model) throws APIHTTPException {
        Properties properties = getGroupDistributionProperties(model, 1);
        try {
            ProfileAssociateHandler.associateCollectionForGroup(properties);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while associating profiles to groups " + properties, ex);
            throw new APIHTTPException("COM0004");
        }
    }

    /**
     * Distributes the current collection of each of the model's profiles to each of its devices.
     */
    public void associateProfilesToDevices(ProfileAssociationtoDeviceModel model) throws APIHTTPException {
        Properties properties = getDistributionProperties(model.getProfileIds(), model.getDeviceIds(), model.getCustomerId(), model.getUserId(), model.getUserName(), false, 1);
        try {
            ProfileAssociateHandler.associateCollectionForResource(properties);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while associating profiles to devices " + properties, ex);
            throw new APIHTTPException("COM0004");
        }
    }

    /**
     * Removes each of the model's profiles from each of its groups.
     */
    public void disassociateProfilesToGroups(ProfileAssociationToGroupModel model) throws APIHTTPException {
        Properties properties = getGroupDistributionProperties(model, 2);
        try {
            ProfileAssociateHandler.disassociateCollectionForGroup(properties);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while disassociating profiles from groups " + properties, ex);
            throw new APIHTTPException("COM0004");
        }
    }

    /**
     * The distribution properties for the model's profiles (profile_ids, or the single
     * profile_id) and groups (group_ids, or the single group_id).
     */
    private Properties getGroupDistributionProperties(ProfileAssociationToGroupModel model, int action) throws APIHTTPException {
        List<Long> profileIds = model.getProfileIds() != null ? model.getProfileIds() : singleton(model.getProfileId());
        List<Long> groupIds = model.getGroupIds() != null ? model.getGroupIds() : singleton(model.getGroupId());
        return getDistributionProperties(profileIds, groupIds, model.getCustomerId(), model.getUserId(), model.getUserName(), true, action);
    }

    /**
     * The distribution properties, as the profile distribution takes them, for the profiles and
     * resources (groups or devices); each profile must be one of the customer's and have a
     * collection.
     */
    private Properties getDistributionProperties(List<Long> profileIds, List<Long> resourceIds, Long customerId, Long userId, String userName, boolean isGroup, int action) throws APIHTTPException {
        if (profileIds == null || profileIds.isEmpty()) {
            throw new APIHTTPException("COM0005", new Object[]{"profile_ids"});
        }
        if (resourceIds == null || resourceIds.isEmpty()) {
            throw new APIHTTPException("COM0005", new Object[]{isGroup ? "group_ids" : "device_ids"});
        }
        HashMap<Long, Long> profileCollectionMap = new HashMap<>();
        for (Long profileId : profileIds) {
            validateIfProfileExists(profileId, customerId);
            Long collectionId;
            try {
                collectionId = ProfileHandler.getRecentProfileCollectionID(profileId);
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception while reading the collection of profile " + profileId, ex);
                throw new APIHTTPException("COM0004");
            }
            if (collectionId == null) {
                throw new APIHTTPException("COM0008", new Object[]{"collection of profile_id - " + profileId});
            }
            profileCollectionMap.put(profileId, collectionId);
        }
        Properties properties = new Properties();
        properties.put("isAppConfig", false);
        properties.put("customerId", customerId);
        properties.put("commandName", ProfileUtil.getInstance().getProfileCommand(getProfileType(), action));
        properties.put("profileCollectionMap", profileCollectionMap);
        properties.put("profileOrigin", true);
        properties.put("isGroup", isGroup);
        properties.put("resourceList", new ArrayList<>(resourceIds));
        if (userId != null) {
            properties.put("loggedOnUser", userId);
        }
        if (userName != null) {
            properties.put("loggedOnUserName", userName);
        }
        properties.putAll(getProfileTypeSpecificProperties());
        return properties;
    }

    /**
     * The number of rows of the table in the DataObject; 0 when it holds none.
     */
    private int count(DataObject dataObject, String tableName) {
        return dataObject.containsTable(tableName) ? dataObject.size(tableName) : 0;
    }

    protected List<Long> singleton(Long id) {
        List<Long> ids = new ArrayList<>();
        if (id != null) {
            ids.add(id);
        }
        return ids;
    }
}
