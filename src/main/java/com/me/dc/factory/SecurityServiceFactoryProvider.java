/*
 * Obtains a SecuritySettingsService from ImplementationFactory by passing five class names, the
 * three security implementations followed by the first name twice more, and casts the returned
 * object.
 */
package com.me.dc.factory;

import com.me.ems.framework.server.factory.ImplementationFactory;

public class SecurityServiceFactoryProvider {
	public static SecuritySettingsService getSecuritySettingsService() {
		return (SecuritySettingsService)ImplementationFactory.getImplementationClass(SecurityServiceFactoryConstant.DC_SECURITY_SERVICE_SERVICE,SecurityServiceFactoryConstant.PS_SECURITY_SERVICE_SERVICE,SecurityServiceFactoryConstant.SS_SECURITY_SERVICE_SERVICE
				,SecurityServiceFactoryConstant.DC_SECURITY_SERVICE_SERVICE,SecurityServiceFactoryConstant.DC_SECURITY_SERVICE_SERVICE);
	}
}
