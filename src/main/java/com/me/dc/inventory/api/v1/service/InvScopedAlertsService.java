/*
 * Reads and writes inventory alert settings for one alert target, a remote office or a custom
 * group, and lists the remote offices and custom groups a user can pick as targets. The read path
 * turns the target's TechAlertTargetRel rows into nested tables of alert name to alertID and
 * enabled flag. It then adds thresholds, notification contacts and per-template configured flags.
 * The write path runs in a fixed order: it updates the Target row, then the event-to-template rows
 * and notification mediums, then stages TechAlertTargetRel rows in one DataObject that is written
 * once at the end. Both paths take their alert-name-to-ID tables from the shared inventoryService
 * field.
 */
package com.me.dc.inventory.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomGroupingHandler;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.inventory.InvUtil;
import com.adventnet.sym.server.inventory.alerts.InvScopedAlertsUtil;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.webclient.inventory.InvReportsUtil;
import com.me.dc.inventory.constants.InvAlertConstants;
import com.me.dc.inventory.core.InventoryUtil;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.message.MessageProvider;
import com.me.emsalerts.notifications.core.TemplatesUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONObject;

/**
 * Every method builds its own InvScopedAlertsUtil or TemplatesUtil, so the only state kept between
 * calls is the logger and the inventoryService field.
 */
public class InvScopedAlertsService {

	/**
	 * All methods log to this named logger, so the read, write and list paths share one log.
	 */
	Logger logger = Logger.getLogger("InvScopedAlertsLog");
	/**
	 * Supplies the name-to-ID Hashtables for each alert section. The code casts their values to
	 * Integer, and every helper below iterates over their keys.
	 */
	InventoryService inventoryService = new InventoryService();

	private static String sourceClass = InvScopedAlertsService.class.getName();

