/*
 * Returns the filter definitions for one page and view after deciding which customers the filters
 * should cover. The pageID and viewID query parameters are required, and only the first value of
 * each is used. Customers are resolved from the X-Customer property and the X-CustomerScope
 * header. The result is added as customerID entries to a mutable copy of the query parameters,
 * which DCLiteFilterService receives along with the page, the view and the user. For the "all"
 * customer view on page 1600, three filters are removed from the result.
 */
package com.me.dc.common.api.v1.controller;

import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.response.DCAPIResponse;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.common.api.v1.model.DCLiteFilter;
import com.me.dc.common.api.v1.service.DCLiteFilterService;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.ems.framework.common.api.annotations.MickeyViewRoleMatched;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.UriInfo;

/**
 * Main controller for retrieving all the filter applicable for a particular
 * page No need to check for valid user role as @MickeyViewRoleMatched has this
 * implicitly
 */
@Path("dcLiteFilters")
public class DCLiteFilterController {

	/*
	 * Fetches all the filters applicable for a given page and view
	 */

	@GET
	@Produces("application/dcLiteFilters.v1+json")
	@MickeyViewRoleMatched
	public Map<String, DCLiteFilter> fetchFilterComponents(@Context UriInfo uriInfo, @Context SecurityContext securityContext,
			@Context ContainerRequestContext containerRequestContext) throws DCAPIException
	{
		DCUser dcUser = (DCUser) securityContext.getUserPrincipal();                         //get user 
		// A mutable copy is needed because customerID values are added to it below before it goes
		// to the service.
		MultivaluedMap paramMap = new MultivaluedHashMap(uriInfo.getQueryParameters());
		List pageIDList = (List) paramMap.get("pageID");
		List viewIDList = (List) paramMap.get("viewID");
		
		Long pageID =   (pageIDList == null)? null : Long.valueOf((String) pageIDList.get(0));
		Long viewID =  (viewIDList == null)? null : Long.valueOf((String) viewIDList.get(0));
		Long userID = dcUser.getUserID();
		
		// If either ID is missing, a 400-style missing-parameter response names exactly the absent
		// ones, for example "pageID,viewID" when both are absent.
		if(pageID == null || viewID == null)
		{
			String missingParam;
			if(pageID==null && viewID==null)
			{
				missingParam="pageID,viewID";
			}
			else if(pageID==null)
			{
				missingParam="pageID";
			}
			else
			{
				missingParam="viewID";
			}
			throw new WebApplicationException(DCAPIResponse.missingParamErrorResponse(missingParam));
		}
		
		
		String customerIDStr = (String) containerRequestContext.getProperty("X-Customer");
		String headerCustomerScope = containerRequestContext.getHeaderString("X-CustomerScope");
		
		// In MSP setups the customer property is required, and its absence gives 400 with
		// CUSTOMER_HEADER_MISSING. Elsewhere a missing value falls through to the default
		// customer.
		if(customerIDStr == null && CustomerInfoUtil.getInstance().isMSP())
		{
			throw new WebApplicationException(DCAPIResponse.dcErrorResponse(Response.Status.BAD_REQUEST, DCAPIErrorCodes.CUSTOMER_HEADER_MISSING, "dc.rest.customer_header.missing"));
		}
		
		//Fetch all the customerIDs corresponding to that user
		ArrayList customersInfoList=null;
		
		try 
		{
			// An X-CustomerScope of SDPCustomers, in any case, lists customers by user scope 0.
			// Otherwise all customers mapped to the user are listed.
			if (headerCustomerScope != null && headerCustomerScope.equalsIgnoreCase("SDPCustomers")) {
					customersInfoList = CustomerInfoUtil.getInstance().getCusIdsForUserIdScope(userID, 0);
				} else {
					customersInfoList = CustomerInfoUtil.getInstance().getCustomersForUser(userID);
				}
		} catch (Exception exception) 
		{
			// Any failure while listing customers is reported as 417 Expectation Failed with
			// NO_CUSTOMERS_AVAILABLE_FOR_USER.
			throw new DCAPIException(Response.Status.EXPECTATION_FAILED, DCAPIErrorCodes.NO_CUSTOMERS_AVAILABLE_FOR_USER, "dc.admin.common.customers_not_found");
		}
		
		//If user is attempting to access his selected customer data filter on that customerID
		if(!customersInfoList.isEmpty() && customerIDStr!=null && !customerIDStr.equalsIgnoreCase("all"))
		{
			ArrayList customerList = new ArrayList<Long>();
			Long customerID = Long.parseLong(customerIDStr);
		    customersInfoList.stream().forEach(item->{
			    
			    if(item instanceof HashMap)
				{
					HashMap customerMap = (HashMap) item;
					customerList.add((Long) customerMap.get("CUSTOMER_ID"));
				}
		    });		   
		    if(!customerList.contains(customerID))
		    {
		    	throw new DCAPIException(Response.Status.FORBIDDEN, DCAPIErrorCodes.INCORRECT_CUSTOMER_FOR_USER, "dc.admin.common.customers_incorrect");
		    }
		    //Since the user has permission to access then fetch the data w.r.t the customerID
		    paramMap.add("customerID",customerID);
		}
		else if(!customersInfoList.isEmpty() && customerIDStr!=null)
		{
			customersInfoList.stream().forEach(item->{
		    	if(item instanceof HashMap) 
				{
					HashMap customerMap = (HashMap) item;
					Long customerID = (Long) customerMap.get("CUSTOMER_ID");
					paramMap.add("customerID",customerID);
				}
		    });
		}
		else
		{
			// Used when the user has no customers or no X-Customer value was given; only the
			// default customer is passed.
			paramMap.add("customerID",CustomerInfoUtil.getInstance().getDefaultCustomer());
		}
		
		
		Map<String, DCLiteFilter> applicableFilterMap = DCLiteFilterService.getInstance()
				.getApplicableFiltersForPage(pageID, viewID, dcUser, paramMap);
		
		// For "all" on page 1600, the customGroup, domainBranchFilter and swWithCDKey filters are
		// dropped after the service builds the map.
		if("all".equalsIgnoreCase(customerIDStr) && pageID==1600) //removing these tables for CollAllComputers data when in 'ALL' view
		{
			applicableFilterMap.remove("customGroup");
			applicableFilterMap.remove("domainBranchFilter");
			applicableFilterMap.remove("swWithCDKey");
		}
		
		return applicableFilterMap;
	} 
}
