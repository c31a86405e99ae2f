/*
 * Converts a Windows shortcut configuration between the API's key/value form and the
 * ShortcutConfig and ShortcutPropsConfig table rows. setConfigProps parses and validates one
 * request map into this instance's fields, turning names such as location and window state into
 * integer codes. getDataObject then reads those fields from an array of such instances and adds
 * one ShortcutConfig row per shortcut, plus a ShortcutPropsConfig row for each create operation.
 * populateConfigDetails goes the other way, reading rows back into maps with the keys and string
 * values the parser accepts. While doing so it registers icons known only by name as DC files and
 * persists their new file IDs.
 */
package com.me.dc.configuration.api.v1.service.config;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.core.Configuration;
import com.me.dc.configuration.core.SingleConfigUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.ems.framework.common.api.utils.FileAccess;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ShortcutConfig implements Configuration {
    
    /**
     * Shared by all instances; a warning is logged before each missing-input exception, and a
     * severe entry when building or reading rows fails.
     */
    private static Logger out = Logger.getLogger("ConfigActionLogger");
    
    /**
     * Used both to register icon files and to look up their stored names.
     */
    FileAccess dcFileAccess = new FileAccess(); 
    
    /**
     * Operation codes written to SC_OPERATION; setConfigProps maps "create" to 1 and any other
     * string to 2.
     */
    private static final int CREATE = 1, DELETE = 2;
    
    /**
     * Type codes written to SC_TYPE; only "generalShortcut" gives 0, and every other string gives
     * 1.
     */
    private static final int GENERAL_SHORTCUT = 0, INTERNET_SHORTCUT = 1;
                             
    /**
     * Window-state codes written to RUN_WINDOW; "normal" gives 1, "minimized" gives 7 and any
     * other string gives 3.
     */
    private static final int NORMAL = 1, MINIMIZED = 7, MAXIMIZED = 3;

    /**
     * Location codes written to SC_LOCATION; a location string matching none of the named ones
     * becomes CUSTOM_LOCATION (27), which then requires customLocationPath.
     */
    private static final int USER_DESKTOP = 0, USER_FAVOURITE = 6, USER_START_MENU = 11, USER_PROGRAMS_GROUP = 2,
                             USER_STARTUP_GROUP = 7, USER_QUICK_LAUNCH_BAR = 26, ALL_USER_DESKTOP = 25,
                             CUSTOM_LOCATION = 27, ALL_USER_START_MENU = 22, ALL_USER_PROGRAMS_GROUP = 23,
                             ALL_USER_STARTUP_GROUP = 24;
                             
    /**
     * Keys shared by the request map read in setConfigProps and the maps built in
     * populateConfigDetails, so a read-back map uses the names the parser expects.
     */
    public static final String SHORTCUT_TYPE = "type";
    
    public static final String SHORTCUT_OPERATION = "operation";
   
    public static final String SHORTCUT_NAME = "shortcutName";

    public static final String SHORTCUT_TARGET_APPLICATION = "targetApp";

    public static final String SHORTCUT_TARGET_URL = "targetUrl";
    
    public static final String SHORTCUT_TARGET_APPL_ARG = "targetAppArgument";

    public static final String SHORTCUT_LOCATION = "shortcutLocation";
    
    public static final String SHORTCUT_CUSTOM_LOC_PATH = "customLocationPath";
    
    public static final String SHORTCUT_START_IN_FOLD = "startInFolder";
    
    public static final String SHORTCUT_COMMENTS = "comments";
    
    public static final String SHORTCUT_ICON_FILE = "iconFile";
    
    /**
     * These two keys belong to the nested iconFile map, not the top-level map.
     */
    public static final String SHORTCUT_ICON_FILE_ID = "fileID"; 
    
    public static final String SHORTCUT_ICON_FILE_NAME = "fileName";
     
    public static final String SHORTCUT_RUN_WINDOW = "runWindow";
    
    public static final String SHORTCUT_OVERWRITE= "overwrite";
    
    public static final String SHORTCUT_RUN_AS_ADMIN= "runasAdmin";
    
    /**
     * The defaults below stand when the request omits a value; typeStr, operationStr, locationStr
     * and runWindowStr keep the raw strings the codes were parsed from.
     */
    private int type = GENERAL_SHORTCUT;
    private String typeStr;
    
    private int operation = CREATE;
    private String operationStr;
    
    private String shortcutName = "";

    private String targetApplication = "";

    private String targetUrl = "";
    
    private String targetAppArg = "";

    private int location = ALL_USER_DESKTOP;
    private String locationStr;
    
    private String customLocationPath = "";
    
    private String startInFolder = "";
    
    private String comments = "";
    
    /**
     * -1 marks "no icon file"; getDataObject looks up an icon name only when the value differs
     * from -1.
     */
    private Long iconFileId = -1L;
    
    private String iconFileName = "";
    
    private int runWindow = NORMAL;
    private String runWindowStr;
    
    private String shortcutKey = "";
    
    private boolean overwrite = false;
    
    private boolean runasAdmin = false;
        
    /**
     * Public because getDataObject reads it from other instances in the array; -1 leaves
     * SC_CONFIG_ID unset on the new row.
     */
    public Long detailId = -1l;
    
    public Long customerId = -1l;
    
    
    /**
     * Must run before getDataObject, which only copies the fields set here. A missing name, custom
     * path, target application or target URL throws DCAPIException with CONFIG_FORM_INPUT_MISSING
     * after a warning is logged; fields assigned before the throw keep their new values.
     */
    @Override
    public void setConfigProps(LinkedHashMap configHash, Properties configProps) throws DCAPIException {
        customerId = (Long) configProps.get("customerId");
        detailId = SingleConfigUtil.getInstance().setDetailIdForConfig(configHash,configProps);
        
        // A missing type defaults to a general shortcut; the match ignores case, so
        // "GENERALSHORTCUT" also gives 0, while "internetShortcut" or any misspelling gives 1.
        typeStr = configHash.get(SHORTCUT_TYPE) == null ? "generalShortcut" : configHash.get(SHORTCUT_TYPE).toString();
        if(typeStr.equalsIgnoreCase("generalShortcut")) {
            type = GENERAL_SHORTCUT;
        }
        else {
            type = INTERNET_SHORTCUT;
        }
        
        // Same pattern as the type: only "create", in any case, yields CREATE, so a value such as
        // "remove" is treated as a delete.
        operationStr = configHash.get(SHORTCUT_OPERATION) == null ? "create" : configHash.get(SHORTCUT_OPERATION).toString();
        if(operationStr.equalsIgnoreCase("create")) {
            operation = CREATE;
        }
        else {
            operation = DELETE;
        }
        
        // The name is required for both create and delete.
        if(configHash.get(SHORTCUT_NAME) == null ) {
            out.log(Level.WARNING, "Input fields missing in Shortcut Config...");
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_FORM_INPUT_MISSING, "dc.config.errormsg.input_missing", new String[]{});
        }
        shortcutName = configHash.get(SHORTCUT_NAME) == null ? "" : configHash.get(SHORTCUT_NAME).toString();
        
        // A missing location defaults to all users' desktop; for example "allUserStartMenu" gives
        // 22, while a folder path or any unknown string gives 27.
        locationStr = configHash.get(SHORTCUT_LOCATION) == null ? "allUserDesktop" : configHash.get(SHORTCUT_LOCATION).toString();
        if(locationStr.equalsIgnoreCase("userDesktop")) {
            location = USER_DESKTOP;
        }
        else if(locationStr.equalsIgnoreCase("userFavorites")) {
            location = USER_FAVOURITE;
        }
        else if(locationStr.equalsIgnoreCase("userStartMenu")) {
            location = USER_START_MENU;
        }
        else if(locationStr.equalsIgnoreCase("userProgramsGroup")) {
            location = USER_PROGRAMS_GROUP;
        }
        else if(locationStr.equalsIgnoreCase("userStartupGroup")) {
            location = USER_STARTUP_GROUP;
        }
        else if(locationStr.equalsIgnoreCase("userQuickLaunchBar")) {
            location = USER_QUICK_LAUNCH_BAR;
        }
        else if(locationStr.equalsIgnoreCase("allUserDesktop")) {
            location = ALL_USER_DESKTOP;
        }
        else if(locationStr.equalsIgnoreCase("allUserStartMenu")) {
            location = ALL_USER_START_MENU;
        }
        else if(locationStr.equalsIgnoreCase("allUserProgramsGroup")) {
            location = ALL_USER_PROGRAMS_GROUP;
        }
        else if(locationStr.equalsIgnoreCase("allUserStartupGroup")) {
            location = ALL_USER_STARTUP_GROUP;
        }
        else {
            location = CUSTOM_LOCATION;
        }
        // Only a custom location needs a path; for named locations customLocationPath stays empty.
        if(location == CUSTOM_LOCATION) {
            if(configHash.get(SHORTCUT_CUSTOM_LOC_PATH) == null ) {
                out.log(Level.WARNING, "Input fields missing in Shortcut Config...");
                throw new DCAPIException(DCAPIErrorCodes.CONFIG_FORM_INPUT_MISSING, "dc.config.errormsg.input_missing", new String[]{});
            }
            customLocationPath = configHash.get(SHORTCUT_CUSTOM_LOC_PATH) == null ? "" : configHash.get(SHORTCUT_CUSTOM_LOC_PATH).toString();
        }
        
        // A delete needs only the name and location; the target, icon and window fields below are
        // read only when creating.
        if(operation == CREATE) {
            if(type == GENERAL_SHORTCUT) {
                if(configHash.get(SHORTCUT_TARGET_APPLICATION) == null) {
                    out.log(Level.WARNING, "Input fields missing in Shortcut Config...");
                    throw new DCAPIException(DCAPIErrorCodes.CONFIG_FORM_INPUT_MISSING, "dc.config.errormsg.input_missing", new String[]{});
                }
                targetApplication = configHash.get(SHORTCUT_TARGET_APPLICATION) == null ? "" : configHash.get(SHORTCUT_TARGET_APPLICATION).toString();
            }
            else {
                if(configHash.get(SHORTCUT_TARGET_URL) == null) {
                    out.log(Level.WARNING, "Input fields missing in Shortcut Config...");
                    throw new DCAPIException(DCAPIErrorCodes.CONFIG_FORM_INPUT_MISSING, "dc.config.errormsg.input_missing", new String[]{});
                }
                targetUrl = configHash.get(SHORTCUT_TARGET_URL) == null ? "" : configHash.get(SHORTCUT_TARGET_URL).toString();
                targetUrl = (targetUrl.startsWith("http://") || targetUrl.startsWith("https://")) ? targetUrl : "http://"+targetUrl;
            }
            // The value must be a Boolean object; a string such as "true" fails the cast with
            // ClassCastException.
            overwrite = (configHash.get(SHORTCUT_OVERWRITE) == null ? Boolean.FALSE : (Boolean)configHash.get(SHORTCUT_OVERWRITE));
            LinkedHashMap iconFileMap = (LinkedHashMap)configHash.get(SHORTCUT_ICON_FILE);
            if(iconFileMap != null) {
                // The nested fileID is converted through toString, so both 42 and "42" give 42L; a
                // non-numeric value throws NumberFormatException.
                iconFileId = Long.valueOf(iconFileMap.get(SHORTCUT_ICON_FILE_ID).toString());
            }
            // Arguments, start folder, comments, window state and the admin flag apply only to
            // general shortcuts; internet shortcuts keep the defaults.
            if(type == GENERAL_SHORTCUT) {
                targetAppArg = configHash.get(SHORTCUT_TARGET_APPL_ARG) == null ? "" : configHash.get(SHORTCUT_TARGET_APPL_ARG).toString();
                startInFolder = configHash.get(SHORTCUT_START_IN_FOLD) == null ? "" : configHash.get(SHORTCUT_START_IN_FOLD).toString();
                comments = configHash.get(SHORTCUT_COMMENTS) == null ? "" : configHash.get(SHORTCUT_COMMENTS).toString();
                runWindowStr = configHash.get(SHORTCUT_RUN_WINDOW) == null ? "normal": configHash.get(SHORTCUT_RUN_WINDOW).toString();
                if(runWindowStr.equalsIgnoreCase("normal")) {
                    runWindow = NORMAL;
                }
                else if(runWindowStr.equalsIgnoreCase("minimized")) {
                    runWindow = MINIMIZED;
                }
                else {
                    runWindow = MAXIMIZED;
                }
                runasAdmin = configHash.get(SHORTCUT_RUN_AS_ADMIN) == null ? Boolean.FALSE : (Boolean)configHash.get(SHORTCUT_RUN_AS_ADMIN);
            }
            
        }
    }

    /**
     * Every element of the array must be a ShortcutConfig, or the cast fails and is rethrown as
     * SyMException; rows are added to the passed data object, which is also returned.
     */
    @Override
    public DataObject getDataObject(Configuration[] configArray, DataObject dataObject) throws SyMException, DataAccessException {
        try {
            for(int i=0;i<configArray.length;i++) {
                ShortcutConfig shortcutConfig = (ShortcutConfig)configArray[i];
                // Each shortcut row links to the first ConfigData row of the passed object, so all
                // shortcuts in the array share one CONFIG_DATA_ID.
                Row configData = dataObject.getFirstRow("ConfigData");
                Object configDataID = configData.get("CONFIG_DATA_ID");
                
                Row shortcutRow = new Row("ShortcutConfig");
                if(shortcutConfig.detailId != -1l) {
                    shortcutRow.set("SC_CONFIG_ID", shortcutConfig.detailId);
                }
                shortcutRow.set("CONFIG_DATA_ID", configDataID);
                shortcutRow.set("SC_NAME", shortcutConfig.shortcutName);
                shortcutRow.set("SC_LOCATION", shortcutConfig.location);
                if(shortcutConfig.location == CUSTOM_LOCATION) {
                    shortcutRow.set("CUSTOM_LOCATION_PATH", shortcutConfig.customLocationPath);
                }
                shortcutRow.set("SC_OPERATION", shortcutConfig.operation);
                shortcutRow.set("SC_TYPE", shortcutConfig.type);
                dataObject.addRow(shortcutRow);
                
                // Only a create gets a properties row; a delete stores just the name, location,
                // operation and type.
                if(shortcutConfig.operation == CREATE) {
                    Row shortcutPropRow = new Row("ShortcutPropsConfig");
                    // The properties row takes its SC_CONFIG_ID from the shortcut row just built,
                    // which links the two rows.
                    shortcutPropRow.set("SC_CONFIG_ID", shortcutRow.get("SC_CONFIG_ID"));                
                    if(shortcutConfig.type == GENERAL_SHORTCUT) {
                        shortcutPropRow.set("SC_TARGET", shortcutConfig.targetApplication);
                    }
                    else {
                        shortcutPropRow.set("SC_TARGET", shortcutConfig.targetUrl);
                    }
                    if(shortcutConfig.targetAppArg == null) {
                        shortcutConfig.targetAppArg = "--";
                    }
                    shortcutPropRow.set("SC_TARGET_ARGS", shortcutConfig.targetAppArg);

                    shortcutPropRow.set("START_IN_FOLDER", shortcutConfig.startInFolder);
                    shortcutPropRow.set("SC_COMMENT", shortcutConfig.comments);         
                    shortcutPropRow.set("FILE_ID", shortcutConfig.iconFileId);
                    // The stored icon name comes from the DCFiles FILE_NAME of the referenced file
                    // rather than from the request's fileName.
                    if(shortcutConfig.iconFileId != -1l){
                        DataObject fileObj = getFileDetails(shortcutConfig.iconFileId);
                        shortcutPropRow.set("ICON_NAME",(String) fileObj.getFirstValue("DCFiles","FILE_NAME"));
                    }
                    shortcutPropRow.set("SC_KEY", shortcutConfig.shortcutKey);
                    shortcutPropRow.set("RUN_WINDOW", shortcutConfig.runWindow);
                    shortcutPropRow.set("OVERWRITE", shortcutConfig.overwrite);
                    shortcutPropRow.set("RUN_AS_ADMIN", shortcutConfig.runasAdmin);                
                    dataObject.addRow(shortcutPropRow);
                }
            }
            return dataObject;
        } catch (Exception ex) {
            out.log(Level.SEVERE, "Caught exception while constructing DO for Shortcut Config.", ex);
            throw new SyMException(1001, ex);
        }
    }

    /**
     * Returns one LinkedHashMap per ShortcutConfig row, in the data object's row order, keyed by
     * the constants above plus "detailId". Rows with FILE_ID -1 but a real ICON_NAME get a DC file
     * registered, and the data object is written back once after all rows are read.
     */
    @Override
    public ArrayList populateConfigDetails(DataObject configDO) throws SyMException {
        ArrayList configDetailsArray = new ArrayList();
        try {
            // 0 means the customer relation table is absent; the value selects the icon directory
            // and the file owner below.
            Long customerID = 0L;
            if(configDO.containsTable("CollnToCustomerRel")) {
                customerID = (Long) configDO.getRow("CollnToCustomerRel").get("CUSTOMER_ID");
            }
            Iterator iterator = configDO.getRows("ShortcutConfig");
            // Records whether any row changed, so the persistence update runs at most once.
            Boolean updateDo = false;
            while(iterator.hasNext()) {
                LinkedHashMap shortcutHash = new LinkedHashMap();
                Row shortCutRow = (Row)iterator.next();
                Object scConfigID = shortCutRow.get("SC_CONFIG_ID");
                shortcutHash.put("detailId", scConfigID);
                shortcutHash.put(ShortcutConfig.SHORTCUT_NAME, shortCutRow.get("SC_NAME"));

                // Integer codes are turned back into the strings setConfigProps parses; for
                // example 27 becomes "customLocation", which parses back to 27.
                int location = (Integer)shortCutRow.get("SC_LOCATION");
                shortcutHash.put(ShortcutConfig.SHORTCUT_LOCATION, getShortcutLocationStringValue(location));
                if(location == CUSTOM_LOCATION) {
                    shortcutHash.put(ShortcutConfig.SHORTCUT_CUSTOM_LOC_PATH, shortCutRow.get("CUSTOM_LOCATION_PATH"));
                }
                int operation = (Integer)shortCutRow.get("SC_OPERATION");
                shortcutHash.put(ShortcutConfig.SHORTCUT_OPERATION, getOperationStringValue(operation));

                Integer shortcutType = (Integer)shortCutRow.get("SC_TYPE");
                shortcutHash.put(ShortcutConfig.SHORTCUT_TYPE, getShortcutTypeStringValue(shortcutType));
                if(operation == CREATE) {
                // This row only carries the SC_CONFIG_ID to match; getRow replaces it with the
                // stored properties row for this shortcut.
                Row shortcutPropRow = new Row("ShortcutPropsConfig");
                shortcutPropRow.set("SC_CONFIG_ID", scConfigID);
                shortcutPropRow = configDO.getRow("ShortcutPropsConfig", shortcutPropRow); 
                    if(shortcutType.intValue() == GENERAL_SHORTCUT) {
                        shortcutHash.put(ShortcutConfig.SHORTCUT_TARGET_APPLICATION, shortcutPropRow.get("SC_TARGET"));
                        shortcutHash.put(ShortcutConfig.SHORTCUT_TARGET_APPL_ARG,shortcutPropRow.get("SC_TARGET_ARGS"));

                    }
                    else {
                        shortcutHash.put(ShortcutConfig.SHORTCUT_TARGET_URL,shortcutPropRow.get("SC_TARGET"));
                    }

                    shortcutHash.put(ShortcutConfig.SHORTCUT_START_IN_FOLD, shortcutPropRow.get("START_IN_FOLDER"));
                    shortcutHash.put(ShortcutConfig.SHORTCUT_COMMENTS, shortcutPropRow.get("SC_COMMENT"));

                    // ICON_NAME may hold "--" or an empty string to mean no named icon; both are
                    // excluded from registration below.
                    String iconName = shortcutPropRow.get("ICON_NAME").toString();                
                    LinkedHashMap fileobj = new LinkedHashMap();
                    Long file_id = (Long) shortcutPropRow.get("FILE_ID");
                    // Icon known only by name: register it as a DC file and store the new file ID
                    if(file_id == -1  && !iconName.equalsIgnoreCase("--") && !iconName.equalsIgnoreCase("")) {        
                        // Example: with customer 5 and icon "a.ico", the path is the client data
                        // directory, then 5, collections and a.ico; without a customer the 5 level
                        // is left out.
                        String iconFullPath="";
                        if(customerID != 0) {
                            iconFullPath = DCMetaDataUtil.getInstance().getClientDataDir() + File.separator +String.valueOf(customerID) + File.separator+ "collections" + File.separator + iconName;
                        }
                        else {
                            iconFullPath = DCMetaDataUtil.getInstance().getClientDataDir() + File.separator + "collections" + File.separator + iconName;
                        }
                        // In SAS mode the client data parent directory and its trailing separator
                        // are stripped, leaving a relative path.
                        if(CustomerInfoUtil.isSAS) {
                            iconFullPath = iconFullPath.replace(DCMetaDataUtil.getInstance().getClientDataParentDir()+java.io.File.separator, "");
                        }

                        String fileName = ApiFactory.getFileAccessAPI().getFileName(iconFullPath);
                        Long newfileId = 0l;
                        // A missing, -1 or 0 customer registers the file with no owner; otherwise
                        // the customer owns it.
                        if((customerID == null) || (customerID == -1l) || (customerID == 0l)) {
                            newfileId = dcFileAccess.addDCFile(fileName, iconFullPath, null, "Configurations"); //returns the new file ID
                        }
                        else {
                            newfileId = dcFileAccess.addDCFile(fileName, iconFullPath, customerID, "Configurations"); //returns the new file ID
                        }
                        fileobj.put(ShortcutConfig.SHORTCUT_ICON_FILE_ID,newfileId);
                        fileobj.put(ShortcutConfig.SHORTCUT_ICON_FILE_NAME,fileName);
                        // The row is changed only in the data object here; the database update
                        // happens after the loop.
                        shortcutPropRow.set("FILE_ID",newfileId);
                        configDO.updateRow(shortcutPropRow);
                        updateDo = true;
                        shortcutHash.put(ShortcutConfig.SHORTCUT_ICON_FILE,fileobj);
                    }
                    else if(file_id != -1) {
                        fileobj.put(ShortcutConfig.SHORTCUT_ICON_FILE_ID,file_id);
                        DataObject fileObj = getFileDetails(file_id);
                        if(fileObj != null) {
                            fileobj.put(ShortcutConfig.SHORTCUT_ICON_FILE_NAME,fileObj.getFirstValue("DCFiles","FILE_NAME"));
                            shortcutHash.put(ShortcutConfig.SHORTCUT_ICON_FILE,fileobj);
                        }
                    }            

                    // The run window code goes back through the same mapping, so 3 becomes
                    // "maximized" and parses back to 3.
                    shortcutHash.put(ShortcutConfig.SHORTCUT_RUN_WINDOW, getShortcutWindowStringValue((Integer)shortcutPropRow.get("RUN_WINDOW")));
                    shortcutHash.put(ShortcutConfig.SHORTCUT_RUN_AS_ADMIN, shortcutPropRow.get("RUN_AS_ADMIN"));
                    shortcutHash.put(ShortcutConfig.SHORTCUT_OVERWRITE, shortcutPropRow.get("OVERWRITE"));
                }
                configDetailsArray.add(shortcutHash);
            }
            // One persistence update covers every icon registered in the loop; if nothing changed,
            // the database is not touched.
            if(updateDo) {
                SyMUtil.getPersistence().update(configDO);
            }
        }
        catch(Exception ex) {
            out.log(Level.SEVERE, "Caught exception while populating config details for Windows Shortcut Config.",ex);
            throw new SyMException(1001, ex);
        }
        return configDetailsArray;
        
    }

    /**
     * The Integer is unboxed for the comparison; any code other than DELETE, including unknown
     * values, maps to "create".
     */
    private String getOperationStringValue(Integer operation) {
        String operationStr = "create";
        if(operation == DELETE) 
            operationStr = "delete";
        return operationStr;
    }

    /**
     * Any code other than INTERNET_SHORTCUT maps to "generalShortcut".
     */
    private String getShortcutTypeStringValue(Integer type) {
        String typeStr = "generalShortcut";
        if(type == INTERNET_SHORTCUT) 
            typeStr = "internetShortcut";
        return typeStr;
    }
    
    /**
     * Codes without a named match, including CUSTOM_LOCATION, map to "customLocation", which the
     * parser turns back into the custom code.
     */
    private String getShortcutLocationStringValue(Integer location) {
        String locationStr = "customLocation";
        if(location == USER_DESKTOP) 
            locationStr = "userDesktop";
        else if(location == USER_FAVOURITE) 
            locationStr = "userFavorites";
        else if(location == USER_START_MENU) 
            locationStr = "userStartMenu";
        else if(location == USER_PROGRAMS_GROUP) 
            locationStr = "userProgramsGroup";
        else if(location == USER_STARTUP_GROUP) 
            locationStr = "userStartupGroup";
        else if(location == USER_QUICK_LAUNCH_BAR) 
            locationStr = "userQuickLaunchBar";
        else if(location == ALL_USER_DESKTOP) 
            locationStr = "allUserDesktop";
        else if(location == ALL_USER_START_MENU) 
            locationStr = "allUserStartMenu";
        else if(location == ALL_USER_PROGRAMS_GROUP) 
            locationStr = "allUserProgramsGroup";
        else if(location == ALL_USER_STARTUP_GROUP) 
            locationStr = "allUserStartupGroup";
        return locationStr;
    }
  
    /**
     * Codes other than MINIMIZED and MAXIMIZED map to "normal", matching the parser's default.
     */
    private String getShortcutWindowStringValue(Integer runWindow) {
        String runWindowStr = "normal";
        if(runWindow == MINIMIZED) 
            runWindowStr = "minimized";
        else if(runWindow == MAXIMIZED) 
            runWindowStr = "maximized";
        return runWindowStr;    
    }
    
    
    /**
     * Queries the file under the "Configurations" category without passing a customer; any
     * exception is logged as a warning and null is returned instead of being thrown.
     */
    private DataObject getFileDetails(Long fileId){
        DataObject dObj = null;
        try {
            dObj = dcFileAccess.getFileDetailsDOWithoutCustomerID(fileId,"Configurations");
        } catch (Exception ex) {
            out.log(Level.WARNING, "Exception occurred while getDCFileDetails: \n", ex);
        }
        return dObj;
    }    
}
