/*
 * Turns Mac web shortcut (webclip) requests into Webclips_OSX rows, handles their icon files, and
 * rebuilds request maps from stored rows. setConfigProps parses operation, label, URL and icon
 * file ID into an instance, and gets a new file ID for any icon ID other than -1. getDataObject
 * pairs each ConfigData row with the same-index instance and writes a Webclips_OSX row. When an
 * icon is set, it also adds a file-mapping row, records the icon name, and has copyWebclipsFile
 * move the file into the webclips folder and update its stored path. populateConfigDetails reads
 * every Webclips_OSX row back into a map and registers a file for a custom icon that has no
 * mapping. The customer ID flows from configProps through the instance into each file lookup.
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

public class MacWebShortcutConfig implements Configuration {
	private static Logger configActionlog = Logger.getLogger("ConfigActionLogger");
	/**
	 * These are used by copyWebclipsFile. getDataObject and populateConfigDetails create their own
	 * local FileAccess.
	 */
	FileAccess dcFileAccess = new FileAccess();
	FileService dcFileService = new FileService();
	public static final int ADD = 1;
	public static final int REMOVE = 2;
	public static final int REMOVE_ALL = 3;
	/**
	 * Unlike the network share config, the operation arrives under the key "operation".
	 */
	public static final String OPERATION_TYPE = "operation";
	public static final String WEBCLIP_LABEL = "webclipLabel";
	public static final String WEBCLIP_URL = "url";
	public static final String WEBCLIP_FILE = "iconFile";
	public static final String WEBCLIP_FILE_ID = "fileID";
	public static final String WEBCLIP_FILE_NAME="fileName";
	/**
	 * Stored for an add with no icon file. populateConfigDetails uses this name to tell the
	 * default icon from a custom one that needs a file.
	 */
	public static final String DEFAULT_ICON_NAME = "default.png";

	private int opertion;
	private String opertionStr;
	private String webclipLabel;
	private String webclipUrl = "--";
	/**
	 * -1 means no icon file.
	 */
	private Long webclipFileId = -1L;
	public Long customerId = -1L;

	@Override
	public void setConfigProps(LinkedHashMap configList, Properties configProps) throws DCAPIException {
		// Must be a Long or null, otherwise the cast throws ClassCastException.
		customerId = (Long) configProps.get("customerId");
		// A missing operation key throws NullPointerException here rather than DCAPIException.
		opertionStr = configList.get(OPERATION_TYPE).toString();
		// "add" is matched case-sensitively and "remove" ignoring case. Anything else becomes REMOVE_ALL.
		if (opertionStr.equals("add")) {
			opertion = ADD;
		} else if (opertionStr.equalsIgnoreCase("remove")) {
			opertion = REMOVE;
		} else {
			opertion = REMOVE_ALL;
		}
		// The label is required for every operation, including removeAll.
		if (configList.get(WEBCLIP_LABEL) == null) {
			configActionlog.log(Level.SEVERE, "Exception while setting MacWebShortcut config properties");
			throw new DCAPIException(DCAPIErrorCodes.CONFIG_FORM_INPUT_MISSING,
					"dc.config.errormsg.input_missing");
		}
		webclipLabel = configList.get(WEBCLIP_LABEL) == null ? "" : configList.get(WEBCLIP_LABEL).toString();
		// The URL and icon are read only for add, so for remove the URL stays "--".
		if (opertion == ADD) {
			if (configList.get(WEBCLIP_URL) == null) {
				configActionlog.log(Level.SEVERE, "Exception while setting MacWebShortcut config properties");
				throw new DCAPIException(DCAPIErrorCodes.CONFIG_FORM_INPUT_MISSING,
						"dc.config.errormsg.input_missing");
			}

			webclipUrl = configList.get(WEBCLIP_URL) == null ? "" : configList.get(WEBCLIP_URL).toString();

			// iconFile must be a map, and its fileID is optional. For example, fileID "15" passes
			// the check and is replaced by the ID that createNewFileIDforCloneConfigs returns. An
			// absent fileID or -1 leaves webclipFileId at -1.
			LinkedHashMap webclipFileMap = (LinkedHashMap) configList.get(WEBCLIP_FILE);
			if (webclipFileMap.get(WEBCLIP_FILE_ID) != null
					&& Long.valueOf(webclipFileMap.get(WEBCLIP_FILE_ID).toString()) != -1) {
				webclipFileId = Long.valueOf(webclipFileMap.get(WEBCLIP_FILE_ID).toString());

				webclipFileId = SingleConfigUtil.getInstance().createNewFileIDforCloneConfigs(webclipFileId, customerId,
						configProps);

			}
		}
	}

	@Override
	public DataObject getDataObject(Configuration[] configArray, DataObject dataObject)
			throws SyMException, DataAccessException {
		FileAccess dcFileAccess = new FileAccess();
		try {

			Iterator configDataItr = dataObject.getRows("ConfigData");
			int count = 0;
			while (configDataItr.hasNext()) {
				// count++ keeps the array index in step with the ConfigData rows.
				MacWebShortcutConfig macShortcutConfig = (MacWebShortcutConfig) configArray[count++];
				Row configData = (Row) configDataItr.next();
				Object configDataID = configData.get("CONFIG_DATA_ID");

				Row webClipRow = new Row("Webclips_OSX");
				webClipRow.set("CONFIG_DATA_ID", configDataID);
				webClipRow.set("WEBCLIP_LABEL", macShortcutConfig.webclipLabel);
				webClipRow.set("WEBCLIP_URL", macShortcutConfig.webclipUrl);
				webClipRow.set("OPERATION_TYPE", macShortcutConfig.opertion);
				// Any instance with an icon ID gets a file mapping, a stored icon name and a
				// copied file, whatever its operation.
				if (macShortcutConfig.webclipFileId != -1) {
					Row configDataFileRow = new Row("ConfigDataDCFilesMapping");
					configDataFileRow.set("CONFIG_DATA_ID", configDataID);
					configDataFileRow.set("FILE_ID", macShortcutConfig.webclipFileId);
					dataObject.addRow(configDataFileRow);
					webClipRow.set("ICON_FILE_NAME", dcFileAccess.getFileName(macShortcutConfig.webclipFileId,
							macShortcutConfig.customerId, "Configurations"));
					copyWebclipsFile(macShortcutConfig.webclipFileId, macShortcutConfig.customerId);

				} else if (macShortcutConfig.opertion == ADD
						&& macShortcutConfig.webclipFileId == -1) {
					webClipRow.set("ICON_FILE_NAME", DEFAULT_ICON_NAME);
				}
				dataObject.addRow(webClipRow);
			}
		} catch (Exception e) {
			// Failures, including the SyMException from copyWebclipsFile, are rewrapped as
			// SyMException 1001.
			configActionlog.log(Level.WARNING, "Exception while setting Mac WebShortcut Config properties...", e);
			throw new SyMException(1001, e);
		}
		return dataObject;
	}

	@Override
	public ArrayList populateConfigDetails(DataObject configDO) throws SyMException {
		ArrayList configDetailsArray = new ArrayList();
		FileAccess dcFileAccess = new FileAccess();
		try {
			Iterator iterator = configDO.getRows("Webclips_OSX");
			// A CfgDataToCollection row must be present. The customer ID stays 0L when the
			// DataObject has no CollnToCustomerRel table.
			Row cnfToColRow = configDO.getFirstRow("CfgDataToCollection");
			String collectionID = cnfToColRow.get("COLLECTION_ID").toString();
			Long customerID = 0L;
			if (configDO.containsTable("CollnToCustomerRel")) {
				customerID = (Long) configDO.getRow("CollnToCustomerRel").get("CUSTOMER_ID");
			}
			
			while (iterator.hasNext()) {
				LinkedHashMap webClipsHash = new LinkedHashMap();
				Row webclipRow = (Row) iterator.next();
				Long configDataId = (Long) webclipRow.get("CONFIG_DATA_ID");
				Criteria criteria = new Criteria(Column.getColumn("ConfigDataDCFilesMapping", "CONFIG_DATA_ID"),
						configDataId, QueryConstants.EQUAL);
				// fileId is null when this config has no file mapping.
				Long fileId = (Long) configDO.getValue("ConfigDataDCFilesMapping", "FILE_ID", criteria);
				criteria = new Criteria(Column.getColumn("DCFiles", "FILE_ID"), fileId, QueryConstants.EQUAL);

				// The Integer is unboxed for these comparisons. Any code other than 2 or 3 is
				// reported as "add".
				Integer operation = (Integer) webclipRow.get("OPERATION_TYPE");
				String operationType = "add";
				if (operation == REMOVE) {
					operationType = "remove";
				}else if (operation == REMOVE_ALL){
				    operationType = "removeAll";
				}
				webClipsHash.put(OPERATION_TYPE, operationType);
				webClipsHash.put(WEBCLIP_LABEL, webclipRow.get("WEBCLIP_LABEL"));
				webClipsHash.put(WEBCLIP_URL, webclipRow.get("WEBCLIP_URL"));
				if (operation == ADD) {
					String webClipFileName = webclipRow.get("ICON_FILE_NAME").toString();
					criteria = new Criteria(Column.getColumn("ConfigDataDCFilesMapping", "CONFIG_DATA_ID"),
							configDataId, QueryConstants.EQUAL);
					Row fileMappingRow = (Row) configDO.getRow("ConfigDataDCFilesMapping", criteria);
					LinkedHashMap fileobj = new LinkedHashMap();
					String iconFileName = (String) webclipRow.get("ICON_FILE_NAME");
					// There are three cases. With no mapping and a custom name such as "logo.png",
					// the file under the webclips folder is registered and its new ID is returned.
					// With a mapping, the existing ID and name are returned. With no mapping and
					// the default name, fileobj stays an empty map.
					if ((fileMappingRow == null) && (!iconFileName.equalsIgnoreCase(DEFAULT_ICON_NAME))) {
						String fontFilePath = DCMetaDataUtil.getProfileWebClipsFolderPath(0L);
						fontFilePath = fontFilePath + File.separator + webClipFileName;

						Long newfileId = dcFileAccess.addDCFile(webClipFileName, fontFilePath, customerID,
								"Configurations");
						fileobj.put(WEBCLIP_FILE_ID, newfileId);
						fileobj.put(WEBCLIP_FILE_NAME, webClipFileName);
					} else if (fileMappingRow!=null){
					    String fileName = dcFileAccess.getFileName(fileId, customerID,"Configurations");
					    fileobj.put(WEBCLIP_FILE_ID, fileId);
	                    fileobj.put(WEBCLIP_FILE_NAME, fileName);
					}
					webClipsHash.put(WEBCLIP_FILE, fileobj);
				} 
				configDetailsArray.add(webClipsHash);
			}

		} catch (Exception ex) {
			configActionlog.log(Level.SEVERE, "Caught exception while populating config details for Mac Web Shortcut Config.", ex);
			throw new SyMException(1001, ex);
		}
		return configDetailsArray;

	}

	/**
	 * Puts the icon at osxfiles/webclips/<fileId>/<fileName>, prefixed by the client data parent
	 * directory when isSAS is false. For example, file 42 named "icon.png" ends at
	 * .../osxfiles/webclips/42/icon.png.
	 */
	private void copyWebclipsFile(Long fileId, Long customerId) throws SyMException {
		try {
			String srcFilePath = this.dcFileAccess.getFilePath(fileId, customerId,"Configurations");
			String fileName = this.dcFileAccess.getFileName(fileId, customerId,"Configurations");
			String destFilePath = "osxfiles" + File.separator;
			if(!CustomerInfoUtil.isSAS)
			{
				destFilePath=DCMetaDataUtil.getInstance().getClientDataParentDir()+File.separator+destFilePath;
			}
			File webclipsPath = new File(destFilePath + "webclips" + File.separator + fileId);
			if (!webclipsPath.exists()) {
				webclipsPath.mkdirs();
			}
			String completeDestFilePath = webclipsPath + File.separator + fileName;
			// A file in the API temp folder is moved, meaning copied and then deleted. Outside
			// SAS, its parent directory is then removed as well.
			if (srcFilePath.contains(this.dcFileService.apiTempFolder)) {
				ApiFactoryProvider.getFileAccessAPI().copyFile(srcFilePath, completeDestFilePath);
				ApiFactoryProvider.getFileAccessAPI().deleteFile(srcFilePath);
				if(!CustomerInfoUtil.isSAS) {
					File srcParentDir = new File(srcFilePath).getParentFile();
					String tempDirPath = ApiFactoryProvider.getFileAccessAPI().getCanonicalPath(this.dcFileService.dcFileTempFolder);
					// The parent is deleted only when it is empty and its canonical path lies
					// under the temp folder, so other uploads and non-temp directories are kept.
					if (srcParentDir.list().length == 0 && srcParentDir.getCanonicalPath().startsWith(tempDirPath) ) {
						ApiFactoryProvider.getFileAccessAPI().deleteDirectory(srcParentDir.getPath());
					}
				}
				// Saving the new path makes later getFilePath calls point at the copied file.
				this.dcFileAccess.updateFilePath(fileId, completeDestFilePath);
			} else if (!srcFilePath.equalsIgnoreCase(completeDestFilePath)) {
				ApiFactory.getFileAccessAPI().copyFile(srcFilePath, completeDestFilePath);

				this.dcFileAccess.updateFilePath(fileId, completeDestFilePath);

			}
		} catch (Exception ex) {
			configActionlog.log(Level.SEVERE,
					"Caught exception while copying web clips icon files for Mac Web Shortcut Config.", ex);
			// Any copy or lookup failure surfaces as SyMException 1001.
			throw new SyMException(1001, ex);
		}
	}

}
