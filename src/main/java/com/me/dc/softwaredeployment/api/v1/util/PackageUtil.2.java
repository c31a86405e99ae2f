package com.me.dc.softwaredeployment.api.v1.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.swpackage.MSIProperties;
import com.adventnet.sym.server.swpackage.SWPackageHandler;
import com.adventnet.sym.server.swpackage.SoftwareArguments;
import com.adventnet.sym.server.swpackage.util.SWPackageUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.devicemanagement.framework.server.fileaccess.UploadedFile;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.ems.framework.common.api.utils.FileAccess;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.ws.rs.core.Response;

/**
 * Builds software package objects for the deployment API from request maps, and removes package
 * source files.
 */
public class PackageUtil {
	private static Logger logger = Logger.getLogger("SWDeploymentLogger");

	
	/**
	 * Returns the instance of Package Object
	 * 
	 * @param packageMap
	 * @param type
	 * @return Package object
	 * @throws DCAPIException 
	 */
	public static com.adventnet.sym.server.swpackage.Package getSoftwarePackageObj(Map packageMap, int type) throws DCAPIException {
		com.adventnet.sym.server.swpackage.Package p = new com.adventnet.sym.server.swpackage.Package();
		try {
			SoftwareArguments pArgs = null;
			String packageName = packageMap.get("name").toString().trim();
			p.setName(packageName);
			// A missing size becomes 0. A non-numeric one throws and is reported as an internal
			// error.
			Long totalSize = packageMap.get("totalSize") == null ? 0L : Long.valueOf(packageMap.get("totalSize").toString()).longValue();
			p.setFilesize(totalSize);
			if (packageMap.get("applicationName") != null) {
				String softwareName = (String) packageMap.get("applicationName");
				p.setSoftwareName(softwareName);
			}
			if (packageMap.get("manufacturer") != null) {
				String manufacturer = (String) packageMap.get("manufacturer");
				p.setManufacturer(manufacturer);
			}
			if (packageMap.get("version") != null) {
				String version = (String) packageMap.get("version");
				p.setVersion(version);
			}
			if (packageMap.get("language") != null) {
				String language = (String) packageMap.get("language");
				p.setLanguage(language);
			}
			if (packageMap.get("description") != null) {
				String description = (String) packageMap.get("description");
				p.setDescription(description);
			}
			// 1 = Windows, 2 = Mac
			int platform = 1;
			// Only type 3 (Mac) selects platform 2. MSI and EXE are both Windows.
			if (type == 3) { 
				platform = 2;
			}
			p.setPlatform(platform);
			int lincenseType = 2;
			// licenseType is required. Anything other than "commercial" in any case gives 2.
			if (packageMap.get("licenseType").toString().equalsIgnoreCase("commercial")) {
				lincenseType = 1;
			}
			p.setLicenseType(lincenseType);
			if (packageMap.get("exitCode") != null) {
				String exitCode = (String) packageMap.get("exitCode");
				p.setInstallExitcode(exitCode);
			}
			if (packageMap.get("architecture") != null) {
				int archiTecture = 1;
				// Any architecture value except "x64" maps to 1.
				if (packageMap.get("architecture").toString().equalsIgnoreCase("x64")) {
					archiTecture = 2;
				}
				p.setArchitecture(archiTecture);
			}
			if(packageMap.get("timeOut")!=null){				
				int pkgTimeOut= Integer.parseInt(packageMap.get("timeOut").toString());
				// The timeout arrives in hours and is stored in milliseconds, so 2 becomes
				// 7,200,000. The product is computed in int and stays correct only up to 596
				// hours.
				p.setTimeout(pkgTimeOut*60*60*1000);
			}

			int sourceType = 0; //by default file path  if HTTPU load then it is 1
			// Only "httpUpload" in any case selects source type 1. Missing or other values mean a
			// file path.
			if (packageMap.get("sourceType") != null && packageMap.get("sourceType").toString().equalsIgnoreCase("httpUpload")) {
				sourceType = 1;
			}

			// Creation and modification share one timestamp for a new package.
			long currentTime = Long.valueOf(SyMUtil.getCurrentTime());
			p.setCreatedTime(currentTime);
			p.setModifiedTime(currentTime);
			String uninstallCommand ="";
			String installCommand = "";
			pArgs = p.getArguments(); 		
			if (platform == 1) {
				if (sourceType == 1 ) {
					pArgs.setIsHTTPUpload(Boolean.TRUE);
					pArgs.setSourceURL("Http://");
				} else {
					pArgs.setIsHTTPUpload(Boolean.FALSE);
				}

				if (type == 1) {
					MSIProperties msiProperties = p.getMsiProperties();
					if (packageMap.get("enableLogging") != null) {
						Boolean enableLogging = (Boolean) packageMap.get("enableLogging");
						msiProperties.setEnableLogging(enableLogging);
					}

					// msiProperties must be present for MSI packages, or the lookup below throws.
					HashMap msiJsonObj = (HashMap) packageMap.get("msiProperties");
					if (msiJsonObj.get("msiDisableAddOrRemove") != null) {
						msiProperties.setDisableUninstall((Boolean) msiJsonObj.get("msiDisableAddOrRemove"));
					}

					if (msiJsonObj.get("mstFileName") != null) {
						msiProperties.setMstPath(msiJsonObj.get("mstFileName").toString().trim());
					}

					if (msiJsonObj.get("installationProperties") != null) {
						installCommand = (String) msiJsonObj.get("installationProperties");
					}

					if (msiJsonObj.get("uninstallationProperties") != null) {
						uninstallCommand = msiJsonObj.get("uninstallationProperties").toString();
					}
				} else if (type == 2) {
					// exeProperties must be present for EXE packages, or the lookup below throws.
					HashMap exeJsonObj = (HashMap) packageMap.get("exeProperties");

					if (exeJsonObj.get("installationCommand") != null) {
						installCommand = (String) exeJsonObj.get("installationCommand");
					}

					if (exeJsonObj.get("uninstallationCommand") != null) {
						uninstallCommand = (String) exeJsonObj.get("uninstallationCommand");
					}

				}				
				// A blank or whitespace-only uninstall command is reduced to an empty string.
				uninstallCommand = !uninstallCommand.matches("^\\s*$")? uninstallCommand : "";
				
				if (packageMap.get("preInstallConfigs") != null) {
					ArrayList preInstallConfigs = (ArrayList) packageMap.get("preInstallConfigs");
					p.setPreInstallConfigs(preInstallConfigs);
				}

				if (packageMap.get("postInstallConfigs") != null) {
					ArrayList postInstallConfigs = (ArrayList) packageMap.get("postInstallConfigs");
					p.setPostInstallConfigs(postInstallConfigs);					
				}
				
				if (packageMap.get("preUninstallConfigs") != null) {
					ArrayList preUninstallConfigs = (ArrayList) packageMap.get("preUninstallConfigs");
					p.setPreUnInstallConfigs(preUninstallConfigs);					
				}
				
				if (packageMap.get("postUninstallConfigs") != null) {
					ArrayList postUninstallConfigs = (ArrayList) packageMap.get("postUninstallConfigs");
					p.setPostUnInstallConfigs(postUninstallConfigs);					
				}
				
			} else {
				// Without macProperties, or without a command key, the command is null and the
				// matching setter below is skipped.
				HashMap macJsonObj = null;
				if (packageMap.get("macProperties") != null) {
					macJsonObj = (HashMap) packageMap.get("macProperties");
					installCommand = (String) macJsonObj.get("installationCommand");
					uninstallCommand = (String) macJsonObj.get("uninstallationCommand");
				}			
			}
			if (installCommand != null) {
				installCommand = validateCommand(installCommand.trim());
				pArgs.setInstallCommandParams(installCommand);
			}
			if (uninstallCommand != null) {
				uninstallCommand = validateCommand(uninstallCommand.trim());
				pArgs.setUninstallCommand(uninstallCommand);
			}			
		} catch (Exception ex) {
			// Any failure becomes the same internal error, including a missing name or
			// licenseType, a non-numeric size or timeout, and a value of an unexpected class.
			logger.log(Level.WARNING, "Exception occurred while getting getSoftwarePackageObj : \n", ex);
			throw new DCAPIException(DCAPIErrorCodes.SW_INTERNAL_ERROR, 
					"dc.mdm.db.agent.location.error_msg.internal_error", new String[] {});
		}
		return p;
	}

