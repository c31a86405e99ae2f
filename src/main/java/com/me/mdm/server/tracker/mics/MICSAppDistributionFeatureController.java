/*
 * Maps an app's platform, package type and account or MSI flags to one AppType. That type is put
 * into a fixed-order list with the distribution type and status. getTrackingJSON turns the list
 * into the tracking JSON, which the inherited addTrackingData hands on. The static addTrackingData
 * is the entry point that builds the list in the order getTrackingJSON reads it.
 */
package com.me.mdm.server.tracker.mics;

import java.util.ArrayList;
import java.util.logging.Level;

import org.json.JSONObject;

/**
 * Tracks the distribution of apps: the kind of app (by platform, package type, account app and MSI
 * package), how it was distributed (silently or through the app catalog) and with what status.
 */
public class MICSAppDistributionFeatureController implements MICSMailerFeatureController {

    /**
     * FEATURE_NAME is the value of the "feature" key; the three SUB_FEATURE names are the JSON
     * keys for the sub-feature values.
     */
    public static final String FEATURE_NAME = "App_Distribution";
    public static final String SUB_FEATURE_1 = "App_Type";
    public static final String SUB_FEATURE_2 = "Distribution_Type";
    public static final String SUB_FEATURE_3 = "Distribution_Status";

    /**
     * The tracked value is the readable label, not the constant name.
     */
    public enum AppType implements MICSMailerAPI.MICSMailerSubFeature {

        APPLE_STORE_APP("Apple Store App"),
        APPLE_ENTERPRISE_APP("Apple Enterprise App"),
        APPLE_ACCOUNT_APP("Apple Account App"),
        PLAY_STORE_APP("Play Store App"),
        ANDROID_ENTERPRISE_APP("Android Enterprise App"),
        ANDROID_ACCOUNT_APP("Android Account App"),
        WINDOWS_ENTERPRISE_APP("Windows Enterprise App"),
        WINDOWS_MSI_APP("Windows MSI App"),
        CHROME_STORE_APP("Chrome Store App"),
        CHROME_CUSTOM_APP("Chrome Custom App");

        String appType;

        AppType(String type) {
            appType = type;
        }

        public String getAppType() {
            return appType;
        }
    }

    /**
     * Here the tracked string equals the constant name.
     */
    public enum AppDistributionType implements MICSMailerAPI.MICSMailerSubFeature {

        Silent_Distribution("Silent_Distribution"),
        App_Catalog("App_Catalog");

        String distributionType;

        AppDistributionType(String type) {
            distributionType = type;
        }

        public String getDistributionType() {
            return distributionType;
        }
    }

    /** The status the distribution is tracked with, as the caller names it. */
    public enum DistributionStatus implements MICSMailerAPI.MICSMailerSubFeature {
        ;

        String distributionStatus;

        DistributionStatus(String status) {
            distributionStatus = status;
        }

        public String getDistributionStatus() {
            return distributionStatus;
        }
    }

    /** Index 0 the AppType, 1 the AppDistributionType, 2 the DistributionStatus. */
    @Override
    public JSONObject getTrackingJSON(ArrayList<MICSMailerAPI.MICSMailerSubFeature> micsMailerSubFeature) {
        // A slot holding the wrong enum throws ClassCastException, and a list shorter than three
        // throws IndexOutOfBoundsException. Neither is caught here.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("feature", FEATURE_NAME);
        jsonObject.put(SUB_FEATURE_1, ((AppType) micsMailerSubFeature.get(0)).getAppType());
        jsonObject.put(SUB_FEATURE_2, ((AppDistributionType) micsMailerSubFeature.get(1)).getDistributionType());
        jsonObject.put(SUB_FEATURE_3, ((DistributionStatus) micsMailerSubFeature.get(2)).getDistributionStatus());
        return jsonObject;
    }

    /**
     * Platform 1 Apple, 2 Android, 3 Windows, 4 Chrome; package type 2 an enterprise app. Unknown platforms are
     * logged and skipped; a failure is logged, never thrown.
     */
    public static void addTrackingData(Integer platform, Integer packageType, boolean isAccountApp, AppDistributionType distributionType, DistributionStatus status, boolean isMsiApp) {
        try {
            // Unboxing a null packageType throws NullPointerException, even for Windows, which
            // never uses the result; the catch below logs it.
            boolean isEnterpriseApp = packageType == 2;
            AppType appType;
            // A null platform also throws on unboxing and ends in the catch.
            switch (platform) {
                case 1:
                    // The enterprise check wins over the account flag: platform 1, packageType 2
                    // and isAccountApp true give APPLE_ENTERPRISE_APP.
                    appType = isEnterpriseApp ? AppType.APPLE_ENTERPRISE_APP : (isAccountApp ? AppType.APPLE_ACCOUNT_APP : AppType.APPLE_STORE_APP);
                    break;
                case 2:
                    appType = isEnterpriseApp ? AppType.ANDROID_ENTERPRISE_APP : (isAccountApp ? AppType.ANDROID_ACCOUNT_APP : AppType.PLAY_STORE_APP);
                    break;
                case 3:
                    // Only isMsiApp decides for Windows; packageType and isAccountApp are ignored.
                    appType = isMsiApp ? AppType.WINDOWS_MSI_APP : AppType.WINDOWS_ENTERPRISE_APP;
                    break;
                case 4:
                    // Chrome ignores the account flag: packageType 2 gives CHROME_CUSTOM_APP,
                    // anything else gives CHROME_STORE_APP.
                    appType = isEnterpriseApp ? AppType.CHROME_CUSTOM_APP : AppType.CHROME_STORE_APP;
                    break;
                default:
                    // LOGGER is the one inherited from MICSMailerFeatureController; nothing is
                    // tracked for such a platform.
                    LOGGER.log(Level.INFO, "Platform is not listed {0}", platform);
                    return;
            }
            // The order must match the indexes getTrackingJSON reads.
            ArrayList<MICSMailerAPI.MICSMailerSubFeature> subFeatures = new ArrayList<>();
            subFeatures.add(appType);
            subFeatures.add(distributionType);
            subFeatures.add(status);
            MICSAppDistributionFeatureController controller = new MICSAppDistributionFeatureController();
            // A null distributionType or status fails inside getTrackingJSON and is caught below.
            controller.addTrackingData(controller.getTrackingJSON(subFeatures));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "MICS Tracker Exception - Exception while adding App distribution Tracking ", e);
        }
    }
}
