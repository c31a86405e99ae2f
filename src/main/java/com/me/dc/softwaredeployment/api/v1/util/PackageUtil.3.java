package com.me.dc.softwaredeployment.api.v1.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.swpackage.SWPackageHandler;
import com.adventnet.sym.server.swpackage.SoftwareArguments;
import com.adventnet.sym.server.swpackage.util.SWPackageUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.fileaccess.UploadedFile;
import com.me.ems.framework.common.api.utils.FileAccess;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.ws.rs.core.Response;

public class PackageUtil {
    private static Logger logger = Logger.getLogger("SWDeploymentLogger");
    /**
     * Builds the updated Package from the request map and the stored package rows. For HTTP
     * uploads it also renames the upload folder, rewrites stored file locations and removes files
     * that were dropped. For a switch to network share it deletes the upload folder and the
     * install files. existingDO is changed in place: the repository row may be deleted, source URL
     * rows are merged in, and deleteChecksumRow is applied.
     */
    public static com.adventnet.sym.server.swpackage.Package getModifiedPackageObject(Map packageMap, DataObject existingDO, Long packageId, Long userId, Long customerId) throws DCAPIException {
        FileAccess dcFileAccess = new FileAccess();
        SWPackageUtil util = SWPackageUtil.getInstance();
        SWPackageHandler pkgHandler = new SWPackageHandler();
        String rootPath = "";
        String packagePath = "";
        String uploadViaDCServer = "";
        com.adventnet.sym.server.swpackage.Package modifiedPackage = null;
        try {
            // Any type other than msi or mac keeps type 2. A missing "type" key throws here and
            // ends as SW_INTERNAL_ERROR.
            int packageType = 2;
            if (packageMap.get("type").toString().equalsIgnoreCase("msi")) {
                packageType = 1; //Msi Package type
            } else if (packageMap.get("type").toString().equalsIgnoreCase("mac")) {
                packageType = 3; //Mac Package Type
            }
			
            // A missing key makes toString throw, so the value falls back to "true".
            try {
                uploadViaDCServer = packageMap.get("uploadViaDCServer").toString();
            } catch (Exception e) {
                logger.log(Level.FINE, "Exception : ", e);
                uploadViaDCServer = "true";
            }

            String isSaveAs = "true";            
            modifiedPackage = getSoftwarePackageObj(packageMap, packageType);
            modifiedPackage.setType(packageType);
			
            // An absent totalSize becomes 0. A non-numeric value ends as SW_INTERNAL_ERROR.
            Long totalSize = (packageMap.get("totalSize") == null) ? Long.valueOf(0) : Long.valueOf(packageMap.get("totalSize").toString());
            modifiedPackage.setFilesize(totalSize);
            Row existingSWPkgRow = existingDO.getRow("SWPackage");
            // The original creation time is carried over, so modifying a package never resets it.
            modifiedPackage.setCreatedTime((Long) existingSWPkgRow.get("CREATION_TIME"));
            modifiedPackage.setModifiedTime(SyMUtil.getCurrentTime());
            modifiedPackage.setModifiedBy(userId);
				
            String existingRootPath = (String) existingSWPkgRow.get("ROOT_PATH");
            String modifiedRootPath = (String) packageMap.get("rootPath");
            String modifiedPackagePath = "";
            if (packageMap.get("packagePath") != null) {
                modifiedPackagePath = packageMap.get("packagePath").toString();
            }
            boolean isForAllCustomers = (Boolean) existingSWPkgRow.get("IS_FOR_ALL_CUSTOMERS");
            boolean isCreatedFromTemplate = (Boolean) existingSWPkgRow.get("IS_CREATED_FROM_TEMPLATE");
            String existingName = (String) existingSWPkgRow.get("PACKAGE_NAME");
            boolean isExistingHTTP = ((Integer) existingSWPkgRow.get("HTTP_URL_OPTION") == 1);
            SoftwareArguments packageArguments = modifiedPackage.getArguments();
            //Compare the path type (HTTP upload or network share) of the existing package with the modified one
            boolean pathChanged = (packageArguments.isHTTPUpload() != isExistingHTTP);
            String existingPackageName = modifiedPackage.getName();
            if(packageArguments.isHTTPUpload()) {
                int install_type = 0;
                int unInstall_type = 1;
                Map fileList = getUploadedFileList(packageId, customerId);
                if(pathChanged) {
                    logger.log(Level.INFO, "Path type is changed from Network share to HTTP Upload");
                    // Going from share to HTTP drops the repository relation from existingDO. The
                    // folder rename below only runs when the path type is unchanged.
                    Row repositoryRow = existingDO.getRow("SWPkgToRepositoryRel");
                    if (repositoryRow != null) {
                        existingDO.deleteRow(repositoryRow);
                    }
                } else {
                    Criteria crit = new Criteria(Column.getColumn("SWPackageSourceURL", "PACKAGE_ID"), existingSWPkgRow.get("PACKAGE_ID"), 0);
                    DataObject pkgSourceDO = SyMUtil.getPersistence().get("SWPackageSourceURL", crit);
                    // Turns the stored root path into a disk path by removing the first match of
                    // the context path and prefixing the repository base dir. replaceFirst reads
                    // the context path as a regular expression.
                    String existingFolder =util.getSWRepositoryBaseDir() + existingRootPath.replaceFirst(util.getContextPath(), "");
                    String constantPath = (new File(util.getSWRepositoryBaseDir()).getCanonicalPath());
                    // The customer sub-folder is added when the MSP package belongs to a customer
                    // (id not -1), or when a non-MSP package is not tied to a patch.
                    if ((CustomerInfoUtil.getInstance().isMSP() && util.getCustomerIdOfPackage(packageId) != -1L) || (!CustomerInfoUtil.getInstance().isMSP() && util.getPatchIDFromPackageID(packageId) == null)) {
                        constantPath+= File.separator+customerId;
                    }
                    // The canonical path resolves ".." and links. A stored root path that lands
                    // outside the expected base dir stops the modification with SW_INTERNAL_ERROR.
                    if (Paths.get(new File(existingFolder).getCanonicalPath()).normalize().toString().startsWith(constantPath)) {
                        // The target is a sibling folder named after the package id, e.g. parent
                        // ".../5" and packageId 42 give ".../5/sw42".
                        String modifiedFolder = new File(existingFolder).getParent() + File.separator + "sw" + packageId;
                        if (!existingFolder.equals(modifiedFolder) && ApiFactory.getFileAccessAPI().isFileExists(existingFolder)) {
                            boolean renamed = ApiFactory.getFileAccessAPI().renameFolder(existingFolder, modifiedFolder);
                            logger.log(Level.INFO, "New Package Id path flow, renaming {0} to {1} ; Status :: {2}", new Object[]{existingFolder.replace("\\", "\\\\"), modifiedFolder.replace("\\", "\\\\"), renamed});
                            // A failed rename throws before any stored file location is rewritten.
                            if (!renamed) {
                                throw new Exception("Cannot rename " + existingFolder + " to " + modifiedFolder);
                            }
                            // Packages for all customers use the shared upload dir; the others use
                            // the per-customer dir.
                            modifiedRootPath = util.getContextPath() + File.separator + (isForAllCustomers ? util.getSWUploadDirRelative("sw" + packageId) : util.getSWUploadDirRelative(customerId, "sw" + packageId));

                            // Each source file's stored location is rewritten by replacing the old
                            // root path text with the new one.
                            Iterator urlIter = pkgSourceDO.getRows("SWPackageSourceURL");
                            while (urlIter.hasNext()) {
                                Row urlRow = (Row) urlIter.next();
                                Long fileId = (Long) urlRow.get("FILE_ID");
                                DataObject dObj = getDCFileDetails(fileId);
                                String url = (String) dObj.getFirstValue("DCFiles", "FILE_SYSTEM_LOCATION");
                                dcFileAccess.updateFilePath(fileId, url.replace(existingRootPath, modifiedRootPath));
                            }
                        }
                    } else {
                        logger.log(Level.SEVERE, "Modification failed as existing path {0} maybe a vulnerable path", existingFolder);
                        throw new DCAPIException(DCAPIErrorCodes.SW_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
                    }
                }
                // For HTTP uploads the root path is always rebuilt from the package id, so the
                // request's rootPath is not used.
                String swuploadDir  = (isForAllCustomers ?util.getSWUploadDirRelative("sw" + packageId.toString()) : util.getSWUploadDirRelative(customerId, "sw" + packageId));
                modifiedRootPath = util.getContextPath() + File.separator + swuploadDir;
                // An MSI package must carry msiProperties, or this throws. Its path is the MSI
                // file name when one is given. Other types use the root path.
                if (packageType == 1) {
                    HashMap msiProps = (HashMap) packageMap.get("msiProperties");                    
                    if (msiProps.get("msiFileName") != null) {
                        modifiedPackagePath = (String) msiProps.get("msiFileName");
                    }
                 } else {
                     modifiedPackagePath = modifiedRootPath;
	        }
                ArrayList uploadList = (ArrayList) packageMap.get("uploadedFile");
                // Duplicate names are rejected with PRECONDITION_FAILED before any old install
                // file is removed.
                boolean hasDuplicates = isPackageContainsDuplicateFiles(packageMap);
                if (hasDuplicates) {
                    logger.log(Level.SEVERE, "The uploaded files contains duplicate names so blocking modify package");
                    throw new DCAPIException(Response.Status.PRECONDITION_FAILED, DCAPIErrorCodes.INVALID_ARGUMENT, "Duplicates files are found");
                }
                // An absent or empty uploadedFile list leaves the stored install files and the
                // upload list unchanged.
                if (uploadList != null && !uploadList.isEmpty()) {
                    ArrayList newUploadList = new ArrayList();                   
                    Iterator newUploadItr = uploadList.iterator();
                    while (newUploadItr.hasNext()) {
                        HashMap fileObj = (HashMap) newUploadItr.next();
                        // fileID must parse as a long; otherwise the call ends as
                        // SW_INTERNAL_ERROR.
                        Long fileId = Long.parseLong(fileObj.get("fileID").toString());
                        newUploadList.add(fileId);
                    }
                    // Key 0 holds install files. Any stored install file whose id is not in the
                    // new list is removed.
                    if (fileList.get(install_type) != null) {
                        ArrayList filesToDel = new ArrayList();
                        ArrayList installfileList = (ArrayList) fileList.get(install_type);
                        Iterator oldFileItr = installfileList.iterator();
                        while (oldFileItr.hasNext()) {
                            HashMap fileHash = (HashMap) oldFileItr.next();
                            Long oldFile = (Long) fileHash.get("fileID");
                            if (!newUploadList.contains(oldFile)) {
                                filesToDel.add(oldFile);
                            }
                        }
                        if (filesToDel.size() > 0) {
                            removeFiles(filesToDel, install_type, customerId);                           
                        }
                    }
                    ArrayList<UploadedFile> uploadedList = new ArrayList<UploadedFile>();                                
                    // The customer id is passed only for packages not made from a template and
                    // either outside MSP or not shared with all customers. Otherwise null is
                    // passed.
                    if (!isCreatedFromTemplate && (!CustomerInfoUtil.getInstance().isMSP() || !isForAllCustomers)) {       
                        uploadedList = getUploadedFileListFromReq((ArrayList) packageMap.get("uploadedFile"), util.getContextPath(), swuploadDir, customerId, isCreatedFromTemplate);
                    } else {
                        uploadedList = getUploadedFileListFromReq((ArrayList) packageMap.get("uploadedFile"), util.getContextPath(), swuploadDir, null, isCreatedFromTemplate);
                    }
                    packageArguments.setUploadList(uploadedList);                    
                }               
                if (packageType == 3) {
                    ArrayList<UploadedFile> uninstallUploadedList = new ArrayList<UploadedFile>();
                    UploadedFile file = null;
                    FileAccess dcFile = new FileAccess();
                    String destPath = util.getContextPath()+File.separator+swuploadDir+File.separator;                    
                    String destCompletePath = util.getSWRepositoryBaseDir()+File.separator+swuploadDir+File.separator;                                        
                    HashMap macJson = (HashMap) packageMap.get("macProperties");
                    // -1 stands for no new uninstall script. Only the first stored uninstall file
                    // is compared below, and it is removed unless its id equals the new script's
                    // id.
                    Long uninstallScriptFileId = -1L;
                    String uninstallScriptPath = new String();
                    if (macJson.get("uninstallScriptFile") != null && !((LinkedHashMap) macJson.get("uninstallScriptFile")).isEmpty()) {
                        LinkedHashMap uninsFileMap = (LinkedHashMap) macJson.get("uninstallScriptFile");
                        ArrayList uninstScript = new ArrayList();
                        uninstScript.add(uninsFileMap);
                        uninstallScriptFileId = new Long(uninsFileMap.get("fileID").toString());
                        if (!isCreatedFromTemplate && (!CustomerInfoUtil.getInstance().isMSP() || !isForAllCustomers)) {
                            uninstallUploadedList = getUploadedFileListFromReq(uninstScript, util.getContextPath(), swuploadDir, customerId, isCreatedFromTemplate);
                        } else {
                            uninstallUploadedList = getUploadedFileListFromReq(uninstScript, util.getContextPath(), swuploadDir, null, isCreatedFromTemplate);
                        }
                    }
                    if (fileList.get(unInstall_type) != null) {
                        ArrayList uninstallfileList = (ArrayList) fileList.get(unInstall_type);
                        HashMap fileHash = (HashMap) uninstallfileList.get(0);
                        Long oldFileId = (Long) fileHash.get("fileID");
                        ArrayList fileIdList = new ArrayList();
                        fileIdList.add(oldFileId);
                        if (!oldFileId.equals(uninstallScriptFileId)) {
                                removeFiles(fileIdList, unInstall_type, customerId);
                        }
                    }
                    packageArguments.setUninstallUploadList(uninstallUploadedList);
                    // Stored uninstall paths that are not in uninstallDetails are handled before
                    // the new list is set on the arguments.
                    if (macJson.get("uninstallDetails") != null) {
                        ArrayList uploadFileList = (ArrayList) macJson.get("uninstallDetails");
                        String[] uninstallArr = new String[uploadFileList.size()];
                        for (int j = 0; j < uploadFileList.size(); j++) {
                            uninstallArr[j] = (String) uploadFileList.get(j);
                        }
                        removeUnusedUninstallFilePaths(packageId, uninstallArr);
                        packageArguments.setUninstallFileList(uninstallArr);
                    }                    
                }
                // Source URL rows are read again after any location rewrite, then merged into
                // existingDO.
                Criteria crit = new Criteria(Column.getColumn("SWPackageSourceURL", "PACKAGE_ID"), existingSWPkgRow.get("PACKAGE_ID"), 0);
                DataObject pkgSourceDO = SyMUtil.getPersistence().get("SWPackageSourceURL", crit);
                existingDO.merge(pkgSourceDO);
                deleteChecksumRow(existingDO);
            } else {
                 // Going from HTTP to share deletes the whole upload folder and every install file
                 // (key 0). The deletion result is only logged.
                 if (pathChanged) {
                    logger.log(Level.INFO, "Path type is changed from HTTP Upload to Network Share");
                    boolean isAutomated = pkgHandler.isAutomated((Long) existingSWPkgRow.get("PACKAGE_ID"));
                    String folderPath = util.getSWRepositoryBaseDir() + existingRootPath.replaceFirst(util.getContextPath(), "");                    
                    boolean deleted = ApiFactory.getFileAccessAPI().deleteDirectory(folderPath);
                    logger.log(Level.INFO,"{0} path is deleted ? {1} ",new Object[]{folderPath.replace("\\", "\\\\"),deleted});
                    Map fileList = getUploadedFileList(packageId, customerId);                    
                    if (fileList.get(0) != null) {
                        ArrayList filesToDel = new ArrayList();
                        ArrayList installfileList = (ArrayList) fileList.get(0);
                        Iterator Itr = installfileList.iterator();
                        while (Itr.hasNext()) {
                            HashMap fileHash = (HashMap) Itr.next();
                            Long fileId = (Long) fileHash.get("fileID");
                            filesToDel.add(fileId);
                        }
                        if (filesToDel.size() > 0) {
                            removeFiles(filesToDel, 0, customerId);
                        }
                    }
                    // For an automated package, the patch relation, the download status of its app
                    // locations and the patch creation summary are deleted.
                    if (isAutomated) {
                        Criteria pkgCrit = new Criteria(Column.getColumn("SWPackageToPatchRel", "PACKAGE_ID"), existingSWPkgRow.get("PACKAGE_ID"), 0);
                        DataObject pkgStatusDO = SyMUtil.getPersistence().get("SWPackageToPatchRel", pkgCrit);
                        Row pkgRow = pkgStatusDO.getRow("SWPackageToPatchRel");
                        Long pre_def_pkgId = (Long) pkgRow.get("PATCHID");
                        SyMUtil.getPersistence().delete(pkgCrit);
                        DataObject applicationDO = pkgHandler.getAppLocationDO("" + pre_def_pkgId);
                        Iterator iter = applicationDO.get("PMPatchLocation", "PMLOCATIONID");
                        ArrayList appLocationList = new ArrayList();
                        while (iter.hasNext()) {
                            appLocationList.add(iter.next());
                        }
                        Criteria pkgAppCrit = new Criteria(Column.getColumn("PkgAppDownloadStatus", "APP_LOCATION_ID"), appLocationList.toArray(), 8);
                        DataAccess.delete(pkgAppCrit);
                        Criteria pkgSummaryCrit = new Criteria(Column.getColumn("SWPatchPkgCreationSummary", "PATCHID"), pre_def_pkgId, 0);
                        SyMUtil.getPersistence().delete(pkgSummaryCrit);
                    }
                 }                
                if (packageType == 1) {
                    HashMap msiProps = (HashMap) packageMap.get("msiProperties");
                    if (msiProps.get("msiFileName") != null) {
                        modifiedPackagePath = (String) msiProps.get("msiFileName");
                    }
                }                
            }
            // Every non-MSI package uses the root path as its package path, overriding any
            // packagePath from the request.
            if (modifiedPackage.getType() != 1) {
                        modifiedPackagePath = modifiedRootPath;
                    }
            // Share paths are masked before logging.
            logger.log(Level.INFO, "Modified Package Path {0}", SoftwareSettingsUtil.isSharePath(modifiedPackagePath)?SoftwareSettingsUtil.maskNetworkPathForLogs(modifiedPackagePath):modifiedPackagePath );
            // Paths are trimmed; null is passed through as is.
            packageArguments.setPath(modifiedPackagePath != null? modifiedPackagePath.trim() : modifiedPackagePath);
            packageArguments.setRootPath(modifiedRootPath != null ? modifiedRootPath.trim() : modifiedRootPath);
            return modifiedPackage;
        } catch (DCAPIException e) {
            logger.log(Level.WARNING, "DCAPIException has occured while getting Add data object ", e);
            throw e;
        } catch (Exception e) {
            logger.log(Level.WARNING, "DataAccessException has occured while getting Add data object ", e);
            throw new DCAPIException(DCAPIErrorCodes.SW_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
        }
    }
    /**
     * Converts request file entries into UploadedFile objects. In SAS mode an entry with an
     * uploadID takes its checksum from the upload cache. An entry whose cache text is empty is
     * skipped. A cache value that does not parse, or has no sha256-sum, ends as SW_INTERNAL_ERROR.
     * A null list also ends that way.
     */
    private static ArrayList getUploadedFileListFromReq(ArrayList installersList, String contextPath, String swUploadsDir, Long customerId, Boolean isCreatedFromTemplate) throws DCAPIException {
		ArrayList installerUploadList = new ArrayList<>();
		try {
			for (int i = 0; i < installersList.size(); i++) {
				HashMap fileObj = (HashMap)installersList.get(i);
				if (fileObj.containsKey("uploadID") && CustomerInfoUtil.isSAS) {
					String uploadId = fileObj.get("uploadID").toString();
					// Appending "" turns a null cache value into the text "null".
					String JSONCacheString = ApiFactoryProvider.getCacheAccessAPI().getCache(uploadId + "_UPLOAD_CACHE", 2) + "";
					if (JSONCacheString != null && !JSONCacheString.equalsIgnoreCase("")) {
						org.json.JSONObject uploadCache = new org.json.JSONObject(JSONCacheString);
						logger.log(Level.INFO, "Cache value for upload id {0} is {1}", new Object[]{uploadId, uploadCache});
						String checkSum = uploadCache.getString("sha256-sum");
						UploadedFile file = getUploadedFile(fileObj, contextPath, swUploadsDir, customerId, isCreatedFromTemplate, checkSum);
						installerUploadList.add(file);
						logger.log(Level.INFO, "uploaded file : {0} ", file);
					}
				} else {
					UploadedFile uploadFile = getUploadedFile(fileObj, contextPath, swUploadsDir, customerId, isCreatedFromTemplate, null);
					installerUploadList.add(uploadFile);
				}

			}

		return installerUploadList;
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception occurred while getting getUploadedFileList : \n", ex);
            throw new DCAPIException(DCAPIErrorCodes.SW_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
        }
    }

    /**
     * Compares the stored uninstall file paths of the package with the new list.
     */
    private static void removeUnusedUninstallFilePaths(Long packageId, String[] newFilePaths) throws Exception {
        List<String> newFilePathList = Arrays.asList(newFilePaths);
        ArrayList FilePathIdsToRemove = new ArrayList();
        Criteria criteria = new Criteria(Column.getColumn("SWUninstallFiles", "PACKAGE_ID"), packageId, 0);
        DataObject datObj = SyMUtil.getPersistence().get("SWUninstallFiles", criteria); //remove all Old file paths from Db
        Iterator iter = datObj.getRows("SWUninstallFiles", criteria);
        while (iter.hasNext()) {
            Row row  = (Row) iter.next();
            String relativFilePath = (String)row.get("UNINSTALL_FILE_PATH");
            // Paths are matched as exact, case-sensitive strings.
            if(!newFilePathList.contains(relativFilePath)){
                FilePathIdsToRemove.add(row.get("UNINSTALL_FILE_ID"));
            }
        }
        
        Criteria delCriteria = new Criteria(Column.getColumn("SWUninstallFiles", "UNINSTALL_FILE_ID"),FilePathIdsToRemove.toArray(), 8);
                DataObject swPackageFilesDO = SyMUtil.getPersistence().get("SWUninstallFiles", delCriteria);
                if (!swPackageFilesDO.isEmpty()) {
                    SyMUtil.getPersistence().delete(criteria);
                }
    }
}
