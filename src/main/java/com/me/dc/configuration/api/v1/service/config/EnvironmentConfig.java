/*
 * Converts an environment-variable setting between a request map and persistence rows.
 * setConfigProps must run on each instance first: it copies the name and value out of the input
 * map. getDataObject then turns every instance in the array into an EnvVariableConfig row tied to
 * the first ConfigData row's id. populateConfigDetails reads EnvVariableConfig rows back into maps
 * keyed by the same constants, so the map shape round-trips.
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

public class EnvironmentConfig implements Configuration
{

  //fields
	public static final String VARIABLE_NAME    = "variableName";
	public static final String VALUE            = "value";
   
	//to log
	private static Logger configActionlog;
	private String variableName;
	private String value;
	
	{
		configActionlog = Logger.getLogger("ConfigActionLogger");
		// Empty defaults mean an instance whose setConfigProps was never called writes empty
		// strings as name and value.
		variableName = "";
	    value = "";
	}
	 
	@Override
	public void setConfigProps(LinkedHashMap configHash, Properties props) throws DCAPIException {
		// Both keys are required; if either is absent neither field changes and the request fails
		// with CONFIG_FORM_INPUT_MISSING. Values are cast to String, so a non-string value raises
		// ClassCastException.
		if( configHash.get(EnvironmentConfig.VARIABLE_NAME)!=null && configHash.get(EnvironmentConfig.VALUE)!=null )
		{
			variableName		= (String) configHash.get(EnvironmentConfig.VARIABLE_NAME);
		    value            	= (String) configHash.get(EnvironmentConfig.VALUE);
		}
		else
		{
			configActionlog.log(Level.SEVERE,"Environment Config Input fields missing...");
			throw new DCAPIException(DCAPIErrorCodes.CONFIG_FORM_INPUT_MISSING,"dc.config.errormsg.input_missing");
		}	
	}
			
	 @Override
	 public DataObject getDataObject(Configuration configDetails[], DataObject dataObject) throws SyMException, DataAccessException 
	 {
		 try{ 
			     // Every element must be an EnvironmentConfig; a cast or row-lookup failure is
			     // caught below and rethrown as SyMException 1001.
			     int length = configDetails.length;
			  	 for (int i = 0; i < length; i++)
			  	  {     
					 EnvironmentConfig envConfig= (EnvironmentConfig) configDetails[i];
					 // All rows share the one CONFIG_DATA_ID from the first ConfigData row, so n
					 // configs give n rows with the same parent id.
					 Row configData = dataObject.getFirstRow("ConfigData");
					 Object configDataID = configData.get("CONFIG_DATA_ID");
					 Row envRow = new Row("EnvVariableConfig");
					 envRow.set("CONFIG_DATA_ID", configDataID);
					 envRow.set("VARIABLE_NAME",envConfig.variableName);
					 envRow.set("VALUE", envConfig.value);
					 dataObject.addRow(envRow);  
			  	 }   
				 configActionlog.log(Level.INFO,"Environment Row constructed for Environment Config...");

		 }catch(Exception ex)
		  {
			  configActionlog.log(Level.SEVERE,"Caught exception while constructing DO for Environment Config.",ex);
			  throw new SyMException(1001,(Throwable)ex);
		  }
		return dataObject;
	  } 
	 
	 
	 @Override
	 public ArrayList populateConfigDetails(DataObject configDO) throws SyMException 
	 {
		 ArrayList configDetailsArray = new ArrayList();
		 try{
			 // An empty DataObject yields an empty list rather than an error.
			 if(!configDO.isEmpty()){
				 configDO.size("EnvVariableConfig");
				 Iterator iterator = configDO.getRows("EnvVariableConfig");
				  while(iterator.hasNext())
				  {
					  // A fresh map per row keeps entries independent, with name before value.
					  LinkedHashMap envHash = new LinkedHashMap();
					  Row msgRow = (Row) iterator.next();
		    		  envHash.put(EnvironmentConfig.VARIABLE_NAME,msgRow.get("VARIABLE_NAME"));
		    		  envHash.put(EnvironmentConfig.VALUE,msgRow.get("VALUE"));
		    		  configDetailsArray.add(envHash);      		  
				  }
			 }
			 return configDetailsArray;			 
		 }catch(Exception exp)
		 {
			 // Any failure while reading rows is logged and wrapped as SyMException 1002.
			 configActionlog.log(Level.SEVERE,"Caught exception while populating config details for Mac Message box Config.",exp);
			 throw new SyMException(1002,(Throwable)exp);
		 }
	 }

}
