/*
 * Handles saving of appearance and personalization configuration collections and adds font-file
 * handling around the parent handler's persistence. Each persist entry point lets the parent write
 * the collection and then calls saveUploadedFiles. That method walks every configuration
 * DataObject and has moveFontFilesFromTemp copy local font files into a per-collection directory,
 * rewrite their FILE_LOCATION and delete superseded files. For modifications, the collection's
 * existing configurations are read into "oldconfigDOList" before the parent writes, so the later
 * cleanup can find font files the new version no longer uses. The PreHandling and PostHandling
 * methods split these same steps for callers that run persistence themselves, and they must be
 * called in that order around the write.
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
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AppearanceAndPersonalizationConfigHandler extends ConfigHandler implements ConfigExtnOperations
{
	String className = AppearanceAndPersonalizationConfigHandler.class.getName();
	private Logger logger = Logger.getLogger("ConfigLogger");
	private DCEventLogUtil dcEventLogutil = null;
	/**
	 * Builds a handler with its own event-log helper; construction is reachable only through
	 * getInstance.
	 */
	private AppearanceAndPersonalizationConfigHandler(){
		dcEventLogutil = new DCEventLogUtil(); 
	}

	/**
	 * Returns a new handler on every call, so handlers share no state through this method.
	 */
	public static synchronized AppearanceAndPersonalizationConfigHandler getInstance() {
		return new AppearanceAndPersonalizationConfigHandler();
	}

	/**
	 * Reads the Boolean stored under "isAppearanceAndPersonalizationConfig", and a missing key
	 * gives false. A non-Boolean value under that key makes the cast throw ClassCastException.
	 */
	public boolean isAppearanceAndPersonalizationConfig(final Properties prop) {
		boolean returnType = false;
		final Boolean isAppAndPerConfig = (Boolean) prop.get("isAppearanceAndPersonalizationConfig");
		if (isAppAndPerConfig != null) {
			returnType = isAppAndPerConfig;
		}
		return returnType;
	}

	/**
	 * Same steps as the one-argument override, but the old-configuration snapshot and the
	 * font-file move run only when doPrePostHandling is true; with false it only delegates to the
	 * parent. Any failure is logged and rethrown as SyMException code 1002.
	 */
	public Properties persistModifiedCollection(Properties collectionProps, boolean doPrePostHandling) throws SyMException {
		try {
				// The snapshot must be read before the parent writes the new version, because
				// afterwards the stored rows are the new ones and the old font files could no
				// longer be found for deletion.
				if (doPrePostHandling) {
					Long collectionID = (Long) collectionProps.get("collectionId");
					List configDOs = ConfigUtil.getConfigurations(collectionID);                    
					collectionProps.put("oldconfigDOList", configDOs);
				}
				collectionProps = super.persistModifiedCollection(collectionProps);
				if (doPrePostHandling) {
					saveUploadedFiles(collectionProps);
				}
			}
		catch (Exception ex) {
			logger.log(Level.WARNING, className+" Exception occured while updating the collection in DB: "+collectionProps, ex);
			throw new SyMException(1002,ex.getMessage(), ex);
		}
		return collectionProps;
	}
	@Override
	public Properties persistModifiedCollection(Properties collectionProps) throws SyMException {
		try {
				Long collectionID = (Long) collectionProps.get("collectionId");
				List configDOs = ConfigUtil.getConfigurations(collectionID);                    
				collectionProps.put("oldconfigDOList", configDOs);
				collectionProps = super.persistModifiedCollection(collectionProps);
                saveUploadedFiles(collectionProps);
		}
		catch (Exception ex) {
			logger.log(Level.WARNING, className+" Exception occured while updating the collection in DB: "+collectionProps, ex);
			throw new SyMException(1002,ex.getMessage(), ex);
		}
		return collectionProps;
	}

	/**
	 * Creates a collection through the parent and moves font files only when doPostHandling is
	 * true. No snapshot is taken here, so "oldconfigDOList" stays absent unless the caller
	 * supplied one, and the old-file cleanup is then skipped.
	 */
	public Properties persistCollection(Properties collectionProps,boolean doPostHandling) throws SyMException {
		try {
			collectionProps = super.persistCollection(collectionProps);
			if (doPostHandling) {
				saveUploadedFiles(collectionProps);
			}
		}
		catch (Exception ex) {
			logger.log(Level.WARNING, className+" Exception occured while updating the collection in DB: "+collectionProps, ex);
			throw new SyMException(1002,ex.getMessage(), ex);
		}
		return collectionProps;
	}

	@Override 
	public Properties persistCollection(Properties collectionProps) throws SyMException {
		try {
			collectionProps = super.persistCollection(collectionProps);
			saveUploadedFiles(collectionProps);
		}
		catch (Exception ex) {
			logger.log(Level.WARNING, className+" Exception occured while updating the collection in DB: "+collectionProps, ex);
			throw new SyMException(1002,ex.getMessage(), ex);
		}
		return collectionProps;
	}

	/*
	 * Moves uploaded font files of each configuration into the collection's
	 * directory and removes the directories they were copied from.
	 * Errors are logged and not rethrown.
	 */
	public void saveUploadedFiles(Properties collectionProps) throws DataAccessException, SyMException, Exception {
		try {
			// Gathers domain names from the "Filter" rows of every filter DataObject and
			// de-duplicates them. A missing "filterDOList" raises NullPointerException here, which
			// the catch below logs.
			List filterDO = (List) collectionProps.get("filterDOList");
			ArrayList filters = new ArrayList();
			for (int i = 0; i < filterDO.size() ; i++) {
				DataObject singleFilterDO = (DataObject) filterDO.get(i);
				Iterator filterRows = singleFilterDO.getRows("Filter");
				while(filterRows.hasNext()) {
					Row filterRow = (Row) filterRows.next();
					filters.add(filterRow.get("DOMAIN_NETBIOS_NAME"));
				}
			}
			Set<String> uniqueFilters = new HashSet<String>(filters);
			List configDO = (List) collectionProps.get("configDOList");
			List oldFilterDO = (List)collectionProps.get("oldFilterDOList");
			ArrayList oldFilters = new ArrayList();
			if(oldFilterDO != null) {
				for (int i = 0; i < oldFilterDO.size() ; i++) {
					DataObject singleFilterDO = (DataObject) oldFilterDO.get(i);
					Iterator filterRows = singleFilterDO.getRows("Filter");
					while(filterRows.hasNext()) {
						Row filterRow = (Row) filterRows.next();
						oldFilters.add(filterRow.get("DOMAIN_NETBIOS_NAME"));
					}
				}
			}
			String collectionId = String.valueOf(collectionProps.get("collectionId"));
			DataObject collectionDO = (DataObject) collectionProps.get("collectionDO");
			List oldConfigDOList = (List)collectionProps.get("oldconfigDOList");
			// The customer ID is needed to locate the collection directory; it is read from the
			// first CollnToCustomerRel row of the collection DataObject.
			String customerId = String.valueOf(collectionDO.getFirstValue("CollnToCustomerRel", "CUSTOMER_ID"));
			for (int i = 0; i < configDO.size() ; i++) {
				DataObject singleFilterDO = (DataObject) configDO.get(i);
				// Each call returns the parent directories of the source files it copied. Those
				// directories are removed once their copy has succeeded, and null or empty entries
				// are skipped.
				ArrayList oldFontFilesDirList = moveFontFilesFromTemp(singleFilterDO, uniqueFilters, collectionId, customerId, oldConfigDOList);
				for(Object arrayObj: oldFontFilesDirList){
					String oldFontFilesDir = (String) arrayObj;
					if(oldFontFilesDir != null && !oldFontFilesDir.equals("")){
						ApiFactory.getFileAccessAPI().deleteDirectory(oldFontFilesDir);
					}
				}
			}
		}
		catch (Exception ex) {
			logger.log(Level.WARNING, "AppearanceAndPersonalizationConfigHandler: " +
					"Exception while retrieving uploaded configuration files from temporary location.", ex);
		}
		
	}

	/**
	 * Processes one configuration DataObject. For each ConfigDataItem it takes the matching
	 * FontSettings row and copies a local font file to collectionId/configDataId/itemId/fileName
	 * under the parent of the collection directory. It then rewrites FILE_LOCATION both in this
	 * DataObject and in storage. Afterwards it deletes any local font file listed in the first old
	 * configuration that was not placed or kept in this pass. Returns the parent directories of
	 * the copied source files.
	 */
	private ArrayList moveFontFilesFromTemp(DataObject singleFilterDO, Set uniqueFilters, String collectionId, String customerId,List oldConfigDOList) throws Exception {
		
		ArrayList newFontFilesGenerated = new ArrayList();

		String configDataId = String.valueOf(singleFilterDO.getRow("ConfigData").get("CONFIG_DATA_ID"));
		Iterator dataItemRows = singleFilterDO.getRows("ConfigDataItem");
		
		ArrayList oldDirList = new ArrayList();
		while (dataItemRows.hasNext()) {
			Row dataItemRow = (Row) dataItemRows.next();
			Object dataItemId = dataItemRow.get("CONFIG_DATA_ITEM_ID");
			Column dataItemIdColumn = new Column("FontSettings", "CONFIG_DATA_ITEM_ID");
			Criteria dataItemIdCriteria = new Criteria(dataItemIdColumn, dataItemId, QueryConstants.EQUAL);
			// Only the first FontSettings row for the item is used, and an item without one is
			// skipped.
			Iterator fontRows = singleFilterDO.getRows("FontSettings", dataItemIdCriteria);
			if (fontRows.hasNext()) {
				Row fontRow = (Row) fontRows.next();
				// A value of 1 is treated as a local file; any other value skips all copying for
				// this item. A null value would fail the unboxing.
				int isLocalFile = (Integer) fontRow.get("IS_HTTP_FETCH_REQUIRED");
				String fontFileLocation = (String)fontRow.get("FILE_LOCATION");
				String fileName = fontFileLocation;
				fileName = ApiFactory.getFileAccessAPI().getFileName(fileName);
				String configDataItemId = String.valueOf(fontRow.get("CONFIG_DATA_ITEM_ID"));
				// Example: collection 101, config data 7, item 42 and file a.ttf give
				// 101/7/42/a.ttf, joined with the platform separator.
				String relativeDir = collectionId + File.separator + configDataId + File.separator + configDataItemId + File.separator + fileName;
				
				// If FILE_LOCATION already contains the target relative path, the file is taken to
				// be in place and is not copied again.
				if(isLocalFile == 1 && fontFileLocation.indexOf(relativeDir)==-1){  
					String desCollnDir = DCMetaDataUtil.getInstance().getCollnDirFullPath(Long.valueOf(customerId), Long.valueOf(collectionId));
					String desparentDir = new File(desCollnDir).getParent();
					int noOfFilesCopied = 0;
					String desFileName = desparentDir + File.separator + relativeDir;
					// Keeping track of font files generated for collection
					newFontFilesGenerated.add(desFileName);
					boolean status = false;
					// A location starting with ".." is passed to copyFile as given. Any other
					// location is resolved under the client-data parent directory plus the parent
					// of the collection's stored path. When no path is stored, the customer's
					// collections folder under the relative client-data directory is used instead.
					if (!fontFileLocation.startsWith("..")) {
						String srcCollnDir = ConfigHandler.getInstance().getcollectionPathfromMeta(Long.valueOf(collectionId));
						String srcParentDir;
						if (srcCollnDir == null) {
							srcParentDir = DCMetaDataUtil.getInstance().getClientDataDirRelative() + File.separator +customerId+File.separator +"collections";
						} else {
							srcParentDir = new File(srcCollnDir).getParent();
						}
						String existingLocation = DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator + srcParentDir + File.separator + fontFileLocation;
						// Copying a file onto itself is skipped, compared case-insensitively. This
						// leaves status false, so nothing below is updated.
						if (!existingLocation.equalsIgnoreCase(desFileName)) {
							status = ApiFactory.getFileAccessAPI().copyFile(existingLocation, desFileName);
						}
					} else {
						status = ApiFactory.getFileAccessAPI().copyFile(fontFileLocation, desFileName);
					}
					if(status){
						noOfFilesCopied ++ ;
					}
					// noOfFilesCopied is only 0 or 1 here, so this block runs only after a
					// successful copy.
					if(noOfFilesCopied>0){ 
						// The source file's directory is handed back to saveUploadedFiles for
						// deletion.
						oldDirList.add((new File(fontFileLocation)).getParent()); 
						fontRow.set("FILE_LOCATION", relativeDir);
						Object configDataItemID = fontRow.get("CONFIG_DATA_ITEM_ID");
						singleFilterDO.updateRow(fontRow);
						// Besides the in-memory DataObject, the stored FontSettings row is fetched
						// by item ID and its FILE_LOCATION is written directly through
						// persistence.
						Criteria criteria1 = new Criteria(Column.getColumn("FontSettings", "CONFIG_DATA_ITEM_ID"), configDataItemID, QueryConstants.EQUAL);
						DataObject d = SyMUtil.getPersistence().get("FontSettings", criteria1);
						Row dispRow = d.getRow("FontSettings");
						dispRow.set("FILE_LOCATION", relativeDir);
						d.updateRow(dispRow);
						SyMUtil.getPersistence().update(d);
					}
				} else if (isLocalFile == 1) {
					String desCollnDir = DCMetaDataUtil.getInstance().getCollnDirFullPath(Long.valueOf(customerId), Long.valueOf(collectionId));
					newFontFilesGenerated.add(new File(desCollnDir).getParent() + File.separator + relativeDir);
				}
			}
		}
		// Only the first old configuration DataObject is examined, and only when the collection
		// has a stored path. Each of its local font files whose absolute path has no exact string
		// match in newFontFilesGenerated is deleted together with its parent directory.
		if(oldConfigDOList != null && oldConfigDOList.size()>0){
			DataObject singleConfigDO1 = (DataObject) oldConfigDOList.get(0);
			Iterator fontoldRows = singleConfigDO1.getRows("FontSettings");
			while(fontoldRows.hasNext()){
				Row fontoldconfigrow = (Row) fontoldRows.next();
				int isOldLocalFile =  (Integer) fontoldconfigrow.get("IS_HTTP_FETCH_REQUIRED");
				if (isOldLocalFile == 1 ) {
					String fontOldFileLocation = (String)fontoldconfigrow.get("FILE_LOCATION");
					String srcCollnDir = ConfigHandler.getInstance().getcollectionPathfromMeta(Long.valueOf(collectionId));
					if (srcCollnDir != null) {
						String srcParentDir = new File(srcCollnDir).getParent();
						String existingLocation = DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator + srcParentDir + File.separator + fontOldFileLocation;
						if(!newFontFilesGenerated.contains(existingLocation)){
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

	/**
	 * Post step for callers that persist the collection themselves. It moves font files, returns
	 * the same Properties and logs rather than throws on failure.
	 */
	public Properties persistCollectionPostHandling(Properties collectionProps) {
			try {
				saveUploadedFiles(collectionProps);
			}
			catch (Exception ex) {
				logger.log(Level.WARNING, className + " Exception occured while updating the collection in DB: " +
						collectionProps, ex);
                ex.printStackTrace();
			}
			return collectionProps;
	}

	/**
	 * Must run before the caller writes the modified collection so that "oldconfigDOList" holds
	 * the configurations as they were. On failure it logs and returns the properties without the
	 * snapshot, which disables the old-file cleanup.
	 */
	public Properties persistModifiedCollectionPreHandling(Properties collectionProps) {
		try {
			Long collectionID = (Long) collectionProps.get("collectionId");
			List configDOs = ConfigUtil.getConfigurations(collectionID);
			collectionProps.put("oldconfigDOList", configDOs);
		}
		catch (Exception ex) {
			logger.log(Level.WARNING, className + " Exception occured while updating the collection in DB: " +
					collectionProps, ex);
            ex.printStackTrace();
		}
		return collectionProps;
	}

	/**
	 * Counterpart to the pre step, run after the write; failures are logged and not thrown.
	 */
	public Properties persistModifiedCollectionPostHandling(Properties collectionProps) {
		try {
			saveUploadedFiles(collectionProps);
		}
		catch (Exception ex) {
			logger.log(Level.WARNING, className + " Exception occured in PersistModifiedCollectionPostHandling: " +
					collectionProps, ex);
			ex.printStackTrace();
		}
		return collectionProps;
	}
	
    public void deleteCollectionPostHandling(Long collectionId) { 
        throw new UnsupportedOperationException("Not supported yet.");
    }
    class FileFilter implements FilenameFilter {
        @Override
        public boolean accept(File dir, String name) {
                return !(name.startsWith("."));
        }
    }
}
