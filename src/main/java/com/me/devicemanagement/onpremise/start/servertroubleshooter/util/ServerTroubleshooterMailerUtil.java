package com.me.devicemanagement.onpremise.start.servertroubleshooter.util;

import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.mailmanager.MailDetails;

import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Mails the server's troubleshooting notices (such as a damaged database) to its administrators, through the
 * server's mail settings.
 */
public class ServerTroubleshooterMailerUtil {

    private static final Logger LOGGER = Logger.getLogger("ServerTroubleshooter");

    /** Mails the notice (HTML body) to every administrator with a mail address; nothing when there is none. */
    public static void sendMail(String bodyContent, String subject) throws Exception {
        List<String> adminEmails = DMUserHandler.getAdminUsersEmails();
        if (adminEmails.isEmpty()) {
            LOGGER.log(Level.INFO, "No administrator has a mail address; the notice \"{0}\" is not mailed", subject);
            return;
        }
        Hashtable<String, String> sender = ApiFactoryProvider.getMailSettingAPI().getMailSenderDetails();
        MailDetails mailDetails = new MailDetails(sender.get("mail.fromAddress"), String.join(",", adminEmails));
        mailDetails.senderDisplayName = sender.get("mail.fromName");
        mailDetails.subject = subject;
        mailDetails.bodyContent = bodyContent;
        ApiFactoryProvider.getMailSettingAPI().sendMail(mailDetails);
        LOGGER.log(Level.INFO, "Notice \"{0}\" mailed to the administrators", subject);
    }

    private ServerTroubleshooterMailerUtil() {
    }
}
