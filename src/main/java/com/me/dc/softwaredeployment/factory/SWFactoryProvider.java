/*
 * Gets the auto-update policy implementation from ImplementationFactory, passing the standalone
 * class name twice and the summary-server name once, and casts the result to
 * AutoUpdatePolicyInterface.
 */
package com.me.dc.softwaredeployment.factory;

import com.me.ems.framework.server.factory.ImplementationFactory;

public class SWFactoryProvider {
	public static AutoUpdatePolicyInterface getAutoUpdatePolicyImpl() {
        return (AutoUpdatePolicyInterface) ImplementationFactory.getImplementationClass(SWFactoryConstants.AUTO_UPDATE_POLICY_STANDALONE_SERVICE, SWFactoryConstants.AUTO_UPDATE_POLICY_STANDALONE_SERVICE, SWFactoryConstants.AUTO_UPDATE_POLICY_SUMMARY_SERVICE);
    }
}
