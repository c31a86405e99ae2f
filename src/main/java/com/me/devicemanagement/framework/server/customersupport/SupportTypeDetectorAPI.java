/*
 * Declares the support type detection operations, each with a default body that does nothing or
 * returns null, false or the UNKNOWN code, so an implementer overrides only what it needs; callers
 * must cope with null from detectSupportType and getCurrentSupportType.
 */
package com.me.devicemanagement.framework.server.customersupport;

import com.me.devicemanagement.framework.server.customersupport.bean.SupportType;
import com.me.devicemanagement.framework.server.customersupport.bean.SupportTypeDetails;

public interface SupportTypeDetectorAPI {

    default void createSupportTypeDetectionScheduler() {

    }

    default void disableSupportTypeDetection() {

    }

    default void autoDetectAndUpdateSupportType() {

    }

    default SupportType detectSupportType() {
        return null;
    }

    default void updateSupportType(SupportTypeDetails supportTypeDetails) {

    }

    default void updateSupportTypeInLogFile(SupportTypeDetails supportTypeDetails) {

    }

    default void deleteSupportTypeDetailInLogFile() {
    }

    default void updateSupportTypeDetectionTime(Long detectionTime) {
    }

    default void updateSupportTypeDetectionTimeInLogFile(Long detectionTime) {
    }

    /**
     * Returns the UNKNOWN code, not null, so callers always get a usable int.
     */
    default int getCurrentSupportTypeCode() {
        return SupportType.UNKNOWN.getCode();
    }

    default SupportType getCurrentSupportType() {
        return null;
    }

    /**
     * The four is-checks default to false, so an implementation without a current support type
     * answers no to each.
     */
    default boolean isEBS() {
        return false;
    }

    default boolean isPotentialEBS() { return false; }

    default boolean isPlausibleEBS() { return false; }

    default boolean isSMB() {
        return false;
    }
}
