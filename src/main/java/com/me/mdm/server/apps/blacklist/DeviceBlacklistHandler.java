/*
 * Records, per device, app group and scope, which blocklist collection last set an app's state and
 * what that state is. The public entry expands each collection into the app groups it carries and
 * writes one status row per device for each, optionally narrowed to the devices a collection
 * applies to.
 */
package com.me.mdm.server.apps.blacklist;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The blocklist state of each blocklisted app on each device (BlacklistAppCollectionStatus), per
 * scope (0 the whole device, 1 its work container): the collection that carries the app
 * (BlacklistAppToCollection) and the status it is in (e.g. 1 yet to apply, 6 allowed again,
 * 8 not applicable).
 */
public class DeviceBlacklistHandler {

    private static final Logger LOGGER = Logger.getLogger("MDMAppMgmtLogger");
    private static final String TABLE = "BlacklistAppCollectionStatus";

    /**
     * Applies the status to every listed device of every collection, with no per-collection
     * narrowing.
     */
    public void updateResourcetoBlacklistAppStatus(List resourceList, List collectionList, int status, int scope) throws Exception {
        updateResourcetoBlacklistAppStatus(resourceList, collectionList, status, scope, null);
    }

    /**
     * Sets the status, in the scope, of the apps each collection blocklists on the devices; with
     * a collection-to-devices map, only on the devices the map lists for the collection.
     */
    public void updateResourcetoBlacklistAppStatus(List resourceList, List collectionList, int status, int scope, Map<?, List> collnToApplicableRes) throws Exception {
        // Nothing is written without devices or a collection list; an empty collection list just
        // loops zero times.
        if (resourceList == null || resourceList.isEmpty() || collectionList == null) {
            return;
        }
        for (Object collection : collectionList) {
            // Ids may arrive as Long, Integer or String; going through String.valueOf turns each
            // into a Long, and a value that is not a number throws NumberFormatException.
            Long collectionId = Long.valueOf(String.valueOf(collection));
            List<Long> devices = new ArrayList<>();
            for (Object resource : resourceList) {
                Long device = Long.valueOf(String.valueOf(resource));
                // The map is looked up with the collection id as a Long, so keys of another type
                // find nothing; a collection the map does not list gets no devices and is skipped.
                if (collnToApplicableRes == null || contains(collnToApplicableRes.get(collectionId), device)) {
                    devices.add(device);
                }
            }
            if (devices.isEmpty()) {
                continue;
            }
            // Each app the collection carries is written separately; when two listed collections
            // carry the same app, the device's row keeps the later one, e.g. collections [10, 20]
            // both carrying app 5 leave COLLECTION_ID 20.
            Iterator<Row> apps = DataAccess.get("BlacklistAppToCollection", new Criteria(Column.getColumn("BlacklistAppToCollection", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL))
                    .getRows("BlacklistAppToCollection");
            while (apps.hasNext()) {
                Long appGroupId = (Long) apps.next().get("APP_GROUP_ID");
                setStatus(devices, appGroupId, collectionId, status, scope);
            }
        }
        // Logs the full device list even when the map narrowed it.
        LOGGER.log(Level.INFO, "Blocklist status {0} (scope {1}) set for collections {2} on devices {3}", new Object[]{status, scope, collectionList, resourceList});
    }

    /**
     * One read loads the existing rows of the app and scope for all the devices; the per-device
     * lookups then run in memory and a single DataAccess.update writes them together.
     */
    private void setStatus(List<Long> devices, Long appGroupId, Long collectionId, int status, int scope) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn(TABLE, "APP_GROUP_ID"), appGroupId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn(TABLE, "SCOPE"), scope, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn(TABLE, "RESOURCE_ID"), devices.toArray(), QueryConstants.IN));
        DataObject dataObject = DataAccess.get(TABLE, criteria);
        for (Long device : devices) {
            Row row = dataObject.getRow(TABLE, new Criteria(Column.getColumn(TABLE, "RESOURCE_ID"), device, QueryConstants.EQUAL));
            // A row is keyed by device, app group and scope, so a missing one is created with
            // those three, while an existing one keeps them and only has collection, status and
            // time overwritten.
            boolean added = row == null;
            if (added) {
                row = new Row(TABLE);
                row.set("RESOURCE_ID", device);
                row.set("APP_GROUP_ID", appGroupId);
                row.set("SCOPE", scope);
            }
            row.set("COLLECTION_ID", collectionId);
            row.set("STATUS", status);
            row.set("UPDATED_TIME", System.currentTimeMillis());
            if (added) {
                dataObject.addRow(row);
            } else {
                dataObject.updateRow(row);
            }
        }
        DataAccess.update(dataObject);
    }

    /**
     * Compares by Long value, so ids stored as String or Integer in the list still match; a null
     * list matches nothing.
     */
    private boolean contains(List resources, Long device) {
        if (resources == null) {
            return false;
        }
        for (Object resource : resources) {
            if (device.equals(Long.valueOf(String.valueOf(resource)))) {
                return true;
            }
        }
        return false;
    }
}
