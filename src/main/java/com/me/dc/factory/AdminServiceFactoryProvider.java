/*
 * Obtains a PrivacySettingsService by passing the three privacy implementation class names to
 * ImplementationFactory and casting whatever object it returns.
 */
package com.me.dc.factory;

import com.me.ems.framework.server.factory.ImplementationFactory;

public class AdminServiceFactoryProvider {
	public static PrivacySettingsService getPrivacySettingsService() {
		return (PrivacySettingsService)ImplementationFactory.getImplementationClass(AdminServiceFactoryConstant.DC_PRIVACY_SERVICE,AdminServiceFactoryConstant.PS_PRIVACY_SERVICE,AdminServiceFactoryConstant.SS_PRIVACY_SERVICE);
	}
}
