package com.me.mdm.server.apps.appupdatepolicy.constants;

/**
 * The values an app update policy stores for its kind, its distribution and its app list.
 */
public class AppUpdatePolicyConstants {

    /**
     * When the policy lets apps update: at any time, or in its scheduled window.
     */
    public static class PolicyType {
        public static final Integer ANYTIME = 1;
        public static final Integer SCHEDULED = 2;
    }

    /**
     * Whether updates are distributed to the devices by the policy or by the administrator.
     */
    public static class DistributionType {
        public static final Integer AUTOMATIC_DISTRIBUTION = 1;
        public static final Integer MANUAL_DISTRIBUTION = 2;
    }

    /**
     * How an app listed in the policy is taken (EXCLUSION_TYPE of AutoAppUpdatePackageList).
     */
    public static class ExclusionType {
        public static final Integer INCLUDE = 1;
    }
}
