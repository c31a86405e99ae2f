/*
 * Shared base for email alert handlers: it drops empty addresses, builds the base mail properties,
 * checks that mail can be sent, sends one email per recipient and records failures. Subclasses
 * extend constructAlertData to add template values. Recipients travel under userEmails, first in
 * the alert JSON and then as a JSONArray in the properties that sendAlerts reads back. Failure
 * logging is driven by alert JSON keys: validationError or executionError with their Remark and
 * Argument entries, loginName, and alertErrorType, which picks the event log (the default) or the
 * alerts list.
 */
package com.me.devicemanagement.onpremise.server.emsalerts;

import com.me.devicemanagement.framework.server.alerts.AlertDataListener;
import com.me.devicemanagement.framework.server.alerts.AlertsUtil;
import com.me.devicemanagement.framework.server.authentication.DCUserConstants;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.logger.DMSecurityLogger;
import com.me.devicemanagement.framework.webclient.common.ProductUrlLoader;
import com.me.devicemanagement.onpremise.server.factory.ApiFactoryProvider;
import com.me.ems.framework.uac.aduserprovision.ADUserProvisionFWConstant;
import com.me.ems.onpremise.featureflags.UMFlags;
import com.me.ems.onpremise.uac.core.CoreUserUtil;
import com.me.emsalerts.notifications.core.AlertDetails;
import com.me.emsalerts.notifications.core.TemplatesUtil;
import com.me.emsalerts.notifications.core.handlers.EmailAlertsHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class MailAlertsDataListener implements AlertDataListener
{
	protected static Logger logger = Logger.getLogger("UserManagementLogger");

	@Override
	public HashMap constructAlertDataAndSend(JSONObject alertDetails) throws Exception
	{
		// Empty strings are removed in place; a null or missing array skips the loop and falls
		// through to the error result.
		final JSONArray emails = alertDetails.optJSONArray("userEmails");
		for (int index = 0; emails != null && index < emails.length(); ++index)
		{
			// Entries must be strings; any other type fails this cast with a ClassCastException
			// that leaves the method.
			final String email = (String) emails.get(index);
			if (email.isEmpty())
			{
				// Example: [a, "", "", b] removes index 1, steps back so index 1 is checked again,
				// removes the second empty entry, then reaches b, ending as [a, b].
				emails.remove(index);
				// the next entry has moved into this index
				--index;
			}
		}
		if (emails != null && emails.length() != 0)
		{
			return AlertDataListener.super.constructAlertDataAndSend(alertDetails);
		}
		// With no usable address nothing is sent, and the caller gets a map holding only status
		// error, built as an anonymous HashMap subclass.
		return new HashMap<String, Object>()
		{
			{
				this.put("status", "error");
			}
		};
	}
	
	@Override
	public Properties constructAlertData(final JSONObject alertDetails) throws Exception
	{
		final Properties defaultValues = new Properties();
		final Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
		// Customer ID is added only when non-null, since Properties, being a Hashtable, rejects
		// null values.
		if (customerId != null)
		{
			defaultValues.put("customerID", CustomerInfoUtil.getInstance().getCustomerId());
		}
		defaultValues.put("$product_name$", ProductUrlLoader.getInstance().getValue("productname"));
		final Object emails = (Object) alertDetails.optJSONArray("userEmails");
		defaultValues.put("userEmails", emails);
		return defaultValues;
	}

	@Override
	public JSONObject validateAndLog(JSONObject alertDetails)
	{
		// With the user-without-SMTP flag on, an unconfigured mail server does not stop the alert;
		// otherwise it marks the alert invalid without logging anything.
		boolean isUserWithOutMailServer = UMFlags.isUserWithoutSmtp();
		if (!isUserWithOutMailServer && !ApiFactoryProvider.getMailSettingAPI().isMailServerConfigured())
		{
			alertDetails.put("invalid", true);
			return alertDetails;
		}
		JSONArray emails = alertDetails.optJSONArray("userEmails");
		// Logging happens at most once: with validationError present the first address already
		// logs and breaks; without it every address is read and the alert stays valid, as it does
		// for an empty array.
		for (int i = 0; i < emails.length(); i++)
		{
			emails.getString(i);
			if (!alertDetails.has("validationError"))
			{
				continue;
			}
			// A missing alertErrorType counts as alertActionLog; a value matching neither name
			// logs nothing but still marks the alert invalid.
			if (alertDetails.optString("alertErrorType", "alertActionLog").equalsIgnoreCase("alertActionLog"))
			{
				DCEventLogUtil.getInstance().addEvent(alertDetails.getInt("validationError"),
						alertDetails.getString("loginName"), null,
						alertDetails.getString("validationRemark"),
						alertDetails.getString("validationArgument"), true);
			}
			else if (alertDetails.optString("alertErrorType").equalsIgnoreCase("alertErrorAlerts"))
			{
				AlertsUtil.getInstance().addAlert(Long.valueOf(alertDetails.getLong("validationError")),
						alertDetails.getString("validationRemark"),
						alertDetails.getString("validationArgument"));
			}
			alertDetails.put("invalid", true);
			break;
		}
		return alertDetails;
	}

	@Override
	public HashMap postAlertHandling(JSONObject alertDetails, HashMap alertResponse)
	{
		// Logs only when the send reported status error and the alert JSON has executionError,
		// choosing the target as validateAndLog does; the response is returned unchanged.
		if (alertResponse != null && alertResponse.get("status").equals("error")
				&& alertDetails.has("executionError"))
		{
			if (alertDetails.optString("alertErrorType", "alertActionLog").equalsIgnoreCase("alertActionLog"))
			{
				DCEventLogUtil.getInstance().addEvent(alertDetails.getInt("executionError"),
						alertDetails.getString("loginName"), null,
						alertDetails.getString("executionRemark"),
						alertDetails.getString("executionArgument"), true);
			}
			else if (alertDetails.optString("alertErrorType").equalsIgnoreCase("alertErrorAlerts"))
			{
				AlertsUtil.getInstance().addAlert(Long.valueOf(alertDetails.getLong("executionError")),
						alertDetails.getString("executionRemark"),
						alertDetails.getString("executionArgument"));
			}
		}
		return alertResponse;
	}
	
	@Override
	public HashMap<String, Object> sendAlerts(JSONObject alertObject, Properties alertProps)
	{
		List emailids = new ArrayList();
		// The cast sits outside the try, so a value that is not a JSONArray propagates; non-null
		// entries are copied into the list that drives the send loop.
		JSONArray emailIdsJSONArray = (JSONArray)alertProps.get("userEmails");
		for (Object emailId : emailIdsJSONArray) {
				if (emailId != null) {
					emailids.add(emailId);
				}
		}
		boolean quickSend = true;
        // quickSend is true unless the property is set, and then it must hold a Boolean.
        if(alertProps.get("quickSend") != null) { 
        	quickSend = (boolean)alertProps.get("quickSend"); 
        }
        
        TemplatesUtil templatesUtil = new TemplatesUtil();
        HashMap<String, Object> alertResponse = new HashMap<String,Object>();
        
        // Must be a Long, since this cast is outside the try; a null fails inside the try no later
        // than the range check and yields status error.
        final Long eventCode = (Long)alertProps.get("eventCode");
	    try {
	    	final Long userEventCodeStartRange = DCUserConstants.UserAlertConstant.NEW_USER_ACCOUNT_ACTIVATION;
	    	final Long userEventCodeEndRange = ADUserProvisionFWConstant.UserAlert.AD_USER_PROVISION_SYNC_SUMMARY_UPTO_DATE;
	    	
	        final Long customerId = (Long)alertProps.get("customerID");
	    	AlertDetails alertDetails = new AlertDetails(eventCode, customerId, (Long) alertProps.get("currentUserID"), false);
	    	
			alertDetails.alertProps = alertProps;
			alertDetails.mediumID = templatesUtil.getMediumIdByName("EMAIL");
			
			EmailAlertsHandler emailAlertsHandler = new EmailAlertsHandler();
			final HashMap<String, Object> alertData = emailAlertsHandler.constructAlertData(alertDetails);
			HashMap<String, String> mailImages = new HashMap<>();
			mailImages.put("OrgLogo", CustomerInfoUtil.getInstance().getLogoPath(customerId));
			
	        JSONObject inlineObj = new JSONObject();
	        inlineObj.put("InlineImages",mailImages);
	        alertData.put("additionalParams",inlineObj);
	        alertData.put("quickSend",  quickSend);
	        boolean isUserwithoutMail = UMFlags.isUserWithoutSmtp();
	        // The range test is inclusive: codes from NEW_USER_ACCOUNT_ACTIVATION to
	        // AD_USER_PROVISION_SYNC_SUMMARY_UPTO_DATE are not mailed when the user-without-SMTP
	        // flag is on, and report status error.
	        if (!(eventCode < userEventCodeStartRange || eventCode > userEventCodeEndRange) 
	        		&& isUserwithoutMail) {
	        	alertResponse.put("status", "error");
	        } else {
	        	DMSecurityLogger.info(logger, CoreUserUtil.class.getName(), "sendAlertMail", "sending mail alert with data: {0}", alertProps);
	        	// Each address gets its own send and postAlertHandling call; the returned map is
	        	// the last address's response, or an empty map when the list is empty.
	        	for (final Object emailId : emailids) {
	        		alertResponse = emailAlertsHandler.sendAlert(emailId, alertData);
	        		postAlertHandling(alertObject, alertResponse);
	        	}
			
	        	logger.log(Level.INFO, "Alert sent for AlertType {0}", eventCode);
	        }
        } catch (Exception ex) {
        	logger.log(Level.WARNING, "Exception while sending mail for Alert type = " + eventCode, ex);
        	alertResponse.put("status", "error");
        }
        
    	return alertResponse;
	}

}
