/*
 * Converts a desktop wallpaper setting between a request map and database rows. setConfigProps
 * fills the public fields from the map, accepting only the "new" action with the http file
 * location and throwing DCAPIException for anything else. getDataObject then reads those fields
 * from the first array element and adds a DisplayConfig row and one or two
 * DisplayConfigDCFilesMapping rows to the given DataObject. populateConfigDetails goes the other
 * way, rebuilding a map from the stored rows and looking up file names, while paired helpers
 * translate labels to and from the integer codes kept in the rows.
 */
package com.me.dc.configuration.api.v1.service.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.config.ConfigurationParams;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.core.Configuration;
import com.me.dc.configuration.core.SingleConfigUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.common.api.utils.FileAccess;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WallpaperConfig implements Configuration {

	private static Logger configActionlog = Logger.getLogger("ConfigActionLogger");

	public static final String TILE = "tile";
	public static final String CENTER = "center";
	public static final String STRETCH = "stretch";
	public static final String FIT = "fit";
	public static final String FILL = "fill";
	public static final String WALLPAPER_ACTION = "wallpaperAction";
	public static final String WALLPAPER_FILE_LOCATION_TYPE = "wallpaperFileLocationType";
	public static final String WALLPAPER_FILE = "wallpaperFile";
	public static final String FILE_NAME = "fileName";
	public static final String FILE_ID = "fileID";
	public static final String WALLPAPER_FILE_PATH = "wallpaperFilePath";
	public static final String WALLPAPER_POSITION = "wallpaperPosition";
	public static final String WALLPAPER_MODIFY = "modifyWallpaper";
	public static final String LOCKSCREEN_FILE = "lockScreenFile";
	public static final String SET_SAME_IMAGE_FOR_LOCKSCREEN = "setSameImageForLockScreen";
	public static final String INPUT_MISSING = "dc.config.errormsg.input_missing";
	
	public String wallpaperActionString = "retainExistingSetting";
	/**
	 * Action code as produced by getWallpaperAction(String): 0 retain, 1 new, 2 disable.
	 */
	public Integer wallpaperAction = 0;
	/**
	 * Location code: 1 for http, 0 for networkShare.
	 */
	public Integer wallpaperFileLocationType = 1;
	/**
	 * -1 marks that no file was chosen; lockScreenFileId keeps -1 while the wallpaper image is
	 * reused for the lock screen.
	 */
	public Long wallpaperFileId = -1l;
	public Long lockScreenFileId = -1l;
	public String wallpaperFilePath = "";
	/**
	 * Position code 2 to 5 for center, stretch, fit and fill; absent, "tile" and unknown labels
	 * all give 0.
	 */
	public Integer wallpaperPosition = 0;
	public Integer wallpaperModify = 2;
	public Boolean setSameImageForLockScreen = true;
	/**
	 * Stays -1 unless an existing config data id is supplied, and getDataObject only overwrites
	 * CONFIG_DATA_ID when it differs from -1.
	 */
	public Long detailId=-1l;
	

	@Override
	public void setConfigProps (LinkedHashMap configHash, Properties props) throws DCAPIException
	{
		// An absent action becomes "retainExistingSettings", which maps to code 0 and so ends in
		// the exception at the bottom.
		wallpaperActionString = configHash.get (WALLPAPER_ACTION) == null ? "retainExistingSettings" : configHash.get (WALLPAPER_ACTION).toString ();
		wallpaperAction = this.getWallpaperAction (wallpaperActionString);
		
		// Runs before any validation, so detailId is set even when a later check throws.
		detailId =  SingleConfigUtil.getInstance().setDetailIdForConfig(configHash,props);
				

		if (wallpaperAction == 1)
		{
			if (configHash.get (WALLPAPER_FILE_LOCATION_TYPE) == null)
			{
				configActionlog.log (Level.WARNING, "Input fields missing in wallpaper  Config...");
				throw new DCAPIException (DCAPIErrorCodes.CONFIG_FORM_INPUT_MISSING, INPUT_MISSING, new String[0]);
			}
			
			// getFileLocationType maps unknown labels to 1, so only "networkShare" reaches the
			// rejecting else branch.
			wallpaperFileLocationType = this.getFileLocationType (configHash.get (WALLPAPER_FILE_LOCATION_TYPE).toString ());
			
			if (wallpaperFileLocationType == 1)
			{
				
				if (configHash.get (WALLPAPER_FILE) == null)
				{
					configActionlog.log (Level.WARNING, "Input fields missing in wallpaper  Config...");
					throw new DCAPIException (DCAPIErrorCodes.CONFIG_FORM_INPUT_MISSING, INPUT_MISSING, new String[0]);
				}
				
				LinkedHashMap wallpaperDetailsMap = (LinkedHashMap) configHash.get (WALLPAPER_FILE);
				// The entry must be a nested map holding fileID; a missing fileID makes toString
				// throw NullPointerException instead of DCAPIException.
				wallpaperFileId = Long.valueOf (wallpaperDetailsMap.get (FILE_ID).toString ());
				
				// The cast unboxes the flag, so it must be present as a Boolean; when true any
				// lock-screen file in the map is ignored.
				if(!(Boolean)configHash.get (SET_SAME_IMAGE_FOR_LOCKSCREEN))
				{
					setSameImageForLockScreen = false;
					
					if (configHash.get (LOCKSCREEN_FILE) == null)
					{
						configActionlog.log (Level.WARNING, "Input fields missing in wallpaper  Config...");
						throw new DCAPIException (DCAPIErrorCodes.CONFIG_FORM_INPUT_MISSING, INPUT_MISSING, new String[0]);
					}
					
					LinkedHashMap lockscreenDetailsMap = (LinkedHashMap) configHash.get (LOCKSCREEN_FILE);
					lockScreenFileId = Long.valueOf (lockscreenDetailsMap.get (FILE_ID).toString ());
				}

				// For example "Stretch" gives 3, while an absent position or "tile" gives 0.
				wallpaperPosition = (null == configHash.get (WALLPAPER_POSITION)) ? 0 : this.getValueForWallpaperPosition (configHash.get (WALLPAPER_POSITION).toString ());
				
			}
			else
			{
				configActionlog.log (Level.WARNING, "HTTP file upload type only supported.");
				throw new DCAPIException (DCAPIErrorCodes.CONFIG_FORM_INPUT_MISSING, INPUT_MISSING, new String[0]);
			}
		}
		else
		{
			configActionlog.log (Level.WARNING, "New Wallpaper action only supported.");
			throw new DCAPIException (DCAPIErrorCodes.CONFIG_FORM_INPUT_MISSING, INPUT_MISSING, new String[0]);
		}
	}

	@Override
	public DataObject getDataObject (Configuration[] configArray, DataObject configDO) throws SyMException, DataAccessException
	{

		try
		{
			// Only the first element is read; a wrong type fails the cast and is rethrown as
			// SyMException by the catch below.
			WallpaperConfig wallpaperConfig = (WallpaperConfig) configArray[0];
			
			Row configData = configDO.getFirstRow("ConfigData");
			//checking for edit configurations
			if(wallpaperConfig.detailId!=-1){
				configData.set("CONFIG_DATA_ID", wallpaperConfig.detailId);
			}
			
			Object configDataID = configData.get("CONFIG_DATA_ID");
			
			Integer changeWallpaper = wallpaperConfig.wallpaperAction;

			Integer wallpaperPosition = wallpaperConfig.wallpaperPosition;

			// After a successful setConfigProps the action is 1, so this holds and the rows are
			// written.
			if ((changeWallpaper != 0) || (wallpaperPosition != 0))
			{
				Row displayConfigRow = new Row ("DisplayConfig");
				displayConfigRow.set ("CONFIG_DATA_ID", configDataID);
				
				if (changeWallpaper == 1)
				{
					Integer fileLocationType = wallpaperConfig.wallpaperFileLocationType;
					
					displayConfigRow.set ("HTTP_URL_OPTION", fileLocationType);
					// Starts at 1 and drops to 0 only when a separate lock-screen row is added
					// below; populateConfigDetails reads this flag to decide whether to look up
					// that row.
					displayConfigRow.set ("SET_SAME_IMAGE_FOR_LOCKSCREEN", Integer.valueOf (1));
					
					if (fileLocationType == 1)
					{
						//add wallpaper file row
						Row displayconfigFileRow = new Row ("DisplayConfigDCFilesMapping");
						displayconfigFileRow.set ("CONFIG_DATA_ID", configDataID);
						displayconfigFileRow.set ("FILE_ID", wallpaperConfig.wallpaperFileId);
						// Both mapping rows share CONFIG_DATA_ID, so FILE_TYPE is what lets
						// getWallpaperFileObject tell the wallpaper row from the lock-screen row.
						displayconfigFileRow.set ("FILE_TYPE", ConfigurationParams.WALLPAPER_FILE);

						configDO.addRow (displayconfigFileRow);
						
						if(!wallpaperConfig.setSameImageForLockScreen)
						{
							displayConfigRow.set ("SET_SAME_IMAGE_FOR_LOCKSCREEN", Integer.valueOf (0));
							//add lockscreen file row
							displayconfigFileRow = new Row ("DisplayConfigDCFilesMapping");
							displayconfigFileRow.set ("CONFIG_DATA_ID", configDataID);
							displayconfigFileRow.set ("FILE_ID", wallpaperConfig.lockScreenFileId);
							displayconfigFileRow.set ("FILE_TYPE", ConfigurationParams.LOCKSCREEN_FILE);

							configDO.addRow (displayconfigFileRow);
						}

					}

				}
				
				displayConfigRow.set ("FILESPEC", "");
				displayConfigRow.set ("CHANGE_WALLPAPER", changeWallpaper);
				displayConfigRow.set ("WALLPAPER_POSITION", wallpaperPosition);

				configDO.addRow (displayConfigRow);

			}

		}
		catch (Exception ex)
		{
			// Any failure, such as a missing ConfigData row or a null field, surfaces as
			// SyMException with code 1001.
			configActionlog.log (Level.SEVERE, "Caught exception while constructing DO for Wallpaper Config.", ex);
			throw new SyMException (1001, ex);
		}
		return configDO;
	}

	@Override
	public ArrayList populateConfigDetails (DataObject configDO) throws SyMException, DataAccessException
	{

		// The list always holds exactly one map, which stays empty when none of the tables below
		// are present.
		ArrayList configDetailsArray = new ArrayList ();
		LinkedHashMap wallpaperHash = new LinkedHashMap ();
		configDetailsArray.add (wallpaperHash);
		// 0 is passed to the file lookup when no customer relation row exists.
		Long customerID = Long.valueOf (0);
		try
		{
			if (configDO.containsTable ("CollnToCustomerRel"))
			{
				customerID = (Long) configDO.getRow ("CollnToCustomerRel").get ("CUSTOMER_ID");
			}
			if(configDO.containsTable("ConfigData"))
			{
				Row configDataRow =  configDO.getRow("ConfigData");
				Long configDataId = Long.parseLong(configDataRow.get("CONFIG_DATA_ID").toString());
				wallpaperHash.put("detailId", configDataId);
			}
			if (configDO.containsTable ("DisplayConfig"))
			{
				Row displayRow = configDO.getRow ("DisplayConfig");
				if (displayRow != null)
				{
					// Both casts unbox, so these columns must hold non-null Integers or the catch
					// turns the failure into SyMException.
					int http = (Integer) displayRow.get ("HTTP_URL_OPTION");
					int wallpaperChangeAction = (Integer) displayRow.get ("CHANGE_WALLPAPER");
					wallpaperHash.put (WALLPAPER_ACTION, this.getWallpaperAction (wallpaperChangeAction));
					// When the location code is not 1, only the action and position keys are
					// filled.
					if (http == 1)
					{
						wallpaperHash.put (WALLPAPER_FILE_LOCATION_TYPE, this.getFileLocationType (http));
						// Defaults to true and is replaced by false below only when the stored
						// flag is 0.
						wallpaperHash.put (SET_SAME_IMAGE_FOR_LOCKSCREEN, Boolean.valueOf (true));
						LinkedHashMap fileobj = this.getWallpaperFileObject (configDO, customerID, ConfigurationParams.WALLPAPER_FILE);
						wallpaperHash.put (WALLPAPER_FILE, fileobj);
						
						int setSameImageForLockscreen = (Integer)displayRow.get ("SET_SAME_IMAGE_FOR_LOCKSCREEN");
						if (setSameImageForLockscreen == 0)
						{
							wallpaperHash.put (SET_SAME_IMAGE_FOR_LOCKSCREEN, Boolean.valueOf (false));
							fileobj = this.getWallpaperFileObject (configDO, customerID, ConfigurationParams.LOCKSCREEN_FILE);
							wallpaperHash.put (LOCKSCREEN_FILE, fileobj);
						}
					}
					// A stored 0 reads back as "retainExistingSettings", which setConfigProps
					// would map back to 0, so the position survives a round trip.
					wallpaperHash.put (WALLPAPER_POSITION, this.getValueForWallpaperPosition ((Integer) displayRow.get ("WALLPAPER_POSITION")));

				}

			}

		}
		catch (Exception ex)
		{
			configActionlog.log (Level.SEVERE, "Caught exception while populating config details for wallpaper Config.", ex);
			throw new SyMException (1001, ex);
		}

		return configDetailsArray;
	}

	/**
	 * Selects the mapping row of the given FILE_TYPE from configDO, fetches that file's details
	 * for the customer under "Configurations", and returns a map keyed fileID and fileName, the
	 * same shape setConfigProps reads.
	 */
	private LinkedHashMap getWallpaperFileObject (DataObject configDO, Long customerID, Integer fileType) throws DataAccessException, APIException
	{
		// 0 is the equality comparator
		Criteria criteria = new Criteria (Column.getColumn ("DisplayConfigDCFilesMapping", "FILE_TYPE"), fileType, QueryConstants.EQUAL);
		Row wallpaperFileRow = configDO.getRow ("DisplayConfigDCFilesMapping", criteria);
		Long fileId = (Long) wallpaperFileRow.get ("FILE_ID");
		DataObject fileDO = new FileAccess ().getFileDetailsDO (fileId, customerID, "Configurations");
		String fileName = (String) fileDO.getFirstValue ("DCFiles", "FILE_NAME");
		LinkedHashMap fileObj = new LinkedHashMap ();
		fileObj.put (FILE_ID, fileId);
		fileObj.put (FILE_NAME, fileName);
		return fileObj;
	}

	/**
	 * Case-insensitive: "disable" gives 2, "new" gives 1 and any other label gives 0; a null label
	 * throws NullPointerException.
	 */
	public Integer getWallpaperAction (String action)
	{
		Integer value = 0;
		if (action.equalsIgnoreCase ("disable"))
		{
			value = 2;
		}
		else if(action.equalsIgnoreCase ("new"))
		{
			value = 1;
		}

		return value;
	}

	/**
	 * Inverse of the method above; every code other than 1 or 2 yields "retainExistingSettings",
	 * and a null value throws on unboxing.
	 */
	public String getWallpaperAction (Integer value)
	{
		String action = "retainExistingSettings";
		if (value == 2)
		{
			action = "disable";
		}
		else if(value == 1)
		{
			action = "new";
		}
		return action;
	}

	/**
	 * Case-insensitive; both "http" and unrecognised labels give 1, and only "networkShare" gives
	 * 0.
	 */
	public Integer getFileLocationType (String fileType)
	{
		Integer value = 1;
		if (fileType.equalsIgnoreCase ("http"))
		{
			value = 1;
		}
		else if (fileType.equalsIgnoreCase ("networkShare"))
		{
			value = 0;
		}

		return value;
	}

	/**
	 * Inverse mapping; every code other than 0 yields "http".
	 */
	public String getFileLocationType (Integer value)
	{
		String fileType = "http";
		if (value == 1)
		{
			fileType = "http";
		}
		else if(value == 0)
		{
			fileType = "networkShare";
		}
		return fileType;
	}

	/**
	 * Case-insensitive; TILE has no branch, so it and unknown labels give 0, and code 1 is never
	 * produced.
	 */
	public Integer getValueForWallpaperPosition (String position)
	{

		Integer value = 0;
		if (position.equalsIgnoreCase (CENTER))
		{
			value = 2;
		}
		else if(position.equalsIgnoreCase(STRETCH))
		{
			value = 3;
		}else if(position.equalsIgnoreCase(FIT))
		{
			value = 4;
		}else if(position.equalsIgnoreCase(FILL))
		{
			value = 5;
		}

		return value;
	}

	/**
	 * Inverse mapping; codes 0, 1 and anything above 5 all yield "retainExistingSettings".
	 */
	public String getValueForWallpaperPosition (Integer value)
	{
		String position="retainExistingSettings";
		if (value == 2)
		{
			position = CENTER;
		}
		else if(value==3)
		{
			position = STRETCH;
		}
		else if(value==4)
		{
			position = FIT;
		}
		else if(value==5)
		{
			position = FILL;
		}
		return position;
	}

}
