/*
 * Reads the devices' direct deployments and their CollnToResources rows in two queries, matches
 * them in memory and writes the changed rows back in one update; the flag is only ever set to TRUE
 * here.
 */
package com.me.mdm.server.apps.blocklist.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Database updates of the app blocklist's collections on the devices.
 */
public class BlocklistDBHandler {

    private static final Logger LOGGER = Logger.getLogger("MDMAppMgmtLogger");

    /**
     * Marks DIRECT_BLOCKLIST on the devices' CollnToResources rows of the blocklist collections that
     * were deployed to the device itself (RecentProfileForResource, not marked for delete) rather
     * than only through one of its groups. Other rows are left as they are.
     */
    public static void updateCollnToResDirectBlocklist(List resourceList, List collectionList) throws Exception {
        // An empty or null list on either side returns at once, before any query.
        if (resourceList == null || resourceList.isEmpty() || collectionList == null || collectionList.isEmpty()) {
            return;
        }
        Criteria directCriteria = new Criteria(Column.getColumn("RecentProfileForResource", "RESOURCE_ID"), resourceList.toArray(), QueryConstants.IN)
                .and(new Criteria(Column.getColumn("RecentProfileForResource", "COLLECTION_ID"), collectionList.toArray(), QueryConstants.IN))
                .and(new Criteria(Column.getColumn("RecentProfileForResource", "MARKED_FOR_DELETE"), Boolean.TRUE, QueryConstants.NOT_EQUAL));
        Iterator<Row> directRows = DataAccess.get("RecentProfileForResource", directCriteria).getRows("RecentProfileForResource");
        // All candidate CollnToResources rows are fetched once, so the loop below only searches in
        // memory.
        DataObject collnToResDO = DataAccess.get("CollnToResources", new Criteria(Column.getColumn("CollnToResources", "RESOURCE_ID"), resourceList.toArray(), QueryConstants.IN)
                .and(new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"), collectionList.toArray(), QueryConstants.IN)));
        while (directRows.hasNext()) {
            Row directRow = directRows.next();
            Row collnToResRow = collnToResDO.getRow("CollnToResources", new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"), directRow.get("COLLECTION_ID"), QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("CollnToResources", "RESOURCE_ID"), directRow.get("RESOURCE_ID"), QueryConstants.EQUAL)));
            // A direct deployment without a matching CollnToResources row is skipped.
            if (collnToResRow == null) {
                continue;
            }
            collnToResRow.set("DIRECT_BLOCKLIST", Boolean.TRUE);
            collnToResDO.updateRow(collnToResRow);
        }
        // One write for every row flagged in the loop.
        DataAccess.update(collnToResDO);
        LOGGER.log(Level.INFO, "Direct blocklist marked for collections {0} on devices deployed to directly among {1}", new Object[]{collectionList, resourceList});
    }
}
