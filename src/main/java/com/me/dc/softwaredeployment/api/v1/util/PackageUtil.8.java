package com.me.dc.softwaredeployment.api.v1.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoThreadLocal;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.swpackage.SWPackageHandler;
import com.adventnet.sym.server.swpackage.util.SWPackageUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.fileaccess.UploadedFile;
import com.me.devicemanagement.framework.server.util.ChecksumProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;
import com.me.ems.framework.common.api.utils.FileAccess;
import com.me.ems.framework.common.api.v1.service.FileService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Response;

public class PackageUtil
{
    private static Logger logger = Logger.getLogger("SWDeploymentLogger");

    /**
     * Outside MSP mode this check does nothing. In MSP mode every ID under "packageIds" must be
     * for all customers or linked to the request's customer, or UNAUTHORIZED is thrown at the
     * first one that fails.
     */
    public static void isMultiplePackagesRelToCustomer(Map packageIdsMap, ContainerRequestContext requestContext) throws DCAPIException
    {
        CustomerInfoUtil customerInfoUtil = CustomerInfoUtil.getInstance();
        boolean isMSP = customerInfoUtil.isMSP();
        if(!isMSP) {
        	return;
        }                
        boolean isRel = true;        
        String customerIDStr = (String) requestContext.getProperty("X-Customer"); 
        // A missing or "all" X-Customer value falls back to the default customer; any other value
        // must parse as a long.
        Long customerId = customerIDStr != null && !customerIDStr.equalsIgnoreCase("all") ? Long.parseLong(customerIDStr) : CustomerInfoUtil.getInstance().getDefaultCustomer().longValue();
        if (packageIdsMap.containsKey("packageIds"))
        {
            Long packageId = null;
            // The list elements must be Integer values; a missing "packageIds" key skips the
            // check.
            ArrayList<Integer> packageIds = (ArrayList) packageIdsMap.get("packageIds");
            for (Integer packageIdStr : packageIds)
            {
                packageId = packageIdStr.longValue();
                // A package for all customers keeps isRel from the previous pass, which is always
                // true here because a false value throws before the next pass.
                if (!isPackageRelToAllCustomers(packageId)) {
                    isRel = isPackageRelToThisCustomer(packageId, customerId);
                }
                if (!isRel)
                {
                    logger.log(Level.WARNING, "One of the package id is not relate to customer", "PackageId" + packageId);
                    throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized", new String[0]);
                }
            }
        }
    }

