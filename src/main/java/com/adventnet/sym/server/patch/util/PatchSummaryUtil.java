/*
 * Applies patch scan results that agents send as diffs against the server's stored state, and
 * keeps the patch summary tables built from that data up to date. populatePatchScanDiffDetails
 * first calls isFullScanRequired, which compares the agent's previous scan time with the value
 * stored in PatchClientScanStatus. When they match, it applies deletions, additions and updates in
 * one user transaction. Vulnerability and security tables go to the vulnerability API; the rest go
 * through the local createAddorUpdateDataObject and deleteRowsForJSON builders. When the times
 * differ, it either marks a diff-scan failure or starts an on-demand full scan. Other methods
 * store diff-scan settings in PatchDBDetails and write them to per-customer XML, gather patch IDs
 * that changed after a DB sync and regenerate scope reports, and read or write single parameters
 * in PatchReportDetails.
 */
package com.adventnet.sym.server.patch.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.patch.report.PatchReportHandler;
import com.adventnet.sym.server.patch.report.ScopePatchReportHandler;
import com.adventnet.sym.server.util.TaskUtil;
import com.me.dc.core.featureflags.PatchFeatureFlags;
import com.me.dc.vulnerability.core.factory.SMPAPIFactoryProvider;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.factory.DBHandlerFactoryProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.summaryscope.utils.SummaryScopeConstants;
import com.me.ems.framework.summaryscope.utils.SummaryScopeUtil;
import com.me.uems.patch_mgmt.common.util.PatchMetaUtil;
import com.me.uems.patch_mgmt.task.PatchGeneralTaskExecutor;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.collections.IteratorUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Instance state is limited to the fields below, and all shared state lives in database tables.
 * getInstance builds a new object on every call, so callers cannot rely on the instance fields
 * carrying anything between calls.
 */
public class PatchSummaryUtil {

    /**
     * Used by the summary, settings-XML and report-parameter methods.
     */
    private static final Logger logger = Logger.getLogger("PatchReportsLogger");
    /**
     * Used by the scan-diff processing path: populatePatchScanDiffDetails, the add/delete helpers,
     * the conversions and initiateOnDemandScan.
     */
    private static Logger queueLogger = Logger.getLogger("PatchQueueLogger");
    /**
     * Receives one tab-separated line for each time-mismatch full scan, plus the all-customer
     * settings XML message.
     */
    private static Logger scanlogger = Logger.getLogger("PatchScanLogger");
    private static PatchSummaryUtil patchsummaryutil = null;
    private static String sourceClass = "PatchSummaryUtil";
    /**
     * Upper bound on the number of patch IDs placed in one IN criteria by deletePatchRowsForScopes
     * and getScopeListForSupercededPatch; for example, 2500 IDs are processed as batches of 1000,
     * 1000 and 500.
     */
    private int batchSize = 1000;
    /**
     * Set once in the constructor and used for scan status updates, error codes, package details
     * and the scan-complete marker.
     */
    PatchUtil patchutil = null;
    /**
     * Source of the vulnerability API that receives diff rows for the vulnerability and security
     * tables instead of the local builders.
     */
    private final SMPAPIFactoryProvider smpapiFactoryProvider = new SMPAPIFactoryProvider();

    /**
     * Package-private, so code outside this package obtains instances through getInstance.
     */
    PatchSummaryUtil() {
        patchutil = PatchUtil.getInstance();
    }

    /**
     * Returns a newly constructed object on every call; no instance is cached or reused.
     */
    public static PatchSummaryUtil getInstance() {
        return new PatchSummaryUtil();
    }

    /**
     * Stores the two flags and the time of this change, then rewrites the settings XML for every
     * customer. FULL_SCAN_UPDATED_TIME is stored in whole seconds, so 12,345,678 ms becomes
     * "12345". The three writes must finish first, because updateDiffScanSettingsXML reads them
     * back from the table. Unlike updateDiffSettings, this path registers customer meta one
     * customer at a time and does not regenerate customer metadata.
     */
    public static void updateDiffSettingsWithoutMetaGeneration(final String enableDiff, final String enableOneTimeFull) {
        addOrUpdatePatchDBDetails("ENABLE_DIFF_SCAN", enableDiff);
        addOrUpdatePatchDBDetails("ENABLE_ONE_TIME_FULL_SCAN", enableOneTimeFull);
        addOrUpdatePatchDBDetails("FULL_SCAN_UPDATED_TIME", Long.toString(System.currentTimeMillis()/1000));
        updateDiffScanSettingsXML();
    }

