/*
 * Sends two scheduled notification mails: an end-of-support announcement to admin and CSO
 * addresses, and a security summary report with an inline chart and an exported report attachment.
 * Each failed send path increments a named counter in the security parameters. A successful send
 * deletes that mail's counters, and the getters expose whichever counters remain as JSON. The
 * summary flow depends on call order: SecuritySummaryReportPreCheck fills custId,
 * overAllSettingsScore, strToAddress and supportMailID, and sendSecuritySummaryReport then reads
 * them. These fields keep their values between calls on the same instance.
 */
package com.me.ems.onpremise.security.breachnotification.core;

import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ServiceFactoryProvider;
import com.me.devicemanagement.framework.server.mailmanager.MailDetails;
import com.me.devicemanagement.framework.server.util.SecurityUtil;
import com.me.devicemanagement.framework.server.util.UpdatesParamUtil;
import com.me.devicemanagement.framework.webclient.common.ProductUrlLoader;
import com.me.devicemanagement.framework.webclient.schedulereport.DefaultReportMailTheme;
import com.me.devicemanagement.onpremise.server.common.FlashMessageConstants;
import com.me.devicemanagement.onpremise.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.onpremise.server.util.SyMUtil;
import com.me.ems.framework.securitysettings.api.core.SecuritySettingsConstants;
import com.me.ems.framework.securitysettings.api.core.SecuritySettingsService;
import com.me.ems.onpremise.server.util.NotifyUpdatesUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONObject;

public class OfflineBreachNotificationOnpremiseImpl implements OfflineBreachNotificationAPI {

	private static Logger logger = Logger.getLogger("SecurityLogger");
	/**
	 * Set by SecuritySummaryReportPreCheck from the "securePercentage" entry and then used to
	 * choose the summary mail's level band.
	 */
	protected Long overAllSettingsScore = 0L;
	/**
	 * Only the summary flow uses this field, and CSO addresses are appended to it.
	 * sendEOSNotificationMail declares a local variable with the same name instead.
	 */
	protected String strToAddress = "";
	protected String supportMailID;
	protected Long custId;
		
