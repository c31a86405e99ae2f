/*
 * Builds JSON tracking records for enrollment events and device counts. Each record has a
 * "feature" key, naming what is tracked, and an "operation" key taken from an EnrollmentStatus.
 * Each record is passed to addTrackingData(JSONObject), which this class gets from an interface it
 * implements. Enrollment events go through getTrackingJSON and are sent twice, once for the
 * specific type and once for the total. Device-count records are built directly.
 */
package com.me.mdm.server.tracker.mics;

import com.me.dmj.core.factory.DmFactoryProvider;
import com.me.dmj.core.factory.DmSingletonIndicator;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

public class MICSGenericEnrollmentController implements MICSEnrollmentFeatureController, DmSingletonIndicator {

    /**
     * Returns the shared instance held by DmFactoryProvider instead of creating one; the cast
     * relies on the provider returning an object of this class.
     */
    public static MICSGenericEnrollmentController getInstance() {
        return (MICSGenericEnrollmentController) DmFactoryProvider.getSingletonInstance(MICSGenericEnrollmentController.class);
    }

    /**
     * Expects at least two entries: an EnrollmentType first and an EnrollmentStatus second. A
     * shorter list throws IndexOutOfBoundsException, and other types throw ClassCastException. For
     * example, (SELF_ENROLLMENT, s) gives feature "SELF_ENROLLMENT" and operation
     * s.getEnrollmentStatus().
     */
    @Override
    public JSONObject getTrackingJSON(ArrayList<MICSMailerAPI.MICSMailerSubFeature> micsMailerSubFeature) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("feature",((EnrollmentType)micsMailerSubFeature.get(0)).getEnrollmentType());
        jsonObject.put("operation",((EnrollmentStatus)micsMailerSubFeature.get(1)).getEnrollmentStatus());
        return jsonObject;
    }

    /**
     * Sends two records so that both the per-type count and the TOTAL_ENROLLMENT count move with
     * each event; passing ENROLLMENT itself sends two identical total records.
     */
    public void addTrackingData(EnrollmentType enrollmentTypeStatus, EnrollmentStatus enrollmentStatus) {
        addTrackingData(getTrackingJSON(new ArrayList<>(Arrays.asList(enrollmentTypeStatus, enrollmentStatus)))); //Adding tracking data for the enrollment type
        addTrackingData(getTrackingJSON(new ArrayList<>(Arrays.asList(EnrollmentType.ENROLLMENT, enrollmentStatus)))); //Adding total enrollment
    }

    /**
     * Always uses DEVICE_COUNT as the operation, so the record only names which device group to
     * count.
     */
    public static void addTrackingDataForDeviceType(DeviceType deviceType)
    {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("feature", deviceType.getDeviceType());
        jsonObject.put("operation",EnrollmentStatus.DEVICE_COUNT.getEnrollmentStatus());

        new MICSGenericEnrollmentController().addTrackingData(jsonObject);
    }

    public  enum EnrollmentType implements MICSMailerAPI.MICSMailerSubFeature {
        ENROLLMENT("TOTAL_ENROLLMENT"),
        INVITE_ENROLLMENT("INVITE_ENROLLMENT"),
        SELF_ENROLLMENT("SELF_ENROLLMENT"),
        ADMIN_ENROLLMENT("ADMIN_ENROLLMENT");

        final String enrollmentType;

        EnrollmentType(String enrollmentType) {
            this.enrollmentType = enrollmentType;
        }

        public String getEnrollmentType() {
            return this.enrollmentType;
        }
    }

    /**
     * The string sent as the feature is the constructor argument, not the constant name:
     * WINDOWS_DEVICES reports "WINDOWS_COMPUTERS".
     */
    public enum DeviceType  implements MICSMailerAPI.MICSMailerSubFeature{
        MOBILE_DEVICE("MOBILE_DEVICE"),
        COMPUTERS("COMPUTERS"),
        WINDOWS_DEVICES("WINDOWS_COMPUTERS"),
        MAC_DEVICES("MAC_COMPUTERS");
        final String deviceType;

        DeviceType(String deviceType) {
            this.deviceType = deviceType;
        }

        public String getDeviceType() {
            return this.deviceType;
        }
    }
}
