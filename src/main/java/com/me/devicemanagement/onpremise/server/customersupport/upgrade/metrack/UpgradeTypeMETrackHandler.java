/*
 * Sends a record's flattened map to the scalability tracking store as a JSON object under the name
 * "UpgradeTypeDetails", and reads that entry back.
 */
package com.me.devicemanagement.onpremise.server.customersupport.upgrade.metrack;

import com.me.devicemanagement.onpremise.server.customersupport.upgrade.bean.UpgradeTypeDetails;
import com.me.devicemanagement.onpremise.server.scalability.ScalabilityOnPremiseUtil;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class UpgradeTypeMETrackHandler {
    private static final Logger SCALABILITY_LOGGER = ScalabilityOnPremiseUtil.getScalabilityLogger();

    /**
     * Any exception from flattening or storing is logged and swallowed, so callers such as the
     * save path never see a tracking failure.
     */
    public static void buildMETrackData(UpgradeTypeDetails upgradeTypeDetails) {
        try {
            SCALABILITY_LOGGER.info("Adding Upgrade type details data to METrack");
            Map <String, String> upgradeTypeDetailsAsMap = upgradeTypeDetails.getUpgradeTypeDetailsAsMap();
            JSONObject meTrackData = new JSONObject(upgradeTypeDetailsAsMap);
            ScalabilityOnPremiseUtil.storeMETrackData("UpgradeTypeDetails", meTrackData);
        } catch (Exception e) {
            SCALABILITY_LOGGER.log(Level.SEVERE, "Exception in UpgradeTypeDetails METrack data..:", e);
        }
    }

    /**
     * Returns null when the read throws, so callers must handle a null result.
     */
    public static JSONObject getUpgradeTypeMETrackData() {
        try {
            SCALABILITY_LOGGER.info("Getting Upgrade type details data from METrack");
            return ScalabilityOnPremiseUtil.getMETrackData("UpgradeTypeDetails");
        } catch (Exception e) {
            SCALABILITY_LOGGER.log(Level.SEVERE, "Exception in getting UpgradeTypeDetails METrack data..:", e);
        }
        return null;
    }
}
