/*
 * Picks a handler for a Windows device request by its request type and returns that handler's
 * response string. Discover and checkin requests use the enrollment handler. They switch to the
 * admin enrollment handler when the token's template type is in the admin list or the request
 * carries a genericID. Wpserver requests use the server handler.
 */
package com.me.mdm.agent.handlers;

import com.me.mdm.agent.handlers.windows.WpAdminEnrollmentRequestHandler;
import com.me.mdm.agent.handlers.windows.WpEnrollmentRequestHandler;
import com.me.mdm.agent.handlers.windows.WpServerRequestHandler;
import com.me.mdm.core.enrollment.EnrollmentTemplateHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WpRequestHandler
{
	// Template types handled by the admin enrollment flow
	private final List windowsAdminEnroll = new ArrayList(Arrays.asList(31, 30, 32, 33));
    
	public String processRequest(DeviceRequest deviceRequest) throws Exception {
		String data = null;
		String deviceRequestType = deviceRequest.deviceRequestType;
		Integer templateTypeId = null;
		String templateToken = (String)deviceRequest.requestMap.get("templateToken");
		if(deviceRequestType.equalsIgnoreCase("discover") || deviceRequestType.equalsIgnoreCase("checkin")){
			// A missing token becomes -1, which is not in the admin list, so then only a genericID
			// can choose the admin handler.
			templateTypeId = templateToken == null?-1:EnrollmentTemplateHandler.getTemplateTypeForTemplateToken(templateToken);
			// A checkin for template type 33 stays with the regular enrollment handler
			boolean isTypeOfEnrollment = !deviceRequestType.equalsIgnoreCase("checkin") || !templateTypeId.equals(33);
			boolean isWindowsModernEnrollment = deviceRequest.requestMap.containsKey("genericID");
			WpEnrollmentRequestHandler wpEnroll = new WpEnrollmentRequestHandler();
			// For example, a discover with type 30 goes to the admin handler, while a checkin with
			// type 33 stays regular even with a genericID.
			if ((windowsAdminEnroll.contains(templateTypeId) || isWindowsModernEnrollment) && isTypeOfEnrollment)
			{
				wpEnroll = new WpAdminEnrollmentRequestHandler();
			}
			data = wpEnroll.processRequest(deviceRequest);
			
		}else if (deviceRequestType.equalsIgnoreCase("wpserver")) {
			WpServerRequestHandler wpServer = new WpServerRequestHandler();
			data = wpServer.processRequest(deviceRequest);
		}
		
		// Null when the request type matched neither branch.
		return data;
	}


	
}
