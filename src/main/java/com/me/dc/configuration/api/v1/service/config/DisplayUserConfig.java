package com.me.dc.configuration.api.v1.service.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.config.ConfigurationParams;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.configurations.SYMConfigUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.core.Configuration;
import com.me.dc.configuration.core.SingleConfigUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.ems.framework.common.api.utils.FileAccess;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Fields hold the state parsed by setConfigProps; getDataObject reads them from the instance
 * passed in its array, not necessarily from this one.
 */
public class DisplayUserConfig implements Configuration{
	/**
	 * Shared by all instances; it gets WARNING entries for missing input and SEVERE entries for
	 * wrapped exceptions.
	 */
	private static Logger configActionlog = Logger.getLogger("ConfigActionLogger");
	/**
	 * Wallpaper position names: getValueForWallpaperPosition maps tile, center, stretch, fit and
	 * fill to 1 through 5, and anything else to 0.
	 */
	public static final String TILE = "tile";
	public static final String CENTER = "center";
	public static final String STRETCH = "stretch";
	public static final String FIT = "fit";
	public static final String FILL = "fill";
	
	/**
	 * Keys into the request map; populateConfigDetails writes the same literal strings, so its
	 * output can be fed back into setConfigProps.
	 */
	public static final String WALLPAPER_ACTION = "wallpaperAction";
	public static final String WALLPAPER_FILE_LOCATION_TYPE = "wallpaperFileLocationType";
	public static final String WALLPAPER_FILE = "wallpaperFile";
	/**
	 * The name and id keys are read from the nested file map, not the top-level map, so sharing
	 * literals with the screensaver keys causes no clash.
	 */
	public static final String WALLPAPER_FILE_NAME = "fileName";
	public static final String WALLPAPER_FILE_ID = "fileID";
	public static final String WALLPAPER_FILE_PATH = "wallpaperFilePath";
	public static final String WALLPAPER_POSITION = "wallpaperPosition";
	public static final String WALLPAPER_MODIFY = "modifyWallpaper";
	/**
	 * The key is used exactly as spelled, and populateConfigDetails writes the same literal when
	 * it rebuilds the map.
	 */
	public static final String SCREENSAVER_ACTION = "screenaverAction";
	public static final String SCREENSAVER_FILE_LOCATION_TYPE = "screensaverFileLocationType";
	public static final String SCREENSAVER_FILE = "screensaverFile";
	public static final String SCREENSAVER_FILE_NAME = "fileName";
	public static final String SCREENSAVER_FILE_ID = "fileID";
	public static final String SCREENSAVER_FILE_PATH = "screensaverFilePath";
	public static final String SCREENSAVER_MODIFY = "modifyScreensaver";
	public static final String SCREENSAVER_WAIT_TIME = "screensaverWaitTime";
	public static final String SCREENSAVER_SHOW_LOGON_SCREEN = "screensaverShowLogonScreen";
	public static final String MY_COMPUTER = "myComputerIcon";
	public static final String MY_NETWORK_PLACES = "myNetworkPlacesIcon";
	public static final String FONT_DPI = "fontDPI";
	public static final String WELCOME_SCREEN = "disableWindowsWelcomeScreen";
	public static final String MOUSE_TIPS_SCREEN = "disableIntelliMouseTipScreen";
	public static final String MY_DOCUMENTS = "disableMyDocumentsIcon";
	
	/**
	 * Raw action string from the request; wallpaperAction holds its code: 0 retain, 1 new, 2
	 * disable.
	 */
	public String wallpaperActionString="retainExistingSetting";
	public Integer wallpaperAction = 0;	//none by default
	
	/**
	 * 1 means the file comes from the file repository by id; 0 means a network share path.
	 */
	public Integer wallpaperFileLocationType = 1;	//HTTP by default
	
	//fileID if the [wallpaperFileLocationType] is HTTP
	public Long wallpaperFileId= -1L;

	//wallpaperFilePath if the [wallpaperFileLocationType] is network share
	public String wallpaperFilePath = "";
	
	/**
	 * Position code from 0 to 5, with 0 meaning the current position is kept.
	 */
	public Integer wallpaperPosition = 0;	//retain current setting by default
	
	/**
	 * Code mapping used by getValueForModifyPermission: "yes" 0, "no" 1, anything else 2.
	 */
	public Integer wallpaperModify  = 2;//Not Configured by default


	
	
	//Screensaver Settings
	public String screensaverActionString="retainExistingSetting";
	/**
	 * Same codes as wallpaperAction: 0 retain, 1 new, 2 disable.
	 */
	public Integer screensaverAction = 0;	//none by default
	
	/**
	 * Same codes as wallpaperFileLocationType: 1 repository file, 0 network share.
	 */
	public Integer screensaverFileLocationType = 1;	//HTTP by default
	
	//fileID if the [screensaverFileLocationType] is HTTP
	public Long screensaverFileId = -1L;

	//screensaverFilePath if the [screensaverFileLocationType] is network share
	public String screensaverFilePath = "";
	
	
	/**
	 * Minutes or units as given by the client; 0 is read back as "retainExistingSettings", and any
	 * positive value comes back as its decimal string.
	 */
	public Integer screensaverWaitTime = 0;	//retain current setting by default
	
