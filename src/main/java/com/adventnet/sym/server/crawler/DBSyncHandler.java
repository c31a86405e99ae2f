/*
 * Brings local definition data up to date with module data published through CRS. initSynchHnd
 * sets the sync type, downloadCRSFile fetches the meta XML into a temp folder under conf/CRSData,
 * and synchorinizeModule compares that XML with the versions stored in CRSModuleVersions and
 * LocalCRSModuleData. Changed definition files are then downloaded and applied in one of three
 * ways: decrypted SQL is dumped into the database, XML diffs are merged, or binaries and scan
 * archives are copied into client-data folders. Each way records the new versions in
 * DefinitionMetaData and LocalCRSModuleData inside a user transaction. Status listeners receive
 * progress as numeric codes, and change listeners are told about each success.
 */
package com.adventnet.sym.server.crawler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.util.DBUtil;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.dc.server.factory.PatchDBSyncApi;
import com.me.devicemanagement.framework.server.downloadmgr.DownloadManager;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.uems.patch_mgmt.common.factory.PatchAPIFactoryProvider;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.patch.epm.ScanXmlGenerator;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.me.dc.vulnerability.core.handler.VMPApplicationAddOnHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.uems.patch_mgmt.task.TestEnvSync;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.sym.server.patch.util.PatchConstants;
import com.me.dc.compliance.core.utils.ComplianceUtil;
import com.me.dc.vulnerability.core.NetworkDevicesUtil;
import com.me.dc.vulnerability.core.utils.VulUtil;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import java.util.logging.Level;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.xml.Do2XmlConverter;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.sym.server.crawler.util.SyncModule;
import java.sql.BatchUpdateException;
import java.sql.SQLException;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.sym.server.crawler.util.CommandExecutor;
import com.adventnet.sym.server.patch.util.PC1_InputStream;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import org.apache.commons.io.FileUtils;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.patch.util.PatchSummaryUtil;
import com.me.uems.patch_mgmt.task.PatchGeneralTaskExecutor;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.json.Do2JsonConverter;
import com.me.uems.patch_mgmt.task.PatchDBSyncBean;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.stream.Collectors;
import org.json.JSONObject;

public class DBSyncHandler {
    /**
     * Shared by every instance and by the static helpers. SyMLogger calls pass sourceClass with it
     * as the class label.
     */
    static Logger logger 			= Logger.getLogger("CRSLogger");
    String sourceClass 				= "DBSyncHandler";
    
    /**
     * Result codes of checkForCRSUpdates and synchorinizeModule. Many branches return the literals
     * -1 and 0 instead, which carry the same meaning.
     */
    public static final int FAILED 						= -1;
    public static final int SUCCESS 					= 0;
    
    /**
     * Parameter names written through DBCrawlerSyncUtil.updateStaticCrawlerParam to record which
     * download or SQL dump failed. The methods below write the same text as string literals, so
     * renaming a constant here does not change the stored key.
     */
    public static final String SQL_DOWNLOAD_FAILED_FILE 		= "SQL_DOWNLOAD_FAILED_FILE";
    public static final String ZIP_DOWNLOAD_FAILED_FILE 		= "ZIP_DOWNLOAD_FAILED_FILE";
    public static final String DOWNLOAD_FAILED_CRS_URL 		= "DOWNLOAD_FAILED_CRS_URL";
    public static final String SQL_DUMB_FAILED 				= "SQL_DUMB_FAILED";
    public static final String CHECKSUM_MISMATCH_CRS_URL 		= "CHECKSUM_MISMATCH_CRS_URL";
    public static final String CIS_DB_SYNC_FAILED 			= "CIS_DB_SYNC_FAILED";
    public static final String LAST_DOWNLOAD_FAILED_CRS_URL 	= "LAST_DOWNLOAD_FAILED_CRS_URL";
    
    /**
     * Extra results of checkForCRSUpdates. DATA_UPTODATE means the local and downloaded meta data
     * versions match. SCHEMA_CHANGE means no downloaded CRSMetaData row carries the local schema
     * version. synchorinizeModule passes both through unchanged, and syncForProductionServer
     * treats 1 as nothing to do and continues with the next module.
     */
    public static final int 	DATA_UPTODATE 			= 1;
    public static final int 	NO_URL					= 101;
    public static final int 	SCHEMA_CHANGE			= 102;
    
    private static final String SEPARATOR = File.separator;
    
    /**
     * Selects the branch taken in synchorinizeModule and in the copy and diff helpers.
     * initDirectories stores the caller's sync type with its original casing, but several helpers
     * compare with case-sensitive equals. Callers must therefore pass the exact spellings used in
     * initDirectories.
     */
    public String updateType = "SWDBUpdate";

    /**
     * Permanent CRSData folder under the server.home system property. It stays null until
     * initSynchHnd runs, and paths built from it before then start with the text null.
     */
    private String xmlsBase 		= null;
    
    /**
     * Root of the temporary download folders. Downloads land in baseDir plus baseFolder and are
     * copied into xmlsBase once applied. The value already ends with a separator, so joined paths
     * contain a doubled separator.
     */
    private String baseDir =
            ApiFactoryProvider.getUtilAccessAPI().getServerHome()
                    + SEPARATOR + "conf" + SEPARATOR + "CRSData" + SEPARATOR;

    /**
     * DEFINITION_TYPE value that getDiffDO(String) uses to pick the DB rows to diff against.
     * initDirectories never resets it. Sync types without a number of their own keep the value
     * from an earlier call on the same instance, or 0 on a fresh one.
     */
    private int definitionType = 0;
    
    /**
     * Raw per-instance lists with no locking. reportListner and notifyChangeListener iterate them
     * in registration order.
     */
    private List crsStatusListnerList = new ArrayList();
    private List changeListener 		= new ArrayList();
    
    /**
     * Error remarks per module key. addToModuleSyncResult fills them for whichever module
     * initModuleSyncResult last selected, and callers read them back through getModuleSyncResult.
     */
    private Map<String,Properties> moduleSyncResult = new HashMap<>();// Module Sync result.
    
    /**
     * Null unless a caller assigns a map. When set, synchorinizeModule(String, String) and
     * syncForProductionServer record the final status of each module under its key.
     */
    public HashMap<String, Integer> moduleSyncStatusCollector;
    
    /**
     * Module that addToModuleSyncResult writes to; set by initModuleSyncResult.
     */
    private String currentModule = null;
    
    Long taskId = null;
    
    String sysBaseDir = ApiFactoryProvider.getUtilAccessAPI().getServerHome();
    String dloadToolLoc = sysBaseDir + DBSyncHandler.SEPARATOR + "lib" + DBSyncHandler.SEPARATOR + "downloadTool";
    
    private DBSyncHandler(){
    }
    
    /**
     * Despite the synchronized modifier, each call builds a fresh handler. Listeners, sync type
     * and module results are never shared between callers, so one instance has to be kept for the
     * whole sync sequence.
     */
    public static synchronized DBSyncHandler getInstance(){
    	return new DBSyncHandler();
    }
    
    /**
     * Takes xmlsBase from the server.home system property, while baseDir comes from the util
     * access API. Downloads and permanent copies line up only when both name the same server home.
     */
    public void initSynchHnd(String moduleName, String syncType){
    	String sysBaseDir = System.getProperty("server.home");
    	initDirectories(moduleName, sysBaseDir, syncType);
    }
    
    /**
     * With no module name, LinuxPatchScan always maps to definition type 84, never 60.
     */
    public void initSynchHnd(String syncType){
    	initSynchHnd(null, syncType);
    }
    
    // Maps the sync type to its update type and definition type, then sets the CRS data folder
    protected void initDirectories(String moduleName, String sysBaseDir, String syncType){
    	DownloadManager.getInstance();
    	int proxyType = DownloadManager.proxyType;
    	// Matching ignores case, and the first matching branch wins. The four DB update types get
    	// a definition type one higher on postgres: for example, PatchDBUpdate gives 7 on other
    	// databases and 8 on postgres.
    	if(syncType != null && syncType.equalsIgnoreCase("PatchDBUpdate")){
    		updateType = syncType;
    		definitionType = 7;
    		if(DBUtil.getActiveDBName().equalsIgnoreCase("postgres")){
    			definitionType = 8;
    		}
    	}else if(syncType != null && syncType.equalsIgnoreCase("MacPatchDBUpdate")){
    		updateType = syncType;
    		definitionType = 9;
    		if(DBUtil.getActiveDBName().equalsIgnoreCase("postgres")){
    			definitionType = 10;
    		}
    	}else if(syncType != null && syncType.equalsIgnoreCase("LinuxPatchDBUpdate")){
    		updateType = syncType;
    		definitionType = 27;
    		if(DBUtil.getActiveDBName().equalsIgnoreCase("postgres")){
    			definitionType = 28;
    		}
    	}else if(syncType != null && syncType.equalsIgnoreCase("DebianPatchDBUpdate")){
    		updateType = syncType;
    		definitionType = 24;
    		if(DBUtil.getActiveDBName().equalsIgnoreCase("postgres")){
    			definitionType = 25;
    		}
    	}else if(syncType != null && syncType.equalsIgnoreCase("PatchScan")){
    		updateType = syncType;
    		definitionType = 55;
    	}else if(syncType != null && syncType.equalsIgnoreCase("CISDBUpdate")){
    		updateType = syncType;
    		definitionType = 89;
    	}else if(syncType != null && syncType.equalsIgnoreCase("ComplianceScan")){
    		updateType = syncType;
    		definitionType = 97;
    	}else if(syncType != null && syncType.equalsIgnoreCase("WinSCAPChecks")){
    		updateType = syncType;
    		definitionType = 87;
    	}else if(syncType != null && syncType.equalsIgnoreCase("SCAPProcessor")){
    		updateType = syncType;
    		definitionType = 86;
    	}else if(syncType != null && syncType.equalsIgnoreCase("IndependentChecks")){
    		updateType = syncType;
    		definitionType = 85;
    	}else if(syncType != null && syncType.equalsIgnoreCase("LinuxComplianceScan")){
    		updateType = syncType;
    		definitionType = 104;
    	}else if(syncType != null && syncType.equalsIgnoreCase("LinuxComplianceSO")){
    		updateType = syncType;
    		definitionType = 105;
    	}else if(syncType != null && syncType.equalsIgnoreCase("VulScan")){
    		updateType = syncType;
    		definitionType = 76;
    	}else if(syncType != null && syncType.equalsIgnoreCase("ServerDetectionChecks")){
    		updateType = syncType;
    		definitionType = 73;
    	}else if(syncType != null && syncType.equalsIgnoreCase("MisconfigEngine")){
    		updateType = syncType;
    		definitionType = 74;
    	}else if(syncType != null && syncType.equalsIgnoreCase("LinuxTaskEngine")){
    		updateType = syncType;
    		definitionType = 83;
    	}else if(syncType != null && syncType.equalsIgnoreCase("MacPatchScan")){
    		updateType = syncType;
    		definitionType = 47;
    	}else if(syncType != null && syncType.equalsIgnoreCase("LinuxPatchScan") && moduleName != null
    			&& moduleName.equalsIgnoreCase("linux-patch-scan-details")){
    		// Only the module linux-patch-scan-details reaches this branch and gets 60.
    		// linux-patch-scan-details-gunzip, which getModuleNameToUpdateList also maps to
    		// LinuxPatchScan, falls through to 84, so this branch must stay before the general
    		// one.
    		updateType = syncType;
    		definitionType = 60;
    	}else if(syncType != null && syncType.equalsIgnoreCase("LinuxPatchScan")){
    		updateType = syncType;
    		definitionType = 84;
    	}else if(syncType != null && syncType.equalsIgnoreCase("DebianPatchScan")){
    		updateType = syncType;
    		definitionType = 49;
    	}else if(syncType != null && syncType.equalsIgnoreCase("patch-download-details")){
    		updateType = syncType;
    		definitionType = 50;
    	}else if(syncType != null && syncType.equalsIgnoreCase("mac-patch-download-details")){
    		updateType = syncType;
    		definitionType = 51;
    	}else if(syncType != null && syncType.equalsIgnoreCase("DS-crawler-details")){
    		updateType = syncType;
    		definitionType = 54;
    	}else if(syncType != null && syncType.equalsIgnoreCase("ScriptRepoDBUpdate")){
    		// These two sync types set only updateType and leave definitionType as it was.
    		updateType = syncType;
    	}else if(syncType != null && syncType.equalsIgnoreCase("SoftwareMgmtDBUpdate")){
    		updateType = syncType;
    	}else if(syncType != null && syncType.equalsIgnoreCase("ExternalDownloader")){
    		updateType = syncType;
    		definitionType = 63;
    	}else if(syncType != null && syncType.equalsIgnoreCase("DriverDLL")){
    		updateType = syncType;
    		definitionType = 77;
    	}else if(syncType != null && syncType.equalsIgnoreCase("drvForceUpdateExe")){
    		updateType = syncType;
    		definitionType = 78;
    	}else if(syncType != null && syncType.equalsIgnoreCase("dcPatchUtilsDll")){
    		updateType = syncType;
    		definitionType = 82;
    	}else if(syncType != null && syncType.equalsIgnoreCase("DCRepoListManager")){
    		updateType = syncType;
    		definitionType = 88;
    	}else if(syncType != null && syncType.equalsIgnoreCase("LinuxVulScan")){
    		updateType = syncType;
    		definitionType = 80;
    	}else if(syncType != null && syncType.equalsIgnoreCase("NetworkDeviceDBUpdate")){
    		updateType = syncType;
    		definitionType = 93;
    	}else if(syncType != null && syncType.equalsIgnoreCase("NetworkDeviceScan")){
    		updateType = syncType;
    		definitionType = 95;
    	}else if(syncType != null && syncType.equalsIgnoreCase("NetworkDeviceDLLs")){
    		updateType = syncType;
    		definitionType = 106;
    	}else if(syncType != null && syncType.equalsIgnoreCase("TrustAgent")){
    		updateType = syncType;
    		definitionType = 109;
    	}else{
    		// A null or unknown sync type falls back to SWDBUpdate and also leaves definitionType
    		// untouched.
    		updateType = "SWDBUpdate";
    	}
    	// Set for every sync type, so any call to initSynchHnd makes the paths built on xmlsBase
    	// usable.
    	xmlsBase = sysBaseDir + SEPARATOR + "conf" + SEPARATOR + "CRSData";
    }
    
    /**
     * Duplicates are allowed, so a listener added twice is notified twice. removeListner drops
     * only the first occurrence.
     */
    public void addListner(CRSStatusListener listner){
    	crsStatusListnerList.add(listner);
    }
    
    public void removeListner(CRSStatusListener listner){
    	crsStatusListnerList.remove(listner);
    }
    
    /**
     * Change listeners hear only about successful module syncs, through notifyChangeListener.
     */
    public void addChangeListener(CRSChangeListener listener){
    	changeListener.add(listener);
    }
    
    public void removeChangeListener(CRSChangeListener listener){
    	changeListener.remove(listener);
    }
    
    /**
     * Every listener gets the same table mapping the module key to its result code. An exception
     * from one listener is logged, and the remaining listeners are still called.
     */
    private void notifyChangeListener(Hashtable table){
    	Iterator iter = changeListener.iterator();
    	final String sourceMethod = "notifyChangeListener";
    	while(iter.hasNext()){
    		CRSChangeListener listner = (CRSChangeListener) iter.next();
    		try{
    			listner.stateChanged(table);
    		}catch (Exception e) {
				SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while sending table -> "+table+" to listner "+listner, e);
			}
    	}
    }
    
    /**
     * A failing status listener is logged and skipped in the same way as in notifyChangeListener.
     */
    private void reportListner(Properties prop){
    	Iterator iter = crsStatusListnerList.iterator();
    	final String sourceMethod = "reportListner";
    	while(iter.hasNext()){
    		CRSStatusListener listner = (CRSStatusListener) iter.next();
    		try{
    			listner.executionStatus(prop);
    		}catch (Exception e) {
				SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while sending prop -> "+prop+" to listner "+listner, e);
			}
    	}
    }
    
    /**
     * Listeners receive Properties with type set to statusConstant and the code as a decimal
     * string; for example, 1100 arrives as the text 1100.
     */
    public void sendStatus(int statusConstant){
    	final String sourceMethod = "sendStatus";
    	try{
			Properties prop = new Properties();
			prop.put("type", "statusConstant");
			String constantVal = Integer.toString(statusConstant);
			prop.put("statusConstant", constantVal);
			reportListner(prop);
		}catch (Exception e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception in sending the status constant - "+statusConstant, e);
		}
    }
    
    /**
     * Progress goes out with type downloadPercentage. downloadXMLs sends the share finished before
     * the current file, then 100 after the last one.
     */
    private void sendDownloadStat(int downloadPercentage){
    	final String sourceMethod = "sendDownloadStat";
    	try{
			Properties prop = new Properties();
			prop.put("type", "downloadPercentage");
			String constantVal = Integer.toString(downloadPercentage);
			prop.put("downloadPercentage", constantVal);
			reportListner(prop);				
		}catch (Exception e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while sending download status...", e);
		}
    }
    
    /**
     * Returns true only when checkForCRSUpdates yields SUCCESS. DATA_UPTODATE, SCHEMA_CHANGE,
     * FAILED and any exception all give false.
     */
    public boolean isCRSUpdatesAvailable(String moduleKeyName){
    	final String sourceMethod = "isCRSUpdatesAvailable";
    	boolean returnType = false;
    	try{
    		if(checkForCRSUpdates(moduleKeyName, null, null, null) == DBSyncHandler.SUCCESS){
    			returnType = true;
    		}
    	}catch(Exception e){
    		SyMLogger.error(logger, sourceClass, sourceMethod, "Failed while checking for updates in crs -> ", e);
    	}
    	return returnType;
    }
    
    /**
     * The version lookup uses productionModuleKeyName when given, but the schema comparison in
     * isSchemaSame always uses moduleKeyName. On success, crsProps holds every column of the
     * matching downloaded CRSMetaData row plus localMetaDataId. Later methods use localMetaDataId
     * as the CRS_MODULE_ID whose version they update.
     */
    private int checkForCRSUpdates(String moduleKeyName,String productionModuleKeyName,String schemaVersion,Properties crsProps) throws Exception{
    	final String sourceMethod = "checkForCRSUpdates";
    	// Callers that need the downloaded meta data pass their own Properties; in the null case a
    	// throwaway one is created.
    	if(crsProps == null){
    		crsProps = new Properties();
    	}
    	
    	String crsModuleCheck = moduleKeyName;
    	if(productionModuleKeyName != null){
    		crsModuleCheck = productionModuleKeyName;
    	}
    	
    	SyMLogger.info(logger, sourceClass, sourceMethod, "Checking CRSUpdates for moduleKeyName : "+crsModuleCheck);
    	DataObject data = getCRSVersionData(crsModuleCheck);
    	if((data != null) && (!data.isEmpty())){
    		// With no schema version given, the null criteria takes the first CRSModuleVersions
    		// row, and that row's schema version is used. With a schema version given, only a row
    		// with that exact version qualifies. If none exists, versionRow is null and the next
    		// line throws to the caller.
    		Criteria crit = null;
    		if(schemaVersion != null){
    			crit = new Criteria(Column.getColumn("CRSModuleVersions", "SCHEMA_VERSION"),schemaVersion, QueryConstants.EQUAL);
    		}
    		
    		Row versionRow =  data.getRow("CRSModuleVersions",crit);
    		Long metaDataId = (Long)versionRow.get("CRS_MODULE_ID");
    		if(schemaVersion == null){
    			schemaVersion = (String)versionRow.get("SCHEMA_VERSION"); 
    		}
			// Codes 10 and 20 mark the schema and version checks. Codes 1010, 2000 and 2010 below
			// report the three outcomes that apply no update.
			sendStatus(10);
			if(isSchemaSame(moduleKeyName,schemaVersion,crsProps)){
				// getCRSVersionData joins LocalCRSModuleData on CRS_MODULE_ID, so the row with the
				// same id holds the locally applied version.
				Criteria metaCrit = new Criteria(Column.getColumn("LocalCRSModuleData", "CRS_MODULE_ID"), metaDataId, QueryConstants.EQUAL);
				Row metaVersion = data.getRow("LocalCRSModuleData",metaCrit);
				Long metaDataVersion = (Long)metaVersion.get("CRS_MODULE_VERSION");
				sendStatus(20);
				// Any difference counts as an update, including a downloaded version lower than
				// the local one.
				if(isMetaDataUpdated(metaDataVersion,crsProps)){
					//Updates Available
					crsProps.put("localMetaDataId", metaDataId);
					return DBSyncHandler.SUCCESS;
				}else{
					sendStatus(1010);
					//DB is UptoDate				
					SyMLogger.info(logger, sourceClass, sourceMethod, "DB is up to date for moduleKeyName - "+moduleKeyName);
					return DBSyncHandler.DATA_UPTODATE;
				}
			}else{
				//Schema has changed
				SyMLogger.info(logger, sourceClass, sourceMethod, "Schema changed for - "+moduleKeyName+" : Current version - "+data + " ; New version - "+crsProps );
				sendStatus(2000);
				return DBSyncHandler.SCHEMA_CHANGE;
			}
    	}else{
    		SyMLogger.warning(logger, sourceClass, sourceMethod, "Could not get data for module : "+moduleKeyName+" in db : failed updation");
    		sendStatus(2010);
    		return DBSyncHandler.FAILED;
    	}
    }


	/**
	 * Records errors under the crs-meta-data key. The meta XML is written to baseDir/baseFolder at
	 * the patch API's store path, which is exactly where isSchemaSame reads it. This call must
	 * therefore run with the same baseFolder before synchorinizeModule. Tracking properties are
	 * sent as form data, and default proxy details are refreshed only after a successful download.
	 */
	public int downloadCRSFile(String baseFolder){
		initModuleSyncResult("crs-meta-data");
		PatchDBSyncApi patchDBSyncApi = PatchAPIFactoryProvider.getPatchDBSyncApi();
		final String destinationPath = this.baseDir+SEPARATOR+baseFolder+SEPARATOR+patchDBSyncApi.getCRSMetaXMLStorePath();
		Properties formData = DCApiFactoryProvider.getDCUtilAccessAPI().getTrackingProps();
		
        int errorCode = patchDBSyncApi.downloadCRSMetaXML(destinationPath, formData ,this);
		if(errorCode == DBSyncHandler.SUCCESS) {
			patchDBSyncApi.updateDefaultProxyDetails();
		}
		SyMLogger.info(logger, sourceClass, "downloadCRSFile", "Download status for file crs-meta-data.xml is :: "+errorCode);
		return errorCode;
	}
	
	
	/**
	 * Map of each CRS module key to its update type.
	 */
	public static Map<String, String> getModuleNameToUpdateList()
	{
		// A new map is built on every call. Keys are module names as stored in CRSModuleVersions
		// and are case-sensitive. A module missing here yields null, which initSynchHnd turns into
		// SWDBUpdate. Two Linux scan modules share LinuxPatchScan, and initDirectories tells them
		// apart by module name.
		Map<String, String> moduleNameToUpdateList = new HashMap<String, String>();
		moduleNameToUpdateList.put("windows-details", "PatchDBUpdate");
		moduleNameToUpdateList.put("mac-details", "MacPatchDBUpdate");
		moduleNameToUpdateList.put("linux-details", "LinuxPatchDBUpdate");
		moduleNameToUpdateList.put("softwaremgmt-details", "SoftwareMgmtDBUpdate");
		moduleNameToUpdateList.put("patch-scan-details-gunzip", "PatchScan");
		moduleNameToUpdateList.put("vulnerable-scan-data-gunzip", "VulScan");
		moduleNameToUpdateList.put("ServerDetectionChecks", "ServerDetectionChecks");
		moduleNameToUpdateList.put("MisconfigEngine", "MisconfigEngine");
		moduleNameToUpdateList.put("mac-patch-scan-details", "MacPatchScan");
		moduleNameToUpdateList.put("linux-patch-scan-details", "LinuxPatchScan");
		moduleNameToUpdateList.put("linux-patch-scan-details-gunzip", "LinuxPatchScan");
		moduleNameToUpdateList.put("linux-vulnerable-patch-scan-details", "LinuxVulScan");
		moduleNameToUpdateList.put("external-downloader", "ExternalDownloader");
		moduleNameToUpdateList.put("software-details", "SWDBUpdate");
		moduleNameToUpdateList.put("patch-download-details", "patch-download-details");
		moduleNameToUpdateList.put("mac-patch-download-details", "mac-patch-download-details");
		moduleNameToUpdateList.put("DS-crawler-details", "DS-crawler-details");
		moduleNameToUpdateList.put("dcdriverupdates", "DriverDLL");
		moduleNameToUpdateList.put("drvforceupdate", "drvForceUpdateExe");
		moduleNameToUpdateList.put("LinuxTaskEngine","LinuxTaskEngine");
		moduleNameToUpdateList.put("dcpatchutils", "dcPatchUtilsDll");
		moduleNameToUpdateList.put("DCRepoListManager", "DCRepoListManager");
		moduleNameToUpdateList.put("IndependentChecks", "IndependentChecks");
		moduleNameToUpdateList.put("SCAPProcessor", "SCAPProcessor");
		moduleNameToUpdateList.put("WinSCAPChecks", "WinSCAPChecks");
		moduleNameToUpdateList.put("linux-compliance-scan-details-gunzip","LinuxComplianceScan");
		moduleNameToUpdateList.put("linux-compliance-so", "LinuxComplianceSO");
		moduleNameToUpdateList.put("TrustAgent","TrustAgent");
		return moduleNameToUpdateList;
	}
	
