/*
 * Converts launch-application settings between form input maps and AppLauncherConfig rows.
 * setConfigProps parses one form entry into the public fields, and getDataObject then turns an
 * array of such instances into rows under the existing ConfigData id, moving uploaded files into a
 * per-customer applications folder on the way. populateConfigDetails goes the other way, reading
 * rows back into maps, registering legacy file paths as DC files and persisting the DataObject
 * once if any row changed. File type 1 ("http") means an uploaded file referenced by FILE_ID, and
 * 0 ("networkShare") means a name or path kept directly in FILESPEC.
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
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.ems.framework.common.api.utils.FileAccess;
import com.me.ems.framework.common.api.v1.service.FileService;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LaunchApplicationConfig implements Configuration {

	private static Logger configActionlog = Logger.getLogger("ConfigActionLogger");
	private FileAccess dcFileAccess = new FileAccess();
	private FileService dcFileService =new FileService();
	public static final String APPLICATION_FILE_TYPE="applicationFileType";
	public static final String ARGUMENTS="arguments";
	public static final String APPLICATION_NAME="applicationName";
	public static final String APPLICATION="application";
	public static final String APPLICATION_FILE_ID="fileID";
	public static final String APPLICATION_FILE_NAME="fileName";

	public String fileTypeString = "";
	/**
	 * Stays 2 until setConfigProps runs, which always replaces it with 1 or 0.
	 */
	public Integer fileType = 2;
	public Long fileID=-1L;
	public String fileName = "";
	public String applicationName = "";
	public String arguments = "";
	public LinkedHashMap application = new LinkedHashMap<>();	
	public Long customerId = -1L;

	public LaunchApplicationConfig()
	{
	}

	public void setConfigProps( LinkedHashMap configHash,Properties props) throws DCAPIException
	{
		// props must hold a Long under "customerId"; any other type throws ClassCastException
		// here.
		customerId = (Long)props.get("customerId");
		// A missing type defaults to "http", which maps to 1.
		fileTypeString = (configHash.get(APPLICATION_FILE_TYPE) == null) ? "http" : (String)configHash.get(APPLICATION_FILE_TYPE);
		arguments = configHash.get(ARGUMENTS) == null ? "" : (String)configHash.get(ARGUMENTS);
		// getFileLocationType returns 0 only for "networkShare", so any other string, such as
		// "ftp", takes the uploaded-file branch.
		fileType = getFileLocationType(fileTypeString);
		if(fileType == 1) {
			if(configHash.get(APPLICATION) == null)
			{
				configActionlog.log(Level.SEVERE, "Config Input fields missing in Launch Application Config...");
				throw new DCAPIException(DCAPIErrorCodes.CONFIG_FORM_INPUT_MISSING, "dc.config.errormsg.input_missing", new String[]{});
			}
			application = (LinkedHashMap)configHash.get(APPLICATION);
			// toString accepts a number or a numeric string; a missing "fileID" entry throws
			// NullPointerException, which is not wrapped in DCAPIException.
			fileID = Long.parseLong(application.get(APPLICATION_FILE_ID).toString());
			// The parsed id is passed with customerId and props to createNewFileIDforCloneConfigs,
			// and whatever id it returns replaces it.
			fileID=SingleConfigUtil.getInstance().createNewFileIDforCloneConfigs(fileID, customerId,props);
		}
		else {
			if(configHash.get(APPLICATION_NAME) == null)
			{
				configActionlog.log(Level.SEVERE, "Config Input fields missing in Launch Application Config...");
				throw new DCAPIException(DCAPIErrorCodes.CONFIG_FORM_INPUT_MISSING, "dc.config.errormsg.input_missing", new String[]{});
			}
			// The name is kept as given and later written to FILESPEC unchanged.
			applicationName = (String)configHash.get(APPLICATION_NAME);

		}
	}

	public DataObject getDataObject(Configuration[] configDetails, DataObject dataObject) throws SyMException, DataAccessException
	{
		try
		{
			int length = configDetails.length;
			SecureRandom random = new SecureRandom();
			// Every row built below shares the CONFIG_DATA_ID of the first ConfigData row, so
			// dataObject must already contain that row.
			Row configData = dataObject.getFirstRow("ConfigData");
			Object configDataID = configData.get("CONFIG_DATA_ID");

			for(int i=0; i<length; i++)
			{
				// Each element must be a LaunchApplicationConfig that has been through
				// setConfigProps; otherwise the ClassCastException ends up wrapped as SyMException
				// 1001.
				LaunchApplicationConfig appConfig = (LaunchApplicationConfig)configDetails[i];
				Row appRow = new Row("AppLauncherConfig");
				appRow.set("CONFIG_DATA_ID", configDataID);
				// nextInt can be negative, so a name such as "Appln-1234" is possible.
				String applnName = "Appln"+random.nextInt();
				appRow.set("APPLICATION_NAME", applnName);
				appRow.set("HTTP_URL_OPTION", appConfig.fileType);

				if(appConfig.fileType == 1)	{
					appRow.set("FILE_ID", appConfig.fileID);
					// The file is relocated first, and DCFiles may point to the new path before
					// the name for FILESPEC is read.
					saveUploadedFile(appConfig.fileID, appConfig.customerId);
					appRow.set("FILESPEC", dcFileAccess.getFileName(appConfig.fileID, appConfig.customerId, "Configurations"));
				}
				else {
					appRow.set("FILESPEC", appConfig.applicationName);										
				}

				appRow.set("ARGUMENTS", appConfig.arguments);
				dataObject.addRow(appRow);
			}
			return dataObject;
		}
		catch(Exception ex){
			configActionlog.log(Level.SEVERE,"Caught exception while constructing DO for Launch Application Config.",ex);
			throw new SyMException(1001, ex);
		}
	}

	public ArrayList populateConfigDetails(DataObject dataObject) throws SyMException 
	{
		ArrayList configDetailsArray = new ArrayList();
		try {

			Row cnfToColRow = dataObject.getFirstRow("CfgDataToCollection");
			cnfToColRow.get("COLLECTION_ID").toString();


			Row cusToColRow = dataObject.getFirstRow("CollnToCustomerRel");
			// This customer id scopes every DC file lookup and registration below.
			Long customerID=(Long) cusToColRow.get("CUSTOMER_ID");

			if(dataObject.containsTable("AppLauncherConfig")){
				Iterator iter = dataObject.getRows("AppLauncherConfig");
				// Set when any legacy row is migrated, so the whole DataObject is persisted at
				// most once, after the loop.
				Boolean updateDo = false;
				while(iter.hasNext()){
					LinkedHashMap appHash = new LinkedHashMap();
					Row appRow = (Row) iter.next();
					Integer fileType = (Integer) appRow.get("HTTP_URL_OPTION");
					// Values other than 0 map back to "http", mirroring the default in
					// getFileLocationType.
					String fileTypeString = getFileLocationTypeString(fileType);
					appHash.put(APPLICATION_FILE_TYPE, fileTypeString);
					appHash.put(ARGUMENTS, appRow.get("ARGUMENTS"));
					String filePath = (String) appRow.get("FILESPEC");
					Long fileId = (Long) appRow.get("FILE_ID");
					if(fileType == 1){
						LinkedHashMap fileobj = new LinkedHashMap();
						// Rows without a file id keep the path in FILESPEC; register it as a DC file
						if(fileId == -1){
							if(!CustomerInfoUtil.isSAS){
								// Outside SAS the stored path is relative to the client data
								// parent dir; for example "/data" plus "apps/setup.exe" gives
								// "/data/apps/setup.exe".
								filePath = DCMetaDataUtil.getInstance().getClientDataParentDir()+ File.separator + filePath;
							}
							String fileName=ApiFactory.getFileAccessAPI().getFileName(filePath);
							fileId=dcFileAccess.addDCFile(fileName, filePath, customerID, "Configurations");
							appRow.set("FILE_ID", fileId);
							// FILESPEC is emptied because the file is now reached through FILE_ID,
							// so the next read takes the else branch.
							appRow.set("FILESPEC", "");
							dataObject.updateRow(appRow);
							fileobj.put(APPLICATION_FILE_ID, fileId);
							fileobj.put(APPLICATION_FILE_NAME,fileName);
							updateDo = true;
						}
						else{
							// For a registered file only the name is looked up; the stored path is
							// not touched.
							DataObject fileDO=dcFileAccess.getFileDetailsDO(fileId, customerID, "Configurations");
							String fileName=(String)fileDO.getFirstValue("DCFiles","FILE_NAME");
							fileobj.put(APPLICATION_FILE_ID, fileId);
							fileobj.put(APPLICATION_FILE_NAME,fileName);	
						}

						appHash.put(APPLICATION, fileobj);
					}
					else {
						appHash.put(APPLICATION_NAME, filePath);
					}

					configDetailsArray.add(appHash);
				}

				if(updateDo){
					SyMUtil.getPersistence().update(dataObject);
				}
			}
		}
		catch (Exception exp) {
			configActionlog.log(Level.SEVERE,"Caught exception while populating config details for Launch Application Config.",exp);                                                
			// Wraps the exception itself.
			throw new SyMException(1002, exp);
		}

		// Empty when the DataObject has no AppLauncherConfig table.
		return configDetailsArray;
	}
	
	private String getApplicationDir(Long customerID)
	{
		// The result has a trailing separator, so callers append the file id directly.
		String swDir = DCMetaDataUtil.getInstance().getClientDataDirRelative(customerID)+ File.separator + "applications"+File.separator;
		return swDir;
	}
	
	private String saveUploadedFile(Long fileId,Long customerID) throws Exception {
		
		String returnURL = null;
		String parentDir = DCMetaDataUtil.getInstance().getClientDataParentDir();
		String relativeDir = getApplicationDir(customerID);
		String destFolderPath;
		// SAS keeps the relative path alone; otherwise it is prefixed with the parent dir, giving
		// something like parent/relative/applications/42/.
		if (CustomerInfoUtil.isSAS) {
			destFolderPath = relativeDir + fileId + File.separator;
		} else {
			destFolderPath= parentDir +File.separator+relativeDir+ fileId + File.separator;				
		}
		DataObject fileDO=dcFileAccess.getFileDetailsDO(fileId, customerID, "Configurations");
		Row dcfilesRow=fileDO.getRow("DCFiles");
		String sourceFilePath=(String) dcfilesRow.get("FILE_SYSTEM_LOCATION");
		String fileName=(String) dcfilesRow.get("FILE_NAME");
		String destFilePath= destFolderPath + fileName;
		// A file still in the API temp folder is moved: copy, then delete the source, then point
		// the record at the copy.
		if(sourceFilePath.contains(dcFileService.apiTempFolder)){
			ApiFactoryProvider.getFileAccessAPI().createDirectory(destFolderPath);
			ApiFactoryProvider.getFileAccessAPI().copyFile(sourceFilePath, destFilePath);
			ApiFactoryProvider.getFileAccessAPI().deleteFile(sourceFilePath);
			if(!CustomerInfoUtil.isSAS){
				File srcParentDir=new File(sourceFilePath).getParentFile();
				String tempDirPath=ApiFactoryProvider.getFileAccessAPI().getCanonicalPath(FileService.dcFileTempFolder);
				// The source folder is removed only when empty and its canonical path lies under
				// the canonical dcFileTempFolder, so directories outside that temp area are never
				// deleted.
				if(srcParentDir.list().length==0 && srcParentDir.getCanonicalPath().startsWith(tempDirPath)){
					ApiFactoryProvider.getFileAccessAPI().deleteDirectory(srcParentDir.getPath());
				}
			}	
			dcFileAccess.updateFilePath(fileId, destFilePath);
		}
		else if(!sourceFilePath.contains(destFilePath)){
			
			// Files elsewhere are copied but the source is kept; a source already at the
			// destination path is left alone.
			ApiFactory.getFileAccessAPI().copyFile(sourceFilePath, destFilePath);
			dcFileAccess.updateFilePath(fileId, destFilePath);
		}
		return returnURL;
	}
	
	/**
	 * Unrecognised strings fall through to 1, the same as "http".
	 */
	public Integer getFileLocationType(String fileType){
		Integer value = 1;
		if(fileType.equalsIgnoreCase("http")){
			value = 1;
		}
		else if(fileType.equalsIgnoreCase("networkShare")){
			value = 0;
		}
		return value;
	}
	
	public String getFileLocationTypeString(Integer value){
		String fileType = "http";
		if(value == 1){
			fileType = "http";
		}
		else if(value == 0){
			fileType = "networkShare";
		}
		return fileType;
	}

}
