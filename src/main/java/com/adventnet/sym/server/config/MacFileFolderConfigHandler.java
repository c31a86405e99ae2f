/*
 * Marks Mac file and folder configuration collections and, after the base handler persists them,
 * moves files uploaded through the config API into a folder tree per collection. Each persist
 * variant calls the superclass persist, then runs saveUploadedFilesNew when "isConfigApi" is
 * Boolean true. That method walks the "configDOList" data objects and, for entries with config id
 * 416, builds one destination path per file mapping row and passes it to
 * moveUploadedFileToCollectionSpecificDir. The deploy variants persist first, so files are in
 * place before super.deployCollection runs. Deletion removes the collection's folder, which sits
 * beside the collection metadata directory and is named by the collection id.
 */
package com.adventnet.sym.server.config;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.util.DCEventLogUtil;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.v1.model.ConfigCollection;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MacFileFolderConfigHandler extends ConfigHandler implements ConfigExtnOperations {

    String className = MacFileFolderConfigHandler.class.getName();
    private Logger logger = Logger.getLogger("ConfigLogger");
    
    private DCEventLogUtil dcEventLogutil = null;
    /**
     * Private, so instances come only from getInstance.
     */
    private MacFileFolderConfigHandler() {
        dcEventLogutil = new DCEventLogUtil();
    }

    /**
     * Each call builds a fresh handler with its own DCEventLogUtil, so callers share no instance
     * state.
     */
    public static synchronized MacFileFolderConfigHandler getInstance() {
        return new MacFileFolderConfigHandler();
    }

    /**
     * Returns false when the key is absent. A value that is present but not a Boolean throws
     * ClassCastException.
     */
    public boolean isMacFileFolderConfig(Properties prop) {
        boolean returnType = false;
        Boolean isSwConfig = (Boolean) prop.get("isMacFileFolderConfig");
        if (isSwConfig != null) {
            returnType = isSwConfig.booleanValue();
        }
        return returnType;
    }
    
    @Override
    public Properties constructSingleConfigProps(ConfigCollection collnObject, String action, Long loginId) throws DCAPIException{
        Properties collectionProps = super.constructSingleConfigProps(collnObject, action, loginId);
        // Stored as a Boolean so isMacFileFolderConfig can read it back with its cast.
        collectionProps.put("isMacFileFolderConfig", true);
        return collectionProps;
    }

    /**
     * Uploaded files are moved only when doPrePostHandling is true and "isConfigApi" is Boolean
     * true. Errors from the super call or from saveUploadedFilesNew are rethrown as
     * SyMException.
     */
    public Properties persistModifiedCollection(Properties collectionProps, boolean doPrePostHandling) throws SyMException {
        try {
            collectionProps = super.persistModifiedCollection(collectionProps);
            // The null check comes before the cast, so a missing "isConfigApi" only skips the
            // move. A non-Boolean value throws ClassCastException, which the catch below wraps as
            // SyMException code 1002.
            if (doPrePostHandling && collectionProps.get("isConfigApi") != null && (Boolean) collectionProps.get("isConfigApi")) {
                saveUploadedFilesNew(collectionProps);
            }
            return collectionProps;
        } catch (Exception ex) {
            logger.log(Level.WARNING, className + " Exception occured while updating the collection in DB: " + collectionProps, ex);
            throw new SyMException(1002, ex.getMessage(), ex);
        }
    }
    /**
     * Unlike the two-argument form, this override tries the file move whenever "isConfigApi" is
     * true.
     */
    @Override
    public Properties persistModifiedCollection(Properties collectionProps) throws SyMException {
        try {
            collectionProps = super.persistModifiedCollection(collectionProps);
            if (collectionProps.get("isConfigApi") != null && (Boolean) collectionProps.get("isConfigApi")) {
                saveUploadedFilesNew(collectionProps);
            }
            return collectionProps;
        } catch (Exception ex) {
            logger.log(Level.WARNING, className + " Exception occured while updating the collection in DB: " + collectionProps, ex);
            throw new SyMException(1002, ex.getMessage(), ex);
        }
    }
    public Properties persistCollection(Properties collectionProps, boolean doPostHandling) throws SyMException {
        try {
            // The superclass persist runs first, so saveUploadedFilesNew sees the "collectionId",
            // "collectionDO" and "configDOList" entries in the returned properties.
            collectionProps = super.persistCollection(collectionProps);
            if (doPostHandling && collectionProps.get("isConfigApi") != null && (Boolean) collectionProps.get("isConfigApi")) {
                saveUploadedFilesNew(collectionProps);
            }
            return collectionProps;
        } catch (Exception ex) {
            logger.log(Level.WARNING, className + " Exception occured while updating the collection in DB: " + collectionProps, ex);
            throw new SyMException(1002, ex.getMessage(), ex);
        }
    }
    
    /**
     * Same flow as the flagged overload with post-handling always on.
     */
    @Override
    public Properties persistCollection(Properties collectionProps) throws SyMException {
        try {
            collectionProps = super.persistCollection(collectionProps);
            if (collectionProps.get("isConfigApi") != null && (Boolean) collectionProps.get("isConfigApi")) {
                saveUploadedFilesNew(collectionProps);
            }
            return collectionProps;
        } catch (Exception ex) {
            logger.log(Level.WARNING, className + " Exception occured while updating the collection in DB: " + collectionProps, ex);
            throw new SyMException(1002, ex.getMessage(), ex);
        }
    }

    @Override
    public Properties persistAndDeployCollection(Properties collectionProps) throws SyMException {
        // Dispatches to this class's persistCollection override, so uploaded files are moved
        // before the superclass deploys.
        collectionProps = persistCollection(collectionProps);
        collectionProps = super.deployCollection(collectionProps);
        return collectionProps;
    }

    @Override
    public Properties persistAndDeployModifiedCollection(Properties collectionProps) throws SyMException {
        collectionProps.put("generateMetaData", "false"); //meta data is generated during deploy, after the uploaded files are saved
        collectionProps = persistModifiedCollection(collectionProps);
        // The same Properties object is modified in place. If persistModifiedCollection throws,
        // the caller's properties keep "generateMetaData" set to "false".
        collectionProps.put("generateMetaData", "true");
        collectionProps = super.deployCollection(collectionProps);
        return collectionProps;
    }

    @Override
    public Properties deleteCollection(Long collectionId) throws SyMException {
        // The superclass deletion runs first. A failure while removing the folder is only printed,
        // so the deletion result is still returned.
        Properties props = super.deleteCollection(collectionId);
        try {
            
            // The customer id comes from the current context here, while saveUploadedFilesNew
            // reads it from the collection data object.
            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            String desCollnDir = DCMetaDataUtil.getInstance().getCollnDirFullPath(customerId, collectionId);
            String desparentDir = new File(desCollnDir).getParent();
            // For a collection directory ".../P/D" the folder removed is ".../P/<collectionId>",
            // the same root that moveFileFolderUploadedFiles writes under.
            String destnFolderPath = desparentDir + File.separator + collectionId;
            ApiFactory.getFileAccessAPI().deleteDirectory(destnFolderPath);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return props;
    }

    public Properties persistCollectionPostHandling(Properties collectionProps) {
        try {
            if (collectionProps.get("isConfigApi") != null && (Boolean) collectionProps.get("isConfigApi")) {
                saveUploadedFilesNew(collectionProps);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, className + " Exception occured while uploading files: " + collectionProps, ex);
            // saveUploadedFilesNew throws only RuntimeException, so this rethrow compiles without
            // a throws clause.
            throw ex;
        }
        return collectionProps;
    }

    public Properties persistModifiedCollectionPreHandling(Properties collectionProps) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Same post-handling as persistCollectionPostHandling, for modified collections.
     */
    public Properties persistModifiedCollectionPostHandling(Properties collectionProps) {
        try {
            if (collectionProps.get("isConfigApi") != null && (Boolean) collectionProps.get("isConfigApi")) {
                saveUploadedFilesNew(collectionProps);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, className + " Exception occured while uploading files: " + collectionProps, ex);
            throw ex;
        }
        return collectionProps;
    }
    /**
     * Removes the same folder as deleteCollection but does not call the superclass deletion, and
     * it swallows errors the same way.
     */
    public void deleteCollectionPostHandling(Long collectionId) {
        try {
            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            String desCollnDir = DCMetaDataUtil.getInstance().getCollnDirFullPath(customerId, collectionId);
            String desparentDir = new File(desCollnDir).getParent();
            String destnFolderPath = desparentDir + File.separator + collectionId;
            ApiFactory.getFileAccessAPI().deleteDirectory(destnFolderPath);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Treats the collection as a clone when either "clonedConfig" or "isTemplateClone" is Boolean
     * true. A missing "configDOList" or "collectionDO" causes an exception that is logged and
     * rethrown.
     */
    private void saveUploadedFilesNew(Properties collProps) {
        try {
            Boolean isClone = false;
            // Each flag counts only when it is present and Boolean true. Either one alone marks
            // the save as a clone.
            if ((collProps.get("clonedConfig") != null && (Boolean) collProps.get("clonedConfig")) || (collProps.get("isTemplateClone") != null && (Boolean) collProps.get("isTemplateClone"))) {
                isClone = true;
            }
            // Each element is expected to be a DataObject that holds one configuration entry.
            List configDO = (List) collProps.get("configDOList");
            // A missing "collectionId" becomes the string "null". Long.valueOf then throws
            // NumberFormatException when a config 416 row is processed.
            String collectionId = String.valueOf(collProps.get("collectionId"));
            DataObject collectionDO = (DataObject) collProps.get("collectionDO");
            // Takes the customer from the first CollnToCustomerRel row of the collection data
            // object.
            String customerId = String.valueOf(collectionDO.getFirstValue("CollnToCustomerRel", "CUSTOMER_ID"));
            DataObject singleFilterDO;
            for (int i = 0; i < configDO.size(); i++) {
                singleFilterDO = (DataObject) configDO.get(i);
                moveFileFolderUploadedFiles(singleFilterDO, collectionId, customerId, isClone);
            }
        } catch (Exception ex) {
            // Every failure, including a missing list or data object, is wrapped in
            // RuntimeException. The persist methods wrap it again as SyMException 1002.
            logger.log(Level.SEVERE, "Error while creating Certificate Distribution XMLs", ex);
            throw new RuntimeException(ex);
        }
    }
    /**
     * Handles only entries whose CONFIG_ID is 416 and skips all others. Each file mapping row gets
     * its own destination folder below the collection's folder.
     */
    private void moveFileFolderUploadedFiles(DataObject singleFilterDO, String collectionId, String customerId, Boolean isClone) throws Exception{
        String configDataId = String.valueOf(singleFilterDO.getRow("ConfigData").get("CONFIG_DATA_ID"));
        Integer configId = (Integer) singleFilterDO.getRow("ConfigData").get("CONFIG_ID");
        // The Integer is unboxed for the comparison, so a null CONFIG_ID throws
        // NullPointerException.
        if (configId == 416) {
            Iterator dataItemRows = singleFilterDO.getRows("ConfigDataItemDCFilesMapping");
            while (dataItemRows.hasNext()) {
                Row fileMappingRow = (Row) dataItemRows.next();
                String configDataItemId = String.valueOf(fileMappingRow.get("CONFIG_DATA_ITEM_ID"));
                // For collectionId 5, configDataId 7 and configDataItemId 9 this gives "5/7/9/"
                // with the platform separator, ending in a separator.
                String relativeDir = collectionId + File.separator + configDataId + File.separator + configDataItemId + File.separator;
                String desCollnDir = DCMetaDataUtil.getInstance().getCollnDirFullPath(Long.valueOf(customerId), Long.valueOf(collectionId));
                String desparentDir = new File(desCollnDir).getParent();
                // Joining the parent of the collection metadata directory with relativeDir gives
                // ".../P/5/7/9/", which is under the folder that deleteCollection removes.
                String destnFolderPath = desparentDir + File.separator + relativeDir;
                moveUploadedFileToCollectionSpecificDir(singleFilterDO, fileMappingRow, isClone,Long.valueOf(customerId),destnFolderPath);
            }
        }
    }

}
