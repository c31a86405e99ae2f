/*
 * Decides whether the RTCP push path may be used and supplies its processor. Both the
 * RtcpPnsIntegrationEnabled feature flag and an existing integration are required.
 */
package com.me.mdm.onpremise.api.rtcp.pns;

import com.me.ems.onpremise.server.api.v1.service.PNSIntegrationService;
import com.me.mdm.server.notification.pushnotification.AppNotificationProcessor;
import com.me.mdm.server.notification.pushnotification.PNSService;
import com.me.mdm.server.util.MDMFeatureParamsHandler;

public class PNSServiceOPImpl extends PNSService {
    @Override
    public boolean isServiceAllowed() {
        return MDMFeatureParamsHandler.getInstance().isFeatureEnabled("RtcpPnsIntegrationEnabled") && PNSIntegrationService.isIntegrated();
    }

    @Override
    public AppNotificationProcessor getProcessor() {
        // A new processor for each call keeps each message's payload fields separate.
        return new IOSPushNotificationProcessor();
    }
}
