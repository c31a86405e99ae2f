/*
 * Carries out the server side of patch database sync. Files such as the CRS meta XML, the dbsync
 * stop file, patchmgmtupdates.json and tool packages are fetched through the download managers,
 * usually with a conditional If-Modified-Since request. In proxy type 3 nothing is requested over
 * the network, and the files must already be under conf/CRSData/updatedb or at their target path.
 * Results are kept in shared stores: static crawler params, force-sync params, patch report and
 * patch DB params, org cache keys and the static running flag of StaticDBSyncTask. Failed CRS
 * downloads pass through saveDownloadFailureDetails, and the definition-copy methods wrap their
 * database updates in a user transaction that is rolled back on any exception.
 */
package com.me.galderel.server.crawler;

import com.adventnet.db.api.RelationalAPI;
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
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.crawler.DBCrawlerSyncUtil;
import com.adventnet.sym.server.crawler.DBSyncDownloadUtil;
import com.adventnet.sym.server.crawler.DBSyncHandler;
import com.adventnet.sym.server.crawler.util.DBSyncDMSDownloadUtil;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.patch.epm.EPMPatchUtil;
import com.adventnet.sym.server.patch.util.ExternalDLLUtil;
import com.adventnet.sym.server.patch.util.PMServiceHandlerUtil;
import com.adventnet.sym.server.patch.util.PatchDBTaskUtil;
import com.adventnet.sym.server.patch.util.PatchDBUtil;
import com.adventnet.sym.server.patch.util.PatchDownloadRequestHandlerUtil;
import com.adventnet.sym.server.patch.util.PatchHandler;
import com.adventnet.sym.server.patch.util.PatchResourceSummaryUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.util.DCEventLogUtil;
import com.adventnet.sym.webclient.message.MessageProvider;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.patch.api.v1.service.PatchSyncService;
import com.me.dc.patch.core.utils.DBSyncUtil;
import com.me.dc.patch.util.PatchTuesdayUtil;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.dc.server.factory.PatchDBSyncApi;
import com.me.dc.vulnerability.core.NetworkDevicesUtil;
import com.me.galderel.standalone.healthChecker.util.DatabaseCheckerUtil;
import com.me.devicemanagement.framework.server.admin.SoMEvent;
import com.me.devicemanagement.framework.server.cache.CacheAccess;
import com.me.devicemanagement.framework.server.dms.DMSDownloadEvent;
import com.me.devicemanagement.framework.server.dms.exception.DMSException;
import com.me.devicemanagement.framework.server.downloadmgr.DownloadManager;
import com.me.devicemanagement.framework.server.downloadmgr.DownloadStatus;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import com.me.devicemanagement.framework.server.mailmanager.EMailAddressHandler;
import com.me.devicemanagement.framework.server.util.ChecksumProvider;
import com.me.devicemanagement.framework.server.util.EncKeyMaskingUtil;
import com.me.devicemanagement.framework.server.util.I18NUtil;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.devicemanagement.onpremise.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.start.StartupUtil;
import com.me.uems.patch_mgmt.common.factory.PatchAPIFactoryProvider;
import com.me.uems.patch_mgmt.common.util.PatchMetaUtil;
import com.me.uems.patch_mgmt.downloads.onpremise.offlinemeta.utils.LinuxOfflineMetaUtil;
import com.me.uems.patch_mgmt.patch_database_settings.onpremise.util.ForceSyncUtil;
import com.me.uems.patch_mgmt.patch_database_settings.util.PatchDBHandler;
import com.me.uems.patch_mgmt.suse_settings.onpremise.util.SuseSettingsUtil;
import com.me.uems.patch_mgmt.task.CustomerDBSyncTask;
import com.me.uems.patch_mgmt.task.CustomerDBSyncUtil;
import com.me.uems.patch_mgmt.task.PatchDBSyncBean;
import com.me.uems.patch_mgmt.task.StaticDBSyncTask;
import com.me.uems.patch_mgmt.task.TestEnvSync;
import com.me.uems.patch_mgmt.task.UpdateDBTaskUtil;
import com.zoho.security.validator.zip.ZSecZipSanitizer;
import com.zoho.security.validator.zip.ZipSanitizerRule;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Apart from path strings computed when an instance is built, sync flags, timestamps and error
 * details are kept in shared stores, so separate instances of this class read and write the same
 * values.
 */
public class PatchDBSyncApiImpl implements PatchDBSyncApi {

    /**
     * Two loggers are in use: general patch messages go to PatchManagementLogger, while per-file
     * download outcomes in the CRS methods go to CRSLogger, so the trace of one sync can be split
     * across both logs.
     */
    private static Logger logger = Logger.getLogger("PatchManagementLogger");
    private static Logger crsLogger = Logger.getLogger("CRSLogger");
    /**
     * Passed as the class name to SyMLogger in the definition-copy methods; unlike the loggers it
     * is an instance field.
     */
    String sourceClass = "PatchDBSyncApiImpl";
    private static final String SEPARATOR = File.separator;
    /**
     * Resolved once per instance from the server home; dloadToolLoc is built from it, so both keep
     * the server home seen when the object was constructed.
     */
    String sysBaseDir = ApiFactoryProvider.getUtilAccessAPI().getServerHome();
    /**
     * The lib/downloadTool folder under the server home: copyExternalDownloader stages zips in its
     * new and temp subfolders, and extractFileFromZip copies the extracted properties file
     * directly into it.
     */
    String dloadToolLoc = sysBaseDir + PatchDBSyncApiImpl.SEPARATOR + "lib" + PatchDBSyncApiImpl.SEPARATOR + "downloadTool";
    /**
     * Force-sync param key under which downloadSyncStopFile stores the Last-Modified value of the
     * stop file, and from which it reads that value back for the next conditional request.
     */
    public static final String LAST_DBSYNC_DOWNLOAD_TIME = "DBSyncForce_Modified_Time";
    
    /**
     * The conf/CRSData folder under the server home, already ending with a separator. The
     * definition copies read each downloaded file from baseDir plus baseFolder plus the entry's
     * relativeLocation, and deleteTempFolder removes subfolders of it.
     */
    private String baseDir = ApiFactoryProvider.getUtilAccessAPI().getServerHome()+File.separator+"conf"+File.separator+"CRSData"
    + File.separator;

    /**
     * Returns a status for one CRS file. 0 means the file is present with a valid checksum, 10009
     * a checksum mismatch, 10008 that nothing could be obtained, and any other value is the
     * download manager's status. Any result other than 0 and 10010 is recorded through
     * saveDownloadFailureDetails and then followed by sendStatus(2040). A checksum mismatch
     * therefore sends 2050 from that method and then 2040 from here.
     */
    @Override
    public int downloadFileFromCRS(String url, String fileName, Properties formData, DBSyncHandler dbSyncHandler,
            String checksum, String checksumType) {
        DownloadManager downloadMgr = DownloadManager.getInstance();
        UpdateDBTaskUtil updateDBTaskUtil = UpdateDBTaskUtil.getInstance();
        // proxyType is a static field of DownloadManager, so it reflects the current global proxy
        // setting rather than anything passed in.
        int proxyType = DownloadManager.proxyType;
        // Default failure code. It remains the result whenever neither branch below produces
        // another status.
        int statusCode = 10008;
        DownloadStatus downloadStatus = null;
        // In proxy type 3 nothing is fetched. The file must already exist at fileName and is only
        // checksum-validated, giving 0 or 10009; a missing file gives 10008.
        if (proxyType == 3) {
            if (ApiFactory.getFileAccessAPI().isFileExists(fileName)) {
                statusCode = updateDBTaskUtil.validateChecksum(fileName, checksum, checksumType) ? 0
                        : 10009;
            } else {
                statusCode = 10008;
            }
        } else {
            // A conditional request is sent only when CHECK_IS_MODIFIED is exactly "true" and a
            // LAST_CRS_DOWNLOAD_TIME is stored. The server can then answer not-modified, which is
            // why 10010 is treated as a non-failure further down.
            if ("true".equals(DBCrawlerSyncUtil.getStaticCrawlerParam("CHECK_IS_MODIFIED"))
                    && (DBCrawlerSyncUtil.getStaticCrawlerParam("LAST_CRS_DOWNLOAD_TIME") != null)) {
                Properties header = new Properties();
                header.setProperty("If-Modified-Since", DBCrawlerSyncUtil.getStaticCrawlerParam("LAST_CRS_DOWNLOAD_TIME"));
                downloadStatus = downloadMgr.downloadFile(url, fileName, formData, header);
            } else {
                downloadStatus = downloadMgr.downloadFile(url, fileName, formData);
            }
            // In a test sync environment the caller's checksum is replaced by one generated from
            // the downloaded file itself, and the validation below compares against that value.
            if (TestEnvSync.isTestEnvSync()) {
                TestEnvSync testEnvSync = new TestEnvSync();
                checksum = testEnvSync.generateOldChecksumValue(fileName);
            }
            statusCode = downloadStatus.getStatus();
            if (statusCode == 0) {
                // A successful transfer still counts as failed when the checksum does not match.
                // The status becomes 10009 and the file is deleted so that the bad copy is not
                // left at fileName; a failed delete is only logged.
                if (!updateDBTaskUtil.validateChecksum(fileName, checksum, checksumType)) {
                    statusCode = 10009;
                    try {
                        boolean res = ApiFactory.getFileAccessAPI().deleteFile(fileName);
                        if (!res) {
                            crsLogger.log(Level.SEVERE, "File: {0} deletion failed", fileName);
                        } else {
                            crsLogger.log(Level.SEVERE, "File: {0} deleted", fileName);
                        }
                    } catch (Exception e) {
                        crsLogger.log(Level.SEVERE, "Error Occurred when deleting file: " + fileName, e);
                    }
                }
            } else {
                // Failure path: only an error message containing Connect, SSL, Socket, EOF or 504
                // triggers retries. Any other failure keeps its first status without retrying.
                String errorMsg = downloadStatus.getErrorMessage();
                // Retry Download Process if any Connect/socket/ SSL/ 504 Exception
                if (errorMsg.contains("Connect") || errorMsg.contains("SSL") || errorMsg.contains("Socket")
                        || errorMsg.contains("EOF") || errorMsg.contains("504")) {
                    crsLogger.log(
                            Level.SEVERE,
                            "File: {0} Download failed with Connect / socket/ SSL/ 504 Exception - {0}, Download Path - {1}",
                            new Object[] { errorMsg, fileName });
                    try {
                        // Waits 5 seconds once, then makes up to 5 further attempts back to back
                        // and stops at the first status 0. The retries call downloadFile without
                        // the If-Modified-Since header. If the sleep is interrupted, no retry is
                        // made and the earlier failure status stands.
                        Thread.sleep(5000);
                        for (int retry = 0; retry < 5; retry++) {
                            downloadStatus = downloadMgr.downloadFile(url, fileName, formData);
                            statusCode = downloadStatus.getStatus();
                            if (statusCode == 0) {
                                crsLogger.log(Level.SEVERE, "File: {0} Downloaded in retry attempt {1}", new Object[] {
                                        fileName, retry });
                                break;
                            } else {
                                crsLogger.log(Level.SEVERE, "File: {0} Downloaded failed retry attempt {1}", new Object[] {
                                        fileName, retry });
                            }
                        }
                    } catch (InterruptedException e) {
                        crsLogger.log(Level.SEVERE, "Error Occurred when Thread Sleep", e);
                    }
                }
            }
            // The server's Last-Modified value is stored only after a status 0 and only when
            // SAVE_LAST_CRS_DOWNLOAD_TIME is "true". The next call's If-Modified-Since header
            // therefore advances only on success.
            if (statusCode == 0
                    && "true".equals(DBCrawlerSyncUtil.getStaticCrawlerParam("SAVE_LAST_CRS_DOWNLOAD_TIME"))) {
                String lastModifiedTimeStr = downloadStatus.getLastModifiedTime();
                DBCrawlerSyncUtil.updateStaticCrawlerParam("LAST_CRS_DOWNLOAD_TIME", lastModifiedTimeStr);
            }
        }
        // Both 0 and 10010 are excluded, so a not-modified answer is neither recorded as a failure
        // nor reported to the handler.
        if (statusCode != 0 && statusCode != 10010) {
            String dowloadFailedUrl = url;
            // In proxy type 3 the url is reduced to its last path element with File.getName before
            // it is recorded; for example, a url ending in /dc-crs/a.xml is stored as a.xml.
            if (proxyType == 3) {
                dowloadFailedUrl = new File(dowloadFailedUrl).getName();
            }
            saveDownloadFailureDetails(statusCode, downloadStatus, dowloadFailedUrl, dbSyncHandler);
            dbSyncHandler.sendStatus(2040);
        }
        return statusCode;
    }
    
    @Override
    public String getPatchEncryptionKey() {
        return "<PATCH_ENCRYPTION_KEY>";
    }

    /**
     * Uses the configured CRS base URL and falls back to the built-in default only when the
     * configured value is null or exactly empty.
     */
    @Override
    public String getCRSBaseUrl() {
        String linkLocation = ApiFactoryProvider.getUtilAccessAPI().getCrsBaseUrl();
        if (linkLocation == null || linkLocation.equals("")) {
            linkLocation = "https://patchdb.example";
            logger.log(Level.INFO, "Returning default value : " + linkLocation);
        }
        return linkLocation;
    }
    
    /**
     * Relative path of the CRS meta XML, joined with the platform separator; callers resolve it
     * against their own base folder.
     */
    @Override
    public String getCRSMetaXMLStorePath() {
        return "dc-crs" + File.separator + "crs-meta-data.xml";
    }
    
