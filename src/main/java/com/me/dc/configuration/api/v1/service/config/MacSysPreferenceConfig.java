/*
 * Holds the preference panes to block and writes one SystemPreferenceRestrictions row per pane.
 * setConfigProps requires a non-empty list and keeps each pane's string once, in first-seen order.
 * getDataObject writes only the first configuration's panes, under the ConfigData row's ID.
 * populateConfigDetails returns every stored pane in a single entry.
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
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The Mac's System Preferences restrictions: the preference panes the user may not open, by their
 * identifiers (com.apple.preference.security ...), one SystemPreferenceRestrictions row each.
 */
public class MacSysPreferenceConfig implements Configuration {

	private static Logger configActionlog = Logger.getLogger("ConfigActionLogger");

	public static final String DISABLED_PREFERENCES = "disabledPreferences";

	private List<String> disabledPreferences = new ArrayList<>();

	@Override
	public void setConfigProps(LinkedHashMap configHash, Properties props) throws DCAPIException {
		// A missing, non-List or empty list is rejected before anything is stored.
		if (!(configHash.get(DISABLED_PREFERENCES) instanceof List) || ((List) configHash.get(DISABLED_PREFERENCES)).isEmpty()) {
			configActionlog.log(Level.SEVERE, "Input fields missing in System Preference Config...");
			throw new DCAPIException(DCAPIErrorCodes.CONFIG_FORM_INPUT_MISSING, "dc.config.errormsg.input_missing");
		}
		for (Object pane : (List) configHash.get(DISABLED_PREFERENCES)) {
			// Duplicates are dropped by exact string match: [a, b, a] keeps [a, b], but the same
			// identifier in different case counts as a new pane.
			if (!disabledPreferences.contains(pane.toString())) {
				disabledPreferences.add(pane.toString());
			}
		}
	}

	@Override
	public DataObject getDataObject(Configuration[] configDetails, DataObject dataObject) throws SyMException, DataAccessException {
		try {
			// Only the first configuration is used: a configuration holds one list of panes.
			MacSysPreferenceConfig preferenceConfig = (MacSysPreferenceConfig) configDetails[0];
			Object configDataID = dataObject.getFirstRow("ConfigData").get("CONFIG_DATA_ID");
			// Panes are written in the order kept, one row each, holding only the ID and the pane.
			for (String pane : preferenceConfig.disabledPreferences) {
				Row paneRow = new Row("SystemPreferenceRestrictions");
				paneRow.set("CONFIG_DATA_ID", configDataID);
				paneRow.set("PREFERENCE_PANE", pane);
				dataObject.addRow(paneRow);
			}
			configActionlog.log(Level.INFO, "Config DO constructed for System Preference Config");
			return dataObject;
		} catch (Exception ex) {
			configActionlog.log(Level.SEVERE, "Caught exception while constructing DO for System Preference Config.", ex);
			// Build failures, including a detail of another type, are logged and rethrown as
			// SyMException 1001.
			throw new SyMException(1001, ex);
		}
	}

	@Override
	public ArrayList populateConfigDetails(DataObject configDO) throws SyMException {
		ArrayList configDetailsArray = new ArrayList();
		try {
			// With no table the result is empty. Otherwise it is one entry whose list holds every
			// pane row, in the order the data object returns them.
			if (configDO.containsTable("SystemPreferenceRestrictions")) {
				ArrayList panes = new ArrayList();
				Iterator paneRows = configDO.getRows("SystemPreferenceRestrictions");
				while (paneRows.hasNext()) {
					panes.add(((Row) paneRows.next()).get("PREFERENCE_PANE"));
				}
				LinkedHashMap preferenceHash = new LinkedHashMap();
				preferenceHash.put(DISABLED_PREFERENCES, panes);
				configDetailsArray.add(preferenceHash);
			}
			return configDetailsArray;
		} catch (Exception exp) {
			configActionlog.log(Level.SEVERE, "Caught exception while populating config details for System Preference Config.", exp);
			throw new SyMException(1002, exp);
		}
	}
}
