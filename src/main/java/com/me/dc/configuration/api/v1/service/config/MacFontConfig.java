/*
 * Builds and reads Mac font entries, each of which adds a font file, removes a named font, or
 * removes all fonts. setConfigProps turns one request map into an action code plus either a font
 * name or a validated, cloned file ID. getDataObject pairs each ConfigData row with the
 * configuration at the same index and writes a Fonts_OSX row holding the action code. For adds, it
 * also maps the file and copies it into a per-file fonts folder. populateConfigDetails turns
 * Fonts_OSX rows back into request-shaped maps, registering and mapping a file for any add entry
 * that has none, and saves those additions in one update.
 */
package com.me.dc.configuration.api.v1.service.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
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
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.ems.framework.common.api.utils.FileAccess;
import com.me.ems.framework.common.api.v1.service.FileService;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MacFontConfig implements Configuration {
	
	private static Logger configActionlog = Logger.getLogger("ConfigActionLogger");
	/**
	 * Used only by copyFontFile, for its temp folder paths.
	 */
	private FileService dcFileService = new FileService();
    /**
     * Shared by getDataObject and copyFontFile; populateConfigDetails creates its own instance.
     */
    FileAccess dcFileAccess = new FileAccess();
	public static final String ACTION="action";
    public static final String FONT_NAME ="fontName";
    public static final String FONT_FILE = "fontFile";
    public static final String FILE_ID="fileID";
    public static final String FILE_NAME="fileName";
    
    /**
     * These codes are stored in OPERATION_TYPE and read back by populateConfigDetails, so their
     * values must stay fixed.
     */
    private static final int ADD = 1;
    private static final int REMOVE = 2;
    private static final int REMOVE_ALL = 3;
    /**
     * The fields are public because getDataObject reads them directly from the instances it
     * receives in an array.
     */
    public String actionString = "add";
    public String fontName = "";
    /**
     * Stays -1 unless the action is add.
     */
    public Long fileId = -1L;
    public Integer action = ADD;
    public Long customerId = -1L;
    public Long detailId = -1L;

	@Override
	public void setConfigProps(LinkedHashMap configHash, Properties configProps) throws DCAPIException {
		// A customerId held as anything other than a Long fails the cast; a missing entry leaves
		// the field null.
		customerId = (Long) configProps.get("customerId");
		// Only "add" and "remove" are matched ignoring case. Any other value, including "removeAll",
		// becomes REMOVE_ALL.
		actionString = configHash.get(ACTION) == null ? "add" : (String) configHash.get(ACTION);
		// detailId is set for every action, before the action-specific checks below.
		detailId = SingleConfigUtil.getInstance().setDetailIdForConfig(configHash, configProps);
		
		if(actionString.equalsIgnoreCase("add")) {
			action = ADD;
		} else if(actionString.equalsIgnoreCase("remove")) {
			action = REMOVE;
		} else {
			action = REMOVE_ALL;
		}
		
		
		// Each branch fails fast with input-missing when its required key is absent; remove all
		// needs no extra key.
		if(action == REMOVE) {
			if (configHash.get(FONT_NAME) == null) {
				configActionlog.log(Level.SEVERE, "Exception while setting MacFont config properties");
		        throw new DCAPIException(DCAPIErrorCodes.CONFIG_FORM_INPUT_MISSING, "dc.config.errormsg.input_missing", new String[0]);
			}
			
			fontName = (String) configHash.get(FONT_NAME);
		} else if (action == ADD) {
			if (configHash.get(FONT_FILE) == null) {
				configActionlog.log(Level.SEVERE, "Exception while setting MacFont config properties");
		        throw new DCAPIException(DCAPIErrorCodes.CONFIG_FORM_INPUT_MISSING, "dc.config.errormsg.input_missing", new String[0]);
			}
			
			// The fontFile value must be a map whose fileID entry may be a number or a string; for
			// example, "42" parses to 42L.
			LinkedHashMap wallpaperDetailsMap = (LinkedHashMap) configHash.get(FONT_FILE);
			fileId = Long.valueOf(wallpaperDetailsMap.get(FILE_ID).toString());
			
			// The file is checked against type code 411 for this customer before use; a rejected
			// file stops with error 10020.
			Boolean isValidFile = SingleConfigUtil.validateConfigFileType(411, fileId, customerId);
			
			if(!isValidFile) {
				 throw new DCAPIException(Long.valueOf(10020L), "dc.config.common.invalid_file", new String[0]);
			}
			
			// The validated ID is replaced by the ID returned for the cloned file, and
			// getDataObject maps and copies that ID.
			fileId = SingleConfigUtil.getInstance().createNewFileIDforCloneConfigs(fileId,customerId,configProps);
		}
	}

	@Override
	public DataObject getDataObject(Configuration[] configDetails, DataObject dataObject)
			throws SyMException, DataAccessException {
		
		try {
			// Rows and configurations are matched by position, so configDetails must hold at least
			// as many entries as there are ConfigData rows, in the same order; for example, the
			// third ConfigData row takes configDetails[2].
			Iterator configDataItr = dataObject.getRows("ConfigData");
			int count = 0;
			while (configDataItr.hasNext()) {
				MacFontConfig fontConfig = (MacFontConfig) configDetails[count++];
				Row configData = (Row) configDataItr.next();
				Object configDataID = configData.get("CONFIG_DATA_ID");
				Row fontRow = new Row("Fonts_OSX");
				fontRow.set("CONFIG_DATA_ID", configDataID);
				fontRow.set("OPERATION_TYPE", fontConfig.action);
				// Remove all writes whatever fontName holds, because setConfigProps does not set
				// it for that action.
				if (fontConfig.action == REMOVE || fontConfig.action == REMOVE_ALL) {
					fontRow.set("FONT_FILE_NAME", fontConfig.fontName);
				} else if (fontConfig.action == ADD) {
					// For an add, the stored font name is the registered file's name, not a value
					// from the request.
					fontRow.set("FONT_FILE_NAME", dcFileAccess.getFileName(fontConfig.fileId,fontConfig.customerId,"Configurations"));
					Row fileMappingRow = new Row("ConfigDataDCFilesMapping");
					fileMappingRow.set("CONFIG_DATA_ID", configDataID);
					fileMappingRow.set("FILE_ID", fontConfig.fileId);

					// The mapping row is added before the lookup below, so the query finds this
					// FILE_ID for the current CONFIG_DATA_ID.
					dataObject.addRow(fileMappingRow);
					Criteria criteria = new Criteria(Column.getColumn("ConfigDataDCFilesMapping", "CONFIG_DATA_ID"), configDataID, QueryConstants.EQUAL);
					Long fileId = (Long) dataObject.getValue("ConfigDataDCFilesMapping", "FILE_ID", criteria);

					Criteria dcFileCri = new Criteria(Column.getColumn("DCFiles", "FILE_ID"), fileId,
							QueryConstants.EQUAL);
					Long customerId = (Long) dataObject.getValue("DCFiles", "CUSTOMER_ID", dcFileCri);

					// The file is copied while the data object is being built, before anything is
					// persisted.
					copyFontFile(fileId, fontConfig.customerId);
				}
				// For adds, the font row is added after its mapping row.
				dataObject.addRow(fontRow);
				
			}
			
			return dataObject;
			
		} catch (Exception ex) {
			// Any failure, including an index past the end of configDetails, becomes SyMException
			// 1001.
			configActionlog.log(Level.SEVERE, "Caught exception while constructing DO for Mac Font Config.", ex);
			throw new SyMException(1001, ex);
		}
		
	}

	@Override
	public ArrayList populateConfigDetails(DataObject dataObject) throws SyMException {
		ArrayList configDetailsArray = new ArrayList();
        FileAccess dcFileAccess = new FileAccess();
        try {
            // A data object without a Fonts_OSX table yields an empty list and no update.
            if(dataObject.containsTable("Fonts_OSX")){
               int size = 0;
               // The collection and customer rows are taken from the first row of each table, so
               // all fonts here share one customer.
               Row cnfToColRow = dataObject.getFirstRow("CfgDataToCollection");
               String colId = cnfToColRow.get("COLLECTION_ID").toString();
                
               Row cusToColRow = dataObject.getFirstRow("CollnToCustomerRel");
               Long customerID = (Long) cusToColRow.get("CUSTOMER_ID");
                
               Boolean updateDo = false;
               Iterator iter = dataObject.getRows("Fonts_OSX");
               while (iter.hasNext()) {
                   LinkedHashMap fontHash = new LinkedHashMap();
                   Row fontRow = (Row) iter.next();
                   String fontName = (String) fontRow.get("FONT_FILE_NAME");
                   // CONFIG_DATA_ID serves both as the detailId returned to the caller and as the
                   // key to the file mapping.
                   Long configDataId = ((Long) fontRow.get("CONFIG_DATA_ID")).longValue();
                   int operation = (Integer)fontRow.get("OPERATION_TYPE");
                   fontHash.put("detailId",fontRow.get("CONFIG_DATA_ID"));
                   if(operation == ADD) {
                       fontHash.put(ACTION, "add");
                       Criteria criteria = new Criteria(Column.getColumn("ConfigDataDCFilesMapping", "CONFIG_DATA_ID"), configDataId, QueryConstants.EQUAL);
                       Row fileMappingRow = dataObject.getRow("ConfigDataDCFilesMapping", criteria);
                       LinkedHashMap fileobj = new LinkedHashMap();
                       if(fileMappingRow == null) {
                    	   // No file mapping yet: register the font from the profile fonts folder and map it
                    	   String fontFilePath = DCMetaDataUtil.getProfileFontsFolderPath(0L);
                           fontFilePath  = fontFilePath + File.separator + fontName;
                           // The new DC file is registered under the collection's customer. Its ID
                           // goes both into the returned map and into a new mapping row.
                           Long fileId = dcFileAccess.addDCFile(fontName,fontFilePath,customerID,"Configurations");
                           fileobj.put(FILE_ID, fileId);
                           fileobj.put(FILE_NAME, fontName);
                           Row configDataFileRow = new Row("ConfigDataDCFilesMapping");
                           configDataFileRow.set("CONFIG_DATA_ID",configDataId);
                           configDataFileRow.set("FILE_ID",fileId);
                           dataObject.addRow(configDataFileRow);
                           // Marks the data object so that the added mapping rows are saved once,
                           // after the loop.
                           updateDo = true;
                       }
                       else {
                           // With an existing mapping, the file name is looked up from the file
                           // record rather than taken from FONT_FILE_NAME.
                           Long fileId = (Long)fileMappingRow.get("FILE_ID");
                           String fileName = dcFileAccess.getFileName(fileId,customerID,"Configurations");
                           fileobj.put(FILE_ID, fileId);
                           fileobj.put(FILE_NAME, fileName);
                       }
                       fontHash.put(FONT_FILE, fileobj);
                   }
                   else if(operation == REMOVE) {
                       fontHash.put(ACTION,"remove");
                       fontHash.put(FONT_NAME,fontName);
                   }
                   else {
                       // Any code other than 1 or 2 is reported as removeAll, in the same way that
                       // setConfigProps maps unrecognised actions.
                       fontHash.put(ACTION,"removeAll");
                   }
                   configDetailsArray.add(fontHash);
               }
               if(updateDo) {
                   // Persists only when at least one mapping row was added.
                   SyMUtil.getPersistence().update(dataObject);
               }
            }
            return configDetailsArray;
        } catch (Exception exp) {
            configActionlog.log(Level.WARNING, "Caught Exception while populating DO for Mac Font Configuration.", exp);
            throw new SyMException(1001, exp);
        }
        
    }
	
	/**
	 * Places the font at osxfiles/fonts/<fileId>/<fileName>, with a relative path when isSAS is
	 * set and under the client data parent directory otherwise, then records the new path. For
	 * example, file 42 named A.ttf ends at .../osxfiles/fonts/42/A.ttf.
	 */
	private void copyFontFile(Long fileId, Long customerId) throws SyMException {
		try {
			String srcFilePath = dcFileAccess.getFilePath(fileId, customerId, "Configurations");
			String fileName = dcFileAccess.getFileName(fileId, customerId, "Configurations");
			String destFilePath = "osxfiles" + File.separator;
			if (!CustomerInfoUtil.isSAS) {
				destFilePath = DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator + destFilePath;
			}
			File fotnFilePath = new File(destFilePath + "fonts" + File.separator + String.valueOf(fileId));
			// Each file ID gets its own folder, so fonts with the same name from different files
			// do not collide.
			if (!fotnFilePath.exists()) {
				fotnFilePath.mkdirs();
			}
			String completeDestFilePath = fotnFilePath + File.separator + fileName;
			// A source inside the API temp folder is moved: it is copied, the source is deleted,
			// and the stored path is updated.
			if (srcFilePath.contains(dcFileService.apiTempFolder)) {
				ApiFactoryProvider.getFileAccessAPI().copyFile(srcFilePath, completeDestFilePath);

				ApiFactoryProvider.getFileAccessAPI().deleteFile(srcFilePath);
				if (!CustomerInfoUtil.isSAS) {
					File srcParentDir = new File(srcFilePath).getParentFile();
					String tempDirPath = ApiFactoryProvider.getFileAccessAPI().getCanonicalPath(dcFileService.dcFileTempFolder);
					// The emptied parent folder is removed only when it lies inside the canonical
					// temp folder path, so directories outside it are kept.
					if (srcParentDir.list().length == 0 && srcParentDir.getCanonicalPath().startsWith(tempDirPath)) {
						ApiFactoryProvider.getFileAccessAPI().deleteDirectory(srcParentDir.getPath());
					}
				}
				dcFileAccess.updateFilePath(fileId, completeDestFilePath);
			} else if (!srcFilePath.equalsIgnoreCase(completeDestFilePath)) {
				ApiFactory.getFileAccessAPI().copyFile(srcFilePath, completeDestFilePath);
				dcFileAccess.updateFilePath(fileId, completeDestFilePath);
			}
		} catch (Exception ex) {
			// A copy failure aborts getDataObject through the rethrown SyMException 1001.
			configActionlog.log(Level.SEVERE, "Caught exception while copying files for Mac Font Config.", ex);
			throw new SyMException(1001, ex);
		}
	}

}
