/*
 * Downloads the CRS meta XML and then, for each sync module of the requested update type, compares
 * the module version stored in the local database with the one listed in the meta XML. Modules
 * that differ, and every production module, have their module XML and definition files fetched
 * into the downloads folder under conf/CRSData. The two-argument entry point clears old error
 * report parameters, optionally points the static file server URL at a local CRS, and calls the
 * three-argument method. That method retries itself recursively with a falling retry count and
 * writes the final status into the patch report parameters and the sync bean. Every file goes
 * through download(), which keeps an existing file only if its checksum validates. The static
 * DownloadManager.proxyType changes retrying and reporting throughout, and checksumRetryInProgress
 * is instance state shared across the recursive attempts.
 */
package com.adventnet.sym.server.crawler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.crawler.util.SyncModule;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.patch.factory.DBSyncDownloadUtilProvider;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.dc.server.factory.PatchDBSyncApi;
import com.me.dc.vulnerability.core.NetworkDevicesUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.downloadmgr.DownloadManager;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import com.me.devicemanagement.framework.server.util.EMSProductUtil;
import com.me.devicemanagement.framework.server.util.UrlReplacementUtil;
import com.me.uems.patch_mgmt.common.factory.PatchAPIFactoryProvider;
import com.me.uems.patch_mgmt.task.PatchDBSyncBean;
import com.me.uems.patch_mgmt.task.UpdateDBTaskUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class DBSyncDownloadUtil implements DBSyncDownloadUtilProvider {

	/**
	 * Used for general errors; crsLogger below receives the step-by-step download trace.
	 */
	private static Logger logger = Logger.getLogger("PatchManagementLogger");
	private static Logger crsLogger = Logger.getLogger("CRSLogger");
	/**
	 * Class name passed to the SyMLogger helpers so their log lines carry a source.
	 */
	private String sourceClass = "DBSyncDownloadUtil";
	private static final String SEPARATOR = File.separator;
	/**
	 * Status codes compared against download results. DATA_UPTODATE marks a module whose XML and
	 * database versions match, so nothing was fetched.
	 */
	private static final int FAILED = -1;
	private static final int SUCCESS = 0;
	private static final int DATA_UPTODATE = 1;
	/**
	 * Update type names matched case-insensitively against each SyncModule's update type.
	 * ScriptRepoDBUpdate and SWDBUpdate are also checked by name to exclude them from the
	 * direct-download skip.
	 */
	public static final String PatchDBUpdate="PatchDBUpdate";
	public static final String SWDBUpdate="SWDBUpdate";
	public static final String CISDBUpdate="CISDBUpdate";
	public static final String ScriptRepoDBUpdate="ScriptRepoDBUpdate";
	
	private String sysBaseDir = ApiFactoryProvider.getUtilAccessAPI().getServerHome();
	/**
	 * Root for every download destination, built as serverHome/conf/CRSData; files land under
	 * baseDir/downloadsFolder/relativePath.
	 */
	private String baseDir = sysBaseDir + SEPARATOR + "conf" + SEPARATOR + "CRSData";

	/**
	 * Singletons used for progress codes, module version updates and report parameters. They are
	 * resolved once per instance.
	 */
	DBSyncHandler dbSyncHandler = DBSyncHandler.getInstance();
	PatchUtil patchUtil = PatchUtil.getInstance(); 	
	/**
	 * Becomes true on the first checksum-triggered retry, so the retry count is raised to 10 only
	 * once. Later checksum failures then count down instead of resetting again, which keeps the
	 * recursion finite.
	 */
	boolean checksumRetryInProgress = false;

	/**
	 * This method will download meta XML first, and download of all modules which is mentioned in the XML file.
	 * @param updateType : patch , software version , CIS , etc.,.
	 * @return Download status
	 */
	@Override
	public int downloadAllRequiredFiles(String updateType, PatchDBSyncBean dbsyncProps) throws IOException {
		// Returned unchanged if an exception escapes before or during the inner call.
		int downloadStatus = 10008;
		try {
			// Clears the previous sync's error details so a new run does not show them; the inner
			// method clears the same four keys again on every attempt.
			patchUtil.deletePatchReportParam("LAST_UPDATE_ERROR_CODE");
			patchUtil.deletePatchReportParam("LAST_DB_UPDATE_ERROR_MSG_KEY");
			patchUtil.deletePatchReportParam("LAST_DB_UPDATE_ERROR_MSG_ARGS");
			patchUtil.deletePatchReportParam("LAST_DB_UPDATE_DOWNLOAD_FAILED_URL");

			// True only when a bean is given and its flag string equals "true" ignoring case; a
			// null bean or a null flag means a normal sync.
			boolean isLocalDBUpdate = (dbsyncProps != null && dbsyncProps.getIsLocalDBUpdate()!=null && dbsyncProps.getIsLocalDBUpdate().equalsIgnoreCase("true"));
			// Captured before any override so the external base URL can be written back after a
			// local update.
			String externalCrsBaseUrl = ApiFactoryProvider.getUtilAccessAPI().getCrsBaseUrl();
			String localCrsBaseUrl = DBCrawlerSyncUtil.getCrawlerParam("localCrsBaseUrl");
			if(isLocalDBUpdate){
				// For a local update the proxy configuration is reset with an empty Properties.
				// The static file server URL is switched only when a local CRS base URL is
				// configured.
				DownloadManager dwnManager = DownloadManager.getInstance();
				Properties emptyprops = new Properties();
				dwnManager.setProxyConfiguration(emptyprops);
				if(localCrsBaseUrl != null){
						SyMUtil.updateSyMParameter("STATIC_FILE_SERVER_BASE_URL", localCrsBaseUrl);
				}
			}
			
			PatchUtil.getInstance().addOrUpdateVulDBRemarksHash("DOWNLOADING_ALL_REQUIRED_FILES", "In progress");
			// The first attempt starts with a retry count of 2. Failed attempts are retried inside
			// that call.
			downloadStatus = downloadAllRequiredFiles(updateType, 2, dbsyncProps);
			
			// Puts the external base URL back so later syncs do not keep using the local CRS.
			if(isLocalDBUpdate){
				SyMUtil.updateSyMParameter("STATIC_FILE_SERVER_BASE_URL", externalCrsBaseUrl);
			}
			// The inner method has already mapped DATA_UPTODATE to SUCCESS except in proxy type 3,
			// where it returns 10010 and so reaches the else branch.
			if (downloadStatus == SUCCESS || downloadStatus == DATA_UPTODATE) {
				PatchUtil.getInstance().addOrUpdateVulDBRemarksHash("DOWNLOADING_ALL_REQUIRED_FILES", "Completed");
			}
			else {
				crsLogger.info("Download Failed, Retry count exceeds, stopping the db sync process");
				// Outside proxy type 3, a final status of 10009 deletes the downloads folder, so
				// files that failed the checksum are not reused on the next sync.
				if(!(DownloadManager.proxyType == 3)) {								
						if(downloadStatus==10009) {
							crsLogger.log(Level.INFO, "Download Failed Due to check sum mismatch, Retry count exceeds");
							dbSyncHandler.deleteTempFolder(SyncModule.getInstance().getDownloadsFolder());	
						}
					}
			}
		}
		catch (Exception e) {
			logger.log(Level.INFO, "error while executing download all required files :", e);
			// Any exception is reported to the caller as 10008 rather than thrown.
			downloadStatus = 10008;
		}
		return downloadStatus;
	}

	/**
	 * This method will download both meta xml and individual modules
	 *
	 * @param updateType : PatchDBUpdate, SWDBUpdate, CISDBUpdate, ScriptRepoDBUpdate
	 */
	public int downloadAllRequiredFiles(String updateType, int retryCount, PatchDBSyncBean dbSyncProps) throws IOException {
        // Supplies the CRS base URL, the meta XML's relative path and the meta XML download
        // itself.
        PatchDBSyncApi patchDBSyncApi = PatchAPIFactoryProvider.getPatchDBSyncApi();
		Properties syncResult = new Properties();
		Properties prop = new Properties();
		// Stays 10008 unless a step sets it. The catch and finally blocks below read it to decide
		// between retrying and reporting.
		int executionStatus = 10008;
		// Holds the text after the last dot of the most recent production module's name. While
		// non-null, it is used instead of the module's own name for the meta XML lookup and for
		// the later list checks.
		String oldModuleName = null;
		patchUtil.deletePatchReportParam("LAST_UPDATE_ERROR_CODE");
		patchUtil.deletePatchReportParam("LAST_DB_UPDATE_ERROR_MSG_KEY");
		patchUtil.deletePatchReportParam("LAST_DB_UPDATE_ERROR_MSG_ARGS");
		patchUtil.deletePatchReportParam("LAST_DB_UPDATE_DOWNLOAD_FAILED_URL");
		try {
			// A new module list is built on every attempt, because the supplier creates its list
			// on each get().
			ArrayList<SyncModule> syncModules = syncModulesSupplier.get();
			// Starts a sync result entry for the meta data file and sends progress code 0 before
			// anything is fetched.
			dbSyncHandler.initModuleSyncResult("crs-meta-data");
			dbSyncHandler.sendStatus(0);

			String CRSURL = patchDBSyncApi.getCRSBaseUrl();
			String crsMetaXmlRelativePath = patchDBSyncApi.getCRSMetaXMLStorePath();
			// Example: with downloads folder D and relative path R, the meta XML is stored at
			// serverHome/conf/CRSData/D/R.
			String crsMetaXMLStorePath = baseDir + SEPARATOR + SyncModule.getInstance().getDownloadsFolder() + SEPARATOR +
					crsMetaXmlRelativePath;
			// Tracking properties are sent as form data with the meta XML request.
			Properties formData = DCApiFactoryProvider.getDCUtilAccessAPI().getTrackingProps();

			// Any status other than SUCCESS throws into the catch block, which decides whether to
			// retry.
			executionStatus = patchDBSyncApi.downloadCRSMetaXML(crsMetaXMLStorePath, formData, dbSyncHandler);
			if (executionStatus != SUCCESS) {
				crsLogger.log(Level.INFO, "crs-meta-data.xml file failed to download and file path : {0} and the Download status : {1}", new Object[]{crsMetaXMLStorePath, executionStatus});
				throw new Exception("crs-meta-data.xml file failed to download and file path : " + crsMetaXMLStorePath);
			}
			crsLogger.info("CRS Meta XML Download Success : " + crsMetaXMLStorePath);
			// Proxy details are updated only after the meta XML has downloaded.
			patchDBSyncApi.updateDefaultProxyDetails();

			// Modules whose XML lists SQL definitions. For these, either diff SQL files or one
			// full SQL file are fetched, instead of every listed file.
			ArrayList sqlModuleList = new ArrayList();
			sqlModuleList.add("windows-details");
			sqlModuleList.add("linux-details");
			sqlModuleList.add("mac-details");
			sqlModuleList.add("softwaremgmt-details");
			sqlModuleList.add("ncm-details");
			sqlModuleList.add("cis-details");

			// Parsed once. Each module's row is then looked up in it by module key and schema
			// version.
			DataObject crsMetaXMLDO = SyMUtil.convertXMLToDO(crsMetaXMLStorePath);
			DBSyncDownloadUtilProvider dbSyncDownloadUtilProvider = PatchAPIFactoryProvider.getDownloadUtilProvider();
			// Filtering goes through the provider returned by the factory, which need not be this
			// class, so the module set depends on that implementation.
			ArrayList<SyncModule> downloadModules = dbSyncDownloadUtilProvider.getModulesByUpdatetype(syncModules, updateType);
			// Base names of production modules that are not SQL modules. Example:
			// "old.101222801-112231001.LinuxTaskEngine" gives "LinuxTaskEngine". The up-to-date
			// check on cloud platforms uses this list.
			ArrayList<String> productionModule = downloadModules.stream().filter((syncModule)-> {
				String moduleName = syncModule.getModuleName().substring(syncModule.getModuleName().lastIndexOf(".") + 1);
				return !sqlModuleList.contains(moduleName) && (moduleName != null) && syncModule.isProductionModule();
			}).map((syncModule) -> syncModule.getModuleName().substring(syncModule.getModuleName().lastIndexOf(".") + 1)).collect(Collectors.toCollection(ArrayList::new));
			boolean isNetworkDevicesEnabled = NetworkDevicesUtil.getInstance().isNetworkDevicesEnabled();
			// When network devices are disabled, three modules are removed by exact full name
			// before the loop.
			if (!isNetworkDevicesEnabled) {
				ArrayList<String> networkDeviceModules = new ArrayList<>();
				networkDeviceModules.add("ncm-details");
				networkDeviceModules.add("networkdevice-scan-data-gunzip");
				networkDeviceModules.add("networkdevice-dll");
				downloadModules = (ArrayList<SyncModule>) downloadModules.stream().filter(syncModule -> !networkDeviceModules.contains(syncModule.getModuleName())).collect(Collectors.toList());
			}
			// Set only in proxy type 3 mode, when the first module that needs fetching is reached.
			// Its final value decides whether the run counts as having nothing new.
			boolean anyModulesUpdated = false;
			for (int i = 0; i < downloadModules.size(); i++) {
				// Guards each module against a different update type, since the list came from an
				// outside provider.
				if (updateType.equalsIgnoreCase(downloadModules.get(i).getUpdateType())) {
					SyncModule module = downloadModules.get(i);
					String moduleName = module.getModuleName();
					if (module.isProductionModule()) {
						oldModuleName = moduleName.substring(moduleName.lastIndexOf(".") + 1);
					}
					// Joins CRSModuleVersions to LocalCRSModuleData on CRS_MODULE_ID for this
					// module's full name, which includes any "old." prefix. The result gives the
					// schema version and the locally stored module version.
					SelectQuery moduleVersionQuery = new SelectQueryImpl(Table.getTable("CRSModuleVersions"));
					Join join = new Join("CRSModuleVersions", "LocalCRSModuleData",
							new String[]{"CRS_MODULE_ID"}, new String[]{"CRS_MODULE_ID"}, Join.INNER_JOIN);
					moduleVersionQuery.addJoin(join);
					moduleVersionQuery.addSelectColumn(Column.getColumn("CRSModuleVersions", "CRS_MODULE_ID"));
					moduleVersionQuery.addSelectColumn(Column.getColumn("CRSModuleVersions", "SCHEMA_VERSION"));
					moduleVersionQuery.addSelectColumn(Column.getColumn("LocalCRSModuleData", "CRS_MODULE_ID"));
					moduleVersionQuery.addSelectColumn(Column.getColumn("LocalCRSModuleData", "CRS_MODULE_VERSION"));
					moduleVersionQuery.setCriteria(new Criteria(new Column("CRSModuleVersions", "MODULE_NAME"), moduleName, QueryConstants.EQUAL));

					DataObject crsModuleDO = DataAccess.get(moduleVersionQuery);
					// No local version row gives 10008 and throws into the retry handling.
					if (!crsModuleDO.isEmpty()) {

						// Only the first row of each table is read; any further matching rows are
						// not used.
						String schemaVersion = (String) crsModuleDO.getFirstValue("CRSModuleVersions", "SCHEMA_VERSION");
						Long metaVersionDB = (Long) crsModuleDO.getFirstValue("LocalCRSModuleData", "CRS_MODULE_VERSION");
						// After a production module has been seen, its base name is used for the
						// meta XML lookup.
						if (oldModuleName != null) {
							moduleName = oldModuleName;
						}
						Criteria moduleCriteria = new Criteria(new Column("CRSMetaData", "CRS_META_DATA_KEY"), moduleName, QueryConstants.EQUAL);
						Criteria schemaCriteria = new Criteria(new Column("CRSMetaData", "SCHEMA_VERSION"), schemaVersion, QueryConstants.EQUAL);
						// The meta XML row must match both the module key and the local schema
						// version. A missing row throws, so the attempt fails and is retried.
						Row crsMetaXMLRow = crsMetaXMLDO.getRow("CRSMetaData", moduleCriteria.and(schemaCriteria));
						if (crsMetaXMLRow == null) {
							executionStatus = 10008;
							crsLogger.info("No module related crs row found for the module : " + moduleName);
							executionStatus = 10008;
							throw new Exception("Schema version changed");
						}
						// The version listed in the meta XML for this module, compared below with
						// the locally stored one.
						Long metaVersionXML = (Long) crsMetaXMLRow.get("CRS_META_DATA_VERSION");
						dbSyncHandler.sendStatus(20);
						crsLogger.log(Level.INFO, "Module name : {0} - Meta version in XML : {1}, Meta Version in DB : {2}", new Object[]{moduleName, metaVersionXML, metaVersionDB});
						// Skipped as up to date only when versions are equal, the module is not a
						// production module, and either the platform is not cloud or the module is
						// an SQL module or not in the production list. Example: windows-details
						// on-premise with XML 5 and DB 5 gives DATA_UPTODATE and no fetch.
						if ((metaVersionXML.longValue() == metaVersionDB.longValue()) && !module.isProductionModule() && (!PatchAPIFactoryProvider.getPatchDBSyncApi().isCloudPlatform() || sqlModuleList.contains(moduleName)|| !productionModule.contains(moduleName))) {
							// Progress code 1010 is sent and the loop moves on without downloading
							// anything for this module.
							dbSyncHandler.sendStatus(1010);
							executionStatus = DATA_UPTODATE;
							crsLogger.info("No need to update the database.database is already up to date for the module : " + moduleName);
						} else {
							// With proxy type 3, update the definition version tables once, before the first module is fetched.
							if (!anyModulesUpdated && DownloadManager.proxyType == 3) {
								anyModulesUpdated = true;
								dbSyncHandler.updateDBVersionForModules();
								dbSyncHandler.updateDBVersionForScanModules();
							}
							// Progress code 40 is sent before the module XML download starts.
							dbSyncHandler.sendStatus(40);
							String crsMetaFilename = (String) crsMetaXMLRow.get("CRS_META_DATA_FILE_NAME");
							String crsMetaFilepath = (String) crsMetaXMLRow.get("CRS_META_DATA_FILE_PATH");
							String crsMetaChecksum = (String) crsMetaXMLRow.get("CHECKSUM");
							String crsMetaChecksumType = (String) crsMetaXMLRow.get("CHECKSUM_TYPE");
							// Example: path "a/b" and name "m.xml" give source CRSURL/a/b/m.xml
							// and destination baseDir/downloads/a/b/m.xml, with the separator
							// adjusted by getNativePath.
							String crsSrcURL = CRSURL + "/" + crsMetaFilepath + "/" + crsMetaFilename;

							String relPath = getNativePath(crsMetaFilepath);
							String downloadFile = baseDir + SEPARATOR + SyncModule.getInstance().getDownloadsFolder() + SEPARATOR + relPath + SEPARATOR + crsMetaFilename;

							// An existing file is kept if its checksum validates. One that fails
							// returns 10009, which later clears the downloads folder on retry.
							executionStatus = download(crsSrcURL, downloadFile, crsMetaChecksum, crsMetaChecksumType);
							// Any status other than SUCCESS or DATA_UPTODATE throws, so one failed
							// module ends the whole attempt.
							if (executionStatus != SUCCESS && executionStatus != DATA_UPTODATE) {
								crsLogger.log(Level.INFO, "XML File download failed for the path : {0} and Download status : {1}", new Object[]{downloadFile, executionStatus});
								throw new Exception("XML file failed to download: " + downloadFile + ", and download status : " + executionStatus);
							}
							if (executionStatus == SUCCESS) {
								// The module's name, or the production base name that replaced it,
								// decides whether the SQL branch is taken.
								if (sqlModuleList.contains(moduleName)) {
									DataObject defXMLDO = SyMUtil.convertXMLToDO(downloadFile);
									// Null when the database has no definition row for the module;
									// -1 when the lookup itself failed.
									Long definitionVersion = getMaxDefVersion(moduleName);
									dbSyncHandler.sendStatus(30);
									// If the local definition version appears in the module XML,
									// only diff SQL rows with a higher version are fetched.
									// Example: local 40 and XML diff rows 41 and 42 fetch both.
									// Otherwise the full SQL file is fetched.
									if (definitionVersion != null) {
										Criteria diffCrt = new Criteria(new Column("DefinitionMetaData", "DEFINITION_VERSION"), definitionVersion, QueryConstants.EQUAL);
										Row diffRow = defXMLDO.getRow("DefinitionMetaData", diffCrt);
										if (diffRow != null) {
											Criteria criteria = new Criteria(Column.getColumn("DefinitionMetaData", "IS_DIFF_SQL"), "true", QueryConstants.EQUAL);
											criteria = criteria.and(new Criteria(Column.getColumn("DefinitionMetaData", "DEFINITION_VERSION"), definitionVersion, QueryConstants.GREATER_THAN));
											Iterator diffRows = defXMLDO.getRows("DefinitionMetaData", criteria);
											while (diffRows.hasNext()) {
												// Progress code 45 is sent once for each diff file.
												dbSyncHandler.sendStatus(45);
												Row diffRowDef = (Row) diffRows.next();
												String diffFileName = (String) diffRowDef.get("DEFINITION_FILE_NAME");
												String diffFilePath = (String) diffRowDef.get("DEFINITION_FILE_PATH");
												String checkSum = (String) diffRowDef.get("CHECKSUM");
												String checkSumType = (String) diffRowDef.get("CHECKSUM_TYPE");
												String srcURL = CRSURL + "/" + diffFilePath + "/" + diffFileName;
												String relPathdef = getNativePath(diffFilePath);
												String destURL = baseDir + SEPARATOR + SyncModule.getInstance().getDownloadsFolder() + SEPARATOR + relPathdef + SEPARATOR + diffFileName;
												executionStatus = download(srcURL, destURL, checkSum, checkSumType);
												if (executionStatus != SUCCESS && executionStatus != DATA_UPTODATE) {
													// SQL failures record the file name in static
													// crawler parameters. deleteSyncFailedDBParams
													// clears the first of these before each retry.
													if (diffFileName.contains(".sql")) {
														logger.log(Level.WARNING, "SQL DOWNLOAD_ERROR");
														DBCrawlerSyncUtil.updateStaticCrawlerParam("SQL_DOWNLOAD_FAILED_FILE", diffFileName);
														DBCrawlerSyncUtil.updateStaticCrawlerParam("LAST_DOWNLOAD_FAILED_CRS_URL", "SQL_DOWNLOAD_FAILED_FILE-" + diffFileName);
													}
													crsLogger.log(Level.INFO, "Diff SQL file download failed for the path : {0} and Download status : {1}", new Object[]{destURL, executionStatus});
													throw new Exception("Diff SQl file failed to download  file path : " + destURL + ", download status : " + executionStatus);
												}
											}
										} else {
											// The local version is not listed in the XML, so one
											// full SQL file replaces the diffs.
											Properties fullSqlDownloadStatProps = downloadFullSQL(defXMLDO, SyncModule.getInstance().getDownloadsFolder(), CRSURL);
											// StatusCode holds the download() result for the row
											// whose IS_DIFF_SQL is "FALSE".
											executionStatus = (int) fullSqlDownloadStatProps.get("StatusCode");
											String definitionFileName = (String) fullSqlDownloadStatProps.get("DefinitionFileName");
											if (executionStatus != SUCCESS && executionStatus != DATA_UPTODATE) {
												if (definitionFileName.contains(".sql")) {
													logger.log(Level.WARNING, "SQL DOWNLOAD_ERROR");
													DBCrawlerSyncUtil.updateStaticCrawlerParam("SQL_DOWNLOAD_FAILED_FILE", definitionFileName);
													DBCrawlerSyncUtil.updateStaticCrawlerParam("LAST_DOWNLOAD_FAILED_CRS_URL", "SQL_DOWNLOAD_FAILED_FILE-" + definitionFileName);
												}
												crsLogger.log(Level.INFO, "Full SQL file download failed for the path : {0} and Download status : {1}", new Object[]{definitionFileName, executionStatus});
												throw new Exception("Full SQl file failed to download : " + definitionFileName + ". and download status is : " + executionStatus);
											}
										}
									} else {
										// With no local definition version at all, the full SQL
										// file is fetched.
										Properties fullSqlDownloadStatProps = downloadFullSQL(defXMLDO, SyncModule.getInstance().getDownloadsFolder(), CRSURL);
										executionStatus = (int) fullSqlDownloadStatProps.get("StatusCode");
										String definitionFileName = (String) fullSqlDownloadStatProps.get("DefinitionFileName");
										if (executionStatus != SUCCESS && executionStatus != DATA_UPTODATE) {
											if (definitionFileName.contains(".sql")) {
												logger.log(Level.WARNING, "SQL DOWNLOAD_ERROR");
												DBCrawlerSyncUtil.updateStaticCrawlerParam("SQL_DOWNLOAD_FAILED_FILE", definitionFileName);
												DBCrawlerSyncUtil.updateStaticCrawlerParam("LAST_DOWNLOAD_FAILED_CRS_URL", "SQL_DOWNLOAD_FAILED_FILE-" + definitionFileName);
											}
											crsLogger.log(Level.INFO, "Full SQL file download failed for the path : {0} and Download status : {1}", new Object[]{definitionFileName, executionStatus});
											throw new Exception("Full SQl file failed to download : " + definitionFileName + ". and download status is : " + executionStatus);
										}
									}
								} else if (PatchUtil.getInstance().isDSDirectDownloadEnabled() && !updateType.equalsIgnoreCase(ScriptRepoDBUpdate) && !updateType.equalsIgnoreCase(SWDBUpdate) && module.isDirectDownloadApplicable() && module.getIsCloudModule()) {
									if (executionStatus == SUCCESS) {
										crsLogger.info("Skip downloads");
										executionStatus = SUCCESS;
									}
								} else {
									// All other modules fetch every DefinitionMetaData row listed
									// in their XML, stopping at the first failure.
									DataObject alldefXMLDO = SyMUtil.convertXMLToDO(downloadFile);
									Iterator iterator = alldefXMLDO.getRows("DefinitionMetaData");
									while (iterator.hasNext()) {
										Row alld = (Row) iterator.next();
										String definitionFileName = (String) alld.get("DEFINITION_FILE_NAME");
										String definitionFilePath = (String) alld.get("DEFINITION_FILE_PATH");
										String checksums = (String) alld.get("CHECKSUM");
										String checksumTypes = (String) alld.get("CHECKSUM_TYPE");

										String srcURL = CRSURL + "/" + definitionFilePath + "/" + definitionFileName;
										String relPathdef = getNativePath(definitionFilePath);
										String destURL = baseDir + SEPARATOR + SyncModule.getInstance().getDownloadsFolder() + SEPARATOR + relPathdef + SEPARATOR + definitionFileName;
										executionStatus = download(srcURL, destURL, checksums, checksumTypes);
										if (executionStatus != SUCCESS && executionStatus != DATA_UPTODATE) {
											// Archive failures (.7z or .zip) are recorded except
											// for ExternalDownloadTool.zip. Every failure still
											// throws.
											if (!("ExternalDownloadTool.zip".equals(definitionFileName)) && (((definitionFileName.contains(".7z") || definitionFileName.contains(".zip"))))) {
												logger.log(Level.WARNING, "Zip DOWNLOAD_ERROR");
												DBCrawlerSyncUtil.updateStaticCrawlerParam("ZIP_DOWNLOAD_FAILED_FILE", definitionFileName);
												DBCrawlerSyncUtil.updateStaticCrawlerParam("LAST_DOWNLOAD_FAILED_CRS_URL", "ZIP_DOWNLOAD_FAILED_FILE-" + definitionFileName);
											}
											crsLogger.log(Level.INFO, "Non SQL file download failed for the path : {0} and Download status : {1}", new Object[]{srcURL, executionStatus});
											throw new Exception("Non SQL file failed to download file : " + destURL + ", download status is : " + executionStatus);
										}
									}
								}
							} else {
								// Reached only when the module XML download returned
								// DATA_UPTODATE. The status becomes 10008 without an exception, so
								// the loop continues with the next module.
								executionStatus = 10008;
								crsLogger.info("module related xml file failed to download : " + crsMetaFilename);
							}
						}
					} else {
						// Progress code 2010 is sent when the database holds no version row for
						// the module.
						dbSyncHandler.sendStatus(2010);
						executionStatus = 10008;
						crsLogger.info("Local DB is corrupted, No module related info present in DB" + moduleName);
						throw new Exception("No module related info present in DB for the module : " + moduleName);
					}
				}
			}
			// In proxy type 3, a run that fetched nothing is recorded as success with a message to
			// regenerate the updatedb folder. The finally block then turns DATA_UPTODATE into
			// 10010.
			if (DownloadManager.proxyType == 3 && !anyModulesUpdated) {
				executionStatus = DATA_UPTODATE;
				patchUtil.updatePatchReportParameter("LAST_UPDATE_STATUS", "dc.common.SUCCESS");
				patchUtil.updatePatchReportParameter("LAST_DB_UPDATE_ERROR_MSG_KEY", "No file modifications post the last sync. Regenerate the updatedb folder.");
			}
		} catch (Exception exception) {
			// Automatic retries happen only outside proxy type 3; that mode fails at once below.
			if (DownloadManager.proxyType != 3) {
				if (retryCount > 0) {
					try {
						// On checksum mismatch, clear the downloads folder so that every file is fetched again.
						if (executionStatus == 10009) {
							crsLogger.log(Level.INFO, "Checksum Validation failed for files, Wait for 15 seconds to Redowload and delete already downloaded folder");
							dbSyncHandler.deleteTempFolder(SyncModule.getInstance().getDownloadsFolder());
							// Waits 15 seconds after clearing the folder before fetching again.
							Thread.sleep(15 * 1000);
							if (!checksumRetryInProgress) {
								crsLogger.log(Level.INFO, "Checksum mismatch, Set retry count to 10");
								// Example: the first checksum failure at count 2 raises the count
								// to 10, so up to ten more attempts follow, with counts 9 down to
								// 0.
								retryCount = 10;
							}
							checksumRetryInProgress = true;
						} else {
							// Other failures keep at most two further attempts. Example: 2 fails,
							// 1 fails, 0 fails, which is three attempts before the failure report.
							if (retryCount >= 2) {
								retryCount = 2;
							}
						}
						// Clears the recorded failed file names so only the next attempt's
						// failures remain.
						deleteSyncFailedDBParams();
						crsLogger.log(Level.INFO, "Download process failed, Retrying download process , Download Status : {0}, RetryCount : {1}", new Object[]{executionStatus, retryCount - 1});
						// The nested call's status becomes this frame's status. The nested call
						// has already run its own finally handling; this frame's finally repeats
						// it when the returned status is SUCCESS or DATA_UPTODATE.
						executionStatus = downloadAllRequiredFiles(updateType, retryCount - 1, dbSyncProps);
					} catch (Exception e) {
						// An exception from the nested attempt is logged and this frame keeps its
						// earlier status.
						crsLogger.log(Level.SEVERE, "Error While Redownloading files : {0}", new Object[]{e});
					}
				} else {
					// No retries left. The bean is marked as not running and the failure is
					// reported.
					crsLogger.log(Level.INFO, "DB Sync file download failed for the module: {0} , Retry count exceeds, download status: {1} ", new Object[]{updateType, executionStatus});
					if (dbSyncProps != null) {
						dbSyncProps.setUpdateRunning(Boolean.FALSE);
						// On-premise, the task is marked COMPLETED with the exception message as
						// remarks, the report parameters show failure, and a failure message is
						// sent. SAS only sends the message.
						if (!CustomerInfoUtil.isSAS()) {
							try {
								String remarks = I18N.getMsg("dc.patch.updatedb.The_update_of_latest_patch") + exception.getMessage();
								String userName = dbSyncProps.getUserName();
								long taskId = dbSyncProps.getTaskID();
								prop = UpdateDBTaskUtil.getInstance().getUpdateDetailsProp(dbSyncProps.isScan(), "COMPLETED", true, remarks, userName);
								UpdateDBTaskUtil.getInstance().updateTaskDetails(taskId, prop);
								patchUtil.updatePatchReportParameter("LAST_UPDATE_STATUS", "dc.common.FAILURE");
								PatchAPIFactoryProvider.getPatchDBSyncApi().sendPatchDbSyncFailMsg(null, SyMUtil.getExceptionTrace(exception).toString(), true);
								patchUtil.updatePatchReportParameter("LAST_UPDATE_REPORT", "[i18n]dc.patch.updatedb.Failed_to_Update_the_Vulnerability_1[/i18n]" + exception.getMessage());
							} catch (Exception ee) {
								logger.log(Level.SEVERE, "error while getting message for download failure {0}", new Object[]{ee.getMessage()});
							}
						} else {
							PatchAPIFactoryProvider.getPatchDBSyncApi().sendPatchDbSyncFailMsg(null, SyMUtil.getExceptionTrace(exception).toString(), true);
						}
					} else {
						crsLogger.log(Level.SEVERE, "failed to download files for the module :{0}, and retry count exceeds, Download status : {1}", new Object[]{updateType, executionStatus});
					}
					// The only place this frame records a status in syncResult; the finally block
					// copies it into the report.
					syncResult.setProperty("LAST_UPDATE_STATUS", "dc.common.FAILURE");
				}
			} else {
				if (dbSyncProps != null) {
					// In proxy type 3 the sync is marked failed without retrying, with a message
					// about missing sync files.
					dbSyncProps.setSyncStatus(Boolean.FALSE);
				}
				patchUtil.updatePatchReportParameter("LAST_UPDATE_STATUS", "dc.common.FAILURE");
				patchUtil.updatePatchReportParameter("LAST_DB_UPDATE_ERROR_MSG_KEY", "DB sync failed due to missing Vulnerability DB sync files.");
			}
		} finally {
			// Reporting runs only in a frame that succeeded or has no retries left. Frames that
			// failed and passed control to a retry skip it.
			if (retryCount <= 0 || executionStatus == SUCCESS || executionStatus == DATA_UPTODATE) {
				if (executionStatus == SUCCESS) {
					executionStatus = SUCCESS;
					PatchUtil.addOrUpdateVulDBRemarksHash("DOWNLOADING_ALL_REQUIRED_FILES", "Completed");
				} else if (executionStatus == DATA_UPTODATE) {
					// DATA_UPTODATE counts as SUCCESS normally. In proxy type 3 it becomes 10010
					// and the sync status becomes false, which triggers the report below.
					if (DownloadManager.proxyType != 3) {
						executionStatus = SUCCESS;
						PatchUtil.addOrUpdateVulDBRemarksHash("DOWNLOADING_ALL_REQUIRED_FILES", "Completed");
					} else {
						executionStatus = 10010;
						if (dbSyncProps != null) {
							dbSyncProps.setSyncStatus(Boolean.FALSE);
						}
					}
				}
				if (dbSyncProps != null) {
					// When the sync status is false, LAST_UPDATE_STATUS comes from syncResult and
					// the stored error details are rewritten. Missing values default to "-1" for
					// the code and "" for the rest.
					dbSyncProps.setSyncResult(syncResult);
					if (syncResult != null && !dbSyncProps.isSyncStatus()) {
						String last_db_update_download_failed_url = patchUtil.getPatchReportParameter("LAST_DB_UPDATE_DOWNLOAD_FAILED_URL");
						String last_update_error_code = patchUtil.getPatchReportParameter("LAST_UPDATE_ERROR_CODE");
						String last_db_update_error_msg_key = patchUtil.getPatchReportParameter("LAST_DB_UPDATE_ERROR_MSG_KEY");
						String last_db_update_error_msg_args = patchUtil.getPatchReportParameter("LAST_DB_UPDATE_ERROR_MSG_ARGS");
						patchUtil.updatePatchReportParameter("LAST_UPDATE_STATUS", syncResult.getProperty("LAST_UPDATE_STATUS"));
						patchUtil.updatePatchReportParameter("LAST_UPDATE_ERROR_CODE", (last_update_error_code != null) ? last_update_error_code : "-1");
						patchUtil.updatePatchReportParameter("LAST_DB_UPDATE_ERROR_MSG_KEY", (last_db_update_error_msg_key != null) ? last_db_update_error_msg_key : "");
						patchUtil.updatePatchReportParameter("LAST_DB_UPDATE_ERROR_MSG_ARGS", (last_db_update_error_msg_args != null) ? last_db_update_error_msg_args : "");
						patchUtil.updatePatchReportParameter("LAST_DB_UPDATE_DOWNLOAD_FAILED_URL", (last_db_update_download_failed_url != null) ? last_db_update_download_failed_url : "");
					}
				}
				// The sync-now message check runs only on-premise.
				if (!CustomerInfoUtil.isSAS()) {
					patchUtil.checkToShowSyncNowMsg();
				}
			}
		}
		return executionStatus;
	}

	/**
	 * Downloads the single DefinitionMetaData row whose IS_DIFF_SQL is "FALSE", the full SQL file.
	 * It returns StatusCode, DefinitionFileName and SourceURL. If no such row exists, or the
	 * lookup throws DataAccessException, the returned Properties are empty.
	 */
	private Properties downloadFullSQL(DataObject defXMLDO, String baseFolder, String CRSURL) {
		Properties resultProps = new Properties();
		try {
			Criteria fullsyncDB = new Criteria(new Column("DefinitionMetaData", "IS_DIFF_SQL"), "FALSE", QueryConstants.EQUAL);
			Row fullSQLRow = defXMLDO.getRow("DefinitionMetaData", fullsyncDB);
			if (fullSQLRow != null) {
				// Progress code 45 is sent only when a full SQL row exists.
				dbSyncHandler.sendStatus(45);
				String defFileName = (String) fullSQLRow.get("DEFINITION_FILE_NAME");
				String defFilePath = (String) fullSQLRow.get("DEFINITION_FILE_PATH");
				String defChecksum = (String) fullSQLRow.get("CHECKSUM");
				String defChecksumType = (String) fullSQLRow.get("CHECKSUM_TYPE");
				String srcURL = CRSURL + "/" + defFilePath + "/" + defFileName;
				String relPathdef = getNativePath(defFilePath);
				// The destination is built from the downloads folder of SyncModule, not from the
				// baseFolder argument.
				String destURL = baseDir + SEPARATOR + SyncModule.getInstance().getDownloadsFolder() + SEPARATOR + relPathdef + SEPARATOR + defFileName;
				int errorCodedef = download(srcURL, destURL, defChecksum, defChecksumType);
				resultProps.put("StatusCode", errorCodedef);
				resultProps.put("DefinitionFileName", defFileName);
				resultProps.put("SourceURL", srcURL);
			}
		} catch (DataAccessException e) {
			logger.log(Level.SEVERE, "Exception while downloading SQL files", e);
		}
		return resultProps;
	}

	/**
	 * Fetches from CRS through PatchDBSyncApi, passing dbSyncHandler so progress can be reported;
	 * its return value is passed through unchanged.
	 */
	private int download(String url, String fileName, Properties formData, String checksum, String checksumType) {
		return PatchAPIFactoryProvider.getPatchDBSyncApi().downloadFileFromCRS(url, fileName, formData, dbSyncHandler, checksum, checksumType);
	}

	/**
	 * Returns SUCCESS or 10009 for a file already on disk without fetching it again. A missing
	 * file is fetched with null form data. Any exception leaves 10008. A stale file that fails its
	 * checksum is not deleted here; callers clear the downloads folder on 10009.
	 */
	public int download(String url, String fileName, String checksum, String checksumType) {
		int downloadStatus = 10008;
		try {
			File file = new File(fileName);
			if (file.getAbsoluteFile().exists()) {
				SyMLogger.info(crsLogger, sourceClass, "download", "File already exist on the path : {0}", new Object[]{fileName});
				// The checksum is validated against the checksum and type listed in the XML row.
				boolean status = UpdateDBTaskUtil.getInstance().validateChecksum(fileName, checksum, checksumType);
				if (!status) {
					SyMLogger.info(crsLogger, sourceClass, "download", "File checksum failed for existing file  : {0}", new Object[]{fileName});
					downloadStatus = 10009;
				} else {
					downloadStatus = SUCCESS;
					SyMLogger.info(crsLogger, sourceClass, "download", "File checksum success for existing file  : {0}", new Object[]{fileName});
				}
			} else {
				// Calls the private overload, which passes no form data.
				downloadStatus = download(url, fileName, null, checksum, checksumType);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while downloading files : {0}", new Object[]{e});
		}
		return downloadStatus;
	}

	/**
	 * This method will replace the Url Path stored in DB into OS File Path.
	 * eg.File Path in DB: Patches/86688/XPSP2-Oct-2004-WindowsXP-KB851473-x86-ENU.exe
	 * after replacing "/" with "\" in case of Windows
	 * eg.File Path : Patches\86688\XPSP2-Oct-2004-WindowsXP-KB851473-x86-ENU.exe
	 * @param urlPath
	 * @return native file path
	 */
	private String getNativePath(String urlPath) {
		String sourceMethod = "getNativePath";
		// On systems where the separator is already '/', the path comes back unchanged. A null
		// urlPath throws NullPointerException.
		String nativePath = urlPath.replace('/', File.separatorChar); //On windows platform, File.separatorChar is '\'
		SyMLogger.debug(logger, sourceClass, sourceMethod, "File path : " + nativePath);
		return nativePath;
	}

	/**
	 * This method will return the definition version present in DB for a module
	 * @param moduleKey : module key(eg: windows-details, cis-details)
	 * @return version : null if module data not found
	 */
	private Long getMaxDefVersion(String moduleKey) {
		DataObject dataObject = null;
		// Starts at -1, which stays as the result if the query throws. The caller then looks up -1
		// in the module XML and, finding no match there, fetches the full SQL.
		Long version = -1L;
		try {
			logger.log(Level.INFO, "Going to get the module version in DB for module: " + moduleKey);
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DefinitionMetaData"));
			Column col = Column.getColumn("DefinitionMetaData", "*");
			selectQuery.addSelectColumn(col);
			// Rows are selected by DEFINITION_NAME equal to the module key, reading all columns.
			Criteria criteria = new Criteria(Column.getColumn("DefinitionMetaData", "DEFINITION_NAME"), moduleKey, QueryConstants.EQUAL);
			selectQuery.setCriteria(criteria);
			dataObject = SyMUtil.getPersistence().get(selectQuery);

			if (dataObject != null && !dataObject.isEmpty()) {
				// The first row returned is taken as the version; no comparison among several rows
				// is made.
				Row row = dataObject.getFirstRow("DefinitionMetaData");
				version = (Long) row.get("DEFINITION_VERSION");
			} else {
				version = null;
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while getting module version from DB", e);
		}
		return version;
	}

	/**
	 * Checks a definition file and places it at downloadFile, returning SUCCESS, 10009 for a
	 * checksum mismatch, or 10008. In proxy type 3, downloadFile must already exist and only its
	 * checksum is checked. Otherwise the copy under baseDir/downloads/relativeDefURL is validated
	 * and then copied to downloadFile.
	 */
	public int getDownloadedFile(String downloadFile, String relativeDefURL, String checkSum, String checkSumType) {
		int statusCode = 10008;
		UpdateDBTaskUtil updateDBTaskUtil = new UpdateDBTaskUtil();
		int proxyType = DownloadManager.getInstance().proxyType;
		if (proxyType == 3) {
			if (ApiFactory.getFileAccessAPI().isFileExists(downloadFile)) {
				// Example: an existing file with a matching checksum gives SUCCESS; a mismatch
				// gives 10009 and nothing is copied.
				statusCode = (updateDBTaskUtil.validateChecksum(downloadFile, checkSum, checkSumType)) ? SUCCESS : 10009;
			} else {
				statusCode = 10008;
			}
		} else {
			String downloadedFile = baseDir + SEPARATOR + SyncModule.getInstance().getDownloadsFolder() + SEPARATOR + getNativePath(relativeDefURL);
			try {
				File file = new File(downloadedFile);
				if (!file.getAbsoluteFile().exists()) {
					// A missing source is thrown and caught below, leaving 10008.
					throw new Exception("File was not found in the location : " + downloadedFile);
				} else {
					crsLogger.info("file exist on the path : " + downloadedFile);
				}
				boolean status = updateDBTaskUtil.validateChecksum(downloadedFile, checkSum, checkSumType);
				if (!status) {
					crsLogger.info("checksum validation failed");
					statusCode = 10009;
				} else {
					statusCode = SUCCESS;
				}
				if (statusCode == SUCCESS) {
					// Copies only after the checksum passes. A failed copy resets the status to
					// 10008 before the exception is caught.
					if (!FileAccessUtil.copyFile(downloadedFile, downloadFile)) {
						statusCode = 10008;
						crsLogger.info("copy file status failed for the path : " + downloadFile);
						throw new Exception("Error in updateXMLToDB : Cannot move defenition file : " + downloadedFile);
					} else {
						crsLogger.info("copy file status success for the path : " + downloadFile);
						statusCode = SUCCESS;
					}
				}
			} catch (Exception e) {
				crsLogger.log(Level.SEVERE, "Exception wile copying files into base folder", e);
			}
		}
		return statusCode;
	}

	/**
	 * Copies the meta XML from the downloads folder to the same relative path under the temp
	 * folder, returning SUCCESS or 10008. In proxy type 3 nothing is copied; it succeeds only if
	 * the temp copy already exists. The tempFolder argument is not used to build either path.
	 */
	public int getCRSMetaXML(String tempFolder) {
        PatchDBSyncApi patchDBSyncApi = PatchAPIFactoryProvider.getPatchDBSyncApi();
		String crsMetaXmlStorePath = patchDBSyncApi.getCRSMetaXMLStorePath();
		String srcPath = baseDir + SEPARATOR + SyncModule.getInstance().getDownloadsFolder() + SEPARATOR +
				crsMetaXmlStorePath;
		String destinationPath = baseDir + SEPARATOR + SyncModule.getInstance().getTempFolder() + SEPARATOR + crsMetaXmlStorePath;
		int statusCode = 10008;
		if (DownloadManager.proxyType == 3) {
			crsLogger.log(Level.INFO, "No connection to internet is configured in the proxy settings.");
			if (ApiFactory.getFileAccessAPI().isFileExists(destinationPath)) {
				statusCode = SUCCESS;
			}
		} else {
			try {
				File file = new File(srcPath);
				if (!file.getAbsoluteFile().exists()) {
					// A missing source or a failed copy throws and is logged, leaving 10008.
					throw new Exception("File was not found in the location : " + srcPath);
				}
				if (!FileAccessUtil.copyFile(srcPath, destinationPath)) {
					throw new Exception("copy file status failed for the path : " + destinationPath);
				}
				crsLogger.log(Level.INFO, "file exist on the path : {0}", new Object[]{srcPath});
				statusCode = SUCCESS;
				crsLogger.log(Level.INFO, "copy file status success for the path : {0}", new Object[]{destinationPath});
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Exception while copying CRS meta xml file {0}", new Object[]{e});
			}
		}
		return statusCode;
	}

	/**
	 * Removes the recorded failed file names and one more static crawler flag. It runs before
	 * every retry, so only failures from the latest attempt stay recorded.
	 */
	private void deleteSyncFailedDBParams(){
		DBCrawlerSyncUtil.deleteStaticCrawlerParam("ZIP_DOWNLOAD_FAILED_FILE");
		DBCrawlerSyncUtil.deleteStaticCrawlerParam("SQL_DOWNLOAD_FAILED_FILE");
		DBCrawlerSyncUtil.deleteStaticCrawlerParam("SQL_DUMB_FAILED");
	}

	/**
	 * Looks up the KB URL stored for an error code and the current product code. It returns the
	 * URL after tracking-code replacement, or an empty string when no row matches or the lookup
	 * throws.
	 */
	public static String getfailureAppendStringFromErrorCode(int errorcode) {
		String appendString = "";
		try {
			Criteria errorCodeCrit = new Criteria(Column.getColumn("ErrorCodeToKBUrl", "ERROR_CODE"), Integer.valueOf(errorcode), QueryConstants.EQUAL);
			// Restricts the row to the product codes built by EMSProductUtil, so one error code
			// can map to different URLs per product.
			Criteria productCodeCriteria = EMSProductUtil.constructProductCodeCriteria("ErrorCodeToKBUrl","PRODUCT_CODE");
			DataObject dataObject = SyMUtil.getPersistence().get("ErrorCodeToKBUrl", errorCodeCrit.and(productCodeCriteria));
			if (!dataObject.isEmpty()) {
				Row errorCodeRow = dataObject.getFirstRow("ErrorCodeToKBUrl");
				if (errorCodeRow != null) {
					appendString = (String) errorCodeRow.get("KB_URL");
					appendString = UrlReplacementUtil.replaceUrlAndAppendTrackCode(appendString);
				}
			}
		} catch (Exception ee) {
			logger.log(Level.SEVERE, "Exception while getting error code", ee);
		}
		return appendString;
	}

	/**
	 * This method is used to get module list from syncModule based on updateType.
	 * @param syncModules : all known sync modules
	 * @param updateType  : used to get module name based on update type. Eg:if update type is PatchDBUpdate then syncmodule should contains all patch related module.
	 */
	@Override
	public ArrayList<SyncModule> getModulesByUpdatetype(ArrayList<SyncModule> syncModules, String updateType)
	{
		ArrayList<SyncModule> downloadModule = new ArrayList<>();
		// Relies on Collectors.toList returning an ArrayList for the cast.
		downloadModule = (ArrayList<SyncModule>) syncModules.stream().filter(syncModule -> syncModule.getUpdateType().equalsIgnoreCase(updateType)).collect(Collectors.toList());
		if (CustomerInfoUtil.isSAS()) {
			downloadModule = (ArrayList<SyncModule>) downloadModule.stream().filter(syncModule -> syncModule.getIsCloudModule()).collect(Collectors.toList());
		}
		else{
			downloadModule = (ArrayList<SyncModule>)downloadModule.stream().filter(syncModule-> !syncModule.isProductionModule()).collect(Collectors.toList());
		}
		return downloadModule;
	}

	/**
	 * Builds a new list on each get(), so callers may change it freely. Names prefixed "old." are
	 * production modules, and the downloader uses only the text after the last dot as their base
	 * name. The builder setters configure self-service use, direct download, cloud availability
	 * and production status for each module.
	 */
	public static final Supplier<ArrayList<SyncModule>> syncModulesSupplier = ()-> {
		ArrayList<SyncModule> syncModules = new ArrayList<>();
		syncModules.add(new SyncModule("windows-details", PatchDBUpdate).setSSApplicable(true).setDirectDownloadApplicable(false).setCloudModule(true).setProductionModule(false));
		syncModules.add(new SyncModule("mac-details", PatchDBUpdate).setSSApplicable(true).setDirectDownloadApplicable(false).setCloudModule(true).setProductionModule(false));
		syncModules.add(new SyncModule("linux-details", PatchDBUpdate).setSSApplicable(true).setDirectDownloadApplicable(false).setCloudModule(true).setProductionModule(false));
		syncModules.add(new SyncModule("softwaremgmt-details", PatchDBUpdate).setSSApplicable(true).setDirectDownloadApplicable(false).setCloudModule(true).setProductionModule(false));
		syncModules.add(new SyncModule("ncm-details", PatchDBUpdate).setSSApplicable(false).setDirectDownloadApplicable(false).setCloudModule(false).setProductionModule(false));
		syncModules.add(new SyncModule("patch-scan-details-gunzip", PatchDBUpdate).setSSApplicable(false).setDirectDownloadApplicable(true).setCloudModule(true).setProductionModule(false));
		syncModules.add(new SyncModule("vulnerable-scan-data-gunzip", PatchDBUpdate).setSSApplicable(false).setDirectDownloadApplicable(true).setCloudModule(true).setProductionModule(false));
		syncModules.add(new SyncModule("ServerDetectionChecks", PatchDBUpdate).setSSApplicable(false).setDirectDownloadApplicable(true).setCloudModule(true).setProductionModule(false));
		syncModules.add(new SyncModule("MisconfigEngine", PatchDBUpdate).setSSApplicable(false).setDirectDownloadApplicable(true).setCloudModule(true).setProductionModule(false));
		syncModules.add(new SyncModule("mac-patch-scan-details", PatchDBUpdate).setSSApplicable(false).setDirectDownloadApplicable(true).setCloudModule(true).setProductionModule(false));
		syncModules.add(new SyncModule("linux-patch-scan-details-gunzip", PatchDBUpdate).setSSApplicable(false).setDirectDownloadApplicable(true).setCloudModule(true).setProductionModule(false));
		syncModules.add(new SyncModule("networkdevice-scan-data-gunzip", PatchDBUpdate).setSSApplicable(false).setDirectDownloadApplicable(false).setCloudModule(false).setProductionModule(false));
		syncModules.add(new SyncModule("networkdevice-dll", PatchDBUpdate).setSSApplicable(false).setDirectDownloadApplicable(false).setCloudModule(false).setProductionModule(false));
		syncModules.add(new SyncModule("linux-vulnerable-patch-scan-details", PatchDBUpdate).setSSApplicable(false).setDirectDownloadApplicable(true).setCloudModule(true).setProductionModule(false));
		syncModules.add(new SyncModule("LinuxTaskEngine", PatchDBUpdate).setSSApplicable(false).setDirectDownloadApplicable(true).setCloudModule(true).setProductionModule(false));
		syncModules.add(new SyncModule("patch-download-details", PatchDBUpdate).setSSApplicable(false).setDirectDownloadApplicable(true).setCloudModule(true).setProductionModule(false));
		syncModules.add(new SyncModule("mac-patch-download-details", PatchDBUpdate).setSSApplicable(false).setDirectDownloadApplicable(true).setCloudModule(true).setProductionModule(false));
		syncModules.add(new SyncModule("DS-crawler-details", PatchDBUpdate).setSSApplicable(false).setDirectDownloadApplicable(true).setCloudModule(true).setProductionModule(false));
		syncModules.add(new SyncModule("external-downloader", PatchDBUpdate).setSSApplicable(true).setDirectDownloadApplicable(false).setCloudModule(false).setProductionModule(false));
		syncModules.add(new SyncModule("rhyumcache", PatchDBUpdate).setSSApplicable(false).setDirectDownloadApplicable(false).setCloudModule(false).setProductionModule(false));
		syncModules.add(new SyncModule("external-downloader", PatchDBUpdate).setSSApplicable(true).setDirectDownloadApplicable(false).setCloudModule(false).setProductionModule(false));
		syncModules.add(new SyncModule("DCRepoListManager", PatchDBUpdate).setSSApplicable(false).setDirectDownloadApplicable(true).setCloudModule(true).setProductionModule(false));
		syncModules.add(new SyncModule("dcdriverupdates", PatchDBUpdate).setSSApplicable(false).setDirectDownloadApplicable(true).setCloudModule(true).setProductionModule(false));
		syncModules.add(new SyncModule("drvforceupdate", PatchDBUpdate).setSSApplicable(false).setDirectDownloadApplicable(true).setCloudModule(true).setProductionModule(false));
		syncModules.add(new SyncModule("dcpatchutils", PatchDBUpdate).setSSApplicable(false).setDirectDownloadApplicable(true).setCloudModule(true).setProductionModule(false));
		syncModules.add(new SyncModule("software-details", SWDBUpdate).setSSApplicable(false).setDirectDownloadApplicable(false).setCloudModule(true).setProductionModule(false));
		syncModules.add(new SyncModule("cis-details", CISDBUpdate).setSSApplicable(false).setDirectDownloadApplicable(false).setCloudModule(true).setProductionModule(false));
		syncModules.add(new SyncModule("cis-scan-details-gunzip", CISDBUpdate).setSSApplicable(false).setDirectDownloadApplicable(true).setCloudModule(true).setProductionModule(false));
		syncModules.add(new SyncModule("IndependentChecks", CISDBUpdate).setSSApplicable(false).setDirectDownloadApplicable(true).setCloudModule(true).setProductionModule(false));
		syncModules.add(new SyncModule("SCAPProcessor", CISDBUpdate).setSSApplicable(false).setDirectDownloadApplicable(true).setCloudModule(true).setProductionModule(false));
		syncModules.add(new SyncModule("WinSCAPChecks", CISDBUpdate).setSSApplicable(false).setDirectDownloadApplicable(true).setCloudModule(true).setProductionModule(false));
		syncModules.add(new SyncModule("linux-compliance-scan-details-gunzip", CISDBUpdate).setSSApplicable(false).setDirectDownloadApplicable(true).setCloudModule(true).setProductionModule(false));
		syncModules.add(new SyncModule("linux-compliance-so", CISDBUpdate).setSSApplicable(false).setDirectDownloadApplicable(true).setCloudModule(true).setProductionModule(false));
		syncModules.add(new SyncModule("TrustAgent", PatchDBUpdate).setSSApplicable(false).setDirectDownloadApplicable(true).setCloudModule(true).setProductionModule(false));
		syncModules.add(new SyncModule("script-repository", ScriptRepoDBUpdate).setSSApplicable(false).setDirectDownloadApplicable(false).setCloudModule(true).setProductionModule(false));
		//Production Module list
		syncModules.add(new SyncModule("old.101213601-112230201.linux-patch-scan-details-gunzip", PatchDBUpdate).setSSApplicable(false).setDirectDownloadApplicable(true).setCloudModule(true).setProductionModule(true));
		syncModules.add(new SyncModule("old.101222801-112230201.DCRepoListManager", PatchDBUpdate).setSSApplicable(false).setDirectDownloadApplicable(true).setCloudModule(true).setProductionModule(true));
		syncModules.add(new SyncModule("old.112230401-112240000.DCRepoListManager", PatchDBUpdate).setSSApplicable(false).setDirectDownloadApplicable(true).setCloudModule(true).setProductionModule(true));
		syncModules.add(new SyncModule("old.101222801-112231001.LinuxTaskEngine", PatchDBUpdate).setSSApplicable(false).setDirectDownloadApplicable(true).setCloudModule(true).setProductionModule(true));
		syncModules.add(new SyncModule("old.101222801-112232801.patch-scan-details-gunzip", PatchDBUpdate).setSSApplicable(false).setDirectDownloadApplicable(true).setCloudModule(true).setProductionModule(true));
		syncModules.add(new SyncModule("old.101222801-112232801.vulnerable-scan-data-gunzip", PatchDBUpdate).setSSApplicable(false).setDirectDownloadApplicable(true).setCloudModule(true).setProductionModule(true));
		syncModules.add(new SyncModule("old.101222801-112232801.patch-download-details", PatchDBUpdate).setSSApplicable(false).setDirectDownloadApplicable(true).setCloudModule(true).setProductionModule(true));
		syncModules.add(new SyncModule("old.101222801-112232801.mac-patch-scan-details", PatchDBUpdate).setSSApplicable(false).setDirectDownloadApplicable(true).setCloudModule(true).setProductionModule(true));
		syncModules.add(new SyncModule("old.101222801-112232801.mac-patch-download-details", PatchDBUpdate).setSSApplicable(false).setDirectDownloadApplicable(true).setCloudModule(true).setProductionModule(true));
		syncModules.add(new SyncModule("old.112230201-112232801.linux-patch-scan-details-gunzip", PatchDBUpdate).setSSApplicable(false).setDirectDownloadApplicable(true).setCloudModule(true).setProductionModule(true));
		syncModules.add(new SyncModule("old.101222801-112232801.linux-vulnerable-patch-scan-details", PatchDBUpdate).setSSApplicable(false).setDirectDownloadApplicable(true).setCloudModule(true).setProductionModule(true));
		// A name may hold several dotted segments; only the final one, here ServerDetectionChecks,
		// is the base name the downloader uses.
		syncModules.add(new SyncModule("old.112231501-112231538.112232501-112232534.113240001-113240012.113240601-113240607.ServerDetectionChecks", PatchDBUpdate).setSSApplicable(false).setDirectDownloadApplicable(true).setCloudModule(true).setProductionModule(true));
		syncModules.add(new SyncModule("old.112231501-112231538.112232501-112232534.113240001-113240012.113240601-113240607.MisconfigEngine", PatchDBUpdate).setSSApplicable(false).setDirectDownloadApplicable(true).setCloudModule(true).setProductionModule(true));
		syncModules.add(new SyncModule("old.112231501-112231538.112232501-112232534.113240001-113240012.113240601-113240607.dcdriverupdates", PatchDBUpdate).setSSApplicable(false).setDirectDownloadApplicable(true).setCloudModule(true).setProductionModule(true));
		syncModules.add(new SyncModule("old.112231501-112231538.112232501-112232534.113240001-113240012.113240601-113240607.drvforceupdate", PatchDBUpdate).setSSApplicable(false).setDirectDownloadApplicable(true).setCloudModule(true).setProductionModule(true));
		syncModules.add(new SyncModule("old.112231501-112231538.112232501-112232534.113240001-113240012.113240601-113240607.dcpatchutils", PatchDBUpdate).setSSApplicable(false).setDirectDownloadApplicable(true).setCloudModule(true).setProductionModule(true));
		syncModules.add(new SyncModule("old.112231501-112231538.112232501-112232534.113240001-113240012.113240601-113240607.SCAPProcessor", CISDBUpdate).setSSApplicable(false).setDirectDownloadApplicable(true).setCloudModule(true).setProductionModule(true));
		syncModules.add(new SyncModule("old.112231501-112231538.112232501-112232534.113240001-113240012.113240601-113240607.WinSCAPChecks", CISDBUpdate).setSSApplicable(false).setDirectDownloadApplicable(true).setCloudModule(true).setProductionModule(true));
		syncModules.add(new SyncModule("old.112231501-112231538.112232501-112232534.113240001-113240012.113240601-113240607.IndependentChecks", CISDBUpdate).setSSApplicable(false).setDirectDownloadApplicable(true).setCloudModule(true).setProductionModule(true));
		// The list keeps insertion order, which is the order the downloader processes modules in.
		return syncModules;
	};
}
