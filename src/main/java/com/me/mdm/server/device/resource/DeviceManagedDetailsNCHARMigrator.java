/*
 * Copies each DeviceManagedDetails row's IMEI and SERIAL_NUMBER values into its DEVICE_IMEI and
 * DEVICE_SERIAL_NUMBER columns, run as a scheduled task through executeTask. Rows are read in
 * pages of 500 ordered by DETAILS_ID, changed in memory and written back one page at a time until
 * a page comes back short.
 */
package com.me.mdm.server.device.resource;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;

import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DeviceManagedDetailsNCHARMigrator implements SchedulerExecutionInterface {

    Logger logger = Logger.getLogger(DeviceManagedDetailsNCHARMigrator.class.getName());

    @Override
    public void executeTask(Properties props) {
        logger.log(Level.INFO, "Inside DeviceManagedDetailsNCHARMigrator");
        // Taken before the try so the finally block can log the elapsed milliseconds even when the
        // migration fails.
        Long taskStartTime = MDMUtil.getCurrentTimeInMillis();
        try {
            // Constructing query
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DeviceManagedDetails"));
            selectQuery.addSelectColumn(new Column("DeviceManagedDetails", "DETAILS_ID"));
            selectQuery.addSelectColumn(new Column("DeviceManagedDetails", "IMEI"));
            selectQuery.addSelectColumn(new Column("DeviceManagedDetails", "SERIAL_NUMBER"));

            // Sorting by DETAILS_ID keeps the batches in a fixed order
            selectQuery.addSortColumn(new SortColumn(new Column("DeviceManagedDetails", "DETAILS_ID"), true));

            boolean hasRecordsToParse = true;
            int offset = 0;
            // With 1,200 rows the pages hold 500, 500 and 200 rows; the 200-row page ends the
            // loop.
            int batchSize = 500;
            do {
                Range range = new Range(offset, batchSize);
                selectQuery.setRange(range);

                // Executing query
                DataObject dataObject = DataAccess.get(selectQuery);

                // An empty page skips the write, and its size of 0 then ends the loop.
                if (!dataObject.isEmpty()) {
                    Iterator<Row> iterator = dataObject.getRows("DeviceManagedDetails");
                    while (iterator.hasNext()) {
                        Row row = iterator.next();
                        String imei = (String) row.get("IMEI");
                        String serialNumber = (String) row.get("SERIAL_NUMBER");

                        row.set("DEVICE_IMEI", imei);
                        row.set("DEVICE_SERIAL_NUMBER", serialNumber);
                        // Marks the row as changed so the update below writes the copied values.
                        dataObject.updateRow(row);
                    }

                    // One database write per page rather than per row.
                    DataAccess.update(dataObject);
                }
                // When the row count is an exact multiple of 500, one extra fetch returns nothing
                // before the loop stops.
                if (dataObject.size("DeviceManagedDetails") < batchSize) {
                    hasRecordsToParse = false;
                }
                offset += batchSize;
            } while (hasRecordsToParse == true);
        } catch (Exception ex) {
            // An exception stops the remaining pages, but pages already written stay updated.
            logger.log(Level.SEVERE, "Exception in DeviceManagedDetailsNCHARMigrator", ex);
        } finally {
            logger.log(Level.INFO, "DeviceManagedDetailsNCHARMigrator completed and the time taken is {0}", new Object[]{MDMUtil.getCurrentTimeInMillis() - taskStartTime});
        }
    }

}
