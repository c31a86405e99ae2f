package com.me.smp.applicationcontrol.core.constants;

/**
 * Application control's codes as its tables store them.
 */
public class AppCtrlConstants {

    /** ApplicationPolicyDetails.FLEXIBILITY: unlisted applications are blocked. */
    public static final Integer LOW_FLEXIBILITY = 1;
    /** ApplicationPolicyDetails.FLEXIBILITY: unlisted applications run after the user's request is approved. */
    public static final Integer MEDIUM_FLEXIBILITY = 2;
    /** ApplicationPolicyDetails.FLEXIBILITY: unlisted applications run and are only audited (audit mode). */
    public static final Integer HIGH_FLEXIBILITY = 3;

    /** ACPEventReport.EVENT_TYPE_ID of an application that ran elevated. */
    public static final Integer APPLICATION_IS_ELEVATED = 3;

    /**
     * ApplicationGroupDetails.GROUP_TYPE of the privilege groups: 2 elevates specific applications,
     * 3 and 5 elevate all allow-listed applications.
     */
    public static final Integer[] PRIVILEGE_TYPES = {2, 3, 5};
}
