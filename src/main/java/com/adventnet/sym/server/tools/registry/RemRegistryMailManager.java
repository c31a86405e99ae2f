/*
 * Queues a notification mail for a finished registry export. mailExportDetails goes ahead only
 * when a mail server is configured, then hands the export details map to addMailDetails. That
 * method finds the export zip in the <resource>_<session> folder under
 * RemRegistryFileDataHandler's export directory. It attaches the zip, or puts a download URL in
 * the body when the file is too large. The recipient comes from the initiating user's contact
 * email, or else from the customer's export settings, and the mail then goes to the mail queue.
 * Failures are logged and never thrown.
 */
package com.adventnet.sym.server.tools.registry;

import com.adventnet.i18n.I18N;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.authentication.SoMUserHandler;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.mailmanager.MailDetails;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.common.ProductUrlLoader;

import java.io.File;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public class RemRegistryMailManager {

    private static Logger logger = Logger.getLogger("RemRegLogger");
    private static RemRegistryMailManager remRegistryMailManager;

    public static RemRegistryMailManager getInstance() {
        if (remRegistryMailManager == null) {
            remRegistryMailManager = new RemRegistryMailManager();
        }
        return remRegistryMailManager;
    }

    /**
     * Returns true in every case, whether or not a mail was queued, so the result cannot tell a
     * caller if anything was sent.
     */
    public boolean mailExportDetails(HashMap fileDetailsHash) {
        if (ApiFactoryProvider.getMailSettingAPI().isMailServerConfigured()) {
            addMailDetails(fileDetailsHash);
        } else {
            logger.log(Level.WARNING, "Quiting RemRegistryMailManager Execution of {0}..Mail Server Not enabled.", new Object[0]);
        }
        return true;
    }

    /**
     * Reads CUSTOMER_ID, RESOURCE_ID, UNIQUE_ID and EXPORT_TIME as Long and SESSION_ID,
     * EXPORT_PATH and USER_NAME as String. A value of another type throws ClassCastException,
     * which the catch below logs, and no mail is sent.
     */
    public void addMailDetails(HashMap fileDetailsHash) {
        try {
            Long customerID = (Long) fileDetailsHash.get("CUSTOMER_ID");
            Long resourceID = (Long) fileDetailsHash.get("RESOURCE_ID");
            String sessionID = (String) fileDetailsHash.get("SESSION_ID");
            String exportPath = (String) fileDetailsHash.get("EXPORT_PATH");
            String computerName = SoMUtil.getInstance().getComputerName(resourceID);

            // The session ID becomes part of the folder path, so it must be all digits. A null,
            // empty or non-digit value throws here, and the mail is skipped.
            if (!StringUtils.isNumeric(sessionID)) {
                throw new Exception("SessionID " + sessionID + "is vulnerable");
            }
            String folderName = resourceID.toString() + "_" + sessionID;
            Long exportTime = (Long) fileDetailsHash.get("EXPORT_TIME");
            String initiatedTechName = (String) fileDetailsHash.get("USER_NAME");
            Long uniqueID = (Long) fileDetailsHash.get("UNIQUE_ID");

            Properties smtpProps = ApiFactoryProvider.getMailSettingAPI().getMailServerDetailsProps();
            String fromName = smtpProps.getProperty("mail.fromName");
            String fromAddress = smtpProps.getProperty("mail.fromAddress");

            // Calling this also creates the customer's registry-data folder if it does not exist
            // yet.
            String registry_home = RemRegistryFileDataHandler.getInstance().getRegistryExportDirectory(customerID);
            String prodName = ProductUrlLoader.getInstance().getValue("displayname");

            String content = "<p style=\"font-size: 12px;\"> Greetings from " + prodName + "!!  </p>" + "<p style=\"font-size: 12px;\"><font size=\"2\"><b> System Manager - Registry Export Details of the path " + exportPath + " </b></font></p>";
            String signature = "<p style=\"font-size: 12px;\">" + I18N.getMsg("dc.rep.scheduleReport.regards") + ",<br/>  " + prodName + " .</p>";
            int delFormat = 2;

            // For resource 101, session "7" and export time 1700 this gives
            // "101_7/RegistryExport_1700.zip" under the registry home.
            String fileLocName = folderName + java.io.File.separator + "RegistryExport_" + exportTime + ".zip";
            String filePath = registry_home + java.io.File.separator + fileLocName;
            String filesToAttach[] = {filePath};
            File zfile = new File(filePath);
            // File.length returns 0 for a missing file, so a missing zip stays under the limit and
            // is still listed as the attachment.
            Long fileSize = zfile.length();
            logger.log(Level.INFO, "RemRegistryMailManager::addMailDetails -> File Length :{0}", fileSize);
            logger.log(Level.INFO, "RemRegistryMailManager::addMailDetails -> Delivery Format :{0}", delFormat);
            // The limit is in bytes and the check below is strict: a 6,000,000-byte zip switches
            // to a link, while exactly 5,000,000 stays an attachment.
            long attachLimit = 5000000;

            // Large exports are sent as a download link instead of an attachment
            if (fileSize > attachLimit) {
                logger.log(Level.INFO, "RemRegistryMailManager::addMailDetails -> File size exceeded - {0} > 5MB . So sending as link ", fileSize);
                filesToAttach = null;
                delFormat = 3;
            }
            String serverMode = "http://";

            String enableHttps = SyMUtil.getSyMParameter("ENABLE_HTTPS");
            // Only when the size check has set the format to 3 is a download URL built and
            // appended to the body.
            if (delFormat == 3) {

                Properties serverInfoProps = SyMUtil.getDCServerInfo();
                String serverFQDNName = (String) serverInfoProps.get("SERVER_FQDN");
                Integer serverPort = (Integer) serverInfoProps.get("SERVER_PORT");
                if ((enableHttps != null) && (enableHttps.equals("true"))) {
                    serverMode = "https://";
                    serverPort = (Integer) serverInfoProps.get("HTTPS_PORT");
                }
                Properties natProps = ApiFactoryProvider.getServerSettingsAPI().getNATConfigurationProperties();
                // Any NAT configuration replaces the host and port with NAT_ADDRESS and
                // NAT_HTTPS_PORT and forces https, whatever ENABLE_HTTPS says.
                if (natProps.size() > 0) {
                    serverFQDNName = (String) natProps.get("NAT_ADDRESS");
                    serverPort = (Integer) natProps.get("NAT_HTTPS_PORT");
                    enableHttps = "true";
                }
                // This check runs again because the NAT branch may have set enableHttps after the
                // first check.
                if ((enableHttps != null) && (enableHttps.equals("true"))) {
                    serverMode = "https://";
                }
                String registryFilesLoc = serverMode + serverFQDNName + ":" + serverPort + "/dcapi/tools/systemManager/" + resourceID + "/registry/exportFile?uniqueID=" + uniqueID;
                content = content + "<br/><br/><p style=\"font-size: 13px;\"><b>" + I18N.getMsg("dc.rep.scheduleReport.download_report") + ":</b></p>\n" + registryFilesLoc;
            }
            Long userID = DMUserHandler.getUserID(initiatedTechName);
            Properties userContactProp = SoMUserHandler.getContactInfoProp(userID);
            String userMailID = (String) userContactProp.get("EMAIL_ID");

            // A missing or empty contact email falls back to the customer's RECEIVER_MAIL in
            // SystemManagerExportSettings, which may itself be null.
            if (userMailID == null || userMailID.equals("")) {
                userMailID = (String) DBUtil.getValueFromDB("SystemManagerExportSettings", "CUSTOMER_ID", customerID, "RECEIVER_MAIL");
            }

            // Only a null address skips the mail. It is then logged as not configured rather than
            // raised.
            if (userMailID != null) {
                MailDetails mailDetails = new MailDetails(fromAddress, userMailID);
                mailDetails.bodyContent = content + signature;
                mailDetails.bodyContent = ApiFactoryProvider.getMailSettingAPI().appendFooterNote(mailDetails.bodyContent, new Properties());
                mailDetails.senderDisplayName = fromName;
                mailDetails.subject = "Registry export details of Computer - " + computerName;
                // This is null when the link was used, so large exports go without an attachment.
                mailDetails.attachment = filesToAttach;
                ApiFactoryProvider.getMailSettingAPI().addToMailQueue(mailDetails, 0);
                logger.log(Level.INFO, "RemRegistryMailManager::addMailDetails -> Successfully added Registry Export notification mail to mail queue..");
            } else {
                logger.log(Level.WARNING, "RemRegistryMailManager::addMailDetails -> Mail-ID is not configured. Hence mail could not be send.");
            }
        } catch (Exception ex) {
            // Every failure in building or queuing the mail ends here at SEVERE level, and nothing
            // is rethrown to the caller.
            logger.log(Level.SEVERE, "RemRegistryMailManager::addMailDetails -> Exception occured while sending Remote Registry mail to the customer - {0}", ex);
        }
    }
}
