/*
 * Reports whether SMS settings are configured and how many SMS credits remain, both read from the
 * SMSAPI that MDMApiFactoryProvider returns; the request context is not used.
 */
package com.me.mdm.server.enrollment.api.service;

import com.me.devicemanagement.framework.server.alerts.sms.SMSAPI;
import com.me.mdm.server.enrollment.api.model.MDMSmsModel;
import com.me.mdm.server.factory.MDMApiFactoryProvider;

import javax.ws.rs.container.ContainerRequestContext;

public class MDMSmsService {
    public MDMSmsModel getSmsProps(ContainerRequestContext requestContext) throws Exception {
        MDMSmsModel smsModel = new MDMSmsModel();
        SMSAPI smsAPI = MDMApiFactoryProvider.getSMSAPI();
        smsModel.setIsSMSSettingsConfigured(smsAPI.isSMSSettingsConfigured());
        smsModel.setSmsCreditsRemaining(smsAPI.getRemainingCredits());
        return smsModel;
    }
}
