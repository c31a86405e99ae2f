/*
 * Downloads one patch or dependency package into a configured store directory and records the
 * outcome in the PackageDownloadStatus table. startDownloadOfPatches drives the flow:
 * isDownloadRequired checks for an earlier success and builds the URL and store path, then the
 * method picks a Red Hat or plain HTTP download, honours the download window, validates the
 * checksum and writes the final status through updatePacDloadStatus. The five-argument status
 * write also copies the result onto other PackageInfo rows that share the package name and flavor,
 * and collects the copied ids in statusCopiedPackages. Retry counts change only for the failed
 * status and are capped at three.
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
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.patch.epm.EPMPatchUtil;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.DCEventLogUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dcop.patch.util.PatchDownloadUtils;
import com.me.devicemanagement.framework.server.cache.CacheAccess;
import com.me.devicemanagement.framework.server.downloadmgr.DownloadManager;
import com.me.devicemanagement.framework.server.downloadmgr.DownloadStatus;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import com.me.devicemanagement.framework.server.util.ChecksumProvider;
import com.me.uems.patch_mgmt.cleanup_settings.onpremise.cleanup.CleanupUtil;
import com.me.uems.patch_mgmt.redhat_settings.onpremise.util.RedHatPatchUtil;
import com.me.uems.patch_mgmt.suse_settings.onpremise.util.SuseSettingsUtil;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Objects;
import java.util.OptionalInt;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Instances hold per-run settings (store directory and force flag) and the statusCopiedPackages
 * set, so one instance keeps state across the packages it handles.
 */
public class DependencyDownloadHelper {

    private Logger logger = Logger.getLogger("PatchManagementLogger");
    /**
     * Receives tab-separated records of file name, URL, size and an outcome tag such as
     * DLOAD_FAILED, CHECKSUM_FAILED or DLOAD_SUCCESS_NOVAL.
     */
    private Logger patchdownloadlogger = Logger.getLogger("PatchDownloadLogger");
    private String storeDir = null;
    private DCEventLogUtil dcEventLogUtil = null;
    private PatchHandler patchhandler = null;
    private EPMPatchUtil epmPatchUtil = null;
    private DownloadUtil downloadUtil = null;
    private PatchDownloadUtils patchDownloadUtils = null;
    /**
     * When true, the download-window check is bypassed and the download runs even if the window
     * has not been reached.
     */
    private Boolean forceDownload = false;

    /**
     * Expects props to carry storeDir as a String and, optionally, forceDownload as a Boolean
     * object; any other type under forceDownload fails the cast. A missing store directory is
     * created here, and a failure to create it is only logged.
     */
    public DependencyDownloadHelper(Properties props) {
        dcEventLogUtil = new DCEventLogUtil();
        downloadUtil = new DownloadUtil();
        patchhandler = PatchHandler.getInstance();
        epmPatchUtil = EPMPatchUtil.getInstance();
        patchDownloadUtils = PatchDownloadUtils.getInstance();
        storeDir = props.getProperty("storeDir");
        if (props.get("forceDownload") != null) {
            forceDownload = (Boolean) props.get("forceDownload");
        }
        if (!ApiFactory.getFileAccessAPI().isFileExists(storeDir)) {
            try {
                ApiFactory.getFileAccessAPI().createDirectory(storeDir);
            } catch (Exception e) {
                logger.log(Level.WARNING, "Exception while creating store directory : " + storeDir, e);
            }
        }
    }

