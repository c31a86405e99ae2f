/*
 * Thin layer between the controller and PushNotificationUtil: the user list is passed through
 * unchanged, and the enabled flag is wrapped in a map.
 */
package com.me.dc.pushnotification.api.v1.service;

import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.pushnotification.core.PushNotificationUtil;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class PushNotificationService {
    PushNotificationUtil pushNotificationUtil = new PushNotificationUtil();
    public List<Hashtable> getPushNotifyUsersList( int moduleId,Long customerID ) throws DCAPIException {
        return pushNotificationUtil.getPushNotifyUsersList( moduleId, customerID );
    }
    
    /**
     * Builds a new map with the single key isPushNotificationEnabled, so the caller gets a named
     * field rather than a bare boolean, e.g. false when the setting is absent.
     */
    public Map<String, Boolean> isPushNotificationEnabled(){
    	Map<String, Boolean> responseMap = new HashMap<>();
    	if(pushNotificationUtil.isPushNotificationEnabled()){
    		responseMap.put("isPushNotificationEnabled",true);
    	}else{
    		responseMap.put("isPushNotificationEnabled",false);
    	}
		return responseMap;
    }

}