	/**
	 * Returns a partial table if anything throws. Both catch blocks only log, so the caller gets
	 * whichever sections were filled before the failure.
	 */
	public Hashtable getConfigureAlertsForTarget(DCUser dcUser, Long customerID, Long targetID){
		Hashtable hashtable = new Hashtable();
		// A null targetID means a new configuration. The branch near the end then creates a Target
		// row and returns its targetID instead of targetDetails.
		boolean isModify = (targetID != null);
		Long userID = dcUser.getUserID();
		TemplatesUtil templatesUtil = new TemplatesUtil();
		InvScopedAlertsUtil invScopedAlertsUtil = new InvScopedAlertsUtil();
		// Filtering on both customer and target makes dataObject hold only this target's rows.
		// constructJSONForTarget can then match a row by ALERT_TYPE_ID alone.
		Criteria cRelation = new Criteria(Column.getColumn("TechAlertTargetRel","CUSTOMER_ID"),customerID,QueryConstants.EQUAL);
		cRelation = cRelation.and(new Criteria(Column.getColumn("TechAlertTargetRel","TARGET_ID"),targetID,QueryConstants.EQUAL));
		try {
			DataObject dataObject = DataAccess.get("TechAlertTargetRel",cRelation);
			Hashtable hardwareTable = new Hashtable();
			// Each entry becomes {alertName, alertID, enabled}, and enabled is false for any alert
			// type with no stored row.
			hardwareTable.put("added",constructJSONForTarget(inventoryService.getHardwareAddList(),dataObject));
			hardwareTable.put("removed",constructJSONForTarget(inventoryService.getHardwareRemoveList(),dataObject));
			hashtable.put("hardware",hardwareTable);
			Hashtable softwareTable = new Hashtable();
			softwareTable.put("added",constructJSONForTarget(inventoryService.getSoftwareAddList(),dataObject));
			softwareTable.put("removed",constructJSONForTarget(inventoryService.getSoftwareRemoveList(),dataObject));
			hashtable.put("software",softwareTable);
			// The diskSpace section is keyed directly by alert name, so the list must contain both
			// logicalDiskFreeSpace and hardDiskFreeSpace. setDiskSpacePercentForTarget reads those
			// two entries without a null check.
			Hashtable diskSpaceTable = constructJSONForTarget(inventoryService.getDiskSpaceList(),dataObject);
			diskSpaceTable = setDiskSpacePercentForTarget(diskSpaceTable,"logicalDiskFreeSpace",customerID,targetID);
			diskSpaceTable = setDiskSpacePercentForTarget(diskSpaceTable,"hardDiskFreeSpace",customerID,targetID);
			hashtable.put("diskSpace",diskSpaceTable);
			// Only a target that isAlertConfiguredForTarget's util reports as the all-computers
			// group gets the customer's real license and certificate thresholds. Every other
			// target passes -1 in place of the customer and user IDs.
			if(invScopedAlertsUtil.isTargetIdsForAllComputersGroup(Arrays.asList(targetID))){
				Hashtable licenseTable = constructJSONForTarget(inventoryService.getLicenseList(),dataObject);
				licenseTable = inventoryService.setLicensePercent(licenseTable,"licenseUsageLimit",customerID);
				licenseTable = inventoryService.setLicenseExpiryDays(licenseTable,"licenseExpiry",customerID,userID);
				hashtable.put("license",licenseTable);
				Hashtable certificateTable = constructJSONForTarget(inventoryService.getCertificateList(),dataObject);
				certificateTable = inventoryService.setCertificateExpiryDays(certificateTable,"certificateExpiry",customerID,userID);
				hashtable.put("certificate",certificateTable);
			}else {
				Hashtable licenseTable = constructJSONForTarget(inventoryService.getLicenseList(),dataObject);
				licenseTable = inventoryService.setLicensePercent(licenseTable,"licenseUsageLimit", -1L);
				licenseTable = inventoryService.setLicenseExpiryDays(licenseTable,"licenseExpiry",-1L,-1L);
				hashtable.put("license",licenseTable);
				Hashtable certificateTable = constructJSONForTarget(inventoryService.getCertificateList(),dataObject);
				certificateTable = inventoryService.setCertificateExpiryDays(certificateTable,"certificateExpiry",-1L,-1L);
				hashtable.put("certificate",certificateTable);
			}
			// The two subscription lists start empty and are only handed to
			// convertAlertIdsToEventIDs before the email and SMS lookups below, so whatever they
			// hold comes from that call.
			DataObject eventTemplateDO = templatesUtil.getEventDOForTarget(targetID,customerID);
			List emailIdSubsribedEventList = new ArrayList();
			List smsSubscribedEventList = new ArrayList();
			//Get a list of enabled events		
			ArrayList alertsEnabledList = templatesUtil.getAlertsEnabledEventListForTarget(customerID,targetID);
			// The returned table replaces the one built so far, so every key added after this line
			// goes into that returned object.
			hashtable = inventoryService.convertAlertIdsToEventIDs(hashtable,eventTemplateDO,emailIdSubsribedEventList,smsSubscribedEventList,alertsEnabledList);
			//If modify, return target details from target table, else populate the target table.
			if(isModify){
				// On modify the stored target details are passed through. targetMap is null here
				// because no posted details exist on a read.
				hashtable.put("targetDetails",invScopedAlertsUtil.getTargetDetailsForAlert(targetID,null));
			} else {
				hashtable.put("targetID",invScopedAlertsUtil.populateTargetTable(userID,customerID,null));
			}
			// In HTR integration mode the notificationEmail key is left out entirely, while
			// notificationUser and notificationPhoneNo are always added.
			if(!SolutionUtil.getInstance().isInvHTRIntegrationMode()){
				String notificationEmail = templatesUtil.getEmailAddressForTargetEvent(customerID,targetID,emailIdSubsribedEventList);
				hashtable.put("notificationEmail",notificationEmail);
			}
			// Hashtable.put throws NullPointerException on a null value. A null from either lookup
			// would jump to the catch and leave configureStatus out of the result.
			hashtable.put("notificationUser", (templatesUtil.getSMSUserIDForTargetEvent(customerID,targetID,smsSubscribedEventList)));
			hashtable.put("notificationPhoneNo", (templatesUtil.getPhoneNoForTargetEvent(customerID,targetID,smsSubscribedEventList)));

			// Maps each UI alert key to whether a template with the given display name is
			// configured for this target and customer, fifteen entries in all.
			Hashtable configurationStatusTable = new Hashtable();
			configurationStatusTable.put("hardwareAdded", templatesUtil.isTemplateConfiguredForTarget("Hardware Added",targetID,customerID));
			configurationStatusTable.put("hardwareRemoved", templatesUtil.isTemplateConfiguredForTarget("Hardware Removed",targetID,customerID));
			configurationStatusTable.put("allSoftwareAdded", templatesUtil.isTemplateConfiguredForTarget("Software Installation",targetID,customerID));
			configurationStatusTable.put("commercialSoftwareAdded", templatesUtil.isTemplateConfiguredForTarget("Commercial Software Installation",targetID,customerID));
			configurationStatusTable.put("prohibitedSoftwareAdded", templatesUtil.isTemplateConfiguredForTarget("Prohibited Software Installation",targetID,customerID));
			configurationStatusTable.put("allSoftwareRemoved", templatesUtil.isTemplateConfiguredForTarget("Software Uninstallation",targetID,customerID));
			configurationStatusTable.put("commercialSoftwareRemoved", templatesUtil.isTemplateConfiguredForTarget("Commercial Software Uninstallation",targetID,customerID));
			configurationStatusTable.put("licenseUsageLimit", templatesUtil.isTemplateConfiguredForTarget("Software license usage alert",targetID,customerID));
			configurationStatusTable.put("licenseUsedAfterExpiry", templatesUtil.isTemplateConfiguredForTarget("License expired software detected alert",targetID,customerID));
			configurationStatusTable.put("underLicense", templatesUtil.isTemplateConfiguredForTarget("Under licensed software",targetID,customerID));
			configurationStatusTable.put("certificateExpiry", templatesUtil.isTemplateConfiguredForTarget("Certificate to be expired",targetID,customerID));
			configurationStatusTable.put("logicalDiskFreeSpace", templatesUtil.isTemplateConfiguredForTarget("Individual Disk free space alert",targetID,customerID));
			configurationStatusTable.put("hardDiskFreeSpace", templatesUtil.isTemplateConfiguredForTarget("Overall free space alert",targetID,customerID));
			configurationStatusTable.put("licenseExpiryInfo", templatesUtil.isTemplateConfiguredForTarget("License to be expired information",targetID,customerID));
			configurationStatusTable.put("licenseExpiryWarning", templatesUtil.isTemplateConfiguredForTarget("License to be expired warning",targetID,customerID));

			hashtable.put("configureStatus",configurationStatusTable);
		} catch(DataAccessException e){
			logger.log(Level.INFO,"Exception while getting configure alerts for target...",e);
		} catch(Exception e){
			logger.log(Level.INFO,"Exception while getting configure alerts for target...",e);
		}
		return hashtable;
	}

