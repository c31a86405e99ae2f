/*
 * Sends failure alerts for the ELA integration by email and mobile push, and saves, reads and
 * records that integration's server settings and consent. sendMailForELAIntegration gates
 * sendNotification behind the ELA_mailRetry integration parameter: once that flag is "true", later
 * failures are only logged. sendNotification queues the mail first and only then tries a push to
 * the users listed for the SIEM module. getSIEMApplicationSettings builds a display map from
 * stored server properties and masks the key through getMaskedAPIKey.
 * addOrUpdateSIEMServerSettings inserts the ELA row in ApplnServerSettings when none exists, or
 * updates the first one, then writes a security log line and an event log entry.
 */
package com.me.dc.integration.core.siem.dccore;

import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.alerts.DCPushNotificationUtil;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.server.util.DCEventLogUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.integration.core.IntegrationDBUtil;
import com.me.dc.integration.core.siem.fw.SIEMIntegrationFWUtil;
import com.me.dc.pushnotification.core.PushNotificationUtil;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import com.me.devicemanagement.framework.server.mailmanager.MailDetails;
import com.me.devicemanagement.framework.server.pushnotification.message.CustomNotificationPayload;
import com.me.devicemanagement.framework.server.pushnotification.message.CustomPayload;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.devicemanagement.framework.webclient.common.ProductUrlLoader;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONObject;

public class SIEMIntegrationCoreUtil {
	
    private static final Logger LOGGER = Logger.getLogger(SIEMIntegrationCoreUtil.class.getName());
    /**
     * Sends nothing unless appName equals "ELA" in any case. Mail needs a SIEM email config whose
     * SEND_MAIL is true and a non-null recipient; push then also needs push enabled and a
     * non-empty user list. Every exception is logged here and not thrown, so callers never learn
     * that sending failed.
     */
    public static void sendNotification(String appName,String message)
    {
    	try 
    	{
    		LOGGER.log(Level.INFO, "sendNotification called from {0}", appName);
    		
    		boolean isEmailNotifyEnabled=false;
    		// The check comes after the log line, so calls for other apps are still logged before
    		// being ignored.
    		if (!appName.equalsIgnoreCase("ELA")) {
	            return;
	        }
    		DataObject dataObject = SyMUtil.getEmailAddDO("SIEM");
    		if(dataObject.isEmpty())
            {
            	LOGGER.log(Level.WARNING, "E-Mail Alert Not configured !!!");
            	return;
            }
    		String strToAddress = SIEMIntegrationFWUtil.getEMailAddress();
    		
    		Row emailAlertRow = dataObject.getRow("EMailAddr");
    		// SEND_MAIL is read from the EMailAddr row of the SIEM config; the recipient itself
    		// comes from SIEMIntegrationFWUtil and not from this row.
    		isEmailNotifyEnabled=(Boolean) emailAlertRow.get("SEND_MAIL");
    		if(!isEmailNotifyEnabled)
            {
            	LOGGER.log(Level.WARNING,"E-Mail notification is not enabled, ELA posting failed!!!");
            	return;
            }
            if (strToAddress == null) {
                LOGGER.log(Level.WARNING,"E-Mail address is null.  Can't Proceed!!!");              
                return;
            }
            Hashtable<String, String> mailSenderDetails=ApiFactoryProvider.getMailSettingAPI().getMailSenderDetails();
            String serverURL = ApiFactoryProvider.getUtilAccessAPI().getServerURL();
           if (!serverURL.startsWith("http")) {
        	   serverURL = "http://" + serverURL + "/";
           }
            String frAdd = mailSenderDetails.get("mail.fromAddress");
            String subject = I18N.getMsg("dc.admin.ela_post_failed.mail.subject");
	        MailDetails maildetails = new MailDetails(frAdd, strToAddress);
	        maildetails.senderDisplayName = mailSenderDetails.get("mail.fromName");
	        final StringBuilder mailContent = new StringBuilder(); 
	        mailContent.append("<div style=\"font-family:'Lato',sans-serif\">");
	        // The mail template takes three arguments in this order: product name, the current
	        // time formatted as an event time, and the caller's failure message.
	        mailContent.append(I18N.getMsg("dc.admin.ela_post_failed.mail.message", ApiFactoryProvider.getUtilAccessAPI().getGeneralProperties().getProperty("productname"), Utils.getEventTime(Long.valueOf(SyMUtil.getCurrentTime())), message));
	        mailContent.append("</div>");
	        Properties prop = new Properties();
            prop.put("$baseUrl$",serverURL);
            prop.put("$productName$",ProductUrlLoader.getInstance().getValue("displayname"));
            // The footer gets its base URL and product name from the $baseUrl$ and $productName$
            // entries in prop.
            String description = ApiFactoryProvider.getMailSettingAPI().appendFooterNote(new String(mailContent), prop);
	        maildetails.bodyContent = description;
	        maildetails.ccAddress = null;
	        maildetails.subject = subject;
	        maildetails.attachment = null;
	        // The mail is queued before any push check, so a missing push setup or push failure
	        // does not stop the mail.
	        ApiFactoryProvider.getMailSettingAPI().addToMailQueue(maildetails, 0);
	        PushNotificationUtil pushNotificationUtil=new PushNotificationUtil();
	        if(!pushNotificationUtil.isPushNotificationEnabled())
	        {
	        	LOGGER.log(Level.WARNING, "App push notification Not configured!");
	        	return;
	        }
	        String notifyUsers = DCPushNotificationUtil.getInstance().getPushNotifyUsersByModuleName("SIEM");
	        if (notifyUsers == null || notifyUsers.equals("")) {
	            LOGGER.log(Level.WARNING, "users is null.  Cant Proceed!!!");
	            return;
	        }
	        List<Long> userIdList = new ArrayList<>();
	        // For example "5,12" gives [5, 12]; a blank or non-numeric entry such as in "5,,12"
	        // makes Long.parseLong throw, which is caught below, so no push is sent to anyone.
	        String[] userIds = notifyUsers.split(","); // Split the comma-separated string into individual user IDs
	        for (String userId : userIds) {
	        	userIdList.add(Long.parseLong(userId)); // Add each user ID to the arraylist
	        }
	        String title= I18N.getMsg("dc.admin.ela_post_failed.mail.subject");
		    // The parameter is overwritten with the app text, built from the current time followed
		    // by the original message.
		    message =I18N.getMsg("dc.admin.ela_post_failed.app.message", Utils.getEventTime(Long.valueOf(SyMUtil.getCurrentTime())),message);
	    	CustomPayload customPayload = new CustomPayload.Builder(CustomPayload.NotificationType.CRITICAL).withLink("https://www.vendor.example/products/console/servicedesk_connection_failure.html").build();
			CustomNotificationPayload customNotificationPayload = new CustomNotificationPayload.Builder().withTitle(title).withMessage(message).withPayload(customPayload).build();
	    	com.me.devicemanagement.framework.server.pushnotification.PushNotificationUtil.getInstance().sendPushNotificationWithCustomPayload(userIdList,customNotificationPayload);	
    	}
    	catch(Exception e)
    	{
    		LOGGER.log(Level.SEVERE, "Exception in sendNotification", e);
    	}
    }
    	
