/*
 * Seeds one device for a unique customer with a name, a location and a recent-location link. It
 * builds the location report query for four columns, opens an export request, and runs
 * LocationReportWithAddressTask through the scheduler's async pool. The test polls the export
 * request until it leaves the running state, then reads the CSV written under home/mdm/export. The
 * finally block deletes the file, its folder and every seeded row, keyed by ids that stay null
 * until their rows exist.
 */
package com.me.mdm.server.location;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.mdm.server.export.ExportRequestDetailsHandler;
import com.me.server.start.ServerStart;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/** The scheduled location report writes the customer's devices with their last location and finishes its export request. */
class LocationReportWithAddressTaskTest {

    @Test
    void reportListsTheCustomersDevicesAndFinishesTheExport() throws Exception {
        ServerStart.applySchema(new File("home"));
        // The nanoTime value serves as the customer id, the user id, and the suffix of the device
        // name and UDID.
        long customerId = System.nanoTime();
        // These stay null until their rows or file exist, so the finally block deletes only what
        // was created.
        Long resourceId = null;
        Long exportId = null;
        File report = null;
        try {
            DataObject dataObject = DataAccess.constructDataObject();
            Row resource = new Row("Resource");
            resource.set("NAME", "loc-" + customerId);
            resource.set("RESOURCE_TYPE", 120);
            resource.set("CUSTOMER_ID", customerId);
            Row device = new Row("ManagedDevice");
            device.set("RESOURCE_ID", resource.get("RESOURCE_ID"));
            device.set("UDID", "loc-" + customerId);
            device.set("PLATFORM_TYPE", 2);
            device.set("MANAGED_STATUS", 2);
            Row extn = new Row("ManagedDeviceExtn");
            extn.set("MANAGED_DEVICE_ID", resource.get("RESOURCE_ID"));
            extn.set("NAME", "Tablet " + customerId);
            Row location = new Row("MdDeviceLocationDetails");
            location.set("RESOURCE_ID", resource.get("RESOURCE_ID"));
            location.set("LATITUDE", "12.5");
            location.set("LONGITUDE", "80.25");
            location.set("LOCATED_TIME", 1000L);
            Row recent = new Row("DeviceRecentLocation");
            recent.set("RESOURCE_ID", resource.get("RESOURCE_ID"));
            // The recent row takes the location row's generated LOCATION_DETAIL_ID before the add,
            // linking the device to this location.
            recent.set("LOCATION_DETAIL_ID", location.get("LOCATION_DETAIL_ID"));
            for (Row row : new Row[]{resource, device, extn, location, recent}) {
                dataObject.addRow(row);
            }
            DataAccess.add(dataObject);
            resourceId = (Long) resource.get("RESOURCE_ID");

            // Requests four columns; the data line checked below has exactly four quoted fields in
            // this order.
            List<String> columns = Arrays.asList("name", "latLong", "map_url", "address");
            LocationReport locationReport = new LocationReport.LocationReportBuilder().parseAndBuildObject(columns, null);
            // The returned id identifies the new export request; the task reads it back through
            // EXPORT_REQ_ID.
            exportId = ExportRequestDetailsHandler.updateExportRequestStatus(customerId, customerId, 101, 2, -1L);
            Properties props = new Properties();
            props.put("EMAIL_IDS", Collections.singletonList("admin@example.com"));
            props.put("CUSTOMER_ID", customerId);
            props.put("USER_ID", customerId);
            // The query and the column list come from the builder, so the task writes exactly the
            // four requested columns.
            props.put("select_query", locationReport.getLocationReportQuery());
            props.put("columns_list", locationReport.getLocationReportColumnList());
            props.put("EXPORT_REQ_ID", exportId);
            HashMap taskInfo = new HashMap();
            taskInfo.put("taskName", "LocationReportWithAddressTask");
            taskInfo.put("schedulerTime", System.currentTimeMillis());
            // The task runs on another thread, so the test must poll for completion instead of
            // asserting right away.
            ApiFactoryProvider.getSchedulerAPI().executeAsynchronously("com.me.mdm.server.location.LocationReportWithAddressTask", taskInfo, props, "asynchThreadPool");

            Criteria exportCriteria = new Criteria(Column.getColumn("ExportRequestDetails", "EXPORT_REQ_ID"), exportId, QueryConstants.EQUAL);
            Object status = null;
            // Polls up to 150 times, 200 ms apart, which gives about 30 seconds. It stops early on
            // status 104 or 115.
            for (int i = 0; i < 150; i++) {
                status = DataAccess.get("ExportRequestDetails", exportCriteria).getFirstValue("ExportRequestDetails", "STATUS");
                if (Integer.valueOf(104).equals(status) || Integer.valueOf(115).equals(status)) {
                    break;
                }
                Thread.sleep(200);
            }
            // Only 104 passes; 115 ends the loop but fails here.
            assertEquals(104, status);
            report = new File("home/mdm/export/" + customerId + "/LocationReport_" + exportId + ".csv");
            List<String> lines = Files.readAllLines(report.toPath(), StandardCharsets.UTF_8);
            // A header line plus one line for the single seeded device.
            assertEquals(2, lines.size());
            // latLong joins the two values with a comma and a space, map_url uses the geo: form,
            // and address is empty. On failure the actual line is printed.
            assertTrue(lines.get(1).equals("\"Tablet " + customerId + "\",\"12.5, 80.25\",\"geo:12.5,80.25\",\"\""), lines.get(1));
        } finally {
            if (report != null) {
                report.delete();
                // Removes the customer folder, which succeeds only once the report file is gone.
                report.getParentFile().delete();
            }
            if (exportId != null) {
                DataAccess.delete(new Criteria(Column.getColumn("ExportRequestDetails", "EXPORT_REQ_ID"), exportId, QueryConstants.EQUAL));
            }
            if (resourceId != null) {
                // ManagedDeviceExtn is keyed by MANAGED_DEVICE_ID. The other tables are then
                // cleared child-first down to Resource.
                DataAccess.delete(new Criteria(Column.getColumn("ManagedDeviceExtn", "MANAGED_DEVICE_ID"), resourceId, QueryConstants.EQUAL));
                for (String table : new String[]{"DeviceRecentLocation", "MdDeviceLocationDetails", "ManagedDevice", "Resource"}) {
                    DataAccess.delete(new Criteria(Column.getColumn(table, "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
                }
            }
        }
    }
}
