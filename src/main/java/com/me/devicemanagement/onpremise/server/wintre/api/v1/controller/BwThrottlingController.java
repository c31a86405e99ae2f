package com.me.devicemanagement.onpremise.server.wintre.api.v1.controller;

import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.userconfiguration.WintreRequiredValues;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.User;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

/**
 * Bandwidth throttling of the server's communication: GET bwThrottling/requiredValues answers the counts it is
 * configured by (WintreRequiredValues: all agents, distribution servers, direct and relayed agents), administrators
 * only. The path and the media type are chosen here; the throttling limits themselves are not part of this build.
 */
@Path("bwThrottling")
public class BwThrottlingController {

    private static final Logger LOGGER = Logger.getLogger("WintreLogger");

    @Context
    SecurityContext securityContext;

    @GET
    @Path("requiredValues")
    @Produces("application/bwThrottlingRequiredValues.v1+json")
    public Map<String, Object> getRequiredValues() throws APIException {
        if (!((User) securityContext.getUserPrincipal()).isAdminUser()) {
            throw new APIException(Response.Status.FORBIDDEN, "USER0005", "ems.rest.authentication.unauthorized");
        }
        try {
            return WintreRequiredValues.getInstance().getRequiredValues();
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while counting the values of bandwidth throttling", ex);
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "ems.rest.api.internal_error");
        }
    }
}
