package com.me.ems.framework.common.api.v1.controller;

import com.adventnet.sym.webclient.configurations.ResourceBrowserAction;
import com.me.ems.framework.common.api.utils.APIException;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

/**
 * The resource browser of the target definition (ResourceBrowserAction): GET
 * resourceBrowser/{domainName}?objectGUID= answers the organizational unit's name (the domain's for
 * the root, when no objectGUID is given) and how many computers, users and organizational units it
 * holds. domainName is the domain's NetBIOS name; it must be a managed Active Directory domain. The
 * path and the media type are chosen here.
 */
@Path("resourceBrowser")
public class ResourceBrowserController {

    private static final Logger LOGGER = Logger.getLogger(ResourceBrowserController.class.getName());

    ResourceBrowserAction resourceBrowser = new ResourceBrowserAction();

    @GET
    @Path("{domainName}")
    @Produces("application/resourceBrowser.v1+json")
    public Map<String, Object> getMembersCount(@PathParam("domainName") String domainName, @QueryParam("objectGUID") String objectGUID) throws APIException {
        String directoryName = ResourceBrowserAction.getDomainName(domainName);
        if (directoryName == null) {
            throw new APIException(Response.Status.NOT_FOUND, "RESOURCE0001", "ems.rest.api.resource_not_found", domainName);
        }
        Map<String, Object> result = new HashMap<>();
        try {
            boolean root = objectGUID == null || objectGUID.isEmpty();
            result.put("name", root ? domainName : resourceBrowser.getObjectName(directoryName, objectGUID));
            result.putAll((Map) resourceBrowser.getMembersCount(directoryName, null, root ? null : objectGUID));
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while browsing the domain " + domainName, ex);
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "ems.rest.api.internal_error");
        }
        return result;
    }
}
