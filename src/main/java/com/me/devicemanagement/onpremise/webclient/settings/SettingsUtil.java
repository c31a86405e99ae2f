package com.me.devicemanagement.onpremise.webclient.settings;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.me.dc.server.core.NATSettingsUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.onpremise.server.settings.nat.NATHandler;
import com.me.devicemanagement.onpremise.server.util.SyMUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Checks of the on-premise server's settings pages.
 */
public class SettingsUtil {

    /** Whether the number can be a port the server is reached on (NATSettingsUtil's rule). */
    public static boolean checkPortNoValidity(long portNo) {
        return NATSettingsUtil.checkPortNoValidity(portNo);
    }

    /** Whether a NAT address is saved. */
    public static boolean isNATConfigured() {
        Object address = NATHandler.getNATConfigurationProperties().get("NAT_ADDRESS");
        return address != null && !address.toString().trim().isEmpty();
    }

    private static final Logger LOGGER = Logger.getLogger("MailLogger");

    /** The keys of the mail server form with their names in conf/mail.conf, which the MailSettingAPI reads. */
    private static final String[][] SMTP_KEYS = {
            {"smtpHost", "mail.smtp.host"}, {"smtpPort", "mail.smtp.port"}, {"needAuthentication", "mail.smtp.auth"},
            {"smtpUserName", "mail.smtp.user"}, {"smtpPassword", "mail.smtp.password"}, {"senderAddress", "mail.fromAddress"},
            {"senderName", "mail.fromName"}, {"tlsEnabled", "mail.smtp.starttls.enable"}, {"smtpsEnabled", "mail.smtp.ssl.enable"}};

    /**
     * Keeps the mail server the form gives (smtpHost, smtpPort, needAuthentication with smtpUserName and
     * smtpPassword, senderAddress, senderName, tlsEnabled, smtpsEnabled) as the server's mail settings,
     * conf/mail.conf under the server home; the saved footer stays.
     */
    public static void saveSmtpConfig(Properties smtpProps) throws IOException {
        Properties saved = ApiFactoryProvider.getMailSettingAPI().getMailServerDetailsProps();
        Properties props = new Properties();
        for (String[] key : SMTP_KEYS) {
            Object value = smtpProps.get(key[0]);
            if (value != null) {
                props.setProperty(key[1], value.toString().trim());
            }
        }
        if (saved.getProperty("mail.footer") != null) {
            props.setProperty("mail.footer", saved.getProperty("mail.footer"));
        }
        File file = new File(System.getProperty("server.home", "home"), "conf" + File.separator + "mail.conf");
        try (OutputStream out = new FileOutputStream(file)) {
            props.store(out, null);
        }
        LOGGER.log(Level.INFO, "Mail server settings saved: host {0}", props.getProperty("mail.smtp.host"));
    }

    /** The mail server rows of SmtpConfiguration (empty when no mail server is configured). */
    public static DataObject getSmtpDO() throws SyMException {
        try {
            return SyMUtil.getPersistence().get("SmtpConfiguration", (Criteria) null);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to read the mail server configuration", ex);
            throw new SyMException(1001, ex);
        }
    }
}
