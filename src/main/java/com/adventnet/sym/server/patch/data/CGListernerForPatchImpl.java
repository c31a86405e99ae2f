/*
 * Forwards custom group events to the patch module by packing each handled event into a JSON
 * object with the group ID, customer ID and group properties, then queuing it through
 * PatchListenerDataProcessor with an integer code that tells the event kinds apart (18 deleted, 19
 * modified, 20 modified after computer deletion). Failures while building or queuing are logged,
 * not rethrown, so the caller's event dispatch goes on.
 */
package com.adventnet.sym.server.patch.data;

import com.me.devicemanagement.framework.server.customgroup.CustomGroupEvent;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class CGListernerForPatchImpl implements CustomGroupListener{

	private static Logger logger = Logger.getLogger("PatchActionLogger");
	private static Logger reportlogger = Logger.getLogger("PatchReportsLogger");

	@Override
	public void cgModifiedForCompDeletedEvent(CustomGroupEvent customGroupEvent) {
		try {
			// All three handlers use the same JSON keys, so the queue consumer can read every
			// event alike; only the code passed to addToPatchListenerQueue differs.
			JSONObject data = new JSONObject();
			data.put("resource_Id", customGroupEvent.customGroupID);
			data.put("customer_Id", customGroupEvent.customerID);
			data.put("resource_props", customGroupEvent.cgProperties);
			com.me.uems.patch_mgmt.listener.PatchListenerDataProcessor.addToPatchListenerQueue(data, 20);
		}
		catch(final Exception e) {
			// Logged at WARNING with only the message, while the other handlers log at SEVERE with
			// the group ID.
			logger.log(Level.WARNING, "cgModifiedForCompDeletedEventException : "+e.getMessage(), e);
		}
	}

	/**
	 * Does nothing, so added groups are never queued for patch processing.
	 */
	@Override
	public void customGroupAdded(CustomGroupEvent cgEvent) {
	}

	@Override
	public void customGroupDeleted(CustomGroupEvent cgEvent) {
		try {
			JSONObject data = new JSONObject();
			data.put("resource_Id", cgEvent.customGroupID);
			data.put("customer_Id", cgEvent.customerID);
			data.put("resource_props", cgEvent.cgProperties);
			com.me.uems.patch_mgmt.listener.PatchListenerDataProcessor.addToPatchListenerQueue(data, 18);
		}
		catch(final Exception ex) {
			logger.log(Level.SEVERE,"Exception occured while executing the event customGroupDeleted("+cgEvent.customGroupID+") for patch",ex);
		}
	}

	@Override
	public void customGroupModified(CustomGroupEvent cgEvent) {
		try {
			JSONObject data = new JSONObject();
			data.put("resource_Id", cgEvent.customGroupID);
			data.put("customer_Id", cgEvent.customerID);
			data.put("resource_props", cgEvent.cgProperties);
			com.me.uems.patch_mgmt.listener.PatchListenerDataProcessor.addToPatchListenerQueue(data, 19);
		}
		catch(final Exception ex) {
			logger.log(Level.SEVERE,"Exception occured while executing the event customGroupModified("+cgEvent.customGroupID+") for patch",ex);
		}
	}

}
