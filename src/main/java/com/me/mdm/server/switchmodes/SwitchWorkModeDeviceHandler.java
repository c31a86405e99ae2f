/*
 * Handles a device's request to switch its work mode. It checks the request against the device's
 * ResourceToModeRel row and the mode-to-group rows, then moves or removes the device among the
 * work mode groups and records the new mode. validateWorkModeRequestForDevice runs the precheck
 * with a DeviceMessage, so the result goes back to the device as a status and error JSON.
 * processWorkModeRequestForDevice unpacks the request and runs the switch, which repeats the
 * precheck with a null message, so failures are only logged. A successful switch updates the row,
 * writes an event log entry and queues a CurrentWorkModeDetails command; a failed one sends a push
 * notification to the device app.
 */
package com.me.mdm.server.switchmodes;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.command.DeviceMessage;
import com.adventnet.sym.server.mdm.core.ManagedDeviceHandler;
import com.adventnet.sym.server.mdm.group.MDMGroupHandler;
import com.adventnet.sym.server.mdm.queue.CollectionAssociationQueue.AssociationQueueHandler;
import com.adventnet.sym.server.mdm.util.MDMEventLogHandler;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.mdm.agent.handlers.DeviceRequest;
import com.me.mdm.server.customgroup.GroupFacade;
import com.me.mdm.server.notification.NotificationHandler;
import com.me.mdm.server.notification.PushNotificationHandler;
import com.me.mdm.server.notification.pushnotification.DeviceAppNotification;
import com.me.mdm.server.notification.pushnotification.DeviceAppNotificationHandler;
import com.me.mdm.server.resource.MDMResourceDataProvider;
import com.me.mdm.server.util.MDMSecurityLogger;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * To handle incoming request from the device
 * 
 */
public class SwitchWorkModeDeviceHandler {
	
	private Logger logger = Logger.getLogger("InventoryLog");

	/**
	 * Expects a "Message" object holding TargetModeID and TimeStamp, and a top-level CUSTOMER_ID
	 * string. Any exception is caught and logged here and never reaches the caller. That includes
	 * a missing Message, which gives a null modeDetails, and a non-numeric CUSTOMER_ID, which
	 * makes parseLong throw.
	 */
	public void processWorkModeRequestForDevice(Long resourceId, JSONObject workModeDetails) {
		try {
			JSONObject modeDetails = workModeDetails.optJSONObject("Message");
			// optLong gives 0 for a missing key, so an absent TargetModeID becomes mode 0, which
			// fails validateTargetedModeId unless 0 is listed in ModeToGroupRel.
			Long targetedModeId     = modeDetails.optLong("TargetModeID");
			Long timeStamp          = modeDetails.optLong("TimeStamp");
			String customerId       = workModeDetails.optString("CUSTOMER_ID");

			// The TimeStamp sent by the device, not the server clock, is what becomes
			// LAST_MODIFIED_TIME on success.
			switchTargetedModeIdForResource(resourceId, targetedModeId, timeStamp, Long.parseLong(customerId));
			
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception while processWorkModeRequestForDevice for resourceId - {0} - {1}", new Object[] {resourceId, ex});
		}
	}
	
