/*
 * Serves REST endpoints to read and update startup program actions on a managed computer through a
 * TaskManagerService the controller creates itself. The GET handler builds a new map from path,
 * query and user values and returns the service's map. The PUT handler adds those same values to
 * the JSON body map and calls the service.
 */
package com.me.dcop.tools.systemmanager.api.v1.controller;

import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.common.api.annotations.ManagedComputer;
import com.me.dc.common.api.annotations.ValidResource;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.tools.common.api.annotations.NotRAPProfessionalEdition;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.dcop.tools.systemmanager.api.v1.service.TaskManagerService;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

@Path("tools/systemManager")
@NotRAPProfessionalEdition
public class TaskManagerController {

    TaskManagerService taskManagerService = new TaskManagerService();

    @GET
    @ValidResource
    @ManagedComputer
    @CustomerSegmented
    @Path("{resourceID}/taskManager/startupActions")
    @Produces("application/startupActionsInfo.v1+json")
    public Map getStartupProgActions(@PathParam("resourceID") String resourceID, @QueryParam("uniqueID") String uniqueID, @QueryParam("sessionID") String sessionID, @Context ContainerRequestContext requestContext) throws DCAPIException {
        Map tmParamsMap = new HashMap();
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        String userName = dcUser.getName();
        // This handler stores the session under "sessionId", while updateStartupProgActions uses
        // "sessionID". Map keys are case-sensitive, so each spelling is seen only by code reading
        // that exact key.
        tmParamsMap.put("sessionId", sessionID);
        tmParamsMap.put("userName", userName);
        tmParamsMap.put("resourceID", resourceID);
        tmParamsMap.put("uniqueID", uniqueID);
        return taskManagerService.getStartupProgActions(tmParamsMap);
    }

    @PUT
    @ValidResource
    @ManagedComputer
    @CustomerSegmented
    @Path("{resourceID}/taskManager/startupActions")
    @Consumes("application/startupActions.v1+json")
    public Response updateStartupProgActions(@PathParam("resourceID") String resourceID, @QueryParam("sessionID") String sessionID, Map tmParamsMap, @Context ContainerRequestContext requestContext) throws DCAPIException {
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        String userName = dcUser.getName();
        // Written after the body is parsed, so these three values replace any same-named keys from
        // the client JSON.
        tmParamsMap.put("sessionID", sessionID);
        tmParamsMap.put("resourceID", resourceID);
        tmParamsMap.put("userName", userName);
        taskManagerService.updateStartupProgActions(tmParamsMap);
        // The service's return value is not used, so the response is 204 No Content whenever the
        // call returns without throwing.
        return Response.status(Response.Status.NO_CONTENT).build();
    }

}
