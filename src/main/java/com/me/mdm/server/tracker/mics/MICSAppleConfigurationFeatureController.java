/*
 * Builds tracking JSON for Apple setup steps, made of the feature name, a configuration type label
 * and a status label. Callers pass a list with the AppleConfiguration at index 0 and the
 * ConfigurationStatus at index 1, which is the reverse of the app installation controller's order.
 */
package com.me.mdm.server.tracker.mics;

import java.util.ArrayList;

import org.json.JSONObject;

public class MICSAppleConfigurationFeatureController implements MICSMailerFeatureController {

    public static String FEATURE_NAME="APPLE_CONFIGURATION";
    public static String SUB_FEATURE_1="config_type";
    public static String SUB_FEATURE_2="status";

    /**
     * Labels sent as config_type; the APN and ABM constants report longer strings than their
     * names.
     */
    public enum AppleConfiguration implements MICSMailerAPI.MICSMailerSubFeature {
        APN("APN_CERTIFICATE_CONFIGURATION"),
        ABM("ABM_SERVER_CONFIGURATION"),
        APPLE_CONFIGURATOR("APPLE_CONFIGURATOR");

        AppleConfiguration(String configuration){
            configType = configuration;
        }

        String configType;

        public String getAppleConfiguration(){
            return this.configType;
        }
    }

    /**
     * Labels sent as status. ABM_PUBLIC_FILE_DOWNLOADED reports ABM_SERVER_CONFIG_STARTED and
     * ABM_CONFIGURATION_COMPLETED reports ABM_SERVER_CONFIG_COMPLETED, so the sent text need not
     * match the constant name.
     */
    public enum ConfigurationStatus implements MICSMailerAPI.MICSMailerSubFeature {
        MANUAL_CSR_DOWNLOADED("MANUAL_CSR_DOWNLOADED"),
        VENDOR_SIGNED_CSR_DOWNLOADED("VENDOR_SIGNED_CSR_DOWNLOADED"),
        APN_CERTIFICATE_CONFIGURED("APN_CERTIFICATE_CONFIGURED"),
        ABM_PUBLIC_FILE_DOWNLOADED("ABM_SERVER_CONFIG_STARTED"),
        ABM_SERVER_TOKEN_UPLOADED("ABM_SERVER_TOKEN_UPLOADED"),
        ABM_CONFIGURATION_COMPLETED("ABM_SERVER_CONFIG_COMPLETED"),
        AC_BLUEPRINT_CREATION("AC_BLUEPRINT_CREATION");

        ConfigurationStatus(String configStatus) {
            this.status = configStatus;
        }

        String status;

        public String getConfigStatus(){
            return this.status;
        }


    }


    /**
     * A list shorter than two, or one with the types swapped, throws here because nothing checks
     * or catches around the casts. For example, APN with APN_CERTIFICATE_CONFIGURED gives
     * config_type APN_CERTIFICATE_CONFIGURATION and status APN_CERTIFICATE_CONFIGURED.
     */
    @Override
    public JSONObject getTrackingJSON(ArrayList<MICSMailerAPI.MICSMailerSubFeature> micsMailerSubFeature){
        JSONObject micsConfigurationJSON = new JSONObject();
        micsConfigurationJSON.put("feature",FEATURE_NAME);
        micsConfigurationJSON.put(SUB_FEATURE_1,((AppleConfiguration)micsMailerSubFeature.get(0)).getAppleConfiguration());
        micsConfigurationJSON.put(SUB_FEATURE_2,((ConfigurationStatus)micsMailerSubFeature.get(1)).getConfigStatus());
        return micsConfigurationJSON;

    }

}
