package com.me.dc.softwaredeployment.api.v1.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.config.ConfigRequestHandler;
import com.adventnet.sym.server.config.ConfigUtil;
import com.adventnet.sym.server.swpackage.SWPackageHandler;
import com.adventnet.sym.server.swpackage.SWPrePostPackageHandler;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;
import com.me.ems.framework.common.api.utils.FileAccess;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PackageUtil {
    private static Logger logger = Logger.getLogger("SWDeploymentLogger");
    /**
     * Builds the detail map for one package: common fields first, then fields that depend on
     * OS_PLATFORM 1 or 2, then uploaded file names, the user's permission and the archived state.
     */
    public static HashMap populatePackageDetails(Long packageId, DCUser dcUser, Long customerId) {
        HashMap packageMap = new HashMap();
        SWPackageHandler swPackageHandler = new SWPackageHandler();
        new FileAccess();
        HashMap statusMap = new HashMap();
        try {
            Criteria swPackageCri = new Criteria(Column.getColumn("SWPackage", "PACKAGE_ID"), packageId, 0);
            DataObject swPackageDO = swPackageHandler.createSWData(swPackageCri);
            ((Integer) swPackageDO.getFirstValue("SWPackage", "OS_PLATFORM")).intValue();
            if (swPackageDO.isEmpty()) {
                logger.log(Level.WARNING, "No Such SWPackage data in DB...");
                packageMap.put("statusMsg", "No Such SWPackage data in DB");
            }
            swPackageHandler.getSharePathValue(customerId);
            // HTTP_URL_OPTION decides the source: 0 reports rootPath and 1 reads the uploaded
            // files. It is also passed to getSourceTypeStr for sourceType.
            int packageRepOption = (Integer) swPackageDO.getFirstValue("SWPackage", "HTTP_URL_OPTION");
            packageMap.put("name", swPackageDO.getFirstValue("SWPackage", "PACKAGE_NAME").toString());
            packageMap.put("applicationName", swPackageDO.getFirstValue("SWPackage", "APPLICATION_NAME").toString());
            int packageType = (Integer) swPackageDO.getFirstValue("SWPackage", "PACKAGE_TYPE");
            packageMap.put("type", PackageUtil.getPackageTypeString(packageType));
            packageMap.put("manufacturer", swPackageDO.getFirstValue("SWPackage", "PACKAGE_MANUFACTURER"));
            packageMap.put("version", swPackageDO.getFirstValue("SWPackage", "PACKAGE_VERSION"));
            packageMap.put("language", swPackageDO.getFirstValue("SWPackage", "PACKAGE_LANGUAGE"));
            packageMap.put("description", swPackageDO.getFirstValue("SWPackage", "PACKAGE_DESC"));
            packageMap.put("platform", PackageUtil.getPlatformFromType(packageType));
            int licenseType = (Integer) swPackageDO.getFirstValue("SWPkgLicenseDetails", "PACKAGE_LICENSE_TYPE");
            packageMap.put("licenseType", PackageUtil.getPackageLicenseString(licenseType));
            packageMap.put("isAllCustomerPkg", swPackageDO.getFirstValue("SWPackage", "IS_FOR_ALL_CUSTOMERS"));
            packageMap.put("isCreatedFromTemplates", swPackageDO.getFirstValue("SWPackage", "IS_CREATED_FROM_TEMPLATE"));
            packageMap.put("sourceType", PackageUtil.getSourceTypeStr(packageRepOption));
            //get Deletion status
            statusMap.putAll(PackageUtil.getDeletionStatus(packageId));
            boolean isDeletionInProgress = false;
            final String status = (String) statusMap.get("status");
            // getDeletionStatus must put a "status" key in the map. If it is missing, this call
            // throws, the catch at the end of the method logs it, and the caller gets the map only
            // partly filled.
            if (status.equals("1")) {
                isDeletionInProgress = true;
            }
            packageMap.put("isDeletionInProgress", isDeletionInProgress);
            final int osPlatform = (Integer) swPackageDO.getFirstValue("SWPackage", "OS_PLATFORM");
            final String installCommand = (String) swPackageDO.getFirstValue("SWPackageInstall", "INSTALL_CMD_PARAMS");
            final String uninstallCommand = (String) swPackageDO.getFirstValue("SWPackageUninstall", "UNINSTALL_CMD");
            String rootPath = swPackageDO.getFirstValue("SWPackage", "ROOT_PATH").toString();
            Boolean isCreatedFromTemplate = Boolean.valueOf(swPackageDO.getFirstValue("SWPackage", "IS_CREATED_FROM_TEMPLATE").toString());
            Boolean isForAllCust = Boolean.valueOf(swPackageDO.getFirstValue("SWPackage", "IS_FOR_ALL_CUSTOMERS").toString());
            // This flag is true only for a package that is both for all customers and created from
            // a template, viewed by a user without the Settings_Write role.
            Boolean isScopedTechAllCustomerPkg = (isForAllCust && isCreatedFromTemplate) && !dcUser.isUserInRole("Settings_Write");
            Long packageCreatedUser = Long.valueOf(swPackageDO.getFirstValue("SWPackageToDCUserRel", "DC_USER_ID").toString());
            packageMap.put("packageCreatedBy", SYMClientUtil.getUserNameforUserID(packageCreatedUser));
            packageMap.put("isScopedTechAllCustomerPkg", isScopedTechAllCustomerPkg);

            if (osPlatform == 2) { //TO DO for other platform
                Hashtable macProperties = new Hashtable();
                macProperties.put("installationCommand", installCommand);// no i18n
                macProperties.put("uninstallationCommand", uninstallCommand);// no i18n
                HashMap uninstallScriptFilObj = new HashMap();
                if (packageRepOption == 1) {                                                        // if package created from File upload
                    Map fileList = new HashMap();
                    // Packages for all customers on an MSP setup look up uploaded files with no
                    // customer filter; all others are filtered by customerId.
                    if (CustomerInfoUtil.getInstance().isMSP() && isForAllCust) {
                        fileList = getUploadedFileList(packageId, null);
                    } else {
                        fileList = getUploadedFileList(packageId, customerId);
                    }
                    Iterator iter = fileList.entrySet().iterator();
                    while (iter.hasNext()) {
                        Map.Entry entry = (Map.Entry) iter.next();
                        Integer type = (Integer) entry.getKey();
                        // Only the first entry of the type 1 list is used as the uninstall script.
                        if (type == 1) {                                                            // if File is of Type 1 (ie. Uninstall Script File)
                            ArrayList uninstallList = (ArrayList) entry.getValue();
                            HashMap uninstallMap = (HashMap) uninstallList.get(0);
                            Long uninstallScriptFileId = (Long) uninstallMap.get("fileID");
                            DataObject dObj = null;
                            DataObject dObject = getDCFileDetails(uninstallScriptFileId);
                            uninstallScriptFilObj.put("fileID", uninstallScriptFileId);
                            uninstallScriptFilObj.put("fileName", (String) dObject.getFirstValue("DCFiles", "FILE_NAME"));
                        } else {
                            packageMap.put("uploadedFile", entry.getValue());
                        }
                    }
                }
                ArrayList filePathList = getUninstallFilePathList(packageId);
                macProperties.put("uninstallDetails", filePathList);

                // The uninstall script entry is added only when an uninstall script file was found
                // among the uploads.
                if (uninstallScriptFilObj.size() > 0) {
                    macProperties.put("uninstallScriptFile", uninstallScriptFilObj);
                }

                packageMap.put("macProperties", macProperties);
            }

            if (osPlatform == 1) { //TO DO for other platform
                // TIMEOUTVALUE is held in milliseconds and is divided down to whole hours with
                // integer division, so any remainder is dropped. For example, 5400000 ms gives 1,
                // and anything under 3600000 ms gives 0.
                Long timeoutValueinHours = (Long) swPackageDO.getFirstValue("SWPackage", "TIMEOUTVALUE") / (3600000);
                packageMap.put("timeOut", timeoutValueinHours.toString());
                int architecture = (Integer) swPackageDO.getFirstValue("SWPackage", "ARCHITECTURE");
                packageMap.put("architecture", PackageUtil.getPackageArchiString(architecture));
                //rootPath - common for all sourceOptions
                if (packageRepOption == 0) {
                    packageMap.put("rootPath", swPackageDO.getFirstValue("SWPackage", "ROOT_PATH"));
                }
                if (packageRepOption == 1) {                                                        // if package created from File upload
                    //rootName - need to check for customer -> customerId and isScopedTech for all customers etc... -> UploadFile Check
                    Map fileList = new HashMap();
                    if (CustomerInfoUtil.getInstance().isMSP() && isForAllCust) {
                        fileList = getUploadedFileList(packageId, null);
                    } else {
                        fileList = getUploadedFileList(packageId, customerId);
                    }
                    Iterator iter = fileList.entrySet().iterator();
                    while (iter.hasNext()) {
                        Map.Entry entry = (Map.Entry) iter.next();
                        Integer type = (Integer) entry.getKey();
                        // For this platform only the type 0 entry is reported, and other file
                        // types are ignored.
                        if (type == 0) {                                                            // if File is of Type 0 (ie. Main Installer File)
                            packageMap.put("uploadedFile", entry.getValue());
                        }
                    }
                }

                Row settingsRow = swPackageDO.getRow("SWPackageSettings");
                // Both the table size and the row are checked before reading settings, so a
                // package with no settings row gets none of the msi or exe keys.
                if (swPackageDO.size("SWPackageSettings") > 0 && settingsRow != null) {
                    if (packageType == 1) {                                                             // package created from msi
                        Hashtable msiProperties = new Hashtable();
                        packageMap.put("enableLogging", settingsRow.get("ENABLE_LOGGING"));
                        msiProperties.put("msiDisableAddOrRemove", settingsRow.get("DISABLE_ADDREMOVE_UNINST"));
                        msiProperties.put("installationProperties", installCommand);
                        msiProperties.put("uninstallationProperties", uninstallCommand);
                        Row msiTransformRow = swPackageDO.getRow("SWPackageTransforms");
                        // The transform file name defaults to an empty string when the package has
                        // no transform row.
                        String transformFile = "";
                        if (swPackageDO.size("SWPackageTransforms") > 0 && msiTransformRow != null) {
                            transformFile = msiTransformRow.get("TRANSFORMS_FILE").toString();
                        }
                        msiProperties.put("mstFileName", transformFile);
                        msiProperties.put("msiFileName", swPackageDO.getFirstValue("SWPackage", "PACKAGE_PATH"));
                        packageMap.put("msiProperties", msiProperties);
                    } else if (packageType == 2) {                                                      // if package created from exe
                        packageMap.put("exitCode", (settingsRow.get("INSTALL_MUL_EXIT_CODES")));
                        Hashtable exeProperties = new Hashtable();
                        exeProperties.put("installationCommand", installCommand);
                        exeProperties.put("uninstallationCommand", uninstallCommand);
                        packageMap.put("exeProperties", exeProperties);
                    }
                }
                //pre-Install, post-Install, pre-Uninstall, post-Uninstall
                SWPrePostPackageHandler prePosthandler = SWPrePostPackageHandler.getInstance();
                // This sort must run before the four builders below, because each one walks the
                // SWPkgPrePostConfigRel rows in their current order. Sorting by
                // ORDER_OF_DEPLOYMENT makes every list come out in that order.
                swPackageDO.sortRows("SWPkgPrePostConfigRel", new SortColumn[]{ new SortColumn(Column.getColumn("SWPkgPrePostConfigRel", "ORDER_OF_DEPLOYMENT"), true) });
                ArrayList preInsConfigList;
                // The arguments 1 to 4 pick pre-install, post-install, pre-uninstall and
                // post-uninstall, matching the comment above. When SWPkgToFilterExpRel is in the
                // data object, every phase uses the filter-based builder instead of the plain
                // config builder.
                if (swPackageDO.containsTable("SWPkgToFilterExpRel")) {
                    preInsConfigList = prePosthandler.constructFilterArrayFromDO(1, swPackageDO);
                } else {
                    preInsConfigList = prePosthandler.constructConfigArrayFromDO(1, swPackageDO);
                }
                packageMap.put("preInstallConfigs", preInsConfigList);

                ArrayList postInsConfigList;
                if (swPackageDO.containsTable("SWPkgToFilterExpRel")) {
                    postInsConfigList = prePosthandler.constructFilterArrayFromDO(2, swPackageDO);
                } else {
                    postInsConfigList = prePosthandler.constructConfigArrayFromDO(2, swPackageDO);
                }
                packageMap.put("postInstallConfigs", postInsConfigList);

                ArrayList preUninstallConfigList;
                if (swPackageDO.containsTable("SWPkgToFilterExpRel")) {
                    preUninstallConfigList = prePosthandler.constructFilterArrayFromDO(3, swPackageDO);
                } else {
                    preUninstallConfigList = prePosthandler.constructConfigArrayFromDO(3, swPackageDO);
                }
                packageMap.put("preUninstallConfigs", preUninstallConfigList);

                ArrayList postUninstallConfigList;
                if (swPackageDO.containsTable("SWPkgToFilterExpRel")) {
                    postUninstallConfigList = prePosthandler.constructFilterArrayFromDO(4, swPackageDO);
                } else {
                    postUninstallConfigList = prePosthandler.constructConfigArrayFromDO(4, swPackageDO);
                }
                packageMap.put("postUninstallConfigs", postUninstallConfigList);
            }
            // isCreatedFromTemplates
            String uploadedFileStr = "";
            // Template packages also skip the customer filter here, unlike the uploaded file
            // lookups above, which check only MSP and all-customers.
            if (isCreatedFromTemplate || (CustomerInfoUtil.getInstance().isMSP() && isForAllCust)) {
                uploadedFileStr = getUploadedFileNamesAsStr(packageId, rootPath, null);
            } else {
                uploadedFileStr = getUploadedFileNamesAsStr(packageId, rootPath, customerId);
            }
            packageMap.put("uploadedFileNames", uploadedFileStr);

            //userCandeleteorModify // isUserHavingPermission
            boolean isUserCandeleteorModify = swPackageHandler.isUserHavingPermission(dcUser.getUserID(), packageId);
            packageMap.put("userCandeleteorModify", isUserCandeleteorModify);
            //archiving
            boolean isPkgArchived = false;
            Integer pkgState = (Integer) com.adventnet.sym.server.util.DBUtil.getValueFromDB("SWPackage", "PACKAGE_ID", packageId, "PACKAGE_STATE");
            // A missing state counts as not archived; only state 1 marks the package as archived.
            if ((pkgState != null) && (pkgState == 1)) {
                isPkgArchived = true;
            }
            packageMap.put("isPkgArchived", isPkgArchived);

        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while Populating the software package details..", e);
        }
        return packageMap;
    }

    /**
     * Returns the UNINSTALL_FILE_PATH values for the package, or whatever was collected before an
     * error, which is only logged.
     */
    private static ArrayList getUploadedFilePathList(Long packId) {
        ArrayList fileList = new ArrayList();
        try {
            Criteria criteria = new Criteria(Column.getColumn("SWUninstallFiles", "PACKAGE_ID"), packId, 0);
            DataObject datObj = SyMUtil.getPersistence().get("SWUninstallFiles", criteria);
            Iterator iter = datObj.getRows("SWUninstallFiles", criteria);
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                String relativFilePath = (String) row.get("UNINSTALL_FILE_PATH");
                fileList.add(relativFilePath);
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occurred getting uploaded file list", e);
        }
        return fileList;
    }

    /**
     * Builds the collection and config rows for a package's pre and post activities, creating a
     * collection or updating the existing one when isModify is set. It returns an empty data
     * object when there is nothing to save, and any exception reaches the caller.
     */
    public static DataObject populatePrePostConfigData(Long userId, Row packageRow, com.adventnet.sym.server.swpackage.Package swPackage, Long customerId, Long sourceCustId, boolean isModify) throws Exception {
        DataObject collectionConfigDO = null;
        SWPrePostPackageHandler prePostHandler = SWPrePostPackageHandler.getInstance();
        try {
            collectionConfigDO = SyMUtil.getPersistence().constructDataObject(); //DO for collection and config

            //Prepare createCollnDO
            boolean isCreatedFromTemplate = (Boolean) packageRow.get("IS_CREATED_FROM_TEMPLATE");
            DataObject collectionDO = createPrePostCollectionDO(swPackage, customerId, isCreatedFromTemplate);

            //construct the list of configurationDO
            ArrayList configurationArraylist = constructConfigDataDOList(userId, packageRow, swPackage, customerId);
            //config list
            List configDOList = null;
            DataObject swPkgToconfigdataDO = null;
            //get List DO
            HashMap map = (HashMap) configurationArraylist.get(0);
            configDOList = (List) map.get("configDOList");
            swPkgToconfigdataDO = (DataObject) map.get("configdataDO");

            // A new package with no pre or post activities returns an empty data object, so no
            // collection is created for it.
            if(!isModify && (configDOList.size() == 0)) {
                logger.log(Level.INFO, "No Pre Post Activities are added");
                return collectionConfigDO;
            }
            Properties collProps = PackageUtil.getDefaultCollnProps(userId);
            collProps.put("collectionDO", collectionDO);
            collProps.put("configDOList", configDOList);
            collProps = setConfigSpecificProps(collProps, configDOList);
            collProps.put("isConfigApi", true);
            collProps.put("clonedConfig" , swPackage.isCloned);
            if (sourceCustId != null) {
                collProps.put("sourceCustId", sourceCustId);
            }
            Long collectionID = 0L;
            if (isModify) {
                Long packageId = (Long) packageRow.get("PACKAGE_ID");
                collectionID = prePostHandler.getCollectionIdFromPkgId(packageId);
                // A collection id of 0 means the package has no collection yet. In that case,
                // modification with no configs returns empty; otherwise it falls through and
                // creates a collection exactly as for a new package.
                if (collectionID != 0) {
                    logger.log(Level.INFO, "Pre Post Activities while modification, Collection id : ", collectionID);
                    collProps.put("collectionId", collectionID);
                    collProps.put("isModified", true);
                    collProps.put("time", SyMUtil.getCurrentTime());
                } else {
                    if (collectionID == 0 && configDOList.size() == 0) {
                        logger.log(Level.INFO, "No Pre Post Activities are added while modification");
                        return collectionConfigDO;
                    }
                }
            }

            ConfigRequestHandler crh = new ConfigRequestHandler();
            logger.log(Level.INFO, "ConfigRequestHandling begins- pre handling->persist->post handling for configs");
            // Request type 4 updates the existing collection and only refreshes the config data
            // ids. Request type 2 creates the collection, and only this path adds the row linking
            // the package to it.
            if (isModify && (collectionID != 0)) {
                collProps = crh.handleRequest(4, collProps);
                swPkgToconfigdataDO = prePostHandler.setConfigDataId(collProps, swPkgToconfigdataDO);
            } else {
                collProps = crh.handleRequest(2, collProps);
                Row swpkgToCollnRel = prePostHandler.setswPkgPrePostCollnRow(collProps, packageRow);
                collectionConfigDO.addRow(swpkgToCollnRel);
            }

            logger.log(Level.INFO, "ConfigRequestHandling successfully completed for configs");
            // The package-to-config data rows are appended on both the create and the modify path.
            collectionConfigDO.append(swPkgToconfigdataDO);
        } catch (Exception e) {
            throw e;
        }
        return collectionConfigDO;
    }

    /**
     * Assembles, without persisting, the collection rows for a package's pre and post activities.
     */
    private static DataObject createPrePostCollectionDO(com.adventnet.sym.server.swpackage.Package swPackage, Long customerID, boolean isCreatedFromtemplate) throws SyMException {
        String description = "Package Collection";
        String pkgCollnName = "Package_" + swPackage.getName();
        // The collection name is capped at 100 characters. For example, a 112-character package
        // name gives "Package_" plus 112 characters, and only the first 100 are kept.
        if (pkgCollnName.length() > 100) {
            pkgCollnName = pkgCollnName.substring(0, 100);
        }
        // One timestamp is shared by the creation, modified, update and version fields, so they
        // all agree.
        long time = System.currentTimeMillis();
        //creating the data objects
        //Row for Collection table
        Row collectionRow = new Row("Collection");
        collectionRow.set("COLLECTION_NAME", pkgCollnName);
        collectionRow.set("CREATION_TIME", new Long(time));
        collectionRow.set("MODIFIED_TIME", new Long(time));
        collectionRow.set("IS_SINGLE_CONFIG", Boolean.FALSE);
        collectionRow.set("DESCRIPTION", description);
        collectionRow.set("COLLECTION_TYPE", Integer.valueOf(2));
        collectionRow.set("PLATFORM_ID", Integer.valueOf(1));
        collectionRow.set("IS_CONFIG_COLLECTION", Boolean.TRUE);
        collectionRow.set("SHOW_IN_VIEW", Boolean.FALSE);
        collectionRow.set("DB_UPDATED_TIME", new Long(time));
        logger.log(Level.FINEST, "Collection row constructed...");

        //Entry for CollectionStatus table
        Row collectionStatus = new Row("CollectionStatus");
        // Every child row copies COLLECTION_ID from the collection row built above, so they all
        // refer to the same collection when the data object is persisted together.
        collectionStatus.set("COLLECTION_ID", collectionRow.get("COLLECTION_ID"));
        collectionStatus.set("STATUS", Integer.valueOf(2));
        collectionStatus.set("DB_UPDATED_TIME", new Long(time));
        logger.log(Level.FINEST, "CollectionStatus row constructed...");

        //Entry for CollnVersion table
        Row collnVersionData = new Row("CollectionVersion");
        collnVersionData.set("COLLECTION_ID", collectionRow.get("COLLECTION_ID"));
        // The version is the creation time in whole seconds, cast to int. For example,
        // 1700000000123 ms gives 1700000000. The cast keeps only the low 32 bits of the long.
        collnVersionData.set("VERSION", new Integer((int) (time / 1000)));
        collnVersionData.set("TARGET_VERSION", new Integer((int) (time / 1000)));
        logger.log(Level.INFO, "DBG:: CollectionVersion row constructed!");

        //Entry for the CollSchExecution Table
        Row schExecutionRow = new Row("CollSchExecution");
        schExecutionRow.set("COLLECTION_ID", collectionRow.get("COLLECTION_ID"));
        schExecutionRow.set("SCHEDULE_ENABLE", new Integer(1));
        schExecutionRow.set("EXECUTION_OPTION", new Integer(3));

        //Entry for the CollnActivePeriod Table
        Row activePeriodRow = new Row("CollnActivePeriod");
        activePeriodRow.set("COLLECTION_ID", collectionRow.get("COLLECTION_ID"));

        //Entry for CollnToCustomerRel table
        Row collnToCustomer = new Row("CollnToCustomerRel");
        // The customer relation is filled only for a real customer id: not null, not -1, and not a
        // template package.
        if (customerID != null && !isCreatedFromtemplate && customerID.longValue() != -1L) {                                                      // to avoid collnToCustomerRel table for template configs and tech-scoped configs
            collnToCustomer.set("COLLECTION_ID", collectionRow.get("COLLECTION_ID"));
            collnToCustomer.set("CUSTOMER_ID", new Long(customerID));
            collnToCustomer.set("DB_UPDATED_TIME", new Long(time));
            logger.log(Level.FINEST, "CollnToCustomerRel row constructed...");
        }

        //Entry for the table CollectionRWStatus
        boolean isRWapplicable = ConfigUtil.getRWApplicableStatus(1901);
        Row collnRWStatusRow = new Row("CollectionRWStatus");
        collnRWStatusRow.set("COLLECTION_ID", collectionRow.get("COLLECTION_ID"));
        collnRWStatusRow.set("IS_REPWINDOW_ENABLED", isRWapplicable);
        //Entry for CollectionRetry table
        Row collectionRetry = new Row("CollectionRetry");
        collectionRetry.set("COLLECTION_ID", collectionRow.get("COLLECTION_ID"));
        collectionRetry.set("ENABLE_RETRY", Boolean.FALSE);
        collectionRetry.set("NO_OF_RETRIES", Integer.valueOf(1));
        collectionRetry.set("REFRESH_MIN_RETRY", Integer.valueOf(0));
        collectionRetry.set("LOGON_STARTUP_MIN_RETRY", Integer.valueOf(1));
        try {
            DataObject collectionDO = DataAccess.constructDataObject();
            collectionDO.addRow(collectionRow);
            collectionDO.addRow(collectionStatus);
            collectionDO.addRow(collnVersionData);
            collectionDO.addRow(schExecutionRow);
            collectionDO.addRow(activePeriodRow);
            collectionDO.addRow(collnRWStatusRow);
            collectionDO.addRow(collectionRetry);
            // This condition must stay identical to the one above, so that the relation row is
            // added only when it was filled.
            if (customerID != null && !isCreatedFromtemplate && customerID.longValue() != -1L) {                                                      // to avoid collnToCustomerRel table for template configs and tech-scoped configs
                collectionDO.addRow(collnToCustomer);
            }
            return collectionDO;
        } catch (DataAccessException ex) {
            logger.log(Level.WARNING, "Caught exception while constructing Collection instance.", ex);
            throw new SyMException(1001, ex);
        }
    }
    
}
