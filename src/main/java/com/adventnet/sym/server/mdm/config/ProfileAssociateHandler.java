/*
 * Associates and disassociates profile collections with devices and groups, driven by a Properties
 * bag. The group methods write the group-side tables, expand the groups to member devices and hand
 * off to the device methods. They pass a copied Properties whose resourceList is replaced. The
 * device methods run a fixed sequence: recent-profile rows, in-progress status via
 * MDMCollectionStatusUpdate, stale pending commands removed, new command queued, notification
 * sent. The four association methods log and swallow exceptions, so a failure mid-sequence skips
 * the later steps without reaching the caller.
 */
package com.adventnet.sym.server.mdm.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.config.CollectionUtilCore;
import com.adventnet.sym.server.mdm.command.DeviceCommandRepository;
import com.adventnet.sym.server.mdm.core.ManagedUserHandler;
import com.adventnet.sym.server.mdm.group.MDMGroupHandler;
import com.adventnet.sym.server.mdm.util.MDMEventLogHandler;
import com.me.mdm.server.datausage.DataUsageUtil;
import com.me.mdm.server.notification.NotificationHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Associates profiles (each as one of its collections) with devices and groups: records the
 * collection as the resource's recent profile (RecentProfileForResource, RecentProfileForGroup;
 * a group's also in its profile history, GroupToProfileHistory), marks it in progress in CollnToResources, queues the collection's command for the devices
 * (DeviceCommandRepository, e.g. "InstallProfile;Collection=42") and wakes the devices; a data usage
 * policy (InstallDataProfile) also recomputes the devices' usage summaries under it (DataUsageUtil).
 *
 * The association properties: profileCollectionMap (profile id to collection id), resourceList
 * (devices, or groups for associateCollectionForGroup), commandName (default InstallProfile),
 * associateToDevice (for groups: whether the member devices get the collection too, default yes),
 * loggedOnUser and customerId.
 */
public class ProfileAssociateHandler {

    private static final Logger LOGGER = Logger.getLogger("MDMConfigLogger");

    /** CollnToResources.STATUS of a collection that is being applied. */
    private static final int IN_PROGRESS = 3;

    /**
     * Properties is used as a plain map here: profileCollectionMap and resourceList are non-String
     * objects read with get. Each profile key and collection value goes through toLong, so Long,
     * Integer or numeric String entries all work.
     */
    public static void associateCollectionForResource(Properties properties) {
        Map profileCollectionMap = (Map) properties.get("profileCollectionMap");
        List resourceList = (List) properties.get("resourceList");
        if (profileCollectionMap == null || profileCollectionMap.isEmpty() || resourceList == null || resourceList.isEmpty()) {
            LOGGER.log(Level.INFO, "Nothing to associate: profiles {0}, resources {1}", new Object[]{profileCollectionMap, resourceList});
            return;
        }
        // getProperty returns only String values, so a commandName stored as another type falls
        // back to InstallProfile.
        String commandName = properties.getProperty("commandName", "InstallProfile");
        try {
            List<Long> collectionList = new ArrayList<Long>();
            for (Object entryObj : profileCollectionMap.entrySet()) {
                Map.Entry entry = (Map.Entry) entryObj;
                Long profileId = toLong(entry.getKey());
                Long collectionId = toLong(entry.getValue());
                collectionList.add(collectionId);
                for (Object resourceObj : resourceList) {
                    // Does one read and one write per resource and profile, so 3 profiles and 4
                    // devices make 12 upserts. Each upsert replaces that profile's previous
                    // collection on the device.
                    addOrUpdateRecentProfile("RecentProfileForResource", "RESOURCE_ID", toLong(resourceObj), profileId, collectionId, "MARKED_FOR_DELETE", false);
                }
            }
            // Marks every collection and resource pair in progress, passing the raw resource list,
            // which that method converts element by element.
            MDMCollectionStatusUpdate.updateStatusForCollntoRes(resourceList, collectionList, IN_PROGRESS, "mdm.profile.associate.in_progress");
            // excludeCurrentCollection true keeps the collections being associated. It drops
            // pending commands of this name for the profiles' other collections, so no other
            // version of the same profile stays queued for these devices.
            removeCollectionCommandsForSameProfile(resourceList, profileCollectionMap, true, commandName);
            DeviceCommandRepository repository = DeviceCommandRepository.getInstance();
            repository.assignCommandToDevices(repository.getCollectionIdsCommandList(collectionList, commandName), resourceList);
            NotificationHandler.getInstance().SendNotification(resourceList);
            // Only the InstallDataProfile command triggers the data usage recomputation, once per
            // collection, each time for the whole device list.
            if ("InstallDataProfile".equals(commandName)) {
                for (Long collectionId : collectionList) {
                    new DataUsageUtil().reComputeDataUsage(collectionId, resourceList);
                }
            }
            LOGGER.log(Level.INFO, "Collections {0} associated to resources {1} with {2}", new Object[]{collectionList, resourceList, commandName});
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while associating " + profileCollectionMap + " to " + resourceList, ex);
        }
    }

