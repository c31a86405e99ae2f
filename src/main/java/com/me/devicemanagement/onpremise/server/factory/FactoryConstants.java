package com.me.devicemanagement.onpremise.server.factory;

public class FactoryConstants extends com.me.devicemanagement.framework.server.factory.FactoryConstants {
    
    
    /**
     * The value is the constant's own name.
     */
    public static final String PRODUCT_SGS_SETTINGS_API = "PRODUCT_SGS_SETTINGS_API";
	
	/**
	 * These are fully qualified class names held as strings, so they must follow any package or
	 * class rename.
	 */
	public static final String DC_FOS_SERVER_SETTINGS_SERVICE = "com.me.ems.onpremise.server.api.v1.service.FosServerSettingsService";
    public static final String SS_FOS_SERVER_SETTINGS_SERVICE = "com.me.ems.onpremise.server.summaryserver.summary.api.v1.service.SSFosServerSettingsService";
    public static final String PS_FOS_SERVER_SETTINGS_SERVICE = "com.me.ems.onpremise.server.summaryserver.probe.api.v1.service.PSFosServerSettingsService";
	
    
}
