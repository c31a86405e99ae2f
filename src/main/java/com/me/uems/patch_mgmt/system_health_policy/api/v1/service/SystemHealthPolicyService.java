/*
 * Reads and saves a customer's system health policy: per-severity patch-count thresholds for a
 * highly vulnerable and a vulnerable level, advanced flags that decide which patches count, and a
 * list of third-party products kept in the health calculation. updateSystemHealthPolicy checks the
 * request map in stages and throws a bad-request DCAPIException at the first stage that fails. It
 * then writes HealthToSeverityCount, AdvSysHealthSettings and IncludedTPAppForHealthCalc, clears
 * the advanced-settings cache and starts a resource summary rebuild. getSystemHealthPolicy returns
 * a map of the same shape, with defaults where nothing is stored. isProductIdExist trims a list to
 * the IDs missing from Product and serves the update's first check.
 */
package com.me.uems.patch_mgmt.system_health_policy.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.patch.report.PatchReportHandler;
import com.adventnet.sym.server.patch.util.PatchResourceSummaryUtil;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.DCEventLogUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.message.MessageProvider;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import com.me.uems.patch_mgmt.patch_database_settings.util.PatchDBHandler;
import com.me.uems.patch_mgmt.system_health_policy.util.SystemHealthPolicyUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

public class SystemHealthPolicyService {
    
    /**
     * Receives the start, success and failure entries for each save attempt.
     */
    private Logger actionLogger = Logger.getLogger("PatchActionLogger");
    /**
     * Used once per successful save, to write the audit-trail event.
     */
    private DCEventLogUtil dcEventLogUtil = DCEventLogUtil.getInstance();
    private Logger logger = Logger.getLogger("PatchManagementLogger");
    /**
     * Only logs the start of the resource summary rebuild that a save triggers.
     */
    private Logger patchSummarylogger = Logger.getLogger("PatchSummaryLogger");
    
