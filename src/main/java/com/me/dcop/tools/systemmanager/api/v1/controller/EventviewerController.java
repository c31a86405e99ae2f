/*
 * Provides two event-log endpoints on a managed computer, one reading messages and one deleting a
 * log. Both take a JSON body map, stamp it with the caller's name and hand it to the single
 * EventviewerService instance held by the controller, along with the customer id and the
 * resourceID string.
 */
package com.me.dcop.tools.systemmanager.api.v1.controller;

import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.common.api.annotations.ManagedComputer;
import com.me.dc.common.api.annotations.ValidResource;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.tools.common.api.annotations.NotRAPProfessionalEdition;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.dcop.tools.systemmanager.api.v1.service.EventviewerService;

import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

@Path("tools/systemManager")
@NotRAPProfessionalEdition
public class EventviewerController {

  EventviewerService eventviewerService = new EventviewerService();

  @CustomerSegmented
  @ValidResource
  @ManagedComputer
  @PUT
  @Path("{resourceID}/eventViewer/eventLogs")
  @Consumes("application/eventMessageInfo.v1+json")
  @Produces("application/eventMessage.v1+json")
  public Map readEventMessageFromFile(@PathParam("resourceID") String resourceID, Map evParams,
      @Context ContainerRequestContext requestContext) throws DCAPIException {
    DCUser user = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
    // X-Customer is parsed with no check for null or "all", so it must carry a numeric id;
    // otherwise Long.parseLong throws NumberFormatException.
    Long custID = Long.parseLong((String) requestContext.getProperty("X-Customer"));
    String userName = user.getName();
    // put replaces any userName the client sent in the body, so the service always sees the
    // authenticated user's name.
    evParams.put("userName", userName);
    return eventviewerService.readEventMessageFromFile(evParams, custID, resourceID);
  }

  @CustomerSegmented
  @ValidResource
  @ManagedComputer
  @DELETE
  @Path("{resourceID}/eventViewer/eventLogs")
  @Consumes("application/eventLogInfo.v1+json")
  public Response deleteEventLog(@PathParam("resourceID") String resourceID, Map evParams,
      @Context ContainerRequestContext requestContext) throws DCAPIException {
    DCUser user = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
    // Same rule as the read endpoint: X-Customer must be numeric here.
    Long custID = Long.parseLong((String) requestContext.getProperty("X-Customer"));
    String userName = user.getName();
    evParams.put("userName", userName);
    eventviewerService.deleteEventLog(evParams, custID, resourceID);
    // A successful delete answers 204; failures reach the client only as DCAPIException from the
    // service.
    return Response.status(Response.Status.NO_CONTENT).build();
  }
}
