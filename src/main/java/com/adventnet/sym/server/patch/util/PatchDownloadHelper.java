/*
 * Downloads patch binaries and dependency files into a local store, records each outcome in the
 * database, event log and listener, and runs server-side actions for patches that have them.
 * externalDownloadOfPatch sends each dependency file through startDownloadOfDependencyFiles and
 * the patch through startDownloadOfPatches. That method gets URL, path and checksum from
 * getDownloadProps, fetches the binary, normalizes the result in processDloadStatus and may hand
 * over to predependencyPatchActions. Both download methods call themselves again after a checksum
 * mismatch or network-type error while the attempt count stays within retry_count. The constructor
 * sets storeDir, webUrl, downloadAgain, forceDownload and listener, which these steps share.
 */
package com.adventnet.sym.server.patch.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.crawler.DBCrawlerSyncUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.patch.epm.EPMCriteriaProvider;
import com.adventnet.sym.server.patch.epm.EPMDataProvider;
import com.adventnet.sym.server.patch.epm.EPMPatchUtil;
import com.adventnet.sym.server.util.DCEventLogUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.server.util.TaskUtil;
import com.adventnet.sym.webclient.common.FileUploadUtil;
import com.me.dc.softwaredeployment.api.v1.util.SWTemplateCreationUtil;
import com.me.galderel.server.patch.utils.WindowsIsoDownloadHelper;
import com.me.dcop.patch.util.PatchDownloadUtils;
import com.me.devicemanagement.framework.server.cache.CacheAccess;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.downloadmgr.DownloadManager;
import com.me.devicemanagement.framework.server.downloadmgr.DownloadStatus;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import com.me.devicemanagement.framework.server.util.ChecksumProvider;
import com.me.devicemanagement.framework.server.util.I18NUtil;
import com.me.devicemanagement.framework.utils.XMLUtils;
import com.me.devicemanagement.onpremise.tools.backuprestore.util.CompressUtil;
import com.me.uems.patch_mgmt.cleanup_settings.onpremise.cleanup.CleanupUtil;
import com.me.uems.patch_mgmt.common.factory.PatchAPIFactoryProvider;
import com.me.uems.patch_mgmt.office_ctr_settings.util.OfficeCTRUtil;
import com.me.uems.patch_mgmt.patch_database_settings.util.PatchDBHandler;
import com.me.uems.patch_mgmt.redhat_settings.onpremise.util.RedHatPatchUtil;
import com.me.uems.patch_mgmt.task.onpremise.PatchDownloadTaskListener;
import com.me.uems.patch_mgmt.upload.util.PatchUploadUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteException;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.exec.PumpStreamHandler;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PatchDownloadHelper {

	/**
	 * General log for download decisions, retries and exceptions. The PatchDownloadLogger below
	 * instead gets tab-separated lines holding file name, path, size and an outcome word such as
	 * DLOAD_SUCCESS, CHECKSUM_FAILED or DLOAD_FAILED.
	 */
	private Logger logger = Logger.getLogger("PatchManagementLogger");
	private Logger patchdownloadlogger = Logger.getLogger("PatchDownloadLogger");
	/**
	 * Store directory for patch binaries. The first two constructors set it and create it when
	 * absent. getDownloadProps builds store paths under it, and processDloadStatus rejects paths
	 * that resolve outside it. Dependency files go under the storedir server parameter instead,
	 * which startDownloadOfDependencyFiles reads into a local variable of the same name.
	 */
	private String storeDir = null;
	/**
	 * Prefix of the web path recorded beside each stored file. With "/store" and a file named
	 * 123-a.msu, the recorded path is "/store/123-a.msu". The Properties constructor always uses
	 * "/store"; the two-argument constructor takes it from the caller.
	 */
	private String webUrl = null;
	/**
	 * Kept as a string, "false" unless the downloadAgain property says otherwise. It is passed to
	 * checkIfPatchDownloadRequired in the task input. When it equals "true" in any case,
	 * getDownloadProps skips the If-Modified-Since lookup. The retry branches set it to "true", so
	 * a retried download fetches the whole file.
	 */
	private String downloadAgain = null;
	/**
	 * When true, the download-window checks are bypassed and files are fetched even while the
	 * configured window has not been reached.
	 */
	private boolean forceDownload = false;
        private long startTime = 0l;
        /**
         * Upper bound for the attempt counter. Both download methods reload it from the
         * PATCH_RETRY_COUNT crawler parameter on every call and retry while count <= retry_count.
         * Take the default 2 and a first call at count 1. A failure raises count to 2, and since 2
         * <= 2 one retry runs. A second failure makes it 3 and stops, giving two attempts in
         * total.
         */
        private int retry_count = 2;
        private DCEventLogUtil dcEventLogUtil = null;
        /**
         * patchhandler, downloadUtil and redHatPatchUtil are assigned only by the Properties
         * constructor. The other constructors leave them null, so the download paths that call
         * downloadUtil need an instance built from Properties.
         */
        private PatchHandler patchhandler = null;
        private EPMPatchUtil epmPatchUtil = null;
        private DownloadUtil downloadUtil = null;
        private RedHatPatchUtil redHatPatchUtil = null;

	/**
	 * Store status strings written through storePathToDB. In this class they are paired with
	 * numeric status ids: AVAILABLE with 221, DLOAD_FAILED with 223, DLOAD_REQUESTED with 246 (or
	 * 224 in the closed-network branch) and DLOAD_INPROGRESS with 220.
	 */
	public static final String STATUS_AVAILABLE = "AVAILABLE";
	public static final String STATUS_DLOAD_FAILED = "DLOAD_FAILED";
        public static final String STATUS_REQUESTED = "DLOAD_REQUESTED";
        public static final String STATUS_INPROGRESS = "DLOAD_INPROGRESS";
        
        /**
         * Optional callback taken from the "listener" property; it may be null, and every use
         * checks for that. It receives downloadStarted before a language is fetched, and
         * downloadCompleted once a deferral or the last attempt for that language has a result.
         */
        private PatchDownloadTaskListener listener;
	
	/**
	 * Records checksum, web path, store path and size of each successfully stored file. Dependency
	 * files go in CSToFile keyed by FILE_ID; patches go in CSToPatch keyed by PMLOCATIONID.
	 */
	BinaryChecksumUtil binaryChecksumUtil = new BinaryChecksumUtil();
	
	/*
	 * Constructor to initialize Download parameters
	 */
	public PatchDownloadHelper(Properties downloadprops) {
                // STOREDIR must be present, since its value is dereferenced directly.
                // downloadAgain is optional and defaults to "false". forceDownload and startTime
                // are read with get and cast, so they must be stored as Boolean and Long objects,
                // not as strings.
                dcEventLogUtil = new DCEventLogUtil();
                patchhandler = PatchHandler.getInstance();
                epmPatchUtil = EPMPatchUtil.getInstance();
                redHatPatchUtil = RedHatPatchUtil.getInstance();
                downloadUtil = new DownloadUtil();
                String storedir = downloadprops.getProperty("STOREDIR").toString();
		String download = "false";
		Boolean force = false;
		long starttime = 0l;
		if(downloadprops.getProperty("downloadAgain") != null){
			download = downloadprops.getProperty("downloadAgain").toString();
		}
		if(downloadprops.get("forceDownload")!=null) {
		    force = (Boolean) downloadprops.get("forceDownload");
		}
                if(downloadprops.get("startTime")!=null) {
                    starttime = (Long) downloadprops.get("startTime");
		}
		this.downloadAgain = download;
		this.forceDownload = force;
                this.startTime = starttime;
		String webUrl = "/store";
		this.storeDir = storedir;
		// Creates the store directory when missing. A failure here is only logged, and
		// construction continues.
		if (!ApiFactory.getFileAccessAPI().isFileExists(storedir)) {
		    try {
		        ApiFactory.getFileAccessAPI().createDirectory(storedir);
		    } catch (Exception e) {
		        logger.log(Level.WARNING, "Exception while creating store directory : "+storedir, e);			
		    }
		}
		this.webUrl = webUrl;
				
                // Cast without a type check, so the property, when present, must hold a
                // PatchDownloadTaskListener. When it is absent, the listener is null and all
                // notifications are skipped.
                listener = (PatchDownloadTaskListener) downloadprops.get("listener");
	}
	public PatchDownloadHelper(String storedir, String webUrl) {
                // Lighter form that sets only the event log and EPM helpers plus storeDir and
                // webUrl, creating the directory like the Properties form. downloadUtil stays null
                // here. This form therefore suits methods that do not touch it, such as
                // processDloadStatus, updateXML, executeCmd or extractZipFile.
                dcEventLogUtil = new DCEventLogUtil();
                epmPatchUtil = EPMPatchUtil.getInstance();
		this.storeDir = storedir;
		if (!ApiFactory.getFileAccessAPI().isFileExists(storedir)) {
		    try {
		        ApiFactory.getFileAccessAPI().createDirectory(storedir);
		    } catch (Exception e) {
		        logger.log(Level.WARNING, "Exception while creating store directory : "+storedir, e);	
		    }
		}
		this.webUrl = webUrl;
	}
	
	/**
	 * Leaves every field at its declared default, so storeDir, webUrl and the helpers are null.
	 * Only methods needing none of them, such as executeCmd or updateXML, can be used on such an
	 * instance.
	 */
	public PatchDownloadHelper() {
	}


  /**
   * Passes isFromSW false and customer_id null to the full method below.
   */
  public Properties externalDownloadOfPatch(Long patchid, List<Integer> langaugesToBeDownloaded,
      List<Long> dependacyFilesToBeDownloaded,Long taskId,Long userID) throws SyMException {
      return externalDownloadOfPatch(patchid, langaugesToBeDownloaded ,  dependacyFilesToBeDownloaded, taskId, userID, false, null);
  }

  /*
   * Downloads the given dependency files and then the patch binaries for the given languages
   */
        public Properties externalDownloadOfPatch(Long patchid, List<Integer> langaugesToBeDownloaded,
            List<Long> dependacyFilesToBeDownloaded,Long taskId,final Long userID, boolean isFromSW, Long customer_id) throws SyMException {
            // Attempt counter for the patch download. The value 1 marks the first try, and
            // startDownloadOfPatches raises it on each retry.
            int count = 1;
            // The customer comes from the task. When the task has none, the first id returned by
            // getCustomerIdsFromDB is used instead.
            Long customerid = TaskUtil.getInstance().getCustomerIDFromTaskID(taskId);
            if(customerid==null){
                customerid=CustomerInfoUtil.getInstance().getCustomerIdsFromDB()[0];
            }
            // Result for the whole call. It starts true, and any failing file or patch makes it
            // false; the per-file overallStatus inside the loop only feeds it.
            boolean overAllStatus = true;
                try {
                    for (Long fileid : dependacyFilesToBeDownloaded) {
                        boolean isWindowConfigured = downloadUtil.isWindowConfigured();
                        boolean overallStatus = false;
                        // A dependency file is deferred instead of downloaded only when all of
                        // these hold: a window is configured, the file is not yet downloaded,
                        // forceDownload is off, initiateDownloadBasedonWindow says not to start
                        // now, and the request is not from SW. The deferral writes history status
                        // 246 with the window-not-reached key, an empty path and size 0. It counts
                        // as a success for this file.
                        if(isWindowConfigured && !downloadUtil.isFileAlreadyDownloaded(fileid) && !forceDownload && !downloadUtil.initiateDownloadBasedonWindow()&& !isFromSW) {
                            int historystatusId = 246;
                            int errorCode = 0;
                            String downloadErrorKey = "dc.patch.file.download_window_not_reached";
                            String downloadErrorArgs = null;
                            Long fileSize = 0L;
                            String webPathUrl = "";
                            String storeFilePath = "";
                            downloadUtil.storeFilePathToDB(fileid, fileSize, webPathUrl, storeFilePath, historystatusId,
                                    downloadErrorKey, downloadErrorArgs,errorCode);
                            overallStatus = true;
                        }
                        else {
                            // Before fetching, a row with status 220, the progress message key and
                            // an empty path is written, so the file shows as downloading while the
                            // fetch runs. startDownloadOfDependencyFiles writes the final row
                            // whenever it actually tries a download.
                            int historystatusId = 220;
                            int errorCode = 0;
                            String downloadErrorKey = "dc.mdm.dep.certificate_download_progress";
                            String downloadErrorArgs = null;
                            downloadUtil.storeFilePathToDB(fileid, 0l, "", "", historystatusId, downloadErrorKey, downloadErrorArgs,errorCode);
                            overallStatus = startDownloadOfDependencyFiles(fileid, new Integer(1), userID, isFromSW);
                        }
                        // One failing file turns the overall result false, but the loop continues,
                        // so every dependency file is attempted before the patch itself.
                        if(!overallStatus){
                            overAllStatus = false;
                        }
                    }
                    // The in-progress marker keeps two runs from downloading the same patch at
                    // once. It is set here and cleared later by startDownloadOfPatches or
                    // predependencyPatchActions when they record an available or failed status, or
                    // on an exception. When another run holds the marker, the patch is skipped and
                    // the result is unaffected.
                    if (!downloadUtil.isPatchDownloadInprogress(patchid)) {
                        downloadUtil.setPatchDownloadInprogress(patchid);
                        // The cast requires the caller's list to be an ArrayList at runtime. Any
                        // other List implementation throws ClassCastException here, which the
                        // catch below turns into a false result.
                        boolean patchDownloadStatus = startDownloadOfPatches(patchid, (ArrayList)langaugesToBeDownloaded,taskId,customerid,userID,count, isFromSW);
                        if(!patchDownloadStatus){
                            overAllStatus = false;
                        }          
                    } else {
                        logger.log(Level.WARNING, "no need to download" + patchid);
                        patchdownloadlogger.log(Level.INFO, "no need to download patch" + patchid);
                    }

                    // The version update covers this patch plus every patch that
                    // fetchDownloadedPatchIdsForDepFiles links to the requested dependency files.
                    // It runs whether or not the downloads above succeeded.
                    Set<Long> patchesList = new HashSet<Long>(Collections.singletonList(patchid));
                    if(!dependacyFilesToBeDownloaded.isEmpty()){
                        com.me.dc.patch.util.PatchDownloadUtil patchDownloadUtil = com.me.dc.patch.util.PatchDownloadUtil.getInstance();
                        Set<Long> patchIdsForDepFiles  = patchDownloadUtil.fetchDownloadedPatchIdsForDepFiles(dependacyFilesToBeDownloaded);
                        patchesList.addAll(patchIdsForDepFiles);
                    }
                    patchhandler.addOrUpdatePatchVersion(patchesList.toArray(new Long[0]));

                } catch (Exception e) {
                    try{
                    if(isFromSW){
                      SWTemplateCreationUtil.updateCreationStatus(patchid, 2, 2, "Failed");
                    }
                  } catch(Exception ex){
                      logger.log(Level.SEVERE, "Exception while updating the package creation and download status to failed.",ex);
                  }
                    e.printStackTrace();
                    overAllStatus = false;
                }
                // Callers read the Boolean result under the key "status".
                Properties prop = new Properties();
                prop.put("status", overAllStatus);
        return prop;    
	}


    /*
     * Downloads a dependency file into the store and records its status; retries on checksum mismatch
     * or network errors up to the configured retry count.
     */
    private boolean startDownloadOfDependencyFiles(Long fileId, int count, Long userId,boolean fromSW) throws Exception {
        // Flags for this attempt: isFileDownloadSuccess gates the checksum-map update, and
        // ReDownloadReq asks for a retry. overAllStatus is the returned result, and it also takes
        // in the results of any retries.
        boolean isFileDownloadSuccess = false;
        DownloadManager downloadMgr = null;
        boolean ReDownloadReq = false;
        Properties downloadReqProps = new Properties();
        boolean overAllStatus = true;
        try {
            // When no download is needed, the method returns true at once and writes no status
            // row.
            boolean isFileDownloadReq = downloadUtil.checkIfDownloadRequiredForDepFile(fileId);
            if(!isFileDownloadReq) {
                return true;
            }

            // Reloaded on every attempt, so a changed PATCH_RETRY_COUNT also applies to retries
            // already under way. A non-numeric value throws, and the outer catch returns false.
            String counts = DBCrawlerSyncUtil.getCrawlerParam("PATCH_RETRY_COUNT");
            if (counts != null) {
                retry_count = Integer.parseInt(counts);
            }
            // The defaults describe a failure (status 223, error code 5007). Any branch that does
            // not overwrite them records the file as failed.
            String storeStatus = STATUS_DLOAD_FAILED;
            int historystatusId = 223;
            String webPathUrl = null;
            String storePathUrl = null;
            String errorKey = "";
            String downloadErrorKey = "";
            Object errorArgs = null;
            Object downloadErrorArgs = null;
            Integer errorCode = 5007;
            long fileSize = 0;
           
                // Reads the file's URL, name, checksum, checksum type and size from
                // DeploymentFileDetails. When no row exists for the id, the reads below fail and
                // the outer catch returns false.
                SelectQuery sq = new SelectQueryImpl(Table.getTable("DeploymentFileDetails"));
                Criteria mainCriteria = new Criteria(Column.getColumn("DeploymentFileDetails","FILE_ID"), fileId,
                        QueryConstants.EQUAL);
                sq.setCriteria(mainCriteria);
                sq.addSelectColumn(new Column("DeploymentFileDetails","*"));
                DataObject dataObject = SyMUtil.getPersistence().get(sq);

                Row row = dataObject.getFirstRow("DeploymentFileDetails");

                String url = (String) row.get("DOWNLOAD_URL");
                String fileName = (String) row.get("FILE_NAME");
                String fileChecksum = (String) row.get("CHECKSUM");
                String fileChecksumType = (String) row.get("CHECKSUM_TYPE");
		fileSize = (Long) row.get("FILE_SIZE");
                // This local storeDir comes from the storedir server parameter and hides the
                // field. Dependency files are therefore saved there, while the web path is still
                // built from the webUrl field.
                String storeDir = SyMUtil.getSyMParameter("storedir");
                String dest = storeDir + File.separator + fileName;
                webPathUrl = webUrl + "/" + fileName;
                storePathUrl = dest;
                
                downloadReqProps.put("FileId",fileId);
                downloadReqProps.put("downloadPath", url);
                downloadReqProps.put("storeFilePath", storePathUrl);
                downloadReqProps.put("isValRequired", 1);
                downloadReqProps.put("checksumEnabled", true);
                downloadReqProps.put("DBCheckSum", fileChecksum);
                downloadReqProps.put("DBCheckSumType", fileChecksumType);
                
                if (!downloadReqProps.isEmpty()) {
                    if (isFileDownloadReq) {
                        int proxyType = DownloadManager.getInstance().proxyType;
                        // In demo mode nothing is fetched. The file is recorded as downloaded with
                        // the success keys and a fixed size of 576800 bytes.
                        if (ApiFactoryProvider.getDemoUtilAPI().isDemoMode()) {
                            errorKey = "desktopcentral.server.patch.dfile_download_success";
                            errorArgs = fileId;
                            downloadErrorKey = "desktopcentral.server.patchmgmt.patch_download_success";
                            downloadErrorArgs = null;
                            historystatusId = 221;
                            errorCode = 0;
                            fileSize = 576800L;
                            isFileDownloadSuccess = true;
                        }
                        else if (proxyType == 3) {
                            historystatusId = 224;
                            errorKey = "dc.patch.apd.graph.YET_TO_DOWNLOAD";
                            downloadErrorKey = "dc.patch.apd.graph.YET_TO_DOWNLOAD";
                            patchdownloadlogger.log(Level.INFO, "Patch " + "\t" + fileName + "\t" + url + "\t"
                                    + fileSize + "\t" + "DLOAD_FAILED (CLOSED NETWORK SETUP)");
                            logger.log(Level.INFO, "fileName ::" + fileName
                                    + " is failed to Downloaded as no internet connection");
                            overAllStatus = false;
                        }
                        else {
                            // The same deferral rule as in externalDownloadOfPatch, checked again
                            // at download time. The row written here is written once more, with
                            // the same values, by the common write after these branches.
                            if((downloadUtil.isWindowConfigured() && !downloadUtil.isFileAlreadyDownloaded(fileId) && !forceDownload && !downloadUtil.initiateDownloadBasedonWindow()&& !fromSW)) {
                                historystatusId = 246;
                                errorCode = 0;
                                downloadErrorKey = "dc.patch.file.download_window_not_reached";
                                downloadErrorArgs = null;
                                fileSize = 0l;
                                webPathUrl = "";
                                storePathUrl = "";
                                downloadUtil.storeFilePathToDB(fileId, fileSize, webPathUrl, storePathUrl, historystatusId, downloadErrorKey, downloadErrorArgs,errorCode);
                            } else {
                            downloadMgr = DownloadManager.getInstance();
                            // Fetched with no extra headers, so a dependency file is always
                            // downloaded in full rather than checked for modification.
                            DownloadStatus downloadStatus = new DownloadUtil().downloadFile(url, dest, null);
                            int status = downloadStatus.getStatus();
                            if (downloadStatus != null) {
                                errorKey = downloadStatus.getErrorMessageKey();
                                errorArgs = downloadStatus.getErrorMessageArgs();
                                downloadErrorKey = downloadStatus.getErrorMessageKey();
                                downloadErrorArgs = downloadStatus.getErrorMessageArgs();

                                Properties downloadedProps = new Properties();
                                if (errorKey != null) {
                                    downloadedProps.put("errorKey", errorKey);
                                }
                                if (errorArgs != null) {
                                    downloadedProps.put("errorArgs", errorArgs);
                                }
                                if (downloadErrorKey != null) {
                                    downloadedProps.put("downloadErrorKey", downloadErrorKey);
                                }
                                if (downloadErrorArgs != null) {
                                    downloadedProps.put("downloadErrorArgs", downloadErrorArgs);
                                }
                                downloadedProps.put("status", status);

                                // A status of 0 leads to hashing the saved file and comparing it
                                // with the checksum from DeploymentFileDetails. On a match the row
                                // becomes available with status 221. On a mismatch it becomes
                                // failed with 223, count rises, and ReDownloadReq asks for another
                                // attempt.
                                if (status == 0) {
                                    if (ChecksumProvider.getInstance().ValidateFileCheckSum(storePathUrl,
                                            fileChecksum, fileChecksumType)) {
                                        patchdownloadlogger.log(Level.INFO, "Patch " + "\t" + fileName + "\t"
                                                + storePathUrl + "\t" + fileSize + "\t" + "DLOAD_SUCCESS");
                                        errorKey = "desktopcentral.server.patch.dfile_download_success";
                                        errorArgs = fileId;
                                        downloadErrorKey = "desktopcentral.server.patchmgmt.patch_download_success";
                                        downloadErrorArgs = null;
                                        storeStatus = STATUS_AVAILABLE;
                                        historystatusId = 221;
                                        errorCode = 0;
                                        isFileDownloadSuccess = true;
                                    } else {
                                        patchdownloadlogger.log(Level.INFO, "Patch " + "\t" + fileName + "\t"
                                                + storePathUrl + "\t" + fileSize + "\t" + "CHECKSUM_FAILED");
                                        errorKey = "desktopcentral.server.patch.file_csum_mismatch";
                                        errorArgs = fileId;
                                        downloadErrorKey = "desktopcentral.server.patchmgmt.dload_failed_csum_mismatch";
                                        downloadErrorArgs = null;
                                        storeStatus = STATUS_DLOAD_FAILED;
                                        historystatusId = 223;
                                        errorCode = 0;
                                        ReDownloadReq = true;
                                        count++;
                                        logger.log(Level.INFO, "File ::" + fileName
                                                + " check sum failed as dbchecksum is ::" + fileChecksum
                                                + " different from downlaoded checksum");
                                        overAllStatus = false;
                                    }
                                } else {
                                    storeStatus = STATUS_DLOAD_FAILED;
                                    historystatusId = 223;
                                    boolean httpsEnforced = this.checkIfHttpsEnforced(url);
                                    if(httpsEnforced){
                                        logger.log(Level.INFO,"HTTPs enforced for this domain : " +downloadUtil.getDomainFromDownloadPath(url));
                                    }
                                    if (status == 403) {
                                        errorCode = 5008;
                                        errorKey = "";
                                        errorArgs = downloadUtil.getDomainFromDownloadPath(url);
                                        downloadErrorKey = "dc.patch.download.403_error_code";
                                        downloadErrorArgs = downloadUtil.getDomainFromDownloadPath(url);
                                    } else if (status == 407) {
                                        errorCode = 5011;
                                        errorKey = "";
                                        errorArgs = downloadUtil.getDomainFromDownloadPath(url);
                                        downloadErrorKey = "dc.patch.download.407_error_code";
                                        downloadErrorArgs = downloadUtil.getDomainFromDownloadPath(url);
                                    } else {
                                        errorCode = PatchUtil.getInstance().getErrorCodefromerrorMsg(
                                                I18N.getMsg(errorKey, new Object[]{
                                                    errorArgs
                                                }));
                                    }
                                    // A 503 first goes through the generic branch above. Its key
                                    // and host argument are then replaced, and its error code is
                                    // reset to 0.
                                    if (status == 503) {
                                        errorKey = "dc.patch.download.503_error_code";
                                        errorArgs = downloadUtil.getDomainFromDownloadPath(url);
                                        downloadErrorKey = "dc.patch.download.503_error_code";
                                        downloadErrorArgs = downloadUtil.getDomainFromDownloadPath(url);
                                        errorCode = 0;
                                    }
                                    String errorMsg = I18N.getMsg(errorKey, new Object[]{
                                        errorArgs
                                    });
                                    String SOCK_EXCP = "SocketException";
                                    String SOCK_TIME_OUT = "SocketTimeoutException";
                                    String PREMAT = "Premature EOF encountered";
                                    // Errors that look transient are detected from the message
                                    // text: SocketException, SocketTimeoutException, a premature
                                    // EOF, "503" or java.io.EOFException. For those the thread
                                    // sleeps 120000 ms, two minutes, before the retry is
                                    // requested, which holds up the whole caller for that time.
                                    if (errorMsg != null && (errorMsg.contains(SOCK_EXCP) || errorMsg.contains(SOCK_TIME_OUT)
                                            || errorMsg.contains(PREMAT) || errorMsg.contains("503") || errorMsg.contains(
                                                    "java.io.EOFException"))) {
                                        logger.log(Level.INFO,
                                                "File ::{0} caught {1}, 2min sleep time started", new Object[]{
                                                    fileName, errorMsg
                                                });
                                        Thread.sleep(120000);
                                        logger.log(Level.INFO, "2min sleep time ended ");
                                        ReDownloadReq = true;
                                        count++;
                                        downloadAgain = "true";
                                        logger.log(Level.INFO, "File ::{0} caught {1}", new Object[]{
                                            fileName, errorMsg
                                        });
                                    }
                                    patchdownloadlogger.log(Level.INFO, "Patch " + "\t" + fileName + "\t"
                                            + storePathUrl + "\t" + fileSize + "\t" + "DLOAD_FAILED");
                                    logger.log(Level.INFO, "fileName ::" + fileName + " Failed TO Download");
                                    overAllStatus = false;
                                }
                            } else {
                                storeStatus = STATUS_DLOAD_FAILED;
                                historystatusId = 223;
                                errorCode = 5007;
                                errorKey = "desktopcentral.server.patch.dloaded_file_failed";
                                errorArgs = fileId;
                                downloadErrorKey = "desktopcentral.server.patch.dloaded_file_failed";
                                patchdownloadlogger.log(Level.INFO, "Patch " + "\t" + fileName + "\t" + storePathUrl
                                        + "\t" + fileSize + "\t" + "DLOAD_FAILED");
                                logger.log(Level.INFO, "fileName ::" + fileName
                                        + " is failed to Downloaded as download status is null");
                                overAllStatus = false;
                            } }
                        }
                    }
                    String[] stri= null;
                    if(downloadErrorArgs!=null){
                        stri = downloadErrorArgs.toString().split("@@@");
                    }

                    // One write records the outcome of every branch above, including the demo,
                    // closed-network and window cases.
                    downloadUtil.storeFilePathToDB(fileId, fileSize, webPathUrl, storePathUrl, historystatusId, downloadErrorKey, downloadErrorArgs,errorCode);

                    HashMap logData = new HashMap();
                    // Downloads started by a real user get a security log entry with file id,
                    // remark and user id. The DC-SYSTEM-USER account is left out.
                    String userName = DCCoreUserHandler.getUserNameFromUserID(userId);
                    if(!userName.equals("DC-SYSTEM-USER")){  
                        logData.put("fileId", fileId);
                        logData.put("remarks", (I18N.getMsg(downloadErrorKey, new Object[]{
                            downloadErrorArgs
                        })));
                        logData.put("download attempt by", userId);
                        SecurityOneLineLogger.log("Patch Management", "File Download", logData.toString(), Level.INFO);
                    }
                    // Only a checksum-verified or demo download updates the checksum map. If that
                    // update throws BinaryChecksumException, the row is rewritten as failed (223,
                    // code 5007) with the exception message as the error key.
                    if (isFileDownloadSuccess) {
                        try {
                            binaryChecksumUtil.addOrUpdateBinaryCheckSumMapTable("CSToFile","FILE_ID",fileId,webPathUrl, storePathUrl, fileSize, fileChecksumType, fileChecksum);
                        } catch (BinaryChecksumException e) {
                            downloadUtil.storeFilePathToDB(fileId, fileSize, webPathUrl, storePathUrl, 223, e.getMessage(), null,5007);
                        }
                    }
                }
                else {
                    patchdownloadlogger.log(Level.FINE, "Download url is not available for fileId ::" + fileId);
                }
            
            // Retries by recursion with the raised count. Starting from count 1 with retry_count
            // 2, a mismatch makes count 2, so the method recurses once. If that attempt also
            // fails, its count becomes 3 and it returns without recursing. The false already set
            // by this attempt stays false even when the retry succeeds.
            if (ReDownloadReq && count <= retry_count) {
                logger.log(Level.INFO, " Retry Count : " + count);                            
                boolean newStatus = startDownloadOfDependencyFiles(fileId, count, userId, fromSW);
                if (!newStatus) {
                    overAllStatus = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            overAllStatus = false;
        }
        return overAllStatus;
    }

    /*
     * Downloads the patch binary for each of the given languages and records the store and event status;
     * retries on checksum mismatch or network errors up to the configured retry count.
     */
    private boolean startDownloadOfPatches(Long patchID, ArrayList languageList, Long taskId,Long customerid,Long userId,int count, boolean fromSW) {
		// Index into languageList. Each language is handled in turn, and any retry for it runs
		// before the next language starts.
		int langCount = 0;
                boolean reDownloadInititated = false;
                boolean isPatchDownloadSuccess = false;
                boolean ReDownloadReq = false;
                boolean overallStatus = true;
		try {
                        // Same reload of PATCH_RETRY_COUNT as for dependency files; each recursive
                        // retry re-reads it too.
                        String counts = DBCrawlerSyncUtil.getCrawlerParam("PATCH_RETRY_COUNT");
                        if (counts != null) {
                            retry_count = Integer.parseInt(counts);
                        }
                        Long customerId = customerid;
			// With no languages, the in-progress marker is cleared and the patch's download
			// request data is deleted. The loop then does nothing, and the method returns true.
			if(languageList.size()==0) {
				downloadUtil.removePatchDownloadInprogress(patchID);
                                List<Long> patches = new ArrayList<Long>(Arrays.asList(patchID));
                                new DownloadUtil().deletePatchDownloadRequestdata(patches); 
			    patchdownloadlogger.log(Level.INFO, patchID +" - download link not available for Network Languages");
			}
			while (langCount < languageList.size()) { 
				Integer languageId = (Integer) languageList.get(langCount);
                                // Task input handed to checkIfPatchDownloadRequired. That call can
                                // add entries, since the closed-network branch below reads a
                                // patchDwnStatus value back from this object.
                                Properties taskInputProps = new Properties();
		        if(downloadAgain!=null) {
		            taskInputProps.put("downloadAgain", downloadAgain);
		        }
                        if(userId!=null){
                            taskInputProps.put("userId", userId);
                        }
                        taskInputProps.put("isSWTab",fromSW);
		        if(taskId!=null) {
                            taskInputProps.put("taskId", taskId);
		        }
                        if(customerId!=null) {
                            taskInputProps.put("customerId", customerId);
                        }
                        // Languages that need no download are skipped without a listener call or a
                        // status write.
                        boolean isDownloadRequired =  downloadUtil.checkIfPatchDownloadRequired(patchID, languageId, listener, taskInputProps);
                        if (isDownloadRequired) {
				if(listener != null){
					listener.downloadStarted(patchID, languageId);
				}
			    int historystatusId = 223;
			    String historyStatus = "FAILED";
			    // getDownloadProps returns an empty set when this language has no download URL or
			    // an exception occurred. That case is handled by the else branch far below, which
			    // drops the download request.
			    Properties downloadReqProps = getDownloadProps(patchID, languageId);
				logger.log(Level.INFO, "Download Props for patch ::"+patchID + " and languageid ::"+languageId+" is ::"+downloadReqProps);
			    if (!downloadReqProps.isEmpty()) {
			        String fileName = (String)downloadReqProps.get("fileName");
			        String webPathUrl = webUrl + "/" + fileName;
			        long fileSize = 0;
			        String storeFilePath = (String)downloadReqProps.get("storeFilePath");
			        // The defaults record a failure (223, event 106, code 5007), so any path that
			        // assigns nothing leaves the patch marked failed.
			        String storeStatus = STATUS_DLOAD_FAILED;
			        int storeStatusId = 223;
                                int eventStatusId = 106; 
			        String errorKey = "";
			        String downloadErrorKey = "";
			        Object errorArgs = null; 
			        Object downloadErrorArgs = null;
			        Integer errorCode = 5007;
					File storeFile = new File(storeFilePath);
                                        String lastModifiedTime = "";
				    int isValRequired = (Integer) downloadReqProps.get("isValRequired");
                                    if (isDownloadRequired) {
				    	// The superseded flag changes the message for checksum mismatches and 404
				    	// responses to one that points to the latest patch.
				    	boolean isSupportedSupersededPatch = PatchDBHandler.isSupportedSupersededPatch(patchID);
				        int proxyType = DownloadManager.getInstance().proxyType;
				    	
                                        // Demo mode records a successful download with a fixed
                                        // size of 576800 bytes and fetches nothing.
                                        if (ApiFactoryProvider.getDemoUtilAPI().isDemoMode()) {
                                            errorKey = "desktopcentral.server.patch.patch_download_success";
                                            errorArgs = patchID;
                                            downloadErrorKey = "desktopcentral.server.patchmgmt.patch_download_success";
                                            downloadErrorArgs = null;
                                            storeStatus = STATUS_AVAILABLE;
                                            historyStatus = "SUCCESS"; 
                                            historystatusId = 222;
                                            storeStatusId = 221;
                                            errorCode = 0;
                                            eventStatusId = 105;
                                            fileSize = 576800L;
                                        }
                                        else if (proxyType == 3) {
				            String downloadPath = (String)downloadReqProps.get("downloadPath");
				            storeStatusId = 223; 
                                            if (taskInputProps.containsKey("patchDwnStatus")) {
                                                    storeStatusId = Integer.parseInt(String.valueOf(taskInputProps.get("patchDwnStatus")));
                                            }
                                            if(storeStatusId == 221) {
                                                    storeStatus = STATUS_AVAILABLE;
                                                    historystatusId = 221;
                                                    eventStatusId = 107;
                                                    errorKey = "desktopcentral.server.patchmgmt.patch_already_available";
                                                    downloadErrorKey = errorKey;
                                            } else if (storeStatusId == 224) {
                                                    storeStatus = STATUS_REQUESTED;
                                                    historystatusId = 246;
                                                    eventStatusId = 116;
                                                    errorKey = "dc.patch.apd.graph.YET_TO_DOWNLOAD";
                                                    downloadErrorKey = errorKey;
                                            }
                                            else {
                                                    storeStatus = STATUS_DLOAD_FAILED;
                                                    historystatusId = 223;
                                                    eventStatusId = 106;
                                                    errorKey = "desktopcentral.server.patch.downloaded_patch_failed";
                                                    downloadErrorKey = errorKey;  
                                            } 
                                            patchdownloadlogger.log(Level.INFO, "Patch " + "\t" + fileName + "\t" + downloadPath
                                                                + "\t" + fileSize + "\t" + "DLOAD_FAILED (CLOSED NETWORK SETUP)");
                                                        logger.log(Level.INFO, "fileName ::" + fileName
                                                                + " is failed to Downloaded as no internet connection");
                                                        overallStatus = false;
						        } else {
                                String downloadPath = (String)downloadReqProps.get("downloadPath");
                                DownloadStatus dloadStatus = null;
                                // Checked once and shared by the three routes below. An already
                                // downloaded file is never deferred by the download window in any
                                // of them.
                                boolean isAlreadyDownloaded = downloadUtil.isPatchAlreadyDownloaded(patchID,languageId);
                                // Three routes follow, chosen in order. Patches selected by
                                // isRedHatPatchSelected go through RedHatDownloadHelper. Those
                                // found by isWindows10FeaturePackUpdate go through
                                // WindowsIsoDownloadHelper. All others go through
                                // startDownloadOfBinary. Each route first checks the download
                                // window, then records an in-progress row before fetching.
                                if (RedHatPatchUtil.getInstance().isRedHatPatchSelected(patchID)) {
                                    RedHatDownloadHelper redHatDownloadHelper = RedHatDownloadHelper.getInstance();
                                    boolean isWindowConfigured = downloadUtil.isWindowConfigured();
                                    // Outside the download window the patch is stored as requested
                                    // (246, event 116) and the listener is told. The method then
                                    // returns true at once, which also ends the loop over the
                                    // remaining languages.
                                    if(isWindowConfigured && !forceDownload && !isAlreadyDownloaded && !downloadUtil.initiateDownloadBasedonWindow()&& !fromSW) {
                                        storeStatus = STATUS_REQUESTED;
                                        storeStatusId = 246;
                                        errorCode = 0;
                                        downloadErrorKey = "dc.patch.download_window_not_reached";
                                        downloadErrorArgs = null;
                                        eventStatusId = 116;
                                        patchdownloadlogger.log(Level.INFO, "Patch " + "\t" + fileName + "\t" + downloadPath
                                                    + "\t" + fileSize + "\t" + "DOWNLOAD_REQUESTED");
                                        epmPatchUtil.storePathToDB(patchID, languageId, fileSize, webPathUrl,
                                                storeFilePath, storeStatus, storeStatusId, true,
                                                downloadErrorKey, downloadErrorArgs, errorCode, fromSW,userId, customerid);
                                        dcEventLogUtil.addEventToPatch(taskId, patchID, eventStatusId,
                                                downloadErrorKey, downloadErrorArgs, customerid); 
                                        if (listener != null) {
                                            listener.downloadCompleted(patchID, languageId, storeStatusId, I18N.getMsg(downloadErrorKey, new Object[]{downloadErrorArgs}));
                                        }
                                        return true;
                                    }
                                    storeStatus = STATUS_INPROGRESS;
                                    storeStatusId = 220;
                                    errorCode = 0;
                                    downloadErrorKey = "dc.mdm.dep.certificate_download_progress";
                                    downloadErrorArgs = null;
                                    Long[] patchesList = {
                                            patchID
                                        };
                                    epmPatchUtil.storePathToDB(patchID, languageId, fileSize, webPathUrl,
                                            storeFilePath, storeStatus, storeStatusId, true,
                                            downloadErrorKey, downloadErrorArgs, errorCode, fromSW,userId, customerid);
                                    // The helper reads checksum and checksumType, so the values
                                    // kept under DBCheckSum and DBCheckSumType are copied to those
                                    // names. The other entries restate what getDownloadProps
                                    // already put.
                                    downloadReqProps.put("customerId",customerid);
                                    downloadReqProps.put("patchId",patchID);
                                    downloadReqProps.put("languageId", languageId);
                                    downloadReqProps.put("fileName", fileName);
                                    downloadReqProps.put("checksum", downloadReqProps.get("DBCheckSum"));
                                    downloadReqProps.put("checksumType", downloadReqProps.get("DBCheckSumType"));
                                    if (downloadReqProps.containsKey("lastModifiedTime")) {
                                        downloadReqProps.put("lastModifiedTime", downloadReqProps.get("lastModifiedTime"));
                                    }
                                    downloadReqProps.put("downloadPath", downloadPath);
                                    downloadReqProps.put("storeFilePath", storeFilePath);
                                    dloadStatus = redHatDownloadHelper.startDownloadOfRedHatBinary(downloadReqProps);
                                    // The helper's status carries "--" as its last-modified time,
                                    // which processDloadStatus passes back to this method.
                                    dloadStatus.setLastModifiedTime("--");
                                } else if (downloadUtil.isWindows10FeaturePackUpdate(patchID)) {
                                    WindowsIsoDownloadHelper winIsoDownloadHelper = new WindowsIsoDownloadHelper();
                                    boolean isWindowConfigured = downloadUtil.isWindowConfigured();
                                    // Unlike the other two routes, this window check has no fromSW
                                    // exemption, so SW requests for these patches are deferred
                                    // too.
                                    if(isWindowConfigured && !forceDownload && !isAlreadyDownloaded && !downloadUtil.initiateDownloadBasedonWindow()) {
                                        storeStatus = STATUS_REQUESTED;
                                        storeStatusId = 246;
                                        errorCode = 0;
                                        downloadErrorKey = "dc.patch.download_window_not_reached";
                                        downloadErrorArgs = null;
                                        eventStatusId = 116;
                                        patchdownloadlogger.log(Level.INFO, "Patch " + "\t" + fileName + "\t" + downloadPath
                                                    + "\t" + fileSize + "\t" + "DOWNLOAD_REQUESTED");
                                        epmPatchUtil.storePathToDB(patchID, languageId, fileSize, webPathUrl,
                                                storeFilePath, storeStatus, storeStatusId, true,
                                                downloadErrorKey, downloadErrorArgs, errorCode, fromSW,userId, customerid);
                                        dcEventLogUtil.addEventToPatch(taskId, patchID, eventStatusId,
                                                downloadErrorKey, downloadErrorArgs, customerid); 
                                        if (listener != null) {
                                            listener.downloadCompleted(patchID, languageId, storeStatusId, I18N.getMsg(downloadErrorKey, new Object[]{downloadErrorArgs}));
                                        }
                                        return true;
                                    }
                                    storeStatus = STATUS_INPROGRESS;
                                    storeStatusId = 220;
                                    errorCode = 0;
                                    downloadErrorKey = "dc.mdm.dep.certificate_download_progress";
                                    downloadErrorArgs = null;
                                    epmPatchUtil.storePathToDB(patchID, languageId, fileSize, webPathUrl,
                                            storeFilePath, storeStatus, storeStatusId, true,
                                            downloadErrorKey, downloadErrorArgs, errorCode, fromSW,userId, customerid);
                                    Long[] patchesList = {
                                            patchID
                                        };
                                    // The helper resolves the real binary location and may return
                                    // a status. A path with no status, or with status 0, leads to
                                    // the download. Otherwise a DownloadStatus is built from the
                                    // helper's status (10008 when it gave none) and its error
                                    // fields. The failure then flows through the same handling as
                                    // a failed transfer.
                                    downloadReqProps = winIsoDownloadHelper.getDownloadPathOfWinIsoBinary(downloadReqProps);
                                    Integer status = (Integer) downloadReqProps.get("status");
                                    String windows10DownloadPath = (String)downloadReqProps.get("downloadPath");
                                    if(windows10DownloadPath != null && (status == null || status == 0 )) {
                                        storeStatus = STATUS_INPROGRESS;
                                        storeStatusId = 220;
                                        errorCode = 0;
                                        downloadErrorKey = "dc.mdm.dep.certificate_download_progress";
                                        downloadErrorArgs = null;
                                        epmPatchUtil.storePathToDB(patchID, languageId, fileSize, webPathUrl,
                                                storeFilePath, storeStatus, storeStatusId, true,
                                                downloadErrorKey, downloadErrorArgs, errorCode, fromSW,userId, customerid);
                                        patchesList = new Long[]{patchID};
                                        dloadStatus = startDownloadOfBinary(downloadReqProps);
                                    } else {
                                    status = status != null ? status : 10008;
                                    dloadStatus = new DownloadStatus();
                                    dloadStatus.setStatus(status);
                                    dloadStatus.setLastModifiedTime((String)downloadReqProps.get("lastModifiedTime"));
                                    dloadStatus.setErrorMessage((String)downloadReqProps.get("errMessage"));
                                    dloadStatus.setErrMsgKey((String)downloadReqProps.get("errMsgKey"));
                                    dloadStatus.setErrMsgArgs(downloadReqProps.get("errMsgArgs"));
                                    }
                                } else {
                                    boolean avPatch = isAVPatch(patchID); 
                                    boolean isWindowConfigured = downloadUtil.isWindowConfigured();
                                    // Patches found by isAVPatch bypass the window, as do forced,
                                    // already downloaded and SW requests.
                                    if(isWindowConfigured &&  !forceDownload && !avPatch && !isAlreadyDownloaded && !downloadUtil.initiateDownloadBasedonWindow()&& !fromSW) {
                                        storeStatus = STATUS_REQUESTED;
                                        storeStatusId = 246;
                                        errorCode = 0;
                                        downloadErrorKey = "dc.patch.download_window_not_reached";
                                        downloadErrorArgs = null;
                                        eventStatusId = 116;
                                        patchdownloadlogger.log(Level.INFO, "Patch " + "\t" + fileName + "\t" + downloadPath
                                                    + "\t" + fileSize + "\t" + "DOWNLOAD_REQUESTED");
                                        epmPatchUtil.storePathToDB(patchID, languageId, fileSize, webPathUrl,
                                                storeFilePath, storeStatus, storeStatusId, true,
                                                downloadErrorKey, downloadErrorArgs, errorCode, fromSW,userId, customerid);
                                        dcEventLogUtil.addEventToPatch(taskId, patchID, eventStatusId,
                                                downloadErrorKey, downloadErrorArgs, customerid); 
                                        if (listener != null) {
                                            listener.downloadCompleted(patchID, languageId, storeStatusId, I18N.getMsg(downloadErrorKey, new Object[]{downloadErrorArgs}));
                                        }
                                        return true;
                                    }
                                    storeStatus = STATUS_INPROGRESS;
                                    storeStatusId = 220;
                                    errorCode = 0;
                                    downloadErrorKey = "dc.mdm.dep.certificate_download_progress";
                                    downloadErrorArgs = null;                                   
                                    epmPatchUtil.storePathToDB(patchID, languageId, fileSize, webPathUrl,
                                            storeFilePath, storeStatus, storeStatusId, true,
                                            downloadErrorKey, downloadErrorArgs, errorCode, fromSW,userId, customerid);                                    
                                    Long[] patchesList = {
                                            patchID
                                        };
                                    dloadStatus = startDownloadOfBinary(downloadReqProps);
                                }

                                // A null status, or an empty result from processDloadStatus when
                                // its path checks fail, leads to the "download status is null"
                                // failure branch below.
                                Properties downloadedProps = dloadStatus != null ? processDloadStatus(dloadStatus, downloadReqProps, true) : new Properties();
                                if (downloadedProps.get("status") != null) {
									// The size is read after the transfer, so the stored row and
									// the size check use the actual file length. It stays 0 when
									// the file is absent.
									if (storeFile.exists())
                                    {
                                        fileSize = ApiFactory.getFileAccessAPI().getFileSize(storeDir + File.separator + fileName);
                                    }
                                    int status = (Integer) downloadedProps.get("status");
                                    errorKey = (String) downloadedProps.get("errorKey");
                                    errorArgs = downloadedProps.get("errorArgs");
                                    downloadErrorKey = (String) downloadedProps.get("downloadErrorKey");
                                    downloadErrorArgs = downloadedProps.get("downloadErrorArgs");
                                    lastModifiedTime = (String) downloadedProps.get("lastModifiedTime");
                                    // Status 10010 is logged as not modified and pairs with the
                                    // If-Modified-Since header. The existing file is kept and
                                    // recorded as available with event 107.
                                    if (status == 10010) {
                                        storeStatus = STATUS_AVAILABLE;
                                        historyStatus = "AVAILABLE";
                                        historystatusId = 221;
                                        storeStatusId = 221;
                                        errorCode = 0;
                                        eventStatusId = 107;
                                        logger.log(Level.INFO, "fileName ::" + fileName + " is Not Modified");
                                    } else if (status == 0) {
                                        // A successful transfer of 10 KB or less is rejected
                                        // unless the platform type is 3. Integer division decides
                                        // the cut-off: 11263 bytes gives 10 and fails, while 11264
                                        // bytes gives 11 and goes on to the checksum step.
                                        Long fileSizeKb = fileSize / 1024;
                                        String DBCheckSum = (String) downloadReqProps.get("DBCheckSum");
                                        int platForm = EPMDataProvider.getInstance().getPlatformType(patchID);
                                        if (fileSizeKb <= 10 && platForm != 3) {
                                            patchdownloadlogger.log(Level.INFO, "Patch " + "\t" + fileName + "\t"
                                                    + downloadPath + "\t" + fileSize + "\t" + "DLOAD_FAILED_LESS_SIZE");
                                            String domainStr = downloadUtil.getDomainFromDownloadPath(downloadPath);
                                            errorKey = "desktopcentral.server.patch.patch_dload_success_less_size";
                                            errorArgs = patchID + "@@@" + domainStr;
                                            downloadErrorKey = "desktopcentral.server.patchmgmt.patch_dload_success_less_size";
                                            downloadErrorArgs = domainStr;
                                            storeStatus = STATUS_DLOAD_FAILED;
                                            historyStatus = "FAILED";
                                            historystatusId = 223;
                                            storeStatusId = 223;
                                            errorCode = 0;
                                            eventStatusId = 106;
                                            overallStatus = false;
                                        } else {
                                            Boolean checksumEnabled = (Boolean)downloadReqProps.get("checksumEnabled");	
                                            logger.log(Level.INFO, "fileName ::" + fileName + " is Successfully Downloaded");
                                            String checkSumType = (String) downloadReqProps.get("DBCheckSumType");
                                            // The mismatch branch needs a non-empty stored
                                            // checksum. DBCheckSum is empty when validation is not
                                            // required, so such downloads go straight to the plain
                                            // success branch. On a mismatch, a server with
                                            // checksum turned off accepts the file, and so does
                                            // the RHUI_SUB_SKIP_DLOAD key. Required validation
                                            // requests a retry; otherwise the file is accepted
                                            // without validation.
                                            boolean isCheckSumValid = ChecksumProvider.getInstance().ValidateFileCheckSum(storeFilePath, DBCheckSum, checkSumType);
                                            if (!DBCheckSum.equals("") && !isCheckSumValid) {
                                                if (!checksumEnabled) {
                                                    patchdownloadlogger.log(Level.INFO,
                                                            "Patch " + "\t" + fileName + "\t" + downloadPath + "\t"
                                                            + fileSize + "\t" + "DLOAD_SUCCESS_DISABLED");
                                                    errorKey = "desktopcentral.server.patch.patch_download_success";
                                                    errorArgs = patchID;
                                                    downloadErrorKey = "desktopcentral.server.patchmgmt.patch_download_success";
                                                    downloadErrorArgs = null;
                                                    storeStatus = STATUS_AVAILABLE;
                                                    historyStatus = "SUCCESS";
                                                    historystatusId = 222;
                                                    storeStatusId = 221;
                                                    errorCode = 0;
                                                    eventStatusId = 105;
                                                    isPatchDownloadSuccess = true;
                                                } else if("RHUI_SUB_SKIP_DLOAD".equals(dloadStatus.getErrorMessageKey())) {
                                                    storeStatus = STATUS_AVAILABLE;
                                                    historyStatus = "SUCCESS";
                                                    historystatusId = 222;
                                                    storeStatusId = 221;
                                                    errorCode = 0;
                                                    eventStatusId = 105;
                                                } else if (isValRequired == 1) {
                                                    patchdownloadlogger.log(Level.INFO,
                                                            "Patch " + "\t" + fileName + "\t" + downloadPath + "\t"
                                                            + fileSize + "\t" + "CHECKSUM_FAILED");
                                                    // Superseded patches that fail the checksum get the
                                                    // deploy-latest message. Their error arguments keep
                                                    // whatever processDloadStatus returned.
                                                    if(isSupportedSupersededPatch){
                                                        errorKey =  "dc.patch.download.deploy_latest_patch_Server";
                                                        downloadErrorKey = "dc.patch.download.deploy_latest_patch_Server";
                                                    } else {
                                                        errorKey = "desktopcentral.server.patch.dload_failed_csum_mismatch";
                                                        errorArgs = patchID;
                                                        downloadErrorKey = "desktopcentral.server.patchmgmt.dload_failed_csum_mismatch";
                                                        downloadErrorArgs = null;
                                                    }
                                                    storeStatusId = 223;
                                                    storeStatus = STATUS_DLOAD_FAILED;
                                                    historyStatus = "FAILED";
                                                    historystatusId = 223;
                                                    errorCode = 0;
                                                    eventStatusId = 106;
                                                    // Requests a retry: count rises, and downloadAgain
                                                    // becomes "true", so the retry's getDownloadProps
                                                    // leaves out the If-Modified-Since value.
                                                    ReDownloadReq = true;
                                                    count++;
                                                    downloadAgain = "true";
                                                    logger.log(Level.INFO, "File ::" + fileName
                                                            + " check sum failed as dbchecksum is ::" + DBCheckSum
                                                            + " different from downlaoded checksum");
                                                    overallStatus = false;
                                                } else {
                                                    patchdownloadlogger.log(Level.INFO,
                                                            "Patch " + "\t" + fileName + "\t" + downloadPath + "\t"
                                                            + fileSize + "\t" + "DLOAD_SUCCESS_NOVAL");
                                                    errorKey = "desktopcentral.server.patch.patch_dload_success_no_val";
                                                    errorArgs = patchID;
                                                    downloadErrorKey = "desktopcentral.server.patchmgmt.patch_dload_success_no_val";
                                                    downloadErrorArgs = "";
                                                    storeStatus = STATUS_AVAILABLE;
                                                    historyStatus = "SUCCESS";
                                                    historystatusId = 222;
                                                    storeStatusId = 221;
                                                    errorCode = 0;
                                                    eventStatusId = 105;

                                                }
                                                } else {
                                                    patchdownloadlogger.log(Level.INFO,
                                                            "Patch " + "\t" + fileName + "\t" + downloadPath + "\t"
                                                            + fileSize + "\t" + "DLOAD_SUCCESS");
                                                    errorKey = "desktopcentral.server.patch.patch_download_success";
                                                    errorArgs = patchID;
                                                    downloadErrorKey = "desktopcentral.server.patchmgmt.patch_download_success";
                                                    downloadErrorArgs = null;
                                                    storeStatus = STATUS_AVAILABLE;
                                                    historyStatus = "SUCCESS";
                                                    historystatusId = 222;
                                                    storeStatusId = 221;
                                                    errorCode = 0;
                                                    eventStatusId = 105;
                                                    isPatchDownloadSuccess = true;
                                                }
                                            // Runs for every outcome of the checksum step above
                                            // and clears deleted-patch entries for this binary.
                                            // Patches with rows in PMPatchActions are matched by
                                            // "office" plus separator plus id, and by the "<id>-*"
                                            // pattern. All other patches are matched by file name.
                                            if (downloadUtil.hasEntryInPMPatchActions(patchID)) {
                                                       String officeFileName = "office" + File.separator + patchID;
                                                       Criteria cri = new Criteria(Column.getColumn("DeletedPatchesFromStore", "PATCHNAME"), officeFileName, QueryConstants.EQUAL, false);
                                                       EPMPatchUtil.getInstance().deletedPatchesTableCleanup(cri);
                                                       officeFileName = patchID +"-*";
                                                       Criteria cri1 = EPMCriteriaProvider.getInstance().getDeletedPatchesCleanupCri(officeFileName);
                                                       EPMPatchUtil.getInstance().deletedPatchesTableCleanup(cri1);
                                                       logger.log(Level.INFO, "Office Patch entry removed in deleted-patches for patchid : "+patchID);
                                                } else {
					                Criteria cri = EPMCriteriaProvider.getInstance().getDeletedPatchesCleanupCri(fileName);
					                EPMPatchUtil.getInstance().deletedPatchesTableCleanup(cri);
                                                }
                                        }
                                    } else {
                                        // Same mapping of HTTP statuses as for dependency files.
                                        // In addition, a 404 for a superseded patch gets the
                                        // deploy-latest message and error code 0.
                                        storeStatus = STATUS_DLOAD_FAILED;
                                        historyStatus = "FAILED";
                                        storeStatusId = 223;
                                        historystatusId = 223;
                                        eventStatusId = 106;
                                        boolean httpSslDomain = this.checkIfHttpsEnforced(downloadPath);
                                        if(httpSslDomain){ 
                                            logger.log(Level.INFO,"HTTPs enforced for this domain : " +downloadUtil.getDomainFromDownloadPath(downloadPath));
                                        }
                                        if (status == 403) {
                                            errorCode = 5008;
                                            errorKey = "";
                                            errorArgs = downloadUtil.getDomainFromDownloadPath(downloadPath);
                                            downloadErrorKey = "dc.patch.download.403_error_code";
                                            downloadErrorArgs = downloadUtil.getDomainFromDownloadPath(downloadPath);
                                        } else if (status == 407) {
                                            errorCode = 5011;
                                            errorKey = "";
                                            errorArgs = downloadUtil.getDomainFromDownloadPath(downloadPath);
                                            downloadErrorKey = "dc.patch.download.407_error_code";
                                            downloadErrorArgs = downloadUtil.getDomainFromDownloadPath(downloadPath);
                                        } else {
                                            errorCode = PatchUtil.getInstance().getErrorCodefromerrorMsg(I18N.getMsg(errorKey,
                                                        new Object[]{errorArgs}));
                                        }
                                        if (status == 503) {
                                            errorKey = "dc.patch.download.503_error_code";
                                            errorArgs = downloadUtil.getDomainFromDownloadPath(downloadPath);
                                            downloadErrorKey = "dc.patch.download.503_error_code";
                                            downloadErrorArgs = downloadUtil.getDomainFromDownloadPath(downloadPath);
                                            errorCode = 0;
                                        } else if (status == 404) {
                                            if (isSupportedSupersededPatch) {
                                                downloadErrorKey = "dc.patch.download.deploy_latest_patch_Server";
                                                errorKey =  "dc.patch.download.deploy_latest_patch_Server";
                                                errorCode = 0;
                                            }
                                        }
                                        String errorMsg = I18N.getMsg(errorKey, new Object[]{errorArgs});
                                        String SOCK_EXCP = "SocketException";
                                        String SOCK_TIME_OUT = "SocketTimeoutException";
                                        String PREMAT = "Premature EOF encountered";
                                        // Same transient-error test as for dependency files. The
                                        // sleep blocks this thread for two minutes before the
                                        // retry is requested.
                                        if (errorMsg.contains(SOCK_EXCP)
                                                || errorMsg.contains(SOCK_TIME_OUT)
                                                || errorMsg.contains(PREMAT)
                                                || errorMsg.contains("503")
                                                || errorMsg.contains("java.io.EOFException")) {
                                            logger.log(Level.INFO,
                                                    "File ::{0} caught {1}, 2min sleep time started", new Object[]{
                                                        fileName,
                                                        errorMsg
                                                    });
                                            TimeUnit.MINUTES.sleep(2);
                                            logger.log(Level.INFO,
                                                    "2min sleep time ended ");
                                            ReDownloadReq = true;
                                            count++;
                                            downloadAgain = "true";
                                            logger.log(Level.INFO,
                                                    "File ::{0} caught {1}", new Object[]{
                                                        fileName,
                                                        errorMsg
                                                    });
                                        }
                                        patchdownloadlogger.log(Level.INFO, "Patch " + "\t" + fileName + "\t"
                                                + downloadPath + "\t" + fileSize + "\t" + "DLOAD_FAILED REMARKS: " +errorMsg);
                                        logger.log(Level.INFO, "fileName ::" + fileName + " Failed TO Download");
                                        overallStatus = false;
                                    }
                                }
                                else {
                                    storeStatus = STATUS_DLOAD_FAILED;
                                    storeStatusId = 223;
                                    eventStatusId = 106;
                                    errorCode = 5007;
                                    errorKey = "desktopcentral.server.patch.downloaded_patch_failed";
                                    errorArgs = patchID;
                                    downloadErrorKey = "desktopcentral.server.patchmgmt.downloaded_patch_failed";
                                    patchdownloadlogger.log(Level.INFO, "Patch " + "\t" + fileName + "\t"
                                            + downloadPath + "\t" + fileSize + "\t" + "DLOAD_FAILED");
                                    logger.log(Level.INFO, "fileName ::" + fileName
                                            + " is failed to Downloaded as download status is null");
                                    overallStatus = false;
                                }
                                }
					} else {
							isPatchDownloadSuccess = true;
							storeStatus = STATUS_AVAILABLE;
							historyStatus = "AVAILABLE";
							historystatusId = 221;
							storeStatusId = 221;
							errorCode = 0;
							eventStatusId = 107;
							errorKey = "desktopcentral.server.patch.patch_already_available";
							errorArgs = patchID;
							downloadErrorKey = "desktopcentral.server.patchmgmt.patch_already_available";
							fileSize = ApiFactory.getFileAccessAPI().getFileSize(storeDir + File.separator + fileName);
							logger.log(Level.INFO, "fileName ::" + fileName + " Already Available in store");
							Criteria cri = EPMCriteriaProvider.getInstance().getDeletedPatchesCleanupCri(fileName);
	                        EPMPatchUtil.getInstance().deletedPatchesTableCleanup(cri);	
				    }
                                // depPatch means the patch has PMPatchActions rows. For such
                                // patches predependencyPatchActions runs whatever the download
                                // outcome above and writes its own store row and event. Its return
                                // value replaces the success flag, and a false result switches the
                                // history status to 223.
                                Boolean depPatch = downloadUtil.hasEntryInPMPatchActions(patchID);
                                String checkSum = (String) downloadReqProps.get("DBCheckSum");
                                String checkSumType = (String) downloadReqProps.get("DBCheckSumType");
                                // An empty or missing checksum type falls back to PatchUtil's
                                // default, so the checksum map always gets a type.
                                checkSumType = checkSumType != null && !"".equals(checkSumType) ? checkSumType : PatchUtil.getInstance().getDefaultCheckSumType();
                                if(depPatch && isDownloadRequired) {
                                    isPatchDownloadSuccess = predependencyPatchActions(patchID,languageId,taskId,customerid,historyStatus,historystatusId, fromSW ,userId,checkSumType,checkSum);
                                    if(isPatchDownloadSuccess==false){
                                    	downloadErrorKey = "desktopcentral.server.patchmgmt.downloaded_patch_failed";
                                    	historystatusId = 223;
                                        overallStatus = false;
                                    }
                                } else {
                                    // The marker is cleared only for the available and failed ids.
                                    // Other ids, such as 224 from the closed-network branch, leave
                                    // it set.
                                    if (storeStatusId == 221) {
                                        logger.log(Level.WARNING, "downloaded successfully" + patchID);
                                        downloadUtil.removePatchDownloadInprogress(patchID);
                                    } else if (storeStatusId == 223) {
                                        logger.log(Level.WARNING, "download failed" + patchID);
                                        downloadUtil.removePatchDownloadInprogress(patchID);
                                    }
                                        if(depPatch) {
									        try {
                                                SelectQuery sq = new SelectQueryImpl(Table.getTable("PMPatchActions"));
                                                Criteria mainCriteria = new Criteria(Column.getColumn("PMPatchActions","PATCHID"), patchID,
                                                QueryConstants.EQUAL);
                                                Join join = new Join("PMPatchActions", "Actions", new String[] {"ACTIONID"}, new String[] {"ACTIONID"},
                                                Join.INNER_JOIN);
                                                sq.addJoin(join);
                                                sq.addSelectColumn(new Column("PMPatchActions","*"));
                                                sq.addSelectColumn(new Column("Actions","*"));
                                                Criteria actionCriteria = new Criteria(Column.getColumn("Actions","ACTIONTYPE"),9, QueryConstants.EQUAL);
                                                sq.setCriteria(mainCriteria.and(actionCriteria));
                                                DataObject dataObject = SyMUtil.getPersistence().get(sq);
                                                if(!dataObject.isEmpty()) {
                                                    Row row = dataObject.getFirstRow("Actions");
                                                    String file = new DownloadUtil().replacePlaceholder((String)row.get("ACTIONARG1"), patchID, languageId);
                                                    if(ApiFactory.getFileAccessAPI().isFileExists(file)) {
                                                        fileSize = ApiFactoryProvider.getFileAccessAPI().getFileSize(file);
                                                        storeFilePath = file;
                                                        webPathUrl = "/store/" + file.substring(file.lastIndexOf("\\") + 1, file.length());
                                                    }
                                                }
									        } catch(Exception e) {
									            e.printStackTrace();
									        }
                                        }
                                    // Final store row and, except for SW requests, the patch
                                    // event. fileSize here is the size measured after the
                                    // transfer.
                                    epmPatchUtil.storePathToDB(patchID, languageId, fileSize, webPathUrl, storeFilePath,
											storeStatus, storeStatusId, true, downloadErrorKey,
											 downloadErrorArgs, errorCode, fromSW,userId, customerid);       
                                    if(!fromSW){
                                        dcEventLogUtil.addEventToPatch(taskId, patchID, eventStatusId, errorKey,
                                            errorArgs, customerid);
                                    }                                   
				    // The last-modified value is saved only for patches without checksum
				    // validation. These are the same patches for which getDownloadProps sends it
				    // back as If-Modified-Since.
				    if (lastModifiedTime != null && !lastModifiedTime.equals("") && isValRequired == 0) {
                                        downloadUtil.addOrUpdateBinaryModifiedTime(patchID, languageId, lastModifiedTime);
                                    }
                                    // Checksum map entry keyed by the patch location id. A
                                    // BinaryChecksumException rewrites the row as failed (223,
                                    // code 5007) with the exception message as the key.
                                    if (isPatchDownloadSuccess) {
                                        Long pmLocationId = EPMPatchUtil.getInstance().getPatchLocationId(patchID,languageId);
                                        try {
                                            binaryChecksumUtil.addOrUpdateBinaryCheckSumMapTable("CSToPatch","PMLOCATIONID",pmLocationId,webPathUrl, storeFilePath, fileSize, checkSumType, checkSum);
                                        } catch (BinaryChecksumException e) {
                                            epmPatchUtil.storePathToDB(patchID, languageId, fileSize, webPathUrl, storeFilePath, STATUS_DLOAD_FAILED,  223, true, e.getMessage(), null, 5007, fromSW,userId, customerid) ;
                                        }
                                    }
                                }
                                // The listener hears only about the last attempt; while a retry is
                                // still due, nothing is reported. Error arguments are split on
                                // "@@@" into separate message arguments, so "123@@@host.example"
                                // becomes two arguments of the localized remark. If building the
                                // remark fails, the remark is null and the report is still sent.
                                boolean isEligibleForReDownload = ReDownloadReq && (count <= retry_count);
                                if (!isEligibleForReDownload && listener != null) {
                                    String remarks = null;
                                    try{
                                        String[] args = null;
                                        if(downloadErrorArgs!=null){
                                            args = downloadErrorArgs.toString().split("@@@");
                                        }
                                        remarks = I18NUtil.getMsg(userId, downloadErrorKey, args);
                                    }
                                    catch(Exception ex){
                                        ex.printStackTrace();
                                    }
                                    listener.downloadCompleted(patchID, languageId, historystatusId, remarks);
                                }
			    	} else {
			    		patchdownloadlogger.log(Level.FINE,"Download url is not available for patchId ::{0} and languageId ::{1}", new Object[]{patchID, languageId});
                                if (patchID != null) {
                                Criteria reqPatchCriteria = new Criteria(Column.getColumn("PatchDownloadRequest", "PATCHID"), patchID , QueryConstants.EQUAL);
                                DataObject dobj = SyMUtil.getPersistence().get("PatchDownloadRequest", reqPatchCriteria);
                                if (dobj != null && !dobj.isEmpty()) {
                                    logger.log(Level.WARNING, "Download Link is not available for patch {0}. Removing it from PatchDownloadRequest", patchID);
                                    SyMUtil.getPersistence().delete(reqPatchCriteria);
                                }
                                downloadUtil.removePatchDownloadInprogress(patchID);
                                  }
				    }
                                    // The retry covers only this language, with the raised count.
                                    // ReDownloadReq is reset so the next language starts without a
                                    // pending retry. A failed retry makes the overall result
                                    // false.
                                    if (ReDownloadReq && count <= retry_count) {
                                        logger.log(Level.INFO, " Retry Count : " + count);
                                        reDownloadInititated = true;
                                        boolean newStatus = startDownloadOfPatches(patchID, new ArrayList(Collections.singletonList(languageId)),taskId,customerid,userId,count,fromSW);
                                        ReDownloadReq = false;
                                        if (!newStatus) {
                                            overallStatus = false;
                                        }
                                    }
                                    // The success flag is also derived from the history id, so
                                    // outcomes with 221 or 222 from branches that did not set it
                                    // still count. Because the flag lives outside the loop, a true
                                    // value carries into later languages unless
                                    // predependencyPatchActions replaces it.
                                    if ((!isPatchDownloadSuccess && (historystatusId == 222 || historystatusId == 221))) {
                                        isPatchDownloadSuccess = true;
                                    }
                                    }
					langCount++;
				} 
			// True only if no language recorded a failure along the way.
			return overallStatus;
                } catch (Exception ee) {
                    try {
                        if(fromSW){
                          SWTemplateCreationUtil.updateCreationStatus(patchID, 2, 2, "Failed");
                        }
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Exception while updating the package creation and download status to failed.",e);
                    }
                logger.log(Level.WARNING, "overallStatus : "+overallStatus+" Caught Exception : ",ee);
                    downloadUtil.removePatchDownloadInprogress(patchID);
			return overallStatus;
		}

	}
		/*
		 * Checks whether HTTPS is enforced in the DC Server for the particular downloadPath
         * Returns true if enforced/ false if not
		 */
		private boolean checkIfHttpsEnforced(String downloadPath){
                        boolean isHttpEnforced=false;
			try{
                        	String domain = downloadUtil.getDomainFromDownloadPath(downloadPath);
	                        if(domain.contains("https")){
					return isHttpEnforced;
				}
        	                String cachedDomains = CacheAccess.getStringImpl().OrgCache.key("HTTP_SSL_Domains").get();
                                isHttpEnforced= cachedDomains != null && !cachedDomains.isEmpty() && cachedDomains.contains(domain.replace("http://",""));  
			}
			catch(Exception ex){
                                logger.log(Level.SEVERE,"Exception occurred in checkIfHttpsEnforced");
			}	
			return isHttpEnforced;
		}

        /*
         * Executes the Actions configured for a patch like File Manipulations (Extraction, Deletion)
         */
        public boolean predependencyPatchActions(Long patchID,int languageId,Long taskId,Long customerid,String historyStatus,int historystatusId, boolean fromSW, Long userID, String checkSumType, String  checkSum) throws Exception{
                CleanupUtil.getInstance().isValidPatchStorePath();
                try{
                    logger.log(Level.INFO, "Entering EXTRACTION");
                    // The defaults describe success (221, event 105, code 0) with the patch id as
                    // error argument. Path and size stay empty unless a zip or store-path action
                    // sets them.
                    String patchFile = "";
                    Long fileSize = 0l;
                    String storeFilePath = "";
                    String storeStatus = STATUS_AVAILABLE;
                    int storeStatusId = 221;
                    String webPathUrl = "";
                    String downloadErrorKey = "";
                    Object downloadErrorArgs = patchID;
                    int errorCode = 0;
                    int eventStatusId = 105;
                    // Loads the server-side actions of this patch, joined with their Actions rows,
                    // and sorts them by ORDER_OF_EXECUTION in ascending order.
                    SelectQuery sq = new SelectQueryImpl(Table.getTable("PMPatchActions"));
                    Criteria mainCriteria = new Criteria(Column.getColumn("PMPatchActions","PATCHID"), patchID, QueryConstants.EQUAL);
                    Criteria serverActionCriteria = new Criteria(Column.getColumn("PMPatchActions","APPLICABLETO"), PatchConstants.SERVER_ACTION, QueryConstants.IN);
                    sq.setCriteria(mainCriteria.and(serverActionCriteria));
                    Join join = new Join("PMPatchActions", "Actions", new String[] {"ACTIONID"}, new String[] {"ACTIONID"},
                    Join.INNER_JOIN);
                    sq.addJoin(join);
                    sq.addSelectColumn(new Column("PMPatchActions","*"));
                    sq.addSelectColumn(new Column("Actions","*"));
                    SortColumn ordrOfExecution = new SortColumn(Column.getColumn("PMPatchActions","ORDER_OF_EXECUTION"), true);
                    sq.addSortColumn(ordrOfExecution);
                    DataObject dataObject = SyMUtil.getPersistence().get(sq);
                    Iterator iterator = dataObject.getRows("Actions");
                    
                    // flag stays true while every action so far has succeeded. Once it turns
                    // false, only the delete actions 6 and 8 still run, and the final status is
                    // failed.
                    boolean flag = true;
                    
                    // Start time as HHmm and yyyyMMdd, taken once before any action runs.
                    // copyAndParseOfficeLog uses these values to name the log file it looks for; a
                    // start at 14:05 gives "1405".
                    DateTimeFormatter time = DateTimeFormatter.ofPattern("HHmm");
                    DateTimeFormatter date = DateTimeFormatter.ofPattern("yyyyMMdd");
                    LocalDateTime now = LocalDateTime.now();
                    String currTime = time.format(now);
                    String currDate = date.format(now);
                    String logFilePath = ""; 
                    Properties executionProps = new Properties();
                    while(iterator.hasNext()) {
                            Row row = (Row) iterator.next();
                            int actionType = (Integer)row.get("ACTIONTYPE");
                            int actionId = (Integer)row.get("ACTIONID");
                            // CONTINUEON comes from the matching PMPatchActions row. With value 3,
                            // flag is set back to true after this action, so its failure does not
                            // stop the actions that follow.
                            Row pmPatchActionsRow = dataObject.getRow("PMPatchActions",new Criteria(Column.getColumn("PMPatchActions", "ACTIONID"), actionId, QueryConstants.EQUAL));
                            int continueOn = (Integer)pmPatchActionsRow.get("CONTINUEON");
                            String arg1 = (String)row.get("ACTIONARG1");
                            String arg2 = (String)row.get("ACTIONARG2");
                            // The raw arguments are kept for two uses. The zip action checks their
                            // placeholder prefix. The command action splits the raw arg2 on spaces
                            // before substituting placeholders, so a substituted value containing
                            // spaces stays a single argument.
                            String arg1Ref = arg1;
                            String arg2Ref = arg2;
                            String cmdArg = arg2;
                            arg1 = downloadUtil.replacePlaceholder(arg1, patchID, languageId);
                            arg2 = downloadUtil.replacePlaceholder(arg2,patchID,languageId);
                            if(flag) {
                                switch(actionType) {
                                        case 1 : // extract archive
                                                // Remembered so that a failed run can delete this
                                                // archive at the end.
                                                patchFile = arg1;
                                                logger.log(Level.INFO,"ENTERING EXTRACTION");
                                                // A missing archive sets flag false without an error
                                                // key, so the stored row keeps an empty key.
                                                if(ApiFactory.getFileAccessAPI().isFileExists(arg1)){
                                                    flag = extractZipFile(arg1, arg2);
                                                    if (flag == false) {
                                                        downloadErrorKey = "dc.server.patchmgmt.extraction_failed";
                                                        errorCode = 5023;
                                                    }
                                                }
                                                else{
                                                    logger.log(Level.INFO,"Extraction failed...EXE to be extracted is missing" + arg1.substring(arg1.lastIndexOf("\\")+1,arg1.length()));
                                                    flag = false;
                                                }
                                        break;
                                        case 2 : // download xml
                                                DownloadStatus downloadStatus = downloadXML(arg1,arg2);
                                                // The download status becomes the stored error code,
                                                // so a non-zero status is recorded as it is. With no
                                                // status object, the previous code stays and the
                                                // generic download-failed key is used.
                                                errorCode = downloadStatus != null ? downloadStatus.getStatus() : errorCode;
                                                if (downloadStatus != null && errorCode== 0) {
                                                        logger.log(Level.INFO, "Download Success: " + arg2.substring(arg2.lastIndexOf("/")+1,arg2.length()));
                                                } else {
                                                        flag = false;
                                                        downloadErrorArgs = downloadStatus != null ? downloadStatus.getErrorMessage() : downloadErrorArgs;
                                                        downloadErrorKey = downloadStatus != null ? downloadStatus.getErrorMessageKey() : "dc.server.patchmgmt.download_failed";
                                                        logger.log(Level.INFO, "Download Failed: " + arg2.substring(arg2.lastIndexOf("/")+1,arg2.length()));
                                                }
                                        break;
                                        case 4 : // zip directory
                                            logger.log(Level.INFO, "ZIP Action in progress");
                                            // Both paths are checked when isPathHasVulnerableChars
                                            // flags them. An argument written as
                                            // ${system_drive}... must resolve under %windir%, and
                                            // one written as ${storedir}... must resolve under the
                                            // store directory. A violation throws, and the outer
                                            // catch turns that into false without writing a status
                                            // row.
                                            String storeDirCanonicalPath = new File(SyMUtil.getSyMParameter("storedir")).getCanonicalPath();
                                            String arg1CanonicalPath = new File(arg1).getCanonicalPath();
                                            String arg2CanonicalPath = new File(arg2).getCanonicalPath();
                                            String windDirectCanonicalPath = new File(System.getenv("windir")).getCanonicalPath();
                                            if (!arg1.isEmpty() && FileAccessUtil.isPathHasVulnerableChars(arg1)) {
                                                if((arg1Ref.startsWith("${system_drive}") && !arg1CanonicalPath.startsWith(windDirectCanonicalPath)) || (arg1Ref.startsWith("${storedir}") && !arg1CanonicalPath.startsWith(storeDirCanonicalPath))){
                                                    logger.log(Level.WARNING, "Vulnerable File path : {0} for Argument {1}",new Object[]{arg1, arg1Ref});
                                                    throw new Exception("Vulnerable File Path");
                                                }
                                            }
                                            if (!arg2.isEmpty() && FileAccessUtil.isPathHasVulnerableChars(arg2)) {
                                                if((arg2Ref.startsWith("${system_drive}") && !arg2CanonicalPath.startsWith(windDirectCanonicalPath)) || (arg2Ref.startsWith("${storedir}") && !arg2CanonicalPath.startsWith(storeDirCanonicalPath))){
                                                    logger.log(Level.WARNING, "Vulnerable File path : {0} for Argument {1}",new Object[]{arg2, arg2Ref});
                                                    throw new Exception("Vulnerable File Path");
                                                }
                                            }
                                            ZipOutputStream out = null;
                                            // The zip is built from the directory with entry names
                                            // relative to it, and fileSize becomes the archive's
                                            // size. Errors while zipping are only printed, so the
                                            // action still counts as done. A missing directory
                                            // fails the action with the localized file-missing
                                            // text as the key.
                                            if(ApiFactory.getFileAccessAPI().isFileExists(arg1)) {
                                                try{
                                                    File dirObj = new File(arg1);
                                                    File parentDirObj = new File(arg1);
                                                    FileOutputStream fos = new FileOutputStream(arg2);
                                                    out = new ZipOutputStream(fos);
                                                    zipWithSubDirectories(dirObj,out,parentDirObj);
                                                    fileSize = ApiFactory.getFileAccessAPI().getFileSize(arg2);
                                                    logger.log(Level.INFO, "Folder Zipped successfully: " + arg2.substring(arg2.lastIndexOf("\\")+1,arg2.length()));
                                                    patchdownloadlogger.log(Level.INFO, "Folder " + arg2.substring(arg2.lastIndexOf("\\")+1,arg2.length()) + " with file size "+fileSize +" ZIPPED_SUCCESSFULLY" );
                                                    }
                                                    catch(Exception ee) {
                                                            ee.printStackTrace();
                                                    }
                                                    finally {
                                                        if (out != null) {
                                                            out.close();
                                                        }
                                                    }
                                            }
                                            else {
                                                downloadErrorKey = I18N.getMsg("dc.server.patchmgmt.file_missing", new Object[]{arg1.substring(arg1.lastIndexOf("\\")+1,arg1.length())});
                                                logger.log(Level.INFO, "ZIP Action failed as folder is missing: " + arg1.substring(arg1.lastIndexOf("\\")+1,arg1.length()));
                                                patchdownloadlogger.log(Level.INFO, "ZIP Action failed as folder is missing: " + arg1.substring(arg1.lastIndexOf("\\")+1,arg1.length()) );
                                                flag = false;
                                                }	
                                                break;
                                        case 5 : // update xml attribute
                                                logger.log(Level.INFO, "UPDATING XML" + arg1.substring(arg1.lastIndexOf("\\")+1,arg1.length()));
                                                if(ApiFactory.getFileAccessAPI().isFileExists(arg1)) {
                                                    // arg2 has the form Tag/Attribute=Value. A
                                                    // Logging/Path= setting is remembered as
                                                    // logFilePath, where copyAndParseOfficeLog copies
                                                    // the log of a failed run and which a successful
                                                    // command run deletes. With "Logging/Path=C:\logs\x"
                                                    // the remembered path is "C:\logs\x".
                                                    if(arg2.contains("Logging/Path=")){
                                                        logFilePath = arg2.split("Logging/Path=")[1];
                                                    }
                                                    updateXML(arg1, arg2);
                                                    logger.log(Level.INFO, arg1.substring(arg1.lastIndexOf("\\")+1,arg1.length()) + " Updated");
                                                }
                                                else {
                                                    logger.log(Level.INFO, "Updation failed as XML missing: " + arg1.substring(arg1.lastIndexOf("\\")+1,arg1.length()));
                                                    downloadErrorKey = I18N.getMsg("dc.server.patchmgmt.file_missing", new Object[]{arg1.substring(arg1.lastIndexOf("\\")+1,arg1.length())});
                                                    flag = false;
                                                }
                                                break;
                                        case 6 : // delete directory
                                                // A directory that is already gone counts as
                                                // deleted, not as a failure.
                                                if(ApiFactory.getFileAccessAPI().isFileExists(arg1)) {
                                                    boolean success = ApiFactory.getFileAccessAPI().deleteDirectory(arg1);
                                                    if (!success) { 
                                                        flag = false;
                                                        downloadErrorKey = "dc.server.patchmgmt.deletion_failed"; 
                                                    }
                                                } else {
                                                    logger.log(Level.INFO, "Deletion skipped as directory not found: " + arg1.substring(arg1.lastIndexOf("\\")+1,arg1.length()));
                                                }
                                                break;
                                        case 7 : // create directory
                                                // An existing directory whose path contains "logs"
                                                // is deleted and then recreated below, leaving it
                                                // empty. If that delete fails it is only logged, and
                                                // the existing directory is kept.
                                                if( arg1.contains("logs") && ApiFactory.getFileAccessAPI().isFileExists(arg1)) {
                                                    boolean status = ApiFactory.getFileAccessAPI().deleteDirectory(arg1);
                                                    if(status){
                                                        logger.log(Level.INFO, "Log folder already existed \"" +arg1 +"\" deleted successfully");
                                                    }
                                                    else{
                                                        logger.log(Level.INFO, "Log folder already existed \""+arg1+"\" delete failed");
                                                    }
                                                }
                                                if(!ApiFactory.getFileAccessAPI().isFileExists(arg1)) {
                                                    boolean success = ApiFactory.getFileAccessAPI().createDirectory(arg1);
                                                    if(!success){
                                                        downloadErrorKey = "dc.server.patchmgmt.creation_failed";
                                                        flag = false;
                                                    }
                                                } else {
                                                    logger.log(Level.INFO, "Folder is not created as it already exists: " + arg1.substring(arg1.lastIndexOf("\\")+1,arg1.length()));
                                                }
                                                break;
                                        case 9 : // store path of the resulting binary
                                                // Records the resulting binary. The web path keeps
                                                // only the name after the last backslash, so
                                                // "C:\store\office\123.zip" becomes
                                                // "/store/123.zip".
                                                storeFilePath = arg1;
                                                webPathUrl = "/store/" + arg1.substring(arg1.lastIndexOf("\\") + 1, arg1.length());
                                                break;
                                        case 10 : // checksum check, followed by file download
                                                // Hashes the text of arg1 itself, not a file, with
                                                // SHA-256 and compares the result with arg2,
                                                // ignoring case. On a match there is no break, so
                                                // control falls into case 12 and downloads arg1 to
                                                // arg2. On a mismatch the action fails before any
                                                // download.
                                                String check = ChecksumProvider.getInstance().GetSHA256hashFromString(arg1);
                                                if(!check.equalsIgnoreCase(arg2)){
                                                    flag = false;
                                                    logger.log(Level.INFO, "Download failed");
                                                    downloadErrorKey = "dc.server.patchmgmt.download_failed";
                                                    break;
                                                }
                                        case 12 : // download file
                                                // Here arg2 is the full destination file path,
                                                // unlike case 2, where it names a directory.
                                                DownloadStatus downloadStat = downloadFile(arg1,arg2);
                                                errorCode = downloadStat != null ? downloadStat.getStatus() : errorCode;
                                                if (downloadStat != null && errorCode== 0) {
                                                    logger.log(Level.INFO, "File Download Success: " + arg2.substring(arg2.lastIndexOf("/")+1,arg2.length()));
                                                } else {
                                                    downloadErrorArgs = downloadStat != null ? downloadStat.getErrorMessage() : downloadErrorArgs;
                                                    downloadErrorKey = downloadStat != null ? downloadStat.getErrorMessageKey() : "dc.server.patchmgmt.download_failed";
                                                    logger.log(Level.INFO, "Download Failed: " + arg2.substring(arg2.lastIndexOf("/")+1,arg2.length()));
                                                    flag = false;
                                                }
                                            break;
                                        case 8 : // delete file
                                                if(ApiFactory.getFileAccessAPI().isFileExists(arg1)) {
                                                        boolean success = ApiFactory.getFileAccessAPI().deleteFile(arg1);
                                                        if (!success) { 
                                                            flag = false;
                                                            downloadErrorKey = "dc.server.patchmgmt.deletion_failed"; 
                                                        }
                                                } else {
                                                    logger.log(Level.INFO, "Deletion skipped as file not found:: " + arg1.substring(arg1.lastIndexOf("\\")+1,arg1.length()));
                                                }
                                                break;
                                        case 3: // run command
                                            logger.log(Level.INFO, "Run Command execution in progress");
                                            // The executable must exist on disk. A path containing
                                            // a space is wrapped in quotes. The remaining
                                            // arguments come from the raw arg2 split on single
                                            // spaces, with placeholders filled in per token.
                                            if(!ApiFactory.getFileAccessAPI().isFileExists(arg1)) {
                                                logger.log(Level.INFO, "Execution failed as exe unavailable: " + arg1);
                                                downloadErrorKey = "dc.server.patchmgmt.exe_missing";
                                                flag = false;
                                                break;
                                            }
                                            String s1 = arg1;
                                            if(arg1.contains(" ")){
                                                    s1 = "\""+arg1+"\"";
                                            }
                                            List<String> cmdArgArr = new ArrayList();
                                            cmdArgArr.add(s1);
                                            cmdArgArr.addAll(Arrays.asList(cmdArg.split(" ")));

                                            for (int iterator2 = 0; iterator2 < cmdArgArr.size(); iterator2++) {
                                                    cmdArgArr.set(iterator2, downloadUtil.replacePlaceholder(cmdArgArr.get(iterator2), patchID, languageId));
                                            }

                                            executionProps = this.executeCmd(cmdArgArr);
                                            // executeCmd always fills exitValue, so this reads
                                            // true only for exit code 0.
                                            flag = (boolean) executionProps.get("exitValue");


                                            /* If a download command failed while a proxy is configured, run it again with the SYSTEM user proxy set */
                                            boolean isProxyConfigured = (DownloadManager.proxyType == 2)||(DownloadManager.proxyType == 4);
                                            // A failed command whose arguments contain "/download"
                                            // is run once more with the WinHTTP proxy taken from
                                            // the server's proxy settings. This happens only when
                                            // the proxy type is 2 or 4.
                                            if(cmdArgArr.toString().contains("/download") && flag==false && isProxyConfigured) {
                                                logger.log(Level.INFO,"Download failed, Retrying download action command with SYSTEM USER proxy..");
                                                flag = retryDownloadWithSystemUserProxy(patchID, cmdArgArr);
                                                if(flag) {
                                                    logger.log(Level.INFO,"Command execution successful with SYSTEM user proxy");
                                                }
                                                else {
                                                    logger.log(Level.INFO,"Command execution failed with SYSTEM USER proxy");
                                                } 
                                            }

                                            if(flag == false){
                                                logger.log(Level.INFO, "Command execution failed");
                                                // On failure, the log is parsed for an error code,
                                                // source URL and suffix. Three "@@@"-separated parts
                                                // select run_failed, any other count selects
                                                // run_failed_2, and an empty result selects
                                                // run_failed_old. The error code becomes 5024.
                                                downloadErrorArgs = copyAndParseOfficeLog(logFilePath, patchID, currDate, currTime);
                                                if(downloadErrorArgs.toString().split("@@@").length != 3){
                                                    downloadErrorKey = "dc.server.patchmgmt.run_failed_2";
                                                }
                                                else{
                                                    downloadErrorKey = "dc.server.patchmgmt.run_failed";
                                                }
                                                if(downloadErrorArgs.equals("")){
                                                    downloadErrorKey = "dc.server.patchmgmt.run_failed_old";
                                                }
                                                errorCode = 5024;
                                            }else{
                                                logger.log(Level.INFO, "Command execution successful");
                                                boolean status=false;
                                                // After a successful run, the log directory named by
                                                // a Logging/Path setting is deleted; a failed delete
                                                // is only logged.
                                                if(!logFilePath.isEmpty()){
                                                    if(ApiFactory.getFileAccessAPI().isFileExists(logFilePath)){
                                                        status = ApiFactory.getFileAccessAPI().deleteDirectory(logFilePath);
                                                        if(status){
                                                            logger.log(Level.INFO, logFilePath + " Deletion Success");
                                                        }
                                                        else{
                                                            logger.log(Level.INFO, logFilePath + " Deletion Failed");
                                                        }
                                                    }
                                                }
                                            }
                                        break;
                                        case 11 : // update languages in xml
                                            // Same Tag/Attribute=Value form as case 5.
                                            // updateLangInXML replaces the language or
                                            // proofing-tool entries instead of setting one
                                            // attribute.
                                            if(!ApiFactory.getFileAccessAPI().isFileExists(arg1)) {
                                                logger.log(Level.INFO,"Language updating failed as XML missing: " + arg1.substring(arg1.lastIndexOf("\\")+1,arg1.length()));
                                                downloadErrorKey = I18N.getMsg("dc.server.patchmgmt.file_missing", new Object[]{arg1.substring(arg1.lastIndexOf("\\")+1,arg1.length())});
                                                flag = false;
                                            } else {
                                                if(arg2.contains("Logging/Path=")){
                                                    logFilePath = arg2.split("Logging/Path=")[1];
                                                }
                                                updateLangInXML(arg1, arg2);
                                                logger.log(Level.INFO,arg1.substring(arg1.lastIndexOf("\\")+1,arg1.length()) + " Language/ProofingTool updated");
                                            }
                                    break;
                                }
                            } else {
                                // After a failed action only the delete actions are run, retrying once
                                switch(actionType) {
                                        // The retry waits three seconds. A second failure is only
                                        // logged and does not change the recorded status.
                                        case 6 :
                                                if(ApiFactory.getFileAccessAPI().isFileExists(arg1)) {
                                                    boolean success = ApiFactory.getFileAccessAPI().deleteDirectory(arg1);
                                                    if (!success) {
                                                        Thread.sleep(3000);
                                                        success = ApiFactory.getFileAccessAPI().deleteDirectory(arg1);
                                                        if (!success) {
                                                            logger.log(Level.SEVERE, "Deletion failed {0}", arg1);
                                                        }
                                                    }
                                                } else {
                                                    logger.log(Level.INFO, "Deletion skipped as directory not found: {0}", arg1);
                                                }
                                                break;
                                        case 8 :
                                                if(ApiFactory.getFileAccessAPI().isFileExists(arg1)) {
                                                    boolean success = ApiFactory.getFileAccessAPI().deleteFile(arg1);
                                                    if (!success) {
                                                        Thread.sleep(3000);
                                                        success = ApiFactory.getFileAccessAPI().deleteFile(arg1);
                                                        if (!success) {
                                                            logger.log(Level.SEVERE, "Deletion failed {0}", arg1);
                                                        }
                                                    }
                                                } else {
                                                    logger.log(Level.INFO, "Deletion skipped as file not found:: {0}", arg1);
                                                }
                                                break;
                                }
                                // Skipping the CONTINUEON check here means a failure already
                                // recorded cannot be undone by a later action.
                                continue;
                            }
                            if(continueOn==3) {
                                flag = true;
                            }
                    }
                    // On failure the status becomes failed (223, event 106) and the archive from
                    // the extract action is deleted when it exists. The in-progress marker is also
                    // cleared.
                    if(!flag){
                        storeStatus = STATUS_DLOAD_FAILED;
                        eventStatusId = 106;
                        historystatusId = 223;
                        historyStatus = "FAILED";
                        storeStatusId = 223;
                        historystatusId = 223;
                        eventStatusId = 106;
                        boolean status = false;
                        if(ApiFactory.getFileAccessAPI().isFileExists(patchFile)){
                            status = ApiFactory.getFileAccessAPI().deleteFile(patchFile);
                            if(!status){
                                logger.log(Level.INFO, "Deletion skipped");
                            }
                        }
                        logger.log(Level.WARNING, "download failed" + patchID);
                        downloadUtil.removePatchDownloadInprogress(patchID);
                    } 
                    if (storeStatusId == 221) {
                        downloadUtil.removePatchDownloadInprogress(patchID);
                        logger.log(Level.WARNING, "downloaded successfully" + patchID);
                    }
                    EPMPatchUtil epmPatchUtil = EPMPatchUtil.getInstance();     
                    // This method writes the store row and event itself, using the path and size
                    // set by the zip or store-path actions. The caller therefore skips its own
                    // write for such patches.
                    epmPatchUtil.storePathToDB(patchID, languageId, fileSize, webPathUrl, storeFilePath, storeStatus, storeStatusId, true, downloadErrorKey, downloadErrorArgs, errorCode, fromSW,userID, customerid); 
                    dcEventLogUtil.addEventToPatch(taskId, patchID, eventStatusId, downloadErrorKey, downloadErrorArgs, customerid);
                    
                    Long pmLocationId = EPMPatchUtil.getInstance().getPatchLocationId(patchID,languageId);
                    // historystatusId is the caller's value unless a failure set it to 223. A
                    // value of 222 adds a checksum map entry, with an empty checksum, for the
                    // resulting file. The return is true for 221 or 222, so every failure returns
                    // false.
                    if (historystatusId == 222) {
                        try {
                            binaryChecksumUtil.addOrUpdateBinaryCheckSumMapTable("CSToPatch","PMLOCATIONID",pmLocationId,webPathUrl, storeFilePath, fileSize, checkSumType, "");
                        } catch (BinaryChecksumException e) {
                            epmPatchUtil.storePathToDB(patchID, languageId, fileSize, webPathUrl, storeFilePath, STATUS_DLOAD_FAILED,  223, true, e.getMessage(), null, 5007, fromSW,userID, customerid) ;
                        }
                    }
                    return (historystatusId==222 || historystatusId==221) ? true : false;
                } catch(Exception ee) {
                    ee.printStackTrace();
                }
                return false;
        }
    /**
     * Retries a failed download command with the WinHTTP proxy set from the server's proxy
     * configuration. It stores a summary of the attempt as the DLOAD_STATUS_WITH_SYSTEM_USER_PROXY
     * patch parameter and returns true only when the retried command exits with 0.
     */
    public boolean retryDownloadWithSystemUserProxy(Long patchId, List<String> dloadCmdArgs) {
        boolean flag = false;
        boolean setProxyStatus = false;
        boolean resetStatus = false;
        boolean proxyAlreadySet = false;
        Properties proxyProps = new Properties();
        Properties executionProps = new Properties();
        Properties resultProps = new Properties();
        try{
            List<String> checkProxyCmd = Arrays.asList("netsh", "winhttp", "show", "proxy");
            try {
                executionProps = executeCmd(checkProxyCmd);
                String responseMsg = (String) executionProps.get("responseMsg");
                proxyAlreadySet = (boolean) executionProps.get("exitValue");
                // The retry goes ahead only when "netsh winhttp show proxy" succeeded and its
                // output contains "Direct". In every other case a proxy is taken as already set,
                // the command is not run again, and the method returns false.
                if(!proxyAlreadySet || responseMsg ==null || !responseMsg.contains("Direct")){
                    patchdownloadlogger.log(Level.INFO, "Proxy already defined, skipped to retrying download action command");
                    proxyAlreadySet = true;
                } else {
                    proxyProps = ApiFactoryProvider.getServerSettingsAPI().getProxyConfiguration();
                    String proxyHost = (String) proxyProps.get("proxyHost");
                    String proxyPort = (String) proxyProps.get("proxyPort");
                    // Without both host and port, nothing is set or run and the result stays
                    // false.
                    if(proxyHost != null && proxyPort != null){
                        List<String> setProxyCmd = Arrays.asList("netsh","winhttp","set","proxy", proxyHost+":"+proxyPort);
                            patchdownloadlogger.log(Level.INFO, "Setting SYSTEM_USER proxy...");
                        try {
                            executionProps = executeCmd(setProxyCmd);
                            setProxyStatus = (boolean) executionProps.get("exitValue");
                            if(setProxyStatus) {
                                try {
                                    // The crawler parameter is true only while the command runs
                                    // with the temporary proxy. The finally block sets it back to
                                    // false on every path.
                                    DBCrawlerSyncUtil.updateStaticCrawlerParam("setSystemUserProxyStatus", "true");
                                    executionProps = executeCmd(dloadCmdArgs);
                                    flag = (boolean) executionProps.get("exitValue");
                                } catch(Exception e) {
                                    flag = false;
                                    patchdownloadlogger.log(Level.SEVERE, "Exception during download After setting SYSTEM_USER proxy command execution: ", e);
                                }
                            } else {
                                patchdownloadlogger.log(Level.SEVERE, "Failed to set SYSTEM_USER proxy.");
                            }
                        } catch(Exception e) {
                            flag = false;
                            patchdownloadlogger.log(Level.SEVERE, "Exception while setting SYSTEM_USER proxy: ", e);
                        }
                        patchdownloadlogger.log(Level.INFO, "Resetting SYSTEM_USER proxy...");
                        try {
                            // The reset runs only when setting the proxy succeeded, because
                            // resetSystemUserProxy does nothing unless it receives "true".
                            executionProps = resetSystemUserProxy(String.valueOf(setProxyStatus));
                            resetStatus = (boolean) executionProps.get("exitValue");
                            if(resetStatus) {
                                patchdownloadlogger.log(Level.INFO, "Successfully reset back to the system user proxy");
                            } else {
                                patchdownloadlogger.log(Level.INFO, "Failed to reset the system user proxy");
                            }
                        } catch(Exception e) {
                            logger.log(Level.SEVERE, "Exception while resetting the SYSTEM user proxy: ", e);
                        }
                    }
                }
            } catch(Exception e) {
                logger.log(Level.SEVERE, "Exception while checking proxy settings: ", e);
                flag = false;
            }
        } catch(Exception e) {
            logger.log(Level.SEVERE, "Exception while retrying download action with SYSTEM user proxy: ", e);
            flag = false;
        } finally {
            DBCrawlerSyncUtil.updateStaticCrawlerParam("setSystemUserProxyStatus", "false");
        }
        // Summary of the four steps as "true"/"false" strings, saved in Properties.toString form
        // such as "{a=true, b=false}".
        resultProps.put(PatchConstants.SYSTEM_USER_PROXY_ALREADY_SET, String.valueOf(proxyAlreadySet));
        resultProps.put(PatchConstants.SET_PROXY_STATUS, String.valueOf(setProxyStatus));
        resultProps.put(PatchConstants.DLOAD_CMD_EXECUTION_STATUS, String.valueOf(flag));
        resultProps.put(PatchConstants.RESET_PROXY_STATUS, String.valueOf(resetStatus));
        PatchUtil.getInstance().setPatchDBParam(PatchConstants.DLOAD_STATUS_WITH_SYSTEM_USER_PROXY, resultProps.toString());
        return flag;
    }

    /**
     * Looks for the log that a failed command wrote to %SystemDrive%\Windows\Temp, named "<server
     * name>-<yyyyMMdd>-<HHmm>.log" after the time predependencyPatchActions started; a log begun
     * in another minute is not found. When both exist, the log is copied into logFilePath as
     * "<patchId>_office_log". The first line holding Attempt, ErrorCode and SourcePath is then
     * parsed into "ErrorCode:<code>.@@@<url>@@@<suffix>".
     */
    public String copyAndParseOfficeLog(String logFilePath, Long patchID, String currDate, String currTime) throws Exception {
        StringBuilder errorCodeAndSourcePath = new StringBuilder();
        String userName = ApiFactoryProvider.getUtilAccessAPI().getServerName();
        String driveLetter = System.getenv("SystemDrive");
        String sourceDrive = driveLetter + File.separator + "Windows" + File.separator + "Temp" + File.separator;
        String logFileName = userName+"-"+currDate+"-"+currTime+".log";
        String logDir = System.getProperty("server.home") + File.separator + "logs" + File.separator;

        // A log path outside the server's logs directory is only logged, and processing continues.
        if(!EPMPatchUtil.validateServerCanonicalPath(ApiFactoryProvider.getFileAccessAPI().getCanonicalPath(logFilePath), logDir)) {
            logger.log(Level.WARNING, "FilePath is out side the directory. File Path :" + logFilePath);
        }
        // A file name rejected by hasVulnerabilityInFileName returns a fixed message. The caller
        // splits it into one part and reports it with run_failed_2.
        if (FileUploadUtil.hasVulnerabilityInFileName(logFileName)) {
            logger.log(Level.WARNING, " Going to reject file copy : filename has vulnerability");
            return "Please contact support";
        }
        String sourcePath = sourceDrive + logFileName;
        String destPath = logFilePath + File.separator + String.valueOf(patchID)+"_office_log";
        File source = new File (sourcePath);
        File dest = new File (destPath);
        boolean copySuccess=false;
        try {
            logger.log(Level.SEVERE, "Started copying the log file from - ", sourcePath);
            if(ApiFactory.getFileAccessAPI().isFileExists(sourcePath) && ApiFactory.getFileAccessAPI().isFileExists(logFilePath)){
                Files.copy (source.toPath(), dest.toPath());
                if(ApiFactory.getFileAccessAPI().isFileExists(destPath)){
                    copySuccess = true;
                    logger.log(Level.SEVERE, logFilePath+"--Log folder copied successfully" );
                }
                else{
                    logger.log(Level.SEVERE, logFilePath+"--Log folder copy Failed");
                }
            }
            else{
                logger.log(Level.SEVERE, "Source or destination not exist , proceeding to parse the log file");
            }
        }
        catch (Exception e) {
            logger.log(Level.SEVERE,"Exception occurred during copying ", e);
            logger.log(Level.SEVERE, "Proceeding to parse the log file."); 
        }
        // The temp file is parsed unless the copy succeeded. In that case the copy is parsed,
        // after its path is checked against the server logs directory.
        File file = new File(sourcePath);
        if(copySuccess){
            String sourceCanonicalPath = ApiFactoryProvider.getUtilAccessAPI().getServerHome() + File.separator + "logs";
            if(!EPMPatchUtil.validateServerCanonicalPath(ApiFactoryProvider.getFileAccessAPI().getCanonicalPath(destPath), sourceCanonicalPath)) {
                throw new Exception("Filepath is outside of the target dir: "+sourcePath);
            }
            file = new File(destPath);
            sourcePath = destPath;
        }
        if(ApiFactory.getFileAccessAPI().isFileExists(sourcePath)){
            if(FileAccessUtil.isPathHasVulnerableChars(sourcePath) || !EPMPatchUtil.validateServerCanonicalPath(file.getCanonicalPath(), sourcePath)) {
                throw new Exception("Filepath is outside of the target dir: "+sourcePath);
            }
            logger.log(Level.SEVERE, "Parsing started for log file " + sourcePath);
            BufferedReader br = null;
            String line = null;
            // The log is read as UTF-16.
            br = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-16"));
            try {
            line = br.readLine();
            String[] splittedLineArray = null;
            while (line != null)
            {
                // Tokens are separated by whitespace. Only the first line holding all three
                // markers is used, because the loop breaks after it.
                splittedLineArray = line.split("\\s");
                if(line.contains("Attempt") && line.contains("ErrorCode") && line.contains("SourcePath")) {
                    for(int i=0;i<splittedLineArray.length;i++)
                    {
                        if (splittedLineArray[i].contains("ErrorCode")) {
                            String errorCode = "ErrorCode:";
                            // The token after the ErrorCode token loses its last character, so
                            // "ErrorCode: 123," yields "ErrorCode:123.@@@".
                            String value = splittedLineArray[i+1];
                            errorCodeAndSourcePath.append(errorCode).append(value,0,value.length()-1).append(".").append("@@@");
                        }
                        else if(splittedLineArray[i].contains("SourcePath"))
                        {  
                            String SourcePath = splittedLineArray[i];
                            // The SourcePath token is cut by 15 leading and 18 trailing
                            // characters. The rest is split below into a URL prefix and a suffix.
                            SourcePath = SourcePath.substring(15,SourcePath.length()-18);
                            int slashCount=0;
                            String url = "";
                            String domain = "";
                            int flag = 0;
                            for(int count=0;count<SourcePath.length();count++){
                                if(SourcePath.charAt(SourcePath.length()-1-count) == '.' && flag == 0){
                                    domain = SourcePath.substring(SourcePath.length()-1-count,SourcePath.length());
                                    flag = 1;
                                }
                                if(SourcePath.charAt(count)=='/'){ 
                                    slashCount++;
                                }
                                if (slashCount==3){
                                    url=url+SourcePath.substring(0, count);
                                    break;
                                }
                            }
                            errorCodeAndSourcePath.append(url).append("@@@").append(domain);
                        }
                    }
                    break;
                }
                line = br.readLine();
            }
            } finally {
                br.close();
            }
            logger.log(Level.SEVERE, "Parsing Ended for log file " + sourcePath);
        }
        // When nothing was parsed, the path of the log that was read, or would have been read, is
        // returned instead.
        if(errorCodeAndSourcePath.toString().isEmpty()){
            return sourcePath;
        }
        return errorCodeAndSourcePath.toString();
    }

    /**
     * A source starting with ".." is resolved against the parent of the working directory.
     * replaceFirst treats ".." as a regex, so it drops the first two characters. From working
     * directory C:\app\bin, "..\lib\x.zip" becomes "C:\app" + "\lib\x.zip".
     * CompressUtil.extractFromArchive does the extraction, and its result is returned.
     */
    public boolean extractZipFile(String sourceEXE,String destEXE) {
        CompressUtil compressUtil = new CompressUtil();
        if(sourceEXE.startsWith("..")){
            String path="";
            try{
                File f = new File(".");
                path = f.getCanonicalPath();
                File f1 = new File(path);
                path = f1.getParent(); 
                sourceEXE = sourceEXE.replaceFirst("..", "");
                path = path + sourceEXE;
            }
            catch(Exception e){
                logger.log(Level.WARNING,"Exception while finding working directory",e);
            }
            sourceEXE=path;
        }
        boolean unzipStatus=compressUtil.extractFromArchive(sourceEXE, destEXE);
        if (unzipStatus) {
            logger.log(Level.INFO, "File extracted successfully");
            return true;
        }
        else{
            logger.log(Level.INFO, "File was not extracted successfully");
        }
        return false;
    }

    public DownloadStatus downloadXML(String sourceURL, String destURL) {
        String xmlFile = sourceURL.substring(sourceURL.lastIndexOf("/")+1, sourceURL.length());
        DownloadStatus downloadStatus = null;
        try {
            downloadStatus = new DownloadUtil().downloadFile(sourceURL, destURL + File.separator + xmlFile, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return downloadStatus;
    }

    /**
     * Saves to the exact path given and returns the transfer status, or null on an exception. It
     * uses the downloadUtil field, so the instance must come from the Properties constructor.
     */
    public DownloadStatus downloadFile(String sourceURL, String destURL) {
        PatchConfigUtil patchConfigUtil = new PatchConfigUtil();
        DownloadStatus downloadStatus = null;
        try {
            downloadStatus = downloadUtil.downloadFile(sourceURL, destURL, null);
            logger.log(Level.INFO, "File downloaded from "+ sourceURL + "to "+destURL);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return downloadStatus;
    }

    /**
     * change has the form Tag/Attribute=Value and is split at the last '=' and then the last '/'.
     * "Logging/Path=C:\logs" sets the Path attribute of the first Logging element to "C:\logs" and
     * writes the document back to the same file. A missing element or attribute throws, and that
     * is only printed.
     */
    public void updateXML(String xmlPath, String change) {
        try {
            String value = change.substring(change.lastIndexOf("=")+1, change.length());
            change = change.substring(0, change.lastIndexOf("="));
            String tag = change.substring(0, change.lastIndexOf("/"));
            String attribute = change.substring(change.lastIndexOf("/")+1, change.length());

            DocumentBuilder docBuilder = XMLUtils.getDocumentBuilderInstance();
            Document doc = docBuilder.parse(xmlPath);
            Node tagNode = doc.getElementsByTagName(tag).item(0);
            NamedNodeMap attr = tagNode.getAttributes();
            Node nodeAttr = attr.getNamedItem(attribute);
            nodeAttr.setTextContent(value);

            Transformer transformer = XMLUtils.getTransformerInstance();
            DOMSource source = new DOMSource(doc);
            StreamResult result = new StreamResult(new File(xmlPath));
            transformer.transform(source, result);
        } catch(Exception ee) {
            ee.printStackTrace();
        }
    }
    
     /**
      * Rewrites the language list of an XML configuration file. The language ids come from
      * getO365CTRLang, or from the network's languages when that list is empty. A value of
      * "ProofingTools" targets the second Product element instead, fills it from the proofing-tool
      * ids, and returns without changes when there are none.
      */
     public void updateLangInXML(String xmlPath, String change) throws DataAccessException {
        PatchUtil patchUtil = PatchUtil.getInstance();
        OfficeCTRUtil officeCTRUtil = OfficeCTRUtil.getInstance();
        ArrayList customLangIDArray = officeCTRUtil.getO365CTRLang();
        ArrayList customProofingToolIDArray = officeCTRUtil.getO365CTRProofingTools();
        String proofingTools = "ProofingTools";
        if(customLangIDArray.isEmpty() || customLangIDArray.size() == 0){
            customLangIDArray = patchUtil.getLanguagesInNetwork();
        }
        try {
            String value = change.substring(change.lastIndexOf("=")+1, change.length());
            change = change.substring(0, change.lastIndexOf("="));
            String tag = change.substring(0, change.lastIndexOf("/"));
            String attribute = change.substring(change.lastIndexOf("/")+1, change.length());
            DocumentBuilder documentBuilder = XMLUtils.getDocumentBuilderInstance();
            Document doc = documentBuilder.parse(xmlPath);
            Node tagNode = doc.getElementsByTagName(tag).item(0);
            NamedNodeMap attr = tagNode.getAttributes();
            Node nodeAttr = attr.getNamedItem(attribute);
            Node product = doc.getElementsByTagName("Product").item(0);
            String[] officeAbbrev = PatchAPIFactoryProvider.getOfficeCTRSettingsAPI().langIdToO365Lang(customLangIDArray);
            
            if(value.equals(proofingTools) && (customProofingToolIDArray==null || customProofingToolIDArray.isEmpty())){
                return;
            }
            // When the second Product is missing or has no children, a new Product whose attribute
            // is set to ProofingTools is appended to the first Add element. The replacement below
            // then has a target.
            if(value.equals(proofingTools) && (doc.getElementsByTagName("Product").item(1) == null || !(doc.getElementsByTagName("Product").item(1).hasChildNodes()))){
                Node add = doc.getElementsByTagName("Add").item(0);
                Element proofingToolElement = doc.createElement("Product");
                add.appendChild(proofingToolElement);
                proofingToolElement.setAttribute(attribute,proofingTools);
            }
            if(value.equals(proofingTools)){
                product = doc.getElementsByTagName("Product").item(1);
                officeAbbrev = PatchAPIFactoryProvider.getOfficeCTRSettingsAPI().proofingToolIdToO365Lang(customProofingToolIDArray);
            }
            if(product.hasChildNodes()){
                NodeList productList = product.getChildNodes();
                // Always removes item 0, because the NodeList is live and shrinks with each
                // removal.
                while (productList.getLength()>0) {
                    Node node =  productList.item(0);
                    product.removeChild(node);
                }
            }
            // One Language element per code, carrying the attribute named in change. With
            // "Product/ID=en" each new element gets an ID attribute holding one converted language
            // code.
            for (int iter=0;iter<officeAbbrev.length;iter++) {
                Element langElement = doc.createElement("Language");
                product.appendChild(langElement);
                langElement.setAttribute(attribute,officeAbbrev[iter]);
            }
            Transformer transformer = XMLUtils.getTransformerInstance();
            // Written back as indented UTF-8. Any exception is printed and logged only.
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            DOMSource source = new DOMSource(doc);
            StreamResult result = new StreamResult(new File(xmlPath));
            transformer.transform(source, result);
        } catch(Exception ex) {
            ex.printStackTrace();
            logger.log(Level.WARNING,"Error while updating languages/proofing tools in download xml with this exception: "+ex);
        }
    }

    /**
     * Runs a program through Commons Exec: the first list element is the executable, and the rest
     * become arguments. Returns Properties with exitValue, a Boolean true only for exit code 0,
     * and responseMsg, the captured output.
     */
    public Properties executeCmd(List<String> cmdArgArr) {
        String[] cmd = cmdArgArr.toArray(new String[0]);
        logger.log(Level.INFO, "executeCmd(): cmd: {0}", cmd);
        int exitValue = -1;
        CommandLine commandLine = null;
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // A five-minute watchdog (300000 ms) is attached only when the command line contains
        // "/extract"; other commands run without this time limit.
        ExecuteWatchdog watchdog = new ExecuteWatchdog(300000);
        Properties executionProps = new Properties();
        try {
            DefaultExecutor defaultExecutor = new DefaultExecutor();
            commandLine = new CommandLine(cmd[0]);
            for (int cmdArrIdx = 1; cmdArrIdx < cmd.length; cmdArrIdx++) {
                commandLine.addArgument(cmd[cmdArrIdx]);
            }
            if(commandLine.toString().contains("/extract")){
                defaultExecutor.setWatchdog(watchdog);
            }
            // A PumpStreamHandler given one stream collects both standard output and standard
            // error into outputStream.
            PumpStreamHandler streamHandler = new PumpStreamHandler(outputStream);
            defaultExecutor.setStreamHandler(streamHandler);
            logger.log(Level.INFO, "Command to be executed is " + commandLine);
            exitValue = defaultExecutor.execute(commandLine);
            if(exitValue != 0) {
                patchdownloadlogger.log(Level.INFO,"Execute Command failed with exitValue : {0}, Command : {1}",new Object[]{exitValue, commandLine});
            }
        } catch (ExecuteException e) {
            if (watchdog.killedProcess()) {
                logger.log(Level.SEVERE, "Command execution failed: Timeout occurred. Process was terminated.");
                return executionProps;
            }
            logger.log(Level.SEVERE, "Command execution failed: ", e);
            return executionProps;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while executing ping request", e);
            return executionProps;
        } finally {
            logger.log(Level.INFO,"Exit Value for the Command {0} is {1} :: Execution Response :- {2}",new Object[]{commandLine, exitValue, outputStream.toString()});
            // The finally block runs before the early returns above and fills the same Properties
            // they return. Every caller therefore finds exitValue and responseMsg, and -1 becomes
            // false.
            executionProps.put("exitValue", (Boolean) (exitValue == 0 ? true : false));
            executionProps.put("responseMsg", outputStream.toString());
        }
        return executionProps;
    }


    /**
     * Adds every file under dirObj to out, recursing into subdirectories. Entry names drop
     * parentDir's absolute path and the following backslash, so with parentDir C:\store\p,
     * C:\store\p\sub\a.txt becomes "sub\a.txt". A file resolving outside the storedir parameter
     * throws; the exception is caught and printed here and ends this directory's loop.
     */
    public void zipWithSubDirectories(File dirObj, ZipOutputStream out, File parentDir) throws IOException {    
        byte[] data = new byte[2048];
        File[] files = dirObj.listFiles();
        String defaultStorePath = SyMUtil.getSyMParameter("storedir");
        try {
                if(files != null){
                for (File file: files) {
                    if(!EPMPatchUtil.validateServerCanonicalPath(file.getCanonicalPath(), defaultStorePath)) {
                        throw new Exception("Filepath is outside of the target dir : "+file.getCanonicalPath());
                    }
                    if (file.isDirectory()) {
                        zipWithSubDirectories(file,out,parentDir);
                    }
                    else {
                        FileInputStream fi = null;
                        BufferedInputStream origin = null;

                        try {
                            fi = new FileInputStream(file);
                            String name = file.getAbsolutePath().replace(parentDir.getAbsolutePath()+"\\", "");
                            ZipEntry entry = new ZipEntry(name);
                            out.putNextEntry(entry);
                            origin = new BufferedInputStream(fi, 2048);
                            int count;
                            // Copies in 2048-byte chunks. An error on one file is printed, its
                            // streams are closed, and the loop moves on to the next file.
                            while((count = origin.read(data, 0, 2048)) != -1) {
                                out.write(data, 0, count);
                            }
                        }

                        catch(Exception e) {
                            e.printStackTrace();
                        }
                        finally {
                            if(origin != null)
                                origin.close();
                            if(fi != null)
                                fi.close();
                        }
                    }
                }
            }
        }
        catch (Exception ee) {
            ee.printStackTrace();
        }
        finally {
            // Each call flushes and closes the current entry on exit, including the recursive
            // ones. The caller closes the stream itself.
            out.flush();
                out.closeEntry();
        }
    }

        /**
         * Builds the request for one patch language: URL, store path, file name
         * "<patchId>-<patchName>", validation flag, checksum and, where allowed, a last-modified
         * value. For patch 123 named "a.msu" the file is storeDir\123-a.msu. Returns an empty set
         * when there is no URL or on any exception.
         */
        private Properties getDownloadProps(Long patchID, Integer languageId) {
            Properties downloadProps = new Properties();
            try {
                int proxyType = DownloadManager.getInstance().proxyType;
                boolean isHowToURLLinked = false;
                boolean isUploadedPatch = false;
                Long pmLocationID=EPMPatchUtil.getInstance().getPatchLocationId(patchID, languageId);
                new PatchUploadUtil();
                String howToURLLinked=PatchUploadUtil.isHowToURLLinkedForPatch(pmLocationID);
                if (howToURLLinked != null) {
                    isHowToURLLinked = true;
                }
                isUploadedPatch = PatchUploadUtil.isUploadedPatch(patchID, languageId);
                    
                String downloadPath = downloadUtil.getDownloadFileUrl(patchID, languageId, true);
                if(downloadPath != null) {
                    String patchName = epmPatchUtil.getDownloadPatchName(patchID, languageId);
                    String fileName = patchID + "-" + patchName;
                    Criteria cri = downloadUtil.getPatchStoreCriteria(patchID, languageId);
                    String location = PatchDownloadUtils.getInstance().getPatchStoreLocation(cri);
                    String storeFilePath = storeDir + File.separator + fileName;
                    
                    // When the store already records this patch under another file name, that old
                    // file is deleted and added to the deleted patches. Only the current binary
                    // name then stays in the store.
                    if(location != null) {
                    	File file = new File(location);
                        String oldFileName = file.getName();
                        String oldFilePath = storeDir + File.separator + oldFileName;
                        if(!oldFilePath.equals(storeFilePath)){
                            ApiFactory.getFileAccessAPI().deleteFile(oldFilePath);
                            EPMPatchUtil.getInstance().addOrUpdateDeletedPatches(oldFileName);
                        }
		    }
		    // Checksum checking stays on unless the checksum-enabled parameter equals "false" in
		    // any case; a missing parameter leaves it on.
		    String serverCheckSum = SyMUtil.getSyMParameter("checksum-enabled");
		    boolean checksumEnabled = true;
		    if (serverCheckSum != null && serverCheckSum.equalsIgnoreCase("false")) {
		        checksumEnabled = false;
		    }
                    downloadProps.put("checksumEnabled", checksumEnabled);
		    int isValRequired = downloadUtil.isValidationRequiredForPatch(patchID, languageId);
			String DBCheckSum = "";
			String checkSumType = "";
			downloadProps.put("isValRequired", isValRequired);
                    // The stored checksum and type are loaded only when validation is required and
                    // the proxy type is not 3. Otherwise both stay empty, which turns off the
                    // checksum comparison in startDownloadOfPatches.
                    if (isValRequired == 1 && proxyType != 3) {
                        HashMap<String,String> checksum = epmPatchUtil.getCheckSumAndTypeFromPMPatchLocationExtn(patchID, languageId);  
                        if (checksum.containsKey("CHECKSUM") && checksum.get("CHECKSUM") != null) {
                            DBCheckSum = checksum.get("CHECKSUM");
                        }
                        if (checksum.containsKey("CHECKSUM_TYPE") && checksum.get("CHECKSUM_TYPE") != null) {
                            checkSumType = checksum.get("CHECKSUM_TYPE");
                        }
                    }
		    downloadProps.put("DBCheckSum", DBCheckSum);
		    downloadProps.put("DBCheckSumType", checkSumType);
                    // A last-modified value is added, and later sent as If-Modified-Since, only
                    // under these conditions: no forced redownload is asked for, validation is not
                    // required, the proxy type is not 3, and the patch has no how-to URL and was
                    // not uploaded.
                    if(!"true".equalsIgnoreCase(downloadAgain) && isValRequired == 0 && proxyType != 3 && !isHowToURLLinked && !isUploadedPatch){
                		String lastModifiedTime = downloadUtil.getLastModifiedTime(patchID, languageId);
                		if(lastModifiedTime != null ){
                    		logger.log(Level.INFO, "File ::" + fileName + "download with lastModifiedTime is ::" + lastModifiedTime);
                    		downloadProps.put("lastModifiedTime",lastModifiedTime);
                		}
			}
                    downloadProps.put("patchId",patchID);
        			downloadProps.put("languageId", languageId);
        			downloadProps.put("fileName", fileName);
        			downloadProps.put("downloadPath", downloadPath);
        			downloadProps.put("storeFilePath", storeFilePath);
        			downloadProps.put("patchName", patchName);
			}
        	} catch(Exception ee) {
        		ee.printStackTrace();
        	}
		return downloadProps;
	}

	/**
	 * Fetches downloadPath to storeFilePath, adding If-Modified-Since when a last-modified value
	 * is present. Each whitespace character in the URL becomes %20, so "a b" becomes "a%20b".
	 * Returns null on an exception, which the caller records as a failure.
	 */
	private DownloadStatus startDownloadOfBinary(Properties dloadProps) {
		DownloadStatus downloadStatus = null;
		try {
			PatchConfigUtil patchConfigUtil = new PatchConfigUtil();
			String downloadPath = (String)dloadProps.get("downloadPath");
			String storeFilePath = (String)dloadProps.get("storeFilePath");
			Properties headers = new Properties();
			String lastModifiedTime = (String)dloadProps.get("lastModifiedTime");
			if(lastModifiedTime != null && !lastModifiedTime.equals("")) {
				headers.put("If-Modified-Since", lastModifiedTime);
			    logger.log(Level.INFO, "Setting If-Modified-Since While downloading for ::"+storeFilePath);
			}
			if (downloadPath.contains(" ")) {
			    downloadPath = downloadPath.replaceAll("\\s", "%20");
                        }
			downloadStatus = new DownloadUtil().downloadFile(downloadPath, storeFilePath, headers);
		} catch (Exception ee) {
			ee.printStackTrace();
		}
		return downloadStatus;
	}

    /*
     * To process Download status and prepare the properties For the corresponding progress provided.
     */
    public Properties processDloadStatus(DownloadStatus dloadStatus, Properties downloadReqProps, boolean isPatch) {
        // Turns a DownloadStatus into the keys errorKey, errorArgs, downloadErrorKey,
        // downloadErrorArgs, status and lastModifiedTime, and settles the files in the store. A
        // file named "Rename-<fileName>" is restored or removed depending on the outcome. A name
        // rejected by hasVulnerabilityInFileName, or a path outside storeDir, returns an empty
        // set, which the caller treats as a failure.
        Properties downloadedStatus = new Properties();
        Long patchId = null;
       	try {
            if(isPatch){
                patchId = (Long)downloadReqProps.get("patchId"); 
            }
            Integer languageId = (Integer)downloadReqProps.get("languageId");
			String fileName = (String)downloadReqProps.get("fileName");
			String storeFilePath = (String) downloadReqProps.get("storeFilePath");
			String renamedFilePath = storeDir + File.separator +"Rename-" + fileName;
			try {
                if (FileUploadUtil.hasVulnerabilityInFileName(fileName) || !EPMPatchUtil.validateServerCanonicalPath(ApiFactoryProvider.getFileAccessAPI().getCanonicalPath(storeFilePath), storeDir)) {
                        logger.log(Level.INFO, "FileName and storeFile verification failed "+fileName +" , " + storeFilePath);
                        return downloadedStatus;
                    } 
            } catch(Exception ex){
                logger.log(Level.WARNING,"Exception while verifying filename  " + ex);
            }
			File storeFile = new File(storeFilePath);
			File renamedFile = new File(renamedFilePath);
                	int status = dloadStatus.getStatus();
                	String lastModifiedTime = dloadStatus.getLastModifiedTime();
                	if(lastModifiedTime != null) {
                    	    downloadedStatus.put("lastModifiedTime", lastModifiedTime);
                	}
			String errorKey = dloadStatus.getErrorMessageKey();
			Object errorArgs = dloadStatus.getErrorMessageArgs();
			String downloadErrorKey = dloadStatus.getErrorMessageKey();
			Object downloadErrorArgs = dloadStatus.getErrorMessageArgs();	
			// Not modified: an existing Rename- file is moved back to the store path when the
			// store file is missing, or deleted when the store file exists. Patches then get the
			// already-available keys.
			if (status == 10010) {
		    if (renamedFile.exists()) {  					
                        if (storeFile.exists()) {
                            renamedFile.delete();
                            logger.log(Level.INFO, "Deleted Renamed File " + renamedFile);  
                        } else {
                            renamedFile.renameTo(storeFile);
                            logger.log(Level.INFO,"Renamed " + renamedFile +" to actula file" + storeFile );  
                        }
                    }
									if(isPatch) {
										errorKey = "desktopcentral.server.patch.patch_already_available";
                						errorArgs = patchId;
                						downloadErrorKey = "desktopcentral.server.patchmgmt.patch_already_available";
                						downloadErrorArgs = null;
									}
								} else if (status == 0) {
                                                                    // For status 0, an RHUI_SUB_SKIP_DLOAD key puts the
                                                                    // status's error message in as the key. Other patch
                                                                    // downloads get the already-available keys, which
                                                                    // startDownloadOfPatches replaces with its own
                                                                    // success or failure keys.
                                                                    if("RHUI_SUB_SKIP_DLOAD".equals(dloadStatus.getErrorMessageKey())){
                                                                        errorKey = dloadStatus.getErrorMessage();
                                                                        errorArgs = patchId;
									downloadErrorKey = dloadStatus.getErrorMessage();
									downloadErrorArgs = null;
                                                                    } else if(isPatch) {
										errorKey = "desktopcentral.server.patch.patch_already_available";
                                                                                errorArgs = patchId;
										downloadErrorKey = "desktopcentral.server.patchmgmt.patch_already_available";
										downloadErrorArgs = null;
									}
								} else {
									// On failure without validation, an existing Rename- file
									// replaces the store file. Otherwise, a store file whose
									// checksum matches the stored one turns the status into 0, so
									// for example a status 500 with a matching file is handled as
									// a success. Without a match the store file is deleted, and
									// for patches its saved modified time is deleted too.
									Integer isValRequired = (Integer) downloadReqProps.get("isValRequired");
									if(isValRequired == 0 && renamedFile.exists()) {
						            logger.log(Level.INFO, "Download failed for :: "+fileName);  				             	
				                    if (storeFile.exists()) {
				                        ApiFactory.getFileAccessAPI().deleteFile(storeFilePath);
				                        logger.log(Level.INFO, "File ::"+fileName + " got deleted from store as exception occured");
				                    }
				                    renamedFile.renameTo(storeFile);
				                    logger.log(Level.INFO, "Renamed renamed file to original file");
				                 } else {
			                        String DBCheckSum = (String)downloadReqProps.get("DBCheckSum");
			                        String checkSumType = (String)downloadReqProps.get("DBCheckSumType");
			                        boolean isCheckSumValid = false;
			                        try {
			                	    if (storeFile.exists()) {
			                	    	isCheckSumValid =  ChecksumProvider.getInstance().ValidateFileCheckSum(storeFilePath, DBCheckSum,checkSumType);
			                	    }
			                	} catch(Exception ex) {
			                		logger.log(Level.INFO, ex.getMessage());
			                	}
			                	if (isCheckSumValid) {			                
			                		status = 0;
			                		logger.log(Level.INFO, "file's checksum is matched with DB checksum, so changing the download status as SUCCESS");			                	
			                	} else {    
                        logger.log(Level.INFO, "Deleting file :: " + fileName + " from patch store as exception occured during download");
                        ApiFactory.getFileAccessAPI().deleteFile(storeFilePath);
                        logger.log(Level.INFO, "Deleted file :: " + fileName + " from patch store as exception occured during download"); 
			                		if(isPatch){ 
									                                 CleanupUtil.getInstance().deleteBinaryModifiedTime(patchId, languageId);
																	}
                        }
                  }
                        }
			// Null values are left out because Properties, being a Hashtable, rejects null.
			if(errorKey != null) {
                downloadedStatus.put("errorKey", errorKey);
            	}
            	if(errorArgs != null) {
                    downloadedStatus.put("errorArgs", errorArgs);
		}
		if(downloadErrorKey != null) {
                    downloadedStatus.put("downloadErrorKey", downloadErrorKey);
		}
            	if(downloadErrorArgs != null) {
                    downloadedStatus.put("downloadErrorArgs", downloadErrorArgs);
		}
            	downloadedStatus.put("status", status);
                // Any Rename- file still present at this point is deleted.
                if(renamedFile.exists()) {
                    renamedFile.delete();
                    logger.log(Level.INFO,"Deleted Renamed File " + renamedFile +" as download is success" );
                }
                return downloadedStatus;
            } catch (Exception ee) {
			ee.printStackTrace();
                        return downloadedStatus;
		}

	}


  /**
   * Looks for the patch id as a string ("123" for 123L) in the cached AV_PATCHES_LIST. Without a
   * cached list it checks PMPatchType for a row with TYPE 4. Any exception gives false.
   */
  private boolean isAVPatch(Long patchID) {   
    boolean isAVPatch = false;
    try {
      List<String> avPtchesListObj = CacheAccess.getListImpl().StaticCache.key("AV_PATCHES_LIST").get();
      if (avPtchesListObj != null) {
        ArrayList<String>  avPtchesList = (ArrayList<String>) avPtchesListObj;
        String patchIDStr = String.valueOf(patchID);
        if (avPtchesList.contains(patchIDStr)) {
          isAVPatch = true;
        }
      } else {
        Criteria criteria = new Criteria(Column.getColumn("PMPatchType", "PATCHID"), patchID, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("PMPatchType", "TYPE"), 4, QueryConstants.EQUAL));
        DataObject resultDO = DataAccess.get("PMPatchType", criteria);
        if (!resultDO.isEmpty()) {
          isAVPatch = true;
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return isAVPatch;
  }
  
    /**
     * Runs "netsh winhttp reset proxy" only when setProxyStatus is "true" in any case; otherwise
     * no command runs and the returned Properties is empty. After a run it holds executeCmd's
     * exitValue and responseMsg.
     */
    public Properties resetSystemUserProxy(String setProxyStatus){

        Properties executionProps = new Properties();
        boolean resetStatus = false;
        try{
            List<String> resetProxyCmd = Arrays.asList("netsh", "winhttp", "reset", "proxy");
                if(setProxyStatus != null && setProxyStatus.equalsIgnoreCase("true")) {
                    executionProps = executeCmd(resetProxyCmd);
                    resetStatus = (boolean) executionProps.get("exitValue");
                    if(resetStatus) {
                        patchdownloadlogger.log(Level.INFO, "Successfully reset back to the system user proxy");
                    } else {
                        patchdownloadlogger.log(Level.INFO, "Failed to reset the system user proxy");
                    }
                }
        } catch(Exception e) {
            logger.log(Level.INFO,"Error while performing reset system user proxy",e);
        }
        return executionProps;
    }

}
