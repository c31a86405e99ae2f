package com.me.ems.onpremise.componentppm.installation;

import org.json.JSONObject;

/**
 * Implementations are created by class name through reflection, one new instance per run.
 */
public interface ComponentPPMPostListener {
	/**
	 * 
	 * @return int provide the listener unique int value for tracking purpose.
	 */
	int listenerCode();

	/**
	 * Strings longer than 100 characters are cut when tracked.
	 */
	default String trackingString() {
		return "Success";
	}

	void postInstall(JSONObject postInstallProps);
}
