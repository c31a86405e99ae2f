/*
 * Handles configuration collections that carry custom script files, layering file handling and
 * script-log cleanup on top of the generic persist, modify and delete steps inherited from
 * ConfigHandler. After the parent has stored a collection, uploaded dependency files are moved
 * into a collection-and-config-specific server folder, either by the legacy
 * ScriptConfigDependencyFiles path or, when the "isConfigApi" flag is true, by the
 * ConfigDataDCFilesMapping path. The collection Properties object is the shared state: callers
 * must supply "collectionId", "collectionDO" and "configDOList" before the save methods run.
 * Modifying or deleting a collection also clears its stored script logs.
 */
package com.adventnet.sym.server.config;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.configurations.ConfigurationUtil;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.v1.model.ConfigCollection;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CustomScriptConfigHandler extends ConfigHandler implements ConfigExtnOperations {

    /**
     * Prefixed to log messages so entries identify this handler.
     */
    private String className = CustomScriptConfigHandler.class.getName();
    private Logger logger = Logger.getLogger(className);

    /**
     * Returns a fresh instance on every call, so no state is shared between callers through this
     * method.
     */
    public static synchronized CustomScriptConfigHandler getInstance() {
        return new CustomScriptConfigHandler();
    }

    /**
     * For a single configuration the parent builds the properties; otherwise an empty Properties
     * is used. Either way the result is marked as containing a custom script config, which
     * containsCustomScriptConfig reads later without a database lookup.
     */
    @Override
    public Properties constructSingleConfigProps(ConfigCollection collnObject, String action, Long loginId) throws DCAPIException {
        Properties collectionProps = new Properties();
        Boolean isSingleConfig = collnObject.isSingleConfig;
        if(isSingleConfig) {
            collectionProps = super.constructSingleConfigProps(collnObject, action, loginId);
        }
        collectionProps.put("containsCustomScriptConfig",true);
        return collectionProps;
    }

    /**
     * The parent persists first so that the collection id and config DataObjects exist in the
     * properties before files are moved. A non-Boolean "isConfigApi" value fails the cast, and
     * like any other failure here it is logged and rethrown as SyMException code 1002.
     */
    @Override
    public Properties persistCollection(Properties collectionProps) throws SyMException {
        try {
            collectionProps = super.persistCollection(collectionProps);
            if(collectionProps.get("isConfigApi") != null && ((boolean)collectionProps.get("isConfigApi")) == true) {
                saveUploadedFilesNew(collectionProps);
            } else {
                saveUploadedFiles(collectionProps);
            }
            return collectionProps;
        } catch (Exception ex) {
            logger.log(Level.WARNING, className + " Exception occured while updating the collection in DB: " + collectionProps, ex);
            throw new SyMException(1002, ex.getMessage(), ex);
        }
    }

    /**
     * Same order as persistCollection, followed by clearing the collection's script logs, so logs
     * recorded before the modification are discarded. The collection id is read only after the
     * parent call, from the properties it returns.
     */
    @Override
    public Properties persistModifiedCollection(Properties collectionProps) throws SyMException {
        try {
            collectionProps = super.persistModifiedCollection(collectionProps);
            if(collectionProps.get("isConfigApi") != null && ((boolean)collectionProps.get("isConfigApi")) == true) {
                saveUploadedFilesNew(collectionProps);
            } else {
                saveUploadedFiles(collectionProps);
            }
            Long collectionId = (Long) collectionProps.get("collectionId");
            ScriptLogUtil.clearLogs(collectionId);
            return collectionProps;
        } catch (Exception ex) {
            logger.log(Level.WARNING, className + " Exception occured while updating the collection in DB: " + collectionProps, ex);
            throw new SyMException(1002, ex.getMessage(), ex);
        }
    }
    
    /**
     * Prefers the explicit flag set by constructSingleConfigProps; only when it is absent does it
     * ask ConfigUtil whether the stored collection holds config id 121. Without either a flag or a
     * collection id the answer is false.
     */
    public boolean containsCustomScriptConfig(Properties collectionProps) throws SyMException {
        boolean containsCustomScriptConfig = false;
        try {
            if(collectionProps.get("containsCustomScriptConfig") != null) {
                containsCustomScriptConfig = (boolean) collectionProps.get("containsCustomScriptConfig") ;
            } else {
                Long collectionID = (Long) collectionProps.get("collectionId");
                if(collectionID != null){
                    containsCustomScriptConfig = ConfigUtil.isCollectionContainsConfig(collectionID, 121);
                }
            }
            return containsCustomScriptConfig;
        } catch (SyMException ex) {
            throw ex;
        }
    }
    
    /**
     * The parent delete runs first, then collection-specific config files are cleaned up, then
     * script logs are cleared. Only a log-clearing failure is wrapped as SyMException 1002;
     * failures in the first two steps propagate as thrown.
     */
    @Override
        public Properties deleteCollection(Long collectionId) throws SyMException {
        Properties collectionProps=super.deleteCollection(collectionId);
          ConfigHandler.getInstance().CleanupSpecificConfigfiles(collectionId);
            try {
                ScriptLogUtil.clearLogs(collectionId);
            } catch (Exception ex) {
                throw new SyMException(1002, ex.getMessage(), ex);
            }
       
        return collectionProps;
    }

    /**
     * Legacy file handling: for each config with dependency rows it copies the files into the
     * collection folder, rewrites the stored URLs, and removes folder files no row refers to.
     * Failures become RuntimeException, which the persist methods convert and the post-handling
     * methods swallow.
     */
    private void saveUploadedFiles(Properties collProps) {
        try {
            List configDOList = (List) collProps.get("configDOList");
            Long collectionID = (Long) collProps.get("collectionId");
            String serverFolder = " ";
            ArrayList<String> tobeDeletedlist = new ArrayList<String>();
            DataObject collectionDO = (DataObject) collProps.get("collectionDO");
            String customerId = null;
            Long customerID = null;
            // Without a customer relation row, customerID stays null and the folders resolved
            // below are the non-customer variants.
            if (collectionDO.containsTable("CollnToCustomerRel")) {
                customerId = String.valueOf(collectionDO.getFirstValue("CollnToCustomerRel", "CUSTOMER_ID"));
                customerID = Long.valueOf(customerId);
            }
            // The deletion list is shared across all configs and emptied only after the loop, once
            // every config has been saved.
            for (int i = 0; i < configDOList.size(); i++) {
                DataObject configDO = (DataObject) configDOList.get(i);
                Row configRow = configDO.getRow("ConfigData");
                Long configDataID = (Long) configRow.get("CONFIG_DATA_ID");
                if (configDO.containsTable("ScriptConfigDependencyFiles")) {
                    String tempDir = DCMetaDataUtil.getInstance().getDCTempDirectory();
                    serverFolder = ConfigurationUtil.getInstance().getConfigDataCollectionDirectory(collectionID, configDataID);
                    // With a customer, both the temp directory and the destination folder are
                    // replaced by their customer-specific forms.
                    if (customerID != null) {
                        tempDir = DCMetaDataUtil.getInstance().getDCTempDirectory(customerID);
                        serverFolder = ConfigurationUtil.getInstance().getConfigDataCollectionDirectory(customerID, collectionID, configDataID);
                    }
                    String clientDataParentDir = DCMetaDataUtil.getInstance().getClientDataParentDir();
                    Iterator iter = configDO.getRows("ScriptConfigDependencyFiles");
                    while (iter.hasNext()) {
                        Row depFileRow = (Row) iter.next();
                        String sourceFilePath = (String) depFileRow.get("FILE_URL");
                        // A URL that names neither base directory is treated as relative to the
                        // client data parent, e.g. "client-data/7/run.bat" becomes the parent, a
                        // separator, then that string.
                        if(!sourceFilePath.contains(tempDir) && !sourceFilePath.contains(clientDataParentDir)){
                            sourceFilePath = clientDataParentDir+File.separator+sourceFilePath;
                        }
                        // The canonical containment check runs after the prefixing above, so rows
                        // resolving outside both the temp and client data directories are logged
                        // and left untouched.
                        if (!isInsideDirectory(sourceFilePath, tempDir) && !isInsideDirectory(sourceFilePath, clientDataParentDir)) {
                            logger.log(Level.WARNING, "Dependency file path is outside the allowed directories: {0}", sourceFilePath);
                            continue;
                        }
                        File file = new File(sourceFilePath);
                        String filename = file.getName();
                        // The bare file name is appended directly to the folder string; a file
                        // already at its destination skips the copy.
                        String destFilePath = serverFolder + filename;
                        if (!(destFilePath.equals(sourceFilePath))) {
                            // Copy the file into the collection specific directory
                            boolean isFileExists = ApiFactory.getFileAccessAPI().isFileExists(sourceFilePath);
                            if (isFileExists) {
                                boolean isFileCopied = ApiFactory.getFileAccessAPI().copyFile(sourceFilePath, destFilePath);
                                if (isFileCopied) {
                                    depFileRow.set("FILE_URL", destFilePath);
                                    configDO.updateRow(depFileRow);
                                }
                                // Only a successful copy out of the temp directory removes the
                                // source, and outside SAS mode the temp subfolder is removed too
                                // once it is empty.
                                if (isFileCopied && sourceFilePath.contains(tempDir)) {
                                    ApiFactory.getFileAccessAPI().deleteFile(sourceFilePath);
                                    File srcFolderInTemp = new File(file.getParent());
                                    if (!CustomerInfoUtil.isSAS && srcFolderInTemp.list().length == 0) {
                                        ApiFactory.getFileAccessAPI().deleteDirectory(file.getParent());
                                    }
                                }
                            }
                        }
                    }
                    // Second pass over every row, copied or not: the full path is kept for the
                    // usage check, while the stored URL is shortened to its client-data-relative
                    // form.
                    Iterator itera = configDO.getRows("ScriptConfigDependencyFiles");
                    ArrayList<String> urlList = new ArrayList<String>();
                    while (itera.hasNext()) {
                        Row depFileRow = (Row) itera.next();
                        String filePath = (String) depFileRow.get("FILE_URL");
                        urlList.add(filePath);
                        depFileRow.set("FILE_URL", trimClientData(filePath));
                        configDO.updateRow(depFileRow);
                    }
                    // Any file in the folder whose name matches no row's file name, ignoring case,
                    // is queued for deletion; e.g. a folder holding a.ps1 and old.ps1 with rows
                    // pointing only to a.ps1 queues old.ps1.
                    ArrayList<String> fileNames = ApiFactory.getFileAccessAPI().getAllFilesList(serverFolder, null, null);
                    if (!fileNames.isEmpty()) {
                        for (String filename : fileNames) {
                            filename = ApiFactory.getFileAccessAPI().getFileName(filename);
                            boolean fileNeeded = false;
                            for (String filepath : urlList) {
                                if (filename.equalsIgnoreCase(ApiFactory.getFileAccessAPI().getFileName(filepath))) {
                                    fileNeeded = true;
                                    break;
                                }
                            }
                            if (!fileNeeded) {
                                tobeDeletedlist.add(serverFolder + filename);
                            }
                        }
                    }
                    // Persists the rewritten URLs for this config before any queued files are
                    // removed.
                    SyMUtil.getPersistence().update(configDO);
                }
            }
            for (int i = 0; i < tobeDeletedlist.size(); i++) {
                String filetobeDeleted = tobeDeletedlist.get(i);
                ApiFactory.getFileAccessAPI().deleteFile(filetobeDeleted);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Error while creating wireless XMLs", ex);
            throw new RuntimeException(ex);
        }
    }
    
    /**
     * Config API file handling, used when "isConfigApi" is true; each file mapping row is handed
     * to one of two move helpers together with the clone flag and the destination folder.
     */
    private void saveUploadedFilesNew(Properties collProps) {
        try {
            List configDOList = (List) collProps.get("configDOList");
            Long collectionID = (Long) collProps.get("collectionId");
            Boolean isClone = false;
            // Either a cloned config or a template clone counts as a clone; each flag must be a
            // Boolean when present.
            if ((collProps.get("clonedConfig") != null && (boolean)collProps.get("clonedConfig") == true) || (collProps.get("isTemplateClone") != null && (boolean)collProps.get("isTemplateClone") == true ) ) {
                isClone = true;
            }
            String serverFolder = " ";
            DataObject collectionDO = (DataObject) collProps.get("collectionDO");
            String customerId = null;
            Long customerID = null;
            if (collectionDO.containsTable("CollnToCustomerRel")) {
                customerId = String.valueOf(collectionDO.getFirstValue("CollnToCustomerRel", "CUSTOMER_ID"));
                customerID = Long.valueOf(customerId);
            }
            Long sourceCustId = null;
            if(isClone) {
                // The source customer id is read only for clones, parsed from its string form so
                // any numeric type is accepted; otherwise it stays null.
                sourceCustId =  (collProps.get("sourceCustId") != null) ? Long.valueOf(Long.parseLong(collProps.get("sourceCustId").toString())) : null;
            }
            for (int i = 0; i < configDOList.size(); i++) {
                DataObject configDO = (DataObject) configDOList.get(i);
                Row configRow = configDO.getRow("ConfigData");
                Integer ConfigId = (Integer) configRow.get("CONFIG_ID");
                Long configDataID = (Long) configRow.get("CONFIG_DATA_ID");
                // Only configs with file mapping rows and config id 121, 815 or 415 are processed;
                // others are skipped without any folder work.
                if (configDO.containsTable("ConfigDataDCFilesMapping") &&  (ConfigId.intValue()==121 || ConfigId.intValue()==815 || ConfigId.intValue()==415  )) {
                    serverFolder = ConfigurationUtil.getInstance().getConfigDataCollectionDirectory(collectionID, configDataID);
                    if (customerID != null) {
                        serverFolder = ConfigurationUtil.getInstance().getConfigDataCollectionDirectory(customerID, collectionID, configDataID);
                    }
                    Iterator iter = configDO.getRows("ConfigDataDCFilesMapping");
                    while (iter.hasNext()) {
                        Row fileMappingRow = (Row) iter.next();
                        String destFolderName = serverFolder;
                        // The customer-specific helper is used when a customer relation exists;
                        // the all-customer helper is used otherwise.
                        if (customerID != null && sourceCustId != Long.valueOf(-1L)) {
                            moveUploadedFileToCollectionSpecificDir(configDO, fileMappingRow, isClone, customerID, destFolderName);
                        } else {
                            // Parsed again from the string id, so it is null only when the
                            // collection had no customer relation row.
                            Long destCustId = (customerId != null) ? Long.valueOf(customerId) : null;
                            moveUploadedFileToCollnSpecificDirForAllCust(configDO, fileMappingRow, isClone, destFolderName, destCustId);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Error while creating wireless XMLs", ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * Both paths are canonicalised, resolving "." and ".." segments, before comparing. The
     * separator-terminated prefix keeps "/data/temp2/x" from counting as inside "/data/temp". If
     * canonicalisation fails the path is treated as outside, so the caller skips it.
     */
    private boolean isInsideDirectory(String filePath, String baseDir) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String path = new File(filePath).getCanonicalPath();
            String basePrefix = base.endsWith(File.separator) ? base : base + File.separator;
            return path.equals(base) || path.startsWith(basePrefix);
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Cuts at the first "client-data" occurrence, e.g. "/opt/app/client-data/5/a.ps1" becomes
     * "client-data/5/a.ps1"; paths without it are returned unchanged.
     */
    private String trimClientData(String fullPath) {
        if (fullPath.contains("client-data")) {
            fullPath = fullPath.substring(fullPath.indexOf("client-data"));
        }
        return fullPath;
    }

    /**
     * Runs only the file handling, without the parent persist step. Errors are logged and
     * swallowed, and the same properties object is returned either way.
     */
    public Properties persistCollectionPostHandling(Properties collectionProps) {
        try {
            if(collectionProps.get("isConfigApi") != null && ((boolean)collectionProps.get("isConfigApi")) == true) {
                saveUploadedFilesNew(collectionProps);
            } else {
                saveUploadedFiles(collectionProps);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, className + " Exception occured in PersistCollectionPostHandling: " + collectionProps, ex);
            ex.printStackTrace();
        }
        return collectionProps;
    }

    /**
     * Always throws; no pre-handling step is provided.
     */
    public Properties persistModifiedCollectionPreHandling(Properties collectionProps) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Same file handling and log clearing as persistModifiedCollection, but without the parent
     * persist step, and failures are logged instead of rethrown.
     */
    public Properties persistModifiedCollectionPostHandling(Properties collectionProps) {
        try {
             if(collectionProps.get("isConfigApi") != null && ((boolean)collectionProps.get("isConfigApi")) == true) {
                saveUploadedFilesNew(collectionProps);
            } else {
                saveUploadedFiles(collectionProps);
            }
            Long collectionId = (Long) collectionProps.get("collectionId");
            ScriptLogUtil.clearLogs(collectionId);
        } catch (Exception ex) {
            logger.log(Level.WARNING, className + " Exception occured while updating the collection in DB: " + collectionProps, ex);
            ex.printStackTrace();
        }
        return collectionProps;
    }

    /**
     * Only the script logs are cleared here; the file cleanup done in deleteCollection is not
     * repeated, and failures are logged, not rethrown.
     */
    public void deleteCollectionPostHandling(Long collectionId) {
        try {
            ScriptLogUtil.clearLogs(collectionId);
        } catch (Exception ex) {
            logger.log(Level.WARNING, className + " Exception occured while updating the collection in DB: " + collectionId, ex);
            ex.printStackTrace();
        }
    }
}
