/*
 * Maintains the USB device-control tables: it looks up device types by name, finds or creates a
 * customer's device instance and vendor rows, and links each instance to one vendor. getVendorName
 * turns a device instance id into the vendor string that addOrUpdateDeviceVendorRow stores.
 * addOrUpdateUsbDeviceToVendorRow then joins an instance row and a vendor row, and both must
 * already carry their ids. addOrUpdateUSBExcludeDevices works apart from these: it gives instances
 * with no customer, named by a collection's configurations, to that collection's customer.
 * getInstance hands out one shared instance, which holds no state besides the static logger.
 */
package com.adventnet.sym.server.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * USB device control: the device types (USBDeviceType), the device instances and vendors a
 * customer excludes from blocking (USBDeviceInstance, USBDeviceVendor, USBDeviceInsToVendor).
 */
public class USBConfigUtil {

    private static Logger logger = Logger.getLogger("ConfigLogger");

    private static USBConfigUtil usbConfigUtil = null;

    /**
     * Lazily creates the shared instance. The method is synchronized, so concurrent first calls
     * still make only one.
     */
    public static synchronized USBConfigUtil getInstance() {
        if (usbConfigUtil == null) {
            usbConfigUtil = new USBConfigUtil();
        }
        return usbConfigUtil;
    }

    /** The RESOURCE_TYPE_ID of the device type with the name; null when there is none. */
    public Integer getDeviceID(String deviceName) {
        try {
            DataObject typeDO = DataAccess.get("USBDeviceType",
                    new Criteria(Column.getColumn("USBDeviceType", "DEVICENAME"), deviceName, QueryConstants.EQUAL, false));
            // Returns null both when no type has the name and when the read fails (the failure is
            // only logged), so a caller can't tell the two apart.
            return typeDO.isEmpty() ? null : (Integer) typeDO.getFirstValue("USBDeviceType", "RESOURCE_TYPE_ID");
        } catch (DataAccessException ex) {
            logger.log(Level.WARNING, "Exception while reading the USB device type " + deviceName, ex);
            return null;
        }
    }

