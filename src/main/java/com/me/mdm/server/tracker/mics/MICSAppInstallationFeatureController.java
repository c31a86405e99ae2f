/*
 * Reports app installation events as tracking JSON. addTrackingData maps a platform and package
 * type to an AppType and puts it after the InstallationStatus in a list. It then passes the JSON
 * that getTrackingJSON builds from that list to the inherited addTrackingData(JSONObject).
 * getTrackingJSON depends on that status-then-type order.
 */
package com.me.mdm.server.tracker.mics;

import java.util.ArrayList;
import java.util.logging.Level;

import org.json.JSONObject;

public class MICSAppInstallationFeatureController implements MICSMailerFeatureController {

    public static final String FEATURE_NAME = "App_Installation";
    public static final String SUB_FEATURE_1 = "App_Type";
    public static final String SUB_FEATURE_2 = "Installation_Status";

    /**
     * Each constant carries the label sent as the App_Type value.
     */
    public enum AppType implements MICSMailerAPI.MICSMailerSubFeature {

        APPLE_STORE_APP("Apple Store App"),
        APPLE_ENTERPRISE_APP("Apple Enterprise App"),
        PLAY_STORE_APP("Play Store App"),
        ANDROID_ENTERPRISE_APP("Android Enterprise App");

        String appType;

        AppType(String type) {
           appType = type;
        }

        public String getAppType() {
            return appType;
        }
    }

    /**
     * Each constant carries the label sent as the Installation_Status value.
     */
    public enum InstallationStatus implements MICSMailerAPI.MICSMailerSubFeature {

        YET_TO_APPLY("Yet_To_Apply"),
        INSTALLATION_SUCCESS("Installation_Success"),
        INSTALLATION_FAILED("Installation_Failed");

        String installationStatus;

        InstallationStatus(String status) {
            installationStatus = status;
        }

        public String getInstallationStatus() {
            return installationStatus;
        }
    }


    /**
     * Reads index 0 as the InstallationStatus and index 1 as the AppType, so the list must hold at
     * least two entries in that order. Otherwise get or the cast throws.
     */
    @Override
    public JSONObject getTrackingJSON(ArrayList<MICSMailerAPI.MICSMailerSubFeature> micsMailerSubFeature) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("feature",FEATURE_NAME);
        jsonObject.put(SUB_FEATURE_1, ((AppType) micsMailerSubFeature.get(1)).getAppType());
        jsonObject.put(SUB_FEATURE_2, ((InstallationStatus) micsMailerSubFeature.get(0)).getInstallationStatus());
        return jsonObject;
    }

    /**
     * Every exception is caught and logged, including one from unboxing a null platform or
     * packageType, so a tracking failure never reaches the caller.
     */
    public static void addTrackingData(Integer platform, Integer packageType, InstallationStatus status) {
        try {

            ArrayList<MICSMailerAPI.MICSMailerSubFeature> subFeatures = new ArrayList<>();

            // Status goes in first because getTrackingJSON reads it from index 0.
            subFeatures.add(status);

            // platform 1 is Apple, 2 is Android; package type 2 marks an enterprise app
            switch (platform) {
                case 1:
                    // Any package type other than 2, such as 1 or 3, is counted as a store app.
                    subFeatures.add(packageType == 2 ? AppType.APPLE_ENTERPRISE_APP : AppType.APPLE_STORE_APP);
                    break;
                case 2:
                    subFeatures.add(packageType == 2 ? AppType.ANDROID_ENTERPRISE_APP : AppType.PLAY_STORE_APP);
                    break;
                // Platforms other than 1 and 2 are logged and produce no tracking data.
                default:
                    LOGGER.log(Level.INFO, "Platform is not listed {0}", platform);
                    return;
            }

            LOGGER.log(Level.INFO,"MICS tracking for app installation {0} ", subFeatures);

            //Adding Data.
            MICSAppInstallationFeatureController micsAppInstallationFeatureController = new MICSAppInstallationFeatureController();
            // For example, platform 2, packageType 2 and INSTALLATION_FAILED give feature
            // App_Installation, App_Type Android Enterprise App and Installation_Status
            // Installation_Failed.
            micsAppInstallationFeatureController.addTrackingData(micsAppInstallationFeatureController.getTrackingJSON(subFeatures));
        } catch (Exception e){
            LOGGER.log(Level.SEVERE,"MICS Tracker Exception - Exception while adding App installation Tracking ",e);
        }

    }
}