    public static boolean isPackageRelToThisCustomer(Long packageId, Long customerId) {
        Criteria criteria = new Criteria(Column.getColumn("SWPkgToCustomerRel", "PACKAGE_ID"), packageId, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("SWPkgToCustomerRel", "CUSTOMER_ID"), customerId, 0));
        try {
        	 // Read from cached persistence. Any error counts as "not related", so a failed lookup
        	 // denies access.
        	 DataObject dataObject = SyMUtil.getCachedPersistence().get("SWPkgToCustomerRel", criteria);
             return !dataObject.isEmpty();
        }
        catch (Exception e) {
            logger.log(Level.WARNING, "Exception while fetching Package customer relation", new Object[] { "PackageId" + packageId, e });
            return false;
        }
    }

    /**
     * Returns false for a null ID and for any lookup failure, including a null column value.
     */
    public static boolean isPackageRelToAllCustomers(Long packageId) {
        boolean isCreated = false;
        if (packageId != null) {
            try {
                isCreated = (Boolean) DBUtil.getValueFromDB("SWPackage", "PACKAGE_ID", packageId,"IS_FOR_ALL_CUSTOMERS");
            }
            catch (Exception e) {
                logger.log(Level.WARNING, "Exception while fetching, is Package relation to all customer ", new Object[] { "PackageId" + packageId, e });
            }
        }
        return isCreated;
    }
    
    /**
     * Reports in "isAlreadyAdded" whether a package visible to the customer already has this name,
     * ignoring case and surrounding whitespace in swPackageName. Any error becomes an
     * internal-error DCAPIException.
     */
    public static HashMap checkPackageName(String swPackageName, Long customerId) throws DCAPIException {
         HashMap resultHash = new HashMap();
         boolean alreadyAvailable = Boolean.FALSE;           
          try{
              SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SWPackage")); 
              // Comparator 1 excludes rows whose PACKAGE_STATE is 2.
              Criteria notDeleted = new Criteria(Column.getColumn("SWPackage", "PACKAGE_STATE"),Integer.valueOf(2),1);
              Join packageCustomerJoin = new Join("SWPackage", "SWPkgToCustomerRel", new String[] {"PACKAGE_ID"}, new String[] {"PACKAGE_ID"}, 1);
              selectQuery.addJoin(packageCustomerJoin);
              Criteria installerCrit = new Criteria(new Column("SWPackage", "PACKAGE_NAME"), swPackageName, 0,false);             
              Criteria customerIDCriteria = null;
              // With a customer, that customer's packages and the for-all-customers packages are
              // checked; with null, only the for-all-customers packages are.
              if(customerId!=null){
                  customerIDCriteria = new Criteria(new Column("SWPkgToCustomerRel", "CUSTOMER_ID"),customerId,0);
                  customerIDCriteria = customerIDCriteria.or(new Criteria(Column.getColumn("SWPackage", "IS_FOR_ALL_CUSTOMERS"), Boolean.valueOf(true),0));
                  customerIDCriteria = customerIDCriteria.and(notDeleted);
              }else{
                  customerIDCriteria = new Criteria(Column.getColumn("SWPackage", "IS_FOR_ALL_CUSTOMERS"), Boolean.valueOf(true),0);
                  customerIDCriteria = customerIDCriteria.and(notDeleted);
              }              
              selectQuery.setCriteria(customerIDCriteria);            
              selectQuery.addSelectColumn(new Column(null, "*"));
              DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);         
              // Every matching row is compared in Java, so the flag becomes true if any one of
              // them has this name.
              Iterator iterator = dataObject.getRows("SWPackage");
              while (iterator.hasNext())
              {
                  Row row = (Row) iterator.next();
                  String packageNames = (String) row.get("PACKAGE_NAME");              
                  if (packageNames.equalsIgnoreCase(swPackageName.trim())) {
                      alreadyAvailable = Boolean.TRUE;
                  }
              }                          
              resultHash.put("isAlreadyAdded", alreadyAvailable);             
          }catch(Exception ex){
             throw new DCAPIException(DCAPIErrorCodes.SW_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
          }       
          return resultHash;
    }
    
    /**
     * Joins the file names linked to the package with ", ", e.g. "a.msi, b.exe"; a package with no
     * files gives "".
     */
    public static String getUploadedFileNamesAsStr(long packageId, String rootPath,Long customerId) throws DCAPIException {
        String uploadFileName = "";
        FileAccess fileAccess = new FileAccess();
        try {
            Criteria criteria = new Criteria(new Column("SWPackageSourceURL", "PACKAGE_ID"), Long.valueOf(packageId), 0);
            DataObject dataObject = SyMUtil.getPersistence().get("SWPackageSourceURL", criteria);
            Iterator iterator1 = dataObject.getRows("SWPackageSourceURL");
            ArrayList sourceUrlList = new ArrayList();
            while (iterator1.hasNext()) {
                Row sourceUrlRow = (Row) iterator1.next();
                Long fileId = (Long) sourceUrlRow.get("FILE_ID");
                DataObject dObject = getDCFileDetails(fileId);
                String fileName = (String) dObject.getFirstValue("DCFiles", "FILE_NAME");
                sourceUrlList.add(fileName);
            }
            if (rootPath.equals("")) {
                rootPath = "-";
            }
            for (int i = 0; i < sourceUrlList.size(); i++) {
                String fileName = (String) sourceUrlList.get(i);
                if (i == 0) {
                    uploadFileName = fileName;
                }
                else {
                    uploadFileName = uploadFileName + ", " + fileName;
                }
            }
        }
        catch (Exception ex) {
          throw new DCAPIException(DCAPIErrorCodes.SW_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
        return uploadFileName;
    }
    
    /**
     * True only when one SWPackageSourceURL row links both this file and this package.
     */
    public static boolean isFileAddedForSWPkg(Long fileId ,Long packageId) throws DCAPIException{
        boolean fileAvail = Boolean.FALSE;
        try{
          Criteria fileIdCri = new Criteria(new Column("SWPackageSourceURL", "FILE_ID"), fileId, 0);
          Criteria pkgIdCri = new Criteria(new Column("SWPackageSourceURL", "PACKAGE_ID"), packageId, 0);
          DataObject dObj = SyMUtil.getPersistence().get("SWPackageSourceURL",fileIdCri.and(pkgIdCri));
          if(!dObj.isEmpty()){
              fileAvail = Boolean.TRUE;
        }
        }catch(Exception ex){
          logger.log(Level.WARNING, "Exception while getting file added status ", ex);
          throw new DCAPIException(DCAPIErrorCodes.SW_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
       return fileAvail; 
    }
    
    /**
     * Copies each installer of a package into swUploadsDir for a save-as and returns one
     * UploadedFile per copied entry. Any failure is logged and rethrown as an internal-error
     * DCAPIException.
     */
    public static ArrayList copyFilesForSaveAs(ArrayList installersList, String contextPath, String swUploadsDir, Long customerId,Long sourceCustomerId) throws Exception {
        ArrayList installerUploadList = new ArrayList();
        FileAccess fileAccess = new FileAccess();
        SWPackageUtil pkgUtil = new SWPackageUtil();
        try {
        for (int i = 0; i < installersList.size(); i++) {
            HashMap fileObj = (HashMap) installersList.get(i);
            UploadedFile uploadFile = null;
            // Both destination paths are rebuilt on every pass, so each file name is appended to a
            // clean base rather than to the previous one.
            String parentDir = SWPackageUtil.getInstance().getSWRepositoryBaseDir();
            String destCompletePath = parentDir + File.separator + swUploadsDir + File.separator;
            String destPath = contextPath + File.separator + swUploadsDir + File.separator;
            ApiFactoryProvider.getFileAccessAPI().createDirectory(swUploadsDir);
            // Entries without a "fileID" add nothing, so the result can be shorter than
            // installersList.
            if (fileObj.get("fileID") != null) {
                Long installerFileid = Long.parseLong(fileObj.get("fileID").toString());
                DataObject dataObject = getDCFileDetails(installerFileid);
                String sourcePath = (String) dataObject.getFirstValue("DCFiles", "FILE_SYSTEM_LOCATION");
                String sourceCompletePath = sourcePath;
                // Files outside the temp folder are stored relative to contextPath; swapping that
                // prefix for the repository base directory gives the absolute path to read from.
                if(!sourcePath.contains(FileService.dcFileTempFolder)){
                    sourceCompletePath = pkgUtil.getSWRepositoryBaseDir() + sourcePath.replaceFirst(contextPath, "");
                }
                String fileName = dataObject.getFirstValue("DCFiles", "FILE_NAME").toString();
                destCompletePath = destCompletePath + fileName;
                destPath = destPath + fileName;
                Long newFileId = 1L;

                boolean isFileExists = ApiFactory.getFileAccessAPI().isFileExists(sourceCompletePath);
                if(isFileExists){
                    String sourceConstantPath = new File(pkgUtil.getSWRepositoryBaseDir()).getCanonicalPath() + File.separator + (sourceCustomerId == null ? pkgUtil.getSWUploadDirRelative("") :
                                                                            pkgUtil.getSWUploadDirRelative(sourceCustomerId.longValue(), ""));
                    String destConstantPath = new File(pkgUtil.getSWRepositoryBaseDir()).getCanonicalPath() + File.separator + (customerId == null ? pkgUtil.getSWUploadDirRelative("") :
                                                                            pkgUtil.getSWUploadDirRelative(customerId.longValue(), ""));

                    // Normalize the paths to remove redundant elements like '..'
                    String normalizedSourcePath = Paths.get(new File(sourceCompletePath).getCanonicalPath()).normalize().toString();
                    // Both paths are canonicalised first, so ".." segments and symbolic links are
                    // resolved before the prefix checks below; comparing the raw strings could let
                    // a stored path point outside the allowed folders.
                    String normalizedDestPath = Paths.get(new File(destCompletePath).getCanonicalPath()).normalize().toString();

                    // Check if normalizedSourcePath starts with either of the specified paths
                    if ((normalizedSourcePath.startsWith(new File(FileService.dcFileTempFolder).getCanonicalPath())) || (normalizedSourcePath.startsWith(sourceConstantPath))) {
                    } else {
                        // The source must resolve under the temp upload folder or under the source
                        // customer's upload directory (the shared one when sourceCustomerId is
                        // null); any other location aborts the whole batch.
                        logger.log(Level.SEVERE, "The copy of file from {0} to {1} failed due to vulnerability in source path", new String[] { sourceCompletePath, destCompletePath });
                        throw new DCAPIException(DCAPIErrorCodes.SW_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
                    }
                    // The destination must resolve under the target customer's upload directory,
                    // built the same way from customerId, so a crafted file name cannot place the
                    // copy elsewhere.
                    if(normalizedDestPath.startsWith(destConstantPath)){
                    } else {
                        logger.log(Level.SEVERE, "The copy of file from {0} to {1} failed due to vulnerability in destination path", new String[]{sourceCompletePath,destCompletePath});
                        throw new DCAPIException(DCAPIErrorCodes.SW_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
                    }
                    // For a remote destination outside SAS mode the parent folders are created and
                    // the file copied with java.nio, overwriting any existing file; otherwise the
                    // file access API performs the copy.
                    if (!CustomerInfoUtil.isSAS() && DCApiFactoryProvider.getDCUtilAccessAPI().isRemote(destCompletePath)) {
                        File destFile = new File(destCompletePath);
                        boolean createDir = destFile.getParentFile().exists() ? true : destFile.getParentFile().mkdirs();
                        if (!createDir) {
                            throw new IOException("Could not create directory: " + destFile.getParentFile().getAbsolutePath());
                        }
                        Files.copy(Paths.get(sourceCompletePath), Paths.get(destCompletePath), StandardCopyOption.REPLACE_EXISTING);
                    } else {
                        ApiFactoryProvider.getFileAccessAPI().copyFile(sourceCompletePath, destCompletePath);
                    }
                    // A temp upload is moved: it keeps its file ID and the temp copy is deleted. A
                    // repository file is copied, so the new copy gets its own DCFiles row.
                    if(sourcePath.contains(FileService.dcFileTempFolder)){
                        newFileId = Long.valueOf(fileObj.get("fileID").toString());
                        ApiFactoryProvider.getFileAccessAPI().deleteFile(sourceCompletePath);
                    }else{
                        // A customerId of -1 registers the new file with a null customer.
                        if(customerId != null && customerId == -1){
                            newFileId = fileAccess.addDCFile(fileName, destCompletePath,null,"SWDeploy");
                        }else{
                            newFileId = fileAccess.addDCFile(fileName, destCompletePath,customerId,"SWDeploy");
                        }                        
                    }
                    
                    // The stored path uses the contextPath-based form, while the copy itself used
                    // the repository base directory.
                    fileAccess.updateFilePath(newFileId, destPath);
                }
                // The checksum is taken from the destination copy, not the source.
                String checkSum = ChecksumProvider.getInstance().GetSHA256HashFromFile(destCompletePath);
                uploadFile = new UploadedFile(newFileId, checkSum);
                installerUploadList.add(uploadFile);
            }
        }
      }
      catch (Exception ex) {
          logger.log(Level.WARNING, "Exception occurred while copyFilesForSaveAs: \n", ex);
          throw new DCAPIException(DCAPIErrorCodes.SW_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
      }
      return installerUploadList;
    }
    
    /**
     * packageIds is a comma-separated list such as "12, 40"; each ID is trimmed, and one bad ID
     * fails the whole request.
     */
    public static HashMap installPackageDetails(String packageIds) throws DCAPIException{        
        HashMap returnHash = new HashMap();
        ArrayList packageList = new ArrayList();
        SWPackageHandler pkgHandler = new SWPackageHandler();
        try {            
            String[] packageIdArr = packageIds.split(",");           
            for(String packageIdStr : packageIdArr){     
            Long packageId = Long.parseLong(packageIdStr.trim());            
            HashMap hash = new HashMap();            
            Properties swProperty = pkgHandler.getPackageProperty(packageId);
            Integer os_type = (Integer) swProperty.get("OS_PLATFORM");
            Integer type = (Integer) swProperty.get("PACKAGE_TYPE");
            String installCmd = (String) swProperty.get("INSTALL_CMD_PARAMS");
            Integer install_type = (Integer) swProperty.get("PACKAGE_INSTALL_TYPE");
            
            hash.put("packageId", packageId);
            hash.put("packageName", swProperty.get("PACKAGE_NAME"));
            hash.put("packageType", SWPackageUtil.getInstance().getPackageTypeStringValue(type));
            Long createdUserId = SWPackageUtil.getInstance().getPackageCreatedDCUser(packageId); 
            // The label depends on whether the current user created the package.
            String userCreationType =  ApiFactoryProvider.getAuthUtilAccessAPI().getUserID().equals(createdUserId)?I18N.getMsg("dc.sd.packages.create_by_you", new Object[0]):I18N.getMsg("dc.sd.packages.create_by_others", new Object[0]);                                                    
            hash.put("packageCreatedBy", SYMClientUtil.getUserNameforUserID(createdUserId));    
            hash.put("createdUserId", createdUserId);
            hash.put("userCreationType", userCreationType);
            
            // On OS_PLATFORM 1, PACKAGE_TYPE 1 is always "install"; other types are "install" only
            // with non-empty INSTALL_CMD_PARAMS. On platforms 2 and 3, PACKAGE_INSTALL_TYPE 0
            // means "install" and anything else "uninstall". Other platforms get no "operation"
            // key.
            if (os_type.equals(1)) {
                if (!type.equals(1)) {
                  if ((installCmd != null) && (!installCmd.equals("")))
                    hash.put("operation", "install");
                  else {
                    hash.put("operation", "uninstall");
                  }
                }
                else {
                  hash.put("operation", "install");
                }
            }
            else if (os_type.equals(2))
            {
              if (install_type.equals(Integer.valueOf(0))) {
                hash.put("operation", "install");
              }
              else {
                hash.put("operation", "uninstall");
              }
            }
            else if (os_type.equals(3))
            {
              if (install_type.equals(Integer.valueOf(0))) {
                hash.put("operation", "install");
              }
              else {
                hash.put("operation", "uninstall");
              }
            }
            packageList.add(hash);            
            }
            returnHash.put("packagesList", packageList);
            
        }catch(Exception ex){
           logger.log(Level.WARNING, "Exception occurred while installPackageDetails: \n", ex);
           throw new DCAPIException(DCAPIErrorCodes.SW_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
        return returnHash;
    }
    
    /**
     * Looks the file up under the "SWDeploy" module without a customer filter.
     */
    public static DataObject getDCFileDetails(Long fileId) throws DCAPIException {
         FileAccess dcFileAccess = new FileAccess();
         DataObject dObj = null;
         try{
            dObj = dcFileAccess.getFileDetailsDOWithoutCustomerID(fileId,"SWDeploy");
         }catch(Exception ex){
           logger.log(Level.WARNING, "Exception occurred while getDCFileDetails: \n", ex);
           throw new DCAPIException(DCAPIErrorCodes.SW_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
         }
       return dObj;
    }
    
    /**
     * Returns false if any package in the list fails. A package passes when the user is an admin,
     * its creator, or holds the CA_Write role.
     */
    public static boolean validatePackageList(ArrayList pkgList , DCUser dcUser) throws DCAPIException{
        boolean isValid = Boolean.TRUE;
        try{
            Iterator pkgItr = pkgList.iterator();
            while(pkgItr.hasNext()) {                
                Long packID = Long.parseLong(pkgItr.next().toString());               
                Criteria cri = new Criteria(Column.getColumn("SWPackageToDCUserRel", "PACKAGE_ID"), packID, 0);
                DataObject dataObject = SyMUtil.getPersistence().get("SWPackageToDCUserRel", cri);
                // A package with no SWPackageToDCUserRel row fails here and surfaces as an
                // internal-error DCAPIException.
                Long tempUserId = (Long) ((Row) dataObject.getRow("SWPackageToDCUserRel")).get("DC_USER_ID");
                boolean isAdminUser = dcUser.isAdminUser();
                boolean isSameUser = Boolean.FALSE;
                boolean isCustomerAdmin = DCCoreUserHandler.isUserInRole(dcUser.getUserID(), "CA_Write");                
                if (tempUserId.equals(dcUser.getUserID())) {
                   isSameUser = Boolean.TRUE; 
                }
                if(!isAdminUser && !isSameUser && !isCustomerAdmin){
                    isValid = Boolean.FALSE;
                  }
            }
        }catch(Exception ex){
            logger.log(Level.WARNING, "Exception occurred while getDCFileDetails: \n", ex);
             throw new DCAPIException(DCAPIErrorCodes.SW_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
        return isValid;
    }
    
    /**
     * Adds the DCFiles row of each SWPackageSourceURL file to existingDo and returns the same
     * object, now changed.
     */
    private static DataObject getDCFilesListObjForPackageId(DataObject existingDo) throws DCAPIException{
        try{            
                DataObject dcFilesDO = SyMUtil.getPersistence().constructDataObject();
                Iterator urlItr = existingDo.getRows("SWPackageSourceURL");
                while (urlItr.hasNext()) {
                    Row srcRow = (Row) urlItr.next();            
                    Long fileId = (Long) srcRow.get("FILE_ID");
                    DataObject fileDo = getDCFileDetails(fileId);
                    dcFilesDO.addRow(fileDo.getRow("DCFiles"));
                }            
                existingDo.append(dcFilesDO);
         } catch (Exception ex) {
             logger.log(Level.WARNING, "Exception occurred getDCFilesListObjForPackageId: \n", ex);
             throw new DCAPIException(DCAPIErrorCodes.SW_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
         }      
         return existingDo;
    }   
    
    
    /**
     * A null or "all" value gives the default customer and, in MSP mode, also marks the current
     * thread's request as a summary page.
     */
    public static Long getCustomerID(String customerIdStr) {
        Long customerId = null;        
        if (customerIdStr != null && !customerIdStr.equalsIgnoreCase("all")){
            customerId =Long.parseLong(customerIdStr);            
        }else{
           customerId = CustomerInfoUtil.getInstance().getDefaultCustomer();
           if(CustomerInfoUtil.getInstance().isMSP()){
              CustomerInfoThreadLocal.setSummaryPage("true");
           }              
        }
        return customerId;
    }
    
    /**
     * Returns false when the isPkgCreationPrivilegeEnabled row is absent. Otherwise the value is
     * true only if PARAM_VALUE reads "true", ignoring case.
     */
    public static boolean getRestriction() throws DataAccessException {
        Criteria criteria = new Criteria(new Column("SdParams", "PARAM_NAME"), "isPkgCreationPrivilegeEnabled", 0);
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("SdParams"));
        sq.setCriteria(criteria);
        sq.addSelectColumn(new Column("SdParams", "PARAM_VALUE"));
        sq.addSelectColumn(new Column("SdParams", "SD_PARAM_ID"));
        DataObject FlagDO = SyMUtil.getPersistence().get(sq);
        Row row = FlagDO.getRow("SdParams");
        if (row == null) {
            PackageUtil.logger.log(Level.FINE, "row of sdParams table {0} ", new Object[] { row });
            return false;
        }
        return Boolean.parseBoolean((String) row.get("PARAM_VALUE"));
    }        
}