    /** The customer's row of the device instance of the type, added when it is not there. */
    public Row addOrUpdateDeviceInstanceIDRow(String deviceInstanceId, Integer resourceTypeId, Long customerId) throws DataAccessException {
        // The row is matched on instance id, type and customer together, so the same instance id
        // under another type or customer gets a row of its own.
        Criteria criteria = new Criteria(Column.getColumn("USBDeviceInstance", "DEVICE_INSTANCE_ID"), deviceInstanceId, QueryConstants.EQUAL, false)
                .and(new Criteria(Column.getColumn("USBDeviceInstance", "RESOURCE_TYPE_ID"), resourceTypeId, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("USBDeviceInstance", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
        DataObject instanceDO = DataAccess.get("USBDeviceInstance", criteria);
        // getRow gives the first matching row, and an existing row is returned without any change.
        Row row = instanceDO.getRow("USBDeviceInstance");
        if (row == null) {
            row = new Row("USBDeviceInstance");
            row.set("DEVICE_INSTANCE_ID", deviceInstanceId);
            row.set("RESOURCE_TYPE_ID", resourceTypeId);
            row.set("CUSTOMER_ID", customerId);
            instanceDO.addRow(row);
            DataAccess.add(instanceDO);
        }
        return row;
    }

    /**
     * The vendor part of a device instance id: the bus and vendor segments before the product
     * ("USB\VID_0781&PID_5567\4C53..." gives "USB\VID_0781"); a storage id names its device class
     * first, and its vendor is the VEN_ token ("USBSTOR\DISK&VEN_KINGSTON&PROD_DT\1234" gives
     * "USBSTOR\VEN_KINGSTON").
     */
    public String getVendorName(String deviceInstanceId) {
        // Everything before the first backslash is the bus or class part. An id with no backslash
        // gives an empty rest and so the first part alone ("ABC" gives "ABC").
        String firstPart = deviceInstanceId.split("\\\\")[0];
        String rest = deviceInstanceId.length() > firstPart.length() ? deviceInstanceId.substring(firstPart.length() + 1) : "";
        // Only the segment right after the first backslash is split on "&", so the serial segment
        // after it is never read.
        String[] tokens = rest.split("\\\\")[0].split("&");
        String vendor = tokens[0];
        // For USBSTOR in any case, each VEN_ token replaces the first token, so the last one wins.
        // With no VEN_ token the first token stays ("USBSTOR\DISK&PROD_X" gives "USBSTOR\DISK").
        for (String token : tokens) {
            if (firstPart.equalsIgnoreCase("USBSTOR") && token.toUpperCase().startsWith("VEN_")) {
                vendor = token;
            }
        }
        // An empty vendor falls back to the first part alone, as in "USB\" or "USB\&X", which both
        // give "USB".
        return vendor.isEmpty() ? firstPart : firstPart + "\\" + vendor;
    }

    /** The customer's row of the vendor for the device type, added when it is not there. */
    public Row addOrUpdateDeviceVendorRow(String vendorName, Integer resourceTypeId, Long customerId) throws DataAccessException {
        // This uses the same find-or-add as for instances, matched on vendor name, type and
        // customer, so repeated calls with the same three values add no second row.
        Criteria criteria = new Criteria(Column.getColumn("USBDeviceVendor", "DEVICE_VENDOR_NAME"), vendorName, QueryConstants.EQUAL, false)
                .and(new Criteria(Column.getColumn("USBDeviceVendor", "RESOURCE_TYPE_ID"), resourceTypeId, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("USBDeviceVendor", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
        DataObject vendorDO = DataAccess.get("USBDeviceVendor", criteria);
        Row row = vendorDO.getRow("USBDeviceVendor");
        if (row == null) {
            row = new Row("USBDeviceVendor");
            row.set("DEVICE_VENDOR_NAME", vendorName);
            row.set("RESOURCE_TYPE_ID", resourceTypeId);
            row.set("CUSTOMER_ID", customerId);
            vendorDO.addRow(row);
            DataAccess.add(vendorDO);
        }
        return row;
    }

    /** Links the device instance to its vendor (USBDeviceInsToVendor), once. */
    public void addOrUpdateUsbDeviceToVendorRow(Row usbDeviceRow, Row usbDeviceVendorRow) throws DataAccessException {
        // The link is looked up by USB_DEVICE_ID alone, so a device points at one vendor at a
        // time.
        Criteria criteria = new Criteria(Column.getColumn("USBDeviceInsToVendor", "USB_DEVICE_ID"), usbDeviceRow.get("USB_DEVICE_ID"), QueryConstants.EQUAL);
        DataObject linkDO = DataAccess.get("USBDeviceInsToVendor", criteria);
        Row row = linkDO.getRow("USBDeviceInsToVendor");
        if (row == null) {
            row = new Row("USBDeviceInsToVendor");
            row.set("USB_DEVICE_ID", usbDeviceRow.get("USB_DEVICE_ID"));
            row.set("USB_DEVICE_VENDOR_ID", usbDeviceVendorRow.get("USB_DEVICE_VENDOR_ID"));
            linkDO.addRow(row);
            DataAccess.add(linkDO);
        } else if (!usbDeviceVendorRow.get("USB_DEVICE_VENDOR_ID").equals(row.get("USB_DEVICE_VENDOR_ID"))) {
            row.set("USB_DEVICE_VENDOR_ID", usbDeviceVendorRow.get("USB_DEVICE_VENDOR_ID"));
            linkDO.updateRow(row);
            DataAccess.update(linkDO);
        }
    }

    /**
     * Makes the device instances that the bundle's configurations exclude (USBDevicePolicyConfigRel
     * and USBVendorPolicyConfigRel rows) the collection customer's: an instance kept for no customer
     * is given to it.
     */
    public void addOrUpdateUSBExcludeDevices(Properties collectionProps) throws Exception {
        DataObject collectionDO = (DataObject) collectionProps.get("collectionDO");
        List configDOList = (List) collectionProps.get("configDOList");
        // Nothing is done when collectionDO or configDOList is missing, or when the collection has
        // no CollnToCustomerRel table.
        if (collectionDO == null || configDOList == null || !collectionDO.containsTable("CollnToCustomerRel")) {
            return;
        }
        // Only the first customer of the collection is used.
        Long customerId = (Long) collectionDO.getFirstValue("CollnToCustomerRel", "CUSTOMER_ID");
        List deviceIds = new ArrayList();
        for (Object entry : configDOList) {
            // An entry is either a DataObject or an Object[] whose first element is one.
            DataObject configDO = (DataObject) (entry instanceof Object[] ? ((Object[]) entry)[0] : entry);
            for (String relTable : new String[]{"USBDevicePolicyConfigRel", "USBVendorPolicyConfigRel"}) {
                Iterator rows = configDO.getRows(relTable);
                while (rows.hasNext()) {
                    Object deviceId = ((Row) rows.next()).get("USB_DEVICE_ID");
                    // Ids from both relation tables are merged without nulls or duplicates, so a
                    // device 5 named in both tables is looked up once.
                    if (deviceId != null && !deviceIds.contains(deviceId)) {
                        deviceIds.add(deviceId);
                    }
                }
            }
        }
        // Returning here keeps an empty IN list out of the query.
        if (deviceIds.isEmpty()) {
            return;
        }
        DataObject instanceDO = DataAccess.get("USBDeviceInstance",
                new Criteria(Column.getColumn("USBDeviceInstance", "USB_DEVICE_ID"), deviceIds.toArray(), QueryConstants.IN));
        Iterator rows = instanceDO.getRows("USBDeviceInstance");
        boolean changed = false;
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            // Only instances with no customer are claimed. One already held by any customer, this
            // one or another, is left as it is.
            if (row.get("CUSTOMER_ID") == null) {
                row.set("CUSTOMER_ID", customerId);
                instanceDO.updateRow(row);
                changed = true;
            }
        }
        // The write and the log run only when at least one row was claimed.
        if (changed) {
            DataAccess.update(instanceDO);
            logger.log(Level.INFO, "Excluded USB devices of collection {0} given to customer {1}", new Object[]{collectionProps.get("collectionId"), customerId});
        }
    }
}
