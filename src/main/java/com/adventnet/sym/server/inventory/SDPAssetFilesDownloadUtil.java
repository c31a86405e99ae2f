/*
 * Serves the service desk's requests for scanned asset files. It checks that on-premise
 * integration is on, then either replays the file list cached by the previous call (on retry) or
 * queries the processed-details table for matching rows. Those rows are stamped as handed out with
 * a fresh modified time, and the paths of files still present under the save directory are
 * returned and cached. Every call that passes the mode check without an exception also records the
 * last contact time. A separate method resets a resource's post-status row so that a full scan is
 * requested.
 */
package com.adventnet.sym.server.inventory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mesolutions.util.SDPODIntegrationUtil;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.webclient.common.FileUploadUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SDPAssetFilesDownloadUtil {

    private static Logger logger = Logger.getLogger("SDPODIntegrationLog");
    /**
     * Cache key for the path list returned by the last fresh query, read back when a retry is
     * requested.
     */
    public static String SDP_SCANNED_FILES = "SDP_SCANNED_FILES";
    /**
     * The next three keys are used both in the incoming request JSON and in the response.
     */
    public static String FILENAME = "file-name";
    public static String LAST_UPDATED_TIME = "lastUpdatedTime";
    public static String RETRY_FLAG     = "isRetry";

    /**
     * Returns either "file" (a list of paths) with lastUpdatedTime, or "errorMsg". Any exception
     * is logged and the response built so far is returned, which may be empty.
     */
    public JSONObject getAndUpdateScannedFilesForAssetSync(JSONObject jsonObject) {
        JSONObject response = new JSONObject();
        try {
            boolean isSDPOnPremEnabled = SolutionUtil.getInstance().isSDPOnPremIntegratioMode();
            if (!isSDPOnPremEnabled) {
                logger.log(Level.WARNING, "ServiceDeskOnPremise Integration Not Enabled..");
                response.put("errorMsg", "SDPOnPremise Not Integrated");
                return response;
            }
            // Parameters are normalized first, so the getString, getBoolean and getLong calls
            // below cannot fail on missing keys.
            JSONObject inputParamsFromSDP = getInputParamsFromSDP(jsonObject);
            String resourcefileName = inputParamsFromSDP.getString(FILENAME);
            boolean isretryFlag = inputParamsFromSDP.getBoolean(RETRY_FLAG);
            Long lastUpdatedTime = inputParamsFromSDP.getLong(LAST_UPDATED_TIME);
            // A retry returns the cached list unchanged and echoes the caller's own time. Only
            // when nothing is cached does it fall through to a fresh query, which then selects
            // rows already flagged true.
            if (isretryFlag) {
                logger.log(Level.INFO, "Retry downloading for the Last scanned files called from SDPOnPremise...");
                List<String> filelist = (ArrayList<String>) ApiFactoryProvider.getCacheAccessAPI().getCache(SDP_SCANNED_FILES, 2);
                if (filelist != null) {
                    response.put("file", filelist);
                    response.put(LAST_UPDATED_TIME, lastUpdatedTime);
                    return response;
                }
            }
            String saveDirXml = SDPODIntegrationUtil.getInstance().getSaveDir();
            List<String> filePathList = new ArrayList<>();
            Table baseTable = Table.getTable("SDPODAssetProcessedDetails");
            SelectQuery query = new SelectQueryImpl(baseTable);
            // Status false marks rows not yet handed out; this criterion is reused by two of the
            // three branches below.
            Criteria statusCrit = new Criteria(Column.getColumn("SDPODAssetProcessedDetails", "ZIPFILE_STATUS"), false, QueryConstants.EQUAL);
            // A given time (anything but -1) selects rows modified at or after it, with status
            // true on retry and false otherwise. Failing that, a non-empty file name selects that
            // file whatever its status. Otherwise all unhanded rows are selected. For example,
            // time 1000 with retry false gives DATE_MODIFIED >= 1000 AND status false.
            if (lastUpdatedTime != -1) {
                Criteria timeCrit = new Criteria(Column.getColumn("SDPODAssetProcessedDetails", "DATE_MODIFIED"), lastUpdatedTime, QueryConstants.GREATER_EQUAL);
                if (isretryFlag) {
                    Criteria retryCrit = new Criteria(Column.getColumn("SDPODAssetProcessedDetails", "ZIPFILE_STATUS"), true, QueryConstants.EQUAL);
                    timeCrit = timeCrit.and(retryCrit);
                } else {
                    timeCrit = timeCrit.and(statusCrit);
                }
                query.setCriteria(timeCrit);
            } else if (resourcefileName != null && !resourcefileName.isEmpty()) {
                Criteria resourceFileCrit = new Criteria(Column.getColumn("SDPODAssetProcessedDetails", "FILE_NAME"), resourcefileName, QueryConstants.EQUAL);
                query.setCriteria(resourceFileCrit);
            } else {
                query.setCriteria(statusCrit);
            }
            query.addSelectColumn(Column.getColumn("SDPODAssetProcessedDetails", "FILE_NAME"));
            query.addSelectColumn(Column.getColumn("SDPODAssetProcessedDetails", "SDPOD_ASSET_ID"));
            // Ascending order by modified time means the oldest rows fill the limited range first,
            // and later calls pick up the rest.
            query.addSortColumn(new SortColumn(Column.getColumn("SDPODAssetProcessedDetails", "DATE_MODIFIED"), true));
            Range range = new Range(0, 15);
            query.setRange(range);
            DataObject xmlFileDO = SyMUtil.getPersistence().get(query);
            // Taken before the rows are stamped, so every row updated in this call gets a
            // DATE_MODIFIED at or after this value. A retry that passes it back therefore matches
            // them.
            Long responseTime = System.currentTimeMillis();
            if (xmlFileDO != null && !xmlFileDO.isEmpty()) {
                String xmlfilePath = saveDirXml + File.separator;
                Iterator reosurceIterator = xmlFileDO.getRows("SDPODAssetProcessedDetails");
                while (reosurceIterator.hasNext()) {
                    Row resourceRow = (Row) reosurceIterator.next();
                    String resourcefile = (String) resourceRow.get("FILE_NAME");
                    // Every fetched row is marked, even one whose name is rejected or whose file
                    // is gone, so the status-false criterion does not return it again.
                    resourceRow.set("ZIPFILE_STATUS", true);
                    resourceRow.set("DATE_MODIFIED", System.currentTimeMillis());
                    // A name that fails this check is never joined to the directory path.
                    if (!FileUploadUtil.hasVulnerabilityInFileName(resourcefile)) {
                        String filePath = xmlfilePath + resourcefile;
                        if (ApiFactoryProvider.getFileAccessAPI().isFileExists(filePath)) {
                            filePathList.add(filePath);
                        } else {
                            logger.log(Level.INFO, "{0}  has been deleted in DFS but Managed in SDPODASSETPROCESSEDDETAILS", new Object[]{filePath});
                        }
                    } else {
                        logger.log(Level.WARNING, "vulnerability found in the file name {0}", new Object[]{resourcefile});
                    }
                    // Changes are only staged in the data object; the single update after the loop
                    // writes all rows at once.
                    xmlFileDO.updateRow(resourceRow);
                }
                response.put("file", filePathList);
                response.put(LAST_UPDATED_TIME, responseTime.toString());
                SyMUtil.getPersistence().update(xmlFileDO);
                // The exact list returned is cached so that a retry can hand back the same paths.
                ApiFactoryProvider.getCacheAccessAPI().putCache(SDP_SCANNED_FILES, filePathList, 2, 86400);
            } else {
                logger.log(Level.INFO, "No resource files available at the moment");
                response.put("errorMsg", "No Scanned Files Available at a moment");
            }
            // Reached both when files were found and when none were.
            updateSDPOPContactTimewithECOD();
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred in getscannedfilesforassetsync ", ex);
        }
        return response;
    }

    /**
     * Stores the current epoch milliseconds, as a string, in the integration parameter.
     */
    public void updateSDPOPContactTimewithECOD() {
        SolutionUtil.getInstance().updateIntegrationParameter("LAST_SDP_CONTACT_TIME", String.valueOf(System.currentTimeMillis()));
    }

    /**
     * Returns true only when the mode is on, a row exists for the resource and the update
     * completes. The row's scan type is set to status, both timestamps are set to now, and both
     * posting flags are cleared.
     */
    public boolean updateFullScanNeededForSDPOP(Long resourceId, int status) {
        try {
            boolean isSDPOnPremEnabled = SolutionUtil.getInstance().isSDPOnPremIntegratioMode();
            if (!isSDPOnPremEnabled) {
                logger.log(Level.WARNING, "ServiceDeskOnPrem Integration Not Enabled..");
                return false;
            }
            Criteria resourecrit = new Criteria(Column.getColumn("DCSDPAssetPostStatus", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL);
            DataObject resultDO = SyMUtil.getPersistence().get("DCSDPAssetPostStatus", resourecrit);
            if (resultDO != null && !resultDO.isEmpty()) {
                Row resourceRow = resultDO.getRow("DCSDPAssetPostStatus");
                resourceRow.set("SCAN_TYPE", status);
                resourceRow.set("POSTED_TIME", System.currentTimeMillis());
                resourceRow.set("LAST_SUCCESSFUL_POST", System.currentTimeMillis());
                resourceRow.set("IS_DATA_POSTED", false);
                resourceRow.set("DATA_POST_STATUS", false);
                resultDO.updateRow(resourceRow);
                SyMUtil.getPersistence().update(resultDO);
                return true;
            } else {
                logger.log(Level.INFO, "Full scan requested for the resource Id {0} from SDPOP Not Available in SDPOASSETSTATUS Table...", new Object[]{resourceId});
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred in updating fullscanneeded status ", e);
        }
        return false;
    }

    /**
     * Missing keys default to an empty name, time -1 and retry false. The caller treats -1 as "no
     * time given". A key that is present but of the wrong type still makes the org.json getter
     * throw. The raw input, not the normalized copy, is logged.
     */
    public JSONObject getInputParamsFromSDP(JSONObject inputParams) {
        JSONObject validParams = new JSONObject();
        String resourcefileName = (inputParams.has(FILENAME)) ? inputParams.getString(FILENAME) : "";
        Long lastUpdatedTime = (inputParams.has(LAST_UPDATED_TIME)) ? inputParams.getLong(LAST_UPDATED_TIME) : -1L;
        boolean isretryFlag = (inputParams.has(RETRY_FLAG)) ? inputParams.getBoolean(RETRY_FLAG) : false;
        validParams.put(FILENAME, resourcefileName);
        validParams.put(LAST_UPDATED_TIME, lastUpdatedTime);
        validParams.put(RETRY_FLAG, isretryFlag);
        logger.log(Level.INFO, "Scanned Files Requested From SDP with the input params {0}", inputParams);
        return validParams;
    }
}
