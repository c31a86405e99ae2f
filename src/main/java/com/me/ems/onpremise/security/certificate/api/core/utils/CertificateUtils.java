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

    /** The security parameters that hold the queued certificate and what is to be done with it. */
    private static final String[] QUEUED_CERTIFICATE_PARAMS = {CertificateConstants.SCHEDULED_CERTIFICATE_OBJECT,
            CertificateConstants.SCHEDULED_INTERMEDIATE_CERTIFICATE, CertificateConstants.SCHEDULED_ROOT_CERTIFICATE,
            CertificateConstants.SCHEDULED_KEY_OBJECT, CertificateConstants.SCHEDULED_CERTIFICATE_DISTRIBUTE_TIME,
            CertificateConstants.SCHEDULED_CERTIFICATE_USER_PROPERTIES, CertificateConstants.POST_DISTRIBUTION_PROCESS};

    /** The certificates in the file: PEM (one or more) or DER. */
    public static List<X509Certificate> parseCertificates(byte[] content) throws Exception {
        List<X509Certificate> certificates = new ArrayList<>();
        for (java.security.cert.Certificate certificate : CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(content))) {
            certificates.add((X509Certificate) certificate);
        }
        return certificates;
    }

    /** The private key in the PEM text (PKCS#1 or PKCS#8). */
    public static java.security.PrivateKey parsePrivateKey(byte[] content) throws Exception {
        try (org.bouncycastle.openssl.PEMParser parser = new org.bouncycastle.openssl.PEMParser(
                new java.io.InputStreamReader(new ByteArrayInputStream(content), java.nio.charset.StandardCharsets.US_ASCII))) {
            Object pem = parser.readObject();
            org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter converter = new org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter();
            if (pem instanceof org.bouncycastle.openssl.PEMKeyPair) {
                return converter.getKeyPair((org.bouncycastle.openssl.PEMKeyPair) pem).getPrivate();
            }
            if (pem instanceof org.bouncycastle.asn1.pkcs.PrivateKeyInfo) {
                return converter.getPrivateKey((org.bouncycastle.asn1.pkcs.PrivateKeyInfo) pem);
            }
            throw new IllegalArgumentException("The file holds no private key");
        }
    }

    /**
     * Orders the certificates as a chain for the key: the server certificate is the one the key belongs to, a
     * self-signed one is the root CA, the others are intermediates in the order given. Null when none belongs to
     * the key.
     */
    public static CertificateChainObject getCertificateChain(List<X509Certificate> certificates, java.security.PrivateKey privateKey) {
        X509Certificate serverCertificate = null;
        X509Certificate rootCertificate = null;
        List<X509Certificate> intermediates = new ArrayList<>();
        for (X509Certificate certificate : certificates) {
            if (serverCertificate == null && com.me.devicemanagement.framework.server.certificate.CertificateUtils.isValidCertificateAndPrivateKey(certificate, privateKey)) {
                serverCertificate = certificate;
            } else if (Boolean.TRUE.equals(com.me.devicemanagement.framework.server.certificate.CertificateUtils.isCertificateSelfSigned(certificate))) {
                rootCertificate = certificate;
            } else {
                intermediates.add(certificate);
            }
        }
        return serverCertificate == null ? null : new CertificateChainObject(serverCertificate, intermediates, rootCertificate);
    }

    private static String toPem(String type, byte[] encoded) {
        return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(encoded) + "\n-----END " + type + "-----\n";
    }

    /**
     * Makes the chain the web server's certificate (files server.crt, server.key, intermediate.crt and ServerCA.crt
     * under conf of the server home, named in the web server settings as SSLCertificateUtil reads them) and marks
     * it a third-party certificate (certificate.type 2). The web server serves it once it restarts.
     */
    public static void installServerCertificate(CertificateChainObject chain, java.security.PrivateKey privateKey) throws Exception {
        java.io.File conf = new java.io.File(System.getProperty("server.home", "home"), "conf");
        conf.mkdirs();
        java.util.Properties settings = new java.util.Properties();
        java.nio.file.Files.writeString(new java.io.File(conf, "server.crt").toPath(), toPem("CERTIFICATE", chain.getServerCertificate().getEncoded()));
        java.nio.file.Files.writeString(new java.io.File(conf, "server.key").toPath(), toPem("PRIVATE KEY", privateKey.getEncoded()));
        settings.setProperty(CertificateConstants.SERVERCRTLOC, "conf/server.crt");
        settings.setProperty(CertificateConstants.SERVERKEYLOC, "conf/server.key");
        StringBuilder intermediates = new StringBuilder();
        for (X509Certificate intermediate : chain.getIntermediateCertificates()) {
            intermediates.append(toPem("CERTIFICATE", intermediate.getEncoded()));
        }
        java.io.File intermediateFile = new java.io.File(conf, "intermediate.crt");
        if (intermediates.length() > 0) {
            java.nio.file.Files.writeString(intermediateFile.toPath(), intermediates);
        } else {
            java.nio.file.Files.deleteIfExists(intermediateFile.toPath());
        }
        settings.setProperty(CertificateConstants.INTERMEDIATECRT, intermediates.length() > 0 ? "conf/intermediate.crt" : "");
        if (chain.getRootCACertificate() != null) {
            java.nio.file.Files.writeString(new java.io.File(conf, "ServerCA.crt").toPath(), toPem("CERTIFICATE", chain.getRootCACertificate().getEncoded()));
            settings.setProperty(CertificateConstants.ROOTCRT, "conf/ServerCA.crt");
        } else {
            java.nio.file.Files.deleteIfExists(new java.io.File(conf, "ServerCA.crt").toPath());
            settings.setProperty(CertificateConstants.ROOTCRT, "");
        }
        settings.setProperty("certificate.type", "2");
        com.me.devicemanagement.onpremise.start.StartupUtil.storeProperties(settings, new java.io.File(conf, "websettings.conf").getPath(), null);
        java.util.logging.Logger.getLogger("ImportCertificateLogger").log(java.util.logging.Level.INFO, "Installed the server certificate {0}",
                chain.getServerCertificate().getSubjectX500Principal().getName());
    }

    /**
     * The details of a certificate: its subject, issuer, alternative host names, validity dates (ms), days to
     * expiry, serial number and SHA-1 thumbprint.
     */
    public static java.util.Map<String, Object> getCertificateDetails(X509Certificate certificate) throws Exception {
        java.util.Map<String, Object> details = new java.util.LinkedHashMap<>();
        com.me.devicemanagement.framework.server.certificate.SSLCertificateUtil sslUtil = com.me.devicemanagement.framework.server.certificate.SSLCertificateUtil.getInstance();
        details.put("subject", certificate.getSubjectX500Principal().getName());
        details.putAll(sslUtil.getCertificateIssuerDetails(certificate));
        List<String> hostNames = new ArrayList<>();
        if (certificate.getSubjectAlternativeNames() != null) {
            for (List<?> entry : certificate.getSubjectAlternativeNames()) {
                // 2 is a DNS name, 7 an IP address
                if ((Integer) entry.get(0) == 2 || (Integer) entry.get(0) == 7) {
                    hostNames.add(entry.get(1).toString());
                }
            }
        }
        details.put("hostNames", hostNames);
        details.put("validFrom", certificate.getNotBefore().getTime());
        details.put("validTo", certificate.getNotAfter().getTime());
        details.put("daysToExpiry", java.util.concurrent.TimeUnit.MILLISECONDS.toDays(certificate.getNotAfter().getTime() - System.currentTimeMillis()));
        details.put("serialNumber", certificate.getSerialNumber().toString(16));
        details.put("thumbprint", com.me.devicemanagement.framework.server.certificate.CertificateUtils.getCertificateFingerPrint(certificate));
        return details;
    }

    /** Forgets the queued certificate, its key and the action to follow its distribution. */
    public static void clearQueuedCertificate() {
        SecurityUtil.deleteSecurityParameters(QUEUED_CERTIFICATE_PARAMS);
    }

    /**
     * Installs the queued server certificate with its queued key (SCHEDULED_KEY_OBJECT, the PKCS#8 encoding in
     * Base64) and forgets the queue. userName is who asked for it; null when the distribution task does it.
     * Fails when no certificate or no key is queued, or the key does not belong to the certificate.
     */
    public static void importEnterpriseCert(String userName) throws Exception {
        CertificateChainObject chain = getCertificateChainObjectFromDB();
        String key = SecurityUtil.getSecurityParameter(CertificateConstants.SCHEDULED_KEY_OBJECT);
        if (chain == null || key == null || key.trim().isEmpty()) {
            throw new IllegalStateException("No certificate is queued for installation");
        }
        java.security.PrivateKey privateKey = java.security.KeyFactory.getInstance(chain.getServerCertificate().getPublicKey().getAlgorithm())
                .generatePrivate(new java.security.spec.PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(key.trim())));
        if (!com.me.devicemanagement.framework.server.certificate.CertificateUtils.isValidCertificateAndPrivateKey(chain.getServerCertificate(), privateKey)) {
            throw new IllegalStateException("The queued key does not belong to the queued certificate");
        }
        installServerCertificate(chain, privateKey);
        clearQueuedCertificate();
        java.util.logging.Logger.getLogger("ImportCertificateLogger").log(java.util.logging.Level.INFO, "Queued certificate installed by {0}",
                userName == null ? "the distribution task" : userName);
    }

    /** The server certificate's type as the server settings keep it (websettings.conf certificate.type), as text. */
    public static String getCertificateType() {
        return String.valueOf(ApiFactoryProvider.getServerSettingsAPI().getCertificateType());
    }
}