	/**
	 * Validates and switches the targeted modeId for the given resource
	 * @param resourceId
	 * @param targetedModeId
	 * @param timeStamp
	 * @param customerId
	 */
	private void switchTargetedModeIdForResource(Long resourceId, Long targetedModeId, Long timeStamp, Long customerId) throws Exception {
		// To get mode details 
		DataObject modeDetailsDO = SwitchWorkModeSettingsUtil.getResourceToModeAndGroupDO(resourceId);
		
		// To pre check
		if(preCheckSwitchModeDetailsForResource(modeDetailsDO, targetedModeId, null)) {
			// To construct resource row
			Row resourceToModeRelRow = modeDetailsDO.getRow("ResourceToModeRel");
			// The precheck has already rejected a null or zero SET_ID and a target equal to
			// CURRENT_MODE_ID, so these values describe a real change of mode.
			Long currentModeId = (Long) resourceToModeRelRow.get("CURRENT_MODE_ID");
			Long setId = (Long) resourceToModeRelRow.get("SET_ID");
			// To get groupId details
			Long currentModeGroupId = SwitchWorkModeSettingsUtil.getAssociatedGroupIdForMode(currentModeId, modeDetailsDO);
			Long targetedModeGroupId = SwitchWorkModeSettingsUtil.getAssociatedGroupIdForMode(targetedModeId, modeDetailsDO);
			// Get assigned group for setId
			List<Long> assignedGroupsForThisSetId = SwitchWorkModeSettingsUtil.getAssociatedGroupIdsForWorkMode(modeDetailsDO, setId);
			// Get Current Group Members
			List<Long> currentlyAssociatedGrpsList = SwitchWorkModeSettingsUtil.currentlyDeviceAssociatedGroupIds(resourceId, assignedGroupsForThisSetId, modeDetailsDO);
			
			Row setDetails = modeDetailsDO.getRow("WorkModeSetDetails");
			// The set's LAST_MODIFIED_BY user acts as the user for every group change below and
			// for the event log entry.
			Long userId = (Long) setDetails.get("LAST_MODIFIED_BY");
			
			// Rechecks the target group after the precheck; a deleted group leaves the device in
			// its current mode with no notification.
			if(targetedModeGroupId == null || targetedModeGroupId.equals(0L)) {
				logger.log(Level.WARNING, "Group associated for targeted mode - {0} for Profile switching was deleted. Hence the resourceId will be in same mode resourceId - {1}", new Object[] {targetedModeId, resourceId});
				return;
			}
			// Stays false when the device is not in the current mode's group, because neither
			// branch runs. The cleanup loop still runs, and the failure notification is then sent.
			Boolean switchedSuccess = false;
			// Work mode group switches which are configured in both groups 
			if(currentlyAssociatedGrpsList.contains(currentModeGroupId) && currentlyAssociatedGrpsList.contains(targetedModeGroupId)) {
				JSONObject memberJSON = new JSONObject();
				memberJSON.put("groupId", currentModeGroupId);
				// The member API takes the device as a one-element Long[].
				memberJSON.put("resourceId", Collections.singletonList(resourceId).toArray(new Long[0]));
				memberJSON.put("customerId", customerId);
				memberJSON.put("isMove", false);
				memberJSON.put("isSwitchWorkMode", true);
				memberJSON.put("userId", userId);
				switchedSuccess = MDMGroupHandler.getInstance().removeMemberfromGroup(memberJSON);
				logger.log(Level.INFO, "Switch Work Group for device - {0} in both the group from currentGroupId - {1} to targetGroupID - {2}. So removed the device from currentGroup", new Object[] {resourceId, currentModeGroupId, targetedModeGroupId});
			}
			// Work mode to directly switch from allocated to targeted group 
			else if(currentlyAssociatedGrpsList.contains(currentModeGroupId) && !currentlyAssociatedGrpsList.contains(targetedModeGroupId)) {
				// To move device from current to targeted group id
				Properties properties = new Properties();
				// moveDevices takes a Properties bag that names one source group and a
				// single-entry target list. Its result counts only if the returned JSON holds
				// "success" true; a missing key counts as false.
				properties.put("sourceGroupId", currentModeGroupId);
				properties.put("isSwitchWorkMode", true);
				properties.put("resource_list", Collections.singletonList(resourceId).toArray(new Long[0]));
				properties.put("targetGroupList", Collections.singletonList(targetedModeGroupId));
				properties.put("customer_id", customerId);
				properties.put("user_id", userId);
				properties.put("GROUP_TYPE", 6);
				properties.put("user_name", DMUserHandler.getUserNameFromUserID(userId));
				JSONObject moveDeviceStatus = new GroupFacade().moveDevices(properties);
				switchedSuccess = moveDeviceStatus.optBoolean("success", false);
				logger.log(Level.INFO, "Switch Work Group for device - {0} from currentGroupId - {1} to targetGroupID - {2}", new Object[] {resourceId, currentModeGroupId, targetedModeGroupId});
			}
			
			// Clean work mode groups which are configured with some other work mode groups 
			currentlyAssociatedGrpsList.remove(currentModeGroupId);
			// remove is given a Long, so List.remove(Object) removes by value, not by index. What
			// is left are other groups of the same set. The loop drops the device from each of
			// them whether or not the switch succeeded, and it ignores their results.
			currentlyAssociatedGrpsList.remove(targetedModeGroupId);
			for(Object groupId: currentlyAssociatedGrpsList) {
				JSONObject memberJSON = new JSONObject();
				memberJSON.put("groupId", groupId);
				memberJSON.put("resourceId", Collections.singletonList(resourceId).toArray(new Long[0]));
				memberJSON.put("customerId", customerId);
				memberJSON.put("isMove", false);
				memberJSON.put("isSwitchWorkMode", true);
				memberJSON.put("userId", userId);
				MDMGroupHandler.getInstance().removeMemberfromGroup(memberJSON);
				logger.log(Level.INFO, "Switch Work Group for device - {0} in some other group. will be removed Only work group will be enable for the device. removed member from group - {1}", new Object[] {resourceId, groupId});
			}

			// Only a successful membership change moves CURRENT_MODE_ID to the target. Otherwise
			// the row keeps the old mode, so a later request for the same target is not blocked as
			// a duplicate.
			if(switchedSuccess) {
				resourceToModeRelRow.set("CURRENT_MODE_ID", targetedModeId);
				resourceToModeRelRow.set("LAST_MODIFIED_TIME", timeStamp);
				modeDetailsDO.updateRow(resourceToModeRelRow);
				// Persists the DataObject, which holds the updated ResourceToModeRel row.
				MDMUtil.getPersistence().update(modeDetailsDO);
				String deviceName = ManagedDeviceHandler.getInstance().getDeviceName(resourceId);
				String targetedModeName = (String) SwitchWorkModeSettingsUtil.getColumnDetailsFromDO(new Criteria(Column.getColumn("ModeDetails", "MODE_ID"), targetedModeId, QueryConstants.EQUAL), modeDetailsDO, "ModeDetails", "MODE_NAME");
				// Names are read from the DataObject loaded before the switch, so currentModeName
				// is the mode the device is leaving.
				String currentModeName = (String) SwitchWorkModeSettingsUtil.getColumnDetailsFromDO(new Criteria(Column.getColumn("ModeDetails", "MODE_ID"), currentModeId, QueryConstants.EQUAL), modeDetailsDO, "ModeDetails", "MODE_NAME");
				String targetedGroupName = MDMResourceDataProvider.getResourceName(targetedModeGroupId);
				String loggedInUserName = DMUserHandler.getUserNameFromUserID(userId);
				// Device name, target mode name and target group name are joined with "@@@" into
				// the single remark string for the event log entry.
				String remark = deviceName+"@@@"+targetedModeName+"@@@"+targetedGroupName;
				MDMEventLogHandler.getInstance().MDMEventLogEntry(72653, resourceId, loggedInUserName, "mdm.device.switch_work_mode.group_change", remark, customerId);
				
				// Queued after every successful switch so that the device reports its current work
				// mode again.
				addCurrentWorkModeCommandTask(resourceId, customerId); // to fetch current work mode details always

				JSONObject loggerObj = new JSONObject();
				loggerObj.put("NAME", deviceName);
				loggerObj.put("RESOURCE_ID", resourceId);
				loggerObj.put("currentMode", targetedModeName);
				loggerObj.put("previousMode", currentModeName);
				loggerObj.put("currentGroupName", targetedGroupName);
				MDMSecurityLogger.info(logger, SwitchWorkModeDeviceHandler.class.getSimpleName(), "switchTargetedModeIdForResource", "Group Switch Completed for the Device - {0}", loggerObj);
			} else {
				// The failure path tells the device app through a WORK_MODE_SWITCH_STATUS
				// notification whose title and text are i18n keys for a failed switch.
				JSONObject message = new JSONObject();
				message.put("notification_type", "WORK_MODE_SWITCH_STATUS");
				DeviceAppNotification appNotification = new DeviceAppNotification(1, 4, message);
				appNotification.setI18nTitle("mdm.agent.notification.work_mode_title_failed");
				appNotification.setI18nMessage("mdm.agent.notification.work_mode_desc_failed");
				int iOSForegroundPushNotificationType = PushNotificationHandler.getiOSPushNotificationType();
				List<Long> sendNotification = DeviceAppNotificationHandler.getInstance().addPushNotification(Collections.singletonList(resourceId), iOSForegroundPushNotificationType, appNotification, customerId);
				logger.log(Level.INFO, "Switch work mode failed App Notification was sent to this device successfully - resourceId:{0}", new Object[] { sendNotification });
				logger.log(Level.SEVERE, "Group Switch for the device - {0}, was failed ", resourceId);
			}
		} else {
			// Failing the precheck changes nothing and sends no notification. The cause is only
			// logged, because the precheck gets a null DeviceMessage here.
			logger.log(Level.INFO, "The device - {0} did not pass preCheckSwitchModeDetailsForResource", resourceId);
		}	
	}

