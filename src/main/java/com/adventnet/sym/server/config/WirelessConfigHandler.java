/*
 * Persists wireless configuration collections through the parent ConfigHandler and then prepares
 * the files that each wireless config data item needs before deployment. After the parent persist
 * step, copyFilesToDeployNew walks every config DataObject in configDOList and acts on each item's
 * WIRELESS_SETTING_ACTION. An imported profile has its uploaded files relocated into the
 * collection's folders. An added or modified profile gets a profile XML: a template is chosen by
 * security type, its placeholder tokens are filled with decoded and escaped values, the result is
 * written to a temporary folder, then an encrypted copy is stored in the item's server folder. The
 * changed rows in the shared config DataObject are then written back through the persistence
 * layer.
 */
package com.adventnet.sym.server.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.util.DCEventLogUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.configurations.ConfigurationUtil;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.v1.model.ConfigCollection;
import com.me.dc.configuration.core.SingleConfigUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.Encoder;
import com.me.ems.framework.common.api.utils.FileAccess;
import com.me.ems.framework.common.api.v1.service.FileService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;

/**
 * Implements ConfigExtnOperations, so besides the persist and deploy overrides it supplies pre and
 * post handling hooks; only the two post-handling hooks do work, and both run the same file step.
 */
public class WirelessConfigHandler extends ConfigHandler implements ConfigExtnOperations {

    /**
     * Used both as the logger name and as a prefix in the warning messages of the persist methods.
     */
    String className = WirelessConfigHandler.class.getName();
    private Logger logger = Logger.getLogger(className);
    private DCEventLogUtil dcEventLogutil = null;
    /**
     * Values of WIRELESS_SETTING_ACTION compared in copyFilesToDeployNew: import (2) relocates
     * files, add (1) and modify (3) build the profile XML, and any other value only persists the
     * config DataObject again.
     */
    private static final int ADD_PROFILE = 1;
    private static final int IMPORT_PROFILE = 2;
    private static final int MODIFY_PROFILE = 3;
    private static final int DELETE_PROFILE = 4;
    private static final int DELETE_ALL_PROFILES = 5;
    /**
     * Template file names are appended to the wireless template directory;
     * createWirelessProfileXML picks one of the three by security type.
     */
    private static final String PERSONAL_FILE = "Wireless-Personal.xml";
    private static final String OPEN_FILE = "Wireless-Open.xml";
    private static final String ENTERPRISE_FILE = "Wireless-Enterprise.xml";
    /**
     * Generated profile files are named prefix + CONFIG_DATA_ITEM_ID + ".xml", so item 42 yields
     * WifiProfile-42.xml.
     */
    private static final String FILENAME_PREFIX = "WifiProfile-";
    /**
     * Placeholder tokens inside the template text; each is substituted with String.replace, which
     * swaps every occurrence, not just the first.
     */
    private static final String PROFILE_NAME_KEY = "MEDC_TEMPLATE_profile_name";
    private static final String AUTO_CONNECT_KEY = "MEDC_TEMPLATE_auto_connect";
    private static final String CONNECT_HIDDEN_KEY = "MEDC_TEMPLATE_connect_hidden";
    private static final String SECURITY_TYPE_KEY = "MEDC_TEMPLATE_security_type";
    private static final String ENCRYPTION_TYPE_KEY = "MEDC_TEMPLATE_encryption_type";
    private static final String PASSWORD_TYPE_KEY = "MEDC_TEMPLATE_password_type";
    private static final String PASSWORD_KEY = "MEDC_TEMPLATE_password";
    private static final String TRUSTEDROOTCA_KEY = "MEDC_TEMPLATE_TrustedRootCA";

    /**
     * The constructor is private, so instances only come from getInstance.
     */
    private WirelessConfigHandler() {
        dcEventLogutil = new DCEventLogUtil();
    }

    /**
     * Builds a fresh handler on every call rather than returning a shared one; synchronized only
     * serialises the construction, and each caller owns its own logger and event-log helper.
     */
    public static synchronized WirelessConfigHandler getInstance() {
        return new WirelessConfigHandler();
    }

    /**
     * Reads the marker put by constructSingleConfigProps; a missing key gives false, and a value
     * that is not a Boolean throws ClassCastException.
     */
    public boolean isWirelessConfig(Properties prop) {
        boolean returnType = false;
        Boolean isWifiConfig = (Boolean) prop.get("isWirelessConfig");
        if (isWifiConfig != null) {
            returnType = isWifiConfig;
        }
        return returnType;
    }

    /**
     * Only single-config collections are built by the parent; otherwise the returned properties
     * hold just the isWirelessConfig marker. isSingleConfig is unboxed, so a null flag throws
     * NullPointerException.
     */
    @Override
    public Properties constructSingleConfigProps(ConfigCollection collnObject, String action, Long loginId) throws DCAPIException {
        Properties collectionProps = new Properties();
        Boolean isSingleConfig = collnObject.isSingleConfig;
        if (isSingleConfig) {
            collectionProps = super.constructSingleConfigProps(collnObject, action, loginId);
        }
        collectionProps.put("isWirelessConfig", true);
        return collectionProps;
    }

