/*
 * Picks the SDDashboardDataUtil for the running deployment by handing ImplementationFactory the
 * DC, PS and SS class names and casting its result.
 */
package com.me.dc.softwaredeployment.core;

import com.me.ems.framework.server.factory.ImplementationFactory;

public class SDFactoryProvider {
    public static SDDashboardDataUtil getSDDashboardUtilInstance() {
        return (SDDashboardDataUtil) ImplementationFactory.getImplementationClass(SDDeploymentFactoryConstants.SW_DATA_UTIL, SDDeploymentFactoryConstants.PS_SW_DATA_UTIL, SDDeploymentFactoryConstants.SS_SW_DATA_UTIL);
    }
}
