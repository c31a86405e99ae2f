/*
 * Hands out the SDP request handler, the integration util, the software-request DB util and the
 * software-request util. Each is resolved through the inherited getImplClassInstance using its
 * FactoryConstants key, then cached in a static field. The on-premise request handler and status
 * util reach the DB util through here rather than constructing it.
 */
package com.me.integration.factory;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.integration.common.UEMSIntegrationUtil;
import com.me.integration.sdp.software.SDPRequestHandler;
import com.me.integration.sdp.software.SDPSoftwareReqDBUtil;
import com.me.integration.sdp.software.SDPSoftwareReqUtil;

/**
 * This file contains reference to all the variables that holds the reference to
 * the implementation class objects
 */
public class IntegrationAPIFactoryProvider extends ApiFactoryProvider {

    /**
     * Null until the matching getter's first call; after that the getter returns this same
     * instance, so each implementation is resolved once per class load.
     */
    private static SDPRequestHandler sdpRequestHandler = null;
    private static UEMSIntegrationUtil integrationUtil = null;
    private static SDPSoftwareReqDBUtil integrationDbUtil = null;
    private static SDPSoftwareReqUtil sdpUtil = null;

    public static final SDPRequestHandler getSDPRequestHandler() {
        if(sdpRequestHandler == null) {
            sdpRequestHandler = (SDPRequestHandler) getImplClassInstance(FactoryConstants.SDP_REQ_HANDLER);
        }
        return sdpRequestHandler;
    }
    
    public static final UEMSIntegrationUtil getIntegrationUtil() {
        if(integrationUtil == null) {
            integrationUtil = (UEMSIntegrationUtil) getImplClassInstance(FactoryConstants.INTEGRATION_UTIL_IMPL);
        }
        return integrationUtil;
    }

    public static final SDPSoftwareReqDBUtil getSDPSoftwareReqDBUtil() {
        if(integrationDbUtil == null) {
            integrationDbUtil = (SDPSoftwareReqDBUtil) getImplClassInstance(FactoryConstants.SDP_SW_REQ_DB_UTIL_IMPL);
        }
        return integrationDbUtil;
    }

	public static final SDPSoftwareReqUtil getSDPSoftwareReqUtil() {
        if (sdpUtil == null) {
            sdpUtil = (SDPSoftwareReqUtil) getImplClassInstance(FactoryConstants.SDP_SW_REQ_UTIL_IMPL);
        }
        return sdpUtil;
    }
}
