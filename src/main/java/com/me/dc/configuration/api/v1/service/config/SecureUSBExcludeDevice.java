/*
 * Holds one exclusion from a blocked USB device class, either a single device instance or all
 * instances of a vendor, together with its encryption option. setConfigProps fills the fields from
 * an API map. SecureUSBConfig keeps the resulting objects and later passes them to
 * setExcludeDevUsbRel, which writes one relation row for each. getEncryptionIntVal and
 * getEncryptionStringVal convert between the API strings and the stored codes.
 */
package com.me.dc.configuration.api.v1.service.config;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SecureUSBExcludeDevice {

	// Property contants
	public static final String USB_DEVICE_ID = "usbDeviceId";
	public static final String USB_DEVICE_VENDOR_ID = "usbDeviceVendorId";
	public static final String ENCRYPT_CRITERIA = "encryptionCriteria";

	private static Logger configActionlog = Logger
			.getLogger("ConfigActionLogger");

	/**
	 * A usbDeviceVendorId of -1 marks a device-instance exclusion; any other value sends the
	 * exclusion to the vendor relation table in setExcludeDevUsbRel.
	 */
	public Long usbDeviceId = -1L;
	public Long usbDeviceVendorId = -1L;
	/**
	 * Stored encryption option: 1 by default or for disabled, 2 for enabled, 3 for the
	 * all-encrypted-devices entry.
	 */
	private Integer encryptionCritera = 1;

	public void setConfigProps(HashMap excludeHash, Properties configProps)
			throws DCAPIException {

		// Requires allEncryptedDeviceId in configProps, which SecureUSBConfig.setConfigProps sets
		// before creating these objects; without it Long.parseLong throws NumberFormatException.
		Long allEncDeviceId = Long.parseLong(configProps
				.getProperty("allEncryptedDeviceId"));

		// usbDeviceId is mandatory; values are parsed from their string form, so numbers and
		// numeric strings are both accepted.
		usbDeviceId = Long.parseLong(excludeHash.get(USB_DEVICE_ID).toString());
		usbDeviceVendorId = excludeHash.get(USB_DEVICE_VENDOR_ID) == null ? -1L
				: Long.parseLong(excludeHash.get(USB_DEVICE_VENDOR_ID)
						.toString());

		if (excludeHash.get(ENCRYPT_CRITERIA) != null) {
			encryptionCritera = getEncryptionIntVal(
					excludeHash.get(ENCRYPT_CRITERIA).toString());
		}

		// the "all encrypted devices" entry always uses encryption option 3
		if (usbDeviceId.equals(allEncDeviceId)) {
			encryptionCritera = 3;
		}

	}

	/***
	 * Adds a device or vendor policy relation row to the data object for each excluded device.
	 */

	public void setExcludeDevUsbRel(ArrayList excludeList, DataObject dataObject,
			Object secureUsbConfigId) throws SyMException,
			DataAccessException {
		try {
			Iterator excludeItr = null;
			if (excludeList != null) {
				excludeItr = excludeList.iterator();
				while (excludeItr.hasNext()) {
					SecureUSBExcludeDevice secureUSBExcludeDevice = (SecureUSBExcludeDevice) excludeItr
							.next();

					// The Long is unboxed, so this compares numerically against the -1 default.
					if (secureUSBExcludeDevice.usbDeviceVendorId == -1) {
						Row usbDevicePolicyConfigRelRow = new Row(
								"USBDevicePolicyConfigRel");
						usbDevicePolicyConfigRelRow.set("USB_DEVICE_ID",
								secureUSBExcludeDevice.usbDeviceId);
						usbDevicePolicyConfigRelRow.set(
								"SECURE_USB_CONFIG_ID", secureUsbConfigId);
						usbDevicePolicyConfigRelRow.set("ENCRYPT_OPTION",
								secureUSBExcludeDevice.encryptionCritera);
						dataObject.addRow(usbDevicePolicyConfigRelRow);

					} else {
						Row usbDevicePolicyConfigRelRow = new Row("USBVendorPolicyConfigRel");
						usbDevicePolicyConfigRelRow.set("USB_DEVICE_ID",
								secureUSBExcludeDevice.usbDeviceId);
						usbDevicePolicyConfigRelRow.set("USB_DEVICE_VENDOR_ID",
								secureUSBExcludeDevice.usbDeviceVendorId);
						usbDevicePolicyConfigRelRow.set("SECURE_USB_CONFIG_ID",
								secureUsbConfigId);
						usbDevicePolicyConfigRelRow.set("ENCRYPT_OPTION",
								secureUSBExcludeDevice.encryptionCritera);
						dataObject.addRow(usbDevicePolicyConfigRelRow);

					}
				}
			}
		} catch (Exception ex) {
			configActionlog
					.log(Level.SEVERE, "Caught exception while constructing DO for secureUSB Config.", ex);
			throw new SyMException(1001, ex);
		}
	}

	/**
	 * Only "enabled", in any case, gives 2; "disabled" and every other string give 1.
	 */
	public Integer getEncryptionIntVal(String encryptionCriteria) {
		if (encryptionCriteria.equalsIgnoreCase("enabled")) {
			return 2;
		} else if (encryptionCriteria.equalsIgnoreCase("disabled")){
			return 1;
		}
		return 1;
	}
	
	/**
	 * Only code 2 reads back as "enabled"; 1, 3 and any other code read as "disabled".
	 */
	public static String getEncryptionStringVal(Integer encryptionCriteria) {
		if (encryptionCriteria.intValue() == 2) {
			return "enabled";
		}
		return "disabled";
	}
}
