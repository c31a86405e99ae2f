/*
 * Exposes two on-premise REST endpoints: a GET that returns the avTest status map and a PUT that
 * closes the dbLock notification, each handing off directly to one shared service instance.
 */
package com.me.ems.onpremise.common.api.v1.controller;

import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.onpremise.common.api.v1.service.CommonOnpremiseService;

import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

@Path("")
public class CommonOnpremiseController {
    private CommonOnpremiseService service = new CommonOnpremiseService();

    @Path("avTest/status")
    @Produces({"application/avTestStatus.v1+json"})
    @GET
    public Map<String, Integer> getAvTestStatus() throws APIException {
        return service.getAvTestStatus();
    }

    @Path("dbLock/notification/close")
    @PUT
    public Response closeNotification() throws APIException {
        service.closeDbLockNotification();
        // Sends an empty 200 response once the service call returns; an APIException from the
        // service skips this line.
        return Response.ok().build();
    }
}