    /**
     * The flag lets a caller persist the modified collection without the file step, for example
     * when it runs persistModifiedCollectionPostHandling itself later. Any exception, including a
     * SyMException from the file step, is wrapped again as SyMException code 1002.
     */
    public Properties persistModifiedCollection(Properties collectionProps, boolean doPrePostHandling) throws SyMException {
        try {
            collectionProps = super.persistModifiedCollection(collectionProps);
            if (doPrePostHandling) {
                copyFilesToDeployNew(collectionProps);
            }
            return collectionProps;
        } catch (Exception ex) {
            logger.log(Level.WARNING, className + " Exception occured while updating the collection in DB: " + collectionProps, ex);
            throw new SyMException(1002, ex.getMessage(), ex);
        }
    }

    /**
     * Unlike the two-argument form, this always runs the file step after the parent update, so a
     * file or XML failure makes the whole call fail.
     */
    @Override
    public Properties persistModifiedCollection(Properties collectionProps) throws SyMException {
        try {
            collectionProps = super.persistModifiedCollection(collectionProps);
            copyFilesToDeployNew(collectionProps);
            return collectionProps;
        } catch (Exception ex) {
            logger.log(Level.WARNING, className + " Exception occured while updating the collection in DB: " + collectionProps, ex);
            throw new SyMException(1002, ex.getMessage(), ex);
        }
    }

    /**
     * Same contract as the modified-collection variant: doPostHandling false skips
     * copyFilesToDeployNew, and every exception becomes SyMException code 1002.
     */
    public Properties persistCollection(Properties collectionProps, boolean doPostHandling) throws SyMException {
        try {
            collectionProps = super.persistCollection(collectionProps);
            if (doPostHandling) {
                copyFilesToDeployNew(collectionProps);
            }
            return collectionProps;
        } catch (Exception ex) {
            logger.log(Level.WARNING, className + " Exception occured while updating the collection in DB: " + collectionProps, ex);
            throw new SyMException(1002, ex.getMessage(), ex);
        }
    }

    /**
     * New collections always go through copyFilesToDeployNew right after the parent insert, so
     * stored XML paths exist before any deploy.
     */
    @Override
    public Properties persistCollection(Properties collectionProps) throws SyMException {
        try {
            collectionProps = super.persistCollection(collectionProps);
            copyFilesToDeployNew(collectionProps);
            return collectionProps;
        } catch (Exception ex) {
            logger.log(Level.WARNING, className + " Exception occured while updating the collection in DB: " + collectionProps, ex);
            throw new SyMException(1002, ex.getMessage(), ex);
        }
    }

    /**
     * Calls this class's persistCollection, not the parent's, so the profile XML and file moves
     * are done before the parent's deployCollection runs.
     */
    @Override
    public Properties persistAndDeployCollection(Properties collectionProps) throws SyMException {
        collectionProps = persistCollection(collectionProps);
        collectionProps = super.deployCollection(collectionProps);
        return collectionProps;
    }

    @Override
    public Properties persistAndDeployModifiedCollection(Properties collectionProps) throws SyMException {
        // generateMetaData is "false" while the modified collection and its files are persisted,
        // and set to "true" only for the deploy step; the returned properties keep "true".
        collectionProps.put("generateMetaData", "false");
        collectionProps = persistModifiedCollection(collectionProps);
        collectionProps.put("generateMetaData", "true");
        collectionProps = super.deployCollection(collectionProps);
        return collectionProps;
    }