	/**
	 * Failures inside the try only flip status to "failure". The message closing, security log and
	 * event log after it still run. Work already persisted before the failure stays, because
	 * updateTargetForAlerts and the event updates write immediately.
	 */
	public Hashtable addOrUpdateConfigureAlertsForTarget(DCUser dcUser, Long customerID, Map postData, Long targetID, boolean isModify){
		InvScopedAlertsUtil invScopedAlertsUtil = new InvScopedAlertsUtil();
		JSONObject logData = new JSONObject();
		// On add, this map must carry scopeID and scopeType. They are written to the Target row
		// and also decide whether license and certificate alerts apply.
		LinkedHashMap targetMap = (LinkedHashMap) (postData.get("targetDetails"));

		Hashtable hashtable = new Hashtable();
		// This lookup, the scopeType unboxing and the toString on targetDisplayName sit outside
		// the try. A failure in any of them propagates to the caller with no status table and no
		// event log.
		Hashtable targetDetails = invScopedAlertsUtil.getTargetDetailsForAlert(targetID,targetMap);
	
		// Only scope type 1 gets the "Remote Office - " label; any other value is labeled "Custom
		// Group - ". The label is used only in the event log remarks.
		String targetType = (((Long) targetDetails.get("scopeType")) == 1L) ? "Remote Office - " : "Custom Group - ";
	
		String status = "success";
		String targetDisplayName = targetDetails.get("targetDisplayName").toString();
		String statusMessage = "Successfully " + ((isModify)?"Updated":"Added") +" Configure Alerts for TargetID - "+targetID;
		Long userID = dcUser.getUserID();
		Long loginID = dcUser.getLoginID();
		logData.put("Customer_ID", customerID);
		try {			
			logger.log(Level.INFO,"/********** START OF "+((isModify)?"UPDATE":"ADD")+" CONFIGURE ALERTS FOR TARGET ID - "+targetID+" **********/");
			
			

			// Any DataAccessException here arrives wrapped in a RuntimeException, so it is handled
			// by the generic catch, not the DataAccessException one.
			updateTargetForAlerts(targetID,targetMap,userID,isModify);
			logger.log(Level.INFO,"Successfully updated target details");

			// Loaded after the target update and before any event change, so
			// updateAllEventsForTarget edits and persists this snapshot row by row.
			DataObject eventsDO = (new TemplatesUtil()).getEventDOForTarget(targetID,customerID);

			// updateAllEventsForTarget logs its own exceptions and rethrows them. A failure in event or
			// medium updates therefore turns the returned status into "failure".
			updateAllEventsForTarget(customerID,targetID,postData,eventsDO,isModify);
			logger.log(Level.INFO,"Successfully updated event and medium details");

			// Unlike the read path, this filters on TARGET_ID only. The DataObject holds every
			// customer's rows for the target, and new rows are added to it.
			Criteria cTarget = new Criteria(Column.getColumn("TechAlertTargetRel","TARGET_ID"),targetID,QueryConstants.EQUAL);
			DataObject dataObject = DataAccess.get("TechAlertTargetRel",cTarget);
			// The hardware, software, license, certificate and disk helpers only stage changes in
			// dataObject. Nothing reaches the table until DataAccess.update near the end of the
			// try.
			updateHardwareAlertsForTarget(customerID,loginID,targetID,postData,dataObject);
			logger.log(Level.INFO,"Successfully added hardware details to DO");
			updateSoftwareAlertsForTarget(customerID,loginID,targetID,postData,dataObject);
			logger.log(Level.INFO,"Successfully added software details to DO");
			// Because && binds tighter than ||, this is true for a modified all-computers target,
			// or for a new target with scopeType 2 whose group category is 10. The same test
			// guards the certificate and license events in updateAllEventsForTarget, so the two
			// must change together.
			if(isModify && invScopedAlertsUtil.isTargetIdsForAllComputersGroup(Arrays.asList(targetID)) || (!isModify && targetMap.get("scopeType").toString().equals(String.valueOf(2L)) && CustomGroupingHandler.getCustomGroupCategory(Long.valueOf(targetMap.get("scopeID").toString())) == 10 )){
				updateLicenseAlertsForTarget(customerID,loginID,targetID,postData,dataObject);
				logger.log(Level.INFO,"Successfully updated license percent, license expiry days and added license details to DO");
				updateCertificateAlertsForTarget(customerID,loginID,targetID,postData,dataObject);
				logger.log(Level.INFO,"Successfully updated certificate expiry days and added certificate details to DO");
			}
			else{
				// Targets that fail the test have their license and certificate template
				// configuration removed instead of updated.
				invScopedAlertsUtil.removeLicCertTemplateConfigured(targetID);
			}
			updateDiskSpaceAlertsForTarget(customerID,loginID,userID,targetID,postData,dataObject);
			logger.log(Level.INFO,"Successfully updated Disk Space Free percent and Disk Space logical percent and added disk space details to DO");
			
			// One write persists all staged TechAlertTargetRel inserts and updates. A failure here
			// rolls none of the earlier target, event or medium writes back.
			DataAccess.update(dataObject);
			logger.log(Level.INFO,"Successfully updated DataObject - "+dataObject);
			// The posted configuration and user ID go into the security log only on success.
			logData.put("Configure_Alert_Details",postData);
			logData.put("User_ID",userID);
		} catch (DataAccessException e) {
			logger.log(Level.SEVERE,"Exception while "+((isModify)?"Updating":"Adding")+" configure alerts...",e);
			status = "failure";
			statusMessage = "Unable to "+((isModify)?"Update":"Add")+" the configure alerts with given details.";
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Exception while "+((isModify)?"Updating":"Adding")+" configure alerts...",e);
			status = "failure";
			statusMessage = "Unable to "+((isModify)?"Update":"Add")+" the configure alerts with given details.";
		}
		InventoryUtil inventoryUtil = new InventoryUtil();
		MessageProvider messageProvider = MessageProvider.getInstance();
		// Closes each ENABLE_EMAIL_ALERTS message for the user whether or not the save succeeded.
		// contentID and pageID are parsed from their string forms, and a parse failure here is
		// outside the try.
		for (Iterator iterator = ((ArrayList) inventoryUtil.getMessageDetails().get("ENABLE_EMAIL_ALERTS")).iterator(); iterator.hasNext();)
		{
			Hashtable hashtable1 = (Hashtable)iterator.next();
			messageProvider.closeMsgForUser(userID, Long.valueOf(Long.parseLong(hashtable1.get("contentID").toString())), Long.valueOf(Long.parseLong(hashtable1.get("pageID").toString())), customerID);
		}
		logger.log(Level.INFO,"/********** END OF "+((isModify)?"UPDATE":"ADD")+" CONFIGURE ALERTS FOR TARGET ID - "+targetID+" **********/");
		hashtable.put("status",status);
		hashtable.put("statusMessage",statusMessage);
		logData.put("status", status);
		logData.put("statusMessage",statusMessage);
		// The action name follows isModify, and the logged status and message reflect the outcome
		// set above.
		SecurityOneLineLogger.log("Inventory",(isModify) ? "Configure_Alerts_Target_Update" : "Configure_Alerts_Target_Add",logData,Level.INFO);
		String remarks;
		int eventLogConstant;
		// The event log entry is written even when status is "failure": 1131 with "modified"
		// remarks for a modify, 1132 with "created" remarks for an add.
		if(isModify){
			remarks = "Existing target based alert for "+targetType+targetDisplayName+" has been modified.";
			eventLogConstant = 1131;
		}else{
			remarks = "A target based alert for "+targetType+targetDisplayName+" has been created.";
			eventLogConstant = 1132;
		}
		InvUtil.addEventLog(eventLogConstant, customerID, remarks);
		return hashtable;
	}

