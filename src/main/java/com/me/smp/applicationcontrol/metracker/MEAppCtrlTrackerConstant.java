package com.me.smp.applicationcontrol.metracker;

/**
 * The application control reports whose use the usage tracker reports.
 */
public class MEAppCtrlTrackerConstant {

    /**
     * The reports whose use count is kept in AppCtrlParams under the report's name. The report names
     * are the product's own data, which this tree does not hold, so none is listed and the tracker
     * reports none.
     */
    public static final String[] ACP_METRACK_REPORTS = {};

    /**
     * The report views (ViewParams.VIEW_NAME) the tracker checks for scheduled reports. As above, the
     * view names are not in this tree, so none is listed.
     */
    public static final String[] ACP_METRACK_SCHEDULE_REPORTS = {};
}
