/*
 * Answers which of the given devices currently hold a configuration type through their profiles.
 * getAppliedConfigQuery builds the shared query. It starts from RecentProfileForResource and joins
 * the profile, the collection's contents and, by left join, the device's status row. Each public
 * method runs that query once and reduces the DataObject in memory. One groups devices by profile
 * name; the other picks each device's most recently applied collection.
 */
package com.adventnet.sym.server.mdm.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.util.MDMUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Which configurations the devices hold through their current profiles: a device's current
 * profiles are its RecentProfileForResource rows not marked for delete; each profile's collection
 * holds configurations (CfgDataToCollection, ConfigData, ConfigDataItem).
 */
public class ProfileAssociateDataHandler {

    /** The devices' current profiles with the configurations of the type, with the extra joins and criteria. */
    private SelectQuery getAppliedConfigQuery(List resourceList, Integer configId, List<Join> joins, Criteria criteria) {
        // The caller's joins are appended after the fixed ones, so they can attach to any table
        // already present. Only RecentProfileForResource, the Profile id and name and
        // CollnToResources are selected, so joined tables filter rows without adding data.
        SelectQuery query = new SelectQueryImpl(Table.getTable("RecentProfileForResource"));
        query.addJoin(new Join("RecentProfileForResource", "Profile", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("RecentProfileForResource", "CfgDataToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("CfgDataToCollection", "ConfigData", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("ConfigData", "ConfigDataItem", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
        // The left join on both keys keeps current profiles that have no status row yet; their
        // CollnToResources side is simply absent.
        query.addJoin(new Join("RecentProfileForResource", "CollnToResources", new String[]{"COLLECTION_ID", "RESOURCE_ID"}, new String[]{"COLLECTION_ID", "RESOURCE_ID"}, Join.LEFT_JOIN));
        if (joins != null) {
            for (Join join : joins) {
                query.addJoin(join);
            }
        }
        query.addSelectColumn(Column.getColumn("RecentProfileForResource", "*"));
        query.addSelectColumn(Column.getColumn("Profile", "PROFILE_ID"));
        query.addSelectColumn(Column.getColumn("Profile", "PROFILE_NAME"));
        query.addSelectColumn(Column.getColumn("CollnToResources", "*"));
        // resourceList must be non-null because toArray is called on it; both public callers check
        // this first.
        Criteria resultCriteria = new Criteria(Column.getColumn("RecentProfileForResource", "RESOURCE_ID"), resourceList.toArray(), QueryConstants.IN)
                .and(new Criteria(Column.getColumn("RecentProfileForResource", "MARKED_FOR_DELETE"), true, QueryConstants.NOT_EQUAL))
                .and(new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"), configId, QueryConstants.EQUAL));
        if (criteria != null) {
            resultCriteria = resultCriteria.and(criteria);
        }
        query.setCriteria(resultCriteria);
        return query;
    }

    /**
     * For each profile name, the devices among these whose current profile of that name holds the
     * configuration type (and meets the criteria on the joined tables).
     */
    public Map<String, List<Long>> getConfigAppliedForResourcesFilteredWithProfileName(List resourceList, int configId, List<Join> joins, Criteria criteria) throws Exception {
        // A null or empty device list returns an empty map without a query.
        Map<String, List<Long>> profileToResources = new HashMap<String, List<Long>>();
        if (resourceList == null || resourceList.isEmpty()) {
            return profileToResources;
        }
        DataObject dataObject = MDMUtil.getPersistence().get(getAppliedConfigQuery(resourceList, configId, joins, criteria));
        Map<Long, String> profileNames = new HashMap<Long, String>();
        // Profile ids are resolved to names first, because RecentProfileForResource rows carry
        // only the id.
        Iterator profiles = dataObject.getRows("Profile");
        while (profiles.hasNext()) {
            Row profile = (Row) profiles.next();
            profileNames.put((Long) profile.get("PROFILE_ID"), (String) profile.get("PROFILE_NAME"));
        }
        Iterator rows = dataObject.getRows("RecentProfileForResource");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            // Two profiles sharing a name fall under one key, with their devices merged into one
            // list.
            String profileName = profileNames.get((Long) row.get("PROFILE_ID"));
            List<Long> resources = profileToResources.get(profileName);
            if (resources == null) {
                resources = new ArrayList<Long>();
                profileToResources.put(profileName, resources);
            }
            Long resourceId = (Long) row.get("RESOURCE_ID");
            // The contains check keeps each device once per name; for example, a device holding
            // two profiles both named A is listed once under A.
            if (!resources.contains(resourceId)) {
                resources.add(resourceId);
            }
        }
        return profileToResources;
    }

    /**
     * For each device among these, the collection of its current profiles holding the
     * configuration type that was applied last (CollnToResources.APPLIED_TIME); devices holding
     * none have no entry.
     */
    public Map<Long, Long> getLatestAppliedCollectionForResource(List resourceList, Integer configId, Criteria criteria) throws Exception {
        Map<Long, Long> resourceToCollection = new HashMap<Long, Long>();
        if (resourceList == null || resourceList.isEmpty()) {
            return resourceToCollection;
        }
        DataObject dataObject = MDMUtil.getPersistence().get(getAppliedConfigQuery(resourceList, configId, null, criteria));
        // Keyed by "resource:collection", e.g. "7:10"; a status row with a null APPLIED_TIME
        // counts as -1.
        Map<String, Long> appliedTimes = new HashMap<String, Long>();
        Iterator applied = dataObject.getRows("CollnToResources");
        while (applied.hasNext()) {
            Row row = (Row) applied.next();
            Object time = row.get("APPLIED_TIME");
            appliedTimes.put(row.get("RESOURCE_ID") + ":" + row.get("COLLECTION_ID"), time == null ? -1L : ((Number) time).longValue());
        }
        Map<Long, Long> latestTime = new HashMap<Long, Long>();
        Iterator rows = dataObject.getRows("RecentProfileForResource");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            Long resourceId = (Long) row.get("RESOURCE_ID");
            Long collectionId = (Long) row.get("COLLECTION_ID");
            // A current profile with no status row also counts as -1, so any applied collection
            // beats it. Example: device 7 with collection 10 applied at 1000 and collection 11
            // with no row ends with 10. Because the comparison is strict, ties keep the collection
            // seen first.
            Long time = appliedTimes.getOrDefault(resourceId + ":" + collectionId, -1L);
            if (!latestTime.containsKey(resourceId) || time > latestTime.get(resourceId)) {
                latestTime.put(resourceId, time);
                resourceToCollection.put(resourceId, collectionId);
            }
        }
        return resourceToCollection;
    }
}
