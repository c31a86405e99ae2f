/*
 * Provides one REST endpoint that changes the status of services on a managed computer. The JSON
 * body is taken as a map, stamped with the caller's user name and the resource ID from the path,
 * and passed to a ServicesService the controller creates itself. The service's result map is
 * returned as the response body.
 */
package com.me.dcop.tools.systemmanager.api.v1.controller;

import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.common.api.annotations.ManagedComputer;
import com.me.dc.common.api.annotations.ValidResource;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.tools.common.api.annotations.NotRAPProfessionalEdition;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.dcop.tools.systemmanager.api.v1.service.ServicesService;

import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;

@Path("tools/systemManager")
@NotRAPProfessionalEdition
public class ServicesController {

    ServicesService servicesService = new ServicesService();

    @PUT
    @ValidResource
    @ManagedComputer
    @CustomerSegmented
    @Path("{resourceID}/services/status")
    @Consumes("application/servicesStatus.v1+json")
    @Produces("application/servicesStatusInfo.v1+json")
    public Map updateServicesStatus(@PathParam("resourceID") String resourceID, Map serParamsMap, @Context ContainerRequestContext requestContext) throws DCAPIException {
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        String userName = dcUser.getName();
        // Written after the body is parsed, so these values replace any userName or resourceID
        // keys the client put in the JSON.
        serParamsMap.put("userName", userName);
        serParamsMap.put("resourceID", resourceID);
        return servicesService.updateServicesStatus(serParamsMap);
    }

}
