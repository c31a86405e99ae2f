/*
 * Exposes the system-manager REST endpoints under tools/systemManager and hands each request to
 * one SystemManagerInterface obtained from ToolsFactoryProvider. Handlers pull what the service
 * needs from the JAX-RS request context, such as the user principal, the X-Customer property and
 * whether the connection is secure. They also convert path and query strings into the types the
 * service takes. The closeMessage handler turns short message names into the parameter names
 * stored per login before delegating.
 */
package com.me.dc.tools.systemmanager.api.v1.controller;

import com.adventnet.sym.server.tools.RAPHomePageUtils;
import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.common.api.annotations.ManagedComputer;
import com.me.dc.common.api.annotations.ValidResource;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.tools.common.api.annotations.NotRAPProfessionalEdition;
import com.me.dc.tools.factory.SystemManagerInterface;
import com.me.dc.tools.factory.ToolsFactoryProvider;
import com.me.dc.uac.api.v1.model.DCUser;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

@NotRAPProfessionalEdition
@Path("tools/systemManager")
public class SystemManagerController {
    /**
     * Resolved once per controller instance when it is created, and every handler of that instance
     * shares this one service reference.
     */
    SystemManagerInterface sysManagerService = ToolsFactoryProvider.getSystemManagerImpl();

    @CustomerSegmented
    @GET
    @Path("")
    @Produces("application/showSystemManager.v1+json")
    public Map showSystemManager(
            @QueryParam("showExport") String showExport
            , @Context ContainerRequestContext requestContext
            , @Context HttpServletRequest servletRequest) throws DCAPIException {
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        String customerIDStr = (String) requestContext.getProperty("X-Customer");
        // An absent X-Customer value or "all" in any letter case becomes null, which is passed on
        // as no single customer; otherwise the text is parsed as a number, e.g. "12" gives 12L.
        Long customerID = (customerIDStr == null || customerIDStr.equalsIgnoreCase("all")) ? null : Long.parseLong(customerIDStr);
        String hostName = requestContext.getUriInfo().getRequestUri().getHost();
        // Forwarded as the HTTPS flag, which the service uses when deciding which web-socket
        // alerts to show.
        boolean isHttpsMode = servletRequest.isSecure();

        // A missing showExport parameter yields Boolean.FALSE, since Boolean.valueOf treats null
        // and any text other than "true" (ignoring case) as false.
        return sysManagerService.showSystemManager(dcUser, customerID, Boolean.valueOf(showExport), isHttpsMode);
    }

    @CustomerSegmented
    @ValidResource
    @ManagedComputer
    @Path("{resourceID}")
    @GET
    @Produces("application/computerDetails.v1+json")
    public Map getcomputerDetails(@PathParam("resourceID") String resourceID) throws DCAPIException {
        return sysManagerService.getComputerDetails(resourceID);
    }

    @CustomerSegmented
    @PUT
    @Path("closeMessage")
    public Response closeBannnerMsg(@Context ContainerRequestContext requestContext, @QueryParam("msgName") String paramName) throws DCAPIException {
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        Long loginID = dcUser.getLoginID();

        // Each check compares case-insensitively, so "showcmdcompmessage" also maps; names that
        // match none of the checks reach the service unchanged.
        if (paramName.equalsIgnoreCase("showCmdCompMessage")) {
            paramName = "SHOW_CMD_COMP_MESSAGE";
        }

        if (paramName.equalsIgnoreCase("showMobileAppMessage")) {
            paramName = "SHOW_MOBILE_APP_MESSAGE";
        }

        if (paramName.equalsIgnoreCase("showOverlay")) {
            paramName = "SHOW_OVERLAY";
        }

        if (paramName.equalsIgnoreCase("showOverlayOp")) {
            paramName = "SHOW_OVERLAY_OP";
            // This message's flag is written under the default tech ID instead of the caller's
            // login ID.
            loginID = RAPHomePageUtils.DEFAULT_TECH_ID;
        }

        sysManagerService.closeBannnerMsg(loginID, paramName);
        // Success returns 204 with no body.
        return Response.status(Response.Status.NO_CONTENT).build();
    }

    @CustomerSegmented
    @ValidResource
    @ManagedComputer
    @Path("{resourceID}/isDomain")
    @GET
    public Boolean isDomainComputer(@PathParam("resourceID") String resourceID) throws DCAPIException {
        // The path id is parsed to a Long here before the domain lookup.
        return sysManagerService.getIsDomainComputer(Long.valueOf(resourceID));
    }
}
