package com.adventnet.sym.server.patch.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.crawler.DBCrawlerSyncUtil;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.patch.epm.EPMPatchUtil;
import com.adventnet.sym.server.util.BranchOfficeUtil;
import com.me.dc.core.featureflags.PatchFeatureFlags;
import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.collections.IteratorUtils;
import org.json.JSONObject;

public class PatchUtil
{
    private static final Logger logger = Logger.getLogger("PatchManagementLogger");
    /**
     * Used only for logging rollback failures in the DS download handlers.
     */
    private static final Logger queueLogger = Logger.getLogger("PatchQueueLogger");
    /**
     * Passed as the class name in SyMLogger.error calls.
     */
    private static String sourceClass = "PatchUtil";

    public void updateDiffScanSettingsXML()
    {
        String diffScan = getPatchDBParameter("ENABLE_DIFF_SCAN");
        // A missing value on either side counts as "1", so having both absent is treated as
        // unchanged.
        diffScan = diffScan == null ? "1" : diffScan;
        String newDiffScan = EPMPatchUtil.getInstance().getPatchCrawlerParamsValue("ENABLE_DIFF_SCAN");
        newDiffScan = newDiffScan == null ? "1" : newDiffScan;

        // needToEnableOneTimeFullScan is the left operand, so it runs on every call. It also
        // records the new static crawler value, so a pending full scan is consumed here even when
        // the diff setting is unchanged.
        if ((needToEnableOneTimeFullScan() || !newDiffScan.equals(diffScan))) {
            PatchSummaryUtil.updateDiffSettings(newDiffScan, "1");
        }
    }