    /**
     * Acts only when the proxy_defined parameter is exactly "false". It then records a direct
     * connection (proxyType 1, proxy_defined true), sets is-closed-netowrk to false, hides the
     * PROXY_NOT_CONFIGURED message and rewrites the proxy properties file. Any other value,
     * including null, leaves the settings untouched. Exceptions are printed and swallowed.
     */
    @Override
    public void updateDefaultProxyDetails() {
        try {
            String proxyDefined = SyMUtil.getSyMParameter("proxy_defined");
            if (proxyDefined != null && proxyDefined.equals("false")) {
                Logger.getLogger("PatchActionLogger").log(
                        Level.INFO,
                        "Proxy is not defined in the network, but patch DB update is success, so we are updating Direct Connection");
                SyMUtil.updateSyMParameter("is-closed-netowrk", "false");
                SyMUtil.updateSyMParameter("proxy_defined", "true");
                SyMUtil.updateSyMParameter("proxyType", "1");
                MessageProvider.getInstance().hideMessage("PROXY_NOT_CONFIGURED");
                writeDefaultProxyConfigurationFile();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Delegates to PatchDBTaskUtil.startDloadFailedPatchDownload with the same list and user name;
     * no filtering happens here.
     */
    @Override
    public void DownloadFailedPatches(ArrayList newPatchList, String userName) {
        PatchDBTaskUtil.startDloadFailedPatchDownload(newPatchList, userName);
    }
    
    @Override
    public void resetDailyLogonCount() throws Exception {
        SyMUtil.resetDailyLogonCount();

    }
    
    /**
     * Rewrites proxy-details.props under the installation's Conf/User-Conf folder so that it holds
     * only proxyType=1. An existing file is deleted first, so any other keys it held are dropped.
     * Only the immediate parent folder is created when missing (mkdir, not mkdirs). Failures are
     * logged as warnings and not rethrown.
     */
    private void writeDefaultProxyConfigurationFile() {
        try {
            logger.log(Level.INFO, "Going to write proxy configuration file.");
            Properties props = new Properties();
            String proxyDetailsFile = SyMUtil.getInstallationDir() + File.separator + "Conf" + File.separator + "User-Conf"
                    + File.separator + "proxy-details.props";
            props.put("proxyType", "1");
            logger.log(Level.INFO, "proxyDetailsFile Location : " + proxyDetailsFile);
            logger.log(Level.INFO, "Proxy details : " + props);
            if (new File(proxyDetailsFile).exists()) {
                logger.log(Level.INFO, "proxyDetailsFile deleted status  : " + new File(proxyDetailsFile).delete());
            }
            File proxyFile = new File(proxyDetailsFile);
            if (!proxyFile.getParentFile().exists()) {
                logger.log(Level.INFO, "Folder not available : " + proxyFile.getParentFile());
                // parent folder not available, so we have to create.
                logger.log(Level.INFO, "Is Folder created : " + proxyFile.getParentFile().mkdir());
            }
            StartupUtil.storeProperties(props, proxyDetailsFile, "proxy details");
            logger.log(Level.INFO, "Proxy added Successfully : Direct Connection");
        } catch (Exception ex) {
            logger.log(Level.WARNING,
                    "Unable to write Default configuration settings in proxy config file. Exception : ", ex);
        }
    }

    /**
     * Gives a fixed false.
     */
    @Override
    public boolean syncOldData() {
        return false;
    }

    /**
     * Has no body, so calls such as the one in checkForNewChromePackageUpdate have no effect
     * whenever the factory returns this class.
     */
    @Override
    public void addStaticFileToDB(String osVersionFilePath, String cacheName) throws Exception {
    }

    /**
     * Only repoName is used: customer metadata for all managed customers is added or updated for
     * that repository through PatchMetaUtil.
     */
    @Override
    public void addEntryForCustomer(String repoName, String metaDataFileName, Integer order, String osVersionFilePath,
            String cacheName) throws Exception {
        new PatchMetaUtil().addOrUpdateCustomerMetaDataForAllMangedCustomers(repoName);
    }

    /**
     * Subject, message and the notification flag are ignored; only showSyncFailedMsg is called on
     * a new UpdateDBTaskUtil.
     */
    @Override
    public void sendPatchDbSyncFailMsg(String subject, String message, boolean isFailureNotification) {
        new UpdateDBTaskUtil().showSyncFailedMsg();
    }

    /**
     * Fetches crs-meta-data through the DMS download utility and returns a status in the same
     * scheme as downloadFileFromCRS. In proxy type 3 the result is 0 only when a file already
     * exists at destinationPath, otherwise 10008. A 0 may store the new Last-Modified time, 10010
     * is logged as skipped, and every other code goes to saveDownloadFailureDetails. Unlike
     * downloadFileFromCRS, no extra sendStatus(2040) follows here.
     */
    @Override
    public int downloadCRSMetaXML(String destinationPath,Properties formData,DBSyncHandler dbSyncHandler) {
        // The returned instance is discarded; only the static proxyType is read below.
        DownloadManager.getInstance();
        int statusCode = 10008;
        // Preset to the meta JSON download URL so that a failure recorded without a download event
        // still names a URL.
        String downloadFailedUrl = DBSyncDMSDownloadUtil.getInstance().getMetaJsonDownloadUrl();
        DownloadStatus downloadStatus = null;
        if (DownloadManager.proxyType == 3) {
            crsLogger.log(Level.INFO, "No connection to internet is configured in the proxy settings.");

            // check whether the file exists or not
            if (ApiFactory.getFileAccessAPI().isFileExists(destinationPath)) {
                statusCode = 0;
            }
        } else {

            // download latest crs meta xml
            DMSDownloadEvent dmsDownloadEvent = null;
            Properties headers = null;
            String checkIfModified = DBCrawlerSyncUtil.getStaticCrawlerParam("CHECK_IS_MODIFIED");
            String lastDownloadTime = DBCrawlerSyncUtil.getStaticCrawlerParam("LAST_CRS_DOWNLOAD_TIME");
            // The header is added only when CHECK_IS_MODIFIED is "true" and a previous time is
            // stored. Otherwise headers stays null and an unconditional request is made.
            if ("true".equals(checkIfModified) && lastDownloadTime != null) {
                headers = new Properties();
                headers.setProperty("If-Modified-Since", lastDownloadTime);
            }
            try {
                dmsDownloadEvent = DBSyncDMSDownloadUtil.getInstance().downloadFile("crs-meta-data", destinationPath,
                        true, formData, headers);
                if (dmsDownloadEvent == null) {
                    crsLogger.log(Level.SEVERE, "dmsDownloadEvent is NULL");
                }
            } catch (Exception ex) {
                // Maps DMS error codes to statuses: DMS006 gives 7111, DMS002 gives 10009 and
                // DMS003 gives 404. DMS004, DMS005 and any other code keep 10008, as do exceptions
                // that are not DMSException.
                logger.log(Level.SEVERE, "Exception occurred when downloading crs-meta-data.xml", ex);
                statusCode = 10008;
                String errorCode = ex instanceof DMSException ? ((DMSException) ex).getErrorCode() : null;
                if (errorCode != null) {
                    switch (errorCode) {
                    case "DMS006":
                        downloadFailedUrl = DBSyncDMSDownloadUtil.getInstance().getMetaJsonDownloadUrl();
                        statusCode = 7111;
                        break;
                    case "DMS002":
                        downloadFailedUrl = DBSyncDMSDownloadUtil.getInstance().getMetaJsonDownloadUrl();
                        statusCode = 10009;
                        break;
                    case "DMS003":
                        downloadFailedUrl = DBSyncDMSDownloadUtil.getInstance().getMetaJsonDownloadUrl();
                        statusCode = 404;
                        break;
                    case "DMS004":
                    case "DMS005":
                        downloadFailedUrl = DBSyncDMSDownloadUtil.getInstance().getMetaJsonDownloadUrl();
                        break;
                    default:
                        break;
                    }
                }
            }
            // A returned download status overrides whatever the catch block set, and the failure
            // URL becomes the CRS file path reported by the event.
            if (dmsDownloadEvent != null && dmsDownloadEvent.getDownloadStatus() != null) {
                downloadStatus = dmsDownloadEvent.getDownloadStatus();
                statusCode = downloadStatus.getStatus();
                downloadFailedUrl = dmsDownloadEvent.getCrsFilePath();
            }
        }
        if (statusCode == 0) {
            crsLogger.log(Level.INFO, "crs-meta-data.xml download success.");
            String saveDownloadTime = DBCrawlerSyncUtil.getStaticCrawlerParam("SAVE_LAST_CRS_DOWNLOAD_TIME");
            // downloadStatus is null when the 0 came from the proxy-type-3 file check, so no
            // download time is stored in that case.
            if (downloadStatus != null && "true".equals(saveDownloadTime)) {
                String lastModifiedTimeStr = downloadStatus.getLastModifiedTime();
                DBCrawlerSyncUtil.updateStaticCrawlerParam("LAST_CRS_DOWNLOAD_TIME",
                        lastModifiedTimeStr);
            }
        } else if (statusCode == 10010) {
            crsLogger.log(Level.INFO, "crs-meta-data.xml file not modified. so skipped download");
        } else {
            crsLogger.log(Level.INFO, "crs-meta-data.xml download failed !!");
            saveDownloadFailureDetails(statusCode, downloadStatus, downloadFailedUrl, dbSyncHandler);
        }
        return statusCode;
    }
    
    /**
     * Persists the latest sync failure into patch report parameters and static crawler params and
     * notifies the handler; it does nothing for 0 and 10010. The switch picks a message key,
     * optional arguments and an error code per status. errorCode starts at -1 and stays -1 for
     * 10009 and 404, so ERROR_KB_URL is looked up for -1 in those cases. The last four report
     * parameters are overwritten on every failing call.
     */
    public void saveDownloadFailureDetails(int statusCode, DownloadStatus downloadStatus, String downloadFailedUrl,
            DBSyncHandler dbSyncHandler) {
        PatchUtil patchUtil = PatchUtil.getInstance();
        if (statusCode != 0 && statusCode != 10010) {
            int errorCode = -1;
            String errorMsgKey = "";
            String errorMsgArgs = "";
            // Cases are matched by value, so the default branch written in the middle runs only
            // for codes other than 10009, 404 and 7111.
            switch (statusCode) {
            // Checksum failure: the URL is kept in CHECKSUM_MISMATCH_CRS_URL and the handler
            // receives 2050. DOWNLOAD_FAILED_CRS_URL is not updated on this path.
            case 10009:
                crsLogger.log(Level.INFO, "{0} failed to download due to integrity verification failed", downloadFailedUrl);
                errorMsgKey = "dc.patch.updatedb.integrity_verification_failed";
                DBCrawlerSyncUtil.updateStaticCrawlerParam("CHECKSUM_MISMATCH_CRS_URL", downloadFailedUrl);
                DBCrawlerSyncUtil.updateStaticCrawlerParam("LAST_DOWNLOAD_FAILED_CRS_URL",
                        "DOWNLOAD_FAILED_CRS_URL - Checksum failed for URL: " + downloadFailedUrl);
                dbSyncHandler.sendStatus(2050);
                break;
            default:
                // When a download status is available, the cause is inferred from its contents.
                // The raw message key is checked for the disk-space phrase, and the localized
                // message built from key and args is checked for ValidatorException or
                // SSLHandshakeException.
                if (downloadStatus != null) {
                    crsLogger.log(Level.INFO, "{0} failed to download with status {1}",
                            new Object[] { downloadFailedUrl, String.valueOf(statusCode) });
                    errorMsgKey = downloadStatus.getErrorMessageKey();
                    errorMsgArgs = downloadStatus.getErrorMessageArgs() == null ? "" : downloadStatus.getErrorMessageArgs()
                            .toString();
                    String errorMsg = I18NUtil.transformRemarks(downloadStatus.getErrorMessageKey(), errorMsgArgs);
                    // Disk-space failure: sets SYNC_FAILED_BY_DISK_SPACE, swaps in the
                    // insufficient-space key with null args, and sends no handler status on this
                    // branch.
                    if(errorMsgKey != null && errorMsgKey.contains("there is not enough space on the disk")) {
                        SyMUtil.updateSyMParameter("SYNC_FAILED_BY_DISK_SPACE", "true");
                        errorMsgKey = "dc.patch.updatedb.insufficient_disk_space";
                        errorMsgArgs = null;
                        DBCrawlerSyncUtil.updateStaticCrawlerParam("LAST_DOWNLOAD_FAILED_CRS_URL",
                                "SYNC_FAILED_BY_DISK_SPACE");
                    } else if(errorMsg != null && (errorMsg.contains("ValidatorException") || errorMsg.contains("SSLHandshakeException"))) {
                        errorCode = 7111;
                        errorMsgKey = "dc.patch.updatedb.secure_connection_failed";
                        errorMsgArgs = null;
                        DBCrawlerSyncUtil.updateStaticCrawlerParam("LAST_DOWNLOAD_FAILED_CRS_URL", 
                                "DOWNLOAD_FAILED_CRS_URL - Connection failed for URL: " + downloadFailedUrl);
                        dbSyncHandler.sendStatus(2040);
                    } else {
                        // Every other failure with a status derives the error code from the
                        // localized message through PatchUtil and sends 2050.
                        errorCode = PatchUtil.getErrorCodefromerrorMsg(errorMsg);
                        // If the downloadstatus object is not null, then the
                        // error will be due to file download failure
                        DBCrawlerSyncUtil.updateStaticCrawlerParam("LAST_DOWNLOAD_FAILED_CRS_URL",
                                "DOWNLOAD_FAILED_CRS_URL - Download failed for URL: " + downloadFailedUrl);
                        dbSyncHandler.sendStatus(2050);
                    }
                } else {
                    errorMsgKey = "dc.patch.download.Download_failed";
                    if (DownloadManager.proxyType == 3) {
                        crsLogger.log(Level.INFO, "{0} failed to download due to no internet connection", downloadFailedUrl);
                        errorCode = 7110;
                        // If updatedb is not exists in the Server folder.
                        if (!ApiFactoryProvider.getFileAccessAPI().isFileExists("../conf/CRSData/updatedb")) {
                            errorMsgKey = "dc.patch.download.Download_failed_updatedb_not_exists";
                        }
                    }
                    DBCrawlerSyncUtil.updateStaticCrawlerParam("LAST_DOWNLOAD_FAILED_CRS_URL",
                            "DOWNLOAD_FAILED_CRS_URL - Connection failed for URL: " + downloadFailedUrl);
                    dbSyncHandler.sendStatus(2040);
                }
                // Every default-branch outcome records the URL in DOWNLOAD_FAILED_CRS_URL, after
                // the branch-specific LAST_DOWNLOAD_FAILED_CRS_URL text.
                DBCrawlerSyncUtil.updateStaticCrawlerParam("DOWNLOAD_FAILED_CRS_URL", downloadFailedUrl);
                break;
            case 404:
                crsLogger.log(Level.INFO, "{0} failed to download with 404 status", downloadFailedUrl);
                errorMsgKey = "dc.server.dloadmanager.The_http_status_code_returned";
                errorMsgArgs = "404";
                DBCrawlerSyncUtil.updateStaticCrawlerParam("DOWNLOAD_FAILED_CRS_URL", downloadFailedUrl);
                DBCrawlerSyncUtil.updateStaticCrawlerParam("LAST_DOWNLOAD_FAILED_CRS_URL",
                        "DOWNLOAD_FAILED_CRS_URL - 404 Error: " + downloadFailedUrl);
                dbSyncHandler.sendStatus(2050);
                break;
            // 7111 only sets the secure-connection key and code; no crawler param is written and
            // no handler status is sent on this path.
            case 7111:
                errorCode = 7111; // TLS_CODE Error.
                errorMsgKey = "dc.patch.updatedb.secure_connection_failed";
                errorMsgArgs = null;
                break;
            }
            if (Integer.toString(errorCode) != null) {
                String patchDbErrorCode = Integer.toString(errorCode);
                if (patchDbErrorCode != null && !patchDbErrorCode.isEmpty()) {
                    // The KB URL is derived from the numeric error code, so it is refreshed on
                    // every failing call, including those where the code stayed -1.
                    String errorKBURL = DBSyncDownloadUtil.getfailureAppendStringFromErrorCode(Integer
                            .parseInt(patchDbErrorCode));
                    patchUtil.updatePatchReportParameter("ERROR_KB_URL", errorKBURL);
                }
            }
            // These writes replace the previous failure details. errorMsgArgs can be null here,
            // for example on the disk-space and secure-connection paths.
            patchUtil.updatePatchReportParameter("LAST_UPDATE_ERROR_CODE", Integer.toString(errorCode));
            patchUtil.updatePatchReportParameter("LAST_DB_UPDATE_ERROR_MSG_KEY", errorMsgKey);
            patchUtil.updatePatchReportParameter("LAST_DB_UPDATE_ERROR_MSG_ARGS", errorMsgArgs);
            patchUtil.updatePatchReportParameter("LAST_DB_UPDATE_DOWNLOAD_FAILED_URL", downloadFailedUrl);
        }
    }
    
    @Override
    public boolean isDbCorrupted() {
        return DatabaseCheckerUtil.isDbCorrupted();
    }
    
    /**
     * schedulerType is ignored. The answer is the static isSyncRunning flag of StaticDBSyncTask,
     * shared by every caller in the process.
     */
    @Override
    public boolean isSyncRunning(String schedulerType) {
        return StaticDBSyncTask.isSyncRunning;
    }

    /**
     * Writes the same static flag that isSyncRunning reads, whatever schedulerType is passed.
     */
    @Override
    public void setSyncRunning(String schedulerType, boolean isSyncRunning) {
        StaticDBSyncTask.isSyncRunning = isSyncRunning;
    }

    /**
     * Reads any static crawler param by key; the result of the getInstance call is not used, as in
     * setLastReleaseTime.
     */
    @Override
    public String getLastReleaseTime(String key) {
        DBCrawlerSyncUtil.getInstance();
        return DBCrawlerSyncUtil.getStaticCrawlerParam(key);
    }

    @Override
    public void setLastReleaseTime(String key, String value) {
        DBCrawlerSyncUtil.getInstance();
        DBCrawlerSyncUtil.updateStaticCrawlerParam(key, value);
    }
    
    /**
     * Records status under the dbsyncstop force-sync param, with null or empty stored as "--".
     * Unless status equals "false" ignoring case, it adds event 150 for DC-SYSTEM-USER with the
     * current event time as argument. The event text is message when non-empty, otherwise
     * defaultContent. A null status throws at the comparison after the param has been written.
     */
    @Override
    public void stopSync(String message, String status, String defaultContent) {
        addForceSyncParams("dbsyncstop", status);
        if(!status.equalsIgnoreCase(Boolean.FALSE.toString())) {
            String i18n = defaultContent;
            Object args = Utils.getEventTime(System.currentTimeMillis());
            if (message != null && !message.isEmpty()) {
                i18n = message;
            }
            DCEventLogUtil.getInstance().addEvent(150, "DC-SYSTEM-USER", null, i18n,
                    args, true);
    logger.log(Level.INFO,message);
    }
    }

    /**
     * Logs the message and adds event 151, with the message or the syncInitiated key as text. It
     * then sets ForceSync to "true" and calls forceSync, both through the factory-provided APIs
     * rather than on this instance. Any exception is logged and swallowed, so a failing forceSync
     * leaves ForceSync set to "true".
     */
    @Override
    public void initiateSync(String message) {
        try {
            logger.log(Level.INFO,message);
            String i18n = "dc.patch.db_sync_page.syncInitiated.content";
            Object args = Utils.getEventTime(System.currentTimeMillis());            
            if (message != null && !message.isEmpty()) {
                i18n = message;
            }
            DCEventLogUtil.getInstance().addEvent(151, "DC-SYSTEM-USER", null,
                    i18n, args, true);
            PatchAPIFactoryProvider.getPatchDBSyncApi().addForceSyncParams("ForceSync", "true");
            PatchAPIFactoryProvider.getPatchDBSyncAPI().forceSync();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while initiating force sync", e);
        }
    }
    /**
     * platformId is 1-based: platform 1 selects the first entry of DBSyncUtil's listOfPlatforms,
     * and 0 gives an index error that is caught and logged. The JSON is written, in the platform
     * default charset, to <client data dir>/patch-resources/<name>-stop.json before the global and
     * customer metadata are updated. A failure in those later steps therefore leaves the new file
     * in place; every exception is logged and swallowed.
     */
    @Override
    public void generateDeploymentStopFiles(int platformId,JSONObject fileContent, boolean checkIfFromSync) {
        try {
        	String platform = new DBSyncUtil().listOfPlatforms.get(platformId-1);
        	String FILE_DESTINATION = DCMetaDataUtil.getInstance().getClientDataDir()+File.separator+"patch-resources";
        	String destinationPath = FILE_DESTINATION+File.separator+platform+"-stop.json";
        	 ApiFactory.getFileAccessAPI().writeFile(destinationPath, new ByteArrayInputStream(fileContent.toString().getBytes()));
            DBSyncUtil dbSyncUtil = new DBSyncUtil();
            dbSyncUtil.addGlobalMetaDataForDeployment(platformId);
            PatchUtil.addOrUpdateCustomerMetaForGlobalMetaDataChanges(new int[]{platformId},false);
            logger.log(Level.INFO,"Generated Deployment Stop Files for platform Id : {0} at {1}",new Object[]{platformId,SyMUtil.getDate(System.currentTimeMillis())});        
        }catch (Exception e) {
            logger.log(Level.SEVERE,"Error in generating deployment Stop files",e);
        }
    }

    /**
     * Global metadata is generated outside the try, so an exception there propagates. Only the
     * per-customer generation that follows is caught and logged.
     */
    @Override
    public void generateGlobalMetaDataFiles() {
        DCMetaDataUtil.getInstance().generateGlobalMetaData();
        try {
            DCMetaDataUtil.getInstance().generateCustomerMetaDataForAllMangedCustomers();
        }
        catch (Exception e) {
            logger.log(Level.WARNING, "Caught Exception : ", e);
        }
    }

    /**
     * Returns defaultValue only when nothing is stored. Because addForceSyncParams stores "--" for
     * null or empty input, such entries come back as "--" rather than as the default.
     */
    @Override
    public String getForceSyncParams(String paramKey, String defaultValue) {
        String value = ForceSyncUtil.getForceSyncDetailsParam(paramKey);
        if (value == null) {
            return defaultValue;
        }
        return value;
    }

    /**
     * Null or empty values are normalized to "--" before they are stored.
     */
    @Override
    public void addForceSyncParams(String paramName, String paramValue) {
        if (paramValue == null || paramValue.isEmpty()) {
            paramValue = "--";
        }
        ForceSyncUtil.updateFrcSyncDetailsParam(paramName, paramValue);
    }

    /**
     * Parses conf/dbsync-details.json under the server.home system property. On any failure to
     * read or parse, it asks the factory API for an on-demand stop-file download and reads once
     * more. If that also fails, null is returned. Each stream is closed by try-with-resources.
     */
    @Override
    public JSONObject getFileDetails() {
        JSONObject dbSyncDetails = null;
        String FILE_LOCATION = System.getProperty("server.home")+File.separator+"conf"+File.separator+"dbsync-details.json";
        try (InputStream dbSyncJson = ApiFactoryProvider.getFileAccessAPI().readFile(FILE_LOCATION)) {
        JSONTokener jsonTokener = new JSONTokener(dbSyncJson);
        dbSyncDetails = new JSONObject(jsonTokener);
        }catch (Exception e) {
            logger.log(Level.SEVERE,"Error in retreiving dbsync-details File. Retrying by download.",e);
            try {
                if(dbSyncDetails == null) {
                    logger.log(Level.INFO,"On demand downloading dbsync-details file. File not found or moved in server.");
                    PatchAPIFactoryProvider.getPatchDBSyncApi().downloadSyncStopFile(true);
                    try (InputStream dbSyncJson = ApiFactoryProvider.getFileAccessAPI().readFile(FILE_LOCATION)) {
        JSONTokener jsonTokener = new JSONTokener(dbSyncJson);
        dbSyncDetails = new JSONObject(jsonTokener);
                    }
       }
            }catch (Exception ex) {
                logger.log(Level.SEVERE,"dbsync-details File Not Found in server and can not be downloaded now.",ex);
                
            }
            
        }
        return dbSyncDetails;
    }

    /**
     * Places dbsync-details.json in conf under server.home and returns 0 on success. Proxy type 3
     * copies it from CRSData/updatedb/dc-crs. Otherwise the download runs only when
     * onDemandDownload is true or the dbsync-stop version changed; a skipped download returns the
     * initial 10008. Unlike the CRS methods, failure details are not saved here.
     */
    @Override
    public int downloadSyncStopFile(boolean onDemandDownload) {
        Properties formData = DCApiFactoryProvider.getDCUtilAccessAPI().getTrackingProps();
        int statusCode = 10008;
        DownloadStatus downloadStatus = null;
        String destinationPath = System.getProperty("server.home")+File.separator+"conf"+File.separator+"dbsync-details.json";
        if (DownloadManager.proxyType == 3) {
            logger.log(Level.INFO, "No connection to internet is configured in the proxy settings.");
            String folderPath = ApiFactoryProvider.getUtilAccessAPI().getServerHome() + File.separator + "conf"
                    + File.separator + "CRSData";
            String closedNwPath = folderPath + File.separator + "updatedb" + File.separator + "dc-crs" + File.separator + "dbsync-details.json";
            HashMap copyStatus;
            // Only a copy whose response map has status TRUE counts as success; a missing source
            // or a failed copy keeps 10008.
            if (ApiFactory.getFileAccessAPI().isFileExists(closedNwPath)) {
                try {
                    copyStatus = ApiFactory.getFileAccessAPI().copyFileWithResponse(
                            closedNwPath, destinationPath);
                    if (copyStatus.get("status").equals(Boolean.TRUE)) {
                        statusCode = 0;
                    }
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "File copy failed dbsync-details.", e);
                }
            }
        } else {
            DMSDownloadEvent dmsDownloadEvent = null;
            Properties headers = null;
            if (onDemandDownload || PatchDownloadRequestHandlerUtil.checkIfFileDownloadRequired("dbsync-stop")) {
                // The stored time defaults to "0", so the value is never null and every scheduled
                // run sends If-Modified-Since, with "0" before any time has been stored. On-demand
                // runs never send the header and so always request the full file.
                String lastDownloadTime = PatchAPIFactoryProvider.getPatchDBSyncApi().getForceSyncParams(LAST_DBSYNC_DOWNLOAD_TIME, "0");
                if (!onDemandDownload && lastDownloadTime != null) {
                    headers = new Properties();
                    headers.setProperty("If-Modified-Since", lastDownloadTime);
                }
                try {
                    String fileName = "dbsync-stop";
                    dmsDownloadEvent = DBSyncDMSDownloadUtil.getInstance().downloadFile(fileName,
                            destinationPath, true, formData, headers);
                    if (dmsDownloadEvent == null) {
                        logger.log(Level.WARNING, "dmsDownloadEvent is NULL");
                    }
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "Exception occurred when downloading dbsync-details.json", ex);
                    statusCode = 10008;
                    // Same DMS mapping as downloadCRSMetaXML, except that DMS004 and DMS005 fall
                    // to the default here and keep 10008.
                    String errorCode = ex instanceof DMSException ? ((DMSException) ex).getErrorCode() : null;
                    if (errorCode != null) {
                        switch (errorCode) {
                        case "DMS006":
                            statusCode = 7111;
                            break;
                        case "DMS002":
                            statusCode = 10009;
                            break;
                        case "DMS003":
                            statusCode = 404;
                            break;
                        default:
                            break;
                        }
                    }
                }
                if (dmsDownloadEvent != null && dmsDownloadEvent.getDownloadStatus() != null) {
                    downloadStatus = dmsDownloadEvent.getDownloadStatus();
                    statusCode = downloadStatus.getStatus();
                    // The time is stored through the factory API's addForceSyncParams, so a null
                    // Last-Modified is saved as "--" and sent as-is on the next conditional
                    // request. The version marker is updated only on status 0.
                    if (statusCode == 0) {
                        String lastModifiedTime = downloadStatus.getLastModifiedTime();
                        PatchAPIFactoryProvider.getPatchDBSyncApi().addForceSyncParams(LAST_DBSYNC_DOWNLOAD_TIME, lastModifiedTime);
                        PatchDownloadRequestHandlerUtil.updateVersionInServer("dbsync-stop");
                    }
                }
            } else {
                logger.log(Level.INFO,
                        "Download of dbsync stop file skipped due to no version change detected in dbsync-meta.json.");
            }
        }
        return statusCode;
    }

    @Override
    public void addDeploymentFilesToCustomerSpace(int platformId,JSONObject fileContents) {
    }

    @Override
    public boolean isDBSyncRunning(String schedulerType) {
        return false;
    }

    /**
     * Deletes the given folder under baseDir. A failed delete is logged with the folder name and
     * exception and never thrown.
     */
    @Override
    public void deleteTempFolder(String tempFolder) {
        String removeDir = baseDir + File.separator + tempFolder;
        logger.log(Level.INFO, "Deleting temp folder : {0}", new Object[] { removeDir });
        try {
            ApiFactory.getFileAccessAPI().deleteDirectory(removeDir);
        }
        catch (Exception ep) {
            logger.log(Level.SEVERE, "Failed to remove {0} Temp folder :{1}", new Object[] { tempFolder, ep });
        }
    }

    @Override
    public boolean isCloudPlatform() {
        return false;
    }

    /**
     * Returns updateType unchanged, so the temp folder name equals the update type.
     */
    @Override
    public String getTempFolder(String updateType) {
        return updateType;
    }

    /**
     * Fetches GlobalMetaData rows matching the given criteria through the SyM persistence layer;
     * DataAccessException propagates to the caller.
     */
    @Override
    public DataObject getGlobalMetaDataDo(Criteria criteria) throws DataAccessException {
        return SyMUtil.getPersistence().get("GlobalMetaData", criteria);
    }

    @Override
    public String getPatchDBSyncNextScheduledTime(String schedulerType, boolean isFetchInUserContext) {
        return null;
    }
    
    /**
     * A new PatchSyncService is created for each call; the returned map and any DCAPIException
     * come from its updateDB.
     */
    @Override
    public HashMap initiatePatchDBSync(String userName) throws DCAPIException
    {
    	PatchSyncService patchSyncService = new PatchSyncService();
    	return patchSyncService.updateDB(userName);
    	
    }
    
    @Override
    public boolean isOnDemandVulDBSyncAllowed()
    {
    	return true;
    }
    /**
     * Delegates to a new LinuxOfflineMetaUtil with the same events.
     */
    @Override
    public void checkAndInitiateOfflineMetaDownload(SoMEvent[] somEventArr) {
        new LinuxOfflineMetaUtil().checkAndInitiateOfflineMetaDownload(somEventArr);
    }
    
    @Override
    public HashMap getOfflineMetaUpdateDetails() {
        return new LinuxOfflineMetaUtil().getOfflineMetaUpdateDetails();
    }
	   
	/**
	 * Downloads patchmgmtupdates.json into the installation's conf folder and returns true only
	 * for status 0. On-demand calls bypass the version check and send neither tracking props nor
	 * If-Modified-Since, so they always request the full file. Scheduled calls run only when the
	 * patch-mgmt-updates version changed, and they send the stored
	 * patch_tuesday_last_modified_time when it is non-empty. Exceptions are logged and give false.
	 */
	@Override
	public boolean downloadPatchMgmtUpdates(boolean onDemand) {
		boolean isFileDownloadSuccess = false;
		try {

			String outFileName = com.adventnet.sym.server.util.SyMUtil.getInstallationDir() + File.separator
					+ "conf" + File.separator + "patchmgmtupdates.json";
			if(onDemand || PatchDownloadRequestHandlerUtil.checkIfFileDownloadRequired("patch-mgmt-updates")) {
				Properties formData = null;
				if (!onDemand) {
					formData = DCApiFactoryProvider.getDCUtilAccessAPI().getTrackingProps();
				}
				Properties headers = new Properties();
				String oldLastModifiedTime = DBCrawlerSyncUtil.getStaticCrawlerParam("patch_tuesday_last_modified_time");
				if((oldLastModifiedTime != null) && !(oldLastModifiedTime.equals("")) && !onDemand) {
					headers.put("If-Modified-Since", oldLastModifiedTime);
				}
				DMSDownloadEvent downloadEvent = DBSyncDMSDownloadUtil.getInstance().downloadFile("patch-mgmt-updates",outFileName,true,formData,headers);    
				DownloadStatus downloadStatus = null;
				// If the download event is null the status stays 10008 and the failure branch
				// below logs it.
				int statusCode = 10008;
				if (downloadEvent != null) {
					downloadStatus = downloadEvent.getDownloadStatus();
					statusCode = downloadStatus.getStatus();
				}
				if (statusCode == 0) {
					isFileDownloadSuccess= true;
					// After a successful download, the Last-Modified value (when non-empty) and
					// the version marker are saved, and a SHA-256 checksum of the new file is
					// stored. getPatchMgmtFileContent compares against this checksum to detect a
					// changed or replaced file.
					String lastModifiedTime = downloadStatus
							.getLastModifiedTime();
					if ((lastModifiedTime != null) && !(lastModifiedTime.equals(""))) {
						PatchTuesdayUtil.setLastModifedTimeForPatchMgmt(lastModifiedTime);
					}
					PatchDownloadRequestHandlerUtil.updateVersionInServer("patch-mgmt-updates");
					logger.log(
							Level.INFO,
							"Successfully Downloaded the  File : {0}",
							outFileName);
					String checkSum = ChecksumProvider.getInstance().GetSHA256CheckSum(outFileName,true);
					PatchTuesdayUtil.storePatchMgmtUpdatesChecksum(checkSum);
				} else if (statusCode == 10010) {
					logger.log(
							Level.INFO,
							"Downloaded File is not modified : {0}",
							"patch-mgmt-updates");
				} else {
					logger.log(
							Level.INFO,
							" Download Failed for  File : {0}",
							"patch-mgmt-updates");
				}
			} else {
				logger.log(Level.INFO, "File patchmgmtupdates.json download skipped due to no version change in dbsync-meta.json");
			}
		} catch (Exception e) {
			logger.log(
					Level.SEVERE,
					"Exception while downloading file patchmgmtupdates.json",
					e);
		}
		return isFileDownloadSuccess;
	}
	/*
	 * Function to retrieve the patchmgmtupdates.json file from the server home
	 * as an JSONObject
	 */
	@Override
	public JSONObject readPatchMgmtUpdatesFile() {
		// Returns null when the file is missing or cannot be read or parsed as a JSON object.
		try {
			String fileLocation = SyMUtil.getInstallationDir() + File.separator + "conf" + File.separator
					+ "patchmgmtupdates.json";
			if(!(ApiFactoryProvider.getFileAccessAPI().isFileExists(fileLocation))) {
				logger.log(Level.WARNING, "File patchmgmtupdates.json is not present in the file location: {0}", fileLocation);
				return null;
			} else {
				logger.log(Level.INFO, "File patchmgmtupdates.json successful. Patch Tuesday Handling initiated.");
				try (InputStream fileContent = ApiFactoryProvider.getFileAccessAPI().readFile(fileLocation)) {
					JSONTokener jsonTokener = new JSONTokener(fileContent);
					JSONObject fileToJsonObject = new JSONObject(jsonTokener);
					return fileToJsonObject;
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while retrieving and parsing patchmgmtupdates.json file", e);
			return null;
		}
	}
	
	/*
	 * Function to fetch a metadata value from the static crawler params
	 */
	@Override
	public String getPatchMgmtUpdatesFileMeta(String paramName) {
		String paramValue = DBCrawlerSyncUtil.getStaticCrawlerParam(paramName);
		return paramValue;
	}
	
	/*
	 * Function to update a metadata value in the static crawler params
	 */
	@Override
	public void setPatchMgmtUpdatesFileMeta(String paramName,String paramValue) {
		DBCrawlerSyncUtil.updateStaticCrawlerParam(paramName, paramValue);
	}
	
	/*
	 * Function to validate the checksum, if checksum validated abort the download, else download the latest patchmgmtupdates.json
	 */
	@Override
	public JSONObject getPatchMgmtFileContent() {
		// Returns the parsed file. It re-downloads the file on demand first when the file is
		// missing, when no checksum is stored, or when the file's current SHA-256 differs from the
		// stored checksum ignoring case. For example, a file edited on disk no longer matches and
		// is replaced before it is read. The read result, possibly null, is returned even when
		// that download failed.
		try {
			String fileLocation = com.adventnet.sym.server.util.SyMUtil.getInstallationDir() + File.separator + "conf"
					+ File.separator + "patchmgmtupdates.json";
			// The empty object assigned here is replaced by readPatchMgmtUpdatesFile's result on
			// both branches.
			JSONObject fileAsJsonObject = new JSONObject();
			if(!(ApiFactoryProvider.getFileAccessAPI().isFileExists(fileLocation))) {
				logger.log(Level.WARNING, "File patchmgmtupdates.json is not present in the file location: {0}", fileLocation);
				downloadPatchMgmtUpdates(true);
				fileAsJsonObject = readPatchMgmtUpdatesFile();
			} else {
				logger.log(Level.INFO, "File patchmgmtupdates.json successful. Patch Tuesday Handling initiated.");
				String fileChecksumFromDB = PatchTuesdayUtil.getPatchMgmtUpdatesChecksum();
				String fileChecksum = ChecksumProvider.getInstance().GetSHA256CheckSum(fileLocation,true);
				if(!((fileChecksumFromDB != null) && fileChecksumFromDB.equalsIgnoreCase(fileChecksum))) {
					downloadPatchMgmtUpdates(true);
					fileAsJsonObject = readPatchMgmtUpdatesFile();
				} else {
					fileAsJsonObject = readPatchMgmtUpdatesFile();
				}
			}
			return fileAsJsonObject;

		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while retrieving and parsing patchmgmtupdates.json file", e);
			return null;
		}
	}
	
	/**
	 * Schedules an UpdateDBMailAlert task to run 120000 ms (two minutes) from now for the address
	 * configured under AutoUpdateDBTask. The mail properties carry the task ID, the recipient,
	 * both supported times and the sync type. Old alert data is deleted before scheduling, and the
	 * force-sync notification is sent afterwards. Exceptions are logged and swallowed.
	 */
	@Override
    public void triggerNotification(PatchDBSyncBean dbSyncProps, boolean status, String lastSyncTime){
        try{
            String email = EMailAddressHandler.getInstance().getEMailAddress("AutoUpdateDBTask");
            String isSchModeStr = dbSyncProps.getIsSchModeStr();
            String remarks = Optional.ofNullable(dbSyncProps.getRemarks()).orElse("");
            // Operator precedence groups the null check with the scheduled-mode test, so a
            // non-empty email plus any one of these is enough: scheduled mode "true", remarks
            // different from dc.patch.PATCH_DB_IN_SYNC, or getSyncType true. Null remarks count as
            // "" and therefore as not in sync.
            if(email != null && !email.isEmpty() && (isSchModeStr != null && isSchModeStr.equalsIgnoreCase("true") || !remarks.equals("dc.patch.PATCH_DB_IN_SYNC") || dbSyncProps.getSyncType())) {
                String taskClassName = "com.me.uems.patch_mgmt.task.UpdateDBMailAlert";
                HashMap taskInfoMap = new HashMap();
                taskInfoMap.put("taskName", "UpdateDBMailAlert");
                taskInfoMap.put("schedulerTime", System.currentTimeMillis()+ 120000L);
                Properties mailProperties = new Properties();
                mailProperties.put("taskID", dbSyncProps.getTaskID());
                mailProperties.put("email", email);
                mailProperties.put("lastappsupportedtime", dbSyncProps.getLastAppSupportedTime());
                mailProperties.put("lastpatchsupportedtime", dbSyncProps.getLastPatchSupportedTime());
                mailProperties.put("forcesync", dbSyncProps.getSyncType());
                new CustomerDBSyncUtil().deleteOldAlertData();
                ApiFactoryProvider.getSchedulerAPI().executeAsynchronously(taskClassName, taskInfoMap, mailProperties);
                new CustomerDBSyncTask().sendForceSyncNotification(dbSyncProps.getSyncType());
            }
        } catch (Exception e){
            logger.log(Level.SEVERE, "Exception while trigger the db sync notification", e);
        }
    }
	
	/**
	 * Lists TABLE_NAME for each TableDetails row whose APPL_ID joins an SB_Applications row named
	 * moduleName; an unknown module gives an empty list. Exceptions are logged with their stack
	 * trace and rethrown.
	 */
	@Override
    public ArrayList<String> getTableList(String moduleName) throws Exception {
        try {
            logger.log(Level.INFO, "getTableList method called for module: " + moduleName);
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("TableDetails"));
            selectQuery.addSelectColumn(Column.getColumn("TableDetails", "*"));

            Join join = new Join("TableDetails", "SB_Applications", new String[] {"APPL_ID"}, new String[] {"APPL_ID"}, Join.INNER_JOIN);
            Criteria criteria = new Criteria(Column.getColumn("SB_Applications", "APPL_NAME"), moduleName, QueryConstants.EQUAL);

            selectQuery.addJoin(join);
            selectQuery.setCriteria(criteria);

            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            Iterator iterator = dataObject.getRows("TableDetails");

            ArrayList<String> tableList = new ArrayList<String>();

            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                String tableName = (String) row.get("TABLE_NAME");
                tableList.add(tableName);
            }
            return tableList;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while getting table list for module: {0} :: Exception: {1}",
                    new Object[] {moduleName, ExceptionUtils.getStackTrace(e)});
            throw e;
        }
    }
	
