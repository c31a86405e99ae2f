/*
 * Converts a Mac energy saver settings form into an EnergySaverSettings_OSX row, and converts that
 * row back into a form. setConfigProps reads the request map into the instance fields. It applies
 * defaults for absent keys and stores the three on/off switches as 1 or 0. getDataObject then
 * copies the fields of the first supplied configuration into a new row linked to the first
 * ConfigData row. populateConfigDetails reverses the mapping, turning the stored 1/0 switches back
 * into booleans under the same keys, so a saved entry reads back in the shape it was submitted.
 */
package com.me.dc.configuration.api.v1.service.config;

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

public class MacEnergySaverConfig implements Configuration {

	/**
	 * Shared by all instances; warnings and failures from every method are logged here.
	 */
	private static Logger configActionlog = Logger.getLogger("ConfigActionLogger");
	
	/**
	 * These keys are used both for reading the request map and for building the map that
	 * populateConfigDetails returns, so renaming one changes both sides.
	 */
	public static final String AUTO_STARTUP_BATTERY = "automaticStartupBattery";
	public static final String DISPLAY_SLEEP_TIMER_BATTERY = "displaySleepTimerBattery";
	public static final String SYSTEM_SLEEP_TIMER_BATTERY = "systemSleepTimerBattery";
	public static final String DISK_SLEEP_BATTERY = "diskSleepBattery";
	public static final String WOL_AC_POWER = "wakeOnLanACPower";
	public static final String AUTO_STARTUP_ACPOWER = "automaticStartupACPower";
	public static final String SYSTEM_SLEEP_TIMER_ACPOWER = "systemSleepTimerACPower";
	public static final String DISPLAY_SLEEP_TIMER_ACPOWER = "displaySleepTimerACPower";
	public static final String DISK_SLEEP_ACPOWER = "diskSleepACPower";
	
	/**
	 * These initial values matter only for an instance whose setConfigProps was never called,
	 * because that method overwrites every field with the request value or its own default.
	 */
	private Integer automaticStartupBattery = 1;
	private Integer displaySleepTimerBattery = 5;
	private Integer systemSleepTimerBattery = 10;
	private boolean diskSleepBattery = true;
	private Integer wakeOnLanACPower = 1;
	private Integer automaticStartupACPower = 1;
	private Integer systemSleepTimerACPower = 30;
	private Integer displaySleepTimerACPower = 5;
	private boolean diskSleepACPower = true;
	
	
	@Override
	public void setConfigProps(LinkedHashMap configHash , Properties configProps) throws DCAPIException {
		
		// Any parse or cast failure reaches the catch. A timer of "abc" throws
		// NumberFormatException, and a flag sent as the string "true" instead of a Boolean throws
		// ClassCastException; both are reported as missing input.
		try {
			
			/**
			 * The automatic startup and wake on LAN flags are persisted as 1 if true and 0 if false.
			 */
			systemSleepTimerBattery = configHash.get(SYSTEM_SLEEP_TIMER_BATTERY) == null ? 10 : Integer.parseInt(configHash.get(SYSTEM_SLEEP_TIMER_BATTERY).toString());
			// Timers go through toString, so numeric and string inputs both parse; for example, 15
			// and "15" both give 15.
			displaySleepTimerBattery = configHash.get(DISPLAY_SLEEP_TIMER_BATTERY) == null ? 5 : Integer.parseInt(configHash.get(DISPLAY_SLEEP_TIMER_BATTERY).toString());
			// Disk sleep stays a boolean field and is written to the row as a boolean.
			diskSleepBattery = configHash.get(DISK_SLEEP_BATTERY) == null ? true : (boolean) configHash.get(DISK_SLEEP_BATTERY);
			boolean autoStartUpBattery = configHash.get(AUTO_STARTUP_BATTERY) == null ? true : (boolean) configHash.get(AUTO_STARTUP_BATTERY);
			 
			// The field is reset to 0 first, so a false flag overwrites a value left by an earlier
			// call on the same instance.
			automaticStartupBattery = 0;
			 if (autoStartUpBattery) {
				 automaticStartupBattery = 1;
			 }
			
			
			// An absent AC system sleep timer falls back to 10.
			systemSleepTimerACPower = configHash.get(SYSTEM_SLEEP_TIMER_ACPOWER) == null ? 10 : Integer.parseInt(configHash.get(SYSTEM_SLEEP_TIMER_ACPOWER).toString());
			displaySleepTimerACPower = configHash.get(DISPLAY_SLEEP_TIMER_ACPOWER) == null ? 5 : Integer.parseInt(configHash.get(DISPLAY_SLEEP_TIMER_ACPOWER).toString());
			diskSleepACPower = configHash.get(DISK_SLEEP_ACPOWER) == null ? true : (boolean) configHash.get(DISK_SLEEP_ACPOWER);
			// Wake on LAN is read only for AC power; there is no battery key for it.
			boolean wolACPower = configHash.get(WOL_AC_POWER) == null ? true : (boolean) configHash.get(WOL_AC_POWER);
			
			 wakeOnLanACPower = 0;
			 if (wolACPower) {
				 wakeOnLanACPower = 1;
			 }
			 
			 boolean autoStartUpACPower = configHash.get(AUTO_STARTUP_ACPOWER) == null ? true : (boolean) configHash.get(AUTO_STARTUP_ACPOWER);
			 
			 automaticStartupACPower = 0;
			 if (autoStartUpACPower) {
				 automaticStartupACPower = 1;
			 }
			
		} catch (Exception e) {
			 // The original exception is logged here because it is not passed to the thrown
			 // DCAPIException.
			 configActionlog.log(Level.WARNING, "Exception while setting Energy Saver config properties...", e);
		     throw new DCAPIException(DCAPIErrorCodes.CONFIG_FORM_INPUT_MISSING, "dc.config.errormsg.input_missing", new String[0]);
		}
		
	}
	