	@Override
	public void sendEOSNotificationMail() {

		try {			
			// From the branches below: 0 means no mail. 1 means a mail only on every fifteenth
			// day, with CSOs included only early in the window. Any other value, including 2,
			// sends on every run, and 2 also includes CSOs.
			int eosStatus = NotifyUpdatesUtil.getInstance().getEOSState(FlashMessageConstants.EOS_TIME_SPAN_IN_MONTH);
			
			if (eosStatus == 0) {
				logger.log(Level.INFO, "EOS not applicable. Customer is in updated version...");
				return;
			}
			
			if (!ApiFactoryProvider.getMailSettingAPI().isMailServerConfigured()) {
				logger.log(Level.INFO,
						"Returning from sendEOSMailAnnouncement since Mail Server not configured...");
				increaseEOSNotifySchedulerFailCount("EOSNotifySchedulerFail_MailConfig");
				return;
			}

			// The mail-server check comes before the day check, so a missing mail configuration is
			// counted on every run, not only on sending days.
			if (eosStatus == 1 && !isFifteenthDay()) {
				logger.log(Level.INFO, "Returning from sendEOSMailAnnouncement since not needed to send mail now...");
				return;
			}

			// Shadows the field of the same name, so this mail never picks up addresses left over
			// from a summary run.
			String strToAddress = "";
			//Add AdminMailIDs in To address
			try {

				List<String> adminMailIDs = DMUserHandler.getAdminMailIDs();
				
				if(adminMailIDs.isEmpty()){
					logger.log(Level.INFO, "Admin Mail IDs is empty ...");	
				}
				else{
					strToAddress = String.join(", ",adminMailIDs);
				}
			}
			catch(Exception ex1){

				logger.log(Level.SEVERE, "Exception Occured while fetching Admin MailIDs ...", ex1);						
			}
			
			String csoEmailIDs = ""; 
			try {
				
				// CSOs are added for the first 14 days of the window when the status is 1, or on
				// every run when it is 2. A failed lookup is only logged, and the admin addresses
				// are still used.
				if( (eosStatus == 1 && isCSOAnnouncementNeed()) || (eosStatus == 2)){ // need to send mail to CSOs
					csoEmailIDs = OfflineBreachNotificationCoreUtil.getInstance().getOfflineAdvisoryMailIds();
					if(csoEmailIDs.isEmpty()){
						logger.log(Level.INFO,"CSO Mail ID is empty...");	
					}
					else{
						// Adding comma to Separate adminMailIDs and CSOMailID,if strToAdress is not empty
						if(!strToAddress.isEmpty()){
							strToAddress = strToAddress.concat(",");
						}
						strToAddress = strToAddress.concat(csoEmailIDs);
					}
				}
				else{ 			
					logger.log(Level.INFO,"CSO EOSMail Announcement Not needed for now ...");
				}
			} catch (Exception exception) {
				
				logger.log(Level.WARNING, "Exception occured while fetching CSO mail Addresses ...", exception);
			}
			
			// Reached when there are no admin addresses and no CSO addresses were added, including
			// when both lookups threw.
			if (strToAddress.isEmpty()) {
				logger.log(Level.WARNING, "To address field is empty(Admin & CSO Mail). returning from sendEOSNotificationMail");
				increaseEOSNotifySchedulerFailCount("EOSNotifySchedulerFail_EmptyToAddress");
				return;
			}

			String productVersion = com.me.devicemanagement.onpremise.server.util.SyMUtil
					.getProductProperty("productversion");

			MailDetails mailDetails = new MailDetails(null, null);

			new DefaultReportMailTheme();

			Hashtable<String, String> senderDetails = ApiFactoryProvider.getMailSettingAPI().getMailSenderDetails();
			mailDetails.fromAddress = senderDetails.get("mail.fromAddress");
			mailDetails.senderDisplayName = senderDetails.get("mail.fromName");

			mailDetails.toAddress = strToAddress;

			Object displayNameProperty = ProductUrlLoader.getInstance().getGeneralProperites().get("displayname");
			String productDisplayName = displayNameProperty == null ? null : String.valueOf(displayNameProperty);
			
			// Falls back to a fixed display name when the property is missing or empty.
			if(productDisplayName == null || productDisplayName.isEmpty()) {  //No I18N
				productDisplayName = "Endpoint Central"; //No I18N
			}
			
			mailDetails.subject = "Announcement for End of Support for your integrated " + productDisplayName + "'s build version " + productVersion;

			DateFormat simpleDateFormat = new SimpleDateFormat("dd MMM yyyy");
			// EOL_DATE holds epoch milliseconds. It is formatted in the JVM's default time zone
			// and locale, and a missing or non-numeric value throws into the outer catch.
			String eosDate = simpleDateFormat.format(new Date(Long.parseLong(UpdatesParamUtil.getUpdParameter("EOL_DATE"))));

			
			mailDetails.bodyContent = "Hello,<br><br>         Your integrated "+productDisplayName+"'s build version "+productVersion +" going to reach its End of Support on " + eosDate + ". After EoS period you will not receive security fixes, features, critical updates and bug fixes. To avoid impact, please upgrade to the latest versions.<br><br>" 
					+ "Upgrade - <a href='" + UpdatesParamUtil.getUpdParameter("UPDATE_DOWNLOAD_URL") 
					+ "'>Link</a>";

			ApiFactoryProvider.getMailSettingAPI().sendMail(mailDetails);
			logger.log(Level.INFO, "EOS Mail sent successfully...");
			// Runs only after sendMail returns, so all three EOS counters are cleared only on a
			// successful send.
			deleteEOSNotifyMETrackParams();
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occured while sending EOS notification mail", e);
			// Any exception not caught earlier, including a date parse failure, counts as Unknown.
			increaseEOSNotifySchedulerFailCount("EOSNotifySchedulerFail_Unknown");
		}
	}
	
	/**
	 * Keeps one running counter per parameter name. A missing value is stored as 1, and a stored
	 * "3" becomes "4". A non-numeric stored value throws NumberFormatException to the caller.
	 */
	private void increaseEOSNotifySchedulerFailCount(String param) {
		
		String failCountStr = SecurityUtil.getSecurityParameter(param);
		long failCount = failCountStr == null ? 1 : Long.parseLong(failCountStr)+1;
		
		if(failCountStr == null){
			SecurityUtil.addSecurityParamIfDoesNotExist(param, String.valueOf(failCount));
		}
		else{
			SecurityUtil.updateSecurityParameter(param, String.valueOf(failCount));
		}	
	}

