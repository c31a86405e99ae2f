/*
 * Exposes one POST endpoint under "patch/scheduleReboot" that takes the caller's DCUser straight
 * from the security context and passes it, with the raw request map, to the reboot service,
 * returning the service's map unchanged.
 */
package com.me.dc.patch.api.v1.controller;

import com.me.dc.patch.api.annotations.NotPMPProfessionalEdition;
import com.me.dc.patch.api.v1.service.ScheduleRebootService;
import com.me.dc.uac.api.v1.model.DCUser;

import java.util.HashMap;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;

@Path("patch/scheduleReboot")
public class ScheduleRebootController {

    ScheduleRebootService scheduleRebootService = new ScheduleRebootService();

    @POST
    @NotPMPProfessionalEdition
    @Path("targetsForResource")
    @Consumes({"application/targetsForResource.v1+json"})
    @Produces({"application/targetsForResource.v1+json"})
    public HashMap targetsForResource(HashMap resourceMap ,@Context ContainerRequestContext requestContext) {
        // The principal is cast directly, not via PatchRequestUtils; a principal of another type
        // throws, and with no catch here the exception goes to the JAX-RS runtime.
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        return scheduleRebootService.targetsForResource(dcUser, resourceMap);
    }
}
