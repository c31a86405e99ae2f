/*
 * Serves GET serverParams at the root path and returns the map from a ParamsService that each
 * controller instance creates for itself.
 */
package com.me.dc.server.common.api.v1.controller;

import com.me.dc.server.common.api.v1.service.ParamsService;

import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

@Path("")
public class ParamsController {

    ParamsService paramsService = new ParamsService();

    @GET
    @Path("serverParams")
    @Produces("application/serverParams.v1+json")
    public Map getServerParams() {
        return paramsService.getServerParams();
    }
}