    /**
     * A null consentDetails does nothing. A null result from saveConsents is accepted; any other
     * result than "success" throws DCAPIException.
     */
    public static void saveSIEMConsent( String consentDetails, String loginUserName,
			Long userID, Long customerID)throws DCAPIException {
    	LOGGER.log(Level.INFO, "Saving ELA consent called");
		if (consentDetails != null) {
                String message = IntegrationDBUtil.getInstance().saveConsents(consentDetails, loginUserName, userID, customerID);
                if (message != null && !message.equals("success")) {
					throw new DCAPIException(DCAPIErrorCodes.INTEGRATED_APP_DISABLE_SPC, "Unable to update feature details");
                }
              }
	}
    
    /**
     * Hashtable.put throws NullPointerException on a null value, so every property and parameter
     * read here must be present. Missing timestamps show "NA"; present ones are parsed as epoch
     * milliseconds, and a non-numeric stored value throws NumberFormatException to the caller.
     */
    public static Hashtable getSIEMApplicationSettings(Properties serverProps)throws Exception {
		Hashtable applicationSettings = new Hashtable();
		applicationSettings.put("serverName", serverProps.getProperty("SERVER"));
		applicationSettings.put("serverPort", serverProps.getProperty("PORT"));
		applicationSettings.put("serverProtocol", serverProps.getProperty("PROTOCOL"));
		// AUTHENDICATION_KEY must not be null, because getMaskedAPIKey calls replaceAll on it
		// directly.
		applicationSettings.put("authKey", getMaskedAPIKey(serverProps.getProperty("AUTHENDICATION_KEY")));
		applicationSettings.put("dataTransferInterval", SolutionUtil.getInstance().getIntegrationParamsValue("ELA_dataTransferInterval"));
		applicationSettings.put("lastModifiedBy", SolutionUtil.getInstance().getIntegrationParamsValue("ELA_updatedUser"));
		applicationSettings.put("lastModifiedTime",SolutionUtil.getInstance().getIntegrationParamsValue("ELA_lastModifiedTime") != null ? Utils.getEventTime(Long.parseLong(SolutionUtil.getInstance().getIntegrationParamsValue("ELA_lastModifiedTime"))) : "NA");
		applicationSettings.put("lastSyncTIme", SolutionUtil.getInstance().getIntegrationParamsValue("ELA_lastSyncTime") != null ? Utils.getEventTime(Long.parseLong(SolutionUtil.getInstance().getIntegrationParamsValue("ELA_lastSyncTime"))) : "NA");
		applicationSettings.put("isEnabled", serverProps.get("IS_ENABLED"));
		return applicationSettings;
	}
    	 
