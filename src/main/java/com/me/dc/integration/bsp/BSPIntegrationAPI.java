/*
 * Contract for querying the BSP add-on's status, its server details and its integration mode.
 */
package com.me.dc.integration.bsp;

import org.json.JSONObject;

public interface BSPIntegrationAPI
{
	boolean getBSPAddonStatus();
	JSONObject getBSPServerDetails() throws Exception;
	String getBSPIntegrationMode();
}