	/**
	 * Code mapping from getValueForSSaverLogon: "yes" 1, "no" 0, anything else 2, which is the
	 * reverse of the modify-permission codes.
	 */
	public Integer screensaverShowLogonScreen = 2;	//retain current setting by default
	
	/**
	 * Same codes as wallpaperModify: "yes" 0, "no" 1, otherwise 2.
	 */
	public Integer screensaverModify = 2;	//Not Configured by default
	
	
	
	//Display user Settings
	public String myComputerIcon = "";
	
	/**
	 * Both icon strings are written as RegistryConfig value data on every save, even when empty.
	 */
	public String myNetworkPlacesIcon = "";
	
	/**
	 * Each of these flags adds a registry row only when true; on read-back, the mere presence of
	 * its registry property sets it to TRUE.
	 */
	public Boolean disableWindowsWelcomeScreen = false;
	
	public Boolean disableIntelliMouseTipScreen = false;
	
	public Boolean disableMyDocumentsIcon = false;
	
	/**
	 * A nonzero value on its own is enough to make addDisplayConfigRowToDO emit a DisplayConfig
	 * row.
	 */
	public Integer fontDPI = 0;

	//ConfigDataId for edit mode, -1 otherwise
	public Long detailId=-1L;
	
	
	/**
	 * Fills every field from the map in a fixed order: first the wallpaper fields, then the
	 * screensaver fields, then the icons and flags. Missing optional keys fall back to defaults. A
	 * missing required key for a "new" action throws DCAPIException. A non-numeric fontDPI or
	 * fileID throws NumberFormatException, and a flag value that is not a Boolean throws
	 * ClassCastException; neither of these is wrapped.
	 */
	@Override
	public void setConfigProps(LinkedHashMap configHash, Properties props) throws DCAPIException {
		
		// With the key absent, "retainExistingSettings" matches neither "disable" nor "new", so
		// the action code becomes 0.
		this.wallpaperActionString = configHash.get(DisplayUserConfig.WALLPAPER_ACTION) == null ? "retainExistingSettings" : configHash.get(DisplayUserConfig.WALLPAPER_ACTION).toString();
		this.wallpaperAction = getWallpaperScreenSaverAction(this.wallpaperActionString);
		
		// getDataObject uses this id to overwrite CONFIG_DATA_ID whenever it is not -1.
		this.detailId = SingleConfigUtil.getInstance().setDetailIdForConfig(configHash, props);
		
		// From JSON object
		if (this.wallpaperAction == 1) {// Set new one
			if (configHash.get(DisplayUserConfig.WALLPAPER_FILE_LOCATION_TYPE) == null) {
				configActionlog.log(Level.WARNING, "Input fields missing in DisplayUser  Config...");
				throw new DCAPIException(DCAPIErrorCodes.CONFIG_FORM_INPUT_MISSING, "dc.config.errormsg.input_missing",
						new String[] {});
			}
			// Any string other than "networkShare", case-insensitive, yields 1, so only that exact
			// word selects the path branch.
			this.wallpaperFileLocationType = getFileLocationType(configHash.get(DisplayUserConfig.WALLPAPER_FILE_LOCATION_TYPE).toString());

			// Repository file: the id is read from the nested fileID entry of the wallpaperFile
			// map.
			if (this.wallpaperFileLocationType == 1) {// media file
				if(configHash.get(DisplayUserConfig.WALLPAPER_FILE) == null){
					configActionlog.log(Level.WARNING, "Input fields missing in DisplayUser  Config...");
					throw new DCAPIException(DCAPIErrorCodes.CONFIG_FORM_INPUT_MISSING, "dc.config.errormsg.input_missing",
							new String[] {});
				}
				// The value must itself be a map; toString before Long.valueOf lets the id arrive
				// either as a number or as a numeric string.
				LinkedHashMap<String,String> wallpaperDetailsMap = (LinkedHashMap) configHash.get(DisplayUserConfig.WALLPAPER_FILE);
				this.wallpaperFileId=Long.valueOf(wallpaperDetailsMap.get(DisplayUserConfig.WALLPAPER_FILE_ID).toString());
			} else if (this.wallpaperFileLocationType == 0) {// network share
				if(configHash.get(DisplayUserConfig.WALLPAPER_FILE_PATH) == null){
					configActionlog.log(Level.WARNING, "Input fields missing in DisplayUser  Config...");
					throw new DCAPIException(DCAPIErrorCodes.CONFIG_FORM_INPUT_MISSING, "dc.config.errormsg.input_missing",
							new String[] {});
				}
				// The share path is stored exactly as given, with no validation.
				this.wallpaperFilePath =  configHash.get(DisplayUserConfig.WALLPAPER_FILE_PATH).toString();
			}
		}
		
		
		// For "disable" the position key is ignored and the field keeps its current value, which
		// is 0 on a fresh object.
		if (this.wallpaperAction != 2) {// Not disabled
			// ... then get position
			this.wallpaperPosition = configHash.get(DisplayUserConfig.WALLPAPER_POSITION) == null ? 0 : getValueForWallpaperPosition(configHash.get(DisplayUserConfig.WALLPAPER_POSITION).toString());
		}
		//(Prevent Wallpaper change Modification and set accordingly 2 is Not Configured, 0 is yes,1 is no)
		
		this.wallpaperModify = configHash.get(DisplayUserConfig.WALLPAPER_MODIFY)==null?2:getValueForModifyPermission( configHash.get(DisplayUserConfig.WALLPAPER_MODIFY).toString());
		
		//Screen saver action 0 is Not configured, 1 is new, 2 is disabled
		this.screensaverActionString = configHash.get(DisplayUserConfig.SCREENSAVER_ACTION) == null ? "retainExistingSettings" : configHash.get(DisplayUserConfig.SCREENSAVER_ACTION).toString();
		// Converted with the same helper as the wallpaper action, so a null or unknown action
		// string gives 0.
		this.screensaverAction = getWallpaperScreenSaverAction(this.screensaverActionString);
		
		// Mirrors the wallpaper branch: a location type is required, then either a repository file
		// id or a share path.
		if (this.screensaverAction == 1) {// Set new one
			if (configHash.get(DisplayUserConfig.SCREENSAVER_FILE_LOCATION_TYPE) == null) {
				configActionlog.log(Level.WARNING, "Input fields missing in DisplayUser  Config...");
				throw new DCAPIException(DCAPIErrorCodes.CONFIG_FORM_INPUT_MISSING, "dc.config.errormsg.input_missing",
						new String[] {});
			}
			this.screensaverFileLocationType = getFileLocationType(configHash.get(DisplayUserConfig.SCREENSAVER_FILE_LOCATION_TYPE).toString());

			// Reads fileID from the nested screensaverFile map, accepting either a number or a
			// numeric string.
			if (this.screensaverFileLocationType == 1) {// media file
				if(configHash.get(DisplayUserConfig.SCREENSAVER_FILE) == null){
					configActionlog.log(Level.WARNING, "Input fields missing in DisplayUser  Config...");
					throw new DCAPIException(DCAPIErrorCodes.CONFIG_FORM_INPUT_MISSING, "dc.config.errormsg.input_missing",
							new String[] {});
				}
				LinkedHashMap<String,String> screensaverDetailsMap = (LinkedHashMap) configHash.get(DisplayUserConfig.SCREENSAVER_FILE);
				// A missing fileID entry inside the nested map makes toString fail, and that
				// failure is not turned into a DCAPIException.
				this.screensaverFileId=Long.valueOf(screensaverDetailsMap.get(DisplayUserConfig.SCREENSAVER_FILE_ID).toString());
			} else if (this.screensaverFileLocationType == 0) {// network share
				if(configHash.get(DisplayUserConfig.SCREENSAVER_FILE_PATH) == null){
					configActionlog.log(Level.WARNING, "Input fields missing in DisplayUser  Config...");
					throw new DCAPIException(DCAPIErrorCodes.CONFIG_FORM_INPUT_MISSING, "dc.config.errormsg.input_missing",
							new String[] {});
				}
				this.screensaverFilePath =  configHash.get(DisplayUserConfig.SCREENSAVER_FILE_PATH).toString();
			}
		}
		
		
		
		
		
		// Example: "10" gives wait time 10 and "retainExistingSettings" gives 0, while a
		// non-numeric string throws NumberFormatException from getValueForSSaverWaitTime.
		if (this.screensaverAction != 2) {// Not disabled
			// ... then get wait time and show logon on resume
			this.screensaverWaitTime = configHash.get(DisplayUserConfig.SCREENSAVER_WAIT_TIME)==null?0:getValueForSSaverWaitTime(configHash.get(DisplayUserConfig.SCREENSAVER_WAIT_TIME).toString());
			// "yes" gives 1 here, whereas "yes" gives 0 for the modify permissions; keep the two
			// helpers distinct.
			this.screensaverShowLogonScreen = configHash.get(DisplayUserConfig.SCREENSAVER_SHOW_LOGON_SCREEN)==null?2:getValueForSSaverLogon(configHash.get(DisplayUserConfig.SCREENSAVER_SHOW_LOGON_SCREEN).toString());
		}
		//(Prevent Screensaver change Modification and set accordingly 2 is Not Configured by default, 0 is yes,1 is no)
		
		this.screensaverModify = configHash.get(DisplayUserConfig.SCREENSAVER_MODIFY)==null?2:getValueForModifyPermission( configHash.get(DisplayUserConfig.SCREENSAVER_MODIFY).toString());
		
		// Icon strings are copied verbatim, and an absent key becomes an empty string, not null.
		this.myComputerIcon = configHash.get(DisplayUserConfig.MY_COMPUTER)==null?"":configHash.get(DisplayUserConfig.MY_COMPUTER).toString();
		
		this.myNetworkPlacesIcon = configHash.get(DisplayUserConfig.MY_NETWORK_PLACES)==null?"":configHash.get(DisplayUserConfig.MY_NETWORK_PLACES).toString();
		
		// The value is parsed from its string form, so both 96 and "96" become 96.
		this.fontDPI = configHash.get(DisplayUserConfig.FONT_DPI)==null?0: Integer.parseInt(configHash.get(DisplayUserConfig.FONT_DPI).toString());
		
		// A direct cast, so the map must hold real Boolean values; the string "true" would fail.
		this.disableWindowsWelcomeScreen=configHash.get(DisplayUserConfig.WELCOME_SCREEN)==null? false : (Boolean) configHash.get(DisplayUserConfig.WELCOME_SCREEN);
		
		this.disableIntelliMouseTipScreen = configHash.get(DisplayUserConfig.MOUSE_TIPS_SCREEN)==null? false : (Boolean) configHash.get(DisplayUserConfig.MOUSE_TIPS_SCREEN);
		
		this.disableMyDocumentsIcon = configHash.get(DisplayUserConfig.MY_DOCUMENTS)==null? false : (Boolean) configHash.get(DisplayUserConfig.MY_DOCUMENTS);
		
	}

