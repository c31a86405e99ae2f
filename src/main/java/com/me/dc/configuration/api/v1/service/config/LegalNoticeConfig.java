/*
 * Translates a legal-notice setting between form fields and two RegistryConfig rows, one for the
 * title key and one for the message key. setConfigProps decides from the "action" field whether
 * the notice is created or removed. getDataObject writes both rows from the first configuration
 * only. populateConfigDetails folds every stored row back into a single map.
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
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LegalNoticeConfig implements Configuration 
{   
	private static Logger configActionlog = Logger.getLogger("ConfigActionLogger");

	public static final String ACTION = "action";
	public static final String TITLE = "title";
	public static final String MESSAGE = "message";
	/**
	 * These keys identify the title row and the message row. The read-back path tells the two rows
	 * apart only by them.
	 */
	public static final Integer TITLEKEY = 113001;
	public static final Integer MESSAGEKEY = 113002;

	private String actionString = "create";
	private String title = "";
	private String message = "";
	private Boolean removeNotice = false;


	public void setConfigProps(LinkedHashMap configHash,Properties props) throws DCAPIException
	{
		actionString = configHash.get(ACTION) == null ? "create" : (String)configHash.get(ACTION);
		// Only "create", in any case, keeps the notice. Any other action, such as "remove",
		// removes it, and then title and message are not required.
		if(actionString.equalsIgnoreCase("create")){
			removeNotice = false;
		}
		else{
			removeNotice = true;
		}
		
		if(!removeNotice){
			// At least one of title or message must be present. The missing one is stored as "--".
			if(configHash.get(TITLE) == null && configHash.get(MESSAGE) == null) {
				configActionlog.log(Level.SEVERE, "input field missing while setting legal notice Config Props.");
				throw new DCAPIException(DCAPIErrorCodes.CONFIG_FORM_INPUT_MISSING, "dc.config.errormsg.input_missing", new String[]{});
			}
			title = configHash.get(TITLE) == null ? "--" : (String)configHash.get(TITLE);
			message = configHash.get(MESSAGE) == null ? "--" : (String)configHash.get(MESSAGE);
		}
	}

	public DataObject getDataObject(Configuration[] configDetails, DataObject dataObject) throws SyMException, DataAccessException 
	{
		try
		{
			// Only the first configuration is used, even if more are passed.
			LegalNoticeConfig legalNoticeConfig = (LegalNoticeConfig)configDetails[0];
			Row configData  = dataObject.getFirstRow("ConfigData");
			Object configDataID = configData.get("CONFIG_DATA_ID");
			Row regRow = new Row("RegistryConfig");
			regRow.set("CONFIG_DATA_ID", configDataID);
			if(!legalNoticeConfig.removeNotice){
				regRow.set("CONFIG_KEY_ID", TITLEKEY);
				regRow.set("REG_ACTION", 1);
				regRow.set("VALUE_DATA", legalNoticeConfig.title);
			}
			else{
				regRow.set("CONFIG_KEY_ID", TITLEKEY);
				// REG_ACTION 0 marks removal, and the value is fixed to "--" because the text no
				// longer matters.
				regRow.set("REG_ACTION", 0);
				regRow.set("VALUE_DATA", "--");
			}
			dataObject.addRow(regRow);

			regRow = new Row("RegistryConfig");
			regRow.set("CONFIG_DATA_ID", configDataID);
			if(!legalNoticeConfig.removeNotice){
				regRow.set("CONFIG_KEY_ID", MESSAGEKEY);
				regRow.set("REG_ACTION", 1);
				regRow.set("VALUE_DATA", legalNoticeConfig.message);
			}
			else{
				regRow.set("CONFIG_KEY_ID", MESSAGEKEY);
				regRow.set("REG_ACTION", 0);
				regRow.set("VALUE_DATA", "--");
			}
			dataObject.addRow(regRow);			
			return dataObject;
		}
		catch(Exception ex)
		{
			configActionlog.log(Level.SEVERE,"Caught exception while constructing DO for Legal Notice Config.",ex);
			throw new SyMException(1001, ex);
		}
	}

	public ArrayList populateConfigDetails(DataObject configDO) throws SyMException 
	{
		ArrayList configDetailsArray = new ArrayList();
		try
		{
			// An empty DataObject yields an empty list rather than a map with defaults.
			if(!configDO.isEmpty()){
				LinkedHashMap legalHash = new LinkedHashMap();
				Iterator iter = configDO.getRows("RegistryConfig");
				while(iter.hasNext()){
					Row legalRow = (Row)iter.next();
					Integer action = (Integer) legalRow.get("REG_ACTION");
					// All rows feed one map, so the action set by the last row visited wins. Title
					// and message are filled only from rows with REG_ACTION 1.
					if(action == 1){
						legalHash.put(ACTION, "create");
						Integer configKeyId = (Integer) legalRow.get("CONFIG_KEY_ID");
						if(configKeyId.equals(TITLEKEY)){
							legalHash.put(TITLE, legalRow.get("VALUE_DATA"));
						}
						else if(configKeyId.equals(MESSAGEKEY)){
							legalHash.put(MESSAGE, legalRow.get("VALUE_DATA"));
						}
					}
					else{
						legalHash.put(ACTION, "remove");
					}
				}
				configDetailsArray.add(legalHash);			
			}
		}
		catch(Exception ex)
		{
			configActionlog.log(Level.SEVERE,"Caught exception while constructing DO for Legal Notice Config.",ex);
			throw new SyMException(1001, ex);
		}
		return configDetailsArray;
	}

}
