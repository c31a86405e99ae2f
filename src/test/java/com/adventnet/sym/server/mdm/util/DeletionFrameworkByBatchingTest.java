/*
 * Runs MDMDistributedMonthlySchedulerTask with the DeleteUnwantedResourceToProfileHistoryData
 * feature on and checks that only the history row for the device's current collection survives. A
 * fresh resource id gets a RecentProfileForResource row pointing at collection resourceId + 2,
 * plus history rows for collections resourceId + 1 and resourceId + 2. After queuing the job, the
 * test polls until at most one history row is left, then asserts that the survivor is the current
 * collection. The feature flag's earlier state is read first and restored in the finally block,
 * which also deletes the test rows.
 */
package com.adventnet.sym.server.mdm.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.mdm.server.util.MDMFeatureParamsHandler;
import com.me.server.start.ServerStart;

import java.io.File;
import java.util.HashMap;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/** The monthly MDM job, with the history cleanup on, drops the profile history of collections a device no longer holds. */
class DeletionFrameworkByBatchingTest {

    /**
     * The feature parameter is read at the start, switched on before the job runs, and reset to
     * its earlier value afterwards.
     */
    private static final String FEATURE = "DeleteUnwantedResourceToProfileHistoryData";

    @Test
    void theMonthlyJobKeepsOnlyTheHistoryOfTheDevicesCurrentCollection() throws Exception {
        ServerStart.applySchema(new File("home"));
        // All ids derive from this one value. For example, with 1000 the current collection is
        // 1002 and the stale one is 1001, so the history row for 1001 must be deleted.
        long resourceId = System.nanoTime();
        Criteria ofResource = new Criteria(Column.getColumn("ResourceToProfileHistory", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL);
        // The earlier setting is saved, so the shared feature state is the same after the test as
        // before it.
        boolean wasEnabled = MDMFeatureParamsHandler.getInstance().isFeatureEnabled(FEATURE);
        try {
            DataObject dataObject = DataAccess.constructDataObject();
            Row recent = new Row("RecentProfileForResource");
            recent.set("RESOURCE_ID", resourceId);
            recent.set("PROFILE_ID", resourceId);
            recent.set("COLLECTION_ID", resourceId + 2);
            recent.set("MARKED_FOR_DELETE", false);
            dataObject.addRow(recent);
            for (long collectionId : new long[]{resourceId + 1, resourceId + 2}) {
                Row history = new Row("ResourceToProfileHistory");
                history.set("RESOURCE_ID", resourceId);
                history.set("COLLECTION_ID", collectionId);
                dataObject.addRow(history);
            }
            DataAccess.add(dataObject);
            // The flag is enabled only after the rows exist, so the job sees both history rows
            // when it runs.
            MDMFeatureParamsHandler.updateMDMFeatureParameter(FEATURE, true);

            HashMap taskInfoMap = new HashMap();
            taskInfoMap.put("taskName", "MDMDistributedMonthlySchedulerTask");
            taskInfoMap.put("schedulerTime", System.currentTimeMillis());
            ApiFactoryProvider.getSchedulerAPI().executeAsynchronously("com.me.mdm.server.scheduler.MDMDistributedMonthlySchedulerTask", taskInfoMap, new Properties(), "mdmPool");
            // The loop polls up to 100 times, 100 ms apart, until the count drops to 1 or below.
            // If the job deleted both rows, the loop would also stop, at 0, and the next assertion
            // would fail.
            for (int i = 0; i < 100 && DataAccess.get("ResourceToProfileHistory", ofResource).size("ResourceToProfileHistory") > 1; i++) {
                Thread.sleep(100);
            }
            DataObject left = DataAccess.get("ResourceToProfileHistory", ofResource);
            assertEquals(1, left.size("ResourceToProfileHistory"));
            // The value is read through Number, so the comparison does not depend on which boxed
            // type the row returns for COLLECTION_ID.
            assertEquals(resourceId + 2, ((Number) left.getRow("ResourceToProfileHistory").get("COLLECTION_ID")).longValue());
        } finally {
            MDMFeatureParamsHandler.updateMDMFeatureParameter(FEATURE, wasEnabled);
            DataAccess.delete(ofResource);
            DataAccess.delete(new Criteria(Column.getColumn("RecentProfileForResource", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
        }
    }
}
