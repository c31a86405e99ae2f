/*
 * Persists shortcut configurations through the parent ConfigHandler and then moves the uploaded
 * shortcut files into collection-specific directories. The "isConfigApi" property picks the file
 * path. When it is true, saveUploadedFilesNew moves the files referenced by FILE_ID for config 114
 * rows. Otherwise saveUploadedFiles moves icon files from a temp or source location, rewrites
 * ICON_NAME in the database and deletes the emptied source directories. Flows that modify a
 * collection first store the existing configurations under "oldconfigDOList" ahead of the parent
 * update. The Pre/PostHandling methods split these steps for callers that run the persist
 * themselves, and isWithinDir keeps resolved icon sources under the server home or the collections
 * directory.
 */
package com.adventnet.sym.server.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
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

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ShortcutConfigHandler extends ConfigHandler implements ConfigExtnOperations {

	/**
	 * Used as a prefix in log messages.
	 */
	String className = ShortcutConfigHandler.class.getName();

	private Logger logger = Logger.getLogger("ConfigLogger");
	private DCEventLogUtil dcEventLogutil = null;

	/**
	 * Private, so instances come only from getInstance, and each one gets its own DCEventLogUtil.
	 */
	private ShortcutConfigHandler() {
		dcEventLogutil = new DCEventLogUtil();
	}

	/**
	 * Builds a new object on every call; no instance is shared between callers.
	 */
	public static synchronized ShortcutConfigHandler getInstance() {
		return new ShortcutConfigHandler();
	}

	/**
	 * A missing key yields false; a stored value that is not a Boolean makes the cast throw
	 * ClassCastException.
	 */
	public boolean isShortcutConfig(Properties prop) {
		boolean returnType = false;
		Boolean isShortcutConfig = (Boolean) prop.get("isShortcutConfig");
		if (isShortcutConfig != null) {
			returnType = isShortcutConfig;
		}
		return returnType;
	}

	@Override
	public Properties constructSingleConfigProps(ConfigCollection collnObject, String action, Long loginId) throws DCAPIException {
		Properties collectionProps = new Properties();
		Boolean isSingleConfig = collnObject.isSingleConfig;
		if (isSingleConfig) {
			collectionProps = super.constructSingleConfigProps(collnObject, action, loginId);
		}
		collectionProps.put("isShortcutConfig", true);
		return collectionProps;
	}

	/**
	 * With doPrePostHandling false, this is just the parent persist; with true, it behaves like
	 * the one-argument overload.
	 */
	public Properties persistModifiedCollection(Properties collectionProps, boolean doPrePostHandling) throws SyMException {
		try {
			// The existing configurations are read ahead of the parent update and stored only when
			// the lookup returns non-null.
			if (doPrePostHandling) {
				Long collectionID = (Long) collectionProps.get("collectionId");
				List configDOs = ConfigUtil.getConfigurations(collectionID);
				if (configDOs != null) {
					collectionProps.put("oldconfigDOList", configDOs);
				}
			}
			collectionProps = super.persistModifiedCollection(collectionProps);
			if (doPrePostHandling) {
				// A missing or false isConfigApi takes the legacy icon path; only an explicit true
				// takes saveUploadedFilesNew.
				if (collectionProps.get("isConfigApi") != null && (Boolean) collectionProps.get("isConfigApi")) {
					saveUploadedFilesNew(collectionProps);
				} else {
					saveUploadedFiles(collectionProps); //icon files are moved here
				}
			}
			return collectionProps;
		} catch (Exception ex) {
			logger.log(Level.WARNING, className + " Exception occured while updating the collection in DB: " + collectionProps, ex);
			throw new SyMException(1002, ex.getMessage(), ex);
		}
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
				saveUploadedFiles(collectionProps); //icon files are moved here
			}
			return collectionProps;
		} catch (Exception ex) {
			logger.log(Level.WARNING, className + " Exception occured while updating the collection in DB: " + collectionProps, ex);
			throw new SyMException(1002, ex.getMessage(), ex);
		}
	}

	public Properties persistCollection(Properties collectionProps, boolean doPostHandling) throws SyMException {
		try {
			collectionProps = super.persistCollection(collectionProps);
			if (doPostHandling) {
				if (collectionProps.get("isConfigApi") != null && (Boolean) collectionProps.get("isConfigApi")) {
					saveUploadedFilesNew(collectionProps);
				} else {
					saveUploadedFiles(collectionProps); //icon files are moved here
				}
			}
			return collectionProps;
		} catch (Exception ex) {
			logger.log(Level.WARNING, className + " Exception occured while updating the collection in DB: " + collectionProps, ex);
			throw new SyMException(1002, ex.getMessage(), ex);
		}
	}

	@Override
	public Properties persistCollection(Properties collectionProps) throws SyMException {
		try {
			collectionProps = super.persistCollection(collectionProps);
			if (collectionProps.get("isConfigApi") != null && (Boolean) collectionProps.get("isConfigApi")) {
				saveUploadedFilesNew(collectionProps);
			} else {
				saveUploadedFiles(collectionProps); //icon files are moved here
			}
			return collectionProps;
		} catch (Exception ex) {
			logger.log(Level.WARNING, className + " Exception occured while updating the collection in DB: " + collectionProps, ex);
			throw new SyMException(1002, ex.getMessage(), ex);
		}
	}

	/**
	 * For each config DataObject, moves its icons and then deletes the source directories that the
	 * move emptied. Exceptions are logged and not rethrown, so the persist still returns normally.
	 * Without a CollnToCustomerRel table, customerId stays null and global paths are used.
	 */
	public void saveUploadedFiles(Properties collectionProps) throws DataAccessException, SyMException, Exception {
		try {
			List configDO = (List) collectionProps.get("configDOList");
			String collectionId = String.valueOf(collectionProps.get("collectionId"));
			DataObject collectionDO = (DataObject) collectionProps.get("collectionDO");
			String customerId = null;
			if (collectionDO.containsTable("CollnToCustomerRel")) {
				customerId = String.valueOf(collectionDO.getFirstValue("CollnToCustomerRel", "CUSTOMER_ID"));
			}
			//for the cloned collection, to identify the source collnection for icon names
			Long sourcefileCustId = null;
			// Here the value must already be a Long; the config-API path instead parses it from
			// toString.
			if (collectionProps.get("sourceCustId") != null) {
				sourcefileCustId = (Long) collectionProps.get("sourceCustId");
			}
			for (int i = 0; i < configDO.size(); i++) {
				DataObject singleConfigDO = (DataObject) configDO.get(i);
				ArrayList oldIconDirList = moveIconFilesFromTemp(singleConfigDO, collectionId, customerId, sourcefileCustId);
				for (Object arrayObj : oldIconDirList) {
					String oldIconDir = (String) arrayObj;
					// Only non-empty paths that still exist as directories are deleted;
					// moveIconFilesFromTemp lists a parent only after its file was copied and
					// deleted.
					if (oldIconDir != null && !oldIconDir.equals("")) {
						File file = new File(oldIconDir);
						if (file.isDirectory()) {
							ApiFactory.getFileAccessAPI().deleteDirectory(oldIconDir);
						}
					}
				}
			}
		} catch (Exception ex) {
			logger.log(Level.WARNING, " ShortcutConfigHandler : Exception while retrieving uploaded configuration files from temporary location.", ex);
		}
	}

	private void saveUploadedFilesNew(Properties collProps) {
		try {

			Boolean isClone = false;
			// isClone is true when either clonedConfig or isTemplateClone is true; && binds before
			// ||, so each pair is checked on its own.
			if (collProps.get("clonedConfig") != null && ((Boolean) collProps.get("clonedConfig")) || (collProps.get("isTemplateClone") != null && ((Boolean) collProps.get("isTemplateClone")))) {
				isClone = true;
			}

			List configDO = (List) collProps.get("configDOList");
			String collectionId = String.valueOf(collProps.get("collectionId"));
			DataObject collectionDO = (DataObject) collProps.get("collectionDO");
			String customerId;
			if (collectionDO.containsTable("CollnToCustomerRel")) {
				customerId = String.valueOf(collectionDO.getFirstValue("CollnToCustomerRel", "CUSTOMER_ID"));
			} else {
				customerId = null;
			}
			Long sourceCustId = null;
			if (isClone) {
				// sourceCustId is used only for clones. Parsing through toString accepts Long,
				// Integer or String values; a non-numeric value throws NumberFormatException,
				// which the catch below rethrows unchecked.
				sourceCustId = collProps.get("sourceCustId") != null ? Long.parseLong(collProps.get("sourceCustId").toString()) : null;
			}
			for (int i = 0; i < configDO.size(); i++) {
				DataObject singleFilterDO = (DataObject) configDO.get(i);
				moveShortcutFiles(singleFilterDO, collectionId, customerId, isClone, sourceCustId);
			}
		} catch (Exception ex) {
			// Rethrown unchecked so that the persist methods' catch converts it to SyMException.
			logger.log(Level.SEVERE, "Error while creating Certificate Distribution XMLs", ex);
			throw new RuntimeException(ex);
		}
	}

	private void moveShortcutFiles(DataObject singleFilterDO, String collectionId, String customerId, Boolean isClone, Long sourceCustId) throws Exception {
		String configDataId = String.valueOf(singleFilterDO.getRow("ConfigData").get("CONFIG_DATA_ID"));
		Integer configId = (Integer) singleFilterDO.getRow("ConfigData").get("CONFIG_ID");
		// Rows of any other CONFIG_ID are left untouched.
		if (configId.intValue() == 114) {
			Iterator dataItemRows = singleFilterDO.getRows("ShortcutPropsConfig");
			while (dataItemRows.hasNext()) {
				Row fileMappingRow = (Row) dataItemRows.next();
				Long fileID = (Long) fileMappingRow.get("FILE_ID");
				// Rows whose FILE_ID is null or -1 are skipped.
				if (fileID != null && fileID.longValue() != -1) {
					String shotcutId = String.valueOf(fileMappingRow.get("SC_CONFIG_ID"));
					// Relative target of the form collectionId/scConfigId/, ending in a separator.
					String relativeDir = collectionId + File.separator + shotcutId + File.separator;
					// Takes the global branch when there is no customer, or when the source
					// customer is -1. With customerId 5 and source -1, the destination moves under
					// client-data/5/collections and destCustId becomes 5.
					if (customerId == null || (sourceCustId != null && sourceCustId.equals(-1L))) {
						//move from global repository
						Long destCustId = null;
						String metaDataDirStr = DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator + "client-data" + File.separator + "collections" + File.separator + collectionId;
						if (customerId != null) {
							destCustId = Long.valueOf(customerId);
							metaDataDirStr = DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator + "client-data" + File.separator + destCustId + File.separator + "collections" + File.separator + collectionId;
						}
						// The parent of metaDataDirStr is the collections directory. For
						// collection 42 and shortcut 7, ".../client-data/collections/42" becomes
						// ".../client-data/collections/" plus "42/7/".
						String desparentDir = new File(metaDataDirStr).getParent();
						String destFilePath = desparentDir + File.separator + relativeDir;
						moveUploadedFileToCollnSpecificDirForAllCust(singleFilterDO, fileMappingRow, isClone, destFilePath, destCustId);
					} else {
						//move from customer coll repository
						String desCollnDir = DCMetaDataUtil.getInstance().getCollnDirFullPath(Long.valueOf(customerId), Long.valueOf(collectionId));
						String desparentDir = new File(desCollnDir).getParent();
						String destFilePath = desparentDir + File.separator + relativeDir;
						moveUploadedFileToCollectionSpecificDir(singleFilterDO, fileMappingRow, isClone, Long.valueOf(customerId), destFilePath);
					}
				}
			}
		}
	}

	/**
	 * For each ShortcutPropsConfig row, copies the icon to collnDir/scConfigId/fileName and sets
	 * ICON_NAME to the relative form collectionId/scConfigId/fileName. It returns the parent
	 * directories of the sources it deleted. Any exception ends the loop and returns the list
	 * built so far.
	 */
	private ArrayList moveIconFilesFromTemp(DataObject singleConfigDO, String collectionId, String customerId, Long sourceFileCustId) throws Exception {
		logger.log(Level.INFO, "move icon files from temp");
		ArrayList oldDirList = new ArrayList();
		try {
			Iterator iterator = singleConfigDO.getRows("ShortcutPropsConfig");
			while (iterator.hasNext()) {
				Row scPropsConfigRow = (Row) iterator.next();
				Long scConfigID = (Long) scPropsConfigRow.get("SC_CONFIG_ID");
				String iconFileLocation = (String) scPropsConfigRow.get("ICON_NAME");
				// "" and "--" are skipped. A null ICON_NAME throws NullPointerException, which the
				// outer catch logs, and the remaining rows are not processed.
				if (!iconFileLocation.equals("") && !iconFileLocation.equals("--")) {
					String fileName = ApiFactory.getFileAccessAPI().getFileName(iconFileLocation);

					String collnDir = DCMetaDataUtil.getInstance().getCollnDirFullPath(Long.valueOf(collectionId));
					if (customerId != null) {
						collnDir = DCMetaDataUtil.getInstance().getCollnDirFullPath(Long.valueOf(customerId), Long.valueOf(collectionId));
					}

					String destnFile = collnDir + File.separator + scConfigID + File.separator + fileName;
					String iconName = collectionId + File.separator + scConfigID + File.separator + fileName;
					boolean copyStatus = false;
					//handled for move and clone flows
					if (iconFileLocation.startsWith("..") || iconFileLocation.startsWith(System.getProperty("server.home"))) {
						//files are in the server directory or temp dir
						if (!isWithinDir(iconFileLocation, System.getProperty("server.home"))) {
							logger.log(Level.WARNING, className + " Icon file location is outside the server directory, skipping : " + iconFileLocation);
							continue;
						}
						// Copy and then delete makes a move; the source's parent is recorded so
						// saveUploadedFiles can remove it.
						copyStatus = ApiFactory.getFileAccessAPI().copyFile(iconFileLocation, destnFile);
						if (copyStatus) {
							ApiFactory.getFileAccessAPI().deleteFile(iconFileLocation);
							oldDirList.add(new File(iconFileLocation).getParent());
						}
					} else {
						//files are in the parent coll dir - icon names only have the colnId/confId/name
						String collectionsDir = DCMetaDataUtil.getInstance().getClientDataDir() + File.separator + "collections";
						if (customerId != null) {
							collectionsDir = DCMetaDataUtil.getInstance().getClientDataDir(Long.valueOf(customerId)) + File.separator + "collections";
						}
						//for cloning to a different customer
						if (sourceFileCustId != null) {
							collectionsDir = DCMetaDataUtil.getInstance().getClientDataDir(sourceFileCustId) + File.separator + "collections";
						}
						if (sourceFileCustId != null && sourceFileCustId.equals(-1L)) {
							collectionsDir = DCMetaDataUtil.getInstance().getClientDataDir() + File.separator + "collections";
						}
						String fullSrcPath = collectionsDir + File.separator + iconFileLocation;
						if (!isWithinDir(fullSrcPath, collectionsDir)) {
							logger.log(Level.WARNING, className + " Icon file location is outside the collections directory, skipping : " + iconFileLocation);
							continue;
						}
						// When the source and destination are the same, copyStatus stays false, so
						// neither a copy nor a database update happens.
						if(!destnFile.equals(fullSrcPath))
						{
						copyStatus = ApiFactory.getFileAccessAPI().copyFile(fullSrcPath, destnFile);
						// The source is deleted only when ICON_NAME is already under this
						// collection. With collectionId 42, "42/7/a.png" is deleted, while
						// "17/7/a.png" from a cloned collection is kept.
						if (copyStatus && iconFileLocation.startsWith(collectionId + File.separator)) //for move scenario from the parent dir
						{
							ApiFactory.getFileAccessAPI().deleteFile(fullSrcPath);
							oldDirList.add(new File(fullSrcPath).getParent());
						}
						}

					}

					// ICON_NAME changes only after a successful copy. The row is fetched fresh by
					// SC_CONFIG_ID, then updated in that DataObject, which is persisted, and in
					// singleConfigDO, so the in-memory config matches.
					if (copyStatus) {
						SelectQuery query = new SelectQueryImpl(new Table("ShortcutPropsConfig"));
						query.setCriteria(new Criteria(Column.getColumn("ShortcutPropsConfig", "SC_CONFIG_ID"), scConfigID, QueryConstants.EQUAL));
						query.addSelectColumn(new Column(null, "*"));
						DataObject iconDO = null;
						try {
							iconDO = SyMUtil.getPersistence().get(query);
						} catch (Exception e) {
							logger.log(Level.SEVERE, className + " Exception while fetching DO to update new ICON File Location : " + e);
							// A fetch failure skips only this row's update; the copied file stays
							// in place.
							continue;
						}
						Row dispRow = iconDO.getRow("ShortcutPropsConfig");
						dispRow.set("ICON_NAME", iconName);

						iconDO.updateRow(dispRow);
						singleConfigDO.updateRow(dispRow);
						SyMUtil.getPersistence().update(iconDO);
					}
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, className + " Exception occured in moveIconFilesFromTemp : " + e);
		}
		return oldDirList;

	}

	/**
	 * Canonical paths resolve ".." and symbolic links. The trailing-separator check keeps "/a/bc"
	 * from counting as inside "/a/b", while "/a/b" itself and "/a/b/x" pass.
	 */
	private boolean isWithinDir(String path, String baseDir) throws IOException {
		String base = new File(baseDir).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		return target.equals(base) || target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}

	/**
	 * Exceptions are logged and rethrown unchecked. The same props object is returned.
	 */
	public Properties persistCollectionPostHandling(Properties collectionProps) {
		try {
			if (collectionProps.get("isConfigApi") != null && (Boolean) collectionProps.get("isConfigApi")) {
				saveUploadedFilesNew(collectionProps);
			} else {
				saveUploadedFiles(collectionProps);
			}
		} catch (Exception ex) {
			logger.log(Level.WARNING, className + " Exception occured in PersistCollectionPostHandling: " + collectionProps, ex);
			throw new RuntimeException(ex);
		}
		return collectionProps;
	}

	/**
	 * Failures are logged and swallowed, so the returned properties may lack oldconfigDOList.
	 */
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

	/**
	 * Unlike the pre-handling step, failures here are rethrown unchecked.
	 */
	public Properties persistModifiedCollectionPostHandling(Properties collectionProps) {
		try {
			if (collectionProps.get("isConfigApi") != null && (Boolean) collectionProps.get("isConfigApi")) {
				saveUploadedFilesNew(collectionProps);
			} else {
				saveUploadedFiles(collectionProps); //To move icon files from Temp Location
			}
		} catch (Exception ex) {
			logger.log(Level.WARNING, className + " Exception occured while updating the collection in DB: " + collectionProps, ex);
			throw new RuntimeException(ex);
		}
		return collectionProps;
	}

	public void deleteCollectionPostHandling(Long collectionId) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	/**
	 * Accepts names that do not start with a dot: "icon.png" passes, while ".tmp" is rejected.
	 */
	class FileFilter implements FilenameFilter {

		@Override
		public boolean accept(File dir, String name) {
			if (!name.startsWith(".")) {
				return true;
			}
			return false;
		}
	}
}
