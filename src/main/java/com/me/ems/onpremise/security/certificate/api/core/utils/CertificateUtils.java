package com.me.ems.onpremise.security.certificate.api.core.utils;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SecurityUtil;
import com.me.ems.framework.securitysettings.api.core.SecuritySettingsConstants;
import com.me.ems.onpremise.security.certificate.api.constants.CertificateConstants;
import com.me.ems.onpremise.security.certificate.api.model.CertificateChainObject;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Certificates of the server's trusted communication.
 */
public class CertificateUtils {

    /** The certificate's DER encoding in Base64. */
    public static String getBase64EncodedValueFromCert(X509Certificate certificate) throws Exception {
        return Base64.getEncoder().encodeToString(certificate.getEncoded());
    }

    /**
     * The server certificate chain queued (scheduled) for installation, kept as security parameters: the server
     * certificate in SCHEDULED_CERTIFICATE_OBJECT, the intermediate certificates in SCHEDULED_INTERMEDIATE_CERTIFICATE
     * (comma separated, in order) and the root CA certificate in SCHEDULED_ROOT_CERTIFICATE, each the certificate's DER
     * encoding in Base64 (as getBase64EncodedValueFromCert gives it). Null when no server certificate is queued.
     */
    public static CertificateChainObject getCertificateChainObjectFromDB() throws Exception {
        String serverCertificate = SecurityUtil.getSecurityParameter(CertificateConstants.SCHEDULED_CERTIFICATE_OBJECT);
        if (serverCertificate == null || serverCertificate.trim().isEmpty()) {
            return null;
        }
        List<X509Certificate> intermediateCertificates = new ArrayList<>();
        String intermediates = SecurityUtil.getSecurityParameter(CertificateConstants.SCHEDULED_INTERMEDIATE_CERTIFICATE);
        if (intermediates != null) {
            for (String intermediate : intermediates.split(",")) {
                if (!intermediate.trim().isEmpty()) {
                    intermediateCertificates.add(getCertFromBase64EncodedValue(intermediate));
                }
            }
        }
        String rootCertificate = SecurityUtil.getSecurityParameter(CertificateConstants.SCHEDULED_ROOT_CERTIFICATE);
        return new CertificateChainObject(getCertFromBase64EncodedValue(serverCertificate), intermediateCertificates,
                rootCertificate == null || rootCertificate.trim().isEmpty() ? null : getCertFromBase64EncodedValue(rootCertificate));
    }

    private static X509Certificate getCertFromBase64EncodedValue(String encodedValue) throws Exception {
        byte[] encoded = Base64.getMimeDecoder().decode(encodedValue.trim());
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(encoded));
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

    /**
     * Reminds the administrators by mail that a server certificate is queued for distribution and when it will be
     * put in place (SCHEDULED_CERTIFICATE_DISTRIBUTE_TIME, ms). Nothing is sent when no certificate is queued or no
     * administrator has a mail address.
     */
    public static void sendDistributionReminderMail() throws Exception {
        if (getCertificateChainObjectFromDB() == null) {
            java.util.logging.Logger.getLogger("ImportCertificateLogger").log(java.util.logging.Level.INFO, "No certificate is queued for distribution; no reminder sent");
            return;
        }
        java.util.List<String> adminEmails = com.me.devicemanagement.framework.server.authentication.DMUserHandler.getAdminUsersEmails();
        if (adminEmails.isEmpty()) {
            java.util.logging.Logger.getLogger("ImportCertificateLogger").log(java.util.logging.Level.INFO, "No administrator has a mail address; no reminder sent");
            return;
        }
        String distributeTime = SecurityUtil.getSecurityParameter(CertificateConstants.SCHEDULED_CERTIFICATE_DISTRIBUTE_TIME);
        String when = distributeTime == null ? "-" : new java.util.Date(Long.parseLong(distributeTime.trim())).toString();
        java.util.Hashtable<String, String> sender = ApiFactoryProvider.getMailSettingAPI().getMailSenderDetails();
        com.me.devicemanagement.framework.server.mailmanager.MailDetails mailDetails = new com.me.devicemanagement.framework.server.mailmanager.MailDetails(
                sender.get("mail.fromAddress"), String.join(",", adminEmails));
        mailDetails.senderDisplayName = sender.get("mail.fromName");
        mailDetails.subject = com.adventnet.i18n.I18N.getMsg("ems.security.certificate.distribution_reminder_subject");
        mailDetails.bodyContent = com.adventnet.i18n.I18N.getMsg("ems.security.certificate.distribution_reminder_body", when);
        ApiFactoryProvider.getMailSettingAPI().sendMail(mailDetails);
    }
}
