/*
 * Converts the DC quick link service's result into the framework's QuickLink model, and passes
 * show/hide updates on to the same service. Both calls are keyed by module name, page number and
 * the user ID taken from the request's security principal. Any exception from the service,
 * including one raised while reading the user ID, is logged and then answered as a 500
 * APIException whose code and message key never vary.
 */
package com.me.ems.framework.common.api.v1.controller;

import com.me.dc.common.api.v1.model.DCQuickLink;
import com.me.dc.common.api.v1.model.DCQuickLinkGroup;
import com.me.dc.common.api.v1.service.DCQuickLinkService;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.common.api.v1.model.QuickLink;
import com.me.ems.framework.common.api.v1.model.QuickLinkGroup;
import com.me.ems.framework.uac.api.v1.model.User;

import java.util.ArrayList;
import java.util.List;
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
 * The quick links of a module's page (conf/quicklinks.json, read by DCQuickLinkService) for the
 * signed-in user, as the framework's QuickLink: GET quickLinks/{moduleName}/{pageNumber} answers
 * the page's link groups and whether the user shows or hides them; PUT with a QuickLink body keeps
 * its showHideStatus. The path and the media types are chosen here, after the DC API's quick links.
 */
@Path("quickLinks")
public class QuickLinkController {

    /**
     * The logger is looked up by the name "AdminLogger", so these warnings go to whatever that
     * logger is configured with, not to a logger named after this class.
     */
    private static final Logger LOGGER = Logger.getLogger("AdminLogger");

    /**
     * Each controller instance builds its own service with new; nothing injects it.
     */
    DCQuickLinkService service = new DCQuickLinkService();

    /**
     * JAX-RS fills this per request, so getUserID only works while a resource method is running.
     */
    @Context
    ContainerRequestContext requestContext;

    /**
     * Both callers invoke this inside their try, so a missing principal or one that is not a User
     * ends up as the 500 response.
     */
    private Long getUserID() {
        return ((User) requestContext.getSecurityContext().getUserPrincipal()).getUserID();
    }

    @GET
    @Path("{moduleName}/{pageNumber}")
    @Produces("application/quickLinks.v1+json")
    public QuickLink getQuickLinks(@PathParam("moduleName") String moduleName, @PathParam("pageNumber") Long pageNumber) throws APIException {
        // Declared outside the try so the mapping below can use it once the catch has ruled out a
        // failed read.
        DCQuickLink dcQuickLink;
        try {
            dcQuickLink = service.getQuickLinks(moduleName, pageNumber, getUserID());
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot read the quick links of " + moduleName + " page " + pageNumber, ex);
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "ems.rest.api.internal_error");
        }
        // Copies the DC result field by field, so the response carries the framework's types
        // rather than the DC ones.
        QuickLink quickLink = new QuickLink();
        quickLink.setModuleName(dcQuickLink.getModuleName());
        quickLink.setPageNumber(dcQuickLink.getPageNumber());
        quickLink.setShowHideStatus(dcQuickLink.getShowHideStatus());
        List<QuickLinkGroup> groups = new ArrayList<>();
        // Each DC group becomes one QuickLinkGroup, in the same order; an empty content list gives
        // an empty groups list. The links list is handed over as the same reference, not copied.
        for (DCQuickLinkGroup dcGroup : dcQuickLink.getQuickLinkContent()) {
            QuickLinkGroup group = new QuickLinkGroup();
            group.setGroupName(dcGroup.getGroupName());
            group.setLinks(dcGroup.getLinks());
            groups.add(group);
        }
        quickLink.setQuickLinkContent(groups);
        return quickLink;
    }

    /**
     * The target comes only from the path parameters; of the body, only showHideStatus is read.
     */
    @PUT
    @Path("{moduleName}/{pageNumber}")
    @Consumes("application/quickLinks.v1+json")
    public Response updateShowHideStatus(@PathParam("moduleName") String moduleName, @PathParam("pageNumber") Long pageNumber, QuickLink quickLink) throws APIException {
        // Validation comes before any service call, so a missing body or status gives a 400 that
        // names "showHideStatus", and nothing is stored.
        if (quickLink == null || quickLink.getShowHideStatus() == null) {
            throw new APIException(Response.Status.BAD_REQUEST, "GENERIC0003", "dc.rest.api_param_missing", "showHideStatus");
        }
        try {
            service.updateShowHideStatus(moduleName, pageNumber, getUserID(), quickLink.getShowHideStatus());
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot keep the quick links status of " + moduleName + " page " + pageNumber, ex);
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "ems.rest.api.internal_error");
        }
        // On success the answer is 204 with no body.
        return Response.noContent().build();
    }
}
