/*
 * Converts a security policy, given as registry key settings, between the API map and
 * RegistryConfig rows. setConfigProps keeps the map of config key id strings to enable, disable or
 * another value. getDataObject reads that map from the first Configuration in the array and writes
 * one row per key under the ConfigData row's id. populateConfigDetails turns stored rows back into
 * the same key-to-string shape. Both directions use isValChangeRequired to swap 1 and 0 for keys
 * whose registry value is inverted.
 */
package com.me.dc.configuration.api.v1.service.config;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.core.Configuration;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SecurityPolicyConfig implements Configuration {

	private static Logger configActionlog = Logger.getLogger("ConfigActionLogger");
	public HashMap registryHashMap = new HashMap();

	@Override
	public void setConfigProps(LinkedHashMap configHash, Properties props)
			throws DCAPIException {
		// The map is kept by reference, not copied.
		registryHashMap = configHash;
	}

	@Override
	public DataObject getDataObject(Configuration[] configDetails,
			DataObject dataObject) throws SyMException, DataAccessException {

		SecurityPolicyConfig securityPolicyConfig = (SecurityPolicyConfig) configDetails[0];

		Row configData = dataObject.getFirstRow("ConfigData");
		Object configDataID = configData.get("CONFIG_DATA_ID");
		
		Iterator registryPropsItr = securityPolicyConfig.registryHashMap
				.entrySet().iterator();
		while (registryPropsItr.hasNext()) {
			Map.Entry entry = (Map.Entry) registryPropsItr.next();
			Row reg = new Row("RegistryConfig");
			// Keys must be decimal integer strings; a non-numeric key throws
			// NumberFormatException, which is not caught here, and key -1 is skipped.
			Integer configKeyID = Integer.parseInt((String) entry.getKey());
			if (configKeyID != -1) {
				Row registryConfigRow = new Row("RegistryConfig");
				registryConfigRow.set("CONFIG_DATA_ID", configDataID);
				registryConfigRow.set("CONFIG_KEY_ID", configKeyID);
				String enableDisable = (String) entry.getValue();
				String valueData = null;
				int regAction = 1;

				// some keys store the inverted value
				Boolean isValChange = (this.isValChangeRequired(configKeyID));

				// For example, enable on inverted key 111180 stores 0, while on any other key it
				// stores 1. A value that is neither enable nor disable stores REG_ACTION 0 with
				// VALUE_DATA --.
				if ((enableDisable.equalsIgnoreCase("enable")) && (isValChange)) {
					valueData = "0";
				} else if ((enableDisable.equalsIgnoreCase("disable"))
						&& (isValChange)) {
					valueData = "1";
				} else if (enableDisable.equalsIgnoreCase("enable")) {
					valueData = "1";
				} else if (enableDisable.equalsIgnoreCase("disable")) {
					valueData = "0";
				} else {
					regAction = 0;
					valueData = "--";
				}

				registryConfigRow.set("REG_ACTION", Integer.valueOf(regAction));
				registryConfigRow.set("VALUE_DATA", valueData);
				dataObject.addRow(registryConfigRow);
			}
		}
		return dataObject;
	}

	@Override
	public ArrayList populateConfigDetails(DataObject configDO)
			throws SyMException {

		ArrayList configDetailsArray = new ArrayList();
		Iterator iter;
		Row regRow;
		Integer keyId;
		Integer regAction;
		String valueData;
		String keyValue;
		try {
			if (!configDO.isEmpty()) {
				LinkedHashMap securityHash = new LinkedHashMap();
				iter = configDO.getRows("RegistryConfig");

				while (iter.hasNext()) {
					regRow = (Row) iter.next();
					keyId = (Integer) regRow.get("CONFIG_KEY_ID");
					regAction = (Integer) regRow.get("REG_ACTION");
					valueData = (String) regRow.get("VALUE_DATA");
					keyValue = "";
					// Reverses getDataObject: a stored 0 on an inverted key reads back as enable,
					// and REG_ACTION 0 reads as notConfigured. Any other combination leaves an
					// empty string.
					if (regAction == 1) {
						Boolean isValChange = this
								.isValChangeRequired(keyId.intValue());
						if ((valueData.equalsIgnoreCase("0")) && (isValChange)) {
							keyValue = "enable";
						} else if ((valueData.equalsIgnoreCase("1"))
								&& (isValChange)) {
							keyValue = "disable";
						} else if (valueData.equalsIgnoreCase("0")) {
							keyValue = "disable";
						} else if (valueData.equalsIgnoreCase("1")) {
							keyValue = "enable";
						}
					} else if (regAction == 0) {
						keyValue = "notConfigured";
					}
					// Keys are turned back into strings to match the map shape that setConfigProps
					// accepts.
					securityHash.put(String.valueOf(keyId), keyValue);
				}
				configDetailsArray.add(securityHash);
			}
		} catch (Exception exp) {
			configActionlog
					.log(Level.SEVERE, "Caught exception while populating config details for Security Policy Config.", exp);
			throw new SyMException(1002, exp);
		}
		return configDetailsArray;
	}

	/**
	 * Lists the keys whose stored value is the opposite of the usual 1 for enable and 0 for
	 * disable.
	 */
	private boolean isValChangeRequired(int configKeyID) {
		if ((configKeyID == 111180) || (configKeyID == 111181)
				|| (configKeyID == 111182) || (configKeyID == 111183)
				|| (configKeyID == 111185) || (configKeyID == 111186)
				|| (configKeyID == 111187)) {
			return true;
		}
		return false;
	}

}
