/*
 * Answers which per-app VPN apps are missing on which devices for a set of collections.
 * getAppNotInstalledResourceForCollection fetches, in one joined query, the path from each
 * collection through its configurations and payload items to the app groups. It then calls
 * getInstalledIdentifiers once to load the inventory of all listed devices and matches the two in
 * memory, walking each collection's rows by filtering the already loaded DataObject. Apps are
 * compared by IDENTIFIER and reported by display name.
 */
package com.me.mdm.server.profiles.ios;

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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The apps a per-app VPN payload routes through its VPN: each payload item (CONFIG_DATA_ITEM_ID) names its
 * app groups in PerAppVPNPolicyApps, as the kiosk payload names its apps in AndroidKioskPolicyApps. An app
 * is installed on a device when the device's app inventory (MdInstalledAppResourceRel, MdAppDetails) holds
 * an app with the group's IDENTIFIER. Nothing in the tree writes PerAppVPNPolicyApps yet, so while it is
 * empty no device misses an app.
 */
public class IOSPerAppVPNHandler {

    /**
     * Collection id to device id to the names (GROUP_DISPLAY_NAME) of the per-app VPN apps of the
     * collection that are not installed on the device; only the devices of resourceList that miss an
     * app are listed.
     */
    public HashMap<Long, HashMap<Long, List<String>>> getAppNotInstalledResourceForCollection(List<Long> collectionIds, List resourceList) throws Exception {
        HashMap<Long, HashMap<Long, List<String>>> notInstalled = new HashMap<Long, HashMap<Long, List<String>>>();
        // Empty or null input returns an empty map at once, before any query is built with an
        // empty IN list.
        if (collectionIds == null || collectionIds.isEmpty() || resourceList == null || resourceList.isEmpty()) {
            return notInstalled;
        }
        SelectQuery appQuery = new SelectQueryImpl(Table.getTable("CfgDataToCollection"));
        appQuery.addJoin(new Join("CfgDataToCollection", "ConfigDataItem", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
        appQuery.addJoin(new Join("ConfigDataItem", "PerAppVPNPolicyApps", new String[]{"CONFIG_DATA_ITEM_ID"}, new String[]{"CONFIG_DATA_ITEM_ID"}, Join.INNER_JOIN));
        appQuery.addJoin(new Join("PerAppVPNPolicyApps", "MdAppGroupDetails", new String[]{"APP_GROUP_ID"}, new String[]{"APP_GROUP_ID"}, Join.INNER_JOIN));
        appQuery.addSelectColumn(Column.getColumn("CfgDataToCollection", "*"));
        appQuery.addSelectColumn(Column.getColumn("ConfigDataItem", "*"));
        appQuery.addSelectColumn(Column.getColumn("PerAppVPNPolicyApps", "*"));
        appQuery.addSelectColumn(Column.getColumn("MdAppGroupDetails", "*"));
        appQuery.setCriteria(new Criteria(Column.getColumn("CfgDataToCollection", "COLLECTION_ID"), collectionIds.toArray(), QueryConstants.IN));
        DataObject appDO = DataAccess.get(appQuery);
        // No given collection routes any app through a VPN, so the inventory query is not run.
        if (appDO.isEmpty()) {
            return notInstalled;
        }

        HashMap<Long, Set<String>> installedIdentifiers = getInstalledIdentifiers(resourceList);
        for (Long collectionId : collectionIds) {
            HashMap<Long, List<String>> deviceApps = new HashMap<Long, List<String>>();
            // These getRows and getRow calls with a Criteria filter the rows appDO already holds;
            // no further database query runs inside the loops.
            Iterator configRows = appDO.getRows("CfgDataToCollection", new Criteria(Column.getColumn("CfgDataToCollection", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL));
            while (configRows.hasNext()) {
                Object configDataId = ((Row) configRows.next()).get("CONFIG_DATA_ID");
                Iterator itemRows = appDO.getRows("ConfigDataItem", new Criteria(Column.getColumn("ConfigDataItem", "CONFIG_DATA_ID"), configDataId, QueryConstants.EQUAL));
                while (itemRows.hasNext()) {
                    Object itemId = ((Row) itemRows.next()).get("CONFIG_DATA_ITEM_ID");
                    Iterator vpnAppRows = appDO.getRows("PerAppVPNPolicyApps", new Criteria(Column.getColumn("PerAppVPNPolicyApps", "CONFIG_DATA_ITEM_ID"), itemId, QueryConstants.EQUAL));
                    while (vpnAppRows.hasNext()) {
                        Row group = appDO.getRow("MdAppGroupDetails", new Criteria(Column.getColumn("MdAppGroupDetails", "APP_GROUP_ID"), ((Row) vpnAppRows.next()).get("APP_GROUP_ID"), QueryConstants.EQUAL));
                        // A VPN app row whose group is not among the fetched rows is skipped, not
                        // reported.
                        if (group == null) {
                            continue;
                        }
                        String identifier = (String) group.get("IDENTIFIER");
                        // The display name falls back to the identifier, so a group with
                        // IDENTIFIER com.example.mail and no GROUP_DISPLAY_NAME is reported as
                        // com.example.mail.
                        String name = group.get("GROUP_DISPLAY_NAME") != null ? (String) group.get("GROUP_DISPLAY_NAME") : identifier;
                        for (Object resource : resourceList) {
                            // resourceList is raw, so each element goes through Number, and
                            // Integer and Long ids both map to the same Long key; any other
                            // element type throws ClassCastException.
                            Long resourceId = ((Number) resource).longValue();
                            Set<String> installed = installedIdentifiers.get(resourceId);
                            // A device with no inventory rows has no set here and so misses every
                            // VPN app of the collection.
                            if (installed == null || !installed.contains(identifier)) {
                                List<String> apps = deviceApps.computeIfAbsent(resourceId, key -> new ArrayList<String>());
                                // Names are kept once per device and collection, so two payload
                                // items naming the same group, or two groups sharing a display
                                // name, yield one entry.
                                if (!apps.contains(name)) {
                                    apps.add(name);
                                }
                            }
                        }
                    }
                }
            }
            // Collections where every listed device has all apps are left out, so an empty result
            // means nothing is missing.
            if (!deviceApps.isEmpty()) {
                notInstalled.put(collectionId, deviceApps);
            }
        }
        return notInstalled;
    }

    /** Device id to the identifiers of the apps its inventory holds. */
    private HashMap<Long, Set<String>> getInstalledIdentifiers(List resourceList) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("MdInstalledAppResourceRel"));
        query.addJoin(new Join("MdInstalledAppResourceRel", "MdAppDetails", new String[]{"APP_ID"}, new String[]{"APP_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("MdInstalledAppResourceRel", "*"));
        query.addSelectColumn(Column.getColumn("MdAppDetails", "APP_ID"));
        query.addSelectColumn(Column.getColumn("MdAppDetails", "IDENTIFIER"));
        // Only the devices asked about are loaded, so a device outside resourceList never enters
        // the result.
        query.setCriteria(new Criteria(Column.getColumn("MdInstalledAppResourceRel", "RESOURCE_ID"), resourceList.toArray(), QueryConstants.IN));
        DataObject dataObject = DataAccess.get(query);
        // Maps APP_ID to IDENTIFIER from the joined MdAppDetails rows, so the relation rows below
        // can find their identifier without a nested search.
        HashMap<Long, String> appIdentifiers = new HashMap<Long, String>();
        Iterator apps = dataObject.getRows("MdAppDetails");
        while (apps.hasNext()) {
            Row app = (Row) apps.next();
            appIdentifiers.put((Long) app.get("APP_ID"), (String) app.get("IDENTIFIER"));
        }
        HashMap<Long, Set<String>> installed = new HashMap<Long, Set<String>>();
        Iterator rows = dataObject.getRows("MdInstalledAppResourceRel");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            String identifier = appIdentifiers.get((Long) row.get("APP_ID"));
            // An installed app with no identifier in the map adds nothing, so it never counts as
            // any VPN app.
            if (identifier != null) {
                installed.computeIfAbsent((Long) row.get("RESOURCE_ID"), key -> new HashSet<String>()).add(identifier);
            }
        }
        return installed;
    }
}
