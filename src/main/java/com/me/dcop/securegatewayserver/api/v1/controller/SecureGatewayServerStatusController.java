/*
 * Exposes GET secure-gateway-server/server-detail, which returns whatever Response the
 * factory-chosen SecureGatewayServerStatusService builds, under a vendor-specific JSON media type.
 */
package com.me.dcop.securegatewayserver.api.v1.controller;

import com.me.dcop.securegatewayserver.factory.SecureGatewayServerServiceFactoryProvider;
import com.me.dcop.securegatewayserver.factory.SecureGatewayServerStatusService;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

@Path("secure-gateway-server")
public class SecureGatewayServerStatusController {

    SecureGatewayServerStatusService secureGatewayServerStatusService;

    public SecureGatewayServerStatusController() {
        // The service is resolved once per controller instance, not per request.
        this.secureGatewayServerStatusService = SecureGatewayServerServiceFactoryProvider.getSecureGatewayServerStatusService();
    }

    @GET
    @Path("server-detail")
    @Produces("application/serverDetails.v1+json")
    public Response getServerDetails() {
        return secureGatewayServerStatusService.getServerDetails();
    }
}
