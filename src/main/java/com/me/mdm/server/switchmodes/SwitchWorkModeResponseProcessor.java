/*
 * Records the outcome of work-mode commands that a device has answered. For a
 * ConfigureWorkModeSettings response it loads the resource's ResourceToModeRel data, sets
 * CURRENT_STATUS and REMARKS according to whether the device acknowledged, and writes the change
 * back. For an acknowledged CurrentWorkModeDetails response it queues a success push notification
 * to that one resource. Any other command name is ignored, and null is returned in every case.
 */
package com.me.mdm.server.switchmodes;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.mdm.server.command.CommandResponseProcessor;
import com.me.mdm.server.notification.PushNotificationHandler;
import com.me.mdm.server.notification.pushnotification.DeviceAppNotification;
import com.me.mdm.server.notification.pushnotification.DeviceAppNotificationHandler;

import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SwitchWorkModeResponseProcessor implements CommandResponseProcessor.QueuedResponseProcessor {
	private Logger logger = Logger.getLogger("InventoryLog");

	@Override
	public JSONObject processQueuedCommand(JSONObject params) throws Exception {

		// The opt getters return 0 or an empty string when a key is absent, so a missing command
		// name falls through both branches.
		Long resourceID = params.optLong("resourceId");
		String commandUUID = params.optString("strCommandUuid");
		String commandStatus = params.optString("strStatus");
		Long customerId = params.optLong("customerId");
		if (commandUUID.equalsIgnoreCase("ConfigureWorkModeSettings")) {
			int status = 12;
			String remarks = "mdm.device.switch_work_mode.error";
			DataObject resourceDO = SwitchWorkModeSettingsUtil.getModeDetailsResourceDO(resourceID);
			// With no mode row for the resource there is nothing to update, so the response is
			// only logged.
			if (resourceDO == null || resourceDO.isEmpty()) {
				logger.log(Level.INFO, "Work Profile configuration is successfully removed for the resourceID - {0}", resourceID);
				return null;
			}
			try {
				if (commandStatus.equalsIgnoreCase("Acknowledged")) {
					status = 6;
					remarks = "mdm.device.switch_work_mode.deployment_success";
				} else {
					status = 7;
					remarks = "mdm.device.switch_work_mode.error";
				}
				// The row is changed in the loaded DataObject; updateRow marks it, and only the
				// persistence update below writes it to the database.
				Row resourceToModeRow = resourceDO.getRow("ResourceToModeRel");
				resourceToModeRow.set("CURRENT_STATUS", status);
				resourceToModeRow.set("REMARKS", remarks);
				resourceDO.updateRow(resourceToModeRow);
				MDMUtil.getPersistence().update(resourceDO);
				logger.log(Level.INFO, "SwitchWorkModeResponseProcessor command processed successfully for resourceID - {0}", resourceID);
			} catch (Exception ex) {
				logger.log(Level.SEVERE, "Exception while processing SwitchWorkModeResponseProcessor command for resourceID - {0} - {1}", new Object[]{resourceID, ex});
				// The exception is rethrown after logging, so the caller sees that the status was
				// not stored.
				throw ex;
			}
			logger.log(Level.INFO, "SwitchWorkModeResponseProcessor updated resource status successfully for resourceID - {0} - {1} - {2}",
					new Object[]{resourceID, status, remarks});
		} else if (commandUUID.equalsIgnoreCase("CurrentWorkModeDetails")) {
			// Only an acknowledged response sends a notification; any other status is just logged
			// below.
			if (commandStatus.equalsIgnoreCase("Acknowledged")) {
				JSONObject customPayload = new JSONObject();
				customPayload.put("notification_type", "WORK_MODE_SWITCH_STATUS");
				DeviceAppNotification appNotification = new DeviceAppNotification(1, 4,
						customPayload);
				appNotification.setI18nTitle("mdm.agent.notification.work_mode_title_success");
				appNotification.setI18nMessage("mdm.agent.notification.work_mode_desc_success");
				int notificationType = PushNotificationHandler.getiOSPushNotificationType();
				// The notification goes to a singleton list holding this resource, and the
				// handler's returned list is what gets logged.
				List notificationSendDevices = DeviceAppNotificationHandler.getInstance().addPushNotification(Collections.singletonList(resourceID), notificationType, appNotification, customerId);
				logger.log(Level.INFO, "Switch work mode success App Notification wad sent to this device successfully - resourceId:{0}", new Object[]{notificationSendDevices});
			}
			logger.log(Level.INFO, "SwitchWorkModeResponseProcessor - Status updated for the resourceId {0} - Command UUID - {1} and the execution status - {2}",
					new Object[]{resourceID, commandUUID, commandStatus});
		}

		return null;
	}
}
