/*
 * Exposes REST endpoints for product metadata, localisation and per-user interface settings, each
 * handing its work to one shared DCCommonService. Per-user handlers read the caller's user ID from
 * the SecurityContext principal, cast to DCUser, and pass it to the service. Several handlers
 * check SyMUtil.isOEMMigratedBuild first and return a fixed answer without calling the service.
 * Update handlers check the request map for required keys and return a missing-parameter error
 * response before any service call.
 */
package com.me.dc.common.api.v1.controller;

import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.common.api.response.DCAPIResponse;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.common.api.utils.I18N;
import com.me.dc.common.api.v1.service.DCCommonService;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

@Path("")
public class DCCommonController {
  	
	/**
	 * Created with each controller instance, so every request handled by that instance goes
	 * through the same service object.
	 */
	DCCommonService dcCommonService = new DCCommonService();
	
	@GET
	@Path("productMeta")
	@Produces("application/productMeta.v1+json")
	@CustomerSegmented(hasCustomerScope = false)
	public Map fetchProductMeta() {
		return dcCommonService.fetchProductMeta();
	}
	
	@GET
	@Path("i18N")
	@Produces("application/i18N.v1+json")
	public Map fetchI18NKeys(@Context SecurityContext securityContext) {
		DCUser dcUser = (DCUser)securityContext.getUserPrincipal();
		return I18N.fetchI18NKeys();
	}
	
	@GET
	@Path("gettingStarted/status/{gettingStartedParam}")
	@Produces("application/gettingStartedStatus.v1+json")
	@CustomerSegmented(hasCustomerScope = false)
	public Map isGettingStartedClosed(@PathParam("gettingStartedParam") String gettingStartedParam, @Context SecurityContext securityContext){
		DCUser dcUser = (DCUser)securityContext.getUserPrincipal();
		
		Map gettingStartedMap = new HashMap();
		// On OEM-migrated builds the status is always reported as closed, whatever
		// gettingStartedParam is, and the service is not consulted.
		if (SyMUtil.isOEMMigratedBuild()) {
			gettingStartedMap.put("isGettingStartedClosed", true);
			return gettingStartedMap;
		} 
		// The cast of the principal assumes the security layer put a DCUser there; the service
		// answers per user and per getting-started key.
		gettingStartedMap.put("isGettingStartedClosed", dcCommonService.isGettingStartedClosed(dcUser.getUserID(),gettingStartedParam));
		return gettingStartedMap;
	}
	
	@PUT
	@Path("gettingStarted/status")
	@Consumes("application/gettingStartedInfo.v1+json")
	
	public Response closeGettingStarted(Map gettingStartedInfo,@Context SecurityContext securityContext) throws DCAPIException
	{
		DCUser dcUser = (DCUser)securityContext.getUserPrincipal();
		// Both values are read as Strings, so the body is expected to carry isClosed as text, not
		// as a JSON boolean.
		String gettingStartedParam = (String)gettingStartedInfo.get("gettingStartedParam");
		String isClosed = (String)gettingStartedInfo.get("isClosed");
		// Either key being absent stops the request before the service is reached.
		if(gettingStartedParam==null || isClosed==null)
		{
			String missingParam;
			// The error names every absent key: with both missing the response lists
			// "gettingStartedParam,isClosed", with only isClosed missing it lists "isClosed".
			if(gettingStartedParam==null && isClosed==null){
				missingParam="gettingStartedParam,isClosed";
			}
			else if(isClosed==null)
				missingParam="isClosed";
			else
				missingParam="gettingStartedParam";
			return DCAPIResponse.missingParamErrorResponse(missingParam);
		}
		return dcCommonService.closeGettingStarted(dcUser.getUserID(),gettingStartedParam,isClosed);
	}

	@GET
	@Path("leftTree/status")
	@Produces("application/leftTreeStatus.v1+json")
	public Map isLeftTreeEnabled(@Context SecurityContext securityContext) {
		DCUser user = (DCUser)securityContext.getUserPrincipal();
		Long userID = user.getUserID();
		
		Map leftTreeStatusMap = new HashMap();
		leftTreeStatusMap.put("showLeftTree", dcCommonService.getLeftTreeStatus(userID));
		
		return leftTreeStatusMap;
	}
	
