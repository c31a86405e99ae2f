/*
 * Exposes target-selection endpoints under the "target" path. Each method takes the caller from
 * the request's security principal, cast to DCUser, and passes the request body or path values to
 * DefineTargetService or ConfigBrowserService. The service's map is returned as the response.
 * Customer scope comes from the X-Customer value: a missing value or "all" (any case) falls back
 * to the default customer. The two collection endpoints carry collection, scope, role and
 * data-sharing annotations and are marked as requiring a customer ID.
 */
package com.me.dc.configuration.api.v1.controller;

import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.configuration.api.annotations.ValidCollection;
import com.me.dc.configuration.api.annotations.ValidCollectionRole;
import com.me.dc.configuration.api.annotations.ValidCollectionTargetScope;
import com.me.dc.configuration.api.annotations.ValidDataSharing;
import com.me.dc.configuration.api.v1.service.ConfigBrowserService;
import com.me.dc.configuration.api.v1.service.DefineTargetService;
import com.me.dc.uac.api.v1.model.DCUser;

import java.util.HashMap;
import java.util.Map;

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
import javax.ws.rs.core.SecurityContext;

@Path("target")
@CustomerSegmented
public class TargetController {

	
	/**
	 * One instance of each service per controller, used by every endpoint that needs it.
	 */
	DefineTargetService targetService = new DefineTargetService();
	ConfigBrowserService cfgBrowserService = new ConfigBrowserService();
	
	@POST
	@Path("targetsList")
	@Consumes({"application/targetDetails.v1+json" })
	@Produces({"application/targetSuggestionList.v1+json"})
	public Map getTargetsList(Map targetParamsMap,@Context ContainerRequestContext requestContext) throws Exception{
		Map configParamsMap = new HashMap();
		
		DCUser dcUser = (DCUser)requestContext.getSecurityContext().getUserPrincipal();
		
		// Suggestions are looked up by the caller's login ID, not user ID. The empty map created
		// above is replaced by the service result.
		Long loginId = dcUser.getLoginID();
		
		configParamsMap = targetService.getTargetSuggestionList(targetParamsMap,loginId);
		return configParamsMap;
	}
	
	
	@GET
	@Path("resourceBrowser/{domainName}/{targetType}/list")
	@Produces({"application/resourceBrowserList.v1+json"})
	public Map getResourceBrowserValueList(@PathParam("targetType") String targetType, @PathParam("domainName") String domainName,@Context ContainerRequestContext requestContext) throws Exception{
		Map browserParamsMap = new HashMap();
		String customerIdStr = requestContext.getHeaderString("X-Customer");
		// For example, a header of "12" parses to 12L, while "all" or no header gives the default
		// customer. A non-numeric header makes Long.parseLong throw NumberFormatException.
		Long customerId = (customerIdStr != null && !customerIdStr.equalsIgnoreCase("all")) ? Long.parseLong(customerIdStr) 
                : (CustomerInfoUtil.getInstance().getDefaultCustomer()); 
		
		DCUser dcUser = (DCUser)requestContext.getSecurityContext().getUserPrincipal();
		Long userId = dcUser.getUserID();
		// The path lists domainName before targetType, but the service takes targetType first, so
		// keep this argument order when changing either side.
		browserParamsMap = cfgBrowserService.getResourceBrowserValueList(targetType, domainName,"",customerId,userId);//No I18N
		return browserParamsMap;
	}
	
	
	@POST
	@Path("domainsInScope")
	@Consumes({"application/domainsList.v1+json" })
	@Produces({"application/domainsInScope.v1+json"})
	public Map getDomainsInScope(Map domainListsMap,@Context SecurityContext securityContext) throws Exception{
		Map finalDomainListsMap = new HashMap();
		
		// This endpoint injects SecurityContext directly instead of the request context, so it
		// cannot read the X-Customer header and scopes only by user ID.
		DCUser dcUser = (DCUser)securityContext.getUserPrincipal();
		Long userId = dcUser.getUserID();
		
		finalDomainListsMap = targetService.getDomainsInScope(domainListsMap,userId);
		
		return finalDomainListsMap;
	}
	
	@GET
	@Path("resourceBrowser/{domainName}/{targetType}/childList")
	@Produces({"application/resourceBrowserChildList.v1+json"})
	public Map getResourceTreeList(@PathParam("domainName") String domainName, @QueryParam("objectGUID") String objectGUID,@Context ContainerRequestContext requestContext) throws Exception{
		Map browserParamsMap = new HashMap();
		String customerIdStr = requestContext.getHeaderString("X-Customer");
		Long customerId = (customerIdStr != null && !customerIdStr.equalsIgnoreCase("all")) ? Long.parseLong(customerIdStr) 
                : (CustomerInfoUtil.getInstance().getDefaultCustomer()); 
		
		DCUser dcUser = (DCUser)requestContext.getSecurityContext().getUserPrincipal();
		Long userId = dcUser.getUserID();
		
		browserParamsMap = cfgBrowserService.getResourceTreeList(domainName, objectGUID);
		return browserParamsMap;
	}

    @GET
    @Path("{collectionId}/targetDetails")
    @ValidCollection
    @ValidCollectionTargetScope
    @ValidCollectionRole
    @ValidDataSharing
    @CustomerSegmented(requireCustomerID = true)
    @Consumes({"application/getTargetDetails.v1+json"})
    @Produces({"application/getTargetDetails.v1+json"})
    public HashMap getTargetDetails(@PathParam("collectionId") Long collectionID, @Context ContainerRequestContext requestContext) throws Exception
    {
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        // The whole DCUser is handed to the service; no customer ID is resolved in this method.
        return targetService.getTargetDetails(collectionID, dcUser);
    }

    @PUT
    @Path("{collectionId}/updateTargetData")
    @ValidCollection
    @ValidCollectionTargetScope
    @ValidCollectionRole
    @ValidDataSharing
    @CustomerSegmented(requireCustomerID = true)
    @Consumes({"application/updateTargetData.v1+json"})
    @Produces({"application/updateTargetData.v1+json"})
    public HashMap updateTargetData(@PathParam("collectionId") Long collectionID, HashMap configFieldsMap, @Context ContainerRequestContext requestContext) throws Exception
    {
        // Reads X-Customer from the request context's properties rather than its headers, so it
        // sees only a value stored there as a property. A null property falls back to the default
        // customer.
        String customerIDStr = (String) requestContext.getProperty("X-Customer");
        Long customerID = (customerIDStr != null && !customerIDStr.equalsIgnoreCase("all")) ? Long.parseLong(customerIDStr)
                : (CustomerInfoUtil.getInstance().getDefaultCustomer());
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        return targetService.updateTargetData(collectionID, customerID, configFieldsMap, dcUser);
    }
}