    /**
     * Expects configDOList, collectionId and a collectionDO holding a CollnToCustomerRel row in
     * collProps. Only config DataObjects that contain the WirelessConfig table and have CONFIG_ID
     * 133 are processed; others are skipped without any update.
     */
    private void copyFilesToDeployNew(Properties collProps) throws SyMException {
        try {
            List configDOList = (List) collProps.get("configDOList");
            Boolean isClone = false;
            // isClone ends true when either clonedConfig or isTemplateClone is Boolean.TRUE; both
            // the outer test and the inner expression give the same result, so it is false
            // otherwise.
            if ((collProps.get("clonedConfig") != null && (Boolean) collProps.get("clonedConfig"))
                    || (collProps.get("isTemplateClone") != null && (Boolean) collProps.get("isTemplateClone"))) {
                isClone = (Boolean.TRUE.equals(collProps.get("clonedConfig")) || Boolean.TRUE.equals(collProps.get("isTemplateClone")));
            }
            // String.valueOf turns a missing collectionId into the text "null", and the later
            // Long.valueOf on it throws NumberFormatException, which the catch rethrows.
            String collectionId = String.valueOf(collProps.get("collectionId"));

            DataObject  collectionDO = (DataObject) collProps.get("collectionDO");
            String customerId = String.valueOf((collectionDO).getFirstValue("CollnToCustomerRel", "CUSTOMER_ID"));
            for (int i = 0; i < configDOList.size(); i++) {
                DataObject configDO = (DataObject) configDOList.get(i);
                Iterator itemItr = configDO.getRows("ConfigDataItem");

                // The ENC_TYPE read below replaces this default before any use; it tells
                // createWirelessProfileXML how the stored passwords must be decoded.
                Integer encType = 8;
                Integer configID = (Integer) configDO.getRow("ConfigData").get("CONFIG_ID");
               
                if(configDO.containsTable(("WirelessConfig")) && (configID.intValue() == 133)) {
                        encType = (Integer) configDO.getFirstValue("WirelessConfig", "ENC_TYPE");
                    while (itemItr.hasNext()) {

                        Row configDataItemRow = (Row) itemItr.next();
                        Long configDataItemID = (Long) configDataItemRow.get("CONFIG_DATA_ITEM_ID");
                        Long configDataID = (Long) configDataItemRow.get("CONFIG_DATA_ID");
                        // Each item gets its own server folder built from customer, collection,
                        // config data and item ids; destFile is this folder plus the file name
                        // with no separator added.
                        String serverFolder = ConfigurationUtil.getInstance().getWirelessConfigCollectionDirectory(Long.valueOf(customerId),Long.valueOf(collectionId),configDataID,configDataItemID);
                        Criteria configDataItemFileCriteria = new Criteria(Column.getColumn("ConfigDataItemDCFilesMapping", "CONFIG_DATA_ITEM_ID"), configDataItemID, QueryConstants.EQUAL);
                        Criteria configDataItemCriteria = new Criteria(Column.getColumn("WirelessSettingsConfig", "CONFIG_DATA_ITEM_ID"), configDataItemID, QueryConstants.EQUAL);
                        Criteria configPropsDataItemCriteria = new Criteria(Column.getColumn("WirelessConfigProps", "CONFIG_DATA_ITEM_ID"), configDataItemID, QueryConstants.EQUAL);
                        // The settings and props rows are matched to the item by
                        // CONFIG_DATA_ITEM_ID. A missing settings row makes the unboxing below
                        // throw NullPointerException, which ends the method through the catch.
                        Row wifiSettConfigRow = configDO.getRow("WirelessSettingsConfig", configDataItemCriteria);
                        Row wifiPropsConfigRow = configDO.getRow("WirelessConfigProps", configPropsDataItemCriteria);

                        int wifi_action = (Integer) wifiSettConfigRow.get("WIRELESS_SETTING_ACTION");
                        
                        // moveWirelessFiles walks every file mapping in the DataObject, not just
                        // this item's, so with three items it runs three times; the override it
                        // calls does nothing once source and destination paths match.
                        if (wifi_action == IMPORT_PROFILE) {
                            moveWirelessFiles(configDO, collectionId ,customerId,isClone,true);
                        } else if ((wifi_action == ADD_PROFILE) || (wifi_action == MODIFY_PROFILE)) {
                            // Without a props row no XML is built, but the DataObject is still
                            // persisted below.
                            if (wifiPropsConfigRow != null) {
                                String certificateFile = (String) wifiPropsConfigRow.get("SECURITY_CERTIFICATE_FILE");
                                // A null certificate value throws here; an empty one skips the
                                // move. A non-empty one is moved through the parent's version of
                                // the move, which does not encrypt.
                                if(!certificateFile.isEmpty()) {
                                   moveWirelessFiles(configDO, collectionId ,customerId,isClone,false);
                                }
                                Properties wifiProfileProps = new Properties();
                                wifiProfileProps.put("WIFI_PROFILE_NAME", wifiSettConfigRow.get("WIFI_PROFILE_NAME"));
                                wifiProfileProps.put("PROFILE_PASSWORD", wifiPropsConfigRow.get("PROFILE_PASSWORD"));
                                wifiProfileProps.put("SECURITY_TYPE", wifiPropsConfigRow.get("SECURITY_TYPE"));
                                wifiProfileProps.put("ENCRYPTION_TYPE", wifiPropsConfigRow.get("ENCRYPTION_TYPE"));
                                 // Looked up after the move above, so when a mapping exists the
                                 // DCFiles location read from configDO replaces the certificate
                                 // path from the props row.
                                 Row fileMappingRow=  configDO.getRow("ConfigDataItemDCFilesMapping", configDataItemFileCriteria);
                                wifiProfileProps.put("SECURITY_CERTIFICATE_FILE", wifiPropsConfigRow.get("SECURITY_CERTIFICATE_FILE"));
                                if(fileMappingRow!= null){
                                   Long fileId = (Long)fileMappingRow.get("FILE_ID");
                                    Row fileRow = configDO.getRow("DCFiles",new Criteria(Column.getColumn("DCFiles", "FILE_ID"), fileId, QueryConstants.EQUAL));
                                    wifiProfileProps.put("SECURITY_CERTIFICATE_FILE", fileRow.get("FILE_SYSTEM_LOCATION"));
                                }
                                wifiProfileProps.put("CERTIFICATE_PASSWORD", wifiPropsConfigRow.get("CERTIFICATE_PASSWORD"));
                                wifiProfileProps.put("AUTO_CONNECT", wifiPropsConfigRow.get("AUTO_CONNECT"));
                                wifiProfileProps.put("CONNECT_HIDDEN", wifiPropsConfigRow.get("CONNECT_HIDDEN"));
                                wifiProfileProps.put("CONFIG_DATA_ITEM_ID", wifiPropsConfigRow.get("CONFIG_DATA_ITEM_ID"));
                                // Carries the value read from WirelessConfig so
                                // createWirelessProfileXML picks the matching decode branch.
                                wifiProfileProps.put("ENC_TYPE", encType);
                                // This returns null when building fails, and new File(null) then
                                // throws. The catch at the end of the method rethrows that, and
                                // every remaining item in every config is skipped.
                                String profile_xml_path = createWirelessProfileXML(wifiProfileProps);
                                File file = new File(profile_xml_path);
                                // The XML keeps its temporary file name, for example
                                // WifiProfile-42.xml, under the item's server folder.
                                String destFile = serverFolder + file.getName();
                                // The plain temp XML is read back, encrypted with type 9 and
                                // written to destFile; then the whole timestamp-named temp folder
                                // holding it is deleted.
                                String fileContent = readStringFromFile(profile_xml_path);
                                String encodedFileContent = ApiFactoryProvider.getCryptoAPI().encrypt(fileContent, Integer.valueOf(9));
                                writeStringToFile(destFile, encodedFileContent);
                                ApiFactory.getFileAccessAPI().deleteDirectory(file.getParent());
                                wifiSettConfigRow.set("PROFILE_XML_FILE_PATH", destFile);
                                String xml_path = (String)wifiSettConfigRow.get("PROFILE_XML_FILE_PATH");
                                // The stored path is cut to start at "client-data", so a path like
                                // X/client-data/1/55/x.xml is saved as client-data/1/55/x.xml; a
                                // path without that segment is kept in full.
                                if(xml_path.contains("client-data")) {
                                   int pos = xml_path.indexOf("client-data");
                                   xml_path = xml_path.substring(pos);
                                   wifiSettConfigRow.set("PROFILE_XML_FILE_PATH",xml_path);
                                }
                                if(xml_path.equals("")) {
                                   wifiSettConfigRow.set("PROFILE_XML_FILE_PATH","");
                                }
                                // Record the new encryption type in the WirelessConfig table
                                if(encType.intValue() != 9 && configDO.containsTable("WirelessConfig")) {
                                   Row wifiActionRow = configDO.getFirstRow("WirelessConfig");
                                   // After the first add or modify ENC_TYPE reads 9, so the next
                                   // build of this config decrypts its passwords in the type-9
                                   // branch of createWirelessProfileXML.
                                   wifiActionRow.set("ENC_TYPE", Integer.valueOf(9));
                                   configDO.updateRow(wifiActionRow);
                                }
                                configDO.updateRow(wifiSettConfigRow);
                            }
                        }
                        // Runs once per item, including items whose action is neither import, add
                        // nor modify, so row changes made by the move helpers are also written
                        // here.
                        SyMUtil.getPersistence().update(configDO);
                    }
                }
            }
        } catch (Exception ex) {
            // Every failure stops here, is logged and is rethrown, so the persist methods that
            // call this fail when the file or XML handling fails.
            logger.log(Level.SEVERE, "Error while creating wireless XMLs - copyFilesToDeployNew", ex);
            throw new SyMException(1002, ex.getMessage(), ex);
        }
    }
    