	/**
	 * Uses the module's own key for both the version lookup and the schema comparison, and takes
	 * the schema version from the stored row. The result is recorded afterwards if a status
	 * collector is set.
	 */
	public int synchorinizeModule(String moduleKeyName, String baseFolder){
	
		int syncStatus = synchorinizeModule(moduleKeyName, null, null, baseFolder);
		
		if(moduleSyncStatusCollector != null)
		{
			moduleSyncStatusCollector.put(moduleKeyName, syncStatus);
		}
		
		return syncStatus;
	
	}

    /**
     * Checks CRS for updates of the given module, downloads the changed definition data,
     * applies it and reports the progress through status codes.
     */
    public int synchorinizeModule(String moduleKeyName,String productionModuleKeyName,String schemaVersion,String baseFolder) {
        // Clears the module's error remarks first, so addToModuleSyncResult calls during this run
        // land under moduleKeyName. Returns 0 on success, -1 on failure, or the code from
        // checkForCRSUpdates when no update is applied.
        initModuleSyncResult(moduleKeyName);
        String sourceMethod = "synchorinizeModule";
        int errorCode = -1;
        // Status 0 opens the run. On the success path listeners then see 10, 20 and 30, possibly
        // 40 and 50, and finally 1100.
        sendStatus(0);
        try {
            Properties crsProps     = new Properties();
            crsProps.put("baseFolder", baseFolder);
            // 0 means the downloaded meta data version differs from the local one and crsProps has
            // been filled. Any other value is returned unchanged at the end.
            int errorStat = checkForCRSUpdates(moduleKeyName,productionModuleKeyName,schemaVersion,crsProps);
            if (errorStat == 0) {   
                // These keys are CRSMetaData column names that isSchemaSame copied into crsProps.
                String defenitionXML        = (String) crsProps.get("CRS_META_DATA_FILE_NAME");
                String defenitionLocation   = (String) crsProps.get("CRS_META_DATA_FILE_PATH");
                String checksum     = crsProps.getProperty("CHECKSUM");
                String checksumType     = crsProps.getProperty("CHECKSUM_TYPE");
                // Kept with forward slashes; getNativePath converts it wherever it becomes a file
                // path.
                String relLocation          = defenitionLocation + "/" + defenitionXML;
                DataObject modifiedDef      = null;
                SyMLogger.info(logger, sourceClass, sourceMethod, "relLocation : " + relLocation);
                sendStatus(30);
                // For the six SQL-based update types, the whole definition XML is parsed without
                // diffing, and synchronizeDiffDetails performs the entire sync. These types are
                // excluded from the download block below, so their result is the errorCode set
                // here, returned at the end of the branch.
                if ("PatchDBUpdate".equalsIgnoreCase(updateType) || "MacPatchDBUpdate".equalsIgnoreCase(updateType) || "LinuxPatchDBUpdate".equalsIgnoreCase(updateType) || "SoftwareMgmtDBUpdate".equalsIgnoreCase(updateType) || "CISDBUpdate".equalsIgnoreCase(updateType) || "NetworkDeviceDBUpdate".equalsIgnoreCase(updateType)) {
                    modifiedDef = getDefinitionMetaDO(relLocation,baseFolder,checksum,checksumType);
                    errorCode   = synchronizeDiffDetails(modifiedDef,moduleKeyName,crsProps,baseFolder);
                } 
                else {
                    // Other types get only the rows that differ from the DB, or from the local XML
                    // for types not listed in getDefenitionDiff.
                    modifiedDef = getDefenitionDiff(relLocation,baseFolder,checksum,checksumType);
                }
                // Null means the definition XML could not be downloaded, verified or parsed.
                if (modifiedDef == null) {
                    sendStatus(2020);
                    SyMLogger.warning(logger, sourceClass, sourceMethod, "Failed to find diff of defenition data : crs : " + crsProps);
                    return -1;
                }
                // Types in this list skip the missing-file check. For the rest, such as SWDBUpdate
                // or ScriptRepoDBUpdate, every file already recorded for the changed definitions
                // must still exist under xmlsBase, or the sync stops with status 2020 and -1.
                ArrayList upTypes = new ArrayList();
                upTypes.add("PatchDBUpdate");
                upTypes.add("MacPatchDBUpdate");
                upTypes.add("LinuxPatchDBUpdate");
                upTypes.add("SoftwareMgmtDBUpdate");
                upTypes.add("NetworkDeviceDBUpdate");
                upTypes.add("CISDBUpdate");
                upTypes.add("PatchScan");
                upTypes.add("ComplianceScan");
                upTypes.add("IndependentChecks");
                upTypes.add("SCAPProcessor");
                upTypes.add("WinSCAPChecks");
                upTypes.add("VulScan");
                upTypes.add("ServerDetectionChecks");
                upTypes.add("MisconfigEngine");
                upTypes.add("MacPatchScan");
                upTypes.add("LinuxPatchScan");
                upTypes.add("ExternalDownloader");
                upTypes.add("patch-download-details");
                upTypes.add("mac-patch-download-details");
                upTypes.add("DS-crawler-details");
                upTypes.add("DriverDLL");
                upTypes.add("drvForceUpdateExe");
                upTypes.add("LinuxVulScan");
                upTypes.add("LinuxTaskEngine");
                upTypes.add("dcPatchUtilsDll");
                upTypes.add("NetworkDeviceScan");
                upTypes.add("NetworkDeviceDLLs");
                upTypes.add("DCRepoListManager");
                upTypes.add("LinuxComplianceScan");
                upTypes.add("LinuxComplianceSO");
                upTypes.add("TrustAgent");
                if (!(upTypes.contains(updateType))) {
                    if (isAnyFileMissing(modifiedDef)) {
                        sendStatus(2020);
                        SyMLogger.warning(logger, sourceClass, sourceMethod, "Few of the existing files are missing...");
                        return -1;
                    }
                }
                // Scan and download-detail types report progress through the remarks hash instead
                // of status 40. The remarks key is chosen per type, with DOWNLOAD_SCAN_DATA as the
                // default.
                if (updateType.equalsIgnoreCase("PatchScan") || updateType.equalsIgnoreCase("MacPatchScan") || updateType.equalsIgnoreCase("LinuxPatchScan") || updateType.equalsIgnoreCase("patch-download-details") || updateType.equalsIgnoreCase("mac-patch-download-details") || updateType.equalsIgnoreCase("ubuntu-patch-download-details") || updateType.equalsIgnoreCase("debian-patch-download-details") || updateType.equalsIgnoreCase("DS-crawler-details") || updateType.equalsIgnoreCase("VulScan") || updateType.equalsIgnoreCase("LinuxVulScan") || updateType.equalsIgnoreCase("NetworkDeviceScan")) {
                    String scanDataConstant = "DOWNLOAD_SCAN_DATA";
                    if (updateType.equalsIgnoreCase("MacPatchScan")) {
                        scanDataConstant = "DOWNLOAD_MAC_SCAN_DATA";
                    } else if (updateType.equalsIgnoreCase("LinuxPatchScan")) {
                        scanDataConstant = "DOWNLOAD_LINUX_SCAN_DATA";
                    } else if (updateType.equalsIgnoreCase("VulScan")) {
                        scanDataConstant = "DOWNLOAD_VULNERABLE_SCAN_DATA";
                    } else if (updateType.equalsIgnoreCase("LinuxVulScan")) {
                        scanDataConstant = "DOWNLOADING_LINUX_VULNERABLE_SCAN_DATA";
                    } else if (updateType.equalsIgnoreCase("NetworkDeviceScan")) {
                        scanDataConstant = "DOWNLOAD_NETWORKDEVICE_SCAN_DATA";
                    }
                    PatchUtil pd = PatchUtil.getInstance();
                    pd.addOrUpdateVulDBRemarksHash(scanDataConstant, "In progress");
                } else {
                    sendStatus(40);
                }
                //Download XMLs
                Properties downloadProps = null;
                // Only non-SQL types download and apply files here; synchronizeDiffDetails has
                // already handled the SQL types.
                if (!("PatchDBUpdate".equalsIgnoreCase(updateType) || "MacPatchDBUpdate".equalsIgnoreCase(updateType) || "LinuxPatchDBUpdate".equalsIgnoreCase(updateType) || "SoftwareMgmtDBUpdate".equalsIgnoreCase(updateType) || "CISDBUpdate".equalsIgnoreCase(updateType) || "NetworkDeviceDBUpdate".equalsIgnoreCase(updateType))) {
                	//Setting up the meta data to test automation envs.
                	if(TestEnvSync.isTestEnvSync()) {
                		// In a test environment every changed row's DEFINITION_VERSION is lowered
                		// by one. The meta data version becomes the last row's lowered value: for
                		// example, a single row at 12 becomes 11, and CRS_META_DATA_VERSION
                		// becomes 11. With no rows, the meta data version becomes -1.
                		Iterator diffRows = modifiedDef.getRows("DefinitionMetaData");
                		Long oldVersion  = 0L;
                		while(diffRows.hasNext()){
                		        Row row = (Row) diffRows.next();
                		        oldVersion = (Long) row.get("DEFINITION_VERSION");
                		        SyMLogger.info(logger, sourceClass, sourceMethod, "modified definition Version for non-sql files: "+(oldVersion-1) );
                		        row.set("DEFINITION_VERSION", oldVersion-1);
                		        modifiedDef.updateRow(row);
                		    }
                		crsProps.put("CRS_META_DATA_VERSION", oldVersion-1);
                	}
                    // Null means the diff had neither rows nor operations.
                    downloadProps = downloadXMLs(modifiedDef,baseFolder);
                    if (downloadProps == null) {
                        // This list is upTypes plus SWDBUpdate. For listed types an empty diff
                        // counts as success, reported as 1010 with return value 0. Any other type,
                        // such as ScriptRepoDBUpdate, treats it as a failure with 2020.
                        ArrayList updateTypes = new ArrayList();
                        updateTypes.add("PatchDBUpdate");
                        updateTypes.add("MacPatchDBUpdate");
                        updateTypes.add("LinuxPatchDBUpdate");
                        updateTypes.add("SoftwareMgmtDBUpdate");
                        updateTypes.add("NetworkDeviceDBUpdate");
                        updateTypes.add("CISDBUpdate");
                        updateTypes.add("PatchScan");
                        updateTypes.add("ComplianceScan");
                        updateTypes.add("IndependentChecks");
                        updateTypes.add("SCAPProcessor");
                        updateTypes.add("WinSCAPChecks");
                        updateTypes.add("VulScan");
                        updateTypes.add("ServerDetectionChecks");
                        updateTypes.add("MisconfigEngine");
                        updateTypes.add("MacPatchScan");
                        updateTypes.add("LinuxPatchScan");
                        updateTypes.add("LinuxVulScan");
                        updateTypes.add("ExternalDownloader");
                        updateTypes.add("SWDBUpdate");
                        updateTypes.add("patch-download-details");
                        updateTypes.add("mac-patch-download-details");
                        updateTypes.add("DS-crawler-details");
                        updateTypes.add("DriverDLL");
                        updateTypes.add("drvForceUpdateExe");
                        updateTypes.add("LinuxTaskEngine");
                        updateTypes.add("dcPatchUtilsDll");
                        updateTypes.add("NetworkDeviceScan");
                        updateTypes.add("NetworkDeviceDLLs");
                        updateTypes.add("DCRepoListManager");
                        updateTypes.add("LinuxComplianceScan");
                        updateTypes.add("LinuxComplianceSO");
                        updateTypes.add("TrustAgent");
                        if (!(updateTypes.contains(updateType))) {
                            sendStatus(2020);
                            SyMLogger.warning(logger, sourceClass, sourceMethod, "No change in xmls found - " + modifiedDef);
                            return -1;
                        } else {
                            sendStatus(1010);
                            return 0;
                        }
                    }
                    else if (downloadProps.containsKey("downloadStatus")) {
                        // A failed file download aborts with 2030 before anything is written to
                        // the DB.
                        Integer downloadStatus = (Integer) downloadProps.get("downloadStatus");
                        if (downloadStatus == -1) {
                            sendStatus(2030);
                            return -1;
                        }
                    }
                    // Status 50 is sent only for types outside this list, such as SWDBUpdate and
                    // ScriptRepoDBUpdate.
                    ArrayList updateXMLTypes = new ArrayList();
                    updateXMLTypes.add("PatchDBUpdate");
                    updateXMLTypes.add("MacPatchDBUpdate");
                    updateXMLTypes.add("LinuxPatchDBUpdate");
                    updateXMLTypes.add("SoftwareMgmtDBUpdate");
                    updateXMLTypes.add("NetworkDeviceDBUpdate");
                    updateXMLTypes.add("CISDBUpdate");
                    updateXMLTypes.add("PatchScan");
                    updateXMLTypes.add("ComplianceScan");
                    updateXMLTypes.add("IndependentChecks");
                    updateXMLTypes.add("SCAPProcessor");
                    updateXMLTypes.add("WinSCAPChecks");
                    updateXMLTypes.add("VulScan");
                    updateXMLTypes.add("ServerDetectionChecks");
                    updateXMLTypes.add("MisconfigEngine");
                    updateXMLTypes.add("MacPatchScan");
                    updateXMLTypes.add("LinuxPatchScan");
                    updateXMLTypes.add("LinuxVulScan");
                    updateXMLTypes.add("ExternalDownloader");
                    updateXMLTypes.add("patch-download-details");
                    updateXMLTypes.add("mac-patch-download-details");
                    updateXMLTypes.add("DS-crawler-details");
                    updateXMLTypes.add("DriverDLL");
                    updateXMLTypes.add("drvForceUpdateExe");
                    updateXMLTypes.add("LinuxTaskEngine");
                    updateXMLTypes.add("dcPatchUtilsDll");
                    updateXMLTypes.add("NetworkDeviceScan");
                    updateXMLTypes.add("NetworkDeviceDLLs");
                    updateXMLTypes.add("DCRepoListManager");
                    updateXMLTypes.add("LinuxComplianceScan");
                    updateXMLTypes.add("LinuxComplianceSO");
                    updateXMLTypes.add("TrustAgent");
                    if (!(updateXMLTypes.contains(updateType))) {
                        sendStatus(50);
                    }
                    // These four entries complete what every apply method below reads.
                    // metaDataVersion and metaDataId drive the LocalCRSModuleData update,
                    // defRelLocation names the definition XML to copy, and baseFolder locates the
                    // downloads.
                    Long metaDataVer = (Long) crsProps.get("CRS_META_DATA_VERSION");
                    downloadProps.put("metaDataVersion", metaDataVer);
                    downloadProps.put("metaDataId", crsProps.get("localMetaDataId"));
                    downloadProps.put("defRelLocation", getNativePath(relLocation));
                    downloadProps.put("baseFolder", baseFolder);
                    boolean updatingToDB = true;
                    new VMPApplicationAddOnHandler();
                    if (("PatchDBUpdate".equalsIgnoreCase(updateType) || "MacPatchDBUpdate".equalsIgnoreCase(updateType) || "LinuxPatchDBUpdate".equalsIgnoreCase(updateType) || "NetworkDeviceDBUpdate".equalsIgnoreCase(updateType))) {
                        updatingToDB = updateSQLToDB(downloadProps);
                    } else if (updateType.equalsIgnoreCase("SoftwareMgmtDBUpdate")) {
                        updatingToDB = updateSQLToDB(downloadProps);
                    } else if (updateType.equalsIgnoreCase("CISDBUpdate")) {
                        updatingToDB = updateSQLToDB(downloadProps);
                        if (!updatingToDB) {
                            DBCrawlerSyncUtil.updateStaticCrawlerParam("SQL_DUMB_FAILED", "false");
                            DBCrawlerSyncUtil.updateStaticCrawlerParam("CIS_DB_SYNC_FAILED", "true");
                        }
                    } else if (updateType.equalsIgnoreCase("SWDBUpdate")) {
                        // XML types merge each downloaded file's diff into the DB through
                        // updateXMLToDB.
                        updatingToDB = updateXMLToDB(downloadProps);
                    } else if (updateType.equalsIgnoreCase("ScriptRepoDBUpdate")) {
                        updatingToDB = updateXMLToDB(downloadProps);
                    } else if (updateType.equalsIgnoreCase("ExternalDownloader")) {
                        // Copying for ExternalDownloader and its success value are left to the
                        // patch DB sync API.
                        updatingToDB = PatchAPIFactoryProvider.getPatchDBSyncApi().copyExternalDownloader(downloadProps);
                    } else if (updateType.equalsIgnoreCase("DriverDLL")) {
                        updatingToDB = copyDriverDll(downloadProps);
                    } else if (updateType.equalsIgnoreCase("dcPatchUtilsDll")) {
                        updatingToDB = this.copyDcPatchUtilsDll(downloadProps);
                    } else if (updateType.equalsIgnoreCase("drvForceUpdateExe")) {
                        updatingToDB = copyDrvForceUpdateExe(downloadProps);
                    } else if (updateType.equalsIgnoreCase("DCRepoListManager")) {
                        updatingToDB = copyDCRepoListManager(downloadProps);
                    } else {
                        // Engine and DLL types copy one file into vulnerable-resources. Local
                        // vulnerable resources are then regenerated only when isSAS is true or the
                        // vulnerability add-on is enabled. The platform value passed is 1, or 3
                        // for LinuxTaskEngine, and regeneration runs even if the copy returned
                        // false.
                        if (updateType.equalsIgnoreCase("ServerDetectionChecks")) {
                            updatingToDB = copyVulnScanDLLs(downloadProps);
                            if ((CustomerInfoUtil.isSAS()) || (VMPApplicationAddOnHandler.isVulnerabilityEnabled())) {
                                String fileName = "ServerDetectionChecks.dll.gz";
                                handleVulResource(downloadProps, fileName, String.valueOf(1));
                            }
                        } else if (updateType.equalsIgnoreCase("MisconfigEngine")) {
                            updatingToDB = copyVulnScanDLLs(downloadProps);
                            if ((CustomerInfoUtil.isSAS()) || (VMPApplicationAddOnHandler.isVulnerabilityEnabled())) {
                                String fileName = "MisconfigEngine.dll.gz";
                                handleVulResource(downloadProps, fileName, String.valueOf(1));
                            }
                        }else if (updateType.equalsIgnoreCase("IndependentChecks")) {
                            // Compliance binaries go to compliance-resources. Regeneration uses
                            // the compliance generator with platform 1 and a fixed file name,
                            // under the same isSAS or add-on condition.
                            updatingToDB = copyComplianceScanDLLs(downloadProps);
                            if ((CustomerInfoUtil.isSAS()) || (VMPApplicationAddOnHandler.isVulnerabilityEnabled())) {
                                ScanXmlGenerator.generateLocalComplianceResources(1, "IndependentChecks.dll.gz");
                            }
                        } else if (updateType.equalsIgnoreCase("SCAPProcessor")) {
                            updatingToDB = copyComplianceScanDLLs(downloadProps);
                            if ((CustomerInfoUtil.isSAS()) || (VMPApplicationAddOnHandler.isVulnerabilityEnabled())) {
                                ScanXmlGenerator.generateLocalComplianceResources(1, "SCAPProcessor.exe.gz");
                            }
                        } else if (updateType.equalsIgnoreCase("WinSCAPChecks")) {
                            updatingToDB = copyComplianceScanDLLs(downloadProps);
                            if ((CustomerInfoUtil.isSAS()) || (VMPApplicationAddOnHandler.isVulnerabilityEnabled())) {
                                ScanXmlGenerator.generateLocalComplianceResources(1, "WinSCAPChecks.dll.gz");
                            }
                        } else if (updateType.equalsIgnoreCase("LinuxTaskEngine")) {
                            updatingToDB = copyVulnScanDLLs(downloadProps);
                            if ((CustomerInfoUtil.isSAS()) || (VMPApplicationAddOnHandler.isVulnerabilityEnabled())) {
                                String fileName = "dctaskengine.zip";
                                handleVulResource(downloadProps, fileName, String.valueOf(3));
                            }
                        } else if (updateType.equalsIgnoreCase("LinuxComplianceSO")) {
                            // Copies every downloaded file and handles regeneration per file
                            // inside copyComplianceScanDLLsSO.
                            updatingToDB = this.copyComplianceScanDLLsSO(downloadProps);
                        }
                       else if(updateType.equalsIgnoreCase("NetworkDeviceDLLs"))
                       {
                    	   // Network device DLLs are copied only outside SAS and without direct
                    	   // download. updatingToDB keeps its initial true in this branch, so the
                    	   // run proceeds to the success steps below.
                    	   if(!CustomerInfoUtil.isSAS() && !PatchUtil.getInstance().isDSDirectDownloadEnabled() )
                    	   {
	                           PatchAPIFactoryProvider.getPatchDBSyncApi().copyNetworkDeviceDlls(downloadProps,updateType);
                    	   }
                       } else {
                            // All remaining types, the scan and download-detail archives, go
                            // through copyScanZipFile. The remarks entry is set to Completed
                            // whatever that copy returns.
                            SyMLogger.info(logger, sourceClass, sourceMethod, "Going to copy the patchscan.7z file...");
                            updatingToDB = copyScanZipFile(downloadProps);
                            String scanDataConstant = "DOWNLOAD_SCAN_DATA";
                            if (updateType.equalsIgnoreCase("MacPatchScan")) {
                                scanDataConstant = "DOWNLOAD_MAC_SCAN_DATA";
                            } else if (updateType.equalsIgnoreCase("LinuxPatchScan")) {
                                scanDataConstant = "DOWNLOAD_LINUX_SCAN_DATA";
                            } else if (updateType.equalsIgnoreCase("VulScan")) {
                                scanDataConstant = "DOWNLOAD_VULNERABLE_SCAN_DATA";
                            } else if (updateType.equalsIgnoreCase("LinuxVulScan")) {
                                scanDataConstant = "DOWNLOADING_LINUX_VULNERABLE_SCAN_DATA";
                            } else if (updateType.equalsIgnoreCase("NetworkDeviceScan")) {
                                scanDataConstant = "DOWNLOAD_NETWORKDEVICE_SCAN_DATA";
                            }
                            PatchUtil pd = PatchUtil.getInstance();
                            pd.addOrUpdateVulDBRemarksHash(scanDataConstant, "Completed");
                        }
                    }
                    // On success, metadata-version.xml is regenerated from LocalCRSModuleData and
                    // files whose definitions were deleted are removed one by one; a failed delete
                    // is only logged. Listeners then get status 1100 and a table mapping the
                    // module key to 0.
                    if (updatingToDB) {
                        SyMLogger.warning(logger, sourceClass, sourceMethod, "Local CRS XML data will be updated and temporary folder will be removed...");
                        generateLocalCrs();
                        try {
                            ArrayList removedFiles = (ArrayList) downloadProps.get("deleteList");
                            Iterator delIter = removedFiles.iterator();
                            while (delIter.hasNext()) {
                                String delFile = (String) delIter.next();
                                try {
                                    ApiFactory.getFileAccessAPI().deleteFile(delFile);
                                    SyMLogger.info(logger, sourceClass, sourceMethod, delFile + " is deleted...");
                                } catch (Exception dex) {
                                	SyMLogger.error(logger, sourceClass, sourceMethod, "Failed to delete " + delFile + " after deleting defenition", dex);
                                }
                            }
                        } catch (Exception dx) {
                            SyMLogger.warning(logger, sourceClass, sourceMethod, "Failed to delete unused files" + dx);
                        }
                        sendStatus(1100);
                        errorCode = 0;
                        Hashtable table = new Hashtable();
                        table.put(moduleKeyName, errorCode);
                        notifyChangeListener(table);
                        return errorCode;
                    } else {
                        sendStatus(2030);
                        SyMLogger.warning(logger, sourceClass, sourceMethod, "Failed to update db with downloaded data");
                        return -1;
                    }
                }
                // Reached by the SQL types, carrying the result of synchronizeDiffDetails.
                return errorCode;
            } else {
                // errorStat here is DATA_UPTODATE, SCHEMA_CHANGE or FAILED.
                SyMLogger.info(logger, sourceClass, sourceMethod, "Could not find Updates in CRS...");
                return errorStat;
            }
        } catch (Exception exp) {
        	// Any exception, including a null versionRow or a missing crsProps entry, is logged
        	// and ends as -1.
        	SyMLogger.error(logger, sourceClass, sourceMethod, "Exception in updating : " + moduleKeyName, exp);
            errorCode = -1;
        }
        return errorCode;
    }

