/*
 * Holds the constants for support type detection: parameter keys, each built with the same "st_"
 * prefix, the two update modes, config keys for the feature flag and endpoint limit with their
 * string defaults, and the scheduler's name, task class, period, unit and description.
 */
package com.me.devicemanagement.framework.server.customersupport;

import com.me.devicemanagement.framework.server.customersupport.task.SupportTypeDetectionTask;

public class SupportTypeConstants {

    /**
     * Keys for stored support type values; LAST_RUN_TIME is the key updateSupportTypeDetectionTime
     * writes through SyMUtil.updateSyMParameter.
     */
    public static class Params {
        public static final String SUPPORT_TYPE = "st_"+"supportType";
        public static final String UPDATE_MODE = "st_"+"updateMode";
        public static final String REASON_CODE = "st_"+"reasonCode";
        public static final String UPDATED_TECH = "st_"+"updatedTech";
        public static final String UPDATED_TIME_TYPE_REGEX = "st_"+"updatedTimeType";
        public static final String FORCE_UPDATE = "st_"+"forceUpdate";
        public static final String OTHER_REASON = "st_"+"otherReason";

        public static final String LAST_RUN_TIME = "st_"+"lastRunTime";
        private Params () {
        }
    }

    /**
     * AUTO is set by automatic detection and MANUAL by a force update; a stored MANUAL record
     * stops a later non-manual update from downgrading the support type.
     */
    public static class UpdateMode {
        public static final int AUTO = 1;
        public static final int MANUAL = 2;

        private UpdateMode() {
        }
    }


    private SupportTypeConstants() {
    }

    public static final String STD_FEATURE_STATUS_KEY = "support.type.detection.enable";
    public static final String STD_DEFAULT_FEATURE_STATUS="true";

    public static final String STD_ENDPOINT_LIMIT_KEY = "support.type.endpoint.limit";
    public static final String STD_DEFAULT_ENDPOINT_LIMIT="2000";

    public static final String STD_LOGGER = "SupportDetailsLogger";

    public static final String STD_SCHEDULER_NAME = "SupportTypeDetectionScheduler";

    public static final String STD_TASK_NAME = "SupportTypeDetectionTask";

    /**
     * Taken from the task class itself, so the name follows the class if it is renamed.
     */
    public static final String STD_CLASS_NAME = SupportTypeDetectionTask.class.getName();

    /**
     * The period is a string and is read together with STD_SCHEDULER_UNIT, giving 72 hours.
     */
    public static final String STD_SCHEDULER_PERIOD = "72";

    public static final Long STD_BKP_UP_SCHEDULER_PERIOD = Long.valueOf("1440");

    public static final String STD_SCHEDULER_UNIT = "hours";

    public static final String STD_SCHEDULER_DESCRIPTION = "scheduler to detect support type based on setup";

}
