package com.adventnet.sym.server.crawler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import java.io.File;
import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Applies a downloaded CRS module to the database and to the patch-resources folder. Each method
 * does all its database work in one user transaction.
 */
public class DBSyncHandler {

	static Logger logger = Logger.getLogger("CRSLogger");
	String sourceClass = "DBSyncHandler";
	private static final String SEPARATOR = File.separator;
	private String baseDir = ApiFactoryProvider.getUtilAccessAPI().getServerHome() + SEPARATOR + "conf" + SEPARATOR + "CRSData" + SEPARATOR;
	String sysBaseDir = ApiFactoryProvider.getUtilAccessAPI().getServerHome();

	/**
	 * Stores the updated definitions, sets the module's version, copies the first downloaded file
	 * to patch-resources and registers it under the "dcdriverupdates-bin" key. Returns true only
	 * after the commit succeeds; any exception rolls everything back and returns false.
	 */
	private boolean copyDriverDll(Properties downloadProps) {
		final String sourceMethod = "copyDriverDll";
		boolean returnValue = false;
		// Read before the try so the error log in the catch block can include the list.
		ArrayList downloadedXML = (ArrayList) downloadProps.get("downloadList");
		try {
			SyMUtil.getUserTransaction().begin();
			DataObject defData = (DataObject) downloadProps.get("modifiedDef");
			SyMLogger.info(logger, sourceClass, sourceMethod, "Updating definition data : " + defData);
			// Written first so that any later failure rolls the definitions back together with the
			// version bump.
			SyMUtil.getPersistence().update(defData);		//Updating definition data

			Long metaDataVer = (Long) downloadProps.get("metaDataVersion");
			Long metaDataId = (Long) downloadProps.get("metaDataId");
			String baseFolder = (String) downloadProps.get("baseFolder");

			SyMLogger.info(logger, sourceClass, sourceMethod, "Updating new crs version to LocalCRSModuleData : " + metaDataVer);

			UpdateQuery upQr = new UpdateQueryImpl("LocalCRSModuleData");
			Criteria crsCrt = new Criteria(new Column("LocalCRSModuleData", "CRS_MODULE_ID"), metaDataId, 0);
			upQr.setCriteria(crsCrt);
			upQr.setUpdateColumn("CRS_MODULE_VERSION", metaDataVer);

			SyMUtil.getPersistence().update(upQr);			//Updating new crs version

			// Only the first entry of downloadList is used. An empty or absent list throws here
			// inside the try, so the transaction rolls back and false is returned.
			Properties defProps = (Properties) downloadedXML.get(0);
			// baseDir already ends with a separator, so with baseFolder "drv" and relativeLocation
			// "a.dll" this gives <home>/conf/CRSData//drv/a.dll.
			String downloadLocation = baseDir + SEPARATOR + baseFolder + SEPARATOR + (String) defProps.get("relativeLocation");
			String fileName = (String) defProps.get("DEFINITION_FILE_NAME");

			// The destination is built from the "server.home" system property, not from the
			// sysBaseDir field, which this local shadows.
			String sysBaseDir = System.getProperty("server.home");
			String destnLocation = sysBaseDir + SEPARATOR + "webapps" + SEPARATOR + "DesktopCentral" + SEPARATOR + "client-data" + SEPARATOR + "patch-resources" + SEPARATOR + fileName;

			// When direct download is enabled the copy is skipped and the file name is still
			// registered. Otherwise a failed copy throws, so the definition update and version
			// bump roll back with it.
			if (!PatchUtil.getInstance().isDSDirectDownloadEnabled() && !ApiFactory.getFileAccessAPI().copyFile(downloadLocation, destnLocation)) {		//copying definition file
				throw new Exception("Error in updateXMLToDB : Cannot move defenition file : " + destnLocation);
			}

			Column column = Column.getColumn("DefinitionMetaData", "DEFINITION_FILE_NAME");
			Criteria criteria = new Criteria(column, fileName, 0);
			Properties metaDataProps = new Properties();

			// Checksum, checksum type and external URL are copied only when defData holds a
			// DefinitionMetaData row for this file name. Otherwise the global metadata is added
			// without them.
			if (!defData.isEmpty()) {
				Row row = defData.getRow("DefinitionMetaData", criteria);
				if (row != null) {
					String checkSum = (String) row.get("CHECKSUM");
					String checkSumType = (String) row.get("CHECKSUM_TYPE");
					String externalDownloadURL = (String) row.get("DEFINITION_FILE_PATH");
					metaDataProps.put("CHECKSUM", checkSum);
					metaDataProps.put("CHECKSUM_TYPE", checkSumType);
					metaDataProps.put("EXTERNAL_DOWNLOAD_URL", externalDownloadURL);
				}
			}
			DCMetaDataUtil dcmetautil = DCMetaDataUtil.getInstance();
			metaDataProps.put("DATA_KEY", "dcdriverupdates-bin");
			metaDataProps.put("DATA_FILE_NAME", fileName);
			metaDataProps.put("ORDER_OF_REPLICATION", 0);
			metaDataProps.put("DATA_STATUS", new Integer(0));
			metaDataProps.put("DATA_FILE_PATH", "client-data/patch-resources");
			metaDataProps.put("PLATFORM", 1);
			dcmetautil.addOrUpdateGlobalMetaData(metaDataProps);

			// Reached only after every step above has succeeded, so a version number is never
			// committed without its file and metadata.
			SyMUtil.getUserTransaction().commit();		//committing transaction
			returnValue = true;
		} catch (Exception exp) {
			// A failed rollback is only logged. The method still returns false.
			SyMLogger.error(logger, sourceClass, sourceMethod, "Caught exception while copyDriverDll : Rolling back" + downloadedXML, exp);
			try {
				SyMUtil.getUserTransaction().rollback();
			} catch (Exception e) {
				SyMLogger.error(logger, sourceClass, sourceMethod, "SystemException while rolling back.", e);
			}
		}
		return returnValue;
	}