	/**
	 * Applies a downloaded definition update inside one user transaction. The modifiedDef data
	 * object is saved, and CRS_MODULE_VERSION in LocalCRSModuleData is set to metaDataVersion for
	 * CRS_MODULE_ID metaDataId. When the external download tool is needed, the first downloaded
	 * file is also staged and its downloadToolProp.json extracted. Any exception, including a
	 * failed copy, rolls back both database updates and returns false.
	 */
	@Override
	public boolean copyExternalDownloader(Properties downloadProps) {
		String sourceMethod = "copyExternalDownloader";
		boolean returnValue = false;

		// downloadProps must carry downloadList (Properties entries with relativeLocation and
		// DEFINITION_FILE_NAME), modifiedDef, metaDataVersion, metaDataId and baseFolder. Only the
		// first list entry is used, and an empty list throws inside the try, which rolls back.
		ArrayList downloadedXML = (ArrayList) downloadProps.get("downloadList");

		try {
            com.adventnet.sym.server.util.SyMUtil.getUserTransaction().begin();

			DataObject defData = (DataObject)downloadProps.get("modifiedDef");
			SyMLogger.info(logger, sourceClass, sourceMethod,
					"Updating definition data : " + defData);
			com.adventnet.sym.server.util.SyMUtil.getPersistence().update(defData);

			// Updating LocalCRSModuleData with the new crs version
			Long metaDataVer = (Long) downloadProps.get("metaDataVersion");
			Long metaDataId = (Long) downloadProps.get("metaDataId");
			String baseFolder = (String) downloadProps.get("baseFolder");

			SyMLogger.info(logger, sourceClass, sourceMethod,
					"Updating new crs version to LocalCRSModuleData : " + metaDataVer);

			UpdateQuery upQr = (UpdateQuery) (new UpdateQueryImpl(
					"LocalCRSModuleData"));
			Criteria crsCrt = new Criteria(new Column("LocalCRSModuleData",
					"CRS_MODULE_ID"), metaDataId, QueryConstants.EQUAL);
			upQr.setCriteria(crsCrt);
			upQr.setUpdateColumn("CRS_MODULE_VERSION", metaDataVer);
			com.adventnet.sym.server.util.SyMUtil.getPersistence().update(upQr);

			Properties defProps = ((Properties) downloadedXML.get(0));
			String downloadLocation = baseDir + SEPARATOR + baseFolder + SEPARATOR
					+ (String) defProps.get("relativeLocation");
			String fileName=(String) defProps.get("DEFINITION_FILE_NAME");
			String zipLocation = dloadToolLoc + File.separator + "new" + SEPARATOR + fileName;
			String tempDir = dloadToolLoc + File.separator + "temp";
			// Staging happens only when the external download tool is reported as needed;
			// otherwise the transaction commits with just the two database updates.
			if (new com.adventnet.sym.server.patch.dcop.factory.PatchAPIFactoryProvider().getExternalDownloadToolUtil().isExternalDownloadToolNeeded()) {
				if (!ApiFactory.getFileAccessAPI().copyFile(downloadLocation,zipLocation)) {
					throw new Exception("Error in updateXMLToDB : Cannot move defenition file : " + zipLocation);
				}
				// extractFileFromZip logs its own failures and never throws, so a bad zip does not
				// roll back the transaction, and the new-DLL check runs regardless.
				extractFileFromZip(zipLocation,"downloadToolProp.json",tempDir);
				if (ExternalDLLUtil.newDLLToBeLoaded()) {
					logger.log(Level.INFO, "New External Download Tool available");
					ExternalDLLUtil.getInstance().setNewEDToolAvailableStatus(Boolean.TRUE);
				}
			}

            com.adventnet.sym.server.util.SyMUtil.getUserTransaction().commit();
			returnValue = true;
        } catch (Exception exp) {
			SyMLogger.error(logger, sourceClass, sourceMethod,
									"Caught exception while copyExternalDownloader : Rolling back"
											+ downloadedXML, exp);
            try {
				com.adventnet.sym.server.util.SyMUtil.getUserTransaction().rollback();
            } catch (Exception sysExp) {
                SyMLogger.error(logger, sourceClass, sourceMethod,
                        "SystemException while rolling back.", sysExp);
            }
        }
        return returnValue;

	}

