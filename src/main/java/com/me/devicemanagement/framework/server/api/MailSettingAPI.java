package com.me.devicemanagement.framework.server.api;

import com.me.devicemanagement.framework.server.mailmanager.MailDetails;

import java.util.Hashtable;
import java.util.Properties;

import org.json.JSONObject;

/**
 * The server's outgoing mail: the mail server it sends through, and mails sent at once or queued.
 */
public interface MailSettingAPI {

    boolean isMailServerConfigured();

    Properties getMailServerDetailsProps();

    Hashtable<String, String> getMailSenderDetails();

    JSONObject sendMail(MailDetails mailDetails);

    void addToMailQueue(MailDetails mailDetails, int delayInSeconds);

    String appendFooterNote(String mailContent, Properties props);
}