    /**
     * Applies the DCRepoListManager download in one user transaction. It merges the changed
     * definition rows, sets the module's CRS_MODULE_VERSION, copies the first downloaded file into
     * client-data/patch-resources unless direct download is enabled, and registers the file in the
     * global metadata. Any exception rolls back and returns false; an empty download list fails at
     * get(0) the same way.
     */
    private boolean copyDCRepoListManager(Properties downloadProps){
        String sourceMethod = "copyDCRepoListManager";
        boolean returnValue = false;
        ArrayList downloadedXML = (ArrayList) downloadProps.get("downloadList");
        try {
            SyMUtil.getUserTransaction().begin();
            DataObject defData = (DataObject) downloadProps.get("modifiedDef");
            SyMLogger.info(logger, sourceClass, sourceMethod,
                    "Updating definition data : " + defData);
            SyMUtil.getPersistence().update(defData);

            Long metaDataVer = (Long) downloadProps.get("metaDataVersion");
            Long metaDataId = (Long) downloadProps.get("metaDataId");
            String baseFolder = (String) downloadProps.get("baseFolder");
            SyMLogger.info(logger, sourceClass, sourceMethod,
                    "Updating new crs version to LocalCRSModuleData : " + metaDataVer);
            // metaDataId is the CRS_MODULE_ID found by checkForCRSUpdates, so only this module's
            // version row changes.
            UpdateQuery upQr = new UpdateQueryImpl("LocalCRSModuleData");
            Criteria crsCrt = new Criteria(new Column("LocalCRSModuleData", "CRS_MODULE_ID"), metaDataId, QueryConstants.EQUAL);
            upQr.setCriteria(crsCrt);
            upQr.setUpdateColumn("CRS_MODULE_VERSION", metaDataVer);
            SyMUtil.getPersistence().update(upQr);

            // Only the first downloaded entry is used; any further entries are ignored.
            Properties defProps = (Properties) downloadedXML.get(0);
            String downloadLocation =
                    baseDir + SEPARATOR + baseFolder + SEPARATOR
                            + (String) defProps.get("relativeLocation");
            String fileName = (String) defProps.get("DEFINITION_FILE_NAME");
            String sysBaseDir = System.getProperty("server.home");
            String destnLocation =
                    sysBaseDir + SEPARATOR + "webapps" + SEPARATOR
                            + "DesktopCentral" + SEPARATOR + "client-data"
                            + SEPARATOR + "patch-resources" + SEPARATOR
                            + fileName;

            // Checksum, checksum type and URL come from the changed definition row with the same
            // file name. If no row matches, the global metadata entry is written without them.
            Column column = Column.getColumn("DefinitionMetaData", "DEFINITION_FILE_NAME");
            Criteria criteria = new Criteria(column, fileName, QueryConstants.EQUAL);
            String checkSum = null;
            Properties metaDataProps = new Properties();
            if (!defData.isEmpty()) {
                Row row = defData.getRow("DefinitionMetaData", criteria);
                if (row != null) {
                    checkSum = (String) row.get("CHECKSUM");
                    String checkSumType = (String) row.get("CHECKSUM_TYPE");
                    String externalDownloadURL = (String) row.get("DEFINITION_FILE_PATH");
                    metaDataProps.put("CHECKSUM", checkSum);
                    metaDataProps.put("CHECKSUM_TYPE", checkSumType);
                    metaDataProps.put("EXTERNAL_DOWNLOAD_URL", externalDownloadURL);
                }
             }
            // With direct download enabled nothing is copied, but the global metadata entry below
            // is still written.
            if (!PatchUtil.getInstance().isDSDirectDownloadEnabled()) {
                if (!ApiFactory.getFileAccessAPI().copyFile(downloadLocation, destnLocation)) {
                    throw new Exception(
                            "Error in updateXMLToDB : Cannot move defenition file : " + destnLocation);
                }
            }

            //*******  adding the file's metadata to the global metadata  *******
            DCMetaDataUtil dcmetautil = DCMetaDataUtil.getInstance();
            // Fixed replication settings for this file: key DCRepoListManager, order 10, status 0,
            // path client-data/patch-resources and platform 3.
            metaDataProps.put("DATA_KEY", "DCRepoListManager");
            metaDataProps.put("DATA_FILE_NAME", fileName);
            metaDataProps.put("ORDER_OF_REPLICATION", 10);
            metaDataProps.put("DATA_STATUS", new Integer(0));
            metaDataProps.put("DATA_FILE_PATH", "client-data/patch-resources");
            metaDataProps.put("PLATFORM", 3);
            dcmetautil.addOrUpdateGlobalMetaData(metaDataProps);

            // Committing last lets a failure at any earlier step roll back the definition and
            // version updates. A failure after the copy leaves the copied file in place.
            SyMUtil.getUserTransaction().commit();
            returnValue = true;
        } catch (Exception exp) {
            SyMLogger.error(logger, sourceClass, sourceMethod,
                    "Caught exception while copyDCRepoListManager : Rolling back" + downloadedXML,
                    exp);
            try {
                SyMUtil.getUserTransaction().rollback();
            } catch (Exception e) {
                SyMLogger.error(logger, sourceClass, sourceMethod,
                        "SystemException while rolling back.", e);
            }
        }
        return returnValue;
    }

    /**
     * Runs the same transaction as copyDCRepoListManager, but copies the first file into
     * client-data/vulnerable-resources and writes no global metadata. With direct download enabled
     * the download list is never read, so an empty list still succeeds.
     */
    private boolean copyVulnScanDLLs(Properties downloadProps) {
        String sourceMethod = "copyVulnScanDLLs";
        boolean returnValue = false;
        ArrayList downloadedXML = (ArrayList) downloadProps.get("downloadList");
        try {
            SyMUtil.getUserTransaction().begin();
            DataObject defData = (DataObject) downloadProps.get("modifiedDef");
            SyMLogger.info(logger, sourceClass, sourceMethod,
                    "Updating definition data : " + defData);
            SyMUtil.getPersistence().update(defData);

            Long metaDataVer = (Long) downloadProps.get("metaDataVersion");
            Long metaDataId = (Long) downloadProps.get("metaDataId");
            String baseFolder = (String) downloadProps.get("baseFolder");
            SyMLogger.info(logger, sourceClass, sourceMethod,
                    "Updating new crs version to LocalCRSModuleData : " + metaDataVer);
            UpdateQuery upQr = new UpdateQueryImpl("LocalCRSModuleData");
            Criteria crsCrt = new Criteria(new Column("LocalCRSModuleData", "CRS_MODULE_ID"), metaDataId, QueryConstants.EQUAL);
            upQr.setCriteria(crsCrt);
            upQr.setUpdateColumn("CRS_MODULE_VERSION", metaDataVer);
            SyMUtil.getPersistence().update(upQr);
            if (!PatchUtil.getInstance().isDSDirectDownloadEnabled()) {
                Properties defProps = (Properties) downloadedXML.get(0);
                String downloadLocation =
                        baseDir + SEPARATOR + baseFolder + SEPARATOR
                                + (String) defProps.get("relativeLocation");
                String fileName = (String) defProps.get("DEFINITION_FILE_NAME");
                String sysBaseDir = System.getProperty("server.home");
                String destnLocation =
                        sysBaseDir + SEPARATOR + "webapps" + SEPARATOR
                                + "DesktopCentral" + SEPARATOR + "client-data"
                                + SEPARATOR + "vulnerable-resources" + SEPARATOR
                                + fileName;
                if (!ApiFactory.getFileAccessAPI().copyFile(downloadLocation, destnLocation)) {
                    throw new Exception(
                            "Error in copyVulnScanDLLs : Cannot move defenition file : " + destnLocation);
                }
            }
            SyMUtil.getUserTransaction().commit();
            returnValue = true;
        } catch (Exception exp) {
            SyMLogger.error(logger, sourceClass, sourceMethod,
                    "Caught exception while copyVulnScanDLLs : Rolling back" + downloadedXML, exp);
            try {
                SyMUtil.getUserTransaction().rollback();
            } catch (Exception e) {
                SyMLogger.error(logger, sourceClass, sourceMethod,
                        "SystemException while rolling back.", e);
            }
        }
        return returnValue;
    }

    /**
     * Compliance counterpart of copyVulnScanDLLs. It copies the first downloaded file into
     * client-data/compliance-resources, with the same direct-download skip and the same rollback
     * on failure.
     */
    private boolean copyComplianceScanDLLs(Properties downloadProps) {
        String sourceMethod = "copyComplianceScanDLLs";
        boolean returnValue = false;
        ArrayList downloadedXML = (ArrayList) downloadProps.get("downloadList");
        try {
            SyMUtil.getUserTransaction().begin();
            DataObject defData = (DataObject) downloadProps.get("modifiedDef");
            SyMLogger.info(logger, sourceClass, sourceMethod,
                    "Updating definition data : " + defData);
            SyMUtil.getPersistence().update(defData);

            Long metaDataVer = (Long) downloadProps.get("metaDataVersion");
            Long metaDataId = (Long) downloadProps.get("metaDataId");
            String baseFolder = (String) downloadProps.get("baseFolder");
            SyMLogger.info(logger, sourceClass, sourceMethod,
                    "Updating new crs version to LocalCRSModuleData : " + metaDataVer);
            UpdateQuery upQr = new UpdateQueryImpl("LocalCRSModuleData");
            Criteria crsCrt = new Criteria(new Column("LocalCRSModuleData", "CRS_MODULE_ID"), metaDataId, QueryConstants.EQUAL);
            upQr.setCriteria(crsCrt);
            upQr.setUpdateColumn("CRS_MODULE_VERSION", metaDataVer);
            SyMUtil.getPersistence().update(upQr);

            if (!PatchUtil.getInstance().isDSDirectDownloadEnabled()) {
                Properties defProps = (Properties) downloadedXML.get(0);
                String downloadLocation =
                        baseDir + SEPARATOR + baseFolder + SEPARATOR
                                + (String) defProps.get("relativeLocation");
                String fileName = (String) defProps.get("DEFINITION_FILE_NAME");
                String sysBaseDir = System.getProperty("server.home");
                String destnLocation =
                        sysBaseDir + SEPARATOR + "webapps" + SEPARATOR
                                + "DesktopCentral" + SEPARATOR + "client-data"
                                + SEPARATOR + "compliance-resources"
                                + SEPARATOR + fileName;
                if (!ApiFactory.getFileAccessAPI().copyFile(downloadLocation, destnLocation)) {
                    throw new Exception(
                            "Error in updateXMLToDB : Cannot move defenition file : " + destnLocation);
                }
            }
            SyMUtil.getUserTransaction().commit();
            returnValue = true;
        } catch (Exception exp) {
            SyMLogger.error(logger, sourceClass, sourceMethod,
                    "Caught exception while copyComplianceScanDLLs : Rolling back" + downloadedXML,
                    exp);
            try {
                SyMUtil.getUserTransaction().rollback();
            } catch (Exception e) {
                SyMLogger.error(logger, sourceClass, sourceMethod,
                        "SystemException while rolling back.", e);
            }
        }
        return returnValue;
    }

    /**
     * Handles the Linux compliance libraries. Inside one transaction it merges the definitions,
     * updates the module version, and copies every downloaded file into compliance-resources
     * unless direct download is enabled. Six exact file names then trigger compliance resource
     * regeneration with platform 3 when isSAS is true or the vulnerability add-on is enabled.
     * Files with other names are copied and nothing more.
     */
    private boolean copyComplianceScanDLLsSO(Properties downloadProps) {
        String sourceMethod = "copyComplianceScanDLLsSO";
        new VMPApplicationAddOnHandler();
        boolean returnValue = false;
        ArrayList downloadedXML = (ArrayList) downloadProps.get("downloadList");
        // Read outside the try, so a missing downloadList throws to the caller instead of
        // returning false.
        int listLength = downloadedXML.size();
        try {
            SyMUtil.getUserTransaction().begin();
            DataObject defData = (DataObject) downloadProps.get("modifiedDef");
            SyMLogger.info(logger, sourceClass, sourceMethod,
                    "Updating definition data : " + defData);
            SyMUtil.getPersistence().update(defData);

            Long metaDataVer = (Long) downloadProps.get("metaDataVersion");
            Long metaDataId = (Long) downloadProps.get("metaDataId");
            String baseFolder = (String) downloadProps.get("baseFolder");
            SyMLogger.info(logger, sourceClass, sourceMethod,
                    "Updating new crs version to LocalCRSModuleData : " + metaDataVer);
            UpdateQuery upQr = new UpdateQueryImpl("LocalCRSModuleData");
            Criteria crsCrt = new Criteria(new Column("LocalCRSModuleData", "CRS_MODULE_ID"), metaDataId, QueryConstants.EQUAL);
            upQr.setCriteria(crsCrt);
            upQr.setUpdateColumn("CRS_MODULE_VERSION", metaDataVer);
            SyMUtil.getPersistence().update(upQr);
            // Each file's regeneration runs right after its copy. A copy failure midway leaves
            // earlier files copied and regenerated while the DB changes roll back.
            for (int count = 0 ; count < listLength ; count++) {
                if (!PatchUtil.getInstance().isDSDirectDownloadEnabled()) {
                    Properties defProps = (Properties) downloadedXML.get(count);
                    String downloadLocation =
                            baseDir + SEPARATOR + baseFolder + SEPARATOR
                                    + (String) defProps.get("relativeLocation");
                    String fileName = (String) defProps.get("DEFINITION_FILE_NAME");
                    String sysBaseDir = System.getProperty("server.home");
                    String destnLocation =
                            sysBaseDir + SEPARATOR + "webapps" + SEPARATOR
                                    + "DesktopCentral" + SEPARATOR + "client-data"
                                    + SEPARATOR + "compliance-resources"
                                    + SEPARATOR + fileName;
                    if (!ApiFactory.getFileAccessAPI().copyFile(downloadLocation, destnLocation)) {
                        throw new Exception(
                                "Error in updateXMLToDB : Cannot move defenition file : " + destnLocation);
                    }
                }
                Properties defProps = (Properties) downloadedXML.get(count);
                String fileName = (String) defProps.get("DEFINITION_FILE_NAME");
                HashMap<String, String> metaProps = new HashMap<>();
                metaProps = getPropsFromDefDO(fileName, defData);
                // The file name must match exactly, including the .gz suffix and the 64 marker;
                // otherwise no resources are generated for that file.
                if (fileName.equals("LinuxIndependentChecks.so.gz")) {
                    metaProps.put("platform", String.valueOf(3));
                    if(CustomerInfoUtil.isSAS() || VMPApplicationAddOnHandler.isVulnerabilityEnabled() ) {
                        ScanXmlGenerator.generateLocalComplianceResources(3, "LinuxIndependentChecks.so.gz");
                    }
                }else if (fileName.equals("LinuxSCAPProcessor.gz")) {
                    metaProps.put("platform", String.valueOf(3));
                    if(CustomerInfoUtil.isSAS() || VMPApplicationAddOnHandler.isVulnerabilityEnabled() ) {
                        ScanXmlGenerator.generateLocalComplianceResources(3, "LinuxSCAPProcessor.gz");
                    }
                } else if (fileName.equals("LinuxChecks.so.gz")) {
                    metaProps.put("platform", String.valueOf(3));
                    if(CustomerInfoUtil.isSAS() || VMPApplicationAddOnHandler.isVulnerabilityEnabled() ) {
                        ScanXmlGenerator.generateLocalComplianceResources(3, "LinuxChecks.so.gz");
                    }
                } else if (fileName.equals("LinuxIndependentChecks64.so.gz")) {
                    metaProps.put("platform", String.valueOf(3));
                    if(CustomerInfoUtil.isSAS() || VMPApplicationAddOnHandler.isVulnerabilityEnabled() ) {
                        ScanXmlGenerator.generateLocalComplianceResources(3, "LinuxIndependentChecks64.so.gz");
                    }
                } else if (fileName.equals("LinuxSCAPProcessor64.gz")) {
                    metaProps.put("platform", String.valueOf(3));
                    if(CustomerInfoUtil.isSAS() || VMPApplicationAddOnHandler.isVulnerabilityEnabled() ) {
                        ScanXmlGenerator.generateLocalComplianceResources(3, "LinuxSCAPProcessor64.gz");
                    }
                } else if (fileName.equals("LinuxChecks64.so.gz")) {
                    metaProps.put("platform", String.valueOf(3));
                    if(CustomerInfoUtil.isSAS() || VMPApplicationAddOnHandler.isVulnerabilityEnabled() ) {
                        ScanXmlGenerator.generateLocalComplianceResources(3, "LinuxChecks64.so.gz");
                    }
                }
            }
            SyMUtil.getUserTransaction().commit();
            returnValue = true;
        } catch (Exception exp) {
            SyMLogger.error(logger, sourceClass, sourceMethod,
                    "Caught exception while copyComplianceScanDLLsSO : Rolling back" + downloadedXML,
                    exp);
            try {
                SyMUtil.getUserTransaction().rollback();
            } catch (Exception e) {
                SyMLogger.error(logger, sourceClass, sourceMethod,
                        "SystemException while rolling back.", e);
            }
        }
        return returnValue;
    }

