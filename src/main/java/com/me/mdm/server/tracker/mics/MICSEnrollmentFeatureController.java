/*
 * Declares an enrollment feature contract whose sole sub-feature value is DEVICE_COUNT;
 * implementers build the tracking JSON from it and inherit the default addTrackingData.
 */
package com.me.mdm.server.tracker.mics;

/**
 * A tracked enrollment feature, its operations named by EnrollmentStatus.
 */
public interface MICSEnrollmentFeatureController extends MICSMailerFeatureController {

    enum EnrollmentStatus implements MICSMailerAPI.MICSMailerSubFeature {
        DEVICE_COUNT("DEVICE_COUNT");

        final String enrollmentStatus;

        EnrollmentStatus(String enrollmentStatus) {
            this.enrollmentStatus = enrollmentStatus;
        }

        public String getEnrollmentStatus() {
            return this.enrollmentStatus;
        }
    }
}
