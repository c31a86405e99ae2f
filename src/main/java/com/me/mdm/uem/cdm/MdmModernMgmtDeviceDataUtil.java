/*
 * Builds MdmModernMgmtDevice objects from one query. ManagedDevice is left-joined to MdDeviceInfo
 * and AgentContact, and through EnrollmentRequestToDevice and EnrollmentTemplateToRequest to
 * EnrollmentTemplate. Each ManagedDevice row of the result is then matched by key against the rows
 * of the other tables in the same DataObject, so no further queries run per device. The UDID and
 * resource-id entry points only build an IN criteria and call the general method. Numeric columns
 * that come back null are read as 0.
 */
package com.me.mdm.uem.cdm;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.mdm.uem.model.MdmModernMgmtDevice;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Reads the MDM side of the computer to device mapping: each managed device with its serial number
 * (MdDeviceInfo), last contact (AgentContact) and the type of the enrollment template it came in by.
 */
public class MdmModernMgmtDeviceDataUtil {

    private MdmModernMgmtDeviceDataUtil() {
    }

    public static Set<MdmModernMgmtDevice> getModernMgmtDeviceDataForUdids(List<String> udids) throws DataAccessException {
        return getModernMgmtDeviceData(new Criteria(Column.getColumn("ManagedDevice", "UDID"), udids.toArray(), QueryConstants.IN));
    }

    /**
     * ModernMgmtManagedDeviceListener calls this with a one-element list to post a single device.
     */
    public static Set<MdmModernMgmtDevice> getModernMgmtDeviceDataForResources(List<Long> resourceIds) throws DataAccessException {
        return getModernMgmtDeviceData(new Criteria(Column.getColumn("ManagedDevice", "RESOURCE_ID"), resourceIds.toArray(), QueryConstants.IN));
    }