	/**
	 * Uses only configDetails[0] and needs the given DataObject to already have a ConfigData row.
	 * Any exception, including a failed cast, is logged and rethrown as SyMException with code
	 * 1001.
	 */
	@Override
	public DataObject getDataObject(Configuration[] configDetails, DataObject dataObject) throws
	SyMException, DataAccessException{
		try {
			DisplayUserConfig displayUserConfig = (DisplayUserConfig)configDetails[0];
			Row configData = dataObject.getFirstRow("ConfigData");
			// In edit mode the incoming detail id replaces the ConfigData id, so updated rows
			// attach to the existing configuration.
			if(displayUserConfig.detailId!=-1L)
				configData.set("CONFIG_DATA_ID", displayUserConfig.detailId);
			
			// Read back after the optional overwrite, so every child row added below shares one
			// CONFIG_DATA_ID.
			Object configDataID = configData.get("CONFIG_DATA_ID");

			
			//Windows form DisplayUser Screen to Registry Config to List of Rows
			Boolean value=displayUserConfig.disableWindowsWelcomeScreen;
			// Each true flag adds one registry row with its own fixed action and value data,
			// passed through unchanged; false flags add nothing.
			if(value){
				Row reg = getRegistryConfigRow(configDataID,1,"0",SYMConfigUtil.getConfigKeyID("disableWindowsWelcomeScreen"));
				dataObject.addRow(reg);
			}

			value=displayUserConfig.disableIntelliMouseTipScreen;
			if(value){
				Row reg = getRegistryConfigRow(configDataID,0,"0",SYMConfigUtil.getConfigKeyID("disableIntelliMouseTipScreen"));
				dataObject.addRow(reg);				
			}

			value=displayUserConfig.disableMyDocumentsIcon;
			if(value){
				Row reg = getRegistryConfigRow(configDataID,1,"4031775092",SYMConfigUtil.getConfigKeyID("disableMyDocumentsIcon"));
				dataObject.addRow(reg);
			}

			// Both icon rows are added every time, so an empty icon string is still stored as
			// value data.
			Row reg = getRegistryConfigRow(configDataID,1,displayUserConfig.myComputerIcon,SYMConfigUtil.getConfigKeyID("myComputerIcon"));
			dataObject.addRow(reg);
			reg = getRegistryConfigRow(configDataID,1,displayUserConfig.myNetworkPlacesIcon,SYMConfigUtil.getConfigKeyID("myNetworkPlacesIcon"));
			dataObject.addRow(reg);

			// DisplayConfig
			addDisplayConfigRowToDO(dataObject, displayUserConfig, configDataID);

			// Display rows are added before screensaver rows; either method may add nothing when
			// all its fields hold defaults.
			addScreensaverConfigRowToDO(dataObject, displayUserConfig, configDataID);

			return dataObject;
		} catch (Exception ex) {
			configActionlog.log(Level.SEVERE,
					"Caught exception while constructing DO for DisplayUser Config.", ex);
			throw new SyMException(1001, ex);
		}

	}

