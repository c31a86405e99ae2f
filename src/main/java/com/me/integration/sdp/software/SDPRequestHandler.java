package com.me.integration.sdp.software;

import com.me.integration.common.logger.UEMSIntegLoggerConstants;
import com.me.integration.common.logger.UEMSIntegrationLoggerUtil;

import java.util.Map;
import java.util.Properties;

/**
 * Sends software prohibit requests to SDP for a customer.
 */
public interface SDPRequestHandler {

    /**
     * Interface fields are implicitly static and final, so every implementation shares this one
     * logger.
     */
    UEMSIntegrationLoggerUtil sdpProhibitLogger = UEMSIntegrationLoggerUtil.getSDPLogger(UEMSIntegLoggerConstants.SDP_PROHIBITSW);

    /**
     * Sends the request for prohibiting the software
     * @param requestData
     * @param customerId
     */
    Map sendProhibitSoftwareRequest(final Map requestData, final Properties customerId);
}
