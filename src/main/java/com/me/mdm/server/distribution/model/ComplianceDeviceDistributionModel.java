/*
 * Extends the device distribution model for compliance profiles, deciding from the customer's
 * privacy settings whether location may be fetched for corporate and personal devices.
 * setBasicDetails runs the base setup first, then reads the compliance profile and the privacy
 * details. It records which ownership types the privacy settings apply to and clears the matching
 * fetch-location flags.
 */
package com.me.mdm.server.distribution.model;

import com.me.mdm.server.compliance.dbutil.ComplianceDBUtil;
import com.me.mdm.server.device.api.model.DeviceDistributionModel;
import com.me.mdm.server.privacy.PrivacySettingsHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ComplianceDeviceDistributionModel extends DeviceDistributionModel {

    private Logger logger = Logger.getLogger("MDMConfigLogger");

    /**
     * Ownership types the privacy settings apply to, as read in setBasicDetails; it is [1, 2] when
     * the settings name none.
     */
    private JSONArray applicableDeviceJsonArray;

    public JSONArray getApplicableDeviceJsonArray() {
        return applicableDeviceJsonArray;
    }

    public void setApplicableDeviceJsonArray(JSONArray applicableDeviceJsonArray) {
        this.applicableDeviceJsonArray = applicableDeviceJsonArray;
    }

    /**
     * Both default to true and are cleared when privacy settings give a nonzero
     * fetch_location for that ownership, or when the privacy settings cannot be read.
     */
    private Boolean personalFetchLocation = true;
    private Boolean corpFetchLocation = true;

    public Boolean getPersonalFetchLocation() {
        return personalFetchLocation;
    }

    public void setPersonalFetchLocation(Boolean personalFetchLocation) {
        this.personalFetchLocation = personalFetchLocation;
    }

    public Boolean getCorpFetchLocation() {
        return corpFetchLocation;
    }

    public void setCorpFetchLocation(Boolean corpFetchLocation) {
        this.corpFetchLocation = corpFetchLocation;
    }

    /**
     * Example: applicable_for [2] with fetch_location 1 clears only the personal flag, and the
     * corp flag stays true; [1, 2] with fetch_location 0 changes neither flag. Any exception
     * clears both flags, including getInt(0) on an empty applicable_for array.
     */
    @Override
    public void setBasicDetails() throws Exception {
        logger.log(Level.INFO,"started handling specific key for compliance");
        super.setBasicDetails();
        try
        {
            JSONObject complianceJSON = new JSONObject();
            complianceJSON.put("compliance_id",getProfileId());
            complianceJSON.put("customer_id",getCustomerId());
            JSONObject policyJSON = ComplianceDBUtil.getComplianceProfile(complianceJSON);
            JSONObject privacyJSON = new PrivacySettingsHandler().getPrivacyDetails(getCustomerId().longValue());
            Boolean isGeoFence = false;
            Boolean isWipe = false;
            // This is a substring search over the whole serialized policy, so the name appearing
            // in any key or value sets the flag.
            if(policyJSON.toString().contains("geo_fence_id")){
                isGeoFence = true;
            }
            if(policyJSON.toString().contains("wipe_sd_card")){
                isWipe = true;
            }
            privacyJSON.put("EraseDevice",isWipe);
            privacyJSON.put("geo_fences", isGeoFence);
            JSONArray tempDeviceListArray = new JSONArray();
            if(privacyJSON.has("applicable_for")) {
                // optJSONArray returns null for a value that is not an array, which makes the
                // length() call below throw and land in the catch.
                tempDeviceListArray = privacyJSON.optJSONArray("applicable_for");
            }
            else
            {
                tempDeviceListArray.put(1);
                tempDeviceListArray.put(2);
            }
            setApplicableDeviceJsonArray(tempDeviceListArray);

            int fetchLocation = privacyJSON.optInt("fetch_location",0);
            // Both types listed plus a nonzero fetch_location clears both flags. Otherwise only
            // the first listed type is checked, with 1 mapping to the corporate flag and 2 to the
            // personal one.
            if (tempDeviceListArray.length() == 2 && fetchLocation != 0) {
                setCorpFetchLocation(false);
                setPersonalFetchLocation(false);
            } else {
                // With two entries this branch is reached only when fetch_location is 0, so
                // neither flag changes.
                int applicableFor = tempDeviceListArray.getInt(0);
                if (applicableFor == 1 && fetchLocation != 0) {
                    setCorpFetchLocation(false);
                }
                else if(applicableFor == 2 && fetchLocation != 0)
                {
                    setPersonalFetchLocation(false);
                }
            }
        }
        catch(Exception e){
            logger.log(Level.SEVERE,"exception in setting details for compliance distribution", e);
            setCorpFetchLocation(false);
            setPersonalFetchLocation(false);
        }
        logger.log(Level.INFO,"finished handling specific key for compliance");
    }

    /**
     * Overrides the base model's type with a constant for this compliance model.
     */
    @Override
    public Integer getProfileType() {
        return 5;
    }
}