	/**
	 * Copies the driver update file into client-data/patch-resources and registers it under the
	 * global metadata key dcdriverupdates-bin with order 0 and platform 1. Definition merge,
	 * version update, copy and registration share one transaction that rolls back on any failure.
	 * Only the first downloaded entry is used.
	 */
	private boolean copyDriverDll(Properties downloadProps) {
		final String sourceMethod = "copyDriverDll";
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
			Criteria crsCrt = new Criteria(new Column("LocalCRSModuleData", "CRS_MODULE_ID"), metaDataId, QueryConstants.EQUAL);
			upQr.setCriteria(crsCrt);
			upQr.setUpdateColumn("CRS_MODULE_VERSION", metaDataVer);

			SyMUtil.getPersistence().update(upQr);			//Updating new crs version

			Properties defProps = (Properties) downloadedXML.get(0);
			String downloadLocation = baseDir + SEPARATOR + baseFolder + SEPARATOR + (String) defProps.get("relativeLocation");
			String fileName = (String) defProps.get("DEFINITION_FILE_NAME");

			String sysBaseDir = System.getProperty("server.home");
			String destnLocation = sysBaseDir + SEPARATOR + "webapps" + SEPARATOR + "DesktopCentral" + SEPARATOR + "client-data" + SEPARATOR + "patch-resources" + SEPARATOR + fileName;

			// The copy runs only when direct download is disabled. With it enabled the condition
			// short-circuits, and only the metadata is written.
			if (!PatchUtil.getInstance().isDSDirectDownloadEnabled() && !ApiFactory.getFileAccessAPI().copyFile(downloadLocation, destnLocation)) {		//copying definition file
				throw new Exception("Error in updateXMLToDB : Cannot move defenition file : " + destnLocation);
			}

			Column column = Column.getColumn("DefinitionMetaData", "DEFINITION_FILE_NAME");
			Criteria criteria = new Criteria(column, fileName, QueryConstants.EQUAL);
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
			DCMetaDataUtil dcmetautil = DCMetaDataUtil.getInstance();
			metaDataProps.put("DATA_KEY", "dcdriverupdates-bin");
			metaDataProps.put("DATA_FILE_NAME", fileName);
			metaDataProps.put("ORDER_OF_REPLICATION", 0);
			metaDataProps.put("DATA_STATUS", new Integer(0));
			metaDataProps.put("DATA_FILE_PATH", "client-data/patch-resources");
			metaDataProps.put("PLATFORM", 1);
			dcmetautil.addOrUpdateGlobalMetaData(metaDataProps);

			SyMUtil.getUserTransaction().commit();		//committing transaction
			returnValue = true;
		} catch (Exception exp) {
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
	 * Follows the same flow as copyDriverDll for the patch utilities library, registered under
	 * dcpatchutils-bin. The checksum lookup happens before the copy here, which does not change
	 * the outcome.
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
			Criteria crsCrt = new Criteria(new Column("LocalCRSModuleData", "CRS_MODULE_ID"), metaDataId, QueryConstants.EQUAL);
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
			Criteria criteria = new Criteria(column, fileName, QueryConstants.EQUAL);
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
	 * Follows the same flow as copyDriverDll for the forced driver update executable, registered
	 * under drvforceupdate-bin with order 0 and platform 1.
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
			Criteria crsCrt = new Criteria(new Column("LocalCRSModuleData", "CRS_MODULE_ID"), metaDataId, QueryConstants.EQUAL);
			upQr.setCriteria(crsCrt);
			upQr.setUpdateColumn("CRS_MODULE_VERSION", metaDataVer);

			SyMUtil.getPersistence().update(upQr);			//Updating new crs version

			Properties defProps = (Properties) downloadedXML.get(0);
			String downloadLocation = baseDir + SEPARATOR + baseFolder + SEPARATOR + (String) defProps.get("relativeLocation");
			String fileName = (String) defProps.get("DEFINITION_FILE_NAME");

			String sysBaseDir = System.getProperty("server.home");
			String destnLocation = sysBaseDir + SEPARATOR + "webapps" + SEPARATOR + "DesktopCentral" + SEPARATOR + "client-data" + SEPARATOR + "patch-resources" + SEPARATOR + fileName;

			Column column = Column.getColumn("DefinitionMetaData", "DEFINITION_FILE_NAME");
			Criteria criteria = new Criteria(column, fileName, QueryConstants.EQUAL);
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

    /***
     * Copies the downloaded scan files to the client data folders, regenerates the local resources
     * and updates the definition data and the CRS module version in the DB.
     * @param downloadProps download details
     * @return true if the DB update was committed
     */
    @SuppressWarnings("unchecked")
    private boolean copyScanZipFile(Properties downloadProps){
        // Unlike the other copy helpers, the per-file copies and resource generation run before
        // the transaction begins. Only the definition merge, the version update and the copy of
        // the definition XML are inside it, so a rollback leaves copied files and generated
        // resources in place.
        String sourceMethod = "copyScanZipFile";
        boolean returnType = false;
        boolean fileCopyStarted = false;
        ArrayList downloadedXML = (ArrayList) downloadProps.get("downloadList");
        int listLength = downloadedXML.size();
        try {
            String baseFolder = (String) downloadProps.get("baseFolder");
            // defData is the full diff from downloadXMLs; getPropsFromDefDO searches it by file
            // name for each downloaded entry.
            DataObject defData = (DataObject) downloadProps.get("modifiedDef");
            List<String> scanDataFileNames = new ArrayList();
            List<String> scanDataXMLFileNames = new ArrayList();
            List<String> vulScanDataFileNames = new ArrayList();
            List<String> scanDataGZFileNames = new ArrayList();
            List<String> vulScanDataGZFileNames = new ArrayList();			
            // Builds the per-flavor file names from PatchConstants.FLAVOR_NAMES. A flavor named F
            // yields F-patch-scan-data.zip, F-patch-scan-data.xml.gz,
            // F-patch-scan-data-gunzip.zip, F-vulnerable-patch-scan-data-gunzip.zip and
            // F-vulnerable-scan-data.xml.gz, which the file-name checks below match exactly.
            Iterator<Integer> flavorIDList = PatchConstants.FLAVOR_NAMES.keySet().iterator();
            while(flavorIDList.hasNext()){
                int flavorID = flavorIDList.next();
                String flavorName = PatchConstants.FLAVOR_NAMES.get(flavorID);
                scanDataFileNames.add(flavorName+"-patch-scan-data.zip");
                scanDataXMLFileNames.add(flavorName+"-patch-scan-data.xml.gz");
                scanDataGZFileNames.add(flavorName+"-patch-scan-data-gunzip.zip");
                vulScanDataGZFileNames.add(flavorName+"-vulnerable-patch-scan-data-gunzip.zip");
                vulScanDataFileNames.add(flavorName+"-vulnerable-scan-data.xml.gz");
            }
            SyMLogger.info(logger, sourceClass, sourceMethod, "Going to move the new files to permanent location...");
            
            // Only the log message in the rollback path reads this flag.
            fileCopyStarted = true;
            for(int count=0;count<listLength;count++){
                Properties defProps = (Properties)downloadedXML.get(count);
                String dlXmlLocation = baseDir+SEPARATOR+baseFolder+SEPARATOR+(String)defProps.get("relativeLocation");
                String fileName = (String)defProps.get("DEFINITION_FILE_NAME");				
                String sysBaseDir = System.getProperty("server.home");				
                // The target folder depends on updateType: vulnerable-resources for VulScan,
                // LinuxVulScan and TrustAgent; compliance-resources for ComplianceScan and
                // LinuxComplianceScan; nwdevice-resources for NetworkDeviceScan; otherwise
                // patch-resources. These tests use case-sensitive equals.
                String clientDataFolder = "patch-resources";			
                if (updateType.equals("VulScan") || updateType.equals("LinuxVulScan") || updateType.equals("TrustAgent")) {
	            clientDataFolder = "vulnerable-resources";
                } else if (updateType.equals("ComplianceScan") || updateType.equals("LinuxComplianceScan")) {
	        	clientDataFolder = "compliance-resources";
                }
                if(updateType.equals("NetworkDeviceScan")){
                	clientDataFolder = "nwdevice-resources";
                }
	        String zipResLoc = sysBaseDir+SEPARATOR+"webapps"+SEPARATOR+"DesktopCentral"+SEPARATOR+"client-data"+SEPARATOR+clientDataFolder+SEPARATOR+(String)defProps.get("DEFINITION_FILE_NAME");
                // With direct download enabled, the scan types copy nothing, matching the fetches
                // that downloadXMLs skips for them. Download-detail types, matched by substring,
                // never copy.
                if((updateType.equals("MacPatchScan") || updateType.equals("PatchScan") || updateType.equals("LinuxPatchScan") || updateType.equals("VulScan") || updateType.equals("ComplianceScan") || updateType.equals("LinuxComplianceScan") || updateType.equals("LinuxVulScan") || updateType.equals("NetworkDeviceScan") || updateType.equals("TrustAgent")) && PatchUtil.getInstance().isDSDirectDownloadEnabled()){
                    //Nothing to copy for these update types when direct download is enabled
                }		else if (updateType.contains("patch-download-details") || updateType.contains("mac-patch-download-details") || updateType.contains("ubuntu-patch-download-details") || updateType.contains("debian-patch-download-details") || updateType.contains("DS-crawler-details")) {
                    logger.log(Level.INFO, "Skip copy of patch download zips");
                } else {
                    if (!FileAccessUtil.copyFile(dlXmlLocation, zipResLoc)) {                    
                        throw new Exception("Error in updateXMLToDB : Cannot move defenition file : " + zipResLoc);
                    }
                }
                /**
                 * Populate meta data based on the platform type.
                 */
         		   HashMap<String, String> metaProps = new HashMap<String, String>();
                   // metaProps starts with fileName. When a changed definition row matches, it
                   // also carries that row's checksum, checksum type and CRS download URL. Each
                   // branch below then adds its platform value.
                   metaProps = getPropsFromDefDO(fileName, defData);
                   new VMPApplicationAddOnHandler();
                   // Dispatch on the exact file name decides which local resource generator runs
                   // and with which platform value. The mac files get 2, flavored files get 3, and
                   // most others get 1.
                   if(fileName.equals("mac-patch-scan-data.zip") || fileName.equals("mac-patch-download-details.zip")){
                	   metaProps.put("platform", String.valueOf(2));
              		   ScanXmlGenerator.generateLocalPatchResources(metaProps);
                   }else if(scanDataFileNames.contains(fileName) || scanDataXMLFileNames.contains(fileName)){
                	   metaProps.put("platform", String.valueOf(3));
                	   ScanXmlGenerator.generateLocalPatchResources(metaProps);
                   }else if(fileName.equals("patch-scan-data-gunzip.7z") || scanDataGZFileNames.contains(fileName)){
                	   // Gunzip archives are extracted into patch-resources only when direct
                	   // download is disabled, and resources are generated only if extraction
                	   // succeeds: first for the archive, then for the extracted XML. For a
                	   // flavored archive the XML name drops the last 11 characters, -gunzip.zip,
                	   // and adds .xml.gz. F-patch-scan-data-gunzip.zip therefore becomes
                	   // F-patch-scan-data.xml.gz.
                	   if(!PatchUtil.getInstance().isDSDirectDownloadEnabled()){
                		   boolean extractZipFolder = ScanXmlGenerator.extractPatchScanZip(zipResLoc,sysBaseDir+SEPARATOR+"webapps"+SEPARATOR+"DesktopCentral"+SEPARATOR+"client-data"+SEPARATOR+"patch-resources"+SEPARATOR);
                		   if(extractZipFolder){
                			   SyMLogger.info(logger, sourceClass, sourceMethod, "Extracting the patch-scan-data.7z file to file location..");
                               if(fileName.equals("patch-scan-data-gunzip.7z")){
                			       metaProps.put("platform", String.valueOf(1));
                			       ScanXmlGenerator.generateLocalPatchResources(metaProps);
                               }else{  
                            	   metaProps.put("platform", String.valueOf(3));
                            	   ScanXmlGenerator.generateLocalPatchResources(metaProps);
                               }
                		       // When PATCH_SCAN_ZIPNAME_ALETERED is true, the old archive entries
                		       // are removed, and removeOldPatchScanEntries then deletes that
                		       // parameter.
                		       boolean patchScanAlterStatus = Boolean.parseBoolean(PatchUtil.getInstance().getPatchDBParameter("PATCH_SCAN_ZIPNAME_ALETERED"));
                		       if(patchScanAlterStatus){
                			       removeOldPatchScanEntries(fileName);			           
                		       }
                               if(fileName.equals("patch-scan-data-gunzip.7z")){
					metaProps.put("platform", String.valueOf(1));
					metaProps.put("fileName", "patch-scan-data.xml.gz");
                			ScanXmlGenerator.generateLocalPatchResources(metaProps);
                			}else{
                				String xmlFileName =  fileName.substring(0, fileName.length()-11);
                				xmlFileName = xmlFileName+".xml.gz";
                				metaProps.put("platform", String.valueOf(3));
							metaProps.put("fileName", xmlFileName);
                			   ScanXmlGenerator.generateLocalPatchResources(metaProps);
                			}
                		}else{
                            SyMLogger.info(logger, sourceClass, sourceMethod, "Error in extracting the patch-scan-data.7z");
                        }   
                	   } 
                   }else if(fileName.equals("misconfig-scan-data.xml.gz")){
                	   metaProps.put("platform", String.valueOf(1));
                	   ScanXmlGenerator.generateLocalVulnerableResources(metaProps);
                   }else if(fileName.equals("vulnerable-patch-scan-data-gunzip.7z")){
                	   // Extraction is skipped under direct download, but the global vulnerability
                	   // metadata and the local resources are regenerated either way.
                	   if (!PatchUtil.getInstance().isDSDirectDownloadEnabled()) {
                		   SyMLogger.info(Logger.getLogger("ApiLogger"), DBSyncHandler.class.getName(), "copyScanZipFile", "API call from DBSyncHandler to extract the latest vulnerability scan zip");
                		   VulUtil.getInstance().extractVulScanZip(fileName);
                	   }
                	   VulUtil.getInstance().generateVulGlobalMetaData();
                	   metaProps.put("platform", String.valueOf(1));
              		   ScanXmlGenerator.generateLocalVulnerableResources(metaProps);    
                   }else if(vulScanDataGZFileNames.contains(fileName)){
                	   if (!PatchUtil.getInstance().isDSDirectDownloadEnabled()) {
                		   VulUtil.getInstance().extractVulScanZip(fileName);                	   
                	   }
                	   metaProps.put("platform", String.valueOf(3));
              		   ScanXmlGenerator.generateLocalVulnerableResources(metaProps);    
                   }else if(vulScanDataFileNames.contains(fileName)){
                	   metaProps.put("platform", String.valueOf(3));
              		   ScanXmlGenerator.generateLocalVulnerableResources(metaProps);    
                   }else if(fileName.equals("linux-misconfig-scan-data.xml.gz")){
                	   metaProps.put("platform", String.valueOf(3));
              		   ScanXmlGenerator.generateLocalVulnerableResources(metaProps);    
                   }else if(fileName.equals("linux-av-scan-data.xml.gz")){
                	   metaProps.put("platform", String.valueOf(3));
              		   ScanXmlGenerator.generateLocalVulnerableResources(metaProps);    
                   }else if(fileName.equals("networkdevice-scan-data-gunzip.7z")){
                	   // Previously extracted network device files are cleared before extraction.
                	   // No local resource file is generated for this archive.
                	   if (!PatchUtil.getInstance().isDSDirectDownloadEnabled()) {
                		   SyMLogger.info(Logger.getLogger("ApiLogger"), DBSyncHandler.class.getName(), "copyScanZipFile", "API call from DBSyncHandler to extract the latest network device scan zip");
                		   String webappsPath = DCMetaDataUtil.getInstance().getClientDataDir()+File.separator+"nwdevice-resources"+File.separator;
                		   String existFilePath = webappsPath+"networkdevice-scan-data-gunzip";
                		   if(ApiFactoryProvider.getFileAccessAPI().isDirectory(existFilePath)){
                			   ApiFactoryProvider.getFileAccessAPI().deleteFilesInDirectory(existFilePath,false);
                			   SyMLogger.info(Logger.getLogger("ApiLogger"), DBSyncHandler.class.getName(), "copyScanZipFile", "Deleted exist extracted files in the path of "+existFilePath);
                		   }
                		   NetworkDevicesUtil.getInstance().extractNetDevScanZip();
                	   }
                   }else if(fileName.equals("quarantine-compliance.json.gz")){
                	   metaProps.put("platform", String.valueOf(1));
                	   ScanXmlGenerator.generateLocalVulnerableResources(metaProps);                	   
                   }else if(fileName.equals("vulnerable-patch-scan-data.xml.gz")){
                	   metaProps.put("platform", String.valueOf(1));
                	   ScanXmlGenerator.generateLocalVulnerableResources(metaProps);
                   }else if(fileName.equals("patch-scan-data.xml.gz")){
                	   metaProps.put("platform", String.valueOf(1));
                	   ScanXmlGenerator.generateLocalPatchResources(metaProps);
                   }else if(fileName.equals("default-compliance-data.xml.gz")){
                	   metaProps.put("platform", String.valueOf(1));
                	   ScanXmlGenerator.generateLocalComplianceResources(1,"default-compliance-data.xml.gz");
                   }else if(fileName.equals("compliance-data-gunzip.zip")){
                	   if (!PatchUtil.getInstance().isDSDirectDownloadEnabled()) {
                		   SyMLogger.info(Logger.getLogger("ApiLogger"), DBSyncHandler.class.getName(), "copyScanZipFile", "API call from DBSyncHandler to extract the latest compliance scan zip");
                		   ComplianceUtil.getInstance().extractComplianceDataZip(fileName);
                	   }                	   
                	   metaProps.put("platform", String.valueOf(1));
              			ScanXmlGenerator.generateLocalComplianceResources(1,"compliance-data-gunzip.zip");
                   }else if(fileName.equals("linux-default-compliance-data.xml.gz")){
                	   metaProps.put("platform", String.valueOf(3));
                	   ScanXmlGenerator.generateLocalComplianceResources(3,"linux-default-compliance-data.xml.gz");
                   }else if(fileName.equals("linux-compliance-data-gunzip.zip")){
                	   if (!PatchUtil.getInstance().isDSDirectDownloadEnabled()) {
                		   SyMLogger.info(Logger.getLogger("ApiLogger"), DBSyncHandler.class.getName(), "copyScanZipFile", "API call from DBSyncHandler to extract the latest compliance scan zip");
                		   ComplianceUtil.getInstance().extractComplianceDataZip(fileName);
                	   }        	   
                	   metaProps.put("platform", String.valueOf(3));
              			ScanXmlGenerator.generateLocalComplianceResources(3,"linux-compliance-data-gunzip.zip");
                   }else if(fileName.equals("TrustAgent_x86.7z")){
                	   // TrustAgent archives produce quarantine compliance resources only when
                	   // isSAS is true or the vulnerability add-on is enabled.
                	   metaProps.put("platform", String.valueOf(1));
                	   if (CustomerInfoUtil.isSAS() || VMPApplicationAddOnHandler.isVulnerabilityEnabled()) {
	                  	ScanXmlGenerator.generateLocalQuarantineComplianceResources(metaProps);
                	   }
                   }else if(fileName.equals("TrustAgent_x64.7z")){
                	   metaProps.put("platform", String.valueOf(1));
                	   if (CustomerInfoUtil.isSAS() || VMPApplicationAddOnHandler.isVulnerabilityEnabled()) {
                		ScanXmlGenerator.generateLocalQuarantineComplianceResources(metaProps);
                	   }
                   }else{
                	   // Any file name not listed above is treated as platform 1 patch resources.
                	   metaProps.put("platform", String.valueOf(1));
              		   ScanXmlGenerator.generateLocalPatchResources(metaProps);
                   }
            }
            SyMLogger.info(logger, sourceClass, sourceMethod, "Going to update the downloaded xmls to db : starting transaction...");
            SyMUtil.getUserTransaction().begin();
            SyMLogger.info(logger, sourceClass, sourceMethod, "Updating defenition data : "+defData);
            SyMUtil.getPersistence().update(defData);
            
            Long metaDataVer = (Long)downloadProps.get("metaDataVersion");
            Long metaDataId = (Long)downloadProps.get("metaDataId");
            SyMLogger.info(logger, sourceClass, sourceMethod, "Updating new crs version to LocalCRSModuleData : "+metaDataVer);
            UpdateQuery upQr = new UpdateQueryImpl("LocalCRSModuleData");
            Criteria crsCrt = new Criteria(new Column("LocalCRSModuleData", "CRS_MODULE_ID"), metaDataId, QueryConstants.EQUAL);
            upQr.setCriteria(crsCrt);
            upQr.setUpdateColumn("CRS_MODULE_VERSION", metaDataVer);
            SyMUtil.getPersistence().update(upQr);
            
                // The definition XML is copied into xmlsBase inside the transaction, so a failed
                // copy rolls back the definition and version updates.
                String defRelLocation = (String)downloadProps.get("defRelLocation");
                String dlXmlLocation = baseDir+SEPARATOR+baseFolder+SEPARATOR+defRelLocation;
                String existingXmlLoc = xmlsBase+SEPARATOR+defRelLocation;
                if (!FileAccessUtil.copyFile(dlXmlLocation, existingXmlLoc)){                    
                    throw new Exception("Error in updateXMLToDB : Cannot move defenition file : " + dlXmlLocation);
                }
            
            SyMUtil.getUserTransaction().commit();
            returnType = true;
            // After commit, direct download mode regenerates a fixed set of patch resource
            // entries. The two unflavored names get platform 1, and each flavor's two names get
            // platform 3, matching the copies skipped above.
            if(PatchUtil.getInstance().isDSDirectDownloadEnabled()){
                ScanXmlGenerator.generateLocalPatchResources(1,"patch-scan-data-gunzip.7z");
                ScanXmlGenerator.generateLocalPatchResources(1,"patch-scan-data.xml.gz");
                Iterator<Integer> flavorIDs = PatchConstants.FLAVOR_NAMES.keySet().iterator();
                while(flavorIDs.hasNext()){
                    int flvrID = flavorIDs.next();
                    String flvrName = PatchConstants.FLAVOR_NAMES.get(flvrID);
                    ScanXmlGenerator.generateLocalPatchResources(3,flvrName+"-patch-scan-data-gunzip.zip");
                    ScanXmlGenerator.generateLocalPatchResources(3,flvrName+"-patch-scan-data.xml.gz");
                }
            }
        } catch (Exception exp) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Caught exception while updating xmls : Rolling back"+downloadedXML, exp);                
            try {
                SyMUtil.getUserTransaction().rollback();
                if(fileCopyStarted){
                    SyMLogger.info(logger, sourceClass, sourceMethod, "Reverting copied files...");
                }
            } catch (Exception e) {
                SyMLogger.error(logger, sourceClass, sourceMethod, "SystemException while rolling back.", e);                
            }
        }
        return returnType;
    }

    /**
     * Deletes the GlobalMetaData rows of the three old archive names, then the flag parameter, so
     * later runs skip this cleanup unless the flag is set again. Only DataAccessException is
     * caught; other exceptions reach copyScanZipFile.
     */
    private void removeOldPatchScanEntries(String fileName) {
      	    String sourceMethod = "removeOldPatchScanEntries";
	    try {
		    SyMLogger.info(logger, sourceClass, sourceMethod, "Deleteing old patch-scan-zip entries in global-metada.xml");	    
           /** Old patch scan zip names **/
		    String fileNames[] = new String[] {"patch-scan-data.7z","patch-scan-data-av.7z","patch-scan-data-tp.7z"};
		    DataAccess.delete("GlobalMetaData",new Criteria(new Column("GlobalMetaData", "DATA_FILE_NAME")
                                                        ,fileNames,QueryConstants.IN));    
		    PatchUtil.getInstance().deletePatchDBDetailsParam("PATCH_SCAN_ZIPNAME_ALETERED"); 	  	  
	    } catch (DataAccessException ex) {
	     SyMLogger.error(logger, sourceClass, sourceMethod, "Error while removing old entries ", ex);	    
	    }
    }       

    /**
     * Returns true at the first file, recorded in the DB for a changed definition id, that no
     * longer exists under xmlsBase. Paths come from the stored rows, not the downloaded ones, and
     * ids that are new in the diff are simply not found. An empty diff or any exception returns
     * false, so errors here never block the sync.
     */
    private boolean isAnyFileMissing(DataObject definitionObj) {
        String sourceMethod = "isAnyFileMissing";
        try {
            SyMLogger.info(logger, sourceClass, sourceMethod, "--- Checking is Any Local file is Missing...");
            int noRows = definitionObj.size("DefinitionMetaData");
            if (noRows > 0) {
                Iterator iter = definitionObj.get("DefinitionMetaData", "DEFINITION_ID");
                ArrayList<Long> defIdsList = new ArrayList<Long>();
                int count = 0;
                while (iter.hasNext()) {
                    Long defId = (Long) iter.next();
                    defIdsList.add(defId);
                    count++;
                }
                Criteria crt = new Criteria(Column.getColumn("DefinitionMetaData", "DEFINITION_ID"), defIdsList.toArray(new Long[0]), QueryConstants.IN);
                DataObject dataObj = SyMUtil.getPersistence().get("DefinitionMetaData", crt);
                Iterator locationIter = dataObj.getRows("DefinitionMetaData");
                while (locationIter.hasNext()) {
                    Row fileRow = (Row) locationIter.next();
                    String fileName = (String) fileRow.get("DEFINITION_FILE_NAME");
                    String fileLoc = (String) fileRow.get("DEFINITION_FILE_PATH");
                    String completeFilePath = xmlsBase + SEPARATOR + fileLoc + SEPARATOR + fileName;
                    if (!new File(completeFilePath).exists()) {
                        SyMLogger.warning(logger, sourceClass, sourceMethod, "The File - " + completeFilePath + " not found : " + fileName);
                        return true;
                    }
                }
            }
            return false;
        } catch (final Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Error while hecking for xmls in : " + definitionObj, e);
        }
        return false;
    }

    private String getContextPath(String confLocation) {
        String contextPath = "";
        String downloadLocation = baseDir + File.separator + "dc-crs" + File.separator + "crs-meta-data.conf";
        Properties crawlerProps = new Properties();
        try {
            crawlerProps.load(ApiFactory.getFileAccessAPI().readFile(downloadLocation));
            String checkBuildString = null;
            if (updateType.equalsIgnoreCase("PatchDBUpdate") || updateType.equalsIgnoreCase("MacPatchDBUpdate") || updateType.equalsIgnoreCase("LinuxPatchDBUpdate")
                    || updateType.equalsIgnoreCase("DebianPatchDBUpdate")) {
                checkBuildString = crawlerProps.getProperty("patch_pre_release_check_build");
            } else if (updateType.equalsIgnoreCase("ScriptRepoDBUpdate")) {
                checkBuildString = crawlerProps.getProperty("script_repo_pre_release_check_build");
            } else {
                checkBuildString = crawlerProps.getProperty("pre_release_check_build");
            }
            if (checkBuildString != null && !checkBuildString.trim().equals("")) {
                long checkBuild = Long.parseLong(checkBuildString.trim());
                long currentBuild = Long.parseLong(SyMUtil.getProductProperty("buildnumber").trim());
                if (currentBuild >= checkBuild) {
                    contextPath = crawlerProps.getProperty("pre_release_context_path");
                }
            } else {
                contextPath = null;
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in loading properties from crs-meta-data.conf", e);
        }
        return contextPath;
    }

    /**
     * The inner join drops modules that have no LocalCRSModuleData row. Such a module comes back
     * empty, and checkForCRSUpdates reports FAILED. A query error returns null, with the same
     * result.
     */
    private DataObject getCRSVersionData(final String moduleKeyName) {
        final String sourceMethod = "getCRSVersionData";
        DataObject returnDO = null;
        Criteria criteria = null;
        try {
            final SelectQuery query = new SelectQueryImpl(Table.getTable("CRSModuleVersions"));
            final Join join = new Join("CRSModuleVersions", "LocalCRSModuleData", new String[] { "CRS_MODULE_ID" }, new String[] { "CRS_MODULE_ID" },
                    Join.INNER_JOIN);
            query.addJoin(join);
            criteria = new Criteria(new Column("CRSModuleVersions", "MODULE_NAME"), (Object)moduleKeyName, QueryConstants.EQUAL);
            query.setCriteria(criteria);
            query.addSelectColumn(new Column(null, "*"));
            returnDO = SyMUtil.getPersistence().get(query);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Data obtained from CRSMODULEVERSIONS and LocalCRSModuleData: " + returnDO);
        } catch (final Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod,
                    "Exception while getting data from CRSMODULEVERSIONS and LocalCRSModuleData for module " + moduleKeyName + " : criteria : " + criteria, ex);
        }
        return returnDO;
    }

    /**
     * Skipped under SAS. Writes every LocalCRSModuleData row to dc-crs/metadata-version.xml under
     * xmlsBase. A failure is only logged, so the sync result does not depend on it.
     */
    private void generateLocalCrs() {
        if (CustomerInfoUtil.isSAS()) {
            logger.log(Level.INFO, "skip updating local crs file");
            return;
        }
        String sourceMethod = "generateLocalCrs";
        try {
            DataObject genXml = SyMUtil.getPersistence().get("LocalCRSModuleData", (Criteria) null);
            String filePath = xmlsBase + SEPARATOR + "dc-crs" + SEPARATOR + "metadata-version.xml";
            Do2XmlConverter.transform(genXml, filePath);
            SyMLogger.info(logger, sourceClass, sourceMethod, "Generated Local metadata-version.xml in the path : " + filePath);
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Error in generateLocalCrs - ", e);
        }
    }

    /**
     * Parses the downloaded meta XML and deletes every CRSMetaData row for another module or
     * another schema version. Any row that survives therefore carries this module and schema, and
     * the equality test below holds. The surviving row's columns are copied into crsProp before
     * the test. No surviving row means a schema change; a null schemaVersion or an unreadable file
     * throws to the caller.
     */
    private boolean isSchemaSame(String moduleKeyName, String schemaVersion, Properties crsProp) throws Exception {
        String sourceMethod = "isSchemaSame";
        SyMLogger.info(logger, sourceClass, sourceMethod, "--- Schema Check (Local schema version : " + schemaVersion + " )");
        String baseFolder = (String) crsProp.get("baseFolder");
        String downloadFile = baseDir + SEPARATOR + baseFolder + SEPARATOR + PatchAPIFactoryProvider.getPatchDBSyncApi().getCRSMetaXMLStorePath();
        boolean returnType = false;
        try {
            DataObject data = SyMUtil.convertXMLToDO(downloadFile);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Data downloaded : " + data);
            Criteria delCrt = new Criteria(new Column("CRSMetaData", "CRS_META_DATA_KEY"), moduleKeyName, QueryConstants.NOT_EQUAL);
            data.deleteRows("CRSMetaData", delCrt);
            delCrt = new Criteria(new Column("CRSMetaData", "SCHEMA_VERSION"), schemaVersion, QueryConstants.NOT_EQUAL);
            data.deleteRows("CRSMetaData", delCrt);
            SyMLogger.info(logger, sourceClass, sourceMethod, "Going to compare data : " + data);
            Row crsRow = data.getRow("CRSMetaData");
            if (crsRow == null) {
                SyMLogger.info(logger, sourceClass, sourceMethod, "Schema changed : could not find rows for - " + moduleKeyName);
                return false;
            }
            List columnNames = crsRow.getColumns();
            for (final Iterator iter = columnNames.iterator(); iter.hasNext();) {
                String colName = (String) iter.next();
                crsProp.put(colName, crsRow.get(colName));
            }
            String crsVersion = (String) crsProp.get("SCHEMA_VERSION");
            if (schemaVersion.equals(crsVersion)) {
                returnType = true;
                SyMLogger.info(logger, sourceClass, sourceMethod,
                        "Schema versions Local Version : " + schemaVersion + " & downlaoded Version : " + crsVersion);
                SyMLogger.info(logger, sourceClass, sourceMethod, "Schema versions are same, continue...");
            } else {
                SyMLogger.info(logger, sourceClass, sourceMethod, "Schema different : value in db : " + schemaVersion + " : data downloaded : " + data);
            }
            return returnType;
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Failed create xml and compare CRSMetaData...", e);
            throw e;
        }
    }

    /**
     * Compares the local version with CRS_META_DATA_VERSION from crsProp: 7 and 7 give false,
     * while 5 and 7, or 7 and 5, give true. A missing downloaded version causes a
     * NullPointerException, which is rethrown.
     */
    private boolean isMetaDataUpdated(Long metaDataVersion, Properties crsProp) throws Exception {
        String sourceMethod = "isMetaDataUpdated";
        SyMLogger.info(logger, sourceClass, sourceMethod, "--- MetaData Check (Local metadata version : " + metaDataVersion + " )");
        try {
            Long latestVersionLong = (Long) crsProp.get("CRS_META_DATA_VERSION");
            long latestVersion = latestVersionLong.longValue();
            long metaVersion = metaDataVersion.longValue();
            if (latestVersion == metaVersion) {
                return false;
            }
            SyMLogger.info(logger, sourceClass, sourceMethod,
                    "Metadata version changed Local Version : " + metaDataVersion + " & downlaoded Version : " + latestVersion);
            return true;
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while comparing metadata : " + crsProp, e);
            throw e;
        }
    }