     /**
      * Builds the destination of each mapped file as the parent of the collection directory plus
      * collectionId/configDataId/itemId/; for collection 55, data 7 and item 9 the appended part
      * is 55/7/9/. encode true uses this class's override, which encrypts files taken from the
      * temp folder; false uses the parent's version.
      */
     private void moveWirelessFiles(DataObject singleFilterDO, String collectionId ,String customerId,Boolean isClone,Boolean encode)throws Exception {
         String configDataId = String.valueOf((singleFilterDO).getRow("ConfigData").get("CONFIG_DATA_ID"));
         Integer configId = (Integer)(singleFilterDO).getRow("ConfigData").get("CONFIG_ID");
         if(configId.intValue() == 133){
              Iterator dataItemRows = (singleFilterDO).getRows("ConfigDataItemDCFilesMapping");
              while(dataItemRows.hasNext()) {
                  Row fileMappingRow=(Row)dataItemRows.next();
                  String relativeDir = collectionId + File.separator + configDataId + File.separator + fileMappingRow.get("CONFIG_DATA_ITEM_ID").toString() + File.separator;
                  String desCollnDir = DCMetaDataUtil.getInstance().getCollnDirFullPath(Long.valueOf(customerId), Long.valueOf(collectionId));
                  String desparentDir = new File(desCollnDir).getParent();
                  String destFilePath = desparentDir + File.separator + relativeDir;
                    if(encode) {
                     moveUploadedFileToCollectionSpecificDir(singleFilterDO, fileMappingRow, isClone, Long.valueOf(customerId), destFilePath);
                    }
                    else {
                     super.moveUploadedFileToCollectionSpecificDir(singleFilterDO, fileMappingRow, isClone, Long.valueOf(customerId), destFilePath);
                    }
              }
         }
         
     }
     
