/*
 * Exposes one endpoint under "tools/ws" that returns the map from a ToolsWSService created with
 * the controller; the injected request context is never read.
 */
package com.me.dc.tools.common.api.v1.controller;

import com.me.dc.tools.common.api.v1.service.ToolsWSService;

import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;

@Path("tools/ws")
public class ToolsWSController {

    ToolsWSService toolsWSService = new ToolsWSService();

    @GET
    @Path("wsProperties")
    @Produces("application/wsProperties.v1+json")
    public Map<String,Object> getWSProperties(@Context ContainerRequestContext requestContext){
        return toolsWSService.getWSProperties();
    }
}
