/*
 * Handles a queued Authenticate check-in. It reads the enrollment request ID, customer ID, UDID
 * and request time from the queued details, records the UDID on the enrollment request, and then
 * fires the NO_DEVICE_ENROLLED message action for the customer. Any failure is logged and
 * swallowed, and null is returned in every case.
 */
package com.me.mdm.server.enrollment.checkin;

import com.adventnet.sym.server.mdm.message.MDMMessageHandler;
import com.me.mdm.server.command.CommandResponseProcessor;
import com.me.mdm.server.enrollment.MDMEnrollmentRequestHandler;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AuthenticateProcessor implements CommandResponseProcessor.QueuedResponseProcessor {

	@Override
	public JSONObject processQueuedCommand(JSONObject queuedCommandDetails) {
		Logger.getLogger("MDMLogger").log(Level.INFO, "inside AuthenticateProcessor.processQueuedCommand()");
		
		String messageType = "Authenticate";
		try {
			JSONObject jsonObject = queuedCommandDetails.getJSONObject("hashPlist");
			HashMap hashPlist = (HashMap)jsonObject.toMap();
			String erid = queuedCommandDetails.getString("ENROLLMENT_REQUEST_ID");
			// A non-numeric ID makes parseLong throw NumberFormatException, which the catch logs,
			// so neither the UDID update nor the message action runs.
			Long enrollmentRequestId = Long.parseLong(erid);
			Long customerId = queuedCommandDetails.getLong("CUSTOMER_ID");
			String udid = queuedCommandDetails.getString("UDID");
			// The cast only succeeds if reqTime was stored as a Long, for example an Integer value
			// throws ClassCastException and ends up in the catch.
			Long reqTime = (Long) queuedCommandDetails.get("reqTime");
			
			Logger.getLogger("MDMLogger").log(Level.INFO, "AuthenticateProcessor.processQueuedCommand():- enrollmentRequestId={0}, customerID={1}, udid={2}, reqTime={3}", new Object[]{erid, customerId, udid, reqTime});
			
			if(enrollmentRequestId != null)
			{	
				JSONObject enrollmentProps = new JSONObject();
				enrollmentProps.put("UDID", udid);
				// store the device UDID on the enrollment request
				MDMEnrollmentRequestHandler.updateEnrollmentRequestProperties(enrollmentRequestId, enrollmentProps);
			}
			MDMMessageHandler.getInstance().messageAction("NO_DEVICE_ENROLLED", customerId);
		}
		catch(Exception ex) {
			Logger.getLogger("MDMLogger").log(Level.SEVERE, "Exception while AuthenticateProcessor request queue", ex);
		}
		return null;
	}
}
