/*
 * Syncs a batch of MDM device records into ComputerToDeviceMapping rows and the modern app details
 * store. updateCdmAndModernAppDetails loads every candidate mapping row in one query, then for
 * each device finds its row, stamps the row's RESOURCE_ID onto the device, rewrites the row's
 * DEVICE_ID, SERVICETAG and UDID in memory, and pushes app details through SoMUtil. The mapping
 * DataObject is shared by all helpers and is written back once at the end.
 */
package com.me.dc.integration.mdm;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.SoMUtil;
import com.me.dc.integration.mdm.model.EcModernMgmtDevice;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class EcModernMgmtDeviceDataUtil
{
    private static final Logger LOGGER = Logger.getLogger("SoMLogger");

    /**
     * Consulted twice per device: to choose how its mapping row is looked up, and to decide
     * whether DEVICE_ID is reset to -1.
     */
    protected static final List<Integer> UNMANAGED_DEVICE_STATUSES = new ArrayList<>();

    // MDM managed statuses for which the device is treated as no longer managed
    static {
        UNMANAGED_DEVICE_STATUSES.add(4);
        UNMANAGED_DEVICE_STATUSES.add(7);
        UNMANAGED_DEVICE_STATUSES.add(9);
        UNMANAGED_DEVICE_STATUSES.add(10);
        UNMANAGED_DEVICE_STATUSES.add(11);
    }

    /**
     * Private so the class is used only through its static methods.
     */
    private EcModernMgmtDeviceDataUtil(){

    }

    public static void updateCdmAndModernAppDetails(List<EcModernMgmtDevice> modernMgmtDevices)
            throws DataAccessException {
        // The serial, UDID and device id lists are collected in device order, but only the set of
        // values matters because they feed IN conditions.
        List<String> serialNumbers = modernMgmtDevices.stream().map(EcModernMgmtDevice::getSerial).collect(Collectors.toList());
        List<String> udids = modernMgmtDevices.stream().map(EcModernMgmtDevice::getUdid).collect(Collectors.toList());
        List<Long> deviceIds = modernMgmtDevices.stream().map(ecModernMgmtDevice -> ecModernMgmtDevice.deviceId).collect(Collectors.toList());

        Criteria serialNumbersCriteria = new Criteria(
                Column.getColumn("ComputerToDeviceMapping", "SERVICETAG"),
                serialNumbers.toArray(),
                QueryConstants.IN,
                Boolean.FALSE.booleanValue()
        );
        Criteria udidsCriteria = new Criteria(
                Column.getColumn("ComputerToDeviceMapping", "UDID"),
                udids.toArray(),
                QueryConstants.IN,
                Boolean.FALSE.booleanValue()
        );
        Criteria deviceIdsCriteria = new Criteria(
                Column.getColumn("ComputerToDeviceMapping", "DEVICE_ID"),
                deviceIds.toArray(),
                QueryConstants.IN
        );
        // The three conditions are ORed so that one fetch holds every row a device could later
        // match by serial, UDID or device id. The per-device lookups then search only this
        // in-memory DataObject.
        DataObject computerDeviceMappingDO = SyMUtil.getPersistence().get("ComputerToDeviceMapping", serialNumbersCriteria
                .or(udidsCriteria)
                .or(deviceIdsCriteria));

        for (EcModernMgmtDevice modernMgmtDevice : modernMgmtDevices) {
            // A failure for one device is logged and the loop moves on, so the remaining devices
            // are still processed.
            try {
                // This call must come first: it sets the resource id that
                // updateModernAppDetailsForDevice checks.
                updateComputerToDeviceMappingForDevice(computerDeviceMappingDO, modernMgmtDevice);
                updateModernAppDetailsForDevice(modernMgmtDevice);
            } catch (Exception e) {
                String message = MessageFormat.format("EcModernMgmtDeviceDataUtil: Exception while updating ComputerToDeviceMapping for MDM " +
                        "Device: {0}", modernMgmtDevice);
                LOGGER.log(Level.SEVERE, message, e);
            }
        }
        // A single write persists every row changed in the loop, including rows changed before
        // another device threw.
        SyMUtil.getPersistence().update(computerDeviceMappingDO);
    }

    private static void updateComputerToDeviceMappingForDevice(DataObject computerDeviceMappingDO,
            EcModernMgmtDevice modernMgmtDevice) throws DataAccessException {
        Row computerDeviceMappingRow = getComputerToDeviceMappingEntry(computerDeviceMappingDO, modernMgmtDevice);
        if (computerDeviceMappingRow != null) {
            modernMgmtDevice.setResourceId((Long)computerDeviceMappingRow.get("RESOURCE_ID"));
            LOGGER.log(Level.INFO,"EcModernMgmtDeviceDataUtil: Going to Add / update " +
                    "CDM & ModernAppDetails with data: {0}", modernMgmtDevice);
            // For example, a device with deviceId 0, or with managed status 7 and any deviceId, is
            // stored with DEVICE_ID -1. A device with deviceId 42 and status 2 keeps 42.
            boolean isDeviceUnmanagedInMdm = (modernMgmtDevice.deviceId <= 0) || UNMANAGED_DEVICE_STATUSES.contains(
                    modernMgmtDevice.getManagedStatus());
            computerDeviceMappingRow.set("DEVICE_ID",  isDeviceUnmanagedInMdm ? (long)-1 : modernMgmtDevice.deviceId);
            // A null or empty serial or UDID never overwrites the value already stored on the row.
            if(modernMgmtDevice.getSerial() != null && ! modernMgmtDevice.getSerial().isEmpty())
                computerDeviceMappingRow.set("SERVICETAG", modernMgmtDevice.getSerial());
            if(modernMgmtDevice.getUdid() != null && ! modernMgmtDevice.getUdid().isEmpty())
                computerDeviceMappingRow.set("UDID", modernMgmtDevice.getUdid());
            computerDeviceMappingDO.updateRow(computerDeviceMappingRow);
        }
        else{
            LOGGER.log(Level.INFO,"EcModernMgmtDeviceDataUtil: No Row exist for given MDM Device: {0}",
                    modernMgmtDevice);
        }
    }

    private static void updateModernAppDetailsForDevice(EcModernMgmtDevice modernMgmtDevice){
        // Runs only when a positive resource id is set, so a device with no matched mapping row is
        // skipped here unless its resource id was already set before this call.
        if(modernMgmtDevice.getResourceId() != null && modernMgmtDevice.getResourceId() > 0) {
            Properties props = new Properties();
            props.put("RESOURCE_ID",modernMgmtDevice.getResourceId());
            props.put("LAST_CONTACT_TIME",modernMgmtDevice.getLastContactTime());
            props.put("MANAGED_STATUS",modernMgmtDevice.getManagedStatus());
            props.put("ADDED_TIME",modernMgmtDevice.getManagedDeviceAddedTime());
            props.put("REMARKS",modernMgmtDevice.getManagedDeviceRemarks());
            props.put("ENROLLMENT_TYPE",modernMgmtDevice.getEnrollmentTemplateType());
            // DEPROVISION_TYPE is added only for a non-zero wipe type. When the wipe type is 0 the
            // key is absent from the properties passed to addOrUpdateModernAppDetails.
            if(modernMgmtDevice.getWipeType() != 0){
                props.put("DEPROVISION_TYPE",modernMgmtDevice.getWipeType());
            }
            SoMUtil.getInstance().addOrUpdateModernAppDetails(props);
        }
    }

    private static Row getComputerToDeviceMappingEntry (DataObject computerDeviceMappingDO,
                                                        EcModernMgmtDevice ecModernMgmtDevice)
            throws DataAccessException {
        // For these statuses the row is matched by the device's current DEVICE_ID alone. UDID and
        // serial are not consulted, and null is returned if no row holds that id.
        if(UNMANAGED_DEVICE_STATUSES.contains(ecModernMgmtDevice.getManagedStatus())){
            Criteria deviceIdCriteria = new Criteria(Column.getColumn("ComputerToDeviceMapping", "DEVICE_ID"),
                    ecModernMgmtDevice.deviceId, QueryConstants.EQUAL);
            return computerDeviceMappingDO.getRow("ComputerToDeviceMapping", deviceIdCriteria);
        }
        // For other statuses a UDID match wins. The serial number is tried only when no row has
        // the UDID.
        Row computerDeviceMappingRow = findRowByUdid(computerDeviceMappingDO, ecModernMgmtDevice.getUdid());
        if(computerDeviceMappingRow != null){
            return computerDeviceMappingRow;
        }
        computerDeviceMappingRow = findRowBySerialNumber(computerDeviceMappingDO, ecModernMgmtDevice.getSerial());
        return computerDeviceMappingRow;
    }

    private static Row findRowByUdid (DataObject computerDeviceMappingDO, String udid)
            throws DataAccessException {
        // Unlike the DEVICE_ID conditions, the string matches pass false as the fourth Criteria
        // argument, the same form used in the batch query.
        Criteria udidCriteria = new Criteria(Column.getColumn("ComputerToDeviceMapping", "UDID"),
                udid, QueryConstants.EQUAL, Boolean.FALSE.booleanValue());
        return computerDeviceMappingDO.getRow("ComputerToDeviceMapping", udidCriteria);
    }

    private static Row findRowBySerialNumber (DataObject computerDeviceMappingDO, String serialNumber)
            throws DataAccessException {
        Criteria serialNumberCriteria = new Criteria(Column.getColumn("ComputerToDeviceMapping", "SERVICETAG"),
                serialNumber, QueryConstants.EQUAL, Boolean.FALSE.booleanValue());

        // The matches are counted first so that a serial number shared by several rows can be told
        // apart from a unique one.
        Iterator serialNumberRowItr = computerDeviceMappingDO.getRows("ComputerToDeviceMapping", serialNumberCriteria);
        int serialNumberCount = 0;
        while(serialNumberRowItr.hasNext()) {
            serialNumberCount++;
            serialNumberRowItr.next();
        }
        // With two or more matches, the duplicate count is logged and null is returned, so no row
        // is updated for that device. For example, three rows with the same serial log a count of
        // 3 and leave all three untouched.
        if(serialNumberCount > 1) {
            LOGGER.log(Level.INFO,"EcModernMgmtDeviceDataUtil: {1} Duplicate entries Present in ComputerToDeviceMapping for MDM " +
                    "Device: {0}", new Object[] {serialNumber, serialNumberCount});
        }
        else if(serialNumberCount == 1) {
            // With exactly one match the same criteria is used again to fetch that row itself.
            // With no match the method falls through to return null.
            return computerDeviceMappingDO.getRow("ComputerToDeviceMapping", serialNumberCriteria);
        }
        return null;
    }
}
