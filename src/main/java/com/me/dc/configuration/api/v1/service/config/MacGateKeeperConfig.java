/*
 * Converts a Gatekeeper form to one GateKeeperSettings row and back. setConfigProps accepts the
 * setting only as an Integer from 1 to 3 and keeps the override flag. getDataObject writes both
 * values under the id of the first ConfigData row, using only the first detail.
 * populateConfigDetails returns the stored columns unchanged under the form keys.
 */
package com.me.dc.configuration.api.v1.service.config;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.core.Configuration;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The Mac's Gatekeeper, one GateKeeperSettings row: where apps may come from (gatekeeperSetting
 * 1 the App Store, 2 the App Store and identified developers, 3 anywhere, as the configuration
 * report reads it) and whether the user may override it for an app.
 */
public class MacGateKeeperConfig implements Configuration {

	private static Logger configActionlog = Logger.getLogger("ConfigActionLogger");

	public static final String GATEKEEPER_SETTING = "gatekeeperSetting";
	public static final String ALLOW_OVERRIDE = "allowOverrideGatekeeper";

	/**
	 * These defaults hold until setConfigProps succeeds; rejected input throws before either field
	 * changes.
	 */
	private Integer gatekeeperSetting = 2;
	private Boolean allowOverrideGatekeeper = Boolean.FALSE;

	@Override
	public void setConfigProps(LinkedHashMap configHash, Properties props) throws DCAPIException {
		Object setting = configHash.get(GATEKEEPER_SETTING);
		// The value must be an Integer, so a Long, a Double or the string "2" is rejected just
		// like 0 or 4.
		if (!(setting instanceof Integer) || (Integer) setting < 1 || (Integer) setting > 3) {
			configActionlog.log(Level.SEVERE, "Input fields missing in Gatekeeper Config...");
			throw new DCAPIException(DCAPIErrorCodes.CONFIG_FORM_INPUT_MISSING, "dc.config.errormsg.input_missing");
		}
		gatekeeperSetting = (Integer) setting;
		// Only a Boolean true allows overriding; a missing key leaves the flag false.
		allowOverrideGatekeeper = Boolean.TRUE.equals(configHash.get(ALLOW_OVERRIDE));
	}

	@Override
	public DataObject getDataObject(Configuration[] configDetails, DataObject dataObject) throws SyMException, DataAccessException {
		try {
			// Only the first configuration is used: a configuration holds one setting.
			MacGateKeeperConfig gateKeeperConfig = (MacGateKeeperConfig) configDetails[0];
			Row settingsRow = new Row("GateKeeperSettings");
			// The ConfigData row must already be in the DataObject; if it is not, the failure is
			// reported as SyMException 1001.
			settingsRow.set("CONFIG_DATA_ID", dataObject.getFirstRow("ConfigData").get("CONFIG_DATA_ID"));
			settingsRow.set("GATEKEEPER_SETTING", gateKeeperConfig.gatekeeperSetting);
			settingsRow.set("ALLOW_OVERRIDE_GATEKEEPER", gateKeeperConfig.allowOverrideGatekeeper);
			dataObject.addRow(settingsRow);
			configActionlog.log(Level.INFO, "Config DO constructed for Gatekeeper Config");
			return dataObject;
		} catch (Exception ex) {
			configActionlog.log(Level.SEVERE, "Caught exception while constructing DO for Gatekeeper Config.", ex);
			throw new SyMException(1001, ex);
		}
	}

	@Override
	public ArrayList populateConfigDetails(DataObject configDO) throws SyMException {
		ArrayList configDetailsArray = new ArrayList();
		try {
			// With no GateKeeperSettings table the result is an empty list. Otherwise the row's
			// values are returned as stored, with no range check.
			if (configDO.containsTable("GateKeeperSettings")) {
				Row settingsRow = configDO.getRow("GateKeeperSettings");
				LinkedHashMap gateKeeperHash = new LinkedHashMap();
				gateKeeperHash.put(GATEKEEPER_SETTING, settingsRow.get("GATEKEEPER_SETTING"));
				gateKeeperHash.put(ALLOW_OVERRIDE, settingsRow.get("ALLOW_OVERRIDE_GATEKEEPER"));
				configDetailsArray.add(gateKeeperHash);
			}
			return configDetailsArray;
		} catch (Exception exp) {
			configActionlog.log(Level.SEVERE, "Caught exception while populating config details for Gatekeeper Config.", exp);
			throw new SyMException(1002, exp);
		}
	}
}
