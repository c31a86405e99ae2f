/*
 * Routes an Apple MDM check-in message taken from a queue to the processor class mapped to its
 * message type. processCheckinQueue builds one JSON params object from the device plist, the queue
 * entry and the device JSON. getInstanceForQueueResponse then creates the processor by reflection,
 * and the processor receives those params. SetBootstrapToken looks up a resource ID from the UDID,
 * while the other types carry the enrollment request ID and platform. Exceptions are logged rather
 * than thrown.
 */
package com.me.mdm.agent.util;

import com.adventnet.sym.server.mdm.core.ManagedDeviceHandler;
import com.adventnet.sym.server.mdm.util.MDMiOSEntrollmentUtil;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.mdm.server.command.CommandResponseProcessor;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AppleCheckinQueueUtil {

	static final Logger logger = Logger.getLogger("MDMLogger");
	// Maps a check-in message type to the processor class that handles it
	private static final HashMap<String, String> GET_CLASS_FOR_PROCESSING = new HashMap<String, String>(){
	{
		// Lookup by message type is case-sensitive, and a type missing here gives a null class
		// name, so creating the processor throws and the caller logs it.
		put("Authenticate", "com.me.mdm.server.enrollment.checkin.AuthenticateProcessor");
        put("TokenUpdate", "com.me.mdm.server.enrollment.checkin.TokenUpdateProcessor");
        put("CheckOut", "com.me.mdm.server.enrollment.checkin.CheckOutProcessor");
        put("SetBootstrapToken", "com.me.mdm.server.agent.mac.SetBootstrapTokenReqProcessor");
	}};
	
	public static void processCheckinQueue(String messageType, JSONObject deviceJSON, HashMap hashPlist , DCQueueData dcQueueData) {
		
		try {
			
			String udid = (String) hashPlist.get("UDID");
			String fileName = dcQueueData.fileName;
			// This queued customer ID is the value sent for SetBootstrapToken; other types may
			// replace it below.
			Long customerID = (Long) dcQueueData.queueExtnTableData.get("CUSTOMER_ID");
			logger.log(Level.INFO,"processCheckinQueue():- Started for -> MessageType={0} & strUDID={1} & fileName={2} ",new Object[] {messageType, udid, fileName});
			JSONObject params = new JSONObject();
			String erid;
			if(messageType.equalsIgnoreCase("SetBootstrapToken")){
				Long resourceID = ManagedDeviceHandler.getInstance().getResourceIDFromUDID(udid, customerID);
				params.put("RESOURCE_ID", resourceID);
			}
			else{
				erid = deviceJSON.getString("ENROLLMENT_REQUEST_ID");
				String devicePlatform = deviceJSON.getString("platform");
				params.put("platform", devicePlatform);
				params.put("ENROLLMENT_REQUEST_ID", erid);
				// A non-numeric enrollment request ID throws NumberFormatException here, which the
				// catch below logs.
				Long enrollmentRequestId = Long.parseLong(erid);
				customerID = MDMiOSEntrollmentUtil.optCustomerIdForErid(enrollmentRequestId, customerID);
			}
			params.put("CUSTOMER_ID", customerID);
			params.put("hashPlist", hashPlist);
			params.put("reqTime", dcQueueData.postTime);
			params.put("UDID", udid);
			CommandResponseProcessor.QueuedResponseProcessor processor = getInstanceForQueueResponse(messageType);
			processor.processQueuedCommand(params);
			
			logger.log(Level.INFO,"processCheckinQueue():- Finished for -> MessageType={0} & strUDID={1} & fileName={2} ",new Object[] {messageType, udid, fileName});
			
		}catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in processCheckinQueue():-", e);
		}
	}

	
	
	private static CommandResponseProcessor.QueuedResponseProcessor getInstanceForQueueResponse(String messageType) throws Exception {

		String ClassName = GET_CLASS_FOR_PROCESSING.get(messageType);
		// The mapped class needs an accessible no-argument constructor, and every call creates a
		// new processor instance.
		CommandResponseProcessor.QueuedResponseProcessor queuedResponseProcessor = (CommandResponseProcessor.QueuedResponseProcessor)Class.forName(ClassName).newInstance();
		return queuedResponseProcessor;
	}
}
