package com.me.mdm.server.tracker.mics;

import com.me.mdm.server.tracker.mics.MICSAppleConfigurationFeatureController.AppleConfiguration;
import com.me.mdm.server.tracker.mics.MICSAppleConfigurationFeatureController.ConfigurationStatus;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Tracks the steps of the Apple configurations as they happen.
 */
public class MICSFeatureTrackerUtil {

    /** The public key file for the Apple Business Manager server was downloaded: the ABM setup started. */
    public static void abmPublicTokenDownloaded() {
        addAppleConfigurationData(AppleConfiguration.ABM, ConfigurationStatus.ABM_PUBLIC_FILE_DOWNLOADED);
    }

    /** A certificate signing request for the APNs certificate was downloaded, vendor-signed or for manual signing. */
    public static void manualOrVendorSignedCSRDownloaded(boolean isVendorSigned) {
        addAppleConfigurationData(AppleConfiguration.APN, isVendorSigned ? ConfigurationStatus.VENDOR_SIGNED_CSR_DOWNLOADED : ConfigurationStatus.MANUAL_CSR_DOWNLOADED);
    }

    private static void addAppleConfigurationData(AppleConfiguration configuration, ConfigurationStatus status) {
        MICSAppleConfigurationFeatureController controller = new MICSAppleConfigurationFeatureController();
        controller.addTrackingData(controller.getTrackingJSON(new ArrayList<>(Arrays.asList(configuration, status))));
    }
}
