/*
 * Lists a page's messages for the current user and lets the user close one of them. fetchMessages
 * builds a list of customer IDs from the X-Customer property and adds an isSecure flag to a
 * mutable copy of the query parameters. It passes these, with the user's ID, admin flag and roles,
 * to DCMessageService.getMessages. closeMessage first asks DCMessageService whether the message
 * may be closed, then closes it through MessageProvider for the user, page and customer. Each
 * outcome maps to 200 or a 500 error response.
 */
package com.me.dc.common.api.v1.controller;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.sym.server.admin.CustomerInfoThreadLocal;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.webclient.message.MessageProvider;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.response.DCAPIResponse;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.common.api.v1.model.DCMessage;
import com.me.dc.common.api.v1.service.DCMessageService;
import com.me.dc.uac.api.v1.model.DCUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.UriInfo;

@Path("dcMessages")
public class DCMessageController {

	@GET
	@Path("{pageNumber}/")
	@Produces("application/fetchMessages.v1+json")
	public DCMessage fetchMessages(@PathParam("pageNumber") String pageNumberString, @Context SecurityContext securityContext,@Context ContainerRequestContext containerRequestContext, @Context UriInfo uriInfo) throws DCAPIException {
		DCUser dcUser = (DCUser)securityContext.getUserPrincipal();
		MultivaluedMap<String, String> userParamsImmutable = uriInfo.getQueryParameters();
		// The query parameters are copied because isSecure is added before they go to the service.
		MultivaluedMap<String, String> userParams = new MultivaluedHashMap<String, String>(userParamsImmutable);
		Long pageNumber = Long.valueOf(pageNumberString);
		Long userID = dcUser.getUserID();
		
		String customerIDStr= (String) containerRequestContext.getProperty("X-Customer");
		ArrayList<Long> customerIDList = new ArrayList<Long>();
		
		// A numeric customer ID gives a one-element list, "all" gives every customer of the user,
		// and no property leaves the list empty.
		if(customerIDStr!=null && !customerIDStr.equalsIgnoreCase("all"))
		{
			Long customerID = Long.parseLong(customerIDStr);
			customerIDList.add(customerID);
		}
		else if(customerIDStr != null)
		{
			try
			{
				ArrayList customersInfoList = CustomerInfoUtil.getInstance().getCustomersForUser(userID);
			    // List entries that are not HashMaps are skipped; the others contribute their
			    // CUSTOMER_ID.
			    customersInfoList.stream().forEach(item->{				    
				    if(item instanceof HashMap)
					{
						HashMap customerMap = (HashMap) item;
						Long customerID = (Long) customerMap.get("CUSTOMER_ID");
						customerIDList.add(customerID);
					}
			    });
			}
			catch(Exception e)
			{
			    // Any failure while listing the user's customers becomes 417 Expectation Failed
			    // with NO_CUSTOMERS_AVAILABLE_FOR_USER.
			    throw new DCAPIException(Response.Status.EXPECTATION_FAILED, DCAPIErrorCodes.NO_CUSTOMERS_AVAILABLE_FOR_USER, "dc.admin.common.customers_not_found");
			}
		}
		
		Boolean isAdmin = dcUser.isAdminUser();
		List<String> userRoleList = dcUser.getAllRoles();
		// add isSecure param
		userParams.add("isSecure", String.valueOf(securityContext.isSecure()));
		DCMessage messagesBean = DCMessageService.getMessages(pageNumber, userID, isAdmin, userRoleList,customerIDList,userParams);
		// A null result from the service is reported through the no-data exception rather than as
		// an empty body.
		if (messagesBean == null) {
			throw DCAPIException.noDataAvailable();
		}
		return messagesBean;
	}
	
	@PUT
	@Path("{pageNumber}/{messageID}")
	@Produces("application/closeMessage.v1+json")
	public Response closeMessage(@PathParam("pageNumber") String pageNumberString, @PathParam("messageID") String messageIDString, @Context SecurityContext securityContext, @Context ContainerRequestContext containerRequestContext,@Context UriInfo uriInfo) {
		DCUser dcUser = (DCUser) securityContext.getUserPrincipal();
		Long pageNumber = Long.valueOf(pageNumberString);
		Long userID = dcUser.getUserID();
		String customerIDStr= (String) containerRequestContext.getProperty("X-Customer");
		// A customer ID is passed only when the property is present and the thread-local
		// summary-page flag does not parse as true; otherwise the close uses null.
		Long customerID = (customerIDStr != null && !(Boolean.parseBoolean(CustomerInfoThreadLocal.getSummaryPage())))?Long.valueOf(Long.parseLong(customerIDStr)):null;
		Long messageID = Long.parseLong(messageIDString);
		try {
			// Messages that may not be closed return 500 with MSG_NOT_CLOSABLE, and
			// MessageProvider is never called for them.
			if (DCMessageService.isMessageClosableByUser(messageID)) {
				// A false result from the provider gives 500 with INTERNAL_ERROR; only true gives
				// 200 with no body.
				if (MessageProvider.getInstance().closeMsgForUser(userID, messageID,pageNumber,customerID)) {
					return Response.status(Response.Status.OK).build();
				} else {
					return DCAPIResponse.dcErrorResponse(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "Error while closing the message.");
				}
			}
			else
			{
				return DCAPIResponse.dcErrorResponse(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.MSG_NOT_CLOSABLE,"ems.rest.api_message_error_non_closable");
			}
		} catch (DataAccessException e) {
			return DCAPIResponse.dcErrorResponse(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "Error while closing the message.");
		}
	}
}
