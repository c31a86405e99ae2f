/*
 * Serves one GET endpoint at SecurityAPIPaths.SERVER_DETAILS that returns the server details map
 * from ServerSettingsService, produced as the SERVER_DETAILS_JSON media type.
 */
package com.me.dc.security.api.v1.controller;

import com.me.dc.security.api.v1.service.ServerSettingsService;
import com.me.dc.security.api.v1.utils.SecurityAPIPaths;
import com.me.dc.security.api.v1.utils.SecurityMimeTypes;

import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

/**
 * The DC server's own details (ports, name, addresses, OS and agent versions).
 */
@Path("")
public class ServerSettingsController {

    private final ServerSettingsService serverSettingsService = new ServerSettingsService();

    @GET
    @Path(SecurityAPIPaths.SERVER_DETAILS)
    @Produces(SecurityMimeTypes.SERVER_DETAILS_JSON)
    public Map getServerDetails() {
        // The map is returned unchanged; building its content is left wholly to getDCServerInfo.
        return serverSettingsService.getDCServerInfo();
    }
}