	/**
	 * Copies downloaded network-device archives into the client-data folders and triggers their
	 * extraction. Only after all file work does it begin a transaction that saves modifiedDef and
	 * sets the CRS module version. The first two downloadList entries go to
	 * client-data/network-devices. Then every entry is copied again, to network-devices when
	 * updateType is NetworkDeviceDLLs and to patch-resources otherwise. Any failed copy throws, so
	 * no database update is made.
	 */
	@Override
	public boolean copyNetworkDeviceDlls(Properties downloadProps, String updateType) {
		String sourceMethod = "copyNetworkDeviceDlls";
		boolean returnValue = false;

		ArrayList downloadedXML = (ArrayList) downloadProps.get("downloadList");

		try {

			DataObject defData = (DataObject)downloadProps.get("modifiedDef");

			String baseFolder = (String) downloadProps.get("baseFolder");

			//copying the 32bit zip file
			Properties defProps = ((Properties) downloadedXML.get(0));

			String downloadLocation = baseDir + SEPARATOR + baseFolder + SEPARATOR
					+ (String) defProps.get("relativeLocation");

			String fileName=(String) defProps.get("DEFINITION_FILE_NAME");

			String sysBaseDir = System.getProperty("server.home");

			String destnLocation = sysBaseDir + SEPARATOR + "webapps" + SEPARATOR + "DesktopCentral" + SEPARATOR
					+ "client-data" + SEPARATOR + "network-devices" + SEPARATOR + fileName;

			if (!(ApiFactory.getFileAccessAPI().copyFile(downloadLocation, destnLocation))) {
				throw new Exception(
						"Error in updateXMLToDB : Cannot move defenition file : "
								+ destnLocation);
			}

			//copying the 64bit zip file
			defProps = ((Properties) downloadedXML.get(1));

			downloadLocation = baseDir + SEPARATOR + baseFolder + SEPARATOR
					+ (String) defProps.get("relativeLocation");

			fileName=(String) defProps.get("DEFINITION_FILE_NAME");

			sysBaseDir = System.getProperty("server.home");

			destnLocation = sysBaseDir + SEPARATOR + "webapps" + SEPARATOR + "DesktopCentral" + SEPARATOR
					+ "client-data" + SEPARATOR + "network-devices" + SEPARATOR + fileName;

			if (!(ApiFactory.getFileAccessAPI().copyFile(downloadLocation, destnLocation))) {
				throw new Exception(
						"Error in updateXMLToDB : Cannot move defenition file : "
								+ destnLocation);
			}

			int listLength = downloadedXML.size();

			SyMLogger.info(logger, sourceClass, sourceMethod,
					"Going to move the new files to permanent location...");

			for (int count = 0; count < listLength; count++) {
				defProps = ((Properties) downloadedXML.get(count));

				String dlXmlLocation = baseDir + SEPARATOR + baseFolder + SEPARATOR
						+ (String) defProps.get("relativeLocation");

				fileName=(String) defProps.get("DEFINITION_FILE_NAME");

				sysBaseDir = System.getProperty("server.home");
				String clientDataFolder = "patch-resources";
				// updateType is compared with equals, so a null updateType throws here; any value
				// other than NetworkDeviceDLLs keeps patch-resources.
				if(updateType.equals("NetworkDeviceDLLs"))
					clientDataFolder = "network-devices";

				String zipResLoc = sysBaseDir + SEPARATOR + "webapps" + SEPARATOR + "DesktopCentral" + SEPARATOR
						+ "client-data" + SEPARATOR + clientDataFolder + SEPARATOR + (String)defProps.get("DEFINITION_FILE_NAME");

				if (!(FileAccessUtil.copyFile(dlXmlLocation, zipResLoc))) {
					throw new Exception( "Error in updateXMLToDB : Cannot move defenition file : " + zipResLoc);
				}

				// Extraction is tied to the two exact archive names and is skipped when DS direct
				// download is enabled. Before extracting, the 64-bit archive also unhides the
				// NETWORKDEVICE_DLLS_UPDATE message.
				if (fileName.equals("NetworkDeviceDLLs.dll.7z") ) {

					boolean isDSDirectDownload = PatchUtil.getInstance().isDSDirectDownloadEnabled();
					if (!isDSDirectDownload) {
						SyMLogger.info(Logger.getLogger("ApiLogger"), DBSyncHandler.class.getName(), "copyScanZipFile","API call from DBSyncHandler to extract the latest network device dll 32 zip");
						NetworkDevicesUtil.getInstance().extractNetDevDLLZip();

					}

				} else if(fileName.equals("NetworkDeviceDLLs64.dll.7z")) {

					boolean isDSDirectDownload = PatchUtil.getInstance().isDSDirectDownloadEnabled();
					if (!isDSDirectDownload) {
						SyMLogger.info(Logger.getLogger("ApiLogger"), DBSyncHandler.class.getName(), "copyScanZipFile",
											   "API call from DBSyncHandler to extract the latest network device dll 64 zip");
						MessageProvider.getInstance().unhideMessage("NETWORKDEVICE_DLLS_UPDATE");
						NetworkDevicesUtil.getInstance().extractNetDevDLL64Zip();

					}

				}
			}

            // The transaction begins only after every copy and extraction has succeeded, so the
            // stored version advances only once the files are in place.
            com.adventnet.sym.server.util.SyMUtil.getUserTransaction().begin();

			SyMLogger.info(logger, sourceClass, sourceMethod,
					"Updating definition data : " + defData);
			com.adventnet.sym.server.util.SyMUtil.getPersistence().update(defData);

			// Updating LocalCRSModuleData with the new crs version
			Long metaDataVer = (Long) downloadProps.get("metaDataVersion");
			Long metaDataId = (Long) downloadProps.get("metaDataId");

			SyMLogger.info(logger, sourceClass, sourceMethod,
					"Updating new crs version to LocalCRSModuleData : " + metaDataVer);

			UpdateQuery upQr = (UpdateQuery) (new UpdateQueryImpl(
					"LocalCRSModuleData"));
			Criteria crsCrt = new Criteria(new Column("LocalCRSModuleData",
					"CRS_MODULE_ID"), metaDataId, QueryConstants.EQUAL);
			upQr.setCriteria(crsCrt);
			upQr.setUpdateColumn("CRS_MODULE_VERSION", metaDataVer);
			com.adventnet.sym.server.util.SyMUtil.getPersistence().update(upQr);

            com.adventnet.sym.server.util.SyMUtil.getUserTransaction().commit();
			returnValue = true;
        } catch (Exception exp) {
			SyMLogger.error(logger, sourceClass, sourceMethod,
									"Caught exception while copyNetworkDeviceDlls : Rolling back"
											+ downloadedXML, exp);
            try {
				com.adventnet.sym.server.util.SyMUtil.getUserTransaction().rollback();
            } catch (Exception sysExp) {
                SyMLogger.error(logger, sourceClass, sourceMethod,
                        "SystemException while rolling back.", sysExp);
            }
        }
        return returnValue;
	}
	
