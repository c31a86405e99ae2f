/*
 * Checks that registering a device applies the name template stored for its enrollment request.
 * The test stores a resource, its managed device, device info with a serial number and an
 * enrollment request, then a name row for that request. It raises a DeviceEvent carrying both ids
 * through PrivacyManagedDeviceListener.deviceRegistered, then reads back the extension name and
 * the name row's device link. The finally block removes every row the test made, dependent rows
 * before the rows they point to.
 */
package com.me.mdm.server.privacy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.core.DeviceEvent;
import com.me.server.start.ServerStart;

import java.io.File;

import org.junit.jupiter.api.Test;

/** A registered device takes the name given for its enrollment request, with its serial number filled in. */
class PrivacyManagedDeviceListenerTest {

    @Test
    void registeredDeviceIsNamedAfterItsEnrollmentRequest() throws Exception {
        ServerStart.applySchema(new File("home"));
        // System.nanoTime() serves as the customer id and as the suffix of the resource name, UDID
        // and serial number, so rows of separate runs do not share these values.
        long customerId = System.nanoTime();
        // Both ids stay null until DataAccess.add has returned, and the finally block checks them,
        // so a failure before the add deletes nothing.
        Long resourceId = null;
        Long requestId = null;
        try {
            DataObject dataObject = DataAccess.constructDataObject();
            Row resource = new Row("Resource");
            resource.set("NAME", "privacy-" + customerId);
            resource.set("RESOURCE_TYPE", 120);
            resource.set("CUSTOMER_ID", customerId);
            Row device = new Row("ManagedDevice");
            // The device and info rows take the resource row's RESOURCE_ID while all four rows are
            // still in one data object, so the single add below stores them linked together.
            device.set("RESOURCE_ID", resource.get("RESOURCE_ID"));
            device.set("UDID", "privacy-" + customerId);
            device.set("PLATFORM_TYPE", 1);
            device.set("MANAGED_STATUS", 2);
            Row info = new Row("MdDeviceInfo");
            info.set("RESOURCE_ID", resource.get("RESOURCE_ID"));
            info.set("SERIAL_NUMBER", "SN" + customerId);
            Row request = new Row("DeviceEnrollmentRequest");
            // The request carries the same UDID and platform value as the device row.
            request.set("UDID", "privacy-" + customerId);
            request.set("PLATFORM_TYPE", 1);
            dataObject.addRow(resource);
            dataObject.addRow(device);
            dataObject.addRow(info);
            dataObject.addRow(request);
            DataAccess.add(dataObject);
            // The ids are read from the rows only after the add, once the stored rows carry them;
            // the name row needs requestId, so it is added in a second data object.
            resourceId = (Long) resource.get("RESOURCE_ID");
            requestId = (Long) request.get("ENROLLMENT_REQUEST_ID");
            DataObject nameDO = DataAccess.constructDataObject();
            Row name = new Row("EnrollmentRequestDeviceName");
            name.set("ENROLLMENT_REQUEST_ID", requestId);
            // The placeholder is filled with the serial number. With customerId 42 the serial is
            // SN42 and the expected extension name is Sales-SN42, as asserted below.
            name.set("NAME", "Sales-%serial_number%");
            nameDO.addRow(name);
            DataAccess.add(nameDO);

            DeviceEvent event = new DeviceEvent(resourceId, customerId);
            // The event carries the enrollment request id, which is how this test points the
            // listener at the name row.
            event.enrollmentRequestId = requestId;
            new PrivacyManagedDeviceListener().deviceRegistered(event);

            DataObject extn = DataAccess.get("ManagedDeviceExtn", new Criteria(Column.getColumn("ManagedDeviceExtn", "MANAGED_DEVICE_ID"), resourceId, QueryConstants.EQUAL));
            assertEquals("Sales-SN" + customerId, extn.getFirstValue("ManagedDeviceExtn", "NAME"));
            DataObject named = DataAccess.get("EnrollmentRequestDeviceName", new Criteria(Column.getColumn("EnrollmentRequestDeviceName", "ENROLLMENT_REQUEST_ID"), requestId, QueryConstants.EQUAL));
            // The listener must also write the device's resource id back onto the name row as
            // MANAGED_DEVICE_ID.
            assertEquals(resourceId, named.getFirstValue("EnrollmentRequestDeviceName", "MANAGED_DEVICE_ID"));
        } finally {
            if (requestId != null) {
                // The name row is deleted before the enrollment request it refers to.
                for (String table : new String[]{"EnrollmentRequestDeviceName", "DeviceEnrollmentRequest"}) {
                    DataAccess.delete(new Criteria(Column.getColumn(table, "ENROLLMENT_REQUEST_ID"), requestId, QueryConstants.EQUAL));
                }
            }
            if (resourceId != null) {
                // The extension row the listener created is deleted before the device rows, and
                // Resource comes last, after every row keyed by its id.
                DataAccess.delete(new Criteria(Column.getColumn("ManagedDeviceExtn", "MANAGED_DEVICE_ID"), resourceId, QueryConstants.EQUAL));
                for (String table : new String[]{"MdDeviceInfo", "ManagedDevice", "Resource"}) {
                    DataAccess.delete(new Criteria(Column.getColumn(table, "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
                }
            }
        }
    }
}