    /**
     * Expects healthPolicy to have the shape getSystemHealthPolicy returns: severityCounts holding
     * highlyVulnerable and vulnerable maps of Integer counts, plus the advanced keys. It returns a
     * status/message map only on success; every failure leaves as a DCAPIException, and the
     * one-line security log is written in both cases.
     */
    public HashMap updateSystemHealthPolicy(Long customerId, HashMap healthPolicy, String userName) throws DCAPIException  {
        HashMap updateStatus = new HashMap();
        HashMap logData = new HashMap();
        List<String> errorParam = new ArrayList<>();
        try {
            actionLogger.log(Level.INFO, "Saving Health Policy "+healthPolicy);
            // Reads the current policy before anything else, so a failing read aborts the save
            // through the catch below before any row is written.
            getSystemHealthPolicy(customerId);
            // Loaded before validation; whether it is empty later decides between inserting new
            // rows and updating existing ones.
            DataObject healthDO = DBUtil.getDataObjectFromDB("HealthToSeverityCount", "CUSTOMER_ID", customerId);
            // A missing severityCounts, level map or ignoreTPExclusions key makes a later call
            // throw NullPointerException, which the catch turns into an internal error, so these
            // keys are effectively required.
            HashMap severity_counts = (HashMap)healthPolicy.get("severityCounts");
            HashMap highVulCounts = (HashMap)severity_counts.get("highlyVulnerable");
            HashMap vulCounts = (HashMap)severity_counts.get("vulnerable");
            ArrayList includeTPProductsList = (ArrayList)healthPolicy.get("ignoreTPExclusions");
            if(includeTPProductsList.size() > 0){
                // Passes a copy because isProductIdExist removes entries from the list it gets,
                // and the request's list is still needed for the checks and rows below. Example:
                // request [101, 202] with only 101 in Product gives [202], and the save fails with
                // "Invalid Product ID: 202".
                List productIdList = isProductIdExist(new ArrayList(includeTPProductsList));
                // Numeric IDs are reported as text, as the message joins strings.
                productIdList.replaceAll(id -> String.valueOf(id));
                errorParam = (productIdList.size()> 0) ? productIdList : new ArrayList<>();
            }
            // Unknown product IDs are reported alone; the count checks below run only once every
            // ID exists.
            if(errorParam.size() > 0) {
                throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INVALID_DATA, "Invalid Product ID: "+String.join(",", errorParam), new String[0]);
            } 
            // Each of the eight counts must lie in 0..999 inclusive; a null value fails on
            // unboxing and a non-Integer value on the cast, and both end as internal errors.
            // Example: highlyVulnerable critical -1 and low 1000 give "Highly Vulnerable Critical
            // Count,Highly Vulnerable Low Count value must be 0 to 999".
            if((Integer) highVulCounts.get("critical") < 0 || (Integer) highVulCounts.get("critical") > 999) {
                errorParam.add("Highly Vulnerable "+"Critical Count");
            }
            if((Integer) highVulCounts.get("important") < 0 || (Integer) highVulCounts.get("important") > 999) {
                errorParam.add("Highly Vulnerable "+"Important Count");
            }
            if((Integer) highVulCounts.get("moderate") < 0 || (Integer) highVulCounts.get("moderate") > 999) {
                errorParam.add("Highly Vulnerable "+"Moderate Count");
            }
            if((Integer) highVulCounts.get("low") < 0 || (Integer) highVulCounts.get("low") > 999) {
                errorParam.add("Highly Vulnerable "+"Low Count");
            }
            if((Integer) vulCounts.get("critical") < 0 || (Integer) vulCounts.get("critical") > 999) {
                errorParam.add("Vulnerable "+"Critical Count");
            }
            if((Integer) vulCounts.get("important") < 0 || (Integer) vulCounts.get("important") > 999) {
                errorParam.add("Vulnerable "+"Important Count");
            }
            if((Integer) vulCounts.get("moderate") < 0 || (Integer) vulCounts.get("moderate") > 999) {
                errorParam.add("Vulnerable "+"Moderate Count");
            }
            if((Integer) vulCounts.get("low") < 0 || (Integer) vulCounts.get("low") > 999) {
                errorParam.add("Vulnerable "+"Low Count");
            }
            if(errorParam.size() > 0) {
                throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INVALID_DATA, String.join(",",errorParam)+" value must be 0 to 999", new String[0]);
            }
            // errorParam is empty here, since any earlier entry threw. A highly vulnerable count
            // above zero requires the vulnerable count of the same severity to be strictly
            // smaller; a highly vulnerable count of 0 turns the check off. Example: critical 2 and
            // 2 fails, critical 2 and 1 passes, critical 0 and 5 passes.
            if((Integer) highVulCounts.get("critical") > 0 && ((Integer) vulCounts.get("critical") >= (Integer)highVulCounts.get("critical"))) {
                 errorParam.add("VulnerableCriticalCount must be less than HighlyVulnerableCriticalCount");
            }
            if((Integer) highVulCounts.get("important") > 0 && ((Integer) vulCounts.get("important") >= (Integer)highVulCounts.get("important"))) {
                 errorParam.add("VulnerableImportantCount must be less than HighlyVulnerableImportantCount");
            }
            if((Integer) highVulCounts.get("moderate") > 0 && ((Integer) vulCounts.get("moderate") >= (Integer)highVulCounts.get("moderate"))) {
                 errorParam.add("VulnerableModerateCount must be less than HighlyVulnerableModerateCount");
            }
            if((Integer) highVulCounts.get("low") > 0 && ((Integer) vulCounts.get("low") >= (Integer)highVulCounts.get("low"))) {
                 errorParam.add("VulnerableLowCount must be less than HighlyVulnerableLowCount");
            }
            if(errorParam.size() > 0) {
                throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INVALID_DATA, String.join(",",errorParam),  new String[0]);
            }

            Boolean ignoreTPApplications = (Boolean)healthPolicy.get("ignoreTPApplications");
            HashMap<Integer,String> disabledPlatformIdList = new HashMap<>(3); 
            // A missing ignoreTPApplications value counts as false for validation.
            boolean ignoreTPAppEnabled = ignoreTPApplications == null ? false : ignoreTPApplications ;
            // validation- ignoreTPAppEnabled should not enabled when all third party applications are disabled
            if(ignoreTPAppEnabled == true){
                // The map is keyed by platform ID, and its values are joined into the error
                // message further down; it stays empty unless exclusion of third-party patches is
                // requested.
                disabledPlatformIdList = PatchDBHandler.getDisabledTPPlatforms();
                if (disabledPlatformIdList.size() == 3){
                    //If there are no TPAs enabled, Exclude all 3rd party patches to determine the System's Health option should NOT be allowed
                    throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INVALID_DATA, "ignoreTPApplications param not applicable. Third party application not enabled in patch database settings", new String[0]);
                }
            }
            // validation - ignoreTPExclusions is only allowed when ignoreTPAppEnabled is enabled
            ArrayList ignoreTPExclusions = (ArrayList)healthPolicy.get("ignoreTPExclusions");
            // An empty or missing exclusion list passes whatever the flag, so only a non-empty
            // list needs ignoreTPApplications to be true.
            if(ignoreTPAppEnabled == false && (ignoreTPExclusions != null && !ignoreTPExclusions.isEmpty())) {
                throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INVALID_DATA, "ignoreTPExclusions param not applicable. Exclude all 3rd party patches to determine the System's Health option not available", new String[0]);
            }
            // validation - checking whether platform id and product id is matching - disabled platform id present as product id in ignore tp exclusion list 
            if(disabledPlatformIdList.isEmpty() == false) {
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ProductDetails"));
                selectQuery.setDistinct(true);
                selectQuery.addSelectColumn(Column.getColumn("ProductDetails", "PLATFORMID"));
                selectQuery.addSelectColumn(Column.getColumn("ProductDetails", "PRODUCTID"));
                Criteria platformIdCrit = new Criteria(Column.getColumn("ProductDetails", "PLATFORMID"), disabledPlatformIdList.keySet().toArray(), QueryConstants.IN);
                Criteria productIdCrit = new Criteria(Column.getColumn("ProductDetails", "PRODUCTID"), ignoreTPExclusions.toArray(), QueryConstants.IN);
                selectQuery.setCriteria(platformIdCrit.and(productIdCrit));
                DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
                if (!dataObject.isEmpty()) {
                    Iterator itr = dataObject.getRows("ProductDetails");
                    if(itr.hasNext()){
                        throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INVALID_DATA, "Invalid application list. "+String.join(",",disabledPlatformIdList.values())+" third party application disabled on patch data base settings", new String[0]);
                    }
                }
            }
            // validation- ignoreBIOSApplications should not enabled when BIOS not enabled in database settings
            Boolean ignoreBIOSApplications = (Boolean) healthPolicy.getOrDefault("ignoreBIOSApplications",Boolean.FALSE);
            if (ignoreBIOSApplications && !PatchDBHandler.getPatchDBSettings("ENABLE_WIN_BIOS_UPDATES")) {
                throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INVALID_DATA, "ignoreBIOSApplications param not applicable. BIOS not enabled in patch database settings", new String[0]);
            }
            // Same defaults (1 and 0) as getSystemHealthPolicy returns when nothing is stored;
            // neither value is range-checked.
            Integer excludePatchBasedOn = (Integer) healthPolicy.getOrDefault("excludePatchBasedOn",1);
            Integer excludeForLast = (Integer) healthPolicy.getOrDefault("excludePatchForLast",0);
            boolean healthUpdate = false;
            Row highVulRow, vulRow;
            // HEALTH_TYPE 3 holds the highly vulnerable counts and 2 the vulnerable counts, the
            // same mapping getSystemHealthPolicy reads back.
            if(healthDO == null || healthDO.isEmpty()) {
                healthDO = SyMUtil.getPersistence().constructDataObject();
                highVulRow = new Row("HealthToSeverityCount");
                highVulRow.set("CUSTOMER_ID", customerId);
                highVulRow.set("HEALTH_TYPE", 3);
                vulRow = new Row("HealthToSeverityCount");
                vulRow.set("CUSTOMER_ID", customerId);
                vulRow.set("HEALTH_TYPE", 2);
            } else {
                healthUpdate = true;
                // On update both rows are picked from the already loaded object by HEALTH_TYPE, so
                // no second database read is made.
                highVulRow = healthDO.getRow("HealthToSeverityCount",new Criteria(Column.getColumn("HealthToSeverityCount", "HEALTH_TYPE"), 3,QueryConstants.EQUAL));
                vulRow = healthDO.getRow("HealthToSeverityCount",new Criteria(Column.getColumn("HealthToSeverityCount", "HEALTH_TYPE"), 2,QueryConstants.EQUAL));
            }
            highVulRow.set("CRITICAL", highVulCounts.get("critical"));
            highVulRow.set("IMPORTANT", highVulCounts.get("important"));
            highVulRow.set("MODERATE", highVulCounts.get("moderate"));
            highVulRow.set("LOW", highVulCounts.get("low"));
            vulRow.set("CRITICAL", vulCounts.get("critical"));
            vulRow.set("IMPORTANT", vulCounts.get("important"));
            vulRow.set("MODERATE", vulCounts.get("moderate"));
            vulRow.set("LOW", vulCounts.get("low"));
            // Existing rows are updated in place, otherwise both new rows are inserted together.
            if(healthUpdate) {
                healthDO.updateRow(highVulRow);
                healthDO.updateRow(vulRow);
                SyMUtil.getPersistence().update(healthDO);
            } else {
                healthDO.addRow(highVulRow);
                healthDO.addRow(vulRow);
                SyMUtil.getPersistence().add(healthDO);
            }
            // save adv settings data
            DataObject advHealthDO = DBUtil.getDataObjectFromDB("AdvSysHealthSettings", "CUSTOMER_ID", customerId);
            Row advHealthRow;
            boolean advHealthUpdate = false;
            // One AdvSysHealthSettings row per customer: the first stored row is updated, or a new
            // one is built.
            if(advHealthDO == null || advHealthDO.isEmpty()) {
                advHealthDO = SyMUtil.getPersistence().constructDataObject();
                advHealthRow = new Row("AdvSysHealthSettings");
                advHealthRow.set("CUSTOMER_ID", customerId);
            } else {
                advHealthUpdate = true;
                advHealthRow = advHealthDO.getFirstRow("AdvSysHealthSettings");
            }
            // These two flags are copied straight from the request map, unlike
            // ignoreTPApplications in validation, which defaulted to false.
            advHealthRow.set("IS_INCL_ONLY_APPROVED_PATCH", healthPolicy.get("considerOnlyApprovedPatches"));
            advHealthRow.set("IS_EXCLUDE_TP", healthPolicy.get("ignoreTPApplications"));
            advHealthRow.set("IS_INCLUDE_TP_CONFIGURED", !includeTPProductsList.isEmpty());  // if ignore tp exclusion is not empty then flag value is true
            advHealthRow.set("IS_EXCLUDE_BIOS",ignoreBIOSApplications);
            advHealthRow.set("EXCLUDE_PATCH_BASED_ON", excludePatchBasedOn);
            advHealthRow.set("EXCLUDE_DAYS", excludeForLast);
            if(advHealthUpdate) {
                 advHealthDO.updateRow(advHealthRow);
                 SyMUtil.getPersistence().update(advHealthDO);
            } else {
                 advHealthDO.addRow(advHealthRow);
                 SyMUtil.getPersistence().add(advHealthDO);
            }
            // Cleared after the write so that later reads of the advanced settings,
            // getSystemHealthPolicy among them, do not get the earlier values.
            SystemHealthPolicyUtil.clearAdvSystemHealthSettingsCache(customerId);
            // Save included products to change health criticality
            DeleteQuery deleteQuery = new DeleteQueryImpl("IncludedTPAppForHealthCalc");
            deleteQuery.setCriteria(new Criteria(Column.getColumn("IncludedTPAppForHealthCalc", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
            SyMUtil.getPersistence().delete(deleteQuery);
            DataObject tpProductsDO = SyMUtil.getPersistence().constructDataObject();
            if(includeTPProductsList.size() > 0) {
                for(Object productId : includeTPProductsList){
                    Row tpRow = new Row("IncludedTPAppForHealthCalc");
                    tpRow.set("CUSTOMER_ID", customerId);
                    tpRow.set("APPLICATION_ID", productId);
                    tpProductsDO.addRow(tpRow);
                }
                // The insert runs only when there is at least one product; with an empty list the
                // delete above is the only change.
                SyMUtil.getPersistence().add(tpProductsDO);
            }
            //Updating resource summary with fall back if enabled.
            String schedulerFallBack = PatchResourceSummaryUtil.getPatchReportDetails("fallBackResSummary");
            // Only a stored "true", in any letter case, turns the fallback on; a missing value or
            // any other text leaves it off.
            Boolean resSumFallBack = (schedulerFallBack == null) ? Boolean.FALSE : Boolean.parseBoolean(schedulerFallBack);
            Properties props = new Properties();
            props.put("CUST_ID",customerId);
            props.put("IS_FULL_SUMMARY", "true");
            // With fallback on, a full summary update for this customer runs synchronously before
            // the asynchronous task is queued.
            if(resSumFallBack) {
                PatchReportHandler patchReportHandler = new PatchReportHandler();
                patchReportHandler.updatePatchStatus(props);
            }
            //Re-generate the resource summary for all resources asynchronously
            HashMap taskMapInfo = new HashMap();
            taskMapInfo.put("schedulerTime", System.currentTimeMillis());
            // The same Properties object is reused, so the asynchronous task also receives CUST_ID
            // and IS_FULL_SUMMARY set above.
            props.put("METHOD_EXECUTOR", "initiateResourceAndDeploymentSummaryGenForAllResources");
            props.put("triggerDeploymentSummary",false);
            props.put("isScan",false);
            props.put("userName", userName);
            patchSummarylogger.log(Level.INFO, "Initiating Resource Summary for All resources :: TriggerPoint: Health Policy Update");
            // Queued on the patchPool and not awaited, so the method returns before the summary
            // rebuild finishes.
            ApiFactoryProvider.getSchedulerAPI().executeAsynchronously("com.adventnet.sym.server.patch.util.PatchResourceSummaryGenTask", taskMapInfo, props, "patchPool");
            // Details adding in Audit Trail
            dcEventLogUtil.addEvent(123, userName, null,"dc.admin.healthSetting.actionLog",null, false, customerId);
            actionLogger.log(Level.INFO, "Health Policy settings saved"+healthPolicy+" by user "+userName+" for customer "+customerId);
            // Once a policy is saved, the prompt asking for one to be configured is hidden.
            MessageProvider.getInstance().hideMessage("HEALTH_POLICY_NOT_CONFIGURED");
            updateStatus.put("status","success");
            updateStatus.put("message",I18N.getMsg("dc.admin.healthsettings.System_Health_Policy_Settings_updated"));
            // Only on success does logData hold the status and message; the catch fills it with an
            // error message instead.
            logData.putAll(updateStatus);
            logData.put("healthPolicy", healthPolicy);
        } catch(Exception ex) {
            logData.put("healthPolicy", healthPolicy);
            logData.put("message","Error while saving health policy");
            actionLogger.log(Level.SEVERE,"Error in Health Policy settings",ex);
            if(ex instanceof DCAPIException) {
                // A validation error is rethrown with its own error code and message, so the
                // caller still sees the specific reason.
                throw new DCAPIException(((DCAPIException)ex).getErrorCode(),((DCAPIException)ex).getErrorMsg());
            } else {
                // Any other failure becomes a generic internal error, and the cause appears only
                // in the action log above.
                throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[0]);
            }
        } finally {
            // Runs on success and on failure, so every attempt leaves one security log line with
            // the submitted policy.
            SecurityOneLineLogger.log("Patch Management", "Health Policy", logData.toString(), Level.INFO);
        }
        return updateStatus;
    }
    
    /**
     * Returns the map shape updateSystemHealthPolicy expects, so a fetched policy can be sent back
     * unchanged. Any failure, including an unparsable stored number, is logged and rethrown as an
     * internal error.
     */
    public HashMap getSystemHealthPolicy(Long customerId) throws DCAPIException {
        HashMap healthPolicy = new HashMap();
        try {
            DataObject healthDO = DBUtil.getDataObjectFromDB("HealthToSeverityCount", "CUSTOMER_ID", customerId);
            HashMap severityCounts = new HashMap();
            HashMap highVulCounts = new HashMap();
            HashMap vulCounts = new HashMap();
            // The stored HEALTH_TYPE 3 and 2 rows are read only when the customer has rows in the
            // table.
            if(healthDO != null && !healthDO.isEmpty()) {
                Row highVulRow = healthDO.getRow("HealthToSeverityCount",new Criteria(Column.getColumn("HealthToSeverityCount", "HEALTH_TYPE"), 3,QueryConstants.EQUAL));
                highVulCounts.put("critical", highVulRow.get("CRITICAL"));
                highVulCounts.put("important", highVulRow.get("IMPORTANT"));
                highVulCounts.put("moderate", highVulRow.get("MODERATE"));
                highVulCounts.put("low", highVulRow.get("LOW"));

                Row vulRow = healthDO.getRow("HealthToSeverityCount",new Criteria(Column.getColumn("HealthToSeverityCount", "HEALTH_TYPE"), 2,QueryConstants.EQUAL));
                vulCounts.put("critical", vulRow.get("CRITICAL"));
                vulCounts.put("important", vulRow.get("IMPORTANT"));
                vulCounts.put("moderate", vulRow.get("MODERATE"));
                vulCounts.put("low", vulRow.get("LOW"));
            } else{
                //forming default health policy when not present in db
                highVulCounts.put("critical", 1);
                highVulCounts.put("important", 1);
                highVulCounts.put("moderate", 0);
                highVulCounts.put("low", 0);
                vulCounts.put("critical", 0);
                vulCounts.put("important", 0);
                vulCounts.put("moderate", 1);
                vulCounts.put("low", 1);
            }
            severityCounts.put("highlyVulnerable", highVulCounts);
            severityCounts.put("vulnerable", vulCounts);
            healthPolicy.put("severityCounts", severityCounts);

            //get included TP products
            ArrayList includeTPProductsList = new ArrayList();
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("IncludedTPAppForHealthCalc"));
            selectQuery.addSelectColumn(Column.getColumn("IncludedTPAppForHealthCalc", "CUSTOMER_ID"));
            selectQuery.addSelectColumn(Column.getColumn("IncludedTPAppForHealthCalc", "APPLICATION_ID"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("IncludedTPAppForHealthCalc", "CUSTOMER_ID"),customerId,QueryConstants.EQUAL));
            // Collects every APPLICATION_ID stored for the customer; the list stays empty when
            // none are stored.
            DataObject tpProductsDO = SyMUtil.getPersistence().get(selectQuery);
            if(tpProductsDO.isEmpty() == false) {
                Iterator rows = tpProductsDO.getRows("IncludedTPAppForHealthCalc");
                while(rows.hasNext())
                {
                    Row row = (Row) rows.next();
                    includeTPProductsList.add(row.get("APPLICATION_ID"));
                }
            }
            // get healthpolicy advance settings  
            Map<String,String> advHealthSettings = SystemHealthPolicyUtil.getInstance().getAdvSystemHealthSettings(customerId);
            // The cached settings hold strings. parseBoolean turns a missing value into false, but
            // Integer.parseInt throws on a missing value, which ends in the catch below.
            if(advHealthSettings != null && !advHealthSettings.isEmpty()) {
                healthPolicy.put("considerOnlyApprovedPatches", Boolean.parseBoolean(advHealthSettings.get("considerOnlyApprovedPatches")));
                healthPolicy.put("ignoreTPApplications",  Boolean.parseBoolean(advHealthSettings.get("ignoreTPApplications")));
                // The included-product list is returned under ignoreTPExclusions whether the
                // advanced settings are stored or defaulted.
                healthPolicy.put("ignoreTPExclusions", includeTPProductsList);
                healthPolicy.put("ignoreBIOSApplications", Boolean.parseBoolean(advHealthSettings.get("ignoreBIOSApplications")));
                healthPolicy.put("excludePatchBasedOn", Integer.parseInt(advHealthSettings.get("excludePatchBasedOn")));
                healthPolicy.put("excludePatchForLast", Integer.parseInt(advHealthSettings.get("excludePatchForLast")));
            } else {
                //FRAMING DEFAULT ADVANCE HEALTH POLICY DATA
                healthPolicy.put("considerOnlyApprovedPatches",false);
                healthPolicy.put("ignoreTPApplications",false);
                healthPolicy.put("ignoreTPExclusions",includeTPProductsList);
                healthPolicy.put("ignoreBIOSApplications", false);
                healthPolicy.put("excludePatchBasedOn", 1);
                healthPolicy.put("excludePatchForLast", 0);
            }
            logger.log(Level.INFO, "Fetching Existing Health Policy "+healthPolicy);
            return healthPolicy;
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception while getting System Health Policy", ex);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[0]);
        }
    }
    
    /**
     * Modifies and returns the list passed in: each ID found in Product is removed, so what is
     * left are the IDs Product lacks. Example: ["5", 7, 9] with products 5 and 7 stored returns
     * [9].
     */
    public List isProductIdExist(List productIdList) throws DataAccessException{
        SelectQuery selectQuery = new SelectQueryImpl(new Table("Product"));
        selectQuery.addSelectColumn(new Column("Product", "PRODUCTID"));
        selectQuery.setCriteria(new Criteria(Column.getColumn("Product", "PRODUCTID"), productIdList.toArray(), QueryConstants.IN));
        DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
        Iterator iterator = dataObject.getRows("Product");
        while(iterator.hasNext()){
            Row row = (Row) iterator.next();
            // Matching is by string value, so IDs supplied as strings or as numbers are removed
            // when found.
            String productId = String.valueOf(row.get("PRODUCTID"));
            // removeIf drops every matching entry, so an ID given twice is removed in full when it
            // exists.
            productIdList.removeIf(id -> String.valueOf(id).equals(productId));
        }
        // The caller's own list object is returned, not a new one.
        return productIdList;
    }
}
