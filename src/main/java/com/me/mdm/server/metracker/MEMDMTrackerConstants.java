package com.me.mdm.server.metracker;

/**
 * The names the MDM usage trackers report under: the module of each tracker and the groups of queries in
 * it. The trackers extend this class, so Module and Group are usable without qualification.
 */
public class MEMDMTrackerConstants {

    public enum Module {
        ENROLLMENT_MODULE("Enrollment"),
        OSSUMMARY_MODULE("OSSummary"),
        MTDINTEGRATION_MODULE("MTDIntegration");

        private final String moduleName;

        Module(String moduleName) {
            this.moduleName = moduleName;
        }

        public String getModuleName() {
            return moduleName;
        }
    }

    public enum Group {
        IN_STOCK_RETIRE_TRACKING_AND_MANAGED_DEVICE_FEATURE("InStockRetireTrackingAndManagedDeviceFeature"),
        INVITATION_BOUNCE("InvitationBounce"),
        ENROLLMENT_SETTINGS("EnrollmentSettings"),
        DEPROVISION_TRACKING("DeprovisionTracking"),
        AD_USERS("ADUsers"),
        APPLE_USER_ENROLLMENT("AppleUserEnrollment"),
        ENROLLMENTTEMPLATE_GROUP("EnrollmentTemplate"),
        MIGRATION_SUMMARY_COUNT("MigrationSummaryCount"),
        CUSTOMER_PARAM("CustomerParam"),
        ENROLL_REQ_STATUS_TRACKING_DATA("EnrollReqStatusTrackingData"),
        OS_VERSION_SUMMARY("OSVersionSummary"),
        OSUPDATE_DETAILS("OSUpdateDetails"),
        SUMMARY("Summary");

        private final String groupName;

        Group(String groupName) {
            this.groupName = groupName;
        }

        public String getGroupName() {
            return groupName;
        }
    }
}