    /**
     * Records the collections for the groups and, unless associateToDevice is false, associates
     * them with the groups' devices: their device members and the devices of their user members.
     */
    public static void associateCollectionForGroup(Properties properties) {
        Map profileCollectionMap = (Map) properties.get("profileCollectionMap");
        List groupList = (List) properties.get("resourceList");
        if (profileCollectionMap == null || profileCollectionMap.isEmpty() || groupList == null || groupList.isEmpty()) {
            LOGGER.log(Level.INFO, "Nothing to associate: profiles {0}, groups {1}", new Object[]{profileCollectionMap, groupList});
            return;
        }
        try {
            for (Object entryObj : profileCollectionMap.entrySet()) {
                Map.Entry entry = (Map.Entry) entryObj;
                for (Object groupObj : groupList) {
                    // Each group and profile gets an upserted recent-profile row and a history row
                    // with COLLECTION_STATUS set to the in-progress value. Both are keyed by group
                    // and profile, so a new collection replaces the old one in place.
                    addOrUpdateRecentProfile("RecentProfileForGroup", "GROUP_ID", toLong(groupObj), toLong(entry.getKey()), toLong(entry.getValue()), "MARKED_FOR_DELETE", false);
                    addOrUpdateRecentProfile("GroupToProfileHistory", "GROUP_ID", toLong(groupObj), toLong(entry.getKey()), toLong(entry.getValue()), "COLLECTION_STATUS", IN_PROGRESS);
                }
            }
            // Only a Boolean FALSE stops here; a missing value or the String "false" goes on to
            // associate the member devices.
            if (Boolean.FALSE.equals(properties.get("associateToDevice"))) {
                return;
            }
            // Group members are read twice with different arguments, the second result mapped to
            // devices through ManagedUserHandler. The LinkedHashSet drops devices reached both
            // ways and keeps first-seen order.
            Set<Long> devices = new LinkedHashSet<Long>(MDMGroupHandler.getMemberIdListForGroups(groupList, 120));
            devices.addAll(ManagedUserHandler.getInstance().getManagedDevicesListForManagedUsers(MDMGroupHandler.getMemberIdListForGroups(groupList, 2)));
            if (!devices.isEmpty()) {
                Properties deviceProperties = new Properties();
                // The copy keeps profileCollectionMap, commandName and the other keys while
                // resourceList now holds device ids, so the device method applies the same
                // profiles and command.
                deviceProperties.putAll(properties);
                deviceProperties.put("resourceList", new ArrayList<Long>(devices));
                deviceProperties.put("isGroup", false);
                associateCollectionForResource(deviceProperties);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while associating " + profileCollectionMap + " to groups " + groupList, ex);
        }
    }

    /**
     * Removes the collections from the devices: marks them as the devices' recent profiles to be
     * deleted, drops the pending install commands of the same profiles, marks the removal in
     * progress in CollnToResources, queues the remove command (commandName, default RemoveProfile)
     * and wakes the devices.
     */
    public static void disassociateCollectionForResource(Properties properties) {
        Map profileCollectionMap = (Map) properties.get("profileCollectionMap");
        List resourceList = (List) properties.get("resourceList");
        if (profileCollectionMap == null || profileCollectionMap.isEmpty() || resourceList == null || resourceList.isEmpty()) {
            LOGGER.log(Level.INFO, "Nothing to disassociate: profiles {0}, resources {1}", new Object[]{profileCollectionMap, resourceList});
            return;
        }
        // The default RemoveProfile leads to pending InstallProfile commands being dropped below.
        String commandName = properties.getProperty("commandName", "RemoveProfile");
        try {
            List<Long> collectionList = new ArrayList<Long>();
            for (Object entryObj : profileCollectionMap.entrySet()) {
                Map.Entry entry = (Map.Entry) entryObj;
                Long profileId = toLong(entry.getKey());
                collectionList.add(toLong(entry.getValue()));
                // Rows are marked, not deleted, so they stay in the table. The queries in
                // ProfileAssociateDataHandler and MDMConfigQueryUtil no longer count them as
                // current.
                markRecentProfileForDelete("RecentProfileForResource", "RESOURCE_ID", resourceList, profileId);
            }
            // The install command name is derived by swapping the prefix, so RemoveProfile gives
            // InstallProfile and RemoveDataProfile gives InstallDataProfile.
            // excludeCurrentCollection false also drops the pending install of the collection
            // being removed. Names without the Remove prefix skip this step.
            if (commandName.startsWith("Remove")) {
                removeCollectionCommandsForSameProfile(resourceList, profileCollectionMap, false, "Install" + commandName.substring("Remove".length()));
            }
            MDMCollectionStatusUpdate.updateStatusForCollntoRes(resourceList, collectionList, IN_PROGRESS, "mdm.profile.dissociate.in_progress");
            DeviceCommandRepository repository = DeviceCommandRepository.getInstance();
            repository.assignCommandToDevices(repository.getCollectionIdsCommandList(collectionList, commandName), resourceList);
            NotificationHandler.getInstance().SendNotification(resourceList);
            LOGGER.log(Level.INFO, "Collections {0} disassociated from resources {1} with {2}", new Object[]{collectionList, resourceList, commandName});
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while disassociating " + profileCollectionMap + " from " + resourceList, ex);
        }
    }

    /**
     * Drops the profiles from the groups (RecentProfileForGroup) and, unless associateToDevice is
     * false, removes the collections from the groups' devices.
     */
    public static void disassociateCollectionForGroup(Properties properties) {
        Map profileCollectionMap = (Map) properties.get("profileCollectionMap");
        List groupList = (List) properties.get("resourceList");
        if (profileCollectionMap == null || profileCollectionMap.isEmpty() || groupList == null || groupList.isEmpty()) {
            LOGGER.log(Level.INFO, "Nothing to disassociate: profiles {0}, groups {1}", new Object[]{profileCollectionMap, groupList});
            return;
        }
        try {
            List<Long> profileIds = new ArrayList<Long>();
            for (Object profileId : profileCollectionMap.keySet()) {
                profileIds.add(toLong(profileId));
            }
            // Group rows are deleted outright rather than marked, and GroupToProfileHistory is
            // left as it is. Group ids go into the IN list as given, without toLong.
            DataAccess.delete(new Criteria(Column.getColumn("RecentProfileForGroup", "GROUP_ID"), groupList.toArray(), QueryConstants.IN)
                    .and(new Criteria(Column.getColumn("RecentProfileForGroup", "PROFILE_ID"), profileIds.toArray(), QueryConstants.IN)));
            // Same rule as in association: only a Boolean FALSE keeps the member devices
            // untouched.
            if (Boolean.FALSE.equals(properties.get("associateToDevice"))) {
                return;
            }
            Set<Long> devices = new LinkedHashSet<Long>(MDMGroupHandler.getMemberIdListForGroups(groupList, 120));
            devices.addAll(ManagedUserHandler.getInstance().getManagedDevicesListForManagedUsers(MDMGroupHandler.getMemberIdListForGroups(groupList, 2)));
            if (!devices.isEmpty()) {
                Properties deviceProperties = new Properties();
                deviceProperties.putAll(properties);
                deviceProperties.put("resourceList", new ArrayList<Long>(devices));
                deviceProperties.put("isGroup", false);
                disassociateCollectionForResource(deviceProperties);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while disassociating " + profileCollectionMap + " from groups " + groupList, ex);
        }
    }

    /**
     * Makes one read for all listed resources of the profile and one write. Resources without a
     * row are ignored, and an empty read returns without writing.
     */
    private static void markRecentProfileForDelete(String table, String resourceColumn, List resourceList, Long profileId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn(table, resourceColumn), resourceList.toArray(), QueryConstants.IN)
                .and(new Criteria(Column.getColumn(table, "PROFILE_ID"), profileId, QueryConstants.EQUAL));
        DataObject dataObject = DataAccess.get(table, criteria);
        if (dataObject.isEmpty()) {
            return;
        }
        Iterator rows = dataObject.getRows(table);
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            row.set("MARKED_FOR_DELETE", true);
            dataObject.updateRow(row);
        }
        DataAccess.update(dataObject);
    }

