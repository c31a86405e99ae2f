/*
 * Records a group event for a managed computer. The JSON body map is enriched with the path
 * resourceID, the numeric customer id and the caller's name, then passed to GroupsService, and the
 * client gets 204.
 */
package com.me.dcop.tools.systemmanager.api.v1.controller;

import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.common.api.annotations.ManagedComputer;
import com.me.dc.common.api.annotations.ValidResource;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.tools.common.api.annotations.NotRAPProfessionalEdition;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.dcop.tools.systemmanager.api.v1.service.GroupsService;

import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

@Path("tools/systemManager")
@NotRAPProfessionalEdition
public class GroupsController {

  GroupsService groupsService = new GroupsService();

  @PUT
  @CustomerSegmented
  @ValidResource
  @ManagedComputer
  @Path("{resourceID}/groups/events")
  @Consumes("application/eventInfo.v1+json")
  public Response eventTracker(@PathParam("resourceID") String resourceID, Map paramsMap,
      @Context ContainerRequestContext requestContext) throws DCAPIException {
    DCUser user = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
    // X-Customer must be a numeric string here, because null or "all" makes Long.parseLong throw
    // NumberFormatException.
    Long custID = Long.parseLong((String) requestContext.getProperty("X-Customer"));
    paramsMap.put("resourceID", resourceID);
    // Stored as a Long rather than the header string; like the other puts, this replaces any key
    // of the same name sent in the body.
    paramsMap.put("customerId", (Object) custID);
    paramsMap.put("userName", user.getName());
    groupsService.eventTracker(paramsMap);
    return Response.status(Response.Status.NO_CONTENT).build();
  }
}
