/*
 * Records USB exclusion entries through the shared USBConfigUtil and reads them back for one
 * device type and customer, using the public string constants as map keys on both sides. An entry
 * can be one device instance, every instance of a vendor, or the all-encrypted marker. The write
 * path returns the IDs of the rows it added or updated. The read path left-joins each instance row
 * to an optional vendor mapping and works out the exclusion type from two facts: whether a vendor
 * mapping exists, and whether the stored instance ID is the encrypted marker key.
 */
package com.me.dc.configuration.api.v1.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.config.USBConfigUtil;
import com.adventnet.sym.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SecureUSBConfigUtil {

    public static final String EXCLUDE_TYPE = "exclusionType";
    public static final String DEVICE_INSTANCE_ID = "deviceInstanceId";
    public static final String VENDOR_NAME = "vendorName";
    public static final String EXCLUDE_IF_ENCRYPTED = "excludeIfEncrypted";
    public static final String DEVICE_NAME = "deviceName";

    public static final String USB_DEVICE_ID = "usbDeviceId";
    public static final String USB_DEVICE_VENDOR_ID = "usbDeviceVendorId";

    public static final String DEV_INSTANCE = "deviceInstance";
    public static final String ALL_INSTANCE = "allInstanceOfVendor";
    public static final String ENC_DEVICE = "encryptedDevice";
    public static final Integer DEV_INSTANCE_VAL = 0;
    public static final Integer ALL_INSTANCE_VAL = 1;
    public static final Integer ENC_DEVICE_VAL = 2;

    /**
     * Each instance of this class holds the reference returned by USBConfigUtil.getInstance(), and
     * both methods go through it or through a fresh getInstance() call.
     */
    USBConfigUtil usbConfigUtil = USBConfigUtil.getInstance();
    Logger configlog = Logger.getLogger("ConfigLogger");

    /**
     * Reads EXCLUDE_TYPE, DEVICE_INSTANCE_ID and DEVICE_NAME from exDeviceMap; EXCLUDE_TYPE must
     * be non-null, because toString() is called on it. Returns USB_DEVICE_ID in every case, and
     * also USB_DEVICE_VENDOR_ID and VENDOR_NAME for the vendor-wide case.
     */
    public HashMap addOrUpdateUSBExcludeDevices(Map exDeviceMap, Long customerId) throws Exception {
        HashMap excludeDevDetailsHash = new HashMap();
        Boolean isDeviceInstance = true;
        String deviceInstance = (String) exDeviceMap.get(DEVICE_INSTANCE_ID);
        String resourceName = (String) exDeviceMap.get(DEVICE_NAME);
        Integer resourceTypeID = usbConfigUtil.getDeviceID(resourceName);
        // The type comparison ignores case, and any value other than ALL_INSTANCE or ENC_DEVICE,
        // including DEV_INSTANCE, falls through to the single-instance path.
        if (exDeviceMap.get(EXCLUDE_TYPE).toString().equalsIgnoreCase(ALL_INSTANCE)) {
            isDeviceInstance = false;
        } else if (exDeviceMap.get(EXCLUDE_TYPE).toString().equalsIgnoreCase(ENC_DEVICE)) {
            // An encrypted exclusion is stored as an ordinary instance row whose ID is this i18n
            // key, which getUsbExcludeDevicesList later matches to report ENC_DEVICE.
            deviceInstance = "dc.config.usb.ALL_ENCRYPTED_DEVICE";
        }
        if (isDeviceInstance) {
            // Add or update database row like normal device ID
            Row usbDeviceInstanceRow = usbConfigUtil.addOrUpdateDeviceInstanceIDRow(deviceInstance, resourceTypeID, customerId);
            excludeDevDetailsHash.put(USB_DEVICE_ID, usbDeviceInstanceRow.get("USB_DEVICE_ID"));
        } else {
            // The vendor case still stores the instance row, derives the vendor name from the
            // instance ID, and then links the two rows; that link is what makes the read path
            // report ALL_INSTANCE.
            Row usbDeviceRow = usbConfigUtil.addOrUpdateDeviceInstanceIDRow(deviceInstance, resourceTypeID, customerId);
            String vendorName = usbConfigUtil.getVendorName(deviceInstance);
            Row usbDeviceVendorRow = usbConfigUtil.addOrUpdateDeviceVendorRow(vendorName, resourceTypeID, customerId);
            usbConfigUtil.addOrUpdateUsbDeviceToVendorRow(usbDeviceRow, usbDeviceVendorRow);
            excludeDevDetailsHash.put(USB_DEVICE_ID, usbDeviceRow.get("USB_DEVICE_ID"));
            excludeDevDetailsHash.put(USB_DEVICE_VENDOR_ID, usbDeviceVendorRow.get("USB_DEVICE_VENDOR_ID"));
            excludeDevDetailsHash.put(VENDOR_NAME, vendorName);
        }

        return excludeDevDetailsHash;
    }

    /**
     * Returns one map per USBDeviceInstance row that matches the device type and customer, or an
     * empty list when there are no matches.
     */
    public List getUsbExcludeDevicesList(String deviceName, Long customerId) {
        ArrayList excludeDeviceList = new ArrayList();
        try {
            Integer usbDeviceId = USBConfigUtil.getInstance().getDeviceID(deviceName);
            Criteria decTypeCriteria = new Criteria(Column.getColumn("USBDeviceInstance", "RESOURCE_TYPE_ID"), usbDeviceId, QueryConstants.EQUAL);
            Criteria customerIDCriteria = new Criteria(Column.getColumn("USBDeviceInstance", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("USBDeviceInstance"));
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            // Left joins keep instances that have no vendor mapping; such rows come back without
            // USBDeviceInsToVendor or USBDeviceVendor rows.
            selectQuery.addJoin(new Join("USBDeviceInstance", "USBDeviceInsToVendor", new String[]{"USB_DEVICE_ID"}, new String[]{"USB_DEVICE_ID"}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join("USBDeviceInsToVendor", "USBDeviceVendor", new String[]{"USB_DEVICE_VENDOR_ID"}, new String[]{"USB_DEVICE_VENDOR_ID"}, Join.LEFT_JOIN));
            selectQuery.setCriteria(decTypeCriteria.and(customerIDCriteria));

            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            // The mapping and vendor rows are looked up within the same fetched DataObject, so the
            // loop runs no further queries.
            Iterator rowIterator = dataObject.getRows("USBDeviceInstance");
            while (rowIterator.hasNext()) {
                HashMap deviceHash = new HashMap();
                Row instanceRow = (Row) rowIterator.next();
                Object usbDeviceInstanceId = instanceRow.get("USB_DEVICE_ID");
                deviceHash.put(USB_DEVICE_ID, usbDeviceInstanceId);
                deviceHash.put(DEVICE_INSTANCE_ID, instanceRow.get("DEVICE_INSTANCE_ID"));

                Criteria criteria = new Criteria(Column.getColumn("USBDeviceInsToVendor", "USB_DEVICE_ID"), usbDeviceInstanceId, QueryConstants.EQUAL);
                Row vendorMappingRow = dataObject.getRow("USBDeviceInsToVendor", criteria);
                // A mapping row means a vendor-wide exclusion; its vendor row is found by the
                // mapped USB_DEVICE_VENDOR_ID.
                if (vendorMappingRow != null) {
                    Criteria venCriteria = new Criteria(Column.getColumn("USBDeviceVendor", "USB_DEVICE_VENDOR_ID"), vendorMappingRow.get("USB_DEVICE_VENDOR_ID"), QueryConstants.EQUAL);
                    Row vendorRow = dataObject.getRow("USBDeviceVendor", venCriteria);
                    deviceHash.put(USB_DEVICE_VENDOR_ID, vendorMappingRow.get("USB_DEVICE_VENDOR_ID"));
                    deviceHash.put(VENDOR_NAME, vendorRow.get("DEVICE_VENDOR_NAME"));
                    deviceHash.put(EXCLUDE_TYPE, ALL_INSTANCE);
                } else {
                    // When there is no vendor, -1 and an empty name fill the vendor keys, so every
                    // map carries the same five keys.
                    deviceHash.put(USB_DEVICE_VENDOR_ID, -1);
                    deviceHash.put(VENDOR_NAME, "");
                    deviceHash.put(EXCLUDE_TYPE, DEV_INSTANCE);
                    // The marker key is replaced by its localized text, so callers receive display
                    // text in DEVICE_INSTANCE_ID rather than the key itself.
                    if(instanceRow.get("DEVICE_INSTANCE_ID").toString().equalsIgnoreCase("dc.config.usb.ALL_ENCRYPTED_DEVICE")){
                        deviceHash.put(EXCLUDE_TYPE, ENC_DEVICE);
                        deviceHash.put(DEVICE_INSTANCE_ID, I18N.getMsg("dc.config.usb.ALL_ENCRYPTED_DEVICE", new Object[0]));
                    }
                }
                excludeDeviceList.add(deviceHash);
            }

        } catch (Exception ex) {
            // On failure the error is logged and the list is returned with whatever maps were
            // added before the exception.
            configlog.log(Level.SEVERE, "Exception while retriving config exclude list", ex);
        }
        return excludeDeviceList;
    }
}