    /**
     * Upserts a row keyed by resource and profile, not by collection, so a new collection of the
     * same profile overwrites COLLECTION_ID, and the first row is reused if several exist.
     * Example: device 7 with profile 5 at collection 41, then associated with collection 42, ends
     * with the row pointing at 42. stateColumn and state let the same code set MARKED_FOR_DELETE
     * or COLLECTION_STATUS.
     */
    private static void addOrUpdateRecentProfile(String table, String resourceColumn, Long resourceId, Long profileId, Long collectionId, String stateColumn, Object state) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn(table, resourceColumn), resourceId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn(table, "PROFILE_ID"), profileId, QueryConstants.EQUAL));
        DataObject dataObject = DataAccess.get(table, criteria);
        Row row = dataObject.isEmpty() ? new Row(table) : dataObject.getFirstRow(table);
        row.set(resourceColumn, resourceId);
        row.set("PROFILE_ID", profileId);
        row.set("COLLECTION_ID", collectionId);
        row.set(stateColumn, state);
        if (dataObject.isEmpty()) {
            dataObject.addRow(row);
            DataAccess.add(dataObject);
        } else {
            dataObject.updateRow(row);
            DataAccess.update(dataObject);
        }
    }

    /**
     * Drops the commands of this name still pending for the resources for other versions
     * (collections) of the same profiles; with excludeCurrentCollection false the given
     * collections' commands go too. The resources are a list, or a map of collection to its
     * applicable resources.
     */
    public static void removeCollectionCommandsForSameProfile(Object resources, Map profileCollectionMap, boolean excludeCurrentCollection, String commandName) {
        // Null resources or an empty profile map do nothing. A resources object that is neither a
        // Map nor a Collection throws ClassCastException inside the try and is only logged.
        if (resources == null || profileCollectionMap == null || profileCollectionMap.isEmpty()) {
            return;
        }
        try {
            Set<Long> resourceSet = new LinkedHashSet<Long>();
            // For a map, the resource lists of all collections are merged, so commands are dropped
            // for every listed resource whichever collection listed it.
            if (resources instanceof Map) {
                for (Object list : ((Map) resources).values()) {
                    addAll(resourceSet, (Collection) list);
                }
            } else {
                addAll(resourceSet, (Collection) resources);
            }
            if (resourceSet.isEmpty()) {
                return;
            }
            DeviceCommandRepository repository = DeviceCommandRepository.getInstance();
            List<Long> commandIds = new ArrayList<Long>();
            for (Object entryObj : profileCollectionMap.entrySet()) {
                Map.Entry entry = (Map.Entry) entryObj;
                Long currentCollection = toLong(entry.getValue());
                // Every ProfileToCollection row of the profile is scanned, not only the
                // collections being changed. Example: profile 5 has collections 41 and 42, the
                // current one is 42 and excludeCurrentCollection is true. Only
                // "InstallProfile;Collection=41" is then looked up.
                DataObject collections = DataAccess.get("ProfileToCollection", new Criteria(Column.getColumn("ProfileToCollection", "PROFILE_ID"), toLong(entry.getKey()), QueryConstants.EQUAL));
                Iterator rows = collections.getRows("ProfileToCollection");
                while (rows.hasNext()) {
                    Long collectionId = (Long) ((Row) rows.next()).get("COLLECTION_ID");
                    if (excludeCurrentCollection && collectionId.equals(currentCollection)) {
                        continue;
                    }
                    // A null id means no command of that name exists for the collection, so
                    // nothing is collected for it.
                    Long commandId = repository.getCommandID(commandName + ";Collection=" + collectionId);
                    if (commandId != null) {
                        commandIds.add(commandId);
                    }
                }
            }
            if (!commandIds.isEmpty()) {
                // One delete covers every collected command for every resource, removing the
                // MdCommandsToDevice assignments rather than the commands themselves.
                DataAccess.delete(new Criteria(Column.getColumn("MdCommandsToDevice", "COMMAND_ID"), commandIds.toArray(), QueryConstants.IN)
                        .and(new Criteria(Column.getColumn("MdCommandsToDevice", "RESOURCE_ID"), resourceSet.toArray(), QueryConstants.IN)));
                LOGGER.log(Level.INFO, "Removed pending commands {0} of resources {1}", new Object[]{commandIds, resourceSet});
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while removing the pending " + commandName + " commands of " + profileCollectionMap, ex);
        }
    }

    /** Drops the collections as the resources' recent profiles (RecentProfileForResource). */
    public static void deleteRecentProfileForResources(List resourceList, List collectionList) throws Exception {
        // Null or empty lists return without a delete, and the ids go into the IN lists as given.
        // Errors here propagate to the caller.
        if (resourceList == null || collectionList == null || resourceList.isEmpty() || collectionList.isEmpty()) {
            return;
        }
        DataAccess.delete(new Criteria(Column.getColumn("RecentProfileForResource", "RESOURCE_ID"), resourceList.toArray(), QueryConstants.IN)
                .and(new Criteria(Column.getColumn("RecentProfileForResource", "COLLECTION_ID"), collectionList.toArray(), QueryConstants.IN)));
    }

    /**
     * Logs one event for the profile's association with the resources (of the type named, e.g.
     * "Group"): the remarks take the profile's name, the resources' names and the type.
     */
    /**
     * Recomputes, from CollnToResources, the device status summary (CollectionStatusSummary: devices
     * yet to apply, in progress, succeeded, failed, not applicable) of every profile's collections.
     */
    public static void updateDeviceProfileSummary() {
        try {
            // A null criteria reads the whole ProfileToCollection table, and each row's collection
            // is recomputed in turn. An exception stops the loop, so later collections are not
            // recomputed, and it is only logged.
            Iterator rows = DataAccess.get("ProfileToCollection", (Criteria) null).getRows("ProfileToCollection");
            while (rows.hasNext()) {
                CollectionUtilCore.computeAndUpdateCollectionStatusSummary((Long) ((Row) rows.next()).get("COLLECTION_ID"));
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while updating the device status summary of the profiles", ex);
        }
    }

    /**
     * Resolves the profile's name, or its id as text when no Profile row exists. Collects the
     * names of the listed resources in the order the read returns them, skipping ids without a
     * Resource row. Profile name, joined resource names and resourceType, in that order, become
     * the remarks arguments. A failure is logged, not thrown.
     */
    public static void addProfileActionEventLogEntry(Long customerId, List resourceIds, Long profileId, String remarks, int eventId, String userName, String resourceType, Long eventTime) {
        try {
            DataObject profile = DataAccess.get("Profile", new Criteria(Column.getColumn("Profile", "PROFILE_ID"), profileId, QueryConstants.EQUAL));
            String profileName = profile.isEmpty() ? String.valueOf(profileId) : (String) profile.getFirstValue("Profile", "PROFILE_NAME");
            List<String> names = new ArrayList<String>();
            if (resourceIds != null && !resourceIds.isEmpty()) {
                Iterator rows = DataAccess.get("Resource", new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), resourceIds.toArray(), QueryConstants.IN)).getRows("Resource");
                while (rows.hasNext()) {
                    names.add((String) ((Row) rows.next()).get("NAME"));
                }
            }
            List<Object> remarksArgs = new ArrayList<Object>();
            remarksArgs.add(profileName);
            remarksArgs.add(String.join(", ", names));
            remarksArgs.add(resourceType);
            MDMEventLogHandler.getInstance().addEvent(eventId, userName, remarks, remarksArgs, customerId, eventTime);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while logging the association of profile " + profileId, ex);
        }
    }

    /**
     * A null collection adds nothing; each element goes through toLong, and the set drops
     * duplicates such as 7 and "7".
     */
    private static void addAll(Set<Long> target, Collection values) {
        if (values != null) {
            for (Object value : values) {
                target.add(toLong(value));
            }
        }
    }

    /**
     * Long values pass through; anything else is parsed from its string form, so Integer 7 becomes
     * 7L. Null or a non-numeric value throws NumberFormatException.
     */
    private static Long toLong(Object value) {
        return value instanceof Long ? (Long) value : Long.valueOf(String.valueOf(value));
    }
}
