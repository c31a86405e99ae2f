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

public class DBSyncHandler {
    static Logger logger 			= Logger.getLogger("CRSLogger");
    String sourceClass 				= "DBSyncHandler";
    
    /**
     * checkForCRSUpdates returns one of FAILED, SUCCESS, DATA_UPTODATE or SCHEMA_CHANGE.
     */
    public static final int FAILED 						= -1;
    public static final int SUCCESS 					= 0;
    
    public static final String SQL_DOWNLOAD_FAILED_FILE 		= "SQL_DOWNLOAD_FAILED_FILE";
    public static final String ZIP_DOWNLOAD_FAILED_FILE 		= "ZIP_DOWNLOAD_FAILED_FILE";
    public static final String DOWNLOAD_FAILED_CRS_URL 		= "DOWNLOAD_FAILED_CRS_URL";
    public static final String SQL_DUMB_FAILED 				= "SQL_DUMB_FAILED";
    public static final String CHECKSUM_MISMATCH_CRS_URL 		= "CHECKSUM_MISMATCH_CRS_URL";
    public static final String CIS_DB_SYNC_FAILED 			= "CIS_DB_SYNC_FAILED";
    public static final String LAST_DOWNLOAD_FAILED_CRS_URL 	= "LAST_DOWNLOAD_FAILED_CRS_URL";
    
    public static final int 	DATA_UPTODATE 			= 1;
    public static final int 	NO_URL					= 101;
    public static final int 	SCHEMA_CHANGE			= 102;
    
    private static final String SEPARATOR = File.separator;
    
    public String updateType			= "SWDBUpdate";

    private String xmlsBase 		= null;
    
    private String baseDir = ApiFactoryProvider.getUtilAccessAPI().getServerHome() + DBSyncHandler.SEPARATOR + "conf"
    		+ DBSyncHandler.SEPARATOR + "CRSData" + DBSyncHandler.SEPARATOR;

    /**
     * Stays 0 unless initDirectories maps the sync type to a definition type.
     */
    private int definitionType = 0;
    
    private List crsStatusListnerList = new ArrayList();
    private List changeListener 		= new ArrayList();
    
    private Map<String, Properties> moduleSyncResult = new HashMap<String, Properties>();
    
    /**
     * Optional; synchorinizeModule writes each module result here only when a caller has assigned
     * a map.
     */
    public HashMap<String, Integer> moduleSyncStatusCollector;
    
    private String currentModule = null;
    
    Long taskId = null;
    
    String sysBaseDir = ApiFactoryProvider.getUtilAccessAPI().getServerHome();
    String dloadToolLoc = sysBaseDir + DBSyncHandler.SEPARATOR + "lib" + DBSyncHandler.SEPARATOR + "downloadTool";
    
    private DBSyncHandler(){
    }
    
    /**
     * Every call builds a new handler, so listeners, sync results and the chosen definition type
     * belong to that caller alone and are never shared between callers.
     */
    public static synchronized DBSyncHandler getInstance(){
    	return new DBSyncHandler();
    }
    
    public void initSynchHnd(String moduleName, String syncType){
    	// This local shadows the field of the same name, so the CRS folder follows the server.home
    	// system property, not the util API server home that baseDir uses.
    	String sysBaseDir = System.getProperty("server.home");
    	initDirectories(moduleName, sysBaseDir, syncType);
    }
    
    public void initSynchHnd(String syncType){
    	initSynchHnd(null, syncType);
    }
    
    // Maps the sync type to its update type and definition type, then sets the CRS data folder
    protected void initDirectories(String moduleName, String sysBaseDir, String syncType){
    	DownloadManager.getInstance();
    	int proxyType = DownloadManager.proxyType;
    	if(syncType != null && syncType.equalsIgnoreCase("PatchDBUpdate")){
    		updateType = syncType;
    		definitionType = 7;
    		// Each of these four database updates uses the next definition type up when the active
    		// database is postgres, e.g. PatchDBUpdate gives 7, or 8 on postgres.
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
    		// These two types leave definitionType as it was: 0 on a new handler, or whatever an
    		// earlier call on the same handler set.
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
    		// A null or unrecognised sync type falls back to SWDBUpdate and also leaves
    		// definitionType unchanged. Matching ignores case.
    		updateType = "SWDBUpdate";
    	}
    	xmlsBase = sysBaseDir + SEPARATOR + "conf" + SEPARATOR + "CRSData";
    }
    
    public void addListner(CRSStatusListener listner){
    	crsStatusListnerList.add(listner);
    }
    
    public void removeListner(CRSStatusListener listner){
    	crsStatusListnerList.remove(listner);
    }
    
    public void addChangeListener(CRSChangeListener listener){
    	changeListener.add(listener);
    }
    
    public void removeChangeListener(CRSChangeListener listener){
    	changeListener.remove(listener);
    }
    
    private void notifyChangeListener(Hashtable table){
    	Iterator iter = changeListener.iterator();
    	final String sourceMethod = "notifyChangeListener";
    	// Each listener gets its own try block so that one failing listener does not stop the
    	// rest. Listeners must not be added or removed from inside a callback, because the list
    	// iterator would then throw on next() outside the try.
    	while(iter.hasNext()){
    		CRSChangeListener listner = (CRSChangeListener) iter.next();
    		try{
    			listner.stateChanged(table);
    		}catch (Exception e) {
				SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while sending table -> "+table+" to listner "+listner, e);
			}
    	}
    }
    
