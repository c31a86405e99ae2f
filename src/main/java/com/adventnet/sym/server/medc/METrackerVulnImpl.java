/*
 * Collects usage counts for the vulnerability, compliance, network-device, dashboard and report
 * features into one Properties object, where each value is the JSON text built by a private step.
 * getTrackerProperties first resolves a customer ID and a technician ID into fields, then runs the
 * steps in a fixed order. Each step reads those fields, fills its own JSON object, and stores that
 * object's text under one key. The Properties object is an instance field that is kept between
 * calls, so a later call overwrites the same keys in place.
 */
package com.adventnet.sym.server.medc;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.patch.util.PatchGraphUtil;
import com.me.dc.compliance.core.utils.MEVulnComplianceTrackUtil;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.dc.vulnerability.core.NetworkDevicesUtil;
import com.me.dc.vulnerability.core.utils.MCUtil;
import com.me.dc.vulnerability.core.utils.MEVulnClickTrackUtil;
import com.me.dc.vulnerability.core.utils.ReportsUtil;
import com.me.dc.vulnerability.core.utils.VulUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.simple.JSONObject;

/**
 * Implements MEDCTracker. An instance holds state between calls: the two IDs and the gathered
 * properties live in fields, not in locals.
 */
public class METrackerVulnImpl implements MEDCTracker {

    /**
     * The one map that every step writes into and that getTrackerProperties returns. It is never
     * cleared, so a key written by an earlier call stays until a step writes it again.
     */
    private Properties vulTrackerProperties = new Properties();
    private Logger logger = Logger.getLogger("METrackLog");
    /**
     * Passed to SyMLogger as the class name when the outer catch in getTrackerProperties logs a
     * failure.
     */
    private String sourceClass = "METrackerVulnImpl";
    /**
     * Starts at -1 and is replaced by the default customer on each collection run. Every count
     * step filters by it.
     */
    private Long customerId = -1L;
    /**
     * Starts at -1 and changes only when the role lookup returns at least one login. If no login
     * holds the role, whatever value it already had is kept.
     */
    private Long techId = -1L;

    /**
     * Shared by both CIS steps. It is created when the field is initialised, unlike reportsUtil,
     * which the constructor creates.
     */
    private MEVulnComplianceTrackUtil meVulnComplianceTrackUtil = new MEVulnComplianceTrackUtil();
    private ReportsUtil reportsUtil = null;

    public METrackerVulnImpl() {
        reportsUtil = new ReportsUtil();
    }

    /**
     * Must run before every other step, because the steps read customerId and techId rather than
     * taking them as arguments.
     */
    private void setCustAndTechId() {
        final Long customerID = CustomerInfoUtil.getInstance().getDefaultCustomer();
        List adminList = DCCoreUserHandler.getLoginIDsForAAARoleName("All_Managed_Computer");
        // The first login holding this role is used as the technician ID
        customerId = customerID;
        // With an empty list, techId is left as it is. On a fresh instance it stays -1, and the
        // counts are then queried with -1.
        if (adminList.size() != 0) {
            techId = (Long) adminList.get(0);
        }
    }

