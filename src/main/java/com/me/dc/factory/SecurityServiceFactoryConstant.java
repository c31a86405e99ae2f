/*
 * Holds the fully qualified class names of three security settings service implementations, which
 * SecurityServiceFactoryProvider passes to ImplementationFactory as plain strings.
 */
package com.me.dc.factory;

public interface SecurityServiceFactoryConstant {

	public String DC_SECURITY_SERVICE_SERVICE = "com.me.dc.securitysettings.api.v1.service.SecuritySettingsServiceImpl";
	public String PS_SECURITY_SERVICE_SERVICE = "com.me.dc.summaryserver.probe.securitysettings.api.v1.service.PSSecuritySettingsServiceImpl";
	public String SS_SECURITY_SERVICE_SERVICE = "com.me.dc.summaryserver.summary.securitysettings.api.v1.service.SSSecuritySettingsServiceImpl";
}
