/*
 * Resolves the SDP API integration and notification helpers by handing the class names from
 * IntegFactoryConstants to ImplementationFactory.getImplementationClass and casting the result to
 * a shared interface. Callers such as NotificationTaskUtil work only against the interface, never
 * against the chosen class.
 */
package com.adventnet.sym.server.mesolutions.factory;

import com.me.ems.framework.server.factory.ImplementationFactory;

public class IntegFactoryProvider {
	
	/**
	 * Passes five names: standalone, probe, summary, then standalone twice; a resolved object that
	 * does not implement SDPAPIIntegInterface fails the cast with ClassCastException.
	 */
	public static SDPAPIIntegInterface getSDPAPIIntegUtilObject(){
		return (SDPAPIIntegInterface)ImplementationFactory.getImplementationClass(
				IntegFactoryConstants.STANDALONE_SDP_API_INTEGRATION_UTIL, 
				IntegFactoryConstants.PROBE_SDP_API_INTEGRATION_UTIL, 
				IntegFactoryConstants.SUMMARY_SDP_API_INTEGRATION_UTIL,
				IntegFactoryConstants.STANDALONE_SDP_API_INTEGRATION_UTIL,
				IntegFactoryConstants.STANDALONE_SDP_API_INTEGRATION_UTIL);
	}
	
	/**
	 * Same five-name pattern as above, using the notification helper names.
	 */
	public static NotificationTaskUtilInterface getNotificationUtilObj() {
		return (NotificationTaskUtilInterface)ImplementationFactory.getImplementationClass(
				IntegFactoryConstants.STANDALONE_NOTIFICATION_UTIL, 
				IntegFactoryConstants.PROBE_NOTIFICATION_UTIL, 
				IntegFactoryConstants.SUMMARY_NOTIFICATION_UTIL,
				IntegFactoryConstants.STANDALONE_NOTIFICATION_UTIL,
				IntegFactoryConstants.STANDALONE_NOTIFICATION_UTIL);
	}
	
}
