package com.me.mdm.server.profiles;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.config.ProfileAssociateHandler;
import com.adventnet.sym.server.mdm.config.ProfileHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The customer's profiles whose payloads refer to given objects (a certificate, a template)
 * through the payload tables of the mappings, and their republishing once such an object changed:
 * the profile's current collection goes again to the devices and groups that hold it, so they
 * install the profile with the changed object. The unconfigure map (what a payload table keeps
 * when its object goes) is held for the operations that remove objects.
 */
public class ProfilePayloadOperator {

    private static final Logger LOGGER = Logger.getLogger("MDMConfigLogger");

    private final List<ProfilePayloadMapping> mappings;

    private final Map unConfigureMap;

    public ProfilePayloadOperator(List<ProfilePayloadMapping> mappings, Map unConfigureMap) {
        this.mappings = mappings;
        this.unConfigureMap = unConfigureMap;
    }

    /**
     * Republishes the customer's profiles whose current collection has a payload referring to
     * any of the ids: with pushToDevices, the collection is associated again (InstallProfile) to
     * the devices that hold it; with redistributeToGroups, to the groups that hold it (their
     * devices are among those of pushToDevices).
     */
    public void rePublishPayloadProfiles(List<Long> ids, long customerId, long userId, boolean pushToDevices, boolean redistributeToGroups) throws Exception {
        Map<Long, Long> profileCollectionMap = getProfilesReferring(ids, customerId);
        LOGGER.log(Level.INFO, "Profiles (profile to collection) {0} refer to {1}", new Object[]{profileCollectionMap, ids});
        for (Map.Entry<Long, Long> entry : profileCollectionMap.entrySet()) {
            HashMap<Long, Long> profileCollection = new HashMap<>();
            profileCollection.put(entry.getKey(), entry.getValue());
            if (pushToDevices) {
                redistribute("RecentProfileForResource", "RESOURCE_ID", profileCollection, customerId, userId, true);
            }
            if (redistributeToGroups) {
                redistribute("RecentProfileForGroup", "GROUP_ID", profileCollection, customerId, userId, false);
            }
        }
    }

    /**
     * Profile id to its current collection, for the customer's profiles whose current
     * collection has a payload item referring to any of the ids.
     */
    private Map<Long, Long> getProfilesReferring(List<Long> ids, long customerId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ConfigDataItem"));
        query.addJoin(new Join("ConfigDataItem", "CfgDataToCollection", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("CfgDataToCollection", "ProfileToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("ProfileToCollection", "ProfileToCustomerRel", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, Join.INNER_JOIN));
        Criteria referenceCriteria = null;
        List<String> joinedTables = new ArrayList<>();
        for (ProfilePayloadMapping mapping : mappings) {
            if (!joinedTables.contains(mapping.getTableName())) {
                mapping.addCfgDataItemJoin(query, Join.LEFT_JOIN);
                joinedTables.add(mapping.getTableName());
            }
            referenceCriteria = referenceCriteria == null ? mapping.getCriteria(ids) : referenceCriteria.or(mapping.getCriteria(ids));
        }
        Map<Long, Long> profileCollectionMap = new LinkedHashMap<>();
        if (referenceCriteria == null || ids == null || ids.isEmpty()) {
            return profileCollectionMap;
        }
        query.addSelectColumn(Column.getColumn("ProfileToCollection", "*"));
        query.setCriteria(new Criteria(Column.getColumn("ProfileToCustomerRel", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL).and(referenceCriteria));
        DataObject dataObject = DataAccess.get(query);
        Iterator<Row> rows = dataObject.getRows("ProfileToCollection");
        while (rows.hasNext()) {
            Row row = rows.next();
            Long profileId = (Long) row.get("PROFILE_ID");
            Long collectionId = (Long) row.get("COLLECTION_ID");
            if (collectionId.equals(ProfileHandler.getRecentProfileCollectionID(profileId))) {
                profileCollectionMap.put(profileId, collectionId);
            }
        }
        return profileCollectionMap;
    }

    private void redistribute(String tableName, String resourceColumn, HashMap<Long, Long> profileCollection, long customerId, long userId, boolean isDevice) throws Exception {
        Long collectionId = profileCollection.values().iterator().next();
        DataObject dataObject = DataAccess.get(tableName, new Criteria(Column.getColumn(tableName, "COLLECTION_ID"), collectionId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn(tableName, "MARKED_FOR_DELETE"), Boolean.FALSE, QueryConstants.EQUAL)));
        List<Long> resourceList = new ArrayList<>();
        Iterator<Row> rows = dataObject.getRows(tableName);
        while (rows.hasNext()) {
            resourceList.add((Long) rows.next().get(resourceColumn));
        }
        if (resourceList.isEmpty()) {
            return;
        }
        Properties properties = new Properties();
        properties.put("isAppConfig", false);
        properties.put("customerId", customerId);
        properties.put("profileCollectionMap", profileCollection);
        properties.put("loggedOnUser", userId);
        properties.put("commandName", "InstallProfile");
        properties.put("resourceList", resourceList);
        if (isDevice) {
            ProfileAssociateHandler.associateCollectionForResource(properties);
        } else {
            properties.put("associateToDevice", false);
            ProfileAssociateHandler.associateCollectionForGroup(properties);
        }
    }
}
