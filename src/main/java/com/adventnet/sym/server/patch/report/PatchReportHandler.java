/*
 * Builds per-resource patch counts, severity counts and health status, then scope-level patch
 * summaries, and reads the health-policy thresholds those summaries use. updatePatchReports reads
 * the flag keys in a Properties request and stores the chosen resources under "resourceList". It
 * then calls updatePMResourcePatchCount, then updatePMResPatchSeverityCount, which refreshes
 * health status itself, and only after these the scope summaries. The instance field customerId is
 * shared state: several methods set or read it to narrow their queries to one customer, and
 * callers reset it. reportProperty gathers report figures that updatePatchReportDetails saves by
 * key.
 */
package com.adventnet.sym.server.patch.report;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.patch.epm.EPMPatchUtil;
import com.adventnet.sym.server.patch.util.PatchConstants;
import com.adventnet.sym.server.patch.util.PatchDBUtil;
import com.adventnet.sym.server.patch.util.PatchSummaryUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.me.dc.vulnerability.core.factory.SMPAPIFactoryProvider;
import com.me.dc.vulnerability.core.handler.VMPApplicationAddOnHandler;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.orglock.FairLockImpAPI;
import com.me.devicemanagement.framework.server.orglock.FairLockInvocationHandler;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.summaryscope.utils.SummaryScopeConstants;
import com.me.uems.patch_mgmt.common.factory.PatchAPIFactoryProvider;
import com.me.uems.patch_mgmt.decline_patch.core.PatchDeclineHandler;
import com.me.uems.patch_mgmt.patch_database_settings.util.PatchDBHandler;
import com.me.uems.patch_mgmt.system_health_policy.util.SystemHealthPolicyUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Instances hold state: customerId and reportProperty change during summary runs, so two threads
 * using one instance can see each other's customer scope. Only updatePatchStatus and
 * updatePatchReports are synchronized, and that is per instance.
 */
public class PatchReportHandler {
    private int total_ms_patches = 16;
    private int missing_ms_patches = 17; // Missing MS Patches
    private int installed_ms_patches = 18; //Installed MS Patches 
    private int total_tp_patches = 19; // For Total Third Party Patches
    private int missing_tp_patches = 20; // get Missing Third Party Patches
    private int installed_tp_patches = 21; // get Installed Third Party Patches
    private int total_driver_patches = 22;
    private int missing_driver_patches = 23;
    private int installed_driver_patches = 24;
    private int total_bios_patches = 25;
    private int missing_bios_patches = 26;
    private int installed_bios_patches = 27;

    private int iterateSize = 250;

    /**
     * Collects report figures across calls on this instance. Keys set by earlier runs stay here
     * and are written again by every later updatePatchReportDetails(reportProperty) call.
     */
    private Properties reportProperty = null;
    private DCEventLogUtil dcEventLogUtil = null;
    private Logger logger = Logger.getLogger("PatchReportsLogger");
    /**
     * One boxed Integer shared by every instance through the static field. updatePatchReports
     * hands this same object to FairLockInvocationHandler.execute, so summary runs from any
     * instance use one key.
     */
    private static final Integer SUMMARY_GEN_LOCK = new Integer(1);
    PatchDeclineHandler patchHandler = null;
    PatchUtil patchutil = null;
    /**
     * The customer that count passes are narrowed to; while it is null, no CUSTOMER_ID criteria
     * are added. patchScanSummaryGen, updatePatchReports, updateResourceHealthStatus and
     * updatePMResPatchSeverityCount assign it, and the query builders read it. Its value at call
     * time therefore decides which customer a pass touches.
     */
    Long customerId = null;
    /**
     * Read once when the instance is created. An existing instance keeps these values, and isSAS
     * picks the SUM or ADDITION function name for the total columns.
     */
    Boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
    Boolean isSAS = CustomerInfoUtil.isSAS();
    VMPApplicationAddOnHandler vmpAddonHandler = null;
    private final SMPAPIFactoryProvider smpapiFactoryProvider = new SMPAPIFactoryProvider();

    public PatchReportHandler() {
        reportProperty = new Properties();
        dcEventLogUtil = DCEventLogUtil.getInstance();
        patchHandler = new PatchDeclineHandler();
        patchutil = PatchUtil.getInstance();
        vmpAddonHandler = new VMPApplicationAddOnHandler();
    }

    /**
     * Generates the patch scan summary. This method is not synchronized.
     *
     * @param prop summary generation properties
     */
    public void patchScanSummaryGen(Properties prop) {
        // flagSet records whether this call switched the thread's skip-customer-filter from
        // "false" to "true". The finally block restores it only in that case, leaving a null or
        // already-"true" value as it was.
        boolean flagSet = false;
        try {
            // The in-progress flag is set before any work and cleared in finally, so it reads
            // "false" again even when a step throws.
            SyMUtil.updateSyMParameter("patch_report_inprogress", "true");
            String skipCustomerFilter = CustomerInfoThreadLocal.getSkipCustomerFilter();
            if (skipCustomerFilter != null && skipCustomerFilter.equals("false")) {
                CustomerInfoThreadLocal.setSkipCustomerFilter("true");
                flagSet = true;
            }
            logger.log(Level.INFO, "Patch Summary Generation Started");
            logger.log(Level.INFO, "Patch Summary Generation Started Time" + String.valueOf(System.currentTimeMillis()));
            SyMUtil.updateSyMParameter("patch_summary_start_time", String.valueOf(System.currentTimeMillis()));
            // The counts run with the customerId field as it stands before this call. Only the
            // severity pass below is narrowed to the customer from prop.
            this.updatePMResourcePatchCount(prop);
            logger.log(Level.INFO, "Updated PMResourcePatchCount Table");
            String userName = (String) prop.get("userName");
            Long customerId = null;
            // customerId is read only when present. A value that is not a Long throws
            // ClassCastException, which the catch below logs, skipping the success event and the
            // report details.
            if (prop.get("customerId") != null) {
                customerId = (Long) prop.get("customerId");
            }
            // The field carries the customer into updatePMResPatchSeverityCount and the query it
            // builds. It is reset to null right after, which also drops the value
            // updatePMResPatchSeverityCount fills in when it starts out null.
            this.customerId = customerId;
            this.updatePMResPatchSeverityCount(prop);
            this.customerId = null;
            logger.log(Level.INFO, "Updated PMResPatchSeverityCount Table");
            String i18n = "desktopcentral.server.patch.report.summary_generation_success";
            // Both count methods catch and log their own exceptions. This event and the
            // REPORT_GENERATED_ON stamp are therefore recorded even when a count pass only logged
            // an error.
            dcEventLogUtil.addEvent(123, userName, null, i18n, null, false, customerId);
            logger.log(Level.INFO, "Patch Summary Generation is completed successfully");
            reportProperty.setProperty("REPORT_GENERATED_ON", String.valueOf(System.currentTimeMillis()));
            this.updatePatchReportDetails(reportProperty);
            logger.log(Level.INFO, "Patch Summary Details :" + reportProperty);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception when generating patch scan summary", e);
        } finally {
            SyMUtil.updateSyMParameter("patch_report_inprogress", "false");
            if (flagSet) {
                CustomerInfoThreadLocal.setSkipCustomerFilter("false");
            }
        }
        logger.log(Level.INFO, "Patch Summary Generation Ended Time" + String.valueOf(System.currentTimeMillis()));
    }

    /**
     * Delegates entirely to the report generation API. Being synchronized on this instance, it
     * also waits for updatePatchReports running on the same instance.
     */
    public synchronized void updatePatchStatus(Properties prop) {
        PatchAPIFactoryProvider.getPatchReportGenerationAPI().generatePatchReports(prop);
    }