	/**
	 * Delegates entirely to the util, passing the posted targetDetails map cast to LinkedHashMap.
	 */
	public Hashtable saveConfigureAlertsForTarget(DCUser dcUser, Long customerID,Map postData,Long targetID){
		InvScopedAlertsUtil invScopedAlertsUtil = new InvScopedAlertsUtil();
		return invScopedAlertsUtil.saveConfigureAlertDetailsForTarget(targetID,(LinkedHashMap) postData.get("targetDetails"),dcUser,customerID);
	}

	/**
	 * The body must carry the list under "targetIDs". The third argument is passed as null.
	 */
	public Hashtable deleteConfigureAlertsForTarget(Long customerID,Map targetIDs){
		InvScopedAlertsUtil invScopedAlertsUtil = new InvScopedAlertsUtil();
		return invScopedAlertsUtil.deleteConfigureAlertsForTarget((List) targetIDs.get("targetIDs"),customerID,null);
	}

	/**
	 * A null target ID for the scope yields only isConfigured false; otherwise the result also
	 * carries the found targetID.
	 */
	public Hashtable isAlertConfiguredForTarget(Long customerID,Long scopeID,Long scopeType){
		InvScopedAlertsUtil invScopedAlertsUtil = new InvScopedAlertsUtil();
		Hashtable hashtable = new Hashtable();
		Long targetID = invScopedAlertsUtil.getTargetIDForScope(customerID,scopeID,scopeType);
		if(targetID == null){
			hashtable.put("isConfigured", false);
		} else {
			hashtable.put("isConfigured", (true));
			hashtable.put("targetID", (targetID));
		}
		return hashtable;
	}

	public Hashtable isAlertConfiguredForUser(DCUser dcUser, Long customerID){
		InvScopedAlertsUtil invScopedAlertsUtil = new InvScopedAlertsUtil();
		Hashtable hashtable = new Hashtable();
		hashtable.put("isConfigured", (invScopedAlertsUtil.isTargetUnderUserScope(dcUser,customerID,null)));
		return hashtable;
	}

	/**
	 * For each entry of eventList, whose keys are alert names and values are Integer event codes,
	 * the method copies the posted enabled flag onto the matching EventToTemplateRel rows. It then
	 * updates the notification mediums of each row. Rows are persisted one at a time, so a later
	 * failure leaves earlier events changed.
	 */
	private void updateAddedRemovedEventsForTarget(Long customerID,Long targetID,LinkedHashMap eventMap,DataObject eventDataObject, Hashtable eventList,Hashtable mediumDetails) throws DataAccessException, SyMException{
		Iterator iterator = eventList.keySet().iterator();
		TemplatesUtil templatesUtil = new TemplatesUtil();
		while(iterator.hasNext()){
			Boolean alertTemplate = true;
			String key = (iterator.next().toString());
			int eventCode = ((Integer) eventList.get(key));
			// eventMap must contain every key of eventList with an "enabled" Boolean; a missing
			// entry throws NullPointerException on the next line.
			LinkedHashMap currentEventMap = ((LinkedHashMap) eventMap.get(key));
			boolean eventStatus = ((Boolean) currentEventMap.get("enabled"));
			// Runs once per key, or twice when the code is 1061, because the second pass switches
			// the code to 1062 and reuses the same enabled flag and mediums.
			while(alertTemplate){
				Long subCategoryID = templatesUtil.getSubCategoryIDForEventCode((long)eventCode);
				Long templateID = templatesUtil.getTemplateIDForTarget(subCategoryID, targetID, customerID);
				// -1 marks that no template is assigned to the target for this subcategory, so the
				// subcategory's default template is used instead.
				if(templateID == -1){
					templateID = templatesUtil.getDefaultTemplateForSubCategory(templatesUtil.getSubCategoryIDForEventCode((long)eventCode));
				}

				DataObject eventsDO = DataAccess.get("EMSEvents",new Criteria(Column.getColumn("EMSEvents","EVENT_CODE"),Integer.valueOf(eventCode),QueryConstants.EQUAL));
				Long eventID = (Long)eventsDO.getFirstValue("EMSEvents","EVENT_ID");
				Criteria eventCriteria = new Criteria(Column.getColumn("EventToTemplateRel","EVENT_ID"),eventID,QueryConstants.EQUAL);
				Criteria templateCriteria = new Criteria(Column.getColumn("EventToTemplateRel","TEMPLATE_ID"),templateID,QueryConstants.EQUAL);
				Iterator eventItr = eventDataObject.getRows("EventToTemplateRel", (eventCriteria.and(templateCriteria)));
				// Stays -1 when no EventToTemplateRel row matches the event and template; the loop
				// body then never runs and no medium details are touched.
				Long eventTemplateRelID = -1L;
				while(eventItr.hasNext()){
					Row eventRow = (Row) eventItr.next();
					eventRow.set("ENABLED_STATUS",Boolean.valueOf(eventStatus));
					eventTemplateRelID = ((Long)eventRow.get("EVENT_TEMPLATE_REL_ID"));
					Long mediumID = (Long)eventRow.get("MEDIUM_ID");
					eventDataObject.updateRow(eventRow);
					// The whole eventDataObject is written after each matching row, so every
					// change made to it so far is persisted at this point.
					DataAccess.update(eventDataObject);
					inventoryService.addOrUpdateMediumDetails(eventTemplateRelID,mediumDetails,mediumID);
				}
				// event 1061 is followed by a second pass for event 1062 with the same settings
				if(eventCode == 1061){
					eventCode = 1062;
				} else {
					alertTemplate = false;
				}
			}
		}
	}

	/**
	 * On add, this copies scopeID and scopeType from targetMap onto the Target row. On modify, it
	 * only stamps the update time and the modifying user. getRow takes the first Target row for
	 * the ID.
	 */
	public void updateTargetForAlerts(Long targetID, LinkedHashMap targetMap, Long userID, boolean isModify){
		try {
			DataObject dobj = DataAccess.get("Target", new Criteria(Column.getColumn("Target", "TARGET_ID"), targetID, QueryConstants.EQUAL));
			Row targetRow = dobj.getRow("Target");
			if(!isModify){
				targetRow.set("SCOPE_ID",targetMap.get("scopeID"));
				targetRow.set("SCOPE_TYPE",targetMap.get("scopeType"));
			} else {
				targetRow.set("DB_UPDATED_TIME", SyMUtil.getCurrentTimeInMillis());
				targetRow.set("MODIFIED_BY", userID);
			}
			dobj.updateRow(targetRow);
			DataAccess.update(dobj);
		} catch (DataAccessException e) {
			// Wrapped unchecked so callers without a DataAccessException clause can use the
			// method; addOrUpdateConfigureAlertsForTarget handles it in its generic catch.
			throw new RuntimeException(e);
		}
	}

