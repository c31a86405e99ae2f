/*
 * Copies the files uploaded for file and folder configurations into a per-collection repository
 * tree after the base handler has persisted the collection, and removes that tree when the
 * collection is deleted. Every persist path first lets the superclass write the collection, then
 * reads collectionId, configDOList and collectionDO from the shared Properties map to place the
 * files. When the map's isConfigApi flag is true, saveUploadedFilesNew hands each config to
 * moveFileFolderUploadedFiles; otherwise saveUploadedFiles copies each source file, rewrites its
 * stored path and prunes leftover item folders. The persist-and-deploy methods always finish the
 * file handling before calling deployCollection.
 */
package com.adventnet.sym.server.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.util.DCEventLogUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.configurations.ConfigurationUtil;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.v1.model.ConfigCollection;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.logger.SyMLogger;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FileFolderConfigHandler extends ConfigHandler implements ConfigExtnOperations {

    /**
     * Fully qualified class name, put in front of the log messages this handler writes.
     */
    String className = FileFolderConfigHandler.class.getName();
    private Logger logger = Logger.getLogger("ConfigLogger");
    private DCEventLogUtil dcEventLogutil = null;

    private FileFolderConfigHandler() {
        dcEventLogutil = new DCEventLogUtil();
    }

    /**
     * Each call builds a new handler and caches nothing, so callers never share instance state
     * even though the method is synchronized.
     */
    public static synchronized FileFolderConfigHandler getInstance() {
        return (new FileFolderConfigHandler());
    }

    /**
     * Reads the isFileFolderConfig flag that constructSingleConfigProps sets. A missing key yields
     * false, and a value that is not a Boolean fails the cast with ClassCastException.
     */
    public boolean isFileFoderConfig(Properties prop) {
        boolean returnType = false;
        Boolean isSwConfig = (Boolean) prop.get("isFileFolderConfig");
        if (isSwConfig != null) {
            returnType = isSwConfig;
        }
        return returnType;
    }

    /**
     * Only single configs get the base class's properties. Otherwise an empty Properties is
     * returned that holds just the isFileFolderConfig marker, so isFileFoderConfig reports true
     * either way.
     */
    @Override
    public Properties constructSingleConfigProps(ConfigCollection collnObject, String action, Long loginId) throws DCAPIException {
        Properties collectionProps = new Properties();
        Boolean isSingleConfig = collnObject.isSingleConfig;
        if(isSingleConfig){
            collectionProps = super.constructSingleConfigProps(collnObject, action, loginId);
        }
       collectionProps.put("isFileFolderConfig", true);
       return collectionProps;
    }

    /**
     * The base update runs first so that collectionId, configDOList and collectionDO are in the
     * map before any file is moved. Any exception, including a failed copy after the database
     * write has already happened, is logged and rethrown as SyMException code 1002.
     */
    public Properties persistModifiedCollection(Properties collectionProps, boolean doPrePostHandling) throws SyMException {
        try {
            collectionProps = super.persistModifiedCollection(collectionProps);
            if (doPrePostHandling) {
            	// The null check comes before the Boolean unboxing, so a map without isConfigApi
            	// takes the legacy saveUploadedFiles path instead of throwing
            	// NullPointerException.
            	if(collectionProps.get("isConfigApi") != null && (Boolean)collectionProps.get("isConfigApi") ){
            		saveUploadedFilesNew(collectionProps);
            	}else{
            		saveUploadedFiles(collectionProps);
            	}
            }
            return collectionProps;
        } catch (Exception ex) {
            logger.log(java.util.logging.Level.WARNING, className + " Exception occured while updating the collection in DB: " + collectionProps, ex);
            throw new SyMException(1002, ex.getMessage(), ex);
        }
    }
    
    /**
     * Same as the two-argument form with file handling forced on. This is the overload that
     * persistAndDeployModifiedCollection reaches.
     */
    @Override
    public Properties persistModifiedCollection(Properties collectionProps) throws SyMException {
        try {
            collectionProps = super.persistModifiedCollection(collectionProps);
            if (collectionProps.get("isConfigApi") != null && (Boolean)collectionProps.get("isConfigApi")  ) {
        		saveUploadedFilesNew(collectionProps);
		    } else {
		    	saveUploadedFiles(collectionProps);
		    }
			
            return collectionProps;
        } catch (Exception ex) {
            logger.log(java.util.logging.Level.WARNING, className + " Exception occured while updating the collection in DB: " + collectionProps, ex);
            throw new SyMException(1002, ex.getMessage(), ex);
        }
    }

    /**
     * doPostHandling false persists only through the base class and leaves uploaded files where
     * they are, with their stored paths unchanged.
     */
    public Properties persistCollection(Properties collectionProps, boolean doPostHandling) throws SyMException {
        try {
            collectionProps = super.persistCollection(collectionProps);
            if (doPostHandling) {
            	if(collectionProps.get("isConfigApi") != null && (Boolean)collectionProps.get("isConfigApi") ){
            		saveUploadedFilesNew(collectionProps);
            	}else{
            		saveUploadedFiles(collectionProps);
            	}
            }
            return collectionProps;
        } catch (Exception ex) {
            logger.log(java.util.logging.Level.WARNING, className + " Exception occured while updating the collection in DB: " + collectionProps, ex);
            throw new SyMException(1002, ex.getMessage(), ex);
        }
    }
    
    /**
     * Always moves the files after the base insert. persistAndDeployCollection relies on this, so
     * deployment sees the rewritten file paths.
     */
    @Override
    public Properties persistCollection(Properties collectionProps) throws SyMException {
        try {
            collectionProps = super.persistCollection(collectionProps);
            if (collectionProps.get("isConfigApi") != null && (Boolean)collectionProps.get("isConfigApi")) {
        		saveUploadedFilesNew(collectionProps);
		    } else {
		    	saveUploadedFiles(collectionProps);
		    }
			
            return collectionProps;
        } catch (Exception ex) {
            logger.log(java.util.logging.Level.WARNING, className + " Exception occured while updating the collection in DB: " + collectionProps, ex);
            throw new SyMException(1002, ex.getMessage(), ex);
        }
    }

    /**
     * Calls this class's persistCollection, not the superclass's, so the files are copied before
     * deployCollection runs.
     */
    @Override
    public Properties persistAndDeployCollection(Properties collectionProps) throws SyMException {
        collectionProps = persistCollection(collectionProps);
        collectionProps = super.deployCollection(collectionProps);
        return collectionProps;
    }

    @Override
    public Properties persistAndDeployModifiedCollection(Properties collectionProps) throws SyMException {
        // The flag is "false" while the modified collection is persisted and "true" by the time
        // deployCollection sees the map. The returned map keeps "true".
        collectionProps.put("generateMetaData", "false");
        collectionProps = persistModifiedCollection(collectionProps);
        collectionProps.put("generateMetaData", "true");
        collectionProps = super.deployCollection(collectionProps);
        return collectionProps;
    }

    /**
     * The base delete runs first. The repository folder is then resolved for the current customer
     * from CustomerInfoUtil, not the collection's own customer, and removed. A failure there is
     * only printed, and the base result is still returned.
     */
    @Override
    public Properties deleteCollection(Long collectionId) throws SyMException {
        Properties props = super.deleteCollection(collectionId);

        try {
            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            String desFileDir = ConfigurationUtil.getInstance().getFileFolderConfigRepAbsoluteDir(customerId, collectionId);
            ApiFactory.getFileAccessAPI().deleteDirectory(desFileDir);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return props;
    }

    /**
     * Legacy path: for each item whose config row asks for an upload, each DCFFConfigSrcDetails
     * file is copied into the collection's repository folder, and its HTTP_FILE_PATH is updated
     * both in the DataObject and in the database. Afterwards, item folders that received no file
     * in this run are deleted.
     */
    public void saveUploadedFiles(Properties collectionProps) throws DataAccessException, SyMException, Exception {
        String method_name = "saveUploadedFiles";
        SyMLogger.info(logger, className, method_name, "saveUploadedFiles() Starts");
        List configDOList = (List) collectionProps.get("configDOList");
        Long collectionID = (Long) collectionProps.get("collectionId");
        ArrayList actualFilelist = new ArrayList();

        DataObject collectionDO = (DataObject) collectionProps.get("collectionDO");
        String customerID = null;
        // Without a CollnToCustomerRel table the customer stays null, so the global temp directory
        // and the customer-less repository paths are used throughout.
        if (collectionDO.containsTable("CollnToCustomerRel")) {
            customerID = String.valueOf(collectionDO.getFirstValue("CollnToCustomerRel", "CUSTOMER_ID"));
        }
        Long customerId = null;
        
        String dctempPath = DCMetaDataUtil.getInstance().getDCTempDirectory();
        if (customerID != null) {
            customerId = Long.valueOf(customerID);
            dctempPath = DCMetaDataUtil.getInstance().getDCTempDirectory(customerId);
        }

        for (int i = 0; i < configDOList.size(); i++) {
            DataObject configDO = (DataObject) configDOList.get(i);
            Row configRow = configDO.getRow("ConfigData");

            // Only configs with CONFIG_ID 130 are handled, and only if they carry file-folder
            // rows; every other config in the list is passed over.
            if ((Integer) configRow.get("CONFIG_ID") == 130) {
                if (configDO.containsTable("DCFileFolderConfig") || configDO.containsTable("DCFFConfigSrcDetails")) {
                    Long configDataId = (Long) configRow.get("CONFIG_DATA_ID");

                    Iterator itemItr = configDO.getRows("ConfigDataItem");
                    while (itemItr.hasNext()) {
                        Row configDataItemRow = (Row) itemItr.next();
                        Long configDataItemID = (Long) configDataItemRow.get("CONFIG_DATA_ITEM_ID");
                        Criteria configDataItemCriteria = new Criteria(Column.getColumn("DCFileFolderConfig", "CONFIG_DATA_ITEM_ID"), configDataItemID, QueryConstants.EQUAL);
                        Row dcffConfigRow = configDO.getRow("DCFileFolderConfig", configDataItemCriteria);

                        int action = (int) dcffConfigRow.get("ACTION");
                        int operation = (int) dcffConfigRow.get("OPERATION");
                        // Copying happens only for action 1 combined with operation 12 or 13; any
                        // other item keeps its source path.
                        if (action == 1 && (operation == 12 || operation == 13)) {
                            SyMLogger.info(logger, className, method_name, "saveUploadedFiles() action:" + action + " operation:" + operation);

                            Iterator ffsrcIter = configDO.getRows("DCFFConfigSrcDetails", new Criteria(new Column("DCFFConfigSrcDetails", "CONFIG_DATA_ITEM_ID"), configDataItemID, QueryConstants.EQUAL));
                            while (ffsrcIter.hasNext()) {
                                Row ffsrcRow = (Row) ffsrcIter.next();
                                String srcFilePath = (String) ffsrcRow.get("HTTP_FILE_PATH");
                                // The parent path plus a trailing separator is compared with the
                                // relative destination folder below to tell whether this file has
                                // already been moved.
                                String srcFolderPath = new File(srcFilePath).getParent() + File.separator;
                                
                                String fileName = new File(srcFilePath).getName();
                                String destnFolderPath = ConfigurationUtil.getInstance().getFileFolderConfigRepRelativeDir(collectionID, configDataId, configDataItemID);
                                if (customerId != null) {
                                    destnFolderPath = ConfigurationUtil.getInstance().getFileFolderConfigRepRelativeDir(customerId, collectionID, configDataId, configDataItemID);
                                }

                                SyMLogger.info(logger, className, method_name, "SourceFile:" + srcFilePath + " DestinationFolder:" + destnFolderPath);

                                // A case-insensitive match means the stored path already points
                                // into this item's repository folder, as on a re-save of an
                                // unchanged config, so nothing is copied or rewritten.
                                if (!srcFolderPath.equalsIgnoreCase(destnFolderPath)) {
                                    String srcFileAbsPath;
                                    String srcBaseDir;
                                    // A path containing the temp directory is taken as absolute.
                                    // Any other path is treated as relative to the client-data
                                    // parent directory and is joined onto it.
                                    if (srcFilePath.contains(dctempPath)) {
                                        srcFileAbsPath = srcFilePath;
                                        srcBaseDir = dctempPath;
                                    } else {
                                        srcBaseDir = DCMetaDataUtil.getInstance().getClientDataParentDir();
                                        srcFileAbsPath = srcBaseDir + File.separator + srcFilePath;
                                    }
                                    // A source whose canonical path falls outside its base
                                    // directory is logged and skipped, and the loop moves on to
                                    // the next source row.
                                    if (!isPathInsideDir(srcFileAbsPath, srcBaseDir)) {
                                        logger.log(Level.WARNING, className + " Source file is outside the permitted directory: " + srcFilePath);
                                        continue;
                                    }
                                     
                                     // Relative key for the item folder, e.g. collection 5, config
                                     // data 7, item 9 gives "5", "7", "9" joined by the platform
                                     // separator. With the file name appended it is what the
                                     // pruning step later splits.
                                     String destnFolderStrc = collectionID + File.separator + configDataId + File.separator + configDataItemID;
                                    String destnFolderAbsPath = DCMetaDataUtil.getInstance().getClientDataRepocitoryDirAbsolute() + File.separator + "cfg" + File.separator + "ffconfig" +
                                            File.separator + destnFolderStrc + File.separator;

                                    if (customerId != null) {
                                        destnFolderAbsPath = ConfigurationUtil.getInstance().getFileFolderConfigRepAbsoluteDir(customerId, collectionID, configDataId, configDataItemID);
                                    }
                                    // The destination folder is created on first use, so the copy
                                    // never targets a folder that does not exist.
                                    if (!ApiFactory.getFileAccessAPI().isFileExists(destnFolderAbsPath)) {
                                        ApiFactory.getFileAccessAPI().createDirectory(destnFolderAbsPath);
                                    }
                                    // Collapses doubled separators, such as those left when a base
                                    // dir that ends in a separator is joined with another
                                    // separator, before the copy.
                                    if (srcFileAbsPath.contains(File.separator + File.separator)) {
                                        srcFileAbsPath = srcFileAbsPath.replace(File.separator + File.separator, File.separator);
                                    }
                                    if (destnFolderAbsPath.endsWith(File.separator)) {
                                        destnFolderAbsPath = destnFolderAbsPath + fileName;
                                    } else {
                                        destnFolderAbsPath = destnFolderAbsPath + File.separator + fileName;
                                    }

                                    // Forward slashes from stored relative paths become the
                                    // platform separator only after the containment check and just
                                    // before the copy.
                                    srcFileAbsPath = srcFileAbsPath.replace("/", File.separator);
                                    boolean copyStatus = ApiFactory.getFileAccessAPI().copyFile(srcFileAbsPath, destnFolderAbsPath);
                                    SyMLogger.info(logger, className, method_name, "File copy status :" + copyStatus);

                                    // The stored path uses forward slashes, e.g. "a\b\f.txt"
                                    // becomes "a/b/f.txt". The UpdateQuery targets the row by
                                    // FILE_ID, so only this source row changes in the database.
                                    if (copyStatus) {
                                        String destnFilePath = destnFolderPath + fileName;
                                        destnFilePath = destnFilePath.replaceAll("\\\\", "/");

                                        ffsrcRow.set("HTTP_FILE_PATH", destnFilePath);
                                        configDO.updateRow(ffsrcRow);

                                        UpdateQuery ffsrcUQ = new UpdateQueryImpl("DCFFConfigSrcDetails");
                                        ffsrcUQ.setCriteria(new Criteria(new Column("DCFFConfigSrcDetails", "FILE_ID"), ffsrcRow.get("FILE_ID"), QueryConstants.EQUAL));
                                        ffsrcUQ.setUpdateColumn("HTTP_FILE_PATH", destnFilePath);
                                        // Only successfully copied files are recorded here, so a
                                        // failed copy leaves its item folder open to deletion in
                                        // the pruning loop below.
                                        actualFilelist.add(destnFolderStrc + File.separator + fileName);
                                        SyMUtil.getPersistence().update(ffsrcUQ);

                                        // Only files that came from the temp directory are removed
                                        // after the copy; files under the client-data directory
                                        // stay where they were. The emptied temp folder itself is
                                        // removed only outside SAS mode.
                                        if (srcFolderPath.contains(dctempPath)) {
                                            boolean deleteStatus = ApiFactory.getFileAccessAPI().deleteFile(srcFileAbsPath);
                                            SyMLogger.info(logger, className, method_name, "DeleteFile:" + srcFileAbsPath + " Status:" +  deleteStatus);

                                            File srcFolderInTemp = new File(srcFolderPath);
                                            if (!CustomerInfoUtil.isSAS && srcFolderInTemp.list().length == 0) {
                                                deleteStatus = ApiFactory.getFileAccessAPI().deleteDirectory(srcFolderPath);
                                                SyMLogger.info(logger, className, method_name, "DeleteDirectory:" + srcFolderPath + " Status:" + deleteStatus );
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                }
            }
        }
		/*
		 * Deleting the unused folders present in the file folder config repository. for
		 * every file configuration After getting each file configuration directory like
		 * below: {collectionId}\{configDataId}, identify the folders like {configDataItemId}.
		 * Get the list of configDataItemId for the file configuration. Now identify the
		 * unnecessary folders in File config directory using the folder path and
		 * configDataItemId, and delete those unnecessary directories.
		 */
        for (Object arrayObj : actualFilelist) {
            // Separators are normalised to backslashes before splitting, e.g. "5/7/9/f.txt" gives
            // ["5","7","9","f.txt"], so index 1 is the configDataId. This runs once per copied
            // file, so a config folder can be scanned several times.
            String actualFilesDir = (String) arrayObj;
            actualFilesDir = actualFilesDir.replaceAll("/", "\\\\");
            String[] pathStr = actualFilesDir.split("\\\\");
            Long configDataId = Long.valueOf(pathStr[1]);
			/*
			 * Getting parent directory present in file folder config repository path
			 */
            DCMetaDataUtil metautil = DCMetaDataUtil.getInstance();
            // Customer-less collections live under the "server-data" folder; with a customer, the
            // customer's repository name replaces it.
            String sourceDir = metautil.getClientDataParentDir() + File.separator + "server-data" + File.separator + "cfg" + File.separator + "ffconfig" + File.separator + collectionID + File.separator + configDataId;
            if(customerId != null) {
            	sourceDir = metautil.getClientDataParentDir() + File.separator + metautil.getClientDataRepocitoryName(customerId) + File.separator + "cfg" + File.separator + "ffconfig" + File.separator + collectionID + File.separator + configDataId;
            }
            // Every directory listed under the config folder is deleted unless its name equals a
            // configDataItemId recorded for this config.
            ArrayList<String> filesList = ApiFactory.getFileAccessAPI().getAllFilesList(sourceDir, null, null);
            if (!filesList.isEmpty()) {
                for (String filePath : filesList) {
                    if (ApiFactory.getFileAccessAPI().isDirectory(filePath)) {
                        String folderName = new File(filePath).getName();
                        // Folders are compared by name against index 2 of the recorded keys for
                        // the same configDataId. Plain files in the folder are never deleted here.
                        if (!isKeptItemDir(actualFilelist, configDataId, folderName)) {
                            ApiFactory.getFileAccessAPI().deleteDirectory(filePath);
                        }
                    }
                }
            }
        }
        SyMLogger.info(logger, className, method_name, "saveUploadedFiles() Ends");
    }
    
    
  	/**
  	 * Every exception is logged and rethrown unchecked here, so callers see a failed move. A config
  	 * counts as a clone when either clonedConfig or isTemplateClone is true.
  	 */
  	private void saveUploadedFilesNew(Properties collProps) {
  	    try {
  	    	String collectionId = null;

  	    	Boolean isClone = false;
	    	// Both flags are null-checked before unboxing, so a missing key counts as not cloned.
	    	if((collProps.get("clonedConfig") != null && (Boolean)collProps.get("clonedConfig")) || (collProps.get("isTemplateClone") !=null && (Boolean)collProps.get("isTemplateClone"))){
	    		isClone = true;
	    	}
	  		List configDO = (List) collProps.get("configDOList");
	  		collectionId = String.valueOf(collProps.get("collectionId"));
	  		DataObject collectionDO = (DataObject) collProps.get("collectionDO");
	  		
	  		String customerId = null;
	        if (collectionDO.containsTable("CollnToCustomerRel")) {
	        	customerId = String.valueOf(collectionDO.getFirstValue("CollnToCustomerRel", "CUSTOMER_ID"));
	        }
	        
	        Long sourceCustId = null;
	        if(isClone){
	        	// The source customer is only read for clones. Parsing toString() accepts either a
	        	// Long or a String value, and a missing key leaves it null.
	        	sourceCustId = collProps.get("sourceCustId") !=null ? Long.parseLong(collProps.get("sourceCustId").toString()) : null ;
	        }
	  
	  		for (int i = 0; i < configDO.size(); i++) {
	  			DataObject singleFilterDO = (DataObject) configDO.get(i);
	  			// Every config DataObject is passed on. The CONFIG_ID check inside
	  			// moveFileFolderUploadedFiles decides whether anything is moved.
	  			moveFileFolderUploadedFiles(singleFilterDO, collectionId, customerId, isClone, sourceCustId);
	  		}
	  	
	    }
	  	catch (Exception ex) {
	  		logger.log(Level.SEVERE, "Error while creating Certificate Distribution XMLs", ex);
	  		throw new RuntimeException(ex);
  	    }
    }
  	
  	/**
  	 * For a CONFIG_ID 130 config, each ConfigDataItemDCFilesMapping row gets a destination folder
  	 * built from the collection, config data and item ids. The move itself is delegated to a
  	 * per-customer or an all-customer helper.
  	 */
  	private void moveFileFolderUploadedFiles(DataObject singleFilterDO,String collectionId,String customerId, Boolean isClone, Long sourceCustId) throws Exception {
		String configDataId = String.valueOf(singleFilterDO.getRow("ConfigData").get("CONFIG_DATA_ID"));
		Integer configId =  (Integer) singleFilterDO.getRow("ConfigData").get("CONFIG_ID");	
		DCMetaDataUtil dcMetaDataUtil = DCMetaDataUtil.getInstance();
		if (configId == 130) {
			Iterator dataItemRows = singleFilterDO.getRows("ConfigDataItemDCFilesMapping");
			while (dataItemRows.hasNext()) {
			    Row fileMappingRow = (Row) dataItemRows.next();
			    Long configDataItemID = (Long) fileMappingRow.get("CONFIG_DATA_ITEM_ID");
			    
			    String destnFolderStrc = collectionId + File.separator + configDataId + File.separator + configDataItemID;
                // Default destination, used as-is in the all-customer branch when the collection
                // has no customer.
                String destnFolderPath = DCMetaDataUtil.getInstance().getClientDataRepocitoryDirAbsolute() + File.separator + "cfg" + File.separator + "ffconfig" +
                		File.separator + destnFolderStrc + File.separator;
                if(customerId !=null && sourceCustId != Long.valueOf(-1)) {
                	destnFolderPath = ConfigurationUtil.getInstance().getFileFolderConfigRepAbsoluteDir(Long.valueOf(customerId), Long.valueOf(collectionId), Long.valueOf(configDataId), configDataItemID);
                	moveUploadedFileToCollectionSpecificDir(singleFilterDO, fileMappingRow, isClone, Long.valueOf(customerId), destnFolderPath);
                }else {
                	// The server-data directory under the client-data parent is created before the
                	// all-customer move.
                	String clientDataDir = dcMetaDataUtil.getClientDataParentDir() + File.separator + "server-data" ;
        			ApiFactory.getFileAccessAPI().createDirectory(clientDataDir);
        		    String swDir = clientDataDir + File.separator + "cfg" + File.separator + "ffconfig" + File.separator + collectionId + File.separator + configDataId
        		    		+ File.separator + configDataItemID + File.separator ;
        		    Long destCustId = null;
        		    if(customerId != null) {
        		    	destCustId = Long.valueOf(customerId) ;
        		    	// With a customer, the customer id is inserted as its own folder level
        		    	// under the repository directory, ahead of cfg/ffconfig.
        		    	destnFolderPath = DCMetaDataUtil.getInstance().getClientDataRepocitoryDirAbsolute() + File.separator + destCustId + File.separator + "cfg" + File.separator + "ffconfig" +
                        		File.separator + destnFolderStrc + File.separator;
        		    }
        		    moveUploadedFileToCollnSpecificDirForAllCust(singleFilterDO, fileMappingRow, isClone, destnFolderPath, destCustId);
                }
			   
		    }
		}
	}
  	
  	
	/**
	 * Same dispatch as the persist methods, but any exception is only logged and printed, and the
	 * map is always returned.
	 */
	public Properties persistCollectionPostHandling(Properties collectionProps ) {
		try {
			if(collectionProps.get("isConfigApi") != null && (Boolean)collectionProps.get("isConfigApi") ){
				saveUploadedFilesNew(collectionProps);
			}else{
				saveUploadedFiles(collectionProps);
			}
  	    }
	  	catch (Exception ex) {
	  		logger.log(java.util.logging.Level.WARNING, className + " Exception occured while uploading files: " + collectionProps, ex);
  	    	ex.printStackTrace();
  	    }
		return collectionProps;
	}

	public Properties persistModifiedCollectionPreHandling(Properties collectionProps) {
	   throw new UnsupportedOperationException("Not supported yet.");
	}

	/**
	 * Mirrors persistCollectionPostHandling for modified collections, and swallows failures the
	 * same way.
	 */
	public Properties persistModifiedCollectionPostHandling(Properties collectionProps) {
		try {
			if(collectionProps.get("isConfigApi") != null && (Boolean)collectionProps.get("isConfigApi") ){
				saveUploadedFilesNew(collectionProps);
			}else{
				saveUploadedFiles(collectionProps);
			}
  	    }
	  	catch (Exception ex) {
	  		logger.log(java.util.logging.Level.WARNING, className + " Exception occured while uploading files: " + collectionProps, ex);
  	    	ex.printStackTrace();
  	    }
		return collectionProps;
	}

	/**
	 * Removes the same folder that deleteCollection removes, without deleting the collection
	 * itself. Errors are printed and not rethrown.
	 */
	public void deleteCollectionPostHandling(Long collectionId) {  
        try {
            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            String desFileDir = ConfigurationUtil.getInstance().getFileFolderConfigRepAbsoluteDir(customerId, collectionId);
            ApiFactory.getFileAccessAPI().deleteDirectory(desFileDir);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when any recorded key has this configDataId at index 1 and this folder name at
     * index 2. For example, "5\7\9\f.txt" keeps folder "9" under config 7, while folder "8" is
     * deleted.
     */
    private static boolean isKeptItemDir(List actualFilelist, Long configDataId, String folderName) {
        for (Object obj : actualFilelist) {
            String[] parts = ((String) obj).replaceAll("/", "\\\\").split("\\\\");
            if (parts[1].equals(String.valueOf(configDataId)) && parts[2].equals(folderName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Both paths are made canonical, which resolves ".." segments and symbolic links.
     * Path.startsWith then compares whole name elements, so "/data/base2" is not inside
     * "/data/base". An IOException from canonicalisation propagates to saveUploadedFiles' caller.
     */
    private static boolean isPathInsideDir(String path, String baseDir) throws IOException {
        File base = new File(baseDir).getCanonicalFile();
        File file = new File(path).getCanonicalFile();
        return file.toPath().startsWith(base.toPath());
    }

    class FileFilter implements FilenameFilter {

        @Override
        public boolean accept(File dir, String name) {
            return !name.startsWith(".");
        }
    }
}
