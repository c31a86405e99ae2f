/*
 * Extends the generic configuration persistence with handling for uploaded registry files. After
 * the base class saves or updates a collection, the files each configuration refers to are moved
 * into that collection's own directory. The "isConfigApi" flag in the collection Properties picks
 * one of two paths. The first path (saveUploadedFiles, moveRegFilesFromTemp) copies files named by
 * RegConfigImportFile rows, rewrites their stored FILE_LOCATION and removes files and directories
 * the previous configuration no longer uses. The second path (saveUploadedFilesNew,
 * moveRegistryFiles) hands each ConfigDataItemDCFilesMapping row to per-file move helpers. For an
 * update, the old configurations must be stored under "oldconfigDOList" before the base update
 * runs, because the cleanup compares old locations with new ones.
 */
package com.adventnet.sym.server.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.util.DCEventLogUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.v1.model.ConfigCollection;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CustomRegistryConfigHandler extends ConfigHandler implements ConfigExtnOperations {

    /**
     * Used only as a prefix in the log messages of the persist and post-handling methods.
     */
    String className = CustomRegistryConfigHandler.class.getName();
    private Logger logger = Logger.getLogger("ConfigLogger");
    private DCEventLogUtil dcEventLogutil = null;

    private CustomRegistryConfigHandler() {
        dcEventLogutil = new DCEventLogUtil();
    }

    /**
     * Builds a new handler on every call and caches nothing, so each caller gets its own logger
     * reference and DCEventLogUtil.
     */
    public static synchronized CustomRegistryConfigHandler getInstance() {
        return new CustomRegistryConfigHandler();
    }

    /**
     * Reads the marker that constructSingleConfigProps stores. A missing key gives false, and a
     * value stored as anything other than a Boolean makes the cast throw ClassCastException.
     */
    public boolean isCustomRegistryConfig(Properties prop) {
        boolean returnType = false;
        Boolean isCustomRegConfig = (Boolean) prop.get("isCustomRegistryConfig");
        if (isCustomRegConfig != null) {
            returnType = isCustomRegConfig;
        }
        return returnType;
    }

    @Override
    public Properties constructSingleConfigProps(ConfigCollection collnObject, String action, Long loginId) throws DCAPIException {
        // Starts empty so that a collection that is not a single config still returns a property
        // set, holding just the marker flag.
        Properties collectionProps = new Properties();
        Boolean isSingleConfig = collnObject.isSingleConfig;
        if (isSingleConfig) {
            collectionProps = super.constructSingleConfigProps(collnObject, action, loginId);
        }                
        // Marker read back by isCustomRegistryConfig so later steps can recognise props built by
        // this handler.
        collectionProps.put("isCustomRegistryConfig",true);
        return collectionProps;
    }

    /**
     * Lets the caller skip both the snapshot of old configurations and the file handling. With
     * doPrePostHandling false this is only the base update.
     */
    public Properties persistModifiedCollection(Properties collectionProps, boolean doPrePostHandling) throws SyMException {
        try {
            if (doPrePostHandling) {
                // The snapshot has to be read before super.persistModifiedCollection, because
                // afterwards the stored configurations are the new ones and old files could no
                // longer be found for deletion.
                Long collectionID = (Long) collectionProps.get("collectionId");
                List configDOs = ConfigUtil.getConfigurations(collectionID);
                if (configDOs != null) {
                    collectionProps.put("oldconfigDOList", configDOs);
                }
            }
            // The returned props are expected to carry configDOList, collectionDO and
            // collectionId, which both file-handling paths read.
            collectionProps = super.persistModifiedCollection(collectionProps);
            if (doPrePostHandling) {
                // A missing or false isConfigApi flag falls through to the path that reads
                // RegConfigImportFile rows.
                if (collectionProps.get("isConfigApi") != null && (Boolean) collectionProps.get("isConfigApi")) {
                    saveUploadedFilesNew(collectionProps);
                } else {
                    saveUploadedFiles(collectionProps);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, className + " Exception occured while updating the collection in DB: " + collectionProps, ex);
            // Every failure, whether from the database update or from the file moves, reaches the
            // caller as SyMException code 1002 with the original exception as its cause.
            throw new SyMException(1002, ex.getMessage(), ex);
        }
        return collectionProps;
    }
    @Override
    public Properties persistModifiedCollection(Properties collectionProps) throws SyMException {
        try {
                Long collectionID = (Long) collectionProps.get("collectionId");
                List configDOs = ConfigUtil.getConfigurations(collectionID);
                if (configDOs != null) {
                    collectionProps.put("oldconfigDOList", configDOs);
                }
            collectionProps = super.persistModifiedCollection(collectionProps);
                if (collectionProps.get("isConfigApi") != null && (Boolean) collectionProps.get("isConfigApi")) {
                    saveUploadedFilesNew(collectionProps);
                } else {
                    saveUploadedFiles(collectionProps);
                }
        } catch (Exception ex) {
            logger.log(Level.WARNING, className + " Exception occured while updating the collection in DB: " + collectionProps, ex);
            throw new SyMException(1002, ex.getMessage(), ex);
        }
        return collectionProps;
    }

    /**
     * A new collection has no earlier configurations, so no snapshot is taken and only the
     * post-save file handling is optional.
     */
    public Properties persistCollection(Properties collectionProps, boolean doPostHandling) throws SyMException {
        try {
            collectionProps = super.persistCollection(collectionProps);
            if (doPostHandling) {
                if (collectionProps.get("isConfigApi") != null && (Boolean) collectionProps.get("isConfigApi")) {
                    saveUploadedFilesNew(collectionProps);
                } else {
                    saveUploadedFiles(collectionProps);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, className + " Exception occured while updating the collection in DB: " + collectionProps, ex);
            throw new SyMException(1002, ex.getMessage(), ex);
        }
        return collectionProps;
    }
    @Override
    public Properties persistCollection(Properties collectionProps) throws SyMException {
        try {
            collectionProps = super.persistCollection(collectionProps);
                if (collectionProps.get("isConfigApi") != null && (Boolean) collectionProps.get("isConfigApi")) {
                    saveUploadedFilesNew(collectionProps);
                } else {
                    saveUploadedFiles(collectionProps);
                }
        } catch (Exception ex) {
            logger.log(Level.WARNING, className + " Exception occured while updating the collection in DB: " + collectionProps, ex);
            throw new SyMException(1002, ex.getMessage(), ex);
        }
        return collectionProps;
    }

    /**
     * For each saved configuration this moves its local registry files into the collection
     * directory. It then deletes the directories those files used to sit in, as reported by
     * moveRegFilesFromTemp.
     */
    public void saveUploadedFiles(Properties collectionProps) throws DataAccessException, SyMException, Exception {
        try {           
            List configDO = (List) collectionProps.get("configDOList");
            List oldConfigDOList = (List) collectionProps.get("oldconfigDOList");            
            // String.valueOf turns a missing collectionId into the text "null", which would then
            // end up inside the built paths.
            String collectionId = String.valueOf(collectionProps.get("collectionId"));            
            DataObject collectionDO = (DataObject) collectionProps.get("collectionDO");
            String customerId = null;
            // Without a CollnToCustomerRel table in the collection DO, customerId stays null and
            // the customer-independent directories are used.
            if (collectionDO.containsTable("CollnToCustomerRel")) {               
                customerId = String.valueOf(collectionDO.getFirstValue("CollnToCustomerRel", "CUSTOMER_ID"));   //Get Customer ID         
            }
            Long sourceFileCustId = null;
            if (collectionProps.get("sourceCustId") != null) {
                sourceFileCustId = (Long) collectionProps.get("sourceCustId");
            }            
            // Base directory used to resolve the relative old directories returned for each
            // configuration into full paths before they are deleted.
            String srcParentDir = getSrcParentDir(customerId, sourceFileCustId);

            // configDOList must be present; a null list makes size() throw, and the exception is
            // logged and rethrown below.
            for (int i = 0; i < configDO.size(); i++) {
                DataObject singleFilterDO = (DataObject) configDO.get(i);
                // Iterate through the reg files and pull them out from temp and save in collectionsDir                
                ArrayList oldRegFilesList = moveRegFilesFromTemp(singleFilterDO, collectionId,customerId,sourceFileCustId,oldConfigDOList);
              // Deleting previous directories 
                for(Object arrayObj : oldRegFilesList){
                    String oldRegFilesDir = (String)arrayObj;
                    // Returned entries are parents of earlier relative locations, for example
                    // "../x/y", so they are joined to srcParentDir before deletion; empty or null
                    // entries are skipped.
                    if(oldRegFilesDir!=null && !oldRegFilesDir.equals("")){
                        oldRegFilesDir=srcParentDir+File.separator+oldRegFilesDir;
                        ApiFactory.getFileAccessAPI().deleteDirectory(oldRegFilesDir);
                    }
                }                                                          
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "CustomRegistryConfigHandler : Exception while retrieving uploaded configuration files from temporary location.", ex);
            // Rethrown as it is, so the persist methods can wrap it in a SyMException and the
            // post-handling methods can log it.
            throw ex;
        }
    }

/**
 * File handling for collections saved through the configuration API. Each configuration DO is
 * handed to moveRegistryFiles together with the resolved customer and clone context.
 */
private void saveUploadedFilesNew(Properties collProps) {
        try {
            Boolean isClone = false;            
            // Either clone flag marks the collection as a copy; sourceCustId is only read for
            // copies.
            if ((collProps.get("clonedConfig") != null && (Boolean) collProps.get("clonedConfig")) || (collProps.get("isTemplateClone")!=null && (Boolean) collProps.get("isTemplateClone"))) {
                isClone = true;
            } 
            List configDO = (List) collProps.get("configDOList");            
            String collectionId = String.valueOf(collProps.get("collectionId"));            
            DataObject collectionDO = (DataObject) collProps.get("collectionDO");
            String customerId; 
            if (collectionDO.containsTable("CollnToCustomerRel")) {
                //  Get Customer ID
                customerId = String.valueOf(collectionDO.getFirstValue("CollnToCustomerRel", "CUSTOMER_ID"));
            } else {
                customerId = null;
            }
            Long sourceCustId = null;
            if (isClone) {
                // Parsed from the value's string form, so a Long or a numeric String both work;
                // anything else throws NumberFormatException, which is wrapped below.
                sourceCustId = (collProps.get("sourceCustId") != null) ? Long.parseLong((collProps.get("sourceCustId").toString())) : null;
            }            
            for (int i = 0; i < configDO.size(); i++) {
                DataObject singleFilterDO = (DataObject) configDO.get(i);                
                moveRegistryFiles(singleFilterDO, collectionId, customerId, isClone, sourceCustId);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Error while creating Certificate Distribution XMLs", ex);
            // Rethrown unchecked. The persist methods' catch (Exception) still catches it and
            // wraps it as SyMException, while the post-handling methods only log it.
            throw new RuntimeException(ex);
        }
    }

/**
 * Only configurations whose CONFIG_ID is 110 have files moved; all others pass through untouched.
 */
private void moveRegistryFiles(DataObject singleFilterDO, String collectionId, String customerId, Boolean isClone, Long sourceCustId) throws Exception {

        String configDataId = String.valueOf(singleFilterDO.getRow("ConfigData").get("CONFIG_DATA_ID"));
        Integer configId = (Integer) singleFilterDO.getRow("ConfigData").get("CONFIG_ID");

        if (configId == 110) {
            // Move each mapped uploaded file into the collection specific directory
            Iterator dataItemRows = singleFilterDO.getRows("ConfigDataItemDCFilesMapping");            
            while (dataItemRows.hasNext()) {
                Row fileMappingRow = (Row) dataItemRows.next();                                
                // Target directory relative to the collections folder, for example "5/12/" for
                // collection 5 and config data 12.
                String relativeDir = collectionId + File.separator + configDataId + File.separator;
                // Customer branch: the destination is derived from the customer's collection
                // directory given by DCMetaDataUtil.
                if (customerId != null && sourceCustId!= Long.valueOf(-1)) {
                    String desCollnDir = DCMetaDataUtil.getInstance().getCollnDirFullPath(Long.valueOf(customerId), Long.valueOf(collectionId));                    
                    // getParent drops the collection's own folder, so appending relativeDir yields
                    // parent/collectionId/configDataId/ and not a nested copy.
                    String desparentDir = new File(desCollnDir).getParent();
                    String destFilePath = desparentDir + File.separator + relativeDir;
                    moveUploadedFileToCollectionSpecificDir(singleFilterDO, fileMappingRow, isClone, Long.valueOf(customerId), destFilePath);
                } else {
                    // Fallback branch: the path is built by hand as
                    // client-data/collections/collectionId, with the customer ID inserted when one
                    // exists; destCustId stays null otherwise.
                    Long destCustId = null;
                    String metaDataDirStr = DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator + "client-data" + File.separator + "collections" + File.separator + collectionId;
                    if (customerId!= null) {
                        destCustId = Long.valueOf(customerId);
                        metaDataDirStr = DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator + "client-data" + File.separator + destCustId + File.separator + "collections" + File.separator + collectionId;
                    }                    
                    // As above, the parent is the collections folder, so collection 5 and data 12
                    // give .../collections/5/12/.
                    String desparentDir = new File(metaDataDirStr).getParent();
                    String destFilePath = desparentDir + File.separator + relativeDir;
                    moveUploadedFileToCollnSpecificDirForAllCust(singleFilterDO, fileMappingRow, isClone, destFilePath, destCustId);
                }
            }
        }
    }
// Getting Source Parent Directory
private String getSrcParentDir(String customerId,Long sourceFileCustId) {
        // Later checks override earlier ones. A sourceFileCustId of -1 gives the shared
        // client-data/collections folder; any other sourceFileCustId wins over customerId; with
        // neither set the shared folder is used. For customerId "7" and sourceFileCustId 3 the
        // result is clientDataDir/3/collections.
        String srcParentDir = DCMetaDataUtil.getInstance().getClientDataDir() + File.separator + "collections";        
        if(customerId!=null){
            srcParentDir = DCMetaDataUtil.getInstance().getClientDataDir() + File.separator + customerId + File.separator + "collections";                        
        }
        if(sourceFileCustId!=null){
            srcParentDir = DCMetaDataUtil.getInstance().getClientDataDir() + File.separator + sourceFileCustId + File.separator + "collections";                        
        }        
        if(sourceFileCustId!=null && sourceFileCustId==-1){
            srcParentDir = DCMetaDataUtil.getInstance().getClientDataDir() + File.separator + "collections";                        
        }
        return srcParentDir;
    }
/**
 * For each ConfigDataItem this finds its RegConfigImportFile row and copies local files that are
 * not yet under their target path. Each copied row is pointed at the new relative path, both in
 * the DO and in the database. Files of the old configuration that are no longer referenced are
 * then deleted. The result lists the parent directories of earlier ".."-relative locations, which
 * the caller removes.
 */
private ArrayList moveRegFilesFromTemp(DataObject singleFilterDO, String collectionId,String customerId,Long sourceFileCustId,List oldConfigDOList) throws Exception {
        ArrayList newRegFilesGenerated=new ArrayList();
        String configDataId = String.valueOf(singleFilterDO.getRow("ConfigData").get("CONFIG_DATA_ID"));
        Iterator dataItemRows = singleFilterDO.getRows("ConfigDataItem");
        ArrayList oldDirList=new  ArrayList();
        while (dataItemRows.hasNext()) {
            Row dataItemRow = (Row) dataItemRows.next();
            Object dataItemId = dataItemRow.get("CONFIG_DATA_ITEM_ID");
            // Restricts the lookup to the current item's row; only the first matching row is used.
            Column dataItemIdColumn = new Column("RegConfigImportFile", "CONFIG_DATA_ITEM_ID");
            Criteria dataItemIdCriteria = new Criteria(dataItemIdColumn, dataItemId, QueryConstants.EQUAL);
            Iterator regRows = singleFilterDO.getRows("RegConfigImportFile", dataItemIdCriteria);            
            if (regRows.hasNext()) {
                Row regRow = (Row) regRows.next();
                // Only rows whose HTTP_URL_OPTION is 1 are treated as files to move; all other
                // rows are ignored.
                int isLocalFile = (Integer)regRow.get("HTTP_URL_OPTION");
                String regFileLocation = (String)regRow.get("FILE_LOCATION");
                String fileName = regFileLocation;
                fileName = ApiFactory.getFileAccessAPI().getFileName(fileName);
                String configDataItemId = String.valueOf(regRow.get("CONFIG_DATA_ITEM_ID"));
                // For collection 5, data 12, item 40 and file a.reg this gives "5/12/40/a.reg",
                // which is also what FILE_LOCATION is set to after a copy.
                String relativeDir = collectionId + File.separator + configDataId + File.separator + configDataItemId +File.separator+ fileName;
                // A stored location that already contains relativeDir counts as already in place;
                // it is only recorded below so cleanup keeps it.
                if(isLocalFile==1 && regFileLocation.indexOf(relativeDir)==-1){
                    String desCollnDir = DCMetaDataUtil.getInstance().getCollnDirFullPath(Long.valueOf(collectionId));
                   if(customerId!=null){
                        desCollnDir = DCMetaDataUtil.getInstance().getCollnDirFullPath(Long.valueOf(customerId), Long.valueOf(collectionId));        
                    }
                    String desparentDir = new File(desCollnDir).getParent();
                    int noOfFilesCopied=0;                    
                    String desFileName = desparentDir + File.separator + relativeDir;                    
                    // Recorded before the copy is attempted, so the old-file cleanup never deletes
                    // this destination even if the copy fails.
                    newRegFilesGenerated.add(desFileName);
                    boolean status =false;
                    // Locations outside the server home are relative. They are resolved through
                    // the collection path from metadata when one exists, and otherwise through
                    // getSrcParentDir.
                    if(!regFileLocation.startsWith(ApiFactoryProvider.getUtilAccessAPI().getServerHome())){
                         String srcCollnDir = ConfigHandler.getInstance().getcollectionPathfromMeta(Long.valueOf(collectionId));                         
                         String existingLocation;
                         if(srcCollnDir==null){
                              String srcParentDir = getSrcParentDir(customerId, sourceFileCustId);
                              existingLocation = srcParentDir + File.separator + regFileLocation;                             
                         }else{
                              String srcParentDir = new File(srcCollnDir).getParent();
                              // The metadata path is placed under a fixed relative web-application
                              // folder before the stored location is appended.
                              existingLocation = ".." + File.separator + "webapps" + File.separator + "DesktopCentral" + File.separator + srcParentDir + File.separator + regFileLocation;                         
                         }
                         // Copying a file onto itself is skipped, comparing paths
                         // case-insensitively. status then stays false, so the row is not
                         // rewritten.
                         if(!existingLocation.equalsIgnoreCase(desFileName)){
                             status=  ApiFactory.getFileAccessAPI().copyFile(existingLocation, desFileName);
                         }
                    } else{    
                            // Locations under the server home are absolute and are copied
                            // directly.
                            status =  ApiFactory.getFileAccessAPI().copyFile(regFileLocation, desFileName);
                    }
                     if (status) {
                          noOfFilesCopied++;
                      }                                             
                   // noOfFilesCopied is per item and only ever 0 or 1, so rows are rewritten only
                   // after a successful copy.
                   if(noOfFilesCopied > 0){
                       // Only ".."-relative old locations have their folder handed back for
                       // deletion; absolute server-home sources are left alone.
                       if(regFileLocation.startsWith("..")){
                            oldDirList.add(new File(regFileLocation).getParent());
                        } 
                        // Updating the in-memory DO keeps later steps in this request consistent
                        // with the new relative path.
                        regRow.set("FILE_LOCATION", relativeDir);
                        Object configDataItemID = regRow.get("CONFIG_DATA_ITEM_ID");
                        singleFilterDO.updateRow(regRow);
                        Criteria criteria1 = new Criteria(Column.getColumn("RegConfigImportFile", "CONFIG_DATA_ITEM_ID"), configDataItemID, QueryConstants.EQUAL);                        
                        // The row is fetched again from persistence and updated there, because the
                        // config DO itself is not written back by this method.
                        DataObject d = SyMUtil.getPersistence().get("RegConfigImportFile", criteria1);
                        Row customRegRow = d.getRow("RegConfigImportFile");
                        customRegRow.set("FILE_LOCATION", relativeDir);
                        d.updateRow(customRegRow);                        
                        SyMUtil.getPersistence().update(d);
                   }   
               } else if(isLocalFile==1){
                    newRegFilesGenerated.add(regFileLocation);
               }
            }
        }
              // Only the first DO of the old configuration list is checked for files that may now
              // be orphaned.
              if (oldConfigDOList != null && oldConfigDOList.size() > 0) {
                  DataObject singleConfigDO1 = (DataObject) oldConfigDOList.get(0);
                  Iterator regOldRows = singleConfigDO1.getRows("RegConfigImportFile");
                  while (regOldRows.hasNext()) {
                      Row regOldRow = (Row) regOldRows.next();                      
                      int isOldLocalFile =(Integer)regOldRow.get("HTTP_URL_OPTION");
                      if(isOldLocalFile==1){
                         String regOldFileLocation= (String)regOldRow.get("FILE_LOCATION");                              
                        String srcCollnDir = ConfigHandler.getInstance().getcollectionPathfromMeta(Long.valueOf(collectionId));
                        if(srcCollnDir!=null){
                              String srcParentDir = new File(srcCollnDir).getParent();                                
                              // Full path of the old file: client-data parent folder, then the
                              // parent of the collection path from metadata, then the stored
                              // relative location.
                              String existingLocation = DCMetaDataUtil.getInstance().getClientDataParentDir() +File.separator+ srcParentDir  + File.separator + regOldFileLocation;
                              // An old file is kept if either its full path or its stored relative
                              // location is among the new files. Otherwise the file and then its
                              // parent folder are deleted.
                              if(!newRegFilesGenerated.contains(existingLocation) && !newRegFilesGenerated.contains(regOldFileLocation)){
                                    ApiFactory.getFileAccessAPI().deleteFile(existingLocation);
                                    String parentFolder = new File(existingLocation).getParent();                    
                                   ApiFactory.getFileAccessAPI().deleteDirectory(parentFolder);
                              }
                        }
                      }                       
                  }
              }        
        return oldDirList;
    }
    
    @Override
    public Properties persistCollectionPostHandling(Properties collectionProps) {
        try {            
            if (collectionProps.get("isConfigApi") != null && (Boolean) collectionProps.get("isConfigApi")) {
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

    @Override
    public Properties persistModifiedCollectionPreHandling(Properties collectionProps) {
        try {
            Long collectionID = (Long) collectionProps.get("collectionId");           
            List configDOs = ConfigUtil.getConfigurations(collectionID);
            if (configDOs != null) {
                collectionProps.put("oldconfigDOList", configDOs);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, className + " Exception occured in PersistModifiedCollectionPreHandling: " + collectionProps, ex);
            ex.printStackTrace();
        }
        return collectionProps;
    }

    @Override
    public Properties persistModifiedCollectionPostHandling(Properties collectionProps) {
        try {            
            if (collectionProps.get("isConfigApi") != null && (Boolean) collectionProps.get("isConfigApi")) {
                saveUploadedFilesNew(collectionProps);
            } else {
                saveUploadedFiles(collectionProps);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, className + " Exception occured in PersistModifiedCollectionPostHandling: " + collectionProps, ex);
            ex.printStackTrace();
        }
        return collectionProps;
    }

    @Override
    public void deleteCollectionPostHandling(Long collectionId) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    class FileFilter implements FilenameFilter {

        @Override
        public boolean accept(File dir, String name) {
            return !name.startsWith(".");
        }
    }
}
