/*
 * Every public method reads mail.conf again, so changes to that file apply from the next call
 * without a restart. sendMail builds one multipart message (an HTML body, then one part per
 * attachment) and reports the outcome in a JSON answer instead of throwing. addToMailQueue hands
 * sendMail to one shared background thread, so queued mails go out one at a time in the order
 * their delays end, and their failures are only logged.
 */
package com.me.devicemanagement.framework.server.api;

import com.me.devicemanagement.framework.server.mailmanager.MailDetails;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.json.JSONObject;

/**
 * MailSettingAPI over SMTP with the settings of conf/mail.conf under the server home: mail.smtp.host,
 * mail.smtp.port, mail.smtp.auth with mail.smtp.user and mail.smtp.password, mail.fromAddress, mail.fromName and
 * mail.footer. Without a host the mail server is not configured and no mail is sent.
 */
public class MailSettingImpl implements MailSettingAPI {

    private static final Logger LOGGER = Logger.getLogger("MailLogger");

    /**
     * A single thread sends queued mails one after another; being a daemon it does not keep the
     * JVM alive, so mails still waiting at exit are not sent.
     */
    private static final ScheduledExecutorService MAIL_QUEUE = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "MailQueue");
        thread.setDaemon(true);
        return thread;
    });

    @Override
    public Properties getMailServerDetailsProps() {
        Properties props = new Properties();
        // The home comes from the server.home system property, else a relative "home" resolved
        // against the working directory; a missing file gives empty settings, which read as
        // unconfigured.
        File file = new File(System.getProperty("server.home", "home"), "conf" + File.separator + "mail.conf");
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            } catch (IOException ex) {
                // A read error is logged rather than thrown, so callers still get a Properties
                // object.
                LOGGER.log(Level.WARNING, "Unable to read " + file, ex);
            }
        }
        return props;
    }

    @Override
    public boolean isMailServerConfigured() {
        String host = getMailServerDetailsProps().getProperty("mail.smtp.host");
        // A host of only spaces counts as not configured.
        return host != null && !host.trim().isEmpty();
    }

    @Override
    public Hashtable<String, String> getMailSenderDetails() {
        Properties props = getMailServerDetailsProps();
        Hashtable<String, String> sender = new Hashtable<>();
        // Only keys present in the file are put, since a Hashtable rejects null values.
        if (props.getProperty("mail.fromAddress") != null) {
            sender.put("mail.fromAddress", props.getProperty("mail.fromAddress"));
        }
        if (props.getProperty("mail.fromName") != null) {
            sender.put("mail.fromName", props.getProperty("mail.fromName"));
        }
        return sender;
    }

    /**
     * Sends the mail now. The answer holds Status (true once the mail server took it) and, when not sent, Error.
     */
    @Override
    public JSONObject sendMail(MailDetails mailDetails) {
        JSONObject result = new JSONObject();
        Properties props = getMailServerDetailsProps();
        // This is checked before the recipient, so an unconfigured server is the error reported
        // even for a mail with no recipient.
        if (!isMailServerConfigured()) {
            return result.put("Status", false).put("Error", "The mail server is not configured");
        }
        if (mailDetails.toAddress == null || mailDetails.toAddress.trim().isEmpty()) {
            return result.put("Status", false).put("Error", "The mail has no recipient");
        }
        try {
            // The session gets every key of mail.conf, so any javax.mail setting placed there
            // applies. User and password are asked for only when mail.smtp.auth is "true", in any
            // letter case.
            Session session = "true".equalsIgnoreCase(props.getProperty("mail.smtp.auth"))
                    ? Session.getInstance(props, new Authenticator() {
                        @Override
                        protected PasswordAuthentication getPasswordAuthentication() {
                            return new PasswordAuthentication(props.getProperty("mail.smtp.user"), props.getProperty("mail.smtp.password"));
                        }
                    })
                    : Session.getInstance(props);
            MimeMessage message = new MimeMessage(session);
            // A sender given in the details wins over the configured one; with neither, nothing is
            // sent.
            String from = mailDetails.fromAddress != null ? mailDetails.fromAddress : props.getProperty("mail.fromAddress");
            if (from == null) {
                return result.put("Status", false).put("Error", "The mail has no sender address");
            }
            String fromName = mailDetails.senderDisplayName != null ? mailDetails.senderDisplayName : props.getProperty("mail.fromName");
            // The constructor that takes a display name can throw UnsupportedEncodingException, an
            // IOException, which the catch below turns into a failed answer.
            message.setFrom(fromName == null ? new InternetAddress(from) : new InternetAddress(from, fromName, "UTF-8"));
            // parse accepts a comma-separated list; a malformed address throws AddressException, a
            // MessagingException.
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(mailDetails.toAddress));
            if (mailDetails.ccAddress != null && !mailDetails.ccAddress.trim().isEmpty()) {
                message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(mailDetails.ccAddress));
            }
            message.setSubject(mailDetails.subject, "UTF-8");
            message.setSentDate(new Date());
            Multipart parts = new MimeMultipart();
            MimeBodyPart body = new MimeBodyPart();
            // The body is always sent as UTF-8 HTML; a null body becomes an empty one.
            body.setContent(mailDetails.bodyContent == null ? "" : mailDetails.bodyContent, "text/html; charset=UTF-8");
            parts.addBodyPart(body);
            if (mailDetails.attachment != null) {
                for (String path : mailDetails.attachment) {
                    MimeBodyPart file = new MimeBodyPart();
                    // The file is read only when the message is written out during Transport.send,
                    // not here.
                    file.setDataHandler(new DataHandler(new FileDataSource(path)));
                    file.setFileName(new File(path).getName());
                    parts.addBodyPart(file);
                }
            }
            message.setContent(parts);
            Transport.send(message);
            return result.put("Status", true);
        } catch (MessagingException | IOException ex) {
            LOGGER.log(Level.WARNING, "Unable to send the mail " + mailDetails.subject, ex);
            // JSONObject.put with a null value adds no key, so an exception without a message
            // leaves the answer with no Error.
            return result.put("Status", false).put("Error", ex.getMessage());
        }
    }

    /**
     * Sends the mail on the mail queue's thread, after the delay.
     */
    @Override
    public void addToMailQueue(MailDetails mailDetails, int delayInSeconds) {
        // An exception thrown inside this task is held by its ScheduledFuture, which nobody reads,
        // so only a false Status gets logged.
        MAIL_QUEUE.schedule(() -> {
            JSONObject result = sendMail(mailDetails);
            if (!result.getBoolean("Status")) {
                LOGGER.log(Level.WARNING, "Mail {0} not sent: {1}", new Object[]{mailDetails.subject, result.opt("Error")});
            }
        }, Math.max(0, delayInSeconds), TimeUnit.SECONDS);
    }

    /**
     * The mail's content with the server's footer (mail.footer) after it, where one is set.
     */
    @Override
    public String appendFooterNote(String mailContent, Properties props) {
        String footer = getMailServerDetailsProps().getProperty("mail.footer");
        // The footer follows two line breaks: content "Hi" with footer "Bye" gives
        // "Hi<br/><br/>Bye".
        return footer == null || footer.trim().isEmpty() ? mailContent : mailContent + "<br/><br/>" + footer;
    }
}