	/**
	 * Rebuilds the request-style map from stored rows and returns it as the only element of a
	 * list. An empty DataObject still yields a list with one empty map. A repository-file action
	 * with no mapping row registers the file and persists the DataObject before returning.
	 */
	@Override
	public ArrayList populateConfigDetails(DataObject configDO) throws SyMException{
		ArrayList configDetailsArray = new ArrayList();
		LinkedHashMap displayUserHash = new LinkedHashMap();
		FileAccess dcFileAccess = new FileAccess();
		try {
			if(!configDO.isEmpty()){
				// Stays 0 when the customer relation table is absent, and that 0 then goes into
				// the file path and the file lookups.
				Long customerID=0L;
				Boolean updateDo=false;
				if(configDO.containsTable("CollnToCustomerRel")){
					customerID = (Long) configDO.getRow("CollnToCustomerRel").get("CUSTOMER_ID");
				}
				Row configDataRow = (configDO).getRow("ConfigData");
				//The ConfigDataId is returned as detailId
				Long configDataId=Long.parseLong(configDataRow.get("CONFIG_DATA_ID").toString());
				displayUserHash.put("detailId",configDataId);

				//Registry Settings
				Hashtable beanProps = SYMConfigUtil.getRegistryConfigProps(configDO);
				// Registry properties come back by name; the three disable flags become TRUE
				// whatever their stored value, and every other property is cast to String.
				Enumeration e = beanProps.keys();
				// set hash
				while(e.hasMoreElements()){
					String propName = (String)e.nextElement();
					if(propName.equals("disableWindowsWelcomeScreen") || propName.equals("disableIntelliMouseTipScreen") || propName.equals("disableMyDocumentsIcon")){
						displayUserHash.put(propName, Boolean.TRUE);
					}
					else{
						displayUserHash.put(propName, (String)beanProps.get(propName));
					}
				}

				//Display Config
				if(configDO.containsTable("DisplayConfig")){
					Row displayRow = configDO.getRow("DisplayConfig");
					if(displayRow!=null){
						//Wallpaper Settings
						int http = (Integer)displayRow.get("HTTP_URL_OPTION");
						String wallpaperFileSelected = (String)displayRow.get("FILESPEC");
						int wallpaperChangeAction = (Integer)displayRow.get("CHANGE_WALLPAPER");

						// Example: a stored action 0 with FILESPEC "a.jpg" is reported as "new",
						// because a selected file implies a new wallpaper.
						if(wallpaperChangeAction == 0 && !wallpaperFileSelected.equals("")){
							wallpaperChangeAction =1;
						}
						displayUserHash.put("wallpaperAction",getWallpaperScreenSaverActionString(wallpaperChangeAction));
						displayUserHash.put("wallpaperFileLocationType",getFileLocationTypeString(http));

						// HTTP option 1 resolves the file through the mapping table; any other
						// value reports FILESPEC as the share path.
						if(http == 1){
							//Get fileId,fileName from DCFileRepository using customerId and push to wallpaperFile
							Criteria criteria = new Criteria(Column.getColumn("DisplayConfigDCFilesMapping", "FILE_TYPE"), ConfigurationParams.WALLPAPER_FILE, QueryConstants.EQUAL);
							Row wallpaperFileRow = configDO.getRow("DisplayConfigDCFilesMapping", criteria);

							// No mapping row for a "new" action: the file named in FILESPEC is
							// registered and a mapping row is added, so later reads find it by id.
							if(wallpaperFileRow == null & wallpaperChangeAction == 1){
								//Build the file path under the customer's collections directory
								String iconFullPath = DCMetaDataUtil.getInstance().getClientDataDir() + File.separator + String.valueOf(customerID)+ File.separator + "collections" +  File.separator + (String)displayRow.get("FILESPEC");

								// For SAS, the client data parent directory and its separator are
								// stripped from the front, leaving a path relative to that
								// directory.
								if(CustomerInfoUtil.isSAS){ 
									iconFullPath = iconFullPath.replace(DCMetaDataUtil.getInstance().getClientDataParentDir()+File.separator, "");
								}
								String fileName= ApiFactory.getFileAccessAPI().getFileName(iconFullPath);
								// The returned id goes both into the new mapping row and into the
								// response map, keeping the two in step.
								Long newfileId= dcFileAccess.addDCFile(fileName, iconFullPath, customerID, "Configurations");
								//Add Row to the DisplayConfigDCFilesMapping dataobject
								wallpaperFileRow = new Row("DisplayConfigDCFilesMapping");
								wallpaperFileRow.set("FILE_ID",newfileId);
								wallpaperFileRow.set("CONFIG_DATA_ID",displayRow.get("CONFIG_DATA_ID"));
								wallpaperFileRow.set("FILE_TYPE",ConfigurationParams.WALLPAPER_FILE);
								configDO.addRow(wallpaperFileRow);								
								// Marks the DataObject for the single persistence update made
								// after both sections.
								updateDo=true;
								LinkedHashMap fileobj= new LinkedHashMap();
								fileobj.put("fileID", newfileId);
								fileobj.put("fileName", fileName);
								displayUserHash.put("wallpaperFile",fileobj); 
							}else{
								// An existing mapping: the file name is looked up in the DCFiles
								// table for this customer.
								Long fileId = (Long)wallpaperFileRow.get("FILE_ID");
								DataObject fileDO = dcFileAccess.getFileDetailsDO(fileId,customerID,"Configurations");
								String fileName = (String)fileDO.getFirstValue("DCFiles", "FILE_NAME");
								LinkedHashMap fileobj= new LinkedHashMap();
								fileobj.put("fileID", fileId);
								fileobj.put("fileName", fileName);
								displayUserHash.put("wallpaperFile",fileobj); 
							}
						}else{
							// Network share: the stored FILESPEC is returned unchanged as the
							// path.
							displayUserHash.put("wallpaperFilePath",displayRow.get("FILESPEC")); 
						}
						// Stored codes are turned back into the strings that setConfigProps
						// accepts, e.g. PREVENT_CHANGE 1 gives "no".
						displayUserHash.put("modifyWallpaper",getStringValueForModifyPermission((Integer)(displayRow.get("PREVENT_CHANGE")))); 
						displayUserHash.put("wallpaperPosition",getStringValueForWallpaperPosition((Integer)displayRow.get("WALLPAPER_POSITION"))); 
						// fontDPI is put in as the raw column object, and setConfigProps reads it
						// back through toString.
						displayUserHash.put("fontDPI",(displayRow.get("FONT_DPI"))); 
					}
				}


				//ScreenSaver Settings
				if(configDO.containsTable("ScreensaverSettings")){
					Row screensaverRow = configDO.getRow("ScreensaverSettings");
					if(screensaverRow!=null){
						// The same casts and unboxing apply as for the display row.
						int screensaverHttp = (Integer)screensaverRow.get("IS_HTTP_FETCH_REQUIRED");
						String screensaverFileSelected = (String)screensaverRow.get("FILE_LOCATION");
						int screensaverChangeAction = (Integer)screensaverRow.get("CHANGE_SCREENSAVER");

						// Same rule as the wallpaper: a stored action 0 with a non-empty
						// FILE_LOCATION is reported as "new".
						if(screensaverChangeAction == 0 && !screensaverFileSelected.equals("")){
							screensaverChangeAction =1;
						}
						// Written under the same literal as SCREENSAVER_ACTION, so setConfigProps
						// reads it back.
						displayUserHash.put("screenaverAction",getWallpaperScreenSaverActionString(screensaverChangeAction));
						displayUserHash.put("screensaverFileLocationType",getFileLocationTypeString(screensaverHttp));

						//Get fileId,fileName from DCFileRepository using customerId and push to screensaverFile
						Criteria criteria = new Criteria(Column.getColumn("DisplayConfigDCFilesMapping", "FILE_TYPE"), ConfigurationParams.SCREENSAVER_FILE, QueryConstants.EQUAL);
						// The mapping row is fetched before the HTTP check, but it is used only in
						// the HTTP branch.
						Row ssFileRow = configDO.getRow("DisplayConfigDCFilesMapping", criteria);

						// HTTP fetch 1 uses the mapping table; any other value reports
						// FILE_LOCATION as the share path.
						if(screensaverHttp==1){
							if(ssFileRow == null & screensaverChangeAction == 1){
								//Build the file path under the customer's collections directory
								String iconFullPath = DCMetaDataUtil.getInstance().getClientDataDir() + File.separator + String.valueOf(customerID)+ File.separator + "collections" +  File.separator + (String)screensaverRow.get("FILE_LOCATION");

								if(CustomerInfoUtil.isSAS){ 
									iconFullPath = iconFullPath.replace(DCMetaDataUtil.getInstance().getClientDataParentDir()+File.separator, "");
								}
								String fileName= ApiFactory.getFileAccessAPI().getFileName(iconFullPath);
								Long newfileId= dcFileAccess.addDCFile(fileName, iconFullPath, customerID, "Configurations");
								ssFileRow = new Row("DisplayConfigDCFilesMapping");
								ssFileRow.set("FILE_ID",newfileId);
								ssFileRow.set("CONFIG_DATA_ID",screensaverRow.get("CONFIG_DATA_ID"));
								ssFileRow.set("FILE_TYPE",ConfigurationParams.SCREENSAVER_FILE);
								configDO.addRow(ssFileRow);								
								// Shares the flag with the wallpaper branch, so one update call
								// persists mapping rows added by either section.
								updateDo=true;
								LinkedHashMap fileobj= new LinkedHashMap();
								fileobj.put("fileID", newfileId);
								fileobj.put("fileName", fileName);
								displayUserHash.put("screensaverFile",fileobj); 
							}else{
								Long fileId = (Long)ssFileRow.get("FILE_ID");
								DataObject fileDO = dcFileAccess.getFileDetailsDO(fileId,customerID,"Configurations");
								String fileName = (String)fileDO.getFirstValue("DCFiles", "FILE_NAME");
								LinkedHashMap fileobj= new LinkedHashMap();
								fileobj.put("fileID", fileId);
								fileobj.put("fileName", fileName);
								displayUserHash.put("screensaverFile",fileobj); 
							}
						}else{
							displayUserHash.put("screensaverFilePath",screensaverRow.get("FILE_LOCATION")); 
						}
						// A wait time of 0 or less reads back as "retainExistingSettings", and a
						// positive value as its decimal string.
						displayUserHash.put("screensaverWaitTime",getStringValueForSSaverWaitTime((Integer)screensaverRow.get("WAIT_TIME")));
						displayUserHash.put("screensaverShowLogonScreen",getStringValueForSSaverLogon((Integer)screensaverRow.get("SHOW_LOGON_ON_RESUME")));
						displayUserHash.put("modifyScreensaver",getStringValueForModifyPermission((Integer)(screensaverRow.get("PREVENT_CHANGE"))));

					}
				}
				//SET FILES ALONG WITH FILE_ID	
				if(updateDo)
					SyMUtil.getPersistence().update(configDO);
			}
			// Added even when configDO is empty, so callers always get exactly one map.
			configDetailsArray.add(displayUserHash); 
			
			return configDetailsArray;
		}catch (Exception ex) {
			configActionlog.log(Level.SEVERE, "Caught exception while populating config details for DisplayUser Config.", ex);
			throw new SyMException(1001, ex);
		}
	}
	
