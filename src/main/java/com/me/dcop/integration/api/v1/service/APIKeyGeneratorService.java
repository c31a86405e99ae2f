/*
 * Creates a technician API key for a user and stores it with the user's login ID, a fixed scope
 * and service type through the authentication key handler. The key is returned in a table under
 * "apiKey", and any failure becomes an HTTP 500 error response.
 */
package com.me.dcop.integration.api.v1.service;

import com.me.dc.common.api.response.DCAPIResponse;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.admin.AbstractAuthenticationKeyHandler;

import java.util.Hashtable;
import java.util.Properties;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

public class APIKeyGeneratorService {

    public static Hashtable createAPIKey(DCUser dcUser) {

        Hashtable response = new Hashtable();
        try {
            String apiKey="";
        apiKey = AbstractAuthenticationKeyHandler.getInstance().generateTechAPIKey();
        // A null user throws here, and the catch below reports it as a 500 response.
        Long login_id = dcUser.getLoginID();
        Properties apiProps =new Properties();
		
        apiProps.setProperty("apiKey",apiKey);
        apiProps.setProperty("loginID",String.valueOf(login_id));
        apiProps.setProperty("SCOPE","desktopcentral.admin.helpdeskserver.sdp_dc_integ");
        apiProps.setProperty("SERVICE_TYPE",Integer.toString(101));
        // The key is stored before it is put in the response, so a failed store surfaces as an
        // error rather than returning a key that was never saved.
        AbstractAuthenticationKeyHandler.getInstance().addOrUpdateAPIKey(apiProps);	
        
        response.put("apiKey",apiKey);
        } catch (Exception e) {
            throw new WebApplicationException(DCAPIResponse.dcErrorResponse(Response.Status.INTERNAL_SERVER_ERROR, Long.valueOf(1003L), e.getMessage(), new String[0]));
        }
        return response;
       
    }
}
