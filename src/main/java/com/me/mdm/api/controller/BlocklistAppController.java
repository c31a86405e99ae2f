/*
 * Returns the critical apps for a posted blocklist request. The model receives the caller's
 * details from the context, and the service result is sent back with status 200.
 */
package com.me.mdm.api.controller;

import com.me.mdm.server.apps.api.model.BlockListAppsModel;
import com.me.mdm.server.apps.api.service.BlocklistAppService;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

@Path("/blocklist")
public class BlocklistAppController extends MdmBaseController {

    private BlocklistAppService blocklistAppService = new BlocklistAppService();

    @POST
    @Path("/criticalapps")
        public Response getCriticalApps(@Context ContainerRequestContext context, BlockListAppsModel data) {
            data.setCustomerUserDetails(context);
            // Nothing is caught here, so any service exception propagates as thrown.
            return Response.status(Response.Status.OK).entity(blocklistAppService.getCriticalApps(data)).build();
    }
}