	 /**
	  * Within one transaction this saves modifiedDef, sets the CRS module version, and copies the
	  * first downloaded file into client-data/patch-resources unless DS direct download is
	  * enabled. It then registers the file as global metadata keyed rhyumcache. Any exception
	  * rolls back and returns false.
	  */
	 @Override
	    public boolean copyRHYumCache(Properties downloadProps) {
	        String sourceMethod = "copyRHYumCache";
	        boolean returnValue = false;

	        ArrayList downloadedXML = (ArrayList) downloadProps.get("downloadList");

	        try {
	            com.adventnet.sym.server.util.SyMUtil.getUserTransaction().begin();

	            DataObject defData = (DataObject)downloadProps.get("modifiedDef");
	            SyMLogger.info(logger, sourceClass, sourceMethod,
	                    "Updating definition data : " + defData);
	            com.adventnet.sym.server.util.SyMUtil.getPersistence().update(defData);

	            // Updating LocalCRSModuleData with the new crs version
	            Long metaDataVer = (Long) downloadProps.get("metaDataVersion");
	            Long metaDataId = (Long) downloadProps.get("metaDataId");
	            String baseFolder = (String) downloadProps.get("baseFolder");

	            SyMLogger.info(logger, sourceClass, sourceMethod,
	                    "Updating new crs version to LocalCRSModuleData : " + metaDataVer);

	            UpdateQuery upQr = (UpdateQuery) (new UpdateQueryImpl(
	                    "LocalCRSModuleData"));
	            Criteria crsCrt = new Criteria(new Column("LocalCRSModuleData",
	                    "CRS_MODULE_ID"), metaDataId, QueryConstants.EQUAL);
	            upQr.setCriteria(crsCrt);
	            upQr.setUpdateColumn("CRS_MODULE_VERSION", metaDataVer);
	            com.adventnet.sym.server.util.SyMUtil.getPersistence().update(upQr);

	            Properties defProps = ((Properties) downloadedXML.get(0));
	            String downloadLocation = baseDir + SEPARATOR + baseFolder + SEPARATOR
	                    + (String) defProps.get("relativeLocation");
	            String fileName=(String) defProps.get("DEFINITION_FILE_NAME");
	            String sysBaseDir = System.getProperty("server.home");

	            String destnLocation = sysBaseDir + SEPARATOR + "webapps" + SEPARATOR + "DesktopCentral" + SEPARATOR
	                    + "client-data" + SEPARATOR + "patch-resources" + SEPARATOR + fileName;
	            Properties metaDataProps = new Properties();
	            
	            Column column = Column.getColumn("DefinitionMetaData", "DEFINITION_FILE_NAME");
	            Criteria criteria = new Criteria(column, fileName, QueryConstants.EQUAL);

	            // The row is looked up inside the in-memory modifiedDef object, not the database.
	            // When no DefinitionMetaData row matches the file name, the checksum and external
	            // URL keys are simply absent from the metadata.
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
	            // With DS direct download enabled the file is not copied, but the global metadata
	            // entry below is still written.
	            if (!(PatchUtil.getInstance().isDSDirectDownloadEnabled())){
	            	if (!(ApiFactory.getFileAccessAPI().copyFile(downloadLocation, destnLocation))) {
		            	throw new Exception(
		            			"Error in updateXMLToDB : Cannot move defenition file : "
		            					+ destnLocation);
		            }
	            }
	            
	            DCMetaDataUtil dcmetautil = DCMetaDataUtil.getInstance();
	            // to store the global meta data with replication order 10
	            metaDataProps.put("DATA_KEY", "rhyumcache");
	            // Together with any checksum keys set above, the entry carries DATA_STATUS 0,
	            // PLATFORM 3 and the relative path client-data/patch-resources;
	            // addOrUpdateGlobalMetaData receives them all in one call.
	            metaDataProps.put("DATA_FILE_NAME", fileName);
	            metaDataProps.put("ORDER_OF_REPLICATION", 10);
	            metaDataProps.put("DATA_STATUS",new Integer(0));
	            metaDataProps.put("DATA_FILE_PATH", "client-data/patch-resources");
	            metaDataProps.put("PLATFORM", 3);
	            dcmetautil.addOrUpdateGlobalMetaData(metaDataProps);
	            
	            com.adventnet.sym.server.util.SyMUtil.getUserTransaction().commit();
	            returnValue = true;
	        } catch (Exception exp) {
	            SyMLogger.error(logger, sourceClass, sourceMethod,
	                                    "Caught exception while copyExternalDownloader : Rolling back"
	                                            + downloadedXML, exp);
	            try {
	                com.adventnet.sym.server.util.SyMUtil.getUserTransaction().rollback();
	            } catch (Exception sysExp) {
	                SyMLogger.error(logger, sourceClass, sourceMethod,
	                        "SystemException while rolling back.", sysExp);
	            }
	        }
	        return returnValue;

	    }
	 
	 
	 /**
	  * Acts only when the SuseAuthtokenTask schedule already exists. When both the stored
	  * SUSE_TASK_FREQUENCY and the crawler's value are present and differ, the schedule is
	  * recreated with the crawler frequency and that value is stored. For example, stored "12" and
	  * crawler "24" recreate it with 24. A missing stored value means no change, and a non-numeric
	  * crawler value throws NumberFormatException to the caller.
	  */
	 @Override
	    public void createSuseTokenScheduler() {
	        PatchUtil patchUtil = PatchUtil.getInstance();
	        boolean isSuseScheduleActive = ApiFactoryProvider.getSchedulerAPI().isScheduleCreated("SuseAuthtokenTask");
	        if (isSuseScheduleActive) {
	            String freqStr = patchUtil.getPatchDBParameter("SUSE_TASK_FREQUENCY");
	            String crawlerFreqStr = EPMPatchUtil.getInstance().getPatchCrawlerParamsValue("SUSE_TASK_FREQUENCY");
	            if (freqStr != null && crawlerFreqStr != null && !crawlerFreqStr.equals(freqStr)) {
	                int frequency = Integer.parseInt(crawlerFreqStr);
	                SuseSettingsUtil.createSuseTokenScheduler(frequency);
	                patchUtil.setPatchDBParam("SUSE_TASK_FREQUENCY",crawlerFreqStr);
	                logger.log(Level.INFO, "SUSE Schedule freq changed to " + crawlerFreqStr);
	            }
	            logger.log(Level.INFO, "SUSE Schedule active");
	        } else {
	            logger.log(Level.INFO, "SUSE Schedule inactive");
	        }
	    }
	   
	    /**
	     * Extracts zipLocation into destnLocation through ZSecZipSanitizer. The rule takes the
	     * default rule's name, action, depth and file-count limits together with an explicit
	     * allowed-extension list. The named file is then copied from the extracted folder into
	     * dloadToolLoc, and destnLocation is deleted. A missing zip is only logged, and any
	     * exception is printed and swallowed, so callers never see a failure.
	     */
	    private void extractFileFromZip(String zipLocation,String fileName,String destnLocation) {
	    	try {
	    		boolean fileExists = ApiFactory.getFileAccessAPI().isFileExists(zipLocation);
	    		if (fileExists) {

						ZipSanitizerRule defaultRule = new ZipSanitizerRule();
						ZipSanitizerRule zipSanitizerRule = new ZipSanitizerRule(defaultRule.getName(),
																 defaultRule.getAction(), -1L,
																 defaultRule.getMax_level(),
																 defaultRule.getMax_files_count(),
																 Arrays.asList(new String[] { "jar", "exe", "txt", "conf", "dll", "json", "h" }),
																 null, null, null);

						ApiFactory.getFileAccessAPI().createDirectory(destnLocation);
						File zipFileObj = new File(zipLocation);
						ZSecZipSanitizer.extractToFolder(zipSanitizerRule, zipFileObj, new File(destnLocation), true);
	    				
	    				// Copy and deletion results are only logged; a failed copy still leads to
	    				// the temp folder being removed.
	    				if (ApiFactory.getFileAccessAPI().copyFile(destnLocation+File.separator+fileName, dloadToolLoc+File.separator+fileName))
	    					logger.log(Level.INFO, "DOWNLOAD TOOL PROPS FILE EXTRACTED SUCCESSFULLY");
	    				else
	    					logger.log(Level.INFO, "DOWNLOAD TOOL PROPS FILE EXTRACTION FAILED");
						
						
						if (ApiFactory.getFileAccessAPI().deleteDirectory(destnLocation))
							logger.log(Level.INFO, "TEMP FOLDER DELETED SUCCESSFULLY");
						else
							logger.log(Level.INFO, "TEMP FOLDER DELETED FAILED");
	    			
	    			
	    		} else {
	    			logger.log(Level.INFO, "External Downloader Zip Not available");
	    		}
	    		
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    	}
	    	
	    }
	    /**
	     * Calls removeValNotRequiredPatches only when isVulnerabilityDBChanged is true, then
	     * returns the same bean. The Boolean is unboxed, so it must not be null.
	     */
	    @Override
		    public PatchDBSyncBean ValNotRequiredPatchesHandling(PatchDBSyncBean dbSyncProps) {
		        Boolean isVulnerabilityDBChanged = dbSyncProps.isVulnerabilityDBChanged();
		        if (isVulnerabilityDBChanged) {
		            EPMPatchUtil.getInstance().removeValNotRequiredPatches();
		        }
		        return dbSyncProps;
		    }
		    
