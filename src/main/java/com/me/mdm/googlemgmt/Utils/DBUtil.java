package com.me.mdm.googlemgmt.Utils;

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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The Android Management API policy of each device the server manages through the API
 * (AndroidMgmtDevicePolicy: the device's resource, the id of its policy at Google and when the
 * server last changed that policy).
 */
public class DBUtil {

    private static final String TABLE = "AndroidMgmtDevicePolicy";

    /** The policy id of each of the customer's devices that has one; devices without one are left out. */
    public Map<Long, String> fetchPolicyIdsForDeviceList(List<Long> resourceIds, Long customerId) throws Exception {
        Map<Long, String> resourceToPolicy = new HashMap<>();
        if (resourceIds == null || resourceIds.isEmpty()) {
            return resourceToPolicy;
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable(TABLE));
        query.addJoin(new Join(TABLE, "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn(TABLE, "*"));
        query.setCriteria(new Criteria(Column.getColumn(TABLE, "RESOURCE_ID"), resourceIds.toArray(), QueryConstants.IN)
                .and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL)));
        DataObject dataObject = MDMUtil.getPersistence().get(query);
        for (Iterator iterator = dataObject.getRows(TABLE); iterator.hasNext(); ) {
            Row row = (Row) iterator.next();
            if (row.get("POLICY_ID") != null) {
                resourceToPolicy.put(Long.valueOf(String.valueOf(row.get("RESOURCE_ID"))), String.valueOf(row.get("POLICY_ID")));
            }
        }
        return resourceToPolicy;
    }

    /** Marks the devices' policies as changed now. */
    public void updatePolicyModifiedTime(List<Long> resourceIds) throws Exception {
        if (resourceIds == null || resourceIds.isEmpty()) {
            return;
        }
        DataObject dataObject = MDMUtil.getPersistence().get(TABLE,
                new Criteria(Column.getColumn(TABLE, "RESOURCE_ID"), resourceIds.toArray(), QueryConstants.IN));
        long now = System.currentTimeMillis();
        for (Iterator iterator = dataObject.getRows(TABLE); iterator.hasNext(); ) {
            Row row = (Row) iterator.next();
            row.set("POLICY_MODIFIED_TIME", now);
            dataObject.updateRow(row);
        }
        MDMUtil.getPersistence().update(dataObject);
    }
}
