/*
 * Checks and copies one drive-mapping entry from a request map into its fields. Both driveName and
 * action must be present. Any action other than "add" (in any case) becomes actionInt 2, and "add"
 * becomes 1. Only an add also needs drivePath. Optional keys that are absent fall back to an empty
 * string or false, so "Remove" with no drivePath yields actionInt 2 and drivePath "".
 */
package com.me.dc.configuration.api.v1.service.config;

import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;

import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DriveMappingConfigItem 
{
	//fields
	public static final String DRIVE_NAME				= "driveName";
	public static final String DRIVE_PATH				= "drivePath";
	public static final String HIDE_FROM_EXPLORER		= "hideFromExplorer";
	public static final String ACTION_TO_PERFORM		= "action";
	public static final String EXPLORER_LABEL			= "explorerLabel";
	
	/**
	 * Holds 1 for add and 2 for any other action. It stays null until setConfigProps succeeds.
	 */
	Integer actionInt; 
	String action;
	String driveName;
	String drivePath;
	boolean hideFromExplorer;
	String explorerLabel;
   
	//to log
	private static Logger configActionlog;
	
	{
		configActionlog = Logger.getLogger("ConfigActionLogger");
		action = "add";
		drivePath = "";
		explorerLabel = "";
		hideFromExplorer = false;
	}
	
	public void setConfigProps(LinkedHashMap configHash, Properties props) throws DCAPIException 
	{
		// A missing driveName or action skips straight to the else branch, which logs and throws.
		if( configHash.get(DriveMappingConfigItem.DRIVE_NAME)!=null && configHash.get(DriveMappingConfigItem.ACTION_TO_PERFORM)!=null )
		{
			// Starts at 2 so that every action except "add" ends up as 2, for example "delete" or
			// "Remove".
			actionInt	= 2;
			action		= (String) configHash.get(DriveMappingConfigItem.ACTION_TO_PERFORM);
			if(action.equalsIgnoreCase("add"))
			{
				actionInt = 1;
			}
		
			// Only an add needs a target path. Other actions may leave drivePath out.
			if( actionInt == 1 &&  configHash.get(DriveMappingConfigItem.DRIVE_PATH)==null)
			{
				configActionlog.log(Level.SEVERE,"Config Input fields missing for DriveMapping Item...");
				throw new DCAPIException(DCAPIErrorCodes.CONFIG_FORM_INPUT_MISSING,"dc.config.errormsg.input_missing");
			}
		
			driveName = (String)configHash.get(DriveMappingConfigItem.DRIVE_NAME);
			drivePath = (configHash.get(DriveMappingConfigItem.DRIVE_PATH)==null)?"":(String)configHash.get(DriveMappingConfigItem.DRIVE_PATH);
			// A non-null hideFromExplorer must be a Boolean, or the cast throws
			// ClassCastException.
			hideFromExplorer = (configHash.get(DriveMappingConfigItem.HIDE_FROM_EXPLORER)==null)?false:(Boolean)configHash.get(DriveMappingConfigItem.HIDE_FROM_EXPLORER);
			explorerLabel = (configHash.get(DriveMappingConfigItem.EXPLORER_LABEL)==null)?"":(String)configHash.get(DriveMappingConfigItem.EXPLORER_LABEL);
		}
		else
		{
			configActionlog.log(Level.SEVERE,"Config Input fields missing for DriveMapping Item...");
			throw new DCAPIException(DCAPIErrorCodes.CONFIG_FORM_INPUT_MISSING,"dc.config.errormsg.input_missing");
		}
	}
}
