/*
 * Converts common folder redirection settings between a request map, registry-based config rows
 * and a name-to-value map. setConfigProps turns the incoming map into registryHashMap through
 * SingleConfigUtil. getDataObject reads registryHashMap from the first element of the array it is
 * given, so setConfigProps must have run on that instance first. populateConfigDetails reads
 * RegistryConfig rows back into a map keyed by config key name. Failures are logged and rethrown
 * as API or SyMException errors.
 */
package com.me.dc.configuration.api.v1.service.config;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.webclient.configurations.SYMConfigUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.core.Configuration;
import com.me.dc.configuration.core.SingleConfigUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CommonFolderRedirectionConfig implements Configuration {

	private static Logger configActionlog = Logger.getLogger("ConfigActionLogger");
	
	private String commonStartMenu = "";
	private String commonProgramsGroup = "";
	private String commonStartupGroup = "";
	private String commonDesktop = "";
	private String commonApplicationData = "";
	
    /**
     * Filled by setConfigProps and read by getDataObject from the instance at configDetails[0],
     * which can be another object than this one.
     */
    public HashMap registryHashMap = new HashMap();
    
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	@SuppressWarnings({"unchecked","rawtypes"})
	public void setConfigProps(LinkedHashMap configHash, Properties props) throws DCAPIException {

		try {
	         registryHashMap= SingleConfigUtil.getInstance().setRegistryBasedConfigFieldValues(configHash, 107);
       }catch(Exception e){
    	     configActionlog.log(Level.SEVERE, "Caught exception while setting Common Folder Redirection Config Props.", e);
           // Any failure from the conversion, whatever its cause, reaches the caller as a
           // missing-input error with no arguments.
           throw new DCAPIException(DCAPIErrorCodes.CONFIG_FORM_INPUT_MISSING, "dc.config.errormsg.input_missing", new String[0]);
       }
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@SuppressWarnings({"unchecked","rawtypes"})
	public DataObject getDataObject(final Configuration[] configDetails, DataObject dataObject) throws SyMException {
		try {
			Row configDataRow = dataObject.getRow("ConfigData");
			Object configDataID = configDataRow.get("CONFIG_DATA_ID");
			// The map comes from the first array element, not from this instance; an element of
			// another type fails the cast and is wrapped with code 1001.
			CommonFolderRedirectionConfig configProps = (CommonFolderRedirectionConfig) configDetails[0];
         dataObject = SingleConfigUtil.getInstance().createRegistrybasedConfigDataObject(dataObject, configProps.registryHashMap, configDataID);
			configActionlog.log(Level.INFO, "Config DO constructed for CommonFolderRedirection Configuration...");
			return dataObject;
		} catch (Exception ex) {
			configActionlog.log(Level.SEVERE, "Caught exception while constructing DO for CommonFolderRedirection Config.", ex);
			throw new SyMException(1001, ex);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@SuppressWarnings({"unchecked","rawtypes"})
	public ArrayList populateConfigDetails(DataObject configDO) throws SyMException {
		ArrayList configDetailsArray = new ArrayList();

		try {

			// An empty DataObject gives an empty list; otherwise exactly one map is added, and it
			// is empty when there are no RegistryConfig rows.
			if (!configDO.isEmpty()) {
				LinkedHashMap folderHash = new LinkedHashMap();
				Iterator iter = configDO.getRows("RegistryConfig");
				while (iter.hasNext()) {
					Row folderRow = (Row) iter.next();
					Integer keyId = (Integer) folderRow.get("CONFIG_KEY_ID");
					String configKeyName = SYMConfigUtil.getConfigKeyName(keyId);
					String keyValue = (String) folderRow.get("VALUE_DATA");
					// Rows whose key IDs resolve to the same name overwrite each other, so the
					// last row read wins; other keys keep the order the rows were read in.
					folderHash.put(configKeyName, keyValue);
				}
				configDetailsArray.add(folderHash);
			}

			return configDetailsArray;
		} catch (Exception exp) {
			configActionlog.log(Level.SEVERE, "Caught exception while populating config details for Common Folder Redirection Config.", exp);
			// The caught exception is wrapped with code 1002 and passed on.
			throw new SyMException(1002, exp);
		}
	}
}