	/**
	 * Same sequence as copyDriverDll, registered under "dcpatchutils-bin". Here the checksum
	 * lookup comes before the file copy.
	 */
	private boolean copyDcPatchUtilsDll(Properties downloadProps) {
		final String sourceMethod = "copyDcPatchUtilsDll";
		boolean returnValue = false;
		ArrayList downloadedXML = (ArrayList) downloadProps.get("downloadList");
		try {
			SyMUtil.getUserTransaction().begin();
			DataObject defData = (DataObject) downloadProps.get("modifiedDef");
			SyMLogger.info(logger, sourceClass, sourceMethod, "Updating definition data : " + defData);
			SyMUtil.getPersistence().update(defData);		//Updating definition data

			Long metaDataVer = (Long) downloadProps.get("metaDataVersion");
			Long metaDataId = (Long) downloadProps.get("metaDataId");
			String baseFolder = (String) downloadProps.get("baseFolder");

			SyMLogger.info(logger, sourceClass, sourceMethod, "Updating new crs version to LocalCRSModuleData : " + metaDataVer);

			UpdateQuery upQr = new UpdateQueryImpl("LocalCRSModuleData");
			Criteria crsCrt = new Criteria(new Column("LocalCRSModuleData", "CRS_MODULE_ID"), metaDataId, 0);
			upQr.setCriteria(crsCrt);
			upQr.setUpdateColumn("CRS_MODULE_VERSION", metaDataVer);

			SyMUtil.getPersistence().update(upQr);			//Updating new crs version

			Properties defProps = (Properties) downloadedXML.get(0);
			String downloadLocation = baseDir + SEPARATOR + baseFolder + SEPARATOR + (String) defProps.get("relativeLocation");
			String fileName = (String) defProps.get("DEFINITION_FILE_NAME");

			String sysBaseDir = System.getProperty("server.home");
			String destnLocation = sysBaseDir + SEPARATOR + "webapps" + SEPARATOR + "DesktopCentral" + SEPARATOR + "client-data" + SEPARATOR + "patch-resources" + SEPARATOR + fileName;

			Properties metaDataProps = new Properties();
			Column column = Column.getColumn("DefinitionMetaData", "DEFINITION_FILE_NAME");
			Criteria criteria = new Criteria(column, fileName, 0);
			if (!defData.isEmpty()) {
				Row row = defData.getRow("DefinitionMetaData", criteria);
				if (row != null) {
					String checkSum = (String) row.get("CHECKSUM");
					String checkSumType = (String) row.get("CHECKSUM_TYPE");
					String externalDownloadURL = (String) row.get("DEFINITION_FILE_PATH");
					metaDataProps.put("CHECKSUM", checkSum);
					metaDataProps.put("CHECKSUM_TYPE", checkSumType);
					metaDataProps.put("EXTERNAL_DOWNLOAD_URL", externalDownloadURL);
				}
			}

			// A failed copy throws, so the checksum values already gathered are dropped with the
			// rollback.
			if (!PatchUtil.getInstance().isDSDirectDownloadEnabled() && !ApiFactory.getFileAccessAPI().copyFile(downloadLocation, destnLocation)) {		//copying definition file
				throw new Exception("Error in updateXMLToDB : Cannot move defenition file : " + destnLocation);
			}
			DCMetaDataUtil dcmetautil = DCMetaDataUtil.getInstance();
			metaDataProps.put("DATA_KEY", "dcpatchutils-bin");
			metaDataProps.put("DATA_FILE_NAME", fileName);
			metaDataProps.put("ORDER_OF_REPLICATION", 0);
			metaDataProps.put("DATA_STATUS", new Integer(0));
			metaDataProps.put("DATA_FILE_PATH", "client-data/patch-resources");
			metaDataProps.put("PLATFORM", 1);
			dcmetautil.addOrUpdateGlobalMetaData(metaDataProps);

			SyMUtil.getUserTransaction().commit();		//committing transaction
			returnValue = true;
		} catch (Exception exp) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Caught exception while copyDcPatchUtilsDll : Rolling back" + downloadedXML, exp);
			try {
				SyMUtil.getUserTransaction().rollback();
			} catch (Exception e) {
				SyMLogger.error(logger, sourceClass, sourceMethod, "SystemException while rolling back.", e);
			}
		}
		return returnValue;
	}

	/**
	 * Same sequence as copyDcPatchUtilsDll, registered under "drvforceupdate-bin".
	 */
	private boolean copyDrvForceUpdateExe(Properties downloadProps) {
		final String sourceMethod = "copyDrvForceUpdateExe";
		boolean returnValue = false;
		ArrayList downloadedXML = (ArrayList) downloadProps.get("downloadList");
		try {
			SyMUtil.getUserTransaction().begin();
			DataObject defData = (DataObject) downloadProps.get("modifiedDef");
			SyMLogger.info(logger, sourceClass, sourceMethod, "Updating definition data : " + defData);
			SyMUtil.getPersistence().update(defData);		//Updating definition data

			Long metaDataVer = (Long) downloadProps.get("metaDataVersion");
			Long metaDataId = (Long) downloadProps.get("metaDataId");
			String baseFolder = (String) downloadProps.get("baseFolder");

			SyMLogger.info(logger, sourceClass, sourceMethod, "Updating new crs version to LocalCRSModuleData : " + metaDataVer);

			UpdateQuery upQr = new UpdateQueryImpl("LocalCRSModuleData");
			Criteria crsCrt = new Criteria(new Column("LocalCRSModuleData", "CRS_MODULE_ID"), metaDataId, 0);
			upQr.setCriteria(crsCrt);
			upQr.setUpdateColumn("CRS_MODULE_VERSION", metaDataVer);

			SyMUtil.getPersistence().update(upQr);			//Updating new crs version

			Properties defProps = (Properties) downloadedXML.get(0);
			String downloadLocation = baseDir + SEPARATOR + baseFolder + SEPARATOR + (String) defProps.get("relativeLocation");
			String fileName = (String) defProps.get("DEFINITION_FILE_NAME");

			String sysBaseDir = System.getProperty("server.home");
			String destnLocation = sysBaseDir + SEPARATOR + "webapps" + SEPARATOR + "DesktopCentral" + SEPARATOR + "client-data" + SEPARATOR + "patch-resources" + SEPARATOR + fileName;

			Column column = Column.getColumn("DefinitionMetaData", "DEFINITION_FILE_NAME");
			Criteria criteria = new Criteria(column, fileName, 0);
			Properties metaDataProps = new Properties();
			if (!defData.isEmpty()) {
				Row row = defData.getRow("DefinitionMetaData", criteria);
				if (row != null) {
					String checkSum = (String) row.get("CHECKSUM");
					String checkSumType = (String) row.get("CHECKSUM_TYPE");
					String externalDownloadURL = (String) row.get("DEFINITION_FILE_PATH");
					metaDataProps.put("CHECKSUM", checkSum);
					metaDataProps.put("CHECKSUM_TYPE", checkSumType);
					metaDataProps.put("EXTERNAL_DOWNLOAD_URL", externalDownloadURL);
				}
			}
			// A failed copy undoes the definition and version updates, as in the other two
			// methods.
			if (!PatchUtil.getInstance().isDSDirectDownloadEnabled() && !ApiFactory.getFileAccessAPI().copyFile(downloadLocation, destnLocation)) {		//copying definition file
				throw new Exception("Error in updateXMLToDB : Cannot move defenition file : " + destnLocation);
			}
			DCMetaDataUtil dcmetautil = DCMetaDataUtil.getInstance();
			metaDataProps.put("DATA_KEY", "drvforceupdate-bin");
			metaDataProps.put("DATA_FILE_NAME", fileName);
			metaDataProps.put("ORDER_OF_REPLICATION", 0);
			metaDataProps.put("DATA_STATUS", new Integer(0));
			metaDataProps.put("DATA_FILE_PATH", "client-data/patch-resources");
			metaDataProps.put("PLATFORM", 1);
			dcmetautil.addOrUpdateGlobalMetaData(metaDataProps);

			SyMUtil.getUserTransaction().commit();		//committing transaction
			returnValue = true;
		} catch (Exception exp) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Caught exception while copyDrvForceUpdateExe : Rolling back" + downloadedXML, exp);
			try {
				SyMUtil.getUserTransaction().rollback();
			} catch (Exception e) {
				SyMLogger.error(logger, sourceClass, sourceMethod, "SystemException while rolling back.", e);
			}
		}
		return returnValue;
	}

}
