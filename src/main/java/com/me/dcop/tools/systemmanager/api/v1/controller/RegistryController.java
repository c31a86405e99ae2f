/*
 * Exposes registry tool operations as REST endpoints under tools/systemManager. Covered operations
 * are reading and updating a mail send status, viewing and deleting key path data for a managed
 * resource, and downloading a registry export as a zip. Each method takes the caller from the
 * security context's user principal, cast to DCUser. It adds request values such as the customer
 * ID, login ID or user name, and hands the work to one shared registryService. Boolean service
 * results become HTTP 204 with no body on success, or the ToolsCommonUtil.UNPROCESSABLE_ENTITY
 * status on failure.
 */
package com.me.dcop.tools.systemmanager.api.v1.controller;

import com.adventnet.sym.server.tools.ToolsCommonUtil;
import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.common.api.annotations.ManagedComputer;
import com.me.dc.common.api.annotations.ValidResource;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.tools.common.api.annotations.NotRAPProfessionalEdition;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.dcop.tools.factory.Registryinterface;
import com.me.dcop.tools.factory.ToolsFactoryProvider;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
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
public class RegistryController {

    /**
     * Fetched from the factory once per controller instance and used by every endpoint method, so
     * each request on the instance goes to the same implementation.
     */
    Registryinterface registryService = ToolsFactoryProvider.getRegistryImpl();

    @GET
    @CustomerSegmented
    @Path("registry/mailStatus")
    @Produces("application/mailStatus.v1+json")
    public Map getMailSendStatus(@QueryParam("sessionID") String sessionID, @Context ContainerRequestContext requestContext) throws DCAPIException {
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        String customerIDStr = (String) requestContext.getProperty("X-Customer");
        // A missing X-Customer property or the value "all" in any case ("ALL", "All") gives null,
        // meaning no single customer. Any other value is parsed as a long, so "42" gives 42L and a
        // non-numeric value throws NumberFormatException.
        Long customerID = customerIDStr != null && !customerIDStr.equalsIgnoreCase("all") ? Long.parseLong(customerIDStr) : null;
        Long loginId = dcUser.getLoginID();
        String userName = dcUser.getName();
        // The service's map is returned as the response body in the mailStatus media type. A
        // missing sessionID query parameter reaches the service as null.
        return registryService.getMailSendStatus(sessionID, customerID, loginId, userName);
    }

    @PUT
    @CustomerSegmented
    @Path("registry/mailStatus")
    @Consumes("application/mailInfo.v1+json")
    public Response updateMailSendStatus(Map paramsMap, @Context ContainerRequestContext requestContext) throws DCAPIException {
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        String customerIDStr = (String) requestContext.getProperty("X-Customer");
        // Same customer rule as the GET: null for absent or "all", otherwise the parsed number.
        Long customerID = customerIDStr != null && !customerIDStr.equalsIgnoreCase("all") ? Long.parseLong(customerIDStr) : null;
        String userName = dcUser.getName();
        // The login ID is not passed here; the update gets only the body map, the customer and the
        // user name.
        if (registryService.updateMailSendStatus(paramsMap, customerID, userName)) {
            return Response.status(Response.Status.NO_CONTENT).build();
        } else {
            return Response.status(ToolsCommonUtil.UNPROCESSABLE_ENTITY.intValue()).build();
        }
    }

    @GET
    @CustomerSegmented
    @ValidResource
    @ManagedComputer
    @Path("{resourceID}/registry/keyPath")
    @Consumes("application/keyPathData.v1+json")
    @Produces("application/keyPathData.v1+json")
    public Map viewKeyValueData(@PathParam("resourceID") String resourceID, @QueryParam("uniqueID") String uniqueID, @QueryParam("sessionID") String sessionID, @Context ContainerRequestContext requestContext) throws DCAPIException {
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        String userName = dcUser.getName();
        // The service reads these keys by name, so renaming a key here breaks the lookup. A
        // missing uniqueID or sessionID query parameter is stored as null.
        Map regParams = new HashMap();
        regParams.put("userName", userName);
        regParams.put("resourceID", resourceID);
        regParams.put("uniqueID", uniqueID);
        regParams.put("sessionID", sessionID);
        return registryService.viewKeyValueData(regParams);
    }

    @CustomerSegmented
    @DELETE
    @ValidResource
    @ManagedComputer
    @Path("{resourceID}/registry/keyPath")
    @Consumes("application/removeKeyValueData.v1+json")
    public Response removeKeyValueData(@PathParam("resourceID") String resourceID, Map regParams, @Context ContainerRequestContext requestContext) throws DCAPIException {
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        String userName = dcUser.getName();
        // The request body map is changed in place, and these writes replace any userName or
        // resourceID sent by the client with the authenticated user and the path value.
        regParams.put("userName", userName);
        regParams.put("resourceID", resourceID);
        if (registryService.removeKeyValueData(regParams)) {
            return Response.status(Response.Status.NO_CONTENT).build();
        } else {
            return Response.status(ToolsCommonUtil.UNPROCESSABLE_ENTITY.intValue()).build();
        }
    }

    @GET
    @ValidResource
    @ManagedComputer
    @CustomerSegmented
    @Path("{resourceID}/registry/exportFile")
    @Produces({"application/zip"})
    public Response openRegistryExportFile(@PathParam("resourceID") String resourceID, @QueryParam("uniqueID") String uniqueID, @Context ContainerRequestContext requestContext, @Context HttpServletRequest servletRequest, @Context HttpServletResponse servletResponse) throws DCAPIException, FileNotFoundException {
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        // The servlet request and response go through so the service can stream the zip itself.
        // The Response returned is the one the service builds.
        return registryService.openRegistryExportFile(resourceID, uniqueID, dcUser, servletRequest, servletResponse);
    }

}