    /**
     * Relocates one uploaded file to destFolder and keeps the DCFiles record and the in-memory
     * rows of configDO in step. Failures are only logged, so copyFilesToDeployNew carries on with
     * the next mapping.
     */
    @Override
    public void moveUploadedFileToCollectionSpecificDir(DataObject configDO, Row fileMappingRow, Boolean isClone, Long customerID, String destFolder) {
        try {
            String tempDir = FileService.dcFileTempFolder;
            FileAccess dcFileAccess = new FileAccess();
            Long fileId = (Long) fileMappingRow.get("FILE_ID");
            // Stays -1 until a clone copy registers a new DCFiles record.
            Long newFileId = -1L;
            DataObject fileDO = dcFileAccess.getFileDetailsDO(fileId, customerID, "Configurations");
            Row dcfilesRow = fileDO.getRow("DCFiles");
            String sourceFilePath = (String) dcfilesRow.get("FILE_SYSTEM_LOCATION");
            String filename = (String) dcfilesRow.get("FILE_NAME");

            // In SaaS mode the client-data parent prefix is cut off, so the stored destination is
            // relative to that directory.
            String destFilePath = destFolder + filename;
            if (CustomerInfoUtil.isSAS) {
                destFilePath = destFilePath.replace(DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator, "");
            }

            // Equal paths mean the file is already in place, which makes repeated calls for the
            // same mapping no-ops; a missing source file is also skipped silently.
            if (!destFilePath.equals(sourceFilePath)) {
                boolean isFileExists = ApiFactory.getFileAccessAPI().isFileExists(sourceFilePath);
                if (isFileExists) {
                    if (isClone && !sourceFilePath.contains(tempDir)) {//When collection is cloned then file should be copied not moved
                        // A clone keeps the source intact: the copy gets its own DCFiles record
                        // and the mapping row is pointed at it.
                        boolean isFileCopied = ApiFactory.getFileAccessAPI().copyFile(sourceFilePath, destFilePath);
                        if (isFileCopied) {
                            newFileId = dcFileAccess.addDCFile(filename, destFilePath, customerID, "Configurations");
                            updateFileMappingRow(fileMappingRow, newFileId);
                            fileMappingRow.set("FILE_ID", newFileId);
                            configDO.updateRow(fileMappingRow);

                            fileDO = dcFileAccess.getFileDetailsDO(newFileId, customerID, "Configurations");
                            // The old DCFiles row in configDO is swapped for the new one, so a
                            // later lookup by the mapping's FILE_ID finds the copy's location.
                            configDO.deleteRow(dcfilesRow);
                            dcfilesRow = fileDO.getRow("DCFiles");
                            configDO.addRow(dcfilesRow);
                        }
                    } else {
                        // The target folder is created first because both branches below write
                        // into it.
                        ApiFactoryProvider.getFileAccessAPI().createDirectory(destFolder);
                        File srcFile = new File(sourceFilePath);
                        File srcParentDir = srcFile.getParentFile();
                        if (sourceFilePath.contains(tempDir)) {
                            //Encoding needs to be done only if the source file is in temp dir
                            String fileContent = readStringFromFile(sourceFilePath);
                            // Uploads in the temp folder are stored encrypted with type 9; files
                            // already elsewhere are copied unchanged in the branch below.
                            String encodedFileContent = ApiFactoryProvider.getCryptoAPI().encrypt(fileContent, Integer.valueOf(9));
                            writeStringToFile(destFilePath, encodedFileContent);

                            //Delete the source file only if it lies inside the temp folder
                            String tempDirPath = ApiFactoryProvider.getFileAccessAPI().getCanonicalPath(FileService.dcFileTempFolder);
                            // Canonical paths are compared, so a source whose path only looks like
                            // it is under the temp folder, for example through "..", is not
                            // deleted.
                            if (srcFile.getCanonicalPath().startsWith(tempDirPath)) {
                                ApiFactoryProvider.getFileAccessAPI().deleteFile(sourceFilePath);
                            }
                        } else {
                            // source file is not in temp dir, so it is copied as is
                            boolean isFileCopied = ApiFactoryProvider.getFileAccessAPI().copyFile(sourceFilePath, destFilePath);

                            // delete the file in collection folder only in non-sas mode after copying to destFilePath
                            if (isFileCopied && !CustomerInfoUtil.isSAS()) {
                                // Outside SaaS mode the original is removed only after a
                                // successful copy and only when its folder lies under the
                                // customer's collection home directory.
                                String sourcePath = srcParentDir.getCanonicalPath();
                                String collectionDir = ApiFactoryProvider.getFileAccessAPI().getCanonicalPath(DCMetaDataUtil.getInstance().getCollnHomeDirFullPath(customerID));
                                if (sourcePath.startsWith(collectionDir)) {
                                    ApiFactoryProvider.getFileAccessAPI().deleteFile(sourceFilePath);
                                }
                            }
                        }

                        // list() returns null when the source folder no longer exists; the
                        // resulting exception is logged by the catch and the DCFiles updates below
                        // are skipped.
                        if (!CustomerInfoUtil.isSAS && srcParentDir.list().length == 0) {
                            // delete the empty source folder only in non-sas mode
                            String sourcePathForDel = srcParentDir.getCanonicalPath();
                            String collectionDirForDel = ApiFactoryProvider.getFileAccessAPI().getCanonicalPath(DCMetaDataUtil.getInstance().getCollnHomeDirFullPath(customerID));
                            String tempDirForDel = ApiFactoryProvider.getFileAccessAPI().getCanonicalPath(tempDir);

                            // Only folders under the collection home or the temp folder are
                            // removed, so an empty folder elsewhere is kept.
                            if ((sourcePathForDel.startsWith(collectionDirForDel)) || (sourcePathForDel.startsWith(tempDirForDel))) {
                                ApiFactoryProvider.getFileAccessAPI().deleteDirectory(srcParentDir.getPath());
                            }

                        }
                        // The original file id is kept; both the stored record and the DCFiles row
                        // in configDO get the new location, and the latter must already be present
                        // in configDO or the set below throws.
                        dcFileAccess.updateFilePath(fileId, destFilePath);
                        Row dcFileRow = configDO.getRow("DCFiles", new Criteria(Column.getColumn("DCFiles", "FILE_ID"), fileId, QueryConstants.EQUAL));
                        dcFileRow.set("FILE_SYSTEM_LOCATION", destFilePath);
                        configDO.updateRow(dcFileRow);

                    }
                }
            }

        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in moveUploadedFileToCollectionSpecificDir", ex);
        }

    }
   
    
         /**
          * Returns the path of the filled XML in a fresh temp folder, or null on any failure,
          * including a missing property, since every exception is caught. The temp folder is named
          * from the current time in milliseconds.
          */
         private String createWirelessProfileXML(Properties wifiProps) {
        try {
            Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            Long currentTime = System.currentTimeMillis();
            String uniqueName = currentTime.toString();
            String profile_name = (String) wifiProps.get("WIFI_PROFILE_NAME");
            boolean auto_connect = (Boolean) wifiProps.get("AUTO_CONNECT");
            boolean connect_hidden = (Boolean) wifiProps.get("CONNECT_HIDDEN");
            String security_type = (String) wifiProps.get("SECURITY_TYPE");
            String encryption_type = (String) wifiProps.get("ENCRYPTION_TYPE");
            String profile_password = (String) wifiProps.get("PROFILE_PASSWORD");
            String certificate_file = (String) wifiProps.get("SECURITY_CERTIFICATE_FILE");
            String certificate_password = (String) wifiProps.get("CERTIFICATE_PASSWORD");
            // Unboxing makes a missing CONFIG_DATA_ITEM_ID, AUTO_CONNECT or CONNECT_HIDDEN throw,
            // which ends in the catch and a null result.
            long dataItemID = (Long) wifiProps.get("CONFIG_DATA_ITEM_ID");
            int encType = (Integer) wifiProps.get("ENC_TYPE");
            // ENC_TYPE 8 or 9 selects the matching decrypt type for both passwords; any other
            // value treats them as base-encoded text for Encoder.convertFromBase.
            if(encType == 8 ){
              profile_password = ApiFactoryProvider.getCryptoAPI().decrypt(profile_password, Integer.valueOf(8));
              certificate_password = ApiFactoryProvider.getCryptoAPI().decrypt(certificate_password, Integer.valueOf(8));
            }
            else if(encType == 9) {
             profile_password = ApiFactoryProvider.getCryptoAPI().decrypt(profile_password, Integer.valueOf(9));
             certificate_password = ApiFactoryProvider.getCryptoAPI().decrypt(certificate_password, Integer.valueOf(9));
            }
            else {
             profile_password = Encoder.convertFromBase(profile_password);
             certificate_password = Encoder.convertFromBase(certificate_password);
            
            }
            String templateFile = "";
            String templateFolder = ConfigurationUtil.getInstance().getWirelessConfigTemplateDirectory();
            String private_key = "";
            // Open uses the open template; WEP and both Personal types share the personal
            // template; both Enterprise types and 802.1x use the enterprise template. Any other
            // value leaves templateFile as the empty string.
            if (security_type.equals("Open")) {
                templateFile = templateFolder + OPEN_FILE;
            } else if (security_type.equals("WEP") || security_type.equals("WPA - Personal") || security_type.equals("WPA2 - Personal")) {
                templateFile = templateFolder + PERSONAL_FILE;
            } else if (security_type.equals("WPA - Enterprise") || security_type.equals("WPA2 - Enterprise") || security_type.equals("802.1x")) {
                templateFile = templateFolder + ENTERPRISE_FILE;
                // The certificate text is extracted only when a path is given and the file exists;
                // otherwise private_key stays empty and the TrustedRootCA token is replaced by
                // nothing.
                if (certificate_file != null && !certificate_file.equals("") && ApiFactory.getFileAccessAPI().isFileExists(certificate_file)) {
                    private_key = SingleConfigUtil.extractWirelessCertificate(certificate_file, certificate_password);
                }
            }

            
            // Replace the special characters
            profile_name = profile_name.replaceAll("&", "&amp;");
            // "&" is escaped before "<" so the ampersand of "&lt;" is not escaped again: "a<b&c"
            // becomes "a&lt;b&amp;c".
            profile_name = profile_name.replaceAll("<", "&lt;");

            profile_password = profile_password.replaceAll("&", "&amp;");
            profile_password = profile_password.replaceAll("<", "&lt;");

            private_key = private_key.replaceAll("&", "&amp;");
            private_key = private_key.replaceAll("<", "&lt;");
            
            // Read through the private reader, which opens files under the template directory
            // straight from disk.
            String profileXML = readStringFromFile(templateFile);
            //Replace All profile name
            profileXML = profileXML.replace(PROFILE_NAME_KEY, profile_name);

            //Replace auto connect
            if (auto_connect) {
                // Auto connect true writes "auto" and false writes "manual"; connect hidden
                // becomes "true" or "false".
                profileXML = profileXML.replace(AUTO_CONNECT_KEY, "auto");
            } else {
                profileXML = profileXML.replace(AUTO_CONNECT_KEY, "manual");
            }

            //Replace connect hidden
            if (connect_hidden) {
                profileXML = profileXML.replace(CONNECT_HIDDEN_KEY, "true");
            } else {
                profileXML = profileXML.replace(CONNECT_HIDDEN_KEY, "false");
            }


            //Replace Security Type and Password
            if (security_type.equals("WEP")) {
                // WEP is written as open authentication with WEP encryption and a networkKey
                // password.
                profileXML = profileXML.replace(SECURITY_TYPE_KEY, "open");
                profileXML = profileXML.replace(ENCRYPTION_TYPE_KEY, "WEP");
                profileXML = profileXML.replace(PASSWORD_TYPE_KEY, "networkKey");
                profileXML = profileXML.replace(PASSWORD_KEY, profile_password);
            } else if (security_type.equals("WPA - Personal") || security_type.equals("WPA2 - Personal")) {
                if (security_type.equals("WPA - Personal")) {
                    // Personal types map to WPAPSK or WPA2PSK, take the stored encryption type
                    // unchanged and use a passPhrase.
                    profileXML = profileXML.replace(SECURITY_TYPE_KEY, "WPAPSK");
                } else {
                    profileXML = profileXML.replace(SECURITY_TYPE_KEY, "WPA2PSK");
                }
                profileXML = profileXML.replace(ENCRYPTION_TYPE_KEY, encryption_type);
                profileXML = profileXML.replace(PASSWORD_TYPE_KEY, "passPhrase");
                profileXML = profileXML.replace(PASSWORD_KEY, profile_password);
            } else if (security_type.equals("WPA - Enterprise") || security_type.equals("WPA2 - Enterprise")) {
                if (security_type.equals("WPA - Enterprise")) {
                    // Enterprise types map to WPA or WPA2 and get the certificate text instead of
                    // a password; the password tokens are not replaced.
                    profileXML = profileXML.replace(SECURITY_TYPE_KEY, "WPA");
                } else {
                    profileXML = profileXML.replace(SECURITY_TYPE_KEY, "WPA2");
                }
                profileXML = profileXML.replace(ENCRYPTION_TYPE_KEY, encryption_type);
                profileXML = profileXML.replace(TRUSTEDROOTCA_KEY, private_key);
            } else if (security_type.equals("802.1x")) {
                // 802.1x is written like WEP (open with WEP encryption) but with the certificate
                // text in place of a password.
                profileXML = profileXML.replace(SECURITY_TYPE_KEY, "open");
                profileXML = profileXML.replace(ENCRYPTION_TYPE_KEY, "WEP");
                profileXML = profileXML.replace(TRUSTEDROOTCA_KEY, private_key);
            }

            // Two builds in the same millisecond get the same folder name; file names still differ
            // by data item id.
            String tmpFolder = ConfigurationUtil.getInstance().getWirelessConfigTmpDirectory(customerID, uniqueName);
            String filename = tmpFolder + FILENAME_PREFIX + dataItemID + ".xml";
            writeStringToFile(filename, profileXML);
            return filename;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Error while creating wireless XMLs", ex);
            return null;
        }
    }
 
