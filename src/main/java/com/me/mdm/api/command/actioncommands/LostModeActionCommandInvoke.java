/*
 * Enables or disables lost mode on the valid devices of a request, platform by platform, then
 * records one audit event. CommandFacade gives each platform's command name and fills both a
 * per-platform send list and a success list shared across platforms. The platform command name
 * decides whether the enable or the disable call is made. Any exception is logged and rethrown as
 * APIHTTPException COM0004.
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

public class LostModeActionCommandInvoke extends ActionCommandsInvoke {
	
	protected static Logger logger = Logger.getLogger("MDMApiLogger");
	
	@Override
	public void invoke(HashMap hashMap) { 
		try{
			// A missing Command, user_id or customer_id key throws NullPointerException here,
			// which becomes COM0004 in the catch block.
			String commandName = hashMap.get("Command").toString();//NO I18N
			Long userId = Long.valueOf(hashMap.get("user_id").toString());//NO I18N
			Long customerId = Long.valueOf(hashMap.get("customer_id").toString());//NO I18N
				
			List resourceList = (ArrayList)hashMap.get("valid_devices");//NO I18N
			JSONObject jsonObject = JSONUtil.mapToJSON(hashMap);
			HashMap deviceMap = ManagedDeviceHandler.getInstance().getPlatformBasedMemberId(resourceList);
			HashMap<Integer, String> commandMap = new CommandFacade().getPlatformBasedCommandName(commandName);
			Iterator platfroms = commandMap.keySet().iterator();
			List allPlatformSuccessDeviceList = new ArrayList();
			while(platfroms.hasNext()) {
				// deviceSet below is null for a platform that has no requested devices.
				int platform = (Integer)platfroms.next();
				String deviceCommandType = commandMap.get(platform);
				HashSet deviceSet = (HashSet)deviceMap.get(platform);
				List toSendCommandList = new ArrayList();
				CommandFacade.DevicePlatfromCommandModel devicePlatfromCommandModel = new CommandFacade.DevicePlatfromCommandModel(platform, deviceSet, commandName, customerId);
				new CommandFacade().addApplicalDeviceIdsToList(devicePlatfromCommandModel, toSendCommandList, allPlatformSuccessDeviceList);
				if(toSendCommandList.size() > 0) {
					// Only EnableLostMode and DisableLostMode send anything. Any other platform
					// command type still adds its devices to the success list but sends no
					// command.
					if(deviceCommandType.equals("EnableLostMode")){//NO I18N
						JSONObject req = new JSONObject();
						req.put("devices", toSendCommandList);
						req.put("PLATFORM_TYPE", platform);
						req.put("msg_body", jsonObject);//NO I18N
		 				new CommandFacade().sendEnableLostModeCommand(req, customerId, userId);
					}
					else if(deviceCommandType.equals("DisableLostMode")){//NO I18N
						JSONObject req = new JSONObject();
						req.put("devices", toSendCommandList);
		 				req.put("PLATFORM_TYPE", platform);
						req.put("msg_body", jsonObject);//NO I18N
						new CommandFacade().sendDisableLostModeCommand(req, customerId, userId);
					}
				}
			}
			// Unlike the clear-app-data handler, there is no group substitution here, so every
			// successful device gets its own remark argument.
			String remarksText = "mdm.bulkactions.auditlog.device";//No I18N
			String user_name=DMUserHandler.getUserNameFromUserID(userId);
			HashMap resourseVsName=MDMResourceDataProvider.getResourceNames(allPlatformSuccessDeviceList);
			// Each remark argument is the command name and the resource name joined by "@@@"
			List remarksArgsList = new ArrayList();
			for(Object remarksArgs : resourseVsName.keySet()){
				// For example, command enable_lost_mode and resource name Tablet-7 give
				// enable_lost_mode@@@Tablet-7.
				remarksArgs = commandName+"@@@"+resourseVsName.get(remarksArgs);
				remarksArgsList.add(remarksArgs);
			}
			MDMEventLogHandler.getInstance().addEvent(2051, user_name, remarksText, remarksArgsList, customerId, new Long(System.currentTimeMillis()));//No I18N
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception on LostModeActionCommandInvoke()", e); //No I18n
	 		throw new APIHTTPException("COM0004");
	 	}
	}
	
}