	/**
	 * postData must hold software.removed and software.added. Removed alerts are staged before
	 * added ones, each against its own alert-type list.
	 */
	private void updateSoftwareAlertsForTarget(Long customerID, Long techID, Long targetID, Map postData, DataObject dataObject) throws DataAccessException{
		LinkedHashMap softwareMap = ((LinkedHashMap) postData.get("software"));
		LinkedHashMap softwareDetailMap = ((LinkedHashMap) softwareMap.get("removed"));
		updateAddedRemovedAlertForTarget(customerID,techID,targetID,softwareDetailMap,dataObject,inventoryService.getSoftwareRemoveList());
		softwareDetailMap = ((LinkedHashMap) softwareMap.get("added"));
		updateAddedRemovedAlertForTarget(customerID,techID,targetID,softwareDetailMap,dataObject,inventoryService.getSoftwareAddList());
	}

	/**
	 * Same shape as the software method: hardware.removed is staged first, then hardware.added.
	 */
	private void updateHardwareAlertsForTarget(Long customerID, Long techID, Long targetID, Map postData, DataObject dataObject) throws DataAccessException{
		LinkedHashMap hardwareMap = ((LinkedHashMap) postData.get("hardware"));
		LinkedHashMap hardwareDetailMap = ((LinkedHashMap) hardwareMap.get("removed"));
		updateAddedRemovedAlertForTarget(customerID,techID,targetID,hardwareDetailMap,dataObject,inventoryService.getHardwareRemoveList());
		hardwareDetailMap = ((LinkedHashMap) hardwareMap.get("added"));
		updateAddedRemovedAlertForTarget(customerID,techID,targetID,hardwareDetailMap,dataObject,inventoryService.getHardwareAddList());
	}

	/**
	 * Upserts one TechAlertTargetRel row per alert type in hardwareList. For example, an alert
	 * with ID 5 posted as enabled true updates EMAIL_ALERT on an existing row with ALERT_TYPE_ID
	 * 5. If there is none, it adds a new row with the customer, techID and target. Callers pass
	 * the login ID as techID.
	 */
	private void updateAddedRemovedAlertForTarget(Long customerID,Long techID,Long targetID,LinkedHashMap hardwareMap,DataObject dataObject,Hashtable hardwareList) throws DataAccessException{
		Iterator iterator = hardwareList.keySet().iterator();
		while(iterator.hasNext()) {
			String key = iterator.next().toString();
			int alertID = ((Integer) hardwareList.get(key));
			LinkedHashMap alertMap = ((LinkedHashMap) hardwareMap.get(key));
			boolean emailAlert = ((Boolean) alertMap.get("enabled"));
			// The match uses ALERT_TYPE_ID alone, which relies on dataObject having been loaded
			// for this one target.
			Row row = dataObject.getRow("TechAlertTargetRel",new Criteria(Column.getColumn("TechAlertTargetRel","ALERT_TYPE_ID"),Integer.valueOf(alertID),QueryConstants.EQUAL));
			if(row != null){
				row.set("EMAIL_ALERT",Boolean.valueOf(emailAlert));
				dataObject.updateRow(row);
			} else {
				row = new Row("TechAlertTargetRel");
				row.set("CUSTOMER_ID",customerID);
				row.set("TECH_ID",techID);
				row.set("ALERT_TYPE_ID",Integer.valueOf(alertID));
				row.set("EMAIL_ALERT",Boolean.valueOf(emailAlert));
				row.set("TARGET_ID",targetID);
				dataObject.addRow(row);
			}
		}
	}

