package com.me.mdm.api.command.actioncommands;

import com.adventnet.sym.server.mdm.command.DeviceCommandRepository;
import com.adventnet.sym.server.mdm.command.DeviceInvCommandHandler;
import com.adventnet.sym.server.mdm.command.SlotCommandDetails;
import com.adventnet.sym.server.mdm.core.ManagedDeviceHandler;
import com.me.mdm.api.command.CommandFacade;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.server.notification.NotificationHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sends restart or shutdown per platform. With schedule_once_time (epoch millis) the command is held
 * for the devices from that time on, for expiry days (1 when not given), and the devices fetch it in that
 * window; without it the command is sent now. Either way it is recorded as initiated by the user in each
 * device's command history.
 */
public class ScheduledActionCommandInvoke extends ActionCommandsInvoke {

	protected static Logger logger = Logger.getLogger("MDMApiLogger");

	private static final long DAY = 24L * 60 * 60 * 1000;

	@Override
	public void invoke(HashMap hashMap) {
		try {
			String commandName = hashMap.get("Command").toString();//NO I18N
			Long customerId = Long.valueOf(hashMap.get("customer_id").toString());//NO I18N
			Long userId = Long.valueOf(hashMap.get("user_id").toString());//NO I18N
			List resourceList = new ArrayList((Collection) hashMap.get("valid_devices"));//NO I18N
			Object scheduleOnceTime = hashMap.get("schedule_once_time");//NO I18N
			Object expiry = hashMap.get("expiry");//NO I18N
			HashMap deviceMap = ManagedDeviceHandler.getInstance().getPlatformBasedMemberId(resourceList);
			HashMap<Integer, String> commandMap = new CommandFacade().getPlatformBasedCommandName(commandName);
			DeviceCommandRepository repository = DeviceCommandRepository.getInstance();
			for (Integer platform : commandMap.keySet()) {
				Collection devices = (Collection) deviceMap.get(platform);
				if (devices == null || devices.isEmpty()) {
					continue;
				}
				List<Long> deviceList = new ArrayList<Long>(devices);
				Long commandId = repository.addCommand(commandMap.get(platform));
				if (scheduleOnceTime == null) {
					repository.assignCommandToDevices(commandId, deviceList);
					NotificationHandler.getInstance().SendNotification(deviceList, platform);
				} else {
					long begin = Long.parseLong(scheduleOnceTime.toString());
					long end = begin + (expiry == null ? 1 : Long.parseLong(expiry.toString())) * DAY;
					List<Long> commandIds = new ArrayList<Long>();
					commandIds.add(commandId);
					repository.assignCommandToDevicesWithSlot(new SlotCommandDetails.SlotCommandDetailsBuilder(commandIds, deviceList, 1, begin, end).setCheckForSlotTime(false).setUpdateSlotTime(true).build());
				}
				for (Long device : deviceList) {
					DeviceInvCommandHandler.getInstance().addOrUpdateCommandInitiatedCommandHistory(device, commandId, userId, commandMap.get(platform));
				}
				logger.log(Level.INFO, "{0} for platform {1} devices {2} of customer {3}, at {4}", new Object[]{commandMap.get(platform), platform, deviceList, customerId, scheduleOnceTime == null ? "now" : scheduleOnceTime});
			}
		} catch (APIHTTPException e) {
			throw e;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception on ScheduledActionCommandInvoke()", e); //No I18n
			throw new APIHTTPException("COM0004");
		}
	}
}
