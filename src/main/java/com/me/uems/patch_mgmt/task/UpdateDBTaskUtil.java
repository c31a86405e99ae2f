/*
 * Groups helper calls used around the patch database update task: showing or hiding the
 * sync-result banners through MessageProvider, forwarding task status details, posting task
 * notices to the message board, refreshing direct-download fields in the GlobalMetaData table, and
 * checking a file's checksum. showSyncFailedMsg, showCISSyncFailedMsg and updateTaskDetails do
 * nothing when CustomerInfoUtil reports SAS. The banner methods work as a pair: hideSyncFailedMsg
 * clears every banner that showSyncFailedMsg can raise, so hiding before showing leaves one of
 * them visible.
 */
package com.me.uems.patch_mgmt.task;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.crawler.DBCrawlerSyncUtil;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.message.MessageUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.task.DeviceMgmtTaskUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.message.MessageProvider;

import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UpdateDBTaskUtil {

	/**
	 * Public and static so the static handleForDirectDownload can log through it as well as the
	 * instance methods.
	 */
	public static final Logger logger = Logger.getLogger("PatchManagementLogger");
    /**
     * Separate logger used only by validateChecksum.
     */
    private static final Logger crsLogger = Logger.getLogger("CRSLogger");

    /**
     * Returns a new object on every call; the class keeps no instance state, so separate instances
     * behave alike.
     */
    public static UpdateDBTaskUtil getInstance() {
        return new UpdateDBTaskUtil();
    }

    /**
     * Hides all seven sync-result banners regardless of SAS mode, including the PATCH_DB_SYNC_NOW
     * fallback that showSyncFailedMsg raises when no failure flag is set.
     */
    public void hideSyncFailedMsg() {
        MessageProvider.getInstance().hideMessage("PATCH_DB_SYNC_DOWNLOAD_FAILED");
        MessageProvider.getInstance().hideMessage("PATCH_DB_SYNC_NOW");
        MessageProvider.getInstance().hideMessage("PATCH_DB_SQL_DUMB_FAILED");
        MessageProvider.getInstance().hideMessage("PATCH_DB_SQL_SYNC_FAILED");
        MessageProvider.getInstance().hideMessage("PATCH_DB_ZIP_SYNC_FAILED");
        MessageProvider.getInstance().hideMessage("SYNC_FAILED_BY_SPACE");
        MessageProvider.getInstance().hideMessage("PATCH_DB_SYNC_CHECKSUM_MISMATCH");
    }

    /**
     * Reads the failure flags recorded by the crawler sync and the disk-space SyM parameter, then
     * unhides one banner, chosen by the first matching condition in this chain. The file and URL
     * flags count when non-null and non-empty, the dump and disk-space flags only when equal to
     * "true" ignoring case. Example: with SQL_DOWNLOAD_FAILED_FILE set and
     * SYNC_FAILED_BY_DISK_SPACE "true", only PATCH_DB_SQL_SYNC_FAILED appears; with nothing set,
     * PATCH_DB_SYNC_NOW appears. It hides nothing itself.
     */
    public void showSyncFailedMsg() {
        if (!CustomerInfoUtil.isSAS()) {
            String downlodError = DBCrawlerSyncUtil.getStaticCrawlerParam("DOWNLOAD_FAILED_CRS_URL");
            String diskSpaceError = SyMUtil.getSyMParameter("SYNC_FAILED_BY_DISK_SPACE");
            String sqlDownloadFailed = DBCrawlerSyncUtil.getStaticCrawlerParam("SQL_DOWNLOAD_FAILED_FILE");
            String zipDownloadFailed = DBCrawlerSyncUtil.getStaticCrawlerParam("ZIP_DOWNLOAD_FAILED_FILE");
            String sqlDumbFailed = DBCrawlerSyncUtil.getStaticCrawlerParam("SQL_DUMB_FAILED");
            String checksumMismatch = DBCrawlerSyncUtil.getStaticCrawlerParam("CHECKSUM_MISMATCH_CRS_URL");
            // A checksum mismatch outranks every other failure because it is tested first.
            if (checksumMismatch != null && !checksumMismatch.isEmpty()) {
                MessageProvider.getInstance().unhideMessage("PATCH_DB_SYNC_CHECKSUM_MISMATCH");
            }
            else if (sqlDownloadFailed != null && !sqlDownloadFailed.equalsIgnoreCase("")) {
                MessageProvider.getInstance().unhideMessage("PATCH_DB_SQL_SYNC_FAILED");
            } else if (zipDownloadFailed != null && !zipDownloadFailed.equalsIgnoreCase("")) {
                MessageProvider.getInstance().unhideMessage("PATCH_DB_ZIP_SYNC_FAILED");
            } else if ("true".equalsIgnoreCase(sqlDumbFailed)) {
                MessageProvider.getInstance().unhideMessage("PATCH_DB_SQL_DUMB_FAILED");
            } else if (downlodError != null && !downlodError.equalsIgnoreCase("")) {
                MessageProvider.getInstance().unhideMessage("PATCH_DB_SYNC_DOWNLOAD_FAILED");
            } else if (diskSpaceError != null && diskSpaceError.equalsIgnoreCase("true")) {
                MessageProvider.getInstance().unhideMessage("SYNC_FAILED_BY_SPACE");
            } else {
                MessageProvider.getInstance().unhideMessage("PATCH_DB_SYNC_NOW");
            }
        }
    }

    /**
     * Forwards the task Properties to DeviceMgmtTaskUtil; skipped entirely under SAS, and any
     * exception is logged at INFO and swallowed so the caller continues.
     */
    public void updateTaskDetails(Long taskId, Properties prop) {
        if (CustomerInfoUtil.isSAS) {
            return;
        }
        try {
            DeviceMgmtTaskUtil.getInstance().updateTaskDetails(taskId, prop);
        } catch (Exception ex1) {
            logger.log(java.util.logging.Level.INFO, "Error occured ", ex1);
        }
    }
    
    /**
     * Unlike showSyncFailedMsg there is no fallback: if the CIS flag is not "true", no banner
     * changes.
     */
    public void showCISSyncFailedMsg(){
        if (!CustomerInfoUtil.isSAS()) {
            String cisDBSyncFailed = DBCrawlerSyncUtil.getStaticCrawlerParam("CIS_DB_SYNC_FAILED");
            if("true".equalsIgnoreCase(cisDBSyncFailed)) {
                MessageProvider.getInstance().unhideMessage("CIS_DB_SYNC_FAILED");
            }
        }

    }

    /**
     * Builds task-detail Properties with STATUS, REMARKS and userName, plus COMPLETIONTIME as
     * current epoch millis only when setCompletionTime is true.
     */
    public Properties getUpdateDetailsProp(Boolean isScan, String status, boolean setCompletionTime, String remarks, String userName) {
        Properties prop = new Properties();
        // A scan task reported as COMPLETED is stored as RUNNING; e.g. isScan=true with status
        // "COMPLETED" gives STATUS "RUNNING", while isScan false or null keeps "COMPLETED".
        if (isScan != null && isScan && status.equals("COMPLETED")) {
            status = "RUNNING";
        }
        if (setCompletionTime) {
            prop.put("COMPLETIONTIME", new Long(System.currentTimeMillis()));
        }
        prop.setProperty("STATUS", status);
        prop.put("REMARKS", remarks);
        // A null user is recorded as DC-SYSTEM-USER.
        if (userName == null) {
            userName = "DC-SYSTEM-USER";
        }
        prop.put("userName", userName);
        return prop;
    }

    /**
     * Posts the task ID to the message board tagged with taskType UpdateDB and the given callback
     * name.
     */
    public void sendToMessageBoard(Long taskId, String callBackFN) {
        Properties prop = new Properties();
        prop.put("taskType", "UpdateDB");
        prop.put("callBackFN", callBackFN);
        new MessageUtil().sendToMessageBoard(taskId, prop);
    }

    /**
     * Reads all GlobalMetaData rows and, for each, asks DCMetaDataUtil for the download properties
     * of its data file using the DefinitionMetaData rows; when those include
     * EXTERNAL_DOWNLOAD_URL, the row's URL, checksum and checksum type are overwritten. The whole
     * object is then written back and the global metadata regenerated. A DataAccessException from
     * the reads or the update reaches the caller; only the diff logging is guarded.
     */
    public static void handleForDirectDownload() throws DataAccessException {
    	boolean enableExternalURL = true;
        if (enableExternalURL || PatchUtil.getInstance().isDSDirectDownloadEnabled()) {
        	// update global meta
        	DataObject metaDataDO = SyMUtil.getPersistence().get("GlobalMetaData", (Criteria) null);
        	// Clone taken before any edits so it can later be diffed against the updated object to
        	// log what changed.
        	DataObject diffMetaDataDO = (DataObject)metaDataDO.clone();
            // With no GlobalMetaData rows nothing is read, written or regenerated.
            if (!metaDataDO.isEmpty()) {
            	logger.log(Level.INFO, "Updating patch scan zip direct download urls");
            	// Loaded once and passed to every per-row lookup instead of being queried per row.
            	DataObject defDO = SyMUtil.getPersistence().get("DefinitionMetaData", (Criteria) null);
            	Iterator<Row> metaRows = metaDataDO.getRows("GlobalMetaData");
            	while (metaRows.hasNext()) {
            		Row metaRow = metaRows.next();
            		String defName = (String) metaRow.get("DATA_FILE_NAME");
            		String defFilePath = (String) metaRow.get("DATA_FILE_PATH");
                    Properties metaDownloadProps = DCMetaDataUtil.getInstance().getDefinitionMetaDownloadProps(defName, defFilePath, defDO);
                    // Rows whose download properties lack an external URL are left unchanged.
                    if (metaDownloadProps != null && metaDownloadProps.containsKey("EXTERNAL_DOWNLOAD_URL")) {
                    	metaRow.set("EXTERNAL_DOWNLOAD_URL", metaDownloadProps.getProperty("EXTERNAL_DOWNLOAD_URL"));
                    	metaRow.set("CHECKSUM", metaDownloadProps.getProperty("CHECKSUM"));
                    	metaRow.set("CHECKSUM_TYPE", metaDownloadProps.getProperty("CHECKSUM_TYPE"));
                    	metaDataDO.updateRow(metaRow);
                    }
            	}
                SyMUtil.getPersistence().update(metaDataDO);
                // Called only after the edited rows have been persisted.
                DCMetaDataUtil.getInstance().generateGlobalMetaData();
                try {
                    // Diff failures are only logged, since the update has already been written.
                    diffMetaDataDO = diffMetaDataDO.diff(metaDataDO);
                    if (!diffMetaDataDO.isEmpty()) {
                        logger.log(Level.INFO, "handleForDirectDownload GlobalMetaData ExternalURL Updated DIFF DO : {0}", diffMetaDataDO);
                    }
                } catch (Exception e) {
                    logger.log(Level.WARNING, "Exception in handleForDirectDownload : ", e);
                }
        	}
        }
    }
    
    /**
     * Computes the file's checksum of the given type through PatchUtil and compares it
     * case-insensitively with the expected value, so expected "ABC" and computed "abc" returns
     * true. Returns false when either value is "--", when they differ (logged with both values),
     * or when any exception occurs while computing or comparing.
     */
    public boolean validateChecksum(String fileName, String checksum, String checksumType) {
        crsLogger.log(Level.SEVERE,"Validating Checksum | File: {0} | Expected Checksum: {1} | Type: {2}", new Object[]{fileName, checksum, checksumType});
        boolean checksumValid = false;
        try {
            String fileChecksum = PatchUtil.getInstance().getCheckSumByType(fileName, checksumType, true);
            if (fileChecksum.equalsIgnoreCase("--") || checksum.equalsIgnoreCase("--")) {
                return false;
            }
            checksumValid = checksum.equalsIgnoreCase(fileChecksum);
            if (!checksumValid) {
                crsLogger.log(Level.SEVERE,"Checksum Mismatch | File: {0} | Expected Checksum: {1} | Type: {2} | File Checksum: {3}", new Object[]{fileName, checksum, checksumType, fileChecksum});
            }
        } 
        catch (Exception ex) {
            crsLogger.log(Level.SEVERE, "Exception occurred when validating checksum for file: "+fileName, ex);
        }
        return checksumValid;
    }

}