    /**
     * The work runs in a lambda given to FairLockInvocationHandler.execute with SUMMARY_GEN_LOCK,
     * after this instance's monitor is taken. Each request flag in prop is compared with
     * equals("true"), so it must be the String "true"; a Boolean TRUE value does not switch a mode
     * on. The mode branches are tested in order (resource/technician, patch, DB sync, health), and
     * only the first match runs.
     */
    public synchronized void updatePatchReports(final Properties prop) {
        try {
            final FairLockImpAPI fairLockImpAPI = object -> {
                    // Same in-progress flag and skip-filter handling as patchScanSummaryGen: set
                    // before the work and restored in this lambda's finally block.
                    SyMUtil.updateSyMParameter("patch_report_inprogress", "true");
                    String skipCustomerFilter = CustomerInfoThreadLocal.getSkipCustomerFilter();
                    boolean flagSet = false;
                    try {
                        if (skipCustomerFilter != null && skipCustomerFilter.equals("false")) {
                            CustomerInfoThreadLocal.setSkipCustomerFilter("true");
                            flagSet = true;
                        }
                        Object isOnlyResSummary = prop.get("IS_ONLY_RESOURCE_SUMMARY");
                        logger.log(Level.INFO, "Patch Summary Generation Started");
                        logger.log(Level.INFO, "Patch Summary Generation Started Time" + System.currentTimeMillis());
                        SyMUtil.updateSyMParameter("patch_summary_start_time", String.valueOf(System.currentTimeMillis()));
                        ScopePatchReportHandler srh = new ScopePatchReportHandler();
                        Object isFullSummary = prop.get("IS_FULL_SUMMARY");
                        Object isResLevelUpdate = prop.get("IS_RES_SUMMARY");
                        Object isPatchSummary = prop.get("IS_PATCH_SUMMARY");
                        Object isTechSummary = prop.get("IS_TECH_SUMMARY");
                        Object isDBSyncSummary = prop.get("IS_DB_SYNC_SUMMARY");
                        Object isHealthSummary = prop.get("IS_HEALTH_SUMMARY");
                        Object isAutoApprovalTask = prop.get("IS_AUTO_APPROVAL_TASK");
                        // Taken at the start, so setLastTechSummaryTaskTime records when a full
                        // run began rather than when it ended.
                        Long currentSummaryTime = System.currentTimeMillis();
                        Long techID = null;
                        Long patchesList[] = null;
                        Long resourcesList[] = null;
                        // Starts TRUE and is cleared only when a mode finds no resources, or for a
                        // health request. A request with no mode flag, or a DB sync, still runs
                        // the resource count passes over whatever "resourceList" the caller left
                        // in prop.
                        Boolean isResSummaryReq = Boolean.TRUE;
                        ArrayList<Long> scopeList = new ArrayList<Long>();
                        // For resource-only runs the customer comes from prop only if the key
                        // exists. Otherwise the field keeps whatever value earlier use of this
                        // instance left in it.
                        if (isOnlyResSummary != null && isOnlyResSummary.equals("true")) {
                            if (prop.containsKey("customerId")) {
                                customerId = (Long) prop.get("customerId");
                            }
                        }
                        // Resource or technician mode takes the customer from prop, else from
                        // CustomerInfoUtil. Without TECH_ID, the customer's scanned resources are
                        // merged into RESOURCE_LIST; with a non-empty TECH_ID, the technician's
                        // resources are used. An empty-string TECH_ID matches neither branch, so
                        // no "resourceList" is stored here and patchesList stays null.
                        if ((isResLevelUpdate != null && isResLevelUpdate.equals("true")) || (isTechSummary != null && isTechSummary.equals("true"))) {
                            if (prop.get("customerId") != null) {
                                customerId = (Long) prop.get("customerId");
                            } else {
                                customerId = (Long) CustomerInfoUtil.getInstance().getCustomerId();
                            }
                            Object techId = prop.get("TECH_ID");
                            if (techId == null) {
                                Long[] resListForpatches = patchutil.getSuccessfullyScannedResources(customerId, null, Boolean.FALSE);
                                if (resListForpatches != null && resListForpatches.length > 0) {
                                    // RESOURCE_LIST is extended in place, so the caller's own list
                                    // gains the scanned resources, and contains skips duplicates.
                                    // Example: RESOURCE_LIST [5, 7] and scanned [7, 9] gives [5,
                                    // 7, 9].
                                    ArrayList resourceList = (ArrayList) prop.get("RESOURCE_LIST");
                                    if (resourceList != null) {
                                        for (int i = 0; i < resListForpatches.length; i++) {
                                            if (!resourceList.contains(resListForpatches[i])) {
                                                resourceList.add(resListForpatches[i]);
                                            }
                                        }
                                    } else {
                                        resourceList = new ArrayList<Long>();
                                        for (int i = 0; i < resListForpatches.length; i++) {
                                            resourceList.add(resListForpatches[i]);
                                        }
                                    }
                                    if (resourceList.size() > 0) {
                                        // The merged resources go under the lower-case key
                                        // "resourceList", which is the key the count methods read.
                                        // patchesList, however, is built from the scanned
                                        // resources alone, as their affected plus
                                        // declined-affected patches, not from resources the caller
                                        // added.
                                        resourcesList = (Long[]) resourceList.toArray(new Long[0]);
                                        prop.put("resourceList", resourcesList);
                                        ArrayList resourcesPatches = patchutil.getAffectedPatchesForResources(new ArrayList<Long>(Arrays.asList(resListForpatches)));
                                        ArrayList resourcesdecPatches = patchutil.getDeclinedAffPatchesForResources(new ArrayList<Long>(Arrays.asList(resListForpatches)));
                                        logger.log(Level.INFO, "resources Patches List 1 = {0}", resListForpatches);
                                        logger.log(Level.INFO, "resources Decline Patches List 1 = {0}", resourcesdecPatches);
                                        if (resourcesdecPatches.size() > 0) {
                                            resourcesPatches.addAll(resourcesdecPatches);
                                        }
                                        patchesList = (Long[]) resourcesPatches.toArray(new Long[0]);
                                    } else {
                                        isResSummaryReq = Boolean.FALSE;
                                    }
                                } else {
                                    // With no scanned resources, the resource summary is skipped
                                    // even when the caller supplied RESOURCE_LIST.
                                    isResSummaryReq = Boolean.FALSE;
                                }
                            } else if (!techId.equals("")) {
                                techID = Long.parseLong(techId.toString());
                                // The TRUE lookup gives the technician's resources that receive
                                // the resource summary. The FALSE lookup below gives the resources
                                // whose patches form patchesList, and it runs only for a
                                // resource-level request.
                                resourcesList = patchutil.getSuccessfullyScannedResources(customerId, techID, Boolean.TRUE);
                                if (resourcesList != null && resourcesList.length > 0) {
                                    prop.put("resourceList", resourcesList);
                                } else {
                                    isResSummaryReq = Boolean.FALSE;
                                }
                                if (isResLevelUpdate != null && isResLevelUpdate.equals("true")) {
                                    Long[] resListForpatches = patchutil.getSuccessfullyScannedResources(customerId, techID, Boolean.FALSE);
                                    if (resListForpatches != null && resListForpatches.length > 0) {
                                        ArrayList resourcesPatches = patchutil.getAffectedPatchesForResources(new ArrayList<Long>(Arrays.asList(resListForpatches)));
                                        ArrayList resourcesdecPatches = patchutil.getDeclinedAffPatchesForResources(new ArrayList<Long>(Arrays.asList(resListForpatches)));
                                        logger.log(Level.INFO, "resources Patches List = {0}", resListForpatches);
                                        logger.log(Level.INFO, "resources Decline Patches List = {0}", resourcesdecPatches);
                                        if (resourcesdecPatches.size() > 0) {
                                            resourcesPatches.addAll(resourcesdecPatches);
                                        }
                                        patchesList = (Long[]) resourcesPatches.toArray(new Long[0]);
                                    }
                                }
                            }
                        } else if (isPatchSummary != null && isPatchSummary.equals("true")) {
                            // Patch mode mutates the caller's PATCH_LIST and RESOURCE_LIST in
                            // place. Resources still lacking a summary are added to RESOURCE_LIST,
                            // and their affected patches to PATCH_LIST, each without duplicates.
                            // Example: PATCH_LIST [100], RESOURCE_LIST [5] and unsummarised [8]
                            // with patches [100, 101] give patches [100, 101] and resources [5,
                            // 8].
                            ArrayList patches = (ArrayList) prop.get("PATCH_LIST");
                            if (prop.get("customerId") != null) {
                                customerId = (Long) prop.get("customerId");
                            } else {
                                customerId = (Long) CustomerInfoUtil.getInstance().getCustomerId();
                            }
                            ArrayList affectedResources = (ArrayList) prop.get("RESOURCE_LIST");
                            ArrayList summaryNotgeneratedres = patchutil.getSummaryNotGeneratedResources(customerId);
                            logger.log(Level.INFO, "Affected Resources List = {0}", affectedResources);
                            logger.log(Level.INFO, "Summary Not generated Resources List = {0}", summaryNotgeneratedres);
                            if (summaryNotgeneratedres.size() > 0) {
                                // A shallow copy is passed, so summaryNotgeneratedres stays
                                // separate from whatever that call does with its argument and can
                                // still drive the merge loop below.
                                ArrayList cloneresList = (ArrayList) summaryNotgeneratedres.clone();
                                ArrayList resourcesPatches = patchutil.getAffectedPatchesForResources(cloneresList);
                                logger.log(Level.INFO, "Resources Patches List from summary not generated resources = {0}", resourcesPatches);
                                for (int i = 0; i < summaryNotgeneratedres.size(); i++) {
                                    Long resId = (Long) summaryNotgeneratedres.get(i);
                                    if (!affectedResources.contains(resId)) {
                                        affectedResources.add(resId);
                                    }
                                }
                                for (int j = 0; j < resourcesPatches.size(); j++) {
                                    Long patchId = (Long) resourcesPatches.get(j);
                                    if (!patches.contains(patchId)) {
                                        patches.add(patchId);
                                    }
                                }
                            }
                            if (affectedResources.size() > 0) {
                                resourcesList = (Long[]) affectedResources.toArray(new Long[0]);
                                prop.put("resourceList", resourcesList);
                            } else {
                                isResSummaryReq = Boolean.FALSE;
                            }
                            patchesList = (Long[]) patches.toArray(new Long[0]);
                        } else if (isDBSyncSummary != null && isDBSyncSummary.equals("true")) {
                            // A missing LAST_SYNC_TIME becomes -1. A value that is not a number
                            // makes Long.valueOf throw; the catch logs it and the rest of the run
                            // is skipped, except the finally block.
                            Object lastSyncTimeString = prop.get("LAST_SYNC_TIME");
                            if (lastSyncTimeString == null) {
                                lastSyncTimeString = "-1";
                            }
                            Long lastSyncTime = Long.valueOf(String.valueOf(lastSyncTimeString));
                            PatchSummaryUtil.getInstance().generateSummaryAfterDBSync(lastSyncTime);
                        } else if (isHealthSummary != null && isHealthSummary.equals("true")) {
                            // Health mode never runs the resource count passes and reads its
                            // customer from CUST_ID, not customerId. When vulnerability is
                            // enabled, its summaries run first; a failure there is logged and does
                            // not stop the patch health summary.
                            isResSummaryReq = Boolean.FALSE;
                            Long customerID = (Long) prop.get("CUST_ID");
                            if (VMPApplicationAddOnHandler.isVulnerabilityEnabled()) {
                                try {
                                    SyMLogger.info(Logger.getLogger("ApiLogger"), PatchReportHandler.class.getName(), "getSystemPolicyCounts", "API call from PatchReportHandler to initiate vulnerability summary");
                                    smpapiFactoryProvider.getVulnerabilityAPI().performVulMCTechSummary();
                                    smpapiFactoryProvider.getVulnerabilityAPI().performResourceSummary(null);
                                } catch (Exception ex) {
                                    logger.log(Level.INFO, "VMP not present. Proceed to PMP");
                                }
                            }
                            PatchSummaryUtil.getInstance().generateSummaryAfterHealthSettings(customerID);
                        }
                        // Order: PMResourcePatchCount first, then severity counts (which also
                        // refresh health status), then the client scan difference update. Reboot
                        // rows are added only for resource-only requests.
                        if (isResSummaryReq) {
                            updatePMResourcePatchCount(prop);
                            if ("true".equals(isOnlyResSummary)) {
                                insertRebootReqStatus(prop);
                            }
                            logger.log(Level.INFO, "Updated PMResourcePatchCount Table");
                            // With no customer set, the severity pass repeats for each customer id
                            // from the database. The field is set before each call so every pass
                            // covers one customer, then reset to null. Example: customers [1, 2]
                            // give two passes, first with customerId 1 and then with 2.
                            if (customerId != null) {
                                updatePMResPatchSeverityCount(prop);
                            } else {
                                Long[] custArray = CustomerInfoUtil.getInstance().getCustomerIdsFromDB();
                                for (int i = 0; i < custArray.length; i++) {
                                    customerId = custArray[i];
                                    updatePMResPatchSeverityCount(prop);
                                }
                                customerId = null;
                            }
                            logger.log(Level.INFO, "Updated PMResPatchSeverityCount Table");
                            // A full summary updates scan-difference data for all resources.
                            // Otherwise only this run's resources are updated, and nothing when
                            // there are none.
                            if ((isFullSummary != null) && isFullSummary.equals("true")) {
                                patchutil.updateClientScanWithNoScanDiff(null, Boolean.TRUE);
                            } else if (resourcesList != null && resourcesList.length > 0) {
                                patchutil.updateClientScanWithNoScanDiff(resourcesList, Boolean.FALSE);
                            }
                        } else {
                            logger.log(Level.INFO, "Resource Summary Generation not required for techID ::" + techID + " and custid :: " + customerId);
                        }

                        // Generate customer or technician based patch summary
                        if ((isOnlyResSummary == null || isOnlyResSummary.equals("false")) && (isDBSyncSummary == null || isDBSyncSummary.equals("false"))) {
                            logger.log(Level.INFO, "Customer or tech Patch Summary Generation Started");
                            // limitedScopeTechs is computed from the PatchMgmt_Read logins before
                            // the Report_Read logins are merged in. Report-only technicians
                            // therefore count toward techsSize but never toward limitedTechSize.
                            ArrayList techArray = DMUserHandler.getLoginIDsForAAARoleName("PatchMgmt_Read");
                            ArrayList reportTechArray = DMUserHandler.getLoginIDsForAAARoleName("Report_Read"); //No I18N
                            ArrayList limitedScopeTechs = PatchUtil.getInstance().getLimitedCompsManagedTechs(techArray);
                            
                            if (reportTechArray.size() > 0) {
                                for (Object reportTech : reportTechArray) {
                                    Long reportReadTechId = (Long) reportTech;
                                    if (!techArray.contains(reportReadTechId)) {
                                        techArray.add(reportReadTechId);
                                    }
                                }
                            }
                            int techsSize = techArray.size();
                            int limitedTechSize = limitedScopeTechs.size();
                            if (isMSP) {
                                // MSP full summary: customer-wide and branch-office scopes for
                                // every customer without a patch list, then technician scopes for
                                // the limited technicians with patchesList. patchesList is null
                                // unless one of the mode branches above filled it.
                                if ((isFullSummary != null) && isFullSummary.equals("true")) {

                                    Long custArray[] = CustomerInfoUtil.getInstance().getCustomerIdsFromDB();
                                    List<Long> customerScopeList = PatchUtil.getInstance().getSummaryScopeIdForCustomer(custArray);
                                    srh.generateScopeSummary(customerScopeList.toArray(new Long[0]), SummaryScopeConstants.CUSTOMER_OR_ALL_MANAGED_COMP.intValue());
                                    scopeList.addAll(customerScopeList);
                                    List<Long> boScopeList = PatchUtil.getInstance().getBOScopesForCustomerIds(custArray);
                                    srh.generateScopeSummary(boScopeList.toArray(new Long[0]), SummaryScopeConstants.REMOTE_OFFICE.intValue());
                                    scopeList.addAll(boScopeList);

                                    if (techsSize > 0) {
                                        if (limitedTechSize > 0) {
                                            List<Long> techScopeList = PatchUtil.getInstance().getSummaryScopeIdForTechnicians((Long[]) limitedScopeTechs.toArray(new Long[0]));
                                            srh.generateScopeSummary(techScopeList.toArray(new Long[0]), patchesList);
                                            scopeList.addAll(techScopeList);
                                            // Here branch-office scopes per technician are
                                            // generated only when techsSize is below
                                            // limitedTechSize. The non-MSP path further down uses
                                            // <= instead.
                                            if (techsSize < limitedTechSize) {
                                                boScopeList = PatchUtil.getInstance().getBOScopesForTechId((Long[]) limitedScopeTechs.toArray(new Long[0]));
                                                srh.generateScopeSummary(boScopeList.toArray(new Long[0]), SummaryScopeConstants.REMOTE_OFFICE.intValue(), patchesList);
                                                scopeList.addAll(boScopeList);
                                            }
                                        }
                                    }
                                } else if (isTechSummary != null && isTechSummary.equals("true")) {
                                    // MSP technician summary regenerates the customer scope and
                                    // its branch-office scopes without a patch list. For a
                                    // technician who does not manage all computers, it also
                                    // regenerates the branch-office scopes tied to that
                                    // technician. Every generated id goes into scopeList, and only
                                    // those ids are later deleted from the summary-required
                                    // scopes.
                                    boolean isAdmin = DMUserHandler.isUserManagingAllComputers(techID);

                                    List<Long> boScopeList = null;
                                    srh.generateScopeSummary(new Long[]{PatchUtil.getInstance().getSummaryScopeIdForCustomer(customerId)}, SummaryScopeConstants.CUSTOMER_OR_ALL_MANAGED_COMP.intValue());
                                    scopeList.add(PatchUtil.getInstance().getSummaryScopeIdForCustomer(customerId));
                                    boScopeList = PatchUtil.getInstance().getBOScopesForCustomerIds(new Long[]{customerId});
                                    srh.generateScopeSummary(boScopeList.toArray(new Long[0]), SummaryScopeConstants.REMOTE_OFFICE.intValue());
                                    scopeList.addAll(boScopeList);
                                    if (!isAdmin) {
                                        List<Long> techBOScopeList = PatchUtil.getInstance().getBOScopesForTechId(new Long[]{techID});
                                        srh.generateScopeSummary(techBOScopeList.toArray(new Long[0]), SummaryScopeConstants.REMOTE_OFFICE.intValue());
                                        scopeList.addAll(techBOScopeList);
                                    }
                                } else if (patchesList != null) {
                                    // With RESOURCE_LIST absent, the default empty list leaves
                                    // scopeMap empty, so only the customer scope and its
                                    // branch-office scopes are processed.
                                    List<Long> resourceIds = (ArrayList) prop.getOrDefault("RESOURCE_LIST", new ArrayList<>());
                                    Map<Integer, List<Long>> scopeMap = new HashMap<>();
                                    if (resourceIds.size() > 0) {
                                        List<String> roleList = new ArrayList<>();
                                        roleList.add("PatchMgmt_Read");
                                        roleList.add("VulnerabilityMgmt_Read");
                                        roleList.add("Report_Read");
                                        List<Long> techIds = PatchSummaryUtil.getInstance().getLoginIDsForResourceIDs(resourceIds.toArray(new Long[0]), roleList);
                                        List<Long> techScopeIDs = PatchUtil.getInstance().getSummaryScopeIdForTechnicians(techIds.toArray(new Long[0]));
                                        // List.remove(Object) drops only the first element equal
                                        // to the customer scope id.
                                        techScopeIDs.remove(PatchUtil.getInstance().getSummaryScopeIdForCustomer(customerId));
                                        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SummaryScopeDefn"));
                                        selectQuery.addSelectColumn(Column.getColumn("SummaryScopeDefn", "SUMMARY_SCOPE_ID"));
                                        selectQuery.addSelectColumn(Column.getColumn("SummaryScopeDefn", "SCOPE_TYPE"));
                                        selectQuery.setCriteria(new Criteria(Column.getColumn("SummaryScopeDefn", "SUMMARY_SCOPE_ID"), techScopeIDs.toArray(new Long[0]), QueryConstants.IN));

                                        DataObject scopeDefnDO = SyMUtil.getPersistence().get(selectQuery);
                                        if (scopeDefnDO != null && !scopeDefnDO.isEmpty()) {
                                            Iterator scopeDefnRowIterator = scopeDefnDO.getRows("SummaryScopeDefn");
                                            while (scopeDefnRowIterator.hasNext()) {
                                                Row scopeDefnRow = (Row) scopeDefnRowIterator.next();
                                                // Groups scope ids by SCOPE_TYPE so each type gets
                                                // one call. Example: rows (11, type 2), (12, type 2)
                                                // and (13, type 4) give {2: [11, 12], 4: [13]}.
                                                List<Long> techScopeList = scopeMap.getOrDefault((Integer) scopeDefnRow.get("SCOPE_TYPE"), new ArrayList<Long>());
                                                techScopeList.add((Long) scopeDefnRow.get("SUMMARY_SCOPE_ID"));
                                                scopeMap.put((Integer) scopeDefnRow.get("SCOPE_TYPE"), techScopeList);
                                            }
                                        }
                                    }
                                    List<Long> boScopeList = null;
                                    // Auto-approval runs call updateScopePatchReports for the same
                                    // scopes instead of generateScopeSummary, and add nothing to
                                    // scopeList.
                                    if (isAutoApprovalTask != null && isAutoApprovalTask.equals("true")) {
                                        Long scopeId[] = new Long[]{PatchUtil.getInstance().getSummaryScopeIdForCustomer(customerId)};
                                        srh.updateScopePatchReports(scopeId, SummaryScopeConstants.CUSTOMER_OR_ALL_MANAGED_COMP);
                                        if (!scopeMap.isEmpty()) {
                                            for (Map.Entry<Integer, List<Long>> insertAutoApproveTask : scopeMap.entrySet()) {
                                                srh.updateScopePatchReports(insertAutoApproveTask.getValue().toArray(new Long[0]), insertAutoApproveTask.getKey().intValue());
                                            }
                                        }
                                        boScopeList = PatchUtil.getInstance().getBOScopesForCustomerIds(new Long[]{customerId});
                                        srh.updateScopePatchReports(boScopeList.toArray(new Long[0]), SummaryScopeConstants.REMOTE_OFFICE);
                                    } else {
                                        srh.generateScopeSummary(new Long[]{PatchUtil.getInstance().getSummaryScopeIdForCustomer(customerId)}, SummaryScopeConstants.CUSTOMER_OR_ALL_MANAGED_COMP.intValue(), patchesList);
                                        scopeList.add(PatchUtil.getInstance().getSummaryScopeIdForCustomer(customerId));
                                        if (!scopeMap.isEmpty()) {
                                            for (Map.Entry<Integer, List<Long>> entry : scopeMap.entrySet()) {
                                                srh.generateScopeSummary(entry.getValue().toArray(new Long[0]), entry.getKey().intValue(), patchesList);

                                            }
                                        }
                                        boScopeList = PatchUtil.getInstance().getBOScopesForCustomerIds(new Long[]{customerId});
                                        srh.generateScopeSummary(boScopeList.toArray(new Long[0]), SummaryScopeConstants.REMOTE_OFFICE.intValue(), patchesList);
                                        scopeList.addAll(boScopeList);
                                    }
                                } else {
                                    logger.log(Level.INFO, "Customer or tech Patch Summary Not Required for techID ::" + techID + " and custid :: " + customerId);
                                }
                            } else {
                                // The non-MSP path always uses the current customer from
                                // CustomerInfoUtil, replacing any value set above.
                                customerId = (Long) CustomerInfoUtil.getInstance().getCustomerId();
                                // Returns this run's resources that have a successful scan but
                                // still no PMResourcePatchCount row after the count pass above.
                                ArrayList noMissPatchesResList = getNoMissingPatchesMachines(resourcesList);
                                if (((isFullSummary != null) && isFullSummary.equals("true")) || ((isPatchSummary != null) && isPatchSummary.equals("true")) || !noMissPatchesResList.isEmpty()) {
                                    if (!noMissPatchesResList.isEmpty()) {
                                        // Each such resource gets rows in the three tables, all
                                        // added in one persistence call. HEALTH_STATUS is 1, the
                                        // value updateResourceHealthStatus assigns when no
                                        // threshold matches.
                                        DataObject dataObject = SyMUtil.getPersistence().constructDataObject();
                                        for (int i = 0; i < noMissPatchesResList.size(); i++) {
                                            Long resID = (Long) noMissPatchesResList.get(i);
                                            Row row1 = new Row("PMResourcePatchCount");
                                            row1.set("RESOURCE_ID", resID);
                                            row1.set("DB_UPDATED_TIME", System.currentTimeMillis());
                                            dataObject.addRow(row1);
                                            Row row2 = new Row("PMResPatchSeverityCount");
                                            row2.set("RESOURCE_ID", resID);
                                            row2.set("DB_UPDATED_TIME", System.currentTimeMillis());
                                            dataObject.addRow(row2);
                                            Row row3 = new Row("PMResHealthStatus");
                                            row3.set("RESOURCE_ID", resID);
                                            row3.set("HEALTH_STATUS", 1);
                                            row3.set("DB_UPDATED_TIME", System.currentTimeMillis());
                                            dataObject.addRow(row3);
                                        }
                                        SyMUtil.getPersistence().add(dataObject);
                                    }
                                    // Runs only when there is at least one read technician.
                                    // Technician scopes are refreshed when some are limited.
                                    // Branch-office scopes by technician follow when techsSize <=
                                    // limitedTechSize, and customer plus branch-office scopes when
                                    // techsSize > limitedTechSize.
                                    if (techsSize > 0) {
                                        if (limitedTechSize > 0) {
                                            List<Long> techScopeList = PatchUtil.getInstance().getSummaryScopeIdForTechnicians((Long[]) limitedScopeTechs.toArray(new Long[limitedTechSize]));
                                            // Auto-approval reads each technician scope's
                                            // SCOPE_TYPE and updates the scopes one at a time,
                                            // unlike the MSP path, which groups them by type.
                                            if (isAutoApprovalTask != null && isAutoApprovalTask.equals("true")) {
                                                // To generate the data for auto approval settings
                                                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SummaryScopeDefn"));
                                                selectQuery.addSelectColumn(Column.getColumn("SummaryScopeDefn", "SUMMARY_SCOPE_ID"));
                                                selectQuery.addSelectColumn(Column.getColumn("SummaryScopeDefn", "SCOPE_TYPE"));
                                                selectQuery.setCriteria(new Criteria(Column.getColumn("SummaryScopeDefn", "SUMMARY_SCOPE_ID"), techScopeList.toArray(new Long[techScopeList.size()]), QueryConstants.IN));

                                                DataObject scopeDefnDO = SyMUtil.getPersistence().get(selectQuery);
                                                if (scopeDefnDO != null && !scopeDefnDO.isEmpty()) {
                                                    Iterator scopeDefnRowIterator = scopeDefnDO.getRows("SummaryScopeDefn");
                                                    while (scopeDefnRowIterator.hasNext()) {
                                                        Row scopeDefnRow = (Row) scopeDefnRowIterator.next();
                                                        Long[] scopeIDArr = new Long[]{(Long) scopeDefnRow.get("SUMMARY_SCOPE_ID")};
                                                        srh.updateScopePatchReports(scopeIDArr, (Integer) scopeDefnRow.get("SCOPE_TYPE"));
                                                    }
                                                }
                                            } else {
                                                srh.generateScopeSummary(techScopeList.toArray(new Long[techScopeList.size()]), patchesList);
                                                scopeList.addAll(techScopeList);
                                            }

                                            if (techsSize <= limitedTechSize) {
                                                List<Long> boScopeList = PatchUtil.getInstance().getBOScopesForTechId((Long[]) limitedScopeTechs.toArray(new Long[limitedScopeTechs.size()]));
                                                if (isAutoApprovalTask != null && isAutoApprovalTask.equals("true")) {
                                                    srh.updateScopePatchReports(boScopeList.toArray(new Long[0]), SummaryScopeConstants.REMOTE_OFFICE);
                                                } else {
                                                    srh.generateScopeSummary(boScopeList.toArray(new Long[boScopeList.size()]), SummaryScopeConstants.REMOTE_OFFICE.intValue(), patchesList);
                                                    scopeList.addAll(boScopeList);
                                                }
                                            }
                                        }
                                        if (techsSize > limitedTechSize) {
                                            List<Long> boScopeList = PatchUtil.getInstance().getBOScopesForCustomerIds(new Long[]{customerId});
                                            if (isAutoApprovalTask != null && isAutoApprovalTask.equals("true")) {
                                                Long scopeID[] = new Long[]{PatchUtil.getInstance().getSummaryScopeIdForCustomer(customerId)};
                                                srh.updateScopePatchReports(scopeID, SummaryScopeConstants.CUSTOMER_OR_ALL_MANAGED_COMP);
                                                srh.updateScopePatchReports(boScopeList.toArray(new Long[0]), SummaryScopeConstants.REMOTE_OFFICE);
                                            } else {
                                                srh.generateScopeSummary(new Long[]{PatchUtil.getInstance().getSummaryScopeIdForCustomer(customerId)}, SummaryScopeConstants.CUSTOMER_OR_ALL_MANAGED_COMP.intValue(), patchesList);
                                                scopeList.add(PatchUtil.getInstance().getSummaryScopeIdForCustomer(customerId));
                                                srh.generateScopeSummary(boScopeList.toArray(new Long[boScopeList.size()]), SummaryScopeConstants.REMOTE_OFFICE.intValue(), patchesList);
                                                scopeList.addAll(boScopeList);
                                            }
                                        }
                                    } else {
                                        logger.log(Level.INFO, "No Patch MgmtRelated Techs available");
                                    }
                                } else if (isHealthSummary == null || isHealthSummary.equals("") || isHealthSummary.equals("false")) {
                                    boolean isAdmin = DMUserHandler.isUserManagingAllComputers(techID);
                                    if (!isAdmin) {
                                        srh.generateScopeSummary(new Long[]{PatchUtil.getInstance().getSummaryScopeIdForTechnician(techID)}, patchesList);
                                        scopeList.add(PatchUtil.getInstance().getSummaryScopeIdForTechnician(techID));
                                    } else {
                                        srh.generateScopeSummary(new Long[]{PatchUtil.getInstance().getSummaryScopeIdForCustomer(customerId)}, SummaryScopeConstants.CUSTOMER_OR_ALL_MANAGED_COMP.intValue(), patchesList);
                                        scopeList.add(PatchUtil.getInstance().getSummaryScopeIdForCustomer(customerId));
                                    }
                                }
                            }
                            // A full run clears every summary-required scope. A technician run
                            // deletes only the scope ids collected in scopeList during this run.
                            if ((isFullSummary != null) && isFullSummary.equals("true")) {
                                patchutil.clearSummaryRequiredScopes();
                                PatchSummaryUtil.getInstance().setLastTechSummaryTaskTime(String.valueOf(currentSummaryTime));
                            } else if ((isTechSummary != null) && isTechSummary.equals("true")) {
                                patchutil.deleteSummaryRequiredScopes(scopeList);
                            }

                            // Deployment status and the new and all patch counts are refreshed
                            // here and stored in reportProperty. PARTIAL_PATCHES is written as "0"
                            // on this branch.
                            if (((isFullSummary != null) && isFullSummary.equals("true")) || ((isDBSyncSummary != null) && isDBSyncSummary.equals("true"))) {
                                patchutil.updateResDepStatus();
                                logger.log(Level.INFO, "Resource Deployment Status Updated");
                                reportProperty.setProperty("NEW_PATCHES_COUNT", EPMPatchUtil.getInstance().getNewPatchesCount());
                                reportProperty.setProperty("ALL_PATCHES_COUNT", EPMPatchUtil.getInstance().getAllPatchesCount());
                                String partialPatches = "0";
                                reportProperty.setProperty("PARTIAL_PATCHES", partialPatches);
                            }
                        }
                        logger.log(Level.INFO, "Patch Summary Generation is completed successfully");
                        // Runs for every request that did not throw, including ones where every
                        // mode was skipped. It writes every key in reportProperty, not only those
                        // set in this run.
                        reportProperty.setProperty("REPORT_GENERATED_ON", String.valueOf(System.currentTimeMillis()));
                        updatePatchReportDetails(reportProperty);
                        logger.log(Level.INFO, "Patch Summary Details :" + reportProperty);
                    } catch (Exception e) {
                        // An exception from any step is logged and swallowed here, so the finally
                        // block still clears the in-progress flag and drops the caches.
                        logger.log(Level.INFO, "Exception while calculate patch summary  ", e);
                    } finally {
                        SyMUtil.updateSyMParameter("patch_report_inprogress", "false");
                        if (flagSet) {
                            CustomerInfoThreadLocal.setSkipCustomerFilter("false");
                        }
                        // Both caches are removed after every run, whether it succeeded or not.
                        String cacheName = "RESOURCE_MS_SW_PRODUCTIDS";
                        ApiFactory.getCacheAccessAPI().removeCache(cacheName, 2);
                        cacheName = "SHOW_2000_OS_MSG";
                        ApiFactory.getCacheAccessAPI().removeCache(cacheName, 2);
                    }

                    logger.log(Level.INFO, "Patch Summary Generation Ended Time" + System.currentTimeMillis());
                    return null;
            };
            // An exception raised by the lock handler itself is logged at INFO and not passed on
            // to the caller.
            FairLockInvocationHandler.execute(SUMMARY_GEN_LOCK, fairLockImpAPI);
        } catch (Exception ee) {
            logger.log(Level.INFO, "Patch Summary Generation Failed due to: ", ee);
        }
    }

