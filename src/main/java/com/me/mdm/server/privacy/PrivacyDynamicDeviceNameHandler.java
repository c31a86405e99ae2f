package com.me.mdm.server.privacy;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.command.DynamicVariableHandler;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.mdm.server.enrollment.MDMEnrollmentRequestHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Names a device after the name given for its enrollment request (EnrollmentRequestDeviceName.NAME), with the
 * dynamic variables in it (%serial_number%, %imei%, %udid% and the like) filled from the device's details
 * (DynamicVariableHandler); the name is kept as the device's name (ManagedDeviceExtn.NAME) and the request's name
 * row is tied to the device. Nothing is renamed while the request has no name. The customer's privacy settings
 * kept here (MDMPrivacySettings) hold no naming setting, so none bears on the name.
 */
public class PrivacyDynamicDeviceNameHandler {

    private static final Logger LOGGER = Logger.getLogger("MDMEnrollment");

    /** Renames the device of the enrollment request (its request through EnrollmentRequestToDevice when null). */
    public static void renameDeviceInExtn(Long enrollmentRequestId, Long resourceId) {
        if (resourceId == null) {
            return;
        }
        try {
            if (enrollmentRequestId == null) {
                enrollmentRequestId = MDMEnrollmentRequestHandler.getEnrollmentRequestIdFromManagedDeviceID(resourceId);
                if (enrollmentRequestId == null) {
                    return;
                }
            }
            DataObject nameDO = MDMUtil.getPersistence().get("EnrollmentRequestDeviceName",
                    new Criteria(Column.getColumn("EnrollmentRequestDeviceName", "ENROLLMENT_REQUEST_ID"), enrollmentRequestId, QueryConstants.EQUAL));
            if (nameDO.isEmpty()) {
                return;
            }
            Row nameRow = nameDO.getFirstRow("EnrollmentRequestDeviceName");
            String name = (String) nameRow.get("NAME");
            if (name == null || name.trim().isEmpty()) {
                return;
            }
            DataObject deviceDO = MDMUtil.getPersistence().get("ManagedDevice", new Criteria(Column.getColumn("ManagedDevice", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
            String udid = deviceDO.isEmpty() ? null : (String) deviceDO.getFirstValue("ManagedDevice", "UDID");
            String deviceName = udid == null ? name : DynamicVariableHandler.replaceDynamicVariables(name, udid);

            DataObject extnDO = MDMUtil.getPersistence().get("ManagedDeviceExtn", new Criteria(Column.getColumn("ManagedDeviceExtn", "MANAGED_DEVICE_ID"), resourceId, QueryConstants.EQUAL));
            if (extnDO.isEmpty()) {
                Row extnRow = new Row("ManagedDeviceExtn");
                extnRow.set("MANAGED_DEVICE_ID", resourceId);
                extnRow.set("NAME", deviceName);
                extnRow.set("LAST_MODIFIED_TIME", System.currentTimeMillis());
                extnDO.addRow(extnRow);
                MDMUtil.getPersistence().add(extnDO);
            } else {
                Row extnRow = extnDO.getFirstRow("ManagedDeviceExtn");
                extnRow.set("NAME", deviceName);
                extnRow.set("LAST_MODIFIED_TIME", System.currentTimeMillis());
                extnDO.updateRow(extnRow);
                MDMUtil.getPersistence().update(extnDO);
            }
            if (!resourceId.equals(nameRow.get("MANAGED_DEVICE_ID"))) {
                nameRow.set("MANAGED_DEVICE_ID", resourceId);
                nameDO.updateRow(nameRow);
                MDMUtil.getPersistence().update(nameDO);
            }
            LOGGER.log(Level.INFO, "Device {0} of enrollment request {1} named {2}", new Object[]{resourceId, enrollmentRequestId, deviceName});
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Cannot name device " + resourceId + " of enrollment request " + enrollmentRequestId, ex);
        }
    }
}