	/**
	 * Case-insensitive: "disable" gives 2, "new" gives 1, any other string gives 0; a null
	 * argument throws.
	 */
	public Integer getWallpaperScreenSaverAction(String action ){
		Integer value = 0;
		if(action.equalsIgnoreCase("disable")){
			value = 2;
		}else if(action.equalsIgnoreCase("new")){
			value = 1;
		}
		return value;
	}
	
	/**
	 * Inverse of getWallpaperScreenSaverAction; 0 and any unknown code give
	 * "retainExistingSettings".
	 */
	public String getWallpaperScreenSaverActionString(Integer value ){
		String action = "retainExistingSettings";
		if(value == 2){
			 action = "disable";
		}else if(value == 1){
			action = "new";
		}
		return action;
	}
	
	/**
	 * Defaults to 1, so only "networkShare" yields 0.
	 */
	public Integer getFileLocationType(String fileType){
		Integer value = 1;
		if(fileType.equalsIgnoreCase("http")){
			value = 1;
		}else if(fileType.equalsIgnoreCase("networkShare")){
			value = 0;
		}
		return value;
	}
	
	/**
	 * Only 0 yields "networkShare"; every other code, including unknown ones, gives "http".
	 */
	public String getFileLocationTypeString(Integer value){
		String fileType = "http";
		if(value == 1){
			fileType = "http";
		}else if(value == 0){
			fileType = "networkShare";
		}
		return fileType;
	}
	/**
	 * "yes" gives 0, "no" gives 1, and anything else gives 2, not configured.
	 */
	public Integer getValueForModifyPermission(String modify){
		Integer value = 2;
		if(modify.equalsIgnoreCase("yes")){
			value = 0;
		}else if(modify.equalsIgnoreCase("no")){
			value = 1;
		}
		return value;
	}
	
