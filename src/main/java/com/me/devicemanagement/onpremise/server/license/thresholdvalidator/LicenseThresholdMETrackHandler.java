/*
 * Saves license threshold tracking data under the fixed key LicThreshold through
 * ScalabilityOnPremiseUtil.storeMETrackData. buildMETrackData turns the data object into a
 * JSONObject and passes it to the store. A null argument only logs a warning. Any exception is
 * logged at INFO and swallowed, so callers never see a failure.
 */
package com.me.devicemanagement.onpremise.server.license.thresholdvalidator;

import com.me.devicemanagement.framework.server.scalability.ScalabilityUtil;
import com.me.devicemanagement.onpremise.server.scalability.ScalabilityOnPremiseUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Provides Util methods to perform ME Track related activities for Threshold Data
 */
public class LicenseThresholdMETrackHandler {

    private static final Logger SCALABILITY_LOGGER = ScalabilityUtil.getScalabilityLogger();

    private static final String LIC_THRESHOLD_ME_TRACK_KEY = "LicThreshold";

    /**
     * Build ME Track data JSONObject
     *
     * @param licenseThresholdMETrackData the license threshold me track data
     */
    public static void buildMETrackData(LicenseThresholdMETrackData licenseThresholdMETrackData){

        try{
            if(licenseThresholdMETrackData != null){
                // The org.json bean constructor reads the public getters, so JSON keys follow the
                // getter names, such as thresholdReached for isThresholdReached.
                JSONObject meTrackData = new JSONObject(licenseThresholdMETrackData);
                ScalabilityOnPremiseUtil.storeMETrackData(LIC_THRESHOLD_ME_TRACK_KEY, meTrackData);
            }
            else{
                SCALABILITY_LOGGER.log(Level.WARNING, "LicenseThresholdMETrackData object is null");
            }
        }
        catch(Exception e){
            SCALABILITY_LOGGER.log(Level.INFO,"Exception while buildMETrackData",e);
        }
    }
}