    public boolean needToEnableOneTimeFullScan()
    {
        boolean result = false;
        try{
            final String patchCrawlerParamValue = EPMPatchUtil.getInstance().getPatchCrawlerParamsValue("ENABLE_ONE_TIME_FULL_SCAN");
            final String staticCrawlerParamValue = DBCrawlerSyncUtil.getStaticCrawlerParam("ENABLE_ONE_TIME_FULL_SCAN");

            if (patchCrawlerParamValue != null) {
                if (staticCrawlerParamValue == null) {
                    DBCrawlerSyncUtil.updateStaticCrawlerParam("ENABLE_ONE_TIME_FULL_SCAN", patchCrawlerParamValue);
                    result = true;
                    logger.log(Level.INFO, "full scan need to be enabled as there is no entry in staticCrawlerParams but entry present in patchCrawlerParams");
                } else {
                    long patchCrawlerValue = Long.parseLong(patchCrawlerParamValue);
                    long staticCrawlerValue = Long.parseLong(staticCrawlerParamValue);
                    // Values are compared as numbers and the larger one is stored, so each
                    // increase triggers only once. With patch value 3 and static value 2, this
                    // returns true and static becomes 3. The next call sees 3 against 3 and
                    // returns false. A non-numeric value throws and is caught below, giving false.
                    if (patchCrawlerValue > staticCrawlerValue) {
                        DBCrawlerSyncUtil.updateStaticCrawlerParam("ENABLE_ONE_TIME_FULL_SCAN", patchCrawlerParamValue);
                        result = true;
                        logger.log(Level.INFO, "full scan need to be enabled because patchCrawlerParam value is greater than staticCrawlerParam value");
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred in isNeedToEnableOneTimeFullScan method", ex);
        }
        return result;
    }

    /**
     * Check if the table has an entry for a customer
     * @param tableName - table name
     * @param customerId - customerId
     * @return true if customer has entry or false if no entry or something goes wrong
     * @throws DataAccessException
     */
    public boolean hasEntryInDeclineTable(String tableName, Long customerId) throws DataAccessException {
        // This counts the customer's rows instead of fetching them, so at most one value is read.
        // Query and SQL errors are logged and reported as false rather than thrown.
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
        Criteria crit = new Criteria(Column.getColumn(tableName, "CUSTOMER_ID"), customerId, 0);
        query.setCriteria(crit);

        Column col = new Column(tableName, "CUSTOMER_ID");
        col = col.count();
        query.addSelectColumn(col);

        RelationalAPI relapi = RelationalAPI.getInstance();
        Connection conn = null;
        try {
            conn = relapi.getConnection();
            DataSet ds = relapi.executeQuery(query, conn);
            while (ds.next()) {
                Object value = ds.getValue(1);
                if (value != null && ((Integer) value) > 0) {
                    return true;
                }
            }
            ds.close();
        } catch (QueryConstructionException | SQLException ex) {
            logger.log(Level.SEVERE, "Caught exception while checking the entries in {0} table. {1}", new Object[]{tableName, ex});
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException e) {
            }
        }
        return false;
    }

    /**
     * Conditions are tested in order and the first match wins. A message containing both "401" and
     * "Read timed out" gives 5011. Null, exactly "200", or no matching text all give -1.
     */
    public static int getErrorCodefromerrorMsg(String errorMsg) {
        int errorCode = -1;
        try {
            if (errorMsg != null && !errorMsg.equals("200")) {
                if (errorMsg.contains("Network is unreachable") || errorMsg.contains("407") || errorMsg.contains("408")
                        || errorMsg.contains("401") || errorMsg.contains("522") || errorMsg.contains("Connection refused")
                        || errorMsg.contains("Bug in authorization handling") || errorMsg.contains("12029")|| errorMsg.contains("12009")) {
                    errorCode = 5011;
                } else if (errorMsg.contains("SSL peer shut down incorrectly")) {
                    errorCode = 5022;
                } else if (errorMsg.contains("403") || errorMsg.contains("302") || errorMsg.contains("UnknownHostException")) {
                    errorCode = 5008;
                } else if (errorMsg.contains("Read timed out") || errorMsg.contains("Connection timed out")||errorMsg.contains("12002")) {
                    errorCode = 5010;
                } else if (errorMsg.contains("Access is denied")) {
                    errorCode = 5012;
                } else if (errorMsg.contains("Permission denied")) {
                    errorCode = 5018;
                } else if (errorMsg.contains("12007")) {
                    errorCode = 50001;
                } else if (errorMsg.contains("12005")) {
                    errorCode = 50002;
                } else if (errorMsg.contains("12152")) {
                    errorCode = 50003;
                } else if (errorMsg.contains("12175")) {
                    errorCode = 50004;
                } else if (errorMsg.contains("304") || errorMsg.contains("90001")) {
                    errorCode = 10010;
                } else if(errorMsg.contains("60001")){
					errorCode = 60001;
				}
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        return errorCode;
    }

    public void regenDSServerINFO(String paramName, String keyValue) {
        try {
            ArrayList branchList = new ArrayList();
            logger.log(Level.INFO, "***** Entering into regenDSServerINFO *****");
            Properties props = new Properties();
            // The customer filter is skipped so that branch offices of every customer are read,
            // not only the current one.
            CustomerInfoThreadLocal.setSkipCustomerFilter("true");
            DataObject data = SyMUtil.getPersistence().get("BranchOfficeDetails", (Criteria) null);
            Iterator itr = data.getRows("BranchOfficeDetails");
            Long localOfficeID = BranchOfficeUtil.getLocalOfficeID();
            while (itr.hasNext()) {
                Row boRow = (Row) itr.next();
                Long branchID = (Long) boRow.get("BRANCH_OFFICE_ID");
                // The local office is left out. If there is no local office ID, every branch
                // office is included.
                if (localOfficeID != null && branchID.equals(localOfficeID)) {
                    continue;
                }
                String customerIdStr = ((Long) boRow.get("CUSTOMER_ID")).toString();
                // Each branch gets its own Properties object, because regenerateDSXML changes
                // entries in place.
                props = new Properties();
                props.put("CUSTOMERID", customerIdStr);
                props.put("REMOTEOFFICEID", String.valueOf(branchID));
                branchList.add(props);
            }
            if (!branchList.isEmpty()) {
                regenerateDSXML(branchList, paramName, keyValue);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "regenDSServerINFO Exception  ", e);
        }
    }

    public void regenerateDSXML(List branchList, String paramName, String keyValue) {
        try {
            logger.log(Level.INFO, "***** Entering into regenerateDSXML *****");
            logger.log(Level.INFO, "Param name : " + paramName + "    param value : " + keyValue);
            if (!branchList.isEmpty()) {
                for(int i =0 ; i<branchList.size();i++ ){
                    Properties props = (Properties) branchList.get(i);
                    DCMetaDataUtil metaDataUtil = DCMetaDataUtil.getInstance();
                    // The timestamp is in epoch seconds: 5123 ms becomes "5". It is computed per
                    // branch, so branches handled across a second boundary get different values.
                    Long startTime = new Long(System.currentTimeMillis() / 1000);
                    String mdParamValue=startTime.toString();
                    // The same props are written twice, first with the requested parameter and
                    // then with MODIFIDEDTIME. After the loop, each entry in the caller's list
                    // holds the MODIFIDEDTIME pair.
                    props.put("ParamName", paramName);
                    props.put("ParamValue", keyValue);
                    metaDataUtil.generateDSInfoXML(props, Boolean.TRUE);
                    props.put("ParamName", "MODIFIDEDTIME");
                    props.put("ParamValue", mdParamValue);
                    metaDataUtil.generateDSInfoXML(props, Boolean.TRUE);
                    String customerId = (String) props.get("CUSTOMERID");
                    // The global DSInfoChanged value is overwritten on each iteration, so the last
                    // branch's timestamp remains.
                    metaDataUtil.addOrUpdateMetaDataParam("DSInfoChanged", mdParamValue);
                    // CUSTOMERID must be a decimal string, because it is parsed here to record the
                    // change for that customer.
                    metaDataUtil.addOrUpdateMasterMetaDataParam("DSInfoChanged", mdParamValue, Long.parseLong(customerId));
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "regenerateDSXML Exception  ", ex);
            ex.printStackTrace();
        }
    }

    public boolean isDSDirectDownloadEnabled() {
        Boolean isDirectDownloadEnabled = Boolean.FALSE;
        // SAS always allows direct download, whatever the feature flag or database parameter says.
        // Otherwise the feature flag must allow it and the parameter must equal "true", ignoring
        // case. A missing parameter means false.
        if (CustomerInfoUtil.getInstance().isSAS()) {
            isDirectDownloadEnabled = Boolean.TRUE;
        } else {
            String directDownloadEnabled = getPatchDBParameter("DirectDownloadEnabled");
            PatchFeatureFlags flags = new PatchFeatureFlags();
            if(!flags.isDSDirectDownloadAllowed()){
                isDirectDownloadEnabled = Boolean.FALSE;
            } else if (directDownloadEnabled != null && directDownloadEnabled.equalsIgnoreCase("true")) {
                isDirectDownloadEnabled = Boolean.TRUE;
            }
        }
        return isDirectDownloadEnabled;
    }

    public void processDSDownloadJSON(Long remoteOfficeID, JSONObject jsonObject) throws Exception{
        String sourceMethod = "processDSDownloadJSON";
        try {
        Iterator<String> patchIDs = jsonObject.keys();
        DataObject patchDownloadDO = SyMUtil.getPersistence().constructDataObject();
        // This drains the key iterator to build the lookup criteria, so keys() is called again
        // before the loop.
        Object[] patchIdArray = IteratorUtils.toArray(patchIDs);
        Criteria criteria = new Criteria(Column.getColumn("BODownloadStatus", "BRANCH_OFFICE_ID"), remoteOfficeID, 0);
        criteria = criteria.and(Column.getColumn("BODownloadStatus", "PATCHID"), (Object)patchIdArray, 8);
        // Existing rows for this branch office and the reported patch IDs are loaded once. Each
        // reported patch then either updates its row in this object or adds a new row to
        // patchDownloadDO.
        DataObject existingDO = SyMUtil.getPersistence().get("BODownloadStatus", criteria);

        patchIDs = jsonObject.keys();
        while (patchIDs.hasNext()) {
            String patchIDStr = patchIDs.next();
            Long patchID = Long.parseLong(patchIDStr);
            JSONObject downloadDataArray = jsonObject.getJSONObject(patchIDStr);

            if (downloadDataArray != null && downloadDataArray.length() > 0) {
                Iterator<String> languageIDs = downloadDataArray.keys();
                // Only the first language key the iterator returns is read. Any further languages
                // under the same patch are not stored.
                if (languageIDs.hasNext()) {
                    String languageIDStr = languageIDs.next();
                    Integer languageID = Integer.parseInt(languageIDStr);

                    JSONObject statusObject = downloadDataArray.getJSONObject(languageIDStr);
                    if (statusObject != null && statusObject.length() > 0) {
                        // errorCode, downloadTime, patchSize and status must all be present and
                        // numeric where parsed. A missing key or bad number throws, which abandons
                        // the whole message through the rollback-and-rethrow path below.
                        Integer errorCode = Integer.parseInt(statusObject.get("errorCode").toString());
                        Long downloadTime = Long.parseLong(statusObject.get("downloadTime").toString());
                        Long patchSize = Long.parseLong(statusObject.get("patchSize").toString());
                        String status = statusObject.get("status").toString();
                        Integer statusID = status.equalsIgnoreCase("success") ? 221 : 223;
                        String remarks = "desktopcentral.server.patchmgmt.patch_download_success";

                        // Remarks are picked from the raw DS code before it is remapped below. The
                        // transport codes and 404 are checked before the status string, so a
                        // "success" status carrying 404 still gets the contact-support remark.
                        if (errorCode == 12002 || errorCode == 12007 || errorCode == 12029) {
                            remarks = "dc.patch.download.503_error_code";
                        } else if (errorCode == 404) {
                            remarks = "dc.patch.download.Download_Failed_contact_support";
                        }
                        else if(errorCode==60001){
                            remarks= "dc.patch.download.deploy_latest_patch_Server";
                        }
                        else if (statusID != 221){
                            remarks = "desktopcentral.server.patchmgmt.downloaded_patch_failed";
                        }
                        else if(errorCode == 60001){
                            remarks= "dc.patch.download.deploy_latest_patch_Server";
                        }

                        if(errorCode!=0 && errorCode!=200){
                            logger.log(Level.INFO, "DS Download Error - PatchID: " +patchIDStr +", LanguageID: "+languageIDStr+", Error code from DS: "+errorCode);
                            // Only a nonzero, non-200 code from the DS is remapped. It is turned
                            // into text and matched by substring, so 12029 becomes 5011 and 12002
                            // becomes 5010. A code with no listed substring, such as 404, becomes
                            // -1. Substring matching also catches longer codes, so 14012 contains
                            // "401" and becomes 5011.
                            errorCode = getErrorCodefromerrorMsg(errorCode.toString());
                        } else{
                            // 0 and 200 both mean no error and are stored as -1. That is the same
                            // value an unmapped error code gets.
                            errorCode = -1;
                        }
                        Boolean isUpdate = Boolean.FALSE;
                        if (!existingDO.isEmpty()) {
                            criteria = new Criteria(Column.getColumn("BODownloadStatus", "LANGUAGEID"), languageID, 0);
                            criteria = criteria.and(Column.getColumn("BODownloadStatus", "PATCHID"), patchID, 0);
                            criteria = criteria.and(Column.getColumn("BODownloadStatus", "BRANCH_OFFICE_ID"), remoteOfficeID, 0);
                            Row existingRow = existingDO.getRow("BODownloadStatus", criteria);
                            if (existingRow != null) {
                                existingRow.set("STATUS_ID", statusID);
                                existingRow.set("ERROR_CODE", errorCode);
                                existingRow.set("REMARKS", remarks);
                                existingRow.set("DOWNLOAD_TIME", downloadTime);
                                existingRow.set("PATCH_SIZE", patchSize);
                                existingRow.set("STATUS_DB_TIME", Long.valueOf(System.currentTimeMillis()));
                                existingDO.updateRow(existingRow);
                                isUpdate = Boolean.TRUE;
                            }
                        }
                        if (!isUpdate) {
                            Row downloadDataRow = new Row("BODownloadStatus");
                            downloadDataRow.set("BRANCH_OFFICE_ID", remoteOfficeID);
                            downloadDataRow.set("PATCHID", patchID);
                            downloadDataRow.set("LANGUAGEID", languageID);
                            downloadDataRow.set("STATUS_ID", statusID);
                            downloadDataRow.set("ERROR_CODE", errorCode);
                            downloadDataRow.set("REMARKS", remarks);
                            downloadDataRow.set("DOWNLOAD_TIME", downloadTime);
                            downloadDataRow.set("PATCH_SIZE", patchSize);
                            downloadDataRow.set("STATUS_DB_TIME", Long.valueOf(System.currentTimeMillis()));
                            patchDownloadDO.addRow(downloadDataRow);
                        }
                    }
                }
            }
        }

            // The transaction opens only after every row is built, so parse failures never touch
            // the database. The inserts and the updates commit together.
            SyMUtil.getUserTransaction().begin();
            SyMUtil.getPersistence().add(patchDownloadDO);
            SyMUtil.getPersistence().update(existingDO);
            SyMUtil.getUserTransaction().commit();
            logger.log(Level.INFO, "Download JSON data is added to db for remoteOfficeId:"+remoteOfficeID);
        }catch (Exception e){
            logger.log(Level.SEVERE, "Exception while processing the DS download JSON object : " + e);
            try {
                SyMUtil.getUserTransaction().rollback();
            } catch (Exception ee) {
                SyMLogger.error(queueLogger, sourceClass, sourceMethod, "Exception while rolling back, while processing DS Download JSON. ", e);
            }
            throw e;
        }
    }

    /**
     * Same flow as processDSDownloadJSON, but the JSON is flat, mapping file ID to status object
     * with no language level. The "patchSize" key is stored as FILE_SIZE, and the file ID is kept
     * as the remark argument.
     */
    public void processDSDepFileDownloadJSON(Long remoteOfficeID, JSONObject jsonObject) throws Exception {
        String sourceMethod = "processDSDepFileDownloadJSON";
        try {
            Iterator fileIDs = jsonObject.keys();
            DataObject fileDownloadDO = SyMUtil.getPersistence().constructDataObject();
            // The key iterator is drained here for the criteria, so it is fetched again before the
            // loop.
            Object[] fileIdArray = IteratorUtils.toArray(fileIDs);
            Criteria criteria = new Criteria(Column.getColumn("BOFileDownloadStatus", "BRANCH_OFFICE_ID"), remoteOfficeID, 0);
            criteria = criteria.and(Column.getColumn("BOFileDownloadStatus", "FILE_ID"), fileIdArray, 8);
            DataObject existingDO = SyMUtil.getPersistence().get("BOFileDownloadStatus", criteria);

            fileIDs = jsonObject.keys();
            while (fileIDs.hasNext()) {
                String fileIDStr = fileIDs.next().toString();
                Long fileID = Long.parseLong(fileIDStr);

                JSONObject statusObject = jsonObject.getJSONObject(fileIDStr);
                if (statusObject!= null && statusObject.length() > 0) {
                    // Every status field must be present and parseable, or the whole batch is
                    // rolled back and the exception rethrown.
                    Integer errorCode = Integer.parseInt(statusObject.get("errorCode").toString());
                    Long downloadTime = Long.parseLong(statusObject.get("downloadTime").toString());
                    Long fileSize = Long.parseLong(statusObject.get("patchSize").toString());
                    String status = statusObject.get("status").toString();
                    Integer statusID = status.equalsIgnoreCase("success") ? 221 : 223;
                    String remarks = "desktopcentral.server.patch.dfile_download_success";
                    String remarksArgs = fileIDStr;
                    if (errorCode == 12002 || errorCode == 12007 || errorCode == 12029) {
                        remarks = "dc.patch.download.503_error_code";
                    } else if (errorCode == 404) {
                        remarks = "dc.patch.download.Download_Failed_contact_support";
                    } else if (statusID != 221){
                        remarks = "desktopcentral.server.patch.dloaded_file_failed";
                    }

                    if(errorCode!=0 && errorCode!=200){
                        logger.log(Level.INFO, "DS Download Error - FileID: " +fileIDStr +", Error code from DS: "+errorCode);
                        errorCode = getErrorCodefromerrorMsg(errorCode.toString());
                    } else{
                        errorCode = -1;
                    }
                    Boolean isUpdate = Boolean.FALSE;
                    if (!existingDO.isEmpty()) {
                        criteria = new Criteria(Column.getColumn("BOFileDownloadStatus", "FILE_ID"), fileID, 0);
                        criteria = criteria.and(Column.getColumn("BOFileDownloadStatus", "BRANCH_OFFICE_ID"), remoteOfficeID, 0);
                        Row existingRow = existingDO.getRow("BOFileDownloadStatus", criteria);
                        if (existingRow != null) {
                            existingRow.set("STATUS_ID", statusID);
                            existingRow.set("ERROR_CODE", errorCode);
                            existingRow.set("REMARKS", remarks);
                            existingRow.set("REMARKS_ARGS", remarksArgs);
                            existingRow.set("DOWNLOAD_TIME", downloadTime);
                            existingRow.set("FILE_SIZE", fileSize);
                            existingRow.set("STATUS_DB_TIME", Long.valueOf(System.currentTimeMillis()));
                            existingDO.updateRow(existingRow);
                            isUpdate = Boolean.TRUE;
                        }
                    }
                    if (!isUpdate) {
                        Row downloadDataRow = new Row("BOFileDownloadStatus");
                        downloadDataRow.set("BRANCH_OFFICE_ID", remoteOfficeID);
                        downloadDataRow.set("FILE_ID", fileID);
                        downloadDataRow.set("STATUS_ID", statusID);
                        downloadDataRow.set("ERROR_CODE", errorCode);
                        downloadDataRow.set("REMARKS", remarks);
                        downloadDataRow.set("REMARKS_ARGS", remarksArgs);
                        downloadDataRow.set("DOWNLOAD_TIME", downloadTime);
                        downloadDataRow.set("FILE_SIZE", fileSize);
                        downloadDataRow.set("STATUS_DB_TIME", Long.valueOf(System.currentTimeMillis()));
                        fileDownloadDO.addRow(downloadDataRow);
                    }
                }
            }

            SyMUtil.getUserTransaction().begin();
            SyMUtil.getPersistence().add(fileDownloadDO);
            SyMUtil.getPersistence().update(existingDO);
            SyMUtil.getUserTransaction().commit();
        }catch (Exception e){
            logger.log(Level.SEVERE, "Exception while processing the DS File download JSON object : ", e);
            try {
                SyMUtil.getUserTransaction().rollback();
            } catch (Exception ee) {
                SyMLogger.error(queueLogger, sourceClass, sourceMethod, "Exception while rolling back, while processing DS File Download JSON. ", e);
            }
            throw e;
        }
    }
}
