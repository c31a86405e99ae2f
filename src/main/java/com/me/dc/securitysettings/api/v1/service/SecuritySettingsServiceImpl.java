/*
 * Implements the security settings service called by the REST controller: a legacy OS check,
 * upgraded agent details taken from the core SecuritySettingsAPI, and an HTTPS enforcement
 * workflow. enforceHTTPS and enforceHttpsStatus share the per-user parameter
 * ENFORCE_TASK_PROGRESS. The first sets it to inprogress and schedules
 * EnforceSecureCommunicationTask asynchronously, and the second reads it back and maps it to a
 * status string. In the three methods with a try block, failures are logged and rethrown as an
 * internal server error DCAPIException.
 */
package com.me.dc.securitysettings.api.v1.service;

import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.util.SecurityUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.factory.SecuritySettingsService;
import com.me.dc.securitysettings.core.SecuritySettingsAPI;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

public class SecuritySettingsServiceImpl implements SecuritySettingsService {

	/**
	 * DCCoreSecuritySettingsImpl uses the same logger name, so both classes get one
	 * java.util.logging logger.
	 */
	protected static Logger logger = Logger.getLogger("SecurityLogger");
	
	@SuppressWarnings("rawtypes")
	@Override
	public Map checkLegacyOs() throws DCAPIException {
		Map response = new HashMap();
		try {
			List legacyOsList = SecurityUtil.getLegacyOSList();
			// A null list is treated like an empty one and gives statusCode 1, while any entry
			// gives 2.
			if (legacyOsList != null && !legacyOsList.isEmpty()) {
				response.put("statusCode", 2);
			}else{
				response.put("statusCode", 1);
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception while getting LegacyOsList from SecurityUtil for SecuritySettings ", ex);
			throw new DCAPIException(	Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.SS_INTERNAL_ERROR, "dc.rest.api_internal_error");
		}
		return response;
	}

	@Override
	public Map getUpgradedAgentDetails() throws DCAPIException {
		// There is no try block here, so whatever the core API throws reaches the caller
		// unchanged.
		SecuritySettingsAPI securitySettingsAPI = DCApiFactoryProvider.getSecuritySettingsAPI();
		return securitySettingsAPI.getUpgradedAgentDetails();
	}
	
	public boolean enforceHTTPS(Long userId) throws DCAPIException {
		try {
			String status = SyMUtil.getUserParameter(userId, "ENFORCE_TASK_PROGRESS");
			// A missing parameter becomes a placeholder value, so the in-progress check below
			// needs no null check and the request goes ahead.
			if(status == null){
				status = "starting";
			}
			// Stops a second task from being started for the same user while the stored flag says
			// one is running.
			if(status.equalsIgnoreCase("inprogress")){
				return false;
			}else {
				logger.log(java.util.logging.Level.INFO,"Executing EnforceSecureCommunicationTask Asynchronously");
				// The flag is set before scheduling, so a repeat request that arrives meanwhile
				// gets false.
				SyMUtil.updateUserParameter(userId, "ENFORCE_TASK_PROGRESS", "inprogress");
				HashMap taskInfoMap = new HashMap();
				taskInfoMap.put("taskName", "EnforceSecureCommunicationTask");
				taskInfoMap.put("schedulerTime", System.currentTimeMillis());
				String className = "com.adventnet.sym.server.admin.task.EnforceSecureCommunicationTask";
				Properties prop = new Properties();
				// The user ID reaches the task only through these properties.
				prop.put("userId", userId);
				ApiFactoryProvider.getSchedulerAPI().executeAsynchronously(className, taskInfoMap, prop);
				return true;
			}
		} catch (Exception e) {
			logger.log(java.util.logging.Level.WARNING, "Exception occurred while enforceHttps", e);
			throw new DCAPIException(	Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.SS_INTERNAL_ERROR, "dc.rest.api_internal_error");
		}
	}
	
	@SuppressWarnings("unchecked")
	public Map enforceHttpsStatus(Long userId) throws DCAPIException {
		try {
			logger.info("GETTING ENFORCE HTTPS STATUS");
			Map object = new HashMap();
			String exception = SoMUtil.getSoMParameter("HTTPS_ENFORCE_EXCEPTION");
			String status = SyMUtil.getUserParameter(userId,
					"ENFORCE_TASK_PROGRESS");
			String notSecured = SoMUtil.getSoMParameter("NOT_SECURED_COMMUNICATION");
			// Any stored value other than inprogress is read as a boolean string, so true becomes
			// success and false or any other text becomes failed. A null status stays null in the
			// response.
			if(status != null && !status.equalsIgnoreCase("inprogress")){ //if the status is not inprogress convert it to success/failed
				status = Boolean.parseBoolean(status) ? "success":"failed";
			}
			// The exception key appears only when the HTTPS_ENFORCE_EXCEPTION parameter exists.
			if(exception!= null) {
				object.put("exception", exception);
			}
			object.put("status", status);
			// notSecured is read only for this log line and is not returned.
			logger.log(java.util.logging.Level.INFO,"unsecure count={0} status={1}", new Object[] { notSecured, object.toString()});
			return object;
		} catch (Exception e) {
			logger.log(java.util.logging.Level.WARNING,"Exception occurred while enforceHttpsStatus", e);
			throw new DCAPIException(	Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.SS_INTERNAL_ERROR, "dc.rest.api_internal_error");
		}
	}
}