	/**
	 * Command task to fetch current work mode details
	 * 
	 * @param resourceId
	 * @param customerId
	 */
	public void addCurrentWorkModeCommandTask(Long resourceId, Long customerId) {
		// Builds a data packet for the CurrentWorkModeDetails command aimed at this one device. It
		// hands the packet to AssociationQueueHandler to run AssignDeviceCommandTask in mdmPool,
		// scheduled for now. Exceptions are logged and not rethrown.
		try {
			List resourceIds = Collections.singletonList(resourceId);
			Properties dataPacket = new Properties();
			String commandName = "CurrentWorkModeDetails";
			dataPacket.put("commandName", commandName);
			dataPacket.put("customerId", customerId);
			dataPacket.put("commandType", 3);
			dataPacket.put("deviceList", resourceIds);
			HashMap taskInfoMap = new HashMap();
			taskInfoMap.put("taskName", "AssignDeviceCommandTask");
			taskInfoMap.put("schedulerTime", System.currentTimeMillis());
			taskInfoMap.put("poolName", "mdmPool");
			AssociationQueueHandler.executeTask(taskInfoMap, dataPacket);
			logger.log(Level.INFO, "Task is going to be called for adding CurrentWorkModeDetails command for resource {0}",
					new Object[] { resourceId });
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in send notification", e);
		}
	}

