/*
 * Declares a single callback that receives one JSON message for processing.
 */
package com.me.mdm.agent.handlers.android;

import org.json.JSONObject;

public interface ProfileMessageStatusUpdate {

	public void processMessage(JSONObject obj);
}
