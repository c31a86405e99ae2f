/*
 * Exposes two GET endpoints under pushNotification that hand straight off to
 * PushNotificationService. One lists a module's users, scoped by the X-Customer header, and the
 * other reports whether push notification is switched on.
 */
package com.me.dc.pushnotification.api.v1.controller;

import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.pushnotification.api.v1.service.PushNotificationService;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

@Path("pushNotification")

public class PushNotificationController {
    PushNotificationService pushNotificationService = new PushNotificationService();
    @HeaderParam("X-Customer")
    private String customerIdStr;
    /**
     * Turns the header into a customer filter: null, empty, "-1" or "all" (any case) give null,
     * meaning no customer filter; "42" gives 42, while a non-numeric value such as "abc" makes
     * Long.parseLong throw NumberFormatException.
     */
    private Long getRequestCustomerId() {
        if ( customerIdStr != null && !customerIdStr.isEmpty() && !customerIdStr.equalsIgnoreCase("-1") && !customerIdStr.equalsIgnoreCase("all") ) {
            return Long.parseLong(customerIdStr);
        }
        return null;
    }

    @Path("users/{moduleId}")
    @GET
    @Produces("application/users.v1+json")
    public  List<Hashtable> getPushNotifyUsersList( @PathParam("moduleId") int moduleId) throws DCAPIException
    {
      Long customerID=getRequestCustomerId();
      return pushNotificationService.getPushNotifyUsersList(moduleId,customerID);
    }
    
    @GET
    @Path("status")
    @Produces("application/pushNotificationStatus.v1+json")
    public Map<String, Boolean> getPushNotificationStatus(){
    	return pushNotificationService.isPushNotificationEnabled();	
	}


}
