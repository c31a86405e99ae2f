/*
 * Implements the CIS sync API: it downloads the CRS meta-data file and other CRS files, records
 * why a download failed, and handles proxy, table and sync-flag housekeeping. Both download
 * methods take the same path. With proxy type 3 (no internet connection) they reuse a file already
 * on disk. Otherwise they download, adding an If-Modified-Since header from the
 * LAST_CRS_DOWNLOAD_TIME crawler parameter when enabled, and on success may write the server's
 * last-modified time back to that parameter. Any status other than 0 or 10010 (not modified) goes
 * to saveDownloadFailureDetails, which turns it into an error code, message key, arguments and
 * failed URL on the DBSyncHandler result.
 */
package com.me.galderel.server.crawler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.crawler.DBCrawlerSyncUtil;
import com.adventnet.sym.server.crawler.DBSyncHandler;
import com.adventnet.sym.server.crawler.util.DBSyncDMSDownloadUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.patch.util.PatchDBTaskUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.webclient.message.MessageProvider;
import com.me.dc.compliance.task.StaticCISComplianceSyncTask;
import com.me.dc.server.factory.CISDBSyncApi;
import com.me.galderel.standalone.healthChecker.util.DatabaseCheckerUtil;
import com.me.devicemanagement.framework.server.dms.DMSDownloadEvent;
import com.me.devicemanagement.framework.server.dms.exception.DMSException;
import com.me.devicemanagement.framework.server.downloadmgr.DownloadManager;
import com.me.devicemanagement.framework.server.downloadmgr.DownloadStatus;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.I18NUtil;
import com.me.devicemanagement.onpremise.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.start.StartupUtil;
import com.me.uems.patch_mgmt.common.factory.PatchAPIFactoryProvider;
import com.me.uems.patch_mgmt.task.UpdateDBTaskUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class CISDBSyncApiImpl implements CISDBSyncApi {

    /**
     * Two loggers: general and exception messages go to the compliance log, download progress goes
     * to the CRS log.
     */
    private static Logger logger = Logger.getLogger("ComplianceLogger");
    private static Logger crsLogger = Logger.getLogger("CRSLogger");

    @Override
    public boolean syncOldData() {
        return false;
    }

    @Override
    public void addStaticFileToDB(String osVersionFilePath) throws Exception {

    }

    @Override
    public void sendCISDbSyncFailMsg(String message, boolean isFailureNotification) {
        new UpdateDBTaskUtil().showCISSyncFailedMsg();
    }

    /**
     * Returns a status code that starts at 10008. It becomes 0 when an existing file is reused
     * offline, or a code mapped from a DMS error code, or the status carried by the download
     * event.
     */
    @Override
    public int downloadCRSMetaXML(String destinationPath, Properties formData, DBSyncHandler dbSyncHandler) {

        final DownloadManager downloadMgr = DownloadManager.getInstance();
        // 10008 is what comes back when nothing else sets a status, for example proxy type 3 with
        // no file at destinationPath.
        int statusCode = 10008;
        String downloadFailedUrl = DBSyncDMSDownloadUtil.getInstance().getMetaJsonDownloadUrl();
        DownloadStatus downloadStatus = null;
        if (downloadMgr.proxyType == 3) {
            crsLogger.log(Level.INFO, "No connection to internet is configured in the proxy settings.");
            // The existing file is not checked for freshness or integrity here. downloadStatus
            // stays null, so no last-download time is saved further down.
            if (ApiFactory.getFileAccessAPI().isFileExists(destinationPath)) //Proxy is not configured, but file was downloaded before. So we can proceed with the file
            {
                statusCode = 0;
            }
        } else { // Proxy configured as internet connection
            DMSDownloadEvent dmsDownloadEvent = null;
            Properties headers = null;
            String checkIfModified =
                DBCrawlerSyncUtil.getStaticCrawlerParam("CHECK_IS_MODIFIED");
            String lastDownloadTime =
                DBCrawlerSyncUtil.getStaticCrawlerParam("LAST_CRS_DOWNLOAD_TIME");
            // The header is sent only when CHECK_IS_MODIFIED is exactly "true" and a previous time
            // is stored; otherwise headers stays null and a full download is requested.
            if ("true".equals(checkIfModified) && lastDownloadTime != null) {
                headers = new Properties();
                headers.setProperty("If-Modified-Since", lastDownloadTime);
            }
            try {
                dmsDownloadEvent =
                    DBSyncDMSDownloadUtil.getInstance().downloadFile("crs-meta-data", destinationPath, true, formData,
                        headers);
                if (dmsDownloadEvent == null) {
                    crsLogger.log(Level.SEVERE, "dmsDownloadEvent is NULL");
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception occurred when downloading crs-meta-data.xml", ex);
                statusCode = 10008;
                // Only DMSException error codes are mapped, and any other exception keeps 10008.
                // DMS002 gives 10009 (integrity failure), DMS003 gives 404, DMS006 gives 7111
                // (secure connection failure), and DMS004 and DMS005 keep 10008 with only the URL
                // refreshed.
                String errorCode = ex instanceof DMSException ? ((DMSException) ex).getErrorCode() : null;
                if (errorCode != null) {
                    switch (errorCode) {
                        case "DMS002":
                            downloadFailedUrl = DBSyncDMSDownloadUtil.getInstance().getMetaJsonDownloadUrl();
                            statusCode = 10009;
                            break;
                        case "DMS003":
                            downloadFailedUrl = DBSyncDMSDownloadUtil.getInstance().getMetaJsonDownloadUrl();
                            statusCode = 404;
                            break;
                        case "DMS006":
                            downloadFailedUrl = DBSyncDMSDownloadUtil.getInstance().getMetaJsonDownloadUrl();
                            statusCode = 7111;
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

            // An event that carries a status overrides anything set above, and its CRS file path
            // becomes the URL reported in the failure details.
            if (dmsDownloadEvent != null && dmsDownloadEvent.getDownloadStatus() != null) {

                downloadStatus = dmsDownloadEvent.getDownloadStatus();
                statusCode = downloadStatus.getStatus();
                downloadFailedUrl = dmsDownloadEvent.getCrsFilePath();
            }
        }

        if (statusCode == 0) {
            crsLogger.log(Level.INFO, "crs-meta-data.xml download success.");
            String saveDownloadTime =
                DBCrawlerSyncUtil.getStaticCrawlerParam("SAVE_LAST_CRS_DOWNLOAD_TIME");
            // downloadStatus is null after offline reuse, so the time is saved only after a real
            // download that succeeded and only when SAVE_LAST_CRS_DOWNLOAD_TIME is "true".
            if (downloadStatus != null && "true".equals(saveDownloadTime)) {
                String lastModifiedTimeStr = downloadStatus.getLastModifiedTime();
                DBCrawlerSyncUtil.updateStaticCrawlerParam("LAST_CRS_DOWNLOAD_TIME",
                    lastModifiedTimeStr);
            }
        } else if (statusCode == 10010) {
            crsLogger.log(Level.INFO, "crs-meta-data.xml file not modified. so skipped download");
        } else {
            crsLogger.log(Level.INFO, "crs-meta-data.xml download failed !!");
            // Every other status, including 10008 from an unmapped exception, is recorded as a
            // failure on the handler.
            saveDownloadFailureDetails(statusCode, downloadStatus, downloadFailedUrl, dbSyncHandler);
        }
        return statusCode;
    }

    /**
     * Translates a failed status into four module sync result entries on dbSyncHandler. The
     * defaults are error code -1, an empty key and empty args, and each branch overrides some of
     * them. Example: status 404 gives code -1, the HTTP-status message key, args "404", and stores
     * the URL in CIS_DOWNLOAD_FAILED_CRS_URL.
     */
    private void saveDownloadFailureDetails(int statusCode, DownloadStatus downloadStatus, String downloadFailedUrl,
            DBSyncHandler dbSyncHandler) {
        // Success and not-modified return early, so they never overwrite earlier error results
        // even when a caller passes them.
        if (statusCode == 0 || statusCode == 10010) {
            return;
        }
        int errorCode = -1;
        String errorMsgKey = "";
        String errorMsgArgs = "";

        if (statusCode == 404) {
            crsLogger.log(Level.INFO, "{0} failed to download with 404 status", downloadFailedUrl);
            errorMsgKey = "dc.server.dloadmanager.The_http_status_code_returned";
            errorMsgArgs = "404";
            DBCrawlerSyncUtil.updateStaticCrawlerParam("CIS_DOWNLOAD_FAILED_CRS_URL",
                downloadFailedUrl);
        } else if (statusCode == 7111) {
            // 7111 maps to the secure-connection-failed key with null args; the failed URL is not
            // stored in a crawler parameter on this branch.
            errorCode = 7111;
            errorMsgKey = "dc.patch.updatedb.secure_connection_failed";
            errorMsgArgs = null;
        } else if (statusCode == 10009) {
            // For an integrity failure the code stays -1 and the args stay "", and the URL goes to
            // the checksum-mismatch parameter instead of the download-failed one.
            crsLogger.log(Level.INFO, "{0} failed to download due to integrity verification failed", downloadFailedUrl);
            errorMsgKey = "dc.patch.updatedb.integrity_verification_failed";
            DBCrawlerSyncUtil.updateStaticCrawlerParam("CIS_CHECKSUM_MISMATCH_CRS_URL",
                downloadFailedUrl);
        } else {
            // Generic failure with details: the raw key is tested for disk space first. Then the
            // translated message is searched for validator or SSL handshake exception names, which
            // become 7111. Otherwise PatchUtil derives the code from the translated message.
            if (downloadStatus != null) {
                crsLogger.log(Level.INFO, "{0} failed to download with status {1}",
                    new Object[] { downloadFailedUrl, String.valueOf(statusCode) });
                errorMsgKey = downloadStatus.getErrorMessageKey();
                errorMsgArgs = downloadStatus.getErrorMessageArgs() == null ? ""
                        : downloadStatus.getErrorMessageArgs().toString();
                String errorMsg = I18NUtil.transformRemarks(downloadStatus.getErrorMessageKey(), errorMsgArgs);
                if (errorMsgKey != null && errorMsgKey.contains("there is not enough space on the disk")) {
                    // A disk-space failure also sets the CIS_SYNC_FAILED_BY_DISK_SPACE parameter
                    // and swaps in a fixed key; the error code stays -1.
                    SyMUtil.updateSyMParameter("CIS_SYNC_FAILED_BY_DISK_SPACE", "true");
                    errorMsgKey = "dc.patch.updatedb.insufficient_disk_space";
                    errorMsgArgs = null;
                } else if (errorMsg != null
                        && (errorMsg.contains("ValidatorException") || errorMsg.contains("SSLHandshakeException"))) {
                    errorCode = 7111;
                    errorMsgKey = "dc.patch.updatedb.secure_connection_failed";
                    errorMsgArgs = null;
                } else {
                    errorCode = PatchUtil.getErrorCodefromerrorMsg(errorMsg);
                }
            } else {
                // With no DownloadStatus, after an exception or a null event, code 7110 is set
                // only when the proxy type is 3; otherwise -1 remains.
                if (DownloadManager.proxyType == 3) {
                    crsLogger.log(Level.INFO, "{0} failed to download due to no internet connection", downloadFailedUrl);
                    errorCode = 7110;
                }
                errorMsgKey = "dc.patch.download.Download_failed";
            }
            // Every generic-branch failure stores its URL in CIS_DOWNLOAD_FAILED_CRS_URL, the same
            // parameter the 404 branch uses.
            DBCrawlerSyncUtil.updateStaticCrawlerParam("CIS_DOWNLOAD_FAILED_CRS_URL",
                downloadFailedUrl);
        }

        // The code is stored as text, for example "-1" when no branch set one.
        dbSyncHandler.addToModuleSyncResult("CIS_LAST_UPDATE_ERROR_CODE", Integer.toString(errorCode));
        dbSyncHandler.addToModuleSyncResult("CIS_LAST_DB_UPDATE_ERROR_MSG_KEY", errorMsgKey);
        dbSyncHandler.addToModuleSyncResult("CIS_LAST_DB_UPDATE_ERROR_MSG_ARGS", errorMsgArgs);
        dbSyncHandler.addToModuleSyncResult("CIS_LAST_DB_UPDATE_DOWNLOAD_FAILED_URL", downloadFailedUrl);
    }

    /**
     * Downloads one CRS file to fileName and checks it against checksum and checksumType. It
     * returns 0 on success, 10009 on a checksum mismatch, or the DownloadManager status otherwise.
     * Unlike downloadCRSMetaXML, it calls DownloadManager directly and reports failures with the
     * requested url.
     */
    @Override
    public int downloadFileFromCRS(String url, String fileName, Properties formData, DBSyncHandler dbSyncHandler,
            String checksum, String checksumType) {

        DownloadManager downloadMgr = DownloadManager.getInstance();
        UpdateDBTaskUtil updateDBTaskUtil = UpdateDBTaskUtil.getInstance();
        int proxyType = downloadMgr.proxyType;
        int statusCode = 10008;
        DownloadStatus downloadStatus = null;
        if (proxyType == 3) {
            if (ApiFactory.getFileAccessAPI().isFileExists(fileName)) //Proxy is not configured, but file was downloaded before. So we can proceed with the file
            {
                // Offline reuse validates the checksum too, unlike the meta-data file. On a
                // mismatch the status is 10009 and the file is left in place.
                statusCode = updateDBTaskUtil.validateChecksum(fileName, checksum, checksumType) ? 0 : 10009;
            } else {
                statusCode = 10008;
            }

        } else {
            // Same header rule as the meta-data download: CHECK_IS_MODIFIED must be "true" and a
            // previous time must exist.
            if ("true".equals(DBCrawlerSyncUtil.getStaticCrawlerParam("CHECK_IS_MODIFIED"))
                    && DBCrawlerSyncUtil.getStaticCrawlerParam("LAST_CRS_DOWNLOAD_TIME") != null) {
                Properties header = new Properties();
                header.setProperty("If-Modified-Since", //No I18N
                    DBCrawlerSyncUtil.getStaticCrawlerParam("LAST_CRS_DOWNLOAD_TIME"));
                downloadStatus = downloadMgr.downloadFile(url, fileName, formData, header);
            } else {
                downloadStatus = downloadMgr.downloadFile(url, fileName, formData);
            }
            statusCode = downloadStatus.getStatus();
            // The checksum is checked only when the download reported 0. A mismatch turns the
            // status into 10009 and deletes the file; a failed or throwing delete is only logged
            // and the status stays 10009.
            if (statusCode == 0 && (!updateDBTaskUtil.validateChecksum(fileName, checksum, checksumType))) {
                statusCode = 10009;
                //deleting the file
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

            // Because a mismatch has already reset the status, the last-modified time is saved
            // only for a file that passed its checksum.
            if (statusCode == 0
                    && "true".equals(DBCrawlerSyncUtil.getStaticCrawlerParam("SAVE_LAST_CRS_DOWNLOAD_TIME"))) {
                String lastModifiedTimeStr = downloadStatus.getLastModifiedTime();
                DBCrawlerSyncUtil.updateStaticCrawlerParam("LAST_CRS_DOWNLOAD_TIME",
                    lastModifiedTimeStr);
            }
        }

        // Failures are recorded and sendStatus(2040) is sent to the handler; 0 and 10010 return
        // without touching it.
        if (statusCode != 0 && statusCode != 10010) {
            saveDownloadFailureDetails(statusCode, downloadStatus, url, dbSyncHandler);
            dbSyncHandler.sendStatus(2040);
        }
        return statusCode;
    }

    @Override
    public String getPatchEncryptionKey() {
        return "PATCH_ENCRYPTION_KEY_PLACEHOLDER"; //No I18N
    }

    @Override
    public String getCRSBaseUrl() {
        String linkLocation = ApiFactoryProvider.getUtilAccessAPI().getCrsBaseUrl();
        // A null or empty configured base URL falls back to the built-in default, and the fallback
        // is logged.
        if (linkLocation == null || linkLocation.equals("")) {
            linkLocation = "https://patchdb.example"; //No I18N
            logger.log(Level.INFO, "Returning default value : " + linkLocation);
        }
        return linkLocation;
    }

    @Override
    public String getCRSMetaXMLStorePath() {
        return "dc-crs" + File.separator + "crs-meta-data.xml"; //No I18N    
    }

    @Override
    public boolean isDbCorrupted() {
        return DatabaseCheckerUtil.isDbCorrupted();
    }

    @Override
    public void updateDefaultProxyDetails() {
        try {
            String proxyDefined = SyMUtil.getSyMParameter("proxy_defined");
            // Acts only when proxy_defined is exactly "false"; any other value, including null,
            // changes nothing. The parameters are switched to direct connection before the file is
            // written, so a failure in writing the file leaves them updated.
            if (proxyDefined != null && proxyDefined.equals("false")) // No I18N
            {
                java.util.logging.Logger.getLogger("PatchActionLogger").log(Level.INFO,
                    "Proxy is not defined in the network, but patch DB update is success, so we are updating Direct Connection"); // No I18N
                SyMUtil.updateSyMParameter("is-closed-netowrk", "false");
                SyMUtil.updateSyMParameter("proxy_defined", "true");
                // Proxy type will be '1' for Direct Connection
                SyMUtil.updateSyMParameter("proxyType", 1 + "");
                MessageProvider.getInstance().hideMessage("PROXY_NOT_CONFIGURED");
                writeDefaultProxyConfigurationFile();
            }
        } catch (Exception ex) {
            // Exceptions here are printed and not rethrown, so callers never see a failure.
            ex.printStackTrace();
        }
    }

    @Override
    public void DownloadFailedPatches(ArrayList newPatchList, String userName) {
        PatchDBTaskUtil.startDloadFailedPatchDownload(newPatchList, userName);
    }

    @Override
    public void resetDailyLogonCount() throws Exception {
        SyMUtil.resetDailyLogonCount();
    }

    /**
     * Writes proxy-details.props under the installation directory's Conf/User-Conf with a single
     * proxyType=1 entry. Any existing file is deleted first, so no old keys survive. Errors are
     * logged as warnings and never thrown.
     */
    private void writeDefaultProxyConfigurationFile() {
        try {
            logger.log(Level.INFO, "Going to write proxy configuration file."); // No I18N
            Properties props = new Properties();
            String proxyDetailsFile = SyMUtil.getInstallationDir() + File.separator + "Conf" + File.separator + "User-Conf" + File.separator + "proxy-details.props"; // No I18N
            // proxyType - 1 Direct Connection
            props.put("proxyType", "1"); //No I18N

            logger.log(Level.INFO, "proxyDetailsFile Location : " + proxyDetailsFile); // No I18N
            logger.log(Level.INFO, "Proxy details : " + props); //No I18N
            if ((new File(proxyDetailsFile).exists())) {
                // Removing the Existing File
                logger.log(Level.INFO, "proxyDetailsFile deleted status  : " + new File(proxyDetailsFile).delete());
            }
            File proxyFile = new File(proxyDetailsFile);
            // Only the immediate parent folder is created when missing, and the result is just
            // logged.
            if (!proxyFile.getParentFile().exists()) {
                logger.log(Level.INFO, "Folder not available : " + proxyFile.getParentFile());
                logger.log(Level.INFO, "Is Folder created : " + proxyFile.getParentFile().mkdir());
            }
            StartupUtil.storeProperties(props, proxyDetailsFile, "proxy details");
            logger.log(Level.INFO, "Proxy added Successfully : Direct Connection"); // No I18N
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Unable to write Default configuration settings in proxy config file. Exception : ", ex); // No I18N
        }

    }

    /**
     * One static flag on StaticCISComplianceSyncTask serves every schedulerType, and
     * setSyncRunning writes that same flag.
     */
    @Override
    public boolean isSyncRunning(String schedulerType) {
        return StaticCISComplianceSyncTask.isSyncRunning;
    }

    @Override
    public void setSyncRunning(String schedulerType, boolean isSyncRunning) {
        StaticCISComplianceSyncTask.isSyncRunning = isSyncRunning;
    }
    
    /**
     * Joins TableDetails to SB_Applications on APPL_ID, keeps the rows whose APPL_NAME equals
     * moduleName, and returns their TABLE_NAME values. An unknown module gives an empty list.
     * Exceptions are logged with their stack trace and rethrown.
     */
    @Override
    public ArrayList<String> getTableList(String moduleName) throws Exception{
        try{
            logger.log(Level.INFO, "getTableList method called for module: " + moduleName);
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("TableDetails"));
            selectQuery.addSelectColumn(Column.getColumn("TableDetails", "*")); //No I18N
            // 2 - inner join
            Join join = new Join("TableDetails", "SB_Applications", new String[]{"APPL_ID"}, new String[]{"APPL_ID"}, Join.INNER_JOIN); // No I18N
            // 0 - equal
            Criteria criteria = new Criteria(Column.getColumn("SB_Applications", "APPL_NAME"), moduleName, QueryConstants.EQUAL); //No I18N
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
        }
        catch(Exception e){
            logger.log(Level.SEVERE, "Exception occurred while getting table list for module: {0} :: Exception: {1}", new Object[]{moduleName, ExceptionUtils.getStackTrace(e)});
            throw e;
        }
    }
    
    @Override
    public void deleteAllTablesInModule(String moduleName) {
        try {
        	logger.log(Level.INFO, "Going to deleteAllTablesInModule: "+moduleName);
            // Only the CISCrawler module is cleared; any other name is just logged and nothing is
            // deleted.
            if(moduleName.equals("CISCrawler")){
            	
                // The list comes from the CISDBSyncApi supplied by the factory rather than from a
                // direct call on this object.
                ArrayList<String> tableList = PatchAPIFactoryProvider.getCISDBSyncApi().getTableList(moduleName);
                for (String tableName : tableList) {
                    RelationalAPI.getInstance().truncateTable(tableName);
                }
                logger.log(Level.INFO, "deleteAllTablesInModule completed for: "+moduleName);
            }
            else{
            	logger.log(Level.INFO, "deleteAllTablesInModule Skipped for Module (Not PatchModule) : "+moduleName);
            }
        } catch (Exception e) {
            // If truncation fails partway, the fallback fetches the list again and deletes all
            // rows of every table with a null criteria, including tables already truncated.
            logger.log(Level.SEVERE, "Error Occurred in deleteAllTablesInModule :  {0} , Exception :: {1} \n Trying with Delete Query ", new Object[]{moduleName, ExceptionUtils.getStackTrace(e)});
            try {
                ArrayList<String> tableList = PatchAPIFactoryProvider.getCISDBSyncApi().getTableList(moduleName);
                for (String tableName : tableList) {
                    DataAccess.delete(tableName, (Criteria) null);
                }
                logger.log(Level.INFO, "deleteAllTablesInModule completed for: {0} with Delete Query", moduleName);
            } catch (Exception exp) {
                // Errors in the fallback are only logged, so this method never throws.
                logger.log(Level.SEVERE, "Exception while rolling back, while processing Patch Scan Diff JSON. ", exp);
            }
        }
    }
}