	/**
	 * Inverse of getValueForModifyPermission; 2 and unknown codes give "retainExistingSettings".
	 */
	public String getStringValueForModifyPermission(Integer value){
		String modify = "retainExistingSettings";
		if(value == 0){
			modify = "yes";
		}else if(value == 1 ){
			modify = "no";
		}
		return modify;
	}
	
	/**
	 * Case-insensitive match against the five position constants, with 0 for no match.
	 */
	public Integer getValueForWallpaperPosition(String position){
		Integer value = 0;
		if(position.equalsIgnoreCase(TILE)){
			value = 1;
		}else if(position.equalsIgnoreCase(CENTER)){
			value = 2;
		}else if(position.equalsIgnoreCase(STRETCH)){
			value = 3;
		}else if(position.equalsIgnoreCase(FIT)){
			value = 4;
		}else if(position.equalsIgnoreCase(FILL)){
			value = 5;
		}
		return value;
	}
	/**
	 * Inverse of getValueForWallpaperPosition; 0 and codes above 5 give "retainExistingSettings".
	 */
	public String getStringValueForWallpaperPosition(Integer value){
		String position = "retainExistingSettings";
		if(value==1){
			position=TILE;
		}else if(value==2){
			position=CENTER;
		}else if(value==3){
			position=STRETCH;
		}else if(value==4){
			position=FIT;
		}else if(value==5){
			position=FILL;
		}
		return position;
	}
	
