/*
 * Contract for reading and saving offline breach notification settings as maps. The setter also
 * receives the HTTP request, and both methods may throw APIException.
 */
package com.me.ems.onpremise.security.breachnotification.core;

import com.me.ems.framework.common.api.utils.APIException;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public interface OfflineBreachNotificationService {
    
    public Map getOfflineNotificationDetails() throws APIException;
    
    public Map setOfflineNotificationDetails(Map offlineNotificationDetails, HttpServletRequest request) throws APIException;            
}
