/*
 * Both deletion callbacks pass their events to one shared helper, which gathers the resource IDs
 * and removes every matching row of the named relation table with a single IN delete. A failed
 * delete is caught and logged as a warning and is not rethrown to the caller.
 */
package com.adventnet.sym.server.distributionserver;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.server.admin.AbstractSoMListenerImpl;
import com.me.devicemanagement.framework.server.admin.SoMEvent;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps the branch offices that distribution servers serve in step with the scope of management:
 * deleted computers leave their office's members (BranchMemberResourceRel) and deleted domains
 * leave the offices they were assigned to (BranchToDomainRel).
 */
public class SoMListenerForDS extends AbstractSoMListenerImpl {

    private static final Logger LOGGER = Logger.getLogger("WANLogger");

    @Override
    public void computersDeleted(SoMEvent[] somEvents) {
        deleteRows("BranchMemberResourceRel", somEvents);
    }

    @Override
    public void domainsDeleted(SoMEvent[] somEvents) {
        deleteRows("BranchToDomainRel", somEvents);
    }

    /**
     * Either table must have a RESOURCE_ID column, since the delete criteria is built on that
     * column.
     */
    private void deleteRows(String tableName, SoMEvent[] somEvents) {
        if (somEvents == null) {
            return;
        }
        List<Long> resourceIds = new ArrayList<>();
        // Null events and events without a resourceID are skipped: events with IDs 7, null and 9
        // give [7, 9].
        for (SoMEvent event : somEvents) {
            if (event != null && event.resourceID != null) {
                resourceIds.add(event.resourceID);
            }
        }
        // Returning here avoids sending an empty IN list, for example when every event lacked an
        // ID.
        if (resourceIds.isEmpty()) {
            return;
        }
        try {
            DeleteQuery deleteQuery = new DeleteQueryImpl(tableName);
            deleteQuery.setCriteria(new Criteria(Column.getColumn(tableName, "RESOURCE_ID"), resourceIds.toArray(), QueryConstants.IN));
            // The count of removed rows is logged with the IDs; zero means no row matched.
            int count = SyMUtil.getPersistence().delete(deleteQuery);
            LOGGER.log(Level.INFO, "Removed {0} rows of {1} for deleted resources {2}", new Object[]{count, tableName, resourceIds});
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot remove the rows of " + tableName + " for " + resourceIds, ex);
        }
    }
}
