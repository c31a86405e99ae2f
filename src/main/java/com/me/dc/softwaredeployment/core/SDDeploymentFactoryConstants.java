package com.me.dc.softwaredeployment.core;

/**
 * Implementation class names handed to ImplementationFactory. DC and PS resolve to the same class.
 */
public class SDDeploymentFactoryConstants {
    // DC Deployment Factory Constants
    public static final String SW_DATA_UTIL = "com.me.dc.softwaredeployment.core.SDDashboardDataUtilImpl";

    // PS Deployment Factory Constants
    public static final String PS_SW_DATA_UTIL = "com.me.dc.softwaredeployment.core.SDDashboardDataUtilImpl";

    // SS Deployment Factory Constants
    public static final String SS_SW_DATA_UTIL = "com.me.uems.softwaredeployment.summaryserver.summary.util.SSSDDashBoardDataUtilImpl";
}