	@PUT
	@Path("leftTree/status")
	@Consumes("application/leftTreeStatus.v1+json")
	public Response updateLeftTreeStatus(Map leftTreeInfo, @Context SecurityContext securityContext) throws DCAPIException
	{
		DCUser dcUser = (DCUser)securityContext.getUserPrincipal();
		Long userID = dcUser.getUserID();
		
		// Only an absent or null value is rejected here; any other value goes on to be parsed
		// below.
		if(leftTreeInfo.get("showLeftTree")==null) return DCAPIResponse.missingParamErrorResponse("showLeftTree");
		
		// Going through String.valueOf accepts either a JSON boolean or a string: true or "TRUE"
		// give true, while "yes", 1 or "false" all give false.
		Boolean showLeftTree = Boolean.valueOf(String.valueOf(leftTreeInfo.get("showLeftTree")));
		
		dcCommonService.updateLeftTreeStatus(userID,showLeftTree);
		// A successful update answers 204 with no body.
		return Response.noContent().build();
	}
	
	@GET
	@Path("nsStatus")
	@Produces("application/nsEnabledStatus.v1+json")
	public Map getNSStatus() {
		return dcCommonService.getNSEnabledStatus();
	}
    
    @GET
    @Path("proxyDefined")
    @Produces("application/proxyDefined.v1+json")
    public HashMap isClosedNetwork() throws DCAPIException {
        // The service's map is returned as it is, and its DCAPIException passes to the caller
        // unchanged.
        return dcCommonService.isProxyDefined();
        
    }
    
    @GET
    @Path("osdService")
    @Produces("application/osdEnabledStatus.v1+json")
    public Map getOSDEnabledStatus()  
    {
    	return dcCommonService.getOSDProductEnabledStatus();
    }
    
    @PUT
    @Path("smartAdvisor/usageTracker")
    @Produces("text/plain")
    public String updateSmartAdvisorUsage() throws DCAPIException 
    {
    	dcCommonService.updateSmartAdvisorUsage();
    	// The fixed text is sent only when the service call returns; a DCAPIException from it
    	// leaves this method before this line.
    	return "Success";
    }
    
    @GET
    @Path("locales")
    @Produces("application/locales.v1+json")
    public Map getLocales() {
        return dcCommonService.getLocales();
    }
    
    @POST
    @Path("validateScheduledTime")
    @Produces("application/scheduledTimeValidationStatus.v1+json")
    public Map isscheduledTimeValid (Map timeData) {
        // Any service failure is answered with error code 1003, carrying the exception message, and
        // with the service's own status (412 for missing time data), else 500.
        try {
            return dcCommonService.isScheduledTimeValid(timeData);
        } catch (DCAPIException ex) {
        	// Keeps the HTTP status carried by the service's exception instead of replacing it
        	// with a generic one.
        	throw new WebApplicationException(DCAPIResponse.dcErrorResponse(ex.getHttpStatus(), 1003L, ex.getMessage()));
        } catch (Exception ex) {
        	throw new WebApplicationException(DCAPIResponse.dcErrorResponse(Response.Status.INTERNAL_SERVER_ERROR, 1003L, ex.getMessage()));
        }
    }

    @GET
    @Path("careNumbers")
    @Produces("application/careNumbers.v1+json")
    public Map getCareNumbers() throws DCAPIException {
    	// OEM-migrated builds get an empty map, so no care numbers are exposed.
    	if(SyMUtil.isOEMMigratedBuild()) {
    		return new HashMap();
    	}
    	return dcCommonService.getCareNumbers();
    }

	@GET
	@Path("uemRebrandMsg")
	@Produces("application/uemRebrandMsgStatus.v1+json")
	public Map getUEMRebrandMsgStatus(@Context SecurityContext securityContext) throws DCAPIException {
		DCUser user = (DCUser)securityContext.getUserPrincipal();
		Long userID = user.getUserID();
		// The user is resolved before the OEM check, but on OEM-migrated builds the ID is not used
		// and an empty map is returned.
		if(SyMUtil.isOEMMigratedBuild()) {
    		return new HashMap();
    	} else {
			Map msgStatus = new HashMap();
			msgStatus.put("showUEMRebrandMsg", dcCommonService.getUEMRebrandMsgStatus(userID));
			
			return msgStatus;
    	}
	}

	@PUT
	@Path("uemRebrandMsg")
	@Produces("application/uemRebrandMsgStatus.v1+json")
	public Map closeUEMRebrandMsg(@Context SecurityContext securityContext) throws DCAPIException {
		DCUser user = (DCUser)securityContext.getUserPrincipal();
		Long userID = user.getUserID();

		Map msgCloseStatus = new HashMap();
		// The map holds the service's result for this user under the key uemRebrandMsgCloseStatus;
		// unlike the status read, this runs on OEM-migrated builds too.
		msgCloseStatus.put("uemRebrandMsgCloseStatus", dcCommonService.closeUEMRebrandMsg(userID));
		
		return msgCloseStatus;
	}
}
