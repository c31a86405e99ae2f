/*
 * Converts drive mapping entries between form maps and rows. setConfigProps hands the whole map to
 * a single DriveMappingConfigItem. getDataObject walks every detail in the array, not just the
 * first, and writes two rows per drive that share CONFIG_DATA_ID and DRIVE_NAME.
 * populateConfigDetails reverses this, producing one map per DriveConfig row and joining in the
 * matching DriveConfigExtn row by drive name.
 */
package com.me.dc.configuration.api.v1.service.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.core.Configuration;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One network drive of a Windows drive mapping configuration: each detail entry maps or removes
 * one drive (DriveMappingConfigItem), kept as a DriveConfig row with its Explorer options in
 * DriveConfigExtn, both by CONFIG_DATA_ID and drive name.
 */
public class DriveMappingConfig implements Configuration {

	private static Logger configActionlog = Logger.getLogger("ConfigActionLogger");

	/**
	 * Holds the parsed fields of the one drive this detail describes; getDataObject reads them
	 * directly from each detail's item.
	 */
	private DriveMappingConfigItem drive = new DriveMappingConfigItem();

	@Override
	public void setConfigProps(LinkedHashMap configHash, Properties props) throws DCAPIException {
		// This method does no validation or defaulting of its own; all of it is left to the item.
		drive.setConfigProps(configHash, props);
	}

	@Override
	public DataObject getDataObject(Configuration[] configDetails, DataObject dataObject) throws SyMException, DataAccessException {
		try {
			// Every drive goes under the first ConfigData row.
			Object configDataID = dataObject.getFirstRow("ConfigData").get("CONFIG_DATA_ID");
			for (Configuration configDetail : configDetails) {
				// Each detail must be a DriveMappingConfig; any other type fails the cast and is
				// reported as SyMException 1001.
				DriveMappingConfigItem item = ((DriveMappingConfig) configDetail).drive;
				Row driveRow = new Row("DriveConfig");
				driveRow.set("CONFIG_DATA_ID", configDataID);
				driveRow.set("DRIVE_NAME", item.driveName);
				driveRow.set("DRIVE_PATH", item.drivePath);
				driveRow.set("ACTION", item.actionInt);
				dataObject.addRow(driveRow);
				// The extension row repeats the drive name so that populateConfigDetails can match
				// it back to its DriveConfig row.
				Row extnRow = new Row("DriveConfigExtn");
				extnRow.set("CONFIG_DATA_ID", configDataID);
				extnRow.set("DRIVE_NAME", item.driveName);
				extnRow.set("HIDE_FROM_EXPLORER", item.hideFromExplorer);
				extnRow.set("EXPLORER_LABEL", item.explorerLabel);
				dataObject.addRow(extnRow);
			}
			configActionlog.log(Level.INFO, "Config DO constructed for Drive Mapping Config");
			return dataObject;
		} catch (Exception ex) {
			configActionlog.log(Level.SEVERE, "Caught exception while constructing DO for Drive Mapping Config.", ex);
			throw new SyMException(1001, ex);
		}
	}

	@Override
	public ArrayList populateConfigDetails(DataObject configDO) throws SyMException {
		ArrayList configDetailsArray = new ArrayList();
		try {
			// With no DriveConfig table the result is an empty list.
			if (configDO.containsTable("DriveConfig")) {
				Iterator iterator = configDO.getRows("DriveConfig");
				while (iterator.hasNext()) {
					Row driveRow = (Row) iterator.next();
					LinkedHashMap driveHash = new LinkedHashMap();
					// ACTION 1 is an add; any other code is the removal DriveMappingConfigItem stores as 2.
					driveHash.put(DriveMappingConfigItem.ACTION_TO_PERFORM, Integer.valueOf(1).equals(driveRow.get("ACTION")) ? "add" : "remove");
					driveHash.put(DriveMappingConfigItem.DRIVE_NAME, driveRow.get("DRIVE_NAME"));
					driveHash.put(DriveMappingConfigItem.DRIVE_PATH, driveRow.get("DRIVE_PATH"));
					// The match uses the drive name alone, within this DataObject. For a drive
					// "Z:" it picks the DriveConfigExtn row whose DRIVE_NAME is "Z:".
					Row extnRow = configDO.getRow("DriveConfigExtn", new Criteria(Column.getColumn("DriveConfigExtn", "DRIVE_NAME"), driveRow.get("DRIVE_NAME"), QueryConstants.EQUAL));
					// Without an extension row the two Explorer keys are left out of the map, not
					// set to defaults.
					if (extnRow != null) {
						driveHash.put(DriveMappingConfigItem.HIDE_FROM_EXPLORER, extnRow.get("HIDE_FROM_EXPLORER"));
						driveHash.put(DriveMappingConfigItem.EXPLORER_LABEL, extnRow.get("EXPLORER_LABEL"));
					}
					configDetailsArray.add(driveHash);
				}
			}
			return configDetailsArray;
		} catch (Exception exp) {
			configActionlog.log(Level.SEVERE, "Caught exception while populating config details for Drive Mapping Config.", exp);
			throw new SyMException(1002, exp);
		}
	}
}