    private void reportListner(Properties prop){
    	Iterator iter = crsStatusListnerList.iterator();
    	final String sourceMethod = "reportListner";
    	// As with change listeners, one failing listener is logged and skipped, and the list must
    	// not change while this loop runs.
    	while(iter.hasNext()){
    		CRSStatusListener listner = (CRSStatusListener) iter.next();
    		try{
    			listner.executionStatus(prop);
    		}catch (Exception e) {
				SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while sending prop -> "+prop+" to listner "+listner, e);
			}
    	}
    }
    
    public void sendStatus(int statusConstant){
    	final String sourceMethod = "sendStatus";
    	try{
			Properties prop = new Properties();
			// The value is stored as a string so that listeners can read it with getProperty;
			// "type" tells them which key holds the value.
			prop.put("type", "statusConstant");
			String constantVal = Integer.toString(statusConstant);
			prop.put("statusConstant", constantVal);
			reportListner(prop);
		}catch (Exception e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception in sending the status constant - "+statusConstant, e);
		}
    }
    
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
    
    public boolean isCRSUpdatesAvailable(String moduleKeyName){
    	final String sourceMethod = "isCRSUpdatesAvailable";
    	boolean returnType = false;
    	try{
    		// Only SUCCESS counts as available; DATA_UPTODATE, SCHEMA_CHANGE, FAILED and any
    		// exception all give false.
    		if(checkForCRSUpdates(moduleKeyName, null, null, null) == DBSyncHandler.SUCCESS){
    			returnType = true;
    		}
    	}catch(Exception e){
    		SyMLogger.error(logger, sourceClass, sourceMethod, "Failed while checking for updates in crs -> ", e);
    	}
    	return returnType;
    }
    
    private int checkForCRSUpdates(String moduleKeyName,String productionModuleKeyName,String schemaVersion,Properties crsProps) throws Exception{
    	final String sourceMethod = "checkForCRSUpdates";
    	// A fresh Properties is made so the callees always have somewhere to record values, but
    	// then localMetaDataId set on success never reaches the caller; a caller that needs it
    	// must pass its own object.
    	if(crsProps == null){
    		crsProps = new Properties();
    	}
    	
    	// The production key, when given, replaces the module key only for the version lookup; the
    	// schema comparison and the log messages still use moduleKeyName.
    	String crsModuleCheck = moduleKeyName;
    	if(productionModuleKeyName != null){
    		crsModuleCheck = productionModuleKeyName;
    	}
    	
    	SyMLogger.info(logger, sourceClass, sourceMethod, "Checking CRSUpdates for moduleKeyName : "+crsModuleCheck);
    	DataObject data = getCRSVersionData(crsModuleCheck);
    	if((data != null) && (!data.isEmpty())){
    		Criteria crit = null;
    		if(schemaVersion != null){
    			crit = new Criteria(Column.getColumn("CRSModuleVersions", "SCHEMA_VERSION"),schemaVersion, 0);
    		}
    		
    		Row versionRow =  data.getRow("CRSModuleVersions",crit);
    		Long metaDataId = (Long)versionRow.get("CRS_MODULE_ID");
    		// With no schema version supplied, the row is read with no criteria and its own
    		// SCHEMA_VERSION is then passed to the schema check.
    		if(schemaVersion == null){
    			schemaVersion = (String)versionRow.get("SCHEMA_VERSION"); 
    		}
			// Status 10 goes out before the schema check and 20 before the metadata check, then
			// 1010 for up to date, 2000 for a schema change and 2010 when no version data is
			// found.
			sendStatus(10);
			if(isSchemaSame(moduleKeyName,schemaVersion,crsProps)){
				Criteria metaCrit = new Criteria(Column.getColumn("LocalCRSModuleData", "CRS_MODULE_ID"), metaDataId, 0);
				Row metaVersion = data.getRow("LocalCRSModuleData",metaCrit);
				Long metaDataVersion = (Long)metaVersion.get("CRS_MODULE_VERSION");
				sendStatus(20);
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


	public int downloadCRSFile(String baseFolder){
		initModuleSyncResult("crs-meta-data");
		PatchDBSyncApi patchDBSyncApi = PatchAPIFactoryProvider.getPatchDBSyncApi();
		// baseDir already ends in a separator, so a folder "f" gives <server
		// home>/conf/CRSData//f/ followed by the meta XML store path.
		final String destinationPath = this.baseDir+SEPARATOR+baseFolder+SEPARATOR+patchDBSyncApi.getCRSMetaXMLStorePath();
		Properties formData = DCApiFactoryProvider.getDCUtilAccessAPI().getTrackingProps();
		
        int errorCode = patchDBSyncApi.downloadCRSMetaXML(destinationPath, formData ,this);
		// Proxy defaults are updated only after a successful download; any other error code is
		// just logged and returned.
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
		// A new map is built on every call, so changes a caller makes to it are not kept.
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
		// This key is also the module name that picks definition type 60 for LinuxPatchScan; the
		// gunzip key maps to the same update type but, passed as the module name, gets 84.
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
	
	public int synchorinizeModule(String moduleKeyName, String baseFolder){
	
		int syncStatus = synchorinizeModule(moduleKeyName, null, null, baseFolder);
		
		// The collector is a public field that stays null until a caller assigns it; results are
		// keyed by module, so syncing the same key again overwrites the earlier status.
		if(moduleSyncStatusCollector != null)
		{
			moduleSyncStatusCollector.put(moduleKeyName, syncStatus);
		}
		
		return syncStatus;
	
	}
	
}
