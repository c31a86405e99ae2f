/*
 * Turns a message-box request map into one MessageBoxConfig table row, and turns such a row back
 * into a request-style map. setConfigProps runs first: it validates the input, converts the style
 * and operation words into stored integer codes and fills the instance fields. getDataObject then
 * reads those fields from the first element of the array it is given and appends the row to a data
 * object that already holds a ConfigData row. populateConfigDetails runs the reverse path, mapping
 * stored codes back to words and stored expiry seconds back to a date string.
 */
package com.me.dc.configuration.api.v1.service.config;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.start.util.DateTime;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.core.Configuration;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

	public class MessageBoxConfig implements Configuration
	{
		//Properties of MessageBoxConfig	
		
		//message box properties
		public static final String	MSG_TITLE           		= "msgTitle";
		public static final String	MSG_CONTENT 				= "msgContent";
		public static final String	MSG_STYLE		    		= "msgStyle";
		public static final String	MSG_TIMEOUT 				= "msgTimeout";
		public static final String	MSG_OPERATION				= "msgOperation";
		public static final String  MSG_EXEC_TYPE 				= "msgExecType";
		public static final String  MSG_EXEC_COUNT 				= "msgExecCount";
		public static final String  MSG_EXEC_EXPTIME 				= "msgExecExpTime";	
		
		//Message style
		public static final String	ERROR 						= "error";
		public static final String	INFO 						= "info";
		public static final String	WARNING 					= "warning";
		
		//Message operation
		public static final String	CREATE 						= "create";
		public static final String	DELETE						= "delete";
		public static final String	DELETEALL 					= "deleteAll";
		private static Logger configActionlog = Logger.getLogger("ConfigActionLogger");
		
		
		/**
		 * Set only by setConfigProps: "logon" when the config type is User, ignoring case,
		 * otherwise "startup".
		 */
		private String invocationSchedule;
		/**
		 * Numeric style code written to MSG_STYLE, derived from msgStyle and the platform by
		 * getStyleType.
		 */
		private Integer msgStyleInt  =0;
		/**
		 * Numeric operation code written to MSG_OPERATION: 1 create, 2 delete, 3 deleteAll.
		 */
		private Integer msgOperationInt=1;
		private String msgTitle="";
		private String msgContent="";
		private String msgStyle="error";
		private Integer msgTimeout=30;
		private String msgOperation="create";
		/**
		 * Execution type 2 uses msgExecCount and type 3 uses msgExecExpTime; any other value
		 * leaves count 0 and expiry "0".
		 */
		private Integer msgExecType=1;
		/**
		 * Expiry as the input date string in the "dd MMM yyyy, HH:mm:ss" form; "0" means none.
		 */
		private String msgExecExpTime="0";
		private Integer msgExecCount=1;
	
	/* Method to set configuration properties from configHashMap and properties map*/
	@Override
	public void setConfigProps(LinkedHashMap configHash, Properties configProps)throws DCAPIException 
	{
		Boolean isValid = true;
		// A missing operation fails at once, before any field changes; later checks only clear
		// isValid, so every field is assigned before the single throw at the end.
		if(configHash.get(MSG_OPERATION)==null)
		{
		configActionlog.log(Level.SEVERE, "Config Input fields missing in  MessageBox Config...");
		throw new DCAPIException(DCAPIErrorCodes.CONFIG_FORM_INPUT_MISSING, "dc.config.errormsg.input_missing", new String[0]);
		}
		this.msgOperation = (String)configHash.get(MSG_OPERATION);
		if(msgOperation.equalsIgnoreCase(CREATE))
			{
			 // Only a create needs title, content and style; delete and deleteAll may leave them
			 // out.
			 if(configHash.get(MSG_TITLE)==null ||  configHash.get(MSG_CONTENT)==null || configHash.get(MSG_STYLE)==null)
			 {
					isValid = false;
			 }
				  
		}
		// An operation word that matches none of create, delete or deleteAll still maps to 1.
		msgOperationInt =getOperationType(msgOperation);
		// A missing title or content becomes a single space rather than an empty string, and a
		// missing style falls back to info.
		msgTitle=(configHash.get(MSG_TITLE)==null) ? " " : (String)configHash.get(MSG_TITLE);
		msgContent=(configHash.get(MSG_CONTENT)==null) ? " " : (String)configHash.get(MSG_CONTENT);
		msgStyle=(configHash.get(MSG_STYLE)==null) ? INFO : (String)configHash.get(MSG_STYLE);
		// configProps must carry "platform" and "configType"; a missing or non-numeric platform
		// fails here with an unchecked exception, not a DCAPIException.
		int platform = Integer.parseInt(configProps.get("platform").toString());
		// Example: "warning" gives 48 on platform 1 and 2 on any other platform.
		msgStyleInt=getStyleType(msgStyle,platform);
		// The timeout defaults to 30 when absent; a non-numeric value throws
		// NumberFormatException.
		msgTimeout = (configHash.get(MSG_TIMEOUT) == null) ? 30 : Integer.parseInt(configHash.get(MSG_TIMEOUT).toString());
		String configType = (String)configProps.get("configType");
		invocationSchedule="startup";
		if(configType.equalsIgnoreCase("User")){
		    invocationSchedule="logon";
		}
	    msgExecType=(configHash.get(MSG_EXEC_TYPE)==null) ? 1: Integer.parseInt(configHash.get(MSG_EXEC_TYPE).toString());
	    // Count and expiry are reset on every call, so values from an earlier call do not survive
	    // a change of type.
	    msgExecCount=0;
	    msgExecExpTime="0";
		if(msgExecType==2){
		    // Type 2 with no count stores 0.
		    msgExecCount=(configHash.get(MSG_EXEC_COUNT)==null) ? 0 : Integer.parseInt(configHash.get(MSG_EXEC_COUNT).toString());
		}
		else if(msgExecType==3){
		    if(configHash.get(MSG_EXEC_EXPTIME) != null){
			msgExecExpTime=(String)configHash.get(MSG_EXEC_EXPTIME);
		    } 
		    else{
			// Type 3 is the only case where the expiry is required.
			isValid=false;
		    }
		}
		// When this throws, the fields above already hold the new input.
		if(!isValid)
		 {
			 	configActionlog.log(Level.SEVERE, "Config Input fields missing in  MessageBox Config...");
				throw new DCAPIException(DCAPIErrorCodes.CONFIG_FORM_INPUT_MISSING, "dc.config.errormsg.input_missing", new String[0]);
		 }
		
	}
	
	/* Method to set configuration metadata to MessageBoxConfig table & return the DO */
	 @Override
	    public DataObject getDataObject(Configuration[] configDetails,DataObject dataObject) throws SyMException
	    {
	    	
	    	try {
	    		// Values come from configDetails[0], not from this instance, so that element must
	    		// have gone through setConfigProps.
	    		MessageBoxConfig msgConfig = (MessageBoxConfig)configDetails[0];   	   
				// The data object must already hold a ConfigData row; its id links the new row to
				// it.
				Row configData = dataObject.getFirstRow("ConfigData");
				Object configDataID = configData.get("CONFIG_DATA_ID");
				configActionlog.log(Level.FINEST, "Constructing config DO for configData with ID {0}", new Object[]{configDataID});
				Row msgBoxRow = new Row("MessageBoxConfig");
				msgBoxRow.set("CONFIG_DATA_ID", configDataID);
				msgBoxRow.set("MSG_CONTENT", msgConfig.msgContent);
				msgBoxRow.set("INVOCATION_SCHEDULE", msgConfig.invocationSchedule);
				msgBoxRow.set("MSG_EXEC_COUNT", msgConfig.msgExecCount);
				msgBoxRow.set("MSG_EXEC_TYPE" , msgConfig.msgExecType);
				msgBoxRow.set("MSG_OPERATION" , msgConfig.msgOperationInt);
				msgBoxRow.set("MSG_STYLE" , msgConfig.msgStyleInt);
				msgBoxRow.set("MSG_TIMEOUT" , msgConfig.msgTimeout);
			    msgBoxRow.set("MSG_TITLE" , msgConfig.msgTitle);
			String expTime= msgConfig.msgExecExpTime;
			Long dt= 0l;
			// "0" or an empty string leaves MSG_EXEC_EXP_TIME unset on the row.
			if(expTime!=null)
				{		if(!(expTime.equals("0")||expTime.equals("")))
					{
						// stored in seconds
						long dattim= DateTime.dateInLong(expTime,"dd MMM yyyy, HH:mm:ss");
						// Example: a date parsed to 1700000000000 ms is stored as 1700000000;
						// populateConfigDetails multiplies by 1000 again.
						dattim = dattim / 1000;
						dt=dattim;
						msgBoxRow.set("MSG_EXEC_EXP_TIME" ,dt);
					}
				}
				dataObject.addRow(msgBoxRow);
				configActionlog.log(Level.INFO, "Mac MessageBox Row constructed for Messagebox Config...");
				return dataObject;
			} catch (DataAccessException ex) {
				configActionlog.log(Level.SEVERE, "Caught exception while constructing DO for MessageBox Config.", ex);
				// Only DataAccessException is wrapped here; other runtime failures propagate
				// unchanged.
				throw new SyMException(1001, ex);
		}
	    	 
	    }
	 
	 /* Method to populate config details of Messagebox config and return configDetailsArray*/
	@Override
	public ArrayList populateConfigDetails(DataObject configDO) throws SyMException {
			ArrayList configDetailsArray = new ArrayList();
		    try{  
		       // An empty data object yields an empty list rather than an error.
		       if(!configDO.isEmpty())
		       {
		    	   
		    		LinkedHashMap msgBoxHash = new LinkedHashMap();
		    		Row msgRow = configDO.getRow("MessageBoxConfig");
		    		msgBoxHash.put(MSG_TITLE, msgRow.get("MSG_TITLE"));
		    		msgBoxHash.put(MSG_CONTENT, msgRow.get("MSG_CONTENT"));
		    		int msgStyle =  Integer.parseInt(msgRow.get("MSG_STYLE").toString());
		    		// Example: a stored 48 or 2 both read back as "warning"; unrecognized codes
		    		// read back as "info".
		    		msgBoxHash.put(MSG_STYLE,  getStyleTypeString(msgStyle));
		    		msgBoxHash.put(MSG_TIMEOUT, msgRow.get("MSG_TIMEOUT") );
		    		int msgOperation =Integer.parseInt(msgRow.get("MSG_OPERATION").toString());
		    		msgBoxHash.put(MSG_OPERATION, getOperationString(msgOperation) );
		    		msgBoxHash.put(MSG_EXEC_TYPE, msgRow.get("MSG_EXEC_TYPE") );
		    		msgBoxHash.put(MSG_EXEC_COUNT, msgRow.get("MSG_EXEC_COUNT") );
		    		long datetime= (Long) msgRow.get("MSG_EXEC_EXP_TIME");
		    		String dateTime="";
		    		// A stored 0 means no expiry and puts an empty string in the map.
		    		if(datetime != 0)
		    		{
		    			datetime = datetime * 1000 ;
		    			dateTime =DateTime.longdateToString(datetime , "dd MMM yyyy, HH:mm:ss");
		    		}
		    		
		    		msgBoxHash.put(MSG_EXEC_EXPTIME, dateTime );
		    		configDetailsArray.add(msgBoxHash);
		    }	
			return configDetailsArray;
		    }
			catch(Exception exp)
			{
				configActionlog.log(Level.SEVERE, "Caught exception while populating config details for Message box Config.", exp);		
				// The caught exception itself is passed on.
				throw new  SyMException(1002, exp);
			}
		}
			//This method is used to convert style code to corresponding string value
		    private String getStyleTypeString(int style)
		    {    	
		    	// Each pair holds the other-platform and platform-1 codes written by getStyleType,
		    	// so either value reads back as the same word.
		    	String styleType="info";
		    	if(style ==1 || style ==64)
				{
					styleType="info";
				}
				else if(style ==2 || style ==48)
				{
					styleType="warning";
				}
				else if(style ==0 || style ==16)
				{
					styleType="error";
				}   
				return styleType;
		    }
		    
		  //This method is used to convert String style to corresponding style code; platform 1 uses its own codes
		    private Integer getStyleType(String stringValue,int platform)
		    {
		    	// Matching ignores case; an unknown word keeps 1, the other-platform info code,
		    	// even on platform 1.
		    	Integer styleType =1 ;
		    	if(stringValue.equalsIgnoreCase("info"))
		    	{    		
		    		styleType =1;
		    		if(platform==1)
		    		{
		    			styleType =64;
		    		}
		    	}
		    	else if(stringValue.equalsIgnoreCase("warning"))
		    	{    		
		    		styleType =2;
		    		if(platform==1)
		    		{
		    			styleType =48;
		    		}
		    	}
		    	else if(stringValue.equalsIgnoreCase("error"))
		    	{    		
		    		styleType =0;
		    		if(platform==1)
		    		{
		    			styleType =16;
		    		}
		    	} 	
		    	return styleType;
		    } 
		    
		  //This method is used to convert  operation to corresponding   string value
		    private String getOperationString(int oprn)
		    {    	
		    	// Inverse of getOperationType; unknown codes read back as "create".
		    	String oprnType="create";
		    	if(oprn == 1)
				{
					oprnType="create";
				}
				else if(oprn == 2)
				{
					oprnType="delete";
				}
				else if(oprn == 3)
				{
					oprnType="deleteAll";
				}
				   
				return oprnType;
		    }
		    
		  //This method is used to convert String operation to corresponding int value
		    private Integer getOperationType(String stringValue)
		    {
		    	Integer opnType =1 ;
		    	if(stringValue.equalsIgnoreCase("create"))
		    	{    		
		    		opnType =1;
		    		
		    	}
		    	else if(stringValue.equalsIgnoreCase("delete"))
		    	{    		
		    		opnType =2;
		    		
		    		
		    	}
		    	else if(stringValue.equalsIgnoreCase("deleteAll"))
		    	{    		
		    		opnType =3;
		    			
		    	} 	
		    	return opnType;
		    } 
		    
		    
		
		}
