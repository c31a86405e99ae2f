package com.adventnet.sym.server.swpackage;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoThreadLocal;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.swpackage.util.SWPackageUtil;
import com.adventnet.sym.server.util.ChecksumUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import com.me.ems.framework.common.api.utils.FileAccess;

import java.io.File;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *Software handler provides support for software package 
 */
public class SWPackageHandler implements SDConstants {

    private static Logger out = Logger.getLogger("SWDeploymentLogger");
    FileAccess fileAccess = new FileAccess();

    /**
     * return program file list associated to the software package
     */
    public Properties msiPackageFiles(Long packageId) throws Exception {
        Properties returnProp = new Properties();
        try {
            Criteria customerCriteria = new Criteria(new Column("SWPackage", "PACKAGE_ID"), packageId, 0);
            DataObject data = createSWData(customerCriteria);
            if (!data.isEmpty()) {
                String packagePath = (String) data.getFirstValue("SWPackage", "PACKAGE_PATH");
                if (packagePath != null && !packagePath.equals("")) {
                    returnProp.put("PACKAGE_PATH", packagePath);
                }
                Integer packType = (Integer) data.getFirstValue("SWPackage", "PACKAGE_TYPE");
                String rootColumn = "ROOT_PATH";
                // For package type 2 the root is read from PACKAGE_PATH instead of ROOT_PATH.
                if ((packType != null) && packType.equals(2)) {
                    rootColumn = "PACKAGE_PATH";
                }
                String rootPath = (String) data.getFirstValue("SWPackage", rootColumn);
                // "--" is treated like an empty value and left out.
                if (rootPath != null && !rootPath.equals("") && !rootPath.equals("--")) {
                    returnProp.put("ROOT_PATH", rootPath);
                }
                if (data.size("SWPackageTransforms") > 0) {
                    String transformFiles = (String) data.getFirstValue("SWPackageTransforms", "TRANSFORMS_FILE");
                    if (transformFiles != null && !transformFiles.equals("") && !transformFiles.equals("--")) {
                        returnProp.put("TRANSFORMS_FILE", transformFiles);
                    }
                }
            }
        } catch (Exception e) {
            out.log(Level.INFO, "Exception while getting file list getting copied...");
        }
        return returnProp;
    }

    /**
     * Add the software to the repository.
     * Update package path from temp location to repository location.
     * Add package xml to server.
     */
    public synchronized DataObject addPackageToRepository(Package swPackage, long userID, long packageID) throws Exception {
        // Delegates as a template package for all customers (-1) with no source customer.
        return addPackageToRepository(swPackage, userID, Long.valueOf(-1L), true, packageID, null);
    }
    
