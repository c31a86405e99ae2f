/*
 * Converts a USB device-control policy between the API's per-device map and persistence rows, in
 * both directions. setConfigProps parses each of the ten device classes in deviceList into
 * deviceActionlist as an action code (0 block, 1 unblock, 2 no change). For blocked classes it
 * also stores a list of SecureUSBExcludeDevice exclusions. getDataObject reads that map from the
 * first Configuration in the array and writes one SecureUSBConfig row holding comma-joined name
 * lists, plus one SecureUSBConfigExtn row with a column per class. populateConfigDetails goes the
 * other way, splitting the stored lists and rebuilding exclusions from the USB instance, vendor
 * and policy relation tables.
 */
package com.me.dc.configuration.api.v1.service.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.config.USBConfigUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.core.Configuration;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SecureUSBConfig implements Configuration {

	/**
	 * Device class names used as keys in the incoming map, in deviceActionlist and in the stored
	 * lists; getDataObject's switch maps each one to its SecureUSBConfigExtn column.
	 */
	String[] deviceList = { "Mouse", "DiskDrive", "Image", "Printer",
			"Bluetooth", "FloppyDisk", "CDROM", "Modem", "WPD", "Apple" };
	/**
	 * Message keys held index for index with deviceList.
	 */
	String[] deviceList_I18N = { "dc.conf.usconfig.mouse",
			"dc.conf.usconfig.disk", "dc.conf.usconfig.image",
			"dc.conf.usconfig.printer", "dc.conf.usconfig.bluetooth",
			"dc.conf.usconfig.floppy", "dc.inv.hw.CDROM", "dc.common.MODEM",
			"dc.conf.usconfig.WPD", "dc.common.APPLE_DEVICE_DRIVER" };

	USBConfigUtil usbConfigUtil = USBConfigUtil.getInstance();

	// ConfigActionlog variables
	private static Logger configActionlog = Logger
			.getLogger("ConfigActionLogger");

	// Property contants
	public static final String ACTION = "action";
	/**
	 * Key of the exclusion list inside a device's map, both in the incoming map and in
	 * deviceActionlist.
	 */
	public static final String EXCLUDE = "excludeDevices";
	public static final String BLOCK = "block";

	/**
	 * Filled by setConfigProps, mapping device name to a map that holds ACTION as an Integer code
	 * and, only for blocked devices given exclusions, EXCLUDE as a list of SecureUSBExcludeDevice.
	 */
	public HashMap deviceActionlist = new HashMap();
	// 0 = block, 1 = unblock, 2 = no change
	private Integer action = 2;
	/**
	 * Replaced with a new list for every device, so each device's EXCLUDE entry keeps its own list
	 * instead of sharing one.
	 */
	private ArrayList<SecureUSBExcludeDevice> excludeDevDetailsArrayList = new ArrayList<>();

	@Override
	public void setConfigProps(LinkedHashMap configHash, Properties configProps)
			throws DCAPIException {

		// configProps must carry the customer id as a Long object under customerId, because it is
		// read with get and cast rather than with getProperty.
		Long customerId = (Long) configProps.get("customerId");
		Long allEncDeviceId = getAllEncryptedDeviceId(customerId);

		// Stored before any exclusion is parsed, so it is already present in the props handed to
		// each SecureUSBExcludeDevice; it is -1 when no such instance is found.
		configProps.setProperty("allEncryptedDeviceId",
				allEncDeviceId.toString());

		int devCount = deviceList.length;
		for (int j = 0; j < devCount; j++) {
			excludeDevDetailsArrayList = new ArrayList<>();
			// Reset per device so that a device absent from configHash records 2, no change,
			// instead of the previous device's action.
			action = 2;
			HashMap devActionHash = new HashMap();

			if (configHash.get(deviceList[j]) != null) {
				HashMap deviceActionProps = (LinkedHashMap) configHash
						.get(deviceList[j]);
				action = getactionValue((String) deviceActionProps.get(ACTION));
				// Exclusions are read only for blocked devices; for unblock or no change, any
				// excludeDevices given is ignored.
				if (action.intValue() == 0) {
					if (deviceActionProps.get(EXCLUDE) != null) {
						ArrayList excludeDevicesArray = (ArrayList) deviceActionProps
								.get(EXCLUDE);
						Iterator excItr = excludeDevicesArray.iterator();
						while (excItr.hasNext()) {
							SecureUSBExcludeDevice excludeDevDetails = new SecureUSBExcludeDevice();
							excludeDevDetails.setConfigProps(
									(HashMap) excItr.next(), configProps);
							excludeDevDetailsArrayList
									.add(excludeDevDetails);
						}
						devActionHash.put(EXCLUDE, excludeDevDetailsArrayList);
					}
				}
			}
			devActionHash.put(ACTION, action);
			// Every name in deviceList gets an entry here, which getDataObject relies on when it
			// looks each one up.
			deviceActionlist.put(deviceList[j],devActionHash);

		}
	}

	@Override
	public DataObject getDataObject(Configuration[] configDetails,
			DataObject dataObject) throws SyMException, DataAccessException {
		try {

			// State comes from the first element of configDetails, not from this instance; this
			// instance only supplies deviceList.
			SecureUSBConfig usbConfig = (SecureUSBConfig) configDetails[0];

			Row configData = dataObject.getFirstRow("ConfigData");
			Object configDataID = configData.get("CONFIG_DATA_ID");

			Row nonReg = new Row("SecureUSBConfig");
			// The id is taken from the new row up front so that the extension row and the
			// exclusion relations built in the loop all point at the same configuration.
			Object secureUsbConfigId = nonReg.get("SECURE_USB_CONFIG_ID");
			Row usbConfigExtn = new Row("SecureUSBConfigExtn");

			String disableList = "";
			String enableList = "";
			String noChangeList = "";

			Integer devCount = deviceList.length;
			for (int j = 0; j < devCount; j++) {
				String dev = deviceList[j];

				Integer value = (Integer) ((HashMap) usbConfig.deviceActionlist
						.get(dev)).get(ACTION);

				if (value.intValue() == 0) {
					// A comma goes in only once the list already holds a name. For example, Mouse
					// blocked and Printer unblocked with the rest untouched give DISABLE_LIST
					// Mouse, ENABLE_LIST Printer and NOCHANGE_LIST
					// DiskDrive,Image,Bluetooth,FloppyDisk,CDROM,Modem,WPD,Apple.
					if (disableList.length() > 1) {
						disableList = disableList + ",";
					}
					disableList += dev;

					ArrayList excludeList = (ArrayList) ((HashMap) usbConfig.deviceActionlist
							.get(dev)).get(EXCLUDE);

					// SecureUSBExcludeDevice adds this blocked device's exclusion relation rows to
					// dataObject, tied to the configuration id read above.
					SecureUSBExcludeDevice exDev = new SecureUSBExcludeDevice();
					exDev.setExcludeDevUsbRel(excludeList, dataObject,
							secureUsbConfigId);

				} else if (value.intValue() == 1) {
					if (enableList.length() > 1) {
						enableList = enableList + ",";
					}
					enableList = enableList + dev;
				} else {
					if (noChangeList.length() > 1) {
						noChangeList = noChangeList + ",";
					}
					noChangeList = noChangeList + dev;
				}

				if (value != null) {
					// Each device's action code is also written to its own column of the extension
					// row, so that row holds all ten codes.
					switch (dev) {
					case "Mouse":
						usbConfigExtn.set("MOUSE", value);
						break;
					case "DiskDrive":
						usbConfigExtn.set("DISK_DRIVE", value);
						break;
					case "Image":
						usbConfigExtn.set("IMAGE", value);
						break;
					case "Printer":
						usbConfigExtn.set("PRINTER", value);
						break;
					case "Bluetooth":
						usbConfigExtn.set("BLUETOOTH", value);
						break;
					case "FloppyDisk":
						usbConfigExtn.set("FLOPPY_DISK", value);
						break;
					case "CDROM":
						usbConfigExtn.set("CDROM", value);
						break;
					case "Modem":
						usbConfigExtn.set("MODEM", value);
						break;
					case "WPD":
						usbConfigExtn.set("PORTABLE_DEVICES", value);
						break;
					case "Apple":
						usbConfigExtn.set("APPLE_USB_DEVICES", value);
						break;

					}
				}
			}

			nonReg.set("DISABLE_LIST", disableList);
			nonReg.set("ENABLE_LIST", enableList);
			nonReg.set("NOCHANGE_LIST", noChangeList);
			nonReg.set("IS_FOR_USB_REPORT", Boolean.TRUE);
			nonReg.set("CONFIG_DATA_ID", configDataID);
			nonReg.set("LOGOFF_ACTION", 0);

			// The main row is added before the extension row, which gets the same
			// SECURE_USB_CONFIG_ID.
			dataObject.addRow(nonReg);
			usbConfigExtn.set("SECURE_USB_CONFIG_ID", secureUsbConfigId);
			dataObject.addRow(usbConfigExtn);

			configActionlog
					.log(Level.INFO, "AlertConfig Row constructed for Alerts Config...");

			return dataObject;
		} catch (Exception ex) {
			configActionlog
					.log(Level.SEVERE, "Caught exception while constructing DO for secureUSB Config.", ex);
			// Any failure, such as a missing device entry or a failed cast, is logged and rethrown
			// as SyMException code 1001.
			throw new SyMException(1001, ex);
		}

	}

	@Override
	public ArrayList populateConfigDetails(DataObject configDO)
			throws SyMException {
		ArrayList configDetailsArray = new ArrayList();
		Row secUsbRow;
		try {
			// An empty DataObject yields an empty list rather than a list holding one empty map.
			if (!configDO.isEmpty()) {
				secUsbRow = configDO.getRow("SecureUSBConfig");
				LinkedHashMap usbHash = new LinkedHashMap();

				String enableList = (String) secUsbRow.get("ENABLE_LIST");
				String disableList = (String) secUsbRow.get("DISABLE_LIST");
				String noChangeList = (String) secUsbRow.get("NOCHANGE_LIST");

				// Lists are processed enabled, then blocked, then no change, so the returned map
				// keeps that order rather than deviceList order. The unBlock label still maps to 1
				// in getactionValue because that match ignores case.
				usbHash = populateDeviceDetails(configDO, usbHash, enableList,
						"unBlock");
				usbHash = populateDeviceDetails(configDO, usbHash, disableList,
						"block");
				usbHash = populateDeviceDetails(configDO, usbHash, noChangeList,
						"noChange");

				configDetailsArray.add(usbHash);

			}
		} catch (Exception exp) {
			configActionlog
					.log(Level.SEVERE, "Caught exception while populating config details for Alert Config.", exp);
			// Failures are logged and rethrown as SyMException code 1002.
			throw new SyMException(1002, exp);
		}
		return configDetailsArray;
	}

	/**
	 * Adds one entry to usbHash per comma-separated name in list, each holding value as its
	 * action, and returns the same map. StringTokenizer skips empty tokens, so an empty list adds
	 * nothing. For block, excludeDevices is rebuilt from two sources: single device instances of
	 * that class, and vendor-wide rules.
	 */
	public LinkedHashMap populateDeviceDetails(DataObject configDO,
			LinkedHashMap usbHash, String list, String value) throws Exception {
		StringTokenizer strTok = new StringTokenizer(list, ",");
		while (strTok.hasMoreTokens()) {
			LinkedHashMap deviceHash = new LinkedHashMap();

			String deviceName = strTok.nextToken();

			deviceHash.put(ACTION, value);

			ArrayList excludeList = new ArrayList();
			if (value.equalsIgnoreCase("block")) {
				// The device class name is turned into a resource type id so that only instances
				// of that class are matched.
				Integer deviceId = usbConfigUtil.getDeviceID(deviceName);
				Criteria devTypeCri = new Criteria(Column.getColumn(
						"USBDeviceInstance", "RESOURCE_TYPE_ID"), deviceId,
						QueryConstants.EQUAL);

				Iterator blockDevItr = configDO.getRows("USBDeviceInstance",
						devTypeCri);

				while (blockDevItr.hasNext()) {
					LinkedHashMap excludeDeviceHash = new LinkedHashMap();

					Row usbDevRow = (Row) blockDevItr.next();
					Long usbDeviceId = (Long) usbDevRow.get("USB_DEVICE_ID");

					// The policy relation row for the instance supplies its encryption option.
					Row blockDeviceRow = configDO.getRow(
							"USBDevicePolicyConfigRel", new Criteria(Column
									.getColumn("USBDevicePolicyConfigRel",
											"USB_DEVICE_ID"), usbDeviceId,
									QueryConstants.EQUAL));
					excludeDeviceHash.put("usbDeviceId", usbDeviceId);
					excludeDeviceHash.put("deviceInstanceId",
							usbDevRow.get("DEVICE_INSTANCE_ID"));
					excludeDeviceHash.put("exclusionType", "deviceInstance");
					excludeDeviceHash.put("encryptionCriteria",
							SecureUSBExcludeDevice.getEncryptionStringVal(
									(Integer) blockDeviceRow
											.get("ENCRYPT_OPTION")));
					// The customer's all-encrypted-devices instance is stored under its message
					// key; it is reported as an encryptedDevice exclusion, with the localized name
					// in place of the key.
					if (usbDevRow.get("DEVICE_INSTANCE_ID").toString()
							.equalsIgnoreCase(
									"dc.config.usb.ALL_ENCRYPTED_DEVICE")) {
						excludeDeviceHash.put("exclusionType", "encryptedDevice");
						excludeDeviceHash.put("deviceInstanceId",
										I18N.getMsg("dc.config.usb.ALL_ENCRYPTED_DEVICE", new Object[0]));
					}

					excludeList.add(excludeDeviceHash);
				}

				devTypeCri = new Criteria(Column.getColumn(
						"USBDeviceInstanceForVendor", "RESOURCE_TYPE_ID"),
						deviceId, QueryConstants.EQUAL);

				blockDevItr = configDO.getRows("USBDeviceInstanceForVendor",
						devTypeCri);

				while (blockDevItr.hasNext()) {

					LinkedHashMap excludeDeviceHash = new LinkedHashMap();
					Row usbDevRow = (Row) blockDevItr.next();
					Long usbDeviceId = (Long) usbDevRow.get("USB_DEVICE_ID");

					// Vendor-wide rules keep the vendor id in USBVendorPolicyConfigRel, and that
					// id is then looked up in USBDeviceVendor to return the vendor's name.
					Row blockVendorRow = configDO.getRow(
							"USBVendorPolicyConfigRel", new Criteria(Column
									.getColumn("USBVendorPolicyConfigRel",
											"USB_DEVICE_ID"), usbDeviceId,
									QueryConstants.EQUAL));

					excludeDeviceHash.put("usbDeviceId", usbDeviceId);
					excludeDeviceHash.put("usbDeviceVendorId",
							blockVendorRow.get("USB_DEVICE_VENDOR_ID"));
					excludeDeviceHash.put("deviceInstanceId",
							usbDevRow.get("DEVICE_INSTANCE_ID"));
					excludeDeviceHash.put("exclusionType", "allInstanceOfVendor");

					Criteria vendorCriteria = new Criteria(
							Column.getColumn("USBDeviceVendor",
									"USB_DEVICE_VENDOR_ID"),
							blockVendorRow.get("USB_DEVICE_VENDOR_ID"),
							QueryConstants.EQUAL);
					Row vendorRow = configDO.getRow("USBDeviceVendor",
							vendorCriteria);

					excludeDeviceHash.put("vendorName",
							vendorRow.get("DEVICE_VENDOR_NAME"));

					excludeDeviceHash.put("encryptionCriteria",
							SecureUSBExcludeDevice.getEncryptionStringVal(
									(Integer) blockVendorRow
											.get("ENCRYPT_OPTION")));
					excludeList.add(excludeDeviceHash);
				}
				deviceHash.put("excludeDevices", excludeList);
			}
			usbHash.put(deviceName, deviceHash);
		}

		return usbHash;
	}
	
	/**
	 * Finds the USB_DEVICE_ID of this customer's instance whose DEVICE_INSTANCE_ID is the
	 * all-encrypted-devices key. Returns -1 when no row matches or when the query fails; a failure
	 * is only logged.
	 */
	public Long getAllEncryptedDeviceId(Long customerId){
		Long allEncryptDeviceId = -1L;
		try {
			Criteria deviceInstanceIDCriteria = new Criteria(Column.getColumn("USBDeviceInstance","DEVICE_INSTANCE_ID"),"dc.config.usb.ALL_ENCRYPTED_DEVICE",QueryConstants.EQUAL);
			Criteria customerIDCriteria = new Criteria(Column.getColumn("USBDeviceInstance","CUSTOMER_ID"),customerId,QueryConstants.EQUAL);
			deviceInstanceIDCriteria = deviceInstanceIDCriteria.and(customerIDCriteria);
			DataObject data = SyMUtil.getPersistence().get("USBDeviceInstance", deviceInstanceIDCriteria);
			if(!data.isEmpty()) {
				Row usbRow = data.getRow("USBDeviceInstance");
				allEncryptDeviceId = (Long) usbRow.get("USB_DEVICE_ID");
			}
		} catch (Exception ex) {
			configActionlog
					.log(Level.SEVERE, "Caught exception in GetAllEncryptedDeviceId", ex);
		}
		return allEncryptDeviceId;
	}

	/**
	 * Matching ignores case: block gives 0, unblock gives 1, and any other string, such as
	 * noChange, gives 2.
	 */
	public Integer getactionValue(String strVal) {
		if (strVal.equalsIgnoreCase(BLOCK)) {
			return 0;
		} else if (strVal.equalsIgnoreCase("unblock")) {
			return 1;
		} else {
			return 2;
		}
	}

}
