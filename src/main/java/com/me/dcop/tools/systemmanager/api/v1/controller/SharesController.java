/*
 * Serves REST endpoints for shared resources on a managed computer: listing shares, listing a
 * share's members, and removing a share, a session or open files. Each handler reads the caller's
 * DCUser from the security context. It passes the user's name, the path resource ID and the query
 * values to a SharesService that the controller constructs itself. The two GET handlers pack their
 * inputs into a new map and return the service's map. The three DELETE handlers pass plain
 * arguments; a true result becomes 204 No Content and false becomes ToolsCommonUtil's
 * UNPROCESSABLE_ENTITY status.
 */
package com.me.dcop.tools.systemmanager.api.v1.controller;

import com.adventnet.sym.server.tools.ToolsCommonUtil;
import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.common.api.annotations.ManagedComputer;
import com.me.dc.common.api.annotations.ValidResource;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.tools.common.api.annotations.NotRAPProfessionalEdition;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.dcop.tools.systemmanager.api.v1.service.SharesService;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

@Path("tools/systemManager")
@NotRAPProfessionalEdition
public class SharesController {

    SharesService sharesService = new SharesService();

    @GET
    @ValidResource
    @ManagedComputer
    @CustomerSegmented
    @Path("{resourceID}/shares")
    @Produces("application/shareDetails.v1+json")
    public Map getshareDetails(@PathParam("resourceID") String resourceID, @QueryParam("uniqueID") String uniqueID, @QueryParam("sessionID") String sessionID, @Context ContainerRequestContext requestContext) throws DCAPIException {
        Map paramsMap = new HashMap();
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        String userName = dcUser.getName();
        // The session ID goes in under the key "sessionId". Keys are case-sensitive, so a reader
        // that looks up "sessionID" would get null.
        paramsMap.put("sessionId", sessionID);
        paramsMap.put("userName", userName);
        paramsMap.put("resourceID", resourceID);
        paramsMap.put("uniqueID", uniqueID);
        return sharesService.getshareDetails(paramsMap);
    }

    @DELETE
    @ValidResource
    @ManagedComputer
    @CustomerSegmented
    @Path("{resourceID}/shares")
    public Response removeShare(@PathParam("resourceID") String resourceID, @QueryParam("sessionID") String sessionID, @Context ContainerRequestContext requestContext) throws DCAPIException {
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        String userName = dcUser.getName();
        // Besides the path, the query sessionID is the only client input; a request without it
        // passes null to the service.
        if(sharesService.removeShare(resourceID, userName, sessionID)){
            return Response.status(Response.Status.NO_CONTENT).build();
        } else {
            return Response.status(ToolsCommonUtil.UNPROCESSABLE_ENTITY.intValue()).build();
        }
    }

    @DELETE
    @ValidResource
    @ManagedComputer
    @CustomerSegmented
    @Path("{resourceID}/shares/session")
    public Response removeSession(@PathParam("resourceID") String resourceID, @QueryParam("sessionID") String sessionID, @Context ContainerRequestContext requestContext) throws DCAPIException {
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        String userName = dcUser.getName();
        // Mirrors removeShare except for the path and the service method called. The arguments are
        // all Strings in the order resourceID, userName, sessionID, so swapping two of them would
        // still compile.
        if(sharesService.removeSession(resourceID, userName, sessionID)){
            return Response.status(Response.Status.NO_CONTENT).build();
        } else {
            return Response.status(ToolsCommonUtil.UNPROCESSABLE_ENTITY.intValue()).build();
        }
    }

    @DELETE
    @ValidResource
    @ManagedComputer
    @CustomerSegmented
    @Path("{resourceID}/shares/files")
    public Response removeOpenFiles(@PathParam("resourceID") String resourceID, @QueryParam("sessionID") String sessionID, @Context ContainerRequestContext requestContext) throws DCAPIException {
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        String userName = dcUser.getName();
        // A false result is reported as unprocessable. Exceptions thrown by the service are not
        // caught here and propagate unchanged.
        if(sharesService.removeOpenFiles(resourceID, userName, sessionID)){
            return Response.status(Response.Status.NO_CONTENT).build();
        } else {
            return Response.status(ToolsCommonUtil.UNPROCESSABLE_ENTITY.intValue()).build();
        }
    }

    @GET
    @ValidResource
    @ManagedComputer
    @CustomerSegmented
    @Path("{resourceID}/shares/members")
    @Produces("application/shareMemberDetails.v1+json")
    public Map shareMemeberDetails(@PathParam("resourceID") String resourceID, @QueryParam("uniqueID") String uniqueID, @QueryParam("shareName") String shareName, @QueryParam("sessionID") String sessionID, @Context ContainerRequestContext requestContext) throws DCAPIException {
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        String userName = dcUser.getName();
        // Carries the same keys as getshareDetails plus shareName, which is stored as null when
        // the query omits it.
        Map paramsMap = new HashMap();
        paramsMap.put("sessionId", sessionID);
        paramsMap.put("userName", userName);
        paramsMap.put("resourceID", resourceID);
        paramsMap.put("uniqueID", uniqueID);
        paramsMap.put("shareName", shareName);
        return sharesService.shareMemeberDetails(paramsMap);
    }

}
