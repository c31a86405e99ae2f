/*
 * Carries four general settings between a request map and a single GeneralConfig row.
 * setConfigProps fills the private fields, defaulting absent text values to "--" and encoding
 * displayLastUserName as 1, 0 or 2. getDataObject writes the first array element's fields into one
 * row tied to the existing ConfigData row. populateConfigDetails turns that row back into one map
 * with the same keys, decoding the number back to text.
 */
package com.me.dc.configuration.api.v1.service.config;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.core.Configuration;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GeneralConfig implements Configuration {
	
	private static Logger configActionlog = Logger.getLogger("ConfigActionLogger");
	
	public static final String DISPLAY_LAST_USER_NAME = "displayLastUserName";
	public static final String REGISTERED_OWNER = "registeredOwner";
	public static final String REGISTERED_COMPANY = "registeredCompany";
	public static final String TIME_SERVER = "timeServer";
	
	private String displayLastUserName = "preserveClientSettings";
	private String registeredOwner = "";
	private String registeredCompany = "";
	private String timeServer = "";
	
	/**
	 * 1 for "yes", 0 for "no", 2 for anything else, including the default
	 * "preserveClientSettings".
	 */
	private Integer displayLastUserNameIntValue = 2;
	
	@Override
	public void setConfigProps(LinkedHashMap configHash, Properties props) throws DCAPIException {
		registeredOwner = configHash.get(REGISTERED_OWNER) == null ? "--" : (String) configHash.get(REGISTERED_OWNER);
		registeredCompany = configHash.get(REGISTERED_COMPANY) == null ? "--" : (String) configHash.get(REGISTERED_COMPANY);
		timeServer = configHash.get(TIME_SERVER) == null ? "--" : (String) configHash.get(TIME_SERVER);
		displayLastUserName = configHash.get(DISPLAY_LAST_USER_NAME) == null ? "preserveClientSettings" : (String) configHash.get(DISPLAY_LAST_USER_NAME);
		// Compared without case, so "YES" gives 1 and "No" gives 0. Any other text, such as
		// "maybe", gives 2.
		if(displayLastUserName.equalsIgnoreCase("yes")){
			displayLastUserNameIntValue = 1;
		} else if(displayLastUserName.equalsIgnoreCase("no")){
			displayLastUserNameIntValue = 0;
		}else{
			displayLastUserNameIntValue = 2;
		}
	}

	@Override
	public DataObject getDataObject(Configuration[] configDetails, DataObject dataObject) throws SyMException, com.adventnet.persistence.DataAccessException {
		try {
			// Only the first element is used and the rest are ignored. An empty array throws,
			// which becomes SyMException 1001.
			GeneralConfig generalConfig = (GeneralConfig) configDetails[0];

			// Precondition: a ConfigData row already exists in dataObject.
			Row configData = dataObject.getFirstRow("ConfigData");
			Object configDataID = configData.get("CONFIG_DATA_ID");

			Row generalConfigRow = new Row("GeneralConfig");
			generalConfigRow.set("CONFIG_DATA_ID", configDataID);
			generalConfigRow.set("REGTD_OWNER", generalConfig.registeredOwner);
			generalConfigRow.set("REGTD_COMPANY", generalConfig.registeredCompany);
			generalConfigRow.set("TIME_SERVER", generalConfig.timeServer);

			generalConfigRow.set("DISPLAY_LAST_USER", generalConfig.displayLastUserNameIntValue);
			dataObject.addRow(generalConfigRow);
		} catch (Exception ex) {
			configActionlog.log(Level.SEVERE, "Caught exception while constructing DO for General Config.", ex);
			throw new SyMException(1001, ex);
		}
		return dataObject;
	}

	@Override
	public ArrayList populateConfigDetails(DataObject configDO) throws SyMException {
		ArrayList configDetailsArray = new ArrayList();

		try {
			// A non-empty DataObject is expected to contain a GeneralConfig row. An empty one
			// yields an empty list.
			if (!configDO.isEmpty()) {

				LinkedHashMap generalHash = new LinkedHashMap();
				Row genRow = configDO.getRow("GeneralConfig");
				generalHash.put(REGISTERED_OWNER, genRow.get("REGTD_OWNER"));
				generalHash.put(REGISTERED_COMPANY, genRow.get("REGTD_COMPANY"));
				generalHash.put(TIME_SERVER, genRow.get("TIME_SERVER"));
				// Reverses the encoding: 1 becomes "yes", 0 becomes "no", and 2 or any other
				// number stays "preserveClientSettings". A null column value fails on unboxing and
				// is rethrown.
				Integer displayLastUser = (Integer) genRow.get("DISPLAY_LAST_USER");
				String displayUserValue = "preserveClientSettings";
				if (displayLastUser == 1) {
					displayUserValue = "yes";
				} else if (displayLastUser == 0) {
					displayUserValue = "no";
				}
				
				generalHash.put(DISPLAY_LAST_USER_NAME, displayUserValue);
				configDetailsArray.add(generalHash);
			}
		} catch (Exception exp) {
			configActionlog.log(Level.SEVERE, "Caught exception while populating config details for General Config.", exp);
			// Reading errors use code 1002, while getDataObject uses 1001.
			throw new SyMException(1002, exp);
		}
		return configDetailsArray;
	}

}
