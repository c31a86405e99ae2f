/*
 * Holds the fully qualified class names that IntegrationFactoryProvider passes to
 * ImplementationFactory. There is one name per deployment variant (standalone, probe and summary)
 * for each of four services. It also holds two keys that the provider passes to ApiFactoryProvider
 * for the CW_MANAGE and MICS services.
 */
package com.me.dc.integration.factory;

public class IntegrationFactoryConstants {

    /**
     * Class names are plain strings, so the compiler does not check them; renaming a named class
     * requires updating its string here.
     */
    public static final String PROBE_SDP_INTEGRATION_DB_UTIL_IMPL = "com.me.dc.integration.summaryserver.probe.core.ProbeSDPIntegrationDBUtil";
    public static final String SUMMARY_SDP_INTEGRATION_DB_UTIL_IMPL = "com.me.dc.integration.summaryserver.summary.core.SummarySDPIntegrationDBUtil";
    public static final String STANDALONE_SDP_INTEGRATION_DB_UTIL_IMPL = "com.me.dc.integration.standalone.core.SDPIntegrationDBUtil";
    
    public static final String PROBE_HELPDESK_SETTINGS_SERVICE = "com.me.dc.integration.summaryserver.probe.api.v1.service.ProbeHelpDeskSettingsService";
    public static final String SUMMARY_HELPDESK_SETTINGS_SERVICE = "com.me.dc.integration.summaryserver.summary.api.v1.service.SummaryHelpDeskSettingsService";
    public static final String STANDALONE_HELPDESK_SETTINGS_SERVICE = "com.me.dc.integration.api.v1.service.HelpDeskSettingsService";
    
    public static final String PROBE_INTEGRATION_SERVICE = "com.me.dc.integration.summaryserver.probe.api.v1.service.ProbeIntegrationService";
    public static final String SUMMARY_INTEGRATION_SERVICE = "com.me.dc.integration.summaryserver.summary.api.v1.service.SummaryIntegrationService";
    public static final String STANDALONE_INTEGRATION_SERVICE = "com.me.dc.integration.api.v1.service.IntegrationService";
    
    public static final String PROBE_SDP_INTEGRATION_SERVICE = "com.me.dc.integration.summaryserver.probe.api.v1.service.ProbeSDPIntegrationService";
    public static final String SUMMARY_SDP_INTEGRATION_SERVICE = "com.me.dc.integration.summaryserver.summary.api.v1.service.SummarySDPIntegrationService";
    public static final String STANDALONE_SDP_INTEGRATION_SERVICE = "com.me.dc.integration.api.v1.service.SDPIntegrationService";
    
    /**
     * These two values are lookup keys rather than class names; the provider passes them to
     * ApiFactoryProvider.getImplClassInstance.
     */
    public static final String CW_MANAGE_SERVICE_CLASS = "CW_MANAGE_SERVICE_CLASS";
    public static final String MICS_SERVICE_CLASS = "MICS_SERVICE_CLASS";

}
