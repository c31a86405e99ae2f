package com.me.dc.configuration.api.v1.service.config;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.dc.configuration.core.Configuration;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The display configuration of computers (config 132: the Windows display form sent with configType "Computer").
 * It reads the same form as DisplayUserConfig; of it a computer's configuration keeps what its display tables hold
 * (ConfigUtil.getTableNames: DisplayConfig), the wallpaper and the font DPI, with the wallpaper file's mapping row.
 */
public class DisplayComputerConfig extends DisplayUserConfig {

	private static Logger configActionlog = Logger.getLogger("ConfigActionLogger");

	@Override
	public DataObject getDataObject(Configuration[] configDetails, DataObject dataObject) throws SyMException, DataAccessException {
		try {
			DisplayUserConfig displayConfig = (DisplayUserConfig) configDetails[0];
			Row configData = dataObject.getFirstRow("ConfigData");
			if (displayConfig.detailId != -1L) {
				configData.set("CONFIG_DATA_ID", displayConfig.detailId);
			}
			addDisplayConfigRowToDO(dataObject, displayConfig, configData.get("CONFIG_DATA_ID"));
			return dataObject;
		} catch (Exception ex) {
			configActionlog.log(Level.SEVERE, "Caught exception while constructing DO for DisplayComputer Config.", ex);
			throw new SyMException(1001, ex);
		}
	}
}
