/*
 * A single joined query fetches the collection's app rows, their app groups and the device rows in
 * the catalog that have an installed app. The rows are then walked in memory from collection to
 * app group to device to build a map from collection to devices.
 */
package com.me.mdm.server.acp;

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

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * The app catalog of the devices: which apps of the collections they have installed (MdAppToCollection,
 * MdAppToGroupRel, MdAppCatalogToResource with an INSTALLED_APP_ID).
 */
public class MDMAppCatalogHandler {

    /** For each collection, the devices among resourceIds that have the collection's app installed. */
    public HashMap<Long, HashSet<Long>> fetchInstalledAppDevices(List<Long> resourceIds, List<Long> appCollectionIds) throws Exception {
        HashMap<Long, HashSet<Long>> installed = new HashMap<>();
        // With either list empty the result is an empty map, and no query is run.
        if (resourceIds.isEmpty() || appCollectionIds.isEmpty()) {
            return installed;
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("MdAppToCollection"));
        query.addJoin(new Join("MdAppToCollection", "MdAppToGroupRel", new String[]{"APP_ID"}, new String[]{"APP_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("MdAppToGroupRel", "MdAppCatalogToResource", new String[]{"APP_GROUP_ID"}, new String[]{"APP_GROUP_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("MdAppToCollection", "*"));
        query.addSelectColumn(Column.getColumn("MdAppToGroupRel", "*"));
        query.addSelectColumn(Column.getColumn("MdAppCatalogToResource", "*"));
        query.setCriteria(new Criteria(Column.getColumn("MdAppToCollection", "COLLECTION_ID"), appCollectionIds.toArray(), QueryConstants.IN)
                .and(new Criteria(Column.getColumn("MdAppCatalogToResource", "RESOURCE_ID"), resourceIds.toArray(), QueryConstants.IN))
                .and(new Criteria(Column.getColumn("MdAppCatalogToResource", "INSTALLED_APP_ID"), null, QueryConstants.NOT_EQUAL)));
        DataObject dataObject = MDMUtil.getPersistence().get(query);
        Iterator collections = dataObject.getRows("MdAppToCollection");
        while (collections.hasNext()) {
            Row collectionRow = (Row) collections.next();
            // These getRows calls filter rows already held in the fetched DataObject; they do not
            // query the database again.
            Iterator groups = dataObject.getRows("MdAppToGroupRel", new Criteria(Column.getColumn("MdAppToGroupRel", "APP_ID"), collectionRow.get("APP_ID"), QueryConstants.EQUAL));
            while (groups.hasNext()) {
                Row groupRow = (Row) groups.next();
                Iterator devices = dataObject.getRows("MdAppCatalogToResource", new Criteria(Column.getColumn("MdAppCatalogToResource", "APP_GROUP_ID"), groupRow.get("APP_GROUP_ID"), QueryConstants.EQUAL));
                while (devices.hasNext()) {
                    // A collection gets a key only when its first device is found, so collections
                    // with no installed devices are absent from the map. For example, collection
                    // 10 with app 5 in group 7, installed on devices 100 and 101, gives {10: {100,
                    // 101}}. A device reached through two groups is counted once.
                    installed.computeIfAbsent((Long) collectionRow.get("COLLECTION_ID"), id -> new HashSet<>()).add((Long) ((Row) devices.next()).get("RESOURCE_ID"));
                }
            }
        }
        return installed;
    }
}
