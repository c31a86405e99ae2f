/*
 * Adds on-premise port settings to the RDS settings response built by the parent collector. The
 * parent fills the JSON first. The "general_settings" section is then turned into a map, port
 * values are merged in, and the rebuilt section replaces the old one. Any exception is logged and
 * turns the response into error 4009.
 */
package com.me.galderel.server.tools;

import com.adventnet.sym.server.tools.RdsApiDataCollector;
import com.me.galderel.webclient.admin.RDSSettingsHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONObject;

public class RdsOnPremiseApiDataCollector extends RdsApiDataCollector 
{

	@Override
	public void getRdsSettings(JSONObject rdsSettingsToSend, Long loginId, Long customerId)
	{
		String sourceMethod = "RdsOnpremiseApiDataCollector::getRdsSettings";
		try
		{
			super.getRdsSettings(rdsSettingsToSend, loginId, customerId);

			Map portSettingsMap = new HashMap();
			RDSSettingsHandler.getInstance().getPortSettings(portSettingsMap);

			Object obGeneralSettings = rdsSettingsToSend.get("general_settings");
			JSONObject generalSettingsJson =null;
			if(obGeneralSettings!=null){
				generalSettingsJson = (JSONObject) obGeneralSettings;
			}
			Map generalSettingsMap=getMapFromJson(generalSettingsJson, SettingsType.GENERAL_SETTINGS.ordinal());	

			// Merged last, so a port setting overrides a general setting with the same key.
			generalSettingsMap.putAll(portSettingsMap);

			JSONObject generalSettingsJsonNew = getJsonFromMap(generalSettingsMap, SettingsType.GENERAL_SETTINGS.ordinal());
			rdsSettingsToSend.put("general_settings", generalSettingsJsonNew);

		}
		catch (Exception ex)
		{
			rdsApiLogger.log(Level.SEVERE,sourceMethod + " - Exception while getting rds settings",ex);
			constructJsonErrorResponse(rdsSettingsToSend, "4009", "Unable to fetch settings");
		}
	}

}
