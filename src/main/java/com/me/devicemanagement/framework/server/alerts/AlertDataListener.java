package com.me.devicemanagement.framework.server.alerts;

import java.util.HashMap;
import java.util.Properties;

import org.json.JSONObject;

public interface AlertDataListener
{
	/**
	 * To perform validation, logging before sending alert.
	 *
	 * @param alertDetails
	 * @return
	 */
	public JSONObject validateAndLog(JSONObject alertDetails);

	/**
	 * To send alerts
	 *
	 * @param alertDetails
	 * @param alertProps
	 * @return
	 */
	public HashMap<String, Object> sendAlerts(JSONObject alertDetails, Properties alertProps);
	public Properties constructAlertData(JSONObject alertDetails) throws Exception;
	/**
	 * To perform notification/Mail/Logging after sending the alert.
	 *
	 * @param alertDetails
	 * @param alertResult
	 * @return
	 */
	public HashMap<String, Object> postAlertHandling(JSONObject alertDetails, HashMap<String, Object> alertResult);
	/**
	 * Builds the alert data, validates it and sends the alert unless it is marked invalid.
	 */
	default HashMap<String, Object> constructAlertDataAndSend(JSONObject alertDetails) throws Exception{
		// Built before validateAndLog runs, so it sees the details as they were before validation.
		Properties alertProps = this.constructAlertData(alertDetails);
		// The returned object replaces the input and must not be null.
		alertDetails = this.validateAndLog(alertDetails);
		// An invalid alert yields only status "error", and sendAlerts is never called.
		if(alertDetails.optBoolean("invalid")){
			return new HashMap<String, Object>() {
				{

					put("status","error");
				}
			};
		}
		return this.sendAlerts(alertDetails, alertProps);
	}


}
