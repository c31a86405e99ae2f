/*
 * Exposes the remote tools REST endpoints under the "tools" path. Each method reads path, query or
 * body input, and often the caller's identity, then forwards it to one ToolsInterface
 * implementation supplied by ToolsFactoryProvider. Several endpoints take the logged-in DCUser
 * from the security context and a customer scope from the "X-Customer" request property, turning
 * the scope into a Long or null before the call. Service results are returned as-is, so the
 * response shape is set by the implementation. The exceptions are the firewall call, which answers
 * 204, and the pulse check, which builds its own map.
 */
package com.me.dc.tools.common.api.v1.controller;

import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.common.api.annotations.ManagedComputer;
import com.me.dc.common.api.annotations.ValidResource;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.tools.chat.api.annotations.ValidUserResourceID;
import com.me.dc.tools.factory.ToolsFactoryProvider;
import com.me.dc.tools.factory.ToolsInterface;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.ems.framework.common.api.annotations.RestrictMatched;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

@Path("tools")
public class ToolsController {

    /**
     * Resolved from the factory when this controller is constructed and shared by every endpoint
     * below, so all work beyond argument extraction happens behind this interface.
     */
    ToolsInterface toolsService = ToolsFactoryProvider.getToolsImpl();

    @GET
    @ValidResource
    @ManagedComputer
    @Produces("application/userList.v1+json")
    @Path("{resourceID}/loggedOnUsers")
    public Map getUsersList(@PathParam("resourceID") String resourceID) throws DCAPIException {
        return toolsService.getUsersList(resourceID);
    }

    
    @GET
    @ValidResource
    @ManagedComputer
    @Produces("application/userListRefresh.v1+json")
    @Path("{resourceID}/users")
    public Map getResfreshUsersList(@PathParam("resourceID") String resourceID) throws DCAPIException {
        // Uses the same resourceID form as getUsersList; no state is kept in this controller
        // between this call and the status call that follows.
        return toolsService.getResfreshUsersList(resourceID);
    }

    
    @GET
    @ValidResource
    @ManagedComputer
    @Produces("application/userListRefreshStatus.v1+json")
    @Path("{resourceID}/userStatus")
    public Map getRefreshUsersListStatus(@PathParam("resourceID") String resourceID) throws DCAPIException {
        return toolsService.getRefreshUsersListStatus(resourceID);
    }

    @GET
    @CustomerSegmented
    @Produces("application/toolsComplianceSettingsDetails.v1+json")
    @Path("complianceSetting")
    public Map showToolsComplianceSettings(@QueryParam("isSettingsSaved") String isSettingsSaved,
                                           @Context ContainerRequestContext requestContext) throws DCAPIException {
        // The principal is cast to DCUser, so a principal of any other type throws
        // ClassCastException before the service is reached.
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        String customerIDStr = (String) requestContext.getProperty("X-Customer");
        // Customer scope rule: an absent property or "all" in any case gives null; otherwise the
        // text must parse as a long, e.g. "15" becomes 15L, and non-numeric text throws
        // NumberFormatException.
        Long customerID = (customerIDStr != null) && !customerIDStr.equalsIgnoreCase("all") ? Long.parseLong(customerIDStr) : null;
        Long loginID= dcUser.getLoginID();
        return toolsService.showToolsComplianceSettings(customerID,loginID,isSettingsSaved);
        
    }

    @PUT
    @CustomerSegmented
    @Consumes("application/toolsComplianceSettingsDetails.v1+json")
    @Produces("application/savedComplianceSettingsDetails.v1+json")
    @Path("complianceSetting")
	@RestrictMatched("Probe")
    public Map saveToolsComplianceSettings(@Context ContainerRequestContext requestContext, Map paramsMap, @Context HttpServletRequest servletRequest) throws DCAPIException {
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        String customerIDStr = (String) requestContext.getProperty("X-Customer");
        // Same customer-scope rule as the read endpoint above; the three-line parse is repeated in
        // each method that needs it.
        Long customerID = (customerIDStr != null) && !customerIDStr.equalsIgnoreCase("all") ? Long.parseLong(customerIDStr) : null;
        String userName = dcUser.getName();
        Long loginID = dcUser.getLoginID();
        // The unannotated body map and the servlet request are forwarded unchanged, together with
        // the user's name and login ID.
        return toolsService.saveToolsComplianceSettings(paramsMap,userName,loginID ,customerID,servletRequest);
    }

    @POST
    @Consumes("application/blockedPortInfo.v1+json")
    @Path("/openPortInFirewall")
    public Response openPortInFirewall(Map paramsMap) throws DCAPIException {
        toolsService.openPortInFirewall(paramsMap);
        // Nothing from the service is returned; success is signalled only by the 204 status, and a
        // DCAPIException from the service propagates to the caller.
        return Response.status(Response.Status.NO_CONTENT).build();
    }

    /**
     * This API will return the various computers for which user has permission to view details
     *
     * @param userResourceID
     * @throws DCAPIException
     */
    @GET
    @ValidUserResourceID
    @Produces("application/userComputerInfo.v1+json")
    @Path("{userResourceID}/computerNames")
    public Map<String, Object> getComputerNamesForUserID(@PathParam("userResourceID") String userResourceID, @Context ContainerRequestContext requestContext) throws DCAPIException {
        // The edition flag comes from the caller's role in the security context, not from client
        // input, and reaches the service as a plain boolean.
        boolean isPatchEdition = requestContext.getSecurityContext().isUserInRole("Patch_Edition_Role");
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        Long loginID= dcUser.getLoginID();
        return toolsService.getComputerNamesForUserID(userResourceID, isPatchEdition,loginID);
    }


    /**
     * This API will return the various users for which user has permission to view details on selected compute

     * @param resourceID
     * @throws DCAPIException
     */
    @GET
    @ValidResource
    @ManagedComputer
    @Produces("application/resourceUsersInfo.v1+json")
    @Path("{resourceID}/resourceUsers")
    public Map<String, Object> getResourceUsers(@PathParam("resourceID") String resourceID) throws DCAPIException {
        // The path string is converted with Long.valueOf, so a non-numeric resourceID throws
        // NumberFormatException here, before the service runs.
        return toolsService.getResourceUsers(Long.valueOf(resourceID));
    }
	
	@GET
	@Produces("application/webClientConnectionStatus.v1+json")
	@Path("pulseSignal")
	public Map webClientPulseSignal(){
		// Built locally with no service call or user lookup, so it returns {pulseStatus: Success}
		// whenever the request reaches this method.
		Map params=new HashMap();
		params.put("pulseStatus", "Success");
		return params;
	}

    @GET
    @Path("disabledToolsStatus")
    @Produces("application/disabledToolsStatus.v1+json")
    public Map<String,Object> getDisabledToolsStatus(@Context ContainerRequestContext requestContext) throws DCAPIException {
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        String customerIDStr = (String) requestContext.getProperty("X-Customer");
        Long customerID = (customerIDStr != null) && !customerIDStr.equalsIgnoreCase("all") ? Long.parseLong(customerIDStr) : null;
        // Unlike the other endpoints, this one hands the whole DCUser to the service instead of
        // only its login ID.
        return toolsService.getDisabledToolsStatus(customerID,dcUser);
    }
}
