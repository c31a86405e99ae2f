/*
 * Decides whether an MSP customer's license use has reached the alert percentage configured for
 * that customer, and sends the matching email alert. The two check methods compare managed counts
 * against allocated counts and fill a caller-supplied Properties with $…$ placeholder values.
 * sendAlert hands that same Properties, which must also carry a Long under "$customer_id$", to
 * sendAlertMail. sendAlertMail builds the alert, sends it only when isAlertEnabled finds the event
 * template enabled, and then records the send time. The check and send methods log exceptions
 * instead of throwing them.
 */
package com.adventnet.sym.server.msp;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.alerts.AlertConstants;
import com.adventnet.sym.server.alerts.DCAlertsConvertor;
import com.adventnet.sym.server.sdp.SdpRequestConstants;
import com.me.dc.msp.core.CustomerAlertUtil;
import com.me.dc.msp.core.CustomerUtil;
import com.me.dc.server.license.DCLicenseImplMSP;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.license.LicensePercentHandler;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.util.EMSProductUtil;
import com.me.emsalerts.notifications.core.AlertDetails;
import com.me.emsalerts.notifications.core.TemplatesUtil;
import com.me.emsalerts.notifications.core.handlers.EmailAlertsHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MSPAlertsHandler implements SdpRequestConstants {

	private static Logger logger = Logger.getLogger("CustomerLogger");

	private static String sourceClass = "MSPAlertsHandler";

	/**
	 * Returns true only when a percentage is configured, the customer has a nonzero computer
	 * allocation, the alert type is one of the two checked constants and the managed share is at
	 * or above the percentage. Placeholder values are written to emailProp even when the result is
	 * false. On an exception the status reached so far is returned.
	 */
	public boolean isComputerLicenseReached(long customerID, int managedCompCount, Properties emailProp, Long alertType) {
		String sourceMethod = "isComputerLicenseReached";
		boolean status = false;
		try {
			// Percentage for this customer and alert type under the DCMSP product code; a returned
			// -1 skips every check below and leaves the result false.
			double specifiedPercent = LicensePercentHandler.getInstance().getDeviceLicPercent(customerID, alertType, EMSProductUtil.getBitwiseValueForProductCode("DCMSP"));
			if (specifiedPercent != -1) {
				// Formatted with no decimals, so 80.0 becomes "80%".
				emailProp.put("$lic_specified_percent$", String.format("%.0f", specifiedPercent) + "%");// NO I18N
				SyMLogger.debug(logger, sourceClass, sourceMethod, "Alert Type : " + alertType);// NO I18N
				SyMLogger.debug(logger, sourceClass, sourceMethod, "User Specified License Percentage : " + specifiedPercent);// NO I18N
				String allocatedCmptrs = new DCLicenseImplMSP().getNoOfComputersAllocated(customerID);
				// The allocation arrives as a string; "0" skips the division below, so no
				// percentage is computed and the result stays false.
				if (!allocatedCmptrs.equalsIgnoreCase("0")) {
					int noOfAllocatedComp = Integer.parseInt(allocatedCmptrs);
					emailProp.put("$allocated_computer$", noOfAllocatedComp);
					emailProp.put("$managed_computer$", managedCompCount);
					// Example: 45 managed of 50 allocated gives 90.0; 2 of 3 gives 66.666…, which
					// the next line rounds to three decimals as 66.667.
					double calcPercent = ((double) managedCompCount / noOfAllocatedComp) * 100;
					calcPercent = Math.round(calcPercent * 1000) / 1000.0;
					emailProp.put("$calculated_lic_percent$", calcPercent);
					SyMLogger.debug(logger, sourceClass, sourceMethod, "Calculated License Percentage : " + calcPercent);// NO I18N
					if ((alertType.equals(AlertConstants.ALLOCATED_LIMIT_REACHED)) || (alertType.equals(AlertConstants.COMPUTER_LIMIT_REACHED_MAIL_TO_ADMIN))) {
						// Equality counts as reached, so a configured 90 fires at exactly 90.0.
						if (calcPercent >= specifiedPercent) {
							status = true;
							CustomerUtil customerUtil = new CustomerUtil();
							// Device counts are added only as mail context; with no map entry for
							// this customer the device placeholders stay unset, and a zero
							// allocation is shown as "No Limit".
							Map<Long, Integer> allocatedDeviceCount = customerUtil.getAllottedDeviceCount(Optional.of(customerID));
							if (allocatedDeviceCount.containsKey(customerID)) {
								int allocDevices = allocatedDeviceCount.get(customerID);
								if(allocDevices != 0){
									emailProp.put("$allocated_device$", allocDevices);
								}else{
									emailProp.put("$allocated_device$", "No Limit");
								}
								long managedDeviceCount = customerUtil.getManagedDeviceCount(customerID);
								emailProp.put("$managed_device$", managedDeviceCount);
							}
						}
					}
				}
			}
			SyMLogger.debug(logger, sourceClass, sourceMethod, "Whether the alerts should be sent or not after calculating License percentage : " + status);// NO I18N

		} catch (Exception ex) {
			logger.log(Level.WARNING, "License Alert :Exception occurred at MSPAlertsHandler-isComputerLicenseReached", ex);// NO I18N
		}
		return status;
	}

	/**
	 * Mirrors isComputerLicenseReached with the roles swapped: devices are measured under the
	 * MDMPMSP product code, and computer counts are added only as context once the percentage is
	 * met.
	 */
	public boolean isMobileDeviceLicenseReached(long customerID, int managedDeviceCount, Properties emailProp, Long alertType) {
		String sourceMethod = "isMobileDeviceLicenseReached";
		boolean status = false;
		try {
			double specifiedPercent = LicensePercentHandler.getInstance().getDeviceLicPercent(customerID, alertType, EMSProductUtil.getBitwiseValueForProductCode("MDMPMSP"));
			if (specifiedPercent != -1) {
				emailProp.put("$lic_specified_percent$", String.format("%.0f", specifiedPercent) + "%"); // NO I18N
				SyMLogger.debug(logger, sourceClass, sourceMethod, "Alert Type : " + alertType);// NO I18N
				SyMLogger.debug(logger, sourceClass, sourceMethod, "User Specified License Percentage : " + specifiedPercent);// NO I18N
				CustomerUtil customerUtil = new CustomerUtil();
				int allocDevices = customerUtil.getAllottedDeviceCount(Optional.of(customerID)).get(customerID);
				// A zero device allocation skips the percentage calculation and keeps the result
				// false.
				if(allocDevices != 0){
					emailProp.put("$allocated_device$", allocDevices);
					emailProp.put("$managed_device$", managedDeviceCount);
					double calcPercent = ((double) managedDeviceCount / allocDevices) * 100;
					calcPercent = Math.round(calcPercent * 1000) / 1000.0;
					emailProp.put("$calculated_lic_percent$", calcPercent);
					SyMLogger.debug(logger, sourceClass, sourceMethod, "Calculated License Percentage : " + calcPercent);// NO I18N
					if ((alertType.equals(AlertConstants.ALLOCATED_LIMIT_REACHED)) || (alertType.equals(AlertConstants.COMPUTER_LIMIT_REACHED_MAIL_TO_ADMIN))) {
						if (calcPercent >= specifiedPercent) {
							status = true;
							int allocatedCmptrs = Integer.parseInt(new DCLicenseImplMSP().getNoOfComputersAllocated(customerID));
							if(allocatedCmptrs != 0){
								emailProp.put("$allocated_computer$", allocatedCmptrs);
							}else{
								emailProp.put("$allocated_computer$", "No Limit");
							}
							emailProp.put("$managed_computer$", CustomerInfoUtil.getInstance().getManagedComputersCount(customerID, null));
						}
					}
				}
			}
			SyMLogger.debug(logger, sourceClass, sourceMethod, "Whether the alerts should be sent or not after calculating "+ "License percentage : " + status);// NO I18N
		} catch (Exception ex) {
			logger.log(Level.WARNING, "License Alert :Exception occurred at MSPAlertsHandler-isMobileDeviceLicenseReached", ex);// NO I18N
		}
		return status;
	}
	
	/**
	 * Uses the user who last updated this alert's event for the customer as the technician for the
	 * mail; if "$customer_id$" is not a Long the cast fails and the failure is only logged.
	 */
	public void sendAlert(Properties emailProp, Long alertType, String productCode){
		try{
			SyMLogger.info(logger, sourceClass, "sendMail", "Going to send a mail to for MSP License reaching specified percentage " +emailProp.get("$lic_specified_percent$"));
			CustomerAlertUtil customerAlertUtil =new  CustomerAlertUtil();
			Long userID = customerAlertUtil.getEventLastUpdatedUser(DCAlertsConvertor.newInstance().getEventCode(alertType),(Long) emailProp.get("$customer_id$"));
			sendAlertMail(alertType, (Long) emailProp.get("$customer_id$"), userID, emailProp, productCode);
		} catch (Exception ex) {
			logger.log(Level.WARNING, "MSP License Alert :Exception occurred at MSPAlertsHandler-sendAlert", ex);// NO I18N
		}
	}

	/**
	 * The alert data is built before the enabled check, but the mail is sent and the send time
	 * recorded only when isAlertEnabled returns true; the debug line below is logged either way.
	 */
	public void sendAlertMail(Long alertType, Long customerId, Long technicianID,Properties prop, String productCode) {
		TemplatesUtil templatesUtil=new TemplatesUtil();
		String sourceMethod = "sendMail";
		try {
			Long eventID = DCAlertsConvertor.newInstance().getEventCode(alertType);
			Properties alertProps = DCAlertsConvertor.newInstance().convertAlertsToEventVariables(alertType, prop);
			AlertDetails alertDetails = new AlertDetails(eventID, customerId, null, false);
			alertDetails.alertProps = alertProps;
			alertDetails.technicianID = technicianID;
			alertDetails.mediumID = templatesUtil.getMediumIdByName("EMAIL");
			EmailAlertsHandler emailAlertsHandler = new EmailAlertsHandler();
			HashMap alertData = emailAlertsHandler.constructAlertData(alertDetails);
			if (isAlertEnabled(alertDetails)) {
				emailAlertsHandler.sendAlert(emailAlertsHandler.getRecipients(eventID, templatesUtil.getMediumIdByName("EMAIL"), customerId, technicianID), alertData);
				// The send time is recorded under the given product code, and only after the send
				// call returns without throwing.
				LicensePercentHandler.getInstance().updateDeviceEmailSentTime(customerId, alertType, EMSProductUtil.getBitwiseValueForProductCode(productCode));
			}
			SyMLogger.debug(logger, sourceClass, sourceMethod, "Alert sent for AlertType=" + alertType);// NO I18N
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Exception while sending mail for Alert type" + alertType, ex);// NO I18N
		}
	}
	
	/**
	 * Resolves the event's template for this user and customer, falling back to the subcategory's
	 * default template when the per-user lookup returns -1, then reads ENABLED_STATUS from the
	 * first EventToTemplateRel row; an empty lookup means disabled. Its exceptions go to the
	 * caller.
	 */
	public boolean isAlertEnabled(AlertDetails alertDetails)throws DataAccessException, SyMException{
		Long eventCode = alertDetails.eventCode;
		Long mediumID = alertDetails.mediumID;
		Long userID = alertDetails.technicianID;
		Long customerID = alertDetails.customerID;

		boolean enabledStatus = false;
		TemplatesUtil templatesUtil = new TemplatesUtil();
		Long eventID = templatesUtil.getEventIDForCode(eventCode);
		Long subCategoryID = templatesUtil.getSubCategoryIDForEventCode(eventCode);
		Long templateID = templatesUtil.getTemplateIDForUser(subCategoryID, userID, customerID);
		if(templateID == -1) {
			templateID = templatesUtil.getDefaultTemplateForSubCategory(subCategoryID);
		}
		DataObject eventTemplateDO = new TemplatesUtil().getEventTemplateRelDO(eventID, templateID, mediumID, userID, customerID); 
		if (!eventTemplateDO.isEmpty()) {
			Row eventTemplateRow = eventTemplateDO.getFirstRow("EventToTemplateRel");
			enabledStatus = (Boolean) eventTemplateRow.get("ENABLED_STATUS");
		}
		return enabledStatus;
    }
}