    /**
     * Returns true only when a download ran in this call and its checksum check passed. The
     * already-available case, the window wait, demo mode and every failure return false, and any
     * exception is logged and also yields false. The final status is stored as 222 or 223 unless
     * the row is still at 246.
     */
    public boolean startDownloadOfPatches(Long patchId) {
        boolean isDownloadSuccess = false;
        try {
            // Clears an earlier mark left by copyPackageDownloadStatus for this package, so the
            // set holds it again only if a later status copy reaches it.
            if (statusCopiedPackages.contains(patchId)) {
                statusCopiedPackages.remove(patchId);
            }
            String errorKey = "";
            Object errorArgs = null;
            Properties downloadReqProps = new Properties();
            Object remarkArgs = null;
            long fileSize = 0;
            // Fills downloadReqProps with fileName, downloadPath and storeFilePath; the props stay
            // empty when a success row already exists or no package details are found, which sends
            // control to the log-only branch at the end.
            boolean isDownloadRequired = isDownloadRequired(patchId, downloadReqProps);
            logger.log(Level.INFO, "Download Props for patch ::" + patchId + " is ::" + downloadReqProps);
            if (!downloadReqProps.isEmpty()) {
                String fileName = (String) downloadReqProps.get("fileName");
                String downloadPath = null;
                String storeFilePath = (String) downloadReqProps.get("storeFilePath");
                File storeFile = new File(storeFilePath);
                if (isDownloadRequired) {
                    // Proxy type 3 is treated as having no net connection, as in
                    // isDownloadRequired.
                    int proxyType = DownloadManager.getInstance().proxyType;
                    if (ApiFactoryProvider.getDemoUtilAPI().isDemoMode()) {
                        errorKey = "desktopcentral.server.patch.dep_patch_download_success";
                        errorArgs = fileName;
                        // Demo mode never contacts the network; it only sets the success message
                        // key and a fixed size.
                        fileSize = 576800;
                    } else if (proxyType == 3) {
                        downloadPath = (String) downloadReqProps.get("downloadPath");
                        errorKey = "dc.patch.download.Download_failed_as_no_net_connection";
                        patchdownloadlogger.log(Level.INFO, "Patch \t" + fileName + "\t" + downloadPath + "\t" + fileSize + "\tDLOAD_FAILED");
                        logger.log(Level.INFO, "package ::" + fileName + " is failed to Downloaded as no internet connection");
                    } else {
                        DownloadStatus dloadStatus = null;
                        // These flags decide whether the download waits for the window: it waits
                        // only when a window is configured, forceDownload is false, the package is
                        // not already downloaded and the window does not allow starting now.
                        boolean initiateDownload = downloadUtil.initiateDownloadBasedonWindow();
                        boolean isAlreadyDownloaded = downloadUtil.isPackageAlreadyDownloaded(patchId);
                        boolean isWindowConfigured = downloadUtil.isWindowConfigured(); //true, if download/install windows are configured
                        boolean downloadPathIsTrusted = true;
                        downloadPath = (String) downloadReqProps.get("downloadPath");
                        // Red Hat dependency packages go through RedHatDownloadHelper instead of a
                        // plain HTTP download and skip the trusted-path check.
                        if (RedHatPatchUtil.getInstance().isRedHatDepPatchSelected(patchId)) {
                            downloadReqProps.put("isDependencyDownload", true);
                            if (isWindowConfigured && !forceDownload && !isAlreadyDownloaded && !initiateDownload) {
                                //window has been configured but not reached yet, so mark the package as waiting for the window
                                int statusID = 246; // download window not yet reached
                                // Status 246 survives the final update, because isRedownloadReq
                                // sees it and skips the 222 or 223 write.
                                updatePacDloadStatus(patchId, statusID, 0L, "dc.patch.package.download_window_not_reached", null);
                            } else { //no window configured, current time is in window, or download forced/initiated

                                updatePacDloadStatus(patchId, 220); //downloading started
                                downloadReqProps.put("packageId", patchId);
                                downloadReqProps.put("packageName", fileName);
                                // The fileName handed to the Red Hat helper is prefixed with the
                                // package id, e.g. package 42 with file a.rpm becomes 42-a.rpm,
                                // while packageName keeps the plain name.
                                downloadReqProps.put("fileName", patchId + "-" + fileName);

                                downloadReqProps.put("downloadPath", downloadPath);
                                downloadReqProps.put("storeFilePath", storeFilePath);
                                dloadStatus = RedHatDownloadHelper.getInstance().startDownloadOfRedHatBinary(downloadReqProps);

                            }
                        } else { //normal patches
                            PatchUtil patchUtil = PatchUtil.getInstance();
                            // Other packages must pass the trusted-path check; an untrusted path
                            // leaves dloadStatus null and is reported from the whitelist branch
                            // below.
                            downloadPathIsTrusted = patchUtil.checkDownloadPathIsTrusted(downloadPath);
                            if (downloadPathIsTrusted) {
                                if (isWindowConfigured && !forceDownload && !isAlreadyDownloaded && !initiateDownload) {
                                    //window has been configured but not reached yet, so mark the package as waiting for the window
                                    int statusID = 246; // download window not yet reached
                                    updatePacDloadStatus(patchId, statusID, 0L, "dc.patch.download_window_not_reached", null);
                                } else { //no window configured, current time is in window, or download forced/initiated
                                    updatePacDloadStatus(patchId, 220); //downloading started
                                    dloadStatus = startDownloadOfBinary(downloadReqProps);
                                }
                            }
                        }
                        if (dloadStatus != null) {//downloading was initiated
                            // Size is read only when the store file exists; otherwise it stays 0
                            // and that is what gets logged.
                            if (storeFile.exists()) {
                                fileSize = ApiFactory.getFileAccessAPI().getFileSize(storeDir + File.separator + fileName);
                            }

                            int status = dloadStatus.getStatus();
                            errorKey = dloadStatus.getErrorMessageKey();
                            errorArgs = dloadStatus.getErrorMessageArgs();

                            // Status 0 means the transfer finished; any other value is handled as
                            // a failure, with 503 given its own message key.
                            if (status == 0) {
                                HashMap<String, String> checkSumMap = RedHatPatchUtil.getInstance().getchecksumFromPackageInfo(patchId);
                                String DBcheckSum = checkSumMap.get("CHECKSUM");
                                String DBcheckSumType = checkSumMap.get("CHECKSUM_TYPE");
                                String filePath = (String) downloadReqProps.get("storeFilePath");
                                // A missing, empty or "--" checksum in PackageInfo counts as
                                // valid, so only a stored checksum that differs from the file
                                // marks the download as corrupt.
                                boolean isValidCheckSum = (DBcheckSum == null || "".equals(DBcheckSum) || "--".equals(DBcheckSum) || ChecksumProvider.getInstance().ValidateFileCheckSum(filePath, DBcheckSum, DBcheckSumType));
                                // A mismatch is ignored when the helper reports
                                // RHUI_SUB_SKIP_DLOAD as its message key.
                                if (!isValidCheckSum && !"RHUI_SUB_SKIP_DLOAD".equals(dloadStatus.getErrorMessageKey())) {
                                    patchdownloadlogger.log(Level.INFO, "Patch \t" + fileName + "\t" + downloadPath + "\t" + fileSize + "\tCHECKSUM_FAILED");
                                    errorKey = "desktopcentral.server.patch.dload_failed_csum_mismatch";
                                    errorArgs = fileName;
                                    patchdownloadlogger.log(Level.INFO, "Checksum mismatch, Deleting old checksum in DB for the patchid : " + patchId);
                                    // Clearing the stored checksum and deleting the file means the
                                    // next run finds no store file, downloads again, and with an
                                    // empty checksum accepts the fresh file and stores its new
                                    // checksum.
                                    UpdateQuery updateQuery = new UpdateQueryImpl("PackageInfo");
                                    updateQuery.setUpdateColumn("CHECKSUM", "");
                                    updateQuery.setCriteria(new Criteria(Column.getColumn("PackageInfo", "PACKAGE_ID"), patchId, QueryConstants.EQUAL));
                                    SyMUtil.getPersistence().update(updateQuery);
                                    ApiFactoryProvider.getFileAccessAPI().deleteFile(filePath);
                                    logger.log(Level.INFO, "Patch ::" + fileName + " check sum failed as dbchecksum is ::" + DBcheckSum + " different from downlaoded checksum");
                                } else { // Download Success with or without checksum
                                    //download was finished successfully
                                    logger.log(Level.INFO, "fileName ::" + fileName + " is Successfully Downloaded");
                                    patchdownloadlogger.log(Level.INFO, "Patch \t" + fileName + "\t" + downloadPath + "\t" + fileSize + "\tDLOAD_SUCCESS_NOVAL");
                                    errorKey = "desktopcentral.server.patch.dep_patch_download_success";
                                    errorArgs = fileName;
                                    isDownloadSuccess = true;
                                    // The checksum is recomputed from the downloaded file and
                                    // saved with the stored type, or the default type when none
                                    // was stored, so later runs can validate the store copy.
                                    updatePackgeCheckSum(patchId, filePath, DBcheckSumType);
                                }
                                // Remove this patch name from the deleted dependencies cleanup table
                                Criteria cri = getDepDeletedPatchesCleanupCri(fileName);
                                // Runs for both checksum success and checksum failure whenever the
                                // transfer returned status 0.
                                CleanupUtil.getInstance().deletedDepPatchesTableCleanup(cri);
                            } else {
                                if (status == HttpURLConnection.HTTP_UNAVAILABLE) {
                                    errorKey = "dc.patch.download.503_error_code";
                                    errorArgs = null;
                                }
                                // The test looks at the resolved message text, so it matches
                                // exception names carried either in the key or in its argument.
                                String errorMsg = I18N.getMsg(errorKey, new Object[]{errorArgs});
                                if (errorMsg.contains("SocketTimeoutException") || errorMsg.contains("Premature EOF encountered")) {//No I18N
                                    logger.log(Level.INFO, "File ::" + fileName + " caught Socket time out exception or premature EOF, 2min sleep time started ");
                                    // Blocks the calling thread for two minutes, so this call
                                    // returns that much later.
                                    TimeUnit.MINUTES.sleep(2);
                                    logger.log(Level.INFO, "2min sleep time ended ");
                                    logger.log(Level.INFO, "File ::" + fileName + " caught Socket time out exception or premature EOF ");
                                }
                                patchdownloadlogger.log(Level.INFO, "Patch \t" + fileName + "\t" + downloadPath + "\t" + fileSize + "\tDLOAD_FAILED");
                                logger.log(Level.INFO, "fileName ::" + fileName + " Failed TO Download");
                            }
                        } else {
                            // A null status with a trusted path covers a download that was not
                            // started, a window wait, a null result from the Red Hat helper or an
                            // exception caught in startDownloadOfBinary.
                            if (downloadPathIsTrusted) {
                                errorKey = "desktopcentral.server.patch.downloaded_patch_failed";
                                errorArgs = fileName;
                                patchdownloadlogger.log(Level.INFO, "Patch \t" + fileName + "\t" + downloadPath + "\t" + fileSize + "\tDLOAD_FAILED");
                                logger.log(Level.INFO, "fileName ::" + fileName + " is failed to Downloaded as download status is null");
                            } else {
                                // The whitelist comes from the static cache; when it is absent it
                                // is synced once and read again. An empty list is reported as a
                                // sync failure, a non-empty one as a new or untrusted domain.
                                HashSet whiteList = (HashSet) CacheAccess.getSetImpl().StaticCache.key("LINUX_PACKAGE_WHITE_LISTED_DOMAINS").get();
                                if(whiteList==null) {//cache is empty
                                    EPMPatchUtil.syncWhiteListedDomainForLinuxDependency();
                                    whiteList = new HashSet((HashSet) CacheAccess.getSetImpl().StaticCache.key("LINUX_PACKAGE_WHITE_LISTED_DOMAINS").get());
                                }
                                if(whiteList.size()==0) {
                                    errorKey="dc.pm.msg.sync_failed_content";
                                } else {
                                    errorKey = "desktopcentral.server.patch.new_or_malicious_domain";
                                }
                                errorArgs = fileName;
                                patchdownloadlogger.log(Level.INFO, "Patch \t" + fileName + "\t" + downloadPath + "\t" + fileSize + "\tDLOAD_FAILED");
                                logger.log(Level.SEVERE, "fileName ::" + fileName + " is failed to Downloaded as domain is malicious or not in whiteList or DBSync not Done"); 
                            }
                        }
                    }
                    // Connection errors whose key is the raw exception text are mapped to a
                    // general HTTP status message key.
                    if (errorKey != null && errorKey.startsWith("java.net.ConnectException")) {
                        errorKey = "dc.server.dloadmanager.The_http_status_code_returned";
                    }
                    // String.valueOf turns a null argument into the text "null".
                    remarkArgs = String.valueOf(errorArgs);
                    // An empty or null key is stored as "--", so this write never stores a blank
                    // key.
                    if (errorKey == null || errorKey.equals("")) {
                        errorKey = "--";
                    }
                    // Skipped when the row is at 246, so a package waiting for its window is not
                    // marked as failed.
                    if (!isRedownloadReq(patchId)) {
                        if (isDownloadSuccess) {
                            updatePacDloadStatus(patchId, 222, fileSize, errorKey, remarkArgs);
                        } else {
                            updatePacDloadStatus(patchId, 223, 0L, errorKey, remarkArgs);
                        }
                    }
                } else {
                    // Reached when props were filled but no download is needed: a Red Hat file in
                    // the store whose checksum matched or was empty, or an existing file while
                    // there is no net connection. It is stored as 222 with the current file size,
                    // yet the method still returns false.
                    errorKey = "desktopcentral.server.patch.patch_already_available";
                    errorArgs = fileName;
                    fileSize = ApiFactory.getFileAccessAPI().getFileSize(storeDir + File.separator + fileName);
                    updatePacDloadStatus(patchId, 222, fileSize, errorKey, errorArgs);  //downloading already completed
                    logger.log(Level.INFO, "fileName ::" + fileName + " Already Available in store");
                }
            } else {
                // Also reached when a success row already exists, since isDownloadRequired then
                // leaves the props empty.
                patchdownloadlogger.log(Level.FINE, "Download url is not available for patchId ::" + patchId + " and languageId ::");
            }
        } catch (Exception ee) {
            logger.log(Level.SEVERE, "error occurred in startDownloadOfPatches method :: ", ee);
        }
        return isDownloadSuccess;
    }

