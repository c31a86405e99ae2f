package com.me.devicemanagement.framework.server.mailmanager;

import org.json.JSONObject;

/**
 * One mail to send: from whom (address and the name shown), to and copied to whom (addresses parted by commas), its
 * subject, its body (HTML) and the files attached.
 */
public class MailDetails {

    public String fromAddress;

    public String senderDisplayName;

    public String toAddress;

    public String ccAddress;

    public String subject;

    public String bodyContent;

    public String[] attachment;

    /** Further details of the mail, such as the images shown inline ("InlineImages": name to file path). */
    public JSONObject additionalParams = new JSONObject();

    public MailDetails(String fromAddress, String toAddress) {
        this.fromAddress = fromAddress;
        this.toAddress = toAddress;
    }
}