	@Override
	public DataObject getDataObject(Configuration[] configDetails , DataObject dataObject) throws SyMException {
		
		try {
			
			// Only the first configuration in the array is used, and the cast fails for any other
			// Configuration type. The row links to the first ConfigData row, so each data object
			// gets one energy saver row.
			MacEnergySaverConfig energyConfig = (MacEnergySaverConfig) configDetails[0];
			Row configData = dataObject.getFirstRow("ConfigData");
			Object configDataID = configData.get("CONFIG_DATA_ID");
			configActionlog.log(Level.FINEST, "Constructing config DO for configData with ID {0}", new Object[] { configDataID });
			
			// Column values come straight from the fields: the three switches as 1/0 Integers,
			// disk sleep as booleans, and the timers as given.
			Row enrgyRow = new Row("EnergySaverSettings_OSX");
			enrgyRow.set("CONFIG_DATA_ID", configDataID);
			enrgyRow.set("AUTOMATIC_STARTUP_BATTERY", energyConfig.automaticStartupBattery);
			enrgyRow.set("AUTOMATIC_STARTUP_ACPOWER", energyConfig.automaticStartupACPower);
			enrgyRow.set("DISK_SLEEP_BATTERY", energyConfig.diskSleepBattery);
			enrgyRow.set("DISK_SLEEP_ACPOWER", energyConfig.diskSleepACPower);
			enrgyRow.set("DISPLAY_SLEEP_TIMER_BATTERY", energyConfig.displaySleepTimerBattery);
			enrgyRow.set("DISPLAY_SLEEP_TIMER_ACPOWER", energyConfig.displaySleepTimerACPower);
			enrgyRow.set("SYSTEM_SLEEP_TIMER_BATTERY", energyConfig.systemSleepTimerBattery);
			enrgyRow.set("SYSTEM_SLEEP_TIMER_ACPOWER", energyConfig.systemSleepTimerACPower);
			enrgyRow.set("WAKE_ON_LAN_ACPOWER", energyConfig.wakeOnLanACPower);
			
			// The row is added to the caller's data object, which is also the return value;
			// nothing is persisted here.
			dataObject.addRow(enrgyRow);
			configActionlog.log(Level.INFO, "Mac EnergySaver Row constructed for EnergySaver Config...");
			configActionlog.log(Level.INFO, "Config DO constructed for EnergySaver Config");
			
			return dataObject;
		} catch (Exception ex) {
			// Any failure, including a data object with no ConfigData row, surfaces as
			// SyMException code 1001.
			configActionlog.log(Level.SEVERE, "Caught exception while constructing DO for EnergySaver Config.",ex);
			throw new SyMException(1001, ex);
		}
	}

	@Override
	public ArrayList populateConfigDetails(DataObject configDO) throws SyMException {
		
		  ArrayList configDetailsArray = new ArrayList();
		  LinkedHashMap energyHash = new LinkedHashMap();
		  
		  try {
			  
			// An empty data object yields an empty list; otherwise exactly one map is added.
			if (!configDO.isEmpty()) {
				Row energySaverRow = configDO.getRow("EnergySaverSettings_OSX");
				// The startup and wake columns go back through getBooleanValueForPower, so the
				// caller sees the same booleans that setConfigProps accepts; for example, a stored
				// 0 returns false.
				energyHash.put(AUTO_STARTUP_BATTERY, getBooleanValueForPower((Integer) energySaverRow.get("AUTOMATIC_STARTUP_BATTERY")));
				energyHash.put(AUTO_STARTUP_ACPOWER, getBooleanValueForPower((Integer) energySaverRow.get("AUTOMATIC_STARTUP_ACPOWER")));
				// The disk sleep and timer columns are passed through without conversion.
				energyHash.put(DISK_SLEEP_BATTERY, energySaverRow.get("DISK_SLEEP_BATTERY"));
				energyHash.put(DISK_SLEEP_ACPOWER, energySaverRow.get("DISK_SLEEP_ACPOWER"));
				energyHash.put(DISPLAY_SLEEP_TIMER_BATTERY, energySaverRow.get("DISPLAY_SLEEP_TIMER_BATTERY"));
				energyHash.put(DISPLAY_SLEEP_TIMER_ACPOWER, energySaverRow.get("DISPLAY_SLEEP_TIMER_ACPOWER"));
				energyHash.put(SYSTEM_SLEEP_TIMER_BATTERY, energySaverRow.get("SYSTEM_SLEEP_TIMER_BATTERY"));
				energyHash.put(SYSTEM_SLEEP_TIMER_ACPOWER, energySaverRow.get("SYSTEM_SLEEP_TIMER_ACPOWER"));
				energyHash.put(WOL_AC_POWER, getBooleanValueForPower((Integer) energySaverRow.get("WAKE_ON_LAN_ACPOWER")));
				configDetailsArray.add(energyHash);	
				
			}
			
			return configDetailsArray;
			
		  } catch (Exception exp) {
			  configActionlog.log(Level.SEVERE, "Caught exception while populating config details for EnergySaver Config.",exp);
			  // Read failures use code 1002, which differs from the 1001 used by getDataObject.
			  throw new SyMException(1002, exp);
		  }
		
	}
	
	/**
	 * Returns true only when the stored value is 1; 0 or any other number gives false.
	 */
	private boolean getBooleanValueForPower(Integer property) {
		boolean value = false;
		
		if (property == 1) {
			value = true;
		}
		return value;
	}

}