	/**
	 * Builds a Package object for adding a package from the request map,
	 * including its uploaded files and paths.
	 * @param packageMap
	 * @param customerID
	 * @return A Package object with the arguments got from request
	 * @throws DCAPIException 
	 * 
	 */
	public static com.adventnet.sym.server.swpackage.Package getAddPackageObject(Map packageMap, Long customerID) throws DCAPIException
	{
		com.adventnet.sym.server.swpackage.Package p = null;
		new SWPackageHandler();
		SWPackageUtil util = SWPackageUtil.getInstance();
		String rootPath="";
		String packagePath="";
		String uploadViaDCServer ="";
		try{
			// 1 = MSI, 2 = EXE, 3 = Mac
			int type = 2;
			// Any type other than "msi" or "mac" is treated as EXE. A missing type throws and
			// becomes an internal error.
			if (packageMap.get("type").toString().equalsIgnoreCase("msi")) {
				type = 1;
			} else if(packageMap.get("type").toString().equalsIgnoreCase("mac")) {
				type = 3;
			}

			String isSaveAs = "false";
			if (packageMap.get("saveAs") != null) {
				isSaveAs = (String) packageMap.get("saveAs");
			}


			p = getSoftwarePackageObj(packageMap, type);
			if(isSaveAs.equalsIgnoreCase("true")){
				p.isCloned = Boolean.TRUE; 
			}
			p.setType(type);
			// This sets the size again with the same rule as getSoftwarePackageObj: missing means
			// 0.
			Long totalSize = packageMap.get("totalSize") == null ? 0L : Long.valueOf(packageMap.get("totalSize").toString()).longValue();
			p.setFilesize(totalSize);
			SoftwareArguments pArgs = p.getArguments();

			try{
				// A missing uploadViaDCServer throws, and the catch falls back to "true". Any
				// value other than "true" in any case becomes false.
				uploadViaDCServer = packageMap.get("uploadViaDCServer").toString();
			}catch(Exception e){
				logger.log(Level.FINE,"Exception : ",e);
				uploadViaDCServer ="true";
			}
			pArgs.setUploadViaDCServer(Boolean.valueOf(uploadViaDCServer));

			p.getIsAllCustomerPkg().booleanValue();
			// A missing isAllCustomerPkg throws here and surfaces as an internal error, so
			// isAllCust is non-null from this point on.
			String isAllCust = packageMap.get("isAllCustomerPkg").toString();
			if (isAllCust != null && isAllCust.equalsIgnoreCase("true")) {
				p.setIsAllCustomerPkg(Boolean.TRUE);
			}else{
				p.setIsAllCustomerPkg(Boolean.FALSE);
			}

			if (pArgs.isHTTPUpload()) {
				String swuploadsDir = "";

				// The millisecond timestamp gives each request its own upload directory, named
				// like "sw1700000000000".
				String randomNumber = String.valueOf(System.currentTimeMillis());
				// On a non-MSP server the caller's customerID is replaced with the server's own
				// customer. On MSP, an all-customer package uploads under -1.
				if (!CustomerInfoUtil.getInstance().isMSP()) {
					customerID = CustomerInfoUtil.getInstance().getCustomerId();
					swuploadsDir = util.getSWUploadDirRelative(customerID.longValue(), "sw"+randomNumber );
				} else if(isAllCust != null && ( isAllCust.equalsIgnoreCase("true"))){
					swuploadsDir = util.getSWUploadDirRelative(-1L, "sw"+randomNumber );
				}else{
					swuploadsDir = util.getSWUploadDirRelative(customerID.longValue(), "sw"+randomNumber );
				}

				String contextPath = util.getContextPath();
				rootPath = contextPath + File.separator + swuploadsDir;
				packagePath = "swrepository"+File.separator+swuploadsDir;

				// For MSI the package path is the MSI file name instead of the upload directory.
				if (type == 1) {
					HashMap msiProps = (HashMap)  packageMap.get("msiProperties");
					packagePath = (String) msiProps.get("msiFileName");
				}
								
				ArrayList uploadList = (ArrayList) packageMap.get("uploadedFile");
				// The duplicate check runs before any file is copied into the new upload
				// directory, so a rejected request leaves no files behind.
				boolean hasDuplicates = isPackageContainsDuplicateFiles(packageMap);
				if (hasDuplicates) {
					logger.log(Level.SEVERE, "The uploaded files contains duplicate names so blocking add package");
					throw new DCAPIException(Response.Status.PRECONDITION_FAILED, DCAPIErrorCodes.INVALID_ARGUMENT, "Duplicates files are found", new String[] {});
				}
				ArrayList<UploadedFile> uploadedList = new ArrayList<UploadedFile>();
				if (uploadList != null && (!uploadList.isEmpty())) {
					if(isSaveAs.equalsIgnoreCase("true")){
						// For save-as, the source package's customer is looked up so its files can
						// be copied. It stays null when the package has no customer row.
						Long sourcePackageId = Long.valueOf(packageMap.get("sourcePackageId").toString());
						Criteria pkgIdCri = new Criteria(new Column("SWPackage", "PACKAGE_ID"), sourcePackageId, 0);
						Long sourceCustomerId = null; 
						DataObject dataObj = SyMUtil.getPersistence().get("SWPkgToCustomerRel", pkgIdCri);
						if (!dataObj.isEmpty()) {
							sourceCustomerId = (Long) dataObj.getFirstValue("SWPkgToCustomerRel", "CUSTOMER_ID");
						}						
						uploadedList = copyFilesForSaveAs((ArrayList) packageMap.get("uploadedFile"), contextPath, swuploadsDir,customerID, sourceCustomerId );
					}else if (isAllCust!=null) {
						uploadedList = getUploadedFileListFromReq((ArrayList) packageMap.get("uploadedFile"), contextPath, swuploadsDir,customerID, false);
					}
					pArgs.setUploadList(uploadedList);
				}

				//Uninstall Files for Macosx
				if (type == 3) {
					ArrayList<UploadedFile> uninstallUploadedList = new ArrayList<UploadedFile>();
					UploadedFile file = null;
					FileAccess macUploadDetails = null;
					macUploadDetails = new FileAccess();
					String destPath = contextPath + File.separator +swuploadsDir+ File.separator;
					String sourcePath ="";
					String sourceCompletePath ="";
					String destCompletePath = util.getSWRepositoryBaseDir()+ File.separator+swuploadsDir+ File.separator;

					if (packageMap.get("macProperties") != null) {
						HashMap macJson = (HashMap) packageMap.get("macProperties");

						if (macJson.get("uninstallScriptFile") != null) {
							// An empty uninstallScriptFile map means no script, and the uninstall
							// upload list stays empty.
							if (!((LinkedHashMap)macJson.get("uninstallScriptFile")).isEmpty()) { 
								LinkedHashMap uninsFileMap = (LinkedHashMap) macJson.get("uninstallScriptFile");
								Long uninstallScriptFileId = Long.parseLong(uninsFileMap.get("fileID").toString());
								DataObject dObj = getDCFileDetails(uninstallScriptFileId);
								String fileName = (String) dObj.getFirstValue("DCFiles", "FILE_NAME");
								sourcePath = (String) dObj.getFirstValue("DCFiles", "FILE_SYSTEM_LOCATION");
								sourceCompletePath = util.getSWRepositoryBaseDir()+sourcePath.replaceFirst(contextPath, "") ;
								ArrayList uninstScript = new ArrayList();
								uninstScript.add(uninsFileMap);
								if(isSaveAs.equalsIgnoreCase("true")){
									Long sourcePackageId = Long.valueOf( String.valueOf(packageMap.get("sourcePackageId")));
									Criteria pkgIdCri = new Criteria(new Column("SWPackage", "PACKAGE_ID"), sourcePackageId, 0);
									Long sourceCustomerId = null; 
									DataObject dataObj = SyMUtil.getPersistence().get("SWPkgToCustomerRel", pkgIdCri);
									if (!dataObj.isEmpty()) {
										sourceCustomerId = (Long) dataObj.getFirstValue("SWPkgToCustomerRel", "CUSTOMER_ID");
									}	
									uninstallUploadedList= copyFilesForSaveAs(uninstScript, contextPath, swuploadsDir,customerID, sourceCustomerId);
								}else if (isAllCust!=null) {						
									uninstallUploadedList = getUploadedFileListFromReq(uninstScript, contextPath, swuploadsDir,customerID, false);
								}
							}
						}
						pArgs.setUninstallUploadList(uninstallUploadedList);
						// A Mac package always points at its upload directory, replacing any
						// earlier path.
						packagePath = "swrepository" + File.separator + swuploadsDir;
						if(macJson.get("uninstallDetails") !=null){
							ArrayList uploadFileList = (ArrayList) macJson.get("uninstallDetails");
							// Every entry in uninstallDetails must be a String, or the cast
							// throws.
							String[] uninstallArr = new String[uploadFileList.size()];
							for (int j = 0; j < uploadFileList.size(); j++) {
								uninstallArr[j] = (String)uploadFileList.get(j);
							}
							pArgs.setUninstallFileList(uninstallArr);
						}
					}
				}
			} else {
				if (packageMap.get("rootPath") != null) {
					rootPath = (String) packageMap.get("rootPath");
				}
				// Outside HTTP upload, EXE and Mac packages use the request's rootPath as their
				// path, and MSI uses the MSI file name.
				if (p.getType() != 1) {
					packagePath = rootPath;
				} else {
					HashMap msiProps = (HashMap)  packageMap.get("msiProperties");
					packagePath = (String) msiProps.get("msiFileName");
				}

			}
			// Paths are trimmed only when non-null. Null is passed through.
			pArgs.setPath(packagePath != null ? packagePath.trim():packagePath );
			pArgs.setRootPath(rootPath !=null ? rootPath.trim():rootPath);

		}catch (DCAPIException e) {
			logger.log(Level.WARNING,"DCAPIException has occured while getting Add data object ",e);
			throw e;
		}
		catch(Exception e){
			logger.log(Level.WARNING,"DataAccessException has occured while getting Add data object ",e);
			throw new DCAPIException(DCAPIErrorCodes.SW_INTERNAL_ERROR, 
					"dc.mdm.db.agent.location.error_msg.internal_error", new String[] {});
		}
		return p;
	}

	
	private static void removeFiles(ArrayList fileIDs, int type,Long customerID) throws Exception
	{
		FileAccess dcFileAccess = new FileAccess();
		// -1 marks an all-customer package and is passed on as a null customer.
		customerID = customerID.longValue() == -1L ? null : customerID;
		// With an empty list nothing is queried or deleted, including the final row delete.
		if (!fileIDs.isEmpty()) {
			logger.log(Level.INFO,"\tRemove file IDs\t: {0}", fileIDs); 
			Criteria criteria = new Criteria(Column.getColumn("SWPackageSourceURL", "FILE_ID"), fileIDs.toArray(), 8);
			criteria = criteria.and(new Criteria(Column.getColumn("SWPackageSourceURL", "PACKAGE_INSTALL_TYPE"), Integer.valueOf(type), 0));
			DataObject swPackageURLDO = SyMUtil.getPersistence().get("SWPackageSourceURL", criteria);
			if (!swPackageURLDO.isEmpty()) {
				Iterator iter = swPackageURLDO.getRows("SWPackageSourceURL");
				SWPackageUtil util = SWPackageUtil.getInstance();
				String contextPath = util.getContextPath();
				while (iter.hasNext()) {
					Row row = (Row) iter.next();
					Long fileId = (Long) row.get("FILE_ID");
					String relPath = (String) DBUtil.getValueFromDB("DCFiles", "FILE_ID", fileId, "FILE_SYSTEM_LOCATION");
					// The stored location starts with the context path. It is rewritten to a path
					// under the repository base directory. replaceFirst reads contextPath as a
					// regular expression.
					relPath = relPath.replaceFirst(contextPath, "");
					relPath = relPath.replace('/', File.separatorChar);
					String completePath = util.getSWRepositoryBaseDir()+relPath;
					// The DCFiles record and its file are removed first, then the copy under the
					// repository base directory.
					dcFileAccess.deleteFileFromTableAndLocation(fileId,customerID, "SWDeploy");
					ApiFactory.getFileAccessAPI().deleteFile(completePath);
				}
				// Checksum rows are cleared once for all matched rows, after every file is gone.
				deleteChecksumRow(swPackageURLDO);				
			}
			// The SWPackageSourceURL rows go last, so the loop above can still read them.
			SyMUtil.getPersistence().delete(criteria);
		}
	}
}