	private void deleteEOSNotifyMETrackParams() {

		SecurityUtil.deleteSecurityParameters(new String[]{"EOSNotifySchedulerFail_MailConfig","EOSNotifySchedulerFail_EmptyToAddress","EOSNotifySchedulerFail_Unknown"});
	}


	@Override
	public JSONObject getEOSMETrackParams() {
		
		JSONObject meTrackParams = new JSONObject();
		addMETrackParamToJSON(meTrackParams,"EOSNotifySchedulerFail_MailConfig");
		addMETrackParamToJSON(meTrackParams,"EOSNotifySchedulerFail_EmptyToAddress");
		addMETrackParamToJSON(meTrackParams,"EOSNotifySchedulerFail_Unknown");
		return meTrackParams;
	}
	
	/**
	 * Returns true only while the current time is before the window start (EOL minus
	 * EOS_TIME_SPAN_IN_MONTH months) plus 14 days, covering days 0 to 13 of the window. A missing
	 * EOL_DATE gives false.
	 */
	private boolean isCSOAnnouncementNeed() {

		String eolDateStr = UpdatesParamUtil.getUpdParameter("EOL_DATE");
		if (eolDateStr != null) {
			LocalDateTime eolTime = Instant.ofEpochMilli(Long.parseLong(eolDateStr)).atZone(ZoneId.systemDefault())
					.toLocalDateTime();
			LocalDateTime currentTime = Instant.ofEpochMilli(com.me.devicemanagement.onpremise.server.util.SyMUtil.getCurrentTimeInMillis()).atZone(ZoneId.systemDefault())
					.toLocalDateTime();
			if (currentTime.compareTo(eolTime.minusMonths(FlashMessageConstants.EOS_TIME_SPAN_IN_MONTH).plusDays(14)) < 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Counts whole days from EOL minus six months to the current time, using integer division by
	 * 86,400,000 ms. It returns true on days 0, 15, 30 and so on. For example, 46 days gives 46 %
	 * 15 = 1, which is false. Unlike isCSOAnnouncementNeed, a missing EOL_DATE is not checked
	 * here.
	 */
	private boolean isFifteenthDay() {

		LocalDateTime eolLDT = Instant.ofEpochMilli(Long.parseLong(UpdatesParamUtil.getUpdParameter("EOL_DATE"))).atZone(ZoneId.systemDefault()).toLocalDateTime();
	
		Date eolDate = Date.from(eolLDT.atZone(ZoneId.systemDefault()).toInstant());
		Calendar c = Calendar.getInstance();
		c.setTime(eolDate);
		c.add(Calendar.MONTH, -6);
		Date eolAnnounceStartDate = c.getTime();
		
		Long daysAway = (com.me.devicemanagement.framework.server.util.SyMUtil.getCurrentTime() - eolAnnounceStartDate.getTime()) / (24 * 3600000);
		return (daysAway % 15 == 0);
	}
	
	/**
	 * Returns null when the export throws, and the caller treats null and an empty list the same
	 * way.
	 */
	private List getSSReportAttachment() {
		List generatedReportsPath = null;
		try {
			generatedReportsPath = ApiFactoryProvider.getSecuritySettingsServiceAPI().exportSecuritySettings(SecuritySettingsConstants.SUMMARY_REPORT_ID,1L); //No I18N
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception occured while generating Security Summary report : ", ex); // No I18N
		}
		return generatedReportsPath;
	}
	
	/**
	 * Checks run in order, and the first one that fails returns false. Some of them increment an
	 * SS counter. Along the way the method sets custId, overAllSettingsScore, strToAddress and
	 * supportMailID for sendSecuritySummaryReport.
	 */
	protected boolean SecuritySummaryReportPreCheck() {

		String isSecurityReportNotNeeded = SecurityUtil
				.getSecurityParameter("DisableSecuritySummaryMailPermanently"); // No I18N
		if (Boolean.parseBoolean(isSecurityReportNotNeeded)) {
			logger.log(Level.INFO,
					"Security Summary report scheduler is permanently disabled. isSecurityReportNotNeeded : " // No I18N
							+ isSecurityReportNotNeeded);
			return false;
		}

		int offlineSecurityAdvisoryMailStatus = new OfflineBreachNotificationCoreUtil()
				.getOfflineSecurityAdvisoryMailStatus();
		if (offlineSecurityAdvisoryMailStatus == 0) {
			logger.log(Level.INFO,
					"Offline Breach notification option is not enabled under Admin-> Security settings, Hence stop sending mail for security summary report"); // No I18N
			logger.log(Level.INFO, "offlineSecurityAdvisoryMailStatus : " + offlineSecurityAdvisoryMailStatus); // No I18N
			return false;
		}

		// Customer id 1 is used when no customer id is available.
		custId = CustomerInfoUtil.getInstance().getCustomerId();
		if(custId == null) {
			custId = 1L;
		}
		
		try {
			SecuritySettingsService securitySettingsService = ServiceFactoryProvider.SecuritySettings.getSecuritySettingsService();
			overAllSettingsScore = (Long) securitySettingsService.getSecuritySettingsDetails(custId).get("securePercentage"); //No I18N
		}
		catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception Occurred While getting Security Score/SecurityLevel ", ex);
			logger.log(Level.WARNING, "Returning from sendSecuritySummaryReport() ...");
			// Also catches a cast failure if "securePercentage" is not a Long.
			increaseSSNotifySchedulerFailCount("SSNotifySchedulerFail_Unknown");
			return false;
		}
		
		// The Long is unboxed against the int literal, so this is a numeric comparison and not a
		// reference comparison.
		if(overAllSettingsScore == 100) {
			logger.log(Level.INFO, "Security score is 100%, so not going to send mail...");
			return false;
		}
		
		String isSecurityReportNeeded = com.me.devicemanagement.framework.server.util.SyMUtil.getServerParameter("SecuritySummaryReportNeed"); // No I18N
		
		// Skips only when the parameter exists, is not "true", and the score is 75 or more. For
		// example, "false" with a score of 80 skips, but the same score with no parameter sends.
		// sendSecuritySummaryReport sets the parameter to false after an Excellent mail, so later
		// Excellent scores stay silent until a lower score sends a mail and sets it back to true.
		if ( (isSecurityReportNeeded != null) && !isSecurityReportNeeded.trim().equalsIgnoreCase("true") && (overAllSettingsScore >= 75)) {
			logger.log(Level.INFO, "Security level is Excellent so no needs to send report isSecurityReportNeeded :" + isSecurityReportNeeded); // No I18N
			return false;
		}
	
		if (!ApiFactoryProvider.getMailSettingAPI().isMailServerConfigured()) {
			logger.log(Level.INFO,
					"Returning from sendSecuritySummaryReport since Mail Server not configured...");
			increaseSSNotifySchedulerFailCount("SSNotifySchedulerFail_MailConfig");
			return false;
		}

		// The chart comes from ChromeSSChartJSONGeneratorImpl. If Headless Chrome is not
		// available, one download attempt is made before giving up.
		if (!HeadlessChromeUtil.isHeadlessChromeAvailable()) {
			logger.log(Level.WARNING, "Headless Chrome Unavailable...");
			logger.log(Level.INFO, "Invoking Dependency package Downloader...");
			if (!downloadDependencyPackage()) {
				logger.log(Level.WARNING, "Aborting SecuritySummaryNotificationScheduler");		
				increaseSSNotifySchedulerFailCount("SSNotifySchedulerFail_UnAvailChrome");
				return false;
			}
		}
					
		String csoEmailIDs = ""; 
		try {
			// CSO addresses are appended to the field, not to a local variable. A lookup failure
			// is logged, and whatever the field already holds is kept.
			csoEmailIDs = OfflineBreachNotificationCoreUtil.getInstance().getOfflineAdvisoryMailIds();
			if(csoEmailIDs.isEmpty()) {
				logger.log(Level.INFO, "CSO Mail ID is empty...");
			}
			else {
				// Adding comma to separate existing addresses and CSOMailID, if strToAddress is not empty
				if(!strToAddress.isEmpty()){
					strToAddress = strToAddress.concat(",");
				}
				strToAddress = strToAddress.concat(csoEmailIDs);
			}
		}
		catch(Exception exception) {
			logger.log(Level.WARNING, "Returning from sendSecuritySummaryReport() ...", exception);
		}
					
		if(strToAddress.isEmpty()) {
			logger.log(Level.WARNING, "To address field is empty(Admin & CSO Mail). returning from sendSecuritySummaryReport() ...");
			increaseSSNotifySchedulerFailCount("SSNotifySchedulerFail_EmptyToAddress");
			return false;
		}
			
		// Remove duplicate addresses
		HashSet<String> emails = (HashSet<String>) Arrays.stream(strToAddress.split(","))
		.collect(Collectors.toSet());
		strToAddress = String.join(",", emails);
		try {
			// If this fails, supportMailID keeps its previous value, which may be null, and that
			// value is passed into the mail body.
			supportMailID = I18N.getMsg(ProductUrlLoader.getInstance().getValue("supportmailid")); //NO I18N
		}
		catch (Exception exception) {
			logger.log(Level.WARNING, "Unable to fetch supportmail...", exception);
		}
	
		return true;
	}	
			
	@Override
	public void sendSecuritySummaryReport() {

		// Nothing is sent, and the finally block does not run, unless the precheck passes.
		if (SecuritySummaryReportPreCheck()) {
			String securityLevel;
			String mailBodyI18NKey;

			// Bands by score: up to 24 is Weak, 25 to 49 is Average, 50 to 74 is Good, and 75 or
			// more is Excellent. For example, a score of 60 gives Good with the lt75 body key.
			if (overAllSettingsScore <= 24) {
				securityLevel = "Weak"; // No I18N
				mailBodyI18NKey = "dc.admin.security_summary.mail.bodycontent_weak_lt25";
			} else if (overAllSettingsScore <= 49) {
				securityLevel = "Average"; // No I18N
				mailBodyI18NKey = "dc.admin.security_summary.mail.bodycontent_weak_lt50";
			} else if (overAllSettingsScore <= 74) {
				securityLevel = "Good"; // No I18N
				mailBodyI18NKey = "dc.admin.security_summary.mail.bodycontent_weak_lt75";
			} else {
				securityLevel = "Excellent"; // No I18N
				mailBodyI18NKey = "dc.admin.security_summary.mail.bodycontent_weak_gt75";
			}
             
			String chartPath = "";
			List<String> ssReportAttachment = null;

			try {
				MailDetails mailDetails = new MailDetails(null, null);

				Hashtable<String, String> senderDetails = ApiFactoryProvider.getMailSettingAPI().getMailSenderDetails();
				mailDetails.fromAddress = senderDetails.get("mail.fromAddress");
				mailDetails.senderDisplayName = senderDetails.get("mail.fromName");

				mailDetails.toAddress = strToAddress;
				mailDetails.subject = I18N.getMsg("dc.admin.security_summary.mail.subject_weak");
				
				// The generated image is embedded inline and then deleted in the finally block.
				chartPath = ChromeSSChartJSONGeneratorImpl.getInstance().generateChartFromChrome();

				// Message arguments are passed in order: score, level label, support mail id.
				mailDetails.bodyContent = I18N.getMsg(mailBodyI18NKey, overAllSettingsScore,securityLevel, supportMailID);

				String productLogo = CustomerInfoUtil.getInstance().getLogoPath(custId); // No I18N
				HashMap<String, String> mailImages = new HashMap<String, String>();
				mailImages.put("ProductLogo", productLogo); // No I18N
				mailImages.put("SecuritySummaryChart", chartPath); // No I18N
				mailDetails.additionalParams.put("InlineImages", mailImages);

				// Exported after the chart, and every listed file is deleted in the finally block
				// whether or not sendMail succeeds.
				ssReportAttachment = getSSReportAttachment();

				if (ssReportAttachment != null && !ssReportAttachment.isEmpty())
					mailDetails.attachment = ssReportAttachment.toArray(new String[0]);

				ApiFactoryProvider.getMailSettingAPI().sendMail(mailDetails);

				// Stores false only after an Excellent report, which the precheck then uses to
				// skip further reports while the score stays at 75 or above.
				boolean secLevel = !securityLevel.equals("Excellent");
				com.me.devicemanagement.framework.server.util.SyMUtil.updateServerParameter("SecuritySummaryReportNeed",String.valueOf(secLevel)); // No I18N

				logger.log(Level.INFO, "Security Summary report sent successfully... SecuritySummaryReportNeed :" + secLevel); // No I18N
				// Clears all four SS counters only after sendMail and the parameter update
				// succeed.
				deleteSSNotifyMETrackParams();
			} catch (Exception ex) {
				logger.log(Level.SEVERE, "Exception occurred while sending Security Summary Report Mail : ", ex); // No I18N																						
				increaseSSNotifySchedulerFailCount("SSNotifySchedulerFail_Unknown");

			} finally {

				// Cleanup runs on both success and failure. An empty chart path means generation
				// never returned.
				if (chartPath != null && !chartPath.isEmpty()) {
					try {
						ApiFactoryProvider.getFileAccessAPI().deleteFile(chartPath);
					} catch (Exception e) {
						logger.log(Level.SEVERE,"Exception occured while deleting generated chart(" + chartPath+ ")  ", e); // No I18N
					}
				}

				if (ssReportAttachment != null && !ssReportAttachment.isEmpty()) {
					// A single try wraps the whole loop, so if one deletion throws, the remaining
					// attachments are left on disk.
					try {
						for (String attachment : ssReportAttachment) {
							ApiFactoryProvider.getFileAccessAPI().deleteFile(attachment);
						}
					} catch (Exception e) {
						logger.log(Level.SEVERE,"Exception occured while deleting generated report(" + ssReportAttachment + ")  ", e); // No I18N
					}
				}
			}
		}
	}


	
	/**
	 * Same counting rule as the EOS counter: a missing value becomes 1, otherwise the value is
	 * incremented. It is protected so that subclasses can record their own SS failures.
	 */
	protected void increaseSSNotifySchedulerFailCount(String param) {
		String failCountStr = SecurityUtil.getSecurityParameter(param);
		long failCount = failCountStr == null ? 1 : Long.parseLong(failCountStr) + 1;

		if (failCountStr == null) {
			SecurityUtil.addSecurityParamIfDoesNotExist(param, String.valueOf(failCount));
		} else {
			SecurityUtil.updateSecurityParameter(param, String.valueOf(failCount));
		}
	}
	
	protected void deleteSSNotifyMETrackParams() {

		SecurityUtil.deleteSecurityParameters(new String[] { "SSNotifySchedulerFail_MailConfig","SSNotifySchedulerFail_EmptyToAddress",
				"SSNotifySchedulerFail_UnAvailChrome","SSNotifySchedulerFail_Unknown" });
	}

	/**
	 * Absent parameters are skipped rather than written as null.
	 */
	private void addMETrackParamToJSON(JSONObject jsonObject,String param){
	
		String value = SecurityUtil.getSecurityParameter(param);
		if(value != null){
			jsonObject.put(param, value);	
		}
	}
	
	@Override
	public JSONObject getSecuritySummaryMETrackParams() {
		
		JSONObject meTrackParams = new JSONObject();
		addMETrackParamToJSON(meTrackParams,"SSNotifySchedulerFail_MailConfig");
		addMETrackParamToJSON(meTrackParams,"SSNotifySchedulerFail_EmptyToAddress");
		addMETrackParamToJSON(meTrackParams,"SSNotifySchedulerFail_UnAvailChrome");
		addMETrackParamToJSON(meTrackParams,"SSNotifySchedulerFail_Unknown");
		return meTrackParams;
	}

	@Override
	public boolean downloadDependencyPackage()
	{
        // The two downloads run in sequence, so if the first throws, the second is never
        // attempted. Any exception gives false, which makes the precheck record UnAvailChrome.
        try {
        	logger.log(Level.INFO, "Dependency package Downloading started...");

        	SecuritySummaryReportInterface securitySummaryReportAPI = ApiFactoryProvider.getSecuritySummaryAPI();
        	securitySummaryReportAPI.downloadChromePackage();
        	securitySummaryReportAPI.downloadHeadlessChrome();
        		
        	logger.log(Level.INFO, "Dependency package Downloading Successfully...");    
        	return true;
        }
        catch(Exception ex) {
        	logger.log(Level.SEVERE, "Exception while Downloading Dependency Package(ChromePackage,HeadlessChrome) ", ex);  	    	
        	return false;
        }		
	}
}
