/*
 * Backs the internal patch settings endpoints. Each method reads or writes named patch parameters
 * through PatchUtil, PatchSummaryUtil, PatchResourceSummaryUtil or SMPUtil, and reports the
 * outcome as an InternalSettingsResponse made of a status word and an I18N message key.
 * getEnabledFeatures reads back several of the flags that the toggles write, such as
 * disableRoadMap, ENABLE_BIOS_FOR_APD and Hide_Security_Feeds, and turns each non-default value
 * into a label. The methods share no instance state, only the static actionLogger. Several of them
 * catch exceptions and return a failure response, while hideSecurityFeeds and
 * deleteDeploymentLogUsingTime declare their exceptions instead.
 */
package com.me.dc.patch.api.v1.service;

import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.patch.report.PatchReportHandler;
import com.adventnet.sym.server.patch.util.PatchResourceSummaryUtil;
import com.adventnet.sym.server.patch.util.PatchSummaryUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.util.DCEventLogUtil;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.common.api.utils.I18N;
import com.me.dc.patch.api.v1.model.settings.InternalSettingsResponse;
import com.me.dc.patch.util.DeploymentUtils;
import com.me.dc.patch.util.PatchUtils;
import com.me.dc.vulnerability.core.utils.SMPUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.cache.CacheAccess;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.downloadmgr.DownloadManager;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import com.me.ecp.deployment_policy.util.DeploymentLogUtil;
import com.me.uems.patch_mgmt.deployment.troubleshooting.util.DeploymentTroubleshootingUtil;
import com.me.uems.patch_mgmt.patch_database_settings.util.PatchDBHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PatchInternalService {

    /**
     * Shared by every instance. It holds the step-by-step action traces, while the audit lines go
     * through SecurityOneLineLogger.
     */
    private static Logger actionLogger = Logger.getLogger("PatchActionLogger");

    /**
     * Each check compares a stored string with its default and adds a label only when the value
     * has moved away from that default. The list order follows the order of the checks. Checks
     * wrapped in !CustomerInfoUtil.isSAS() are skipped entirely under SAS, so those features never
     * appear there even if their parameters are set.
     */
    public List<String> getEnabledFeatures() {
        HashMap<String,String> logData = new HashMap<>();
        logData.put("key", "enabledFeatures");
        List<String> enabledFeatures = new ArrayList<>();
        if (!CustomerInfoUtil.isSAS()) {
            String status = PatchUtil.getPatchDBParameter("DirectDownloadEnabled", "false");
            if (status.equalsIgnoreCase("true")) {
                enabledFeatures.add(I18N.getMsg("dc.patch.internal.ds_direct_download"));
            }
        }
        // This flag comes from DeploymentUtils, not from a patch DB parameter, and it is listed in
        // every deployment mode.
        if (DeploymentUtils.getInstance().isScopeBasedApprovalEnabled()) {
                enabledFeatures.add(I18N.getMsg("dc.patch.internal.scope_based_approve"));
        }
        String status = PatchUtil.getPatchDBParameter("disableRoadMap","false");
        if (status.equalsIgnoreCase("true")) {
            enabledFeatures.add(I18N.getMsg("dc.patch.internal.disable_roadmap"));
        }
        status = PatchUtil.getPatchDBParameter("ENABLE_BIOS_FOR_APD","false");
        if(status.equalsIgnoreCase("true")){
            enabledFeatures.add(I18N.getMsg("dc.patch.internal.enable_BIOS_APD_success"));
        }
        status = PatchUtil.getPatchDBParameter("Hide_Security_Feeds","false");
        if (status.equalsIgnoreCase("true")) {
            enabledFeatures.add(I18N.getMsg("dc.patch.internal.hide_security_feed"));
        }
        if (!CustomerInfoUtil.isSAS()) {
            status = PatchUtil.getPatchDBParameter("NetworkDevicesEnabled", "false");
            if (status.equalsIgnoreCase("true")) {
                enabledFeatures.add(I18N.getMsg("vmp.nwd.title"));
            }
        }
        if (!CustomerInfoUtil.isSAS()) {
            // The boolean is turned into text so that the same equalsIgnoreCase test applies. The
            // month count from getSupersededMonths is filled into the label.
            status = String.valueOf(PatchDBHandler.isSupersededPatchesExtensionSupported());
            if (status.equalsIgnoreCase("true")) {
                enabledFeatures.add(I18N.getMsg("dc.patch.internal.superseded_patches_extended_months",PatchDBHandler.getSupersededMonths()));
            }
        }
        status = PatchUtil.getPatchDBParameter("CNSupportServer","false");
        if(status.equalsIgnoreCase("true")){
            // Added as a raw literal rather than a localized message, so the caller sees the
            // parameter name itself.
            enabledFeatures.add("CNSupportServer");
        }
        // The default here is "true", so the test is inverted: the label appears only when the
        // stored value is "false".
        status = PatchUtil.getPatchDBParameter("NewGZipFlow","true");
        if(status.equalsIgnoreCase("false")){
            enabledFeatures.add(I18N.getMsg("dc.patch.internal.newgzip_disabled"));
        }
        status = PatchUtil.getPatchDBParameter("DisableDSLogSwitch","false");
        if(status.equalsIgnoreCase("true")){
            enabledFeatures.add(I18N.getMsg("dc.patch.internal.ds_log_switch_enabled"));
        }
        if (!CustomerInfoUtil.isSAS()) {
            // Like NewGZipFlow, this defaults to "true", so the label is added only when
            // protection has been switched off.
            status = PatchUtil.getPatchDBParameter("BIOSPasswordProtectionSettings","true");
            if(status.equalsIgnoreCase("false")){
                enabledFeatures.add(I18N.getMsg("dc.patch.internal.bios_password_protection_disabled"));
            }
        }
        status = PatchUtil.getPatchDBParameter("diff_scan_fail_schedule_enabled","false");
        if(status.equalsIgnoreCase("true")){
            enabledFeatures.add(I18N.getMsg("dc.patch.internal.diff_scan_fail_flow"));
        }
        // The test is on the text, so any stored value other than exactly "0" is listed. For
        // example, "6" yields the interval message with "6" filled in.
        status = PatchUtil.getPatchDBParameter("PatchDBSync_Time_Interval", "0");	//No I18N
        if(!status.equalsIgnoreCase("0")){
            enabledFeatures.add(I18N.getMsg("dc.patch.dbsync.time.interval", status));
        }
        // The audit line records the full list of labels that were returned.
        logData.put("remarks", enabledFeatures.toString());
        SecurityOneLineLogger.log("Patch Management", "Internal Settings", logData.toString(), Level.INFO);
        return enabledFeatures;
    }

    /**
     * A missing key defaults to "true". Only an exact, case-sensitive "true" maps to "1"; anything
     * else, including "TRUE", maps to "0". For example, {enableDiff:"false"} gives ("0","1"). No
     * exception is caught, and the method always returns success.
     */
    public InternalSettingsResponse updateScanSettings(Map<String, String> map) {
        String enableDiff = map.getOrDefault("enableDiff", "true");
        String enableOneTimeFullScan = map.getOrDefault("enableOneTimeFullScan", "true");
        PatchSummaryUtil.updateDiffSettings(enableDiff.equals("true")?"1":"0", enableOneTimeFullScan.equals("true")?"1":"0");
        HashMap<String,String> logData = new HashMap<>();
        // The whole request map is copied into the audit line, so every submitted key is logged.
        logData.putAll(map);
        logData.put("remarks","Patch Scan Settings has been updated");
        SecurityOneLineLogger.log("Patch Management","Internal Settings",logData.toString(), Level.INFO);
        return new InternalSettingsResponse("success","dc.patch.internal.patch_scan_settings_updated");
    }

    public InternalSettingsResponse addMetaParams(Map<String,String> map){
        HashMap<String, String> logData = new HashMap<>();
        logData.putAll(map);
        try{
            // fails when no customer is set for the current context
            CustomerInfoUtil.getInstance().getCustomerId().longValue();
            DCMetaDataUtil metaDataUtil = DCMetaDataUtil.getInstance();

            // addParam picks which flag to set and option gives its state. Each branch below
            // compares the key case-sensitively.
            String handleKey = map.get("addParam");
            String handleValue = map.get("option");
            actionLogger.log(Level.INFO, "addMetaParams for key = "+ handleKey);
            actionLogger.log(Level.INFO, "addMetaParams for value = "+ handleValue);
            // A null option becomes "0", and every branch maps "0" to "Enabled"/"true". Any other
            // value disables the flag, so option "1" stores "Disabled" and "false".
            handleValue = handleValue == null? "0" : handleValue;

            // Uses the admin CustomerInfoUtil, a different class from the imported one, to get the
            // set of managed customers that all metadata writes apply to.
            Long[] customerIds = com.adventnet.sym.server.admin.CustomerInfoUtil.getInstance().getManagedCustomers();

            // Any non-null key reaches the success path. An unrecognized key writes nothing but
            // still regenerates the metadata and returns success.
            if(handleKey != null){
                if(handleKey.equals("PatchNowMiniWindow")){
                    metaDataUtil.addorUpdateCustomerMetaDataParams("PatchNowMiniWindow", handleValue.equals("0") ? "Enabled" : "Disabled", customerIds);
                    PatchUtil.getInstance().setPatchDBParam("PatchNowMiniWindow", handleValue.equals("0") ? "true" : "false");
                }
                if(handleKey.equals("AdvancePostponeOption")){
                    metaDataUtil.addorUpdateCustomerMetaDataParams("AdvancePostponeOption", handleValue.equals("0") ? "Enabled" : "Disabled", customerIds);
                    PatchUtil.getInstance().setPatchDBParam("AdvancePostponeOption", handleValue.equals("0") ? "true" : "false");
                }
                if(handleKey.equals("Patch_Direct_Download_DC")){
                    metaDataUtil.addorUpdateCustomerMetaDataParams("Patch_Direct_Download_DC", handleValue.equals("0") ? "Enabled" : "Disabled", customerIds);
                    PatchUtil.getInstance().setPatchDBParam("Patch_Direct_Download_DC", handleValue.equals("0") ? "true" : "false");
                }
                // Runs after the per-key update, so the regenerated customer metadata includes the
                // value just written.
                metaDataUtil.generateCustomerMetaData(customerIds);
                actionLogger.log(Level.INFO, "addCustomerMetaDataParam finished");
                logData.put("remarks","CustomerMetaDataParam updated successfully");
                return new InternalSettingsResponse("success","dc.patch.internal.patch_add_meta_params");
            }
            actionLogger.log(Level.INFO, "addMetaParams No Param Value available");
            logData.put("remarks","addMetaParams No Param Value available");
            return new InternalSettingsResponse("failure", "dc.patch.internal.patch_add_meta_params");
        }catch (Exception e){
            logData.put("remarks","An internal error occurred");
            actionLogger.log(Level.SEVERE, "Exception while adding CustomerMetaDataParam ", e);
            return new InternalSettingsResponse("failure", "dc.patch.internal.patch_add_meta_params");
        }finally {
            SecurityOneLineLogger.log("Patch Management","Internal Settings",logData.toString(), Level.INFO);
        }
    }


    /**
     * Asks PatchReportHandler for a full-summary status update as the system user. Success is
     * returned without checking the outcome, and any exception propagates to the caller.
     */
    public InternalSettingsResponse generatePatchReports() {
        PatchReportHandler reportHandler = new PatchReportHandler();
        Properties prop = new Properties();
        prop.put("userName", "DC-SYSTEM-USER");
        prop.put("IS_FULL_SUMMARY", "true");
        reportHandler.updatePatchStatus(prop);
        HashMap<String,String> logData = new HashMap<>();
        logData.put("remarks","Full summary generation has been initiated");
        SecurityOneLineLogger.log("Patch Management","Internal Settings",logData.toString(), Level.INFO);
        return new InternalSettingsResponse("success","dc.patch.internal.full_summary_initiated");
    }

   /**
    * Acts as a toggle. A stored "false" in any case, which is also the default when the parameter
    * is unset, becomes "true". Any other stored text, for example "yes", is treated as set and
    * becomes "false".
    */
   public InternalSettingsResponse disableRoadMap() {
        HashMap<String,String> logData = new HashMap<>();
        logData.put("key","disableRoadMap");
        PatchUtil patchUtil = PatchUtil.getInstance();
        if (PatchUtil.getPatchDBParameter("disableRoadMap","false").equalsIgnoreCase("false")) {
             patchUtil.setPatchDBParam("disableRoadMap", "true");
             logData.put("remarks", "dc.patch.internal.disable_roadmap_enabled");
             SecurityOneLineLogger.log("Patch Management","Internal Settings",logData.toString(), Level.INFO);
             return new InternalSettingsResponse("success","dc.patch.internal.disable_roadmap_enabled");
        } else {
            patchUtil.setPatchDBParam("disableRoadMap", "false");
            logData.put("remarks","RoadMap Link has been enabled");
            SecurityOneLineLogger.log("Patch Management","Internal Settings",logData.toString(), Level.INFO);
            return new InternalSettingsResponse("success","dc.patch.internal.disable_roadmap_disabled");
        }
    }

    /**
     * The request must carry an "enable" key. If it is missing, map.get returns null and the
     * comparison throws, because this method catches nothing. The matching on the value is
     * case-insensitive.
     */
    public InternalSettingsResponse enableBIOSForAPD(Map<String, String> map) {
            HashMap<String, String> logData = new HashMap<>();
            PatchUtil patchUtil = PatchUtil.getInstance();
            if (map.get("enable").equalsIgnoreCase("true")) {
                // The flag is written twice, once through PatchSummaryUtil's patch DB details and
                // once through PatchUtil's parameter store, and getEnabledFeatures reads the
                // PatchUtil one.
                PatchSummaryUtil.addOrUpdatePatchDBDetails("ENABLE_BIOS_FOR_APD", String.valueOf(Boolean.TRUE));
                patchUtil.setPatchDBParam("ENABLE_BIOS_FOR_APD", "true");
                logData.put("remarks", "BIOS enabled for APD successfully");
                SecurityOneLineLogger.log("Patch Management", "Internal Settings", logData.toString(), Level.INFO);
                return new InternalSettingsResponse("success", "dc.patch.internal.enable_BIOS_APD_success");
            } else if (map.get("enable").equalsIgnoreCase("false")) {
                PatchSummaryUtil.addOrUpdatePatchDBDetails("ENABLE_BIOS_FOR_APD", String.valueOf(Boolean.FALSE));
                patchUtil.setPatchDBParam("ENABLE_BIOS_FOR_APD", "false");
                logData.put("remarks", "BIOS disable for APD successfully");
                SecurityOneLineLogger.log("Patch Management", "Internal Settings", logData.toString(), Level.INFO);
                return new InternalSettingsResponse("success", "dc.patch.internal.disable_BIOS_APD_success");
            }
            // Any other value, such as "yes", resets the PatchUtil parameter to "false" but leaves
            // the PatchSummaryUtil details unchanged. The response status is "fail", which differs
            // from the "failure" used elsewhere.
            patchUtil.setPatchDBParam("ENABLE_BIOS_FOR_APD", "false");
            logData.put("remarks", "BIOS disable/enable action failed");
            SecurityOneLineLogger.log("Patch Management", "Internal Settings", logData.toString(), Level.INFO);
            return new InternalSettingsResponse("fail", "dc.patch.internal.BIOS_APD_fail");
    }

    /**
     * status is unboxed, so it must not be null. It is stored as "true" or "false", matching the
     * text that getEnabledFeatures compares against.
     */
    public InternalSettingsResponse hideSecurityFeeds(Boolean status, Long customerId) throws Exception {
        HashMap<String,String> logData = new HashMap<>();
        logData.put("key","hideSecurityFeeds");
        // The acting user name is resolved from the current login ID and recorded as the event
        // owner.
        String owner = DMUserHandler.getUserName(ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID());
        // The parameter is written only when the stored value differs from the requested one,
        // which avoids a redundant write.
        if(!PatchUtil.getPatchDBParameter("Hide_Security_Feeds","false").equalsIgnoreCase(status.toString())) {
            PatchUtil.getInstance().setPatchDBParam("Hide_Security_Feeds", status.toString());
        }
        String remarks = status ? "Latest Security News has been hidden" : "Latest Security News has been displayed";
        logData.put("remarks",remarks);

        // The event is logged on every call, even when the stored value did not change.
        DCEventLogUtil.getInstance().addEvent(123, owner, null, status ? "dc.patch.internal.hide_security_feed" : "dc.patch.internal.show_security_feed", null, true, customerId);
        SecurityOneLineLogger.log("Patch Management","Internal Settings",logData.toString(), Level.INFO);
        return new InternalSettingsResponse("success", status ? "dc.patch.internal.hide_security_feed" : "dc.patch.internal.show_security_feed");
    }

    /**
     * A straight pass-through; the deletion rule and the returned count come entirely from
     * DeploymentLogUtil.
     */
    public Integer deleteDeploymentLogUsingTime(Long dateTime) throws DCAPIException {
        return DeploymentLogUtil.deleteDeploymentLogUsingTime(dateTime);
    }

    /**
     * HttpSSLDomains is the only key acted on. Any other non-null key returns success without
     * writing anything. Unlike the other setters, this method writes no SecurityOneLineLogger
     * audit line.
     */
    public InternalSettingsResponse addPatchDbParams(Map<String, String> map) {

        try {
            String handleKey = map.get("addParam");
            String handleValue = map.get("value");
            actionLogger.log(Level.INFO,"addPatchDbParams for key = "+ handleKey);
            actionLogger.log(Level.INFO,"addPatchDbParams for value = "+ handleValue);
            if(handleKey != null) {
                if(handleKey.equals("HttpSSLDomains")){
                    // The value must be non-empty and pass validateHTTPsDomains. Otherwise the
                    // method returns failure before anything is stored.
                    if(handleValue != null && !handleValue.isEmpty() && PatchUtils.getInstance().validateHTTPsDomains(handleValue)){
                        // The value is persisted, mirrored into OrgCache, and then split on commas
                        // for DownloadManager. For example, "a.com,b.com" registers
                        // ["a.com","b.com"] for both SSL validation and HTTPS enforcement.
                        PatchSummaryUtil.addOrUpdatePatchDBDetails("HTTP_SSL_Domains", handleValue);
                        CacheAccess.getStringImpl().OrgCache.key("HTTP_SSL_Domains").set(handleValue);
                        DownloadManager.getInstance().addDefaultSSLValidationDomainList(handleValue.split(","));
                        DownloadManager.getInstance().addEnforceHttpsDomainList(handleValue.split(","));
                    } else {
                        actionLogger.log(Level.INFO,"addPatchDbParams Invalid Value");
                        return new InternalSettingsResponse("failure", "dc.patch.internal.patch_add_meta_params");
                    }
                }
                actionLogger.log(Level.INFO,"addPatchDbParams finished");
                return new InternalSettingsResponse("success","dc.patch.internal.patch_add_meta_params");
            }
            actionLogger.log(Level.INFO,"addPatchDbParams No Param Value available");
            return new InternalSettingsResponse("failure","dc.patch.internal.patch_add_meta_params");
        }catch (Exception e){
            actionLogger.log(Level.SEVERE, "Exception while adding PatchDb params ", e);
            return new InternalSettingsResponse("failure","dc.patch.internal.patch_add_meta_params");
        }

    }

    public InternalSettingsResponse addTroubleShootingMachineCount(Map<String, String> map) {
        String machineCountStr = map.get("troubleshootingThreshold");
        // Parsing happens outside the try block, so a missing or non-numeric threshold throws
        // NumberFormatException to the caller instead of producing a failure response.
        Long macineCount = Long.parseLong(machineCountStr);
        try {
            // Zero or a negative count skips the update and falls through to the failure response.
            // A positive count is stored as the original string.
            if (macineCount > 0) {
                PatchSummaryUtil.addOrUpdatePatchDBDetails("TS_DEPLOY_ENABLE_COUNT", machineCountStr);
                DeploymentTroubleshootingUtil.getInstance().enableOrDisableDeploymentTroubleShooting();
                return new InternalSettingsResponse("success", "dc.patch.internal.patch_troubleshooting");
            }
        } catch (Exception e) {
            actionLogger.log(Level.SEVERE, "Exception while adding troubleshootingThreshold  ", e);
        }
        return new InternalSettingsResponse("failure", "dc.patch.internal.failed.patch_troubleshooting");
    }

    public InternalSettingsResponse updatePatchResourceSummaryParams(Map<String, String> map) {
    try {
        // Entries are written one at a time. An empty key or value is skipped silently, while a
        // null value throws and is caught, leaving any entries already written in place.
        for (Map.Entry<String, String> jsonMap : map.entrySet()) {
            String key = jsonMap.getKey();
            String value = jsonMap.getValue();
            if (key.length() > 0 && value.length() > 0)
                PatchResourceSummaryUtil.addOrUpdatePatchReportDetails(key, value);
        }
        actionLogger.log(Level.INFO, "PatchResourceSummary params successfully updated");
        return new InternalSettingsResponse("success", "dc.patch.internal.update_patch_report_details_success");
    } catch (Exception e) {
        actionLogger.log(Level.SEVERE, "Exception while changing PatchResourceSummary params: ", e);
        return new InternalSettingsResponse("failure", "dc.patch.internal.update_patch_report_details_failed");
    }
}
    public InternalSettingsResponse retainVulnData(Map<String, String> payload) {
        try {
            // Accepts only "true" or "false" in any case. If the key is present with a null value,
            // the comparison throws, which gives the update-failure response instead of the
            // incorrect-payload one.
            if (payload != null && payload.containsKey("retainVulnData") &&
                    (payload.get("retainVulnData").equalsIgnoreCase("true") || payload.get("retainVulnData").equalsIgnoreCase("false"))) {

                // The value is normalized to lower case, so "TRUE" is stored as "true".
                String retainVulnData = payload.get("retainVulnData").toLowerCase();
                SMPUtil.updateVulnParameter("RETAIN_RESOLVED_VULN_DATA", retainVulnData);
                actionLogger.log(Level.INFO, "PatchInternalService: RETAIN_RESOLVED_VULN_DATA param successfully updated");
                return new InternalSettingsResponse("success", "dc.patch.internal.retainVulnData_param_update_success");
            } else {
                return new InternalSettingsResponse("failure", "dc.patch.internal.retainVulnData_incorrect_payload");
            }
        } catch (Exception e) {
            actionLogger.log(Level.SEVERE, "Exception while setting RETAIN_RESOLVED_VULN_DATA param: ", e);
            return new InternalSettingsResponse("failure", "dc.patch.internal.retainVulnData_param_update_failure");
        }
    }

    public InternalSettingsResponse updateVulnDataRetainPeriod(Map<String, String> payload) {
        try {
            // The duration must parse as a long between 0 and 45 inclusive. For example, "46"
            // gives incorrect_payload, while "abc" throws NumberFormatException and gives the
            // update-failure response.
            if (payload != null && payload.containsKey("duration") &&
                    (Long.parseLong(payload.get("duration")) >= 0 && Long.parseLong(payload.get("duration")) <= 45)) {

                String vulnDataRetainPeriod = payload.get("duration").toLowerCase();
                SMPUtil.updateVulnParameter("VULN_DATA_RETAIN_PERIOD", vulnDataRetainPeriod);
                actionLogger.log(Level.INFO, "PatchInternalService: VULN_DATA_RETAIN_PERIOD param successfully updated");
                return new InternalSettingsResponse("success", "dc.patch.internal.vulnDataRetainPeriod_param_update_success");
            } else {
                return new InternalSettingsResponse("failure", "dc.patch.internal.vulnDataRetainPeriod_incorrect_payload");
            }
        } catch (Exception e) {
            actionLogger.log(Level.SEVERE, "Exception while updating VULN_DATA_RETAIN_PERIOD param: ", e);
            return new InternalSettingsResponse("failure", "dc.patch.internal.vulnDataRetainPeriod_param_update_failure");
        }
    }
}