    /**
     * Fetches the definition XML through DBSyncDownloadUtil into baseDir/baseFolder with checksum
     * verification, and diffs it when the error code is 0. Returns null on any download error or
     * exception.
     */
    private DataObject getDefenitionDiff(String relativeDeffURL, String baseFolder, String checksum, String checksumType) {
        String sourceMethod = "getDefenitionDiff";
        DataObject modifiedDefenitions = null;
        SyMLogger.info(logger, sourceClass, sourceMethod, "--- Going to find Defenition Diff...");
        DBSyncDownloadUtil dbSyncDownloadUtil = new DBSyncDownloadUtil();
        try {
            String downloadFile = baseDir + SEPARATOR + baseFolder + SEPARATOR + getNativePath(relativeDeffURL);
            // Used only for types compared against the local file, that is, those missing from the
            // list below.
            String currentFileLocation = xmlsBase + SEPARATOR + getNativePath(relativeDeffURL);
            int errorCode = dbSyncDownloadUtil.getDownloadedFile(downloadFile, relativeDeffURL, checksum, checksumType);
            if (errorCode == 0) {
                ArrayList updateList = new ArrayList();
                // Update types listed here are compared against the DB instead of the local file.
                updateList.add("PatchDBUpdate");
                updateList.add("MacPatchDBUpdate");
                updateList.add("LinuxPatchDBUpdate");
                updateList.add("SoftwareMgmtDBUpdate");
                updateList.add("CISDBUpdate");
                updateList.add("PatchScan");
                updateList.add("ComplianceScan");
                updateList.add("IndependentChecks");
                updateList.add("SCAPProcessor");
                updateList.add("WinSCAPChecks");
                updateList.add("VulScan");
                updateList.add("ServerDetectionChecks");
                updateList.add("MisconfigEngine");
                updateList.add("MacPatchScan");
                updateList.add("LinuxPatchScan");
                updateList.add("ExternalDownloader");
                updateList.add("patch-download-details");
                updateList.add("mac-patch-download-details");
                updateList.add("DS-crawler-details");
                updateList.add("LinuxVulScan");
                updateList.add("DriverDLL");
                updateList.add("drvForceUpdateExe");
                updateList.add("LinuxTaskEngine");
                updateList.add("dcPatchUtilsDll");
                updateList.add("NetworkDeviceScan");
                updateList.add("NetworkDeviceDLLs");
                updateList.add("DCRepoListManager");
                updateList.add("LinuxComplianceScan");
                updateList.add("LinuxComplianceSO");
                updateList.add("TrustAgent");
                if (updateList.contains(updateType)) {
                    modifiedDefenitions = getDiffDO(downloadFile);
                } else {
                    modifiedDefenitions = getDiffDO(downloadFile, currentFileLocation);
                }
                SyMLogger.debug(logger, sourceClass, sourceMethod, "Diff in defenition mete data : " + modifiedDefenitions);
            } else {
                SyMLogger.warning(logger, sourceClass, sourceMethod,
                        "Failed to copy file from downloads folder and save file : " + downloadFile + " : Error code : " + errorCode);
            }
        } catch (final Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Error in getDefenitionDiff - " + relativeDeffURL, e);
        }
        return modifiedDefenitions;
    }

    /**
     * Diffs the current local XML against the downloaded one. If the local file is missing,
     * unreadable or empty, the whole downloaded data is returned, so every row counts as changed.
     * A downloaded file that cannot be parsed causes the exception to be rethrown.
     */
    private DataObject getDiffDO(String downloadFile, String currentFileLocation) throws Exception {
        String sourceMethod = "getDiffDO";
        DataObject modifiedDefenitions = null;
        DataObject data = null;
        try {
            data = SyMUtil.convertXMLToDO(downloadFile);
            SyMLogger.info(logger, sourceClass, sourceMethod, "Going to find Diff of two File Localtions...");
            SyMLogger.info(logger, sourceClass, sourceMethod, "Comparing Files : Downloaded File -> " + downloadFile + " and  Current File -> " + currentFileLocation);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Downloaded data : " + data);
            DataObject currentDefData = null;
            if (new File(currentFileLocation).exists()) {
                try {
                    currentDefData = SyMUtil.convertXMLToDO(currentFileLocation);
                    SyMLogger.debug(logger, sourceClass, sourceMethod, "Existing data : " + currentDefData);
                } catch (Exception exp) {
                    SyMLogger.error(logger, sourceClass, sourceMethod, "Could not create DO from : " + currentFileLocation, exp);
                    currentDefData = null;
                }
            } else {
                SyMLogger.warning(logger, sourceClass, sourceMethod, "Local File does not exist : " + currentFileLocation);
            }
            if (currentDefData != null && !currentDefData.isEmpty()) {
                modifiedDefenitions = currentDefData.diff(data);
                SyMLogger.debug(logger, sourceClass, sourceMethod, "Diff of both files (i.e) ModifiedDefenition DO :" + modifiedDefenitions);
            } else {
                SyMLogger.warning(logger, sourceClass, sourceMethod, "No local xmls found - trying to update complete downloaded data");
                modifiedDefenitions = data;
            }
            return modifiedDefenitions;
        } catch (Exception e) {
            SyMLogger.warning(logger, sourceClass, sourceMethod, "Exception in comparing " + downloadFile + " and " + currentFileLocation);
            SyMLogger.warning(logger, sourceClass, sourceMethod, "Downloaded Data in the " + downloadFile + " is : " + data);
            throw e;
        }
    }

    /**
     * Diffs the DB rows whose DEFINITION_TYPE equals definitionType, sorted by DEFINITION_ID,
     * against the downloaded data. When no such rows exist, the whole download is returned and
     * every row counts as new.
     */
    private DataObject getDiffDO(String downloadFile) throws Exception {
        String sourceMethod = "getDiffDO";
        DataObject modifiedDefenitions = null;
        try {
            DataObject data = SyMUtil.convertXMLToDO(downloadFile);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Downloaded data : " + data);
            DataObject currentDefData = null;
            SelectQuery query = new SelectQueryImpl(Table.getTable("DefinitionMetaData"));
            Column defIdCol = Column.getColumn("DefinitionMetaData", "DEFINITION_ID");
            SortColumn sortCol = new SortColumn(defIdCol, true);
            query.addSortColumn(sortCol);
            Column col = Column.getColumn("DefinitionMetaData", "DEFINITION_TYPE");
            Criteria criteria = new Criteria(col, Integer.valueOf(definitionType), QueryConstants.EQUAL, false);
            query.setCriteria(criteria);
            query.addSelectColumn(new Column(null, "*"));
            currentDefData = SyMUtil.getPersistence().get(query);
            if (currentDefData != null && !currentDefData.isEmpty()) {
                SyMLogger.debug(logger, sourceClass, sourceMethod, "Existing data in DB: " + currentDefData);
                modifiedDefenitions = currentDefData.diff(data);
                SyMLogger.debug(logger, sourceClass, sourceMethod, "modifiedDefenitions :" + modifiedDefenitions);
            } else {
                SyMLogger.warning(logger, sourceClass, sourceMethod,
                        "Data does not exist for patch details in DefinitionMetada - trying to update complete downloaded data");
                modifiedDefenitions = data;
            }
            return modifiedDefenitions;
        } catch (Exception e) {
            SyMLogger.warning(logger, sourceClass, sourceMethod, "Exception in comparing " + downloadFile + " and patch-details in DefinitionMetadata");
            throw e;
        }
    }

    /**
     * ScriptTemplate counterpart of getDiffDO(String) that diffs all ScriptTemplate rows.
     * updateXMLToDB uses it only for ScriptRepoDBUpdate under SAS.
     */
    private DataObject getScriptDiffDO(String downloadFile) throws Exception {
        String sourceMethod = "getDiffDO";
        DataObject modifiedDefenitions = null;
        try {
            DataObject data = SyMUtil.convertXMLToDO(downloadFile);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Downloaded data : " + data);
            DataObject currentDefData = null;
            SelectQuery query = new SelectQueryImpl(Table.getTable("ScriptTemplate"));
            Column scriptID = Column.getColumn("ScriptTemplate", "SCRIPT_TEMPLATE_ID");
            SortColumn sortCol = new SortColumn(scriptID, true);
            query.addSortColumn(sortCol);
            query.addSelectColumn(new Column(null, "*"));
            currentDefData = SyMUtil.getPersistence().get(query);
            if (currentDefData != null && !currentDefData.isEmpty()) {
                SyMLogger.debug(logger, sourceClass, sourceMethod, "Existing data in DB: " + currentDefData);
                modifiedDefenitions = currentDefData.diff(data);
                SyMLogger.debug(logger, sourceClass, sourceMethod, "modifiedDefenitions :" + modifiedDefenitions);
            } else {
                SyMLogger.warning(logger, sourceClass, sourceMethod,
                        "Data does not exist for scipt template  in DB - trying to update complete downloaded data");
                modifiedDefenitions = data;
            }
            return modifiedDefenitions;
        } catch (Exception e) {
            SyMLogger.warning(logger, sourceClass, sourceMethod, "Exception in comparing " + downloadFile + " and script-details in DB");
            throw e;
        }
    }

    /**
     * Fetches every changed DefinitionMetaData file into baseDir/baseFolder and gathers the files
     * of deleted definitions. Returns null for an empty diff, and Properties with downloadStatus
     * -1 at the first failed file. Otherwise it returns downloadStatus 0 with downloadList,
     * modifiedDef and deleteList. Rows whose download is skipped are still added to downloadList,
     * and each apply method decides whether to copy them.
     */
    private Properties downloadXMLs(DataObject modifiedDef,String baseFolder) throws Exception {
        DBSyncDownloadUtil dbSyncDownloadUtil = new DBSyncDownloadUtil();
        PatchDBSyncApi patchDBSyncApi = PatchAPIFactoryProvider.getPatchDBSyncApi();
        String sourceMethod = "downloadXMLs";
        Properties returnProps = null;
        TestEnvSync testEnvSync;

        SyMLogger.info(logger,sourceClass,sourceMethod,"--- Copying Module related xmls/sqls...");

        try {
            List opList = modifiedDef.getOperations();
            int noDefRows = modifiedDef.size("DefinitionMetaData");
            // Both conditions must hold to return early, so a diff with only delete operations
            // still runs and fills deleteList.
            if(opList.isEmpty() && noDefRows < 1) {
                SyMLogger.info(logger,sourceClass,sourceMethod,"The data object is empty : no rows/operations - "+modifiedDef);
                return returnProps;
            }
            ArrayList downloadedXML = new ArrayList();
            ArrayList deleteList = new ArrayList();
            if(noDefRows > 0) {
                int noOfDownloads = 0;
                Iterator iter = modifiedDef.getRows("DefinitionMetaData");
                while(iter.hasNext()) {
                    testEnvSync = new TestEnvSync();
                    // Computed before the counter moves, so four rows report 0, 25, 50 and 75,
                    // then 100 after the loop.
                    int downloadStatus = (noOfDownloads*100)/noDefRows;
                    Row defRow = (Row)iter.next();

                    Long def_Id = (Long)defRow.get("DEFINITION_ID");
                    String defenitionFilePath = (String)defRow.get("DEFINITION_FILE_PATH");

                    // Test environment sync works on the previous version of the definition files
                    if(TestEnvSync.isTestEnvSync()) {
                        SyMLogger.info(logger,sourceClass,sourceMethod,"original definition file path : "+defenitionFilePath);
                        defenitionFilePath = testEnvSync.previousVersionFiles(defenitionFilePath);
                        defRow.set("DEFINITION_FILE_PATH",defenitionFilePath);
                        modifiedDef.updateRow(defRow);
                    }

                    String defenitionFileName = (String)defRow.get("DEFINITION_FILE_NAME");
                    String definitionName = (String)defRow.get("DEFINITION_NAME");

                    String checksum = (String)defRow.get("CHECKSUM");
                    String checksumType = (String)defRow.get("CHECKSUM_TYPE");

                    // The download URL joins the CRS base URL, the row's file path and the file
                    // name with slashes.
                    String baseURL = patchDBSyncApi.getCRSBaseUrl();
                    String downloadUrl = baseURL + "/" +defenitionFilePath + "/"+ defenitionFileName;
                    try {
                        String relativeLocation = defenitionFilePath +"/"+defenitionFileName; //No I18N
                        String relativePathDL = getNativePath(defenitionFilePath +"/"+defenitionFileName); //No I18N
                        String downloadFile = baseDir + SEPARATOR+ baseFolder + SEPARATOR+ relativePathDL;
                        int errorCode;
                        // Test environments fetch straight from CRS, verifying the row's checksum.
                        // Scan types under direct download skip fetching entirely. Other types go
                        // through DBSyncDownloadUtil unless they are in the direct-download skip
                        // list below.
                        if (TestEnvSync.isTestEnvSync()) {
                            SyMLogger.info(logger,sourceClass,sourceMethod,"going to download " +downloadFile);
                            errorCode = download(downloadUrl, downloadFile, checksum, checksumType);
                        } else if ((updateType.equals("MacPatchScan") || updateType.equals("PatchScan") || updateType.equals("LinuxPatchScan") || updateType.equals("VulScan") || updateType.equals("ComplianceScan") || updateType.equals("LinuxComplianceScan") || updateType.equals("LinuxVulScan") || updateType.equals("NetworkDeviceScan")) && PatchUtil.getInstance().isDSDirectDownloadEnabled()) {
                            errorCode = 0;
                        } else {
                            // The first group matches substrings of updateType with contains; the
                            // last three need exact names.
                            if (PatchUtil.getInstance().isDSDirectDownloadEnabled() && (updateType.contains("patch-download-details") || updateType.contains("mac-patch-download-details") || updateType.contains("DS-crawler-details") || updateType.contains("DCRepoListManager") || updateType.contains("MisconfigEngine") || updateType.contains("LinuxTaskEngine") || updateType.contains("ServerDetectionChecks") || updateType.contains("DriverDLL") || updateType.contains("drvForceUpdateExe") || updateType.contains("dcPatchUtilsDll") || updateType.contains("WinSCAPChecks") || updateType.contains("SCAPProcessor") || updateType.equals("IndependentChecks") || updateType.equals("LinuxComplianceSO") || updateType.equals("TrustAgent"))) {
                                logger.log(Level.INFO, "Skip download of direct download files");
                                errorCode = 0;
                            } else {
                                errorCode = dbSyncDownloadUtil.getDownloadedFile(downloadFile, relativeLocation, checksum, checksumType);
                            }
                        }

                        // A failed file stops the loop at once. For any file other than
                        // ExternalDownloadTool.zip, the failure is recorded as a crawler parameter
                        // chosen by whether the name contains .7z or .zip, or .sql. Failures for
                        // other extensions are not recorded.
                        if(errorCode != 0){
                            SyMLogger.warning(logger,sourceClass,sourceMethod,"copy failed of the file : "+ relativePathDL +"with the Error code : "+errorCode+" : "+defRow);
                            if(!"ExternalDownloadTool.zip".equals(defenitionFileName)) {
                                if (defenitionFileName.contains(".7z") || defenitionFileName.contains(".zip")) {
                                    logger.log(Level.WARNING, "Zip DOWNLOAD_ERROR");
                                    DBCrawlerSyncUtil.updateStaticCrawlerParam("ZIP_DOWNLOAD_FAILED_FILE", defenitionFileName);
                                    DBCrawlerSyncUtil.updateStaticCrawlerParam("LAST_DOWNLOAD_FAILED_CRS_URL", "ZIP_DOWNLOAD_FAILED_FILE-" + defenitionFileName);
                                } else if (defenitionFileName.contains(".sql")) {
                                    logger.log(Level.WARNING, "SQL DOWNLOAD_ERROR");
                                    DBCrawlerSyncUtil.updateStaticCrawlerParam("SQL_DOWNLOAD_FAILED_FILE", defenitionFileName);
                                    DBCrawlerSyncUtil.updateStaticCrawlerParam("LAST_DOWNLOAD_FAILED_CRS_URL", "SQL_DOWNLOAD_FAILED_FILE-" + defenitionFileName);
                                }
                            }
                            returnProps = new Properties();
                            returnProps.put("downloadStatus",-1); // Error
                            return returnProps;
                        }

                        // Test environment sync stores the checksum of the previous version file
                        if(TestEnvSync.isTestEnvSync()) {
                            SyMLogger.info(logger,sourceClass,sourceMethod,"original checksum : "+checksum);
                            checksum = testEnvSync.generateOldChecksumValue(downloadFile);
                            defRow.set("CHECKSUM", checksum);
                            modifiedDef.updateRow(defRow);
                        }

                        // Each entry carries the id, the names and the native relative path that
                        // the apply methods use to find the downloaded file.
                        SyMLogger.info(logger,sourceClass,sourceMethod,"Copied file : " + downloadFile);
                        Properties defenitionProp = new Properties();
                        defenitionProp.put("DEFINITION_ID", def_Id);
                        defenitionProp.put("relativeLocation", relativePathDL);
                        defenitionProp.put("DEFINITION_NAME", definitionName);
                        defenitionProp.put("DEFINITION_FILE_NAME", defenitionFileName);
                        downloadedXML.add(defenitionProp);
                    } catch (Exception ex) {
                        SyMLogger.error(logger,sourceClass,sourceMethod,"Failed while processing : "+ defRow , ex);
                        throw ex;
                    }
                    noOfDownloads++;
                    sendDownloadStat(downloadStatus);
                }
                sendDownloadStat(100);
            }
            try {
                if(!opList.isEmpty()){
                    SyMLogger.info(logger,sourceClass,sourceMethod,"Checking for any file removal...");
                    Iterator iter = opList.iterator();
                    while(iter.hasNext()){
                        ActionInfo info = (ActionInfo)iter.next();
                        try {
                            // 3 is the delete operation
                            if(info.getOperation() == 3) {
                                // Deleted definitions map to their files under xmlsBase. The
                                // actual deletion waits until the apply step succeeds in
                                // synchorinizeModule or synchronizeDiffDetails.
                                Row delRow = info.getValue();
                                String reFilLoc = (String)delRow.get("DEFINITION_FILE_PATH");
                                String filNam = (String)delRow.get("DEFINITION_FILE_NAME");
                                String delFile = xmlsBase + SEPARATOR+ getNativePath(reFilLoc +"/"+filNam);
                                deleteList.add(delFile);
                                SyMLogger.info(logger,sourceClass,sourceMethod,delFile + " will be deleted...");
                            }
                        } catch(Exception dx) {
                            SyMLogger.error(logger,sourceClass,sourceMethod,"Deletion failed for - "+info, dx);
                        }
                    }
                }
            } catch(Exception dxe) {
                SyMLogger.error(logger,sourceClass,sourceMethod,"Exception in deleting removed def - "+opList, dxe);
            }
            returnProps = new Properties();
            returnProps.put("downloadStatus",0); // Success
            returnProps.put("downloadList",downloadedXML);
            returnProps.put("modifiedDef",modifiedDef);
            returnProps.put("deleteList",deleteList);
            return returnProps;
        } catch (Exception e) {
            SyMLogger.error(logger,sourceClass,sourceMethod,"Exception in downloadXMLs : "+ modifiedDef , e);
            throw e;
        }
    }

    /**
     * Dumps each downloaded SQL file into the database. Then, in one transaction, it merges the
     * definitions, updates the module version, and copies the files and the definition XML into
     * xmlsBase. The dumps run before and outside that transaction, so a rollback does not undo
     * them. sql_sync_inprogress is true for the whole run and is reset in finally.
     */
    private boolean updateSQLToDB(Properties downloadProps)  throws Exception {
        boolean returnType = false;
        String sourceMethod = "updateSQLToDB";
        boolean fileCopyStarted = false;
        ArrayList downloadedXML = (ArrayList)downloadProps.get("downloadList");
        String baseFolder = (String)downloadProps.get("baseFolder");
        int listLength = downloadedXML.size();
        String remarksArg = null;
        try {
            DBCrawlerSyncUtil.updateStaticCrawlerParam("sql_sync_inprogress", "true");

            SyMLogger.info(logger,sourceClass,sourceMethod,"Updating " + listLength + " module related SQLs");
            for(int count=0;count<listLength;count++){
                Properties defProps = (Properties)downloadedXML.get(count);
                // The dump reads from the SyncModule temp folder, while the copies below read from
                // baseFolder. Both refer to the same downloads only when baseFolder is that temp
                // folder.
                String dlXmlLocation = baseDir + SEPARATOR + SyncModule.getInstance().getTempFolder() + SEPARATOR + (String) defProps.get("relativeLocation");
                String existingXmlLoc = xmlsBase + SEPARATOR + (String) defProps.get("relativeLocation");

                String defintionName = (String) defProps.get("DEFINITION_NAME");
                String defName = "";
                // Each known definition name sends its own status code and remarks key; for
                // example, avsecure sends 57 with SYNC_DEF_UPDATE. Any other name sends nothing
                // and skips the remarks updates.
                if (defintionName.equals("mssecure")) {
                    sendStatus(55);
                    defName = "SYNC_SECURE_UPDATE";
                } else if (defintionName.equals("msnonsecure")) {
                    sendStatus(56);
                    defName = "SYNC_NON_SECURE_UPDATE";
                } else if (defintionName.equals("tusecure")) {
                    sendStatus(58);
                    defName = "SYNC_TU";
                } else if (defintionName.equals("avsecure")) {
                    sendStatus(57);
                    defName = "SYNC_DEF_UPDATE";
                } else if(defintionName.equals("macsecure")){
                    sendStatus(59);
                    defName = "SYNC_MAC_UPDATE";
                } else if(defintionName.equals("spsecure")){
                    sendStatus(60);
                    defName = "SYNC_SP_UPDATE";
                } else if (defintionName.equals("linuxsecure")) {
                    sendStatus(61);
                    defName = "SYNC_LINUX_UPDATE";
                } else if (defintionName.equals("debiansecure")) {
                    sendStatus(62);
                    defName = "SYNC_DEBIAN_UPDATE";
                }
                    // Completed is written only after populateSql returns. An exception skips it
                    // and leaves the entry marked In progress.
                    if(!defName.equalsIgnoreCase("")){
                        PatchUtil patchUtil =  PatchUtil.getInstance();
                        patchUtil.updateVulDBRemarksToFail();
                        patchUtil =  PatchUtil.getInstance();
                        // For updating the hashTable to get the real-time status.
                        patchUtil.addOrUpdateVulDBRemarksHash(defName, "In progress");
                    }

                    populateSql(new File(dlXmlLocation));

                    if(!defName.equalsIgnoreCase("")){
                        PatchUtil patchUtil =  PatchUtil.getInstance();
                        // For updating the hashTable to get the real-time status.
                        patchUtil.addOrUpdateVulDBRemarksHash(defName, "Completed");
                    }

                SyMLogger.info(logger,sourceClass,sourceMethod,"Updated - " + dlXmlLocation);
            }

            try {
                SyMUtil.getUserTransaction().begin();

                DataObject defData = (DataObject)downloadProps.get("modifiedDef");

                SyMLogger.info(logger,sourceClass,sourceMethod,"Updating defenition data : "+defData);
                SyMUtil.getPersistence().update(defData);

                Long metaDataVer = (Long) downloadProps.get("metaDataVersion");

                Long metaDataId = (Long) downloadProps.get("metaDataId");
                SyMLogger.info(logger,sourceClass,sourceMethod,"Updating new crs version to LocalCRSModuleData : "+metaDataVer);
                UpdateQuery upQr = new UpdateQueryImpl("LocalCRSModuleData");
                Criteria crsCrt = new Criteria(new Column("LocalCRSModuleData", "CRS_MODULE_ID"), metaDataId, QueryConstants.EQUAL);
                upQr.setCriteria(crsCrt);
                upQr.setUpdateColumn("CRS_MODULE_VERSION", metaDataVer);
                SyMUtil.getPersistence().update(upQr);

                SyMLogger.info(logger,sourceClass,sourceMethod,"Going to move the new files to permanent location...");
                fileCopyStarted = true;

                for(int count=0;count<listLength;count++){

                    Properties defProps = (Properties)downloadedXML.get(count);

                    // Files move from baseDir/baseFolder into the same relative path under
                    // xmlsBase, where isAnyFileMissing and getDiffDO look for them later.
                    String dlXmlLocation = baseDir + SEPARATOR+ baseFolder + SEPARATOR+ (String) defProps.get("relativeLocation");
                    String existingXmlLoc = xmlsBase + SEPARATOR+ (String) defProps.get("relativeLocation");

                    if(!FileAccessUtil.copyFile(dlXmlLocation, existingXmlLoc)) {
                        throw new Exception("Error in updateXMLToDB : Cannot move the file : "+dlXmlLocation);
                    }
                }

                String defRelLocation = (String)downloadProps.get("defRelLocation");
                String dlXmlLocation = baseDir + SEPARATOR + baseFolder + SEPARATOR + defRelLocation;
                String existingXmlLoc = xmlsBase + SEPARATOR + defRelLocation;

                if (!FileAccessUtil.copyFile(dlXmlLocation, existingXmlLoc)) {
                    throw new Exception("Error in updateXMLToDB : Cannot move defenition file : "+dlXmlLocation);
                }
                SyMUtil.getUserTransaction().commit();
                returnType = true;
            } catch (Exception ex) {
                // A failure inside the transaction rolls it back without rethrowing, so the method
                // returns false. Failures from the SQL dumps reach the outer handlers instead.
                SyMLogger.error(logger,sourceClass,sourceMethod,"Caught exception while updating xmls : Rolling back xmls to DB",ex);
                try {
                    SyMUtil.getUserTransaction().rollback();
                    if(fileCopyStarted) {
                        SyMLogger.info(logger,sourceClass,sourceMethod,"Reverting copied files...");
                    }
                } catch (Exception e) {
                    SyMLogger.error(logger,sourceClass,sourceMethod,"SystemException while rolling back.", e);
                }
            }
        } catch (BatchUpdateException exp) {
            // Every dump failure sets SQL_DUMB_FAILED and LAST_DOWNLOAD_FAILED_CRS_URL. Outside
            // SAS, a BatchUpdateException with a message also stores an error key with that
            // message as its argument, and an SQLException stores the key with an empty argument.
            // Other exceptions set only the flags.
            SyMLogger.error(logger,sourceClass,sourceMethod,"Caught exception while updating sqls to DB"+downloadedXML, exp);
            DBCrawlerSyncUtil.updateStaticCrawlerParam("SQL_DUMB_FAILED","true");
            DBCrawlerSyncUtil.updateStaticCrawlerParam("LAST_DOWNLOAD_FAILED_CRS_URL", "SQL_DUMB_FAILED");
            remarksArg = exp.getMessage();
            if(  !CustomerInfoUtil.isSAS() && remarksArg != null ){
                addToModuleSyncResult("LAST_DB_UPDATE_ERROR_MSG_KEY", "dc.patch.updatedb.dump_failed_of_sql_server");
                addToModuleSyncResult("LAST_DB_UPDATE_ERROR_MSG_ARGS", remarksArg);
            }
        } catch (SQLException exp) {
            SyMLogger.error(logger,sourceClass,sourceMethod,"Caught exception while updating sqls to DB"+downloadedXML, exp);
            DBCrawlerSyncUtil.updateStaticCrawlerParam("SQL_DUMB_FAILED","true");
            DBCrawlerSyncUtil.updateStaticCrawlerParam("LAST_DOWNLOAD_FAILED_CRS_URL", "SQL_DUMB_FAILED");
            if(!CustomerInfoUtil.isSAS()) {
                addToModuleSyncResult("LAST_DB_UPDATE_ERROR_MSG_KEY", "dc.patch.updatedb.dump_failed_of_sql_server");
                addToModuleSyncResult("LAST_DB_UPDATE_ERROR_MSG_ARGS","");
            }
        } catch (Exception exp) {
            SyMLogger.error(logger,sourceClass,sourceMethod,"Caught exception while updating sqls to DB"+downloadedXML, exp);
            DBCrawlerSyncUtil.updateStaticCrawlerParam("SQL_DUMB_FAILED","true");
            DBCrawlerSyncUtil.updateStaticCrawlerParam("LAST_DOWNLOAD_FAILED_CRS_URL", "SQL_DUMB_FAILED");
        } finally {
            DBCrawlerSyncUtil.updateStaticCrawlerParam("sql_sync_inprogress", "false");
        }
        return returnType;
    }

