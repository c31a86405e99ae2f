/*
 * Converts an Office policy request map into registry values keyed by configuration key ids, and
 * turns stored registry rows back into a request-style map. setConfigProps normalizes the
 * enable/disable words for versions 2013 and 2016, appends "_" and the version to each remaining
 * key name, looks up its id with SYMConfigUtil and collects id-to-value pairs in registryHashMap.
 * getDataObject hands that map, taken from the first array element, to SingleConfigUtil to build
 * the data object. populateConfigDetails splits stored key names back into name and version and
 * maps stored 1/0 codes back to words.
 */
package com.me.dc.configuration.api.v1.service.config;

import com.adventnet.persistence.DataAccessException;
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
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OfficeConfig implements Configuration
{
	/***** Properties of Office Config *****/
	/* Office Policy*/
	public static final String VERSION = "version";

	/* Word Policy*/
	
	public static final String WORD_ENABLE_AUTO_RECOVERY = "wordEnableAutoRecovery";

	/*Excel Policy*/
	
	public static final String EXCEL_ENABLE_AUTO_RECOVERY = "excelEnableAutoRecovery";
	public static final String EXCEL_FOLDER_AUTO_RECOVERY = "excelAutoRecoverFolder";
	public static final String EXCEL_INTERVAL_AUTO_RECOVERY = "excelAutoRecoverFolder";
	
	
	/*PowerPoint Policy*/

	public static final String POWERPOINT_ENABLE_AUTO_RECOVERY = "powerPointEnableAutoRecovery";
	public static final String POWERPOINT_FOLDER_AUTO_RECOVERY = "powerPointAutoRecoverFolder";
	public static final String POWERPOINT_INTERVAL_AUTO_RECOVERY = "powerPointAutoRecoverFolder";
	
	/**AutoSave Action**/
	public static final String WORD_AUTO_RECOVER_INTERVAL="wordAutoRecoverInterval";
	/**
	 * Used when the request has no version; it becomes the suffix of every registry key name.
	 */
	public Integer version = 2000;
	/**
	 * Filled by setConfigProps with config key id to string value and read by getDataObject.
	 */
	public HashMap registryHashMap = new HashMap() ;
	private static Logger configActionlog = Logger.getLogger("ConfigActionLogger");
	/**
	 * "1" enable, "0" disable or "2" no action; changed only for versions 2013 and 2016, and also
	 * read by populateConfigDetails.
	 */
	public String enableWordAutoRecovery="2";
	/*
	 * This method is used to add all config properties in configHashMap to registryHashMap.
	 */


	@Override
	public void setConfigProps(LinkedHashMap configHash, Properties props) throws DCAPIException
	{

		    
		try {
			// A non-numeric version throws, and the catch below reports it as missing input.
			version = configHash.get(VERSION) == null ? 2000 : Integer.parseInt(configHash.get(VERSION).toString());
			
			// Enable/disable translation happens only for these two versions; other versions pass
			// their values through as given.
			if(version==2016|| version==2013)
			{
				if((configHash.get(WORD_ENABLE_AUTO_RECOVERY)) != null)
				{
						
					enableWordAutoRecovery = getValueForEnableDisableAction(configHash, WORD_ENABLE_AUTO_RECOVERY);
				
				}
				
				if(enableWordAutoRecovery.equalsIgnoreCase("2")){
					// No action stores an empty interval, which the loop below still passes on
					// because the interval key bypasses the empty-value check.
					configHash.put(WORD_AUTO_RECOVER_INTERVAL,""); // for empty string for no action
						}
				else if(enableWordAutoRecovery.equalsIgnoreCase("0")){
					// Disabling Word auto recovery forces the interval to "0".
					configHash.put(WORD_AUTO_RECOVER_INTERVAL,"0");
						}
				
				if((configHash.get(EXCEL_ENABLE_AUTO_RECOVERY)) != null) {
										
					String enableAutoRecover = getValueForEnableDisableAction(configHash,EXCEL_ENABLE_AUTO_RECOVERY);
					// Example: "disable" becomes "0", replaces the word in the map and removes the
					// folder key; a word other than enable or disable gives "2" and removes the
					// Excel keys, so nothing is written for them.
					if(!enableAutoRecover.equals("2"))
					{			
	            		configHash.put(EXCEL_ENABLE_AUTO_RECOVERY,enableAutoRecover);
						if(enableAutoRecover.equals("0"))
						{
							configHash.remove(EXCEL_FOLDER_AUTO_RECOVERY);
							
						}
					}
					else{
						configHash.remove(EXCEL_ENABLE_AUTO_RECOVERY);
						configHash.remove(EXCEL_FOLDER_AUTO_RECOVERY);
						configHash.remove(EXCEL_FOLDER_AUTO_RECOVERY);
					}
						
				}
				if((configHash.get(POWERPOINT_ENABLE_AUTO_RECOVERY)) != null)
				{
										
					// Same handling as for Excel above, applied to the PowerPoint keys.
					String enableAutoRecover = getValueForEnableDisableAction(configHash,POWERPOINT_ENABLE_AUTO_RECOVERY);
					if(!enableAutoRecover.equals("2"))
					{		
						configHash.put(POWERPOINT_ENABLE_AUTO_RECOVERY,enableAutoRecover);
						if(enableAutoRecover.equals("0"))
						{
							configHash.remove(POWERPOINT_FOLDER_AUTO_RECOVERY);
						}
					}	
					else{
						configHash.remove(POWERPOINT_ENABLE_AUTO_RECOVERY);
						configHash.remove(POWERPOINT_FOLDER_AUTO_RECOVERY);
						configHash.remove(POWERPOINT_FOLDER_AUTO_RECOVERY);
					}
						
				}
				
			}
			
			// configHash was changed above, so the loop sees the normalized values.
			Iterator configHashItr = configHash.entrySet().iterator();
			while(configHashItr.hasNext()) {
				Map.Entry entry = (Map.Entry) configHashItr.next();
				String keyName = (String) entry.getKey();
				// The version is not written as a registry value; it only serves as the suffix.
				if(keyName.equalsIgnoreCase(VERSION)){
					continue;
				}
				// Every value other than the version must be a String, or the cast fails and the
				// whole call is reported as missing input.
				String value = (String) entry.getValue();
				if(!(keyName.equalsIgnoreCase(WORD_AUTO_RECOVER_INTERVAL))){
					if((value.equalsIgnoreCase(""))&&(value==""))
					{
						continue;
					}
					
				}
				
				// Example: "wordEnableAutoRecovery" with version 2016 is looked up as
				// "wordEnableAutoRecovery_2016".
				keyName = keyName + "_" + version;
				Integer configKeyId=SYMConfigUtil.getConfigKeyID(keyName);
				// Keys whose id lookup returns -1 are dropped without error.
				if(configKeyId != -1) {
					registryHashMap.put(configKeyId, value);
				}
			}
			
		} catch (Exception e) {
			configActionlog.log(Level.SEVERE, "Caught exception while setting Office Config Props.", e);
			// Any failure, including a parse or cast error, reaches the caller as missing input.
			throw new DCAPIException(DCAPIErrorCodes.CONFIG_FORM_INPUT_MISSING, "dc.config.errormsg.input_missing", new String[0]);
			
		}
		
	}
	
	/*
	 * This method is used to construct the registry based Configdata DO for Office configuration and return the DO.
	 */

	@Override
	public DataObject getDataObject(Configuration[] configDetails,
			DataObject dataObject) throws SyMException,DataAccessException
	{
		try {
				Row configDataRow = dataObject.getRow("ConfigData");
				Object configDataID = configDataRow.get("CONFIG_DATA_ID");
				// registryHashMap is read from configDetails[0], so that element must have gone
				// through setConfigProps.
				OfficeConfig configProps = (OfficeConfig) configDetails[0];
				SingleConfigUtil ConfigUtilObj = SingleConfigUtil.getInstance();
				// The returned data object replaces the one passed in.
				dataObject = ConfigUtilObj.createRegistrybasedConfigDataObject(dataObject, configProps.registryHashMap, configDataID);
				configActionlog.log(Level.INFO, "Config DO constructed for Office Configuration...");
				return dataObject;
			} catch (Exception ex) {
				configActionlog.log(Level.SEVERE, "Caught exception while constructing DO for Office Config.", ex);
				throw new SyMException(1001, ex);
		}
	}

	/*
	 *This method is used to return action string based on enable,disable or no action cases.
	 */
	
	private String getValueForEnableDisableAction(LinkedHashMap configHash, String propertyName) {
			String actionString;
			// An absent or unrecognized word gives "2", the no-action value; matching ignores
			// case.
			String value = "2";
			if((configHash.get(propertyName)) != null) {
				actionString = (String) configHash.get(propertyName);
				if(actionString.equalsIgnoreCase("enable"))
				{
					value = "1";
				}
				else if(actionString.equalsIgnoreCase("disable"))
				{
					value = "0";
				}
			}
			return value;
		}
	
	/*
	 *This method is used to return value string based on values like 1, 0 or others
	 */
	private String getStringValueForAction(String keyValue) {
		// Maps stored codes back to words; anything other than "1" or "0" reads back as
		// "preserveClientSettings".
		String value = "preserveClientSettings";
		if(keyValue.equals("1"))
		{
			value = "enable";
		}
		else if(keyValue.equals("0"))
		{
			value = "disable";
		}
		return value;
	}

	/*
	 * This method is used to populate config details of Office config and return configDetailsArray.
	 */
	
	@Override
	public ArrayList populateConfigDetails(DataObject configDO) throws SyMException {
			ArrayList configDetailsArray = new ArrayList();
		    try{  
	    		if(!configDO.isEmpty())
		    	{
	    			LinkedHashMap officeHash = new LinkedHashMap();
	    			// Each RegistryConfig row becomes one map entry; the version reported is the
	    			// one from the last row read, or "2000" when there are no rows.
	    			Iterator iter = configDO.getRows("RegistryConfig");
	    			String version="2000";
	    			while (iter.hasNext()) {
			    		Row regRow = (Row) iter.next();
			    		Integer keyId =(Integer) regRow.get("CONFIG_KEY_ID");
			    		String configKeyName=SYMConfigUtil.getConfigKeyName(keyId);
			    		// key names are stored as <name>_<version>
			    		String configKeyStr[] = configKeyName.split("_");
			    		// Example: "wordEnableAutoRecovery_2016" gives name
			    		// "wordEnableAutoRecovery" and version "2016".
			    		configKeyName = configKeyStr[0];
			    		version= configKeyStr[1];
			    		String keyValue = (String) regRow.get("VALUE_DATA");
			    		if((version.equalsIgnoreCase("2013") || version.equalsIgnoreCase("2016")))
			    		{
			    			if(configKeyName.equalsIgnoreCase(WORD_AUTO_RECOVER_INTERVAL))
			    			{
			    				// An empty interval reports Word as no action ("2"); the interval
			    				// itself is still added below, since this branch has no continue.
			    				if(keyValue.equalsIgnoreCase(""))
			    				{
			    					officeHash.put(WORD_ENABLE_AUTO_RECOVERY, "2");
			    				}
			    				else if(enableWordAutoRecovery.equalsIgnoreCase("0"))
			    				{
			    					// Reached only for a non-empty stored interval while this
			    					// instance's enableWordAutoRecovery field, which only
			    					// setConfigProps changes, is "0".
			    					officeHash.put(WORD_AUTO_RECOVER_INTERVAL, "0");
			    				}
			    				
			    						
			    				
			    			}
			    			if(configKeyName.equalsIgnoreCase(EXCEL_ENABLE_AUTO_RECOVERY))
			    			{
			    				
			    				// Excel and PowerPoint codes are turned back into words and skip
			    				// the plain copy below.
			    				officeHash.put(EXCEL_ENABLE_AUTO_RECOVERY,getStringValueForAction(keyValue));
			    				continue;
			    			}
			    			if(configKeyName.equalsIgnoreCase(POWERPOINT_ENABLE_AUTO_RECOVERY))
			    			{
			    				officeHash.put(POWERPOINT_ENABLE_AUTO_RECOVERY,getStringValueForAction(keyValue));
			    				continue;
			    			}
			    		}
			    		// All other keys, and every key of versions other than 2013 and 2016, are
			    		// copied with their stored string value.
			    		officeHash.put(configKeyName, keyValue);
	    			}
	    			
	    			officeHash.put(VERSION, version);
	    			configDetailsArray.add(officeHash);
		    	}
		    	return configDetailsArray;    	
		   }
		   catch(Exception exp)
		   {
			   configActionlog.log(Level.SEVERE, "Caught exception while populating config details for Office Config.", exp);
			   // Any failure while reading the rows, including a key name without "_", is wrapped
			   // with code 1002.
			   throw new  SyMException(1002, exp);		
		   }
	
	}

}