    /**
     * Paths without the wifi-config-templates segment go through the file access API. Template
     * paths are read from disk only when their canonical form starts with the template directory;
     * otherwise the stream stays null, the read fails and null is returned.
     */
    private  String readStringFromFile(String filename) {
        InputStream inputStream = null;
        try {
            if(!filename.contains(File.separator + "wifi-config-templates")){
                  inputStream = ApiFactory.getFileAccessAPI().readFile(filename);
            } else if (ApiFactory.getFileAccessAPI().getCanonicalPath(filename).startsWith(ConfigurationUtil.getInstance().getWirelessConfigTemplateDirectory())) {
            //Read directly from disk only if the file is in the template directory
            inputStream = new FileInputStream(filename);
            }
            // IOUtils.toString(InputStream) without a charset decodes with the platform default
            // charset.
            String fileContent = IOUtils.toString(inputStream);
            return fileContent;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Error while creating wireless XMLs", ex);
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ex) {
                    Logger.getLogger(WirelessConfigHandler.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
    }
    
    /**
     * The Boolean is not read; it only selects this overload, which always reads through the file
     * access API and has no template-directory branch.
     */
    public  String readStringFromFile(String filename, Boolean isMigration) {
         InputStream inputStream = null;
        try {
                  inputStream = ApiFactory.getFileAccessAPI().readFile(filename);
            String fileContent = IOUtils.toString(inputStream);
            return fileContent;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Error while creating wireless XMLs", ex);
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ex) {
                    Logger.getLogger(WirelessConfigHandler.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
    }

    /**
     * IOUtils.toInputStream(String) encodes with the platform default charset; failures are logged
     * and reported as false.
     */
    private boolean writeStringToFile(String filename, String filecontent) {
         InputStream inputStream = null;
        try {
            inputStream = IOUtils.toInputStream(filecontent);
            ApiFactory.getFileAccessAPI().writeFile(filename, inputStream);
            return true;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Error while creating wireless XMLs", ex);
            return false;
        }finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ex) {
                    Logger.getLogger(WirelessConfigHandler.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
    }
   
   /**
    * Public twin of the private writer; the Boolean only selects the overload and the behaviour is
    * identical.
    */
   public boolean writeStringToFile(String filename, String filecontent, Boolean isMigration ) {
         InputStream inputStream = null;
        try {
            inputStream = IOUtils.toInputStream(filecontent);
            ApiFactory.getFileAccessAPI().writeFile(filename, inputStream);
            return true;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Error while creating wireless XMLs", ex);
            return false;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ex) {
                    Logger.getLogger(WirelessConfigHandler.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
    }

    /**
     * Runs only the file step, without the parent persist, and returns the same properties object
     * it was given.
     */
    public Properties persistCollectionPostHandling(Properties collectionProps){
           
                try{
                    // A failure of copyFilesToDeployNew is logged here, as the other handlers'
                    // post-handling does, and the properties it was given are returned.
                    copyFilesToDeployNew(collectionProps);
                }
                catch(Exception ex){
                    logger.log(Level.WARNING, className + " Exception occured while uploading files: " + collectionProps,ex);
                    ex.printStackTrace();
                }
    
           return collectionProps;
    }

    /**
     * Pre-handling is not provided; any call throws UnsupportedOperationException.
     */
    public Properties persistModifiedCollectionPreHandling(Properties collectionProps) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Same behaviour as persistCollectionPostHandling: only the file step runs, and its failure is
     * logged rather than thrown.
     */
    public Properties persistModifiedCollectionPostHandling(Properties collectionProps) {
                try{
                    // A failure of copyFilesToDeployNew is logged here, as the other handlers'
                    // post-handling does, and the properties it was given are returned.
                    copyFilesToDeployNew(collectionProps);
                }
                catch(Exception ex){
                    logger.log(Level.WARNING, className + " Exception occured while uploading files: " + collectionProps,ex);
                    ex.printStackTrace();
                }
    
           return collectionProps;
    }

    /**
     * Deleting a collection has no wireless post-handling here; any call throws
     * UnsupportedOperationException.
     */
    public void deleteCollectionPostHandling(Long collectionId) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
