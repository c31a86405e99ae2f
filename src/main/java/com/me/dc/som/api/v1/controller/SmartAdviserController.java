/*
 * Exposes REST endpoints for smart-adviser cards and for reading and changing a show-adviser flag,
 * passing each request to SmartAdviserService. The caller's user and login IDs come from the
 * security context, and the customer comes from the X-Customer header. The two showAdviser
 * endpoints validate the customer first and fail with a missing-header response when it cannot be
 * resolved.
 */
package com.me.dc.som.api.v1.controller;

import com.adventnet.sym.server.admin.SoMUtil;
import com.me.dc.common.api.annotations.ProductMatched;
import com.me.dc.common.api.response.DCAPIResponse;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.som.api.v1.service.SmartAdviserService;
import com.me.dc.som.api.v1.utils.SoMCommonUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.SecurityContext;

@Path("smart-adviser")
@ProductMatched(value = "OSD", negate = true)
public class SmartAdviserController {
    @HeaderParam("X-Customer")
    private String customerIdStr;
    
    /**
     * Set only by validateCustomerID, which both showAdviser methods call before reading it; the
     * cards method uses its own local variable instead.
     */
    private Long customerID;
    
    @Context
    private SecurityContext securityContext;
    
    SmartAdviserService smartAdviserService= new SmartAdviserService();
    
    @GET
    @Produces("application/smartAdviserCards.v1+json")
    public Map getSmartAdviserCards() throws DCAPIException{ 
   	
        Long userID = SoMCommonUtil.getUserID(securityContext);
        Long loginID = SoMCommonUtil.getLoginID(securityContext);
        // There is no null check here, unlike the showAdviser endpoints, so an unresolvable header
        // passes a null customer to the service.
        Long customerID = SoMUtil.getRequestCustomerId(customerIdStr);

        return smartAdviserService.getSmartAdviserCardsInfo(customerID, userID, loginID);
    }    

    @GET
    @Path("showAdviser")
    @Produces("application/smartAdviserStatus.v1+json")
    public Map getShowAdviserStatus() throws DCAPIException{ 
    	
    	validateCustomerID();
        Long loginID = SoMCommonUtil.getLoginID(securityContext);
        // Customer validation still runs first, so an OEM migrated build returns an empty map only
        // for a request with a resolvable customer.
        if (SyMUtil.isOEMMigratedBuild()) {
            return new HashMap();
        }
        return smartAdviserService.getShowAdviserStatus(loginID,customerID);
    }   

    @PUT
    @Path("showAdviser")
    @Consumes("application/smartAdviserStatus.v1+json")
    @Produces("application/smartAdviserUpdatedStatus.v1+json")
    public Map changeShowAdviserStatus(final Map showAdviserInfo) throws DCAPIException{ 
     	
    	validateCustomerID();
        Long loginID = SoMCommonUtil.getLoginID(securityContext);
        
        if(showAdviserInfo.get("status")==null) {
            throw new WebApplicationException(DCAPIResponse.missingParamErrorResponse("status"));
        }
        
        // Only the text "true", in any case, becomes true. A JSON true prints as "true" and
        // passes, while "yes" or 1 become false.
        Boolean smartAdviserStatus = Boolean.valueOf(String.valueOf(showAdviserInfo.get("status")));
        return smartAdviserService.updateShowAdviserStatus(loginID, customerID, smartAdviserStatus);
    }    

	/**
	 * Resolves the X-Customer header into the customerID field, throwing a missing-header error
	 * when the result is null; callers must run it before using customerID.
	 */
	private void validateCustomerID() {
		
		customerID = SoMUtil.getRequestCustomerId(customerIdStr);
        if (customerID == null) {
            throw new WebApplicationException(DCAPIResponse.missingHeaderErrorResponse("X-Customer"));
        }
	}
}
