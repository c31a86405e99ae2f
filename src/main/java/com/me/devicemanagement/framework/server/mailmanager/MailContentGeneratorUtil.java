package com.me.devicemanagement.framework.server.mailmanager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds mail bodies from the HTML files the mail templates were turned into.
 */
public class MailContentGeneratorUtil {

    private final Logger logger;

    public MailContentGeneratorUtil(Logger logger) {
        this.logger = logger == null ? Logger.getLogger(MailContentGeneratorUtil.class.getName()) : logger;
    }

    /** The HTML file's content as the mail body; null when it cannot be read. */
    public String getMailContentFromHTML(String htmlFilePath) {
        try {
            return new String(Files.readAllBytes(new File(htmlFilePath).toPath()), StandardCharsets.UTF_8);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Unable to read the mail content of " + htmlFilePath, ex);
            return null;
        }
    }
}