	/**
	 * "retainExistingSettings" gives 0, and any other string is parsed as an integer, so negatives
	 * are accepted and non-numbers throw NumberFormatException.
	 */
	public Integer getValueForSSaverWaitTime(String waitTime){
		Integer value = 0;
		if(waitTime.equalsIgnoreCase("retainExistingSettings")){
			value = 0;
		}else{
			value = Integer.parseInt(waitTime);
		}
		return value;
	}
	
	/**
	 * Only positive values are rendered; for example, 0 and -3 both give "retainExistingSettings".
	 */
	public String getStringValueForSSaverWaitTime(Integer value){
		String waitTime = "retainExistingSettings";
		if(value>0){
			waitTime =""+value;;
		}
		return waitTime;
	}
	
	/**
	 * "yes" gives 1, "no" gives 0, and anything else gives 2.
	 */
	public Integer getValueForSSaverLogon(String showLogOnScreen){
		Integer value = 2;
		if(showLogOnScreen.equalsIgnoreCase("yes")){
			value = 1;
		}else if(showLogOnScreen.equalsIgnoreCase("no")){
			value = 0;
		}
		return value;
	}
	
	/**
	 * Inverse of getValueForSSaverLogon; 2 and unknown codes give "retainExistingSettings".
	 */
	public String getStringValueForSSaverLogon(Integer value){
		String showLogOnScreen = "retainExistingSettings";
		if(value == 0){
			showLogOnScreen = "no";
		}else if(value == 1){
			showLogOnScreen = "yes";
		}
		return showLogOnScreen;
	}
	
