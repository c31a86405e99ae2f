/*
 * Loads, builds and saves upgrade-type records in the UpdateParams table. Reading asks for the
 * parameter names from getUpgradeTypeDetailsParamAsList and passes the returned map to
 * UpgradeTypeDetails. Saving flattens the record, writes it, then pushes it to tracking and the
 * audit log.
 */
package com.me.devicemanagement.onpremise.server.customersupport.upgrade.util;

import com.me.devicemanagement.framework.server.scalability.ScalabilityUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.server.customersupport.upgrade.bean.UpgradeModePreference;
import com.me.devicemanagement.onpremise.server.customersupport.upgrade.bean.UpgradeType;
import com.me.devicemanagement.onpremise.server.customersupport.upgrade.bean.UpgradeTypeDetails;
import com.me.devicemanagement.onpremise.server.customersupport.upgrade.metrack.UpgradeTypeMETrackHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UpgradeTypeIdentifierHelper {
    private static final Logger SCALABILITY_LOGGER = ScalabilityUtil.getScalabilityLogger();
    private static final Logger SCALABILITY_AUDIT_LOGGER = ScalabilityUtil.getScalabilityAuditLogger();

    /**
     * An empty result means no record is stored yet and yields null. A partial map still goes to
     * constructUpgradeTypeDetails, whose parse errors are not caught here.
     */
    public static UpgradeTypeDetails getUpgradeTypeDetailsFromDB() {
        SCALABILITY_LOGGER.info("Getting UpgradeTypeDetails from DB");
        List<String> paramList = UpgradeTypeIdentifierHelper.getUpgradeTypeDetailsParamAsList();
        Map<String, String> upgradeTypeDetailsMap = SyMUtil.getParameterValuesFromParamsTable("UpdateParams", "UPDATE_PARAM_ID", paramList, SCALABILITY_LOGGER);
        if (!upgradeTypeDetailsMap.isEmpty()) {
            UpgradeTypeDetails upgradeTypeDetails = new UpgradeTypeDetails();
            upgradeTypeDetails.constructUpgradeTypeDetails(upgradeTypeDetailsMap);
            return upgradeTypeDetails;
        }
        return null;
    }

    /**
     * Along with the fixed keys there is one time key per enum constant, for example
     * ut_updatedTimeType1, ut_updatedTimeType2 and ut_updatedTimeType-1.
     */
    public static List<String> getUpgradeTypeDetailsParamAsList() {
        List<String> paramNameList = new ArrayList<>();
        paramNameList.add("ut_upgradeType");
        paramNameList.add("ut_upgradeModePreference");
        paramNameList.add("ut_updatedTech");

        for (UpgradeType upgradeType : UpgradeType.values()) {
            int code = upgradeType.getCode();
            String key = "ut_updatedTimeType" + code;
            paramNameList.add(key);
        }
        paramNameList.add("ut_lastRunTime");
        return paramNameList;
    }

    /**
     * Builds a new record with AUTO preference and tech "-1", and stamps the same current time as
     * both the last run time and this type's update time. The record is returned whether or not
     * the save succeeded.
     */
    public static UpgradeTypeDetails saveUpgradeTypeDetails(UpgradeType upgradeType) {
        UpgradeTypeDetails upgradeTypeDetails = new UpgradeTypeDetails();
        try {
            // Must come before setUpdatedTime, which takes its key from this type's code.
            upgradeTypeDetails.setUpgradeType(upgradeType);
            upgradeTypeDetails.setUpgradeModePreference(getDefaultUpgradeModePreference());
            upgradeTypeDetails.setUpdatedTech(getDefaultUpdatedTech());
            long currentTime = System.currentTimeMillis();
            upgradeTypeDetails.setLastRunTime(currentTime);
            upgradeTypeDetails.setUpdatedTime(currentTime);
            boolean result = saveUpgradeTypeDetails(upgradeTypeDetails);
            // A failed save returns early only to skip the success log line.
            if(!result) {
                return upgradeTypeDetails;
            }
            SCALABILITY_LOGGER.info("Successfully saved UpgradeTypeDetails to DB");
        }catch (Exception e) {
            SCALABILITY_LOGGER.log(Level.SEVERE, "Exception while saveUpgradeTypeDetails..:", e);
        }
        return upgradeTypeDetails;
    }

    /**
     * result turns true as soon as the table update returns, so an exception in the later audit
     * step, such as a null upgrade type, still yields true. Tracking failures are caught inside
     * buildMETrackData.
     */
    public static boolean saveUpgradeTypeDetails(UpgradeTypeDetails upgradeTypeDetails) {
        boolean result = false;
        try {
            Map<String, String> upgradeTypeDetailsMap = upgradeTypeDetails.getUpgradeTypeDetailsAsMap();
            SCALABILITY_LOGGER.log(Level.INFO, "Saving UpgradeTypeDetails to DB : {0}", upgradeTypeDetailsMap);
            SyMUtil.updateParamsTable("UpdateParams", "UPDATE_PARAM_ID", upgradeTypeDetailsMap, SCALABILITY_LOGGER);
            result = true;
            UpgradeTypeMETrackHandler.buildMETrackData(upgradeTypeDetails);
            SCALABILITY_AUDIT_LOGGER.log(Level.INFO, "Upgrade Type set as : {0}", upgradeTypeDetails.getUpgradeType().getCode());
        }catch (Exception e) {
            SCALABILITY_LOGGER.log(Level.SEVERE, "Exception in saveUpgradeTypeDetails..:", e);
        }
        return result;
    }




    /**
     * Default written as ut_updatedTech when a record is created from a type alone.
     */
    private static String getDefaultUpdatedTech() {
        return "-1";
    }

    private static UpgradeModePreference getDefaultUpgradeModePreference() {
        return UpgradeModePreference.AUTO;
    }
}
