/*
 * Exposes a POST endpoint at solaristool/actions that passes the type, key and value query
 * parameters and the JSON map body unchanged to SolarisToolActionsService, and returns its
 * Hashtable as the response.
 */
package com.me.dc.solaris.api.v1.controller;

import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.solaris.server.service.SolarisToolActionsService;

import java.util.Hashtable;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

@Path("solaristool")
public class SolarisToolActionsController {
    /**
     * One service instance per controller object, reused by each request it serves.
     */
    SolarisToolActionsService solarisToolActionsService = new SolarisToolActionsService();

    @POST
    @Path("actions")
    @Produces({"application/solarisToolActions.v1+json"})
    @Consumes({"application/solarisToolActions.v1+json"})
    public Hashtable initiateSolarisToolActions(@QueryParam("type") String toolType, @QueryParam("key") String customerKey, @QueryParam("value") String customerValue, Map payload) throws DCAPIException {

        return solarisToolActionsService.solarisToolActions(toolType, customerKey, customerValue, payload);
    }

}