	/**
	 * Only builds the row; the caller decides whether to add it to the DataObject.
	 */
	private Row getRegistryConfigRow(Object configDataID, int regAction, String valueData, int configKeyId){
		Row reg = new Row("RegistryConfig");
		reg.set("CONFIG_DATA_ID",configDataID);
		reg.set("CONFIG_KEY_ID",configKeyId);
		reg.set("VALUE_DATA",valueData);
		reg.set("REG_ACTION",regAction);
		
		return reg;
	}
	/**
	 * Adds a ScreensaverSettings row only when some field differs from its default. In the
	 * repository-file case it also adds a mapping row that links the file id to the configuration.
	 */
	private void addScreensaverConfigRowToDO(DataObject dataObject,
			DisplayUserConfig displayUserConfig, Object configDataID) throws DataAccessException {
		Integer changeScreensaver = displayUserConfig.screensaverAction;
		Integer screensaverWaitTime = displayUserConfig.screensaverWaitTime;
		Integer showLogon = displayUserConfig.screensaverShowLogonScreen;
		Integer preventScreensaverChange= displayUserConfig.screensaverModify;
		// Example: action 0, wait 0, logon 2 and modify 2 add no row, while wait time 5 alone adds
		// a row with an empty FILE_LOCATION.
		if((changeScreensaver!=null && changeScreensaver!=0) || (screensaverWaitTime!=null && screensaverWaitTime!=0) || (showLogon!=null && showLogon!= 2) || (preventScreensaverChange!=null && preventScreensaverChange!=2)){
			Row screenSaverRow = new Row("ScreensaverSettings");
			screenSaverRow.set("CONFIG_DATA_ID", configDataID);
			// Only a "new" action records the location type and the file; retain and disable store
			// an empty location and leave the location type unset.
			if(changeScreensaver==1){
				Integer screensaverFileLocType = displayUserConfig.screensaverFileLocationType;
				screenSaverRow.set("IS_HTTP_FETCH_REQUIRED", screensaverFileLocType);
				if(screensaverFileLocType==1){
					// The location stays empty because the file is referenced through the mapping
					// row instead.
					String fileURL = "";
					Row displayconfigFileRow = new Row("DisplayConfigDCFilesMapping");
					displayconfigFileRow.set("CONFIG_DATA_ID", configDataID);
					displayconfigFileRow.set("FILE_ID", displayUserConfig.screensaverFileId);
					displayconfigFileRow.set("FILE_TYPE", ConfigurationParams.SCREENSAVER_FILE);
					dataObject.addRow(displayconfigFileRow);
					screenSaverRow.set("FILE_LOCATION",fileURL);
				}else{
					// A network share stores the path itself as the location.
					screenSaverRow.set("FILE_LOCATION",displayUserConfig.screensaverFilePath);
				}

			}else{
				screenSaverRow.set("FILE_LOCATION","");
			}

			// These columns are always set from the fields, so the stored codes match what the
			// string helpers expect on read-back.
			screenSaverRow.set("CHANGE_SCREENSAVER", changeScreensaver);
			screenSaverRow.set("WAIT_TIME", screensaverWaitTime);
			screenSaverRow.set("SHOW_LOGON_ON_RESUME", showLogon);
			screenSaverRow.set("PREVENT_CHANGE", preventScreensaverChange);
			dataObject.addRow(screenSaverRow);
		}
	}

	/**
	 * Same pattern for the DisplayConfig row, covering wallpaper and font DPI. This method has no
	 * null checks, so its four fields must be non-null before it is called.
	 */
	protected void addDisplayConfigRowToDO(DataObject dataObject,
			DisplayUserConfig displayUserConfig, Object configDataID) throws DataAccessException {
		Integer changeWallpaper = displayUserConfig.wallpaperAction;
		Integer wallpaperPosition = displayUserConfig.wallpaperPosition;
		Integer preventWallpaperChange= displayUserConfig.wallpaperModify;
		Integer fontDPI=displayUserConfig.fontDPI;
		// Example: fontDPI 96 with every wallpaper field at its default still adds a row, with
		// CHANGE_WALLPAPER 0 and an empty FILESPEC.
		if(changeWallpaper!=0 || (wallpaperPosition!=0) || preventWallpaperChange!=2 || fontDPI!=0){
			Row displayConfigRow = new Row("DisplayConfig");
			displayConfigRow.set("CONFIG_DATA_ID", configDataID);
			if(changeWallpaper==1){
				// Holds the wallpaper location type, and it is written to HTTP_URL_OPTION.
				Integer screensaverFileLocType = displayUserConfig.wallpaperFileLocationType;
				displayConfigRow.set("HTTP_URL_OPTION", screensaverFileLocType);
				// A repository file goes through a mapping row and leaves FILESPEC empty; a share
				// path is stored in FILESPEC.
				if(screensaverFileLocType==1){
					Row displayconfigFileRow = new Row("DisplayConfigDCFilesMapping");
					displayconfigFileRow.set("CONFIG_DATA_ID", configDataID);
					displayconfigFileRow.set("FILE_ID", displayUserConfig.wallpaperFileId);
					displayconfigFileRow.set("FILE_TYPE", ConfigurationParams.WALLPAPER_FILE);
					dataObject.addRow(displayconfigFileRow);
					displayConfigRow.set("FILESPEC", "");
				}else{
					displayConfigRow.set("FILESPEC", displayUserConfig.wallpaperFilePath);
				}
			}else{
				// Retain and disable store an empty FILESPEC and leave HTTP_URL_OPTION unset.
				displayConfigRow.set("FILESPEC", "");
			}

			// The codes are stored as held in the fields, and populateConfigDetails converts them
			// back with the string helpers.
			displayConfigRow.set("CHANGE_WALLPAPER", changeWallpaper);
			displayConfigRow.set("WALLPAPER_POSITION", wallpaperPosition);
			displayConfigRow.set("PREVENT_CHANGE", preventWallpaperChange);
			displayConfigRow.set("FONT_DPI", fontDPI);
			dataObject.addRow(displayConfigRow);        

		}
	}
}
