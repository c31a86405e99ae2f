/*
 * Rewrites one agent's stored scan results from a DataObject the agent sends, together with a
 * Properties bag holding the resource id, scan mode and flags. processScanData does the work table
 * by table, usually by deleting the resource's existing rows and adding the new ones. It uses
 * getDataObjectForTables to cut each table out of the incoming DataObject, and deleteAvScanData to
 * remove only TYPE 4 patch rows when the scan mode is 2. When the diff-DO full scan setting is on,
 * software and patch status rows go through PatchUtil's diff update instead of delete-and-add.
 * After the tables are rewritten it fills test group data and refreshes install and deployment
 * status. The incoming DataObject is shared across these steps and is changed in place: its rows
 * receive UPDATED_TIME and RESOURCE_ID values.
 */
package com.adventnet.sym.server.patch.data;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.patch.util.PatchConfigUtil;
import com.adventnet.sym.server.patch.util.PatchSummaryUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.core.featureflags.PatchFeatureFlags;
import com.me.dc.vulnerability.core.factory.SMPAPIFactoryProvider;
import com.me.dc.vulnerability.core.handler.VMPApplicationAddOnHandler;
import com.me.dc.vulnerability.core.utils.VulUtil;
import com.me.uems.patch_mgmt.common.factory.PatchAPIFactoryProvider;
import com.me.uems.patch_mgmt.deployment.test_group.core.TestGroupDataHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DataHandler
{
    private static final Logger logger = Logger.getLogger("PatchManagementLogger");
    private static final Logger patchCollnStatusLogger = Logger.getLogger("PatchCollnStatusLogger");
    /**
     * Instance field, so each DataHandler has its own provider; processScanData uses it only to
     * reach the vulnerability API that fills the vulnerability and misconfiguration tables.
     */
    SMPAPIFactoryProvider smpapiFactoryProvider = new SMPAPIFactoryProvider();

    /**
     * Expects RESOURCE_ID and taskId as Long, DEVICENAME, SCAN_MODE and isresNull as String in
     * prop. isresNull must be present whenever any gated table is present, because equals is
     * called on it. Returns true after all steps run and false on a DataAccessException. Other
     * exceptions propagate, except inside the vulnerability and branch-os blocks, which log their
     * own failures.
     */
    public boolean processScanData(final DataObject dataObject, final Properties prop) {
        Long taskId = null;
        String resourceName = null;
        Persistence persistence = null;
        // Defaults to mode 1 when SCAN_MODE is absent. Long.decode also accepts hex or octal
        // forms, so "0x2" gives the same mode as "2".
        Long scanMode = 1L;
        try {
            persistence = SyMUtil.getPersistence();
            final Long agentId = (Long)prop.get("RESOURCE_ID");
            taskId = (Long)prop.get("taskId");
            resourceName = (String)prop.get("DEVICENAME");
            final String scanModeStr = (String)prop.get("SCAN_MODE");
            String osChange = null;
            if (prop.get("OS_CHANGED") != null) {
                osChange = (String)prop.get("OS_CHANGED");
            }
            String osProductId = null;
            if (prop.get("OS_PRODUCT_ID") != null) {
                osProductId = (String)prop.get("OS_PRODUCT_ID");
            }
            // Used only as an argument to updateInstallPatchStatusAfterScan near the end.
            boolean isRebootScan = Boolean.FALSE;
            final String isresNull = (String)prop.get("isresNull");
            if (scanModeStr != null) {
                scanMode = Long.decode(scanModeStr);
            }
            DataHandler.logger.log(Level.INFO, "ProcessScanData : Processing the scan data for resource : " + resourceName);
            // Any scanType equal to "Reboot" ignoring case, such as "REBOOT", marks the scan as a
            // reboot scan.
            if (prop.get("scanType") != null && prop.get("scanType").toString().equalsIgnoreCase("Reboot")) {
                isRebootScan = Boolean.TRUE;
            }
            final Boolean vulnTableCheck = dataObject.containsTable("ResourceToVulnerability") || dataObject.containsTable("ResourceToServerVulnerabilities") || dataObject.containsTable("DeclinedResToVuln") || dataObject.containsTable("DeclinedResToServerVuln") || dataObject.containsTable("ResVulAffProd") || dataObject.containsTable("DeletedResToVuln") || dataObject.containsTable("ResourceToWebHardening");
            final Boolean mcTableCheck = dataObject.containsTable("ResMCDetails") || dataObject.containsTable("ResMCSummary") || dataObject.containsTable("ResToRecurringMisconfig") || dataObject.containsTable("DupResMCAdminUsers") || dataObject.containsTable("DupResMCAVStatus") || dataObject.containsTable("DupResMCTPFirewallStatus") || dataObject.containsTable("DupResMCFirewallStatus") || dataObject.containsTable("DupResMCBitLockerStatus") || dataObject.containsTable("ResMCAdminUsers") || dataObject.containsTable("ResMCAVStatus") || dataObject.containsTable("ResMCTPFirewallStatus") || dataObject.containsTable("ResMCFirewallStatus") || dataObject.containsTable("ResMCBitLockerStatus") || dataObject.containsTable("ResourceToPortInfo");
            // The whole rewrite block runs if at least one of these tables appears in the scan.
            // Inside it, ResourceOfficeEditionType and ResourceAppLanguage are cleared for the
            // agent even when the scan did not carry them, so a scan holding only vulnerability
            // tables still empties both.
            if (vulnTableCheck || mcTableCheck || dataObject.containsTable("PatchMgmtOSInfo") || dataObject.containsTable("ResourceToMSSoftware") || dataObject.containsTable("ResourceAppLanguage") || dataObject.containsTable("AffectedPatchStatus") || dataObject.containsTable("ResourceOfficeEditionType") || dataObject.containsTable("DeclinedAffPatchStatus") || dataObject.containsTable("DepPackageDetails")) {
                // Edition rows are always replaced by delete-then-add. Each new row takes
                // RESOURCE_ID from agentId rather than from the incoming row, and copies only
                // PRODUCTID and OEDITIONID.
                final Criteria editionCrt = new Criteria(Column.getColumn("ResourceOfficeEditionType", "RESOURCE_ID"), (Object)agentId, QueryConstants.EQUAL);
                DataAccess.delete("ResourceOfficeEditionType", editionCrt);
                final Iterator editionItr = dataObject.getRows("ResourceOfficeEditionType");
                final DataObject editionDO = SyMUtil.getPersistence().constructDataObject();
                while (editionItr.hasNext()) {
                    final Row editionRow = (Row)editionItr.next();
                    final Row resEditionRow = new Row("ResourceOfficeEditionType");
                    resEditionRow.set("RESOURCE_ID", (Object)agentId);
                    resEditionRow.set("PRODUCTID", editionRow.get("PRODUCTID"));
                    resEditionRow.set("OEDITIONID", editionRow.get("OEDITIONID"));
                    editionDO.addRow(resEditionRow);
                }
                // Adding is skipped when the scan had no edition rows, which leaves the resource
                // with none after the delete above.
                if (!editionDO.isEmpty()) {
                    SyMUtil.getPersistence().add(editionDO);
                }
                List tableNames = new ArrayList();
                tableNames.add("ResourceToMSSoftware");
                // The returned DataObject holds the incoming ResourceToMSSoftware rows, and is
                // empty if the scan has none.
                DataObject resToMsDO = this.getDataObjectForTables(dataObject, tableNames);
                final Boolean enableDiffDOFullScan = PatchAPIFactoryProvider.getPatchDBSyncApi().isDiffDOPatchFullScanEnabled();
                if (enableDiffDOFullScan) {
                    DataHandler.logger.log(Level.FINE, "Populating ResourceToMSSoftware using Diff DO approach");
                    // Only the exact string "true" stamps the resource id here. On the non-diff
                    // path below, any value other than "false" takes the rebuild branch.
                    if (isresNull.equals("true")) {
                        resToMsDO.set("ResourceToMSSoftware", "RESOURCE_ID", (Object)agentId);
                    }
                    // The diff update compares these rows against what is stored for agentId,
                    // instead of deleting everything first.
                    PatchUtil.getInstance().performDiffDOFullScanUpdate("ResourceToMSSoftware", resToMsDO, agentId);
                }
                else {
                    // Delete-then-add path. With isresNull "false" the rows already carry the
                    // resource id and are added as they are. Otherwise each row is rebuilt with
                    // agentId, keeping only PRODUCTID and SERVICEPACKID.
                    final Criteria crt = new Criteria(Column.getColumn("ResourceToMSSoftware", "RESOURCE_ID"), (Object)agentId, QueryConstants.EQUAL);
                    DataAccess.delete("ResourceToMSSoftware", crt);
                    if (isresNull.equals("false")) {
                        DataHandler.logger.log(Level.FINE, "isresNull is false so directly adding in ResourceToMSSoftware DB");
                        persistence.add(resToMsDO);
                    }
                    else {
                        DataHandler.logger.log(Level.FINE, "isresNull is true so updating DO with resID ::" + agentId + " and then updating ResourceToMSSoftware in DB");
                        final Iterator nullIterator = resToMsDO.getRows("ResourceToMSSoftware");
                        final DataObject updateResMsDO = SyMUtil.getPersistence().constructDataObject();
                        while (nullIterator.hasNext()) {
                            final Row nullMSRow = (Row)nullIterator.next();
                            final Row updateResMsRow = new Row("ResourceToMSSoftware");
                            updateResMsRow.set("RESOURCE_ID", (Object)agentId);
                            updateResMsRow.set("PRODUCTID", nullMSRow.get("PRODUCTID"));
                            updateResMsRow.set("SERVICEPACKID", nullMSRow.get("SERVICEPACKID"));
                            updateResMsDO.addRow(updateResMsRow);
                        }
                        if (updateResMsDO != null && !updateResMsDO.isEmpty()) {
                            SyMUtil.getPersistence().add(updateResMsDO);
                        }
                    }
                }
                // Application language rows have no diff path. They are always deleted and
                // re-added, using the same isresNull rule as the software rows.
                final Criteria ralCrt = new Criteria(Column.getColumn("ResourceAppLanguage", "RESOURCE_ID"), (Object)agentId, QueryConstants.EQUAL);
                DataAccess.delete("ResourceAppLanguage", ralCrt);
                final List ralTableName = new ArrayList();
                ralTableName.add("ResourceAppLanguage");
                final DataObject ralDO = this.getDataObjectForTables(dataObject, ralTableName);
                if (isresNull.equals("false")) {
                    DataHandler.logger.log(Level.FINE, "isresNull is false so directly adding in RESOURCEAPPLANGUAGE DB");
                    persistence.add(ralDO);
                }
                else {
                    DataHandler.logger.log(Level.FINE, "isresNull is true so updating DO with resID ::" + agentId + " and then updating RESOURCEAPPLANGUAGE in DB");
                    final Iterator nullIterator2 = ralDO.getRows("ResourceAppLanguage");
                    final DataObject updateRalDO = SyMUtil.getPersistence().constructDataObject();
                    while (nullIterator2.hasNext()) {
                        final Row nullRalRow = (Row)nullIterator2.next();
                        final Row updateRalRow = new Row("ResourceAppLanguage");
                        updateRalRow.set("RESOURCE_ID", (Object)agentId);
                        updateRalRow.set("PRODUCT_ID", nullRalRow.get("PRODUCT_ID"));
                        updateRalRow.set("SERVICE_PACK_ID", nullRalRow.get("SERVICE_PACK_ID"));
                        updateRalRow.set("LANGUAGE_ID", nullRalRow.get("LANGUAGE_ID"));
                        updateRalDO.addRow(updateRalRow);
                    }
                    if (updateRalDO != null && !updateRalDO.isEmpty()) {
                        SyMUtil.getPersistence().add(updateRalDO);
                    }
                }
                // Own try block, so a failure while filling vulnerability or misconfiguration
                // tables is only logged and patch status processing still runs.
                try {
                    new VMPApplicationAddOnHandler();
                    SyMLogger.info(Logger.getLogger("ApiLogger"), DataHandler.class.getName(), "processScanData", "API call from DataHandler to populate the vulnerability and misconfiguration tables from agent");
                    // Existing vulnerability rows are cleared only when the vulnerability feature
                    // is enabled, but populateResVulnTables is called either way.
                    if (VMPApplicationAddOnHandler.isVulnerabilityEnabled()) {
                        VulUtil.getInstance().deleteRowsForFullScan(agentId, enableDiffDOFullScan);
                    }
                    this.smpapiFactoryProvider.getVulnerabilityAPI().populateResVulnTables(dataObject, agentId, enableDiffDOFullScan);
                }
                catch (final Exception ex) {
                    DataHandler.logger.log(Level.SEVERE, ex.getMessage());
                }
                // One start time serves two timings: the patch status log in the rebuild branch
                // and the final log of this block.
                final Long startTime = System.currentTimeMillis();
                // Holds ids of patches stored for this resource before the scan, as strings. Each
                // id found in the new scan is then removed. For example, stored 101, 102 and 103
                // with a scan reporting 101 and 103 leaves only 102, which is reported as moved to
                // not-applicable.
                final Set<String> deletedPatchesSet = new HashSet<String>();
                // The whole patch status section, both diff and delete-and-add, is skipped when
                // this feature flag returns true.
                if (!PatchFeatureFlags.getInstance().denyRequestForVMPProfessionalEdition()) {
                    // In scan mode 2, only rows whose patch has PMPatchType TYPE 4 are removed
                    // from both status tables. The full per-resource delete further down is
                    // skipped, so the set stays empty and no patch is reported as not-applicable.
                    if (scanMode == 2L) {
                        this.deleteAvScanData("AffectedPatchStatus", agentId);
                        this.deleteAvScanData("DeclinedAffPatchStatus", agentId);
                    }
                    // Both status tables are merged into one DataObject and passed to the diff
                    // update under the AffectedPatchStatus name. This path never fills
                    // deletedPatchesSet and never calls addOrUpdateDeletedAffPatchStatus.
                    if (enableDiffDOFullScan) {
                        DataHandler.logger.log(Level.FINE, "Populating AffectedPatchStatus, DeclinedAffPatchStatus using Diff DO approach");
                        if (isresNull.equals("true")) {
                            DataHandler.logger.log(Level.FINE, "isresNull is true so updating DO with resID ::" + agentId + " and then updating affectedpatchstatus, DECLINEDAFFPATCHSTATUS in DB");
                            dataObject.set("AffectedPatchStatus", "RESOURCE_ID", (Object)agentId);
                            dataObject.set("DeclinedAffPatchStatus", "RESOURCE_ID", (Object)agentId);
                        }
                        final DataObject patchStatusTables = (DataObject)new WritableDataObject();
                        patchStatusTables.append(dataObject.getDataObject("AffectedPatchStatus", (Criteria)null));
                        patchStatusTables.append(dataObject.getDataObject("DeclinedAffPatchStatus", (Criteria)null));
                        PatchUtil.getInstance().performDiffDOFullScanUpdate("AffectedPatchStatus", patchStatusTables, agentId);
                    }
                    else {
                        // Existing rows are read before they are deleted so their patch ids can
                        // seed deletedPatchesSet.
                        if (scanMode != 2L) {
                            final Criteria affectedcrt = new Criteria(Column.getColumn("AffectedPatchStatus", "RESOURCE_ID"), (Object)agentId, QueryConstants.EQUAL);
                            final DataObject affPatchStatusDO = DataAccess.get("AffectedPatchStatus", affectedcrt);
                            if (!affPatchStatusDO.isEmpty()) {
                                final Iterator itr = affPatchStatusDO.getRows("AffectedPatchStatus");
                                while (itr.hasNext()) {
                                    final Row row = (Row)itr.next();
                                    // Null rows from the iterator are skipped rather than added as
                                    // the string "null".
                                    if (row != null) {
                                        final Long patchId = (Long)row.get("PATCH_ID");
                                        deletedPatchesSet.add(String.valueOf(patchId));
                                    }
                                }
                            }
                            DataAccess.delete("AffectedPatchStatus", affectedcrt);
                            final Criteria decaffectedcrt = new Criteria(Column.getColumn("DeclinedAffPatchStatus", "RESOURCE_ID"), (Object)agentId, QueryConstants.EQUAL);
                            final DataObject decAffPatchStatusDO = DataAccess.get("DeclinedAffPatchStatus", decaffectedcrt);
                            if (!decAffPatchStatusDO.isEmpty()) {
                                final Iterator itr2 = decAffPatchStatusDO.getRows("DeclinedAffPatchStatus");
                                while (itr2.hasNext()) {
                                    final Row row2 = (Row)itr2.next();
                                    if (row2 != null) {
                                        final Long patchId2 = (Long)row2.get("PATCH_ID");
                                        deletedPatchesSet.add(String.valueOf(patchId2));
                                    }
                                }
                            }
                            DataAccess.delete("DeclinedAffPatchStatus", decaffectedcrt);
                        }
                        tableNames = new ArrayList();
                        tableNames.add("AffectedPatchStatus");
                        // getDataObjectForTables also stamps UPDATED_TIME on these rows, and on
                        // the same rows inside the incoming dataObject.
                        final DataObject affectedPatchDO = this.getDataObjectForTables(dataObject, tableNames);
                        if (isresNull.equals("false")) {
                            DataHandler.logger.log(Level.FINE, "isresNull is false so directly adding affectedpatchstatus in DB");
                            // Rows are added and their ids removed from the set only when the scan
                            // carried affected patch rows. With none, every previously stored
                            // patch stays in the set.
                            if (!affectedPatchDO.isEmpty()) {
                                persistence.add(affectedPatchDO);
                                final Iterator itr = affectedPatchDO.getRows("AffectedPatchStatus");
                                while (itr.hasNext()) {
                                    final Row row3 = (Row)itr.next();
                                    final Long patchId3 = (Long)row3.get("PATCH_ID");
                                    deletedPatchesSet.remove(String.valueOf(patchId3));
                                }
                            }
                        }
                        else {
                            DataHandler.logger.log(Level.FINE, "isresNull is true so updating DO with resID ::" + agentId + " and then updating affectedpatchstatus in DB");
                            final Iterator nullIterator3 = affectedPatchDO.getRows("AffectedPatchStatus");
                            final DataObject updateaffectedDO = SyMUtil.getPersistence().constructDataObject();
                            // All rebuilt rows share one timestamp. Only PATCH_ID, STATUS_ID and
                            // REMARKS are copied from the incoming row, so any other column it
                            // held is dropped.
                            final Long currentTime = System.currentTimeMillis();
                            while (nullIterator3.hasNext()) {
                                final Row nullMSRow2 = (Row)nullIterator3.next();
                                final Row affectedRow = new Row("AffectedPatchStatus");
                                affectedRow.set("RESOURCE_ID", (Object)agentId);
                                affectedRow.set("PATCH_ID", nullMSRow2.get("PATCH_ID"));
                                affectedRow.set("STATUS_ID", nullMSRow2.get("STATUS_ID"));
                                affectedRow.set("REMARKS", nullMSRow2.get("REMARKS"));
                                affectedRow.set("UPDATED_TIME", (Object)currentTime);
                                updateaffectedDO.addRow(affectedRow);
                                final Long patchId4 = (Long)nullMSRow2.get("PATCH_ID");
                                deletedPatchesSet.remove(String.valueOf(patchId4));
                            }
                            // The patch scan timing is logged only on this branch and only when at
                            // least one row was added.
                            if (!updateaffectedDO.isEmpty()) {
                                SyMUtil.getPersistence().add(updateaffectedDO);
                                final Long endTime = System.currentTimeMillis();
                                final long timeTaken = endTime - startTime.longValue();
                                DataHandler.logger.log(Level.INFO, "Total time taken for updating patch scan status : " + timeTaken);
                            }
                        }
                        tableNames = new ArrayList();
                        tableNames.add("DeclinedAffPatchStatus");
                        // Declined rows follow the same pattern as affected rows. Rebuilt declined
                        // rows get no UPDATED_TIME, because getDataObjectForTables stamps only
                        // AffectedPatchStatus.
                        final DataObject decAffectedPatchDO = this.getDataObjectForTables(dataObject, tableNames);
                        if (isresNull.equals("false")) {
                            DataHandler.logger.log(Level.FINE, "isresNull is false so directly adding declinedaffpatchstatus in DB");
                            if (!decAffectedPatchDO.isEmpty()) {
                                persistence.add(decAffectedPatchDO);
                                final Iterator itr3 = decAffectedPatchDO.getRows("DeclinedAffPatchStatus");
                                while (itr3.hasNext()) {
                                    final Row row4 = (Row)itr3.next();
                                    final Long patchId5 = (Long)row4.get("PATCH_ID");
                                    deletedPatchesSet.remove(String.valueOf(patchId5));
                                }
                            }
                        }
                        else {
                            DataHandler.logger.log(Level.FINE, "isresNull is true so updating DO with resID ::" + agentId + " and then updating declinedaffpatchstatus in DB");
                            final Iterator nullIterator4 = decAffectedPatchDO.getRows("DeclinedAffPatchStatus");
                            final DataObject updatedecAffectedDO = SyMUtil.getPersistence().constructDataObject();
                            while (nullIterator4.hasNext()) {
                                final Row nullMSRow3 = (Row)nullIterator4.next();
                                final Row decAffectedRow = new Row("DeclinedAffPatchStatus");
                                decAffectedRow.set("RESOURCE_ID", (Object)agentId);
                                decAffectedRow.set("PATCH_ID", nullMSRow3.get("PATCH_ID"));
                                decAffectedRow.set("STATUS_ID", nullMSRow3.get("STATUS_ID"));
                                decAffectedRow.set("REMARKS", nullMSRow3.get("REMARKS"));
                                updatedecAffectedDO.addRow(decAffectedRow);
                                final Long patchId6 = (Long)nullMSRow3.get("PATCH_ID");
                                deletedPatchesSet.remove(String.valueOf(patchId6));
                            }
                            if (!updatedecAffectedDO.isEmpty()) {
                                SyMUtil.getPersistence().add(updatedecAffectedDO);
                            }
                        }
                        // Patches that were previously recorded but are missing from this scan
                        final List patchesList = new ArrayList();
                        patchesList.addAll(deletedPatchesSet);
                        // The {0} placeholder is filled with the set's contents, in the set's
                        // iteration order.
                        DataHandler.logger.log(Level.INFO, "patches that have been moved to not-applicable in the current patch scan: {0}", Arrays.toString(deletedPatchesSet.toArray()));
                        PatchSummaryUtil.getInstance().addOrUpdateDeletedAffPatchStatus(agentId, patchesList);
                    }
                }
                // Runs only when OS_CHANGED is "true", ignoring case, and an OS product id is
                // given. It links the resource's branch office to that OS product.
                if ("true".equalsIgnoreCase(osChange) && osProductId != null) {
                    final SelectQuery query = (SelectQuery)new SelectQueryImpl(Table.getTable("BranchMemberResourceRel"));
                    final Criteria crit = new Criteria(Column.getColumn("BranchMemberResourceRel", "RESOURCE_ID"), (Object)agentId, QueryConstants.EQUAL);
                    final List colList = new ArrayList();
                    final Column col = Column.getColumn("BranchMemberResourceRel", "*");
                    colList.add(col);
                    query.addSelectColumns(colList);
                    query.setCriteria(crit);
                    final DataObject branchMemDO = SyMUtil.getPersistence().get(query);
                    if (!branchMemDO.isEmpty()) {
                        // Only the first branch membership row is used if the resource has more
                        // than one.
                        final Row branchMemberRow = branchMemDO.getFirstRow("BranchMemberResourceRel");
                        final Row branchToOsRow = new Row("BranchToOsRel");
                        branchToOsRow.set("BRANCH_OFFICE_ID", branchMemberRow.get("BRANCH_OFFICE_ID"));
                        branchToOsRow.set("PRODUCT_ID", (Object)osProductId);
                        // The partly filled row acts as a lookup by BRANCH_OFFICE_ID and
                        // PRODUCT_ID. An empty result means this branch is not yet linked to the
                        // OS.
                        final DataObject branchOsDO = SyMUtil.getPersistence().get("BranchToOsRel", branchToOsRow);
                        final Long customerId = (Long)prop.get("customerId");
                        try {
                            // The link is added and the branch-os XML and master metadata
                            // regenerated only on first sight of the pair, so repeated scans with
                            // the same OS do no file work.
                            if (branchOsDO.isEmpty()) {
                                final DCMetaDataUtil dcMetaDataUtil = new DCMetaDataUtil();
                                branchOsDO.addRow(branchToOsRow);
                                SyMUtil.getPersistence().add(branchOsDO);
                                dcMetaDataUtil.generateBranchToOsRelXML(customerId);
                                // For customerId 5 on a system using "/" as separator this gives
                                // client-data/5/ds-data.
                                final String domainsDir = "client-data" + File.separator + customerId + File.separator + "ds-data";
                                dcMetaDataUtil.addOrUpdateMasterRepository("branch-os", domainsDir, "branch-os.xml", Integer.valueOf(100), customerId);
                                dcMetaDataUtil.generateMasterMetaData(customerId);
                            }
                        }
                        catch (final Exception e) {
                            DataHandler.logger.log(Level.SEVERE, "Exception occurred while generating branch-os.xml: " + e);
                            e.printStackTrace();
                        }
                    }
                }
                final Long endTime = System.currentTimeMillis();
                final long timeTaken = endTime - startTime;
                DataHandler.logger.log(Level.INFO, "Total time taken to split and populate APS & DPS tables: " + timeTaken);
            }
            else {
                DataHandler.logger.log(Level.INFO, "ProcessScanData : Scan Data is Empty");
            }
            // Test group data is handled whether or not the table gate above passed, and only
            // needs one of these two tables.
            if (dataObject.containsTable("PatchDownloadRequest") || dataObject.containsTable("CollectionToPatch")) {
                DataHandler.logger.log(Level.INFO, "ProcessScanData : Going to populate Test Group data");
                final Long startTime = System.currentTimeMillis();
                TestGroupDataHandler.populateTestGroupData(dataObject, agentId);
                final Long endTime = System.currentTimeMillis();
                final long timeTaken = endTime - startTime;
                DataHandler.logger.log(Level.INFO, "Total time taken to split and populate Test Group tables: " + timeTaken);
            }
            else {
                DataHandler.logger.log(Level.INFO, "ProcessScanData : Test Group Data is Empty");
            }
            // Status refresh is skipped only when prop had no RESOURCE_ID. The install status
            // update runs only when the scan carried a patch status table, while the deployment
            // status update always runs.
            if (agentId != null) {
                final PatchConfigUtil configUtil = new PatchConfigUtil();
                DataHandler.logger.log(Level.INFO, "ProcessScanData : Going to update InstallPatchStatus & ResourceDeploymentStatus");
                if (dataObject.containsTable("AffectedPatchStatus") || dataObject.containsTable("DeclinedAffPatchStatus")) {
                    configUtil.updateInstallPatchStatusAfterScan(agentId, isRebootScan, Boolean.TRUE);
                }
                configUtil.addOrUpdateResDeployStatus(agentId);
                DataHandler.logger.log(Level.INFO, "ProcessScanData : Updated InstallPatchStatus & ResourceDeploymentStatus");
            }
            return true;
        }
        catch (final DataAccessException daex) {
            DataHandler.logger.log(Level.SEVERE, "The patch detail not updated ", (Throwable)daex);
            return false;
        }
    }
    
    /**
     * Builds a new DataObject holding every row of each table in dataObject whose name equals an
     * entry of tableNames. A table listed twice is still copied once, because the inner loop only
     * sets a flag. Returns an empty DataObject when nothing matches. For AffectedPatchStatus the
     * rows are stamped with UPDATED_TIME through row.set on the rows taken from dataObject, so the
     * caller's DataObject carries the same stamp.
     */
    public DataObject getDataObjectForTables(final DataObject dataObject, final List tableNames) throws DataAccessException {
        final DataObject subDataObject = SyMUtil.getPersistence().constructDataObject();
        final List dataTableNames = dataObject.getTableNames();
        for (int i = 0; i < dataTableNames.size(); ++i) {
            boolean cont = false;
            for (int j = 0; j < tableNames.size(); ++j) {
                if (dataTableNames.get(i).equals(tableNames.get(j))) {
                    cont = true;
                }
            }
            if (cont) {
                final Iterator iterate = dataObject.getRows((String)dataTableNames.get(i));
                // Taken once per table, so every AffectedPatchStatus row handled in one call gets
                // the same time.
                final Long currentTime = System.currentTimeMillis();
                while (iterate.hasNext()) {
                    final Row row = (Row)iterate.next();
                    if ("AffectedPatchStatus".equals(dataTableNames.get(i))) {
                        row.set("UPDATED_TIME", (Object)currentTime);
                    }
                    subDataObject.addRow(row);
                }
            }
        }
        return subDataObject;
    }
    
    /**
     * Removes the agent's rows from tableName whose PATCH_ID matches a PMPatchType row with TYPE
     * 4. Because the join is inner, rows whose patch has no PMPatchType entry are kept. Any
     * exception is logged at INFO and swallowed, so processScanData carries on even if nothing was
     * deleted.
     */
    private void deleteAvScanData(final String tableName, final Long agentId) {
        try {
            final SelectQuery sq = (SelectQuery)new SelectQueryImpl(Table.getTable(tableName));
            final Join join1 = new Join(tableName, "PMPatchType", new String[] { "PATCH_ID" }, new String[] { "PATCHID" }, Join.INNER_JOIN);
            sq.addJoin(join1);
            sq.addSelectColumn(Column.getColumn(tableName, "*"));
            sq.addSelectColumn(Column.getColumn("PMPatchType", "PATCHID"));
            final Criteria crt1 = new Criteria(Column.getColumn(tableName, "RESOURCE_ID"), (Object)agentId, QueryConstants.EQUAL);
            final Criteria crt2 = new Criteria(Column.getColumn("PMPatchType", "TYPE"), (Object)4, QueryConstants.EQUAL);
            final Criteria crt3 = crt1.and(crt2);
            sq.setCriteria(crt3);
            final Persistence perAPI = SyMUtil.getPersistence();
            final DataObject doToDelete = perAPI.get(sq);
            if (!doToDelete.isEmpty()) {
                // The null criteria marks every fetched row of tableName for deletion. The joined
                // PMPatchType rows are not touched, and update then writes the deletions.
                doToDelete.deleteRows(tableName, (Criteria)null);
                perAPI.update(doToDelete);
            }
        }
        catch (final Exception ex) {
            DataHandler.logger.log(Level.INFO, "Exception while delete AV Scan Data: ", ex);
        }
    }
}
