package com.me.devicemanagement.framework.webclient.schedulereport;

/**
 * The default look of the mails the server sends about reports and notices: the plain HTML body the sender
 * writes, with no theme of its own around it. The mail senders create it before they build a mail; the tree
 * calls nothing on it, so it holds nothing further.
 */
public class DefaultReportMailTheme {

    public DefaultReportMailTheme() {
    }
}
