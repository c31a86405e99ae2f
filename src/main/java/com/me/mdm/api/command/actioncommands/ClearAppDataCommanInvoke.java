/*
 * Sends a clear-app-data command to the valid devices of a request, one platform at a time, then
 * writes one audit event. Devices are split by platform, and CommandFacade supplies each
 * platform's command name, filters the applicable devices and executes the command. A running
 * success list is filled across all platforms, and the event log records it, or only the group for
 * a group action. Any exception is logged and rethrown as APIHTTPException COM0004.
 */
package com.me.mdm.api.command.actioncommands;

import com.adventnet.sym.server.mdm.core.ManagedDeviceHandler;
import com.adventnet.sym.server.mdm.util.JSONUtil;
import com.adventnet.sym.server.mdm.util.MDMEventLogHandler;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.mdm.api.command.CommandFacade;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.server.resource.MDMResourceDataProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ClearAppDataCommanInvoke extends ActionCommandsInvoke{

	protected static Logger logger = Logger.getLogger("MDMApiLogger");
	@Override
	public void invoke(HashMap hashMap) { 
		try{
			// Command, user_id and customer_id are required. A missing key throws
			// NullPointerException here, and the catch block turns it into COM0004.
			String commandName = hashMap.get("Command").toString();//NO I18N
			Long userId = Long.valueOf(hashMap.get("user_id").toString());//NO I18N
			Long customerId = Long.valueOf(hashMap.get("customer_id").toString());//NO I18N
			String user_name=DMUserHandler.getUserNameFromUserID(userId);
			// A value of -1 marks a request without an action id, and the group id below follows
			// the same rule.
			Long action_id = hashMap.containsKey("action_id") ? Long.valueOf(hashMap.get("action_id").toString()) : -1L;//No I18N
			List resourceList = (ArrayList)hashMap.get("valid_devices");//NO I18N
			Long group_id = hashMap.containsKey("group_id") ? Long.valueOf(hashMap.get("group_id").toString()) : -1L;//No I18N
			// One JSON object is built from the whole request map and reused for every platform's
			// request.
			JSONObject jsonObject = JSONUtil.mapToJSON(hashMap);
			HashMap deviceMap = ManagedDeviceHandler.getInstance().getPlatformBasedMemberId(resourceList);
			HashMap<Integer, String> commandMap = new CommandFacade().getPlatformBasedCommandName(commandName);
			// The loop covers the platforms that have a name for this command, not the platforms
			// of the requested devices.
			Iterator platforms = commandMap.keySet().iterator();
			List allPlatformSuccessResourceList = new ArrayList();
			while(platforms.hasNext()) {
				int platform = (Integer)platforms.next();
				String deviceCommandType = commandMap.get(platform);
				// This is null when no requested device belongs to this platform, because
				// HashMap.get returns null for an absent key.
				HashSet deviceSet = (HashSet)deviceMap.get(platform);
				List toSendCommandList = new ArrayList();
				HashMap jsonHashMap = new HashMap();
				// is_group_action defaults to FALSE when the request does not carry it.
				jsonHashMap.put("is_group_action", hashMap.containsKey("is_group_action") ? hashMap.get("is_group_action"): Boolean.FALSE);
				jsonHashMap.put("reason_message", hashMap.get("reason_message"));
				jsonHashMap.put("user_id", userId);
				jsonHashMap.put("group_id", group_id);
				CommandFacade.DevicePlatfromCommandModel devicePlatfromCommandModel = new CommandFacade.DevicePlatfromCommandModel(platform, deviceSet, commandName, customerId);
				// Both lists are passed in. The send list is new for each platform, and the
				// success list is shared across all loop passes.
				new CommandFacade().addApplicalDeviceIdsToList(devicePlatfromCommandModel, toSendCommandList, allPlatformSuccessResourceList);
				// Platforms with no applicable device send nothing.
				if(toSendCommandList.size() > 0) {
					// Each loop pass overwrites command_name, so the shared object holds the
					// current platform's command name at the time of that call.
					jsonObject.put("command_name", deviceCommandType);//No I18N
					jsonObject.put("action_id", action_id);//No I18N
					JSONObject request = new JSONObject();
					request.put("msg_body", jsonObject);//NO I18N
	 				new CommandFacade().validateAndExecuteClearAppDataCommand(request, customerId, toSendCommandList, userId, platform, jsonHashMap);

				}
			}
			String remarksText = "mdm.bulkactions.auditlog.resetapps.device";//No I18N
			// A group action is audited against the group instead of its devices
			if(group_id != -1l) {
				allPlatformSuccessResourceList = new ArrayList();
				allPlatformSuccessResourceList.add(group_id);
				remarksText = "mdm.bulkactions.auditlog.resetapps.group";//No I18N
			}
			// Resource ids become display names, and the event uses only the map values.
			HashMap resourseVsName=MDMResourceDataProvider.getResourceNames(allPlatformSuccessResourceList);
			// The timestamp is the current time in milliseconds.
			MDMEventLogHandler.getInstance().addEvent(2051, user_name, remarksText, new ArrayList(resourseVsName.values()), customerId, new Long(System.currentTimeMillis()));//No I18N
		
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception on ClearAppDataCommanInvoke()", e); //No I18n
	 		throw new APIHTTPException("COM0004");
	 	}
	}

}