    /**
     * Merges XML definition data inside one transaction: first the changed DefinitionMetaData
     * rows, then each downloaded file's diff against its current copy in xmlsBase, then the module
     * version. After commit the files and the definition XML are copied into xmlsBase. A copy
     * failure at that stage returns false, although the DB changes are already committed.
     */
    private boolean updateXMLToDB(Properties downloadProps) throws Exception {
        String sourceMethod = "updateXMLToDB";
        boolean returnType = false;
        boolean fileCopyStarted = false;

        ArrayList downloadedXML = (ArrayList) downloadProps.get("downloadList");
        int listLength = downloadedXML.size();
        String baseFolder = (String) downloadProps.get("baseFolder");
        SyMLogger.info(logger, sourceClass, sourceMethod, "--- Updating downloaded XML's to DataBase...");
        try {
            SyMLogger.info(logger, sourceClass, sourceMethod, "Starting Transaction...");
            SyMUtil.getUserTransaction().begin();

            //Updating Defenition Data
            DataObject defData = (DataObject) downloadProps.get("modifiedDef");
            SyMLogger.info(logger, sourceClass, sourceMethod, "Updating Defenition Data ");
            DataAccess.update(defData);

            //Updating all the modules downloaded
            SyMLogger.info(logger, sourceClass, sourceMethod, "Updating (" + listLength + " ) module related xmls");
            for (int count = 0; count < listLength; count++) {
                Properties defProps = (Properties) downloadedXML.get(count);
                String dlXmlLocation = baseDir + SEPARATOR + baseFolder + SEPARATOR + (String) defProps.get("relativeLocation");//Downloaded location
                String existingXmlLoc = xmlsBase + SEPARATOR + (String) defProps.get("relativeLocation");//Actual Location
                
                DataObject diffDO = null;
                // Under SAS the script repository is diffed against the ScriptTemplate table
                // instead of the local file. The method then returns right after commit without
                // copying files.
                if (updateType.equalsIgnoreCase("ScriptRepoDBUpdate") && CustomerInfoUtil.isSAS()) {
                    diffDO = getScriptDiffDO(dlXmlLocation);
                }
                else {
                    diffDO = getDiffDO(dlXmlLocation, existingXmlLoc);
                }

                SyMUtil.getPersistence().get("DefinitionMetaData", (Criteria) null);
                SyMLogger.debug(logger, sourceClass, sourceMethod, "DiffDO Data : " + diffDO);
                // Every file's diff is applied in the same transaction, so one bad file rolls back
                // all files and the definition rows.
                DataAccess.update(diffDO);
                SyMLogger.info(logger, sourceClass, sourceMethod, "Updated ( " + dlXmlLocation + " ) in transaction");
            }

            //Updating Currently downloadedVersion in DB
            Long metaDataVer = (Long) downloadProps.get("metaDataVersion");
            Long metaDataId = (Long) downloadProps.get("metaDataId");
            SyMLogger.info(logger, sourceClass, sourceMethod, "Updating new CRSVesionData to LocalCRSModuleData : " + metaDataVer);
            UpdateQuery upQr = new UpdateQueryImpl("LocalCRSModuleData");
            Criteria crsCrt = new Criteria(new Column("LocalCRSModuleData", "CRS_MODULE_ID"), metaDataId, QueryConstants.EQUAL);
            upQr.setCriteria(crsCrt);
            upQr.setUpdateColumn("CRS_MODULE_VERSION", metaDataVer);
            DataAccess.update(upQr);
            SyMUtil.getUserTransaction().commit();
            if (updateType.equalsIgnoreCase("ScriptRepoDBUpdate") && CustomerInfoUtil.isSAS()) {
                return true;
            }
            SyMLogger.info(logger, sourceClass, sourceMethod, "Transaction Ends.... Going to move the temp files to Permanent location...");

            fileCopyStarted = true;

            for (int count = 0; count < listLength; count++) {
                Properties defProps = (Properties) downloadedXML.get(count);
                String dlXmlLocation = baseDir + SEPARATOR + baseFolder + SEPARATOR + (String) defProps.get("relativeLocation");//Downloaded location
                String existingXmlLoc = xmlsBase + SEPARATOR + (String) defProps.get("relativeLocation");//Actual Location

                if (!FileAccessUtil.copyFile(dlXmlLocation, existingXmlLoc)) {
                    throw new Exception("Error in updateXMLToDB : Cannot Move the file to Permanent Location : " + dlXmlLocation);
                }
            }
            //Copying the definition file to its permanent location
            String defRelLocation = (String) downloadProps.get("defRelLocation");
            String dlXmlLocation = baseDir + SEPARATOR + baseFolder + SEPARATOR + defRelLocation;
            String existingXmlLoc = xmlsBase + SEPARATOR + defRelLocation;
            
            if (!FileAccessUtil.copyFile(dlXmlLocation, existingXmlLoc)) {
                throw new Exception("Error in updateXMLToDB : Cannot move Defenition file to Permanent Location : " + dlXmlLocation);
            }
            returnType = true;
        } catch (Exception exp) {
            //Rollingback transaction which ideally updates all the modules
            SyMLogger.error(logger, sourceClass, sourceMethod, "Caught exception while updating xmls : Rolling back" + downloadedXML, exp);
            try {
                SyMUtil.getUserTransaction().rollback();
                if (fileCopyStarted) {
                    SyMLogger.info(logger, sourceClass, sourceMethod, "Reverting copied files...");

                }

            } catch (Exception e) {
                SyMLogger.error(logger, sourceClass, sourceMethod, "SystemException while rolling back.", e);
            }
        }
        return returnType;
    }

    /**
     * Only forward slashes are replaced. Where the separator is a backslash, a/b/c.xml becomes
     * a\b\c.xml; elsewhere the path stays unchanged.
     */
    private String getNativePath(String urlPath) {
        String sourceMethod = "getNativePath";
        String nativePath = urlPath.replace('/', File.separatorChar);
        SyMLogger.debug(logger, sourceClass, sourceMethod, "File path : " + nativePath);
        return nativePath;
    }

    /**
     * Removes baseDir/baseFolder after a sync, with commons-io FileUtils under SAS and through the
     * file access API otherwise. Failures are logged and swallowed.
     */
    public void deleteTempFolder(String baseFolder) {
        String sourceMethod = "deleteTempFolder";
        String removeDir = baseDir + SEPARATOR + baseFolder;
        SyMLogger.debug(logger, sourceClass, sourceMethod, "Deleting temp folder : " + removeDir);
        try {
            if (CustomerInfoUtil.isSAS()) {
                FileUtils.deleteDirectory(new File(removeDir));
            }
            else {
                ApiFactory.getFileAccessAPI().deleteDirectory(removeDir);
            }            
        } catch (Exception ep) {
            SyMLogger.warning(logger, sourceClass, sourceMethod, "Failed to remove the temp xml files...");
        }
    }

    /**
     * Removes dc-crs/definitiondata/patchdata under xmlsBase, so initSynchHnd must have set
     * xmlsBase first. Failures are only logged.
     */
    public void deletePatchDataFolder() {
        String sourceMethod = "deletePatchDataFolder";
        String patchDataFolder = xmlsBase + SEPARATOR + "dc-crs" + SEPARATOR + "definitiondata" + SEPARATOR + "patchdata";

        SyMLogger.info(logger, sourceClass, sourceMethod, "Deleting patch data folder : " + patchDataFolder);
        try {
            ApiFactory.getFileAccessAPI().deleteDirectory(patchDataFolder);
        } catch (Exception ep) {
            SyMLogger.warning(logger, sourceClass, sourceMethod, "Failed to remove the Patch sql files...");
        }
    }

    /**
     * Fetches a file from CRS through the patch DB sync API, passing this handler and the checksum
     * to verify. downloadXMLs uses it only in test environments.
     */
    private int download(String url, String fileName, Properties formData, String checksum, String checksumType) {
        return PatchAPIFactoryProvider.getPatchDBSyncApi().downloadFileFromCRS(url, fileName, formData, this, checksum, checksumType);
    }

    private int download(String url, String fileName, String checksum, String checksumType) {               
        return download(url, fileName, null, checksum, checksumType);
    }