			    	/**
			    	 * When CustomerRoSummaryValue is "true" (its default),
			    	 * BuildSpecificROSummaryStatus is read as comma-separated
			    	 * status-fromBuild-toBuild ranges. The status of the first range containing
			    	 * the current build is applied to RoSummaryEnabled. With
			    	 * "true-7000-8000,false-8000-9000", build 7500 gives true, and build 8000 also
			    	 * matches the first range because both ends are inclusive. Entries with fewer
			    	 * than three parts are skipped, parse errors are logged per entry, and no
			    	 * match changes nothing.
			    	 */
			    	@Override
					    public void updateROSummaryStatus() {
				        PatchUtil.getInstance();
						String crawlerStatus = PatchUtil.getPatchCrawlerParameter("BuildSpecificROSummaryStatus", "");
				        String customerStatus = PatchUtil.getPatchDBParameter("CustomerRoSummaryValue", "true");
				        if (customerStatus.equalsIgnoreCase("true")) {
				            //[status]-[fromBuild]-[toBuild]  ,  true-7000-8000,false-8000-9000
				        	String[] tokens0=crawlerStatus.split(",");
							// The build number is parsed outside the per-entry try, so a missing
							// or non-numeric buildnumber property throws out of the method.
							Long currentBuildNo = Long.parseLong(com.adventnet.sym.server.util.SyMUtil.getProductProperty("buildnumber"));
				            for (String token : tokens0) {
								String[] tokens1=token.split("-");
								if(tokens1.length>=3){
									try{
										String status= tokens1[0];
										Long fromBuild = Long.parseLong(tokens1[1]);
										Long toBuild = Long.parseLong(tokens1[2]);
										if (fromBuild <= currentBuildNo && currentBuildNo <= toBuild) {
											new PMServiceHandlerUtil().modifyClientROStatus("RoSummaryEnabled", status);
											logger.log(Level.INFO, "RO Summary Status updated as {0}", status);
											return;
										}
									}
									catch(Exception ex){
										logger.log(Level.WARNING,null,ex);
									}
								}
							}	                      
				        } else {
				            logger.log(Level.INFO, "Customer RO Summary status is disabled, hence not updating");
				        }
				    }
				    
			    	/**
			    	 * Applies the same range format and first-match rule as updateROSummaryStatus
			    	 * to RestrictCopyPastePatch. An empty crawler value returns at once, and the
			    	 * matched status is passed to the overload below.
			    	 */
			    	@Override
					    public void updateAcceptPatchFromStoreParam() {
							String crawlerStatus=PatchUtil.getPatchCrawlerParameter("RestrictCopyPastePatch", "");
							if(crawlerStatus.isEmpty()){
								return;
							}	
														//[status]-[fromBuild]-[toBuild]  ,  true-7000-8000,false-8000-9000
				        	String[] tokens0=crawlerStatus.split(",");
							Long currentBuildNo = Long.parseLong(com.adventnet.sym.server.util.SyMUtil.getProductProperty("buildnumber"));
				            for (String token : tokens0) {
								String[] tokens1=token.split("-");
								if(tokens1.length>=3){
									try{
										String status= tokens1[0];
										Long fromBuild = Long.parseLong(tokens1[1]);
										Long toBuild = Long.parseLong(tokens1[2]);
										if (fromBuild <= currentBuildNo && currentBuildNo <= toBuild) {
											updateAcceptPatchFromStoreParam(status);
											return;
										}
									}
									catch(Exception ex){
										logger.log(Level.WARNING,ex.toString());
									}
								}
							}
				    }

				    

				    /**
				     * Stores status in the RestrictCopyPastePatch patch DB param and in the org
				     * cache only when it is non-empty and differs from the stored value, which
				     * defaults to "false". As a result, "false" is never written when nothing is
				     * stored. Exceptions are logged as warnings.
				     */
				    public void updateAcceptPatchFromStoreParam(String status) {
				        try {
							String customerStatus = PatchUtil.getPatchDBParameter("RestrictCopyPastePatch", "false");
							if (status != null && !status.equals("") && !status.equals(customerStatus)) {
								PatchUtil.getInstance().setPatchDBParam("RestrictCopyPastePatch", status);
								CacheAccess.getStringImpl().OrgCache.key("RestrictCopyPastePatch").set(status);
								logger.log(Level.INFO, "RESTRICT_COPY_PASTE_PATCH Param updated as {0}", status);
				            }
				        } catch (Exception ex) {
							logger.log(Level.WARNING, "Caught Exception while updating RESTRICT_COPY_PASTE_PATCH Param", ex);
				        }
				    }


				    /**
				     * Compares the crawler's OFFLINE_META_DOWNLOAD_FREQUENCY (default "1") with
				     * the stored value (default ""). Because the defaults differ, the first call
				     * with nothing stored always reschedules. On a difference, the
				     * LinuxOfflineMetaTask periodic schedule is set to that many hours and the
				     * value is stored, so later calls do nothing until the crawler value changes.
				     * For example, "6" means every six hours. A non-numeric value throws before
				     * anything is stored.
				     */
				    @Override
						    public void updateOfflineMetaDloadFrequency() {
						        String crawlerFrequency = PatchUtil.getPatchCrawlerParameter("OFFLINE_META_DOWNLOAD_FREQUENCY", "1");
						        String customerFrequency=PatchUtil.getPatchDBParameter("OFFLINE_META_DOWNLOAD_FREQUENCY", "");
						        if(!crawlerFrequency.equals(customerFrequency)){
						            HashMap schedulerProps=new HashMap();
						            schedulerProps.put("SCHEDULE_NAME", "LinuxOfflineMetaTask");
						            schedulerProps.put("TIME_PERIOD", Long.parseLong(crawlerFrequency));
						            schedulerProps.put("UNIT_OF_TIME", "hours");
						            ApiFactoryProvider.getSchedulerAPI().updatePeriodicSchedule(schedulerProps);
						            PatchUtil.getInstance().setPatchDBParam("OFFLINE_META_DOWNLOAD_FREQUENCY", crawlerFrequency);
						            logger.log(Level.INFO, "OFFLINE_META_DOWNLOAD_FREQUENCY is updated to {0}", new Object[]{crawlerFrequency});
						        }
						    }
			
			    	/**
			    	 * Runs only when REGENERATE_PRODUCTS_XML is "true". PMProductVersion rows
			    	 * joined to ProductToFlavor with FLAVORID 16, 32 or 128 get VERSION set to the
			    	 * current time in seconds, narrowed to int. Product XML is then generated for
			    	 * changes since 300 seconds earlier, converted to milliseconds: at 1000 s the
			    	 * version becomes 1000 and updateTime is 700000. The flag is deleted only
			    	 * after both steps succeed, so a failure leaves it set and the next call
			    	 * retries.
			    	 */
			    	@Override
					    public void reGenerateProductXmlForLinux() {
					        String regenerateProductsXml = PatchUtil.getInstance().getPatchDBParameter("REGENERATE_PRODUCTS_XML");
					        if("true".equals(regenerateProductsXml)) {
					            UpdateQuery updateQuery = new UpdateQueryImpl("PMProductVersion");
					            updateQuery.addJoin(new Join("PMProductVersion", "ProductToFlavor", new String[] { "PRODUCT_ID"}, new String[] {"PRODUCTID"}, Join.INNER_JOIN));
					            updateQuery.setCriteria(new Criteria(Column.getColumn("ProductToFlavor", "FLAVORID"), new int[]{16, 32, 128}, QueryConstants.IN));
						 	   	long currentTime = PatchUtil.getInstance().getTimeInSeconds();
					            updateQuery.setUpdateColumn("VERSION", (int)currentTime);
					            long updateTime = (currentTime - 300) * 1000; // 5 minutes before the current time, in milliseconds
					            try {
					                com.adventnet.sym.server.util.SyMUtil.getPersistence().update(updateQuery);
					                PatchHandler.getInstance().generateProductXML(updateTime);
					                PatchUtil.getInstance().deletePatchDBDetailsParam("REGENERATE_PRODUCTS_XML");
					            } catch (Exception ex) {
						            logger.warning("Exception occurred while reGenerateProductXmlForLinux to update checksum type : ");
						            ex.printStackTrace();
						        }
						    }
					    }
						    
					    	/**
					    	 * Does nothing when DS direct download is enabled. Otherwise it parses
					    	 * WINDOWS_LAST_RELEASE_TIME from its string form and passes it to the
					    	 * static downloadAVUpdates(long). A missing key does nothing, and a
					    	 * non-numeric value is caught and logged.
					    	 */
					    	@Override
						    public void downloadAVUpdates(HashMap patchDetailsMap)
						    {
						        try
						        {
						            boolean isDirectDownloadEnabled = PatchUtil.getInstance().isDSDirectDownloadEnabled();
						            if (!isDirectDownloadEnabled)
						            {
			                		Object lastReleasetime = patchDetailsMap.get("WINDOWS_LAST_RELEASE_TIME");
									if(lastReleasetime != null)
			                		{
			                			Long windowsLastReleaseTime = Long.parseLong(lastReleasetime.toString());
			                			downloadAVUpdates(windowsLastReleaseTime.longValue());
			                		}
						            }
						        } 
						        catch (Exception e)
						        {
						            logger.severe("Error while download the AV Updates "+e);
						        }
						    }
						    
					    	/**
					    	 * For a non-empty list, the contents are replaced through
					    	 * filterAVAlreadyDownloadedPatches, and only IDs that getAVPatchesList
					    	 * accepts are kept. Those are scheduled now for DC-SYSTEM-USER with
					    	 * operation type "3". The caller's list is modified in place. An empty
					    	 * list or empty result schedules nothing, and exceptions are logged.
					    	 */
					    	@Override
					    public void downloadAVUpdates(List patches)
					    {
					        try {
						Long[] newPatches = null;
					            if(patches.size()>0){
					                patches = filterAVAlreadyDownloadedPatches(patches);
					                // The cast relies on the filtered list holding Long values,
					                // which filterAVAlreadyDownloadedPatches adds by boxing each
					                // PATCHID.
					                newPatches = (Long[]) patches.toArray(new Long[patches.size()]);
					                ArrayList avPatches = getAVPatchesList(newPatches);
					                String opType = new String(Integer.toString(3));
					                if(avPatches.size()>0){
					                    Long taskId = null;
					                    taskId = PatchDBTaskUtil.scheduleNow(avPatches, opType, "DC-SYSTEM-USER");
					                }
					            }
					        } catch (Exception e) {
					            logger.warning("Exception occurred in downloadAVUpdates : " + e);
					            e.printStackTrace();
					        }
						}
			
			    	/**
			    	 * Compares the LATEST_DB_UPDATED_TIME report parameter, read as "0" when
			    	 * absent, with version and gives true only when the stored value is strictly
			    	 * greater. For example, a stored "1700" gives true against 1600 and false
			    	 * against 1700. A non-numeric stored value throws NumberFormatException.
			    	 */
			    	@Override
					    public boolean checkVersion(Long version) {
					        String Version = getVersion("0");
					        if (Version != null && Long.parseLong(Version) > version) 
					            return true;
					        return false;
					    }

			    	/**
			    	 * Places HeadlessChrome.zip in lib/headless/new under the installation and
			    	 * returns whether a package is in place; it returns false at once when
			    	 * CustomerInfoUtil.isSAS is true. Outside proxy type 3 the download is gated
			    	 * by the headless-chrome version check, and in proxy type 3 the zip is copied
			    	 * from CRSData/updatedb/dc-crs. On success
			    	 * HEADLESSCHROME_PACKAGE_UPDATE_STATUS is set and the zip's SHA-256 is stored.
			    	 * Any exception returns false.
			    	 */
			    	@Override
							 public boolean downloadHeadlessChrome() {
								 boolean downloadSuccess = true;
							 	if(CustomerInfoUtil.isSAS()){
							 		logger.log(Level.SEVERE,"In cloud environment we are not using HeadlessChrome, hence skip the downloadHeadlessChrome logic here");
							 		return false;
								}

								 DownloadManager.getInstance();
								 int proxyType = DownloadManager.proxyType;
								 try {
									 String TOOL_DIR = com.me.devicemanagement.framework.server.util.SyMUtil.getInstallationDir()+ File.separator+ "lib"+ File.separator+ "headless";
									 String TOOL_NEW_DIRECTORY = TOOL_DIR + File.separator + "new";
									 String storeFilePath = TOOL_NEW_DIRECTORY + File.separator + "HeadlessChrome.zip";
									 // Each mkdir creates one level, so TOOL_DIR is created before
									 // its new subfolder.
									 if (!new File(TOOL_DIR).exists()) {
										 (new File(TOOL_DIR)).mkdir();
									 }
									 if (!new File(TOOL_NEW_DIRECTORY).exists()) {
										 (new File(TOOL_NEW_DIRECTORY)).mkdir();
									 }

									 Properties header = new Properties();
									 String lastModifiedTime = DBCrawlerSyncUtil.getStaticCrawlerParam("headless_last_modified_time");
									 boolean fileExistsHeadlessChrome = ApiFactory.getFileAccessAPI().isFileExists(storeFilePath);
									 // If-Modified-Since is sent only when a time is stored and
									 // the zip still exists, so a deleted zip forces a full
									 // download.
									 if (!fileExistsHeadlessChrome) {
										 lastModifiedTime = null;
									 }
									 if (lastModifiedTime != null) {
										 header.put("If-Modified-Since", lastModifiedTime);
									 }
									 if (proxyType != 3) {
										 if (PatchDownloadRequestHandlerUtil.checkIfFileDownloadRequired("headless-chrome")) {
											 DMSDownloadEvent dmsDownloadEvent = DBSyncDMSDownloadUtil.getInstance().downloadFile("headless-chrome", storeFilePath, true, null, header);
											 // A null download event skips the status handling but
											 // leaves downloadSuccess true, so the checksum step
											 // at the end still runs. A not-modified answer
											 // (10010) also keeps the result true and sets the
											 // update-status flag.
											 if (dmsDownloadEvent != null) {
												 DownloadStatus downloadStatus = dmsDownloadEvent.getDownloadStatus();
												 if (0 == downloadStatus.getStatus()) {
													 String newModifiedTime = downloadStatus.getLastModifiedTime();
													 DBCrawlerSyncUtil.updateStaticCrawlerParam("headless_last_modified_time", newModifiedTime);
													 PatchDownloadRequestHandlerUtil.updateVersionInServer("headless-chrome");
													 downloadSuccess = true;
												 } else if (downloadStatus.getStatus() != 10010) {
													 logger.log(Level.SEVERE, "Downloading the Headless Chrome zip failed with status: " + downloadStatus.getStatus());
													 downloadSuccess = false;
												 }
												 if (downloadSuccess) {
													 logger.log(Level.INFO, "New headless chrome package file has been downloaded");
													 DBCrawlerSyncUtil.updateStaticCrawlerParam("HEADLESSCHROME_PACKAGE_UPDATE_STATUS", "true");
												 }
											 }
										 } else {
											 // A skipped download returns false, unlike a
											 // not-modified answer.
											 logger.log(Level.INFO, "Headless Chrome download skipped due to no version change in dbsync-meta");
											 downloadSuccess = false;
										 }
									 }
									 else {
										 logger.log(Level.INFO, "Inside HeadlessChrome Copy Process");
										 String baseDir = System.getProperty("server.home") + File.separator + "conf" + File.separator + "CRSData"+File.separator+"updatedb"+File.separator+"dc-crs"+File.separator+"HeadlessChrome.zip";
										 if (ApiFactoryProvider.getFileAccessAPI().isFileExists(baseDir)) {
											 if (!(ApiFactory.getFileAccessAPI().copyFile(baseDir, storeFilePath))) {
												 logger.log(Level.INFO, "HeadlessChrome Copy FAILED");
												 downloadSuccess = false;
												 logger.log(Level.INFO, "Error in HeadlessChrome File copy : Cannot move defenition file : " + storeFilePath);
											 } else {
												 downloadSuccess = true;
												 logger.log(Level.INFO, "HeadlessChrome Copy Success and store in " + storeFilePath);
											 }
											 if(downloadSuccess) {
												 logger.log(Level.INFO, "New headless chrome package file has been downloaded");
												 DBCrawlerSyncUtil.updateStaticCrawlerParam("HEADLESSCHROME_PACKAGE_UPDATE_STATUS", "true");
											 }
										 } else {
											 downloadSuccess = false;
											 logger.log(Level.INFO, "Download failed in Closed Network...Source file not exist in the following path HeadlessChrome " + baseDir);
										 }
									 }
									 if (downloadSuccess) {
										 String headlessChromeFileChecksum = ChecksumProvider.getInstance().GetSHA256CheckSum(storeFilePath);
										 DBCrawlerSyncUtil.updateStaticCrawlerParam("HEADLESS_CHROME_CHECKSUM", headlessChromeFileChecksum);
									 }
								 }
								 catch (Exception ex) {
									 downloadSuccess = false;
									 ex.printStackTrace();
								 }
								 return downloadSuccess;
							 }