    /**
     * Runs the whole collection and returns the shared map. Each step owns one key: for example, a
     * failure inside setThreatScanUsage still leaves VMP_THREAT_SCAN_USAGE set to the partial
     * JSON, and the steps after it still run.
     */
    @Override
    public Properties getTrackerProperties() {
        try {
            // techId is set to -1 at construction and is otherwise only assigned from the role
            // lookup, so on a fresh instance this gate passes.
            if (techId != null) {
                // If the customer or role lookup throws here, no step runs, and the outer catch
                // returns the map unchanged from any earlier call.
                setCustAndTechId();
                setThreatScanUsage();
                setThreatFixDeploymentUsage();
                setDashboardTracking();
                setDeclineThreatsData();
                setCISSchedulerMapDetails();
                setCISLinuxSchedulerMapDetails();
                setNetworkDeviceUsage();
                addVMPPublicAPIUsage();
                setVulnDetailedViewsUsage();
                // Only the last step and setCustAndTechId have no catch of their own. This step
                // catches its own failure, so the executive report step still runs.
                setTableScheduledReportsData();                
                setExecutiveReportsData();
            }
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "getDeploymentTemplatesCount", "Exception : ", e);
        }
        // Returned on both paths, so the caller always gets the map, though on a failed first run
        // it may hold only some keys, or none.
        return getVulnTrackerProperties();
    }
    
    /**
     * Copies every VulnParams row whose name begins with the API prefix into one JSON object,
     * keyed by the parameter name.
     */
    private void addVMPPublicAPIUsage() {
        JSONObject jsonObject = new JSONObject();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("VulnParams"));
            query.addSelectColumn(new Column("VulnParams", "VULN_PARAM_ID"));
            query.addSelectColumn(new Column("VulnParams", "PARAM_NAME"));
            query.addSelectColumn(new Column("VulnParams", "PARAM_VALUE"));
            // STARTS_WITH matches a name prefix, so any parameter whose name begins with this text
            // is reported, with no fixed list of names.
            query.setCriteria(new Criteria(new Column("VulnParams", "PARAM_NAME"), "VMP_API", QueryConstants.STARTS_WITH));
            DataObject dobj = SyMUtil.getPersistence().get(query);
            // With no matching rows, nothing is added and the key is stored as an empty object,
            // "{}".
            if (dobj != null && !dobj.isEmpty()) {
                Iterator iterator = dobj.getRows("VulnParams");
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    // The value is put as whatever type the row holds. If two rows share a name,
                    // the later row overwrites the earlier one in the map.
                    jsonObject.put((String) row.get("PARAM_NAME"), row.get("PARAM_VALUE"));
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while getting VMP Public API usage count as tracking data", ex);
        }
        // This sits outside the try, so the key is written even when the query throws, holding the
        // rows read before the failure.
        vulTrackerProperties.put("Patch_And_Threats_PublicAPI", String.valueOf(jsonObject));
    }

    /**
     * Returns the field itself, not a copy, so the caller and later runs share the same map.
     */
    private Properties getVulnTrackerProperties() {
        return vulTrackerProperties;
    }
    
    /**
     * The two report results are nested as JSON objects, not as strings. A failure is caught here,
     * and whatever was gathered is still stored.
     */
    private void setTableScheduledReportsData(){
        JSONObject tableScheduledReports = new JSONObject();
        try {
            // If this call throws, neither report key is added, and the stored text is "{}".
            JSONObject vulnerabilityTablesSchedules = reportsUtil.getVulnerabilityTablesScheduled();
            JSONObject reportFormatSplitUp = reportsUtil.reportFormatSplitUp();
            tableScheduledReports.put("VUL_TABLE_SCHEDULE_COUNT", vulnerabilityTablesSchedules); // No I18N
            tableScheduledReports.put("REPORT_FORMAT_SPLITUP", reportFormatSplitUp); // No I18N
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        // Written after the catch, so the key always exists once this step has run.
        vulTrackerProperties.put("VMP_OLD_SCHEDULED_REPORT_USAGE", String.valueOf(tableScheduledReports)); // No I18N
    }
    
    /**
     * Has no catch of its own. A failure here loses only this
     * key, because this step runs last.
     */
    private void setExecutiveReportsData() {
        JSONObject executiveReports = new JSONObject();
        // Both report calls run outside any try. If either throws, the put below never runs and
        // VMP_EXECUTIVE_REPORT_USAGE keeps its value from an earlier run, or stays absent.
        JSONObject vmpReportDownloads = reportsUtil.getVMPExecutiveDownloadCount();
        JSONObject vmpReportScheduled = reportsUtil.getVMPExecutiveScheduleCount();
        executiveReports.put("VUL_EXECUTIVE_DOWNLOADS", vmpReportDownloads);  // No I18N
        executiveReports.put("VUL_EXECUTIVE_SCHEDULES", vmpReportScheduled);  // No I18N
        vulTrackerProperties.put("VMP_EXECUTIVE_REPORT_USAGE", String.valueOf(executiveReports)); // No I18N
    }

    /**
     * Combines two feature-tracking counters and the favourite dashboard list into one object,
     * stored as a single key.
     */
    private void setDashboardTracking() {
        final JSONObject dashboardTracking = new JSONObject();
        try {
            // The same API and a name key are used by setThreatFixDeploymentUsage for its own
            // counters. Here the results are nested as objects rather than turned into strings.
            final JSONObject dashboardCounts = DCApiFactoryProvider.getFeatureTrackingAPI().getFeatureTrackingParams("DASHBOARD_CALL_COUNT");// No I18N 
            final JSONObject cardFilterCounts = DCApiFactoryProvider.getFeatureTrackingAPI().getFeatureTrackingParams("CARD_FILTER_CALL_COUNT");// No I18N
            // An org.json array is placed inside a json-simple object, mixing the two JSON
            // libraries that this class imports.
            final JSONArray favDashboardName = PatchGraphUtil.getInstance().getFavouriteDashboardMETrack();
            dashboardTracking.put("DASHBOARD_CALL_COUNT", dashboardCounts); //No I18N   
            dashboardTracking.put("CARD_FILTER_CALL_COUNT", cardFilterCounts); //No I18N   
            dashboardTracking.put("FAVOURITE_DASHBOARD", favDashboardName); //No I18N   
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // A failure on any of the three lookups drops that entry and every entry after it, but the
        // key is still stored.
        vulTrackerProperties.put("VMP_DASHBOARD_USAGE", String.valueOf(dashboardTracking)); // No I18N
    }

    /**
     * Records how many deployments of the flagged items exist, and which of them failed, for the
     * resolved customer and technician.
     */
    private void setThreatFixDeploymentUsage() {
        JSONObject threatFixDeployJSON = new JSONObject();
        try {
            // The false flag here and the true flag on the list call below select different sets
            // from the same helper. The count is the figure the helper returns for false, not the
            // size of that list.
            threatFixDeployJSON.put("MC_COUNT", String.valueOf(
                    com.me.dc.vulnerability.core.utils.MCUtil.getInstance()
                    .getNumberOfMCDeployments(customerId, techId, false))); //No I18N
            // If this returns null, the size() call below throws, and the stored JSON keeps only
            // MC_COUNT and the failed IDs.
            List<Long> failedDeploymentMCs = com.me.dc.vulnerability.core.utils.MCUtil.getInstance().getMCDeploymentList(customerId, techId, true);
            threatFixDeployJSON.put("MC_DEPLOYMENT_FAILED_IDS", String.valueOf(failedDeploymentMCs)); // No I18N
            // Derived from the list above. For example, a list of [101, 102] stores "[101, 102]"
            // as the IDs and "2" as the count.
            threatFixDeployJSON.put("MC_DEPLOYMENT_FAILED_COUNT", String.valueOf(failedDeploymentMCs.size())); // No I18N
            threatFixDeployJSON.put("MC_DEPLOYMENT_PROCEDURE", String.valueOf(DCApiFactoryProvider.getFeatureTrackingAPI().getFeatureTrackingParams("MC_DEPLOYMENT_PROCEDURE"))); // No I18N
            threatFixDeployJSON.put("VULN_FIX_USAGE", String.valueOf(DCApiFactoryProvider.getFeatureTrackingAPI().getFeatureTrackingParams("VULN_FIX_USAGE"))); // No I18N
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        vulTrackerProperties.put("VMP_THREAT_FIX_USAGE", String.valueOf(threatFixDeployJSON)); // No I18N
    }

    /**
     * Gathers about twenty scan counts under one key. All of them share one try, so the first call
     * that throws ends the collection, and every entry after it is missing from the stored JSON.
     */
    private void setThreatScanUsage() {
        JSONObject threatScanUsageJSON = new JSONObject();
        // Every value is turned into a string with String.valueOf, so a null result is stored as
        // the text "null" rather than being left out.
        try {
            threatScanUsageJSON.put("VULN_COUNT", String.valueOf(
                    VulUtil.getInstance().getUniqueVulnInNetwork(customerId, techId))); //No I18N
            threatScanUsageJSON.put("VULN_AFFSYS_COUNT", String.valueOf(
                    VulUtil.getInstance().getAffectedSystemsCount(customerId, techId))); //No I18N
            threatScanUsageJSON.put("NO_FIX_VULNS", String.valueOf(
                    VulUtil.getInstance().getVulnCountBasedOnFix(customerId, techId, false))); //No I18N
            threatScanUsageJSON.put("MC_COUNT", String.valueOf(
                    MCUtil.getInstance().getUniqueMCCount(customerId, techId))); //No I18N
            threatScanUsageJSON.put("MC_AFFSYS_COUNT", String.valueOf(
                    MCUtil.getInstance().getMCAffectedSysCount(customerId, techId))); //No I18N
            threatScanUsageJSON.put("NO_FIX_MCS", String.valueOf(
                    MCUtil.getInstance().getMCCountWithoutFix(customerId, techId))); //No I18N
            // getRiskySWCount takes techId before customerId, the reverse of the other calls here.
            // Of its three boolean flags, each key below sets exactly one: the fifth for EOL, the
            // third for P2P, the fourth for RDS.
            threatScanUsageJSON.put("EOL_SWS", String.valueOf(
                    VulUtil.getInstance().getRiskySWCount(techId, customerId, false, false, true, null, null, null, null))); //No I18N
            threatScanUsageJSON.put("P2P_SWS", String.valueOf(
                    VulUtil.getInstance().getRiskySWCount(techId, customerId, true, false, false, null, null, null, null))); //No I18N
            threatScanUsageJSON.put("RDS_SWS", String.valueOf(
                    VulUtil.getInstance().getRiskySWCount(techId, customerId, false, true, false, null, null, null, null))); //No I18N
            // The two calls flip the last two flags: (false, true) fills WEB_HARD_COUNT and (true,
            // false) fills WEBHARD_AFFSYS_COUNT.
            threatScanUsageJSON.put("WEB_HARD_COUNT", String.valueOf(
                    com.me.dc.vulnerability.core.utils.MCUtil.getInstance().getWebHardeningCount(customerId, techId, false, true))); //No I18N
            threatScanUsageJSON.put("WEBHARD_AFFSYS_COUNT", String.valueOf(
                    com.me.dc.vulnerability.core.utils.MCUtil.getInstance().getWebHardeningCount(customerId, techId, true, false))); //No I18N
            // The OS codes 1, 2 and 3 line up with the WINDOWS_, MAC_ and LINUX_ keys. The same
            // mapping is used in the six per-OS hardening and MC calls below.
            threatScanUsageJSON.put("WINDOWS_VUL_COUNT", String.valueOf(
                    VulUtil.getInstance().getVulnCountBasedOnOS(1))); //No I18N
            threatScanUsageJSON.put("MAC_VUL_COUNT", String.valueOf(
                    VulUtil.getInstance().getVulnCountBasedOnOS(2))); //No I18N
            threatScanUsageJSON.put("LINUX_VUL_COUNT", String.valueOf(
                    VulUtil.getInstance().getVulnCountBasedOnOS(3))); //No I18N
            threatScanUsageJSON.put("WINDOWS_WEB_HARD_COUNT", String.valueOf(
                    com.me.dc.vulnerability.core.utils.MCUtil.getInstance().getWebHardeningCountForOS(customerId, techId, false, true, null, 1)));// No I18N
            threatScanUsageJSON.put("MAC_WEB_HARD_COUNT", String.valueOf(
                    com.me.dc.vulnerability.core.utils.MCUtil.getInstance().getWebHardeningCountForOS(customerId, techId, false, true, null, 2)));// No I18N
            threatScanUsageJSON.put("LINUX_WEB_HARD_COUNT", String.valueOf(
                    com.me.dc.vulnerability.core.utils.MCUtil.getInstance().getWebHardeningCountForOS(customerId, techId, false, true, null, 3)));// No I18N
            threatScanUsageJSON.put("WINDOWS_MC_COUNT", String.valueOf(
                    com.me.dc.vulnerability.core.utils.MCUtil.getInstance().getMCSecurityCountForOS(customerId, techId, false, true, null, 1)));// No I18N
            threatScanUsageJSON.put("MAC_MC_COUNT", String.valueOf(
                    com.me.dc.vulnerability.core.utils.MCUtil.getInstance().getMCSecurityCountForOS(customerId, techId, false, true, null, 2)));// No I18N
            threatScanUsageJSON.put("LINUX_MC_COUNT", String.valueOf(
                    com.me.dc.vulnerability.core.utils.MCUtil.getInstance().getMCSecurityCountForOS(customerId, techId, false, true, null, 3)));// No I18N
            threatScanUsageJSON.put("GLOBAL_GPO_MC", String.valueOf(
                    com.me.dc.vulnerability.core.utils.MCUtil.getInstance().getGlobalGPOMC(customerId, techId))); //No I18N
            // This is the last entry, so it is written only if none of the earlier calls threw.
            threatScanUsageJSON.put("PORT_AUDIT_CLICK_COUNT", String.valueOf(
                    MEVulnClickTrackUtil.getInstance().getPortAuditClickCount()));
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        // Stored after the catch, so a failed run still leaves the key with its partial JSON.
        vulTrackerProperties.put("VMP_THREAT_SCAN_USAGE", String.valueOf(threatScanUsageJSON)); // No I18N
    }

    /**
     * Records the false-positive decline list, filtered by customer only, since techId is not
     * passed.
     */
    private void setDeclineThreatsData() {
        JSONObject declineThreatDataJSON = new JSONObject();
        try {
            // Put as the returned object, not wrapped in String.valueOf, so the object's own JSON
            // form ends up in the stored text.
            declineThreatDataJSON.put("FALSE_POSITIVE_DECLINE_LIST", VulUtil.getInstance().getFalsePositiveDeclinedList(customerId)); //No I18N
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        vulTrackerProperties.put("VMP_DECLINE_THREATS_USAGE", String.valueOf(declineThreatDataJSON)); // No I18N
    }
    
    /**
     * Records CIS compliance group, profile and scheduler figures, each queried by customer only.
     * Every figure is stored as a string.
     */
    private void setCISSchedulerMapDetails(){
      JSONObject schedulerMapDetails = new JSONObject();
        try {
            schedulerMapDetails.put("TOTAL_POLICYGRP_COUNT", String.valueOf(meVulnComplianceTrackUtil.getTotalPolicyGrpCount(customerId))); // No I18N
            schedulerMapDetails.put("TOTAL_BUILTIN_POLICYGRP_COUNT", String.valueOf(meVulnComplianceTrackUtil.getTotalBuiltInPolicyGrpCount(customerId))); // No I18N
            schedulerMapDetails.put("TOTAL_TARGETGRP_COUNT", String.valueOf(meVulnComplianceTrackUtil.getTotalTargetGrpCount(customerId))); // No I18N
            schedulerMapDetails.put("TOTAL_UNIQUE_PROFILES_DEPLOYED_COUNT", String.valueOf(meVulnComplianceTrackUtil.getTotalUniqueProfilesDeployedCount(customerId))); // No I18N
            // The two breakdown entries hold the String.valueOf text of whatever the helper
            // returns, not a single number.
            schedulerMapDetails.put("BREAKDOWN_OF_COMP_BY_COMPLIANCE_PERCENTAGE", String.valueOf(meVulnComplianceTrackUtil.getBreakDownOfCompsByCompliancePercentage(customerId))); // No I18N
            schedulerMapDetails.put("TARGETGRP_TO_POLICYGRP_COUNT", String.valueOf(meVulnComplianceTrackUtil.getTargetGrpToPolicyGrpCount(customerId))); // No I18N
            schedulerMapDetails.put("POLICYGRP_TO_PROFILES_COUNT", String.valueOf(meVulnComplianceTrackUtil.getPolicyGrpToProfileCount(customerId))); // No I18N
            schedulerMapDetails.put("BREAKDOWN_OF_RULES_BY_COMPLIANCE_STATUS", String.valueOf(meVulnComplianceTrackUtil.getBreakDownOfRulesByComplianceStatus(customerId))); // No I18N
            schedulerMapDetails.put("SCHEDULER_TYPE_CLASSIFICATION", String.valueOf(meVulnComplianceTrackUtil.getSchedulerClassification(customerId))); // No I18N

        } catch (Exception ee) {
            ee.printStackTrace();
        }
        vulTrackerProperties.put("CIS_COMPLIANCE_USAGE", String.valueOf(schedulerMapDetails)); // No I18N
    } 
    
    /**
     * Adds the Linux policy-group counts, plus target-group counts split into Windows, Linux, and
     * both, under a key separate from CIS_COMPLIANCE_USAGE.
     */
    private void setCISLinuxSchedulerMapDetails(){   
      JSONObject schedulerMapDetails = new JSONObject();
        try {
            schedulerMapDetails.put("TOTAL_LINUX_POLICYGRP_COUNT", String.valueOf(meVulnComplianceTrackUtil.getTotalLinuxPolicyGrpCount(customerId))); // No I18N
            schedulerMapDetails.put("TOTAL_LINUX_BUILTIN_POLICYGRP_COUNT", String.valueOf(meVulnComplianceTrackUtil.getTotalLinuxBuiltInPolicyGrpCount(customerId))); // No I18N
            // A failure on any of these calls drops the rest, but the key is still written after
            // the catch.
            schedulerMapDetails.put("TOTAL_WINDOWS_TARGETGRP_COUNT", String.valueOf(meVulnComplianceTrackUtil.getWindowsbasedTotalTargetGrpCount(customerId))); // No I18N
            schedulerMapDetails.put("TOTAL_LINUX_TARGETGRP_COUNT", String.valueOf(meVulnComplianceTrackUtil.getLinuxbasedTotalTargetGrpCount(customerId))); // No I18N
            schedulerMapDetails.put("TOTAL_WINDOWS_LINUX_TARGETGRP_COUNT", String.valueOf(meVulnComplianceTrackUtil.getWindowsandLinuxbasedTotalTargetGrpCount(customerId))); // No I18N
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        vulTrackerProperties.put("CIS_LINUX_COMPLIANCE_USAGE", String.valueOf(schedulerMapDetails)); // No I18N
    }
    
    /**
     * Records the discovery, scan and deployment counts for network devices. Only the users-access
     * count below is filtered by customer.
     */
    private void setNetworkDeviceUsage() {
        JSONObject networkDeviceJSON = new JSONObject();
        try {
            networkDeviceJSON.put("NWDiscoveryCount", String.valueOf(NetworkDevicesUtil.getInstance().getNWDiscoveryCount()));
            networkDeviceJSON.put("NWManagedDeviceCount", String.valueOf(NetworkDevicesUtil.getInstance().getNWManagedCount()));
            networkDeviceJSON.put("NWCredMappedCount", String.valueOf(NetworkDevicesUtil.getInstance().getNWCredMappedCount()));
            networkDeviceJSON.put("NWScanFailedCount", String.valueOf(NetworkDevicesUtil.getInstance().getNWScanFailedCount()));
            networkDeviceJSON.put("NWNotScannedCount", String.valueOf(NetworkDevicesUtil.getInstance().getNWNotScannedCount()));
            networkDeviceJSON.put("NWDeploymentCount", String.valueOf(NetworkDevicesUtil.getInstance().getNWDeploymentCount()));
            networkDeviceJSON.put("NWDepFailedCount", String.valueOf(NetworkDevicesUtil.getInstance().getNWDeploymentFailedCount()));
            // This is the last entry, so it appears only if all seven device counts before it
            // succeeded.
            networkDeviceJSON.put("NWUsersAccessCount", String.valueOf(NetworkDevicesUtil.getInstance().getNWUsersCount(customerId)));
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        vulTrackerProperties.put("VMP_NWDevice_Usage", String.valueOf(networkDeviceJSON)); // No I18N
    }
    
    
    /**
     * Stores how often each detailed vulnerability view was opened. These click counters take no
     * customer or technician ID.
     */
    private void setVulnDetailedViewsUsage() {
        JSONObject vulnDetailedViewJSON = new JSONObject();
        try {
            vulnDetailedViewJSON.put("softwareDetailedView", String.valueOf(MEVulnClickTrackUtil.getInstance().getSoftwareVulnDetailedCount()));
            vulnDetailedViewJSON.put("zeroDayVulnDetailedView", String.valueOf(MEVulnClickTrackUtil.getInstance().getZeroDayDetailedView()));
            vulnDetailedViewJSON.put("systemMisconfigDetailedView", String.valueOf(MEVulnClickTrackUtil.getInstance().getSystemMisconfigDetailedView()));
            vulnDetailedViewJSON.put("EndOfLifeDetailedView", String.valueOf(MEVulnClickTrackUtil.getInstance().getEndOfLifeDetailedView()));
            vulnDetailedViewJSON.put("ptopAndRDSDetailedView", String.valueOf(MEVulnClickTrackUtil.getInstance().getPtoPRDSDetailedView()));
            vulnDetailedViewJSON.put("webServerDetailedView", String.valueOf(MEVulnClickTrackUtil.getInstance().getWebServerDetailedView()));
            vulnDetailedViewJSON.put("portAuditDetailedView", String.valueOf(MEVulnClickTrackUtil.getInstance().getPortAuditDetailedView())); // No I18N
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        // setVulnDetailedViewsUsage runs before the two report steps, so this key is stored even
        // if setExecutiveReportsData later throws.
        vulTrackerProperties.put("VMP_DetailedViews_Usage", String.valueOf(vulnDetailedViewJSON)); // No I18N
    }

}
