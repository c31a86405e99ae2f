/*
 * Finds the customer's device location rows older than the cutoff and passes them to the base
 * class's backupAndDelete, which writes them to a file and then deletes them. It reads the
 * customer's resource ids from Resource and limits MdDeviceLocationDetails to those resources and
 * to ADDED_TIME before the cutoff. It then drops any row whose LOCATION_DETAIL_ID a
 * DeviceRecentLocation row points to.
 */
package com.me.mdm.server.backup.moduleimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Backs up and removes the customer's old device locations (MdDeviceLocationDetails rows added
 * before the cutoff, of the customer's resources). A device's recent location
 * (DeviceRecentLocation) stays.
 */
public class LocationHistoryDataBackup extends HistoryDataBackup {

    @Override
    protected void backupOldRows(long cutoffTime) throws Exception {
        // Resource ids of the customer; they bound both the recent-location lookup and the
        // location query.
        List<Object> resourceIds = new ArrayList<Object>();
        Iterator resources = DataAccess.get("Resource", new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL)).getRows("Resource");
        while (resources.hasNext()) {
            resourceIds.add(((Row) resources.next()).get("RESOURCE_ID"));
        }
        List<Row> oldRows = new ArrayList<Row>();
        // A customer without resources skips every query, so oldRows stays empty and
        // backupAndDelete only logs.
        if (!resourceIds.isEmpty()) {
            Criteria criteria = new Criteria(Column.getColumn("MdDeviceLocationDetails", "RESOURCE_ID"), resourceIds.toArray(), QueryConstants.IN)
                    .and(new Criteria(Column.getColumn("MdDeviceLocationDetails", "ADDED_TIME"), cutoffTime, QueryConstants.LESS_THAN));
            // Ids of locations in use as some device's recent location; such a row is kept even
            // when it is older than the cutoff.
            Set<Object> recent = new HashSet<Object>();
            Iterator recentRows = DataAccess.get("DeviceRecentLocation", new Criteria(Column.getColumn("DeviceRecentLocation", "RESOURCE_ID"), resourceIds.toArray(), QueryConstants.IN)).getRows("DeviceRecentLocation");
            while (recentRows.hasNext()) {
                recent.add(((Row) recentRows.next()).get("LOCATION_DETAIL_ID"));
            }
            Iterator rows = DataAccess.get("MdDeviceLocationDetails", criteria).getRows("MdDeviceLocationDetails");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                if (!recent.contains(row.get("LOCATION_DETAIL_ID"))) {
                    oldRows.add(row);
                }
            }
        }
        // LOCATION_DETAIL_ID is the key backupAndDelete collects from each written row and deletes
        // by, so only the rows in the file are removed.
        backupAndDelete("MdDeviceLocationDetails", "LOCATION_DETAIL_ID", oldRows);
    }
}