    /**
     * Recomputes the checksum of the stored file and writes it with its type into PackageInfo; a
     * null id does nothing and errors are only printed.
     */
    private void updatePackgeCheckSum(Long packageID, String filePath, String checkSumType) {
        try {
            if (packageID != null) {
                checkSumType = (checkSumType != null && !checkSumType.equals("")) ? checkSumType : PatchUtil.getInstance().getDefaultCheckSumType();
                String checksum = PatchUtil.getInstance().getCheckSumByType(filePath, checkSumType);
                UpdateQuery query = new UpdateQueryImpl("PackageInfo");
                query.setCriteria(new Criteria(Column.getColumn("PackageInfo", "PACKAGE_ID"), packageID, QueryConstants.EQUAL));
                query.setUpdateColumn("CHECKSUM", checksum);
                query.setUpdateColumn("CHECKSUM_TYPE", checkSumType);
                SyMUtil.getPersistence().update(query);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * True only when the current status row exists and is at 246, the window-not-reached status; a
     * missing row or an error gives false.
     */
    private Boolean isRedownloadReq(Long packageID) {
        Boolean isReDownloadRequired = false;
        try {
            DataObject existingDloadStatus = new DownloadUtil().getExistingDloadStatus(packageID);
            if (!existingDloadStatus.isEmpty()) {
                Row existingDloadStatusRow = existingDloadStatus.getFirstRow("PackageDownloadStatus");
                if (((Integer) existingDloadStatusRow.get("STATUS_ID")).intValue() == 246) {
                    isReDownloadRequired = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isReDownloadRequired;
    }

    /**
     * Writes status, size, time and remarks for a package, inserting a row when none exists and
     * updating it otherwise, then copies the result to same-named packages. A security one-line
     * log entry is written in finally whether or not the write succeeded.
     */
    private void updatePacDloadStatus(Long packageID, int statusID, Long downloadSize, String remarks, Object remarkArgs) {
        HashMap<String, String> logData = new HashMap<>();
        logData.put("packageID", String.valueOf(packageID));
        logData.put("statusID", String.valueOf(statusID));
        // The dependency-specific success key is stored as the general success key, so REMARKS
        // uses one key for both kinds of package.
        if (remarks != null && remarks.equalsIgnoreCase("desktopcentral.server.patch.dep_patch_download_success")) {
            remarks = "dc.patch.download.Successfully_Downloaded";
        }

        try {
            // The remark is resolved through I18N only for the log entry; the table keeps the key
            // and its arguments.
            logData.put("remarks", I18N.getMsg(remarks, new Object[]{remarkArgs}));
            DataObject packDloadStatusDO = DownloadUtil.getPackDloadStatusDO(packageID);
            if (packDloadStatusDO.isEmpty()) {
                DataObject dObj = SyMUtil.getPersistence().constructDataObject();
                Row statusRow = new Row("PackageDownloadStatus");
                statusRow.set("PACKAGE_ID", packageID);
                statusRow.set("STATUS_ID", Integer.valueOf(statusID));
                statusRow.set("DOWNLOAD_SIZE", downloadSize);
                // DOWNLOAD_TIME is stored in seconds since the epoch.
                statusRow.set("DOWNLOAD_TIME", Long.valueOf(System.currentTimeMillis() / 1000L));
                statusRow.set("REMARKS", remarks);
                statusRow.set("REMARKS_ARGS", remarkArgs);
                // A new row starts with a retry count of 1 for a failure and 0 for any other
                // status.
                statusRow.set("RETRY_COUNT", getRetryCountForInsertion(statusID));

                dObj.addRow(statusRow);
                SyMUtil.getPersistence().add(dObj);
            } else {
                UpdateQuery updateQuery = new UpdateQueryImpl("PackageDownloadStatus");
                Criteria criteria = new Criteria(Column.getColumn("PackageDownloadStatus", "PACKAGE_ID"), packageID, QueryConstants.EQUAL);
                updateQuery.setCriteria(criteria);
                updateQuery.setUpdateColumn("STATUS_ID", statusID);
                updateQuery.setUpdateColumn("DOWNLOAD_SIZE", downloadSize);
                updateQuery.setUpdateColumn("DOWNLOAD_TIME", System.currentTimeMillis() / 1000L);
                updateQuery.setUpdateColumn("REMARKS", remarks);
                updateQuery.setUpdateColumn("REMARKS_ARGS", remarkArgs);
                // RETRY_COUNT is set only when the helper returns a value; otherwise the column
                // keeps its stored value.
                OptionalInt retryCount = getRetryCountForUpdate(packDloadStatusDO, statusID);
                if (retryCount.isPresent()) {
                    updateQuery.setUpdateColumn("RETRY_COUNT", retryCount.getAsInt());
                }
                SyMUtil.getPersistence().update(updateQuery);
            }

            // Copying runs only after the insert or update succeeded; an exception above skips it.
            copyPackageDownloadStatus(packageID);
        } catch (Exception e) {
            logData.put("remarks", "error occurred while updating downloaded packages");
            e.printStackTrace();
        } finally {
            SecurityOneLineLogger.log("Patch Management", "Package Download", logData.toString(), Level.INFO);
        }
    }
    

    /**
     * Shorter status write, used here for status 220: it sets only status, time and retry count,
     * leaves size and remarks of an existing row as they were, and copies nothing to same-named
     * packages.
     */
    private void updatePacDloadStatus(Long packageID, int statusID) {
        try {
            DataObject packDloadStatusDO = DownloadUtil.getPackDloadStatusDO(packageID);
            if (packDloadStatusDO.isEmpty()) {
                DataObject dObj = SyMUtil.getPersistence().constructDataObject();
                Row statusRow = new Row("PackageDownloadStatus");
                statusRow.set("PACKAGE_ID", packageID);
                statusRow.set("STATUS_ID", Integer.valueOf(statusID));
                statusRow.set("DOWNLOAD_TIME", Long.valueOf(System.currentTimeMillis() / 1000L));
                statusRow.set("RETRY_COUNT", getRetryCountForInsertion(statusID));

                dObj.addRow(statusRow);
                SyMUtil.getPersistence().add(dObj);
            } else {
                UpdateQuery updateQuery = new UpdateQueryImpl("PackageDownloadStatus");
                Criteria criteria = new Criteria(Column.getColumn("PackageDownloadStatus", "PACKAGE_ID"), packageID, QueryConstants.EQUAL);
                updateQuery.setCriteria(criteria);
                updateQuery.setUpdateColumn("STATUS_ID", statusID);
                updateQuery.setUpdateColumn("DOWNLOAD_TIME", System.currentTimeMillis() / 1000L);
                OptionalInt retryCount = getRetryCountForUpdate(packDloadStatusDO, statusID);
                if (retryCount.isPresent()) {
                    updateQuery.setUpdateColumn("RETRY_COUNT", retryCount.getAsInt());
                }
                SyMUtil.getPersistence().update(updateQuery);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Decides whether the package file must be fetched and, when package details exist, fills
     * downloadProps with patchId, fileName, downloadPath and storeFilePath. The props are filled
     * even when no download is needed, which lets the caller record the already-available case.
     * Any exception is logged and yields false.
     */
    private boolean isDownloadRequired(Object fileId, Properties downloadProps) {
        boolean isdownloadRequired = false;
        String fileName = "";
        String storeFilePath = "";
        Long patchId = null;
        try {
            patchId = (Long) fileId;
            // A package that already has a success row (222) is skipped entirely and the props
            // stay empty.
            if (isDownloadRequired(patchId)) {

                Hashtable pacDetails = epmPatchUtil.getPacDetails(fileId);
                if (pacDetails != null) {
                    String downloadPath = (String) pacDetails.get("URL");
                    fileName = (String) pacDetails.get("PACKAGE_NAME");
                    storeFilePath = storeDir + File.separator + fileName;
                    // A store file counts as available only when it exists and is larger than zero
                    // bytes.
                    boolean isBinaryAvailable = checkFileAvailable(fileId.toString(), storeDir, fileName);
                    if (isBinaryAvailable) {
                        int proxyType = DownloadManager.getInstance().proxyType;
                        if (RedHatPatchUtil.getInstance().isRedHatDepPatchSelected(patchId)) {
                            boolean isCheckSumValidationSuccess = false;

                            //TO validate that the downloaded file is completely downloaded and not any corrupted one
                            HashMap<String, String> checkSumMap = RedHatPatchUtil.getInstance().getchecksumFromPackageInfo(patchId);
                            // A missing checksum type falls back to the default type from
                            // PatchUtil.
                            String DBCheckSum = checkSumMap.getOrDefault("CHECKSUM", "");
                            String DBCheckSumType = checkSumMap.getOrDefault("CHECKSUM_TYPE", PatchUtil.getInstance().getDefaultCheckSumType());
                            logger.log(Level.INFO, "Checksum: {0} | ChecksumType: {1}", new Object[]{DBCheckSum, DBCheckSumType});
                            // With a stored checksum, a mismatching file is deleted and downloaded
                            // again, except with no net connection (proxy type 3), where the file
                            // is kept and no download is requested.
                            if (!DBCheckSum.equals("")) {
                                isCheckSumValidationSuccess = ChecksumProvider.getInstance().ValidateFileCheckSum(storeFilePath, DBCheckSum, DBCheckSumType);
                                if (!isCheckSumValidationSuccess) {
                                    logger.log(Level.INFO, "File ::" + fileName + " checksum failed. ");
                                    if (proxyType != 3) {
                                        ApiFactoryProvider.getFileAccessAPI().deleteFile(storeFilePath);
                                        logger.log(Level.INFO, "File ::" + fileName + " got deleted from store so as to redownload the patch.");
                                        isdownloadRequired = true;
                                    }
                                }
                            } else { //checksum is empty, so compute it from the stored file and save it
                                // Without a stored checksum the existing file is accepted, and its
                                // checksum is computed with the default type and saved for later
                                // runs.
                                String checksumType = PatchUtil.getInstance().getDefaultCheckSumType();
                                RedHatPatchUtil.getInstance().updateDependencyPackageChecksum(patchId, PatchUtil.getInstance().getCheckSumByType(storeFilePath, checksumType), checksumType);
                            }
                        } else if (proxyType == 3) { //No net connection, so file already exists. no download is required
                            isdownloadRequired = false;
                        } else { //normal patches other than Red-hat
                            logger.log(Level.INFO, "File ::" + fileName + " Redownload initiated so downloading patch again");
                            // For non Red Hat packages with a net connection, a store file without
                            // a success row is deleted and fetched again.
                            ApiFactory.getFileAccessAPI().deleteFile(storeFilePath);
                            logger.log(Level.INFO, "File ::" + fileName + " got deleted from store so as to redownload the patch.");
                            isdownloadRequired = true;
                        }
                    } else {
                        isdownloadRequired = true;
                    }
                    // Flavor 128 gets a SUSE token appended to the URL; a missing FLAVOR_ID fails
                    // the unboxing, and the method returns false with no props set.
                    int flavorid = (Integer) pacDetails.get("FLAVOR_ID");
                    if (flavorid == 128) {
                        downloadPath = SuseSettingsUtil.appendSUSEToken(patchId, downloadPath, true);
                    }
                    downloadProps.put("patchId", patchId);
                    downloadProps.put("fileName", fileName);
                    downloadProps.put("downloadPath", downloadPath);
                    downloadProps.put("storeFilePath", storeFilePath);
                }

            }
        } catch (Exception ee) {
            logger.log(Level.SEVERE, "error occurred in isDownloadRequired method.", ee);
        }
        return isdownloadRequired;
    }

    /**
     * True when no PackageDownloadStatus row with status 222 exists for the package; a query error
     * returns false, which the caller treats as nothing to download.
     */
    public Boolean isDownloadRequired(Long patchID) {

        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("PackageDownloadStatus"));
            sq.addSelectColumn(Column.getColumn("PackageDownloadStatus", "*"));
            Criteria criteria = new Criteria(Column.getColumn("PackageDownloadStatus", "PACKAGE_ID"), patchID, QueryConstants.EQUAL);
            Criteria downloadSuccess = new Criteria(Column.getColumn("PackageDownloadStatus", "STATUS_ID"), 222, QueryConstants.EQUAL);
            sq.setCriteria(criteria.and(downloadSuccess));
            DataObject dataObject = SyMUtil.getPersistence().get(sq);
            return dataObject.isEmpty();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Downloads the binary from the given download path into the store file path,
     * sending If-Modified-Since when a last modified time is given.
     *
     * @param dloadProps
     * @return the download status, or null if the download could not be started
     */
    private DownloadStatus startDownloadOfBinary(Properties dloadProps) {
        DownloadStatus downloadStatus = null;
        try {
            DownloadManager.getInstance();
            String downloadPath = (String) dloadProps.get("downloadPath");
            String storeFilePath = (String) dloadProps.get("storeFilePath");
            Properties headers = new Properties();
            String lastModifiedTime = (String) dloadProps.get("lastModifiedTime");
            if (lastModifiedTime != null && !lastModifiedTime.equals("")) {
                headers.put("If-Modified-Since", lastModifiedTime);
                logger.log(Level.INFO, "Setting If-Modified-Since While downloading for ::" + storeFilePath);
            }
            // Any exception while starting is printed and null is returned, which the caller
            // reports as a failed download.
            downloadStatus = new DownloadUtil().downloadFile(downloadPath, storeFilePath, headers);
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        return downloadStatus;
    }

    /**
     * Returns the new RETRY_COUNT for a failure update, or empty to leave the column unchanged.
     * Only status 223 counts; the first non-null stored count rises by one, e.g. 1 becomes 2 and 2
     * becomes 3, a count of 3 stays as is, and any value above 3 is reset to 3. A null count
     * leaves the column alone.
     */
    private static OptionalInt getRetryCountForUpdate(DataObject dataObject, int statusID) throws DataAccessException {
        if (statusID != 223) {   // download failed
            return OptionalInt.empty();
        }
        OptionalInt retryCountFromDB = dataObject.getRowsAsStream("PackageDownloadStatus")
                .map(row -> row.get("RETRY_COUNT"))
                .filter(Objects::nonNull)
                .mapToInt(obj -> Integer.parseInt(obj.toString()))
                .findFirst();

        if (!retryCountFromDB.isPresent()) {
            return OptionalInt.empty();
        }
        if (retryCountFromDB.getAsInt() == 3) {
            return OptionalInt.empty();
        } else if (retryCountFromDB.getAsInt() > 3) {
            return OptionalInt.of(3);
        } else {
            return OptionalInt.of(retryCountFromDB.getAsInt() + 1);
        }
    }

    /**
     * Initial RETRY_COUNT for a new row: 1 when the first recorded status is a failure (223), else
     * 0.
     */
    private static int getRetryCountForInsertion(int statusID) {
        return statusID == 223 ? 1 : 0;
    }

    /**
     * True only when the file exists under the given directory and is larger than zero bytes, so
     * an empty leftover file is handled as missing.
     */
    public boolean checkFileAvailable(String fileId, String storeDir, String fileName) {
        boolean file_status = false;
        boolean fileExists = ApiFactory.getFileAccessAPI().isFileExists(storeDir + File.separator + fileName);
        long fileSize = ApiFactory.getFileAccessAPI().getFileSize(storeDir + File.separator + fileName);
        if (fileExists && fileSize > 0) {
            logger.log(Level.INFO, "The file is already available in the store : " + fileName);
            file_status = true;
        }
        return file_status;
    }

    /**
     * Returns the package's FLAVOR_ID, or null when the package is unknown or the query fails.
     */
    public Integer getFlavorId(Long packageID) {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PackageInfo"));
            selectQuery.addSelectColumn(Column.getColumn("PackageInfo", "PACKAGE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("PackageInfo", "FLAVOR_ID"));
            Criteria criteria = new Criteria(Column.getColumn("PackageInfo", "PACKAGE_ID"), packageID, QueryConstants.EQUAL);
            selectQuery.setCriteria(criteria);
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            if (dataObject.isEmpty()) {
                return null;
            }
            Row row = dataObject.getFirstRow("PackageInfo"); //No I18N

            return (Integer) row.get("FLAVOR_ID"); //No I18N
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Caught exception getFlavorId method : ", ex);
        }
        return null;
    }
    /**
     * Package ids that received a copied status in copyPackageDownloadStatus;
     * startDownloadOfPatches removes an id before handling it, and the set is public so callers
     * can read which packages a copy covered.
     */
    public HashSet<Long> statusCopiedPackages = new HashSet<>();

    /**
     * Mirrors one package's download status onto every other PackageInfo row with the same name
     * and flavor, so a file downloaded once is recorded for each of them. All changes are gathered
     * in one DataObject and written with a single update; any error is only printed.
     */
    private void copyPackageDownloadStatus(long packageID) {
        try {
            // The name is read as the maximum PACKAGE_NAME for this id, which is the package's own
            // name since the id selects one row.
            String file_name = (String) DBUtil.getMaxOfValue("PackageInfo", "PACKAGE_NAME", new Criteria(Column.getColumn("PackageInfo", "PACKAGE_ID"), packageID, QueryConstants.EQUAL));
            Integer flavorId = getFlavorId(packageID);
            SelectQuery query = new SelectQueryImpl(Table.getTable("PackageInfo"));
            // PackageInfo joined with PackageDownloadStatus on PACKAGE_ID
            query.addJoin(new Join("PackageInfo", "PackageDownloadStatus", new String[]{"PACKAGE_ID"}, new String[]{"PACKAGE_ID"}, Join.LEFT_JOIN));

            // The left join keeps packages that have no status row yet, so the loop can add one
            // for them.
            query.addSelectColumn(new Column(null, "*"));
            Criteria criteria = new Criteria(Column.getColumn("PackageInfo", "PACKAGE_NAME"), file_name, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("PackageInfo", "FLAVOR_ID"), flavorId, QueryConstants.EQUAL));
            query.setCriteria(criteria);
            DataObject packageDO = SyMUtil.getPersistence().get(query);
            // The source package's own rows supply the checksum and status values copied below.
            Row packageInfoRow = packageDO.getRow("PackageInfo", new Criteria(Column.getColumn("PackageInfo", "PACKAGE_ID"), packageID, QueryConstants.EQUAL));
            Row packageDownloadRow = packageDO.getRow("PackageDownloadStatus", new Criteria(Column.getColumn("PackageDownloadStatus", "PACKAGE_ID"), packageID, QueryConstants.EQUAL));
            Iterator iter = packageDO.getRows("PackageInfo");
            while (iter.hasNext()) {
                Row pkgInfoRow = (Row) iter.next();
                long pkgID = (long) pkgInfoRow.get("PACKAGE_ID"); // No I18N
                int flavorID = (int) pkgInfoRow.get("FLAVOR_ID"); // No I18N
                if (pkgID != packageID) { // only copy to the other packages with the same name
                    Row tmpRow = new Row("PackageDownloadStatus");
                    tmpRow.set("PACKAGE_ID", pkgID); // No I18N
                    int downloadStatus = 0;
                    boolean rowAdd = false;
                    // findRow matches on the PACKAGE_ID set in tmpRow, locating an existing status
                    // row for that package among the fetched rows.
                    Row pkgDownloadRow = packageDO.findRow(tmpRow);
                    if (pkgDownloadRow == null) { // no PackageDownloadStatus row yet, so add a new one
                        rowAdd = true;
                        pkgDownloadRow = tmpRow;
                    }
                    // Every row here already shares the source flavor, because the query filters
                    // on it, so this test gives the same result for the whole loop.
                    if (flavorID == 0x20 || flavorID == 0x10 || flavorID == 0x400 || flavorID == 0x800) { // check flavor id is equal to 32 or 16 or 1024 or 2048 and update checksum from one flavor to other flavor.
                        pkgInfoRow.set("CHECKSUM", packageInfoRow.get("CHECKSUM")); // No I18N
                        packageDO.updateRow(pkgInfoRow);
                    }
                    // RETRY_COUNT is not copied, so each package keeps its own count, and a newly
                    // added row has none set.
                    pkgDownloadRow.set("STATUS_ID", packageDownloadRow.get("STATUS_ID"));//No I18N
                    pkgDownloadRow.set("DOWNLOAD_SIZE", packageDownloadRow.get("DOWNLOAD_SIZE"));//No I18N
                    pkgDownloadRow.set("DOWNLOAD_TIME", packageDownloadRow.get("DOWNLOAD_TIME"));//No I18N
                    pkgDownloadRow.set("REMARKS", packageDownloadRow.get("REMARKS"));//No I18N
                    pkgDownloadRow.set("REMARKS_ARGS", packageDownloadRow.get("REMARKS_ARGS"));// No I18N
                    if (rowAdd) {
                        packageDO.addRow(pkgDownloadRow);
                    } else {
                        packageDO.updateRow(pkgDownloadRow);
                    }
                    patchdownloadlogger.log(Level.INFO, "Package download status copied from " + packageID + " to " + pkgID + " for package name " + file_name);
                    statusCopiedPackages.add(pkgID);

                }
            }
            // One update persists the added and changed status rows together with any copied
            // checksums.
            SyMUtil.getPersistence().update(packageDO);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the equality criterion on PACKAGE_NAME used to remove a name from the
     * DeletedDependenciesFromStore cleanup table.
     */
    public Criteria getDepDeletedPatchesCleanupCri(String patchname) {
        Criteria patchCri = new Criteria(Column.getColumn("DeletedDependenciesFromStore", "PACKAGE_NAME"), patchname, QueryConstants.EQUAL);
        return patchCri;
    }
}