    /**
     * For each resource in "resourceList", a ResourceToRebootDetails row is inserted only when
     * none exists for that RESOURCE_ID, so existing rows keep their timestamps. A failed lookup or
     * insert ends the loop at that resource, and the remaining resources are not processed.
     */
    private void insertRebootReqStatus(Properties prop) {
        try {
            if (prop.get("resourceList") != null) {
                // The cast needs a Long[], which is what updatePatchReports stores under this key.
                Long[] allResList = (Long[]) prop.get("resourceList");
                if (allResList != null && allResList.length > 0) {
                    for (Long resourceId : allResList) {
                        Row rebootRow = new Row("ResourceToRebootDetails");
                        rebootRow.set("RESOURCE_ID", resourceId);
                        DataObject rebootDO = SyMUtil.getPersistence().get("ResourceToRebootDetails", rebootRow);
                        if (rebootDO == null || rebootDO.isEmpty()) {
                            rebootDO = SyMUtil.getPersistence().constructDataObject();
                            rebootRow.set("DB_UPDATED_TIME", System.currentTimeMillis());
                            rebootDO.addRow(rebootRow);
                            SyMUtil.getPersistence().add(rebootDO);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
        }
    }

    /**
     * Loads every PatchReportDetails row into one DataObject, then for each key adds a row or
     * updates the matching one, and saves once at the end. A value that is not a String throws
     * ClassCastException before that save, so no key is written. A null prop does nothing.
     */
    public void updatePatchReportDetails(Properties prop) {
        Persistence persistence = null;
        try {
            persistence = SyMUtil.getPersistence();
            if (prop != null) {
                Enumeration enume = prop.keys();
                Row reportPropertyRow = null;
                DataObject dataObject = persistence.get("PatchReportDetails", (Criteria) null);
                while (enume.hasMoreElements()) {
                    String propertyKey = (String) enume.nextElement();
                    String propertyValue = (String) prop.get(propertyKey);
                    Column column = Column.getColumn("PatchReportDetails", "PARAM_NAME");
                    Criteria criteria = new Criteria(column, propertyKey, QueryConstants.EQUAL);
                    // This per-key lookup decides between insert and update. The row it finds is
                    // applied through dataObject.updateRow, the DataObject that already holds the
                    // whole table and is saved below.
                    DataObject symParamDO = persistence.get("PatchReportDetails", criteria);
                    if (symParamDO.isEmpty()) {
                        reportPropertyRow = new Row("PatchReportDetails");
                        reportPropertyRow.set("PARAM_NAME", propertyKey);
                        reportPropertyRow.set("PARAM_VALUE", propertyValue);
                        dataObject.addRow(reportPropertyRow);
                    } else {
                        reportPropertyRow = symParamDO.getFirstRow("PatchReportDetails");
                        reportPropertyRow.set("PARAM_NAME", propertyKey);
                        reportPropertyRow.set("PARAM_VALUE", propertyValue);
                        dataObject.updateRow(reportPropertyRow);
                    }
                }
                persistence.update(dataObject);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Patch Report Details Update is failed due to ", e);
        }
    }

    /**
     * Copies the array under "resourceList" into a new array in the same order. With the key
     * absent or the array empty, resList stays null and the count pass covers every resource that
     * passes the scope criteria.
     */
    public void updatePMResourcePatchCount(Properties prop) {
        try {
            Long allResList[] = null;
            List resourceList = new ArrayList();
            if (prop.get("resourceList") != null) {
                allResList = (Long[]) prop.get("resourceList");
                resourceList = new ArrayList<Long>(Arrays.asList(allResList));

            }
            Long resList[] = null;
            ArrayList<Long> resLongList = null;
            int size = resourceList.size();
            if (size > 0) {
                resLongList = new ArrayList<Long>();
                for (int i = 0; i < size; i++) {
                    // Always takes the head of the list, so after size rounds resourceList is
                    // empty and resLongList holds the elements in their original order.
                    Long resId = (Long) resourceList.get(0);
                    resourceList.remove(0);
                    resLongList.add(resId);
                }
                resList = resLongList.toArray(new Long[0]);
            }
            updatePmResourcePatchCount(resList);
        } catch (Exception e) {
            logger.log(Level.INFO, "PMResourcePatchCount update is failed due to ", e);
        }
    }

    /**
     * Builds one select whose rows go into PMResourcePatchCount. An inner per-resource subquery
     * counts patches per status code, and an outer query over scanned managed computers adds
     * totals and turns nulls into zero. The rows are written through upsertToOriginalTable, each
     * carrying the same DB_UPDATED_TIME taken once in this method.
     */
    private void updatePmResourcePatchCount(Long[] resList) {
        logger.info("Entered PMResourcePatchCountMethod");
        Connection connection = null;
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(("ManagedComputer")));
        Join patchClientScanJoin = new Join("ManagedComputer", "PatchClientScanStatus", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
        selectQuery.addJoin(patchClientScanJoin);
        selectQuery.addSelectColumn(Column.getColumn("ManagedComputer", "RESOURCE_ID"));
        SelectQuery subQuery = new SelectQueryImpl(Table.getTable(("AffectedPatchStatus")));
        subQuery.addSelectColumn(new Column("AffectedPatchStatus", "RESOURCE_ID", "RESOURCE_ID"));

        // The twelve codes pair by position with the twelve aliases in columnsForCase, e.g. 16
        // with TOTAL_MS_PATCHES, 17 with MISSING_MS_PATCHES and 18 with INSTALLED_MS_PATCHES.
        // columnNames holds that mapping.
        int caseExp[] = {16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27};
        String[] columnsForCase = {"TOTAL_MS_PATCHES", "MISSING_MS_PATCHES", "INSTALLED_MS_PATCHES", "TOTAL_TP_PATCHES", "MISSING_TP_PATCHES", "INSTALLED_TP_PATCHES",
            "TOTAL_DRIVER_PATCHES", "MISSING_DRIVER_PATCHES", "INSTALLED_DRIVER_PATCHES", "TOTAL_BIOS_PATCHES", "MISSING_BIOS_PATCHES", "INSTALLED_BIOS_PATCHES"

        };
        Map<Integer, String> columnNames = new HashMap<Integer, String>();
        for (int i = 0; i < 12; i++) {
            columnNames.put(caseExp[i], columnsForCase[i]);
        }
        // Only these eight codes are counted in the subquery. Each one gets a CASE that yields
        // PATCH_ID when getPMPatchCriteriaForCase matches, then COUNT per resource under the alias
        // from columnNames. A failure while building one column is logged, and that column is left
        // out.
        int subCaseExp[] = {17, 18, 20, 21, 23, 24, 26, 27};
        for (int i : subCaseExp) {
            try {
                CaseExpression caseExpression = new CaseExpression("");
                caseExpression.addWhen(getPMPatchCriteriaForCase(i, "UpdateDefinition"), Column.getColumn("AffectedPatchStatus", "PATCH_ID"));
                Column patchCountCol = (Column) caseExpression.count();
                patchCountCol.setColumnAlias(columnNames.get(i));
                subQuery.addSelectColumn(patchCountCol);
            } catch (Exception e) {
                logger.log(Level.INFO, "Error in Case Exp: ", e);
            }
        }

        // PMPatchType.TYPE is joined to UpdateDefinition.UPDATEID because the case criteria test
        // UpdateDefinition.CATEGORY.
        Join join = new Join("AffectedPatchStatus", "Patch", new String[]{"PATCH_ID"}, new String[]{"PATCHID"}, Join.INNER_JOIN);
        subQuery.addJoin(join);
        join = new Join("Patch", "PMPatchType", new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.INNER_JOIN);
        subQuery.addJoin(join);
        join = new Join("PMPatchType", "UpdateDefinition", new String[]{"TYPE"}, new String[]{"UPDATEID"}, Join.INNER_JOIN);
        subQuery.addJoin(join);

        Criteria sbidCrit = null;
        // Counted patches are limited either by the extension criteria (with PatchDetails joined
        // for it) or by ISSUPERCEDED = 0.
        if (PatchDBHandler.isSupersededPatchesExtensionSupported()) {
            Join patchDetailsjoin = new Join("Patch", "PatchDetails", new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.INNER_JOIN);
            subQuery.addJoin(patchDetailsjoin);
            sbidCrit = PatchDBHandler.getSupersededPatchExtensionSupportCri();
        } else {
            sbidCrit = new Criteria(Column.getColumn("Patch", "ISSUPERCEDED"), 0, QueryConstants.EQUAL);//No I18N
        }
        Criteria resListCrit = null;
        // Without resList no resource filter is built, and the subquery groups every resource
        // found in AffectedPatchStatus.
        if (resList != null) {
            resListCrit = new Criteria(Column.getColumn("AffectedPatchStatus", "RESOURCE_ID"), resList, QueryConstants.IN);
        }
        subQuery.setCriteria(sbidCrit.and(resListCrit));
        List<Column> columnList = new ArrayList<Column>();
        columnList.add(new Column("AffectedPatchStatus", "RESOURCE_ID"));
        GroupByClause groupByClause = new GroupByClause(columnList);
        subQuery.setGroupByClause(groupByClause);
        DerivedTable sub_query = new DerivedTable("Sub_Query", subQuery);
        // Totals are not counted directly. 16 adds aliases 18 and 17, 19 adds 21 and 20, 22 adds
        // 24 and 23, and 25 adds 27 and 26. Every output column then gets CASE null THEN 0.
        // Example: 2 rows under code 18 and 3 under code 17 give INSTALLED_MS_PATCHES 2,
        // MISSING_MS_PATCHES 3 and TOTAL_MS_PATCHES 5. A computer missing from the subquery gets 0
        // in all twelve.
        for (int i : caseExp) {
            Column additionCol = null;
            if (i == 16) {
                Column firstCol = Column.createFunction("SURROUND_WITH_QUOTES", new Object[]{new Column(null, columnNames.get(18))});//No I18N
                Column secondCol = Column.createFunction("SURROUND_WITH_QUOTES", new Object[]{new Column(null, columnNames.get(17))});//No I18N
                additionCol = Column.createFunction(isSAS ? "SUM" : "ADDITION", new Object[]{firstCol, secondCol});//No I18N  
            } else if (i == 19) {
                Column firstCol = Column.createFunction("SURROUND_WITH_QUOTES", new Object[]{new Column(null, columnNames.get(21))});//No I18N
                Column secondCol = Column.createFunction("SURROUND_WITH_QUOTES", new Object[]{new Column(null, columnNames.get(20))});//No I18N
                additionCol = Column.createFunction(isSAS ? "SUM" : "ADDITION", new Object[]{firstCol, secondCol});//No I18N  
            } else if (i == 22) {
                Column firstCol = Column.createFunction("SURROUND_WITH_QUOTES", new Object[]{new Column(null, columnNames.get(24))});//No I18N
                Column secondCol = Column.createFunction("SURROUND_WITH_QUOTES", new Object[]{new Column(null, columnNames.get(23))});//No I18N
                additionCol = Column.createFunction(isSAS ? "SUM" : "ADDITION", new Object[]{firstCol, secondCol});//No I18N  
            } else if (i == 25) {
                Column firstCol = Column.createFunction("SURROUND_WITH_QUOTES", new Object[]{new Column(null, columnNames.get(27))});//No I18N
                Column secondCol = Column.createFunction("SURROUND_WITH_QUOTES", new Object[]{new Column(null, columnNames.get(26))});//No I18N
                additionCol = Column.createFunction(isSAS ? "SUM" : "ADDITION", new Object[]{firstCol, secondCol});//No I18N  
            }
            Column derivedColWithQuotes = null;
            if (additionCol != null) {
                derivedColWithQuotes = additionCol;
            } else {
                derivedColWithQuotes = Column.createFunction("SURROUND_WITH_QUOTES", new Object[]{new Column(null, columnNames.get(i))});//No I18N
            }
            derivedColWithQuotes.setDataType("INTEGER");
            CaseExpression caseExpression = new CaseExpression(columnNames.get(i));
            // The literal zero is typed INTEGER to match the counted value it stands in for.
            Column zeroForCaseExp = Column.createFunction("DUMMY_COL", new Object[]{0});//No I18N
            zeroForCaseExp.setDataType("INTEGER");
            caseExpression.addWhen(new Criteria(derivedColWithQuotes, null, QueryConstants.EQUAL), zeroForCaseExp);
            caseExpression.elseVal(derivedColWithQuotes);
            selectQuery.addSelectColumn(caseExpression);
        }
        // One stamp for the whole batch, written to every row. The sync call below gets the stamp
        // plus one, so each row written by this pass has DB_UPDATED_TIME below the value passed.
        long db_updated_time = System.currentTimeMillis();
        Column DB_UPDATED_TIME = Column.createFunction("DUMMY_COL", new Object[]{db_updated_time});
        DB_UPDATED_TIME.setDataType(("BIGINT"));
        DB_UPDATED_TIME.setColumnAlias("DB_UPDATED_TIME");
        selectQuery.addSelectColumn(DB_UPDATED_TIME);

        // The LEFT JOIN keeps scanned computers with no counted patches, so they get rows of zeros
        // instead of being left out.
        Join mainJoin = new Join(Table.getTable(("ManagedComputer")), sub_query, new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN);
        selectQuery.addJoin(mainJoin);
        Criteria scopeCriteria = SoMUtil.getInstance().getScopeCriteria();
        // Customer narrowing applies only in MSP mode, and only while the customerId field is set
        // at call time.
        if (customerId != null && isMSP) {
            Join resJoin = new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
            selectQuery.addJoin(resJoin);
            scopeCriteria = scopeCriteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
        }
        Criteria dbCrit = null;
        if (resList != null) {
            dbCrit = new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"), resList, QueryConstants.IN);
        }
        // Only computers that pass the scope criteria and have LAST_SUCCESSFUL_SCAN above zero get
        // a row.
        selectQuery.setCriteria(scopeCriteria.and(new Criteria(Column.getColumn("PatchClientScanStatus", "LAST_SUCCESSFUL_SCAN"), 0, QueryConstants.GREATER_THAN)).and(dbCrit));

        SelectQuery resIdQuery = new SelectQueryImpl(Table.getTable("PatchClientScanStatus")); //No I18N
        Criteria criteria = new Criteria(Column.getColumn("PatchClientScanStatus", "LAST_SUCCESSFUL_SCAN"), 0, QueryConstants.GREATER_THAN);
        if (resList != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("PatchClientScanStatus", "RESOURCE_ID"), resList, QueryConstants.IN));
        } else if (customerId != null && isMSP) {
            Join resJoin = new Join("PatchClientScanStatus", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
            resIdQuery.addJoin(resJoin);
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
        }
        resIdQuery.addSelectColumn(new Column("PatchClientScanStatus", "RESOURCE_ID"));//No I18N
        resIdQuery.setCriteria(criteria);//No I18N
        DerivedColumn derivedColumn = new DerivedColumn("PatchClientScanStatusSuccess", resIdQuery);
        try {
            criteria = new Criteria(Column.getColumn("PMResourcePatchCount", "RESOURCE_ID"), derivedColumn, QueryConstants.IN);
            DeleteQuery deleteQuery = new DeleteQueryImpl("PMResourcePatchCount");
            deleteQuery.setCriteria(criteria);

            DBUtil.getInsertIntoSelectQuery("PMResourcePatchCount", RelationalAPI.getInstance().getSelectSQL(selectQuery));

            PatchDBUtil.getInstance().upsertToOriginalTable("PMResourcePatchCount", selectQuery);

            // The sync call is limited to resList when one is given; otherwise it gets no resource
            // criteria.
            resListCrit = null;
            if (resList != null) {
                resListCrit = new Criteria(Column.getColumn("PMResourcePatchCount", "RESOURCE_ID"), resList, QueryConstants.IN);
            }
            PatchDBUtil.getInstance().performSSUpsertSyncHandling("PMResourcePatchCount", "RESOURCE_ID", "RESOURCE_ID", "RESOURCE_ID", resListCrit, db_updated_time + 1L);//No I18N;
        } catch (Exception e) {
            logger.log(Level.INFO, "PMResourcePatchCount Failed due to " + e.getMessage(), e);
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception e) {
                    logger.log(Level.INFO, "PMResourcePatchCount connection close Failed due to " + e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Criteria for case expression.
     */
    private Criteria getPMPatchCriteriaForCase(int criteria, String tableName) throws Exception {
        // Maps a code to a criteria on tableName.CATEGORY and AffectedPatchStatus.STATUS_ID. Codes
        // 17, 20, 23 and 26 pair categories 0, 1, 8 and 9 with STATUS_ID 202; codes 18, 21, 24 and
        // 27 pair the same categories with 201. Codes 16, 19, 22 and 25 test the category alone.
        // Status codes also require supportedCrit. Any other code gives null, as does a failure
        // while building, which is logged.
        try {
            Criteria patchTypeCrit = null;
            // supportedCrit is STATUS within the supported types, replaced entirely by the
            // extension criteria when that extension is available.
            Criteria supportedCrit = new Criteria(Column.getColumn("PMPatchType", "STATUS"), PatchUtil.getInstance().SupportedPatchTypes(), QueryConstants.IN);
            if (PatchDBHandler.isSupersededPatchesExtensionSupported()) {
                supportedCrit = PatchDBHandler.getSupersededPatchExtensionSupportCri();
            }
            if (criteria == 18) {
                patchTypeCrit = supportedCrit.and(Column.getColumn(tableName, "CATEGORY"), 0, QueryConstants.EQUAL).and(Column.getColumn("AffectedPatchStatus", "STATUS_ID"), 201, QueryConstants.EQUAL);
            } else if (criteria == 21) {
                patchTypeCrit = supportedCrit.and(Column.getColumn(tableName, "CATEGORY"), 1, QueryConstants.EQUAL).and(Column.getColumn("AffectedPatchStatus", "STATUS_ID"), 201, QueryConstants.EQUAL);
            } else if (criteria == 24) {
                patchTypeCrit = supportedCrit.and(Column.getColumn(tableName, "CATEGORY"), 8, QueryConstants.EQUAL).and(Column.getColumn("AffectedPatchStatus", "STATUS_ID"), 201, QueryConstants.EQUAL);
            } else if (criteria == 27) {
                patchTypeCrit = supportedCrit.and(Column.getColumn(tableName, "CATEGORY"), 9, QueryConstants.EQUAL).and(Column.getColumn("AffectedPatchStatus", "STATUS_ID"), 201, QueryConstants.EQUAL);
            } else if (criteria == 17) {
                patchTypeCrit = supportedCrit.and(Column.getColumn(tableName, "CATEGORY"), 0, QueryConstants.EQUAL).and(Column.getColumn("AffectedPatchStatus", "STATUS_ID"), 202, QueryConstants.EQUAL);
            } else if (criteria == 20) {
                patchTypeCrit = supportedCrit.and(Column.getColumn(tableName, "CATEGORY"), 1, QueryConstants.EQUAL).and(Column.getColumn("AffectedPatchStatus", "STATUS_ID"), 202, QueryConstants.EQUAL);
            } else if (criteria == 23) {
                patchTypeCrit = supportedCrit.and(Column.getColumn(tableName, "CATEGORY"), 8, QueryConstants.EQUAL).and(Column.getColumn("AffectedPatchStatus", "STATUS_ID"), 202, QueryConstants.EQUAL);
            } else if (criteria == 26) {
                patchTypeCrit = supportedCrit.and(Column.getColumn(tableName, "CATEGORY"), 9, QueryConstants.EQUAL).and(Column.getColumn("AffectedPatchStatus", "STATUS_ID"), 202, QueryConstants.EQUAL);
            } else if (criteria == 16) {
                patchTypeCrit = new Criteria(Column.getColumn(tableName, "CATEGORY"), 0, QueryConstants.EQUAL);
            } else if (criteria == 19) {
                patchTypeCrit = new Criteria(Column.getColumn(tableName, "CATEGORY"), 1, QueryConstants.EQUAL);
            } else if (criteria == 22) {
                patchTypeCrit = new Criteria(Column.getColumn(tableName, "CATEGORY"), 8, QueryConstants.EQUAL);
            } else if (criteria == 25) {
                patchTypeCrit = new Criteria(Column.getColumn(tableName, "CATEGORY"), 9, QueryConstants.EQUAL);
            }
            return patchTypeCrit;
        } catch (Exception e) {
            logger.log(Level.INFO, "PMResourcePatchCount Failed due to ", e);
        }
        return null;
    }

    /**
     * Method used for updating Resource Health Status for All Resources of a
     * Customer
     */
    public void updateResourceHealthStatus(Long custId, Long resList[]) {
        // Computes one HEALTH_STATUS per resource from PMResPatchSeverityCount, joined to each
        // HealthToSeverityCount row of the resource's customer. A row yields its HEALTH_TYPE when
        // any severity count reaches that row's non-zero threshold, else 1, and MAX picks the
        // result. Example: type 3 with CRITICAL 1 and type 2 with LOW 2, other thresholds 0.
        // CRITICAL_COUNT 1 gives max(3, 1) = 3, LOW_COUNT 2 alone gives 2, and no counts give 1.
        Connection conn = null;
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(("PMResPatchSeverityCount")));
        Column resIdCol = new Column("PMResPatchSeverityCount", "RESOURCE_ID"); //No I18N
        Column custIdCol = new Column("Resource", "CUSTOMER_ID"); //No I18N
        Join resJoin = new Join("PMResPatchSeverityCount", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
        Join healthToSevJoin = new Join("Resource", "HealthToSeverityCount", new String[]{"CUSTOMER_ID"}, new String[]{"CUSTOMER_ID"}, Join.INNER_JOIN);
        selectQuery.addJoin(resJoin);
        selectQuery.addJoin(healthToSevJoin);
        // Overwrites the shared customerId field with custId, so later use of this instance sees
        // that customer.
        customerId = custId;
        Criteria criteria = null;
        // A resource list takes precedence over the customer. With neither, the query covers every
        // resource that has a severity row.
        if (resList != null && resList.length > 0) {
            criteria = new Criteria(resIdCol, resList, QueryConstants.IN);

        } else if (customerId != null && isMSP) {
            criteria = new Criteria(custIdCol, customerId, QueryConstants.EQUAL);
        }
        if (criteria != null) {
            selectQuery.setCriteria(criteria);
        }

        CaseExpression caseExpression = new CaseExpression("");
        Criteria criticalCrit = new Criteria(Column.getColumn("PMResPatchSeverityCount", "CRITICAL_COUNT"), Column.getColumn("HealthToSeverityCount", "CRITICAL"), QueryConstants.GREATER_EQUAL);
        // The > 0 guard turns off a severity whose threshold is 0. Without it, a count of 0 would
        // meet a threshold of 0, and every resource would take that HEALTH_TYPE.
        criticalCrit = criticalCrit.and(new Criteria(Column.getColumn("HealthToSeverityCount", "CRITICAL"), 0, QueryConstants.GREATER_THAN));
        Criteria impCrit = new Criteria(Column.getColumn("PMResPatchSeverityCount", "IMPORTANT_COUNT"), Column.getColumn("HealthToSeverityCount", "IMPORTANT"), QueryConstants.GREATER_EQUAL);
        impCrit = impCrit.and(new Criteria(Column.getColumn("HealthToSeverityCount", "IMPORTANT"), 0, QueryConstants.GREATER_THAN));
        Criteria modCrit = new Criteria(Column.getColumn("PMResPatchSeverityCount", "MODERATE_COUNT"), Column.getColumn("HealthToSeverityCount", "MODERATE"), QueryConstants.GREATER_EQUAL);
        modCrit = modCrit.and(new Criteria(Column.getColumn("HealthToSeverityCount", "MODERATE"), 0, QueryConstants.GREATER_THAN));
        Criteria lowCrit = new Criteria(Column.getColumn("PMResPatchSeverityCount", "LOW_COUNT"), Column.getColumn("HealthToSeverityCount", "LOW"), QueryConstants.GREATER_EQUAL);
        lowCrit = lowCrit.and(new Criteria(Column.getColumn("HealthToSeverityCount", "LOW"), 0, QueryConstants.GREATER_THAN));

        Column healthTypeCol = new Column("HealthToSeverityCount", "HEALTH_TYPE");
        healthTypeCol.setDataType("INTEGER");
        caseExpression.addWhen(criticalCrit.or(impCrit).or(modCrit).or(lowCrit), healthTypeCol);

        Column oneForCaseExp = Column.createFunction("DUMMY_COL", new Object[]{1});//No I18N
        oneForCaseExp.setDataType("INTEGER");
        caseExpression.elseVal(oneForCaseExp);

        Column healthStatusCol = caseExpression.maximum();
        healthStatusCol.setColumnAlias("HEALTH_STATUS");

        long db_updated_time = System.currentTimeMillis();
        Column DB_UPDATED_TIME = Column.createFunction("DUMMY_COL", new Object[]{db_updated_time});
        DB_UPDATED_TIME.setDataType(("BIGINT"));
        DB_UPDATED_TIME.setColumnAlias("DB_UPDATED_TIME");

        selectQuery.addSelectColumn(resIdCol);
        selectQuery.addSelectColumn(healthStatusCol);
        selectQuery.addSelectColumn(DB_UPDATED_TIME);

        List<Column> columnList = new ArrayList<Column>();
        columnList.add(resIdCol);
        GroupByClause groupByClause = new GroupByClause(columnList);
        selectQuery.setGroupByClause(groupByClause);

        DeleteQuery deleteQuery = new DeleteQueryImpl(("PMResHealthStatus"));

        SelectQuery deleteSelectQuery = new SelectQueryImpl(Table.getTable("Resource")); //No I18N
        deleteSelectQuery.addSelectColumn(new Column("Resource", "RESOURCE_ID")); //No I18N
        criteria = null;
        if (resList != null && resList.length > 0) {
            criteria = new Criteria(new Column("Resource", "RESOURCE_ID"), resList, QueryConstants.IN);

        } else if (customerId != null && isMSP) {
            criteria = new Criteria(custIdCol, customerId, QueryConstants.EQUAL);

        }

        if (criteria != null) {
            deleteSelectQuery.setCriteria(criteria);
            DerivedColumn derivedColumn = new DerivedColumn("RESOURCE_ID", deleteSelectQuery);
            Criteria delCrit = new Criteria(Column.getColumn("PMResHealthStatus", "RESOURCE_ID"), derivedColumn, QueryConstants.IN);
            deleteQuery.setCriteria(delCrit);
        }

        try {
            // Written through upsertToOriginalTable and then the stamp sync, the same way as the
            // count tables, with the resList criteria when given.
            DBUtil.getInsertIntoSelectQuery("PMResHealthStatus", RelationalAPI.getInstance().getSelectSQL(selectQuery));
            PatchDBUtil.getInstance().upsertToOriginalTable("PMResHealthStatus", selectQuery);
            Criteria resListCrit = null;
            if (resList != null) {
                resListCrit = new Criteria(Column.getColumn("PMResHealthStatus", "RESOURCE_ID"), resList, QueryConstants.IN);
            }
            PatchDBUtil.getInstance().performSSUpsertSyncHandling("PMResHealthStatus", "RESOURCE_ID", "RESOURCE_ID", "RESOURCE_ID", resListCrit, db_updated_time + 1L);//No I18N;
        } catch (Exception e) {
            logger.log(Level.WARNING, "Unable to update PMResHealthStatus Due to " + e.getMessage(), e);
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception e) {
                    logger.log(Level.WARNING, "Unable to close connection for PMResHealthStatus Due to " + e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Refreshes severity counts for "resourceList", or for the scope and customerId field when
     * that key is absent. It then refreshes health status for the same resources, and the
     * vulnerability resource summary when enabled. Health status has to come second because it
     * reads the severity rows this pass writes.
     */
    public void updatePMResPatchSeverityCount(Properties prop) {
        Connection connection = null;
        try {
            Long allResList[] = null;
            List resourceList = new ArrayList();
            if (prop.get("resourceList") != null) {
                allResList = (Long[]) prop.get("resourceList");
                resourceList = new ArrayList<Long>(Arrays.asList(allResList));
            }
            Long resList[] = null;
            int size = resourceList.size();
            logger.log(Level.INFO, "updatePMResPatchSeverityCount resource size: " + size);
            if (size > 0) {
                resList = (Long[]) resourceList.toArray(new Long[0]);
            }
            String sqlQuery = null;

            SelectQuery resIdQuery = new SelectQueryImpl(Table.getTable("PatchClientScanStatus")); //No I18N
            resIdQuery.addSelectColumn(new Column("PatchClientScanStatus", "RESOURCE_ID"));//No I18N
            Criteria resIdQueryCrit = new Criteria(Column.getColumn("PatchClientScanStatus", "LAST_SUCCESSFUL_SCAN"), 0, QueryConstants.GREATER_THAN);

            if (resList != null) {
                resIdQueryCrit = new Criteria(Column.getColumn("PatchClientScanStatus", "RESOURCE_ID"), resList, QueryConstants.IN);
            } else if (customerId != null && isMSP) {
                resIdQuery.addJoin(new Join("PatchClientScanStatus", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN)); //No I18N
                resIdQueryCrit = resIdQueryCrit.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL)); //No I18N
            }
            resIdQuery.setCriteria(resIdQueryCrit);//No I18N
            DerivedColumn derivedColumn = new DerivedColumn("PatchClientScanStatusSuccess", resIdQuery);

            Criteria criteria = new Criteria(Column.getColumn("PMResPatchSeverityCount", "RESOURCE_ID"), derivedColumn, QueryConstants.IN);
            DeleteQuery deleteQuery = new DeleteQueryImpl(("PMResPatchSeverityCount"));
            deleteQuery.setCriteria(criteria);
            // Same one-stamp rule as the patch count pass: every row gets this value, and the sync
            // call receives it plus one.
            long db_updated_time = System.currentTimeMillis();

            SelectQuery mainQuery = getPmResPatchSeverityCountSQLQuery(resList, db_updated_time);

            sqlQuery = RelationalAPI.getInstance().getSelectSQL(mainQuery);
            DBUtil.getInsertIntoSelectQuery("PMResPatchSeverityCount", sqlQuery);

            PatchDBUtil.getInstance().upsertToOriginalTable("PMResPatchSeverityCount", mainQuery);

            Criteria resListCrit = null;
            if (resList != null) {
                resListCrit = new Criteria(Column.getColumn("PMResPatchSeverityCount", "RESOURCE_ID"), resList, QueryConstants.IN);
            }
            PatchDBUtil.getInstance().performSSUpsertSyncHandling("PMResPatchSeverityCount", "RESOURCE_ID", "RESOURCE_ID", "RESOURCE_ID", resListCrit, db_updated_time + 1L);//No I18N;

            // Fills the customerId field from the current customer when it is unset. The value
            // stays after return, and updateResourceHealthStatus stores the same id again.
            if (customerId == null) {
                customerId = CustomerInfoUtil.getInstance().getCustomerId();
            }
            updateResourceHealthStatus(customerId, resList);

            if (VMPApplicationAddOnHandler.isVulnerabilityEnabled()) {
                try {
                    SyMLogger.info(Logger.getLogger("ApiLogger"), PatchReportHandler.class.getName(), "getSystemPolicyCounts", "API call from PatchReportHandler to initiate vulnerability summary");
                    // Receives the full resource list, which is an empty list when "resourceList"
                    // was absent. A vulnerability failure is logged and does not fail the pass.
                    smpapiFactoryProvider.getVulnerabilityAPI().performResourceSummary(resourceList);
                } catch (Exception ex) {
                    logger.log(Level.INFO, "VMP not present. Proceed to PMP");
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "PMResPatchSeverityCount update is failed due to  ", e);
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e) {
                    logger.log(Level.INFO, "PMResPatchSeverityCount Failed due to ", e);
                }
            }
        }
    }

    /**
     * Builds the severity select. The subquery counts, per resource, AffectedPatchStatus rows with
     * STATUS_ID 202 for each SEVERITYID from 0 to 4, under the supported or superseded filter and
     * the customer's advanced health settings. The outer query over scanned managed computers
     * left-joins the subquery and turns null counts into 0.
     */
    private SelectQuery getPmResPatchSeverityCountSQLQuery(Long resList[], long db_updated_time) {
        SelectQuery mainQuery = new SelectQueryImpl(Table.getTable("ManagedComputer"));
        SelectQuery subQuery = new SelectQueryImpl(Table.getTable("AffectedPatchStatus"));
        Column resIdCol = Column.getColumn("AffectedPatchStatus", "RESOURCE_ID");
        subQuery.addSelectColumn(resIdCol);

        String[] columnAlias = {"UNRATED_COUNT", "LOW_COUNT", "MODERATE_COUNT", "IMPORTANT_COUNT", "CRITICAL_COUNT"};//No I18N
        Criteria severityCaseCrit = null;
        // Index i is both the SEVERITYID and the alias position, from 4 (CRITICAL_COUNT) down to 0
        // (UNRATED_COUNT), so columns are added in that order. Example: rows with SEVERITYID 4, 4
        // and 1 give CRITICAL_COUNT 2, LOW_COUNT 1 and 0 for the rest.
        for (int i = 4; i >= 0; i--) {
            severityCaseCrit = new Criteria(Column.getColumn("Patch", "SEVERITYID"), i, QueryConstants.EQUAL);
            CaseExpression severityCountCase = new CaseExpression("");//No I18N
            severityCountCase.addWhen(severityCaseCrit, Column.getColumn("AffectedPatchStatus", "RESOURCE_ID"));
            Column severityCountCol = (Column) severityCountCase.count();
            severityCountCol.setColumnAlias(columnAlias[i]);
            subQuery.addSelectColumn(severityCountCol);
        }

        Criteria managedStatusCrit = SoMUtil.getInstance().getScopeCriteria();
        managedStatusCrit = managedStatusCrit.and(new Criteria(Column.getColumn("PatchClientScanStatus", "LAST_SUCCESSFUL_SCAN"), 0, QueryConstants.GREATER_THAN));//No I18N

        Criteria joinCriteria = new Criteria(Column.getColumn("AffectedPatchStatus", "STATUS_ID"), 202, QueryConstants.EQUAL);
        Join patchJoin = new Join("AffectedPatchStatus", "Patch", new String[]{"PATCH_ID"}, new String[]{"PATCHID"}, Join.INNER_JOIN);//No I18N
        subQuery.addJoin(patchJoin);
        Join patchTypeJoin = new Join("Patch", "PMPatchType", new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.INNER_JOIN);//No I18N
        subQuery.addJoin(patchTypeJoin);

        Criteria sbIdCrit = null;
        if (PatchDBHandler.isSupersededPatchesExtensionSupported()) {
            Join patchDetailsJoin = new Join("Patch", "PatchDetails", new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.INNER_JOIN);
            subQuery.addJoin(patchDetailsJoin);
            sbIdCrit = PatchDBHandler.getSupersededPatchExtensionSupportCri();
        } else {
            Criteria supportedCrit = new Criteria(Column.getColumn("PMPatchType", "STATUS"), PatchUtil.getInstance().SupportedPatchTypes(), QueryConstants.IN);
            Criteria patchSupercedCrit = new Criteria(Column.getColumn("Patch", "ISSUPERCEDED"), 0, QueryConstants.EQUAL);
            sbIdCrit = patchSupercedCrit.and(supportedCrit);
        }

        // Defaults that apply when no customer is set or the settings are empty: no third-party or
        // BIOS exclusion, approval ignored, and the release-date exclusion off, since
        // excludeForLast is 0.
        Boolean isExcludeTP = false;
        Boolean isIncludeTP = false;
        Boolean isConsiderApprovePatch = false;
        Boolean isExcludeBIOS = false;
        Integer excludePatchBasedOn = 1;
        Integer excludeForLast = 0;
        Map<String, String> advHealthSettings = new HashMap<>();
        // Settings are parsed in order. If parseInt fails on a missing or non-numeric value, the
        // values parsed before it stay in effect and the rest keep their defaults.
        try {
            if (this.customerId != null) {
                advHealthSettings = SystemHealthPolicyUtil.getInstance().getAdvSystemHealthSettings(this.customerId);
            }
            if (advHealthSettings != null && !advHealthSettings.isEmpty()) {
                isExcludeTP = Boolean.parseBoolean(advHealthSettings.get("ignoreTPApplications"));
                isIncludeTP = Boolean.parseBoolean(advHealthSettings.get("isIncludeTPConfigured"));
                isConsiderApprovePatch = Boolean.parseBoolean(advHealthSettings.get("considerOnlyApprovedPatches"));
                isExcludeBIOS = Boolean.parseBoolean(advHealthSettings.get("ignoreBIOSApplications"));
                excludePatchBasedOn = Integer.parseInt(advHealthSettings.get("excludePatchBasedOn"));
                excludeForLast = Integer.parseInt(advHealthSettings.get("excludePatchForLast"));
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "PMResPatchSeverityCount update is failed due to ", e);
        }
        boolean isManualApprovedEnabled = PatchUtil.getInstance().isgeneralPatchSettingsEnabled(this.customerId, "PATCH_APPROVAL");
        // The approved-only filter needs both the advanced setting and the PATCH_APPROVAL setting.
        // It inner-joins CustomerPatchStatus for the customerId field and keeps STATUS_ID 211.
        if (isConsiderApprovePatch && isManualApprovedEnabled) {
            // Consider only patches approved for the customer
            Join approveJoin = new Join("Patch", "CustomerPatchStatus", new String[]{"PATCHID"}, new String[]{"PATCH_ID"}, Join.INNER_JOIN);
            subQuery.addJoin(approveJoin);
            sbIdCrit = sbIdCrit.and(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"), this.customerId, QueryConstants.EQUAL);
            sbIdCrit = sbIdCrit.and(Column.getColumn("CustomerPatchStatus", "STATUS_ID"), 211, QueryConstants.EQUAL);
        }

        // The cutoff is now minus excludeForLast days; e.g. 7 keeps only patches whose
        // RELEASEDTIME is earlier than seven days before this moment. With the extension,
        // PatchDetails is already joined; otherwise it is joined here with the cutoff as part of
        // the join condition.
        if (excludePatchBasedOn == 1 && excludeForLast > 0) {
            // Skip patches released within the last excludeForLast days
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DATE, -excludeForLast);
            long excludeForLastInMillis = cal.getTimeInMillis();

            if (PatchDBHandler.isSupersededPatchesExtensionSupported()) {
                sbIdCrit = sbIdCrit.and(new Criteria(new Column("PatchDetails", "RELEASEDTIME"), excludeForLastInMillis, QueryConstants.LESS_THAN));
            } else {
                // With the cutoff in an INNER JOIN condition, a patch that has no PatchDetails row
                // released before the cutoff drops out of the counts.
                Criteria patchReleaseTimeCri = new Criteria(new Column("Patch", "PATCHID"), new Column("PatchDetails", "PATCHID"), QueryConstants.EQUAL)
                        .and(new Criteria(new Column("PatchDetails", "RELEASEDTIME"), excludeForLastInMillis, QueryConstants.LESS_THAN));
                Join patchDetailsJoin = new Join("Patch", "PatchDetails", patchReleaseTimeCri, Join.INNER_JOIN);
                subQuery.addJoin(patchDetailsJoin);
            }
        }

        // When ignoreTPApplications is true, TYPE 2 patches are dropped. TYPE 2 patches in the
        // customer's included list are kept back when isIncludeTPConfigured is true and the list
        // is not null.
        if (isExcludeTP) {
            Criteria critt = new Criteria(Column.getColumn("PMPatchType", "TYPE"), 2, QueryConstants.NOT_EQUAL);
            if(isIncludeTP) {
                Object[] TPList = patchutil.getPatchIDforIncludedApps(this.customerId);
                if(TPList != null) {
                    Criteria inclTP = new Criteria(Column.getColumn("PMPatchType", "TYPE"), 2, QueryConstants.EQUAL);
                    inclTP = inclTP.and(Column.getColumn("PMPatchType", "PATCHID"), TPList, QueryConstants.IN);
                    critt = critt.or(inclTP);
                }
            }
            sbIdCrit = sbIdCrit.and(critt);
        }

        // TYPE 10 is always excluded, and 12 is added when ignoreBIOSApplications is true.
        ArrayList<Integer> excludeList = new ArrayList<>();
        excludeList.add(10);
        if (isExcludeBIOS) {
            excludeList.add(12);
        }
        Criteria excludeTypesCrit = new Criteria(Column.getColumn("PMPatchType", "TYPE"), excludeList.toArray(), QueryConstants.NOT_IN);

        Criteria dbCrit = null;
        Criteria resListCrit = null;
        // With resList, the subquery is filtered by resource. Otherwise, in MSP mode with
        // customerId set, the outer query joins Resource and keeps that customer's computers. The
        // outer query receives the resList filter again further down.
        if (resList != null) {
            resListCrit = new Criteria(Column.getColumn("AffectedPatchStatus", "RESOURCE_ID"), resList, QueryConstants.IN);
        } else if (customerId != null && isMSP) {
            Join resJoin = new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN);
            mainQuery.addJoin(resJoin);
            managedStatusCrit = managedStatusCrit.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
        }

        if (resListCrit != null) {
            subQuery.setCriteria(resListCrit.and(joinCriteria.and(excludeTypesCrit.and(sbIdCrit))));
        } else {
            subQuery.setCriteria(joinCriteria.and(excludeTypesCrit.and(sbIdCrit)));
        }

        List list = new ArrayList();
        list.add(resIdCol);
        GroupByClause groupBy = new GroupByClause(list);
        subQuery.setGroupByClause(groupBy);

        DerivedTable derivedTable = new DerivedTable("Sub_Query", subQuery);

        mainQuery.addSelectColumn(new Column("ManagedComputer", "RESOURCE_ID"));
        for (int i = 4; i >= 0; i--) {
            Column derivedColWithQuotes = Column.createFunction("SURROUND_WITH_QUOTES", new Object[]{new Column(null, columnAlias[i])});
            derivedColWithQuotes.setDataType("INTEGER");
            CaseExpression caseExpression = new CaseExpression(columnAlias[i]);
            Column zeroForCaseExp = Column.createFunction("DUMMY_COL", new Object[]{0});//No I18N
            zeroForCaseExp.setDataType("INTEGER");
            caseExpression.addWhen(new Criteria(derivedColWithQuotes, null, QueryConstants.EQUAL), zeroForCaseExp);
            caseExpression.elseVal(derivedColWithQuotes);
            mainQuery.addSelectColumn(caseExpression);
        }

        Column DB_UPDATED_TIME = Column.createFunction("DUMMY_COL", new Object[]{db_updated_time});
        DB_UPDATED_TIME.setDataType(("BIGINT"));
        DB_UPDATED_TIME.setColumnAlias("DB_UPDATED_TIME");
        mainQuery.addSelectColumn(DB_UPDATED_TIME);

        dbCrit = null;
        if (resList != null) {
            dbCrit = new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"), resList, QueryConstants.IN);
        }
        mainQuery.setCriteria(managedStatusCrit.and(dbCrit));
        Join patchClientScanJoin = new Join("ManagedComputer", "PatchClientScanStatus", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
        mainQuery.addJoin(patchClientScanJoin);
        // The LEFT JOIN keeps scanned computers with no matching rows, and they get 0 in each
        // count.
        Join join = new Join(Table.getTable("ManagedComputer"), derivedTable, new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN);
        mainQuery.addJoin(join);
        String sql = null;
        try {
            sql = RelationalAPI.getInstance().getSelectSQL(mainQuery);
        } catch (QueryConstructionException e) {
            logger.log(Level.INFO, "PMResPatchSeverityCount update is failed due to ", e);
        }
        return mainQuery;
    }

    /**
     * Returns the resources in resList that have no PMResourcePatchCount row, found through a LEFT
     * JOIN and a null check, and whose LAST_SUCCESSFUL_SCAN is not -1. A null or empty resList, or
     * a failed query, gives an empty list.
     */
    private ArrayList getNoMissingPatchesMachines(Long resList[]) {
        ArrayList resourceList = new ArrayList();
        try {
            Persistence persistence = SyMUtil.getPersistence();
            if (resList != null && resList.length > 0) {
                SelectQuery selectQuery = new SelectQueryImpl(new Table("PatchClientScanStatus")); //No I18N
                Join join = new Join("PatchClientScanStatus", "PMResourcePatchCount", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN); //No I18N

                selectQuery.addJoin(join);

                Criteria criteria = new Criteria(Column.getColumn("PatchClientScanStatus", "RESOURCE_ID"), resList, QueryConstants.IN); //No I18N
                // This scan test is "not equal to -1" while the count queries require "greater
                // than 0". A resource whose value is 0 therefore passes here but gets no count row
                // there.
                Criteria criteria1 = new Criteria(Column.getColumn("PatchClientScanStatus", "LAST_SUCCESSFUL_SCAN"), new Long(-1), QueryConstants.NOT_EQUAL); //No I18N
                Criteria criteria2 = new Criteria(Column.getColumn("PMResourcePatchCount", "RESOURCE_ID"), null, QueryConstants.EQUAL); //No I18N
                selectQuery.addSelectColumn(Column.getColumn("PatchClientScanStatus", "RESOURCE_ID")); //No I18N
                selectQuery.setCriteria(criteria.and(criteria1).and(criteria2));
                DataObject dataObject = persistence.get(selectQuery);
                Iterator itr = dataObject.getRows("PatchClientScanStatus");
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    Long resId = (Long) row.get("RESOURCE_ID");
                    resourceList.add(resId);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
        }
        return resourceList;
    }

    /**
     * The type defaults to HEALTH_BY_PATCH when there is no HealthSettingType row. The patch type
     * reads thresholds locally, and any other type asks the vulnerability API. The chosen type is
     * added as "health_type". On an exception, the error is logged and sysProps is returned as it
     * stands, empty if the failure came before a policy was read.
     */
    public Properties getSystemPolicyCounts(Long custId, Integer policyType) {
        Properties sysProps = new Properties();
        Integer healthType = PatchConstants.HEALTH_BY_PATCH;
        try {
            DataObject dataObject = PatchUtil.getInstance().getHealthSettingTypeDO(custId);
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getRow("HealthSettingType");
                healthType = (Integer) row.get("HEALTH_TYPE");
            }
            if (healthType.equals(PatchConstants.HEALTH_BY_PATCH)) {
                sysProps = this.getPatchSysHealthPolicy(custId, policyType);
            } else {
                SyMLogger.info(Logger.getLogger("ApiLogger"), PatchReportHandler.class.getName(), "getSystemPolicyCounts", "API call from PatchReportHandler to get vulnerability system health policy");
                sysProps = smpapiFactoryProvider.getVulnerabilityAPI().getVulSysHealthPolicyCounts(custId, policyType);
            }
            sysProps.put("health_type", healthType);

        } catch (Exception ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
        }
        return sysProps;
    }

    /**
     * Reads the customer's HealthToSeverityCount row for policyType. Without one, defaults apply:
     * policyType 3 gives critical and important 1, any other gives moderate and low 1, and the
     * remaining counts are 0. The four values go under CRITICALCOUNTS, IMPORTANTCOUNTS,
     * MODERATECOUNTS and LOWCOUNTS.
     */
    public Properties getPatchSysHealthPolicy(Long custId, Integer policyType) {
        Properties patchProps = new Properties();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("HealthToSeverityCount"));
            Criteria criteria = new Criteria(Column.getColumn("HealthToSeverityCount", "CUSTOMER_ID"), custId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("HealthToSeverityCount", "HEALTH_TYPE"), policyType, QueryConstants.EQUAL));
            query.setCriteria(criteria);
            query.addSelectColumn(Column.getColumn("HealthToSeverityCount", "*"));
            DataObject dataObject = SyMUtil.getPersistence().get(query);            
            Integer patchCritical = 0;
            Integer patchImportant = 0;
            Integer patchModerate = 0;
            Integer patchLow = 0;
            // If policyType is null and no row exists, the equals call throws. The caught
            // exception leaves patchProps empty.
            if (dataObject.isEmpty()) {
                // Patch health has not yet been set, use defaults
                if (policyType.equals(3)) {
                    patchCritical = 1;
                    patchImportant = 1;
                    patchModerate = 0;
                    patchLow = 0;

                } else {
                    patchCritical = 0;
                    patchImportant = 0;
                    patchModerate = 1;
                    patchLow = 1;
                }
            } else {
                // When several rows match, only the first is used.
                Row patchRow = dataObject.getFirstRow("HealthToSeverityCount");
                patchCritical = (Integer) patchRow.get("CRITICAL");
                patchImportant = (Integer) patchRow.get("IMPORTANT");
                patchModerate = (Integer) patchRow.get("MODERATE");
                patchLow = (Integer) patchRow.get("LOW");

            }
            patchProps.put("CRITICALCOUNTS", patchCritical);
            patchProps.put("IMPORTANTCOUNTS", patchImportant);
            patchProps.put("MODERATECOUNTS", patchModerate);
            patchProps.put("LOWCOUNTS", patchLow);

        } catch (Exception ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
        }
        return patchProps;
    }

}
