/*
 * Finds the devices of one platform whose recent profile entry holds a collection, then sends the
 * collection's install again, its removal again, or both, through ProfileAssociateHandler. Which
 * run happens depends on the two flags in the properties. The MARKED_FOR_DELETE value selects the
 * devices: false for install and true for removal.
 */
package com.adventnet.sym.server.mdm.config;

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
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Publishes a profile's collection again to the devices of a platform that hold it. The
 * properties: collectionId, CUSTOMER_ID, installprofileneeded (the devices holding the
 * collection get its install command again) and removeprofileneeded (the devices it is being
 * removed from get its remove command again).
 */
public class MDMConfigHandler {

    private static final Logger LOGGER = Logger.getLogger("MDMConfigLogger");

    /**
     * Both flags can be set; the install run then comes before the removal run. A flag counts only
     * when it is Boolean.TRUE, so the string "true" is ignored. The ids must be Long, or the casts
     * throw ClassCastException.
     */
    public void republishProfileBasedOnPlatform(int platformType, Properties publishProperties) throws Exception {
        Long collectionId = (Long) publishProperties.get("collectionId");
        Long customerId = (Long) publishProperties.get("CUSTOMER_ID");
        if (Boolean.TRUE.equals(publishProperties.get("installprofileneeded"))) {
            republish(platformType, collectionId, customerId, false);
        }
        if (Boolean.TRUE.equals(publishProperties.get("removeprofileneeded"))) {
            republish(platformType, collectionId, customerId, true);
        }
    }

    /**
     * The removal flag is both the MARKED_FOR_DELETE value being matched and the choice of handler
     * below.
     */
    private void republish(int platformType, Long collectionId, Long customerId, boolean removal) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("RecentProfileForResource"));
        // The inner join keeps only resources that have a ManagedDevice row, which is where the
        // platform filter is applied.
        query.addJoin(new Join("RecentProfileForResource", "ManagedDevice", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("RecentProfileForResource", "*"));
        query.setCriteria(new Criteria(Column.getColumn("RecentProfileForResource", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("RecentProfileForResource", "MARKED_FOR_DELETE"), removal, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("ManagedDevice", "PLATFORM_TYPE"), platformType, QueryConstants.EQUAL)));
        DataObject dataObject = DataAccess.get(query);
        List<Long> resourceList = new ArrayList<>();
        Long profileId = null;
        Iterator<Row> rows = dataObject.getRows("RecentProfileForResource");
        while (rows.hasNext()) {
            Row row = rows.next();
            // The profile id kept is the one from the last row read, and it is the only profile
            // placed in the map below.
            profileId = (Long) row.get("PROFILE_ID");
            resourceList.add((Long) row.get("RESOURCE_ID"));
        }
        // When no device matches, nothing is sent to the associate handler.
        if (resourceList.isEmpty()) {
            LOGGER.log(Level.INFO, "No device of platform {0} to republish collection {1} to", new Object[]{platformType, collectionId});
            return;
        }
        HashMap<Long, Long> profileCollectionMap = new HashMap<>();
        profileCollectionMap.put(profileId, collectionId);
        Properties properties = new Properties();
        properties.put("isAppConfig", false);
        properties.put("customerId", customerId);
        properties.put("profileCollectionMap", profileCollectionMap);
        properties.put("resourceList", resourceList);
        // The command name follows the removal flag: "RemoveProfile" for removal and
        // "InstallProfile" otherwise.
        properties.put("commandName", removal ? "RemoveProfile" : "InstallProfile");
        LOGGER.log(Level.INFO, "Republishing collection {0} ({1}) to devices {2}", new Object[]{collectionId, removal ? "removal" : "install", resourceList});
        if (removal) {
            ProfileAssociateHandler.disassociateCollectionForResource(properties);
        } else {
            ProfileAssociateHandler.associateCollectionForResource(properties);
        }
    }
}