	/**
	 * Validates the deviceMessage received from the device
	 * 
	 * @param deviceRequest
	 * @param deviceMessage
	 * @return
	 */
	public Boolean validateWorkModeRequestForDevice(DeviceRequest deviceRequest, DeviceMessage deviceMessage) {
		// deviceRequestData must be a JSON string. A parse error or a missing Message is not
		// caught here, unlike errors inside the precheck.
		JSONObject workModeDetails = new JSONObject((String) deviceRequest.deviceRequestData);
		JSONObject modeDetails = workModeDetails.optJSONObject("Message");
		Long targetModeId = modeDetails.optLong("TargetModeID", 0L);
		// Uses getModeDetailsResourceDO, unlike the switch path, which loads its data with
		// getResourceToModeAndGroupDO.
		DataObject modeDetailsDO = SwitchWorkModeSettingsUtil.getModeDetailsResourceDO(deviceRequest.resourceID);
		// Passes the caller's DeviceMessage, so the outcome is written into it as well as
		// returned.
		return preCheckSwitchModeDetailsForResource(modeDetailsDO, targetModeId, deviceMessage);
	}
	
	/**
	 * Performs all pre checks before proceeding with switch work profile group 
	 * 
	 * @param modeDetailsDO
	 * @param targetedModeId
	 * @param deviceMessage
	 * @return
	 */
	private Boolean preCheckSwitchModeDetailsForResource(DataObject modeDetailsDO, Long targetedModeId, DeviceMessage deviceMessage) {
		// Checks run in order and the first that fails writes an Error status with its code and
		// returns false. No data or no set gives 35201. A target equal to the current mode gives
		// 35203 while in progress and 35202 otherwise. An unknown mode or a mode with no group
		// gives 35204. Any exception gives 210002, and passing every check gives Acknowledged and
		// true.
		try {
			if (modeDetailsDO == null || modeDetailsDO.isEmpty()) {
				generateDeviceMessageForWorkModeSettings(deviceMessage, "Error",
						35201, SwitchWorkModeConstants.AGENT_COMMON_ERROR_MESSAGE);
				return false;
			} 
			
			Row resourceToModeRelRow = modeDetailsDO.getRow("ResourceToModeRel");
			Long setId = (Long) resourceToModeRelRow.get("SET_ID");
			Long currentModeId = (Long) resourceToModeRelRow.get("CURRENT_MODE_ID");
			Long resourceId = (Long) resourceToModeRelRow.get("RESOURCE_ID");
			// Unboxed to int, so a null CURRENT_STATUS throws and ends in the 210002 catch below.
			int currentProcessStatus = (Integer) resourceToModeRelRow.get("CURRENT_STATUS");
			if (setId == null || setId.equals(0L)) {
				generateDeviceMessageForWorkModeSettings(deviceMessage, "Error", 35201, SwitchWorkModeConstants.AGENT_COMMON_ERROR_MESSAGE);
				return false;
			} else if ( targetedModeId != null && targetedModeId.equals(currentModeId) ) {
				// Switch profile was sent to the device, but awaiting device initiated request 
				if(currentProcessStatus == SwitchWorkModeConstants.IN_PROGRESS) {
					generateDeviceMessageForWorkModeSettings(deviceMessage, "Error", 35203, SwitchWorkModeConstants.AGENT_COMMON_ERROR_MESSAGE);
					Long lastModifiedTimeInMillis = (Long) resourceToModeRelRow.get("LAST_MODIFIED_TIME");
					// 600000 ms is ten minutes. For example, with LAST_MODIFIED_TIME at T, a
					// repeat request at T+11 min wakes the device and resets the time to now. A
					// second request one minute later sends nothing, so wake-ups happen at most
					// once per ten minutes.
					if( MDMUtil.getCurrentTimeInMillis() - 600000L > lastModifiedTimeInMillis) {
						NotificationHandler.getInstance().SendNotification(Collections.singletonList(resourceId), 1);
						
						// Update lastModifiedTime for this resourceId
						UpdateQuery modeDetailsUpdateQuery = new UpdateQueryImpl("ResourceToModeRel");
						// Updates the table directly by RESOURCE_ID instead of going through the
						// loaded DataObject, so the in-memory row keeps its old time.
						modeDetailsUpdateQuery.setUpdateColumn("LAST_MODIFIED_TIME", MDMUtil.getCurrentTimeInMillis());
						modeDetailsUpdateQuery.setCriteria(new Criteria(Column.getColumn("ResourceToModeRel", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
						MDMUtil.getPersistence().update(modeDetailsUpdateQuery);
						logger.log(Level.INFO, "Targeted ModeId is initiated already. but not yet completed for the resourceId - {0}. Will send notification again for the device", resourceId);
					}
				} else {
					generateDeviceMessageForWorkModeSettings(deviceMessage, "Error", 35202, SwitchWorkModeConstants.AGENT_COMMON_ERROR_MESSAGE);
				}
				// A target equal to the current mode is always rejected, whether or not a reminder
				// was sent.
				return false;
			} else if (!validateTargetedModeId(targetedModeId, modeDetailsDO)) {
				// The mode must appear in one of the ModeToGroupRel rows loaded for this device.
				generateDeviceMessageForWorkModeSettings(deviceMessage, "Error", 35204, SwitchWorkModeConstants.AGENT_COMMON_ERROR_MESSAGE);
				return false;
			} else if (!validateTargetedGroupExist(targetedModeId, modeDetailsDO)) {
				generateDeviceMessageForWorkModeSettings(deviceMessage, "Error", 35204, SwitchWorkModeConstants.AGENT_COMMON_ERROR_MESSAGE);
				return false;
			}
			// A pass sets only the status; messageResponse is left as it was.
			generateDeviceMessageForWorkModeSettings(deviceMessage, "Acknowledged", null, null);
			return true;
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception while preCheckSwitchModeDetailsForResource - {0}", ex);
			generateDeviceMessageForWorkModeSettings(deviceMessage, "Error", 210002, SwitchWorkModeConstants.AGENT_COMMON_ERROR_MESSAGE);
			return false;
		}
	}
	
	/**
	 * To create DeviceMessage for device request
	 * 
	 * @param deviceMessage
	 * @param status
	 * @param errorCode
	 * @param errorMessage
	 */
	private void generateDeviceMessageForWorkModeSettings(DeviceMessage deviceMessage, String status, Integer errorCode, String errorMessage) {
		// With a null message (the switch path) it only logs a warning. Otherwise it sets the
		// status, and it attaches an error JSON with the I18N-resolved text only when an error
		// code is given.
		if (deviceMessage != null) {
			deviceMessage.status = status;
			if (errorCode != null) {
				JSONObject errorJson = new JSONObject();
				errorJson.put("ErrorCode", errorCode);
				errorJson.put("ErrorMessage", I18N.getMsg(errorMessage, new Object[0]));

				deviceMessage.messageResponse = errorJson;
			}
		} else {
			logger.log(Level.WARNING, "preCheckSwitchModeDetailsForResource failed due to {0} - {1} - {2}", new Object[] { status, errorCode, errorMessage });
		}
	}
	

	/**
	 * Validate TargetedModeId sent from the device belongs to the hierarchy
	 * 
	 * @param modeId
	 * @param modeDetailsDO
	 * @return
	 * @throws DataAccessException
	 */
	private Boolean validateTargetedModeId(Long modeId, DataObject modeDetailsDO) throws DataAccessException {
		// Gathers MODE_ID from every ModeToGroupRel row, then checks membership with equals, which
		// compares Long values.
		Iterator iterator = modeDetailsDO.getRows("ModeToGroupRel");
		List modeIds = (List) DBUtil.getColumnValuesAsList(iterator, "MODE_ID");
		return modeIds.contains(modeId);
	}

	/**
	 * Validates if the targeted mode contains a non-empty value for associated group Id 
	 * 
	 * @param modeId
	 * @param modeDetailsDO
	 * @return
	 * @throws DataAccessException
	 */
	private Boolean validateTargetedGroupExist(Long modeId, DataObject modeDetailsDO) throws DataAccessException {
		// A null or zero group id both count as no group.
		Long groupId = SwitchWorkModeSettingsUtil.getAssociatedGroupIdForMode(modeId, modeDetailsDO);
		return groupId != null && !groupId.equals(0L);
	}
}