    public static String getMaskedAPIKey(String authenticationKey)
    {
		// The first pattern stars every character that has at least three characters before it and
		// three after it, so "abcdefghij" becomes "abc****hij". The second pattern collapses any
		// run of 11 or more stars to ten, so a long key masks to at most 16 characters. Keys of
		// six characters or fewer come back unchanged.
		return authenticationKey.replaceAll("(?<=.{3}).(?=.{3})", "*").replaceAll("\\*{11,}","**********");
    }
    
    /**
     * Returns "0" when no sync time has been stored yet, so callers always get a numeric string.
     */
    public static String getLastSyncTime()
	{
		String lastSyncTIme=SolutionUtil.getInstance().getIntegrationParamsValue("ELA_lastSyncTime");
		return lastSyncTIme != null ? lastSyncTIme : "0";
	}
	
	public static String getLastEventLogId()
	{
		String lastEventId=SolutionUtil.getInstance().getIntegrationParamsValue("ELA_lastEventId");
		return lastEventId != null ? lastEventId : "0";
	}
	
	public static void sendMailForELAIntegration(String message)
	{
		// The flag is set before sending, so it stays "true" even when sendNotification returns
		// early or fails inside.
		String elaMailRetry= SolutionUtil.getInstance().getIntegrationParamsValue("ELA_mailRetry");
		if((elaMailRetry != null) && elaMailRetry.equals("true")) 
		{
        	LOGGER.log(Level.INFO,"ELA data post failed, not sending mail");
        }
		else
		{
			LOGGER.severe("ELA data post failed, sending mail..");
			SolutionUtil.getInstance().updateIntegrationParameter("ELA_mailRetry", "true");
			sendNotification("ELA", message);
		}	
	}
	public boolean isELAEnabled()
	{
		// True only on a server that is neither a probe server nor a summary server.
		return !SyMUtil.isProbeServer() && !SyMUtil.isSummaryServer();
	}
	
	public static void addOrUpdateSIEMServerSettings(DCUser dcUser, Properties serverProps) throws Exception {
        LOGGER.log(Level.INFO, "addOrUpdateSIEMServerSettings method");
        String remarksText = "";
        JSONObject jsonObject = new JSONObject();
        String userName = dcUser.getName();
        DataObject dataObject = SolutionUtil.getInstance().getServerSettingsDO("ELA");
        Row row = null;
        if (dataObject.isEmpty()) {
            row = new Row("ApplnServerSettings");
            // CREATED_TIME is set here only when the row is inserted; MEDCSIEMImpl reports this
            // column as the enabled time.
            row = SolutionUtil.getInstance().constructServerSettingsRow(row, "ELA", serverProps);
            row.set("CREATED_TIME", System.currentTimeMillis());
            dataObject.addRow(row);
            SyMUtil.getPersistence().add(dataObject);
            remarksText = I18N.getMsg("desktopcentral.webclient.admin.Log360.Enabled_successfully");
            jsonObject.put("REMARK", "Log360 Settings enabled by ".concat(userName));
        } else {
            // When several ELA rows exist, only the first is changed.
            row = dataObject.getFirstRow("ApplnServerSettings");
            row = SolutionUtil.getInstance().constructServerSettingsRow(row, "ELA", serverProps);
            dataObject.updateRow(row);
            SyMUtil.getPersistence().update(dataObject);
            remarksText = I18N.getMsg("desktopcentral.webclient.admin.Log360.Updated_Successfully");
            jsonObject.put("REMARK", "Log360 Settings updated by ".concat(userName));
        }
        // The security log gets an English remark with the user name, while event 121 gets the
        // localized remark.
        SecurityOneLineLogger.log("DC_Integration", "DC_Integration_Products", jsonObject, Level.INFO);
        DCEventLogUtil.getInstance().addEvent(121, userName, null, remarksText, null, true);
    }
}
