/*
 * Returns the implementation of each integration service interface for the running deployment. The
 * four no-argument static getters ask ImplementationFactory to choose among names from
 * IntegrationFactoryConstants, passing the standalone name first, fourth and fifth, with the probe
 * and summary names second and third. The appName getter and getMICSIntegrationServiceImpl instead
 * fetch an instance through ApiFactoryProvider and cache it in a static field.
 */
package com.me.dc.integration.factory;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.ems.framework.server.factory.ImplementationFactory;

import java.util.logging.Logger;

public class IntegrationFactoryProvider {

    private static final Logger logger = Logger.getLogger("SDPIntegrationLog");
    private static SDPIntegDBUtilInterface sdpIntegDBUtilInterface = null;
    private static HelpDeskSettingsServiceInterface helpDeskSettingsServiceInterface = null;
    private static IntegrationServiceInterface integrationServiceInterface = null;
    private static SDPIntegrationServiceInterface sdpIntegrationServiceInterface = null;
    private static IntegrationServiceInterface cwManageIntegrationService = null;
    private static IntegrationServiceInterface micsIntegrationService = null;

    public static SDPIntegDBUtilInterface getSDPIntegrationDBUtilImpl() {
        // The cast throws ClassCastException if the chosen class does not implement
        // SDPIntegDBUtilInterface; the same holds for the other three getters and their
        // interfaces.
        return (SDPIntegDBUtilInterface) ImplementationFactory.getImplementationClass(IntegrationFactoryConstants.STANDALONE_SDP_INTEGRATION_DB_UTIL_IMPL, IntegrationFactoryConstants.PROBE_SDP_INTEGRATION_DB_UTIL_IMPL, IntegrationFactoryConstants.SUMMARY_SDP_INTEGRATION_DB_UTIL_IMPL, IntegrationFactoryConstants.STANDALONE_SDP_INTEGRATION_DB_UTIL_IMPL, IntegrationFactoryConstants.STANDALONE_SDP_INTEGRATION_DB_UTIL_IMPL);
    }

    public static HelpDeskSettingsServiceInterface getHelpDeskServiceImpl() {
        return (HelpDeskSettingsServiceInterface) ImplementationFactory.getImplementationClass(IntegrationFactoryConstants.STANDALONE_HELPDESK_SETTINGS_SERVICE, IntegrationFactoryConstants.PROBE_HELPDESK_SETTINGS_SERVICE, IntegrationFactoryConstants.SUMMARY_HELPDESK_SETTINGS_SERVICE, IntegrationFactoryConstants.STANDALONE_HELPDESK_SETTINGS_SERVICE, IntegrationFactoryConstants.STANDALONE_HELPDESK_SETTINGS_SERVICE);
    }

    public static IntegrationServiceInterface getIntegrationServiceImpl() {
        return (IntegrationServiceInterface) ImplementationFactory.getImplementationClass(IntegrationFactoryConstants.STANDALONE_INTEGRATION_SERVICE, IntegrationFactoryConstants.PROBE_INTEGRATION_SERVICE, IntegrationFactoryConstants.SUMMARY_INTEGRATION_SERVICE, IntegrationFactoryConstants.STANDALONE_INTEGRATION_SERVICE, IntegrationFactoryConstants.STANDALONE_INTEGRATION_SERVICE);
    }

    public static SDPIntegrationServiceInterface getSDPIntegrationServiceImpl() {
        return (SDPIntegrationServiceInterface) ImplementationFactory.getImplementationClass(IntegrationFactoryConstants.STANDALONE_SDP_INTEGRATION_SERVICE, IntegrationFactoryConstants.PROBE_SDP_INTEGRATION_SERVICE, IntegrationFactoryConstants.SUMMARY_SDP_INTEGRATION_SERVICE, IntegrationFactoryConstants.STANDALONE_SDP_INTEGRATION_SERVICE, IntegrationFactoryConstants.STANDALONE_SDP_INTEGRATION_SERVICE);
    }
    
    public static IntegrationServiceInterface getIntegrationServiceImpl(String appName) {
        // Switching on a null String throws NullPointerException. Any appName other than
        // "connectwiseManage" returns null, so callers must check the result.
        switch(appName) {
            case "connectwiseManage" :
                // Only a non-null lookup result stays cached; if the lookup returns null, the next
                // call tries again.
                if(cwManageIntegrationService == null) {
                    cwManageIntegrationService = (IntegrationServiceInterface) ApiFactoryProvider.getImplClassInstance(IntegrationFactoryConstants.CW_MANAGE_SERVICE_CLASS);
                }
                return cwManageIntegrationService;
            default :
                return null;
        }
    }
    
    /**
     * Unlike the other getters this is an instance method, so callers need an
     * IntegrationFactoryProvider object, yet its cache field is static and shared by every
     * instance.
     */
    public IntegrationServiceInterface getMICSIntegrationServiceImpl() {
        if(micsIntegrationService == null) {
            micsIntegrationService = (IntegrationServiceInterface) ApiFactoryProvider.getImplClassInstance(IntegrationFactoryConstants.MICS_SERVICE_CLASS);
        }
        return micsIntegrationService;
        
    }
}
