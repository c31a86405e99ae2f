/*
 * Parses one browser preference change from a request map and builds a BrowserConfigParams row
 * from it. setConfigProps must run first, because getRow reads the operation, dataType,
 * preferenceName and value it sets. An absent or "add" operation becomes operation 1, and any
 * other text becomes 2. Only an add requires a data type and a value. A removal row gets an empty
 * FF_VALUES and no value type.
 */
package com.me.dc.configuration.api.v1.service.config;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FirefoxConfigurationEditor 
{

	public static final String OPERATION 			= "operation";
	public static final String PREFERENCE_NAME 		= "preferenceName";
	public static final String DATA_TYPE 			= "dataType";
	public static final String VALUE 				= "value";
	
	//MAPPED FIELDS
	public String operationString;
	public String preferenceName;
	public String dataTypeString;
	public String value;
	
	//OBJECTS
	public Integer operation; 
	/**
	 * Holds 0 for boolean, 1 for integer and 2 for any other type name, for example "string"
	 * becomes 2.
	 */
	public Integer dataType;
	
	{
		operationString 	= "";
		preferenceName 		= "";
		dataTypeString 		= "Boolean";
		value 				= "false";
		operation 			= 1;
		dataType 			= 0;
	}
	
	private static Logger configActionLog = Logger.getLogger("ConfigActionLogger");
	
	public void setConfigProps(LinkedHashMap configHash, Properties props) throws DCAPIException 
	{
		// A missing operation counts as "add", so a bare preferenceName becomes an add that still
		// needs dataType and value.
		operationString				= (configHash.get(FirefoxConfigurationEditor.OPERATION)==null)		?"add"	:(String)configHash.get(FirefoxConfigurationEditor.OPERATION);
		if(operationString.equalsIgnoreCase("add"))
		{
			operation = 1;
		}		
		else
		{
			operation = 2;
		}
		
		preferenceName 				= (configHash.get(FirefoxConfigurationEditor.PREFERENCE_NAME)==null)?""		:(String)configHash.get(FirefoxConfigurationEditor.PREFERENCE_NAME);
		// Only adds are checked for dataType and value. Other operations keep the initializer
		// defaults.
		if(operation == 1 )
		{
			if(configHash.get(FirefoxConfigurationEditor.DATA_TYPE)==null)
			{
				configActionLog.log(Level.SEVERE,"Input fields missing in FirefoxConfiguration Editor...");
				throw new DCAPIException(DCAPIErrorCodes.CONFIG_FORM_INPUT_MISSING,"dc.config.errormsg.input_missing");
			}
			dataTypeString			= (String)configHash.get(FirefoxConfigurationEditor.DATA_TYPE);
			
			// Matching ignores case, so "Boolean" and "BOOLEAN" both give 0.
			if(dataTypeString.equalsIgnoreCase("boolean"))
			{
				dataType = 0;
			}
			else if(dataTypeString.equalsIgnoreCase("integer"))
			{
				dataType = 1;
			}
			else 
			{
				dataType = 2;
			}
			if(configHash.get(FirefoxConfigurationEditor.VALUE)==null)
			{
				configActionLog.log(Level.SEVERE,"Input fields missing in FirefoxConfiguration Editor...");
				throw new DCAPIException(DCAPIErrorCodes.CONFIG_FORM_INPUT_MISSING,"dc.config.errormsg.input_missing");
			}
			// A non-String value, such as a JSON number, makes this cast throw ClassCastException.
			value						= (String)configHash.get(FirefoxConfigurationEditor.VALUE);
			
		}
	}
    	
	public Row getRow( Object configDataId) throws SyMException,DataAccessException
	{
		Row firefoxParamsRow 					= new Row("BrowserConfigParams");
		firefoxParamsRow.set("CONFIG_DATA_ID",			configDataId);		
		firefoxParamsRow.set("FF_OPERATION",			operation);
		firefoxParamsRow.set("FF_KEY",					preferenceName);
		// Only an add writes FF_VALUE_TYPE. Any other operation gets an empty FF_VALUES instead.
		if(operation == 1)
		{
			firefoxParamsRow.set("FF_VALUE_TYPE",			dataType);
			firefoxParamsRow.set("FF_VALUES",				value);
		}
		else
		{
			firefoxParamsRow.set("FF_VALUES",				"");
		}
		return firefoxParamsRow;
	}
}
