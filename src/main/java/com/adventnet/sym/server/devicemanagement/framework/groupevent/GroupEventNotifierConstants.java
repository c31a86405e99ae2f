/*
 * Holds fixed Integer codes, from 1001 upward, for kinds of event such as on-demand scans, log
 * uploads, RDS actions and Wake-on-LAN status updates.
 */
package com.adventnet.sym.server.devicemanagement.framework.groupevent;

public class GroupEventNotifierConstants {

    /**
     * Boxed Integer values above 127 are not guaranteed to be cached, so compare these codes with
     * equals rather than ==.
     */
    public static final Integer PATCH_SCAN_ONDEMAND = 1001;
    public static final Integer INV_SCAN_ONDEMAND = 1002;
    public static final Integer AGENT_LOG_UPLOAD = 1003;
    public static final Integer RDS_CONNECTION = 1004;
    public static final Integer RDS_USER_REFRESH = 1006;
    public static final Integer WOL_STATUS_UPDATE_SCHED = 1007;
    public static final Integer WOL_STATUS_UPDATE_ONDEMAND = 1008;

} //End of the class