    /** The devices under the criteria (on ManagedDevice), in one query; null criteria reads every device. */
    public static Set<MdmModernMgmtDevice> getModernMgmtDeviceData(Criteria criteria) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedDevice"));
        // Left joins keep a device that has no device info, contact or enrollment row in the
        // result. Those fields then stay unset instead of the device being dropped.
        query.addJoin(new Join("ManagedDevice", "MdDeviceInfo", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("ManagedDevice", "AgentContact", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
        // The enrollment link is keyed by MANAGED_DEVICE_ID, not RESOURCE_ID, and the lookup
        // further down matches on that same column.
        query.addJoin(new Join("ManagedDevice", "EnrollmentRequestToDevice", new String[]{"RESOURCE_ID"}, new String[]{"MANAGED_DEVICE_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("EnrollmentRequestToDevice", "EnrollmentTemplateToRequest", new String[]{"ENROLLMENT_REQUEST_ID"}, new String[]{"ENROLLMENT_REQUEST_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("EnrollmentTemplateToRequest", "EnrollmentTemplate", new String[]{"TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, Join.LEFT_JOIN));
        // Each table's key columns are selected along with its data, because the lookups below
        // match the rows of each table by those keys.
        query.addSelectColumn(Column.getColumn("ManagedDevice", "RESOURCE_ID"));
        query.addSelectColumn(Column.getColumn("ManagedDevice", "UDID"));
        query.addSelectColumn(Column.getColumn("ManagedDevice", "MANAGED_STATUS"));
        query.addSelectColumn(Column.getColumn("ManagedDevice", "REMARKS"));
        query.addSelectColumn(Column.getColumn("ManagedDevice", "ADDED_TIME"));
        query.addSelectColumn(Column.getColumn("MdDeviceInfo", "RESOURCE_ID"));
        query.addSelectColumn(Column.getColumn("MdDeviceInfo", "SERIAL_NUMBER"));
        query.addSelectColumn(Column.getColumn("AgentContact", "RESOURCE_ID"));
        query.addSelectColumn(Column.getColumn("AgentContact", "LAST_CONTACT_TIME"));
        query.addSelectColumn(Column.getColumn("EnrollmentRequestToDevice", "ENROLLMENT_REQUEST_ID"));
        query.addSelectColumn(Column.getColumn("EnrollmentRequestToDevice", "MANAGED_DEVICE_ID"));
        query.addSelectColumn(Column.getColumn("EnrollmentTemplateToRequest", "ENROLLMENT_REQUEST_ID"));
        query.addSelectColumn(Column.getColumn("EnrollmentTemplateToRequest", "TEMPLATE_ID"));
        query.addSelectColumn(Column.getColumn("EnrollmentTemplate", "TEMPLATE_ID"));
        query.addSelectColumn(Column.getColumn("EnrollmentTemplate", "TEMPLATE_TYPE"));
        // With null criteria every ManagedDevice row is read; updateEnrolledDevicesToDC relies on
        // this.
        if (criteria != null) {
            query.setCriteria(criteria);
        }
        DataObject dataObject = SyMUtil.getPersistence().get(query);
        // A LinkedHashSet keeps the devices in the order their rows come back from the DataObject.
        Set<MdmModernMgmtDevice> devices = new LinkedHashSet<>();
        Iterator rows = dataObject.getRows("ManagedDevice");
        while (rows.hasNext()) {
            Row deviceRow = (Row) rows.next();
            Long resourceId = (Long) deviceRow.get("RESOURCE_ID");
            MdmModernMgmtDevice device = new MdmModernMgmtDevice(resourceId);
            device.setUdid((String) deviceRow.get("UDID"));
            device.setManagedStatus(intValue(deviceRow.get("MANAGED_STATUS")));
            device.setRemarks((String) deviceRow.get("REMARKS"));
            device.setAddedTime(longValue(deviceRow.get("ADDED_TIME")));
            // getRow gives a single row or null; a null leaves the serial unset.
            Row infoRow = dataObject.getRow("MdDeviceInfo", new Criteria(Column.getColumn("MdDeviceInfo", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
            if (infoRow != null) {
                device.setSerial((String) infoRow.get("SERIAL_NUMBER"));
            }
            Row contactRow = dataObject.getRow("AgentContact", new Criteria(Column.getColumn("AgentContact", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
            if (contactRow != null) {
                device.setLastContactTime(longValue(contactRow.get("LAST_CONTACT_TIME")));
            }
            // Three lookups follow in turn: the enrollment request by MANAGED_DEVICE_ID, then the
            // template link by ENROLLMENT_REQUEST_ID, then the template by TEMPLATE_ID. A missing
            // row at any step leaves the template type unset.
            Row requestRow = dataObject.getRow("EnrollmentRequestToDevice", new Criteria(Column.getColumn("EnrollmentRequestToDevice", "MANAGED_DEVICE_ID"), resourceId, QueryConstants.EQUAL));
            if (requestRow != null) {
                Row templateToRequestRow = dataObject.getRow("EnrollmentTemplateToRequest", new Criteria(Column.getColumn("EnrollmentTemplateToRequest", "ENROLLMENT_REQUEST_ID"), requestRow.get("ENROLLMENT_REQUEST_ID"), QueryConstants.EQUAL));
                if (templateToRequestRow != null) {
                    Row templateRow = dataObject.getRow("EnrollmentTemplate", new Criteria(Column.getColumn("EnrollmentTemplate", "TEMPLATE_ID"), templateToRequestRow.get("TEMPLATE_ID"), QueryConstants.EQUAL));
                    if (templateRow != null) {
                        device.setEnrollmentTemplateType(intValue(templateRow.get("TEMPLATE_TYPE")));
                    }
                }
            }
            devices.add(device);
        }
        return devices;
    }

    /**
     * A null value becomes 0, so a device whose MANAGED_STATUS or TEMPLATE_TYPE is null reads as
     * 0. A value that is not a Number throws ClassCastException.
     */
    private static int intValue(Object value) {
        return value == null ? 0 : ((Number) value).intValue();
    }

    /**
     * A missing ADDED_TIME or LAST_CONTACT_TIME becomes 0L.
     */
    private static long longValue(Object value) {
        return value == null ? 0L : ((Number) value).longValue();
    }
}
