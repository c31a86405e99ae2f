package com.adventnet.sym.server.swpackage;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.swpackage.util.SWPackageUtil;
import com.adventnet.sym.server.util.ChecksumUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.softwaredeployment.api.v1.util.PackageUtil;
import com.me.devicemanagement.framework.server.fileaccess.UploadedFile;
import com.me.ems.framework.common.api.utils.FileAccess;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds and persists the rows that describe a software package and its source files, checksums
 * and settings.
 */
public class SWPackageHandler implements SDConstants{

	private static Logger out = Logger.getLogger("SWDeploymentLogger");
	FileAccess fileAccess = new FileAccess();

	//adds SW Package details, software details, arguments in DB
	private DataObject populateSWPackageDO(Package swPackage, long userID, Long customerID, boolean isTemplatePkg, Long sourceCustID) throws Exception, DataAccessException
	{
		// Type codes written to PACKAGE_INSTALL_TYPE. Dependency files are recorded with
		// INSTALL_TYPE.
		int INSTALL_TYPE = 0;
		int UNINSTALL_TYPE = 1;
		int DEPENDENCY_TYPE = 2;
		boolean isForAllCustomers = swPackage.getIsAllCustomerPkg();
		boolean isHTTPUpload = swPackage.getArguments().isHTTPUpload();
		DataObject packageObject = swPackage.getPackageObject();
		Row swPackageRow;
		// An existing package object has its SWPackage row rewritten in place. Otherwise a new
		// object and row are built.
		if(packageObject != null && !packageObject.isEmpty()){
			swPackageRow = packageObject.getRow("SWPackage");
			setSWPackageRow(swPackageRow, swPackage, isForAllCustomers, isTemplatePkg);
			packageObject.updateRow(swPackageRow);
		}else{
			packageObject = SyMUtil.getPersistence().constructDataObject();
			swPackageRow = new Row("SWPackage");
			setSWPackageRow(swPackageRow, swPackage, isForAllCustomers, isTemplatePkg);
			packageObject.addRow(swPackageRow);
		}
		
		if(swPackage.getSoftwareId()!=-1) //package linked to a software entry
		{
			Row softwareRow = new Row("PackageToSoftwareRel");
			setSWPkgSoftwareRow(softwareRow, swPackage);
			softwareRow.set("PACKAGE_ID", swPackageRow.get("PACKAGE_ID"));
			softwareRow.set("DB_UPDATED_TIME", Long.valueOf(System.currentTimeMillis()));
			packageObject.addRow(softwareRow);
			Row softwareNameRow = new Row("SWPackageToSoftwareName");
			setSWPkgSoftwareNameRow(softwareNameRow, swPackage);
			softwareNameRow.set("PACKAGE_ID", swPackageRow.get("PACKAGE_ID"));
			softwareNameRow.set("DB_UPDATED_TIME", Long.valueOf(System.currentTimeMillis()));
			packageObject.addRow(softwareNameRow);
		}

		Row swPkgLicenseRow = new Row("SWPkgLicenseDetails");
		setSWPkgLicenseRow(swPkgLicenseRow, swPackage);
		swPkgLicenseRow.set("PACKAGE_ID", swPackageRow.get("PACKAGE_ID"));
		packageObject.addRow(swPkgLicenseRow);

		Row installRow = new Row("SWPackageInstall");
		setSWInstallRow(installRow,swPackage);
		installRow.set("PACKAGE_ID", swPackageRow.get("PACKAGE_ID"));
		packageObject.addRow(installRow);

		Row uninstallRow = new Row("SWPackageUninstall");
		setSWUninstallRow(uninstallRow, swPackage);
		uninstallRow.set("PACKAGE_ID", swPackageRow.get("PACKAGE_ID"));
		packageObject.addRow(uninstallRow);

		MSIProperties msiProperties = swPackage.getMsiProperties();
		Row msiSettingsRow = new Row("SWPackageSettings");
		setMSISettingsRow(msiSettingsRow, msiProperties, swPackage);
		msiSettingsRow.set("PACKAGE_ID", swPackageRow.get("PACKAGE_ID"));
		packageObject.addRow(msiSettingsRow);

		Row transformsRow = new Row("SWPackageTransforms");
		setMSITransformsRow(transformsRow, msiProperties);
		transformsRow.set("PACKAGE_ID", swPackageRow.get("PACKAGE_ID"));
		packageObject.addRow(transformsRow);

		DataObject checkSumRelDO = SyMUtil.getPersistence().constructDataObject();
		DataObject checkSumDO = SyMUtil.getPersistence().constructDataObject();
		DataObject dcFilesDO = SyMUtil.getPersistence().constructDataObject();

		int platform = swPackage.getPlatform();

		if(isHTTPUpload)
		{
			SWPackageUtil util = SWPackageUtil.getInstance();
			SoftwareArguments arguments = swPackage.getArguments();
			ArrayList<UploadedFile> uploadList =  arguments.getUploadList();
			ArrayList<UploadedFile> depUploadList =  arguments.getUploadDebList();
			ArrayList<UploadedFile> uninstalluploadList =  arguments.getUninstallUploadList();
			Properties serverProperties = getServerProperties();
			String baseDir = ""; String contextPath = "";
			// Platform 3 files live under the store directory with the "store" context. All other
			// platforms use the software repository.
			if(platform == 3)
			{
				baseDir  = SyMUtil.getSyMParameter("storedir");
				contextPath = "store";
			}
			else
			{
				baseDir  = util.getSWRepositoryBaseDir();
				contextPath = util.getContextPath();
			}
			// Keyed by type code, so each upload list is walked once per type. A null list is
			// skipped.
			Map packageUrlMap = new HashMap();
			packageUrlMap.put(INSTALL_TYPE,uploadList);
			packageUrlMap.put(DEPENDENCY_TYPE,depUploadList);
			packageUrlMap.put(UNINSTALL_TYPE,uninstalluploadList);
			packageUrlMap.put(DEPENDENCY_TYPE,depUploadList);
			Iterator iter = packageUrlMap.entrySet().iterator();
			while(iter.hasNext()){
				Map.Entry entry = (Map.Entry)iter.next();
				Integer install_type  = (Integer)entry.getKey();
				// Keeps the type as read from the map, because install_type is rewritten to
				// INSTALL_TYPE for dependency files below while updateSourceDownloadType still
				// needs the original code.
				Integer original_type  = install_type ;
				ArrayList<UploadedFile> installList = (ArrayList<UploadedFile>) entry.getValue();
				if(installList !=null){
					for(int i = 0; i < installList.size(); i++)
					{
						UploadedFile file = installList.get(i);
						Long fileID = file.getFileID();
						Row sourceURLRow = new Row("SWPackageSourceURL");
						sourceURLRow.set("PACKAGE_ID", swPackageRow.get("PACKAGE_ID"));
						sourceURLRow.set("HOST", serverProperties.getProperty("serverName"));
						sourceURLRow.set("PORT", serverProperties.getProperty("serverPort"));
						sourceURLRow.set("PROTOCOL", serverProperties.getProperty("protocol"));
						sourceURLRow.set("FILE_ID", fileID);

						// Only files with a real ID contribute DCFiles rows to the returned
						// object.
						if(fileID !=null && fileID != -1){
							Row dcFilesRow = null;
							DataObject dataObject =  fileAccess.getFileDetailsDOWithoutCustomerID(fileID,"SWDeploy");
							dcFilesRow = dataObject.getRow("DCFiles");
							dcFilesDO.addRow(dcFilesRow);
						}
						// Always true, so every file of a template package gets its source
						// download type set.
						boolean isDirectDownloadEnabled =  Boolean.TRUE;
						if(isTemplatePkg && isDirectDownloadEnabled){
							DataObject dataObject =  fileAccess.getFileDetailsDOWithoutCustomerID(fileID,"SWDeploy");
							String filename = (String)dataObject.getFirstValue("DCFiles", "FILE_NAME");
							sourceURLRow = SWPackageUtil.getInstance().updateSourceDownloadType(sourceURLRow,swPackage.getPatchID(),original_type ,filename);
						}
						// dependency files are stored with the install type
						if(install_type ==DEPENDENCY_TYPE){
							install_type = INSTALL_TYPE;
						}
						sourceURLRow.set("PACKAGE_INSTALL_TYPE", install_type );
						packageObject.addRow(sourceURLRow);
						DataObject dataObject = PackageUtil.getDCFileDetails(fileID);
						String downloadURL =  (String)dataObject.getFirstValue("DCFiles", "FILE_SYSTEM_LOCATION");
						String fileNameFromDCFiles =  (String)dataObject.getFirstValue("DCFiles", "FILE_NAME");
						String fullPath = "";
						if(platform == 3)
						{
							// Platform 3 files are addressed by their stored location alone, with
							// only the separators converted.
							fullPath = downloadURL.replace('/', File.separatorChar);
						}
						else
						{
							// Maps the stored location under the repository base directory by
							// dropping the first match of contextPath, which replaceFirst treats
							// as a regular expression. Example on a "/" system: baseDir "/base",
							// contextPath "ctx" and location "ctx/p/a.msi" give "/base/p/a.msi".
							fullPath = baseDir + downloadURL.replace('/', File.separatorChar).replaceFirst(contextPath, "");							
						}
						DataObject checkSumValuesDO = SyMUtil.getPersistence().constructDataObject();
						// In SAS mode the checksum is taken from the upload or the template
						// instead of being computed from the file when the upload did not go
						// through the DC server, the package is a template, or the setup is MSP.
						// Otherwise SHA-256 is computed from fullPath.
						if(CustomerInfoUtil.isSAS && (!arguments.isUploadViaDCServer() || isTemplatePkg || CustomerInfoUtil.getInstance().isMSP())){
							if(!isTemplatePkg){
								checkSumValuesDO = addOrUpdateCheckSumValuesForSASPkg(downloadURL,file.getCheckSum(),"sha256");
							}else{
								Long patchIdChecksum = swPackage.getPatchID();
								HashMap checkSumMap = getCheckSumValuesForTemplatePkg(patchIdChecksum,fileNameFromDCFiles);	
								// A template checksum is stored only when the lookup returns a
								// non-empty map whose checkSumUpdated flag is true.
								if(!checkSumMap.isEmpty() && (Boolean)checkSumMap.get("checkSumUpdated")){
									checkSumValuesDO =  addOrUpdateCheckSumValuesForSASPkg(downloadURL, (String)checkSumMap.get("checkSum"), (String)checkSumMap.get("checkSumType"));
								}	
							}
						}else{
							checkSumValuesDO = ChecksumUtil.getInstance().addOrUpdateSHA256CheckSumValues(null, downloadURL, fullPath);
						}
						checkSumDO.append(checkSumValuesDO);
						DataObject relDO = addCheckSumRelation(checkSumValuesDO.getRow("ChecksumValues",(Criteria) null).get("CHECKSUM_ID"), sourceURLRow.get("SWPACKAGE_SOURCE_ID"));
						checkSumRelDO.append(relDO);	
					}
				}
			}
			if(swPackage.getType() == 3 || swPackage.getType() == 4 || swPackage.getType() == 8){
				String[] uninstallFileList = arguments.getUninstallFileList();
				if(uninstallFileList != null && uninstallFileList.length != 0){
					// When the first entry holds commas it is split and any further entries are
					// ignored; otherwise each array entry is one path. Example: {"a.exe,b.exe"}
					// gives two rows, and {"a.exe","b.exe"} also gives two. Empty paths are
					// skipped.
					String[] files = uninstallFileList [0].split(",");
					if(files.length > 1){
						for(int i = 0; i < files.length; i++)
						{
							String uninstallFilePath = files[i];
							if(!uninstallFilePath.equals("")){
								Row swuninstallfilesRow =  new Row("SWUninstallFiles");
								swuninstallfilesRow.set("PACKAGE_ID", swPackageRow.get("PACKAGE_ID"));
								swuninstallfilesRow.set("UNINSTALL_FILE_PATH",uninstallFilePath);
								packageObject.addRow(swuninstallfilesRow);	
							}
						}
					}else{
						for(int i = 0; i < uninstallFileList.length; i++)
						{
							String uninstallFilePath = uninstallFileList[i];
							if(!uninstallFilePath.equals("")){
								Row swuninstallfilesRow =  new Row("SWUninstallFiles");
								swuninstallfilesRow.set("PACKAGE_ID", swPackageRow.get("PACKAGE_ID"));
								swuninstallfilesRow.set("UNINSTALL_FILE_PATH",uninstallFilePath);
								packageObject.addRow(swuninstallfilesRow);	
							}
						}
					}
				}
			}
		}
		else{
			// Without HTTP upload the package is tied to the customer's share repository. It gets
			// no repository link if none is configured.
			DataObject sharePathObject = getSharePathDataObject(customerID);
			if(sharePathObject != null && !sharePathObject.isEmpty()){
				Long repositoryId = (Long) sharePathObject.getFirstValue("SWPackageRepository", "SWREPOSITORY_ID");
				Row repositoryRelRow = new Row("SWPkgToRepositoryRel");
				repositoryRelRow.set("PACKAGE_ID", swPackageRow.get("PACKAGE_ID"));
				repositoryRelRow.set("SWREPOSITORY_ID", repositoryId);
				packageObject.addRow(repositoryRelRow);
			}
		}

		//package mode
		Integer packageMode = getPackageMode(packageObject, swPackage);
		swPackageRow.set("PACKAGE_MODE", packageMode);
		packageObject.updateRow(swPackageRow);
		
		
		//Creating collection for pre-post tasks
		out.log(Level.INFO, "collectionDO creation for pre post activities starts..");
		DataObject collectionDoObj = PackageUtil.populatePrePostConfigData(userID,swPackageRow,swPackage, customerID, sourceCustID, false);

		packageObject.append(collectionDoObj);
		out.log(Level.INFO, "collectionDO creation process ended..");
		//PackageCloneCount
		Row clonePackageCountRow = new Row("PackageCloneCount");
		clonePackageCountRow.set("PACKAGE_ID", swPackageRow.get("PACKAGE_ID"));
		packageObject.addRow(clonePackageCountRow);
		
		//UserID and last modified UserID
		Row userRelRow = new Row("SWPackageToDCUserRel");
		userRelRow.set("PACKAGE_ID", swPackageRow.get("PACKAGE_ID"));
		userRelRow.set("DC_USER_ID", Long.valueOf(userID));
		userRelRow.set("LAST_MODIFIED_USER_ID", Long.valueOf(userID));
		userRelRow.set("DB_UPDATED_TIME", Long.valueOf(System.currentTimeMillis()));
		packageObject.addRow(userRelRow);

		// Packages shared by all customers get no customer relation row.
		if(isForAllCustomers==false) //for a particular customer
		{
			Row cusRelRow = new Row("SWPkgToCustomerRel");
			cusRelRow.set("PACKAGE_ID", swPackageRow.get("PACKAGE_ID"));
			cusRelRow.set("CUSTOMER_ID", customerID);
			cusRelRow.set("DB_UPDATED_TIME", Long.valueOf(System.currentTimeMillis()));
			packageObject.addRow(cusRelRow);
		}

		packageObject = SyMUtil.getPersistence().update(packageObject);	
		out.log(Level.INFO, "Table Rows related to Package are stored to DB..");
		// Checksum relations point at SWPACKAGE_SOURCE_ID values of source rows, so they are
		// written only after those rows have gone in through the update above.
		SyMUtil.getPersistence().add(checkSumRelDO);
		long packageID = (Long)swPackageRow.get("PACKAGE_ID");

		Row packagePathRow = new Row("SWPackagePath");
		packagePathRow.set("PACKAGE_ID", Long.valueOf(packageID));
		// The XML path is built from the package ID, so this row is added only after the package
		// has been written and its ID read back.
		String xmlFileName = getRelativeXMLPath(packageID,customerID);
		packagePathRow.set("PACKAGE_SOURCEFILE", xmlFileName);
		packageObject.addRow(packagePathRow);
		SyMUtil.getPersistence().update(packageObject);	
		// Checksum and DCFiles rows are appended after the last update call, so they reach the
		// caller without being written by these updates.
		packageObject.append(checkSumDO);
		// DCFiles rows exist only when at least one upload had a file ID other than null or -1.
		if(dcFilesDO.containsTable("DCFiles"))
			packageObject.append(dcFilesDO);
		return packageObject;

	}
	
