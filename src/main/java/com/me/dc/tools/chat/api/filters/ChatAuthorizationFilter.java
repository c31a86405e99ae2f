/*
 * Rejects a JAX-RS request with a 401 before it reaches a resource method annotated with
 * ValidUserResourceID, unless the ID in the named path parameter exists in the Resource table and,
 * where the annotation asks, has the expected type and belongs to the request's customer. filter
 * works out the customer ID string and calls isResourceAvailableInDataBase only for annotated
 * methods, aborting when it returns false. Any exception along the way also aborts, but with a
 * plain-text 401 body instead of the structured DCAPI error.
 */
package com.me.dc.tools.chat.api.filters;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.SoMUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.response.DCAPIResponse;
import com.me.dc.tools.chat.api.annotations.ValidUserResourceID;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;

import javax.annotation.Priority;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

@Provider
@Priority(4500)
public class ChatAuthorizationFilter implements ContainerRequestFilter {
	 /**
	  * Injected by the JAX-RS runtime; it gives the matched resource method so that method's
	  * annotation can be read.
	  */
	 @Context
	 private ResourceInfo resourceInfo;
	 
	@Override
	public void filter(ContainerRequestContext containerRequestContext) throws IOException {
		Method resourceMethod = resourceInfo.getResourceMethod();
		ValidUserResourceID validResource = resourceMethod.getAnnotation(ValidUserResourceID.class);
		try{
			CustomerInfoUtil customerInfoUtil = CustomerInfoUtil.getInstance();
			String headerCustomerID = containerRequestContext.getHeaderString("X-Customer");
			// In MSP mode the customer is the X-Customer header exactly as sent, possibly null.
			// Otherwise the default customer ID is turned into a string and the header is ignored.
			String customerIDStr = customerInfoUtil.isMSP() ? headerCustomerID : customerInfoUtil.getDefaultCustomer() + "";
			// Methods without the annotation get true here, so they are never aborted by this
			// filter.
			boolean isResourceAvailable = resourceMethod.isAnnotationPresent(ValidUserResourceID.class) ? isResourceAvailableInDataBase(containerRequestContext, validResource, customerIDStr) : Boolean.TRUE;
			Response ACCESS_DENIED = DCAPIResponse.dcErrorResponse(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized", new String[0]);
			if (!isResourceAvailable){
			     containerRequestContext.abortWith(ACCESS_DENIED);
			}
		} catch (Exception ex) {
			Response ACCESS_DENIED = Response.status(Response.Status.UNAUTHORIZED).entity("You are not authorized to access the requested resource.").build();
			containerRequestContext.abortWith(ACCESS_DENIED);
		}
	}

	private boolean isResourceAvailableInDataBase(ContainerRequestContext containerRequestContext, ValidUserResourceID validResource, String customerIDStr) throws Exception{
		MultivaluedMap<String, String> pathParameters = containerRequestContext.getUriInfo().getPathParameters();
		// If the path has no parameter with that name, nothing is checked and the request is
		// allowed.
		if(pathParameters.containsKey(validResource.pathParam()))
		{
			// Only the first value of the path parameter is used. A non-numeric value throws
			// NumberFormatException, which filter turns into a 401.
			Long resourceID = Long.parseLong(((List) pathParameters.get(validResource.pathParam())).toArray()[0].toString());
		
			DataObject dataObject = SyMUtil.getPersistence().get("Resource", new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL));
			if (dataObject.isEmpty()) {
				return Boolean.FALSE;
			}
			Row resourceRow = dataObject.getFirstRow("Resource");
			if(validResource.validateType()){
				// The check fails when the stored type differs from the annotation's resourceType.
				// For example, a stored type of 1 against an expected 2 returns false.
				int dbResourceType = (Integer) resourceRow.get("RESOURCE_TYPE");
				if(dbResourceType != validResource.resourceType()){
					return Boolean.FALSE;
				}
			}
			
			if(validResource.checkCustomerRel()){
				Long dbCustomerID = (Long) resourceRow.get("CUSTOMER_ID");
				Long customerID = SoMUtil.getRequestCustomerId(customerIDStr);
				
				if(CustomerInfoUtil.getInstance().isMSP() && customerID == null){
					return Boolean.FALSE;
				}
				// A stored customer of 7 against a request customer of 8 denies access. A null
				// customerID outside MSP mode throws here, and filter turns that into a 401 as
				// well.
				if(customerID.longValue() != dbCustomerID.longValue()){
					return Boolean.FALSE;
				}
			}
		}
		return Boolean.TRUE;
	}
}