					    	/**
					    	 * Similar flow for UEMS-ChromePackage.zip in ../lib/downloadTool/new,
					    	 * a path relative to the working directory. Unlike
					    	 * downloadHeadlessChrome, a not-modified answer or a null event
					    	 * returns false, and no checksum is stored. On status 0 the result is
					    	 * true, but the time, addStaticFileToDB and the version marker are
					    	 * written only when Last-Modified is non-null.
					    	 */
					    	@Override
							 public boolean checkForNewChromePackageUpdate() {
								 boolean downloadSuccess = true;
								 DownloadManager.getInstance();
								 int proxyType = DownloadManager.proxyType;
								 try {
									 String toolDirPath = ".." + File.separator + "lib" + File.separator + "downloadTool" + File.separator + "new";
									 String destFile = toolDirPath + File.separator + "UEMS-ChromePackage.zip";
									 String paramName = "uems_chrome_package_last_downloaded_time";
									 String lastModifiedTime = DBCrawlerSyncUtil.getStaticCrawlerParam(paramName);
									 Properties header = new Properties();
									 boolean fileExistsChromePackage = ApiFactory.getFileAccessAPI().isFileExists(destFile);
									 if(!fileExistsChromePackage) {
										 lastModifiedTime = null;
									 }
									 if((lastModifiedTime != null) && !(lastModifiedTime.equals(""))) {
										 header.put("If-Modified-Since", lastModifiedTime);
									 }
									 if(proxyType != 3)
									 {
										 if(PatchDownloadRequestHandlerUtil.checkIfFileDownloadRequired("uems-chrome-package")) {
											 DMSDownloadEvent dmsDownloadEvent = DBSyncDMSDownloadUtil.getInstance().downloadFile("uems-chrome-package",destFile,true,null,header);
											 DownloadStatus downloadStatus = null;
											 if(dmsDownloadEvent != null)
											 {
												 downloadStatus = dmsDownloadEvent.getDownloadStatus();
											 }
											 if (downloadStatus!=null && 0 == downloadStatus.getStatus()) 
											 {
												 String lastModified = downloadStatus.getLastModifiedTime();
												 if (lastModified != null) 
												 {
													 DBCrawlerSyncUtil.updateStaticCrawlerParam(paramName, lastModified);
													 PatchAPIFactoryProvider.getPatchDBSyncApi().addStaticFileToDB(destFile,"");
													 PatchDownloadRequestHandlerUtil.updateVersionInServer("uems-chrome-package");
												 }
											 }
											 else
											 {
												 downloadSuccess = false;
											 }
											 if(downloadSuccess) {
												 logger.log(Level.INFO, "New Chrome Package has been downloaded");
												 DBCrawlerSyncUtil.updateStaticCrawlerParam("UEMS_CHROME_PACKAGE_UPDATE_STATUS", "true");
											 }
										 }
										 else {
											 downloadSuccess = false;
											 logger.log(Level.INFO, "Chrome package download skipped due to no version change in dbsync-meta ");
										 }
									 }
									 else {
										 logger.log(Level.INFO, "Inside ChromePackage Copy Process");
										 String baseDir = System.getProperty("server.home") + File.separator + "conf" + File.separator + "CRSData"+File.separator+"updatedb"+File.separator+"dc-crs"+File.separator+"UEMS-ChromePackage.zip";
										 if (ApiFactoryProvider.getFileAccessAPI().isFileExists(baseDir)) {
											 if (!(ApiFactory.getFileAccessAPI().copyFile(baseDir, destFile))) {
												 logger.log(Level.INFO, "ChromePackage Copy FAILED");
												 downloadSuccess = false;
												 logger.log(Level.INFO, "Error in ChromePackage File copy : Cannot move defenition file : " + destFile);
											 } else {
												 downloadSuccess = true;
												 logger.log(Level.INFO, "ChromePackage Copy Success");
											 }
										 } else {
											 downloadSuccess = false;
											 logger.log(Level.INFO, "Download failed in Closed Network...Source file not exist in the following path ChromePackage " + baseDir);
										 }
										 if(downloadSuccess) {
											 logger.log(Level.INFO, "New Chrome Package has been downloaded");
											 DBCrawlerSyncUtil.updateStaticCrawlerParam("UEMS_CHROME_PACKAGE_UPDATE_STATUS", "true");
										 }
									 }
								 }
								 catch (Exception ex) {
									 logger.log(Level.WARNING, "error occurred when downloading Chrome Package",ex);
									 downloadSuccess = false;
								 }
								 return downloadSuccess;
							 }

				    /**
				     * Reads a force-sync param without a default; getForceSyncParams, by contrast,
				     * substitutes one for null.
				     */
				    @Override
					 public String getForceSyncDetailsParam(String paramName) {
						 return ForceSyncUtil.getForceSyncDetailsParam(paramName);
					 }

				    /**
				     * Downloads phantomJS.zip into client-data/patch-temp when the phantom-js
				     * version changed. The stored phantom_last_modified_time is sent as
				     * If-Modified-Since when present. There is no proxy-type-3 branch, and nothing
				     * is stored on failure. On status 0 the new time and version marker are saved
				     * before extraction starts. Exceptions are printed and swallowed.
				     */
				    @Override
					 public void downloadPhantomJS() {
						 try {
							 String storeFilePath = com.me.devicemanagement.framework.server.util.SyMUtil.getInstallationDir()+File.separator+ "webapps"+File.separator+ "DesktopCentral"+File.separator+ "client-data"+ File.separator+ "patch-temp"+File.separator+"phantomJS.zip";
							 if(PatchDownloadRequestHandlerUtil.checkIfFileDownloadRequired("phantom-js")) {
								 Properties header = new Properties();
								 String lastModifiedTime = DBCrawlerSyncUtil.getStaticCrawlerParam("phantom_last_modified_time");
								 if (lastModifiedTime != null) {
									 header.put("If-Modified-Since", lastModifiedTime);
								 }

								 DMSDownloadEvent dmsDownloadEvent = DBSyncDMSDownloadUtil.getInstance().downloadFile("phantom-js", storeFilePath, true, null, header);
								 if (dmsDownloadEvent != null) {
									 DownloadStatus downloadStatus = dmsDownloadEvent.getDownloadStatus();
									 if (0 == downloadStatus.getStatus()) {
										 String newModifiedTime = downloadStatus.getLastModifiedTime();
										 DBCrawlerSyncUtil.updateStaticCrawlerParam("phantom_last_modified_time", newModifiedTime);
										 PatchDownloadRequestHandlerUtil.updateVersionInServer("phantom-js");
										 unzipPhantomJSZip();
									 } else if (downloadStatus.getStatus() != 10010) {
										 logger.log(Level.SEVERE, "Downloading the phantom JS zip failed with status: " + downloadStatus.getStatus());
									 }
								 }
							 }
							 else
								 logger.log(Level.INFO, "File version unmodified in dbsync-meta. Skipping phantom js download.");

						 }
						 catch (Exception ex) {
							 ex.printStackTrace();
						 }
					 }

					    	/**
					    	 * Reads CHROME_TOOL_ACTIVE from the org cache first, then falls back
					    	 * to the patch DB param and caches a found value for later calls. The
					    	 * result is true only for "true" in any case; with no value in either
					    	 * place it is false.
					    	 */
					    	@Override
						 public boolean isChromeDriverTool() {
							 String isSkipEnabled = CacheAccess.getStringImpl().OrgCache.key("CHROME_TOOL_ACTIVE").get();
							 if(isSkipEnabled!=null ){
								 return (isSkipEnabled.equalsIgnoreCase("true"));
							 }
							 logger.log(Level.INFO, "Fetching Chrome Driver check from PatchDBDetails");
							 isSkipEnabled = PatchUtil.getInstance().getPatchDBParameter("CHROME_TOOL_ACTIVE");
							 if(isSkipEnabled !=null ) {
								 CacheAccess.getStringImpl().OrgCache.key("CHROME_TOOL_ACTIVE").set(isSkipEnabled);
								 return (isSkipEnabled.equalsIgnoreCase("true"));
							 }
							 CacheAccess.getStringImpl().OrgCache.key("CHROME_TOOL_ACTIVE").set(isSkipEnabled);

							 return false;
						 }

				    /**
				     * Starts bin/7za.exe under server.home with x, the zip path and
				     * -o<installation>/bin. The process is started but not awaited, so extraction
				     * can still be running when this returns and its exit status is never checked.
				     * Only a failure to start is logged.
				     */
				    public void unzipPhantomJSZip() {
						 logger.log(Level.INFO, "Extract the phantomJSZip from bin to bin/phantomjs");
						 try {
							 String destinationZip = com.me.devicemanagement.framework.server.util.SyMUtil.getInstallationDir() + File.separator + "bin";
							 String baseDir = System.getProperty("server.home") + File.separator + "bin" + File.separator + "7za.exe";
							 String storeFilePath = com.me.devicemanagement.framework.server.util.SyMUtil.getInstallationDir()+File.separator+ "webapps"+File.separator+ "DesktopCentral"+File.separator+ "client-data"+ File.separator+ "patch-temp"+File.separator+"phantomJS.zip";
							 ProcessBuilder pbuilder = new ProcessBuilder(baseDir,"x", storeFilePath,"-o"+destinationZip);
							 pbuilder.start();
						 }
						 catch (Exception ex) {
							 logger.log(Level.SEVERE, "Zip Extraction of phantomjs zip failed", ex);
						 }
					 }

			    /**
			     * Returns the stored LATEST_DB_UPDATED_TIME, or defaultValue when it is absent or
			     * could not be read.
			     */
			    public static String getVersion(String defaultValue) {
					 String value = getVersionFromDB();
					 if (value == null) {
						 return defaultValue;
					 }
					 return value;
				 }
				 
				  /**
				   * Queries PatchReportDetails for the LATEST_DB_UPDATED_TIME row through
				   * DataAccess and returns the first row's PARAM_VALUE. No row gives null, and so
				   * does any exception, which is logged as a warning.
				   */
				  public static String getVersionFromDB() {
					     String paramKey = "LATEST_DB_UPDATED_TIME";
						    try {
						        Column col = Column.getColumn("PatchReportDetails", "PARAM_NAME");
						        Criteria criteria = new Criteria(col, paramKey, QueryConstants.EQUAL, false);
						        DataObject sharefolderDO = DataAccess.get("PatchReportDetails", criteria);
						        if (sharefolderDO.isEmpty()) {
							            return null;
							          }
						        Row firstRow = sharefolderDO.getFirstRow("PatchReportDetails");
						        String paramValue = (String) firstRow.get("PARAM_VALUE");
						        return paramValue;
						    }
						    catch (Exception ex) {
							        logger.log(Level.WARNING, "Caught exception while retrieving Patch Report Parameter:"
							            + paramKey + " from DB.", ex);
							      }
						    return null;
						  }
				  
				  /**
				   * Schedules AV patch downloads only when isAPDwithAVUpdate finds a matching APD
				   * task. Patch IDs updated after lastReleaseTime are scheduled now with operation
				   * type "3" for DC-SYSTEM-USER; an empty or null list schedules nothing.
				   */
				  public static void downloadAVUpdates(long lastReleaseTime)
				    {
				        if(isAPDwithAVUpdate())
				        {
				            ArrayList AVPatchIdList = getAVDownloadPatchListForWindows(lastReleaseTime);
		                if(AVPatchIdList != null && !AVPatchIdList.isEmpty())
		                {
		                    Long taskId = PatchDBTaskUtil.scheduleNow(AVPatchIdList, 
		                            Integer.toString(3), "DC-SYSTEM-USER");
		                    logger.info("AV patch download task created successfully. Task id "+taskId);
				        }
			    }
				    }
				  