    /**
     * Deletes CrawlerParams rows whose PARAM_NAME equals paramKey. Errors are printed and
     * swallowed.
     */
    public static void deleteCrawlerParameter(String paramKey) {
        try {
            Column col = Column.getColumn("CrawlerParams", "PARAM_NAME");
            Criteria criteria = new Criteria(col, paramKey, QueryConstants.EQUAL);
            DataAccess.delete(criteria);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Resets the software data. CRS_MODULE_ID up to 2 gets version 0, which isMetaDataUpdated
     * treats as changed for any downloaded version except 0. Definition types 0 and 1 are deleted,
     * and so are the rows with a non-null id in the four software tables. The swdata folders and
     * their XMLs in definitiondata 1.3 and 1.4 are removed. Exceptions propagate.
     */
    public void resetCrawlerData() throws Exception {
        UpdateQuery update = new UpdateQueryImpl("LocalCRSModuleData");
        Criteria c = new Criteria(new Column("LocalCRSModuleData", "CRS_MODULE_ID"), new Long(2), QueryConstants.LESS_EQUAL);
        update.setCriteria(c);
        update.setUpdateColumn("CRS_MODULE_VERSION", 0l);

        SyMUtil.getPersistence().update(update);

        
        Criteria defCrt = new Criteria(new Column("DefinitionMetaData", "DEFINITION_TYPE"),new Long[]{0l,1l},QueryConstants.IN);
        SyMUtil.getPersistence().delete(defCrt);

        Criteria appLocationCrit = new Criteria(Column.getColumn("AppLocation", "APP_LOCATION_ID"), null, QueryConstants.NOT_EQUAL);
        SyMUtil.getPersistence().delete(appLocationCrit);
        
        Criteria macUninstallFilesCrit = new Criteria(Column.getColumn("MacSWUninstallFiles", "UNINSTALL_FILE_ID"), null, QueryConstants.NOT_EQUAL);
        SyMUtil.getPersistence().delete(macUninstallFilesCrit);

        Criteria preAppDefn = new Criteria(Column.getColumn("PreAppDefinitionDetails", "PRE_APP_DEFINITION_ID"), null, QueryConstants.NOT_EQUAL);
        SyMUtil.getPersistence().delete(preAppDefn);

        Criteria detectionRules = new Criteria(Column.getColumn("SWDetectionRules", "SW_DETECTION_ID"), null, QueryConstants.NOT_EQUAL);
        SyMUtil.getPersistence().delete(detectionRules);
        
        String sysBaseDir = System.getProperty("server.home");
        String definitionDataFolder = sysBaseDir + SEPARATOR + "conf" + SEPARATOR + "CRSData" + SEPARATOR + "dc-crs" + SEPARATOR + "definitiondata" + SEPARATOR + "1.3";
        File file = new File(definitionDataFolder);
        String[] fileArray = file.list();
        if (fileArray != null) {
            for (String filename : fileArray) {
                if ("swdata".equalsIgnoreCase(filename) || "software-details.xml".equalsIgnoreCase(filename)) {
                    String absName = definitionDataFolder + SEPARATOR + filename;
                    if (ApiFactory.getFileAccessAPI().isDirectory(absName)) {
                        ApiFactory.getFileAccessAPI().deleteDirectory(absName);
                    }
                    else {
                        ApiFactory.getFileAccessAPI().deleteFile(absName);
                    }
                }
            }
        }
        
        definitionDataFolder = sysBaseDir + SEPARATOR + "conf" + SEPARATOR + "CRSData" + SEPARATOR + "dc-crs" + SEPARATOR + "definitiondata" + SEPARATOR + "1.4";
        File pacFile = new File(definitionDataFolder);
        String[] pacFileArray = pacFile.list();
        if (pacFileArray != null) {
            for (String filename : pacFileArray) {
                if ("swdata".equalsIgnoreCase(filename) || "software-package.xml".equalsIgnoreCase(filename)) {
                    String absName = definitionDataFolder + SEPARATOR + filename;
                    if (ApiFactory.getFileAccessAPI().isDirectory(absName)) {
                        ApiFactory.getFileAccessAPI().deleteDirectory(absName);
                    }
                    else {
                        ApiFactory.getFileAccessAPI().deleteFile(absName);
                    }
                }
            }
        }
    }

    /**
     * Script repository counterpart of resetCrawlerData. Versions of CRS_MODULE_ID up to 7 become
     * 0, and definition type 6 and the ScriptTemplate rows with a non-null id are deleted.
     * Scriptrepo content in definitiondata 1.1 is removed. The id range also covers modules 1 and
     * 2, which resetCrawlerData resets.
     */
    public void resetScriptRepoData() throws Exception {
        UpdateQuery update = new UpdateQueryImpl("LocalCRSModuleData");
        Criteria c = new Criteria(new Column("LocalCRSModuleData", "CRS_MODULE_ID"), new Long(7), QueryConstants.LESS_EQUAL);
        update.setCriteria(c);
        update.setUpdateColumn("CRS_MODULE_VERSION", 0l);

        SyMUtil.getPersistence().update(update);
                
        Criteria defCrt = new Criteria(new Column("DefinitionMetaData", "DEFINITION_TYPE"), 6l, QueryConstants.EQUAL);
        SyMUtil.getPersistence().delete(defCrt);

        Criteria scriptRepoCrit = new Criteria(Column.getColumn("ScriptTemplate", "SCRIPT_TEMPLATE_ID"), null, QueryConstants.NOT_EQUAL);
        SyMUtil.getPersistence().delete(scriptRepoCrit);
        
        String sysBaseDir = System.getProperty("server.home");
        String definitionDataFolder = sysBaseDir + SEPARATOR + "conf" + SEPARATOR + "CRSData" + SEPARATOR + "dc-crs" + SEPARATOR + "definitiondata" + SEPARATOR + "1.1";
        File file = new File(definitionDataFolder);
        String[] fileArray = file.list();
        if (fileArray != null) {
            for (String filename : fileArray) {
                if ("scriptrepo".equalsIgnoreCase(filename) || "script-repository.xml".equalsIgnoreCase(filename)) {
                    String absName = definitionDataFolder + SEPARATOR + filename;
                    if (ApiFactory.getFileAccessAPI().isDirectory(absName)) {
                        ApiFactory.getFileAccessAPI().deleteDirectory(absName);
                    }
                    else {
                        ApiFactory.getFileAccessAPI().deleteFile(absName);
                    }
                }
            }
        }
    }

    /**
     * Decrypts and unpacks one downloaded SQL file into the SyncModule downloads folder, then
     * dumps it. For a file x.sql the intermediates are x.sql_decrypted and x.sql_decrypted.sql,
     * and both are deleted only after a successful dump. The folder delete in finally succeeds
     * only on an empty folder, so a failed dump leaves the folder and its files behind.
     */
    private void populateSql(File encryptedFile) throws Exception {
        File tempDir = new File(SyncModule.getInstance().getDownloadsFolder());
        tempDir.mkdir();
        String decryptedFile = SyncModule.getInstance().getDownloadsFolder() + File.separator + encryptedFile.getName() + "_decrypted";
        FileInputStream fis = null;
        // When the downloads folder cannot be created, the method logs and returns without dumping
        // and without raising.
        if (tempDir.exists() && tempDir.isDirectory()) {
            try {
                fis = new FileInputStream(encryptedFile);
                String outFile = SyncModule.getInstance().getDownloadsFolder() + File.separator + encryptedFile.getName() + "_decrypted.sql";
                populateSql(fis, decryptedFile, outFile, null);

                File f = new File(decryptedFile);
                f.delete();
                f = new File(outFile);
                f.delete();
            } finally {
                if (fis != null) {
                    fis.close();
                }
                logger.log(Level.INFO, "Deleting directory of decrypted file  : {0}", new Object[]{tempDir.getAbsolutePath()});
                tempDir.delete();
            }
        } else {
            logger.log(Level.INFO, "Temp Directory not exist : {0}", new Object[]{tempDir.getAbsolutePath()});
        }

    }

    /**
     * Makes two passes through temporary files. PC1_InputStream decrypts the stream with the key
     * from the patch DB sync API into decryptedFile, that file is gunzipped into outFile, and
     * CommandExecutor.dumpData loads outFile into the database. Copying moves one byte per call
     * through buffered streams. Exceptions from the dump are rethrown, and callers set the
     * dump-failed flags from them.
     */
    private void populateSql(InputStream encryptedStream, String decryptedFile, String outFile, String taskType) throws Exception {
        PC1_InputStream dec_in = null;
        OutputStream dec_out = null;
        InputStream bis = null;
        BufferedOutputStream bos = null;

        try {
            String key = PatchAPIFactoryProvider.getPatchDBSyncApi().getPatchEncryptionKey();
            dec_in = new PC1_InputStream(new BufferedInputStream(encryptedStream), key.getBytes());
            dec_out = new BufferedOutputStream(new FileOutputStream(decryptedFile));
            for (int c = dec_in.read(); c != -1; c = dec_in.read()) {
                dec_out.write(c);
            }
            dec_in.close();
            dec_out.close();

            bis = new FileInputStream(decryptedFile);
            bis = new BufferedInputStream(new GZIPInputStream(bis));
            bos = new BufferedOutputStream(new FileOutputStream(outFile));
            int by;
            while ((by = bis.read()) != -1) {
                bos.write(by);
            }
        } finally {
            if (dec_in != null) {
                dec_in.close();
            }
            if (dec_out != null) {
                dec_out.close();
            }
            if (bis != null) {
                try {
                    bis.close();
                } catch (Exception e) {
                }
            }
            if (bos != null) {
                try {
                    bos.close();
                } catch (Exception e) {
                }
            }
        }

        logger.log(Level.INFO, "Updating Desktop Central database with latest patch information...");

        try {
            DBSyncHandler.getInstance();

            PersistenceInitializer.getConfigurationValue("DBName");
            CommandExecutor.dumpData(outFile);
        } catch (Exception ee) {
            ee.printStackTrace();
            logger.log(Level.INFO, "Error while Dumping data in DB");
            throw ee;
        }
    }

    /**
     * Archives temp_data/dc-crs/definitiondata/swdata into logs/crawler_data.7z with the 7za
     * arguments built below. Any previous archive is deleted first. Errors are printed and logged
     * only.
     */
    public void copyCrawlerDatatoLogs() {
        try {
            String sysBaseDir = System.getProperty("server.home");
            String currentLoc = getServerHome() + SEPARATOR + "conf" + SEPARATOR + "CRSData" + SEPARATOR + "temp_data" + SEPARATOR + "dc-crs" + SEPARATOR + "definitiondata" + SEPARATOR + "swdata";
            String logDestination = getServerHome() + File.separator + "logs" + File.separator + "crawler_data";
            String logDestinationTemp = "";

            List<String> arguments = new ArrayList<String>();
            arguments.add("a");
            arguments.add(logDestination);
            arguments.add("-aoa");
            arguments.add(currentLoc);

            logDestinationTemp = logDestination + ".7z";
            if (ApiFactory.getFileAccessAPI().isFileExists(logDestinationTemp)) {
                ApiFactory.getFileAccessAPI().deleteFile(logDestinationTemp);
            }
            sevenZipFolder(arguments, sysBaseDir);

        } catch (Exception ee) {
            ee.printStackTrace();
            logger.log(Level.WARNING, "Error while copying crsData in logs");
        }

    }

    private static String getServerHome() throws Exception {
        return new File(System.getProperty("server.home")).getCanonicalPath();
    }

    /**
     * Returns true as soon as the 7za process starts. It neither waits for the process nor reads
     * its exit code, so the archive may not be finished on return.
     */
    private boolean sevenZipFolder(List<String> arguments, String workingDirectory) {
        boolean executionStatus = true;
        try {
            String sevenZipExeLoc = System.getProperty("server.home") + File.separator + "bin" + File.separator + "7za.exe";
            List<String> command = new ArrayList<String>();
            command.add(sevenZipExeLoc);
            command.addAll(arguments);
            File workingDir = new File(workingDirectory);
            ProcessBuilder builder = new ProcessBuilder(command);
            builder.directory(workingDir);

            builder.start();
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while executing 7zip command", e);
            executionStatus = false;
        }

        return executionStatus;
    }

/**
 * Applies SQL definition data by comparing the version stored for moduleKey in DefinitionMetaData
 * with the downloaded rows. With no stored row it loads the full SQL. When the stored version
 * reaches the lowest diff, it applies the newer diffs in order, preferring cumulative SQL. When
 * there is a gap, it falls back to a full resync. Returns 0 when the last step succeeds and -1
 * otherwise, including when the download has no diff rows.
 */
public int synchronizeDiffDetails(DataObject crsDataObject, String moduleKey,Properties crsProps,String baseFolder){
	String sourceMethod = "synchronizeDiffDetails";
	// The remarks key defaults to DOWNLOAD_SYNC_WINDOWS_DATA and changes for Mac, Linux and
	// network device updates; CIS and software management keep the default.
	String downloadType = "DOWNLOAD_SYNC_WINDOWS_DATA";
	Integer syncStatus = -1;
	Properties downloadProps = null;
	boolean isFullSyncRequired = false;
	try{
		if(updateType.equalsIgnoreCase("PatchDBUpdate") || updateType.equalsIgnoreCase("MacPatchDBUpdate") || updateType.equalsIgnoreCase("LinuxPatchDBUpdate") || updateType.equalsIgnoreCase("NetworkDeviceDBUpdate") )
		{
			if(updateType.equalsIgnoreCase("MacPatchDBUpdate"))
			{
				downloadType = "DOWNLOAD_SYNC_MAC_DATA";
			}else if(updateType.equalsIgnoreCase("LinuxPatchDBUpdate"))
			{
				downloadType = "DOWNLOAD_SYNC_LINUX_DATA";
			}else if(updateType.equalsIgnoreCase("NetworkDeviceDBUpdate"))
			{
				downloadType = "DOWNLOAD_SYNC_NETWORKDEVICE_DATA";
			}
		}
		PatchUtil.getInstance().addOrUpdateVulDBRemarksHash(downloadType, "In progress");
		// Null when no row is stored for this module. -1 when updateDBVersion reset the versions
		// or the query failed.
		Long maximumVersionInDB = getMaxDefVersion(moduleKey);
		SortColumn sortColumn = new SortColumn("DefinitionMetaData","DEFINITION_VERSION",true);
		// Ascending version order makes the first diff row the lowest diff version, and lets the
		// loop below apply diffs from oldest to newest.
		crsDataObject.sortRows("DefinitionMetaData",new SortColumn[]{sortColumn});
		
		// Schema-diff definitions are excluded, so only data diffs decide the path.
		Criteria criteria = new Criteria(Column.getColumn("DefinitionMetaData","IS_DIFF_SQL"), "true", QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(
				Column.getColumn("DefinitionMetaData", "DEFINITION_NAME"), new String[] { "windows-schema-diff",
						"mac-schema-diff", "linux-schema-diff" , "cis-schema-diff"},
				QueryConstants.NOT_IN));
		Iterator diffRows = crsDataObject.getRows("DefinitionMetaData", criteria);
		if(diffRows.hasNext()){
			Row row = (Row)diffRows.next();
			Long diffVersion = (Long)row.get("DEFINITION_VERSION");
			logger.log(Level.INFO,"Going to sync the DB with diff logic. Vesion in DB: "+maximumVersionInDB+". In downloaded XML:"+diffVersion);
			// With no stored version, the row with IS_DIFF_SQL false, which holds the full SQL, is
			// applied, and a full patch summary is requested.
			if(maximumVersionInDB == null){
				criteria = new Criteria(Column.getColumn("DefinitionMetaData","IS_DIFF_SQL"), "false", QueryConstants.EQUAL);

				Row fullDataRow = crsDataObject.getRow("DefinitionMetaData", criteria);
				logger.log(Level.INFO,"Going to full sync the DB with data:"+fullDataRow);
				downloadProps = updateDBWithSQL(fullDataRow, Boolean.FALSE, Boolean.TRUE,crsProps,baseFolder);
				PatchSummaryUtil.getInstance().updatePatchReportDetails("IS_FULL_SUMMARY_REQUIRED", "true");
			}
			else if(maximumVersionInDB >= diffVersion){
				// Example: stored version 100 and diff rows 95 to 103. The lowest diff, 95, is at
				// most 100, so diffs 101, 102 and 103 with CUMULATIVE_BASE_VERSION -1 become
				// pending. With stored version 90 and lowest diff 95, the else branch runs
				// instead.
				criteria = new Criteria(Column.getColumn("DefinitionMetaData","IS_DIFF_SQL"), "true", QueryConstants.EQUAL);
				criteria = criteria.and(new Criteria(Column.getColumn("DefinitionMetaData","DEFINITION_VERSION"), maximumVersionInDB, QueryConstants.GREATER_THAN));
				criteria = criteria.and(new Criteria(Column.getColumn("DefinitionMetaData","CUMULATIVE_BASE_VERSION"), -1, QueryConstants.EQUAL));
				diffRows = crsDataObject.getRows("DefinitionMetaData", criteria);
				if(!diffRows.hasNext()){
					logger.log(Level.INFO,"No new SQLs found for module {0}",new Object[]{moduleKey});
					downloadProps = new Properties();
					downloadProps.put("no_updates", "true");
				}
				// For each pending diff, a cumulative row whose CUMULATIVE_BASE_VERSION equals
				// that diff's version takes precedence. It is applied, every row up to its version
				// is dropped from the downloaded object, and iteration restarts over all remaining
				// diff rows. Example: pending 101, 102 and 103 with a cumulative row at version
				// 103 based on 101 apply just the cumulative SQL and leave nothing pending.
				while(diffRows.hasNext()){
					row = (Row)diffRows.next();
					diffVersion = (Long)row.get("DEFINITION_VERSION");
					Criteria cummCriteria = new Criteria(Column.getColumn("DefinitionMetaData","CUMULATIVE_BASE_VERSION"),diffVersion, QueryConstants.EQUAL);
					Row cummulativeRow = crsDataObject.getRow("DefinitionMetaData", cummCriteria);
					if(cummulativeRow != null){
						logger.log(Level.INFO,"Going to sync the DB with cummulative SQL data:"+cummulativeRow);
						downloadProps = updateDBWithSQL(cummulativeRow, Boolean.TRUE, Boolean.FALSE,crsProps,baseFolder);
						// A null result or an isFullSyncRequired flag stops the loop. Before the
						// full resync below, the failed version, the stored version and the module
						// are recorded as crawler parameters.
						if(downloadProps == null || (downloadProps.containsKey("isFullSyncRequired") 
								&& downloadProps.getProperty("isFullSyncRequired").equals("true"))){
							DBCrawlerSyncUtil.updateStaticCrawlerParam("DB_SYNC_LAST_FAILED_VERSION", String.valueOf(diffVersion));
							DBCrawlerSyncUtil.updateStaticCrawlerParam("DB_SYNC_LAST_SUCCESS_VERSION", String.valueOf(maximumVersionInDB));				
							DBCrawlerSyncUtil.updateStaticCrawlerParam("DB_SYNC_MODULE_NAME",moduleKey);
							isFullSyncRequired= true;
							logger.log(Level.INFO,"Going to full sync the DB with data after diff failure:");
							break;
						}
						// Drop the rows covered by the cumulative SQL and restart over the remaining diff rows
						Long cummDiffVersion = (Long)cummulativeRow.get("DEFINITION_VERSION");
						Criteria delCriteria = new Criteria(Column.getColumn("DefinitionMetaData","DEFINITION_VERSION"),cummDiffVersion, QueryConstants.LESS_EQUAL);
						crsDataObject.deleteRows("DefinitionMetaData",delCriteria);
						criteria = new Criteria(Column.getColumn("DefinitionMetaData","IS_DIFF_SQL"), "true", QueryConstants.EQUAL);
						diffRows = crsDataObject.getRows("DefinitionMetaData", criteria);
					}
					else{
						logger.log(Level.INFO,"Going to sync the DB with diff SQL data:"+row);
						downloadProps = updateDBWithSQL(row, Boolean.FALSE, Boolean.FALSE,crsProps,baseFolder);
						if(downloadProps == null || (downloadProps.containsKey("isFullSyncRequired") && downloadProps.getProperty("isFullSyncRequired").equals("true"))){
							DBCrawlerSyncUtil.updateStaticCrawlerParam("DB_SYNC_LAST_FAILED_VERSION", String.valueOf(diffVersion));
							DBCrawlerSyncUtil.updateStaticCrawlerParam("DB_SYNC_LAST_SUCCESS_VERSION", String.valueOf(maximumVersionInDB));
							DBCrawlerSyncUtil.updateStaticCrawlerParam("DB_SYNC_MODULE_NAME",moduleKey);
							isFullSyncRequired = true;
							logger.log(Level.INFO,"Going to full sync the DB with data after diff failure:");
							break;
						}
					}
				}
			}
			else{
				// -1 marks versions reset by updateDBVersion, or a failed version query, so the
				// full SQL is applied. Any other gap marks the data as old and requires a full
				// resync.
				if(maximumVersionInDB == -1){
					criteria = new Criteria(Column.getColumn("DefinitionMetaData","IS_DIFF_SQL"), "false", QueryConstants.EQUAL);

					Row fullDataRow = crsDataObject.getRow("DefinitionMetaData", criteria);
					logger.log(Level.INFO,"Going to full sync the DB with data:"+fullDataRow);
					
					/**
					 *	For a test environment sync, the full SQL row takes the version of the first diff SQL row
					 *	(in descending version order) whose version differs from its own.
					 * */
					if (TestEnvSync.isTestEnvSync()) {
						SyMLogger.info(logger, sourceClass, sourceMethod, "going to update definition version ");
						SortColumn sortColumn1 = new SortColumn("DefinitionMetaData", "DEFINITION_VERSION", false);
						crsDataObject.sortRows("DefinitionMetaData", new SortColumn[] { sortColumn1 });
						Criteria criteria1 = new Criteria(Column.getColumn("DefinitionMetaData", "IS_DIFF_SQL"),	"true", QueryConstants.EQUAL);
						Iterator diffRows1 = crsDataObject.getRows("DefinitionMetaData", criteria1);
						while(diffRows1.hasNext()){
							Row row1 = (Row) diffRows1.next();
							Long oldVersion = (Long) row1.get("DEFINITION_VERSION");
							if(!oldVersion.equals(fullDataRow.get("DEFINITION_VERSION"))) {
								fullDataRow.set("DEFINITION_VERSION", oldVersion);
								crsDataObject.updateRow(fullDataRow);
								logger.log(Level.INFO, "modified definition version for sql files : " + oldVersion);
								break;
							}
						}
					}
					
					downloadProps = updateDBWithSQL(fullDataRow, Boolean.FALSE, Boolean.TRUE,crsProps,baseFolder);
					PatchSummaryUtil.getInstance().updatePatchReportDetails("IS_FULL_SUMMARY_REQUIRED", "true");
				}
				else{
					DBCrawlerSyncUtil.updateStaticCrawlerParam("IS_OLD_DATA", "true");
					isFullSyncRequired = true;
				}
			}
		}
		// A result counts as success when it is non-empty and not flagged, which includes the
		// single-entry no_updates result. Success marks the remarks Completed, rewrites
		// metadata-version.xml and deletes the files of removed definitions.
		if(downloadProps != null && downloadProps.size() > 0){
			if(( downloadProps.containsKey("isFullSyncRequired") 
					&& downloadProps.getProperty("isFullSyncRequired").equals("true"))){
				isFullSyncRequired = true;
				syncStatus = -1;
			}else{
				syncStatus = 0;
				PatchUtil.getInstance().addOrUpdateVulDBRemarksHash(downloadType, "Completed");
				SyMLogger.warning(logger, sourceClass, sourceMethod, "Local CRS XML data will be updated and temporary folder will be removed...");		
				generateLocalCrs();
				try{
					ArrayList removedFiles = (ArrayList)downloadProps.get("deleteList");
					Iterator delIter = removedFiles.iterator();
					while(delIter.hasNext()){
						String delFile = (String)delIter.next();
						try{
							ApiFactory.getFileAccessAPI().deleteFile(delFile);
							SyMLogger.info(logger, sourceClass, sourceMethod, delFile+" is deleted...");
						}
						catch(Exception dex){
							SyMLogger.error(logger, sourceClass, sourceMethod, "Failed to delete " + delFile+" after deleting defenition",dex);
						}
					}
				}
				catch(Exception dx){
					SyMLogger.warning(logger, sourceClass, sourceMethod, "Failed to delete unused files"+dx);
				}
			}
		}
		else{
			syncStatus = -1;
		}
		logger.log(Level.INFO,"isFullSync Required value:"+isFullSyncRequired);
		
		// Full resync outside CIS requests a full summary. Outside SAS it resets the module
		// versions to -1 and clears all tables of the EnterprisePatchManager module; under SAS it
		// only sets IS_FULL_SYNC_REQUIRED. A retry is scheduled only while
		// DB_SYNC_RETRY_INPROGRESS is not already true. The flag is then set, under SAS too, but
		// the asynchronous task with operationType 5 is started only outside SAS.
		if(isFullSyncRequired && !moduleKey.contentEquals("cis-details")){
			syncStatus = -1;
			
				String isRetryInProgress = DBCrawlerSyncUtil.getStaticCrawlerParam("DB_SYNC_RETRY_INPROGRESS");
				logger.log(Level.INFO,"isFullSync Required retry inprogress value:"+isRetryInProgress);
				PatchSummaryUtil.getInstance().updatePatchReportDetails("IS_FULL_SUMMARY_REQUIRED", "true");
					if (!CustomerInfoUtil.isSAS()) {
						updateDBVersionForModules();
						PatchAPIFactoryProvider.getPatchDBSyncApi().deleteAllTablesInModule("EnterprisePatchManager");
					} else {
						DBCrawlerSyncUtil.updateStaticCrawlerParam("IS_FULL_SYNC_REQUIRED", "true");
					}
					
					
					if(isRetryInProgress == null || isRetryInProgress.equals("") || isRetryInProgress.equals("false")){
						DBCrawlerSyncUtil.updateStaticCrawlerParam("DB_SYNC_RETRY_INPROGRESS","true");
						if (!CustomerInfoUtil.isSAS()) {
							String opType = new String(Integer.toString(5));
							java.util.Properties prop = new java.util.Properties();
							prop.put("operationType", opType);
							PatchGeneralTaskExecutor scheduler = new PatchGeneralTaskExecutor();
							try {
								scheduler.executeAsync(prop);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					}
			
		}
		
		else if(isFullSyncRequired && moduleKey.contentEquals("cis-details")) {
			// CIS full resync happens only outside SAS. The CIS versions are reset and the
			// CISCrawler tables cleared. Unless CIS_DB_SYNC_RETRY_INPROGRESS is already true, the
			// CIS sync task is scheduled in syncPool to run 60 × 1000 ms after now.
			syncStatus = -1;
			String isRetryInProgress = DBCrawlerSyncUtil.getStaticCrawlerParam("CIS_DB_SYNC_RETRY_INPROGRESS");
			logger.log(Level.INFO,"isFullSync Required retry inprogress value:"+isRetryInProgress);
			if (!CustomerInfoUtil.isSAS()) {
				updateDBVersionForCISModules();
				PatchAPIFactoryProvider.getCISDBSyncApi().deleteAllTablesInModule("CISCrawler");
				if(isRetryInProgress == null || isRetryInProgress.equals("") || isRetryInProgress.equals("false")){
					DBCrawlerSyncUtil.updateStaticCrawlerParam("CIS_DB_SYNC_RETRY_INPROGRESS","true");
					HashMap taskInfoMap = new HashMap();
					taskInfoMap.put("taskName", "CISComplianceCRSSyncTemplate");
					taskInfoMap.put("schedulerTime", System.currentTimeMillis()+(60 * 1000L));
					taskInfoMap.put("poolName", "syncPool");
					Properties userProps = new Properties();
					ApiFactoryProvider.getSchedulerAPI().executeAsynchronously("com.me.dc.compliance.task.CISComplianceCRSSyncTask", taskInfoMap, userProps);
				}	
			}
		}
	} catch (Exception e) {
		// Any exception marks the remarks Failed and keeps the status computed so far, which is -1
		// unless success was already recorded.
		PatchUtil.getInstance().addOrUpdateVulDBRemarksHash(downloadType, "Failed");
		e.printStackTrace();
	}

	return syncStatus;
}

/**
 * Returns false when windows-details, mac-details or linux-details is at the reset version -1.
 * Otherwise it returns true, including when the query fails.
 */
public Boolean isUpdateRequiedForOtherModules() {
	Boolean isUpdateRequiedForOtherModules = true;
	try {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DefinitionMetaData"));
		String[] defNames = new String[] { "windows-details", "mac-details", "linux-details" };
		Criteria defNameCriteira = new Criteria(new Column("DefinitionMetaData", "DEFINITION_NAME"), defNames, QueryConstants.IN);
		Criteria versionCrit = new Criteria(new Column("DefinitionMetaData", "DEFINITION_VERSION"), -1, QueryConstants.EQUAL);
		defNameCriteira = defNameCriteira.and(versionCrit);
		selectQuery.setCriteria(defNameCriteira);
		DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
		if (!dataObject.isEmpty()) {
			isUpdateRequiedForOtherModules = false;
		}

	} catch (Exception e) {
		e.printStackTrace();
	}
	return isUpdateRequiedForOtherModules;
}

/**
 * Wraps one DefinitionMetaData row in a new data object so downloadXMLs fetches just that file. It
 * then adds the meta data entries that updateDiffSQLToDB reads and applies the file with the
 * cumulative or full flag. A false result from the apply returns Properties with
 * isFullSyncRequired true. Any exception, including one caused by a download failure that leaves
 * no downloadList, returns null, which synchronizeDiffDetails handles the same way.
 */
public Properties updateDBWithSQL(Row defRow, Boolean isCummulative, Boolean isFullSQL,Properties crsProps,String baseFolder) throws Exception{
	Properties returnProps = null;
	try{					
		String defenitionXML = (String)crsProps.get("CRS_META_DATA_FILE_NAME");
	
		String defenitionLocation = (String) crsProps.get("CRS_META_DATA_FILE_PATH");
		String relLocation = defenitionLocation+"/"+defenitionXML;
		DataObject modifiedDefDO = new WritableDataObject();
		modifiedDefDO.addRow(defRow);
		
		Properties downloadProps = downloadXMLs(modifiedDefDO,baseFolder);
		Long metaDataVer = (Long)crsProps.get("CRS_META_DATA_VERSION");
		downloadProps.put("metaDataVersion", metaDataVer);
		downloadProps.put("metaDataId", crsProps.get("localMetaDataId"));
		downloadProps.put("defRelLocation",getNativePath(relLocation));
		downloadProps.put("baseFolder", baseFolder);
		boolean returnType = updateDiffSQLToDB(downloadProps, isCummulative, isFullSQL);
		if(returnType){
			returnProps = downloadProps;
		}
		else{
			returnProps = new Properties();
			returnProps.setProperty("isFullSyncRequired", "true");
		}
	}
	catch(Exception e){
		e.printStackTrace();
	}
	return returnProps;
}

/**
 * Reads DEFINITION_VERSION of the first row named moduleKey. Returns null when no such row exists,
 * and -1, the same value updateDBVersion writes, when the query throws.
 */
public Long getMaxDefVersion(String moduleKey){
	Long version = -1L;
	try{
		logger.log(Level.INFO,"Going to get the module version in DB for module: "+moduleKey);
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DefinitionMetaData"));
        Column col = Column.getColumn("DefinitionMetaData", "*");
        selectQuery.addSelectColumn(col);       

		Criteria criteria = new Criteria(Column.getColumn("DefinitionMetaData", "DEFINITION_NAME"),moduleKey, QueryConstants.EQUAL);
		selectQuery.setCriteria(criteria);
		DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
		if(dataObject == null || dataObject.isEmpty()){
			version = null;
		}
		else{
			Row row = dataObject.getFirstRow("DefinitionMetaData");
			version = (Long)row.get("DEFINITION_VERSION");
		}
	}
	catch(Exception e){
		e.printStackTrace();
	}
	return version;
}

    /**
     * API to get MetaData from CRS url.
     */
    private DataObject getDefinitionMetaDO(String relativeDeffURL, String baseFolder, String checksum, String checksumType){
        // Unlike getDefenitionDiff, returns the whole downloaded definition XML without diffing.
        // Returns null on a download error or an exception.
        DBSyncDownloadUtil dbSyncDownloadUtil = new DBSyncDownloadUtil();
        String sourceMethod = "getDefenitionDiff";
        DataObject modifiedDefenitions = null;
        SyMLogger.info(logger, sourceClass, sourceMethod,  "--- Going to find Defenition Diff...");
        try {
            String downloadFile = baseDir + SEPARATOR + baseFolder + SEPARATOR + getNativePath(relativeDeffURL);
            int errorCode = dbSyncDownloadUtil.getDownloadedFile(downloadFile, relativeDeffURL, checksum, checksumType);
            if(errorCode == 0) {
                modifiedDefenitions = SyMUtil.convertXMLToDO(downloadFile);
                SyMLogger.debug(logger, sourceClass, sourceMethod, "Downloaded data : " + modifiedDefenitions);
                SyMLogger.debug(logger, sourceClass, sourceMethod, "Downloaded defenition mete data : " + modifiedDefenitions);
            } else {
                SyMLogger.warning(logger, sourceClass, sourceMethod,  "Failed to copy file from downloads folder and save file : " + downloadFile +" : Error code : "+errorCode);
            }
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod,  "Error in getDefenitionDiff - " + relativeDeffURL, e);;
        }
        return modifiedDefenitions;
    }

    /**
     * The same five names serve as module names in CRSModuleVersions and as definition names in
     * DefinitionMetaData.
     */
    public void updateDBVersionForModules() {
        String[] defNames = {"windows-details", "mac-details", "linux-details", "softwaremgmt-details", "ncm-details"};
        updateDBVersion(defNames, defNames);
    }

    public void updateDBVersionForCISModules() {
        String[] defNames = {"cis-details"};
        updateDBVersion(defNames, defNames);
    }

    /**
     * Resets the CIS scan module together with five related definitions.
     */
    public void updateDBVersionForCISScanModules() {
    String[] moduleNames = {"cis-scan-details-gunzip"};
    String[] defNames={"cis-details","cisscangunzip","IndependentChecks","SCAPProcessor","WinSCAPChecks"};
        updateDBVersion(moduleNames, defNames);
    }

    /**
     * Resets all scan, download and engine modules. Names repeated in the lists have no extra
     * effect in the IN criteria.
     */
    public void updateDBVersionForScanModules() {
        String[] definitionNames = {"patchscan", "patchscangunzip", "vulnerablepatchscan", "linuxvulscan", "LinuxTaskEngine", "windows-details", "mac-details", "linux-details","softwaremgmt-details", "dcdriverupdates", "drvforceupdate", "ServerDetectionChecks", "MisconfigEngine", "DS-crawler-data", "patch-download-details", "mac-patch-download-details", "TrustAgent","linuxpatchscangunzip", "external-downloader", "DCRepoListManager", "dcpatchutils", "networkdevicescangunzip", "TrustAgent"};
        String[] moduleNames = {"patch-scan-details", "patch-scan-details-gunzip","vulnerable-scan-data-gunzip", "linux-vulnerable-patch-scan-details", "mac-patch-scan-details","linux-patch-scan-details-gunzip", "DS-crawler-details", "patch-download-details", "mac-patch-download-details", "patch-download-details", "ServerDetectionChecks", "MisconfigEngine", "LinuxTaskEngine", "external-downloader", "TrustAgent", "DCRepoListManager", "quick-updates", "dcdriverupdates", "drvforceupdate", "dcpatchutils", "TrustAgent"};
        updateDBVersion(moduleNames, definitionNames);
    }

    /**
     * Writes -1 to DEFINITION_VERSION of the named definitions, and to CRS_MODULE_VERSION of the
     * named modules through a join on CRSModuleVersions. The next check then sees a version change
     * for any downloaded version except -1. getMaxDefVersion returns -1, which leads
     * synchronizeDiffDetails to load the full SQL. Unlike most methods here, failures are rethrown
     * as RuntimeException.
     */
    public void updateDBVersion(String[] moduleNames, String[] definitionNames) {
        try 
        {
            logger.log(Level.INFO, "Going to updateDBVersionForModules");
            UpdateQuery updateQuery = new UpdateQueryImpl("DefinitionMetaData");
            Criteria defNameCriteira = new Criteria(new Column("DefinitionMetaData", "DEFINITION_NAME"), definitionNames, QueryConstants.IN);
            updateQuery.setCriteria(defNameCriteira);
            updateQuery.setUpdateColumn("DEFINITION_VERSION", -1);
            SyMUtil.getPersistence().update(updateQuery);
            
            logger.log(Level.INFO, "Going to updateCRSVersionForModules");
            UpdateQuery updateQuery2 = new UpdateQueryImpl("LocalCRSModuleData");
            Join crsModuleVersionJoin = new Join("LocalCRSModuleData", "CRSModuleVersions", new String[] { "CRS_MODULE_ID" }, new String[] { "CRS_MODULE_ID" }, Join.INNER_JOIN);
            updateQuery2.addJoin(crsModuleVersionJoin);
            Criteria verCrit = new Criteria(new Column("CRSModuleVersions", "MODULE_NAME"), moduleNames, QueryConstants.IN);
            updateQuery2.setCriteria(verCrit);
            updateQuery2.setUpdateColumn("CRS_MODULE_VERSION", -1);
            SyMUtil.getPersistence().update(updateQuery2);
        }
        catch (Exception e) 
        {
            throw new RuntimeException("Exception occurred when clearing DB versions: ",e);
        }
    }

    /**
     * Diff-sync variant of updateSQLToDB. It dumps each downloaded SQL file, then in one
     * transaction stores the applied row's own DEFINITION_VERSION as the module's
     * CRS_MODULE_VERSION. It also upserts a DefinitionMetaData row under the canonical module name
     * and copies the files and the definition XML into xmlsBase. Any failure is logged and returns
     * false.
     */
    private boolean updateDiffSQLToDB(Properties downloadProps, boolean isCummulative, boolean isFullSQL) throws Exception{
        String sourceMethod = "updateDiffSQLToDB";
        boolean returnType = false;
        boolean fileCopyStarted = false;
        ArrayList downloadedXML = (ArrayList)downloadProps.get("downloadList");
        String baseFolder 	    = (String)downloadProps.get("baseFolder");
        int listLength = downloadedXML.size();
        try{
            DBCrawlerSyncUtil.updateStaticCrawlerParam("sql_sync_inprogress", "true");
            SyMLogger.info(logger, sourceClass, sourceMethod,  "Updating "+listLength+" module related SQLs");
            String dlXmlLocation = null;
            for(int count=0; count< listLength; count++){
                Properties defProps = (Properties)downloadedXML.get(count);
                // As in updateSQLToDB, the dump reads from the SyncModule temp folder, while the
                // copies below use baseFolder.
                dlXmlLocation 	    = baseDir + SEPARATOR + SyncModule.getInstance().getTempFolder() + SEPARATOR + (String)defProps.get("relativeLocation");
                populateSql(new File(dlXmlLocation));
                SyMLogger.info(logger, sourceClass, sourceMethod,  "Updated - "+dlXmlLocation);
            }
            try{
                SyMUtil.getUserTransaction().begin(); 
                DataObject defData = (DataObject)downloadProps.get("modifiedDef");
                Row defRow  	   = defData.getFirstRow("DefinitionMetaData");
                Long defVersion    = (Long)defRow.get("DEFINITION_VERSION");
                Long metaDataVer   = (Long)downloadProps.get("metaDataVersion");
                Long metaDataId    = (Long)downloadProps.get("metaDataId");
                // The version written is the applied row's own, not the meta data version, so
                // after a diff to version 102 the module records 102.
                SyMLogger.info(logger, sourceClass, sourceMethod,  "Updating new crs version to LocalCRSModuleData : " + defVersion);
            
                UpdateQuery upQr   = new UpdateQueryImpl("LocalCRSModuleData");
                Criteria crsCrt    = new Criteria(new Column("LocalCRSModuleData", "CRS_MODULE_ID"), metaDataId, QueryConstants.EQUAL);
                upQr.setCriteria(crsCrt);
                upQr.setUpdateColumn("CRS_MODULE_VERSION",defVersion ); 
                SyMUtil.getPersistence().update(upQr);
            
                Row row 		  	= new Row("DefinitionMetaData");
                String definitionName = (String)defRow.get("DEFINITION_NAME");
                // A name containing a module stem is folded to the canonical name that
                // getMaxDefVersion queries; for example, any name containing mac-detail is stored
                // as mac-details. The next run therefore reads the version just applied.
                if(definitionName.contains("windows-detail"))
                    definitionName = "windows-details";
                else if(definitionName.contains("cis-detail"))
                    definitionName = "cis-details";
                else if(definitionName.contains("mac-detail"))
                    definitionName = "mac-details";
                else if(definitionName.contains("linux-detail"))
                    definitionName = "linux-details";
                else if(definitionName.contains("softwaremgmt-detail"))
                    definitionName = "softwaremgmt-details";
                else if(definitionName.contains("ncm-detail"))
                    definitionName = "ncm-details";
                row.set("DEFINITION_NAME",definitionName );
                DataObject dataObject = DataAccess.get("DefinitionMetaData",row);
                row.set("DEFINITION_FILE_PATH",(String)defRow.get("DEFINITION_FILE_PATH"));
                row.set("DEFINITION_FILE_NAME",(String)defRow.get("DEFINITION_FILE_NAME") );
                row.set("DEFINITION_VERSION",(Long)defRow.get("DEFINITION_VERSION" ));
                row.set("DEFINITION_TYPE", (Integer)defRow.get("DEFINITION_TYPE"));
                row.set("CHECKSUM",defRow.get("CHECKSUM"));
                row.set("CHECKSUM_TYPE", defRow.get("CHECKSUM_TYPE"));
                // IS_DIFF_SQL is true for a plain diff. It is false for cumulative or full SQL,
                // which also record CUMULATIVE_BASE_VERSION.
                row.set("IS_DIFF_SQL", "true");
                if(isCummulative || isFullSQL)
                {
                    row.set("IS_DIFF_SQL", "false");
                    row.set("CUMULATIVE_BASE_VERSION",(Long)defRow.get("CUMULATIVE_BASE_VERSION"));
                    if (isFullSQL) 
                    {
                        row.set("IS_DIFF_SQL", "false");
                    }
                }
                // An existing row keeps its DEFINITION_ID and is overwritten; otherwise the
                // downloaded row's id is used.
                if(dataObject != null && !dataObject.isEmpty()){
                    Row existingRow = dataObject.getFirstRow("DefinitionMetaData");
                    row.set("DEFINITION_ID",(Long)existingRow.get("DEFINITION_ID"));
                    dataObject.updateRow(row);
                }else{
                    row.set("DEFINITION_ID",(Long)defRow.get("DEFINITION_ID"));
                    dataObject.addRow(row);
                }
                logger.log(Level.INFO, "Going to update the version in db with row: " + row);
                DataAccess.update(dataObject);

                SyMLogger.info(logger, sourceClass, sourceMethod,  "Going to move the new files to permanent location...");
                fileCopyStarted = true;
                for(int count=0; count< listLength; count++){
                    Properties defProps = (Properties)downloadedXML.get(count);
                    dlXmlLocation 			    = baseDir + SEPARATOR + baseFolder + SEPARATOR + (String)defProps.get("relativeLocation");
                    String existingXmlLoc 	= xmlsBase + SEPARATOR + (String)defProps.get("relativeLocation");
                    if(!FileAccessUtil.copyFile(dlXmlLocation, existingXmlLoc)){
                        throw new Exception("Error in updateXMLToDB : Cannot move the file : "+dlXmlLocation);
                    } 
                }
                String defRelLocation    = (String)downloadProps.get("defRelLocation");
                dlXmlLocation 	 = baseDir + SEPARATOR + baseFolder + SEPARATOR + defRelLocation;
                String existingXmlLoc = xmlsBase + SEPARATOR + defRelLocation;
                if(!FileAccessUtil.copyFile(dlXmlLocation, existingXmlLoc)){
                    throw new Exception("Error in updateXMLToDB : Cannot move defenition file : "+dlXmlLocation);
                }
                SyMUtil.getUserTransaction().commit();
                returnType = true;
            } catch(Exception ex){
                SyMLogger.error(logger, sourceClass, sourceMethod,  "Caught exception while updating xmls : Rolling back xmls to DB", ex);;
                try{
                    SyMUtil.getUserTransaction().rollback();
                    if(fileCopyStarted){
                        SyMLogger.info(logger, sourceClass, sourceMethod,  "Reverting copied files...");

                    }
                } catch(Exception e){
                    SyMLogger.error(logger, sourceClass, sourceMethod,  "SystemException while rolling back.",e);
                }
            }
        }// Dump failed due to disk space
       
        catch (BatchUpdateException exp) {
            // Every dump failure sets SQL_DUMB_FAILED and LAST_DOWNLOAD_FAILED_CRS_URL. Outside
            // SAS, the stored error key depends on the exception type.
            SyMLogger.error(logger, sourceClass, sourceMethod,  "Caught exception while updating sqls to DB"+downloadedXML,exp);
            DBCrawlerSyncUtil.updateStaticCrawlerParam("SQL_DUMB_FAILED", "true");
            DBCrawlerSyncUtil.updateStaticCrawlerParam("LAST_DOWNLOAD_FAILED_CRS_URL", "SQL_DUMB_FAILED");

            String remarksArg = exp.getMessage();
            if(!CustomerInfoUtil.isSAS()&&remarksArg!=null){
              addToModuleSyncResult("LAST_DB_UPDATE_ERROR_MSG_KEY","dc.patch.updatedb.dump_failed_of_disk_space");
              addToModuleSyncResult("LAST_DB_UPDATE_ERROR_MSG_ARGS",remarksArg);
            }
            return returnType;
        }// SQL server dump failed
        catch(SQLException exp)
        {
            SyMLogger.error(logger, sourceClass, sourceMethod,  "Caught exception while updating sqls to DB"+downloadedXML,exp);
            DBCrawlerSyncUtil.updateStaticCrawlerParam("SQL_DUMB_FAILED", "true");
            DBCrawlerSyncUtil.updateStaticCrawlerParam("LAST_DOWNLOAD_FAILED_CRS_URL", "SQL_DUMB_FAILED");
            if(!CustomerInfoUtil.isSAS())
            {
                addToModuleSyncResult("LAST_DB_UPDATE_ERROR_MSG_KEY","dc.patch.updatedb.dump_failed_of_sql_server");
                addToModuleSyncResult("LAST_DB_UPDATE_ERROR_MSG_ARGS","");   
            }
            return returnType;
        }
        catch(Exception exp){
            SyMLogger.error(logger, sourceClass, sourceMethod,  "Caught exception while updating sqls to DB"+downloadedXML,exp);
            DBCrawlerSyncUtil.updateStaticCrawlerParam("SQL_DUMB_FAILED", "true");
            DBCrawlerSyncUtil.updateStaticCrawlerParam("LAST_DOWNLOAD_FAILED_CRS_URL", "SQL_DUMB_FAILED");

            // For other exceptions outside SAS, the error key and code 7112 are stored only when
            // the patch API reports the DB as corrupted.
            if(!CustomerInfoUtil.isSAS()){
                boolean isDbCorrupted = PatchAPIFactoryProvider.getPatchDBSyncApi().isDbCorrupted();
                if(isDbCorrupted){
                  addToModuleSyncResult("LAST_DB_UPDATE_ERROR_MSG_KEY","dc.patch.updatedb.database_corrupted");
                  addToModuleSyncResult("LAST_DB_UPDATE_ERROR_MSG_ARGS","");
                  addToModuleSyncResult("LAST_UPDATE_ERROR_CODE", String.valueOf(7112));
                }
            }
        }
        finally{
            DBCrawlerSyncUtil.updateStaticCrawlerParam("sql_sync_inprogress", "false");
        }
        return returnType;
    } 

    /**
     * Reuses and clears the module's Properties, or creates them, and then makes the module
     * current. Remarks from one run therefore never mix with those of an earlier run of the same
     * module on this instance.
     */
    public void initModuleSyncResult(String module){
        Properties properties = moduleSyncResult.get(module);
        if(properties!=null){
            if(!properties.isEmpty()){
                properties.clear();
            }
        }else{
            moduleSyncResult.put(module,new Properties());
        }
        currentModule = module;
    }

    /**
     * Does nothing until a module is current. Null remarks are stored as an empty string.
     */
    public void addToModuleSyncResult(String key,String remarks){
        if(currentModule!=null&&moduleSyncResult.containsKey(currentModule)){
            moduleSyncResult.get(currentModule).setProperty(key,remarks==null?"":remarks);
        }
    }

    /**
     * Returns the live Properties, so a later sync of the module clears what the caller holds.
     * Returns null for a module that was never initialized.
     */
    public Properties getModuleSyncResult(String module){
        return moduleSyncResult.get(module);
    } 

    /**
     * Get the checksum of the patch scan resources from the
     * crawled xml.
     *
     * @param fileName
     * @param defData
     * @return Returns the checksum, checksum type and download URL with fileName props.
     */
    public static HashMap<String, String> getPropsFromDefDO(String fileName, DataObject defData) {
        // fileName is always present. checkSum, checkSumType and externalDownloadURL are added
        // only when a DefinitionMetaData row in defData has that exact file name. An empty
        // defData, or one whose lookup throws, gives just fileName.
        HashMap<String, String> metaProps = new HashMap<>();
        try {
            String checkSum = null;
            String checkSumType = null;
            String externalDownloadURL = null;
            metaProps.put("fileName", fileName);
            Column column = Column.getColumn("DefinitionMetaData", "DEFINITION_FILE_NAME");
            Criteria criteria = new Criteria(column, fileName, QueryConstants.EQUAL);
            if (!defData.isEmpty()) {
                Row row = defData.getRow("DefinitionMetaData", criteria);
                if (row != null) {
                    checkSum = (String) row.get("CHECKSUM");
                    checkSumType = (String) row.get("CHECKSUM_TYPE");
                    String definitionFilePath = (String) row.get("DEFINITION_FILE_PATH");
                    String crsBaseUrl = PatchAPIFactoryProvider.getPatchDBSyncApi().getCRSBaseUrl();
                    externalDownloadURL = crsBaseUrl + "/" + definitionFilePath + "/" + fileName;
                    metaProps.put("checkSum", checkSum);
                    metaProps.put("checkSumType", checkSumType);
                    metaProps.put("externalDownloadURL", externalDownloadURL);
                }
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Caught exception while getting checksum for patch scan resources.", e);
        }
        return metaProps;
    }

    /**
     * Generates the local vulnerable resources for the given file and platform.
     */
    private void handleVulResource(Properties downloadProps, String fileName, String platformValue) throws Exception {
        // Exceptions from the generator propagate to synchorinizeModule, whose catch turns them
        // into -1.
        DataObject defData = (DataObject) downloadProps.get("modifiedDef");
        HashMap<String, String> metaProps = new HashMap<>();
        metaProps = getPropsFromDefDO(fileName, defData);
        metaProps.put("platform", platformValue);
        ScanXmlGenerator.generateLocalVulnerableResources(metaProps);

    }

	/**
	 * Stores the epoch instant, formatted as an English HTTP-style date in GMT, in DMSStaticParams
	 * under db-sync.ifModifiedSince. The row is inserted if absent and updated only when its value
	 * differs. Persistence comes from the framework SyMUtil, not the imported SyMUtil. Errors are
	 * logged.
	 */
	public static void resetDBSyncJSONIfModifiedSince(){
		try {
			String paramName = "db-sync.ifModifiedSince";
			SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
			sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
			String paramValue = sdf.format(new Date(0l));
			Column col = Column.getColumn("DMSStaticParams", "PARAM_NAME");
			Criteria criteria = new Criteria(col, paramName, QueryConstants.EQUAL, false);
			Persistence persistence = com.me.devicemanagement.framework.server.util.SyMUtil.getPersistence();
			DataObject paramDO = persistence.get("DMSStaticParams", criteria);
			if (paramDO.isEmpty()) {
				Row paramRow = new Row("DMSStaticParams");
				paramRow.set("PARAM_NAME", paramName);
				paramRow.set("PARAM_VALUE", paramValue);
				paramDO.addRow(paramRow);
				persistence.update(paramDO);
				logger.log(Level.INFO,"dbsync ifmodifiedsince value is resetted for :- param name: "+paramName+"  param value: "+paramValue);
			} else {
				Row paramRow = paramDO.getFirstRow("DMSStaticParams");
				if(paramValue != null && !paramValue.equals((String) paramRow.get("PARAM_VALUE"))){
					paramRow.set("PARAM_VALUE", paramValue);
					paramDO.updateRow(paramRow);
					persistence.update(paramDO);
					logger.log(Level.INFO,"dbsync ifmodifiedsince value is resetted for:- param name: "+paramName+"  param value: "+paramValue);
				}
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception while resetDBSyncJSONIfModifiedSince",ex);
		}
	}

	/**
	 * Syncs production modules stored as old.<name> in CRSModuleVersions, one at a time. Returns 1
	 * when nothing changed, 0 after a successful module, or the first other status, which also
	 * stops the loop. Returns 1 at once when the patch API declines to sync old data.
	 */
	public int syncForProductionServer(String baseFolder, PatchDBSyncBean dbSyncProps) throws Exception {
		int productionSyncStatus = 1;
		if (!PatchAPIFactoryProvider.getPatchDBSyncApi().syncOldData()) {
			return productionSyncStatus;
		}
		// Keeps production modules whose update type followed by a dash starts the name of the
		// SyncModule downloads folder. Each is reduced to the text after its last dot; for
		// example, old.patch-scan-details-gunzip becomes patch-scan-details-gunzip.
		List<String> oldModulesToSync = DBSyncDownloadUtil.syncModulesSupplier.get().stream()
                .filter(syncModule -> SyncModule.getInstance().
						getDownloadsFolder().startsWith(syncModule.getUpdateType().concat("-")))
                .filter(SyncModule::isProductionModule).map(SyncModule::getModuleName).map(oldModule -> oldModule.substring(oldModule.lastIndexOf(".") + 1)).collect(Collectors.toList());
		// 10: module names starting with "old."
		Criteria productionModulesCriteria = new Criteria(Column.getColumn("CRSModuleVersions", "MODULE_NAME"), "old.", QueryConstants.STARTS_WITH, false);
		//Collect Production and LAB modules
		DataObject prodAndLabModules = SyMUtil.getPersistence().get("CRSModuleVersions", productionModulesCriteria);
		if (!prodAndLabModules.isEmpty()) {
			DataObject allCRSModules = SyMUtil.getPersistence().get("CRSModuleVersions",(Criteria) null);
			List<String> allCrsModuleNames = DBUtil.getColumnValuesAsList(allCRSModules.getRows("CRSModuleVersions"),"MODULE_NAME");
			Iterator modulesIterator = prodAndLabModules.getRows("CRSModuleVersions");
			while(modulesIterator.hasNext()){
				Row moduleRow = (Row) modulesIterator.next();
				String olderModuleName = (String)moduleRow.get("MODULE_NAME");
				String schemaVersion = (String)moduleRow.get("SCHEMA_VERSION");
				String moduleName = olderModuleName.substring(olderModuleName.lastIndexOf(".")+1);
				// Rows that are not production modules of the current download are skipped.
				if(!oldModulesToSync.contains(moduleName)) {
					continue;
				}
				logger.log(Level.INFO, "Going to sync production scan/download zip!");
				//production module sync
				this.initSynchHnd(moduleName, getModuleNameToUpdateList().get(moduleName));
				// Snapshots DefinitionMetaData so the rows changed by this sync can be diffed
				// afterwards.
				DataObject oldDefDO = SyMUtil.getPersistence().get("DefinitionMetaData", (Criteria) null);
				int syncStatus = this.synchorinizeModule(moduleName,olderModuleName,schemaVersion, baseFolder);
				if( syncStatus == 0) {
					productionSyncStatus = syncStatus;
					// Runs only when a current module with the short name exists. The changed rows
					// are cached as JSON under ProductionDefDO, keyed by the old module name;
					// empty diffs are not added. They are also written to
					// ProdDefinitionMetaDataTemp, and the current module's version is set to 0.
					// Its next check then sees a change unless the downloaded version is 0.
					if(allCrsModuleNames.contains(moduleName)) {
						DataObject newDefDO = SyMUtil.getPersistence().get("DefinitionMetaData", (Criteria) null);
						DataObject defDO = oldDefDO.diff(newDefDO);
						// The cache holds one JSON object for all production modules, so each
						// successful module adds or replaces only its own key.
						JSONObject productionData = SyMUtil.convertStringToJSONObject((String) ApiFactoryProvider.getCacheAccessAPI().getCache("ProductionDefDO", 1));
						if(productionData == null) {
							productionData = new JSONObject();
						}
						if(!defDO.isEmpty()) {
							productionData.put(olderModuleName,Do2JsonConverter.getSerializedJSONObject(defDO));
						}
						logger.log(Level.INFO, "ProductionDefDO: "+productionData);
						ApiFactoryProvider.getCacheAccessAPI().putCache("ProductionDefDO",productionData.toString(), 1);
						this.addorUpdateProdDefTemp(defDO,olderModuleName);
						resetSyncTimeForNewData(moduleName);
					}
				}else if( syncStatus != 1 ) {
					// Status 1 neither changes productionSyncStatus nor stops the loop. A module's
					// collector entry therefore holds the last success or 1, not its own result;
					// for example, a success followed by an up-to-date module records 0 for both.
					productionSyncStatus = syncStatus;
					if(moduleSyncStatusCollector != null) {
						moduleSyncStatusCollector.put(olderModuleName,productionSyncStatus);
					}
					break;
				}
				//production module sync end
				if(moduleSyncStatusCollector != null) {
					moduleSyncStatusCollector.put(olderModuleName,productionSyncStatus);
				}
			}
		} else {
			logger.log(Level.INFO, "Going to skip production scan/download zip!");
			// Without production modules, the temp table is cleared.
			DataAccess.delete("ProdDefinitionMetaDataTemp",(Criteria) null);
		}
		return productionSyncStatus;
	}

	/**
	 * Sets CRS_MODULE_VERSION to 0 for the module with this name. Failures are logged without the
	 * exception.
	 */
	private void resetSyncTimeForNewData(String moduleName){
		try {
			DataObject dobj = SyMUtil.getPersistence().get("CRSModuleVersions", new Criteria(Column.getColumn("CRSModuleVersions", "MODULE_NAME"),moduleName, QueryConstants.EQUAL));
			if (!dobj.isEmpty()) {
				Long moduleID = (Long) dobj.getFirstValue("CRSModuleVersions", "CRS_MODULE_ID");
				UpdateQuery upQr = new UpdateQueryImpl("LocalCRSModuleData");
				Criteria crsCrt = new Criteria(new Column("LocalCRSModuleData", "CRS_MODULE_ID"), moduleID, QueryConstants.EQUAL);
				upQr.setCriteria(crsCrt);
				upQr.setUpdateColumn("CRS_MODULE_VERSION", 0L);
				SyMUtil.getPersistence().update(upQr);
				logger.log(Level.INFO, "Updated sync time for new module after production module sync as 0: "+moduleName);
			}
		}catch(Exception e){
			logger.log(Level.SEVERE, "Exception when resetting sync time for new module after production module sync: "+moduleName);
		}
	}

	/**
	 * Upserts each changed definition row into ProdDefinitionMetaDataTemp, matched by old module
	 * name and file name. New rows copy all columns, and existing rows get every column except the
	 * two match keys. All changes are written in one persistence update at the end, and exceptions
	 * propagate.
	 */
	public void addorUpdateProdDefTemp(DataObject defDO,String olderModuleName) throws Exception {
		Iterator iterator = defDO.getRows("DefinitionMetaData");
		String tableName = "ProdDefinitionMetaDataTemp";
		DataObject prodDefnDataDO = SyMUtil.getPersistence().get(tableName, (Criteria) null);
		while (iterator.hasNext()) {
			Row row = (Row) iterator.next();
			Criteria criteria = new Criteria(Column.getColumn(tableName, "MODULE_NAME"), olderModuleName, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn(tableName, "DEFINITION_FILE_NAME"), row.get("DEFINITION_FILE_NAME"), QueryConstants.EQUAL));
			// The whole temp table is loaded once and searched in memory, so rows added earlier in
			// this loop are found as well.
			Row prodDefnDataRow = prodDefnDataDO.getRow(tableName, criteria);
			//Insert if production data is not available
			if (prodDefnDataRow == null) {
				prodDefnDataRow = new Row(tableName);
				prodDefnDataRow.set("MODULE_NAME", olderModuleName);
				prodDefnDataRow.set("DEFINITION_ID", row.get("DEFINITION_ID"));
				prodDefnDataRow.set("DEFINITION_TYPE", row.get("DEFINITION_TYPE"));
				prodDefnDataRow.set("DEFINITION_NAME", row.get("DEFINITION_NAME"));
				prodDefnDataRow.set("DEFINITION_VERSION", row.get("DEFINITION_VERSION"));
				prodDefnDataRow.set("DEFINITION_FILE_NAME", row.get("DEFINITION_FILE_NAME"));
				prodDefnDataRow.set("DEFINITION_FILE_PATH", row.get("DEFINITION_FILE_PATH"));
				prodDefnDataRow.set("CUMULATIVE_BASE_VERSION", row.get("CUMULATIVE_BASE_VERSION"));
				prodDefnDataRow.set("IS_DIFF_SQL", row.get("IS_DIFF_SQL"));
				prodDefnDataRow.set("CHECKSUM", row.get("CHECKSUM"));
				prodDefnDataRow.set("CHECKSUM_TYPE", row.get("CHECKSUM_TYPE"));
				prodDefnDataDO.addRow(prodDefnDataRow);
				continue;
			}
			//Update Production data if available
			prodDefnDataRow.set("DEFINITION_ID", row.get("DEFINITION_ID"));
			prodDefnDataRow.set("DEFINITION_TYPE", row.get("DEFINITION_TYPE"));
			prodDefnDataRow.set("DEFINITION_NAME", row.get("DEFINITION_NAME"));
			prodDefnDataRow.set("DEFINITION_VERSION", row.get("DEFINITION_VERSION"));
			prodDefnDataRow.set("DEFINITION_FILE_PATH", row.get("DEFINITION_FILE_PATH"));
			prodDefnDataRow.set("CUMULATIVE_BASE_VERSION", row.get("CUMULATIVE_BASE_VERSION"));
			prodDefnDataRow.set("IS_DIFF_SQL", row.get("IS_DIFF_SQL"));
			prodDefnDataRow.set("CHECKSUM", row.get("CHECKSUM"));
			prodDefnDataRow.set("CHECKSUM_TYPE", row.get("CHECKSUM_TYPE"));
			prodDefnDataDO.updateRow(prodDefnDataRow);
		}
		SyMUtil.getPersistence().update(prodDefnDataDO);
	}
	
}
