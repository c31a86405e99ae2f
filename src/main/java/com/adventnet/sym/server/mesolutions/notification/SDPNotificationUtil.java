package com.adventnet.sym.server.mesolutions.notification;

import com.adventnet.sym.server.integration.IntegrationAPI;
import com.me.dc.server.factory.DCApiFactoryProvider;

/**
 * Entry point for help desk connections and collection status notifications. The work is done by
 * the product's IntegrationAPI implementation (DC_INTEGRATION_UTIL_CLASS_NAME).
 */
public class SDPNotificationUtil {

	public static IntegrationAPI getInstance() {
		return DCApiFactoryProvider.getIntegrationAPI();
	}
}
