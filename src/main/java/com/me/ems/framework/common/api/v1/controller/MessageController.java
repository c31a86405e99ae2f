/*
 * Reads a page's messages after gathering the user, the query parameters plus an isSecure flag,
 * and the customer ids the request covers, then hands them all to DCMessageService. Closing a
 * message first asks DCMessageService whether it may be closed, then asks MessageProvider to close
 * it for the user and the header customer. Both methods take the User from the request's security
 * context and map failures to APIExceptions with their own statuses.
 */
package com.me.ems.framework.common.api.v1.controller;

import com.adventnet.persistence.DataAccessException;
import com.me.dc.common.api.v1.model.DCMessage;
import com.me.dc.common.api.v1.service.DCMessageService;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.webclient.message.MessageProvider;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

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
import javax.ws.rs.core.UriInfo;

/**
 * The console's messages of a page for the signed-in user (MsgContent through DCMessageService):
 * GET messages/{pageNumber} answers them for the customer of the request ("all": every customer
 * of the user); PUT messages/{pageNumber}/{messageID} closes a closable message for the user
 * (MessageProvider). The path and the media types are chosen here, after the DC API's messages.
 */
@Path("messages")
public class MessageController {

    private static final Logger LOGGER = Logger.getLogger("MessageLogger");

    @Context
    ContainerRequestContext requestContext;

    private User getUser() {
        return (User) requestContext.getSecurityContext().getUserPrincipal();
    }

    @GET
    @Path("{pageNumber}")
    @Produces("application/messages.v1+json")
    public DCMessage getMessages(@PathParam("pageNumber") Long pageNumber, @Context UriInfo uriInfo) throws APIException {
        User user = getUser();
        // The query parameters are copied so isSecure can be added; it reports whether the request
        // came over a secure channel.
        MultivaluedMap<String, String> userParams = new MultivaluedHashMap<String, String>(uriInfo.getQueryParameters());
        userParams.add("isSecure", String.valueOf(requestContext.getSecurityContext().isSecure()));
        ArrayList<Long> customerIDs = new ArrayList<>();
        String customer = (String) requestContext.getProperty("X-Customer");
        // A numeric header selects one customer, "all" expands to every customer of the user, and
        // no header leaves the list empty.
        if (customer != null && !"all".equalsIgnoreCase(customer)) {
            customerIDs.add(Long.valueOf(customer));
        } else if (customer != null) {
            try {
                for (Object item : CustomerInfoUtil.getInstance().getCustomersForUser(user.getUserID())) {
                    // Only HashMap entries are read, each giving its CUSTOMER_ID.
                    if (item instanceof HashMap) {
                        customerIDs.add((Long) ((HashMap) item).get("CUSTOMER_ID"));
                    }
                }
            } catch (Exception ex) {
                // Any failure to list the user's customers is answered with 417 rather than 500.
                throw new APIException(Response.Status.EXPECTATION_FAILED, "COM0008", "dc.admin.common.customers_not_found");
            }
        }
        // The user's id, admin flag and roles are passed with the customers and parameters; a null
        // answer is the only failure checked, and it becomes 500.
        DCMessage messages = DCMessageService.getMessages(pageNumber, user.getUserID(), user.isAdminUser(), user.getAllRoles(), customerIDs, userParams);
        if (messages == null) {
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "ems.rest.api.internal_error");
        }
        return messages;
    }

    @PUT
    @Path("{pageNumber}/{messageID}")
    public Response closeMessage(@PathParam("pageNumber") Long pageNumber, @PathParam("messageID") Long messageID) throws APIException {
        String customer = (String) requestContext.getProperty("X-Customer");
        // "All" or a missing header gives a null customer here, not a list.
        Long customerID = (customer != null && !"all".equalsIgnoreCase(customer)) ? Long.valueOf(customer) : null;
        try {
            // The closable check comes first, so a message that cannot be closed is 400 without
            // reaching MessageProvider.
            if (!DCMessageService.isMessageClosableByUser(messageID)) {
                throw new APIException(Response.Status.BAD_REQUEST, "GENERIC0002", "ems.rest.api_message_error_non_closable");
            }
            // A false answer from MessageProvider becomes 500.
            if (!MessageProvider.getInstance().closeMsgForUser(getUser().getUserID(), messageID, pageNumber, customerID)) {
                throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "ems.rest.api.internal_error");
            }
        } catch (DataAccessException ex) {
            LOGGER.log(Level.SEVERE, "Exception while closing the message " + messageID, ex);
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "ems.rest.api.internal_error");
        }
        // Success answers 200 with an empty body.
        return Response.ok().build();
    }
}
