/*
 * Converts a font request into database rows and converts stored rows back into request-shaped
 * maps. setConfigProps fills the public fields from one request map, and getDataObject reads those
 * fields from each element of the array it is given. For every element, getDataObject appends a
 * ConfigDataItem row, a FontSettings row and, for adds, a file-mapping row to a DataObject that
 * already holds a ConfigData row. populateConfigDetails reverses this by building one map per
 * FontSettings row. When an add row has no file mapping, it registers a file, adds the mapping and
 * persists the DataObject once after the loop.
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
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.configurations.ConfigurationUtil;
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

public class FontConfig implements Configuration {
	
	private static Logger configActionlog = Logger.getLogger("ConfigActionLogger");
	
	/**
	 * Per-request values written by setConfigProps; -1 marks an id that was not supplied.
	 */
	public String actionString = "add";
	public String fontName = "";
	public Long fileId = -1L;
	/**
	 * 1 means add and 0 means remove, the same values stored in the FontSettings OPERATION column.
	 */
	public Integer action = 1;
	public Long detailId = -1L;
	public Long customerId = -1L;
	
	
	/**
	 * Keys of the request map. populateConfigDetails reuses them so its output has the same shape
	 * as the input.
	 */
	public static final String ACTION="action";
	public static final String FONT_NAME="fontName";
	public static final String FONT_FILE="fontFile";
	
	/**
	 * Keys inside the nested fontFile map.
	 */
	public static final String FILE_ID="fileID";
	public static final String FILE_NAME="fileName";

	
	/**
	 * customerId is cast straight from props, so it must be a Long there. A missing action is
	 * treated as "add".
	 */
	@Override
	public void setConfigProps(LinkedHashMap configHash, Properties configProps) throws DCAPIException {
		customerId = (Long)configProps.get("customerId");
		actionString = configHash.get(ACTION) == null ? "add" : (String) configHash.get(ACTION);
		// getDataObject writes this value to CONFIG_DATA_ITEM_ID unless it is -1.
		detailId = SingleConfigUtil.getInstance().setDetailIdForConfig(configHash,configProps);
		/** "add" (case-insensitive) means add; any other action value means remove **/
		if (actionString.equalsIgnoreCase("add")) {
			action = 1;
		}	else{
			action = 0;
		}
		
		/** Remove needs a font name, add needs an uploaded font file **/
		if(action == 0) {
			if (configHash.get(FONT_NAME) == null) {
				configActionlog.log(Level.SEVERE, "Input fields missing in Font  Config...");
				throw new DCAPIException(DCAPIErrorCodes.CONFIG_FORM_INPUT_MISSING, "dc.config.errormsg.input_missing");
			}
			fontName = (String) configHash.get(FONT_NAME);
		}else {
			if (configHash.get(FONT_FILE) == null) {
				configActionlog.log(Level.SEVERE, "Input fields missing in Font  Config...");
				throw new DCAPIException(DCAPIErrorCodes.CONFIG_FORM_INPUT_MISSING, "dc.config.errormsg.input_missing");
			}
			// The nested map must carry fileID. Its value goes through toString, so a number or a
			// numeric string both parse, and a missing entry throws before validation.
			LinkedHashMap wallpaperDetailsMap = (LinkedHashMap) configHash.get(FONT_FILE);
			fileId = Long.valueOf(wallpaperDetailsMap.get(FILE_ID).toString());
			// The file id is checked together with the customer; a false result becomes an
			// invalid-file error and no fields after it are set.
			Boolean isValidFile= SingleConfigUtil.validateConfigFileType(137, fileId, customerId);
			if(!isValidFile){
				throw new DCAPIException(Long.valueOf(10020L), "dc.config.common.invalid_file"); 
			}
		}	
	}

	/**
	 * Precondition: dataObject holds a ConfigData row whose id is shared by every item row built
	 * here. Every element of configDetails must be a FontConfig. Any exception is wrapped in
	 * SyMException 1001.
	 */
	@Override
	public DataObject getDataObject(Configuration[] configDetails,DataObject dataObject) throws SyMException, com.adventnet.persistence.DataAccessException {
		try {
			int length = configDetails.length;
			
			Row configData = dataObject.getFirstRow("ConfigData");
			Object configDataID = configData.get("CONFIG_DATA_ID");
			FileAccess dcFileAccess = new FileAccess();
			for (int i = 0; i < length; i++) {
				FontConfig fontConfig = (FontConfig) configDetails[i];
				// The item row is added before its id is read, so the FontSettings and mapping
				// rows take the value the row holds once it is in the DataObject. When detailId is
				// -1, no id is set here.
				Row configDataItemRow = this.getConfigDataItemRow(configDataID);
				if(fontConfig.detailId != -1L) {
					configDataItemRow.set("CONFIG_DATA_ITEM_ID", fontConfig.detailId);
				}
				dataObject.addRow(configDataItemRow);
				
				Row fontRow = new Row("FontSettings");
				fontRow.set("CONFIG_DATA_ITEM_ID",configDataItemRow.get("CONFIG_DATA_ITEM_ID"));
				fontRow.set("IS_HTTP_FETCH_REQUIRED",1);
				fontRow.set("OPERATION", fontConfig.action);
				// A remove stores the font name in FILE_LOCATION. An add stores the file name
				// resolved from fileId and links the item to the file, which populateConfigDetails
				// later looks up.
				if (fontConfig.action == 0) {
		            fontRow.set("FILE_LOCATION", fontConfig.fontName);
		          } else {
		            fontRow.set("FILE_LOCATION", dcFileAccess.getFileName(fontConfig.fileId, fontConfig.customerId, "Configurations"));
			        
			        Row fileMappingRow = new Row("ConfigDataItemDCFilesMapping");
			        fileMappingRow.set("CONFIG_DATA_ITEM_ID", configDataItemRow.get("CONFIG_DATA_ITEM_ID"));
			        fileMappingRow.set("FILE_ID", fontConfig.fileId);
			        dataObject.addRow(fileMappingRow);
		          }
				dataObject.addRow(fontRow);
			}
			configActionlog.log(Level.INFO, "Environment Row constructed for Font Config...");
		} catch(Exception ex){
			configActionlog.log(Level.SEVERE, "Caught exception while constructing DO for Font Config.",ex);
			throw new SyMException(1001,ex);
		}		
		return dataObject;
	}
	
	/**
	 * Each font item gets its own ConfigDataItem row, and all of them use execution order 0.
	 */
	private Row getConfigDataItemRow(Object configDataID){
		Row configDataItemRow = new Row("ConfigDataItem");
		configDataItemRow.set("CONFIG_DATA_ID", configDataID);
		configDataItemRow.set("EXECUTION_ORDER", 0);
		return configDataItemRow;
	}

	/**
	 * Returns an empty list when there is no FontSettings table. Otherwise the DataObject must
	 * also hold CfgDataToCollection and CollnToCustomerRel rows.
	 */
	@Override
	public ArrayList populateConfigDetails(DataObject dataObject) throws SyMException {
		
		ArrayList configDetailsArray = new ArrayList();
		FileAccess dcFileAccess = new FileAccess();
		Boolean updateDo= false;
		try {
			if (dataObject.containsTable("FontSettings")){
				int size = 0;
				Row cnfToColRow = dataObject.getFirstRow("CfgDataToCollection");
				String collectionId = cnfToColRow.get("COLLECTION_ID").toString();
				String configDataId = cnfToColRow.get("CONFIG_DATA_ID").toString();
				Row cusToColRow = dataObject.getFirstRow("CollnToCustomerRel");
				Long customerID = (Long)cusToColRow.get("CUSTOMER_ID");
				Iterator iter = dataObject.getRows("FontSettings");
				while (iter.hasNext()) {
					LinkedHashMap fontHash = new LinkedHashMap();
					Row fontRow = (Row)iter.next();
					String fontName = (String) fontRow.get("FILE_LOCATION");
					// OPERATION 1 maps to "add", and any other value maps to "remove".
					int operation = (Integer) fontRow.get("OPERATION");
					fontHash.put("detailId",fontRow.get("CONFIG_DATA_ITEM_ID"));
					if (operation == 1) {
						fontHash.put(ACTION,"add");
						Long configDataItemId = (Long) fontRow.get("CONFIG_DATA_ITEM_ID");
				        Criteria criteria = new Criteria(Column.getColumn("ConfigDataItemDCFilesMapping", "CONFIG_DATA_ITEM_ID"), configDataItemId, QueryConstants.EQUAL);
				        Row fileMappingRow = dataObject.getRow("ConfigDataItemDCFilesMapping", criteria);
				        LinkedHashMap fileobj= new LinkedHashMap();
				        // With no mapping row, the path is the collection directory string with
				        // FILE_LOCATION appended directly, and the file is registered under that
				        // name. The new mapping row then marks the DataObject for saving.
				        if (fileMappingRow == null) {
				        	String filePath = ConfigurationUtil.getInstance().getConfigDataCollectionDirectory(customerID, Long.valueOf(collectionId), Long.valueOf(configDataId));
				        	  filePath = filePath+fontName;
				        	  // In SAS, keep the path relative to the client data parent directory
				        	  if (CustomerInfoUtil.isSAS) {
				                  filePath = filePath.replace(DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator, "");
				        	  }
				        	Long fileId = dcFileAccess.addDCFile(fontName, filePath,customerID,"Configurations");
				        	fileobj.put(FILE_ID, fileId);
				        	fileobj.put(FILE_NAME, fontName);
				        	 Row configDataItemFileRow = new Row("ConfigDataItemDCFilesMapping");
							 configDataItemFileRow.set("CONFIG_DATA_ITEM_ID", configDataItemId);
							 configDataItemFileRow.set("FILE_ID", fileId);
							 dataObject.addRow(configDataItemFileRow);
							 updateDo=true;
				        }
				        else {
				        	// With an existing mapping row, the file name is taken from the
				        	// DCFiles row of that file's details.
				        	Long fileId = (Long)fileMappingRow.get("FILE_ID");
				        	DataObject fileDO = dcFileAccess.getFileDetailsDO(fileId, customerID, "Configurations");
				        	 String fileName = (String)fileDO.getFirstValue("DCFiles", "FILE_NAME");
				        	fileobj.put(FILE_ID, fileId);
					        fileobj.put(FILE_NAME, fileName);
				        }
				        fontHash.put(FONT_FILE,fileobj);
					}else {
						fontHash.put(ACTION,"remove");
						fontHash.put(FONT_NAME,fontName);
					}
					configDetailsArray.add(fontHash);
				}
				// Saved once, after all rows are read, and only if at least one mapping row was
				// added.
				if(updateDo) {
					SyMUtil.getPersistence().update(dataObject);
				}
			} 
		}catch (Exception exp) {
			// Every exception, not only DataAccessException, is rethrown as SyMException 1001.
			configActionlog.log(Level.WARNING, "Caught DataAccessException while populating DO for Font Configuration.", exp);
			throw new SyMException(1001,exp);
		}
		return configDetailsArray;
	}

}