     /**
      * customerID -1 stands for all customers. When isTemplatePkg is true, packageID is linked as
      * the predefined package.
      */
     public synchronized DataObject addPackageToRepository(Package swPackage, long userID,
      Long customerID, boolean isTemplatePkg, long packageID, Long sourceCustId) throws Exception {
        out.log(Level.FINE, "Package Properties :: {0} ", swPackage);
        DataObject swPackageDO = populateSWPackageDO(swPackage, userID, customerID, isTemplatePkg, sourceCustId);
        Row swPackageRow = swPackageDO.getRow("SWPackage");
        Long swPackageID = (Long) swPackageRow.getLong("PACKAGE_ID");

        if(swPackage.getPlatform() != 3 && swPackage.getArguments().isHTTPUpload()) {
            SWPackageUtil pkgUtil = SWPackageUtil.getInstance();
            String contextPath = pkgUtil.getContextPath();
            String packagePath = swPackage.getArguments().getRootPath().replace(contextPath, "");
            String existingPath = pkgUtil.getSWRepositoryBaseDir() + packagePath;
            // Keeps the parent directory and replaces the last segment with "sw" plus the new ID,
            // e.g. "/a/b/tmp" with ID 42 becomes "/a/b/sw42".
            String newPath = packagePath.substring(0, packagePath.lastIndexOf(File.separator)) + File.separator + "sw" + swPackageID;
            String modifiedFolder = pkgUtil.getSWRepositoryBaseDir() + newPath;

            // Outside SAS the whole folder is renamed at once. In SAS each file is moved
            // individually inside the loop below.
            if(!CustomerInfoUtil.isSAS()) {
                ApiFactory.getFileAccessAPI().renameFolder(existingPath, modifiedFolder);
            }
            
	    Iterator<Row> dcRows = swPackageDO.getRows("DCFiles");
	    while(dcRows.hasNext()) {
                Row dcFilesRow = dcRows.next();
		String dcFileName = (String) dcFilesRow.getString("FILE_NAME");
		// A flagged file name aborts the whole call with an internal-error exception before its
		// file row is touched.
		if(FileAccessUtil.isPathHasVulnerableChars(dcFileName)) {
                    out.log(Level.SEVERE, "The move file from {0} to {1} failed due to vulnerability in file name", new String[]{existingPath, newPath});
                    throw new DCAPIException(DCAPIErrorCodes.SW_INTERNAL_ERROR ,"dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
                }
	    	String dcFileLocation = contextPath + newPath + File.separator + dcFileName;
                String modifiedFileLocation = modifiedFolder + File.separator + dcFileName;
                // The destination is canonicalized and must fall under the repository base
                // directory plus this customer's upload directory, or the common one when
                // customerID is null. This check runs before any file row is rewritten, so a
                // rejected name leaves the rows unchanged.
                String normalizedDestPath = Paths.get(new File(modifiedFileLocation).getCanonicalPath()).normalize().toString();
                String destConstantPath = new File(pkgUtil.getSWRepositoryBaseDir()).getCanonicalPath() + File.separator + (customerID == null ? pkgUtil.getSWUploadDirRelative("") : pkgUtil.getSWUploadDirRelative(customerID.longValue(), "")); 
                if(!normalizedDestPath.startsWith(destConstantPath)) {
                    out.log(Level.SEVERE, "The move file from {0} to {1} failed due to vulnerability in destination path", new String[]{existingPath, normalizedDestPath});
                    throw new DCAPIException(DCAPIErrorCodes.SW_INTERNAL_ERROR ,"dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
                }
		fileAccess.updateFilePath((Long) dcFilesRow.get("FILE_ID"), dcFileLocation);
		dcFilesRow.set("FILE_SYSTEM_LOCATION", dcFileLocation);
		swPackageDO.updateRow(dcFilesRow);
                // The per-file move in SAS runs only when packageID is 1. The location columns are
                // rewritten for every file regardless.
                if (CustomerInfoUtil.isSAS() && packageID == 1L) {
                    ApiFactoryProvider.getFileAccessAPI().moveFile(existingPath + File.separator + dcFileName, modifiedFileLocation, StandardCopyOption.REPLACE_EXISTING);
                }
            }
                    
            // Holds only the SWPackage rows plus merged checksum rows. This is the object written
            // to persistence, while swPackageDO is returned and used for the XML.
            DataObject updatedSWPackageDO = swPackageDO.getDataObject("SWPackage", null);
            String rootPath = contextPath + newPath;
            if (swPackage.getType() != 1) {
                swPackageRow.set("PACKAGE_PATH", rootPath);
            }
            swPackageRow.set("ROOT_PATH", rootPath);
            // The same row is updated in both objects so the stored data and the returned data
            // agree on the new paths.
            updatedSWPackageDO.updateRow(swPackageRow);
            swPackageDO.updateRow(swPackageRow);

            Iterator<Row> checkSumRows = swPackageDO.getRows("ChecksumValues");
            while(checkSumRows.hasNext()) {
                Row checkSumRow = (Row) checkSumRows.next();
                // Only the file name of the old download URL is kept. The URL is rebuilt under the
                // new root path.
                String checkSumFileName = ApiFactory.getFileAccessAPI().getFileName((String) checkSumRow.getString("DOWNLOAD_URL"));
                String downloadUrl = rootPath + File.separator + checkSumFileName;
                updatedSWPackageDO.merge(ChecksumUtil.getInstance().updateCheckSumForExistingPkgsOrScripts((Long) checkSumRow.getLong("CHECKSUM_ID"), downloadUrl, (String) checkSumRow.getString("CHECKSUM_VAL"), (String) checkSumRow.getString("CHECKSUM_TYPE")));
                swPackageDO.updateRow(updatedSWPackageDO.getRow("ChecksumValues", new Criteria(Column.getColumn("ChecksumValues", "CHECKSUM_ID"), (Long) checkSumRow.getLong("CHECKSUM_ID"), 0)));
            }
            // All path and checksum changes are written in one update after both loops finish.
            SyMUtil.getPersistence().update(updatedSWPackageDO);
        }
        if (isTemplatePkg) {
            DataObject swPackageToPatchRelDO = addPkgToPreDefPkgRel(swPackageID, packageID);
            swPackageDO.append(swPackageToPatchRelDO);
        }
        DataObject versionDO = addOrUpdateSWPackageVersion(swPackageID);
        swPackageDO.append(versionDO);
        Row pkgCloneCountRow = swPackageDO.getRow("PackageCloneCount");
        // This row and the software relation rows are dropped from the object before the XML file
        // is generated from it.
        swPackageDO.deleteRow(pkgCloneCountRow);
        if (swPackageDO.containsTable("PackageToSoftwareRel")) {
            Row pkgtoSoftwareRow = swPackageDO.getRow("PackageToSoftwareRel");
            swPackageDO.deleteRow(pkgtoSoftwareRow);
        }
        if (swPackageDO.containsTable("SWPackageToSoftwareName")) {
            Row pkgtoSoftwareNameRow = swPackageDO.getRow("SWPackageToSoftwareName");
            swPackageDO.deleteRow(pkgtoSoftwareNameRow);
        }
        createXmlFile(swPackageDO, (String) swPackageDO.getFirstRow("SWPackagePath").get("PACKAGE_SOURCEFILE"), customerID);
        generateSWPackageData(customerID);
	// For -1 the customer filter is switched off so data is refreshed for every customer. The
	// finally block always switches it back on, even if the update throws.
	if (customerID != null && customerID.longValue() == -1L) {
            CustomerInfoThreadLocal.setSkipCustomerFilter("true");
            try {
                updateDataForAllCustomers();
            } catch (Exception e) {
                throw e;
            } finally {
                CustomerInfoThreadLocal.setSkipCustomerFilter("false");
            }
	}
	else {
        DCMetaDataUtil.getInstance().addOrUpdateMasterRepository("swpackage", "swpackage", "swpackage.xml", Integer.valueOf(100), customerID);
        DCMetaDataUtil.getInstance().generateMasterMetaData(customerID);
	}
        return swPackageDO;
    }
}
