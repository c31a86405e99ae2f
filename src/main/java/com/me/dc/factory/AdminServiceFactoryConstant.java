/*
 * Holds the fully qualified class names of three privacy settings service implementations, which
 * AdminServiceFactoryProvider hands to ImplementationFactory as strings.
 */
package com.me.dc.factory;

public interface AdminServiceFactoryConstant {

	public String DC_PRIVACY_SERVICE = "com.me.dc.common.api.v1.service.PrivacySettingsServiceImpl";
	public String PS_PRIVACY_SERVICE = "com.me.dc.summaryserver.probe.common.api.v1.service.PSPrivacySettingsServiceImpl";
	public String SS_PRIVACY_SERVICE = "com.me.dc.summaryserver.summary.common.api.v1.service.SSPrivacySettingsServiceImpl";
}
