package com.me.mdm.server.sms;

import com.me.devicemanagement.framework.server.alerts.sms.SMSAPI;
import com.me.emsalerts.sms.core.CustomSMSProvider;

/**
 * The SMS sending of MDM (MDM_SMS_API_CLASS): the server's own SMS gateway (CustomSMSSettings). The message
 * credits of the maker's paid SMS service cannot be had here; as a billing service it answers unpaid, so no
 * credits are left.
 */
public class MDMSMSAPIImpl implements SMSAPI {

    @Override
    public boolean isSMSSettingsConfigured() {
        return new CustomSMSProvider().isSMSSettingsConfigured();
    }

    @Override
    public int getRemainingCredits() {
        return 0;
    }
}
