package com.me.dc.softwaredeployment.api.v1.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoThreadLocal;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.config.TargetBasedConfigHandler;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.swpackage.SWPackageHandler;
import com.adventnet.sym.server.swpackage.SWPublishPkgHandler;
import com.adventnet.sym.server.swpackage.util.SWPackageUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.fileaccess.UploadedFile;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import com.me.devicemanagement.framework.server.util.ChecksumProvider;
import com.me.ems.framework.common.api.utils.FileAccess;
import com.me.ems.framework.common.api.v1.service.FileService;

import java.io.File;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.ws.rs.core.Response;
import org.json.simple.JSONObject;

public class PackageUtil {
    private static Logger logger = Logger.getLogger("SWDeploymentLogger");

    /**
     * Moves the installer named by fileObj's "fileID" into the customer's upload directory and
     * returns it with its checksum. Returns null when fileObj has no "fileID".
     */
    private static UploadedFile getUploadedFile(HashMap fileObj, String contextPath, String swuploadsDir, Long customerId, Boolean isCreatedFromTemplate, String checkSum) throws Exception {
        UploadedFile file = null;
        SWPackageUtil pkgUtil = new SWPackageUtil();
        try {
            FileAccess fileAccess = new FileAccess();
            // destPath is the context-relative form written back to DCFiles; destCompletePath is
            // the absolute disk location the file is moved to.
            String destPath = contextPath + File.separator + swuploadsDir + File.separator;
            String destCompletePath = pkgUtil.getSWRepositoryBaseDir() + File.separator + swuploadsDir + File.separator;
            if (fileObj.get("fileID") != null) {
                Long installerFileid = Long.parseLong(fileObj.get("fileID").toString());
                DataObject dataObject = getDCFileDetails(installerFileid);
                String sourcePath = (String) dataObject.getFirstValue("DCFiles", "FILE_SYSTEM_LOCATION");
                String sourceCompletePath = sourcePath;
                // Paths outside the temp folder are stored relative to the web context, so the
                // first contextPath occurrence is swapped for the repository base to get the real
                // disk location.
                if(!sourcePath.contains(FileService.dcFileTempFolder)) {
                    sourceCompletePath = pkgUtil.getSWRepositoryBaseDir() + sourcePath.replaceFirst(contextPath, "");
                }
                String fileName = (String) dataObject.getFirstValue("DCFiles", "FILE_NAME");
                destPath = destPath + fileName;
                destCompletePath = destCompletePath + fileName;
                boolean isFileExists = ApiFactory.getFileAccessAPI().isFileExists(sourceCompletePath);
                if (isFileExists) {
                    // When source and destination already match, the file is neither moved nor
                    // re-pointed in DCFiles.
                    if (!sourceCompletePath.equals(destCompletePath)) {
                        // constantPath is the canonical repository base plus the upload directory
                        // of this customer, or the customer-neutral directory when customerId is
                        // null. Both path checks below compare against it.
                        String constantPath = new File(pkgUtil.getSWRepositoryBaseDir()).getCanonicalPath() + File.separator + (customerId == null ? pkgUtil.getSWUploadDirRelative("") : pkgUtil.getSWUploadDirRelative(customerId.longValue(), ""));
                        String normalizedSourcePath = Paths.get(new File(sourceCompletePath).getCanonicalPath()).normalize().toString();
                        String normalizedDestPath = Paths.get(new File(destCompletePath).getCanonicalPath()).normalize().toString();
                        // The canonical source must lie in the DC file temp folder or in this
                        // customer's upload directory; any other location aborts the copy.
                        if(!normalizedSourcePath.startsWith(new File(FileService.dcFileTempFolder).getCanonicalPath())&& !normalizedSourcePath.startsWith(constantPath)){
                            logger.log(Level.SEVERE, "The copy of file from {0} to {1} failed due to vulnerability in source path", new String[]{sourceCompletePath, destCompletePath});
                            throw new DCAPIException(DCAPIErrorCodes.SW_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
                        }
                        // The canonical destination must stay under constantPath; a FILE_NAME such
                        // as "../x.exe" resolves above the upload directory and is rejected here
                        // before anything is moved.
                        if(!normalizedDestPath.startsWith(constantPath)){
                            logger.log(Level.SEVERE, "The copy of file from {0} to {1} failed due to vulnerability in destination path", new String[]{sourceCompletePath, destCompletePath});
                            throw new DCAPIException(DCAPIErrorCodes.SW_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
                        }
                        ApiFactoryProvider.getFileAccessAPI().moveFile(sourceCompletePath, destCompletePath, StandardCopyOption.REPLACE_EXISTING);
                        // The DCFiles row is re-pointed only after the move succeeds, so a failed
                        // move leaves the old path recorded.
                        fileAccess.updateFilePath(installerFileid,destPath);
                    }
                }
                else if(CustomerInfoUtil.isSAS && isCreatedFromTemplate && !sourceCompletePath.equals(destCompletePath)){
                    fileAccess.updateFilePath(installerFileid,destPath);
                }
                // A supplied checksum is kept as is. Otherwise the SHA-256 of the moved file is
                // used, or the placeholder "--" for SAS template packages whose file is not read.
                if(checkSum == null){
                     checkSum = CustomerInfoUtil.isSAS && isCreatedFromTemplate? "--" : ChecksumProvider.getInstance().GetSHA256HashFromFile(destCompletePath);
                }
                file = new UploadedFile(installerFileid, checkSum);
            }
            return file;
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception occurred while getting getUploadedFile : \n", ex);
            throw new DCAPIException(DCAPIErrorCodes.SW_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
        }
    }


    public static void printPackageProperties(com.adventnet.sym.server.swpackage.Package swPackage, String action) {
        logger.log(Level.INFO, "\tPackage Name\t : {0}", new Object[]{swPackage.getName()});
        String packValue = "exe";
		int packageType = swPackage.getType();
		
        // Type codes 1, 3, 4 and 8 have their own labels; every other code is logged as "exe".
        if(packageType == 1) {
			packValue = "msi";
		}else if(packageType == 3) {
			packValue = "mac";
		}else if(packageType == 4) {
            packValue = "ubuntu";
		}else if(packageType == 8) {
            packValue = "debian";
		}
        logger.log(Level.INFO, "\tPackage Type\t : {0}", packValue);
         Logger pkglogger = Logger.getLogger("PackageDetailsLogger");
         pkglogger.log(Level.INFO, "ACTION IS {0} {1} ", new Object[]{action,swPackage});
    }

    
    /**
     * For each source URL row, deletes the ChecksumValues row linked through
     * CSToSWPackageSourceURL. Only the first link row per source is used.
     */
    public static void deleteChecksumRow(DataObject swpacksrcurlDO) {
        try {
            logger.log(Level.FINE, "deleteChecksumRow:: SWPackageSourceURL DO => "+swpacksrcurlDO);
            Iterator iter = swpacksrcurlDO.getRows("SWPackageSourceURL",(Criteria) null);
            
            while(iter.hasNext()){
                Row row = (Row) iter.next();
                Long swpackageId = (Long) row.get("SWPACKAGE_SOURCE_ID");
                
                Criteria csCriteria  = new Criteria(Column.getColumn("CSToSWPackageSourceURL","SWPACKAGE_SOURCE_ID"), swpackageId , 0);
                DataObject csDataObject = SyMUtil.getPersistence().get("CSToSWPackageSourceURL",csCriteria);
                if(!csDataObject.isEmpty()){
                    Row csRow = csDataObject.getRow("CSToSWPackageSourceURL", (Criteria) null);
                    Long checksum_id = (Long) csRow.get("CHECKSUM_ID");

                    Criteria checksumCriteria = new Criteria(Column.getColumn("ChecksumValues","CHECKSUM_ID"), checksum_id , 0);
                    DataObject checksumDataObject = SyMUtil.getPersistence().get("ChecksumValues", checksumCriteria);
                    
                    // deleteRows only marks the rows in the object; the update call writes the
                    // deletion to the database.
                    checksumDataObject.deleteRows("ChecksumValues", checksumCriteria);
                    SyMUtil.getPersistence().update(checksumDataObject);
                }else{
                    logger.log(Level.WARNING, "deleteChecksumRow:: CSToSWPackageSourceURL DO empty....");
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Got exception in deleteChecksumRow() =>", ex);
        }
    }


    private static HashMap addPackageToRepository(com.adventnet.sym.server.swpackage.Package swPackage, DCUser dcuser,Long customerId, Long sourceCustomerId, String isSaveAs,Long sourcePackageId) throws Exception {
        HashMap returnMap = new HashMap();
        SWPackageUtil swPkgUtil = SWPackageUtil.getInstance();
        SWPackageHandler pkgHandler = new SWPackageHandler();
        DCEventLogUtil dcEventLogUtil = DCEventLogUtil.getInstance();
        try {
            logger.log(Level.INFO, "Adding package to repository..");
            // In a non-MSP setup a save-as request carrying customer -1 is bound to the current
            // customer.
            if((!CustomerInfoUtil.getInstance().isMSP()) && (customerId == -1L) && isSaveAs!= null && isSaveAs.equalsIgnoreCase("true")){
                customerId=CustomerInfoUtil.getInstance().getCustomerId();
            }
            DataObject packageDO = pkgHandler.addPackageToRepository(swPackage, dcuser.getUserID(), customerId, false,1L,sourceCustomerId);
            if(isSaveAs!= null && isSaveAs.equalsIgnoreCase("true")){
                String oldPackageName = swPkgUtil.getPackageName(sourcePackageId);
                pkgHandler.addClonePackageCount(sourcePackageId);
                String remarksArgs = oldPackageName +"@@@"+swPackage.getName();
                dcEventLogUtil.addEvent(602, dcuser.getName(),null,"dc.sd.swpackage.new_package_cloned", remarksArgs,true);
                returnMap.put("statusMsg", I18N.getMsg("dc.sd.swpackage.new_package_cloned",new Object[]{oldPackageName,swPackage.getName()}));
            }
            else{
                int platform =swPackage.getPlatform();
                String remarksArgs = swPkgUtil.getPlatformInStr(platform) +"@@@"+swPackage.getName();
                dcEventLogUtil.addEvent(602, dcuser.getName(),null,"dc.sd.swpackage.new_manual_package_added", remarksArgs,true);
                returnMap.put("statusMsg", I18N.getMsg("dc.sd.swpackage.new_package_added",new Object[]{swPackage.getName()}));
            }
            // The add event is already logged above even if the returned object is empty; then no
            // packageId is returned and no auto-publish is attempted.
            if(!packageDO.isEmpty()){

                Row swPackageRow = packageDO.getRow("SWPackage");
                Long packId = (Long)swPackageRow.get("PACKAGE_ID");
                returnMap.put("packageId", packId);
                Integer osPlatform = (Integer) swPackageRow.get("OS_PLATFORM");
                if(osPlatform == 1 || osPlatform == 2) {
                    if(!new SWPublishPkgHandler().isAppxPkg(packId)) {
                        Row swPkgLicRow = packageDO.getRow("SWPkgLicenseDetails");
                        Integer packLic = (Integer)swPkgLicRow.get("PACKAGE_LICENSE_TYPE");
                        Properties prop = new Properties();
                        // A null customerId is sent to auto-publish as -1.
                        if (customerId == null)
                        customerId = -1L;
                        prop.put("CUSTOMER_ID", customerId);
                        prop.put("dcUser", dcuser);
                        prop.put("userId", dcuser.getUserID());
                        prop.put("userName", dcuser.getName());
                        SWTemplateCreationUtil.checkSettingsAndAutopublish(packId, packLic, prop);
                    }
                }
           }
            return returnMap;
     } catch (Exception e) {
       logger.log(Level.WARNING, "Exception while adding software package", e);
       dcEventLogUtil.addEvent(603, dcuser.getName(),null,"dc.sd.swpackage.add_package_error", swPackage.getName(),true);
       throw new DCAPIException(DCAPIErrorCodes.SW_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
     }
   }

    
    
    public static HashMap modifyPackage(Long packageID, Map swPackageMap, DCUser dcuser, Long customerId) throws DCAPIException {
        HashMap returnMap = new HashMap();
        SWPackageHandler pkgHandler = new SWPackageHandler();
        JSONObject oneLineLogData = new JSONObject();
        String loggerAction = "Package_Modify";
        SWPackageUtil pkgUtil = new SWPackageUtil();
        try{
             oneLineLogData.put("PACKAGE_ID", packageID.toString());
             SWPackageUtil.getInstance().setSDOneLineLoggerProps(loggerAction, oneLineLogData, swPackageMap);
             Long userId = dcuser.getUserID();
             // Without permission nothing is read or changed and the caller gets UNAUTHORIZED.
             boolean isUserCandeleteorModify = pkgHandler.isUserHavingPermission(userId,packageID);
             if(isUserCandeleteorModify){
                 Column packageIDColumn    = Column.getColumn("SWPackage","PACKAGE_ID");
                 Criteria criteria = new Criteria(packageIDColumn, packageID, 0);
                 DataObject existingDO  =  pkgHandler.createSWData(criteria);
                 // Read before the package data is rebuilt, because it decides below whether data
                 // is regenerated for all customers or only for customerId.
                 boolean isForAllCustomers = (Boolean)existingDO.getRow("SWPackage").get("IS_FOR_ALL_CUSTOMERS");
                 // Child rows are dropped from the in-memory object only; modifySWDataObject
                 // rebuilds them from the request map, and nothing is removed from the database
                 // until that object is saved.
                 existingDO.deleteRows("SWPkgToFilterExpRel", (Criteria) null);
                 existingDO.deleteRows("SWUninstallDetails", (Criteria) null);
                 existingDO.deleteRows("Filter", (Criteria) null);
                 existingDO.deleteRows("FilterExpression", (Criteria) null);
                 existingDO.deleteRows("FilterComponentExpr", (Criteria) null);
                 existingDO.deleteRows("FilterComponentParams", (Criteria) null);
                 existingDO.deleteRows("SWPkgPrePostConfigRel", (Criteria) null);
                 existingDO.deleteRows("KillProcessAction", (Criteria) null);
                 existingDO.deleteRows("UninstallSoftwareAction", (Criteria) null);
                 
                 // The version row is removed here and re-added by addOrUpdateSWPackageVersion
                 // once the package data has been rebuilt.
                 Row versionRowToBeDeleted = new Row("SWPackageVersion");
                 versionRowToBeDeleted.set("PACKAGE_ID", packageID);
                 existingDO.deleteRow(versionRowToBeDeleted);

                 com.adventnet.sym.server.swpackage.Package modifiedPackage = getModifiedPackageObject(swPackageMap,existingDO,packageID,userId,customerId);
                 printPackageProperties(modifiedPackage, "MODIFY");

                 pkgHandler.modifySWDataObject(existingDO, modifiedPackage);
                 pkgHandler.modifySWPrePostDataObject(userId,customerId,existingDO, modifiedPackage,isForAllCustomers);
                 DataObject csDataObj = getSWPackageCheckSum(existingDO);
                 if(!csDataObj.isEmpty()){
                    existingDO.append(csDataObj);
                 }
                 existingDO = getDCFilesListObjForPackageId(existingDO);
                 DataObject versionDO = pkgHandler.addOrUpdateSWPackageVersion(packageID);
                 existingDO.append(versionDO);
                 if(isForAllCustomers){
                    // Data for all-customer packages must be written without the per-customer
                    // filter. The flag is reset in finally so the thread does not keep it after an
                    // error.
                    CustomerInfoThreadLocal.setSkipCustomerFilter("true");
                    try{
                        // Generate the data XML file
                        pkgHandler.createXmlFile(existingDO, (String)(String)existingDO.getFirstRow("SWPackagePath").get("PACKAGE_SOURCEFILE"),null);
                        pkgHandler.updateDataForAllCustomers();
                        pkgHandler.generateSWPackageData(-1L);
                    }
                    catch(Exception e){
                        throw e;
                    }
                    finally{
                        CustomerInfoThreadLocal.setSkipCustomerFilter("false");
                    }
                }
              else{
                pkgHandler.generateSWPackageData(customerId);
                DCMetaDataUtil.getInstance().addOrUpdateMasterRepository("swpackage", "swpackage", "swpackage.xml", 100, customerId);
                DCMetaDataUtil.getInstance().generateMasterMetaData(customerId);
                // Generate the data XML file
                pkgHandler.createXmlFile(existingDO, (String)(String)existingDO.getFirstRow("SWPackagePath").get("PACKAGE_SOURCEFILE"),customerId);
              }
                int platform = modifiedPackage.getPlatform();
                String remarksArgs = pkgUtil.getPlatformInStr(platform)+"@@@"+modifiedPackage.getName();
                String loginName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
                DCEventLogUtil.getInstance().addEvent(602, loginName,null,"dc.sd.swpackage.modify_package", remarksArgs,true);

                returnMap.put("statusMsg", I18N.getMsg("dc.sd.swpackage.modify_package",new Object[]{pkgUtil.getPlatformInStr(platform),modifiedPackage.getName()}));
                logger.log(Level.INFO, "********************************** Modified **************************************");

                SWPublishPkgHandler publishhandler = new SWPublishPkgHandler();
                Properties swprop         = pkgUtil.getSWPacakgeProperty(packageID);
                Integer osPlatform        = (Integer)swprop.get("OS_PLATFORM");
                // Only OS platforms 1 and 2 go through the auto-publish check, and here without
                // the appx test done when a package is added.
                if(osPlatform == 1 || osPlatform == 2) {
                    Integer packLic       = publishhandler.getPackageLicenseType(packageID);
                    Properties prop = new Properties();
                    // Unlike addPackageToRepository, a null customerId is passed on as is and not
                    // replaced by -1.
                    prop.put("CUSTOMER_ID", customerId);
                    prop.put("dcUser", dcuser);
                    prop.put("userId", dcuser.getUserID());
                    prop.put("userName", dcuser.getName());
                    SWTemplateCreationUtil.checkSettingsAndAutopublish(packageID, packLic, prop);
                }
                 // A published package changes the configuration of its collections, so each
                 // associated collection gets new versions and XML; null ids are skipped.
                 DataObject  pkgPublishedDO = publishhandler.isPkgPublished(packageID,true);
                 boolean isPackagePublished = !pkgPublishedDO.isEmpty();
                 if(isPackagePublished){
                     ArrayList affectedCollnList = publishhandler.getAssociatedCollectionIdsList(packageID);
                      if (affectedCollnList != null) {
                         for (int i = 0; i < affectedCollnList.size(); i++) {
                             Long collectionId = (Long) affectedCollnList.get(i);
                             if (collectionId != null) {
                                 TargetBasedConfigHandler.getInstance().updateTargetCollnVersionsAndGenerateXml(collectionId);
                             }
                          }
                  }
                 }
                 oneLineLogData.put("REMARKS", "SUCCESS");
             }
             else{
                 logger.log(Level.WARNING, "This package is not accessible to modify...");
                 String returnVal = I18N.getMsg("dc.admin.credmgr.deletin_failed_access_denied");
                 throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.ACCESS_DENIED, returnVal);
             }
        }
        catch(DCAPIException ex) {
            oneLineLogData.put("REMARKS", "Failed due to : "+ex.getMessage());
            throw ex;
        }
        catch(Exception ex) {
            logger.log(Level.SEVERE, "Exception while modifying software package", ex);
            oneLineLogData.put("REMARKS", "Failed due to : "+ex.getMessage());
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
        }finally{
            SecurityOneLineLogger.log("Software_Deploy", loggerAction,oneLineLogData,
                    Level.INFO);
        }
           return returnMap;
    }

}
