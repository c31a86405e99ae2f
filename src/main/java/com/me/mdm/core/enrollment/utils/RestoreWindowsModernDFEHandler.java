/*
 * Finds, in one query, the Windows modern-management enrollment requests that enrolled a device
 * but have lost their DFE link, then rebuilds the missing rows one device at a time. For each
 * device, the DeviceForEnrollment row is added on its own first. The id that add gives it is then
 * used to write the WinModernMgmtDeviceForEnrollment row and the DeviceEnrollmentToRequest link,
 * which go in together in a second add.
 */
package com.me.mdm.core.enrollment.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Restores the device-for-enrollment (DFE) entries of Windows devices enrolled through modern
 * management (DeviceEnrollmentRequest PLATFORM_TYPE 3, ENROLLMENT_TYPE 4) whose entry is gone: each such
 * request that enrolled a device (EnrollmentRequestToDevice) and has no DeviceEnrollmentToRequest link
 * gets a DeviceForEnrollment row with the device's UDID, its WinModernMgmtDeviceForEnrollment row and
 * the link to the request again. The daily task calls it only while the RESTORE_WINDOWS_DFE feature is on.
 */
public class RestoreWindowsModernDFEHandler {

    private static final Logger LOGGER = Logger.getLogger("MDMEnrollment");

    public static void restoreWindowsDFE() throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("DeviceEnrollmentRequest"));
        query.addJoin(new Join("DeviceEnrollmentRequest", "EnrollmentRequestToDevice", new String[]{"ENROLLMENT_REQUEST_ID"}, new String[]{"ENROLLMENT_REQUEST_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("EnrollmentRequestToDevice", "ManagedDevice", new String[]{"MANAGED_DEVICE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        // A left join, so a request with no link row still comes back with null link columns, and
        // the last criterion keeps only those.
        query.addJoin(new Join("DeviceEnrollmentRequest", "DeviceEnrollmentToRequest", new String[]{"ENROLLMENT_REQUEST_ID"}, new String[]{"ENROLLMENT_REQUEST_ID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn("DeviceEnrollmentRequest", "ENROLLMENT_REQUEST_ID"));
        // These columns are selected because the loop walks the EnrollmentRequestToDevice rows and
        // reads their request and device ids from them.
        query.addSelectColumn(Column.getColumn("EnrollmentRequestToDevice", "ENROLLMENT_REQUEST_ID"));
        query.addSelectColumn(Column.getColumn("EnrollmentRequestToDevice", "MANAGED_DEVICE_ID"));
        query.addSelectColumn(Column.getColumn("ManagedDevice", "RESOURCE_ID"));
        query.addSelectColumn(Column.getColumn("ManagedDevice", "UDID"));
        query.setCriteria(new Criteria(Column.getColumn("DeviceEnrollmentRequest", "PLATFORM_TYPE"), 3, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("DeviceEnrollmentRequest", "ENROLLMENT_TYPE"), 4, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("DeviceEnrollmentToRequest", "ENROLLMENT_REQUEST_ID"), null, QueryConstants.EQUAL)));
        DataObject requests = DataAccess.get(query);
        int restored = 0;
        // One pass per request-to-device row, so a request linked to two devices gets two new
        // entries.
        for (Iterator iterator = requests.getRows("EnrollmentRequestToDevice"); iterator.hasNext(); ) {
            Row toDevice = (Row) iterator.next();
            // The device row is looked up in the fetched result, not in the database again. If it
            // is not there, the new entry gets a null UDID.
            Row device = requests.getRow("ManagedDevice", new Criteria(Column.getColumn("ManagedDevice", "RESOURCE_ID"), toDevice.get("MANAGED_DEVICE_ID"), QueryConstants.EQUAL));
            DataObject dfeDO = new WritableDataObject();
            Row dfe = new Row("DeviceForEnrollment");
            dfe.set("UDID", device == null ? null : device.get("UDID"));
            dfeDO.addRow(dfe);
            DataAccess.add(dfeDO);
            // The code never sets this id, so it holds the value the add above put on the row.
            Object enrollmentDeviceId = dfe.get("ENROLLMENT_DEVICE_ID");
            DataObject linkDO = new WritableDataObject();
            Row modern = new Row("WinModernMgmtDeviceForEnrollment");
            modern.set("ENROLLMENT_DEVICE_ID", enrollmentDeviceId);
            linkDO.addRow(modern);
            Row link = new Row("DeviceEnrollmentToRequest");
            link.set("ENROLLMENT_DEVICE_ID", enrollmentDeviceId);
            link.set("ENROLLMENT_REQUEST_ID", toDevice.get("ENROLLMENT_REQUEST_ID"));
            linkDO.addRow(link);
            DataAccess.add(linkDO);
            // Counts handled rows. An add that throws stops both the loop and the method, so the
            // log line below is not reached.
            restored++;
        }
        LOGGER.log(Level.INFO, "Windows modern management DFE entries restored: {0}", restored);
    }
}
