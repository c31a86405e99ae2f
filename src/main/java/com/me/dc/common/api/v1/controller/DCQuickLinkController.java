/*
 * Answers GET and PUT for one module page's quick links by passing the module name, page number
 * and the signed-in user's ID to a DCQuickLinkService that each controller instance holds. The
 * user ID comes from the request's security context, so both methods work only while a request is
 * being handled. Service failures are logged with the module and page and answered as a 500 with a
 * generic message key. A PUT body that lacks showHideStatus is refused with a 400 before the
 * service is called.
 */
package com.me.dc.common.api.v1.controller;

import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.common.api.v1.model.DCQuickLink;
import com.me.dc.common.api.v1.service.DCQuickLinkService;
import com.me.dc.uac.api.v1.model.DCUser;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

/**
 * The quick links of a module's page (DCQuickLink) for the signed-in user. The path and the media
 * types are chosen here: GET quickLinks/{moduleName}/{pageNumber} answers the page's link groups
 * and whether the user shows or hides them; PUT the same path with a DCQuickLink body keeps its
 * showHideStatus ("show" or "hide") for the user.
 */
@Path("quickLinks")
public class DCQuickLinkController {

    private static final Logger LOGGER = Logger.getLogger("AdminLogger");

    DCQuickLinkService service = new DCQuickLinkService();

    /**
     * Injected by JAX-RS for the current request; getUserID reads it, so it holds nothing useful
     * outside a request.
     */
    @Context
    ContainerRequestContext requestContext;

    private Long getUserID() {
        // The principal must be a DCUser. Another principal type fails the cast, and a missing
        // principal fails on the null.
        return ((DCUser) requestContext.getSecurityContext().getUserPrincipal()).getUserID();
    }

    @GET
    @Path("{moduleName}/{pageNumber}")
    @Produces("application/quickLinks.v1+json")
    public DCQuickLink getQuickLinks(@PathParam("moduleName") String moduleName, @PathParam("pageNumber") Long pageNumber) throws DCAPIException {
        try {
            // A missing or unreadable quicklinks.json, a bad cast in getUserID or any other
            // exception lands in the catch below.
            return service.getQuickLinks(moduleName, pageNumber, getUserID());
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot read the quick links of " + moduleName + " page " + pageNumber, ex);
            // The client sees only the message key; the cause goes to the AdminLogger warning.
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rc.viewer.error_internalServerError");
        }
    }

    @PUT
    @Path("{moduleName}/{pageNumber}")
    @Consumes("application/quickLinks.v1+json")
    public Response updateShowHideStatus(@PathParam("moduleName") String moduleName, @PathParam("pageNumber") Long pageNumber, DCQuickLink quickLink) throws DCAPIException {
        // This check runs before getUserID. For example, a body of {} gives a null status and is
        // answered with a 400 naming showHideStatus.
        if (quickLink == null || quickLink.getShowHideStatus() == null) {
            throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INVALID_PARAMS, "dc.rest.api_param_missing", "showHideStatus");
        }
        try {
            // The service stores "hide" for any casing of hide and "show" for everything else, so
            // "HIDE" is kept as "hide" and "maybe" as "show".
            service.updateShowHideStatus(moduleName, pageNumber, getUserID(), quickLink.getShowHideStatus());
        } catch (com.me.devicemanagement.framework.server.exception.SyMException ex) {
            LOGGER.log(Level.WARNING, "Cannot keep the quick links status of " + moduleName + " page " + pageNumber, ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rc.viewer.error_internalServerError");
        }
        // Answers 204 with no body, so a client that wants the stored status must GET it again.
        return Response.noContent().build();
    }
}