	/**
	 * Read-side counterpart of updateAddedRemovedAlertForTarget. For each name in the list, it
	 * reports the stored EMAIL_ALERT flag for that alert type, or false when no row exists, keyed
	 * by the alert name.
	 */
	private Hashtable constructJSONForTarget(Hashtable hardwareList, DataObject dataObject) throws DataAccessException {
		Hashtable hashtable = new Hashtable();
		Iterator iterator = hardwareList.keySet().iterator();
		while(iterator.hasNext()) {	
			String key = iterator.next().toString();
			int alertID = ((Integer) hardwareList.get(key));
			boolean emailAlert = false;
			Row row = dataObject.getRow("TechAlertTargetRel",new Criteria(Column.getColumn("TechAlertTargetRel","ALERT_TYPE_ID"),Integer.valueOf(alertID),QueryConstants.EQUAL));
			if(row != null){
				// The cast assumes EMAIL_ALERT is never null on a stored row; a null would throw
				// when unboxed.
				emailAlert = ((Boolean) row.get("EMAIL_ALERT"));
			}
			Hashtable ht = new Hashtable();
			ht.put("alertName",key);
			ht.put("alertID",alertID);
			ht.put("enabled",emailAlert);
			hashtable.put(key,ht);
		}
		return hashtable;
	}
	
	
	/**
	 * Each section (hardware, software, certificate, license, diskSpace) must be present in
	 * postData. A missing one throws, the exception is logged and rethrown, and all later
	 * sections are skipped.
	 */
	private void updateAllEventsForTarget(Long customerID,Long targetID,Map postData,DataObject eventsDO,boolean isModify){

		// targetMap is read only by the scope test before the certificate and license events.
		InvScopedAlertsUtil invScopedAlertsUtil = new InvScopedAlertsUtil();
		LinkedHashMap targetMap = (LinkedHashMap) (postData.get("targetDetails"));
		
		try {
			Hashtable mediumDetails = new Hashtable();

			// Only the medium keys actually posted are passed on, so an absent notificationEmail,
			// notificationUser or notificationPhoneNo is left out of mediumDetails.
			if(postData.containsKey("notificationEmail")) {
				mediumDetails.put("notificationEmail",postData.get("notificationEmail"));
			}
			if(postData.containsKey("notificationUser")){
				mediumDetails.put("notificationUser",postData.get("notificationUser"));
			}
			if(postData.containsKey("notificationPhoneNo")){
				mediumDetails.put("notificationPhoneNo",postData.get("notificationPhoneNo"));
			}

			// The event updates use the "New" lists, whose values are event codes, while the
			// TechAlertTargetRel updates use the plain lists of alert-type IDs for the same
			// sections.
			LinkedHashMap hardwareMap = ((LinkedHashMap) postData.get("hardware"));
			LinkedHashMap hardwareRemovedMap = ((LinkedHashMap) hardwareMap.get("removed"));
			// handling hardware deleted event.
			updateAddedRemovedEventsForTarget(customerID,targetID,hardwareRemovedMap,eventsDO, inventoryService.getHardwareRemoveNewList(),mediumDetails);
			LinkedHashMap hardwareAddedMap = ((LinkedHashMap) hardwareMap.get("added"));
			// handling hardware added event.
			updateAddedRemovedEventsForTarget(customerID,targetID,hardwareAddedMap,eventsDO, inventoryService.getHardwareAddNewList(),mediumDetails);
			LinkedHashMap softwareMap = ((LinkedHashMap) postData.get("software"));
			
			LinkedHashMap softwareRemovedMap = ((LinkedHashMap) softwareMap.get("removed"));
			// handling software Uninstall event.
			updateAddedRemovedEventsForTarget(customerID,targetID,softwareRemovedMap,eventsDO, inventoryService.getSoftwareRemoveNewList(),mediumDetails);
			LinkedHashMap softwareAddedMap = ((LinkedHashMap) softwareMap.get("added"));
			// handling software Install event.
			updateAddedRemovedEventsForTarget(customerID,targetID,softwareAddedMap,eventsDO, inventoryService.getSoftwareAddNewList(),mediumDetails);
		
			// Same scope test as in addOrUpdateConfigureAlertsForTarget. Certificate and license
			// events are touched only when it holds, and the license and certificate sections of
			// postData are read only then.
			if((isModify && invScopedAlertsUtil.isTargetIdsForAllComputersGroup(Arrays.asList(targetID))) || (!isModify && targetMap.get("scopeType").toString().equals(String.valueOf(2L)) && CustomGroupingHandler.getCustomGroupCategory(Long.valueOf(targetMap.get("scopeID").toString())) == 10 )){
				// The certificate and license sections are passed whole as event maps, so each key
				// of the matching New list must sit at the top level of that section.
				LinkedHashMap certificateMap = ((LinkedHashMap) postData.get("certificate"));
				// handling certificate events
				updateAddedRemovedEventsForTarget(customerID,targetID,certificateMap,eventsDO, inventoryService.getCertificateNewList(),mediumDetails);
				LinkedHashMap licenseMap = ((LinkedHashMap) postData.get("license"));
				updateAddedRemovedEventsForTarget(customerID,targetID,licenseMap,eventsDO, inventoryService.getLicenseNewList(),mediumDetails);
			}
			
			// Disk space events are updated for every target, whatever its scope.
			LinkedHashMap diskSpaceMap = ((LinkedHashMap) postData.get("diskSpace"));
			updateAddedRemovedEventsForTarget(customerID,targetID,diskSpaceMap,eventsDO, inventoryService.getDiskSpaceNewList(),mediumDetails);
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception occured while storing the enabled events in the alerts framework ",e);
			// Rethrown unchecked after logging, which stops the save and makes the caller report
			// failure.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Stages the license alert rows, then updates the usage percent and the expiry days directly
	 * through inventoryService, only when their values were posted.
	 */
	private void updateLicenseAlertsForTarget(Long customerID, Long techID, Long targetID, Map postData, DataObject dataObject) throws DataAccessException{
		LinkedHashMap licenseMap = ((LinkedHashMap) postData.get("license"));
		updateAddedRemovedAlertForTarget(customerID,techID,targetID,licenseMap,dataObject,inventoryService.getLicenseList());

		LinkedHashMap licenseUsageLimit = ((LinkedHashMap) licenseMap.get("licenseUsageLimit"));
		// The percent is applied only when the key is present and non-null. It is parsed from its
		// string form, so a number or a numeric string both work, while a non-numeric value
		// throws.
		if(licenseUsageLimit.containsKey("licensePercent") && (licenseUsageLimit.get("licensePercent") != null)){
			inventoryService.updateLicensePercent(customerID, Integer.parseInt(licenseUsageLimit.get("licensePercent").toString()), (Boolean) licenseUsageLimit.get("enabled"));
		}

		LinkedHashMap licenseExpiryAlert = ((LinkedHashMap) licenseMap.get("licenseExpiry"));
		if(licenseExpiryAlert.containsKey("expiryAlertDays") && (licenseExpiryAlert.get("expiryAlertDays") != null)){
			// A missing or null warningAlertDays defaults to 0. The expiry days themselves stay
			// required for this update to run.
			Integer warningAlertDays = 0;
			if(licenseExpiryAlert.containsKey("warningAlertDays") && (licenseExpiryAlert.get("warningAlertDays") != null)){
				warningAlertDays = Integer.parseInt(licenseExpiryAlert.get("warningAlertDays").toString());
			}
			inventoryService.updateLicenseExpiryDays(customerID, techID, Integer.parseInt(licenseExpiryAlert.get("expiryAlertDays").toString()), warningAlertDays, (Boolean) licenseExpiryAlert.get("enabled"));
		}
	}

	/**
	 * Stages the certificate alert rows, then updates the expiry days only when expiryAlertDays
	 * was posted.
	 */
	private void updateCertificateAlertsForTarget(Long customerID, Long techID, Long targetID, Map postData, DataObject dataObject) throws DataAccessException {
		LinkedHashMap certificateMap = ((LinkedHashMap) postData.get("certificate"));
		updateAddedRemovedAlertForTarget(customerID,techID,targetID,certificateMap,dataObject,inventoryService.getCertificateList());

		LinkedHashMap certificateExpiryAlert = ((LinkedHashMap) certificateMap.get("certificateExpiry"));
		if(certificateExpiryAlert.containsKey("expiryAlertDays") && (certificateExpiryAlert.get("expiryAlertDays") != null)){
			inventoryService.updateCertificateExpiryDays(customerID, techID, Integer.parseInt(certificateExpiryAlert.get("expiryAlertDays").toString()), (Boolean) certificateExpiryAlert.get("enabled"));
		}
	}

	/**
	 * loginID goes into TECH_ID on staged rows, while userID is recorded with the disk space
	 * thresholds. Each threshold update runs immediately rather than waiting for the staged write.
	 */
	private void updateDiskSpaceAlertsForTarget(Long customerID, Long loginID, Long userID, Long targetID, Map postData, DataObject dataObject) throws DataAccessException{
		InvScopedAlertsUtil invScopedAlertsUtil = new InvScopedAlertsUtil();
		LinkedHashMap diskSpaceMap = ((LinkedHashMap) postData.get("diskSpace"));
		updateAddedRemovedAlertForTarget(customerID,loginID,targetID,diskSpaceMap,dataObject,inventoryService.getDiskSpaceList());

		LinkedHashMap diskFreeSpace = ((LinkedHashMap) diskSpaceMap.get("hardDiskFreeSpace"));
		// When a hardDiskFreeSpace percentage is posted, the threshold is saved under
		// DISK_SPACE_ALERT. IS_EMAIL_ALERT_SENT is then cleared for this customer and target on
		// status rows with ALERT_TYPE_ID 66.
		if(diskFreeSpace.containsKey("diskSpace") && (diskFreeSpace.get("diskSpace") != null)){
			invScopedAlertsUtil.updateDiskSpaceAlertForTarget(customerID, InvAlertConstants.DISK_SPACE_ALERT, Integer.parseInt(diskFreeSpace.get("diskSpace").toString()), userID, targetID, (Boolean) diskFreeSpace.get("enabled"));
			
			Criteria cRelation = new Criteria(Column.getColumn("InvTargetDiskSpaceAlertSentStatus","CUSTOMER_ID"),customerID,QueryConstants.EQUAL);
			cRelation = cRelation.and(new Criteria(Column.getColumn("InvTargetDiskSpaceAlertSentStatus","TARGET_ID"),targetID,QueryConstants.EQUAL));
			cRelation = cRelation.and(new Criteria(Column.getColumn("InvTargetDiskSpaceAlertSentStatus","ALERT_TYPE_ID"),Long.valueOf(66L),QueryConstants.EQUAL));

			UpdateQuery diskSpaceSendStatusQuery = new UpdateQueryImpl("InvTargetDiskSpaceAlertSentStatus");
			diskSpaceSendStatusQuery.setUpdateColumn("IS_EMAIL_ALERT_SENT", false);
			diskSpaceSendStatusQuery.setCriteria(cRelation);
			// This UpdateQuery is executed at once and affects every matching status row,
			// independent of the staged dataObject.
			DataAccess.update(diskSpaceSendStatusQuery);
		}

		diskFreeSpace = ((LinkedHashMap) diskSpaceMap.get("logicalDiskFreeSpace"));
		// The logicalDiskFreeSpace block mirrors the one above, using PARTITION_DISK_SPACE_ALERT
		// and clearing status rows with ALERT_TYPE_ID 67.
		if(diskFreeSpace.containsKey("diskSpace") && (diskFreeSpace.get("diskSpace") != null)){
			invScopedAlertsUtil.updateDiskSpaceAlertForTarget(customerID, InvAlertConstants.PARTITION_DISK_SPACE_ALERT, Integer.parseInt(diskFreeSpace.get("diskSpace").toString()), userID, targetID, (Boolean) diskFreeSpace.get("enabled"));

			Criteria cRelation = new Criteria(Column.getColumn("InvTargetDiskSpaceAlertSentStatus","CUSTOMER_ID"),customerID,QueryConstants.EQUAL);
			cRelation = cRelation.and(new Criteria(Column.getColumn("InvTargetDiskSpaceAlertSentStatus","TARGET_ID"),targetID,QueryConstants.EQUAL));
			cRelation = cRelation.and(new Criteria(Column.getColumn("InvTargetDiskSpaceAlertSentStatus","ALERT_TYPE_ID"),Long.valueOf(67L),QueryConstants.EQUAL));

			UpdateQuery diskSpaceSendStatusQuery = new UpdateQueryImpl("InvTargetDiskSpaceAlertSentStatus");
			diskSpaceSendStatusQuery.setUpdateColumn("IS_EMAIL_ALERT_SENT", false);
			diskSpaceSendStatusQuery.setCriteria(cRelation);
			DataAccess.update(diskSpaceSendStatusQuery);
		}
	}

	/**
	 * Adds a diskSpace percentage to one entry of the disk space table. The entry is changed in
	 * place and put back under the same key.
	 */
	private Hashtable setDiskSpacePercentForTarget(Hashtable hashtable, String key, Long customerId, Long targetID) {
		InvScopedAlertsUtil invScopedAlertsUtil = new InvScopedAlertsUtil();
		Hashtable hashtable1 = ((Hashtable) hashtable.get(key));
		int diskSize = invScopedAlertsUtil.getDiskSpaceAlertPercentForTarget(customerId, Long.parseLong(hashtable1.get("alertID").toString()),targetID);
		// -1 means no percentage is stored for the target, so 10 is shown instead. For example, a
		// new target with nothing saved reports diskSpace 10.
		if(diskSize == -1) {
			diskSize = 10;
		}
		hashtable1.put("diskSpace",diskSize);
		hashtable.put(key,hashtable1);
		return hashtable;
	}

	/**
	 * A null search becomes "", a null offset becomes -1, meaning no paging, and a null limit
	 * becomes 30. The limit only matters when an offset is given. Any exception is logged and the
	 * list built so far is returned.
	 */
	public ArrayList getROList(String searchValue, DCUser dcUser, Integer offset, Integer limit){
		InvScopedAlertsUtil invScopedAlertsUtil = new InvScopedAlertsUtil();

		searchValue = (searchValue == null) ? "" : searchValue;
		offset = (offset == null) ? -1 : offset;
		limit = (limit == null) ? 30 : limit;

		ArrayList roDetails = new ArrayList();

		try {
			Long loginID = dcUser.getLoginID();
			// Users mapped to custom groups get an empty remote office list without any query.
			if(DCCoreUserHandler.isUserMappedWithCustomGroup(loginID)){
				return roDetails;
			}
			SelectQuery query = invScopedAlertsUtil.getQueryForManagedRO(loginID);
			query.addSelectColumn(Column.getColumn("BranchMemberResourceRel","BRANCH_OFFICE_ID","RO_ID"));
			query.addSelectColumn(Column.getColumn("BranchOfficeDetails","BRANCH_OFFICE_NAME"));
			// Users without the All_Managed_Computer role get the user-to-remote-office mapping
			// column selected as well.
			if(!(DMUserHandler.isUserInRole(loginID,"All_Managed_Computer"))){
				query.addSelectColumn(Column.getColumn("UserRemoteOfficeMapping","BRANCH_OFFICE_ID","USER_RO_ID"));
			}

			if(!searchValue.equals("")){
				Criteria oldCri = query.getCriteria();
				Criteria cri = new Criteria(Column.getColumn("BranchOfficeDetails","BRANCH_OFFICE_NAME"), searchValue, QueryConstants.CONTAINS, false);
				// The name filter is merged with the base query's criteria through
				// InvReportsUtil.addCriteria instead of calling and() directly.
				oldCri = InvReportsUtil.addCriteria(oldCri, cri);
				query.setCriteria(oldCri);
			}

			// Paging is applied only when an offset was supplied; otherwise every matching remote
			// office is returned.
			if(offset != -1){
				query.setRange(new Range(offset,limit));
			}

			SortColumn sortCol = new SortColumn(Column.getColumn("BranchOfficeDetails","BRANCH_OFFICE_NAME"),true);
			query.addSortColumn(sortCol);
			// Results are sorted by office name ascending and made distinct, and the DataObject is
			// read through the persistence service.
			query.setDistinct(true);
			DataObject dobj = SyMUtil.getPersistence().get(query);

			if(dobj!=null && !dobj.isEmpty()){
				Row row = null;
				// Each BranchOfficeDetails row becomes a Properties object with roID and roName,
				// in the order the rows come back.
				Iterator iterator = dobj.getRows("BranchOfficeDetails");
				while(iterator.hasNext()){
					row = (Row)iterator.next();
					Properties roObj = new Properties();
					Long roID = (Long)row.get("BRANCH_OFFICE_ID");
					String roName = (String)row.get("BRANCH_OFFICE_NAME");
					roObj.put("roID", roID);
					roObj.put("roName", roName);
					roDetails.add(roObj);
				}
			}
		}catch(Exception e){
			logger.log(Level.SEVERE,"Inventory : Exception while fetching Remote Office List",e);
		}
		return roDetails;
	}

	/**
	 * Uses the same defaults as getROList for search, offset and limit. It has no early return for
	 * custom-group-mapped users, and the query is not made distinct.
	 */
	public ArrayList getCGList(String searchValue, DCUser dcUser, Integer offset, Integer limit){
		InvScopedAlertsUtil invScopedAlertsUtil = new InvScopedAlertsUtil();
		ArrayList cgDetails = new ArrayList();

		searchValue = (searchValue == null) ? "" : searchValue;
		offset = (offset == null) ? -1 : offset;
		limit = (limit == null) ? 30 : limit;

		try {
			Long loginID = dcUser.getLoginID();
			Long userID = dcUser.getUserID();
			SelectQuery query = invScopedAlertsUtil.getQueryForManagedCG(loginID,userID);

			query.addSelectColumn(Column.getColumn("Resource", "NAME"));
			query.addSelectColumn(Column.getColumn("CustomGroup", "RESOURCE_ID", "CG_ID"));
			query.addSelectColumn(Column.getColumn("CustomGroup", "GROUP_CATEGORY"));
			// Non-All_Managed_Computer users also get the group mapping and group extension
			// columns selected.
			if(!(DMUserHandler.isUserInRole(loginID,"All_Managed_Computer"))){
				query.addSelectColumn(Column.getColumn("UserCustomGroupMapping", "GROUP_RESOURCE_ID"));
				query.addSelectColumn(Column.getColumn("UserCustomGroupMapping", "LOGIN_ID"));
			
				query.addSelectColumn(Column.getColumn("CustomGroupExtn", "RESOURCE_ID", "CG_EXTN_ID"));
			}

			if(!searchValue.equals("")){
				Criteria oldCri = query.getCriteria();
				Criteria cri = new Criteria(Column.getColumn("Resource", "NAME"), searchValue, QueryConstants.CONTAINS, false);
				// The filter is joined with and() directly, so this path requires
				// getQueryForManagedCG to have set criteria already.
				oldCri = oldCri.and(cri);
				query.setCriteria(oldCri);
			}

			if(offset != -1){
				query.setRange(new Range(offset,limit));
			}

			SortColumn sortCol = new SortColumn(Column.getColumn("Resource", "NAME"),true);
			query.addSortColumn(sortCol);
			DataObject dobj = SyMUtil.getPersistence().get(query);

			if(dobj!=null && !dobj.isEmpty()){
				Row row = null;
				Iterator iterator = dobj.getRows("Resource");
				while(iterator.hasNext()){
					row = (Row)iterator.next();
					Long cgID = (Long)row.get("RESOURCE_ID");
					String cgName = (String)row.get("NAME");

					Criteria crit = new Criteria(Column.getColumn("CustomGroup","RESOURCE_ID"),cgID,QueryConstants.EQUAL);
					// Each Resource row is paired with its CustomGroup row by RESOURCE_ID, which
					// must exist, to read the group category.
					Row customGroupRow = dobj.getRow("CustomGroup",crit);
					Integer cgCategory = (Integer) customGroupRow.get("GROUP_CATEGORY");
					Properties cgObj = new Properties();
					cgObj.put("cgName",cgName);
					cgObj.put("cgID",cgID);
					// cgType carries GROUP_CATEGORY as an Integer. Category 10 is the value
					// addOrUpdateConfigureAlertsForTarget checks when deciding whether a new
					// custom group target gets license and certificate alerts.
					cgObj.put("cgType",cgCategory);
					cgDetails.add(cgObj);
				}
			}
		}catch(Exception e){
			logger.log(Level.SEVERE,"Inventory : Exception while fetching Custom Group List",e);
		}
		return cgDetails;
	}
}
