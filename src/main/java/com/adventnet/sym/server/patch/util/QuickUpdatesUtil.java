/*
 * Runs the quick-updates sync: it gets the CRS meta XML into a temp folder, either by copying an
 * already downloaded copy or by downloading it. It then checks the "quick-updates" module's schema
 * and metadata version against the database, downloads the quick-updates JSON, and writes its
 * values into rows that already exist. After a successful apply it stores the JSON, records the
 * new module version and refreshes the external download URL in global metadata. State flows
 * through the temp folder name set on the SyncModule singleton, through the Properties object
 * filled during the schema check, and through the reDownloadPatches list that staticAVSync fills
 * and customerAVSync consumes, so on one instance staticAVSync should run before customerAVSync.
 * Static helpers also format and resolve the quick-update scheduler interval.
 */
package com.adventnet.sym.server.patch.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.crawler.DBCrawlerSyncUtil;
import com.adventnet.sym.server.crawler.DBSyncDownloadUtil;
import com.adventnet.sym.server.crawler.DBSyncHandler;
import com.adventnet.sym.server.crawler.util.SyncModule;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.patch.epm.EPMPatchUtil;
import com.adventnet.sym.server.patch.epm.ScanXmlGenerator;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.dc.server.factory.PatchDBSyncApi;
import com.me.devicemanagement.framework.server.downloadmgr.DownloadManager;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import com.me.uems.patch_mgmt.common.factory.PatchAPIFactoryProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuickUpdatesUtil {

	public static Logger logger = Logger
			.getLogger(QuickUpdatesUtil.class.getSimpleName());
	/**
	 * The same name is used for the downloaded copy in the temp folder and for the stored copy
	 * under STORE_DIR.
	 */
	private static final String FILE_NAME = "quick-updates.json";
	DBSyncHandler syncHandler;
	private String sourceClass = this.getClass().getSimpleName();
	/**
	 * NO_URL and SCHEMA_CHANGE are extra result codes of checkForCRSUpdates; staticAVSync turns
	 * any non-zero code from it into -1.
	 */
	public static final int NO_URL = 101;
	public static final int SCHEMA_CHANGE = 102;
	private static final String SEPARATOR = File.separator;

	/**
	 * Root folder of CRS data; the temp folder set in staticAVSync and the downloaded files sit
	 * beneath it.
	 */
	private String baseDir = ApiFactoryProvider.getUtilAccessAPI()
			.getServerHome()
			+ SEPARATOR
			+ "conf"
			+ SEPARATOR
			+ "CRSData"
			+ SEPARATOR;
	/**
	 * Destination the quick-updates JSON is copied to once at least one row has been updated from
	 * it.
	 */
	private final String STORE_DIR = DCMetaDataUtil.getInstance()
			.getClientDataDir()
			+ File.separator + "patch-resources";
	private String baseURL;
	private String crsMetaXmlStorePath;
	public static final String QuickUpdates = "QuickUpdates";
	/**
	 * Patch IDs of PatchDetails rows changed by the JSON, kept without duplicates and handed to
	 * downloadAVUpdates in customerAVSync; it only grows over the life of the instance.
	 */
	private List<Long> reDownloadPatches;
	
	public static final String UPDATE_COLLECTION_VERSION = "UPDATE_COLLECTION_VERSION";
	/**
	 * These two crawler parameters exist only while staticAVSync runs; its finally block deletes
	 * them.
	 */
	public static final String CHECK_IS_MODIFIED = "CHECK_IS_MODIFIED";
	public static final String SAVE_LAST_CRS_DOWNLOAD_TIME = "SAVE_LAST_CRS_DOWNLOAD_TIME";
	public static final String LAST_CRS_DOWNLOAD_TIME = "LAST_CRS_DOWNLOAD_TIME";

	private static final String QUICK_UPDATES_CRAWLER_SCHEDULER_TIME = "QUICK_UPDATES_CRAWLER_SCHEDULER_TIME";
	private static final String QUICK_UPDATES_CUSTOMER_SCHEDULER_TIME = "QUICK_UPDATES_CUSTOMER_SCHEDULER_TIME";

	DBSyncDownloadUtil dbSyncDownloadUtil = new DBSyncDownloadUtil();

	/**
	 * The base URL and meta XML store path are read once here; checkForCRSUpdates returns NO_URL
	 * when either is null or empty.
	 */
	public QuickUpdatesUtil() {
		logger.log(Level.INFO, "QuickUpdatesUtil initiated");
		syncHandler = DBSyncHandler.getInstance();
		baseURL = PatchAPIFactoryProvider.getPatchDBSyncApi().getCRSBaseUrl();
		crsMetaXmlStorePath = PatchAPIFactoryProvider.getPatchDBSyncApi().getCRSMetaXMLStorePath();
		reDownloadPatches = new ArrayList<Long>();
	}

	/**
	 * Downloads the quick-updates JSON described by the CRSMetaData columns that isSchemaSame
	 * copied into crsProps, building the URL as base/path/name and checking it against CHECKSUM
	 * and CHECKSUM_TYPE. It returns true only when the download status is 0; missing keys, a
	 * non-zero status or any exception give false.
	 */
	private boolean isModified(Properties crsProps) {
		String sourceMethod = "isModified";
		int downloadStatus = 10008;
		try {
			logger.log(Level.INFO, sourceMethod + " Check quick-updates modified or not");

			if ((crsProps == null) || !crsProps.containsKey("CRS_META_DATA_FILE_PATH")
					|| !crsProps.containsKey("CRS_META_DATA_FILE_NAME")) {
				return false;
			}
			String downloadUrlPath = (String) crsProps.get("CRS_META_DATA_FILE_PATH");
			String downloadFileName = (String) crsProps.get("CRS_META_DATA_FILE_NAME");
			String checksum = (String) crsProps.get("CHECKSUM");
			String checksumType = (String) crsProps.get("CHECKSUM_TYPE");

			String crsbaseUrl = PatchAPIFactoryProvider.getPatchDBSyncApi().getCRSBaseUrl();
			String downloadURL = crsbaseUrl + "/" + downloadUrlPath + "/" + downloadFileName;

			String destFilePath = baseDir + File.separator
					+ SyncModule.getInstance().getAVTempFolder() + File.separator + FILE_NAME;
			downloadStatus = dbSyncDownloadUtil.download(downloadURL, destFilePath, checksum, checksumType);
			logger.log(Level.INFO, "CRS_META_DATA file " + destFilePath + " download status == " + downloadStatus);
			if (downloadStatus != 0) {
				return false;
			} else {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Expects each top-level key to be a table name mapped to an object with "sync_for",
	 * "pk_columns" (a comma list) and a "values" array of column/value objects. Each value object
	 * is matched to an existing row by its primary-key columns and every field is written into
	 * that row as a string; nothing is inserted. It returns 0 when at least one row was updated
	 * and -1 otherwise, including on an exception. Rows updated before the exception stay
	 * persisted, because each row is saved on its own.
	 */
	private int parseQuickUpdatesJson(JSONObject jsonObject) {
		try {
			logger.log(Level.INFO, "Parsing the Quick Updates json file");
			Iterator<String> keys = jsonObject.keys();
			int updatedCount = 0;
			while (keys.hasNext()) {
				String tableName = keys.next();
				JSONObject tableValueJO = jsonObject.getJSONObject(tableName);

				if (tableValueJO != null) {
					List<String> primaryKey = new ArrayList<String>();
					// pkMap is created once per table, so each value object's key entries
					// overwrite those left by the previous value object of the same table.
					Map<String, String> pkMap = new HashMap<>();
					Integer syncFor = 0;

					// Only a string "1" enables a table; a numeric 1 leaves syncFor at 0 and the
					// table is skipped. A non-numeric string throws, which ends the whole parse
					// with -1.
					if (tableValueJO.has("sync_for") && tableValueJO.get("sync_for") instanceof String) {
						syncFor = Integer.valueOf(tableValueJO.get("sync_for").toString());
						
					}
					if (syncFor != 1) {
						continue;
					}

					if (tableValueJO.has("pk_columns") && tableValueJO.get("pk_columns") instanceof String) {
						String primaryKeyStr = tableValueJO.get("pk_columns").toString();
						if (!primaryKeyStr.equalsIgnoreCase("")) {
							// Trims and splits on commas with surrounding spaces, e.g. " ID , NAME
							// " gives ["ID", "NAME"].
							String[] pkSplitStr = primaryKeyStr.trim().split("\\s*,\\s*");
							primaryKey = Arrays.asList(pkSplitStr);
						}

					}

					JSONArray valuesJArr = tableValueJO.getJSONArray("values");

					if (valuesJArr != null) {
						for (int i = 0; i < valuesJArr.length(); i++) {
							if (valuesJArr.get(i) instanceof JSONObject) {
								JSONObject valuesJson = valuesJArr.getJSONObject(i);

								if (valuesJson != null) {
									primaryKey.forEach(p -> {
										if (valuesJson.has(p)) {
											try {
												pkMap.put(p, valuesJson.get(p).toString());
											} catch (JSONException e) {
												e.printStackTrace();
											}
										}
									});

									SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
									// Each key value becomes an EQUAL criterion ANDed onto the
									// previous ones; with no key values the query has no criteria
									// and the table's first row is the one updated.
									if (pkMap.size() > 0) {
										for (String key : pkMap.keySet()) {
											Column column = Column.getColumn(tableName, key);
											Criteria criteria = new Criteria(column, pkMap.get(key), QueryConstants.EQUAL);

											selectQuery.addSelectColumn(column);
											Criteria existingCriteria = selectQuery.getCriteria();
											selectQuery.setCriteria(existingCriteria == null ? criteria : existingCriteria.and(criteria));
										}
									}

									DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);

									// Value objects with no matching row are passed over and are
									// not counted.
									if (!dataObject.isEmpty()) {
										Row row = dataObject.getFirstRow(tableName);
										Iterator<String> valuesKey = valuesJson.keys();

										while (valuesKey.hasNext()) {
											String objKey = valuesKey.next();
											String objValue = valuesJson.get(objKey).toString();
											row.set(objKey, objValue);
										}
										dataObject.updateRow(row);
										SyMUtil.getPersistence().update(dataObject);

										// A PatchDetails update records its PATCHID once, for
										// re-download in customerAVSync.
										if (tableName.equalsIgnoreCase("PatchDetails") && row.get("PATCHID") != null) {
											if (!reDownloadPatches.contains(Long.parseLong((String) row.get("PATCHID")))) {
												reDownloadPatches.add(Long.parseLong((String) row.get("PATCHID")));
											}
										}
										updatedCount++;
									}

								}
							}
						}
					}
				}
			}
			logger.log(Level.INFO, "Quick Updates count is " + updatedCount);
			return updatedCount > 0 ? 0 : -1;
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (DataAccessException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();

		}
		return -1;
	}

	/**
	 * Inner-joins CRSModuleVersions with LocalCRSModuleData on CRS_MODULE_ID for the named module.
	 * The result is empty when no row matches and null when the query throws.
	 */
	private DataObject getCRSVersionData(String moduleKeyName) {
		String sourceMethod = "getCRSVersionData";

		DataObject returnDO = null;
		Criteria criteria = null;
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("CRSModuleVersions"));

			Join join = new Join("CRSModuleVersions", "LocalCRSModuleData",
					new String[] { "CRS_MODULE_ID" },
					new String[] { "CRS_MODULE_ID" }, Join.INNER_JOIN);
			query.addJoin(join);

			criteria = new Criteria(new Column("CRSModuleVersions",
					"MODULE_NAME"), moduleKeyName, QueryConstants.EQUAL);

			query.setCriteria(criteria);
			query.addSelectColumn(new Column(null, "*"));
			returnDO = SyMUtil.getPersistence().get(query);
			SyMLogger.debug(logger, sourceClass, sourceMethod,
					"Data obtained from CRSMODULEVERSIONS and LocalCRSModuleData: "
							+ returnDO);

		} catch (Exception ex) {
			SyMLogger
					.error(logger,
							sourceClass,
							sourceMethod,
							"Exception while getting data from CRSMODULEVERSIONS and LocalCRSModuleData for module "
									+ moduleKeyName + " : criteria : "
									+ criteria, ex);
		}
		return returnDO;
	}

	/**
	 * Returns 0 when the schema matches and the metadata version differs, after storing
	 * localMetaDataId in crsProps. It returns 1 when the versions are equal, -1 when the module
	 * has no local rows, and NO_URL or SCHEMA_CHANGE as logged.
	 */
	private int checkForCRSUpdates(String moduleKeyName, Properties crsProps)
			throws Exception {
		String sourceMethod = "checkForCRSUpdates";
		if (crsProps == null) {
			crsProps = new Properties();
		}
		SyMLogger.info(logger, sourceClass, sourceMethod,
				"Checking CRSUpdates for moduleKeyName : " + moduleKeyName);
		DataObject data = getCRSVersionData(moduleKeyName);
		if ((data != null) && !data.isEmpty()) {
			if ((baseURL == null) || baseURL.equals("")) {
				SyMLogger.warning(logger, sourceClass, sourceMethod,
						"CRS Base URL is null or empty");
				return NO_URL;
			}
			if ((crsMetaXmlStorePath == null || crsMetaXmlStorePath.isEmpty())) {
				SyMLogger.warning(logger, sourceClass, sourceMethod,
						"CRS Meta XML Store Path is null or empty");
				return NO_URL;
			}
			Row versionRow = data.getRow("CRSModuleVersions");
			Long metaDataId = (Long) versionRow.get("CRS_MODULE_ID");
			String schemaVersion = (String) versionRow.get("SCHEMA_VERSION");
			// isSchemaSame must run first, because it copies the downloaded CRSMetaData columns,
			// including CRS_META_DATA_VERSION, into crsProps, and isMetaDataUpdated reads them.
			if (isSchemaSame(moduleKeyName, schemaVersion, crsProps)) {
				Row metaVersion = data.getRow("LocalCRSModuleData");
				Long metaDataVersion = (Long) metaVersion
						.get("CRS_MODULE_VERSION");
				if (isMetaDataUpdated(metaDataVersion, crsProps)) {
					crsProps.put("localMetaDataId", metaDataId);
					return 0;
				} else {
					SyMLogger.info(logger, sourceClass, sourceMethod,
							"DB is up to date for moduleKeyName - "
									+ moduleKeyName);
				}
			} else {
				SyMLogger
						.info(logger, sourceClass, sourceMethod,
								"Schema changed for - " + moduleKeyName
										+ " : Current version - " + data
										+ " ; New version - " + crsProps);
				return SCHEMA_CHANGE;
			}
		} else {
			SyMLogger.warning(logger, sourceClass, sourceMethod,
					"Could not get data for module : " + moduleKeyName
							+ " in db : failed updation");
			return -1;
		}
		return 1;
	}

	/**
	 * Loads the downloaded meta XML from baseDir/baseFolder/store path and removes every
	 * CRSMetaData row whose key is not the module or whose schema version differs from the local
	 * one. A surviving row therefore means a match; its columns are copied into crsProp for later
	 * steps. It returns false when no row survives and rethrows any failure.
	 */
	private boolean isSchemaSame(String moduleKeyName, String schemaVersion,
			Properties crsProp) throws Exception {
		String sourceMethod = "isSchemaSame";
		SyMLogger.info(logger, sourceClass, sourceMethod,
				"--- Schema Check (Local schema version : " + schemaVersion
						+ " )");
		String baseFolder = (String) crsProp.get("baseFolder");
		String downloadFile = baseDir + File.separator + baseFolder
				+ File.separator + crsMetaXmlStorePath;
		boolean returnType = false;
		try {
			DataObject data = SyMUtil.convertXMLToDO(downloadFile);
			SyMLogger.debug(logger, sourceClass, sourceMethod,
					"Data downloaded : " + data);

			Criteria delCrt = new Criteria(new Column("CRSMetaData",
					"CRS_META_DATA_KEY"), moduleKeyName, QueryConstants.NOT_EQUAL);

			data.deleteRows("CRSMetaData", delCrt);

			delCrt = new Criteria(new Column("CRSMetaData", "SCHEMA_VERSION"),
					schemaVersion, QueryConstants.NOT_EQUAL);

			data.deleteRows("CRSMetaData", delCrt);

			SyMLogger.info(logger, sourceClass, sourceMethod,
					"Going to compare data : " + data);

			Row crsRow = data.getRow("CRSMetaData");
			if (crsRow == null) {
				SyMLogger.info(logger, sourceClass, sourceMethod,
						"Schema changed : could not find rows for - "
								+ moduleKeyName);
				return false;
			}

			List columnNames = crsRow.getColumns();
			Iterator iter = columnNames.iterator();
			while (iter.hasNext()) {
				String colName = (String) iter.next();
				crsProp.put(colName, crsRow.get(colName));
			}

			String crsVersion = (String) crsProp.get("SCHEMA_VERSION");

			if (schemaVersion.equals(crsVersion)) {
				returnType = true;
				SyMLogger.info(logger, sourceClass, sourceMethod,
						"Schema versions Local Version : " + schemaVersion
								+ " & downlaoded Version : " + crsVersion);
				SyMLogger.info(logger, sourceClass, sourceMethod,
						"Schema versions are same, continue...");
			} else {
				SyMLogger.info(logger, sourceClass, sourceMethod,
						"Schema different : value in db : " + schemaVersion
								+ " : data downloaded : " + data);
			}
			return returnType;
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass, sourceMethod,
					"Failed create xml and compare CRSMetaData...", e);
			throw e;
		}
	}

	private boolean isMetaDataUpdated(Long metaDataVersion, Properties crsProp)
			throws Exception {
		String sourceMethod = "isMetaDataUpdated";
		SyMLogger.info(logger, sourceClass, sourceMethod,
				"--- MetaData Check (Local metadata version : "
						+ metaDataVersion + " )");
		try {
			// A missing CRS_META_DATA_VERSION unboxes null and throws; the exception is logged,
			// rethrown, and makes staticAVSync return -1.
			long latestVersion = (Long) crsProp.get("CRS_META_DATA_VERSION");
			long metaVersion = metaDataVersion.longValue();

			// Any difference counts as an update, so a remote version lower than the local one
			// also triggers the apply.
			if (latestVersion == metaVersion) {
				return false;
			} else {
				SyMLogger.info(logger, sourceClass, sourceMethod,
						"Metadata version changed Local Version : "
								+ metaDataVersion + " & downloaded Version : "
								+ latestVersion);
				return true;
			}

		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass, sourceMethod,
					"Exception while comparing metadata : " + crsProp, e);
			throw e;
		}
	}
	
	/**
	 * Allows quick updates when PatchDBSettings has no row, or when WINDOWS_OS_SELECTED_UPDATE_IDS
	 * is "--" or contains the character "4" anywhere in the string. A null column value or a query
	 * failure is caught and gives false.
	 */
	public static boolean allowQuickUpdates()  {
		boolean allowQuickUpdates = false;
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("PatchDBSettings"));
			query.addSelectColumn(Column.getColumn(null, "*"));
			DataObject patchDBDO = DataAccess.get(query);
			
			if(patchDBDO != null &&!patchDBDO.isEmpty()) {
				Row patchDBRow = patchDBDO.getRow("PatchDBSettings");
				String winOSIDs = (String)patchDBRow.get("WINDOWS_OS_SELECTED_UPDATE_IDS");
				if (winOSIDs.equalsIgnoreCase("--") || winOSIDs.contains(String.valueOf(4))) {
					allowQuickUpdates = true;
				}
			}
			else {
				allowQuickUpdates = true;
			}
		}
		catch (Exception ex) {
			SyMLogger.error(logger, "QuickUpdatesUtil", "allowQuickUpdates", "Exception in allowQuickUpdates", ex);
		}
		return allowQuickUpdates;
	}

	/**
	 * Sets up the temp folder and crawler parameters, gets the meta XML, checks versions, then
	 * downloads and applies the JSON. It returns -1 on any failure, 1 when there is nothing new to
	 * apply, or the parse result from checkAndDownloadFile. The finally block always removes the
	 * crawler parameters and the temp folder.
	 */
	public int staticAVSync(boolean checkIfModifiedCRS) {
		try {
			String sourceMethod = "staticAVSync";
			int proxyType = DownloadManager.proxyType;

			// A proxy type of 3 stops the sync before anything is downloaded.
			if (proxyType == 3) {
				logger.log(Level.INFO, sourceMethod + "proxy check failed");
				return -1;
			}


			boolean fileCopiedFromDownloadLoc = false;
			int downloadStatus = 10008;

			// Every path built in this class and in downloadCRSFile reads this folder name back
			// from the shared SyncModule instance, so it must be set first.
			SyncModule.getInstance().setAVTempFolder(QuickUpdates);

			DBCrawlerSyncUtil.updateStaticCrawlerParam(CHECK_IS_MODIFIED, String.valueOf(checkIfModifiedCRS));
			DBCrawlerSyncUtil.updateStaticCrawlerParam(SAVE_LAST_CRS_DOWNLOAD_TIME, "true");

			// Tries to reuse the meta XML already under the updatedb folder; if the copy fails,
			// the file is downloaded instead.
			if(checkIfModifiedCRS){
				String crsFilePath = PatchAPIFactoryProvider.getPatchDBSyncApi().getCRSMetaXMLStorePath();
				String fileLocation =  ApiFactoryProvider.getUtilAccessAPI().getServerHome() + File.separator + "conf" + File.separator + "CRSData"+ File.separator + "updatedb"+ File.separator + crsFilePath;
				String fileDestination =  ApiFactoryProvider.getUtilAccessAPI().getServerHome() + SEPARATOR + "conf" + SEPARATOR + "CRSData" + SEPARATOR + SyncModule.getInstance().getAVTempFolder() + SEPARATOR + crsFilePath;

				fileCopiedFromDownloadLoc = FileAccessUtil.copyFile(fileLocation, fileDestination);
			}

			if (!fileCopiedFromDownloadLoc) {
				logger.log(Level.INFO, "Downloading crs file for Quick Updates");
				downloadStatus = downloadCRSFile();
			} else{
				logger.log(Level.INFO, "File crs meta data copied successfully to {0}", new Object[]{SyncModule.getInstance().getAVTempFolder()});
				downloadStatus = 0;
			}


			logger.log(Level.INFO, sourceMethod + " download status of "
					+ SyncModule.getInstance().getAVTempFolder()
					+ " is == " + downloadStatus);
			if (downloadStatus != 0) {
				return -1;
			}
			Properties crsProps = new Properties();
			crsProps.put("baseFolder", SyncModule.getInstance().getAVTempFolder());
			// Resetting the local version to 0 forces an apply. For example, with a remote version
			// of 5, isMetaDataUpdated compares 5 with 0 and reports a change; only a remote
			// version of 0 would be treated as up to date.
			if (!checkIfModifiedCRS) {
				updateLocalCRSModulesDataDB(0L);
			}
			int errorStat = checkForCRSUpdates("quick-updates", crsProps);

			if (errorStat != 0) {
				return -1;
			}

			return checkAndDownloadFile(crsProps);

		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		} finally {
			DBCrawlerSyncUtil.deleteStaticCrawlerParam(CHECK_IS_MODIFIED);
			DBCrawlerSyncUtil.deleteStaticCrawlerParam(SAVE_LAST_CRS_DOWNLOAD_TIME);
			PatchAPIFactoryProvider.getPatchDBSyncApi().deleteTempFolder(SyncModule.getInstance().getAVTempFolder());
		}
	}

	/**
	 * Downloads the CRS meta XML into the current temp folder, sending the tracking properties as
	 * form data. The default proxy details are refreshed only when the error code is 0, and that
	 * code is returned unchanged.
	 */
	public int downloadCRSFile() {
		syncHandler.initModuleSyncResult("crs-meta-data");

		PatchDBSyncApi patchDBSyncApi = PatchAPIFactoryProvider.getPatchDBSyncApi();
		String destinationPath = baseDir + SEPARATOR + SyncModule.getInstance().getAVTempFolder()
				+ SEPARATOR + patchDBSyncApi.getCRSMetaXMLStorePath();
		Properties formData = DCApiFactoryProvider.getDCUtilAccessAPI().getTrackingProps();

		int errorCode = patchDBSyncApi.downloadCRSMetaXML(destinationPath, formData, syncHandler);

		if (errorCode == 0) {
			patchDBSyncApi.updateDefaultProxyDetails();
		}
		SyMLogger.info(logger, sourceClass, "downloadCRSFile",
				"Download status for file crs-meta-data.xml is :: "
						+ errorCode);
		return errorCode;
	}

	/**
	 * Uses the patch IDs collected by an earlier staticAVSync on this instance, then regenerates
	 * global metadata before updating customer metadata for it.
	 */
	public void customerAVSync() {
		PatchAPIFactoryProvider.getPatchDBSyncApi().downloadAVUpdates(reDownloadPatches);
		DCMetaDataUtil.getInstance().generateGlobalMetaData();
		PatchUtil.addOrUpdateCustomerMetaForGlobalMetaDataChanges(new int[]{1}, true);
	}

	/**
	 * Sets CRS_MODULE_VERSION on the LocalCRSModuleData row whose CRS_MODULE_ID is 77. It is
	 * called with 0 to force the next check, and with the downloaded version after a successful
	 * apply; a database failure is only printed.
	 */
	private void updateLocalCRSModulesDataDB(Long latestVersion) {
		try {
			logger.log(Level.INFO, "Going to updateCRSVersionForModules for updates-json");
			UpdateQuery updateQuery = new UpdateQueryImpl("LocalCRSModuleData");
			Criteria verCrit = new Criteria(new Column("LocalCRSModuleData",
					"CRS_MODULE_ID"), 77, QueryConstants.EQUAL);
			updateQuery.setCriteria(verCrit);

			updateQuery.setUpdateColumn("CRS_MODULE_VERSION", latestVersion);
			SyMUtil.getPersistence().update(updateQuery);
		} catch (DataAccessException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when the file does not exist; otherwise it reads as many bytes as available()
	 * reports in one read. Read errors are rethrown, and the stream is closed in every case.
	 */
	private byte[] readFileContentAsArray(String fileName) throws Exception {
		FileInputStream fis = null;
		byte[] content = null;

		try {
			if (new File(fileName).exists()) {
				fis = new FileInputStream(fileName);
				content = new byte[fis.available()];
				fis.read(content);
			}
		} catch (IOException e) {
			logger.log(Level.WARNING,
					"Exception occurred while reading file" , e);
			throw e;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception closeEx) {
					logger.log(Level.WARNING,
							"Exception occurred while closing file output stream", closeEx);
				}
			}
		}
		return content;
	}
	
	/**
	 * Returns 1 when the JSON was not downloaded, is absent afterwards, or an exception occurs;
	 * otherwise it returns the parse result. Only a result of 0 stores the JSON, regenerates the
	 * local patch resource, records the new module version and updates the external URL.
	 */
	private int checkAndDownloadFile(Properties crsProps) {
		logger.log(Level.INFO, "Check the file, download and update the Quick Updates Json");
		try {
			if (!isModified(crsProps)) {
				return 1;
			}

			String jsonSrcPath = baseDir + File.separator + SyncModule.getInstance().getAVTempFolder() + File.separator + FILE_NAME;

			String jsonDesPath = STORE_DIR + File.separator + FILE_NAME;
		
			if (!new File(jsonSrcPath).exists()) {
				return 1;
			}
			JSONObject avUpdateJson = new JSONObject(
					new String(readFileContentAsArray(
							baseDir + File.separator + SyncModule.getInstance().getAVTempFolder()
							+ File.separator + FILE_NAME)));

			int isUpdated = parseQuickUpdatesJson(avUpdateJson);

			if (isUpdated == 0) {
				FileAccessUtil.copyFile(jsonSrcPath, jsonDesPath);

				ScanXmlGenerator.generateLocalPatchResources(Integer.valueOf(1), FILE_NAME); // Generating quick-updates.json to Resources folder
				updateLocalCRSModulesDataDB((Long) crsProps.get("CRS_META_DATA_VERSION"));
				boolean enableExternalURL = true;
				if (enableExternalURL || PatchUtil.getInstance().isDSDirectDownloadEnabled() ) {
					String downloadUrlPath = (String) crsProps.get("CRS_META_DATA_FILE_PATH");
					String downloadFileName = (String) crsProps.get("CRS_META_DATA_FILE_NAME");
					String checksum = (String) crsProps.get("CHECKSUM");
					String checksumType = (String) crsProps.get("CHECKSUM_TYPE");

					String crsbaseUrl = PatchAPIFactoryProvider.getPatchDBSyncApi().getCRSBaseUrl();
					// Same URL and checksum that isModified used for the download, so global
					// metadata points at the file just applied.
					String downloadURL = crsbaseUrl + "/" + downloadUrlPath + "/" + downloadFileName;
					updateGlobalMetaExternalUrl(downloadURL, checksum, checksumType, "quickupdatesresource");			
				}
			}

			return isUpdated;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 1;
	}

	/**
	 * Writes the URL and checksum into the first GlobalMetaData row whose DATA_KEY equals
	 * moduleName. Nothing changes when no such row exists, and errors are only printed.
	 */
	public static void updateGlobalMetaExternalUrl(String fileDownloadURL, String checksum, String checksumType, String moduleName) {
		logger.log(Level.INFO, "Updating external url in global meta");

		try {
			Column column = new Column("GlobalMetaData", "DATA_KEY");
			Criteria criteria = new Criteria(column, moduleName, QueryConstants.EQUAL);
			DataObject metaDataDO = SyMUtil.getPersistence().get("GlobalMetaData", criteria);

			if (!metaDataDO.isEmpty()) {
				logger.log(Level.INFO, "Updating " + moduleName + " direct download urls");
				Row metaRow = metaDataDO.getFirstRow("GlobalMetaData");
				metaRow.set("EXTERNAL_DOWNLOAD_URL", fileDownloadURL);
				metaRow.set("CHECKSUM", checksum);
				metaRow.set("CHECKSUM_TYPE", checksumType);
				metaDataDO.updateRow(metaRow);
				SyMUtil.getPersistence().update(metaDataDO);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Converts minutes to text: "135" gives "2 hours 15 minutes" and "60" gives "1 hour". "0"
	 * skips every branch and, like a non-numeric input such as "abc", falls through to the input
	 * followed by " minutes".
	 */
	public static String getSchedulerHrsMinsCalc(String scheduleTime) {
		try {
			int time = Integer.parseInt(scheduleTime);
			int hrs = time / 60;
			int mins = time % 60;
			String hrsStr = getHrsMinsStr(hrs, "hour");
			String minsStr = getHrsMinsStr(mins, "minute");
			if (hrs != 0 && mins != 0) {
				return hrs + " " + hrsStr + " " + mins + " " + minsStr;
			} else if (hrs != 0) {
				return hrs + " " + hrsStr;
			} else if (mins != 0) {
				return mins + " " + minsStr;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return scheduleTime + " " + "minutes";
	}

	/**
	 * Only values above 1 get the plural, so 1 gives "hour" or "minute".
	 */
	private static String getHrsMinsStr(int val, String unit) {
		if (val > 1) {
			return unit + "s";
		}
		return unit;
	}

	/**
	 * A crawler-parameter value that differs from the stored crawler time replaces the stored
	 * value. A customer time, when present, wins over the crawler time; null is returned when
	 * neither is set.
	 */
	public static String getQuickSchedulerTime() {
		String customerSchedulerTime = PatchUtil.getInstance()
				.getPatchDBParameter(QUICK_UPDATES_CUSTOMER_SCHEDULER_TIME);

		String crawlerPatchDBSchedulerTime = PatchUtil.getInstance()
				.getPatchDBParameter(QUICK_UPDATES_CRAWLER_SCHEDULER_TIME);

		String crawlerSchedulerTime = EPMPatchUtil.getInstance().getPatchCrawlerParamsValue(QUICK_UPDATES_CRAWLER_SCHEDULER_TIME);

		if (crawlerSchedulerTime != null && !crawlerSchedulerTime.equalsIgnoreCase(crawlerPatchDBSchedulerTime)) {
			PatchUtil.getInstance().setPatchDBParam(QUICK_UPDATES_CRAWLER_SCHEDULER_TIME,
					crawlerSchedulerTime);
			crawlerPatchDBSchedulerTime = crawlerSchedulerTime;
		}

		logger.log(Level.INFO, "Quick Scheduler crawler time = " + crawlerSchedulerTime);
		logger.log(Level.INFO, "Quick Scheduler Customer time = " + customerSchedulerTime);
		if (customerSchedulerTime != null) {
			return customerSchedulerTime;
		} else if (crawlerPatchDBSchedulerTime != null) {
			return crawlerPatchDBSchedulerTime;
		}
		return null;
	}
}