				  /**
				   * Builds on the latest-patch join and default criteria and inner-joins
				   * PatchStoreLocation, so only patches with a store location row qualify. It
				   * keeps PLATFORM_ID 1 and TYPE 4. The SQL is logged through the key-masking
				   * helper. Any exception is logged and returns the IDs gathered so far.
				   */
				  private static ArrayList getAVDownloadPatchListForWindows(long lastReleaseTime)
		    {
		        ArrayList patchIdList = new ArrayList();
				        try {
		            SelectQuery selectQuery= PatchDBUtil.getInstance().getLatestPatchJoinQuery();
		            selectQuery.addJoin(new Join("Patch", "PatchStoreLocation", new String[] {"PATCHID"}, new String[] {"PATCHID"}, Join.INNER_JOIN));
					  Criteria latestPatchDefaultCriteria = PatchDBUtil.getInstance().getLatestPatchDefaultCriteria();
		            Criteria releaseTimeCriteria = new Criteria(Column.getColumn("PatchDetails", "UPDATED"), Long.valueOf(lastReleaseTime), QueryConstants.GREATER_THAN);                
		            Criteria platformCriteria = new Criteria(Column.getColumn("PMPatchType", "PLATFORM_ID"), Integer.valueOf(1), QueryConstants.EQUAL);
		            Criteria AVCriteria = new Criteria(Column.getColumn("PMPatchType", "TYPE"), Integer.valueOf(4), QueryConstants.EQUAL);
		            // All four criteria are ANDed. The release-time test is strictly greater, so a
		            // patch updated exactly at lastReleaseTime is excluded.
		            selectQuery.setCriteria(platformCriteria.and(AVCriteria).and(latestPatchDefaultCriteria).and(releaseTimeCriteria));
		            String AVPatchQuery = RelationalAPI.getInstance().getSelectSQL(selectQuery);
		            logger.log(Level.INFO, "AV patch query: {0}", EncKeyMaskingUtil.getStringQueryForLogging(AVPatchQuery));
		            DataObject newPatchesDO = ApiFactory.getEPMPersistence().get(selectQuery);
				           if(newPatchesDO != null && !newPatchesDO.isEmpty())
				           {
			                Iterator it = newPatchesDO.getRows("PatchDetails");
			                while(it.hasNext()) {
			                    Row newPatchRow = (Row) it.next();
			                    Long patchId = (Long)newPatchRow.get("PATCHID");
			                    patchIdList.add(patchId);
			                }
				           }
		        }
				        catch (Exception e) {
		            logger.info("Exception while, fetching the AV Patch ids "+e);
		        }
				        return patchIdList;
			    }
					 
					 /**
					  * True when at least one APDTasks row joins TaskDetails with TYPE 18 and
					  * APDTaskToUpdates with the given UPDATE_ID. A query error is logged and
					  * gives false, so a database failure stops the AV download.
					  */
					 private static boolean isAPDwithAVUpdate(int updateId)
				    {
		        boolean isPresent = false;
				        try {
		            SelectQuery taskQuery= new SelectQueryImpl(Table.getTable("APDTasks"));
		            taskQuery.addJoin(new Join("APDTasks", "TaskDetails", new String[] {"TASK_ID"}, new String[] {"TASK_ID"}, Join.INNER_JOIN));
		            taskQuery.addJoin(new Join("APDTasks", "APDTaskToUpdates", new String[] {"TASK_ID"}, new String[] {"TASK_ID"}, Join.INNER_JOIN));
		            Criteria taskTypeCriteria = new Criteria(Column.getColumn("TaskDetails", "TYPE"), Integer.valueOf(18), QueryConstants.EQUAL);                
		            Criteria updateTypeCriteria = new Criteria(Column.getColumn("APDTaskToUpdates", "UPDATE_ID"), Integer.valueOf(updateId), QueryConstants.EQUAL);
		            taskQuery.setCriteria(taskTypeCriteria.and(updateTypeCriteria));
		            taskQuery.addSelectColumn(Column.getColumn("APDTasks", "TASK_ID"));
		            String query = RelationalAPI.getInstance().getSelectSQL(taskQuery);
		            logger.log(Level.INFO,"APD with {0} update Query {1}", new Object[]{updateId, EncKeyMaskingUtil.getStringQueryForLogging(query)});
		            DataObject taskObj = com.adventnet.sym.server.util.SyMUtil.getPersistence().get(taskQuery);
				           isPresent = !taskObj.isEmpty(); 
		            logger.log(Level.INFO,"APD with "+updateId+" update was present "+isPresent);
				        } catch (Exception e) {
		            logger.severe("Error occurs while checking APD with "+updateId+" update "+e);
		        }
				        return isPresent;
				    }
				    
					      /**
					       * Fixes the update ID to 4 for the AV check.
					       */
					      private static boolean isAPDwithAVUpdate() {
		        return isAPDwithAVUpdate(4);
				    }
					 
					  /**
					   * Clears the caller's list after building the IN criteria from its contents,
					   * then refills it with the PATCHID values found in PatchStoreLocation. If
					   * the query fails after the clear, the same list object is returned empty.
					   */
					  private static List filterAVAlreadyDownloadedPatches(List patches) {
				        try {
		            logger.log(Level.INFO,"Filtering AV patches which already in patch store from "+patches.toArray());
				            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PatchStoreLocation"));
				            selectQuery.addSelectColumn(Column.getColumn("PatchStoreLocation", "PATCHID"));
				            selectQuery.addSelectColumn(Column.getColumn("PatchStoreLocation", "LANGUAGEID"));
				            selectQuery.setDistinct(true);
				            Criteria downloadPatchCrit = new Criteria(Column.getColumn("PatchStoreLocation", "PATCHID"), patches.toArray(), QueryConstants.IN);
				            // Clearing is safe only because the criteria already hold the array
				            // copy made from the list just above.
				            patches.clear();
				            selectQuery.setCriteria(downloadPatchCrit);
				            DataObject dObj = com.adventnet.sym.server.util.SyMUtil.getPersistence().get(selectQuery);
				            if (!dObj.isEmpty()) {
		                Iterator rows = dObj.getRows("PatchStoreLocation");
				                Row row;
				                while(rows.hasNext()){
					                    row = (Row)rows.next();
					                    long patchId = (Long)row.get("PATCHID");
					                    patches.add(patchId);
					                }
				            }
				        } catch (Exception e) {
		            e.printStackTrace();
		        }
		        logger.log(Level.INFO,"Filtered AV patches which already in patch store from "+patches.toArray());
				        return patches;
				    }
					
					    /**
					     * Repeats the APD task check for update 4 inline, and the list stays empty
					     * when no such task exists. Otherwise it returns the IDs among newPatches
					     * whose PMPatchType TYPE is 4 and that pass either the
					     * superseded-extension criteria, when supported, or the ISSUPERCEDED 0
					     * plus supported-status filter. Exceptions are logged and give the IDs
					     * collected so far.
					     */
					    private static ArrayList getAVPatchesList(Long[] newPatches)
					    {
		        logger.log(Level.INFO,"gettings AV patches list from "+newPatches.toString());
		        ArrayList avPatchesList = new ArrayList();
		        try   
		        {
						SelectQuery taskQuery = new SelectQueryImpl(Table
									.getTable("APDTasks"));
		            taskQuery.addJoin(new Join("APDTasks", "TaskDetails",
		                    new String[] { "TASK_ID" }, new String[] { "TASK_ID" },
		                    Join.INNER_JOIN));
						taskQuery.addJoin(new Join("APDTasks", "APDTaskToUpdates",
									new String[] { "TASK_ID" },
									new String[] { "TASK_ID" }, Join.INNER_JOIN));
		            Criteria taskcrit = new Criteria(Column.getColumn(
		                    "TaskDetails", "TYPE"),
		                    Integer.valueOf(18),
		                    QueryConstants.EQUAL);
						Criteria updatesCrit = new Criteria(Column.getColumn(
									"APDTaskToUpdates", "UPDATE_ID"),
									Integer.valueOf(4),
									QueryConstants.EQUAL);
						taskQuery.setCriteria(taskcrit.and(updatesCrit));
						taskQuery.addSelectColumn(Column.getColumn("APDTasks",
									"TASK_ID"));
		            DataObject taskObj = com.adventnet.sym.server.util.SyMUtil.getPersistence().get(taskQuery);
		            if(!taskObj.isEmpty())
		            {
		            	SelectQuery query = new SelectQueryImpl(Table
										.getTable("Patch"));
		                query.addJoin(new Join("Patch", "PMPatchType",
						new String[] { "PATCHID" }, new String[] { "PATCHID" },
		                        Join.INNER_JOIN));
		                query.addSelectColumn(Column.getColumn("Patch", "PATCHID"));
						Criteria patchesCrit = new Criteria(Column.getColumn(
									"Patch", "PATCHID"), newPatches,
		                        QueryConstants.IN);
						Criteria avCriteria = new Criteria(Column.getColumn(
									"PMPatchType", "TYPE"),
									Integer.valueOf(4),
									QueryConstants.EQUAL);
		                // PatchDetails is joined only on this path, together with PatchDBHandler's
		                // criteria; the fallback filters on Patch and PMPatchType columns alone.
		                if(PatchDBHandler.isSupersededPatchesExtensionSupported()) {
		                	Join patchDetailsJoin = new Join("Patch",
											"PatchDetails", new String[] { "PATCHID" },
											new String[] { "PATCHID" },
											Join.INNER_JOIN);
		                    query.addJoin(patchDetailsJoin);
		                    query.setCriteria(patchesCrit.and(avCriteria).and(PatchDBHandler.getSupersededPatchExtensionSupportCri()));  
		                } else {
						Criteria patchSSCrit = new Criteria(Column.getColumn(
									"Patch", "ISSUPERCEDED"), Integer.valueOf(0),
		                            QueryConstants.EQUAL);
						Criteria patchTypeCrit = new Criteria(
									Column.getColumn("PMPatchType", "STATUS"),
		                            PatchUtil.getInstance().SupportedPatchTypes(),
		                            QueryConstants.IN);
		                    query.setCriteria(patchesCrit.and(avCriteria)
						                            .and(patchTypeCrit).and(patchSSCrit));
		                }
		                DataObject dobj = com.adventnet.sym.server.util.SyMUtil.getPersistence().get(query);
		                if(!dobj.isEmpty())
		                {               	
		                    Iterator itr = dobj.getRows("Patch");
		                    while(itr.hasNext())
		                    {
		                        Row r = (Row) itr.next();
		                        Long PatchId = (Long) r.get("PATCHID");
		                        avPatchesList.add(PatchId);                                
		                    }
		                }
		            }  
		        }
		        catch(Exception e)   {
		            logger.warning("Exception occurred in getAVPatchesList : " + e);
		            e.printStackTrace();
		        }
		        logger.log(Level.INFO,"AV patches list "+avPatchesList.toString() );
		        return avPatchesList;
		    }	
			    	/**
			    	 * Clears every table of the EnterprisePatchManager module and then
			    	 * DomainExceptionList; other module names are only logged. Tables whose name
			    	 * contains AptMeta are emptied with a row delete instead of a truncate. If any
			    	 * step throws, the method retries by deleting all rows of every table in the
			    	 * module, and of DomainExceptionList for that module name in any case. A
			    	 * second failure is logged without rethrowing.
			    	 */
			    	@Override
						    public void deleteAllTablesInModule(String moduleName) {
				        try {
							logger.log(Level.INFO, "Going to deleteAllTablesInModule: "+moduleName);
				           // The name match here is exact and case-sensitive, while the fallback
				           // below compares ignoring case.
				           if(moduleName.equals("EnterprisePatchManager")){
							    ArrayList<String> tableList = PatchAPIFactoryProvider.getPatchDBSyncApi().getTableList(moduleName);
							    for (String tableName : tableList) {
							    if (!tableName.contains("AptMeta")) {
							        RelationalAPI.getInstance().truncateTable(tableName);
							    } else {
							        DataAccess.delete(tableName, (Criteria) null);
							    }
							}
		                RelationalAPI.getInstance().truncateTable("DomainExceptionList");
		            		logger.log(Level.INFO, "deleteAllTablesInModule completed for: "+moduleName);
		        	} else{
		            logger.log(Level.INFO, "deleteAllTablesInModule Skipped for Module (Not PatchModule) : "+moduleName);
						    }
				        } catch (Exception e) {
		            logger.log(Level.SEVERE,
		                    "Error Occurred in deleteAllTablesInModule :  {0} , Exception :: {1} \n Trying with Delete Query ",
						                new Object[] { moduleName, ExceptionUtils.getStackTrace(e) });
				            try {
		                ArrayList<String> tableList = PatchAPIFactoryProvider.getPatchDBSyncApi().getTableList(moduleName);
		                for (String tableName : tableList) {
		                    DataAccess.delete(tableName, (Criteria) null);
						    }
		                if(moduleName.equalsIgnoreCase("EnterprisePatchManager")) {
						        DataAccess.delete("DomainExceptionList", (Criteria) null);
						    }
				            } catch (Exception ep) {
		                logger.log(Level.SEVERE, "Exception while rolling back, while processing Patch Scan Diff JSON. ", ep);
		            }
		        }
		    }

		/**
		 * Fixed answers for this implementation: GENFW cache enabled, APD target population
		 * allowed, and distribution disabled in the method after next.
		 */
		@Override
		public Boolean isGENFWCacheEnabledForPatchScan() {
			return true;
		}

		@Override
		public Boolean checkIfPopulateAPDTargets(Long lastSchedulerRunTime) {
			return true;
		}

		@Override
		public Boolean isAPDTargetPopulationDistributionEnabled() {
			return false;
		}


	/**
	 * Resolves the flag once and keeps it in the org cache. A PatchReportDetails override wins;
	 * otherwise the part before the colon of the crawler param is parsed; otherwise the flag is
	 * false. For example, crawler value "true:override_delete" with no override yields true.
	 * Because the result is cached, later changes to either source are not seen until the cache
	 * entry is replaced.
	 */
	@Override
	public Boolean isDiffDOPatchFullScanEnabled() {
		Boolean flag = CacheAccess.getBooleanImpl().OrgCache.key("PATCH_FULL_SCAN_DIFF_DO_PARAM").get();
		if(flag==null) {
			flag=false;
		    String patchReportDetailsOverride= PatchResourceSummaryUtil.getPatchReportDetails("PATCH_FULL_SCAN_DIFF_DO_PARAM");
		    if(patchReportDetailsOverride ==null) {
				String paramValue = PatchUtil.getPatchCrawlerParameter("PATCH_FULL_SCAN_DIFF_DO_PARAM");
				if(paramValue!=null) {
					flag = Boolean.parseBoolean(paramValue.split(":")[0]);
				}
			} else {
		    	flag=Boolean.parseBoolean(patchReportDetailsOverride);
			}
			CacheAccess.getBooleanImpl().OrgCache.key("PATCH_FULL_SCAN_DIFF_DO_PARAM").set(flag);
		}
		return flag;
	}

	/**
	 * Removes the PatchReportDetails override when the part after the first colon of the crawler
	 * value equals override_delete ignoring case. For "true:override_delete" the override is
	 * unset, while a value without a colon changes nothing. The cached flag is not touched here.
	 */
	@Override
    public void updateDiffDOPatchFullScanOverride() {

		String paramValue = PatchUtil.getPatchCrawlerParameter("PATCH_FULL_SCAN_DIFF_DO_PARAM");
		if(paramValue != null && paramValue.contains(":")) {
			String overrideFlag = paramValue.split(":")[1];
			if(overrideFlag.equalsIgnoreCase("override_delete")) {
				PatchResourceSummaryUtil.unsetParamFromPatchReportsDetails("PATCH_FULL_SCAN_DIFF_DO_PARAM");
			}
		}

    }
}
