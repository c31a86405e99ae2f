/*
 * Holds the fully qualified class names that the tracker factory loads by reflection, one per
 * server kind, so each must name an existing class.
 */
package com.me.dc.server.metracker.factory;

public class METrackerFactoryConstant
{

    public static final String DC_METracker_Impl="com.me.dc.server.metracker.METrackerImpl";
    public static final String SS_METracker_Impl = "com.me.dc.server.metracker.summaryserver.summary.SSMETrackerImpl";
    public static final String PS_METracker_Impl = "com.me.dc.server.metracker.summaryserver.probe.PSMETrackerImpl";
    public static final String BSP_METracker_Impl = "com.me.dc.server.metracker.bsp.MEBSPTrackerImpl";
}
