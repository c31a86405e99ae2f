/*
 * Declares patch database sync operations: fetching files and meta XML from CRS, tracking running
 * flags and last release times for each sync type, force-sync parameters, offline meta and
 * patch-management update files, and downloading helper tools and AV updates. Several state
 * accessors come in get/set pairs keyed by a sync type or a metadata key string.
 */
package com.me.dc.server.factory;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.crawler.DBSyncHandler;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.devicemanagement.framework.server.admin.SoMEvent;
import com.me.uems.patch_mgmt.task.PatchDBSyncBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;

public interface PatchDBSyncApi {
    /**
     * Reports its outcome as an int and declares no checked exception, as do the meta XML download
     * and the sync stop-file download.
     */
    int downloadFileFromCRS(String moduleName, String fileName, Properties CRSSettings, DBSyncHandler dbSyncHandler, String cloudPath, String localPath);

    String getPatchEncryptionKey();

    String getCRSBaseUrl();

    String getCRSMetaXMLStorePath();

    void updateDefaultProxyDetails();
    
    void DownloadFailedPatches(ArrayList failedPatchesList , String reason);

    void resetDailyLogonCount() throws Exception;

    boolean syncOldData();

    void addStaticFileToDB(String moduleName, String fileName) throws Exception;

    void addEntryForCustomer(String moduleName, String oldFileName, Integer syncStatus, String startTime,String endTime) throws Exception;

    void sendPatchDbSyncFailMsg(String syncType, String mailTemplate, boolean errorMailToCustomer);

    int downloadCRSMetaXML(String metaXMLCloudPath, Properties CRSSettings, DBSyncHandler dbSyncHandler);

    boolean isDbCorrupted();

    /**
     * The running flag and the release time below are both keyed by the sync type string, so the
     * setter and the getter must receive the same string.
     */
    boolean isSyncRunning(String syncType);

    void setSyncRunning(String syncType, boolean isSyncRunning);

    String getLastReleaseTime(String syncType);
    
    void setLastReleaseTime(String syncType, String lastReleaseTime);

    DataObject getGlobalMetaDataDo(Criteria criteria) throws DataAccessException;

    String getPatchDBSyncNextScheduledTime(String onDemandString, boolean isUserInitiated);

    /**
     * Returns a raw HashMap, so callers read entries by key with no compile-time type checks. It
     * may also raise DCAPIException.
     */
    HashMap initiatePatchDBSync(String syncType) throws DCAPIException;

    boolean isOnDemandVulDBSyncAllowed() throws DCAPIException;

    void stopSync(String deploymentFile, String fileName, String filePath);

    void initiateSync(String syncType);

    void generateDeploymentStopFiles(int type, JSONObject file, boolean progBar);

    void generateGlobalMetaDataFiles();

    String getForceSyncParams(String syncType, String paramKey);

    void addForceSyncParams(String syncType, String fileDetails);

    JSONObject getFileDetails();

    int downloadSyncStopFile(boolean progBar);

    void addDeploymentFilesToCustomerSpace(int type, JSONObject file);

    void checkAndInitiateOfflineMetaDownload(SoMEvent[] somEvent);

    void deleteTempFolder(String tempDownloadPath);

    boolean isCloudPlatform();

    String getTempFolder(String syncType) throws Exception;
    
    boolean isDBSyncRunning(String syncType);

    HashMap getOfflineMetaUpdateDetails();

    boolean downloadPatchMgmtUpdates(boolean downloadScheduledUpdatesFile);

    JSONObject readPatchMgmtUpdatesFile();

    /**
     * Metadata of the patch-management updates file is read and written as string key-value pairs
     * through this getter and the setter below.
     */
    String getPatchMgmtUpdatesFileMeta(String key);

    void setPatchMgmtUpdatesFileMeta(String key, String value);

    JSONObject getPatchMgmtFileContent();

    ArrayList<String> getTableList(String firstName) throws Exception;

    boolean copyExternalDownloader(Properties scriptsDetails);

    void createSuseTokenScheduler();
    
    PatchDBSyncBean ValNotRequiredPatchesHandling(PatchDBSyncBean patchDBSyncBean);

    void updateROSummaryStatus();
    
    void updateAcceptPatchFromStoreParam();

    void updateOfflineMetaDloadFrequency();

    void reGenerateProductXmlForLinux();

    /**
     * These two overloads take unrelated types, HashMap and List. A call that passes a literal
     * null matches both and fails to compile unless the argument is cast.
     */
    void downloadAVUpdates(HashMap avUpdatePathDetails);

    void downloadAVUpdates(List pathList);

    boolean checkVersion(Long scanStartTime);

    boolean downloadHeadlessChrome();

    boolean checkForNewChromePackageUpdate();

    String getForceSyncDetailsParam(String syncType);

    void downloadPhantomJS();

    boolean isChromeDriverTool();

    boolean copyRHYumCache(Properties CRSSettings);

    boolean copyNetworkDeviceDlls(Properties CRSSettings, String cloudPath);

    void triggerNotification(PatchDBSyncBean patchDBSyncBean, boolean forceSync, String oldFileName);
    
    void deleteAllTablesInModule(String moduleName);

    /**
     * These four methods return Boolean wrappers, so an implementation may return null. Unboxing
     * that null into a boolean at the caller would throw NullPointerException.
     */
    Boolean isGENFWCacheEnabledForPatchScan();

    Boolean checkIfPopulateAPDTargets(Long customerId);

    Boolean isAPDTargetPopulationDistributionEnabled();

    Boolean isDiffDOPatchFullScanEnabled();

    void updateDiffDOPatchFullScanOverride();

}
