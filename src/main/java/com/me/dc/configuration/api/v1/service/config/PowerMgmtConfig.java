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
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Windows power management, one set a configuration: the power options (PwrMgmtConfig: allow
 * hibernation, ask for the password on resume) and the power schemes, each an item
 * (ConfigDataItem) with its PowerMgmtConfig row: its name, whether it becomes the active scheme,
 * and after how many minutes (0 never) the monitor and hard disks turn off and the system stands
 * by and hibernates, plugged in (AC) and on battery (DC).
 */
public class PowerMgmtConfig implements Configuration {

	private static Logger configActionlog = Logger.getLogger("ConfigActionLogger");

	public static final String ENABLE_HIBERNATION = "enableHibernation";
	public static final String PROMPT_PASSWORD = "promptPasswordOnResume";
	public static final String SCHEMES = "powerSchemes";
	public static final String SCHEME_NAME = "schemeName";
	public static final String SET_ACTIVE = "setActive";
	public static final String PLUGGED_IN = "pluggedIn";
	public static final String ON_BATTERY = "onBattery";

	/** The timer keys of a power source, with the column suffix each is kept under. */
	private static final String[][] TIMERS = {{"turnOffMonitor", "MONITOR_OFF"}, {"turnOffHardDisk", "DISK_OFF"}, {"systemStandby", "STANDBY"}, {"systemHibernate", "HIBERNATE"}};

	private Boolean enableHibernation = Boolean.FALSE;
	private Boolean promptPasswordOnResume = Boolean.FALSE;
	private List<LinkedHashMap> schemes = new ArrayList<>();

	@Override
	public void setConfigProps(LinkedHashMap configHash, Properties props) throws DCAPIException {
		try {
			enableHibernation = Boolean.TRUE.equals(configHash.get(ENABLE_HIBERNATION));
			promptPasswordOnResume = Boolean.TRUE.equals(configHash.get(PROMPT_PASSWORD));
			for (Object scheme : (List) configHash.get(SCHEMES)) {
				LinkedHashMap schemeHash = (LinkedHashMap) scheme;
				if (schemeHash.get(SCHEME_NAME) == null) {
					throw new IllegalArgumentException("A power scheme needs its name");
				}
				schemes.add(schemeHash);
			}
		} catch (Exception e) {
			// No schemes, a scheme without a name or a wrongly typed value is missing input.
			configActionlog.log(Level.WARNING, "Exception while setting Power Management config properties...", e);
			throw new DCAPIException(DCAPIErrorCodes.CONFIG_FORM_INPUT_MISSING, "dc.config.errormsg.input_missing", new String[0]);
		}
	}

	@Override
	public DataObject getDataObject(Configuration[] configDetails, DataObject dataObject) throws SyMException, DataAccessException {
		try {
			// Only the first configuration is used: a configuration holds one set of options.
			PowerMgmtConfig powerConfig = (PowerMgmtConfig) configDetails[0];
			Object configDataID = dataObject.getFirstRow("ConfigData").get("CONFIG_DATA_ID");
			Row optionsRow = new Row("PwrMgmtConfig");
			optionsRow.set("CONFIG_DATA_ID", configDataID);
			optionsRow.set("ENABLE_HIBERNATION", powerConfig.enableHibernation);
			optionsRow.set("PROMPT_PASSWORD_ON_RESUME", powerConfig.promptPasswordOnResume);
			dataObject.addRow(optionsRow);
			int order = 0;
			for (LinkedHashMap scheme : powerConfig.schemes) {
				Row itemRow = new Row("ConfigDataItem");
				itemRow.set("CONFIG_DATA_ID", configDataID);
				itemRow.set("EXECUTION_ORDER", order++);
				dataObject.addRow(itemRow);
				Row schemeRow = new Row("PowerMgmtConfig");
				schemeRow.set("CONFIG_DATA_ITEM_ID", itemRow.get("CONFIG_DATA_ITEM_ID"));
				schemeRow.set("SCHEME_NAME", scheme.get(SCHEME_NAME));
				schemeRow.set("SET_ACTIVE", Boolean.TRUE.equals(scheme.get(SET_ACTIVE)));
				setTimers(schemeRow, "AC_", (Map) scheme.get(PLUGGED_IN));
				setTimers(schemeRow, "DC_", (Map) scheme.get(ON_BATTERY));
				dataObject.addRow(schemeRow);
			}
			configActionlog.log(Level.INFO, "Config DO constructed for Power Management Config");
			return dataObject;
		} catch (Exception ex) {
			configActionlog.log(Level.SEVERE, "Caught exception while constructing DO for Power Management Config.", ex);
			throw new SyMException(1001, ex);
		}
	}

	/** A timer not given is 0 (never). */
	private static void setTimers(Row schemeRow, String prefix, Map timers) {
		for (String[] timer : TIMERS) {
			Object minutes = timers == null ? null : timers.get(timer[0]);
			schemeRow.set(prefix + timer[1], minutes == null ? 0 : Integer.valueOf(minutes.toString()));
		}
	}

	private static LinkedHashMap getTimers(Row schemeRow, String prefix) {
		LinkedHashMap timers = new LinkedHashMap();
		for (String[] timer : TIMERS) {
			timers.put(timer[0], schemeRow.get(prefix + timer[1]));
		}
		return timers;
	}

	@Override
	public ArrayList populateConfigDetails(DataObject configDO) throws SyMException {
		ArrayList configDetailsArray = new ArrayList();
		try {
			if (configDO.containsTable("PwrMgmtConfig")) {
				Row optionsRow = configDO.getRow("PwrMgmtConfig");
				LinkedHashMap powerHash = new LinkedHashMap();
				powerHash.put(ENABLE_HIBERNATION, optionsRow.get("ENABLE_HIBERNATION"));
				powerHash.put(PROMPT_PASSWORD, optionsRow.get("PROMPT_PASSWORD_ON_RESUME"));
				// The schemes are items of the configuration, read with the items' tables.
				ArrayList schemeList = new ArrayList();
				Iterator schemeRows = configDO.getRows("PowerMgmtConfig");
				while (schemeRows.hasNext()) {
					Row schemeRow = (Row) schemeRows.next();
					LinkedHashMap schemeHash = new LinkedHashMap();
					schemeHash.put(SCHEME_NAME, schemeRow.get("SCHEME_NAME"));
					schemeHash.put(SET_ACTIVE, schemeRow.get("SET_ACTIVE"));
					schemeHash.put(PLUGGED_IN, getTimers(schemeRow, "AC_"));
					schemeHash.put(ON_BATTERY, getTimers(schemeRow, "DC_"));
					schemeList.add(schemeHash);
				}
				powerHash.put(SCHEMES, schemeList);
				configDetailsArray.add(powerHash);
			}
			return configDetailsArray;
		} catch (Exception exp) {
			configActionlog.log(Level.SEVERE, "Caught exception while populating config details for Power Management Config.", exp);
			throw new SyMException(1002, exp);
		}
	}
}