    /**
     * Reads the three diff-scan parameters and writes them into patch-diff-scan-settings.xml under
     * each customer's client data directory. If none of the parameters exist, no file is written.
     * Any exception is only printed, so a failure for one customer skips every customer after it
     * in the loop.
     */
    private static void updateDiffScanSettingsXML() {
        try {
            SelectQuery query = new SelectQueryImpl(new Table("PatchDBDetails"));
            final Criteria criteria = new Criteria(Column.getColumn("PatchDBDetails", "PARAM_NAME"), new String[]
                {"ENABLE_DIFF_SCAN", "ENABLE_ONE_TIME_FULL_SCAN","FULL_SCAN_UPDATED_TIME"}, QueryConstants.IN);
            query.setCriteria(criteria);
            query.addSelectColumn(new Column("PatchDBDetails", "PARAM_ID"));
            query.addSelectColumn(new Column("PatchDBDetails", "PARAM_NAME"));
            query.addSelectColumn(new Column("PatchDBDetails", "PARAM_VALUE"));
            // The same DataObject, with all three rows, is written into each customer's file.
            final DataObject dobj = SyMUtil.getPersistence().get(query);
            if (!dobj.isEmpty()) {
                // Takes customer IDs straight from the database instead of the managed-customer
                // list used by generateDiffScanSettingsXML.
                final Long[] customerIds = CustomerInfoUtil.getInstance().getCustomerIdsFromDB();
                for (final Long customerId : customerIds) {
                    final DCMetaDataUtil metadatautil = DCMetaDataUtil.getInstance();
                    final String clientdatadir = metadatautil.getClientDataDir(customerId);
                    final String fileName = clientdatadir + File.separator + "patch-diff-scan-settings.xml";
                    DCMetaDataUtil.getInstance().generateXML(dobj, fileName, "patch-diff-scan-settings");
                    // Registers the file in the customer's metadata right after writing it, one
                    // customer at a time.
                    DCMetaDataUtil.getInstance().addOrUpdateCustomerMeta("patch-diff-scan-settings", customerId.longValue());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Processes one agent diff-scan upload. patchData maps "1" to deleted rows, "0" to added rows
     * and "2" to updated rows; each section maps table names to row data. agentData carries
     * prevScanTime, currScanTime, CUSTOMER_ID and optional SCAN_TYPE, ESU_ACTIVATION_STATUS,
     * isNoDiff and MISSINGOFFLINEMETA. Any exception rolls back, takes the same fallback as a time
     * mismatch (a failure mark or a fresh on-demand scan) and is then rethrown.
     */
    public void populatePatchScanDiffDetails(final JSONObject patchData, final JSONObject agentData, final Long resourceID) throws Exception {
        final String sourceMethod = "populatePatchScanDiffDetails";
        try {
            // Must be decided first. If the stored scan time does not match the agent's
            // prevScanTime, the diff is not applied, since it would be laid over data that is not
            // the baseline it was computed against.
            final boolean isFullScanRequired = isFullScanRequired(agentData, resourceID);
            boolean isRebootScan = false;
            // A scan counts as a reboot scan when SCAN_TYPE contains the substring "Reboot"
            // anywhere.
            if (agentData.has("SCAN_TYPE")) {
                String scanType = agentData.get("SCAN_TYPE").toString();
                if (scanType != null && scanType.contains("Reboot")) {
                    isRebootScan = true;
                }
            }
            // Stored before the diff/full branch, so the ESU status is kept even when the diff is
            // later discarded. A non-numeric value makes parseInt throw, which leads to the catch
            // block and its fallback scan.
            if (agentData.has("ESU_ACTIVATION_STATUS")) {
                String statusStr = agentData.get("ESU_ACTIVATION_STATUS").toString();
                Integer status = Integer.parseInt(statusStr);
                PatchUtil.getInstance().addOrUpdateESUActivationStatus(resourceID, status);
            }
            if (!isFullScanRequired) {
                boolean isNoDiff = false;
                // Only the exact string "1" counts as no diff; "true" or "0" leave isNoDiff false.
                if (agentData.has("isNoDiff")) {
                    String isNoDiffParam = agentData.get("isNoDiff").toString();
                    if (isNoDiffParam != null && isNoDiffParam.equals("1")) {
                        isNoDiff = true;
                    }
                }
                // Default remark key, replaced below when the agent reports missing offline
                // metadata.
                String remarks = "dc.patch.util.Scanning_completedsuccessfully";
                if (agentData.has("MISSINGOFFLINEMETA")) {
                    int isOfflineMetaMissing = Integer.parseInt(agentData.get("MISSINGOFFLINEMETA").toString());
                    // Codes 1 to 4 each pick their own remark key; for example, 3 selects the
                    // invalid-agent-certificate key. Every non-zero code, including ones outside 1
                    // to 4 that keep the default remark, also records scan error code 5027 for the
                    // resource.
                    if (isOfflineMetaMissing != 0) {
                        if (isOfflineMetaMissing == 1) {
                            remarks = "dc.db.agent.config.patchscan.scan_succes_without_offlinemeta_server";
                        } else if (isOfflineMetaMissing == 2) {
                            remarks = "dc.db.agent.config.patchscan.scan_succes_without_offlinemeta_DS";
                        } else if (isOfflineMetaMissing == 3) {
                            remarks = "dc.db.agent.config.patchscan.scan_succes_without_offlinemeta_invalid_agent_certificate";
                        } else if (isOfflineMetaMissing == 4) {
                            remarks = "dc.db.agent.config.patchscan.scan_succes_without_offlinemeta_unmanaged_edition";
                        }
                        PatchUtil.updatePatchScanFailedErrorCode(resourceID, 5027);
                    }
                }
                if (!isNoDiff) {
                    // Deletions, additions and updates are written inside this one transaction.
                    // Deletions run first, so a row that appears in both "1" and "0" of the same
                    // upload ends up present.
                    SyMUtil.getUserTransaction().begin();
                    if (patchData.has("1")) {
                        final JSONObject deletePatchData = patchData.getJSONObject("1");
                        delPatchScanDiffData(deletePatchData, resourceID);
                    }
                    if (patchData.has("0")) {
                        final JSONObject newPatchData = patchData.getJSONObject("0");
                        addorUpdatePatchScanDiffData(newPatchData, resourceID);
                    }
                    if (patchData.has("2")) {
                        final JSONObject udpatePatchData = patchData.getJSONObject("2");
                        addorUpdatePatchScanDiffData(udpatePatchData, resourceID);
                    }
                    // With no resource ID, the install-status and deployment-status updates are
                    // skipped, but the scan-status update below still runs.
                    if (resourceID != null) {
                        final PatchConfigUtil configUtil = new PatchConfigUtil();
                        logger.log(Level.FINE, "populatePatchScanDiffDetails : Going to update InstallPatchStatus & ResourceDeploymentStatus");
                        // True only when at least one of the three sections contains an
                        // AffectedPatchStatus or DeclinedAffPatchStatus table. For example,
                        // {"0":{"ResourceToMSSoftware":{}}} skips the install-status refresh,
                        // while {"2":{"AffectedPatchStatus":{}}} runs it.
                        if (!((!patchData.has("0") || (!patchData.getJSONObject("0").has("AffectedPatchStatus") && !patchData.getJSONObject("0").has("DeclinedAffPatchStatus"))) && (!patchData.has("1") || (!patchData.getJSONObject("1").has("AffectedPatchStatus") && !patchData.getJSONObject("1").has("DeclinedAffPatchStatus"))) && (!patchData.has("2") || (!patchData.getJSONObject("2").has("AffectedPatchStatus") && !patchData.getJSONObject("2").has("DeclinedAffPatchStatus"))))) {
                            configUtil.updateInstallPatchStatusAfterScan(resourceID, isRebootScan, Boolean.TRUE);
                        }
                        // The deployment status is refreshed for every diff that is applied,
                        // whether or not patch status tables were present.
                        configUtil.addOrUpdateResDeployStatus(resourceID);
                        logger.log(Level.FINE, "populatePatchScanDiffDetails : Updated InstallPatchStatus & ResourceDeploymentStatus");
                    }
                    // Read before the commit, so a missing currScanTime throws while the
                    // transaction is still open and the catch block rolls it back.
                    final Long agentScanTime = Long.valueOf(agentData.get("currScanTime").toString());
                    // The commit comes before the scan-status update, so that update and the
                    // summary scheduling below run outside the transaction. The flag argument here
                    // is 1, while the no-diff branch passes 0.
                    SyMUtil.getUserTransaction().commit();
                    this.patchutil.updateClientScanStatus(resourceID, 2, 228, remarks, null, 1, agentScanTime);
                    Long customerID = Long.valueOf(agentData.get("CUSTOMER_ID").toString());
                    final ArrayList resList = new ArrayList();
                    resList.add(resourceID);
                    // Two PatchReportDetails parameters decide whether a resource summary task is
                    // queued immediately. A missing parameter counts as false, and any value other
                    // than "true" (ignoring case) is false.
                    String noResSS = PatchResourceSummaryUtil.getPatchReportDetails("noResourceSummarySchedulerExec");
                    String fallBack = PatchResourceSummaryUtil.getPatchReportDetails("fallBackResSummary");
                    Boolean noResSummaryScheduler = (noResSS == null) ? Boolean.FALSE : Boolean.parseBoolean(noResSS);
                    Boolean fallBackFlag = (fallBack == null) ? Boolean.FALSE : Boolean.parseBoolean(fallBack);
                    Boolean isResSummaryCompleted = Boolean.FALSE;
                    // Queues PatchResourceSummaryGenTask on the patchPool scheduler pool, asking
                    // it to run initiateResourceAndDeploymentSummaryForResourceID for this
                    // resource with the deployment summary enabled.
                    if (noResSummaryScheduler || fallBackFlag) {
                        final Properties prop = new Properties();
                        prop.put("resourceID", resourceID);
                        prop.put("customerID",customerID);
                        prop.put("METHOD_EXECUTOR", "initiateResourceAndDeploymentSummaryForResourceID");
                        prop.put("isScan", Boolean.TRUE);
                        prop.put("triggerDeploymentSummary", Boolean.TRUE);
                        final HashMap taskMapInfo = new HashMap();
                        taskMapInfo.put("taskName", "PatchSummaryTrigger");
                        taskMapInfo.put("poolName", "patchPool");
                        taskMapInfo.put("schedulerTime", System.currentTimeMillis());
                        final Logger patchSummarylogger = Logger.getLogger("PatchSummaryLogger");
                        patchSummarylogger.log(Level.INFO, "Initiating RDS for ResourceID: {0} :: TriggerPoint: OnDemand Scan", new Object[]{resourceID});
                        ApiFactoryProvider.getSchedulerAPI().executeAsynchronously("com.adventnet.sym.server.patch.util.PatchResourceSummaryGenTask", taskMapInfo, prop, "patchPool");
                        // Prevents the manual-scan branch below from queuing a second task, so
                        // each upload queues at most one summary task.
                        isResSummaryCompleted = Boolean.TRUE;
                    }
                    if (agentData.has("SCAN_TYPE")) {
                        final String scanType2 = agentData.get("SCAN_TYPE").toString();
                        // Manual scans get their own summary task, with the same properties as
                        // above, only when neither report flag already queued one.
                        if (scanType2 != null && scanType2.contains("Manual") && !isResSummaryCompleted) {
                            final Properties prop2 = new Properties();
                            prop2.put("resourceID", resourceID);
                            prop2.put("customerID",customerID);
                            prop2.put("METHOD_EXECUTOR", "initiateResourceAndDeploymentSummaryForResourceID");
                            prop2.put("isScan", Boolean.TRUE);
                            prop2.put("triggerDeploymentSummary", Boolean.TRUE);
                            final HashMap taskMapInfo2 = new HashMap();
                            taskMapInfo2.put("taskName", "PatchSummaryTrigger");
                            taskMapInfo2.put("poolName", "patchPool");
                            taskMapInfo2.put("schedulerTime", System.currentTimeMillis());
                            final Logger patchSummarylogger2 = Logger.getLogger("PatchSummaryLogger");
                            patchSummarylogger2.log(Level.INFO, "Initiating RDS for ResourceID: {0} :: TriggerPoint: OnDemand Scan", new Object[]{resourceID});
                            ApiFactoryProvider.getSchedulerAPI().executeAsynchronously("com.adventnet.sym.server.patch.util.PatchResourceSummaryGenTask", taskMapInfo2, prop2, "patchPool");
                        }
                    }
                } else {
                    // With nothing to apply, only reboot scans refresh install and deployment
                    // status, using the same patch-status-table condition as the diff branch.
                    if (isRebootScan && resourceID != null) {
                        final PatchConfigUtil configUtil2 = new PatchConfigUtil();
                        logger.log(Level.FINE, "populatePatchScanDiffDetails : Going to update InstallPatchStatus & ResourceDeploymentStatus");
                        if (!((!patchData.has("0") || (!patchData.getJSONObject("0").has("AffectedPatchStatus") && !patchData.getJSONObject("0").has("DeclinedAffPatchStatus"))) && (!patchData.has("1") || (!patchData.getJSONObject("1").has("AffectedPatchStatus") && !patchData.getJSONObject("1").has("DeclinedAffPatchStatus"))) && (!patchData.has("2") || (!patchData.getJSONObject("2").has("AffectedPatchStatus") && !patchData.getJSONObject("2").has("DeclinedAffPatchStatus"))))) {
                            configUtil2.updateInstallPatchStatusAfterScan(resourceID, isRebootScan, Boolean.TRUE);
                        }
                        configUtil2.addOrUpdateResDeployStatus(resourceID);
                        logger.log(Level.FINE, "populatePatchScanDiffDetails : Updated InstallPatchStatus & ResourceDeploymentStatus");
                    }
                    final Long agentScanTime = Long.valueOf(agentData.get("currScanTime").toString());
                    // Records the agent's current scan time with flag 0 and then clears stored
                    // scan errors. No transaction is opened on this path.
                    this.patchutil.updateClientScanStatus(resourceID, 2, 228, remarks, null, 0, agentScanTime);
                    PatchUtil.deletePatchScanError(resourceID);
                }
            } else {
                queueLogger.log(Level.INFO, "Prev scan time from agent and server mismatch, hence initiating full scan");
                // When the diff_scan_fail_schedule_enabled parameter is "true" (ignoring case),
                // the resource is marked with a failure time and a DIFF_SCAN_FAILED status so a
                // later cycle rescans it. Otherwise a full on-demand scan starts right away.
                String isDiffScanSchedulerEnabled = PatchUtil.getInstance().getPatchDBParameter("diff_scan_fail_schedule_enabled");
                if (isDiffScanSchedulerEnabled != null && isDiffScanSchedulerEnabled.equalsIgnoreCase("true")) {
                    queueLogger.log(Level.INFO, "Diff scan scheduler enabled so initiating scan via diff scan fail process. Full scan update will occur on next refresh cycle.");
                    markFailureForAgentDiffScan(resourceID);
                    PatchUtil.getInstance().updateClientScanStatus(resourceID, 0, 226, "dc.common.DIFF_SCAN_FAILED");
                } else {
                    initiateOnDemandScan(resourceID);
                }
            }
        } catch (Exception e) {
            SyMLogger.error(queueLogger, PatchSummaryUtil.sourceClass, sourceMethod, "Exception while processing Patch Scan Diff JSON. ", e);
            e.printStackTrace();
            try {
                // A failed rollback is only logged, so the fallback scan below still runs.
                SyMUtil.getUserTransaction().rollback();
            } catch (final Exception ee) {
                SyMLogger.error(queueLogger, PatchSummaryUtil.sourceClass, sourceMethod, "Exception while rolling back, while processing Patch Scan Diff JSON. ", ee);
                ee.printStackTrace();
            }
            // Same choice as the time-mismatch path: either a failure mark and failed status, or
            // an immediate on-demand scan.
            String isDiffScanSchedulerEnabled = PatchUtil.getInstance().getPatchDBParameter("diff_scan_fail_schedule_enabled");
            if (isDiffScanSchedulerEnabled != null && isDiffScanSchedulerEnabled.equalsIgnoreCase("true")) {
                queueLogger.log(Level.INFO, "Diff scan scheduler enabled so initiating scan via diff scan fail process. Full scan update will occur on next refresh cycle.");
                markFailureForAgentDiffScan(resourceID);
                PatchUtil.getInstance().updateClientScanStatus(resourceID, 0, 226, "dc.common.DIFF_SCAN_FAILED");
            } else {
                initiateOnDemandScan(resourceID);
            }
            // Rethrown after the fallback so the caller still sees the original failure.
            throw e;
        }
    }

    /**
     * Walks one section's table names. A JSONObject value goes either to the vulnerability API
     * (listed vulnerability and security tables, with errors swallowed) or to the local keyed
     * builder. A JSONArray value goes to the vulnerability API (listed tables, errors rethrown)
     * or, for PackageInfoFromAgent, to the package-details update. Other array tables are ignored.
     * The finally block marks the scan complete for the resource even when an exception is thrown.
     */
    public void addorUpdatePatchScanDiffData(final JSONObject patchData, final Long resourceID) throws Exception {
        // Declared outside the loop and reassigned only by the local builder; whatever it holds is
        // written at the end of each iteration.
        DataObject dataObject = new WritableDataObject();
        final String sourceMethod = "addPatchScanDiffData";
        try {
            final Iterator<String> keys = patchData.keys();
            while (keys.hasNext()) {
                final String tableName = keys.next();
                if (patchData.get(tableName) instanceof JSONObject) {
                    final JSONObject tableRows = patchData.getJSONObject(tableName);
                    // The contains checks match any table name holding those substrings, while the
                    // equalsIgnoreCase checks need the whole name.
                    final Boolean vulnTables = tableName.equalsIgnoreCase("ResourceToVulnerability") || tableName.equalsIgnoreCase("ResVulAffProd") || tableName.contains("DeclinedResToVuln") || tableName.contains("DeclinedResToMSSoftware") || tableName.contains("DeclinedResToWebHardening") || tableName.equalsIgnoreCase("DeclinedResToServerVuln");
                    final Boolean mcTables = tableName.equalsIgnoreCase("ResMCDetails") || tableName.contains("DeclinedResToMCDetails");
                    if (vulnTables || mcTables) {
                        try {
                            SyMLogger.debug(Logger.getLogger("ApiLogger"), PatchSummaryUtil.class.getName(), "addorUpdatePatchScanDiffData", "API call from PatchSummaryUtil to update diff data of table: " + tableName);
                            this.smpapiFactoryProvider.getVulnerabilityAPI().createAddorUpdateDataObject(tableRows, tableName, resourceID);
                        } catch (Exception ex) {
                            // In the keyed branch a failing vulnerability API call is only logged
                            // and the remaining tables are still processed.
                            SyMLogger.info(Logger.getLogger("ApiLogger"), PatchSummaryUtil.class.getName(), "addorUpdatePatchScanDiffData", "VMP not present. Proceed to PMP");
                        }
                    } else {
                        dataObject = this.createAddorUpdateDataObject(tableRows, tableName, resourceID);
                    }
                } else if (patchData.get(tableName) instanceof JSONArray) {
                    final JSONArray tableArray = patchData.getJSONArray(tableName);
                    final Boolean vulnTables2 = tableName.equals("ResWebProdDetails") || tableName.equals("ResDBProdDetails") || tableName.equalsIgnoreCase("ResourceToServerVulnerabilities") || tableName.equals("ResourceToWebHardening") || tableName.contains("DeclinedResToWebHardening") || tableName.equalsIgnoreCase("DeclinedResToServerVuln");
                    final Boolean mcTables2 = tableName.equals("DupResMCAdminUsers") || tableName.equals("DupResMCAVStatus") || tableName.equals("DupResMCTPFirewallStatus") || tableName.equals("DupResMCFirewallStatus") || tableName.equals("DupResMCBitLockerStatus") || tableName.equals("DupResMCShareDetails") || tableName.equals("ResMCAdminUsers") || tableName.equals("ResMCAVStatus") || tableName.equals("ResMCTPFirewallStatus") || tableName.equals("ResMCFirewallStatus") || tableName.equals("ResMCBitLockerStatus") || tableName.equals("ResMCShareDetails") || tableName.equals("ResourceToPortInfo") || tableName.equals("DupResMCLinuxEncryptionStatus") || tableName.equals("DupResMCLinuxSecurityModule");
                    if (vulnTables2 || mcTables2) {
                        try {
                            SyMLogger.info(Logger.getLogger("ApiLogger"), PatchSummaryUtil.class.getName(), "addorUpdatePatchScanDiffData", "API call from PatchSummaryUtil to update full diff data of table: " + tableName);
                            this.smpapiFactoryProvider.getVulnerabilityAPI().createAddorUpdateDataObject(tableArray, tableName, resourceID);
                        } catch (final Exception ex) {
                            SyMLogger.info(Logger.getLogger("ApiLogger"), PatchSummaryUtil.class.getName(), "addorUpdatePatchScanDiffData", "VMP not present. Proceed to PMP");
                            // In the array branch the failure is rethrown, which aborts this
                            // section and rolls back the caller's transaction.
                            throw ex;
                        }
                    } else if (tableName.equals("PackageInfoFromAgent")) {
                        // Package rows are built from the array and handed to PatchUtil with the
                        // constant 38; they are not written through dataObject.
                        this.patchutil.updateDepPackageDetails(this.createAddorUpdateDataObject(tableArray, tableName, resourceID), 38);
                    }
                }
                // Writes added rows and updated existing rows together; an empty object, as
                // returned for tables the builder ignores, causes no write.
                if (dataObject != null && !dataObject.isEmpty()) {
                    DataAccess.update(dataObject);
                }
            }
        } catch (Exception e) {
            SyMLogger.error(PatchSummaryUtil.queueLogger, PatchSummaryUtil.sourceClass, sourceMethod, "Exception while adding/updating new Data from Patch Scan Diff JSON. ", e);
            e.printStackTrace();
            throw e;
        } finally{
            // Runs on success and failure alike, so the completion marker is set even when the
            // section was not fully applied.
            patchutil.updatePatchScanComplete(resourceID);
        }
    }

    /**
     * Builds rows only for PackageInfoFromAgent; for any other table name it returns an empty
     * object. Each element needs all nine package columns, so in a three-element array where the
     * second element lacks CHECKSUM, two rows come back. Exceptions are logged and the rows
     * gathered so far are returned.
     */
    public DataObject createAddorUpdateDataObject(final JSONArray tableRows, final String tableName, final Long resourceID){
        final String sourceMethod = "createAddorUpdateDataObject";
        SyMLogger.info(PatchSummaryUtil.queueLogger, PatchSummaryUtil.sourceClass, sourceMethod, "Diff Scan: Add or Update the table - {0}", tableName);
        final DataObject dataObject = new WritableDataObject();
        try {
            for (int i = 0; i < tableRows.length(); ++i) {
                final JSONObject jsonObject = tableRows.getJSONObject(i);
                if (tableName.equals("PackageInfoFromAgent")) {
                    if (jsonObject.has("PATCH_ID") && jsonObject.has("PRODUCT_ID") && jsonObject.has("PACKAGE_NAME") && jsonObject.has("URL") && jsonObject.has("CHECKSUM_TYPE") && jsonObject.has("CHECKSUM") && jsonObject.has("SIZE") && jsonObject.has("FLAVOR_ID") && jsonObject.has("PACKAGE_ID")) {
                        final Row row = new Row("PackageInfoFromAgent");
                        row.set("PATCH_ID", jsonObject.get("PATCH_ID"));
                        row.set("PRODUCT_ID", jsonObject.get("PRODUCT_ID"));
                        row.set("PACKAGE_NAME", jsonObject.get("PACKAGE_NAME"));
                        row.set("URL", jsonObject.get("URL"));
                        row.set("CHECKSUM_TYPE", jsonObject.get("CHECKSUM_TYPE"));
                        row.set("CHECKSUM", jsonObject.get("CHECKSUM"));
                        row.set("SIZE", jsonObject.get("SIZE"));
                        row.set("FLAVOR_ID", jsonObject.get("FLAVOR_ID"));
                        row.set("PACKAGE_ID", jsonObject.get("PACKAGE_ID"));
                        dataObject.addRow(row);
                    } else {
                        SyMLogger.warning(PatchSummaryUtil.queueLogger, PatchSummaryUtil.sourceClass, sourceMethod, "PACKAGEINFOFROMAGENT row has missing column values, Hence Skipped - {0}", jsonObject.toString());
                    }
                }
            }
        } catch (Exception ex) {
            SyMLogger.error(PatchSummaryUtil.queueLogger, PatchSummaryUtil.sourceClass, sourceMethod, "Agent Full Diff Data Population:  while add/updating DO in diff scan handling:", ex);
        }
        return dataObject;
    }

    /**
     * Builds the write set for a keyed section in which each JSON key is an ID and its value
     * carries the data. Only four table names produce rows; for any other name the keys are
     * consumed without effect and an empty object is returned. New rows are added and rows that
     * already exist are updated in the returned object. Deletions for ResourceToMSSoftware happen
     * immediately instead.
     */
    public DataObject createAddorUpdateDataObject(final JSONObject tableRows, final String tableName, final Long resourceID) throws Exception {
        DataObject dataObject = new WritableDataObject();
        try {
            final Iterator<String> keys = tableRows.keys();
            // One timestamp is shared by every row written in this call, so all updated patch
            // statuses get the same UPDATED_TIME.
            final Long currentTime = System.currentTimeMillis();
            final List patchList = new ArrayList();
            while (keys.hasNext()) {
                final Row row = new Row(tableName);
                // Handled only while the feature flag returns false; when it returns true the key
                // falls through to the last branch and is skipped.
                if (tableName.equals("AffectedPatchStatus") && !PatchFeatureFlags.getInstance().denyRequestForVMPProfessionalEdition()) {
                    // Key is the patch ID and value the status ID: {"101":"2"} gives PATCH_ID 101
                    // and STATUS_ID 2 for this resource. Both must be numeric or valueOf throws.
                    final String patchID = keys.next().toString();
                    final String statusID = tableRows.get(patchID).toString();
                    row.set("RESOURCE_ID", resourceID);
                    row.set("PATCH_ID", Long.valueOf(patchID));
                    // The lookup row holds only the resource and patch IDs at this point; the
                    // status and time are set on it afterwards.
                    final DataObject existingDataObject = DataAccess.get("AffectedPatchStatus", row);
                    row.set("STATUS_ID", Integer.valueOf(statusID));
                    row.set("UPDATED_TIME", currentTime);
                    // The first existing object found becomes the accumulator, and later ones are
                    // merged in. If a new row was added first, later existing objects are merged
                    // into that object instead.
                    if (existingDataObject != null && !existingDataObject.isEmpty()) {
                        existingDataObject.updateRow(row);
                        if (dataObject.isEmpty()) {
                            dataObject = existingDataObject;
                        } else {
                            dataObject.merge(existingDataObject);
                        }
                    } else {
                        dataObject.addRow(row);
                    }
                } else if (tableName.equals("ResourceToMSSoftware")) {
                    // Key is the product ID and value the service pack ID. A stored row with the
                    // same three values is deleted at once, then re-added through the returned
                    // object, so the pair is rewritten, not duplicated.
                    final String productID = keys.next().toString();
                    final String servicePackID = tableRows.get(productID).toString();
                    row.set("RESOURCE_ID", resourceID);
                    row.set("PRODUCTID", Integer.valueOf(productID));
                    row.set("SERVICEPACKID", Integer.valueOf(servicePackID));
                    final DataObject existingDataObject = DataAccess.get("ResourceToMSSoftware", row);
                    if (existingDataObject != null && !existingDataObject.isEmpty()) {
                        final Row deleteRow = existingDataObject.getFirstRow("ResourceToMSSoftware");
                        DataAccess.delete("ResourceToMSSoftware", deleteRow);
                    }
                    dataObject.addRow(row);
                } else if (tableName.equals("DeclinedAffPatchStatus") && !PatchFeatureFlags.getInstance().denyRequestForVMPProfessionalEdition()) {
                    final String patchID = keys.next().toString();
                    patchList.add(patchID);
                    final String statusID = tableRows.get(patchID).toString();
                    row.set("RESOURCE_ID", resourceID);
                    row.set("PATCH_ID", Long.valueOf(patchID));
                    final DataObject existingDataObject = DataAccess.get("DeclinedAffPatchStatus", row);
                    row.set("STATUS_ID", Integer.valueOf(statusID));
                    if (existingDataObject != null && !existingDataObject.isEmpty()) {
                        existingDataObject.updateRow(row);
                        if (dataObject.isEmpty()) {
                            dataObject = existingDataObject;
                        } else {
                            dataObject.merge(existingDataObject);
                        }
                    } else {
                        dataObject.addRow(row);
                    }
                } else if (tableName.equals("ResourceAppLanguage")) {
                    // The value holds SERVICE_PACK_ID and a comma-separated LANGUAGE_ID list.
                    // {"55":{"SERVICE_PACK_ID":"3","LANGUAGE_ID":"1,2"}} yields rows (55,3,"1")
                    // and (55,3,"2"); languages keep their string form from split.
                    final String productID = keys.next().toString();
                    final JSONObject appLangInfo = tableRows.getJSONObject(productID);
                    final String servicePackID = appLangInfo.get("SERVICE_PACK_ID").toString();
                    final String[] langIDs = appLangInfo.get("LANGUAGE_ID").toString().split(",");
                    final List languageIDList = Arrays.asList(langIDs);
                    if (languageIDList != null && !languageIDList.isEmpty()) {
                        for (final Object languageID : languageIDList) {
                            final Row ralRow = new Row(tableName);
                            ralRow.set("RESOURCE_ID", resourceID);
                            ralRow.set("PRODUCT_ID", Long.valueOf(productID));
                            ralRow.set("SERVICE_PACK_ID", Long.valueOf(servicePackID));
                            ralRow.set("LANGUAGE_ID", languageID);
                            final DataObject existingDataObject2 = DataAccess.get("ResourceAppLanguage", ralRow);
                            // Only combinations not already stored are added, so existing language
                            // rows are never updated or duplicated.
                            if (existingDataObject2 == null || existingDataObject2.isEmpty()) {
                                dataObject.addRow(ralRow);
                            }
                        }
                    }
                } else {
                    // Advances the iterator for unhandled tables; without it the while loop would
                    // never end.
                    keys.next();
                }
            }
            // Declined patches are also stamped in DeletedAffPatchStatus with the current time.
            if (patchList != null && patchList.size() > 0 && tableName.equalsIgnoreCase("DeclinedAffPatchStatus") && !PatchFeatureFlags.getInstance().denyRequestForVMPProfessionalEdition()) {
                this.addOrUpdateDeletedAffPatchStatus(resourceID, patchList);
            }
            return dataObject;
        } catch (final Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Applies the deletion section. Keyed tables go to the vulnerability API (errors swallowed) or
     * to the local deleteRowsForJSON. Array tables go to the vulnerability API only for four
     * names, with errors rethrown; other arrays are skipped. Any exception that reaches the outer
     * catch is logged and rethrown so the caller's transaction can roll back.
     */
    public void delPatchScanDiffData(final JSONObject patchData, final Long resourceID) throws Exception {
        final String sourceMethod = "delPatchScanDiffData";
        try {
            final Iterator<String> keys = patchData.keys();
            while (keys.hasNext()) {
                final String tableName = keys.next();
                if (patchData.get(tableName) instanceof JSONObject) {
                    final JSONObject tableRows = patchData.getJSONObject(tableName);
                    final Boolean vulnTables = tableName.equalsIgnoreCase("ResourceToVulnerability") || tableName.equalsIgnoreCase("ResourceToServerVulnerabilities") || tableName.equalsIgnoreCase("ResVulAffProd") || tableName.equalsIgnoreCase("DeclinedResToVuln") || tableName.equalsIgnoreCase("DeclinedResToServerVuln") || tableName.equalsIgnoreCase("DeclinedResToWebHardening") || tableName.equalsIgnoreCase("DeclinedResToMSSoftware");
                    // Uses contains for the admin-user and antivirus names, so longer names
                    // holding those substrings are routed to the vulnerability API as well.
                    final Boolean mcTables = (tableName.equalsIgnoreCase("ResMCDetails") || tableName.contains("ResMCAdminUsers") || tableName.contains("ResMCAVStatus") || tableName.equalsIgnoreCase("ResourceToWebHardening") || tableName.contains("DeclinedResToMCDetails")) ? true : false;
                    // PatchMgmtOSInfo deletions are skipped, whatever the classification above
                    // decided.
                    if (tableName.equalsIgnoreCase("PatchMgmtOSInfo")) {
                        continue;
                    }
                    if (vulnTables || mcTables) {
                        try {
                            SyMLogger.info(Logger.getLogger("ApiLogger"), PatchSummaryUtil.class.getName(), "delPatchScanDiffData", "API call from PatchSummaryUtil to delete diff scan data for table: " + tableName);
                            this.smpapiFactoryProvider.getVulnerabilityAPI().deleteRowsForJSON(tableRows, tableName, resourceID);
                        } catch (Exception ex) {
                            SyMLogger.info(Logger.getLogger("ApiLogger"), PatchSummaryUtil.class.getName(), "delPatchScanDiffData", "VMP not present. Proceed to PMP");
                        }
                    } else {
                        this.deleteRowsForJSON(tableRows, tableName, resourceID);
                    }
                } else {
                    if (patchData.get(tableName) instanceof JSONArray) {
                        final JSONArray tableArray = patchData.getJSONArray(tableName);
                        // Only these four table names have array deletions applied; arrays for
                        // every other table are skipped.
                        final Boolean vulnTables2 = tableName.equals("DeclinedResToServerVuln") || tableName.equals("DeclinedResToWebHardening") || tableName.equalsIgnoreCase("ResourceToServerVulnerabilities") || tableName.equals("ResourceToWebHardening");
                        if (!vulnTables2) {
                            continue;
                        }
                        try {
                            SyMLogger.info(Logger.getLogger("ApiLogger"), PatchSummaryUtil.class.getName(), "delPatchScanDiffData", "API call from PatchSummaryUtil to delete full diff data of table: " + tableName);
                            new SMPAPIFactoryProvider().getVulnerabilityAPI().deleteRowsForJSON(tableArray, tableName, resourceID);
                        } catch (Exception ex) {
                            SyMLogger.info(Logger.getLogger("ApiLogger"), PatchSummaryUtil.class.getName(), "delPatchScanDiffData", "VMP not present. Proceed to PMP");
                            throw ex;
                        }
                    }
                }
            }
        } catch (Exception e) {
            SyMLogger.error(PatchSummaryUtil.queueLogger, PatchSummaryUtil.sourceClass, sourceMethod, "Exception while deleting the Data obtained from Patch Scan Diff JSON. ", e);
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Deletes language rows product by product. Each product's criteria combine resource, product,
     * service pack and an IN over its comma-separated languages. Product keys are turned into
     * Integers and back into Strings for the JSON lookup, so they must be plain decimal numbers: a
     * key such as "055" becomes "55" and is not found.
     */
    private void deleteResAppLangRows(final Integer[] prodList, final JSONObject tableRows, final String tableName, final Long resourceID) throws Exception {
        final String sourceMethod = "deleteResAppLangRows";
        try {
            final Criteria resCrit = new Criteria(Column.getColumn(tableName, "RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
            int iter = 0;
            while (iter < prodList.length) {
                Criteria criteria = new Criteria();
                final String productID = String.valueOf(prodList[iter++]);
                final JSONObject appLangInfo = tableRows.getJSONObject(productID);
                final String servicePackID = appLangInfo.get("SERVICE_PACK_ID").toString();
                final String[] langIDs = appLangInfo.get("LANGUAGE_ID").toString().split(",");
                final List languageIDList = Arrays.asList(langIDs);
                final Criteria prodCrit = new Criteria(Column.getColumn("ResourceAppLanguage", "PRODUCT_ID"), productID, QueryConstants.EQUAL);
                final Criteria spCrit = new Criteria(Column.getColumn("ResourceAppLanguage", "SERVICE_PACK_ID"), servicePackID, QueryConstants.EQUAL);
                final Criteria langCrit = new Criteria(Column.getColumn("ResourceAppLanguage", "LANGUAGE_ID"), languageIDList.toArray(), QueryConstants.IN);
                criteria = resCrit.and(prodCrit.and(spCrit.and(langCrit)));
                DataAccess.delete(tableName, criteria);
            }
        } catch (Exception e) {
            SyMLogger.error(PatchSummaryUtil.queueLogger, PatchSummaryUtil.sourceClass, sourceMethod, "Exception while deleting the ResourceAppLanguage Data obtained from Patch Scan Diff JSON. ", e);
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Deletes rows named by the keys of tableRows for this resource; for patch and MS-software
     * tables the JSON values are not read. ResourceAppLanguage is delegated to
     * deleteResAppLangRows. Patch status tables delete by PATCH_ID and ResourceToMSSoftware by
     * PRODUCTID. Any other table name deletes nothing.
     */
    public void deleteRowsForJSON(final JSONObject tableRows, final String tableName, final Long resourceID) throws Exception {
        final String sourceMethod = "deleteRowsForJSON";
        try {
            final Iterator<String> keys = tableRows.keys();
            List patchList = new ArrayList();
            patchList = IteratorUtils.toList(keys);
            if (tableName.equals("ResourceAppLanguage")) {
                this.deleteResAppLangRows(this.convertStringToIntegerArray((String[]) patchList.toArray(new String[0])), tableRows, tableName, resourceID);
            } else {
                Criteria criteria = new Criteria(Column.getColumn(tableName, "RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
                if (tableName.equals("AffectedPatchStatus") || tableName.equals("DeclinedAffPatchStatus")) {
                    if (tableName.equals("AffectedPatchStatus")) {
                        // Recorded before the delete, so removed affected patches keep a
                        // timestamped trace; that method logs its own failures and does not stop
                        // the delete.
                        this.addOrUpdateDeletedAffPatchStatus(resourceID, patchList);
                    }
                    // Keys must parse as longs; {"12":..,"7":..} deletes patches 12 and 7 for the
                    // resource in one statement.
                    final Criteria patchCrit = new Criteria(Column.getColumn(tableName, "PATCH_ID"), this.convertStringToLongArray((String[]) patchList.toArray(new String[0])), QueryConstants.IN);
                    criteria = criteria.and(patchCrit);
                    DataAccess.delete(tableName, criteria);
                } else if (tableName.equals("ResourceToMSSoftware")) {
                    // Product keys must fit in an int; larger values make the conversion throw
                    // before anything is deleted.
                    final Criteria prodCrit = new Criteria(Column.getColumn("ResourceToMSSoftware", "PRODUCTID"), this.convertStringToIntegerArray((String[]) patchList.toArray(new String[0])), QueryConstants.IN);
                    criteria = criteria.and(prodCrit);
                    DataAccess.delete(tableName, criteria);
                }
            }
        } catch (Exception e) {
            SyMLogger.error(PatchSummaryUtil.queueLogger, PatchSummaryUtil.sourceClass, sourceMethod, "Exception while deleting the Data obtained from Patch Scan Diff JSON. ", e);
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Upserts one DeletedAffPatchStatus row per patch ID for the resource, setting UPDATED_TIME to
     * now. Existing rows are fetched in one query and matched in memory, so the method needs one
     * read and one write. A non-numeric ID makes the conversion throw, and then nothing is
     * written. All errors are logged and not rethrown.
     */
    public void addOrUpdateDeletedAffPatchStatus(final Long resourceID, final List patchList) {
        try {
            final Long[] patchesList = this.convertStringToLongArray((String[]) patchList.toArray(new String[0]));
            if (patchesList != null) {
                final Long currentTime = System.currentTimeMillis();
                DataObject dataObject = new WritableDataObject();
                final Criteria resCriteria = new Criteria(Column.getColumn("DeletedAffPatchStatus", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
                final Criteria patchCriteria = new Criteria(Column.getColumn("DeletedAffPatchStatus", "PATCH_ID"), patchesList, QueryConstants.IN);
                dataObject = DataAccess.get("DeletedAffPatchStatus", resCriteria.and(patchCriteria));
                for (int i = 0; i < patchesList.length; ++i) {
                    final Long patchID = patchesList[i];
                    final Criteria resCrit = new Criteria(Column.getColumn("DeletedAffPatchStatus", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
                    final Criteria patchCrit = new Criteria(Column.getColumn("DeletedAffPatchStatus", "PATCH_ID"), patchID, QueryConstants.EQUAL);
                    final Criteria criteria = resCrit.and(patchCrit);
                    // Finds the row for this patch among those fetched above; a missing row means
                    // a new one is added.
                    final Row existingRow = dataObject.getRow("DeletedAffPatchStatus", criteria);
                    if (existingRow != null) {
                        existingRow.set("UPDATED_TIME", currentTime);
                        dataObject.updateRow(existingRow);
                    } else {
                        final Row row = new Row("DeletedAffPatchStatus");
                        row.set("PATCH_ID", patchID);
                        row.set("RESOURCE_ID", resourceID);
                        row.set("UPDATED_TIME", currentTime);
                        dataObject.addRow(row);
                    }
                }
                if (dataObject != null && !dataObject.isEmpty()) {
                    DataAccess.update(dataObject);
                }
            }
        } catch (final Exception e) {
            SyMLogger.error(PatchSummaryUtil.queueLogger, PatchSummaryUtil.sourceClass, "addOrUpdateDeletedAffPatchStatus", "Exception while adding the Data to deletedaffpatchstatus table. ", e);
            e.printStackTrace();
        }
    }

    /**
     * Parses each string with Long.parseLong, so {"12","7"} becomes [12, 7]. A non-numeric, null
     * or out-of-range element throws NumberFormatException, which is logged and rethrown.
     */
    public Long[] convertStringToLongArray(final String[] numbers) throws Exception {
        final String sourceMethod = "convertStringToLongArray";
        try {
            final Long[] result = Arrays.stream(numbers).map(Long::parseLong).toArray(Long[]::new);
            return result;
        } catch (Exception e) {
            SyMLogger.error(PatchSummaryUtil.queueLogger, PatchSummaryUtil.sourceClass, sourceMethod, "Exception while converting the list obtained from to be deleted Patch Scan Diff JSON. ", e);
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Same as the long version but with Integer.parseInt, so values above 2147483647 such as
     * "3000000000" throw.
     */
    public Integer[] convertStringToIntegerArray(final String[] numbers) throws Exception {
        final String sourceMethod = "convertStringToIntegerArray";
        try {
            final Integer[] result = Arrays.stream(numbers).map(Integer::parseInt).toArray(Integer[]::new);
            return result;
        } catch (Exception e) {
            SyMLogger.error(PatchSummaryUtil.queueLogger, PatchSummaryUtil.sourceClass, sourceMethod, "Exception while converting the list obtained from to be deleted Patch Scan Diff JSON. ", e);
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Returns false only when a PatchClientScanStatus row exists and its LAST_SCAN_TIME_AGENT
     * equals the agent's prevScanTime, for example 5000 and 5000. A missing row or any difference
     * gives true. After markFailureForAgentDiffScan, the stored value is 5001, so a later diff
     * matches only if the agent reports 5001. A null stored time makes longValue throw, and that
     * exception is rethrown.
     */
    public boolean isFullScanRequired(final JSONObject agentData, final Long resourceID) throws Exception {
        final String sourceMethod = "isFullScanRequired";
        boolean isFullScanRequired = true;
        // Only appears in the mismatch log lines, when no scan status row exists.
        Long scanTimeServer = -11L;
        try {
            final Long prevScanTime = Long.valueOf(agentData.get("prevScanTime").toString());
            final Criteria criteria = new Criteria(new Column("PatchClientScanStatus", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
            final DataObject dataObject = DataAccess.get("PatchClientScanStatus", criteria);
            if (dataObject != null && !dataObject.isEmpty()) {
                final Row scanRow = dataObject.getFirstRow("PatchClientScanStatus");
                scanTimeServer = (Long) scanRow.get("LAST_SCAN_TIME_AGENT");
                PatchSummaryUtil.queueLogger.log(Level.INFO, "isFullScanRequired : Time in server : {0}", scanTimeServer);
                if (scanTimeServer.longValue() == prevScanTime) {
                    isFullScanRequired = false;
                }
            } else {
                PatchSummaryUtil.queueLogger.log(Level.INFO, "isFullScanRequired : Time in server is empty");
            }
            PatchSummaryUtil.queueLogger.log(Level.INFO, "isFullScanRequired : Time posted by agent : {0}", String.valueOf(prevScanTime));
            if (isFullScanRequired) {
                PatchSummaryUtil.queueLogger.log(Level.INFO, "TimeMismatch : Time posted by agent :" + String.valueOf(prevScanTime) + " Time in server :" + String.valueOf(scanTimeServer));
                // Writes one tab-separated line per mismatch with the customer, name, domain and
                // both times.
                final HashMap res = SoMUtil.getInstance().getResourceHashMap(resourceID);
                PatchSummaryUtil.scanlogger.log(Level.INFO, res.get("CUSTOMER_ID") + "\t" + res.get("NAME") + "\t" + res.get("DOMAIN_NETBIOS_NAME") + "\t[" + "agent:" + prevScanTime + "|server:" + scanTimeServer + "]" + "+ TimeMismatch FullScan initiated");
            }
            return isFullScanRequired;
        } catch (Exception e) {
            SyMLogger.error(PatchSummaryUtil.queueLogger, PatchSummaryUtil.sourceClass, sourceMethod, "Exception while checking if isFullScanRequired. ", e);
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Starts a scan task for a single resource as the system user. A TaskDetails row is created
     * first so its TASK_ID can go into the properties that PatchGeneralTaskExecutor receives. A
     * null resource ID gives an empty device list and a COUNTER of 0. Failures are logged and not
     * rethrown, so callers are not told if the scan did not start.
     */
    public static void initiateOnDemandScan(final Long resourceID) {
        final String sourceMethod = "initiateOnDemandScan";
        final ArrayList deviceList = new ArrayList();
        try {
            if (resourceID != null) {
                deviceList.add(resourceID);
            }
            PatchSummaryUtil.queueLogger.log(Level.INFO, "Patch Management : going to initiate scan for clients " + deviceList);
            final Properties properties = new Properties();
            properties.put("devices", deviceList);
            properties.put("COUNTER", new Integer(deviceList.size()));
            properties.put("operationType", new Integer(4));
            properties.put("isAgentInstall", Boolean.FALSE);
            properties.put("userName", "DC-SYSTEM-USER");
            properties.put("SCAN_TYPE", "1");
            properties.put("WAIT_SCAN_TIMEOUT", "false");
            final Long loginID = DMUserHandler.getUserID("DC-SYSTEM-USER");
            properties.put("techId", loginID);
            // Must run before executeAsync, since the task ID it creates is added to the same
            // properties.
            final DataObject taskDetailsDO = TaskUtil.getInstance().createTaskDetailsDO(properties);
            final Row taskRow = taskDetailsDO.getRow("TaskDetails");
            final Long taskID = (Long) taskRow.get("TASK_ID");
            properties.put("taskId", taskID);
            properties.put("isFromScheduler", false);
            final PatchGeneralTaskExecutor taskScheduler = new PatchGeneralTaskExecutor();
            taskScheduler.executeAsync(properties);
            PatchSummaryUtil.queueLogger.log(Level.INFO, "Patch Management : Patch Data Fetching for" + deviceList + " successfully initiated!!!");
        } catch (Exception ex) {
            SyMLogger.error(PatchSummaryUtil.queueLogger, PatchSummaryUtil.sourceClass, sourceMethod, "Exception during initiating on demand scan : " + deviceList, ex);
            ex.printStackTrace();
        }
    }

    /**
     * Stores the same three parameters as updateDiffSettingsWithoutMetaGeneration, but regenerates
     * the XML through generateDiffScanSettingsXML(), which covers managed customers and also
     * rebuilds their customer metadata.
     */
    public static void updateDiffSettings(final String enableDiff, final String enableOneTimeFull) {
        try {
            addOrUpdatePatchDBDetails("ENABLE_DIFF_SCAN", enableDiff);
            addOrUpdatePatchDBDetails("ENABLE_ONE_TIME_FULL_SCAN", enableOneTimeFull);
            addOrUpdatePatchDBDetails("FULL_SCAN_UPDATED_TIME", Long.toString(System.currentTimeMillis()/1000));
            generateDiffScanSettingsXML();
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Upserts one PatchDBDetails parameter by PARAM_NAME. If several rows share the name, only the
     * first one fetched is changed. Errors are printed and not rethrown, so callers cannot tell
     * whether the value was stored.
     */
    public static void addOrUpdatePatchDBDetails(final String paramName, final String paramValue) {
        try {
            final SelectQuery selectQuery = (SelectQuery) new SelectQueryImpl(Table.getTable("PatchDBDetails"));
            selectQuery.addSelectColumn(Column.getColumn("PatchDBDetails", "*"));
            final Criteria criteria = new Criteria(Column.getColumn("PatchDBDetails", "PARAM_NAME"), paramName, QueryConstants.EQUAL);
            selectQuery.setCriteria(criteria);
            final DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            if (dataObject != null) {
                if (dataObject.isEmpty()) {
                    final Row row = new Row("PatchDBDetails");
                    row.set("PARAM_NAME", paramName);
                    row.set("PARAM_VALUE", paramValue);
                    dataObject.addRow(row);
                } else {
                    final Row row = dataObject.getFirstRow("PatchDBDetails");
                    row.set("PARAM_VALUE", paramValue);
                    dataObject.updateRow(row);
                }
                if (!dataObject.isEmpty()) {
                    DataAccess.update(dataObject);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the settings XML for one customer, or for all managed customers when customerID is
     * null, and always regenerates customer metadata.
     */
    public static void generateDiffScanSettingsXML(final Long customerID) {
        generateDiffScanSettingsXML(customerID, true);
    }

    /**
     * Writes patch-diff-scan-settings.xml for each target customer, then registers it in customer
     * meta for all of them in one call. Customer metadata is regenerated only when isCXMetaReGen
     * is true. If none of the parameters exist, nothing is written or registered. Exceptions are
     * logged as warnings.
     */
    public static void generateDiffScanSettingsXML(final Long customerID, final boolean isCXMetaReGen) {
        try {
            SelectQuery query = new SelectQueryImpl(new Table("PatchDBDetails"));
            final Criteria criteria = new Criteria(Column.getColumn("PatchDBDetails", "PARAM_NAME"), new String[]
                {"ENABLE_DIFF_SCAN", "ENABLE_ONE_TIME_FULL_SCAN","FULL_SCAN_UPDATED_TIME"}, QueryConstants.IN);
            query.setCriteria(criteria);
            query.addSelectColumn(new Column("PatchDBDetails", "PARAM_ID"));
            query.addSelectColumn(new Column("PatchDBDetails", "PARAM_NAME"));
            query.addSelectColumn(new Column("PatchDBDetails", "PARAM_VALUE"));
            final DataObject dobj = SyMUtil.getPersistence().get(query);
            final DCMetaDataUtil metadatautil = DCMetaDataUtil.getInstance();
            if (!dobj.isEmpty()) {
                Long[] customerIds;
                if (customerID == null) {
                    // A null customer ID means the managed-customer list from the admin
                    // CustomerInfoUtil, not the database-wide list used in
                    // updateDiffScanSettingsXML.
                    customerIds = com.adventnet.sym.server.admin.CustomerInfoUtil.getInstance().getManagedCustomers();
                } else {
                    customerIds = new Long[1];
                    customerIds[0] = customerID;
                }
                for (final Long customerId : customerIds) {
                    final String clientdatadir = metadatautil.getClientDataDir(customerId);
                    final String fileName = clientdatadir + File.separator + "patch-diff-scan-settings.xml";
                    DCMetaDataUtil.getInstance().generateXML(dobj, fileName, "patch-diff-scan-settings");
                }
                new PatchMetaUtil().addOrUpdateCustomerMeta("patch-diff-scan-settings", customerIds);
                if (isCXMetaReGen) {
                    DCMetaDataUtil.getInstance().generateCustomerMetaData(customerIds);
                }
            }
        } catch (Exception e) {
            PatchSummaryUtil.logger.log(Level.WARNING, "Caught Exception in generateDiffScanSettingsXML : ", e);
        }
    }
    
    /**
     * The message is logged before generation starts, so it appears even if generation then fails.
     */
    public static void generateDiffScanSettingsXML() {
        PatchSummaryUtil.scanlogger.log(Level.INFO, "patch-diff-scan-settings.xml  generated for All Customers");
        generateDiffScanSettingsXML(null);
    }
    
    /**
     * Generates only resource-level summaries for the listed resources. The list must hold Long
     * values, or the array copy throws; that exception, like any other here, is only logged.
     */
    public void summaryGenerationForResource(final ArrayList resourceList, final Long customerID) throws Exception {
        try {
            final Properties prop = new Properties();
            final Properties summaryProp = new Properties();
            summaryProp.put("customerId", customerID);
            summaryProp.put("IS_ONLY_RESOURCE_SUMMARY", "true");
            summaryProp.put("resourceList", resourceList.toArray(new Long[0]));
            PatchSummaryUtil.logger.log(Level.INFO, "Generating patch summary after resource scan");
            final PatchReportHandler prh = new PatchReportHandler();
            prh.patchScanSummaryGen(summaryProp);
        } catch (Exception e) {
            PatchSummaryUtil.logger.log(Level.WARNING, "Exception while generating summary for the resource:" + resourceList + " Details: {0}", e);
        }
    }
    
    /**
     * A lastSyncTime of -1 runs a full summary and clears the IS_FULL_SUMMARY_REQUIRED flag. Any
     * other value joins the superseded, no-configuration and orphaned patch IDs into one list and
     * refreshes the scopes that reference them. For example, [10,11], null and [20] give
     * [10,11,20]; an ID found by two queries appears twice. Errors are logged and not rethrown.
     */
    public void generateSummaryAfterDBSync(final Long lastSyncTime) {
        try {
            if (lastSyncTime != -1L) {
                Long[] patchList = this.getSupercededPatchList(lastSyncTime);
                final Long[] noConfigPatchList = this.getNoConfigPatchList(lastSyncTime);
                final Long[] deletedPatches = this.getDeletedPatches(lastSyncTime);
                List patchesList = new ArrayList();
                if (patchList != null) {
                    for (final Long patchlist : patchList) {
                        patchesList.add(patchlist);
                    }
                }
                if (noConfigPatchList != null) {
                    for (final Long patchlist : noConfigPatchList) {
                        patchesList.add(patchlist);
                    }
                }
                if (deletedPatches != null) {
                    for (final Long patchlist : deletedPatches) {
                        patchesList.add(patchlist);
                    }
                }
                // Reuses patchList for the combined array, which is never null here; an empty
                // result skips the scope update.
                patchList = (Long[]) patchesList.toArray(new Long[0]);
                PatchSummaryUtil.logger.log(Level.INFO, "Going to generate summary after DB sync ");
                if (patchList != null && patchList.length > 0) {
                    PatchSummaryUtil.logger.log(Level.INFO, "Going to generate summary after DB sync for the suprceded patches size: " + patchList.length + " and list: " + patchList);
                    final Long[] custArray = CustomerInfoUtil.getInstance().getCustomerIdsFromDB();
                    this.updateTechSummaryForSupersededPatches(patchList, custArray);
                }
            } else {
                PatchSummaryUtil.logger.log(Level.INFO, "Going to generate full summary after DB sync");
                final PatchReportHandler reportHandler = new PatchReportHandler();
                final Properties prop2 = new Properties();
                prop2.put("userName", "DC-SYSTEM-USER");
                prop2.put("IS_FULL_SUMMARY", "true");
                reportHandler.updatePatchStatus(prop2);
                this.updatePatchReportDetails("IS_FULL_SUMMARY_REQUIRED", "false");
            }
        } catch (Exception e2) {
            PatchSummaryUtil.logger.log(Level.WARNING, "Problem while generating summary after DB sync", e2.getMessage());
            e2.printStackTrace();
        }
    }
    
    /**
     * Distinct patch IDs whose PatchDetails.UPDATED is later than lastSyncTime and whose Patch row
     * has ISSUPERCEDED = 1. Returns null when none match or the query fails, so callers must
     * handle null.
     */
    public Long[] getSupercededPatchList(Long lastSyncTime) {
        Long[] patchList = null;
        try {
            final SelectQuery selectQuery = (SelectQuery) new SelectQueryImpl(Table.getTable("PatchDetails"));
            final Column patchCol = Column.getColumn("PatchDetails", "PATCHID");
            selectQuery.setDistinct(true);
            Criteria criteria = new Criteria(Column.getColumn("PatchDetails", "UPDATED"), (Object)lastSyncTime, QueryConstants.GREATER_THAN);
            final Criteria joinCrit1 = new Criteria(Column.getColumn("PatchDetails", "PATCHID"), (Object)Column.getColumn("Patch", "PATCHID"), QueryConstants.EQUAL);
            final Criteria joinCrit2 = new Criteria(Column.getColumn("Patch", "ISSUPERCEDED"), (Object)1, QueryConstants.EQUAL);
            Criteria joinCrit = joinCrit1.and(joinCrit2);
            final Join join = new Join("PatchDetails", "Patch", joinCrit, Join.INNER_JOIN);
            selectQuery.addJoin(join);
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(patchCol);
            final DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            if (!dataObject.isEmpty()) {
                patchList = PatchUtil.getInstance().getLongArrayFromDO(dataObject, "PatchDetails", "PATCHID");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return patchList;
    }
    
    /**
     * Same shape as getSupercededPatchList, but joins PMPatchType rows with STATUS = 1 instead of
     * superseded patches. Returns null when none match or on error.
     */
    public Long[] getNoConfigPatchList(final Long lastSyncTime) {
        Long[] patchList = null;
        try {
            final SelectQuery selectQuery = (SelectQuery) new SelectQueryImpl(Table.getTable("PatchDetails"));
            final Column patchCol = Column.getColumn("PatchDetails", "PATCHID");
            selectQuery.setDistinct(true);
            Criteria criteria = new Criteria(Column.getColumn("PatchDetails", "UPDATED"), (Object)lastSyncTime, QueryConstants.GREATER_THAN);
            final Criteria joinCrit1 = new Criteria(Column.getColumn("PatchDetails", "PATCHID"), (Object)Column.getColumn("PMPatchType", "PATCHID"), QueryConstants.EQUAL);
            final Criteria joinCrit2 = new Criteria(Column.getColumn("PMPatchType", "STATUS"), (Object)1, QueryConstants.EQUAL);
            Criteria joinCrit = joinCrit1.and(joinCrit2);
            final Join join = new Join("PatchDetails", "PMPatchType", joinCrit, Join.INNER_JOIN);
            selectQuery.addJoin(join);
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(patchCol);
            final DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            if (!dataObject.isEmpty()) {
                patchList = PatchUtil.getInstance().getLongArrayFromDO(dataObject, "PatchDetails", "PATCHID");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return patchList;
    }
    
    /**
     * Distinct patch IDs in ScopeAffPatchStatus that have no Patch row, found by a left join
     * filtered on a null PATCHID. The lastSyncTime argument does not affect the query, so every
     * such ID is returned. Returns null when there are none.
     */
    public Long[] getDeletedPatches(final Long lastSyncTime) {
        Long[] patchList = null;
        try {
            final SelectQuery selectQuery = (SelectQuery) new SelectQueryImpl(Table.getTable("ScopeAffPatchStatus"));
            final Column patchCol = Column.getColumn("ScopeAffPatchStatus", "PATCH_ID");
            selectQuery.setDistinct(true);
            Criteria criteria = new Criteria(Column.getColumn("Patch", "PATCHID"), (Object)null, QueryConstants.EQUAL);
            final Criteria joinCrit1 = new Criteria(Column.getColumn("ScopeAffPatchStatus", "PATCH_ID"), (Object)Column.getColumn("Patch", "PATCHID"), QueryConstants.EQUAL);
            final Join join = new Join("ScopeAffPatchStatus", "Patch", joinCrit1, Join.LEFT_JOIN);
            selectQuery.addJoin(join);
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(patchCol);
            final DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            if (!dataObject.isEmpty()) {
                patchList = PatchUtil.getInstance().getLongArrayFromDO(dataObject, "ScopeAffPatchStatus", "PATCH_ID");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return patchList;
    }
    
    /**
     * Finds the scopes holding status rows for the patches, deletes those rows, then regenerates
     * reports for each scope type. Remote-office scopes also get the branch-office operations. The
     * scope lookup must come before the delete, because it reads the same ScopeAffPatchStatus rows
     * the delete removes. Errors are printed and not rethrown.
     */
    public void updateTechSummaryForSupersededPatches(final Long[] patchList, final Long[] customerIDs) {
        try {
            PatchSummaryUtil.logger.log(Level.FINEST, "updateTechSummaryForSupersededPatches invoked");
            final Map<Long, Integer> scopeMap = getScopeListForSupercededPatch(patchList);
            final ScopePatchReportHandler srh = new ScopePatchReportHandler();
            deletePatchRowsForScopes(patchList);
            // Groups scope IDs by scope type, so each type gets one updateScopePatchReports call
            // with all its scopes.
            final HashMap<Integer, ArrayList<Long>> scopeTypeTosummaryScopeId = new HashMap<Integer, ArrayList<Long>>();
            final List<Long> boScopes = new ArrayList<Long>();
            for (final Long scopeId : scopeMap.keySet()) {
                final Integer scopeType = scopeMap.get(scopeId);
                if (!scopeTypeTosummaryScopeId.containsKey(scopeType)) {
                    scopeTypeTosummaryScopeId.put(scopeType, new ArrayList<Long>());
                }
                scopeTypeTosummaryScopeId.get(scopeType).add(scopeId);
                if (scopeType == SummaryScopeConstants.REMOTE_OFFICE) {
                    boScopes.add(scopeId);
                }
            }
            final Set<Integer> SCOPETYPE = scopeTypeTosummaryScopeId.keySet();
            ArrayList<Long> scopeTypeScopeList = null;
            for (final Integer type1 : SCOPETYPE) {
                scopeTypeScopeList = scopeTypeTosummaryScopeId.get(type1);
                final Long[] scopelistall = scopeTypeScopeList.toArray(new Long[0]);
                PatchSummaryUtil.logger.log(Level.FINE, "updateTechSummaryForSupersededPatches for ScopeType:: " + type1 + " updateTechSummaryForSupersededPatches::scope list :: " + Arrays.toString(scopelistall));
                srh.updateScopePatchReports(scopelistall, type1);
            }
            if (boScopes.size() > 0) {
                srh.performBranchOfficeRelatedOperations(boScopes);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Collects the summary scopes linked to the given technicians, adds each customer's own
     * summary scope with the customer/all-managed type, and regenerates reports for each of four
     * known scope types. Scopes of any other type are collected but not regenerated. Remote-office
     * scopes also get the branch-office operations. Errors are printed only.
     */
    public void updateScopeReportsForTechList(final ArrayList techList, final Long[] custIDs) {
        try {
            final ScopePatchReportHandler srh = new ScopePatchReportHandler();
            final Map<Long, Integer> scopeMap = new HashMap<Long, Integer>();
            final SelectQuery selectQuery = (SelectQuery) new SelectQueryImpl(Table.getTable("SummaryScopeDefn"));
            selectQuery.addJoin(new Join("SummaryScopeDefn", "TechnicianScopeRel", new String[] { "SUMMARY_SCOPE_ID" }, new String[] { "SUMMARY_SCOPE_ID" }, Join.INNER_JOIN));
            selectQuery.addSelectColumn(Column.getColumn("SummaryScopeDefn", "*"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("TechnicianScopeRel", "TECH_ID"), (Object)techList.toArray(new Long[0]), QueryConstants.EQUAL));
            final DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            if (dataObject != null && !dataObject.isEmpty()) {
                final Iterator<Row> summaryScopeDefnRowIterator = dataObject.getRows("SummaryScopeDefn");
                while (summaryScopeDefnRowIterator.hasNext()) {
                    final Row summaryScopeDefnRow = summaryScopeDefnRowIterator.next();
                    scopeMap.put((Long) summaryScopeDefnRow.get("SUMMARY_SCOPE_ID"), (Integer) summaryScopeDefnRow.get("SCOPE_TYPE"));
                }
            }
            for (final Long custId : custIDs) {
                final Long summaryScopeId = PatchUtil.getInstance().getSummaryScopeIdForCustomer(custId);
                // A customer scope already found through a technician keeps the type it was stored
                // with.
                if (!scopeMap.containsKey(summaryScopeId)) {
                    scopeMap.put(summaryScopeId, SummaryScopeConstants.CUSTOMER_OR_ALL_MANAGED_COMP);
                }
            }
            final HashMap<Integer, ArrayList<Long>> ScopeTypeTosummaryScopeId = new HashMap<Integer, ArrayList<Long>>();
            final List<Long> boScopes = new ArrayList<Long>();
            for (final Long scopeId : scopeMap.keySet()) {
                final Integer scopeType = scopeMap.get(scopeId);
                if (!ScopeTypeTosummaryScopeId.containsKey(scopeType)) {
                    ScopeTypeTosummaryScopeId.put(scopeType, new ArrayList<Long>());
                }
                ScopeTypeTosummaryScopeId.get(scopeType).add(scopeId);
                if (scopeType == SummaryScopeConstants.REMOTE_OFFICE) {
                    boScopes.add(scopeId);
                }
            }
            final Set<Integer> SCOPETYPE = ScopeTypeTosummaryScopeId.keySet();
            ArrayList<Long> ScopeListallmanagcomp = null;
            ArrayList<Long> ScopeListtech = null;
            ArrayList<Long> ScopeListccg = null;
            ArrayList<Long> ScopeListro = null;
            for (final Integer type1 : SCOPETYPE) {
                if (type1.equals(SummaryScopeConstants.CUSTOMER_OR_ALL_MANAGED_COMP)) {
                    ScopeListallmanagcomp = ScopeTypeTosummaryScopeId.get(type1);
                    Long[] scopelistall = ScopeListallmanagcomp.toArray(new Long[0]);
                    srh.updateScopePatchReports(scopelistall, type1);
                }
                if (type1.equals(SummaryScopeConstants.TECHNICIAN)) {
                    ScopeListtech = ScopeTypeTosummaryScopeId.get(type1);
                    Long[] scopelist = ScopeListtech.toArray(new Long[0]);
                    srh.updateScopePatchReports(scopelist, type1);
                }
                if (type1.equals(SummaryScopeConstants.CUSTOM_GROUP)) {
                    ScopeListccg = ScopeTypeTosummaryScopeId.get(type1);
                    Long[] scopelistcg = ScopeListccg.toArray(new Long[0]);
                    srh.updateScopePatchReports(scopelistcg, type1);
                }
                if (type1.equals(SummaryScopeConstants.REMOTE_OFFICE)) {
                    ScopeListro = ScopeTypeTosummaryScopeId.get(type1);
                    Long[] scopelistro = ScopeListro.toArray(new Long[0]);
                    srh.updateScopePatchReports(scopelistro, type1);
                }
            }
            if (boScopes.size() > 0) {
                srh.performBranchOfficeRelatedOperations(boScopes);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
     
    /**
     * Reads WINDOWS_LAST_RELEASE_TIME from StaticCrawlerParams as a string and parses it to a
     * long. Returns -1 when the row is missing, the value is not numeric or the query fails. Only
     * the first row is read, and the connection and dataset are closed in the finally block.
     */
    public Long getPrevSyncTime() {
        long prevSyncTime = -1L;
        Connection conn = null;
        DataSet ds = null;
        try {
            final SelectQuery sq = new SelectQueryImpl(Table.getTable("StaticCrawlerParams"));
            final Column col = new Column("StaticCrawlerParams", "PARAM_VALUE");
            sq.addSelectColumn(col);
            final Criteria criteria = new Criteria(Column.getColumn("StaticCrawlerParams", "PARAM_NAME"), (Object)"WINDOWS_LAST_RELEASE_TIME", QueryConstants.EQUAL);
            sq.setCriteria(criteria);
            final RelationalAPI relapi = RelationalAPI.getInstance();
            conn = relapi.getConnection();
            ds = RelationalAPI.getInstance().executeQuery(sq, conn);
            if (ds != null && ds.next()) {
                prevSyncTime = Long.parseLong((String)ds.getValue(1));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
                if (ds != null) {
                    ds.close();
                }
            } catch (Exception e2) {
                SyMLogger.debug(PatchSummaryUtil.logger, PatchSummaryUtil.sourceClass, "getPrevSyncTime", "Could not close the connection!!" + e2);
            }
        }
        return prevSyncTime;
    }
    
    /**
     * Refreshes resource health status for the customer, then regenerates scope reports for every
     * login holding the PatchMgmt_Read or Report_Read role, along with the customer's own scope.
     * Report readers are added only if not already present, so each technician appears once.
     */
    public void generateSummaryAfterHealthSettings(final Long custID) {
        try {
            final PatchReportHandler patchReportHandler = new PatchReportHandler();
            patchReportHandler.updateResourceHealthStatus(custID, null);
            final ArrayList techArray = DMUserHandler.getLoginIDsForAAARoleName("PatchMgmt_Read");
            final ArrayList reportTechArray = DMUserHandler.getLoginIDsForAAARoleName("Report_Read");
            if (reportTechArray.size() > 0) {
                for (int rt = 0; rt < reportTechArray.size(); ++rt) {
                    final Long reportReadTechId = (Long) reportTechArray.get(rt);
                    if (!techArray.contains(reportReadTechId)) {
                        techArray.add(reportReadTechId);
                    }
                }
            }
            getInstance().updateScopeReportsForTechList(techArray, new Long[] { custID });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns the stored LAST_TECH_SUMMARY_TASK_TIME parsed from its string value, or -1 when it
     * is missing or not numeric.
     */
    public Long getLastTechSummaryTaskTime() {
        Long summaryTime = -1L;
        try {
            final Criteria criteria = new Criteria(Column.getColumn("PatchReportDetails", "PARAM_NAME"), (Object)"LAST_TECH_SUMMARY_TASK_TIME", QueryConstants.EQUAL);
            final DataObject dataObject = DataAccess.get("PatchReportDetails", criteria);
            if (dataObject != null && !dataObject.isEmpty()) {
                final Row row = dataObject.getFirstRow("PatchReportDetails");
                if (row != null) {
                    summaryTime = Long.valueOf((String) row.get("PARAM_VALUE"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return summaryTime;
    }
    
    /**
     * Counts the ManagedComputer rows in PatchUtil's successful-scan diff result. A size of -1,
     * returned when that table is absent from the object, is reported as 0, as is a null or empty
     * result.
     */
    public static Integer getSuccessfullyScannedComputersCount(final Long customerID, final Long loginID, final Long summaryTime) {
        final DataObject dobj = PatchUtil.getInstance().getSucessFulScanDiffDO(customerID, loginID, summaryTime, Boolean.FALSE);
        Integer size = 0;
        if (dobj != null && !dobj.isEmpty()) {
            size = dobj.size("ManagedComputer");
            size = ((size != -1) ? size : 0);
        }
        return size;
    }
    
    /**
     * Stores the time string as LAST_TECH_SUMMARY_TASK_TIME, updating the first existing row or
     * adding a new one. A null or empty string stores nothing, and errors are printed only.
     */
    public void setLastTechSummaryTaskTime(final String currentTime) {
        try {
            if (currentTime != null && !currentTime.equals("")) {
                final Criteria criteria = new Criteria(Column.getColumn("PatchReportDetails", "PARAM_NAME"), (Object)"LAST_TECH_SUMMARY_TASK_TIME", QueryConstants.EQUAL);
                final DataObject dataObject = DataAccess.get("PatchReportDetails", criteria);
                if (dataObject != null && !dataObject.isEmpty()) {
                    final Row row = dataObject.getFirstRow("PatchReportDetails");
                    if (row != null) {
                        row.set("PARAM_VALUE", (Object)currentTime);
                        dataObject.updateRow(row);
                    }
                } else {
                    final Row row = new Row("PatchReportDetails");
                    row.set("PARAM_NAME", (Object)"LAST_TECH_SUMMARY_TASK_TIME");
                    row.set("PARAM_VALUE", (Object)currentTime);
                    dataObject.addRow(row);
                }
                DataAccess.update(dataObject);
                PatchSummaryUtil.logger.log(Level.INFO, "setLastTechSummaryTaskTime::time is ::" + currentTime);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns the value of the caller-named time column from the first ScopePatchReports row
     * linked to the technician's scopes. In MSP setups with a customer ID, only that customer's
     * scope counts. Gives -1 when no row matches or on error, and null if the column itself is
     * null.
     */
    public Long getLastSummaryGenrateTime(final Long loginID, final Long customerId, final String timeColumn) {
        Long techSummaryTime = -1L;
        try {
            final SelectQuery selectQuery = (SelectQuery) new SelectQueryImpl(Table.getTable("ScopePatchReports"));
            selectQuery.addSelectColumn(Column.getColumn("ScopePatchReports", "*"));
            selectQuery.addJoin(new Join("ScopePatchReports", "TechnicianScopeRel", new String[] { "SUMMARY_SCOPE_ID" }, new String[] { "SUMMARY_SCOPE_ID" }, Join.INNER_JOIN));
            Criteria criteria = new Criteria(Column.getColumn("TechnicianScopeRel", "TECH_ID"), (Object)loginID, QueryConstants.EQUAL);
            if (customerId != null && CustomerInfoUtil.getInstance().isMSP()) {
                criteria = criteria.and(new Criteria(Column.getColumn("TechnicianScopeRel", "SUMMARY_SCOPE_ID"), (Object)PatchUtil.getInstance().getSummaryScopeIdForCustomer(customerId), QueryConstants.EQUAL));
            }
            selectQuery.setCriteria(criteria);
            final DataObject dObj = SyMUtil.getPersistence().get(selectQuery);
            if (!dObj.isEmpty()) {
                final Row tempRow = dObj.getFirstRow("ScopePatchReports");
                techSummaryTime = (Long) tempRow.get(timeColumn);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return techSummaryTime;
    }
    
    /**
     * Deletes DeletedAffPatchStatus rows more than 30 days (2,592,000,000 ms = 30 × 86,400,000)
     * older than the last tech summary time, not the current time. For a last summary time of
     * 3,000,000,000, rows with UPDATED_TIME at or below 408,000,000 are removed. With no stored
     * time, -1 gives a negative cutoff.
     */
    public void DeletedPatchStatusCleanup() {
        try {
            final Long monthTime = 2592000000L;
            final Long lastSummaryGeneratedTime = getInstance().getLastTechSummaryTaskTime();
            final Long oldPatchesTime = lastSummaryGeneratedTime - monthTime;
            final Criteria criteria = new Criteria(Column.getColumn("DeletedAffPatchStatus", "UPDATED_TIME"), (Object)oldPatchesTime, QueryConstants.LESS_EQUAL);
            DataAccess.delete(criteria);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * A pending full summary takes precedence and clears its own flag afterwards. Only when none
     * is pending, and no remote-office scope has a report row, are remote-office scope summaries
     * generated. In MSP mode those scopes come from all customers in the database; otherwise all
     * remote-office scope IDs are used. Errors are printed only.
     */
    public void updateFullSummaryIfRequired() {
        try {
            if (isFullSummaryRequired()) {
                final PatchReportHandler reportHandler = new PatchReportHandler();
                final Properties prop = new Properties();
                prop.put("userName", "DC-SYSTEM-USER");
                prop.put("IS_FULL_SUMMARY", "true");
                reportHandler.updatePatchStatus(prop);
                updatePatchReportDetails("IS_FULL_SUMMARY_REQUIRED", "false");
            } else if (isROSummaryRequired()) {
                final ScopePatchReportHandler srh = new ScopePatchReportHandler();
                final Boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
                if (isMSP) {
                    final Long[] custArray = CustomerInfoUtil.getInstance().getCustomerIdsFromDB();
                    if (custArray != null) {
                        final List<Long> boScopeIds = PatchUtil.getInstance().getBOScopesForCustomerIds(custArray);
                        srh.generateScopeSummary(boScopeIds.toArray(new Long[0]), SummaryScopeConstants.REMOTE_OFFICE.intValue());
                    }
                } else {
                    final List<Long> boScopeIds = SummaryScopeUtil.getInstance().getAllScopeIdsByScopeType(SummaryScopeConstants.REMOTE_OFFICE);
                    srh.generateScopeSummary(boScopeIds.toArray(new Long[0]), SummaryScopeConstants.REMOTE_OFFICE.intValue());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * True only when IS_FULL_SUMMARY_REQUIRED holds "true" (ignoring case); a missing row, another
     * value or a lookup error gives false.
     */
    public boolean isFullSummaryRequired() {
        boolean isRequired = false;
        try {
            final Criteria criteria = new Criteria(Column.getColumn("PatchReportDetails", "PARAM_NAME"), (Object)"IS_FULL_SUMMARY_REQUIRED", QueryConstants.EQUAL);
            final DataObject dataObject = DataAccess.get("PatchReportDetails", criteria);
            if (dataObject != null && !dataObject.isEmpty()) {
                final Row row = dataObject.getFirstRow("PatchReportDetails");
                if (row != null) {
                    isRequired = Boolean.valueOf((String) row.get("PARAM_VALUE"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isRequired;
    }
    
    /**
     * True when no ScopePatchReports row belongs to a remote-office scope, meaning those reports
     * were never generated. A query failure gives false.
     */
    public boolean isROSummaryRequired() {
        boolean isRequired = false;
        try {
            final SelectQuery selectQuery = (SelectQuery) new SelectQueryImpl(Table.getTable("ScopePatchReports"));
            final Criteria roScopeCriteria = new Criteria(Column.getColumn("SummaryScopeDefn", "SCOPE_TYPE"), (Object)SummaryScopeConstants.REMOTE_OFFICE, QueryConstants.EQUAL);
            final Criteria scopepatchreportsJoinCriteria = roScopeCriteria.and(new Criteria(Column.getColumn("ScopePatchReports", "SUMMARY_SCOPE_ID"), (Object)Column.getColumn("SummaryScopeDefn", "SUMMARY_SCOPE_ID"), QueryConstants.EQUAL));
            selectQuery.addJoin(new Join("ScopePatchReports", "SummaryScopeDefn", scopepatchreportsJoinCriteria, Join.INNER_JOIN));
            selectQuery.addSelectColumn(Column.getColumn("ScopePatchReports", "*"));
            final DataObject dataObject = DataAccess.get(selectQuery);
            if (dataObject == null || dataObject.isEmpty()) {
                isRequired = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isRequired;
    }
    
    /**
     * Replaces a PatchReportDetails parameter by deleting the first existing row with that name
     * and inserting a new one. The delete and insert are separate calls, so a failing insert
     * leaves the parameter missing. Errors are printed only.
     */
    public void updatePatchReportDetails(final String paramName, final String paramValue) {
        try {
            final Row row = new Row("PatchReportDetails");
            row.set("PARAM_NAME", (Object)paramName);
            final DataObject dataObject = new WritableDataObject();
            final DataObject existingDataObject = DataAccess.get("PatchReportDetails", row);
            row.set("PARAM_VALUE", (Object)paramValue);
            if (existingDataObject != null && !existingDataObject.isEmpty()) {
                final Row deleteRow = existingDataObject.getFirstRow("PatchReportDetails");
                DataAccess.delete("PatchReportDetails", deleteRow);
            }
            dataObject.addRow(row);
            DataAccess.update(dataObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Shortcut for getUsersForResourceIDs returning LOGIN_ID values.
     */
    public List getLoginIDsForResourceIDs(final Long[] resourceIDs, final List aaaRoleNameList) {
        return getUsersForResourceIDs(resourceIDs, aaaRoleNameList, true);
    }
    
    /**
     * Returns distinct LOGIN_ID or USER_ID values of accounts that hold any of the named roles and
     * either are mapped directly to one of the resources, or reach a customer scope through
     * TechnicianScopeRel. In MSP mode that customer scope must belong to a customer owning one of
     * the resources. Results of both queries go into one Set, so duplicates collapse. On error,
     * the users collected so far are returned.
     */
    public List getUsersForResourceIDs(final Long[] resourceIDs, final List aaaRoleNameList, final Boolean is_LoginID) {
        final String selectedColumn = is_LoginID ? "LOGIN_ID" : "USER_ID";
        final String[] aaaRoleNameListAsArray = (String[]) aaaRoleNameList.toArray(new String[0]);
        final Set resourceManagedUsers = new HashSet();
        Criteria criteria = null;
        final SelectQuery selectQuery = (SelectQuery) new SelectQueryImpl(new Table("AaaLogin"));
        selectQuery.addJoin(new Join("AaaLogin", "AaaAccount", new String[] { "LOGIN_ID" }, new String[] { "LOGIN_ID" }, Join.INNER_JOIN));
        final SelectQuery subQuery = (SelectQuery) new SelectQueryImpl(Table.getTable("AaaAuthorizedRole"));
        // Inner query limited to accounts whose authorized role name is in the given list; it is
        // joined back to AaaAccount by ACCOUNT_ID.
        Criteria joinCrit = new Criteria(new Column("AaaAuthorizedRole", "ROLE_ID"), (Object)new Column("AaaRole", "ROLE_ID"), QueryConstants.EQUAL);
        joinCrit = joinCrit.and(new Criteria(new Column("AaaRole", "NAME"), (Object)aaaRoleNameListAsArray, QueryConstants.IN));
        subQuery.addJoin(new Join("AaaAuthorizedRole", "AaaRole", joinCrit, Join.INNER_JOIN));
        subQuery.addSelectColumn(new Column("AaaAuthorizedRole", "ACCOUNT_ID"));
        final DerivedTable derivedTable = new DerivedTable("SubAaaAuthorizedRole", subQuery);
        selectQuery.addJoin(new Join(Table.getTable("AaaAccount"), derivedTable, new String[] { "ACCOUNT_ID" }, new String[] { "ACCOUNT_ID" }, Join.INNER_JOIN));
        selectQuery.addSelectColumn(new Column("AaaLogin", "LOGIN_ID"));
        selectQuery.addSelectColumn(new Column("AaaLogin", "USER_ID"));
        // Cloned before the UserResourceMapping join is added, so the scope-based query starts
        // from the role-filtered base without the direct mapping.
        final SelectQuery allManagedQuery = (SelectQuery) selectQuery.clone();

        final boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
        selectQuery.addJoin(new Join("AaaLogin", "UserResourceMapping", new String[] { "LOGIN_ID" }, new String[] { "LOGIN_ID" }, Join.INNER_JOIN));
        final Column userResIdCol = new Column("UserResourceMapping", "RESOURCE_ID");
        userResIdCol.setDataType("BIGINT");
        criteria = new Criteria(userResIdCol, (Object)resourceIDs, QueryConstants.IN);
        selectQuery.setCriteria(criteria);
        // Groups by every selected column so each login appears once per query.
        GroupByClause groupByClause = new GroupByClause(selectQuery.getSelectColumns());
        selectQuery.setGroupByClause(groupByClause);
        try {
            RelationalAPI.getInstance().getSelectSQL(selectQuery);
            final DataObject managedUsersDO = SyMUtil.getPersistence().get(selectQuery);
            if (managedUsersDO != null) {
                final Iterator managedUsersIterator = managedUsersDO.getRows("AaaLogin");
                while (managedUsersIterator.hasNext()) {
                    final Row managedUsersRow = (Row) managedUsersIterator.next();
                    resourceManagedUsers.add(managedUsersRow.get(selectedColumn));
                }
            }
            // The scope-based query runs only when at least one resource ID was given.
            if (resourceIDs.length > 0) {
                allManagedQuery.addJoin(new Join("AaaLogin", "TechnicianScopeRel", new String[] { "LOGIN_ID" }, new String[] { "TECH_ID" }, Join.INNER_JOIN));
                allManagedQuery.addJoin(new Join("TechnicianScopeRel", "CustomerScopeRel", new String[] { "SUMMARY_SCOPE_ID" }, new String[] { "SUMMARY_SCOPE_ID" }, Join.INNER_JOIN));
                if (isMSP) {
                    // Sets the thread-local skip-customer-filter flag before the resource query
                    // runs.
                    CustomerInfoThreadLocal.setSkipCustomerFilter("true");
                    final SelectQuery selectQuery2 = (SelectQuery) new SelectQueryImpl(Table.getTable("Resource"));
                    selectQuery2.addSelectColumn(new Column("Resource", "CUSTOMER_ID"));
                    final Column resIdCol = new Column("Resource", "RESOURCE_ID");
                    resIdCol.setDataType("BIGINT");
                    selectQuery2.setCriteria(new Criteria(resIdCol, (Object)resourceIDs, QueryConstants.IN));
                    final GroupByClause groupByClause2 = new GroupByClause(selectQuery2.getSelectColumns());
                    selectQuery2.setGroupByClause(groupByClause2);
                    // Derived table named Resource holding the distinct customer IDs of the given
                    // resources, used to limit customer scopes to those customers.
                    final DerivedTable derivedTable2 = new DerivedTable("Resource", selectQuery2);
                    allManagedQuery.addJoin(new Join((Table)Table.getTable("CustomerScopeRel"), (Table)derivedTable2, new String[] { "CUSTOMER_ID" }, new String[] { "CUSTOMER_ID" }, Join.INNER_JOIN));
                }
                final GroupByClause groupByClause3 = new GroupByClause(allManagedQuery.getSelectColumns());
                allManagedQuery.setGroupByClause(groupByClause3);
                DataObject managedUsersDO2 = SyMUtil.getPersistence().get(allManagedQuery);
                if (managedUsersDO2 != null) {
                    final Iterator managedUsersIterator2 = managedUsersDO2.getRows("AaaLogin");
                    while (managedUsersIterator2.hasNext()) {
                        final Row managedUsersRow2 = (Row) managedUsersIterator2.next();
                        resourceManagedUsers.add(managedUsersRow2.get(selectedColumn));
                    }
                }
            }
        } catch (Exception exception) {
            PatchSummaryUtil.logger.log(Level.SEVERE, "Error in get Users for Query", exception);
        }
        return new ArrayList(resourceManagedUsers);
    }
    
    /**
     * Deletes ScopeAffPatchStatus and ScopeAffSystemCount rows for the patches, in batches of
     * batchSize IDs. An exception stops the remaining batches while earlier batches stay deleted;
     * it is logged and not rethrown.
     */
    private void deletePatchRowsForScopes(final Long[] patchList) {
        try {
            PatchSummaryUtil.logger.log(Level.INFO, "Entered deletePatchRowsForTechnicianAndCustomer method.  PatchList Size is " + patchList.length);
            for (int patchListIndex = 0; patchListIndex < patchList.length; patchListIndex += this.batchSize) {
                // Size of the current batch: for 2300 IDs the starts 0, 1000 and 2000 give sizes
                // 1000, 1000 and 300.
                final int arrSize = (patchListIndex + this.batchSize < patchList.length) ? this.batchSize : (patchList.length - patchListIndex);
                final Long[] patchSubList = new Long[arrSize];
                System.arraycopy(patchList, patchListIndex, patchSubList, 0, arrSize);
                final Criteria delCriteria1 = new Criteria(Column.getColumn("ScopeAffPatchStatus", "PATCH_ID"), (Object)patchSubList, QueryConstants.IN);
                final Criteria delCriteria2 = new Criteria(Column.getColumn("ScopeAffSystemCount", "PATCH_ID"), (Object)patchSubList, QueryConstants.IN);
                DataAccess.delete(delCriteria1);
                DBHandlerFactoryProvider.getDBHandler().delete(delCriteria2);
            }
        } catch (Exception exp) {
            PatchSummaryUtil.logger.log(Level.SEVERE, "Exception occurred while deleting Patch Rows for Customer and Technician.  Exception is " + exp.getMessage());
            PatchSummaryUtil.logger.log(Level.SEVERE, "StackTrace Details :: ", exp);
        }
    }
    
    /**
     * Maps each summary scope ID to its scope type for every scope with ScopeAffPatchStatus rows
     * for any of the patches, querying one batch at a time. A scope found in several batches keeps
     * one entry. On error, the map built so far is returned.
     */
    private Map<Long, Integer> getScopeListForSupercededPatch(final Long[] patchList) {
        final Set<Long> tempAllTechSet = new HashSet<Long>();
        final HashMap scopeMap = new HashMap();
        try {
            for (int patchListIndex = 0; patchListIndex < patchList.length; patchListIndex += this.batchSize) {
                final int arrSize = (patchListIndex + this.batchSize < patchList.length) ? this.batchSize : (patchList.length - patchListIndex);
                final Long[] patchSubList = new Long[arrSize];
                System.arraycopy(patchList, patchListIndex, patchSubList, 0, arrSize);
                final SelectQuery sq = (SelectQuery)new SelectQueryImpl(Table.getTable("SummaryScopeDefn"));
                sq.addJoin(new Join("SummaryScopeDefn", "ScopeAffPatchStatus", new String[] { "SUMMARY_SCOPE_ID" }, new String[] { "SUMMARY_SCOPE_ID" }, Join.INNER_JOIN));
                final Criteria crit = new Criteria(Column.getColumn("ScopeAffPatchStatus", "PATCH_ID"), (Object)patchSubList, QueryConstants.IN);
                sq.addSelectColumn(Column.getColumn("SummaryScopeDefn", "*"));
                sq.setCriteria(crit);
                final DataObject techDataObject = SyMUtil.getPersistence().get(sq);
                // The SQL is rendered only for the FINE log line and is not executed again.
                final String sql = RelationalAPI.getInstance().getSelectSQL(sq);
                PatchSummaryUtil.logger.log(Level.FINE, "Query is " + sql);
                if (!techDataObject.isEmpty()) {
                    final Iterator itr = techDataObject.getRows("SummaryScopeDefn");
                    while (itr.hasNext()) {
                        final Row summaryScopeDefnRow = (Row) itr.next();
                        scopeMap.put(summaryScopeDefnRow.get("SUMMARY_SCOPE_ID"), summaryScopeDefnRow.get("SCOPE_TYPE"));
                    }
                }
            }
        } catch (Exception exp) {
            PatchSummaryUtil.logger.log(Level.SEVERE, "Exception occurred in Method  getScopeListForSupercededPatch.  Exception is " + exp.getMessage());
            PatchSummaryUtil.logger.log(Level.SEVERE, "StackTrace :: ", exp);
        }
        return (Map<Long, Integer>)scopeMap;
    }
    
    /**
     * Returns the scope's REPORT_GENERATED_ON time when its severity-count row is missing, has no
     * LAST_UPDATED_TIME or holds a different time; otherwise returns null. A report time of 500
     * with severity time 400 gives 500; 500 with 500 gives null. A missing report row or an error
     * also gives null.
     */
    public Long isSeverityCntSummaryGenRequired(final Long summaryScopeId) {
        Long lastUpdatedTime = null;
        try {
            final SelectQuery selectQuery = (SelectQuery) new SelectQueryImpl(Table.getTable("ScopePatchReports"));
            final Criteria joinCrit1 = new Criteria(Column.getColumn("ScopePatchReports", "SUMMARY_SCOPE_ID"), (Object)Column.getColumn("ScopeSeverityPatchCnt", "SUMMARY_SCOPE_ID"), QueryConstants.EQUAL);
            final Join join = new Join("ScopePatchReports", "ScopeSeverityPatchCnt", joinCrit1, Join.LEFT_JOIN);
            selectQuery.addJoin(join);
            selectQuery.addSelectColumn(Column.getColumn("ScopePatchReports", "*"));
            selectQuery.addSelectColumn(Column.getColumn("ScopeSeverityPatchCnt", "*"));
            final Criteria techCrit = new Criteria(Column.getColumn("ScopePatchReports", "SUMMARY_SCOPE_ID"), (Object)summaryScopeId, QueryConstants.EQUAL);
            selectQuery.setCriteria(techCrit);
            final DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            RelationalAPI.getInstance().getSelectSQL(selectQuery);
            if (dataObject != null && !dataObject.isEmpty()) {
                final Row reportRow = dataObject.getRow("ScopePatchReports");
                final Row sevRow = dataObject.getRow("ScopeSeverityPatchCnt");
                if (reportRow != null) {
                    final Long reportsLastUpdatedTime = (Long) reportRow.get("REPORT_GENERATED_ON");
                    if (sevRow == null || sevRow.get("LAST_UPDATED_TIME") == null || !reportsLastUpdatedTime.equals(sevRow.get("LAST_UPDATED_TIME"))) {
                        lastUpdatedTime = reportsLastUpdatedTime;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lastUpdatedTime;
    }

    /**
     * Sets LAST_SCAN_TIME_AGENT to 5001 for the resource, so the next isFullScanRequired compares
     * the agent's prevScanTime with 5001. A resource without a scan status row is not updated.
     * Errors are logged without the exception.
     */
    public void markFailureForAgentDiffScan(Long resourceId) {
        UpdateQuery updateQuery = new UpdateQueryImpl("PatchClientScanStatus");
        updateQuery.setUpdateColumn("LAST_SCAN_TIME_AGENT",5001);
        Criteria criteria = new Criteria(new Column("PatchClientScanStatus", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL);
        updateQuery.setCriteria(criteria);
        try {
            SyMUtil.getPersistence().update(updateQuery);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in updating PATCHCLIENTSCANSTATUS while marking diff scan failure");
        }
    }
}
