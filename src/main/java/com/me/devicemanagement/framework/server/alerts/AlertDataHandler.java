/*
 * Collects alert senders for an event code and runs them on an alert's properties.
 * addAlertDataListener appends a mobile user-actions handler only for a fixed set of account and
 * password event codes. invokeAlertListeners then passes the JSON properties to each appended
 * handler's build, validate and send routine. The public listener list is the state both methods
 * share, so registration must come first.
 */
package com.me.devicemanagement.framework.server.alerts;

import com.me.devicemanagement.framework.server.authentication.DCUserConstants;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.uac.mobilealerts.UserActionsMobileDataHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AlertDataHandler
{
	private static Logger logger = Logger.getLogger("AlertDataHandler");
	/**
	 * Each matching registration appends a new handler, so registering the same code twice makes
	 * that handler run twice.
	 */
	public List<AlertDataListener> alertDataListeners = new ArrayList<>();

	public void addAlertDataListener(Long eventCode)
	{
		List<Long> mobileAlertEventCodes = Arrays.asList(DCUserConstants.UserAlertConstant.ACCOUNT_SUSPENDED_BY_ADMIN_NOTIFY_TECH, DCUserConstants.UserAlertConstant.ACCOUNT_SUSPENDED_BY_ADMIN_NOTIFY_ADMIN, DCUserConstants.UserAlertConstant.ACCOUNT_REACTIVATED_BY_ADMIN_NOTIFY_TECH, DCUserConstants.UserAlertConstant.ACCOUNT_REACTIVATED_BY_ADMIN_NOTIFY_ADMIN,DCUserConstants.UserAlertConstant.ACCOUNT_REACTIVATION_INITIATED, DCUserConstants.UserAlertConstant.PASSWORD_RESET_NOTIFY_TECH, DCUserConstants.UserAlertConstant.PASSWORD_RESET_NOTIFY_ADMIN, DCUserConstants.UserAlertConstant.PASSWORD_POLICY_CHANGED_BY_ADMIN, DCUserConstants.UserAlertConstant.NOTIFY_BEFORE_PASSWORD_EXPIRY, DCUserConstants.UserAlertConstant.NOTIFY_AFTER_PASSWORD_EXPIRY, DCUserConstants.UserAlertConstant.ACCOUNT_WILL_BE_SUSPENDED_ON_INACTIVITY, DCUserConstants.UserAlertConstant.ACCOUNT_SUSPENDED_ON_INACTIVITY, DCUserConstants.UserAlertConstant.ACCOUNT_LOCKED_BY_INVALID_ATTEMPTS_NOTIFY_TECH, DCUserConstants.UserAlertConstant.ACCOUNT_LOCKED_BY_INVALID_ATTEMPTS_NOTIFY_ADMIN, DCUserConstants.UserAlertConstant.ACCOUNT_CREATED_BY_ADMIN_NOTIFY_ADMIN, DCUserConstants.UserAlertConstant.ACCOUNT_DELETED_BY_ADMIN_NOTIFY_ADMIN, DCUserConstants.UserAlertConstant.ACCOUNT_SUSPENDED_BY_INVALID_ATTEMPTS_NOTIFY_ADMIN);
		// Any other code leaves the list unchanged, and a later invoke then returns an empty map.
		if (mobileAlertEventCodes.contains(eventCode)){
			alertDataListeners.add(new UserActionsMobileDataHandler());
		}
	}
	public HashMap invokeAlertListeners(JSONObject alertProps) throws Exception
	{
		HashMap hashMap = new HashMap();
		// A true sendAlerts flag returns an empty map before any listener runs.
		if(alertProps.optBoolean("sendAlerts")){
			return hashMap;
		}
		// On a probe server only alerts flagged allServer reach the listeners; the rest report
		// success without being sent.
		if(SyMUtil.isProbeInstance() && !alertProps.optBoolean("allServer")){
			logger.log(Level.INFO, "In probe server, mail sending will be blocked");
			hashMap.put("status", "success");
			return hashMap;
		}
		for (AlertDataListener alertDataListener : alertDataListeners) {
			Long startTime = System.currentTimeMillis();
			// Each result replaces the previous one, so with two listeners only the second's map
			// is returned.
			hashMap = alertDataListener.constructAlertDataAndSend(alertProps);
			logger.log(Level.INFO, "Time taken for processing the alert in {0} is {1}", new Object[]{alertDataListener.getClass().getName(), System.currentTimeMillis() - startTime});
		}
		return hashMap;
	}
}
