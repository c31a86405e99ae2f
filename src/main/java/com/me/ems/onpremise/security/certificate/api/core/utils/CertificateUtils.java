package com.me.ems.onpremise.security.certificate.api.core.utils;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.ems.framework.securitysettings.api.core.SecuritySettingsConstants;

import java.security.cert.X509Certificate;
import java.util.Base64;

/**
 * Certificates of the server's trusted communication.
 */
public class CertificateUtils {

    /** The certificate's DER encoding in Base64. */
    public static String getBase64EncodedValueFromCert(X509Certificate certificate) throws Exception {
        return Base64.getEncoder().encodeToString(certificate.getEncoded());
    }

    /** Stops the schedule that turns trusted communication on some days after an upgrade. */
    public static void disableTCAfterUpgradeScheduler() {
        ApiFactoryProvider.getSchedulerAPI().setSchedulerState(false, SecuritySettingsConstants.ENABLE_TC_AFTER_UPGRADE_SCHEDULER);
    }

    /** Stops the schedule that finishes a certificate distribution (import and/or trusted communication). */
    public static void disableCertificateDistributionScheduler() {
        ApiFactoryProvider.getSchedulerAPI().setSchedulerState(false, SecuritySettingsConstants.CERTIFICATE_DISTRIBUTION_SCHEDULER);
    }

    /** Stops the schedule of the certificate distribution reminder. */
    public static void disableDistribuiteNotificationTask() {
        ApiFactoryProvider.getSchedulerAPI().setSchedulerState(false, SecuritySettingsConstants.DISTRIBUTION_NOTIFICATION_SCHEDULER);
    }
}