	/**
	 * org.json drops a key whose value is null, so a null argument leaves that key out.
	 */
	public JSONObject constructScriptFilter(String scriptName, String arguments, Boolean isExitCodeEnabled, String exitCode) throws JSONException {
		JSONObject scriptFilter = new JSONObject();
		scriptFilter.put("filter_type", "script_filter");
		scriptFilter.put("script_name", scriptName);
		scriptFilter.put("script_arguments", arguments);
		scriptFilter.put("enabled_exit_code", isExitCodeEnabled);
		scriptFilter.put("exit_code", exitCode);
		return scriptFilter;
	}
	
	/**
	 * Applies an edited package to its stored rows and writes them back in one update.
	 */
	public void modifySWDataObject(DataObject existingDO, Package modifiedPackage) throws Exception {
		Row swPackageRow =  existingDO.getRow("SWPackage");
		// Both flags come from the stored row, so an edit keeps the package's customer scope and
		// template origin.
		Boolean isForAllCustomers = (Boolean) existingDO.getRow("SWPackage").get("IS_FOR_ALL_CUSTOMERS");
		Boolean templatePackage = (Boolean) existingDO.getRow("SWPackage").get("IS_CREATED_FROM_TEMPLATE");
		SyMUtil.getPersistence().constructDataObject();
		if(modifiedPackage.getArguments().isHTTPUpload())
		{
			ArrayList<UploadedFile> uploadList = modifiedPackage.getArguments().getUploadList();
			int install_type = 0;
			if(uploadList !=null && !uploadList.isEmpty()){
				Properties serverProperties = getServerProperties();
				for(int i = 0; i < uploadList.size(); i++){
					UploadedFile file = uploadList.get(i);
					String filePath = file.getURL();
					Long fileID = file.getFileID();
					Long packageId = (Long) existingDO.getRow("SWPackage").get("PACKAGE_ID");
					// Files already linked to this package are skipped, so re-saving does not add
					// duplicate source rows.
					if(!PackageUtil.isFileAddedForSWPkg(fileID, packageId)){
						Row sourceURLRow = new Row("SWPackageSourceURL");
						sourceURLRow.set("PACKAGE_ID", existingDO.getRow("SWPackage").get("PACKAGE_ID"));
						sourceURLRow.set("HOST", serverProperties.getProperty("serverName"));
						sourceURLRow.set("PORT", serverProperties.getProperty("serverPort"));
						sourceURLRow.set("PROTOCOL", serverProperties.getProperty("protocol"));
						sourceURLRow.set("URL", filePath);
						sourceURLRow.set("FILE_ID", fileID);
						sourceURLRow.set("PACKAGE_INSTALL_TYPE", Integer.valueOf(install_type));
						existingDO.addRow(sourceURLRow);
					}
				}
			}	
			ArrayList<UploadedFile> uploadUninstallList = modifiedPackage.getArguments().getUninstallUploadList();
			int uninstall_type = 1;
			if(uploadUninstallList !=null && !uploadUninstallList.isEmpty()){
				Properties serverProperties = getServerProperties();
				for(int i = 0; i < uploadUninstallList.size(); i++){
					UploadedFile file = uploadUninstallList.get(i);
					String filePath = file.getURL();
					Long fileID = file.getFileID();
					Long packageId = (Long) existingDO.getRow("SWPackage").get("PACKAGE_ID");
					if(!PackageUtil.isFileAddedForSWPkg(fileID, packageId)){
						Row sourceURLRow = new Row("SWPackageSourceURL");
						sourceURLRow.set("PACKAGE_ID", existingDO.getRow("SWPackage").get("PACKAGE_ID"));
						sourceURLRow.set("HOST", serverProperties.getProperty("serverName"));
						sourceURLRow.set("PORT", serverProperties.getProperty("serverPort"));
						sourceURLRow.set("PROTOCOL", serverProperties.getProperty("protocol"));
						sourceURLRow.set("URL", filePath);
						sourceURLRow.set("FILE_ID", fileID);
						sourceURLRow.set("PACKAGE_INSTALL_TYPE", Integer.valueOf(uninstall_type));
						existingDO.addRow(sourceURLRow);
					}
				}
			}
			// Only type 3 rebuilds its uninstall file list on edit, starting from a deleteRows
			// call on SWUninstallFiles.
			if(modifiedPackage.getType() == 3){
				Criteria crit = null;
				existingDO.deleteRows("SWUninstallFiles",crit);
				String[] uninstallFileList = modifiedPackage.getArguments().getUninstallFileList();
				if(uninstallFileList != null && uninstallFileList.length > 0){
					String[] files = uninstallFileList [0].split(",");
					if(files.length > 1){
						for(int i = 0; i < files.length; i++)
						{
							String uninstallFilePath = files[i];
							if(!uninstallFilePath.equals("")){
								Row swuninstallfilesRow =  new Row("SWUninstallFiles");
								swuninstallfilesRow.set("PACKAGE_ID", swPackageRow.get("PACKAGE_ID"));
								swuninstallfilesRow.set("UNINSTALL_FILE_PATH",uninstallFilePath);
								existingDO.addRow(swuninstallfilesRow);	
							}
						}
					}else{
						for(int i = 0; i < uninstallFileList.length; i++)
						{
							String uninstallFilePath = uninstallFileList[i];
							if(!uninstallFilePath.equals("")){
								Row swuninstallfilesRow =  new Row("SWUninstallFiles");
								swuninstallfilesRow.set("PACKAGE_ID", swPackageRow.get("PACKAGE_ID"));
								swuninstallfilesRow.set("UNINSTALL_FILE_PATH",uninstallFilePath);
								existingDO.addRow(swuninstallfilesRow);	
							}
						}
					}
				}
			}
		}else{
			// Uses the customer of the current context, not one stored with the package.
			long customerID = CustomerInfoUtil.getInstance().getCustomerId();
			DataObject sharePathObject = getSharePathDataObject(customerID);
			if(sharePathObject != null && !sharePathObject.isEmpty()){
				Long repositoryId = (Long) sharePathObject.getFirstValue("SWPackageRepository", "SWREPOSITORY_ID");
				Row repositoryRelRow = existingDO.getRow("SWPkgToRepositoryRel");
				// Updates the existing repository link if there is one; otherwise adds it.
				if(repositoryRelRow != null){
					repositoryRelRow.set("SWREPOSITORY_ID", repositoryId);
					existingDO.updateRow(repositoryRelRow);
				}else{
					repositoryRelRow = new Row("SWPkgToRepositoryRel");
					repositoryRelRow.set("PACKAGE_ID", swPackageRow.get("PACKAGE_ID"));
					repositoryRelRow.set("SWREPOSITORY_ID", repositoryId);
					existingDO.addRow(repositoryRelRow);	
				}	
			}
		}
		setSWPackageRow(swPackageRow, modifiedPackage, isForAllCustomers, templatePackage);
		existingDO.updateRow(swPackageRow);

		Row swInstallRow =  existingDO.getRow("SWPackageInstall");
		setSWInstallRow(swInstallRow, modifiedPackage);
		existingDO.updateRow(swInstallRow);

		Row userRelRow =  existingDO.getRow("SWPackageToDCUserRel");
		userRelRow.set("LAST_MODIFIED_USER_ID", modifiedPackage.getModifiedBy());
		userRelRow.set("DB_UPDATED_TIME", Long.valueOf(System.currentTimeMillis()));
		existingDO.updateRow(userRelRow);
		
		Row swUninstallRow =  existingDO.getRow("SWPackageUninstall");
		setSWUninstallRow(swUninstallRow, modifiedPackage);
		existingDO.updateRow(swUninstallRow);

		MSIProperties msiProperties = modifiedPackage.getMsiProperties();
		Row pkgSettingsRow =  existingDO.getRow("SWPackageSettings");
		setMSISettingsRow(pkgSettingsRow, msiProperties, modifiedPackage);
		existingDO.updateRow(pkgSettingsRow);
		
		Row transformsRow =  existingDO.getRow("SWPackageTransforms");
		setMSITransformsRow(transformsRow, msiProperties);
		existingDO.updateRow(transformsRow);
		
		Row swpkgLicRow =  existingDO.getRow("SWPkgLicenseDetails");
		setSWPkgLicenseRow(swpkgLicRow, modifiedPackage);
		existingDO.updateRow(swpkgLicRow);

		//package mode
		Integer packageMode = getPackageMode(existingDO, modifiedPackage);
		swPackageRow.set("PACKAGE_MODE", packageMode);
		existingDO.updateRow(swPackageRow);
		SyMUtil.getPersistence().update(existingDO);
	}

}
