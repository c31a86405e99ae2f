package com.me.devicemanagement.framework.server.mailmanager;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The bodies of the mails the server sends, by mail type: the HTML template of the type
 * (conf/mailtemplates/&lt;type&gt;.html under the server home) with its %description% replaced by the
 * description. A type without a template gives the description alone.
 */
public class MailManager {

    private static final Logger LOGGER = Logger.getLogger(MailManager.class.getName());

    private static final String DESCRIPTION_PLACEHOLDER = "%description%";

    private static MailManager mailManager = null;

    public static synchronized MailManager getInstance() {
        if (mailManager == null) {
            mailManager = new MailManager();
        }
        return mailManager;
    }

    public String getMailContent(int mailType, String description) throws Exception {
        File template = new File(System.getProperty("server.home") + File.separator + "conf" + File.separator + "mailtemplates",
                mailType + ".html");
        String text = description == null ? "" : description;
        if (!template.isFile()) {
            LOGGER.log(Level.INFO, "No mail template for mail type {0}", mailType);
            return text;
        }
        String content = new MailContentGeneratorUtil(LOGGER).getMailContentFromHTML(template.getPath());
        if (content == null) {
            throw new Exception("Unable to read the mail template " + template);
        }
        return content.replace(DESCRIPTION_PLACEHOLDER, text);
    }
}
